/*
 * Supplies a default for every visit method declared by MonkeybrainsVisitor, so a subclass
 * overrides only the node types it needs and every other node simply descends into its children.
 * Each default calls visitChildren from AbstractParseTreeVisitor. That call visits the children in
 * order, passes each child's result through aggregateResult and returns the final aggregate. With
 * the library defaults, that aggregate is the last child's result, or null (defaultResult) for a
 * node with no children. A walk starts with visit(tree), which calls tree.accept(this) to reach
 * these methods.
 */
package com.garmin.monkeybrains.antlr;

import org.antlr.v4.runtime.tree.AbstractParseTreeVisitor;

/**
 * T is the result type shared by all methods, and a visitor run only for side effects can use Void
 * and return null everywhere. With no overrides, an instance walks the whole tree and returns null
 * for it, because tokens go to visitTerminal, which returns defaultResult.
 */
public class MonkeybrainsBaseVisitor<T> extends AbstractParseTreeVisitor<T>
	implements MonkeybrainsVisitor<T>
{
	/**
	 * Example of the default aggregation: if an expression node has three children whose visits
	 * return a, b and c, aggregateResult keeps only the newest value, so this returns c and
	 * discards a and b. Overriding aggregateResult changes that rule for every method in this
	 * class at once.
	 */
	@Override public T visitExpression(MonkeybrainsParser.ExpressionContext ctx) { return visitChildren(ctx); }
	@Override public T visitSymbolrefId(MonkeybrainsParser.SymbolrefIdContext ctx) { return visitChildren(ctx); }
	@Override public T visitInvocation(MonkeybrainsParser.InvocationContext ctx) { return visitChildren(ctx); }
	@Override public T visitIncrDecr(MonkeybrainsParser.IncrDecrContext ctx) { return visitChildren(ctx); }
	@Override public T visitReturnStatement(MonkeybrainsParser.ReturnStatementContext ctx) { return visitChildren(ctx); }
	@Override public T visitTermOps(MonkeybrainsParser.TermOpsContext ctx) { return visitChildren(ctx); }
	/**
	 * An override that returns without calling visitChildren, or visit on chosen children, stops
	 * descent at this node, so nothing nested inside the block is visited. Calling
	 * super.visitCodeBlock(ctx) keeps the walk going.
	 */
	@Override public T visitCodeBlock(MonkeybrainsParser.CodeBlockContext ctx) { return visitChildren(ctx); }
	@Override public T visitLvalueExtension(MonkeybrainsParser.LvalueExtensionContext ctx) { return visitChildren(ctx); }
	@Override public T visitPrimary(MonkeybrainsParser.PrimaryContext ctx) { return visitChildren(ctx); }
	@Override public T visitFloatLiteral(MonkeybrainsParser.FloatLiteralContext ctx) { return visitChildren(ctx); }
	@Override public T visitEnumdef(MonkeybrainsParser.EnumdefContext ctx) { return visitChildren(ctx); }
	@Override public T visitFinallyBlock(MonkeybrainsParser.FinallyBlockContext ctx) { return visitChildren(ctx); }
	@Override public T visitModuleId(MonkeybrainsParser.ModuleIdContext ctx) { return visitChildren(ctx); }
	@Override public T visitSymbol(MonkeybrainsParser.SymbolContext ctx) { return visitChildren(ctx); }
	@Override public T visitVariabledefPair(MonkeybrainsParser.VariabledefPairContext ctx) { return visitChildren(ctx); }
	@Override public T visitParamDecl(MonkeybrainsParser.ParamDeclContext ctx) { return visitChildren(ctx); }
	@Override public T visitConditionalAndExpression(MonkeybrainsParser.ConditionalAndExpressionContext ctx) { return visitChildren(ctx); }
	@Override public T visitNullReference(MonkeybrainsParser.NullReferenceContext ctx) { return visitChildren(ctx); }
	/**
	 * The default result here is only that of the last child. A subclass that needs something from
	 * every child must override this and collect each child's value itself, or override
	 * aggregateResult.
	 */
	@Override public T visitStatementSequence(MonkeybrainsParser.StatementSequenceContext ctx) { return visitChildren(ctx); }
	@Override public T visitCatchTypeBlock(MonkeybrainsParser.CatchTypeBlockContext ctx) { return visitChildren(ctx); }
	@Override public T visitSymbolref(MonkeybrainsParser.SymbolrefContext ctx) { return visitChildren(ctx); }
	@Override public T visitNumber(MonkeybrainsParser.NumberContext ctx) { return visitChildren(ctx); }
	@Override public T visitSign(MonkeybrainsParser.SignContext ctx) { return visitChildren(ctx); }
	@Override public T visitArrayAccess(MonkeybrainsParser.ArrayAccessContext ctx) { return visitChildren(ctx); }
	@Override public T visitStatement(MonkeybrainsParser.StatementContext ctx) { return visitChildren(ctx); }
	@Override public T visitLvalue(MonkeybrainsParser.LvalueContext ctx) { return visitChildren(ctx); }
	/**
	 * Passing a null context throws NullPointerException, because visitChildren reads the child
	 * count before visiting anything.
	 */
	@Override public T visitProgram(MonkeybrainsParser.ProgramContext ctx) { return visitChildren(ctx); }
	@Override public T visitEnumDeclaration(MonkeybrainsParser.EnumDeclarationContext ctx) { return visitChildren(ctx); }
	@Override public T visitSimpleExpressionOps(MonkeybrainsParser.SimpleExpressionOpsContext ctx) { return visitChildren(ctx); }
	@Override public T visitSimpleExpression(MonkeybrainsParser.SimpleExpressionContext ctx) { return visitChildren(ctx); }
	@Override public T visitBreakStatement(MonkeybrainsParser.BreakStatementContext ctx) { return visitChildren(ctx); }
	@Override public T visitTryBlock(MonkeybrainsParser.TryBlockContext ctx) { return visitChildren(ctx); }
	@Override public T visitAssignmentOperator(MonkeybrainsParser.AssignmentOperatorContext ctx) { return visitChildren(ctx); }
	@Override public T visitCreation(MonkeybrainsParser.CreationContext ctx) { return visitChildren(ctx); }
	@Override public T visitForInitialize(MonkeybrainsParser.ForInitializeContext ctx) { return visitChildren(ctx); }
	@Override public T visitForStatement(MonkeybrainsParser.ForStatementContext ctx) { return visitChildren(ctx); }
	@Override public T visitDeclarationFlags(MonkeybrainsParser.DeclarationFlagsContext ctx) { return visitChildren(ctx); }
	@Override public T visitUsingdef(MonkeybrainsParser.UsingdefContext ctx) { return visitChildren(ctx); }
	/**
	 * When a node's children are all tokens, the default returns null, since each token goes to
	 * visitTerminal rather than to a rule method. An override that needs the literal's text must
	 * read it from ctx itself, for example with getText().
	 */
	@Override public T visitIntegerLiteral(MonkeybrainsParser.IntegerLiteralContext ctx) { return visitChildren(ctx); }
	@Override public T visitCharacter(MonkeybrainsParser.CharacterContext ctx) { return visitChildren(ctx); }
	@Override public T visitConditionalExpression(MonkeybrainsParser.ConditionalExpressionContext ctx) { return visitChildren(ctx); }
	@Override public T visitTryStatement(MonkeybrainsParser.TryStatementContext ctx) { return visitChildren(ctx); }
	@Override public T visitVariabledefInitializers(MonkeybrainsParser.VariabledefInitializersContext ctx) { return visitChildren(ctx); }
	@Override public T visitModuledef(MonkeybrainsParser.ModuledefContext ctx) { return visitChildren(ctx); }
	@Override public T visitExpressionOps(MonkeybrainsParser.ExpressionOpsContext ctx) { return visitChildren(ctx); }
	@Override public T visitConditionalOrExpression(MonkeybrainsParser.ConditionalOrExpressionContext ctx) { return visitChildren(ctx); }
	@Override public T visitDoStatement(MonkeybrainsParser.DoStatementContext ctx) { return visitChildren(ctx); }
	@Override public T visitVarDeclaration(MonkeybrainsParser.VarDeclarationContext ctx) { return visitChildren(ctx); }
	@Override public T visitCatchBlock(MonkeybrainsParser.CatchBlockContext ctx) { return visitChildren(ctx); }
	@Override public T visitCaseStatement(MonkeybrainsParser.CaseStatementContext ctx) { return visitChildren(ctx); }
	@Override public T visitKeyValuePair(MonkeybrainsParser.KeyValuePairContext ctx) { return visitChildren(ctx); }
	@Override public T visitClassDeclaration(MonkeybrainsParser.ClassDeclarationContext ctx) { return visitChildren(ctx); }
	/**
	 * visitChildren checks shouldVisitNextChild before each child and stops at the first false,
	 * and the library default never stops. Overriding shouldVisitNextChild can end a walk early,
	 * for example after a first match, but it applies to every node, not only this one.
	 */
	@Override public T visitFunctiondef(MonkeybrainsParser.FunctiondefContext ctx) { return visitChildren(ctx); }
	@Override public T visitVariabledef(MonkeybrainsParser.VariabledefContext ctx) { return visitChildren(ctx); }
	@Override public T visitFactor(MonkeybrainsParser.FactorContext ctx) { return visitChildren(ctx); }
	@Override public T visitContinueStatement(MonkeybrainsParser.ContinueStatementContext ctx) { return visitChildren(ctx); }
	@Override public T visitVarDef(MonkeybrainsParser.VarDefContext ctx) { return visitChildren(ctx); }
	@Override public T visitIfStatement(MonkeybrainsParser.IfStatementContext ctx) { return visitChildren(ctx); }
	@Override public T visitAssignment(MonkeybrainsParser.AssignmentContext ctx) { return visitChildren(ctx); }
	@Override public T visitSwitchStatement(MonkeybrainsParser.SwitchStatementContext ctx) { return visitChildren(ctx); }
	@Override public T visitClassdef(MonkeybrainsParser.ClassdefContext ctx) { return visitChildren(ctx); }
	@Override public T visitEqualityExpression(MonkeybrainsParser.EqualityExpressionContext ctx) { return visitChildren(ctx); }
	/**
	 * Nodes made by syntax-error recovery are passed to visitErrorNode, which also returns
	 * defaultResult, so a tree from a failed parse still walks through these defaults.
	 */
	@Override public T visitTerm(MonkeybrainsParser.TermContext ctx) { return visitChildren(ctx); }
	@Override public T visitWhileStatement(MonkeybrainsParser.WhileStatementContext ctx) { return visitChildren(ctx); }
	@Override public T visitString(MonkeybrainsParser.StringContext ctx) { return visitChildren(ctx); }
	@Override public T visitBool(MonkeybrainsParser.BoolContext ctx) { return visitChildren(ctx); }
	@Override public T visitAnnotations(MonkeybrainsParser.AnnotationsContext ctx) { return visitChildren(ctx); }
	@Override public T visitThrowStatement(MonkeybrainsParser.ThrowStatementContext ctx) { return visitChildren(ctx); }
	@Override public T visitProcedureCall(MonkeybrainsParser.ProcedureCallContext ctx) { return visitChildren(ctx); }
	@Override public T visitModuleDeclaration(MonkeybrainsParser.ModuleDeclarationContext ctx) { return visitChildren(ctx); }
	/**
	 * A method's return value reaches the caller only through the parent's aggregateResult. Under
	 * the default rule, a non-null value returned here survives only when this node is the
	 * parent's last child.
	 */
	@Override public T visitLiteral(MonkeybrainsParser.LiteralContext ctx) { return visitChildren(ctx); }
}
