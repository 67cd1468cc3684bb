package com.garmin.connectiq.common.antlr.monkeybrains;

import org.antlr.v4.runtime.tree.ParseTreeVisitor;

/**
 * This interface defines a complete generic visitor for a parse tree produced
 * by {@link MonkeybrainsParser}.
 * 
 * @param <T>
 *            The return type of the visit operation. Use {@link Void} for
 *            operations with no return type.
 */
public interface MonkeybrainsVisitor<T> extends ParseTreeVisitor<T> {
	/**
	 * Visit a parse tree produced by {@link MonkeybrainsParser#program}.
	 * 
	 * @param ctx
	 *            the parse tree
	 * @return the visitor result
	 */
	T visitProgram(MonkeybrainsParser.ProgramContext ctx);

	/**
	 * Visit a parse tree produced by {@link MonkeybrainsParser#typedef}.
	 * 
	 * @param ctx
	 *            the parse tree
	 * @return the visitor result
	 */
	T visitTypedef(MonkeybrainsParser.TypedefContext ctx);

	/**
	 * Visit a parse tree produced by {@link MonkeybrainsParser#typedecl}.
	 * 
	 * @param ctx
	 *            the parse tree
	 * @return the visitor result
	 */
	T visitTypedecl(MonkeybrainsParser.TypedeclContext ctx);

	/**
	 * Visit a parse tree produced by {@link MonkeybrainsParser#returndecl}.
	 * 
	 * @param ctx
	 *            the parse tree
	 * @return the visitor result
	 */
	T visitReturndecl(MonkeybrainsParser.ReturndeclContext ctx);

	/**
	 * Visit a parse tree produced by {@link MonkeybrainsParser#typedeclSuffix}.
	 * 
	 * @param ctx
	 *            the parse tree
	 * @return the visitor result
	 */
	T visitTypedeclSuffix(MonkeybrainsParser.TypedeclSuffixContext ctx);

	/**
	 * Visit a parse tree produced by {@link MonkeybrainsParser#polyType}.
	 * 
	 * @param ctx
	 *            the parse tree
	 * @return the visitor result
	 */
	T visitPolyType(MonkeybrainsParser.PolyTypeContext ctx);

	/**
	 * Visit a parse tree produced by {@link MonkeybrainsParser#monkeyType}.
	 * 
	 * @param ctx
	 *            the parse tree
	 * @return the visitor result
	 */
	T visitMonkeyType(MonkeybrainsParser.MonkeyTypeContext ctx);

	/**
	 * Visit a parse tree produced by {@link MonkeybrainsParser#dictionaryType}.
	 * 
	 * @param ctx
	 *            the parse tree
	 * @return the visitor result
	 */
	T visitDictionaryType(MonkeybrainsParser.DictionaryTypeContext ctx);

	/**
	 * Visit a parse tree produced by
	 * {@link MonkeybrainsParser#dictionaryKeyTypePair}.
	 * 
	 * @param ctx
	 *            the parse tree
	 * @return the visitor result
	 */
	T visitDictionaryKeyTypePair(
			MonkeybrainsParser.DictionaryKeyTypePairContext ctx);

	/**
	 * Visit a parse tree produced by {@link MonkeybrainsParser#collectionType}.
	 * 
	 * @param ctx
	 *            the parse tree
	 * @return the visitor result
	 */
	T visitCollectionType(MonkeybrainsParser.CollectionTypeContext ctx);

	/**
	 * Visit a parse tree produced by {@link MonkeybrainsParser#concreteType}.
	 * 
	 * @param ctx
	 *            the parse tree
	 * @return the visitor result
	 */
	T visitConcreteType(MonkeybrainsParser.ConcreteTypeContext ctx);

	/**
	 * Visit a parse tree produced by {@link MonkeybrainsParser#interfaceType}.
	 * 
	 * @param ctx
	 *            the parse tree
	 * @return the visitor result
	 */
	T visitInterfaceType(MonkeybrainsParser.InterfaceTypeContext ctx);

	/**
	 * Visit a parse tree produced by {@link MonkeybrainsParser#interfaceEntry}.
	 * 
	 * @param ctx
	 *            the parse tree
	 * @return the visitor result
	 */
	T visitInterfaceEntry(MonkeybrainsParser.InterfaceEntryContext ctx);

	/**
	 * Visit a parse tree produced by {@link MonkeybrainsParser#methodType}.
	 * 
	 * @param ctx
	 *            the parse tree
	 * @return the visitor result
	 */
	T visitMethodType(MonkeybrainsParser.MethodTypeContext ctx);

	/**
	 * Visit a parse tree produced by {@link MonkeybrainsParser#visibilityLevels}.
	 * 
	 * @param ctx
	 *            the parse tree
	 * @return the visitor result
	 */
	T visitVisibilityLevels(MonkeybrainsParser.VisibilityLevelsContext ctx);

	/**
	 * Visit a parse tree produced by {@link MonkeybrainsParser#annotations}.
	 * 
	 * @param ctx
	 *            the parse tree
	 * @return the visitor result
	 */
	T visitAnnotations(MonkeybrainsParser.AnnotationsContext ctx);

	/**
	 * Visit a parse tree produced by
	 * {@link MonkeybrainsParser#moduleDeclaration}.
	 * 
	 * @param ctx
	 *            the parse tree
	 * @return the visitor result
	 */
	T visitModuleDeclaration(MonkeybrainsParser.ModuleDeclarationContext ctx);

	/**
	 * Visit a parse tree produced by {@link MonkeybrainsParser#moduledef}.
	 * 
	 * @param ctx
	 *            the parse tree
	 * @return the visitor result
	 */
	T visitModuledef(MonkeybrainsParser.ModuledefContext ctx);

	/**
	 * Visit a parse tree produced by {@link MonkeybrainsParser#classDeclaration}.
	 * 
	 * @param ctx
	 *            the parse tree
	 * @return the visitor result
	 */
	T visitClassDeclaration(MonkeybrainsParser.ClassDeclarationContext ctx);

	/**
	 * Visit a parse tree produced by {@link MonkeybrainsParser#classdef}.
	 * 
	 * @param ctx
	 *            the parse tree
	 * @return the visitor result
	 */
	T visitClassdef(MonkeybrainsParser.ClassdefContext ctx);

	/**
	 * Visit a parse tree produced by {@link MonkeybrainsParser#enumDeclaration}.
	 * 
	 * @param ctx
	 *            the parse tree
	 * @return the visitor result
	 */
	T visitEnumDeclaration(MonkeybrainsParser.EnumDeclarationContext ctx);

	/**
	 * Visit a parse tree produced by {@link MonkeybrainsParser#enumdef}.
	 * 
	 * @param ctx
	 *            the parse tree
	 * @return the visitor result
	 */
	T visitEnumdef(MonkeybrainsParser.EnumdefContext ctx);

	/**
	 * Visit a parse tree produced by {@link MonkeybrainsParser#functiondef}.
	 * 
	 * @param ctx
	 *            the parse tree
	 * @return the visitor result
	 */
	T visitFunctiondef(MonkeybrainsParser.FunctiondefContext ctx);

	/**
	 * Visit a parse tree produced by {@link MonkeybrainsParser#functionSignature}.
	 * 
	 * @param ctx
	 *            the parse tree
	 * @return the visitor result
	 */
	T visitFunctionSignature(MonkeybrainsParser.FunctionSignatureContext ctx);

	/**
	 * Visit a parse tree produced by {@link MonkeybrainsParser#paramDecl}.
	 * 
	 * @param ctx
	 *            the parse tree
	 * @return the visitor result
	 */
	T visitParamDecl(MonkeybrainsParser.ParamDeclContext ctx);

	/**
	 * Visit a parse tree produced by {@link MonkeybrainsParser#paramDeclPair}.
	 * 
	 * @param ctx
	 *            the parse tree
	 * @return the visitor result
	 */
	T visitParamDeclPair(MonkeybrainsParser.ParamDeclPairContext ctx);

	/**
	 * Visit a parse tree produced by {@link MonkeybrainsParser#variabledef}.
	 * 
	 * @param ctx
	 *            the parse tree
	 * @return the visitor result
	 */
	T visitVariabledef(MonkeybrainsParser.VariabledefContext ctx);

	/**
	 * Visit a parse tree produced by {@link MonkeybrainsParser#variabledefPair}.
	 * 
	 * @param ctx
	 *            the parse tree
	 * @return the visitor result
	 */
	T visitVariabledefPair(MonkeybrainsParser.VariabledefPairContext ctx);

	/**
	 * Visit a parse tree produced by
	 * {@link MonkeybrainsParser#variabledefInitializers}.
	 * 
	 * @param ctx
	 *            the parse tree
	 * @return the visitor result
	 */
	T visitVariabledefInitializers(
			MonkeybrainsParser.VariabledefInitializersContext ctx);

	/**
	 * Visit a parse tree produced by {@link MonkeybrainsParser#usingdef}.
	 * 
	 * @param ctx
	 *            the parse tree
	 * @return the visitor result
	 */
	T visitUsingdef(MonkeybrainsParser.UsingdefContext ctx);

	/**
	 * Visit a parse tree produced by {@link MonkeybrainsParser#importdef}.
	 * 
	 * @param ctx
	 *            the parse tree
	 * @return the visitor result
	 */
	T visitImportdef(MonkeybrainsParser.ImportdefContext ctx);

	/**
	 * Visit a parse tree produced by {@link MonkeybrainsParser#aliasdef}.
	 * 
	 * @param ctx
	 *            the parse tree
	 * @return the visitor result
	 */
	T visitAliasdef(MonkeybrainsParser.AliasdefContext ctx);

	/**
	 * Visit a parse tree produced by {@link MonkeybrainsParser#moduleId}.
	 * 
	 * @param ctx
	 *            the parse tree
	 * @return the visitor result
	 */
	T visitModuleId(MonkeybrainsParser.ModuleIdContext ctx);

	/**
	 * Visit a parse tree produced by {@link MonkeybrainsParser#statement}.
	 * 
	 * @param ctx
	 *            the parse tree
	 * @return the visitor result
	 */
	T visitStatement(MonkeybrainsParser.StatementContext ctx);

	/**
	 * Visit a parse tree produced by {@link MonkeybrainsParser#assignment}.
	 * 
	 * @param ctx
	 *            the parse tree
	 * @return the visitor result
	 */
	T visitAssignment(MonkeybrainsParser.AssignmentContext ctx);

	/**
	 * Visit a parse tree produced by
	 * {@link MonkeybrainsParser#assignmentOperator}.
	 * 
	 * @param ctx
	 *            the parse tree
	 * @return the visitor result
	 */
	T visitAssignmentOperator(MonkeybrainsParser.AssignmentOperatorContext ctx);

	/**
	 * Visit a parse tree produced by {@link MonkeybrainsParser#incrDecr}.
	 * 
	 * @param ctx
	 *            the parse tree
	 * @return the visitor result
	 */
	T visitIncrDecr(MonkeybrainsParser.IncrDecrContext ctx);

	/**
	 * Visit a parse tree produced by {@link MonkeybrainsParser#lvalue}.
	 * 
	 * @param ctx
	 *            the parse tree
	 * @return the visitor result
	 */
	T visitLvalue(MonkeybrainsParser.LvalueContext ctx);

	/**
	 * Visit a parse tree produced by {@link MonkeybrainsParser#lvalueExtension}.
	 * 
	 * @param ctx
	 *            the parse tree
	 * @return the visitor result
	 */
	T visitLvalueExtension(MonkeybrainsParser.LvalueExtensionContext ctx);

	/**
	 * Visit a parse tree produced by {@link MonkeybrainsParser#procedureCall}.
	 * 
	 * @param ctx
	 *            the parse tree
	 * @return the visitor result
	 */
	T visitProcedureCall(MonkeybrainsParser.ProcedureCallContext ctx);

	/**
	 * Visit a parse tree produced by {@link MonkeybrainsParser#varDeclaration}.
	 * 
	 * @param ctx
	 *            the parse tree
	 * @return the visitor result
	 */
	T visitVarDeclaration(MonkeybrainsParser.VarDeclarationContext ctx);

	/**
	 * Visit a parse tree produced by {@link MonkeybrainsParser#varDef}.
	 * 
	 * @param ctx
	 *            the parse tree
	 * @return the visitor result
	 */
	T visitVarDef(MonkeybrainsParser.VarDefContext ctx);

	/**
	 * Visit a parse tree produced by {@link MonkeybrainsParser#ifStatement}.
	 * 
	 * @param ctx
	 *            the parse tree
	 * @return the visitor result
	 */
	T visitIfStatement(MonkeybrainsParser.IfStatementContext ctx);

	/**
	 * Visit a parse tree produced by {@link MonkeybrainsParser#whileStatement}.
	 * 
	 * @param ctx
	 *            the parse tree
	 * @return the visitor result
	 */
	T visitWhileStatement(MonkeybrainsParser.WhileStatementContext ctx);

	/**
	 * Visit a parse tree produced by {@link MonkeybrainsParser#doStatement}.
	 * 
	 * @param ctx
	 *            the parse tree
	 * @return the visitor result
	 */
	T visitDoStatement(MonkeybrainsParser.DoStatementContext ctx);

	/**
	 * Visit a parse tree produced by {@link MonkeybrainsParser#forStatement}.
	 * 
	 * @param ctx
	 *            the parse tree
	 * @return the visitor result
	 */
	T visitForStatement(MonkeybrainsParser.ForStatementContext ctx);

	/**
	 * Visit a parse tree produced by {@link MonkeybrainsParser#forInitialize}.
	 * 
	 * @param ctx
	 *            the parse tree
	 * @return the visitor result
	 */
	T visitForInitialize(MonkeybrainsParser.ForInitializeContext ctx);

	/**
	 * Visit a parse tree produced by {@link MonkeybrainsParser#forIncrement}.
	 * 
	 * @param ctx
	 *            the parse tree
	 * @return the visitor result
	 */
	T visitForIncrement(MonkeybrainsParser.ForIncrementContext ctx);

	/**
	 * Visit a parse tree produced by {@link MonkeybrainsParser#breakStatement}.
	 * 
	 * @param ctx
	 *            the parse tree
	 * @return the visitor result
	 */
	T visitBreakStatement(MonkeybrainsParser.BreakStatementContext ctx);

	/**
	 * Visit a parse tree produced by
	 * {@link MonkeybrainsParser#continueStatement}.
	 * 
	 * @param ctx
	 *            the parse tree
	 * @return the visitor result
	 */
	T visitContinueStatement(MonkeybrainsParser.ContinueStatementContext ctx);

	/**
	 * Visit a parse tree produced by {@link MonkeybrainsParser#switchStatement}.
	 * 
	 * @param ctx
	 *            the parse tree
	 * @return the visitor result
	 */
	T visitSwitchStatement(MonkeybrainsParser.SwitchStatementContext ctx);

	/**
	 * Visit a parse tree produced by {@link MonkeybrainsParser#caseStatement}.
	 * 
	 * @param ctx
	 *            the parse tree
	 * @return the visitor result
	 */
	T visitCaseStatement(MonkeybrainsParser.CaseStatementContext ctx);

	/**
	 * Visit a parse tree produced by
	 * {@link MonkeybrainsParser#statementSequenceEntry}.
	 * 
	 * @param ctx
	 *            the parse tree
	 * @return the visitor result
	 */
	T visitStatementSequenceEntry(
			MonkeybrainsParser.StatementSequenceEntryContext ctx);

	/**
	 * Visit a parse tree produced by
	 * {@link MonkeybrainsParser#statementSequence}.
	 * 
	 * @param ctx
	 *            the parse tree
	 * @return the visitor result
	 */
	T visitStatementSequence(MonkeybrainsParser.StatementSequenceContext ctx);

	/**
	 * Visit a parse tree produced by
	 * {@link MonkeybrainsParser#returnStatement}.
	 * 
	 * @param ctx
	 *            the parse tree
	 * @return the visitor result
	 */
	T visitReturnStatement(MonkeybrainsParser.ReturnStatementContext ctx);

	/**
	 * Visit a parse tree produced by {@link MonkeybrainsParser#tryStatement}.
	 * 
	 * @param ctx
	 *            the parse tree
	 * @return the visitor result
	 */
	T visitTryStatement(MonkeybrainsParser.TryStatementContext ctx);

	/**
	 * Visit a parse tree produced by {@link MonkeybrainsParser#tryBlock}.
	 * 
	 * @param ctx
	 *            the parse tree
	 * @return the visitor result
	 */
	T visitTryBlock(MonkeybrainsParser.TryBlockContext ctx);

	/**
	 * Visit a parse tree produced by
	 * {@link MonkeybrainsParser#catchTypeBlock}.
	 * 
	 * @param ctx
	 *            the parse tree
	 * @return the visitor result
	 */
	T visitCatchTypeBlock(MonkeybrainsParser.CatchTypeBlockContext ctx);

	/**
	 * Visit a parse tree produced by {@link MonkeybrainsParser#catchBlock}.
	 * 
	 * @param ctx
	 *            the parse tree
	 * @return the visitor result
	 */
	T visitCatchBlock(MonkeybrainsParser.CatchBlockContext ctx);

	/**
	 * Visit a parse tree produced by {@link MonkeybrainsParser#finallyBlock}.
	 * 
	 * @param ctx
	 *            the parse tree
	 * @return the visitor result
	 */
	T visitFinallyBlock(MonkeybrainsParser.FinallyBlockContext ctx);

	/**
	 * Visit a parse tree produced by
	 * {@link MonkeybrainsParser#throwStatement}.
	 * 
	 * @param ctx
	 *            the parse tree
	 * @return the visitor result
	 */
	T visitThrowStatement(MonkeybrainsParser.ThrowStatementContext ctx);

	/**
	 * Visit a parse tree produced by {@link MonkeybrainsParser#codeBlock}.
	 * 
	 * @param ctx
	 *            the parse tree
	 * @return the visitor result
	 */
	T visitCodeBlock(MonkeybrainsParser.CodeBlockContext ctx);

	/**
	 * Visit a parse tree produced by {@link MonkeybrainsParser#expression}.
	 * 
	 * @param ctx
	 *            the parse tree
	 * @return the visitor result
	 */
	T visitExpression(MonkeybrainsParser.ExpressionContext ctx);

	/**
	 * Visit a parse tree produced by
	 * {@link MonkeybrainsParser#conditionalExpression}.
	 * 
	 * @param ctx
	 *            the parse tree
	 * @return the visitor result
	 */
	T visitConditionalExpression(
			MonkeybrainsParser.ConditionalExpressionContext ctx);

	/**
	 * Visit a parse tree produced by
	 * {@link MonkeybrainsParser#conditionalOrExpression}.
	 * 
	 * @param ctx
	 *            the parse tree
	 * @return the visitor result
	 */
	T visitConditionalOrExpression(
			MonkeybrainsParser.ConditionalOrExpressionContext ctx);

	/**
	 * Visit a parse tree produced by
	 * {@link MonkeybrainsParser#conditionalAndExpression}.
	 * 
	 * @param ctx
	 *            the parse tree
	 * @return the visitor result
	 */
	T visitConditionalAndExpression(
			MonkeybrainsParser.ConditionalAndExpressionContext ctx);

	/**
	 * Visit a parse tree produced by
	 * {@link MonkeybrainsParser#equalityExpression}.
	 * 
	 * @param ctx
	 *            the parse tree
	 * @return the visitor result
	 */
	T visitEqualityExpression(MonkeybrainsParser.EqualityExpressionContext ctx);

	/**
	 * Visit a parse tree produced by
	 * {@link MonkeybrainsParser#expressionOps}.
	 * 
	 * @param ctx
	 *            the parse tree
	 * @return the visitor result
	 */
	T visitExpressionOps(MonkeybrainsParser.ExpressionOpsContext ctx);

	/**
	 * Visit a parse tree produced by
	 * {@link MonkeybrainsParser#simpleExpression}.
	 * 
	 * @param ctx
	 *            the parse tree
	 * @return the visitor result
	 */
	T visitSimpleExpression(MonkeybrainsParser.SimpleExpressionContext ctx);

	/**
	 * Visit a parse tree produced by
	 * {@link MonkeybrainsParser#simpleExpressionOps}.
	 * 
	 * @param ctx
	 *            the parse tree
	 * @return the visitor result
	 */
	T visitSimpleExpressionOps(MonkeybrainsParser.SimpleExpressionOpsContext ctx);

	/**
	 * Visit a parse tree produced by {@link MonkeybrainsParser#term}.
	 * 
	 * @param ctx
	 *            the parse tree
	 * @return the visitor result
	 */
	T visitTerm(MonkeybrainsParser.TermContext ctx);

	/**
	 * Visit a parse tree produced by {@link MonkeybrainsParser#termOps}.
	 * 
	 * @param ctx
	 *            the parse tree
	 * @return the visitor result
	 */
	T visitTermOps(MonkeybrainsParser.TermOpsContext ctx);

	/**
	 * Visit a parse tree produced by {@link MonkeybrainsParser#factor}.
	 * 
	 * @param ctx
	 *            the parse tree
	 * @return the visitor result
	 */
	T visitFactor(MonkeybrainsParser.FactorContext ctx);

	/**
	 * Visit a parse tree produced by {@link MonkeybrainsParser#primary}.
	 * 
	 * @param ctx
	 *            the parse tree
	 * @return the visitor result
	 */
	T visitPrimary(MonkeybrainsParser.PrimaryContext ctx);

	/**
	 * Visit a parse tree produced by {@link MonkeybrainsParser#literal}.
	 * 
	 * @param ctx
	 *            the parse tree
	 * @return the visitor result
	 */
	T visitLiteral(MonkeybrainsParser.LiteralContext ctx);

	/**
	 * Visit a parse tree produced by {@link MonkeybrainsParser#invocation}.
	 * 
	 * @param ctx
	 *            the parse tree
	 * @return the visitor result
	 */
	T visitInvocation(MonkeybrainsParser.InvocationContext ctx);

	/**
	 * Visit a parse tree produced by {@link MonkeybrainsParser#arrayAccess}.
	 * 
	 * @param ctx
	 *            the parse tree
	 * @return the visitor result
	 */
	T visitArrayAccess(MonkeybrainsParser.ArrayAccessContext ctx);

	/**
	 * Visit a parse tree produced by {@link MonkeybrainsParser#keyValuePair}.
	 * 
	 * @param ctx
	 *            the parse tree
	 * @return the visitor result
	 */
	T visitKeyValuePair(MonkeybrainsParser.KeyValuePairContext ctx);

	/**
	 * Visit a parse tree produced by {@link MonkeybrainsParser#creation}.
	 * 
	 * @param ctx
	 *            the parse tree
	 * @return the visitor result
	 */
	T visitCreation(MonkeybrainsParser.CreationContext ctx);

	/**
	 * Visit a parse tree produced by {@link MonkeybrainsParser#bool}.
	 * 
	 * @param ctx
	 *            the parse tree
	 * @return the visitor result
	 */
	T visitBool(MonkeybrainsParser.BoolContext ctx);

	/**
	 * Visit a parse tree produced by {@link MonkeybrainsParser#nullReference}.
	 * 
	 * @param ctx
	 *            the parse tree
	 * @return the visitor result
	 */
	T visitNullReference(MonkeybrainsParser.NullReferenceContext ctx);

	/**
	 * Visit a parse tree produced by {@link MonkeybrainsParser#string}.
	 * 
	 * @param ctx
	 *            the parse tree
	 * @return the visitor result
	 */
	T visitString(MonkeybrainsParser.StringContext ctx);

	/**
	 * Visit a parse tree produced by {@link MonkeybrainsParser#character}.
	 * 
	 * @param ctx
	 *            the parse tree
	 * @return the visitor result
	 */
	T visitCharacter(MonkeybrainsParser.CharacterContext ctx);

	/**
	 * Visit a parse tree produced by {@link MonkeybrainsParser#number}.
	 * 
	 * @param ctx
	 *            the parse tree
	 * @return the visitor result
	 */
	T visitNumber(MonkeybrainsParser.NumberContext ctx);

	/**
	 * Visit a parse tree produced by {@link MonkeybrainsParser#symbol}.
	 * 
	 * @param ctx
	 *            the parse tree
	 * @return the visitor result
	 */
	T visitSymbol(MonkeybrainsParser.SymbolContext ctx);

	/**
	 * Visit a parse tree produced by {@link MonkeybrainsParser#symbolref}.
	 * 
	 * @param ctx
	 *            the parse tree
	 * @return the visitor result
	 */
	T visitSymbolref(MonkeybrainsParser.SymbolrefContext ctx);

	/**
	 * Visit a parse tree produced by {@link MonkeybrainsParser#symbolrefId}.
	 * 
	 * @param ctx
	 *            the parse tree
	 * @return the visitor result
	 */
	T visitSymbolrefId(MonkeybrainsParser.SymbolrefIdContext ctx);

	/**
	 * Visit a parse tree produced by
	 * {@link MonkeybrainsParser#symbolrefIdArray}.
	 * 
	 * @param ctx
	 *            the parse tree
	 * @return the visitor result
	 */
	T visitSymbolrefIdArray(MonkeybrainsParser.SymbolrefIdArrayContext ctx);

	/**
	 * Visit a parse tree produced by {@link MonkeybrainsParser#sign}.
	 * 
	 * @param ctx
	 *            the parse tree
	 * @return the visitor result
	 */
	T visitSign(MonkeybrainsParser.SignContext ctx);

	/**
	 * Visit a parse tree produced by {@link MonkeybrainsParser#integerLiteral}.
	 * 
	 * @param ctx
	 *            the parse tree
	 * @return the visitor result
	 */
	T visitIntegerLiteral(MonkeybrainsParser.IntegerLiteralContext ctx);

	/**
	 * Visit a parse tree produced by {@link MonkeybrainsParser#floatLiteral}.
	 * 
	 * @param ctx
	 *            the parse tree
	 * @return the visitor result
	 */
	T visitFloatLiteral(MonkeybrainsParser.FloatLiteralContext ctx);
}
