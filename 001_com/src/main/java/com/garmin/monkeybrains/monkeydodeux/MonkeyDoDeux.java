package com.garmin.monkeybrains.monkeydodeux;

import com.garmin.connectiq.common.communication.channels.app.AppChannelManager;
import com.garmin.connectiq.common.communication.channels.app.IAppChannelListener;
import com.garmin.connectiq.common.communication.channels.app.IAppSubChannel;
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
import com.garmin.connectiq.common.communication.channels.utils.MessageUtilities;
import com.garmin.connectiq.common.communication.shell.IShellProcess;
import com.garmin.connectiq.common.communication.shell.ShellProcess;
import com.garmin.connectiq.common.communication.shell.ShellProcessException;
import com.garmin.connectiq.common.communication.shell.ShellUtils;
import com.garmin.connectiq.common.prgreader.PrgReader;
import com.garmin.connectiq.common.prgreader.PrgReaderException;
import com.garmin.connectiq.common.prgreader.PrgSection;
import com.garmin.connectiq.common.prgreader.entrypoints.EntryPoint;
import com.garmin.connectiq.common.prgreader.entrypoints.EntryPoints;
import com.garmin.connectiq.common.prgreader.header.Header;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

/**
 * CLI Application to execute a CIQ PRG in the Simulator.
 *
 */
public class MonkeyDoDeux implements IShellSubChannel, IShellChannelListener, IPlatformChannelListener,
        IDeviceChannelListener, IAppSubChannel, IAppChannelListener,IRunNoEvilSubChannel, IRunNoEvilChannelListener {

    /** Error code for when the program encounters an IO exception */
    private static final int ERROR_IO_EXCEPTION = 1;

    /** Error code for when the program encounters an exception */
    private static final int ERROR_MONKEYDODEUX_EXCEPTION = 2;

    /** Error code for when an exception occurs while parsing the command line */
    private static final int ERROR_PARSE_EXCEPTION = 3;

    /** Error code for when the program cannot communicate with the simulator */
    private static final int ERROR_SHELL_PROCESS_EXCEPTION = 4;

    /** Name of the program - Used when printing out help text */
    private static final String PROGRAM_NAME = "MonkeyDoDeux";

    /** Short name used to represent the additionalFiles parameter */
    private static final char OPTION_ADDITIONAL_FILE_SHORT = 'a';

    /** Long name used to represent the additionalFiles parameter */
    private static final String OPTION_ADDITIONAL_FILE_LONG = "additionalFile";

    /** Short name used to represent the device parameter */
    private static final char OPTION_DEVICE_SHORT = 'd';

    /** Long name used to represent the device parameter */
    private static final String OPTION_DEVICE_LONG = "device";

    /** Short name used to represent the file parameter */
    private static final char OPTION_FILE_SHORT = 'f';

    /** Long name used to represent the file parameter */
    private static final String OPTION_FILE_LONG = "file";

    /** Short name used to represent the shell parameter */
    private static final char OPTION_SHELL_SHORT = 's';

    /** Long name used to represent the shell parameter */
    private static final String OPTION_SHELL_LONG = "shell";

    /** Short name used to represent the test parameters. */
    private static final char OPTION_TEST_SHORT = 't';

    /** Long name used to represent the test parameter. */
    private static final String OPTION_TEST_LONG = "test";

    /** Short name used to represent the native pairing parameter. */
    private static final char OPTION_RUN_NATIVE_PAIRING_SHORT = 'n';

    /** Long name used to represent the native pairing parameter. */
    private static final String OPTION_RUN_NATIVE_PAIRING_LONG = "runNativePairing";

    /** The App UUID for this app */
    private UUID mUuid = null;

    /** The process that manages communication with the simulator */
    private ShellProcess mShell;

    /** The channel manager that will handle shell messages */
    private ShellChannelManager mShellChannelManager;

    /** The channel that will handle platform messages */
    private PlatformChannel mPlatformChannel;

    /** The channel that will handle device messages */
    private DeviceChannel mDeviceChannel;

    /** The channel manager that will handle app messages */
    private AppChannelManager mAppChannelManager;

    /** The channel manager that will handle run-no-evil messages */
    private RunNoEvilChannelManager mRunNoEvilChannelManager;

    /** Error message in case of failure */
    private String mErrorMessage = null;

    /** Indicates that the device has started */
    private boolean mDeviceStarted = false;

    /** Indicates that the app has started */
    private boolean mAppStarted = false;


    /** Indicates whether or not tests are being run. */
    private boolean mRunTests;

    /** Indicates whether or not tests successfully passed. */
    private boolean mTestsPassed;

    /**
     * Exception thrown when things go awry.
     */
    private static class MonkeyDoDeuxException extends Exception {

        /**
         * Serial version id.
         */
        private static final long serialVersionUID = -3116956028030515984L;

        /**
         * Creates a MonkeyDoDeux exception.
         * @param message Message to print when the exception is thrown
         */
        MonkeyDoDeuxException(String message) {
            super(message);
        }
    }


    /**
     * Enumeration of different  test executions.
     */
    private enum TestExecution
    {
        /** No tests will be run. */
        NONE,

        /** Run all tests within the application. */
        RUN_ALL_TESTS,

        /** Run only the tests which are passed into the class. */
        RUN_GIVEN_TESTS
    }

    /**
     * Private class used to contain additional file information.
     */
    private static class AdditionalFile {

        /** The source file */
        private final File mSource;

        /** The destination file */
        private final String mDestination;

        /**
         * Creates an AdditionalFile object.
         * @param source The source file.
         * @param destination The destination.
         */
        public AdditionalFile(File source, String destination) {
            mSource = source;
            // Destinations are always rooted at "0:/". For example, "GARMIN/APPS/x.json" becomes
            // "0:/GARMIN/APPS/x.json".
            mDestination = "0:/" + destination;
        }

        /**
         * Gets the source file.
         * @return File object representing the source
         */
        public File getSource() {
            return mSource;
        }

        /**
         * Gets the destination file.
         * @return Path of the destination
         */
        public String getDestination() {
            return mDestination;
        }
    }

    /**
     * Main entry point of the application.
     *
     * @param args Command-line arguments.
     */
    public static void main(String[] args) {
        Options options = new Options();
        options.addOption(
            String.valueOf(OPTION_ADDITIONAL_FILE_SHORT),
            OPTION_ADDITIONAL_FILE_LONG,
            true,
            "An additional file to send to the simulator in the form of <source>"
                + File.pathSeparator + "<dest>");
        // A missing required option makes parse throw ParseException, which prints help and exits
        // with ERROR_PARSE_EXCEPTION.
        options.addRequiredOption(
            String.valueOf(OPTION_FILE_SHORT),
            OPTION_FILE_LONG,
            true,
            "The PRG files to run, the PRG files are separated by '" + File.pathSeparator
                + "' and foreground app should be listed first.");
        options.addRequiredOption(
            String.valueOf(OPTION_SHELL_SHORT),
            OPTION_SHELL_LONG,
            true,
            "The Shell executable to use to communicate to the CIQ Simulator");
        options.addRequiredOption(
            String.valueOf(OPTION_DEVICE_SHORT),
            OPTION_DEVICE_LONG,
            true,
            "The device to simulate");
        // The option accepts zero or more values, so -t can appear with or without test names.
        Option testOption = Option.builder(String.valueOf(OPTION_TEST_SHORT))
                .required(false)
                .longOpt(OPTION_TEST_LONG)
                .desc("Run unit tests. Providing an optional list of space separated test names"
                        + " will run only those tests.")
                .hasArgs()
                .optionalArg(true)
                .build();
        options.addOption(testOption);
        options.addOption(String.valueOf(OPTION_RUN_NATIVE_PAIRING_SHORT),
                OPTION_RUN_NATIVE_PAIRING_LONG,
                false,
                "Run the app in native pairing mode");

        CommandLineParser parser = new DefaultParser();
        String filePath = null;
        String shellPath = null;
        String device = null;
        String[] additionalFiles = null;
        boolean printHelp = false;
        try {
            CommandLine cmd = parser.parse(options, args);

            filePath = cmd.getOptionValue(OPTION_FILE_SHORT);
            shellPath = cmd.getOptionValue(OPTION_SHELL_SHORT);
            device = cmd.getOptionValue(OPTION_DEVICE_SHORT);
            additionalFiles = cmd.getOptionValues(OPTION_ADDITIONAL_FILE_SHORT);

            boolean runTests = cmd.hasOption(OPTION_TEST_SHORT);
            String[] tests = cmd.getOptionValues(OPTION_TEST_SHORT);

            boolean runNativePairing = cmd.hasOption(OPTION_RUN_NATIVE_PAIRING_SHORT);
            TestExecution testType = TestExecution.NONE;
            if (runTests) {
                // With an optional argument, a bare -t gives null values and means run every test.
                // Any names given restrict the run to those tests.
                if (tests == null) {
                    testType = TestExecution.RUN_ALL_TESTS;
                } else {
                    testType = TestExecution.RUN_GIVEN_TESTS;
                }
            }

            // The list uses the platform path separator (':' on Unix, ';' on Windows). Each entry
            // is trimmed. An empty value yields one empty name, which does not exist and raises
            // ParseException.
            String[] filesPath = filePath.split(File.pathSeparator);
            ArrayList<File> prgFiles = new ArrayList<>(filesPath.length);
            for (String prg : filesPath) {
                File prgFile = new File(prg.trim());
                if (!prgFile.exists()) {
                    throw new ParseException("Prg file doesn't exist: " +
                                             prgFile.getAbsolutePath() + ".");
                }
                prgFiles.add(prgFile);
            }

            ArrayList<AdditionalFile> additionalFileList = null;
            if (additionalFiles != null) {
                additionalFileList = new ArrayList<>(additionalFiles.length);
                for (String additionalFile : additionalFiles) {
                    // Each value must split into exactly two parts, so a source or destination
                    // that contains the separator is rejected. On Unix, "a.json:b.json" gives
                    // source a.json and destination "0:/b.json".
                    String[] splitOption = additionalFile.split(File.pathSeparator);
                    if (splitOption.length != 2) {
                        throw new ParseException("Additional files must be in the format of <source> "
                                                 + File.pathSeparator + "<destination>");
                    }
                    additionalFileList.add(
                        new AdditionalFile(new File(splitOption[0]), splitOption[1]));
                }
            }

            MonkeyDoDeux doDeux = new MonkeyDoDeux();
            // The exit code comes from execute: 0 on success, or 1 when tests ran without a PASSED
            // result.
            System.exit(
                doDeux.execute(prgFiles, new File(shellPath), device, additionalFileList, testType,
                        tests, runNativePairing));
        } catch (ParseException e) {
            // Any parse failure, including a missing PRG or a badly formed additional file, prints
            // the reason followed by the usage text.
            System.err.println(e.getMessage());

            HelpFormatter formatter = new HelpFormatter();
            formatter.printHelp(PROGRAM_NAME, options);
            System.exit(ERROR_PARSE_EXCEPTION);
        } catch (ShellProcessException e) {
            System.err.println("Unable to communicate with the simulator.");
            System.exit(ERROR_SHELL_PROCESS_EXCEPTION);
        } catch (MonkeyDoDeuxException e) {
            if (printHelp) {
                HelpFormatter formatter = new HelpFormatter();
                formatter.printHelp(PROGRAM_NAME, options);
            }
            System.err.println(e.getMessage());
            System.exit(ERROR_MONKEYDODEUX_EXCEPTION);
        } catch (IOException e) {
            System.err.println("Unable to communicate with the simulator.");
            System.exit(ERROR_IO_EXCEPTION);
        }
    }

    /**
     * Creates an instance of MonkeyDoDeux.
     */
    public MonkeyDoDeux() {
        // All channels and managers are created and registered before the shell process starts in
        // execute, so no early message goes unrouted.
        mShell = new ShellProcess();

        mPlatformChannel = new PlatformChannel();
        mPlatformChannel.addPlatformChannelListener(this);

        mDeviceChannel = new DeviceChannel();
        mDeviceChannel.addDeviceChannelListener(this);

        mAppChannelManager = new AppChannelManager();
        mAppChannelManager.tune(this);

        mRunNoEvilChannelManager = new RunNoEvilChannelManager();
        mRunNoEvilChannelManager.tune(this);

        // The shell channel manager receives every shell message and passes it to this object and
        // to each channel tuned below.
        mShellChannelManager = new ShellChannelManager();
        mShellChannelManager.setShellProcess(mShell);
        mShellChannelManager.tune(this);
        mShellChannelManager.tune(mPlatformChannel);
        mShellChannelManager.tune(mDeviceChannel);
        mShellChannelManager.tune(mAppChannelManager);
        mShellChannelManager.tune(mRunNoEvilChannelManager);
    }

    /**
     * Executes MonkeyDoDeux
     *
     * @param prgFiles List of prg files to load into the simulator.
     * @param shellFile The shell executable to use to communicate with the simulator.
     * @param device The device name to simulate.
     * @param additionalFiles List of additional files to load into the simulator
     * @param testType If tests will be run and what will be run.
     * @param testNames Names of tests that are run.
     * @param runNativePairing If the app will be run in native pairing mode.
     * @return Status code of the operation - 0 means success.
     * @throws IOException If this MonkeyDoDeux cannot communicate with the simulator.
     * @throws ShellProcessException
     *           If this MonkeyDoDeux cannot communicate with the simulator.
     * @throws MonkeyDoDeuxException If this MonkeyDoDeux encounters an error.
     */
    public int execute(ArrayList<File> prgFiles, File shellFile, String device,
                       List<AdditionalFile> additionalFiles, TestExecution testType,
                       String[] testNames, boolean runNativePairing)
        throws IOException, ShellProcessException,
               MonkeyDoDeuxException {
        // Only the first PRG is parsed. Its single entry point gives the UUID that is opened or
        // tested. Later PRGs are pushed to the simulator but never read here.
        File foregroundPrgFie = prgFiles.get(0);
        try (FileInputStream prgInputStream = new FileInputStream(foregroundPrgFie)) {
            DataInputStream dataInputStream = new DataInputStream(prgInputStream);

            // The stream is read only up to the sections requested in the list below.
            PrgReader reader = new PrgReader(dataInputStream);
            // Parse the entry points to find the app's UUID.
            List<PrgReader.PrgSectionType> sections = new ArrayList<>();
            sections.add(PrgReader.PrgSectionType.ENTRY_POINTS);
            // The header is parsed only when native pairing is requested, because only that path
            // reads it.
            if (runNativePairing) {
                sections.add(PrgReader.PrgSectionType.HEADER);
            }
            reader.parse(sections);
            PrgSection section = reader.getParsedSection(PrgReader.PrgSectionType.ENTRY_POINTS);
            if (section != null && section instanceof EntryPoints) {
                List<EntryPoint> entryPoints = ((EntryPoints) section).getEntryPoints();
                // The UUID is taken only when there is exactly one entry point. Zero or several
                // entry points leave mUuid null, and execute then fails below.
                if (entryPoints.size() == 1) {
                    EntryPoint entryPoint = entryPoints.get(0);
                    mUuid = MessageUtilities.createUuidFromString(entryPoint.getUuid());
                }
            }

            if (runNativePairing) {
                section = reader.getParsedSection(PrgReader.PrgSectionType.HEADER);
                // The pairing check rejects only a parsed Header whose indicator is false. A
                // missing or non-Header section lets native pairing go ahead.
                if (section != null && section instanceof Header &&
                        !((Header) section).getSensorPairingSupportIndicator()) {
                    throw new MonkeyDoDeuxException("Native Pairing is not supported.");
                }
            }
        } catch (IOException e) {
            throw new MonkeyDoDeuxException("Unable to find given PRG file ("
                                           + foregroundPrgFie.getAbsolutePath() + ").");
        } catch (PrgReaderException e) {
            throw new MonkeyDoDeuxException("Invalid PRG file: " + e.getMessage());
        }

        // Without a UUID there is nothing to open or test in the simulator.
        if (mUuid == null) {
            throw new MonkeyDoDeuxException("Unable to parser the app's UUID from the PRG.");
        }

        // -1 means no simulator port was found. The check happens before any file is pushed.
        int port = ShellUtils.findSimulatorPort(shellFile);
        if (port == -1) {
            throw new MonkeyDoDeuxException("Unable to connect to simulator.");
        }

        try {
            for (File prgFile : prgFiles) {
                ShellUtils.pushPrg(prgFile, shellFile, port);

                // If there's an accompanying debug file, send that too.
                File prgDebugXml = new File(prgFile.getParent(), prgFile.getName() + ".debug.xml");
                if (prgDebugXml.exists()) {
                    ShellUtils.pushFile(prgDebugXml,
                                        "0:/GARMIN/Debug/"
                                        + prgDebugXml.getName().toUpperCase(),
                                        shellFile,
                                        port);
                }
            }

            if(additionalFiles != null) {
                for(AdditionalFile additionalFile : additionalFiles) {
                    File destinationFile = new File(additionalFile.getDestination());
                    String destinationPath = destinationFile.getPath();
                    String fileName = destinationFile.getName();

                    // Settings files get the part of their name before the last '-' upper-cased.
                    // For example, "my-app-settings.json" becomes "MY-APP-settings.json".
                    // lastIndexOf cannot return -1 here because the suffix itself contains '-'.
                    if (fileName.endsWith("-settings.json")) {
                        // Capitalize the part of the settings file name before the last '-'
                        int splitAt = fileName.lastIndexOf('-');
                        fileName = fileName.substring(0, splitAt).toUpperCase() + fileName.substring(splitAt);
                        // The parent directory is rejoined with File.separator, so the rebuilt
                        // path uses the platform separator.
                        destinationPath = destinationFile.getParent() + File.separator + fileName;
                    }

                    ShellUtils.pushFile(additionalFile.getSource(),
                                        destinationPath,
                                        shellFile,
                                        port);
                }
            }
        } catch (ShellUtils.ShellUtilsException ex) {
            throw new MonkeyDoDeuxException(ex.getMessage());
        }

        try {
            // The interactive shell is started only after every PRG and additional file has been
            // pushed over the port.
            ArrayList<String> command = ShellUtils.getShellCommand(shellFile, port);
            String [] commandArray = command.toArray(new String[command.size()]);
            mShell.start(Runtime.getRuntime().exec(commandArray));
        } catch (ShellProcessException e) {
            throw new MonkeyDoDeuxException("Unable to launch given shell executable ("
                                           + shellFile.getAbsolutePath() + ").");
        } catch (IOException e) {
            throw new MonkeyDoDeuxException("Unable to launch given shell executable ("
                                           + shellFile.getAbsolutePath() + ").");
        }

        // The order matters: the "ciq" message goes first, then the device is opened, and only
        // then is the app opened or its tests started.
        mShell.sendMessage("ciq");
        mPlatformChannel.openDevice(device);
        // mTestsPassed starts false and only a recognised PASSED result sets it true. A test run
        // that never reports results returns 1.
        mRunTests = testType != TestExecution.NONE;
        mTestsPassed = false;
        switch (testType) {
            case NONE:
                mDeviceChannel.openApp(mUuid, runNativePairing);
                break;
            case RUN_ALL_TESTS:
                mDeviceChannel.runTests(mUuid, null);
                break;
            case RUN_GIVEN_TESTS:
                mDeviceChannel.runTests(mUuid, Arrays.asList(testNames));
                break;
            default:
                throw new MonkeyDoDeuxException("Unknown test type: " + testType);
        }

        // Listener callbacks only record errors in mErrorMessage. This loop checks for one every
        // 100 ms and raises it. The loop ends when something calls mShell.stop(): device or shell
        // shutdown, app termination, or an exception.
        while (mShell.getStatus() == IShellProcess.Status.RUNNING) {
            try {
                Thread.sleep(100);
                if (mErrorMessage != null) {
                    throw new MonkeyDoDeuxException(mErrorMessage);
                }
            } catch (InterruptedException e) {
                throw new MonkeyDoDeuxException("Process interrupted.");
            }
        }

        // Waiting for the shell threads here lets the remaining simulator output print before the
        // exit code is returned.
        mShell.waitForThreads();

        if (mRunTests && !mTestsPassed) {
            return 1;
        }
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void messageReceived(String message) {
        if (mAppStarted) {
            // Bracketed tags such as "[INFO]" are removed, and the two-character sequence
            // backslash-n becomes a real newline. Nothing is printed until our app has started.
            System.out.print(message.replaceAll("\\[[a-zA-Z0-9]*\\]", "").replaceAll("\\\\n", "\n"));
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void messageSent(String message) {
        // Do nothing
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void messageFailedToSend(String message, Exception cause) {
        // This only records the failure; the polling loop in execute turns it into an exception.
        mErrorMessage = "Unable to communicate with Simulator.";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void processExited(int exitCode) {
        // Do nothing
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void exceptionOccurred(Exception ex) {
        // Stopping the shell ends the polling loop in execute.
        mShell.stop();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ShellChannelManager.ShellChannel getShellChannel() {
        // Shell messages are taken from the default channel.
        return ShellChannelManager.ShellChannel.DEFAULT;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void deviceStarted(String deviceId) {
        mDeviceStarted = true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void deviceTerminated(String deviceId) {
        // The shell is stopped only once the device has started, so a termination reported before
        // startup does not end the run.
        if (mDeviceStarted) {
            mShell.stop();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void shellConnected() {
        // Do nothing
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void shellDisconnected() {
        // This has the same guard as deviceTerminated: a disconnect before the device starts is
        // ignored.
        if (mDeviceStarted) {
            mShell.stop();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void appStarted(UUID appId) {
        // Only the app with our UUID counts. Console output before it starts is suppressed.
        if (!mAppStarted && appId.equals(mUuid)) {
            mAppStarted = true;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void appSignatureCheckFailed(UUID appId) {
        mErrorMessage = "The provided PRG file is not properly signed.";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void appLaunchFailed(UUID appId) {
        mErrorMessage = "Unable to launch to provided PRG file.";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void appTerminated(UUID appId, IDeviceChannelListener.AppInfo appInfo) {
        // A background app with our UUID ending does not stop the run, and neither does an app
        // whose info asks to keep the console alive. A null appInfo counts as an ordinary
        // termination.
        if (appInfo == null || !(appInfo.isBackgroundApp() && appId.equals(mUuid))) {
            if (appInfo == null || !appInfo.keepConsoleAlive()) {
                if (mAppStarted) {
                    // The flag is cleared before stopping, so stop runs once and later output is
                    // no longer printed.
                    mAppStarted = false;
                    mShell.stop();
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void appCrashed(UUID appId) {
        mErrorMessage = "Encountered an app crash.";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void restartRequested(UUID appId) {
        // Do nothing
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void appLaunching(UUID appId) {
        // Do nothing
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void messageReceived(UUID appId, String message) {
        if (mAppStarted) {
            // Literal backslash-n sequences in app output become newlines. The test result check
            // runs only when tests were requested. The results start after a ruler line of '='.
            System.out.print(message.replaceAll("\\\\n", "\n"));
            if (mRunTests) {
                String resultMessage = message.replaceAll("\\\\n", "\n").replaceAll("=+\n", "");
                if (resultMessage.startsWith("RESULTS\n")) {
                    Pattern failedPattern =
                            Pattern.compile("FAILED \\(passed=\\d+, failed=\\d+ , errors=\\d+\\)");
                    Pattern passedPattern =
                            Pattern.compile("PASSED \\(passed=\\d+, failed=\\d+ , errors=\\d+\\)");
                    if (failedPattern.matcher(resultMessage).find()) {
                        mTestsPassed = false;
                    } else if (passedPattern.matcher(resultMessage).find()) {
                        mTestsPassed = true;
                    }
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public AppChannelManager.AppChannel getAppChannel() {
        // App messages are taken from the default channel.
        return AppChannelManager.AppChannel.DEFAULT;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public RunNoEvilChannelManager.RunNoEvilChannel getRunNoEvilChannel() {
        // Run-no-evil messages are taken from the default channel.
        return RunNoEvilChannelManager.RunNoEvilChannel.DEFAULT;
    }
}
