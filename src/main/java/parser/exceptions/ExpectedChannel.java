package parser.exceptions;

/**
 * Thrown when a top-level declaration does not start with 'channel' or 'init'.
 */
public class ExpectedChannel extends Exception {
	private static final long serialVersionUID = 1L;

	public ExpectedChannel(int line) {
		super("line " + line + ": expected 'channel' or 'init'");
	}
}
