package com.garmin.monkeybrains.compiler2.ir;

import com.garmin.monkeybrains.compiler2.ir.values.RegisterValue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Base of every IR node.  A node carries the registers it depends on, and is
 * identified by its IR text (toString): nodes parsed separately but written
 * the same are equal, hash alike and sort by that text.
 */
public abstract class BaseNode implements Comparable<BaseNode>, Cloneable {

    /**
     * Registers this node reads, in the order they were added.
     */
    protected List<RegisterValue> mDependencies = new ArrayList<>();

    public void addDependency(RegisterValue register) {
        mDependencies.add(register);
    }

    public List<RegisterValue> getDependencies() {
        return mDependencies;
    }

    /**
     * Returns a copy of this node reading the mapped registers in place of its
     * dependencies, or null when the node gives none (callers then use clone).
     */
    public BaseNode cloneWithDependencyReplacement(Map<RegisterValue, RegisterValue> dependencyMap) {
        return null;
    }

    /**
     * A shallow copy with its own dependency list.
     */
    @Override
    public Object clone() {
        try {
            BaseNode copy = (BaseNode) super.clone();
            copy.mDependencies = new ArrayList<>(mDependencies);
            return copy;
        } catch (CloneNotSupportedException ex) {
            throw new IllegalStateException(ex);
        }
    }

    @Override
    public int compareTo(BaseNode o) {
        return toString().compareTo(o.toString());
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof BaseNode)) {
            return false;
        }
        return toString().equals(obj.toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }
}
