/*
 * Checks that a run command was given no arguments and passes an OutputContext holding the program
 * file to OutputController.run. There is nothing to carry between validation and output.
 */
package com.garmin.monkeybrains.monkeydodo.commandhelpers;

import com.garmin.monkeybrains.ParameterException;
import com.garmin.monkeybrains.monkeydodo.OutputController;

import java.io.File;
import java.util.List;

public class RunCommandHelper implements CommandHelper
{
    private static final int NUM_ARGUMENTS = 0;

    private static final String TRY_HELP = "Try \"help run\".";

    public class OutputContext extends CommandHelper.OutputContext
    {
        private final File mPrgFile;

        public OutputContext(File prgFile)
        {
            mPrgFile = prgFile;
        }

        public File getPrgFile()
        {
            return mPrgFile;
        }
    };

    /**
     * Returns null instead of a ValidArguments object because run takes no arguments; any argument
     * at all is rejected.
     */
    @Override
    public ValidArguments validateArguments(List<String> args, ValidationContext ctx) throws ParameterException
    {
        if (args.size() > NUM_ARGUMENTS)
        {
            throw new ParameterException(String.format("Too many arguments provided. %s", TRY_HELP));
        }
        return null;
    }

    @Override
    public void output(OutputController out, CommandHelper.OutputContext ctx)
    {
        out.run(ctx);
    }

    /**
     * The program file is stored as given, without checking that it exists.
     */
    public OutputContext getOutputContext(File prgFile)
    {
        return new OutputContext(prgFile);
    }
}
