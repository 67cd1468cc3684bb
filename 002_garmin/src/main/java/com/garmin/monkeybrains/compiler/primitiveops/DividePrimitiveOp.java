/*
 * Divides two constants of the same type at compile time, so the expression folds to a single
 * value. A zero divisor, char or string operands, and every comparison hook raise
 * PrimitiveOpsCompilerException. ConstantProcessor reports that exception as an error on the
 * expression's line and does not fold the expression.
 */
package com.garmin.monkeybrains.compiler.primitiveops;

/** Creates a result with a left hand operand divided by the right hand operand, which are compatible with the language, or throws an exception. */

public class DividePrimitiveOp extends PrimitiveOpBase 
{
	@Override
	protected Integer evaluateArithmeticOp(Integer op1, Integer op2) throws PrimitiveOpsException, PrimitiveOpsCompilerException 
	{
		// Integer.equals compares values with the boxed literal, so a zero divisor is caught here
		// and Java's ArithmeticException is never reached.
		if (op2.equals(0))
			throw new PrimitiveOpsCompilerException("Cannot divide by zero");
		// Java integer division truncates toward zero, so 7 / 2 gives 3 and -7 / 2 gives -3.
		// Integer.MIN_VALUE / -1 wraps back to Integer.MIN_VALUE.
		return op1 / op2;
	}

	@Override
	protected Float evaluateArithmeticOp(Float op1, Float op2) throws PrimitiveOpsException, PrimitiveOpsCompilerException 
	{
		// Float.equals compares bit patterns, so only positive zero matches. A divisor of -0.0f or
		// NaN reaches the division and yields an infinity or NaN.
		if (op2.equals(0.0f))
			throw new PrimitiveOpsCompilerException("Cannot divide by zero");
		return op1 / op2;
	}

	@Override
	protected Long evaluateArithmeticOp(Long op1, Long op2) throws PrimitiveOpsException, PrimitiveOpsCompilerException 
	{
		// Long division truncates and wraps the same way as the int case.
		if (op2.equals(0L))
			throw new PrimitiveOpsCompilerException("Cannot divide by zero");
		return op1 / op2;
	}

	@Override
	protected Double evaluateArithmeticOp(Double op1, Double op2) throws PrimitiveOpsException, PrimitiveOpsCompilerException 
	{
		// As with floats, only a positive zero divisor is rejected.
		if (op2.equals(0.0))
			throw new PrimitiveOpsCompilerException("Cannot divide by zero");
		return op1 / op2;
	}

	@Override
	protected Character evaluateArithmeticOp(Character op1, Character op2) throws PrimitiveOpsException, PrimitiveOpsCompilerException 
	{
		// Char and string operands cannot be divided, so folding stops with a compiler error.
		throw new PrimitiveOpsCompilerException("The operator is undefined for the argument type(s) char, char");
	}

	@Override
	protected String evaluateArithmeticOp(String op1, String op2) throws PrimitiveOpsException, PrimitiveOpsCompilerException 
	{
		throw new PrimitiveOpsCompilerException("The operator is undefined for the argument type(s) char, char");
	}

	@Override
	protected Boolean evaluateConditionalOp(Boolean op1, Boolean op2) throws PrimitiveOpsException, PrimitiveOpsCompilerException 
	{
		// Division yields a number, not a boolean, so each comparison hook rejects its operands.
		throw new PrimitiveOpsCompilerException("The operator is undefined for the argument type(s) boolean, boolean");
	}
	
	@Override
	protected Boolean evaluateConditionalOp(Integer op1, Integer op2) throws PrimitiveOpsException, PrimitiveOpsCompilerException 
	{
		throw new PrimitiveOpsCompilerException("The operator is undefined for the return type boolean");
	}
	
	@Override
	protected Boolean evaluateConditionalOp(Float op1, Float op2) throws PrimitiveOpsException, PrimitiveOpsCompilerException 
	{
		throw new PrimitiveOpsCompilerException("The operator is undefined for the return type boolean");
	}
	
	@Override
	protected Boolean evaluateConditionalOp(Long op1, Long op2) throws PrimitiveOpsException, PrimitiveOpsCompilerException 
	{
		throw new PrimitiveOpsCompilerException("The operator is undefined for the return type boolean");
	}
	
	@Override
	protected Boolean evaluateConditionalOp(Double op1, Double op2) throws PrimitiveOpsException, PrimitiveOpsCompilerException 
	{
		throw new PrimitiveOpsCompilerException("The operator is undefined for the return type boolean");
	}
	
	@Override
	protected Boolean evaluateConditionalOp(Character op1, Character op2) throws PrimitiveOpsException, PrimitiveOpsCompilerException 
	{
		throw new PrimitiveOpsCompilerException("The operator is undefined for the return type boolean");
	}
}
