/*
 * Folds a <= comparison of two constants of the same type into a boolean. Arithmetic hooks and
 * boolean operands raise PrimitiveOpsCompilerException, which ConstantProcessor reports on the
 * expression's line instead of folding. Numeric and char operands are compared after unboxing.
 */
package com.garmin.monkeybrains.compiler.primitiveops;

/** Less than equal to conditional operator. */
public class LessThanEqualsPrimitiveOp extends PrimitiveOpBase
{
	@Override
	protected Integer evaluateArithmeticOp(Integer op1, Integer op2) throws PrimitiveOpsException, PrimitiveOpsCompilerException {
		// A comparison has no numeric or string result, so every arithmetic hook rejects its
		// operands.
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
		throw new PrimitiveOpsCompilerException("The operator is undefined for the return type string");
	}

	@Override
	protected Boolean evaluateConditionalOp(Boolean op1, Boolean op2) throws PrimitiveOpsException, PrimitiveOpsCompilerException {
		// Booleans have no ordering, so false <= true is a compiler error.
		throw new PrimitiveOpsCompilerException("The operator is undefined for the argument type(s) boolean, boolean");
	}
	
	@Override
	protected Boolean evaluateConditionalOp(Integer op1, Integer op2) throws PrimitiveOpsException, PrimitiveOpsCompilerException {
		// Example: 3 and 3 give true; 4 and 3 give false.
		return op1.intValue() <= op2.intValue();
	}
	
	@Override
	protected Boolean evaluateConditionalOp(Float op1, Float op2) throws PrimitiveOpsException, PrimitiveOpsCompilerException {
		// The comparison unboxes the floats. Any NaN operand gives false, and -0.0f <= 0.0f is
		// true because the primitive comparison treats the two zeros as equal.
		return op1 <= op2;
	}
	
	@Override
	protected Boolean evaluateConditionalOp(Long op1, Long op2) throws PrimitiveOpsException, PrimitiveOpsCompilerException {
		return op1 <= op2;
	}
	
	@Override
	protected Boolean evaluateConditionalOp(Double op1, Double op2) throws PrimitiveOpsException, PrimitiveOpsCompilerException {
		// Doubles follow the float rules for NaN and signed zeros.
		return op1 <= op2;
	}
	
	@Override
	protected Boolean evaluateConditionalOp(Character op1, Character op2) throws PrimitiveOpsException, PrimitiveOpsCompilerException {
		// Chars compare by UTF-16 code unit: 'A' <= 'a' is true because 65 <= 97.
		return op1 <= op2;
	}
}
