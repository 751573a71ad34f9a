package parser.exceptions;

/**
 * Thrown when a JSON key is not followed by ':'.
 */
public class ExpectedColon extends Exception {
	private static final long serialVersionUID = 1L;

	public ExpectedColon(int line) {
		super("line " + line + ": expected ':' after a JSON key");
	}
}
