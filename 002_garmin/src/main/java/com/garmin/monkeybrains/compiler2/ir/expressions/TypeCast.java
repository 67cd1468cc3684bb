/*
 * Represents an IR cast of a value, printed as "as value target". The target is either a plain
 * Type or a TypeCastExpression: each constructor sets one of them and leaves the other null, and
 * hasCastExpression chooses between them when printing and cloning. A register operand is recorded
 * as a dependency. Symbol info entries are queued in insertion order, and each clone method builds
 * a new node with the same target and an empty symbol-info queue.
 */
package com.garmin.monkeybrains.compiler2.ir.expressions;

import com.garmin.monkeybrains.compiler2.ir.BaseNode;
import com.garmin.monkeybrains.compiler2.ir.Replaceable;
import com.garmin.monkeybrains.compiler2.ir.SymbolInfoTypes;
import com.garmin.monkeybrains.compiler2.ir.meta.SymbolInfo;
import com.garmin.monkeybrains.compiler2.ir.types.InterfaceType;
import com.garmin.monkeybrains.compiler2.ir.types.Type;
import com.garmin.monkeybrains.compiler2.ir.values.PrimitiveValue;
import com.garmin.monkeybrains.compiler2.ir.values.RegisterValue;
import com.garmin.monkeybrains.compiler2.ir.visitors.typeexpr.TypeCastExpression;
import com.garmin.monkeybrains.compiler2.project.WriterUtils;

import java.util.Deque;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

public class TypeCast extends BaseNode implements Replaceable, SymbolInfoTypes {
    private final PrimitiveValue mValue;
    private final Type mType;
    private final TypeCastExpression mExpr;
    private Deque<SymbolInfo> mSymbolInfo;

    public TypeCast(PrimitiveValue value, Type type) {
        mValue = value;
        // Only a register operand is tracked as a dependency; a constant value adds none.
        if (mValue instanceof RegisterValue) {
            addDependency((RegisterValue) mValue);
        }
        mType = type;
        mExpr = null;
        mSymbolInfo = new LinkedList<SymbolInfo>();
    }

    public TypeCast(PrimitiveValue value, TypeCastExpression expr) {
        mValue = value;
        if (mValue instanceof RegisterValue) {
            addDependency((RegisterValue) mValue);
        }
        mType = null;
        mExpr = expr;
        mSymbolInfo = new LinkedList<SymbolInfo>();
    }

    public Type getType() {
        return mType;
    }

    public PrimitiveValue getValue() {
        return mValue;
    }

    public TypeCastExpression getCastExpression() {
        return mExpr;
    }

    public boolean hasCastExpression() {
        return mExpr != null;
    }

    /**
     * Gives true only for a cast expression in which every extracted type is an InterfaceType
     * flagged as a has-check. A single other type, or a plain Type target, gives false, while an
     * empty extracted set gives true because the loop never runs.
     */
    public boolean isHasCheck() {
        if (hasCastExpression()) {
            Set<Type> types = mExpr.extractTypes();
            for (Type type : types) {
                if (!(type instanceof InterfaceType) || !((InterfaceType)type).isHasCheck()) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public void addSymbolInfo(SymbolInfo info) {
        // Entries are appended at the tail, so getSymbolInfo yields them oldest first.
        mSymbolInfo.add(info);
    }

    @Override
    public Deque<SymbolInfo> getSymbolInfo() {
        return mSymbolInfo;
    }

    @Override
    public String toString() {
        return "as " + mValue.toString() + " " + (hasCastExpression() ? mExpr.toString() :
            WriterUtils.getTypeName(mType, WriterUtils.Format.MIR));
    }

    @Override
    public Replaceable cloneWithReplacement(RegisterValue replaceThis, RegisterValue withThat) {
        RegisterValue value = mValue.equals(replaceThis) ? withThat : (RegisterValue)mValue;
        if (hasCastExpression()) {
            return new TypeCast(value, mExpr);
        } else {
            return new TypeCast(value, mType);
        }
    }

    @Override
    public Object clone() {
        if (hasCastExpression()) {
            return new TypeCast(mValue, mExpr);
        } else {
            return new TypeCast(mValue, mType);
        }
    }

    @Override
    public TypeCast cloneWithDependencyReplacement(Map<RegisterValue,RegisterValue> dependencyMap){
        // Unlike the other clone methods, this one returns null when the operand is not a key in
        // the map, so callers must check for null.
        if (dependencyMap.containsKey(mValue)) {
            RegisterValue updatedValue = dependencyMap.get(mValue);
            if (hasCastExpression()) {
                return new TypeCast(updatedValue, mExpr);
            } else {
                return new TypeCast(updatedValue, mType);
            }
        }
        return null;
    }
}
