/*
 * Connects a Debug Adapter Protocol client, through lsp4j, to a command-driven debugger. Client
 * requests become CommandParser.ParsedCommand objects handed to a CommandController, and the
 * controller calls back into the OutputController and PauseController methods here with breakpoint
 * results, backtraces and app lifecycle events. load must run first to build the controller,
 * connect sets the client, and launch followed by configurationDone starts the app. Breakpoints
 * live in two tables keyed by canonical file path and then line, holding breakpoint numbers: one
 * for confirmed breakpoints and one for breakpoints cached for a second app. Each stackTrace
 * request captures a FrameManager and resets the reference-key storage that scopes, variables and
 * evaluate index into, mostly under synchronized(this).
 */
package com.garmin.monkeybrains.monkeydodo;

import com.garmin.connectiq.common.debug.DebugXml;
import com.garmin.connectiq.common.debugger.events.debugger.SuspendedEvent;
import com.garmin.connectiq.common.devices.ConnectIQVersion;
import com.garmin.monkeybrains.CompilerInfo;
import com.garmin.monkeybrains.devices.DeviceManager;
import com.garmin.monkeybrains.monkeydodo.commandhelpers.BacktraceCommandHelper;
import com.garmin.monkeybrains.monkeydodo.commandhelpers.BreakCommandHelper;
import com.garmin.monkeybrains.monkeydodo.commandhelpers.ClearCommandHelper;
import com.garmin.monkeybrains.monkeydodo.commandhelpers.CommandHelper;
import com.garmin.monkeybrains.monkeydodo.commandhelpers.DeleteCommandHelper;
import com.garmin.monkeybrains.monkeydodo.commandhelpers.FileCommandHelper;
import com.garmin.monkeybrains.monkeydodo.values.ArrayValue;
import com.garmin.monkeybrains.monkeydodo.values.ByteArrayValue;
import com.garmin.monkeybrains.monkeydodo.values.DictionaryValue;
import com.garmin.monkeybrains.monkeydodo.values.StringValue;
import com.garmin.monkeybrains.monkeydodo.values.Value;
import com.garmin.monkeybrains.monkeydodo.values.WeakPointerValue;
import com.garmin.monkeybrains.monkeydodo.variables.Variable;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Stack;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.lsp4j.debug.Breakpoint;
import org.eclipse.lsp4j.debug.BreakpointEventArguments;
import org.eclipse.lsp4j.debug.Capabilities;
import org.eclipse.lsp4j.debug.ConfigurationDoneArguments;
import org.eclipse.lsp4j.debug.ContinueArguments;
import org.eclipse.lsp4j.debug.ContinueResponse;
import org.eclipse.lsp4j.debug.ContinuedEventArguments;
import org.eclipse.lsp4j.debug.DisconnectArguments;
import org.eclipse.lsp4j.debug.EvaluateArguments;
import org.eclipse.lsp4j.debug.EvaluateResponse;
import org.eclipse.lsp4j.debug.ExitedEventArguments;
import org.eclipse.lsp4j.debug.InitializeRequestArguments;
import org.eclipse.lsp4j.debug.NextArguments;
import org.eclipse.lsp4j.debug.OutputEventArguments;
import org.eclipse.lsp4j.debug.PauseArguments;
import org.eclipse.lsp4j.debug.RestartArguments;
import org.eclipse.lsp4j.debug.Scope;
import org.eclipse.lsp4j.debug.ScopesArguments;
import org.eclipse.lsp4j.debug.ScopesResponse;
import org.eclipse.lsp4j.debug.SetBreakpointsArguments;
import org.eclipse.lsp4j.debug.SetBreakpointsResponse;
import org.eclipse.lsp4j.debug.Source;
import org.eclipse.lsp4j.debug.SourceArguments;
import org.eclipse.lsp4j.debug.SourceBreakpoint;
import org.eclipse.lsp4j.debug.SourceResponse;
import org.eclipse.lsp4j.debug.StackTraceArguments;
import org.eclipse.lsp4j.debug.StackTraceResponse;
import org.eclipse.lsp4j.debug.StepInArguments;
import org.eclipse.lsp4j.debug.StepOutArguments;
import org.eclipse.lsp4j.debug.StoppedEventArguments;
import org.eclipse.lsp4j.debug.TerminateArguments;
import org.eclipse.lsp4j.debug.TerminatedEventArguments;
import org.eclipse.lsp4j.debug.ThreadsResponse;
import org.eclipse.lsp4j.debug.VariablesArguments;
import org.eclipse.lsp4j.debug.VariablesResponse;
import org.eclipse.lsp4j.debug.services.IDebugProtocolClient;
import org.eclipse.lsp4j.debug.services.IDebugProtocolServer;

/**
 * Serves the protocol requests and also receives the controller's callbacks; load passes this
 * object twice to the CommandController, once as PauseController and once as OutputController.
 */
public class DebugServer implements IDebugProtocolServer, PauseController, OutputController {
    /**
     * Only thread id this server reports. continue_, next, stepIn, stepOut and stackTrace act only
     * when the request's thread id equals it, and every stopped and continued event carries it.
     */
    public static final int THREAD_ID = 0;
    public static final String THREAD_NAME = "main";
    /**
     * Separates the segments of an evaluate name. EvaluateContext splits only on it, so
     * "cfg.opts.size" is matched as "cfg", then "opts", then "size".
     */
    public static final String COMPOUND_NAME_JOIN_CHAR = ".";

    /**
     * Builds the "key:index" value stored in mNameRefKeyMap; reference key 7 and child index 2
     * give "7:2", which evaluate later splits at the last colon.
     */
    private static final String EVALUATE_NAME_VR_FORMAT = "%d:%d";
    /**
     * Joins a parent prefix and a child name into a nested evaluate name; prefix "cfg" and child
     * "opts" give "cfg.opts".
     */
    private static final String COMPOUND_NAME_FORMAT = "%s.%s";
    /**
     * Names a dictionary entry by its key; prefix "table" and key text "5" give "table[5]".
     */
    private static final String COMPUND_DICTIONARY_NAME_FORMAT = "%s[%s]";

    /**
     * Target of every event and output call. It is static, cleared by the constructor and set by
     * connect, so connect must run before any callback that sends events.
     */
    public static IDebugProtocolClient mClient;

    /**
     * Stays null until load succeeds; the request handlers call it without a check, so load has to
     * come before them.
     */
    private CommandController mCommandController;

    /**
     * Receives load failures, which can happen before any client is connected.
     */
    private final PrintStream mErrorStream;

    /**
     * Set by pause and cleared by continue_ and handleResume; isPauseRequested reads it under the
     * lock.
     */
    private boolean mPaused;
    private boolean mStopAtLaunch;
    /**
     * Starts true, so until launch clears it setBreakpoints reports every breakpoint unverified
     * without issuing BREAK, and pause does nothing.
     */
    private boolean mNoDebug;

    /**
     * In test runs the crash message in terminated and the initialized event in entry are both
     * skipped.
     */
    private boolean mRunTests;
    private boolean mRunNativePairing; // Run the app and the Native Pairing app together

    /**
     * Set by terminate and exited so that terminated treats the end of the app as expected instead
     * of reporting a crash.
     */
    private boolean mTerminateRequested;
    /**
     * Recorded by entry for the foreground app; pause and configurationDone pass it to the
     * controller.
     */
    private UUID mForegroundAppId;

    /**
     * Canonical file path to (line to breakpoint number) for breakpoints the controller confirmed.
     * launch creates it and handleRestart replaces it with an empty table; per-file maps are
     * removed once they become empty.
     */
    private ConcurrentHashMap<String, ConcurrentHashMap<Integer, Integer>> mBreakpointsTable;
    /**
     * Breakpoints held for an additional app. It is created only when launch sees runNativePairing
     * or an additional program, so every access first checks it for null.
     */
    private ConcurrentHashMap<String, ConcurrentHashMap<Integer, Integer>> mCachedBreakpointsTable;

    /**
     * Set by the backtrace callback while stackTrace runs BACKTRACE; scopes, variables and
     * evaluate read frames from it by frame id.
     */
    private FrameManager mFrameManager;
    /**
     * Source of reference keys. stackTrace replaces it with a new counter, so keys start again at
     * 1 after every stack trace; the protocol reserves 0 for no children.
     */
    private AtomicInteger mVariableIdentifier;
    /**
     * Reference key to the location it stands for. stackTrace replaces it, so keys handed out
     * before the latest stack trace no longer resolve.
     */
    private ConcurrentHashMap<Integer, VariableReference> mVariableStorage;

    /**
     * Evaluate name to "key:index", filled when nested variables or dictionary entries are listed,
     * so a name the client copies from the variables view can be resolved again without searching.
     */
    private ConcurrentHashMap<String, String> mNameRefKeyMap;

    /**
     * Locates a variable for a reference key: frame, scope, index of the top-level variable in
     * that scope, the memory handle of the compound value to expand, a flag saying which kind of
     * value carries that handle, and an element index for dictionary entries.
     */
    private class VariableReference {
        private final int mFrameIndex;
        private final ScopeIndex mScopeIndex;
        private final int mVariableIndex;

        /**
         * Zero is left for scope-level references; variables treats a variable index of 0 with
         * handle 0 as a request for the whole scope.
         */
        private int mMemoryHandle;
        private VariableFlag mFlag;
        private int mElementIndex;

        /**
         * A new reference points at a scope or top-level slot with no handle, no flag and element
         * 0; getVariableReferenceKey fills in the handle and flag when a variable is given.
         */
        VariableReference(int frameIndex, ScopeIndex scopeIndex, int variableIndex) {
            mFrameIndex = frameIndex;
            mScopeIndex = scopeIndex;
            mVariableIndex = variableIndex;
            mMemoryHandle = 0;
            mFlag = VariableFlag.UNDEFINED;
            mElementIndex = 0;
        }

        private void setMemoryHandle(int memoryHandle) {
            mMemoryHandle = memoryHandle;
        }

        private void setFlag(VariableFlag flag) {
            mFlag = flag;
        }

        private void setElementIndex(int elementIndex) {
            mElementIndex = elementIndex;
        }

        private int getFrameIndex() {
            return mFrameIndex;
        }

        private ScopeIndex getScopeIndex() {
            return mScopeIndex;
        }

        private int getVariableIndex() {
            return mVariableIndex;
        }

        private int getMemoryHandle() {
            return mMemoryHandle;
        }

        private VariableFlag getVariableFlag() {
            return mFlag;
        }

        private int getElementIndex() {
            return mElementIndex;
        }
    }

    /**
     * Cursor over the dot-separated segments of an evaluate expression. For "a.b.c" it starts at
     * "a" with "b.c" remaining; moveNext gives "b" with "c", then "c" with nothing remaining, and
     * hasNext turns false.
     */
    private static class EvaluateContext {
        private String mNextToMatch;
        private String mRemaining;

        private EvaluateContext(String expression) {
            // Only dots split; a bracketed dictionary name such as "table[5]" stays a single
            // segment.
            int pos = expression.indexOf(COMPOUND_NAME_JOIN_CHAR);
            if (pos != -1) {
                mNextToMatch = expression.substring(0, pos);
                mRemaining  = expression.substring(pos + 1);
            } else {
                mNextToMatch = expression;
                mRemaining = null;
            }
        }

        private String getNextExpression() {
            return mNextToMatch;
        }

        private boolean hasNext() {
            return (mRemaining != null);
        }

        /**
         * Must only be called while hasNext is true, because it reads mRemaining, which is null
         * after the last segment.
         */
        private void moveNext() {
            int pos = mRemaining.indexOf(COMPOUND_NAME_JOIN_CHAR);
            if (pos != -1) {
                mNextToMatch = mRemaining.substring(0, pos);
                mRemaining = mRemaining.substring(pos + 1);
            } else {
                mNextToMatch = mRemaining;
                mRemaining = null;
            }
        }
    }

    /**
     * Which list of a frame a reference points into. GLOBAL references resolve against the frame's
     * globals variable; ARGS and LOCALS against the variable at the stored index.
     */
    private enum ScopeIndex {
        GLOBAL,
        ARGS,
        LOCALS
    }

    /**
     * Tells findAncestors which kind of value may match a memory handle, so a dictionary and a
     * weak pointer with the same handle stay apart, and tells populateVariableChildren when to
     * render dictionary rows.
     */
    private enum VariableFlag {
        UNDEFINED,
        WEAK_POINTER,       // Value is WeakPointerValue.
        DICTIONARY,         // Value is DictionaryValue.
        DICTIONARY_ELEMENT  // Value is an element of DictionaryValue at a specific index.
    }

    ///////////////////////////////////////////////////////////////////
    // OutputController methods.

    @Override
    public void sendError(String errorMessage) {
        // A newline is appended so each error appears on its own line in the client's output, sent
        // under the "stderr" category.
        errorMessage = errorMessage + "\n";
        OutputEventArguments eventArgs = new OutputEventArguments();
        eventArgs.setCategory("stderr");
        eventArgs.setOutput(errorMessage);
        mClient.output(eventArgs);
    }

    @Override
    public void sendPrint(String message) {
        // The pause notice is not forwarded to the client.
        if (message.equals("Pausing execution...")) {
            return;
        }
        // Other messages are forwarded as given under "stdout", without the newline sendError
        // adds.
        OutputEventArguments eventArgs = new OutputEventArguments();
        eventArgs.setCategory("stdout");
        eventArgs.setOutput(message);
        mClient.output(eventArgs);
    }

    /**
     * Starts with no client, controller, tables or variable storage, and with mNoDebug true;
     * launch sets the real options and creates the tables.
     */
    public DebugServer(PrintStream outStream, PrintStream errorStream) {
        mErrorStream = errorStream;
        mCommandController = null;
        mClient = null;
        mBreakpointsTable = null;
        mCachedBreakpointsTable = null;
        mVariableStorage = null;
        mNameRefKeyMap = null;
        mVariableIdentifier = null;
        mPaused = false;
        mStopAtLaunch = false;
        mNoDebug = true;
        mRunTests = false;
        mTerminateRequested = false;
    }

    /**
     * Finds the current SDK through getSdkPath, reads its version from the compiler info file in
     * the bin folder, locates the shell and API debug XML there and builds the CommandController.
     * Returns false after printing a message to the error stream on any failure.
     */
    public boolean load() {
        try {
            File sdkPath = getSdkPath();
            // getSdkPath returns null when current-sdk.cfg is missing, empty or unreadable; a
            // named folder that is absent or not a directory fails the same way.
            if (sdkPath == null || !sdkPath.exists() || !sdkPath.isDirectory()) {
                mErrorStream.println("Unable to determine the current SDK. Use the SDK Manager to set the current SDK.");
                return false;
            }

            // The compiler info, shell and API debug XML are all looked up in this bin folder.
            File sdkBinPath = new File(sdkPath.getAbsolutePath() + File.separator + "bin");

            File compilerInfoFile = MonkeyDoDoHelper.getCompilerInfoPath(sdkBinPath);
            if (!compilerInfoFile.exists()) {
                mErrorStream.println("Unable to find compilerInfo.xml file in the current SDK bin folder.");
                return false;
            }

            ConnectIQVersion sdkVersion = CompilerInfo.getInstance(new FileInputStream(compilerInfoFile)).getVersion();
            File shellPath = MonkeyDoDoHelper.getShellPath(sdkBinPath);
            DebugXml apiDebugXml = MonkeyDoDoHelper.getApiDebugXml(sdkBinPath);
            DeviceManager deviceManager = MonkeyDoDoHelper.loadDeviceManager(null);
            // The assignment is made under the lock so request threads, which read the controller
            // inside synchronized blocks, see the new instance.
            synchronized (this) {
                mCommandController = new CommandController(shellPath, apiDebugXml, deviceManager, sdkVersion,
                        this, this);
            }
        } catch (Exception ex) {
            mErrorStream.println("Failed to load SDK supplementary files. " + ex.getMessage());
            return false;
        }
        return true;
    }

    ////////////////////////////////////////////////////////////////////
    // PauseController methods

    @Override
    public boolean isPauseRequested() throws MonkeyDoDoHelper.MonkeyDoDoException {
        // A local copy of the flag is taken under the lock and returned after releasing it.
        boolean mPaused;
        synchronized (this) {
            mPaused = this.mPaused;
        }
        return mPaused;
    }

    /////////////////////////////////////////////////////////////////////
    // Command helpers OutputContext callback.

    @Override
    public void backtrace(CommandHelper.OutputContext ctx) {
        // Called when the BACKTRACE command issued by stackTrace completes. It records the
        // FrameManager, which stays null when no app is suspended, so stackTrace then answers with
        // no frames. The lock is reentrant, so this works while stackTrace holds it.
        synchronized (this) {
            if (ctx != null) {
                BacktraceCommandHelper.OutputContext backtraceCtx = (BacktraceCommandHelper.OutputContext) ctx;
                mFrameManager = backtraceCtx.getFrameManager();
                if (mFrameManager == null) {
                    sendError("No app is suspended.");
                }
            }
        }
    }

    /**
     * Receives the controller's answer to a BREAK. A valid number that is not cached goes into the
     * confirmed table and leaves the cache; a valid cached one goes into the cache table; an
     * invalid one is dropped from the cache, or kept there in native pairing mode, and reported
     * unverified.
     */
    @Override
    public void breakpoint(CommandHelper.OutputContext ctx) {
        synchronized (this) {
            if (ctx != null) {
                BreakCommandHelper.OutputContext breakCtx = (BreakCommandHelper.OutputContext) ctx;
                File file = breakCtx.getFile();
                // The canonical path is the table key; setBreakpoints looks entries up with the
                // canonical path of the workspace file, so both sides agree even when the client
                // sends another form of the path.
                String filePath = getCanonicalPath(file);
                String fileName = file.getName();
                int lineNumber = breakCtx.getLine();
                int breakpointNumber = breakCtx.getBreakpoint();
                if (breakCtx.getBreakpoint() != BreakpointManager.INVALID_BREAKPOINT_NUM) {
                    if (!breakCtx.isCached()) {
                        // The per-file map is created on the first breakpoint in a file; a later
                        // BREAK on the same line overwrites the stored number.
                        if (!mBreakpointsTable.containsKey(filePath)) {
                            ConcurrentHashMap<Integer, Integer> entries = new ConcurrentHashMap<>();
                            mBreakpointsTable.put(filePath, entries);
                        }
                        mBreakpointsTable.get(filePath).put(lineNumber, breakpointNumber);
                        // Clean the same breakpoint from mCachedBreakpointsTable.
                        if (mCachedBreakpointsTable != null) {
                            if (mCachedBreakpointsTable.containsKey(filePath)) {
                                if (mCachedBreakpointsTable.get(filePath).containsKey(lineNumber)) {
                                    // A breakpoint confirmed in the running app no longer needs
                                    // its cached copy.
                                    mCachedBreakpointsTable.get(filePath).remove(lineNumber);
                                    // When the Native pairing app and a debug app running together,
                                    // and a cached breakpoint hits, set the breakpoint as verified.
                                    if (mRunNativePairing) {
                                        // In native pairing mode setBreakpoints reported cached
                                        // breakpoints unverified, so this event upgrades the
                                        // client's entry with the same id to verified.
                                        BreakpointEventArguments eventArgs = new BreakpointEventArguments();
                                        Breakpoint breakpoint = new Breakpoint();
                                        Source sourceFile = new Source();
                                        sourceFile.setName(fileName);
                                        sourceFile.setPath(filePath);
                                        breakpoint.setSource(sourceFile);
                                        breakpoint.setLine(lineNumber);
                                        breakpoint.setId(breakpointNumber);
                                        breakpoint.setVerified(true);
                                        eventArgs.setReason("changed");
                                        eventArgs.setBreakpoint(breakpoint);
                                        mClient.breakpoint(eventArgs);
                                    }
                                }
                            }
                        }
                    } else if (mCachedBreakpointsTable != null) {
                        if (!mCachedBreakpointsTable.containsKey(filePath)) {
                            ConcurrentHashMap<Integer, Integer> entries = new ConcurrentHashMap<>();
                            mCachedBreakpointsTable.put(filePath, entries);
                        }
                        mCachedBreakpointsTable.get(filePath).put(lineNumber, breakpointNumber);
                    }
                } else {
                    // Without a cache table an invalid breakpoint is dropped silently, with no
                    // event.
                    if (mCachedBreakpointsTable != null) {
                        if (mCachedBreakpointsTable.containsKey(filePath)
                                && mCachedBreakpointsTable.get(filePath).containsKey(lineNumber)) {
                            // A line that was cached and now comes back invalid is removed from
                            // the cache.
                            mCachedBreakpointsTable.get(filePath).remove(lineNumber);
                        } else if (mRunNativePairing && breakCtx.isCached()) {
                            if (!mCachedBreakpointsTable.containsKey(filePath)) {
                                ConcurrentHashMap<Integer, Integer> entries = new ConcurrentHashMap<>();
                                mCachedBreakpointsTable.put(filePath, entries);
                            }
                            mCachedBreakpointsTable.get(filePath).put(lineNumber, breakpointNumber);
                        }
                        // Both branches above end here, telling the client the breakpoint is
                        // unverified under the number the controller returned.
                        BreakpointEventArguments eventArgs = new BreakpointEventArguments();
                        Breakpoint breakpoint = new Breakpoint();
                        Source sourceFile = new Source();
                        sourceFile.setName(fileName);
                        sourceFile.setPath(filePath);
                        breakpoint.setSource(sourceFile);
                        breakpoint.setLine(lineNumber);
                        breakpoint.setId(breakpointNumber);
                        breakpoint.setVerified(false);
                        eventArgs.setReason("changed");
                        eventArgs.setBreakpoint(breakpoint);
                        mClient.breakpoint(eventArgs);
                    }
                }
            } else {
                // A null context means the command found nothing to act on.
                sendError("No app is loaded, no breakpoints can be verified.");
            }
        }
    }

    /**
     * Receives the result of a CLEAR. INVALID reports an error; CLEARED removes the line from the
     * cache table when the breakpoint was cached and that table exists, otherwise from the
     * confirmed table, and drops a per-file map once it is empty so containsKey checks treat the
     * file as having no breakpoints.
     */
    @Override
    public void clear(CommandHelper.OutputContext ctx) {
        synchronized (this) {
            if (ctx != null) {
                ClearCommandHelper.OutputContext clearCtx = (ClearCommandHelper.OutputContext) ctx;
                File file = clearCtx.getFile();
                Integer line = clearCtx.getLine();
                ClearCommandHelper.ClearedState cleareddState = clearCtx.getBreakpointState();
                boolean isCached = clearCtx.isCached();
                String filePath = getCanonicalPath(file);
                switch (cleareddState) {
                    case INVALID:
                        sendError("Unable to clear breakpoint " + file.getName() + ":" + line + ".");
                        break;
                    case CLEARED:
                        if (isCached && mCachedBreakpointsTable != null) {
                            if (mCachedBreakpointsTable.containsKey(filePath)) {
                                // line is an Integer, so remove deletes the entry with that key
                                // rather than by position.
                                mCachedBreakpointsTable.get(filePath).remove(line);
                                if (mCachedBreakpointsTable.get(filePath).isEmpty()) {
                                    mCachedBreakpointsTable.remove(filePath);
                                }
                            }
                        } else {
                            if (mBreakpointsTable.containsKey(filePath)) {
                                mBreakpointsTable.get(filePath).remove(line);
                                if (mBreakpointsTable.get(filePath).isEmpty()) {
                                    mBreakpointsTable.remove(filePath);
                                }
                            }
                        }
                        break;
                }
            } else {
                sendError("No app is loaded. Try \"help file\".");
            }
        }
    }

    /**
     * This callback, like the other empty ones below, needs nothing forwarded to the client;
     * resume notices are sent by resumed instead.
     */
    @Override
    public void continue_(CommandHelper.OutputContext ctx) {
    }

    /**
     * Receives the result of a DELETE by breakpoint number. The context also carries the file and
     * line, which locate the table entry to drop, with the same cached-versus-confirmed choice and
     * empty-map cleanup as clear.
     */
    @Override
    public void delete(CommandHelper.OutputContext ctx) {
        synchronized (this) {
            if (ctx != null) {
                DeleteCommandHelper.OutputContext deleteCtx = (DeleteCommandHelper.OutputContext) ctx;
                Integer bp = deleteCtx.getDeletedBreakpoint();
                File file = deleteCtx.getFile();
                Integer line = deleteCtx.getLine();
                DeleteCommandHelper.DeletedState deletedState = deleteCtx.getBreakpointState();
                boolean isCached = deleteCtx.isCached();
                switch (deletedState) {
                    case INVALID:
                        sendError("Unable to remove the breakpoint number " + bp + ".");
                        break;
                    case DELETED:
                        // The path is only needed when a deletion succeeded.
                        String filePath = getCanonicalPath(file);
                        if (isCached && mCachedBreakpointsTable != null) {
                            if (mCachedBreakpointsTable.containsKey(filePath)) {
                                mCachedBreakpointsTable.get(filePath).remove(line);
                                if (mCachedBreakpointsTable.get(filePath).isEmpty()) {
                                    mCachedBreakpointsTable.remove(filePath);
                                }
                            }
                        } else {
                            if (mBreakpointsTable.containsKey(filePath)) {
                                mBreakpointsTable.get(filePath).remove(line);
                                if (mBreakpointsTable.get(filePath).isEmpty()) {
                                    mBreakpointsTable.remove(filePath);
                                }
                            }
                        }
                        break;
                }
            } else {
                sendError("No app is loaded. Try \"help file\".");
            }
        }
    }

    @Override
    public void enable(CommandHelper.OutputContext ctx) {
    }

    @Override
    public void file(CommandHelper.OutputContext ctx) {
    }

    @Override
    public void addInferior(CommandHelper.OutputContext ctx) {
    }

    @Override
    public void inferior(CommandHelper.OutputContext ctx) {
    }

    @Override
    public void finish(CommandHelper.OutputContext ctx) {
    }

    @Override
    public void frame(CommandHelper.OutputContext ctx) {
    }

    @Override
    public void help(CommandHelper.OutputContext ctx) {
    }

    @Override
    public void info(CommandHelper.OutputContext ctx) {
    }

    @Override
    public void kill(CommandHelper.OutputContext ctx) {
    }

    @Override
    public void print(CommandHelper.OutputContext ctx) {
    }

    @Override
    public void send(CommandHelper.OutputContext ctx) {
    }

    @Override
    public void run(CommandHelper.OutputContext ctx) {
    }

    @Override
    public void set(CommandHelper.OutputContext ctx) {
    }

    @Override
    public void show(CommandHelper.OutputContext ctx) {
    }

    @Override
    public void step(CommandHelper.OutputContext ctx) {
    }

    @Override
    public void until(CommandHelper.OutputContext ctx) {
    }

    /////////////////////////////////////////////////////////////////////
    // CommandController callback.

    @Override
    public void suspended(OutputController.SuspendedType type) {
        // Sends a stopped event whose reason and description are both the suspend type's text,
        // always on thread 0.
        StoppedEventArguments stoppedEventArgs = new StoppedEventArguments();
        stoppedEventArgs.setThreadId(THREAD_ID);
        stoppedEventArgs.setReason(type.toString());
        stoppedEventArgs.setDescription(type.toString());
        mClient.stopped(stoppedEventArgs);
    }

    /**
     * The exit code is not known here, so -1 is sent; mTerminateRequested is set before calling
     * terminated so that no crash message follows a normal exit.
     */
    @Override
    public void exited() {
        ExitedEventArguments exitedEventArgs = new ExitedEventArguments();
        exitedEventArgs.setExitCode(-1);
        mClient.exited(exitedEventArgs);

        mTerminateRequested = true;
        terminated();
    }

    /**
     * An end of the app that was neither requested nor preceded by exited is reported as a crash,
     * except in test runs; the terminated event always follows without a restart.
     */
    @Override
    public void terminated() {
        if (!mRunTests && !mTerminateRequested) {
            sendError("\nEncountered app crash.");
        }

        TerminatedEventArguments eventArgs = new TerminatedEventArguments();
        eventArgs.setRestart(false);
        mClient.terminated(eventArgs);
    }

    /**
     * Tells the client that thread 0 runs again.
     */
    @Override
    public void resumed() {
        ContinuedEventArguments eventArgs = new ContinuedEventArguments();
        eventArgs.setThreadId(THREAD_ID);
        mClient.continued(eventArgs);
    }

    /**
     * Runs when an app reaches its entry point. The foreground app's id is stored; any other app
     * gets the cached breakpoints applied. With stop-at-launch in debug mode both kinds stay
     * suspended; otherwise a non-foreground app is resumed at once. Only the foreground app,
     * outside test runs, triggers the initialized event, which leads the client to set breakpoints
     * and send configurationDone.
     */
    @Override
    public void entry(CommandController commandController, UUID appId, SuspendedEvent event,
                      boolean restartRequested, boolean isForegroundApp) {
        if (isForegroundApp) {
            mForegroundAppId = appId;
        } else {
            // Apply the cached breakpoints to this app.
            commandController.handleCachedBreakpoints(appId);
        }

        if (mStopAtLaunch && !mNoDebug) {
            commandController.setSuspended(appId, event);
            // For a foreground app this still falls through to the initialized event below.
            suspended(SuspendedType.ENTRY);
        } else if (!isForegroundApp){
            // After updating cached breakpoints, run the app.
            try {
                // This resumes through the controller built in load rather than the one passed in.
                mCommandController.resumeExecution(appId, "run the app");
            } catch (MonkeyDoDoHelper.MonkeyDoDoException ex) {
                sendError(ex.getMessage());
            }
            // Returning here skips the initialized event, which belongs to the foreground app.
            return;
        }
        if (!mRunTests && isForegroundApp) {
            mClient.initialized();
        }
    }

    /**
     * Hands a breakpoint hit at the given program counter to the controller under the lock,
     * passing this object for its callbacks; controller errors go to the client as error output.
     */
    @Override
    public void handleBreakpoint(UUID appId, int pc) {
        try {
            synchronized (this) {
                mCommandController.handleBreakpoint(this, appId, pc);
            }
        } catch (MonkeyDoDoHelper.MonkeyDoDoException ex) {
            sendError(ex.getMessage());
        }
    }

    /**
     * Resumes the app, clears the pause flag and sends the continued event in one locked block, so
     * a pause request cannot see a cleared flag before the resume is issued.
     */
    @Override
    public void handleResume(CommandController commandController, UUID appId) {
        try {
            synchronized (this) {
                commandController.resumeExecution(appId, "resume the app");
                mPaused = false;
                resumed();
            }
        } catch (MonkeyDoDoHelper.MonkeyDoDoException ex) {
            sendError(ex.getMessage());
        }
    }

    /**
     * Forgets every confirmed breakpoint and resets the app's breakpoint manager; the cache table
     * is left as it is.
     */
    @Override
    public void handleRestart(CommandController commandController, UUID appId) {
        mBreakpointsTable = new ConcurrentHashMap<>();
        commandController.resetBreakpointManager(appId);
    }

    /**
     * Only the two complication permission names are granted, compared case-insensitively; the
     * manifest file is not read.
     */
    @Override
    public boolean hasPermission(File manifestFile, String permission) {
        // Only the complication permissions are granted.
        if (permission.equalsIgnoreCase("ComplicationPublisher") ||
                permission.equalsIgnoreCase("ComplicationSubscriber")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Must be called before any event is sent, since every event goes through the static client.
     */
    public void connect(IDebugProtocolClient client) {
        mClient = client;
    }

    ///////////////////////////////////////////////////////////////////
    // IDebugProtocolServer methods

    @Override
    public CompletableFuture<Void> restart(RestartArguments args) {
        // Kills the app with a KILL command and completes at once; initialize announces restart as
        // unsupported.
        synchronized (this) {
            mCommandController.handleCommand(new CommandParser.ParsedCommand(CommandParser.Command.KILL, new ArrayList<>()));
        }
        return CompletableFuture.completedFuture(null);
    }

    /**
     * Wakes one thread waiting on this object's monitor; Object.notify requires holding that
     * monitor, hence the synchronized block.
     */
    @Override
    public CompletableFuture<Void> disconnect(DisconnectArguments args) {
        synchronized (this) {
            notify();
        }
        return CompletableFuture.completedFuture(null);
    }

    /**
     * The flag is set before KILL so that the terminated callback counts the end of the app as
     * requested and reports no crash.
     */
    @Override
    public CompletableFuture<Void> terminate(TerminateArguments args) {
        synchronized (this) {
            mTerminateRequested = true;
            mCommandController.handleCommand(new CommandParser.ParsedCommand(CommandParser.Command.KILL, new ArrayList<>()));
        }
        return CompletableFuture.completedFuture(null);
    }

    /**
     * The request lists every breakpoint the client wants in one source, so it works as a full
     * replacement. Lines already confirmed or cached are kept, new lines get a BREAK, and lines
     * missing from the request are deleted or cleared afterwards. An empty name and path instead
     * clears everything.
     */
    @Override
    public CompletableFuture<SetBreakpointsResponse> setBreakpoints(SetBreakpointsArguments args) {
        // The work runs on a separate thread and takes the lock, so the callbacks that the BREAK,
        // DELETE and CLEAR commands trigger update the tables while this runs.
        CompletableFuture<SetBreakpointsResponse> future = CompletableFuture.supplyAsync(() -> {
            SetBreakpointsResponse response = new SetBreakpointsResponse();
            SourceBreakpoint[] clientBreakpoints = args.getBreakpoints();
            String fileName = args.getSource().getName();
            String filePath = args.getSource().getPath();
            ConcurrentHashMap<Integer, Integer> existingBreakpoints = null;
            ConcurrentHashMap<Integer, Integer> toBeDeleted = null;
            ConcurrentHashMap<Integer, Integer> existingCachedBreakpoints = null;
            ConcurrentHashMap<Integer, Integer> toBeDeletedFromCache = null;
            File workspaceFile = null;
            // Starts as the client's path and is replaced below by the canonical path of the
            // workspace file, which is the key the callbacks use.
            String fileKey = filePath;
            List<String> breakCommandArgs, deleteCommandArgs;
            synchronized (this) {
                // With no name and no path, one argument-less DELETE is issued per file in the
                // confirmed table and a CLEAR for every cached line. ConcurrentHashMap iteration
                // tolerates the callbacks removing entries during these loops.
                if (fileName.isEmpty() && filePath.isEmpty()) {
                    for (Map.Entry<String, ConcurrentHashMap<Integer, Integer>> entry : mBreakpointsTable.entrySet()) {
                        workspaceFile = mCommandController.findFileByPath(entry.getKey(), true);
                        mCommandController.handleCommand(new CommandParser.ParsedCommand(CommandParser.Command.DELETE, new ArrayList<>()));
                    }
                    if (mCachedBreakpointsTable != null) {
                        for (Map.Entry<String, ConcurrentHashMap<Integer, Integer>> entry : mCachedBreakpointsTable.entrySet()) {
                            workspaceFile = mCommandController.findFileByPath(entry.getKey(), true);
                            for (Integer line : entry.getValue().keySet()) {
                                breakCommandArgs = Arrays.asList(String.format("%s:%d", new File(entry.getKey()).getName(), line));
                                mCommandController.handleCommand(new CommandParser.ParsedCommand(CommandParser.Command.CLEAR, breakCommandArgs));
                            }
                        }
                    }
                } else if (!filePath.isEmpty()) {
                    // A null result means the file is not part of the workspace; every breakpoint
                    // in the request is then reported unverified and no command is sent.
                    workspaceFile = mCommandController.findFileByPath(filePath, true);
                    if (workspaceFile != null) {
                        // File key in mBreakPointsTable can be different from the file key
                        // in a SetBreakPoint request.
                        fileKey = getCanonicalPath(workspaceFile);
                        if (mBreakpointsTable.containsKey(fileKey)) {
                            existingBreakpoints = mBreakpointsTable.get(fileKey);
                            // Copies, so that removing the lines the client keeps does not touch
                            // the table; whatever remains afterwards is what the client dropped.
                            toBeDeleted = new ConcurrentHashMap<>(existingBreakpoints);
                        }
                        if (mCachedBreakpointsTable != null) {
                            if (mCachedBreakpointsTable.containsKey(fileKey)) {
                                existingCachedBreakpoints = mCachedBreakpointsTable.get(fileKey);
                                toBeDeletedFromCache = new ConcurrentHashMap<>(existingCachedBreakpoints);
                            }
                        }
                    }
                } else {
                    // A name without a path cannot be located; the requested breakpoints are still
                    // echoed back unverified.
                    sendError(String.format("Can not set a breakpoint in %s without providing file path.", fileName));
                }
                if (clientBreakpoints.length > 0) {
                    Breakpoint[] breakpoints = new Breakpoint[clientBreakpoints.length];
                    Source sourceFile = new Source();
                    sourceFile.setName(fileName);
                    sourceFile.setPath(filePath);
                    // Each requested line becomes one response breakpoint in request order, all
                    // sharing the same Source object with the client's name and path.
                    for (int idx = 0; idx < clientBreakpoints.length; idx++) {
                        Integer line = clientBreakpoints[idx].getLine();
                        breakpoints[idx] = new Breakpoint();
                        breakpoints[idx].setSource(sourceFile);
                        breakpoints[idx].setLine(line);
                        if (!mNoDebug && workspaceFile != null) {
                            // A line already confirmed or already cached is kept as it is and
                            // taken off its pending-removal copy, so no second BREAK is issued for
                            // it.
                            if (existingBreakpoints != null && existingBreakpoints.containsKey(line)) {
                                toBeDeleted.remove(line);
                            } else if (existingCachedBreakpoints != null && existingCachedBreakpoints.containsKey(line)) {
                                toBeDeletedFromCache.remove(line);
                            } else {
                                // A new line gets a BREAK with the client's file name, for example
                                // "App.mc:30".
                                breakCommandArgs = Arrays.asList(String.format("%s:%d", fileName, line));
                                mCommandController.handleCommand(new CommandParser.ParsedCommand(CommandParser.Command.BREAK, breakCommandArgs));
                            }
                            // The tables are read after the BREAK command returns; a line
                            // confirmed by then reports its breakpoint number as the id.
                            boolean verified = mBreakpointsTable.containsKey(fileKey) &&
                                    mBreakpointsTable.get(fileKey).containsKey(line);
                            if (verified) {
                                int breakpointNumber = mBreakpointsTable.get(fileKey).get(line);
                                breakpoints[idx].setId(breakpointNumber);
                            }
                            // A cached line also takes its number as id, but counts as verified
                            // only outside native pairing mode, where the breakpoint event sent in
                            // breakpoint upgrades it later.
                            if (!verified && mCachedBreakpointsTable != null) {
                                if (mCachedBreakpointsTable.containsKey(fileKey) &&
                                        mCachedBreakpointsTable.get(fileKey).containsKey(line)) {
                                    int breakpointNumber = mCachedBreakpointsTable.get(fileKey).get(line);
                                    breakpoints[idx].setId(breakpointNumber);
                                    // Cached breakpoints count as verified unless running with native pairing.
                                    if (!mRunNativePairing) {
                                        verified = true;
                                    }
                                }
                            }
                            breakpoints[idx].setVerified(verified);
                        } else {
                            // In no-debug mode or for a file outside the workspace nothing is sent
                            // to the controller.
                            breakpoints[idx].setVerified(false);
                        }
                    }
                    response.setBreakpoints(breakpoints);
                } else {
                    // An empty request still gets an empty array, and every existing breakpoint in
                    // the file ends up in the removal sets below.
                    Breakpoint[] breakpoints = new Breakpoint[0];
                    response.setBreakpoints(breakpoints);
                }
                if (toBeDeleted != null) {
                    for (Integer bpNumber : toBeDeleted.values()) {
                        deleteCommandArgs = Arrays.asList(String.format("%d", bpNumber));
                        mCommandController.handleCommand(new CommandParser.ParsedCommand(CommandParser.Command.DELETE, deleteCommandArgs));
                    }
                }
                // Cached lines missing from the request are cleared by "file:line", which the
                // clear callback then removes from the cache table.
                if (toBeDeletedFromCache != null) {
                    // Prepare for cache breakpoint table cleanup.
                    for (Integer line : toBeDeletedFromCache.keySet()) {
                        breakCommandArgs = Arrays.asList(String.format("%s:%d", fileName, line));
                        mCommandController.handleCommand(new CommandParser.ParsedCommand(CommandParser.Command.CLEAR, breakCommandArgs));
                    }
                }
            }
            return response;
        });
        return future;
    }

    /**
     * Resumes with a null app id, which is handed to the controller unchanged, and clears the
     * pause flag only when the resume succeeds. Requests for other thread ids get an empty
     * response.
     */
    @Override
    public CompletableFuture<ContinueResponse> continue_(ContinueArguments args) {
        CompletableFuture<ContinueResponse> future = CompletableFuture.supplyAsync(() -> {
            if (args.getThreadId() == THREAD_ID) {
                synchronized (this) {
                    try {
                        mCommandController.resumeExecution(null, "resume the app");
                        mPaused = false;
                    } catch (MonkeyDoDoHelper.MonkeyDoDoException ex) {
                        sendError(ex.getMessage());
                    }
                }
            }
            ContinueResponse response = new ContinueResponse();
            return response;
        });
        return future;
    }

    /**
     * Maps the client's step over to the controller's NEXT command and completes at once.
     */
    @Override
    public CompletableFuture<Void> next(NextArguments args) {
        if (args.getThreadId() == THREAD_ID) {
            synchronized (this) {
                mCommandController.handleCommand(new CommandParser.ParsedCommand(CommandParser.Command.NEXT, new ArrayList<>()));
            }
        }
        return CompletableFuture.completedFuture(null);
    }

    /**
     * Maps step in to STEP.
     */
    @Override
    public CompletableFuture<Void> stepIn(StepInArguments args) {
        if (args.getThreadId() == THREAD_ID) {
            synchronized (this) {
                mCommandController.handleCommand(new CommandParser.ParsedCommand(CommandParser.Command.STEP, new ArrayList<>()));
            }
        }
        return CompletableFuture.completedFuture(null);
    }

    /**
     * Maps step out to FINISH, which runs until the current function returns.
     */
    @Override
    public CompletableFuture<Void> stepOut(StepOutArguments args) {
        if (args.getThreadId() == THREAD_ID) {
            synchronized (this) {
                mCommandController.handleCommand(new CommandParser.ParsedCommand(CommandParser.Command.FINISH, new ArrayList<>()));
            }
        }
        return CompletableFuture.completedFuture(null);
    }

    /**
     * The flag is set before the controller is asked to pause, so isPauseRequested already reports
     * true while the pause is carried out. In no-debug mode the request does nothing.
     */
    @Override
    public CompletableFuture<Void> pause(PauseArguments args) {
        synchronized (this) {
            if (!mNoDebug) {
                mPaused = true;
                try {
                    mCommandController.pauseExecution(mForegroundAppId);
                } catch (MonkeyDoDoHelper.MonkeyDoDoException ex) {
                    sendError(ex.getMessage());
                }
            }
        }
        return CompletableFuture.completedFuture(null);
    }

    /**
     * Runs BACKTRACE so the backtrace callback captures a fresh FrameManager, then pages its
     * frames into the response. A successful backtrace also resets the variable storage, name map
     * and key counter, which invalidates every reference key given out before.
     */
    @Override
    public CompletableFuture<StackTraceResponse> stackTrace(StackTraceArguments args) {
        CompletableFuture<StackTraceResponse> future = CompletableFuture.supplyAsync(() -> {
            StackTraceResponse stackTraceResponse = new StackTraceResponse();
            synchronized (this) {
                if (args.getThreadId() == THREAD_ID) {
                    // Missing start frame and levels both default to 0, where levels 0 means all
                    // frames.
                    int startFrame = args.getStartFrame() != null ? args.getStartFrame() : 0;
                    int frameLevels = args.getLevels() != null ? args.getLevels() : 0;
                    // Cleared first so that a backtrace which finds no suspended app leaves it
                    // null and the empty response below is chosen.
                    mFrameManager = null;
                    // Requests from other thread ids fall past this block and get a response with
                    // nothing set.
                    mCommandController.handleCommand(new CommandParser.ParsedCommand(CommandParser.Command.BACKTRACE, new ArrayList<>()));
                    if (mFrameManager != null) {
                        mVariableStorage = new ConcurrentHashMap<>();
                        mNameRefKeyMap = new ConcurrentHashMap<>();
                        mVariableIdentifier = new AtomicInteger();
                        int totalFrames = mFrameManager.getStackFrames().size();
                        stackTraceResponse.setTotalFrames(totalFrames);
                        if (totalFrames > 0) {
                            // Levels of 0 or above the total select all frames; with 5 frames,
                            // start 1 and levels 2, frames 1 and 2 are returned.
                            int numFramesRequested = (frameLevels > 0) && (frameLevels <= totalFrames) ? frameLevels : totalFrames;
                            org.eclipse.lsp4j.debug.StackFrame[] stackFrames = new org.eclipse.lsp4j.debug.StackFrame[numFramesRequested];
                            int count = 0;
                            // Stops at the end of the stack or after the requested count,
                            // whichever comes first.
                            for (int idx = startFrame; (idx < totalFrames) && (count < numFramesRequested); idx++, count++) {
                                StackFrame frame = mFrameManager.getStackFrames().get(idx);
                                org.eclipse.lsp4j.debug.StackFrame stackFrame = new org.eclipse.lsp4j.debug.StackFrame();
                                if (frame.getFunctionSymbol() != null) {
                                    stackFrame.setName(frame.getFunctionSymbol());
                                }
                                Source source = new Source();
                                // The frame's file name is resolved against the workspace; an
                                // unresolved name is used as a plain path.
                                File sourceFile = mCommandController.findFileByPath(frame.filename, false);
                                if (sourceFile == null) {
                                    // Fall back to the frame's file name.
                                    sourceFile = new File(frame.filename);
                                }
                                source.setName(sourceFile.getName());
                                source.setPath(sourceFile.getPath());
                                stackFrame.setSource(source);
                                stackFrame.setLine(frame.lineNumber);
                                // The id is the absolute frame index, which scopes, variables and
                                // evaluate use to index getStackFrames directly.
                                stackFrame.setId(idx);
                                // Slots are filled from 0 relative to the start frame. With no
                                // frames at all only the total of 0 is set.
                                stackFrames[idx - startFrame] = stackFrame;
                            }
                            stackTraceResponse.setStackFrames(stackFrames);
                        }
                    } else {
                        // Without a suspended app the client gets zero frames.
                        stackTraceResponse.setTotalFrames(0);
                        org.eclipse.lsp4j.debug.StackFrame[] stackFrames = new org.eclipse.lsp4j.debug.StackFrame[0];
                        stackTraceResponse.setStackFrames(stackFrames);
                    }
                }
            }
            return stackTraceResponse;
        });
        return future;
    }

    /**
     * Returns the whole content of the source file, read in 1024-byte chunks and decoded as UTF-8.
     * Frames named "<native api>" have no file to read and get an empty response.
     */
    @Override
    public CompletableFuture<SourceResponse> source(SourceArguments args) {
        CompletableFuture<SourceResponse> future = CompletableFuture.supplyAsync(() -> {
            SourceResponse sourceResponse = new SourceResponse();
            synchronized (this) {
                if ((args.getSource().getName() != null) ||
                        (args.getSource().getPath() != null)) {
                    try {
                        File sourceFile = null;
                        String fileName = args.getSource().getName();
                        String filePath = args.getSource().getPath();
                        // A name without a path leaves the file null, so besides this error the
                        // "doesn't exist" error below also reaches the client unless the frame is
                        // "<native api>".
                        if (filePath == null && fileName != null) {
                            sendError("Source file " + fileName + "can't be found without providing its file path.");
                        } else {
                            // When a path is given it is used even if the name is missing.
                            sourceFile = new File(args.getSource().getPath());
                        }
                        // Native API frames have no source to read.
                        if (!"<native api>".equals(fileName)) {
                            if (sourceFile != null && sourceFile.exists()) {
                                byte[] buffer = new byte[1024];
                                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                FileInputStream fis = new FileInputStream(sourceFile);
                                int read;
                                while ((read = fis.read(buffer, 0, buffer.length)) != -1) {
                                    baos.write(buffer, 0, read);
                                }
                                baos.flush();
                                String content = baos.toString("UTF-8");
                                sourceResponse.setContent(content);
                                // The streams are closed only after a successful read.
                                fis.close();
                                baos.close();
                            } else {
                                sendError("Source file " + fileName + " doesn't exist.");
                            }
                        }
                    } catch (IOException ex) {
                        sendError(ex.getMessage());
                    }
                }
            }
            return sourceResponse;
        });
        return future;
    }

    /**
     * Resolves an expression in the requested frame. Names cached from the variables view are
     * looked up directly; otherwise arguments, locals and globals are searched in that order, then
     * a "self." prefix is tried. Anything unresolved yields "not available".
     */
    @Override
    public CompletableFuture<EvaluateResponse> evaluate(EvaluateArguments args) {
        CompletableFuture<EvaluateResponse> future = CompletableFuture.supplyAsync(() -> {
            EvaluateResponse response = new EvaluateResponse();
            boolean resolved = false;
            boolean valid = false;
            // The frame id is unboxed here, so the request must carry one.
            int frameId =  args.getFrameId();
            // An empty placeholder frame, used only when the id cannot be resolved and nothing is
            // searched.
            StackFrame frame = new StackFrame();
            synchronized (this) {
                if (mFrameManager != null) {
                    List<StackFrame> stackFrames = mFrameManager.getStackFrames();
                    // Ids at or beyond the number of frames are invalid and end in "not
                    // available".
                    if (args.getFrameId() < stackFrames.size()) {
                        frame = stackFrames.get(frameId);
                        valid = true;
                    }
                }
                if (valid) {
                    String expression = args.getExpression();
                    // This evaluate request may come after child name caching.
                    String varRefIdx = mNameRefKeyMap.get(expression);
                    if (varRefIdx != null) {
                        // The split is at the last colon; "7:2" gives reference key 7 and child
                        // index 2.
                        int pos = varRefIdx.lastIndexOf(":");
                        if (pos != -1) {
                            int variableReferenceKey = Integer.parseInt(varRefIdx.substring(0, pos));
                            int varIdx = Integer.parseInt(varRefIdx.substring(pos + 1));
                            resolved = resolveEvaluationByVR(args, response, variableReferenceKey, varIdx, frame);
                        }
                    } else {
                        // Search arguments and local variables first
                        resolved = resolveEvaluation(args, response, ScopeIndex.ARGS, frameId, frame.getArgs(), frame);
                        if (!resolved) {
                            resolved = resolveEvaluation(args, response, ScopeIndex.LOCALS, frameId, frame.getLocals(), frame);
                        }
                        // Search global variables
                        if (!resolved && (frame.getGlobals() != null)) {
                            // Globals are searched through the children of the frame's globals
                            // variable, and only when the frame has one.
                            resolved = resolveEvaluation(args, response, ScopeIndex.GLOBAL, frameId, frame.getGlobals().getChildren(), frame);
                        }
                        // Search the current objects' properties, for hover which can't prefix 'self.' keyword.
                        if (!resolved) {
                            // A hover over a bare name such as "count" becomes "self.count"; it is
                            // matched against the arguments list, so it succeeds only when an
                            // argument named self exists. The request object itself is changed.
                            if (!expression.contains(".") && !expression.contains("[")) {
                                args.setExpression("self." + expression);
                                resolved = resolveEvaluation(args, response, ScopeIndex.ARGS, frameId, frame.getArgs(), frame);
                            }
                        }
                    }
                }
                // Every path that fails to resolve ends here, including an invalid frame.
                if (!resolved) {
                    response.setResult("not available");
                }
            }
            return response;
        });
        return future;
    }

    /**
     * Builds up to three scopes in the order Globals, Arguments, Locals, leaving out any that is
     * empty. Each scope gets a new reference key with variable index 0 and no variable, so its
     * handle is 0, which variables reads as a whole-scope request.
     */
    @Override
    public CompletableFuture<ScopesResponse> scopes(ScopesArguments args) {
        CompletableFuture<ScopesResponse> future = CompletableFuture.supplyAsync(() -> {
            ScopesResponse scopesResponse = new ScopesResponse();
            synchronized (this) {
                if (mFrameManager != null) {
                    // A frame id beyond the stack gives a response with no scopes set.
                    if (args.getFrameId() < mFrameManager.getStackFrames().size()) {
                        StackFrame frame = mFrameManager.getStackFrames().get(args.getFrameId());
                        Variable globals = frame.getGlobals();
                        List<Variable> frameArgs = frame.getArgs();
                        List<Variable> frameLocals = frame.getLocals();
                        int numArgs = frameArgs.size();
                        int numLocals = frameLocals.size();
                        // With 2 arguments, no locals and non-empty globals, numScopes is 2:
                        // Globals and Arguments.
                        int numScopes = (numArgs > 0) ? 1 : 0;
                        if (numLocals > 0) {
                            numScopes++;
                        }
                        boolean showGlobals = (globals != null) && (globals.getChildren() != null) && (globals.getChildren().size() > 0);
                        if (showGlobals) {
                            numScopes++;
                        }
                        Scope[] scopes = new Scope[numScopes];
                        int idx = 0;
                        if (showGlobals) {
                            Scope scope = populateScopeCommonFields(frame);
                            scope.setName("Globals ($)");
                            scope.setNamedVariables(globals.getChildren().size());
                            int variablesReferenceKey = getVariableReferenceKey(args.getFrameId(), ScopeIndex.GLOBAL, 0, null);
                            scope.setVariablesReference(variablesReferenceKey);
                            scopes[idx++] = scope;
                        }
                        if (numArgs > 0) {
                            Scope scope = populateScopeCommonFields(frame);
                            scope.setName("Arguments");
                            scope.setNamedVariables(numArgs);
                            int variablesReferenceKey = getVariableReferenceKey(args.getFrameId(), ScopeIndex.ARGS, 0, null);
                            scope.setVariablesReference(variablesReferenceKey);
                            scopes[idx++] = scope;
                        }
                        if (numLocals > 0) {
                            Scope scope = populateScopeCommonFields(frame);
                            scope.setName("Locals");
                            scope.setNamedVariables(numLocals);
                            int variablesReferenceKey = getVariableReferenceKey(args.getFrameId(), ScopeIndex.LOCALS, 0, null);
                            scope.setVariablesReference(variablesReferenceKey);
                            // The index is not advanced because Locals is always the last scope.
                            scopes[idx] = scope;
                        }
                        scopesResponse.setScopes(scopes);
                    }
                } else {
                    // Without a captured FrameManager the response carries an empty array.
                    Scope[] scopes = new Scope[0];
                    scopesResponse.setScopes(scopes);
                }
            }
            return scopesResponse;
        });
        return future;
    }

    /**
     * Lists the variables behind a reference key. A key with variable index 0 and handle 0 lists a
     * whole scope; any other key expands the compound variable whose memory handle it stores,
     * starting the search at the globals variable or at the top-level argument or local it names.
     */
    @Override
    public CompletableFuture<VariablesResponse> variables(VariablesArguments args) {
        CompletableFuture<VariablesResponse> future = CompletableFuture.supplyAsync(() -> {
            VariablesResponse variablesResponse = new VariablesResponse();
            Integer variableReferenceKey = args.getVariablesReference();
            synchronized (this) {
                // Looked up under the lock. A key not in the current stack trace's storage gets
                // no variables.
                VariableReference variableReference = mVariableStorage != null ? mVariableStorage.get(variableReferenceKey) : null;
                // Keys from before the latest stack trace, or any unknown key, produce an empty
                // list.
                if (variableReference == null) {
                    variablesResponse.setVariables(new org.eclipse.lsp4j.debug.Variable[0]);
                    return variablesResponse;
                }
                int frameIdx = variableReference.getFrameIndex();
                ScopeIndex scopeIdx = variableReference.getScopeIndex();
                int varIdx = variableReference.getVariableIndex();
                int varMemHandle = variableReference.getMemoryHandle();
                VariableFlag varFlag = variableReference.getVariableFlag();
                int dicElementIdx = variableReference.getElementIndex();
                // Count 0 means all remaining variables; start defaults to 0.
                int numReq = args.getCount() != null ? args.getCount().intValue() : 0;
                int startIdx = args.getStart() != null ? args.getStart().intValue() : 0;
                // The format's hex flag is unboxed, so a format without a hex value is not
                // expected here.
                boolean showHex = args.getFormat() != null ? args.getFormat().getHex().booleanValue() : false;
                // A frame index no longer in the stack gives an empty list.
                if (mFrameManager != null && mFrameManager.getStackFrames().size() > frameIdx) {
                    StackFrame frame = mFrameManager.getStackFrames().get(frameIdx);
                    if (ScopeIndex.GLOBAL == scopeIdx) {
                        // The whole globals scope is taken from the children of the variable found
                        // by findAncestors with handle 0 under the globals variable, refreshed
                        // first when needed. If none is found getVariableUpdatedChildren returns
                        // null and populateVariables yields an empty array.
                        if ((varIdx == 0) && (varMemHandle == 0)) {
                            List<Variable> children = getVariableUpdatedChildren(varMemHandle, varFlag, frame.getGlobals(), frameIdx);
                            org.eclipse.lsp4j.debug.Variable[] variables = populateVariables(frameIdx, showHex, ScopeIndex.GLOBAL, startIdx, numReq, children, null, null, null, true);
                            variablesResponse.setVariables(variables);
                        } else {
                            // Nested globals are expanded from the globals variable downward,
                            // following the stored handle.
                            org.eclipse.lsp4j.debug.Variable[] variables = populateVariableChildren(varMemHandle, varFlag, frame.getGlobals(), frameIdx, showHex, ScopeIndex.GLOBAL, startIdx, numReq, varIdx, dicElementIdx, variableReferenceKey, true);
                            variablesResponse.setVariables(variables);
                        }
                    } else if ((frame.getArgs().size() > 0) && (ScopeIndex.ARGS == scopeIdx)) {
                        if ((varIdx == 0) && (varMemHandle == 0)) {
                            org.eclipse.lsp4j.debug.Variable[] variables = populateVariables(frameIdx, showHex, ScopeIndex.ARGS, startIdx, numReq, frame.getArgs(), null, null, null, true);
                            variablesResponse.setVariables(variables);
                        } else if (varMemHandle != 0) {
                            // The stored index names the top-level argument whose subtree contains
                            // the value to expand; populateVariables keeps passing that index
                            // down, so deeper keys still point at it.
                            if (varIdx < frame.getArgs().size()) {
                                Variable argVariable = frame.getArgs().get(varIdx);
                                org.eclipse.lsp4j.debug.Variable[] variables = populateVariableChildren(varMemHandle, varFlag, argVariable, frameIdx, showHex, ScopeIndex.ARGS, startIdx, numReq, varIdx, dicElementIdx, variableReferenceKey, true);
                                variablesResponse.setVariables(variables);
                            }
                        }
                    } else if ((frame.getLocals().size() > 0) && (ScopeIndex.LOCALS == scopeIdx)) {
                        if ((varIdx == 0) && (varMemHandle == 0)) {
                            org.eclipse.lsp4j.debug.Variable[] variables = populateVariables(frameIdx, showHex, ScopeIndex.LOCALS, startIdx, numReq, frame.getLocals(), null, null, null, true);
                            variablesResponse.setVariables(variables);
                        } else if (varMemHandle != 0) {
                            if (varIdx < frame.getLocals().size()) {
                                Variable localVar = frame.getLocals().get(varIdx);
                                org.eclipse.lsp4j.debug.Variable[] variables = populateVariableChildren(varMemHandle, varFlag, localVar, frameIdx, showHex, ScopeIndex.LOCALS, startIdx, numReq, varIdx, dicElementIdx, variableReferenceKey, true);
                                variablesResponse.setVariables(variables);
                            }
                        }
                    }
                } else {
                    org.eclipse.lsp4j.debug.Variable[] variables = new org.eclipse.lsp4j.debug.Variable[0];
                    variablesResponse.setVariables(variables);
                }
            }
            return variablesResponse;
        });
        return future;
    }

    /**
     * Reports the single thread "main" with id 0, the only thread every other request accepts.
     */
    @Override
    public CompletableFuture<ThreadsResponse> threads() {
        CompletableFuture<ThreadsResponse> future = CompletableFuture.supplyAsync(() -> {
            // We are single threaded.
            ThreadsResponse threadResponse = new ThreadsResponse();
            org.eclipse.lsp4j.debug.Thread[] threads = new org.eclipse.lsp4j.debug.Thread[1];
            org.eclipse.lsp4j.debug.Thread thread = new org.eclipse.lsp4j.debug.Thread();
            thread.setName(THREAD_NAME);
            thread.setId(THREAD_ID);
            threads[0] = thread;
            threadResponse.setThreads(threads);
            return threadResponse;
        });
        return future;
    }

    //////////////////////////////////////////////////////////////////////////////

    @Override
    public CompletableFuture<Capabilities> initialize(InitializeRequestArguments args) {
        // Announces hover evaluation, the configurationDone request and the terminate request;
        // restart is announced as unsupported.
        CompletableFuture<Capabilities> future = CompletableFuture.supplyAsync(() -> {
            Capabilities capabilities = new Capabilities();
            capabilities.setSupportsEvaluateForHovers(true);
            capabilities.setSupportsConfigurationDoneRequest(true);
            capabilities.setSupportsTerminateRequest(true);
            capabilities.setSupportsRestartRequest(false);
            return capabilities;
        });
        return future;
    }

    /**
     * Reads the launch flags, where a missing flag counts as false, and creates a fresh confirmed
     * table. It then loads the program with FILE, sends its debug XML to the device, and for an
     * additional program adds an inferior and sends that program's debug XML too.
     */
    @Override
    public CompletableFuture<Void> launch(Map<String, Object> args) {
        synchronized (this) {
            // Each present flag is cast to boolean, so the client must send real booleans.
            mNoDebug = args.containsKey("noDebug") && (boolean) args.get("noDebug");
            mStopAtLaunch = args.containsKey("stopAtLaunch") && (boolean) args.get("stopAtLaunch");
            mRunTests = args.containsKey("runTests") && (boolean) args.get("runTests");
            mRunNativePairing = args.containsKey("runNativePairing") && (boolean) args.get("runNativePairing");
            mBreakpointsTable = new ConcurrentHashMap<>();
            // File
            List<String> fileArgs = new ArrayList<>(Arrays.asList(
                    (String) args.get("prg"),
                    (String) args.get("prgDebugXml"),
                    (String) args.get("device")
                    ));
            // Test runs add the TESTS mode argument followed by a filter string or null.
            if (mRunTests) {
                fileArgs.add(FileCommandHelper.RunMode.TESTS.getArg());
                // Passing in filters. The tests filter argument is optional.
                Object testArgs = args.get("tests");
                if (testArgs != null) {
                    if(!(testArgs instanceof List)) {
                        sendError("Value in 'tests' argument is not an array.");
                        // A malformed tests filter stops the launch before any command is sent.
                        return null;
                    }
                    List<Object> testArgsList = (List<Object>) testArgs;
                    StringBuilder builder = new StringBuilder();
                    for (Object test : testArgsList) {
                        if (test instanceof String) {
                            // Each test name is followed by a space; ["a", "b"] becomes "a b "
                            // with a trailing space.
                            builder.append(test);
                            builder.append(' ');
                        } else {
                            sendError("Value in 'tests' array argument is not a string.");
                            return null;
                        }
                    }
                    fileArgs.add(builder.toString());
                } else {
                    // A null keeps the filter slot so the settings JSON lands in the same position
                    // in both modes.
                    fileArgs.add(null);
                }
            } else {
                // The number of arguments are different with run tests and not run tests commands.
                fileArgs.add(null);
                // Two nulls stand in for the mode and filter slots, keeping FILE's positional
                // arguments aligned.
                fileArgs.add(null);
            }
            // Passes the settings JSON.
            fileArgs.add((String) args.get("settingsJson"));
            // Run the native pairing app together with the debug app.
            if (mRunNativePairing) {
                // Native pairing adds a seventh argument and creates the cache table that
                // breakpoints for the second app are kept in.
                fileArgs.add("runNativePairing");
                mCachedBreakpointsTable = new ConcurrentHashMap<>();
            }
            // The FILE arguments are, in order: program, debug XML, device, mode or null, filter
            // or null, settings JSON, and optionally "runNativePairing".
            mCommandController.handleCommand(new CommandParser.ParsedCommand(CommandParser.Command.FILE, fileArgs));
            // Send
            String prgDebugXml = (String) args.get("prgDebugXml");
            if (prgDebugXml != null) {
                File file = new File(prgDebugXml);
                // The debug XML is sent to a device path ending in its upper-cased file name;
                // "/out/app.prg.debug.xml" is sent as "APP.PRG.DEBUG.XML" in that folder.
                List<String> sendArgs = new ArrayList<>(Arrays.asList(prgDebugXml, "0:/GARMIN/Debug/" + file.getName().toUpperCase()));
                mCommandController.handleCommand(new CommandParser.ParsedCommand(CommandParser.Command.SEND, sendArgs));
            }
            // Additional program info
            String additionalPrg = (String) args.get("additionalPrg");
            String additionalPrgDebugXml = (String) args.get("additionalPrgDebugXml");
            // Both the additional program and its debug XML are required; if only one is given
            // neither is used.
            if (additionalPrg != null && additionalPrgDebugXml != null) {
                // Add an inferior for the additional app
                List<String> inferiorArgs = new ArrayList<>(Arrays.asList(additionalPrg, additionalPrgDebugXml));
                mCommandController.handleCommand(new CommandParser.ParsedCommand(CommandParser.Command.ADDINFERIOR, inferiorArgs));
                // Send the additional prg debug xml file to the device
                File file = new File(additionalPrgDebugXml);
                List<String> sendArgs = new ArrayList<>(Arrays.asList(additionalPrgDebugXml, "0:/GARMIN/Debug/" + file.getName().toUpperCase()));
                // The new cache table below replaces any created above for native pairing, so the
                // cache starts empty either way.
                mCommandController.handleCommand(new CommandParser.ParsedCommand(CommandParser.Command.SEND, sendArgs));
                // Init a new breakpoint table to cache breakpoints.
                mCachedBreakpointsTable = new ConcurrentHashMap<>();
            }
        }
        return CompletableFuture.completedFuture(null);
    }

    /**
     * Starts the foreground app unless it should stay stopped at launch; in no-debug mode it
     * always runs. This follows the initialized event sent from entry, so the client's breakpoints
     * are in place before the app runs.
     */
    @Override
    public CompletableFuture<Void> configurationDone(ConfigurationDoneArguments args) {
        synchronized (this) {
            try {
                if (!mStopAtLaunch || mNoDebug) {
                    mCommandController.resumeExecution(mForegroundAppId, "run the app");
                }

            } catch (MonkeyDoDoHelper.MonkeyDoDoException ex) {
                sendError(ex.getMessage());
            }
        }
        return CompletableFuture.completedFuture(null);
    }

    // Private methods

    private Scope populateScopeCommonFields(StackFrame frame) {
        // The scope carries the frame's file name without a path, plus the frame's line.
        Scope scope = new Scope();
        Source source = new Source();
        source.setName(frame.filename);
        scope.setSource(source);
        scope.setLine(frame.lineNumber);
        return scope;
    }

    /**
     * Finds the path from the root variable down to the variable holding the given handle, asks
     * the controller to refresh that variable's children if they are out of date, and returns
     * them. Returns null, after an error message, when no variable matches.
     */
    private List<Variable> getVariableUpdatedChildren(int varMemHandle, VariableFlag varFlag, Variable rootParent, int frameIdx) {
        // Find the parent variable with memory handle.
        Stack<Variable> ancestors = findAncestors( rootParent, varMemHandle, varFlag);
        if (ancestors.isEmpty()) {
            sendError("Unable to expand the variable.");
            return null;
        }
        Variable parent = ancestors.peek();
        // Populate children if the variable is of a compound type.
        if (parent.canHaveChildren()) {
            // Avoid populating children for a second time.
            if (parent.childrenNeedUpdating()) {
                // Update variable children values
                mCommandController.updateVariableChildren(ancestors, frameIdx);
            }
        }
        List<Variable> children = parent.getChildren();
        return children;
    }

    /**
     * Expands the variable holding the given handle under rootParent, refreshing its children when
     * needed. Dictionary references go to populateDictionary; anything else is listed by
     * populateVariables, sorted by name only when requested and the parent is not an array, byte
     * array or dictionary, so indexed elements keep their order.
     */
    private org.eclipse.lsp4j.debug.Variable[] populateVariableChildren(int varMemHandle, VariableFlag varFlag,
                                                                        Variable rootParent, int frameIdx,
                                                                        boolean showHex, ScopeIndex scopeIdx, int startIdx,
                                                                        int numReqVars, Integer parentIdx, int dicElementIdx,
                                                                        Integer variableReferenceKey, boolean sort) {
        org.eclipse.lsp4j.debug.Variable[] emptyArray = new org.eclipse.lsp4j.debug.Variable[0];
        // Find the parent variable with memory handle.
        Stack<Variable> ancestors = findAncestors( rootParent, varMemHandle, varFlag);
        if (ancestors.isEmpty()) {
            sendError("Unable to expand the variable.");
            return emptyArray;
        }
        Variable parent = ancestors.peek();
        // Populate children if the variable is of a compound type.
        if (parent.canHaveChildren()) {
            // Avoid populating children for a second time.
            if (parent.childrenNeedUpdating()) {
                // Update variable children values
                mCommandController.updateVariableChildren(ancestors, frameIdx);
            }
        }
        List<Variable> children = parent.getChildren();
        if (children != null && children.size() != 0) {
            // getParentPrefix empties the ancestor stack, so it can only run after the refresh
            // call above that needs the stack.
            String parentPrefixStr = getParentPrefix(ancestors);
            // Dictionary rendering is chosen from the root variable's value type together with the
            // stored flag.
            if (rootParent.getValue() instanceof DictionaryValue &&
                    (varFlag == VariableFlag.DICTIONARY || varFlag == VariableFlag.DICTIONARY_ELEMENT)) {
                return populateDictionary(frameIdx, showHex, scopeIdx, startIdx, numReqVars, children, parentIdx,
                        varFlag, dicElementIdx, rootParent, parentPrefixStr, variableReferenceKey);
            } else {
                sort = sort && (parent == null ||
                        (!(parent.getValue() instanceof ArrayValue) &&
                        !(parent.getValue() instanceof ByteArrayValue) &&
                        !(parent.getValue() instanceof DictionaryValue)));
                return populateVariables(frameIdx, showHex, scopeIdx, startIdx, numReqVars, children, parentIdx, parentPrefixStr, variableReferenceKey, sort);
            }
        }
        return emptyArray;
    }

    /**
     * Breadth-first search from parent for the variable whose raw value, read as an Integer,
     * equals memHandle and whose kind agrees with varFlag. Each queue entry holds the full path
     * from parent, so the result is that path with the match on top, or an empty stack when
     * nothing matches.
     */
    private Stack<Variable> findAncestors(Variable parent, int memHandle, VariableFlag varFlag) {
        // Initialize with the parent variable, which can be a global parent or a local variable.
        Stack<Variable> ancestors = new Stack<>();
        ancestors.push(parent);
        List<Stack<Variable>> varStackList = new ArrayList<>();
        varStackList.add(ancestors);
        Stack<Variable> result = new Stack<>();
        while (!varStackList.isEmpty()) {
            Stack<Variable> varStack = varStackList.get(0);
            Variable currentVar = varStack.peek();
            Value varValue = currentVar.getValue();
            // Check the value field of the current variable.
            if (((Integer) varValue.getMonkeyValue().getValue()).intValue() == memHandle) {
                // UNDEFINED matches compound values that are neither weak pointers nor
                // dictionaries; DICTIONARY and DICTIONARY_ELEMENT match dictionaries; WEAK_POINTER
                // matches weak pointers. A handle match with the wrong kind keeps searching.
                if ((!(varValue instanceof WeakPointerValue) && !(varValue instanceof DictionaryValue) && (varFlag == VariableFlag.UNDEFINED)) ||
                        (varValue instanceof DictionaryValue && (varFlag == VariableFlag.DICTIONARY || varFlag == VariableFlag.DICTIONARY_ELEMENT)) ||
                        (varValue instanceof WeakPointerValue && (varFlag == VariableFlag.WEAK_POINTER))) {
                    result = varStack;
                    break;
                }
            }
            // Only children that can have children are queued, so below the starting variable only
            // compound values are compared.
            if (currentVar.canHaveChildren()) {
                List<Variable> children = currentVar.getChildren();
                if (children != null) {
                    for (Variable child : children) {
                        if (child != null && child.canHaveChildren()) {
                            // Each child gets its own copy of the path, so sibling paths do not
                            // share pushes.
                            Stack<Variable> childStack = (Stack<Variable>) varStack.clone();
                            childStack.push(child);
                            varStackList.add(childStack);
                        }
                    }
                }
            }
            // The front entry is removed only after its children are queued, which keeps the order
            // breadth-first, so the shallowest match wins.
            varStackList.remove(0);
        }
        return result;
    }

    /**
     * Turns a window of variables into protocol variables. Top-level entries use their own name as
     * evaluate name; nested ones use "prefix.name" and record it in mNameRefKeyMap. Compound
     * values with children get a new reference key, and their text is the type plus a size, or the
     * bytes for byte arrays. Other values show their JSON text, or the value with its type.
     */
    private org.eclipse.lsp4j.debug.Variable[] populateVariables(int frameIdx, boolean showHex, ScopeIndex scopeIdx,
                                                                 int startIdx, int numReqVars, List<Variable> children,
                                                                 Integer parentIdx, String parentPrefix,
                                                                 Integer variableReferenceKey, boolean sort) {
        if (children != null && children.size() != 0) {
            // With 10 children a count of 3 gives 3 entries, while 0 or 20 gives all 10.
            numReqVars = (numReqVars > 0) && (numReqVars <= children.size()) ? numReqVars : children.size();
            org.eclipse.lsp4j.debug.Variable[] variables = new org.eclipse.lsp4j.debug.Variable[numReqVars];
            int count = 0;
            for (int idx = startIdx; (idx < children.size()) && (count < numReqVars); idx++, count++) {
                variables[idx - startIdx] = new org.eclipse.lsp4j.debug.Variable();
                Variable curVar = children.get(idx);
                String vName = curVar.getMonkeyCVariable().getName();
                // Variables with empty names get neither a name nor an evaluate name.
                if (!vName.isEmpty()) {
                    variables[idx - startIdx].setName(vName);
                    if (parentIdx == null) {
                        variables[idx - startIdx].setEvaluateName(vName);
                    } else if (variableReferenceKey != null) {
                        String evaluateName = String.format(COMPOUND_NAME_FORMAT, parentPrefix, vName);
                        String varRefKeyIdx = String.format(EVALUATE_NAME_VR_FORMAT, variableReferenceKey, idx);
                        // putIfAbsent keeps the first key recorded for a name; later listings that
                        // create new keys do not replace it.
                        mNameRefKeyMap.putIfAbsent(evaluateName, varRefKeyIdx);
                        variables[idx - startIdx].setEvaluateName(evaluateName);
                    } else {
                        sendError("Unable to set EvaluateName");
                    }
                }
                variables[idx - startIdx].setType(curVar.getValue().getTypeString());
                // Strings can have children but are shown as plain values without a reference.
                if (curVar.canHaveChildren() && !(curVar.getValue() instanceof StringValue)) {
                    if (curVar.getChildren() != null && curVar.getChildren().size() > 0) {
                        int variablesReferenceKey = 0;
                        // A top-level variable is keyed by its own index; a nested one carries its
                        // parent's index, so every key under one argument or local keeps that
                        // top-level index for variables to start from.
                        int refIdx = parentIdx == null ? idx : parentIdx;
                        variablesReferenceKey = getVariableReferenceKey(frameIdx, scopeIdx, refIdx, curVar);
                        variables[idx - startIdx].setVariablesReference(variablesReferenceKey);
                    }
                    StringBuilder value = new StringBuilder();
                    value.append(curVar.getValue().getTypeString());
                    if (curVar.getValue() instanceof ArrayValue || curVar.getValue() instanceof ByteArrayValue || curVar.getValue() instanceof DictionaryValue) {
                        // Show the size
                        int size = curVar.getChildren().size();
                        if (curVar.getValue() instanceof DictionaryValue) {
                            // Dictionary children hold both keys and values.
                            size /= 2;
                        }
                        variables[idx - startIdx].setIndexedVariables(size);
                        if (curVar.getValue() instanceof ByteArrayValue) {
                            value.append(" ").append(curVar.getValue().getValueJsonString(showHex));
                        } else {
                            value.append(" {size: ").append(size).append("}");
                        }
                    }
                    variables[idx - startIdx].setValue(value.toString());
                } else {
                    // Fall back to the value with its type when there is no JSON value.
                    if ((curVar.getValue().getValueJsonString(showHex) != null) && (!curVar.getValue().getValueJsonString(showHex).isEmpty())) {
                        variables[idx - startIdx].setValue(curVar.getValue().getValueJsonString(showHex));
                    } else {
                        variables[idx - startIdx].setValue(curVar.getValue().getValueWithTypeString());
                    }
                }
            }
            // Sorting compares names, so every entry needs one when it is enabled.
            if (sort) {
                // Sort by name.
                Arrays.sort(variables, (a, b) ->  (a.getName().compareTo(b.getName())));
            }
            return variables;
        }
        org.eclipse.lsp4j.debug.Variable variables[] = new org.eclipse.lsp4j.debug.Variable[0];
        return variables;
    }

    /**
     * Joins the names on the ancestor path with dots, then strips a leading "$." from the globals
     * root and the trailing dot; "$", "cfg", "opts" become "$.cfg.opts." and then "cfg.opts". The
     * stack is emptied as it is read.
     */
    private String getParentPrefix(Stack<Variable> ancestors) {
        StringBuilder stringBuilder = new StringBuilder();
        while (!ancestors.isEmpty()) {
            Variable parent = ancestors.remove(0);
            stringBuilder.append(parent.getMonkeyCVariable().getName() + COMPOUND_NAME_JOIN_CHAR);
        }
        String result = stringBuilder.toString();
        // Trim children path prefix to the parent path name.
        if (result.length() > 0) {
            // app global variables
            if (result.startsWith("$" + COMPOUND_NAME_JOIN_CHAR)) {
                // Two characters are removed, the length of "$.".
                result = result.substring(2);
            }
            if (result.endsWith(COMPOUND_NAME_JOIN_CHAR)) {
                result = result.substring(0, result.length() - 1);
            }
        }
        return result;
    }

    /**
     * Renders a dictionary whose children alternate key and value, entry i at 2i and 2i+1. For a
     * DICTIONARY reference each entry becomes a row named by its key, with evaluate name
     * "prefix[key]" and a new key marked as that entry. For a DICTIONARY_ELEMENT reference only
     * that entry's key and value are listed, as two rows.
     */
    private org.eclipse.lsp4j.debug.Variable[] populateDictionary(
            int frameIdx, boolean showHex, ScopeIndex scopeIdx, int startIdx, int numReqVars,
            List<Variable> children, Integer parentIdx, VariableFlag varFlag,
            int elementIdx, Variable parent, String parentPrefix,
            Integer variableReferenceKey) {
        // 8 children hold 4 entries.
        int numEntries = children.size() / 2;
        // The original count is kept for the element case, which lists two variables rather than
        // entries.
        int requestedCount = numReqVars;
        numReqVars = (numReqVars > 0) && (numReqVars <= numEntries) ? numReqVars : numEntries;
        org.eclipse.lsp4j.debug.Variable[] variables = new org.eclipse.lsp4j.debug.Variable[numReqVars];
        if (varFlag == VariableFlag.DICTIONARY) {
            int idx = startIdx;
            int count = 0;
            while (idx < numEntries && count < numReqVars) {
                variables[(idx - startIdx)] = new org.eclipse.lsp4j.debug.Variable();
                int arrayIndex = 2 * idx;
                Variable keyVar = children.get(arrayIndex);
                arrayIndex += 1;
                Variable valueVar = children.get(arrayIndex);
                StringBuilder nameString = new StringBuilder();
                Value key = keyVar.getValue();
                if (keyVar.canHaveChildren() && !(key instanceof StringValue)) {
                    nameString.append(key.getTypeString());
                } else {
                    if ((key.getValueJsonString(showHex) != null) && (!key.getValueJsonString(showHex).isEmpty())) {
                        nameString.append(key.getValueJsonString(showHex));
                    } else {
                        nameString.append(key.getValueWithTypeString());
                    }
                }
                String name = nameString.toString();
                variables[(idx - startIdx)].setName(name);
                String nameWithoutType = name;
                // Remove the type string
                int pos = name.indexOf("(");
                if (pos != -1) {
                    nameWithoutType = name.substring(0, pos - 1);
                }
                String evaluateName = String.format(COMPUND_DICTIONARY_NAME_FORMAT, parentPrefix, nameWithoutType);
                String varRefIdx = String.format(EVALUATE_NAME_VR_FORMAT, variableReferenceKey, idx);
                mNameRefKeyMap.putIfAbsent(evaluateName, varRefIdx);
                variables[(idx - startIdx)].setEvaluateName(evaluateName);
                StringBuilder valueString = new StringBuilder();
                Value value = valueVar.getValue();
                if (valueVar.canHaveChildren() && !(value instanceof StringValue)) {
                    valueString.append(value.getTypeString());
                } else {
                    if ((value.getValueJsonString(showHex) != null) && (!value.getValueJsonString(showHex).isEmpty())) {
                        valueString.append(value.getValueJsonString(showHex));
                    } else {
                        valueString.append(value.getValueWithTypeString());
                    }
                }
                variables[(idx - startIdx)].setValue(valueString.toString());
                // The new key stores the dictionary's handle; its flag is then changed from
                // DICTIONARY to DICTIONARY_ELEMENT with this entry's index, so expanding the row
                // lists just this pair.
                int refKey = getVariableReferenceKey(frameIdx, scopeIdx, parentIdx, parent);
                VariableReference ref = mVariableStorage.get(refKey);
                ref.setFlag(VariableFlag.DICTIONARY_ELEMENT);
                ref.setElementIndex(idx);
                variables[(idx - startIdx)].setVariablesReference(refKey);
                count++;
                idx++;
            }
        } else if ((varFlag == VariableFlag.DICTIONARY_ELEMENT) && elementIdx < numEntries) {
            int arrayIndex = 2 * elementIdx;
            Variable key = children.get(arrayIndex);
            arrayIndex += 1;
            Variable value = children.get(arrayIndex);
            // Place the key-value pair in index 0 and 1 to get key enumerated as name and value as value.
            List<Variable> vars = new ArrayList<>();
            vars.add(key);
            vars.add(value);
            // Sorting is off so the key stays first and the value second.
            return populateVariables(frameIdx, showHex, scopeIdx, startIdx, requestedCount, vars, parentIdx, parentPrefix, variableReferenceKey, false);
        }
        return variables;
    }

    // Each call stores a new reference under a new key; the keys restart with each stack trace request.
    private int getVariableReferenceKey(int frameIdx, ScopeIndex scopeIdx, int varIdx, Variable var) {
        // The counter is incremented before use, so the first key after a stack trace is 1 and
        // never 0, which the protocol reserves for no children. A given variable's handle and
        // weak-pointer or dictionary flag are stored with it.
        int key = mVariableIdentifier.incrementAndGet();
        VariableReference ref = new VariableReference(frameIdx, scopeIdx, varIdx);
        if (var != null) {
            ref.setMemoryHandle((int)var.getValue().getMonkeyValue().getValue());
            if (var.getValue() instanceof WeakPointerValue) {
                ref.setFlag(VariableFlag.WEAK_POINTER);
            } else if (var.getValue() instanceof DictionaryValue) {
                ref.setFlag(VariableFlag.DICTIONARY);
            }
        }
        mVariableStorage.put(key, ref);
        return key;
    }

    /**
     * Matches the first segment of the expression by name in the given list. A single segment is
     * answered from that variable directly. A longer expression re-lists the whole scope to get
     * the matched variable's reference key, then follows the remaining segments through
     * resolveEvaluationExt.
     */
    private boolean resolveEvaluation(EvaluateArguments args, EvaluateResponse response,
                                      ScopeIndex scopeIndex, int frameId, List<Variable> variables,
                                      StackFrame frame) {
        boolean found = false;
        boolean showHex = args.getFormat() != null ? args.getFormat().getHex().booleanValue() : false;
        String expression = args.getExpression();
        EvaluateContext evaContext = new EvaluateContext(expression);
        String nextToMatch = evaContext.getNextExpression();
        for (int idx = 0; idx < variables.size(); idx++) {
            Variable var = variables.get(idx);
            if (var.getMonkeyCVariable().getName().equals(nextToMatch)) {
                // Find the match.
                if (!evaContext.hasNext()) {
                    // The last expression to evaluate.
                    populateEvaluationResult(response, showHex, frameId, scopeIndex, idx, var);
                    found = true;
                    break;
                } else {
                    // Traverses children struct.
                    Integer variableReferenceKey = null;
                    // This listing creates new reference keys for every compound variable in the
                    // scope, all added to the storage.
                    org.eclipse.lsp4j.debug.Variable[] rootChildren = populateVariables(frameId, showHex, scopeIndex,
                            0, variables.size(), variables, null, null,
                            null, false);
                    for (org.eclipse.lsp4j.debug.Variable child : rootChildren) {
                        if (child.getName().equals(nextToMatch)) {
                            variableReferenceKey = child.getVariablesReference();
                            break;
                        }
                    }
                    if (variableReferenceKey != null) {
                        // A key of 0 means the matched variable has nothing to descend into, so
                        // the search stops as unresolved.
                        if (variableReferenceKey == 0) {
                            // No children to traverse.
                            break;
                        } else {
                            evaContext.moveNext();
                            if (scopeIndex == ScopeIndex.GLOBAL) {
                                // The root parent is the global object.
                                var = frame.getGlobals();
                            }
                            // For arguments and locals the matched variable itself is the root for
                            // the deeper search.
                            if (resolveEvaluationExt(response, scopeIndex, showHex, evaContext, var, variableReferenceKey)) {
                                found = true;
                                break;
                            }
                        }
                    }
                }
            }
        }
        return found;
    }

    // Render by unfolding one level down at each child of a compound object.
    private boolean resolveEvaluationExt(EvaluateResponse response, ScopeIndex scopeIndex, boolean showHex,
                                         EvaluateContext evaContext, Variable rootParent,
                                         Integer variableReferenceKey) {
        // Lists all children of the referenced variable, unsorted, and matches the next segment
        // against the displayed names, recursing while segments remain; the last match supplies
        // type, value and reference. Dictionary entries are matched by their displayed key text.
        boolean found = false;
        VariableReference variableReference = mVariableStorage.get(variableReferenceKey);
        int frameIdx = variableReference.getFrameIndex();
        int varIdx = variableReference.getVariableIndex();
        int varMemHandle = variableReference.getMemoryHandle();
        VariableFlag varFlag = variableReference.getVariableFlag();
        int dicElementIdx = variableReference.getElementIndex();
        org.eclipse.lsp4j.debug.Variable[] children = populateVariableChildren(varMemHandle, varFlag, rootParent, frameIdx, showHex, scopeIndex,
                0, 0, varIdx, dicElementIdx,
                variableReferenceKey, false);
        for (int childIdx = 0; childIdx < children.length; childIdx++) {
            org.eclipse.lsp4j.debug.Variable child = children[childIdx];
            String childName = child.getName();
            if (childName.equals(evaContext.getNextExpression())) {
                if (!evaContext.hasNext()) {
                    response.setType(child.getType());
                    response.setResult(child.getValue());
                    response.setVariablesReference(child.getVariablesReference());
                    found = true;
                    break;
                } else {
                    // Traverses children struct.
                    variableReferenceKey = child.getVariablesReference();
                    if (variableReferenceKey == 0) {
                        // No children to traverse.
                        break;
                    } else {
                        evaContext.moveNext();
                        if (resolveEvaluationExt(response, scopeIndex, showHex, evaContext, rootParent, variableReferenceKey)) {
                            found = true;
                            break;
                        }
                    }
                }
            }
        }
        return found;
    }

    // Resolves an evaluate name cached by an earlier variables request.
    private boolean resolveEvaluationByVR(EvaluateArguments args, EvaluateResponse response, int variableReferenceKey,
                                          int childIdx, StackFrame frame) {
        // Answers a name recorded by an earlier listing: re-lists the children of the stored
        // reference and takes the child at the recorded index, starting from the top-level
        // argument or local at the stored index, or from the globals variable.
        boolean found = false;
        boolean showHex = args.getFormat() != null ? args.getFormat().getHex().booleanValue() : false;
        VariableReference variableReference = mVariableStorage.get(variableReferenceKey);
        int frameIdx = variableReference.getFrameIndex();
        ScopeIndex scopeIdx = variableReference.getScopeIndex();
        int varIdx = variableReference.getVariableIndex();
        int varMemHandle = variableReference.getMemoryHandle();
        VariableFlag varFlag = variableReference.getVariableFlag();
        int dicElementIdx = variableReference.getElementIndex();
        Variable rootParent = frame.getGlobals(); // Default
        if (scopeIdx == ScopeIndex.ARGS) {
            rootParent = frame.getArgs().get(varIdx);
        } else if (scopeIdx == ScopeIndex.LOCALS) {
            rootParent = frame.getLocals().get(varIdx);
        }
        org.eclipse.lsp4j.debug.Variable[] children = populateVariableChildren(varMemHandle, varFlag, rootParent, frameIdx, showHex, scopeIdx,
                0, 0, varIdx, dicElementIdx,
                variableReferenceKey, false);
        // An index beyond the current children leaves the expression unresolved, so "not
        // available" is returned.
        if (childIdx < children.length) {
            org.eclipse.lsp4j.debug.Variable child = children[childIdx];
            response.setType(child.getType());
            response.setResult(child.getValue());
            response.setVariablesReference(child.getVariablesReference());
            found = true;
        }
        return found;
    }

    /**
     * Formats one variable the same way populateVariables does, giving a compound variable with
     * children a new reference key so the client can expand the result.
     */
    private void populateEvaluationResult(EvaluateResponse response, boolean showHex,
                                          int frameId, ScopeIndex scopeIdx, int varIdx, Variable var) {
        Value value = var.getValue();
        response.setType(value.getTypeString());
        if (var.canHaveChildren() && !(value instanceof StringValue)) {
            List<Variable> children = var.getChildren();
            if (children != null && children.size() > 0) {
                int variablesReferenceKey = getVariableReferenceKey(frameId, scopeIdx, varIdx, var);
                response.setVariablesReference(variablesReferenceKey);
            }
            StringBuilder valueString = new StringBuilder();
            valueString.append(value.getTypeString());
            if (value instanceof ArrayValue || value instanceof ByteArrayValue || value instanceof DictionaryValue) {
                // Shows the indexed size of a compound object.
                int size = children.size();
                if (value instanceof DictionaryValue) {
                    // Dictionary children hold both keys and values.
                    size /= 2;
                }
                response.setIndexedVariables(size);
                if (value instanceof ByteArrayValue) {
                    valueString.append(" ").append(value.getValueJsonString(showHex));
                } else {
                    valueString.append(" {size: ").append(size).append("}");
                }
            }
            response.setResult(valueString.toString());
        } else {
            // Fall back to the value with its type when there is no JSON value.
            if ((value.getValueJsonString(showHex) != null) && (!value.getValueJsonString(showHex).isEmpty())) {
                response.setResult(var.getValue().getValueJsonString(showHex));
            } else {
                response.setResult(var.getValue().getValueWithTypeString());
            }
        }
    }

    /**
     * The canonical path is the key for both breakpoint tables; when it cannot be resolved the
     * absolute path is used instead.
     */
    private String getCanonicalPath(File file) {
        String filePath = null;
        try {
            filePath = file.getCanonicalPath();
        } catch (IOException ex) {
            filePath = file.getAbsolutePath();
        }
        return filePath;
    }

    /**
     * Reads the first line of current-sdk.cfg in the per-user configuration folder of the current
     * operating system, chosen by the os.name property, and returns it as the SDK folder. Returns
     * null when the file is missing or empty, and also after reporting a read failure.
     */
    private File getSdkPath() {
        File sdkPath = null;
        StringBuilder rootPath = new StringBuilder();
        String os = System.getProperty("os.name");
        if (os.contains("Mac")) {
            rootPath.append(System.getProperty("user.home"));
            rootPath.append("/Library/Application Support/Garmin/ConnectIQ/");
        } else if (os.contains("Windows")) {
            // On Windows the folder comes from the APPDATA environment variable rather than the
            // home directory.
            rootPath.append(System.getenv("APPDATA"));
            rootPath.append("/Garmin/ConnectIQ/");
        } else {
            rootPath.append(System.getProperty("user.home"));
            rootPath.append("/.Garmin/ConnectIQ/");
        }
        File currentSdkCfg = new File(rootPath.append("current-sdk.cfg").toString());
        if (currentSdkCfg.exists()) {
            try (InputStream inputStream = new FileInputStream(currentSdkCfg);
                 Scanner scanner = new Scanner(inputStream)) {
                // hasNext looks for a token, then nextLine returns the whole first line, so a path
                // containing spaces is kept intact.
                if (scanner.hasNext()) {
                    sdkPath = new File(scanner.nextLine());
                }
            } catch (Exception ex) {
                sendError("Failed reading current-sdk.cfg file: " + ex.getMessage());
            }
        }
        return sdkPath;
    }
}
