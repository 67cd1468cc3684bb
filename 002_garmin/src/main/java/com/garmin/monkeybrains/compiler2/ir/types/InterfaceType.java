/*
 * Describes a structural type as a set of named members, either an interface whose members must
 * match exactly or a has check that only needs them to exist. instanceOf resolves an instance to
 * its module or class, then looks each member up through the class chain with findMember, or
 * compares member maps directly against another interface. setId gives every member an id
 * qualified by the interface's id, and the string methods print the members in source-like form,
 * the PolyType-aware variant sending nested types through the enclosing PolyType.
 */
package com.garmin.monkeybrains.compiler2.ir.types;

import com.garmin.monkeybrains.compiler2.ir.namespace.Classdef;
import com.garmin.monkeybrains.compiler2.ir.namespace.Functiondef;
import com.garmin.monkeybrains.compiler2.ir.namespace.Moduledef;
import com.garmin.monkeybrains.compiler2.ir.namespace.NameTypePair;
import com.garmin.monkeybrains.compiler2.ir.namespace.Namespace;
import com.garmin.monkeybrains.compiler2.ir.namespace.NamespaceId;
import com.garmin.monkeybrains.compiler2.ir.namespace.Valuedef;
import com.garmin.monkeybrains.compiler2.ir.namespace.Variabledef;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class InterfaceType implements Type, Cycleable {
    /**
     * Format patterns for the string methods: members are concatenated inside the interface or has
     * braces, each ending in a semicolon and a space.
     */
    public static final String INTERFACE_PATTERN = "interface { %s}";
    public static final String HAS_PATTERN = "has { %s}";
    public static final String FUNCTION_PATTERN = "function %s(%s)%s; ";
    public static final String VAR_PATTERN = "var %s%s; ";
    public static final String ARG_PATTERN = "%s%s";

    /**
     * Keyed by member name in a HashMap, so printing order does not follow the order members were
     * added.
     */
    private final Map<String, Valuedef> mMembers = new HashMap<>();

    private NamespaceId mId;

    /**
     * True makes instanceOf against a module require only that each member exists there.
     */
    private boolean mIsHasCheck;

    private NamespaceId mParentId;

    private final Properties mProps = new Properties();

    public InterfaceType()
    {
        this(false);
    }

    /**
     * The id starts as UNKNOWN and the parent as OBJECT.
     */
    public InterfaceType(boolean isHasCheck)
    {
        mId = NamespaceId.UNKNOWN;
        mIsHasCheck = isHasCheck;
        setParentId(NamespaceId.OBJECT);
    }

    public void addValuedef(String name, Valuedef v)
    {
        mMembers.put(name, v);
    }

    public Valuedef getValuedef(String name) {
        return mMembers.get(name);
    }

    public Map<String, Valuedef> getMembers() {
        return mMembers;
    }

    public void addMembers(Map<String, Valuedef> members) {
        mMembers.putAll(members);
    }

    /**
     * Builds a new interface holding both member sets, with the argument's member winning on a
     * duplicate name; it is a has check only if both inputs are, its id and parent start from the
     * defaults, and the member objects are shared.
     */
    public InterfaceType merge(InterfaceType type) {
        InterfaceType result = new InterfaceType(type.isHasCheck() && isHasCheck());
        result.addMembers(getMembers());
        result.addMembers(type.getMembers());
        return result;
    }

    public NamespaceId getParentId()
    {
        return mParentId;
    }

    protected void setParentId(NamespaceId parentId)
    {
        mParentId = parentId;
    }

    /**
     * Looks key up in module, then walks superclasses through namespace.find while the module is a
     * class, stopping at Object or at a non-class module; null means no definition anywhere in
     * that chain.
     */
    private Valuedef findMember(String key, Moduledef module, Namespace namespace) {
        Valuedef result = null;
        while (result == null) {
            result = module.getMember(key);
            if (result != null) {
                // need to check that parameters and return type are all the same
                break;
            }
            else {
                if (module.getId().equals(NamespaceId.OBJECT)) {
                    break;
                }

                if (module instanceof Classdef) {
                    module = (Moduledef) namespace.find(((Classdef) module).getSuperClass());
                } else {
                    break;
                }
            }
        }
        return result;
    }

    /**
     * True when each member is defined in module's chain or module reports it as excluded; an
     * interface with no members always gives true.
     */
    public boolean instanceOfExcluded(Namespace namespace, Moduledef module) {
        for (String key : mMembers.keySet()) {
            Valuedef includedMember = findMember(key, module, namespace);
            if (includedMember == null && !module.hasExcludedMember(key, namespace)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public QuantumResult instanceOf(Namespace namespace, Type x) {
        return instanceOf(namespace, x, false);
    }

    @Override
    public QuantumResult instanceOf(Namespace namespace, Type x, boolean makeCollectionsEqual) {
        return instanceOf(namespace, x, makeCollectionsEqual, null);
    }

    @Override
    public QuantumResult instanceOf(Namespace namespace, Type x, boolean makeCollectionsEqual, PolyType parent) {
        // get to type
        if (x instanceof ObjectInstance || x instanceof WeakReferenceType) {
            // Instances and weak references are replaced by their definition; if the lookup finds
            // nothing, no branch below matches and the result is NO.
            NamespaceId id = x.getId();
            x = namespace.find(id);
        }
        if (x instanceof Moduledef) {
            // check that moduledef has all of my members
            Moduledef that = (Moduledef) x;
            // Only this interface's members are checked, so a class with extra members still
            // matches, and an interface with no members matches every module.
            for (String key : mMembers.keySet()) {
                Valuedef thisValue = mMembers.get(key);
                Valuedef thatValue = findMember(key, that, namespace);

                // In a has check a found member is accepted as is; otherwise, or when it is
                // missing, this member is compared with the found one, which is null when missing.
                if (!isHasCheck() || thatValue == null) {
                    if (!thisValue.equals(thatValue)) {
                        return QuantumResult.NO;
                    }
                }
            }

        } else if (x instanceof InterfaceType) {
            InterfaceType that = (InterfaceType) x;
            // Against another interface, its extra members are allowed and the has-check flags of
            // both sides are ignored; each of this interface's members must match the member of
            // the same name.
            for (String key : mMembers.keySet()) {
                Valuedef thisValue = mMembers.get(key);
                Valuedef thatValue = that.mMembers.get(key);
                // Cycleable members compare relative to parent; others use equals.
                if (thisValue instanceof Cycleable) {
                    if (!((Cycleable)thisValue).equalsFromPolyType(thatValue, parent)) {
                        return QuantumResult.NO;
                    }
                } else if (!thisValue.equals(thatValue)) {
                    return QuantumResult.NO;
                }
            }
        } else if (x instanceof Any) {
            return QuantumResult.MAYBE;
        } else if (x instanceof PolyType) {
            return ((PolyType) x).checkPolyType(namespace, this, makeCollectionsEqual);
        } else {
            return QuantumResult.NO;
        }
        // Reached only from the module and interface branches after every member passed.
        return QuantumResult.YES;
    }

    @Override
    public NamespaceId getId()
    {
        return mId;
    }

    @Override
    public void setId(NamespaceId id) {
        mId = id;
        // Members added after this call keep their own ids and are not renamed.
        setMemberIds(id);
    }

    /**
     * Each member gets the id NamespaceId.get(id, name), qualifying its name by the interface id.
     */
    public void setMemberIds(NamespaceId id) {
        for (String name : mMembers.keySet()) {
            Valuedef value = mMembers.get(name);
            value.setId(NamespaceId.get(id, name));
        }
    }

    public void setHasCheck() {
        mIsHasCheck = true;
    }

    public boolean isHasCheck() {
        return mIsHasCheck;
    }

    @Override
    public Properties getProperties() {
        return mProps;
    }

    /**
     * Types that are Any are left out, and members that are neither variables nor functions print
     * nothing; a var count typed T and a function f(a, b as T) returning T print as var count as
     * T; function f(a,b as T) as T; inside the braces.
     */
    @Override
    public String toString() {
        StringBuilder content = new StringBuilder();
        for (String name : mMembers.keySet()) {
            Valuedef value = mMembers.get(name);
            if (value instanceof Variabledef) {
                Variabledef var = (Variabledef) value;
                String type = "";
                if (!(var.getType() instanceof Any)) {
                    type = " as " + var.getType().toString();
                }
                content.append(String.format(VAR_PATTERN, name, type));
            }
            else if (value instanceof Functiondef) {
                Functiondef func = (Functiondef) value;
                boolean first = true;
                StringBuilder args = new StringBuilder();
                for (NameTypePair arg : func.getArguments()) {
                    if (first) {
                        first = false;
                    }
                    else {
                        args.append(',');
                    }

                    String type = "";
                    if (!(arg.getType() instanceof Any)) {
                        type = " as " + arg.getType().toString();
                    }

                    args.append(String.format(ARG_PATTERN, arg.getName(), type));
                }
                String returnType = "";
                if (!(func.getReturnType() instanceof Any)) {
                    returnType = " as " + func.getReturnType().toString();
                }
                content.append(String.format(FUNCTION_PATTERN, name, args.toString(), returnType));
            }
        }
        String pattern;
        if (isHasCheck()) {
            pattern = HAS_PATTERN;
        } else {
            pattern = INTERFACE_PATTERN;
        }

        return String.format(pattern, content.toString());
    }

    @Override
    public String toStringFromPolyType(PolyType parent) {
        StringBuilder content = new StringBuilder();
        for (String name : mMembers.keySet()) {
            Valuedef value = mMembers.get(name);
            if (value instanceof Variabledef) {
                Variabledef var = (Variabledef) value;
                String type = "";
                if (!(var.getType() instanceof Any)) {
                    Type varType = var.getType();
                    // Nested types go through PolyType with parent instead of their own toString;
                    // otherwise the output matches toString.
                    String varString = PolyType.getTypeStringFromPolyType(varType, parent);
                    type = " as " + varString;
                }
                content.append(String.format(VAR_PATTERN, name, type));
            }
            else if (value instanceof Functiondef) {
                Functiondef func = (Functiondef) value;
                boolean first = true;
                StringBuilder args = new StringBuilder();
                for (NameTypePair arg : func.getArguments()) {
                    if (first) {
                        first = false;
                    }
                    else {
                        args.append(',');
                    }

                    String type = "";
                    if (!(arg.getType() instanceof Any)) {
                        Type argType = arg.getType();
                        String argString = PolyType.getTypeStringFromPolyType(argType, parent);
                        type = " as " + argString;
                    }

                    args.append(String.format(ARG_PATTERN, arg.getName(), type));
                }
                String returnType = "";
                if (!(func.getReturnType() instanceof Any)) {
                    Type funcReturnType = func.getReturnType();
                    String funcReturnString = PolyType.getTypeStringFromPolyType(funcReturnType, parent);
                    returnType = " as " + funcReturnString;
                }
                content.append(String.format(FUNCTION_PATTERN, name, args.toString(), returnType));
            }
        }
        String pattern;
        if (isHasCheck()) {
            pattern = HAS_PATTERN;
        } else {
            pattern = INTERFACE_PATTERN;
        }

        return String.format(pattern, content.toString());
    }
    @Override
    public boolean equals(Object obj)
    {
        // Only the member maps are compared; the has-check flag, id and parent are ignored.
        if (obj instanceof InterfaceType) {
            InterfaceType that = (InterfaceType) obj;
            return mMembers.equals(that.mMembers);
        }
        return false;
    }

    @Override
    public boolean equalsFromPolyType(Type type, PolyType parent) {
        if (type instanceof InterfaceType) {
            InterfaceType that = (InterfaceType) type;
            // Equal size plus each key found on the other side means both have the same member
            // names.
            if (mMembers.size() != that.mMembers.size()) {
                return false;
            }

            for (Map.Entry<String, Valuedef> thisEntry : mMembers.entrySet())
            {
                String key = thisEntry.getKey();
                if (!that.mMembers.containsKey(key)) {
                    return false;
                }
                Valuedef thisValue = thisEntry.getValue();
                Valuedef thatValue = that.mMembers.get(key);

                // Cycleable members compare relative to parent, others with equals.
                if (thisValue instanceof Cycleable) {
                    if (!((Cycleable) thisValue).equalsFromPolyType(thatValue, parent)) {
                        return false;
                    }
                } else if (!thisValue.equals(thatValue)) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }
}
