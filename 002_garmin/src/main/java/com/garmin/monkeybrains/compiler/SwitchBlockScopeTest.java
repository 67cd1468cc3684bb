/*
 * Reports a variable declared at the top level of one switch case that a later case reads or
 * compound-assigns before giving it a plain "=" value. The visitor does nothing while its depth is
 * -1; on meeting a switch it hands the switch to a new instance at depth 0 that shares the same
 * two maps. Top-level declarations go into the active map, the end of each case moves them to
 * expired, and literals, assignments and catch symbols check expired. Blocks, loops and catch
 * clauses raise the depth, so their inner declarations are not tracked.
 */
package com.garmin.monkeybrains.compiler;

import com.garmin.connectiq.common.antlr.monkeybrains.MonkeybrainsBaseVisitor;
import com.garmin.connectiq.common.antlr.monkeybrains.MonkeybrainsParser;

import java.util.HashMap;

public class SwitchBlockScopeTest extends MonkeybrainsBaseVisitor<Boolean> {
	/**
	 * Names declared in the current case, mapped to the depth at which they became live.
	 */
	private HashMap<String, Integer> mVarsActive;
	/**
	 * Names from earlier cases that have not been assigned again; a use of one of these is
	 * reported.
	 */
	private HashMap<String, Integer> mVarsExpired;
	/**
	 * -1 means outside any switch; every change is guarded by ">= 0", so the value stays -1 there.
	 */
	private int mScopeBlock = -1;
	private final Context mContext;

	public SwitchBlockScopeTest(Context context) {
		this(context, new HashMap<String, Integer>(), new HashMap<String, Integer>());
	}

	/**
	 * The maps are kept by reference, so a nested switch's visitor reads and writes the same sets
	 * as its creator.
	 */
	public SwitchBlockScopeTest(Context context, HashMap<String, Integer> varsActive, HashMap<String, Integer> varsExpired) {
		mVarsActive = varsActive;
		mVarsExpired = varsExpired;
		mContext = context;
	}

	@Override
	public Boolean visitVarDef(MonkeybrainsParser.VarDefContext ctx) {
		String name = ctx.id.ID().getText();
		// A redeclaration also removes the name from expired, so a later case may declare the same
		// name again.
		if (mScopeBlock == 0) {
			mVarsExpired.remove(name);
			mVarsActive.put(name, 0);
		}
		if (ctx.expression() != null) {
			// The name has already left expired, so a reference to it in its own initializer is
			// not reported.
			visitExpression(ctx.expression());
		}
		return true;
	}

	@Override
	public Boolean visitAssignment(MonkeybrainsParser.AssignmentContext ctx) {
		MonkeybrainsParser.LvalueContext leftSide = ctx.lvalue();
		// The whole lvalue text is the key, so only plain names can match.
		String name = leftSide.getText();
		if (mScopeBlock >= 0 && mVarsExpired.containsKey(name)) {
			// A compound operator such as "+=" reads the old value first, so only "=" makes the
			// name live again.
			if (ctx.op != null && ctx.op.getText().equals("=")) {
				mVarsExpired.remove(name);
				mVarsActive.put(name, mScopeBlock);
			} else {
				mContext.error("Variable " + name + " may not have been initialized.", ctx.start.getLine());
			}
		}
		if (ctx.expression() != null) {
			visitExpression(ctx.expression());
		}
		return true;
	}

	@Override
	public Boolean visitLiteral(MonkeybrainsParser.LiteralContext ctx) {
		String name = ctx.getText();
		// Identifiers reach this check through their literal text, so a read at any depth inside
		// the switch is caught.
		if (mScopeBlock >= 0 && mVarsExpired.containsKey(name)) {
			mContext.error("Variable " + name + " may not have been initialized.", ctx.start.getLine());
		}
		return true;
	}

	@Override
	public Boolean visitForStatement(MonkeybrainsParser.ForStatementContext ctx) {
		mScopeBlock = (mScopeBlock >= 0) ? mScopeBlock+1 : mScopeBlock;
		if (ctx.initialize != null) {
			visitChildren(ctx.initialize);
		}
		visitChildren(ctx.forCode);
		mScopeBlock = (mScopeBlock >= 0) ? mScopeBlock-1 : mScopeBlock;
		return true;
	}

	@Override
	public Boolean visitTryStatement(MonkeybrainsParser.TryStatementContext ctx) {
		visitCodeBlock(ctx.tryBlock().codeBlock());
		for (MonkeybrainsParser.CatchTypeBlockContext catchTypeCtx : ctx.catchTypeBlock()) {
			// Each catch clause gets its own depth; a caught name that matches an expired one
			// becomes live at that depth.
			mScopeBlock = (mScopeBlock >= 0) ? mScopeBlock+1 : mScopeBlock;
			MonkeybrainsParser.SymbolContext symbol = catchTypeCtx.symbol();
			String symbolStr = symbol.getText();
			if (mScopeBlock >= 0 && mVarsExpired.containsKey(symbolStr)) {
				mVarsExpired.remove(symbolStr);
				mVarsActive.put(symbolStr, mScopeBlock);
			}
			visitChildren(catchTypeCtx.codeBlock());
			mScopeBlock = (mScopeBlock >= 0) ? mScopeBlock-1 : mScopeBlock;
		}
		if (ctx.catchBlock() != null) {
			mScopeBlock = (mScopeBlock >= 0) ? mScopeBlock+1 : mScopeBlock;
			MonkeybrainsParser.SymbolContext symbol = ctx.catchBlock().symbol();
			String symbolStr = symbol.getText();
			if (mScopeBlock >= 0 && mVarsExpired.containsKey(symbolStr)) {
				mVarsExpired.remove(symbolStr);
				mVarsActive.put(symbolStr, mScopeBlock);
			}
			visitChildren(ctx.catchBlock().codeBlock());
			mScopeBlock = (mScopeBlock >= 0) ? mScopeBlock-1 : mScopeBlock;
		}
		if (ctx.finallyBlock() != null) {
			visitCodeBlock(ctx.finallyBlock().codeBlock());
		}
		return true;
	}

	@Override
	public Boolean visitCodeBlock(MonkeybrainsParser.CodeBlockContext ctx) {
		mScopeBlock = (mScopeBlock >= 0) ? mScopeBlock+1 : mScopeBlock;
		visitChildren(ctx);
		mScopeBlock = (mScopeBlock >= 0) ? mScopeBlock-1 : mScopeBlock;
		return true;
	}

	@Override
	public Boolean visitSwitchStatement(MonkeybrainsParser.SwitchStatementContext ctx) {
		SwitchBlockScopeTest switchBlock = new SwitchBlockScopeTest(mContext,
				mVarsActive, mVarsExpired);
		// Example: the new visitor goes from -1 to 0 here, and a switch nested in a case starts
		// its own child at 0 too.
		switchBlock.mScopeBlock++;
		switchBlock.visitChildren(ctx);
		switchBlock.mScopeBlock--;
		return true;
	}

	/**
	 * After a case has been visited, the variables declared in it are moved
	 * to the expired set, so that a use in a following case (reachable by
	 * fall through) without a fresh assignment is reported.
	 */
	@Override
	public Boolean visitCaseStatement(MonkeybrainsParser.CaseStatementContext ctx) {
		visitChildren(ctx);
		mVarsExpired.putAll(mVarsActive);
		// Expired keeps growing across cases, while active starts empty for each case.
		mVarsActive.clear();
		return true;
	}
}
