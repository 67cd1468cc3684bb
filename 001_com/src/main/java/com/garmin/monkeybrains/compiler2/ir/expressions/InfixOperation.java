package com.garmin.monkeybrains.compiler2.ir.expressions;

import com.garmin.connectiq.common.monkeyc.AssemblerOpcode;
import com.garmin.monkeybrains.compiler2.ir.BaseNode;
import com.garmin.monkeybrains.compiler2.ir.Replaceable;
import com.garmin.monkeybrains.compiler2.ir.values.PrimitiveValue;
import com.garmin.monkeybrains.compiler2.ir.values.RegisterValue;

import java.util.Map;

/**
 * Right now a simple assist class.  Does not resolve differences between infix operators and assembler operators.
 *
 */
public class InfixOperation extends BaseNode implements Replaceable {

    /**
     * All of the operations that are counted as InfixOperations and which assembler opcode they should map to.
     */
    public enum OperationType{
        /**
         * Each operation type carries the assembler opcode it is emitted as. Several types share
         * one opcode.
         */
        EQ(AssemblerOpcode.EQ),
        NE(AssemblerOpcode.NE),
        LT(AssemblerOpcode.LT),
        LTE(AssemblerOpcode.LTE),
        GT(AssemblerOpcode.GT),
        GTE(AssemblerOpcode.GTE),
        ADD(AssemblerOpcode.ADD),
        SUB(AssemblerOpcode.SUB),
        MUL(AssemblerOpcode.MUL),
        DIV(AssemblerOpcode.DIV),
        SHL(AssemblerOpcode.SHL),
        SHR(AssemblerOpcode.SHR),
        MOD(AssemblerOpcode.MOD),
        XOR(AssemblerOpcode.XOR),
        /**
         * Both COMPL and NOT emit INV.
         */
        COMPL(AssemblerOpcode.INV),
        NOT(AssemblerOpcode.INV),
        BITAND(AssemblerOpcode.AND),  // We don't actually differentiate between 'AND' and 'BITAND'... they are both AND
        AND(AssemblerOpcode.AND),
        BITOR(AssemblerOpcode.OR),  // We don't actually differentiate between 'BITOR' and 'OR'... they are both OR
        OR(AssemblerOpcode.OR),
        ISA(AssemblerOpcode.ISA),
        CANHAZPLZ(AssemblerOpcode.CANHAZPLZ);

        private final AssemblerOpcode mAssemblerOpcode;

        private OperationType(AssemblerOpcode asmOp) {
            mAssemblerOpcode = asmOp;
        }

        /**
         * Get the assembler opcode associated with this operation type, if any.
         *
         * @return the assemble opcode
         */
        public AssemblerOpcode getAssemblerOpcode() {
            return mAssemblerOpcode;
        }

        @Override
        public String toString() {
            // Text form is the lowercase enum name, e.g. ADD prints as "add". The exceptions are
            // CANHAZPLZ, which prints as "has", and ISA, which prints as "instanceof".
            if (this == OperationType.CANHAZPLZ) {
                return "has";
            } else if (this == OperationType.ISA) {
                return "instanceof";
            } else {
                return name().toLowerCase();
            }
        }
    }

    protected final PrimitiveValue mLeft;
    protected final PrimitiveValue mRight;
    protected final OperationType mOp;

    /**
     * Basic constructor
     */
    public InfixOperation(OperationType op, PrimitiveValue left, PrimitiveValue right) {
        super();
        mOp = op;
        mLeft = left;
        mRight = right;
        // Only register operands become dependencies; constant operands need no tracking.
        if (left instanceof RegisterValue) {
            this.addDependency((RegisterValue)left);
        }
        if (right instanceof RegisterValue) {
            this.addDependency((RegisterValue)right);
        }
    }

    /**
     * @return the left hand side of the infix operation
     */
    public PrimitiveValue getLeft() {
        return mLeft;
    }

    /**
     * @return the right hand side of the infix operation
     */
    public PrimitiveValue getRight() {
        return mRight;
    }

    /**
     * @return the type of of infix operation this is
     */
    public OperationType getOp() {
        return mOp;
    }

    @Override
    public String toString() {
        // Operands print in stored order; InfixCommutativeOperation overrides this to sort them.
        return mOp + " " + mLeft.toString() + " " + mRight.toString();
    }

    @Override
    public Object clone() {
        return new InfixOperation(mOp, mLeft, mRight);
    }

    @Override
    public Replaceable cloneWithReplacement(RegisterValue replaceThis, RegisterValue withThat) {
        PrimitiveValue left = mLeft;
        PrimitiveValue right = mRight;

        // The left and right checks are independent, so an operation like "add r r" gets both
        // sides replaced.
        if (replaceThis.equals(left)) {
            left = withThat;
        }

        if (replaceThis.equals(right)) {
            right = withThat;
        }

        return new InfixOperation(mOp, left, right);
    }

    @Override
    public InfixOperation cloneWithDependencyReplacement(Map<RegisterValue, RegisterValue> dependencyMap) {
        PrimitiveValue left = mLeft;
        PrimitiveValue right = mRight;

        if (dependencyMap.containsKey(left)) {
            left = dependencyMap.get(left);
        }

        if (dependencyMap.containsKey(right)) {
            right = dependencyMap.get(right);
        }

        // Always builds a plain InfixOperation, whatever subclass this instance is.
        return new InfixOperation(mOp, left, right);
    }
}
