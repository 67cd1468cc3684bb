/*
 * Describes a method object by its argument list and return type. The constructor builds a
 * Functiondef with the same signature, registers it as the "invoke" member and sets the parent id
 * to METHOD, so member lookups on the callback find that invoke. instanceOf compares arity, each
 * argument and the return type, and needs a YES at every step; it returns MAYBE against Any or
 * against a plain Method instance or class. Equality is judged only through the invoke
 * definitions, and setId renames invoke under the new id.
 */
package com.garmin.monkeybrains.compiler2.ir.types;

import com.garmin.monkeybrains.compiler2.ir.namespace.Classdef;
import com.garmin.monkeybrains.compiler2.ir.namespace.Functiondef;
import com.garmin.monkeybrains.compiler2.ir.namespace.NameTypePair;
import com.garmin.monkeybrains.compiler2.ir.namespace.Namespace;
import com.garmin.monkeybrains.compiler2.ir.namespace.NamespaceId;

import java.util.List;
import java.util.Properties;

/**
 * CallbackType represents an $::Toybox::Lang::Method. It is not a definition for a function, only
 * an object instance that has an "invoke" method.
 *
 */
public class CallbackType extends InterfaceType implements Type, Cycleable
{
    /**
     * Starts as METHOD; setId replaces it, and instanceOf later looks up the Method type by this
     * value.
     */
    private NamespaceId mId;
    private static final String INVOKE = "invoke";
    private final List<NameTypePair> mArguments;
    private final Type mReturnType;
    private final Properties mProps;
    private final Functiondef mInvoke;
    /**
     * Id of the function the callback was built from; null when it was built from a bare argument
     * list and return type.
     */
    private final NamespaceId mFunctionId;

    public CallbackType(Functiondef func)
    {
        this(func.getArguments(), func.getReturnType(), func.getId());
    }

    public CallbackType(List<NameTypePair> args, Type retType)
    {
        this(args, retType, null);
    }

    private CallbackType(List<NameTypePair> args, Type retType, NamespaceId functionId)
    {
        mId = NamespaceId.METHOD;
        mArguments = args;
        mReturnType = retType;
        mFunctionId = functionId;
        mProps = new Properties();
        // Invoke gets the same arguments and return type as the callback. Its id is METHOD_INVOKE
        // until setId renames it.
        mInvoke = new Functiondef(args, retType);
        mInvoke.setId(NamespaceId.METHOD_INVOKE);
        addValuedef(INVOKE, mInvoke);
        setParentId(NamespaceId.METHOD);
    }

    /**
     * An CallbackType is the same type if the arguments and return types are the same
     */
    @Override
    public QuantumResult instanceOf(Namespace namespace, Type x)
    {
        return instanceOf(namespace, x, false);
    }

    @Override
    public QuantumResult instanceOf(Namespace namespace, Type x, boolean makeCollectionsEqual)
    {
        return instanceOf(namespace, x, makeCollectionsEqual, null);
    }

    @Override
    public QuantumResult instanceOf(Namespace namespace, Type x, boolean makeCollectionsEqual, PolyType parent)
    {
        if (x instanceof Any) {
            // An Any target is only MAYBE, not YES, since its actual value may or may not be a
            // matching method.
            return QuantumResult.MAYBE;
        } else if (x instanceof CallbackType) {
            CallbackType that = (CallbackType) x;
            // Differing argument counts fail before any type is compared.
            if (mArguments.size() != that.mArguments.size()) {
                return QuantumResult.NO;
            }

            // check that all arguments are the same
            for (int i = 0; i < mArguments.size(); i++) {
                Type thisArg = mArguments.get(i).getType();
                Type thatArg = that.mArguments.get(i).getType();

                // Each argument must give YES; a MAYBE counts as failure here. For example, with
                // two arguments where the second gives MAYBE, the result is NO.
                if (thisArg.instanceOf(namespace, thatArg, makeCollectionsEqual, parent) != QuantumResult.YES) {
                    return QuantumResult.NO;
                }
            }

            // now check the return type
            if (mReturnType.instanceOf(namespace, that.mReturnType, makeCollectionsEqual, parent) != QuantumResult.YES) {
                return QuantumResult.NO;
            }

            // they are the same
            return QuantumResult.YES;
        } else if (x instanceof PolyType) {
            // Poly types decide the match themselves, given this callback.
            return ((PolyType) x).checkPolyType(namespace, this, makeCollectionsEqual);
        } else if (x instanceof ObjectInstance || x instanceof Classdef) {
            /*
             * don't succeed if they are both a Method, use the above logic
             * - an Objectinstance might be a Method, and if so, then we need to continue
             * - a class might be a Method, and if so we need to continue
             */
            Type methodType = namespace.find(mId);
            if (x.instanceOf(namespace, methodType) == QuantumResult.YES) {
                return QuantumResult.MAYBE;
            }
        }
        return QuantumResult.NO;
    }

    @Override
    public NamespaceId getId()
    {
        return mId;
    }

    @Override
    public void setId(NamespaceId id)
    {
        mId = id;
        // Invoke's id is derived from the new id with "invoke" appended, so it stays nested under
        // the callback.
        mInvoke.setId(NamespaceId.get(id, INVOKE));
    }

    public List<NameTypePair> getArguments()
    {
        return mArguments;
    }

    public Type getReturnType()
    {
        return mReturnType;
    }

    public NamespaceId getFunctionId()
    {
        return mFunctionId;
    }

    @Override
    public Properties getProperties()
    {
        return mProps;
    }

    @Override
    public String toString()
    {
        // Builds text of the form "($.Toybox.Lang.Method(a as T, b as U) as R)", putting the comma
        // only before the second and later arguments.
        StringBuilder base = new StringBuilder("(");
        base.append("$.Toybox.Lang.Method");
        base.append("(");
        boolean first = true;

        for (NameTypePair arg : mArguments) {
            if (first) {
                first = false;
            } else {
                base.append(", ");
            }

            base.append(arg.getName());
            base.append(" as ");
            base.append(arg.getType().toString());
        }

        base.append(") as ");
        base.append(mReturnType.toString());
        base.append(")");
        return base.toString();
    }

    @Override
    public String toStringFromPolyType(PolyType parent)
    {
        StringBuilder base = new StringBuilder("(");
        base.append("$.Toybox.Lang.Method");
        base.append("(");
        boolean first = true;

        for (NameTypePair arg : mArguments) {
            if (first) {
                first = false;
            } else {
                base.append(", ");
            }

            base.append(arg.getName());
            base.append(" as ");
            // Argument and return types are rendered through the poly helper with the given parent
            // instead of plain toString.
            base.append(PolyType.getTypeStringFromPolyType(arg.getType(), parent));
        }

        base.append(") as ");
        base.append(PolyType.getTypeStringFromPolyType(mReturnType, parent));
        base.append(")");
        return base.toString();
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj instanceof CallbackType) {
            CallbackType that = (CallbackType) obj;
            // Only the invoke definitions are compared; mFunctionId and mId do not take part.
            return mInvoke.equals(that.mInvoke);
        }
        return false;
    }

    @Override
    public boolean equalsFromPolyType(Type type, PolyType parent)
    {
        if (type instanceof CallbackType) {
            CallbackType that = (CallbackType) type;
            // Same comparison as equals, but with the poly parent passed to the invoke
            // definitions.
            return this.mInvoke.equalsFromPolyType(that.mInvoke, parent);
        }
        return false;
    }
}
