package parser.exceptions;

/**
 * Thrown when no next-state term follows a member's '=='.
 */
public class ExpectedRHSExpression extends Exception {
	private static final long serialVersionUID = 1L;

	public ExpectedRHSExpression(int line) {
		super("line " + line + ": expected a term after '=='");
	}
}
