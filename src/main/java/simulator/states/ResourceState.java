package simulator.states;

import models.algebra.Expression;

/**
 * The state of one resource.
 */
public abstract class ResourceState {

	/**
	 * @return the value as a term: a Constant, ListTerm, MapTerm or JsonTerm
	 */
	public abstract Expression getValue();

	/**
	 * @return a deep copy
	 */
	@Override
	public abstract ResourceState clone();
}
