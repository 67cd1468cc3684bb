/*
 * Renders a Monkey C PrimitiveModule by its symbol name once setModuleSymbolName supplies it, and
 * by its raw value in hex before that.
 */
package com.garmin.monkeybrains.monkeydodo.values;

import com.garmin.connectiq.common.communication.channels.app.debug.models.MonkeyCValue;

/**
 * Represents a Monkey C PrimitiveModule.
 */
public class PrimitiveModuleValue extends Value {

    /**
     * Null until set; setting null brings back the hex fallback.
     */
    private String mModuleSymbolName = null;

    public PrimitiveModuleValue(MonkeyCValue value) {
        super(value);
    }

    public void setModuleSymbolName(String name) {
        mModuleSymbolName = name;
    }

    @Override
    public String getTypeString() {
        return "Lang.PrimitiveModule";
    }

    @Override
    public String getValueString() {
        if (mModuleSymbolName != null) {
            return mModuleSymbolName;
        }
        // Without a name, the raw integer is shown in hex, e.g. 32 gives <0x20>.
        return "<0x" + Integer.toHexString((int) mValue.getValue()) + ">";
    }

    @Override
    public String getValueWithTypeString() {
        return getValueString() + " (" + getTypeString() + ")";
    }

    @Override
    public String getValueJsonString(boolean shownInHex) {
        // Same text as getValueWithTypeString; shownInHex has no effect.
        return getValueString() + " (" + getTypeString() + ")";
    }
}
