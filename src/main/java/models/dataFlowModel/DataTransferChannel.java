package models.dataFlowModel;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import models.algebra.Constant;
import models.algebra.Expression;
import models.algebra.Position;
import models.algebra.Term;
import models.algebra.UnificationFailed;
import models.algebra.Variable;
import models.dataConstraintModel.Channel;
import models.dataConstraintModel.ChannelMember;
import models.dataConstraintModel.JsonTerm;
import models.dataConstraintModel.ResourcePath;
import models.dataConstraintModel.StateTransition;

/**
 * A channel whose members are inputs (read, and their changes fire the channel), outputs
 * (written) or references (read only).
 */
public class DataTransferChannel extends Channel {
	protected Set<ChannelMember> inputChannelMembers = new LinkedHashSet<>();
	protected Set<ChannelMember> outputChannelMembers = new LinkedHashSet<>();
	protected Set<ChannelMember> referenceChannelMembers = new LinkedHashSet<>();

	/**
	 * Gives the values of the resources that a channel's members stand for.
	 */
	public interface IResourceStateAccessor {
		Expression getCurrentStateAccessorFor(ChannelMember target, ChannelMember from);
		Expression getNextStateAccessorFor(ChannelMember target, ChannelMember from);
		Expression getDirectStateAccessorFor(ResourcePath target, ResourcePath from);
	}

	public DataTransferChannel(String channelName) {
		super(channelName);
	}

	public DataTransferChannel(String channelName, Variable selectorVariable) {
		super(channelName, selectorVariable);
	}

	public void addChannelMemberAsInput(ChannelMember member) {
		addChannelMember(member);
		inputChannelMembers.add(member);
	}

	public void addChannelMemberAsOutput(ChannelMember member) {
		addChannelMember(member);
		outputChannelMembers.add(member);
	}

	public void addChannelMemberAsReference(ChannelMember member) {
		addChannelMember(member);
		referenceChannelMembers.add(member);
	}

	public Set<ChannelMember> getInputChannelMembers() {
		return inputChannelMembers;
	}

	public Set<ChannelMember> getOutputChannelMembers() {
		return outputChannelMembers;
	}

	public Set<ChannelMember> getReferenceChannelMembers() {
		return referenceChannelMembers;
	}

	public Set<ResourcePath> getInputResources() {
		return getResources(inputChannelMembers);
	}

	public Set<ResourcePath> getOutputResources() {
		return getResources(outputChannelMembers);
	}

	public Set<ResourcePath> getReferenceResources() {
		return getResources(referenceChannelMembers);
	}

	private static Set<ResourcePath> getResources(Set<ChannelMember> members) {
		Set<ResourcePath> resources = new LinkedHashSet<>();
		for (ChannelMember member: members) {
			resources.add(member.getResource());
		}
		return resources;
	}

	/**
	 * Maps each outside member to the input and reference members whose state expressions hold a
	 * variable of its path, so that the path is known once their values are.
	 */
	public Map<ChannelMember, Set<ChannelMember>> getMemberDependency() {
		Map<ChannelMember, Set<ChannelMember>> dependency = new HashMap<>();
		Set<ChannelMember> readMembers = new LinkedHashSet<>(inputChannelMembers);
		readMembers.addAll(referenceChannelMembers);
		for (ChannelMember member: getChannelMembers()) {
			if (!member.isOutside()) continue;
			Set<ChannelMember> depended = new HashSet<>();
			for (Expression param: member.getResource().getPathParams()) {
				for (Variable var: param.getVariables().values()) {
					if (getAllSelectorVariables().contains(var)) continue;
					for (ChannelMember other: readMembers) {
						StateTransition st = other.getStateTransition();
						if (other != member && (contains(st.getCurStateExpression(), var) || contains(st.getNextStateExpression(), var))) {
							depended.add(other);
						}
					}
				}
			}
			if (!depended.isEmpty()) dependency.put(member, depended);
		}
		return dependency;
	}

	private static boolean contains(Expression exp, Variable var) {
		return exp != null && exp.contains(var);
	}

	/**
	 * Matches the input member's current and next state expressions against its resource's
	 * current and next values, and substitutes what they bind into its message expression.
	 * @param from the member on whose behalf the values are read
	 * @param bindings where the bound variables are put; a new map when null
	 * @param substitutedPositions receives, for the member, the positions filled in its message
	 */
	public Expression calcMessageConstraintForInputMember(ChannelMember inputMember, ChannelMember from,
			IResourceStateAccessor accessor, Map<Variable, Expression> bindings,
			Map<ChannelMember, Set<Position>> substitutedPositions) throws UnificationFailed, ResolvingMultipleDefinitionIsFutureWork {
		return calcMessageConstraint(inputMember, accessor.getCurrentStateAccessorFor(inputMember, from),
				accessor.getNextStateAccessorFor(inputMember, from), bindings, substitutedPositions);
	}

	/**
	 * The same as for an input member, with the current value alone.
	 */
	public Expression calcMessageConstraintForReferenceMember(ChannelMember referenceMember, ChannelMember from,
			IResourceStateAccessor accessor, Map<Variable, Expression> bindings,
			Map<ChannelMember, Set<Position>> substitutedPositions) throws UnificationFailed, ResolvingMultipleDefinitionIsFutureWork {
		return calcMessageConstraint(referenceMember, accessor.getCurrentStateAccessorFor(referenceMember, from),
				null, bindings, substitutedPositions);
	}

	private Expression calcMessageConstraint(ChannelMember member, Expression curState, Expression nextState,
			Map<Variable, Expression> bindings, Map<ChannelMember, Set<Position>> substitutedPositions) throws UnificationFailed, ResolvingMultipleDefinitionIsFutureWork {
		if (bindings == null) bindings = new HashMap<>();
		StateTransition st = member.getStateTransition();
		bindVariables(st.getCurStateExpression(), curState, bindings);
		bindVariables(st.getNextStateExpression(), nextState, bindings);
		Expression message = st.getMessageExpression();
		Set<Position> positions = substitutedPositions.computeIfAbsent(member, m -> new HashSet<>());
		for (Map.Entry<Position, Variable> ent: message.getVariables().entrySet()) {
			if (bindings.containsKey(ent.getValue())) positions.add(ent.getKey());
		}
		return substitute(message, bindings);
	}

	/**
	 * Each variable of the path takes the part of the message found where the variable stands in
	 * the member's message expression.
	 * @param positions receives the positions of the message that were used
	 * @return a path on the same hierarchy
	 */
	public ResourcePath fillOutsideResourcePath(ResourcePath resourcePath, Expression message,
			Expression memberMessage, Set<Position> positions) {
		ResourcePath filledPath = resourcePath;
		Map<Position, Variable> messageVariables = memberMessage.getVariables();
		for (Expression param: resourcePath.getPathParams()) {
			for (Variable var: param.getVariables().values()) {
				for (Map.Entry<Position, Variable> ent: messageVariables.entrySet()) {
					Expression value = ent.getValue().equals(var) ? message.getSubTerm(ent.getKey()) : null;
					if (value != null && !(value instanceof Variable)) {
						filledPath = filledPath.substitute(var, value);
						positions.add(ent.getKey());
						break;
					}
				}
			}
		}
		return filledPath;
	}

	/**
	 * Matches a pattern against a value: each variable of the pattern takes the part of the value
	 * that stands where it stands. A null value, or a part that is not data, binds nothing.
	 * @throws UnificationFailed when a constant of the pattern differs from the value
	 * @throws ResolvingMultipleDefinitionIsFutureWork when a variable takes two different values
	 */
	public static void bindVariables(Expression pattern, Expression value, Map<Variable, Expression> bindings)
			throws UnificationFailed, ResolvingMultipleDefinitionIsFutureWork {
		if (pattern == null || value == null) return;
		if (pattern instanceof Variable) {
			Expression bound = bindings.get(pattern);
			if (bound != null && !bound.equals(value)) throw new ResolvingMultipleDefinitionIsFutureWork();
			bindings.put((Variable) pattern, value);
		} else if (pattern instanceof Constant) {
			if (value instanceof Constant && !pattern.equals(value)) throw new UnificationFailed();
		} else if (pattern instanceof JsonTerm && value instanceof JsonTerm) {
			for (String key: ((JsonTerm) pattern).keySet()) {
				bindVariables(((JsonTerm) pattern).get(key), ((JsonTerm) value).get(key), bindings);
			}
		} else if (pattern instanceof Term && value instanceof Term && ((Term) pattern).getSymbol().equals(((Term) value).getSymbol())) {
			for (int i = 0; i < Math.min(((Term) pattern).getChildren().size(), ((Term) value).getChildren().size()); i++) {
				bindVariables(((Term) pattern).getChild(i), ((Term) value).getChild(i), bindings);
			}
		}
	}

	/**
	 * @return the expression with each bound variable replaced by its value
	 */
	public static Expression substitute(Expression exp, Map<Variable, Expression> bindings) {
		if (exp instanceof Variable) return bindings.containsKey(exp) ? bindings.get(exp) : exp;
		Term term = (Term) exp;
		for (Map.Entry<Variable, Expression> binding: bindings.entrySet()) {
			term = term.substitute(binding.getKey(), binding.getValue());
		}
		return term;
	}
}
