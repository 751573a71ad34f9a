package simulator.states;

import java.util.Map;

import models.dataConstraintModel.MapTerm;

/**
 * The state of a map: its entries' states by key. Maps share the representation of JSON objects.
 */
public class MapResourceState extends JsonResourceState {

	@Override
	public MapTerm getValue() {
		MapTerm value = new MapTerm();
		for (Map.Entry<String, ResourceState> childEnt: getChildStates().entrySet()) {
			value.insert(childEnt.getKey(), childEnt.getValue().getValue());
		}
		return value;
	}

	@Override
	public MapResourceState clone() {
		return copyChildStatesTo(new MapResourceState());
	}
}
