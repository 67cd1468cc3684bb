/*
 * Turns an optimization-level string into a set of enabled pass types, then runs the matching
 * passes in a fixed order over one shared optimizer context. parseConfiguration reads an optional
 * leading digit, then the letters p and z, then comma-separated enable-/disable- modifiers that
 * name passes by id. The constructor reads that configuration back from the context and builds the
 * pass list once. runOptimizer then runs the passes in list order and stops at the first one that
 * reports failure. The other getters pass through results that the passes left in the context.
 */
package com.garmin.monkeybrains.compiler2;

import com.garmin.monkeybrains.ParameterException;
import com.garmin.monkeybrains.compiler2.ir.namespace.NamespaceId;
import com.garmin.monkeybrains.compiler2.ir.values.SymbolValue;
import com.garmin.monkeybrains.compiler2.optimizer.OptimizerContext;
import com.garmin.monkeybrains.compiler2.optimizer.optimizations.ApiAnnotations;
import com.garmin.monkeybrains.compiler2.optimizer.optimizations.BranchElimination;
import com.garmin.monkeybrains.compiler2.optimizer.optimizations.ConstantFolding;
import com.garmin.monkeybrains.compiler2.optimizer.optimizations.EmptyFunctionRemoval;
import com.garmin.monkeybrains.compiler2.optimizer.optimizations.EmptyInitRemoval;
import com.garmin.monkeybrains.compiler2.optimizer.optimizations.LexicalOnlyConstants;
import com.garmin.monkeybrains.compiler2.optimizer.optimizations.ModuleLookupElimination;
import com.garmin.monkeybrains.compiler2.optimizer.optimizations.ModuleProcessor;
import com.garmin.monkeybrains.compiler2.optimizer.optimizations.Optimization;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Optimizer {

    /**
     * Each pass type carries the id used by enable-/disable- modifiers and a level character.
     * Digit levels are cumulative: a leading digit selects every type whose digit is at or below
     * it, so '2' selects all four digit entries and '0' selects none. Letter levels are selected
     * only by an exact match with a 'p' or 'z' in the configuration.
     */
    public enum OptimizationType {
        // numeric levels
        OPTIMIZATION_CONSTANT_FOLDING("constant-folding", '1'),
        OPTIMIZATION_STATIC_BRANCH_ELIMINATION("static-branch-elimination", '2'),
        OPTIMIZATION_LEXICAL_ONLY_CONSTANTS("lexical-only-constants", '1'),
        OPTIMIZATION_EMPTY_FUNCTION_REMOVAL("empty-function-removal", '2'),
        // alphabetic levels
        OPTIMIZATION_API_ANNOTATIONS("api-annotations", 'p'),
        OPTIMIZATION_STATIC_MODULE_ELIMINATION("static-module-elimination", 'z'),
        ;

        private final String mId;
        private final char mLevel;

        OptimizationType(String id, char level) {
            mId = id;
            mLevel = level;
        }

        public char getLevel() { return mLevel; }

        public String getId() {
            return mId;
        }
    }

    /**
     * Holds the selected pass types plus a flag for API has-check removal. getAll hands out the
     * set itself, so a change made through it alters this configuration.
     */
    public static class OptimizationConfiguration {
        private final Set<OptimizationType> mOptimizations = new HashSet<>();
        private boolean mDisableApiHasCheckRemoval = false;

        public Set<OptimizationType> getAll() { return mOptimizations; }

        public void add(OptimizationType opt) {
            mOptimizations.add(opt);
        }

        public void remove(OptimizationType opt) {
            mOptimizations.remove(opt);
        }

        public boolean contains(OptimizationType opt) {
            return mOptimizations.contains(opt);
        }

        public boolean hasOptimizations() { return !mOptimizations.isEmpty(); }

        public void setDisableApiHasCheckRemoval(boolean disable) { mDisableApiHasCheckRemoval = disable; }

        public boolean disableApiHasCheckRemoval() { return mDisableApiHasCheckRemoval; }
    }

    private static final Pattern OPTIMIZER_CONFIG_PATTERN = Pattern.compile("(\\d)?[p|z]{0,2}([,][enable|disable][-][a-zA-Z-]*)*");
    public static final String[] OPTIMIZER_ALPHABETIC_ARGS = {"p", "z"};
    public static final String[] OPTIMIZER_NUMERIC_ARGS = {"0", "1", "2"};

    /**
     * Debug builds get constant-folding and lexical-only-constants (level '1'). Release builds
     * also get static-branch-elimination and empty-function-removal (level '2').
     */
    public static Optimizer.OptimizationConfiguration DEFAULT_DEBUG_OPTIMIZATION_CONFIG = Optimizer.parseConfiguration("1");
    public static Optimizer.OptimizationConfiguration DEFAULT_RELEASE_OPTIMIZATION_CONFIG = Optimizer.parseConfiguration("2");

    private final List<Optimization> mOptimizations;
    private final OptimizerContext mContext;

    /**
     * Parses in three phases over a shrinking copy of the string: a leading digit, then letters up
     * to a comma, 'd' or 'e', then modifiers applied in order, so a later modifier overrides both
     * the level and any earlier modifier. Example: "2p,disable-constant-folding" first selects the
     * four digit-level passes, then 'p' adds api-annotations, then the modifier removes
     * constant-folding again.
     */
    public static Optimizer.OptimizationConfiguration parseConfiguration(String config) throws ParameterException {
        Optimizer.OptimizationConfiguration result = new Optimizer.OptimizationConfiguration();
        int level;

        // Empty input is an error rather than meaning no passes; "0" is the way to select no
        // digit-level passes.
        if (config.isEmpty()) {
            throw new ParameterException("Please provide an optimization level.");
        }

        String originalConfig = config;
        Matcher matcher = Optimizer.OPTIMIZER_CONFIG_PATTERN.matcher(config);
        if (!matcher.find()) {
            throw new ParameterException("Unable to parse optimizer configuration: '" + originalConfig + "'.");
        }

        // parse numerical argument
        level = config.charAt(0);
        // level holds the char code, so this tests for any ASCII digit. A digit above '2' selects
        // the same passes as '2', because no type has a higher digit level.
        if (level >= '0' && level <= '9') {
            // add all optimizations up to 'level'
            for (Optimizer.OptimizationType opt: Optimizer.OptimizationType.values()) {
                if ((Character.isDigit(opt.getLevel()) && opt.getLevel() <= (char) level)) {
                    result.add(opt);
                }
            }

            // advance parsing a character
            config = config.substring(1);
        }

        // parse alphabetic arguments, where repeating does nothing
        boolean terminal = false;
        // The loop stops at the start of the modifier section without consuming the ',', 'd' or
        // 'e', so the modifier check below still sees it.
        while (!config.isEmpty() && !terminal) {
            level = config.charAt(0);

            switch (level) {
                case ',':
                case 'd':
                case 'e':
                    terminal = true;
                    break;
                case 'p':
                case 'z':
                    for (OptimizationType opt : OptimizationType.values()) {
                        if (Character.isAlphabetic(opt.getLevel()) && (opt.getLevel() == (char) level)) {
                            result.add(opt);
                        }
                    }

                    // advance parsing a character
                    config = config.substring(1);
                    break;
                // Any other character, including a second digit, fails the whole parse.
                default:
                    throw new ParameterException("Unable to parse optimizer configuration: '" + originalConfig + "'.");
            }
        }

        // parse enable/disable arguments
        if (config.matches("[,ed].*")) {
            // Example: "1,enable-api-annotations" leaves ",enable-api-annotations" here. Splitting
            // text that begins with a comma yields an empty first element, which the isEmpty check
            // skips, and consecutive commas likewise produce empty modifiers that are ignored.
            String[] modifiers = config.split(",");

            // each modifier starts with a comma optionally
            for (String modifier: modifiers) {
                boolean enable = false;
                boolean found = false;

                if (!modifier.isEmpty()) {
                    // are we enabling or disabling the following optimization
                    if (modifier.startsWith("enable-")) {
                        enable = true;
                        modifier = modifier.replaceFirst("enable-", "");
                    } else if (modifier.startsWith("disable-")) {
                        enable = false;
                        modifier = modifier.replaceFirst("disable-", "");
                    } else {
                        // A modifier without an enable-/disable- prefix fails the whole
                        // configuration rather than being skipped.
                        throw new ParameterException("Unable to parse optimizer configuration: '" + originalConfig + "'.");
                    }

                    // find which optimization the following argument is specifying
                    for (Optimizer.OptimizationType opt: Optimizer.OptimizationType.values()) {
                        // Ids are compared exactly and case-sensitively against every pass type,
                        // letter-level ones included.
                        if (opt.getId().equals(modifier)) {
                            if (enable) {
                                result.add(opt);
                            } else {
                                result.remove(opt);
                            }

                            found = true;
                            break;
                        }
                    }

                    // if we didn't find the optimization, it's an invalid overall configuration
                    if (!found) {
                        throw new ParameterException("Unknown optimization '" + modifier + "'.");
                    }
                }
            }
        }

        return result;
    }

    public Optimizer(OptimizerContext context) {
        mContext = context;
        mOptimizations = new LinkedList<>();
        buildOptimizationList(mContext.getConfiguration());
    }

    /**
     * success starts false, but the list always holds at least ModuleProcessor and
     * EmptyInitRemoval, so the result is the return value of the last pass that ran. The namespace
     * is logged whether or not a pass failed.
     */
    public boolean runOptimizer() {
        boolean success = false;

        for (Optimization opt: mOptimizations) {
            success = opt.doOptimization(mContext);
            if (!success)
                break;
        }

        mContext.getCompilerContext().logOptimizedNamespace(mContext.getNamespace());

        return success;
    }

    public HashSet<SymbolValue> getUnknownSymbols() {
        return mContext.getUnknownSymbols();
    }

    public HashSet<NamespaceId> getIncludedConstants() {
        return mContext.getIncludedConstants();
    }

    public HashSet<String> getRezStylesModules() {
        return mContext.getRezStylesModules();
    }

    public boolean getInitReturnFunction() {
        return mContext.getInitReturnFunction();
    }

    public OptimizationConfiguration getConfiguration() {
        return mContext.getConfiguration();
    }

    /**
     * The order is fixed, whatever the order of modifiers in the configuration: ModuleProcessor
     * first, EmptyInitRemoval near the end and module lookup elimination last. Example: level '1'
     * gives ModuleProcessor, ConstantFolding, LexicalOnlyConstants, ConstantFolding,
     * LexicalOnlyConstants, EmptyInitRemoval.
     */
    private void buildOptimizationList(OptimizationConfiguration config) {
        // are we doing any constant folding
        boolean constantFold = config.contains(OptimizationType.OPTIMIZATION_CONSTANT_FOLDING);

        mOptimizations.add(new ModuleProcessor());

        if (config.contains(OptimizationType.OPTIMIZATION_API_ANNOTATIONS)) {
            mOptimizations.add(new ApiAnnotations());
        }

        if (constantFold) {
            mOptimizations.add(new ConstantFolding());
        }

        if (config.contains(OptimizationType.OPTIMIZATION_LEXICAL_ONLY_CONSTANTS)) {
            mOptimizations.add(new LexicalOnlyConstants());

            // since lexical constants replaces constants, this may make more constants
            // foldable
            if (constantFold) {
                // Each entry is a new instance, so the second folding and lexical passes run as
                // separate passes over the already rewritten context. Without constant folding,
                // only one lexical pass runs.
                mOptimizations.add(new ConstantFolding());
                mOptimizations.add(new LexicalOnlyConstants());
            }
        }

        if (config.contains(OptimizationType.OPTIMIZATION_STATIC_BRANCH_ELIMINATION)) {
            mOptimizations.add(new BranchElimination());
        }

        if (config.contains(OptimizationType.OPTIMIZATION_EMPTY_FUNCTION_REMOVAL)) {
            mOptimizations.add(new EmptyFunctionRemoval());
        }

        // always remove empty inits
        mOptimizations.add(new EmptyInitRemoval());

        if (config.contains(OptimizationType.OPTIMIZATION_STATIC_MODULE_ELIMINATION)) {
            mOptimizations.add(new ModuleLookupElimination());
        }
    }
}
