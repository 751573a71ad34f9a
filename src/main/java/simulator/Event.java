/*
 * Models one simulation event on a data-transfer channel and binds each channel selector to a
 * constant taken from the concrete resource tree. An event is either an input message arriving at
 * an output resource or an event arising on an input or reference resource. Every constructor
 * first records, for each selector, which path-parameter index and term positions of each input,
 * reference and output resource path contain the selector variable. The identifier methods later
 * combine those maps with the selector values and depending parameters to turn a resource path
 * into a concrete ResourceIdentifier. constructMessageAndDescendantEvents unifies the message
 * constraints of the channel's members in dependency order. It then builds child events over the
 * descendant resources of each child channel and recursively attaches them, sharing one map of
 * substituted message positions across the whole recursion.
 */
package simulator;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import models.algebra.Constant;
import models.algebra.Expression;
import models.algebra.InvalidMessage;
import models.algebra.Position;
import models.algebra.Term;
import models.algebra.UnificationFailed;
import models.algebra.Variable;
import models.dataConstraintModel.Channel;
import models.dataConstraintModel.ChannelMember;
import models.dataConstraintModel.ResourcePath;
import models.dataConstraintModel.Selector;
import models.dataFlowModel.DataTransferChannel;
import models.dataFlowModel.ResolvingMultipleDefinitionIsFutureWork;

//autonomous event or incoming message
public class Event {
	private DataTransferChannel channel;
	/**
	 * Set only by the input constructor; events built on input or reference resources keep null
	 * here until setMessage is called.
	 */
	private Expression message;
	/**
	 * True only for events made by the first constructor.
	 */
	private boolean isInput = false; 
	/**
	 * Set only by the resource constructors; a null inputResource makes
	 * constructMessageAndDescendantEvents return before any child propagation.
	 */
	private ResourcePath inputResourcePath = null;
	private Resource inputResource = null; 
	/**
	 * Mutable SimpleEntry pairs, so updateChannelSelectorValues can overwrite values in place by
	 * position; a selector whose value could not be found in the resource tree is simply absent.
	 */
	private List<Map.Entry<Selector, Constant>> channelSelectorAndValues = new ArrayList<>(); 
	/**
	 * Resolved values for non-selector path-parameter variables, filled during message
	 * construction; the third constructor replaces this with the caller's map object itself, so
	 * later updates are visible to the caller.
	 */
	private Map<Expression, Expression> dependingParameters = new HashMap<>();
	/**
	 * Holds only the resource given to the input constructor; the other constructors leave it
	 * empty.
	 */
	private Set<Resource> outputResources = new HashSet<>(); 
	private Set<Event> childEvents = new HashSet<>(); 
	
	/**
	 * Selector to input-or-reference path to (index of the first path parameter containing the
	 * selector variable, positions of that variable); if the variable occurs in parameters 0 and
	 * 2, the index stays 0 while positions from both are merged into one set.
	 */
	private Map<Selector, Map<ResourcePath, Map.Entry<Integer, Set<Position>>>> channelSelectorToInputOrReferenceResourcePathParam = new HashMap<>();
	/**
	 * Same shape as the map above, but built only from the channel's output resource paths.
	 */
	private Map<Selector, Map<ResourcePath, Map.Entry<Integer, Set<Position>>>> channelSelectorToOutputResourcePathParam = new HashMap<>();
	
	//input event
	public Event(DataTransferChannel channel, Expression message, ResourcePath outputResPath, Resource outputResource) {
		this.channel = channel;
		this.message = message;
		this.isInput = true; 
		this.outputResources.add(outputResource); 
		// Must run before the loop below, which reads the output-path map it fills.
		connectChannelSelectorAndPathParameters(); 

		List<Selector> channelSelectors = channel.getAllSelectors();
		for(Selector sel: channelSelectors) {
			// Index of the output path parameter that holds this selector.
			Map.Entry<Integer, Set<Position>> paramIdxAndPos = channelSelectorToOutputResourcePathParam.get(sel).get(outputResPath);
			
			// Walks from the concrete resource toward the root; only levels whose hierarchy takes
			// parameters consume a path parameter, counting from the last. With two path params, a
			// parameterized resource under a parameterized parent, and a selector at index 0: idx
			// goes 2 to 1 at the resource, then 1 to 0 at the parent, which is chosen.
			Resource ancestor = outputResource; 
			int idx = outputResPath.getPathParams().size(); 
			while(ancestor != null) {
				if(ancestor.getResourceHierarchy().getNumParameters()>0) {
					idx--;
					if(idx==paramIdxAndPos.getKey()) {
						break; 
					}
				}
				ancestor = ancestor.getParent();
			}
			// If the walk runs past the root without a match, this selector gets no value.
			if(ancestor!=null) {
				this.channelSelectorAndValues.add(new AbstractMap.SimpleEntry<>(sel, (Constant)ancestor.getParameter())); 
			}
		}		
	}
	
	//event on an input or reference resource
	public Event(DataTransferChannel channel, ResourcePath inputResPath, Resource inputResource) {
		this.channel = channel;
		this.isInput = false; 
		this.inputResourcePath = inputResPath;
		this.inputResource = inputResource;
		connectChannelSelectorAndPathParameters(); 
		
		List<Selector> channelSelectors = channel.getAllSelectors();
		for(Selector sel: channelSelectors) {
			// With a null path no selector receives a value.
			if(inputResPath!=null) {
				Map.Entry<Integer, Set<Position>> paramIdxAndPos = channelSelectorToInputOrReferenceResourcePathParam.get(sel).get(inputResPath);
				// Selectors that do not appear in this input path are skipped.
				if(paramIdxAndPos!=null) {
					Resource ancestor = inputResource; 		
					// Same bottom-up walk as the input constructor: each parameterized level
					// consumes one path parameter from the end until the selector's index is
					// reached.
					int idx = inputResPath.getPathParams().size();
					while(ancestor != null) {
						
						if(ancestor.getResourceHierarchy().getNumParameters()>0) {
							idx--; 							
							if(idx==paramIdxAndPos.getKey()) {
								break;
							}
						}
						ancestor = ancestor.getParent();
					}
					this.channelSelectorAndValues.add(new AbstractMap.SimpleEntry<>(sel, (Constant)ancestor.getParameter())); 		
				}
			}
		}
	}
	
	/**
	 * Pairs value i with the i-th selector of channel.getAllSelectors(), so the value list must be
	 * at least as long as the selector list.
	 */
	public Event(DataTransferChannel channel, ResourcePath inputResPath, Resource inputResource, List<Constant> channelSelectorValues, Map<Expression, Expression> dependingVarToVal) {
		this.channel = channel;
		this.isInput = false; 
		this.inputResourcePath = inputResPath;
		this.inputResource = inputResource;
		connectChannelSelectorAndPathParameters(); 
		
		List<Selector> channelSelectors = channel.getAllSelectors();
		for(int i=0; i<channelSelectors.size(); i++) {
			Selector sel = channelSelectors.get(i);
			this.channelSelectorAndValues.add(new AbstractMap.SimpleEntry<>(sel, channelSelectorValues.get(i))); 
		}
		this.dependingParameters = dependingVarToVal;
	}
	
	/**
	 * For every selector, scans each parameter of every input, reference and output path;
	 * contains() prefilters parameters, and the per-variable equality check keeps only the
	 * positions where the selector variable itself occurs.
	 */
	private void connectChannelSelectorAndPathParameters() {
		List<Selector> channelSelectors = channel.getAllSelectors();
		for(Selector sel: channelSelectors) {
			// A set, so a path that is both input and reference is scanned once; it is rebuilt for
			// every selector.
			Set<ResourcePath> inputAndReferenceResPaths = new HashSet<>(channel.getInputResources());
			inputAndReferenceResPaths.addAll(channel.getReferenceResources());
			for(ResourcePath resPath: inputAndReferenceResPaths) {
				for(int paramIdx=0; paramIdx<resPath.getPathParams().size(); paramIdx++) {
					Expression pathParam = resPath.getPathParams().get(paramIdx); 
					if(pathParam.contains(sel.getExpression())) {
						Map<Position, Variable> posAndVar = pathParam.getVariables();
						
						for(Map.Entry<Position, Variable> posAndVarEnt: posAndVar.entrySet()) {
							Position p = posAndVarEnt.getKey();
							Variable v = posAndVarEnt.getValue();
							if(v.equals(sel.getExpression())) { 
								Map<ResourcePath, Map.Entry<Integer, Set<Position>>> pathToIdxAndPos = channelSelectorToInputOrReferenceResourcePathParam.get(sel);
								if(pathToIdxAndPos == null) {
									pathToIdxAndPos = new HashMap<>();
									channelSelectorToInputOrReferenceResourcePathParam.put(sel, pathToIdxAndPos); 
								}
								
								Map.Entry<Integer, Set<Position>> idxAndPos = pathToIdxAndPos.get(resPath); 
								if(idxAndPos == null) {
									// The index is fixed by the first parameter found for this
									// path; later parameters only add positions.
									idxAndPos = new AbstractMap.SimpleEntry<>(paramIdx, new HashSet<>()); 
									pathToIdxAndPos.put(resPath, idxAndPos);
								}
								idxAndPos.getValue().add(p);
								
							} //end of if(v.equals(...)) 
						} //end of for(posAndVar.entrySet()) 

					} //end of if(pathParam.contains(sel.getExpression())) 
				}
				
			}
			// Output paths go to a separate map, so identifier lookups can use input and output
			// paths independently.
			for(ResourcePath resPath: channel.getOutputResources()) {
				for(int paramIdx=0; paramIdx<resPath.getPathParams().size(); paramIdx++) {
					Expression pathParam = resPath.getPathParams().get(paramIdx); 
					if(pathParam.contains(sel.getExpression())) {
						Map<Position, Variable> posAndVar = pathParam.getVariables();
						
						for(Map.Entry<Position, Variable> posAndVarEnt: posAndVar.entrySet()) {
							Position p = posAndVarEnt.getKey();
							Variable v = posAndVarEnt.getValue();
							if(v.equals(sel.getExpression())) { 
								Map<ResourcePath, Map.Entry<Integer, Set<Position>>> pathToIdxAndPos = channelSelectorToOutputResourcePathParam.get(sel);
								if(pathToIdxAndPos == null) {
									pathToIdxAndPos = new HashMap<>();
									channelSelectorToOutputResourcePathParam.put(sel, pathToIdxAndPos); 
								}
								
								Map.Entry<Integer, Set<Position>> idxAndPos = pathToIdxAndPos.get(resPath); 
								if(idxAndPos == null) {
									idxAndPos = new AbstractMap.SimpleEntry<>(paramIdx, new HashSet<>()); 
									pathToIdxAndPos.put(resPath, idxAndPos);
								}
								idxAndPos.getValue().add(p);
								
							} //end of if(v.equals(...)) 
						} //end of for(posAndVar.entrySet()) 

					} //end of if(pathParam.contains(sel.getExpression())) 
				}
			}
		} //end of for(channelSelectors) 
	}
	
	public DataTransferChannel getChannel() {
		return channel;
	}
	
	public Expression getMessage() {
		return message;
	}
	
	public void setMessage(Expression message) {
		this.message = message; 
	}
	
	public boolean isInput() {
		return isInput;
	}
	
	public List<Map.Entry<Selector, Constant>> getChannelSelectorAndValues() {
		return channelSelectorAndValues;
	}
	
	/**
	 * Values in the same order as channelSelectorAndValues, matching what
	 * updateChannelSelectorValues expects.
	 */
	public List<Constant> getChannelSelectorValues(){
		List<Constant> channelValues = new ArrayList<>();
		for(Map.Entry<Selector, Constant> chEnt: channelSelectorAndValues) {
			channelValues.add(chEnt.getValue());
		}
		return channelValues;
	}

	/**
	 * Overwrites values by position and keeps the selectors; the given list must not be longer
	 * than the stored pairs.
	 */
	public void updateChannelSelectorValues(List<Constant> channelSelectorValues){
		for(int i=0; i<channelSelectorValues.size(); i++) {
			
			Map.Entry<Selector, Constant> chEnt = channelSelectorAndValues.get(i); 
			chEnt.setValue(channelSelectorValues.get(i));
		}
	}

	/**
	 * Returns the live map, so callers see and share later updates.
	 */
	public Map<Expression, Expression> getDependingParameters(){
		return dependingParameters; 
	}
	
	public void addChild(Event child) {
		this.childEvents.add(child); 
	}
	
	public Set<Event> getChildren(){
		return this.childEvents; 
	}
	
	// Interface for getting values of resources 
	public interface IResourceStateValueProvider{
		public Expression getCurrentStateValueOf(ResourceIdentifier resourceId); 
		public Expression getNextStateValueOf(ResourceIdentifier resourceId);
	}
	
	/**
	 * Starts a fresh substituted-position map for the whole recursion; any construction exception
	 * is printed and null returned, and null also comes back when a path-parameter constraint is
	 * not met.
	 */
	public Expression constructMessageAndDescendantEvents(IResourceStateValueProvider resourceStateValueProvider, boolean doesUpdateDependingParameters) {
		try {
			Map<ChannelMember, Set<Position>> substitutedPositionsInMessageFromChannels = new HashMap<>();
			return constructMessageAndDescendantEvents(resourceStateValueProvider, substitutedPositionsInMessageFromChannels, doesUpdateDependingParameters); 
		} catch(ResolvingMultipleDefinitionIsFutureWork | InvalidMessage | UnificationFailed e) {
			e.printStackTrace();
		}	
		return null;
	}
	
	private Expression constructMessageAndDescendantEvents(IResourceStateValueProvider resourceStateValueProvider,
			Map<ChannelMember, Set<Position>> substitutedPositionsInMessageFromChannels, boolean doesUpdateDependingParameters) 
			throws InvalidMessage, ResolvingMultipleDefinitionIsFutureWork, UnificationFailed {
		Expression unifiedMessage = null; 
		Expression messageConstraint = null;
		// Unification starts from a clone of the stored message, which must be a Term when
		// present.
		if(this.message!=null)
			unifiedMessage = (Term)this.message.clone();
		
		// Each accessor ignores the source member, turns the target path into an identifier using
		// this event's selector values and depending parameters, and asks the provider; the direct
		// accessor reads the current state.
		DataTransferChannel.IResourceStateAccessor resourceStateAccessor = new DataTransferChannel.IResourceStateAccessor(){
			@Override
			public Expression getCurrentStateAccessorFor(ChannelMember target, ChannelMember from) {
				ResourceIdentifier resId = getInputResourceIdentifier(target.getResource()); 
				return resourceStateValueProvider.getCurrentStateValueOf(resId);
			}
			
			@Override
			public Expression getNextStateAccessorFor(ChannelMember target, ChannelMember from) {
				ResourceIdentifier resId = getInputResourceIdentifier(target.getResource()); 
				return resourceStateValueProvider.getNextStateValueOf(resId);
			}
			
            @Override
            public Expression getDirectStateAccessorFor(ResourcePath target, ResourcePath from) {
				ResourceIdentifier resId = getInputResourceIdentifier(target);
				return resourceStateValueProvider.getCurrentStateValueOf(resId);
            }
		};

		// Maps each channel member to the members it depends on.
		Map<ChannelMember, Set<ChannelMember>> dependency = channel.getMemberDependency(); 
		// Without dependencies, every input member and then every reference member is unified in
		// iteration order; a null unify result aborts with UnificationFailed.
		if(dependency.size() == 0) {
			//regardless of the message, unify all the messages from input or reference channel members 
			for(ChannelMember channelMember: channel.getInputChannelMembers()) {
				messageConstraint = channel.calcMessageConstraintForInputMember(channelMember, null, resourceStateAccessor, null, substitutedPositionsInMessageFromChannels);
				if(unifiedMessage==null) {
					unifiedMessage = messageConstraint;
				}else {
					unifiedMessage = unifiedMessage.unify(messageConstraint);
					if(unifiedMessage == null){
						throw new UnificationFailed(); 				
					}
				}
			}
			for(ChannelMember channelMember: channel.getReferenceChannelMembers()) {
				messageConstraint = channel.calcMessageConstraintForReferenceMember(channelMember, null, resourceStateAccessor, null, substitutedPositionsInMessageFromChannels);
				if(unifiedMessage==null) {
					unifiedMessage = messageConstraint;
				}else {
					unifiedMessage = unifiedMessage.unify(messageConstraint);
					if(unifiedMessage == null){
						throw new UnificationFailed(); 				
					}
				}
			}
		}
		else { //resolve dependency and unify
			// Topological resolution: for dependency {A to {B}, B to {C}}, toResolve starts as {B,
			// C}, removing keys A and B leaves {C}; C is unified first, then B in round one, A in
			// round two, and round three finds nothing and handles the remaining members.
			Set<ChannelMember> toResolve = new HashSet<>(); 
			Set<ChannelMember> resolved = new HashSet<>(); 
			
			//list all the channel members that another channel member depends on 
			for(Set<ChannelMember> depended: dependency.values()) {
				toResolve.addAll(depended); 
			}

			//resolve channel members that do not have any channel member that it is dependent to 
			//and unify the associated message constraints
			for(ChannelMember depending: dependency.keySet()) {
				toResolve.remove(depending); 
			}
			// In this branch a Term message replaces the clone taken above, so unification starts
			// from the stored object.
			messageConstraint = this.getMessage();
			if(messageConstraint instanceof Term) {
				unifiedMessage = messageConstraint; 
			}
			
			for(ChannelMember leafMember: toResolve) {
				if(channel.getInputChannelMembers().contains(leafMember)) {
					messageConstraint = channel.calcMessageConstraintForInputMember(leafMember, null, resourceStateAccessor, null, substitutedPositionsInMessageFromChannels);
				}else if(channel.getReferenceChannelMembers().contains(leafMember)) {
					messageConstraint = channel.calcMessageConstraintForReferenceMember(leafMember, null, resourceStateAccessor, null, substitutedPositionsInMessageFromChannels);
				}
				if(unifiedMessage==null) {
					unifiedMessage = messageConstraint;
				}else {
					unifiedMessage = unifiedMessage.unify(messageConstraint);
					if(unifiedMessage == null){
						throw new UnificationFailed(); 				
					}
				}
			}
			// Leaves count as resolved, so their dependents can become ready in the first round.
			resolved.addAll(toResolve);
			toResolve.clear();
			
			// Each round collects unresolved members whose dependencies are all resolved; if
			// members form a cycle none becomes ready, and they are left to the final pass below
			// without dependency order.
			while(true) {
				//find all the reducible dependencies in this round 
				for(Map.Entry<ChannelMember, Set<ChannelMember>> dependEnt: dependency.entrySet()) {
					ChannelMember dependingMem = dependEnt.getKey();
					Set<ChannelMember> dependedMems = dependEnt.getValue();
					if(!resolved.contains(dependingMem) && 
							resolved.containsAll(dependedMems)) {
						toResolve.add(dependingMem);
					}
				}

				if(toResolve.size() == 0) {
					//unify message constraints of the rest of m in channel.m
					//if it has not been resolved/unified yet 
					for(ChannelMember remainingMem: channel.getChannelMembers()) {
						if(!resolved.contains(remainingMem)) {
							resolved.add(remainingMem); 
							// Reset so members that are neither input nor reference, such as
							// outputs, add no constraint.
							messageConstraint = null;
							if(channel.getInputChannelMembers().contains(remainingMem)) {
								messageConstraint = channel.calcMessageConstraintForInputMember(remainingMem, null, resourceStateAccessor, null, substitutedPositionsInMessageFromChannels);
							}else if(channel.getReferenceChannelMembers().contains(remainingMem)) {
								messageConstraint = channel.calcMessageConstraintForReferenceMember(remainingMem, null, resourceStateAccessor, null, substitutedPositionsInMessageFromChannels);
							} 
							if(messageConstraint!=null) {
								if(unifiedMessage==null) {
									unifiedMessage = messageConstraint;
								}else {
									unifiedMessage = unifiedMessage.unify(messageConstraint);
									if(unifiedMessage == null){
										throw new UnificationFailed(); 				
									}
								}
							}
						}
					}
					break; //break while(true) 
				}

				//resolve each dependency and unify the associated message constraints
				for(ChannelMember dependingMem: toResolve) {
					// The member's path is filled from the message built so far; each parameter is
					// checked against its constraint, and non-selector variables are recorded so
					// later identifier lookups use the resolved values.
					if(doesUpdateDependingParameters) {
						//If the resource state of a dependingMem is referenced in a message constraint,
						//the variable at each outside resource path parameter is resolved to a value or a smaller expression
						//and the parameter is updated with that value 
						Set<Position> dependingVarPosInMessage = new HashSet<>();
						ResourcePath filledResPath = channel.fillOutsideResourcePath(dependingMem.getResource(), unifiedMessage, dependingMem.getStateTransition().getMessageExpression(), dependingVarPosInMessage);
						ResourcePath unfilledResPath = dependingMem.getResource();

						for(int i=0; i<unfilledResPath.getPathParamsAndConstraints().size(); i++) {
                            Expression var = unfilledResPath.getPathParamsAndConstraints().get(i).getKey();
                            Expression val = filledResPath.getPathParamsAndConstraints().get(i).getKey(); 
                            Expression constraint = unfilledResPath.getPathParamsAndConstraints().get(i).getValue();
                            //if the constraint is not satisfied, return null
                            if(constraint!=null && !constraint.equals(val))
								return null;
							// Selector variables are skipped because their values already come
							// from channelSelectorAndValues.
							if(!channel.getAllSelectorVariables().contains(var))
								this.updateDependingParameter(var, val);
						}
					}
					if(channel.getInputChannelMembers().contains(dependingMem)) {
						messageConstraint = channel.calcMessageConstraintForInputMember(dependingMem, null, resourceStateAccessor, null, substitutedPositionsInMessageFromChannels);
					}else if(channel.getReferenceChannelMembers().contains(dependingMem)) {
						messageConstraint = channel.calcMessageConstraintForReferenceMember(dependingMem, null, resourceStateAccessor, null, substitutedPositionsInMessageFromChannels);
					}
					if(unifiedMessage==null) {
						unifiedMessage = messageConstraint;
					}else {
						unifiedMessage = unifiedMessage.unify(messageConstraint);
						if(unifiedMessage == null){
							throw new UnificationFailed(); 				
						}
					}
				}

				resolved.addAll(toResolve);
				toResolve.clear();
				
			} //end of while(true) 
		} //end of else (!dependency.size() == 0)
		
		// Input events from the first constructor have no input resource, so they stop here
		// without children.
		if(this.inputResource==null) {
			// no input resource to propagate from
			return unifiedMessage; 
		}
		
		//beginning of output event propagation 
		Resource baseResource = this.inputResource;
		while(baseResource.getResourceHierarchy().getNumParameters()==0 && baseResource.getParent()!=null) {
			baseResource = baseResource.getParent();
		}
		// Snapshot taken before any child result is unified in, so every child starts from the
		// same parent message.
		Expression parentEventMessage = unifiedMessage.clone();
		// For each child channel, the first non-outside input or reference member whose path
		// parameters include all child selector variables is chosen; with several candidates,
		// HashSet iteration order decides.
		for(Channel childChannel: channel.getChildren()) {//(m, m1) i.e. (Child output channel, Child input or reference channel) 
			ChannelMember inOrRef = null; 
			Set<ChannelMember> channelMembers = new HashSet<>(((DataTransferChannel)childChannel).getInputChannelMembers());
			channelMembers.addAll(((DataTransferChannel)childChannel).getReferenceChannelMembers());
			for(ChannelMember cm: channelMembers) {
				if(cm.isOutside()) continue; //nothing to do with outside   
				ResourcePath resPath = cm.getResource(); 
				if(resPath.getPathParams().containsAll(childChannel.getAllSelectorVariables())) {
					inOrRef = cm; //find m1 (child input or reference channel member)  
					break;
				}
			}
			
			if(inOrRef!=null) {
				//find children in output member of tree_root(parentResPath) and propagate.
				for(Resource res: baseResource.getDescendants(inOrRef.getResource().getResourceHierarchy())) { //(r, r1): child output resource, child input or reference resource
					Event childEvent = new Event((DataTransferChannel)childChannel, inOrRef.getResource(), res); //child event (e, e1). e is just message and is not known yet 
					childEvent.setMessage(parentEventMessage);
					messageConstraint = childEvent.constructMessageAndDescendantEvents(resourceStateValueProvider, substitutedPositionsInMessageFromChannels, true);
					// A null result drops the child; otherwise its message is replaced with the
					// recalculated one and unified into this event's message.
					if(messageConstraint!=null) {
						childEvent.setMessage(messageConstraint); //recalculated
						if(unifiedMessage == null) {
							unifiedMessage = messageConstraint; 
						}else {
							unifiedMessage = unifiedMessage.unify(messageConstraint);
							if(unifiedMessage == null){
								throw new UnificationFailed(); 
							}
						}
						this.childEvents.add(childEvent);
					}
				} 
			}else { //no child input or reference members
				ChannelMember out = null;
				for(ChannelMember cm: ((DataTransferChannel)childChannel).getOutputChannelMembers()) {
					if(cm.isOutside()) continue;
					ResourcePath resPath = cm.getResource(); 
					if(resPath.getPathParams().containsAll(childChannel.getAllSelectorVariables())) {
						out = cm; 
						break;
					}
				}
				if(out != null) {
					for(Resource res: baseResource.getDescendants(out.getResource().getResourceHierarchy())) {							
						// These children are built as input events; their result is not unified
						// back, and they are attached whatever it is.
						Event childEvent = new Event((DataTransferChannel)childChannel, parentEventMessage, out.getResource(), res);
						childEvent.constructMessageAndDescendantEvents(resourceStateValueProvider, substitutedPositionsInMessageFromChannels, true);
						this.childEvents.add(childEvent);
					}
				}
			}
		} //end of for(Channel childChannel: channel.getChildren()) 
		
		return unifiedMessage;
	}
	
	/**
	 * A later value for the same variable overwrites the earlier one.
	 */
	public void updateDependingParameter(Expression variable, Expression value) {
		dependingParameters.put(variable, value);
	}
	
	public ResourcePath getInputResourcePath() {
		return this.inputResourcePath;
	}
	public Resource getInputResource() {
		return this.inputResource;
	}
	
	public Set<Resource> getOutputResources(){
		return this.outputResources; 
	}
	
	/**
	 * Combines both path maps in four passes: plain-variable parameters take selector constants
	 * from the input-or-reference map, then from the output map; depending parameters fill exact
	 * matches; compound terms then get selectors substituted and reduced.
	 */
	public ResourceIdentifier getResourceIdentifier(ResourcePath resPath) {
		ResourceIdentifier resId = ResourceIdentifier.createFrom(resPath); 
		for(Map.Entry<Selector, Constant> chParamEnt:  channelSelectorAndValues) {
			Selector sel = chParamEnt.getKey(); 
			Map<ResourcePath, Map.Entry<Integer, Set<Position>>> inputPathToIdxAndPos = channelSelectorToInputOrReferenceResourcePathParam.get(sel);
			if(inputPathToIdxAndPos!=null) {
				Map.Entry<Integer, Set<Position>> pathParamEnt = inputPathToIdxAndPos.get(resPath);
				if(pathParamEnt!=null) {
					Integer paramIdx = pathParamEnt.getKey();
					if(paramIdx!=null) {
						Expression pathParamExp = resId.getPathParams().get(paramIdx); 
						if(pathParamExp instanceof Variable) {
							resId.setPathParam(paramIdx, chParamEnt.getValue());
						}						
					}
				}
			}
		}
		for(Map.Entry<Selector, Constant> chParamEnt: channelSelectorAndValues) {
			Selector sel = chParamEnt.getKey(); 
			Map<ResourcePath, Map.Entry<Integer, Set<Position>>> outputPathToIdxAndPos = channelSelectorToOutputResourcePathParam.get(sel);
			if(outputPathToIdxAndPos!=null) {
				Map.Entry<Integer, Set<Position>> pathParamEnt = outputPathToIdxAndPos.get(resPath);		
				if(pathParamEnt!=null) {
					Integer paramIdx = pathParamEnt.getKey();
					if(paramIdx!=null) {
						Expression pathParamExp = resId.getPathParams().get(paramIdx); 
						if(pathParamExp instanceof Variable) {
							resId.setPathParam(paramIdx, chParamEnt.getValue());
						}						
					}
				}
			}
		}
		// Runs after the plain-variable passes, so a parameter already replaced by a selector
		// constant no longer matches; values must be Constants here.
		for(Expression var: dependingParameters.keySet()) {
			int paramIdx = resId.getPathParams().indexOf(var); 		
			if(paramIdx>=0) {
				resId.setPathParam(paramIdx, (Constant)dependingParameters.get(var)); 
			}
		}
		// A compound parameter such as x+1, with x bound to 3, becomes the reduced form of 3+1.
		for(Map.Entry<Selector, Constant> chParamEnt:  channelSelectorAndValues) {
			Selector sel = chParamEnt.getKey(); 
			Map<ResourcePath, Map.Entry<Integer, Set<Position>>> inputPathToIdxAndPos = channelSelectorToInputOrReferenceResourcePathParam.get(sel);
			if(inputPathToIdxAndPos!=null) {
				Map.Entry<Integer, Set<Position>> pathParamEnt = inputPathToIdxAndPos.get(resPath);
				if(pathParamEnt!=null) {
					Integer paramIdx = pathParamEnt.getKey();
					if(paramIdx!=null) {
						Expression pathParamExp = resId.getPathParams().get(paramIdx); 
						if(pathParamExp instanceof Term && sel.getExpression() instanceof Variable) {
							pathParamExp = ((Term)pathParamExp).substitute((Variable)sel.getExpression(), chParamEnt.getValue()); 
							resId.setPathParam(paramIdx, ((Term)pathParamExp).reduce());
						}						
					}
				}
			}
		}
		for(Map.Entry<Selector, Constant> chParamEnt:  channelSelectorAndValues) {
			Selector sel = chParamEnt.getKey(); 
			Map<ResourcePath, Map.Entry<Integer, Set<Position>>> outputPathToIdxAndPos = channelSelectorToOutputResourcePathParam.get(sel);
			if(outputPathToIdxAndPos!=null) {
				Map.Entry<Integer, Set<Position>> pathParamEnt = outputPathToIdxAndPos.get(resPath);		
				if(pathParamEnt!=null) {
					Integer paramIdx = pathParamEnt.getKey();
					if(paramIdx!=null) {
						Expression pathParamExp = resId.getPathParams().get(paramIdx); 
						if(pathParamExp instanceof Term && sel.getExpression() instanceof Variable) {
							pathParamExp = ((Term)pathParamExp).substitute((Variable)sel.getExpression(), chParamEnt.getValue()); 
							resId.setPathParam(paramIdx, ((Term)pathParamExp).reduce());
						}						
					}
				}
			}
		}
		return resId;
	}
	
	/**
	 * Same passes as getResourceIdentifier but using only the input-or-reference map; the
	 * accessors in constructMessageAndDescendantEvents use this for every resource they read.
	 */
	public ResourceIdentifier getInputResourceIdentifier(ResourcePath inputResPath) {
		ResourceIdentifier resId = ResourceIdentifier.createFrom(inputResPath); 
		for(Map.Entry<Selector, Constant> chParamEnt:  channelSelectorAndValues) {
			Selector sel = chParamEnt.getKey(); 
			if(channelSelectorToInputOrReferenceResourcePathParam.get(sel)!=null) {
				Map.Entry<Integer, Set<Position>> pathParamEnt = channelSelectorToInputOrReferenceResourcePathParam.get(sel).get(inputResPath);
				if(pathParamEnt!=null) {
					Integer paramIdx = pathParamEnt.getKey();
					if(paramIdx!=null) {
						Expression pathParamExp = resId.getPathParams().get(paramIdx); 
						if(pathParamExp instanceof Variable) {
							resId.setPathParam(paramIdx, chParamEnt.getValue());
						}						
					}
				}
			}
		}
		for(Expression var: dependingParameters.keySet()) {
			int paramIdx = resId.getPathParams().indexOf(var); 		
			if(paramIdx>=0) {
				resId.setPathParam(paramIdx, (Constant)dependingParameters.get(var)); 
			}
		}
		for(Map.Entry<Selector, Constant> chParamEnt:  channelSelectorAndValues) {
			Selector sel = chParamEnt.getKey(); 
			if(channelSelectorToInputOrReferenceResourcePathParam.get(sel)!=null) {
				Map.Entry<Integer, Set<Position>> pathParamEnt = channelSelectorToInputOrReferenceResourcePathParam.get(sel).get(inputResPath);
				if(pathParamEnt!=null) {
					Integer paramIdx = pathParamEnt.getKey();
					if(paramIdx!=null) {
						Expression pathParamExp = resId.getPathParams().get(paramIdx); 
						if(pathParamExp instanceof Term && sel.getExpression() instanceof Variable) {
							pathParamExp = ((Term)pathParamExp).substitute((Variable)sel.getExpression(), chParamEnt.getValue()); 
							resId.setPathParam(paramIdx, ((Term)pathParamExp).reduce());
						}						
					}
				}
			}
		}
		return resId;
	}
	
	/**
	 * Output-path counterpart; depending parameters are written without a cast, so any expression
	 * value is accepted here.
	 */
	public ResourceIdentifier getOutputResourceIdentifier(ResourcePath outputResPath) {
		ResourceIdentifier resId = ResourceIdentifier.createFrom(outputResPath);
		for(Map.Entry<Selector, Constant> chParamEnt:  channelSelectorAndValues) {
			Selector sel = chParamEnt.getKey(); 
			if(channelSelectorToOutputResourcePathParam.get(sel)!=null) {
				Map.Entry<Integer, Set<Position>> pathParamEnt = channelSelectorToOutputResourcePathParam.get(sel).get(outputResPath);		
				if(pathParamEnt!=null) {
					Integer paramIdx = pathParamEnt.getKey();
					if(paramIdx!=null) {
						Expression pathParamExp = resId.getPathParams().get(paramIdx); 
						if(pathParamExp instanceof Variable) {
							resId.setPathParam(paramIdx, chParamEnt.getValue());
						}						
					}
				}
			}
		}
		for(Expression var: dependingParameters.keySet()) {
			int paramIdx = resId.getPathParams().indexOf(var); 		
			if(paramIdx>=0) {
				resId.setPathParam(paramIdx, dependingParameters.get(var)); 
			}
		}
		for(Map.Entry<Selector, Constant> chParamEnt:  channelSelectorAndValues) {
			Selector sel = chParamEnt.getKey(); 
			if(channelSelectorToOutputResourcePathParam.get(sel)!=null) {
				Map.Entry<Integer, Set<Position>> pathParamEnt = channelSelectorToOutputResourcePathParam.get(sel).get(outputResPath);		
				if(pathParamEnt!=null) {
					Integer paramIdx = pathParamEnt.getKey();
					if(paramIdx!=null) {
						Expression pathParamExp = resId.getPathParams().get(paramIdx); 
						if(pathParamExp instanceof Term && sel.getExpression() instanceof Variable) {
							pathParamExp = ((Term)pathParamExp).substitute((Variable)sel.getExpression(), chParamEnt.getValue()); 
							resId.setPathParam(paramIdx, ((Term)pathParamExp).reduce());
						}						
					}
				}
			}
		}
		return resId;
	}
}
