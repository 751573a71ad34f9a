package models.dataConstraintModel;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import models.algebra.Expression;
import models.algebra.Term;
import models.algebra.Variable;

/**
 * A path to resources: a root name, then named levels and parameterised levels, such as
 * customers[uid].off. Each level stands on one ResourceHierarchy.
 */
public class ResourcePath {
	protected ResourcePath parent;
	protected String name;
	protected Expression pathParam;
	protected ResourceHierarchy resourceHierarchy;

	public ResourcePath(String rootName) {
		this(null, rootName, null, new ResourceHierarchy(null, rootName, null));
	}

	public ResourcePath(ResourcePath parent, String name) {
		this(parent, name, null, parent.resourceHierarchy.getOrCreateChild(name));
	}

	public ResourcePath(ResourcePath parent, Expression pathParam) {
		this(parent, null, pathParam, parent.resourceHierarchy.getOrCreateChild(null));
	}

	protected ResourcePath(ResourcePath parent, String name, Expression pathParam, ResourceHierarchy resourceHierarchy) {
		this.parent = parent;
		this.name = name;
		this.pathParam = pathParam;
		this.resourceHierarchy = resourceHierarchy;
	}

	public ResourcePath getParent() {
		return parent;
	}

	public ResourceHierarchy getResourceHierarchy() {
		return resourceHierarchy;
	}

	/**
	 * @return the name of the last level, or null when the last level is a parameter
	 */
	public String getLeafResourceName() {
		return name;
	}

	/**
	 * @return the parameter of the last level, or null when the last level is named
	 */
	public Expression getLastParam() {
		return pathParam;
	}

	/**
	 * @return every parameter from the root down
	 */
	public List<Expression> getPathParams() {
		List<Expression> params = parent != null ? parent.getPathParams() : new ArrayList<>();
		if (pathParam != null) params.add(pathParam);
		return params;
	}

	/**
	 * @return every parameter from the root down, each with its constraint (null where none is given)
	 */
	public List<Map.Entry<Expression, Expression>> getPathParamsAndConstraints() {
		List<Map.Entry<Expression, Expression>> paramsAndConstraints = new ArrayList<>();
		for (Expression param: getPathParams()) {
			paramsAndConstraints.add(new AbstractMap.SimpleEntry<>(param, null));
		}
		return paramsAndConstraints;
	}

	/**
	 * @return a path on the same hierarchy in which every occurrence of the variable is replaced
	 */
	public ResourcePath substitute(Variable variable, Expression value) {
		Expression param = pathParam;
		if (param != null && param.equals(variable)) {
			param = value.clone();
		} else if (param instanceof Term) {
			param = ((Term) param).substitute(variable, value);
		}
		return new ResourcePath(parent != null ? parent.substitute(variable, value) : null, name, param, resourceHierarchy);
	}

	@Override
	public boolean equals(Object another) {
		return another != null && another.getClass() == getClass() && toString().equals(another.toString());
	}

	@Override
	public int hashCode() {
		return toString().hashCode();
	}

	@Override
	public String toString() {
		if (parent == null) return name;
		return parent + (pathParam != null ? "[" + pathParam + "]" : "." + name);
	}
}
