package models.dataConstraintModel;

import models.algebra.Expression;
import models.algebra.Variable;

/**
 * A resource path that a channel reads or writes, with its state transition.
 */
public class ChannelMember {
	private ResourcePath resourcePath;
	private StateTransition stateTransition = new StateTransition();
	private Channel channel = null;

	public ChannelMember(ResourcePath resourcePath) {
		this.resourcePath = resourcePath;
	}

	public ResourcePath getResource() {
		return resourcePath;
	}

	public StateTransition getStateTransition() {
		return stateTransition;
	}

	void setChannel(Channel channel) {
		this.channel = channel;
	}

	/**
	 * True when the member's path has a parameter variable that is none of its channel's selector
	 * variables, so that which resource it stands for is known only from the message.
	 */
	public boolean isOutside() {
		for (Expression param: resourcePath.getPathParams()) {
			if (param instanceof Variable && (channel == null || !channel.getAllSelectorVariables().contains(param))) {
				return true;
			}
		}
		return false;
	}

	@Override
	public String toString() {
		return resourcePath.toString();
	}
}
