/*
 * Computes products for integer, float, long and double operands by overriding PrimitiveOpBase's
 * hooks. Each of those four arithmetic hooks simply applies Java's * to the unboxed values, with
 * no range or overflow checks. The char and string arithmetic hooks throw
 * PrimitiveOpsCompilerException. Every conditional hook throws too, because a product is never a
 * Boolean.
 */
package com.garmin.monkeybrains.compiler.primitiveops;

public class MultiplyPrimitiveOp extends PrimitiveOpBase {

    /**
     * Int multiplication wraps on overflow without error: 65536 * 65536 gives 0, and
     * Integer.MAX_VALUE * 2 gives -2. A null operand throws NullPointerException on unboxing.
     */
    @Override
    protected Integer evaluateArithmeticOp(Integer op1, Integer op2) throws PrimitiveOpsException, PrimitiveOpsCompilerException {
        return op1 * op2;
    }

    /**
     * Float overflow gives Infinity instead of throwing, e.g. 3.0e38f * 10f gives Infinity. Zero
     * times Infinity gives NaN.
     */
    @Override
    protected Float evaluateArithmeticOp(Float op1, Float op2) throws PrimitiveOpsException, PrimitiveOpsCompilerException {
        return op1 * op2;
    }

    /**
     * Long multiplication also wraps silently, e.g. Long.MAX_VALUE * 2 gives -2.
     */
    @Override
    protected Long evaluateArithmeticOp(Long op1, Long op2) throws PrimitiveOpsException, PrimitiveOpsCompilerException {
        return op1 * op2;
    }

    @Override
    protected Double evaluateArithmeticOp(Double op1, Double op2) throws PrimitiveOpsException, PrimitiveOpsCompilerException {
        return op1 * op2;
    }

    /**
     * Char and string products are rejected; chars are not widened to their code values for
     * multiplication.
     */
    @Override
    protected Character evaluateArithmeticOp(Character op1, Character op2) throws PrimitiveOpsException, PrimitiveOpsCompilerException {
    	throw new PrimitiveOpsCompilerException("The operator is undefined for the argument type(s) char, char");
    }

    @Override
    protected String evaluateArithmeticOp(String op1, String op2) throws PrimitiveOpsException, PrimitiveOpsCompilerException {
    	throw new PrimitiveOpsCompilerException("The operator is undefined for the argument type(s) char, char");
    }

    /**
     * All conditional hooks throw, since a product is never a Boolean.
     */
    @Override
    protected Boolean evaluateConditionalOp(Boolean op1, Boolean op2) throws PrimitiveOpsException, PrimitiveOpsCompilerException {
        throw new PrimitiveOpsCompilerException("The operator is undefined for the argument type(s) boolean, boolean");
    }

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
