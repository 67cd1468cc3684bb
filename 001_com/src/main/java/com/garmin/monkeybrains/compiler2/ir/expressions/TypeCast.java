package com.garmin.monkeybrains.compiler2.ir.expressions;

import com.garmin.monkeybrains.compiler2.ir.BaseNode;
import com.garmin.monkeybrains.compiler2.ir.Replaceable;
import com.garmin.monkeybrains.compiler2.ir.SymbolInfoTypes;
import com.garmin.monkeybrains.compiler2.ir.meta.SymbolInfo;
import com.garmin.monkeybrains.compiler2.ir.types.Type;
import com.garmin.monkeybrains.compiler2.ir.values.PrimitiveValue;
import com.garmin.monkeybrains.compiler2.ir.values.RegisterValue;
import com.garmin.monkeybrains.compiler2.ir.visitors.typeexpr.TypeCastExpression;
import com.garmin.monkeybrains.compiler2.project.WriterUtils;

import java.util.Deque;
import java.util.LinkedList;
import java.util.Map;

/**
 * expression that represents an implicit or explicit type cast
 *
 */
public class TypeCast extends BaseNode implements Replaceable, SymbolInfoTypes {
    /**
     * Exactly one of mType and mExpr is set, depending on the constructor used; hasCastExpression
     * tells which.
     */
    private final PrimitiveValue mValue;
    private final Type mType;
    private final TypeCastExpression mExpr;
    /**
     * Symbol info keeps insertion order. It is not carried over by clone or either replacement
     * method.
     */
    private Deque<SymbolInfo> mSymbolInfo;

    /**
     * Create a typecast expression for a given value to the given type
     * @param value the value to typecast
     * @param type the type to which to cast it
     */
    public TypeCast(PrimitiveValue value, Type type) {
        mValue = value;
        if (mValue instanceof RegisterValue) {
            this.addDependency((RegisterValue)mValue);
        }
        mType = type;
        // A null expression marks this as the resolved-type form.
        mExpr = null;
        mSymbolInfo = new LinkedList<SymbolInfo>();
    }

    /**
     * Create a type cast expression for a given value to the given type cast expression; will be resolved later
     * @param value the value to typecast
     * @param expr the type cast expression to which to cast it
     */
    public TypeCast(PrimitiveValue value, TypeCastExpression expr) {
        mValue = value;
        if( mValue instanceof RegisterValue) {
            this.addDependency( (RegisterValue)mValue );
        }
        // A null type marks this as the form still to be resolved from mExpr.
        mType = null;
        mExpr = expr;
        mSymbolInfo = new LinkedList<SymbolInfo>();
    }

    /**
     * @return the type to which the value is being cast
     */
    public Type getType() {
        return mType;
    }

    /**
     * @return the value being cast
     */
    public PrimitiveValue getValue() {
        return mValue;
    }

    /**
     * @return the type cast expression
     */
    public TypeCastExpression getCastExpression() {
        return mExpr;
    }

    public boolean hasCastExpression() {
        return mExpr != null;
    }

    @Override
    public void addSymbolInfo(SymbolInfo info) {
        mSymbolInfo.add(info);
    }

    @Override
    public Deque<SymbolInfo> getSymbolInfo() {
        return mSymbolInfo;
    }

    @Override
    public String toString() {
        // Prints the cast expression when one is present; otherwise it prints the type name in MIR
        // format.
        return "as " + mValue.toString() + " " + (hasCastExpression() ? mExpr.toString() :  WriterUtils.getTypeName(mType, WriterUtils.Format.MIR));
    }

    @Override
    public Replaceable cloneWithReplacement(RegisterValue replaceThis, RegisterValue withThat) {
        PrimitiveValue value = mValue;

        // The check is called on mValue, so mValue must be non-null.
        if (mValue.equals(replaceThis)) {
            value = withThat;
        }

        // Keeps whichever form this cast was built with, so an unresolved cast stays unresolved.
        if (hasCastExpression()) {
            return new TypeCast(value, mExpr);
        } else {
            return new TypeCast(value, mType);
        }
    }

    @Override
    public Object clone() {
        // A clone starts with empty symbol info.
        if (hasCastExpression()) {
            return new TypeCast(mValue, mExpr);
        } else {
            return new TypeCast(mValue, mType);
        }
    }

    @Override
    public TypeCast cloneWithDependencyReplacement(Map<RegisterValue, RegisterValue> dependencyMap) {
        if (dependencyMap.containsKey(mValue)) {
            RegisterValue updatedValue = dependencyMap.get(mValue);
            if (hasCastExpression()) {
                return new TypeCast(updatedValue, mExpr);
            } else {
                return new TypeCast(updatedValue, mType);
            }
        }

        // Returns null when the value has no mapping; only the value can be remapped.
        return null;
    }
}
