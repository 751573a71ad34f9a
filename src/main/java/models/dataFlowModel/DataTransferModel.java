/*
 * Holds a model's resource paths, its channels split into ordinary and input channels, and the
 * initial states of resources, looked up by channel name or by path. Adding either kind of channel
 * also walks that channel and its sub channels, copying each typed current-state variable's type
 * onto the member's resource hierarchy. Every collection keeps insertion order, so iteration
 * follows the order in which things were added.
 */
package models.dataFlowModel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import models.algebra.Expression;
import models.algebra.Variable;
import models.dataConstraintModel.Channel;
import models.dataConstraintModel.ChannelMember;
import models.dataConstraintModel.ResourcePath;

/**
 * A data-transfer model: resource paths, channels, input channels (those with no in or ref
 * member, which events fire directly) and the initial states of resources.
 */
public class DataTransferModel {
	private List<ResourcePath> resourcePaths = new ArrayList<>();
	private Map<String, Channel> channels = new LinkedHashMap<>();
	private Map<String, Channel> inputChannels = new LinkedHashMap<>();
	private Map<ResourcePath, Expression> initialStates = new LinkedHashMap<>();

	public void addResourcePath(ResourcePath resourcePath) {
		// Duplicates are judged by ResourcePath.equals, which compares printed texts, so
		// customers[uid] is stored once however many objects spell it; the check scans the whole
		// list.
		if (!resourcePaths.contains(resourcePath)) resourcePaths.add(resourcePath);
	}

	public List<ResourcePath> getResourcePaths() {
		return resourcePaths;
	}

	public void addChannel(Channel channel) {
		// A channel with a name already present replaces the earlier one in the map, and its own
		// state types are still declared.
		channels.put(channel.getChannelName(), channel);
		declareStateTypes(channel);
	}

	public void addInputChannel(Channel channel) {
		inputChannels.put(channel.getChannelName(), channel);
		declareStateTypes(channel);
	}

	public Channel getChannel(String channelName) {
		return channels.get(channelName);
	}

	public Channel getInputChannel(String channelName) {
		return inputChannels.get(channelName);
	}

	public Collection<Channel> getChannels() {
		return channels.values();
	}

	public Collection<Channel> getInputChannels() {
		return inputChannels.values();
	}

	public void addInitialState(ResourcePath resourcePath, Expression state) {
		initialStates.put(resourcePath, state);
	}

	public Map<ResourcePath, Expression> getInitialStates() {
		return initialStates;
	}

	/**
	 * A member's typed current-state variable (db:Map) gives the state type of its resource.
	 */
	private void declareStateTypes(Channel channel) {
		for (ChannelMember member: channel.getChannelMembers()) {
			Expression curState = member.getStateTransition().getCurStateExpression();
			// Only a bare typed variable counts, such as db:Map; a term pattern or untyped
			// variable leaves the hierarchy alone, and each later typed member on the same
			// hierarchy sets the type again.
			if (curState instanceof Variable && ((Variable) curState).getType() != null) {
				member.getResource().getResourceHierarchy().setResourceStateType(((Variable) curState).getType());
			}
		}
		for (Channel child: channel.getChildren()) {
			declareStateTypes(child);
		}
	}
}
