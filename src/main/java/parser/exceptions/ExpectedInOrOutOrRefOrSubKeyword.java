package parser.exceptions;

/**
 * Thrown when a channel member does not start with 'in', 'out', 'ref' or 'sub'.
 */
public class ExpectedInOrOutOrRefOrSubKeyword extends Exception {
	private static final long serialVersionUID = 1L;

	public ExpectedInOrOutOrRefOrSubKeyword(int line) {
		super("line " + line + ": expected 'in', 'out', 'ref' or 'sub'");
	}
}
