package simulator;

import java.util.ArrayList;
import java.util.List;

import models.algebra.Expression;
import models.algebra.Type;
import models.dataConstraintModel.ResourceHierarchy;
import models.dataConstraintModel.ResourcePath;

/**
 * Identifies resources of a state: a resource path whose parameters are filled, or being filled,
 * with values such as customers["1"].off.
 */
public class ResourceIdentifier extends ResourcePath {

	public ResourceIdentifier(ResourceIdentifier parent, Expression pathParam, ResourceHierarchy resourceHierarchy) {
		super(parent, null, pathParam, resourceHierarchy);
	}

	public ResourceIdentifier(ResourceIdentifier parent, String name, ResourceHierarchy resourceHierarchy) {
		super(parent, name, null, resourceHierarchy);
	}

	/**
	 * Copies the whole chain of the path, so that setPathParam changes the copy alone.
	 */
	public static ResourceIdentifier createFrom(ResourcePath resourcePath) {
		ResourceIdentifier parent = resourcePath.getParent() != null ? createFrom(resourcePath.getParent()) : null;
		if (resourcePath.getLastParam() != null) {
			return new ResourceIdentifier(parent, resourcePath.getLastParam().clone(), resourcePath.getResourceHierarchy());
		}
		return new ResourceIdentifier(parent, resourcePath.getLeafResourceName(), resourcePath.getResourceHierarchy());
	}

	/**
	 * Replaces a parameter; the index counts parameters from the root.
	 */
	public void setPathParam(int index, Expression param) {
		List<ResourceIdentifier> paramLevels = new ArrayList<>();
		for (ResourceIdentifier level = this; level != null; level = (ResourceIdentifier) level.parent) {
			if (level.pathParam != null) paramLevels.add(0, level);
		}
		paramLevels.get(index).pathParam = param;
	}

	public Type getResourceStateType() {
		return resourceHierarchy.getResourceStateType();
	}
}
