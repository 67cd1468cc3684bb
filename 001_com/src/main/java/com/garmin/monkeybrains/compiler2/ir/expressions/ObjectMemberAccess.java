package com.garmin.monkeybrains.compiler2.ir.expressions;

import com.garmin.monkeybrains.compiler2.ir.BaseNode;
import com.garmin.monkeybrains.compiler2.ir.Replaceable;
import com.garmin.monkeybrains.compiler2.ir.namespace.NamespaceId;
import com.garmin.monkeybrains.compiler2.ir.values.PrimitiveValue;
import com.garmin.monkeybrains.compiler2.ir.values.RegisterValue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * an object member access is an expression where an object's member is being accessed by either a key, symbol, or
 * index
 *
 */
public class ObjectMemberAccess extends BaseNode implements Replaceable {
    protected final RegisterValue mObject;
    protected final PrimitiveValue mSymbol;
    protected final NamespaceId mModuleId;
    protected final List<NamespaceId> mSearchedModuleIds;

    /**
     * Basic ObjectMemberAcces constructor
     * @param object object on which the key is being accessed.
     * @param symbol the key being accessed.
     */
    public ObjectMemberAccess(RegisterValue object, PrimitiveValue symbol) {
        // Gives each instance its own new, empty searched list.
        this(object, symbol, null, new ArrayList<NamespaceId>());
    }

    public ObjectMemberAccess(RegisterValue object, PrimitiveValue symbol, NamespaceId id, List<NamespaceId> searchedIds) {
        super();

        // The object is always a dependency; the symbol is one only when it is a register.
        this.addDependency(object);
        if (symbol instanceof RegisterValue) {
            this.addDependency((RegisterValue)symbol);
        }

        mObject = object;
        mSymbol = symbol;

        mModuleId = id;
        // The list is stored by reference, not copied, so the add below also changes the caller's
        // list.
        mSearchedModuleIds = searchedIds;

        // the resolved module counts as searched
        if (mModuleId != null) {
            // The resolved id is appended with no duplicate check. A list that already contains it
            // will hold it twice.
            mSearchedModuleIds.add(mModuleId);
        }
    }

    /**
     * @return the object value of this object member access
     */
    public RegisterValue getObject() {
        return mObject;
    }

    /**
     * @return the module ID of this object member, if it has one
     */
    public NamespaceId getModuleId() {
        return mModuleId;
    }

    /**
     * @return the list of searched module IDs for this object member access's symbol
     */
    public List<NamespaceId> getSearchedModuleIds() {
        return mSearchedModuleIds;
    }

    /**
     * @return the key with which this object member access is being accessed.
     */
    public PrimitiveValue getSymbol() {
        return mSymbol;
    }

    @Override
    public String toString() {
        return "getv " + mObject.toString() + " " + mSymbol.toString();
    }

    @Override
    public Object clone() {
        // Clone and both replacement methods go through the two-argument constructor. The copy
        // therefore has a null module id and an empty searched list.
        return new ObjectMemberAccess(mObject, mSymbol);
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

        return new ObjectMemberAccess(object, symbol);
    }

    @Override
    public ObjectMemberAccess cloneWithDependencyReplacement(Map<RegisterValue, RegisterValue> dependencyMap) {
        RegisterValue object = mObject;
        PrimitiveValue symbol = mSymbol;

        if (dependencyMap.containsKey(object)) {
            object = dependencyMap.get(object);
        }

        // Only a symbol equal to a key in the map is replaced.
        if (dependencyMap.containsKey(symbol)) {
            symbol = dependencyMap.get(symbol);
        }

        return new ObjectMemberAccess(object, symbol);
    }
}
