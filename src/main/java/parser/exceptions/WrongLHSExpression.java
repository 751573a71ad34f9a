package parser.exceptions;

/**
 * Thrown when the left of ':=' in an init block is not a resource path.
 */
public class WrongLHSExpression extends Exception {
	private static final long serialVersionUID = 1L;

	public WrongLHSExpression(int line) {
		super("line " + line + ": wrong resource path on the left of ':='");
	}
}
