/*
 * Turns the results of debugger commands into text lines on a PrintStream. Each command method
 * casts the generic OutputContext to the subtype its helper produces, prints a message built from
 * it, and in most methods ends with a blank line. In most command methods a null context means no
 * app is loaded; continue_ reverses this. The lifecycle callbacks print nothing, while entry and
 * handleResume call back into the CommandController with RUN or CONTINUE commands. hasPermission
 * combines a bundled projectInfo.xml with the app's manifest to answer permission queries.
 */
package com.garmin.monkeybrains.monkeydodo;

import com.garmin.connectiq.common.debugger.events.debugger.SuspendedEvent;
import com.garmin.connectiq.common.manifest.AppManifestReader;
import com.garmin.connectiq.common.manifest.ManifestException;
import com.garmin.connectiq.common.manifest.ManifestFile;
import com.garmin.connectiq.common.manifest.ManifestReader;
import com.garmin.connectiq.common.manifest.PermissionException;
import com.garmin.connectiq.common.manifest.PermissionManager;
import com.garmin.monkeybrains.Monkeybrains;
import com.garmin.monkeybrains.monkeydodo.commandhelpers.AddInferiorCommandHelper;
import com.garmin.monkeybrains.monkeydodo.commandhelpers.BacktraceCommandHelper;
import com.garmin.monkeybrains.monkeydodo.commandhelpers.BreakCommandHelper;
import com.garmin.monkeybrains.monkeydodo.commandhelpers.ClearCommandHelper;
import com.garmin.monkeybrains.monkeydodo.commandhelpers.CommandHelper;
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
import com.garmin.monkeybrains.monkeydodo.variables.Variable;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.UUID;

import org.apache.commons.io.FileUtils;

/**
 * OutputController implementation that outputs to a PrintStream.
 *
 */
public class PrintStreamOutputController implements OutputController {

    /**
     * A PrintStream instance to output to.
     */
    private PrintStream mOut;

    /**
     * Constructor takes a PrintStream that is used for outputting messages.
     *
     * @param outStream A PrintStream to output to.
     */
    public PrintStreamOutputController(PrintStream outStream) {
        // Every message from every method goes to this stream. The constructor does not check it,
        // so a null stream fails on the first println.
        mOut = outStream;
    }

    /**
     * Suspension produces no text here. The callback is left empty.
     */
    @Override
    public void suspended(SuspendedType type) {

    }

    /**
     * Exit is not reported by this controller.
     */
    @Override
    public void exited() {

    }

    /**
     * Termination is not reported by this controller.
     */
    @Override
    public void terminated() {

    }

    /**
     * Resumption is not reported by this controller.
     */
    @Override
    public void resumed() {

    }

    /**
     * Restart needs no output or action here. entry handles the restartRequested case itself.
     */
    @Override
    public void handleRestart(CommandController commandController, UUID appId) { }

    /**
     * Decides what happens when an app stops at its entry point. The case is chosen from the two
     * flags, and a foreground app without a restart request gets no action at all.
     */
    @Override
    public void entry(CommandController commandController, UUID appId, SuspendedEvent event,
                      boolean restartRequested, boolean isForegroundApp) {
        // On a restart of the foreground app, breakpoints are restored before RUN is issued, so
        // the new run can stop at them. The RUN command has an empty argument list, so it goes
        // through the same path as a typed "run" with no arguments.
        if (restartRequested && isForegroundApp) {
            commandController.restoreBreakpoints();
            commandController.handleCommand(new CommandParser.ParsedCommand(CommandParser.Command.RUN, new ArrayList<>()));
        } else if (!isForegroundApp) {
            // A background app first gets the breakpoints cached for its appId and is then
            // resumed. The cached breakpoints must be applied before resuming, or the app could
            // run past them.
            commandController.handleCachedBreakpoints(appId);
            try {
                commandController.resumeExecution(appId, "resume the app");
            } catch (MonkeyDoDoHelper.MonkeyDoDoException ex) {
                // A failed resume is reported as plain text rather than rethrown, so entry never
                // propagates MonkeyDoDoException.
                mOut.println(ex.getMessage());
            }
        }
    }

    /**
     * Breakpoint hits print nothing here.
     */
    @Override
    public void handleBreakpoint(UUID appId, int pc) { }

    @Override
    public void handleResume(CommandController commandController, UUID appId) {
        // Resuming is routed through a CONTINUE command with no arguments, so it takes the same
        // path and produces the same output as a typed "continue".
        commandController.handleCommand(new CommandParser.ParsedCommand(CommandParser.Command.CONTINUE, new ArrayList<>()));
    }

    @Override
    public void sendError(String errorMessage) {
        // Errors and ordinary prints both go to the same stream with no prefix, so the two cannot
        // be told apart in the output.
        mOut.println(errorMessage);
    }

    @Override
    public void sendPrint(String message) {
        mOut.println(message);
    }

    /**
     * Chooses among four messages or trace forms. A null context means no app is loaded. A null
     * frame manager means no app is suspended. A null frame count prints the whole stack.
     * Otherwise the display offset selects the outermost or innermost frameCount frames. Locals
     * are included only when the specifier is SHOW_LOCALS.
     */
    @Override
    public void backtrace(CommandHelper.OutputContext ctx) {
        if (ctx != null) {
            BacktraceCommandHelper.OutputContext backtraceCtx = (BacktraceCommandHelper.OutputContext) ctx;

            // If frame manager is null, no app is suspended
            FrameManager frameManager = backtraceCtx.getFrameManager();
            if (frameManager != null) {
                Integer frameCount = backtraceCtx.getFrameCount();
                BacktraceCommandHelper.LocalsSpecifier localsSpecifier = backtraceCtx.getLocalsSpecifier();
                if (frameCount == null) {
                    frameManager.printStackTrace(mOut,
                            (localsSpecifier == BacktraceCommandHelper.LocalsSpecifier.SHOW_LOCALS));
                } else {
                    // A display offset other than POSITIVE or NEGATIVE falls to the default case
                    // and prints only the trailing blank line.
                    BacktraceCommandHelper.DisplayOffset displayOffset = backtraceCtx.getDisplayOffset();

                    switch (displayOffset) {
                        case POSITIVE:
                            //Display outermost frames only
                            frameManager.printOuterStackTrace(mOut, frameCount,
                                    (localsSpecifier == BacktraceCommandHelper.LocalsSpecifier.SHOW_LOCALS));
                            break;
                        case NEGATIVE:
                            // NEGATIVE selects the innermost frames, the counterpart of the
                            // POSITIVE branch above.
                            frameManager.printInnerStackTrace(mOut, frameCount,
                                    (localsSpecifier == BacktraceCommandHelper.LocalsSpecifier.SHOW_LOCALS));
                            break;
                        default:
                            break;
                    }
                }
            } else {
                mOut.println("No app is suspended.");
            }
        } else {
            mOut.println("No app is loaded. Try \"help file\".");
        }
        // The blank line is printed on every path, so each command's output is separated from the
        // next prompt.
        mOut.println();
    }

    @Override
    public void breakpoint(CommandHelper.OutputContext ctx) {
        if (ctx != null) {
            BreakCommandHelper.OutputContext breakCtx = (BreakCommandHelper.OutputContext) ctx;

            // Invalid breakpoint
            if (breakCtx.getBreakpoint() == BreakpointManager.INVALID_BREAKPOINT_NUM) {
                // With the invalid number, the cached flag separates a duplicate request from a
                // location that could not be resolved at all.
                if (breakCtx.isCached()) {
                    // Breakpoint already exists
                    mOut.println((breakCtx.isTemporary() ? "Temporary b" : "B") + "reakpoint: file " +
                            breakCtx.getFile().getName() + " line " + breakCtx.getLine() +
                            " already exists.");
                } else {
                    // Breakpoint not found in debug.xml
                    mOut.println((breakCtx.isTemporary() ? "Temporary b" : "B") + "reakpoint: file " +
                            breakCtx.getFile().getName() + " line " + breakCtx.getLine() +
                            " is invalid, can't be added.");
                }
            } else if (breakCtx.isCached()) {
                mOut.println((breakCtx.isTemporary() ? "Temporary b" : "B") + "reakpoint " +
                        breakCtx.getBreakpoint() + ": file " + breakCtx.getFile().getName() +
                        " line " + breakCtx.getLine() + ".");
            } else {
                mOut.println((breakCtx.isTemporary() ? "Temporary b" : "B") + "reakpoint " +
                        breakCtx.getBreakpoint() + ": file " + breakCtx.getFile().getName() +
                        " line " + breakCtx.getLine() +
                        (breakCtx.alreadyExists() ? " already exists" : "") + ".");
            }
        } else {
            mOut.println("No app is loaded. Try \"help file\".");
        }
        mOut.println();
    }

    /**
     * Prints a message only in two cases: state CLEARED with a breakpoint number, or state INVALID
     * with both a file and a line. Every other combination prints just the blank line.
     */
    @Override
    public void clear(CommandHelper.OutputContext ctx) {
        if (ctx != null) {
            ClearCommandHelper.OutputContext clearCtx = (ClearCommandHelper.OutputContext) ctx;

            Integer bp = clearCtx.getDeletedBreakpoint();
            File invalidFile = clearCtx.getFile();
            Integer invalidLine = clearCtx.getLine();

            ClearCommandHelper.ClearedState state = clearCtx.getBreakpointState();

            // A CLEARED state with a null breakpoint number prints nothing beyond the blank line.
            if (state == ClearCommandHelper.ClearedState.CLEARED) {
                if (bp != null) {
                    mOut.println("Deleted breakpoint " + bp.toString() + ".");
                }
            } else if (invalidFile != null && invalidLine != null) {
                if (state == ClearCommandHelper.ClearedState.INVALID) {
                    mOut.println("No breakpoint at " + invalidFile.getName() + ":" +
                            invalidLine.toString() + ".");
                }
            }
        } else {
            mOut.println("No app is loaded. Try \"help file\".");
        }
        mOut.println();
    }

    /**
     * Reverses the usual null convention. A null context means the continue went ahead. A non-null
     * context explains why it could not: the app is running but not suspended, or no app is
     * loaded.
     */
    @Override
    public void continue_(CommandHelper.OutputContext ctx) {
        if (ctx == null) {
            mOut.println("Continuing app.");
        } else if (((ContinueCommandHelper.OutputContext) ctx).isAppRunning()) {
            mOut.println("No app is suspended.");
        } else {
            mOut.println("No app is loaded. Try \"help file\".");
        }
        mOut.println();
    }

    /**
     * Only the INVALID and DELETED states print a message, and both show the requested number. Any
     * other state falls to the default case and prints only the blank line.
     */
    @Override
    public void delete(CommandHelper.OutputContext ctx) {
        if (ctx != null) {
            DeleteCommandHelper.OutputContext deleteCtx = (DeleteCommandHelper.OutputContext) ctx;

            int bp = deleteCtx.getDeletedBreakpoint();
            DeleteCommandHelper.DeletedState deletedState = deleteCtx.getBreakpointState();
            switch (deletedState) {
                case INVALID:
                    mOut.println("No breakpoint number " + bp + ".");
                    break;
                case DELETED:
                    mOut.println("Deleted breakpoint " + bp + ".");
                    break;
                default:
                    break;
            }
        } else {
            mOut.println("No app is loaded. Try \"help file\".");
        }
        mOut.println();
    }

    /**
     * Serves both enable and disable. For the ENABLED state, the command type picks the "En" or
     * "Dis" prefix, so disabling breakpoint 3 prints "Disabled breakpoint 3.". INVALID reports an
     * unknown number.
     */
    @Override
    public void enable(CommandHelper.OutputContext ctx) {
        if (ctx != null) {
            EnableCommandHelper.OutputContext enableCtx = (EnableCommandHelper.OutputContext) ctx;
            int bp = enableCtx.getBreakpoint();
            EnableCommandHelper.EnabledState enabledState = enableCtx.getBreakpointState();

            switch (enabledState) {
                case INVALID:
                    mOut.println("No breakpoint number " + bp + ".");
                    break;
                case ENABLED:
                    EnableCommandHelper.CommandType type = enableCtx.getCommandType();
                    mOut.println((type == EnableCommandHelper.CommandType.ENABLE ? "En" : "Dis") +
                            "abled breakpoint " + bp + ".");
                    break;
                default:
                    break;
            }
        } else {
            mOut.println("No app is loaded. Try \"help file\".");
        }
        mOut.println();
    }

    @Override
    public void file(CommandHelper.OutputContext ctx) {
        // Unlike most methods here, file does not check the context for null and always expects a
        // FileCommandHelper context with a program file.
        FileCommandHelper.OutputContext fileCtx = (FileCommandHelper.OutputContext) ctx;
        mOut.println("Loading app: " + fileCtx.getPrgFile().getAbsolutePath());
        mOut.println();
    }

    /**
     * A non-null context means finish could not run, either because the app is running but not
     * suspended or because none is loaded. A null context prints only the blank line.
     */
    @Override
    public void finish(CommandHelper.OutputContext ctx) {
        if (ctx != null) {
            boolean appIsRunning = ((FinishCommandHelper.OutputContext) ctx).isAppRunning();
            if (appIsRunning) {
                mOut.println("No app is suspended.");
            } else {
                mOut.println("No app is loaded. Try \"help file\".");
            }
        }
        mOut.println();
    }

    /**
     * The frame manager is null when no app is suspended. For FRAME, UP and DOWN, a null frame
     * value calls the variant without an argument. A given value is passed through as the target
     * frame or the step count, depending on which FrameManager method receives it.
     */
    @Override
    public void frame(CommandHelper.OutputContext ctx) {
        if (ctx != null) {
            FrameCommandHelper.OutputContext frameCtx = (FrameCommandHelper.OutputContext) ctx;
            FrameManager frameManager = frameCtx.getFrameManager();
            if (frameManager != null) {
                Integer value = frameCtx.getFrameValue();
                FrameCommandHelper.CommandType type = frameCtx.getCommandType();
                if (value == null) {
                    switch (type) {
                        case FRAME:
                            frameManager.printFrame(mOut);
                            break;
                        case UP:
                            frameManager.upFrame(mOut);
                            break;
                        case DOWN:
                            frameManager.downFrame(mOut);
                            break;
                        default:
                            break;
                    }
                } else {
                    switch (type) {
                        case FRAME:
                            frameManager.frame(mOut, value);
                            break;
                        case UP:
                            frameManager.upFrame(mOut, value);
                            break;
                        case DOWN:
                            frameManager.downFrame(mOut, value);
                            break;
                        default:
                            break;
                    }
                }
            } else {
                mOut.println("No app is suspended.");
            }
        } else {
            mOut.println("No app is loaded. Try \"help file\".");
        }
        mOut.println();
    }

    /**
     * With no arguments, prints the top-level help: each command class name in lower case, joined
     * to its description by HYPHEN_HYPHEN, then the fixed usage notes. With arguments, the command
     * class is checked first, then the generic command, then the specific command, and only the
     * first non-null one is printed.
     */
    @Override
    public void help(CommandHelper.OutputContext ctx) {
        HelpCommandHelper.ValidArguments args = ((HelpCommandHelper.OutputContext) ctx).getArgs();
        if (args == null) {
            mOut.println(HelpCommandHelper.LIST_OF_CLASS_COMMANDS);
            mOut.println();
            for (HelpCommandHelper.HelpCommandClass cClass : HelpCommandHelper.HelpCommandClass.values()) {
                mOut.println(cClass.toString().toLowerCase() + HelpCommandHelper.HYPHEN_HYPHEN +
                        cClass.getDescription());
            }
            mOut.println();
            mOut.println(HelpCommandHelper.HELP_CLASS_DOC);
            mOut.println(HelpCommandHelper.HELP_ALL_DOC);
            mOut.println(HelpCommandHelper.HELP_FULL_COMMAND_DOC);
            mOut.println(HelpCommandHelper.ABBREVIATIONS_ALLOWED);
        } else {
            HelpCommandHelper.ValidArguments helpArgs = ((HelpCommandHelper.OutputContext) ctx).getArgs();
            HelpCommandHelper.HelpCommandClass commandClass = helpArgs.getCommandClass();
            HelpCommandHelper.HelpGenericCommand genericCommand = helpArgs.getGenericCommand();
            HelpCommandHelper.HelpCommand command = helpArgs.getCommand();

            if (commandClass != null) {
                HelpCommandHelper.printGroupedCommands(mOut, commandClass.getDescription(),
                        HelpCommandHelper.CommandType.COMMAND, commandClass.getClassCommands());
            } else if (genericCommand != null) {
                // The ALL generic command lists every class under a COMMAND_CLASS heading,
                // followed by each of its commands with a description and a blank line. Any other
                // generic command prints its grouped subcommands.
                if (genericCommand == HelpCommandHelper.HelpGenericCommand.ALL) {
                    for (HelpCommandHelper.HelpCommandClass cClass : HelpCommandHelper.HelpCommandClass.values()) {
                        mOut.println(HelpCommandHelper.COMMAND_CLASS + " " + cClass.toString().toLowerCase());
                        mOut.println();
                        for (HelpCommandHelper.HelpCommand c : cClass.getClassCommands()) {
                            mOut.println(c.getCommand() + HelpCommandHelper.HYPHEN_HYPHEN +
                                    c.getDescription());
                        }
                        mOut.println();
                    }
                } else {
                    HelpCommandHelper.printGroupedCommands(mOut, genericCommand.getDescription(),
                            HelpCommandHelper.CommandType.SUBCOMMAND, genericCommand.getSubcommands());
                }
            } else if (command != null) {
                mOut.println(command.getDescription());
                String usage = command.getUsage();
                // The usage line is skipped when empty, so commands without usage text show only
                // their description.
                if (!usage.isEmpty()) {
                    mOut.println(usage);
                }
            }
        }
        mOut.println();
    }

    /**
     * Splits the subcommands into frame-related ones, which need a suspended app's frame manager,
     * and breakpoint or inferior ones, which read the break and inferior contexts instead.
     */
    @Override
    public void info(CommandHelper.OutputContext ctx) {
        if (ctx != null) {
            InfoCommandHelper.OutputContext infoCtx = (InfoCommandHelper.OutputContext) ctx;
            InfoCommandHelper.InfoSubcommands command = infoCtx.getInfoCommandType();
            if (InfoCommandHelper.InfoSubcommands.isInfoFrameCommand(command)) {
                InfoCommandHelper.OutputFrameContext infoFrameCtx = infoCtx.getFrameCtx();
                FrameManager frameManager = infoFrameCtx.getFrameManager();

                if (frameManager == null) {
                    mOut.println("No app is suspended.");
                } else {
                    Integer frameIndex = infoFrameCtx.getFrame();
                    // "info frame" falls through to print the frame's args and locals as well
                    switch (command) {
                        // VARIABLES prints globals only, with no frame index involved.
                        case VARIABLES:
                            frameManager.printGlobals(mOut);
                            break;
                        case FRAME:
                            // If printFrameInfo returns false, the frame index was rejected, so
                            // the error is printed and the args and locals are skipped.
                            if (!frameManager.printFrameInfo(mOut, frameIndex)) {
                                mOut.println("Invalid frame specified: " + frameIndex);
                                break;
                            }
                        case ARGS:
                            // The trace for "info frame" is: frame info, then args with false and
                            // no break, then into LOCALS with false. A bare "info args" prints
                            // args with true and stops. A bare "info locals" prints locals with
                            // true. So the flag is true only for the standalone subcommands.
                            if (command != InfoCommandHelper.InfoSubcommands.FRAME) {
                                frameManager.printFrameInfoArgs(mOut, frameIndex, true);
                                break;
                            } else {
                                frameManager.printFrameInfoArgs(mOut, frameIndex, false);
                            }
                        case LOCALS:
                            if (command == InfoCommandHelper.InfoSubcommands.FRAME) {
                                frameManager.printFrameInfoLocals(mOut, frameIndex, false);
                                break;
                            } else {
                                frameManager.printFrameInfoLocals(mOut, frameIndex, true);
                                break;
                            }
                        default:
                            break;
                    }
                }
            } else {
                InfoCommandHelper.OutputBreakContext infoBreakCtx = infoCtx.getBreakCtx();
                // The breakpoint branch uses the break context, and INFERIORS uses the inferior
                // context.
                switch(command) {
                    case BREAK:
                        // When "info break" has no number, the case falls through into BREAKPOINTS
                        // and lists every breakpoint.
                        Integer breakpoint = infoBreakCtx.getBreakpoint();
                        if (breakpoint != null) {
                            // A one-entry map is built so a single breakpoint goes through the
                            // same printBreakpoints formatting as the full list. For example,
                            // asking for 5 when no breakpoint 5 exists prints "No breakpoint
                            // matching '5'.".
                            LinkedHashMap<Integer, BreakpointManager.BreakpointContext> bp =
                                    new LinkedHashMap<Integer, BreakpointManager.BreakpointContext>();

                            BreakpointManager.BreakpointContext bpCtx = infoBreakCtx.getBreakpoints().get(breakpoint);
                            if (bpCtx == null) {
                                mOut.println("No breakpoint matching '" + breakpoint.toString() +
                                        "'.");
                                break;
                            }
                            bp.put(breakpoint, infoBreakCtx.getBreakpoints().get(breakpoint));
                            InfoCommandHelper.printBreakpoints(mOut, infoCtx.getDebugXml(), bp);
                            break;
                        }
                    case BREAKPOINTS:
                        // The map's iteration order, insertion order for a LinkedHashMap, decides
                        // the listing order. An empty map prints "No breakpoints.".
                        LinkedHashMap<Integer, BreakpointManager.BreakpointContext> bps = infoBreakCtx.getBreakpoints();
                        if (!bps.isEmpty()) {
                            InfoCommandHelper.printBreakpoints(mOut, infoCtx.getDebugXml(), bps);
                        } else {
                            mOut.println("No breakpoints.");
                        }
                        break;
                    case INFERIORS:
                        // Prints the inferior list with the current inferior id, the same call
                        // that addInferior and inferior use.
                        InfoCommandHelper.printInferiors(mOut, infoCtx.getInferiorContext().getInferiorId(),
                                infoCtx.getInferiorContext().getInferiors());
                        break;
                    default:
                        break;
                }
            }
        } else {
            mOut.println("No app is loaded. Try \"help file\".");
        }
        mOut.println();
    }

    @Override
    public void kill(CommandHelper.OutputContext ctx) {
        // Expects a non-null KillCommandHelper context. Only a null program file inside it is
        // treated as "no app loaded".
        File prgFile = ((KillCommandHelper.OutputContext) ctx).getPrgFile();
        if (prgFile != null) {
            mOut.println("Killing app: " + prgFile.getAbsolutePath());
        } else {
            mOut.println("No app is loaded.");
        }
        mOut.println();
    }

    /**
     * A null variable means no app is suspended. Otherwise the variable's own line is printed
     * first. Its children follow only when it can have children and they do not need updating,
     * rendered from depth 1 with the current print settings.
     */
    @Override
    public void print(CommandHelper.OutputContext ctx) {
        if (ctx != null) {
            PrintCommandHelper.OutputContext printCtx = (PrintCommandHelper.OutputContext) ctx;
            Variable printVariable = printCtx.getPrintVariable();

            if (printVariable != null) {
                SetCommandHelper.PrintSettingsContext printSettings = printCtx.getCurrentPrintSettings();
                mOut.println(printVariable.getVariableString());
                if (printVariable.canHaveChildren() && !printVariable.childrenNeedUpdating()) {
                    String children = printVariable.getValue().getChildrenString(1, printSettings);
                    mOut.println(children);
                }
            } else {
                mOut.println("No app is suspended.");
            }
        } else {
            mOut.println("No app is loaded. Try \"help file\".");
        }
        mOut.println();
    }

    /**
     * The program file is read only when a context is present. A null context is the not-loaded
     * case.
     */
    @Override
    public void run(CommandHelper.OutputContext ctx) {
        if (ctx != null) {
            RunCommandHelper.OutputContext runCtx = (RunCommandHelper.OutputContext) ctx;
            File prgFile = runCtx.getPrgFile();
            mOut.println("Starting app: " + prgFile.getAbsolutePath());
        } else {
            mOut.println("No app is loaded. Try \"help file\".");
        }
        mOut.println();
    }

    @Override
    public void send(CommandHelper.OutputContext ctx) {
        if (ctx != null) {
            SendCommandHelper.OutputContext sendCtx = (SendCommandHelper.OutputContext) ctx;
            // Builds "Sending <source> to <destination>" from whatever the two getters return,
            // using their string forms.
            StringBuilder builder = new StringBuilder("Sending ");
            builder.append(sendCtx.getSource());
            builder.append(" to ");
            builder.append(sendCtx.getDestination());
            mOut.println(builder.toString());
        } else {
            mOut.println("No app is loaded. Try \"help file\".");
        }
        mOut.println();
    }

    /**
     * The set command produces no text beyond the separating blank line.
     */
    @Override
    public void set(CommandHelper.OutputContext ctx) {
        mOut.println();
    }

    /**
     * Each setting prints as "<command> is <value>." with booleans shown through the
     * BooleanSetting ON and OFF strings. The context is not null-checked, so show always expects a
     * ShowCommandHelper context.
     */
    @Override
    public void show(CommandHelper.OutputContext ctx) {
        ShowCommandHelper.OutputContext showCtx = (ShowCommandHelper.OutputContext) ctx;
        ShowCommandHelper.ShowSubcommand command = showCtx.getShowCommand();
        SetCommandHelper.SettingsContext currentSettings = showCtx.getCurrentSettings();
        switch (command) {
            case LOGGING:
                mOut.println(String.format("%s is %s", command.getCommand(),
                        (currentSettings.logging()
                                ? SetCommandHelper.BooleanSetting.ON.toString()
                                : SetCommandHelper.BooleanSetting.OFF.toString())) + ".");
                break;
            case PRINT_ARRAY_INDEXES:
                mOut.println(String.format("%s is %s", command.getCommand(),
                        (currentSettings.getPrintSettings().printArrayIndexes()
                                ? SetCommandHelper.BooleanSetting.ON.toString()
                                : SetCommandHelper.BooleanSetting.OFF.toString())) + ".");
                break;
            case PRINT_ELEMENTS:
                // The element limit and the maximum depth print as plain integers.
                mOut.println(String.format("%s is %s", command.getCommand(), Integer
                        .toString(currentSettings.getPrintSettings().getPrintElements())) + ".");
                break;
            case PRINT_MAX_DEPTH:
                mOut.println(String.format("%s is %s", command.getCommand(), Integer
                        .toString(currentSettings.getPrintSettings().getPrintMaxDepth())) + ".");
                break;
            case TIMEOUT:
                // Convert time to seconds
                long timeout = currentSettings.getTimeout() / 1000;
                // The stored timeout is divided by 1000 with integer division, so 2500 prints "2
                // second(s)." and 999 prints "0 second(s).".
                mOut.println(String.format("%s is %s", command.getCommand(),
                        Long.toString(timeout)) + " second(s).");
                break;
            default:
                break;
        }
        mOut.println();
    }

    /**
     * Same pattern as finish: a non-null context explains why stepping could not happen, and a
     * null context prints only the blank line.
     */
    @Override
    public void step(CommandHelper.OutputContext ctx) {
        if (ctx != null) {
            boolean appIsRunning = ((StepCommandHelper.OutputContext) ctx).isAppRunning();
            if (appIsRunning) {
                mOut.println("No app is suspended.");
            } else {
                mOut.println("No app is loaded. Try \"help file\".");
            }
        }
        mOut.println();
    }

    @Override
    public void until(CommandHelper.OutputContext ctx) {
        // Any non-null context prints the not-loaded message. A null context prints only the blank
        // line.
        if (ctx != null) {
            mOut.println("No app is loaded. Try \"help file\".");
        }
        mOut.println();
    }

    /**
     * Prints the updated inferior list after an inferior is added. Unlike most methods, it prints
     * no trailing blank line and prints nothing for a null context.
     */
    @Override
    public void addInferior(CommandHelper.OutputContext ctx) {
        if (ctx != null) {
            AddInferiorCommandHelper.OutputContext outCtx =
                    (AddInferiorCommandHelper.OutputContext) ctx;
            InfoCommandHelper.printInferiors(mOut, outCtx.getInferiorId(), outCtx.getInferiors());
        }
    }

    /**
     * Shows the inferior list after switching, in the same format as "info inferiors", with no
     * trailing blank line.
     */
    @Override
    public void inferior(CommandHelper.OutputContext ctx) {
        if (ctx != null) {
            InferiorCommandHelper.OutputContext outCtx = (InferiorCommandHelper.OutputContext) ctx;
            InfoCommandHelper.printInferiors(mOut, outCtx.getInferiorId(), outCtx.getInferiors());
        }
    }

    /**
     * Returns true only when the manifest file exists, the bundled projectInfo.xml loads into a
     * PermissionManager, the manifest parses, and its permission ids contain the requested
     * permission. Each failure is reported through sendError and yields false.
     */
    @Override
    public boolean hasPermission(File manifestFilePath, String permission) {
        // Check if there is a valid manifest file
        // Make sure the permission is in the app's permissions
        if (manifestFilePath != null && manifestFilePath.exists()) {
            PermissionManager permissionManager = null;
            // The resource path is relative to the Monkeybrains class's package.
            // try-with-resources closes this stream once the PermissionManager has been built.
            try (InputStream projectInfoXml = Monkeybrains.class
                        .getResourceAsStream("manifest/projectInfo.xml")) {
                // A missing resource leaves permissionManager null, and the method then returns
                // false without reporting an error.
                if (projectInfoXml != null) {
                    permissionManager = PermissionManager.instance(projectInfoXml);
                }
            } catch (PermissionException ex) {
                sendError("Failure reading permissions. Invalid projectInfo.xml file: " +
                        ex.getMessage());
            } catch (IOException ex) {
                sendError("Invalid projectInfo.xml file: " + ex.getMessage());
            }

            // The manifest can only be parsed once the permission manager exists, because
            // AppManifestReader takes it as an argument.
            if (permissionManager != null) {
                try {
                    InputStream manifestStream = FileUtils.openInputStream(manifestFilePath);
                    ManifestReader reader = new AppManifestReader(manifestStream, permissionManager,
                            null);
                    ManifestFile manifestFile = reader.read();
                    // Permission ids are matched with contains, so the requested string must equal
                    // a manifest entry exactly.
                    if (!manifestFile.getPermissionIds().contains(permission)) {
                        return false;
                    }
                    return true;
                } catch (IOException | ManifestException ex) {
                    sendError("Invalid manifest file: " + ex.getMessage());
                    return false;
                }
            }
            return false;
        }
        return false;
    }
}
