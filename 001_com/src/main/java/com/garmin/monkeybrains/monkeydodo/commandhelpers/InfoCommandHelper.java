/*
 * Validates the info command's subcommand and its optional number, and prints the breakpoint and
 * inferior tables. InfoSubcommands matches the first argument without regard to case, and
 * validateArguments then applies each subcommand's argument count. It also picks an app id: the
 * suspended app for frame, args, locals and variables, and the inferior app for the rest.
 * getOutputContext packs the debug data and three sub-contexts, and output passes them to the
 * OutputController. The static printers write the column tables to a stream.
 */
package com.garmin.monkeybrains.monkeydodo.commandhelpers;

import com.garmin.connectiq.common.debug.DebugXml;
import com.garmin.monkeybrains.ParameterException;
import com.garmin.monkeybrains.monkeydodo.BreakpointManager;
import com.garmin.monkeybrains.monkeydodo.CommandController;
import com.garmin.monkeybrains.monkeydodo.FrameManager;
import com.garmin.monkeybrains.monkeydodo.OutputController;

import java.io.PrintStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class InfoCommandHelper implements CommandHelper {
	/**
	 * Counts include the subcommand itself, so "info break 3" has two arguments.
	 */
	private static final int NUM_ARGUMENTS = 1;	// Minimum number of arguments required for info command.
	private static final int MAX_ARGUMENTS = 2;	// Maximum number of arguments allowed for info command.
	
	// An enum class which serves as a map for the different commands that the info command accepts and how those
	// commands should be interpreted.
	public enum InfoSubcommands {
		BREAK,
		BREAKPOINTS,
		INFERIORS,
		FRAME,
		ARGS,
		LOCALS,
		VARIABLES;
		
		/**
		 * Keys are the lowercased constant names, such as "breakpoints", filled by the static
		 * block below.
		 */
		private static final Map<String, InfoSubcommands> commandMap = new HashMap<String, InfoSubcommands>();
		
		/**
		 * Static initialization block to build a command to enum mapping.
		 */
		static {
			for (InfoSubcommands command : InfoSubcommands.values()) {
		        commandMap.put(command.toString().toLowerCase(), command);
		    }
		}
		
		/**
		 * @param command
		 * @return - the enum corresponding to the command input. Will return null if command is invalid.
		 */
		public static InfoSubcommands getCommand(String command) {
			// Because the input is lowercased too, "Break" and "BREAK" both find BREAK; an unknown
			// name returns null, which validateArguments turns into an error.
			return commandMap.get(command.toLowerCase());
		}
		
		public static boolean isInfoFrameCommand(InfoSubcommands command)
		{
			// Depends on declaration order: FRAME, ARGS, LOCALS and VARIABLES are the last four
			// constants, so these four return true, and a new constant declared after FRAME would
			// also count as a frame command.
			return (command.ordinal() >= FRAME.ordinal());
		}
	}
	
	public class ValidationContext extends CommandHelper.ValidationContext {
		private final UUID mSuspendedAppId;
		private final UUID mInferiorAppId;
		
		public ValidationContext(UUID suspendedAppId, UUID inferiorAppId) {
			mSuspendedAppId = suspendedAppId;
			mInferiorAppId = inferiorAppId;
		}
		
		public UUID getSuspendedAppId() {
			return mSuspendedAppId;
		}
		
		public UUID getInferiorAppId() {
			return mInferiorAppId;
		}
	}
	
	public class ValidArguments extends CommandHelper.ValidArguments {
		private final InfoSubcommands mInfoCommand;
		/**
		 * Holds the parsed second argument of break or frame, or null when none was given.
		 */
		private final Integer mNum;
		private final UUID mAppId;
		
		public ValidArguments(InfoSubcommands command, Integer num, UUID appId) {
			mInfoCommand = command;
			mNum = num;
			mAppId = appId;
		}
		
		public InfoSubcommands getInfoCommand() {
			return mInfoCommand;
		}
		
		public Integer getNumber() {
			return mNum;
		}
		
		public UUID getAppId() {
			return mAppId;
		}
	}
	
	/**
	 * Information required for outputting an info command and its results.
	 */
	public class OutputContext extends CommandHelper.OutputContext {
		/**
		 * getOutputContext always fills all three sub-contexts, and the reader uses the command
		 * type to pick which one applies.
		 */
		private final InfoSubcommands mInfoCommandType;
		private final DebugXml mDebugXml;
		private final OutputBreakContext mBreakpointCtx;
		private final OutputFrameContext mFrameCtx;
		private final OutputInferiorContext mInferiorCtx;
		
		public OutputContext(
			InfoSubcommands command,
			DebugXml debugXml,
			OutputBreakContext breakpointCtx,
			OutputFrameContext frameCtx,
			OutputInferiorContext inferiorCtx
		) {
			mInfoCommandType = command;
			mDebugXml = debugXml;
			mBreakpointCtx = breakpointCtx;
			mFrameCtx = frameCtx;
			mInferiorCtx = inferiorCtx;
		}
		
		public InfoSubcommands getInfoCommandType() {
			return mInfoCommandType;
		}
		
		public DebugXml getDebugXml() {
			return mDebugXml;
		}
		
		public OutputBreakContext getBreakCtx() {
			return mBreakpointCtx;
		}
		
		public OutputFrameContext getFrameCtx() {
			return mFrameCtx;
		}
		
		public OutputInferiorContext getInferiorContext() {
			return mInferiorCtx;
		}
	}
	
	public class OutputBreakContext {
		private final Integer mBpNum;
		private final LinkedHashMap<Integer, BreakpointManager.BreakpointContext> mBreakpoints;
		
		public OutputBreakContext(Integer bpNum, LinkedHashMap<Integer, BreakpointManager.BreakpointContext> breakpoints) {
			mBpNum = bpNum;
			mBreakpoints = breakpoints;
		}
		
		public Integer getBreakpoint() {
			return mBpNum;
		}
		
		public LinkedHashMap<Integer, BreakpointManager.BreakpointContext> getBreakpoints() {
			return mBreakpoints;
		}
	}
	
	public class OutputFrameContext {
		private final Integer mFrameNum;
		private final FrameManager mFrameManager;
		
		public OutputFrameContext(Integer frameNum, FrameManager frameManager) {
			mFrameNum = frameNum;
			mFrameManager = frameManager;
		}
		
		public Integer getFrame() {
			return mFrameNum;
		}
		
		public FrameManager getFrameManager() {
			return mFrameManager;
		}
	}
	
	public class OutputInferiorContext {		
		private final int mId;
		private final LinkedHashMap<Integer, CommandController.InferiorContext> mInferiors;
		
		public OutputInferiorContext(int id, LinkedHashMap<Integer, CommandController.InferiorContext> inferiors) {
			mId = id;
			mInferiors = inferiors;
		}
		
		public int getInferiorId() {
			return mId;
		}
		
		public LinkedHashMap<Integer, CommandController.InferiorContext> getInferiors() {
			return mInferiors;
		}
	}

	private static final String TRY_HELP = "Try \"help info\".";
	private static final String TRY_HELP_BREAK = "Try \"help info break\".";
	private static final String TRY_HELP_BREAKPOINTS = "Try \"help info breakpoints\".";
	private static final String TRY_HELP_FRAME = "Try \"help info frame\".";
	private static final String TRY_HELP_ARGS = "Try \"help info args\".";
	private static final String TRY_HELP_LOCALS = "Try \"help info locals\".";
	private static final String TRY_HELP_VARIABLES = "Try \"help info variables\".";
	private static final String TRY_HELP_INFERIORS = "Try \"help info inferiors\".";
	
	/**
	 * The Address header is 12 wide to match the row format's "0x" plus a 10-wide hex field; for
	 * example, pc 0x1a2b prints as "0x1a2b" padded to 12 characters.
	 */
	private static final String BREAKPOINT_COLUMNS = String.format("%-10s%-10s%-5s%-12s" + "%s%n", "Num", "Disp", "Enb", "Address", "What");
	private static final String BREAKPOINT_FORMAT = "%-10d%-10s%-5s0x%-10x" + "%s%n";
	
	private static final String INFERIOR_COLUMNS = String.format("%-10s%-40s%s%n", "Num", "UUID", "PRG");
	/**
	 * Num is a string field because printInferiors prefixes each id with a marker character.
	 */
	public static final String INFERIOR_FORMAT = "%-10s%-40s%s%n";
	
	/******************************************************/
	/* Static Helper Method Definitions Below. */
	/****************************************************/
	
	/**
	 * Prints out the breakpoints to the given stream.
	 * 
	 * @param debugXml The debug.xml file data used to look up each breakpoint's function.
	 * @param breakpoints A linked hash map of breakpoint contexts, indexed by breakpoint number.
	 * The breakpoint context contains additional information about breakpoints which cannot be
	 * obtained as easily directly from the debug.xml file.
	 */
	public static void printBreakpoints(PrintStream out, DebugXml debugXml, LinkedHashMap<Integer, BreakpointManager.BreakpointContext> breakpoints) {
		// The header always prints, so an empty map gives a table with no rows.
		out.format(BREAKPOINT_COLUMNS);
		
		for (Map.Entry<Integer, BreakpointManager.BreakpointContext> entry : breakpoints.entrySet()) {
			BreakpointManager.BreakpointContext bpCtx = entry.getValue();
			// The function name comes from the debug data's pc-to-line table entry for the
			// breakpoint's pc; the file and line come from the breakpoint context itself.
			String function = debugXml.getPcToLineNumberTable().get(bpCtx.getPc()).getSymbol();
			// Disp is "del" for a single-use breakpoint and "keep" otherwise, and Enb is "y" or
			// "n".
			out.format(
				BREAKPOINT_FORMAT,
				entry.getKey(),
				bpCtx.isSingleUse() ? "del" : "keep",
				bpCtx.isEnabled() ? "y" : "n",
				bpCtx.getPc(),
				"in " + function + " at " + bpCtx.getFile().getName() + ":" + bpCtx.getLineNumber()
			);
		}
	}
	
	public static void printInferiors(PrintStream out, int currentInferior, LinkedHashMap<Integer, CommandController.InferiorContext> inferiors) {
		out.format(INFERIOR_COLUMNS);
		
		for (Map.Entry<Integer, CommandController.InferiorContext> entry : inferiors.entrySet()) {
			// The current inferior gets "*" and the others a space, so the ids stay aligned; with
			// current 2, rows read "*2" and " 1". The Integer key is unboxed against the int, so
			// values are compared, not references.
			String key = ((entry.getKey() == currentInferior) ? "*" : " ") + entry.getKey();
			out.format(INFERIOR_FORMAT, key, entry.getValue().getAppId().toString(), entry.getValue().getPrgFilename());
		}
	}
	
	/**********************************************/
	/* CommandHelper Interface Method Definitions Below. */
	/**********************************************/
	
	@Override
	public ValidArguments validateArguments(List<String> args, CommandHelper.ValidationContext ctx) throws ParameterException {
		ValidationContext infoCtx = (ValidationContext)ctx;
		
		int numArgs = args.size();
		
		// Only the lower bound is checked here; the upper bound depends on the subcommand and is
		// checked in the switch below.
		if (numArgs < NUM_ARGUMENTS) {
			throw new ParameterException(String.format("Too few arguments provided. %s", TRY_HELP));
		}

		String arg = args.get(0);
		InfoSubcommands command = InfoSubcommands.getCommand(arg);		

		if (command == null) {
			throw new ParameterException("Undefined info command: \"" + arg + "\". " + TRY_HELP);
		}
		
		Integer num = null;
		
		switch (command) {
			case BREAK:
			case FRAME:
				String tryHelp =null;
				
				// The fall-through is deliberate: BREAK sets its help text and falls into FRAME,
				// where the null check keeps it, then into default for the shared checks. For
				// example, "info break 1 2" has three arguments and fails with the break help
				// text.
				switch (command) {
					case BREAK:
						tryHelp = TRY_HELP_BREAK;
					case FRAME:
						tryHelp = tryHelp != null ? tryHelp : TRY_HELP_FRAME;
					default:
						// Verify valid number of arguments.
						if (numArgs > MAX_ARGUMENTS) {
							throw new ParameterException(String.format("Too many arguments provided. %s", tryHelp));
						}
						
						// If the optional argument is present, verify its validity.
						if (numArgs == MAX_ARGUMENTS) {
							arg = args.get(1);
				
							try {
								num = Integer.parseInt(arg);
							} catch(NumberFormatException ex) {
								// For example, "info frame x" fails with: Invalid frame specified:
								// "x".
								throw new ParameterException("Invalid " + (command == InfoSubcommands.BREAK ? "breakpoint" : "frame") + " specified: \"" + arg + "\".");
							}
						}
						
						break;
				}
				
				break;
			case BREAKPOINTS:
			case ARGS:
			case LOCALS:
			case VARIABLES:
			case INFERIORS:
				// tryHelp was declared in the earlier case group, and that declaration covers the
				// whole switch body, so it is reset here instead of declared again.
				tryHelp = null;
				
				// Same fall-through chain: the case entered sets its own help text, and the later
				// null checks keep it. "info locals" enters at LOCALS and keeps TRY_HELP_LOCALS.
				// INFERIORS is not reached by fall-through, because VARIABLES breaks first.
				switch (command) {
					case BREAKPOINTS:
						tryHelp = TRY_HELP_BREAKPOINTS;
					case ARGS:
						tryHelp = tryHelp != null ? tryHelp : TRY_HELP_ARGS;
					case LOCALS:
						tryHelp = tryHelp != null ? tryHelp : TRY_HELP_LOCALS;
					case VARIABLES:
						tryHelp = tryHelp != null ? tryHelp : TRY_HELP_VARIABLES;
						
						// These subcommands take no extra argument, so "info locals x" is
						// rejected.
						if (numArgs > NUM_ARGUMENTS) {
							throw new ParameterException(String.format("Too many arguments provided. %s", tryHelp));
						}
						
						break;
					case INFERIORS:
						tryHelp = TRY_HELP_INFERIORS;
						
						if (numArgs > NUM_ARGUMENTS) {
							throw new ParameterException(String.format("Too many arguments provided. %s", tryHelp));
						}
						
						break;
				}
				
				break;
		}
		
		UUID appId = null;
			
		// BREAK, BREAKPOINTS and INFERIORS take the inferior app id without a null check; every
		// other subcommand needs a suspended app. This runs after the argument checks, so bad
		// arguments are reported before "No app is suspended."
		if ((command != InfoSubcommands.BREAK) && (command != InfoSubcommands.BREAKPOINTS) && (command != InfoSubcommands.INFERIORS)) {
			appId = infoCtx.getSuspendedAppId();
			
			if (appId == null) {
				throw new ParameterException("No app is suspended.");
			}
		} else {
			appId = infoCtx.getInferiorAppId();
		}
		
		return new ValidArguments(command, num, appId);
	}

	@Override
	public void output(OutputController out, CommandHelper.OutputContext ctx) {
		out.info(ctx);
	}
	
	/**********************************************/
	/* Helper Method Definitions Below. */
	/**********************************************/
	
	public ValidationContext getValidationContext(UUID suspendedApp, UUID inferiorAppId) {
		return new ValidationContext(suspendedApp, inferiorAppId);
	}
	
	public OutputContext getOutputContext(
		InfoSubcommands command,
		DebugXml debugXml,
		Integer num,
		LinkedHashMap<Integer, BreakpointManager.BreakpointContext> breakpoints,
		FrameManager frameManager,
		Integer currentInferior,
		LinkedHashMap<Integer, CommandController.InferiorContext> inferiors
	) {
		// The same num goes to both the break and frame sub-contexts, and the command type decides
		// which one is read. currentInferior is unboxed into an int here, so passing null throws
		// NullPointerException.
		return new OutputContext(
			command,
			debugXml,
			new OutputBreakContext(num, breakpoints),
			new OutputFrameContext(num, frameManager),
			new OutputInferiorContext(currentInferior, inferiors)
		);
	}
}
