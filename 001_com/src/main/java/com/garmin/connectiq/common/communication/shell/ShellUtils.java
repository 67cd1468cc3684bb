/*
 * Static helpers that run the command-line shell over a TCP transport on the local host.
 * getShellCommand builds the base command for a port. findSimulatorPort tries that command on a
 * fixed range of ports, and pushFile and pushPrg add a push subcommand to copy a local file into
 * the simulator. Each helper starts its own short-lived process and waits on it.
 */
package com.garmin.connectiq.common.communication.shell;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class ShellUtils {
    public static final int INVALID_PORT = -1;
    public static final String SIMULATOR_FILE_PATH = "0:/GARMIN/APPS/";
    public static final String SHELL_OPTION_TRANSPORT = "--transport=tcp";
    public static final String SHELL_OPTIONS_TRANSPORT_ARGS = "--transport_args=127.0.0.1:";

    public static class ShellUtilsException extends Exception {
        private static final long serialVersionUID = -2330033368575862863L;

        public ShellUtilsException(String message, Throwable throwable) {
            super(message, throwable);
        }

        public ShellUtilsException(String message) {
            super(message);
        }
    }

    public static void pushPrg(File prgFile, File shellFile, int port) throws ShellUtilsException {
        // The destination is the app directory plus the file's own name, for example app.prg
        // becomes 0:/GARMIN/APPS/app.prg.
        pushFile(prgFile, SIMULATOR_FILE_PATH + prgFile.getName(), shellFile, port);
    }

    public static void pushFile(File source, String destination, File shellFile, int port) throws ShellUtilsException {
        try {
            ArrayList<String> command = getShellCommand(shellFile, port);
            command.add("push");
            String os = System.getProperty("os.name");
            // On Windows each path is wrapped in backslash-escaped quotes, elsewhere in plain
            // quotes; either way the quote characters are part of the argument strings.
            if (os.contains("Windows")) {
                command.add("\\\"" + source.getAbsolutePath() + "\\\"");
                command.add("\\\"" + destination + "\\\"");
            } else {
                command.add("\"" + source.getAbsolutePath() + "\"");
                command.add("\"" + destination + "\"");
            }

            String[] commandArray = command.toArray(new String[command.size()]);
            Process pushProcess = Runtime.getRuntime().exec(commandArray);
            // waitFor blocks until the push ends; a non-zero exit code, an I/O error or an
            // interrupt all become the same ShellUtilsException.
            if (pushProcess.waitFor() != 0) {
                throw new ShellUtilsException("Unable to push " + source.getName() + " to the simulator.");
            }
        } catch (IOException |InterruptedException e) {
            throw new ShellUtilsException("Unable to push " + source.getName() + " to the simulator.");
        }
    }

    public static int findSimulatorPort(File shellFile) {
        int port = INVALID_PORT;
        // Tries ports 1234 through 1238 in order and stops at the first that answers; returns
        // INVALID_PORT when none does.
        for (int portAttempt = 1234; port == INVALID_PORT && portAttempt <= 1238; ++portAttempt) {
            try {
                ArrayList<String> command = getShellCommand(shellFile, portAttempt);
                String[] commandArray = command.toArray(new String[command.size()]);
                Process shell = Runtime.getRuntime().exec(commandArray);
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(shell.getInputStream()))) {
                    String line = reader.readLine();
                    while (line != null) {
                        // A port counts as found once a line starting with Shell Version appears;
                        // readLine blocks until the shell prints or its output ends, and an
                        // IOException moves on to the next port.
                        if (line.startsWith("Shell Version")) {
                            port = portAttempt;
                            shell.destroy();
                            break;
                        } else {
                            line = reader.readLine();
                        }
                    }
                } finally {
                    // The probe shell is destroyed whether or not the port matched.
                    shell.destroy();
                }
            } catch (IOException e) {
                // Do nothing. Move on.
            }
        }

        return port;
    }

    public static ArrayList<String> getShellCommand(File shellFile, int port) {
        ArrayList<String> command = new ArrayList<>();
        command.add(shellFile.getAbsolutePath());
        command.add(SHELL_OPTION_TRANSPORT);
        command.add(SHELL_OPTIONS_TRANSPORT_ARGS + port);
        return command;
    }
}
