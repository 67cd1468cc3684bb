/*
 * Builds the completion list that the language server returns for a cursor position in a Monkey C
 * file. createCompletionList runs CodeCompletionCore over the parser's token stream to get the
 * tokens and grammar rules that could come next. It turns the candidate tokens into keyword items,
 * with snippet templates from a static table. It then handles each candidate rule with a targeted
 * helper for annotations, overrides, interface members, import and using paths, module ids or
 * member access after a dot. When a targeted lookup finds nothing, it falls back to every symbol
 * in the namespace. The token context passed in is stored in mTokenContext and read later by
 * addSymbolSuggestions and getInsertRange, so those helpers only work after createCompletionList
 * has set it.
 */
package com.garmin.monkeybrains.languageserver.completion;

import com.garmin.connectiq.common.antlr.monkeybrains.MonkeyC2020Parser;
import com.garmin.monkeybrains.compiler2.Compiler2;
import com.garmin.monkeybrains.compiler2.Compiler2Context;
import com.garmin.monkeybrains.compiler2.CompilerContext;
import com.garmin.monkeybrains.compiler2.ir.LSSymbolFinder;
import com.garmin.monkeybrains.compiler2.ir.PropertiesHandler;
import com.garmin.monkeybrains.compiler2.ir.namespace.Classdef;
import com.garmin.monkeybrains.compiler2.ir.namespace.Enumdef;
import com.garmin.monkeybrains.compiler2.ir.namespace.Functiondef;
import com.garmin.monkeybrains.compiler2.ir.namespace.Moduledef;
import com.garmin.monkeybrains.compiler2.ir.namespace.Namespace;
import com.garmin.monkeybrains.compiler2.ir.namespace.NamespaceId;
import com.garmin.monkeybrains.compiler2.ir.namespace.Typedef;
import com.garmin.monkeybrains.compiler2.ir.namespace.Valuedef;
import com.garmin.monkeybrains.compiler2.ir.namespace.Variabledef;
import com.garmin.monkeybrains.compiler2.ir.types.Any;
import com.garmin.monkeybrains.compiler2.ir.types.CallbackType;
import com.garmin.monkeybrains.compiler2.ir.types.CollectionType;
import com.garmin.monkeybrains.compiler2.ir.types.DictionaryType;
import com.garmin.monkeybrains.compiler2.ir.types.EnumType;
import com.garmin.monkeybrains.compiler2.ir.types.EnumValueType;
import com.garmin.monkeybrains.compiler2.ir.types.InterfaceType;
import com.garmin.monkeybrains.compiler2.ir.types.ObjectInstance;
import com.garmin.monkeybrains.compiler2.ir.types.PolyType;
import com.garmin.monkeybrains.compiler2.ir.types.TupleType;
import com.garmin.monkeybrains.compiler2.ir.types.Type;
import com.garmin.monkeybrains.compiler2.ir.types.WeakReferenceType;
import com.garmin.monkeybrains.compiler2.ir.visitors.NamespaceBuilder;
import com.garmin.monkeybrains.languageserver.LSClientLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.Token;
import org.antlr.v4.runtime.TokenStream;
import org.eclipse.lsp4j.Command;
import org.eclipse.lsp4j.CompletionItem;
import org.eclipse.lsp4j.CompletionItemDefaults;
import org.eclipse.lsp4j.CompletionItemKind;
import org.eclipse.lsp4j.CompletionItemLabelDetails;
import org.eclipse.lsp4j.CompletionList;
import org.eclipse.lsp4j.InsertTextFormat;
import org.eclipse.lsp4j.MarkupContent;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.TextEdit;
import org.eclipse.lsp4j.jsonrpc.messages.Either;

/**
 * Holds per-request state (the trigger character and token context) and uses the parser, namespace
 * and workspace context inherited from MonkeyCCompletionBuilder.
 */
public class MonkeyCCompletionItemBuilder extends MonkeyCCompletionBuilder
{
    /**
     * The kind of symbol list being requested.
     */
    public enum CompletionType
    {

        /** Normal type list. */
        CONCRETE_TYPE,
        /** Exception list. */
        EXCEPTION,
        /** Extends list. */
        EXTENDS,
        /** Primary expression list. */
        PRIMARY
    }

    /**
     * This class is used to track a location for a snippet completion.
     */
    public enum SnippetLocation
    {
        /** In a module. */
        MODULE,
        /** In a class. */
        CLASS,
        /** In a interface. */
        INTERFACE,
    }

    /**
     * Parser rule indexes handed to CodeCompletionCore as preferred rules. Every case of the
     * switch in createCompletionList is one of these; 96 is also in the set but reaches the
     * default case and adds nothing.
     */
    private static final Set<Integer> PREFERRED_RULES = new HashSet<>();
    /**
     * Rule indexes whose matched source text the core records and returns through
     * getRuleStrings(). 18 gives the annotations already written, 23 the modifiers before the
     * cursor and 81 the statement text; 11, 25, 38 and 67 give the text of their own rule.
     */
    private static final Set<Integer> RULE_STRINGS = new HashSet<>();

    /**
     * Keyed by parser token type, the same index addKeywordTokens iterates over. A list with one
     * item is shown in any scope. In a list with several items, each item carries a
     * SnippetLocation in its data field, and only the first item whose location matches the scope
     * is shown.
     */
    private static final Map<Integer, List<CompletionItem>> KEYWORD_SNIPPETS = new HashMap<>();

    private static final String FUNCTION_SUFFIX_LPAREN = "(";
    /**
     * Appended to function names by addSymbolSuggestions unless the text after the cursor is
     * already "(".
     */
    private static final String FUNCTION_SUFFIX = "()";

    /**
     * Attached to function completions that take parameters so the client can act after the "()"
     * is inserted; it is built once in the static initializer.
     */
    public static final Command COMMAND_POST_FUNC_COMPLETION;

    /**
     * Fills KEYWORD_SNIPPETS once. Insert texts use LSP snippet syntax: ${n:placeholder} is a tab
     * stop with default text, ${0} is the final cursor, ${n|a,b|} is a choice and
     * $TM_SELECTED_TEXT wraps whatever the user had selected.
     */
    private static void populateSnippetCompletionItems()
    {
        // @formatter:off

        // Module Keyword snippets
        List<CompletionItem> items = new ArrayList<>();
        // Neither if item has a location, so addKeywordTokens adds both of them for this key
        // unless a modifier has already been typed.
        items.add(createSnippetCompletionItem("if", "if statement", "```monkeyc\nif (condition) {\n\n}\n```", "if (${1:condition}) {\n\t$TM_SELECTED_TEXT${0}\n}"));
        items.add(createSnippetCompletionItem("if-else", "if-else statement", "```monkeyc\nif (condition) {\n\n} else {\n\n}\n```", "if (${1:condition}) {\n\t$TM_SELECTED_TEXT${0}\n} else {\n\n}"));
        KEYWORD_SNIPPETS.put(56, items);

        // The catch variable is tab stop 2 and the try body is tab stop 1, so tabbing moves from
        // the body to the exception name and then into the catch block.
        CompletionItem item = createSnippetCompletionItem("try", "try-catch statement", "```monkeyc\ntry {\n\n} catch (ex) {\n\n}\n```", "try {\n\t$TM_SELECTED_TEXT${1}\n} catch (${2:ex}) {\n\t${0}\n}");
        KEYWORD_SNIPPETS.put(61, Arrays.asList(item));

        item = createSnippetCompletionItem("do", "do-while statement", "```monkeyc\ndo {\n\n} while (condition);\n```", "do {\n\t$TM_SELECTED_TEXT${0}\n} while (${1:condition});");
        KEYWORD_SNIPPETS.put(54, Arrays.asList(item));

        item = createSnippetCompletionItem("while", "while statement", "```monkeyc\nwhile (condition) {\n\n}\n```", "while (${1:condition}) {\n\t$TM_SELECTED_TEXT${0}\n}");
        KEYWORD_SNIPPETS.put(53, Arrays.asList(item));

        // Tab stop 1 appears three times, so editing the index name once renames it in the
        // declaration, the test and the increment.
        item = createSnippetCompletionItem("for", "for statement", "```monkeyc\nfor (var index = 0; index < array.size(); index++) {\n\n}\n```", "for (var ${1:index} = ${2:0}; ${1:index} < ${3:array.size()}; ${1:index}++) {\n\t$TM_SELECTED_TEXT${0}\n}");
        KEYWORD_SNIPPETS.put(55, Arrays.asList(item));

        item = createSnippetCompletionItem("switch", "switch statement", "```monkeyc\nswitch (key) {\n\tcase value:\n\n\t\tbreak;\n\tdefault:\n\t\tbreak;\n}\n```", "switch (${1:key}) {\n\tcase ${2:value}:\n\t\t${0}\n\t\tbreak;\n\tdefault:\n\t\tbreak;\n}");
        KEYWORD_SNIPPETS.put(58, Arrays.asList(item));

        item = createSnippetCompletionItem("module", "module declaration", "```monkeyc\nmodule M {\n\n}\n```", "module ${1:Name} {\n\t$TM_SELECTED_TEXT${0}\n}");
        KEYWORD_SNIPPETS.put(32, Arrays.asList(item));

        // The whole " extends SuperName" part is tab stop 2, so the user can delete it in one step
        // to declare a class with no superclass.
        item = createSnippetCompletionItem("class", "class declaration", "```monkeyc\nclass C {\n\n}\n```", "class ${1:Name}${2: extends ${3:SuperName}} {\n\t$TM_SELECTED_TEXT${0}\n}");
        KEYWORD_SNIPPETS.put(31, Arrays.asList(item));


        // Function keyword snippets
        items = new ArrayList<>();
        // The class variant begins with a choice of visibility, then a choice between a single
        // space and " static ". The module and interface variants have no modifiers, and the
        // interface variant ends in ";" instead of a body.
        items.add(createSnippetCompletionItem("function", "function declaration", "```monkeyc\npublic function name(param) as Void {\n\n}\n```",
                                                "${1|public,protected,private|}${2| , static |}function ${3:name}(${4:param}) as ${5:Void} {\n\t${0}\n}", SnippetLocation.CLASS));
        items.add(createSnippetCompletionItem("function", "function declaration", "```monkeyc\nfunction name(param) as Void {\n\n}\n```",
                                                "function ${1:name}(${2:param}) as ${3:Void} {\n\t${0}\n}", SnippetLocation.MODULE));
        items.add(createSnippetCompletionItem("function", "function declaration", "```monkeyc\nfunction name(param) as Void;\n```",
                                                "function ${1:name}(${2:param}) as ${3:Void};${0}", SnippetLocation.INTERFACE));
        KEYWORD_SNIPPETS.put(52, items);

        // Variable keyword snippets
        items = new ArrayList<>();
        // addKeywordTokens skips the snippets for this key when the scope is inside a function or
        // unknown, so these variable templates only appear at class, module or interface level.
        items.add(createSnippetCompletionItem("var", "variable declaration", "```monkeyc\npublic var name as Type;\n```",
                                                "${1|public,protected,private|}${2| , static |}var ${3:name} as ${4:Type}${0};", SnippetLocation.CLASS));
        items.add(createSnippetCompletionItem("var", "variable declaration", "```monkeyc\nvar name as Type;\n```",
                                                "var ${1:name} as ${2:Type}${0};", SnippetLocation.MODULE));
        items.add(createSnippetCompletionItem("var", "variable declaration", "```monkeyc\nvar name as Type;\n```",
                                                "var ${1:name} as ${2:Type};${0}", SnippetLocation.INTERFACE));
        KEYWORD_SNIPPETS.put(50, items);

        // Const keyword snippets
        items = new ArrayList<>();
        // No INTERFACE variant is listed, so inside an interface the loop in addKeywordTokens
        // finds no match and adds only the plain keyword.
        items.add(createSnippetCompletionItem("const", "constant declaration", "```monkeyc\npublic const name as Type;\n```",
                                                "${1|public,protected,private|}${2| , static |}const ${3:name} as ${4:Type}${0};", SnippetLocation.CLASS));
        items.add(createSnippetCompletionItem("const", "constant declaration", "```monkeyc\nconst name as Type;\n```",
                                                "const ${1:name} as ${2:Type}${0};", SnippetLocation.MODULE));
        KEYWORD_SNIPPETS.put(48, items);

        // Enum keyword snippets
        items = new ArrayList<>();
        // As with const, an interface scope matches neither entry and gets no enum snippet.
        items.add(createSnippetCompletionItem("enum", "enum declaration", "```monkeyc\npublic enum name {\n\n}\n```",
                                                "${1|public,protected,private|} enum ${2:name} {\n\t${0}\n}", SnippetLocation.CLASS));
        items.add(createSnippetCompletionItem("enum", "enum declaration", "```monkeyc\nenum name {\n\n}\n```",
                                                "enum ${1:name} {\n\t${0}\n}", SnippetLocation.MODULE));
        KEYWORD_SNIPPETS.put(51, items);

        item = createSnippetCompletionItem("import", "import statement", "```monkeyc\nimport Module;\n```", "import ${0:Module};");
        KEYWORD_SNIPPETS.put(36, Arrays.asList(item));

        item = createSnippetCompletionItem("using", "using statement", "```monkeyc\nusing Module as Alias;\n```", "using ${1:Module}${2: as ${0:Alias}};");
        KEYWORD_SNIPPETS.put(35, Arrays.asList(item));

        item = createSnippetCompletionItem("typedef", "typedef declaration", "```monkeyc\ntypedef name as Type;\n```", "typedef ${1:name} as ${0:Type};");
        KEYWORD_SNIPPETS.put(38, Arrays.asList(item));

        // A one-item list, so this snippet is added in every scope where its token is a candidate.
        item = createSnippetCompletionItem("Method", "method type", "```monkeyc\nMethod(param) as Void\n```", "Method(${1:param}) as ${2:Void}${0}");
        KEYWORD_SNIPPETS.put(39, Arrays.asList(item));

        item = createSnippetCompletionItem("interface", "interface type", "```monkeyc\ninterface { }\n```", "interface { ${0} }");
        KEYWORD_SNIPPETS.put(40, Arrays.asList(item));
        // @formatter:on
    }

    /**
     * Passes a null location; an item with no location is treated by addKeywordTokens as valid
     * everywhere.
     */
    private static CompletionItem createSnippetCompletionItem(String name, String description, String documentation, String insertText)
    {
        return createSnippetCompletionItem(name, description, documentation, insertText, null);
    }

    /**
     * The insert text is set through setTextEditText, so it replaces the default edit range that
     * createCompletionList puts in the list's itemDefaults. Items in KEYWORD_SNIPPETS are single
     * shared instances added to every result, so changing one of them after it is built would
     * change every later list.
     */
    private static CompletionItem createSnippetCompletionItem(String name, String description, String documentation, String insertText, SnippetLocation type)
    {
        CompletionItem item = new CompletionItem(name);
        item.setDetail(description);
        item.setKind(CompletionItemKind.Snippet);
        item.setTextEditText(insertText);
        item.setInsertTextFormat(InsertTextFormat.Snippet);
        item.setSortText("a"); // show snippets on top

        CompletionItemLabelDetails details = new CompletionItemLabelDetails();
        details.setDescription(description);
        item.setLabelDetails(details);

        // The documentation is shown as markdown; each caller passes a fenced monkeyc block that
        // previews the code the snippet inserts.
        MarkupContent mark = new MarkupContent("markdown", documentation);
        item.setDocumentation(mark);

        // The location is kept in the item's data field, which addKeywordTokens compares against
        // SnippetLocation values.
        if (type != null)
        {
            item.setData(type);
        }

        return item;
    }

    /**
     * Set once from the builder context. A value of ":" limits completion to requests where
     * annotation-related rules are candidates.
     */
    private final String mTriggerCharacter;
    /**
     * Assigned at the start of createCompletionList and read by addSymbolSuggestions and
     * addFunctionSuggestions during the same request.
     */
    private TokenContextBuilder.TokenContext mTokenContext;

    /**
     * Runs once when the class is loaded. It must finish before any instance calls
     * createCompletionList, because that method reads all of these static tables.
     */
    static
    {
        populateSnippetCompletionItems();

        PREFERRED_RULES.add(20);
        PREFERRED_RULES.add(11);
        PREFERRED_RULES.add(67);
        PREFERRED_RULES.add(25);
        PREFERRED_RULES.add(30);
        PREFERRED_RULES.add(38);
        PREFERRED_RULES.add(14);
        PREFERRED_RULES.add(99);
        PREFERRED_RULES.add(102);
        PREFERRED_RULES.add(96);

        RULE_STRINGS.add(18);
        RULE_STRINGS.add(23);
        RULE_STRINGS.add(11);
        RULE_STRINGS.add(67);
        RULE_STRINGS.add(25);
        RULE_STRINGS.add(38);
        RULE_STRINGS.add(81);
        RULE_STRINGS.add(46);

        // The first argument is the title and the second is the command id the client executes.
        COMMAND_POST_FUNC_COMPLETION = new Command("PostFunctionCompletion", "monkeyc.functionCompletion");
    }

    /**
     * The parser must already hold the token stream of the document being completed.
     * getInsertRange and the annotation look-ahead read tokens from it directly.
     */
    public MonkeyCCompletionItemBuilder(MonkeyC2020Parser parser, CompletionBuilder.CompletionBuilderContext context)
    {
        super(parser, context);
        mTriggerCharacter = context.getTriggerCharacter();
    }

    @Override
    public CompletionList createCompletionList(TokenContextBuilder.TokenContext tokenCtx)
    {
        mTokenContext = tokenCtx;

        // A new core is built per request. IGNORED_TOKENS and ADD_SPACE_TOKENS come from the
        // superclass, and the last argument is left null.
        CodeCompletionCore core = new CodeCompletionCore(mParser, PREFERRED_RULES, IGNORED_TOKENS, RULE_STRINGS, ADD_SPACE_TOKENS, null);
        // Candidates are computed for the raw cursor token index, before any adjustment for a
        // separator.
        CodeCompletionCore.CandidatesCollection candidates = core.collectCandidates(tokenCtx.getIndex(), null);

        List<CompletionItem> result = new ArrayList<>();

        // Most targeted helpers search mNamespace, so a missing namespace sends several rules
        // straight to the all-symbols fallback or skips them.
        boolean hasNamespace = mNamespace != null;
        boolean success = false;

        Map<Integer, List<Integer>> rules = candidates.getRules();

        // allow the colon character to function as a trigger for annotations
        if ((mTriggerCharacter != null) && mTriggerCharacter.equals(":"))
        {
            if (!rules.containsKey(20) && !rules.containsKey(99))
            {
                // Returning null rather than an empty list means the ":" keystroke produces no
                // completion response outside annotation contexts.
                return null;
            }
        }

        int tokenIndex = tokenCtx.getIndex();

        // if the current token index is a separator, adjust the index to the last token
        if (tokenCtx.isAfterSeparator())
        {
            // After a separator, the scope is looked up from the preceding token so that the
            // enclosing class, function and locals are the ones before the cursor.
            tokenIndex--;
        }

        Set<Integer> visitedRules = candidates.getVisitedRules();
        // info may be null, so later branches check it before using it; addKeywordTokens then
        // treats the scope as a module outside any loop or function.
        ScopeInfo info = getScopeInfo(tokenIndex);

        String visibilityModifiers = null;

        // The modifier text is only read when rule 17 was visited, so addKeywordTokens gets null,
        // and filters no modifiers, anywhere else.
        if (visitedRules.contains(17))
        {
            visibilityModifiers = candidates.getRuleStrings().get(23);
        }

        addKeywordTokens(result, candidates.getTokens().keySet(), info, visibilityModifiers);

        // type is declared outside the loop and is never reset. Once rule 25 or 67 sets it, later
        // rules in the same request that reach the module-id lookup keep that value.
        CompletionType type = null;
        for (Integer ruleIndex : rules.keySet())
        {
            switch (ruleIndex)
            {
            // Rule 11 breaks out of the switch and so reaches the module-id lookup below as a
            // concrete type.
            case 11:
                break;
            case 14:
                if (hasNamespace)
                {
                    addInterfaceVariables(result);
                }
                // A continue skips the shared module-id lookup after the switch; only rules 11, 25
                // and 67 break to reach it.
                continue;
            case 20:
            {
                // Annotation names already written are collected so they are not offered again.
                // For example, rule text "(:debug :glance)" gives {"debug", "glance"}.
                Set<String> usedAnnotations = new HashSet<>();
                String annotations = candidates.getRuleStrings().get(18);
                if (annotations != null)
                {
                    Pattern p = Pattern.compile(":(\\w+)");
                    Matcher m = p.matcher(annotations);

                    while (m.find())
                    {
                        usedAnnotations.add(m.group(1));
                    }
                }

                // The raw cursor index is passed, not the adjusted tokenIndex, because the
                // annotation look-ahead starts scanning from the token after the cursor.
                addAnnotationCompletionItems(result, usedAnnotations, tokenCtx.getIndex(), visitedRules);
                continue;
            }
            // Rule 25 sets EXTENDS and then falls into the rule 67 branch, where EXCEPTION is only
            // used if no type was set yet.
            case 25:
                type = CompletionType.EXTENDS;
                // fall through
            case 67:
                if (type == null)
                {
                    type = CompletionType.EXCEPTION;
                }
                break;
            case 30:
                if (hasNamespace)
                {
                    // When rule 13 was visited, the names of public functions from every class are
                    // offered instead of override templates.
                    if (visitedRules.contains(13))
                    {
                        addInterfaceFunctions(result);
                        continue;
                    }

                    // Override templates are only built when the scope is a class, because
                    // addFunctionSuggestions walks the superclass chain of the scope.
                    if (info.inClass())
                    {
                        addFunctionSuggestions(result, info);
                    }
                }
                continue;
            case 38:
                success = false;

                // The rule text is the partial import or using path. When it cannot be resolved to
                // a module, every known symbol is offered.
                if (hasNamespace)
                {
                    String text = candidates.getRuleStrings().get(ruleIndex);
                    success = addImportUsingCompletionItems(result, info, text);
                }

                if (!success)
                {
                    addAllSymbols(result);
                }
                continue;
            case 99:
                addAllSymbols(result);
                continue;
            case 102:
                // primary completion is only used if nothing else is possible,
                // this prevents suggesting module completions in an expression.
                if ((rules.size() != 1) || (info == null))
                {
                    continue;
                }

                success = false;

                if (hasNamespace)
                {
                    // The scope reports which rule holds the expression being completed. That
                    // rule's text is used, and statement text from rule 81 is the fallback when it
                    // is missing.
                    Integer completionRule = info.getCompletionRule();
                    String text = null;

                    if (completionRule == null)
                    {
                        // if the rule was not set but we are in a primary, then assume we are in an expressionless statement.
                        if (visitedRules.contains(81))
                        {
                            text = candidates.getRuleStrings().get(81);
                        }
                    }
                    else
                    {
                        text = candidates.getRuleStrings().get(completionRule);

                        // if the text was not found, handle it like a statement
                        if ((text == null) && (completionRule.intValue() != 81))
                        {
                            text = candidates.getRuleStrings().get(81);
                        }
                    }

                    // If the namespace is missing, success stays false and the fallback below adds
                    // all symbols, which itself adds nothing without a namespace.
                    success = completeExpression(info, tokenIndex, result, text);
                }

                // no expression was determined, add everything
                if (!success)
                {
                    addAllSymbols(result);
                }
                continue;
            default:
                continue;
            }

            // Only rules 11, 25 and 67 get here. Rule 11 uses CONCRETE_TYPE unless an earlier rule
            // in this request already set the type.
            if (type == null)
            {
                type = CompletionType.CONCRETE_TYPE;
            }

            success = false;

            if (info != null)
            {
                // The rule's collected text, such as a partially typed qualified name, narrows the
                // lookup to the module it names.
                String text = candidates.getRuleStrings().get(ruleIndex);
                success = addModuleIdSuggestions(result, info, type, text);
            }

            if (!success)
            {
                addAllSymbols(result);
            }
        }

        // Every item that does not set its own text edit replaces the range of the token at the
        // cursor.
        CompletionItemDefaults defaults = new CompletionItemDefaults();
        defaults.setEditRange(Either.forLeft(tokenCtx.getRange()));

        // The list is marked complete, so the client can filter it as the user keeps typing
        // without sending a new request.
        CompletionList list = new CompletionList(false, result, defaults);
        return list;
    }

    /**
     * Chooses a lookup from the expression text. For example, "$." lists members of the global
     * module, "foo.bar." resolves the type of foo.bar and lists its members, and text without a
     * trailing dot (or null text) lists every identifier visible in the scope. It returns whether
     * anything was added.
     */
    private boolean completeExpression(ScopeInfo info, int tokenIndex, List<CompletionItem> result, String id)
    {
        boolean success = false;

        if ((id != null) && id.endsWith("."))
        {
            if (id.equals("$."))
            {
                success = addModuleIdSuggestions(result, info, CompletionType.PRIMARY, id);
            }
            else
            {
                success = addExpressionSuggestions(result, info, id, tokenIndex);
            }
        }
        else
        {
            success = addModuleIdSuggestions(result, info, CompletionType.PRIMARY, null);
        }

        return success;
    }

    /**
     * Adds one keyword item per candidate token and, where the snippet table has an entry, the
     * matching snippet. Keywords that make no sense at the cursor are filtered out.
     */
    private void addKeywordTokens(List<CompletionItem> result, Set<Integer> tokens, ScopeInfo info, String visibilityModifiers)
    {
        boolean hasVisibility = false;
        boolean hasStatic = false;

        // This is NOT a list of tokens, this is a string that includes the modifier
        // text just to the left of the completion. We are just checking for values anywhere in this string.
        if (visibilityModifiers != null)
        {
            if (visibilityModifiers.contains(")"))
            {
                // Only text after the last ")" counts, so modifiers inside an annotation list
                // before it are ignored. For example, "(:debug) public static" is reduced to "
                // public static".
                visibilityModifiers = visibilityModifiers.substring(visibilityModifiers.lastIndexOf(")") + 1);
            }

            // With " public static", hasStatic becomes true, and because the text is not exactly
            // "static" hasVisibility is also true. A plain "private" sets only hasVisibility.
            if (visibilityModifiers.contains("static"))
            {
                hasStatic = true;
                if (!visibilityModifiers.equals("static"))
                {
                    hasVisibility = true;
                }
            }
            else if (!visibilityModifiers.isEmpty())
            {
                hasVisibility = true;
            }
        }

        for (Integer tokenIndex : tokens)
        {
            // Negative types are not real keywords; ANTLR uses -1 for end of file.
            if (tokenIndex < 0)
            {
                continue;
            }

            // only show continue and break keywords if we are in a loop
            if ((tokenIndex == 65 || tokenIndex == 66) && ((info == null) || (!info.inLoop())))
            {
                continue;
            }

            // static
            if (hasStatic && (tokenIndex == 47))
            {
                continue;
            }

            // visibility keywords
            if (hasVisibility &&
                    ((tokenIndex == 44) || (tokenIndex == 45) ||
                            (tokenIndex == 43) || (tokenIndex == 46)))
            {
                continue;
            }

            // Keyword display names in the ANTLR vocabulary are quoted literals, so the first and
            // last characters are removed to get the bare word.
            String displayName = MonkeyC2020Parser.VOCABULARY.getDisplayName(tokenIndex);
            displayName = displayName.substring(1, displayName.length() - 1); // remove single quotes

            // The plain keyword is always added before any snippet for it, so the user sees both
            // the word and its templates.
            CompletionItem item = createCompletionItem(displayName);
            item.setKind(CompletionItemKind.Keyword);
            result.add(item);

            // no variable declaration snippets inside functions
            if ((tokenIndex == 50) && ((info == null) || (info.getFunctionName() != null)))
            {
                continue;
            }

            if (!KEYWORD_SNIPPETS.containsKey(tokenIndex))
            {
                continue;
            }

            List<CompletionItem> items = KEYWORD_SNIPPETS.get(tokenIndex);

            // One-item lists are added even after a modifier was typed, unlike the location-based
            // lists below.
            if (items.size() == 1)
            {
                // if there is only one item here, then we don't care what scope we are in
                result.add(items.get(0));
                continue;
            }

            // location based snippets are skipped once a modifier was typed
            if (hasStatic || hasVisibility)
            {
                continue;
            }

            // check snippets data for location to know what item to show
            boolean inClass = false;
            boolean inInterface = false;
            // With no scope information, the cursor is assumed to be at module level, so MODULE
            // variants are chosen.
            boolean inModule = true;

            if (info != null)
            {
                inClass = info.inClass();
                inInterface = info.inInterface();
                inModule = !inClass && !inInterface;
            }

            // Items without a location are all added; among located items, the loop stops at the
            // first one that matches the scope.
            for (CompletionItem keywordItem : items)
            {
                Object data = keywordItem.getData();

                if (data == null)
                {
                    // no location was specified, add unconditionally
                    result.add(keywordItem);
                    continue;
                }

                // add snippet only if we are in the specified location
                if ((inClass && data.equals(SnippetLocation.CLASS)) || (inInterface && data.equals(SnippetLocation.INTERFACE)) ||
                        (inModule && data.equals(SnippetLocation.MODULE)))
                {
                    result.add(keywordItem);

                    // there should be only one per list for anything with multiple
                    break;
                }
            }
        }
    }

    /**
     * Offers override templates for the class at the cursor. It walks up the superclass chain and
     * adds an item for each non-private function other than initialize, so a function defined at
     * several levels gives one item per level. The walk ends when a superclass cannot be found as
     * a class, or after processing the class whose superclass id is OBJECT.
     */
    private void addFunctionSuggestions(List<CompletionItem> result, ScopeInfo info)
    {
        // Computed once and shared by every item, because it depends only on the cursor line.
        Range insertRange = getInsertRange(mTokenContext);

        // get imports list -- these aren't resolved in overrideable functions
        Set<NamespaceId> imports = info.getImportdefs();

        // get using alias map -- these aren't resolved in overrideable functions
        Map<String, NamespaceId> usingAliases = info.getUsingAliasMap();

        NamespaceId classId = info.getId();
        // If the scope id does not resolve to a class, no items are added.
        Type type = mNamespace.find(classId);
        if (type instanceof Classdef)
        {
            Classdef curParent = (Classdef)type;

            while (true)
            {
                NamespaceId curId = curParent.getSuperClass();
                // The superclass is looked up by id each time; a missing or non-class entry ends
                // the walk without an error.
                Type curType = mNamespace.find(curParent.getSuperClass());
                if (!(curType instanceof Classdef))
                {
                    break;
                }

                curParent = (Classdef)curType;

                for (Functiondef func : curParent.getMemberFunctions())
                {
                    // can't override private functions or the initializer
                    if ((func.getVisibility() == Valuedef.Visibility.PRIVATE) || func.getFunction().getFunctionName().equals("initialize"))
                    {
                        continue;
                    }

                    String signature = func.getMonkeyCSignature();

                    // remove imports and using aliases from the signature that was generated
                    signature = processSignature(signature, imports, usingAliases);

                    // strip off function keywords
                    String toInsert = signature.substring(9) + " ";

                    String name = func.getFunction().getFunctionName();
                    // The snippet form inserts the signature followed by an empty body with the
                    // final cursor inside it.
                    CompletionItem item = createSnippetCompletionItem(name, null, "```monkeyc\n" + signature + " {\n\n}\n```", toInsert + "{\n\t${0}\n}");

                    item.setDetail("Override '" + func.getId().toString() + "' function");

                    // When the line already has an opening brace after the cursor, the edit
                    // replaces only the text up to that brace with the signature, so a second body
                    // is not inserted.
                    if (insertRange != null)
                    {
                        TextEdit edit = new TextEdit(insertRange, toInsert);

                        item.setTextEdit(Either.forLeft(edit));
                    }

                    result.add(item);
                }

                // The check uses the id read before moving up, so the functions of the class whose
                // superclass is OBJECT are processed before the walk stops.
                if (curId.equals(NamespaceId.OBJECT))
                {
                    // we are done
                    break;
                }
            }
        }
    }

    /**
     * Scans forward from the cursor token on the cursor line and returns a range from the token
     * start to the first opening brace. It returns null if the line or the token stream ends
     * first.
     */
    private Range getInsertRange(TokenContextBuilder.TokenContext tokenCtx)
    {
        int index = tokenCtx.getIndex();
        TokenStream stream = mParser.getInputStream();
        Range tokenRange = tokenCtx.getRange();
        Position tokenStart = tokenRange.getStart();
        int curLine = tokenStart.getLine() + 1;
        Range insertRange = null;

        for (; index < stream.size(); index++)
        {
            Token t = stream.get(index);

            if (t.getLine() != curLine)
            {
                break;
            }

            // opening curly brace
            if (t.getType() == 84)
            {
                int endChar = t.getCharPositionInLine();
                insertRange = new Range(tokenStart, new Position(tokenStart.getLine(), endChar));
                break;
            }
        }

        return insertRange;
    }

    /**
     * Fallback used when no targeted lookup succeeds; it adds nothing when there is no namespace.
     */
    private void addAllSymbols(List<CompletionItem> result)
    {
        if (mNamespace != null)
        {
            for (String symbol : mNamespace.getAllSymbols())
            {
                result.add(createCompletionItem(symbol));
            }
        }
    }

    /**
     * Resolves the type of the expression before the trailing dot, lists its members, and returns
     * true only when at least one member was found. A null type result or any exception (which is
     * logged) returns false, so the caller falls back to all symbols.
     */
    private boolean addExpressionSuggestions(List<CompletionItem> results, ScopeInfo info, String completionText, int tokenIndex)
    {
        try
        {
            ParserRuleContext completionCtx = info.getCompletionCtx(tokenIndex, true);
            MonkeyCCompletionBuilder.ExpressionTypeResult res = getExpressionType(info, completionCtx, completionText, tokenIndex);

            Map<String, LSSymbolFinder.CompletionInfo> symbols;

            if (res == null)
            {
                return false;
            }

            Type resultType = res.getType();
            // A result that is not an object instance is treated as static access, for example a
            // class or module name rather than an instance of it.
            boolean isStatic = !res.getTypeChecker().isObject(res.getRegister());

            // If the symbol type is Moduledef, we know this is a module static so use member variable result
            if (isStatic && resultType instanceof Moduledef)
            {
                // For a module reached statically, the symbol finder is asked for the module's
                // members by its id string.
                symbols = res.getSymbolFinder().findSymbols(resultType.getId().toString());
            }
            else
            {
                symbols = getSuggestionsForType(resultType, isStatic);
            }

            addSymbolSuggestions(results, symbols);

            return !symbols.isEmpty();
        }
        catch (Exception ex)
        {
            LSClientLogger.getInstance().logInfoMessage("Unexpected exception while generating expression suggestions: " + ex.getMessage());
            return false;
        }
    }

    /**
     * Gathers member names for every concrete type in t and merges them with the names found by a
     * symbol finder. Module types are added through the finder, interface members directly
     * (functions record whether they take arguments), and Any adds every namespace symbol with
     * null info.
     */
    private Map<String, LSSymbolFinder.CompletionInfo> getSuggestionsForType(Type t, boolean isStatic)
    {
        Map<String, LSSymbolFinder.CompletionInfo> result = new HashMap<>();
        LSSymbolFinder finder = createLSSymbolFinder(null, CompletionType.PRIMARY, null, isStatic);

        for (Type type : expandType(t))
        {
            if (type instanceof Moduledef)
            {
                finder.addMemberTypesSuper(type.getId());
            }
            else if (type instanceof InterfaceType)
            {
                for (Map.Entry<String, Valuedef> e : ((InterfaceType)type).getMembers().entrySet())
                {
                    LSSymbolFinder.CompletionInfo info;
                    Valuedef value = e.getValue();
                    if (value instanceof Functiondef)
                    {
                        boolean hasParams = !((Functiondef)value).getArguments().isEmpty();
                        info = new LSSymbolFinder.CompletionInfo(CompletionItemKind.Function, hasParams);
                    }
                    else
                    {
                        info = LSSymbolFinder.COMPLETION_INFO_VARIABLE;
                    }
                    result.put(e.getKey(), info);
                }
            }
            else if (type instanceof Any)
            {
                // A null info makes addSymbolSuggestions add a plain label with no kind or suffix.
                for (String symbol : mNamespace.getAllSymbols())
                {
                    result.put(symbol, null); // null is used as an indication this is any value
                }
                // Once Any is seen, the remaining types are skipped because every symbol is
                // already present; the finder's symbols are still merged below.
                break;
            }
            else
            {
                LSClientLogger.getInstance().logInfoMessage("Unexpected type found when creation suggestions: " + type.getClass().getSimpleName());
            }
        }

        Map<String, LSSymbolFinder.CompletionInfo> symbols = finder.getSymbols();
        result.putAll(symbols);
        return result;
    }

    /**
     * Flattens a type into the set of types whose members can be listed. Unions are split,
     * declarations, enums and typedefs are unwrapped recursively, and containers and callbacks are
     * mapped to their built-in classes. For example, a union of a variable typed as a tuple and
     * Any gives the ARRAY class plus Any. Types matching no branch are dropped.
     */
    private Set<Type> expandType(Type type)
    {
        Set<Type> allTypes = new HashSet<>();
        if (type instanceof PolyType)
        {
            allTypes.addAll(((PolyType)type).getAllTypes());
        }
        else
        {
            allTypes.add(type);
        }

        Set<Type> types = new HashSet<>();
        for (Type aType : allTypes)
        {
            if (aType instanceof Moduledef)
            {
                types.add(aType);
            }
            else if (aType instanceof Enumdef)
            {
                types.addAll(expandType(((Enumdef)aType).getType()));
            }
            else if (aType instanceof EnumValueType)
            {
                types.addAll(expandType(((EnumValueType)aType).getValueType()));
            }
            else if (aType instanceof EnumType)
            {
                types.addAll(expandType(((EnumType)aType).getValueType()));
            }
            else if (aType instanceof Functiondef)
            {
                types.addAll(expandType(((Functiondef)aType).getReturnType()));
            }
            else if (aType instanceof Variabledef)
            {
                types.addAll(expandType(((Variabledef)aType).getType()));
            }
            else if (aType instanceof ObjectInstance)
            {
                // An instance is replaced by its class definition so that the class's members are
                // listed.
                types.add(mNamespace.find(aType.getId()));
            }
            else if (aType instanceof TupleType)
            {
                types.add(mNamespace.find(NamespaceId.ARRAY));
            }
            else if (aType instanceof DictionaryType)
            {
                types.add(mNamespace.find(NamespaceId.DICTIONARY));
            }
            else if (aType instanceof CollectionType)
            {
                types.add(mNamespace.find(((CollectionType)aType).getCollectionTypeId()));
            }
            else if (aType instanceof CallbackType)
            {
                types.add(mNamespace.find(NamespaceId.METHOD));
            }
            else if (aType instanceof InterfaceType)
            {
                types.add(aType);
            }
            else if (aType instanceof WeakReferenceType)
            {
                types.add(mNamespace.find(NamespaceId.WEAKREFERENCE));
            }
            else if (aType instanceof Typedef)
            {
                types.addAll(expandType(((Typedef)aType).getType()));
            }
            else if (aType instanceof Any)
            {
                types.add(aType);
            }
        }
        return types;
    }

    /**
     * Lists symbols visible from the scope, optionally under the qualifier in id, and returns true
     * only when something was added. A null id lists every visible name (plus locals for PRIMARY),
     * an id starting with "$" lists members of that global path, and any other id is resolved
     * relative to the scope.
     */
    private boolean addModuleIdSuggestions(List<CompletionItem> result, ScopeInfo scopeInfo, CompletionType type, String id)
    {
        NamespaceId scopeId = scopeInfo.getId();

        // remove the last element of the scope ID for classes to ensure we
        // don't allow any inherited subclasses
        if ((type == CompletionType.EXTENDS) && !scopeId.equals(NamespaceId.GLOBALS))
        {
            // At global scope there is no parent, so the global id is kept as it is.
            scopeId = scopeId.getParent();
        }

        Map<String, LSSymbolFinder.CompletionInfo> foundSymbols = null;
        LSSymbolFinder finder = createLSSymbolFinder(scopeInfo, type, scopeId);

        if (id == null)
        {
            foundSymbols = finder.findSymbols(null);

            // add scope local variables
            if (type == CompletionType.PRIMARY)
            {
                // Locals are only added for expressions, because other rules complete type or
                // module names that locals cannot be.
                Set<String> locals = scopeInfo.getLocals();

                for (String local : locals)
                {
                    foundSymbols.put(local, LSSymbolFinder.COMPLETION_INFO_VARIABLE);
                }
            }
        }
        else if (id.startsWith("$"))
        {
            if (id.endsWith("."))
            {
                // The trailing dot is removed before parsing, so "$.Foo." becomes "$.Foo".
                id = id.substring(0, id.length() - 1);
            }

            finder.addMemberTypes(NamespaceId.parse(id), false);
            foundSymbols = finder.getSymbols();
        }
        else
        {
            if (id.endsWith("."))
            {
                if (id.startsWith("me."))
                {
                    // "me" is rewritten to "self" before the dot is removed. For example, "me."
                    // becomes "self." and then "self", and "me.x." becomes "self.x".
                    id = "self" + id.substring("me".length());
                }
                id = id.substring(0, id.length() - 1);
            }
            else if (id.endsWith(" "))
            {
                // Text ending in a space has no qualifier, so it is treated like a null id and
                // everything visible is listed.
                id = null;
            }

            foundSymbols = finder.findSymbols(id);
        }

        if ((foundSymbols != null) && !foundSymbols.isEmpty())
        {
            addSymbolSuggestions(result, foundSymbols);

            return true;
        }

        return false;
    }

    /**
     * Turns found symbols into items and decides what to append from the text right after the
     * cursor. Modules get "." and a command to reopen suggestions unless a "." already follows,
     * and functions get "()" unless a "(" already follows.
     */
    private void addSymbolSuggestions(List<CompletionItem> results, Map<String, LSSymbolFinder.CompletionInfo> foundSymbols)
    {
        String afterText = mTokenContext.getTextAfter();

        boolean followedByPeriod = false;
        boolean followedByParen = false;

        if (afterText != null)
        {
            followedByPeriod = afterText.equals(".");
            followedByParen = afterText.equals("(");
        }

        for (Map.Entry<String, LSSymbolFinder.CompletionInfo> entry : foundSymbols.entrySet())
        {
            LSSymbolFinder.CompletionInfo info = entry.getValue();
            // Symbols added for an Any type carry null info, so they get no kind and take the
            // plain-label branch.
            CompletionItemKind type = (info != null) ? info.getKind() : null;
            CompletionItem item;

            if ((type == CompletionItemKind.Module) && !followedByPeriod)
            {
                item = createCompletionItem(entry.getKey(), ".");
                item.setCommand(COMMAND_TRIGGER_SUGGEST);
            }
            else if ((type == CompletionItemKind.Function) && !followedByParen)
            {
                item = createCompletionItem(entry.getKey(), FUNCTION_SUFFIX);

                // Functions with parameters also get the post-completion command so the client can
                // act on the inserted call.
                if (info.hasParams())
                {
                    item.setCommand(COMMAND_POST_FUNC_COMPLETION);
                }
            }
            else
            {
                item = createCompletionItem(entry.getKey());
            }

            item.setKind(type);
            results.add(item);
        }
    }

    /**
     * Completes import and using paths. With no text yet, it offers "$", each using alias and the
     * global module's children. Otherwise it resolves the text before the last dot from the
     * current scope and lists that module's children. It returns false when the path does not
     * resolve to a module.
     */
    private boolean addImportUsingCompletionItems(List<CompletionItem> result, ScopeInfo info, String curId)
    {
        // Shared with addSubModuleCompletionItems so that a child module whose name equals an
        // alias, or "$", is not listed twice.
        Set<String> suggestions = new HashSet<>();

        Map<String, NamespaceId> usingMap = new HashMap<>();
        Set<NamespaceId> importMap = new HashSet<>();

        if (info != null)
        {
            usingMap = info.getUsingAliasMap();
            importMap = info.getImportdefs();
        }

        NamespaceId id;

        if (curId == null)
        {
            id = NamespaceId.GLOBALS;

            suggestions.add("$");
            CompletionItem item = createCompletionItem("$");
            item.setKind(CompletionItemKind.Module);
            result.add(item);

            for (String alias : usingMap.keySet())
            {
                if (!suggestions.contains(alias))
                {
                    suggestions.add(alias);
                    item = createCompletionItem(alias);
                    item.setKind(CompletionItemKind.Module);
                    result.add(item);
                }
            }
        }
        else
        {
            Namespace namespace = mNamespace;
            NamespaceBuilder builder = mWorkspaceContext.getNamespaceBuilder();

            if (namespace == null)
            {
                namespace = new Namespace();
            }

            if (builder == null)
            {
                // this is only necessary to initialize the LSSymbolFinder
                CompilerContext ctx = new Compiler2Context(Compiler2.BuildType.LANGUAGE_SERVER, null);
                builder = new NamespaceBuilder(ctx, null, null);
            }

            NamespaceId scopeId = info.getId();
            // Only the already-completed part of the path is resolved; for example, "A.B." becomes
            // "A.B".
            curId = curId.substring(0, curId.lastIndexOf("."));
            LSSymbolFinder finder = new LSSymbolFinder(namespace, builder, usingMap, importMap, mDeviceVersion, mSupportedAPIAnnotations);
            id = finder.find(scopeId, curId, null);
        }

        // A lookup that finds no module makes addSubModuleCompletionItems return false.
        Type module = mNamespace.find(id);
        return addSubModuleCompletionItems(module, suggestions, result);
    }

    /**
     * Adds the last name of each child that is a module but not a class, skipping names already in
     * suggestions. It returns true for any module, even one with no such children.
     */
    private boolean addSubModuleCompletionItems(Type type, Set<String> suggestions, List<CompletionItem> result)
    {
        if (type instanceof Moduledef)
        {
            for (Moduledef moduledef : ((Moduledef)type).getChildren())
            {
                if (!(moduledef instanceof Classdef))
                {
                    String module = moduledef.getId().getLastModule();

                    if (!suggestions.contains(module))
                    {
                        suggestions.add(module);

                        CompletionItem item = createCompletionItem(module);
                        item.setKind(CompletionItemKind.Module);
                        result.add(item);
                    }
                }
            }

            return true;
        }

        return false;
    }

    /**
     * Offers the public member variables of every class in the namespace, deduplicated by their
     * last name. The first class that declares a name decides whether it is shown.
     */
    private void addInterfaceVariables(List<CompletionItem> result)
    {
        Set<String> added = new HashSet<>();

        boolean inToybox = false;

        for (Classdef classdef : mNamespace.getClasses())
        {
            // Recomputed for each class; classes under TOYBOX use the deprecation and
            // SDK-exclusion checks, and all others use suggestCompletion.
            inToybox = classdef.getId().startsWith(NamespaceId.TOYBOX);

            for (Variabledef vardef : classdef.getMemberVariables(mNamespace, false))
            {
                if (vardef.getVisibility() == Valuedef.Visibility.PUBLIC)
                {
                    Properties props = vardef.getProperties();

                    // toybox members are suggested unless deprecated or excluded for the device
                    if (inToybox)
                    {
                        if (PropertiesHandler.isDeprecated(props) || PropertiesHandler.isSdkExcluded(props, mDeviceVersion, mSupportedAPIAnnotations))
                        {
                            continue;
                        }
                    }
                    // if we are not in the toybox, only give suggestions for things that are not excluded
                    else if (!PropertiesHandler.suggestCompletion(props))
                    {
                        continue;
                    }

                    String label = vardef.getId().getLastModule();

                    // Set.add returns false for a name already seen, so each variable name is
                    // offered once even when several classes declare it.
                    if (!added.add(label))
                    {
                        continue;
                    }

                    CompletionItem item = createCompletionItem(label);
                    item.setKind(CompletionItemKind.Variable);

                    result.add(item);
                }
            }
        }
    }

    /**
     * Mirrors addInterfaceVariables for public member functions, tagging each item as a function;
     * names are deduplicated across all classes.
     */
    private void addInterfaceFunctions(List<CompletionItem> result)
    {
        Set<String> added = new HashSet<>();

        boolean inToybox = false;

        for (Classdef classdef : mNamespace.getClasses())
        {
            inToybox = classdef.getId().startsWith(NamespaceId.TOYBOX);

            for (Functiondef func : classdef.getMemberFunctions(mNamespace))
            {
                if (func.getVisibility() == Valuedef.Visibility.PUBLIC)
                {
                    Properties props = func.getProperties();

                    // toybox members are suggested unless deprecated or excluded for the device
                    if (inToybox)
                    {
                        if (PropertiesHandler.isDeprecated(props) || PropertiesHandler.isSdkExcluded(props, mDeviceVersion, mSupportedAPIAnnotations))
                        {
                            continue;
                        }
                    }
                    // if we are not in the toybox, only give suggestions for things that are not excluded
                    else if (!PropertiesHandler.suggestCompletion(props))
                    {
                        continue;
                    }

                    String label = func.getId().getLastModule();

                    if (!added.add(label))
                    {
                        continue;
                    }

                    CompletionItem item = createCompletionItem(label);
                    item.setKind(CompletionItemKind.Function);
                    result.add(item);
                }
            }
        }
    }

    /**
     * Adds annotation names not yet written. It looks at the declaration after the annotation to
     * decide whether test and extendedCode apply, then lets the superclass add its own names while
     * skipping everything already in the set.
     */
    private void addAnnotationCompletionItems(List<CompletionItem> result, Set<String> addedAnnotations, int tokenIndex, Set<Integer> visitedRules)
    {
        List<Compiler2.ApplicationScope> disabledScopes = mWorkspaceContext.getDisabledAppScopes();

        // background is only offered when the workspace supports it and that scope is not
        // disabled; glance only needs its scope to be enabled.
        if (mWorkspaceContext.isBackgroundSupported() && !disabledScopes.contains(Compiler2.ApplicationScope.BACKGROUND) && !addedAnnotations.contains("background"))
        {
            result.add(createCompletionItem("background"));
            addedAnnotations.add("background");
        }

        if (!disabledScopes.contains(Compiler2.ApplicationScope.GLANCE) && !addedAnnotations.contains("glance"))
        {
            result.add(createCompletionItem("glance"));
            addedAnnotations.add("glance");
        }

        if (!addedAnnotations.contains("debug"))
        {
            result.add(createCompletionItem("debug"));
            addedAnnotations.add("debug");
        }

        if (!addedAnnotations.contains("release"))
        {
            result.add(createCompletionItem("release"));
            addedAnnotations.add("release");
        }

        boolean isModule = true;
        boolean isFunction = true;

        // When rule 26 was visited, neither test nor extendedCode is offered. Otherwise the tokens
        // after the cursor are scanned to find what kind of declaration is being annotated.
        if (!visitedRules.contains(26))
        {
            TokenStream stream = mParser.getInputStream();
            int i = tokenIndex + 1;

            // look ahead at the declaration that follows the annotation
            for (; i < stream.size(); i++)
            {
                Token token = stream.get(i);

                // Tokens on channel 1 are hidden and do not end the look-ahead.
                if (token.getChannel() == 1) // skip hidden channel
                {
                    continue;
                }

                int type = token.getType();

                // module or class
                if ((type == 32) || (type == 31))
                {
                    isFunction = false;
                    break;
                }

                // function
                if (type == 52)
                {
                    isModule = false;
                    break;
                }

                // enum, var, const or typedef
                if ((type == 51) || (type == 50) || (type == 48) || (type == 38))
                {
                    isModule = false;
                    isFunction = false;
                    break;
                }

                // This token type makes the scan skip the next token as well as itself, because
                // the loop also increments i.
                if (type == 90)
                {
                    i++;
                }
                else if ((type != 47) && (type != 49) && (type != 43) &&
                        (type != 45) && (type != 44) && (type != 46) &&
                        (type != 87) && (type != 88))
                {
                    break;
                }
            }
        }
        else
        {
            isModule = false;
            isFunction = false;
        }

        // test is only offered before a function. extendedCode is offered before a module, class
        // or function, but not before an enum, var, const or typedef.
        if (isFunction && !addedAnnotations.contains("test"))
        {
            result.add(createCompletionItem("test"));
        }

        if ((isModule || isFunction) && !addedAnnotations.contains("extendedCode"))
        {
            result.add(createCompletionItem("extendedCode"));
        }

        // Both names are marked as used whether or not they were added, so the superclass call
        // never offers them.
        addedAnnotations.add("test");
        addedAnnotations.add("extendedCode");

        // The superclass receives an empty prefix and the set of names to skip.
        super.addAnnotationCompletionItems(result, "", addedAnnotations);
    }
}
