/*
 * Holds one function of the compiler's intermediate representation: its name, its ordered
 * arguments, and the list of operations added through add. add routes each node by kind, so
 * register results, branches and the highest array register index are recorded as operations
 * arrive. A function built with a non-null method number is native, and for it getAddress packs
 * that number and the argument count into one integer. toString needs a name, so setFunctionInfo
 * or a naming constructor must run first. clone rebuilds the operation list through add, which
 * rebuilds the derived state as well.
 */
package com.garmin.monkeybrains.compiler2.ir;

import com.garmin.monkeybrains.compiler2.Compiler2;
import com.garmin.monkeybrains.compiler2.CompilerException;
import com.garmin.monkeybrains.compiler2.ir.assignment.MemoryAssignment;
import com.garmin.monkeybrains.compiler2.ir.assignment.RegisterAssignment;
import com.garmin.monkeybrains.compiler2.ir.creation.LocalDefinition;
import com.garmin.monkeybrains.compiler2.ir.flowcontrol.Branch;
import com.garmin.monkeybrains.compiler2.ir.flowcontrol.Label;
import com.garmin.monkeybrains.compiler2.ir.meta.LocalScopeInfo;
import com.garmin.monkeybrains.compiler2.ir.values.ArrayRegisterValue;
import com.garmin.monkeybrains.compiler2.ir.values.RegisterValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

public class Function {

    public static final int NATIVE_API_MAX_ARG_COUNT = 10;
    public static final int NATIVE_MAX_COUNT = 1024;
    public static final int NATIVE_MAX_ARG_COUNT = 64;

    public static final int FUNC_MAX_ARG_COUNT_V1 = 9;
    public static final int FUNC_MAX_ARG_COUNT_V2 = 254;
    public static final int FUNC_MAX_LOCALS_COUNT = 255;

    public static final String LABEL_END = "_func_end";

    /**
     * Null for ordinary functions; isNative and getAddress depend on it, and -1 marks a native
     * function that has no address.
     */
    private final Integer mNativeMethodNum;
    private final LinkedHashMap<String, LocalDefinition> mArguments;
    private final java.util.List<BaseNode> mOperations;
    private final List<Branch> mBranches;
    private String mFunctionName;
    private boolean mIsEmptyFunction;
    private int mCurArrayRegisterIndex;

    // Map containing the operation (value) that created each name (key)
    private final HashMap<RegisterValue, BaseNode> mNameMap;

    public Function(Integer nativeMethodNum) {
        this(nativeMethodNum, null, new LinkedHashMap<String, LocalDefinition>());
    }

    public Function(Integer nativeMethodNum, String functionName, LinkedHashMap<String, LocalDefinition> arguments) {
        this(nativeMethodNum, functionName, arguments, false);
    }

    public Function(Integer nativeMethodNum, String functionName, LinkedHashMap<String, LocalDefinition> arguments, boolean isEmptyFunction) {
        mNativeMethodNum = nativeMethodNum;
        mFunctionName = functionName;
        mArguments = arguments;
        mIsEmptyFunction = isEmptyFunction;
        // -1 means no array register has been seen yet; any index of 0 or more recorded by
        // addRegisterOperation replaces it.
        mCurArrayRegisterIndex = -1;
        mOperations = new ArrayList<>();
        mNameMap = new HashMap<>();
        mBranches = new ArrayList<>();
    }

    public boolean isNative() {
        return mNativeMethodNum != null;
    }

    public void setFunctionInfo(String functionName, List<String> arguments, String label) {
        this.mFunctionName = functionName;

        mArguments.clear();
        // For example, label "init" gives the end label "init_func_end", and every argument shares
        // this one scope.
        String endLabel = String.format("%s%s", label, LABEL_END);
        LocalScopeInfo localScope = new LocalScopeInfo(label, endLabel);

        // Earlier arguments were cleared above; a repeated name keeps its first position in the
        // LinkedHashMap but takes the last definition.
        for (String arg : arguments) {
            LocalDefinition local = new LocalDefinition(localScope, true);
            mArguments.put(arg, local);
        }
    }

    public String getFunctionName() {
        return mFunctionName;
    }

    public LinkedHashMap<String, LocalDefinition> getArguments() {
        return mArguments;
    }

    /**
     * The kinds are checked in this order and the first match wins; any other node is appended
     * with no bookkeeping. Every path returns true.
     */
    public boolean add(BaseNode node) {
        if (node instanceof Label) {
            return addLabel((Label)node);
        }
        else if (node instanceof MemoryAssignment) {
            return addMemoryAssignment((MemoryAssignment)node);
        }
        else if (node instanceof RegisterAssignment) {
            return addRegisterOperation((RegisterAssignment) node);
        }
        else if (node instanceof Branch) {
            return addBranch((Branch)node);
        }

        // Just add rest without checking anything
        mOperations.add(node);
        return true;
    }

    public boolean addLabel(Label label) {
        mOperations.add(label);
        return true;
    }

    public boolean addMemoryAssignment(MemoryAssignment assignment) {
        mOperations.add(assignment);
        return true;
    }

    public boolean addRegisterOperation(RegisterAssignment op) {
        RegisterValue result = op.getResult();

        // Update internal state
        if (result instanceof ArrayRegisterValue) {
            int index = ((ArrayRegisterValue) result).getIndex();
            if (index > mCurArrayRegisterIndex) {
                mCurArrayRegisterIndex = index;
            }
        }

        // Update our operation objects
        mNameMap.put(result, op.getOperation());

        // Add to the operations list
        mOperations.add(op);
        return true;
    }

    public boolean addBranch(Branch branch) {
        // Branches go into their own list and also keep their place in the ordered operations.
        mBranches.add(branch);
        mOperations.add(branch);
        return true;
    }

    public List<BaseNode> getOperations() {
        return mOperations;
    }

    public boolean isEmptyFunction() {
        // True when flagged, or when there are neither operations nor arguments, but never for a
        // native function.
        return (mIsEmptyFunction || (mOperations.isEmpty() && mArguments.isEmpty())) && !isNative();
    }

    public void setEmptyFunction() {
        mIsEmptyFunction = true; 
    }
    
    /**
     * Retrieve the most recently defined {name ==> operation} mapping
     */
    public HashMap<RegisterValue, BaseNode> getNameMap() {
        return mNameMap;
    }

    public Integer getAddress(Compiler2.BuildType buildType) {
        if (isNative()) {
            int address = 0;
            // The count is one more than the declared arguments. Example, API build: method 5 with
            // two arguments gives argCount 3 and 0x40000000 | 5 | 3<<16 = 0x40030005. Otherwise it
            // gives 0x60000000 | 5 | 3<<22 = 0x60C00005.
            int argCount = mArguments.size() + 1;

            if (mNativeMethodNum == -1) return null;

            if (buildType.isApiBuild()) {
                address |= 0x40000000;
                // The fields are combined with OR, so they stay separate only while the method
                // number fits below the shifted count.
                address |= mNativeMethodNum;
                address |= (argCount << 16);
            } else {
                address |= 0x60000000;
                address |= mNativeMethodNum;
                address |= (argCount << 22);
            }

            return address;
        }
        return null;
    }

    public int getArrayRegisterIndex() {
        return mCurArrayRegisterIndex;
    }

    public Function cloneSignature() {
        // Copies the name, the flag and the argument map object itself, with no operations, so
        // setFunctionInfo on either copy clears the other's arguments.
        return new Function(mNativeMethodNum, mFunctionName, mArguments, mIsEmptyFunction);
    }

    @Override
    public Function clone() {
        Function result = new Function(mNativeMethodNum, mFunctionName, mArguments, mIsEmptyFunction);
        for (BaseNode op : mOperations) {
            // Each cloned operation goes through add, so the name map, branch list and array
            // register index are rebuilt for the copy.
            result.add((BaseNode)op.clone());
        }
        return result;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();

        if (mFunctionName == null) {
            // Throws before anything is written when the function has no name.
            throw new CompilerException("Cannot generate unnamed function");
        }

        builder.append("function ");
        builder.append(mFunctionName);
        builder.append('(');

        boolean first = true;
        for (String arg : mArguments.keySet()) {
            if (first) {
                first = false;
            }
            else {
                builder.append(", ");
            }
            builder.append(arg);
        }

        builder.append(")\n{\n");

        // Output operations
        for (BaseNode op : mOperations) {
            // Labels print flush left with a colon; other operations are indented four spaces and
            // end with a semicolon, e.g. "function f(a, b)\n{\nL1:\n    op;\n}\n".
            if (op instanceof Label) {
                builder.append(op.toString());
                builder.append(":\n");
            }
            else {
                builder.append("    ");
                builder.append(op.toString());
                builder.append(";\n");
            }
        }

        builder.append("}\n");

        return builder.toString();
    }
}
