/*
 * Builds LSP completion lists for jungle files parsed by JungleParser. createCompletionList asks
 * CodeCompletionCore for the candidate tokens and rules at the cursor. Candidate tokens become
 * keyword items, some with a "." or " = " suffix. Candidate rules expand into values from the
 * workspace manifest, barrel projects, the file's locals, and the optimizer and type-check
 * settings. processToken keeps the text of the last type-19 token in mBarrel, which
 * addAnnotationCompletionItems reads, so it must see the tokens before the list is built for that
 * state to be current.
 */
package com.garmin.monkeybrains.languageserver.completion;

import com.garmin.connectiq.common.antlr.jungle.JungleParser;
import com.garmin.connectiq.common.manifest.BarrelInfo;
import com.garmin.connectiq.common.manifest.ManifestFile;
import com.garmin.monkeybrains.compiler2.Compiler2;
import com.garmin.monkeybrains.compiler2.Optimizer;
import com.garmin.monkeybrains.compiler2.project.BarrelProject;
import com.garmin.monkeybrains.jungle.Qualifier;
import com.garmin.monkeybrains.languageserver.project.JungleFileContext;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.Token;
import org.antlr.v4.runtime.tree.TerminalNode;
import org.eclipse.lsp4j.CompletionItem;
import org.eclipse.lsp4j.CompletionItemDefaults;
import org.eclipse.lsp4j.CompletionList;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.jsonrpc.messages.Either;

public class JungleCompletionItemBuilder extends CompletionBuilder
{
    /**
     * Tokens that getSeparatorTokens hands to the base class; every entry here is also in
     * IGNORED_TOKENS, so no separator is ever offered as a completion.
     */
    private static final Set<Integer> SEPARATOR_TOKENS = new HashSet<>();
    /**
     * Token types passed to CodeCompletionCore as ignored, so none of them come back as candidate
     * tokens.
     */
    private static final Set<Integer> IGNORED_TOKENS = new HashSet<>();
    /**
     * Rules passed to CodeCompletionCore as preferred; createCompletionList handles all of these
     * except 36 and 9, which fall to the default case.
     */
    private static final Set<Integer> PREFERRED_RULES = new HashSet<>();
    /**
     * Rule-string index read back in the rule-17 case through getRuleStrings().get(19).
     */
    private static final Set<Integer> RULE_STRINGS = new HashSet<>();
    /**
     * Tokens that get " = " and re-open the suggestion popup; this set and
     * SUFFIX_EQUALS_TOKENS_NO_SUGGESTIONS share no entry, so the order of the two checks does not
     * matter.
     */
    private static final Set<Integer> SUFFIX_EQUALS_TOKENS = new HashSet<>();
    private static final Set<Integer> SUFFIX_EQUALS_TOKENS_NO_SUGGESTIONS = new HashSet<>();
    /**
     * Tokens that get "." appended when the text after the cursor is not already a period.
     */
    private static final Set<Integer> SUFFIX_PERIOD_TOKENS = new HashSet<>();

    private static final String SUFFIX_EQUALS = " = ";
    private static final String SUFFIX_PERIOD = ".";

    // Token types and rule indexes of JungleParser
    static {
        SEPARATOR_TOKENS.add(32);
        SEPARATOR_TOKENS.add(Token.EOF);
        SEPARATOR_TOKENS.add(34);
        SEPARATOR_TOKENS.add(29);
        SEPARATOR_TOKENS.add(7);
        SEPARATOR_TOKENS.add(35);
        SEPARATOR_TOKENS.add(36);
        SEPARATOR_TOKENS.add(6);

        IGNORED_TOKENS.add(31);
        IGNORED_TOKENS.add(28);
        IGNORED_TOKENS.add(32);
        IGNORED_TOKENS.add(8);
        IGNORED_TOKENS.add(38);
        IGNORED_TOKENS.add(Token.EOF);
        IGNORED_TOKENS.add(34);
        IGNORED_TOKENS.add(37);
        IGNORED_TOKENS.add(29);
        IGNORED_TOKENS.add(7);
        IGNORED_TOKENS.add(27);
        IGNORED_TOKENS.add(39);
        IGNORED_TOKENS.add(35);
        IGNORED_TOKENS.add(30);
        IGNORED_TOKENS.add(36);
        IGNORED_TOKENS.add(40);
        IGNORED_TOKENS.add(41);
        IGNORED_TOKENS.add(6);
        IGNORED_TOKENS.add(1);
        IGNORED_TOKENS.add(2);
        IGNORED_TOKENS.add(3);
        IGNORED_TOKENS.add(4);
        IGNORED_TOKENS.add(5);

        PREFERRED_RULES.add(17);
        PREFERRED_RULES.add(22);
        PREFERRED_RULES.add(4);
        PREFERRED_RULES.add(36);
        PREFERRED_RULES.add(6);
        PREFERRED_RULES.add(5);
        PREFERRED_RULES.add(33);
        PREFERRED_RULES.add(31);
        PREFERRED_RULES.add(32);
        PREFERRED_RULES.add(9);
        PREFERRED_RULES.add(28);

        RULE_STRINGS.add(19);

        SUFFIX_PERIOD_TOKENS.add(9);
        SUFFIX_EQUALS_TOKENS.add(19);
        SUFFIX_EQUALS_TOKENS.add(15);
        SUFFIX_EQUALS_TOKENS.add(12);
        SUFFIX_EQUALS_TOKENS.add(11);
        SUFFIX_EQUALS_TOKENS_NO_SUGGESTIONS.add(18);
        SUFFIX_EQUALS_TOKENS_NO_SUGGESTIONS.add(10);
        SUFFIX_EQUALS_TOKENS_NO_SUGGESTIONS.add(20);
        SUFFIX_EQUALS_TOKENS_NO_SUGGESTIONS.add(16);
        SUFFIX_EQUALS_TOKENS_NO_SUGGESTIONS.add(14);
    }

    private final JungleParser mParser;
    private final JungleFileContext mFileContext;
    /**
     * Text of the last type-19 token seen by processToken, or null after a type-15 token; it
     * selects the barrel whose annotations are offered.
     */
    private String mBarrel;

    public JungleCompletionItemBuilder(
            JungleParser parser,
            CompletionBuilder.CompletionBuilderContext context)
    {
        super(context);

        mParser = parser;
        // The cast requires the context's file context to be a JungleFileContext, otherwise
        // construction fails with a ClassCastException.
        mFileContext = (JungleFileContext)context.getFileContext();
        mBarrel = null;
    }

    @Override
    public void processToken(String text, TerminalNode node, boolean foundToken)
    {
        Token token = node.getSymbol();
        int type = token.getType();

        // Only token types 19 and 15 change mBarrel, and any other token leaves it as it was, so
        // the value survives until one of them appears again.
        if (type == 19) {
            mBarrel = text;
        } else if (type == 15) {
            mBarrel = null;
        }
    }

    @Override
    public CompletionList createCompletionList(TokenContextBuilder.TokenContext tokenCtx)
    {
        CodeCompletionCore core =
                new CodeCompletionCore(mParser, PREFERRED_RULES, IGNORED_TOKENS, RULE_STRINGS, null, null);
        CodeCompletionCore.CandidatesCollection candidates = core.collectCandidates(tokenCtx.getIndex(), null);
        List<CompletionItem> result = new ArrayList<>();
        String prefix = tokenCtx.getSpacesBeforeToken();
        Set<Integer> visitedRules = candidates.getVisitedRules();
        // A visit to rule 8 or 16 marks the cursor as being on the value side. This suppresses " =
        // " suffixes, token 9, and language suffixes, and enables locals.
        boolean isRValue = visitedRules.contains(8) ||
                           visitedRules.contains(16);
        String textAfter = tokenCtx.getTextAfter();
        boolean followedByPeriod = false;
        boolean followedByEquals = false;
        if (textAfter != null) {
            followedByPeriod = SUFFIX_PERIOD.equals(textAfter);
            // A prefix test, so partial text still counts: " " and " =" give true, while "=" gives
            // false because " = " starts with a space. An empty string also gives true.
            followedByEquals = SUFFIX_EQUALS.startsWith(textAfter);
        }

        // Tokens
        for (Integer token : candidates.getTokens().keySet()) {
            // Negative types such as Token.EOF (-1) have no vocabulary entry to show.
            if (token < 0) {
                continue;
            }

            String suffix = "";
            boolean hasSuggestions = false;
            // When a period token is already followed by a period it falls to the else branch.
            // Token 9 is in neither equals set, so it gets no suffix at all.
            if (!followedByPeriod && SUFFIX_PERIOD_TOKENS.contains(token)) {
                suffix = SUFFIX_PERIOD;
                hasSuggestions = true;
            } else if (!followedByEquals && !isRValue) {
                if (SUFFIX_EQUALS_TOKENS_NO_SUGGESTIONS.contains(token)) {
                    suffix = SUFFIX_EQUALS;
                } else if (SUFFIX_EQUALS_TOKENS.contains(token)) {
                    suffix = SUFFIX_EQUALS;
                    hasSuggestions = true;
                }
            }

            // This check comes after the suffix choice but discards the item, so the suffix is
            // irrelevant for it.
            if (isRValue && (token == 9)) {
                continue;
            }

            String displayName = JungleParser.VOCABULARY.getDisplayName(token);
            // Strips the quotes around a literal display name, e.g. 'x' becomes x.
            displayName = displayName.substring(1, displayName.length() - 1);
            CompletionItem item = createCompletionItem(displayName, prefix, suffix);

            if (hasSuggestions) {
                item.setCommand(COMMAND_TRIGGER_SUGGEST);
            }

            result.add(item);
        }

        // Rules
        Range tokenRange = tokenCtx.getRange();
        String tokenText = tokenCtx.getText();
        // An empty token text means the cursor is at the start of a word. firstChar then stays
        // '\0', and every check below tests isTextStart first.
        boolean isTextStart = tokenText.isEmpty();
        char firstChar = '\0';
        if (!isTextStart) {
            firstChar = tokenText.charAt(0);
        }
        ManifestFile manifest = mWorkspaceContext.getManifestFile();
        boolean hasManifest = manifest != null;

        for (Integer rule : candidates.getRules().keySet()) {
            switch (rule) {
            case 17: {
                // The text matched for rule string 19 lists annotations already written, so they
                // can be filtered out.
                String startText = candidates.getRuleStrings().get(19);

                addAnnotationCompletionItems(result, prefix, startText);
                break;
            }
            case 22: {
                if (hasManifest) {
                    // Barrels
                    String barrelSuffix;

                    if (followedByPeriod) {
                        barrelSuffix = "";
                    } else {
                        barrelSuffix = SUFFIX_PERIOD;
                    }

                    List<BarrelInfo> barrels = manifest.getBarrelDependencies();
                    if (barrels != null) {
                        for (BarrelInfo barrel : barrels) {
                            // Without a following period the item inserts the barrel name plus "."
                            // and triggers suggest, so members are offered next.
                            if (!followedByPeriod) {
                                CompletionItem item = createCompletionItem(barrel.getName(), barrelSuffix);
                                item.setCommand(COMMAND_TRIGGER_SUGGEST);
                                result.add(item);
                            } else {
                                result.add(createCompletionItem(barrel.getName()));
                            }
                        }
                    }
                }
                break;
            }
            case 4: {
                // Device selection
                result.add(createCompletionItem("base"));

                if (hasManifest) {
                    // "base" is offered even without a manifest; device ids are added only when
                    // one exists.
                    for (String device : manifest.getDeviceIds()) {
                        result.add(createCompletionItem(device));
                    }
                }
                break;
            }
            case 5: {
                // Local identifiers are only suggested for values
                if (isRValue) {
                    Set<String> locals = mFileContext.getLocals().keySet();
                    for (String item : locals) {
                        result.add(createCompletionItem(item));
                    }
                }
                break;
            }
            case 6: {
                if (hasManifest) {
                    boolean foundLang = false;

                    List<BarrelInfo> barrelInfos = manifest.getBarrelDependencies();
                    if (barrelInfos != null) {
                        for (BarrelInfo barrelInfo : barrelInfos) {
                            if (barrelInfo.getName().equals("lang")) {
                                foundLang = true;
                                break;
                            }
                        }
                    }

                    // Wipe the result, it contains members and other things related
                    if (!foundLang) {
                        // Discards every item gathered so far, including all tokens. Items from
                        // rules handled later in this loop are still added.
                        result.clear();
                    }

                    // Language selection
                    for (String language : manifest.getSupportedLanguages()) {
                        String languageSuffix;

                        if (isRValue) {
                            languageSuffix = "";
                        } else {
                            languageSuffix = SUFFIX_EQUALS;
                        }

                        result.add(createCompletionItem(language, languageSuffix));
                    }
                }
                break;
            }
            case 28: {
                for (Integer level : Compiler2.TypeCheckLevel.getLevels()) {
                    // Negative levels are skipped, so only zero and up are offered, as text like
                    // "0".
                    if (level >= 0) {
                        result.add(createCompletionItem(level.toString(), prefix, ""));
                    }
                }
                break;
            }
            case 31: {
                if (isTextStart) {
                    for (String arg : Optimizer.OPTIMIZER_NUMERIC_ARGS) {
                        result.add(createCompletionItem(arg, prefix, ""));
                    }
                }
                break;
            }
            case 33: {
                // Rules 33 and 32 split on the first character. "e" or "d" gives only the
                // enable-/disable- forms, any other letter gives only the alphabetic args, and
                // empty text gives both.
                if (isTextStart || firstChar == 'e' || firstChar == 'd') {
                    for (Optimizer.OptimizationType type : Optimizer.OptimizationType.values()) {
                        String id = type.getId();

                        result.add(createCompletionItem("enable-" + id, prefix, ""));
                        result.add(createCompletionItem("disable-" + id, prefix, ""));
                    }
                }
                break;
            }
            case 32: {
                if (isTextStart || (firstChar != 'e' && firstChar != 'd')) {
                    for (String arg : Optimizer.OPTIMIZER_ALPHABETIC_ARGS) {
                        // A substring test, so an argument already written anywhere in the token
                        // text is not offered again.
                        if (!tokenText.contains(arg)) {
                            result.add(createCompletionItem(arg, prefix, ""));
                        }
                    }
                    // The default edit range collapses to the token's end, so a chosen argument is
                    // appended after the existing text instead of replacing it. This range applies
                    // to every item in the list.
                    tokenRange = new Range(tokenRange.getEnd(), tokenRange.getEnd());
                }
                break;
            }
            default: {
                break;
            }
            }
        }

        // Item defaults:
        //  -> Range is relevant when comparing text from left edge of the range to the right edge
        CompletionItemDefaults defaults = new CompletionItemDefaults();
        // The range, possibly changed by rule 32, is the default edit range for all items that do
        // not set their own.
        defaults.setEditRange(Either.forLeft(tokenRange));

        // false marks the list as complete, so the client filters it locally instead of asking
        // again as the user types.
        CompletionList list = new CompletionList(false, result, defaults);

        return list;
    }

    protected void addAnnotationCompletionItems(
            List<CompletionItem> result,
            String prefix,
            String annotationList)
    {
        // Filter annotations already in use
        Set<String> usedAnnotations = new HashSet<>();

        if (annotationList != null) {
            // Each run of word characters counts as one used annotation, e.g. "(a, b)" yields {a,
            // b}.
            Pattern p = Pattern.compile("(\\w+)");
            Matcher m = p.matcher(annotationList);

            while (m.find()) {
                usedAnnotations.add(m.group(1));
            }
        }

        // Suggest barrel attributes if we are looking inside namespace
        if (mBarrel == null) {
            super.addAnnotationCompletionItems(result, prefix, usedAnnotations);
            return;
        }

        Map<BarrelProject, Qualifier> barrelProjects = mWorkspaceContext.getBarrelEvaluatedProjects();
        if (barrelProjects == null) {
            return;
        }

        for (BarrelProject project : barrelProjects.keySet()) {
            // Only the first project whose namespace equals mBarrel contributes; if none matches,
            // nothing is added.
            if (project.getBarrelNamespace().equals(mBarrel)) {
                for (String annotation : project.getBarrelAnnotations()) {
                    if (!usedAnnotations.contains(annotation)) {
                        result.add(createCompletionItem(annotation, prefix, ""));
                    }
                }
                break;
            }
        }
    }

    @Override
    public ParserRuleContext getStartContext()
    {
        // Parses from the program rule, giving the root context the base class walks.
        return mParser.program();
    }

    @Override
    public Set<Integer> getSeparatorTokens()
    {
        return SEPARATOR_TOKENS;
    }

    @Override
    public Integer getEqualsToken()
    {
        // Token type 34 is also in both SEPARATOR_TOKENS and IGNORED_TOKENS.
        return 34;
    }
}
