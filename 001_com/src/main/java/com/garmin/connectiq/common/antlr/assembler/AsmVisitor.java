package com.garmin.connectiq.common.antlr.assembler;

import org.antlr.v4.runtime.tree.ParseTreeVisitor;

/**
 * This interface defines a complete generic visitor for a parse tree produced
 * by {@link AsmParser}.
 *
 * @param <T> The return type of the visit operation. Use {@link Void} for
 * operations with no return type.
 */
public interface AsmVisitor<T> extends ParseTreeVisitor<T> {
	/**
	 * Visit a parse tree produced by {@link AsmParser#program}.
	 * 
	 * @param ctx the parse tree
	 * 
	 * @return the visitor result
	 */
	T visitProgram(AsmParser.ProgramContext ctx);
	/**
	 * Visit a parse tree produced by {@link AsmParser#permissions}.
	 * 
	 * @param ctx the parse tree
	 * 
	 * @return the visitor result
	 */
	T visitPermissions(AsmParser.PermissionsContext ctx);
	/**
	 * Visit a parse tree produced by {@link AsmParser#data}.
	 * 
	 * @param ctx the parse tree
	 * 
	 * @return the visitor result
	 */
	T visitData(AsmParser.DataContext ctx);
	/**
	 * Visit a parse tree produced by {@link AsmParser#classdef}.
	 * 
	 * @param ctx the parse tree
	 * 
	 * @return the visitor result
	 */
	T visitClassdef(AsmParser.ClassdefContext ctx);
	/**
	 * Visit a parse tree produced by {@link AsmParser#appTypes}.
	 * 
	 * @param ctx the parse tree
	 * 
	 * @return the visitor result
	 */
	T visitAppTypes(AsmParser.AppTypesContext ctx);
	/**
	 * Visit a parse tree produced by {@link AsmParser#extending}.
	 * 
	 * @param ctx the parse tree
	 * 
	 * @return the visitor result
	 */
	T visitExtending(AsmParser.ExtendingContext ctx);
	/**
	 * Visit a parse tree produced by {@link AsmParser#staticEntry}.
	 * 
	 * @param ctx the parse tree
	 * 
	 * @return the visitor result
	 */
	T visitStaticEntry(AsmParser.StaticEntryContext ctx);
	/**
	 * Visit a parse tree produced by {@link AsmParser#moduleIdentifier}.
	 * 
	 * @param ctx the parse tree
	 * 
	 * @return the visitor result
	 */
	T visitModuleIdentifier(AsmParser.ModuleIdentifierContext ctx);
	/**
	 * Visit a parse tree produced by {@link AsmParser#parentEntry}.
	 * 
	 * @param ctx the parse tree
	 * 
	 * @return the visitor result
	 */
	T visitParentEntry(AsmParser.ParentEntryContext ctx);
	/**
	 * Visit a parse tree produced by {@link AsmParser#fielddef}.
	 * 
	 * @param ctx the parse tree
	 * 
	 * @return the visitor result
	 */
	T visitFielddef(AsmParser.FielddefContext ctx);
	/**
	 * Visit a parse tree produced by {@link AsmParser#classfield}.
	 * 
	 * @param ctx the parse tree
	 * 
	 * @return the visitor result
	 */
	T visitClassfield(AsmParser.ClassfieldContext ctx);
	/**
	 * Visit a parse tree produced by {@link AsmParser#methodfield}.
	 * 
	 * @param ctx the parse tree
	 * 
	 * @return the visitor result
	 */
	T visitMethodfield(AsmParser.MethodfieldContext ctx);
	/**
	 * Visit a parse tree produced by {@link AsmParser#modulefield}.
	 * 
	 * @param ctx the parse tree
	 * 
	 * @return the visitor result
	 */
	T visitModulefield(AsmParser.ModulefieldContext ctx);
	/**
	 * Visit a parse tree produced by {@link AsmParser#numberfield}.
	 * 
	 * @param ctx the parse tree
	 * 
	 * @return the visitor result
	 */
	T visitNumberfield(AsmParser.NumberfieldContext ctx);
	/**
	 * Visit a parse tree produced by {@link AsmParser#intfield}.
	 * 
	 * @param ctx the parse tree
	 * 
	 * @return the visitor result
	 */
	T visitIntfield(AsmParser.IntfieldContext ctx);
	/**
	 * Visit a parse tree produced by {@link AsmParser#floatfield}.
	 * 
	 * @param ctx the parse tree
	 * 
	 * @return the visitor result
	 */
	T visitFloatfield(AsmParser.FloatfieldContext ctx);
	/**
	 * Visit a parse tree produced by {@link AsmParser#longfield}.
	 * 
	 * @param ctx the parse tree
	 * 
	 * @return the visitor result
	 */
	T visitLongfield(AsmParser.LongfieldContext ctx);
	/**
	 * Visit a parse tree produced by {@link AsmParser#doublefield}.
	 * 
	 * @param ctx the parse tree
	 * 
	 * @return the visitor result
	 */
	T visitDoublefield(AsmParser.DoublefieldContext ctx);
	/**
	 * Visit a parse tree produced by {@link AsmParser#booleanfield}.
	 * 
	 * @param ctx the parse tree
	 * 
	 * @return the visitor result
	 */
	T visitBooleanfield(AsmParser.BooleanfieldContext ctx);
	/**
	 * Visit a parse tree produced by {@link AsmParser#symbolfield}.
	 * 
	 * @param ctx the parse tree
	 * 
	 * @return the visitor result
	 */
	T visitSymbolfield(AsmParser.SymbolfieldContext ctx);
	/**
	 * Visit a parse tree produced by {@link AsmParser#stringfield}.
	 * 
	 * @param ctx the parse tree
	 * 
	 * @return the visitor result
	 */
	T visitStringfield(AsmParser.StringfieldContext ctx);
	/**
	 * Visit a parse tree produced by {@link AsmParser#charfield}.
	 * 
	 * @param ctx the parse tree
	 * 
	 * @return the visitor result
	 */
	T visitCharfield(AsmParser.CharfieldContext ctx);
	/**
	 * Visit a parse tree produced by {@link AsmParser#containerfield}.
	 * 
	 * @param ctx the parse tree
	 * 
	 * @return the visitor result
	 */
	T visitContainerfield(AsmParser.ContainerfieldContext ctx);
	/**
	 * Visit a parse tree produced by {@link AsmParser#bytearrayfield}.
	 * 
	 * @param ctx the parse tree
	 * 
	 * @return the visitor result
	 */
	T visitBytearrayfield(AsmParser.BytearrayfieldContext ctx);
	/**
	 * Visit a parse tree produced by {@link AsmParser#arrayfield}.
	 * 
	 * @param ctx the parse tree
	 * 
	 * @return the visitor result
	 */
	T visitArrayfield(AsmParser.ArrayfieldContext ctx);
	/**
	 * Visit a parse tree produced by {@link AsmParser#hashfield}.
	 * 
	 * @param ctx the parse tree
	 * 
	 * @return the visitor result
	 */
	T visitHashfield(AsmParser.HashfieldContext ctx);
	/**
	 * Visit a parse tree produced by {@link AsmParser#nullfield}.
	 * 
	 * @param ctx the parse tree
	 * 
	 * @return the visitor result
	 */
	T visitNullfield(AsmParser.NullfieldContext ctx);
	/**
	 * Visit a parse tree produced by {@link AsmParser#stringdef}.
	 * 
	 * @param ctx the parse tree
	 * 
	 * @return the visitor result
	 */
	T visitStringdef(AsmParser.StringdefContext ctx);
	/**
	 * Visit a parse tree produced by {@link AsmParser#stringvalue}.
	 * 
	 * @param ctx the parse tree
	 * 
	 * @return the visitor result
	 */
	T visitStringvalue(AsmParser.StringvalueContext ctx);
	/**
	 * Visit a parse tree produced by {@link AsmParser#containerdef}.
	 * 
	 * @param ctx the parse tree
	 * 
	 * @return the visitor result
	 */
	T visitContainerdef(AsmParser.ContainerdefContext ctx);
	/**
	 * Visit a parse tree produced by {@link AsmParser#bytedata}.
	 * 
	 * @param ctx the parse tree
	 * 
	 * @return the visitor result
	 */
	T visitBytedata(AsmParser.BytedataContext ctx);
	/**
	 * Visit a parse tree produced by {@link AsmParser#resourcebytedata}.
	 * 
	 * @param ctx the parse tree
	 * 
	 * @return the visitor result
	 */
	T visitResourcebytedata(AsmParser.ResourcebytedataContext ctx);
	/**
	 * Visit a parse tree produced by {@link AsmParser#numbervalue}.
	 * 
	 * @param ctx the parse tree
	 * 
	 * @return the visitor result
	 */
	T visitNumbervalue(AsmParser.NumbervalueContext ctx);
	/**
	 * Visit a parse tree produced by {@link AsmParser#settings}.
	 * 
	 * @param ctx the parse tree
	 * 
	 * @return the visitor result
	 */
	T visitSettings(AsmParser.SettingsContext ctx);
	/**
	 * Visit a parse tree produced by {@link AsmParser#embeddedBytedata}.
	 * 
	 * @param ctx the parse tree
	 * 
	 * @return the visitor result
	 */
	T visitEmbeddedBytedata(AsmParser.EmbeddedBytedataContext ctx);
	/**
	 * Visit a parse tree produced by {@link AsmParser#code}.
	 * 
	 * @param ctx the parse tree
	 * 
	 * @return the visitor result
	 */
	T visitCode(AsmParser.CodeContext ctx);
	/**
	 * Visit a parse tree produced by {@link AsmParser#operation}.
	 * 
	 * @param ctx the parse tree
	 * 
	 * @return the visitor result
	 */
	T visitOperation(AsmParser.OperationContext ctx);
	/**
	 * Visit a parse tree produced by {@link AsmParser#opcode}.
	 * 
	 * @param ctx the parse tree
	 * 
	 * @return the visitor result
	 */
	T visitOpcode(AsmParser.OpcodeContext ctx);
	/**
	 * Visit a parse tree produced by {@link AsmParser#extendedCode}.
	 * 
	 * @param ctx the parse tree
	 * 
	 * @return the visitor result
	 */
	T visitExtendedCode(AsmParser.ExtendedCodeContext ctx);
	/**
	 * Visit a parse tree produced by {@link AsmParser#debug}.
	 * 
	 * @param ctx the parse tree
	 * 
	 * @return the visitor result
	 */
	T visitDebug(AsmParser.DebugContext ctx);
	/**
	 * Visit a parse tree produced by {@link AsmParser#linenumbertable}.
	 * 
	 * @param ctx the parse tree
	 * 
	 * @return the visitor result
	 */
	T visitLinenumbertable(AsmParser.LinenumbertableContext ctx);
	/**
	 * Visit a parse tree produced by {@link AsmParser#linenumbertableentry}.
	 * 
	 * @param ctx the parse tree
	 * 
	 * @return the visitor result
	 */
	T visitLinenumbertableentry(AsmParser.LinenumbertableentryContext ctx);
	/**
	 * Visit a parse tree produced by {@link AsmParser#linktable}.
	 * 
	 * @param ctx the parse tree
	 * 
	 * @return the visitor result
	 */
	T visitLinktable(AsmParser.LinktableContext ctx);
	/**
	 * Visit a parse tree produced by {@link AsmParser#linktableentry}.
	 * 
	 * @param ctx the parse tree
	 * 
	 * @return the visitor result
	 */
	T visitLinktableentry(AsmParser.LinktableentryContext ctx);
	/**
	 * Visit a parse tree produced by {@link AsmParser#resources}.
	 * 
	 * @param ctx the parse tree
	 * 
	 * @return the visitor result
	 */
	T visitResources(AsmParser.ResourcesContext ctx);
	/**
	 * Visit a parse tree produced by {@link AsmParser#symboltable}.
	 * 
	 * @param ctx the parse tree
	 * 
	 * @return the visitor result
	 */
	T visitSymboltable(AsmParser.SymboltableContext ctx);
	/**
	 * Visit a parse tree produced by {@link AsmParser#symboltableentry}.
	 * 
	 * @param ctx the parse tree
	 * 
	 * @return the visitor result
	 */
	T visitSymboltableentry(AsmParser.SymboltableentryContext ctx);
	/**
	 * Visit a parse tree produced by {@link AsmParser#symboltablescope}.
	 * 
	 * @param ctx the parse tree
	 * 
	 * @return the visitor result
	 */
	T visitSymboltablescope(AsmParser.SymboltablescopeContext ctx);
	/**
	 * Visit a parse tree produced by {@link AsmParser#exceptions}.
	 * 
	 * @param ctx the parse tree
	 * 
	 * @return the visitor result
	 */
	T visitExceptions(AsmParser.ExceptionsContext ctx);
	/**
	 * Visit a parse tree produced by {@link AsmParser#exceptiontableentry}.
	 * 
	 * @param ctx the parse tree
	 * 
	 * @return the visitor result
	 */
	T visitExceptiontableentry(AsmParser.ExceptiontableentryContext ctx);
	/**
	 * Visit a parse tree produced by {@link AsmParser#symbol}.
	 * 
	 * @param ctx the parse tree
	 * 
	 * @return the visitor result
	 */
	T visitSymbol(AsmParser.SymbolContext ctx);
	/**
	 * Visit a parse tree produced by {@link AsmParser#labeldef}.
	 * 
	 * @param ctx the parse tree
	 * 
	 * @return the visitor result
	 */
	T visitLabeldef(AsmParser.LabeldefContext ctx);
	/**
	 * Visit a parse tree produced by {@link AsmParser#labelref}.
	 * 
	 * @param ctx the parse tree
	 * 
	 * @return the visitor result
	 */
	T visitLabelref(AsmParser.LabelrefContext ctx);
	/**
	 * Visit a parse tree produced by {@link AsmParser#integerLiteral}.
	 * 
	 * @param ctx the parse tree
	 * 
	 * @return the visitor result
	 */
	T visitIntegerLiteral(AsmParser.IntegerLiteralContext ctx);
	/**
	 * Visit a parse tree produced by {@link AsmParser#floatLiteral}.
	 * 
	 * @param ctx the parse tree
	 * 
	 * @return the visitor result
	 */
	T visitFloatLiteral(AsmParser.FloatLiteralContext ctx);
	/**
	 * Visit a parse tree produced by {@link AsmParser#keywords}.
	 * 
	 * @param ctx the parse tree
	 * 
	 * @return the visitor result
	 */
	T visitKeywords(AsmParser.KeywordsContext ctx);
}
