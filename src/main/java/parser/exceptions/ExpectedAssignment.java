package parser.exceptions;

/**
 * Thrown when a resource path in an init block is not followed by ':='.
 */
public class ExpectedAssignment extends Exception {
	private static final long serialVersionUID = 1L;

	public ExpectedAssignment(int line) {
		super("line " + line + ": expected ':='");
	}
}
