package simulator;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import models.algebra.Constant;
import models.algebra.Expression;
import models.dataConstraintModel.DataConstraintModel;
import models.dataConstraintModel.ResourceHierarchy;
import models.dataConstraintModel.ResourcePath;
import simulator.states.JsonResourceState;
import simulator.states.ListResourceState;
import simulator.states.MapResourceState;
import simulator.states.ResourceState;

/**
 * One node of a state's resource tree. Its state is the very object that its parent's composite
 * state holds for it, and its children follow its state. Resources are equal when their
 * identifiers are.
 */
public class Resource {
	private ResourceHierarchy resourceHierarchy;
	private Resource parent;
	private Expression parameter;
	private String name;
	private ResourceState state;
	private Map<String, Resource> children = new LinkedHashMap<>();

	/**
	 * A root resource; its children are built from its state.
	 */
	public Resource(ResourceHierarchy resourceHierarchy, ResourceState state) {
		this(resourceHierarchy, null, null, resourceHierarchy.getResourceName(), state);
	}

	/**
	 * Copies the resource's subtree with its states, so that changes of the copy leave the
	 * original as it is.
	 */
	public Resource(Resource another) {
		this(another.resourceHierarchy, another.parent, another.parameter, another.name, another.state.clone());
	}

	private Resource(ResourceHierarchy resourceHierarchy, Resource parent, Expression parameter, String name, ResourceState state) {
		this.resourceHierarchy = resourceHierarchy;
		this.parent = parent;
		this.parameter = parameter;
		this.name = name;
		changeState(state);
	}

	public ResourceHierarchy getResourceHierarchy() {
		return resourceHierarchy;
	}

	public Resource getParent() {
		return parent;
	}

	/**
	 * @return the key of this resource in its parent map or list, or null at a named level
	 */
	public Expression getParameter() {
		return parameter;
	}

	public ResourceState getState() {
		return state;
	}

	/**
	 * Sets the state and rebuilds the children from it.
	 */
	public void changeState(ResourceState state) {
		this.state = state;
		children.clear();
		if (state instanceof ListResourceState) {
			List<ResourceState> childStates = ((ListResourceState) state).getChildStates();
			for (int i = 0; i < childStates.size(); i++) {
				children.put(Integer.toString(i), new Resource(resourceHierarchy.getOrCreateChild(null), this,
						new Constant(Integer.toString(i), DataConstraintModel.typeInt), null, childStates.get(i)));
			}
		} else if (state instanceof JsonResourceState) {
			boolean isMap = state instanceof MapResourceState;
			for (Map.Entry<String, ResourceState> childEnt: ((JsonResourceState) state).getChildStates().entrySet()) {
				String key = childEnt.getKey();
				children.put(key, isMap ? new Resource(resourceHierarchy.getOrCreateChild(null), this, new Constant(key, DataConstraintModel.typeString), null, childEnt.getValue())
						: new Resource(resourceHierarchy.getOrCreateChild(key), this, null, key, childEnt.getValue()));
			}
		}
	}

	public Map<String, Resource> getChildrenMap() {
		return children;
	}

	public List<Resource> getChildren() {
		return new ArrayList<>(children.values());
	}

	public ResourceIdentifier getResourceIdentifier() {
		ResourceIdentifier parentId = parent != null ? parent.getResourceIdentifier() : null;
		if (parameter != null) return new ResourceIdentifier(parentId, parameter, resourceHierarchy);
		return new ResourceIdentifier(parentId, name, resourceHierarchy);
	}

	/**
	 * @return this resource and its descendants that stand on the hierarchy
	 */
	public List<Resource> getDescendants(ResourceHierarchy descendantHierarchy) {
		List<Resource> descendants = new ArrayList<>();
		if (resourceHierarchy == descendantHierarchy) descendants.add(this);
		for (Resource child: children.values()) {
			descendants.addAll(child.getDescendants(descendantHierarchy));
		}
		return descendants;
	}

	/**
	 * @return the resource of this subtree that the identifier names, or null
	 */
	public Resource getDescendant(ResourceIdentifier resourceIdentifier) {
		List<String> keys = getKeys(resourceIdentifier);
		List<String> ownKeys = getKeys(getResourceIdentifier());
		if (keys == null || keys.size() < ownKeys.size() || !keys.subList(0, ownKeys.size()).equals(ownKeys)) return null;
		Resource descendant = this;
		for (String key: keys.subList(ownKeys.size(), keys.size())) {
			descendant = descendant.children.get(key);
			if (descendant == null) return null;
		}
		return descendant;
	}

	/**
	 * @return the resource of this subtree whose identifier prints as the string, or null
	 */
	public Resource getDescendant(String resourceIdentifier) {
		if (getResourceIdentifier().toString().equals(resourceIdentifier)) return this;
		for (Resource child: children.values()) {
			Resource descendant = child.getDescendant(resourceIdentifier);
			if (descendant != null) return descendant;
		}
		return null;
	}

	/**
	 * @return the names and keys of the path's levels from the root, or null when a parameter is
	 * not a value
	 */
	private static List<String> getKeys(ResourcePath path) {
		List<String> keys = new ArrayList<>();
		for (ResourcePath level = path; level != null; level = level.getParent()) {
			Expression param = level.getLastParam();
			if (param != null && !(param instanceof Constant)) return null;
			keys.add(0, param != null ? (String) ((Constant) param).getValue() : level.getLeafResourceName());
		}
		return keys;
	}

	@Override
	public boolean equals(Object another) {
		return another instanceof Resource && getResourceIdentifier().equals(((Resource) another).getResourceIdentifier());
	}

	@Override
	public int hashCode() {
		return getResourceIdentifier().hashCode();
	}

	@Override
	public String toString() {
		return getResourceIdentifier().toString();
	}
}
