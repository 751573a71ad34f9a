package parser.exceptions;

/**
 * Thrown when a member's state transition is not followed by '=='.
 */
public class ExpectedEquals extends Exception {
	private static final long serialVersionUID = 1L;

	public ExpectedEquals(int line) {
		super("line " + line + ": expected '=='");
	}
}
