/*
 * Drives an interactive debugging session against a device simulator: handleCommand hands each
 * parsed command to a method that validates its arguments, mostly through a per-command helper,
 * queues commands on the debug protocol and reports results through the OutputController. Requests
 * and replies meet on per-app monitor objects: a command thread queues a request and blocks in
 * waitForResponse or waitForBreakpointResponse for at most the configured timeout, while listener
 * callbacks update the per-app started flags, State values, breakpoint managers and frame data and
 * then notify that monitor. timeoutCheck turns a failed wait, or any recorded mErrorMessage, into
 * a MonkeyDoDoException. The 'file' command has to run first, because it fixes the foreground app,
 * fills the per-app tables, builds the channels and protocol and launches the app; termination or
 * a restart request resets that state.
 */
package com.garmin.monkeybrains.monkeydodo;

import com.garmin.connectiq.common.communication.channels.app.AppChannelManager;
import com.garmin.connectiq.common.communication.channels.app.IAppChannelListener;
import com.garmin.connectiq.common.communication.channels.app.IAppSubChannel;
import com.garmin.connectiq.common.communication.channels.app.debug.AsyncDebugProtocol;
import com.garmin.connectiq.common.communication.channels.app.debug.DebugProtocolException;
import com.garmin.connectiq.common.communication.channels.app.debug.IDebugClient;
import com.garmin.connectiq.common.communication.channels.app.debug.IDebugProtocol;
import com.garmin.connectiq.common.communication.channels.app.debug.commands.AddBreakpoint;
import com.garmin.connectiq.common.communication.channels.app.debug.commands.Command;
import com.garmin.connectiq.common.communication.channels.app.debug.commands.DeleteBreakpoint;
import com.garmin.connectiq.common.communication.channels.app.debug.commands.GetArrayDetails;
import com.garmin.connectiq.common.communication.channels.app.debug.commands.GetBackTrace;
import com.garmin.connectiq.common.communication.channels.app.debug.commands.GetByteArrayValue;
import com.garmin.connectiq.common.communication.channels.app.debug.commands.GetDoubleValue;
import com.garmin.connectiq.common.communication.channels.app.debug.commands.GetHashDetails;
import com.garmin.connectiq.common.communication.channels.app.debug.commands.GetLocalValue;
import com.garmin.connectiq.common.communication.channels.app.debug.commands.GetLongValue;
import com.garmin.connectiq.common.communication.channels.app.debug.commands.GetObjectDetails;
import com.garmin.connectiq.common.communication.channels.app.debug.commands.GetResourceDetails;
import com.garmin.connectiq.common.communication.channels.app.debug.commands.GetStringValue;
import com.garmin.connectiq.common.communication.channels.app.debug.commands.GetWeakPointerDetails;
import com.garmin.connectiq.common.communication.channels.app.debug.commands.KillProgram;
import com.garmin.connectiq.common.communication.channels.app.debug.commands.PauseExecution;
import com.garmin.connectiq.common.communication.channels.app.debug.commands.ResumeExecution;
import com.garmin.connectiq.common.communication.channels.app.debug.commands.StepOrResume;
import com.garmin.connectiq.common.communication.channels.app.debug.responses.AddBreakpointResponse;
import com.garmin.connectiq.common.communication.channels.app.debug.responses.DeleteBreakpointResponse;
import com.garmin.connectiq.common.communication.channels.app.debug.responses.GetBackTraceResponse;
import com.garmin.connectiq.common.communication.channels.app.debug.responses.GetLocalValueResponse;
import com.garmin.connectiq.common.communication.channels.app.debug.responses.Response;
import com.garmin.connectiq.common.communication.channels.device.DeviceChannel;
import com.garmin.connectiq.common.communication.channels.device.IDeviceChannelListener;
import com.garmin.connectiq.common.communication.channels.platform.IPlatformChannelListener;
import com.garmin.connectiq.common.communication.channels.platform.PlatformChannel;
import com.garmin.connectiq.common.communication.channels.runnoevil.IRunNoEvilChannelListener;
import com.garmin.connectiq.common.communication.channels.runnoevil.IRunNoEvilSubChannel;
import com.garmin.connectiq.common.communication.channels.runnoevil.RunNoEvilChannelManager;
import com.garmin.connectiq.common.communication.channels.shell.IShellChannelListener;
import com.garmin.connectiq.common.communication.channels.shell.IShellSubChannel;
import com.garmin.connectiq.common.communication.channels.shell.ShellChannelManager;
import com.garmin.connectiq.common.communication.shell.IShellProcess;
import com.garmin.connectiq.common.communication.shell.ShellProcess;
import com.garmin.connectiq.common.communication.shell.ShellProcessException;
import com.garmin.connectiq.common.communication.shell.ShellUtils;
import com.garmin.connectiq.common.debug.ApiDb;
import com.garmin.connectiq.common.debug.DebugXml;
import com.garmin.connectiq.common.debug.PcToLineNumberTableEntry;
import com.garmin.connectiq.common.debugger.Breakpoint;
import com.garmin.connectiq.common.debugger.events.debugger.SuspendedEvent;
import com.garmin.connectiq.common.devices.ConnectIQVersion;
import com.garmin.monkeybrains.Monkeybrains;
import com.garmin.monkeybrains.ParameterException;
import com.garmin.monkeybrains.devices.DeviceManager;
import com.garmin.monkeybrains.monkeydodo.commandhelpers.AddInferiorCommandHelper;
import com.garmin.monkeybrains.monkeydodo.commandhelpers.BacktraceCommandHelper;
import com.garmin.monkeybrains.monkeydodo.commandhelpers.BreakCommandHelper;
import com.garmin.monkeybrains.monkeydodo.commandhelpers.ClearCommandHelper;
import com.garmin.monkeybrains.monkeydodo.commandhelpers.ContinueCommandHelper;
import com.garmin.monkeybrains.monkeydodo.commandhelpers.DeleteCommandHelper;
import com.garmin.monkeybrains.monkeydodo.commandhelpers.EnableCommandHelper;
import com.garmin.monkeybrains.monkeydodo.commandhelpers.FileCommandHelper;
import com.garmin.monkeybrains.monkeydodo.commandhelpers.FinishCommandHelper;
import com.garmin.monkeybrains.monkeydodo.commandhelpers.FrameCommandHelper;
import com.garmin.monkeybrains.monkeydodo.commandhelpers.HelpCommandHelper;
import com.garmin.monkeybrains.monkeydodo.commandhelpers.InferiorCommandHelper;
import com.garmin.monkeybrains.monkeydodo.commandhelpers.InfoCommandHelper;
import com.garmin.monkeybrains.monkeydodo.commandhelpers.KillCommandHelper;
import com.garmin.monkeybrains.monkeydodo.commandhelpers.PrintCommandHelper;
import com.garmin.monkeybrains.monkeydodo.commandhelpers.RunCommandHelper;
import com.garmin.monkeybrains.monkeydodo.commandhelpers.SendCommandHelper;
import com.garmin.monkeybrains.monkeydodo.commandhelpers.SetCommandHelper;
import com.garmin.monkeybrains.monkeydodo.commandhelpers.ShowCommandHelper;
import com.garmin.monkeybrains.monkeydodo.commandhelpers.StepCommandHelper;
import com.garmin.monkeybrains.monkeydodo.commandhelpers.UntilCommandHelper;
import com.garmin.monkeybrains.monkeydodo.variables.Variable;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * One object serves as the debug client, the default shell, app and RunNoEvil sub-channel, and the
 * listener for platform and device events. setupShellProcess tunes this same instance into every
 * channel, so every callback below lands here and shares the fields and monitors that the command
 * methods wait on.
 */
public class CommandController implements
        IDebugClient,
        IShellSubChannel,
        IShellChannelListener,
        IPlatformChannelListener,
        IDeviceChannelListener,
        IAppSubChannel,
        IAppChannelListener,
        IRunNoEvilSubChannel,
        IRunNoEvilChannelListener
{
    // Descriptions of requests sent to the simulator
    private static final String REQUEST_BREAK = "add breakpoint";
    /**
     * The request descriptions are used twice: timeoutCheck builds its error text from them, so a
     * failed delete reads "Failed to delete breakpoint: Timeout", and cancelTimeoutCheck switches
     * on these exact strings to decide whether a missed reply can be ignored. Renaming one
     * silently changes which timeouts are cancelled.
     */
    private static final String REQUEST_CONNECTION = "connect to the simulator";
    private static final String REQUEST_DELETE = "delete breakpoint";
    private static final String REQUEST_LAUNCH_DEVICE = "launch the device";
    private static final String REQUEST_LAUNCH_APP = "launch the app";
    private static final String REQUEST_STACK = "get stack backtrace";
    private static final String REQUEST_TERMINATE_APP = "terminate app";
    private static final String REQUEST_UPDATE_VARIABLE_CHILDREN = "update variable children";

    /**
     * Printed by pauseExecution and also passed to timeoutCheck as that wait's request text, so a
     * failed pause is reported as "Failed to Pausing execution...: Timeout".
     */
    public static final String PAUSE_EXECUTION = "Pausing execution...";
    public static final String APP_CRASHED = "\nEncountered app crash.";
    /**
     * Public so that other classes can pass it to resumeExecution as the request text; it also
     * labels the waits inside the run, continue, until, step and finish loops.
     */
    public static final String REQUEST_RESUME = "resume the app";
    public static final String REQUEST_RUN_APP = "run the app";

    // Shell and SDK variables
    private final File mShellPath;
    /**
     * Debug data for the SDK API, merged into an app's own debug XML by 'file' when the chosen
     * device supplies none, and always by 'addinferior'.
     */
    private final DebugXml mApiDebugXml;
    private final DeviceManager mDeviceManager;
    private final ConnectIQVersion mSdkVersion;
    private final OutputController mOutputController;
    /**
     * Polled by the run, continue and until loops after each wait, so a pause request breaks the
     * loop and leads to pauseExecution.
     */
    private final PauseController mPauseController;
    /**
     * The shell and every channel below are rebuilt together by setupShellProcess on each 'file'
     * and on each relaunch by 'run'; detach stops the shell and detunes the channels.
     */
    private ShellProcess mShell;
    private ShellChannelManager mShellChannelManager;
    private PlatformChannel mPlatformChannel;
    private DeviceChannel mDeviceChannel;
    private AppChannelManager mAppChannelManager;
    private AppChannelManager mAppDebuggerChannelManager;
    private RunNoEvilChannelManager mRunNoEvilChannelManager;
    /**
     * Replaced by setupShellProcess. BreakpointManager and FrameManager receive the protocol when
     * they are built, so after a new protocol is created the managers must be rebuilt, as
     * restoreBreakpoints and restoreBreakpointsForBackgroundApps do, to send on the new one.
     */
    private IDebugProtocol mProtocol;
    private UUID mForegroundAppId;  // The UUID for the app pushed by 'file' command
    private File  mForegroundPrgFile;
    /**
     * Key into mInferiorTable naming the app that breakpoint, delete, enable and info commands act
     * on; getCurrentInferior falls back to the foreground app when it is null or no longer in the
     * table.
     */
    private Integer mCurrentInferior;
    private String mDeviceId;
    private FileCommandHelper.RunMode mRunMode;
    private List<String> mTestNames;
    /**
     * Taken from the 'file' arguments; when true, breakpoints the simulator rejects are kept in a
     * manager's cache and re-sent by handleCachedBreakpoints once the foreground app reports it
     * has started again.
     */
    private boolean mRunNativePairing;

    // Debug context variables
    private SuspendedContext mSuspendedContext;
    /**
     * Set by 'next' to the stack seen before stepping; compared after each single step to decide
     * whether the step counts.
     */
    private StepOverContext mStepOverContext;
    private FinishContext mFinishContext;
    /**
     * Cached frames of the current suspension. suspended() and setSuspended set it to null, so the
     * next getBacktrace builds a fresh FrameManager; commandResponse forwards backtrace and value
     * replies to whatever instance is current.
     */
    private FrameManager mFrameManager;
    private SetCommandHelper.SettingsContext mCurrentSettings;
    /**
     * Set by the failure callbacks from channel threads. timeoutCheck throws it before looking at
     * its own condition, and waitForReply stops waiting once it is non-null.
     */
    private String mErrorMessage;
    /**
     * Replaced with a new false flag before each connection attempt; messageReceived sets it when
     * the shell reports "shellConnected".
     */
    private AtomicBoolean mConnectedToSimulator;
    /**
     * Holds -1 when findSimulatorPort finds no simulator; connectToSimulator then starts no shell
     * and debugApp reports that it cannot connect.
     */
    private AtomicInteger mSimulatorPort;
    /**
     * Created only in launchApp and set by the deviceStarted callback; it is null before the first
     * launch.
     */
    private AtomicBoolean mDeviceStarted;
    /**
     * incrementAndGet hands out inferior ids, so the first app loaded gets id 1, the next 2, and
     * ids are never reused.
     */
    private AtomicInteger mInferiorIdentifier;
    /**
     * Set by restartRequested; every wait loop checks it so a blocked command stops waiting when
     * the simulator asks for a restart. suspended() clears it on the first suspension after a
     * launch, and appTerminated clears it too.
     */
    private AtomicBoolean mRestartRequested;
    /**
     * Armed by 'file' and by appStarted for the foreground app; suspended() uses it to send
     * exactly one entry event for the first suspension after a launch, and then clears it.
     */
    private AtomicBoolean mFirstSuspension;
    /**
     * While true, suspended() skips its notify so a thread in resumeExecution is woken by the
     * resume reply instead of by an earlier suspension; the ResumeExecution reply clears it.
     */
    private AtomicBoolean mWaitUntilResume;

    // Debug variables in a Monkeybrains session
    private final Set<UUID> mAppIds;
    /**
     * Insertion-ordered, so getInferiorId and findFileByPath scan inferiors in id order, 1 first.
     */
    private final LinkedHashMap<Integer, InferiorContext> mInferiorTable;
    /**
     * One plain lock object per app. Command threads wait on it in waitForResponse and the
     * callbacks notify it after changing that app's state; an app without an entry here was never
     * loaded by 'file' or 'addinferior'.
     */
    private final HashMap<UUID, Object> mMonitorTable;
    /**
     * Separate per-app lock used only for breakpoint add and delete replies, so
     * waitForBreakpointResponse is woken by commandResponse for those commands and not by state
     * changes on the general monitor.
     */
    private final HashMap<UUID, Object> mBreakpointMonitorTable;
    private final HashMap<UUID, DebugXml> mDebugXmlTable;
    private final HashMap<UUID, BreakpointManager> mBreakpointManagerTable;
    /**
     * True between appStarted and appTerminated or a restart request; many commands branch on it
     * to choose between live breakpoints and cached ones.
     */
    private final HashMap<UUID, AtomicBoolean> mAppStartedTable;
    /**
     * Finer per-app state driven by the callbacks: LAUNCHING, NOT_STARTED until the first
     * suspension, then RESUMED, SUSPENDED, STEPPING or CRASHED.
     */
    private final HashMap<UUID, AtomicReference<State>> mAppStateTable;

    /**
     * Pairs an app id with the PRG file it was loaded from; the info and inferior helpers list
     * these entries under their inferior ids.
     */
    public static class InferiorContext {
        private final UUID mAppId;
        private final File mAppPrg;

        /**
         * Private, so inferior entries are only created by 'file' and 'addinferior' in this class.
         */
        private InferiorContext(UUID appId, File appPrg) {
            mAppId = appId;
            mAppPrg = appPrg;
        }

        public UUID getAppId() { return mAppId; }
        public File getAppPrg() { return mAppPrg; }
        public String getPrgFilename() { return mAppPrg.getName(); }
    }

    private enum State {
        NOT_STARTED,  // Default status before an app is started
        RESUMED,      // The app has been resumed and not suspended yet
        SUSPENDED,    // The app has been suspended and not resumed yet
        STEPPING,     // The app is in the process of stepping
        CRASHED,      // The app has crashed
        LAUNCHING     // The app is launching
    }

    /**
     * Snapshot of one suspension: the app, the pc and the source location looked up from the pc
     * table. Breakpoint checks and backtrace requests read the pc from the latest snapshot.
     */
    private static class SuspendedContext {
        private final UUID mAppId;
        private final int mCurrentPc;
        private final String mFilename;
        private final Integer mLineNumber;

        private SuspendedContext(UUID appId, SuspendedEvent event) {
            mAppId = appId;
            mCurrentPc = event.getPc();
            mFilename = event.getFilename();
            mLineNumber = event.getLineNumber();
        }

        private UUID getAppId() { return mAppId; }

        private int getPc() { return mCurrentPc; }

        /**
         * True only when the pc mapped to a file and line and that file exists on the local disk;
         * suspended() keeps stepping while this is false for a nonzero pc.
         */
        private boolean hasLineContext() {
            return (mFilename != null && mLineNumber != null &&
                    new File(mFilename).exists());
        }

        private String getFilename() { return mFilename; }

        private Integer getLineNumber() { return mLineNumber; }
    }

    // Context of previous stack frames for 'next' command
    private static class StepOverContext {
        /**
         * Frames listed top first, index 0 being the innermost frame, as isSystemIdle reads them.
         */
        private final List<StackFrame> mStackFrames;

        private StepOverContext(List<StackFrame> stackFrames) {
            mStackFrames = stackFrames;
        }

        /**
         * Aligns the two stacks at their outermost frames and compares function ids pairwise. With
         * a recorded stack [A,B,C], a suspended stack [A',B,C] in the same functions matches,
         * [B,C] after a return compares only B and C, and [X,A,B,C] after a call is larger and
         * returns false, so 'next' keeps stepping.
         */
        private boolean matchesSuspendedContext(
                List<StackFrame> suspendedFrames)
        {
            boolean matches = true;
            int stepOverStackSize = mStackFrames.size();
            int suspendedStackSize = suspendedFrames.size();

            // A deeper stack means execution is inside a callee, which never counts as stepping
            // over.
            if (suspendedStackSize <= stepOverStackSize) {
                int i = 0;
                // The only ones we care about equivalency are at the tail end
                int j = stepOverStackSize - suspendedStackSize;

                while (i < suspendedStackSize) {
                    Integer stepOverFunctionId = mStackFrames.get(j)
                            .getFunctionId();
                    Integer suspendedFunctionId = suspendedFrames.get(i)
                            .getFunctionId();
                    
                    // Null id check in case IDs aren't available
                    matches = ((stepOverFunctionId == null &&
                        suspendedFunctionId == null) ||
                        (stepOverFunctionId != null &&
                        suspendedFunctionId != null &&
                        (stepOverFunctionId.intValue() ==
                                suspendedFunctionId.intValue())))
                            ? matches : false;

                    i++;
                    j++;
                }
                return matches;
            } else {
                return false;
            }
        }
    }

    // Context of previous stack frames for 'finish' command
    private static class FinishContext {
        /**
         * Stack recorded when 'finish' started, top frame first.
         */
        private final List<StackFrame> mStackFrames;

        private FinishContext(List<StackFrame> stackFrames) {
            mStackFrames = stackFrames;
        }

        private int size() {
            return mStackFrames.size();
        }

        /**
         * Only a stack strictly shorter than the recorded one minus matchedCount can match, and
         * suspended frame i is compared with recorded frame matchedCount+1+i. With a recorded
         * stack [A,B,C] and matchedCount 0, a suspension in [B,C] compares B with B and C with C
         * and matches, while [A,B,C] is rejected by its size.
         */
        private boolean matchesSuspendedContext(
                List<StackFrame> suspendedFrames, int matchedCount) {
            boolean matches = true;
            // Stack should shrink by one size for every finish
            int remainingStackSize = mStackFrames.size() - matchedCount;
            int suspendedStackSize = suspendedFrames.size();

            // A stack of equal or greater size means the function being finished has not returned
            // yet.
            if (suspendedStackSize < remainingStackSize) {
                int i = 0;
                // The only ones we care about equivalency are at the tail end
                int j = matchedCount + 1;

                while (i < suspendedStackSize) {
                    Integer stepOverFunctionId = mStackFrames.get(j)
                            .getFunctionId();
                    Integer suspendedFunctionId = suspendedFrames.get(i)
                            .getFunctionId();
                
                    // Null id check in case IDs aren't available
                    matches =  ((stepOverFunctionId == null &&
                        suspendedFunctionId == null) ||
                        (stepOverFunctionId != null &&
                        suspendedFunctionId != null &&
                        (stepOverFunctionId.intValue() ==
                                suspendedFunctionId.intValue())))
                            ? matches : false;

                    i++;
                    j++;
                }
                return matches;
            } else {
                return false;
            }
        }
    }

    // Reports the suspension at the given pc on a separate thread
    private static class BreakpointChecker implements Runnable {
        private final OutputController mOutputController;
        private final UUID mAppId;
        private final int mCurrentPc;

        /**
         * Takes the pc by value, so the report describes the suspension that started the thread
         * even if mSuspendedContext is replaced before it runs.
         */
        public BreakpointChecker(OutputController outputController,
                                 UUID appId, int pc) {
            mOutputController = outputController;
            mAppId = appId;
            mCurrentPc = pc;
        }

        @Override
        public void run() {
            mOutputController.handleBreakpoint(mAppId, mCurrentPc);
        }
    }

    /**
     * Only initial state is set here; the shell, channels and mProtocol stay null until
     * setupShellProcess runs from 'file', and mDeviceStarted until launchApp runs.
     */
    public CommandController(File shellPath,
                             DebugXml apiDebugXml,
                             DeviceManager deviceManager,
                             ConnectIQVersion sdkVersion,
                             PauseController pauseController,
                             OutputController out) {
        mShellPath = shellPath;
        mApiDebugXml = apiDebugXml;
        mDeviceManager = deviceManager;
        mSdkVersion = sdkVersion;
        mPauseController = pauseController;
        mOutputController = out;
        // Holds the timeout read by every wait, plus the print settings; 'set' replaces it as a
        // whole.
        mCurrentSettings = SetCommandHelper.getDefaultSettings();
        mConnectedToSimulator = new AtomicBoolean(false);
        mSimulatorPort = new AtomicInteger(0);
        mInferiorIdentifier = new AtomicInteger(0);
        mSuspendedContext = null;
        mStepOverContext = null;
        mForegroundAppId = null;
        mCurrentInferior = null;
        mRestartRequested = new AtomicBoolean(false);
        mFirstSuspension = new AtomicBoolean(false);
        mWaitUntilResume = new AtomicBoolean(false);
        mAppIds = new HashSet<>();
        mMonitorTable = new HashMap<>();
        mBreakpointMonitorTable = new HashMap<>();
        mDebugXmlTable = new HashMap<>();
        mBreakpointManagerTable = new HashMap<>();
        mInferiorTable = new LinkedHashMap<>();
        mAppStartedTable = new HashMap<>();
        mAppStateTable = new HashMap<>();
    }

    private void backtraceCommand(List<String> args)
            throws MonkeyDoDoHelper.MonkeyDoDoException
    {
        requestBacktrace(args, BacktraceCommandHelper.CommandType.BACKTRACE);
    }

    /**
     * A plain break adds a persistent breakpoint; tbreak below uses the same path with a
     * single-use type.
     */
    private void breakCommand(List<String> args)
            throws MonkeyDoDoHelper.MonkeyDoDoException
    {
        addBreakpoint(args, Breakpoint.Type.PERSISTENT);
    }
    
    /**
     * Removes the breakpoint at a file and line. For a started app it asks the simulator to delete
     * it and waits for the reply, falling back to the cache; for a background app that has not
     * started it removes it from the live table or the cache; otherwise the helper is given a null
     * context.
     */
    private void clearCommand(List<String> args)
            throws MonkeyDoDoHelper.MonkeyDoDoException
    {
        ClearCommandHelper clearHelper = new ClearCommandHelper();
        String suspendedFile = null;
        Integer suspendedLine = null;
        UUID appId = null;

        // If an app is suspended, we'll favor that app over the foreground
        // app
        if (mSuspendedContext != null) {
            suspendedFile = mSuspendedContext.getFilename();
            suspendedLine = mSuspendedContext.getLineNumber();
            appId = mSuspendedContext.getAppId();
        }

        // The current inferior is passed to the validator alongside the suspended location so
        // arguments can be resolved against either app.
        UUID inferiorAppId = getCurrentInferior();

        try {
            ClearCommandHelper.ValidArguments vArgs = clearHelper
                    .validateArguments(args,
                                       clearHelper.getValidationContext(
                                               mDebugXmlTable,
                                               mBreakpointManagerTable,
                                               appId,
                                               suspendedFile,
                                               suspendedLine,
                                               inferiorAppId));

            // The app chosen by the validator must have a started-flag entry, which exists for
            // every app loaded by 'file' or 'addinferior'.
            if (vArgs != null && mAppStartedTable.get(vArgs.getAppId()).get())
            {
                appId = vArgs.getAppId();
                int pcValue = vArgs.getPc();
                BreakpointManager bpManager = mBreakpointManagerTable
                        .get(appId);

                // We want the breakpoint number so the breakpoint can be
                // reported cleared. If removing the breakpoint fails we try
                // to remove it from the cache, otherwise we indicate that
                // there is no breakpoint
                BreakpointManager.BreakpointContext bpCtx = bpManager
                        .getBreakpointByPc(pcValue);

                // removeBreakpointWithPc returning false means no delete request went out, so the
                // breakpoint may still be sitting in the cache.
                if (!bpManager.removeBreakpointWithPc(pcValue)) {
                    bpCtx = bpManager.removeCachedBreakpointByPc(pcValue);

                    // Only a native pairing session reports a breakpoint cleared from the cache of
                    // a started app; otherwise it is reported invalid even if a cached copy was
                    // removed.
                    if (mRunNativePairing && bpCtx != null) {
                        clearHelper.output(mOutputController,
                                clearHelper.getOutputContext(
                                        bpCtx.getNumber(),
                                        vArgs.getFile(),
                                        vArgs.getLineNumber(),
                                        ClearCommandHelper.ClearedState
                                                .CLEARED,
                                        true));
                    } else {
                        clearHelper.output(mOutputController,
                            clearHelper.getOutputContext(
                                    null,
                                    vArgs.getFile(),
                                    vArgs.getLineNumber(),
                                    ClearCommandHelper.ClearedState.INVALID,
                                    false));
                    }
                } else {
                    // The manager drops the breakpoint when the delete reply reaches
                    // commandResponse, so a lookup still finding it after the wait is treated as a
                    // timeout.
                    waitForBreakpointResponse(appId);
                    timeoutCheck(bpManager.getBreakpointByPc(pcValue) == null,
                                 appId,
                                 REQUEST_DELETE);
                    clearHelper.output(mOutputController,
                            clearHelper.getOutputContext(
                                    bpCtx.getNumber(),
                                    vArgs.getFile(),
                                    vArgs.getLineNumber(),
                                    ClearCommandHelper.ClearedState.CLEARED,
                                    false));
                }
            } else if (vArgs != null &&
                       !vArgs.getAppId().equals(mForegroundAppId)) {
                appId = vArgs.getAppId();
                int pcValue = vArgs.getPc();
                BreakpointManager bpManager = mBreakpointManagerTable
                        .get(appId);
                BreakpointManager.BreakpointContext bpCtx =
                        bpManager.getBreakpointByPc(pcValue);

                // A live breakpoint whose delete request went out is confirmed by waiting;
                // anything else is looked up in the cache.
                if ((bpCtx != null) &&
                    bpManager.removeBreakpointWithPc(pcValue)) {
                    waitForBreakpointResponse(appId);
                    timeoutCheck(bpManager.getBreakpointByPc(pcValue) == null,
                                 appId,
                                 REQUEST_DELETE);
                    clearHelper.output(mOutputController,
                            clearHelper.getOutputContext(
                                    bpCtx.getNumber(),
                                    vArgs.getFile(),
                                    vArgs.getLineNumber(),
                                    ClearCommandHelper.ClearedState.CLEARED,
                                    false));
                } else {
                    bpCtx = bpManager.removeCachedBreakpointByPc(pcValue);

                    if (bpCtx != null) {
                        clearHelper.output(mOutputController,
                            clearHelper.getOutputContext(
                                    bpCtx.getNumber(),
                                    vArgs.getFile(),
                                    vArgs.getLineNumber(),
                                    ClearCommandHelper.ClearedState.CLEARED,
                                    true));
                    } else {
                        clearHelper.output(mOutputController,
                                clearHelper.getOutputContext(
                                        null,
                                        vArgs.getFile(),
                                        vArgs.getLineNumber(),
                                        ClearCommandHelper.ClearedState.INVALID,
                                        true));
                    }
                }
            } else {
                // Neither branch applies, for example the foreground app has not started, so the
                // helper prints its message for a null context.
                clearHelper.output(mOutputController, null);
            }
        } catch (ParameterException ex) {
            mOutputController.sendError(ex.getMessage());
        }
    }

    /**
     * Resumes the suspended app and blocks until it stops again, a pause is requested, a restart
     * is requested or any app crashes, then reports where it stopped.
     */
    private void continueCommand(List<String> args)
            throws MonkeyDoDoHelper.MonkeyDoDoException
    {
        ContinueCommandHelper continueHelper = new ContinueCommandHelper();

        try {
            continueHelper.validateArguments(args, null);

            UUID suspendedApp = getSuspendedApp();

            if (suspendedApp != null) {
                boolean pause = false;

                resumeExecution(suspendedApp, REQUEST_RESUME);

                continueHelper.output(mOutputController, null);

                // Each pass waits on the foreground monitor for at most the timeout;
                // timeoutCheck(true, ...) only throws when a failure callback recorded an error,
                // so the loop itself has no overall limit.
                while (!pause &&
                       !mRestartRequested.get() &&
                       !anyAppCrashed() &&
                       getSuspendedApp() == null) {
                    waitForResponse(mForegroundAppId);
                    timeoutCheck(true, null, REQUEST_RESUME);
                    
                    pause = mPauseController.isPauseRequested();
                }

                if (pause) { pauseExecution(mForegroundAppId); }

                // A crash wins over a restart; after a restart request nothing is reported here
                // because the restart path reports it.
                if (anyAppCrashed()) {
                    mOutputController.sendError(CommandController.APP_CRASHED);
                } else if (!mRestartRequested.get()) {
                    // Reached only after the loop saw a suspended app, so mSuspendedContext
                    // describes that suspension.
                    handleBreakpoint(mOutputController,
                            mSuspendedContext.getAppId(),
                            mSuspendedContext.getPc());
                }
            } else {
                continueHelper.output(mOutputController,
                        continueHelper.getOutputContext(anyAppStarted()));
            }
        } catch (ParameterException ex) {
            mOutputController.sendError(ex.getMessage());
        }
    }

    /**
     * Deletes breakpoints by number for the current inferior. A null breakpoint list from the
     * validator means all of them: for a started app only the live ones, for a background app that
     * has not started both live and cached numbers.
     */
    private void deleteCommand(List<String> args)
            throws MonkeyDoDoHelper.MonkeyDoDoException
    {
        DeleteCommandHelper deleteHelper = new DeleteCommandHelper();

        try {
            DeleteCommandHelper.ValidArguments vArgs =
                    deleteHelper.validateArguments(args, null);
            UUID appId = getCurrentInferior();
            BreakpointManager bpManager = mBreakpointManagerTable.get(appId);

            // The started flag selects the path: live deletions with a wait for each reply, or
            // cache-only bookkeeping.
            if (mAppStartedTable.get(appId).get()) {
                List<Integer> breakpoints = vArgs.getBreakpoints();

                if (breakpoints == null) {
                    breakpoints = new ArrayList<Integer>(
                            bpManager.getBreakpointsByNum().keySet());
                }

                for (Integer bp : breakpoints) {
                    BreakpointManager.BreakpointContext bpToDelete = bpManager
                            .getBreakpointByNum(bp);

                    // False means no delete request was sent, so the number is looked up in the
                    // cache instead.
                    if (!bpManager.removeBreakpointByNum(bp)) {
                        bpToDelete = bpManager.removeCachedBreakpointByNum(bp);

                        // In a native pairing session the breakpoint may
                        // only exist in the cache
                        if (mRunNativePairing && bpToDelete != null) {
                            deleteHelper.output(mOutputController,
                                    deleteHelper.getOutputContext(bp,
                                            bpToDelete.getFile(),
                                            bpToDelete.getLineNumber(),
                                            DeleteCommandHelper.DeletedState
                                                    .DELETED,
                                            true));
                            continue;
                        } else {
                            deleteHelper.output(mOutputController,
                                deleteHelper.getOutputContext(
                                        bp, null, null,
                                        DeleteCommandHelper.DeletedState.INVALID,
                                        false));

                            continue;
                        }
                    }

                    // Each deletion is confirmed one at a time, so n breakpoints cost up to n
                    // timeouts.
                    waitForBreakpointResponse(appId);

                    BreakpointManager.BreakpointContext breakpoint = bpManager
                            .getBreakpointByNum(bp);

                    // The request name is REQUEST_DELETE, so cancelTimeoutCheck ignores a missed
                    // reply only when this app is the foreground app and is no longer started.
                    timeoutCheck(breakpoint == null, appId, REQUEST_DELETE);

                    deleteHelper.output(mOutputController,
                            deleteHelper.getOutputContext(
                                    bp,
                                    bpToDelete.getFile(),
                                    bpToDelete.getLineNumber(),
                                    DeleteCommandHelper.DeletedState.DELETED,
                                    false));
                }
            } else if (!appId.equals(mForegroundAppId)) {
                List<Integer> breakpoints = vArgs.getBreakpoints();

                if (breakpoints == null) {
                    breakpoints = new ArrayList<Integer>(
                            bpManager.getBreakpointsByNum().keySet());
                    breakpoints.addAll(bpManager
                            .getCachedBreakpointsMappings().keySet());
                }

                for (Integer bp : breakpoints) {
                    if (bpManager.getBreakpointByNum(bp) != null) {
                        BreakpointManager.BreakpointContext bpToDelete =
                                bpManager.getBreakpointByNum(bp);

                        // If the delete request is not sent here, nothing is printed for that
                        // number.
                        if (bpManager.removeBreakpointByNum(bp)) {
                            waitForBreakpointResponse(appId);

                            BreakpointManager.BreakpointContext breakpoint =
                                    bpManager.getBreakpointByNum(bp);

                            timeoutCheck(breakpoint == null,
                                         appId,
                                         REQUEST_DELETE);

                            deleteHelper.output(mOutputController,
                                deleteHelper.getOutputContext(
                                        bp,
                                        bpToDelete.getFile(),
                                        bpToDelete.getLineNumber(),
                                        DeleteCommandHelper.DeletedState.DELETED,
                                        false));
                        }
                    } else {
                        BreakpointManager.BreakpointContext bpDeleted =
                                bpManager.removeCachedBreakpointByNum(bp);

                        if (bpDeleted == null) {
                            deleteHelper.output(mOutputController,
                                deleteHelper.getOutputContext(bp, null, null,
                                    DeleteCommandHelper.DeletedState.INVALID,
                                    true));
                        } else {
                            deleteHelper.output(mOutputController,
                            deleteHelper.getOutputContext(bp,
                                    bpDeleted.getFile(),
                                    bpDeleted.getLineNumber(),
                                    DeleteCommandHelper.DeletedState.DELETED,
                                    true));
                        }
                    }
                }
            } else {
                // The foreground app is not running, so the helper reports its message for a null
                // context.
                deleteHelper.output(mOutputController, null);
            }
        } catch (ParameterException ex) {
            mOutputController.sendError(ex.getMessage());
        }
    }

    private void disableCommand(List<String> args)
            throws MonkeyDoDoHelper.MonkeyDoDoException
    {
        // Disable and enable share changeBreakpointState and differ only in the command type
        // passed to the helper.
        changeBreakpointState(args, EnableCommandHelper.CommandType.DISABLE);
    }

    private void downCommand(List<String> args)
            throws MonkeyDoDoHelper.MonkeyDoDoException
    {
        frameCommand(args, FrameCommandHelper.CommandType.DOWN);
    }

    private void enableCommand(List<String> args)
            throws MonkeyDoDoHelper.MonkeyDoDoException
    {
        changeBreakpointState(args, EnableCommandHelper.CommandType.ENABLE);
    }

    /**
     * Loads a PRG: validates it, stops any running foreground app, reads its id, merges debug data
     * with the API debug XML and the bundled api.db, registers the app in every per-app table,
     * builds fresh channels and launches it. Any exception is reported and followed by exited().
     */
    private void fileCommand(List<String> args) {
        FileCommandHelper fileHelper = new FileCommandHelper();

        try {
            FileCommandHelper.ValidArguments vArgs =
                    fileHelper.validateArguments(args,
                    fileHelper.getValidationContext(mDeviceManager));

            // A running foreground app is killed before its replacement is loaded, since the shell
            // and protocol are about to be replaced.
            if (mForegroundAppId != null &&
                mAppStartedTable.get(mForegroundAppId).get()) {
                killApp(mForegroundAppId, new KillCommandHelper());
            }

            UUID appId = null;
            DebugXml debugXml = vArgs.getPrgDebugXml();
            File prgFile = vArgs.getPrgFile();

            fileHelper.output(mOutputController,
                              fileHelper.getOutputContext(prgFile));

            // A null id stops loading, leaving the current foreground app and tables unchanged.
            appId = fileHelper.getUuidFromPrg(prgFile, mOutputController);

            boolean keepLoading = (appId != null);

            if (keepLoading) {
                DebugXml deviceApiDebugXml = vArgs.getDeviceApiDebugXml();

                // Debug data supplied for the chosen device takes precedence over the SDK-wide API
                // debug XML.
                if (deviceApiDebugXml != null) {
                    debugXml = fileHelper.getMergedDebugXml(debugXml,
                            deviceApiDebugXml,
                            mOutputController);
                } else {
                    debugXml = fileHelper.getMergedDebugXml(debugXml,
                            mApiDebugXml,
                            mOutputController);
                }

                ApiDb apiDb = null;

                // The try-with-resources closes the api.db stream even when parsing fails; any
                // failure is rethrown as ParameterException and so ends up in this method's catch,
                // which reports it and calls exited().
                try (InputStream apiDbIs =
                             Monkeybrains.loadSupplementaryFile(null,
                                     Monkeybrains.class
                                     .getResourceAsStream("api.db"))) {
                    apiDb = new ApiDb(apiDbIs);
                } catch (Exception ex) {
                    throw new ParameterException(
                            "Unable to load api.db: " + ex.getMessage());
                }

                debugXml.mergeApiDB(apiDb);

                keepLoading = (debugXml != null);
            }

            if (keepLoading) {
                // The foreground id has to be set before debugApp, because connectToSimulator and
                // launchApp wait on the monitor looked up by it.
                mForegroundAppId = appId;
                mAppIds.add(appId);
                mForegroundPrgFile = prgFile;

                // Start shell process and setup the channels accordingly
                setupShellProcess();

                // Running the 'file' command twice with the same app will
                // simply reload the prg since an Inferior has already been
                // added
                if (!mAppStartedTable.containsKey(mForegroundAppId)) {
                    // Monitors, inferior id, debug XML and breakpoint manager are created only the
                    // first time an app id is seen; loading the same PRG again keeps them and
                    // resets only the started flag and state below.
                    mMonitorTable.put(appId, new Object());
                    mBreakpointMonitorTable.put(appId, new Object());

                    // Example: the first 'file' gets inferior id 1 and makes it current; a later
                    // 'addinferior' gets 2.
                    int inFeriorId = mInferiorIdentifier.incrementAndGet();
                    mInferiorTable.put(inFeriorId, new InferiorContext(
                            appId, prgFile));
                    mCurrentInferior = inFeriorId;

                    mDebugXmlTable.put(appId, debugXml);
                    mBreakpointManagerTable.put(appId,
                            new BreakpointManager(mProtocol,
                                    mForegroundAppId,
                                    debugXml));
                }

                // Reset on every load, so a reloaded app starts out as not started until
                // appStarted arrives.
                mAppStartedTable.put(appId, new AtomicBoolean(false));
                mAppStateTable.put(appId, new AtomicReference<>(
                        State.NOT_STARTED));
                // Arms the one-time entry report that suspended() sends on the first suspension
                // after launch.
                mFirstSuspension.set(true);

                // Snag run mode and test names information, and then launch
                // the simulator
                mRunMode = vArgs.getRunMode();
                mTestNames = vArgs.getTestNames();
                mDeviceId = vArgs.getDevice().getId();

                File settingsJson = vArgs.getSettingsJsonFile();
                mRunNativePairing = vArgs.isRunNativePairing();

                // The settings JSON is only pushed here; a relaunch from 'run' passes null
                // instead.
                debugApp(mForegroundPrgFile,
                         mDeviceId,
                         settingsJson,
                         mRunMode,
                         mTestNames);
            }
        } catch (Exception ex) {
            // Catches every exception, including a MonkeyDoDoException from debugApp, so a failed
            // load always ends with exited().
            mOutputController.sendError(ex.getMessage());
            mOutputController.exited();
        }
    }

    private void frameCommand(List<String> args)
            throws MonkeyDoDoHelper.MonkeyDoDoException
    {
        frameCommand(args, FrameCommandHelper.CommandType.FRAME);
    }

    private void helpCommand(List<String> args) {
        HelpCommandHelper helpHelper = new HelpCommandHelper();

        try {
            HelpCommandHelper.ValidArguments vArgs =
                    helpHelper.validateArguments(args, null);

            helpHelper.output(mOutputController,
                    helpHelper.getOutputContext(vArgs));
        } catch (ParameterException ex) {
            mOutputController.sendError(ex.getMessage());
        }
    }

    /**
     * Lists breakpoints, frames or inferiors. Frame subcommands need fresh frame data, so
     * getFrames runs first when an app is suspended.
     */
    private void infoCommand(List<String> args)
            throws MonkeyDoDoHelper.MonkeyDoDoException
    {
        InfoCommandHelper infoHelper = new InfoCommandHelper();

        try {
            UUID suspendedAppId = getSuspendedApp();
            UUID inferiorAppId = getCurrentInferior();
            InfoCommandHelper.ValidArguments vArgs =
                    infoHelper.validateArguments(args,
                    infoHelper.getValidationContext(suspendedAppId,
                                                    inferiorAppId));

            if (anyAppStarted()) {
                InfoCommandHelper.InfoSubcommands command =
                        vArgs.getInfoCommand();

                if (InfoCommandHelper.InfoSubcommands
                        .isInfoFrameCommand(command) &&
                    suspendedAppId != null) {
                    getFrames();
                }

                UUID appId = vArgs.getAppId();
                // The inferior id comes from the current inferior, not from the app the validator
                // chose.
                Integer inferiorId = getInferiorId(inferiorAppId);

                if (inferiorId == null) {
                    throw new MonkeyDoDoHelper.MonkeyDoDoException(
                            "Inferior identifier " +
                            "can not be found for '" +
                            inferiorAppId.toString() + "'.");
                }

                // Copied into a new map so that adding the cached entries below does not change
                // the manager's own table.
                LinkedHashMap<Integer, BreakpointManager.BreakpointContext>
                        breakpoints = new LinkedHashMap<Integer,
                        BreakpointManager.BreakpointContext>(
                                mBreakpointManagerTable.get(appId)
                                        .getBreakpointsByNum());

                // Non-foreground apps also list cached breakpoints, which wait there until the app
                // starts.
                if (!appId.equals(mForegroundAppId)) {
                    breakpoints.putAll(mBreakpointManagerTable.get(appId)
                            .getCachedBreakpointsByNum());
                }

                infoHelper.output(mOutputController,
                        infoHelper.getOutputContext(
                                command,
                                mDebugXmlTable.get(appId),
                                vArgs.getNumber(),
                                breakpoints,
                                mFrameManager,
                                inferiorId,
                                mInferiorTable));
            } else {
                infoHelper.output(mOutputController, null);
            }
        } catch (ParameterException ex) {
            mOutputController.sendError(ex.getMessage());
        }
    }

    private void killCommand(List<String> args)
            throws MonkeyDoDoHelper.MonkeyDoDoException
    {
        KillCommandHelper killHelper = new KillCommandHelper();

        try {
            killHelper.validateArguments(args, null);

            // Only a started foreground app is killed; otherwise the helper reports that nothing
            // is running.
            if (mForegroundAppId != null &&
                mAppStartedTable.get(mForegroundAppId).get()) {
                killApp(mForegroundAppId, killHelper);
            } else {
                killHelper.output(mOutputController,
                        killHelper.getOutputContext(null));
            }
        } catch (ParameterException ex) {
            mOutputController.sendError(ex.getMessage());
        }
    }

    private void nextCommand(List<String> args)
            throws MonkeyDoDoHelper.MonkeyDoDoException
    {
        stepCommand(args, StepCommandHelper.CommandType.NEXT);
    }

    /**
     * Prints a variable of the suspended app. After the frames are fetched, the variable is
     * located by its ancestry, then its subtree is expanded breadth first up to the print depth,
     * waiting whenever values are still outstanding, and finally the top of the ancestry is
     * printed.
     */
    private void printCommand(List<String> args)
            throws MonkeyDoDoHelper.MonkeyDoDoException
    {
        PrintCommandHelper printHelper = new PrintCommandHelper();

        try {
            PrintCommandHelper.ValidArguments vArgs =
                    printHelper.validateArguments(args, null);
            UUID suspendedApp = getSuspendedApp();

            if (suspendedApp != null) {
                // Get the frames with their local and global variables
                getFrames();

                PrintVisitor.PrintVisitorContext printVisitorCtx =
                        vArgs.getPrintLocalCtx();
                Stack<Variable> ancestors = printHelper
                        .findVariableInContext(printVisitorCtx, mFrameManager);
                boolean printingGlobal = false;
                boolean adjustAncestrySize = false;
                Variable globals = mFrameManager.getGlobals();

                // When the root of the ancestry is the globals container, that container does not
                // count toward the print depth.
                if (ancestors.get(0).getMonkeyCVariable()
                        .equals(globals.getMonkeyCVariable())) {
                    printingGlobal = true;

                    if (ancestors.size() > 1) {
                        adjustAncestrySize = true;
                    }
                }

                SetCommandHelper.PrintSettingsContext printSettings =
                        mCurrentSettings.getPrintSettings();
                // Example: printing a global g gives ancestors [globals, g], size 2, adjusted to
                // 1; with a print depth of 2, g's children are queued as [globals, g, c], adjusted
                // size 2, and are filled but not expanded further.
                int printDepth = printSettings.getPrintMaxDepth();
                boolean depthUnlimited = printSettings.printUnlimitedDepth();
                // Now search for the variable given the ancestry input above
                List<Stack<Variable>> vars = new ArrayList<>();
                vars.add(ancestors);

                DebugXml prgDebugXml = mDebugXmlTable.get(suspendedApp);

                // The list works as a queue: index 0 is processed and removed while children are
                // appended, so variables are visited level by level.
                while (!vars.isEmpty()) {
                    Stack<Variable> vs = vars.get(0);

                    // updateVariableChildren returns false while values for this ancestry are
                    // still being fetched; each pass waits on the app monitor and then checks the
                    // value update.
                    while (!mFrameManager.updateVariableChildren(prgDebugXml,
                                                                 vs,
                                                                 printingGlobal,
                                                                 depthUnlimited))
                    {
                        waitForResponse(suspendedApp);
                        timeoutCheck(
                                mFrameManager.updateLocalVariable(
                                        prgDebugXml, null, null),
                                suspendedApp,
                                REQUEST_STACK);
                    }

                    int size = vs.size();

                    if (adjustAncestrySize) {
                        size--;
                    }

                    if (size < printDepth || depthUnlimited) {
                        // Create the children. Really, this is only necessary
                        // for the last entry since we iterate over ancestors
                        Variable v = vs.peek();

                        // If the top level variable isn't a container there
                        // is no point in creating the children because we
                        // won't process them
                        if (v.canHaveChildren()) {
                            List<Variable> vc = v.getChildren();

                            if (vc != null) {
                                for (Variable c : vc) {
                                    Stack<Variable> cvs =
                                            (Stack<Variable>)vs.clone();
                                    cvs.push(c);
                                    vars.add(cvs);
                                }
                            }
                        }
                    }

                    // Remove the current variable stack from the list of
                    // variables to iterate over
                    vars.remove(0);
                }

                // Prints the variable named in the command with the subtree filled in by the loop
                // above.
                printHelper.output(
                        mOutputController,
                        printHelper.getOutputContext(
                                vArgs.getPrintFormat(),
                                ancestors.peek(),
                                printSettings));
            } else {
                // With no app suspended, the helper prints one message if some app has started and
                // another for a null context.
                printHelper.output(
                        mOutputController,
                        anyAppStarted() ?
                                printHelper.getOutputContext() :
                                null);
            }
        } catch (ParameterException ex) {
            mOutputController.sendError(ex.getMessage());
        }
    }

    /**
     * Accepts no arguments, kills a started foreground app and leaves ending the session to
     * handleCommand, which returns false for quit.
     */
    private void quitCommand(List<String> args)
            throws MonkeyDoDoHelper.MonkeyDoDoException
    {
        KillCommandHelper killHelper = new KillCommandHelper();

        try {
            int argSize = args.size();

            if (argSize != 0) {
                throw new ParameterException("Too many arguments provided. " +
                        "Try \"help quit\".");
            }

            if (mForegroundAppId != null &&
                mAppStartedTable.get(mForegroundAppId).get()) {
                killApp(mForegroundAppId, killHelper);
            }
        } catch (ParameterException ex) {
            mOutputController.sendError(ex.getMessage());
        }
    }

    /**
     * Starts execution of the loaded app. If the app has already run past its entry point it is
     * killed and relaunched on fresh channels, with foreground breakpoints restored afterwards and
     * background breakpoints moved to caches; an app still NOT_STARTED, stopped at its entry
     * point, is simply resumed.
     */
    private void runCommand(List<String> args)
            throws MonkeyDoDoHelper.MonkeyDoDoException
    {
        RunCommandHelper runHelper = new RunCommandHelper();

        try {
            runHelper.validateArguments(args, null);

            if (mForegroundAppId != null &&
                mAppStartedTable.get(mForegroundAppId).get()) {
                if (mAppStateTable.get(mForegroundAppId).get() !=
                        State.NOT_STARTED) {
                    // killApp waits for appTerminated, which detaches the protocol and stops the
                    // shell, so the channels must be rebuilt next.
                    killApp(mForegroundAppId, new KillCommandHelper());

                    // Since we relaunch the application here we need to
                    // re-create the channels and debug protocol that were
                    // closed/removed when killApp(...) was called above
                    setupShellProcess();

                    // Move the background breakpoints to the caches of new
                    // BreakpointManagers
                    restoreBreakpointsForBackgroundApps();

                    // Rerun the simulator with the previously supplied
                    // arguments from the input of the 'file' command
                    debugApp(mForegroundPrgFile,
                             mDeviceId,
                             null,
                             mRunMode,
                             mTestNames);
                    // Must run after debugApp: the new manager uses the new protocol, and each
                    // restored breakpoint waits for a reply from the relaunched app.
                    restoreBreakpoints();
                }

                runHelper.output(mOutputController,
                        runHelper.getOutputContext(mForegroundPrgFile));

                // Resuming from the entry point or from the relaunch uses REQUEST_RUN_APP as the
                // request text for the resume wait.
                resumeExecution(mForegroundAppId, REQUEST_RUN_APP);

                boolean pause = false;

                // Same wait as in continueCommand: each pass is bounded by the timeout, and the
                // loop ends on pause, restart, crash or any suspension.
                while (!pause &&
                       !mRestartRequested.get() &&
                       !anyAppCrashed() &&
                       getSuspendedApp() == null) {
                    waitForResponse(mForegroundAppId);
                    timeoutCheck(true, null, REQUEST_RESUME);

                    pause = mPauseController.isPauseRequested();
                }

                if (pause) { pauseExecution(mForegroundAppId); }

                if (anyAppCrashed()) {
                    mOutputController.sendError(CommandController.APP_CRASHED);
                } else if (!mRestartRequested.get()) {
                    handleBreakpoint(mOutputController,
                            mSuspendedContext.getAppId(),
                            mSuspendedContext.getPc());
                }
            } else {
                // The foreground app has not started, so there is nothing to run until 'file'
                // succeeds again.
                runHelper.output(mOutputController, null);
            }
        } catch (ParameterException ex) {
            mOutputController.sendError(ex.getMessage());
        }
    }

    /**
     * Pushes a local file to a destination on the simulator through the shell tool on the known
     * port, only while connected; a shell failure becomes a MonkeyDoDoException, so handleCommand
     * reports it and returns false.
     */
    private void sendCommand(List<String> args)
            throws MonkeyDoDoHelper.MonkeyDoDoException
    {
        SendCommandHelper sendHelper = new SendCommandHelper();

        try {
            SendCommandHelper.ValidArguments vArgs =
                    sendHelper.validateArguments(args, null);

            if (mConnectedToSimulator.get()) {
                sendHelper.output(mOutputController,
                        sendHelper.getOutputContext(vArgs.getSourceFile(),
                                vArgs.getDestination()));
                ShellUtils.pushFile(vArgs.getSourceFile(),
                         vArgs.getDestination(),
                         mShellPath,
                         mSimulatorPort.get());
            } else {
                sendHelper.output(mOutputController, null);
            }
        } catch (ParameterException ex) {
            mOutputController.sendError(ex.getMessage());
        } catch (ShellUtils.ShellUtilsException ex) {
            throw new MonkeyDoDoHelper.MonkeyDoDoException(ex.getMessage());
        }
    }

    /**
     * The validator starts from the current settings and returns a complete replacement, which
     * also changes the timeout used by every later wait.
     */
    private void setCommand(List<String> args) {
        SetCommandHelper setHelper = new SetCommandHelper();

        try {
            SetCommandHelper.ValidArguments vArgs =
                    setHelper.validateArguments(args,
                    setHelper.getValidationContext(mCurrentSettings));

            mCurrentSettings = vArgs.getSettings();

            setHelper.output(mOutputController, null);
        } catch (ParameterException ex) {
            mOutputController.sendError(ex.getMessage());
        }
    }

    private void showCommand(List<String> args) {
        ShowCommandHelper showHelper = new ShowCommandHelper();

        try {
            ShowCommandHelper.ValidArguments vArgs =
                    showHelper.validateArguments(args, null);

            showHelper.output(mOutputController,
                    showHelper.getOutputContext(vArgs.getShowCommand(),
                                                mCurrentSettings));
        } catch (ParameterException ex) {
            mOutputController.sendError(ex.getMessage());
        }
    }

    private void stepCommand(List<String> args)
            throws MonkeyDoDoHelper.MonkeyDoDoException
    {
        stepCommand(args, StepCommandHelper.CommandType.STEP);
    }

    private void tbreakCommand(List<String> args)
            throws MonkeyDoDoHelper.MonkeyDoDoException
    {
        addBreakpoint(args, Breakpoint.Type.SINGLE_USE);
    }

    /**
     * Runs until a location: adds an until breakpoint at the resolved pc, resumes, waits for the
     * next suspension, and lets the breakpoint manager handle it so a single-use breakpoint is
     * deleted afterwards.
     */
    private void untilCommand(List<String> args)
            throws MonkeyDoDoHelper.MonkeyDoDoException
    {
        UntilCommandHelper untilHelper = new UntilCommandHelper();
        String suspendedFile = null;
        Integer suspendedLine = null;
        UUID appId = null;

        // If an app is suspended, we'll favor that app over the foreground
        // app
        if (mSuspendedContext != null) {
            suspendedFile = mSuspendedContext.getFilename();
            suspendedLine = mSuspendedContext.getLineNumber();
            appId = mSuspendedContext.getAppId();
        }

        UUID inferiorAppId = getCurrentInferior();

        try {
            UntilCommandHelper.ValidArguments vArgs =
                    untilHelper.validateArguments(args,
                    untilHelper.getValidationContext(
                            mDebugXmlTable,
                            mBreakpointManagerTable,
                            appId,
                            suspendedFile,
                            suspendedLine,
                            inferiorAppId));

            // 'until' needs the chosen app to be started and suspended; otherwise the helper's
            // message is printed.
            if (vArgs != null && isAppSuspended(vArgs.getAppId())) {
                appId = vArgs.getAppId();
                int pcValue = vArgs.getPc();
                File file = vArgs.getFile();
                int lineNumber = vArgs.getLineNumber();
                BreakpointManager bpManager = mBreakpointManagerTable
                        .get(appId);
                // addUntil returns true only when an add request was sent, so the wait below is
                // skipped for a breakpoint that needs no request.
                boolean bpAdded = bpManager
                        .addUntil(pcValue,
                                mDebugXmlTable.get(appId)
                                        .getPcToLineNumberTable().get(pcValue)
                                        .getSymbol(),
                                file,
                                lineNumber);
                BreakpointManager.BreakpointContext bpCtx =
                        bpManager.getUntilBreakpoint();

                // Wait if a response is expected
                if (bpAdded) {
                    waitForResponse(appId);
                    bpCtx = bpManager.getUntilBreakpoint();
                    timeoutCheck(true, appId, REQUEST_BREAK);
                }

                // The resume is queued directly rather than through resumeExecution, so
                // mWaitUntilResume is not set for this wait.
                mProtocol.queueCommand(appId, new ResumeExecution());
                waitForResponse(appId);
                timeoutCheck(
                        mAppStateTable.get(appId).get() == State.RESUMED,
                        appId, REQUEST_RESUME);

                boolean pause = false;

                // Loops on this app's own state instead of any app's suspension, until it crashes
                // or suspends, a pause is requested or a restart is requested.
                while (!pause &&
                       !mRestartRequested.get() &&
                       mAppStateTable.get(appId).get() != State.CRASHED &&
                       mAppStateTable.get(appId).get() != State.SUSPENDED) {
                    waitForResponse(appId);
                    timeoutCheck(true, null, REQUEST_RESUME);

                    pause = mPauseController.isPauseRequested();
                }

                if (pause) { pauseExecution(mForegroundAppId); }

                // Re-read after the loop, so the code below handles whichever app is now
                // suspended, or does nothing when none is.
                appId = getSuspendedApp();

                // If the resume failed execution would not have stopped. If
                // the application didn't crash and we didn't break out of the
                // above 'while' loop because it is in the State.SUSPENDED state
                // we should check if it has been suspended in a region of code
                // where an until breakpoint is set, and if it is, then we
                // delete the 'single-use' breakpoint
                if (anyAppCrashed()) {
                    mOutputController.sendError(CommandController.APP_CRASHED);
                } else if (!mRestartRequested.get() && appId != null) {
                    bpManager = mBreakpointManagerTable.get(appId);

                    // suspended() returns true when the manager sent a delete for a single-use
                    // breakpoint at this pc; the check that follows expects the breakpoint to be
                    // gone or not single-use.
                    if (bpManager.suspended(mOutputController,
                                            mSuspendedContext.getPc())) {
                        waitForResponse(appId);

                        if (bpAdded) {
                            bpCtx = bpManager.getUntilBreakpoint();
                        } else {
                            bpCtx = bpManager.getBreakpointByPc(
                                    mSuspendedContext.getPc());
                        }

                        timeoutCheck((bpCtx == null || !bpCtx.isSingleUse()),
                                     appId, REQUEST_DELETE);
                    }
                }
            } else {
                // No app is suspended, so the helper is only told whether the current inferior has
                // started.
                untilHelper.output(mOutputController,
                        untilHelper.getOutputContext(
                                mAppStartedTable.get(inferiorAppId).get()));
            }
        } catch (ParameterException ex) {
            mOutputController.sendError(ex.getMessage());
        }
    }

    /**
     * Adds a second app to the session: requires a prior 'file', a "ComplicationPublisher"
     * permission in the new app's manifest and "ComplicationSubscriber" in the foreground app's,
     * then registers the app in every per-app table and pushes its PRG to the simulator.
     */
    private void addinferiorCommand(List<String> args)
            throws MonkeyDoDoHelper.MonkeyDoDoException
    {
        AddInferiorCommandHelper addInferiorHelper =
                new AddInferiorCommandHelper();

        try {
            AddInferiorCommandHelper.ValidArguments vArgs =
                    addInferiorHelper.validateArguments(args, null);
            
            // mProtocol is only created by setupShellProcess during 'file', and every
            // BreakpointManager built below needs it.
            if (mProtocol == null) {
                mOutputController.sendError("'addinferior' command can't " +
                        "be used prior to 'file' command.");
                return;
            }

            if (!mOutputController.hasPermission(vArgs.getPrgDebugXml()
                    .getManifestFile(), "ComplicationPublisher")) {
                mOutputController.sendError(String.format(
                        "An app without `%s` permission can " +
                        "not be added as an inferior.",
                        "ComplicationPublisher"));
                return;
            }

            if (!mOutputController.hasPermission(mDebugXmlTable.get(
                    mForegroundAppId).getManifestFile(),
                    "ComplicationSubscriber"))
            {
                mOutputController.sendError(String.format(
                        "The foreground app does not have " +
                        "`%s` permission.",
                        "ComplicationSubscriber"));
                return;
            }

            boolean suceed;
            UUID appId = null;
            DebugXml debugXml = null;
            File prgFile = vArgs.getPrgFile();
            appId = addInferiorHelper.getUuidFromPrg(prgFile, mOutputController);
            suceed = (appId != null);

            if (suceed) {
                debugXml = addInferiorHelper.getMergedDebugXml(
                        vArgs.getPrgDebugXml(), mApiDebugXml, mOutputController);
                try (InputStream apiDbIs = Monkeybrains.class
                        .getResourceAsStream("api.db")) {
                    debugXml.mergeApiDB(new ApiDb(apiDbIs));
                }
                suceed = (debugXml != null);
            }

            if (suceed) {
                // A repeated app id is refused with an error, but the inferior list is still
                // printed afterwards.
                if (!mAppIds.contains(appId)) {
                    mAppIds.add(appId);
                    mMonitorTable.put(appId, new Object());
                    mBreakpointMonitorTable.put(appId,
                            new Object());

                    // Example: after 'file' took id 1, the first added inferior gets id 2 and
                    // becomes the current inferior.
                    int inFeriorId =
                            mInferiorIdentifier.incrementAndGet();
                    InferiorContext inferiorContext =
                            new InferiorContext(appId, prgFile);
                    mInferiorTable.put(inFeriorId, inferiorContext);
                    mDebugXmlTable.put(appId, debugXml);
                    mAppStartedTable.put(appId, new AtomicBoolean(false));
                    mAppStateTable.put(appId, new AtomicReference<>(
                            State.NOT_STARTED));
                    mBreakpointManagerTable.put(appId,
                            new BreakpointManager(mProtocol, appId,
                                    debugXml));
                    mCurrentInferior = inFeriorId;

                    try {
                        // Only the PRG is pushed; the app counts as started when the simulator
                        // reports appStarted, and its cached breakpoints are applied then.
                        ShellUtils.pushPrg(prgFile, mShellPath,
                                mSimulatorPort.get());
                    } catch (ShellUtils.ShellUtilsException ex) {
                        throw new MonkeyDoDoHelper.MonkeyDoDoException(
                                ex.getMessage());
                    }
                } else {
                    mOutputController.sendError("Unable to add " +
                            "duplicate inferior '" + appId.toString() + "'.");
                }

                addInferiorHelper.output(mOutputController,
                    addInferiorHelper.getOutputContext(mCurrentInferior,
                            mInferiorTable));
            }
        } catch (Exception ex) {
            mOutputController.sendError(ex.getMessage());
        }
    }

    private void inferiorCommand(List<String> args)
            throws MonkeyDoDoHelper.MonkeyDoDoException
    {
        InferiorCommandHelper inferiorHelper = new InferiorCommandHelper();

        try {
            InferiorCommandHelper.ValidArguments vArgs =
                    inferiorHelper.validateArguments(args,
                inferiorHelper.getValidationContext(mInferiorTable));
            // The validator checks the id against mInferiorTable, so the current inferior always
            // names a listed app after this.
            mCurrentInferior = vArgs.getInferiorId();

            inferiorHelper.output(mOutputController,
                    inferiorHelper.getOutputContext(
                            mCurrentInferior, mInferiorTable));
        } catch (Exception ex) {
            mOutputController.sendError(ex.getMessage());
        }
    }

    private void upCommand(List<String> args)
            throws MonkeyDoDoHelper.MonkeyDoDoException
    {
        frameCommand(args, FrameCommandHelper.CommandType.UP);
    }

    private void whereCommand(List<String> args)
            throws MonkeyDoDoHelper.MonkeyDoDoException
    {
        requestBacktrace(args, BacktraceCommandHelper.CommandType.WHERE);
    }

    /**
     * The raw command word is echoed back inside the message.
     */
    private void undefinedCommand(String command) {
        mOutputController.sendPrint("Undefined command: \"" + command +
                "\". Try \"help\".");
    }

    /********************/
    /* Public interface */
    /********************/

    public Boolean handleCommand(CommandParser.ParsedCommand cmd) {
        // Returns false when the command is quit or when any exception escapes a command method,
        // and true otherwise. A MonkeyDoDoException is reported by its message, any other
        // exception by its stack trace. For UNDEFINED the parser puts the unknown word first in
        // the arguments.
        try {
            switch (cmd.getCommand()) {
                case BACKTRACE: backtraceCommand(cmd.getArguments()); break;
                case BREAK: breakCommand(cmd.getArguments()); break;
                case CLEAR: clearCommand(cmd.getArguments()); break;
                case CONTINUE: continueCommand(cmd.getArguments()); break;
                case DELETE: deleteCommand(cmd.getArguments()); break;
                case DISABLE: disableCommand(cmd.getArguments()); break;
                case DOWN: downCommand(cmd.getArguments()); break;
                case ENABLE: enableCommand(cmd.getArguments()); break;
                case FILE: fileCommand(cmd.getArguments()); break;
                case FINISH: finishCommand(cmd.getArguments()); break;
                case FRAME: frameCommand(cmd.getArguments()); break;
                case HELP: helpCommand(cmd.getArguments()); break;
                case INFO: infoCommand(cmd.getArguments()); break;
                case KILL: killCommand(cmd.getArguments()); break;
                case NEXT: nextCommand(cmd.getArguments()); break;
                case PRINT: printCommand(cmd.getArguments()); break;
                case QUIT: quitCommand(cmd.getArguments()); return false;
                case RUN: runCommand(cmd.getArguments()); break;
                case SEND: sendCommand(cmd.getArguments()); break;
                case SET: setCommand(cmd.getArguments()); break;
                case SHOW: showCommand(cmd.getArguments()); break;
                case STEP: stepCommand(cmd.getArguments()); break;
                case TBREAK: tbreakCommand(cmd.getArguments()); break;
                case UP: upCommand(cmd.getArguments()); break;
                case UNTIL: untilCommand(cmd.getArguments()); break;
                case WHERE: whereCommand(cmd.getArguments()); break;
                case ADDINFERIOR: addinferiorCommand(cmd.getArguments()); break;
                case INFERIOR: inferiorCommand(cmd.getArguments()); break;
                case UNDEFINED:
                    undefinedCommand(cmd.getArguments().get(0)); break;
            }
        } catch (MonkeyDoDoHelper.MonkeyDoDoException ex) {
            mOutputController.sendError(ex.getMessage());
            return false;
        } catch (Exception ex) {
            mOutputController.sendError(Arrays.toString(ex.getStackTrace()));
            return false;
        }

        return true;
    }

    /**
     * Creates the children of the variables in the given ancestry chain
     * for the stack frame at the given index, waiting for the responses of
     * the suspended app.
     */
    public void updateVariableChildren(Stack<Variable> ancestors, int frameIndex) {
        try {
            UUID suspendedAppId = getSuspendedApp();

            if (suspendedAppId != null) {
                // A frame index at or past the end of the stack, or no frames yet, does nothing
                // and reports nothing.
                if (mFrameManager != null &&
                    mFrameManager.getStackFrames().size() > frameIndex) {
                    DebugXml prgDebugXml =
                            mDebugXmlTable.get(suspendedAppId);

                    // This overload expands children for one frame and always with unlimited
                    // depth, unlike printCommand, which honours the print depth.
                    while (!mFrameManager.updateVariableChildren(prgDebugXml,
                                                                 ancestors,
                                                                 frameIndex,
                                                                 true))
                    {
                        waitForResponse(suspendedAppId);
                        timeoutCheck(
                                mFrameManager.updateLocalVariable(
                                        prgDebugXml, null, null),
                                suspendedAppId,
                                REQUEST_UPDATE_VARIABLE_CHILDREN);
                    }
                }
            } else {
                mOutputController.sendError("No app is suspended.");
            }
        } catch (Exception ex) {
            mOutputController.sendError(ex.getMessage());
        }
    }

    /**
     * Finds the file by its path and optionally updates the current
     * inferior id to the app owning it.
     */
    public File findFileByPath(String filePath, boolean setInferior) {
        File file = null;

        // Managers are searched in hash-map order, and the first one that knows the path supplies
        // the file.
        for (Map.Entry<UUID, BreakpointManager> managerEntry :
             mBreakpointManagerTable.entrySet()) {
            file = managerEntry.getValue().findFileByPath(filePath);

            if (file != null) {
                // When asked, the current inferior becomes the app whose breakpoint manager knew
                // the file, so later breakpoint commands target it.
                if (setInferior) {
                    for (Map.Entry<Integer, InferiorContext> entry :
                         mInferiorTable.entrySet()) {
                        if (entry.getValue().getAppId() == managerEntry.getKey()){
                            mCurrentInferior = entry.getKey();
                            break;
                        }
                    }
                }

                break;
            }
        }

        return file;
    }

    public void resumeExecution(UUID appId, String reason)
        throws MonkeyDoDoHelper.MonkeyDoDoException
    {
        // A null app id means the currently suspended app; when none is suspended the call returns
        // without doing anything.
        if (appId == null &&
            (appId = getSuspendedApp()) == null) {
            return;
        }

        // Set before queueing, so suspended() does not wake this thread before the resume reply
        // arrives; the ResumeExecution reply clears it and notifies.
        mWaitUntilResume.set(true);
        mProtocol.queueCommand(appId, new ResumeExecution());
        waitForResponse(appId);
        // Succeeds only if the resume reply marked the app RESUMED; a failed resume leaves the old
        // state and fails the check.
        timeoutCheck(
            mAppStateTable.get(appId).get() == State.RESUMED,
            appId, reason);
    }

    public void pauseExecution(UUID appId)
        throws MonkeyDoDoHelper.MonkeyDoDoException
    {
        // The pause is announced first, then the loop waits until any app is suspended or crashes;
        // each pass is bounded by the timeout, and only a recorded error ends it early.
        mOutputController.sendPrint(PAUSE_EXECUTION);
        mProtocol.queueCommand(appId, new PauseExecution());

        while (!anyAppCrashed() && getSuspendedApp() == null) {
            waitForResponse(appId);
            timeoutCheck(true, null, PAUSE_EXECUTION);
        }

        // Reported as a pause even when the loop stopped because an app crashed.
        mOutputController.suspended(OutputController.SuspendedType.PAUSE);
    }

    /**
     * Lets the breakpoint manager of the app handle a suspension at the
     * given pc and waits for a single-use breakpoint to be deleted.
     */
    public void handleBreakpoint(OutputController out, UUID appId, int pc)
            throws MonkeyDoDoHelper.MonkeyDoDoException
    {
        // The app must have a breakpoint manager; suspended() decides whether the stop hit a
        // breakpoint and whether a single-use breakpoint was sent for deletion.
        BreakpointManager breakpointManager = mBreakpointManagerTable.get(appId);

        if (breakpointManager.suspended(out, pc)) {
            waitForResponse(appId);

            BreakpointManager.BreakpointContext bp = breakpointManager
                    .getBreakpointByPc(mSuspendedContext.getPc());

            // A remaining breakpoint at the suspended pc means the delete reply did not arrive in
            // time.
            timeoutCheck(bp == null, appId, REQUEST_DELETE);
        }
    }

    /**
     * Replaces the breakpoint manager of the app with a new one.
     */
    public void resetBreakpointManager(UUID appId) {
        // Discards the old manager with all its live and cached breakpoints; the new one uses the
        // current protocol.
        mBreakpointManagerTable.replace(appId,
                new BreakpointManager(mProtocol,
                        appId,
                        mDebugXmlTable.get(appId)));
    }

    /**
     * Lets another class record a suspension under the app monitor; clearing the frame manager
     * makes the next command fetch fresh frames.
     */
    public void setSuspended(UUID appId, SuspendedEvent event) {
        synchronized(mMonitorTable.get(appId)) {
            mSuspendedContext = new SuspendedContext(appId, event);
            mFrameManager = null;
            mAppStateTable.get(appId).set(State.SUSPENDED);
        }
    }

    /**
     * Changed under the app monitor, the same lock commandResponse holds while it clears the flag.
     */
    public void setWaitResumeFlag(UUID appId, Boolean flag) {
        synchronized(mMonitorTable.get(appId)) {
            mWaitUntilResume.set(flag);
        }
    }

    /**
     * Rebuilds the foreground manager on the current protocol and re-sends each breakpoint from
     * the old manager's live table, waiting for every reply; cached entries of the old manager are
     * not copied.
     */
    public void restoreBreakpoints() {
        BreakpointManager bpManager = mBreakpointManagerTable
                .get(mForegroundAppId);
        BreakpointManager newManager = new BreakpointManager(mProtocol,
                mForegroundAppId, mDebugXmlTable.get(mForegroundAppId));
        mBreakpointManagerTable.replace(mForegroundAppId, newManager);

        try {
            for (BreakpointManager.BreakpointContext ctx :
                    bpManager.getBreakpointsByNum().values()) {
                // restoreBreakpoint returns true when an add request went out; a breakpoint
                // present in the new manager afterwards means the simulator accepted it.
                if (newManager.restoreBreakpoint(ctx)) {
                    waitForBreakpointResponse(mForegroundAppId);
                    BreakpointManager.BreakpointContext bpCtx =
                            newManager.getBreakpointByPc(ctx.getPc());
                    timeoutCheck(bpCtx != null,
                                 mForegroundAppId,
                                 REQUEST_BREAK);
                }
            }
        } catch (MonkeyDoDoHelper.MonkeyDoDoException ex) {
            mOutputController.sendError(ex.getMessage());
        }
    }

    // Restore breakpoints for applications running in the background
    public void restoreBreakpointsForBackgroundApps() {
        // replace() on a key that is already present does not change the structure of the HashMap,
        // so swapping managers while iterating its entry set does not fail the iteration.
        for (Map.Entry<UUID, BreakpointManager> managerEntry :
                mBreakpointManagerTable.entrySet()) {
            UUID appId = managerEntry.getKey();

            if (appId.equals(mForegroundAppId)) { continue; }

            BreakpointManager bpManager = managerEntry.getValue();
            BreakpointManager newManager = new BreakpointManager(mProtocol,
                    appId,
                    mDebugXmlTable.get(appId));
            mBreakpointManagerTable.replace(appId, newManager);

            // Place all breakpoints in the cache, later to be restored when
            // the app starts
            for (BreakpointManager.BreakpointContext bpCtx :
                    bpManager.getBreakpointsByNum().values()) {
                // A background app has not started again after the relaunch, so its live
                // breakpoints join the cached ones and are all sent by handleCachedBreakpoints
                // when appStarted arrives.
                newManager.addToCache(bpCtx);
            }

            for (BreakpointManager.BreakpointContext bpCtx :
                    bpManager.getCachedBreakpointsByNum().values()) {
                newManager.addToCache(bpCtx);
            }
        }
    }

    // This method will be called when a device application has started and
    // is used to restore the breakpoints of the provided application if
    // they are enabled
    public void handleCachedBreakpoints(UUID appId) {
        // Runs on its own thread, started by appStarted. Each enabled cached breakpoint is
        // re-added under its original number; a success is reported and removed from the cache,
        // while a failure stays cached with its failure count raised.
        BreakpointManager bpManager = mBreakpointManagerTable.get(appId);
        BreakCommandHelper breakHelper = new BreakCommandHelper();
        // Copied into a list because successful entries are removed from the cache during the
        // loop.
        List<BreakpointManager.BreakpointContext> cachedBreakpoints =
                new ArrayList<BreakpointManager.BreakpointContext>(
                bpManager.getCachedBreakpoints().values());

        try {
            // Iterate over all the cached breakpoints and try to add them
            for (BreakpointManager.BreakpointContext ctx : cachedBreakpoints) {
                // Don't restore disabled breakpoints
                if (!ctx.isEnabled()) { continue; }

                // If we terminated the app stop trying to restore breakpoints
                if (!mAppStartedTable.get(appId).get()) {
                    // The started flag is read before each breakpoint, so termination or a restart
                    // stops the loop between requests.
                    return;
                }

                File file = ctx.getFile();
                int lineNumber = ctx.getLineNumber();
                int pcValue = ctx.getPc();
                int number = ctx.getNumber();
                Breakpoint.Type type = ctx.getType();
                BreakpointManager.BreakpointContext bpCtx = null;

                // Passing the cached number keeps the breakpoint's number the same across
                // sessions.
                boolean bpAdded = bpManager.addBreakpoint(
                        pcValue,
                        ctx.getFunctionSymbol(),
                        file,
                        lineNumber,
                        number,
                        type,
                        BreakpointManager.AddBreakpointType.PUBLIC);

                if (bpAdded) {
                    waitForBreakpointResponse(appId);
                    // With a null app the check only surfaces a recorded error; the result is
                    // judged by the lookup that follows.
                    timeoutCheck(true, null, REQUEST_BREAK);
                }

                bpCtx = bpManager.getBreakpointByPc(pcValue);

                // If the breakpoint fails to be added, count the failure and
                // only report it once no more tries are allowed
                if (bpCtx == null) {
                    BreakpointManager.BreakpointContext bpCtxCached = bpManager
                            .getCachedBreakpointByPc(pcValue);

                    // There is a chance we have terminated the application
                    // while we are retrying the 'add breakpoint' each here
                    // so check if it is null
                    if (bpCtxCached != null) {
                        // Example: a breakpoint failing on three starts has its count raised to 3;
                        // it is reported as invalid only once allowMoreTries turns false, and only
                        // while the app is still started.
                        int numFailures = bpCtxCached.getFailureCount();
                        bpCtxCached.setFailureCount(++numFailures);

                        if (mAppStartedTable.get(appId).get() &&
                            !bpCtxCached.allowMoreTries()) {
                            breakHelper.output(mOutputController,
                                breakHelper.getOutputContext(
                                        BreakpointManager.INVALID_BREAKPOINT_NUM,
                                        file,
                                        lineNumber,
                                        type == Breakpoint.Type.SINGLE_USE,
                                        !bpAdded,
                                        false));
                        }
                    }

                    // A failed breakpoint stays in the cache and is tried again on the next start.
                    continue;
                } else {
                    // Reset the breakpoint failure counter here
                    bpCtx.setFailureCount(0);
                }

                breakHelper.output(mOutputController,
                                   breakHelper.getOutputContext(
                                           bpCtx.getNumber(),
                                           file,
                                           lineNumber,
                                           type == Breakpoint.Type.SINGLE_USE,
                                           !bpAdded,
                                           false));

                // Remove breakpoint from the cache
                bpManager.removeCachedBreakpointByNum(bpCtx.getNumber());
            }
        } catch (MonkeyDoDoHelper.MonkeyDoDoException ex) {
            mOutputController.sendError(ex.getMessage());
        }
    }

    /*************************************************/
    /* Helper methods for handling shell connections */
    /*************************************************/

    private void setupShellProcess() {
        // Builds a fresh shell and channel set, registers this object as listener on the platform,
        // device, app and RunNoEvil channels, and tunes them all into the shell channel manager.
        // The debug protocol lives on its own app channel manager, so protocol traffic and plain
        // app messages arrive through separate sub-channels.
        mShell = new ShellProcess();
        mPlatformChannel = new PlatformChannel();
        mPlatformChannel.addPlatformChannelListener(this);
        mDeviceChannel = new DeviceChannel();
        mDeviceChannel.addDeviceChannelListener(this);
        mAppChannelManager = new AppChannelManager();
        mAppChannelManager.tune(this);
        mAppDebuggerChannelManager = new AppChannelManager();
        // A new protocol on every call; managers built earlier keep the previous instance until
        // they are rebuilt.
        mProtocol = new AsyncDebugProtocol();
        mAppDebuggerChannelManager.tune((IAppSubChannel) mProtocol);
        mRunNoEvilChannelManager = new RunNoEvilChannelManager();
        mRunNoEvilChannelManager.tune(this);        
        mShellChannelManager = new ShellChannelManager();
        mShellChannelManager.setShellProcess(mShell);
        mShellChannelManager.tune(this);
        mShellChannelManager.tune(mPlatformChannel);
        mShellChannelManager.tune(mDeviceChannel);
        mShellChannelManager.tune(mAppChannelManager);
        mShellChannelManager.tune(mAppDebuggerChannelManager);
        mShellChannelManager.tune(mRunNoEvilChannelManager);
    }

    private void debugApp(File prg,
                          String deviceId,
                          File settingsJsonFile,
                          FileCommandHelper.RunMode runMode,
                          List<String> testNames)
            throws MonkeyDoDoHelper.MonkeyDoDoException
    {
        connectToSimulator();

        // The shell only runs if connectToSimulator found a port and started it; otherwise the
        // session is reported as exited.
        if (mShell.getStatus() == IShellProcess.Status.RUNNING) {
            launchApp(prg, deviceId, settingsJsonFile, runMode, testNames);
        } else {
            mOutputController.sendError("Unable to connect to simulator.");
            mOutputController.exited();
        }
    }

    private void connectToSimulator()
            throws MonkeyDoDoHelper.MonkeyDoDoException
    {
        // findSimulatorPort returns -1 when no simulator is found, in which case no shell is
        // started and debugApp reports the failure.
        int port = ShellUtils.findSimulatorPort(mShellPath);

        mSimulatorPort.set(port);

        if (port != -1) {
            ArrayList<String> command;

            try {
                command = ShellUtils.getShellCommand(mShellPath, port);
                String[] commandArray = new String[command.size()];
                commandArray = command.toArray(commandArray);
                // The shell executable is started as a child process with the command line from
                // ShellUtils, and ShellProcess reads and writes its streams.
                mShell.start(Runtime.getRuntime().exec(commandArray));
            } catch (ShellProcessException | IOException e) {
                throw new MonkeyDoDoHelper.MonkeyDoDoException(
                        "Unable to launch the shell " +
                        "executable (" + mShellPath.getAbsolutePath() + ").");
            }

            // Wait until connection to simulator is established
            mConnectedToSimulator = new AtomicBoolean(false);
            // After sending "ciq", the wait on the foreground monitor ends when messageReceived
            // sees "shellConnected"; the foreground monitor must already exist, which 'file'
            // ensures before calling debugApp.
            mShell.sendMessage("ciq");
            waitForResponse(mForegroundAppId);
            timeoutCheck(mConnectedToSimulator.get(),
                         mForegroundAppId,
                         REQUEST_CONNECTION);
        }
    }

    private void pushSettingsJson(File settingsJsonFile)
            throws MonkeyDoDoHelper.MonkeyDoDoException
    {
        // Does nothing when no settings file was given or it does not exist.
        if (settingsJsonFile != null && settingsJsonFile.exists()) {
            // Upper-case the part of the name before the last '-' and push
            // the file to 0:/GARMIN/Settings/
            String fileName = settingsJsonFile.getName();
            // Example: "myapp-settings.json" becomes "MYAPP-settings.json"; the name must contain
            // '-', since with no '-' lastIndexOf returns -1 and substring(0, -1) throws.
            int splitAt = fileName.lastIndexOf('-');
            fileName = fileName.substring(0, splitAt).toUpperCase() +
                       fileName.substring(splitAt);

            try {
                String dest = "0:/GARMIN/Settings/" + fileName;
                ShellUtils.pushFile(settingsJsonFile,
                         dest,
                         mShellPath,
                         mSimulatorPort.get());
            } catch (ShellUtils.ShellUtilsException ex) {
                throw new MonkeyDoDoHelper.MonkeyDoDoException(ex.getMessage());
            }
        }
    }

    /**
     * Launch sequence, in order: push the settings file and PRG, attach the protocol, announce the
     * restart capability, open the device and wait for deviceStarted, then start the app in debug
     * or test mode and wait until it is launching and then started.
     */
    private void launchApp(File prg,
                           String deviceId,
                           File settingsJsonFile,
                           FileCommandHelper.RunMode runMode,
                           List<String> testNames)
            throws MonkeyDoDoHelper.MonkeyDoDoException
    {
        try {
            pushSettingsJson(settingsJsonFile);
            ShellUtils.pushPrg(prg, mShellPath, mSimulatorPort.get());
        } catch (ShellUtils.ShellUtilsException ex) {
            throw new MonkeyDoDoHelper.MonkeyDoDoException(ex.getMessage());
        }

        try {
            // Attaching before the device opens registers this object as debug client before the
            // app starts.
            attach();
        } catch (DebugProtocolException ex) {
            throw new MonkeyDoDoHelper.MonkeyDoDoException(ex.getMessage());
        }

        // Announcing REQUEST_RESTART lets the simulator send restartRequested, which restartApp
        // then handles.
        mPlatformChannel.sendClientCapabilities(new ArrayList<>(
                Arrays.asList(
                        PlatformChannel.ClientCapability.REQUEST_RESTART)));

        // Launching the device
        mDeviceStarted = new AtomicBoolean(false);
        // deviceStarted sets the flag and notifies the foreground monitor, ending this wait.
        mPlatformChannel.openDevice(deviceId);
        waitForResponse(mForegroundAppId);
        timeoutCheck(mDeviceStarted.get(), mForegroundAppId, REQUEST_LAUNCH_DEVICE);

        // Launching the app
        if (runMode == FileCommandHelper.RunMode.TESTS) {
            // Test mode runs the named tests instead of starting a normal debug launch.
            mDeviceChannel.runTests(mForegroundAppId, testNames);
        } else {
            mDeviceChannel.debugApp(mForegroundAppId, mRunNativePairing);
        }

        waitForResponse(mForegroundAppId);

        // With app launching support, the app is first reported as
        // launching and isn't considered launched until it has started
        if (mSdkVersion.hasAppLauchingSupport()) {
            // With launching support, appLaunching must arrive within the first wait, and
            // appStarted is then awaited in the loop without an overall limit.
            timeoutCheck(
                    mAppStateTable.get(mForegroundAppId).get() ==
                            State.LAUNCHING,
                    mForegroundAppId, REQUEST_LAUNCH_APP);

            // Ends on appStarted, a restart request or a crash; each pass is bounded by the
            // timeout.
            while (!mAppStartedTable.get(mForegroundAppId).get() &&
                   !mRestartRequested.get() &&
                   mAppStateTable.get(mForegroundAppId).get() !=
                   State.CRASHED) {
                waitForResponse(mForegroundAppId);
                timeoutCheck(true, null, REQUEST_LAUNCH_APP);
            }
        } else {
            // Without launching support, appStarted itself must arrive within one timeout.
            timeoutCheck(mAppStartedTable.get(mForegroundAppId).get(),
                         mForegroundAppId, REQUEST_LAUNCH_APP);
        }
    }

    /**
     * Waits for appTerminated to clear the started flag, for at most the timeout: a device prompt
     * that follows an earlier reply also wakes the wait. A timeout here does not trigger another
     * kill (see timeoutCheck).
     */
    private void killApp(UUID appId, KillCommandHelper killHelper)
            throws MonkeyDoDoHelper.MonkeyDoDoException
    {
        // Announces the kill, then waits until appTerminated clears the started flag.
        killHelper.output(mOutputController,
                killHelper.getOutputContext(mForegroundPrgFile));
        mProtocol.queueCommand(appId, new KillProgram());
        // waitForResponse can return early on an unrelated notify of the same monitor, so waiting
        // repeats until the flag clears or this deadline, one timeout from now, passes.
        long end = System.currentTimeMillis() + mCurrentSettings.getTimeout();
        while (mAppStartedTable.get(appId).get() && System.currentTimeMillis() < end) {
            waitForResponse(appId);
        }
        // timeoutCheck never kills again for REQUEST_TERMINATE_APP, so a failed kill cannot
        // recurse back into killApp.
        timeoutCheck(!mAppStartedTable.get(appId).get(),
                     appId, REQUEST_TERMINATE_APP);
    }

    /*******************************************/
    /* Helper methods used by command invokers */
    /*******************************************/
    
    private void addBreakpoint(List<String> args, Breakpoint.Type type)
            throws MonkeyDoDoHelper.MonkeyDoDoException
    {
        // Adds a breakpoint of the given type. For a started app it is sent and its reply awaited;
        // for a background app that has not started it is cached under a new number; otherwise the
        // helper is given a null context.
        BreakCommandHelper breakHelper = new BreakCommandHelper();
        String suspendedFile = null;
        Integer suspendedLine = null;
        UUID appId = null;

        // If a breakpoint is being added while an app is suspended, we'll
        // favor that app over the foreground app
        if (mSuspendedContext != null) {
            suspendedFile = mSuspendedContext.getFilename();
            suspendedLine = mSuspendedContext.getLineNumber();
            appId = mSuspendedContext.getAppId();
        }

        UUID inferiorAppId = getCurrentInferior();

        try {
            BreakCommandHelper.ValidArguments vArgs =
                    breakHelper.validateArguments(args,
                    breakHelper.getValidationContext(
                            mDebugXmlTable,
                            mBreakpointManagerTable,
                            appId,
                            suspendedFile,
                            suspendedLine,
                            inferiorAppId,
                            type == Breakpoint.Type.SINGLE_USE));

            // The app chosen by the validator must have a started-flag entry, true of every app
            // loaded by 'file' or 'addinferior'.
            if (vArgs != null && mAppStartedTable.get(vArgs.getAppId()).get()) {
                appId = vArgs.getAppId();
                int pcValue = vArgs.getPc();
                File file = vArgs.getFile();
                int lineNumber = vArgs.getLineNumber();
                BreakpointManager bpManager = mBreakpointManagerTable
                        .get(appId);
                // The pc must be in the app's pc table, since its symbol is read from the entry
                // before the request is sent.
                boolean bpAdded = bpManager
                        .addBreakpoint(pcValue,
                                mDebugXmlTable.get(appId)
                                        .getPcToLineNumberTable().get(pcValue)
                                        .getSymbol(),
                                file,
                                lineNumber,
                                type);
                BreakpointManager.BreakpointContext bpCtx =
                        bpManager.getBreakpointByPc(pcValue);

                // Wait for the response if the breakpoint was requested; a
                // failed attempt leaves bpCtx null
                if (bpAdded) {
                    // Woken by commandResponse for AddBreakpoint; the manager records the
                    // breakpoint only if the simulator accepted it.
                    waitForBreakpointResponse(appId);
                    bpCtx = bpManager.getBreakpointByPc(pcValue);
                    timeoutCheck(true, null, REQUEST_BREAK);
                }

                // Null means the add was rejected or no reply came in time.
                if (bpCtx == null) {
                    if (mRunNativePairing) {
                        // In native pairing the rejected attempt is still kept, moved to the cache
                        // and reported under its number, so handleCachedBreakpoints retries it on
                        // the next start.
                        bpCtx = bpManager.getLastBreakpoint();

                        // Surround with a null check just as a precautionary
                        // measure
                        if (bpCtx != null) {
                            // Add any invalid breakpoints here to the cache so
                            // that they can be restored when the app is started
                            // again
                            bpManager.addToCache(bpCtx);
                            breakHelper.output(mOutputController,
                                breakHelper.getOutputContext(
                                        bpCtx.getNumber(),
                                        file,
                                        lineNumber,
                                        type == Breakpoint.Type.SINGLE_USE,
                                        !bpAdded,
                                        true));
                        }
                    } else {
                        breakHelper.output(mOutputController,
                            breakHelper.getOutputContext(
                                    BreakpointManager.INVALID_BREAKPOINT_NUM,
                                    file,
                                    lineNumber,
                                    type == Breakpoint.Type.SINGLE_USE,
                                    !bpAdded,
                                    mRunNativePairing));
                        }
                } else {
                    breakHelper.output(mOutputController,
                        breakHelper.getOutputContext(bpCtx.getNumber(),
                                                     file,
                                                     lineNumber,
                                                     type == Breakpoint.Type.SINGLE_USE,
                                                     !bpAdded,
                                                     false));
                }
            } else if (vArgs != null &&
                       !vArgs.getAppId().equals(mForegroundAppId)) {
                appId = vArgs.getAppId();

                int pcValue = vArgs.getPc();
                File file = vArgs.getFile();
                int lineNumber = vArgs.getLineNumber();
                BreakpointManager breakpointManager = mBreakpointManagerTable
                        .get(appId);
                BreakpointManager.BreakpointContext bpCtx = breakpointManager
                        .getBreakpointByPc(pcValue);

                // An existing breakpoint at the pc is reported again with the "already present"
                // flag instead of being added twice.
                if (bpCtx != null) {
                    breakHelper.output(mOutputController,
                        breakHelper.getOutputContext(bpCtx.getNumber(),
                                                     file,
                                                     lineNumber,
                                                     type == Breakpoint.Type.SINGLE_USE,
                                                     true,
                                                     false));
                } else {
                    // The symbol comes from the same pc table lookup; cacheBreakpoint returns the
                    // number assigned to the cached entry.
                    int bpNumber = breakpointManager
                        .cacheBreakpoint(pcValue,
                                mDebugXmlTable.get(appId)
                                        .getPcToLineNumberTable().get(pcValue)
                                        .getSymbol(),
                                file,
                                lineNumber,
                                type);
                    breakHelper.output(mOutputController,
                            breakHelper.getOutputContext(bpNumber,
                                                         file,
                                                         lineNumber,
                                                         type == Breakpoint.Type.SINGLE_USE,
                                                          false,
                                                         true));
                }
            } else {
                breakHelper.output(mOutputController, null);
            }
        } catch (ParameterException ex) {
            mOutputController.sendError(ex.getMessage());
        }
    }

    /**
     * Enables or disables breakpoints of the current inferior. For a started app, live changes are
     * sent and confirmed one at a time; cached entries are only flagged. For a background app that
     * has not started, enabling moves a live breakpoint to the cache while disabling still waits
     * for a reply.
     */
    private void changeBreakpointState(List<String> args,
                                       EnableCommandHelper.CommandType type)
            throws MonkeyDoDoHelper.MonkeyDoDoException
    {
        EnableCommandHelper enableHelper = new EnableCommandHelper();

        try {
            EnableCommandHelper.ValidArguments vArgs =
                    enableHelper.validateArguments(args,
                                enableHelper.getValidationContext(type));
            UUID appId = getCurrentInferior();
            BreakpointManager bpManager = mBreakpointManagerTable.get(appId);

            if (mAppStartedTable.get(appId).get()) {
                List<Integer> breakpoints = vArgs.getBreakpoints();

                // A null list means all breakpoints; cached ones are included only in native
                // pairing.
                if (breakpoints == null) {
                    breakpoints = new ArrayList<Integer>(
                            bpManager.getBreakpointsByNum().keySet());

                    // If we are running a native pairing session and no
                    // breakpoints were explicitly provided, we want to change
                    // the state of all breakpoints, including those in the
                    // cache
                    if (mRunNativePairing) {
                        breakpoints.addAll(
                                bpManager.getCachedBreakpointsMappings()
                                        .keySet());
                    }
                }

                for (Integer bp : breakpoints) {
                    boolean enableCommand =
                            (type == EnableCommandHelper.CommandType.ENABLE);
                    BreakpointManager.BreakpointContext existingBp = bpManager
                            .getBreakpointByNum(bp);

                    if (existingBp != null) {
                        // Report the breakpoint as already in the requested
                        // state if the state change isn't performed
                        if ((enableCommand && !bpManager
                                .enableBreakpoint(existingBp)) ||
                            (!enableCommand && !bpManager
                                .disableBreakpoint(existingBp))) {
                            enableHelper.output(mOutputController,
                                enableHelper.getOutputContext(bp,
                                    EnableCommandHelper.EnabledState.ALREADY_ENABLED,
                                    type));
                            continue;
                        }

                        waitForBreakpointResponse(appId);

                        BreakpointManager.BreakpointContext changedBp
                                = bpManager.getBreakpointByNum(bp);

                        if (enableCommand) {
                            // In native pairing an enable that did not take effect is forced on
                            // and moved to the cache, so it is re-added on the next start instead
                            // of failing the timeout check.
                            if (mRunNativePairing && changedBp != null &&
                                !changedBp.isEnabled()) {
                                // Enable the breakpoint and place it in the
                                // cache, so that it is restored when we next
                                // run the app
                                changedBp.setEnabledState(true);

                                // Add breakpoint to the cache so that it gets
                                // added in the next session
                                bpManager.moveToCache(existingBp);
                            } else {
                                timeoutCheck(changedBp != null &&
                                             changedBp.isEnabled(),
                                        appId, REQUEST_BREAK);
                            }
                        } else {
                            // A disable is confirmed under the REQUEST_DELETE name, so
                            // cancelTimeoutCheck treats it like a deletion.
                            timeoutCheck(changedBp != null &&
                                         !changedBp.isEnabled(),
                                    appId, REQUEST_DELETE);
                        }

                        enableHelper.output(mOutputController,
                                enableHelper.getOutputContext(bp,
                                        EnableCommandHelper.EnabledState.ENABLED,
                                        type));
                    } else {
                        // A number found in neither the live table nor the cache is reported
                        // invalid.
                        if (!bpManager.getCachedBreakpointsMappings()
                                .containsKey(bp)) {
                            enableHelper.output(mOutputController,
                                enableHelper.getOutputContext(bp,
                                        EnableCommandHelper.EnabledState.INVALID,
                                        type));
                        } else {
                            if ((enableCommand && !bpManager
                                    .enableCachedBreakpointByNum(bp)) ||
                                (!enableCommand && !bpManager
                                    .disableCachedBreakpointByNum(bp))) {
                                enableHelper.output(mOutputController,
                                    enableHelper.getOutputContext(bp,
                                        EnableCommandHelper.EnabledState.ALREADY_ENABLED,
                                        type));
                                continue;
                            }

                            enableHelper.output(mOutputController,
                                enableHelper.getOutputContext(bp,
                                        EnableCommandHelper.EnabledState.ENABLED,
                                        type));
                        }
                    }
                }
            } else if (!appId.equals(mForegroundAppId)) {
                List<Integer> breakpoints = vArgs.getBreakpoints();

                // Without explicit numbers, live and cached breakpoints of the background app are
                // all changed.
                if (breakpoints == null) {
                    breakpoints = new ArrayList<Integer>(
                            bpManager.getBreakpointsByNum().keySet());
                    breakpoints.addAll(bpManager
                            .getCachedBreakpointsMappings().keySet());
                }

                for (Integer bp : breakpoints) {
                    BreakpointManager.BreakpointContext existingBp = bpManager
                            .getBreakpointByNum(bp);
                    boolean enableCommand =
                            (type == EnableCommandHelper.CommandType.ENABLE);

                    if (existingBp != null) {
                        // Enabling a live breakpoint that is already enabled, or a disable the
                        // manager declines, is reported as already in that state.
                        if ((enableCommand && existingBp.isEnabled()) ||
                            (!enableCommand && !bpManager
                                .disableBreakpoint(existingBp))) {
                            enableHelper.output(mOutputController,
                                enableHelper.getOutputContext(bp,
                                    EnableCommandHelper.EnabledState.ALREADY_ENABLED,
                                    type));
                            continue;
                        }

                        // Enabling here does not contact the simulator: the breakpoint is flagged
                        // and cached for the app's next start.
                        if (enableCommand && !existingBp.isEnabled()) {
                            existingBp.setEnabledState(true);

                            // Add breakpoint to the cache so that it gets added
                            // in the next session
                            bpManager.moveToCache(existingBp);
                        } else {
                            waitForBreakpointResponse(appId);

                            BreakpointManager.BreakpointContext changedBp
                                    = bpManager.getBreakpointByNum(bp);

                            timeoutCheck(changedBp != null &&
                                         !changedBp.isEnabled(),
                                    appId, REQUEST_DELETE);
                        }

                        enableHelper.output(mOutputController,
                                enableHelper.getOutputContext(bp,
                                        EnableCommandHelper.EnabledState.ENABLED,
                                        type));
                    } else {
                        if (!bpManager.getCachedBreakpointsMappings()
                                .containsKey(bp)) {
                            enableHelper.output(mOutputController,
                                enableHelper.getOutputContext(bp,
                                        EnableCommandHelper.EnabledState.INVALID,
                                        type));
                        } else {
                            if ((enableCommand && !bpManager
                                .enableCachedBreakpointByNum(bp)) ||
                                (!enableCommand && !bpManager
                                .disableCachedBreakpointByNum(bp))) {
                                enableHelper.output(mOutputController,
                                    enableHelper.getOutputContext(bp,
                                            EnableCommandHelper.EnabledState.ALREADY_ENABLED,
                                            type));
                                continue;
                            }

                            enableHelper.output(mOutputController,
                                enableHelper.getOutputContext(bp,
                                        EnableCommandHelper.EnabledState.ENABLED,
                                        type));
                        }
                    }
                }
            } else {
                enableHelper.output(mOutputController, null);
            }
        } catch (ParameterException ex) {
            mOutputController.sendError(ex.getMessage());
        }
    }

    /**
     * Backtrace and where share this path and differ only in how the helper validates and prints;
     * frames are fetched only while an app is suspended.
     */
    private void requestBacktrace(
            List<String> args,
            BacktraceCommandHelper.CommandType type)
            throws MonkeyDoDoHelper.MonkeyDoDoException
    {
        BacktraceCommandHelper backtraceHelper = new BacktraceCommandHelper();

        try {
            BacktraceCommandHelper.ValidArguments vArgs =
                    backtraceHelper.validateArguments(args,
                backtraceHelper.getValidationContext(type));

            if (getSuspendedApp() != null) {
                getFrames();
                backtraceHelper.output(mOutputController,
                    backtraceHelper.getOutputContext(mFrameManager,
                                                     vArgs.getFrameCount(),
                                                     vArgs.getDisplayOffset(),
                                                     vArgs.getLocalsSpecifier()));
            } else {
                backtraceHelper.output(mOutputController,
                        anyAppStarted() ? backtraceHelper.getOutputContext()
                                        : null);
            }
        } catch (ParameterException ex) {
            mOutputController.sendError(ex.getMessage());
        }
    }

    /**
     * Steps the suspended app count times. 'step' counts every single step; 'next' counts a step
     * only when the stack is back at the recorded depth with the same functions, and stepping
     * stops early on a crash, a resume, a restart or an enabled breakpoint.
     */
    private void stepCommand(List<String> args, StepCommandHelper.CommandType type)
            throws MonkeyDoDoHelper.MonkeyDoDoException
    {
        StepCommandHelper stepHelper = new StepCommandHelper();
        boolean steppingOver = (type == StepCommandHelper.CommandType.NEXT);

        try {
            StepCommandHelper.ValidArguments vArgs = stepHelper.validateArguments(
                    args, stepHelper.getValidationContext(type));

            UUID suspendedAppId = getSuspendedApp();

            if (suspendedAppId != null) {
                // The backtrace has to be present before the idle and source checks below, which
                // read its top frame.
                getBacktrace(suspendedAppId);
                if (isSystemIdle()) {
                    mOutputController.sendPrint("Cannot step when system is idle.\n");
                    mOutputController.suspended(OutputController.SuspendedType.PAUSE);
                    return;
                }
                if (!isSourceAvailable()) {
                    mOutputController.sendPrint("Cannot step when location is unknown.\n");
                    mOutputController.suspended(OutputController.SuspendedType.PAUSE);
                    return;
                }
                if (steppingOver) {
                    // Recorded before the first step, so every later comparison is against the
                    // starting stack.
                    mStepOverContext = new StepOverContext(mFrameManager.getStackFrames());
                }
                int count = vArgs.getStepCount();
                boolean hitBreakpoint = false;

                while (count > 0) {
                    // STEPPING is set before the step is queued, so the wait below keeps going
                    // until suspended() marks the app SUSPENDED or a resume reply marks it
                    // RESUMED.
                    mAppStateTable.get(suspendedAppId).set(State.STEPPING);
                    mProtocol.queueCommand(suspendedAppId, new StepOrResume());

                    while (!mRestartRequested.get() &&
                           mAppStateTable.get(suspendedAppId).get() !=
                                   State.CRASHED &&
                           mAppStateTable.get(suspendedAppId).get() !=
                                   State.SUSPENDED &&
                           mAppStateTable.get(suspendedAppId).get() !=
                                   State.RESUMED) {
                        waitForResponse(suspendedAppId);
                        timeoutCheck(true, null, REQUEST_RESUME);
                    }

                    if (mAppStateTable.get(suspendedAppId).get() ==
                        State.CRASHED) {
                        mOutputController.sendError(CommandController.APP_CRASHED);
                        break;
                    } else if (mAppStateTable.get(suspendedAppId).get() ==
                               State.RESUMED) {
                        // A RESUMED state means the step let the app run on, so the step is
                        // reported as resumed and stepping stops.
                        mOutputController.resumed();
                        break;
                    } else if (mRestartRequested.get()) {
                        break;
                    }

                    // An enabled breakpoint at the new pc ends stepping and is reported through
                    // handleBreakpoint instead of as a step.
                    BreakpointManager.BreakpointContext bpCtx =
                            mBreakpointManagerTable.get(suspendedAppId)
                                    .getBreakpointByPc(mSuspendedContext
                                            .getPc());

                    if (bpCtx != null && bpCtx.isEnabled()) {
                        handleBreakpoint(
                                mOutputController,
                                suspendedAppId,
                                mSuspendedContext.getPc());
                        hitBreakpoint = true;
                        break;
                    } else if (steppingOver) {
                        // suspended() cleared the frame manager, so this fetches the stack at the
                        // new location.
                        getBacktrace(suspendedAppId);

                        if (mStepOverContext
                                .matchesSuspendedContext(
                                        mFrameManager.getStackFrames())) {
                            // Example: 'next 2' from a stack of size 3 that steps into a call sees
                            // size 4, no match, and steps again without decrementing, until
                            // execution is back in the original function.
                            count--;
                        }
                    } else {
                        count--;
                    }
                }

                // A suspension is reported as a step only if no breakpoint was already reported.
                if (mAppStateTable.get(suspendedAppId).get() ==
                        State.SUSPENDED && !hitBreakpoint) {
                    mOutputController.suspended(OutputController.SuspendedType.STEP);
                }
            } else {
                stepHelper.output(mOutputController,
                    stepHelper.getOutputContext(anyAppStarted()));
            }
        } catch (ParameterException ex) {
            mOutputController.sendError(ex.getMessage());
        }
    }

    /**
     * True only when the top frame's function symbol is exactly "System Idle".
     */
    private boolean isSystemIdle() {
        if ((mFrameManager != null) && (mFrameManager.getStackFrames().size() > 0)) {
            StackFrame frame = mFrameManager.getStackFrames().get(0);

            if ("System Idle".equals(frame.getFunctionSymbol())) {
                return true;
            }
        }

        return false;
    }
    
    /**
     * False also when there is no frame manager or no frame, so stepping is refused without a
     * stack.
     */
    private boolean isSourceAvailable() {
        if ((mFrameManager != null) && (mFrameManager.getStackFrames().size() > 0)) {
            StackFrame frame = mFrameManager.getStackFrames().get(0);

            if (!"No Source Available".equals(frame.getFunctionSymbol())) {
                return true;
            }
        }

        return false;
    }
    
    /**
     * Steps out of the current function: single steps are repeated until the stack matches the
     * recorded one with its top frame gone, or a crash, a resume, a restart or an enabled
     * breakpoint ends it.
     */
    private void finishCommand(List<String> args)
            throws MonkeyDoDoHelper.MonkeyDoDoException {
        FinishCommandHelper finishHelper = new FinishCommandHelper();

        try {
            finishHelper.validateArguments(args, null);
            UUID suspendedAppId = getSuspendedApp();

            if (suspendedAppId != null) {
                getBacktrace(suspendedAppId);
                if (isSystemIdle()) {
                    mOutputController.sendPrint("Cannot step when system is idle.\n");
                    mOutputController.suspended(OutputController.SuspendedType.PAUSE);
                    return;
                }
                if (!isSourceAvailable()) {
                    mOutputController.sendPrint("Cannot step when source is not available.\n");
                    mOutputController.suspended(OutputController.SuspendedType.PAUSE);
                    return;
                }
                // With a single frame there is no caller to finish into, so
                // the app is simply resumed
                mFinishContext = new FinishContext(mFrameManager.getStackFrames());

                // Stacks of one frame go through the output controller's resume handling instead
                // of the step loop.
                if (mFinishContext.size() <= 1) {
                    mOutputController.handleResume(this, suspendedAppId);
                    return;
                }

                int matchedCount = 0;
                boolean hitBreakpoint = false;
                boolean done = false;

                while (!done) {
                    // Same protocol as stepCommand: STEPPING first, then one step, then a wait for
                    // the state to change.
                    mAppStateTable.get(suspendedAppId).set(State.STEPPING);
                    mProtocol.queueCommand(suspendedAppId, new StepOrResume());

                    while (!mRestartRequested.get() &&
                           mAppStateTable.get(suspendedAppId).get() !=
                               State.CRASHED &&
                           mAppStateTable.get(suspendedAppId).get() !=
                               State.SUSPENDED &&
                           mAppStateTable.get(suspendedAppId).get() !=
                               State.RESUMED) {
                        waitForResponse(suspendedAppId);
                        timeoutCheck(true, null, REQUEST_RESUME);
                    }

                    if (mAppStateTable.get(suspendedAppId).get() ==
                        State.CRASHED) {
                        mOutputController.sendError(CommandController.APP_CRASHED);
                        break;
                    } else if (mAppStateTable.get(suspendedAppId).get() ==
                               State.RESUMED) {
                        mOutputController.resumed();
                        break;
                    } else if (mRestartRequested.get()) {
                        break;
                    }

                    BreakpointManager.BreakpointContext bpCtx =
                            mBreakpointManagerTable.get(suspendedAppId)
                                    .getBreakpointByPc(mSuspendedContext.getPc());

                    if (bpCtx != null && bpCtx.isEnabled()) {
                        handleBreakpoint(mOutputController, suspendedAppId,
                            mSuspendedContext.getPc());
                        hitBreakpoint = true;
                        break;
                    } else {
                        getBacktrace(suspendedAppId);

                        // matchedCount is always 0 here, since a match ends the loop.
                        if (mFinishContext.matchesSuspendedContext(
                                    mFrameManager.getStackFrames(), matchedCount)) {
                            matchedCount += 1;
                            done = true;
                        }
                    }
                }

                if (mAppStateTable.get(suspendedAppId).get() == State.SUSPENDED &&
                    !hitBreakpoint) {
                    mOutputController.suspended(OutputController.SuspendedType.STEP);
                }
            } else {
                finishHelper.output(mOutputController,
                    finishHelper.getOutputContext(anyAppStarted()));
            }
        } catch (ParameterException ex) {
            mOutputController.sendError(ex.getMessage());
        }
    }
    
    /**
     * Frame, up and down share this path; the helper moves the selection through the FrameManager
     * filled by getFrames.
     */
    private void frameCommand(List<String> args,
                              FrameCommandHelper.CommandType type)
            throws MonkeyDoDoHelper.MonkeyDoDoException
    {
        FrameCommandHelper frameHelper = new FrameCommandHelper();

        try {
            FrameCommandHelper.ValidArguments vArgs =
                    frameHelper.validateArguments(args,
                frameHelper.getValidationContext(type));

            if (getSuspendedApp() != null) {
                getFrames();
                frameHelper.output(mOutputController,
                        frameHelper.getOutputContext(
                                mFrameManager, vArgs.getFrameValue(), type));
            } else {
                frameHelper.output(mOutputController,
                        anyAppStarted() ? frameHelper.getOutputContext() : null);
            }
        } catch (ParameterException ex) {
            mOutputController.sendError(ex.getMessage());
        }
    }

    private void getBacktrace(UUID appId)
            throws MonkeyDoDoHelper.MonkeyDoDoException {
        // Fetches at most once per suspension: the manager stays until suspended() or setSuspended
        // clears it.
        if (mFrameManager == null) {
            mFrameManager = new FrameManager(mProtocol, appId);
            mFrameManager.requestBacktrace(mSuspendedContext.getPc());
            // populateFrames is retried after each wakeup until it reports the frames applied, an
            // error is recorded or the timeout passes; failure is REQUEST_STACK.
            timeoutCheck(waitForReply(appId, () -> mFrameManager.populateFrames(
                            mDebugXmlTable.get(appId))), appId, REQUEST_STACK);
        }
    }

    /**
     * Fetches the backtrace if needed, then the locals, then their values, then the globals. Each
     * FrameManager step returns false while requests are still outstanding. Each reply must be
     * applied within the timeout (see waitForReply), or the command fails.
     */
    private void getFrames()
            throws MonkeyDoDoHelper.MonkeyDoDoException
    {
        // Steps must run in this order because local values need the locals, and locals need the
        // frames.
        UUID appId = getSuspendedApp();
        getBacktrace(appId);
        DebugXml debugXml = mDebugXmlTable.get(appId);

        // Each step returns false while replies are outstanding; each outstanding reply gets its
        // own timeout through waitForReply.
        while (!mFrameManager.requestLocals(debugXml)) {
            timeoutCheck(waitForReply(appId, mFrameManager::populateLocalVariable),
                         appId,
                         REQUEST_STACK);
        }

        while (!mFrameManager.updateLocals(debugXml)) {
            timeoutCheck(waitForReply(appId, () -> mFrameManager.updateLocalVariable(debugXml, null, null)),
                         appId, REQUEST_STACK);
        }

        while (!mFrameManager.updateGlobals(debugXml)) {
            timeoutCheck(waitForReply(appId, () -> mFrameManager.updateLocalVariable(debugXml, null, null)),
                         appId, REQUEST_STACK);
        }
    }

    /**
     * Check rerun after each wakeup; it returns true once the awaited reply has been applied.
     */
    private interface Reply {
        boolean applied() throws MonkeyDoDoHelper.MonkeyDoDoException;
    }

    /**
     * Waits until the reply is applied, an error is recorded or the timeout has passed: a device
     * prompt that follows an earlier reply also wakes the wait. Returns whether it was applied.
     */
    private boolean waitForReply(UUID appId, Reply reply)
            throws MonkeyDoDoHelper.MonkeyDoDoException
    {
        // Timeouts are in milliseconds, as used by both the deadline and monitor.wait. Example: a
        // 5000 ms timeout allows several short wakeups but none after five seconds.
        long end = System.currentTimeMillis() + mCurrentSettings.getTimeout();
        boolean applied;
        do {
            waitForResponse(appId);
        } while (!(applied = reply.applied()) && mErrorMessage == null && System.currentTimeMillis() < end);
        return applied;
    }

    /*********************************************/
    /* Helper methods for handling shell responses */
    /*********************************************/

    private void waitForResponse(UUID appId)
            throws MonkeyDoDoHelper.MonkeyDoDoException
    {
        // The app must have a monitor, which only 'file' and 'addinferior' create; synchronizing
        // on a missing entry would throw.
        Object monitor = mMonitorTable.get(appId);

        synchronized(monitor) {
            try {
                // Returns on a notify, on timeout or spuriously, without saying which, so every
                // caller rechecks its own condition afterwards. notify wakes one waiter only.
                monitor.wait(mCurrentSettings.getTimeout());
            } catch (InterruptedException e) {
                throw new MonkeyDoDoHelper.MonkeyDoDoException("Process interrupted.");
            }
        }
    }
    
    private void waitForBreakpointResponse(UUID appId)
            throws MonkeyDoDoHelper.MonkeyDoDoException
    {
        // Same contract as waitForResponse, on the breakpoint monitor.
        Object breakpointMonitor = mBreakpointMonitorTable.get(appId);

        synchronized (breakpointMonitor) {
            try {
                breakpointMonitor.wait(mCurrentSettings.getTimeout());
            } catch (InterruptedException e) {
                throw new MonkeyDoDoHelper.MonkeyDoDoException("Process interrupted.");
            }
        }
    }

    private void timeoutCheck(boolean check, UUID appId, String request)
        throws MonkeyDoDoHelper.MonkeyDoDoException
    {
        // A recorded error wins over the check result, so once a failure callback has run, a wait
        // that succeeded still throws that error.
        if (mErrorMessage != null) {
            throw new MonkeyDoDoHelper.MonkeyDoDoException(mErrorMessage);
        } else if (!check && !cancelTimeoutCheck(appId, request)) {
            // A started foreground app is killed before the timeout error is thrown, except for
            // REQUEST_TERMINATE_APP, which avoids recursing through killApp.
            if (appId.equals(mForegroundAppId) &&
                mAppStartedTable.get(appId).get() &&
                !request.equals(REQUEST_TERMINATE_APP)) {
                mOutputController.sendError("Kill app for " + request);
                killApp(mForegroundAppId, new KillCommandHelper());
            }

            throw new MonkeyDoDoHelper.MonkeyDoDoException(
                    "Failed to " + request + ": Timeout");
        }
    }

    /**
     * A missed reply is ignored only for an app that is no longer started. Example: a stack
     * request for a terminated app is cancelled, a delete only when that app is the foreground
     * app, and a launch or connect timeout is never cancelled.
     */
    private boolean cancelTimeoutCheck(UUID appId, String request) {
        boolean cancel = false;

        if (!cancel && appId != null &&
            !mAppStartedTable.get(appId).get()) {
            switch (request) {
                case CommandController.REQUEST_BREAK:
                case CommandController.REQUEST_STACK:
                case CommandController.REQUEST_UPDATE_VARIABLE_CHILDREN:
                case CommandController.REQUEST_RESUME:
                    cancel = true; break;
                case CommandController.REQUEST_DELETE:
                    cancel = appId.equals(mForegroundAppId); break;
            }
        }

        return cancel;
    }

    /***************************************/
    /* Helper methods for handling apps    */
    /***************************************/

    private boolean isAppSuspended(UUID appId) {
        // Apps without table entries count as not suspended instead of failing.
        if (mAppStartedTable.containsKey(appId) &&
            mAppStateTable.containsKey(appId)) {
            return (mAppStartedTable.get(appId).get() &&
                    mAppStateTable.get(appId).get() == State.SUSPENDED);
        } else {
            return false;
        }
    }

    /**
     * mAppIds is a HashSet, so if several apps are suspended, which one is returned is not defined
     * by its order.
     */
    private UUID getSuspendedApp() {
        for (UUID appId : mAppIds) {
            if (isAppSuspended(appId)) { return appId; }
        }

        return null;
    }

    private UUID getCurrentInferior() {
        // A stale inferior id, no longer in the table, also falls back to the foreground app.
        if (mCurrentInferior == null || !mInferiorTable
                .containsKey(mCurrentInferior)) {
            return mForegroundAppId;
        } else {
            return mInferiorTable.get(mCurrentInferior).getAppId();
        }
    }

    /**
     * Linear scan in id order; returns null when the app is not an inferior.
     */
    private Integer getInferiorId(UUID appId) {
        Integer id = null;

        for (Map.Entry<Integer, InferiorContext> entry :
                mInferiorTable.entrySet()) {
            if (entry.getValue().getAppId().equals(appId)) {
                id = entry.getKey();
                break;
            }
        }

        return id;
    }

    /**
     * Any crashed app, foreground or background, ends the run and continue loops.
     */
    private boolean anyAppCrashed() {
        for (AtomicReference<State> state : mAppStateTable.values()) {
            if (state != null && state.get() == State.CRASHED) {
                return true;
            }
        }

        return false;
    }

    private boolean anyAppStarted() {
        for (AtomicBoolean start : mAppStartedTable.values()) {
            if (start != null && start.get()) {
                return true;
            }
        }

        return false;
    }

    /**********************************************************************/
    /* Methods to override to handle updates received from Connect IQ App */
    /**********************************************************************/

    @Override
    public void attached() { }

    @Override
    public void detached() { }

    /**
     * Called for every suspension the protocol reports. It maps the pc to a source location, sends
     * the entry event once after launch, then either asks for another step when the location has
     * no source line or records the suspension, and finally notifies the app monitor unless a
     * resume is awaited.
     */
    @Override
    public void suspended(UUID appId, int pc) {
        String filename = null;
        Integer lineNumber = null;
        Integer funcId = null;
        Object monitor = mMonitorTable.get(appId);
        boolean isForegroundApp = appId.equals(mForegroundAppId);
        // A pc missing from the table leaves file, line and function id null.
        PcToLineNumberTableEntry entry = mDebugXmlTable.get(appId)
                .getPcToLineNumberTable().get(pc);

        if (entry != null) {
            filename = entry.getFilename();
            lineNumber = entry.getLineNumber();
            funcId = entry.getFunctionId();
        }

        // Send the entry to the client on the first suspension of an app
        // that isn't already suspended
        if (mAppStateTable.get(appId).get() == State.NOT_STARTED &&
            mFirstSuspension.get() && !isAppSuspended(appId)) {
            // Everything about the entry event is decided under the app monitor, and the restart
            // flag is read before it is cleared so the entry report knows whether this launch was
            // a restart.
            synchronized(monitor) {
                boolean restartRequested = mRestartRequested.get();
                mFirstSuspension.set(false);
                mRestartRequested.set(false);

                SuspendedEvent event = new SuspendedEvent(
                        pc,
                        filename,
                        lineNumber,
                        funcId,
                        (mBreakpointManagerTable.get(appId)
                                .getBreakpointByPc(pc) != null));
                // The entry report runs on its own thread and receives this controller, so this
                // callback returns without waiting for it.
                new Thread(() -> {
                    mOutputController.entry(this,
                                            appId,
                                            event,
                                            restartRequested,
                                            isForegroundApp);
                }).start();
            }
        }

        // NOT_STARTED apps are skipped here; their first suspension only produced the entry event
        // above.
        if (mAppStateTable.get(appId).get() != State.NOT_STARTED &&
            !isAppSuspended(appId)) {
            SuspendedContext sc = new SuspendedContext(appId,
                new SuspendedEvent(
                    pc,
                    filename,
                    lineNumber,
                    funcId,
                    mBreakpointManagerTable.get(appId)
                            .getBreakpointByPc(pc) != null));

            // Example: a suspension at pc 0x20 with no file in the table is followed by another
            // StepOrResume and never becomes the current context; pc 0 is accepted even without a
            // line.
            if (!sc.hasLineContext() && pc != 0) {
                // Without a known source line, keep stepping; a pc of 0 is
                // accepted as a suspension
                mProtocol.queueCommand(appId, new StepOrResume());
            } else {
                mSuspendedContext = sc;
                mFrameManager = null;

                // Notify any threads waiting on a SR response
                synchronized(monitor) {
                    // Only a suspension arriving while RESUMED is reported from here; a STEPPING
                    // suspension is handled by the step or finish loop that is waiting.
                    State preState = mAppStateTable.get(appId).get();
                    mAppStateTable.get(appId).set(State.SUSPENDED);

                    if (preState == State.RESUMED) {
                        Thread checkerThread = new Thread(new BreakpointChecker(
                            mOutputController,
                            appId,
                            mSuspendedContext.getPc()));
                        checkerThread.start();
                    }
                }
            }
        }

        // Only notify when no command is waiting for a resume response
        if (!mWaitUntilResume.get()) {
            // Wakes a command waiting on this app's monitor, for example in a step loop.
            synchronized (monitor) {
                monitor.notify();
            }
        }
    }
    
    /**
     * Routes protocol replies. Resume and breakpoint replies update state under the matching
     * monitor and wake its waiter; backtrace and value replies go to the current FrameManager
     * without a notify, and the waiting Reply check sees them on its next wakeup.
     */
    @Override
    public void commandResponse(UUID appId,
                                Command command,
                                Response response) {
        if (command instanceof ResumeExecution) {
            Object monitor = mMonitorTable.get(appId);

            synchronized(monitor) {
                // A failed resume leaves the previous state in place, so resumeExecution's check
                // then fails.
                if (response.succeeded()) {
                    mAppStateTable.get(appId).set(State.RESUMED);
                }

                // Clear the flag set while a command waits for the resume
                // response
                if (mWaitUntilResume.get()) {
                    // Clearing the flag lets suspended() notify again after the resume has been
                    // acknowledged.
                    mWaitUntilResume.set(false);
                }

                monitor.notify();
            }
        } else if (command instanceof AddBreakpoint) {
            Object breakpointMonitor = mBreakpointMonitorTable.get(appId);

            synchronized (breakpointMonitor) {
                // The manager records the accepted or rejected breakpoint before the waiter wakes
                // and looks it up.
                mBreakpointManagerTable.get(appId)
                        .addBreakpointCommandResponse(
                                (AddBreakpoint) command,
                                (AddBreakpointResponse) response);
                breakpointMonitor.notify();
            }
        } else if (command instanceof DeleteBreakpoint) {
            Object breakpointMonitor = mBreakpointMonitorTable.get(appId);

            synchronized (breakpointMonitor) {
                mBreakpointManagerTable.get(appId)
                        .deleteBreakpointCommandResponse(
                                (DeleteBreakpoint) command,
                                (DeleteBreakpointResponse) response);
                breakpointMonitor.notify();
            }
        } else if (command instanceof GetBackTrace) {
            // These replies need a FrameManager to exist; it is created by getBacktrace before any
            // such request goes out.
            mFrameManager.handleGetBackTraceResponse(
                    (GetBackTrace) command, (GetBackTraceResponse) response);
        } else if (command instanceof GetLocalValue) {
            mFrameManager.handleGetLocalValueResponse(
                    (GetLocalValue) command, (GetLocalValueResponse) response);
        } else if ((command instanceof GetByteArrayValue) ||
                   (command instanceof GetArrayDetails) ||
                   (command instanceof GetHashDetails) ||
                   (command instanceof GetWeakPointerDetails) ||
                   (command instanceof GetDoubleValue) ||
                   (command instanceof GetLongValue) ||
                   (command instanceof GetObjectDetails) ||
                   (command instanceof GetResourceDetails) ||
                   (command instanceof GetStringValue)) {
            mFrameManager.handleUpdateLocalValueResponse(
                    command, response);
        }
    }

    @Override
    public void message(UUID appId, String message) {
        // A message starting "SR cancelled" marks the app RESUMED and wakes the waiter, which ends
        // a step or finish loop.
        if (message.startsWith("SR cancelled"))
        {
            Object monitor = mMonitorTable.get(appId);

            synchronized(monitor) {
                mAppStateTable.get(appId).set(State.RESUMED);
                monitor.notify();
            }
        }
    }

    @Override
    public void commandFailed(UUID appId,
                              Command command,
                              String badResponse) {
        // Recorded for the next timeoutCheck on the command thread; the failing command's own
        // caller is not woken.
        mErrorMessage = "Command failed: " +
                        command.toString() +
                        ", bad response: " +
                        badResponse;
    }
    
    @Override
    public void logUnknown(UUID appId, String message) { }

    /***************************************************************/
    /* Methods to override to handle updates from shell connection */
    /***************************************************************/

    @Override
    public ShellChannelManager.ShellChannel getShellChannel() {
        return ShellChannelManager.ShellChannel.DEFAULT;
    }

    @Override
    public void messageReceived(String message) {
        // A "Connection Finished" message detaches the protocol and channels.
        if (message.contains("Connection Finished")) {
            detach();
        }

        // Ends the wait in connectToSimulator under the foreground app's monitor.
        if (message.contains("shellConnected")) {
            Object monitor = mMonitorTable.get(mForegroundAppId);

            synchronized(monitor) {
                mConnectedToSimulator.set(true);
                monitor.notify();
            }
        }
    }

    @Override
    public void messageSent(String message) { }

    @Override
    public void messageFailedToSend(String message, Exception cause) {
        // Like the other failure callbacks, only records the error for the next timeoutCheck.
        mErrorMessage = "The message '" + message +
                "' could not be sent: " + cause.getMessage();
    }

    /**
     * The shell process ending is reported as the session ending.
     */
    @Override
    public void processExited(int exitCode) { mOutputController.exited(); }

    @Override
    public void exceptionOccurred(Exception ex) {
        mErrorMessage = "An exception occurred: " + ex.getMessage();
    }

    /**********************************************************************/
    /* Methods to override to handle device and application level updates */
    /**********************************************************************/

    @Override
    public void deviceStarted(String deviceId) {
        // The device start is signalled on the foreground monitor, where launchApp waits.
        Object monitor = mMonitorTable.get(mForegroundAppId);

        synchronized(monitor) {
            mDeviceStarted.set(true);
            monitor.notify();
        }
    }

    @Override
    public void deviceTerminated(String deviceId) { }

    @Override
    public void shellConnected() { }

    /**
     * A lost shell connection detaches the protocol and detunes all channels.
     */
    @Override
    public void shellDisconnected() { detach(); }

    /**
     * Marks an app started. A repeated start of an already started foreground app only schedules
     * cached breakpoints in native pairing. A foreground app arms the entry report; a background
     * app gets its cached breakpoints restored on a new thread and counts as resumed at once.
     */
    @Override
    public void appStarted(UUID appId) {
        Object monitor = mMonitorTable.get(appId);

        // Application may not have been pushed into the simulator
        if (monitor == null) { return; }

        synchronized(monitor) {
            boolean isForegroundApp = appId.equals(mForegroundAppId);

            if (isForegroundApp && mAppStartedTable.get(appId).get()) {
                // When the foreground app is running we want to handle any
                // cached breakpoints that exist for a native pairing session.
                if (mRunNativePairing &&
                    mBreakpointManagerTable.get(appId)
                        .getCachedBreakpoints().size() > 0)
                {
                    new Thread(() -> handleCachedBreakpoints(appId)).start();
                }

                return;
            }

            // With launching support the state goes back from LAUNCHING to NOT_STARTED, so the
            // first suspension triggers the entry report.
            mAppStartedTable.get(appId).set(true);

            if (mSdkVersion.hasAppLauchingSupport()) {
                mAppStateTable.get(appId).set(State.NOT_STARTED);
            }

            // Non-foreground apps get their cached breakpoints restored and
            // are considered resumed right away
            if (isForegroundApp) {
                // Arms the entry report for the first suspension after this start.
                mFirstSuspension.set(true);
            } else {
                int cachedBreakpointCount = mBreakpointManagerTable
                        .get(appId).getCachedBreakpoints().size();

                if (cachedBreakpointCount > 0) {
                    new Thread(() -> handleCachedBreakpoints(appId)).start();
                }

                // Set last so this notify wakes a waiter that already sees the background app as
                // resumed.
                mAppStateTable.get(appId).set(State.RESUMED);
            }

            monitor.notify();
        }
    }

    @Override
    public void appTerminated(UUID appId, IDeviceChannelListener.AppInfo appInfo) {
        // Ignore the foreground app when it is reported as a background app
        if (appInfo == null || !appInfo.isBackgroundApp()
                || !appId.equals(mForegroundAppId)) {

            // A termination that keeps the console open only clears the restart flag for the
            // foreground app and leaves every table unchanged.
            if (appInfo != null && appInfo.keepConsoleAlive()) {
                if (appId.equals(mForegroundAppId)) {
                    mRestartRequested.set(false);
                }

                return;
            }

            if (appId.equals(mForegroundAppId)) {
                // The foreground app ending detaches the protocol and stops the shell before the
                // state reset below.
                detach();
            }

            // Application may not have been pushed into the simulator
            Object monitor = mMonitorTable.get(appId);

            if (monitor == null) { return; }

            synchronized(monitor) {
                mAppStartedTable.get(appId).set(false);
                mAppStateTable.get(appId).set(State.NOT_STARTED);

                if (appId.equals(mForegroundAppId)) {
                    // Reset all app statuses to NOT_STARTED
                    for (UUID app : mAppIds) {
                        // Ending the foreground app resets every loaded app, since the session's
                        // simulator connection is gone.
                        mAppStartedTable.get(app).set(false);
                        mAppStateTable.get(app).set(State.NOT_STARTED);
                    }

                    mSuspendedContext = null;
                    mRestartRequested.set(false);
                    // Reports the end of the session after the state reset.
                    mOutputController.exited();
                }

                monitor.notify();
            }
        }
    }

    @Override
    public void appCrashed(UUID appId) {
        Object monitor = mMonitorTable.get(appId);

        // Mark the app as crashed and notify any threads waiting on it
        synchronized(monitor) {
            // The CRASHED state ends the step, run and continue wait loops once they are notified.
            mAppStateTable.get(appId).set(State.CRASHED);

            if (appId.equals(mForegroundAppId)) {
                mOutputController.terminated();
            }

            monitor.notify();
        }
    }

    @Override
    public void appSignatureCheckFailed(UUID appId) {
        // A signature failure surfaces as the error thrown by the next timeoutCheck.
        mErrorMessage = "The provided PRG file is not properly signed.";
    }

    @Override
    public void appLaunching(UUID appId) {
        Object monitor = mMonitorTable.get(appId);

        synchronized(monitor) {
            // Without launching support the callback has no effect and notifies nobody.
            if (mSdkVersion.hasAppLauchingSupport()) {
                mAppStateTable.get(appId).set(State.LAUNCHING);
                monitor.notify();
            }
        }
    }

    @Override
    public void appLaunchFailed(UUID appId) {
        mErrorMessage = "Unable to launch the provided PRG file.";
    }

    /**
     * Handles a restart from the simulator: marks the app not started and the restart as pending,
     * wakes waiters on both of the app's monitors so their loops see the flag, then relaunches the
     * app on a new thread.
     */
    @Override
    public void restartRequested(UUID appId) {
        if (!appId.equals(mForegroundAppId)) {
            mOutputController.sendError(
                    "Retart shall only be requested on a foreground app.");
        }

        // Set a flag and notify any threads waiting for a monitor so that they
        // can handle the restart. Also, clear any app information from the
        // simulator (State.NOT_STARTED) before the app is relaunched.
        Object monitor = mMonitorTable.get(appId);

        synchronized(monitor) {
            mRestartRequested.set(true);
            mAppStartedTable.get(appId).set(false);
            mAppStateTable.get(appId).set(State.NOT_STARTED);
            // Called while the app monitor is held, before waiters are woken.
            mOutputController.handleRestart(this, appId);
            monitor.notify();
        }

        Object breakpointMonitor = mBreakpointMonitorTable.get(appId);

        synchronized (breakpointMonitor) {
            breakpointMonitor.notify();
        }

        // Relaunching on a new thread keeps this callback from blocking in the waits restartApp
        // performs.
        new Thread(() -> {
            restartApp(appId);
        }).start();
    }

    @Override
    public void messageReceived(UUID appId, String message) {
        // Replaces the two-character sequences backslash-n and backslash-quote with a newline and
        // a quote. Example: text a\nb prints as two lines.
        mOutputController.sendPrint(message.replaceAll("\\\\n", "\n")
                .replaceAll("\\\\\"", "\""));
    }

    @Override
    public AppChannelManager.AppChannel getAppChannel() {
        return AppChannelManager.AppChannel.DEFAULT;
    }

    private void attach()
        throws DebugProtocolException
    {
        // Registers this controller as the protocol's client, so replies reach commandResponse and
        // suspended.
        mProtocol.attach(this);
    }

    private void detach() {
        // Reverses setupShellProcess: the shell is stopped only while it runs, and all six channel
        // registrations are removed.
        mProtocol.detach();
        
        if (mShell != null && mShell.getStatus() == IShellProcess.Status.RUNNING) {
            mShell.stop();
        }

        mShellChannelManager.detune(this);
        mShellChannelManager.detune(mPlatformChannel);
        mShellChannelManager.detune(mDeviceChannel);
        mShellChannelManager.detune(mAppChannelManager);
        mShellChannelManager.detune(mAppDebuggerChannelManager);
        mShellChannelManager.detune(mRunNoEvilChannelManager);
    }

    /**
     * Relaunch after a restart request, running on its own thread: it starts the foreground app
     * again on the existing channels without pushing files, then waits for launching and start
     * like launchApp.
     */
    private void restartApp(UUID appId) {
        try {
            if (!appId.equals(mForegroundAppId)) {
                mOutputController.sendError("Unable to restart non-foreground app.");
                return;
            }

            mDeviceChannel.debugApp(appId, mRunNativePairing);
            waitForResponse(appId);
            // With app launching support, the app is first reported as
            // launching and isn't considered launched until it has started
            if (mSdkVersion.hasAppLauchingSupport()) {
                timeoutCheck(
                        mAppStateTable.get(appId).get() == State.LAUNCHING,
                        appId, REQUEST_LAUNCH_APP);

                // Ends on appStarted, a pending restart or a crash; each pass is bounded by the
                // timeout.
                while (!mAppStartedTable.get(appId).get() &&
                       !mRestartRequested.get() &&
                       mAppStateTable.get(appId).get() !=
                               State.CRASHED) {
                    waitForResponse(appId);
                    timeoutCheck(true, appId, REQUEST_LAUNCH_APP);
                }
            } else {
                timeoutCheck(mAppStartedTable.get(appId).get(), appId,
                             REQUEST_LAUNCH_APP);
            }
        } catch (MonkeyDoDoHelper.MonkeyDoDoException ex) {
            mOutputController.sendError(ex.getMessage());
        }
    }

    // Support for the IRunNoEvilSubChannel interface
    @Override
    public Set<UUID> getAppUUID() {
        // Returns the set itself, so apps later added by 'file' or 'addinferior' are visible to
        // the channel.
        return mAppIds;
    }
    
    // Support for the IRunNoEvilChannelListener interface
    @Override
    public RunNoEvilChannelManager.RunNoEvilChannel getRunNoEvilChannel() {
        return RunNoEvilChannelManager.RunNoEvilChannel.DEFAULT;
    }
}
