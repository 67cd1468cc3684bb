/*
 * Records a function's signature (its argument name and type pairs and its return type) together
 * with its symbol, class-membership flag, compiled Function, name aliases and the outgoing calls
 * gathered for call hierarchy. Equality is structural: the return type and the argument types are
 * compared position by position. Any Cycleable type is compared through equalsFromPolyType, with
 * the PolyType parent passed down. Clones share the argument list and copy the Function, metadata
 * and static flag, but they start with empty alias and outgoing-call maps.
 */
package com.garmin.monkeybrains.compiler2.ir.namespace;

import com.garmin.monkeybrains.asm.values.Value;
import com.garmin.monkeybrains.compiler2.ir.Function;
import com.garmin.monkeybrains.compiler2.ir.types.Cycleable;
import com.garmin.monkeybrains.compiler2.ir.types.PolyType;
import com.garmin.monkeybrains.compiler2.ir.types.Type;
import com.garmin.monkeybrains.compiler2.project.WriterUtils;
import com.garmin.monkeybrains.languageserver.project.MonkeyCSymbolContext;
import com.garmin.monkeybrains.languageserver.requests.CallHierarchyContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.lsp4j.SymbolKind;

public class Functiondef extends Valuedef implements Cycleable {
    private final List<NameTypePair> mArguments;
    private final Map<String, MonkeyCSymbolContext> mAliasMap;
    private Type mReturnType;
    private Function mFunction;
    private String mSymbol;
    private boolean mIsClassMember;
    private boolean mIsInterfaceFunc;

    /**
     * Keyed by callee id; adding the same id again replaces its recorded value type.
     */
    private Map<NamespaceId, CallHierarchyContext.CallHierarchyValueType> mOutgoingCalls;

    public Functiondef(List<NameTypePair> args, Type returnType) {
        this(args, returnType, false);
    }

    public Functiondef(List<NameTypePair> args, Type returnType, boolean isInterfaceFunc) {
        // The caller's list is stored as given, not copied, so later changes to it show here.
        mArguments = args;
        mReturnType = returnType;
        // Every function definition uses this same def type id.
        mDefType = NamespaceId.parse("$.Toybox.Lang.Functiondef");
        mAliasMap = new HashMap<>();
        mIsClassMember = false;
        mIsInterfaceFunc = isInterfaceFunc;
        mOutgoingCalls = new HashMap<>();
    }

    public List<NameTypePair> getArguments() {
        return mArguments;
    }

    public List<String> getArgumentNames() {
        // Names come back in the order of the argument list.
        List<String> arguments = new ArrayList<>();
        for (NameTypePair pair : mArguments) {
            arguments.add(pair.getName());
        }
        return arguments;
    }

    public Type getReturnType() { return mReturnType; }

    public void setReturnType(Type type) {
        mReturnType = type;
    }

    /**
     * Class membership decides whether getSignature formats the function as a class member; the
     * symbol also backs hashCode when no id is set.
     */
    public void setFunctionInfo(boolean inClass, String symbol) {
        mIsClassMember = inClass;
        mSymbol = symbol;
    }

    public boolean isClassMember() {
        return mIsClassMember;
    }

    public void setFunction(Function function) {
        mFunction = function;
    }

    public Function getFunction() {
        return mFunction;
    }

    public String getSymbol() {
        return mSymbol;
    }

    public void addAliases(Map<String, MonkeyCSymbolContext> aliasMap) {
        // Entries in the given map replace existing aliases with the same name.
        mAliasMap.putAll(aliasMap);
    }

    public MonkeyCSymbolContext getAlias(String name) {
        return mAliasMap.get(name);
    }

    public boolean isInterfaceFunc() {
        return mIsInterfaceFunc;
    }

    public String getMonkeyCSignature() {
        // Unlike getSignature, this form has no links and never uses the class-member layout.
        return WriterUtils.getFunctionSignature(this, false, WriterUtils.Format.MARKDOWN_NO_LINKS);
    }

    public void addOutgoingCall(NamespaceId id, CallHierarchyContext.CallHierarchyValueType valueType) {
        mOutgoingCalls.put(id, valueType);
    }

    public Map<NamespaceId, CallHierarchyContext.CallHierarchyValueType> getOutgoingCalls() {
        return mOutgoingCalls;
    }

    @Override
    public Value.Type getValueType() {
        return Value.Type.METHOD;
    }

    @Override
    public SymbolKind getSymbolKind() {
        return SymbolKind.Function;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Functiondef) {
            return equalsFromPolyType((Functiondef)obj, null);
        }
        return false;
    }

    /**
     * Argument names are ignored: (a: Number) returning String equals (b: Number) returning
     * String, while a one-argument function and a two-argument function never match. Return types
     * are checked before arity, so with zero arguments on both sides only the return types decide.
     */
    @Override
    public boolean equalsFromPolyType(Type t, PolyType parent) {
        if (t instanceof Functiondef) {
            Functiondef that = (Functiondef)t;

            Type thisReturnType = getReturnType();
            if (thisReturnType instanceof Cycleable) {
                if (!((Cycleable)thisReturnType).equalsFromPolyType(that.getReturnType(), parent)) {
                    return false;
                }
            }
            else if (!that.getReturnType().equals(thisReturnType)) {
                return false;
            }

            if (getArguments().size() == that.getArguments().size()) {
                List<NameTypePair> thisArgs = getArguments();
                List<NameTypePair> thatArgs = that.getArguments();

                for (int i = 0; i < thisArgs.size(); i++) {
                    Type thisArgType = thisArgs.get(i).getType();
                    Type thatArgType = thatArgs.get(i).getType();

                    if (thisArgType instanceof Cycleable) {
                        if (!((Cycleable)thisArgType).equalsFromPolyType(thatArgType, parent)) {
                            return false;
                        }
                    }
                    else if (!thisArgType.equals(thatArgType)) {
                        return false;
                    }
                }

                return true;
            }
        }
        return false;
    }

    @Override
    public Valuedef clone() {
        // The constructor gives the copy fresh, empty alias and outgoing-call maps.
        Functiondef result = new Functiondef(mArguments, mReturnType, mIsInterfaceFunc);
        result.setFunctionInfo(mIsClassMember, mSymbol);
        result.setFunction(getFunction().clone());
        result.setId(mId);
        result.setVisibility(mVisibility);
        result.setProperties(mProperties);
        result.setDocumentation(mDocumentation);
        result.setMarkdownDocumentation(mMarkdownLink, mMarkdownDocumentation);
        if (mIsStatic) {
            result.setStatic();
        }

        return result;
    }

    @Override
    public String getSignature() {
        return WriterUtils.getFunctionSignature(this, mIsClassMember, WriterUtils.Format.MARKDOWN_LINKS);
    }

    @Override
    public int hashCode() {
        // Without an id, the hash comes from the symbol set through setFunctionInfo.
        if (mId == null) {
            return mSymbol.hashCode();
        }
        return super.hashCode();
    }

    @Override
    public String toStringFromPolyType(PolyType parent) {
        // The parent is ignored and plain toString is returned.
        return toString();
    }
}
