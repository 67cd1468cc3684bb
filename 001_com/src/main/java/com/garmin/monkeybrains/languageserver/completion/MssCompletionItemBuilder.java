/*
 * Builds LSP completion lists for MSS style files using an ANTLR parser and a CodeCompletionCore,
 * which reports the token types and grammar rules that can follow the cursor. processToken runs
 * for each token, walks that token's parse-tree ancestors, and stores four things in mutable
 * fields: the current style class, the partial resource reference, the partial module id and the
 * array nesting depth. createCompletionList then combines those fields with the candidate sets and
 * visited rules. From them it picks grammar keywords, style classes from other style files,
 * user-defined properties, '@' resource references, API constants and module symbols. Resource and
 * symbol data come from the workspace manifest and namespace, and other style files are found
 * through the personality paths of the evaluated device and barrels.
 */
package com.garmin.monkeybrains.languageserver.completion;

import com.garmin.connectiq.common.antlr.mss.MssParser;
import com.garmin.connectiq.common.devices.ConnectIQVersion;
import com.garmin.connectiq.common.devices.Device;
import com.garmin.connectiq.common.manifest.BarrelInfo;
import com.garmin.connectiq.common.manifest.ManifestFile;
import com.garmin.monkeybrains.compiler2.ir.LSSymbolFinder;
import com.garmin.monkeybrains.compiler2.ir.PropertiesHandler;
import com.garmin.monkeybrains.compiler2.ir.namespace.Classdef;
import com.garmin.monkeybrains.compiler2.ir.namespace.Moduledef;
import com.garmin.monkeybrains.compiler2.ir.namespace.Namespace;
import com.garmin.monkeybrains.compiler2.ir.namespace.NamespaceId;
import com.garmin.monkeybrains.compiler2.ir.namespace.Valuedef;
import com.garmin.monkeybrains.compiler2.ir.namespace.Variabledef;
import com.garmin.monkeybrains.compiler2.ir.types.Type;
import com.garmin.monkeybrains.compiler2.ir.visitors.NamespaceBuilder;
import com.garmin.monkeybrains.compiler2.project.BarrelProject;
import com.garmin.monkeybrains.jungle.Qualifier;
import com.garmin.monkeybrains.jungle.StringValue;
import com.garmin.monkeybrains.languageserver.project.MssFileContext;
import com.garmin.monkeybrains.mss.PropertyListener;
import com.garmin.monkeybrains.resourcecompiler.Resource;
import com.garmin.monkeybrains.resourcecompiler.drawables.Drawable;
import com.garmin.monkeybrains.resourcecompiler.menus.ActionMenu;
import com.garmin.monkeybrains.resourcecompiler.menus.MenuResource;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.Token;
import org.antlr.v4.runtime.tree.ParseTree;
import org.antlr.v4.runtime.tree.TerminalNode;
import org.eclipse.lsp4j.Command;
import org.eclipse.lsp4j.CompletionItem;
import org.eclipse.lsp4j.CompletionItemDefaults;
import org.eclipse.lsp4j.CompletionItemKind;
import org.eclipse.lsp4j.CompletionList;
import org.eclipse.lsp4j.jsonrpc.messages.Either;

/**
 * Completion builder for MSS files. Its cursor fields carry state from processToken calls into the
 * next createCompletionList call, so an instance's results depend on the tokens it has already
 * been given.
 */
public class MssCompletionItemBuilder extends CompletionBuilder {

    /**
     * Token types returned by getSeparatorTokens. The set includes -1, which is ANTLR's
     * end-of-file token type.
     */
    private static final Set<Integer> SEPARATOR_TOKENS = new HashSet<>();
    /**
     * Token types handed to CodeCompletionCore as its ignored-token set. Every separator type
     * except -1 also appears here.
     */
    private static final Set<Integer> IGNORED_TOKENS = new HashSet<>();
    /**
     * Rule indices handed to CodeCompletionCore as preferred rules. They match the case labels of
     * the rule switch in createCompletionList one for one, so a rule that needs its own items must
     * be added both here and as a case there.
     */
    private static final Set<Integer> PREFERRED_RULES = new HashSet<>();
    /**
     * Token types that addKeywordCompletionItems offers when visited rule 12 is seen. Each VALUE_
     * set below belongs to exactly one visited rule in that method, and the set is also returned
     * so createCompletionList can rank those tokens first.
     */
    private static final Set<Integer> VALUE_KEYWORD_BOOL = new HashSet<>();
    private static final Set<Integer> VALUE_PROPERTY_DITHERING = new HashSet<>();
    private static final Set<Integer> VALUE_PROPERTY_SCALE = new HashSet<>();
    private static final Set<Integer> VALUE_PROPERTY_PACKING = new HashSet<>();
    /**
     * Several VALUE_ sets share token types: 18 is in both justification sets and in the X and Y
     * sets, and 23 is in both X and Y. Sharing causes no conflict because
     * addKeywordCompletionItems only ever uses the first set whose rule matches.
     */
    private static final Set<Integer> VALUE_PROPERTY_HJUSTIFICATION = new HashSet<>();
    private static final Set<Integer> VALUE_PROPERTY_VJUSTIFICATION = new HashSet<>();
    private static final Set<Integer> VALUE_PROPERTY_TYPE = new HashSet<>();
    private static final Set<Integer> VALUE_PROPERTY_X = new HashSet<>();
    private static final Set<Integer> VALUE_PROPERTY_Y = new HashSet<>();
    private static final Set<Integer> VALUE_KEYWORD_FILL = new HashSet<>();
    private static final Set<Integer> VALUE_PROPERTY_THEME = new HashSet<>();
    /**
     * Modules treated as imported when MSS values are resolved or listed. The set goes to
     * LSSymbolFinder and is walked by getImportedCompletionItems. The static block adds only LANG.
     */
    private static final Set<NamespaceId> REZ_IMPORTS = new HashSet<>();
    /**
     * Maps prefixes usable in MSS values to the modules they denote. getImportedCompletionItems
     * offers every key as a Module item, and LSSymbolFinder receives the map so those prefixes
     * resolve.
     */
    private static final Map<String, NamespaceId> REZ_USING_ALIAS = new HashMap<>();

    private static final String ALIAS_WATCHUI = "Ui";
    private static final String ALIAS_GRAPHICS = "Gfx";

    /**
     * When the request is triggered by this character, every value item gets a leading space.
     * Accepting one right after 'prop:' therefore yields 'prop: value'.
     */
    private static final String TRIGGER_COLON = ":";

    /**
     * Suffix appended to style class names, paired with COMMAND_CURSOR_LEFT. After ' {}' is
     * inserted, moving the caret back one step leaves it between the braces.
     */
    private static final String SUFFIX_BEGIN_END = " {}";
    private static final String SUFFIX_COLON = ": ";
    private static final String SUFFIX_SEMICOLON = ";";

    /**
     * Client command attached to style-class items. Its id is the editor's cursorLeft command, and
     * it runs after the item's text is inserted.
     */
    public static final Command COMMAND_CURSOR_LEFT = new Command("MoveLeft", "cursorLeft");

    static {
        // General separators
        SEPARATOR_TOKENS.add(77);
        SEPARATOR_TOKENS.add(73);
        SEPARATOR_TOKENS.add(76);
        SEPARATOR_TOKENS.add(80);
        SEPARATOR_TOKENS.add(81);
        SEPARATOR_TOKENS.add(82);
        SEPARATOR_TOKENS.add(75);
        SEPARATOR_TOKENS.add(79);
        SEPARATOR_TOKENS.add(83);
        // -1 is ANTLR's Token.EOF type, so reaching the end of input also counts as a separator.
        SEPARATOR_TOKENS.add(-1);
        SEPARATOR_TOKENS.add(3);

        // Ignored tokens
        IGNORED_TOKENS.add(73);
        IGNORED_TOKENS.add(74);
        IGNORED_TOKENS.add(75);
        IGNORED_TOKENS.add(76);
        IGNORED_TOKENS.add(77);
        IGNORED_TOKENS.add(78);
        IGNORED_TOKENS.add(79);
        IGNORED_TOKENS.add(80);
        IGNORED_TOKENS.add(81);
        IGNORED_TOKENS.add(82);
        IGNORED_TOKENS.add(83);
        IGNORED_TOKENS.add(84);
        IGNORED_TOKENS.add(85);
        IGNORED_TOKENS.add(86);
        IGNORED_TOKENS.add(87);
        IGNORED_TOKENS.add(88);
        IGNORED_TOKENS.add(89);
        IGNORED_TOKENS.add(90);
        IGNORED_TOKENS.add(92);
        IGNORED_TOKENS.add(1);
        IGNORED_TOKENS.add(2);
        IGNORED_TOKENS.add(3);

        // Preferred rules
        PREFERRED_RULES.add(2);
        PREFERRED_RULES.add(43);
        PREFERRED_RULES.add(32);
        PREFERRED_RULES.add(35);
        PREFERRED_RULES.add(36);
        PREFERRED_RULES.add(37);
        PREFERRED_RULES.add(41);

        // Boolean keywords
        VALUE_KEYWORD_BOOL.add(5);
        VALUE_KEYWORD_BOOL.add(6);

        // Dithering keywords
        VALUE_PROPERTY_DITHERING.add(25);
        VALUE_PROPERTY_DITHERING.add(26);

        // Scale keywords
        VALUE_PROPERTY_SCALE.add(11);
        VALUE_PROPERTY_SCALE.add(12);

        // Packing keywords
        VALUE_PROPERTY_PACKING.add(7);
        VALUE_PROPERTY_PACKING.add(8);
        VALUE_PROPERTY_PACKING.add(9);
        VALUE_PROPERTY_PACKING.add(10);

        // Horizontal justification keywords
        VALUE_PROPERTY_HJUSTIFICATION.add(18);
        VALUE_PROPERTY_HJUSTIFICATION.add(20);
        VALUE_PROPERTY_HJUSTIFICATION.add(19);

        // Vertical justification keywords
        VALUE_PROPERTY_VJUSTIFICATION.add(18);
        VALUE_PROPERTY_VJUSTIFICATION.add(21);
        VALUE_PROPERTY_VJUSTIFICATION.add(22);

        // Layout type keywords
        VALUE_PROPERTY_TYPE.add(13);
        VALUE_PROPERTY_TYPE.add(14);
        VALUE_PROPERTY_TYPE.add(15);
        VALUE_PROPERTY_TYPE.add(16);

        // X layout keywords
        VALUE_PROPERTY_X.add(18);
        VALUE_PROPERTY_X.add(19);
        VALUE_PROPERTY_X.add(20);
        VALUE_PROPERTY_X.add(23);

        // Y layout keywords
        VALUE_PROPERTY_Y.add(18);
        VALUE_PROPERTY_Y.add(21);
        VALUE_PROPERTY_Y.add(22);
        VALUE_PROPERTY_Y.add(23);

        // Fill keywords
        VALUE_KEYWORD_FILL.add(17);
        
        // Theme keywords
        VALUE_PROPERTY_THEME.add(24);

        // Rez completion items
        REZ_IMPORTS.add(NamespaceId.LANG);
        // A module's own last name and its short alias map to the same NamespaceId, so 'Gfx.X' and
        // the full module prefix resolve the same way. LANG is reachable only under its own last
        // name.
        REZ_USING_ALIAS.put(NamespaceId.WATCHUI.getLastModule(), NamespaceId.WATCHUI);
        REZ_USING_ALIAS.put(ALIAS_WATCHUI, NamespaceId.WATCHUI);
        REZ_USING_ALIAS.put(NamespaceId.GRAPHICS.getLastModule(), NamespaceId.GRAPHICS);
        REZ_USING_ALIAS.put(ALIAS_GRAPHICS, NamespaceId.GRAPHICS);
        REZ_USING_ALIAS.put(NamespaceId.LANG.getLastModule(), NamespaceId.LANG);
    }

    /**
     * Parser over the file being edited. CodeCompletionCore collects candidates from it, and
     * getStartContext runs its topLevel rule.
     */
    private final MssParser mParser;
    /**
     * Context of the edited file. Its property map, keyed by style class, shows which classes and
     * properties this file already defines.
     */
    private final MssFileContext mFileContext;
    /**
     * Character that triggered the request; it may be null. Only a colon changes the output, by
     * adding a leading space to inserted items.
     */
    private final String mTriggerCharacter;

    /**
     * Null when there is no workspace context. Every source that needs the manifest is then
     * skipped via hasManifest.
     */
    private final ManifestFile mManifest;
    /**
     * Null when there is no workspace context. A non-null namespace therefore also means
     * mWorkspaceContext is set, and addModuleIdCompletionItems relies on that when it calls into
     * the workspace.
     */
    private final Namespace mNamespace;

    /**
     * Device version and API annotations passed to PropertiesHandler.isSdkExcluded when API
     * members are filtered. Both are null when the workspace or its device is missing.
     */
    private final ConnectIQVersion mDeviceVersion;
    private final Set<String> mSupportedAPIAnnotations;

    /**
     * Last style id text seen by processToken. Unlike the other cursor fields it is not cleared
     * per token, so it keeps the most recent class, and isPropertyAlreadyDefined checks properties
     * against that class.
     */
    private String mStyleClass;
    private String mResourceReference;
    /**
     * Module path text at the cursor, such as 'Gfx.CO', reset per token like mResourceReference. A
     * non-empty value turns off isValueStart and steers how rule 41 is handled.
     */
    private String mModuleId;
    /**
     * Trimmed text after the cursor. createCompletionList sets it and
     * createCompletionItemWithSuffix reads it to avoid inserting a suffix that is already present;
     * it stays null until the first createCompletionList call.
     */
    private String mTextAfter;
    /**
     * Array nesting depth kept by processToken. Font array references only get suggestions while
     * this depth is below 2.
     */
    private int mArrayLevel;

    public MssCompletionItemBuilder(MssParser parser, CompletionBuilderContext context) {
        super(context);

        mParser = parser;
        mFileContext = (MssFileContext)context.getFileContext();
        mTriggerCharacter = context.getTriggerCharacter();

        // All workspace data is read once here. Without a workspace context every
        // workspace-dependent field stays null, and only suggestions drawn from the grammar and
        // the style files remain.
        if (mWorkspaceContext != null) {
            mManifest = mWorkspaceContext.getManifestFile();
            mNamespace = mWorkspaceContext.getNamespace();

            // A workspace without a device leaves both device filters null, and isSdkExcluded then
            // receives nulls.
            Device device = mWorkspaceContext.getDevice();
            mDeviceVersion = device != null ? device.getConnectIQVersion(null) : null;
            mSupportedAPIAnnotations = device != null ? device.getSupportedAPIAnnotations() : null;
        } else {
            mManifest = null;
            mNamespace = null;

            mDeviceVersion = null;
            mSupportedAPIAnnotations = null;
        }

        // Cursor state starts empty; processToken fills it as tokens are processed.
        mStyleClass = null;
        mResourceReference = null;
        mModuleId = null;
        mTextAfter = null;
        mArrayLevel = 0;
    }

    /**
     * Collects candidates at the token index and derives flags from the visited rules and the
     * cursor fields. It then adds specialised keyword, resource and API-constant items, followed
     * by generic grammar tokens and then rule-specific items. The result is a single complete list
     * whose items share the cursor token's range.
     */
    @Override
    public CompletionList createCompletionList(TokenContextBuilder.TokenContext tokenCtx) {
        // Get the completion candidates
        CodeCompletionCore core = new CodeCompletionCore(mParser, PREFERRED_RULES, IGNORED_TOKENS);
        CodeCompletionCore.CandidatesCollection candidates = core.collectCandidates(tokenCtx.getIndex(), null);
        // Keys of getRules() drive the rule switch below. getVisitedRules() is used only for the
        // context flags.
        Set<Integer> candidatesRules = candidates.getRules().keySet();

        // Initialize some variables
        List<CompletionItem> result = new ArrayList<>();
        // Always holds at least the current file. Other style files are added only when a
        // workspace context exists.
        Map<File, MssFileContext> contexts = getMssContexts();
        // These two flags guard every manifest or namespace lookup below. Both are false whenever
        // there is no workspace context.
        boolean hasManifest = mManifest != null;
        boolean hasNamespace = mNamespace != null;

        // Check for several part of rules
        Set<Integer> visitedRules = candidates.getVisitedRules();
        // Flags come from visited rule indices: 22 sets isRValue and 40 sets isArray. 9 sets
        // isFontsArrayRef only while the array depth is 0 or 1.
        boolean isRValue = visitedRules.contains(22);
        boolean isArray = visitedRules.contains(40);
        boolean isFontsArrayRef =
                visitedRules.contains(9) && mArrayLevel < 2;
        boolean isValueStart = false;
        // A value start means the cursor token has no text yet. It is only considered outside
        // arrays, or inside a shallow font array.
        if (!isArray || isFontsArrayRef) {
            String tokenText = tokenCtx.getText();
            isValueStart = tokenText.isEmpty();
        }
        // A partial resource reference or module id means a qualified value is already being
        // typed, so specialised lists are not offered directly here. The rule 41 case adds them
        // later when the module id has no dot.
        isValueStart &= (mResourceReference == null || mResourceReference.isEmpty())
                && (mModuleId == null || mModuleId.isEmpty());
        // Kept in a field because createCompletionItemWithSuffix, which many helpers call,
        // compares each suffix against it.
        mTextAfter = tokenCtx.getTextAfter();
        boolean followedByColon = false;
        boolean followedBySemicolon = false;
        if (mTextAfter != null) {
            // Trimming lets whitespace before an existing ':' or ';' still count as that character
            // following.
            mTextAfter = mTextAfter.trim();
            // True when the trimmed text after the cursor is a prefix of ': '. For example ':'
            // gives true and 'x' gives false, so a property name does not get a second colon.
            followedByColon = SUFFIX_COLON.startsWith(mTextAfter);
            // This test needs exactly ';', unlike the prefix test used for the colon.
            followedBySemicolon = SUFFIX_SEMICOLON.equals(mTextAfter);
        }

        // Add other completion candidates
        Set<Integer> keywordsExpected = addKeywordCompletionItems(result, visitedRules, isValueStart);
        Set<String> rezReferencesExpected = new HashSet<>();
        Set<String> apiConstantsExpected = new HashSet<>();
        // Resource references and API constants need both the manifest and the namespace. They are
        // built only when rule 41 is a candidate, and the returned string sets are reused in the
        // rule 41 case.
        if (candidatesRules.contains(41) && hasManifest && hasNamespace) {
            rezReferencesExpected = addResourceRefCompletionItems(result, visitedRules, isValueStart);
            apiConstantsExpected = addApiConstantCompletionItems(result, visitedRules, isValueStart);
        }
        // Keywords are ranked first only when part of a value is already typed outside an array,
        // or in a shallow font array. At a value start the specialised items were already added,
        // and generic tokens may be dropped.
        boolean sortExpected = isRValue && !isValueStart && (!isArray || isFontsArrayRef);

        for (Integer tokenIndex : candidates.getTokens().keySet()) {
            // Negative ids such as ANTLR's EOF (-1) have no token to insert.
            if (tokenIndex >= 0) {
                String displayName = MssParser.VOCABULARY.getDisplayName(tokenIndex);
                // Strips the first and last characters, which are the quotes ANTLR puts around a
                // literal token's display name. For example, the quoted display name 'abc' becomes
                // abc.
                displayName = displayName.substring(1, displayName.length() - 1);

                String suffix = "";
                boolean hasSuggestions = false;
                // Outside a value the token is a property name. It gets ': ' and a trigger-suggest
                // command so value suggestions open at once, unless a colon already follows. Names
                // the current style class already defines are skipped.
                if (!isRValue) {
                    if (!followedByColon) {
                        suffix = SUFFIX_COLON;
                        hasSuggestions = true;
                    }
                    if (isPropertyAlreadyDefined(displayName)) {
                        continue;
                    }
                } else {
                    // At a value start, generic tokens are dropped whenever any specialised list
                    // is non-empty. Those lists already put their own items, with suffixes, into
                    // the result.
                    if (isValueStart && (!keywordsExpected.isEmpty() ||
                            !rezReferencesExpected.isEmpty() || !apiConstantsExpected.isEmpty())) {
                        continue;
                    }
                    // Array elements get no semicolon. Outside arrays a semicolon is added unless
                    // exactly ';' already follows.
                    if (!isArray) {
                        if (!followedBySemicolon) {
                            suffix = SUFFIX_SEMICOLON;
                        }
                    }
                }

                String prefix = "";
                // With a colon trigger a leading space is added, so the value is inserted as
                // 'prop: value'.
                if ((mTriggerCharacter != null) && mTriggerCharacter.equals(TRIGGER_COLON)) {
                    prefix = " ";
                }

                // Generic tokens use the base createCompletionItem directly. The suffix chosen
                // above, not the text-after check in createCompletionItemWithSuffix, therefore
                // decides what gets appended.
                CompletionItem item = createCompletionItem(displayName, prefix, suffix);
                if (hasSuggestions) {
                    item.setCommand(COMMAND_TRIGGER_SUGGEST);
                }
                // Sort text groups value tokens: 'a' for tokens in the expected keyword set while
                // a value is partly typed, and 'b' for all others. Property-name tokens get no
                // sort text.
                if (isRValue) {
                    if (sortExpected && keywordsExpected.contains(tokenIndex)) {
                        // Display keywords higher in the completions when applicable
                        item.setSortText("a");
                    } else {
                        item.setSortText("b");
                    }

                    item.setKind(CompletionItemKind.Keyword);
                }
                result.add(item);
            }
        }

        for (Integer ruleIndex : candidatesRules) {
            switch (ruleIndex) {
                // Style classes defined in other known style files but not yet in this one. Each
                // is inserted with ' {}' and the cursor-left command.
                case 2:
                    if (contexts != null) {
                        Set<String> suggestions = new HashSet<>();
                        for (Map.Entry<File, MssFileContext> ctx : contexts.entrySet()) {
                            // Absolute paths are compared so the current file is excluded even if
                            // another map entry refers to it through a differently written File.
                            if (!ctx.getKey().getAbsoluteFile().equals(mFileContext.getFile().getAbsoluteFile())) {
                                Map<String, PropertyListener.PropertyContext> propertiesMap =
                                        ctx.getValue().getProperties();
                                for (String styleClass : propertiesMap.keySet()) {
                                    Set<String> curClasses = mFileContext.getProperties().keySet();
                                    if (curClasses.isEmpty()) {
                                        suggestions.add(styleClass);
                                    } else if (!curClasses.contains(styleClass)) {
                                        suggestions.add(styleClass);
                                    }
                                }
                            }
                        }

                        for (String styleClass : suggestions) {
                            // If the trimmed text after the cursor already occurs in ' {}',
                            // createCompletionItemWithSuffix drops both the suffix and the
                            // cursor-left command.
                            CompletionItem item =
                                    createCompletionItemWithSuffix(styleClass, "", SUFFIX_BEGIN_END, COMMAND_CURSOR_LEFT);
                            result.add(item);
                        }
                    }
                    break;

                // Every symbol in the namespace is offered, with a semicolon unless the cursor is
                // in an array.
                case 32:
                    if (hasNamespace) {
                        String suffix = isArray ? "" : SUFFIX_SEMICOLON;
                        for (String symbol : mNamespace.getAllSymbols()) {
                            result.add(createCompletionItemWithSuffix(symbol, "", suffix));
                        }
                    }
                    break;

                // Manifest barrels that own resource modules. The '.' suffix plus trigger-suggest
                // reopens completion for the next reference segment.
                case 35:
                    if (hasManifest && hasNamespace) {
                        Set<String> barrelSuggestions = getBarrelRezCompletionItems();
                        for (String barrel : barrelSuggestions) {
                            CompletionItem item =
                                    createCompletionItemWithSuffix(barrel, "", ".", COMMAND_TRIGGER_SUGGEST);
                            result.add(item);
                        }
                    }
                    break;

                // Resource module names for the barrel or app named by mResourceReference. They
                // are followed by '.' and a new suggestion request.
                case 36:
                    if (hasNamespace) {
                        Set<String> rezModuleSuggestions = getRezCompletionItems();
                        for (String module : rezModuleSuggestions) {
                            CompletionItem item =
                                    createCompletionItemWithSuffix(module, "", ".", COMMAND_TRIGGER_SUGGEST);
                            result.add(item);
                        }
                    }
                    break;

                // Member names inside the resource module that mResourceReference names. They get
                // a semicolon unless in an array.
                case 37:
                    if (hasNamespace) {
                        String suffix = isArray ? "" : SUFFIX_SEMICOLON;
                        Set<String> rezIdSuggestions = getRezIdCompletionItems();
                        for (String rezId : rezIdSuggestions) {
                            result.add(createCompletionItemWithSuffix(rezId, "", suffix));
                        }
                    }
                    break;

                // User-defined properties gathered from every style class in every known style
                // file, the current one included, minus those the current class already sets.
                // Unlike grammar property names, they get no trigger-suggest command.
                case 43:
                    if (contexts != null) {
                        Set<String> suggestions = new HashSet<>();
                        for (Map.Entry<File, MssFileContext> ctx : contexts.entrySet()) {
                            Map<String, PropertyListener.PropertyContext> propertiesMap =
                                    ctx.getValue().getProperties();
                            for (Map.Entry<String, PropertyListener.PropertyContext> properties
                                    : propertiesMap.entrySet()) {
                                Set<String> userDefinedProperties = properties.getValue().getUserProperties();
                                for (String prop : userDefinedProperties) {
                                    // Checked against the current class only, so a property used
                                    // in another class of this file is still offered.
                                    if (isPropertyAlreadyDefined(prop)) {
                                        continue;
                                    }
                                    suggestions.add(prop);
                                }
                            }
                        }

                        for (String property : suggestions) {
                            CompletionItem item = createCompletionItemWithSuffix(property, "", SUFFIX_COLON);
                            result.add(item);
                        }
                    }
                    break;

                // When a module id without a dot is being typed, the specialised lists are added
                // here, because isValueStart was false and they were not added earlier. Ids
                // containing a dot skip this step and go straight to member lookup.
                case 41:
                    if (mModuleId != null && !mModuleId.isEmpty()) {
                        if (!mModuleId.contains(".")) {
                            String prefix = "";
                            if ((mTriggerCharacter != null) && mTriggerCharacter.equals(TRIGGER_COLON)) {
                                prefix = " ";
                            }

                            if (!rezReferencesExpected.isEmpty()) {
                                String suffix = isArray ? "" : SUFFIX_SEMICOLON;
                                for (String reference : rezReferencesExpected) {
                                    CompletionItem item = createCompletionItemWithSuffix(reference, prefix, suffix);
                                    item.setKind(CompletionItemKind.Reference);
                                    // Sort text 'a' ranks resource references and API constants
                                    // above the 'b' items that addSymbolSuggestions produces.
                                    item.setSortText("a");
                                    result.add(item);
                                }
                            }

                            if (!apiConstantsExpected.isEmpty()) {
                                String suffix = isArray ? "" : SUFFIX_SEMICOLON;
                                for (String constant : apiConstantsExpected) {
                                    CompletionItem item = createCompletionItemWithSuffix(constant, prefix, suffix);
                                    item.setKind(CompletionItemKind.Enum);
                                    item.setSortText("a");
                                    result.add(item);
                                }
                            }
                        }

                        // Symbol items are added for any non-empty module id.
                        // addModuleIdCompletionItems itself branches on whether the id contains a
                        // dot.
                        if (hasNamespace) {
                            addModuleIdCompletionItems(result, apiConstantsExpected, isArray);
                        }
                    } else {
                        // With no module id typed, general symbols are offered only when no
                        // keyword, resource or constant list applies. For example, when
                        // isColorValue holds, only the matching constants are shown.
                        if (keywordsExpected.isEmpty() && rezReferencesExpected.isEmpty()
                                && apiConstantsExpected.isEmpty() && hasNamespace) {
                            // An empty exclusion set, since no specialised list applies here.
                            addModuleIdCompletionItems(result, new HashSet<>(), isArray);
                        }
                    }
                    break;
            }
        }

        // Every item shares the cursor token's range as its default edit range, so accepting an
        // item replaces the whole partial token.
        CompletionItemDefaults defaults = new CompletionItemDefaults();
        defaults.setEditRange(Either.forLeft(tokenCtx.getRange()));
        // The false argument marks the list as complete.
        CompletionList list = new CompletionList(false, result, defaults);
        return list;
    }

    /**
     * Collects style-file contexts for the current file, plus every existing file on the
     * personality path of the evaluated device and of each evaluated barrel project. If the same
     * File key appears again, the later entry replaces the earlier one.
     */
    private Map<File, MssFileContext> getMssContexts() {
        Map<File, MssFileContext> mssContexts = new HashMap<>();
        // Added first so the current file is present even when there is no workspace.
        mssContexts.put(mFileContext.getFile(), mFileContext);
        if (mWorkspaceContext == null) {
            return mssContexts;
        }

        Qualifier targetDevice = mWorkspaceContext.getEvaluatedDevice();
        if (targetDevice != null) {
            for (StringValue path : targetDevice.getPersonalityPath()) {
                // Each personality path entry is used as a file path string.
                File file = new File(path.toString());
                // Paths that do not exist are skipped. Files for which the file manager returns no
                // context are skipped too.
                if (!file.exists()) {
                    continue;
                }

                MssFileContext ctx = mFileManager.getContextForMssFile(file);
                if (ctx != null) {
                    mssContexts.put(file, ctx);
                }
            }
        }

        // Barrel projects without an evaluated target add nothing.
        Map<BarrelProject, Qualifier> barrelProjects = mWorkspaceContext.getBarrelEvaluatedProjects();
        if (barrelProjects != null) {
            for (Map.Entry<BarrelProject, Qualifier> p : barrelProjects.entrySet()) {
                Qualifier evaluatedBarrelTarget = p.getValue();
                if (evaluatedBarrelTarget != null) {
                    for (StringValue path : evaluatedBarrelTarget.getPersonalityPath()) {
                        File file = new File(path.toString());
                        if (!file.exists()) {
                            continue;
                        }

                        MssFileContext ctx = mFileManager.getContextForMssFile(file);
                        if (ctx != null) {
                            mssContexts.put(file, ctx);
                        }
                    }
                }
            }
        }

        return mssContexts;
    }

    /**
     * Returns true only when a current style class is known, this file defines that class, and the
     * class already lists the name. Other files' definitions of the same class are not checked,
     * and with no class known the result is false.
     */
    private boolean isPropertyAlreadyDefined(String name) {
        if (mStyleClass != null) {
            Map<String, PropertyListener.PropertyContext> propertiesMap = mFileContext.getProperties();
            if (propertiesMap.containsKey(mStyleClass)) {
                Set<String> properties = propertiesMap.get(mStyleClass).getAllProperties();
                if (properties.contains(name)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Checks visited rules in a fixed order, 12 through 21 and then 7, and uses only the first
     * match. That set's tokens become Keyword items with ';' when isValueStart holds, and the set
     * is returned either way. For example, with rule 14 visited and an empty token, the two tokens
     * of VALUE_PROPERTY_SCALE are added; with text already typed nothing is added, but both types
     * are still returned.
     */
    private Set<Integer> addKeywordCompletionItems(List<CompletionItem> result,
            Set<Integer> visitedRules, boolean isValueStart) {
        Set<Integer> keywords = new HashSet<>();

        // A colon trigger adds a leading space to every keyword item.
        String prefix = "";
        if ((mTriggerCharacter != null) && mTriggerCharacter.equals(TRIGGER_COLON)) {
            prefix = " ";
        }

        if (visitedRules.contains(12)) {
            if (isValueStart) {
                for (Integer token : VALUE_KEYWORD_BOOL) {
                    String displayName = MssParser.VOCABULARY.getDisplayName(token);
                    displayName = displayName.substring(1, displayName.length() - 1);

                    CompletionItem item =
                            createCompletionItemWithSuffix(displayName, prefix, SUFFIX_SEMICOLON);
                    item.setKind(CompletionItemKind.Keyword);
                    result.add(item);
                }
            }

            // Returned even when no items were added, so the caller can still rank or hide these
            // tokens.
            keywords.addAll(VALUE_KEYWORD_BOOL);
        } else if (visitedRules.contains(13)) {
            if (isValueStart) {
                for (Integer token : VALUE_PROPERTY_DITHERING) {
                    String displayName = MssParser.VOCABULARY.getDisplayName(token);
                    displayName = displayName.substring(1, displayName.length() - 1);

                    CompletionItem item =
                            createCompletionItemWithSuffix(displayName, prefix, SUFFIX_SEMICOLON);
                    item.setKind(CompletionItemKind.Keyword);
                    result.add(item);
                }
            }

            keywords.addAll(VALUE_PROPERTY_DITHERING);
        } else if (visitedRules.contains(14)) {
            if (isValueStart) {
                for (Integer token : VALUE_PROPERTY_SCALE) {
                    String displayName = MssParser.VOCABULARY.getDisplayName(token);
                    displayName = displayName.substring(1, displayName.length() - 1);

                    CompletionItem item =
                            createCompletionItemWithSuffix(displayName, prefix, SUFFIX_SEMICOLON);
                    item.setKind(CompletionItemKind.Keyword);
                    result.add(item);
                }
            }

            keywords.addAll(VALUE_PROPERTY_SCALE);
        } else if (visitedRules.contains(15)) {
            if (isValueStart) {
                for (Integer token : VALUE_PROPERTY_PACKING) {
                    String displayName = MssParser.VOCABULARY.getDisplayName(token);
                    displayName = displayName.substring(1, displayName.length() - 1);

                    CompletionItem item =
                            createCompletionItemWithSuffix(displayName, prefix, SUFFIX_SEMICOLON);
                    item.setKind(CompletionItemKind.Keyword);
                    result.add(item);
                }
            }

            keywords.addAll(VALUE_PROPERTY_PACKING);
        } else if (visitedRules.contains(16)) {
            if (isValueStart) {
                for (Integer token : VALUE_PROPERTY_HJUSTIFICATION) {
                    String displayName = MssParser.VOCABULARY.getDisplayName(token);
                    displayName = displayName.substring(1, displayName.length() - 1);

                    CompletionItem item =
                            createCompletionItemWithSuffix(displayName, prefix, SUFFIX_SEMICOLON);
                    item.setKind(CompletionItemKind.Keyword);
                    result.add(item);
                }
            }

            keywords.addAll(VALUE_PROPERTY_HJUSTIFICATION);
        } else if (visitedRules.contains(17)) {
            if (isValueStart) {
                for (Integer token : VALUE_PROPERTY_VJUSTIFICATION) {
                    String displayName = MssParser.VOCABULARY.getDisplayName(token);
                    displayName = displayName.substring(1, displayName.length() - 1);

                    CompletionItem item =
                            createCompletionItemWithSuffix(displayName, prefix, SUFFIX_SEMICOLON);
                    item.setKind(CompletionItemKind.Keyword);
                    result.add(item);
                }
            }

            keywords.addAll(VALUE_PROPERTY_VJUSTIFICATION);
        } else if (visitedRules.contains(18)) {
            if (isValueStart) {
                for (Integer token : VALUE_PROPERTY_TYPE) {
                    String displayName = MssParser.VOCABULARY.getDisplayName(token);
                    displayName = displayName.substring(1, displayName.length() - 1);

                    CompletionItem item =
                            createCompletionItemWithSuffix(displayName, prefix, SUFFIX_SEMICOLON);
                    item.setKind(CompletionItemKind.Keyword);
                    result.add(item);
                }
            }

            keywords.addAll(VALUE_PROPERTY_TYPE);
        } else if (visitedRules.contains(19)) {
            if (isValueStart) {
                for (Integer token : VALUE_PROPERTY_X) {
                    String displayName = MssParser.VOCABULARY.getDisplayName(token);
                    displayName = displayName.substring(1, displayName.length() - 1);

                    CompletionItem item =
                            createCompletionItemWithSuffix(displayName, prefix, SUFFIX_SEMICOLON);
                    item.setKind(CompletionItemKind.Keyword);
                    result.add(item);
                }
            }

            keywords.addAll(VALUE_PROPERTY_X);
        } else if (visitedRules.contains(20)) {
            if (isValueStart) {
                for (Integer token : VALUE_PROPERTY_Y) {
                    String displayName = MssParser.VOCABULARY.getDisplayName(token);
                    displayName = displayName.substring(1, displayName.length() - 1);

                    CompletionItem item =
                            createCompletionItemWithSuffix(displayName, prefix, SUFFIX_SEMICOLON);
                    item.setKind(CompletionItemKind.Keyword);
                    result.add(item);
                }
            }

            keywords.addAll(VALUE_PROPERTY_Y);
        } else if (visitedRules.contains(21)) {
            if (isValueStart) {
                for (Integer token : VALUE_KEYWORD_FILL) {
                    String displayName = MssParser.VOCABULARY.getDisplayName(token);
                    displayName = displayName.substring(1, displayName.length() - 1);

                    CompletionItem item =
                            createCompletionItemWithSuffix(displayName, prefix, SUFFIX_SEMICOLON);
                    item.setKind(CompletionItemKind.Keyword);
                    result.add(item);
                }
            }

            keywords.addAll(VALUE_KEYWORD_FILL);
        } else if (visitedRules.contains(7)) {
            if (isValueStart) {
                for (Integer token : VALUE_PROPERTY_THEME) {
                    String displayName = MssParser.VOCABULARY.getDisplayName(token);
                    displayName = displayName.substring(1, displayName.length() - 1);

                    CompletionItem item =
                            createCompletionItemWithSuffix(displayName, prefix, SUFFIX_SEMICOLON);
                    item.setKind(CompletionItemKind.Keyword);
                    result.add(item);
                }
            }

            keywords.addAll(VALUE_PROPERTY_THEME);
        }

        return keywords;
    }

    /**
     * Overload with no follow-up command.
     */
    private CompletionItem createCompletionItemWithSuffix(String name, String prefix, String suffix) {
        return createCompletionItemWithSuffix(name, prefix, suffix, null);
    }

    /**
     * If the trimmed text after the cursor already occurs in the suffix, the item is built without
     * the suffix and without the command, so accepting it does not duplicate text. Examples are
     * ';' for the suffix ';' and '{}' for ' {}'. Otherwise the suffix is appended and the command,
     * possibly null, is attached. While mTextAfter is null the suffix is always appended.
     */
    private CompletionItem createCompletionItemWithSuffix(String name, String prefix, String suffix, Command command) {
        if (mTextAfter != null) {
            if (suffix.contains(mTextAfter)) {
                return createCompletionItem(name, prefix);
            }
        }
        CompletionItem item = createCompletionItem(name, prefix, suffix);
        item.setCommand(command);
        return item;
    }

    /**
     * Returns '@' reference strings for one resource kind, chosen from visited rules in this
     * order: isDrawablesRef, isStringsRef, then the font flags. It searches each manifest barrel's
     * resource module first and then the app's REZ module. Items are added only at a value start,
     * but the returned set is always filled so the caller can hide generic tokens and add the
     * items later under rule 41.
     */
    private Set<String> addResourceRefCompletionItems(List<CompletionItem> result,
            Set<Integer> visitedRules, boolean isValueStart) {
        Set<String> resources = new HashSet<>();

        boolean isArray = visitedRules.contains(40);
        boolean isDrawablesRef = visitedRules.contains(10);
        boolean isStringsRef = visitedRules.contains(11);
        boolean isFontsRef = visitedRules.contains(8);
        boolean isFontsArrayRef = visitedRules.contains(9);

        // Inside an array, only a font array reference at depth below 2 gets suggestions.
        boolean generateRefSuggestions =
                !isArray || (isFontsArrayRef && mArrayLevel < 2);

        if (generateRefSuggestions &&
                (isDrawablesRef || isStringsRef || isFontsRef || isFontsArrayRef)) {

            String prefix = "";
            if ((mTriggerCharacter != null) && mTriggerCharacter.equals(TRIGGER_COLON)) {
                prefix = " ";
            }

            List<BarrelInfo> barrels = mManifest.getBarrelDependencies();
            if (barrels != null) {
                for (BarrelInfo barrel : mManifest.getBarrelDependencies()) {
                    String barrelName = barrel.getName();

                    List<String> modules = new ArrayList<>();
                    // Builds the barrel's resource module id by inserting the barrel name before
                    // the last module of REZ. With REZ modules [m0, m1] and barrel lib, the result
                    // is [m0, lib, m1].
                    modules.addAll(NamespaceId.REZ.getModules());
                    modules.add(modules.size() - 1, barrelName);
                    NamespaceId barrelRezId = NamespaceId.get(modules);
                    Type barrelRez = mNamespace.find(barrelRezId);

                    // The instanceof test also rules out null. A barrel without such a module
                    // contributes nothing.
                    if ((barrelRez != null) && (barrelRez instanceof Moduledef)) {
                        if (isDrawablesRef) {
                            Set<NamespaceId> ids =
                                    getResourceRefCompletionItems(barrelRezId, "Drawables");

                            for (NamespaceId id : ids) {
                                String reference = buildResourceReference(id);
                                if (reference != null) {
                                    if (isValueStart) {
                                        CompletionItem item =
                                                createCompletionItemWithSuffix(reference, prefix,
                                                        SUFFIX_SEMICOLON);
                                        item.setKind(CompletionItemKind.Reference);
                                        result.add(item);
                                    }
                                    resources.add(reference);
                                }
                            }
                        } else if (isStringsRef) {
                            Set<NamespaceId> ids =
                                    getResourceRefCompletionItems(barrelRezId, "Strings");

                            for (NamespaceId id : ids) {
                                String reference = buildResourceReference(id);
                                if (reference != null) {
                                    if (isValueStart) {
                                        CompletionItem item =
                                                createCompletionItemWithSuffix(reference, prefix,
                                                        SUFFIX_SEMICOLON);
                                        item.setKind(CompletionItemKind.Reference);
                                        result.add(item);
                                    }
                                    resources.add(reference);
                                }
                            }
                        } else if (isFontsRef || isFontsArrayRef) {
                            Set<NamespaceId> ids =
                                    getResourceRefCompletionItems(barrelRezId, "Fonts");

                            for (NamespaceId id : ids) {
                                String reference = buildResourceReference(id);
                                if (reference != null) {
                                    if (isValueStart) {
                                        // Only font references may appear as array elements, so
                                        // only they drop the semicolon inside arrays.
                                        String suffix = isArray ? "" : SUFFIX_SEMICOLON;
                                        CompletionItem item =
                                                createCompletionItemWithSuffix(reference, prefix, suffix);
                                        item.setKind(CompletionItemKind.Reference);
                                        result.add(item);
                                    }
                                    resources.add(reference);
                                }
                            }
                        }
                    }
                }
            }

            // The app's own resources are searched after the barrels. Both feed the same set, so
            // identical reference strings merge.
            Type rez = mNamespace.find(NamespaceId.REZ);
            if ((rez != null) && (rez instanceof Moduledef)) {
                if (isDrawablesRef) {
                    Set<NamespaceId> ids =
                            getResourceRefCompletionItems(NamespaceId.REZ, "Drawables");
                    for (NamespaceId id : ids) {
                        String reference = buildResourceReference(id);
                        if (reference != null) {
                            if (isValueStart) {
                                CompletionItem item =
                                        createCompletionItemWithSuffix(reference, prefix,
                                                SUFFIX_SEMICOLON);
                                item.setKind(CompletionItemKind.Reference);
                                result.add(item);
                            }
                            resources.add(reference);
                        }
                    }
                } else if (isStringsRef) {
                    Set<NamespaceId> ids =
                            getResourceRefCompletionItems(NamespaceId.REZ, "Strings");
                    for (NamespaceId id : ids) {
                        String reference = buildResourceReference(id);
                        if (reference != null) {
                            if (isValueStart) {
                                CompletionItem item =
                                        createCompletionItemWithSuffix(reference, prefix,
                                                SUFFIX_SEMICOLON);
                                item.setKind(CompletionItemKind.Reference);
                                result.add(item);
                            }
                            resources.add(reference);
                        }
                    }
                } else if (isFontsRef || isFontsArrayRef) {
                    Set<NamespaceId> ids =
                            getResourceRefCompletionItems(NamespaceId.REZ, "Fonts");
                    for (NamespaceId id : ids) {
                        String reference = buildResourceReference(id);
                        if (reference != null) {
                            if (isValueStart) {
                                String suffix = isArray ? "" : SUFFIX_SEMICOLON;
                                CompletionItem item =
                                        createCompletionItemWithSuffix(reference, prefix, suffix);
                                item.setKind(CompletionItemKind.Reference);
                                result.add(item);
                            }
                            resources.add(reference);
                        }
                    }
                }
            }
        }

        return resources;
    }

    /**
     * Returns the ids of all members of module rezId.module, e.g. the Fonts module under a given
     * rez id. The set is empty if that id is not a module.
     */
    private Set<NamespaceId> getResourceRefCompletionItems(NamespaceId rezId, String module) {
        Set<NamespaceId> resourceIds = new HashSet<>();

        NamespaceId moduleRezId = NamespaceId.get(rezId, module);
        Type rezType = mNamespace.find(moduleRezId);
        if ((rezType != null) && (rezType instanceof Moduledef)) {
            Moduledef rezModule = (Moduledef)rezType;

            for (String member : rezModule.getMemberNames()) {
                // Each listed name is looked up with getMember, so every member name contributes
                // one id.
                Valuedef value = rezModule.getMember(member);
                resourceIds.add(value.getId());
            }
        }

        return resourceIds;
    }

    private String buildResourceReference(NamespaceId rezId) {
        StringBuilder builder = new StringBuilder();

        List<String> modules = rezId.getModules();
        builder.append("@");

        if (modules.size() == 5) {
            builder.append(modules.get(1));
            builder.append(".");
            builder.append(modules.get(3));
            builder.append(".");
            builder.append(modules.get(4));
        } else if (modules.size() == 4) {
            builder.append(modules.get(2));
            builder.append(".");
            builder.append(modules.get(3));
        } else {
            return null;
        }

        return builder.toString();
    }

    /**
     * Names of manifest barrels whose resource module has at least one member listed in
     * Resource.REZ_REFERENCE_MODULES. The inner loop stops at the first such member, so each
     * barrel is added at most once.
     */
    private Set<String> getBarrelRezCompletionItems() {
        Set<String> barrelNames = new HashSet<>();
        List<BarrelInfo> barrels = mManifest.getBarrelDependencies();
        if (barrels != null) {
            for (BarrelInfo barrel : mManifest.getBarrelDependencies()) {
                String barrelName = barrel.getName();

                List<String> modules = new ArrayList<>();
                modules.addAll(NamespaceId.REZ.getModules());
                modules.add(modules.size() - 1, barrelName);
                NamespaceId barrelRezId = NamespaceId.get(modules);
                Type barrelRez = mNamespace.find(barrelRezId);
                if ((barrelRez != null) && (barrelRez instanceof Moduledef)) {
                    Moduledef rezModule = (Moduledef)barrelRez;

                    for (String member : rezModule.getMemberNames()) {
                        if (Resource.REZ_REFERENCE_MODULES.contains(member)) {
                            barrelNames.add(barrelName);
                            break;
                        }
                    }
                }
            }
        }
        return barrelNames;
    }

    private Set<String> getRezCompletionItems() {
        Set<String> rezModules = new HashSet<>();

        if (mResourceReference != null) {
            String reference = mResourceReference;
            // The '@' is optional; without it the text is used as is.
            if (reference.startsWith("@")) {
                reference = reference.substring(1);
            }

            NamespaceId rezId = NamespaceId.REZ;
            if (reference.contains(".")) {
                // Only the last dot splits, so 'a.b.c' uses 'a.b' as the barrel name.
                String barrelName = reference.substring(0, reference.lastIndexOf("."));
                List<String> modules = new ArrayList<>();
                modules.addAll(NamespaceId.REZ.getModules());
                modules.add(modules.size() - 1, barrelName);
                rezId = NamespaceId.get(modules);
            }

            Type rez = mNamespace.find(rezId);
            if ((rez != null) && (rez instanceof Moduledef)) {
                Moduledef rezModule = (Moduledef)rez;

                for (String member : rezModule.getMemberNames()) {
                    if (Resource.REZ_REFERENCE_MODULES.contains(member)) {
                        rezModules.add(member);
                    }
                }
            }
        }

        return rezModules;
    }

    private Set<String> getRezIdCompletionItems() {
        Set<String> resourceIds = new HashSet<>();

        if (mResourceReference != null) {
            String reference = mResourceReference;
            if (reference.startsWith("@")) {
                reference = reference.substring(1);
            }

            // Drops the segment currently being typed, leaving the module path. This assumes the
            // reference contains at least one dot.
            String rezRef = reference.substring(0, reference.lastIndexOf("."));

            // Default id for an app resource module. It is replaced below when a barrel name
            // precedes the module.
            NamespaceId rezId = NamespaceId.get(NamespaceId.REZ, rezRef);

            if (rezRef.contains(".")) {
                String barrelRef = rezRef.substring(0, rezRef.lastIndexOf("."));
                // Keeps only the last segment as the module. 'lib.Fonts' gives barrelRef 'lib' and
                // rezRef 'Fonts'.
                rezRef = rezRef.substring(barrelRef.length() + 1);

                List<String> modules = new ArrayList<>();
                modules.add("$");
                modules.add(barrelRef);
                modules.add("Rez");
                modules.add(rezRef);
                rezId = NamespaceId.get(modules);
            }

            // Module names outside REZ_REFERENCE_MODULES yield no ids, even if such a module
            // exists.
            if (Resource.REZ_REFERENCE_MODULES.contains(rezRef)) {
                Type rez = mNamespace.find(rezId);
                if ((rez != null) && (rez instanceof Moduledef)) {
                    Moduledef rezModule = (Moduledef)rez;

                    for (String member : rezModule.getMemberNames()) {
                        resourceIds.add(member);
                    }
                }
            }
        }

        return resourceIds;
    }

    /**
     * Picks one group of API constants from visited rules, in this order: color, text justify,
     * divider type, menu theme, fonts, X and Y. Each constant is formatted as a dotted name
     * relative to its module, e.g. the last module of GRAPHICS plus '.' plus the constant's name.
     * As with resource references, items are added only at a value start, and the string set is
     * always returned.
     */
    private Set<String> addApiConstantCompletionItems(List<CompletionItem> result,
            Set<Integer> visitedRules, boolean isValueStart) {
        Set<String> ids = new HashSet<>();

        boolean isArray = visitedRules.contains(40);
        boolean isColorValue = visitedRules.contains(4);
        boolean isTextJustifyValue = visitedRules.contains(5);
        boolean isDividerTypeValue = visitedRules.contains(6);
        boolean isMenuThemeValue = visitedRules.contains(7);
        boolean isFontsRef = visitedRules.contains(8);
        boolean isFontsArrayRef = visitedRules.contains(9);
        boolean isXPropertyValue = visitedRules.contains(19);
        boolean isYPropertyValue = visitedRules.contains(20);

        // Uses the same array rule as resource references: inside an array, only a font array
        // reference at depth below 2 qualifies.
        boolean generateSuggestions =
                !isArray || (isFontsArrayRef && mArrayLevel < 2);

        if (generateSuggestions && (isColorValue || isTextJustifyValue ||
                isDividerTypeValue || isMenuThemeValue || isFontsRef || isFontsArrayRef ||
                isXPropertyValue || isYPropertyValue)) {
            String prefix = "";
            if ((mTriggerCharacter != null) && mTriggerCharacter.equals(TRIGGER_COLON)) {
                prefix = " ";
            }

            if (isColorValue) {
                Set<NamespaceId> colorIds =
                        getApiConstantCompletionItems(NamespaceId.GRAPHICS, Drawable.COLOR_REGEXS);
                for (NamespaceId id : colorIds) {
                    // A constant X found under GRAPHICS is offered as GRAPHICS's last module name
                    // followed by '.X'.
                    String suggestion =
                            NamespaceId.GRAPHICS.getLastModule() + "." + id.getLastModule();
                    if (isValueStart) {
                        CompletionItem item =
                                createCompletionItemWithSuffix(suggestion, prefix, SUFFIX_SEMICOLON);
                        item.setKind(CompletionItemKind.Enum);
                        result.add(item);
                    }
                    ids.add(suggestion);
                }
            } else if (isTextJustifyValue) {
                Set<NamespaceId> justifyIds =
                        getApiConstantCompletionItems(
                                NamespaceId.GRAPHICS, Drawable.JUSTIFICATION_REGEXS);
                for (NamespaceId id : justifyIds) {
                    String suggestion =
                            NamespaceId.GRAPHICS.getLastModule() + "." + id.getLastModule();
                    if (isValueStart) {
                        CompletionItem item =
                                createCompletionItemWithSuffix(suggestion, prefix, SUFFIX_SEMICOLON);
                        item.setKind(CompletionItemKind.Enum);
                        result.add(item);
                    }
                    ids.add(suggestion);
                }
            } else if (isDividerTypeValue) {
                Set<NamespaceId> dividerIds =
                        getApiConstantCompletionItems(
                                NamespaceId.WATCHUI_MENU2, MenuResource.DIVIDER_TYPE_REGEXS);
                for (NamespaceId id : dividerIds) {
                    String suggestion =
                            NamespaceId.WATCHUI.getLastModule() + "." +
                            NamespaceId.WATCHUI_MENU2.getLastModule() + "." + id.getLastModule();
                    if (isValueStart) {
                        CompletionItem item =
                                createCompletionItemWithSuffix(suggestion, prefix, SUFFIX_SEMICOLON);
                        item.setKind(CompletionItemKind.Enum);
                        result.add(item);
                    }
                    ids.add(suggestion);
                }
            } else if (isMenuThemeValue) {
                // The two theme pattern lists are merged through a set, so a pattern present in
                // both is tested once.
                Set<String> regexs = new HashSet<>(Arrays.asList(MenuResource.THEME_REGEXS));
                regexs.addAll(Arrays.asList(ActionMenu.THEME_REGEXS));

                Set<NamespaceId> themeIds =
                        getApiConstantCompletionItems(NamespaceId.WATCHUI, regexs.toArray(new String[0]));
                for (NamespaceId id : themeIds) {
                    String suggestion =
                            NamespaceId.WATCHUI.getLastModule() + "." + id.getLastModule();
                    if (isValueStart) {
                        CompletionItem item =
                                createCompletionItemWithSuffix(suggestion, prefix, SUFFIX_SEMICOLON);
                        item.setKind(CompletionItemKind.Enum);
                        result.add(item);
                    }
                    ids.add(suggestion);
                }
            } else if (isFontsRef || isFontsArrayRef) {
                Set<NamespaceId> fontIds =
                        getApiConstantCompletionItems(NamespaceId.GRAPHICS, Drawable.FONT_REGEXS);
                for (NamespaceId id : fontIds) {
                    String suggestion =
                            NamespaceId.GRAPHICS.getLastModule() + "." + id.getLastModule();
                    if (isValueStart) {
                        // Only font constants drop the semicolon inside arrays.
                        String suffix = isArray ? "" : SUFFIX_SEMICOLON;
                        CompletionItem item =
                                createCompletionItemWithSuffix(suggestion, prefix, suffix);
                        item.setKind(CompletionItemKind.Enum);
                        result.add(item);
                    }
                    ids.add(suggestion);
                }
            } else if (isXPropertyValue) {
                Set<NamespaceId> layoutIds =
                        getApiConstantCompletionItems(NamespaceId.WATCHUI,
                                Drawable.COORDINATE_X_REGEXS);
                for (NamespaceId id : layoutIds) {
                    String suggestion =
                            NamespaceId.WATCHUI.getLastModule() + "." + id.getLastModule();
                    if (isValueStart) {
                        CompletionItem item =
                                createCompletionItemWithSuffix(suggestion, prefix, SUFFIX_SEMICOLON);
                        item.setKind(CompletionItemKind.Enum);
                        result.add(item);
                    }
                    ids.add(suggestion);
                }
            } else if (isYPropertyValue) {
                Set<NamespaceId> layoutIds =
                        getApiConstantCompletionItems(NamespaceId.WATCHUI,
                                Drawable.COORDINATE_Y_REGEXS);
                for (NamespaceId id : layoutIds) {
                    String suggestion =
                            NamespaceId.WATCHUI.getLastModule() + "." + id.getLastModule();
                    if (isValueStart) {
                        CompletionItem item =
                                createCompletionItemWithSuffix(suggestion, prefix, SUFFIX_SEMICOLON);
                        item.setKind(CompletionItemKind.Enum);
                        result.add(item);
                    }
                    ids.add(suggestion);
                }
            }
        }

        return ids;
    }

    /**
     * Keeps members of moduleId whose full id text matches any of the patterns and that lie under
     * TOYBOX. They must also be marked for completion and be neither deprecated nor excluded for
     * the device. A member matching several patterns is stored once because ids is a set; the
     * result is empty if moduleId is not a module.
     */
    private Set<NamespaceId> getApiConstantCompletionItems(NamespaceId moduleId, String[] regexs) {
        Set<NamespaceId> ids = new HashSet<>();

        Type type = mNamespace.find(moduleId);
        if ((type != null) && (type instanceof Moduledef)) {
            Moduledef module = (Moduledef)type;

            for (String member : module.getMemberNames()) {
                Valuedef value = module.getMember(member);
                NamespaceId id = value.getId();
                Properties props = value.getProperties();
                for (String regex : regexs) {
                    // String.matches requires the whole id text to match the pattern, not just a
                    // substring.
                    if (id.toString().matches(regex) &&
                            id.startsWith(NamespaceId.TOYBOX) &&
                            PropertiesHandler.suggestCompletion(props) &&
                            !PropertiesHandler.isDeprecated(props) &&
                            !PropertiesHandler.isSdkExcluded(props, mDeviceVersion,
                                    mSupportedAPIAnnotations)) {
                        ids.add(id);
                    }
                }
            }
        }

        return ids;
    }

    /**
     * With a dotted module id, completes the members of the module before the last dot. '$.x'
     * lists globals; 'Gfx.CO' resolves Gfx through LSSymbolFinder and the alias map, then lists
     * child modules, classes, enums and constants. Without a dot it offers '$', the globals and
     * the imported and aliased modules. Callers check mNamespace first, which also ensures
     * mWorkspaceContext is set.
     */
    private void addModuleIdCompletionItems(List<CompletionItem> result,
            Set<String> apiConstantsExpected, boolean isArray) {
        if ((mModuleId != null) && !mModuleId.isEmpty() && mModuleId.contains(".")) {
            Map<String, CompletionItemKind> suggestions = new HashMap<>();

            NamespaceBuilder builder = mWorkspaceContext.getNamespaceBuilder();
            if (builder == null) {
                // When the workspace has no namespace builder, a new builder constructed with null
                // arguments is passed to the finder instead.
                builder = new NamespaceBuilder(null, null, null);
            }
            // Only the last segment is the partial name, so 'Ui.Menu2.D' gives the module path
            // 'Ui.Menu2'.
            String curModule = mModuleId.substring(0, mModuleId.lastIndexOf("."));

            if (curModule.equals("$")) {
                // '$.' lists the globals, leaving out children named in apiConstantsExpected.
                suggestions.putAll(getGlobalCompletionItems(apiConstantsExpected));
                addSymbolSuggestions(result, suggestions, isArray);
            } else {
                LSSymbolFinder finder =
                        new LSSymbolFinder(mNamespace, builder, REZ_USING_ALIAS, REZ_IMPORTS, mDeviceVersion,
                                mSupportedAPIAnnotations);

                // Resolution starts from GLOBALS. UNKNOWN means the prefix names nothing, and then
                // an empty map is passed on.
                NamespaceId id = finder.find(NamespaceId.GLOBALS, curModule, null);
                if (id != NamespaceId.UNKNOWN) {
                    Type type = mNamespace.find(id);
                    Properties props = type.getProperties();
                    // The resolved module qualifies if it is marked for completion, or if it sits
                    // under TOYBOX and is neither deprecated nor excluded. Its children and
                    // variables must be marked for completion, and TOYBOX entries among them must
                    // also pass both checks.
                    if ((type != null) && (type instanceof Moduledef) &&
                            (PropertiesHandler.suggestCompletion(props) ||
                                    (id.startsWith(NamespaceId.TOYBOX) &&
                                            (!PropertiesHandler.isDeprecated(props) &&
                                                    !PropertiesHandler.isSdkExcluded(props, mDeviceVersion,
                                                            mSupportedAPIAnnotations))))) {
                        Moduledef module = (Moduledef)type;
                        for (Moduledef child : module.getChildren()) {
                            NamespaceId modId = child.getId();
                            props = child.getProperties();
                            if (PropertiesHandler.suggestCompletion(props) &&
                                    (!modId.startsWith(NamespaceId.TOYBOX) ||
                                            (!PropertiesHandler.isDeprecated(props) &&
                                                    !PropertiesHandler.isSdkExcluded(props, mDeviceVersion,
                                                            mSupportedAPIAnnotations)))) {
                                CompletionItemKind kind = CompletionItemKind.Module;
                                if (child instanceof Classdef) {
                                    kind = CompletionItemKind.Class;
                                }

                                // Keyed by last name, so a later child with the same name replaces
                                // the kind stored earlier.
                                suggestions.put(modId.getLastModule(), kind);
                            }
                        }

                        for (Variabledef member : module.getMemberVariables()) {
                            NamespaceId memberId = member.getId();
                            props = member.getProperties();
                            if (PropertiesHandler.suggestCompletion(props) &&
                                    (!memberId.startsWith(NamespaceId.TOYBOX) ||
                                            (!PropertiesHandler.isDeprecated(props) &&
                                                    !PropertiesHandler.isSdkExcluded(props, mDeviceVersion,
                                                            mSupportedAPIAnnotations)))) {
                                // Only enum and constant variables are offered; other member
                                // variables are skipped.
                                if (member.isEnum()) {
                                    suggestions.put(memberId.getLastModule(), CompletionItemKind.Enum);
                                } else if (member.isConstVal()) {
                                    suggestions.put(memberId.getLastModule(), CompletionItemKind.Enum);
                                }
                            }
                        }
                    }
                }

                addSymbolSuggestions(result, suggestions, isArray);
            }
        } else {
            Map<String, CompletionItemKind> suggestions = new HashMap<>();
            // '$' is offered so a global path can be started. Later putAll calls overwrite any
            // entry whose name is already present.
            suggestions.put("$", CompletionItemKind.Module);
            suggestions.putAll(getGlobalCompletionItems(apiConstantsExpected));
            suggestions.putAll(getImportedCompletionItems(apiConstantsExpected));
            addSymbolSuggestions(result, suggestions, isArray);
        }
    }

    /**
     * Lists the GLOBALS module's children as Module or Class items, plus its enum and constant
     * variables. Entries outside TOYBOX must be marked for completion, and entries under TOYBOX
     * must also pass the deprecation and device checks. Returns an empty map when GLOBALS is not a
     * module.
     */
    private Map<String, CompletionItemKind> getGlobalCompletionItems(Set<String> apiConstantsExpected) {
        Map<String, CompletionItemKind> suggestions = new HashMap<>();

        Type type = mNamespace.find(NamespaceId.GLOBALS);
        if ((type != null) && (type instanceof Moduledef)) {
            Moduledef globals = (Moduledef)type;
            for (Moduledef child : globals.getChildren()) {
                NamespaceId modId = child.getId();
                Properties props = child.getProperties();
                if (PropertiesHandler.suggestCompletion(props) &&
                        (!modId.startsWith(NamespaceId.TOYBOX) ||
                                (!PropertiesHandler.isDeprecated(props) &&
                                        !PropertiesHandler.isSdkExcluded(props, mDeviceVersion,
                                                mSupportedAPIAnnotations)))) {
                    CompletionItemKind kind = CompletionItemKind.Module;
                    if (child instanceof Classdef) {
                        kind = CompletionItemKind.Class;
                    }

                    String suggestion = modId.getLastModule();
                    // Only child names are checked against apiConstantsExpected; member variables
                    // are added whether or not they appear there.
                    if (!apiConstantsExpected.contains(suggestion)) {
                        suggestions.put(modId.getLastModule(), kind);
                    }
                }
            }

            for (Variabledef member : globals.getMemberVariables()) {
                NamespaceId memberId = member.getId();
                Properties props = member.getProperties();
                if (PropertiesHandler.suggestCompletion(props) &&
                        (!memberId.startsWith(NamespaceId.TOYBOX) ||
                                (!PropertiesHandler.isDeprecated(props) &&
                                        !PropertiesHandler.isSdkExcluded(props, mDeviceVersion,
                                                mSupportedAPIAnnotations)))) {
                    if (member.isEnum()) {
                        suggestions.put(memberId.getLastModule(), CompletionItemKind.Enum);
                    } else if (member.isConstVal()) {
                        suggestions.put(memberId.getLastModule(), CompletionItemKind.Enum);
                    }
                }
            }
        }

        return suggestions;
    }

    /**
     * Adds each REZ_IMPORTS module and its qualifying children, then every REZ_USING_ALIAS key
     * whose module passes the same filter. As a result, both a module's own last name and its
     * short alias, such as Ui or Gfx, can appear as Module items.
     */
    private Map<String, CompletionItemKind> getImportedCompletionItems(Set<String> apiConstantsExpected) {
        Map<String, CompletionItemKind> suggestions = new HashMap<>();

        // REZ_IMPORTS holds only LANG, so this loop visits that one module.
        for (NamespaceId rezImport : REZ_IMPORTS) {
            Type type = mNamespace.find(rezImport);
            if ((type != null) && (type instanceof Moduledef)) {
                Moduledef module = (Moduledef)type;

                Properties props = module.getProperties();
                if (PropertiesHandler.suggestCompletion(props) &&
                        (!rezImport.startsWith(NamespaceId.TOYBOX) ||
                                (!PropertiesHandler.isDeprecated(props) &&
                                        !PropertiesHandler.isSdkExcluded(props, mDeviceVersion,
                                                mSupportedAPIAnnotations)))) {
                    suggestions.put(rezImport.getLastModule(), CompletionItemKind.Module);

                    for (Moduledef child : module.getChildren()) {
                        NamespaceId modId = child.getId();
                        props = child.getProperties();
                        if (PropertiesHandler.suggestCompletion(props) &&
                                (!modId.startsWith(NamespaceId.TOYBOX) ||
                                        (!PropertiesHandler.isDeprecated(props) &&
                                                !PropertiesHandler.isSdkExcluded(props, mDeviceVersion,
                                                        mSupportedAPIAnnotations)))) {
                            CompletionItemKind kind = CompletionItemKind.Module;
                            if (child instanceof Classdef) {
                                kind = CompletionItemKind.Class;
                            }

                            String suggestion = modId.getLastModule();
                            if (!apiConstantsExpected.contains(suggestion)) {
                                suggestions.put(modId.getLastModule(), kind);
                            }
                        }
                    }
                }
            }
        }

        // Each alias is added under its own text, so GRAPHICS can appear both under its last name
        // and as Gfx.
        for (Map.Entry<String, NamespaceId> rezUsing : REZ_USING_ALIAS.entrySet()) {
            NamespaceId id = rezUsing.getValue();
            Type type = mNamespace.find(id);
            if ((type != null) && (type instanceof Moduledef)) {
                Moduledef module = (Moduledef)type;

                Properties props = module.getProperties();
                if (PropertiesHandler.suggestCompletion(props) &&
                        (!id.startsWith(NamespaceId.TOYBOX) ||
                                (!PropertiesHandler.isDeprecated(props) &&
                                        !PropertiesHandler.isSdkExcluded(props, mDeviceVersion,
                                                mSupportedAPIAnnotations)))) {
                    suggestions.put(rezUsing.getKey(), CompletionItemKind.Module);
                }
            }
        }

        return suggestions;
    }

    /**
     * Modules and classes get '.' plus trigger-suggest, so completion continues into their
     * members. Other kinds get ';' unless in an array. Every item uses sort text 'b', so the rule
     * 41 'a' items rank above them.
     */
    private void addSymbolSuggestions(List<CompletionItem> result,
            Map<String, CompletionItemKind> suggestions, boolean isArray) {
        String prefix = "";
        if ((mTriggerCharacter != null) && mTriggerCharacter.equals(TRIGGER_COLON)) {
            prefix = " ";
        }

        for (Map.Entry<String, CompletionItemKind> entry : suggestions.entrySet()) {
            CompletionItemKind kind = entry.getValue();
            if (kind == CompletionItemKind.Module) {
                CompletionItem item =
                        createCompletionItemWithSuffix(entry.getKey(), prefix, ".",
                                COMMAND_TRIGGER_SUGGEST);
                item.setKind(CompletionItemKind.Module);
                item.setSortText("b");
                result.add(item);
            } else if (kind == CompletionItemKind.Class) {
                CompletionItem item =
                        createCompletionItemWithSuffix(entry.getKey(), prefix, ".",
                                COMMAND_TRIGGER_SUGGEST);
                item.setKind(CompletionItemKind.Class);
                item.setSortText("b");
                result.add(item);
            } else {
                String suffix = isArray ? "" : SUFFIX_SEMICOLON;
                CompletionItem item =
                        createCompletionItemWithSuffix(entry.getKey(), prefix, suffix);
                item.setKind(kind);
                item.setSortText("b");
                result.add(item);
            }
        }
    }

    /**
     * Each call runs the topLevel rule on mParser, parsing from the parser's current input
     * position.
     */
    @Override
    public ParserRuleContext getStartContext() {
        return mParser.topLevel();
    }

    /**
     * Returns the shared static set, which every instance uses, so callers must not modify it.
     */
    @Override
    public Set<Integer> getSeparatorTokens() {
        return SEPARATOR_TOKENS;
    }

    /**
     * Returns token type 76, which is also in both SEPARATOR_TOKENS and IGNORED_TOKENS.
     */
    @Override
    public Integer getEqualsToken() {
        return 76;
    }

    /**
     * Updates cursor state from a single token. It clears the reference and module id, then,
     * depending on token type and ancestor chain, sets mStyleClass, mResourceReference or
     * mModuleId, or changes mArrayLevel. Names under Symbol nodes can be type-91 tokens or tokens
     * whose parent is ValueKeywords or PropertyKeywords. All three follow the same chain: StyleId,
     * then resource id parts up to ResourceRef, then ModuleId.
     */
    @Override
    public void processToken(String text, TerminalNode node, boolean foundToken) {
        Token symbol = node.getSymbol();
        int type = symbol.getType();

        // Reset for every token, so only a token inside a reference or module id leaves these set.
        // mStyleClass is intentionally not reset here.
        mResourceReference = null;
        mModuleId = null;
        ParseTree parent = node.getParent();

        // Type-91 tokens are checked first, both under Symbol and under RvalueSymbol nodes.
        if (type == 91) {
            if (parent != null) {
                // A chain of Symbol then StyleId records the raw token text as the current style
                // class.
                if (parent instanceof MssParser.SymbolContext) {
                    parent = parent.getParent();
                    if (parent != null) {
                        if (parent instanceof MssParser.StyleIdContext) {
                            mStyleClass = text;
                        } else if (parent instanceof MssParser.BarrelModuleIdContext ||
                                parent instanceof MssParser.ResourceModuleIdContext ||
                                parent instanceof MssParser.ResourceIdContext) {
                            // A resource id part can sit directly under ResourceRef or one level
                            // deeper under ResourceModule. In both cases the whole ResourceRef
                            // text, cut at this token, is recorded.
                            parent = parent.getParent();
                            if (parent != null) {
                                if (parent instanceof MssParser.ResourceRefContext) {
                                    mResourceReference = getParentText(parent, text, foundToken);
                                } else if (parent instanceof MssParser.ResourceModuleContext) {
                                    parent = parent.getParent();
                                    if (parent != null && parent instanceof MssParser.ResourceRefContext) {
                                        mResourceReference = getParentText(parent, text, foundToken);
                                    }
                                }
                            }
                        } else if (parent instanceof MssParser.ModuleIdContext) {
                            mModuleId = getParentText(parent, text, foundToken);
                        }
                    }
                } else if (parent instanceof MssParser.RvalueSymbolContext) {
                    parent = parent.getParent();
                    if (parent != null && parent instanceof MssParser.ModuleIdContext) {
                        mModuleId = getParentText(parent, text, foundToken);
                    }
                }
            }
        } else if (parent != null && parent instanceof MssParser.ValueKeywordsContext) {
            parent = parent.getParent();
            if (parent != null && parent instanceof MssParser.SymbolContext) {
                parent = parent.getParent();
                if (parent != null) {
                    if (parent instanceof MssParser.StyleIdContext) {
                        mStyleClass = text;
                    } else if (parent instanceof MssParser.BarrelModuleIdContext ||
                            parent instanceof MssParser.ResourceModuleIdContext ||
                            parent instanceof MssParser.ResourceIdContext) {
                        parent = parent.getParent();
                        if (parent != null) {
                            if (parent instanceof MssParser.ResourceRefContext) {
                                mResourceReference = getParentText(parent, text, foundToken);
                            } else if (parent instanceof MssParser.ResourceModuleContext) {
                                parent = parent.getParent();
                                if (parent != null && parent instanceof MssParser.ResourceRefContext) {
                                    mResourceReference = getParentText(parent, text, foundToken);
                                }
                            }
                        }
                    } else if (parent instanceof MssParser.ModuleIdContext) {
                        mModuleId = getParentText(parent, text, foundToken);
                    }
                }
            }
        } else if (parent != null && parent instanceof MssParser.PropertyKeywordsContext) {
            parent = parent.getParent();
            if (parent != null) {
                if (parent instanceof MssParser.SymbolContext) {
                    parent = parent.getParent();
                    if (parent != null) {
                        if (parent instanceof MssParser.StyleIdContext) {
                            mStyleClass = text;
                        } else if (parent instanceof MssParser.BarrelModuleIdContext ||
                                parent instanceof MssParser.ResourceModuleIdContext ||
                                parent instanceof MssParser.ResourceIdContext) {
                            parent = parent.getParent();
                            if (parent != null) {
                                if (parent instanceof MssParser.ResourceRefContext) {
                                    mResourceReference = getParentText(parent, text, foundToken);
                                } else if (parent instanceof MssParser.ResourceModuleContext) {
                                    parent = parent.getParent();
                                    if (parent != null && parent instanceof MssParser.ResourceRefContext) {
                                        mResourceReference = getParentText(parent, text, foundToken);
                                    }
                                }
                            }
                        } else if (parent instanceof MssParser.ModuleIdContext) {
                            mModuleId = getParentText(parent, text, foundToken);
                        }
                    }
                } else if (parent instanceof MssParser.RvalueSymbolContext) {
                    parent = parent.getParent();
                    if (parent != null && parent instanceof MssParser.ModuleIdContext) {
                        mModuleId = getParentText(parent, text, foundToken);
                    }
                }
            }
        } else if ((type == 77) || (type == 75) ||
                (type == 4)) {
            if (parent != null) {
                if (parent instanceof MssParser.ResourceRefContext) {
                    mResourceReference = getParentText(parent, text, foundToken);
                } else if (parent instanceof MssParser.ResourceModuleContext) {
                    parent = parent.getParent();
                    if (parent != null && parent instanceof MssParser.ResourceRefContext) {
                        mResourceReference = getParentText(parent, text, foundToken);
                    }
                } else if (parent instanceof MssParser.ModuleIdContext) {
                    mModuleId = getParentText(parent, text, foundToken);
                }
            }
        } else if (type == 81) {
            // Type 81 adds one array level, type 82 removes one but never goes below zero, and
            // type 79 resets the depth to zero.
            mArrayLevel++;
        } else if (type == 82) {
            if (mArrayLevel > 0) {
                mArrayLevel--;
            }
        } else if (type == 79) {
            mArrayLevel = 0;
        }
    }

    /**
     * Returns the parent's text up to and including the child token. ANTLR's getText joins token
     * texts without whitespace. When isFound is false, the whole parent text is returned.
     */
    private String getParentText(ParseTree parent, String childText, boolean isFound) {
        if (!isFound) {
            return parent.getText();
        }

        String value = parent.getText();
        // If the parent text already ends with the child, it is returned unchanged.
        if (value.endsWith(childText)) {
            return value;
        }

        // Otherwise the text is cut after the first occurrence of the child. For example,
        // '@lib.Fonts.big' with child 'Fonts' gives '@lib.Fonts', and child 'a' in '@ab.abc' gives
        // '@a'. If the child does not occur, the whole text is returned.
        int i = value.indexOf(childText);
        if (i != -1) {
            value = value.substring(0, i + childText.length());
        }
        return value;
    }
}
