/*
 * Keeps a JSON object's member states keyed by name in insertion order, so getValue builds a
 * JsonTerm whose members follow that order. clone deep-copies each child, and copyChildStatesTo
 * lets subclasses fill a new instance of their own type.
 */
package simulator.states;

import java.util.LinkedHashMap;
import java.util.Map;

import models.algebra.Expression;
import models.dataConstraintModel.JsonTerm;

/**
 * The state of a JSON object: its members' states by name, in insertion order.
 */
public class JsonResourceState extends CompositeResourceState {
	private Map<String, ResourceState> childStates = new LinkedHashMap<>();

	public Map<String, ResourceState> getChildStates() {
		// Returns the live map, so changes made through it change this state.
		return childStates;
	}

	public void addChildState(String key, ResourceState childState) {
		// Putting an existing key replaces its state but keeps the key's original position.
		childStates.put(key, childState);
	}

	@Override
	public void replaceChildState(ResourceState oldState, ResourceState newState) {
		for (Map.Entry<String, ResourceState> childEnt: childStates.entrySet()) {
			// Compares by identity, and every entry holding that exact object is replaced.
			if (childEnt.getValue() == oldState) {
				childEnt.setValue(newState);
			}
		}
	}

	public void removeChildState(String key) {
		childStates.remove(key);
	}

	public void clearChildStates() {
		childStates.clear();
	}

	@Override
	public Expression getValue() {
		JsonTerm value = new JsonTerm();
		for (Map.Entry<String, ResourceState> childEnt: childStates.entrySet()) {
			value.addMember(childEnt.getKey(), childEnt.getValue().getValue());
		}
		return value;
	}

	@Override
	public JsonResourceState clone() {
		return copyChildStatesTo(new JsonResourceState());
	}

	protected <T extends JsonResourceState> T copyChildStatesTo(T newState) {
		for (Map.Entry<String, ResourceState> childEnt: childStates.entrySet()) {
			newState.addChildState(childEnt.getKey(), childEnt.getValue().clone());
		}
		return newState;
	}
}
