package com.garmin.connectiq.common.antlr.mss;

import org.antlr.v4.runtime.tree.ParseTreeVisitor;

/**
 * This interface defines a complete generic visitor for a parse tree produced
 * by {@link MssParser}.
 *
 * @param <T> The return type of the visit operation. Use {@link Void} for
 * operations with no return type.
 */
public interface MssVisitor<T> extends ParseTreeVisitor<T> {
	/**
	 * Visit a parse tree produced by {@link MssParser#topLevel}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitTopLevel(MssParser.TopLevelContext ctx);
	/**
	 * Visit a parse tree produced by {@link MssParser#styleClass}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitStyleClass(MssParser.StyleClassContext ctx);
	/**
	 * Visit a parse tree produced by {@link MssParser#styleId}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitStyleId(MssParser.StyleIdContext ctx);
	/**
	 * Visit a parse tree produced by {@link MssParser#propertyStatement}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitPropertyStatement(MssParser.PropertyStatementContext ctx);
	/**
	 * Visit a parse tree produced by {@code colorValue}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitColorValue(MssParser.ColorValueContext ctx);
	/**
	 * Visit a parse tree produced by {@code textJustifyValue}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitTextJustifyValue(MssParser.TextJustifyValueContext ctx);
	/**
	 * Visit a parse tree produced by {@code dividerTypeValue}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitDividerTypeValue(MssParser.DividerTypeValueContext ctx);
	/**
	 * Visit a parse tree produced by {@code menuThemeValue}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitMenuThemeValue(MssParser.MenuThemeValueContext ctx);
	/**
	 * Visit a parse tree produced by {@code fontValue}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitFontValue(MssParser.FontValueContext ctx);
	/**
	 * Visit a parse tree produced by {@code fontArrayValue}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitFontArrayValue(MssParser.FontArrayValueContext ctx);
	/**
	 * Visit a parse tree produced by {@code drawablesRefValue}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitDrawablesRefValue(MssParser.DrawablesRefValueContext ctx);
	/**
	 * Visit a parse tree produced by {@code stringsRefValue}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitStringsRefValue(MssParser.StringsRefValueContext ctx);
	/**
	 * Visit a parse tree produced by {@code boolKeywordValue}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitBoolKeywordValue(MssParser.BoolKeywordValueContext ctx);
	/**
	 * Visit a parse tree produced by {@code ditheringPropertyValue}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitDitheringPropertyValue(MssParser.DitheringPropertyValueContext ctx);
	/**
	 * Visit a parse tree produced by {@code scalePropertyValue}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitScalePropertyValue(MssParser.ScalePropertyValueContext ctx);
	/**
	 * Visit a parse tree produced by {@code packingPropertyValue}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitPackingPropertyValue(MssParser.PackingPropertyValueContext ctx);
	/**
	 * Visit a parse tree produced by {@code hJustificationPropertyValue}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitHJustificationPropertyValue(MssParser.HJustificationPropertyValueContext ctx);
	/**
	 * Visit a parse tree produced by {@code vJustificationPropertyValue}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitVJustificationPropertyValue(MssParser.VJustificationPropertyValueContext ctx);
	/**
	 * Visit a parse tree produced by {@code typePropertyValue}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitTypePropertyValue(MssParser.TypePropertyValueContext ctx);
	/**
	 * Visit a parse tree produced by {@code xPropertyValue}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitXPropertyValue(MssParser.XPropertyValueContext ctx);
	/**
	 * Visit a parse tree produced by {@code yPropertyValue}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitYPropertyValue(MssParser.YPropertyValueContext ctx);
	/**
	 * Visit a parse tree produced by {@code fillKeywordValue}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitFillKeywordValue(MssParser.FillKeywordValueContext ctx);
	/**
	 * Visit a parse tree produced by {@code value}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitValue(MssParser.ValueContext ctx);
	/**
	 * Visit a parse tree produced by {@link MssParser#number}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitNumber(MssParser.NumberContext ctx);
	/**
	 * Visit a parse tree produced by {@link MssParser#sign}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitSign(MssParser.SignContext ctx);
	/**
	 * Visit a parse tree produced by {@code integerLiteral}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitIntegerLiteral(MssParser.IntegerLiteralContext ctx);
	/**
	 * Visit a parse tree produced by {@code floatLiteral}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitFloatLiteral(MssParser.FloatLiteralContext ctx);
	/**
	 * Visit a parse tree produced by {@link MssParser#relativeValue}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitRelativeValue(MssParser.RelativeValueContext ctx);
	/**
	 * Visit a parse tree produced by {@link MssParser#string}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitString(MssParser.StringContext ctx);
	/**
	 * Visit a parse tree produced by {@link MssParser#bool}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitBool(MssParser.BoolContext ctx);
	/**
	 * Visit a parse tree produced by {@link MssParser#color}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitColor(MssParser.ColorContext ctx);
	/**
	 * Visit a parse tree produced by {@link MssParser#symbolConstant}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitSymbolConstant(MssParser.SymbolConstantContext ctx);
	/**
	 * Visit a parse tree produced by {@link MssParser#symbolConstantId}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitSymbolConstantId(MssParser.SymbolConstantIdContext ctx);
	/**
	 * Visit a parse tree produced by {@link MssParser#resourceRef}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitResourceRef(MssParser.ResourceRefContext ctx);
	/**
	 * Visit a parse tree produced by {@link MssParser#resourceModule}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitResourceModule(MssParser.ResourceModuleContext ctx);
	/**
	 * Visit a parse tree produced by {@link MssParser#barrelModuleId}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitBarrelModuleId(MssParser.BarrelModuleIdContext ctx);
	/**
	 * Visit a parse tree produced by {@link MssParser#resourceModuleId}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitResourceModuleId(MssParser.ResourceModuleIdContext ctx);
	/**
	 * Visit a parse tree produced by {@link MssParser#resourceId}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitResourceId(MssParser.ResourceIdContext ctx);
	/**
	 * Visit a parse tree produced by {@link MssParser#apiConstant}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitApiConstant(MssParser.ApiConstantContext ctx);
	/**
	 * Visit a parse tree produced by {@link MssParser#array}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitArray(MssParser.ArrayContext ctx);
	/**
	 * Visit a parse tree produced by {@link MssParser#arrayValue}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitArrayValue(MssParser.ArrayValueContext ctx);
	/**
	 * Visit a parse tree produced by {@link MssParser#moduleId}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitModuleId(MssParser.ModuleIdContext ctx);
	/**
	 * Visit a parse tree produced by {@link MssParser#symbol}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitSymbol(MssParser.SymbolContext ctx);
	/**
	 * Visit a parse tree produced by {@link MssParser#lvalueSymbol}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitLvalueSymbol(MssParser.LvalueSymbolContext ctx);
	/**
	 * Visit a parse tree produced by {@link MssParser#rvalueSymbol}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitRvalueSymbol(MssParser.RvalueSymbolContext ctx);
	/**
	 * Visit a parse tree produced by {@link MssParser#propertyKeywords}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitPropertyKeywords(MssParser.PropertyKeywordsContext ctx);
	/**
	 * Visit a parse tree produced by {@link MssParser#valueKeywords}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitValueKeywords(MssParser.ValueKeywordsContext ctx);
}
