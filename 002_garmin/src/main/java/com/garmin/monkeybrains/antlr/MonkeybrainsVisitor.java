/*
 * Declares the callbacks for walking a Monkeybrains parse tree. There is one visit method per
 * context type of MonkeybrainsParser, and each takes that node and returns a value of the
 * caller-chosen type T. A walk starts with visit on a node, and under ANTLR's double dispatch the
 * node's accept method routes to the method for its own context type. The interface holds no
 * state, so anything gathered during a walk lives in the implementing object. The order of nodes
 * is set by how each implementation recurses into children.
 */
package com.garmin.monkeybrains.antlr;

import org.antlr.v4.runtime.tree.ParseTreeVisitor;

/**
 * This interface defines a complete generic visitor for a parse tree produced
 * by {@link MonkeybrainsParser}.
 *
 * @param <T> The return type of the visit operation. Use {@link Void} for
 * operations with no return type.
 */
public interface MonkeybrainsVisitor<T> extends ParseTreeVisitor<T> {
	/**
	 * If an implementation returns without visiting the context's children, the walk stops below
	 * that node. To keep descending, call visitChildren(ctx) from ParseTreeVisitor or accept on
	 * each child in the order you need.
	 */
	T visitExpression(MonkeybrainsParser.ExpressionContext ctx);

	T visitSymbolrefId(MonkeybrainsParser.SymbolrefIdContext ctx);

	T visitInvocation(MonkeybrainsParser.InvocationContext ctx);

	T visitIncrDecr(MonkeybrainsParser.IncrDecrContext ctx);

	T visitReturnStatement(MonkeybrainsParser.ReturnStatementContext ctx);

	/**
	 * Term and TermOps are distinct context types, as are SimpleExpression and
	 * SimpleExpressionOps, and Expression and ExpressionOps. Dispatch reaches only the method
	 * matching a node's own type, so a visitor must handle both methods of each pair.
	 */
	T visitTermOps(MonkeybrainsParser.TermOpsContext ctx);

	T visitCodeBlock(MonkeybrainsParser.CodeBlockContext ctx);

	T visitLvalueExtension(MonkeybrainsParser.LvalueExtensionContext ctx);

	T visitPrimary(MonkeybrainsParser.PrimaryContext ctx);

	T visitFloatLiteral(MonkeybrainsParser.FloatLiteralContext ctx);

	T visitEnumdef(MonkeybrainsParser.EnumdefContext ctx);

	T visitFinallyBlock(MonkeybrainsParser.FinallyBlockContext ctx);

	T visitModuleId(MonkeybrainsParser.ModuleIdContext ctx);

	T visitSymbol(MonkeybrainsParser.SymbolContext ctx);

	T visitVariabledefPair(MonkeybrainsParser.VariabledefPairContext ctx);

	T visitParamDecl(MonkeybrainsParser.ParamDeclContext ctx);

	T visitConditionalAndExpression(MonkeybrainsParser.ConditionalAndExpressionContext ctx);

	T visitNullReference(MonkeybrainsParser.NullReferenceContext ctx);

	T visitStatementSequence(MonkeybrainsParser.StatementSequenceContext ctx);

	T visitCatchTypeBlock(MonkeybrainsParser.CatchTypeBlockContext ctx);

	T visitSymbolref(MonkeybrainsParser.SymbolrefContext ctx);

	T visitNumber(MonkeybrainsParser.NumberContext ctx);

	T visitSign(MonkeybrainsParser.SignContext ctx);

	T visitArrayAccess(MonkeybrainsParser.ArrayAccessContext ctx);

	T visitStatement(MonkeybrainsParser.StatementContext ctx);

	T visitLvalue(MonkeybrainsParser.LvalueContext ctx);

	/**
	 * When a walk is started with visit on a ProgramContext, this is the first method reached. Any
	 * setup an implementation needs before descending into the rest of the tree belongs here.
	 */
	T visitProgram(MonkeybrainsParser.ProgramContext ctx);

	T visitEnumDeclaration(MonkeybrainsParser.EnumDeclarationContext ctx);

	T visitSimpleExpressionOps(MonkeybrainsParser.SimpleExpressionOpsContext ctx);

	T visitSimpleExpression(MonkeybrainsParser.SimpleExpressionContext ctx);

	T visitBreakStatement(MonkeybrainsParser.BreakStatementContext ctx);

	/**
	 * TryStatement, TryBlock, CatchBlock, CatchTypeBlock and FinallyBlock are separate context
	 * types with separate methods. Logic spanning a whole try construct must either be gathered in
	 * visitTryStatement or carry state across these calls in the implementing object.
	 */
	T visitTryBlock(MonkeybrainsParser.TryBlockContext ctx);

	T visitAssignmentOperator(MonkeybrainsParser.AssignmentOperatorContext ctx);

	T visitCreation(MonkeybrainsParser.CreationContext ctx);

	T visitForInitialize(MonkeybrainsParser.ForInitializeContext ctx);

	T visitForStatement(MonkeybrainsParser.ForStatementContext ctx);

	T visitDeclarationFlags(MonkeybrainsParser.DeclarationFlagsContext ctx);

	T visitUsingdef(MonkeybrainsParser.UsingdefContext ctx);

	T visitIntegerLiteral(MonkeybrainsParser.IntegerLiteralContext ctx);

	T visitCharacter(MonkeybrainsParser.CharacterContext ctx);

	T visitConditionalExpression(MonkeybrainsParser.ConditionalExpressionContext ctx);

	T visitTryStatement(MonkeybrainsParser.TryStatementContext ctx);

	T visitVariabledefInitializers(MonkeybrainsParser.VariabledefInitializersContext ctx);

	T visitModuledef(MonkeybrainsParser.ModuledefContext ctx);

	T visitExpressionOps(MonkeybrainsParser.ExpressionOpsContext ctx);

	T visitConditionalOrExpression(MonkeybrainsParser.ConditionalOrExpressionContext ctx);

	T visitDoStatement(MonkeybrainsParser.DoStatementContext ctx);

	T visitVarDeclaration(MonkeybrainsParser.VarDeclarationContext ctx);

	T visitCatchBlock(MonkeybrainsParser.CatchBlockContext ctx);

	T visitCaseStatement(MonkeybrainsParser.CaseStatementContext ctx);

	T visitKeyValuePair(MonkeybrainsParser.KeyValuePairContext ctx);

	T visitClassDeclaration(MonkeybrainsParser.ClassDeclarationContext ctx);

	T visitFunctiondef(MonkeybrainsParser.FunctiondefContext ctx);

	T visitVariabledef(MonkeybrainsParser.VariabledefContext ctx);

	T visitFactor(MonkeybrainsParser.FactorContext ctx);

	T visitContinueStatement(MonkeybrainsParser.ContinueStatementContext ctx);

	T visitVarDef(MonkeybrainsParser.VarDefContext ctx);

	T visitIfStatement(MonkeybrainsParser.IfStatementContext ctx);

	T visitAssignment(MonkeybrainsParser.AssignmentContext ctx);

	T visitSwitchStatement(MonkeybrainsParser.SwitchStatementContext ctx);

	T visitClassdef(MonkeybrainsParser.ClassdefContext ctx);

	T visitEqualityExpression(MonkeybrainsParser.EqualityExpressionContext ctx);

	T visitTerm(MonkeybrainsParser.TermContext ctx);

	T visitWhileStatement(MonkeybrainsParser.WhileStatementContext ctx);

	T visitString(MonkeybrainsParser.StringContext ctx);

	T visitBool(MonkeybrainsParser.BoolContext ctx);

	T visitAnnotations(MonkeybrainsParser.AnnotationsContext ctx);

	T visitThrowStatement(MonkeybrainsParser.ThrowStatementContext ctx);

	T visitProcedureCall(MonkeybrainsParser.ProcedureCallContext ctx);

	T visitModuleDeclaration(MonkeybrainsParser.ModuleDeclarationContext ctx);

	/**
	 * T is one type for every method. A visitor that computes values for some nodes but not for
	 * statements must therefore pick a T common to both, such as Object, and return null where no
	 * value applies.
	 */
	T visitLiteral(MonkeybrainsParser.LiteralContext ctx);
}
