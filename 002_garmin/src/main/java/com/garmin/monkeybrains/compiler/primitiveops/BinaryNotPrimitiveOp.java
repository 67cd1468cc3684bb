/*
 * Bitwise complement for the compile-time primitive operations. It is unary, so each form takes
 * two operands but reads only the first. int and long values are inverted bit by bit. The float,
 * double, char and String forms and every boolean-returning form, boolean NOT included, throw
 * PrimitiveOpsCompilerException.
 */
package com.garmin.monkeybrains.compiler.primitiveops;

public class BinaryNotPrimitiveOp extends PrimitiveOpBase {
    /**
     * op2 is ignored. In two's complement ~x equals -x - 1, so ~5 is -6, ~0 is -1 and ~-1 is 0.
     */
    protected Integer evaluateArithmeticOp(Integer op1, Integer op2) throws PrimitiveOpsException, PrimitiveOpsCompilerException {
        return ~op1;
    }

    /**
     * Complement has no floating-point meaning, so the float and double forms are refused.
     */
    protected Float evaluateArithmeticOp(Float op1, Float op2) throws PrimitiveOpsException, PrimitiveOpsCompilerException {
        throw new PrimitiveOpsCompilerException("The operator is undefined for the argument type(s) float");
    }

    /**
     * The same rule on 64-bit values, so ~Long.MAX_VALUE is Long.MIN_VALUE.
     */
    protected Long evaluateArithmeticOp(Long op1, Long op2) throws PrimitiveOpsException, PrimitiveOpsCompilerException {
        return ~op1;
    }

    protected Double evaluateArithmeticOp(Double op1, Double op2) throws PrimitiveOpsException, PrimitiveOpsCompilerException {
        throw new PrimitiveOpsCompilerException("The operator is undefined for the argument type(s) double");
    }

    /**
     * The char and String forms are refused as well.
     */
    protected Character evaluateArithmeticOp(Character op1, Character op2) throws PrimitiveOpsException, PrimitiveOpsCompilerException {
        throw new PrimitiveOpsCompilerException("The operator is undefined for the argument type(s) char");
    }

    protected String evaluateArithmeticOp(String op1, String op2) throws PrimitiveOpsException, PrimitiveOpsCompilerException {
        throw new PrimitiveOpsCompilerException("The operator is undefined for the argument type(s) char");
    }

    /**
     * A boolean operand is refused here, so the complement is not applied as logical negation.
     */
    protected Boolean evaluateConditionalOp(Boolean op1, Boolean op2) throws PrimitiveOpsException, PrimitiveOpsCompilerException {
        throw new PrimitiveOpsCompilerException("The operator is undefined for the argument type(s) boolean");
    }

    /**
     * The complement of a number or char is never read as a boolean, so these five forms all
     * throw.
     */
    protected Boolean evaluateConditionalOp(Integer op1, Integer op2) throws PrimitiveOpsException, PrimitiveOpsCompilerException {
        throw new PrimitiveOpsCompilerException("The operator is undefined for the return type boolean");
    }

    protected Boolean evaluateConditionalOp(Float op1, Float op2) throws PrimitiveOpsException, PrimitiveOpsCompilerException {
        throw new PrimitiveOpsCompilerException("The operator is undefined for the return type boolean");
    }

    protected Boolean evaluateConditionalOp(Long op1, Long op2) throws PrimitiveOpsException, PrimitiveOpsCompilerException {
        throw new PrimitiveOpsCompilerException("The operator is undefined for the return type boolean");
    }

    protected Boolean evaluateConditionalOp(Double op1, Double op2) throws PrimitiveOpsException, PrimitiveOpsCompilerException {
        throw new PrimitiveOpsCompilerException("The operator is undefined for the return type boolean");
    }

    protected Boolean evaluateConditionalOp(Character op1, Character op2) throws PrimitiveOpsException, PrimitiveOpsCompilerException {
        throw new PrimitiveOpsCompilerException("The operator is undefined for the return type boolean");
    }
}
