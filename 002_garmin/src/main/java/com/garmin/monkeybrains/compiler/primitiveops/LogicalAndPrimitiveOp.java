/*
 * Supplies logical AND by overriding PrimitiveOpBase's hooks, and accepts only a pair of Boolean
 * operands. Every arithmetic hook throws PrimitiveOpsCompilerException. So does every conditional
 * hook for integer, float, long, double and char operands, since those types are given no truth
 * value here. The single Boolean conditional hook returns op1 && op2, and it is the only path that
 * produces a result.
 */
package com.garmin.monkeybrains.compiler.primitiveops;

public class LogicalAndPrimitiveOp extends PrimitiveOpBase {

    /**
     * AND yields only a Boolean, so each numeric, char and string pair in the arithmetic hooks
     * ends in the compiler exception instead of a value.
     */
    @Override
    protected Integer evaluateArithmeticOp(Integer op1, Integer op2) throws PrimitiveOpsException, PrimitiveOpsCompilerException {
        throw new PrimitiveOpsCompilerException("The operator is undefined for the argument type(s) integer, integer");
    }

    @Override
    protected Float evaluateArithmeticOp(Float op1, Float op2) throws PrimitiveOpsException, PrimitiveOpsCompilerException {
        throw new PrimitiveOpsCompilerException("The operator is undefined for the argument type(s) float, float");
    }

    @Override
    protected Long evaluateArithmeticOp(Long op1, Long op2) throws PrimitiveOpsException, PrimitiveOpsCompilerException {
        throw new PrimitiveOpsCompilerException("The operator is undefined for the argument type(s) long, long");
    }

    @Override
    protected Double evaluateArithmeticOp(Double op1, Double op2) throws PrimitiveOpsException, PrimitiveOpsCompilerException {
        throw new PrimitiveOpsCompilerException("The operator is undefined for the argument type(s) double, double");
    }

    @Override
    protected Character evaluateArithmeticOp(Character op1, Character op2) throws PrimitiveOpsException, PrimitiveOpsCompilerException {
        throw new PrimitiveOpsCompilerException("The operator is undefined for the argument type(s) char, char");
    }

    @Override
    protected String evaluateArithmeticOp(String op1, String op2) throws PrimitiveOpsException, PrimitiveOpsCompilerException {
        throw new PrimitiveOpsCompilerException("The operator is undefined for the argument type(s) char, char");
    }

    /**
     * Unlike the other hooks, this one declares no exceptions, because Boolean input cannot fail
     * the operation. Both operands are already evaluated when they arrive, so && short-circuits
     * only the unboxing. When op1 is false the result is false even if op2 is null, while a null
     * op1 throws NullPointerException.
     */
    @Override
    protected Boolean evaluateConditionalOp(Boolean op1, Boolean op2) {
        return (op1 && op2);
    }

    /**
     * Numeric operands are rejected outright rather than read as nonzero-means-true, so an integer
     * pair such as 1 and 2 fails instead of giving true.
     */
    @Override
    protected Boolean evaluateConditionalOp(Integer op1, Integer op2) throws PrimitiveOpsException, PrimitiveOpsCompilerException {
        throw new PrimitiveOpsCompilerException("The operator is undefined for the argument type(s) integer, integer");
    }

    @Override
    protected Boolean evaluateConditionalOp(Float op1, Float op2) throws PrimitiveOpsException, PrimitiveOpsCompilerException {
        throw new PrimitiveOpsCompilerException("The operator is undefined for the argument type(s) float, float");
    }

    @Override
    protected Boolean evaluateConditionalOp(Long op1, Long op2) throws PrimitiveOpsException, PrimitiveOpsCompilerException {
        throw new PrimitiveOpsCompilerException("The operator is undefined for the argument type(s) long, long");
    }

    @Override
    protected Boolean evaluateConditionalOp(Double op1, Double op2) throws PrimitiveOpsException, PrimitiveOpsCompilerException {
        throw new PrimitiveOpsCompilerException("The operator is undefined for the argument type(s) double, double");
    }

	/**
	 * The char pair is rejected in the same way as the numeric pairs; a char is never converted to
	 * a truth value.
	 */
	@Override
	protected Boolean evaluateConditionalOp(Character op1, Character op2) throws PrimitiveOpsException, PrimitiveOpsCompilerException {
		throw new PrimitiveOpsCompilerException("The operator is undefined for the argument type(s) char, char");
	}
}
