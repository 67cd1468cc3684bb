/*
 * Turns one line of debugger input into a Command and its argument list. The line is tokenized on
 * whitespace with double-quoted runs kept whole, and the first token is looked up by full name or
 * short alias. "print/..." and "p/..." forms are rewritten as PRINT and parsed again. PRINT keeps
 * the rest of the line as a single argument, and unknown input comes back whole under UNDEFINED.
 */
package com.garmin.monkeybrains.monkeydodo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CommandParser
{
    public static enum Command
    {
        BACKTRACE("bt"),
        BREAK("b"),
        CLEAR(""),
        CONTINUE("c"),
        DELETE("d"),
        DISABLE(""),
        DOWN(""),
        ENABLE(""),
        FILE(""),
        FINISH("fin"),
        FRAME("f"),
        HELP("h"),
        INFO(""),
        KILL("k"),
        NEXT("n"),
        PRINT("p"),
        QUIT("q"),
        RUN("r"),
        SEND(""),
        SET(""),
        SHOW(""),
        STEP("s"),
        TBREAK(""),
        UNTIL(""),
        UP(""),
        WHERE(""),
        
        // Debug Adapter commands map
        ADDINFERIOR("af"),
        INFERIOR("if"),

        UNDEFINED("");

        /**
         * Built once when the enum loads, with each lowercase full name and each non-empty alias,
         * e.g. "break" and "b", both mapping to BREAK.
         */
        private static final Map<String, Command> commandMap = new HashMap<>();
        static
        {
            for (Command command : Command.values())
            {
                commandMap.put(command.toString().toLowerCase(), command);
                if (!command.mShortCommand.isEmpty())
                {
                    commandMap.put(command.mShortCommand, command);
                }
            }
        }

        /**
         * Case-insensitive; any unmapped text yields UNDEFINED.
         */
        public static Command getCommand(String command)
        {
            Command c = commandMap.get(command.toLowerCase());
            return (c == null) ? UNDEFINED : c;
        }

        private String mShortCommand;

        Command(String shortCommand)
        {
            mShortCommand = shortCommand;
        }

        public String getShortCommand()
        {
            return mShortCommand;
        }
    };

    public static class ParsedCommand
    {
        private final Command mCommand;
        private final List<String> mArguments;

        public ParsedCommand(Command cmd, List<String> args)
        {
            mCommand = cmd;
            mArguments = args;
        }

        public Command getCommand()
        {
            return mCommand;
        }

        public List<String> getArguments()
        {
            return mArguments;
        }
    };

    /**
     * For example, `break "My File.mc":10` yields BREAK with arguments My File.mc and :10, since a
     * quote also ends a token. The argument list is a view over the token list.
     */
    public ParsedCommand parseInput(String commandLine)
    {
        List<String> input = new ArrayList<>();

        // Splits on whitespace, keeping double-quoted (no single quotes) text together,
        // so AA"BB"CC would be matched as AA, "BB", CC.
        Pattern regex = Pattern.compile("[^\\s\"]+|\"([^\"]*)\"");
        Matcher regexMatcher = regex.matcher(commandLine);
        while (regexMatcher.find())
        {
            if (regexMatcher.group(1) != null)
            {
                // Add double-quoted string WITHOUT the quotes
                input.add(regexMatcher.group(1));
            }
            else
            {
                // Add unquoted word
                input.add(regexMatcher.group());
            }
        }


        Command cmd = Command.UNDEFINED;
        if (!input.isEmpty())
        {
            String possibleCmd = input.get(0);

            cmd = Command.getCommand(possibleCmd);
            if (cmd == Command.UNDEFINED && isPrintFormatting(possibleCmd))
            {
                // "p/x foo" becomes "PRINT /x foo", which parses as PRINT with the single argument
                // "/x foo".
                return parseInput(Command.PRINT + " " + commandLine.substring(commandLine.indexOf("/")));
            }
        }

        // Empty input also lands here, returning one argument holding the original line.
        if (cmd == Command.UNDEFINED)
        {
            // If we couldn't find the command, return everything that was entered
            return new ParsedCommand(cmd, Arrays.asList(new String[]{commandLine}));
        }
        else
        {
            if (cmd == Command.PRINT)
            {
                // Print is special in that we don't want it to split the string up
                String[] tempCommandLine = commandLine.trim().split(" ", 2);
                // Splits only at the first single space, so "print a + b" gives "a + b"; a bare
                // "print" gives no arguments.
                if (tempCommandLine.length == 1)
                {
                    return new ParsedCommand(cmd, new ArrayList<String>());
                }
                else
                {
                    return new ParsedCommand(cmd, Arrays.asList(new String[]{tempCommandLine[1]}));
                }
            }

            // Otherwise, return the command and its potential arguments
            return new ParsedCommand(cmd, input.subList(1, input.size()));
        }  
    }

    private boolean isPrintFormatting(String cmd)
    {
        // Matches "print/" or "p/" at the start, ignoring case.
        return cmd.toLowerCase().startsWith(Command.PRINT.toString().toLowerCase() + "/") ||
               cmd.toLowerCase().startsWith(Command.PRINT.getShortCommand().toLowerCase() + "/");
    }
}
