/*
 * Applies the project-level manifest, typecheck and optimization settings of a parsed Jungle file
 * to a JungleManager, reporting bad input through the manager's error method with the
 * instruction's line. Each setting may be given once; a second occurrence is reported as an
 * attempted reset and ignored. Only instructions holding a project instruction are acted on, the
 * children of instructions are not walked, and both overrides return the default result.
 */
package com.garmin.monkeybrains.jungle;

import com.garmin.connectiq.common.antlr.jungle.JungleBaseVisitor;
import com.garmin.connectiq.common.antlr.jungle.JungleParser;
import com.garmin.monkeybrains.ParameterException;
import com.garmin.monkeybrains.compiler2.Compiler2;
import com.garmin.monkeybrains.compiler2.CompilerException;
import com.garmin.monkeybrains.compiler2.Optimizer;

import java.io.File;
import java.util.List;

public class JunglePreProcessor extends JungleBaseVisitor<List<StringValue>> {

	public static final String PROJECT_MANIFEST = "manifest";
	public static final String PROJECT_TYPECHECK = "typecheck";
	public static final String PROJECT_OPTIMIZATION = "optimization";

	private final JungleManager mManager;

	public JunglePreProcessor(JungleManager manager) {
		mManager = manager;
	}

	@Override
	public List<StringValue> visitProgram(JungleParser.ProgramContext ctx) {
		super.visitProgram(ctx);
		return defaultResult();
	}

	@Override
	public List<StringValue> visitInstruction(JungleParser.InstructionContext ctx) {
		JungleParser.ProjectInstructionContext projectCtx = ctx.projectInstruction();

		if (projectCtx != null) {
			if (projectCtx.MANIFEST() != null) {
				JungleParser.RvalueContext rValueCtx = projectCtx.rvalue();

				// A manifest already set means this is a repeat; the first value is kept and
				// nothing below runs.
				if (this.mManager.getManifestFile() != null) {
					this.mManager.error("Attempting to reset project property \'manifest\'.",
							this.mManager.getJungleFile(), ctx.getStart().getLine());
					return this.defaultResult();
				}

				if (rValueCtx.list() != null || rValueCtx.listMixed() != null) {
					this.mManager.error("The project property \'manifest\' cannot be assigned to a list.",
							this.mManager.getJungleFile(), ctx.getStart().getLine());
					return this.defaultResult();
				}

				// A bracketed value is a grouping even when it is not a list, so the raw text is
				// checked for a leading bracket.
				if (rValueCtx.getText().startsWith("[")) {
					this.mManager.error("The project property \'manifest\' cannot be assigned to a grouping.",
						this.mManager.getJungleFile(), ctx.getStart().getLine());
					return this.defaultResult();
				}

				JungleParser.ValueContext valueCtx = rValueCtx.value();
				String manifestStr = valueCtx.getText();
				if (valueCtx.STRING() != null) {
					// Strips the surrounding quotes of a string literal, e.g. "app.xml" becomes
					// app.xml; unquoted values are used as written.
					manifestStr = manifestStr.substring(1, manifestStr.length() - 1);
				}

				File manifestFile = this.mManager.getPath(manifestStr, null);
				if (manifestFile == null) {
					this.mManager.error("The specified manifest file doesn't exist: " + manifestStr,
							this.mManager.getJungleFile(), ctx.getStart().getLine());
				}

				// Stored even when the lookup failed, leaving the manifest null after the error is
				// reported.
				this.mManager.setManifestFile(manifestFile);

			} else if (projectCtx.TYPECHECK() != null) {
				// INVALID marks the level as not yet set; any other value means this is a repeat.
				if (this.mManager.getTypeCheckLevel() != Compiler2.TypeCheckLevel.INVALID) {
					this.mManager.error("Attempting to reset project property \'typecheck\'.",
						this.mManager.getJungleFile(), ctx.getStart().getLine());
					return this.defaultResult();
				}

				JungleParser.TypecheckValueContext valueCtx = projectCtx.typecheckValue();
				String levelStr = valueCtx.getText();
				if (valueCtx.STRING() != null) {
					levelStr = levelStr.substring(1, levelStr.length() - 1);
				}

				try {
					// Numeric text is tried first, e.g. "2" goes through valueOf; a number mapping
					// to INVALID is reported here, while text that fails parsing lands in the
					// catch below.
					Compiler2.TypeCheckLevel level = Compiler2.TypeCheckLevel.valueOf(Integer.parseInt(levelStr));
					if (level != Compiler2.TypeCheckLevel.INVALID) {
						this.mManager.setTypeCheckLevel(level);
					} else {
						this.mManager.error(String
								.format("Invalid type check strictness level: \'%s\'.",
										new Object[] { levelStr }),
								this.mManager.getJungleFile(), ctx.getStart().getLine());
					}
				} catch (Exception ex) {
					// Falls back to level names compared without case, so "Strict" selects STRICT
					// through fromName; any other text is reported as invalid.
					if (levelStr.equalsIgnoreCase(Compiler2.TypeCheckLevel.OFF.name())
							|| levelStr.equalsIgnoreCase(Compiler2.TypeCheckLevel.GRADUAL.name())
							|| levelStr.equalsIgnoreCase(Compiler2.TypeCheckLevel.INFORMATIVE.name())
							|| levelStr.equalsIgnoreCase(Compiler2.TypeCheckLevel.STRICT.name())) {
						this.mManager.setTypeCheckLevel(Compiler2.TypeCheckLevel.fromName(levelStr));
					} else {
						this.mManager
								.error(String.format("Invalid type check strictness level: \'%s\'.",
										new Object[] { levelStr }),
										this.mManager.getJungleFile(), ctx.getStart().getLine());
					}
				}

			} else if (projectCtx.OPTIMIZATION() != null) {
				// A null configuration means optimization is not yet set.
				if (this.mManager.getOptimizationConfig() != null) {
					this.mManager.error("Attempting to reset project property \'optimization\'.",
							this.mManager.getJungleFile(), ctx.getStart().getLine());
					return this.defaultResult();
				}

				JungleParser.OptimizationValueContext valueCtx = projectCtx.optimizationValue();
				String config = valueCtx.getText();
				if (valueCtx.STRING() != null) {
					config = config.substring(1, config.length() - 1);
				}

				try {
					// A configuration rejected by parseConfiguration is reported and the setting
					// stays unset, since the setter is never reached.
					this.mManager.setOptimizationConfig(Optimizer.parseConfiguration(config));
				} catch (ParameterException e) {
					this.mManager.error(String
							.format("Invalid optimization configuration specified: \'%s\'.",
									new Object[] { config }),
									this.mManager.getJungleFile(), ctx.getStart().getLine());
				}
			} else {
				// A project instruction naming none of the three properties aborts processing with
				// an exception instead of a reported error.
				throw new CompilerException("Cannot parse unsupported statement \'" + ctx.getText() + "\'");
			}
		}

		return this.defaultResult();
	}
}
