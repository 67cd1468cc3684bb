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

/**
 * Support for detecting which members are always initialized from constructors (in module
 * definitions).
 * <p>
 * Note that this code is not dataflow-based, but works on a fairly simple tree-data structure,
 * built from 'branches' and 'labels'.
 */
public class InstanceMemberInitializerScanner
{
    /*
     * These fields are used for building the tree of the scanned function.
     */
    private PathNode                 mRoot;
    /**
     * Counter for fake label names. It is reset for each function, so names are only unique within
     * one scanner.
     */
    private int                      mLabelCount;
    /**
     * Holds only labels that start a block, which are the targets of forward branches, fake
     * fall-through labels and catch-end labels. A label seen without an entry here does not split
     * the current block.
     */
    private Map<Label, PathNode>     mLabelMap     = new HashMap<>();

    /** Member sets collected at the end of each path that does not end in a throw. */
    private final Set<Set<String>> mResults     = new HashSet<>();

    /** Values stored in registers while scanning, used to resolve array-style assignments on self. */
    private final Map<RegisterValue, PrimitiveValue> mAssignments = new HashMap<>();

    /**
     * Node in the tree built by this algorithm.
     */
    private static class PathNode
    {
        /**
         * Tree is built based on labels, and when we pass a label we know which paths exist
         * from that point: trueCase is where we go when hitting a branch with a condition that
         * evaluates to 'true' - for an unconditional branch, only trueCase is filled in.
         */
        public Label trueCase    = null;
        /**
         * For BT/BF, falseCase holds the branch target and trueCase the fake label of the
         * fall-through code.
         */
        public Label falseCase   = null;

        /** Sequence number for the instructions, to indicate that a branch is going forward. */
        public int index = 0;

        /** The path through this node ends in a throw, so its members are not counted. */
        public boolean isThrow = false;

        /** Accumulates member variables assigned at this part of the tree. */
        final Set<String> members = new HashSet<>();

        public PathNode()
        { }
    }

    /**
     * Scans a module definition, searching for instance member variables that are 'definitely
     * initialized' by its 'initialize' method (for classes) and by its initializers.
     * @param moduledef Module to scan.
     * @return Member initializing information: these symbols are initialized in this particular
     *  scan, but might still be flagged by other functions in the class.
     */
    public static Set<String> scanInitializer(Moduledef moduledef)
    {
        Set<String> result = new HashSet<>();

        List<Functiondef> initFunctions = new LinkedList<>();

        if (moduledef instanceof Classdef)
        {
            // We scan for 'initialize'
            Functiondef initialize = (Functiondef)moduledef.getMember("initialize");
            // A class without initialize still has its initializers scanned.
            if (initialize != null)
            {
                initFunctions.add(initialize);
            }
        }

        // For all modules, scan any constructor (there can be multiple)
        initFunctions.addAll(moduledef.getInitializers());

        // Each function gets its own scanner, because label maps and path results must not mix.
        // The final result is the union over functions.
        for (Functiondef init : initFunctions)
        {
            InstanceMemberInitializerScanner initScanner= new InstanceMemberInitializerScanner();
            initScanner.processFunction(init);
            // Keep only the members initialized along every path
            Set<String> initializedValues = initScanner.mergeResults();
            for (String value : initializedValues)
            {
                // Drop the first character of the symbol text
                value = value.substring(1);
                result.add(value);
            }
        }

        return result;
    }

    /**
     * Private constructor; instances are created by scanInitializer.
     */
    private InstanceMemberInitializerScanner()
    { }


    /**
     * Scans one function and figures out the initialized instance members.
     * @param function Function to scan.
     */
    private void processFunction(Functiondef function)
    {
        // A native function has no tree, so mResults stays empty and it contributes no members.
        if ( function.getFunction().isNative() )
        { return; } // Nothing to check here.
        mLabelCount = 0;

        buildTree(function);
        Set<String> result = mRoot.members;
        // Traverse tree
        traverseTree(result, mRoot);
    }

    /**
     * Makes a fake label, used to 'split' a basic block when it evaluates a branch.
     * @return Generated label
     */
    private Label makeFakeLabel()
    {
        // The angle brackets give names like "<FakeLabel0>".
        return new Label(String.format("<FakeLabel%s>", Integer.toString(mLabelCount++)));
    }

    /**
     * Builds a tree of control-flow blocks for analysis, based on the branches and labels of the
     * function's instruction list.
     *
     * If a condition is detected, the basic block will split at the branch instruction.
     *
     * @param function Function to process.
     */
    private void buildTree(Functiondef function)
    {
        PathNode cur = new PathNode();
        // A label already passed makes any later branch to it a backward edge. Backward edges are
        // not recorded, so loops create no cycles.
        Map<Label, Boolean> visited = new HashMap<>();
        int index = 0;

        mRoot = cur;

        for (BaseNode node : function.getFunction().getOperations())
        {
            // IR uses 'Label' nodes, and refers to them directly.
            if (node instanceof Label)
            {
                Label label = (Label) node;
                // Only labels referenced before this point start a new block. Others are absorbed
                // into the current block.
                if (mLabelMap.containsKey(label))
                {
                    // cur is null after a goto, return or throw. In that case this label is
                    // reached only through recorded jumps.
                    if (cur != null)
                    {      // Last block traverses control flow to this block.
                        cur.trueCase = label;
                        cur.falseCase = null;
                    }

                    // Move to a new block of code, since we know that any instructions are now unconditional in their execution.
                    cur = mLabelMap.get(label);
                    // The index is stamped at the label position so that traverseTree can tell
                    // forward edges from backward ones.
                    cur.index = index;
                }
                visited.put(label, Boolean.TRUE);
            }
            else if (node instanceof Branch)
            {
                Branch branch = (Branch) node;

                Label branchLabel = branch.getLabel();
                if (cur == null)
                {
                    continue;
                }

                switch (branch.getBranchType())
                {
                    case BF:
                    case BT:
                    {
                        // We evaluate a condition.
                        // Generate a fake label for this block
                        Label trueLabel = makeFakeLabel();
                        if (!visited.containsKey(branchLabel))
                        {
                            // Another forward branch already created the node for this target, so
                            // both branches share it.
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
                        }  // else backward edge, so do nothing

                        // The code following the branch continues in a new block, reached
                        // through the fake label.
                        cur.trueCase = trueLabel;
                        // The fall-through block starts at the branch's index, which is at least
                        // the index of the block it splits from.
                        cur = new PathNode();
                        cur.index = index;
                        mLabelMap.put(trueLabel, cur);
                        break;
                    }
                    case JSR:
                    case GOTO:
                    {
                        // Unconditional
                        if (!visited.containsKey(branchLabel))
                        {
                            cur.trueCase = branchLabel;
                            cur.falseCase = null;
                            if (!mLabelMap.containsKey(branchLabel))
                            {
                                mLabelMap.put(branchLabel, new PathNode());
                            }
                            cur = null;
                        } // else backward edge, so nothing is recorded
                    }
                }
            }
            else if (node instanceof Return || node instanceof Throw)
            {
                if (cur == null)
                {
                    continue;
                }
                // Terminate
                cur.trueCase = null;
                cur.falseCase = null;
                // Paths ending in a throw are excluded from the results, so they cannot veto a
                // member.
                cur.isThrow = node instanceof Throw;
                cur = null;
            }
            // Actually parse instructions
            else if (node instanceof ObjectMemberAssignment)
            {
                ObjectMemberAssignment assignment = (ObjectMemberAssignment)node;
                if (cur == null)
                {
                    continue;
                }
                // Only writes to self count. Writes to other objects are ignored.
                if (assignment.getObject() instanceof Self)
                {
                    // The symbol text keeps its first character here. scanInitializer strips it.
                    String symbol = assignment.getSymbol().toString();
                    cur.members.add(symbol);
                }
            }
            else if (node instanceof ExceptionInfo)
            {
                ExceptionInfo info = (ExceptionInfo)node;
                // Scanning resumes in the current block at the catch-end label. Instructions in
                // between belong to no block until a referenced label appears.
                if (cur != null)
                {
                    mLabelMap.put(info.getCatchEndLabel(), cur);
                }
                cur = null;
            }
            // Remember register contents, so array-style assignments on self can be resolved later.
            else if (node instanceof RegisterAssignment)
            {
                RegisterAssignment assignment = (RegisterAssignment)node;
                // Only primitive values and member accesses on self are remembered. These are
                // needed to resolve the self[:symbol] stores below.
                if ( assignment.getOperation() instanceof PrimitiveValue)
                {
                    mAssignments.put(assignment.getResult(), (PrimitiveValue)assignment.getOperation());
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
                ArrayAssignment assignment = (ArrayAssignment)node;
                PrimitiveValue obj = mAssignments.get(assignment.getObject());
                PrimitiveValue arrayIndex = mAssignments.get(assignment.getIndex());
                if (cur != null && obj instanceof Self && arrayIndex instanceof SymbolValue)
                {
                    // Covers stores of the form self[:name], which initialize the member named by
                    // the symbol.
                    cur.members.add(arrayIndex.toString());
                }
            }
            // The continue statements above skip this increment. Indices only need to grow in
            // operation order.
            index++;
        }
    }

    /**
     * Combines two sets of initialized members.
     * @param traversalState Members of the current node.
     * @param node2 Members collected along the path so far.
     * @return Set containing the members of both input sets.
     */
    private Set<String> merge(Set<String> traversalState, Set<String> node2)
    {
        // A fresh set keeps node member sets and recorded path results from aliasing each other.
        Set<String> result = new HashSet<>();
        result.addAll(traversalState);
        result.addAll(node2);
        return result;
    }

    /**
     * Traverse the tree, storing any fully-initialized members found in the process.
     * @param state Members initialized along the path so far.
     * @param cur Current node to traverse
     * @return Set containing the members initialized up to and including the current node.
     */
    private Set<String> traverseTree(Set<String> state, PathNode cur)
    {
        Set<String> result = merge(cur.members, state);
        if (cur.trueCase == null && cur.falseCase == null)
        {
            // End of a path: record its members unless it ends in a throw.
            if (!cur.isThrow)
            {
                // mResults is a set, so paths with equal member sets are recorded once. This does
                // not change the intersection.
                mResults.add(result);
            }
            return result;
        }
        if (cur.falseCase != null)
        {
            PathNode node = mLabelMap.get(cur.falseCase);
            // Only edges to a later index are followed, which drops loop back edges. Every forward
            // path is walked separately.
            if (node.index > cur.index)
            {
                traverseTree(result, node);
            }
        }
        // trueCase is always set when falseCase is, because BT/BF fill both.
        PathNode node = mLabelMap.get(cur.trueCase);
        if (node.index > cur.index)
        {
            traverseTree(result, node);
        }
        return result;
    }

    /**
     * Get the actual results from this visit. Since our scanner can parse different procedure
     * paths, this keeps the members found on all recorded paths.
     * @return Set of members that are found to be always initialized in a procedure.
     */
    private Set<String> mergeResults()
    {
        Set<String> result = new HashSet<>();
        // If no path was recorded, as when every path throws, nothing counts as initialized.
        if (mResults.size() > 0)
        {
            // Any member found on every path must appear in the first one, so the first set is
            // enough to check. For example, paths {a,b} and {a} give {a}.
            Set<String> source = mResults.iterator().next();
            for (String key : source)
            {
                if (isInitialized(key))
                {
                    result.add(key);
                }
            }
        }
        return result;
    }

    /**
     * Checks if the specified member is initialized by checking if all leaf nodes have the member.
     * @param var Member to check.
     * @return True if the member has been assigned along all recorded paths through a function, false otherwise.
     */
    private boolean isInitialized(String var)
    {
        boolean result = false;
        for (Set<String> terminal : mResults)
        {
            // A single path without the member is enough to reject it.
            result = terminal.contains(var);
            if (!result)
            {
                return false;
            }
        }
        return true;
    }
}
