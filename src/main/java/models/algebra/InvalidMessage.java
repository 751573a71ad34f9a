/*
 * A checked exception with no message or data of its own.
 */
package models.algebra;

public class InvalidMessage extends Exception {
	private static final long serialVersionUID = 1L;
}
