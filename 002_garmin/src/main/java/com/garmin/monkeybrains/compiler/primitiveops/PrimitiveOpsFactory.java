package com.garmin.monkeybrains.compiler.primitiveops;

import com.garmin.monkeybrains.compiler.ExpressionNode;

import java.util.HashMap;

/**
 * PrimitiveOpsFactory is responsible for all primitive operation handlers. Register in this class to
 * have your new primitive handler will kick in.
 */
@SuppressWarnings("WeakerAccess")
public class PrimitiveOpsFactory
{
	private static final HashMap<String, PrimitiveOpBase> mPrimitiveArithmeticOps;
	private static final HashMap<String, PrimitiveOpBase> mPrimitiveConditionalOps;
	private static final HashMap<String, PrimitiveOpBase> mPrimitiveLogicalConditionalOps;
	private static final HashMap<String, PrimitiveOpBase> mPrimitiveUnaryOps;

	/**
	 * The maps are filled once during class initialization and never changed afterwards. Each
	 * operator object is therefore shared by every caller and must keep no per-call state.
	 */
	static
	{
		mPrimitiveArithmeticOps = new HashMap<String, PrimitiveOpBase>();
		mPrimitiveArithmeticOps.put("+", new AddPrimitiveOp());
		mPrimitiveArithmeticOps.put("-", new SubtractPrimitiveOp());
		mPrimitiveArithmeticOps.put("*", new MultiplyPrimitiveOp());
		mPrimitiveArithmeticOps.put("/", new DividePrimitiveOp());
		mPrimitiveArithmeticOps.put("%", new ModulusPrimitiveOp());
		mPrimitiveArithmeticOps.put("<<", new ShiftLeftPrimitiveOp());
		mPrimitiveArithmeticOps.put(">>", new ShiftRightPrimitiveOp());
		mPrimitiveArithmeticOps.put("&", new BinaryAndPrimitiveOp());
		mPrimitiveArithmeticOps.put("|", new BinaryOrPrimitiveOp());
		mPrimitiveArithmeticOps.put("^", new BinaryXorPrimitiveOp());

		mPrimitiveUnaryOps = new HashMap<String, PrimitiveOpBase>();
		// These operators exist only in the unary map, so getArithmeticOp returns null for "~" and
		// "!".
		mPrimitiveUnaryOps.put("~", new BinaryNotPrimitiveOp());
		mPrimitiveUnaryOps.put("!", new LogicalNotPrimitiveOp());

		mPrimitiveConditionalOps = new HashMap<String, PrimitiveOpBase>();
		mPrimitiveConditionalOps.put("<", new LessThanPrimitiveOp());
		mPrimitiveConditionalOps.put("<=", new LessThanEqualsPrimitiveOp());
		mPrimitiveConditionalOps.put(">", new GreaterThanPrimitiveOp());
		mPrimitiveConditionalOps.put(">=", new GreaterThanEqualsPrimitiveOp());
		mPrimitiveConditionalOps.put("==", new EqualsPrimitiveOp());
		mPrimitiveConditionalOps.put("!=", new NotEqualsPrimitiveOp());

		mPrimitiveLogicalConditionalOps = new HashMap<String, PrimitiveOpBase>();
		mPrimitiveLogicalConditionalOps.put("&&", new LogicalAndPrimitiveOp());
		// The word forms get their own instances of the same classes as the symbol forms, so "and"
		// behaves exactly like "&&".
		mPrimitiveLogicalConditionalOps.put("and", new LogicalAndPrimitiveOp());
		mPrimitiveLogicalConditionalOps.put("||", new LogicalOrPrimitiveOp());
		mPrimitiveLogicalConditionalOps.put("or", new LogicalOrPrimitiveOp());
	}

	/**
	 * Function to obtain an arithmetic operation object for the given node.
	 *
	 * @param node the node to be operated upon.
	 * @return the arithmetic operator, null if no applicable operator.
	 */
	public static PrimitiveOpBase getArithmeticOp(ExpressionNode node)
	{
		// Returns null both for nodes that are not operations and for operators missing from the
		// map, so callers must check for null.
		if (node.mType == ExpressionNode.Type.OPERATION)
		{
			if (mPrimitiveArithmeticOps.containsKey(node.mOperation))
			{
				return mPrimitiveArithmeticOps.get(node.mOperation);
			}
		}
		return null;
	}

	/**
	 * Function to obtain an unary operation object for the given node.
	 *
	 * @param node the node to be operated upon.
	 * @return the unary operator, null if no applicable operator.
	 */
	public static PrimitiveOpBase getUnaryOp(ExpressionNode node)
	{
		if (node.mType == ExpressionNode.Type.OPERATION)
		{
			if (mPrimitiveUnaryOps.containsKey(node.mOperation))
			{
				return mPrimitiveUnaryOps.get(node.mOperation);
			}
		}
		return null;
	}

	/**
	 * Function to obtain a conditional operator for expression node type.
	 *
	 * @param node the node to be operated upon.
	 * @return the conditional operator, null if no applicable operator.
	 */
	public static PrimitiveOpBase getConditionalOp(ExpressionNode node)
	{
		if (node.mType == ExpressionNode.Type.OPERATION)
		{
			if (mPrimitiveConditionalOps.containsKey(node.mOperation))
			{
				return mPrimitiveConditionalOps.get(node.mOperation);
			}
		}
		return null;
	}

	/**
	 * Function to obtain a logical operation for the given node.
	 *
	 * @param node the conditional node.
	 * @return the logical operation, null if no applicable operator.
	 */
	public static PrimitiveOpBase getLogicalConditionalOp(ExpressionNode node)
	{
		if (node.mType == ExpressionNode.Type.OPERATION)
		{
			if (mPrimitiveLogicalConditionalOps.containsKey(node.mOperation))
			{
				return mPrimitiveLogicalConditionalOps.get(node.mOperation);
			}
		}
		return null;
	}
}
