package parser.exceptions;

/**
 * Thrown when a channel or init block does not start with '{'.
 */
public class ExpectedLeftCurlyBracket extends Exception {
	private static final long serialVersionUID = 1L;

	public ExpectedLeftCurlyBracket(int line) {
		super("line " + line + ": expected '{'");
	}
}
