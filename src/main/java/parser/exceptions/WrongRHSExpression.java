package parser.exceptions;

/**
 * Thrown when the right of ':=' in an init block is not a term.
 */
public class WrongRHSExpression extends Exception {
	private static final long serialVersionUID = 1L;

	public WrongRHSExpression(int line) {
		super("line " + line + ": wrong term on the right of ':='");
	}
}
