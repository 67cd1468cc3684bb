/*
 * Resolves the words typed after the debugger's help command into one documented entry, and
 * formats grouped lists of commands. Three nested enums hold the documentation. Command classes
 * group commands, generic commands act as prefixes over subcommands, and individual commands carry
 * a short name, a description and usage text. Each enum fills a lowercase string-to-constant map
 * in its own static block. validateArguments looks for the longest leading phrase of the arguments
 * that any map knows and wraps the single hit in a ValidArguments; getOutputContext wraps that for
 * output, which passes it to the OutputController. printGroupedCommands is a separate static
 * formatter for a list of commands with header and footer lines.
 */
package com.garmin.monkeybrains.monkeydodo.commandhelpers;

import com.garmin.monkeybrains.ParameterException;
import com.garmin.monkeybrains.monkeydodo.OutputController;

import java.io.PrintStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements the CommandHelper steps for help. validateArguments picks the entry, getOutputContext
 * packages it, and output hands it to the controller, which does the printing. The context and
 * argument classes are inner (non-static) classes, so they can only be created through a
 * HelpCommandHelper instance, as validateArguments and getOutputContext do implicitly with this.
 */
public class HelpCommandHelper implements CommandHelper {
    /**
     * Output-side context that only carries the resolved arguments. getArgs returns null when
     * validateArguments returned null for an empty argument list and that null was passed to
     * getOutputContext.
     */
    public class OutputContext extends CommandHelper.OutputContext {
        private final ValidArguments mValidArguments;

        public OutputContext(ValidArguments validArgs) {
            mValidArguments = validArgs;
        }

        public ValidArguments getArgs() {
            return mValidArguments;
        }
    }

    /**
     * Result of validateArguments. That method sets exactly one of the three fields and leaves the
     * other two null, so a reader tests each getter for null to learn whether a class, a generic
     * command or a single command was requested.
     */
    public class ValidArguments extends CommandHelper.ValidArguments {
        private final HelpCommandClass mHelpCommandClass;
        private final HelpGenericCommand mHelpGenericCommand;
        private final HelpCommand mHelpCommand;

        public ValidArguments(HelpCommandClass commandClass, HelpGenericCommand genericCommand, HelpCommand command) {
            mHelpCommandClass = commandClass;
            mHelpGenericCommand = genericCommand;
            mHelpCommand = command;
        }

        public HelpCommandClass getCommandClass() {
            return mHelpCommandClass;
        }

        public HelpGenericCommand getGenericCommand() {
            return mHelpGenericCommand;
        }

        public HelpCommand getCommand() {
            return mHelpCommand;
        }
    }

    /**
     * Carries no data; validateArguments accepts a context of this kind but never reads it.
     */
    public class ValidationContext extends CommandHelper.ValidationContext {}

    /**
     * Concatenated into usage strings while the HelpCommand constants are built, so editing it
     * changes every usage text that includes it. The constants append a space and a quoted short
     * name after it.
     */
    private static String CAN_BE_ABBREVIATED = "Can be abbrieviated with ";
    /**
     * Footer that printGroupedCommands prints after a COMMAND list; HELP_FULL_SUBCOMMAND_DOC below
     * is the footer it uses for a SUBCOMMAND list.
     */
    public static String HELP_FULL_COMMAND_DOC = "Type \"help\" followed by a command name for full documentation.";
    private static String HELP_FULL_SUBCOMMAND_DOC = "Type \"help\" followed by a subcommand name for full documentation.";
    /**
     * Header that printGroupedCommands prints above a COMMAND list; LIST_OF_SUBCOMMANDS is the
     * header it uses for a SUBCOMMAND list.
     */
    private static String LIST_OF_COMMANDS = "List of commands:";
    private static String LIST_OF_SUBCOMMANDS = "List of subcommands:";
    /**
     * Last line printGroupedCommands writes, printed for both CommandType values.
     */
    public static String ABBREVIATIONS_ALLOWED = "Command name abbreviations are allowed if defined.";
    public static String COMMAND_CLASS = "Command class:";
    public static String HELP_CLASS_DOC = "Type \"help\" followed by a class name for a list of commands in that class.";
    public static String HELP_ALL_DOC = "Type \"help all\" for the list of all commands.";

    /**
     * Separator between a command name and its description.
     */
    public static String HYPHEN_HYPHEN = " -- ";
    public static String LIST_OF_CLASS_COMMANDS = "List of classes of commands:";

    // The command structure looks like so...
    // COMMAND_CLASS ->
    // HelpCommandClasses -> (GENERIC_HELP_COMMAND?) -> HelpCommand
    public enum CommandType {
        /**
         * Only switches the header and footer lines chosen in printGroupedCommands; the entries
         * themselves print the same way for both values.
         */
        COMMAND, SUBCOMMAND
    }

    /**
     * Classes of commands, each with a description and the commands it contains
     */
    public enum HelpCommandClass {
        /**
         * The constant names double as lookup keys: the static block maps each name in lowercase,
         * so "help breakpoints" or "help Stack" resolves here. Each list is a fixed-size
         * Arrays.asList, and its order is the order printGroupedCommands would print. Some
         * commands, such as SET_VAR and WHERE, appear in no class list and are found only when
         * named directly.
         */
        BREAKPOINTS("Making program stop at certain points.", Arrays.asList(HelpCommand.INFERIOR, HelpCommand.BREAK,
                HelpCommand.CLEAR, HelpCommand.DELETE, HelpCommand.DISABLE, HelpCommand.ENABLE, HelpCommand.TBREAK,
                HelpCommand.UNTIL)), DATA("Examining data.", Arrays.asList(HelpCommand.PRINT, HelpCommand.SET,
                        HelpCommand.SET_LOGGING, HelpCommand.SET_PRINT_ARRAY_INDEXES, HelpCommand.SET_PRINT_ELEMENTS,
                        HelpCommand.SET_PRINT_MAX_DEPTH, HelpCommand.SET_TIMEOUT)), RUNNING("Running the program.",
                                Arrays.asList(HelpCommand.CONTINUE, HelpCommand.FILE, HelpCommand.ADDINFERIOR,
                                        HelpCommand.KILL, HelpCommand.NEXT, HelpCommand.RUN, HelpCommand.STEP,
                                        HelpCommand.FINISH, HelpCommand.SEND)), STACK("Examining the stack.", Arrays
                                                .asList(HelpCommand.BACKTRACE, HelpCommand.DOWN, HelpCommand.FRAME,
                                                        HelpCommand.UP)), STATUS("Status inquiries.", Arrays.asList(
                                                                HelpCommand.INFO_ARGS, HelpCommand.INFO_BREAK,
                                                                HelpCommand.INFO_BREAKPOINTS, HelpCommand.INFO_INFERIORS,
                                                                HelpCommand.INFO_FRAME, HelpCommand.INFO_LOCALS,
                                                                HelpCommand.INFO_VARIABLES, HelpCommand.SHOW_LOGGING,
                                                                HelpCommand.SHOW_PRINT_ARRAY_INDEXES,
                                                                HelpCommand.SHOW_PRINT_ELEMENTS, HelpCommand.SHOW_PRINT_MAX_DEPTH,
                                                                HelpCommand.SHOW_TIMEOUT)), SUPPORT("Support facilities.", Arrays
                                                                        .asList(HelpCommand.HELP, HelpCommand.QUIT));

        /**
         * Lowercases the input before lookup, so matching ignores case. A null argument throws
         * NullPointerException from toLowerCase. Any string that is not a class name returns null.
         */
        public static HelpCommandClass getCommand(String command) {
            return commandMap.get(command.toLowerCase());
        }

        // Map command strings to enums
        private static final Map<String, HelpCommandClass> commandMap = new HashMap<String, HelpCommandClass>();

        static {
            // Runs after every constant exists and after commandMap is initialised. The map must
            // stay declared above this block, because enum constants are built before the other
            // static fields, so a constructor touching commandMap would see null. Keys come from
            // toString, which this enum does not override, so they are the constant names: RUNNING
            // becomes "running".
            for (HelpCommandClass command : HelpCommandClass.values()) {
                commandMap.put(command.toString().toLowerCase(), command);
            }
        }

        private String mDescription;
        private List<HelpCommand> mHelpCommands;

        HelpCommandClass(String descString, List<HelpCommand> helpCommands) {
            mDescription = descString;
            mHelpCommands = helpCommands;
        }

        public String getDescription() {
            return mDescription;
        }

        /**
         * Returns the stored Arrays.asList list itself. add and remove throw
         * UnsupportedOperationException, and a set call would change what every later caller sees.
         */
        public List<HelpCommand> getClassCommands() {
            return mHelpCommands;
        }
    }

    /**
     * Generic commands with more general forms of documentation. These serve as containers of
     * HelpCommands
     */
    public enum HelpGenericCommand {
        /**
         * Each constant pairs the typed phrase with a description and a subcommand list. ALL has
         * an empty description and a null list, so code that walks getSubcommands must handle
         * null. SET builds its text from HelpCommand.SET's description, which makes HelpCommand
         * initialise first. HelpCommand.SET also uses the phrase "set", and validateArguments
         * checks this enum first, so "help set" resolves to the generic entry here.
         */
        ALL("all", "", null), INFO("info", "Generic command for showing things about the program being debugged.",
                Arrays.asList(HelpCommand.INFO_ARGS, HelpCommand.INFO_BREAK, HelpCommand.INFO_BREAKPOINTS,
                        HelpCommand.INFO_INFERIORS, HelpCommand.INFO_FRAME, HelpCommand.INFO_LOCALS,
                        HelpCommand.INFO_VARIABLES)), SET("set",
                                HelpCommand.SET.getDescription()
                                + "\n\nWith a subcommand, this command modifies parts of the mdd environment.\n"
                                + "You can see these environment settings with the \"show\" command.",
                                Arrays.asList(HelpCommand.SET_LOGGING, HelpCommand.SET_PRINT_ARRAY_INDEXES, HelpCommand.SET_PRINT_ELEMENTS,
                                        HelpCommand.SET_PRINT_MAX_DEPTH, HelpCommand.SET_TIMEOUT)), SET_PRINT("set print",
                                                "Generic command for setting how things print.", Arrays.asList(HelpCommand.SET_PRINT_ARRAY_INDEXES,
                                                        HelpCommand.SET_PRINT_ELEMENTS, HelpCommand.SET_PRINT_MAX_DEPTH)), SHOW("show",
                                                                "Generic command for showing things about the debugger.", Arrays.asList(HelpCommand.SHOW_LOGGING,
                                                                        HelpCommand.SHOW_PRINT_ARRAY_INDEXES, HelpCommand.SHOW_PRINT_ELEMENTS, HelpCommand.SHOW_PRINT_MAX_DEPTH,
                                                                        HelpCommand.SHOW_TIMEOUT)), SHOW_PRINT("show print", "Generic command for showing print settings.",
                                                                                Arrays.asList(HelpCommand.SHOW_PRINT_ARRAY_INDEXES, HelpCommand.SHOW_PRINT_ELEMENTS,
                                                                                        HelpCommand.SHOW_PRINT_MAX_DEPTH));

        /**
         * Keys are the lowercased command phrases, including two-word ones such as "set print".
         * Matching ignores case, unknown phrases return null, and null input throws
         * NullPointerException.
         */
        public static HelpGenericCommand getCommand(String command) {
            return commandMap.get(command.toLowerCase());
        }

        // Map command strings to enums
        private static final Map<String, HelpGenericCommand> commandMap = new HashMap<String, HelpGenericCommand>();
        static {
            // Unlike HelpCommandClass, keys come from mCommand rather than the constant name, so
            // SET_PRINT is found as "set print" and not as "set_print".
            for (HelpGenericCommand command : HelpGenericCommand.values()) {
                commandMap.put(command.mCommand.toLowerCase(), command);
            }
        }

        /**
         * The phrase the user types; it is also this constant's key in commandMap.
         */
        private String mCommand;
        private String mDescription;
        private List<HelpCommand> mHelpCommands;

        HelpGenericCommand(String command, String descString, List<HelpCommand> helpCommands) {
            mCommand = command;
            mDescription = descString;
            mHelpCommands = helpCommands;
        }

        public String getCommand() {
            return mCommand;
        }

        public String getDescription() {
            return mDescription;
        }

        /**
         * May be null, as it is for ALL.
         */
        public List<HelpCommand> getSubcommands() {
            return mHelpCommands;
        }
    }

    /**
     * Documentation for each command
     */
    public enum HelpCommand {
        /**
         * Arguments are the full phrase, the short name (empty when there is none), the one-line
         * description that printGroupedCommands shows, and the usage text. Only a nonempty short
         * name becomes an extra lookup key, so "bt" maps to BACKTRACE while CLEAR is reachable
         * only as "clear".
         */
        BACKTRACE("backtrace", "bt", "Print backtrace of all stack frames.",
                "Usage: backtrace [full]\n"
                        + "Use of the 'full' qualifier also prints the values of the\n"
                        + "local variables of the current stack frame.\n"
                        + "Without the 'full' qualifier, only the stack backtrace will be printed."
                        + "\n\n" + CAN_BE_ABBREVIATED + " \"bt\"."),
        BREAK("break", "b",
                "Set breakpoint at specified location.",
                "Usage: break FILENAME:LINE\n"
                        + "FILENAME is the source filename.\n"
                        + "LINE is the line number location.\n"
                        + "\nUsage: break +/-OFFSET\n"
                        + "OFFSET is the number of lines forward or back from the position at which\nexecution is stopped."
                        + "\nExample: \"break +3\""
                        + "\n\n" + CAN_BE_ABBREVIATED
                        + " \"b\".\nType \"help breakpoints\" for more info on other commands related to breakpoints."),
        CLEAR("clear", "", "Clear breakpoint at specified location.",
                "Usage: clear FILENAME:LINE\n"
                        + "FILENAME is the source filename.\n"
                        + "LINE is the line number location.\n\n"
                        + "With no argument, all breakpoints at the current line number will be deleted."),
        /**
         * Usage text may be just the abbreviation note when the command takes no arguments.
         */
        CONTINUE("continue", "c", "Continue the program being debugged after breakpoint.", CAN_BE_ABBREVIATED
                + " \"c\"."),
        DELETE("delete", "d", "Delete some breakpoints.", "Usage: delete BREAK_NUM\n"
                                                             + "BREAK_NUM is the breakpoint number.\n"
                                                             + "\nUsage: delete BREAK_RANGE\n"
                                                             + "BREAK_RANGE is a range of breakpoint numbers separated by a hyphen.\n"
                                                             + "Example: \"delete 2-9\"\n\n"
                                                             + "With no argument, all breakpoints will be deleted.\n"
                                                             + CAN_BE_ABBREVIATED
                                                             + " \"d\"."),
                DISABLE("disable", "", "Disable some breakpoints.",
                        "Usage: disable BREAK_NUM\n"
                                + "BREAK_NUM is the breakpoint number.\n"
                                + "\nUsage: disable BREAK_RANGE\n"
                                + "BREAK_RANGE is a range of breakpoint numbers separated by a hyphen.\n"
                                + "Example: \"disable 2-9\"\n\n"
                                + "With no argument, all breakpoints will be disabled."),
    DOWN("down", "", "Select and print stack frame called by current frame.",
                "Usage: down [N]\nIf specified, N is the number of frames to go down from the current frame."),
            ENABLE("enable", "", "Enable some breakpoints.",
                    "Usage: enable BREAK_NUM\n"
                            + "BREAK_NUM is the breakpoint number.\n"
                            + "\nUsage: enable BREAK_RANGE\n"
                            + "BREAK_RANGE is a range of breakpoint numbers separated by a hyphen.\n"
                            + "Example: \"enable 2-9\"\n\n"
                            + "With no argument, all breakpoints will be enabled."),
                            FILE("file", "", "Set the target executable, debug.xml, and device to simulate.", "Usage: file EXECUTABLE DEBUG_XML DEVICE_ID\n"
                            + "EXECUTABLE is a Connect IQ executable to run.\n"
                            + "DEBUG_XML is the debug.xml generated during app compilation.\n"
                            + "DEVICE_ID is the device to simulate.\n\n"
                            + "File paths can have spaces as long as the path is wrapped in quotes."),
                            ADDINFERIOR("addinferior", "af", "Set the executable and debug.xml to simulate as background app for " +
                            "the same device set via File command.",
                            "Usage: addinferior EXECUTABLE DEBUG_XML\n"
                                    + "EXECUTABLE is a Connect IQ executable to run.\n"
                                    + "DEBUG_XML is the debug.xml generated during app compilation.\n"
                                    +"File paths can have spaces as long as the path is wrapped in quotes.\n\n"+CAN_BE_ABBREVIATED + " \"af\"."),
                            INFERIOR("inferior", "if", "Set an inferior as current inferior to operate on for "+
                                    "breakpoints related commands.","Usage: inferior N\nN is the identifier of the inferior to be " +
                                    "set as the current inferior.\n\n"+CAN_BE_ABBREVIATED + " \"if\"."),            
                    FRAME("frame", "f", "Select and print a stack frame.",
                            "Usage: frame [N]\n"
                                    + "If specified, N is the stack frame to select and print.\n\n"
                                    + "With no argument, print the current stack frame. (See also \"info frame\").\n\n"
                                    + CAN_BE_ABBREVIATED + " \"f\"."),
                            HELP("help", "h", "Print list of commands.", CAN_BE_ABBREVIATED + " \"h\"."),
                            /**
                             * An empty usage string is allowed; the description then carries all
                             * of the text for this entry.
                             */
                            INFO_ARGS("info args", "", "Argument variables of the selected stack frame.", ""),
                            INFO_BREAKPOINTS("info breakpoints", "", "Status of breakpoints.",
                                    "The \"Disp\" column contains one of \"keep\" or \"del\"\n"
                                            + "to indicate the disposition of the breakpoint after it gets hit.\n"
                                            + "The \"Enb\", \"Address\", and \"What\" columns indicate the enabled state,\n"
                                            + "the address, and the file/line number of the breakpoint respectively."),
                                            INFO_BREAK("info break", "", "Status of specified breakpoint.",
                                                    "The \"Disp\" column contains one of \"keep\" or \"del\"\n"
                                                            + "to indicate the disposition of the breakpoint after it gets hit.\n"
                                                            + "The \"Enb\", \"Address\", and \"What\" columns indicate the enabled state,\n"
                                                            + "the address, and the file/line number of the breakpoint respectively.\n\n"
                                                            + "With no argument, print the status of all breakpoints."),
                                                            INFO_INFERIORS("info inferiors","","List of inferiors.",
                                                            "The \"Num\" column indicates the identifier of the inferior, " +
                                                            "the prefix of \"*\"\n"+"indicates the current inferior.\n"+
                                                            "The \"UUID\" and \"PRG\" columns indicate the app's UUID and PRG " +
                                                            "file, respectively."),
                                                            INFO_FRAME("info frame", "", "All about the stack frame.",
                                                            "With no argument, print the selected stack frame."),
                                                            INFO_LOCALS("info locals", "", "Local variables of the selected stack frame.", ""),
                                                            INFO_VARIABLES("info variables", "", "Global variables.", ""),
                                                            KILL("kill", "k", "Kill execution of program being debugged.", CAN_BE_ABBREVIATED + " \"k\"."),
                                                            NEXT("next", "n", "Step program, proceeding over subroutine calls.", "Usage: next [N]\n"
                                                            + "If specified, N is the number of times to repeat.\n\n"
                                                            + "Unlike \"step\", if the current source line calls a subroutine,\n"
                                                            + "this command does not enter the subroutine, but instead steps over\n"
                                                            + "the call, in effect treating it as a single source line.\n\n"
                                                            + CAN_BE_ABBREVIATED + " \"n\"."),
                                                            PRINT("print", "p", "Print value of expression EXP.", "Usage: print EXP\n"
                                                            + "Variables accessible are those of the lexical environment\n"
                                                            + "of the selected stack frame, plus all those whose scope is global.\n\n"
                                                            + "EXP may be preceded with /FMT, where FMT is a format letter:\n"
                                                            + "a\tPrint as a hex address\n"
                                                            + "c\tPrint integer variable as character\n"
                                                            + "d\tPrint variable as signed decimal\n"
                                                            + "f\tPrint variable as floating point number\n"
                                                            + "o\tPrint integer variable as octal\n"
                                                            + "t\tPrint integer variable as binary\n"
                                                            + "u\tPrint variable as unsigned integer\n"
                                                            + "x\tPrint integer variable as hexadecimal\n\n"
                                                            + CAN_BE_ABBREVIATED + " \"p\"."),
                                                            QUIT("quit", "q", "Exit mdd.", CAN_BE_ABBREVIATED + " \"q\"."),
                                                            RUN("run", "r", "Start debugging targetted Connect IQ executable.", CAN_BE_ABBREVIATED
                                                            + " \"r\".\n\nUse \"help file\" for more info on setting a target executable."),
                                                            SEND("send","","Send a file (settings file, etc.) to the simulator.", "Usage: send LOCAL_FILE DESTINATION_PATH\nLOCAL_FILE is the path " +
                                                                    "on the local sytem.\nDESTINATION_PATH is the simulator path to send. Must be prefixed with '0:/'."),
                                                            /**
                                                             * validateArguments resolves the phrase "set" to
                                                             * HelpGenericCommand.SET, whose description starts
                                                             * with this constant's description. This constant
                                                             * has no short name, so "set" is its only key, and
                                                             * that key is checked in the generic map first. It
                                                             * still appears in the DATA class list.
                                                             */
                                                            SET("set", "", "Evaluate an expression EXP and assign the result to a variable.",
                                                                    "Use \"set var\" for variables with names identical to set subcommands\n\n"
                                                                            + "Usage: set var myLocal = EXP\n\n"
                                                                            + "Add/remove functions are also supported for\n"
                                                                            + "Toybox.Lang.Array / Toybox.Lang.ByteArray / Toybox.Lang.Dictionary objects."),
                                                                            SET_LOGGING("set logging", "", "Enable/disable logging or set the current logfile.",
                                                                                    "Usage: set logging ON/OFF\n\n" + "Usage: set logging file FILE\nFILE is the logfile mdd will use " +
                                                                                            "when directing logging information output."),
                                                                                            SET_PRINT_ARRAY_INDEXES("set print array-indexes", "", "Set printing of array indexes.",
                                                                                                    "Usage: set print array-indexes ON/OFF."),
                                                                                                    SET_PRINT_ELEMENTS("set print elements", "",
                                                                                                            "Set limit on string chars or array, dictionary elements to print.", "Usage: set print elements NUM"),
                                                                                                            SET_PRINT_MAX_DEPTH("set print max-depth", "",
                                                                                                                    "Set the threshold after which children of nested structures" +
                                                                                                                    " are no longer printed.", "Usage: set print max-depth NUM"),
                                                                                                                    SET_TIMEOUT("set timeout","","Set timeout limit to wait for the CIQ virtual machine to respond to NUM seconds.",
                                                                                                                            "Usage: set timeout NUM."),
                                                                                                                            /**
                                                                                                                             * Belongs to no class list and no generic subcommand
                                                                                                                             * list, so it is found only when "set var" is named
                                                                                                                             * directly. The longest-phrase search in
                                                                                                                             * validateArguments tries "set var" before falling
                                                                                                                             * back to "set".
                                                                                                                             */
                                                                                                                            SET_VAR("set var", "", "Evaluate an expression and assign the result to a variable.",
                                                                                                                                    "Usage: set var VARIABLE = EXP\n"
                                                                                                                                    + "VARIABLE is the variable to assign.\nEXP is the expression whose result is assigned."),
                                                                                                                                    SHOW_LOGGING("show logging", "", "Show logging options.", ""),
                                                                                                                                    SHOW_PRINT_ARRAY_INDEXES("show print array-indexes", "", "Show printing of array-indexes.", ""),
                                                                                                                                    SHOW_PRINT_ELEMENTS("show print elements", "",
                                                                                                                                            "Show limit on string chars or array, dictionary elements to print.", ""),
                                                                                                                                            SHOW_PRINT_MAX_DEPTH("show print max-depth", "",
                                                                                                                                                    "Show the threshold after which children of nested structures are no longer printed.", ""),
                                                                                                                                                    SHOW_TIMEOUT("show timeout","","Show timeout.",""),
                                                                                                                                                    STEP("step", "s", "Step program until it reaches the next known PC value.", "Usage: step [N]\n"
                                                                                                                                                    + "If specified, N is the number of times to repeat.\n\n"
                                                                                                                                                    + CAN_BE_ABBREVIATED + " \"s\"."),
                                                                                                                                                    /**
                                                                                                                                                     * Short names match only as whole keys: "f" gives
                                                                                                                                                     * FRAME and "fin" gives FINISH, and no prefix
                                                                                                                                                     * matching is done.
                                                                                                                                                     */
                                                                                                                                                    FINISH("finish","fin","Continue executing until just after subroutine returns or the PC is already " +
                                                                                                                                                            "at the outermost stack frame.",CAN_BE_ABBREVIATED+" \"fin\"."),
                                                                                                                                                    TBREAK("tbreak", "", "Set a temporary breakpoint at specified location.",
                                                                                                                                                            "Like \"break\" except the breakpoint is only temporary so it will be " +
                                                                                                                                                            "deleted when hit.\n" +
                                                                                                                                                            "\nUsage: tbreak FILENAME:LINE\n"
                                                                                                                                                                    + "FILENAME is the source filename.\n"
                                                                                                                                                                    + "LINE is the line number location.\n"
                                                                                                                                                                    + "\nUsage: tbreak +/-OFFSET\n"
                                                                                                                                                                    + "OFFSET is the number of lines forward or back from the position" +
                                                                                                                                                                    " at which execution is stopped."
                                                                                                                                                                    + "\nExample: \"tbreak +3\""
                                                                                                                                                                    + "\n\nUse \"help breakpoints\" for more info on other commands related" +
                                                                                                                                                                    " to breakpoints."),
                                                                                                                                                                    UNTIL("until", "", "Continue executing until the program reaches specified " +
                                                                                                                                                                            "location.",
                                                                                                                                                                            "Usage: until FILENAME:LINE\n"
                                                                                                                                                                                    + "FILENAME is the source filename.\n"
                                                                                                                                                                                    + "LINE is the line number location.\n"
                                                                                                                                                                                    + "\nUsage: until +/-OFFSET\n"
                                                                                                                                                                                    + "OFFSET is the number of lines forward or back from the position at which execution is stopped."
                                                                                                                                                                                    + "\nExample: \"until +3\""
                                                                                                                                                                                    + "\n\nUse \"help breakpoints\" for more info on other commands related to breakpoints."),
                                                                                                                                                                                    UP("up", "", "Select and print stack frame that called current frame.",
                                                                                                                                                                                            "Usage: up [N]\nIf specified, N is the number of frames to go up from the current frame."),
                                                                                                                                                                                            /**
                                                                                                                                                                                             * Belongs to no grouped list and has no short name,
                                                                                                                                                                                             * so "help where" is its only route.
                                                                                                                                                                                             */
                                                                                                                                                                                            WHERE("where", "", "Print backtrace of all stack frames.", "A synonym of \"backtrace\".");

        /**
         * Covers both full phrases and short names. Input is lowercased, unknown strings return
         * null, and null input throws NullPointerException.
         */
        public static HelpCommand getCommand(String command) {
            return commandMap.get(command.toLowerCase());
        }

        // Map command strings to enums
        private static final Map<String, HelpCommand> commandMap = new HashMap<String, HelpCommand>();
        static {
            // Full phrases are lowercased, but short names are stored as written. Because lookup
            // lowercases its input, a short name matches only if it is already lowercase, as every
            // one here is. Empty short names are skipped. A later put with the same key replaces
            // the earlier one, so a short name equal to another command's phrase would resolve to
            // whichever constant is declared later.
            for (HelpCommand command : HelpCommand.values()) {
                commandMap.put(command.mCommand.toLowerCase(), command);
                if (!command.mShortCommand.isEmpty()) {
                    commandMap.put(command.mShortCommand, command);
                }
            }
        }

        /**
         * Empty when the command has no abbreviation.
         */
        private String mCommand;
        private String mShortCommand;
        private String mDescription;
        /**
         * May be empty, as it is for INFO_ARGS and the SHOW_ commands.
         */
        private String mUsage;

        HelpCommand(String command, String shortCommand, String descString, String usageString) {
            mCommand = command;
            mShortCommand = shortCommand;
            mDescription = descString;
            mUsage = usageString;
        }

        public String getCommand() {
            return mCommand;
        }

        public String getDescription() {
            return mDescription;
        }

        public String getUsage() {
            return mUsage;
        }
    }

    @Override
    public ValidArguments validateArguments(List<String> args, CommandHelper.ValidationContext ctx) throws ParameterException {
        // An empty list yields null instead of an exception, and getOutputContext passes that null
        // on unchanged.
        if (args.isEmpty()) {
            return null;
        }

        // We attempt to match the largest possible command to start
        for (int i = args.size() - 1; i >= 0; --i) {
            // Each pass rebuilds the phrase from words 0..i, joined by single spaces, dropping one
            // trailing word per pass. For ["set", "print", "elements", "10"], the first phrase
            // tried is "set print elements 10", which matches nothing. The second is "set print
            // elements", which hits HelpCommand.SET_PRINT_ELEMENTS, so extra trailing words are
            // ignored.
            StringBuilder possibleCmd = new StringBuilder();
            for (int j = 0; j <= i; ++j) {
                if (j > 0) {
                    possibleCmd.append(" ");
                }
                possibleCmd.append(args.get(j).toLowerCase());
            }

            // The same phrase is tried in three maps in a fixed order: class, then generic, then
            // command. A phrase found in more than one map resolves to the earlier kind. A longer
            // phrase still beats this order, because the outer loop starts from the longest, so
            // "info break" returns INFO_BREAK before "info" could return the generic INFO.
            HelpCommandClass helpCommandClass = HelpCommandClass.getCommand(possibleCmd.toString());
            if (helpCommandClass != null) {
                return new ValidArguments(helpCommandClass, null, null);
            }

            HelpGenericCommand helpGenericCommand = HelpGenericCommand.getCommand(possibleCmd.toString());
            if (helpGenericCommand != null) {
                return new ValidArguments(null, helpGenericCommand, null);
            }

            HelpCommand helpCommand = HelpCommand.getCommand(possibleCmd.toString());
            if (helpCommand != null) {
                return new ValidArguments(null, null, helpCommand);
            }
        }

        // Reached only when no leading phrase matches, down to the first word alone. The message
        // quotes the first argument with its original case: for arguments ["Foo", "bar"] it
        // reports "Foo".
        throw new ParameterException("Undefined command: \"" + args.get(0) + "\". Try \"help\".\n");
    }

    /**
     * Wraps validArgs without checking it, so a null from validateArguments reaches
     * OutputContext.getArgs.
     */
    public OutputContext getOutputContext(ValidArguments validArgs) {
        return new OutputContext(validArgs);
    }

    @Override
    public void output(OutputController out, CommandHelper.OutputContext ctx) {
        // Delegates all printing to the controller, passing the context built by getOutputContext
        // unchanged.
        out.help(ctx);
    }

    /**
     * Prints groupDesc, a blank line, the header chosen by type, and a blank line. Then it prints
     * one "name -- description" line per command in list order, a blank line, the footer chosen by
     * type, and the abbreviation note. For STACK's list with COMMAND, the first entry reads
     * "backtrace -- Print backtrace of all stack frames.". helpCommands must be non-null;
     * HelpGenericCommand.ALL's null list would throw NullPointerException in the loop.
     */
    public static void printGroupedCommands(PrintStream out, String groupDesc, CommandType type,
                                            List<HelpCommand> helpCommands) {
        out.println(groupDesc);
        out.println();
        out.println((type == CommandType.COMMAND ? LIST_OF_COMMANDS : LIST_OF_SUBCOMMANDS));
        out.println();
        for (HelpCommand c : helpCommands) {
            // Prints the full phrase, never the short name, so multiword entries such as "info
            // args" appear exactly as a user would type them.
            out.println(c.getCommand() + HYPHEN_HYPHEN + c.getDescription());
        }
        out.println();
        out.println((type == CommandType.COMMAND ? HELP_FULL_COMMAND_DOC
                : HELP_FULL_SUBCOMMAND_DOC));
        out.println(ABBREVIATIONS_ALLOWED);
    }
}
