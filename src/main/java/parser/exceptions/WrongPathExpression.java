package parser.exceptions;

/**
 * Thrown when a channel member's resource path is malformed.
 */
public class WrongPathExpression extends Exception {
	private static final long serialVersionUID = 1L;

	public WrongPathExpression(int line) {
		super("line " + line + ": wrong resource path");
	}
}
