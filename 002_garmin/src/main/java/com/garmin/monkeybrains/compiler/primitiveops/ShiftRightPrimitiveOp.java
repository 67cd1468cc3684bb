/*
 * Constant-folds the right-shift operator for compile-time operands: the Integer and Long
 * overloads compute a sign-preserving shift, and every other arithmetic or conditional overload
 * rejects its operand types by throwing PrimitiveOpsCompilerException, so only whole-number shifts
 * ever produce a folded value.
 */
package com.garmin.monkeybrains.compiler.primitiveops;

public class ShiftRightPrimitiveOp extends PrimitiveOpBase
{
    @Override
    protected Integer evaluateArithmeticOp(Integer op1, Integer op2) throws PrimitiveOpsException,
                                                                            PrimitiveOpsCompilerException
    {
        // Java's >> copies the sign bit and uses only the low five bits of op2, so -8 >> 1 gives
        // -4 and 8 >> 33 gives 4, the same as 8 >> 1; unboxing a null operand throws
        // NullPointerException.
        return op1 >> op2;
    }

    @Override
    protected Float evaluateArithmeticOp(Float op1, Float op2) throws PrimitiveOpsException,
                                                                      PrimitiveOpsCompilerException
    {
        // Floating-point operands cannot be shifted, so folding fails with a compiler error rather
        // than producing a value.
        throw new PrimitiveOpsCompilerException("The operator is undefined for the argument type(s) float, float");
    }

    @Override
    protected Long evaluateArithmeticOp(Long op1, Long op2) throws PrimitiveOpsException,
                                                                    PrimitiveOpsCompilerException
    {
        // For longs the shift count is masked to its low six bits, so 8L >> 65 gives 4 while 8L >>
        // 33 gives 0.
        return op1 >> op2;
    }

    @Override
    protected Double evaluateArithmeticOp(Double op1, Double op2) throws PrimitiveOpsException,
                                                                         PrimitiveOpsCompilerException
    {
        // Double operands fail the same way as floats, keeping the right shift limited to Integer
        // and Long.
        throw new PrimitiveOpsCompilerException("The operator is undefined for the argument type(s) double, double");
    }

    @Override
    protected Character evaluateArithmeticOp(Character op1, Character op2) throws PrimitiveOpsException,
                                                                                  PrimitiveOpsCompilerException
    {
        // Characters are rejected even though Java itself would promote them to int for a shift.
        throw new PrimitiveOpsCompilerException("The operator is undefined for the argument type(s) char, char");
    }

    @Override
    protected String evaluateArithmeticOp(String op1, String op2) throws PrimitiveOpsException,
                                                                         PrimitiveOpsCompilerException
    {
        // String operands are likewise rejected with a compiler exception.
        throw new PrimitiveOpsCompilerException("The operator is undefined for the argument type(s) char, char");
    }

    @Override
    protected Boolean evaluateConditionalOp(Boolean op1, Boolean op2) throws PrimitiveOpsException,
                                                                             PrimitiveOpsCompilerException
    {
        // Every conditional overload in this class throws, so a right shift never folds to a
        // boolean, whatever the operand type.
        throw new PrimitiveOpsCompilerException("The operator is undefined for the argument type(s) boolean, boolean");
    }

    @Override
    protected Boolean evaluateConditionalOp(Integer op1, Integer op2) throws PrimitiveOpsException,
                                                                             PrimitiveOpsCompilerException
    {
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
