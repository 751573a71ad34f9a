package simulator.states;

/**
 * The state of a resource that holds the states of its children.
 */
public abstract class CompositeResourceState extends ResourceState {

	public abstract void replaceChildState(ResourceState oldState, ResourceState newState);
}
