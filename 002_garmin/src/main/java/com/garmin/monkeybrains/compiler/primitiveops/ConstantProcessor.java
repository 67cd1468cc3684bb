package com.garmin.monkeybrains.compiler.primitiveops;

import com.garmin.monkeybrains.compiler.Compiler;
import com.garmin.monkeybrains.compiler.Context;
import com.garmin.monkeybrains.compiler.ExpressionNode;
import com.garmin.monkeybrains.compiler.ExpressionNode.Type;

import java.util.Collections;
import java.util.Stack;

import org.antlr.v4.runtime.ParserRuleContext;

/** Pre-compilation constant processor. */
public class ConstantProcessor 
{
	private Stack<ExpressionNode> mPostfixTree;
	
	private final Context mCompilerContext;
	
	private final Compiler.PolyAppType mAppType;
		
	public ConstantProcessor(Context compilerContext, Stack<ExpressionNode> postfixTree, Compiler.PolyAppType appType)
	{
		mPostfixTree = postfixTree;
		mCompilerContext = compilerContext;
		mAppType = appType;
	}
	
	/**
	 * Folds constant sub-expressions of the postfix tree in one left-to-right pass and keeps any
	 * node it cannot fold, in order. A second pass then checks the initializers of byte arrays.
	 * The folded tree replaces mPostfixTree and is also returned.
	 */
	public Stack<ExpressionNode> preValuate(ParserRuleContext ctx)
	{
		// Use stacks to process the expression one symbol at time, similar to a good RPN calculator.
		Stack<ExpressionNode> evaluationStack = new Stack<ExpressionNode>();
		Stack<ExpressionNode> resultStack = new Stack<ExpressionNode>();	// temporary stack for building pre-valuation post-fix tree
		
		// Reversing the copy puts the first postfix node on top, so pop() yields nodes in their
		// original order. For example, [1, 2, +] becomes [+, 2, 1] and the first pop gives 1.
		evaluationStack.addAll(mPostfixTree);
		Collections.reverse(evaluationStack);
		
		// Retrieve the next operator.
		while (!evaluationStack.isEmpty())
		{
			ExpressionNode op = evaluationStack.pop();
			// Each kind of op is tried in turn: arithmetic, conditional, logical, unary. A helper
			// returns false when the factory gives null or the operands do not fold, and the next
			// kind is then tried.
			PrimitiveOpBase processor = PrimitiveOpsFactory.getArithmeticOp(op);
			
			if (preValuatePrimitiveOp(op, processor, resultStack, ctx))
				continue;
			
			processor = PrimitiveOpsFactory.getConditionalOp(op);
			if (preValuateConditionalPrimitiveOp(op, processor, resultStack, ctx))
				continue;
			
			processor = PrimitiveOpsFactory.getLogicalConditionalOp(op);
			if (preValuateLogicalConditionalOp(op, processor, evaluationStack, resultStack, ctx))
				continue;
			
			processor = PrimitiveOpsFactory.getUnaryOp(op);
			if (preValuateUnaryOp(op, processor, resultStack, ctx))
				continue;
			
			// Operation can not be pre-valuated - keep it in the resulting tree.
			resultStack.push(op);
		}
		
		// The bottom of resultStack is the first node, so it already reads in postfix order.
		mPostfixTree = resultStack;
		
		// Perform second pass checks to add byte array type-safety checks
		// TODO: This really only checks for byte array indicies in the top level of scope
		evaluationStack = new Stack<ExpressionNode>();
		evaluationStack.addAll(mPostfixTree);
		Collections.reverse(evaluationStack);
		while (!evaluationStack.isEmpty())
		{
			ExpressionNode op = evaluationStack.pop();
			
			// interested in INT followed by 'newba'
			if (!evaluationStack.isEmpty() && op.mType == Type.INT)
			{
				ExpressionNode size = op;
				// When the node after the INT is not 'newba', it goes back on the stack so the
				// next iteration examines it, since it may itself be an INT.
				op = evaluationStack.pop();
				if (!evaluationStack.isEmpty() && op.mType == Type.OPERATION && op.mOperation == "newba")
				{
					// peek leaves the 'dup' in place because preValuateByteArrayIndicies expects
					// to pop it first.
					op = evaluationStack.peek();
					
					// quick filter will catching things like "local" without an assignment
					if (op.mType == Type.OPERATION && op.mOperation == "dup")
						preValuateByteArrayIndicies(size, evaluationStack, ctx);
				}
				else
					evaluationStack.push(op);
			}
		}
		
		return mPostfixTree;
	}
	
	/**
	 * The operands are the two latest results, with b on top. If they cannot be folded, a and b
	 * are pushed back in their old order, and the caller keeps op after them.
	 */
	private boolean preValuatePrimitiveOp(ExpressionNode op, PrimitiveOpBase processor, Stack<ExpressionNode> resultStack, ParserRuleContext ctx)
	{
		if (processor != null)
		{
			ExpressionNode a = null;	// for rollback if needed
			ExpressionNode b = null;
			ExpressionNode result = null;
						
			try
			{
				b = resultStack.pop();
				a = resultStack.pop();
				
				result = processor.process(a, b, mCompilerContext, mAppType);
				resultStack.push(result);
				return true;
			}
			catch (PrimitiveOpsException e)
			{
				resultStack.push(a);
				resultStack.push(b);
				return false;				
			}
			catch (PrimitiveOpsCompilerException ce)
			{
				// Report the error on the line of the expression.
				mCompilerContext.error(ce.getMessage(), ctx.start.getLine());
				return false;
			}
		}
		return false;
	}
	
	private boolean preValuateConditionalPrimitiveOp(ExpressionNode op, PrimitiveOpBase processor, Stack<ExpressionNode> resultStack, ParserRuleContext ctx)
	{
		if (processor != null)
		{
			ExpressionNode a = null;	// for rollback if needed
			ExpressionNode b = null;
			ExpressionNode result = null;
						
			try
			{
				b = resultStack.pop();
				a = resultStack.pop();
				result = processor.processConditionalOp(a, b);
				resultStack.push(result);
				return true;
			}
			catch (PrimitiveOpsException e)
			{
				resultStack.push(a);
				resultStack.push(b);
				return false;				
			}
			catch (PrimitiveOpsCompilerException ce)
			{
				// Report the error on the line of the expression.
				mCompilerContext.error(ce.getMessage(), ctx.start.getLine());
				return false;
			}
		}
		return false;
	}
	
	/**
	 * On resultStack the layout is a, branch, dup, b, with b on top. The node after the operator
	 * is taken from evaluationStack. On success all four collapse into one result and that node is
	 * dropped.
	 */
	private boolean preValuateLogicalConditionalOp(ExpressionNode op, PrimitiveOpBase processor, Stack<ExpressionNode> evaluationStack, Stack<ExpressionNode> resultStack, ParserRuleContext ctx)
	{
		if (processor != null)
		{
			ExpressionNode a = null;	// for rollback if needed
			ExpressionNode b = null;
			ExpressionNode result = null;
			ExpressionNode branchExp = null;
			ExpressionNode dupExp = null;
			ExpressionNode skipExp = null;
						
			// expression must be: expression1 && | || expression2
			// pre-valuation only valid if both expressions are constant.
			
			// Retrieve the op following the operator; restored if pre-valuation fails.
			skipExp = evaluationStack.pop();
			
			try
			{
				b = resultStack.pop();
				dupExp = resultStack.pop();
				branchExp = resultStack.pop();
				a = resultStack.pop();
				
				result = processor.processConditionalOp(a, b);
				resultStack.push(result);
				return true;
			}
			catch (PrimitiveOpsException e)
			{
				// The nodes are restored in reverse order of removal so both stacks read exactly
				// as before.
				evaluationStack.push(skipExp);
				resultStack.push(a);
				resultStack.push(branchExp);
				resultStack.push(dupExp);
				resultStack.push(b);
				return false;				
			}
			catch (PrimitiveOpsCompilerException ce)
			{
				// Report the error on the line of the expression.
				mCompilerContext.error(ce.getMessage(), ctx.start.getLine());
				return false;
			}
		}
		return false;
	}
	
	private boolean preValuateUnaryOp(ExpressionNode op, PrimitiveOpBase processor, Stack<ExpressionNode> resultStack, ParserRuleContext ctx)
	{
		if (processor != null)
		{
			ExpressionNode a = null;	// for rollback if needed
			ExpressionNode result = null;
						
			try
			{
				a = resultStack.pop();				
				result = processor.processUnary(a);
				resultStack.push(result);
				return true;
			}
			catch (PrimitiveOpsException e)
			{
				resultStack.push(a);
				return false;				
			}
			catch (PrimitiveOpsCompilerException ce)
			{
				// Report the error on the line of the expression.
				mCompilerContext.error(ce.getMessage(), ctx.start.getLine());
				return false;
			}
		}
		return false;
	}
	
	private void preValuateByteArrayIndicies(ExpressionNode size, Stack<ExpressionNode> evaluationStack, ParserRuleContext ctx)
	{
		// Walks the element initializers following a 'newba' of the given size.
		// Each initializer appears as: dup <index> <value> @[
		// Values must fit in a byte; a nested array or dictionary instantiation is an error.
		boolean arrayFound = false;
		ExpressionNode dup = null;
		ExpressionNode index = null;
		ExpressionNode operand = null;
		ExpressionNode assign = null;
		// i advances only for a complete dup/index/value/@[ group. With size 3, at most three
		// groups are checked.
		for (int i = 0; !evaluationStack.isEmpty() && !arrayFound && i < size.mIntValue;)
		{
			dup = evaluationStack.pop();
			// see if its a 'dup'
			if (dup.mType == Type.OPERATION && dup.mOperation == "dup")
			{
				// read off the next three identifiers
				index = evaluationStack.pop();
				operand = evaluationStack.pop();
				assign = evaluationStack.pop();
				if (assign.mType == Type.OPERATION && assign.mOperation == "@[")
					++i;
				else
				{
					// The four nodes are pushed back in reverse so the 'dup' is on top again.
					evaluationStack.push(assign);
					evaluationStack.push(operand);
					evaluationStack.push(index);
					evaluationStack.push(dup);
					if (assign.mOperation == "newa" || assign.mOperation == "newba" || assign.mOperation == "newd")
						arrayFound = true;
					else
						break;
				}
				
				// do the type-safety for 'change value'
				// forget about checking overloaded members or the like
				// just look at the value - if its not an INT, CHAR, or un-resolved symbol, throw error
				if (operand.mType != Type.INT &&
					operand.mType != Type.CHAR &&
					(operand.mType != Type.SYMBOL || operand.mIsSymbolRef) || // ... is a symbol but not a pending / ref
					arrayFound) // or a nested array instantiation
				{
					String type = null;
					switch (operand.mType)
					{
					case LONG:
					case FLOAT:
					case DOUBLE:
					case STRING:
					case SYMBOL:
					case BOOL:
						type = operand.mType.toString();
						break;
					case INT:
						// the size of a nested array instantiation
						type = assign.mOperation == "newa" ? "Array" : assign.mOperation == "newba" ? "ByteArray" : "Dictionary";
						break;
					default:
						break;
					}
					mCompilerContext.error("Byte array instantiated with invalid expression type"+(type == null ? "." : ": " + type + "."), ctx.start.getLine());
				}
				else if (operand.mType == Type.INT && (operand.mIntValue < -128 || operand.mIntValue > 255) ||
						 operand.mType == Type.CHAR && (operand.mCharValue < -128 || operand.mCharValue > 255))
				{
					int value = operand.mType == Type.INT ? operand.mIntValue : (int)operand.mCharValue;
					mCompilerContext.error("Byte array instantiated with value '" + value + "', which is not >= -128 and <= 255.", ctx.start.getLine());
				}
			}
			else
			{
				// put it back - it wasn't part of the byte array instantiation
				evaluationStack.push(dup);
				break;
			}
		}
	}
}
