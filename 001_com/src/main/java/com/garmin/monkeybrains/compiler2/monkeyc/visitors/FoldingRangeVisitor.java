/*
 * Computes editor folding ranges for one source file from its token list and parse tree. The
 * constructor splits the raw bytes into text lines and scans the tokens for ranges that span
 * lines, searching the text for where each ends. The visit methods then add a range for each
 * bracket, brace or angle pair in the tree, plus "imports" ranges over runs of consecutive import
 * and using declarations. Every tree range goes through addFoldingRange, which drops pairs on a
 * single line. When the client folds only whole lines, addFoldingRange also uses mEndLines to keep
 * one range's last line from being another's first. Results accumulate in mFoldingRanges, read
 * through getFoldingRanges after the visit.
 */
package com.garmin.monkeybrains.compiler2.monkeyc.visitors;

import com.garmin.connectiq.common.antlr.monkeybrains.MonkeyC2020BaseVisitor;
import com.garmin.connectiq.common.antlr.monkeybrains.MonkeyC2020Parser;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.antlr.v4.runtime.Token;
import org.eclipse.lsp4j.FoldingRange;

public class FoldingRangeVisitor extends MonkeyC2020BaseVisitor<Void> {

    private final List<FoldingRange> mFoldingRanges = new ArrayList<>();
    private final String[] mFileLines;
    private final boolean mIsLineFoldingOnly;
    /**
     * Maps a 0-based end line to the tree ranges ending on it; ranges from the token scan are not
     * tracked here.
     */
    private final Map<Integer, List<FoldingRange>> mEndLines;
    private List<Token> mTokens;

    public FoldingRangeVisitor(List<Token> tokens, byte[] file, boolean isLineFoldingOnly) {
        // Break document into separate lines for comments
        Scanner scanner = new Scanner(new ByteArrayInputStream(file));
        List<String> fileChars = new ArrayList<>();
        // Scanner.nextLine drops line terminators, so index i of mFileLines is the text of token
        // line i + 1.
        while (scanner.hasNextLine()) {
            fileChars.add(scanner.nextLine());
        }
        mTokens = tokens;
        mFileLines = fileChars.toArray(new String[fileChars.size()]);
        mIsLineFoldingOnly = isLineFoldingOnly;
        mEndLines = new HashMap<>();
        // The token scan runs first, so its ranges come before any tree range in the result list.
        getLexerRuleFoldingRanges();
    }

    public List<FoldingRange> getFoldingRanges() {
        return mFoldingRanges;
    }

    /**
     * Add a new folding range from parse tokens
     * @param start Start token
     * @param end End token
     */
    private void addFoldingRange(Token start, Token end) {
        addFoldingRange(start, end, "region");
    }

    /**
     * Add a new folding range of the given kind
     * @param start Start token
     * @param end End token
     * @param kind Type of folding range
     */
    private void addFoldingRange(Token start, Token end, String kind) {
        // Token lines are 1-based, while folding ranges use 0-based lines.
        int startLine = start.getLine() - 1; // 0-indexed lines
        int endLine = end.getLine() - 1;
        // A pair whose start and end share a line produces no range.
        if (startLine != endLine) {
            if (mIsLineFoldingOnly) {

                // Fix duplicate end lines
                if (mEndLines.containsKey(startLine)) {
                    int newEnd = startLine - 1;
                    List<FoldingRange> list = mEndLines.remove(startLine);
                    List<FoldingRange> newList;
                    if (mEndLines.containsKey(newEnd)) {
                        newList = mEndLines.get(newEnd);
                    } else {
                        newList = new ArrayList<>();
                        mEndLines.put(newEnd, newList);
                    }
                    for (FoldingRange range : list) {
                        if (range.getStartLine() >= newEnd) {
                            mFoldingRanges.remove(range);
                        } else {
                            range.setEndLine(newEnd);
                            newList.add(range);
                        }
                    }
                }
            }
            FoldingRange range = new FoldingRange(startLine, endLine);
            // The start and end characters are the columns of the two delimiter tokens themselves.
            range.setStartCharacter(start.getCharPositionInLine());
            range.setEndCharacter(end.getCharPositionInLine());
            range.setKind(kind);
            mFoldingRanges.add(range);
            // Filed by end line so that a later range starting on this line can find it.
            if (mEndLines.containsKey(endLine)) {
                mEndLines.get(endLine).add(range);
            } else {
                List<FoldingRange> list = new ArrayList<>();
                list.add(range);
                mEndLines.put(endLine, list);
            }
        }
    }

    @Override
    public Void visitTupleType(MonkeyC2020Parser.TupleTypeContext ctx) {
        Token start = ctx.OPENBRACKET().getSymbol();
        Token end = ctx.CLOSEBRACKET().getSymbol();
        // Each visit adds its own pair and then descends, so nested pairs get their own ranges
        // too.
        addFoldingRange(start, end);
        visitChildren(ctx);
        return null;
    }

    @Override
    public Void visitCollectionType(MonkeyC2020Parser.CollectionTypeContext ctx) {
        Token start = ctx.LESSTHAN().getSymbol();
        Token end = ctx.GREATERTHAN().getSymbol();
        addFoldingRange(start, end);
        visitChildren(ctx);
        return null;
    }

    @Override
    public Void visitDictionaryType(MonkeyC2020Parser.DictionaryTypeContext ctx) {
        Token start = ctx.BEGIN().getSymbol();
        Token end = ctx.END().getSymbol();
        addFoldingRange(start, end);
        visitChildren(ctx);
        return null;
    }

    @Override
    public Void visitInterfaceType(MonkeyC2020Parser.InterfaceTypeContext ctx) {
        Token start = ctx.BEGIN().getSymbol();
        Token end = ctx.END().getSymbol();
        addFoldingRange(start, end);
        visitChildren(ctx);
        return null;
    }

    @Override
    public Void visitProgram(MonkeyC2020Parser.ProgramContext ctx) {
        // Top-level import runs are grouped here; each module groups its own in visitModuledef.
        addModuleImports(ctx.moduleDeclaration());
        visitChildren(ctx);
        return null;
    }

    @Override
    public Void visitModuledef(MonkeyC2020Parser.ModuledefContext ctx) {
        Token start = ctx.BEGIN().getSymbol();
        Token end = ctx.END().getSymbol();
        addFoldingRange(start, end);
        addModuleImports(ctx.moduleDeclaration());
        visitChildren(ctx);
        return null;
    }

    @Override
    public Void visitClassdef(MonkeyC2020Parser.ClassdefContext ctx) {
        Token start = ctx.BEGIN().getSymbol();
        Token end = ctx.END().getSymbol();
        addFoldingRange(start, end);
        Token importStart = null;
        Token importEnd = null;
        boolean isInImport = false;
        // Import and using declarations in the class body form runs that become "imports" ranges.
        // The first declaration of a run sets importStart, each later one moves importEnd to its
        // last token, and any other declaration closes the run. A run of just one declaration
        // leaves importEnd null and yields no range.
        for (int i = 0; i < ctx.classDeclaration().size(); i++) {
            MonkeyC2020Parser.ClassDeclarationContext declCtx = ctx.classDeclaration(i);
            if (declCtx.importdef() == null && declCtx.usingdef() == null) {
                if (isInImport && (importStart != null)) {
                    if (importEnd != null) {
                        addFoldingRange(importStart, importEnd, "imports");
                    }
                    importStart = null;
                    importEnd = null;
                    isInImport = false;
                }
            } else if (!isInImport) {
                importStart = declCtx.start;
                isInImport = true;
            } else {
                importEnd = declCtx.stop;
            }
        }
        // This closes a run that reaches the end of the class body.
        if (isInImport && importStart != null && importEnd != null) {
            addFoldingRange(importStart, importEnd, "imports");
        }
        visitChildren(ctx);
        return null;
    }

    @Override
    public Void visitEnumdef(MonkeyC2020Parser.EnumdefContext ctx) {
        Token start = ctx.BEGIN().getSymbol();
        Token end = ctx.END().getSymbol();
        addFoldingRange(start, end);
        visitChildren(ctx);
        return null;
    }

    @Override
    public Void visitSwitchStatement(MonkeyC2020Parser.SwitchStatementContext ctx) {
        Token start = ctx.BEGIN().getSymbol();
        Token end = ctx.END().getSymbol();
        addFoldingRange(start, end);
        visitChildren(ctx);
        return null;
    }

    @Override
    public Void visitCodeBlock(MonkeyC2020Parser.CodeBlockContext ctx) {
        Token start = ctx.BEGIN().getSymbol();
        Token end = ctx.END().getSymbol();
        addFoldingRange(start, end);
        visitChildren(ctx);
        return null;
    }

    @Override
    public Void visitLvalueExtension(MonkeyC2020Parser.LvalueExtensionContext ctx) {
        // Only the bracketed form of the extension folds.
        if (ctx.OPENBRACKET() != null) {
            Token start = ctx.OPENBRACKET().getSymbol();
            Token end = ctx.CLOSEBRACKET().getSymbol();
            addFoldingRange(start, end);
        }
        visitChildren(ctx);
        return null;
    }

    @Override
    public Void visitArrayAccess(MonkeyC2020Parser.ArrayAccessContext ctx) {
        Token start = ctx.OPENBRACKET().getSymbol();
        Token end = ctx.CLOSEBRACKET().getSymbol();
        addFoldingRange(start, end);
        visitChildren(ctx);
        return null;
    }

    @Override
    public Void visitCreation(MonkeyC2020Parser.CreationContext ctx) {
        if (ctx.OPENBRACKET() != null) {
            Token start = ctx.OPENBRACKET().getSymbol();
            Token end;
            // The closing token is either CLOSEBRACKET or CLOSEBRACKETB, whichever one the rule
            // matched.
            if (ctx.CLOSEBRACKET() != null) {
                end = ctx.CLOSEBRACKET().getSymbol();
            } else {
                end = ctx.CLOSEBRACKETB().getSymbol();
            }
            addFoldingRange(start, end);
        } else if (ctx.BEGIN() != null) {
            Token start = ctx.BEGIN().getSymbol();
            Token end = ctx.END().getSymbol();
            addFoldingRange(start, end);
        }
        visitChildren(ctx);
        return null;
    }

    @Override
    public Void visitSymbolrefIdArray(MonkeyC2020Parser.SymbolrefIdArrayContext ctx) {
        Token start = ctx.OPENBRACKET().getSymbol();
        Token end = ctx.CLOSEBRACKET().getSymbol();
        addFoldingRange(start, end);
        // Returns without visiting children, so nothing below this rule gets a range.
        return null;
    }

    /**
     * Parse tokens for rules that that were made as 'skip' (or 'pop') and thus are not in the parse tree for the compiler
     */
    private void getLexerRuleFoldingRanges() {
        // A null or empty token list adds no ranges.
        if (mTokens != null && mTokens.size() > 0) {

            for (Token token : mTokens) {
                int type = token.getType();
                if (type == 98) {
                    addLexerRange(token, "*/", "comment");
                } else if (type == 105) {
                    addLexerRange(token, "'", "region");
                } else if (type == 104) {
                    // Find start and end of string
                    int startLine = token.getLine() - 1;
                    int startPos = token.getCharPositionInLine();
                    int endLine = 0;
                    int endPos = 0;
                    // Matches an unescaped double quote: a non-backslash character, an even number
                    // of backslashes, then the quote. Any match from the token's column onward
                    // means the string closes on its own line, so no range is made.
                    String regex = "[^\\\\](\\\\\\\\)*\"";
                    Pattern p = Pattern.compile(regex);
                    Matcher m = p.matcher(mFileLines[startLine]);
                    if (m.find(startPos)) {
                        continue; // All on one line
                    }
                    for (int i = startLine + 1; i < mFileLines.length; i++) {
                        String line = mFileLines[i];
                        // On later lines the quote may also sit at the line start. A split with
                        // limit 2 cuts at the first match, and the end column is where the
                        // remainder begins. For example, for the line ab"; split[1] is ";", so
                        // endPos = 4 - 1 = 3, just past the quote.
                        String[] split = line.split("(^|[^\\\\])(\\\\\\\\)*\"", 2);
                        if (split.length > 1) {
                            endLine = i;
                            endPos = line.length() - split[1].length();
                            break;
                        }
                    }
                    // The range is added directly, without the single-line or end-line handling of
                    // addFoldingRange.
                    FoldingRange range = new FoldingRange(startLine, endLine);
                    range.setStartCharacter(startPos);
                    range.setEndCharacter(endPos);
                    range.setKind("region");
                    mFoldingRanges.add(range);
                }
            }

        }
    }

    /**
     * Look for the endStr in subsequent lines. End token is only needed if it is not on the same line. No nesting for
     * this type of token.
     * @param start Start token
     * @param endStr String to find the next line after start
     * @param kind Type of folding range
     */
    private void addLexerRange(Token start, String endStr, String kind) {
        int startLine = start.getLine() - 1;
        int startPos = start.getCharPositionInLine();
        int endLine = 0;
        int endPos = 0;
        String curLine = mFileLines[startLine];
        if (curLine.substring(startPos + endStr.length()).contains(endStr)) {
            return; // All on one line
        }
        for (int i = startLine + 1; i < mFileLines.length; i++) {
            curLine = mFileLines[i];
            if (curLine.contains(endStr)) {
                endLine = i;
                // Account for multi-character delimiters
                endPos = curLine.indexOf(endStr) + endStr.length();
                break;
            }
        }
        FoldingRange range = new FoldingRange(startLine, endLine);
        range.setStartCharacter(startPos);
        range.setEndCharacter(endPos);
        range.setKind(kind);
        mFoldingRanges.add(range);
    }

    /**
     * Combines consecutive lines with import statements at the beginning of a module.
     * @param declCtxs Module declaration list
     */
    private void addModuleImports(List<MonkeyC2020Parser.ModuleDeclarationContext> declCtxs) {
        // This uses the same run-grouping scheme as visitClassdef, applied to the declarations at
        // program or module level.
        Token importStart = null;
        Token importEnd = null;
        boolean isInImport = false;
        for (int i = 0; i < declCtxs.size(); i++) {
            MonkeyC2020Parser.ModuleDeclarationContext declCtx = declCtxs.get(i);
            if (declCtx.importdef() == null && declCtx.usingdef() == null) {
                if (isInImport && (importStart != null)) {
                    if (importEnd != null) {
                        addFoldingRange(importStart, importEnd, "imports");
                    }
                    importStart = null;
                    importEnd = null;
                    isInImport = false;
                }
            } else if (!isInImport) {
                importStart = declCtx.start;
                isInImport = true;
            } else {
                importEnd = declCtx.stop;
            }
        }
        if (isInImport && importStart != null && importEnd != null) {
            addFoldingRange(importStart, importEnd, "imports");
        }
    }
}
