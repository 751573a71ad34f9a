package parser.exceptions;

/**
 * Thrown when a closing ')' or ']' is missing after a complete term.
 */
public class ExpectedRightBracket extends Exception {
	private static final long serialVersionUID = 1L;

	public ExpectedRightBracket(int line) {
		super("line " + line + ": expected ')' or ']'");
	}
}
