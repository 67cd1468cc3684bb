/*
 * Computes editor folding ranges for an MSS source in two ways. The constructor scans the raw
 * token list for two token types, multi-line comments and strings, and uses the file's text lines
 * to find where each one ends. The visitor callbacks then add ranges between a style class's begin
 * and end tokens and between an array's brackets. Callers construct it with the file's tokens and
 * bytes, call visitTopLevel on the parse tree, then read getFoldingRanges. In that list the
 * token-scan ranges come first, followed by the tree ranges.
 */
package com.garmin.monkeybrains.mss;

import com.garmin.connectiq.common.antlr.mss.MssBaseVisitor;
import com.garmin.connectiq.common.antlr.mss.MssParser;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.antlr.v4.runtime.Token;
import org.eclipse.lsp4j.FoldingRange;

public class FoldingRangeVisitor extends MssBaseVisitor<Void> {

  /**
   * Shared output list, filled first by the constructor and then by visit calls, and returned live
   * by getFoldingRanges.
   */
  private final List<FoldingRange> mFoldingRanges = new ArrayList<>();
  /**
   * The source split by Scanner, which drops line terminators, so an index here is the same
   * 0-based line number the ranges use.
   */
  private final String[] mFileLines;
  private List<Token> mTokens;

  public FoldingRangeVisitor(List<Token> tokens, byte[] fileBytes) {
    Scanner scanner = new Scanner(new ByteArrayInputStream(fileBytes));

    List<String> lines = new ArrayList<>();
    while (scanner.hasNextLine()) {
      lines.add(scanner.nextLine());
    }

    mTokens = tokens;
    mFileLines = lines.toArray(new String[0]);

    // Token-based ranges are computed here, before any visit call, so they always come before the
    // tree ranges in the list.
    getLexerRuleFoldingRanges();
  }

  public List<FoldingRange> getFoldingRanges() {
    return mFoldingRanges;
  }

  private void addFoldingRange(Token startToken, Token endToken) {
    int start = startToken.getLine() - 1;
    int end = endToken.getLine() - 1;
    if (start != end) {
      FoldingRange range = new FoldingRange(start, end);
      range.setStartCharacter(startToken.getCharPositionInLine());
      range.setEndCharacter(endToken.getCharPositionInLine());
      range.setKind("region");
      mFoldingRanges.add(range);
    }
  }

  @Override
  public Void visitStyleClass(MssParser.StyleClassContext ctx) {
    Token begin = ctx.BEGIN().getSymbol();
    Token end = ctx.END().getSymbol();
    addFoldingRange(begin, end);
    // Continues into the children so that arrays nested inside a style class also fold.
    visitChildren(ctx);
    return null;
  }

  @Override
  public Void visitArray(MssParser.ArrayContext ctx) {
    Token begin = ctx.OPENBRACKET().getSymbol();
    Token end = ctx.CLOSEBRACKET().getSymbol();
    addFoldingRange(begin, end);
    visitChildren(ctx);
    return null;
  }

  /**
   * Walks every token and handles the two token types named in the case comments. A token of a
   * type with no case is skipped, and a null or empty token list adds nothing.
   */
  private void getLexerRuleFoldingRanges() {
    if (mTokens == null || mTokens.size() <= 0) {
      return;
    }
    for (Token tok : mTokens) {
      switch (tok.getType()) {
        // This is a multi-line comment
        case 85:
          //TODO handle  ///* comment
          int start_line = tok.getLine() - 1;
          int start_char = tok.getCharPositionInLine();
          int end_line = 0;
          int end_char = 0;
          String comment_end = "*/";
          // Check to see if comment ends on same line
          String multiStartString = this.mFileLines[start_line].substring(start_char + 2);
          if (multiStartString.contains(comment_end)) {
            // Comment begins and ends on same line, no foldable region
            break;
          } else {
            // Get end of multi-line comment
            for (int i = start_line + 1; i < this.mFileLines.length; i++) {
              if (this.mFileLines[i].contains(comment_end)) {
                end_line = i;
                end_char = this.mFileLines[i].indexOf(comment_end) + comment_end.length();
                break;
              }
            }
            // Make folding Range
            FoldingRange range = new FoldingRange(start_line, end_line);
            range.setStartCharacter(start_char);
            range.setEndCharacter(end_char);
            range.setKind("comment");
            this.mFoldingRanges.add(range);
          }
          break;
        // This is a multi-line string
        case 92:
          //TODO handle  "\\""
          start_line = tok.getLine() - 1;
          start_char = tok.getCharPositionInLine();
          end_line = 0;
          end_char = 0;
          // Check to see if string ends on same line
          String quotePattern = "[^\\\\](\\\\\\\\)*\"";
          Pattern p = Pattern.compile(quotePattern);
          Matcher m = p.matcher(this.mFileLines[start_line]);
          // The search starts at the token's own column, so the opening quote can satisfy the
          // non-backslash part, and "" counts as closed on the same line.
          if (m.find(start_char)) {
            // String begins and ends on same line, no foldable region
            break;
          } else {
            // Get end of multi-line string
            String str;
            String[] split;
            for (int i = start_line + 1; i < this.mFileLines.length; i++) {
              str = this.mFileLines[i];
              // With limit 2 this splits only at the first unescaped quote, and the end column
              // lands just after it: for ab" x the length is 5, split[1] is " x", so the column is
              // 3.
              split = str.split("(^|[^\\\\])(\\\\\\\\)*\"", 2);
              if (split.length > 1) {
                end_line = i;
                end_char = str.length() - split[1].length();
                break;
              }
            }
            // Make folding Range
            FoldingRange range = new FoldingRange(start_line, end_line);
            range.setStartCharacter(start_char);
            range.setEndCharacter(end_char);
            range.setKind("region");

            this.mFoldingRanges.add(range);
          }
          break;
        default:
          // skip
          break;
      }
    }
  }
}
