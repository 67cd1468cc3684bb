package com.garmin.connectiq.common.antlr.ir;

import org.antlr.v4.runtime.tree.ParseTreeListener;

/**
 * This interface defines a complete listener for a parse tree produced by
 * {@link IrParser}.
 */
public interface IrListener extends ParseTreeListener {
	/**
	 * Enter a parse tree produced by {@link IrParser#topLevel}.
	 * @param ctx the parse tree
	 */
	void enterTopLevel(IrParser.TopLevelContext ctx);
	/**
	 * Exit a parse tree produced by {@link IrParser#topLevel}.
	 * @param ctx the parse tree
	 */
	void exitTopLevel(IrParser.TopLevelContext ctx);
	/**
	 * Enter a parse tree produced by {@link IrParser#properties}.
	 * @param ctx the parse tree
	 */
	void enterProperties(IrParser.PropertiesContext ctx);
	/**
	 * Exit a parse tree produced by {@link IrParser#properties}.
	 * @param ctx the parse tree
	 */
	void exitProperties(IrParser.PropertiesContext ctx);
	/**
	 * Enter a parse tree produced by {@link IrParser#property}.
	 * @param ctx the parse tree
	 */
	void enterProperty(IrParser.PropertyContext ctx);
	/**
	 * Exit a parse tree produced by {@link IrParser#property}.
	 * @param ctx the parse tree
	 */
	void exitProperty(IrParser.PropertyContext ctx);
	/**
	 * Enter a parse tree produced by {@link IrParser#propertyName}.
	 * @param ctx the parse tree
	 */
	void enterPropertyName(IrParser.PropertyNameContext ctx);
	/**
	 * Exit a parse tree produced by {@link IrParser#propertyName}.
	 * @param ctx the parse tree
	 */
	void exitPropertyName(IrParser.PropertyNameContext ctx);
	/**
	 * Enter a parse tree produced by {@link IrParser#propertyValue}.
	 * @param ctx the parse tree
	 */
	void enterPropertyValue(IrParser.PropertyValueContext ctx);
	/**
	 * Exit a parse tree produced by {@link IrParser#propertyValue}.
	 * @param ctx the parse tree
	 */
	void exitPropertyValue(IrParser.PropertyValueContext ctx);
	/**
	 * Enter a parse tree produced by {@link IrParser#propertyValueArray}.
	 * @param ctx the parse tree
	 */
	void enterPropertyValueArray(IrParser.PropertyValueArrayContext ctx);
	/**
	 * Exit a parse tree produced by {@link IrParser#propertyValueArray}.
	 * @param ctx the parse tree
	 */
	void exitPropertyValueArray(IrParser.PropertyValueArrayContext ctx);
	/**
	 * Enter a parse tree produced by {@link IrParser#typedecl}.
	 * @param ctx the parse tree
	 */
	void enterTypedecl(IrParser.TypedeclContext ctx);
	/**
	 * Exit a parse tree produced by {@link IrParser#typedecl}.
	 * @param ctx the parse tree
	 */
	void exitTypedecl(IrParser.TypedeclContext ctx);
	/**
	 * Enter a parse tree produced by {@link IrParser#typedef}.
	 * @param ctx the parse tree
	 */
	void enterTypedef(IrParser.TypedefContext ctx);
	/**
	 * Exit a parse tree produced by {@link IrParser#typedef}.
	 * @param ctx the parse tree
	 */
	void exitTypedef(IrParser.TypedefContext ctx);
	/**
	 * Enter a parse tree produced by {@link IrParser#polyType}.
	 * @param ctx the parse tree
	 */
	void enterPolyType(IrParser.PolyTypeContext ctx);
	/**
	 * Exit a parse tree produced by {@link IrParser#polyType}.
	 * @param ctx the parse tree
	 */
	void exitPolyType(IrParser.PolyTypeContext ctx);
	/**
	 * Enter a parse tree produced by {@link IrParser#type}.
	 * @param ctx the parse tree
	 */
	void enterType(IrParser.TypeContext ctx);
	/**
	 * Exit a parse tree produced by {@link IrParser#type}.
	 * @param ctx the parse tree
	 */
	void exitType(IrParser.TypeContext ctx);
	/**
	 * Enter a parse tree produced by {@link IrParser#dictionaryType}.
	 * @param ctx the parse tree
	 */
	void enterDictionaryType(IrParser.DictionaryTypeContext ctx);
	/**
	 * Exit a parse tree produced by {@link IrParser#dictionaryType}.
	 * @param ctx the parse tree
	 */
	void exitDictionaryType(IrParser.DictionaryTypeContext ctx);
	/**
	 * Enter a parse tree produced by {@link IrParser#dictionaryKeyTypePair}.
	 * @param ctx the parse tree
	 */
	void enterDictionaryKeyTypePair(IrParser.DictionaryKeyTypePairContext ctx);
	/**
	 * Exit a parse tree produced by {@link IrParser#dictionaryKeyTypePair}.
	 * @param ctx the parse tree
	 */
	void exitDictionaryKeyTypePair(IrParser.DictionaryKeyTypePairContext ctx);
	/**
	 * Enter a parse tree produced by {@link IrParser#arrayType}.
	 * @param ctx the parse tree
	 */
	void enterArrayType(IrParser.ArrayTypeContext ctx);
	/**
	 * Exit a parse tree produced by {@link IrParser#arrayType}.
	 * @param ctx the parse tree
	 */
	void exitArrayType(IrParser.ArrayTypeContext ctx);
	/**
	 * Enter a parse tree produced by {@link IrParser#concreteType}.
	 * @param ctx the parse tree
	 */
	void enterConcreteType(IrParser.ConcreteTypeContext ctx);
	/**
	 * Exit a parse tree produced by {@link IrParser#concreteType}.
	 * @param ctx the parse tree
	 */
	void exitConcreteType(IrParser.ConcreteTypeContext ctx);
	/**
	 * Enter a parse tree produced by {@link IrParser#interfaceType}.
	 * @param ctx the parse tree
	 */
	void enterInterfaceType(IrParser.InterfaceTypeContext ctx);
	/**
	 * Exit a parse tree produced by {@link IrParser#interfaceType}.
	 * @param ctx the parse tree
	 */
	void exitInterfaceType(IrParser.InterfaceTypeContext ctx);
	/**
	 * Enter a parse tree produced by {@link IrParser#interfaceEntry}.
	 * @param ctx the parse tree
	 */
	void enterInterfaceEntry(IrParser.InterfaceEntryContext ctx);
	/**
	 * Exit a parse tree produced by {@link IrParser#interfaceEntry}.
	 * @param ctx the parse tree
	 */
	void exitInterfaceEntry(IrParser.InterfaceEntryContext ctx);
	/**
	 * Enter a parse tree produced by {@link IrParser#callbackType}.
	 * @param ctx the parse tree
	 */
	void enterCallbackType(IrParser.CallbackTypeContext ctx);
	/**
	 * Exit a parse tree produced by {@link IrParser#callbackType}.
	 * @param ctx the parse tree
	 */
	void exitCallbackType(IrParser.CallbackTypeContext ctx);
	/**
	 * Enter a parse tree produced by {@link IrParser#nullType}.
	 * @param ctx the parse tree
	 */
	void enterNullType(IrParser.NullTypeContext ctx);
	/**
	 * Exit a parse tree produced by {@link IrParser#nullType}.
	 * @param ctx the parse tree
	 */
	void exitNullType(IrParser.NullTypeContext ctx);
	/**
	 * Enter a parse tree produced by {@link IrParser#voidType}.
	 * @param ctx the parse tree
	 */
	void enterVoidType(IrParser.VoidTypeContext ctx);
	/**
	 * Exit a parse tree produced by {@link IrParser#voidType}.
	 * @param ctx the parse tree
	 */
	void exitVoidType(IrParser.VoidTypeContext ctx);
	/**
	 * Enter a parse tree produced by {@link IrParser#tupleType}.
	 * @param ctx the parse tree
	 */
	void enterTupleType(IrParser.TupleTypeContext ctx);
	/**
	 * Exit a parse tree produced by {@link IrParser#tupleType}.
	 * @param ctx the parse tree
	 */
	void exitTupleType(IrParser.TupleTypeContext ctx);
	/**
	 * Enter a parse tree produced by {@link IrParser#classVisibilityLevels}.
	 * @param ctx the parse tree
	 */
	void enterClassVisibilityLevels(IrParser.ClassVisibilityLevelsContext ctx);
	/**
	 * Exit a parse tree produced by {@link IrParser#classVisibilityLevels}.
	 * @param ctx the parse tree
	 */
	void exitClassVisibilityLevels(IrParser.ClassVisibilityLevelsContext ctx);
	/**
	 * Enter a parse tree produced by {@link IrParser#usingdef}.
	 * @param ctx the parse tree
	 */
	void enterUsingdef(IrParser.UsingdefContext ctx);
	/**
	 * Exit a parse tree produced by {@link IrParser#usingdef}.
	 * @param ctx the parse tree
	 */
	void exitUsingdef(IrParser.UsingdefContext ctx);
	/**
	 * Enter a parse tree produced by {@link IrParser#importdef}.
	 * @param ctx the parse tree
	 */
	void enterImportdef(IrParser.ImportdefContext ctx);
	/**
	 * Exit a parse tree produced by {@link IrParser#importdef}.
	 * @param ctx the parse tree
	 */
	void exitImportdef(IrParser.ImportdefContext ctx);
	/**
	 * Enter a parse tree produced by {@link IrParser#aliasdef}.
	 * @param ctx the parse tree
	 */
	void enterAliasdef(IrParser.AliasdefContext ctx);
	/**
	 * Exit a parse tree produced by {@link IrParser#aliasdef}.
	 * @param ctx the parse tree
	 */
	void exitAliasdef(IrParser.AliasdefContext ctx);
	/**
	 * Enter a parse tree produced by {@link IrParser#moduleId}.
	 * @param ctx the parse tree
	 */
	void enterModuleId(IrParser.ModuleIdContext ctx);
	/**
	 * Exit a parse tree produced by {@link IrParser#moduleId}.
	 * @param ctx the parse tree
	 */
	void exitModuleId(IrParser.ModuleIdContext ctx);
	/**
	 * Enter a parse tree produced by {@link IrParser#classDefinition}.
	 * @param ctx the parse tree
	 */
	void enterClassDefinition(IrParser.ClassDefinitionContext ctx);
	/**
	 * Exit a parse tree produced by {@link IrParser#classDefinition}.
	 * @param ctx the parse tree
	 */
	void exitClassDefinition(IrParser.ClassDefinitionContext ctx);
	/**
	 * Enter a parse tree produced by {@link IrParser#classStatements}.
	 * @param ctx the parse tree
	 */
	void enterClassStatements(IrParser.ClassStatementsContext ctx);
	/**
	 * Exit a parse tree produced by {@link IrParser#classStatements}.
	 * @param ctx the parse tree
	 */
	void exitClassStatements(IrParser.ClassStatementsContext ctx);
	/**
	 * Enter a parse tree produced by {@link IrParser#classStatement}.
	 * @param ctx the parse tree
	 */
	void enterClassStatement(IrParser.ClassStatementContext ctx);
	/**
	 * Exit a parse tree produced by {@link IrParser#classStatement}.
	 * @param ctx the parse tree
	 */
	void exitClassStatement(IrParser.ClassStatementContext ctx);
	/**
	 * Enter a parse tree produced by {@link IrParser#moduleDefinition}.
	 * @param ctx the parse tree
	 */
	void enterModuleDefinition(IrParser.ModuleDefinitionContext ctx);
	/**
	 * Exit a parse tree produced by {@link IrParser#moduleDefinition}.
	 * @param ctx the parse tree
	 */
	void exitModuleDefinition(IrParser.ModuleDefinitionContext ctx);
	/**
	 * Enter a parse tree produced by {@link IrParser#moduleStatements}.
	 * @param ctx the parse tree
	 */
	void enterModuleStatements(IrParser.ModuleStatementsContext ctx);
	/**
	 * Exit a parse tree produced by {@link IrParser#moduleStatements}.
	 * @param ctx the parse tree
	 */
	void exitModuleStatements(IrParser.ModuleStatementsContext ctx);
	/**
	 * Enter a parse tree produced by {@link IrParser#moduleStatement}.
	 * @param ctx the parse tree
	 */
	void enterModuleStatement(IrParser.ModuleStatementContext ctx);
	/**
	 * Exit a parse tree produced by {@link IrParser#moduleStatement}.
	 * @param ctx the parse tree
	 */
	void exitModuleStatement(IrParser.ModuleStatementContext ctx);
	/**
	 * Enter a parse tree produced by {@link IrParser#varDefinition}.
	 * @param ctx the parse tree
	 */
	void enterVarDefinition(IrParser.VarDefinitionContext ctx);
	/**
	 * Exit a parse tree produced by {@link IrParser#varDefinition}.
	 * @param ctx the parse tree
	 */
	void exitVarDefinition(IrParser.VarDefinitionContext ctx);
	/**
	 * Enter a parse tree produced by {@link IrParser#constDefinition}.
	 * @param ctx the parse tree
	 */
	void enterConstDefinition(IrParser.ConstDefinitionContext ctx);
	/**
	 * Exit a parse tree produced by {@link IrParser#constDefinition}.
	 * @param ctx the parse tree
	 */
	void exitConstDefinition(IrParser.ConstDefinitionContext ctx);
	/**
	 * Enter a parse tree produced by {@link IrParser#enumdef}.
	 * @param ctx the parse tree
	 */
	void enterEnumdef(IrParser.EnumdefContext ctx);
	/**
	 * Exit a parse tree produced by {@link IrParser#enumdef}.
	 * @param ctx the parse tree
	 */
	void exitEnumdef(IrParser.EnumdefContext ctx);
	/**
	 * Enter a parse tree produced by {@link IrParser#enumDeclaration}.
	 * @param ctx the parse tree
	 */
	void enterEnumDeclaration(IrParser.EnumDeclarationContext ctx);
	/**
	 * Exit a parse tree produced by {@link IrParser#enumDeclaration}.
	 * @param ctx the parse tree
	 */
	void exitEnumDeclaration(IrParser.EnumDeclarationContext ctx);
	/**
	 * Enter a parse tree produced by {@link IrParser#enumValue}.
	 * @param ctx the parse tree
	 */
	void enterEnumValue(IrParser.EnumValueContext ctx);
	/**
	 * Exit a parse tree produced by {@link IrParser#enumValue}.
	 * @param ctx the parse tree
	 */
	void exitEnumValue(IrParser.EnumValueContext ctx);
	/**
	 * Enter a parse tree produced by {@link IrParser#functionSignature}.
	 * @param ctx the parse tree
	 */
	void enterFunctionSignature(IrParser.FunctionSignatureContext ctx);
	/**
	 * Exit a parse tree produced by {@link IrParser#functionSignature}.
	 * @param ctx the parse tree
	 */
	void exitFunctionSignature(IrParser.FunctionSignatureContext ctx);
	/**
	 * Enter a parse tree produced by {@link IrParser#function}.
	 * @param ctx the parse tree
	 */
	void enterFunction(IrParser.FunctionContext ctx);
	/**
	 * Exit a parse tree produced by {@link IrParser#function}.
	 * @param ctx the parse tree
	 */
	void exitFunction(IrParser.FunctionContext ctx);
	/**
	 * Enter a parse tree produced by {@link IrParser#initFunction}.
	 * @param ctx the parse tree
	 */
	void enterInitFunction(IrParser.InitFunctionContext ctx);
	/**
	 * Exit a parse tree produced by {@link IrParser#initFunction}.
	 * @param ctx the parse tree
	 */
	void exitInitFunction(IrParser.InitFunctionContext ctx);
	/**
	 * Enter a parse tree produced by {@link IrParser#nameTypePair}.
	 * @param ctx the parse tree
	 */
	void enterNameTypePair(IrParser.NameTypePairContext ctx);
	/**
	 * Exit a parse tree produced by {@link IrParser#nameTypePair}.
	 * @param ctx the parse tree
	 */
	void exitNameTypePair(IrParser.NameTypePairContext ctx);
	/**
	 * Enter a parse tree produced by {@link IrParser#functionStatement}.
	 * @param ctx the parse tree
	 */
	void enterFunctionStatement(IrParser.FunctionStatementContext ctx);
	/**
	 * Exit a parse tree produced by {@link IrParser#functionStatement}.
	 * @param ctx the parse tree
	 */
	void exitFunctionStatement(IrParser.FunctionStatementContext ctx);
	/**
	 * Enter a parse tree produced by {@link IrParser#assignment}.
	 * @param ctx the parse tree
	 */
	void enterAssignment(IrParser.AssignmentContext ctx);
	/**
	 * Exit a parse tree produced by {@link IrParser#assignment}.
	 * @param ctx the parse tree
	 */
	void exitAssignment(IrParser.AssignmentContext ctx);
	/**
	 * Enter a parse tree produced by {@link IrParser#assignmentType}.
	 * @param ctx the parse tree
	 */
	void enterAssignmentType(IrParser.AssignmentTypeContext ctx);
	/**
	 * Exit a parse tree produced by {@link IrParser#assignmentType}.
	 * @param ctx the parse tree
	 */
	void exitAssignmentType(IrParser.AssignmentTypeContext ctx);
	/**
	 * Enter a parse tree produced by {@link IrParser#memoryModifyingOperation}.
	 * @param ctx the parse tree
	 */
	void enterMemoryModifyingOperation(IrParser.MemoryModifyingOperationContext ctx);
	/**
	 * Exit a parse tree produced by {@link IrParser#memoryModifyingOperation}.
	 * @param ctx the parse tree
	 */
	void exitMemoryModifyingOperation(IrParser.MemoryModifyingOperationContext ctx);
	/**
	 * Enter a parse tree produced by {@link IrParser#creation}.
	 * @param ctx the parse tree
	 */
	void enterCreation(IrParser.CreationContext ctx);
	/**
	 * Exit a parse tree produced by {@link IrParser#creation}.
	 * @param ctx the parse tree
	 */
	void exitCreation(IrParser.CreationContext ctx);
	/**
	 * Enter a parse tree produced by {@link IrParser#phi}.
	 * @param ctx the parse tree
	 */
	void enterPhi(IrParser.PhiContext ctx);
	/**
	 * Exit a parse tree produced by {@link IrParser#phi}.
	 * @param ctx the parse tree
	 */
	void exitPhi(IrParser.PhiContext ctx);
	/**
	 * Enter a parse tree produced by {@link IrParser#typeCast}.
	 * @param ctx the parse tree
	 */
	void enterTypeCast(IrParser.TypeCastContext ctx);
	/**
	 * Exit a parse tree produced by {@link IrParser#typeCast}.
	 * @param ctx the parse tree
	 */
	void exitTypeCast(IrParser.TypeCastContext ctx);
	/**
	 * Enter a parse tree produced by {@link IrParser#typeCastExpression}.
	 * @param ctx the parse tree
	 */
	void enterTypeCastExpression(IrParser.TypeCastExpressionContext ctx);
	/**
	 * Exit a parse tree produced by {@link IrParser#typeCastExpression}.
	 * @param ctx the parse tree
	 */
	void exitTypeCastExpression(IrParser.TypeCastExpressionContext ctx);
	/**
	 * Enter a parse tree produced by {@link IrParser#involatileOp}.
	 * @param ctx the parse tree
	 */
	void enterInvolatileOp(IrParser.InvolatileOpContext ctx);
	/**
	 * Exit a parse tree produced by {@link IrParser#involatileOp}.
	 * @param ctx the parse tree
	 */
	void exitInvolatileOp(IrParser.InvolatileOpContext ctx);
	/**
	 * Enter a parse tree produced by {@link IrParser#singleArgumentOp}.
	 * @param ctx the parse tree
	 */
	void enterSingleArgumentOp(IrParser.SingleArgumentOpContext ctx);
	/**
	 * Exit a parse tree produced by {@link IrParser#singleArgumentOp}.
	 * @param ctx the parse tree
	 */
	void exitSingleArgumentOp(IrParser.SingleArgumentOpContext ctx);
	/**
	 * Enter a parse tree produced by {@link IrParser#localDefinition}.
	 * @param ctx the parse tree
	 */
	void enterLocalDefinition(IrParser.LocalDefinitionContext ctx);
	/**
	 * Exit a parse tree produced by {@link IrParser#localDefinition}.
	 * @param ctx the parse tree
	 */
	void exitLocalDefinition(IrParser.LocalDefinitionContext ctx);
	/**
	 * Enter a parse tree produced by {@link IrParser#localAccess}.
	 * @param ctx the parse tree
	 */
	void enterLocalAccess(IrParser.LocalAccessContext ctx);
	/**
	 * Exit a parse tree produced by {@link IrParser#localAccess}.
	 * @param ctx the parse tree
	 */
	void exitLocalAccess(IrParser.LocalAccessContext ctx);
	/**
	 * Enter a parse tree produced by {@link IrParser#localAssignmentStatement}.
	 * @param ctx the parse tree
	 */
	void enterLocalAssignmentStatement(IrParser.LocalAssignmentStatementContext ctx);
	/**
	 * Exit a parse tree produced by {@link IrParser#localAssignmentStatement}.
	 * @param ctx the parse tree
	 */
	void exitLocalAssignmentStatement(IrParser.LocalAssignmentStatementContext ctx);
	/**
	 * Enter a parse tree produced by {@link IrParser#objectMemberAccess}.
	 * @param ctx the parse tree
	 */
	void enterObjectMemberAccess(IrParser.ObjectMemberAccessContext ctx);
	/**
	 * Exit a parse tree produced by {@link IrParser#objectMemberAccess}.
	 * @param ctx the parse tree
	 */
	void exitObjectMemberAccess(IrParser.ObjectMemberAccessContext ctx);
	/**
	 * Enter a parse tree produced by {@link IrParser#objectMemberAssignmentStatement}.
	 * @param ctx the parse tree
	 */
	void enterObjectMemberAssignmentStatement(IrParser.ObjectMemberAssignmentStatementContext ctx);
	/**
	 * Exit a parse tree produced by {@link IrParser#objectMemberAssignmentStatement}.
	 * @param ctx the parse tree
	 */
	void exitObjectMemberAssignmentStatement(IrParser.ObjectMemberAssignmentStatementContext ctx);
	/**
	 * Enter a parse tree produced by {@link IrParser#moduleAccess}.
	 * @param ctx the parse tree
	 */
	void enterModuleAccess(IrParser.ModuleAccessContext ctx);
	/**
	 * Exit a parse tree produced by {@link IrParser#moduleAccess}.
	 * @param ctx the parse tree
	 */
	void exitModuleAccess(IrParser.ModuleAccessContext ctx);
	/**
	 * Enter a parse tree produced by {@link IrParser#stackOperation}.
	 * @param ctx the parse tree
	 */
	void enterStackOperation(IrParser.StackOperationContext ctx);
	/**
	 * Exit a parse tree produced by {@link IrParser#stackOperation}.
	 * @param ctx the parse tree
	 */
	void exitStackOperation(IrParser.StackOperationContext ctx);
	/**
	 * Enter a parse tree produced by {@link IrParser#stackDuplication}.
	 * @param ctx the parse tree
	 */
	void enterStackDuplication(IrParser.StackDuplicationContext ctx);
	/**
	 * Exit a parse tree produced by {@link IrParser#stackDuplication}.
	 * @param ctx the parse tree
	 */
	void exitStackDuplication(IrParser.StackDuplicationContext ctx);
	/**
	 * Enter a parse tree produced by {@link IrParser#valueIndexArgument}.
	 * @param ctx the parse tree
	 */
	void enterValueIndexArgument(IrParser.ValueIndexArgumentContext ctx);
	/**
	 * Exit a parse tree produced by {@link IrParser#valueIndexArgument}.
	 * @param ctx the parse tree
	 */
	void exitValueIndexArgument(IrParser.ValueIndexArgumentContext ctx);
	/**
	 * Enter a parse tree produced by {@link IrParser#arrayAccess}.
	 * @param ctx the parse tree
	 */
	void enterArrayAccess(IrParser.ArrayAccessContext ctx);
	/**
	 * Exit a parse tree produced by {@link IrParser#arrayAccess}.
	 * @param ctx the parse tree
	 */
	void exitArrayAccess(IrParser.ArrayAccessContext ctx);
	/**
	 * Enter a parse tree produced by {@link IrParser#arrayAssignmentStatement}.
	 * @param ctx the parse tree
	 */
	void enterArrayAssignmentStatement(IrParser.ArrayAssignmentStatementContext ctx);
	/**
	 * Exit a parse tree produced by {@link IrParser#arrayAssignmentStatement}.
	 * @param ctx the parse tree
	 */
	void exitArrayAssignmentStatement(IrParser.ArrayAssignmentStatementContext ctx);
	/**
	 * Enter a parse tree produced by {@link IrParser#arrayIndexArgument}.
	 * @param ctx the parse tree
	 */
	void enterArrayIndexArgument(IrParser.ArrayIndexArgumentContext ctx);
	/**
	 * Exit a parse tree produced by {@link IrParser#arrayIndexArgument}.
	 * @param ctx the parse tree
	 */
	void exitArrayIndexArgument(IrParser.ArrayIndexArgumentContext ctx);
	/**
	 * Enter a parse tree produced by {@link IrParser#returnStatement}.
	 * @param ctx the parse tree
	 */
	void enterReturnStatement(IrParser.ReturnStatementContext ctx);
	/**
	 * Exit a parse tree produced by {@link IrParser#returnStatement}.
	 * @param ctx the parse tree
	 */
	void exitReturnStatement(IrParser.ReturnStatementContext ctx);
	/**
	 * Enter a parse tree produced by {@link IrParser#jsrReturnStatement}.
	 * @param ctx the parse tree
	 */
	void enterJsrReturnStatement(IrParser.JsrReturnStatementContext ctx);
	/**
	 * Exit a parse tree produced by {@link IrParser#jsrReturnStatement}.
	 * @param ctx the parse tree
	 */
	void exitJsrReturnStatement(IrParser.JsrReturnStatementContext ctx);
	/**
	 * Enter a parse tree produced by {@link IrParser#throwStatement}.
	 * @param ctx the parse tree
	 */
	void enterThrowStatement(IrParser.ThrowStatementContext ctx);
	/**
	 * Exit a parse tree produced by {@link IrParser#throwStatement}.
	 * @param ctx the parse tree
	 */
	void exitThrowStatement(IrParser.ThrowStatementContext ctx);
	/**
	 * Enter a parse tree produced by {@link IrParser#fileInfo}.
	 * @param ctx the parse tree
	 */
	void enterFileInfo(IrParser.FileInfoContext ctx);
	/**
	 * Exit a parse tree produced by {@link IrParser#fileInfo}.
	 * @param ctx the parse tree
	 */
	void exitFileInfo(IrParser.FileInfoContext ctx);
	/**
	 * Enter a parse tree produced by {@link IrParser#localScope}.
	 * @param ctx the parse tree
	 */
	void enterLocalScope(IrParser.LocalScopeContext ctx);
	/**
	 * Exit a parse tree produced by {@link IrParser#localScope}.
	 * @param ctx the parse tree
	 */
	void exitLocalScope(IrParser.LocalScopeContext ctx);
	/**
	 * Enter a parse tree produced by {@link IrParser#exceptionInfo}.
	 * @param ctx the parse tree
	 */
	void enterExceptionInfo(IrParser.ExceptionInfoContext ctx);
	/**
	 * Exit a parse tree produced by {@link IrParser#exceptionInfo}.
	 * @param ctx the parse tree
	 */
	void exitExceptionInfo(IrParser.ExceptionInfoContext ctx);
	/**
	 * Enter a parse tree produced by {@link IrParser#forLoopInfo}.
	 * @param ctx the parse tree
	 */
	void enterForLoopInfo(IrParser.ForLoopInfoContext ctx);
	/**
	 * Exit a parse tree produced by {@link IrParser#forLoopInfo}.
	 * @param ctx the parse tree
	 */
	void exitForLoopInfo(IrParser.ForLoopInfoContext ctx);
	/**
	 * Enter a parse tree produced by {@link IrParser#whileLoopInfo}.
	 * @param ctx the parse tree
	 */
	void enterWhileLoopInfo(IrParser.WhileLoopInfoContext ctx);
	/**
	 * Exit a parse tree produced by {@link IrParser#whileLoopInfo}.
	 * @param ctx the parse tree
	 */
	void exitWhileLoopInfo(IrParser.WhileLoopInfoContext ctx);
	/**
	 * Enter a parse tree produced by {@link IrParser#switchInfo}.
	 * @param ctx the parse tree
	 */
	void enterSwitchInfo(IrParser.SwitchInfoContext ctx);
	/**
	 * Exit a parse tree produced by {@link IrParser#switchInfo}.
	 * @param ctx the parse tree
	 */
	void exitSwitchInfo(IrParser.SwitchInfoContext ctx);
	/**
	 * Enter a parse tree produced by {@link IrParser#symbolInfo}.
	 * @param ctx the parse tree
	 */
	void enterSymbolInfo(IrParser.SymbolInfoContext ctx);
	/**
	 * Exit a parse tree produced by {@link IrParser#symbolInfo}.
	 * @param ctx the parse tree
	 */
	void exitSymbolInfo(IrParser.SymbolInfoContext ctx);
	/**
	 * Enter a parse tree produced by {@link IrParser#symbolName}.
	 * @param ctx the parse tree
	 */
	void enterSymbolName(IrParser.SymbolNameContext ctx);
	/**
	 * Exit a parse tree produced by {@link IrParser#symbolName}.
	 * @param ctx the parse tree
	 */
	void exitSymbolName(IrParser.SymbolNameContext ctx);
	/**
	 * Enter a parse tree produced by {@link IrParser#callArgsList}.
	 * @param ctx the parse tree
	 */
	void enterCallArgsList(IrParser.CallArgsListContext ctx);
	/**
	 * Exit a parse tree produced by {@link IrParser#callArgsList}.
	 * @param ctx the parse tree
	 */
	void exitCallArgsList(IrParser.CallArgsListContext ctx);
	/**
	 * Enter a parse tree produced by {@link IrParser#call}.
	 * @param ctx the parse tree
	 */
	void enterCall(IrParser.CallContext ctx);
	/**
	 * Exit a parse tree produced by {@link IrParser#call}.
	 * @param ctx the parse tree
	 */
	void exitCall(IrParser.CallContext ctx);
	/**
	 * Enter a parse tree produced by {@link IrParser#branch}.
	 * @param ctx the parse tree
	 */
	void enterBranch(IrParser.BranchContext ctx);
	/**
	 * Exit a parse tree produced by {@link IrParser#branch}.
	 * @param ctx the parse tree
	 */
	void exitBranch(IrParser.BranchContext ctx);
	/**
	 * Enter a parse tree produced by {@link IrParser#branchTypes}.
	 * @param ctx the parse tree
	 */
	void enterBranchTypes(IrParser.BranchTypesContext ctx);
	/**
	 * Exit a parse tree produced by {@link IrParser#branchTypes}.
	 * @param ctx the parse tree
	 */
	void exitBranchTypes(IrParser.BranchTypesContext ctx);
	/**
	 * Enter a parse tree produced by {@link IrParser#labelReference}.
	 * @param ctx the parse tree
	 */
	void enterLabelReference(IrParser.LabelReferenceContext ctx);
	/**
	 * Exit a parse tree produced by {@link IrParser#labelReference}.
	 * @param ctx the parse tree
	 */
	void exitLabelReference(IrParser.LabelReferenceContext ctx);
	/**
	 * Enter a parse tree produced by {@link IrParser#labelDefinition}.
	 * @param ctx the parse tree
	 */
	void enterLabelDefinition(IrParser.LabelDefinitionContext ctx);
	/**
	 * Exit a parse tree produced by {@link IrParser#labelDefinition}.
	 * @param ctx the parse tree
	 */
	void exitLabelDefinition(IrParser.LabelDefinitionContext ctx);
	/**
	 * Enter a parse tree produced by {@link IrParser#op}.
	 * @param ctx the parse tree
	 */
	void enterOp(IrParser.OpContext ctx);
	/**
	 * Exit a parse tree produced by {@link IrParser#op}.
	 * @param ctx the parse tree
	 */
	void exitOp(IrParser.OpContext ctx);
	/**
	 * Enter a parse tree produced by {@link IrParser#nonCommutativeOp}.
	 * @param ctx the parse tree
	 */
	void enterNonCommutativeOp(IrParser.NonCommutativeOpContext ctx);
	/**
	 * Exit a parse tree produced by {@link IrParser#nonCommutativeOp}.
	 * @param ctx the parse tree
	 */
	void exitNonCommutativeOp(IrParser.NonCommutativeOpContext ctx);
	/**
	 * Enter a parse tree produced by {@link IrParser#commutativeOp}.
	 * @param ctx the parse tree
	 */
	void enterCommutativeOp(IrParser.CommutativeOpContext ctx);
	/**
	 * Exit a parse tree produced by {@link IrParser#commutativeOp}.
	 * @param ctx the parse tree
	 */
	void exitCommutativeOp(IrParser.CommutativeOpContext ctx);
	/**
	 * Enter a parse tree produced by {@link IrParser#singleOp}.
	 * @param ctx the parse tree
	 */
	void enterSingleOp(IrParser.SingleOpContext ctx);
	/**
	 * Exit a parse tree produced by {@link IrParser#singleOp}.
	 * @param ctx the parse tree
	 */
	void exitSingleOp(IrParser.SingleOpContext ctx);
	/**
	 * Enter a parse tree produced by {@link IrParser#value}.
	 * @param ctx the parse tree
	 */
	void enterValue(IrParser.ValueContext ctx);
	/**
	 * Exit a parse tree produced by {@link IrParser#value}.
	 * @param ctx the parse tree
	 */
	void exitValue(IrParser.ValueContext ctx);
	/**
	 * Enter a parse tree produced by {@link IrParser#self}.
	 * @param ctx the parse tree
	 */
	void enterSelf(IrParser.SelfContext ctx);
	/**
	 * Exit a parse tree produced by {@link IrParser#self}.
	 * @param ctx the parse tree
	 */
	void exitSelf(IrParser.SelfContext ctx);
	/**
	 * Enter a parse tree produced by {@link IrParser#symbol}.
	 * @param ctx the parse tree
	 */
	void enterSymbol(IrParser.SymbolContext ctx);
	/**
	 * Exit a parse tree produced by {@link IrParser#symbol}.
	 * @param ctx the parse tree
	 */
	void exitSymbol(IrParser.SymbolContext ctx);
	/**
	 * Enter a parse tree produced by {@link IrParser#bool}.
	 * @param ctx the parse tree
	 */
	void enterBool(IrParser.BoolContext ctx);
	/**
	 * Exit a parse tree produced by {@link IrParser#bool}.
	 * @param ctx the parse tree
	 */
	void exitBool(IrParser.BoolContext ctx);
	/**
	 * Enter a parse tree produced by {@link IrParser#number}.
	 * @param ctx the parse tree
	 */
	void enterNumber(IrParser.NumberContext ctx);
	/**
	 * Exit a parse tree produced by {@link IrParser#number}.
	 * @param ctx the parse tree
	 */
	void exitNumber(IrParser.NumberContext ctx);
	/**
	 * Enter a parse tree produced by {@link IrParser#sign}.
	 * @param ctx the parse tree
	 */
	void enterSign(IrParser.SignContext ctx);
	/**
	 * Exit a parse tree produced by {@link IrParser#sign}.
	 * @param ctx the parse tree
	 */
	void exitSign(IrParser.SignContext ctx);
	/**
	 * Enter a parse tree produced by {@link IrParser#intNumber}.
	 * @param ctx the parse tree
	 */
	void enterIntNumber(IrParser.IntNumberContext ctx);
	/**
	 * Exit a parse tree produced by {@link IrParser#intNumber}.
	 * @param ctx the parse tree
	 */
	void exitIntNumber(IrParser.IntNumberContext ctx);
	/**
	 * Enter a parse tree produced by {@link IrParser#floatNumber}.
	 * @param ctx the parse tree
	 */
	void enterFloatNumber(IrParser.FloatNumberContext ctx);
	/**
	 * Exit a parse tree produced by {@link IrParser#floatNumber}.
	 * @param ctx the parse tree
	 */
	void exitFloatNumber(IrParser.FloatNumberContext ctx);
	/**
	 * Enter a parse tree produced by {@link IrParser#octalNumber}.
	 * @param ctx the parse tree
	 */
	void enterOctalNumber(IrParser.OctalNumberContext ctx);
	/**
	 * Exit a parse tree produced by {@link IrParser#octalNumber}.
	 * @param ctx the parse tree
	 */
	void exitOctalNumber(IrParser.OctalNumberContext ctx);
	/**
	 * Enter a parse tree produced by {@link IrParser#hexNumber}.
	 * @param ctx the parse tree
	 */
	void enterHexNumber(IrParser.HexNumberContext ctx);
	/**
	 * Exit a parse tree produced by {@link IrParser#hexNumber}.
	 * @param ctx the parse tree
	 */
	void exitHexNumber(IrParser.HexNumberContext ctx);
	/**
	 * Enter a parse tree produced by {@link IrParser#string}.
	 * @param ctx the parse tree
	 */
	void enterString(IrParser.StringContext ctx);
	/**
	 * Exit a parse tree produced by {@link IrParser#string}.
	 * @param ctx the parse tree
	 */
	void exitString(IrParser.StringContext ctx);
	/**
	 * Enter a parse tree produced by {@link IrParser#character}.
	 * @param ctx the parse tree
	 */
	void enterCharacter(IrParser.CharacterContext ctx);
	/**
	 * Exit a parse tree produced by {@link IrParser#character}.
	 * @param ctx the parse tree
	 */
	void exitCharacter(IrParser.CharacterContext ctx);
	/**
	 * Enter a parse tree produced by {@link IrParser#regdef}.
	 * @param ctx the parse tree
	 */
	void enterRegdef(IrParser.RegdefContext ctx);
	/**
	 * Exit a parse tree produced by {@link IrParser#regdef}.
	 * @param ctx the parse tree
	 */
	void exitRegdef(IrParser.RegdefContext ctx);
	/**
	 * Enter a parse tree produced by {@link IrParser#nullValue}.
	 * @param ctx the parse tree
	 */
	void enterNullValue(IrParser.NullValueContext ctx);
	/**
	 * Exit a parse tree produced by {@link IrParser#nullValue}.
	 * @param ctx the parse tree
	 */
	void exitNullValue(IrParser.NullValueContext ctx);
	/**
	 * Enter a parse tree produced by {@link IrParser#exception}.
	 * @param ctx the parse tree
	 */
	void enterException(IrParser.ExceptionContext ctx);
	/**
	 * Exit a parse tree produced by {@link IrParser#exception}.
	 * @param ctx the parse tree
	 */
	void exitException(IrParser.ExceptionContext ctx);
	/**
	 * Enter a parse tree produced by {@link IrParser#keywordName}.
	 * @param ctx the parse tree
	 */
	void enterKeywordName(IrParser.KeywordNameContext ctx);
	/**
	 * Exit a parse tree produced by {@link IrParser#keywordName}.
	 * @param ctx the parse tree
	 */
	void exitKeywordName(IrParser.KeywordNameContext ctx);
	/**
	 * Enter a parse tree produced by {@link IrParser#name}.
	 * @param ctx the parse tree
	 */
	void enterName(IrParser.NameContext ctx);
	/**
	 * Exit a parse tree produced by {@link IrParser#name}.
	 * @param ctx the parse tree
	 */
	void exitName(IrParser.NameContext ctx);
	/**
	 * Enter a parse tree produced by {@link IrParser#monkeyCKeywords}.
	 * @param ctx the parse tree
	 */
	void enterMonkeyCKeywords(IrParser.MonkeyCKeywordsContext ctx);
	/**
	 * Exit a parse tree produced by {@link IrParser#monkeyCKeywords}.
	 * @param ctx the parse tree
	 */
	void exitMonkeyCKeywords(IrParser.MonkeyCKeywordsContext ctx);
	/**
	 * Enter a parse tree produced by {@link IrParser#keywords}.
	 * @param ctx the parse tree
	 */
	void enterKeywords(IrParser.KeywordsContext ctx);
	/**
	 * Exit a parse tree produced by {@link IrParser#keywords}.
	 * @param ctx the parse tree
	 */
	void exitKeywords(IrParser.KeywordsContext ctx);
}
