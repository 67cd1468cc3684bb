/*
 * Wraps an array value whose element variables come from ArrayValue. A flag records whether those
 * elements still need fetching; it starts true and childrenUpdated(true) clears it.
 */
package com.garmin.monkeybrains.monkeydodo.variables;

import com.garmin.connectiq.common.communication.channels.app.debug.models.MonkeyCValue;
import com.garmin.connectiq.common.communication.channels.app.debug.models.MonkeyCVariable;
import com.garmin.monkeybrains.monkeydodo.values.ArrayValue;

import java.util.List;

public class ArrayVariable extends Variable {

    private boolean mNeedsChildrenUpdated = true;

    public ArrayVariable(final MonkeyCVariable monkeyCVariable) {
        super(monkeyCVariable);
    }

    /**
     * The cast holds because setValue always builds an ArrayValue.
     */
    public void setChildren(final List<MonkeyCValue> children) {
        ((ArrayValue) mValue).setChildren(children);
    }

    @Override
    protected void setValue(final MonkeyCVariable monkeyCVariable) {
        mValue = new ArrayValue(monkeyCVariable.getValue());
    }

    @Override
    public boolean canHaveChildren() {
        return true;
    }
    @Override
    public boolean childrenNeedUpdating() {
        return mNeedsChildrenUpdated;
    }
    @Override
    public void childrenUpdated(boolean status) {
        // Stores the inverse: passing true marks children as loaded, false marks them stale again.
        mNeedsChildrenUpdated = !status;
    }
    @Override
    public List<Variable> getChildren() {
        return ((ArrayValue) mValue).getChildren();
    }
}
