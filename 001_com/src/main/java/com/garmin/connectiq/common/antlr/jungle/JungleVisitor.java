package com.garmin.connectiq.common.antlr.jungle;

import org.antlr.v4.runtime.tree.ParseTreeVisitor;

/**
 * This interface defines a complete generic visitor for a parse tree produced
 * by {@link JungleParser}.
 *
 * @param <T> The return type of the visit operation. Use {@link Void} for
 * operations with no return type.
 */
public interface JungleVisitor<T> extends ParseTreeVisitor<T> {
	/**
	 * Visit a parse tree produced by {@link JungleParser#program}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitProgram(JungleParser.ProgramContext ctx);
	/**
	 * Visit a parse tree produced by {@link JungleParser#instruction}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitInstruction(JungleParser.InstructionContext ctx);
	/**
	 * Visit a parse tree produced by {@link JungleParser#projectInstruction}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitProjectInstruction(JungleParser.ProjectInstructionContext ctx);
	/**
	 * Visit a parse tree produced by {@link JungleParser#qualifierInstruction}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitQualifierInstruction(JungleParser.QualifierInstructionContext ctx);
	/**
	 * Visit a parse tree produced by {@link JungleParser#deviceId}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitDeviceId(JungleParser.DeviceIdContext ctx);
	/**
	 * Visit a parse tree produced by {@link JungleParser#lvalueId}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitLvalueId(JungleParser.LvalueIdContext ctx);
	/**
	 * Visit a parse tree produced by {@link JungleParser#language}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitLanguage(JungleParser.LanguageContext ctx);
	/**
	 * Visit a parse tree produced by {@link JungleParser#lvalue}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitLvalue(JungleParser.LvalueContext ctx);
	/**
	 * Visit a parse tree produced by {@link JungleParser#rvalue}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitRvalue(JungleParser.RvalueContext ctx);
	/**
	 * Visit a parse tree produced by {@link JungleParser#rvalueId}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitRvalueId(JungleParser.RvalueIdContext ctx);
	/**
	 * Visit a parse tree produced by {@link JungleParser#value}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitValue(JungleParser.ValueContext ctx);
	/**
	 * Visit a parse tree produced by {@link JungleParser#valueMixed}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitValueMixed(JungleParser.ValueMixedContext ctx);
	/**
	 * Visit a parse tree produced by {@link JungleParser#list}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitList(JungleParser.ListContext ctx);
	/**
	 * Visit a parse tree produced by {@link JungleParser#listMixed}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitListMixed(JungleParser.ListMixedContext ctx);
	/**
	 * Visit a parse tree produced by {@link JungleParser#listNewline}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitListNewline(JungleParser.ListNewlineContext ctx);
	/**
	 * Visit a parse tree produced by {@link JungleParser#lookup}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitLookup(JungleParser.LookupContext ctx);
	/**
	 * Visit a parse tree produced by {@link JungleParser#annotationValue}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitAnnotationValue(JungleParser.AnnotationValueContext ctx);
	/**
	 * Visit a parse tree produced by {@link JungleParser#annotationId}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitAnnotationId(JungleParser.AnnotationIdContext ctx);
	/**
	 * Visit a parse tree produced by {@link JungleParser#annotation}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitAnnotation(JungleParser.AnnotationContext ctx);
	/**
	 * Visit a parse tree produced by {@link JungleParser#annotationList}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitAnnotationList(JungleParser.AnnotationListContext ctx);
	/**
	 * Visit a parse tree produced by {@link JungleParser#fileProperty}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitFileProperty(JungleParser.FilePropertyContext ctx);
	/**
	 * Visit a parse tree produced by {@link JungleParser#annotationProperty}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitAnnotationProperty(JungleParser.AnnotationPropertyContext ctx);
	/**
	 * Visit a parse tree produced by {@link JungleParser#barrel}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitBarrel(JungleParser.BarrelContext ctx);
	/**
	 * Visit a parse tree produced by {@link JungleParser#projectProperty}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitProjectProperty(JungleParser.ProjectPropertyContext ctx);
	/**
	 * Visit a parse tree produced by {@link JungleParser#barrelAnnotationProperty}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitBarrelAnnotationProperty(JungleParser.BarrelAnnotationPropertyContext ctx);
	/**
	 * Visit a parse tree produced by {@link JungleParser#patternMatch}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitPatternMatch(JungleParser.PatternMatchContext ctx);
	/**
	 * Visit a parse tree produced by {@link JungleParser#pattern}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitPattern(JungleParser.PatternContext ctx);
	/**
	 * Visit a parse tree produced by {@link JungleParser#typecheckValue}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitTypecheckValue(JungleParser.TypecheckValueContext ctx);
	/**
	 * Visit a parse tree produced by {@link JungleParser#typecheckLevel}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitTypecheckLevel(JungleParser.TypecheckLevelContext ctx);
	/**
	 * Visit a parse tree produced by {@link JungleParser#typecheckId}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitTypecheckId(JungleParser.TypecheckIdContext ctx);
	/**
	 * Visit a parse tree produced by {@link JungleParser#optimizationValue}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitOptimizationValue(JungleParser.OptimizationValueContext ctx);
	/**
	 * Visit a parse tree produced by {@link JungleParser#optimizationLevel}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitOptimizationLevel(JungleParser.OptimizationLevelContext ctx);
	/**
	 * Visit a parse tree produced by {@link JungleParser#optimizationPZLevel}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitOptimizationPZLevel(JungleParser.OptimizationPZLevelContext ctx);
	/**
	 * Visit a parse tree produced by {@link JungleParser#optimizationEnableDisable}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitOptimizationEnableDisable(JungleParser.OptimizationEnableDisableContext ctx);
	/**
	 * Visit a parse tree produced by {@link JungleParser#optimizationId}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitOptimizationId(JungleParser.OptimizationIdContext ctx);
	/**
	 * Visit a parse tree produced by {@link JungleParser#fileExtension}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitFileExtension(JungleParser.FileExtensionContext ctx);
	/**
	 * Visit a parse tree produced by {@link JungleParser#keyword}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitKeyword(JungleParser.KeywordContext ctx);
}
