/*
 * Wraps an object value; setDetails passes its field details to the ObjectValue, which provides
 * the child variables. A flag, true until childrenUpdated(true), tells callers whether those
 * fields still need fetching.
 */
package com.garmin.monkeybrains.monkeydodo.variables;

import com.garmin.connectiq.common.communication.channels.app.debug.models.MonkeyCVariable;
import com.garmin.monkeybrains.monkeydodo.values.ObjectValue;

import java.util.List;

public class ObjectVariable extends Variable {

    private boolean mNeedsChildrenUpdated = true;

    public ObjectVariable(final MonkeyCVariable monkeyCVariable) {
        super(monkeyCVariable);
    }

    /**
     * The cast holds because setValue always builds an ObjectValue.
     */
    public void setDetails(final List<ObjectValue.ObjectValueDetails> objectDetails) {
        ((ObjectValue) mValue).setObjectDetails(objectDetails);
    }

    @Override
    protected void setValue(final MonkeyCVariable monkeyCVariable) {
        mValue = new ObjectValue(monkeyCVariable.getValue());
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
        // Stores the inverse: true means the fields are loaded, false marks them stale.
        mNeedsChildrenUpdated = !status;
    }
    @Override
    public List<Variable> getChildren() {
        return ((ObjectValue) mValue).getChildren();
    }
}
