/*
 * Supplies the less-than operator by overriding PrimitiveOpBase's evaluation hooks, one per
 * operand type. All six arithmetic hooks throw PrimitiveOpsCompilerException, because a comparison
 * cannot yield a number, char or string. The Boolean pair is rejected as well. The integer, float,
 * long, double and char conditional hooks return a Boolean from Java's own < on the unboxed
 * values.
 */
package com.garmin.monkeybrains.compiler.primitiveops;

public class LessThanPrimitiveOp extends PrimitiveOpBase {

    /**
     * No arithmetic hook returns a value. Whatever the operand pair, this operator ends in the
     * compiler exception when a numeric or text result is asked for.
     */
    @Override
    protected Integer evaluateArithmeticOp(Integer op1, Integer op2) throws PrimitiveOpsException, PrimitiveOpsCompilerException {
        throw new PrimitiveOpsCompilerException("The operator is undefined for the return type integer");
    }

    @Override
    protected Float evaluateArithmeticOp(Float op1, Float op2) throws PrimitiveOpsException, PrimitiveOpsCompilerException {
        throw new PrimitiveOpsCompilerException("The operator is undefined for the return type float");
    }

    @Override
    protected Long evaluateArithmeticOp(Long op1, Long op2) throws PrimitiveOpsException, PrimitiveOpsCompilerException {
        throw new PrimitiveOpsCompilerException("The operator is undefined for the return type long");
    }

    @Override
    protected Double evaluateArithmeticOp(Double op1, Double op2) throws PrimitiveOpsException, PrimitiveOpsCompilerException {
        throw new PrimitiveOpsCompilerException("The operator is undefined for the return type double");
    }

    @Override
    protected Character evaluateArithmeticOp(Character op1, Character op2) throws PrimitiveOpsException, PrimitiveOpsCompilerException {
        throw new PrimitiveOpsCompilerException("The operator is undefined for the return type char");
    }

    @Override
    protected String evaluateArithmeticOp(String op1, String op2) throws PrimitiveOpsException, PrimitiveOpsCompilerException {
        throw new PrimitiveOpsCompilerException("The operator is undefined for the return type char");
    }

    /**
     * Booleans have no ordering under this operator, so this pair is rejected rather than
     * compared.
     */
    @Override
    protected Boolean evaluateConditionalOp(Boolean op1, Boolean op2) throws PrimitiveOpsException, PrimitiveOpsCompilerException {
        throw new PrimitiveOpsCompilerException("The operator is undefined for the argument type(s) boolean, boolean");
    }

    /**
     * Both operands are unboxed before the comparison. A null operand therefore throws
     * NullPointerException, not PrimitiveOpsCompilerException.
     */
    @Override
    protected Boolean evaluateConditionalOp(Integer op1, Integer op2) throws PrimitiveOpsException, PrimitiveOpsCompilerException {
        return op1 < op2;
    }

    /**
     * With float operands, NaN on either side makes the result false. For example, NaN < 1.0f and
     * 1.0f < NaN both give false.
     */
    @Override
    protected Boolean evaluateConditionalOp(Float op1, Float op2) throws PrimitiveOpsException, PrimitiveOpsCompilerException {
        return op1 < op2;
    }

    @Override
    protected Boolean evaluateConditionalOp(Long op1, Long op2) throws PrimitiveOpsException, PrimitiveOpsCompilerException {
        return op1 < op2;
    }

    @Override
    protected Boolean evaluateConditionalOp(Double op1, Double op2) throws PrimitiveOpsException, PrimitiveOpsCompilerException {
        return op1 < op2;
    }

    /**
     * Characters compare by UTF-16 code unit. For example, 'A' (65) < 'a' (97) is true, so
     * uppercase letters order before lowercase ones.
     */
    @Override
    protected Boolean evaluateConditionalOp(Character op1, Character op2)
            throws PrimitiveOpsException, PrimitiveOpsCompilerException {
        return op1 < op2;
    }

}
