package com.garmin.connectiq.common.antlr.monkeybrains;

import org.antlr.v4.runtime.tree.ParseTreeVisitor;

/**
 * This interface defines a complete generic visitor for a parse tree produced
 * by {@link MonkeyC2020Parser}.
 *
 * @param <T> The return type of the visit operation. Use {@link Void} for
 * operations with no return type.
 */
public interface MonkeyC2020Visitor<T> extends ParseTreeVisitor<T> {
	/**
	 * Visit a parse tree produced by {@link MonkeyC2020Parser#program}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitProgram(MonkeyC2020Parser.ProgramContext ctx);
	/**
	 * Visit a parse tree produced by {@link MonkeyC2020Parser#typedef}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitTypedef(MonkeyC2020Parser.TypedefContext ctx);
	/**
	 * Visit a parse tree produced by {@link MonkeyC2020Parser#typedecl}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitTypedecl(MonkeyC2020Parser.TypedeclContext ctx);
	/**
	 * Visit a parse tree produced by {@link MonkeyC2020Parser#returndecl}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitReturndecl(MonkeyC2020Parser.ReturndeclContext ctx);
	/**
	 * Visit a parse tree produced by {@link MonkeyC2020Parser#typedeclSuffix}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitTypedeclSuffix(MonkeyC2020Parser.TypedeclSuffixContext ctx);
	/**
	 * Visit a parse tree produced by {@link MonkeyC2020Parser#polyType}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitPolyType(MonkeyC2020Parser.PolyTypeContext ctx);
	/**
	 * Visit a parse tree produced by {@link MonkeyC2020Parser#monkeyType}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitMonkeyType(MonkeyC2020Parser.MonkeyTypeContext ctx);
	/**
	 * Visit a parse tree produced by {@link MonkeyC2020Parser#dictionaryType}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitDictionaryType(MonkeyC2020Parser.DictionaryTypeContext ctx);
	/**
	 * Visit a parse tree produced by {@link MonkeyC2020Parser#dictionaryKeyTypePair}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitDictionaryKeyTypePair(MonkeyC2020Parser.DictionaryKeyTypePairContext ctx);
	/**
	 * Visit a parse tree produced by {@link MonkeyC2020Parser#dictionaryKeyType}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitDictionaryKeyType(MonkeyC2020Parser.DictionaryKeyTypeContext ctx);
	/**
	 * Visit a parse tree produced by {@link MonkeyC2020Parser#collectionType}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitCollectionType(MonkeyC2020Parser.CollectionTypeContext ctx);
	/**
	 * Visit a parse tree produced by {@link MonkeyC2020Parser#concreteType}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitConcreteType(MonkeyC2020Parser.ConcreteTypeContext ctx);
	/**
	 * Visit a parse tree produced by {@link MonkeyC2020Parser#interfaceType}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitInterfaceType(MonkeyC2020Parser.InterfaceTypeContext ctx);
	/**
	 * Visit a parse tree produced by {@link MonkeyC2020Parser#interfaceEntry}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitInterfaceEntry(MonkeyC2020Parser.InterfaceEntryContext ctx);
	/**
	 * Visit a parse tree produced by {@link MonkeyC2020Parser#interfaceVarName}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitInterfaceVarName(MonkeyC2020Parser.InterfaceVarNameContext ctx);
	/**
	 * Visit a parse tree produced by {@link MonkeyC2020Parser#methodType}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitMethodType(MonkeyC2020Parser.MethodTypeContext ctx);
	/**
	 * Visit a parse tree produced by {@link MonkeyC2020Parser#tupleType}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitTupleType(MonkeyC2020Parser.TupleTypeContext ctx);
	/**
	 * Visit a parse tree produced by {@link MonkeyC2020Parser#visibilityLevels}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitVisibilityLevels(MonkeyC2020Parser.VisibilityLevelsContext ctx);
	/**
	 * Visit a parse tree produced by {@link MonkeyC2020Parser#annotations}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitAnnotations(MonkeyC2020Parser.AnnotationsContext ctx);
	/**
	 * Visit a parse tree produced by {@link MonkeyC2020Parser#annotation}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitAnnotation(MonkeyC2020Parser.AnnotationContext ctx);
	/**
	 * Visit a parse tree produced by {@link MonkeyC2020Parser#annotationId}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitAnnotationId(MonkeyC2020Parser.AnnotationIdContext ctx);
	/**
	 * Visit a parse tree produced by {@link MonkeyC2020Parser#moduleDeclaration}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitModuleDeclaration(MonkeyC2020Parser.ModuleDeclarationContext ctx);
	/**
	 * Visit a parse tree produced by {@link MonkeyC2020Parser#moduledef}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitModuledef(MonkeyC2020Parser.ModuledefContext ctx);
	/**
	 * Visit a parse tree produced by {@link MonkeyC2020Parser#classDeclaration}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitClassDeclaration(MonkeyC2020Parser.ClassDeclarationContext ctx);
	/**
	 * Visit a parse tree produced by {@link MonkeyC2020Parser#classdef}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitClassdef(MonkeyC2020Parser.ClassdefContext ctx);
	/**
	 * Visit a parse tree produced by {@link MonkeyC2020Parser#extendsId}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitExtendsId(MonkeyC2020Parser.ExtendsIdContext ctx);
	/**
	 * Visit a parse tree produced by {@link MonkeyC2020Parser#enumDeclaration}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitEnumDeclaration(MonkeyC2020Parser.EnumDeclarationContext ctx);
	/**
	 * Visit a parse tree produced by {@link MonkeyC2020Parser#enumdef}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitEnumdef(MonkeyC2020Parser.EnumdefContext ctx);
	/**
	 * Visit a parse tree produced by {@link MonkeyC2020Parser#functiondef}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitFunctiondef(MonkeyC2020Parser.FunctiondefContext ctx);
	/**
	 * Visit a parse tree produced by {@link MonkeyC2020Parser#functionSignature}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitFunctionSignature(MonkeyC2020Parser.FunctionSignatureContext ctx);
	/**
	 * Visit a parse tree produced by {@link MonkeyC2020Parser#functionName}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitFunctionName(MonkeyC2020Parser.FunctionNameContext ctx);
	/**
	 * Visit a parse tree produced by {@link MonkeyC2020Parser#paramDecl}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitParamDecl(MonkeyC2020Parser.ParamDeclContext ctx);
	/**
	 * Visit a parse tree produced by {@link MonkeyC2020Parser#paramDeclPair}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitParamDeclPair(MonkeyC2020Parser.ParamDeclPairContext ctx);
	/**
	 * Visit a parse tree produced by {@link MonkeyC2020Parser#variabledef}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitVariabledef(MonkeyC2020Parser.VariabledefContext ctx);
	/**
	 * Visit a parse tree produced by {@link MonkeyC2020Parser#variabledefPair}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitVariabledefPair(MonkeyC2020Parser.VariabledefPairContext ctx);
	/**
	 * Visit a parse tree produced by {@link MonkeyC2020Parser#variabledefInitializers}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitVariabledefInitializers(MonkeyC2020Parser.VariabledefInitializersContext ctx);
	/**
	 * Visit a parse tree produced by {@link MonkeyC2020Parser#usingdef}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitUsingdef(MonkeyC2020Parser.UsingdefContext ctx);
	/**
	 * Visit a parse tree produced by {@link MonkeyC2020Parser#importdef}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitImportdef(MonkeyC2020Parser.ImportdefContext ctx);
	/**
	 * Visit a parse tree produced by {@link MonkeyC2020Parser#importId}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitImportId(MonkeyC2020Parser.ImportIdContext ctx);
	/**
	 * Visit a parse tree produced by {@link MonkeyC2020Parser#aliasdef}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitAliasdef(MonkeyC2020Parser.AliasdefContext ctx);
	/**
	 * Visit a parse tree produced by {@link MonkeyC2020Parser#selfModuleId}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitSelfModuleId(MonkeyC2020Parser.SelfModuleIdContext ctx);
	/**
	 * Visit a parse tree produced by {@link MonkeyC2020Parser#moduleId}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitModuleId(MonkeyC2020Parser.ModuleIdContext ctx);
	/**
	 * Visit a parse tree produced by {@link MonkeyC2020Parser#statement}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitStatement(MonkeyC2020Parser.StatementContext ctx);
	/**
	 * Visit a parse tree produced by {@link MonkeyC2020Parser#assignment}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitAssignment(MonkeyC2020Parser.AssignmentContext ctx);
	/**
	 * Visit a parse tree produced by {@link MonkeyC2020Parser#assignmentOperator}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitAssignmentOperator(MonkeyC2020Parser.AssignmentOperatorContext ctx);
	/**
	 * Visit a parse tree produced by {@link MonkeyC2020Parser#incrDecr}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitIncrDecr(MonkeyC2020Parser.IncrDecrContext ctx);
	/**
	 * Visit a parse tree produced by {@link MonkeyC2020Parser#lvalue}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitLvalue(MonkeyC2020Parser.LvalueContext ctx);
	/**
	 * Visit a parse tree produced by {@link MonkeyC2020Parser#lvalueExtension}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitLvalueExtension(MonkeyC2020Parser.LvalueExtensionContext ctx);
	/**
	 * Visit a parse tree produced by {@link MonkeyC2020Parser#procedureCall}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitProcedureCall(MonkeyC2020Parser.ProcedureCallContext ctx);
	/**
	 * Visit a parse tree produced by {@link MonkeyC2020Parser#varDeclaration}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitVarDeclaration(MonkeyC2020Parser.VarDeclarationContext ctx);
	/**
	 * Visit a parse tree produced by {@link MonkeyC2020Parser#varDef}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitVarDef(MonkeyC2020Parser.VarDefContext ctx);
	/**
	 * Visit a parse tree produced by {@link MonkeyC2020Parser#ifStatement}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitIfStatement(MonkeyC2020Parser.IfStatementContext ctx);
	/**
	 * Visit a parse tree produced by {@link MonkeyC2020Parser#whileStatement}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitWhileStatement(MonkeyC2020Parser.WhileStatementContext ctx);
	/**
	 * Visit a parse tree produced by {@link MonkeyC2020Parser#doStatement}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitDoStatement(MonkeyC2020Parser.DoStatementContext ctx);
	/**
	 * Visit a parse tree produced by {@link MonkeyC2020Parser#forStatement}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitForStatement(MonkeyC2020Parser.ForStatementContext ctx);
	/**
	 * Visit a parse tree produced by {@link MonkeyC2020Parser#forInitialize}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitForInitialize(MonkeyC2020Parser.ForInitializeContext ctx);
	/**
	 * Visit a parse tree produced by {@link MonkeyC2020Parser#forIncrement}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitForIncrement(MonkeyC2020Parser.ForIncrementContext ctx);
	/**
	 * Visit a parse tree produced by {@link MonkeyC2020Parser#breakStatement}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitBreakStatement(MonkeyC2020Parser.BreakStatementContext ctx);
	/**
	 * Visit a parse tree produced by {@link MonkeyC2020Parser#continueStatement}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitContinueStatement(MonkeyC2020Parser.ContinueStatementContext ctx);
	/**
	 * Visit a parse tree produced by {@link MonkeyC2020Parser#switchStatement}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitSwitchStatement(MonkeyC2020Parser.SwitchStatementContext ctx);
	/**
	 * Visit a parse tree produced by {@link MonkeyC2020Parser#caseStatement}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitCaseStatement(MonkeyC2020Parser.CaseStatementContext ctx);
	/**
	 * Visit a parse tree produced by {@link MonkeyC2020Parser#statementSequenceEntry}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitStatementSequenceEntry(MonkeyC2020Parser.StatementSequenceEntryContext ctx);
	/**
	 * Visit a parse tree produced by {@link MonkeyC2020Parser#statementSequence}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitStatementSequence(MonkeyC2020Parser.StatementSequenceContext ctx);
	/**
	 * Visit a parse tree produced by {@link MonkeyC2020Parser#returnStatement}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitReturnStatement(MonkeyC2020Parser.ReturnStatementContext ctx);
	/**
	 * Visit a parse tree produced by {@link MonkeyC2020Parser#tryStatement}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitTryStatement(MonkeyC2020Parser.TryStatementContext ctx);
	/**
	 * Visit a parse tree produced by {@link MonkeyC2020Parser#tryBlock}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitTryBlock(MonkeyC2020Parser.TryBlockContext ctx);
	/**
	 * Visit a parse tree produced by {@link MonkeyC2020Parser#catchTypeBlock}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitCatchTypeBlock(MonkeyC2020Parser.CatchTypeBlockContext ctx);
	/**
	 * Visit a parse tree produced by {@link MonkeyC2020Parser#exceptionId}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitExceptionId(MonkeyC2020Parser.ExceptionIdContext ctx);
	/**
	 * Visit a parse tree produced by {@link MonkeyC2020Parser#catchBlock}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitCatchBlock(MonkeyC2020Parser.CatchBlockContext ctx);
	/**
	 * Visit a parse tree produced by {@link MonkeyC2020Parser#finallyBlock}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitFinallyBlock(MonkeyC2020Parser.FinallyBlockContext ctx);
	/**
	 * Visit a parse tree produced by {@link MonkeyC2020Parser#throwStatement}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitThrowStatement(MonkeyC2020Parser.ThrowStatementContext ctx);
	/**
	 * Visit a parse tree produced by {@link MonkeyC2020Parser#codeBlock}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitCodeBlock(MonkeyC2020Parser.CodeBlockContext ctx);
	/**
	 * Visit a parse tree produced by {@link MonkeyC2020Parser#expression}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitExpression(MonkeyC2020Parser.ExpressionContext ctx);
	/**
	 * Visit a parse tree produced by {@link MonkeyC2020Parser#ternaryExpressionRest}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitTernaryExpressionRest(MonkeyC2020Parser.TernaryExpressionRestContext ctx);
	/**
	 * Visit a parse tree produced by {@link MonkeyC2020Parser#orOps}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitOrOps(MonkeyC2020Parser.OrOpsContext ctx);
	/**
	 * Visit a parse tree produced by {@link MonkeyC2020Parser#andOps}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitAndOps(MonkeyC2020Parser.AndOpsContext ctx);
	/**
	 * Visit a parse tree produced by {@link MonkeyC2020Parser#expressionOps}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitExpressionOps(MonkeyC2020Parser.ExpressionOpsContext ctx);
	/**
	 * Visit a parse tree produced by {@link MonkeyC2020Parser#simpleExpressionOps}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitSimpleExpressionOps(MonkeyC2020Parser.SimpleExpressionOpsContext ctx);
	/**
	 * Visit a parse tree produced by {@link MonkeyC2020Parser#termOps}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitTermOps(MonkeyC2020Parser.TermOpsContext ctx);
	/**
	 * Visit a parse tree produced by {@link MonkeyC2020Parser#factor}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitFactor(MonkeyC2020Parser.FactorContext ctx);
	/**
	 * Visit a parse tree produced by {@link MonkeyC2020Parser#factorPrefix}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitFactorPrefix(MonkeyC2020Parser.FactorPrefixContext ctx);
	/**
	 * Visit a parse tree produced by {@link MonkeyC2020Parser#primary}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitPrimary(MonkeyC2020Parser.PrimaryContext ctx);
	/**
	 * Visit a parse tree produced by {@link MonkeyC2020Parser#primaryFirst}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitPrimaryFirst(MonkeyC2020Parser.PrimaryFirstContext ctx);
	/**
	 * Visit a parse tree produced by {@link MonkeyC2020Parser#primarySuffix}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitPrimarySuffix(MonkeyC2020Parser.PrimarySuffixContext ctx);
	/**
	 * Visit a parse tree produced by {@link MonkeyC2020Parser#literal}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitLiteral(MonkeyC2020Parser.LiteralContext ctx);
	/**
	 * Visit a parse tree produced by {@link MonkeyC2020Parser#self}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitSelf(MonkeyC2020Parser.SelfContext ctx);
	/**
	 * Visit a parse tree produced by {@link MonkeyC2020Parser#invocation}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitInvocation(MonkeyC2020Parser.InvocationContext ctx);
	/**
	 * Visit a parse tree produced by {@link MonkeyC2020Parser#arrayAccess}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitArrayAccess(MonkeyC2020Parser.ArrayAccessContext ctx);
	/**
	 * Visit a parse tree produced by {@link MonkeyC2020Parser#keyValuePair}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitKeyValuePair(MonkeyC2020Parser.KeyValuePairContext ctx);
	/**
	 * Visit a parse tree produced by {@link MonkeyC2020Parser#creation}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitCreation(MonkeyC2020Parser.CreationContext ctx);
	/**
	 * Visit a parse tree produced by {@link MonkeyC2020Parser#objectCreation}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitObjectCreation(MonkeyC2020Parser.ObjectCreationContext ctx);
	/**
	 * Visit a parse tree produced by {@link MonkeyC2020Parser#bool}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitBool(MonkeyC2020Parser.BoolContext ctx);
	/**
	 * Visit a parse tree produced by {@link MonkeyC2020Parser#nullReference}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitNullReference(MonkeyC2020Parser.NullReferenceContext ctx);
	/**
	 * Visit a parse tree produced by {@link MonkeyC2020Parser#string}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitString(MonkeyC2020Parser.StringContext ctx);
	/**
	 * Visit a parse tree produced by {@link MonkeyC2020Parser#character}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitCharacter(MonkeyC2020Parser.CharacterContext ctx);
	/**
	 * Visit a parse tree produced by {@link MonkeyC2020Parser#number}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitNumber(MonkeyC2020Parser.NumberContext ctx);
	/**
	 * Visit a parse tree produced by {@link MonkeyC2020Parser#symbol}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitSymbol(MonkeyC2020Parser.SymbolContext ctx);
	/**
	 * Visit a parse tree produced by {@link MonkeyC2020Parser#symbolOrKeyword}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitSymbolOrKeyword(MonkeyC2020Parser.SymbolOrKeywordContext ctx);
	/**
	 * Visit a parse tree produced by {@link MonkeyC2020Parser#symbolConstant}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitSymbolConstant(MonkeyC2020Parser.SymbolConstantContext ctx);
	/**
	 * Visit a parse tree produced by {@link MonkeyC2020Parser#symbolConstantId}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitSymbolConstantId(MonkeyC2020Parser.SymbolConstantIdContext ctx);
	/**
	 * Visit a parse tree produced by {@link MonkeyC2020Parser#symbolDeclaration}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitSymbolDeclaration(MonkeyC2020Parser.SymbolDeclarationContext ctx);
	/**
	 * Visit a parse tree produced by {@link MonkeyC2020Parser#localSymbolDeclaration}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitLocalSymbolDeclaration(MonkeyC2020Parser.LocalSymbolDeclarationContext ctx);
	/**
	 * Visit a parse tree produced by {@link MonkeyC2020Parser#symbolReference}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitSymbolReference(MonkeyC2020Parser.SymbolReferenceContext ctx);
	/**
	 * Visit a parse tree produced by {@link MonkeyC2020Parser#symbolrefId}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitSymbolrefId(MonkeyC2020Parser.SymbolrefIdContext ctx);
	/**
	 * Visit a parse tree produced by {@link MonkeyC2020Parser#symbolrefIdArray}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitSymbolrefIdArray(MonkeyC2020Parser.SymbolrefIdArrayContext ctx);
	/**
	 * Visit a parse tree produced by {@link MonkeyC2020Parser#sign}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitSign(MonkeyC2020Parser.SignContext ctx);
	/**
	 * Visit a parse tree produced by {@link MonkeyC2020Parser#integerLiteral}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitIntegerLiteral(MonkeyC2020Parser.IntegerLiteralContext ctx);
	/**
	 * Visit a parse tree produced by {@link MonkeyC2020Parser#floatLiteral}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitFloatLiteral(MonkeyC2020Parser.FloatLiteralContext ctx);
	/**
	 * Visit a parse tree produced by {@link MonkeyC2020Parser#keywords}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitKeywords(MonkeyC2020Parser.KeywordsContext ctx);
}
