/*
 * Holds one snapshot of a simulation: the root resources, the state of each data-transfer channel,
 * and the events recorded for the snapshot. The copy constructor builds the next snapshot from an
 * earlier one by copying each root resource and cloning each channel state. updateResourceState
 * applies a next-state expression to a resource that is already in the tree and edits its state in
 * place. createResourceState builds state objects for values, and the two methods call each other
 * recursively through list, map and JSON children. Both report the identifiers of the resources
 * they created or set.
 */
package simulator;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import models.algebra.Constant;
import models.algebra.Expression;
import models.algebra.Term;
import models.algebra.Type;
import models.algebra.Variable;
import models.dataConstraintModel.DataConstraintModel;
import models.dataConstraintModel.JsonTerm;
import models.dataConstraintModel.ListTerm;
import models.dataConstraintModel.MapTerm;
import models.dataConstraintModel.ResourceHierarchy;
import models.dataFlowModel.DataTransferChannel;

import simulator.states.CompositeResourceState;
import simulator.states.JsonResourceState;
import simulator.states.ListResourceState;
import simulator.states.MapResourceState;
import simulator.states.PrimitiveResourceState;
import simulator.states.ResourceState;

/**
 * A mutable container. Every getter returns the live collection, so a caller that adds to the
 * returned set, map or list changes this snapshot directly.
 */
public class SystemState {
    /**
     * Holds only the top-level resources; nested resources are reached through getDescendant on
     * each root. As a HashSet it has no defined iteration order.
     */
    private Set<Resource> rootResources;
    /**
     * Maps each channel to its current state. A channel registered by addChannel maps to null
     * until updateChannelState gives it a state, so a present key with a null value is a normal
     * case.
     */
    private Map<DataTransferChannel, ChannelState> channelStates;
    /**
     * Events in the order addEvent received them. The copy constructor does not carry them over,
     * so each new snapshot starts with none.
     */
    private List<Event> events;

    /**
     * Starts an empty snapshot with no resources, no channels and no events.
     */
    public SystemState() {
        rootResources = new HashSet<>();
        channelStates = new HashMap<>();
        events = new ArrayList<>();
    }

    /**
     * Builds the next snapshot from prevState. Each root resource is passed to the Resource copy
     * constructor and each non-null channel state is cloned, so this snapshot holds the new
     * objects and not those of prevState. The event list is left empty.
     */
    public SystemState(SystemState prevState) {
        rootResources = new HashSet<>();
        channelStates = new HashMap<>();
        events = new ArrayList<>();
        for (Resource resource : prevState.getRootResources()) {
            rootResources.add(new Resource(resource));
        }
        for (Map.Entry<DataTransferChannel, ChannelState> channelEnt : prevState
                .getChannelStates().entrySet()) {
            // A channel that had no state yet stays registered here with a null value; calling
            // clone on that null would throw NullPointerException.
            if (channelEnt.getValue() != null) {
                channelStates.put(channelEnt.getKey(),
                        channelEnt.getValue().clone());
            } else {
                channelStates.put(channelEnt.getKey(), null);
            }

        }
    }

    // -----------------------------------------
    // Resource Methods
    public Set<Resource> getRootResources() {
        // Returns the live set, not a copy, so adding to it has the same effect as addResource.
        return rootResources;
    }

    public void addResource(Resource rootResource) {
        // Follows HashSet semantics: a resource equal to one already held is not added a second
        // time.
        rootResources.add(rootResource);
    }

    // 특정 자원을 ResourceHierarchy기반의 자원식별자로 루트 자원들에서 찾아 가져온다.
    public Resource getResource(ResourceIdentifier resourceIdentifier) {
        // Tries each root in the set's iteration order and returns the first descendant found.
        // With no match in any root, or with no roots at all, the result is null. Callers in this
        // class that dereference the result therefore need the resource to exist already.
        for (Resource root : rootResources) {
            Resource descendant = root.getDescendant(resourceIdentifier);
            if (descendant != null) {
                return descendant;
            }
        }
        return null;
    }

    /**
     * Runs the same search as the ResourceIdentifier overload, but passes a string identifier to
     * each root's getDescendant. Returns null when no root yields a match.
     */
    public Resource getResource(String resourceIdentifier) {
        for (Resource root : rootResources) {
            Resource descendant = root.getDescendant(resourceIdentifier);
            if (descendant != null) {
                return descendant;
            }
        }
        return null;
    }

    // 특정 자원식별자에 대해 상태를 업데이트한다.
    // 만약 자원상태가 List나 Map타입의 경우 등 업데이트 해야하는 자원상태가 여러개인 경우
    // 새롭게 만들어진 자원식별자들을 반환한다.
    public List<ResourceIdentifier> updateResourceState(
            ResourceIdentifier resourceIdentifier, Variable curResVar,
            Expression resCurStateVal, Expression resNextStateVal) {
        // The branch is chosen by the identifier's declared state type: list, map, JSON, or
        // otherwise primitive. It is not chosen by the shape of the value. Within each branch, the
        // value's class picks the case: Constant, ListTerm, JsonTerm, MapTerm or operator Term. A
        // null result means the shape was not handled. Constant values for list and map resources,
        // for example, fall through to the final return null.
        Type resType = resourceIdentifier.getResourceStateType();

        // cond 함수가 nextState인 경우, 조건에 현재 상태값을 대입하여 계산하고
        // 계산결과에 따라 cond 함수를 reduction한다.
        if (resNextStateVal instanceof Term) {
            // A cond term is resolved before any type branch. Only its condition is evaluated
            // against the current state. The chosen branch is then applied as if it had been the
            // next-state value.
            Term termValue = (Term) resNextStateVal;
            if (termValue.getSymbol().equals(DataConstraintModel.cond)) {
                Expression condExp = termValue.getChild(0);
                if (condExp instanceof Term) {
                    // The condition may refer to the current-state variable. For example, a
                    // condition v > 0 with v bound to 5 becomes 5 > 0 before reduction. A
                    // condition that is not a Term is used unchanged.
                    condExp = ((Term) condExp).substitute(curResVar,
                            resCurStateVal);
                    condExp = ((Term) condExp).reduce();
                }
                // Only the condition is rebuilt. The two branch expressions go to calculate as
                // they are, without substitution.
                List<Expression> condArgs = new ArrayList<Expression>();
                condArgs.add(condExp);
                condArgs.add(termValue.getChild(1));
                condArgs.add(termValue.getChild(2));
                resNextStateVal = DataConstraintModel.cond.calculate(condArgs);

                // The selected branch may itself be a cond or an operator term, so the whole
                // dispatch runs again on it with the same identifier and the same current value.
                if (resNextStateVal != null) {
                    return updateResourceState(resourceIdentifier, curResVar,
                            resCurStateVal, resNextStateVal);
                }
                // calculate yielded no branch, so null is returned and the resource is left
                // untouched.
                return null;
            }
        }

        // 특정 자원의 타입이 List인 경우
        if (resType != null && DataConstraintModel.typeList.isAncestorOf(resType)) {
            // 상태값이 ListTerm인 경우, newList처럼 보이지만 실제로는 append 문이 여러개 있는 것과 같다.
            if (resNextStateVal instanceof Constant) {
                // 상수 값은 여기서 처리하지 않는다.
            } else if (resNextStateVal instanceof ListTerm) {
                // A ListTerm replaces the whole list. The existing children are cleared and one
                // child is rebuilt per element, so a three-element ListTerm leaves children at
                // indices 0, 1 and 2 whatever was there before.
                ListTerm listValue = (ListTerm) resNextStateVal;
                // The resource is dereferenced without a null check, so it must already be present
                // under one of the roots.
                Resource res = getResource(resourceIdentifier);
                ResourceState state = res.getState();
                // Only a resource that already holds a ListResourceState is rebuilt. Any other
                // kind of state yields null before anything is cleared.
                if (state instanceof ListResourceState) {
                    List<ResourceIdentifier> createdResources = new ArrayList<>();
                    ((ListResourceState) state).clearChildStates();

                    // 자원식별자의 index파라미터 (여기선 0,1,2...등)를 하나 하나 생성해가면서
                    // 각 원소의 자원상태를 재귀적으로 생성한다.
                    for (int i = 0; i < listValue.size(); i++) {
                        // Element i is addressed by the int constant whose text is i; for example,
                        // the third element gets "2".
                        Expression childExp = new Constant(
                                Integer.toString(i), DataConstraintModel.typeInt);

                        // 하위 자원상태가 추가되어야 할 child resource hierarchy가 정의가
                        // 되있는 지 확인
                        // 그리고 기본적으로 List타입은 key가 int여야 한다.
                        ResourceHierarchy childResourceHierarchy = null;
                        // When the list's hierarchy already defines children, the one its iterator
                        // yields first is used for every element. Otherwise a hierarchy is made
                        // from the element's type. A value that is neither a Variable nor a Term
                        // leaves that type null.
                        if (resourceIdentifier.getResourceHierarchy()
                                .getChildren() != null
                                && resourceIdentifier.getResourceHierarchy()
                                        .getChildren().size() > 0) {
                            childResourceHierarchy = resourceIdentifier
                                    .getResourceHierarchy().getChildren()
                                    .iterator().next();
                        } else {
                            Type childResType = null;
                            if (listValue.get(i) instanceof Variable) {
                                childResType = ((Variable) listValue.get(i))
                                        .getType();
                            } else if (listValue.get(i) instanceof Term) {
                                childResType = ((Term) listValue.get(i))
                                        .getType();
                            }
                            // The new hierarchy takes the list's hierarchy as its parent and the
                            // int argument 1. The map branches use this same form for keyed
                            // children, while JSON members use the member-name form instead.
                            childResourceHierarchy = new ResourceHierarchy(
                                    resourceIdentifier.getResourceHierarchy(),
                                    1, childResType);
                        }

                        // The child identifier extends the list's identifier with the index
                        // constant. createResourceState looks this identifier up, so a primitive
                        // child that already exists at that position is found and updated there.
                        ResourceIdentifier childResourceIdentifier = new ResourceIdentifier(
                                resourceIdentifier, childExp,
                                childResourceHierarchy);

                        // Each element is built recursively, so nested lists, maps or JSON values
                        // get their own sub-states. The same current-state variable and value are
                        // passed down for substitution.
                        Entry<ResourceState, List<ResourceIdentifier>> childInfo = createResourceState(
                                childResourceIdentifier, curResVar,
                                resCurStateVal, listValue.get(i));

                        // 자원을 추가하고
                        ((ListResourceState) state).addChildState(childInfo
                                .getKey());
                        // 새롭게 생성된 자원을 추가해줌
                        createdResources.addAll(childInfo.getValue());
                    }
                    // Holds the identifiers reported for every element, in element order. An empty
                    // ListTerm clears the list and returns an empty list.
                    return createdResources;
                } else {
                    // 에러!!
                    return null;
                }
            } else if (resNextStateVal instanceof Term) {

                // Operator terms edit a list one step at a time. Their first argument is the list
                // being edited. That argument may itself be an earlier edit, and it is applied to
                // this same resource before the outer edit is.
                Term listValue = (Term) resNextStateVal;
                // append, set, remove같은 경우인지를 체크해야한다.
                // 만약 아무것도 해당되는 게 없다면 에러임
                if (listValue.getSymbol().equals(DataConstraintModel.append)) {
                    // For append(base, value), the base is brought up to date on this resource
                    // first, and then value becomes a new last element.
                    List<ResourceIdentifier> createdResources = new ArrayList<>();
                    Resource res = getResource(resourceIdentifier);
                    ResourceState state = res.getState();
                    // 파라미터가 Term인 경우엔, 그것이 List인 지 검사 필요
                    if (listValue.getChild(0) instanceof Term) {
                        // A nil base means the list starts empty. The resource's state is swapped
                        // for a new, empty ListResourceState, so the element lands in a fresh
                        // list.
                        if (listValue.getChild(0) instanceof Constant
                                && ((Constant) listValue.getChild(0)).getSymbol()
                                .equals(DataConstraintModel.nil)) {
                            // res.getParent() is dereferenced, so this path needs a resource that
                            // has a parent. The parent's entry is replaced only when the parent's
                            // state is composite.
                            ResourceState parentState = res.getParent().getState();
                            ResourceState newState = new ListResourceState();
                            if (parentState instanceof CompositeResourceState) {
                                ((CompositeResourceState) parentState).replaceChildState(state, newState);
                            }
                            state = newState;
                            // The resource is also pointed at the new state, so later lookups see
                            // the list and not the state it replaced.
                            res.changeState(state);
                        } else {
                            // A non-nil base is reduced once. If it reduces to a ListTerm, the
                            // recursion rebuilds this list's children from it. If it stays a Term,
                            // the unreduced base goes back through the operator dispatch. For
                            // example, append(append(l, a), b) appends a before b.
                            Expression childList = ((Term) listValue.getChild(0))
                                    .reduce();
                            if (childList instanceof ListTerm) {
                                List<ResourceIdentifier> childInfo = updateResourceState(resourceIdentifier, curResVar, resCurStateVal, childList);
                                if (childInfo != null) {
                                    // Identifiers produced by bringing the base up to date are
                                    // reported ahead of those of the new element.
                                    createdResources.addAll(childInfo);
                                }

                            } else if (childList instanceof Term) {
                                List<ResourceIdentifier> childInfo = updateResourceState(resourceIdentifier, curResVar, resCurStateVal, listValue.getChild(0));
                                if (childInfo != null) {
                                    createdResources.addAll(childInfo);
                                }
                            }
                        }
                    }

                    // append는 리스트의 맨 뒤에 넣기 때문에 현재 원소 수를 index로 둔다.
                    // 이때 리스트가 비어있고 nil인 상태여서 ListResourceState로 변환이 필요한 경우 변경해줘야함
                    Expression childExp = null;
                    // state is read here after the base handling, which may have replaced it. With
                    // three children already present, the new index is "3".
                    if (state instanceof ListResourceState) {
                        childExp = new Constant(Integer
                                .toString(((ListResourceState) state)
                                        .getChildStates().size()), DataConstraintModel.typeInt);
                    } else if (state instanceof PrimitiveResourceState) {
                        // A resource whose primitive value is nil is turned into an empty
                        // ListResourceState, both in the parent's composite state and on the
                        // resource, and the new element gets index "0". A primitive holding any
                        // other value leaves childExp null.
                        if (((PrimitiveResourceState) state).getValue()
                                .getSymbol().equals(DataConstraintModel.nil)) {
                            // 새로운 ListResourceState로 변환해야하는 경우이다.
                            childExp = new Constant("0", DataConstraintModel.typeInt);
                            ResourceState parentState = res.getParent().getState();
                            ResourceState newState = new ListResourceState();
                            if (parentState instanceof CompositeResourceState) {
                                ((CompositeResourceState) parentState).replaceChildState(state, newState);
                            }
                            state = newState;
                            res.changeState(state);
                        }
                    }

                    // 하위 자원상태가 추가되어야 할 child resource hierarchy가 정의가
                    // 되있는 지 확인
                    ResourceHierarchy childResourceHierarchy = null;
                    // Uses the same child hierarchy rule as a ListTerm, with the type taken from
                    // the appended value, which is the second argument.
                    if (resourceIdentifier.getResourceHierarchy().getChildren() != null
                            && resourceIdentifier.getResourceHierarchy()
                            .getChildren().size() > 0) {
                        childResourceHierarchy = resourceIdentifier
                                .getResourceHierarchy().getChildren()
                                .iterator().next();
                    } else {
                        Type childResType = null;
                        if (listValue.getChild(1) instanceof Variable) {
                            childResType = ((Variable) listValue.getChild(1))
                                    .getType();
                        } else if (listValue.getChild(1) instanceof Term) {
                            childResType = ((Term) listValue.getChild(1))
                                    .getType();
                        }
                        childResourceHierarchy = new ResourceHierarchy(
                                resourceIdentifier.getResourceHierarchy(), 1,
                                childResType);
                    }

                    ResourceIdentifier childResourceIdentifier = new ResourceIdentifier(
                            resourceIdentifier, childExp,
                            childResourceHierarchy);

                    // The appended value is built as a sub-state and added at the end. The cast
                    // needs state to be a ListResourceState at this point.
                    Entry<ResourceState, List<ResourceIdentifier>> childInfo = createResourceState(
                            childResourceIdentifier, curResVar, resCurStateVal, listValue.getChild(1));
                    ((ListResourceState) state).addChildState(childInfo.getKey());
                    // 새롭게 생성된 자원을 추가해줌
                    createdResources.addAll(childInfo.getValue());
                    // Reports the identifiers from the base handling first, followed by those of
                    // the new element.
                    return createdResources;
                } else if (listValue.getSymbol().equals(DataConstraintModel.set)) {
                    // set인 경우엔 해당 index의 자식 상태를 교체한다.
                    Expression childIdxExp = listValue.getChild(1);
                    // The index argument may depend on the current state, so it is substituted and
                    // reduced. For example, set(l, 1, v) with a constant index 1 replaces the
                    // child at position 1.
                    if (childIdxExp instanceof Term) {
                        childIdxExp = ((Term) childIdxExp).substitute(curResVar,
                                resCurStateVal);
                        childIdxExp = ((Term) childIdxExp).reduce();
                    }
                    // Only a constant index is usable. Any other index skips this block, and the
                    // method ends with null without touching the list.
                    if (childIdxExp instanceof Constant) {
                        List<ResourceIdentifier> createdResources = new ArrayList<>();
                        Resource res = getResource(resourceIdentifier);
                        ResourceState state = res.getState();
                        // 파라미터가 Term인 경우엔, 그것이 List인 지 검사 필요
                        if (listValue.getChild(0) instanceof Term) {
                            // Handles the base the same way as append: a nil base resets to an
                            // empty list, and any other base is applied to this resource first.
                            if (listValue.getChild(0) instanceof Constant
                                    && ((Constant) listValue.getChild(0)).getSymbol()
                                    .equals(DataConstraintModel.nil)) {
                                ResourceState parentState = res.getParent().getState();
                                ResourceState newState = new ListResourceState();
                                if (parentState instanceof CompositeResourceState) {
                                    ((CompositeResourceState) parentState).replaceChildState(state, newState);
                                }
                                state = newState;
                                res.changeState(state);
                            } else {
                                Expression childList = ((Term) listValue.getChild(0))
                                        .reduce();
                                if (childList instanceof ListTerm) {
                                    List<ResourceIdentifier> childInfo = updateResourceState(resourceIdentifier,
                                            curResVar, resCurStateVal, childList);
                                    if (childInfo != null) {
                                        createdResources.addAll(childInfo);
                                    }

                                } else if (childList instanceof Term) {
                                    List<ResourceIdentifier> childInfo = updateResourceState(resourceIdentifier,
                                            curResVar, resCurStateVal, listValue.getChild(0));
                                    if (childInfo != null) {
                                        createdResources.addAll(childInfo);
                                    }
                                }
                            }
                        }

                        // 하위 자원상태가 추가되어야 할 child resource hierarchy가 정의가
                        // 되있는 지 확인
                        ResourceHierarchy childResourceHierarchy = null;
                        // Uses the same child hierarchy rule, typed from the new value in the
                        // third argument.
                        if (resourceIdentifier.getResourceHierarchy()
                                .getChildren() != null
                                && resourceIdentifier.getResourceHierarchy()
                                .getChildren().size() > 0) {
                            childResourceHierarchy = resourceIdentifier
                                    .getResourceHierarchy().getChildren()
                                    .iterator().next();
                        } else {
                            Type childResType = null;
                            if (listValue.getChild(2) instanceof Variable) {
                                childResType = ((Variable) listValue.getChild(2))
                                        .getType();
                            } else if (listValue.getChild(2) instanceof Term) {
                                childResType = ((Term) listValue.getChild(2))
                                        .getType();
                            }
                            childResourceHierarchy = new ResourceHierarchy(
                                    resourceIdentifier.getResourceHierarchy(), 1,
                                    childResType);
                        }

                        // The child identifier carries the reduced index constant itself rather
                        // than a freshly built one.
                        ResourceIdentifier childResourceIdentifier = new ResourceIdentifier(
                                resourceIdentifier, childIdxExp,
                                childResourceHierarchy);

                        // Integer.parseInt reads the index constant's text, so that text must be a
                        // plain decimal integer or NumberFormatException is thrown.
                        Entry<ResourceState, List<ResourceIdentifier>> childInfo = createResourceState(
                                childResourceIdentifier, curResVar,
                                resCurStateVal, listValue.getChild(2));
                        ((ListResourceState) state).replaceChildState(
                                Integer.parseInt(childIdxExp.toString()),
                                childInfo.getKey());
                        // 새롭게 생성된 자원을 추가해줌
                        createdResources.addAll(childInfo.getValue());
                        // Reports the identifiers from the base handling, then those of the
                        // replacement value.
                        return createdResources;
                    }
                } else if (listValue.getSymbol().equals(DataConstraintModel.remove)) {
                    // For remove(l, i), the index is resolved the same way as for set, and only a
                    // constant index goes on.
                    Expression childIdxExp = listValue.getChild(1);
                    if (childIdxExp instanceof Term) {
                        childIdxExp = ((Term) childIdxExp).substitute(curResVar,
                                resCurStateVal);
                        childIdxExp = ((Term) childIdxExp).reduce();
                    }
                    if (childIdxExp instanceof Constant) {
                        List<ResourceIdentifier> createdResources = new ArrayList<>();
                        Resource res = getResource(resourceIdentifier);
                        ResourceState state = res.getState();
                        // 파라미터가 Term인 경우엔, 그것이 List인 지 검사 필요
                        if (listValue.getChild(0) instanceof Term) {
                            // Handles the base the same way as append and set.
                            if (listValue.getChild(0) instanceof Constant
                                    && ((Constant) listValue.getChild(0)).getSymbol()
                                    .equals(DataConstraintModel.nil)) {
                                ResourceState parentState = res.getParent().getState();
                                ResourceState newState = new ListResourceState();
                                if (parentState instanceof CompositeResourceState) {
                                    ((CompositeResourceState) parentState).replaceChildState(state, newState);
                                }
                                state = newState;
                                res.changeState(state);
                            } else {
                                Expression childList = ((Term) listValue.getChild(0))
                                        .reduce();
                                if (childList instanceof ListTerm) {
                                    List<ResourceIdentifier> childInfo = updateResourceState(resourceIdentifier,
                                            curResVar, resCurStateVal, childList);
                                    if (childInfo != null) {
                                        createdResources.addAll(childInfo);
                                    }

                                } else if (childList instanceof Term) {
                                    List<ResourceIdentifier> childInfo = updateResourceState(resourceIdentifier,
                                            curResVar, resCurStateVal, listValue.getChild(0));
                                    if (childInfo != null) {
                                        createdResources.addAll(childInfo);
                                    }
                                }
                            }
                        }

                        ((ListResourceState) state).removeChildState(Integer
                                .parseInt(childIdxExp.toString()));
                        // 자기 자신 즉, resourceIdentifier도 새로 생성되엇다고 처리해야 함
                        createdResources.add(resourceIdentifier);
                        // No element identifier remains after a removal, so the list's own
                        // identifier is the one reported, after any identifiers from the base
                        // handling.
                        return createdResources;
                    }
                } else {
                    // 에러!!
                    return null;
                }
            }
            // 특정 자원의 타입이 Map인 경우
        } else if (resType != null
                && DataConstraintModel.typeMap.isAncestorOf(resType)) {
            // 상태값이 MapTerm인 경우, newMap처럼 보이지만 실제로는 insert 문이 여러개 있는 것과 같다.
            if (resNextStateVal instanceof Constant) {
                // 상수 값은 여기서 처리하지 않는다.
            } else if (resNextStateVal instanceof JsonTerm) {
                // For a map-typed resource, a JsonTerm is read as a full replacement. The children
                // are cleared and one keyed child is built per entry, so {a: 1, b: 2} leaves
                // exactly the children a and b.
                JsonTerm mapValue = (JsonTerm) resNextStateVal;
                Resource res = getResource(resourceIdentifier);
                ResourceState state = res.getState();
                // Needs an existing MapResourceState. Any other state yields null before anything
                // is cleared.
                if (state instanceof MapResourceState) {
                    List<ResourceIdentifier> createdResources = new ArrayList<>();
                    ((MapResourceState) state).clearChildStates();

                    // 각 key를 파라미터로 하는 자원식별자를 만들어
                    // 각 원소의 자원상태를 재귀적으로 생성한다.
                    for (String key : mapValue.keySet()) {
                        // Each key becomes a string constant parameter on the child identifier,
                        // unlike the integer index used for lists.
                        Expression childExp = new Constant(
                                key, DataConstraintModel.typeString);

                        // 하위 자원상태가 추가되어야 할 child resource hierarchy가 정의가
                        // 되있는 지 확인
                        ResourceHierarchy childResourceHierarchy = null;
                        if (resourceIdentifier.getResourceHierarchy()
                                .getChildren() != null
                                && resourceIdentifier.getResourceHierarchy()
                                        .getChildren().size() > 0) {
                            childResourceHierarchy = resourceIdentifier
                                    .getResourceHierarchy().getChildren()
                                    .iterator().next();
                        } else {
                            Type childResType = null;
                            if (mapValue.get(key) instanceof Variable) {
                                childResType = ((Variable) mapValue.get(key))
                                        .getType();
                            } else if (mapValue.get(key) instanceof Term) {
                                childResType = ((Term) mapValue.get(key))
                                        .getType();
                            }
                            childResourceHierarchy = new ResourceHierarchy(
                                    resourceIdentifier.getResourceHierarchy(),
                                    1, childResType);
                        }

                        ResourceIdentifier childResourceIdentifier = new ResourceIdentifier(
                                resourceIdentifier, childExp,
                                childResourceHierarchy);

                        // Each child is built recursively and stored under the same key string
                        // that addresses it.
                        Entry<ResourceState, List<ResourceIdentifier>> childInfo = createResourceState(
                                childResourceIdentifier, curResVar,
                                resCurStateVal, mapValue.get(key));

                        // 자원을 추가하고
                        ((MapResourceState) state).addChildState(
                                key, childInfo.getKey());
                        // 새롭게 생성된 자원을 추가해줌
                        createdResources.addAll(childInfo.getValue());
                    }
                    // The identifiers are gathered in the JsonTerm's key iteration order.
                    return createdResources;
                } else {
                    // 에러!!
                    return null;
                }
            } else if (resNextStateVal instanceof MapTerm) {
                // A MapTerm is treated as a full replacement, the same way as a JsonTerm.
                MapTerm mapValue = (MapTerm) resNextStateVal;
                Resource res = getResource(resourceIdentifier);
                ResourceState state = res.getState();
                // A non-map state again yields null with the resource untouched. For a map state,
                // the children are cleared before any new child is built.
                if (state instanceof MapResourceState) {
                    ((MapResourceState) state).clearChildStates();
                    List<ResourceIdentifier> createdResources = new ArrayList<>();

                    // 각 key를 파라미터로 하는 자원식별자를 만들어
                    // 각 원소의 자원상태를 재귀적으로 생성한다.
                    for (String key : mapValue.keySet()) {
                        Expression childExp = new Constant(
                                key, DataConstraintModel.typeString);

                        // 하위 자원상태가 추가되어야 할 child resource hierarchy가 정의가
                        // 되있는 지 확인
                        ResourceHierarchy childResourceHierarchy = null;
                        if (resourceIdentifier.getResourceHierarchy()
                                .getChildren() != null
                                && resourceIdentifier.getResourceHierarchy()
                                        .getChildren().size() > 0) {
                            childResourceHierarchy = resourceIdentifier
                                    .getResourceHierarchy().getChildren()
                                    .iterator().next();
                        } else {
                            Type childResType = null;
                            if (mapValue.get(key) instanceof Variable) {
                                childResType = ((Variable) mapValue.get(key))
                                        .getType();
                            } else if (mapValue.get(key) instanceof Term) {
                                childResType = ((Term) mapValue.get(key))
                                        .getType();
                            }
                            childResourceHierarchy = new ResourceHierarchy(
                                    resourceIdentifier.getResourceHierarchy(),
                                    1, childResType);
                        }

                        ResourceIdentifier childResourceIdentifier = new ResourceIdentifier(
                                resourceIdentifier, childExp,
                                childResourceHierarchy);

                        Entry<ResourceState, List<ResourceIdentifier>> childInfo = createResourceState(
                                childResourceIdentifier, curResVar,
                                resCurStateVal, mapValue.get(key));

                        // 자원을 추가하고
                        ((MapResourceState) state).addChildState(
                                key, childInfo.getKey());
                        // 새롭게 생성된 자원을 추가해줌
                        createdResources.addAll(childInfo.getValue());
                    }
                    return createdResources;
                } else {
                    // 에러!!
                    return null;
                }
            } else if (resNextStateVal instanceof Term) {

                // insert and delete each edit one key and leave the others in place. Any other
                // operator symbol returns null.
                Term mapValue = (Term) resNextStateVal;
                // insert, delete 같은 경우인지를 체크해야한다.
                // 만약 아무것도 해당되는 게 없다면 에러임
                if (mapValue.getSymbol().equals(DataConstraintModel.insert)) {
                    List<ResourceIdentifier> createdResources = new ArrayList<>();
                    // For insert(base, key, value), the key may refer to the current state, so it
                    // is substituted and reduced first. Only a constant key goes on; any other key
                    // skips to the final return null.
                    Expression childKeyExp = mapValue.getChild(1);
                    if (childKeyExp instanceof Term) {
                        childKeyExp = ((Term) childKeyExp).substitute(curResVar,
                                resCurStateVal);
                        childKeyExp = ((Term) childKeyExp).reduce();
                    }

                    // key가 constant여야함
                    if (childKeyExp instanceof Constant) {
                        // The resource must already exist. Its state may be replaced below before
                        // the new entry is added.
                        Resource res = getResource(resourceIdentifier);
                        ResourceState state = res.getState();
                        // 파라미터가 Term인 경우엔, 그것이 Map인 지 검사 필요
                        if (mapValue.getChild(0) instanceof Term) {
                            // A nil base resets the resource to an empty MapResourceState, both in
                            // the parent's composite state and on the resource.
                            if (mapValue.getChild(0) instanceof Constant
                                    && ((Constant) mapValue.getChild(0)).getSymbol()
                                    .equals(DataConstraintModel.nil)) {
                                ResourceState parentState = res.getParent().getState();
                                ResourceState newState = new MapResourceState();
                                if (parentState instanceof CompositeResourceState) {
                                    ((CompositeResourceState) parentState).replaceChildState(state, newState);
                                }
                                state = newState;
                                res.changeState(state);
                            } else {
                                // A base that reduces to a MapTerm rebuilds this map from it. A
                                // base that stays a Term, such as a nested insert, is applied
                                // through the operator dispatch first, so insert(insert(m, "a",
                                // 1), "b", 2) adds a before b.
                                Expression childMap = ((Term) mapValue.getChild(0))
                                        .reduce();
                                if (childMap instanceof MapTerm) {
                                    List<ResourceIdentifier> childInfo = updateResourceState(resourceIdentifier,
                                            curResVar, resCurStateVal, childMap);
                                    if (childInfo != null) {
                                        createdResources.addAll(childInfo);
                                    }

                                } else if (childMap instanceof Term) {
                                    List<ResourceIdentifier> childInfo = updateResourceState(resourceIdentifier,
                                            curResVar, resCurStateVal, mapValue.getChild(0));
                                    if (childInfo != null) {
                                        createdResources.addAll(childInfo);
                                    }
                                }
                            }
                        }

                        // This check is separate from the base check. Even without a nil base, a
                        // resource that still holds the primitive nil is converted to an empty
                        // map, so the MapResourceState cast below can succeed.
                        if (state instanceof PrimitiveResourceState) {
                            if (((PrimitiveResourceState) state).getValue()
                                    .getSymbol().equals(DataConstraintModel.nil)) {
                                // 새로운 MapResourceState로 변환해야하는 경우이다.
                                ResourceState parentState = res.getParent().getState();
                                ResourceState newState = new MapResourceState();
                                if (parentState instanceof CompositeResourceState) {
                                    ((CompositeResourceState) parentState).replaceChildState(state, newState);
                                }
                                state = newState;
                                res.changeState(state);
                            }
                        }

                        // 하위 자원상태가 추가되어야 할 child resource hierarchy가 정의가
                        // 되있는 지 확인
                        ResourceHierarchy childResourceHierarchy = null;
                        // The child hierarchy is the map's first declared child if there is one;
                        // otherwise it is made from the inserted value's type.
                        if (resourceIdentifier.getResourceHierarchy()
                                .getChildren() != null
                                && resourceIdentifier.getResourceHierarchy()
                                .getChildren().size() > 0) {
                            childResourceHierarchy = resourceIdentifier
                                    .getResourceHierarchy().getChildren()
                                    .iterator().next();
                        } else {
                            Type childResType = null;
                            if (mapValue.getChild(2) instanceof Variable) {
                                childResType = ((Variable) mapValue.getChild(2))
                                        .getType();
                            } else if (mapValue.getChild(2) instanceof Term) {
                                childResType = ((Term) mapValue.getChild(2))
                                        .getType();
                            }
                            childResourceHierarchy = new ResourceHierarchy(
                                    resourceIdentifier.getResourceHierarchy(), 1,
                                    childResType);
                        }

                        // The reduced key constant becomes the child's parameter.
                        ResourceIdentifier childResourceIdentifier = new ResourceIdentifier(
                                resourceIdentifier, childKeyExp,
                                childResourceHierarchy);

                        // The key's value is cast to String, so an insert key must be a constant
                        // holding a string. For example, insert(m, "k", v) stores the state of v
                        // under k.
                        String childId = (String) ((Constant) childKeyExp)
                                .getValue();
                        Entry<ResourceState, List<ResourceIdentifier>> childInfo = createResourceState(
                                childResourceIdentifier, curResVar, resCurStateVal, mapValue.getChild(2));
                        ((MapResourceState) state).addChildState(childId,
                                childInfo.getKey());
                        // 새롭게 생성된 자원을 추가해줌
                        createdResources.addAll(childInfo.getValue());
                        // Reports the base identifiers first, then those of the inserted value.
                        return createdResources;
                    }
                } else if (mapValue.getSymbol().equals(DataConstraintModel.delete)) {
                    // delete인 경우엔 해당 key의 자식 상태를 삭제한다.
                    Expression childKeyExp = mapValue.getChild(1);
                    // For delete(base, key), the key is resolved the same way as for insert.
                    if (childKeyExp instanceof Term) {
                        childKeyExp = ((Term) childKeyExp).substitute(curResVar,
                                resCurStateVal);
                        childKeyExp = ((Term) childKeyExp).reduce();
                    }
                    // Only a constant key goes on; otherwise the method ends with null.
                    if (childKeyExp instanceof Constant) {
                        List<ResourceIdentifier> createdResources = new ArrayList<>();
                        Resource res = getResource(resourceIdentifier);
                        ResourceState state = res.getState();
                        // 파라미터가 Term인 경우엔, 그것이 Map인 지 검사 필요
                        if (mapValue.getChild(0) instanceof Term) {
                            if (mapValue.getChild(0) instanceof Constant
                                    && ((Constant) mapValue.getChild(0)).getSymbol()
                                    .equals(DataConstraintModel.nil)) {
                                ResourceState parentState = res.getParent().getState();
                                ResourceState newState = new MapResourceState();
                                if (parentState instanceof CompositeResourceState) {
                                    ((CompositeResourceState) parentState).replaceChildState(state, newState);
                                }
                                state = newState;
                                res.changeState(state);
                            } else {
                                Expression childMap = ((Term) mapValue.getChild(0))
                                        .reduce();
                                if (childMap instanceof MapTerm) {
                                    List<ResourceIdentifier> childInfo = updateResourceState(resourceIdentifier,
                                            curResVar, resCurStateVal, childMap);
                                    if (childInfo != null) {
                                        createdResources.addAll(childInfo);
                                    }

                                } else if (childMap instanceof Term) {
                                    List<ResourceIdentifier> childInfo = updateResourceState(resourceIdentifier,
                                            curResVar, resCurStateVal,
                                            mapValue.getChild(0));
                                    if (childInfo != null) {
                                        createdResources.addAll(childInfo);
                                    }
                                }
                            }
                        }
                        // The string key is removed from the map. As with a list remove, no child
                        // is left to report, so the map's own identifier is reported.
                        String childId = (String) ((Constant) childKeyExp)
                                .getValue();
                        ((MapResourceState) state).removeChildState(childId);
                        // 자기 자신 즉, resourceIdentifier도 새로 생성되엇다고 처리해야 함
                        createdResources.add(resourceIdentifier);
                        return createdResources;
                    }
                } else {
                    // 에러!!
                    return null;
                }
            }
        } else if (resType != null && DataConstraintModel.typeJson.isAncestorOf(resType)) {
            // A constant for a JSON resource is not applied, and null is returned at once.
            if (resNextStateVal instanceof Constant) {
                return null;
            } else if (resNextStateVal instanceof JsonTerm) {
                // A JsonTerm merges into the existing JSON state. Unlike lists and maps, the
                // children are not cleared first, so members missing from the term keep their
                // previous states.
                JsonTerm jsonValue = (JsonTerm) resNextStateVal;
                Resource res = getResource(resourceIdentifier);
                ResourceState state = res.getState();
                // A resource whose state is not a JsonResourceState yields null.
                if (state instanceof JsonResourceState) {
                    List<ResourceIdentifier> createdResources = new ArrayList<>();

                    for (String key : jsonValue.keySet()) {
                        ResourceHierarchy childResourceHierarchy = null;
                        // The member's hierarchy is looked up among the declared children by
                        // resource name. Only when no child has that name is a new one built,
                        // named by the key and typed from the value.
                        for (ResourceHierarchy childRes : resourceIdentifier
                                .getResourceHierarchy().getChildren()) {
                            if (childRes.getResourceName().equals(key)) {
                                childResourceHierarchy = childRes;
                                break;
                            }
                        }
                        if (childResourceHierarchy == null) {
                            Type childResType = null;
                            if (jsonValue.get(key) instanceof Variable) {
                                childResType = ((Variable) jsonValue.get(key)).getType();
                            } else if (jsonValue.get(key) instanceof Term) {
                                childResType = ((Term) jsonValue.get(key)).getType();
                            }
                            childResourceHierarchy = new ResourceHierarchy(
                                    resourceIdentifier.getResourceHierarchy(),
                                    key, childResType);
                        }

                        // JSON children are addressed by member name, not by an expression
                        // parameter.
                        ResourceIdentifier childResourceIdentifier = new ResourceIdentifier(
                                resourceIdentifier, key, childResourceHierarchy);

                        // The member's new state is built recursively. For a primitive member that
                        // already exists, that call updates the existing state object in place.
                        Entry<ResourceState, List<ResourceIdentifier>> childInfo = createResourceState(
                                childResourceIdentifier, curResVar,
                                resCurStateVal, jsonValue.get(key));

                        ResourceState childState = childInfo.getKey();

                        // When the resource tree already has a child Resource under this key, that
                        // child is pointed at the new state, so the tree and the JSON state hold
                        // the same object.
                        if (res.getChildrenMap() != null
                                && res.getChildrenMap().get(key) != null) {
                            res.getChildrenMap().get(key).changeState(childState);
                        }

                        // 자원을 추가하고
                        ((JsonResourceState) state).addChildState(key,
                                childState);
                        // 새롭게 생성된 자원을 추가해줌
                        createdResources.addAll(childInfo.getValue());
                    }
                    // Returns the identifiers of all members in the term's key order.
                    return createdResources;
                } else {
                    // 에러!!
                    return null;
                }
            } else if (resNextStateVal instanceof Term) {

                // An addMember chain is walked from the outside in. addMember(addMember(b, "x",
                // 1), "y", 2) adds y first, then x, and then stops at b.
                Term jsonValue = (Term) resNextStateVal;
                Resource res = getResource(resourceIdentifier);
                ResourceState state = res.getState();
                // The loop ends as soon as the current term is not addMember or its base is not a
                // Term. The base of the chain is not applied to the resource.
                List<ResourceIdentifier> createdResources = new ArrayList<>();
                // addmember인 경우인지를 체크해야한다.
                while (jsonValue.getSymbol().equals(
                        DataConstraintModel.addMember)) {
                    Expression childKeyExp = jsonValue.getChild(1);
                    // A member whose name is not a constant is skipped, but the walk still moves
                    // on to its base.
                    if (childKeyExp instanceof Constant) {
                        String memberName = (String) ((Constant) childKeyExp)
                                .getValue();
                        // 하위 자원상태가 추가되어야 할 child resource hierarchy가 정의가
                        // 되있는 지 확인
                        ResourceHierarchy childResourceHierarchy = null;
                        // The hierarchy is looked up by member name, as for JsonTerm values, and
                        // is built from the value's type only when none matches.
                        for (ResourceHierarchy childRes : resourceIdentifier
                                .getResourceHierarchy().getChildren()) {
                            if (childRes.getResourceName().equals(memberName)) {
                                childResourceHierarchy = childRes;
                                break;
                            }
                        }
                        if (childResourceHierarchy == null) {
                            Type childResType = null;
                            if (jsonValue.getChild(2) instanceof Variable) {
                                childResType = ((Variable) jsonValue.getChild(2))
                                        .getType();
                            } else if (jsonValue.getChild(2) instanceof Term) {
                                childResType = ((Term) jsonValue.getChild(2))
                                        .getType();
                            }
                            childResourceHierarchy = new ResourceHierarchy(
                                    resourceIdentifier.getResourceHierarchy(),
                                    memberName, childResType);

                        }

                        ResourceIdentifier childResourceIdentifier = new ResourceIdentifier(
                                resourceIdentifier, memberName,
                                childResourceHierarchy);

                        // Only the JSON state receives the member in this path; the child objects
                        // of the resource tree are not touched.
                        Entry<ResourceState, List<ResourceIdentifier>> childInfo = createResourceState(
                                childResourceIdentifier, curResVar,
                                resCurStateVal, jsonValue.getChild(2));

                        ((JsonResourceState) state).addChildState(memberName,
                                childInfo.getKey());

                        // 새롭게 생성된 자원을 추가해줌
                        createdResources.addAll(childInfo.getValue());
                    }
                    // Steps into the base to reach the next, inner addMember.
                    if (jsonValue.getChild(0) instanceof Term) {
                        jsonValue = (Term) jsonValue.getChild(0);
                    } else {
                        break;
                    }
                }

                // A term with no addMember at its top returns an empty list rather than null.
                return createdResources;
            }
        } else {
            // For a primitive resource, the next value may use the current-state variable, so with
            // both bound it is substituted and reduced. For example, v + 1 with v bound to 4
            // becomes 4 + 1 before reduction.
            if (curResVar != null && resCurStateVal != null) {
                if (resNextStateVal instanceof Term) {
                    resNextStateVal = ((Term) resNextStateVal).substitute(
                            curResVar, resCurStateVal);
                    resNextStateVal = ((Term) resNextStateVal).reduce();
                }
            }
            // Only a constant result is stored. Anything that does not reduce to a constant ends
            // with null.
            if (resNextStateVal instanceof Constant) {
                Resource res = getResource(resourceIdentifier);
                ResourceState state = null;
                // An existing resource keeps its state object and only has its value replaced,
                // which needs that state to be a PrimitiveResourceState.
                if (res != null) {
                    state = res.getState();
                    ((PrimitiveResourceState) state)
                            .setValue((Constant) resNextStateVal);
                } else {
                    // 자원이 아직 없는 경우엔 resourceIdentifier의 parent가 map, json 등인 경우
                    // 해당 parent state에 child로 추가해준다.

                    ResourceIdentifier parentResId = (ResourceIdentifier) resourceIdentifier
                            .getParent();
                    // With no resource yet, the identifier's parent is taken, and its state type
                    // decides how the value is attached. A list parent, or a parent of no
                    // recognised type, leaves the states unchanged, but the identifier is still
                    // reported.
                    Type parentResType = parentResId.getResourceStateType();
                    if (parentResType != null
                            && DataConstraintModel.typeList
                                    .isAncestorOf(parentResType)) {
                        // 리스트인 경우엔 추가하지 않는다.
                    } else if (parentResType != null
                            && DataConstraintModel.typeMap
                                    .isAncestorOf(parentResType)) {
                        // For a map parent, the parent resource's state is cast to
                        // JsonResourceState, and the value is added under the String value of the
                        // identifier's last parameter.
                        JsonResourceState parentState = (JsonResourceState) getResource(parentResId)
                                .getState();
                        parentState.addChildState(
                                (String) ((Constant) resourceIdentifier.getLastParam()).getValue(),
                                new PrimitiveResourceState(
                                        (Constant) resNextStateVal));
                    } else if (parentResType != null
                            && DataConstraintModel.typeJson
                                    .isAncestorOf(parentResType)) {
                        // For a JSON parent, the member name comes from the identifier's leaf
                        // resource name instead.
                        JsonResourceState parentState = (JsonResourceState) getResource(parentResId)
                                .getState();

                        parentState.addChildState(
                                resourceIdentifier.getLeafResourceName(),
                                new PrimitiveResourceState(
                                        (Constant) resNextStateVal));
                    }
                }

                // The single identifier reported is the one that was set, whether it was updated
                // in place or newly attached.
                List<ResourceIdentifier> updatedResources = new ArrayList<>();
                updatedResources.add(resourceIdentifier);
                return updatedResources;
            }
        }
        // Reached by unhandled shapes, such as constants for lists and maps, non-constant indices
        // or keys, and primitive values that do not reduce to a constant.
        return null;
    }

    // resource state를 생성해준다.
    // 업데이트 되거나 새롭게 생성된 자원식별자들도 전달한다.

    public Entry<ResourceState, List<ResourceIdentifier>> createResourceState(
            ResourceIdentifier resourceIdentifier, Variable curResVar, Expression resCurStateVal,
            Expression resStateValue) {
        // Builds a state for resStateValue at resourceIdentifier and returns it paired with the
        // identifiers produced. Composite values get new state objects. A constant for a resource
        // that already exists reuses and updates that resource's state, and JSON members also
        // update existing child resources in the live tree. Returns null when the value cannot be
        // turned into a state.
        Type resType = resourceIdentifier.getResourceStateType();
        if (resType == null) {
            // 자원식별자에 타입이 없으면 값의 타입을 사용한다.
            if (resStateValue instanceof Term) {
                // The missing type is taken from the value term, and the value is reduced once
                // here. When the identifier has a declared type, the value is not reduced at this
                // point.
                resType = ((Term) resStateValue).getType();
                resStateValue = ((Term) resStateValue).reduce();
            }
        }

        // With no type from either source, everything skips to the constant handling at the end.
        if (resType != null) {
            if (DataConstraintModel.typeList.isAncestorOf(resType)) {
                // 특정 자원의 타입이 List인 경우
                // 상태값이 ListTerm인 경우, newList처럼 보이지만 실제로는 append 문이 여러개 있는 것과 같다.
                if (resStateValue instanceof Constant) {
                    // 상수 값은 아래에서 처리한다.
                } else if (resStateValue instanceof ListTerm) {
                    ListTerm listValue = (ListTerm) resStateValue;

                    // A ListTerm builds a fresh list in which element i becomes the child with
                    // index "i"; for example, [a, b] yields children 0 and 1.
                    ListResourceState state = new ListResourceState();

                    // The entry is created before the loop, so an empty ListTerm returns an empty
                    // list state with an empty identifier list.
                    Entry<ResourceState, List<ResourceIdentifier>> createInfo =
                            new AbstractMap.SimpleEntry<>(
                            state, new ArrayList<>());

                    // 자원식별자의 index파라미터 (여기선 0,1,2...등)를 하나 하나 생성해가면서
                    // 각 원소의 자원상태를 재귀적으로 생성한다.
                    for (int i = 0; i < listValue.size(); i++) {
                        Expression childExp = new Constant(
                                Integer.toString(i), DataConstraintModel.typeInt);

                        // 하위 자원상태가 추가되어야 할 child resource hierarchy가 정의가
                        // 되있는 지 확인
                        ResourceHierarchy childResourceHierarchy = null;
                        if (resourceIdentifier.getResourceHierarchy()
                                .getChildren() != null
                                && resourceIdentifier.getResourceHierarchy()
                                        .getChildren().size() > 0) {
                            childResourceHierarchy = resourceIdentifier
                                    .getResourceHierarchy().getChildren()
                                    .iterator().next();
                        } else {
                            Type childResType = null;
                            if (listValue.get(i) instanceof Variable) {
                                childResType = ((Variable) listValue.get(i))
                                        .getType();
                            } else if (listValue.get(i) instanceof Term) {
                                childResType = ((Term) listValue.get(i))
                                        .getType();
                            }
                            childResourceHierarchy = new ResourceHierarchy(
                                    resourceIdentifier.getResourceHierarchy(),
                                    1, childResType);
                        }

                        ResourceIdentifier childResourceIdentifier = new ResourceIdentifier(
                                resourceIdentifier, childExp,
                                childResourceHierarchy);

                        // The recursion supplies each element's sub-state and the identifiers that
                        // element reports.
                        Entry<ResourceState, List<ResourceIdentifier>> childInfo = createResourceState(
                                childResourceIdentifier, curResVar, resCurStateVal,
                                listValue.get(i));

                        // 자원을 추가하고
                        state.addChildState(childInfo.getKey());
                        // 새롭게 생성된 자원을 추가해줌
                        createInfo.getValue().addAll(childInfo.getValue());
                        // Re-wrapping keeps the same state and the same growing list, so the
                        // entry's contents do not change.
                        createInfo = new AbstractMap.SimpleEntry<>(state,
                                createInfo.getValue());
                    }
                    return createInfo;
                } else if (resStateValue instanceof Term) {

                    // Operator terms build the list by replaying the edit on a state built from
                    // the base.
                    Term listValue = (Term) resStateValue;
                    // append, set, remove같은 경우인지를 체크해야한다.
                    if (listValue.getSymbol().equals(DataConstraintModel.append)) {
                        List<ResourceIdentifier> createdResources = new ArrayList<>();
                        // Starts empty. A nil base, or a base that is not a Term, keeps this empty
                        // state as the base.
                        ListResourceState state = new ListResourceState();
                        // 파라미터가 Term인 경우엔, 그것이 List인 지 검사 필요
                        if (listValue.getChild(0) instanceof Term) {
                            // This is true for any Term base other than the nil constant.
                            if (!(listValue.getChild(0) instanceof Constant)
                                    || !((Constant) listValue.getChild(0)).getSymbol()
                                    .equals(DataConstraintModel.nil)) {
                                // The base is substituted and reduced. A ListTerm result is built
                                // into a state directly. Anything still a Term is built by
                                // recursion on the unreduced base, so nested appends are replayed
                                // from the inside out.
                                Expression childList = (Term) listValue.getChild(0);
                                childList = ((Term) childList).substitute(
                                        curResVar, resCurStateVal);
                                childList = ((Term) childList).reduce();

                                if (childList instanceof ListTerm) {
                                    Entry<ResourceState, List<ResourceIdentifier>> childInfo = createResourceState(
                                            resourceIdentifier, curResVar,
                                            resCurStateVal, childList);
                                    // The recursive call's state replaces the empty one and must
                                    // be a ListResourceState for this cast.
                                    state = (ListResourceState) childInfo.getKey();
                                    if (childInfo != null) {
                                        createdResources.addAll(childInfo.getValue());
                                    }

                                } else if (childList instanceof Term) {
                                    // The unreduced base goes back through the dispatch, so an
                                    // inner append, set or remove is built first.
                                    Entry<ResourceState, List<ResourceIdentifier>> childInfo = createResourceState(
                                            resourceIdentifier, curResVar,
                                            resCurStateVal,
                                            listValue.getChild(0));
                                    state = (ListResourceState) childInfo.getKey();
                                    if (childInfo != null) {
                                        createdResources.addAll(childInfo.getValue());
                                    }
                                }
                            }
                        }

                        // append는 리스트의 맨 뒤에 넣기 때문에 현재 원소 수를 index로 둔다.
                        Expression childExp = new Constant(Integer
                                .toString(state.getChildStates().size()),
                                DataConstraintModel.typeInt);

                        // 하위 자원상태가 추가되어야 할 child resource hierarchy가 정의가
                        // 되있는 지 확인
                        ResourceHierarchy childResourceHierarchy = null;
                        if (resourceIdentifier.getResourceHierarchy()
                                .getChildren() != null
                                && resourceIdentifier.getResourceHierarchy()
                                        .getChildren().size() > 0) {
                            childResourceHierarchy = resourceIdentifier
                                    .getResourceHierarchy().getChildren()
                                    .iterator().next();
                        } else {
                            // When the hierarchy declares no child, the appended value's type is
                            // used, and it stays null for a value that is neither a Variable nor a
                            // Term.
                            Type childResType = null;
                            if (listValue.getChild(1) instanceof Variable) {
                                childResType = ((Variable) listValue.getChild(1))
                                        .getType();
                            } else if (listValue.getChild(1) instanceof Term) {
                                childResType = ((Term) listValue.getChild(1))
                                        .getType();
                            }
                            childResourceHierarchy = new ResourceHierarchy(
                                    resourceIdentifier.getResourceHierarchy(), 1,
                                    childResType);
                        }

                        // The appended child's index is the base's child count at this point; for
                        // example, it is "2" after a two-element base.
                        ResourceIdentifier childResourceIdentifier = new ResourceIdentifier(
                                resourceIdentifier, childExp,
                                childResourceHierarchy);

                        // The value, which is the second argument, is built at the new index and
                        // added at the end.
                        Entry<ResourceState, List<ResourceIdentifier>> childInfo = createResourceState(
                                childResourceIdentifier, curResVar,
                                resCurStateVal, listValue.getChild(1));
                        state.addChildState(childInfo.getKey());
                        // 새롭게 생성된 자원을 추가해줌
                        createdResources.addAll(childInfo.getValue());
                        // Reports the identifiers from the base before those of the appended
                        // value.
                        return new AbstractMap.SimpleEntry<>(state,
                                createdResources);
                    } else if (listValue.getSymbol().equals(
                            DataConstraintModel.set)) {
                        // set인 경우엔 해당 index의 자식 상태를 교체한다.
                        Expression childIdxExp = listValue.getChild(1);
                        // For set(base, i, v), the index is resolved against the current state.
                        // Only a constant index goes on; any other index falls through to the
                        // constant handling at the end of the method.
                        if (childIdxExp instanceof Term) {
                            childIdxExp = ((Term) childIdxExp).substitute(curResVar,
                                    resCurStateVal);
                            childIdxExp = ((Term) childIdxExp).reduce();
                        }
                        if (childIdxExp instanceof Constant) {
                            List<ResourceIdentifier> createdResources = new ArrayList<>();
                            ListResourceState state = new ListResourceState();
                            // 파라미터가 Term인 경우엔, 그것이 List인 지 검사 필요
                            if (listValue.getChild(0) instanceof Term) {
                                // Handles the base the same way as append: the nil constant keeps
                                // the empty state, and any other base is built first.
                                if (!(listValue.getChild(0) instanceof Constant)
                                        || !((Constant) listValue.getChild(0))
                                        .getSymbol().equals(
                                        DataConstraintModel.nil)) {
                                    Expression childList = (Term) listValue.getChild(0);
                                    childList = ((Term) childList).substitute(curResVar,
                                            resCurStateVal);
                                    childList = ((Term) childList).reduce();

                                    if (childList instanceof ListTerm) {
                                        Entry<ResourceState, List<ResourceIdentifier>> childInfo = createResourceState(
                                                resourceIdentifier, curResVar,
                                                resCurStateVal, childList);
                                        state = (ListResourceState) childInfo.getKey();
                                        if (childInfo != null) {
                                            createdResources.addAll(childInfo
                                                    .getValue());
                                        }

                                    } else if (childList instanceof Term) {
                                        Entry<ResourceState, List<ResourceIdentifier>> childInfo = createResourceState(
                                                resourceIdentifier, curResVar,
                                                resCurStateVal,
                                                listValue.getChild(0));
                                        state = (ListResourceState) childInfo.getKey();
                                        if (childInfo != null) {
                                            createdResources.addAll(childInfo
                                                    .getValue());
                                        }
                                    }
                                }
                            }

                            // 하위 자원상태가 추가되어야 할 child resource hierarchy가 정의가
                            // 되있는 지 확인
                            ResourceHierarchy childResourceHierarchy = null;
                            if (resourceIdentifier.getResourceHierarchy()
                                    .getChildren() != null
                                    && resourceIdentifier.getResourceHierarchy()
                                    .getChildren().size() > 0) {
                                childResourceHierarchy = resourceIdentifier
                                        .getResourceHierarchy().getChildren()
                                        .iterator().next();
                            } else {
                                Type childResType = null;
                                if (listValue.getChild(2) instanceof Variable) {
                                    childResType = ((Variable) listValue.getChild(2))
                                            .getType();
                                } else if (listValue.getChild(2) instanceof Term) {
                                    childResType = ((Term) listValue.getChild(2))
                                            .getType();
                                }
                                childResourceHierarchy = new ResourceHierarchy(
                                        resourceIdentifier.getResourceHierarchy(),
                                        1, childResType);
                            }

                            // The child identifier uses the reduced index constant as its
                            // parameter.
                            ResourceIdentifier childResourceIdentifier = new ResourceIdentifier(
                                    resourceIdentifier, childIdxExp,
                                    childResourceHierarchy);

                            Entry<ResourceState, List<ResourceIdentifier>> childInfo = createResourceState(
                                    childResourceIdentifier, curResVar,
                                    resCurStateVal, listValue.getChild(2));
                            // The child at the parsed index is replaced in the base state, so the
                            // index text must parse as an int.
                            state.replaceChildState(
                                    Integer.parseInt(childIdxExp.toString()),
                                    childInfo.getKey());
                            // 새롭게 생성된 자원을 추가해줌
                            createdResources.addAll(childInfo.getValue());
                            // Reports the base's identifiers followed by those of the new value.
                            return new AbstractMap.SimpleEntry<>(state,
                                    createdResources);
                        }
                    } else if (listValue.getSymbol().equals(
                            DataConstraintModel.remove)) {
                        // remove인 경우엔 해당 index의 자식 상태를 삭제한다.
                        Expression childIdxExp = listValue.getChild(1);
                        // For remove(base, i), only a constant index goes on; any other index
                        // falls through to the constant handling at the end.
                        if (childIdxExp instanceof Term) {
                            childIdxExp = ((Term) childIdxExp).substitute(curResVar,
                                    resCurStateVal);
                            childIdxExp = ((Term) childIdxExp).reduce();
                        }
                        if (childIdxExp instanceof Constant) {
                            List<ResourceIdentifier> createdResources = new ArrayList<>();
                            ListResourceState state = new ListResourceState();
                            // 파라미터가 Term인 경우엔, 그것이 List인 지 검사 필요
                            if (listValue.getChild(0) instanceof Term) {
                                // Handles the base as for append and set.
                                if (!(listValue.getChild(0) instanceof Constant)
                                        || !((Constant) listValue.getChild(0))
                                        .getSymbol().equals(
                                                DataConstraintModel.nil)) {
                                    Expression childList = (Term) listValue.getChild(0);
                                    childList = ((Term) childList).substitute(curResVar,
                                            resCurStateVal);
                                    childList = ((Term) childList).reduce();

                                    if (childList instanceof ListTerm) {
                                        Entry<ResourceState, List<ResourceIdentifier>> childInfo = createResourceState(
                                                resourceIdentifier, curResVar,
                                                resCurStateVal, childList);
                                        state = (ListResourceState) childInfo.getKey();
                                        if (childInfo != null) {
                                            createdResources.addAll(childInfo
                                                    .getValue());
                                        }

                                    } else if (childList instanceof Term) {
                                        Entry<ResourceState, List<ResourceIdentifier>> childInfo = createResourceState(
                                                resourceIdentifier, curResVar,
                                                resCurStateVal,
                                                listValue.getChild(0));
                                        state = (ListResourceState) childInfo.getKey();
                                        if (childInfo != null) {
                                            createdResources.addAll(childInfo
                                                    .getValue());
                                        }
                                    }
                                }
                            }

                            // The element at the parsed index is dropped from the base state. No
                            // identifier for the list itself is added to the result.
                            state.removeChildState(Integer.parseInt(childIdxExp
                                    .toString()));
                            return new AbstractMap.SimpleEntry<>(state,
                                    createdResources);
                        }
                    } else {
                        // 리스트를 구성하는 과정이 remove, insert같은 과정을 포함하는 경우임
                        // 그때그때 반환하도록 만들어서는 recursive하게 한계가 존재
                        // -> remove, set, append, insert, insert같은 함수들을 reduct하고 나면
                        // 누적해서 상태를 처리해야함
                        // 따라서 substitute를 먼저 적용시키고 reduction하여 변환한다.
                        listValue = listValue.substitute(curResVar, resCurStateVal);
                        // Only the local listValue is rewritten. resStateValue keeps the original
                        // term, so a result that is not a ListTerm falls through to the constant
                        // handling with that original.
                        Expression listExp = listValue.reduce();
                        if (listExp instanceof ListTerm) {
                            ListTerm listVal = (ListTerm) listExp;

                            // Built exactly as in the ListTerm case above, but from the reduced
                            // elements.
                            ListResourceState state = new ListResourceState();

                            Entry<ResourceState, List<ResourceIdentifier>> createInfo =
                                    new AbstractMap.SimpleEntry<>(
                                    state, new ArrayList<>());

                            // 자원식별자의 index파라미터 (여기선 0,1,2...등)를 하나 하나 생성해가면서
                            // 각 원소의 자원상태를 재귀적으로 생성한다.
                            for (int i = 0; i < listVal.size(); i++) {
                                Expression childExp = new Constant(
                                        Integer.toString(i), DataConstraintModel.typeInt);

                                // 하위 자원상태가 추가되어야 할 child resource hierarchy가 정의가
                                // 되있는 지 확인
                                ResourceHierarchy childResourceHierarchy = null;
                                if (resourceIdentifier.getResourceHierarchy()
                                        .getChildren() != null
                                        && resourceIdentifier
                                                .getResourceHierarchy()
                                                .getChildren().size() > 0) {
                                    childResourceHierarchy = resourceIdentifier
                                            .getResourceHierarchy()
                                            .getChildren().iterator().next();
                                } else {
                                    Type childResType = null;
                                    if (listVal.get(i) instanceof Variable) {
                                        childResType = ((Variable) listVal.get(i))
                                                .getType();
                                    } else if (listVal.get(i) instanceof Term) {
                                        childResType = ((Term) listVal.get(i))
                                                .getType();
                                    }
                                    childResourceHierarchy = new ResourceHierarchy(
                                            resourceIdentifier
                                                    .getResourceHierarchy(), 1,
                                            childResType);
                                }

                                ResourceIdentifier childResourceIdentifier = new ResourceIdentifier(
                                        resourceIdentifier, childExp,
                                        childResourceHierarchy);

                                Entry<ResourceState, List<ResourceIdentifier>> childInfo = createResourceState(
                                        childResourceIdentifier, curResVar,
                                        resCurStateVal, listVal.get(i));

                                // 자원을 추가하고
                                state.addChildState(childInfo.getKey());
                                // 새롭게 생성된 자원을 추가해줌
                                createInfo.getValue().addAll(childInfo.getValue());
                                createInfo = new AbstractMap.SimpleEntry<>(
                                        state, createInfo.getValue());
                            }
                            // Returns the rebuilt list and the identifiers of its elements in
                            // index order.
                            return createInfo;
                        }

                    }
                }
            } else if (DataConstraintModel.typeMap.isAncestorOf(resType)) {
                // 특정 자원의 타입이 Map인 경우
                // 상태값이 MapTerm인 경우, newMap처럼 보이지만 실제로는 insert 문이 여러개 있는 것과 같다.
                if (resStateValue instanceof Constant) {
                    // 상수 값은 아래에서 처리한다.
                } else if (resStateValue instanceof JsonTerm) {
                    // For a map-typed resource, a JsonTerm builds a fresh map keyed by its keys,
                    // with each child addressed by a string constant.
                    JsonTerm mapValue = (JsonTerm) resStateValue;

                    // The entry exists before the loop, so an empty JsonTerm gives an empty map
                    // state and an empty list.
                    MapResourceState state = new MapResourceState();
                    Entry<ResourceState, List<ResourceIdentifier>> createInfo =
                            new AbstractMap.SimpleEntry<>(
                            state, new ArrayList<>());

                    // 각 key를 파라미터로 하는 자원식별자를 만들어
                    // 각 원소의 자원상태를 재귀적으로 생성한다.
                    for (String key : mapValue.keySet()) {
                        Expression childExp = new Constant(
                                key, DataConstraintModel.typeString);

                        // 하위 자원상태가 추가되어야 할 child resource hierarchy가 정의가
                        // 되있는 지 확인
                        ResourceHierarchy childResourceHierarchy = null;
                        if (resourceIdentifier.getResourceHierarchy()
                                .getChildren() != null
                                && resourceIdentifier.getResourceHierarchy()
                                        .getChildren().size() > 0) {
                            childResourceHierarchy = resourceIdentifier
                                    .getResourceHierarchy().getChildren()
                                    .iterator().next();
                        } else {
                            Type childResType = null;
                            if (mapValue.get(key) instanceof Variable) {
                                childResType = ((Variable) mapValue.get(key))
                                        .getType();
                            } else if (mapValue.get(key) instanceof Term) {
                                childResType = ((Term) mapValue.get(key))
                                        .getType();
                            }
                            childResourceHierarchy = new ResourceHierarchy(
                                    resourceIdentifier.getResourceHierarchy(),
                                    1, childResType);
                        }

                        ResourceIdentifier childResourceIdentifier = new ResourceIdentifier(
                                resourceIdentifier, childExp,
                                childResourceHierarchy);

                        // Each value is built recursively at its keyed identifier.
                        Entry<ResourceState, List<ResourceIdentifier>> childInfo = createResourceState(
                                childResourceIdentifier, curResVar,
                                resCurStateVal, mapValue.get(key));

                        // 자원을 추가하고
                        state.addChildState(key, childInfo.getKey());
                        // 새롭게 생성된 자원을 추가해줌
                        createInfo.getValue().addAll(childInfo.getValue());
                        createInfo = new AbstractMap.SimpleEntry<>(
                                state, createInfo.getValue());
                    }
                    return createInfo;
                } else if (resStateValue instanceof MapTerm) {
                    // A MapTerm value is built the same way as a JsonTerm.
                    MapTerm mapValue = (MapTerm) resStateValue;

                    MapResourceState state = new MapResourceState();
                    Entry<ResourceState, List<ResourceIdentifier>> createInfo =
                            new AbstractMap.SimpleEntry<>(
                            state, new ArrayList<>());

                    // 각 key를 파라미터로 하는 자원식별자를 만들어
                    // 각 원소의 자원상태를 재귀적으로 생성한다.
                    for (String key : mapValue.keySet()) {
                        Expression childExp = new Constant(
                                key, DataConstraintModel.typeString);

                        // 하위 자원상태가 추가되어야 할 child resource hierarchy가 정의가
                        // 되있는 지 확인
                        ResourceHierarchy childResourceHierarchy = null;
                        if (resourceIdentifier.getResourceHierarchy()
                                .getChildren() != null
                                && resourceIdentifier.getResourceHierarchy()
                                        .getChildren().size() > 0) {
                            childResourceHierarchy = resourceIdentifier
                                    .getResourceHierarchy().getChildren()
                                    .iterator().next();
                        } else {
                            Type childResType = null;
                            if (mapValue.get(key) instanceof Variable) {
                                childResType = ((Variable) mapValue.get(key))
                                        .getType();
                            } else if (mapValue.get(key) instanceof Term) {
                                childResType = ((Term) mapValue.get(key))
                                        .getType();
                            }
                            childResourceHierarchy = new ResourceHierarchy(
                                    resourceIdentifier.getResourceHierarchy(),
                                    1, childResType);
                        }

                        ResourceIdentifier childResourceIdentifier = new ResourceIdentifier(
                                resourceIdentifier, childExp,
                                childResourceHierarchy);

                        Entry<ResourceState, List<ResourceIdentifier>> childInfo = createResourceState(
                                childResourceIdentifier, curResVar,
                                resCurStateVal, mapValue.get(key));

                        // 자원을 추가하고
                        state.addChildState(key, childInfo.getKey());
                        // 새롭게 생성된 자원을 추가해줌
                        createInfo.getValue().addAll(childInfo.getValue());
                        createInfo = new AbstractMap.SimpleEntry<>(
                                state, createInfo.getValue());
                    }
                    return createInfo;
                } else if (resStateValue instanceof Term) {
                    // insert and delete replay one edit on a state built from the base; other
                    // operators are reduced as a whole.
                    Term mapValue = (Term) resStateValue;
                    // insert, delete같은 경우인지를 체크해야한다.
                    if (mapValue.getSymbol().equals(DataConstraintModel.insert)) {
                        // For insert(base, k, v), the key is substituted and reduced, and only a
                        // constant key goes on. For example, insert(nil, "a", 1) builds an empty
                        // map and then adds a.
                        Expression childKeyExp = mapValue.getChild(1);
                        if (childKeyExp instanceof Term) {
                            childKeyExp = ((Term) childKeyExp).substitute(curResVar,
                                    resCurStateVal);
                            childKeyExp = ((Term) childKeyExp).reduce();
                        }
                        if (childKeyExp instanceof Constant) {
                            List<ResourceIdentifier> createdResources = new ArrayList<>();
                            MapResourceState state = new MapResourceState();
                            // 파라미터가 Term인 경우엔, 그것이 Map인 지 검사 필요
                            if (mapValue.getChild(0) instanceof Term) {
                                // Any base other than the nil constant is substituted, reduced and
                                // built first. A MapTerm result is built directly, and a remaining
                                // Term by recursion on the unreduced base.
                                if (!(mapValue.getChild(0) instanceof Constant)
                                        || !((Constant) mapValue.getChild(0))
                                        .getSymbol().equals(
                                                DataConstraintModel.nil)) {
                                    Expression childMap = (Term) mapValue.getChild(0);
                                    childMap = ((Term) childMap).substitute(curResVar,
                                            resCurStateVal);
                                    childMap = ((Term) childMap).reduce();

                                    if (childMap instanceof MapTerm) {
                                        Entry<ResourceState, List<ResourceIdentifier>> childInfo = createResourceState(
                                                resourceIdentifier, curResVar,
                                                resCurStateVal, childMap);
                                        // The recursive result must be a MapResourceState for this
                                        // cast.
                                        state = (MapResourceState) childInfo.getKey();
                                        if (childInfo != null) {
                                            createdResources.addAll(childInfo
                                                    .getValue());
                                        }

                                    } else if (childMap instanceof Term) {
                                        Entry<ResourceState, List<ResourceIdentifier>> childInfo = createResourceState(
                                                resourceIdentifier, curResVar,
                                                resCurStateVal,
                                                mapValue.getChild(0));
                                        state = (MapResourceState) childInfo.getKey();
                                        if (childInfo != null) {
                                            createdResources.addAll(childInfo
                                                    .getValue());
                                        }
                                    }
                                }
                            }

                            // The child hierarchy is the map's first declared child, or one typed
                            // from the inserted value.
                            ResourceHierarchy childResourceHierarchy = null;
                            if (resourceIdentifier.getResourceHierarchy()
                                    .getChildren() != null
                                    && resourceIdentifier.getResourceHierarchy()
                                    .getChildren().size() > 0) {
                                childResourceHierarchy = resourceIdentifier
                                        .getResourceHierarchy().getChildren()
                                        .iterator().next();
                            } else {
                                Type childResType = null;
                                if (mapValue.getChild(2) instanceof Variable) {
                                    childResType = ((Variable) mapValue.getChild(2))
                                            .getType();
                                } else if (mapValue.getChild(2) instanceof Term) {
                                    childResType = ((Term) mapValue.getChild(2))
                                            .getType();
                                }
                                childResourceHierarchy = new ResourceHierarchy(
                                        resourceIdentifier.getResourceHierarchy(),
                                        1, childResType);
                            }

                            // The child identifier uses the reduced key constant as its parameter.
                            ResourceIdentifier childResourceIdentifier = new ResourceIdentifier(
                                    resourceIdentifier, childKeyExp,
                                    childResourceHierarchy);

                            // The key constant's value must be a String for this cast.
                            String childId = (String) ((Constant) childKeyExp)
                                    .getValue();

                            Entry<ResourceState, List<ResourceIdentifier>> childInfo = createResourceState(
                                    childResourceIdentifier, curResVar,
                                    resCurStateVal, mapValue.getChild(2));
                            // The inserted value's state is stored under the key, on top of the
                            // entries built from the base.
                            state.addChildState(childId, childInfo.getKey());
                            createdResources.addAll(childInfo.getValue());
                            return new AbstractMap.SimpleEntry<>(state,
                                    createdResources);
                        }
                    } else if (mapValue.getSymbol().equals(
                            DataConstraintModel.delete)) {
                        // delete인 경우엔 해당 key의 자식 상태를 삭제한다.
                        Expression childKeyExp = mapValue.getChild(1);
                        // For delete(base, k), the key is resolved as for insert, and a
                        // non-constant key falls through to the constant handling at the end.
                        if (childKeyExp instanceof Term) {
                            childKeyExp = ((Term) childKeyExp).substitute(curResVar,
                                    resCurStateVal);
                            childKeyExp = ((Term) childKeyExp).reduce();
                        }
                        if (childKeyExp instanceof Constant) {
                            List<ResourceIdentifier> createdResources = new ArrayList<>();
                            MapResourceState state = new MapResourceState();
                            // 파라미터가 Term인 경우엔, 그것이 Map인 지 검사 필요
                            if (mapValue.getChild(0) instanceof Term) {
                                // Handles the base the same way as insert.
                                if (!(mapValue.getChild(0) instanceof Constant)
                                        || !((Constant) mapValue.getChild(0))
                                        .getSymbol().equals(
                                                DataConstraintModel.nil)) {
                                    Expression childMap = (Term) mapValue.getChild(0);
                                    childMap = ((Term) childMap).substitute(curResVar,
                                            resCurStateVal);
                                    childMap = ((Term) childMap).reduce();

                                    if (childMap instanceof MapTerm) {
                                        Entry<ResourceState, List<ResourceIdentifier>> childInfo = createResourceState(
                                                resourceIdentifier, curResVar,
                                                resCurStateVal, childMap);
                                        state = (MapResourceState) childInfo.getKey();
                                        if (childInfo != null) {
                                            createdResources.addAll(childInfo
                                                    .getValue());
                                        }

                                    } else if (childMap instanceof Term) {
                                        Entry<ResourceState, List<ResourceIdentifier>> childInfo = createResourceState(
                                                resourceIdentifier, curResVar,
                                                resCurStateVal,
                                                mapValue.getChild(0));
                                        state = (MapResourceState) childInfo.getKey();
                                        if (childInfo != null) {
                                            createdResources.addAll(childInfo
                                                    .getValue());
                                        }
                                    }
                                }
                            }

                            String childId = (String) ((Constant) childKeyExp)
                                    .getValue();
                            // The key is removed from the built base. No identifier for the map
                            // itself is reported.
                            state.removeChildState(childId);
                            return new AbstractMap.SimpleEntry<>(state,
                                    createdResources);
                        }
                    } else {
                        // 맵을 구성하는 과정이 delete, insert같은 과정을 포함하는 경우임
                        // 그때그때 반환하도록 만들어서는 recursive하게 한계가 존재
                        // -> delete, insert, insert같은 함수들을 reduct하고 나면
                        // 누적해서 상태를 처리해야함
                        // 따라서 substitute를 먼저 적용시키고 reduction하여 변환한다.
                        mapValue = mapValue.substitute(curResVar, resCurStateVal);
                        // As for lists, only the local mapValue is rewritten. A result that is not
                        // a MapTerm sends the original value on to the constant handling.
                        Expression mapExp = mapValue.reduce();
                        if (mapExp instanceof MapTerm) {
                            MapTerm mapVal = (MapTerm) mapExp;

                            MapResourceState state = new MapResourceState();

                            // A reduced map with no keys gives an empty state and an empty list.
                            Entry<ResourceState, List<ResourceIdentifier>> createInfo =
                                    new AbstractMap.SimpleEntry<>(
                                    state, new ArrayList<>());

                            // 각 key를 파라미터로 하는 자원식별자를 만들어
                            // 각 원소의 자원상태를 재귀적으로 생성한다.
                            for (String key : mapVal.keySet()) {
                                // Each key of the reduced map becomes a string parameter on its
                                // child identifier.
                                Expression childExp = new Constant(
                                        key, DataConstraintModel.typeString);

                                // 하위 자원상태가 추가되어야 할 child resource hierarchy가 정의가
                                // 되있는 지 확인
                                ResourceHierarchy childResourceHierarchy = null;
                                if (resourceIdentifier.getResourceHierarchy()
                                        .getChildren() != null
                                        && resourceIdentifier
                                                .getResourceHierarchy()
                                                .getChildren().size() > 0) {
                                    childResourceHierarchy = resourceIdentifier
                                            .getResourceHierarchy()
                                            .getChildren().iterator().next();
                                } else {
                                    Type childResType = null;
                                    if (mapVal.get(key) instanceof Variable) {
                                        childResType = ((Variable) mapVal
                                                .get(key)).getType();
                                    } else if (mapVal.get(key) instanceof Term) {
                                        childResType = ((Term) mapVal.get(key))
                                                .getType();
                                    }
                                    childResourceHierarchy = new ResourceHierarchy(
                                            resourceIdentifier
                                                    .getResourceHierarchy(),
                                            1, childResType);
                                }

                                ResourceIdentifier childResourceIdentifier = new ResourceIdentifier(
                                        resourceIdentifier, childExp,
                                        childResourceHierarchy);

                                Entry<ResourceState, List<ResourceIdentifier>> childInfo = createResourceState(
                                        childResourceIdentifier, curResVar,
                                        resCurStateVal, mapVal.get(key));

                                // 자원을 추가하고
                                state.addChildState(key, childInfo.getKey());
                                // 새롭게 생성된 자원을 추가해줌
                                createInfo.getValue().addAll(childInfo.getValue());
                                createInfo = new AbstractMap.SimpleEntry<>(
                                        state, createInfo.getValue());
                            }
                            // Returns the rebuilt map and its children's identifiers in key
                            // iteration order.
                            return createInfo;
                        }

                    }
                }
            } else if (DataConstraintModel.typeJson.isAncestorOf(resType)) {
                // A constant for a JSON resource is handled by the primitive code at the end.
                if (resStateValue instanceof Constant) {
                    // 상수 값은 아래에서 처리한다.

                } else if (resStateValue instanceof JsonTerm) {
                    // A JsonTerm builds a fresh JSON state with one member per key.
                    JsonTerm jsonValue = (JsonTerm) resStateValue;

                    JsonResourceState state = new JsonResourceState();
                    // As with the reduced map, a JsonTerm with no keys yields an empty state and an
                    // empty list.
                    Entry<ResourceState, List<ResourceIdentifier>> createInfo =
                            new AbstractMap.SimpleEntry<>(
                            state, new ArrayList<>());
                    for (String key : jsonValue.keySet()) {
                        // key는 grounded된 것이여야 한다.

                        // 하위 자원상태가 추가되어야 할 child resource hierarchy가 정의가
                        // 되있는 지 확인
                        ResourceHierarchy childResourceHierarchy = null;
                        // The member hierarchy is the declared child with the same resource name,
                        // or else a new one named by the key and typed from the value.
                        for (ResourceHierarchy childRes : resourceIdentifier
                                .getResourceHierarchy().getChildren()) {
                            if (childRes.getResourceName().equals(key)) {
                                childResourceHierarchy = childRes;
                                break;
                            }
                        }
                        if (childResourceHierarchy == null) {
                            Type childResType = null;
                            if (jsonValue.get(key) instanceof Variable) {
                                childResType = ((Variable) jsonValue.get(key)).getType();
                            } else if (jsonValue.get(key) instanceof Term) {
                                childResType = ((Term) jsonValue.get(key)).getType();
                            }
                            childResourceHierarchy = new ResourceHierarchy(
                                    resourceIdentifier.getResourceHierarchy(),
                                    key, childResType);
                        }

                        ResourceIdentifier childResourceIdentifier = new ResourceIdentifier(
                                resourceIdentifier, key, childResourceHierarchy);

                        Entry<ResourceState, List<ResourceIdentifier>> childInfo = createResourceState(
                                childResourceIdentifier, curResVar,
                                resCurStateVal, jsonValue.get(key));
                        ResourceState childState = childInfo.getKey();

                        // The live tree is consulted for each key. If this resource already exists
                        // with a child Resource under the key, that child is given the new state,
                        // so building here also changes the current tree.
                        Resource res = getResource(resourceIdentifier);
                        if (res != null && res.getChildrenMap() != null
                                && res.getChildrenMap().get(key) != null) {
                            res.getChildrenMap().get(key).changeState(childState);
                        }

                        // 자원을 추가하고
                        state.addChildState(key, childState);
                        // 새롭게 생성된 자원을 추가해줌
                        createInfo.getValue().addAll(childInfo.getValue());
                        createInfo = new AbstractMap.SimpleEntry<>(
                                state, createInfo.getValue());
                    }
                    return createInfo;
                } else if (resStateValue instanceof Term) {
                    // Operator terms on JSON are either an addMember chain or a term that reduces
                    // to a JsonTerm.
                    Term jsonValue = (Term) resStateValue;

                    JsonResourceState state = new JsonResourceState();
                    // The entry starts with a null state and is paired with the new JSON state
                    // only once a member is added. A term that adds none therefore returns a null
                    // state with an empty list, rather than null.
                    Entry<ResourceState, List<ResourceIdentifier>> createInfo =
                            new AbstractMap.SimpleEntry<>(
                            null, new ArrayList<>());
                    if (jsonValue.getSymbol().equals(DataConstraintModel.addMember)) {
                        // The chain is taken outermost first: addMember(addMember(b, "x", 1), "y",
                        // 2) adds y, then x, and stops at b without building b.
                        while (jsonValue.getSymbol().equals(
                                DataConstraintModel.addMember)) {
                            Expression childExp = jsonValue.getChild(1);
                            // Members with a non-constant name are skipped, and the walk continues
                            // into the base.
                            if (childExp instanceof Constant) {
                                String memberName = (String) ((Constant) childExp)
                                        .getValue();
                                // 하위 자원상태가 추가되어야 할 child resource hierarchy가 정의가
                                // 되있는 지 확인
                                ResourceHierarchy childResourceHierarchy = null;
                                for (ResourceHierarchy childRes : resourceIdentifier
                                        .getResourceHierarchy().getChildren()) {
                                    if (childRes.getResourceName().equals(memberName)) {
                                        childResourceHierarchy = childRes;
                                        break;
                                    }
                                }
                                if (childResourceHierarchy == null) {
                                    Type childResType = null;
                                    if (jsonValue.getChild(2) instanceof Variable) {
                                        childResType = ((Variable) jsonValue
                                                .getChild(2)).getType();
                                    } else if (jsonValue.getChild(2) instanceof Term) {
                                        childResType = ((Term) jsonValue.getChild(2))
                                                .getType();
                                    }
                                    childResourceHierarchy = new ResourceHierarchy(
                                            resourceIdentifier
                                                    .getResourceHierarchy(),
                                            memberName, childResType);
                                }

                                ResourceIdentifier childResourceIdentifier = new ResourceIdentifier(
                                        resourceIdentifier, memberName,
                                        childResourceHierarchy);

                                // The member's value, which is the third argument, is built
                                // recursively at its named identifier.
                                Entry<ResourceState, List<ResourceIdentifier>> childInfo = createResourceState(
                                        childResourceIdentifier, curResVar,
                                        resCurStateVal, jsonValue.getChild(2));

                                state.addChildState(memberName, childInfo.getKey());

                                // 새롭게 생성된 자원을 추가해줌
                                createInfo.getValue().addAll(childInfo.getValue());
                                createInfo = new AbstractMap.SimpleEntry<>(
                                        state, createInfo.getValue());
                            }
                            // The walk ends when the base is not a Term.
                            if (jsonValue.getChild(0) instanceof Term) {
                                jsonValue = (Term) jsonValue.getChild(0);
                            } else {
                                // 잘못된 형태임.
                                break;
                            }
                        }

                    } else {
                        // Other terms are substituted and reduced, and only a JsonTerm result is
                        // built.
                        jsonValue = jsonValue.substitute(curResVar, resCurStateVal);
                        Expression jsonExp = jsonValue.reduce();
                        if (jsonExp instanceof JsonTerm) {
                            JsonTerm jsonVal = (JsonTerm) jsonExp;

                            for (String key : jsonVal.keySet()) {
                                // key는 grounded된 것이여야 한다.

                                // 하위 자원상태가 추가되어야 할 child resource hierarchy가 정의가
                                // 되있는 지 확인
                                ResourceHierarchy childResourceHierarchy = null;
                                for (ResourceHierarchy childRes : resourceIdentifier
                                        .getResourceHierarchy().getChildren()) {
                                    if (childRes.getResourceName().equals(key)) {
                                        childResourceHierarchy = childRes;
                                        break;
                                    }
                                }
                                if (childResourceHierarchy == null) {
                                    Type childResType = null;
                                    if (jsonVal.get(key) instanceof Variable) {
                                        childResType = ((Variable) jsonVal.get(key))
                                                .getType();
                                    } else if (jsonVal.get(key) instanceof Term) {
                                        childResType = ((Term) jsonVal.get(key))
                                                .getType();
                                    }
                                    childResourceHierarchy = new ResourceHierarchy(
                                            resourceIdentifier
                                                    .getResourceHierarchy(),
                                            key, childResType);
                                }

                                ResourceIdentifier childResourceIdentifier = new ResourceIdentifier(
                                        resourceIdentifier, key,
                                        childResourceHierarchy);

                                Entry<ResourceState, List<ResourceIdentifier>> childInfo = createResourceState(
                                        childResourceIdentifier, curResVar,
                                        resCurStateVal, jsonVal.get(key));

                                ResourceState childState = childInfo.getKey();

                                // As in the JsonTerm case, existing child resources in the live
                                // tree are given the new member state.
                                Resource res = getResource(resourceIdentifier);
                                if (res != null && res.getChildrenMap() != null
                                        && res.getChildrenMap().get(key) != null) {
                                    res.getChildrenMap().get(key)
                                            .changeState(childState);
                                }

                                // 자원을 추가하고
                                state.addChildState(key, childState);
                                // 새롭게 생성된 자원을 추가해줌
                                createInfo.getValue().addAll(childInfo.getValue());
                                createInfo = new AbstractMap.SimpleEntry<>(
                                        state, createInfo.getValue());
                            }
                            return createInfo;
                        }

                    }
                    // Reached by addMember chains and by terms that do not reduce to a JsonTerm;
                    // in the second case the state is null.
                    return createInfo;
                }
            }
        }
        // This constant handling is shared by primitive types, untyped values, constants for list,
        // map or JSON types, and list or map edits that did not resolve.
        if (curResVar != null && resCurStateVal != null) {
            if (resStateValue instanceof Term) {
                resStateValue = ((Term) resStateValue).substitute(curResVar,
                        resCurStateVal);
                resStateValue = ((Term) resStateValue).reduce();
            }
        }
        // Only a constant result yields a state. A value that is still not a constant after
        // substitution and reduction returns null.
        if (resStateValue instanceof Constant) {
            Resource res = getResource(resourceIdentifier);
            ResourceState state = null;
            // An existing resource's primitive state is updated in place and returned, so the
            // caller gets the same object the tree already holds. This needs that state to be a
            // PrimitiveResourceState.
            if (res != null) {
                state = res.getState();
                ((PrimitiveResourceState) state)
                        .setValue((Constant) resStateValue);
            } else {
                // 자원이 아직 없는 경우엔 새로운 상태를 만든다.
                state = new PrimitiveResourceState((Constant) resStateValue);
            }

            // The one identifier reported is this resource's own, whether its state was updated or
            // is new.
            List<ResourceIdentifier> updatedResources = new ArrayList<>();
            updatedResources.add(resourceIdentifier);
            return new AbstractMap.SimpleEntry<>(state,
                    updatedResources);
        }

        return null;

    }

    // -----------------------------------------
    // Channel Methods
    public Map<DataTransferChannel, ChannelState> getChannelStates() {
        // Returns the live map, which includes channels registered with a null state.
        return channelStates;
    }

    public ChannelState getChannelState(DataTransferChannel channel) {
        // Returns null both for an unknown channel and for a registered one that has no state yet;
        // getChannelStates().containsKey tells the two apart.
        return channelStates.get(channel);
    }

    public void addChannel(DataTransferChannel channel) {
        // Registers the channel with no state. If the channel was already present, this resets its
        // state to null.
        channelStates.put(channel, null);
    }

    public void updateChannelState(DataTransferChannel channel, ChannelState channelState) {
        // Replaces the channel's state, and registers the channel if it was absent.
        channelStates.put(channel, channelState);
    }

    // -----------------------------------------
    // Event Methods
    public List<Event> getEvents() {
        // Returns the live list in insertion order.
        return events;
    }

    public void addEvent(Event event) {
        // Appends to the end of the list; duplicates are kept.
        events.add(event);
    }
}
