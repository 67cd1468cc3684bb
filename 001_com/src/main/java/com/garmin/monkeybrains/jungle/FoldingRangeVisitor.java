/*
 * Computes editor folding ranges for a Jungle file from its token list, raw bytes and parse tree.
 * The constructor splits the content into lines and at once scans the tokens for string literals
 * that run over several lines. Walking the parse tree afterwards adds ranges for multi-line
 * instructions, bracketed values and parenthesised lookups to the same list. Callers construct the
 * visitor, visit the tree, then read getFoldingRanges. Token lines are 1-based and are shifted to
 * zero-based, and spans that start and end on one line are dropped.
 */
package com.garmin.monkeybrains.jungle;

import com.garmin.connectiq.common.antlr.jungle.JungleBaseVisitor;
import com.garmin.connectiq.common.antlr.jungle.JungleParser;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Pattern;

import org.antlr.v4.runtime.Token;
import org.eclipse.lsp4j.FoldingRange;

public class FoldingRangeVisitor extends JungleBaseVisitor<Void> {
	private final List<FoldingRange> mFoldingRanges;
	private final String[] mFileLines;
	private List<Token> mTokens;

	public FoldingRangeVisitor(List<Token> tokens, byte[] content) {
		Scanner s = new Scanner(new ByteArrayInputStream(content));
		List<String> lines = new ArrayList<String>();
		while (s.hasNextLine()) {
			lines.add(s.nextLine());
		}

		mTokens = tokens;
		mFileLines = lines.toArray(new String[lines.size()]);
		mFoldingRanges = new ArrayList<FoldingRange>();
		// Runs before any visit call, so string ranges always come first in the list.
		getLexerRuleFoldingRanges();
	}

	public List<FoldingRange> getFoldingRanges() {
		return mFoldingRanges;
	}

	@Override
	public Void visitProgram(JungleParser.ProgramContext ctx) {
		super.visitProgram(ctx);
		return defaultResult();
	}

	@Override
	public Void visitInstruction(JungleParser.InstructionContext ctx) {
		if (ctx.rvalue() != null) {
			// Folds the whole assignment from its first token to the last token of its value, so a
			// value spread over lines collapses onto the instruction's first line.
			addFoldingRange(ctx.start, ctx.rvalue().stop);
		}

		visitChildren(ctx);
		return defaultResult();
	}

	@Override
	public Void visitProjectInstruction(JungleParser.ProjectInstructionContext ctx) {
		if (ctx.rvalue() != null) {
			addFoldingRange(ctx.start, ctx.rvalue().stop);
		} else if (ctx.typecheckValue() != null) {
			addFoldingRange(ctx.start, ctx.typecheckValue().stop);
		} else if (ctx.optimizationValue() != null) {
			addFoldingRange(ctx.start, ctx.optimizationValue().stop);
		}

		visitChildren(ctx);
		return defaultResult();
	}

	@Override
	public Void visitQualifierInstruction(JungleParser.QualifierInstructionContext ctx) {
		if (ctx.rvalue() != null) {
			addFoldingRange(ctx.start, ctx.rvalue().stop);
		} else if (ctx.annotationValue() != null) {
			addFoldingRange(ctx.start, ctx.annotationValue().stop);
		}

		visitChildren(ctx);
		return defaultResult();
	}

	@Override
	public Void visitRvalue(JungleParser.RvalueContext ctx) {
		if (ctx.OPENBRACKET() != null) {
			Token start = ctx.OPENBRACKET().getSymbol();
			Token stop = ctx.CLOSEBRACKET().getSymbol();
			addFoldingRange(start, stop);
		}
		visitChildren(ctx);

		return defaultResult();
	}

	@Override
	public Void visitValueMixed(JungleParser.ValueMixedContext ctx) {
		if (ctx.OPENBRACKET() != null) {
			Token start = ctx.OPENBRACKET().getSymbol();
			Token stop = ctx.CLOSEBRACKET().getSymbol();
			addFoldingRange(start, stop);
		}
		visitChildren(ctx);

		return defaultResult();
	}

	@Override
	public Void visitLookup(JungleParser.LookupContext ctx) {
		// Children are not visited here, so nothing inside the parentheses gets its own range.
		Token start = ctx.LPAREN().getSymbol();
		Token stop = ctx.RPAREN().getSymbol();
		addFoldingRange(start, stop);
		return defaultResult();
	}

	private void addFoldingRange(Token start, Token stop) {
		addFoldingRange(start, stop, "region");
	}

	private void addFoldingRange(Token start, Token stop, String kind) {
		int startLine = start.getLine()-1;
		int endLine = stop.getLine()-1;
		if (startLine != endLine) {
			FoldingRange range = new FoldingRange(startLine, endLine);
			range.setStartCharacter(start.getCharPositionInLine());
			range.setEndCharacter(stop.getCharPositionInLine());
			range.setKind(kind);
			mFoldingRanges.add(range);
		}
	}

	/**
	 *  Adds folding ranges for string tokens that span multiple lines.
	 */
	private void getLexerRuleFoldingRanges() {
		if (mTokens != null && mTokens.size() > 0) {
			for (Token token : mTokens) {
				int tokenType = token.getType();

				// Make folding region for string tokens (types 40 and 41) that are multi-line
				if (tokenType == 40 || tokenType == 41) {
					int endLine = 0;
					int endPos = 0;
					int startLine = token.getLine()-1;
					int startPos = token.getCharPositionInLine();

					// Ignore single-line strings
					String regEx = "[^\\\\](\\\\\\\\)*\"";
					Pattern pattern = Pattern.compile(regEx);
					// Searching from the opening quote lets that quote fill the non-backslash
					// slot, so an empty string literal on one line already matches.
					if (pattern.matcher(mFileLines[startLine]).find(startPos)) {
						continue;
					}

					// Find the end of the folding range
					for (int i = startLine+1; i < mFileLines.length; i++) {
						String curLine = mFileLines[i];
						// A limit of 2 keeps everything after the first unescaped quote in
						// split[1].
						// A leading space lets the pattern match a quote at the start of the line.
						String[] split = (" " + curLine).split(regEx, 2);

						if (split.length > 1) {
							endLine = i;
							// Gives the column just past the closing quote, because split[1] is
							// the text after it: for a line of length 6 whose quote is at column
							// 3, split[1] has 2 characters and endPos is 4.
							endPos = curLine.length() - split[1].length();
							break;
						}
					}

					FoldingRange range = new FoldingRange(startLine, endLine);
					range.setStartCharacter(startPos);
					range.setEndCharacter(endPos);
					range.setKind("region");
					// If no later line closes the string, endLine stays 0, which is never above
					// startLine, so the range is dropped.
					if (endLine > startLine) {
						mFoldingRanges.add(range);
					}
				}
			}
		}
	}
}
