package com.garmin.monkeybrains.compiler.primitiveops;

import com.garmin.monkeybrains.compiler.Context;
import com.garmin.monkeybrains.compiler.ExpressionNode;

/**
 * Abstract class for all primitive operations. Implements the process method and the various
 * toJavaPrimitve conversions. Each class will override all arithmetic and conditional sections.
 * It is therefore up to them to decide what types are not allowed.
 */
public abstract class PrimitiveOpBase
{
	/**
	 * These are message prefixes that subclasses extend with the operand types, as in
	 * ARG_TYPE_NOT_SUPPORTED_ERROR + "float, float".
	 */
	final public String ARG_TYPE_NOT_SUPPORTED_ERROR = "The operator is undefined for the argument type(s) ";
	final public String RETURN_TYPE_NOT_SUPPORTED_ERROR = "The operator is undefined for the return type ";
	final public String CANNOT_DIVIDE_BY_ZERO_ERROR = "Cannot divide by zero";

	/**
	 * Main function that will perform the operation for a group of primitive types. The expression
	 * nodes come in as operands and leave as the new operand. For example, calling this function with
	 * CalcOperation "*" and operands of "2" and "3" will return a 6. Operands must already be in primitive
	 * form.
	 *
	 * @param n1          Node
	 * @param n2          Node
	 * @param context     to add string literals
	 * @param polyAppType the application type used when adding string literals.
	 * @return result
	 * @throws PrimitiveOpsException         in case of errors.
	 * @throws PrimitiveOpsCompilerException in case of errors.
	 */
	public ExpressionNode process(ExpressionNode n1, ExpressionNode n2, Context context, com.garmin.monkeybrains.compiler.Compiler.PolyAppType polyAppType)
		throws PrimitiveOpsException, PrimitiveOpsCompilerException
	{
		ExpressionNode ret = new ExpressionNode();
		// Both operands are converted to one common type before evaluation, so an INT and a LONG
		// are both handled by the Long overload. Mismatched primitive pairs fail here with
		// PrimitiveOpsCompilerException before any subclass code runs.
		ExpressionNode.Type toType = getToType(n1.mType, n2.mType);

		// Each cast in the switch below must match the boxed class toJavaPrimitive returns for
		// toType, or a ClassCastException is thrown.
		Object exp1 = toJavaPrimitive(n1, toType);
		Object exp2 = toJavaPrimitive(n2, toType);

		ret.mType = toType;
		switch (toType)
		{
			case INT:
				Integer resInt = evaluateArithmeticOp((Integer) exp1, (Integer) exp2);
				ret.mIntValue = resInt;
				break;
			case FLOAT:
				Float resFloat = evaluateArithmeticOp((Float) exp1, (Float) exp2);
				ret.mFloatValue = resFloat;
				break;
			case LONG:
				Long resLong = evaluateArithmeticOp((Long) exp1, (Long) exp2);
				ret.mLongValue = resLong;
				break;
			case DOUBLE:
				Double resDouble = evaluateArithmeticOp((Double) exp1, (Double) exp2);
				ret.mDoubleValue = resDouble;
				break;
			case BOOL:
				// Booleans have no arithmetic overload, so the Boolean conditional overload
				// computes the result here.
				Boolean resBool = evaluateConditionalOp((Boolean) exp1, (Boolean) exp2);
				ret.mBoolValue = resBool;
				break;
			case CHAR:
				Character resChar = evaluateArithmeticOp((Character) exp1, (Character) exp2);
				ret.mCharValue = resChar;
				break;
			case STRING:
				String resString = evaluateArithmeticOp((String) exp1, (String) exp2);

				// The string is not stored on the node. It is registered with the context, and the
				// node keeps only the returned label.
				String label = context.addString(resString, polyAppType);

				ret.mType = ExpressionNode.Type.STRING;
				ret.mStringLabel = label;

				break;

			default:
				throw new PrimitiveOpsException("Illegal types");
		}
		return ret;
	}

	/**
	 * ProcessConditionalOp processes a conditional statement involving two primitive operands. This
	 * function may be used to implement the short-circuit logical statements.
	 *
	 * @param n1 Node
	 * @param n2 Node
	 * @return result
	 * @throws PrimitiveOpsException         in case of errors.
	 * @throws PrimitiveOpsCompilerException in case of errors.
	 */
	public ExpressionNode processConditionalOp(ExpressionNode n1, ExpressionNode n2)
		throws PrimitiveOpsException, PrimitiveOpsCompilerException
	{
		ExpressionNode ret = new ExpressionNode();
		ExpressionNode.Type toType = getToType(n1.mType, n2.mType);

		Object exp1 = toJavaPrimitive(n1, toType);
		Object exp2 = toJavaPrimitive(n2, toType);

		// The result is always BOOL whatever the operands are; toType only chooses which
		// comparison overload runs.
		ret.mType = ExpressionNode.Type.BOOL;
		switch (toType)
		{
			case INT:
				ret.mBoolValue = evaluateConditionalOp((Integer) exp1, (Integer) exp2);
				break;

			case FLOAT:
				ret.mBoolValue = evaluateConditionalOp((Float) exp1, (Float) exp2);
				break;

			case LONG:
				ret.mBoolValue = evaluateConditionalOp((Long) exp1, (Long) exp2);
				break;

			case DOUBLE:
				ret.mBoolValue = evaluateConditionalOp((Double) exp1, (Double) exp2);
				break;

			case BOOL:
				ret.mBoolValue = evaluateConditionalOp((Boolean) exp1, (Boolean) exp2);
				break;

			case CHAR:
				ret.mBoolValue = evaluateConditionalOp((Character) exp1, (Character) exp2);
				break;

			case STRING:
				// getToType picks STRING only for two char operands, and each becomes a
				// one-character string, so charAt(0) recovers the original chars and the Character
				// comparison overload runs.
				ret.mBoolValue = evaluateConditionalOp(((String) exp1).charAt(0), ((String) exp2).charAt(0));
				break;

			default:
				throw new PrimitiveOpsException("Illegal types");
		}
		return ret;
	}

	/**
	 * Unary operation carried out by the subclasses.
	 *
	 * @param n1 node
	 * @return result
	 * @throws PrimitiveOpsException         in case of errors.
	 * @throws PrimitiveOpsCompilerException in case of errors.
	 */
	public ExpressionNode processUnary(ExpressionNode n1)
		throws PrimitiveOpsException, PrimitiveOpsCompilerException
	{
		ExpressionNode ret = new ExpressionNode();
		// With one operand no promotion is needed, so the node keeps its own type and is never
		// narrowed.
		ExpressionNode.Type toType = n1.mType;

		Object exp1 = toJavaPrimitive(n1, toType);

		ret.mType = toType;
		switch (toType)
		{
			case INT:
				// For unary calls op2 is always null. Only subclasses that ignore op2 can be used
				// here, since unboxing it throws NullPointerException.
				Integer resInt = evaluateArithmeticOp((Integer) exp1, null);
				ret.mIntValue = resInt;
				break;

			case FLOAT:
				Float resFloat = evaluateArithmeticOp((Float) exp1, null);
				ret.mFloatValue = resFloat;
				break;

			case LONG:
				Long resLong = evaluateArithmeticOp((Long) exp1, null);
				ret.mLongValue = resLong;
				break;

			case DOUBLE:
				Double resDouble = evaluateArithmeticOp((Double) exp1, null);
				ret.mDoubleValue = resDouble;
				break;

			case BOOL:
				Boolean resBoolOp = evaluateConditionalOp((Boolean) exp1, null);
				ret.mBoolValue = resBoolOp;
				break;

			case CHAR:
				Character resCharOp = evaluateArithmeticOp((Character) exp1, null);
				ret.mCharValue = resCharOp;

				break;

			// STRING has no unary case and ends up in this error.
			default:
				throw new PrimitiveOpsException("Illegal type");
		}

		return ret;
	}

	/**
	 * Used to determine the "dominant" type of the represented operation. The code uses the
	 * dominant type and converts all other operands to this type. For example int + double
	 * would convert all ints to double and return double.
	 *
	 * @param op1 Type of op1
	 * @param op2 Type of op2
	 * @return dominant type.
	 * @throws PrimitiveOpsException         in case of errors.
	 * @throws PrimitiveOpsCompilerException in case of errors.
	 */
	private ExpressionNode.Type getToType(ExpressionNode.Type op1, ExpressionNode.Type op2) throws PrimitiveOpsException, PrimitiveOpsCompilerException
	{
		// Every inner case returns or throws. An inner case added without either would fall
		// through into the next outer case.
		switch (op1)
		{
			case INT:
				switch (op2)
				{
					case CHAR:
					case INT:
					case FLOAT:
					case DOUBLE:
					case LONG:
						// An int operand takes the other operand's type: INT with LONG gives LONG,
						// and INT with CHAR gives CHAR.
						return op2;

					case BOOL:
						throw new PrimitiveOpsCompilerException("Cannot convert from boolean to integer");

					default:
						throw new PrimitiveOpsException("This is not a primitive");
				}

			case FLOAT:
				switch (op2)
				{
					case CHAR:
						throw new PrimitiveOpsCompilerException("Cannot convert from char to float");

					case INT:
					case FLOAT:
						return ExpressionNode.Type.FLOAT;

					case LONG:
					case DOUBLE:
						// A float mixed with a long or a double is evaluated as double, not float.
						return ExpressionNode.Type.DOUBLE;

					case BOOL:
						throw new PrimitiveOpsCompilerException("Cannot convert from boolean to float");

					default:
						throw new PrimitiveOpsException("This is not a primitive");
				}

			case LONG:
				switch (op2)
				{

					case INT:
					case LONG:
						return ExpressionNode.Type.LONG;

					case FLOAT:
					case DOUBLE:
						return ExpressionNode.Type.DOUBLE;

					case CHAR:
						throw new PrimitiveOpsCompilerException("Cannot convert from char to long");

					case BOOL:
						throw new PrimitiveOpsCompilerException("Cannot convert from boolean to long");

					default:
						throw new PrimitiveOpsException("This is not a primitive");
				}

			case DOUBLE:
				switch (op2)
				{
					case INT:
					case FLOAT:
					case LONG:
					case DOUBLE:
						return ExpressionNode.Type.DOUBLE;

					case CHAR:
						throw new PrimitiveOpsCompilerException("Cannot convert from char to double");

					case BOOL:
						throw new PrimitiveOpsCompilerException("Cannot convert from boolean to double");

					default:
						throw new PrimitiveOpsException("This is not a primitive");
				}

			case BOOL:
				switch (op2)
				{
					case INT:
						throw new PrimitiveOpsCompilerException("Cannot convert from integer to boolean");

					case FLOAT:
						throw new PrimitiveOpsCompilerException("Cannot convert from float to boolean");

					case LONG:
						throw new PrimitiveOpsCompilerException("Cannot convert from long to boolean");

					case DOUBLE:
						throw new PrimitiveOpsCompilerException("Cannot convert from double to boolean");

					case CHAR:
						throw new PrimitiveOpsCompilerException("Cannot convert from char to boolean");

					case BOOL:
						return ExpressionNode.Type.BOOL;

					default:
						throw new PrimitiveOpsException("This is not a primitive");
				}

			case CHAR:
				switch (op2)
				{
					case CHAR:
						// Two chars combine into a STRING, not a CHAR, and toJavaPrimitive turns
						// each one into a one-character string.
						return ExpressionNode.Type.STRING;

					case INT:
						// A char with an int stays CHAR, and the int operand is later cast to
						// char.
						return ExpressionNode.Type.CHAR;

					case FLOAT:
						throw new PrimitiveOpsCompilerException("Cannot convert from float to char");

					case LONG:
						throw new PrimitiveOpsCompilerException("Cannot convert from long to char");

					case DOUBLE:
						throw new PrimitiveOpsCompilerException("Cannot convert from double to char");

					case BOOL:
						throw new PrimitiveOpsCompilerException("Cannot convert from boolean to char");

					default:
						throw new PrimitiveOpsException("This is not a primitive");
				}

			default:
				throw new PrimitiveOpsException("Illegal type");
		}
	}

	/**
	 * This function is used to extract the proper java primitive. The java primitive will be returned as a
	 * Java object that must be cast to the represented valued before it can be used
	 *
	 * @param node   to be convert.
	 * @param toType to be converted.
	 * @return converted node.
	 * @throws PrimitiveOpsException in case of errors.
	 */
	private Object toJavaPrimitive(ExpressionNode node, ExpressionNode.Type toType) throws PrimitiveOpsException
	{
		// The returned object is boxed from the primitive, and its class always matches toType:
		// Integer for INT, Long for LONG, and so on.
		switch (toType)
		{
			case INT:
				switch (node.mType)
				{
					case INT:
						return node.mIntValue;

					case FLOAT:
						// Narrowing casts truncate toward zero, so 2.9f becomes 2 and -2.9 becomes
						// -2.
						return (int) node.mFloatValue;
					case LONG:
						return (int) node.mLongValue;
					case DOUBLE:
						return (int) node.mDoubleValue;

					default:
						throw new PrimitiveOpsException("Type conversion not supported");
				}

			case FLOAT:
				switch (node.mType)
				{
					case INT:
						return (float) node.mIntValue;

					case FLOAT:
						return node.mFloatValue;

					case LONG:
						return (float) node.mLongValue;

					case DOUBLE:
						return (float) node.mDoubleValue;

					default:
						throw new PrimitiveOpsException("Type conversion not supported");
				}

			case LONG:
				switch (node.mType)
				{
					case INT:
						return (long) node.mIntValue;

					case FLOAT:
						return (long) node.mFloatValue;

					case LONG:
						return node.mLongValue;
					case DOUBLE:
						return (long) node.mDoubleValue;

					default:
						throw new PrimitiveOpsException("Type conversion not supported");
				}

			case DOUBLE:
				switch (node.mType)
				{
					case INT:
						return (double) node.mIntValue;

					case FLOAT:
						return (double) node.mFloatValue;

					case LONG:
						return (double) node.mLongValue;

					case DOUBLE:
						return node.mDoubleValue;

					default:
						throw new PrimitiveOpsException("Type conversion not supported");
				}

			case BOOL:
				switch (node.mType)
				{
					case BOOL:
						return node.mBoolValue;

					default:
						throw new PrimitiveOpsException("Type conversion not supported");
				}

			case CHAR:
				switch (node.mType)
				{
					case INT:
						// The int is cast to char, so values wrap modulo 65536; for example, 65537
						// becomes 1.
						return (char) node.mIntValue;

					case CHAR:
						return node.mCharValue;

					default:
						throw new PrimitiveOpsException("Type conversion not supported");
				}

			case STRING:
				switch (node.mType)
				{
					case CHAR:
						// Only a CHAR can become a STRING; any other source type throws.
						return Character.toString(node.mCharValue);

					default:
						throw new PrimitiveOpsException("Type conversion not supported");
				}

			default:
				throw new PrimitiveOpsException("Illegal type");
		}
	}

	/**
	 * signifies if a class does arithmetic operations on integers or not.
	 *
	 * @param op1 of type int
	 * @param op2 of type int
	 * @return result
	 * @throws PrimitiveOpsException         in case of errors.
	 * @throws PrimitiveOpsCompilerException in case of errors.
	 */
	protected abstract Integer evaluateArithmeticOp(Integer op1, Integer op2) throws PrimitiveOpsException, PrimitiveOpsCompilerException;

	/**
	 * signifies if a class does arithmetic operations on Floats or not.
	 *
	 * @param op1 of type float
	 * @param op2 of type float
	 * @return result
	 * @throws PrimitiveOpsException         in case of errors.
	 * @throws PrimitiveOpsCompilerException in case of errors.
	 */
	protected abstract Float evaluateArithmeticOp(Float op1, Float op2) throws PrimitiveOpsException, PrimitiveOpsCompilerException;

	/**
	 * signifies if a class does arithmetic operations on longs or not.
	 *
	 * @param op1 of type long
	 * @param op2 of type long
	 * @return result
	 * @throws PrimitiveOpsException         in case of errors.
	 * @throws PrimitiveOpsCompilerException in case of errors.
	 */
	protected abstract Long evaluateArithmeticOp(Long op1, Long op2) throws PrimitiveOpsException, PrimitiveOpsCompilerException;

	/**
	 * signifies if a class does arithmetic operations on doubles or not.
	 *
	 * @param op1 os type Double
	 * @param op2 os type Double
	 * @return result
	 * @throws PrimitiveOpsException         in case of errors.
	 * @throws PrimitiveOpsCompilerException in case of errors.
	 */
	protected abstract Double evaluateArithmeticOp(Double op1, Double op2) throws PrimitiveOpsException, PrimitiveOpsCompilerException;

	/**
	 * signifies if a class does arithmetic operations on characters or not.
	 *
	 * @param op1 of type char
	 * @param op2 of type char
	 * @return result
	 * @throws PrimitiveOpsException         in case of errors.
	 * @throws PrimitiveOpsCompilerException in case of errors.
	 */
	protected abstract Character evaluateArithmeticOp(Character op1, Character op2) throws PrimitiveOpsException, PrimitiveOpsCompilerException;

	/**
	 * signifies if a class does arithmetic operations on strings or not.
	 *
	 * @param op1 of type String
	 * @param op2 of type String
	 * @return result.
	 * @throws PrimitiveOpsException         in case of errors.
	 * @throws PrimitiveOpsCompilerException in case of errors.
	 */
	protected abstract String evaluateArithmeticOp(String op1, String op2) throws PrimitiveOpsException, PrimitiveOpsCompilerException;

	/**
	 * signifies if a class does conditional operations on booleans or not.
	 *
	 * @param op1 of type Boolean
	 * @param op2 of type Boolean
	 * @return result
	 * @throws PrimitiveOpsException         in case of errors.
	 * @throws PrimitiveOpsCompilerException in case of errors.
	 */
	protected abstract Boolean evaluateConditionalOp(Boolean op1, Boolean op2) throws PrimitiveOpsException, PrimitiveOpsCompilerException;

	/**
	 * signifies if a class does conditional operations on integers or not.
	 *
	 * @param op1 of type Integer
	 * @param op2 of type Integer
	 * @return result.
	 * @throws PrimitiveOpsException         in case of errors.
	 * @throws PrimitiveOpsCompilerException in case of errors.
	 */
	protected abstract Boolean evaluateConditionalOp(Integer op1, Integer op2) throws PrimitiveOpsException, PrimitiveOpsCompilerException;

	/**
	 * signifies if a class does conditional operations on floats or not.
	 *
	 * @param op1 of type Float
	 * @param op2 of type Float
	 * @return result.
	 * @throws PrimitiveOpsException         in case of errors.
	 * @throws PrimitiveOpsCompilerException in case of errors.
	 */
	protected abstract Boolean evaluateConditionalOp(Float op1, Float op2) throws PrimitiveOpsException, PrimitiveOpsCompilerException;

	/**
	 * signifies if a class does conditional operations on longs or not.
	 *
	 * @param op1 longs.
	 * @param op2 longs.
	 * @return result.
	 * @throws PrimitiveOpsException         in case of errors.
	 * @throws PrimitiveOpsCompilerException in case of errors.
	 */
	protected abstract Boolean evaluateConditionalOp(Long op1, Long op2) throws PrimitiveOpsException, PrimitiveOpsCompilerException;

	/**
	 * signifies if a class does conditional operations on doubles or not.
	 *
	 * @param op1 doubles.
	 * @param op2 doubles.
	 * @return result
	 * @throws PrimitiveOpsException         in case of errors.
	 * @throws PrimitiveOpsCompilerException in case of errors.
	 */
	protected abstract Boolean evaluateConditionalOp(Double op1, Double op2) throws PrimitiveOpsException, PrimitiveOpsCompilerException;

	/**
	 * signifies if a class does conditional operations on characters or not.
	 *
	 * @param op1 characters.
	 * @param op2 characters.
	 * @return result.
	 * @throws PrimitiveOpsException         in case of errors.
	 * @throws PrimitiveOpsCompilerException in case of errors.
	 */
	protected abstract Boolean evaluateConditionalOp(Character op1, Character op2) throws PrimitiveOpsException, PrimitiveOpsCompilerException;


}
