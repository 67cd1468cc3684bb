/*
 * Turns expression parse trees from the Monkeybrains grammar into a flat postfix list of
 * ExpressionNode objects, and then into assembler entries. Each visit method appends operand and
 * operator nodes to the shared mPostfixTree stack in evaluation order. It recurses through the
 * grammar levels from conditional down to primary, and turns short-circuit and ternary forms into
 * explicit branch and label nodes. While visiting, it reports invalid-symbol errors or warnings,
 * drops Toybox_Test assert calls in release builds, and registers string literals and symbol
 * references with the compiler context. toOpcodes then passes the stack through a
 * ConstantProcessor and has each resulting node emit its own opcodes in order.
 */
package com.garmin.monkeybrains.compiler;

import com.garmin.connectiq.common.antlr.monkeybrains.MonkeybrainsBaseVisitor;
import com.garmin.connectiq.common.antlr.monkeybrains.MonkeybrainsParser;
import com.garmin.connectiq.common.devices.ConnectIQVersion;
import com.garmin.monkeybrains.asm.AssemblerEntry;
import com.garmin.monkeybrains.compiler.ExpressionNode.Type;
import com.garmin.monkeybrains.compiler.primitiveops.ConstantProcessor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;

import org.antlr.v4.runtime.ParserRuleContext;

public class ExpressionProcessor extends MonkeybrainsBaseVisitor<ExpressionNode> {

	private final Context mCompilerContext;
	/**
	 * Postfix sequence built by the visit methods. Nodes are appended at the end by push or add
	 * alike, and iteration runs bottom to top, which is push order. Symbol nodes keep a reference
	 * to this stack in mExpressionStack.
	 */
	private Stack<ExpressionNode> mPostfixTree = new Stack<ExpressionNode>();
	private final FunctionProcessor mFunctionProcessor;
	private final ClassProcessor mClassProcessor;
	private final Boolean mHidden;
	private final ConnectIQVersion mMinSdkVersion;

    /* Toybox Test */
    private static final String TOYBOX_TEST = "Toybox_Test";
    /**
     * Names matched exactly by isTestAssert; a call to one of them on a skipped Toybox_Test
     * receiver produces no nodes at all.
     */
    private static final String[] TOYBOX_TEST_ASSERT = { "assert", "assertEqual", "assertEqualMessage", "assertMessage", "assertNotEqual", "assertNotEqualMessage" };

	private final Compiler.PolyAppType mAppType;

	/**
	 * Builds a processor with no function processor, hidden set to false and no minimum SDK
	 * version. Without a function processor, the local-variable check in visitCreation always
	 * treats the class name as non-local.
	 */
	public ExpressionProcessor(ClassProcessor cp, Context context, Compiler.PolyAppType appType) {
		this(cp, null, context, false, null, appType);
	}

	public ExpressionProcessor(ClassProcessor cp, FunctionProcessor fp, Context context, Boolean hidden, ConnectIQVersion sdkVersion, Compiler.PolyAppType appType) {
		mClassProcessor = cp;
		mFunctionProcessor = fp;
		mCompilerContext = context;
		mHidden = hidden;
		mMinSdkVersion = sdkVersion;
		mAppType = appType;
	}

	/**
	 * Hands the visited stack and the parse context to a ConstantProcessor and keeps the stack
	 * returned by preValuate as the new mPostfixTree. Each node, bottom to top, then appends its
	 * opcodes to one shared result list, resolving symbols through the given locals and imports.
	 */
	public List<AssemblerEntry> toOpcodes(LocalsSymbolTable aLocals, ImportTable aImports, ParserRuleContext ctx) {
		List<AssemblerEntry> result = new ArrayList<AssemblerEntry>();
        ConstantProcessor cp = new ConstantProcessor(mCompilerContext, mPostfixTree, mAppType);
        mPostfixTree = cp.preValuate(ctx);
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
		// With an operator, both sides are emitted before the operator node, so a == b gives a b
		// ==; without one, only the single side is visited.
		if (ctx.op != null) {
			visitSimpleExpression(ctx.simpleExpression(0));
			visitSimpleExpression(ctx.simpleExpression(1));
			ExpressionNode op = new ExpressionNode();
			op.mType = Type.OPERATION;
			op.mOperation = ctx.op.getText();
			mPostfixTree.push(op);
			return op;
		}
		return visitSimpleExpression(ctx.simpleExpression(0));
	}

	@Override
	public ExpressionNode visitConditionalExpression(MonkeybrainsParser.ConditionalExpressionContext ctx) {
		// Emits the condition, bf to _false, the true branch, goto _end, the _false label, the
		// false branch and the _end label, so only one branch runs. Both labels share one base
		// created from this context.
		if (ctx.op != null) {
			// a?b:c
			String labelBase = mCompilerContext.createLabel(ctx);
			ExpressionNode fLabel = new ExpressionNode();
			fLabel.mType = Type.LABEL;
			fLabel.mStringLabel = labelBase + "_false";
			ExpressionNode eLabel = new ExpressionNode();
			eLabel.mType = Type.LABEL;
			eLabel.mStringLabel = labelBase + "_end";
			ExpressionNode branch = new ExpressionNode();
			branch.mType = Type.OPERATION;
			branch.mOperation = "bf";
			branch.mStringLabel = fLabel.mStringLabel;
			ExpressionNode go = new ExpressionNode();
			go.mType = Type.OPERATION;
			go.mOperation = "goto";
			go.mStringLabel = eLabel.mStringLabel;
			visitConditionalOrExpression(ctx.conditionalOrExpression());
			mPostfixTree.push(branch);
			visitExpression(ctx.expression());
			mPostfixTree.push(go);
			mPostfixTree.push(fLabel);
			visitConditionalExpression(ctx.conditionalExpression());
			mPostfixTree.push(eLabel);
		} else {
			visitConditionalOrExpression(ctx.conditionalOrExpression());
		}
		return defaultResult();
	}

	@Override
	public ExpressionNode visitConditionalOrExpression(MonkeybrainsParser.ConditionalOrExpressionContext ctx) {
		// Short-circuit or: the left value is duplicated and bt branches on the copy, jumping to
		// _skip past the right operand and the or node so that the left value remains. Otherwise
		// the right side is evaluated and combined by the operator. For example, a || b gives a
		// dup bt(_skip) b || _skip.
		if (ctx.op != null) {
			// a || b
			String labelBase = mCompilerContext.createLabel(ctx.conditionalOrExpression(1));
			String sLabel= labelBase + "_skip";

			ExpressionNode dup = new ExpressionNode();
			dup.mType = Type.OPERATION;
			dup.mOperation = "dup";
			dup.mIntValue = 0;

			ExpressionNode bf = new ExpressionNode();
			bf.mType = Type.OPERATION;
			bf.mOperation = "bt";
			bf.mStringLabel = sLabel;

			ExpressionNode label = new ExpressionNode();
			label.mType = Type.LABEL;
			label.mStringLabel = sLabel;

			ExpressionNode or = new ExpressionNode();
			or.mType = Type.OPERATION;
			or.mOperation = ctx.op.getText();

			visitConditionalOrExpression(ctx.conditionalOrExpression(0));
			mPostfixTree.push(dup);
			mPostfixTree.push(bf);
			visitConditionalOrExpression(ctx.conditionalOrExpression(1));
			mPostfixTree.push(or);
			mPostfixTree.push(label);

			return or;
		} else {
			return visitConditionalAndExpression(ctx.conditionalAndExpression());
		}
	}

	@Override
	public ExpressionNode visitConditionalAndExpression(MonkeybrainsParser.ConditionalAndExpressionContext ctx) {
		// Mirrors the or case with bf: a false left value skips the right operand and the and
		// node, so that value remains. For example, a && b gives a dup bf(_skip) b && _skip.
		if (ctx.op != null) {
			// a && b
			String labelBase = mCompilerContext.createLabel(ctx.conditionalAndExpression(1));
			String sLabel= labelBase + "_skip";

			ExpressionNode dup = new ExpressionNode();
			dup.mType = Type.OPERATION;
			dup.mOperation = "dup";
			dup.mIntValue = 0;

			ExpressionNode bf = new ExpressionNode();
			bf.mType = Type.OPERATION;
			bf.mOperation = "bf";
			bf.mStringLabel = sLabel;

			ExpressionNode label = new ExpressionNode();
			label.mType = Type.LABEL;
			label.mStringLabel = sLabel;

			ExpressionNode and = new ExpressionNode();
			and.mType = Type.OPERATION;
			and.mOperation = ctx.op.getText();

			visitConditionalAndExpression(ctx.conditionalAndExpression(0));
			mPostfixTree.push(dup);
			mPostfixTree.push(bf);
			visitConditionalAndExpression(ctx.conditionalAndExpression(1));
			mPostfixTree.push(and);
			mPostfixTree.push(label);

			return and;
		} else {
			return visitEqualityExpression(ctx.equalityExpression());
		}
	}

	@Override
	public ExpressionNode visitLvalueExtension(MonkeybrainsParser.LvalueExtensionContext ctx) {
		ExpressionNode op = null;
		// Member access pushes the name through visitSymbol and flags it with mIsSymbol via peek,
		// which sees the node just pushed; the "." node follows. A call adds "@@" and then the
		// invocation.
		if (ctx.op.getText().equals(".")) {
			visitSymbol(ctx.symbol());
			mPostfixTree.peek().mIsSymbol = true;
			op = new ExpressionNode();
			op.mType = Type.OPERATION;
			op.mOperation = ctx.op.getText();
			mPostfixTree.push(op);
			if (ctx.invocation() != null) {
				op = new ExpressionNode();
				op.mType = Type.OPERATION;
				op.mOperation = "@@";
				mPostfixTree.add(op);
				visitInvocation(ctx.invocation());
			}
		} else if (ctx.op.getText().equals("[")) {
			visitExpression(ctx.expression());
			op = new ExpressionNode();
			op.mType = Type.OPERATION;
			op.mOperation = ctx.op.getText();
			mPostfixTree.push(op);
		}
		// Chained extensions such as a.b[c].d recurse in source order, each appending after the
		// previous one.
		if (ctx.lvalueExtension() != null) {
			visitLvalueExtension(ctx.lvalueExtension());
		}
		return defaultResult();
	}

	/**
	 * Emits spush of the globals symbol followed by getm, and returns the getm node; used both for
	 * a lone $ and for $.symbol.
	 */
	private ExpressionNode generateGlobalScope() {
		ExpressionNode op = new ExpressionNode();
		op.mType = Type.OPERATION;
		op.mOperation = "spush";
		op.mSymbol = "globals";
		mPostfixTree.push(op);
		op = new ExpressionNode();
		op.mType = Type.OPERATION;
		op.mOperation = "getm";
		mPostfixTree.push(op);
		return op;
	}

	@Override
	public ExpressionNode visitLvalue(MonkeybrainsParser.LvalueContext ctx) {
		ExpressionNode op = null;
		if (ctx.BLING() != null) {
			// $.symbol => ([globals]getm)"symbol"(.)
			generateGlobalScope();

			ExpressionNode node = new ExpressionNode();
			node.mType = Type.SYMBOL;
			node.mSymbol = ctx.symbol().getText();
			node.mIsSymbol = true;
			node.mExpressionStack = mPostfixTree;
			mPostfixTree.add(node);
			op = new ExpressionNode();
			op.mType = Type.OPERATION;
			op.mOperation = ".";
			mPostfixTree.add(op);
		} else {
			// Unlike visitPrimary, a plain lvalue symbol is pushed without a self prefix and
			// without the mIsSymbol flag.
			visitSymbol(ctx.symbol());
		}
		// A call on the lvalue is marked by "@@" ahead of its arguments and invocation node, in
		// the same order visitPrimary uses.
		if (ctx.invocation() != null) {
			op = new ExpressionNode();
			op = new ExpressionNode();
			op.mType = Type.OPERATION;
			op.mOperation = "@@";
			mPostfixTree.add(op);
			visitInvocation(ctx.invocation());
		}
		if (ctx.lvalueExtension() != null) {
			return visitLvalueExtension(ctx.lvalueExtension());
		}
		return defaultResult();
	}

	@Override
	public ExpressionNode visitSymbol(MonkeybrainsParser.SymbolContext ctx) {
		// Builds a plain symbol node without mIsSymbol; callers that need the flag set it
		// afterwards, as visitLvalueExtension does.
		ExpressionNode node = new ExpressionNode();
		node.mType = Type.SYMBOL;
		node.mSymbol = ctx.getText();
		node.mExpressionStack = mPostfixTree;
		mPostfixTree.push(node);
		return node;
	}

	@Override
	public ExpressionNode visitBool(MonkeybrainsParser.BoolContext ctx) {
		ExpressionNode node = new ExpressionNode();
		node.mType = Type.BOOL;
		// Any text other than exactly true yields false.
		node.mBoolValue = ctx.getText().equals("true");
		mPostfixTree.push(node);
		return node;
	}

	@Override
	public ExpressionNode visitNumber(MonkeybrainsParser.NumberContext ctx) {
		ExpressionNode node = new ExpressionNode();
		try {
			// parseNumber decides the width, and the node type mirrors the boxed class it returns;
			// for example, an Integer gives an INT node with mIntValue set.
			Number num = Context.parseNumber(ctx);

			if (num instanceof Integer) {
				node.mType = ExpressionNode.Type.INT;
				node.mIntValue = (Integer) num;
			} else if (num instanceof Long) {
				node.mType = ExpressionNode.Type.LONG;
				node.mLongValue = (Long) num;
			} else if (num instanceof Float) {
				node.mType = ExpressionNode.Type.FLOAT;
				node.mFloatValue = (Float) num;
			} else if (num instanceof Double) {
				node.mType = ExpressionNode.Type.DOUBLE;
				node.mDoubleValue = (Double) num;
			}
		}
		catch (Context.ParseNumberException ex) {
			mCompilerContext.error(ex.getMessage(), ctx.start.getLine());
            // Put in a dummy number
            node.mType = ExpressionNode.Type.INT;
            node.mIntValue = 0;
		}
		mPostfixTree.push(node);
		return node;
	}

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

            /* Skip over Toybox_Test in a release build */
            String literal = ctx.literal().getText();
            // Looks the literal text up in the import table. In a release build, a literal that
            // resolves to Toybox_Test returns null without pushing anything, and callers use that
            // null to drop whole test assertions.
            String moduleSynonym = mCompilerContext.getImportTable().find(literal);
            if (mCompilerContext.isReleaseBuild()) {
                if ((moduleSynonym != null) && (moduleSynonym.equals(TOYBOX_TEST))) {
                    return null;
                }
            }

            // 4; "string"; true; false
			return visitLiteral(ctx.literal());
		} else if (ctx.symbol() != null) {
			// symbol(arguments)?; primary(.)symbol(arguments)?
			String symbol = ctx.symbol().getText();

            // Only invocations are checked, and only for symbols present in the symbol context
            // map. When the low bit of the symbol's entry is clear, the message is raised as an
            // error or a warning according to the configured level, and node generation continues
            // either way.
            Context.ErrorLevel snf = mCompilerContext.getInvalidSymbolErrorLevel();
            if (ctx.invocation() != null && snf != Context.ErrorLevel.NONE) {
                HashMap<String, Integer> map = mCompilerContext.getSymbolContextMap();
                if (map.containsKey(symbol)) {
                    if ((map.get(symbol) & 1) == 0) {
                        String message = "Invalid symbol \"" + symbol + "\" used in the context of a function invocation. No function exists with the given symbol name.";
                        if (snf == Context.ErrorLevel.ERROR) {
                            mCompilerContext.error(message, ctx.start.getLine());
                        } else {
                            mCompilerContext.warning(message, ctx.start.getLine());
                        }
                    }
                }
            }

			// In the qualified form the receiver primary is emitted first. For example, in a
			// release build with Test imported as Toybox_Test, Test.assertEqual(a, b) works like
			// this: the inner literal returns null, assertEqual is invoked and is a test assert
			// name, so null is returned before any member, argument or call node is pushed.
			if (ctx.primary() != null) {
                ExpressionNode primary = visitPrimary(ctx.primary());

                /* If the primary was skipped and this is a Toybox Test assert invocation,
                   generate no code for it. */
                if ((primary == null) && (ctx.invocation() != null) && isTestAssert(symbol)) {
                    return null;
                }
            } else {
                // Turn "symbol" into "self.symbol"
                ExpressionNode node = new ExpressionNode();
                node.mType = ExpressionNode.Type.SYMBOL;
                node.mSymbol = "self";
                node.mExpressionStack = mPostfixTree;
                mPostfixTree.add(node);
            }

            // The member name is pushed flagged with mIsSymbol and followed by ".", which applies
            // it to the receiver or to self.
            ExpressionNode node = new ExpressionNode();
            node.mType = ExpressionNode.Type.SYMBOL;
            node.mSymbol = symbol;
            node.mIsSymbol = true;
            node.mExpressionStack = mPostfixTree;
            mPostfixTree.add(node);

            ExpressionNode op = new ExpressionNode();
            op.mType = Type.OPERATION;
            op.mOperation = ".";
            mPostfixTree.add(op);

            // A call appends "@@", the arguments and the invocation node. The node returned is
            // "@@" for a call and "." otherwise.
            if (ctx.invocation() != null) {
                op = new ExpressionNode();
                op.mType = Type.OPERATION;
                op.mOperation = "@@";
                mPostfixTree.add(op);
                visitInvocation(ctx.invocation());
                }
            return op;
		} else if (ctx.creation() != null) {
			// new symbol(arguments); new [size]; [...]; {...}
			visitCreation(ctx.creation());
		} else if (ctx.arrayAccess() != null) {
			// a[2][3][5]
			visitPrimary(ctx.primary());
			// Array access emits the indexed primary, then the index, then "["; for example, a[2]
			// yields a's nodes, INT 2 and "[".
			visitExpression(ctx.arrayAccess().expression());
			ExpressionNode op = new ExpressionNode();
			op.mType = Type.OPERATION;
			op.mOperation = "[";
			mPostfixTree.add(op);
			return op;
		} else if (ctx.expression() != null) {
			// (expression)
			return visitExpression(ctx.expression());
		}
		return defaultResult();
	}

	@Override
	public ExpressionNode visitFactor(MonkeybrainsParser.FactorContext ctx) {
		if (ctx.primary() != null) {
			ExpressionNode node;
			// A leading sign is compiled as a binary operation with zero on the left; for example,
			// -x becomes INT 0, x, "-", that is 0 - x.
			if (ctx.pn != null) {
				node = new ExpressionNode();
				node.mType = ExpressionNode.Type.INT;
				node.mIntValue = 0;
				mPostfixTree.push(node);
			}
			ExpressionNode primary = visitPrimary(ctx.primary());
			if (ctx.pn != null) {
				node = new ExpressionNode();
				node.mType = ExpressionNode.Type.OPERATION;
				node.mOperation = ctx.pn.getText();
				mPostfixTree.push(node);
			}
			return primary;
		} else if (ctx.op != null) {
			visitFactor(ctx.factor());
			ExpressionNode node = new ExpressionNode();
			node.mType = ExpressionNode.Type.OPERATION;
			node.mOperation = ctx.start.getText();
			mPostfixTree.push(node);
			return node;
		}
		return defaultResult();
	}

	@Override
	public ExpressionNode visitLiteral(MonkeybrainsParser.LiteralContext ctx) {
		// A lone $ yields the globals module; other literals fall through to the default visitor,
		// which visits their children.
		if (ctx.BLING() != null) {
			return generateGlobalScope();
		}
		return super.visitLiteral(ctx);
	}

	@Override
	public ExpressionNode visitCreation(MonkeybrainsParser.CreationContext ctx) {
		ExpressionNode node;
        // Byte arrays are allowed when no device is set, or when the device's Connect IQ version
        // for the current part number supports them. This also keeps getDevice() non-null in the
        // byte-array error messages below.
        boolean hasByteArraySupport = (mCompilerContext.getDevice() == null)
                                      || mCompilerContext.getDevice().getConnectIQVersion(mCompilerContext.getPartNumber()).hasByteArraySupport();

		// new Class(args) emits the class reference and newc, then a constructor call whose result
		// is popped.
		if (ctx.op.getText().equals("new")) {
			if (ctx.lvalue() != null) {
				visitLvalue(ctx.lvalue());

				node = new ExpressionNode();
				node.mType = Type.OPERATION;
				node.mOperation = "newc";
				mPostfixTree.push(node);

				// check symbol table for nonexistent symbol
                                Context.ErrorLevel snf = mCompilerContext.getInvalidSymbolErrorLevel();
                                // findNewSymbol names the class being instantiated. It is skipped
                                // when it is a local of the current function or is absent from the
                                // map, and reported when neither the 2 nor the 8 bit of its entry
                                // is set.
                                if (snf != Context.ErrorLevel.NONE) {
                                    String newSymbol = findNewSymbol();
                                    if (newSymbol != null) {
                                        HashMap<String, Integer> map = mCompilerContext.getSymbolContextMap();
                                        boolean local = (mFunctionProcessor != null) ? mFunctionProcessor.getLocal(newSymbol) >= 0 : false;
                                        if (!local && map.containsKey(newSymbol)) {
                                            if (    ((map.get(newSymbol) & 2) == 0)
                                                 && ((map.get(newSymbol) & 8) == 0) ) {
                                                String message = "Invalid symbol \"" + newSymbol + "\" used in the context of a new object instantiation. No class exists with the given symbol name.";
                                                if (snf == Context.ErrorLevel.ERROR) {
                                                    mCompilerContext.error(message, ctx.start.getLine());
                                                } else {
                                                    mCompilerContext.warning(message, ctx.start.getLine());
                                                }
                                            }
                                        }
                                    }
                                }

				// self object
				node = new ExpressionNode();
				// dup 0 copies the object newc left, and "initialize", flagged as constructor, is
				// applied to that copy through ".".
				node.mType = Type.OPERATION;
				node.mOperation = "dup";
				node.mIntValue = 0;
				mPostfixTree.push(node);

				// initialize
				node = new ExpressionNode();
				node.mType = Type.SYMBOL;
				node.mIsSymbol = true;
				node.mSymbol = "initialize";
				node.mIsConstructor = true;
				node.mExpressionStack = mPostfixTree;
				mPostfixTree.push(node);
				node = new ExpressionNode();
				node.mType = Type.OPERATION;
				node.mOperation = ".";
				mPostfixTree.push(node);

				// dup for pop later
				node = new ExpressionNode();
				node.mType = Type.OPERATION;
				node.mOperation = "dup";
				node.mIntValue = 1;
				mPostfixTree.push(node);

				visitInvocation(ctx.invocation());

				// The trailing pop discards what the initialize call leaves, so the expression
				// yields the object created by newc.
				node = new ExpressionNode();
				node.mType = Type.OPERATION;
				node.mOperation = "pop";
				mPostfixTree.push(node);

				return node;
			} else if (ctx.expression() != null) {
				// The new [size] form emits the size expression, then newba when the creation text
				// ends with b, otherwise newa.
				visitExpression(ctx.expression(0));
				node = new ExpressionNode();
				node.mType = Type.OPERATION;
				if (ctx.getText().endsWith("b")) {
					node.mOperation = "newba";
                                        if (!hasByteArraySupport) {
                                            mCompilerContext.error("Byte arrays are not supported by device: " + mCompilerContext.getDevice().getId() + ".", ctx.start.getLine());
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
			// Array literal: pushes the element count and allocates, then for each element
			// duplicates the array, pushes its index and value, and stores with "@[". For example,
			// [7, 8] gives INT 2, newa, dup, INT 0, INT 7, @[, dup, INT 1, INT 8, @[, while []
			// gives only INT 0, newa.
			int count = 0;
			node = new ExpressionNode();
			node.mType = Type.INT;
			node.mIntValue = ctx.expression().size();
			mPostfixTree.push(node);
			node = new ExpressionNode();
			node.mType = Type.OPERATION;
			if (ctx.getText().endsWith("b")) {
				node.mOperation = "newba";
                                if (!hasByteArraySupport) {
                                    mCompilerContext.error("Byte arrays are not supported by device: " + mCompilerContext.getDevice().getId() + ".", ctx.start.getLine());
                                }
			} else {
				node.mOperation = "newa";
			}
			mPostfixTree.push(node);
			for (MonkeybrainsParser.ExpressionContext ex : ctx.expression()) {
				node = new ExpressionNode();
				node.mType = Type.OPERATION;
				node.mOperation = "dup";
				node.mIntValue = 0;
				mPostfixTree.push(node);
				node = new ExpressionNode();
				node.mType = Type.INT;
				node.mIntValue = count;
				mPostfixTree.push(node);
				visitExpression(ex);
				node = new ExpressionNode();
				node.mType = Type.OPERATION;
				node.mOperation = "@[";
				mPostfixTree.push(node);
				count++;
			}
		} else if (ctx.op.getText().equals("{")) {
			// Dictionary literal: the pair count, then newd, after which each pair stores into a
			// duplicate of the dictionary through visitKeyValuePair.
			node = new ExpressionNode();
			node.mType = Type.INT;
			node.mIntValue = ctx.keyValuePair().size();
			mPostfixTree.push(node);
			node = new ExpressionNode();
			node.mType = Type.OPERATION;
			node.mOperation = "newd";
			mPostfixTree.push(node);
			for (MonkeybrainsParser.KeyValuePairContext ex : ctx.keyValuePair()) {
				visitKeyValuePair(ex);
			}
		}
		return defaultResult();
	}

	@Override
	public ExpressionNode visitKeyValuePair(MonkeybrainsParser.KeyValuePairContext ctx) {

		// Duplicates the container on top, then pushes key, value and "@[", so the container stays
		// in place for the next pair; the key is always evaluated before the value.
		ExpressionNode node = new ExpressionNode();
		node.mType = Type.OPERATION;
		node.mOperation = "dup";
		node.mIntValue = 0;
		mPostfixTree.push(node);
		visitExpression(ctx.key);
		visitExpression(ctx.value);
		node = new ExpressionNode();
		node.mType = Type.OPERATION;
		node.mOperation = "@[";
		mPostfixTree.push(node);
		return node;
	}

	@Override
	public ExpressionNode visitTerm(MonkeybrainsParser.TermContext ctx) {
		// Left-associative: each later factor is followed by its operator, so a * b / c gives a b
		// * c /. The first factor's node is returned.
		ExpressionNode f1 = visitFactor(ctx.factor(0));
		int index = 1;
		for (MonkeybrainsParser.TermOpsContext operation : ctx.termOps()) {
			visitFactor(ctx.factor(index));
			++index;
			ExpressionNode op = new ExpressionNode();
			op.mType = Type.OPERATION;
			op.mOperation = operation.getText();
			mPostfixTree.push(op);
		}
		return f1;
	}

	@Override
	public ExpressionNode visitSimpleExpression(MonkeybrainsParser.SimpleExpressionContext ctx) {
		// Same left-to-right pattern as visitTerm at the additive level, so a - b + c gives a b -
		// c +. The result is defaultResult rather than a node.
		visitTerm(ctx.term(0));
		int index = 1;
		for (MonkeybrainsParser.SimpleExpressionOpsContext operation : ctx.simpleExpressionOps()) {
			visitTerm(ctx.term(index));
			++index;
			ExpressionNode op = new ExpressionNode();
			op.mType = Type.OPERATION;
			op.mOperation = operation.getText();
			mPostfixTree.push(op);
		}
		return defaultResult();
	}

	@Override
	public ExpressionNode visitInvocation(MonkeybrainsParser.InvocationContext ctx) {
		ExpressionNode op = new ExpressionNode();
		// Arguments are emitted in source order, then one INVOCATION node whose mIntValue is one
		// more than the argument count: f(a, b) gives 3 and f() gives 1.
		if (ctx.argc != null) {
			for (MonkeybrainsParser.ExpressionContext etx : ctx.argc) {
				visitExpression(etx);
			}
			op = new ExpressionNode();
			op.mType = Type.INVOCATION;
			op.mIntValue = ctx.argc.size() + 1;
			mPostfixTree.push(op);
			return op;
		} else {
			op = new ExpressionNode();
			op.mType = Type.INVOCATION;
			op.mIntValue = 1;
			mPostfixTree.push(op);
			return op;
		}
	}

	@Override
	public ExpressionNode visitString(MonkeybrainsParser.StringContext ctx) {
		String str = ctx.getText();
		// Drops the first and last characters, the quotes, and registers the contents with the
		// context, which returns the label the STRING node refers to; no escape handling is done
		// here.
		str = str.substring(1, str.length() - 1);
		String label = mCompilerContext.addString(str, mAppType);
		ExpressionNode op = new ExpressionNode();
		op.mType = Type.STRING;
		op.mStringLabel = label;
		mPostfixTree.push(op);
		return op;
	}

	@Override
	public ExpressionNode visitCharacter(MonkeybrainsParser.CharacterContext ctx) {
		ExpressionNode op = new ExpressionNode();
		String str = ctx.getText();
		op.mType = Type.CHAR;
		// Strips the quotes and decodes any escape through extractCharFromString.
		op.mCharValue = extractCharFromString(str.substring(1, str.length()-1));
		mPostfixTree.push(op);
		return op;
	}

	@Override
	public ExpressionNode visitSymbolref(MonkeybrainsParser.SymbolrefContext ctx) {
		ExpressionNode node = new ExpressionNode();
		node.mType = Type.SYMBOL;
		// Symbol references are flagged mIsSymbolRef and registered as visible with this
		// processor's hidden flag and minimum SDK version, the only place those fields are used.
		node.mIsSymbolRef = true;
		node.mSymbol = ctx.symbolrefId().getText();
		mPostfixTree.push(node);
		mCompilerContext.addVisibleSymbol(node.mSymbol, mHidden, mMinSdkVersion);
		return node;
	}

	@Override
	public String toString() {
		// Concatenates node strings bottom to top, in push order.
		StringBuffer result = new StringBuffer();
		for (ExpressionNode node : mPostfixTree) {
			result.append(node.toString());
		}
		return result.toString();
	}

	private String findNewSymbol() {
		// Works on a copy, so mPostfixTree is untouched. A name is returned only when the top node
		// is newc; the walk then goes down to the nearest node carrying a symbol. A node not
		// flagged mIsSymbol that the import table resolves yields null. For example, new Foo()
		// returns Foo when Foo is not an import.
		Stack<ExpressionNode> evaluationStack = new Stack<ExpressionNode>();
		evaluationStack.addAll(mPostfixTree);
		if (evaluationStack.isEmpty()) {
			return null;
		}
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
			return null;
		}
		return null;
	}

	/* Handles escaped characters */
	private char extractCharFromString(String text) {
		char ch = text.charAt(0);
		if (ch == '\\') {
			char esc = text.charAt(1);
			switch (esc) {
				case '\\' :
					return '\\';
				case '\'' :
					return '\'';
				case '\"' :
					return '"';
				case 'b' :
					return '\b';
				case 'f' :
					return '\f';
				case 'n' :
					return '\n';
				case 'r' :
					return '\r';
				case 't' :
					return '\t';
				default :
					assert(esc == 'u');
					return Character.toChars(Integer.parseInt(text.substring(2,6), 16))[0];
			}
		}
		return ch;
	}

    /* Simple check to see if the symbol fits a Toybox Test Assert function */
    private boolean isTestAssert(String symbol) {
        // Exact, case-sensitive match against TOYBOX_TEST_ASSERT.
        for (String assertName : TOYBOX_TEST_ASSERT) {
            if (symbol.equals(assertName)) {
                return true;
            }
        }
        return false;
    }

}
