/*
 * Marks a binary operation whose operands can be swapped without changing the result, so its
 * printed form is the same for either operand order.
 */
package com.garmin.monkeybrains.compiler2.ir.expressions;

import com.garmin.monkeybrains.compiler2.ir.Replaceable;
import com.garmin.monkeybrains.compiler2.ir.values.PrimitiveValue;
import com.garmin.monkeybrains.compiler2.ir.values.RegisterValue;

/**
 * An infix operation in which its operands are interchangeable produce the same result
 *
 */
public class InfixCommutativeOperation extends InfixOperation {
    public InfixCommutativeOperation(OperationType op, PrimitiveValue left, PrimitiveValue right) {
        super(op, left, right);
    }

    @Override
    public String toString() {
        // Operands print in compareTo order, lower first, so add r2 r1 and add r1 r2 render
        // identically and text comparisons treat them as one expression.
        if (mLeft.compareTo(mRight) <= 0) {
            return mOp + " " + mLeft + " " + mRight;
        } else {
            return mOp + " " + mRight + " " + mLeft;
        }
    }

    @Override
    public Object clone() {
        return new InfixCommutativeOperation(mOp, mLeft, mRight);
    }

    @Override
    public Replaceable cloneWithReplacement(RegisterValue replaceThis, RegisterValue withThat) {
        PrimitiveValue left = mLeft, right = mRight;

        // Both sides are checked independently, so x op x becomes y op y.
        if (replaceThis.equals(left)) {
            left = withThat;
        }
        if (replaceThis.equals(right)) {
            right = withThat;
        }

        return new InfixCommutativeOperation(mOp, left, right);
    }

}
