package com.garmin.monkeybrains.compiler2.ir.expressions;

import com.garmin.monkeybrains.compiler2.ir.Replaceable;
import com.garmin.monkeybrains.compiler2.ir.namespace.NamespaceId;
import com.garmin.monkeybrains.compiler2.ir.values.PrimitiveValue;
import com.garmin.monkeybrains.compiler2.ir.values.RegisterValue;

import java.util.ArrayList;
import java.util.List;

/**
 * ImmutableValueAccess indicates that the object being accessed is not a native-mutable object like Array or Dictionary
 * which means that its value cannot be changed and its type is always its static type.
 *
 */
public class ImmutableValueAccess extends ObjectMemberAccess {
    /**
     * Constructor
     * @param object object on which the key is being accessed.
     * @param symbol the key being accessed.
     */
    public ImmutableValueAccess(RegisterValue object, PrimitiveValue symbol) {
        // Starts with no resolved module and a new empty searched list, so no two instances share
        // a list by default.
        this(object, symbol, null, new ArrayList<NamespaceId>());
    }

    /**
     * Constructor
     * @param object object on which the key is being accessed.
     * @param symbol the key being accessed.
     * @param id the id of the module this object access resolved to (null if not resolved at compile-time)
     * @param searchedIds the list of ids of modules that were searched
     */
    public ImmutableValueAccess(RegisterValue object, PrimitiveValue symbol, NamespaceId id, List<NamespaceId> searchedIds) {
        super(object, symbol, id, searchedIds);
    }

    @Override
    public String toString() {
        return super.toString();
    }

    @Override
    public Object clone() {
        // The searched list is passed on as is, so the clone shares the same list object with this
        // instance.
        return new ImmutableValueAccess(mObject, mSymbol, mModuleId, mSearchedModuleIds);
    }

    @Override
    public Replaceable cloneWithReplacement(RegisterValue replaceThis, RegisterValue withThat) {
        RegisterValue object = mObject;
        PrimitiveValue symbol = mSymbol;

        if (replaceThis.equals(object)) {
            object = withThat;
        }

        if (replaceThis.equals(symbol)) {
            symbol = withThat;
        }

        // Unlike the base class, replacement keeps the resolved module id and the searched list
        // here.
        return new ImmutableValueAccess(object, symbol, mModuleId, mSearchedModuleIds);
    }
}
