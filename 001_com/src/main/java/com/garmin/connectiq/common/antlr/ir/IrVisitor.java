package com.garmin.connectiq.common.antlr.ir;

import org.antlr.v4.runtime.tree.ParseTreeVisitor;

/**
 * This interface defines a complete generic visitor for a parse tree produced
 * by {@link IrParser}.
 *
 * @param <T> The return type of the visit operation. Use {@link Void} for
 * operations with no return type.
 */
public interface IrVisitor<T> extends ParseTreeVisitor<T> {
	/**
	 * Visit a parse tree produced by {@link IrParser#topLevel}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitTopLevel(IrParser.TopLevelContext ctx);
	/**
	 * Visit a parse tree produced by {@link IrParser#properties}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitProperties(IrParser.PropertiesContext ctx);
	/**
	 * Visit a parse tree produced by {@link IrParser#property}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitProperty(IrParser.PropertyContext ctx);
	/**
	 * Visit a parse tree produced by {@link IrParser#propertyName}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitPropertyName(IrParser.PropertyNameContext ctx);
	/**
	 * Visit a parse tree produced by {@link IrParser#propertyValue}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitPropertyValue(IrParser.PropertyValueContext ctx);
	/**
	 * Visit a parse tree produced by {@link IrParser#propertyValueArray}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitPropertyValueArray(IrParser.PropertyValueArrayContext ctx);
	/**
	 * Visit a parse tree produced by {@link IrParser#typedecl}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitTypedecl(IrParser.TypedeclContext ctx);
	/**
	 * Visit a parse tree produced by {@link IrParser#typedef}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitTypedef(IrParser.TypedefContext ctx);
	/**
	 * Visit a parse tree produced by {@link IrParser#polyType}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitPolyType(IrParser.PolyTypeContext ctx);
	/**
	 * Visit a parse tree produced by {@link IrParser#type}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitType(IrParser.TypeContext ctx);
	/**
	 * Visit a parse tree produced by {@link IrParser#dictionaryType}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitDictionaryType(IrParser.DictionaryTypeContext ctx);
	/**
	 * Visit a parse tree produced by {@link IrParser#dictionaryKeyTypePair}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitDictionaryKeyTypePair(IrParser.DictionaryKeyTypePairContext ctx);
	/**
	 * Visit a parse tree produced by {@link IrParser#arrayType}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitArrayType(IrParser.ArrayTypeContext ctx);
	/**
	 * Visit a parse tree produced by {@link IrParser#concreteType}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitConcreteType(IrParser.ConcreteTypeContext ctx);
	/**
	 * Visit a parse tree produced by {@link IrParser#interfaceType}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitInterfaceType(IrParser.InterfaceTypeContext ctx);
	/**
	 * Visit a parse tree produced by {@link IrParser#interfaceEntry}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitInterfaceEntry(IrParser.InterfaceEntryContext ctx);
	/**
	 * Visit a parse tree produced by {@link IrParser#callbackType}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitCallbackType(IrParser.CallbackTypeContext ctx);
	/**
	 * Visit a parse tree produced by {@link IrParser#nullType}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitNullType(IrParser.NullTypeContext ctx);
	/**
	 * Visit a parse tree produced by {@link IrParser#voidType}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitVoidType(IrParser.VoidTypeContext ctx);
	/**
	 * Visit a parse tree produced by {@link IrParser#tupleType}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitTupleType(IrParser.TupleTypeContext ctx);
	/**
	 * Visit a parse tree produced by {@link IrParser#classVisibilityLevels}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitClassVisibilityLevels(IrParser.ClassVisibilityLevelsContext ctx);
	/**
	 * Visit a parse tree produced by {@link IrParser#usingdef}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitUsingdef(IrParser.UsingdefContext ctx);
	/**
	 * Visit a parse tree produced by {@link IrParser#importdef}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitImportdef(IrParser.ImportdefContext ctx);
	/**
	 * Visit a parse tree produced by {@link IrParser#aliasdef}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitAliasdef(IrParser.AliasdefContext ctx);
	/**
	 * Visit a parse tree produced by {@link IrParser#moduleId}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitModuleId(IrParser.ModuleIdContext ctx);
	/**
	 * Visit a parse tree produced by {@link IrParser#classDefinition}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitClassDefinition(IrParser.ClassDefinitionContext ctx);
	/**
	 * Visit a parse tree produced by {@link IrParser#classStatements}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitClassStatements(IrParser.ClassStatementsContext ctx);
	/**
	 * Visit a parse tree produced by {@link IrParser#classStatement}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitClassStatement(IrParser.ClassStatementContext ctx);
	/**
	 * Visit a parse tree produced by {@link IrParser#moduleDefinition}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitModuleDefinition(IrParser.ModuleDefinitionContext ctx);
	/**
	 * Visit a parse tree produced by {@link IrParser#moduleStatements}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitModuleStatements(IrParser.ModuleStatementsContext ctx);
	/**
	 * Visit a parse tree produced by {@link IrParser#moduleStatement}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitModuleStatement(IrParser.ModuleStatementContext ctx);
	/**
	 * Visit a parse tree produced by {@link IrParser#varDefinition}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitVarDefinition(IrParser.VarDefinitionContext ctx);
	/**
	 * Visit a parse tree produced by {@link IrParser#constDefinition}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitConstDefinition(IrParser.ConstDefinitionContext ctx);
	/**
	 * Visit a parse tree produced by {@link IrParser#enumdef}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitEnumdef(IrParser.EnumdefContext ctx);
	/**
	 * Visit a parse tree produced by {@link IrParser#enumDeclaration}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitEnumDeclaration(IrParser.EnumDeclarationContext ctx);
	/**
	 * Visit a parse tree produced by {@link IrParser#enumValue}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitEnumValue(IrParser.EnumValueContext ctx);
	/**
	 * Visit a parse tree produced by {@link IrParser#functionSignature}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitFunctionSignature(IrParser.FunctionSignatureContext ctx);
	/**
	 * Visit a parse tree produced by {@link IrParser#function}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitFunction(IrParser.FunctionContext ctx);
	/**
	 * Visit a parse tree produced by {@link IrParser#initFunction}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitInitFunction(IrParser.InitFunctionContext ctx);
	/**
	 * Visit a parse tree produced by {@link IrParser#nameTypePair}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitNameTypePair(IrParser.NameTypePairContext ctx);
	/**
	 * Visit a parse tree produced by {@link IrParser#functionStatement}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitFunctionStatement(IrParser.FunctionStatementContext ctx);
	/**
	 * Visit a parse tree produced by {@link IrParser#assignment}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitAssignment(IrParser.AssignmentContext ctx);
	/**
	 * Visit a parse tree produced by {@link IrParser#assignmentType}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitAssignmentType(IrParser.AssignmentTypeContext ctx);
	/**
	 * Visit a parse tree produced by {@link IrParser#memoryModifyingOperation}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitMemoryModifyingOperation(IrParser.MemoryModifyingOperationContext ctx);
	/**
	 * Visit a parse tree produced by {@link IrParser#creation}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitCreation(IrParser.CreationContext ctx);
	/**
	 * Visit a parse tree produced by {@link IrParser#phi}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitPhi(IrParser.PhiContext ctx);
	/**
	 * Visit a parse tree produced by {@link IrParser#typeCast}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitTypeCast(IrParser.TypeCastContext ctx);
	/**
	 * Visit a parse tree produced by {@link IrParser#typeCastExpression}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitTypeCastExpression(IrParser.TypeCastExpressionContext ctx);
	/**
	 * Visit a parse tree produced by {@link IrParser#involatileOp}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitInvolatileOp(IrParser.InvolatileOpContext ctx);
	/**
	 * Visit a parse tree produced by {@link IrParser#singleArgumentOp}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitSingleArgumentOp(IrParser.SingleArgumentOpContext ctx);
	/**
	 * Visit a parse tree produced by {@link IrParser#localDefinition}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitLocalDefinition(IrParser.LocalDefinitionContext ctx);
	/**
	 * Visit a parse tree produced by {@link IrParser#localAccess}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitLocalAccess(IrParser.LocalAccessContext ctx);
	/**
	 * Visit a parse tree produced by {@link IrParser#localAssignmentStatement}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitLocalAssignmentStatement(IrParser.LocalAssignmentStatementContext ctx);
	/**
	 * Visit a parse tree produced by {@link IrParser#objectMemberAccess}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitObjectMemberAccess(IrParser.ObjectMemberAccessContext ctx);
	/**
	 * Visit a parse tree produced by {@link IrParser#objectMemberAssignmentStatement}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitObjectMemberAssignmentStatement(IrParser.ObjectMemberAssignmentStatementContext ctx);
	/**
	 * Visit a parse tree produced by {@link IrParser#moduleAccess}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitModuleAccess(IrParser.ModuleAccessContext ctx);
	/**
	 * Visit a parse tree produced by {@link IrParser#stackOperation}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitStackOperation(IrParser.StackOperationContext ctx);
	/**
	 * Visit a parse tree produced by {@link IrParser#stackDuplication}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitStackDuplication(IrParser.StackDuplicationContext ctx);
	/**
	 * Visit a parse tree produced by {@link IrParser#valueIndexArgument}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitValueIndexArgument(IrParser.ValueIndexArgumentContext ctx);
	/**
	 * Visit a parse tree produced by {@link IrParser#arrayAccess}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitArrayAccess(IrParser.ArrayAccessContext ctx);
	/**
	 * Visit a parse tree produced by {@link IrParser#arrayAssignmentStatement}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitArrayAssignmentStatement(IrParser.ArrayAssignmentStatementContext ctx);
	/**
	 * Visit a parse tree produced by {@link IrParser#arrayIndexArgument}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitArrayIndexArgument(IrParser.ArrayIndexArgumentContext ctx);
	/**
	 * Visit a parse tree produced by {@link IrParser#returnStatement}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitReturnStatement(IrParser.ReturnStatementContext ctx);
	/**
	 * Visit a parse tree produced by {@link IrParser#jsrReturnStatement}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitJsrReturnStatement(IrParser.JsrReturnStatementContext ctx);
	/**
	 * Visit a parse tree produced by {@link IrParser#throwStatement}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitThrowStatement(IrParser.ThrowStatementContext ctx);
	/**
	 * Visit a parse tree produced by {@link IrParser#fileInfo}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitFileInfo(IrParser.FileInfoContext ctx);
	/**
	 * Visit a parse tree produced by {@link IrParser#localScope}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitLocalScope(IrParser.LocalScopeContext ctx);
	/**
	 * Visit a parse tree produced by {@link IrParser#exceptionInfo}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitExceptionInfo(IrParser.ExceptionInfoContext ctx);
	/**
	 * Visit a parse tree produced by {@link IrParser#forLoopInfo}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitForLoopInfo(IrParser.ForLoopInfoContext ctx);
	/**
	 * Visit a parse tree produced by {@link IrParser#whileLoopInfo}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitWhileLoopInfo(IrParser.WhileLoopInfoContext ctx);
	/**
	 * Visit a parse tree produced by {@link IrParser#switchInfo}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitSwitchInfo(IrParser.SwitchInfoContext ctx);
	/**
	 * Visit a parse tree produced by {@link IrParser#symbolInfo}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitSymbolInfo(IrParser.SymbolInfoContext ctx);
	/**
	 * Visit a parse tree produced by {@link IrParser#symbolName}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitSymbolName(IrParser.SymbolNameContext ctx);
	/**
	 * Visit a parse tree produced by {@link IrParser#callArgsList}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitCallArgsList(IrParser.CallArgsListContext ctx);
	/**
	 * Visit a parse tree produced by {@link IrParser#call}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitCall(IrParser.CallContext ctx);
	/**
	 * Visit a parse tree produced by {@link IrParser#branch}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitBranch(IrParser.BranchContext ctx);
	/**
	 * Visit a parse tree produced by {@link IrParser#branchTypes}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitBranchTypes(IrParser.BranchTypesContext ctx);
	/**
	 * Visit a parse tree produced by {@link IrParser#labelReference}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitLabelReference(IrParser.LabelReferenceContext ctx);
	/**
	 * Visit a parse tree produced by {@link IrParser#labelDefinition}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitLabelDefinition(IrParser.LabelDefinitionContext ctx);
	/**
	 * Visit a parse tree produced by {@link IrParser#op}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitOp(IrParser.OpContext ctx);
	/**
	 * Visit a parse tree produced by {@link IrParser#nonCommutativeOp}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitNonCommutativeOp(IrParser.NonCommutativeOpContext ctx);
	/**
	 * Visit a parse tree produced by {@link IrParser#commutativeOp}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitCommutativeOp(IrParser.CommutativeOpContext ctx);
	/**
	 * Visit a parse tree produced by {@link IrParser#singleOp}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitSingleOp(IrParser.SingleOpContext ctx);
	/**
	 * Visit a parse tree produced by {@link IrParser#value}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitValue(IrParser.ValueContext ctx);
	/**
	 * Visit a parse tree produced by {@link IrParser#self}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitSelf(IrParser.SelfContext ctx);
	/**
	 * Visit a parse tree produced by {@link IrParser#symbol}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitSymbol(IrParser.SymbolContext ctx);
	/**
	 * Visit a parse tree produced by {@link IrParser#bool}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitBool(IrParser.BoolContext ctx);
	/**
	 * Visit a parse tree produced by {@link IrParser#number}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitNumber(IrParser.NumberContext ctx);
	/**
	 * Visit a parse tree produced by {@link IrParser#sign}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitSign(IrParser.SignContext ctx);
	/**
	 * Visit a parse tree produced by {@link IrParser#intNumber}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitIntNumber(IrParser.IntNumberContext ctx);
	/**
	 * Visit a parse tree produced by {@link IrParser#floatNumber}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitFloatNumber(IrParser.FloatNumberContext ctx);
	/**
	 * Visit a parse tree produced by {@link IrParser#octalNumber}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitOctalNumber(IrParser.OctalNumberContext ctx);
	/**
	 * Visit a parse tree produced by {@link IrParser#hexNumber}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitHexNumber(IrParser.HexNumberContext ctx);
	/**
	 * Visit a parse tree produced by {@link IrParser#string}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitString(IrParser.StringContext ctx);
	/**
	 * Visit a parse tree produced by {@link IrParser#character}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitCharacter(IrParser.CharacterContext ctx);
	/**
	 * Visit a parse tree produced by {@link IrParser#regdef}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitRegdef(IrParser.RegdefContext ctx);
	/**
	 * Visit a parse tree produced by {@link IrParser#nullValue}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitNullValue(IrParser.NullValueContext ctx);
	/**
	 * Visit a parse tree produced by {@link IrParser#exception}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitException(IrParser.ExceptionContext ctx);
	/**
	 * Visit a parse tree produced by {@link IrParser#keywordName}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitKeywordName(IrParser.KeywordNameContext ctx);
	/**
	 * Visit a parse tree produced by {@link IrParser#name}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitName(IrParser.NameContext ctx);
	/**
	 * Visit a parse tree produced by {@link IrParser#monkeyCKeywords}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitMonkeyCKeywords(IrParser.MonkeyCKeywordsContext ctx);
	/**
	 * Visit a parse tree produced by {@link IrParser#keywords}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitKeywords(IrParser.KeywordsContext ctx);
}
