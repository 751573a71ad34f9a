/*
 * Channels form a tree. addChild and addChannelMember set the back links, the child's parent and
 * the member's channel, so that each side can see the other. Members and children keep insertion
 * order and take no duplicates.
 */
package models.dataConstraintModel;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import models.algebra.Variable;

/**
 * A channel: its name, its selectors, its members, and its parent and child channels.
 */
public class Channel {
	protected String channelName;
	protected List<Selector> selectors = new ArrayList<>();
	protected Set<ChannelMember> channelMembers = new LinkedHashSet<>();
	protected Channel parent = null;
	protected Set<Channel> children = new LinkedHashSet<>();

	public Channel(String channelName) {
		this.channelName = channelName;
	}

	public Channel(String channelName, Variable selectorVariable) {
		this(channelName);
		addSelector(new Selector(selectorVariable));
	}

	public String getChannelName() {
		return channelName;
	}

	public void addSelector(Selector selector) {
		selectors.add(selector);
	}

	/**
	 * @return the parent channel's selectors, then this channel's own
	 */
	public List<Selector> getAllSelectors() {
		// Builds a fresh list from the root down: a parent with selector x and a child with
		// selector y give [x, y].
		List<Selector> allSelectors = parent != null ? parent.getAllSelectors() : new ArrayList<>();
		allSelectors.addAll(selectors);
		return allSelectors;
	}

	public List<Variable> getAllSelectorVariables() {
		List<Variable> variables = new ArrayList<>();
		for (Selector selector: getAllSelectors()) {
			if (selector.getExpression() instanceof Variable) {
				variables.add((Variable) selector.getExpression());
			}
		}
		return variables;
	}

	public Set<ChannelMember> getChannelMembers() {
		return channelMembers;
	}

	public void addChannelMember(ChannelMember channelMember) {
		channelMembers.add(channelMember);
		// ChannelMember.isOutside reads this link; an unlinked member counts every variable
		// parameter of its path as outside.
		channelMember.setChannel(this);
	}

	public Channel getParent() {
		return parent;
	}

	public Set<Channel> getChildren() {
		return children;
	}

	public void addChild(Channel child) {
		children.add(child);
		child.parent = this;
	}

	@Override
	public String toString() {
		return channelName;
	}
}
