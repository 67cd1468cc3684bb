package com.garmin.monkeybrains.languageserver;

import com.garmin.connectiq.common.debug.ApiDb;
import com.garmin.connectiq.common.debug.DataEntryOffsetTableEntry;
import com.garmin.connectiq.common.debug.DebugXml;
import com.garmin.connectiq.common.debug.DebugXmlReader;
import com.garmin.connectiq.common.devices.ConnectIQVersion;
import com.garmin.connectiq.common.devices.DeviceException;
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

    /**
     * Parses one options string twice: once against the app option set and once against the barrel
     * option set. The manifest passed to each query decides which result applies.
     */
    public static class CompilerOptions {
        /**
         * Compiler Options for typical apps
         */
        private final AppCompilerOptions mAppCompilerOptions;
        /**
         * Compiler Options typical for barrels
         */
        private final BarrelCompilerOptions mBarrelCompilerOptions;

        /**
         * Extracts options of interests from GetOpt-style formatted string.
         *
         * @param options The string to parse.
         * @return A AppCompilerOptions object that contains attributes tracking the extracted options.
         */
        private static AppCompilerOptions validateAppCompilerOptions(final String options) {
            boolean releaseBuild = false;
            boolean nativeLibraryImport = false;
            String errorMessage = "";

            // An empty string skips parsing, giving no release flag and an empty error, so
            // hasError is false.
            if (!options.isEmpty()) {
                final DefaultParser parser = new DefaultParser();
                org.apache.commons.cli.CommandLine cmd = null;
                try {
                    // Convert the options string to a String array. This is needed because Commons CLI is
                    // designed to work on Strings provided at the command line.
                    final String[] args = CommandLine.parse(options).toStrings();
                    // An option not in Monkeybrains.OPTIONS makes parse throw. The catch then
                    // records the message, and releaseBuild stays false.
                    cmd = parser.parse(Monkeybrains.OPTIONS, args);

                    releaseBuild = cmd.hasOption('r');
                    // Set when the string contains the library-import option.
                    nativeLibraryImport = cmd.hasOption("library-import");

                } catch (Exception ex) {
                    errorMessage = String.format("Unable to parse command line arguments: %s", ex.getMessage());
                }
            }

            final AppCompilerOptions compilerOptions = new AppCompilerOptions(releaseBuild, nativeLibraryImport, errorMessage);
            return compilerOptions;
        }

        /**
         * Extracts options of interests from GetOpt-style formatted string.
         *
         * @param options The string to parse.
         * @return A BarrelCompilerOptions object that contains attributes tracking the extracted options.
         */
        private static BarrelCompilerOptions validateBarrelCompilerOptions(final String options) {
            boolean releaseBuild = false;
            String errorMessage = "";

            if (!options.isEmpty()) {
                final DefaultParser parser = new DefaultParser();
                org.apache.commons.cli.CommandLine cmd = null;
                try {
                    // Convert the options string to a String array. This is needed because Commons CLI is
                    // designed to work on Strings provided at the command line.
                    final String[] args = CommandLine.parse(options).toStrings();
                    // Each parse fails or succeeds on its own. A string valid for apps may still
                    // carry an error in the barrel options, and vice versa.
                    cmd = parser.parse(MonkeyBarrelEntry.OPTIONS, args);

                    releaseBuild = cmd.hasOption('r');

                } catch (Exception ex) {
                    errorMessage = String.format("Unable to parse command line arguments: %s", ex.getMessage());
                }
            }

            final BarrelCompilerOptions compilerOptions = new BarrelCompilerOptions(releaseBuild, errorMessage);
            return compilerOptions;
        }

        /**
         * A Wrapper class for extracted GetOpt-style compiler options, parsed from the given string.
         */
        public CompilerOptions(String options) {
            this(validateAppCompilerOptions(options), validateBarrelCompilerOptions(options));
        }

        /**
         * A Wrapper class for extracted GetOpt-style compiler options.
         */
        public CompilerOptions(AppCompilerOptions aOptions, BarrelCompilerOptions bOptions) {
            mAppCompilerOptions = aOptions;
            mBarrelCompilerOptions = bOptions;
        }

        /**
         * Return whether the --release option was provided at the command line.
         */
        public boolean isReleaseBuild(final ManifestFile manifest) {
            // Only a BarrelManifestFile selects the barrel options. Any other manifest, including
            // null, selects the app options.
            if (manifest instanceof BarrelManifestFile) {
                return mBarrelCompilerOptions.isReleaseBuild();
            }
            else {
                return mAppCompilerOptions.isReleaseBuild();
            }
        }

        /**
         * Return whether the --library-import option was provided at the command line.
         */
        public boolean isNativeLibraryImport(final ManifestFile manifest) {
            if (manifest instanceof BarrelManifestFile) {
                // Barrel options have no library-import flag, so barrels always answer false.
                return false;
            }
            else {
                return mAppCompilerOptions.isNativeLibraryImport();
            }
        }

        /**
         * Whether there is a syntax error with the compiler options (e.g. unknown or missing option).
         *
         * @return True if there is a syntax error with the compiler options. False otherwise.
         */
        public boolean hasError(final ManifestFile manifest) {
            if (manifest instanceof BarrelManifestFile) {
                return mBarrelCompilerOptions.hasError();
            }
            else {
                return mAppCompilerOptions.hasError();
            }
        }

        /**
         * The error describing any issue with the compiler options.
         *
         * @return Summary of the error with the compiler options.
         */
        public String getError(final ManifestFile manifest) {
            if (manifest instanceof BarrelManifestFile) {
                return mBarrelCompilerOptions.getOptionsError();
            }
            else {
                return mAppCompilerOptions.getOptionsError();
            }
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof CompilerOptions) {
                CompilerOptions that = (CompilerOptions) obj;
                // Equal only when both the app parse and the barrel parse are equal.
                return that.mAppCompilerOptions.equals(mAppCompilerOptions) && that.mBarrelCompilerOptions.equals(mBarrelCompilerOptions);
            }
            return false;
        }
    }

    public static class AppCompilerOptions {
        /**
         * Whether the --release option is set
         */
        private final boolean mReleaseBuild;
        /**
         * Whether the --library-import option is set
         */
        private final boolean mNativeLibraryImport;
        /**
         * Any errors in the options
         */
        private final String mErrorMessage;

        /**
         * A Wrapper class for extracted GetOpt-style compiler options.
         */
        public AppCompilerOptions(boolean releaseBuild, boolean nativeLibraryImport, String error) {
            mReleaseBuild = releaseBuild;
            mNativeLibraryImport = nativeLibraryImport;
            mErrorMessage = error;
        }

        /**
         * Return whether the --release option was provided at the command line.
         */
        public boolean isReleaseBuild() {
            return mReleaseBuild;
        }

        /**
         * Return whether the --library-import option was provided at the command line.
         */
        public boolean isNativeLibraryImport() {
            return mNativeLibraryImport;
        }

        /**
         * Whether there is a syntax error with the compiler options (e.g. unknown or missing option).
         *
         * @return True if there is a syntax error with the compiler options. False otherwise.
         */
        public boolean hasError() {
            return !mErrorMessage.isEmpty();
        }

        /**
         * The error describing any issue with the compiler options.
         *
         * @return Summary of the error with the compiler options.
         */
        public String getOptionsError() {
            return mErrorMessage;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof AppCompilerOptions) {
                AppCompilerOptions that = (AppCompilerOptions) obj;
                // hasError is derived from the message, so equal messages also give equal
                // hasError. If the other side's message is null, the objects are never equal.
                return that.isReleaseBuild() == this.isReleaseBuild()
                    && that.isNativeLibraryImport() == this.isNativeLibraryImport()
                    && that.hasError() == this.hasError()
                    && that.getOptionsError() != null && that.getOptionsError().equals(this.getOptionsError());
            }
            return false;
        }
    }

    public static class BarrelCompilerOptions {
        /**
         * Whether the --release option is set
         */
        private final boolean mReleaseBuild;
        /**
         * Any errors in the options
         */
        private final String mErrorMessage;

        /**
         * A Wrapper class for extracted GetOpt-style compiler options.
         */
        public BarrelCompilerOptions(boolean releaseBuild, String error) {
            mReleaseBuild = releaseBuild;
            mErrorMessage = error;
        }

        /**
         * Return whether the --release option was provided at the command line.
         */
        public boolean isReleaseBuild() {
            return mReleaseBuild;
        }

        /**
         * Whether there is a syntax error with the compiler options (e.g. unknown or missing option).
         *
         * @return True if there is a syntax error with the compiler options. False otherwise.
         */
        public boolean hasError() {
            return !mErrorMessage.isEmpty();
        }

        /**
         * The error describing any issue with the compiler options.
         *
         * @return Summary of the error with the compiler options.
         */
        public String getOptionsError() {
            return mErrorMessage;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof BarrelCompilerOptions) {
                BarrelCompilerOptions that = (BarrelCompilerOptions) obj;
                // Same rule as the app options: a null message on the other side makes the objects
                // unequal.
                return that.isReleaseBuild() == this.isReleaseBuild()
                    && that.hasError() == this.hasError()
                    && that.getOptionsError() != null && that.getOptionsError().equals(this.getOptionsError());
            }
            return false;
        }
    }

    /**
     * Returns the SDK path based on ConnectIQ configuration and the {@code current-sdk.cfg} file.
     *
     * @param client The client to show messages to.
     * @return The SDK path.
     */
    public static File getSdkPath(LanguageClient client) {
        File sdkPath = null;

        // Decide ConnectIQ configuration folder based on running OS
        StringBuilder rootPath = new StringBuilder();
        // Any os.name containing neither "Mac" nor "Windows" uses the home-directory layout. For
        // example, user.home /home/u gives /home/u/.Garmin/ConnectIQ/current-sdk.cfg.
        String os = System.getProperty("os.name");

        if (os.contains("Mac")) {
            rootPath.append(System.getProperty("user.home"));
            rootPath.append("/Library/Application Support/Garmin/ConnectIQ/");
        }
        else if (os.contains("Windows")) {
            // If APPDATA is unset, getenv returns null and the text "null" is appended to the
            // path.
            rootPath.append(System.getenv("APPDATA"));
            rootPath.append("/Garmin/ConnectIQ/");
        }
        else {
            rootPath.append(System.getProperty("user.home"));
            rootPath.append("/.Garmin/ConnectIQ/");
        }

        // Open up the current-sdk.cfg file
        File currentSdkCfg = new File(rootPath.append("current-sdk.cfg").toString());
        // A missing file returns null without any message.
        if (currentSdkCfg.exists()) {
            try (InputStream inputStream = new FileInputStream(currentSdkCfg);
                    Scanner scanner = new Scanner(inputStream);) {
                // The current-sdk.cfg should only have one line containing the SDK path
                if (scanner.hasNext()) {
                    sdkPath = new File(scanner.nextLine());
                }
            }
            catch (Exception ex) {
                // Read failures are reported only when a client is supplied; either way null is
                // returned.
                if (client != null) {
                    client.logMessage(
                            new MessageParams(MessageType.Error, "Failed reading current-sdk.cfg file: " + ex.getMessage()));
                }
            }
        }

        return sdkPath;
    }

    /**
     * Obtains the ConnectIQ SDK version
     * 
     * @param sdkPath
     *            SDK Path
     * @return ConnectIQVersion object, or null if failure
     */
    public static ConnectIQVersion getSdkVersion(File sdkPath) {
        File compilerInfoFile = getCompilerInfoPath(sdkPath);
        if (compilerInfoFile.exists()) {
            try (InputStream inputStream = new FileInputStream(compilerInfoFile)) {
                // Any exception while reading or parsing compilerInfo.xml gives null.
                return CompilerInfo.getInstance(inputStream).getVersion();
            }
            catch (Exception e) {
                // Return null for failure
            }
        }
        return null;
    }

    /**
     * Loads the language server Api Db.
     * 
     * @param sdkPath
     *            SDK Path
     * @return The ApiDb object, or null if failure to load ApiDb
     */
    public static ApiDb getApiDb(File sdkPath) {
        // A missing or unreadable api.db makes openInputStream throw, and the catch turns that
        // into null.
        try (InputStream apiDbIs = FileUtils.openInputStream(new File(sdkPath.getAbsolutePath() + File.separator + "api.db"))) {
            if (apiDbIs != null) {
                return new ApiDb(apiDbIs);
            }
        }
        catch (Exception e) {
            // Return null function
        }
        return null;
    }

    /**
     * Loads the language server Debug Xml.
     * 
     * @param sdkPath
     *            SDK Path
     * @return The DebugXml object, or null if failure to load DebugXml
     */
    public static DebugXml getApiDebugXml(File sdkPath) {
        try (InputStream debugXmlIs = FileUtils
                .openInputStream(new File(sdkPath.getAbsolutePath() + File.separator + "api.debug.xml"))) {
            if (debugXmlIs != null) {
                return new DebugXmlReader().readDebugXml(debugXmlIs);
            }
        }
        catch (ParserConfigurationException | SAXException | IOException | DataEntryOffsetTableEntry.InvalidTypeException e) {
            // Return null function
        }
        return null;
    }

    /**
     * Loads the API mir File
     * 
     * @param sdkPath
     *            SDK Path
     * @return API mir File
     */
    public static File getApiMir(File sdkPath) {
        // Existence is not checked here. A missing file surfaces later as an IOException when the
        // namespace is built.
        return new File(sdkPath.getAbsolutePath() + File.separator + "api.mir");
    }

    /**
     * Loads and updates the language server Permission Manager.
     * 
     * @param sdkPath
     *            SDK Path
     * @return The PermissionManager object, or null if it does not exist
     */
    public static PermissionManager loadPermissionManager(File sdkPath) {
        // The current instance is retired before reading, even when the read below then fails and
        // null is returned.
        PermissionManager.retireInstance();
        String projectInfoFileName = new File("projectInfo.xml").getName();
        try (InputStream projectInfoXml = FileUtils
                .openInputStream(new File(sdkPath.getAbsolutePath() + File.separator + projectInfoFileName))) {
            if (projectInfoXml != null) {
                return PermissionManager.instance(projectInfoXml);
            }
        }
        catch (Exception e) {
            // Return null below
        }
        return null;
    }

    /**
     * Return the Device Manager
     * 
     * @param devicesJsonFolder
     *            The folder with devices.json
     * @return The deviceManager
     */
    public static DeviceManager loadDeviceManager(File devicesJsonFolder) {
        try {
            // IOException and DeviceException give null; other exceptions propagate.
            return Monkeybrains.loadDeviceManager(devicesJsonFolder);
        }
        catch (IOException | DeviceException ex) {
            return null;
        }
    }

    /**
     * Obtains the compiler info path for the given SDK path
     * 
     * @param sdkPath
     *            SDK Path
     * @return File to compiler info
     */
    private static File getCompilerInfoPath(File sdkPath) {
        return new File(sdkPath.getAbsolutePath() + File.separator + "compilerInfo.xml");
    }
    
    /**
     * Obtain a compiler options object based on the string.
     * @param options string to determine the compiler options
     * @return the parsed compiler options
     */
    public static CompilerOptions getCompilerOptions(String options) {
        // A new object on every call. An empty string gives defaults with no error.
        return new CompilerOptions(options);
    }
}
