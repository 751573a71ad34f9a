package algorithms;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import models.dataConstraintModel.Channel;
import models.dataConstraintModel.ChannelMember;
import models.dataConstraintModel.ResourceHierarchy;
import models.dataFlowModel.DataTransferChannel;
import models.dataFlowModel.DataTransferModel;

/**
 * Checks on data-transfer models.
 */
public class Validation {

	/**
	 * An event of an input channel updates the hierarchies of its out members (and of its sub channels' out
	 * members); an updated hierarchy fires every channel with an in member on it, on an ancestor or on a
	 * descendant of it, whose out members are updated in turn. Reference members do not propagate.
	 * @return false when one input channel's event can reach one resource hierarchy along two different
	 * chains of channels, true otherwise
	 */
	public static boolean checkUpdateConflict(DataTransferModel model) {
		List<DataTransferChannel> channels = new ArrayList<>();
		for (Channel channel: model.getChannels()) {
			addWithDescendants(channel, channels);
		}
		for (Channel input: model.getInputChannels()) {
			List<DataTransferChannel> inputTree = new ArrayList<>();
			addWithDescendants(input, inputTree);
			List<ChannelMember> outputs = new ArrayList<>();
			for (DataTransferChannel channel: inputTree) {
				outputs.addAll(channel.getOutputChannelMembers());
			}
			if (!reach(outputs, List.of(input), channels, new HashMap<>())) return false;
		}
		return true;
	}

	private static void addWithDescendants(Channel channel, List<DataTransferChannel> channels) {
		if (channel instanceof DataTransferChannel) channels.add((DataTransferChannel) channel);
		for (Channel child: channel.getChildren()) {
			addWithDescendants(child, channels);
		}
	}

	/**
	 * Marks the hierarchies of the out members as reached along the chain, then follows the channels that
	 * read them, each not yet on the chain.
	 * @param reached the chain along which each hierarchy was reached first
	 * @return false when a hierarchy is reached along two different chains
	 */
	private static boolean reach(Collection<ChannelMember> outputs, List<Channel> chain,
			List<DataTransferChannel> channels, Map<ResourceHierarchy, List<Channel>> reached) {
		for (ChannelMember output: outputs) {
			ResourceHierarchy hierarchy = output.getResource().getResourceHierarchy();
			List<Channel> previous = reached.putIfAbsent(hierarchy, chain);
			if (previous != null && !previous.equals(chain)) return false;
			if (previous != null) continue;
			for (DataTransferChannel next: channels) {
				if (chain.contains(next) || !readsInput(next, hierarchy)) continue;
				List<Channel> longer = new ArrayList<>(chain);
				longer.add(next);
				if (!reach(next.getOutputChannelMembers(), longer, channels, reached)) return false;
			}
		}
		return true;
	}

	/** True when the channel has an in member on the hierarchy, an ancestor or a descendant of it. */
	private static boolean readsInput(DataTransferChannel channel, ResourceHierarchy hierarchy) {
		for (ChannelMember input: channel.getInputChannelMembers()) {
			ResourceHierarchy other = input.getResource().getResourceHierarchy();
			if (isAncestorOrSelf(other, hierarchy) || isAncestorOrSelf(hierarchy, other)) return true;
		}
		return false;
	}

	private static boolean isAncestorOrSelf(ResourceHierarchy ancestor, ResourceHierarchy hierarchy) {
		for (ResourceHierarchy h = hierarchy; h != null; h = h.getParent()) {
			if (h == ancestor) return true;
		}
		return false;
	}
}
