package parser.exceptions;

/**
 * Thrown when a channel or init block is not closed with '}'.
 */
public class ExpectedRightCurlyBracket extends Exception {
	private static final long serialVersionUID = 1L;

	public ExpectedRightCurlyBracket(int line) {
		super("line " + line + ": expected '}'");
	}
}
