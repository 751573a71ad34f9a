package models.dataConstraintModel;

import java.util.LinkedHashSet;
import java.util.Set;

import models.algebra.Type;

/**
 * One level of the resource tree, shared by every path and identifier of that level: a named
 * level, or a level chosen by parameters.
 */
public class ResourceHierarchy {
	private ResourceHierarchy parent;
	private String resourceName = null;
	private int numParameters = 0;
	private Type resourceStateType;
	private Set<ResourceHierarchy> children = new LinkedHashSet<>();

	public ResourceHierarchy(ResourceHierarchy parent, String resourceName, Type resourceStateType) {
		this(parent, resourceStateType);
		this.resourceName = resourceName;
	}

	public ResourceHierarchy(ResourceHierarchy parent, int numParameters, Type resourceStateType) {
		this(parent, resourceStateType);
		this.numParameters = numParameters;
	}

	private ResourceHierarchy(ResourceHierarchy parent, Type resourceStateType) {
		this.parent = parent;
		this.resourceStateType = resourceStateType;
		if (parent != null) {
			parent.children.add(this);
		}
	}

	public ResourceHierarchy getParent() {
		return parent;
	}

	public String getResourceName() {
		return resourceName;
	}

	public int getNumParameters() {
		return numParameters;
	}

	public Set<ResourceHierarchy> getChildren() {
		return children;
	}

	/**
	 * @return the declared type; without one, Json when the level has named children, Map when
	 * it has a parameterised child, else null
	 */
	public Type getResourceStateType() {
		if (resourceStateType != null) return resourceStateType;
		for (ResourceHierarchy child: children) {
			return child.numParameters > 0 ? DataConstraintModel.typeMap : DataConstraintModel.typeJson;
		}
		return null;
	}

	public void setResourceStateType(Type resourceStateType) {
		this.resourceStateType = resourceStateType;
	}

	/**
	 * The named child, or the parameterised one when the name is null; created when missing.
	 */
	public ResourceHierarchy getOrCreateChild(String name) {
		for (ResourceHierarchy child: children) {
			if (name == null ? child.numParameters > 0 : name.equals(child.resourceName)) return child;
		}
		return name == null ? new ResourceHierarchy(this, 1, null) : new ResourceHierarchy(this, name, null);
	}

	@Override
	public String toString() {
		if (parent == null) return resourceName;
		return parent + (resourceName != null ? "." + resourceName : "[]");
	}
}
