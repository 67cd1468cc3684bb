/*
 * Base type for debugger variables, each pairing a MonkeyCVariable with a Value. buildVariable
 * picks the subclass from the reported type, and each subclass builds its matching Value in
 * setValue. Child support defaults to none.
 */
package com.garmin.monkeybrains.monkeydodo.variables;

import com.garmin.connectiq.common.communication.channels.app.debug.models.MonkeyCVariable;
import com.garmin.monkeybrains.monkeydodo.values.Value;

import java.util.List;

public abstract class Variable {

    protected MonkeyCVariable mVariable;
    protected Value mValue;

    /**
     * INT and RESOURCEID share NumberVariable; any unlisted type gets a NotSupportedVariable
     * rather than an exception.
     */
    public static Variable buildVariable(final MonkeyCVariable monkeyCVariable) {
        switch (monkeyCVariable.getType()) {
            case OBJECT:
                return new ObjectVariable(monkeyCVariable);
            case ARRAY:
                return new ArrayVariable(monkeyCVariable);
            case HASH:
                return new DictionaryVariable(monkeyCVariable);
            case INT:
            case RESOURCEID:
                return new NumberVariable(monkeyCVariable);
            case FLOAT:
                return new FloatVariable(monkeyCVariable);
            case BOOLEAN:
                return new BooleanVariable(monkeyCVariable);
            case CHAR:
                return new CharVariable(monkeyCVariable);
            case NULL:
                return new NullVariable(monkeyCVariable);
            case STRING:
                return new StringVariable(monkeyCVariable);
            case LONG:
                return new LongVariable(monkeyCVariable);
            case DOUBLE:
                return new DoubleVariable(monkeyCVariable);
            case BYTE_ARRAY:
                return new ByteArrayVariable(monkeyCVariable);
            case SYMBOL:
                return new SymbolVariable(monkeyCVariable);
            case CLASSDEF:
                return new ClassDefVariable(monkeyCVariable);
            case WEAK_POINTER:
                return new WeakPointerVariable(monkeyCVariable);
            case RESOURCE:
                return new ResourceVariable(monkeyCVariable);
            case PRIMITIVE_MODULE:
                return new PrimitiveModuleVariable(monkeyCVariable);
            default:
                return new NotSupportedVariable(monkeyCVariable);
        }
    }

    public Variable(final MonkeyCVariable monkeyCVariable) {
        mVariable = monkeyCVariable;
        // setValue runs inside this constructor, before subclass field initializers run, so
        // overrides must only assign mValue and not read subclass fields.
        setValue(monkeyCVariable);
    }
    public MonkeyCVariable getMonkeyCVariable() {
        return mVariable;
    }

    protected abstract void setValue(final MonkeyCVariable monkeyCVariable);

    public Value getValue() {
        return mValue;
    }

    public boolean canHaveChildren() {
        return false;
    }
    public boolean childrenNeedUpdating() {
        return false;
    }
    public void childrenUpdated(boolean status) {}
    public List<Variable> getChildren() {
        return null;
    }

    /**
     * Compact form without spaces or type, e.g. a variable x showing 5 gives x=5.
     */
    public String getShortVariableString() {
        return mVariable.getName() + "=" + mValue.getValueString();
    }

    public String getLongVariableString() {
        return mVariable.getName() + " = " + mValue.getValueWithTypeString();
    }

    public String getVariableString() {
        return mVariable.getName() + " = " + mValue.getValueWithTypeString();
    }
}
