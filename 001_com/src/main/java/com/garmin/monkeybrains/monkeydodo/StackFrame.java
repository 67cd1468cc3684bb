/*
 * Holds one debugger stack-trace entry with its function symbol and id, its argument and local
 * variable lists, and a single globals variable. Three flags track what still has to be fetched:
 * each starts as its constructor sets it, is set true by globalsUpdated, localsPopulated or
 * localsUpdated, and is read back negated through the matching do... query. A caller checks a
 * query, fetches the data, adds the variables, then calls the marker. No method sets a flag back
 * to false.
 */
package com.garmin.monkeybrains.monkeydodo;

import com.garmin.connectiq.common.debugger.events.debugger.StackTraceReceivedEvent;
import com.garmin.monkeybrains.monkeydodo.variables.Variable;

import java.util.ArrayList;
import java.util.List;

public class StackFrame extends StackTraceReceivedEvent.StackTraceEntry {

    private final String mFunctionSymbol;
    /**
     * Boxed so the two constructors without an id can leave it null, so getFunctionId may return
     * null.
     */
    private final Integer mFunctionId;
    private Variable mGlobals;
    private final List<Variable> mArgs;
    private final List<Variable> mLocals;
    private boolean mLocalsPopulated;       // Whether the list of locals for this StackFrame has been fully populated
    private boolean mLocalsUpdated;         // Whether the locals for this StackFrame are fully up to date
    private boolean mGlobalsUpdated;        // Whether the globals for this StackFrame are fully up to date

    /**
     * All three flags start false, so every do... query returns true until the caller marks that
     * data fetched.
     */
    public StackFrame(final String fileName, final int lineNum, final int bytecodeIndex,
                      final String functionSymbol, final int functionId) {
        super(fileName, lineNum, bytecodeIndex);
        mFunctionSymbol = functionSymbol;
        mFunctionId = functionId;
        mGlobals = null;
        mArgs = new ArrayList<Variable>();
        mLocals = new ArrayList<Variable>();
        mLocalsPopulated = false;
        mLocalsUpdated = false;
        mGlobalsUpdated = false;
    }

    /* String functionSymbol is null */
    public StackFrame() {
        super();
        mFunctionSymbol = null;
        mFunctionId = null;
        mGlobals = null;
        mArgs = new ArrayList<Variable>();
        mLocals = new ArrayList<Variable>();
        // All flags start true, so no query asks for data for this frame, which has no function
        // symbol or id.
        mLocalsPopulated = true;
        mLocalsUpdated = true;
        mGlobalsUpdated = true;
    }

    /**
     * Locals count as populated, so doRequestLocals is false, while doUpdateLocals and
     * doUpdateGlobals still return true.
     */
    public StackFrame(String functionSymbol, int bytecodeIndex) {
        super(bytecodeIndex);
        mFunctionSymbol = functionSymbol;
        mFunctionId = null;
        mGlobals = null;
        mArgs = new ArrayList<Variable>();
        mLocals = new ArrayList<Variable>();
        mLocalsPopulated = true;
        mLocalsUpdated = false;
        mGlobalsUpdated = false;
    }

    public String getFunctionSymbol() { return mFunctionSymbol; }

    public Integer getFunctionId() { return mFunctionId; }

    public Variable getGlobals() { return mGlobals; }

    public List<Variable> getArgs() { return mArgs; }

    public List<Variable> getLocals() { return mLocals; }

    /**
     * Replaces the field rather than adding to a list, so a frame keeps only the last globals
     * variable given.
     */
    public void addGlobals(Variable g) { mGlobals = g; }

    public void addArg(Variable a) { mArgs.add(a); }

    public void addLocal(Variable l) { mLocals.add(l); }

    public void globalsUpdated() { mGlobalsUpdated = true; }

    public void localsPopulated() { mLocalsPopulated = true; }

    public void localsUpdated() { mLocalsUpdated = true; }

    public boolean doUpdateGlobals() { return !mGlobalsUpdated; }

    public boolean doRequestLocals() { return !mLocalsPopulated; }

    public boolean doUpdateLocals() { return !mLocalsUpdated; }
}
