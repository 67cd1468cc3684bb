package com.garmin.connectiq.common.antlr.jungle;

import org.antlr.v4.runtime.tree.ParseTreeListener;

/**
 * This interface defines a complete listener for a parse tree produced by
 * {@link JungleParser}.
 */
public interface JungleListener extends ParseTreeListener {
	/**
	 * Enter a parse tree produced by {@link JungleParser#program}.
	 * @param ctx the parse tree
	 */
	void enterProgram(JungleParser.ProgramContext ctx);
	/**
	 * Exit a parse tree produced by {@link JungleParser#program}.
	 * @param ctx the parse tree
	 */
	void exitProgram(JungleParser.ProgramContext ctx);
	/**
	 * Enter a parse tree produced by {@link JungleParser#instruction}.
	 * @param ctx the parse tree
	 */
	void enterInstruction(JungleParser.InstructionContext ctx);
	/**
	 * Exit a parse tree produced by {@link JungleParser#instruction}.
	 * @param ctx the parse tree
	 */
	void exitInstruction(JungleParser.InstructionContext ctx);
	/**
	 * Enter a parse tree produced by {@link JungleParser#projectInstruction}.
	 * @param ctx the parse tree
	 */
	void enterProjectInstruction(JungleParser.ProjectInstructionContext ctx);
	/**
	 * Exit a parse tree produced by {@link JungleParser#projectInstruction}.
	 * @param ctx the parse tree
	 */
	void exitProjectInstruction(JungleParser.ProjectInstructionContext ctx);
	/**
	 * Enter a parse tree produced by {@link JungleParser#qualifierInstruction}.
	 * @param ctx the parse tree
	 */
	void enterQualifierInstruction(JungleParser.QualifierInstructionContext ctx);
	/**
	 * Exit a parse tree produced by {@link JungleParser#qualifierInstruction}.
	 * @param ctx the parse tree
	 */
	void exitQualifierInstruction(JungleParser.QualifierInstructionContext ctx);
	/**
	 * Enter a parse tree produced by {@link JungleParser#deviceId}.
	 * @param ctx the parse tree
	 */
	void enterDeviceId(JungleParser.DeviceIdContext ctx);
	/**
	 * Exit a parse tree produced by {@link JungleParser#deviceId}.
	 * @param ctx the parse tree
	 */
	void exitDeviceId(JungleParser.DeviceIdContext ctx);
	/**
	 * Enter a parse tree produced by {@link JungleParser#lvalueId}.
	 * @param ctx the parse tree
	 */
	void enterLvalueId(JungleParser.LvalueIdContext ctx);
	/**
	 * Exit a parse tree produced by {@link JungleParser#lvalueId}.
	 * @param ctx the parse tree
	 */
	void exitLvalueId(JungleParser.LvalueIdContext ctx);
	/**
	 * Enter a parse tree produced by {@link JungleParser#language}.
	 * @param ctx the parse tree
	 */
	void enterLanguage(JungleParser.LanguageContext ctx);
	/**
	 * Exit a parse tree produced by {@link JungleParser#language}.
	 * @param ctx the parse tree
	 */
	void exitLanguage(JungleParser.LanguageContext ctx);
	/**
	 * Enter a parse tree produced by {@link JungleParser#lvalue}.
	 * @param ctx the parse tree
	 */
	void enterLvalue(JungleParser.LvalueContext ctx);
	/**
	 * Exit a parse tree produced by {@link JungleParser#lvalue}.
	 * @param ctx the parse tree
	 */
	void exitLvalue(JungleParser.LvalueContext ctx);
	/**
	 * Enter a parse tree produced by {@link JungleParser#rvalue}.
	 * @param ctx the parse tree
	 */
	void enterRvalue(JungleParser.RvalueContext ctx);
	/**
	 * Exit a parse tree produced by {@link JungleParser#rvalue}.
	 * @param ctx the parse tree
	 */
	void exitRvalue(JungleParser.RvalueContext ctx);
	/**
	 * Enter a parse tree produced by {@link JungleParser#rvalueId}.
	 * @param ctx the parse tree
	 */
	void enterRvalueId(JungleParser.RvalueIdContext ctx);
	/**
	 * Exit a parse tree produced by {@link JungleParser#rvalueId}.
	 * @param ctx the parse tree
	 */
	void exitRvalueId(JungleParser.RvalueIdContext ctx);
	/**
	 * Enter a parse tree produced by {@link JungleParser#value}.
	 * @param ctx the parse tree
	 */
	void enterValue(JungleParser.ValueContext ctx);
	/**
	 * Exit a parse tree produced by {@link JungleParser#value}.
	 * @param ctx the parse tree
	 */
	void exitValue(JungleParser.ValueContext ctx);
	/**
	 * Enter a parse tree produced by {@link JungleParser#valueMixed}.
	 * @param ctx the parse tree
	 */
	void enterValueMixed(JungleParser.ValueMixedContext ctx);
	/**
	 * Exit a parse tree produced by {@link JungleParser#valueMixed}.
	 * @param ctx the parse tree
	 */
	void exitValueMixed(JungleParser.ValueMixedContext ctx);
	/**
	 * Enter a parse tree produced by {@link JungleParser#list}.
	 * @param ctx the parse tree
	 */
	void enterList(JungleParser.ListContext ctx);
	/**
	 * Exit a parse tree produced by {@link JungleParser#list}.
	 * @param ctx the parse tree
	 */
	void exitList(JungleParser.ListContext ctx);
	/**
	 * Enter a parse tree produced by {@link JungleParser#listMixed}.
	 * @param ctx the parse tree
	 */
	void enterListMixed(JungleParser.ListMixedContext ctx);
	/**
	 * Exit a parse tree produced by {@link JungleParser#listMixed}.
	 * @param ctx the parse tree
	 */
	void exitListMixed(JungleParser.ListMixedContext ctx);
	/**
	 * Enter a parse tree produced by {@link JungleParser#listNewline}.
	 * @param ctx the parse tree
	 */
	void enterListNewline(JungleParser.ListNewlineContext ctx);
	/**
	 * Exit a parse tree produced by {@link JungleParser#listNewline}.
	 * @param ctx the parse tree
	 */
	void exitListNewline(JungleParser.ListNewlineContext ctx);
	/**
	 * Enter a parse tree produced by {@link JungleParser#lookup}.
	 * @param ctx the parse tree
	 */
	void enterLookup(JungleParser.LookupContext ctx);
	/**
	 * Exit a parse tree produced by {@link JungleParser#lookup}.
	 * @param ctx the parse tree
	 */
	void exitLookup(JungleParser.LookupContext ctx);
	/**
	 * Enter a parse tree produced by {@link JungleParser#annotationValue}.
	 * @param ctx the parse tree
	 */
	void enterAnnotationValue(JungleParser.AnnotationValueContext ctx);
	/**
	 * Exit a parse tree produced by {@link JungleParser#annotationValue}.
	 * @param ctx the parse tree
	 */
	void exitAnnotationValue(JungleParser.AnnotationValueContext ctx);
	/**
	 * Enter a parse tree produced by {@link JungleParser#annotationId}.
	 * @param ctx the parse tree
	 */
	void enterAnnotationId(JungleParser.AnnotationIdContext ctx);
	/**
	 * Exit a parse tree produced by {@link JungleParser#annotationId}.
	 * @param ctx the parse tree
	 */
	void exitAnnotationId(JungleParser.AnnotationIdContext ctx);
	/**
	 * Enter a parse tree produced by {@link JungleParser#annotation}.
	 * @param ctx the parse tree
	 */
	void enterAnnotation(JungleParser.AnnotationContext ctx);
	/**
	 * Exit a parse tree produced by {@link JungleParser#annotation}.
	 * @param ctx the parse tree
	 */
	void exitAnnotation(JungleParser.AnnotationContext ctx);
	/**
	 * Enter a parse tree produced by {@link JungleParser#annotationList}.
	 * @param ctx the parse tree
	 */
	void enterAnnotationList(JungleParser.AnnotationListContext ctx);
	/**
	 * Exit a parse tree produced by {@link JungleParser#annotationList}.
	 * @param ctx the parse tree
	 */
	void exitAnnotationList(JungleParser.AnnotationListContext ctx);
	/**
	 * Enter a parse tree produced by {@link JungleParser#fileProperty}.
	 * @param ctx the parse tree
	 */
	void enterFileProperty(JungleParser.FilePropertyContext ctx);
	/**
	 * Exit a parse tree produced by {@link JungleParser#fileProperty}.
	 * @param ctx the parse tree
	 */
	void exitFileProperty(JungleParser.FilePropertyContext ctx);
	/**
	 * Enter a parse tree produced by {@link JungleParser#annotationProperty}.
	 * @param ctx the parse tree
	 */
	void enterAnnotationProperty(JungleParser.AnnotationPropertyContext ctx);
	/**
	 * Exit a parse tree produced by {@link JungleParser#annotationProperty}.
	 * @param ctx the parse tree
	 */
	void exitAnnotationProperty(JungleParser.AnnotationPropertyContext ctx);
	/**
	 * Enter a parse tree produced by {@link JungleParser#barrel}.
	 * @param ctx the parse tree
	 */
	void enterBarrel(JungleParser.BarrelContext ctx);
	/**
	 * Exit a parse tree produced by {@link JungleParser#barrel}.
	 * @param ctx the parse tree
	 */
	void exitBarrel(JungleParser.BarrelContext ctx);
	/**
	 * Enter a parse tree produced by {@link JungleParser#projectProperty}.
	 * @param ctx the parse tree
	 */
	void enterProjectProperty(JungleParser.ProjectPropertyContext ctx);
	/**
	 * Exit a parse tree produced by {@link JungleParser#projectProperty}.
	 * @param ctx the parse tree
	 */
	void exitProjectProperty(JungleParser.ProjectPropertyContext ctx);
	/**
	 * Enter a parse tree produced by {@link JungleParser#barrelAnnotationProperty}.
	 * @param ctx the parse tree
	 */
	void enterBarrelAnnotationProperty(JungleParser.BarrelAnnotationPropertyContext ctx);
	/**
	 * Exit a parse tree produced by {@link JungleParser#barrelAnnotationProperty}.
	 * @param ctx the parse tree
	 */
	void exitBarrelAnnotationProperty(JungleParser.BarrelAnnotationPropertyContext ctx);
	/**
	 * Enter a parse tree produced by {@link JungleParser#patternMatch}.
	 * @param ctx the parse tree
	 */
	void enterPatternMatch(JungleParser.PatternMatchContext ctx);
	/**
	 * Exit a parse tree produced by {@link JungleParser#patternMatch}.
	 * @param ctx the parse tree
	 */
	void exitPatternMatch(JungleParser.PatternMatchContext ctx);
	/**
	 * Enter a parse tree produced by {@link JungleParser#pattern}.
	 * @param ctx the parse tree
	 */
	void enterPattern(JungleParser.PatternContext ctx);
	/**
	 * Exit a parse tree produced by {@link JungleParser#pattern}.
	 * @param ctx the parse tree
	 */
	void exitPattern(JungleParser.PatternContext ctx);
	/**
	 * Enter a parse tree produced by {@link JungleParser#typecheckValue}.
	 * @param ctx the parse tree
	 */
	void enterTypecheckValue(JungleParser.TypecheckValueContext ctx);
	/**
	 * Exit a parse tree produced by {@link JungleParser#typecheckValue}.
	 * @param ctx the parse tree
	 */
	void exitTypecheckValue(JungleParser.TypecheckValueContext ctx);
	/**
	 * Enter a parse tree produced by {@link JungleParser#typecheckLevel}.
	 * @param ctx the parse tree
	 */
	void enterTypecheckLevel(JungleParser.TypecheckLevelContext ctx);
	/**
	 * Exit a parse tree produced by {@link JungleParser#typecheckLevel}.
	 * @param ctx the parse tree
	 */
	void exitTypecheckLevel(JungleParser.TypecheckLevelContext ctx);
	/**
	 * Enter a parse tree produced by {@link JungleParser#typecheckId}.
	 * @param ctx the parse tree
	 */
	void enterTypecheckId(JungleParser.TypecheckIdContext ctx);
	/**
	 * Exit a parse tree produced by {@link JungleParser#typecheckId}.
	 * @param ctx the parse tree
	 */
	void exitTypecheckId(JungleParser.TypecheckIdContext ctx);
	/**
	 * Enter a parse tree produced by {@link JungleParser#optimizationValue}.
	 * @param ctx the parse tree
	 */
	void enterOptimizationValue(JungleParser.OptimizationValueContext ctx);
	/**
	 * Exit a parse tree produced by {@link JungleParser#optimizationValue}.
	 * @param ctx the parse tree
	 */
	void exitOptimizationValue(JungleParser.OptimizationValueContext ctx);
	/**
	 * Enter a parse tree produced by {@link JungleParser#optimizationLevel}.
	 * @param ctx the parse tree
	 */
	void enterOptimizationLevel(JungleParser.OptimizationLevelContext ctx);
	/**
	 * Exit a parse tree produced by {@link JungleParser#optimizationLevel}.
	 * @param ctx the parse tree
	 */
	void exitOptimizationLevel(JungleParser.OptimizationLevelContext ctx);
	/**
	 * Enter a parse tree produced by {@link JungleParser#optimizationPZLevel}.
	 * @param ctx the parse tree
	 */
	void enterOptimizationPZLevel(JungleParser.OptimizationPZLevelContext ctx);
	/**
	 * Exit a parse tree produced by {@link JungleParser#optimizationPZLevel}.
	 * @param ctx the parse tree
	 */
	void exitOptimizationPZLevel(JungleParser.OptimizationPZLevelContext ctx);
	/**
	 * Enter a parse tree produced by {@link JungleParser#optimizationEnableDisable}.
	 * @param ctx the parse tree
	 */
	void enterOptimizationEnableDisable(JungleParser.OptimizationEnableDisableContext ctx);
	/**
	 * Exit a parse tree produced by {@link JungleParser#optimizationEnableDisable}.
	 * @param ctx the parse tree
	 */
	void exitOptimizationEnableDisable(JungleParser.OptimizationEnableDisableContext ctx);
	/**
	 * Enter a parse tree produced by {@link JungleParser#optimizationId}.
	 * @param ctx the parse tree
	 */
	void enterOptimizationId(JungleParser.OptimizationIdContext ctx);
	/**
	 * Exit a parse tree produced by {@link JungleParser#optimizationId}.
	 * @param ctx the parse tree
	 */
	void exitOptimizationId(JungleParser.OptimizationIdContext ctx);
	/**
	 * Enter a parse tree produced by {@link JungleParser#fileExtension}.
	 * @param ctx the parse tree
	 */
	void enterFileExtension(JungleParser.FileExtensionContext ctx);
	/**
	 * Exit a parse tree produced by {@link JungleParser#fileExtension}.
	 * @param ctx the parse tree
	 */
	void exitFileExtension(JungleParser.FileExtensionContext ctx);
	/**
	 * Enter a parse tree produced by {@link JungleParser#keyword}.
	 * @param ctx the parse tree
	 */
	void enterKeyword(JungleParser.KeywordContext ctx);
	/**
	 * Exit a parse tree produced by {@link JungleParser#keyword}.
	 * @param ctx the parse tree
	 */
	void exitKeyword(JungleParser.KeywordContext ctx);
}
