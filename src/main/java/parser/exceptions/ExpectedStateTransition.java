package parser.exceptions;

/**
 * Thrown when a member path is not followed by its state transition '(cur, msg)'.
 */
public class ExpectedStateTransition extends Exception {
	private static final long serialVersionUID = 1L;

	public ExpectedStateTransition(int line) {
		super("line " + line + ": expected a state transition '(cur, msg)'");
	}
}
