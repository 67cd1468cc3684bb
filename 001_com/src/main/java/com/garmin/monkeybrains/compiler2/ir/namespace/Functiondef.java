/*
 * Describes a function in the namespace: its ordered argument name and type pairs, return type,
 * compiled Function body, whether it belongs to a class or an interface, symbol aliases visible in
 * it, and the calls it makes for the call hierarchy. Other code fills it in after construction
 * through setFunctionInfo, setFunction, addAliases and addOutgoingCall. Equality looks only at the
 * types in the signature, and both signature forms are rendered by WriterUtils.
 */
package com.garmin.monkeybrains.compiler2.ir.namespace;

import com.garmin.monkeybrains.asm.values.Value;
import com.garmin.monkeybrains.compiler2.ir.Function;
import com.garmin.monkeybrains.compiler2.ir.types.Type;
import com.garmin.monkeybrains.compiler2.project.WriterUtils;
import com.garmin.monkeybrains.languageserver.project.MonkeyCSymbolContext;
import com.garmin.monkeybrains.languageserver.requests.CallHierarchyContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.lsp4j.SymbolKind;

public class Functiondef extends Valuedef {
    /**
     * Held as given, not copied, so the caller, this object and any clone all see the same list.
     */
    private final List<NameTypePair> mArguments;
    /**
     * Keyed by name; addAliases merges in new entries, replacing any with the same name.
     */
    private final Map<String, MonkeyCSymbolContext> mAliasMap;
    private Type mReturnType;
    private Function mFunction;
    /**
     * Set only through setFunctionInfo; hashCode falls back to it when the id is null.
     */
    private String mSymbol;
    private boolean mIsClassMember;
    private boolean mIsInterfaceFunc;
    /**
     * One entry per called id; a later call recorded for the same id replaces the earlier value
     * type.
     */
    private Map<NamespaceId, CallHierarchyContext.CallHierarchyValueType> mOutgoingCalls;

    public Functiondef(List<NameTypePair> args, Type returnType) {
        this(args, returnType, false);
    }

    public Functiondef(List<NameTypePair> args, Type returnType, boolean isInterfaceFunc) {
        mArguments = args;
        mReturnType = returnType;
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
        // Names in declaration order, in a new list on each call.
        List<String> arguments = new ArrayList<>();
        for (NameTypePair pair : mArguments) {
            arguments.add(pair.getName());
        }
        return arguments;
    }

    public Type getReturnType() {
        return mReturnType;
    }

    public void setReturnType(Type type) {
        mReturnType = type;
    }

    public void setFunctionInfo(boolean inClass, String symbol) {
        // The class flag decides whether getSignature renders the function as a class member.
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
        mAliasMap.putAll(aliasMap);
    }

    public MonkeyCSymbolContext getAlias(String name) {
        return mAliasMap.get(name);
    }

    public boolean isInterfaceFunc() {
        return mIsInterfaceFunc;
    }

    public String getMonkeyCSignature() {
        // Uses the same renderer as getSignature, but with the class-member flag off and without
        // links.
        return WriterUtils.getFunctionSignature(this,
                false,
                WriterUtils.Format.MARKDOWN_NO_LINKS);
    }

    // Records a function called by this function.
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
            Functiondef that = (Functiondef) obj;
            // Argument names and ids are ignored: two functions that each take one Number and
            // return Boolean are equal even when their names differ. After the counts match,
            // arguments are compared position by position and the first differing type returns
            // false.
            if (that.getReturnType().equals(getReturnType()) &&
                    getArguments().size() == that.getArguments().size()) {
                List<NameTypePair> thisArgs = getArguments();
                List<NameTypePair> thatArgs = that.getArguments();
                for (int i = 0; i < thisArgs.size(); i++) {
                    Type thisArgType = thisArgs.get(i).getType();
                    Type thatArgType = thatArgs.get(i).getType();
                    if (!thisArgType.equals(thatArgType)) {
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
        // The clone shares the argument list and return type, and getFunction must be non-null
        // here. The interface flag, the alias map and the outgoing calls are copied.
        Functiondef result =  new Functiondef(mArguments, mReturnType, mIsInterfaceFunc);
        result.addAliases(mAliasMap);
        // Copied into the clone's own map, so calls recorded later on either object don't show up
        // in the other.
        result.mOutgoingCalls.putAll(mOutgoingCalls);
        result.setFunctionInfo(mIsClassMember, mSymbol);
        result.setFunction(getFunction().clone());
        result.setId(mId);
        result.setVisibility(mVisibility);
        result.setProperties(mProperties);
        result.setDocumentation(mDocumentation);
        result.setMarkdownDocumentation(mMarkdownLink, mMarkdownDocumentation);
        // The static flag is carried over only when it is set on this function.
        if (mIsStatic) {
            result.setStatic();
        }
        return result;
    }

    @Override
    public String getSignature() {
        return WriterUtils.getFunctionSignature(this,
                mIsClassMember,
                WriterUtils.Format.MARKDOWN_LINKS);
    }

    @Override
    public int hashCode() {
        if (mId == null) {
            // Fall back to the symbol if the id is null.
            return mSymbol.hashCode();
        }
        return super.hashCode();
    }
}
