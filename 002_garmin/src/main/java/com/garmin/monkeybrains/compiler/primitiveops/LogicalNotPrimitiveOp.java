/*
 * Supplies logical NOT through the same two-operand hooks that PrimitiveOpBase declares for binary
 * operators. Only the Boolean conditional hook produces a value, which is the negation of op1.
 * Every arithmetic hook, and every conditional hook for integer, float, long, double and char
 * operands, throws PrimitiveOpsCompilerException. The messages name a single argument type, to
 * match the one-operand nature of negation.
 */
package com.garmin.monkeybrains.compiler.primitiveops;

public class LogicalNotPrimitiveOp extends PrimitiveOpBase {

    /**
     * Negation yields only a Boolean, so all arithmetic hooks throw. The second parameter exists
     * only because the hook signatures are shared with binary operators.
     */
    @Override
    protected Integer evaluateArithmeticOp(Integer op1, Integer op2) throws PrimitiveOpsException, PrimitiveOpsCompilerException {
        throw new PrimitiveOpsCompilerException("The operator is undefined for the argument type(s) integer");
    }

    @Override
    protected Float evaluateArithmeticOp(Float op1, Float op2) throws PrimitiveOpsException, PrimitiveOpsCompilerException {
        throw new PrimitiveOpsCompilerException("The operator is undefined for the argument type(s) float");
    }

    @Override
    protected Long evaluateArithmeticOp(Long op1, Long op2) throws PrimitiveOpsException, PrimitiveOpsCompilerException {
        throw new PrimitiveOpsCompilerException("The operator is undefined for the argument type(s) long");
    }

    @Override
    protected Double evaluateArithmeticOp(Double op1, Double op2) throws PrimitiveOpsException, PrimitiveOpsCompilerException {
        throw new PrimitiveOpsCompilerException("The operator is undefined for the argument type(s) double");
    }

    @Override
    protected String evaluateArithmeticOp(String op1, String op2) throws PrimitiveOpsException, PrimitiveOpsCompilerException {
        throw new PrimitiveOpsCompilerException("The operator is undefined for the argument type(s) char");
    }

    @Override
    protected Character evaluateArithmeticOp(Character op1, Character op2) throws PrimitiveOpsException, PrimitiveOpsCompilerException {
        throw new PrimitiveOpsCompilerException("The operator is undefined for the argument type(s) char");
    }

    /**
     * The result depends on op1 alone, so op2 may hold any value, including null, without changing
     * it: true gives false, and false gives true. A null op1 throws NullPointerException on
     * unboxing. No exceptions are declared, since valid Boolean input cannot fail.
     */
    @Override
    protected Boolean evaluateConditionalOp(Boolean op1, Boolean op2) {
        return !op1;
    }

    /**
     * Numbers are not given a truth value. Negating 0 or 1 is rejected here rather than read as
     * true or false.
     */
    @Override
    protected Boolean evaluateConditionalOp(Integer op1, Integer op2) throws PrimitiveOpsException, PrimitiveOpsCompilerException {
        throw new PrimitiveOpsCompilerException("The operator is undefined for the argument type(s) integer");
    }

    @Override
    protected Boolean evaluateConditionalOp(Float  op1, Float  op2) throws PrimitiveOpsException, PrimitiveOpsCompilerException {
        throw new PrimitiveOpsCompilerException("The operator is undefined for the argument type(s) float");
    }

    @Override
    protected Boolean evaluateConditionalOp(Long   op1, Long   op2) throws PrimitiveOpsException, PrimitiveOpsCompilerException {
        throw new PrimitiveOpsCompilerException("The operator is undefined for the argument type(s) long");
    }

    @Override
    protected Boolean evaluateConditionalOp(Double op1, Double op2) throws PrimitiveOpsException, PrimitiveOpsCompilerException {
        throw new PrimitiveOpsCompilerException("The operator is undefined for the argument type(s) double");
    }

    /**
     * The char hook is rejected like the numeric ones, so only a Boolean operand can be negated.
     */
    @Override
    protected Boolean evaluateConditionalOp(Character op1, Character op2) throws PrimitiveOpsException, PrimitiveOpsCompilerException {
        throw new PrimitiveOpsCompilerException("The operator is undefined for the argument type(s) char");
    }

}
