/*
 * Bitwise exclusive OR for the compile-time primitive operations. int and long operands are
 * combined bit by bit, and two booleans give true when they differ. Every other operand type, and
 * every boolean result from numbers or chars, is refused with PrimitiveOpsCompilerException.
 */
package com.garmin.monkeybrains.compiler.primitiveops;

public class BinaryXorPrimitiveOp extends PrimitiveOpBase {

    /**
     * A result bit is set where exactly one input has it: 12 (1100) ^ 10 (1010) gives 6 (0110). x
     * ^ x is 0, and x ^ 0 is x.
     */
    protected Integer evaluateArithmeticOp(Integer op1, Integer op2) throws PrimitiveOpsException, PrimitiveOpsCompilerException {
        return op1 ^ op2;
    }

    /**
     * Bitwise operators have no meaning on floating-point values, so the float and double forms
     * are refused.
     */
    protected Float evaluateArithmeticOp(Float op1, Float op2) throws PrimitiveOpsException, PrimitiveOpsCompilerException {
        throw new PrimitiveOpsCompilerException("The operator is undefined for the argument type(s) float, float");
    }

    /**
     * The same rule on 64-bit values, so x ^ -1 equals ~x.
     */
    protected Long evaluateArithmeticOp(Long op1, Long op2) throws PrimitiveOpsException, PrimitiveOpsCompilerException {
        return op1 ^ op2;
    }

    protected Double evaluateArithmeticOp(Double op1, Double op2) throws PrimitiveOpsException, PrimitiveOpsCompilerException {
        throw new PrimitiveOpsCompilerException("The operator is undefined for the argument type(s) double, double");
    }

    /**
     * The char and String forms are refused as well.
     */
    protected Character evaluateArithmeticOp(Character op1, Character op2) throws PrimitiveOpsException, PrimitiveOpsCompilerException {
        throw new PrimitiveOpsCompilerException("The operator is undefined for the argument type(s) char, char");
    }

    protected String evaluateArithmeticOp(String op1, String op2) throws PrimitiveOpsException, PrimitiveOpsCompilerException {
        throw new PrimitiveOpsCompilerException("The operator is undefined for the argument type(s) char, char");
    }

    /**
     * Boolean ^ is true only when the operands differ: true ^ false is true, true ^ true is false.
     */
    protected Boolean evaluateConditionalOp(Boolean op1, Boolean op2) throws PrimitiveOpsException, PrimitiveOpsCompilerException {
        return op1 ^ op2;
    }

    /**
     * An XOR of numbers or chars is never taken as a boolean result, so these five forms all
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
