package com.garmin.monkeybrains.compiler2.ir.expressions;

import com.garmin.monkeybrains.compiler2.ir.BaseNode;
import com.garmin.monkeybrains.compiler2.ir.Replaceable;
import com.garmin.monkeybrains.compiler2.ir.namespace.NamespaceId;
import com.garmin.monkeybrains.compiler2.ir.values.PrimitiveValue;
import com.garmin.monkeybrains.compiler2.ir.values.RegisterValue;
import com.garmin.monkeybrains.compiler2.typechecker.SubstitutionVariable;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * IR node for reading a named member from an object, printed as "getv <object> <symbol>". The
 * module id and the searched-id list record which modules the lookup covered.
 */
public class ObjectMemberAccess extends BaseNode implements Replaceable, Substitutable {
    protected final RegisterValue mObject;
    protected final PrimitiveValue mSymbol;
    protected final NamespaceId mModuleId;
    protected final List<NamespaceId> mSearchedModuleIds;

    // Substitution variables of member variables tied to this access
    protected Set<SubstitutionVariable> mMemberVariables;

    /**
     * @param object The object whose member we are trying to access.
     * @param symbol The name of the member we are accessing.
     */
    public ObjectMemberAccess(RegisterValue object, PrimitiveValue symbol) {
        // A fresh mutable list is needed because the full constructor appends the module id to
        // whatever list it is given.
        this(object, symbol, null, new ArrayList<NamespaceId>());
    }

    /**
     * @param object The object whose member we are trying to access.
     * @param symbol The name of the member we are accessing.
     * @param id The module id, added to the searched ids when not null.
     * @param searchedIds The list of searched module ids.
     */
    public ObjectMemberAccess(RegisterValue object, PrimitiveValue symbol, NamespaceId id, List<NamespaceId> searchedIds) {
        // The object register is always a dependency; the symbol is one only when it is a register
        // rather than a constant.
        addDependency(object);
        if (symbol instanceof RegisterValue) {
            addDependency((RegisterValue) symbol);
        }

        mObject = object;
        mSymbol = symbol;
        mModuleId = id;
        mMemberVariables = new HashSet<SubstitutionVariable>();
        // The list is stored, not copied, and the module id is appended to the caller's list, so
        // one list shared by several accesses collects all of their ids.
        mSearchedModuleIds = searchedIds;

        if(mModuleId != null){
            mSearchedModuleIds.add(mModuleId);
        }
    }

    public RegisterValue getObject() {
        return mObject;
    }

    public NamespaceId getModuleId(){
        return mModuleId;
    }

    public List<NamespaceId> getSearchedModuleIds(){
        return mSearchedModuleIds;
    }

    public PrimitiveValue getSymbol() {
        return mSymbol;
    }

    @Override
    public void addMemberVariable(SubstitutionVariable var) {
        mMemberVariables.add(var);
    }

    @Override
    public Set<SubstitutionVariable> getMemberVariables() {
        return mMemberVariables;
    }

    @Override
    public String toString() {
        return "getv " + mObject.toString() + " " + mSymbol.toString();
    }

    @Override
    public Object clone() {
        // Copies use the two-argument constructor, so they have no module id, a new empty searched
        // list and an empty member-variable set.
        return new ObjectMemberAccess(mObject, mSymbol);
    }

    @Override
    public Replaceable cloneWithReplacement(RegisterValue replaceThis, RegisterValue withThat) {
        RegisterValue object = replaceThis.equals(mObject) ? withThat : mObject;
        PrimitiveValue symbol = replaceThis.equals(mSymbol) ? withThat : mSymbol;
        return new ObjectMemberAccess(object, symbol);
    }

    @Override
    public ObjectMemberAccess cloneWithDependencyReplacement(Map<RegisterValue,RegisterValue> dependencyMap){
        RegisterValue object = mObject;
        PrimitiveValue symbol = mSymbol;
        if(dependencyMap.containsKey(object)) {
            object = dependencyMap.get(object);
        }
        if(dependencyMap.containsKey(symbol)) {
            // Map values are registers, so a mapped symbol becomes a register symbol; an unmapped
            // one is kept.
            symbol = (PrimitiveValue)dependencyMap.get(symbol);
        }

        return new ObjectMemberAccess(object, symbol);
    }
}
