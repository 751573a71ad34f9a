/*
 * Holds one constant value that can be replaced; a clone refers to the same Constant object.
 */
package simulator.states;

import models.algebra.Constant;

public class PrimitiveResourceState extends ResourceState {
	private Constant value;

	public PrimitiveResourceState(Constant value) {
		this.value = value;
	}

	@Override
	public Constant getValue() {
		return value;
	}

	public void setValue(Constant value) {
		this.value = value;
	}

	@Override
	public PrimitiveResourceState clone() {
		return new PrimitiveResourceState(value);
	}
}
