/*
 * Thrown when one pattern variable is matched to two different values.
 */
package models.dataFlowModel;

public class ResolvingMultipleDefinitionIsFutureWork extends Exception {
	private static final long serialVersionUID = 1L;
}
