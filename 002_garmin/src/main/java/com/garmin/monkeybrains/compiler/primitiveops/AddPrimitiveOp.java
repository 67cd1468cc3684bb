/*
 * Gives the result of addition for each operand type. Numbers are summed with Java's own rules,
 * chars are combined by code, and strings are joined. Every boolean-returning form refuses by
 * throwing PrimitiveOpsCompilerException.
 */
package com.garmin.monkeybrains.compiler.primitiveops;

public class AddPrimitiveOp extends PrimitiveOpBase {

    /**
     * int addition wraps on overflow, so Integer.MAX_VALUE + 1 gives Integer.MIN_VALUE. Unboxing a
     * null operand throws NullPointerException.
     */
    protected Integer evaluateArithmeticOp(Integer op1, Integer op2) throws PrimitiveOpsException, PrimitiveOpsCompilerException {
        return op1 + op2;
    }

    /**
     * Float sums follow IEEE rules, so an overflow yields Infinity rather than an exception.
     */
    protected Float evaluateArithmeticOp(Float op1, Float op2) throws PrimitiveOpsException, PrimitiveOpsCompilerException {
        return op1 + op2;
    }

    /**
     * long addition wraps the same way at Long.MAX_VALUE.
     */
    protected Long evaluateArithmeticOp(Long op1, Long op2) throws PrimitiveOpsException, PrimitiveOpsCompilerException {
        return op1 + op2;
    }

    protected Double evaluateArithmeticOp(Double op1, Double op2) throws PrimitiveOpsException, PrimitiveOpsCompilerException {
        return op1 + op2;
    }

    /**
     * Both chars are promoted to int, summed and cast back, which keeps only the low 16 bits. 'A'
     * (65) + 'B' (66) gives char 131, and 0xFFFF + 1 wraps to 0.
     */
    protected Character evaluateArithmeticOp(Character op1, Character op2) throws PrimitiveOpsException, PrimitiveOpsCompilerException {
        return ((char)(op1 + op2));
    }

    /**
     * Concatenates, so "ab" + "cd" is "abcd". A null String is not unboxed and joins as the text
     * "null".
     */
    protected String evaluateArithmeticOp(String op1, String op2) throws PrimitiveOpsException, PrimitiveOpsCompilerException {
        return op1 + op2;
    }

    protected Boolean evaluateConditionalOp(Boolean op1, Boolean op2) throws PrimitiveOpsException, PrimitiveOpsCompilerException {
        // Adding two booleans has no meaning, so this form is reported through the compiler
        // exception.
        throw new PrimitiveOpsCompilerException("The operator is undefined for the argument type(s) boolean, boolean");
    }

    /**
     * No sum is a boolean, so this form and each numeric and char form below throw the same
     * message.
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
