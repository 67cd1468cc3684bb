/*
 * Constant-folds binary subtraction for compile-time operands: the Integer, Long, Float and Double
 * overloads return op1 minus op2, while Character, String and every conditional overload throw
 * PrimitiveOpsCompilerException, so subtraction only folds to a number of the same numeric type.
 */
package com.garmin.monkeybrains.compiler.primitiveops;

public class SubtractPrimitiveOp extends PrimitiveOpBase
{
    @Override
    protected Integer evaluateArithmeticOp(Integer op1, Integer op2) throws PrimitiveOpsException,
                                                                            PrimitiveOpsCompilerException
    {
        // Integer subtraction wraps on overflow without error, so Integer.MIN_VALUE - 1 folds to
        // Integer.MAX_VALUE; a null operand throws NullPointerException when unboxed.
        return op1 - op2;
    }

    @Override
    protected Float evaluateArithmeticOp(Float op1, Float op2) throws PrimitiveOpsException,
                                                                      PrimitiveOpsCompilerException
    {
        // Float subtraction follows IEEE 754 single precision, so infinity minus infinity yields
        // NaN rather than an exception.
        return op1 - op2;
    }

    @Override
    protected Long evaluateArithmeticOp(Long op1, Long op2) throws PrimitiveOpsException,
                                                                    PrimitiveOpsCompilerException
    {
        // Long results wrap the same way at 64 bits: Long.MIN_VALUE - 1L folds to Long.MAX_VALUE.
        return op1 - op2;
    }

    @Override
    protected Double evaluateArithmeticOp(Double op1, Double op2) throws PrimitiveOpsException,
                                                                         PrimitiveOpsCompilerException
    {
        // Double results are computed in IEEE 754 double precision, so 0.3 - 0.1 folds to
        // 0.19999999999999998, not exactly 0.2.
        return op1 - op2;
    }

    @Override
    protected Character evaluateArithmeticOp(Character op1, Character op2) throws PrimitiveOpsException,
                                                                                  PrimitiveOpsCompilerException
    {
        // Subtracting characters is refused instead of being promoted to an int difference as Java
        // would.
        throw new PrimitiveOpsCompilerException("The operator is undefined for the argument type(s) char, char");
    }

    @Override
    protected String evaluateArithmeticOp(String op1, String op2) throws PrimitiveOpsException,
                                                                         PrimitiveOpsCompilerException
    {
        // String operands cannot be subtracted, so folding stops with a compiler exception.
        throw new PrimitiveOpsCompilerException("The operator is undefined for the argument type(s) char, char");
    }

    @Override
    protected Boolean evaluateConditionalOp(Boolean op1, Boolean op2) throws PrimitiveOpsException,
                                                                             PrimitiveOpsCompilerException
    {
        // None of the conditional overloads produce a boolean from subtraction; each throws for
        // its operand type.
        throw new PrimitiveOpsCompilerException("The operator is undefined for the argument type(s) boolean, boolean");
    }

    @Override
    protected Boolean evaluateConditionalOp(Integer op1, Integer op2) throws PrimitiveOpsException,
                                                                             PrimitiveOpsCompilerException
    {
        // Integer operands are refused here too, since subtraction yields a number, not a boolean.
        throw new PrimitiveOpsCompilerException("The operator is undefined for the return type boolean");
    }

    @Override
    protected Boolean evaluateConditionalOp(Float op1, Float op2) throws PrimitiveOpsException,
                                                                         PrimitiveOpsCompilerException
    {
        throw new PrimitiveOpsCompilerException("The operator is undefined for the return type boolean");
    }

    @Override
    protected Boolean evaluateConditionalOp(Long op1, Long op2) throws PrimitiveOpsException,
                                                                       PrimitiveOpsCompilerException
    {
        throw new PrimitiveOpsCompilerException("The operator is undefined for the return type boolean");
    }

    @Override
    protected Boolean evaluateConditionalOp(Double op1, Double op2) throws PrimitiveOpsException,
                                                                           PrimitiveOpsCompilerException
    {
        throw new PrimitiveOpsCompilerException("The operator is undefined for the return type boolean");
    }

    @Override
    protected Boolean evaluateConditionalOp(Character op1, Character op2) throws PrimitiveOpsException,
                                                                                 PrimitiveOpsCompilerException
    {
        throw new PrimitiveOpsCompilerException("The operator is undefined for the return type boolean");
    }
}
