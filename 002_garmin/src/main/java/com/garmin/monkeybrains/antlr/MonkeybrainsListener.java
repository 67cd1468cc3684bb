/*
 * Declares one enter and one exit callback for each parse tree context type, on top of the
 * terminal, error-node and every-rule callbacks inherited from ParseTreeListener. A walker such as
 * ParseTreeWalker drives it depth first. For each rule node it calls enterEveryRule and then the
 * node's enter method, walks the children, and then calls the node's exit method followed by
 * exitEveryRule. Callbacks return void and cannot steer the walk, so any results must live in the
 * listener's own fields between calls, for example pushed in an enter method and popped in the
 * matching exit.
 */
package com.garmin.monkeybrains.antlr;

import org.antlr.v4.runtime.tree.ParseTreeListener;

/**
 * A class that implements this interface directly must implement every method listed here, plus
 * the four from ParseTreeListener, even the ones it leaves empty.
 */
public interface MonkeybrainsListener extends ParseTreeListener {
	/**
	 * Called before any node beneath the expression is visited, so nothing about its
	 * subexpressions has been seen yet. When ParseTreeWalker drives the walk, the tree is already
	 * fully built, so ctx's own text is complete.
	 */
	void enterExpression(MonkeybrainsParser.ExpressionContext ctx);
	/**
	 * Called after every node below the expression has been entered and exited, so values a
	 * listener computed for the children are available here. Example: for a node X with a single
	 * child Y, the order is enterX, enterY, exitY, exitX.
	 */
	void exitExpression(MonkeybrainsParser.ExpressionContext ctx);
	void enterSymbolrefId(MonkeybrainsParser.SymbolrefIdContext ctx);
	void exitSymbolrefId(MonkeybrainsParser.SymbolrefIdContext ctx);
	void enterInvocation(MonkeybrainsParser.InvocationContext ctx);
	void exitInvocation(MonkeybrainsParser.InvocationContext ctx);
	void enterIncrDecr(MonkeybrainsParser.IncrDecrContext ctx);
	void exitIncrDecr(MonkeybrainsParser.IncrDecrContext ctx);
	void enterReturnStatement(MonkeybrainsParser.ReturnStatementContext ctx);
	void exitReturnStatement(MonkeybrainsParser.ReturnStatementContext ctx);
	void enterTermOps(MonkeybrainsParser.TermOpsContext ctx);
	void exitTermOps(MonkeybrainsParser.TermOpsContext ctx);
	/**
	 * When a walk completes, enter and exit calls are balanced and nested like parentheses. That
	 * lets a listener keep a scope stack: push on enterCodeBlock, pop on exitCodeBlock, and the
	 * innermost open block is the top.
	 */
	void enterCodeBlock(MonkeybrainsParser.CodeBlockContext ctx);
	/**
	 * If a callback throws, the exception leaves the walk and the exit methods of all still-open
	 * nodes, including this one, are not called. A stack kept by the listener is then left
	 * unbalanced.
	 */
	void exitCodeBlock(MonkeybrainsParser.CodeBlockContext ctx);
	void enterLvalueExtension(MonkeybrainsParser.LvalueExtensionContext ctx);
	void exitLvalueExtension(MonkeybrainsParser.LvalueExtensionContext ctx);
	void enterPrimary(MonkeybrainsParser.PrimaryContext ctx);
	void exitPrimary(MonkeybrainsParser.PrimaryContext ctx);
	void enterFloatLiteral(MonkeybrainsParser.FloatLiteralContext ctx);
	void exitFloatLiteral(MonkeybrainsParser.FloatLiteralContext ctx);
	void enterEnumdef(MonkeybrainsParser.EnumdefContext ctx);
	void exitEnumdef(MonkeybrainsParser.EnumdefContext ctx);
	void enterFinallyBlock(MonkeybrainsParser.FinallyBlockContext ctx);
	void exitFinallyBlock(MonkeybrainsParser.FinallyBlockContext ctx);
	void enterModuleId(MonkeybrainsParser.ModuleIdContext ctx);
	void exitModuleId(MonkeybrainsParser.ModuleIdContext ctx);
	void enterSymbol(MonkeybrainsParser.SymbolContext ctx);
	void exitSymbol(MonkeybrainsParser.SymbolContext ctx);
	void enterVariabledefPair(MonkeybrainsParser.VariabledefPairContext ctx);
	void exitVariabledefPair(MonkeybrainsParser.VariabledefPairContext ctx);
	void enterParamDecl(MonkeybrainsParser.ParamDeclContext ctx);
	void exitParamDecl(MonkeybrainsParser.ParamDeclContext ctx);
	void enterConditionalAndExpression(MonkeybrainsParser.ConditionalAndExpressionContext ctx);
	void exitConditionalAndExpression(MonkeybrainsParser.ConditionalAndExpressionContext ctx);
	void enterNullReference(MonkeybrainsParser.NullReferenceContext ctx);
	void exitNullReference(MonkeybrainsParser.NullReferenceContext ctx);
	/**
	 * Unlike a visitor, a listener cannot skip a subtree: the walker descends into every child
	 * regardless of what this method does. A listener that must ignore a region has to track that
	 * with its own flag or counter.
	 */
	void enterStatementSequence(MonkeybrainsParser.StatementSequenceContext ctx);
	void exitStatementSequence(MonkeybrainsParser.StatementSequenceContext ctx);
	void enterCatchTypeBlock(MonkeybrainsParser.CatchTypeBlockContext ctx);
	void exitCatchTypeBlock(MonkeybrainsParser.CatchTypeBlockContext ctx);
	void enterSymbolref(MonkeybrainsParser.SymbolrefContext ctx);
	void exitSymbolref(MonkeybrainsParser.SymbolrefContext ctx);
	void enterNumber(MonkeybrainsParser.NumberContext ctx);
	void exitNumber(MonkeybrainsParser.NumberContext ctx);
	void enterSign(MonkeybrainsParser.SignContext ctx);
	void exitSign(MonkeybrainsParser.SignContext ctx);
	void enterArrayAccess(MonkeybrainsParser.ArrayAccessContext ctx);
	void exitArrayAccess(MonkeybrainsParser.ArrayAccessContext ctx);
	void enterStatement(MonkeybrainsParser.StatementContext ctx);
	void exitStatement(MonkeybrainsParser.StatementContext ctx);
	void enterLvalue(MonkeybrainsParser.LvalueContext ctx);
	void exitLvalue(MonkeybrainsParser.LvalueContext ctx);
	/**
	 * When a walk starts at a program node, this is the first rule-specific call and exitProgram
	 * is the last. That makes the pair the place to set up and finish state that all the other
	 * callbacks share.
	 */
	void enterProgram(MonkeybrainsParser.ProgramContext ctx);
	void exitProgram(MonkeybrainsParser.ProgramContext ctx);
	void enterEnumDeclaration(MonkeybrainsParser.EnumDeclarationContext ctx);
	void exitEnumDeclaration(MonkeybrainsParser.EnumDeclarationContext ctx);
	void enterSimpleExpressionOps(MonkeybrainsParser.SimpleExpressionOpsContext ctx);
	void exitSimpleExpressionOps(MonkeybrainsParser.SimpleExpressionOpsContext ctx);
	void enterSimpleExpression(MonkeybrainsParser.SimpleExpressionContext ctx);
	void exitSimpleExpression(MonkeybrainsParser.SimpleExpressionContext ctx);
	void enterBreakStatement(MonkeybrainsParser.BreakStatementContext ctx);
	void exitBreakStatement(MonkeybrainsParser.BreakStatementContext ctx);
	void enterTryBlock(MonkeybrainsParser.TryBlockContext ctx);
	void exitTryBlock(MonkeybrainsParser.TryBlockContext ctx);
	void enterAssignmentOperator(MonkeybrainsParser.AssignmentOperatorContext ctx);
	void exitAssignmentOperator(MonkeybrainsParser.AssignmentOperatorContext ctx);
	void enterCreation(MonkeybrainsParser.CreationContext ctx);
	void exitCreation(MonkeybrainsParser.CreationContext ctx);
	void enterForInitialize(MonkeybrainsParser.ForInitializeContext ctx);
	void exitForInitialize(MonkeybrainsParser.ForInitializeContext ctx);
	void enterForStatement(MonkeybrainsParser.ForStatementContext ctx);
	void exitForStatement(MonkeybrainsParser.ForStatementContext ctx);
	void enterDeclarationFlags(MonkeybrainsParser.DeclarationFlagsContext ctx);
	void exitDeclarationFlags(MonkeybrainsParser.DeclarationFlagsContext ctx);
	void enterUsingdef(MonkeybrainsParser.UsingdefContext ctx);
	void exitUsingdef(MonkeybrainsParser.UsingdefContext ctx);
	/**
	 * Tokens under this node do not arrive through this pair. They arrive through visitTerminal,
	 * which the walker calls between this method and the matching exit.
	 */
	void enterIntegerLiteral(MonkeybrainsParser.IntegerLiteralContext ctx);
	void exitIntegerLiteral(MonkeybrainsParser.IntegerLiteralContext ctx);
	void enterCharacter(MonkeybrainsParser.CharacterContext ctx);
	void exitCharacter(MonkeybrainsParser.CharacterContext ctx);
	void enterConditionalExpression(MonkeybrainsParser.ConditionalExpressionContext ctx);
	void exitConditionalExpression(MonkeybrainsParser.ConditionalExpressionContext ctx);
	void enterTryStatement(MonkeybrainsParser.TryStatementContext ctx);
	void exitTryStatement(MonkeybrainsParser.TryStatementContext ctx);
	void enterVariabledefInitializers(MonkeybrainsParser.VariabledefInitializersContext ctx);
	void exitVariabledefInitializers(MonkeybrainsParser.VariabledefInitializersContext ctx);
	void enterModuledef(MonkeybrainsParser.ModuledefContext ctx);
	void exitModuledef(MonkeybrainsParser.ModuledefContext ctx);
	void enterExpressionOps(MonkeybrainsParser.ExpressionOpsContext ctx);
	void exitExpressionOps(MonkeybrainsParser.ExpressionOpsContext ctx);
	void enterConditionalOrExpression(MonkeybrainsParser.ConditionalOrExpressionContext ctx);
	void exitConditionalOrExpression(MonkeybrainsParser.ConditionalOrExpressionContext ctx);
	void enterDoStatement(MonkeybrainsParser.DoStatementContext ctx);
	void exitDoStatement(MonkeybrainsParser.DoStatementContext ctx);
	void enterVarDeclaration(MonkeybrainsParser.VarDeclarationContext ctx);
	void exitVarDeclaration(MonkeybrainsParser.VarDeclarationContext ctx);
	void enterCatchBlock(MonkeybrainsParser.CatchBlockContext ctx);
	void exitCatchBlock(MonkeybrainsParser.CatchBlockContext ctx);
	void enterCaseStatement(MonkeybrainsParser.CaseStatementContext ctx);
	void exitCaseStatement(MonkeybrainsParser.CaseStatementContext ctx);
	void enterKeyValuePair(MonkeybrainsParser.KeyValuePairContext ctx);
	void exitKeyValuePair(MonkeybrainsParser.KeyValuePairContext ctx);
	void enterClassDeclaration(MonkeybrainsParser.ClassDeclarationContext ctx);
	void exitClassDeclaration(MonkeybrainsParser.ClassDeclarationContext ctx);
	/**
	 * A context built during a failed parse may be missing children. ParserRuleContext records the
	 * syntax error in its exception field, which an implementation can check here before reading
	 * child nodes.
	 */
	void enterFunctiondef(MonkeybrainsParser.FunctiondefContext ctx);
	void exitFunctiondef(MonkeybrainsParser.FunctiondefContext ctx);
	void enterVariabledef(MonkeybrainsParser.VariabledefContext ctx);
	void exitVariabledef(MonkeybrainsParser.VariabledefContext ctx);
	void enterFactor(MonkeybrainsParser.FactorContext ctx);
	void exitFactor(MonkeybrainsParser.FactorContext ctx);
	void enterContinueStatement(MonkeybrainsParser.ContinueStatementContext ctx);
	void exitContinueStatement(MonkeybrainsParser.ContinueStatementContext ctx);
	void enterVarDef(MonkeybrainsParser.VarDefContext ctx);
	void exitVarDef(MonkeybrainsParser.VarDefContext ctx);
	/**
	 * Children from error recovery reach the listener through visitErrorNode, between the enter
	 * and exit calls of the node that holds them, and not through these methods.
	 */
	void enterIfStatement(MonkeybrainsParser.IfStatementContext ctx);
	void exitIfStatement(MonkeybrainsParser.IfStatementContext ctx);
	void enterAssignment(MonkeybrainsParser.AssignmentContext ctx);
	void exitAssignment(MonkeybrainsParser.AssignmentContext ctx);
	void enterSwitchStatement(MonkeybrainsParser.SwitchStatementContext ctx);
	void exitSwitchStatement(MonkeybrainsParser.SwitchStatementContext ctx);
	void enterClassdef(MonkeybrainsParser.ClassdefContext ctx);
	void exitClassdef(MonkeybrainsParser.ClassdefContext ctx);
	void enterEqualityExpression(MonkeybrainsParser.EqualityExpressionContext ctx);
	void exitEqualityExpression(MonkeybrainsParser.EqualityExpressionContext ctx);
	void enterTerm(MonkeybrainsParser.TermContext ctx);
	void exitTerm(MonkeybrainsParser.TermContext ctx);
	void enterWhileStatement(MonkeybrainsParser.WhileStatementContext ctx);
	void exitWhileStatement(MonkeybrainsParser.WhileStatementContext ctx);
	void enterString(MonkeybrainsParser.StringContext ctx);
	void exitString(MonkeybrainsParser.StringContext ctx);
	void enterBool(MonkeybrainsParser.BoolContext ctx);
	void exitBool(MonkeybrainsParser.BoolContext ctx);
	void enterAnnotations(MonkeybrainsParser.AnnotationsContext ctx);
	void exitAnnotations(MonkeybrainsParser.AnnotationsContext ctx);
	void enterThrowStatement(MonkeybrainsParser.ThrowStatementContext ctx);
	void exitThrowStatement(MonkeybrainsParser.ThrowStatementContext ctx);
	void enterProcedureCall(MonkeybrainsParser.ProcedureCallContext ctx);
	void exitProcedureCall(MonkeybrainsParser.ProcedureCallContext ctx);
	void enterModuleDeclaration(MonkeybrainsParser.ModuleDeclarationContext ctx);
	void exitModuleDeclaration(MonkeybrainsParser.ModuleDeclarationContext ctx);
	void enterLiteral(MonkeybrainsParser.LiteralContext ctx);
	/**
	 * Like every exit method here, this runs only after the whole subtree has been walked, so
	 * every terminal beneath the node has already been passed to visitTerminal by then.
	 */
	void exitLiteral(MonkeybrainsParser.LiteralContext ctx);
}
