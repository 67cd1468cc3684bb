package com.garmin.connectiq.common.antlr.monkeybrains;

import org.antlr.v4.runtime.tree.ParseTreeListener;

/**
 * This interface defines a complete listener for a parse tree produced by
 * {@link MonkeybrainsParser}.
 */
public interface MonkeybrainsListener extends ParseTreeListener {
	/**
	 * Enter a parse tree produced by {@link MonkeybrainsParser#program}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterProgram(MonkeybrainsParser.ProgramContext ctx);

	/**
	 * Exit a parse tree produced by {@link MonkeybrainsParser#program}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitProgram(MonkeybrainsParser.ProgramContext ctx);

	/**
	 * Enter a parse tree produced by {@link MonkeybrainsParser#typedef}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterTypedef(MonkeybrainsParser.TypedefContext ctx);

	/**
	 * Exit a parse tree produced by {@link MonkeybrainsParser#typedef}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitTypedef(MonkeybrainsParser.TypedefContext ctx);

	/**
	 * Enter a parse tree produced by {@link MonkeybrainsParser#typedecl}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterTypedecl(MonkeybrainsParser.TypedeclContext ctx);

	/**
	 * Exit a parse tree produced by {@link MonkeybrainsParser#typedecl}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitTypedecl(MonkeybrainsParser.TypedeclContext ctx);

	/**
	 * Enter a parse tree produced by {@link MonkeybrainsParser#returndecl}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterReturndecl(MonkeybrainsParser.ReturndeclContext ctx);

	/**
	 * Exit a parse tree produced by {@link MonkeybrainsParser#returndecl}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitReturndecl(MonkeybrainsParser.ReturndeclContext ctx);

	/**
	 * Enter a parse tree produced by {@link MonkeybrainsParser#typedeclSuffix}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterTypedeclSuffix(MonkeybrainsParser.TypedeclSuffixContext ctx);

	/**
	 * Exit a parse tree produced by {@link MonkeybrainsParser#typedeclSuffix}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitTypedeclSuffix(MonkeybrainsParser.TypedeclSuffixContext ctx);

	/**
	 * Enter a parse tree produced by {@link MonkeybrainsParser#polyType}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterPolyType(MonkeybrainsParser.PolyTypeContext ctx);

	/**
	 * Exit a parse tree produced by {@link MonkeybrainsParser#polyType}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitPolyType(MonkeybrainsParser.PolyTypeContext ctx);

	/**
	 * Enter a parse tree produced by {@link MonkeybrainsParser#monkeyType}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterMonkeyType(MonkeybrainsParser.MonkeyTypeContext ctx);

	/**
	 * Exit a parse tree produced by {@link MonkeybrainsParser#monkeyType}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitMonkeyType(MonkeybrainsParser.MonkeyTypeContext ctx);

	/**
	 * Enter a parse tree produced by
	 * {@link MonkeybrainsParser#dictionaryType}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterDictionaryType(MonkeybrainsParser.DictionaryTypeContext ctx);

	/**
	 * Exit a parse tree produced by {@link MonkeybrainsParser#dictionaryType}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitDictionaryType(MonkeybrainsParser.DictionaryTypeContext ctx);

	/**
	 * Enter a parse tree produced by
	 * {@link MonkeybrainsParser#dictionaryKeyTypePair}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterDictionaryKeyTypePair(
			MonkeybrainsParser.DictionaryKeyTypePairContext ctx);

	/**
	 * Exit a parse tree produced by
	 * {@link MonkeybrainsParser#dictionaryKeyTypePair}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitDictionaryKeyTypePair(
			MonkeybrainsParser.DictionaryKeyTypePairContext ctx);

	/**
	 * Enter a parse tree produced by
	 * {@link MonkeybrainsParser#collectionType}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterCollectionType(MonkeybrainsParser.CollectionTypeContext ctx);

	/**
	 * Exit a parse tree produced by
	 * {@link MonkeybrainsParser#collectionType}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitCollectionType(MonkeybrainsParser.CollectionTypeContext ctx);

	/**
	 * Enter a parse tree produced by
	 * {@link MonkeybrainsParser#concreteType}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterConcreteType(MonkeybrainsParser.ConcreteTypeContext ctx);

	/**
	 * Exit a parse tree produced by {@link MonkeybrainsParser#concreteType}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitConcreteType(MonkeybrainsParser.ConcreteTypeContext ctx);

	/**
	 * Enter a parse tree produced by
	 * {@link MonkeybrainsParser#interfaceType}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterInterfaceType(MonkeybrainsParser.InterfaceTypeContext ctx);

	/**
	 * Exit a parse tree produced by
	 * {@link MonkeybrainsParser#interfaceType}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitInterfaceType(MonkeybrainsParser.InterfaceTypeContext ctx);

	/**
	 * Enter a parse tree produced by
	 * {@link MonkeybrainsParser#interfaceEntry}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterInterfaceEntry(MonkeybrainsParser.InterfaceEntryContext ctx);

	/**
	 * Exit a parse tree produced by {@link MonkeybrainsParser#interfaceEntry}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitInterfaceEntry(MonkeybrainsParser.InterfaceEntryContext ctx);

	/**
	 * Enter a parse tree produced by {@link MonkeybrainsParser#methodType}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterMethodType(MonkeybrainsParser.MethodTypeContext ctx);

	/**
	 * Exit a parse tree produced by {@link MonkeybrainsParser#methodType}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitMethodType(MonkeybrainsParser.MethodTypeContext ctx);

	/**
	 * Enter a parse tree produced by
	 * {@link MonkeybrainsParser#visibilityLevels}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterVisibilityLevels(MonkeybrainsParser.VisibilityLevelsContext ctx);

	/**
	 * Exit a parse tree produced by
	 * {@link MonkeybrainsParser#visibilityLevels}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitVisibilityLevels(MonkeybrainsParser.VisibilityLevelsContext ctx);

	/**
	 * Enter a parse tree produced by {@link MonkeybrainsParser#annotations}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterAnnotations(MonkeybrainsParser.AnnotationsContext ctx);

	/**
	 * Exit a parse tree produced by {@link MonkeybrainsParser#annotations}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitAnnotations(MonkeybrainsParser.AnnotationsContext ctx);

	/**
	 * Enter a parse tree produced by
	 * {@link MonkeybrainsParser#moduleDeclaration}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterModuleDeclaration(MonkeybrainsParser.ModuleDeclarationContext ctx);

	/**
	 * Exit a parse tree produced by
	 * {@link MonkeybrainsParser#moduleDeclaration}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitModuleDeclaration(MonkeybrainsParser.ModuleDeclarationContext ctx);

	/**
	 * Enter a parse tree produced by {@link MonkeybrainsParser#moduledef}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterModuledef(MonkeybrainsParser.ModuledefContext ctx);

	/**
	 * Exit a parse tree produced by {@link MonkeybrainsParser#moduledef}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitModuledef(MonkeybrainsParser.ModuledefContext ctx);

	/**
	 * Enter a parse tree produced by
	 * {@link MonkeybrainsParser#classDeclaration}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterClassDeclaration(MonkeybrainsParser.ClassDeclarationContext ctx);

	/**
	 * Exit a parse tree produced by
	 * {@link MonkeybrainsParser#classDeclaration}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitClassDeclaration(MonkeybrainsParser.ClassDeclarationContext ctx);

	/**
	 * Enter a parse tree produced by {@link MonkeybrainsParser#classdef}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterClassdef(MonkeybrainsParser.ClassdefContext ctx);

	/**
	 * Exit a parse tree produced by {@link MonkeybrainsParser#classdef}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitClassdef(MonkeybrainsParser.ClassdefContext ctx);

	/**
	 * Enter a parse tree produced by
	 * {@link MonkeybrainsParser#enumDeclaration}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterEnumDeclaration(MonkeybrainsParser.EnumDeclarationContext ctx);

	/**
	 * Exit a parse tree produced by
	 * {@link MonkeybrainsParser#enumDeclaration}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitEnumDeclaration(MonkeybrainsParser.EnumDeclarationContext ctx);

	/**
	 * Enter a parse tree produced by {@link MonkeybrainsParser#enumdef}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterEnumdef(MonkeybrainsParser.EnumdefContext ctx);

	/**
	 * Exit a parse tree produced by {@link MonkeybrainsParser#enumdef}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitEnumdef(MonkeybrainsParser.EnumdefContext ctx);

	/**
	 * Enter a parse tree produced by {@link MonkeybrainsParser#functiondef}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterFunctiondef(MonkeybrainsParser.FunctiondefContext ctx);

	/**
	 * Exit a parse tree produced by {@link MonkeybrainsParser#functiondef}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitFunctiondef(MonkeybrainsParser.FunctiondefContext ctx);

	/**
	 * Enter a parse tree produced by
	 * {@link MonkeybrainsParser#functionSignature}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterFunctionSignature(MonkeybrainsParser.FunctionSignatureContext ctx);

	/**
	 * Exit a parse tree produced by
	 * {@link MonkeybrainsParser#functionSignature}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitFunctionSignature(MonkeybrainsParser.FunctionSignatureContext ctx);

	/**
	 * Enter a parse tree produced by {@link MonkeybrainsParser#paramDecl}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterParamDecl(MonkeybrainsParser.ParamDeclContext ctx);

	/**
	 * Exit a parse tree produced by {@link MonkeybrainsParser#paramDecl}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitParamDecl(MonkeybrainsParser.ParamDeclContext ctx);

	/**
	 * Enter a parse tree produced by {@link MonkeybrainsParser#paramDeclPair}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterParamDeclPair(MonkeybrainsParser.ParamDeclPairContext ctx);

	/**
	 * Exit a parse tree produced by {@link MonkeybrainsParser#paramDeclPair}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitParamDeclPair(MonkeybrainsParser.ParamDeclPairContext ctx);

	/**
	 * Enter a parse tree produced by {@link MonkeybrainsParser#variabledef}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterVariabledef(MonkeybrainsParser.VariabledefContext ctx);

	/**
	 * Exit a parse tree produced by {@link MonkeybrainsParser#variabledef}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitVariabledef(MonkeybrainsParser.VariabledefContext ctx);

	/**
	 * Enter a parse tree produced by
	 * {@link MonkeybrainsParser#variabledefPair}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterVariabledefPair(MonkeybrainsParser.VariabledefPairContext ctx);

	/**
	 * Exit a parse tree produced by
	 * {@link MonkeybrainsParser#variabledefPair}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitVariabledefPair(MonkeybrainsParser.VariabledefPairContext ctx);

	/**
	 * Enter a parse tree produced by
	 * {@link MonkeybrainsParser#variabledefInitializers}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterVariabledefInitializers(
			MonkeybrainsParser.VariabledefInitializersContext ctx);

	/**
	 * Exit a parse tree produced by
	 * {@link MonkeybrainsParser#variabledefInitializers}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitVariabledefInitializers(
			MonkeybrainsParser.VariabledefInitializersContext ctx);

	/**
	 * Enter a parse tree produced by {@link MonkeybrainsParser#usingdef}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterUsingdef(MonkeybrainsParser.UsingdefContext ctx);

	/**
	 * Exit a parse tree produced by {@link MonkeybrainsParser#usingdef}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitUsingdef(MonkeybrainsParser.UsingdefContext ctx);

	/**
	 * Enter a parse tree produced by {@link MonkeybrainsParser#importdef}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterImportdef(MonkeybrainsParser.ImportdefContext ctx);

	/**
	 * Exit a parse tree produced by {@link MonkeybrainsParser#importdef}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitImportdef(MonkeybrainsParser.ImportdefContext ctx);

	/**
	 * Enter a parse tree produced by {@link MonkeybrainsParser#aliasdef}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterAliasdef(MonkeybrainsParser.AliasdefContext ctx);

	/**
	 * Exit a parse tree produced by {@link MonkeybrainsParser#aliasdef}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitAliasdef(MonkeybrainsParser.AliasdefContext ctx);

	/**
	 * Enter a parse tree produced by {@link MonkeybrainsParser#moduleId}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterModuleId(MonkeybrainsParser.ModuleIdContext ctx);

	/**
	 * Exit a parse tree produced by {@link MonkeybrainsParser#moduleId}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitModuleId(MonkeybrainsParser.ModuleIdContext ctx);

	/**
	 * Enter a parse tree produced by {@link MonkeybrainsParser#statement}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterStatement(MonkeybrainsParser.StatementContext ctx);

	/**
	 * Exit a parse tree produced by {@link MonkeybrainsParser#statement}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitStatement(MonkeybrainsParser.StatementContext ctx);

	/**
	 * Enter a parse tree produced by {@link MonkeybrainsParser#assignment}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterAssignment(MonkeybrainsParser.AssignmentContext ctx);

	/**
	 * Exit a parse tree produced by {@link MonkeybrainsParser#assignment}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitAssignment(MonkeybrainsParser.AssignmentContext ctx);

	/**
	 * Enter a parse tree produced by
	 * {@link MonkeybrainsParser#assignmentOperator}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterAssignmentOperator(
			MonkeybrainsParser.AssignmentOperatorContext ctx);

	/**
	 * Exit a parse tree produced by
	 * {@link MonkeybrainsParser#assignmentOperator}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitAssignmentOperator(
			MonkeybrainsParser.AssignmentOperatorContext ctx);

	/**
	 * Enter a parse tree produced by {@link MonkeybrainsParser#incrDecr}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterIncrDecr(MonkeybrainsParser.IncrDecrContext ctx);

	/**
	 * Exit a parse tree produced by {@link MonkeybrainsParser#incrDecr}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitIncrDecr(MonkeybrainsParser.IncrDecrContext ctx);

	/**
	 * Enter a parse tree produced by {@link MonkeybrainsParser#lvalue}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterLvalue(MonkeybrainsParser.LvalueContext ctx);

	/**
	 * Exit a parse tree produced by {@link MonkeybrainsParser#lvalue}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitLvalue(MonkeybrainsParser.LvalueContext ctx);

	/**
	 * Enter a parse tree produced by
	 * {@link MonkeybrainsParser#lvalueExtension}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterLvalueExtension(MonkeybrainsParser.LvalueExtensionContext ctx);

	/**
	 * Exit a parse tree produced by
	 * {@link MonkeybrainsParser#lvalueExtension}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitLvalueExtension(MonkeybrainsParser.LvalueExtensionContext ctx);

	/**
	 * Enter a parse tree produced by {@link MonkeybrainsParser#procedureCall}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterProcedureCall(MonkeybrainsParser.ProcedureCallContext ctx);

	/**
	 * Exit a parse tree produced by {@link MonkeybrainsParser#procedureCall}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitProcedureCall(MonkeybrainsParser.ProcedureCallContext ctx);

	/**
	 * Enter a parse tree produced by
	 * {@link MonkeybrainsParser#varDeclaration}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterVarDeclaration(MonkeybrainsParser.VarDeclarationContext ctx);

	/**
	 * Exit a parse tree produced by {@link MonkeybrainsParser#varDeclaration}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitVarDeclaration(MonkeybrainsParser.VarDeclarationContext ctx);

	/**
	 * Enter a parse tree produced by {@link MonkeybrainsParser#varDef}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterVarDef(MonkeybrainsParser.VarDefContext ctx);

	/**
	 * Exit a parse tree produced by {@link MonkeybrainsParser#varDef}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitVarDef(MonkeybrainsParser.VarDefContext ctx);

	/**
	 * Enter a parse tree produced by {@link MonkeybrainsParser#ifStatement}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterIfStatement(MonkeybrainsParser.IfStatementContext ctx);

	/**
	 * Exit a parse tree produced by {@link MonkeybrainsParser#ifStatement}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitIfStatement(MonkeybrainsParser.IfStatementContext ctx);

	/**
	 * Enter a parse tree produced by {@link MonkeybrainsParser#whileStatement}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterWhileStatement(MonkeybrainsParser.WhileStatementContext ctx);

	/**
	 * Exit a parse tree produced by {@link MonkeybrainsParser#whileStatement}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitWhileStatement(MonkeybrainsParser.WhileStatementContext ctx);

	/**
	 * Enter a parse tree produced by {@link MonkeybrainsParser#doStatement}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterDoStatement(MonkeybrainsParser.DoStatementContext ctx);

	/**
	 * Exit a parse tree produced by {@link MonkeybrainsParser#doStatement}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitDoStatement(MonkeybrainsParser.DoStatementContext ctx);

	/**
	 * Enter a parse tree produced by {@link MonkeybrainsParser#forStatement}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterForStatement(MonkeybrainsParser.ForStatementContext ctx);

	/**
	 * Exit a parse tree produced by {@link MonkeybrainsParser#forStatement}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitForStatement(MonkeybrainsParser.ForStatementContext ctx);

	/**
	 * Enter a parse tree produced by
	 * {@link MonkeybrainsParser#forInitialize}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterForInitialize(MonkeybrainsParser.ForInitializeContext ctx);

	/**
	 * Exit a parse tree produced by
	 * {@link MonkeybrainsParser#forInitialize}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitForInitialize(MonkeybrainsParser.ForInitializeContext ctx);

	/**
	 * Enter a parse tree produced by {@link MonkeybrainsParser#forIncrement}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterForIncrement(MonkeybrainsParser.ForIncrementContext ctx);

	/**
	 * Exit a parse tree produced by {@link MonkeybrainsParser#forIncrement}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitForIncrement(MonkeybrainsParser.ForIncrementContext ctx);

	/**
	 * Enter a parse tree produced by
	 * {@link MonkeybrainsParser#breakStatement}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterBreakStatement(MonkeybrainsParser.BreakStatementContext ctx);

	/**
	 * Exit a parse tree produced by
	 * {@link MonkeybrainsParser#breakStatement}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitBreakStatement(MonkeybrainsParser.BreakStatementContext ctx);

	/**
	 * Enter a parse tree produced by
	 * {@link MonkeybrainsParser#continueStatement}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterContinueStatement(
			MonkeybrainsParser.ContinueStatementContext ctx);

	/**
	 * Exit a parse tree produced by
	 * {@link MonkeybrainsParser#continueStatement}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitContinueStatement(MonkeybrainsParser.ContinueStatementContext ctx);

	/**
	 * Enter a parse tree produced by
	 * {@link MonkeybrainsParser#switchStatement}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterSwitchStatement(MonkeybrainsParser.SwitchStatementContext ctx);

	/**
	 * Exit a parse tree produced by
	 * {@link MonkeybrainsParser#switchStatement}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitSwitchStatement(MonkeybrainsParser.SwitchStatementContext ctx);

	/**
	 * Enter a parse tree produced by {@link MonkeybrainsParser#caseStatement}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterCaseStatement(MonkeybrainsParser.CaseStatementContext ctx);

	/**
	 * Exit a parse tree produced by {@link MonkeybrainsParser#caseStatement}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitCaseStatement(MonkeybrainsParser.CaseStatementContext ctx);

	/**
	 * Enter a parse tree produced by
	 * {@link MonkeybrainsParser#statementSequenceEntry}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterStatementSequenceEntry(
			MonkeybrainsParser.StatementSequenceEntryContext ctx);

	/**
	 * Exit a parse tree produced by
	 * {@link MonkeybrainsParser#statementSequenceEntry}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitStatementSequenceEntry(
			MonkeybrainsParser.StatementSequenceEntryContext ctx);

	/**
	 * Enter a parse tree produced by
	 * {@link MonkeybrainsParser#statementSequence}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterStatementSequence(
			MonkeybrainsParser.StatementSequenceContext ctx);

	/**
	 * Exit a parse tree produced by
	 * {@link MonkeybrainsParser#statementSequence}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitStatementSequence(MonkeybrainsParser.StatementSequenceContext ctx);

	/**
	 * Enter a parse tree produced by
	 * {@link MonkeybrainsParser#returnStatement}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterReturnStatement(MonkeybrainsParser.ReturnStatementContext ctx);

	/**
	 * Exit a parse tree produced by
	 * {@link MonkeybrainsParser#returnStatement}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitReturnStatement(MonkeybrainsParser.ReturnStatementContext ctx);

	/**
	 * Enter a parse tree produced by {@link MonkeybrainsParser#tryStatement}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterTryStatement(MonkeybrainsParser.TryStatementContext ctx);

	/**
	 * Exit a parse tree produced by {@link MonkeybrainsParser#tryStatement}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitTryStatement(MonkeybrainsParser.TryStatementContext ctx);

	/**
	 * Enter a parse tree produced by {@link MonkeybrainsParser#tryBlock}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterTryBlock(MonkeybrainsParser.TryBlockContext ctx);

	/**
	 * Exit a parse tree produced by {@link MonkeybrainsParser#tryBlock}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitTryBlock(MonkeybrainsParser.TryBlockContext ctx);

	/**
	 * Enter a parse tree produced by
	 * {@link MonkeybrainsParser#catchTypeBlock}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterCatchTypeBlock(MonkeybrainsParser.CatchTypeBlockContext ctx);

	/**
	 * Exit a parse tree produced by
	 * {@link MonkeybrainsParser#catchTypeBlock}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitCatchTypeBlock(MonkeybrainsParser.CatchTypeBlockContext ctx);

	/**
	 * Enter a parse tree produced by {@link MonkeybrainsParser#catchBlock}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterCatchBlock(MonkeybrainsParser.CatchBlockContext ctx);

	/**
	 * Exit a parse tree produced by {@link MonkeybrainsParser#catchBlock}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitCatchBlock(MonkeybrainsParser.CatchBlockContext ctx);

	/**
	 * Enter a parse tree produced by {@link MonkeybrainsParser#finallyBlock}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterFinallyBlock(MonkeybrainsParser.FinallyBlockContext ctx);

	/**
	 * Exit a parse tree produced by {@link MonkeybrainsParser#finallyBlock}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitFinallyBlock(MonkeybrainsParser.FinallyBlockContext ctx);

	/**
	 * Enter a parse tree produced by
	 * {@link MonkeybrainsParser#throwStatement}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterThrowStatement(MonkeybrainsParser.ThrowStatementContext ctx);

	/**
	 * Exit a parse tree produced by
	 * {@link MonkeybrainsParser#throwStatement}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitThrowStatement(MonkeybrainsParser.ThrowStatementContext ctx);

	/**
	 * Enter a parse tree produced by {@link MonkeybrainsParser#codeBlock}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterCodeBlock(MonkeybrainsParser.CodeBlockContext ctx);

	/**
	 * Exit a parse tree produced by {@link MonkeybrainsParser#codeBlock}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitCodeBlock(MonkeybrainsParser.CodeBlockContext ctx);

	/**
	 * Enter a parse tree produced by {@link MonkeybrainsParser#expression}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterExpression(MonkeybrainsParser.ExpressionContext ctx);

	/**
	 * Exit a parse tree produced by {@link MonkeybrainsParser#expression}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitExpression(MonkeybrainsParser.ExpressionContext ctx);

	/**
	 * Enter a parse tree produced by
	 * {@link MonkeybrainsParser#conditionalExpression}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterConditionalExpression(
			MonkeybrainsParser.ConditionalExpressionContext ctx);

	/**
	 * Exit a parse tree produced by
	 * {@link MonkeybrainsParser#conditionalExpression}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitConditionalExpression(
			MonkeybrainsParser.ConditionalExpressionContext ctx);

	/**
	 * Enter a parse tree produced by
	 * {@link MonkeybrainsParser#conditionalOrExpression}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterConditionalOrExpression(
			MonkeybrainsParser.ConditionalOrExpressionContext ctx);

	/**
	 * Exit a parse tree produced by
	 * {@link MonkeybrainsParser#conditionalOrExpression}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitConditionalOrExpression(
			MonkeybrainsParser.ConditionalOrExpressionContext ctx);

	/**
	 * Enter a parse tree produced by
	 * {@link MonkeybrainsParser#conditionalAndExpression}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterConditionalAndExpression(
			MonkeybrainsParser.ConditionalAndExpressionContext ctx);

	/**
	 * Exit a parse tree produced by
	 * {@link MonkeybrainsParser#conditionalAndExpression}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitConditionalAndExpression(
			MonkeybrainsParser.ConditionalAndExpressionContext ctx);

	/**
	 * Enter a parse tree produced by
	 * {@link MonkeybrainsParser#equalityExpression}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterEqualityExpression(
			MonkeybrainsParser.EqualityExpressionContext ctx);

	/**
	 * Exit a parse tree produced by
	 * {@link MonkeybrainsParser#equalityExpression}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitEqualityExpression(
			MonkeybrainsParser.EqualityExpressionContext ctx);

	/**
	 * Enter a parse tree produced by
	 * {@link MonkeybrainsParser#expressionOps}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterExpressionOps(MonkeybrainsParser.ExpressionOpsContext ctx);

	/**
	 * Exit a parse tree produced by {@link MonkeybrainsParser#expressionOps}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitExpressionOps(MonkeybrainsParser.ExpressionOpsContext ctx);

	/**
	 * Enter a parse tree produced by
	 * {@link MonkeybrainsParser#simpleExpression}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterSimpleExpression(MonkeybrainsParser.SimpleExpressionContext ctx);

	/**
	 * Exit a parse tree produced by
	 * {@link MonkeybrainsParser#simpleExpression}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitSimpleExpression(MonkeybrainsParser.SimpleExpressionContext ctx);

	/**
	 * Enter a parse tree produced by
	 * {@link MonkeybrainsParser#simpleExpressionOps}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterSimpleExpressionOps(
			MonkeybrainsParser.SimpleExpressionOpsContext ctx);

	/**
	 * Exit a parse tree produced by
	 * {@link MonkeybrainsParser#simpleExpressionOps}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitSimpleExpressionOps(
			MonkeybrainsParser.SimpleExpressionOpsContext ctx);

	/**
	 * Enter a parse tree produced by {@link MonkeybrainsParser#term}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterTerm(MonkeybrainsParser.TermContext ctx);

	/**
	 * Exit a parse tree produced by {@link MonkeybrainsParser#term}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitTerm(MonkeybrainsParser.TermContext ctx);

	/**
	 * Enter a parse tree produced by {@link MonkeybrainsParser#termOps}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterTermOps(MonkeybrainsParser.TermOpsContext ctx);

	/**
	 * Exit a parse tree produced by {@link MonkeybrainsParser#termOps}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitTermOps(MonkeybrainsParser.TermOpsContext ctx);

	/**
	 * Enter a parse tree produced by {@link MonkeybrainsParser#factor}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterFactor(MonkeybrainsParser.FactorContext ctx);

	/**
	 * Exit a parse tree produced by {@link MonkeybrainsParser#factor}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitFactor(MonkeybrainsParser.FactorContext ctx);

	/**
	 * Enter a parse tree produced by {@link MonkeybrainsParser#primary}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterPrimary(MonkeybrainsParser.PrimaryContext ctx);

	/**
	 * Exit a parse tree produced by {@link MonkeybrainsParser#primary}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitPrimary(MonkeybrainsParser.PrimaryContext ctx);

	/**
	 * Enter a parse tree produced by {@link MonkeybrainsParser#literal}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterLiteral(MonkeybrainsParser.LiteralContext ctx);

	/**
	 * Exit a parse tree produced by {@link MonkeybrainsParser#literal}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitLiteral(MonkeybrainsParser.LiteralContext ctx);

	/**
	 * Enter a parse tree produced by {@link MonkeybrainsParser#invocation}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterInvocation(MonkeybrainsParser.InvocationContext ctx);

	/**
	 * Exit a parse tree produced by {@link MonkeybrainsParser#invocation}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitInvocation(MonkeybrainsParser.InvocationContext ctx);

	/**
	 * Enter a parse tree produced by {@link MonkeybrainsParser#arrayAccess}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterArrayAccess(MonkeybrainsParser.ArrayAccessContext ctx);

	/**
	 * Exit a parse tree produced by {@link MonkeybrainsParser#arrayAccess}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitArrayAccess(MonkeybrainsParser.ArrayAccessContext ctx);

	/**
	 * Enter a parse tree produced by {@link MonkeybrainsParser#keyValuePair}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterKeyValuePair(MonkeybrainsParser.KeyValuePairContext ctx);

	/**
	 * Exit a parse tree produced by {@link MonkeybrainsParser#keyValuePair}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitKeyValuePair(MonkeybrainsParser.KeyValuePairContext ctx);

	/**
	 * Enter a parse tree produced by {@link MonkeybrainsParser#creation}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterCreation(MonkeybrainsParser.CreationContext ctx);

	/**
	 * Exit a parse tree produced by {@link MonkeybrainsParser#creation}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitCreation(MonkeybrainsParser.CreationContext ctx);

	/**
	 * Enter a parse tree produced by {@link MonkeybrainsParser#bool}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterBool(MonkeybrainsParser.BoolContext ctx);

	/**
	 * Exit a parse tree produced by {@link MonkeybrainsParser#bool}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitBool(MonkeybrainsParser.BoolContext ctx);

	/**
	 * Enter a parse tree produced by
	 * {@link MonkeybrainsParser#nullReference}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterNullReference(MonkeybrainsParser.NullReferenceContext ctx);

	/**
	 * Exit a parse tree produced by
	 * {@link MonkeybrainsParser#nullReference}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitNullReference(MonkeybrainsParser.NullReferenceContext ctx);

	/**
	 * Enter a parse tree produced by {@link MonkeybrainsParser#string}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterString(MonkeybrainsParser.StringContext ctx);

	/**
	 * Exit a parse tree produced by {@link MonkeybrainsParser#string}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitString(MonkeybrainsParser.StringContext ctx);

	/**
	 * Enter a parse tree produced by {@link MonkeybrainsParser#character}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterCharacter(MonkeybrainsParser.CharacterContext ctx);

	/**
	 * Exit a parse tree produced by {@link MonkeybrainsParser#character}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitCharacter(MonkeybrainsParser.CharacterContext ctx);

	/**
	 * Enter a parse tree produced by {@link MonkeybrainsParser#number}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterNumber(MonkeybrainsParser.NumberContext ctx);

	/**
	 * Exit a parse tree produced by {@link MonkeybrainsParser#number}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitNumber(MonkeybrainsParser.NumberContext ctx);

	/**
	 * Enter a parse tree produced by {@link MonkeybrainsParser#symbol}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterSymbol(MonkeybrainsParser.SymbolContext ctx);

	/**
	 * Exit a parse tree produced by {@link MonkeybrainsParser#symbol}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitSymbol(MonkeybrainsParser.SymbolContext ctx);

	/**
	 * Enter a parse tree produced by {@link MonkeybrainsParser#symbolref}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterSymbolref(MonkeybrainsParser.SymbolrefContext ctx);

	/**
	 * Exit a parse tree produced by {@link MonkeybrainsParser#symbolref}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitSymbolref(MonkeybrainsParser.SymbolrefContext ctx);

	/**
	 * Enter a parse tree produced by {@link MonkeybrainsParser#symbolrefId}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterSymbolrefId(MonkeybrainsParser.SymbolrefIdContext ctx);

	/**
	 * Exit a parse tree produced by {@link MonkeybrainsParser#symbolrefId}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitSymbolrefId(MonkeybrainsParser.SymbolrefIdContext ctx);

	/**
	 * Enter a parse tree produced by
	 * {@link MonkeybrainsParser#symbolrefIdArray}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterSymbolrefIdArray(MonkeybrainsParser.SymbolrefIdArrayContext ctx);

	/**
	 * Exit a parse tree produced by
	 * {@link MonkeybrainsParser#symbolrefIdArray}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitSymbolrefIdArray(MonkeybrainsParser.SymbolrefIdArrayContext ctx);

	/**
	 * Enter a parse tree produced by {@link MonkeybrainsParser#sign}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterSign(MonkeybrainsParser.SignContext ctx);

	/**
	 * Exit a parse tree produced by {@link MonkeybrainsParser#sign}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitSign(MonkeybrainsParser.SignContext ctx);

	/**
	 * Enter a parse tree produced by {@link MonkeybrainsParser#integerLiteral}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterIntegerLiteral(MonkeybrainsParser.IntegerLiteralContext ctx);

	/**
	 * Exit a parse tree produced by {@link MonkeybrainsParser#integerLiteral}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitIntegerLiteral(MonkeybrainsParser.IntegerLiteralContext ctx);

	/**
	 * Enter a parse tree produced by {@link MonkeybrainsParser#floatLiteral}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterFloatLiteral(MonkeybrainsParser.FloatLiteralContext ctx);

	/**
	 * Exit a parse tree produced by {@link MonkeybrainsParser#floatLiteral}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitFloatLiteral(MonkeybrainsParser.FloatLiteralContext ctx);
}
