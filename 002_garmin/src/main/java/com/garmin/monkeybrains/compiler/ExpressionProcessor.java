package com.garmin.monkeybrains.compiler;

import com.garmin.connectiq.common.antlr.monkeybrains.MonkeybrainsBaseVisitor;
import com.garmin.connectiq.common.antlr.monkeybrains.MonkeybrainsParser;
import com.garmin.monkeybrains.asm.AssemblerEntry;
import com.garmin.monkeybrains.compiler.primitiveops.ConstantProcessor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;

import org.antlr.v4.runtime.ParserRuleContext;

/**
 * 
 * Generates a postfix tree from an expression grammar node.
 *
 */
public class ExpressionProcessor extends MonkeybrainsBaseVisitor<ExpressionNode> {
	
	/**
	 * The tree we are generating
	 */
	private Stack<ExpressionNode> mPostfixTree = new Stack<ExpressionNode>();
	
	/**
	 * Compiler context to use
	 */
	private final Context mCompilerContext;
	
	/**
	 * Function processor we are generating expressions for
	 */
	private final FunctionProcessor mFunctionProcessor;
	
	/**
	 * Class processor that is generating expressions
	 */
	private final ClassProcessor mClassProcessor;
	
	/**
	 * Boolean contains true if the symbols are hidden
	 */
	private final Boolean mHidden;
	
	/**
	 * {@link Compiler.PolyAppType} of the App.
	 */
	private final Compiler.PolyAppType mAppType;
	
	/**
	 * ExpressionProcessor constructor.
	 *
	 * @param aCp is the {@link ClassProcessor} we will be using 
	 */
	public ExpressionProcessor(ClassProcessor aCp, Context aContext, Compiler.PolyAppType appType) {
		// Class-level expressions have no function processor, and their symbols are never hidden.
		this(aCp, null, aContext, false, appType);
	}

	
	/**
	 * ExpressionProcessor constructor
	 * 
	 * @param cp Parent class
	 * @param fp Parent function
	 * @param context Processing context
	 * @param hidden true if the symbols are hidden
	 * @param appType {@link Compiler.PolyAppType} of the App.
	 */
	public ExpressionProcessor(ClassProcessor cp, FunctionProcessor fp, Context context, Boolean hidden, Compiler.PolyAppType appType) {
		mClassProcessor = cp;
		mFunctionProcessor = fp;
		mCompilerContext = context;
		mHidden = hidden;
		mAppType = appType;
	}
	
	/**
	 * Generate opcode list from expression
	 * 
	 * @param aLocals Locals symbol table
	 * @param aImports Module imports to search
	 * @param ctx ParseRuleContext to extract symbols and numbers from
	 * @return List<AssemblerEntry> Opcode list in postfix notation
	 */
	public List<AssemblerEntry> toOpcodes(LocalsSymbolTable aLocals, ImportTable aImports, ParserRuleContext ctx) {
		List<AssemblerEntry> result = new ArrayList<AssemblerEntry>();
    	
		ConstantProcessor cp = new ConstantProcessor(mCompilerContext, mPostfixTree, mAppType);
    	// The constant processor receives the built tree and returns its replacement. The field is
    	// reassigned so toString shows what was actually emitted.
    	mPostfixTree = cp.preValuate(ctx);
		// A Stack iterates from bottom to top, i.e. in push order, which is the postfix emission
		// order.
		for (ExpressionNode node : mPostfixTree) {
			node.toOpcodes(mClassProcessor, mCompilerContext, ctx, aLocals, aImports, result);
		}
		return result;
	}
	
	@Override
	public ExpressionNode visitExpression(MonkeybrainsParser.ExpressionContext ctx) {
		return super.visitExpression(ctx);
	}
	
	@Override
	public ExpressionNode visitEqualityExpression(MonkeybrainsParser.EqualityExpressionContext ctx) {
		if (ctx.op != null) {
			// This is an expression that has to be reduced to a simple form
			// that the monkey processor can handle
			
			// we have two simple expressions
			visitSimpleExpression(ctx.simpleExpression(0));
			// Both operands are emitted before the operator, giving a b ==, for example.
			visitSimpleExpression(ctx.simpleExpression(1));
			
			ExpressionNode op = new ExpressionNode();
			op.mType = ExpressionNode.Type.OPERATION;
			op.mOperation = ctx.op.getText();
			
			mPostfixTree.push(op);
			return op;
		} else {
			return this.visitSimpleExpression(ctx.simpleExpression(0));
		}
	}
	
	@Override
	public ExpressionNode visitConditionalExpression(MonkeybrainsParser.ConditionalExpressionContext ctx) {
		if (ctx.op != null) {
			// Expression is of the format a ? b : c then we have to build the correct sequence 
			// [a] [IFF _label_false] [b] [GOTO _label_end] [LABEL _label_false] [c] [LABEL _label_end]
			String labelBase = mCompilerContext.createLabel(ctx);
			// LABEL _label_false
			ExpressionNode fLabel = new ExpressionNode();
			fLabel.mType = ExpressionNode.Type.LABEL;
			fLabel.mStringLabel = labelBase + "_false";
			// LABEL _label_end
			ExpressionNode eLabel = new ExpressionNode();
			eLabel.mType = ExpressionNode.Type.LABEL;
			eLabel.mStringLabel = labelBase + "_end";
			// IFF _label_false
			ExpressionNode branch = new ExpressionNode();
			branch.mType = ExpressionNode.Type.OPERATION;
			branch.mOperation = "bf";
			branch.mStringLabel = fLabel.mStringLabel;
			// GOTO _label_end
			ExpressionNode go = new ExpressionNode();
			go.mType = ExpressionNode.Type.OPERATION;
			go.mOperation = "goto";
			go.mStringLabel = eLabel.mStringLabel;
			
			// [a] [IFF _label_false]
			visitConditionalOrExpression(ctx.conditionalOrExpression());
			// bf consumes the condition, so only b or c is left on the stack when the end label is
			// reached.
			mPostfixTree.push(branch);
			// [b] [GOTO _label_end] [LABEL _label_false]
			visitExpression(ctx.expression());
			mPostfixTree.push(go);
			mPostfixTree.push(fLabel);
			// [c] [LABEL _label_end]
			visitConditionalExpression(ctx.conditionalExpression());
			mPostfixTree.push(eLabel);
		} else {
			visitConditionalOrExpression(ctx.conditionalOrExpression());
		}
		// The pieces are pushed directly onto the tree, so no single node is returned.
		return defaultResult();
	}
	
	@Override
	public ExpressionNode visitConditionalOrExpression(MonkeybrainsParser.ConditionalOrExpressionContext ctx) {
		if (ctx.op != null) {
			// short-circuit or: skip the right side when the left side is true
			String labelBase = mCompilerContext.createLabel(ctx.conditionalOrExpression(1));
			String sLabel = labelBase + "_skip";
			// DUPLICATE TOP OF STACK
			ExpressionNode dup = new ExpressionNode();
			dup.mType = ExpressionNode.Type.OPERATION;
			dup.mOperation = "dup";
			dup.mIntValue = 0;
			// if TOS is true, jump to skip
			ExpressionNode bf = new ExpressionNode();
			bf.mType = ExpressionNode.Type.OPERATION;
			bf.mOperation = "bt";
			bf.mStringLabel = sLabel;
			// skip label
			ExpressionNode label = new ExpressionNode();
			label.mType = ExpressionNode.Type.LABEL;
			label.mStringLabel = sLabel;
			// OR
			ExpressionNode or = new ExpressionNode();
			or.mType = ExpressionNode.Type.OPERATION;
			or.mOperation = ctx.op.getText();
			
			// push these onto the stack in the following order
			// [a] [DUP] 
			visitConditionalOrExpression(ctx.conditionalOrExpression(0));
			// The dup is needed because bt consumes the value it tests. If a is true, the jump
			// leaves the copy of a as the result. If a is false, a remains under b and the or
			// combines them, so a || b always leaves exactly one value.
			mPostfixTree.push(dup);
			// [IFT _label_skip] [b] [OR] [_label_skip]
			mPostfixTree.push(bf);
			visitConditionalOrExpression(ctx.conditionalOrExpression(1));
			mPostfixTree.push(or);
			mPostfixTree.push(label);
			
			return or;
		} else {
			return this.visitConditionalAndExpression(ctx.conditionalAndExpression());
		}
	}
	
	@Override
	public ExpressionNode visitConditionalAndExpression(MonkeybrainsParser.ConditionalAndExpressionContext ctx) {
		if (ctx.op != null) {
			// short-circuit and: skip the right side when the left side is false
			String labelBase = mCompilerContext.createLabel(ctx.conditionalAndExpression(1));
			String sLabel = labelBase + "_skip";
			// DUPLICATE TOP OF STACK
			ExpressionNode dup = new ExpressionNode();
			dup.mType = ExpressionNode.Type.OPERATION;
			dup.mOperation = "dup";
			dup.mIntValue = 0;
			// if TOS is false, jump to skip
			ExpressionNode bf = new ExpressionNode();
			bf.mType = ExpressionNode.Type.OPERATION;
			bf.mOperation = "bf";
			bf.mStringLabel = sLabel;
			// skip label
			ExpressionNode label = new ExpressionNode();
			label.mType = ExpressionNode.Type.LABEL;
			label.mStringLabel = sLabel;
			// AND
			ExpressionNode and = new ExpressionNode();
			and.mType = ExpressionNode.Type.OPERATION;
			and.mOperation = ctx.op.getText();
			
			// push these onto the stack in the following order
			// [a] [DUP] 
			visitConditionalAndExpression(ctx.conditionalAndExpression(0));
			// Same pattern as the or case but with bf. A false left side jumps past b and leaves
			// its copy as the result; otherwise a and b are combined by the and.
			mPostfixTree.push(dup);
			// [IFF _label_skip] [b] [AND] [_label_skip]
			mPostfixTree.push(bf);
			visitConditionalAndExpression(ctx.conditionalAndExpression(1));
			mPostfixTree.push(and);
			mPostfixTree.push(label);
			
			return and;
		} else {
			return this.visitEqualityExpression(ctx.equalityExpression());
		}
	}
	
	@Override
	public ExpressionNode visitLvalueExtension(MonkeybrainsParser.LvalueExtensionContext ctx) {
		if (ctx.op.getText().equals(".")) {
			// this is an easy object reference, handle it directly
			visitSymbol(ctx.symbol());
			// mark the last symbol as a member symbol
			mPostfixTree.peek().mIsSymbol = true;
			
			// follow up with a . operation
			ExpressionNode op = new ExpressionNode();
			op.mType = ExpressionNode.Type.OPERATION;
			op.mOperation = ctx.op.getText();
			mPostfixTree.push(op);
			
			if( ctx.invocation() != null ) {
				op = new ExpressionNode();
				op.mType = ExpressionNode.Type.OPERATION;
				// The @@ marker precedes the argument expressions and the invocation node.
				op.mOperation = "@@";
				mPostfixTree.add(op);
				visitInvocation(ctx.invocation());
			}
		} else if (ctx.op.getText().equals("[")) {
			// read the index
			visitExpression(ctx.expression());
			
			// follow with array access operation
			ExpressionNode op = new ExpressionNode();
			op.mType = ExpressionNode.Type.OPERATION;
			op.mOperation = ctx.op.getText();
			mPostfixTree.push(op);
		}
		if (ctx.lvalueExtension() != null) {
			// Chains such as a.b[c].d are handled by recursing on the remaining extension.
			visitLvalueExtension(ctx.lvalueExtension());
		}
		
		return defaultResult();
	}
	
	public void generateGlobalScope() {
		ExpressionNode op = new ExpressionNode();
		op.mType = ExpressionNode.Type.OPERATION;
		// Pushes the globals symbol and fetches it, leaving the global scope object on top for a
		// following member access.
		op.mOperation = "spush";
		op.mSymbol = "globals";
		mPostfixTree.push(op);
		
		op = new ExpressionNode();
		op.mType = ExpressionNode.Type.OPERATION;
		op.mOperation = "getm";
		mPostfixTree.push(op);
	}

	@Override
	public ExpressionNode visitLvalue(MonkeybrainsParser.LvalueContext ctx) {
		// here we must determine if this is a special embedded type or if
		// this is just a symbol
		if (ctx.BLING() != null) {
			generateGlobalScope();
			
			ExpressionNode node;
			node = new ExpressionNode();
			node.mType = ExpressionNode.Type.SYMBOL;
			node.mSymbol = ctx.symbol().getText();
			node.mIsSymbol = true;
			// Symbol nodes keep a reference to the tree they belong to.
			node.mExpressionStack = mPostfixTree;
			mPostfixTree.add(node);
			
			// read the bit that is the object we treat like bling
			ExpressionNode op = new ExpressionNode();
			op.mType = ExpressionNode.Type.OPERATION;
			op.mOperation = ".";
			mPostfixTree.add(op);
		} else {
			this.visitSymbol(ctx.symbol());
		}
		
		if (ctx.invocation() != null) {
			ExpressionNode op = new ExpressionNode();
			op = new ExpressionNode();
			op.mType = ExpressionNode.Type.OPERATION;
			op.mOperation = "@@";
			mPostfixTree.add(op);
			visitInvocation(ctx.invocation());
		}

		if (ctx.lvalueExtension() != null) {
			return this.visitLvalueExtension(ctx.lvalueExtension());
		}
		
		return defaultResult(); 
	}
	
	/**
	 * Gets a symbol
	 *
	 * @param ctx The parse node
	 * @return {@link ExpressionNode} Symbol node
	 */
	@Override
	public ExpressionNode visitSymbol(MonkeybrainsParser.SymbolContext ctx) {
		ExpressionNode node = new ExpressionNode();
		node.mType = ExpressionNode.Type.SYMBOL;
		node.mSymbol = ctx.getText();
		node.mExpressionStack = mPostfixTree;
		
		mPostfixTree.push(node);
		
		return node;
	}
	
	/**
	 * Defines what a 'boolean' should look like
	 *
	 * @param ctx The parse node
	 * @return {@link ExpressionNode} Boolean node
	 */
	@Override
	public ExpressionNode visitBool(MonkeybrainsParser.BoolContext ctx) {
		ExpressionNode node = new ExpressionNode();
		node.mType = ExpressionNode.Type.BOOL;
		node.mBoolValue = ctx.getText().equals("true");
		
		mPostfixTree.push(node);
		
		return node;
	}
	
	/**
	 * Defines what a number should look like
	 *
	 * @param ctx The parse node
	 * @return {@link ExpressionNode} Number node
	 */
	@Override
	public ExpressionNode visitNumber(MonkeybrainsParser.NumberContext ctx) {
		ExpressionNode node = new ExpressionNode();
		
		try {
			Number num = Context.parseNumber(ctx);
			if (num instanceof Integer) {
				node.mType = ExpressionNode.Type.INT;
				node.mIntValue = (Integer) num;
			} 
			else if (num instanceof Long) {
				node.mType = ExpressionNode.Type.LONG;
				node.mLongValue = (Long) num;
			} 
			else if (num instanceof Float) {
				node.mType = ExpressionNode.Type.FLOAT;
				node.mFloatValue = (Float) num;
			} 
			else if (num instanceof Double) {
				node.mType = ExpressionNode.Type.DOUBLE;
				node.mDoubleValue = (Double) num;
			}
		}
		catch (Context.ParseNumberException ex) {
			// The error is reported, and an INT 0 operand is still pushed so the tree keeps its
			// shape and compilation can continue collecting errors.
			mCompilerContext.error(ex.getMessage(), ctx.start.getLine());
			node.mType = ExpressionNode.Type.INT;
			node.mIntValue = 0;
		}
		
		mPostfixTree.push(node);
		
		return node;
	}
	
	/**
	 * Defines what a null reference looks like
	 *
	 * @param ctx The parse node
	 * @return {@link ExpressionNode} Null node
	 */
	@Override
	public ExpressionNode visitNullReference(MonkeybrainsParser.NullReferenceContext ctx) {
		ExpressionNode node = new ExpressionNode();
		node.mType = ExpressionNode.Type.NULL;
		
		mPostfixTree.push(node);
		
		return node;
	}
	
	@Override
	public ExpressionNode visitPrimary(MonkeybrainsParser.PrimaryContext ctx) {
		if (ctx.literal() != null) {
			String moduleSynonym = mCompilerContext.getImportTable().find(ctx.literal().getText());
			// In a release build a literal that resolves to Toybox_Test emits nothing and returns
			// null. Callers see the null and can drop the whole call chain.
			if (mCompilerContext.isReleaseBuild() && moduleSynonym != null && moduleSynonym.equals("Toybox_Test")) {
				return null;
			}
			// handle literals
			return this.visitLiteral(ctx.literal());
		} else if (ctx.symbol() != null) {
			Context.ErrorLevel snf = mCompilerContext.getInvalidSymbolErrorLevel();
			if (ctx.invocation() != null && snf != Context.ErrorLevel.NONE) {
				String symbol = ctx.symbol().getText();
				HashMap<String, Integer> map = mCompilerContext.getSymbolContextMap();
				if (map.containsKey(symbol) && (map.get(symbol) & 1) == 0) {
					String message = "Invalid symbol \""+symbol+"\" used in the context of a function invocation. No function exists with the given symbol name.";
					if (snf == Context.ErrorLevel.ERROR) {
						mCompilerContext.error(message, ctx.start.getLine());
					} else {
						mCompilerContext.warning(message, ctx.start.getLine());
					}
				}
			}
			if (ctx.primary() != null) {
				ExpressionNode retVal = visitPrimary(ctx.primary());
				// A nested primary that vanished (a release-build Toybox_Test reference) removes
				// an assert call entirely. For other symbols the member access is still emitted.
				if( retVal == null && ctx.symbol().ID().getText().startsWith("assert")) {
					return null;
				}
			}
			else {
				// Without a qualifying primary, the symbol is resolved as a member of self.
				ExpressionNode node = new ExpressionNode();
				node.mType = ExpressionNode.Type.SYMBOL;
				node.mSymbol = "self";
				node.mExpressionStack = mPostfixTree;
				mPostfixTree.add(node);
			}
			ExpressionNode node = new ExpressionNode();
			node.mType = ExpressionNode.Type.SYMBOL;
			node.mSymbol = ctx.symbol().getText();
			node.mIsSymbol = true;
			node.mExpressionStack = mPostfixTree;
			mPostfixTree.add(node);
			ExpressionNode op = new ExpressionNode();
			op.mType = ExpressionNode.Type.OPERATION;
			op.mOperation = ".";
			mPostfixTree.add(op);
			if( ctx.invocation() != null ) {
				op = new ExpressionNode();
				op.mType = ExpressionNode.Type.OPERATION;
				op.mOperation = "@@";
				mPostfixTree.add(op);
				visitInvocation(ctx.invocation());
			}
			return op;
		} else if (ctx.creation() != null) {
			// new operation
			visitCreation(ctx.creation());
		} else if (ctx.arrayAccess() != null) {
			this.visitPrimary(ctx.primary());
			this.visitExpression(ctx.arrayAccess().expression());
			
			ExpressionNode op = new ExpressionNode();
			op.mType = ExpressionNode.Type.OPERATION;
			op.mOperation = "[";
			mPostfixTree.add(op);
			return op;
		} else if (ctx.expression() != null) {
			// nested expression inside
			return this.visitExpression(ctx.expression());
		}
		return defaultResult();
	}
	
	@Override
	public ExpressionNode visitFactor(MonkeybrainsParser.FactorContext ctx) {
		// factor can include
		// primary
		// primary with a leading + or -
		// an operator applied to a factor
		if (ctx.primary() != null) {
			// handle primary
			
			if (ctx.pn != null) {
				// this is used when adding a factor, so go ahead
				// and push 0 onto the stack before the primary
	    		ExpressionNode zero = new ExpressionNode();
	    		zero.mType = ExpressionNode.Type.INT;
	    		zero.mIntValue = 0;
	    		mPostfixTree.push(zero);
			}

			ExpressionNode primary = this.visitPrimary(ctx.primary());
			
			// handle any extras
			if (ctx.pn != null) {
				ExpressionNode op = new ExpressionNode();
				op.mType = ExpressionNode.Type.OPERATION;
				op.mOperation = ctx.pn.getText();
				mPostfixTree.push(op);
			}
			
			return primary;
			
		} else if (ctx.op != null) {
			// this is an operator applied to a factor, so follow up
			// with the operation
			this.visitFactor(ctx.factor());
			ExpressionNode node = new ExpressionNode();
			node.mType = ExpressionNode.Type.OPERATION;
			// The operator is the factor's first token, since this alternative starts with it.
			node.mOperation = ctx.start.getText();
			
			mPostfixTree.push(node);
			
			return node;
		}
		
		return defaultResult();
	}
	
	@Override
	public ExpressionNode visitLiteral(MonkeybrainsParser.LiteralContext ctx) {
		if (ctx.BLING() != null) {
			generateGlobalScope();
		}
		return super.visitLiteral(ctx);
	}
	
	@Override
	public ExpressionNode visitCreation(MonkeybrainsParser.CreationContext ctx) {
		// With no device configured, byte arrays are allowed.
		boolean hasByteArraySupport = mCompilerContext.getDevice() == null || mCompilerContext.getDevice().getConnectIQVersion(mCompilerContext.getPartNumber()).hasByteArraySupport();
		if (ctx.op.getText().equals("new")) {
			if( ctx.lvalue() != null ) {
				visitLvalue(ctx.lvalue());

				ExpressionNode node;
				node = new ExpressionNode();
				node.mType = ExpressionNode.Type.OPERATION;
				node.mOperation = "newc";
				mPostfixTree.push(node);	
				
				// Check if the named symbol is a valid class reference
				Context.ErrorLevel snf = mCompilerContext.getInvalidSymbolErrorLevel();
				if (snf != Context.ErrorLevel.NONE) {
					String newSymbol = findNewSymbol();
					if (newSymbol != null) {
						HashMap<String, Integer> map = mCompilerContext.getSymbolContextMap();
						// With no function processor nothing counts as a local, so only the symbol
						// context map decides whether the warning or error is raised.
						boolean local = (mFunctionProcessor != null) ? mFunctionProcessor.getLocal(newSymbol) >= 0 : false;
						if (!local && map.containsKey(newSymbol) && (map.get(newSymbol) & 2) == 0 && (map.get(newSymbol) & 8) == 0) {
							String message = "Invalid symbol \""+newSymbol+"\" used in the context of a new object instantiation. No class exists with the given symbol name.";
							if (snf == Context.ErrorLevel.ERROR) {
								mCompilerContext.error(message, ctx.start.getLine());
							} else {
								mCompilerContext.warning(message, ctx.start.getLine());
							}
						}
					}
				}
				// This builds [class] newc dup0 initialize . dup1 (args) invoke pop. The dup 0
				// copy is consumed by the initialize member lookup, dup 1 copies the object below
				// the method as the receiver counted in the invocation, and the final pop drops
				// the initialize call's result so the new object stays on top.
				node = new ExpressionNode();
				node.mType = ExpressionNode.Type.OPERATION;
				node.mOperation = "dup";
				node.mIntValue = 0; // zero offset
				mPostfixTree.push(node);
						
				node = new ExpressionNode();
				node.mType = ExpressionNode.Type.SYMBOL;
				node.mIsSymbol = true;
				node.mSymbol = "initialize";
				node.mIsConstructor = true;
				node.mExpressionStack = mPostfixTree;
				mPostfixTree.push(node);
				
				node = new ExpressionNode();
				node.mType = ExpressionNode.Type.OPERATION;
				node.mOperation = ".";		
				mPostfixTree.push(node);	
				
				node = new ExpressionNode();
				node.mType = ExpressionNode.Type.OPERATION;
				node.mOperation = "dup";
				node.mIntValue = 1; // one down from top of stack
				mPostfixTree.push(node);
				
				this.visitInvocation(ctx.invocation());
				
				node = new ExpressionNode();
				node.mType = ExpressionNode.Type.OPERATION;
				node.mOperation = "pop";
				mPostfixTree.push(node);	
				
				return node;
			}
			else if (ctx.expression() != null) {
				
				this.visitExpression(ctx.expression(0));
				
				ExpressionNode node;
				node = new ExpressionNode();
				node.mType = ExpressionNode.Type.OPERATION;
				if (ctx.getText().endsWith("b")) {
					node.mOperation = "newba";
					if (!hasByteArraySupport) {
						// Only reached when hasByteArraySupport is false, which requires a
						// non-null device, so getDevice() cannot be null here.
						mCompilerContext.error("Byte arrays are not supported by device: "+mCompilerContext.getDevice().getId()+".", ctx.start.getLine());
					}
				} else {
					node.mOperation = "newa";
				}
				mPostfixTree.push(node);	
				
				return node;
			} else {
				mCompilerContext.error("Unknown creation type", ctx.start.getLine());
			}
		} else if (ctx.op.getText().equals("[")) {
			// [ 3, 3 ] etc
			int count = 0;
			// push array size on the stack
			ExpressionNode node;
			node = new ExpressionNode();
			node.mType = ExpressionNode.Type.INT;
			node.mIntValue = ctx.expression().size();
			mPostfixTree.push(node);
			
			// create the new array of the correct size
			node = new ExpressionNode();
			node.mType = ExpressionNode.Type.OPERATION;
			if (ctx.getText().endsWith("b")) {
				node.mOperation = "newba";
				if (!hasByteArraySupport) {
					mCompilerContext.error("Byte arrays are not supported by device: "+mCompilerContext.getDevice().getId()+".", ctx.start.getLine());
				}
			} else {
				node.mOperation = "newa";
			}
			mPostfixTree.push(node);
			
			for (MonkeybrainsParser.ExpressionContext ex : ctx.expression()) {
				// [ DUP 0 ] [ index ] ( expr ) [ @[ ]
				// dup our array top of stack
				node = new ExpressionNode();
				node.mType = ExpressionNode.Type.OPERATION;
				node.mOperation = "dup";
				node.mIntValue = 0; // 0 offset down from TOS
				mPostfixTree.push(node);
				
				// push the index on the stack
				node = new ExpressionNode();
				node.mType = ExpressionNode.Type.INT;
				node.mIntValue = count;
				mPostfixTree.push(node);
				
				// next this value is an expression, so push that onto the stack next
				this.visitExpression(ex);
				
				// now perform the assignment against the duplicated item
				node = new ExpressionNode();
				node.mType = ExpressionNode.Type.OPERATION;
				node.mOperation = "@[";
				mPostfixTree.push(node);
				
				count++;
			}
		} else if (ctx.op.getText().equals("{")) {
			// { keyvalue, keyvalue }
			// push dictionary size on the stack
			ExpressionNode node;
			node = new ExpressionNode();
			node.mType = ExpressionNode.Type.INT;
			node.mIntValue = ctx.keyValuePair().size();
			mPostfixTree.push(node);
			
			// create the new dictionary of the correct size
			node = new ExpressionNode();
			node.mType = ExpressionNode.Type.OPERATION;
			node.mOperation = "newd";
			mPostfixTree.push(node);
			
			for (MonkeybrainsParser.KeyValuePairContext ex : ctx.keyValuePair()) {
				this.visitKeyValuePair(ex);
			}
		}
		return defaultResult();
	}
	
	@Override
	public ExpressionNode visitKeyValuePair(MonkeybrainsParser.KeyValuePairContext ctx) {
		ExpressionNode node;
		node = new ExpressionNode();
		node.mType = ExpressionNode.Type.OPERATION;
		node.mOperation = "dup";
		node.mIntValue = 0; // 0 offset down from TOS
		// The dictionary is duplicated for each pair so the @[ store consumes the copy and the
		// dictionary stays on top for the next pair.
		mPostfixTree.push(node);
		
		this.visitExpression(ctx.key);
		this.visitExpression(ctx.value);
		
		// now perform the assignment against the duplicated item
		node = new ExpressionNode();
		node.mType = ExpressionNode.Type.OPERATION;
		node.mOperation = "@[";
		mPostfixTree.push(node);

		return node;
	}
	
	@Override
	public ExpressionNode visitTerm(MonkeybrainsParser.TermContext ctx) {
		// down to a term, pass off to a terminal object to push onto 
		// the top of the stack
		ExpressionNode f1 = this.visitFactor(ctx.factor(0));
		int index = 1;
		
		// Operands and operators are interleaved left to right, so a * b / c becomes a b * c /,
		// keeping left associativity.
		for (MonkeybrainsParser.TermOpsContext operation: ctx.termOps()) {
			this.visitFactor(ctx.factor(index));
			index++;
			
			// now push the operation onto the stack
			ExpressionNode op = new ExpressionNode();
			op.mType = ExpressionNode.Type.OPERATION;
			op.mOperation = operation.getText();
			mPostfixTree.push(op);
		}
		
		return f1;
	}
	
	@Override
	public ExpressionNode visitSimpleExpression(MonkeybrainsParser.SimpleExpressionContext ctx) {
		this.visitTerm(ctx.term(0));

		int index = 1;
		// Left-associative like visitTerm: a - b + c becomes a b - c +.
		for (MonkeybrainsParser.SimpleExpressionOpsContext operation : ctx.simpleExpressionOps()) {
			this.visitTerm(ctx.term(index));
			index++;
			
			ExpressionNode op = new ExpressionNode();
			op.mType = ExpressionNode.Type.OPERATION;
			op.mOperation = operation.getText();
			mPostfixTree.push(op);
		}
		
		return defaultResult();
	}
	
	@Override
	public ExpressionNode visitInvocation(MonkeybrainsParser.InvocationContext ctx) {
		ExpressionNode op = new ExpressionNode();
		if (ctx.argc != null) {
			for( MonkeybrainsParser.ExpressionContext etx : ctx.argc ) {
				this.visitExpression(etx);
			}
			op = new ExpressionNode();
			op.mType = ExpressionNode.Type.INVOCATION;
			// The count includes the object being invoked on, so f(a, b) gets 3.
			op.mIntValue = ctx.argc.size() + 1;
			mPostfixTree.push(op);
		
			return op;
		}
		// no arguments, the count covers only the object the function is invoked on
		op = new ExpressionNode();
		op.mType = ExpressionNode.Type.INVOCATION;
		op.mIntValue = 1;
		mPostfixTree.push(op);
		
		return op;
	}
	
	@Override
	public ExpressionNode visitString(MonkeybrainsParser.StringContext ctx) {
		// strip off the leading and trailing " symbols
		String str = ctx.getText();
		// Removes the surrounding double quotes before the text is stored. The returned label, not
		// the text, is what the node carries.
		str = str.substring(1, str.length() - 1);
		// get a label for the string
		String label = mCompilerContext.addString(str, mAppType);
		
		ExpressionNode op = new ExpressionNode();
		op.mType = ExpressionNode.Type.STRING;
		op.mStringLabel = label;
		mPostfixTree.push(op);
		
		return op;
	}
	
	@Override public ExpressionNode visitCharacter(MonkeybrainsParser.CharacterContext ctx) {
		ExpressionNode op = new ExpressionNode();
		String str = ctx.getText();
		op.mType = ExpressionNode.Type.CHAR;
		// Strips the surrounding single quotes, leaving either one character or an escape
		// sequence.
		op.mCharValue = this.extractCharFromString(str.substring(1, str.length() - 1));
		mPostfixTree.push(op);

		return op;
	}
	
	@Override
	public ExpressionNode visitSymbolref(MonkeybrainsParser.SymbolrefContext ctx) {
		ExpressionNode node = new ExpressionNode();
		node.mType = ExpressionNode.Type.SYMBOL;
		node.mIsSymbolRef = true;
		node.mSymbol = ctx.symbolrefId().getText();
		mPostfixTree.push(node);
		
		// The symbol is registered with this processor's hidden flag.
		mCompilerContext.addVisibleSymbol(node.mSymbol, mHidden);
		
		return node;
	}
	
	@Override
	public String toString() {
		StringBuffer result = new StringBuffer();
		for (ExpressionNode node : mPostfixTree) {
			result.append(node.toString());
		}
		return result.toString();
	}
	
	/**
	 * Works on a copy so mPostfixTree is untouched. It only answers when the newest node is newc,
	 * then walks down to the nearest node carrying a symbol. A non-member symbol that resolves in
	 * the import table yields null, so module names are not checked as classes. An empty tree also
	 * yields null.
	 */
	private String findNewSymbol() {
		Stack<ExpressionNode> evaluationStack = new Stack<ExpressionNode>();
		evaluationStack.addAll(mPostfixTree);
		if (!evaluationStack.isEmpty()) {
			ExpressionNode op = evaluationStack.pop();
			if (op.mOperation != null && op.mOperation.equals("newc")) {
				while (!evaluationStack.isEmpty()) {
					op = evaluationStack.pop();
					if (op.mSymbol != null) {
						if (!op.mIsSymbol && mCompilerContext.getImportTable().find(op.mSymbol) != null) {
							return null;
						}
						return op.mSymbol;
					}
				}
			}
		}
		return null;
	}
	
	private char extractCharFromString(String text) {
		char ch = text.charAt(0);
		if (ch == '\\') {
			char esc = text.charAt(1);
			switch (esc) {
				case 'n':
					return '\n';
				case 't':
					return '\t';
				case 'b':
					return '\b';
				case 'r':
					return '\r';
				case 'f':
					return '\f';
				case '"':
					return '"';
				case '\'':
					return '\'';
				case '\\':
					return '\\';
				default:
					assert esc == 'u';
					return Character.toChars(Integer.parseInt(text.substring(2, 6), 16))[0];
			}
		} else {
			return ch;
		}
	}
}
