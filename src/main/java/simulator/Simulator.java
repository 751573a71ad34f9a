package simulator;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import models.algebra.Constant;
import models.algebra.Expression;
import models.algebra.InvalidMessage;
import models.algebra.ParameterizedIdentifierIsFutureWork;
import models.algebra.Term;
import models.algebra.Type;
import models.algebra.UnificationFailed;
import models.algebra.ValueUndefined;
import models.algebra.Variable;
import models.dataConstraintModel.Channel;
import models.dataConstraintModel.ChannelMember;
import models.dataConstraintModel.DataConstraintModel;
import models.dataConstraintModel.ResourceHierarchy;
import models.dataConstraintModel.ResourcePath;
import models.dataConstraintModel.StateTransition;
import models.dataFlowModel.DataTransferChannel;
import models.dataFlowModel.DataTransferModel;
import models.dataFlowModel.ResolvingMultipleDefinitionIsFutureWork;
import simulator.interfaces.INativeReceiver;
import simulator.states.JsonResourceState;
import simulator.states.ListResourceState;
import simulator.states.MapResourceState;
import simulator.states.PrimitiveResourceState;
import simulator.states.ResourceState;

/**
 * Runs events through a data-transfer model. Each transition applies an event's output members
 * to a copy of the current state, then fires the channels that read the updated resources, and
 * at last tells the native receivers.
 */
public class Simulator implements Event.IResourceStateValueProvider {
	private DataTransferModel model;
	private SystemState curState;
	private SystemState nextState = null;
	private Map<DataTransferChannel, Set<INativeReceiver>> channelReceivers = new HashMap<>();
	private Map<DataTransferChannel, Map<Resource, Set<INativeReceiver>>> resourceReceivers = new HashMap<>();

	public Simulator(DataTransferModel model) {
		this.model = model;
	}

	public DataTransferModel getModel() {
		return model;
	}

	public SystemState getCurState() {
		return curState;
	}

	/**
	 * Makes one root resource per root hierarchy, empty by its type, then applies the model's
	 * initial states.
	 * @throws ValueUndefined when an initial state cannot be applied
	 */
	public SystemState init() throws ValueUndefined {
		curState = new SystemState();
		Set<ResourceHierarchy> rootHierarchies = new LinkedHashSet<>();
		for (ResourcePath path: model.getResourcePaths()) {
			ResourceHierarchy hierarchy = path.getResourceHierarchy();
			while (hierarchy.getParent() != null) hierarchy = hierarchy.getParent();
			rootHierarchies.add(hierarchy);
		}
		for (ResourceHierarchy rootHierarchy: rootHierarchies) {
			curState.addResource(new Resource(rootHierarchy, createDefaultState(rootHierarchy)));
		}
		List<Channel> channels = new ArrayList<>(model.getInputChannels());
		channels.addAll(model.getChannels());
		for (Channel channel: channels) {
			curState.addChannel((DataTransferChannel) channel);
		}
		for (Map.Entry<ResourcePath, Expression> initialState: model.getInitialStates().entrySet()) {
			Expression value = initialState.getValue();
			updateResourceState(curState, ResourceIdentifier.createFrom(initialState.getKey()), null, null,
					value instanceof Term ? ((Term) value).reduce() : value);
		}
		return curState;
	}

	/**
	 * An empty list or map, a JSON object with its named members, or a primitive default.
	 */
	private static ResourceState createDefaultState(ResourceHierarchy hierarchy) {
		Type type = hierarchy.getResourceStateType();
		if (DataConstraintModel.typeList.isAncestorOf(type)) return new ListResourceState();
		if (DataConstraintModel.typeMap.isAncestorOf(type)) return new MapResourceState();
		if (DataConstraintModel.typeJson.isAncestorOf(type)) {
			JsonResourceState state = new JsonResourceState();
			for (ResourceHierarchy child: hierarchy.getChildren()) {
				if (child.getNumParameters() == 0) state.addChildState(child.getResourceName(), createDefaultState(child));
			}
			return state;
		}
		if (DataConstraintModel.typeInt.isAncestorOf(type)) return new PrimitiveResourceState(new Constant("0", type));
		if (DataConstraintModel.typeFloat.isAncestorOf(type)) return new PrimitiveResourceState(new Constant("0.0", type));
		if (DataConstraintModel.typeBoolean.isAncestorOf(type)) return new PrimitiveResourceState(new Constant("false", type));
		if (DataConstraintModel.typeString.isAncestorOf(type)) return new PrimitiveResourceState(new Constant("", type));
		return new PrimitiveResourceState(new Constant(DataConstraintModel.nil.getName()));
	}

	/**
	 * Applies the event and every event it leads to, then tells the native receivers.
	 * @throws InvalidMessage when a message does not match its channel's message expression
	 * @throws UnificationFailed when a constant of a message expression differs from the message
	 * @throws ResolvingMultipleDefinitionIsFutureWork when one variable takes two values
	 * @throws ParameterizedIdentifierIsFutureWork when an output resource is not known from the message
	 * @throws ValueUndefined when a next state does not reduce to a value
	 */
	public SystemState transition(Event inputEvent) throws ParameterizedIdentifierIsFutureWork,
			ResolvingMultipleDefinitionIsFutureWork, InvalidMessage, UnificationFailed, ValueUndefined {
		nextState = new SystemState(curState);
		Deque<Event> events = new ArrayDeque<>();
		events.add(inputEvent);
		Set<String> firedChannels = new HashSet<>();
		while (!events.isEmpty()) {
			Event event = events.poll();
			Expression message = event.constructMessageAndDescendantEvents(this, true);
			if (message == null) continue;
			event.setMessage(message);
			nextState.addEvent(event);
			Set<ResourceIdentifier> updatedResources = new LinkedHashSet<>();
			applyOutputs(event, updatedResources);
			for (ResourceIdentifier updated: updatedResources) {
				fireChannels(updated, firedChannels, events);
			}
		}
		curState = nextState;
		nextState = null;
		for (Event event: curState.getEvents()) {
			notifyReceivers(event);
		}
		return curState;
	}

	/**
	 * Applies the output members of the event and of its descendant events.
	 */
	private void applyOutputs(Event event, Set<ResourceIdentifier> updatedResources) throws ParameterizedIdentifierIsFutureWork,
			ResolvingMultipleDefinitionIsFutureWork, InvalidMessage, UnificationFailed, ValueUndefined {
		Expression message = event.getMessage();
		for (ChannelMember out: event.getChannel().getOutputChannelMembers()) {
			StateTransition st = out.getStateTransition();
			Expression messageExp = st.getMessageExpression();
			if (messageExp instanceof Term && !(message instanceof Term && ((Term) message).getSymbol().equals(((Term) messageExp).getSymbol()))) {
				throw new InvalidMessage();
			}
			Map<Variable, Expression> bindings = new LinkedHashMap<>();
			DataTransferChannel.bindVariables(messageExp, message, bindings);
			ResourcePath targetPath = event.getOutputResourceIdentifier(out.getResource());
			for (Map.Entry<Variable, Expression> binding: bindings.entrySet()) {
				targetPath = targetPath.substitute(binding.getKey(), binding.getValue());
			}
			ResourceIdentifier target = ResourceIdentifier.createFrom(targetPath);
			List<Expression> params = target.getPathParams();
			for (int i = 0; i < params.size(); i++) {
				Expression param = params.get(i) instanceof Term ? ((Term) params.get(i)).reduce() : params.get(i);
				if (!(param instanceof Constant)) throw new ParameterizedIdentifierIsFutureWork();
				target.setPathParam(i, param);
			}
			Expression curValue = getCurrentStateValueOf(target);
			Variable curVar = null;
			if (st.getCurStateExpression() instanceof Variable) {
				curVar = (Variable) st.getCurStateExpression();
			} else {
				DataTransferChannel.bindVariables(st.getCurStateExpression(), curValue, bindings);
			}
			Expression nextValue = DataTransferChannel.substitute(st.getNextStateExpression(), bindings);
			if (nextValue instanceof Term) nextValue = ((Term) nextValue).reduce();
			for (Variable var: nextValue.getVariables().values()) {
				if (!var.equals(curVar)) throw new ValueUndefined();
			}
			updatedResources.addAll(updateResourceState(nextState, target, curVar, curValue, nextValue));
		}
		for (Event child: event.getChildren()) {
			applyOutputs(child, updatedResources);
		}
	}

	/**
	 * Updates the state, then rebuilds the resource subtree from the states at the nearest
	 * resource that exists.
	 */
	private static List<ResourceIdentifier> updateResourceState(SystemState state, ResourceIdentifier target,
			Variable curVar, Expression curValue, Expression nextValue) throws ValueUndefined {
		List<ResourceIdentifier> updated = state.updateResourceState(target, curVar, curValue, nextValue);
		if (updated == null) throw new ValueUndefined();
		Resource resource = null;
		for (ResourcePath level = target; resource == null && level != null; level = level.getParent()) {
			resource = state.getResource((ResourceIdentifier) level);
		}
		if (resource != null) resource.changeState(resource.getState());
		return updated;
	}

	/**
	 * The updated resource and each ancestor of it fire the channels with an in member on their
	 * hierarchies, once per channel and resource in a transition.
	 */
	private void fireChannels(ResourceIdentifier updated, Set<String> firedChannels, Deque<Event> events) {
		for (ResourcePath level = updated; level != null; level = level.getParent()) {
			Resource resource = nextState.getResource((ResourceIdentifier) level);
			if (resource == null) continue;
			for (Channel channel: model.getChannels()) {
				for (ChannelMember in: ((DataTransferChannel) channel).getInputChannelMembers()) {
					if (in.getResource().getResourceHierarchy() == resource.getResourceHierarchy()
							&& firedChannels.add(channel.getChannelName() + "@" + resource)) {
						events.addAll(createEvents((DataTransferChannel) channel, in.getResource(), resource));
					}
				}
			}
		}
	}

	/**
	 * One event when the input path binds every selector of the channel, else one event per
	 * existing value of the selectors it does not bind, with the resource's path parameters as
	 * depending values.
	 */
	private List<Event> createEvents(DataTransferChannel channel, ResourcePath inputPath, Resource inputResource) {
		List<Variable> selectorVars = channel.getAllSelectorVariables();
		List<Expression> pathParams = inputPath.getPathParams();
		if (pathParams.containsAll(selectorVars)) {
			return List.of(new Event(channel, inputPath, inputResource));
		}
		List<Expression> resourceParams = inputResource.getResourceIdentifier().getPathParams();
		Map<Expression, Expression> dependingValues = new HashMap<>();
		for (int i = 0; i < pathParams.size(); i++) {
			if (pathParams.get(i) instanceof Variable && !selectorVars.contains(pathParams.get(i))) {
				dependingValues.put(pathParams.get(i), resourceParams.get(i));
			}
		}
		List<List<Constant>> selectorValueLists = new ArrayList<>();
		selectorValueLists.add(new ArrayList<>());
		for (Variable selectorVar: selectorVars) {
			int index = pathParams.indexOf(selectorVar);
			Set<Constant> values = index >= 0 ? Collections.singleton((Constant) resourceParams.get(index))
					: getExistingValues(channel, selectorVar);
			List<List<Constant>> extendedLists = new ArrayList<>();
			for (List<Constant> valueList: selectorValueLists) {
				for (Constant value: values) {
					List<Constant> extended = new ArrayList<>(valueList);
					extended.add(value);
					extendedLists.add(extended);
				}
			}
			selectorValueLists = extendedLists;
		}
		List<Event> events = new ArrayList<>();
		for (List<Constant> selectorValues: selectorValueLists) {
			events.add(new Event(channel, inputPath, inputResource, selectorValues, new HashMap<>(dependingValues)));
		}
		return events;
	}

	/**
	 * @return the keys of the resources at the selector's place in the channel's member paths
	 */
	private Set<Constant> getExistingValues(DataTransferChannel channel, Variable selectorVar) {
		Set<Constant> values = new LinkedHashSet<>();
		for (ChannelMember member: channel.getChannelMembers()) {
			for (ResourcePath level = member.getResource(); level != null; level = level.getParent()) {
				if (!selectorVar.equals(level.getLastParam())) continue;
				for (Resource root: nextState.getRootResources()) {
					for (Resource resource: root.getDescendants(level.getResourceHierarchy())) {
						values.add((Constant) resource.getParameter());
					}
				}
			}
		}
		return values;
	}

	private void notifyReceivers(Event event) {
		for (INativeReceiver receiver: new ArrayList<>(channelReceivers.getOrDefault(event.getChannel(), Collections.emptySet()))) {
			receiver.onReceiveFromModel(event, curState);
		}
		Map<Resource, Set<INativeReceiver>> receiversOfResources = resourceReceivers.get(event.getChannel());
		if (receiversOfResources != null && event.getInputResource() != null) {
			for (INativeReceiver receiver: new ArrayList<>(receiversOfResources.getOrDefault(event.getInputResource(), Collections.emptySet()))) {
				receiver.onReceiveFromModel(event, curState);
			}
		}
		for (Event child: event.getChildren()) {
			notifyReceivers(child);
		}
	}

	/**
	 * Tells the receiver every event of the channel.
	 */
	public void addNativeReceiver(INativeReceiver receiver, DataTransferChannel channel) {
		channelReceivers.computeIfAbsent(channel, c -> new LinkedHashSet<>()).add(receiver);
	}

	/**
	 * Tells the receiver the events of the channel whose input resource is the resource.
	 */
	public void addNativeReceiver(INativeReceiver receiver, DataTransferChannel channel, Resource resource) {
		resourceReceivers.computeIfAbsent(channel, c -> new HashMap<>()).computeIfAbsent(resource, r -> new LinkedHashSet<>()).add(receiver);
	}

	public void removeNativeReceiver(DataTransferChannel channel, Resource resource) {
		Map<Resource, Set<INativeReceiver>> receiversOfResources = resourceReceivers.get(channel);
		if (receiversOfResources != null) receiversOfResources.remove(resource);
	}

	@Override
	public Expression getCurrentStateValueOf(ResourceIdentifier resourceId) {
		return getValueOf(curState, resourceId);
	}

	@Override
	public Expression getNextStateValueOf(ResourceIdentifier resourceId) {
		return getValueOf(nextState != null ? nextState : curState, resourceId);
	}

	private static Expression getValueOf(SystemState state, ResourceIdentifier resourceId) {
		Resource resource = state.getResource(resourceId);
		return resource != null ? resource.getState().getValue() : null;
	}
}
