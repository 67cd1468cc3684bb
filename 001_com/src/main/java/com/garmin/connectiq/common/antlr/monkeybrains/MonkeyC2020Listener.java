package com.garmin.connectiq.common.antlr.monkeybrains;

import org.antlr.v4.runtime.tree.ParseTreeListener;

/**
 * This interface defines a complete listener for a parse tree produced by
 * {@link MonkeyC2020Parser}.
 */
public interface MonkeyC2020Listener extends ParseTreeListener {
	/**
	 * Enter a parse tree produced by {@link MonkeyC2020Parser#program}.
	 * @param ctx the parse tree
	 */
	void enterProgram(MonkeyC2020Parser.ProgramContext ctx);
	/**
	 * Exit a parse tree produced by {@link MonkeyC2020Parser#program}.
	 * @param ctx the parse tree
	 */
	void exitProgram(MonkeyC2020Parser.ProgramContext ctx);
	/**
	 * Enter a parse tree produced by {@link MonkeyC2020Parser#typedef}.
	 * @param ctx the parse tree
	 */
	void enterTypedef(MonkeyC2020Parser.TypedefContext ctx);
	/**
	 * Exit a parse tree produced by {@link MonkeyC2020Parser#typedef}.
	 * @param ctx the parse tree
	 */
	void exitTypedef(MonkeyC2020Parser.TypedefContext ctx);
	/**
	 * Enter a parse tree produced by {@link MonkeyC2020Parser#typedecl}.
	 * @param ctx the parse tree
	 */
	void enterTypedecl(MonkeyC2020Parser.TypedeclContext ctx);
	/**
	 * Exit a parse tree produced by {@link MonkeyC2020Parser#typedecl}.
	 * @param ctx the parse tree
	 */
	void exitTypedecl(MonkeyC2020Parser.TypedeclContext ctx);
	/**
	 * Enter a parse tree produced by {@link MonkeyC2020Parser#returndecl}.
	 * @param ctx the parse tree
	 */
	void enterReturndecl(MonkeyC2020Parser.ReturndeclContext ctx);
	/**
	 * Exit a parse tree produced by {@link MonkeyC2020Parser#returndecl}.
	 * @param ctx the parse tree
	 */
	void exitReturndecl(MonkeyC2020Parser.ReturndeclContext ctx);
	/**
	 * Enter a parse tree produced by {@link MonkeyC2020Parser#typedeclSuffix}.
	 * @param ctx the parse tree
	 */
	void enterTypedeclSuffix(MonkeyC2020Parser.TypedeclSuffixContext ctx);
	/**
	 * Exit a parse tree produced by {@link MonkeyC2020Parser#typedeclSuffix}.
	 * @param ctx the parse tree
	 */
	void exitTypedeclSuffix(MonkeyC2020Parser.TypedeclSuffixContext ctx);
	/**
	 * Enter a parse tree produced by {@link MonkeyC2020Parser#polyType}.
	 * @param ctx the parse tree
	 */
	void enterPolyType(MonkeyC2020Parser.PolyTypeContext ctx);
	/**
	 * Exit a parse tree produced by {@link MonkeyC2020Parser#polyType}.
	 * @param ctx the parse tree
	 */
	void exitPolyType(MonkeyC2020Parser.PolyTypeContext ctx);
	/**
	 * Enter a parse tree produced by {@link MonkeyC2020Parser#monkeyType}.
	 * @param ctx the parse tree
	 */
	void enterMonkeyType(MonkeyC2020Parser.MonkeyTypeContext ctx);
	/**
	 * Exit a parse tree produced by {@link MonkeyC2020Parser#monkeyType}.
	 * @param ctx the parse tree
	 */
	void exitMonkeyType(MonkeyC2020Parser.MonkeyTypeContext ctx);
	/**
	 * Enter a parse tree produced by {@link MonkeyC2020Parser#dictionaryType}.
	 * @param ctx the parse tree
	 */
	void enterDictionaryType(MonkeyC2020Parser.DictionaryTypeContext ctx);
	/**
	 * Exit a parse tree produced by {@link MonkeyC2020Parser#dictionaryType}.
	 * @param ctx the parse tree
	 */
	void exitDictionaryType(MonkeyC2020Parser.DictionaryTypeContext ctx);
	/**
	 * Enter a parse tree produced by {@link MonkeyC2020Parser#dictionaryKeyTypePair}.
	 * @param ctx the parse tree
	 */
	void enterDictionaryKeyTypePair(MonkeyC2020Parser.DictionaryKeyTypePairContext ctx);
	/**
	 * Exit a parse tree produced by {@link MonkeyC2020Parser#dictionaryKeyTypePair}.
	 * @param ctx the parse tree
	 */
	void exitDictionaryKeyTypePair(MonkeyC2020Parser.DictionaryKeyTypePairContext ctx);
	/**
	 * Enter a parse tree produced by {@link MonkeyC2020Parser#dictionaryKeyType}.
	 * @param ctx the parse tree
	 */
	void enterDictionaryKeyType(MonkeyC2020Parser.DictionaryKeyTypeContext ctx);
	/**
	 * Exit a parse tree produced by {@link MonkeyC2020Parser#dictionaryKeyType}.
	 * @param ctx the parse tree
	 */
	void exitDictionaryKeyType(MonkeyC2020Parser.DictionaryKeyTypeContext ctx);
	/**
	 * Enter a parse tree produced by {@link MonkeyC2020Parser#collectionType}.
	 * @param ctx the parse tree
	 */
	void enterCollectionType(MonkeyC2020Parser.CollectionTypeContext ctx);
	/**
	 * Exit a parse tree produced by {@link MonkeyC2020Parser#collectionType}.
	 * @param ctx the parse tree
	 */
	void exitCollectionType(MonkeyC2020Parser.CollectionTypeContext ctx);
	/**
	 * Enter a parse tree produced by {@link MonkeyC2020Parser#concreteType}.
	 * @param ctx the parse tree
	 */
	void enterConcreteType(MonkeyC2020Parser.ConcreteTypeContext ctx);
	/**
	 * Exit a parse tree produced by {@link MonkeyC2020Parser#concreteType}.
	 * @param ctx the parse tree
	 */
	void exitConcreteType(MonkeyC2020Parser.ConcreteTypeContext ctx);
	/**
	 * Enter a parse tree produced by {@link MonkeyC2020Parser#interfaceType}.
	 * @param ctx the parse tree
	 */
	void enterInterfaceType(MonkeyC2020Parser.InterfaceTypeContext ctx);
	/**
	 * Exit a parse tree produced by {@link MonkeyC2020Parser#interfaceType}.
	 * @param ctx the parse tree
	 */
	void exitInterfaceType(MonkeyC2020Parser.InterfaceTypeContext ctx);
	/**
	 * Enter a parse tree produced by {@link MonkeyC2020Parser#interfaceEntry}.
	 * @param ctx the parse tree
	 */
	void enterInterfaceEntry(MonkeyC2020Parser.InterfaceEntryContext ctx);
	/**
	 * Exit a parse tree produced by {@link MonkeyC2020Parser#interfaceEntry}.
	 * @param ctx the parse tree
	 */
	void exitInterfaceEntry(MonkeyC2020Parser.InterfaceEntryContext ctx);
	/**
	 * Enter a parse tree produced by {@link MonkeyC2020Parser#interfaceVarName}.
	 * @param ctx the parse tree
	 */
	void enterInterfaceVarName(MonkeyC2020Parser.InterfaceVarNameContext ctx);
	/**
	 * Exit a parse tree produced by {@link MonkeyC2020Parser#interfaceVarName}.
	 * @param ctx the parse tree
	 */
	void exitInterfaceVarName(MonkeyC2020Parser.InterfaceVarNameContext ctx);
	/**
	 * Enter a parse tree produced by {@link MonkeyC2020Parser#methodType}.
	 * @param ctx the parse tree
	 */
	void enterMethodType(MonkeyC2020Parser.MethodTypeContext ctx);
	/**
	 * Exit a parse tree produced by {@link MonkeyC2020Parser#methodType}.
	 * @param ctx the parse tree
	 */
	void exitMethodType(MonkeyC2020Parser.MethodTypeContext ctx);
	/**
	 * Enter a parse tree produced by {@link MonkeyC2020Parser#tupleType}.
	 * @param ctx the parse tree
	 */
	void enterTupleType(MonkeyC2020Parser.TupleTypeContext ctx);
	/**
	 * Exit a parse tree produced by {@link MonkeyC2020Parser#tupleType}.
	 * @param ctx the parse tree
	 */
	void exitTupleType(MonkeyC2020Parser.TupleTypeContext ctx);
	/**
	 * Enter a parse tree produced by {@link MonkeyC2020Parser#visibilityLevels}.
	 * @param ctx the parse tree
	 */
	void enterVisibilityLevels(MonkeyC2020Parser.VisibilityLevelsContext ctx);
	/**
	 * Exit a parse tree produced by {@link MonkeyC2020Parser#visibilityLevels}.
	 * @param ctx the parse tree
	 */
	void exitVisibilityLevels(MonkeyC2020Parser.VisibilityLevelsContext ctx);
	/**
	 * Enter a parse tree produced by {@link MonkeyC2020Parser#annotations}.
	 * @param ctx the parse tree
	 */
	void enterAnnotations(MonkeyC2020Parser.AnnotationsContext ctx);
	/**
	 * Exit a parse tree produced by {@link MonkeyC2020Parser#annotations}.
	 * @param ctx the parse tree
	 */
	void exitAnnotations(MonkeyC2020Parser.AnnotationsContext ctx);
	/**
	 * Enter a parse tree produced by {@link MonkeyC2020Parser#annotation}.
	 * @param ctx the parse tree
	 */
	void enterAnnotation(MonkeyC2020Parser.AnnotationContext ctx);
	/**
	 * Exit a parse tree produced by {@link MonkeyC2020Parser#annotation}.
	 * @param ctx the parse tree
	 */
	void exitAnnotation(MonkeyC2020Parser.AnnotationContext ctx);
	/**
	 * Enter a parse tree produced by {@link MonkeyC2020Parser#annotationId}.
	 * @param ctx the parse tree
	 */
	void enterAnnotationId(MonkeyC2020Parser.AnnotationIdContext ctx);
	/**
	 * Exit a parse tree produced by {@link MonkeyC2020Parser#annotationId}.
	 * @param ctx the parse tree
	 */
	void exitAnnotationId(MonkeyC2020Parser.AnnotationIdContext ctx);
	/**
	 * Enter a parse tree produced by {@link MonkeyC2020Parser#moduleDeclaration}.
	 * @param ctx the parse tree
	 */
	void enterModuleDeclaration(MonkeyC2020Parser.ModuleDeclarationContext ctx);
	/**
	 * Exit a parse tree produced by {@link MonkeyC2020Parser#moduleDeclaration}.
	 * @param ctx the parse tree
	 */
	void exitModuleDeclaration(MonkeyC2020Parser.ModuleDeclarationContext ctx);
	/**
	 * Enter a parse tree produced by {@link MonkeyC2020Parser#moduledef}.
	 * @param ctx the parse tree
	 */
	void enterModuledef(MonkeyC2020Parser.ModuledefContext ctx);
	/**
	 * Exit a parse tree produced by {@link MonkeyC2020Parser#moduledef}.
	 * @param ctx the parse tree
	 */
	void exitModuledef(MonkeyC2020Parser.ModuledefContext ctx);
	/**
	 * Enter a parse tree produced by {@link MonkeyC2020Parser#classDeclaration}.
	 * @param ctx the parse tree
	 */
	void enterClassDeclaration(MonkeyC2020Parser.ClassDeclarationContext ctx);
	/**
	 * Exit a parse tree produced by {@link MonkeyC2020Parser#classDeclaration}.
	 * @param ctx the parse tree
	 */
	void exitClassDeclaration(MonkeyC2020Parser.ClassDeclarationContext ctx);
	/**
	 * Enter a parse tree produced by {@link MonkeyC2020Parser#classdef}.
	 * @param ctx the parse tree
	 */
	void enterClassdef(MonkeyC2020Parser.ClassdefContext ctx);
	/**
	 * Exit a parse tree produced by {@link MonkeyC2020Parser#classdef}.
	 * @param ctx the parse tree
	 */
	void exitClassdef(MonkeyC2020Parser.ClassdefContext ctx);
	/**
	 * Enter a parse tree produced by {@link MonkeyC2020Parser#extendsId}.
	 * @param ctx the parse tree
	 */
	void enterExtendsId(MonkeyC2020Parser.ExtendsIdContext ctx);
	/**
	 * Exit a parse tree produced by {@link MonkeyC2020Parser#extendsId}.
	 * @param ctx the parse tree
	 */
	void exitExtendsId(MonkeyC2020Parser.ExtendsIdContext ctx);
	/**
	 * Enter a parse tree produced by {@link MonkeyC2020Parser#enumDeclaration}.
	 * @param ctx the parse tree
	 */
	void enterEnumDeclaration(MonkeyC2020Parser.EnumDeclarationContext ctx);
	/**
	 * Exit a parse tree produced by {@link MonkeyC2020Parser#enumDeclaration}.
	 * @param ctx the parse tree
	 */
	void exitEnumDeclaration(MonkeyC2020Parser.EnumDeclarationContext ctx);
	/**
	 * Enter a parse tree produced by {@link MonkeyC2020Parser#enumdef}.
	 * @param ctx the parse tree
	 */
	void enterEnumdef(MonkeyC2020Parser.EnumdefContext ctx);
	/**
	 * Exit a parse tree produced by {@link MonkeyC2020Parser#enumdef}.
	 * @param ctx the parse tree
	 */
	void exitEnumdef(MonkeyC2020Parser.EnumdefContext ctx);
	/**
	 * Enter a parse tree produced by {@link MonkeyC2020Parser#functiondef}.
	 * @param ctx the parse tree
	 */
	void enterFunctiondef(MonkeyC2020Parser.FunctiondefContext ctx);
	/**
	 * Exit a parse tree produced by {@link MonkeyC2020Parser#functiondef}.
	 * @param ctx the parse tree
	 */
	void exitFunctiondef(MonkeyC2020Parser.FunctiondefContext ctx);
	/**
	 * Enter a parse tree produced by {@link MonkeyC2020Parser#functionSignature}.
	 * @param ctx the parse tree
	 */
	void enterFunctionSignature(MonkeyC2020Parser.FunctionSignatureContext ctx);
	/**
	 * Exit a parse tree produced by {@link MonkeyC2020Parser#functionSignature}.
	 * @param ctx the parse tree
	 */
	void exitFunctionSignature(MonkeyC2020Parser.FunctionSignatureContext ctx);
	/**
	 * Enter a parse tree produced by {@link MonkeyC2020Parser#functionName}.
	 * @param ctx the parse tree
	 */
	void enterFunctionName(MonkeyC2020Parser.FunctionNameContext ctx);
	/**
	 * Exit a parse tree produced by {@link MonkeyC2020Parser#functionName}.
	 * @param ctx the parse tree
	 */
	void exitFunctionName(MonkeyC2020Parser.FunctionNameContext ctx);
	/**
	 * Enter a parse tree produced by {@link MonkeyC2020Parser#paramDecl}.
	 * @param ctx the parse tree
	 */
	void enterParamDecl(MonkeyC2020Parser.ParamDeclContext ctx);
	/**
	 * Exit a parse tree produced by {@link MonkeyC2020Parser#paramDecl}.
	 * @param ctx the parse tree
	 */
	void exitParamDecl(MonkeyC2020Parser.ParamDeclContext ctx);
	/**
	 * Enter a parse tree produced by {@link MonkeyC2020Parser#paramDeclPair}.
	 * @param ctx the parse tree
	 */
	void enterParamDeclPair(MonkeyC2020Parser.ParamDeclPairContext ctx);
	/**
	 * Exit a parse tree produced by {@link MonkeyC2020Parser#paramDeclPair}.
	 * @param ctx the parse tree
	 */
	void exitParamDeclPair(MonkeyC2020Parser.ParamDeclPairContext ctx);
	/**
	 * Enter a parse tree produced by {@link MonkeyC2020Parser#variabledef}.
	 * @param ctx the parse tree
	 */
	void enterVariabledef(MonkeyC2020Parser.VariabledefContext ctx);
	/**
	 * Exit a parse tree produced by {@link MonkeyC2020Parser#variabledef}.
	 * @param ctx the parse tree
	 */
	void exitVariabledef(MonkeyC2020Parser.VariabledefContext ctx);
	/**
	 * Enter a parse tree produced by {@link MonkeyC2020Parser#variabledefPair}.
	 * @param ctx the parse tree
	 */
	void enterVariabledefPair(MonkeyC2020Parser.VariabledefPairContext ctx);
	/**
	 * Exit a parse tree produced by {@link MonkeyC2020Parser#variabledefPair}.
	 * @param ctx the parse tree
	 */
	void exitVariabledefPair(MonkeyC2020Parser.VariabledefPairContext ctx);
	/**
	 * Enter a parse tree produced by {@link MonkeyC2020Parser#variabledefInitializers}.
	 * @param ctx the parse tree
	 */
	void enterVariabledefInitializers(MonkeyC2020Parser.VariabledefInitializersContext ctx);
	/**
	 * Exit a parse tree produced by {@link MonkeyC2020Parser#variabledefInitializers}.
	 * @param ctx the parse tree
	 */
	void exitVariabledefInitializers(MonkeyC2020Parser.VariabledefInitializersContext ctx);
	/**
	 * Enter a parse tree produced by {@link MonkeyC2020Parser#usingdef}.
	 * @param ctx the parse tree
	 */
	void enterUsingdef(MonkeyC2020Parser.UsingdefContext ctx);
	/**
	 * Exit a parse tree produced by {@link MonkeyC2020Parser#usingdef}.
	 * @param ctx the parse tree
	 */
	void exitUsingdef(MonkeyC2020Parser.UsingdefContext ctx);
	/**
	 * Enter a parse tree produced by {@link MonkeyC2020Parser#importdef}.
	 * @param ctx the parse tree
	 */
	void enterImportdef(MonkeyC2020Parser.ImportdefContext ctx);
	/**
	 * Exit a parse tree produced by {@link MonkeyC2020Parser#importdef}.
	 * @param ctx the parse tree
	 */
	void exitImportdef(MonkeyC2020Parser.ImportdefContext ctx);
	/**
	 * Enter a parse tree produced by {@link MonkeyC2020Parser#importId}.
	 * @param ctx the parse tree
	 */
	void enterImportId(MonkeyC2020Parser.ImportIdContext ctx);
	/**
	 * Exit a parse tree produced by {@link MonkeyC2020Parser#importId}.
	 * @param ctx the parse tree
	 */
	void exitImportId(MonkeyC2020Parser.ImportIdContext ctx);
	/**
	 * Enter a parse tree produced by {@link MonkeyC2020Parser#aliasdef}.
	 * @param ctx the parse tree
	 */
	void enterAliasdef(MonkeyC2020Parser.AliasdefContext ctx);
	/**
	 * Exit a parse tree produced by {@link MonkeyC2020Parser#aliasdef}.
	 * @param ctx the parse tree
	 */
	void exitAliasdef(MonkeyC2020Parser.AliasdefContext ctx);
	/**
	 * Enter a parse tree produced by {@link MonkeyC2020Parser#selfModuleId}.
	 * @param ctx the parse tree
	 */
	void enterSelfModuleId(MonkeyC2020Parser.SelfModuleIdContext ctx);
	/**
	 * Exit a parse tree produced by {@link MonkeyC2020Parser#selfModuleId}.
	 * @param ctx the parse tree
	 */
	void exitSelfModuleId(MonkeyC2020Parser.SelfModuleIdContext ctx);
	/**
	 * Enter a parse tree produced by {@link MonkeyC2020Parser#moduleId}.
	 * @param ctx the parse tree
	 */
	void enterModuleId(MonkeyC2020Parser.ModuleIdContext ctx);
	/**
	 * Exit a parse tree produced by {@link MonkeyC2020Parser#moduleId}.
	 * @param ctx the parse tree
	 */
	void exitModuleId(MonkeyC2020Parser.ModuleIdContext ctx);
	/**
	 * Enter a parse tree produced by {@link MonkeyC2020Parser#statement}.
	 * @param ctx the parse tree
	 */
	void enterStatement(MonkeyC2020Parser.StatementContext ctx);
	/**
	 * Exit a parse tree produced by {@link MonkeyC2020Parser#statement}.
	 * @param ctx the parse tree
	 */
	void exitStatement(MonkeyC2020Parser.StatementContext ctx);
	/**
	 * Enter a parse tree produced by {@link MonkeyC2020Parser#assignment}.
	 * @param ctx the parse tree
	 */
	void enterAssignment(MonkeyC2020Parser.AssignmentContext ctx);
	/**
	 * Exit a parse tree produced by {@link MonkeyC2020Parser#assignment}.
	 * @param ctx the parse tree
	 */
	void exitAssignment(MonkeyC2020Parser.AssignmentContext ctx);
	/**
	 * Enter a parse tree produced by {@link MonkeyC2020Parser#assignmentOperator}.
	 * @param ctx the parse tree
	 */
	void enterAssignmentOperator(MonkeyC2020Parser.AssignmentOperatorContext ctx);
	/**
	 * Exit a parse tree produced by {@link MonkeyC2020Parser#assignmentOperator}.
	 * @param ctx the parse tree
	 */
	void exitAssignmentOperator(MonkeyC2020Parser.AssignmentOperatorContext ctx);
	/**
	 * Enter a parse tree produced by {@link MonkeyC2020Parser#incrDecr}.
	 * @param ctx the parse tree
	 */
	void enterIncrDecr(MonkeyC2020Parser.IncrDecrContext ctx);
	/**
	 * Exit a parse tree produced by {@link MonkeyC2020Parser#incrDecr}.
	 * @param ctx the parse tree
	 */
	void exitIncrDecr(MonkeyC2020Parser.IncrDecrContext ctx);
	/**
	 * Enter a parse tree produced by {@link MonkeyC2020Parser#lvalue}.
	 * @param ctx the parse tree
	 */
	void enterLvalue(MonkeyC2020Parser.LvalueContext ctx);
	/**
	 * Exit a parse tree produced by {@link MonkeyC2020Parser#lvalue}.
	 * @param ctx the parse tree
	 */
	void exitLvalue(MonkeyC2020Parser.LvalueContext ctx);
	/**
	 * Enter a parse tree produced by {@link MonkeyC2020Parser#lvalueExtension}.
	 * @param ctx the parse tree
	 */
	void enterLvalueExtension(MonkeyC2020Parser.LvalueExtensionContext ctx);
	/**
	 * Exit a parse tree produced by {@link MonkeyC2020Parser#lvalueExtension}.
	 * @param ctx the parse tree
	 */
	void exitLvalueExtension(MonkeyC2020Parser.LvalueExtensionContext ctx);
	/**
	 * Enter a parse tree produced by {@link MonkeyC2020Parser#procedureCall}.
	 * @param ctx the parse tree
	 */
	void enterProcedureCall(MonkeyC2020Parser.ProcedureCallContext ctx);
	/**
	 * Exit a parse tree produced by {@link MonkeyC2020Parser#procedureCall}.
	 * @param ctx the parse tree
	 */
	void exitProcedureCall(MonkeyC2020Parser.ProcedureCallContext ctx);
	/**
	 * Enter a parse tree produced by {@link MonkeyC2020Parser#varDeclaration}.
	 * @param ctx the parse tree
	 */
	void enterVarDeclaration(MonkeyC2020Parser.VarDeclarationContext ctx);
	/**
	 * Exit a parse tree produced by {@link MonkeyC2020Parser#varDeclaration}.
	 * @param ctx the parse tree
	 */
	void exitVarDeclaration(MonkeyC2020Parser.VarDeclarationContext ctx);
	/**
	 * Enter a parse tree produced by {@link MonkeyC2020Parser#varDef}.
	 * @param ctx the parse tree
	 */
	void enterVarDef(MonkeyC2020Parser.VarDefContext ctx);
	/**
	 * Exit a parse tree produced by {@link MonkeyC2020Parser#varDef}.
	 * @param ctx the parse tree
	 */
	void exitVarDef(MonkeyC2020Parser.VarDefContext ctx);
	/**
	 * Enter a parse tree produced by {@link MonkeyC2020Parser#ifStatement}.
	 * @param ctx the parse tree
	 */
	void enterIfStatement(MonkeyC2020Parser.IfStatementContext ctx);
	/**
	 * Exit a parse tree produced by {@link MonkeyC2020Parser#ifStatement}.
	 * @param ctx the parse tree
	 */
	void exitIfStatement(MonkeyC2020Parser.IfStatementContext ctx);
	/**
	 * Enter a parse tree produced by {@link MonkeyC2020Parser#whileStatement}.
	 * @param ctx the parse tree
	 */
	void enterWhileStatement(MonkeyC2020Parser.WhileStatementContext ctx);
	/**
	 * Exit a parse tree produced by {@link MonkeyC2020Parser#whileStatement}.
	 * @param ctx the parse tree
	 */
	void exitWhileStatement(MonkeyC2020Parser.WhileStatementContext ctx);
	/**
	 * Enter a parse tree produced by {@link MonkeyC2020Parser#doStatement}.
	 * @param ctx the parse tree
	 */
	void enterDoStatement(MonkeyC2020Parser.DoStatementContext ctx);
	/**
	 * Exit a parse tree produced by {@link MonkeyC2020Parser#doStatement}.
	 * @param ctx the parse tree
	 */
	void exitDoStatement(MonkeyC2020Parser.DoStatementContext ctx);
	/**
	 * Enter a parse tree produced by {@link MonkeyC2020Parser#forStatement}.
	 * @param ctx the parse tree
	 */
	void enterForStatement(MonkeyC2020Parser.ForStatementContext ctx);
	/**
	 * Exit a parse tree produced by {@link MonkeyC2020Parser#forStatement}.
	 * @param ctx the parse tree
	 */
	void exitForStatement(MonkeyC2020Parser.ForStatementContext ctx);
	/**
	 * Enter a parse tree produced by {@link MonkeyC2020Parser#forInitialize}.
	 * @param ctx the parse tree
	 */
	void enterForInitialize(MonkeyC2020Parser.ForInitializeContext ctx);
	/**
	 * Exit a parse tree produced by {@link MonkeyC2020Parser#forInitialize}.
	 * @param ctx the parse tree
	 */
	void exitForInitialize(MonkeyC2020Parser.ForInitializeContext ctx);
	/**
	 * Enter a parse tree produced by {@link MonkeyC2020Parser#forIncrement}.
	 * @param ctx the parse tree
	 */
	void enterForIncrement(MonkeyC2020Parser.ForIncrementContext ctx);
	/**
	 * Exit a parse tree produced by {@link MonkeyC2020Parser#forIncrement}.
	 * @param ctx the parse tree
	 */
	void exitForIncrement(MonkeyC2020Parser.ForIncrementContext ctx);
	/**
	 * Enter a parse tree produced by {@link MonkeyC2020Parser#breakStatement}.
	 * @param ctx the parse tree
	 */
	void enterBreakStatement(MonkeyC2020Parser.BreakStatementContext ctx);
	/**
	 * Exit a parse tree produced by {@link MonkeyC2020Parser#breakStatement}.
	 * @param ctx the parse tree
	 */
	void exitBreakStatement(MonkeyC2020Parser.BreakStatementContext ctx);
	/**
	 * Enter a parse tree produced by {@link MonkeyC2020Parser#continueStatement}.
	 * @param ctx the parse tree
	 */
	void enterContinueStatement(MonkeyC2020Parser.ContinueStatementContext ctx);
	/**
	 * Exit a parse tree produced by {@link MonkeyC2020Parser#continueStatement}.
	 * @param ctx the parse tree
	 */
	void exitContinueStatement(MonkeyC2020Parser.ContinueStatementContext ctx);
	/**
	 * Enter a parse tree produced by {@link MonkeyC2020Parser#switchStatement}.
	 * @param ctx the parse tree
	 */
	void enterSwitchStatement(MonkeyC2020Parser.SwitchStatementContext ctx);
	/**
	 * Exit a parse tree produced by {@link MonkeyC2020Parser#switchStatement}.
	 * @param ctx the parse tree
	 */
	void exitSwitchStatement(MonkeyC2020Parser.SwitchStatementContext ctx);
	/**
	 * Enter a parse tree produced by {@link MonkeyC2020Parser#caseStatement}.
	 * @param ctx the parse tree
	 */
	void enterCaseStatement(MonkeyC2020Parser.CaseStatementContext ctx);
	/**
	 * Exit a parse tree produced by {@link MonkeyC2020Parser#caseStatement}.
	 * @param ctx the parse tree
	 */
	void exitCaseStatement(MonkeyC2020Parser.CaseStatementContext ctx);
	/**
	 * Enter a parse tree produced by {@link MonkeyC2020Parser#statementSequenceEntry}.
	 * @param ctx the parse tree
	 */
	void enterStatementSequenceEntry(MonkeyC2020Parser.StatementSequenceEntryContext ctx);
	/**
	 * Exit a parse tree produced by {@link MonkeyC2020Parser#statementSequenceEntry}.
	 * @param ctx the parse tree
	 */
	void exitStatementSequenceEntry(MonkeyC2020Parser.StatementSequenceEntryContext ctx);
	/**
	 * Enter a parse tree produced by {@link MonkeyC2020Parser#statementSequence}.
	 * @param ctx the parse tree
	 */
	void enterStatementSequence(MonkeyC2020Parser.StatementSequenceContext ctx);
	/**
	 * Exit a parse tree produced by {@link MonkeyC2020Parser#statementSequence}.
	 * @param ctx the parse tree
	 */
	void exitStatementSequence(MonkeyC2020Parser.StatementSequenceContext ctx);
	/**
	 * Enter a parse tree produced by {@link MonkeyC2020Parser#returnStatement}.
	 * @param ctx the parse tree
	 */
	void enterReturnStatement(MonkeyC2020Parser.ReturnStatementContext ctx);
	/**
	 * Exit a parse tree produced by {@link MonkeyC2020Parser#returnStatement}.
	 * @param ctx the parse tree
	 */
	void exitReturnStatement(MonkeyC2020Parser.ReturnStatementContext ctx);
	/**
	 * Enter a parse tree produced by {@link MonkeyC2020Parser#tryStatement}.
	 * @param ctx the parse tree
	 */
	void enterTryStatement(MonkeyC2020Parser.TryStatementContext ctx);
	/**
	 * Exit a parse tree produced by {@link MonkeyC2020Parser#tryStatement}.
	 * @param ctx the parse tree
	 */
	void exitTryStatement(MonkeyC2020Parser.TryStatementContext ctx);
	/**
	 * Enter a parse tree produced by {@link MonkeyC2020Parser#tryBlock}.
	 * @param ctx the parse tree
	 */
	void enterTryBlock(MonkeyC2020Parser.TryBlockContext ctx);
	/**
	 * Exit a parse tree produced by {@link MonkeyC2020Parser#tryBlock}.
	 * @param ctx the parse tree
	 */
	void exitTryBlock(MonkeyC2020Parser.TryBlockContext ctx);
	/**
	 * Enter a parse tree produced by {@link MonkeyC2020Parser#catchTypeBlock}.
	 * @param ctx the parse tree
	 */
	void enterCatchTypeBlock(MonkeyC2020Parser.CatchTypeBlockContext ctx);
	/**
	 * Exit a parse tree produced by {@link MonkeyC2020Parser#catchTypeBlock}.
	 * @param ctx the parse tree
	 */
	void exitCatchTypeBlock(MonkeyC2020Parser.CatchTypeBlockContext ctx);
	/**
	 * Enter a parse tree produced by {@link MonkeyC2020Parser#exceptionId}.
	 * @param ctx the parse tree
	 */
	void enterExceptionId(MonkeyC2020Parser.ExceptionIdContext ctx);
	/**
	 * Exit a parse tree produced by {@link MonkeyC2020Parser#exceptionId}.
	 * @param ctx the parse tree
	 */
	void exitExceptionId(MonkeyC2020Parser.ExceptionIdContext ctx);
	/**
	 * Enter a parse tree produced by {@link MonkeyC2020Parser#catchBlock}.
	 * @param ctx the parse tree
	 */
	void enterCatchBlock(MonkeyC2020Parser.CatchBlockContext ctx);
	/**
	 * Exit a parse tree produced by {@link MonkeyC2020Parser#catchBlock}.
	 * @param ctx the parse tree
	 */
	void exitCatchBlock(MonkeyC2020Parser.CatchBlockContext ctx);
	/**
	 * Enter a parse tree produced by {@link MonkeyC2020Parser#finallyBlock}.
	 * @param ctx the parse tree
	 */
	void enterFinallyBlock(MonkeyC2020Parser.FinallyBlockContext ctx);
	/**
	 * Exit a parse tree produced by {@link MonkeyC2020Parser#finallyBlock}.
	 * @param ctx the parse tree
	 */
	void exitFinallyBlock(MonkeyC2020Parser.FinallyBlockContext ctx);
	/**
	 * Enter a parse tree produced by {@link MonkeyC2020Parser#throwStatement}.
	 * @param ctx the parse tree
	 */
	void enterThrowStatement(MonkeyC2020Parser.ThrowStatementContext ctx);
	/**
	 * Exit a parse tree produced by {@link MonkeyC2020Parser#throwStatement}.
	 * @param ctx the parse tree
	 */
	void exitThrowStatement(MonkeyC2020Parser.ThrowStatementContext ctx);
	/**
	 * Enter a parse tree produced by {@link MonkeyC2020Parser#codeBlock}.
	 * @param ctx the parse tree
	 */
	void enterCodeBlock(MonkeyC2020Parser.CodeBlockContext ctx);
	/**
	 * Exit a parse tree produced by {@link MonkeyC2020Parser#codeBlock}.
	 * @param ctx the parse tree
	 */
	void exitCodeBlock(MonkeyC2020Parser.CodeBlockContext ctx);
	/**
	 * Enter a parse tree produced by {@link MonkeyC2020Parser#expression}.
	 * @param ctx the parse tree
	 */
	void enterExpression(MonkeyC2020Parser.ExpressionContext ctx);
	/**
	 * Exit a parse tree produced by {@link MonkeyC2020Parser#expression}.
	 * @param ctx the parse tree
	 */
	void exitExpression(MonkeyC2020Parser.ExpressionContext ctx);
	/**
	 * Enter a parse tree produced by {@link MonkeyC2020Parser#ternaryExpressionRest}.
	 * @param ctx the parse tree
	 */
	void enterTernaryExpressionRest(MonkeyC2020Parser.TernaryExpressionRestContext ctx);
	/**
	 * Exit a parse tree produced by {@link MonkeyC2020Parser#ternaryExpressionRest}.
	 * @param ctx the parse tree
	 */
	void exitTernaryExpressionRest(MonkeyC2020Parser.TernaryExpressionRestContext ctx);
	/**
	 * Enter a parse tree produced by {@link MonkeyC2020Parser#orOps}.
	 * @param ctx the parse tree
	 */
	void enterOrOps(MonkeyC2020Parser.OrOpsContext ctx);
	/**
	 * Exit a parse tree produced by {@link MonkeyC2020Parser#orOps}.
	 * @param ctx the parse tree
	 */
	void exitOrOps(MonkeyC2020Parser.OrOpsContext ctx);
	/**
	 * Enter a parse tree produced by {@link MonkeyC2020Parser#andOps}.
	 * @param ctx the parse tree
	 */
	void enterAndOps(MonkeyC2020Parser.AndOpsContext ctx);
	/**
	 * Exit a parse tree produced by {@link MonkeyC2020Parser#andOps}.
	 * @param ctx the parse tree
	 */
	void exitAndOps(MonkeyC2020Parser.AndOpsContext ctx);
	/**
	 * Enter a parse tree produced by {@link MonkeyC2020Parser#expressionOps}.
	 * @param ctx the parse tree
	 */
	void enterExpressionOps(MonkeyC2020Parser.ExpressionOpsContext ctx);
	/**
	 * Exit a parse tree produced by {@link MonkeyC2020Parser#expressionOps}.
	 * @param ctx the parse tree
	 */
	void exitExpressionOps(MonkeyC2020Parser.ExpressionOpsContext ctx);
	/**
	 * Enter a parse tree produced by {@link MonkeyC2020Parser#simpleExpressionOps}.
	 * @param ctx the parse tree
	 */
	void enterSimpleExpressionOps(MonkeyC2020Parser.SimpleExpressionOpsContext ctx);
	/**
	 * Exit a parse tree produced by {@link MonkeyC2020Parser#simpleExpressionOps}.
	 * @param ctx the parse tree
	 */
	void exitSimpleExpressionOps(MonkeyC2020Parser.SimpleExpressionOpsContext ctx);
	/**
	 * Enter a parse tree produced by {@link MonkeyC2020Parser#termOps}.
	 * @param ctx the parse tree
	 */
	void enterTermOps(MonkeyC2020Parser.TermOpsContext ctx);
	/**
	 * Exit a parse tree produced by {@link MonkeyC2020Parser#termOps}.
	 * @param ctx the parse tree
	 */
	void exitTermOps(MonkeyC2020Parser.TermOpsContext ctx);
	/**
	 * Enter a parse tree produced by {@link MonkeyC2020Parser#factor}.
	 * @param ctx the parse tree
	 */
	void enterFactor(MonkeyC2020Parser.FactorContext ctx);
	/**
	 * Exit a parse tree produced by {@link MonkeyC2020Parser#factor}.
	 * @param ctx the parse tree
	 */
	void exitFactor(MonkeyC2020Parser.FactorContext ctx);
	/**
	 * Enter a parse tree produced by {@link MonkeyC2020Parser#factorPrefix}.
	 * @param ctx the parse tree
	 */
	void enterFactorPrefix(MonkeyC2020Parser.FactorPrefixContext ctx);
	/**
	 * Exit a parse tree produced by {@link MonkeyC2020Parser#factorPrefix}.
	 * @param ctx the parse tree
	 */
	void exitFactorPrefix(MonkeyC2020Parser.FactorPrefixContext ctx);
	/**
	 * Enter a parse tree produced by {@link MonkeyC2020Parser#primary}.
	 * @param ctx the parse tree
	 */
	void enterPrimary(MonkeyC2020Parser.PrimaryContext ctx);
	/**
	 * Exit a parse tree produced by {@link MonkeyC2020Parser#primary}.
	 * @param ctx the parse tree
	 */
	void exitPrimary(MonkeyC2020Parser.PrimaryContext ctx);
	/**
	 * Enter a parse tree produced by {@link MonkeyC2020Parser#primaryFirst}.
	 * @param ctx the parse tree
	 */
	void enterPrimaryFirst(MonkeyC2020Parser.PrimaryFirstContext ctx);
	/**
	 * Exit a parse tree produced by {@link MonkeyC2020Parser#primaryFirst}.
	 * @param ctx the parse tree
	 */
	void exitPrimaryFirst(MonkeyC2020Parser.PrimaryFirstContext ctx);
	/**
	 * Enter a parse tree produced by {@link MonkeyC2020Parser#primarySuffix}.
	 * @param ctx the parse tree
	 */
	void enterPrimarySuffix(MonkeyC2020Parser.PrimarySuffixContext ctx);
	/**
	 * Exit a parse tree produced by {@link MonkeyC2020Parser#primarySuffix}.
	 * @param ctx the parse tree
	 */
	void exitPrimarySuffix(MonkeyC2020Parser.PrimarySuffixContext ctx);
	/**
	 * Enter a parse tree produced by {@link MonkeyC2020Parser#literal}.
	 * @param ctx the parse tree
	 */
	void enterLiteral(MonkeyC2020Parser.LiteralContext ctx);
	/**
	 * Exit a parse tree produced by {@link MonkeyC2020Parser#literal}.
	 * @param ctx the parse tree
	 */
	void exitLiteral(MonkeyC2020Parser.LiteralContext ctx);
	/**
	 * Enter a parse tree produced by {@link MonkeyC2020Parser#self}.
	 * @param ctx the parse tree
	 */
	void enterSelf(MonkeyC2020Parser.SelfContext ctx);
	/**
	 * Exit a parse tree produced by {@link MonkeyC2020Parser#self}.
	 * @param ctx the parse tree
	 */
	void exitSelf(MonkeyC2020Parser.SelfContext ctx);
	/**
	 * Enter a parse tree produced by {@link MonkeyC2020Parser#invocation}.
	 * @param ctx the parse tree
	 */
	void enterInvocation(MonkeyC2020Parser.InvocationContext ctx);
	/**
	 * Exit a parse tree produced by {@link MonkeyC2020Parser#invocation}.
	 * @param ctx the parse tree
	 */
	void exitInvocation(MonkeyC2020Parser.InvocationContext ctx);
	/**
	 * Enter a parse tree produced by {@link MonkeyC2020Parser#arrayAccess}.
	 * @param ctx the parse tree
	 */
	void enterArrayAccess(MonkeyC2020Parser.ArrayAccessContext ctx);
	/**
	 * Exit a parse tree produced by {@link MonkeyC2020Parser#arrayAccess}.
	 * @param ctx the parse tree
	 */
	void exitArrayAccess(MonkeyC2020Parser.ArrayAccessContext ctx);
	/**
	 * Enter a parse tree produced by {@link MonkeyC2020Parser#keyValuePair}.
	 * @param ctx the parse tree
	 */
	void enterKeyValuePair(MonkeyC2020Parser.KeyValuePairContext ctx);
	/**
	 * Exit a parse tree produced by {@link MonkeyC2020Parser#keyValuePair}.
	 * @param ctx the parse tree
	 */
	void exitKeyValuePair(MonkeyC2020Parser.KeyValuePairContext ctx);
	/**
	 * Enter a parse tree produced by {@link MonkeyC2020Parser#creation}.
	 * @param ctx the parse tree
	 */
	void enterCreation(MonkeyC2020Parser.CreationContext ctx);
	/**
	 * Exit a parse tree produced by {@link MonkeyC2020Parser#creation}.
	 * @param ctx the parse tree
	 */
	void exitCreation(MonkeyC2020Parser.CreationContext ctx);
	/**
	 * Enter a parse tree produced by {@link MonkeyC2020Parser#objectCreation}.
	 * @param ctx the parse tree
	 */
	void enterObjectCreation(MonkeyC2020Parser.ObjectCreationContext ctx);
	/**
	 * Exit a parse tree produced by {@link MonkeyC2020Parser#objectCreation}.
	 * @param ctx the parse tree
	 */
	void exitObjectCreation(MonkeyC2020Parser.ObjectCreationContext ctx);
	/**
	 * Enter a parse tree produced by {@link MonkeyC2020Parser#bool}.
	 * @param ctx the parse tree
	 */
	void enterBool(MonkeyC2020Parser.BoolContext ctx);
	/**
	 * Exit a parse tree produced by {@link MonkeyC2020Parser#bool}.
	 * @param ctx the parse tree
	 */
	void exitBool(MonkeyC2020Parser.BoolContext ctx);
	/**
	 * Enter a parse tree produced by {@link MonkeyC2020Parser#nullReference}.
	 * @param ctx the parse tree
	 */
	void enterNullReference(MonkeyC2020Parser.NullReferenceContext ctx);
	/**
	 * Exit a parse tree produced by {@link MonkeyC2020Parser#nullReference}.
	 * @param ctx the parse tree
	 */
	void exitNullReference(MonkeyC2020Parser.NullReferenceContext ctx);
	/**
	 * Enter a parse tree produced by {@link MonkeyC2020Parser#string}.
	 * @param ctx the parse tree
	 */
	void enterString(MonkeyC2020Parser.StringContext ctx);
	/**
	 * Exit a parse tree produced by {@link MonkeyC2020Parser#string}.
	 * @param ctx the parse tree
	 */
	void exitString(MonkeyC2020Parser.StringContext ctx);
	/**
	 * Enter a parse tree produced by {@link MonkeyC2020Parser#character}.
	 * @param ctx the parse tree
	 */
	void enterCharacter(MonkeyC2020Parser.CharacterContext ctx);
	/**
	 * Exit a parse tree produced by {@link MonkeyC2020Parser#character}.
	 * @param ctx the parse tree
	 */
	void exitCharacter(MonkeyC2020Parser.CharacterContext ctx);
	/**
	 * Enter a parse tree produced by {@link MonkeyC2020Parser#number}.
	 * @param ctx the parse tree
	 */
	void enterNumber(MonkeyC2020Parser.NumberContext ctx);
	/**
	 * Exit a parse tree produced by {@link MonkeyC2020Parser#number}.
	 * @param ctx the parse tree
	 */
	void exitNumber(MonkeyC2020Parser.NumberContext ctx);
	/**
	 * Enter a parse tree produced by {@link MonkeyC2020Parser#symbol}.
	 * @param ctx the parse tree
	 */
	void enterSymbol(MonkeyC2020Parser.SymbolContext ctx);
	/**
	 * Exit a parse tree produced by {@link MonkeyC2020Parser#symbol}.
	 * @param ctx the parse tree
	 */
	void exitSymbol(MonkeyC2020Parser.SymbolContext ctx);
	/**
	 * Enter a parse tree produced by {@link MonkeyC2020Parser#symbolOrKeyword}.
	 * @param ctx the parse tree
	 */
	void enterSymbolOrKeyword(MonkeyC2020Parser.SymbolOrKeywordContext ctx);
	/**
	 * Exit a parse tree produced by {@link MonkeyC2020Parser#symbolOrKeyword}.
	 * @param ctx the parse tree
	 */
	void exitSymbolOrKeyword(MonkeyC2020Parser.SymbolOrKeywordContext ctx);
	/**
	 * Enter a parse tree produced by {@link MonkeyC2020Parser#symbolConstant}.
	 * @param ctx the parse tree
	 */
	void enterSymbolConstant(MonkeyC2020Parser.SymbolConstantContext ctx);
	/**
	 * Exit a parse tree produced by {@link MonkeyC2020Parser#symbolConstant}.
	 * @param ctx the parse tree
	 */
	void exitSymbolConstant(MonkeyC2020Parser.SymbolConstantContext ctx);
	/**
	 * Enter a parse tree produced by {@link MonkeyC2020Parser#symbolConstantId}.
	 * @param ctx the parse tree
	 */
	void enterSymbolConstantId(MonkeyC2020Parser.SymbolConstantIdContext ctx);
	/**
	 * Exit a parse tree produced by {@link MonkeyC2020Parser#symbolConstantId}.
	 * @param ctx the parse tree
	 */
	void exitSymbolConstantId(MonkeyC2020Parser.SymbolConstantIdContext ctx);
	/**
	 * Enter a parse tree produced by {@link MonkeyC2020Parser#symbolDeclaration}.
	 * @param ctx the parse tree
	 */
	void enterSymbolDeclaration(MonkeyC2020Parser.SymbolDeclarationContext ctx);
	/**
	 * Exit a parse tree produced by {@link MonkeyC2020Parser#symbolDeclaration}.
	 * @param ctx the parse tree
	 */
	void exitSymbolDeclaration(MonkeyC2020Parser.SymbolDeclarationContext ctx);
	/**
	 * Enter a parse tree produced by {@link MonkeyC2020Parser#localSymbolDeclaration}.
	 * @param ctx the parse tree
	 */
	void enterLocalSymbolDeclaration(MonkeyC2020Parser.LocalSymbolDeclarationContext ctx);
	/**
	 * Exit a parse tree produced by {@link MonkeyC2020Parser#localSymbolDeclaration}.
	 * @param ctx the parse tree
	 */
	void exitLocalSymbolDeclaration(MonkeyC2020Parser.LocalSymbolDeclarationContext ctx);
	/**
	 * Enter a parse tree produced by {@link MonkeyC2020Parser#symbolReference}.
	 * @param ctx the parse tree
	 */
	void enterSymbolReference(MonkeyC2020Parser.SymbolReferenceContext ctx);
	/**
	 * Exit a parse tree produced by {@link MonkeyC2020Parser#symbolReference}.
	 * @param ctx the parse tree
	 */
	void exitSymbolReference(MonkeyC2020Parser.SymbolReferenceContext ctx);
	/**
	 * Enter a parse tree produced by {@link MonkeyC2020Parser#symbolrefId}.
	 * @param ctx the parse tree
	 */
	void enterSymbolrefId(MonkeyC2020Parser.SymbolrefIdContext ctx);
	/**
	 * Exit a parse tree produced by {@link MonkeyC2020Parser#symbolrefId}.
	 * @param ctx the parse tree
	 */
	void exitSymbolrefId(MonkeyC2020Parser.SymbolrefIdContext ctx);
	/**
	 * Enter a parse tree produced by {@link MonkeyC2020Parser#symbolrefIdArray}.
	 * @param ctx the parse tree
	 */
	void enterSymbolrefIdArray(MonkeyC2020Parser.SymbolrefIdArrayContext ctx);
	/**
	 * Exit a parse tree produced by {@link MonkeyC2020Parser#symbolrefIdArray}.
	 * @param ctx the parse tree
	 */
	void exitSymbolrefIdArray(MonkeyC2020Parser.SymbolrefIdArrayContext ctx);
	/**
	 * Enter a parse tree produced by {@link MonkeyC2020Parser#sign}.
	 * @param ctx the parse tree
	 */
	void enterSign(MonkeyC2020Parser.SignContext ctx);
	/**
	 * Exit a parse tree produced by {@link MonkeyC2020Parser#sign}.
	 * @param ctx the parse tree
	 */
	void exitSign(MonkeyC2020Parser.SignContext ctx);
	/**
	 * Enter a parse tree produced by {@link MonkeyC2020Parser#integerLiteral}.
	 * @param ctx the parse tree
	 */
	void enterIntegerLiteral(MonkeyC2020Parser.IntegerLiteralContext ctx);
	/**
	 * Exit a parse tree produced by {@link MonkeyC2020Parser#integerLiteral}.
	 * @param ctx the parse tree
	 */
	void exitIntegerLiteral(MonkeyC2020Parser.IntegerLiteralContext ctx);
	/**
	 * Enter a parse tree produced by {@link MonkeyC2020Parser#floatLiteral}.
	 * @param ctx the parse tree
	 */
	void enterFloatLiteral(MonkeyC2020Parser.FloatLiteralContext ctx);
	/**
	 * Exit a parse tree produced by {@link MonkeyC2020Parser#floatLiteral}.
	 * @param ctx the parse tree
	 */
	void exitFloatLiteral(MonkeyC2020Parser.FloatLiteralContext ctx);
	/**
	 * Enter a parse tree produced by {@link MonkeyC2020Parser#keywords}.
	 * @param ctx the parse tree
	 */
	void enterKeywords(MonkeyC2020Parser.KeywordsContext ctx);
	/**
	 * Exit a parse tree produced by {@link MonkeyC2020Parser#keywords}.
	 * @param ctx the parse tree
	 */
	void exitKeywords(MonkeyC2020Parser.KeywordsContext ctx);
}
