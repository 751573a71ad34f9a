package parser.exceptions;

/**
 * Thrown when a JSON term {"key": term, ...} is malformed.
 */
public class WrongJsonExpression extends Exception {
	private static final long serialVersionUID = 1L;

	public WrongJsonExpression(int line) {
		super("line " + line + ": wrong JSON term");
	}
}
