/*
 * Supplies the not-equal operator by overriding PrimitiveOpBase's hooks. Every arithmetic hook
 * throws PrimitiveOpsCompilerException, because inequality yields only a Boolean. Every
 * conditional hook, from Boolean through char, compares the unboxed primitive values with != and
 * returns the outcome. Unlike the ordering and logical operators, this one accepts every operand
 * type that has a conditional hook.
 */
package com.garmin.monkeybrains.compiler.primitiveops;

public class NotEqualsPrimitiveOp extends PrimitiveOpBase {

    /**
     * Inequality yields only a Boolean, so no arithmetic hook returns a value.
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
     * Each conditional hook unboxes with its xxxValue() call before applying !=. Comparing the
     * boxed objects directly would test reference identity, so two separate Integer objects
     * holding 1000 could compare as different.
     */
    @Override
    protected Boolean evaluateConditionalOp(Boolean op1, Boolean op2) throws PrimitiveOpsException, PrimitiveOpsCompilerException {
        return (op1.booleanValue() != op2.booleanValue());
    }

    /**
     * Unboxing means a null operand throws NullPointerException rather than counting as unequal.
     */
    @Override
    protected Boolean evaluateConditionalOp(Integer op1, Integer op2) throws PrimitiveOpsException, PrimitiveOpsCompilerException {
        return (op1.intValue() != op2.intValue());
    }

    @Override
    protected Boolean evaluateConditionalOp(Float op1, Float op2) throws PrimitiveOpsException, PrimitiveOpsCompilerException {
        // Float inequality follows IEEE rules: NaN != NaN is true, and 0.0f != -0.0f is false.
        // Float.equals treats both cases the other way round.
        return (op1.floatValue() != op2.floatValue());
    }

    @Override
    protected Boolean evaluateConditionalOp(Long op1, Long op2) throws PrimitiveOpsException, PrimitiveOpsCompilerException {
        return (op1.longValue() != op2.longValue());
    }

    /**
     * Double behaves like float: NaN is unequal to everything, including itself.
     */
    @Override
    protected Boolean evaluateConditionalOp(Double op1, Double op2) throws PrimitiveOpsException, PrimitiveOpsCompilerException {
        return (op1.doubleValue() != op2.doubleValue());
    }

	/**
	 * Chars compare by UTF-16 code unit, so 'a' (97) and 'A' (65) are unequal.
	 */
	@Override
	protected Boolean evaluateConditionalOp(Character op1, Character op2) throws PrimitiveOpsException, PrimitiveOpsCompilerException {
		return (op1.charValue() != op2.charValue());
	}
}
