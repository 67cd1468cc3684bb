/*
 * Works out which instance members of a class or module get assigned on every path that completes
 * normally through each of its initializer functions. Each function's operations are split into
 * PathNodes at branches, jumps, returns, throws, try regions and pending labels, and the nodes are
 * linked through labels in mLabelMap. traverseTree then walks only forward edges, collecting the
 * member names assigned on self along the way. It records the set that reaches each non-throwing
 * end, and mergeResults keeps only the names present in every such set.
 */
package com.garmin.monkeybrains.compiler2.typechecker;

import com.garmin.monkeybrains.compiler2.ir.BaseNode;
import com.garmin.monkeybrains.compiler2.ir.assignment.ArrayAssignment;
import com.garmin.monkeybrains.compiler2.ir.assignment.ObjectMemberAssignment;
import com.garmin.monkeybrains.compiler2.ir.assignment.RegisterAssignment;
import com.garmin.monkeybrains.compiler2.ir.expressions.ObjectMemberAccess;
import com.garmin.monkeybrains.compiler2.ir.flowcontrol.Branch;
import com.garmin.monkeybrains.compiler2.ir.flowcontrol.Label;
import com.garmin.monkeybrains.compiler2.ir.flowcontrol.Return;
import com.garmin.monkeybrains.compiler2.ir.flowcontrol.Throw;
import com.garmin.monkeybrains.compiler2.ir.meta.ExceptionInfo;
import com.garmin.monkeybrains.compiler2.ir.namespace.Classdef;
import com.garmin.monkeybrains.compiler2.ir.namespace.Functiondef;
import com.garmin.monkeybrains.compiler2.ir.namespace.Moduledef;
import com.garmin.monkeybrains.compiler2.ir.values.PrimitiveValue;
import com.garmin.monkeybrains.compiler2.ir.values.RegisterValue;
import com.garmin.monkeybrains.compiler2.ir.values.Self;
import com.garmin.monkeybrains.compiler2.ir.values.SymbolValue;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class InstanceMemberInitializerScanner
{

    /**
     * A straight run of operations: the members assigned on self inside it and up to two successor
     * labels. When both labels are null the run ends in a return or throw. index is the position
     * of the operation where the run starts and is what keeps traversal moving forward.
     */
    private static class PathNode
    {
        public PathNode()
        {
            trueCase = null;
            falseCase = null;
            index = 0;
            isThrow = false;
        }
        final Set<String> members = new HashSet<String>();
        public Label trueCase;
        public Label falseCase;
        public int index;
        public boolean isThrow;
    };

    /**
     * The result is the union over initialize (only for a Classdef) and each module initializer,
     * each contributing only the names it sets on all of its own non-throwing paths. The first
     * character of every recorded string is dropped.
     */
    public static Set<String> scanInitializer(Moduledef moduledef)
    {
        Set<String> result = new HashSet<String>();

        List<Functiondef> initFunctions = new LinkedList<Functiondef>();
        if (moduledef instanceof Classdef)
        {
            Functiondef initialize = (Functiondef) moduledef.getMember("initialize");
            if (initialize != null)
                initFunctions.add(initialize);
        }
        initFunctions.addAll(moduledef.getInitializers());

        for (Functiondef init : initFunctions)
        {
            // A fresh scanner per function keeps labels, register tracking and path results of
            // different functions from mixing.
            InstanceMemberInitializerScanner initScanner = new InstanceMemberInitializerScanner(moduledef);
            initScanner.processFunction(init);
            Set<String> initializedValues = initScanner.mergeResults();
            for (String value : initializedValues)
            {
                value = value.substring(1);
                result.add(value);
            }
        }

        return result;
    }

    private InstanceMemberInitializerScanner(Moduledef moduledef)
    {
        mModuledef = moduledef;
    }

    private void processFunction(Functiondef function)
    {
        // A native function has no operations to scan, so mResults stays empty and mergeResults
        // yields nothing for it.
        if (function.getFunction().isNative())
            return;

        mLabelCount = 0;

        buildTree(function);
        Set<String> result = mRoot.members;
        traverseTree(result, mRoot);
    }


    private Label makeFakeLabel()
    {
        return new Label(String.format("<FakeLabel%s>", Integer.toString(mLabelCount++)));
    }

    /**
     * Makes one pass over the operations in order. cur is the node receiving assignments and
     * becomes null after a forward jump, return, throw or try start, so the operations that follow
     * are ignored until a label with a pending node resumes. visited holds labels already passed,
     * so a branch to one of them is backward and adds no edge.
     */
    private void buildTree(Functiondef function)
    {
        PathNode cur = new PathNode();
        Map<Label, Boolean> visited = new HashMap<Label, Boolean>();
        int index = 0;
        mRoot = cur;

        for (BaseNode node : function.getFunction().getOperations())
        {
            if (node instanceof Label)
            {
                Label label = (Label) node;
                // Only labels already targeted by a forward branch, or parked by a try block,
                // start a new node; any other label leaves the current run going.
                if (mLabelMap.containsKey(label))
                {
                    // Falling through into the label links the finished node to it, so assignments
                    // made before the label carry into the paths that go through it.
                    if (cur != null)
                    {
                        // implicit branch to new label
                        cur.trueCase = label;
                        cur.falseCase = null;
                    }
                    cur = mLabelMap.get(label);
                    cur.index = index;
                }
                visited.put(label, Boolean.TRUE);
            }
            else if (node instanceof Branch)
            {
                Branch branch = (Branch) node;
                Label branchLabel = branch.getLabel();
                
                if (cur == null)
                    continue;

                switch (branch.getBranchType())
                {
                case BF:
                case BT:
                    Label trueLabel = makeFakeLabel();
                    // A backward target such as a loop head gets no false edge, which keeps the
                    // traversal from cycling.
                    if (!visited.containsKey(branchLabel))
                    {
                        if (mLabelMap.containsKey(branchLabel))
                        {
                            cur.falseCase = branchLabel;
                        }
                        else
                        {
                            PathNode jump = new PathNode();
                            cur.falseCase = branchLabel;
                            mLabelMap.put(branchLabel, jump);
                        }                    
                    }
                    // The true edge is the fall-through into a new node named by a fake label, at
                    // the branch's own index.
                    cur.trueCase = trueLabel;

                    cur = new PathNode();
                    cur.index = index;
                    mLabelMap.put(trueLabel, cur);
                    break;
                case GOTO:
                case JSR:
                    // A backward jump is dropped and cur stays live, so the following operations
                    // still count toward the current node.
                    if (visited.containsKey(branchLabel))
                        break;
                    
                    cur.trueCase = branchLabel;
                    cur.falseCase = null;
                    if (!mLabelMap.containsKey(branchLabel))
                        mLabelMap.put(branchLabel, new PathNode());
                    // Code after an unconditional forward jump is unreachable until a pending
                    // label is met.
                    cur = null;
                    break;                    
                }
            }
            else if (node instanceof Return || node instanceof Throw)
            {
                if (cur == null)
                    continue;
                cur.trueCase = null;
                cur.falseCase = null;
                // Paths ending in a throw are later left out of mResults, so they never stop a
                // member from counting as initialized.
                cur.isThrow = node instanceof Throw;
                cur = null;
            }
            else if (node instanceof ObjectMemberAssignment)
            {
                ObjectMemberAssignment assignment = (ObjectMemberAssignment) node;

                if (cur == null)
                    continue;

                if (assignment.getObject() instanceof Self)
                {
                    PrimitiveValue symbol = assignment.getSymbol();
                    String name = symbol.toString();
                    
                    if (symbol instanceof SymbolValue)
                    {
                        name = ((SymbolValue)symbol).getName();
                    }
                    
                    // Only names declared as members of the module count; assignments to other
                    // names on self are ignored.
                    if (mModuledef.getMember(name) != null)
                    {
                        cur.members.add(symbol.toString());
                    }
                }
            }
            else if (node instanceof ExceptionInfo)
            {
                ExceptionInfo info = (ExceptionInfo) node;
                
                // The current node is parked under the try end label. Operations until that
                // label are not attributed to it, and it resumes when the label is reached.
                if (cur != null)
                    mLabelMap.put(info.getTryEndLabel(), cur);
                cur = null;
            }
            else if (node instanceof RegisterAssignment)
            {
                RegisterAssignment assignment = (RegisterAssignment) node;
                // Registers are tracked so that an indexed store can be resolved. For example,
                // after r1 = self and r2 = a symbol naming a member, r1[r2] = v counts that
                // member.
                if (assignment.getOperation() instanceof PrimitiveValue)
                {
                    mAssignments.put(assignment.getResult(), (PrimitiveValue) assignment.getOperation() );
                }
                else if (assignment.getOperation() instanceof ObjectMemberAccess)
                {
                    ObjectMemberAccess access = (ObjectMemberAccess)assignment.getOperation();
                    PrimitiveValue obj = mAssignments.get(access.getObject());
                    PrimitiveValue method = access.getSymbol();
                    
                    if (obj instanceof Self)
                    {
                        mAssignments.put(assignment.getResult(), method);
                    }
                }
            }
            else if (node instanceof ArrayAssignment)
            {
                ArrayAssignment assignment = (ArrayAssignment) node;
                PrimitiveValue obj = mAssignments.get(assignment.getObject());
                PrimitiveValue arrayIndex = mAssignments.get(assignment.getIndex());
                // Both registers must have been resolved earlier in operation order; an unknown
                // register gives null and the store is ignored.
                if (cur != null && obj instanceof Self && arrayIndex instanceof SymbolValue)
                {
                    String name = ((SymbolValue)arrayIndex).getName();
                    if (mModuledef.getMember(name) != null)
                    {
                        cur.members.add(arrayIndex.toString());
                    }
                }
            }
            // Every operation, labels included, advances the index, so nodes that start later
            // always have a larger index.
            index++;
        }
    }

    private Set<String> merge(Set<String> traversalState, Set<String> members)
    {
        Set<String> result = new HashSet<String>();
        result.addAll(traversalState);
        result.addAll(members);
        return result;
    }

    /**
     * The state passed in is this node's members joined with those of its predecessors on the
     * current path. Successors are visited only when their index is greater, so each path ends. A
     * node whose label never appears keeps index 0 and is never entered.
     */
    private Set<String> traverseTree(Set<String> state, PathNode cur)
    {
        Set<String> result = merge(cur.members, state);

        if (cur.trueCase == null && cur.falseCase == null)
        {
            if (!cur.isThrow)
                mResults.add(result);
            return result;
        }

        if (cur.falseCase != null)
        {
            PathNode node = mLabelMap.get(cur.falseCase);
            if (node.index > cur.index)
                traverseTree(result, node);
        }

        PathNode node = mLabelMap.get(cur.trueCase);
        if (node.index > cur.index)
            traverseTree(result, node);

        return result;
    }

    /**
     * Intersects the path sets, starting from any one of them. Example: the paths {x, y} and {x}
     * give {x}. If no path reached a non-throwing end, the result is empty.
     */
    private Set<String> mergeResults()
    {
        Set<String> result = new HashSet<String>();
        if (mResults.size() > 0)
        {
            Set<String> source = mResults.iterator().next();
            for (String key : source)
            {
                if (isInitialized(key))
                    result.add(key);
            }
        }
        return result;
    }

    /**
     * True only when the name is in every recorded path set; an empty mResults also returns true.
     */
    private boolean isInitialized(String name)
    {
        boolean result = false;
        for (Set<String> terminal : mResults)
        {
            result = terminal.contains(name);
            if (!result)
                return false;
        }
        return true;
    }

    private PathNode mRoot;
    private int mLabelCount;
    /**
     * Maps each label that starts a node (real, fake or try end) to that node.
     */
    private Map<Label, PathNode> mLabelMap = new HashMap<Label, PathNode>();
    /**
     * A set of sets, so paths with equal member sets collapse into one; the intersection comes out
     * the same.
     */
    private final Set<Set<String>> mResults = new HashSet<Set<String>>();
    /**
     * Maps each register to the constant it was last assigned, or to the member symbol read from
     * self.
     */
    private final Map<RegisterValue, PrimitiveValue> mAssignments = new HashMap<RegisterValue, PrimitiveValue>();
    private final Moduledef mModuledef;
}
