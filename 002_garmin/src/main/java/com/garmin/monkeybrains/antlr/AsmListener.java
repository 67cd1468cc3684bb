package com.garmin.monkeybrains.antlr;

import org.antlr.v4.runtime.tree.ParseTreeListener;

/**
 * This interface defines a complete listener for a parse tree produced by
 * {@link AsmParser}.
 */
public interface AsmListener extends ParseTreeListener {
	/**
	 * Enter a parse tree produced by {@link AsmParser#resources}.
	 * @param ctx the parse tree
	 */
	void enterResources(AsmParser.ResourcesContext ctx);
	/**
	 * Exit a parse tree produced by {@link AsmParser#resources}.
	 * @param ctx the parse tree
	 */
	void exitResources(AsmParser.ResourcesContext ctx);
	/**
	 * Enter a parse tree produced by {@link AsmParser#staticEntry}.
	 * @param ctx the parse tree
	 */
	void enterStaticEntry(AsmParser.StaticEntryContext ctx);
	/**
	 * Exit a parse tree produced by {@link AsmParser#staticEntry}.
	 * @param ctx the parse tree
	 */
	void exitStaticEntry(AsmParser.StaticEntryContext ctx);
	/**
	 * Enter a parse tree produced by {@link AsmParser#symboltableentry}.
	 * @param ctx the parse tree
	 */
	void enterSymboltableentry(AsmParser.SymboltableentryContext ctx);
	/**
	 * Exit a parse tree produced by {@link AsmParser#symboltableentry}.
	 * @param ctx the parse tree
	 */
	void exitSymboltableentry(AsmParser.SymboltableentryContext ctx);
	/**
	 * Enter a parse tree produced by {@link AsmParser#parentEntry}.
	 * @param ctx the parse tree
	 */
	void enterParentEntry(AsmParser.ParentEntryContext ctx);
	/**
	 * Exit a parse tree produced by {@link AsmParser#parentEntry}.
	 * @param ctx the parse tree
	 */
	void exitParentEntry(AsmParser.ParentEntryContext ctx);
	/**
	 * Enter a parse tree produced by {@link AsmParser#stringfield}.
	 * @param ctx the parse tree
	 */
	void enterStringfield(AsmParser.StringfieldContext ctx);
	/**
	 * Exit a parse tree produced by {@link AsmParser#stringfield}.
	 * @param ctx the parse tree
	 */
	void exitStringfield(AsmParser.StringfieldContext ctx);
	/**
	 * Enter a parse tree produced by {@link AsmParser#settings}.
	 * @param ctx the parse tree
	 */
	void enterSettings(AsmParser.SettingsContext ctx);
	/**
	 * Exit a parse tree produced by {@link AsmParser#settings}.
	 * @param ctx the parse tree
	 */
	void exitSettings(AsmParser.SettingsContext ctx);
	/**
	 * Enter a parse tree produced by {@link AsmParser#data}.
	 * @param ctx the parse tree
	 */
	void enterData(AsmParser.DataContext ctx);
	/**
	 * Exit a parse tree produced by {@link AsmParser#data}.
	 * @param ctx the parse tree
	 */
	void exitData(AsmParser.DataContext ctx);
	/**
	 * Enter a parse tree produced by {@link AsmParser#exceptiontableentry}.
	 * @param ctx the parse tree
	 */
	void enterExceptiontableentry(AsmParser.ExceptiontableentryContext ctx);
	/**
	 * Exit a parse tree produced by {@link AsmParser#exceptiontableentry}.
	 * @param ctx the parse tree
	 */
	void exitExceptiontableentry(AsmParser.ExceptiontableentryContext ctx);
	/**
	 * Enter a parse tree produced by {@link AsmParser#moduleIdentifier}.
	 * @param ctx the parse tree
	 */
	void enterModuleIdentifier(AsmParser.ModuleIdentifierContext ctx);
	/**
	 * Exit a parse tree produced by {@link AsmParser#moduleIdentifier}.
	 * @param ctx the parse tree
	 */
	void exitModuleIdentifier(AsmParser.ModuleIdentifierContext ctx);
	/**
	 * Enter a parse tree produced by {@link AsmParser#numberfield}.
	 * @param ctx the parse tree
	 */
	void enterNumberfield(AsmParser.NumberfieldContext ctx);
	/**
	 * Exit a parse tree produced by {@link AsmParser#numberfield}.
	 * @param ctx the parse tree
	 */
	void exitNumberfield(AsmParser.NumberfieldContext ctx);
	/**
	 * Enter a parse tree produced by {@link AsmParser#labeldef}.
	 * @param ctx the parse tree
	 */
	void enterLabeldef(AsmParser.LabeldefContext ctx);
	/**
	 * Exit a parse tree produced by {@link AsmParser#labeldef}.
	 * @param ctx the parse tree
	 */
	void exitLabeldef(AsmParser.LabeldefContext ctx);
	/**
	 * Enter a parse tree produced by {@link AsmParser#modulefield}.
	 * @param ctx the parse tree
	 */
	void enterModulefield(AsmParser.ModulefieldContext ctx);
	/**
	 * Exit a parse tree produced by {@link AsmParser#modulefield}.
	 * @param ctx the parse tree
	 */
	void exitModulefield(AsmParser.ModulefieldContext ctx);
	/**
	 * Enter a parse tree produced by {@link AsmParser#numbervalue}.
	 * @param ctx the parse tree
	 */
	void enterNumbervalue(AsmParser.NumbervalueContext ctx);
	/**
	 * Exit a parse tree produced by {@link AsmParser#numbervalue}.
	 * @param ctx the parse tree
	 */
	void exitNumbervalue(AsmParser.NumbervalueContext ctx);
	/**
	 * Enter a parse tree produced by {@link AsmParser#integerLiteral}.
	 * @param ctx the parse tree
	 */
	void enterIntegerLiteral(AsmParser.IntegerLiteralContext ctx);
	/**
	 * Exit a parse tree produced by {@link AsmParser#integerLiteral}.
	 * @param ctx the parse tree
	 */
	void exitIntegerLiteral(AsmParser.IntegerLiteralContext ctx);
	/**
	 * Enter a parse tree produced by {@link AsmParser#nullfield}.
	 * @param ctx the parse tree
	 */
	void enterNullfield(AsmParser.NullfieldContext ctx);
	/**
	 * Exit a parse tree produced by {@link AsmParser#nullfield}.
	 * @param ctx the parse tree
	 */
	void exitNullfield(AsmParser.NullfieldContext ctx);
	/**
	 * Enter a parse tree produced by {@link AsmParser#opcode}.
	 * @param ctx the parse tree
	 */
	void enterOpcode(AsmParser.OpcodeContext ctx);
	/**
	 * Exit a parse tree produced by {@link AsmParser#opcode}.
	 * @param ctx the parse tree
	 */
	void exitOpcode(AsmParser.OpcodeContext ctx);
	/**
	 * Enter a parse tree produced by {@link AsmParser#appTypes}.
	 * @param ctx the parse tree
	 */
	void enterAppTypes(AsmParser.AppTypesContext ctx);
	/**
	 * Exit a parse tree produced by {@link AsmParser#appTypes}.
	 * @param ctx the parse tree
	 */
	void exitAppTypes(AsmParser.AppTypesContext ctx);
	/**
	 * Enter a parse tree produced by {@link AsmParser#exceptions}.
	 * @param ctx the parse tree
	 */
	void enterExceptions(AsmParser.ExceptionsContext ctx);
	/**
	 * Exit a parse tree produced by {@link AsmParser#exceptions}.
	 * @param ctx the parse tree
	 */
	void exitExceptions(AsmParser.ExceptionsContext ctx);
	/**
	 * Enter a parse tree produced by {@link AsmParser#operation}.
	 * @param ctx the parse tree
	 */
	void enterOperation(AsmParser.OperationContext ctx);
	/**
	 * Exit a parse tree produced by {@link AsmParser#operation}.
	 * @param ctx the parse tree
	 */
	void exitOperation(AsmParser.OperationContext ctx);
	/**
	 * Enter a parse tree produced by {@link AsmParser#bytedata}.
	 * @param ctx the parse tree
	 */
	void enterBytedata(AsmParser.BytedataContext ctx);
	/**
	 * Exit a parse tree produced by {@link AsmParser#bytedata}.
	 * @param ctx the parse tree
	 */
	void exitBytedata(AsmParser.BytedataContext ctx);
	/**
	 * Enter a parse tree produced by {@link AsmParser#intfield}.
	 * @param ctx the parse tree
	 */
	void enterIntfield(AsmParser.IntfieldContext ctx);
	/**
	 * Exit a parse tree produced by {@link AsmParser#intfield}.
	 * @param ctx the parse tree
	 */
	void exitIntfield(AsmParser.IntfieldContext ctx);
	/**
	 * Enter a parse tree produced by {@link AsmParser#symboltable}.
	 * @param ctx the parse tree
	 */
	void enterSymboltable(AsmParser.SymboltableContext ctx);
	/**
	 * Exit a parse tree produced by {@link AsmParser#symboltable}.
	 * @param ctx the parse tree
	 */
	void exitSymboltable(AsmParser.SymboltableContext ctx);
	/**
	 * Enter a parse tree produced by {@link AsmParser#linenumbertableentry}.
	 * @param ctx the parse tree
	 */
	void enterLinenumbertableentry(AsmParser.LinenumbertableentryContext ctx);
	/**
	 * Exit a parse tree produced by {@link AsmParser#linenumbertableentry}.
	 * @param ctx the parse tree
	 */
	void exitLinenumbertableentry(AsmParser.LinenumbertableentryContext ctx);
	/**
	 * Enter a parse tree produced by {@link AsmParser#permissions}.
	 * @param ctx the parse tree
	 */
	void enterPermissions(AsmParser.PermissionsContext ctx);
	/**
	 * Exit a parse tree produced by {@link AsmParser#permissions}.
	 * @param ctx the parse tree
	 */
	void exitPermissions(AsmParser.PermissionsContext ctx);
	/**
	 * Enter a parse tree produced by {@link AsmParser#floatLiteral}.
	 * @param ctx the parse tree
	 */
	void enterFloatLiteral(AsmParser.FloatLiteralContext ctx);
	/**
	 * Exit a parse tree produced by {@link AsmParser#floatLiteral}.
	 * @param ctx the parse tree
	 */
	void exitFloatLiteral(AsmParser.FloatLiteralContext ctx);
	/**
	 * Enter a parse tree produced by {@link AsmParser#classfield}.
	 * @param ctx the parse tree
	 */
	void enterClassfield(AsmParser.ClassfieldContext ctx);
	/**
	 * Exit a parse tree produced by {@link AsmParser#classfield}.
	 * @param ctx the parse tree
	 */
	void exitClassfield(AsmParser.ClassfieldContext ctx);
	/**
	 * Enter a parse tree produced by {@link AsmParser#stringvalue}.
	 * @param ctx the parse tree
	 */
	void enterStringvalue(AsmParser.StringvalueContext ctx);
	/**
	 * Exit a parse tree produced by {@link AsmParser#stringvalue}.
	 * @param ctx the parse tree
	 */
	void exitStringvalue(AsmParser.StringvalueContext ctx);
	/**
	 * Enter a parse tree produced by {@link AsmParser#symbol}.
	 * @param ctx the parse tree
	 */
	void enterSymbol(AsmParser.SymbolContext ctx);
	/**
	 * Exit a parse tree produced by {@link AsmParser#symbol}.
	 * @param ctx the parse tree
	 */
	void exitSymbol(AsmParser.SymbolContext ctx);
	/**
	 * Enter a parse tree produced by {@link AsmParser#floatfield}.
	 * @param ctx the parse tree
	 */
	void enterFloatfield(AsmParser.FloatfieldContext ctx);
	/**
	 * Exit a parse tree produced by {@link AsmParser#floatfield}.
	 * @param ctx the parse tree
	 */
	void exitFloatfield(AsmParser.FloatfieldContext ctx);
	/**
	 * Enter a parse tree produced by {@link AsmParser#linktableentry}.
	 * @param ctx the parse tree
	 */
	void enterLinktableentry(AsmParser.LinktableentryContext ctx);
	/**
	 * Exit a parse tree produced by {@link AsmParser#linktableentry}.
	 * @param ctx the parse tree
	 */
	void exitLinktableentry(AsmParser.LinktableentryContext ctx);
	/**
	 * Enter a parse tree produced by {@link AsmParser#code}.
	 * @param ctx the parse tree
	 */
	void enterCode(AsmParser.CodeContext ctx);
	/**
	 * Exit a parse tree produced by {@link AsmParser#code}.
	 * @param ctx the parse tree
	 */
	void exitCode(AsmParser.CodeContext ctx);
	/**
	 * Enter a parse tree produced by {@link AsmParser#jumptable}.
	 * @param ctx the parse tree
	 */
	void enterJumptable(AsmParser.JumptableContext ctx);
	/**
	 * Exit a parse tree produced by {@link AsmParser#jumptable}.
	 * @param ctx the parse tree
	 */
	void exitJumptable(AsmParser.JumptableContext ctx);
	/**
	 * Enter a parse tree produced by {@link AsmParser#stringdef}.
	 * @param ctx the parse tree
	 */
	void enterStringdef(AsmParser.StringdefContext ctx);
	/**
	 * Exit a parse tree produced by {@link AsmParser#stringdef}.
	 * @param ctx the parse tree
	 */
	void exitStringdef(AsmParser.StringdefContext ctx);
	/**
	 * Enter a parse tree produced by {@link AsmParser#fielddef}.
	 * @param ctx the parse tree
	 */
	void enterFielddef(AsmParser.FielddefContext ctx);
	/**
	 * Exit a parse tree produced by {@link AsmParser#fielddef}.
	 * @param ctx the parse tree
	 */
	void exitFielddef(AsmParser.FielddefContext ctx);
	/**
	 * Enter a parse tree produced by {@link AsmParser#classdef}.
	 * @param ctx the parse tree
	 */
	void enterClassdef(AsmParser.ClassdefContext ctx);
	/**
	 * Exit a parse tree produced by {@link AsmParser#classdef}.
	 * @param ctx the parse tree
	 */
	void exitClassdef(AsmParser.ClassdefContext ctx);
	/**
	 * Enter a parse tree produced by {@link AsmParser#labelref}.
	 * @param ctx the parse tree
	 */
	void enterLabelref(AsmParser.LabelrefContext ctx);
	/**
	 * Exit a parse tree produced by {@link AsmParser#labelref}.
	 * @param ctx the parse tree
	 */
	void exitLabelref(AsmParser.LabelrefContext ctx);
	/**
	 * Enter a parse tree produced by {@link AsmParser#linktable}.
	 * @param ctx the parse tree
	 */
	void enterLinktable(AsmParser.LinktableContext ctx);
	/**
	 * Exit a parse tree produced by {@link AsmParser#linktable}.
	 * @param ctx the parse tree
	 */
	void exitLinktable(AsmParser.LinktableContext ctx);
	/**
	 * Enter a parse tree produced by {@link AsmParser#linenumbertable}.
	 * @param ctx the parse tree
	 */
	void enterLinenumbertable(AsmParser.LinenumbertableContext ctx);
	/**
	 * Exit a parse tree produced by {@link AsmParser#linenumbertable}.
	 * @param ctx the parse tree
	 */
	void exitLinenumbertable(AsmParser.LinenumbertableContext ctx);
	/**
	 * Enter a parse tree produced by {@link AsmParser#program}.
	 * @param ctx the parse tree
	 */
	void enterProgram(AsmParser.ProgramContext ctx);
	/**
	 * Exit a parse tree produced by {@link AsmParser#program}.
	 * @param ctx the parse tree
	 */
	void exitProgram(AsmParser.ProgramContext ctx);
	/**
	 * Enter a parse tree produced by {@link AsmParser#methodfield}.
	 * @param ctx the parse tree
	 */
	void enterMethodfield(AsmParser.MethodfieldContext ctx);
	/**
	 * Exit a parse tree produced by {@link AsmParser#methodfield}.
	 * @param ctx the parse tree
	 */
	void exitMethodfield(AsmParser.MethodfieldContext ctx);
	/**
	 * Enter a parse tree produced by {@link AsmParser#extending}.
	 * @param ctx the parse tree
	 */
	void enterExtending(AsmParser.ExtendingContext ctx);
	/**
	 * Exit a parse tree produced by {@link AsmParser#extending}.
	 * @param ctx the parse tree
	 */
	void exitExtending(AsmParser.ExtendingContext ctx);
}
