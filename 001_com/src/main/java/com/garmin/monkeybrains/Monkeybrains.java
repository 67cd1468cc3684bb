/*
 * Parses the monkeyc command line, loads the API, permission and device data into instance fields,
 * and reads the jungle files. It then compiles either one device's program or, with -e, one
 * program per part number into a temporary folder that is packaged into an .iq together with a
 * product manifest. run fixes the order of the steps: help and version answer first; the
 * supplementary SDK files and the device manager load before the jungle and manifest are read; the
 * private key is read before any compile. Every compile goes through the static compile helper,
 * which chains Compiler2's steps and maps the outcome to an exit code, while run maps argument,
 * manifest and other exceptions to codes of their own.
 */
package com.garmin.monkeybrains;

import com.garmin.connectiq.common.apps.ExecutableUtils;
import com.garmin.connectiq.common.debug.ApiDb;
import com.garmin.connectiq.common.debug.DebugXml;
import com.garmin.connectiq.common.debug.DebugXmlReader;
import com.garmin.connectiq.common.devices.ConnectIQVersion;
import com.garmin.connectiq.common.devices.Device;
import com.garmin.connectiq.common.devices.DeviceException;
import com.garmin.connectiq.common.manifest.AppManifestFile;
import com.garmin.connectiq.common.manifest.AppManifestReader;
import com.garmin.connectiq.common.manifest.ManifestException;
import com.garmin.connectiq.common.manifest.PermissionManager;
import com.garmin.connectiq.common.manifest.Product;
import com.garmin.connectiq.common.manifest.ProductManifestFile;
import com.garmin.connectiq.common.manifest.ProductManifestWriter;
import com.garmin.connectiq.common.signing.DeveloperSignature;
import com.garmin.connectiq.common.signing.KeyUtils;
import com.garmin.monkeybrains.asm.Complication;
import com.garmin.monkeybrains.compiler2.Compiler2;
import com.garmin.monkeybrains.compiler2.Logger;
import com.garmin.monkeybrains.compiler2.Optimizer;
import com.garmin.monkeybrains.compiler2.errors.Warning;
import com.garmin.monkeybrains.compiler2.packager.IqPackager;
import com.garmin.monkeybrains.devices.DeviceManager;
import com.garmin.monkeybrains.jungle.DefaultJungleGenerator;
import com.garmin.monkeybrains.jungle.JungleManager;
import com.garmin.monkeybrains.resourcecompiler.strings.StringResource;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.imageio.ImageIO;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.io.FileUtils;
import org.w3c.dom.Document;

/**
 * The app compiler (monkeyc): builds a Monkey C app for one device into a .prg (with its
 * .prg.debug.xml and JSON files), or exports an .iq package built for every device of the
 * manifest. Also holds the SDK lookups and file helpers the other tools share.
 *
 * The SDK folder is named by the system property {@value #SDK_PROPERTY}: its bin folder holds
 * compilerInfo.xml, api.db, api.debug.xml, api.mir, projectInfo.xml and default.jungle, its
 * devices folder one folder per device with its compiler.json.
 */
public class Monkeybrains {

    /**
     * Which API symbols api.db lists.
     */
    public enum ApiBuildType {
        ALL_SYMBOLS,
        HIDE_SYMBOLS
    }

    /**
     * The JSON files written beside a .prg; the packager finds each by its suffix.
     */
    public enum JsonType {
        SETTINGS("-settings.json"),
        FIT_CONTRIBUTIONS("-fit_contributions.json"),
        COMPLICATIONS("-complications.json");

        private final String mSuffix;

        private JsonType(String suffix) {
            mSuffix = suffix;
        }

        public String getSuffix() {
            return mSuffix;
        }
    }

    /** The system property naming the SDK folder. */
    public static final String SDK_PROPERTY = "monkeybrains.sdk";

    /**
     * Set by the barrel tools; null means the SDK's own setting (BuildOptions) decides.
     */
    public static Boolean mSupportsNativeKeyword = null;

    /**
     * OPTIONS holds every option the parser accepts, internal ones included. Help uses
     * PUBLIC_OPTIONS.
     */
    public static final Options OPTIONS;
    /**
     * Holds the same Option objects that OPTIONS held when the static block copied them, so the
     * two options added after the copy appear only in OPTIONS.
     */
    private static final Options PUBLIC_OPTIONS;
    /**
     * Printed as the program name in usage and help output.
     */
    private static final String APP_NAME = "monkeyc";

    /**
     * Short option letters. Registration passes them through String.valueOf, and the same char is
     * passed to hasOption and getOptionValue when the command line is read.
     */
    private static final char OPTION_API_DB = 'a';
    private static final char OPTION_API_MIR = 'b';
    private static final char OPTION_DEVICE = 'd';
    private static final char OPTION_PACKAGE_APP = 'e';
    private static final char OPTION_JUNGLE_FILES = 'f';
    private static final char OPTION_DEBUG_INFO = 'g';
    private static final char OPTION_HELP = 'h';
    private static final char OPTION_IMPORT_DBG = 'i';
    private static final char OPTION_PROFILE = 'k';
    private static final char OPTION_TYPE_CHECK = 'l';
    private static final char OPTION_OUTPUT_FILE = 'o';
    private static final char OPTION_PROJECT_INFO_XML = 'p';
    private static final char OPTION_RELEASE = 'r';
    private static final char OPTION_UNIT_TEST = 't';
    private static final char OPTION_DEVICES_XML = 'u';
    private static final char OPTION_GET_VERSION = 'v';
    private static final char OPTION_BUILD_WARNINGS = 'w';
    private static final char OPTION_PRIVATE_KEY = 'y';
    private static final char OPTION_OPTIMIZATION = 'O';
    /**
     * Long-only option names, registered with a null short name.
     */
    private static final String OPTION_WARN_SYMBOL_INVALID = "Eno-invalid-symbol";
    private static final String OPTION_NO_GEN_STYLES = "no-gen-styles";
    private static final String OPTION_DISABLE_V2_OPCODES = "disable-v2-opcodes";
    private static final String OPTION_DISABLE_API_HAS_CHECK_REMOVAL = "disable-api-has-check-removal";
    private static final String OPTION_BUILD_STATS = "build-stats";
    private static final String OPTION_OVERRIDE_DEVICES_JSON = "override-devices-json";   // Internal only
    private static final String OPTION_COMPILER_INFO_XML = "compiler-info-xml";           // Internal only

    static {
        OPTIONS = new Options();
        // Each registration gives the short name, the long name, whether the option takes an
        // argument, and the help text.
        OPTIONS.addOption(String.valueOf(OPTION_OUTPUT_FILE), "output", true, "Output file to create");
        OPTIONS.addOption(String.valueOf(OPTION_JUNGLE_FILES), "jungles", true, "Jungle files");
        OPTIONS.addOption(String.valueOf(OPTION_DEVICE), "device", true, "Target device");
        OPTIONS.addOption(String.valueOf(OPTION_PRIVATE_KEY), "private-key", true, "Private key to sign builds with");
        OPTIONS.addOption(String.valueOf(OPTION_PACKAGE_APP), "package-app", false, "Create an application package (.iq) for all devices of the manifest");
        OPTIONS.addOption(String.valueOf(OPTION_API_DB), "apidb", true, "API import file");
        OPTIONS.addOption(String.valueOf(OPTION_API_MIR), "apimir", true, "API MIR file");
        OPTIONS.addOption(String.valueOf(OPTION_IMPORT_DBG), "import-dbg", true, "Import api.debug.xml");
        // getTypeCheckLevel reads the value with Integer.parseInt, so a non-number throws
        // NumberFormatException, which run reports through its general catch as an unknown error.
        OPTIONS.addOption(String.valueOf(OPTION_TYPE_CHECK), "typecheck", true, "Type check [0=off, 1=gradual, 2=informative, 3=strict]");
        OPTIONS.addOption(String.valueOf(OPTION_DEBUG_INFO), "debug", false, "Print debug output");
        OPTIONS.addOption(String.valueOf(OPTION_PROFILE), "profile", false, "Enable profiling support");
        OPTIONS.addOption(String.valueOf(OPTION_UNIT_TEST), "unit-test", false, "Build unit tests");
        OPTIONS.addOption(String.valueOf(OPTION_BUILD_WARNINGS), "warn", false, "Show compiler warnings");
        OPTIONS.addOption(String.valueOf(OPTION_DEVICES_XML), "devices", true, "devices.xml file to use when compiling (deprecated)");
        OPTIONS.addOption(String.valueOf(OPTION_PROJECT_INFO_XML), "project-info", true, "projectInfo.xml file to use when compiling");
        OPTIONS.addOption(String.valueOf(OPTION_GET_VERSION), "version", false, "Prints the compiler version");
        OPTIONS.addOption(String.valueOf(OPTION_HELP), "help", false, "Prints help information");
        OPTIONS.addOption(null, OPTION_WARN_SYMBOL_INVALID, false, "Do not error when a symbol is found to be invalid");
        OPTIONS.addOption(null, "debug-log-level", true, "Debug logging verbosity [0=errors, 1=basic, 2=intermediate, 3=verbose]");
        OPTIONS.addOption(null, "debug-log-output", true, "Output log zip file");
        OPTIONS.addOption(null, "debug-log-device", true, "Target device for which debug logging is enabled");
        // The value is read by Optimizer.parseConfiguration in getOptimizationConfig.
        OPTIONS.addOption(String.valueOf(OPTION_OPTIMIZATION), "optimization", true, "Optimization level [0=none, 1=basic, "
                + "2=fast optimizations, 3=slow optimizations] [p=optimize performance, z=optimize code space]");
        OPTIONS.addOption(String.valueOf(OPTION_RELEASE), "release", false, "Strip debug information");
        OPTIONS.addOption(null, OPTION_NO_GEN_STYLES, false, "Do not generate Rez.Styles module");
        OPTIONS.addOption(null, OPTION_BUILD_STATS, true, "Print build stats [0=basic]");
        OPTIONS.addOption(null, OPTION_DISABLE_V2_OPCODES, false, "Do not use the v2 opcodes");
        OPTIONS.addOption(null, OPTION_DISABLE_API_HAS_CHECK_REMOVAL, false, "Do not optimize out API has checks");

        // PUBLIC_OPTIONS is filled before the two internal options are added below, so help and
        // usage never list them, while the parser still accepts them.
        PUBLIC_OPTIONS = new Options();
        for (Option opt : OPTIONS.getOptions()) {
            PUBLIC_OPTIONS.addOption(opt);
        }

        // Hidden/internal-only options, not shown in help.
        OPTIONS.addOption(null, OPTION_OVERRIDE_DEVICES_JSON, true, "Override the root configuration folder of device JSON files");
        OPTIONS.addOption(null, OPTION_COMPILER_INFO_XML, true, "compilerInfo.xml file to use when compiling");
    }

    /**
     * Runs the compiler and returns its exit code instead of exiting.
     */
    public static int simpleMain(String[] args, PrintStream out, PrintStream err) {
        // Each call builds a new instance, so the loaded API, device and key fields belong to that
        // run only; the static fields, mSupportsNativeKeyword among them, are shared by all calls.
        return new Monkeybrains(args, out, err).run();
    }

    public static void main(String[] args) {
        // The code returned by run becomes the process exit status.
        System.exit(simpleMain(args, System.out, System.err));
    }

    // ---- SDK lookups ----

    /**
     * The SDK's bin folder, or null when the SDK folder is not set.
     */
    public static File getSdkPath() {
        String sdk = System.getProperty(SDK_PROPERTY);
        // An empty property counts as unset, the same as a missing one.
        if (sdk == null || sdk.isEmpty()) {
            return null;
        }
        // With the property set to /sdk this gives /sdk/bin, made absolute against the working
        // directory at call time.
        return new File(new File(sdk), "bin").getAbsoluteFile();
    }

    /**
     * The folder holding one folder per device: the SDK's devices folder, or without an SDK folder
     * setting the devices folder of the working directory.
     */
    public static File getDevicesRootFolder() {
        String sdk = System.getProperty(SDK_PROPERTY);
        // With the property set to /sdk this gives /sdk/devices; without it, ./devices resolved
        // against the working directory.
        File root = (sdk == null || sdk.isEmpty()) ? new File(".") : new File(sdk);
        return new File(root, "devices").getAbsoluteFile();
    }

    /**
     * Loads the devices of a folder; null means the default devices folder.
     */
    public static DeviceManager loadDeviceManager(File devicesJsonFolder) throws IOException, DeviceException {
        File folder = devicesJsonFolder != null ? devicesJsonFolder : getDevicesRootFolder();
        // A missing path, or one that is a plain file, fails here with DeviceException; the
        // instance loadDeviceManager turns that into a parameter error.
        if (!folder.isDirectory()) {
            throw new DeviceException("Devices folder not found: " + folder.getAbsolutePath());
        }
        return new DeviceManager(folder);
    }

    /**
     * Opens the given file when one is given, else returns the bundled stream.
     */
    public static InputStream loadSupplementaryFile(File file, InputStream bundled) throws IOException {
        // When a file replaces the bundled stream, the bundled one is closed here, so the caller
        // holds exactly one stream and closes only the returned one. With no file and no bundled
        // resource the result is null.
        if (file != null) {
            if (bundled != null) {
                bundled.close();
            }
            return new FileInputStream(file);
        }
        return bundled;
    }

    public static boolean hasSdkNativeLibrarySupport() {
        return mSupportsNativeKeyword != null ? mSupportsNativeKeyword : BuildOptions.SUPPORTS_NATIVE_LIBRARY;
    }

    // ---- Output helpers ----

    /**
     * The folder output goes to: the path itself when it is a folder, else its parent folder.
     */
    public static File getOutputDir(String outputFilePath) {
        File output = new File(outputFilePath).getAbsoluteFile();
        // A path that does not exist yet is not a folder, so out/app.prg gives out before app.prg
        // is written. For a filesystem root getParentFile returns null.
        return output.isDirectory() ? output : output.getParentFile();
    }

    /**
     * Writes a program's debug XML beside it, as "&lt;prg path&gt;.debug.xml".
     */
    public static void writeDebugXml(Document debugInfo, String prgFilePath) throws IOException, TransformerException {
        writeXml(debugInfo, new File(prgFilePath + ".debug.xml"));
    }

    /**
     * Writes api.debug.xml into the output folder; for a simulated device's API build the file is
     * named "&lt;device id&gt;.api.debug.xml", where the device reader looks for it.
     */
    public static void writeApiDebugXml(Document debugInfo, String outputPath, Device device) throws IOException, TransformerException {
        String name = device != null ? device.getId() + ".api.debug.xml" : "api.debug.xml";
        writeXml(debugInfo, new File(outputPath, name));
    }

    private static void writeXml(Document doc, File file) throws IOException, TransformerException {
        // INDENT yes makes the transformer pretty-print. forceMkdirParent creates any missing
        // parent folders first, so StreamResult can open the file.
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        FileUtils.forceMkdirParent(file);
        transformer.transform(new DOMSource(doc), new StreamResult(file));
    }

    /**
     * "app.prg" gives "app-settings.json" and so on, in the same folder.
     */
    public static String determineDefaultJsonFilepath(String prgFilePath, JsonType type) {
        // Only an exact lowercase .prg suffix is stripped: app.PRG gives app.PRG-settings.json.
        String base = prgFilePath.endsWith(".prg") ? prgFilePath.substring(0, prgFilePath.length() - 4) : prgFilePath;
        return base + type.getSuffix();
    }

    /**
     * Writes each complication's icon beside the program (its thumbnail as "&lt;icon&gt;.png" and its
     * content as "&lt;icon&gt;.svg") and returns the files written.
     */
    public static Set<String> writeComplicationIcons(String prgFilePath, List<Complication> complications) throws IOException {
        // The TreeSet keeps the returned absolute paths sorted and free of duplicates.
        Set<String> icons = new TreeSet<String>();
        File dir = new File(prgFilePath).getAbsoluteFile().getParentFile();
        for (Complication complication : complications) {
            // A complication without icon content writes nothing, even when it has a thumbnail.
            if (complication.getIconContent() == null) {
                continue;
            }
            String iconName = complication.getIconName();
            if (complication.getIconThumbnail() != null) {
                File png = new File(dir, iconName + ".png");
                ImageIO.write(complication.getIconThumbnail().getImage(), "png", png);
                icons.add(png.getAbsolutePath());
            }
            File svg = new File(dir, iconName + ".svg");
            // An svg already beside the program is overwritten, and so is an existing png, since
            // ImageIO.write replaces the file.
            Files.copy(complication.getIconContent().toPath(), svg.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            icons.add(svg.getAbsolutePath());
        }
        return icons;
    }

    /**
     * Re-keys a language map from the compiler's language codes ("eng") to the store's ("en-US",
     * "en-GB", ...). Codes the store does not know are left out.
     */
    public static Map<String, Map<String, String>> updateStringMappings(Map<String, Map<String, String>> languageMap) {
        Map<String, Map<String, String>> result = new HashMap<String, Map<String, String>>();
        for (Map.Entry<String, Map<String, String>> language : languageMap.entrySet()) {
            // One compiler code can expand to several store codes, and each gets the same inner
            // map object, not a copy. When two compiler codes map to the same store code, the one
            // met later in the HashMap's iteration wins.
            String[] codes = StringResource.convertLanguageCodeToConnectEECodes(language.getKey());
            if (codes != null) {
                for (String code : codes) {
                    result.put(code, language.getValue());
                }
            }
        }
        return result;
    }

    /**
     * Deletes the file, or the folder with everything in it, when the JVM exits.
     */
    public static void recursiveDeleteOnExit(File file) {
        // Files registered later are deleted first, so a folder is registered before its content.
        file.deleteOnExit();
        // listFiles returns null for a plain file, which ends the recursion at the leaves.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                recursiveDeleteOnExit(child);
            }
        }
    }

    /**
     * Prints the build time of one device, and the program's size when known.
     */
    public static void printBuildStats(PrintStream out, long buildTimeMs, String deviceId, String partNumber, File prgFile) {
        // Deviceid d with part number P and 120 ms prints "Build time for 'd' (P): 120 ms"; with a
        // null part number the parenthesis is left out.
        out.println(String.format("Build time for '%s'%s: %d ms", deviceId,
                partNumber != null ? " (" + partNumber + ")" : "", buildTimeMs));
        // Skipped when no file is passed or the build wrote none.
        if (prgFile != null && prgFile.exists()) {
            out.println(String.format("Program size: %d bytes", prgFile.length()));
        }
    }

    /**
     * Prints the message as an error, then the tool's usage.
     */
    public static void printException(String message, String appName, Options publicOptions, PrintStream out, PrintStream err) {
        // The ERROR: prefix is added only when it is missing, so an already-prefixed message does
        // not get it twice.
        err.println(message.startsWith("ERROR: ") ? message : "ERROR: " + message);
        printHelp(appName, publicOptions, out);
    }

    private static void printHelp(String appName, Options publicOptions, PrintStream out) {
        // The usage line is rendered into a buffer first, so it can be trimmed before it is reused
        // as the help header.
        StringWriter stw = new StringWriter();
        HelpFormatter help = new HelpFormatter();
        help.printUsage(new PrintWriter(stw), 80, appName, publicOptions);
        // Strip the leading "usage: " prefix; the rest is the syntax line of the help below.
        String usage = stw.toString().substring(7);
        PrintWriter pw = new PrintWriter(out);
        // Width 80, no header, no padding, no footer; autoUsage is false because the trimmed
        // syntax line is already passed as the header, so it is printed once.
        help.printHelp(pw, 80, usage, null, publicOptions, 0, 0, null, false);
        pw.flush();
    }

    /**
     * Splits a jungle files option value on ';', or on ':' when a ';' entry does not exist, and
     * writes the SDK's default.jungle for the known devices when it is missing.
     */
    public static List<File> processJungleFiles(String jungleFilesOptionValue, DeviceManager deviceManager) throws IOException {
        List<File> jungleFiles = new ArrayList<File>();
        String invalidFile = null;
        // First pass: every ';'-separated entry must exist. At the first missing entry the partial
        // list is dropped and that entry is remembered for the error message.
        for (String path : jungleFilesOptionValue.split(";")) {
            File jungleFile = new File(path);
            if (!jungleFile.getAbsoluteFile().exists()) {
                invalidFile = path;
                jungleFiles.clear();
                break;
            }
            jungleFiles.add(jungleFile);
        }
        if (invalidFile != null) {
            // Second pass, on ':'. For example a.jungle:b.jungle is one nonexistent entry when
            // split on ';' but two existing files here. Every entry must now exist, or the run
            // stops with a parameter error.
            for (String path : jungleFilesOptionValue.split(":")) {
                File jungleFile = new File(path);
                if (!jungleFile.getAbsoluteFile().exists()) {
                    // The path named in the error is this pass's entry only when ':' is the
                    // platform's path separator and the value had no ';'; otherwise it is the
                    // entry the first pass missed.
                    throw new ParameterException("Provided jungle file doesn't exist: "
                            + (File.pathSeparatorChar == ':' && !jungleFilesOptionValue.contains(";") ? path : invalidFile));
                }
                jungleFiles.add(jungleFile);
            }
        }

        File sdkPath = getSdkPath();
        // default.jungle is generated only when an SDK folder and a device manager are both
        // present and the file is not already there; this happens after the given paths have been
        // checked.
        if (sdkPath != null && deviceManager != null && !new File(sdkPath, "default.jungle").exists()) {
            new DefaultJungleGenerator(deviceManager, sdkPath.getAbsolutePath()).generate();
        }
        return jungleFiles;
    }

    /**
     * Compiles a barrel, wrapped in a generated app manifest, as a test program for one device
     * (barreltest).
     */
    public static int simpleMonkeyBarrelRNE(String[] args, String appName, Options options, PrintStream out,
            PrintStream err, String namespace, MonkeyBarrelPRGContext ctx) {
        // Uses the BARREL test type, profiling off and a fresh warning list; every other setting
        // comes from the barrel context.
        MonkeybrainsContext context = new MonkeybrainsContext(ctx.getApiDb(), ctx.getApiDebugXml(), ctx.getApiMir(),
                ctx.getDeviceManager(), ctx.getPermissionManager(), ctx.getJungleMananger(), null,
                ctx.getManifestFile().getAbsolutePath(), ctx.getOutputFile().getAbsolutePath(), ctx.getPrivateKey(),
                ctx.getTypeCheckLevel(), ctx.getOptimizationConfig(), ctx.getDevice(), ctx.getDevicePartNumber(), null,
                new ArrayList<Warning>(), ctx.releaseBuild(), Compiler2.TestType.BARREL, ctx.generateStyles(),
                ctx.disableV2Opcodes(), false, ctx.printDebugOutput(), ctx.printBuildWarnings(), ctx.warnSymbolInvalid(),
                ctx.getLogConfig(), ctx.getCompilerVersion());
        // The barrel's namespace is passed to Compiler2 here, while app builds in compileForDevice
        // pass null.
        return compile(new Compiler2(context, namespace), appName, options, out, err);
    }

    /**
     * Runs the compiler's steps in order, prints its warnings and errors and writes its log.
     */
    private static int compile(Compiler2 compiler, String appName, Options publicOptions, PrintStream out, PrintStream err) {
        boolean success = false;
        try {
            // The && chain stops at the first step that returns false: API import, native library
            // import, project build, assembly (which is given the error stream), then writing the
            // program.
            success = compiler.importApi()
                    && compiler.importNativeLibrary()
                    && compiler.buildProject()
                    && compiler.assembleProject(err)
                    && compiler.writePrg();
        } catch (ManifestException ex) {
            // A manifest error is recorded as a compile error rather than rethrown, so writing the
            // log, printing the errors and mapping the exit code below still run.
            compiler.getCompilerContext().addError(ex.getMessage());
        } catch (Exception ex) {
            // Any other exception is logged into the compiler's log, which is written before the
            // errors and then the usage are printed. The compiler's own failure code is kept when
            // it set one; otherwise ERROR_GENERAL is returned.
            compiler.getCompilerContext().logException(ex);
            compiler.writeLogFile();
            compiler.printErrors(err);
            printException("An unknown error occurred: " + ex.getMessage(), appName, publicOptions, out, err);
            return compiler.getExitCode() != MonkeybrainsExitCode.SUCCESS.code() ? compiler.getExitCode()
                    : MonkeybrainsExitCode.ERROR_GENERAL.code();
        }
        boolean logWritten = compiler.writeLogFile();
        compiler.printErrors(err);
        // A failed log write decides the result over any other outcome, a successful build
        // included.
        if (!logWritten) {
            return MonkeybrainsExitCode.ERROR_DEBUG_LOGGING.code();
        }
        int exitCode = compiler.getExitCode();
        // A step that returned false without setting an error code still fails the build with
        // ERROR_GENERAL.
        if (!success && exitCode == MonkeybrainsExitCode.SUCCESS.code()) {
            exitCode = MonkeybrainsExitCode.ERROR_GENERAL.code();
        }
        return exitCode;
    }

    // ---- The compiler run ----

    private final String[] mArgs;
    private final PrintStream mOutStream;
    private final PrintStream mErrorStream;

    /**
     * Loaded by run before any compile, then read unchanged by every compileForDevice call and by
     * exportApp.
     */
    private ApiDb mApiDb;
    private DebugXml mApiDebugXml;
    private File mApiMir;
    private PermissionManager mPermissionManager;
    private File mDevicesJsonFolder;
    private DeviceManager mDeviceManager;
    private List<File> mJungleFiles;
    private RSAPrivateCrtKey mPrivateKey;

    private Monkeybrains(String[] args, PrintStream out, PrintStream err) {
        mArgs = args;
        mOutStream = out;
        mErrorStream = err;
    }

    private int run() {
        try {
            long startTime = System.currentTimeMillis();
            // DefaultParser throws ParseException for an unknown option or a missing argument; the
            // catch below reports it as bad parameters and prints usage.
            CommandLine cmdLine = new DefaultParser().parse(OPTIONS, mArgs);

            // Help needs no SDK files. Version reads compilerInfo.xml and falls back to the
            // bundled copy, so neither needs an SDK folder.
            if (cmdLine.hasOption(OPTION_HELP)) {
                printHelp(APP_NAME, PUBLIC_OPTIONS, mOutStream);
                return MonkeybrainsExitCode.SUCCESS.code();
            }
            if (cmdLine.hasOption(OPTION_GET_VERSION)) {
                mOutStream.println("Connect IQ Compiler version: " + parseCompilerVersion(cmdLine));
                return MonkeybrainsExitCode.SUCCESS.code();
            }

            // Must run before the device manager and the jungle files are loaded; any missing or
            // unreadable file stops the run as bad parameters.
            loadSupplementarySdkFiles(cmdLine);
            List<Warning> warnings = new ArrayList<Warning>();
            // -u is still accepted, but it only adds a warning.
            if (cmdLine.hasOption(OPTION_DEVICES_XML)) {
                warnings.add(new Warning("The command line option -u has been deprecated and is no longer used."));
            }
            loadDeviceManager(cmdLine);

            String outputFilePath = cmdLine.getOptionValue(OPTION_OUTPUT_FILE);
            if (outputFilePath == null) {
                throw new ParameterException("Output file argument is required");
            }
            File outputFile = new File(outputFilePath).getAbsoluteFile();
            String jungleFilesOptionValue = cmdLine.getOptionValue(OPTION_JUNGLE_FILES);
            if (jungleFilesOptionValue == null) {
                throw new ParameterException("Jungle file(s) argument is required");
            }
            mJungleFiles = processJungleFiles(jungleFilesOptionValue, mDeviceManager);

            // The jungle's settings (manifest, type check level, optimization) are read once here;
            // each device's compile gets a jungle manager of its own.
            JungleManager jungleManager = new JungleManager(mDeviceManager, mJungleFiles);
            // A missing manifest property is added to the jungle's own errors, so it is printed
            // with them and exits with ERROR_BAD_JUNGLE_FILE.
            if (jungleManager.getManifestFile() == null) {
                jungleManager.error("A valid 'project.manifest' property was not defined within a jungle file.", null, 0);
            }
            List<com.garmin.monkeybrains.compiler2.errors.Error> jungleErrors = jungleManager.getErrors();
            if (!jungleErrors.isEmpty()) {
                for (com.garmin.monkeybrains.compiler2.errors.Error e : jungleErrors) {
                    e.print(mErrorStream);
                }
                return MonkeybrainsExitCode.ERROR_BAD_JUNGLE_FILE.code();
            }
            warnings.addAll(jungleManager.getWarnings());
            // Only its existence is checked here; with -e, exportApp reads its content.
            File manifestFile = jungleManager.getManifestFile().getAbsoluteFile();
            if (!manifestFile.exists()) {
                throw new ManifestException(String.format("Manifest file '%s' does not exist.", manifestFile.getPath()));
            }

            // The type check level and the optimization configuration are resolved once and shared
            // by every device compile. When the option and the jungle conflict, a warning is added
            // to the shared list.
            Compiler2.TypeCheckLevel typeCheck = getTypeCheckLevel(cmdLine, jungleManager, warnings);
            boolean releaseBuild = cmdLine.hasOption(OPTION_RELEASE);
            Optimizer.OptimizationConfiguration optimizationConfig = getOptimizationConfig(cmdLine, jungleManager, releaseBuild, warnings);

            String privateKeyPath = cmdLine.getOptionValue(OPTION_PRIVATE_KEY);
            if (privateKeyPath == null) {
                throw new ParameterException("You must provide a private key when compiling.");
            }
            try {
                // A read failure or a non-RSA key becomes a parameter error, so the usage is
                // printed.
                mPrivateKey = KeyUtils.getPrivateKey(privateKeyPath);
            } catch (IOException | NoSuchAlgorithmException | InvalidKeySpecException ex) {
                throw new ParameterException("Invalid private key: " + ex.getMessage());
            }

            // The compiler version is parsed only when a debug log configuration exists; otherwise
            // null goes into the settings.
            Logger.LoggerConfiguration logConfig = Logger.loadDebugLogConfiguration(cmdLine, mDeviceManager, outputFile.getParentFile());
            ConnectIQVersion compilerVersion = null;
            if (logConfig != null) {
                compilerVersion = parseCompilerVersion(cmdLine);
            }

            BuildSettings settings = new BuildSettings(cmdLine, manifestFile, typeCheck, optimizationConfig, releaseBuild,
                    warnings, logConfig, compilerVersion);

            int exitCode;
            // -e builds for every device of the manifest and ignores -d; without -e, -d is
            // required.
            if (cmdLine.hasOption(OPTION_PACKAGE_APP)) {
                exitCode = exportApp(settings, outputFile);
            } else {
                String deviceId = cmdLine.getOptionValue(OPTION_DEVICE);
                if (deviceId == null) {
                    throw new ParameterException("A target device is required when compiling.");
                }
                Device device = mDeviceManager.getDevice(deviceId);
                if (device == null) {
                    // An unknown id prints its own error and returns before the BUILD FAILED line.
                    mErrorStream.println("ERROR: Provided device id '" + deviceId + "' is invalid.");
                    return MonkeybrainsExitCode.ERROR_DEVICE_NOT_FOUND.code();
                }
                // A single-device build uses the device's worldwide part number and writes
                // straight to the output file.
                exitCode = compileForDevice(settings, device, device.getWorldwidePartNumber(), outputFile);
                if (exitCode == MonkeybrainsExitCode.SUCCESS.code() && cmdLine.hasOption(OPTION_BUILD_STATS)) {
                    // The reported time runs from argument parsing to the end of the build, SDK
                    // loading included, and is printed on the error stream.
                    printBuildStats(mErrorStream, System.currentTimeMillis() - startTime, deviceId, null, outputFile);
                }
            }

            if (exitCode == MonkeybrainsExitCode.SUCCESS.code()) {
                mOutStream.println("BUILD SUCCESSFUL");
            } else {
                mErrorStream.println("BUILD FAILED");
            }
            return exitCode;
        } catch (ParseException | ParameterException ex) {
            // Argument errors print the usage as well; manifest errors print only their message.
            printException("Invalid arguments provided: " + ex.getMessage(), APP_NAME, PUBLIC_OPTIONS, mOutStream, mErrorStream);
            return MonkeybrainsExitCode.ERROR_BAD_PARAMETERS.code();
        } catch (ManifestException ex) {
            mErrorStream.println("ERROR: " + ex.getMessage());
            return MonkeybrainsExitCode.ERROR_BAD_MANIFEST_FILE.code();
        } catch (Exception ex) {
            printException("An unknown error occurred: " + ex.getMessage(), APP_NAME, PUBLIC_OPTIONS, mOutStream, mErrorStream);
            return MonkeybrainsExitCode.ERROR_GENERAL.code();
        }
    }

    /**
     * The settings every device's compile shares.
     */
    private static class BuildSettings {
        final CommandLine mCmdLine;
        final File mManifestFile;
        final Compiler2.TypeCheckLevel mTypeCheck;
        final Optimizer.OptimizationConfiguration mOptimizationConfig;
        final boolean mReleaseBuild;
        /**
         * The same warning list object is passed to every device's context.
         */
        final List<Warning> mWarnings;
        final Logger.LoggerConfiguration mLogConfig;
        final ConnectIQVersion mCompilerVersion;

        BuildSettings(CommandLine cmdLine, File manifestFile, Compiler2.TypeCheckLevel typeCheck,
                Optimizer.OptimizationConfiguration optimizationConfig, boolean releaseBuild, List<Warning> warnings,
                Logger.LoggerConfiguration logConfig, ConnectIQVersion compilerVersion) {
            mCmdLine = cmdLine;
            mManifestFile = manifestFile;
            mTypeCheck = typeCheck;
            mOptimizationConfig = optimizationConfig;
            mReleaseBuild = releaseBuild;
            mWarnings = warnings;
            mLogConfig = logConfig;
            mCompilerVersion = compilerVersion;
        }
    }

    private int compileForDevice(BuildSettings settings, Device device, String partNumber, File outputFile) throws IOException {
        CommandLine cmdLine = settings.mCmdLine;
        // A new JungleManager per device, built from the same jungle files that run checked.
        JungleManager jungleManager = new JungleManager(mDeviceManager, mJungleFiles);
        // Unit-test builds use test type APP, otherwise NONE. Styles are generated unless
        // --no-gen-styles is given; the remaining flags copy their options.
        MonkeybrainsContext ctx = new MonkeybrainsContext(mApiDb, mApiDebugXml, mApiMir, mDeviceManager,
                mPermissionManager, jungleManager, null, settings.mManifestFile.getAbsolutePath(),
                outputFile.getAbsolutePath(), mPrivateKey, settings.mTypeCheck, settings.mOptimizationConfig, device,
                partNumber, null, settings.mWarnings, settings.mReleaseBuild,
                cmdLine.hasOption(OPTION_UNIT_TEST) ? Compiler2.TestType.APP : Compiler2.TestType.NONE,
                !cmdLine.hasOption(OPTION_NO_GEN_STYLES), cmdLine.hasOption(OPTION_DISABLE_V2_OPCODES),
                cmdLine.hasOption(OPTION_PROFILE), cmdLine.hasOption(OPTION_DEBUG_INFO),
                cmdLine.hasOption(OPTION_BUILD_WARNINGS), cmdLine.hasOption(OPTION_WARN_SYMBOL_INVALID),
                settings.mLogConfig, settings.mCompilerVersion);
        // Creates the output's parent folder before the compiler writes into it.
        FileUtils.forceMkdirParent(outputFile);
        return compile(new Compiler2(ctx, null), APP_NAME, PUBLIC_OPTIONS, mOutStream, mErrorStream);
    }

    /**
     * Compiles the app for every part number of every real device of the manifest into a
     * temporary folder, then packages the programs with a product manifest, whose products carry
     * their programs' signatures, into the .iq file.
     */
    private int exportApp(BuildSettings settings, File outputFile) throws Exception {
        AppManifestFile appManifest;
        // The manifest is read against the loaded permissions and devices, and its stream is
        // closed before any compile starts.
        try (InputStream manifestStream = FileUtils.openInputStream(settings.mManifestFile)) {
            appManifest = (AppManifestFile) new AppManifestReader(manifestStream, mPermissionManager,
                    mDeviceManager.getDevices()).read();
        }

        // Programs, their side files and the product manifest are built in this folder and deleted
        // when the JVM exits; only the .iq is written to the output folder.
        File tempDir = Files.createTempDirectory("monkeyc-export").toFile();
        recursiveDeleteOnExit(tempDir);
        List<IqPackager.AppFiles> appFiles = new ArrayList<IqPackager.AppFiles>();
        List<Product> products = new ArrayList<Product>();
        // Device ids and part numbers are walked in sorted order, so programs and products are
        // listed in matching, repeatable order.
        for (String deviceId : new TreeSet<String>(appManifest.getDeviceIds())) {
            Device device = mDeviceManager.getDevice(deviceId);
            // Ids the device manager does not know, and devices the packager does not count as
            // real, are skipped without a message.
            if (device == null || !IqPackager.isRealDevice(device)) {
                continue;
            }
            for (String partNumber : new TreeSet<String>(device.getPartNumbers().keySet())) {
                File prgFile = new File(tempDir, partNumber + ".prg");
                int exitCode = compileForDevice(settings, device, partNumber, prgFile);
                // The first failing compile ends the export with its code, and nothing is
                // packaged.
                if (exitCode != MonkeybrainsExitCode.SUCCESS.code()) {
                    return exitCode;
                }
                // A side JSON file is passed only when the compile wrote it, and null otherwise;
                // the debug XML path is always passed, and the icon set is empty.
                appFiles.add(new IqPackager.AppFiles(prgFile.getAbsolutePath(), prgFile.getAbsolutePath() + ".debug.xml",
                        existing(determineDefaultJsonFilepath(prgFile.getAbsolutePath(), JsonType.SETTINGS)),
                        existing(determineDefaultJsonFilepath(prgFile.getAbsolutePath(), JsonType.FIT_CONTRIBUTIONS)),
                        existing(determineDefaultJsonFilepath(prgFile.getAbsolutePath(), JsonType.COMPLICATIONS)),
                        new HashSet<String>()));
                // The signatures are read back from the signed program, so each product carries
                // those of its own program.
                DeveloperSignature signature = ExecutableUtils.getDeveloperSignatureFromPrg(prgFile);
                products.add(new Product(partNumber, null, deviceId, device.getLanguagesForPartNumber(partNumber),
                        device.getMinFirmwareForPartNumber(partNumber), signature.getSignatureBytes(),
                        signature.getSignature2Bytes(), device.getConnectIQVersion(partNumber)));
            }
        }
        // Reached when no device of the manifest is both known and real.
        if (appFiles.isEmpty()) {
            mErrorStream.println("ERROR: The manifest names no device that can be exported.");
            return MonkeybrainsExitCode.ERROR_DEVICE_NOT_FOUND.code();
        }

        File productManifest = new File(tempDir, "manifest.xml");
        // The product manifest copies the app manifest's fields and adds the collected products.
        new ProductManifestWriter(FileUtils.openOutputStream(productManifest)).save(toProductManifest(appManifest, products));

        // out/app.iq gives package name app; the package is written to the output file's folder.
        String name = outputFile.getName().endsWith(".iq") ? outputFile.getName().substring(0, outputFile.getName().length() - 3)
                : outputFile.getName();
        FileUtils.forceMkdirParent(outputFile);
        List<String> packageWarnings = IqPackager.packageApp(name, outputFile.getParentFile().getAbsolutePath(),
                productManifest.getAbsolutePath(), appFiles.toArray(new IqPackager.AppFiles[appFiles.size()]),
                mApiDb.getVersion().toString(), mPrivateKey, mDeviceManager);
        // Packaging warnings are printed only with -w.
        if (settings.mCmdLine.hasOption(OPTION_BUILD_WARNINGS)) {
            for (String warning : packageWarnings) {
                mErrorStream.println(warning);
            }
        }
        return MonkeybrainsExitCode.SUCCESS.code();
    }

    private static String existing(String path) {
        // Returns null for a file the compile did not write.
        return new File(path).exists() ? path : null;
    }

    private static ProductManifestFile toProductManifest(AppManifestFile app, List<Product> products) throws ManifestException {
        ProductManifestFile manifest = new ProductManifestFile();
        manifest.setManifestVersion(app.getManifestVersion());
        manifest.setId(app.getId());
        manifest.setApplicationType(app.getApplicationType());
        manifest.setEntryClass(app.getEntryClass());
        manifest.setAppName(app.getAppName());
        manifest.setLauncherIcon(app.getLauncherIcon());
        manifest.setAuthentication(app.getAuthentication());
        manifest.setMinSdkVersion(app.getMinSdkVersion(null));
        manifest.setUseMinApiLevel(app.getUseMinApiLevel());
        manifest.setVersion(app.getVersion());
        manifest.setPermissionIds(app.getPermissionIds());
        manifest.setSupportedLanguages(app.getSupportedLanguages());
        manifest.setBarrelDependencies(app.getBarrelDependencies());
        manifest.setAppTrialModeConfig(app.getAppTrialConfiguration());
        // Every manifest device id is kept, skipped ones included, while the products list only
        // the part numbers that were compiled.
        manifest.setDeviceIds(app.getDeviceIds());
        manifest.setProducts(products);
        return manifest;
    }

    private Compiler2.TypeCheckLevel getTypeCheckLevel(CommandLine cmdLine, JungleManager jungleManager, List<Warning> warnings) {
        Compiler2.TypeCheckLevel typeCheckInJungle = jungleManager.getTypeCheckLevel();
        // OFF when neither the option nor the jungle sets a level.
        Compiler2.TypeCheckLevel typeCheck = Compiler2.TypeCheckLevel.OFF;
        if (cmdLine.hasOption(OPTION_TYPE_CHECK)) {
            // A number that maps to INVALID is rejected with a parameter error.
            typeCheck = Compiler2.TypeCheckLevel.valueOf(Integer.parseInt(cmdLine.getOptionValue(OPTION_TYPE_CHECK)));
            if (typeCheck == Compiler2.TypeCheckLevel.INVALID) {
                throw new ParameterException("Please provide a valid Type Checker strictness level.");
            }
            // Warns only when the jungle sets a different level; the option wins either way.
            if (typeCheckInJungle != Compiler2.TypeCheckLevel.INVALID && typeCheckInJungle != typeCheck) {
                warnings.add(new Warning("The type check level is specified both at the command line and in a Jungle file. "
                        + "The Jungle file specification will be ignored."));
            }
        } else if (typeCheckInJungle != Compiler2.TypeCheckLevel.INVALID) {
            typeCheck = typeCheckInJungle;
        }
        return typeCheck;
    }

    private Optimizer.OptimizationConfiguration getOptimizationConfig(CommandLine cmdLine, JungleManager jungleManager,
            boolean releaseBuild, List<Warning> warnings) {
        Optimizer.OptimizationConfiguration optConfigInJungle = jungleManager.getOptimizationConfig();
        Optimizer.OptimizationConfiguration optimizationConfig;
        // Precedence: the option, then the jungle, then the release default when -r is given, else
        // the debug default.
        if (cmdLine.hasOption(OPTION_OPTIMIZATION)) {
            optimizationConfig = Optimizer.parseConfiguration(cmdLine.getOptionValue(OPTION_OPTIMIZATION));
            if (optConfigInJungle != null) {
                warnings.add(new Warning("The optimization level is specified both at the command line and in a "
                        + "Jungle file. The Jungle file specification will be ignored."));
            }
        } else if (optConfigInJungle != null) {
            optimizationConfig = optConfigInJungle;
        } else if (releaseBuild) {
            optimizationConfig = Optimizer.DEFAULT_RELEASE_OPTIMIZATION_CONFIG;
        } else {
            optimizationConfig = Optimizer.DEFAULT_DEBUG_OPTIMIZATION_CONFIG;
        }
        // The flag is set on whichever configuration object was chosen, so it applies whatever the
        // source of the configuration.
        optimizationConfig.setDisableApiHasCheckRemoval(cmdLine.hasOption(OPTION_DISABLE_API_HAS_CHECK_REMOVAL));
        return optimizationConfig;
    }

    /**
     * --compiler-info-xml wins over the SDK's compilerInfo.xml, which wins over the bundled one.
     */
    private ConnectIQVersion parseCompilerVersion(CommandLine cmdLine) {
        File compilerInfoXmlFile = null;
        if (cmdLine.hasOption(OPTION_COMPILER_INFO_XML)) {
            compilerInfoXmlFile = new File(cmdLine.getOptionValue(OPTION_COMPILER_INFO_XML));
        } else if (getSdkPath() != null && new File(getSdkPath(), "compilerInfo.xml").exists()) {
            compilerInfoXmlFile = new File(getSdkPath(), "compilerInfo.xml");
        }
        ConnectIQVersion version = null;
        // The bundled resource is always opened; when a file replaces it, loadSupplementaryFile
        // closes it, and try-with-resources closes whichever stream is returned.
        try (InputStream compilerInfoXml = loadSupplementaryFile(compilerInfoXmlFile, Monkeybrains.class.getResourceAsStream("compilerInfo.xml"))) {
            version = CompilerInfo.getInstance(compilerInfoXml).getVersion();
        } catch (Exception ex) {
            // Any failure while opening or reading the file is reported as a parameter error
            // naming compilerInfo.xml.
            throw new ParameterException("Unable to load compilerInfo.xml: " + ex.getMessage());
        }
        if (version == null) {
            throw new ParameterException("Unable to load compiler version.");
        }
        return version;
    }

    /**
     * Each of api.db, api.debug.xml, api.mir and projectInfo.xml comes from its option if given,
     * otherwise from the SDK's bin folder.
     */
    private void loadSupplementarySdkFiles(CommandLine cmdLine) {
        File apiDbFile = sdkFile(cmdLine, OPTION_API_DB, "api.db");
        // The stream is closed as soon as the ApiDb constructor returns.
        try (InputStream apiDbIs = FileUtils.openInputStream(apiDbFile)) {
            mApiDb = new ApiDb(apiDbIs);
        } catch (Exception ex) {
            throw new ParameterException("Unable to load api.db: " + ex.getMessage());
        }

        File apiDebugXmlFile = sdkFile(cmdLine, OPTION_IMPORT_DBG, "api.debug.xml");
        try {
            mApiDebugXml = new DebugXmlReader().readDebugXml(apiDebugXmlFile);
        } catch (Exception ex) {
            throw new ParameterException("Unable to load api.debug.xml: " + ex.getMessage());
        }

        // api.mir is only checked for existence here; the compiler reads it.
        mApiMir = sdkFile(cmdLine, OPTION_API_MIR, "api.mir");

        File projectInfoXmlFile = sdkFile(cmdLine, OPTION_PROJECT_INFO_XML, "projectInfo.xml");
        // Retiring first makes instance() parse this run's file instead of returning one cached by
        // an earlier run in the same process.
        PermissionManager.retireInstance();
        try (InputStream projectInfoXml = FileUtils.openInputStream(projectInfoXmlFile)) {
            mPermissionManager = PermissionManager.instance(projectInfoXml);
        } catch (Exception ex) {
            throw new ParameterException("Unable to load projectInfo.xml: " + ex.getMessage());
        }
    }

    private File sdkFile(CommandLine cmdLine, char option, String name) {
        File file = null;
        // An option path beats the SDK path. With neither, or with a path that does not exist, a
        // parameter error names the file.
        if (cmdLine.hasOption(option)) {
            file = new File(cmdLine.getOptionValue(option));
        } else if (getSdkPath() != null) {
            file = new File(getSdkPath(), name);
        }
        if (file == null) {
            throw new ParameterException("Unable to load " + name + ".");
        }
        if (!file.exists()) {
            throw new ParameterException("Unable to load " + name + ": " + file.getAbsolutePath());
        }
        return file;
    }

    private void loadDeviceManager(CommandLine cmdLine) {
        // Stays null unless the internal override option is given, and null selects the default
        // devices folder.
        mDevicesJsonFolder = null;
        if (cmdLine.hasOption(OPTION_OVERRIDE_DEVICES_JSON)) {
            mDevicesJsonFolder = new File(cmdLine.getOptionValue(OPTION_OVERRIDE_DEVICES_JSON));
        }
        try {
            mDeviceManager = loadDeviceManager(mDevicesJsonFolder);
        } catch (IOException | DeviceException ex) {
            throw new ParameterException("Unable to load devices: " + ex.getMessage());
        }
    }
}
