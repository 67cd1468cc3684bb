/*
 * Computes the remainder for integer and long operands by overriding PrimitiveOpBase's hooks. Both
 * remainder hooks first reject a zero divisor with PrimitiveOpsCompilerException, then apply
 * Java's %. Float, double, char and string operands are rejected in the arithmetic hooks. Every
 * conditional hook throws, because a remainder is never a Boolean.
 */
package com.garmin.monkeybrains.compiler.primitiveops;

public class ModulusPrimitiveOp extends PrimitiveOpBase {

    /**
     * The zero test uses equals with an autoboxed Integer 0, which matches an Integer zero
     * divisor. Without it, % would throw ArithmeticException instead of the compiler exception.
     * The sign follows the dividend: -7 % 3 gives -1, and 7 % -3 gives 1. Integer.MIN_VALUE % -1
     * gives 0 without error.
     */
    @Override
    protected Integer evaluateArithmeticOp(Integer op1, Integer op2) throws PrimitiveOpsException, PrimitiveOpsCompilerException {
        if (op2.equals(0)) {
            throw new PrimitiveOpsCompilerException("Cannot divide by zero");
        }
        return op1 % op2;
    }

    /**
     * Floating-point remainder is not offered, so a pair such as 7.5f and 2.0f fails here rather
     * than giving 1.5f.
     */
    @Override
    protected Float evaluateArithmeticOp(Float op1, Float op2) throws PrimitiveOpsException, PrimitiveOpsCompilerException {
        throw new PrimitiveOpsCompilerException("The operator is undefined for the argument type(s) float, float");
    }

    /**
     * The literal must be 0L. Long.equals(0) would compare against a boxed Integer and return
     * false for every Long, which would let a zero divisor reach % and throw ArithmeticException.
     * Signs follow the dividend as in the int case, e.g. -7L % 3L gives -1.
     */
    @Override
    protected Long evaluateArithmeticOp(Long op1, Long op2) throws PrimitiveOpsException, PrimitiveOpsCompilerException {
        if (op2.equals(0L)) {
            throw new PrimitiveOpsCompilerException("Cannot divide by zero");
        }
        return op1 % op2;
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
     * Booleans have no remainder, so this pair is rejected.
     */
    @Override
    protected Boolean evaluateConditionalOp(Boolean op1, Boolean op2) throws PrimitiveOpsException, PrimitiveOpsCompilerException {
        throw new PrimitiveOpsCompilerException("The operator is undefined for the argument type(s) boolean, boolean");
    }

    /**
     * Each numeric and char conditional hook throws, since a remainder never produces a Boolean.
     */
    @Override
    protected Boolean evaluateConditionalOp(Integer op1, Integer op2) throws PrimitiveOpsException, PrimitiveOpsCompilerException {
        throw new PrimitiveOpsCompilerException("The operator is undefined for the return type boolean");
    }

    @Override
    protected Boolean evaluateConditionalOp(Float op1, Float op2) throws PrimitiveOpsException, PrimitiveOpsCompilerException {
        throw new PrimitiveOpsCompilerException("The operator is undefined for the return type boolean");
    }

    @Override
    protected Boolean evaluateConditionalOp(Long op1, Long op2) throws PrimitiveOpsException, PrimitiveOpsCompilerException {
        throw new PrimitiveOpsCompilerException("The operator is undefined for the return type boolean");
    }

    @Override
    protected Boolean evaluateConditionalOp(Double op1, Double op2) throws PrimitiveOpsException, PrimitiveOpsCompilerException {
        throw new PrimitiveOpsCompilerException("The operator is undefined for the return type boolean");
    }

	@Override
	protected Boolean evaluateConditionalOp(Character op1, Character op2) throws PrimitiveOpsException, PrimitiveOpsCompilerException {
		throw new PrimitiveOpsCompilerException("The operator is undefined for the return type boolean");
	}


}
