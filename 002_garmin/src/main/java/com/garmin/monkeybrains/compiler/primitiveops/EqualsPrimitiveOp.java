/*
 * Folds an equality test on two constants of the same type into a boolean. The six arithmetic
 * hooks raise PrimitiveOpsCompilerException because equality has no numeric result, and
 * ConstantProcessor reports that on the expression's line. The conditional hooks compare the
 * unboxed values.
 */
package com.garmin.monkeybrains.compiler.primitiveops;

/** Compares operands and returns true if they are equal, where the operands are compatible with the language, or throws an exception. */

public class EqualsPrimitiveOp extends PrimitiveOpBase
{
	@Override
	protected Integer evaluateArithmeticOp(Integer op1, Integer op2) throws PrimitiveOpsException, PrimitiveOpsCompilerException {
		// Every arithmetic hook rejects its operands the same way, naming the numeric or string
		// type it would have returned.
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
		// Unboxing before == makes this a value comparison. Using == on two Boolean or Integer
		// objects would compare references, and boxed integers outside the cached range are
		// separate objects.
		return op1.booleanValue() == op2.booleanValue();
	}
	
	@Override
	protected Boolean evaluateConditionalOp(Integer op1, Integer op2) throws PrimitiveOpsException, PrimitiveOpsCompilerException {
		// Example: 5 and 5 give true; 5 and 6 give false.
		return op1.intValue() == op2.intValue();
	}
	
	@Override
	protected Boolean evaluateConditionalOp(Float op1, Float op2) throws PrimitiveOpsException, PrimitiveOpsCompilerException {
		// Primitive float equality treats 0.0f and -0.0f as equal and never treats NaN as equal to
		// itself, so NaN == NaN folds to false.
		return op1.floatValue() == op2.floatValue();
	}
	
	@Override
	protected Boolean evaluateConditionalOp(Long op1, Long op2) throws PrimitiveOpsException, PrimitiveOpsCompilerException {
		return op1.longValue() == op2.longValue();
	}
	
	@Override
	protected Boolean evaluateConditionalOp(Double op1, Double op2) throws PrimitiveOpsException, PrimitiveOpsCompilerException {
		// Doubles follow the same primitive rules as the float case.
		return op1.doubleValue() == op2.doubleValue();
	}
	
	@Override
	protected Boolean evaluateConditionalOp(Character op1, Character op2) throws PrimitiveOpsException, PrimitiveOpsCompilerException {
		// Chars compare as UTF-16 code units, so 'a' matches only 'a', not 'A'.
		return op1.charValue() == op2.charValue();
	}
}
