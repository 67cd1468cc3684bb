package com.garmin.monkeybrains.compiler2.monkeyc.visitors;

import com.garmin.connectiq.common.antlr.monkeybrains.MonkeyC2020BaseVisitor;
import com.garmin.connectiq.common.antlr.monkeybrains.MonkeyC2020Parser;
import com.garmin.connectiq.common.antlr.monkeybrains.MonkeyC2020Parser.CaseStatementContext;
import com.garmin.connectiq.common.antlr.monkeybrains.MonkeyC2020Parser.CatchBlockContext;
import com.garmin.connectiq.common.antlr.monkeybrains.MonkeyC2020Parser.CatchTypeBlockContext;
import com.garmin.connectiq.common.antlr.monkeybrains.MonkeyC2020Parser.ExpressionContext;
import com.garmin.connectiq.common.antlr.monkeybrains.MonkeyC2020Parser.FunctionSignatureContext;
import com.garmin.connectiq.common.antlr.monkeybrains.MonkeyC2020Parser.LocalSymbolDeclarationContext;
import com.garmin.connectiq.common.antlr.monkeybrains.MonkeyC2020Parser.LvalueContext;
import com.garmin.connectiq.common.antlr.monkeybrains.MonkeyC2020Parser.LvalueExtensionContext;
import com.garmin.connectiq.common.antlr.monkeybrains.MonkeyC2020Parser.ParamDeclContext;
import com.garmin.connectiq.common.antlr.monkeybrains.MonkeyC2020Parser.ParamDeclPairContext;
import com.garmin.connectiq.common.antlr.monkeybrains.MonkeyC2020Parser.SelfContext;
import com.garmin.connectiq.common.antlr.monkeybrains.MonkeyC2020Parser.SelfModuleIdContext;
import com.garmin.connectiq.common.antlr.monkeybrains.MonkeyC2020Parser.SymbolReferenceContext;
import com.garmin.connectiq.common.antlr.monkeybrains.MonkeyC2020Parser.TypedeclContext;
import com.garmin.connectiq.common.monkeyc.AssemblerOpcode;
import com.garmin.monkeybrains.compiler2.CompilerException;
import com.garmin.monkeybrains.compiler2.SyntaxAnalyzer;
import com.garmin.monkeybrains.compiler2.ir.meta.FileInfo;
import com.garmin.monkeybrains.compiler2.ir.namespace.NamespaceId;
import com.garmin.monkeybrains.compiler2.monkeyc.LValueNode;
import com.garmin.monkeybrains.compiler2.monkeyc.LValueNode.FetchType;
import com.garmin.monkeybrains.compiler2.monkeyc.LocalsSymbolTable;
import com.garmin.monkeybrains.compiler2.monkeyc.visitors.localtypesubstitution.TypeSubstitution;
import com.garmin.monkeybrains.compiler2.monkeyc.visitors.localtypesubstitution.TypeSubstitution.Variable;
import com.garmin.monkeybrains.compiler2.monkeyc.visitors.localtypesubstitution.TypeSubstitution.VariableScope;
import com.garmin.monkeybrains.compiler2.monkeyc.visitors.localtypesubstitution.TypeSubstitutionNode;
import com.garmin.monkeybrains.compiler2.monkeyc.visitors.localtypesubstitution.TypeSubstitutionNode.Operation;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Stack;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.Token;

/**
 * Emits assembly for one function body through the analyzer. It tracks the locals, a stack of
 * enclosing finally labels where null marks a loop or switch boundary, and the finally labels
 * whose catch blocks are being emitted. With a completion rule, it stops at the token at the
 * completion index and keeps the expression visitor's result instead of code.
 */
public class FunctionVisitor extends MonkeyC2020BaseVisitor<String> {
	final private SyntaxAnalyzer mAnalyzer;
	final private LocalsSymbolTable mLocals;
	final private Stack<String> mTryFinallyLabels;
	final private Set<String> mCatchFinallyLabels;
	final private ParserRuleContext mCompletionRule;
	final private int mCompletionIndex;
	private String mCompletionResult;

	// num local vars in the function
	private int		mLocalCount;

	public FunctionVisitor(SyntaxAnalyzer analyzer) {
		this(analyzer, null, -1);
	}

	/**
	 * @param analyzer
	 * @param completionRule completion rule to trigger completion
	 * @param completionIndex completion index to check if visitor hits it
	 */
	public FunctionVisitor(
		SyntaxAnalyzer analyzer,
		ParserRuleContext completionRule,
		int completionIndex)
	{
		// Register numbering restarts for each visitor, so one instance compiles one function.
		mAnalyzer = analyzer;
		// we should probably do the start of the function here instead of in a separate
		// entry method, but we need stats on all functions in all classes before we
		// create a stack frame, oh well.
		mAnalyzer.resetRegisterCount();
		mLocals = new LocalsSymbolTable();
		mTryFinallyLabels = new Stack<String>();
		mCatchFinallyLabels = new HashSet<String>();
		mCompletionRule = completionRule;
		mCompletionIndex = completionIndex;
		mLocalCount = 0;
		mCompletionResult = null;
	}

	/// Allocate a new register
	private String newRegister() { return mAnalyzer.newRegister(); }

	/// Allocate a new label
	private String newLabel(ParserRuleContext ctx) { return mAnalyzer.newLabel(ctx); }

	/**
	 * Emit an assembly instruction
	 *
	 * @param code Assembly instruction to emit
	 */
	private void emit(String code) {
		mAnalyzer.emit(String.format("%s;", code));
	}

	/**
	 * Emit an assembly label
	 *
	 * @param label Name of the label to emit
	 */
	private void emitLabel(String label) {
		mAnalyzer.emitLabel(label);
	}

	/**
	 * Mark the start of a new source line
	 *
	 * @param lineNum       Line number
	 */
	private void emitFileInfo(int lineNum) {
		mAnalyzer.emitFileInfo(lineNum);
	}

	/**
	 * Mark the character start of a new source line
	 *
	 * @param info Token info to emit
	 */
	private void emitFileInfo(Token info) {
		mAnalyzer.emitFileInfo(info.getLine(), info.getCharPositionInLine());
	}

	private void emitLocalInfo() {
		mAnalyzer.emit(mLocals.getScopeInfo());
	}

	public String getResult() {
		return mCompletionResult;
	}

	/**
	 * Declares a new local in the current scope. The counter is bumped first, so locals are
	 * numbered from 1 across the whole function and number 0 stays with arguments. Example: the
	 * third local declared in a function, named "x", gets register "%x.3" even if the first two
	 * lived in closed blocks. A redefinition is reported, but the new entry is still added.
	 */
	private String addLocal(String symbol, Token symbolToken, FileInfo fileInfo) {
		mLocalCount++;
		emitLocalInfo();
		String register = "%" + symbol + "." + mLocalCount;
		emit(String.format("%s = local", register));
		mAnalyzer.emitInfo(symbol, register, symbolToken);

		if (!mAnalyzer.checkIfMeSelf(symbol, fileInfo) && alreadyDefined(symbol)) {
			FileInfo info = mLocals.getEntryFileInfo(symbol);
			String infoStr =
				String.format("%s:%d", info.getFile(), info.getLine()
			);
			String error = String.format(
				"Redefinition of variable '%s'. Previous definition at %s.",
				symbol,
				infoStr
			);
			mAnalyzer.getCompilerContext().addError(fileInfo, error);
		}
		mLocals.addEntry(symbol, mLocalCount, fileInfo);
		return register;
	}

	private boolean alreadyDefined(String name) {
		return mLocals.hasEntry(name);
	}

	/**
	 * Turns an lvalue into an ordered list of fetch steps. A base name resolves in this order: a
	 * leading $ as the global module, then a known local, then a resolvable module id, then the
	 * Toybox name, and otherwise a member of self. Returns null when the completion point lies
	 * inside the lvalue. An object creation base pushes its register onto the given stack and adds
	 * no node.
	 */
	private List<LValueNode> buildLvalueList(
		MonkeyC2020Parser.LvalueContext ctx,
		Stack<String> registers)
	{
		if (containsCompletionStatement(ctx)) {
			return null;
		}
		List<LValueNode> result = new ArrayList<LValueNode>();
		List<SymbolReferenceContext> toyboxSymbols = null;
		String toyboxString = null;
		if (ctx.symbolReference() != null) {
			SymbolReferenceContext symbolCtx = ctx.symbolReference();
			String symbol = symbolCtx.getText();
			if (ctx.BLING() != null) {
				// BLING symbols are used for enum usage, ex. $.Foo.BAR
				result.add(new LValueNode(FetchType.MODULE, "$", ctx.BLING().getSymbol()));
				// @todo: The ToyBox involves a lot of special logic + is used by mostly
				// system libraries. This should be separated out in the future into a separate
				// toybox pass. Otherwise we're churning off a lot of logic for everything
				// for the very small chance that a toybox statement is encountered.
				if (symbol.equals(NamespaceId.TOYBOX.getLastModule())) {
					toyboxSymbols = new ArrayList<SymbolReferenceContext>();
					toyboxSymbols.add(symbolCtx);
					toyboxString = symbol;
				} else {
 					result.add(new LValueNode(
 						FetchType.OBJECT,
 						symbol,
 						symbolCtx.start,
 						ctx.invocation())
 					);
				}
			} else if (mLocals.getEntry(symbol) != -1) {
				result.add(new LValueNode(FetchType.LOCAL, symbol, symbolCtx.start));
			} else if (mAnalyzer.resolveModuleId(symbol) != null) {
				// @todo: This doesn't appear to be handled properly
				result.add(new LValueNode(FetchType.MODULE, mAnalyzer.resolveModuleId(symbol), symbolCtx));
			} else if (symbol.equals(NamespaceId.TOYBOX.getLastModule())) {
				toyboxSymbols = new ArrayList<SymbolReferenceContext>();
				toyboxSymbols.add(symbolCtx);
				toyboxString = symbol;
			} else {
				result.add(new LValueNode(FetchType.LOCAL, "self"));
				result.add(new LValueNode(FetchType.OBJECT, symbol, symbolCtx.start, ctx.invocation()));
			}
			if (ctx.invocation() != null) {
				result.add(new LValueNode(FetchType.INVOCATION, ctx.invocation()));
			}
		} else if (ctx.objectCreation() != null) {
			ExpressionVisitor exp = new ExpressionVisitor(mAnalyzer, mLocals);
			String reg = exp.visitObjectCreation(ctx.objectCreation(), true);
			registers.push(reg);
		} else if (ctx.self() != null) {
			result.add(new LValueNode(FetchType.LOCAL, "self", ctx.self()));
		} else {
			throw new CompilerException("Cannot parse unsupported lvalue '" + ctx.getText() + "'.");
		}
		if (ctx.typedecl() != null) {
			TypedeclContext typeCtx = ctx.typedecl();
			String type = null;
			if (typeCtx.polyType() != null) {
				TypeVisitor typeVisitor = new TypeVisitor();
				type = typeVisitor.visitPolyType(typeCtx.polyType());
				List<Token> symbolTokens = typeVisitor.getSymbolTokens();
				List<Token> constTokens = typeVisitor.getSymbolConstantTokens();
				result.add(new LValueNode(FetchType.CAST, type, symbolTokens, constTokens));
			} else {
				throw new CompilerException("Cannot parse unsupported type cast '" + typeCtx.getText() + "'.");
			}
		}
		LvalueExtensionContext cur = ctx.lvalueExtension();
		while (cur != null) {
			if (cur.PERIOD() != null) {
				SymbolReferenceContext symbolCtx = cur.symbolReference();
				if (symbolCtx != null) {
					String symbol = symbolCtx.getText();
					// While a Toybox path is open, dotted names are only collected. The nodes are
					// built once an invocation, an index or the end of the lvalue closes the path.
					if (toyboxSymbols != null) {
						toyboxSymbols.add(symbolCtx);
						toyboxString = toyboxString + "." + symbol;
					} else {
 						result.add(new LValueNode(
							FetchType.OBJECT,
							symbol,
							symbolCtx.start,
							cur.invocation())
						);
					}
				} else {
					throw new CompilerException("Cannot parse unsupported lvalue extension '" + cur.getText() + "'.");
				}
				if (cur.invocation() != null) {
					if (toyboxSymbols != null) {
						// The path is flushed first so the fetched function node comes right
						// before its INVOCATION node.
						result.addAll(buildToyboxList(toyboxSymbols, toyboxString));
						toyboxSymbols = null;
					}
					result.add(new LValueNode(FetchType.INVOCATION, cur.invocation()));
				}
			} else if (cur.OPENBRACKET() != null && cur.expression() != null) {
				if (toyboxSymbols != null) {
					result.addAll(buildToyboxList(toyboxSymbols, toyboxString));
					toyboxSymbols = null;
				}
				result.add(new LValueNode(FetchType.ARRAY, cur.expression()));
			} else {
				throw new CompilerException("Cannot parse unsupported lvalue extension '" + cur.getText() + "'.");
			}
			cur = cur.lvalueExtension();
		}
		// this is strictly for toybox nested array expressions
		if (toyboxSymbols != null) {
			result.addAll(buildToyboxList(toyboxSymbols, toyboxString));
		}
		return result;
	}

	/**
	 * Build LValueNode list from parse tree for moduleId enums
	 * Ex. $.Foo.BAR
	 *
	 * @param ctx Context of parsed Lvalue
	 * @return moduleId node edge list
	 */
	private List<LValueNode> buildModuleId(MonkeyC2020Parser.ModuleIdContext ctx) {
		List<SymbolReferenceContext> symbols = ctx.symbolReference();
		if (symbols == null) {
			throw new CompilerException("Cannot parse unsupported moduleId '" + ctx.getText() + "'.");
		}
		Token blingToken = null;
		if (ctx.BLING() != null) {
			blingToken = ctx.BLING().getSymbol();
 		}
		return buildModuleId(symbols, blingToken, null);
	}

	private List<LValueNode> buildSelfModuleId(MonkeyC2020Parser.SelfModuleIdContext ctx) {
		if (ctx.moduleId() != null) {
			return buildModuleId(ctx.moduleId());
		}
		List<SymbolReferenceContext> symbols = ctx.symbolReference();
		if (symbols == null) {
			throw new CompilerException("Cannot parse unsupported moduleId '" + ctx.getText() + "'.");
		}
		return buildModuleId(symbols, null, ctx.self());
	}

	private List<LValueNode> buildModuleId(
		List<SymbolReferenceContext> symbols,
		Token blingToken,
		SelfContext selfCtx)
	{
		List<LValueNode> result = new ArrayList<LValueNode>();
		List<SymbolReferenceContext> toyboxSymbols = null;
		String toyboxString = null;
		// The first name decides how the path starts and is taken off the list; the loop below
		// handles the rest.
		SymbolReferenceContext symbolCtx = symbols.remove(0);
		String symbol = symbolCtx.getText();
		if (blingToken != null) {
			result.add(new LValueNode(FetchType.MODULE, "$", blingToken));
			if (symbol.equals(NamespaceId.TOYBOX.getLastModule())) {
				toyboxSymbols = new ArrayList<SymbolReferenceContext>();
				toyboxSymbols.add(symbolCtx);
				toyboxString = symbol;
			} else {
 				result.add(new LValueNode(FetchType.OBJECT, symbol, symbolCtx.start));
			}
		} else if (selfCtx != null) {
			result.add(new LValueNode(FetchType.LOCAL, "self", selfCtx));
			result.add(new LValueNode(FetchType.OBJECT, symbol, symbolCtx));
		} else if (mAnalyzer.resolveModuleId(symbol) != null) {
			result.add(new LValueNode(FetchType.MODULE, mAnalyzer.resolveModuleId(symbol), symbolCtx));
		} else if (symbol.equals(NamespaceId.TOYBOX.getLastModule())) {
			toyboxSymbols = new ArrayList<SymbolReferenceContext>();
			toyboxSymbols.add(symbolCtx);
			toyboxString = symbol;
		} else {
			result.add(new LValueNode(FetchType.LOCAL, "self"));
			result.add(new LValueNode(FetchType.OBJECT, symbol, symbolCtx.start));
		}
		// A path starting with Toybox is collected as a whole and resolved by buildToyboxList
		// instead of being fetched name by name.
		boolean isToybox = (toyboxSymbols != null);
		for (int i = 0; i < symbols.size(); ++i) {
			symbolCtx = symbols.get(i);
			symbol = symbolCtx.getText();
			if (isToybox) {
				toyboxSymbols.add(symbolCtx);
				toyboxString = toyboxString + "." + symbol;
			} else {
				result.add(new LValueNode(FetchType.OBJECT, symbol, symbolCtx.start));
			}
		}
		if (isToybox) {
			result.addAll(buildToyboxList(toyboxSymbols, toyboxString));
		}
		return result;
	}

	/**
	 * Build LValueNode list from parse tree for toybox statements (not enums)
	 * Ex. $.Toybox.Math.abs(myVar) - toyboxSymbols = [Toybox, Math, abs]
	 * Ex. $.Toybox.Lang.String - toyboxSymbols = [Toybox, Lang, String]
	 *
	 * @param symbols symbol references in toybox statement
	 * @param toyboxString toybox module string
	 * @return list of LValueNodes to process
	 */
	private List<LValueNode> buildToyboxList(
		List<SymbolReferenceContext> symbols,
		String toyboxString)
	{
		List<LValueNode> result = new ArrayList<LValueNode>();
		// grab the last INVOCATION entry as this will be used to emit relevant static
		// invocation to the parsed toybox statement
		SymbolReferenceContext last = symbols.remove(symbols.size() - 1);
		String toyboxModule = mAnalyzer.resolveModuleId(toyboxString);
		if (toyboxModule != null) {
			SymbolReferenceContext symbol = symbols.get(0);
			result.add(new LValueNode(FetchType.MODULE, toyboxModule, symbol));
		} else {
			for (SymbolReferenceContext object : symbols) {
				result.add(new LValueNode(FetchType.OBJECT, object.getText(), object.start));
			}
		}
		result.add(new LValueNode(FetchType.OBJECT, last.getText(), last.start));
		return result;
	}

	/**
	 * Emit assembly instruction to assign a value to LValue edge
	 *
	 * @param objectRegister Base object to assign value from
	 * @param assignment   	 LValue edge node to assign value to
	 * @param value    		 Value to assign to the object
	 */
	private void emitLValueAssignmentCode(
		String objectRegister,
		LValueNode assignment,
		String value,
		LValueNode objectNode)
	{
		emitLValueAssignmentCode(objectRegister, assignment, value, objectNode, false);
	}

	private void emitLValueAssignmentCode(
		String objectRegister,
		LValueNode assignment,
		String value,
		boolean assignOp)
	{
		emitLValueAssignmentCode(objectRegister, assignment, value, null, assignOp);
	}

	private void emitLValueAssignmentCode(
		String objectRegister,
		LValueNode assignment,
		String value,
		LValueNode objectNode,
		boolean assignOp)
	{
		switch (assignment.getFetchType()) {
			case LOCAL:
				emitLocalPut(assignment.getSymbol(), value, assignment.getSymbolToken());
				break;
			case ARRAY: {
				ExpressionVisitor visitor = new ExpressionVisitor(mAnalyzer, mLocals);
				String index = visitor.visitExpression(assignment.getExpression());
				emitArrayPut(objectRegister, index, assignOp, value, objectNode);
				break;
			}
			case OBJECT:
				mAnalyzer.emitPut(
					objectRegister,
					assignment.getSymbol(),
					value,
					assignment.getSymbolToken(),
					assignOp
				);
				break;
			default:
				throw new CompilerException("Unexpected lvalue assignment.");
		}
	}

	/**
	 * Emit assembly instruction to fetch values of LValue edge list nodes
	 *
	 * @param ops 	 LValue edge list nodes
	 * @param registers Stack of registers that correspond to LValue nodes
	 * @param info 		Source file and line number
	 */
	private void emitLValueFetchCode(
		List<LValueNode> ops,
		Stack<String> registers,
		FileInfo info)
	{
		emitLValueFetchCode(ops, registers, info, false);
	}

	/**
	 * Emits a fetch for each node while keeping a register stack. Each node pops its base, or uses
	 * the implicit "self" when the stack is empty, and then pushes its result. hasAdditionalOp
	 * means the caller applies one more node, such as an assignment target, so a trailing self or
	 * me is also left implicit.
	 */
	private void emitLValueFetchCode(
		List<LValueNode> ops,
		Stack<String> registers,
		FileInfo info,
		boolean hasAdditionalOp)
	{
		ExpressionVisitor visitor = new ExpressionVisitor(mAnalyzer, mLocals, true);

		String lastObjectRegister = null;
		int numOps = ops.size();

		for (int i = 0; i < numOps; ++i) {
			LValueNode op = ops.get(i);

			String register = null;
			String object = null;

			switch (op.getFetchType()) {
				case LOCAL:
					String symbol = op.getSymbol();
					// redundant, so don't emit code
					if ((symbol.equals("self") && !mLocals.hasTypeSubstitution(new Variable("self", VariableScope.LOCAL))
						|| (symbol.equals("me") && !mLocals.hasTypeSubstitution(new Variable("me", VariableScope.LOCAL)))
					)
						&& (i != numOps - 1 || hasAdditionalOp))
					{
						Token symbolToken = op.getSymbolToken();
						if (symbolToken != null) {
							// for accurate error messages
							mAnalyzer.emitInfo(
								symbol,
								"%self",
								symbolToken
							);
						}
						// Nothing is pushed, so the next fetch falls back to "self".
						continue;
					} else {
						register = newRegister();
						mAnalyzer.emitLocalGet(
							register,
							getLocalsRegister(symbol),
							op.getSymbolText(),
							op.getSymbolToken()
						);

						register = addSubstitutions(symbol, VariableScope.LOCAL, register);
					}
					break;
				case ARRAY:
					String array;
					// An index with no preceding base reads from self.
					if (registers.isEmpty()) {
						array = "self";
					} else {
						array = registers.pop();
					}
					String index = visitor.visitExpression(op.getExpression());
					register = newRegister();
					emit(String.format("%s = agetv %s %s", register, array, index));
					break;
				case OBJECT: {
						if (registers.size() > 0) {
							object = registers.pop();
						} else {
							object = "self";
						}
						register = newRegister();
						symbol = op.getSymbol();
						mAnalyzer.checkIfMeSelf(symbol, info, false);
						if (op.getInvocation() != null) {
							// get function instead
							mAnalyzer.emitGet(register, object, symbol, op.getSymbolToken(), true);
						} else {
							mAnalyzer.emitGet(register, object, symbol, op.getSymbolToken(), false);

							// If this is "self", add substitutions into variable names
							if (object == "self") {
								register = addSubstitutions(symbol, VariableScope.MEMBER, register);
							}
						}
						// Recorded so a following INVOCATION can use the object the function was
						// fetched from as the receiver.
						lastObjectRegister = object;
					}
					break;
				case MODULE:
					register = newRegister();
					symbol = op.getSymbol();
					mAnalyzer.emitGetModule(
						op.getSymbol(),
						register,
						op.getSymbolText(),
						op.getSymbolToken()
					);
					break;
				case INVOCATION:
					object = lastObjectRegister;
					if (object == null) {
						throw new CompilerException("Unexpected lvalue invoke.");
					}
					// This is the function register pushed by the preceding OBJECT fetch. For
					// "a.foo(1)": LOCAL a pushes %r1; OBJECT foo pops %r1 and pushes function %r2;
					// this emits "%r3 = invoke %r1 %r2(...)".
					String method = registers.pop();
					register = newRegister();
					String invoke = String.format("%s = invoke %s %s(", register, object, method);

					List<String> args = new ArrayList<String>();
					for (ExpressionContext exp : op.getInvocation().argc) {
						String arg = visitor.visitExpression(exp);
						args.add(arg);
					}
					boolean first = true;
					for (String arg : args) {
						if (first) {
							first = false;
						} else {
							invoke += ",";
						}
						invoke += arg;
					}
					invoke += ")";
					emit(invoke);
					// clear member substitutions since function may call
					// into another class
					mLocals.clearMemberSubstitutions();
					break;
				case CAST:
					// Casts the value produced by the previous node.
					String previous = registers.pop();
					register = newRegister();
					emit(String.format("%s = as %s %s", register, previous, op.getSymbol()));
					mAnalyzer.emitInfo(register, op.getSymbolTokens(), op.getSymbolConstantTokens());
					break;
				default:
					throw new CompilerException("Unexpected fetch type '" + op + "'.");
			}

			registers.push(register);
		}
	}

	/**
	 * Emit AMONKEY assemmbly code for the aputv instruction.
	 * This call is generated from the value a = b type of expressions
	 *
	 * @param object    Object register we are getting the index from
	 * @param index     Index of the array we are setting value to
	 * @param assignOp  True if the returned value remains on the stack
	 * @param value     Value to place in the array
	 * @param objectNode LValueNode for the base object
	 */
	private void emitArrayPut(String object, String index, boolean assignOp, String value, LValueNode objectNode) {
		// With assignOp, "dup " keeps the stored value available as the expression's result.
		emit(String.format("%s %s %s %s%s",
			AssemblerOpcode.APUTV.getOpcodeId(),
			object,
			index,
			assignOp ? "dup ": "",
			value)
		);
		if (objectNode != null) {
			// for accurate error messages
			mAnalyzer.emitInfo(
				objectNode.getSymbolText(),
				"%self",
				objectNode.getSymbolToken()
			);
		}
	}

	/**
	 * Emit amonkey assembly code for lputv instruction
	 *
	 * @param symbol Name of local variable to set
	 * @param value  Value to set to local variable
	 */
	private void emitLocalPut(String symbol, String value, Token symbolToken) {
		emitLocalPut(symbol, value, symbolToken, null);
	}

	private void emitLocalPut(String symbol, String value, Token symbolToken, String symbolReg) {
		if (symbolReg == null) {
			symbolReg = getLocalsRegister(symbol);
		}
		emit(String.format("%s %s %s", AssemblerOpcode.LPUTV.getOpcodeId(), symbolReg, value));
		mAnalyzer.emitInfo(symbol, symbolReg, symbolToken);
	}

	/**
	 * Augment register names with type substitutions, if any.
	 */
	private String addSubstitutions(String symbol, VariableScope varScope, String register) {
		Variable var = new Variable(symbol, varScope);
		// Narrows the fetched value with an "as" to the recorded types, which yields a new
		// register.
		if (mLocals.hasTypeSubstitution(var)) {
			String substitutions = mLocals.getTypeSubstitutions(var);
			String lgetvReg = register;
			register = newRegister();
			emit(String.format("%s = as %s { %s }", register, lgetvReg, substitutions));
		}
		return register;
	}

	/**
	 * Construct a register name for a local variable name
	 *
	 * @param localName Name of local variable
	 * @return Locals register name
	 */
	private String getLocalsRegister(final String localName) {
		// Declared locals map to "%name.N". Arguments (0) and unknown names (-1) map to "%name",
		// with "me" mapped to "%self".
		int localNum = mLocals.getEntry(localName);
		if (localNum > 0) {
			return "%" + localName + "." + localNum;
		}
		final String name = (localName.equals("me") ? "self" : localName);
		return "%" + name;
	}

	public String visitCatchTypeBlock(
		MonkeyC2020Parser.CatchTypeBlockContext ctx,
		String exception,
		String startLabel,
		String exitLabel
	) {
		final FileInfo info = new FileInfo(
			mAnalyzer.getFileName(),
			ctx.start.getLine()
		);

		String finallyLabel = null;
		// While its catch blocks are emitted, the try statement's own finally label is on top. An
		// empty stack or a null loop barrier here means this catch is not directly inside a try.
		if (!mTryFinallyLabels.isEmpty()) {
			finallyLabel = mTryFinallyLabels.peek();
		}
		if (finallyLabel == null) {
			throw new CompilerException("Cannot parse unsupported catch type block '" + ctx.getText() + "'.");
		}

		// Marks the finally label so that break, continue and return inside this block also pop
		// the pushed exception.
		mCatchFinallyLabels.add(finallyLabel);

		String nextBlockLabel = newLabel(ctx) + "_next";

		String objReg = newRegister();
		// The exception register is duplicated so the isa test does not consume the value that
		// later blocks and the rethrow still use.
		emit(String.format("%s = dup %s", objReg, exception));

		List<LValueNode> lvalue = null;
		Stack<String> lvalueStack = new Stack<String>();
		SelfModuleIdContext moduleCtx = ctx.exceptionId().selfModuleId();
		if (moduleCtx != null) {

			lvalue = buildSelfModuleId(moduleCtx);
			emitLValueFetchCode(lvalue, lvalueStack, info);
			if (lvalueStack.size() > 0) {
				String instanceOfReg = newRegister();
				emit(String.format("%s = isa %s %s", instanceOfReg, objReg, lvalueStack.pop()));
				emit(String.format("bf %s @%s", instanceOfReg, nextBlockLabel));
			} else {
				throw new CompilerException("Cannot parse catch block instanceof statement '" + ctx.getText() + "'.");
			}
			String symbol = null;

			LocalSymbolDeclarationContext symbolCtx = ctx.localSymbolDeclaration();

			if (symbolCtx != null) {
				symbol = symbolCtx.getText();
				// The catch variable is scoped from the previous block's end label to this block's
				// end label.
				mLocals.push(startLabel, nextBlockLabel);
				String register = addLocal(
										symbol,
										symbolCtx.start,
										new FileInfo(mAnalyzer.getFileName(), ctx.start.getLine())
				);

				String objReg2 = newRegister();
				emit(String.format("%s = dup %s", objReg2, exception));
				String objReg3 = mAnalyzer.newRegister();
				// The bound variable gets a second copy of the exception, cast to the caught type
				// as written in source.
				emit(String.format("%s = as %s %s", objReg3, objReg2, moduleCtx.getText()));
				emitLocalPut(symbol, objReg3, symbolCtx.start, register);
			} else {
				throw new CompilerException("Cannot parse unsupported catch type block '" + ctx.getText() + "'.");
			}
			if (ctx.codeBlock() != null) {
 				visitCodeBlock(ctx.codeBlock());
				emit("jsr @" + finallyLabel);
				// Drops the exception pushed by the try statement before leaving the catch
				// section.
				emit("pop");
				emit("goto @" + exitLabel);
				emitLabel(nextBlockLabel);
				mLocals.pop();
				// Removed so code after this block no longer pops for this finally label.
				mCatchFinallyLabels.remove(finallyLabel);
				return nextBlockLabel;
			} else {
				throw new CompilerException("Cannot parse unsupported catch type block '" + ctx.getText() + "'.");
			}
		} else {
			throw new CompilerException("Cannot parse unsupported catch type block '" + ctx.getText() + "'.");
		}
	}

	public String visitCatchBlock(
		MonkeyC2020Parser.CatchBlockContext ctx,
		String exception,
		String startLabel,
		String exitLabel
	)
	{
		String finallyLabel = null;
		if (!mTryFinallyLabels.isEmpty()) {
			finallyLabel = mTryFinallyLabels.peek();
		}
		if (finallyLabel == null) {
			throw new CompilerException("Cannot parse unsupported catch block '" + ctx.getText() + "'.");
		}

		mCatchFinallyLabels.add(finallyLabel);

		String nextBlockLabel = newLabel(ctx) + "_end";
		String symbol = null;

		LocalSymbolDeclarationContext symbolCtx = ctx.localSymbolDeclaration();
		if (symbolCtx != null) {
			symbol = symbolCtx.getText();
			mLocals.push(startLabel, nextBlockLabel);
			String register = addLocal(
				symbol,
				symbolCtx.start,
				new FileInfo(mAnalyzer.getFileName(), ctx.start.getLine())
			);

			String objReg2 = newRegister();
			emit(String.format("%s = dup %s", objReg2, exception));
			emitLocalPut(symbol, objReg2, symbolCtx.start, register);

		} else {
			throw new CompilerException("Cannot parse unsupported catch block '" + ctx.getText() + "'.");
		}
		if (ctx.codeBlock() != null) {
			visitCodeBlock(ctx.codeBlock());
			emit("jsr @" + finallyLabel);
			emit("pop");
			emit("goto @" + exitLabel);
			emitLabel(nextBlockLabel);
			mLocals.pop();
			mCatchFinallyLabels.remove(finallyLabel);
			return nextBlockLabel;
		} else {
			throw new CompilerException("Cannot parse unsupported catch block '" + ctx.getText() + "'.");
		}
	}

	// Grammar rules
	// ********************************************************************************
	/**
	 * The rule for a function definition
	 */
	@Override
	public String visitFunctiondef(MonkeyC2020Parser.FunctiondefContext ctx) {
		// create a new symbol table for this function
		mLocals.push();

		FileInfo fileInfo = new FileInfo(
			mAnalyzer.getFileName(),
			ctx.start.getLine()
		);

		if (ctx.functionSignature() != null) {
			FunctionSignatureContext fCtx =  ctx.functionSignature();
			if (fCtx.paramDecl() != null) {
				ParamDeclContext pCtx = fCtx.paramDecl();
				if (pCtx.paramDeclPair() != null) {
					for (ParamDeclPairContext param : pCtx.paramDeclPair()) {
						String symbol = param.arg.getText();
						if (!mAnalyzer.checkIfMeSelf(symbol, fileInfo) && alreadyDefined(symbol)) {
							FileInfo info = mLocals.getEntryFileInfo(symbol);
							String infoStr =
								String.format("%s:%d", info.getFile(), info.getLine());
							String error = String.format(
								"Redefinition of variable '%s'. Previous definition at %s.",
								symbol,
								infoStr);
							mAnalyzer.getCompilerContext().addError(fileInfo, error);
						}
						// Arguments are entered with number 0, which getLocalsRegister turns into
						// the plain "%name" register.
						mLocals.addEntry(
							symbol,
							0,
							fileInfo,
							LocalsSymbolTable.TableEntry.LocalType.ARG
						);
					}
				}
				if (ctx.codeBlock() != null) {
					visitCodeBlock(ctx.codeBlock());
				}
				// function can't have more than 255 local vars
				if (mLocalCount > 255) {
					// The count covers every local declared anywhere in the function, not just
					// those live at the same time.
					String functionName = fCtx.id.getText();
					String message = String.format(
						"Too many local variables in method '%s'. Only %d local variables are allowed.",
						functionName,
						255
					);
					mAnalyzer.getCompilerContext().addError(fileInfo, message);
				}
			} else {
				throw new CompilerException("Cannot parse unsupported function definition '" + ctx.getText() + "'.");
			}
		} else {
			throw new CompilerException("Cannot parse unsupported function definition '" + ctx.getText() + "'.");
		}
		mLocals.pop();
		return null;
	}

	@Override
	public String visitDoStatement(MonkeyC2020Parser.DoStatementContext ctx) {
		String labelBase = newLabel(ctx);
		String begin = labelBase + "_do_while_begin";
		String test = labelBase + "_do_while_test";
		String end = labelBase + "_do_while_end";

		emitLabel(begin);
		// Continue goes to the test label and break to the end label.
		mLocals.push(begin, end, test, end);
		// A null entry keeps break and continue from running finally blocks outside this loop.
		mTryFinallyLabels.push(null);

		if (ctx.whileCode != null) {
			visitCodeBlock(ctx.whileCode);
			// Popped before the condition, so the test is compiled outside the body's scope.
			mTryFinallyLabels.pop();
			mLocals.pop();
			emitLabel(test);
			String testReg = null;
			if (ctx.expression() != null) {
				emitFileInfo(ctx.expression().start);
				testReg = visitExpression(ctx.expression(), null);
				emit(String.format("bt %s @%s", testReg, begin));
				emitLabel(end);
				return null;
			}
		}
		throw new CompilerException("Cannot parse unsupported do-while statement '" + ctx.getText() + "'.");
	}

	@Override
	public String visitWhileStatement(MonkeyC2020Parser.WhileStatementContext ctx) {
		String labelBase = newLabel(ctx);
		String test = labelBase + "_while_test";
		String begin = labelBase + "_while_begin";
		String end = labelBase + "_while_end";

		// jump to following code then test
		emit(String.format("while @%s @%s", test, end));
		emitLabel(test);
		String testReg = null;
		ExpressionVisitor visitor = new ExpressionVisitor(mAnalyzer, mLocals);
		if (ctx.expression() != null) {
			testReg = visitExpression(ctx.expression(), visitor);

			TypeSubstitution substitutions = visitor.getExpressionSubstitution();
			emit(String.format("bf %s @%s", testReg, end));
			emitLabel(begin);
			// Add the type substituions from the test expression into a new
			// while-begin scope
			mLocals.push(null, end, test, end, substitutions);
			mTryFinallyLabels.push(null);

			if (ctx.whileCode != null) {
				visitCodeBlock(ctx.whileCode);
				mTryFinallyLabels.pop();
				mLocals.pop();
				emit("goto @" + test);
				emitLabel(end);
				return null;
			}
		}
		throw new CompilerException("Cannot parse unsupported while statement '" + ctx.getText() + "'.");
	}

	@Override
	public String visitIfStatement(MonkeyC2020Parser.IfStatementContext ctx) {
		return visitIfStatement(ctx, null, mLocals.getMemberSubstitutions());
	}

	public String visitIfStatement(MonkeyC2020Parser.IfStatementContext ctx,
		TypeSubstitution prevSubstitutions,
		TypeSubstitution memberSubstitutions) {
		String labelBase = newLabel(ctx);
		String ifStmt = labelBase + "_if_stmt";
		String trueCase = labelBase + "_if" + "_true";
		String falseCase = labelBase + "_if" + "_false";
		String endCase = labelBase + "_if" + "_end";
		// if/elseif/else is shared logic, so we need to dance around what possible
		// next code blocks execution can jump to
		if (ctx.elseCase != null) {
			falseCase = labelBase + "_if" + "_else_false";
		} else if (ctx.elseIfCase == null) {
			falseCase = endCase;
		}
		emitLabel(ifStmt);

		String test = null;
		ExpressionVisitor visitor = new ExpressionVisitor(mAnalyzer, mLocals);
		ExpressionContext expCtx = ctx.expression();
		if (expCtx != null) {
			// When the completion point lies in the condition, no code is generated for the
			// statement.
			if (containsCompletionStatement(expCtx)) {
				return null;
			}

			test = visitor.visitExpression(expCtx, trueCase, falseCase);

			TypeSubstitution ifSubstitutions = visitor.getExpressionSubstitution();
			TypeSubstitution substitutions = null;
			// Example for "if (A) ... else if (B) ... else ...": the first call gives the true
			// branch A and an else list of A. The nested call receives prev = A, so its true
			// branch gets !(A) and B, and its else list becomes A or B. The final else then sees
			// !(A or B).
			TypeSubstitution elseSubstitutions = ifSubstitutions.clone();
			if (prevSubstitutions == null) {
				substitutions = ifSubstitutions;
			} else {
				// A substitution list like "A narrows > E extends > D narrows > C extends > B"
				// needs to be parenthesized so when negated it becomes:
				// "!(A narrows > E extends > D narrows > C extends > B)".
				// Without the parenthesis it would be:
				// "!A narrows > E extends > D narrows > C extends > B"
				// and would evaluate as "((!A narrows E) extends D) narrows C) ..."
				TypeSubstitution negations = TypeSubstitutionNode.createNegatedTypeSubstitution(
					new TypeSubstitutionNode(Operation.PARENTHESIS, prevSubstitutions)
				);
				substitutions = new TypeSubstitutionNode(
					Operation.AND,
					negations,
					ifSubstitutions
				);
				elseSubstitutions = new TypeSubstitutionNode(
					Operation.OR,
					prevSubstitutions.clone(),
					elseSubstitutions
				);
			}
			emit(String.format("bf %s @%s", test, falseCase));
			emitLabel(trueCase);
			// Types narrowed by the condition apply only inside the true branch.
			mLocals.push(substitutions);

			if (ctx.ifCase != null) {
				visitCodeBlock(ctx.ifCase);
				mLocals.pop();
				emit("goto @" + endCase);

				// Create the else code block context
				TypeSubstitutionNode toNegate = new TypeSubstitutionNode(
					Operation.PARENTHESIS,
					elseSubstitutions
				);
				TypeSubstitution negated = TypeSubstitutionNode.createNegatedTypeSubstitution(toNegate);
				if (memberSubstitutions != null) {
					// Include parent member substitutions
					mLocals.push(new TypeSubstitutionNode(
						Operation.AND,
						negated,
						memberSubstitutions.clone()
					));
				} else {
 					mLocals.push(negated);
 				}

				// The else-if is compiled inside the negated scope pushed above, so its condition
				// and branches see that none of the earlier conditions held.
				if (ctx.elseIfCase != null) {
					emitLabel(falseCase);
					emitFileInfo(ctx.elseIfCase.start);
					visitIfStatement(ctx.elseIfCase, elseSubstitutions, memberSubstitutions);
				} else if (ctx.elseCase != null) {
					emitLabel(falseCase);
					visitCodeBlock(ctx.elseCase);
				}
				mLocals.pop();
				emitLabel(endCase);
				return null;
			}
		}
		throw new CompilerException("Cannot parse unsupported if statement '" + ctx.getText() + "'.");
	}

	@Override
	public String visitForStatement(MonkeyC2020Parser.ForStatementContext ctx) {
		String labelBase = newLabel(ctx);
		String init = labelBase + "_for_init";
		String test = labelBase + "_for_test";
		String begin = labelBase + "_for_begin";
		String incr = labelBase + "_for_incr";
		String end = labelBase + "_for_end";

		// jump to init
		emit(String.format("for @%s @%s @%s", test, incr, end));
		// The loop scope opens before the initializer, so variables it declares stay visible in
		// the test, body and increment. Continue jumps to the increment.
		mLocals.push(begin, end, incr, end);
		mTryFinallyLabels.push(null);

		emitLabel(init);
		if (ctx.initialize != null) {
			visitForInitialize(ctx.initialize);
		}
		emitLabel(test);
		TypeSubstitution substitutions = TypeSubstitution.EMPTY;
		if (ctx.test != null) {
			ExpressionVisitor visitor = new ExpressionVisitor(mAnalyzer, mLocals);
			String register = visitExpression(ctx.test, visitor);
			substitutions = visitor.getExpressionSubstitution();
			emit(String.format("bf %s @%s", register, end));
		}
		// The second scope holds types narrowed by the test; with no test it is empty.
		mLocals.push(substitutions);
		emitLabel(begin);

		if (ctx.forCode != null) {
			visitCodeBlock(ctx.forCode);
			emitLabel(incr);
			if (ctx.increment != null) {
				// @todo: is this node's getText lineNumber not actual?
				int lineNum = ctx.increment.start.getLine();
				emitFileInfo(lineNum);
				visitForIncrement(ctx.increment);
			}
			emit("goto @" + test);
			emitLabel(end);
			// we pushed twice because we created an additional type substitution set
			// inside the for loop
			mTryFinallyLabels.pop();
			mLocals.pop();
			mLocals.pop();
			return null;
		}
		throw new CompilerException("Cannot parse unsupported for statement '" + ctx.getText() + "'.");
	}

	@Override
	public String visitBreakStatement(MonkeyC2020Parser.BreakStatementContext ctx) {
		// generate assembly for try/finally blocks we encountered
		// before the break statement
		if (!mTryFinallyLabels.isEmpty()) {
			String finallyLabel = null;
			// start from the bottom, since the other try/finally
			// blocks should be lower, unless they've already been
			// resolved
			for (int i = mTryFinallyLabels.size() - 1; i >= 0; --i) {
				finallyLabel = mTryFinallyLabels.get(i);
				if (finallyLabel == null) {
					break;
				}
				// execute finally block and pop to continue
				emit("jsr @" + finallyLabel);
				// A label in this set means the break sits inside a catch block, where the
				// exception pushed by the try statement is still on the stack and has to be
				// discarded.
				if (mCatchFinallyLabels.contains(finallyLabel)) {
					emit("pop");
				}
			}
		}
		String breakLabel = mLocals.getBreakLabel();
		if (breakLabel != null) {
			emit("goto break @" + breakLabel);
		} else {
			FileInfo info = new FileInfo(
				mAnalyzer.getFileName(),
				ctx.start.getLine()
			);
			mAnalyzer.getCompilerContext().addError(info, "Break statement detected outside of loop or switch block.");
		}
		return null;
	}

	@Override
	public String visitContinueStatement(MonkeyC2020Parser.ContinueStatementContext ctx) {
		// generate assembly for try/finally blocks we encountered
		// before the continue statement
		if (!mTryFinallyLabels.isEmpty()) {
			String finallyLabel = null;
			// start from the bottom, since the other try/finally
			// blocks should be lower, unless they've already been
			// resolved
			for (int i = mTryFinallyLabels.size() - 1; i >= 0; --i) {
				finallyLabel = mTryFinallyLabels.get(i);
				if (finallyLabel == null) {
					break;
				}
				// execute finally block and pop to continue
				emit("jsr @" + finallyLabel);
				if (mCatchFinallyLabels.contains(finallyLabel)) {
					emit("pop");
				}
			}
		}
		String continueLabel = mLocals.getContinueLabel();
		if (continueLabel != null) {
			emit("goto break @" + continueLabel);
		} else {
			FileInfo info = new FileInfo(
				mAnalyzer.getFileName(),
				ctx.start.getLine()
			);
			mAnalyzer.getCompilerContext().addError(info, "Continue statement detected outside of loop.");
		}
		return null;
	}

	@Override
	public String visitThrowStatement(MonkeyC2020Parser.ThrowStatementContext ctx) {
		final FileInfo info = new FileInfo(mAnalyzer.getFileName(), ctx.start.getLine());
		String reg = null;
		if (ctx.lvalue() != null) {
			Stack<String> stack = new Stack<String>();
			List<LValueNode> ops = buildLvalueList(ctx.lvalue(), stack);
			if (ops == null) {
				return null;
			}
			emitLValueFetchCode(ops, stack, info);
			// The last fetched value is the object that is thrown.
			reg = stack.pop();
		} else if (ctx.creation() != null) {
			ExpressionVisitor exp = new ExpressionVisitor(mAnalyzer, mLocals);
			reg = exp.visitCreation(ctx.creation(), true);
		} else {
			throw new CompilerException("Cannot parse unsupported throw statement '" + ctx.getText() + "'.");
		}
		emit("throw " + reg);
		return null;
	}

	@Override
	public String visitCodeBlock(MonkeyC2020Parser.CodeBlockContext ctx) {
		if (ctx.statementSequence() != null)  {
			String label = newLabel(ctx);
			String startLabel = label + "_start";
			String endLabel = label + "_stop";
			// Each block gets its own start and stop labels, which bound the scope of locals
			// declared in it.
			mLocals.push(startLabel, endLabel);
			emitLabel(startLabel);
			visitChildren(ctx);
			mLocals.pop();
			emitLabel(endLabel);
		}
		return null;
	}

	@Override
	public String visitStatement(MonkeyC2020Parser.StatementContext ctx) {
		if (mCompletionResult != null) {
			return null;
		}
		if (ctx.children == null && mCompletionRule != null) {
			// handle the empty/whitespace case
			getCompletionRegister();
			return null;
		}
		// The source position is recorded before each statement's code.
		emitFileInfo(ctx.start);
		visitChildren(ctx);
		return null;
	}

	public String getCompletionRegister() {
		if (mCompletionResult == null) {
			// run an expression visitor with a suspend point
			ExpressionVisitor visitor = new ExpressionVisitor(mAnalyzer, mLocals);
			mCompletionResult = visitor.visit(mCompletionRule);
			// Output produced during the completion run is discarded.
			mAnalyzer.resetOutput();
		}
		return mCompletionResult;
	}

	/**
	 * Returns true the first time the completion token index falls inside ctx's token range. The
	 * result is computed then, and callers skip code generation for ctx. Once a result exists this
	 * always returns false, and visitStatement skips the remaining statements.
	 */
	private boolean containsCompletionStatement(ParserRuleContext ctx) {
		if (mCompletionRule != null &&
			mCompletionResult == null &&
			mCompletionIndex >= ctx.start.getTokenIndex() &&
			mCompletionIndex <= ctx.stop.getTokenIndex())
		{
			getCompletionRegister();
			return true;
		}
		return false;

	}

	@Override
	public String visitExpression(MonkeyC2020Parser.ExpressionContext ctx) {
		if (containsCompletionStatement(ctx)) {
			return null;
		}
		// Ignore child statements to avoid visiting any other productions + per the
		// documentation we just need to ensure that the statement is use. in the future
		// we could check that the statement is preceded by a mul expression and generate
		// an error
		// @note: It would be better if we could move some of this logic into the
		// expression visitor, but the visitChildren path can only check the
		// ExpressionContext which is passed through the expr grammar
		final FileInfo info = new FileInfo(mAnalyzer.getFileName(), ctx.start.getLine());
		mAnalyzer.getCompilerContext().addError(info, "The result of this expression is not used.");
		return null;
	}

	@Override
	public String visitModuleId(MonkeyC2020Parser.ModuleIdContext ctx) {
		// note: assumes only valid module definitions.
		emit(mAnalyzer.resolveModuleId(ctx.getText()));
		return null;
	}

	@Override
	public String visitVarDef(MonkeyC2020Parser.VarDefContext ctx) {
		String symbol = null;
		if (ctx.id != null) {
			symbol = ctx.id.getText();
			// The explicit type is reported, but the variable is still declared.
			if (ctx.typedecl() != null) {
				mAnalyzer.getCompilerContext().addError(
					new FileInfo(mAnalyzer.getFileName(), ctx.start.getLine()),
					"Invalid explicit typing of a local variable. Local variable types are inferred."
				);
			}
			String register = addLocal(
										symbol,
										ctx.id.start,
										new FileInfo(mAnalyzer.getFileName(), ctx.start.getLine())
			);
			// The name is already in the table when the initializer is compiled, so the same name
			// inside it refers to the new local.
			if (ctx.expression() != null) {
				String expression = visitExpression(ctx.expression(), null);
				emitLocalPut(symbol, expression, ctx.id.start);
			}
			return register;
		} else {
			throw new CompilerException("Cannot parse unsupported variable definition '" + ctx.getText() + "'.");
		}
	}

	private String visitExpression(
		ExpressionContext expressionCtx,
		ExpressionVisitor visitor)
	{
		if (containsCompletionStatement(expressionCtx)) {
			return null;
		}
		if (visitor == null) {
			visitor = new ExpressionVisitor(mAnalyzer, mLocals);
		}
		return visitor.visitExpression(expressionCtx);
	}

	@Override
	public String visitAssignment(MonkeyC2020Parser.AssignmentContext ctx) {
		FileInfo info = new FileInfo(mAnalyzer.getFileName(), ctx.start.getLine());
		ExpressionVisitor visitor = new ExpressionVisitor(mAnalyzer, mLocals);

		Stack<String> registers = new Stack<String>();
		LvalueContext lvalueCtx = ctx.lvalue();
		if (lvalueCtx != null) {
			List<LValueNode> ops = buildLvalueList(lvalueCtx, registers);
			if (ops == null) {
				return null;
			}
			// The last node is the target to store into. The nodes before it are fetched to get
			// the object that holds it.
			LValueNode finalOp = ops.remove(ops.size() - 1);

			boolean hasIncrDecr = (ctx.incrDecr() != null);

			// lop off and ignore the cast operation
			if (finalOp.getFetchType() == FetchType.CAST) {
				// TODO: Throw error if assigning "as" with an equals assignment.
				finalOp = ops.remove(ops.size() - 1);
				// Only plain and compound assignments warn about a cast on the target.
				if (!hasIncrDecr) {
					String msg = String.format("Invalid type cast found on symbol '%s'. Type cast will be ignored.", finalOp.getSymbol());
					mAnalyzer.getCompilerContext().addWarning(info, msg);
				}
			}

			// fetch object
			emitLValueFetchCode(ops, registers, info, true);

			// get the object register for aput's and put's
			String toSet = null;
			LValueNode objectNode = null;
			// With hasAdditionalOp set, a leading self or me pushes nothing. Both "self.x = v" and
			// an assignment to a local therefore reach the else branch with an empty stack.
			if (registers.size() > 0) {
				toSet = registers.pop();
			} else {
				// if this is local variable, just use "self".
				toSet = "self";
				// if we're assigning a value to a local variable without any substitution
				// we need to do an additional dup. This means that "ops" contains a single
				// local variable.
				if (ops.size() == 1) {
					objectNode = ops.get(0);
				}
			}

			if (hasIncrDecr) {
				// ++ and -- read the current value through a separate lvalue visit. The opcode
				// comes from the first character, "+" or "-", and the result is stored with the
				// value kept on the stack.
				String lValueReg = visitor.visitLvalue(lvalueCtx, false);
				String op = ExpressionVisitor.mapToOpcode(ctx.incrDecr().getText().substring(0,1));
				String reg = newRegister();
				emit(String.format("%s = %s %s 1", reg, op, lValueReg));
				emitLValueAssignmentCode(toSet, finalOp, reg, true);
			} else if (ctx.op != null && ctx.expression() != null) {
				String operator = ctx.op.getText();
				// A normal assignment
				if (operator.equals("=")) {
					// We have such a hacky way of emitting lput, lputv and aputv in the index
					// visitor that we currently can't directly access a specific instruction
					// so we can't optimize lput/lputv/aputv easily - instead what we have to do
					// is emit the value of the entire modifyOpCode evaluation, and then just
					// use put/putv to do the assignment
					String expr = visitExpression(ctx.expression(), visitor);
					emitLValueAssignmentCode(toSet, finalOp, expr, objectNode);
				} else {
					// Modify the value and assign it to this register
					ops.add(finalOp);
					emitLValueFetchCode(ops, registers, info);
					String oldValue = registers.pop();
					// Modifies loaded value and assigns it to this register
					String op = ExpressionVisitor.mapToOpcode(
						operator.substring(0, operator.length() - 1)
					);
					String expr = visitExpression(ctx.expression(), visitor);
					String reg = newRegister();
					emit(String.format("%s = %s %s %s", reg, op, oldValue, expr));
					emitLValueAssignmentCode(toSet, finalOp, reg, true);
				}
			} else {
				throw new CompilerException("Cannot parse unsupported assignment '" + ctx.getText() + "'.");
			}

			FetchType fetchType = finalOp.getFetchType();
			boolean isMember = (fetchType == FetchType.OBJECT);

			// Remove any substitutions with this lvalue
			if ((fetchType == FetchType.LOCAL || isMember) && !hasIncrDecr) {
				// If this is a member assignment with a substitution on "me", then remove
				// it since "var1" differs from "me.var1".
				VariableScope varScope = isMember ? VariableScope.MEMBER : VariableScope.LOCAL;
				mLocals.clearSubstitution(new Variable(lvalueCtx.getText(), varScope));
			}
			return null;
		}
		throw new CompilerException("Cannot parse unsupported assignment '" + ctx.getText() + "'.");
	}

	@Override
	public String visitProcedureCall(MonkeyC2020Parser.ProcedureCallContext ctx) {
		if (containsCompletionStatement(ctx)) {
			return null;
		}
		ExpressionVisitor visitor = new ExpressionVisitor(mAnalyzer, mLocals, false);
		return visitor.visitProcedureCall(ctx);
	}

	@Override
	public String visitReturnStatement(MonkeyC2020Parser.ReturnStatementContext ctx) {
		List<String> finallyLabels = new ArrayList<String>();
		// generate assembly for try/finally blocks we encountered
		// before the return statement.
		if (!mTryFinallyLabels.isEmpty()) {
			String finallyLabel = null;
			// Unlike break and continue, a return leaves the whole function. Null barriers pushed
			// by loops and switches are skipped here instead of ending the walk, so every
			// enclosing finally block runs, innermost first.
			for (int i = mTryFinallyLabels.size() - 1; i >= 0; --i) {
				finallyLabel = mTryFinallyLabels.get(i);
				if (finallyLabel == null) {
					continue;
				}
				finallyLabels.add(finallyLabel);
				// Inside a catch block the try statement's exception is still on the stack. It is
				// dropped here, before the return value is computed.
				if (mCatchFinallyLabels.contains(finallyLabel)) {
					emit("pop");
				}
			}
		}
		String result = "?";
		if (ctx.expression() != null) {
			result = visitExpression(ctx.expression(), null);
		}
		// The finally subroutines are called only after the returned expression has been evaluated
		// into a register, so its side effects happen before any finally code.
		for (String finallyLabel : finallyLabels) {
			emit("jsr @" + finallyLabel);
		}
		emit("ret " + result);
		return null;
	}

	@Override
	public String visitSwitchStatement(MonkeyC2020Parser.SwitchStatementContext ctx) {
		String switchBase = newLabel(ctx);
		String switchStmtBegin = switchBase + "_switchStmtBegin";
		String switchStmtEnd = switchBase + "_switchStmtEnd";
		String defaultCodeBegin = switchBase + "_defaultCodeBegin";

		if (ctx.expression() != null) {
			ExpressionVisitor expVisitor = new ExpressionVisitor(mAnalyzer, mLocals);
			String register = visitExpression(ctx.expression(), expVisitor);
			// The switch value stays pushed for the whole statement and is dropped after the end
			// label.
			emit(String.format("push %s", register));
			emit(String.format("switch %s @%s", register, switchStmtEnd));
			// There is no continue label; break jumps to the end.
			mLocals.push(switchStmtBegin, switchStmtEnd, null, switchStmtEnd);
			mTryFinallyLabels.push(null);
			emitLabel(switchStmtBegin);
			// The first pass emits the tests in source order, each on a copy of the value. A match
			// branches to that case's label.
			for (CaseStatementContext caseStatement : ctx.caseStatement()) {
				emitFileInfo(caseStatement.start);
				String caseLabel = newLabel(caseStatement) + "_switchCase";
				if (caseStatement.INSTANCEOF() != null) {
					String objRegister = newRegister();
					emit(String.format("%s = dup %s", objRegister, register));
					String instanceofRegister = expVisitor.visitLvalue(caseStatement.lvalue());
					String resultRegister = newRegister();
					emit(String.format("%s = isa %s %s", resultRegister, objRegister,	instanceofRegister));
					emit(String.format("bt %s @%s", resultRegister, caseLabel));
				} else if (caseStatement.expression() != null) {
					String objRegister = newRegister();
					emit(String.format("%s = dup %s", objRegister, register));
					String expressionRegister = visitExpression(caseStatement.expression(), expVisitor);
					String equalsRegister = newRegister();
					String resultRegister = newRegister();
					// Equality calls the value's own equals method with the case expression as its
					// argument.
					emit(String.format("%s = getv function %s :equals", equalsRegister, objRegister));
					emit(String.format("%s = invoke %s %s (%s)", resultRegister, objRegister, equalsRegister, expressionRegister));
					emit(String.format("bt %s @%s", resultRegister, caseLabel));
				} else if (caseStatement.DEFAULT() != null){
					// default case exists.
				} else {
					throw new CompilerException("Cannot parse unsupported switch case statement '" + caseStatement.getText() + "'.");
				}
			}
			// When no test matched, control jumps to the default body, or to just before the end
			// when there is none.
			emitLabel(switchBase + "_switchStmtDefault");
			emit("goto @" + defaultCodeBegin);
			int defaults = 0;
			// The second pass emits the bodies in source order with no jump between them, so a
			// case without break falls into the next one. Labels are rebuilt from the same case
			// contexts and must match those from the first pass.
			for (CaseStatementContext caseStatement : ctx.caseStatement()) {
				String caseLabel = newLabel(caseStatement) + "_switchCase";
				emitLabel(caseLabel);
				if (caseStatement.DEFAULT() != null) {
					defaults = defaults + 1;
					emitLabel(defaultCodeBegin);
				}
				if (caseStatement.caseStmt != null) {
					visitChildren(caseStatement.caseStmt);
					continue;
				} else if (caseStatement.DEFAULT() != null){
					// default code state handled in tree
				} else {
					throw new CompilerException("Cannot parse unsupported switch case statement '" + caseStatement.getText() + "'.");
				}
			}
			// With no default, the label goes after all bodies so an unmatched value skips them.
			// With more than one default, the label is emitted more than once and an error is
			// reported.
			if (defaults == 0) {
				emitLabel(defaultCodeBegin);
			} else if (defaults > 1) {
				FileInfo info = new FileInfo(
					mAnalyzer.getFileName(),
					ctx.start.getLine()
				);
				mAnalyzer.getCompilerContext().addError(info, "More than one default case defined for switch statement.");
			}

			mTryFinallyLabels.pop();
			mLocals.pop();
			emitLabel(switchStmtEnd);
			emit("pop");
			return null;
		}
		throw new CompilerException("Cannot parse unsupported switch statement '" + ctx.getText() + "'.");
	}

	/**
	 * Generates assembly for the following pattern:
	 *
	 *  try {
	 * 		<tryBegin> try(<catch>, <resume> finally>
	 * 	tryBlock
	 * 		<tryBlockEnd>
	 * 		jsr @<finally label>
	 * 		goto @<end label>
	 * 		<catch> // entry point for exception handling
	 * 		<catch blocks>
	 * 		jsr @<finally label>
	 * 		throw reg
	 *		<finally> // entry point for finally block
	 * 	finally
	 * 		<resume>
	 * 		jsr @<finally label> // loops to process any pending exceptions.
	 * 	}
	 * 	<end> // entry point to exit block
	 *
	 * 	Pushing and popping of try/finally labels is needed in case we have control
	 * 	flow statements in the try block that skip the closeure
	 *
	 * @TODO: We probably need finnaly/catch jump table entries to avoid problems with this being a reentrant
	 * generation, switching that to use a label stack may fix this.
	 */
	@Override
	public String visitTryStatement(MonkeyC2020Parser.TryStatementContext ctx) {
		String labelBase = newLabel(ctx);
		String tryLabel = labelBase + "_beginTry";
		String tryEndLabel = labelBase + "_endTry";
		String catchLabel = labelBase + "_catch";
		String finallyLabel = labelBase + "_finally";
		String endLabel = labelBase + "_end";

		// Pushed before the try body so break, continue and return inside it call this finally
		// subroutine on the way out.
		mTryFinallyLabels.push(finallyLabel);

		emit(
			String.format("try @%s @%s @%s @%s",
				tryLabel,
				tryEndLabel,
				catchLabel,
				finallyLabel
			)
		);
		emitLabel(tryLabel);

		if (ctx.tryBlock()   != null
		&& ctx.tryBlock().codeBlock() != null) {
			visitCodeBlock(ctx.tryBlock().codeBlock());
			emitLabel(tryEndLabel);
			emit(String.format("jsr @%s", finallyLabel));
			emit(String.format("goto @%s", endLabel));
			emitLabel(catchLabel);
			String reg = newRegister();
			emit(String.format("%s = exception", reg));

			// The exception stays on the stack for the whole catch section. Catch blocks, and any
			// break, continue or return inside them, pop it after calling the finally subroutine.
			emit(String.format("push %s", reg));
			String startLabel = catchLabel;
			if (ctx.catchTypeBlock() != null) {
				// Each catch type block returns its end label, which becomes the start of the next
				// block's local scope. A failed isa test jumps to that label, so the types are
				// tried in source order and an unmatched exception falls to the general catch
				// block or to the rethrow.
				for (CatchTypeBlockContext ctb : ctx.catchTypeBlock()) {
 					emitFileInfo(ctb.start);
					startLabel = visitCatchTypeBlock(ctb, reg, startLabel, endLabel);
				}
			}
			CatchBlockContext cb = ctx.catchBlock();
			if (cb != null) {
 				emitFileInfo(cb.start);
				startLabel = visitCatchBlock(cb, reg, startLabel, endLabel);
			}
			// Adds an additional try/finally block to guarantee the finally
			// is always executed (even if the catch block throws an exception).
			if (!startLabel.equals(catchLabel)) {
				emit(String.format("try @%s @%s @%s @%s", catchLabel, startLabel, startLabel, finallyLabel));
			}
			emit(String.format("jsr @%s", finallyLabel));
			emit(String.format("throw %s", reg ));

			// Popped before the finally body is emitted, so a break, continue or return inside the
			// finally block does not call its own subroutine.
			mTryFinallyLabels.pop();
			emitLabel(finallyLabel);

			if (ctx.finallyBlock() != null) {
				visitCodeBlock(ctx.finallyBlock().codeBlock());
			}
			// Returns to whichever jsr entered the finally subroutine.
			emit("jsrret");

			emitLabel(endLabel);
			return null;
		}
		throw new CompilerException("Cannot parse unsupported try block statement '" + ctx.getText() + "'.");
	}

}
