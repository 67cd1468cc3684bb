/*
 * Wraps a dictionary value; setTableEntries passes key/value pairs to the DictionaryValue, which
 * provides the child variables. A flag, true until childrenUpdated(true), tells callers whether
 * entries still need fetching.
 */
package com.garmin.monkeybrains.monkeydodo.variables;

import com.garmin.connectiq.common.communication.channels.app.debug.models.MonkeyCValue;
import com.garmin.connectiq.common.communication.channels.app.debug.models.MonkeyCVariable;
import com.garmin.monkeybrains.monkeydodo.values.DictionaryValue;

import java.util.List;
import java.util.Map;

public class DictionaryVariable extends Variable {

    private boolean mNeedsChildrenUpdated = true;

    public DictionaryVariable(final MonkeyCVariable monkeyCVariable) {
        super(monkeyCVariable);
    }

    /**
     * The cast holds because setValue always builds a DictionaryValue.
     */
    public void setTableEntries(Map<MonkeyCValue, MonkeyCValue> table) {
        ((DictionaryValue) mValue).setTableEntries(table);
    }

    @Override
    protected void setValue(final MonkeyCVariable monkeyCVariable) {
        mValue = new DictionaryValue(monkeyCVariable.getValue());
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
        // Stores the inverse: true means the entries are loaded, false marks them stale.
        mNeedsChildrenUpdated = !status;
    }

    @Override
    public List<Variable> getChildren() {
        return ((DictionaryValue) mValue).getChildren();
    }
}
