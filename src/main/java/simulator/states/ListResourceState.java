/*
 * Keeps a list's element states in order. getValue appends each child's value to a new ListTerm,
 * and clone copies every child deeply, so the copy shares no child state with the original.
 */
package simulator.states;

import java.util.ArrayList;
import java.util.List;

import models.dataConstraintModel.ListTerm;

public class ListResourceState extends CompositeResourceState {
	private List<ResourceState> childStates = new ArrayList<>();

	public List<ResourceState> getChildStates() {
		return childStates;
	}

	public void addChildState(ResourceState childState) {
		childStates.add(childState);
	}

	public void replaceChildState(int index, ResourceState childState) {
		// index must lie within 0..size-1, or the list throws IndexOutOfBoundsException.
		childStates.set(index, childState);
	}

	@Override
	public void replaceChildState(ResourceState oldState, ResourceState newState) {
		// Only the first occurrence is replaced, and an absent oldState changes nothing.
		int index = childStates.indexOf(oldState);
		if (index >= 0) childStates.set(index, newState);
	}

	public void removeChildState(int index) {
		childStates.remove(index);
	}

	public void clearChildStates() {
		childStates.clear();
	}

	@Override
	public ListTerm getValue() {
		ListTerm value = new ListTerm();
		for (ResourceState childState: childStates) {
			value.append(childState.getValue());
		}
		return value;
	}

	@Override
	public ListResourceState clone() {
		ListResourceState newState = new ListResourceState();
		for (ResourceState childState: childStates) {
			newState.addChildState(childState.clone());
		}
		return newState;
	}
}
