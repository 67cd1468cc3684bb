package com.garmin.monkeybrains.compiler2.ir.flowcontrol;

import com.garmin.monkeybrains.compiler2.ir.BaseNode;
import com.garmin.monkeybrains.compiler2.ir.Replaceable;
import com.garmin.monkeybrains.compiler2.ir.values.RegisterValue;

import java.util.HashMap;
import java.util.Map;

/**
 * IR node representing a special phi opcode, which is used to perform SSA-style
 * value injections depending on control flow.  Example syntax:
 *
 * <pre>
 *      phi [%8 @beginFor_28] [%21 @incr_29] [ 0 @before_28]
 * </pre>
 */
public class Phi extends BaseNode implements Replaceable {

    /**
     * Keyed by register, so each register can stand for only one incoming path. The iteration
     * order is whatever the supplied map gives.
     */
    private final Map<RegisterValue, Label> mDependencyMap;
    private final Label mEndLabel;


    public Phi(Map<RegisterValue, Label> dependencies, Label endLabel) {
        this.mDependencyMap = dependencies;
        this.mEndLabel = endLabel;
        // Every incoming register becomes a dependency of the phi.
        for (RegisterValue reg : dependencies.keySet()) {
            addDependency(reg);
        }
    }

    /**
     * Return a map of register to label.  The label indicates the control flow
     * path and the register is the value that is used in that case.  In the
     * following example, %8 is the register to use if control flow last passed
     * through beginFor:
     *
     * <pre>
     *      phi [%8 @beginFor_28] [%21 @incr_29] [ 0 @before_28]
     * </pre>
     */
    public Map<RegisterValue, Label> getRegisterToLabelMapping() {
        return mDependencyMap;
    }

    /**
     * Get the endLabel of the code control structure that the Phi is
     * associated with.
     */
    public Label getEndLabel() {
        return mEndLabel;
    }

    /**
     * Get the beginning label of the Phi, or null if none ends in "_begin".
     */
    public Label getBeginLabel() {
        // If several labels end in "_begin", the first one in map iteration order is returned.
        for (Label l : mDependencyMap.values()) {
            if (l.getName().endsWith("_begin")) {
                return l;
            }
        }
        return null;
    }

    /**
     * Returns true if the phi represents an AND operation and false
     * if it's an OR operation.
     */
    public boolean isAndOperation() {
        // If there's only 3 dependencies, it's a ternary
        if (mDependencies.size() == 3) {
            // A ternary also returns false, so a false result alone does not tell OR from ternary.
            return false;
        }

        // Return true if the phi points to the "true" label.
        for (Label l : mDependencyMap.values()) {
            if (l.getName().endsWith("_true")) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("phi ");
        // Entries print in map iteration order, and the output keeps a trailing space after the
        // last one.
        for (RegisterValue r : mDependencyMap.keySet()) {
            Label l = mDependencyMap.get(r);
            sb.append('[');
            sb.append(r.toString());
            sb.append(" @");
            sb.append(l.getName());
            sb.append("] ");
        }
        return sb.toString();
    }

    @Override
    public Object clone() {
        // Clone the map
        Map<RegisterValue, Label> newMap = new HashMap<>();
        // Unlike the other nodes here, the registers and labels are cloned. mEndLabel is still
        // shared.
        for (RegisterValue r : mDependencyMap.keySet()) {
            Label l = mDependencyMap.get(r);
            newMap.put((RegisterValue) r.clone(), (Label) l.clone());
        }
        return new Phi(newMap, mEndLabel);
    }

    @Override
    public Replaceable cloneWithReplacement(RegisterValue replaceThis, RegisterValue withThat) {
        // Clone the map, replacing the old register value with the new one
        Map<RegisterValue, Label> newMap = new HashMap<>();
        for (RegisterValue r : mDependencyMap.keySet()) {
            Label l = mDependencyMap.get(r);
            // If withThat is already a key, the two entries merge into one. The label put last, in
            // iteration order, wins.
            if (r.equals(replaceThis)) {
                newMap.put(withThat, l);
            } else {
                newMap.put(r, l);
            }
        }
        return new Phi(newMap, mEndLabel);
    }

    @Override
    public Phi cloneWithDependencyReplacement(Map<RegisterValue, RegisterValue> dependencyMap) {
        // Use the new register values in the replacement mapping
        HashMap<RegisterValue, Label> newMap = new HashMap<>();
        for (RegisterValue key : mDependencyMap.keySet()) {
            RegisterValue target = dependencyMap.containsKey(key) ? dependencyMap.get(key) : key;
            newMap.put(target, mDependencyMap.get(key));
        }
        return new Phi(newMap, mEndLabel);
    }
}
