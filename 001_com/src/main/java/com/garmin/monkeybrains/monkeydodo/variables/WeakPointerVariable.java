/*
 * Wraps a weak-reference value whose liveness and target arrive through setDetails and become the
 * WeakPointerValue's children. A flag, true until childrenUpdated(true), tells callers whether
 * those details still need fetching.
 */
package com.garmin.monkeybrains.monkeydodo.variables;

import com.garmin.connectiq.common.communication.channels.app.debug.models.MonkeyCValue;
import com.garmin.connectiq.common.communication.channels.app.debug.models.MonkeyCVariable;
import com.garmin.monkeybrains.monkeydodo.values.WeakPointerValue;

import java.util.List;

public class WeakPointerVariable extends Variable {

    private boolean mNeedsChildrenUpdated = true;

    public WeakPointerVariable(final MonkeyCVariable monkeyCVariable) {
        super(monkeyCVariable);
    }

    /**
     * The cast holds because setValue always builds a WeakPointerValue.
     */
    public void setDetails(final boolean isAlive, final MonkeyCValue pointingAt) {
        ((WeakPointerValue) mValue).setDetails(isAlive, pointingAt);
    }

    @Override
    protected void setValue(final MonkeyCVariable monkeyCVariable) {
        mValue = new WeakPointerValue(monkeyCVariable.getValue());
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
        // Stores the inverse: true means the details are loaded, false marks them stale.
        mNeedsChildrenUpdated = !status;
    }

    @Override
    public List<Variable> getChildren() {
        return ((WeakPointerValue) mValue).getChildren();
    }
}
