/*
 * Folds a left shift of two constant operands for the "<<" entry of the factory's arithmetic
 * table. The base class's process gives both operands a common type first, so only the int and
 * long overloads compute a value. Every other overload throws PrimitiveOpsCompilerException, which
 * process passes on to its caller.
 */
package com.garmin.monkeybrains.compiler.primitiveops;

/**
 * ShiftLeftPrimitiveOp supports bitwise left shift.
 */
public class ShiftLeftPrimitiveOp extends PrimitiveOpBase
{
	@Override
	protected Integer evaluateArithmeticOp(Integer op1, Integer op2) throws PrimitiveOpsException, PrimitiveOpsCompilerException
	{
		// Java uses only the low five bits of an int shift count, so 1 << 33 yields 2 here, not
		// zero.
		return op1 << op2;
	}

	@Override
	protected Float evaluateArithmeticOp(Float op1, Float op2) throws PrimitiveOpsException, PrimitiveOpsCompilerException
	{
		// Reached when one operand is a float and the other an int or float, since getToType makes
		// both FLOAT.
		throw new PrimitiveOpsCompilerException(ARG_TYPE_NOT_SUPPORTED_ERROR + "float, float");
	}

	@Override
	protected Long evaluateArithmeticOp(Long op1, Long op2) throws PrimitiveOpsException, PrimitiveOpsCompilerException
	{
		// Reached when either operand is a long, since getToType makes int with long LONG. Java
		// then uses the low six bits of the count, so 1L << 33 gives 8589934592.
		return op1 << op2.intValue();
	}

	@Override
	protected Double evaluateArithmeticOp(Double op1, Double op2) throws PrimitiveOpsException, PrimitiveOpsCompilerException
	{
		throw new PrimitiveOpsCompilerException(ARG_TYPE_NOT_SUPPORTED_ERROR + "double, double");
	}

	@Override
	protected Character evaluateArithmeticOp(Character op1, Character op2) throws PrimitiveOpsException, PrimitiveOpsCompilerException
	{
		// getToType makes a char paired with an int CHAR, so that mix ends here.
		throw new PrimitiveOpsCompilerException(ARG_TYPE_NOT_SUPPORTED_ERROR + "char, char");
	}

	@Override
	protected String evaluateArithmeticOp(String op1, String op2) throws PrimitiveOpsException, PrimitiveOpsCompilerException
	{
		// Two char operands are typed STRING by getToType, so a char shifted by a char ends here.
		throw new PrimitiveOpsCompilerException(ARG_TYPE_NOT_SUPPORTED_ERROR + "char, char");
	}

	@Override
	protected Boolean evaluateConditionalOp(Boolean op1, Boolean op2) throws PrimitiveOpsException, PrimitiveOpsCompilerException
	{
		throw new PrimitiveOpsCompilerException(ARG_TYPE_NOT_SUPPORTED_ERROR + "boolean, boolean");
	}

	@Override
	protected Boolean evaluateConditionalOp(Integer op1, Integer op2) throws PrimitiveOpsException, PrimitiveOpsCompilerException
	{
		// A shift yields a number, so processConditionalOp is refused for every operand type.
		throw new PrimitiveOpsCompilerException(RETURN_TYPE_NOT_SUPPORTED_ERROR + "boolean");
	}

	@Override
	protected Boolean evaluateConditionalOp(Float op1, Float op2) throws PrimitiveOpsException, PrimitiveOpsCompilerException
	{
		throw new PrimitiveOpsCompilerException(RETURN_TYPE_NOT_SUPPORTED_ERROR + "boolean");
	}

	@Override
	protected Boolean evaluateConditionalOp(Long op1, Long op2) throws PrimitiveOpsException, PrimitiveOpsCompilerException
	{
		throw new PrimitiveOpsCompilerException(RETURN_TYPE_NOT_SUPPORTED_ERROR + "boolean");
	}

	@Override
	protected Boolean evaluateConditionalOp(Double op1, Double op2) throws PrimitiveOpsException, PrimitiveOpsCompilerException
	{
		throw new PrimitiveOpsCompilerException(RETURN_TYPE_NOT_SUPPORTED_ERROR + "boolean");
	}

	@Override
	protected Boolean evaluateConditionalOp(Character op1, Character op2) throws PrimitiveOpsException, PrimitiveOpsCompilerException
	{
		throw new PrimitiveOpsCompilerException(RETURN_TYPE_NOT_SUPPORTED_ERROR + "boolean");
	}

}
