package parser.exceptions;

/**
 * Thrown when a JSON key is not quoted, or a string is not closed.
 */
public class ExpectedDoubleQuotation extends Exception {
	private static final long serialVersionUID = 1L;

	public ExpectedDoubleQuotation(int line) {
		super("line " + line + ": expected '\"'");
	}
}
