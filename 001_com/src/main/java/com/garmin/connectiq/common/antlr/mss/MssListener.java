package com.garmin.connectiq.common.antlr.mss;

import org.antlr.v4.runtime.tree.ParseTreeListener;

/**
 * This interface defines a complete listener for a parse tree produced by
 * {@link MssParser}.
 */
public interface MssListener extends ParseTreeListener {
	/**
	 * Enter a parse tree produced by {@link MssParser#topLevel}.
	 * @param ctx the parse tree
	 */
	void enterTopLevel(MssParser.TopLevelContext ctx);
	/**
	 * Exit a parse tree produced by {@link MssParser#topLevel}.
	 * @param ctx the parse tree
	 */
	void exitTopLevel(MssParser.TopLevelContext ctx);
	/**
	 * Enter a parse tree produced by {@link MssParser#styleClass}.
	 * @param ctx the parse tree
	 */
	void enterStyleClass(MssParser.StyleClassContext ctx);
	/**
	 * Exit a parse tree produced by {@link MssParser#styleClass}.
	 * @param ctx the parse tree
	 */
	void exitStyleClass(MssParser.StyleClassContext ctx);
	/**
	 * Enter a parse tree produced by {@link MssParser#styleId}.
	 * @param ctx the parse tree
	 */
	void enterStyleId(MssParser.StyleIdContext ctx);
	/**
	 * Exit a parse tree produced by {@link MssParser#styleId}.
	 * @param ctx the parse tree
	 */
	void exitStyleId(MssParser.StyleIdContext ctx);
	/**
	 * Enter a parse tree produced by {@link MssParser#propertyStatement}.
	 * @param ctx the parse tree
	 */
	void enterPropertyStatement(MssParser.PropertyStatementContext ctx);
	/**
	 * Exit a parse tree produced by {@link MssParser#propertyStatement}.
	 * @param ctx the parse tree
	 */
	void exitPropertyStatement(MssParser.PropertyStatementContext ctx);
	/**
	 * Enter a parse tree produced by {@code colorValue}.
	 * @param ctx the parse tree
	 */
	void enterColorValue(MssParser.ColorValueContext ctx);
	/**
	 * Exit a parse tree produced by {@code colorValue}.
	 * @param ctx the parse tree
	 */
	void exitColorValue(MssParser.ColorValueContext ctx);
	/**
	 * Enter a parse tree produced by {@code textJustifyValue}.
	 * @param ctx the parse tree
	 */
	void enterTextJustifyValue(MssParser.TextJustifyValueContext ctx);
	/**
	 * Exit a parse tree produced by {@code textJustifyValue}.
	 * @param ctx the parse tree
	 */
	void exitTextJustifyValue(MssParser.TextJustifyValueContext ctx);
	/**
	 * Enter a parse tree produced by {@code dividerTypeValue}.
	 * @param ctx the parse tree
	 */
	void enterDividerTypeValue(MssParser.DividerTypeValueContext ctx);
	/**
	 * Exit a parse tree produced by {@code dividerTypeValue}.
	 * @param ctx the parse tree
	 */
	void exitDividerTypeValue(MssParser.DividerTypeValueContext ctx);
	/**
	 * Enter a parse tree produced by {@code menuThemeValue}.
	 * @param ctx the parse tree
	 */
	void enterMenuThemeValue(MssParser.MenuThemeValueContext ctx);
	/**
	 * Exit a parse tree produced by {@code menuThemeValue}.
	 * @param ctx the parse tree
	 */
	void exitMenuThemeValue(MssParser.MenuThemeValueContext ctx);
	/**
	 * Enter a parse tree produced by {@code fontValue}.
	 * @param ctx the parse tree
	 */
	void enterFontValue(MssParser.FontValueContext ctx);
	/**
	 * Exit a parse tree produced by {@code fontValue}.
	 * @param ctx the parse tree
	 */
	void exitFontValue(MssParser.FontValueContext ctx);
	/**
	 * Enter a parse tree produced by {@code fontArrayValue}.
	 * @param ctx the parse tree
	 */
	void enterFontArrayValue(MssParser.FontArrayValueContext ctx);
	/**
	 * Exit a parse tree produced by {@code fontArrayValue}.
	 * @param ctx the parse tree
	 */
	void exitFontArrayValue(MssParser.FontArrayValueContext ctx);
	/**
	 * Enter a parse tree produced by {@code drawablesRefValue}.
	 * @param ctx the parse tree
	 */
	void enterDrawablesRefValue(MssParser.DrawablesRefValueContext ctx);
	/**
	 * Exit a parse tree produced by {@code drawablesRefValue}.
	 * @param ctx the parse tree
	 */
	void exitDrawablesRefValue(MssParser.DrawablesRefValueContext ctx);
	/**
	 * Enter a parse tree produced by {@code stringsRefValue}.
	 * @param ctx the parse tree
	 */
	void enterStringsRefValue(MssParser.StringsRefValueContext ctx);
	/**
	 * Exit a parse tree produced by {@code stringsRefValue}.
	 * @param ctx the parse tree
	 */
	void exitStringsRefValue(MssParser.StringsRefValueContext ctx);
	/**
	 * Enter a parse tree produced by {@code boolKeywordValue}.
	 * @param ctx the parse tree
	 */
	void enterBoolKeywordValue(MssParser.BoolKeywordValueContext ctx);
	/**
	 * Exit a parse tree produced by {@code boolKeywordValue}.
	 * @param ctx the parse tree
	 */
	void exitBoolKeywordValue(MssParser.BoolKeywordValueContext ctx);
	/**
	 * Enter a parse tree produced by {@code ditheringPropertyValue}.
	 * @param ctx the parse tree
	 */
	void enterDitheringPropertyValue(MssParser.DitheringPropertyValueContext ctx);
	/**
	 * Exit a parse tree produced by {@code ditheringPropertyValue}.
	 * @param ctx the parse tree
	 */
	void exitDitheringPropertyValue(MssParser.DitheringPropertyValueContext ctx);
	/**
	 * Enter a parse tree produced by {@code scalePropertyValue}.
	 * @param ctx the parse tree
	 */
	void enterScalePropertyValue(MssParser.ScalePropertyValueContext ctx);
	/**
	 * Exit a parse tree produced by {@code scalePropertyValue}.
	 * @param ctx the parse tree
	 */
	void exitScalePropertyValue(MssParser.ScalePropertyValueContext ctx);
	/**
	 * Enter a parse tree produced by {@code packingPropertyValue}.
	 * @param ctx the parse tree
	 */
	void enterPackingPropertyValue(MssParser.PackingPropertyValueContext ctx);
	/**
	 * Exit a parse tree produced by {@code packingPropertyValue}.
	 * @param ctx the parse tree
	 */
	void exitPackingPropertyValue(MssParser.PackingPropertyValueContext ctx);
	/**
	 * Enter a parse tree produced by {@code hJustificationPropertyValue}.
	 * @param ctx the parse tree
	 */
	void enterHJustificationPropertyValue(MssParser.HJustificationPropertyValueContext ctx);
	/**
	 * Exit a parse tree produced by {@code hJustificationPropertyValue}.
	 * @param ctx the parse tree
	 */
	void exitHJustificationPropertyValue(MssParser.HJustificationPropertyValueContext ctx);
	/**
	 * Enter a parse tree produced by {@code vJustificationPropertyValue}.
	 * @param ctx the parse tree
	 */
	void enterVJustificationPropertyValue(MssParser.VJustificationPropertyValueContext ctx);
	/**
	 * Exit a parse tree produced by {@code vJustificationPropertyValue}.
	 * @param ctx the parse tree
	 */
	void exitVJustificationPropertyValue(MssParser.VJustificationPropertyValueContext ctx);
	/**
	 * Enter a parse tree produced by {@code typePropertyValue}.
	 * @param ctx the parse tree
	 */
	void enterTypePropertyValue(MssParser.TypePropertyValueContext ctx);
	/**
	 * Exit a parse tree produced by {@code typePropertyValue}.
	 * @param ctx the parse tree
	 */
	void exitTypePropertyValue(MssParser.TypePropertyValueContext ctx);
	/**
	 * Enter a parse tree produced by {@code xPropertyValue}.
	 * @param ctx the parse tree
	 */
	void enterXPropertyValue(MssParser.XPropertyValueContext ctx);
	/**
	 * Exit a parse tree produced by {@code xPropertyValue}.
	 * @param ctx the parse tree
	 */
	void exitXPropertyValue(MssParser.XPropertyValueContext ctx);
	/**
	 * Enter a parse tree produced by {@code yPropertyValue}.
	 * @param ctx the parse tree
	 */
	void enterYPropertyValue(MssParser.YPropertyValueContext ctx);
	/**
	 * Exit a parse tree produced by {@code yPropertyValue}.
	 * @param ctx the parse tree
	 */
	void exitYPropertyValue(MssParser.YPropertyValueContext ctx);
	/**
	 * Enter a parse tree produced by {@code fillKeywordValue}.
	 * @param ctx the parse tree
	 */
	void enterFillKeywordValue(MssParser.FillKeywordValueContext ctx);
	/**
	 * Exit a parse tree produced by {@code fillKeywordValue}.
	 * @param ctx the parse tree
	 */
	void exitFillKeywordValue(MssParser.FillKeywordValueContext ctx);
	/**
	 * Enter a parse tree produced by {@code value}.
	 * @param ctx the parse tree
	 */
	void enterValue(MssParser.ValueContext ctx);
	/**
	 * Exit a parse tree produced by {@code value}.
	 * @param ctx the parse tree
	 */
	void exitValue(MssParser.ValueContext ctx);
	/**
	 * Enter a parse tree produced by {@link MssParser#number}.
	 * @param ctx the parse tree
	 */
	void enterNumber(MssParser.NumberContext ctx);
	/**
	 * Exit a parse tree produced by {@link MssParser#number}.
	 * @param ctx the parse tree
	 */
	void exitNumber(MssParser.NumberContext ctx);
	/**
	 * Enter a parse tree produced by {@link MssParser#sign}.
	 * @param ctx the parse tree
	 */
	void enterSign(MssParser.SignContext ctx);
	/**
	 * Exit a parse tree produced by {@link MssParser#sign}.
	 * @param ctx the parse tree
	 */
	void exitSign(MssParser.SignContext ctx);
	/**
	 * Enter a parse tree produced by {@code integerLiteral}.
	 * @param ctx the parse tree
	 */
	void enterIntegerLiteral(MssParser.IntegerLiteralContext ctx);
	/**
	 * Exit a parse tree produced by {@code integerLiteral}.
	 * @param ctx the parse tree
	 */
	void exitIntegerLiteral(MssParser.IntegerLiteralContext ctx);
	/**
	 * Enter a parse tree produced by {@code floatLiteral}.
	 * @param ctx the parse tree
	 */
	void enterFloatLiteral(MssParser.FloatLiteralContext ctx);
	/**
	 * Exit a parse tree produced by {@code floatLiteral}.
	 * @param ctx the parse tree
	 */
	void exitFloatLiteral(MssParser.FloatLiteralContext ctx);
	/**
	 * Enter a parse tree produced by {@link MssParser#relativeValue}.
	 * @param ctx the parse tree
	 */
	void enterRelativeValue(MssParser.RelativeValueContext ctx);
	/**
	 * Exit a parse tree produced by {@link MssParser#relativeValue}.
	 * @param ctx the parse tree
	 */
	void exitRelativeValue(MssParser.RelativeValueContext ctx);
	/**
	 * Enter a parse tree produced by {@link MssParser#string}.
	 * @param ctx the parse tree
	 */
	void enterString(MssParser.StringContext ctx);
	/**
	 * Exit a parse tree produced by {@link MssParser#string}.
	 * @param ctx the parse tree
	 */
	void exitString(MssParser.StringContext ctx);
	/**
	 * Enter a parse tree produced by {@link MssParser#bool}.
	 * @param ctx the parse tree
	 */
	void enterBool(MssParser.BoolContext ctx);
	/**
	 * Exit a parse tree produced by {@link MssParser#bool}.
	 * @param ctx the parse tree
	 */
	void exitBool(MssParser.BoolContext ctx);
	/**
	 * Enter a parse tree produced by {@link MssParser#color}.
	 * @param ctx the parse tree
	 */
	void enterColor(MssParser.ColorContext ctx);
	/**
	 * Exit a parse tree produced by {@link MssParser#color}.
	 * @param ctx the parse tree
	 */
	void exitColor(MssParser.ColorContext ctx);
	/**
	 * Enter a parse tree produced by {@link MssParser#symbolConstant}.
	 * @param ctx the parse tree
	 */
	void enterSymbolConstant(MssParser.SymbolConstantContext ctx);
	/**
	 * Exit a parse tree produced by {@link MssParser#symbolConstant}.
	 * @param ctx the parse tree
	 */
	void exitSymbolConstant(MssParser.SymbolConstantContext ctx);
	/**
	 * Enter a parse tree produced by {@link MssParser#symbolConstantId}.
	 * @param ctx the parse tree
	 */
	void enterSymbolConstantId(MssParser.SymbolConstantIdContext ctx);
	/**
	 * Exit a parse tree produced by {@link MssParser#symbolConstantId}.
	 * @param ctx the parse tree
	 */
	void exitSymbolConstantId(MssParser.SymbolConstantIdContext ctx);
	/**
	 * Enter a parse tree produced by {@link MssParser#resourceRef}.
	 * @param ctx the parse tree
	 */
	void enterResourceRef(MssParser.ResourceRefContext ctx);
	/**
	 * Exit a parse tree produced by {@link MssParser#resourceRef}.
	 * @param ctx the parse tree
	 */
	void exitResourceRef(MssParser.ResourceRefContext ctx);
	/**
	 * Enter a parse tree produced by {@link MssParser#resourceModule}.
	 * @param ctx the parse tree
	 */
	void enterResourceModule(MssParser.ResourceModuleContext ctx);
	/**
	 * Exit a parse tree produced by {@link MssParser#resourceModule}.
	 * @param ctx the parse tree
	 */
	void exitResourceModule(MssParser.ResourceModuleContext ctx);
	/**
	 * Enter a parse tree produced by {@link MssParser#barrelModuleId}.
	 * @param ctx the parse tree
	 */
	void enterBarrelModuleId(MssParser.BarrelModuleIdContext ctx);
	/**
	 * Exit a parse tree produced by {@link MssParser#barrelModuleId}.
	 * @param ctx the parse tree
	 */
	void exitBarrelModuleId(MssParser.BarrelModuleIdContext ctx);
	/**
	 * Enter a parse tree produced by {@link MssParser#resourceModuleId}.
	 * @param ctx the parse tree
	 */
	void enterResourceModuleId(MssParser.ResourceModuleIdContext ctx);
	/**
	 * Exit a parse tree produced by {@link MssParser#resourceModuleId}.
	 * @param ctx the parse tree
	 */
	void exitResourceModuleId(MssParser.ResourceModuleIdContext ctx);
	/**
	 * Enter a parse tree produced by {@link MssParser#resourceId}.
	 * @param ctx the parse tree
	 */
	void enterResourceId(MssParser.ResourceIdContext ctx);
	/**
	 * Exit a parse tree produced by {@link MssParser#resourceId}.
	 * @param ctx the parse tree
	 */
	void exitResourceId(MssParser.ResourceIdContext ctx);
	/**
	 * Enter a parse tree produced by {@link MssParser#apiConstant}.
	 * @param ctx the parse tree
	 */
	void enterApiConstant(MssParser.ApiConstantContext ctx);
	/**
	 * Exit a parse tree produced by {@link MssParser#apiConstant}.
	 * @param ctx the parse tree
	 */
	void exitApiConstant(MssParser.ApiConstantContext ctx);
	/**
	 * Enter a parse tree produced by {@link MssParser#array}.
	 * @param ctx the parse tree
	 */
	void enterArray(MssParser.ArrayContext ctx);
	/**
	 * Exit a parse tree produced by {@link MssParser#array}.
	 * @param ctx the parse tree
	 */
	void exitArray(MssParser.ArrayContext ctx);
	/**
	 * Enter a parse tree produced by {@link MssParser#arrayValue}.
	 * @param ctx the parse tree
	 */
	void enterArrayValue(MssParser.ArrayValueContext ctx);
	/**
	 * Exit a parse tree produced by {@link MssParser#arrayValue}.
	 * @param ctx the parse tree
	 */
	void exitArrayValue(MssParser.ArrayValueContext ctx);
	/**
	 * Enter a parse tree produced by {@link MssParser#moduleId}.
	 * @param ctx the parse tree
	 */
	void enterModuleId(MssParser.ModuleIdContext ctx);
	/**
	 * Exit a parse tree produced by {@link MssParser#moduleId}.
	 * @param ctx the parse tree
	 */
	void exitModuleId(MssParser.ModuleIdContext ctx);
	/**
	 * Enter a parse tree produced by {@link MssParser#symbol}.
	 * @param ctx the parse tree
	 */
	void enterSymbol(MssParser.SymbolContext ctx);
	/**
	 * Exit a parse tree produced by {@link MssParser#symbol}.
	 * @param ctx the parse tree
	 */
	void exitSymbol(MssParser.SymbolContext ctx);
	/**
	 * Enter a parse tree produced by {@link MssParser#lvalueSymbol}.
	 * @param ctx the parse tree
	 */
	void enterLvalueSymbol(MssParser.LvalueSymbolContext ctx);
	/**
	 * Exit a parse tree produced by {@link MssParser#lvalueSymbol}.
	 * @param ctx the parse tree
	 */
	void exitLvalueSymbol(MssParser.LvalueSymbolContext ctx);
	/**
	 * Enter a parse tree produced by {@link MssParser#rvalueSymbol}.
	 * @param ctx the parse tree
	 */
	void enterRvalueSymbol(MssParser.RvalueSymbolContext ctx);
	/**
	 * Exit a parse tree produced by {@link MssParser#rvalueSymbol}.
	 * @param ctx the parse tree
	 */
	void exitRvalueSymbol(MssParser.RvalueSymbolContext ctx);
	/**
	 * Enter a parse tree produced by {@link MssParser#propertyKeywords}.
	 * @param ctx the parse tree
	 */
	void enterPropertyKeywords(MssParser.PropertyKeywordsContext ctx);
	/**
	 * Exit a parse tree produced by {@link MssParser#propertyKeywords}.
	 * @param ctx the parse tree
	 */
	void exitPropertyKeywords(MssParser.PropertyKeywordsContext ctx);
	/**
	 * Enter a parse tree produced by {@link MssParser#valueKeywords}.
	 * @param ctx the parse tree
	 */
	void enterValueKeywords(MssParser.ValueKeywordsContext ctx);
	/**
	 * Exit a parse tree produced by {@link MssParser#valueKeywords}.
	 * @param ctx the parse tree
	 */
	void exitValueKeywords(MssParser.ValueKeywordsContext ctx);
}
