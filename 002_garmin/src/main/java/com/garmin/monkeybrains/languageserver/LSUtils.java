package com.garmin.monkeybrains.languageserver;

import com.garmin.connectiq.common.debug.ApiDb;
import com.garmin.connectiq.common.debug.DataEntryOffsetTableEntry;
import com.garmin.connectiq.common.debug.DebugXml;
import com.garmin.connectiq.common.debug.DebugXmlReader;
import com.garmin.connectiq.common.devices.ConnectIQVersion;
import com.garmin.connectiq.common.devices.DeviceException;
import com.garmin.connectiq.common.manifest.ActivityFilterManager;
import com.garmin.connectiq.common.manifest.BarrelManifestFile;
import com.garmin.connectiq.common.manifest.ManifestFile;
import com.garmin.connectiq.common.manifest.PermissionManager;
import com.garmin.monkeybrains.CompilerInfo;
import com.garmin.monkeybrains.MonkeyBarrelEntry;
import com.garmin.monkeybrains.Monkeybrains;
import com.garmin.monkeybrains.devices.DeviceManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.cli.DefaultParser;
import org.apache.commons.exec.CommandLine;
import org.apache.commons.io.FileUtils;
import org.eclipse.lsp4j.MessageParams;
import org.eclipse.lsp4j.MessageType;
import org.eclipse.lsp4j.services.LanguageClient;
import org.xml.sax.SAXException;

public class LSUtils {

    public static class CompilerOptions {

        private final AppCompilerOptions mAppCompilerOptions;
        private final BarrelCompilerOptions mBarrelCompilerOptions;

        /**
         * Attempts to validate the provided String as the options for the app compiler.  If this
         * is unable to parse or validate the options, the error message will be returned in the
         * AppCompilerOptions.
         * @param options to validate
         * @return validated options
         */
        private static AppCompilerOptions validateAppCompilerOptions(String options) {
            boolean releaseBuild = false;
            String errorMessage = "";

            // Empty options skip parsing entirely and yield a non-release build with no error.
            if (!options.isEmpty()) {
                DefaultParser parser = new DefaultParser();
                org.apache.commons.cli.CommandLine cmd = null;
                try {
                    // The commons-exec parser splits on whitespace while keeping quoted groups
                    // together, so a quoted path containing spaces stays one argument.
                    String[] args = CommandLine.parse(options).toStrings();
                    cmd = parser.parse(Monkeybrains.OPTIONS, args);
                    // The release flag is taken before validation runs, so options that parse but
                    // then fail validation still report release as true alongside the error.
                    releaseBuild = cmd.hasOption('r');
                } catch (Exception ex) {
                    errorMessage = String.format(
                            "Unable to parse command line arguments: %s",
                            ex.getMessage());
                }
                // cmd stays null only when parsing threw; validation is then skipped so the parse
                // error message is not replaced.
                if (cmd != null) {
                    try {
                    Monkeybrains.validateCommandLineOptions(Monkeybrains.OPTIONS, cmd);
                    } catch (Exception ex) {
                        // A validation error replaces any earlier message; only one error is ever
                        // kept.
                        errorMessage = ex.getMessage();
                    }
                }
            }
            AppCompilerOptions compilerOptions =
                    new LSUtils.AppCompilerOptions(releaseBuild, errorMessage);
            return compilerOptions;
        }

        /**
         * Attempts to validate the provided String as the options for the barrel compiler.  If this
         * is unable to parse or validate the options, the error message will be returned in the
         * BarrelCompilerOptions.
         * @param options to validate
         * @return validated options
         */
        private static BarrelCompilerOptions validateBarrelCompilerOptions(String options) {
            boolean releaseBuild = false;
            String errorMessage = "";

            // Same flow as the app compiler, but checked against the barrel compiler's own option
            // set, so one string may be valid for one compiler and invalid for the other.
            if (!options.isEmpty()) {
                DefaultParser parser = new DefaultParser();
                org.apache.commons.cli.CommandLine cmd = null;
                try {
                    String[] args = CommandLine.parse(options).toStrings();
                    cmd = parser.parse(MonkeyBarrelEntry.OPTIONS, args);
                    releaseBuild = cmd.hasOption('r');
                } catch (Exception ex) {
                    errorMessage = String.format(
                            "Unable to parse command line arguments: %s",
                            ex.getMessage());
                }
                if (cmd != null) {
                    try {
                    Monkeybrains.validateCommandLineOptions(MonkeyBarrelEntry.OPTIONS, cmd);
                    } catch (Exception ex) {
                        errorMessage = ex.getMessage();
                    }
                }
            }
            BarrelCompilerOptions compilerOptions =
                    new LSUtils.BarrelCompilerOptions(releaseBuild, errorMessage);
            return compilerOptions;
        }

        /**
         * Constructs the CompilerOptions by validating the provided String as compiler options
         * for two compilers; an app compiler and barrel compiler
         * @param options to validate (a single set of options is used for both compilers)
         */
        public CompilerOptions (String options) {
            // Both validations always run on the same string; callers pick the result per manifest
            // type later.
            this(validateAppCompilerOptions(options), validateBarrelCompilerOptions(options));
        }

        /**
         * Constructs the CompilerOptions with two separate sets of compiler options
         * @param aOptions app compiler options
         * @param bOptions barrel compiler options
         */
        public CompilerOptions(AppCompilerOptions aOptions, BarrelCompilerOptions bOptions) {
            mAppCompilerOptions = aOptions;
            mBarrelCompilerOptions = bOptions;
        }

        /**
         * Returns true if the release build option was set for the compiler associated with
         * the provided ManifestFile, false otherwise
         * @param manifest selects the barrel or app compiler options
         * @return true for a release build
         */
        public boolean isReleaseBuild(ManifestFile manifest) {
            // Any manifest that is not a BarrelManifestFile, including null, falls back to the app
            // compiler options.
            if (manifest instanceof BarrelManifestFile) {
                return mBarrelCompilerOptions.isReleaseBuild();
            } else {
                return mAppCompilerOptions.isReleaseBuild();
            }
        }

        /**
         * Returns true if the compiler options associated with the provided ManifestFile were
         * found to be invalid due to some error
         * @return true if error was found, false otherwise
         */
        public boolean hasError(ManifestFile manifest) {
            if (manifest instanceof BarrelManifestFile) {
                return mBarrelCompilerOptions.hasError();
            } else {
                return mAppCompilerOptions.hasError();
            }
        }

        /**
         * Returns the error which was found when validating the compiler options associated
         * with the provided ManifestFile.  This will return an empty String if
         * {@link #hasError(ManifestFile)} returns false.
         * @return error message string
         */
        public String getError(ManifestFile manifest) {
            if (manifest instanceof BarrelManifestFile) {
                return mBarrelCompilerOptions.getOptionsError();
            } else {
                return mAppCompilerOptions.getOptionsError();
            }
        }

        @Override
        public boolean equals(Object obj) {
            // Equal only when both the app and barrel results match.
            if (obj instanceof CompilerOptions) {
                final CompilerOptions that = (CompilerOptions)obj;
                return that.mAppCompilerOptions.equals(mAppCompilerOptions)
                        && that.mBarrelCompilerOptions.equals(mBarrelCompilerOptions);
            }
            return false;
        }
    }

    public static class AppCompilerOptions {
        private final boolean mReleaseBuild;
        private final String mErrorMessage;

        /**
         * Constructs the AppCompilerOptions with the specified settings
         * @param releaseBuild
         * @param error
         */
        public AppCompilerOptions (boolean releaseBuild, String error) {
            mReleaseBuild = releaseBuild;
            mErrorMessage = error;
        }

        /**
         * Returns true if the release build option was set for the associated app
         * compiler, false otherwise
         * @return true for a release build
         */
        public boolean isReleaseBuild () {
            return mReleaseBuild;
        }

        /**
         * Returns true if the associated app compiler options were found to be invalid due to
         * some error
         * @return true if error was found, false otherwise
         */
        public boolean hasError() {
            // Assumes a non-null message; the validators always pass one, empty when there is no
            // error.
            return !mErrorMessage.isEmpty();
        }

        /**
         * Returns the error which was found when validating the associated app compiler
         * options.  This will return an empty String if {@link #hasError()} returns false.
         * @return error message string
         */
        public String getOptionsError() {
            return mErrorMessage;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof AppCompilerOptions) {
                final AppCompilerOptions that = (AppCompilerOptions)obj;
                // The other instance's message must be non-null; a null message on this instance
                // then compares unequal to any non-null one.
                return that.isReleaseBuild() == isReleaseBuild()
                        && that.hasError() == hasError()
                        && that.getOptionsError()!= null
                        && that.getOptionsError().equals(getOptionsError());
            }
            return false;
        }
    }

    public static class BarrelCompilerOptions {
        private final boolean mReleaseBuild;
        private final String mErrorMessage;

        /**
         * Constructs the BarrelCompilerOptions with the specified settings
         * @param releaseBuild
         * @param error
         */
        public BarrelCompilerOptions (boolean releaseBuild, String error) {
            mReleaseBuild = releaseBuild;
            mErrorMessage = error;
        }

        /**
         * Returns true if the release build option was set for the associated barrel
         * compiler, false otherwise
         * @return true for a release build
         */
        public boolean isReleaseBuild () {
            return mReleaseBuild;
        }

        /**
         * Returns true if the associated barrel compiler options were found to be invalid due to
         * some error
         * @return true if error was found, false otherwise
         */
        public boolean hasError() {
            return !mErrorMessage.isEmpty();
        }

        /**
         * Returns the error which was found when validating the associated barrel compiler
         * options.  This will return an empty String if {@link #hasError()} returns false.
         * @return error message string
         */
        public String getOptionsError() {
            return mErrorMessage;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof BarrelCompilerOptions) {
                final BarrelCompilerOptions that = (BarrelCompilerOptions)obj;
                return that.isReleaseBuild() == isReleaseBuild()
                        && that.hasError() == hasError()
                        && that.getOptionsError()!= null
                        && that.getOptionsError().equals(getOptionsError());
            }
            return false;
        }
    }

    /**
     * Returns the SDK folder named by current-sdk.cfg in the per-user Connect IQ folder, or null
     * when the file is absent, empty or unreadable. The client may be null, in which case read
     * failures are silent.
     */
    public static File getSdkPath(LanguageClient client) {
        File sdkPath = null;

        StringBuilder rootPath = new StringBuilder();

        // <USERDIR>
        String os = System.getProperty("os.name");
        // The user folder differs per OS: Application Support on Mac, APPDATA on Windows, and a
        // hidden folder under the home directory elsewhere.
        if (os.contains("Mac")) {
            rootPath.append(System.getProperty("user.home"));
            rootPath.append("/Library/Application Support/Garmin/ConnectIQ/");
        } else if (os.contains("Windows")) {
            rootPath.append(System.getenv("APPDATA"));
            rootPath.append("/Garmin/ConnectIQ/");
        } else {
            rootPath.append(System.getProperty("user.home"));
            rootPath.append("/.Garmin/ConnectIQ/");
        }

        File currentSdkCfg = new File(rootPath.append("current-sdk.cfg").toString());

        if (currentSdkCfg.exists()) {
            try (InputStream is = new FileInputStream(currentSdkCfg);
                    Scanner s = new Scanner(is)) {
                // Only the first line is used, taken whole so that paths with spaces are kept.
                if (s.hasNext()) {
                    sdkPath = new File(s.nextLine());
                }

            } catch (Exception ex) {
                if (client !=  null) {
                    client.logMessage(new MessageParams(MessageType.Error, "Failed reading current-sdk.cfg file: " + ex.getMessage()));
                }
            }
        }

        return sdkPath;
    }

    /**
     * Returns null when compilerInfo.xml is missing or cannot be read or parsed. sdkPath must be
     * non-null, as in the other SDK helpers here.
     */
    public static ConnectIQVersion getSdkVersion(File sdkPath) {
        final File compilerInfoFile = getCompilerInfoPath(sdkPath);
        if (compilerInfoFile.exists()) {
            try (InputStream is = new FileInputStream(compilerInfoFile)) {
                final CompilerInfo info = CompilerInfo.getInstance(is);
                return info.getVersion();
            } catch (Exception ex) {
            }
        }
        return null;
    }

    /**
     * openInputStream throws when api.db is missing or is a directory, so any failure to open or
     * parse gives null rather than an exception.
     */
    public static ApiDb getApiDb(File sdkPath) {
        try (InputStream apiDbIs = FileUtils.openInputStream(new File(sdkPath.getAbsolutePath() + File.separator + "api.db"))) {
            if (apiDbIs != null) {
                return new ApiDb(apiDbIs);
            }
        } catch (Exception ex) {
        }
        return null;
    }

    /**
     * Only the listed parse and IO failures are swallowed and turned into null; any other runtime
     * exception propagates to the caller.
     */
    public static DebugXml getApiDebugXml(File sdkPath) {
        try (InputStream debugXmlIs = FileUtils.openInputStream(new File(sdkPath.getAbsolutePath() + File.separator + "api.debug.xml"))) {
            if (debugXmlIs != null) {
                return new DebugXmlReader().readDebugXml(debugXmlIs);
            }
        } catch (ParserConfigurationException | SAXException | IOException | DataEntryOffsetTableEntry.InvalidTypeException ex) {
        }
        return null;
    }

    /**
     * No existence check; callers get a File even when api.mir is absent.
     */
    public static File getApiMir(File sdkPath) {
        return new File(sdkPath.getAbsolutePath() + File.separator + "api.mir");
    }

    /**
     * Reads projectInfo.xml from the SDK root and returns null on any failure. The same file is
     * opened again separately for the activity filters.
     */
    public static PermissionManager loadPermissionManager(File sdkPath) {
        // getName keeps only the final path component, which here is the literal name itself.
        final String projectInfoFileName = (new File("projectInfo.xml")).getName();

        try (InputStream projectInfoXml = FileUtils.openInputStream(new File(sdkPath.getAbsolutePath() + File.separator + projectInfoFileName))) {
            if (projectInfoXml != null) {
                return PermissionManager.instance(projectInfoXml);
            }
        } catch (Exception ex) {
        }

        return null;
    }

    public static ActivityFilterManager loadActivityFilterManager(File sdkPath) {
        final String projectInfoFileName = (new File("projectInfo.xml")).getName();

        try (InputStream projectInfoXml = FileUtils.openInputStream(new File(sdkPath.getAbsolutePath() + File.separator + projectInfoFileName))) {
            if (projectInfoXml != null) {
                return ActivityFilterManager.instance(projectInfoXml);
            }
        } catch (Exception ex) {
        }

        return null;
    }

    /**
     * Returns null when the device files cannot be read or hold invalid device data.
     */
    public static DeviceManager loadDeviceManager(File devicesJsonFolder) {
        DeviceManager deviceManager = null;
        try {
            deviceManager = Monkeybrains.loadDeviceManager(devicesJsonFolder);
        } catch (IOException | DeviceException ex) {
        }
        return deviceManager;
    }

    private static File getCompilerInfoPath(File sdkPath) {
        return new File(sdkPath.getAbsolutePath() + File.separator + "compilerInfo.xml");
    }

    /**
     * Validates the provided options String by attempting to parse the String as a set of command
     * line options for the app compiler and barrel compiler.  If these
     * options are successfully parsed, they will be returned in the CompilerOptions instance.  If
     * the options do not parse successfully, the error message will be populated in the
     * CompilerOptions instance.
     * @param options to parse
     * @return compiler options which are the result of parsing the provided options String
     */
    public static CompilerOptions getCompilerOptions(String options) {
        LSUtils.CompilerOptions compilerOptions =
                new LSUtils.CompilerOptions(options);

        return compilerOptions;
    }
}
