package parser.exceptions;

/**
 * Thrown when 'channel' or 'sub' is not followed by a channel name.
 */
public class ExpectedChannelName extends Exception {
	private static final long serialVersionUID = 1L;

	public ExpectedChannelName(int line) {
		super("line " + line + ": expected a channel name");
	}
}
