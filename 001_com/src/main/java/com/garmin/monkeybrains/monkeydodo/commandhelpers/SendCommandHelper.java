/*
 * Validates a send command, which needs exactly a source file and a destination, and returns them
 * as ValidArguments. The source must exist on disk; the destination is an unchecked string. Output
 * builds an OutputContext with the same pair through getOutputContext and hands it to
 * OutputController.send. The two nested classes hold the same data but are separate types, for
 * validation and for output.
 */
package com.garmin.monkeybrains.monkeydodo.commandhelpers;

import com.garmin.monkeybrains.ParameterException;
import com.garmin.monkeybrains.monkeydodo.OutputController;

import java.io.File;
import java.util.List;

public class SendCommandHelper implements CommandHelper {
    private static final int NUM_ARGUMENTS = 2;
    private static final String TRY_HELP_SEND = "Try \"help send\".";

    public class OutputContext extends CommandHelper.OutputContext {
        private final File mSource;
        private final String mDestination;

        public OutputContext(File source, String destination) {
            mSource = source;
            mDestination = destination;
        }

        public File getSource() {
            return mSource;
        }

        public String getDestination() {
            return mDestination;
        }
    };

    public class ValidArguments extends CommandHelper.ValidArguments {
        private final File mSource;
        private final String mDestination;

        public ValidArguments(File source, String destination) {
            mSource = source;
            mDestination = destination;
        }

        public File getSourceFile() {
            return mSource;
        }

        public String getDestination() {
            return mDestination;
        }
    }

    /**
     * Checks the count first, so a wrong count is reported before the file is checked.
     */
    @Override
    public ValidArguments validateArguments(List<String> args, ValidationContext ctx) throws ParameterException {
        int numArgs = args.size();
        if (numArgs < NUM_ARGUMENTS) {
            throw new ParameterException(String.format("Too few arguments provided. %s", TRY_HELP_SEND));
        }
        else if (numArgs > NUM_ARGUMENTS) {
            throw new ParameterException(String.format("Too many arguments provided. %s", TRY_HELP_SEND));
        }

        // A relative path is resolved against the process working directory, and the error message
        // shows the resulting absolute path.
        File sourceFile = new File(args.get(0));
        if (!sourceFile.exists()) {
            throw new ParameterException("The provided source file does not exist: " + sourceFile.getAbsolutePath());
        }

        // The destination is passed on as typed, without validation.
        String destinationFile = args.get(1);

        SendCommandHelper.ValidArguments ret = new SendCommandHelper.ValidArguments(sourceFile, destinationFile);

        return ret;
    }

    /**
     * Builds the context for output; nothing here requires that the values came from
     * validateArguments.
     */
    public OutputContext getOutputContext(File source, String destination) {
        return new OutputContext(source, destination);
    }

    @Override
    public void output(OutputController out, CommandHelper.OutputContext ctx) {
        out.send(ctx);
    }
}
