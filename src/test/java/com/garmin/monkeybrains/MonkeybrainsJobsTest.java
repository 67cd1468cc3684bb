/*
 * Runs the SDK command-line jobs end to end against an SDK laid out once in a class-wide temporary
 * folder. buildSdk copies device and compiler files, writes symbols.db, points the SDK system
 * property at the folder, runs apibuild into bin and creates an RSA developer key; restoreSdk puts
 * the property back. Each test copies an example project, often edits its sources, resources or
 * manifest, and runs a job through run. run points the shared sOut and sErr streams at a buffer
 * before calling the job's lambda, which reads them only then. Results are checked through exit
 * codes, printed text, generated .mcgen files, PRG read-back, package contents and signature
 * verification.
 */
package com.garmin.monkeybrains;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.garmin.connectiq.common.debug.ApiDb;
import com.garmin.connectiq.common.debug.DebugXml;
import com.garmin.connectiq.common.debug.DebugXmlReader;
import com.garmin.connectiq.common.prgreader.PrgReader;
import com.garmin.connectiq.common.signing.VerifyingUtils;
import com.garmin.monkeybrains.compiler2.vmcodegen.proto.SimulatedDevice;
import com.garmin.monkeybrains.jungle.DefaultJungleGenerator;
import com.garmin.monkeybrains.prgupdater.PrgUpdater;
import com.garmin.monkeybrains.prgupdater.PrgUpdaterConfiguration;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The SDK jobs run as their users run them, on the stand-in SDK (stubs/sdk) and the example
 * projects: apibuild lays out the SDK's API files, then monkeyc builds and exports an app,
 * barrelbuild and barreltest build a barrel, and DefaultJungleGenerator writes default.jungle.
 */
public class MonkeybrainsJobsTest {

    /**
     * A class rule keeps one folder for all tests, so the SDK and key are built only once.
     */
    @ClassRule
    public static TemporaryFolder sTemp = new TemporaryFolder();

    private static File sSdk;
    private static File sKey;
    private static PublicKey sPublicKey;
    /**
     * Holds the SDK property's value from before the class, or null if it was unset.
     */
    private static String sPreviousSdk;

    /** Lays out the SDK as stubs/sdk/make-sdk.sh does; apibuild writes its API files. */
    @BeforeClass
    public static void buildSdk() throws Exception {
        sSdk = sTemp.newFolder("sdk");
        File bin = new File(sSdk, "bin");
        FileUtils.copyDirectory(new File("stubs/sdk/devices"), new File(sSdk, "devices"));
        // Both resources are copied flat into bin, so manifest/projectInfo.xml lands as
        // bin/projectInfo.xml.
        for (String resource : new String[] { "compilerInfo.xml", "manifest/projectInfo.xml" }) {
            try (InputStream in = Monkeybrains.class.getResourceAsStream(resource)) {
                FileUtils.copyInputStreamToFile(in, new File(bin, new File(resource).getName()));
            }
        }
        // Written before apibuild, which reads it through -s.
        File symbols = new File(sSdk, "symbols.db");
        FileUtils.writeStringToFile(symbols, "globals 8388609 1.0.0 p\n<valyrian> 8388610 1.0.0 p\n<eng> 8388611 1.0.0 p\n<deu> 8388612 1.0.0 p\n"
                + "Strings 8388770 1.0.0 p\nDrawables 8388771 1.0.0 p\nFonts 8388772 1.0.0 p\nJsonData 8390088 1.0.0 p\nBarrels 8390444 1.0.0 p\n",
                StandardCharsets.UTF_8);
        // setProperty returns the earlier value, which restoreSdk puts back.
        sPreviousSdk = System.setProperty(Monkeybrains.SDK_PROPERTY, sSdk.getPath());

        String[] out = new String[1];
        String[] apiBuild = { "-s", symbols.getPath(), "-y", "stubs/sdk/api/version.txt", "-o", bin.getPath(), "-k", "-l",
                "1", "-i", "stubs/sdk/api/Toybox.mc" };
        // This run produces the api.db, api.mir and api.debug.xml in bin that every monkeyc build
        // and the first test read.
        assertEquals(0, run(out, () -> ApiBuildEntry.simpleMain(apiBuild, sOut, sErr)));
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // A 4096-bit key is slow to generate, which is a reason to make it once for the class.
        generator.initialize(4096);
        KeyPair keys = generator.generateKeyPair();
        sKey = sTemp.newFile("developer_key.der");
        // getEncoded gives the private key as PKCS#8 DER, the file passed to each job with -y.
        Files.write(sKey.toPath(), keys.getPrivate().getEncoded());
        // The public half is kept so exported packages can be verified.
        sPublicKey = keys.getPublic();
    }

    @AfterClass
    public static void restoreSdk() {
        // Clearing rather than setting null keeps the system property unset for later test
        // classes, as it was before.
        if (sPreviousSdk == null) {
            System.clearProperty(Monkeybrains.SDK_PROPERTY);
        } else {
            System.setProperty(Monkeybrains.SDK_PROPERTY, sPreviousSdk);
        }
    }

    /**
     * Set by run just before each job and read by the job's lambda when it runs; a value read any
     * earlier would be the previous job's stream.
     */
    private static PrintStream sOut;
    private static PrintStream sErr;

    private interface Job {
        /**
         * A job returns the exit code the entry point gives, and may throw.
         */
        int run() throws Exception;
    }

    /** Runs a job and keeps what it printed in output[0]. */
    private static int run(String[] output, Job job) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        sOut = new PrintStream(bytes, true);
        // Both streams share one buffer, so errors and messages stay in the order printed.
        sErr = sOut;
        int code = job.run();
        // output[0] is set only if the job returns; if it throws, the array keeps its earlier
        // text.
        output[0] = bytes.toString();
        return code;
    }

    private static File project(String path) throws Exception {
        // Each call copies the project into a fresh folder, so edits and bin output never touch
        // the examples or other tests.
        File copy = sTemp.newFolder();
        FileUtils.copyDirectory(new File(path), copy);
        return copy;
    }

    /** Builds a project's monkey.jungle for the stand-in device into prg, as monkeyc does, with further options. */
    private static int monkeyc(String[] output, File project, File prg, String... options) throws Exception {
        String[] args = { "-f", new File(project, "monkey.jungle").getPath(), "-d", "standin", "-y", sKey.getPath(), "-o", prg.getPath() };
        // copyOf pads the fixed arguments with nulls, which the arraycopy then fills with the
        // extra options.
        String[] all = Arrays.copyOf(args, args.length + options.length);
        System.arraycopy(options, 0, all, args.length, options.length);
        return run(output, () -> Monkeybrains.simpleMain(all, sOut, sErr));
    }

    @Test
    public void apiBuildWritesTheApiFilesAndReportsASyntaxError() throws Exception {
        String[] out = new String[1];
        File bin = new File(sSdk, "bin");
        // These checks read what buildSdk's apibuild run left in bin.
        assertTrue(FileUtils.readFileToString(new File(bin, "api.db"), StandardCharsets.UTF_8).contains("\nAppBase "));
        assertTrue(new File(bin, "api.mir").exists());
        DebugXml apiDebugXml = new DebugXmlReader().readDebugXml(new File(bin, "api.debug.xml"));
        assertNotNull(apiDebugXml.getSymbolTable().getSymbolNameToSymbolTable().get("println"));

        // With its simulator options, on the configuration in examples/apibuild, it writes each
        // device's simulator API file.
        File sim = sTemp.newFolder();
        File simSymbols = new File(sim, "symbols.db");
        FileUtils.copyFile(new File(sSdk, "symbols.db"), simSymbols);
        // It writes into its own folder with a copy of symbols.db, so the shared SDK's files are
        // not changed.
        assertEquals(0, run(out, () -> ApiBuildEntry.simpleMain(new String[] { "-s", simSymbols.getPath(), "-y",
                "stubs/sdk/api/version.txt", "-o", sim.getPath(), "-l", "1", "-m", "examples/apibuild/excludes.map", "-c",
                "examples/apibuild/configs", "-t", "examples/apibuild/tvm.cobra.xml", "-e",
                new File(sim, "device-binary.db").getPath(), "-u", new File(sSdk, "devices").getPath(), "-b",
                "stubs/sdk/api/Toybox.mc" }, sOut, sErr)));
        SimulatedDevice.Device device = SimulatedDevice.Device.parseFrom(Files.readAllBytes(new File(sim, "standin.bin").toPath()));
        // The device file is a protobuf message; its second value is expected to come out as 4096
        // from the configuration.
        assertEquals(4096, device.getCobraValues(1).getIntegerValue());
        assertTrue(new File(sim, "standin.api.debug.xml").exists());

        File broken = sTemp.newFile("Broken.mc");
        FileUtils.writeStringToFile(broken, "module Broken {\n    function f( {\n}\n", StandardCharsets.UTF_8);
        // An empty new file serves as the symbols database for the failing run.
        File symbols = sTemp.newFile("broken.db");
        assertEquals(1, run(out, () -> ApiBuildEntry.simpleMain(new String[] { "-s", symbols.getPath(), "-y",
                "stubs/sdk/api/version.txt", "-o", sTemp.newFolder().getPath(), "-k", broken.getPath() }, sOut, sErr)));
        assertTrue(out[0], out[0].contains("Broken.mc:2,16: missing ')'"));
    }

    @Test
    public void monkeycBuildsAnAppAndReportsErrors() throws Exception {
        File app = project("examples/monkeyc/app");
        File prg = new File(app, "bin/App.prg");
        String[] out = new String[1];
        // With no extra options this is the plain build at the default type-check level.
        assertEquals(0, monkeyc(out, app, prg));
        assertTrue(out[0], out[0].contains("BUILD SUCCESSFUL"));
        // The debug information is written beside the program as its path plus ".debug.xml".
        DebugXml debugXml = new DebugXmlReader().readDebugXml(new File(prg.getPath() + ".debug.xml"));
        // Line 30 of App.mc is the body of the loop in onUpdate.
        assertNotNull(debugXml.getPcToLineNumberTable().get(new File(app, "source/App.mc"), 30));
        assertTrue(prg.length() > 0);

        File bad = project("examples/monkeyc/badapp");
        // "-l 3" raises the type-check level, so the type checker's exit code and message are
        // expected.
        assertEquals(MonkeybrainsExitCode.ERROR_TYPE_CHECKER.code(), monkeyc(out, bad, new File(bad, "bin/Bad.prg"), "-l", "3"));
        assertTrue(out[0], out[0].contains("App.mc:6,4: Object of type '$.Toybox.Lang.String' does not match return type"));

        // A jungle path that does not exist gives the bad-parameters code instead of a build
        // failure.
        assertEquals(MonkeybrainsExitCode.ERROR_BAD_PARAMETERS.code(), run(out, () -> Monkeybrains.simpleMain(new String[] {
                "-f", new File(app, "missing.jungle").getPath(), "-d", "standin", "-y", sKey.getPath(), "-o",
                prg.getPath() }, sOut, sErr)));
        assertTrue(out[0], out[0].contains("Provided jungle file doesn't exist"));
    }

    @Test
    public void monkeycReadsADeviceWhosePartNumberHasAnotherKey() throws Exception {
        File sdk = sTemp.newFolder();
        // The whole SDK is copied, so editing the device file leaves the shared SDK unchanged for
        // other tests.
        FileUtils.copyDirectory(sSdk, sdk);
        File device = new File(sdk, "devices/standin/compiler.json");
        // An extra "region" key is inserted before each "number" key of the device's part number
        // entry.
        FileUtils.writeStringToFile(device, FileUtils.readFileToString(device, StandardCharsets.UTF_8)
                .replace("\"number\":", "\"region\": \"ww\", \"number\":"), StandardCharsets.UTF_8);
        System.setProperty(Monkeybrains.SDK_PROPERTY, sdk.getPath());
        try {
            File app = project("examples/monkeyc/app");
            String[] out = new String[1];
            int code = monkeyc(out, app, new File(app, "bin/App.prg"));
            assertEquals(out[0], 0, code);
        } finally {
            // This resets to this class's SDK, not sPreviousSdk, because the remaining tests still
            // need it.
            System.setProperty(Monkeybrains.SDK_PROPERTY, sSdk.getPath());
        }
    }

    /** A string in the source keeps its UTF-8 bytes in the program where the platform charset is ASCII. */
    @Test
    public void monkeycKeepsANonAsciiStringOnAnAsciiPlatform() throws Exception {
        File app = project("examples/monkeyc/app");
        File source = new File(app, "source/App.mc");
        // Adds a println of "café" right after dc.clear() in the example's source.
        FileUtils.writeStringToFile(source, FileUtils.readFileToString(source, StandardCharsets.UTF_8)
                .replace("dc.clear();", "dc.clear();\n        System.println(\"caf\u00e9\");"), StandardCharsets.UTF_8);
        File prg = new File(app, "bin/App.prg");
        // A separate JVM is used so its file.encoding is ASCII from start-up; it gets the same
        // class path and SDK property, and all its output goes to out.txt.
        Process monkeyc = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Dfile.encoding=US-ASCII",
                "-D" + Monkeybrains.SDK_PROPERTY + "=" + sSdk.getPath(), "-cp", System.getProperty("java.class.path"),
                Monkeybrains.class.getName(), "-f", new File(app, "monkey.jungle").getPath(), "-d", "standin", "-y",
                sKey.getPath(), "-o", prg.getPath()).redirectErrorStream(true).redirectOutput(new File(app, "out.txt")).start();
        assertEquals(0, monkeyc.waitFor());
        // ISO-8859-1 maps each byte to one char, so a byte sequence can be found with
        // String.contains.
        String bytes = new String(Files.readAllBytes(prg.toPath()), StandardCharsets.ISO_8859_1);
        // The expected bytes are "café" in UTF-8 followed by a zero byte.
        assertTrue(bytes.contains(new String("caf\u00e9\0".getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1)));
    }

    /**
     * A watch face whose resources declare styles, data fields and colours compiles, and the PRG
     * reader, with the debug information the debugger merges, reads back and prints each section.
     */
    @Test
    public void monkeycBuildsAWatchFaceThatPrgReaderReadsBack() throws Exception {
        File face = project("examples/monkeyc/watchface");
        File prg = new File(face, "bin/Face.prg");
        String[] out = new String[1];
        assertEquals(0, monkeyc(out, face, prg));

        String printed = readBack(prg);
        for (String section : new String[] { "HEADER", "ENTRY POINTS", "DATA", "CODE", "LINKTABLE", "LINENUM", "RESOURCES",
                "SYMBOLS", "DEVELOPER SIGNATURE", "DEBUG" }) {
            // Each section header must start the text or follow the END line of the section before
            // it.
            assertTrue(section, printed.startsWith(section + "\n") || printed.contains("\nEND\n" + section + "\n"));
        }
        // Default index null and Allow any false are expected for data colors, which the face's
        // resources leave unset.
        assertTrue(printed, printed.contains("\nWATCHFACECONFIG\n  STYLES\n    Default index: 1\n"
                + "    STYLE\n      Identifier: 0\n      Label: Day\n    END\n    STYLE\n      Identifier: 1\n      Label: Night\n    END\n  END\n"
                + "  DATA\n    COMPLICATION TYPES\n      Identifier: 3\n      Default index: 1\n      Allow any: false\n      Types: \n"
                + "        Toybox.Complications.COMPLICATION_TYPE_BATTERY\n        Toybox.Complications.COMPLICATION_TYPE_STEPS\n    END\n"
                + "    COMPLICATION TYPES\n      Identifier: 4\n      Default index: 0\n      Allow any: true\n    END\n  END\n"
                + "  ACCENT COLORS\n    Default index: 1\n    Allow any: false\n"
                + "    COLOR\n      RGB value: 16711680\n      Label: Red\n    END\n    COLOR\n      RGB value: 65408\n      Label: null\n    END\n  END\n"
                + "  DATA COLORS\n    Default index: null\n    Allow any: false\n  END\nEND\n"));
    }

    /** What the PRG reader prints, with the debug information the debugger merges. */
    private static String readBack(File prg) throws Exception {
        File bin = new File(sSdk, "bin");
        DebugXml debugXml = new DebugXmlReader().readDebugXml(new File(prg.getPath() + ".debug.xml"));
        // Merging the API's debug information and api.db lets resolve name SDK symbols as well as
        // the app's own.
        debugXml.merge(new DebugXmlReader().readDebugXml(new File(bin, "api.debug.xml")));
        try (InputStream apiDb = new FileInputStream(new File(bin, "api.db"))) {
            debugXml.mergeApiDB(new ApiDb(apiDb));
        }
        PrgReader reader = new PrgReader(new DataInputStream(new FileInputStream(prg)), debugXml);
        // Every section type is parsed before resolve.
        reader.parse(Arrays.asList(PrgReader.PrgSectionType.values()));
        reader.resolve();
        StringWriter text = new StringWriter();
        reader.write(new PrintWriter(text, true));
        // PrintWriter ends lines with the platform separator; normalising to \n lets the
        // assertions match on any platform.
        return text.toString().replace("\r\n", "\n");
    }

    /** With -t, the generated test table lists each (:test) function once. */
    @Test
    public void monkeycListsEachUnitTestOnce() throws Exception {
        File app = project("examples/monkeyc/app");
        // Two tests are added in a new source file, each marked (:test).
        FileUtils.writeStringToFile(new File(app, "source/Tests.mc"), "(:test)\nfunction testOne(logger) {\n    return true;\n}\n"
                + "(:test)\nfunction testTwo(logger) {\n    return true;\n}\n", StandardCharsets.UTF_8);
        String[] out = new String[1];
        int code = monkeyc(out, app, new File(app, "bin/Test.prg"), "-t");
        assertEquals(out[0], 0, code);
        // The generated file sits under bin/gen in the product's folder, the same path the layout
        // test reads Rez.mcgen from.
        String tests = FileUtils.readFileToString(new File(app, "bin/gen/006-B9990-00/source/UnitTests.mcgen"), StandardCharsets.UTF_8);
        // An array of 2 means one slot per test; a test listed twice would make it larger.
        assertTrue(tests, tests.contains("idToName = new [2];"));
    }

    /** An app asking for permissions and publishing a complication: both sections read back. */
    @Test
    public void monkeycBuildsPermissionsAndComplicationsThatReadBack() throws Exception {
        File app = project("examples/monkeyc/app");
        File manifest = new File(app, "manifest.xml");
        // The manifest's empty permissions element is replaced by two requested permissions.
        FileUtils.writeStringToFile(manifest, FileUtils.readFileToString(manifest, StandardCharsets.UTF_8).replace("<iq:permissions/>",
                "<iq:permissions><iq:uses-permission id=\"Positioning\"/><iq:uses-permission id=\"ComplicationPublisher\"/></iq:permissions>"),
                StandardCharsets.UTF_8);
        // The complication's icon and long label refer to a bitmap and a string declared in the
        // same file.
        FileUtils.writeStringToFile(new File(app, "resources/complications.xml"), "<resources>\n"
                + "<strings><string id=\"Level\">Level</string></strings>\n"
                + "<drawables><bitmap id=\"LevelIcon\" filename=\"drawables/launcher_icon.png\"/></drawables>\n"
                + "<complications><complication id=\"1\" access=\"private\" icon=\"@Drawables.LevelIcon\" longLabel=\"@Strings.Level\"/></complications>\n"
                + "</resources>\n", StandardCharsets.UTF_8);
        File prg = new File(app, "bin/App.prg");
        String[] out = new String[1];
        int code = monkeyc(out, app, prg);
        assertEquals(out[0], 0, code);
        String printed = readBack(prg);
        // Permissions read back with the Toybox_ prefix, in manifest order.
        assertTrue(printed, printed.contains("\nPERMISSIONS\n  Toybox_Position\n  Toybox_ComplicationPublisher\nEND\n"));
        assertTrue(printed, printed.contains("\nCOMPLICATIONS\n  COMPLICATION\n    Identifier: 1\n    Access: private\n"));
    }

    /** On a local that is always null, "!= null" is never true: only the else path is type checked. */
    @Test
    public void monkeycTypeChecksOnlyTheReachablePathOfANullCheck() throws Exception {
        File app = project("examples/monkeyc/app");
        // The final true appends the function to App.mc, keeping the example's own code.
        FileUtils.writeStringToFile(new File(app, "source/App.mc"), "function countUp() {\n    var x = null;\n    if (x != null) {\n"
                + "        x = x + 1;\n    } else {\n        x = 2;\n    }\n    return x + 1;\n}\n", StandardCharsets.UTF_8, true);
        String[] out = new String[1];
        // Level 2 type checks the branches; the test passes only if "x + 1" on the never-taken
        // path is not reported.
        int code = monkeyc(out, app, new File(app, "bin/App.prg"), "-l", "2");
        assertEquals(out[0], 0, code);
    }

    /** A typedef reaching another typedef by two paths, with no cycle, passes the type check. */
    @Test
    public void monkeycTypeChecksATypedefReachedByTwoPaths() throws Exception {
        File app = project("examples/monkeyc/app");
        // Either reaches Shared directly and also through Pair, which is two paths with no cycle.
        FileUtils.writeStringToFile(new File(app, "source/App.mc"), "typedef Shared as Toybox.Lang.Number or Toybox.Lang.Float;\n"
                + "typedef Pair as Shared or Toybox.Lang.String;\ntypedef Either as Pair or Shared;\n", StandardCharsets.UTF_8, true);
        String[] out = new String[1];
        int code = monkeyc(out, app, new File(app, "bin/App.prg"), "-l", "1");
        assertEquals(out[0], 0, code);
    }

    /** A dictionary whose second key is surely of the wrong type fails, though its first key may match. */
    @Test
    public void monkeycRejectsADictionaryWithOneKeyOfTheWrongType() throws Exception {
        File app = project("examples/monkeyc/app");
        FileUtils.writeStringToFile(new File(app, "source/App.mc"), "function anyValue() {\n    return 1;\n}\n"
                + "function pair() as { :a as Toybox.Lang.Number, :b as Toybox.Lang.Number } {\n"
                + "    return { :a => anyValue(), :b => \"two\" };\n}\n", StandardCharsets.UTF_8, true);
        String[] out = new String[1];
        int code = monkeyc(out, app, new File(app, "bin/App.prg"), "-l", "2");
        // The exit code is the type checker's, not success.
        assertEquals(out[0], MonkeybrainsExitCode.ERROR_TYPE_CHECKER.code(), code);
    }

    /** A style whose value is an API constant passes the type check. */
    @Test
    public void monkeycBuildsAStyleWithAnApiConstant() throws Exception {
        File styled = project("examples/monkeyc/styled");
        // Appended to the project's existing style sheet.
        FileUtils.writeStringToFile(new File(styled, "styles/styles.mss"), "heading {\n    color: Graphics.COLOR_RED;\n}\n",
                StandardCharsets.UTF_8, true);
        String[] out = new String[1];
        int code = monkeyc(out, styled, new File(styled, "bin/Styled.prg"));
        assertEquals(out[0], 0, code);
    }

    /**
     * A layout drawable placed and sized by percent and fill params, and a circle at the right and
     * bottom of a list nested inside a drawable list, fill colour the same as its unset border's.
     */
    @Test
    public void monkeycBuildsTheDrawingCodeOfLayoutsAndDrawableLists() throws Exception {
        File app = project("examples/monkeyc/app");
        // The inner list sits at x 50, y 40 and is 100 by 100; its circle is placed at "right" and
        // "bottom" with radius 5.
        FileUtils.writeStringToFile(new File(app, "resources/shapes.xml"), "<resources>\n"
                + "<layouts><layout id=\"Main\"><drawable class=\"Box\"><param name=\"locX\">25%</param>"
                + "<param name=\"width\">fill</param></drawable></layout></layouts>\n"
                + "<drawables><drawable-list id=\"Dial\"><drawable-list id=\"Inner\" x=\"50\" y=\"40\" width=\"100\" height=\"100\">"
                + "<shape type=\"circle\" x=\"right\" y=\"bottom\" radius=\"5\" color=\"Graphics.COLOR_BLUE\" border_color=\"Graphics.COLOR_BLUE\"/>"
                + "</drawable-list></drawable-list></drawables>\n</resources>\n", StandardCharsets.UTF_8);
        FileUtils.writeStringToFile(new File(app, "source/App.mc"), "class Box extends WatchUi.Drawable {\n"
                + "    function initialize(options) {\n        Drawable.initialize(options);\n    }\n}\n", StandardCharsets.UTF_8, true);
        String[] out = new String[1];
        int code = monkeyc(out, app, new File(app, "bin/App.prg"));
        assertEquals(out[0], 0, code);
        String rez = FileUtils.readFileToString(new File(app, "bin/gen/006-B9990-00/source/Rez.mcgen"), StandardCharsets.UTF_8);
        // The fill colour is set with a transparent background.
        assertTrue(rez, rez.contains("dc.setColor(Graphics.COLOR_BLUE, Graphics.COLOR_TRANSPARENT);"));
        // Trace for x: 0 + 0 for the outer offsets, + 50 for the inner list, + (100 - 5 - 1) to
        // put a radius-5 circle at the right of a 100-wide box; y does the same with 40.
        assertTrue(rez, rez.contains("dc.fillCircle((((0 + 0) + 50) + (100 - 5 - 1)), (((0 + 0) + 40) + (100 - 5 - 1)),"));
    }

    @Test
    public void monkeycBuildsAnAppsResourcesThatReadBack() throws Exception {
        File examples = sTemp.newFolder();
        // Both example folders are copied side by side, keeping their layout from examples.
        FileUtils.copyDirectory(new File("examples/resources"), new File(examples, "resources"));
        FileUtils.copyDirectory(new File("examples/fontbuilder"), new File(examples, "fontbuilder"));
        File app = new File(examples, "resources");
        File prg = new File(app, "bin/Resources.prg");
        String[] out = new String[1];
        int code = monkeyc(out, app, prg);
        assertEquals(out[0], 0, code);

        StringWriter text = new StringWriter();
        try (DataInputStream in = new DataInputStream(new FileInputStream(prg))) {
            // This reader gets no debug information and skips resolve, so resources are printed as
            // raw bytes.
            PrgReader reader = new PrgReader(in);
            reader.parse(Arrays.asList(PrgReader.PrgSectionType.values()));
            reader.write(new PrintWriter(text, true));
        }
        // Only the text from the RESOURCES section onward is checked.
        String resources = text.toString().substring(text.toString().indexOf("RESOURCES\n"));
        assertTrue(resources, resources.contains(" STRING \"Resources\";") && resources.contains(" STRING \"Speed\";"));
        // The font: its marker, line height 15, ascent 12, then 11 glyphs (the digits and the missing-glyph box).
        assertTrue(resources, resources.contains("0x00 0x00 0xF2 0x3B 0x00 0x00 0x00 0x0F 0x00 0x00 0x00 0x0C"));
        assertTrue(resources, resources.contains("0x00 0x00 0x00 0x0B"));
        // Two 40x40 bitmaps: the launcher icon and the layout's.
        assertEquals(resources, 3, resources.split("0x00 0x28 0x00 0x28").length);
        // The settings hold the property "Speed".
        assertTrue(resources, resources.substring(resources.indexOf("SETTINGS\n")).contains("0x53 0x70 0x65 0x65 0x64"));

        String fit = FileUtils.readFileToString(new File(app, "bin/Resources-fit_contributions.json"), StandardCharsets.UTF_8);
        assertTrue(fit, fit.contains("\"fill-color\" : \"rgba(255, 0, 0, 1.0)\""));
        String settings = FileUtils.readFileToString(new File(app, "bin/Resources-settings.json"), StandardCharsets.UTF_8);
        assertTrue(settings, settings.contains("\"key\" : \"Speed\""));
        // An outside program updates the program. The short configuration finds the stand-in device
        // on the class path; after a string is replaced, the written header keeps its sentinel.
        String debugXml = prg.getPath() + ".debug.xml";
        // The short configuration takes the program, its debug XML, the key and the device name.
        PrgUpdaterConfiguration config = new PrgUpdaterConfiguration(new FileInputStream(prg), new FileInputStream(debugXml),
                new FileInputStream(sKey), "standin");
        PrgUpdater updater = new PrgUpdater(config);
        // Language and symbol ids are looked up by name through the configuration, then the
        // valyrian "Speed" string becomes "Pace".
        updater.replaceStringResource(config.getLanguageId("<valyrian>"), config.getSymbolId("Speed"), "Pace");
        ByteArrayOutputStream updated = new ByteArrayOutputStream();
        updater.write(updated);
        // ByteBuffer reads big-endian by default, so this checks the first four bytes written.
        assertEquals(0xD000D00D, ByteBuffer.wrap(updated.toByteArray()).getInt());
        // A device read from a devices file has the default orientation, so a bitmap is replaced.
        config = new PrgUpdaterConfiguration(new FileInputStream(prg), new FileInputStream(debugXml),
                new FileInputStream(new File(sSdk, "bin/api.db")), new FileInputStream("examples/jungle/devices.xml"),
                new FileInputStream(sKey), "standin");
        new PrgUpdater(config).replaceImageResource(config.getSymbolId("LauncherIcon"),
                new FileInputStream("examples/resources/resources/icon.png"));
    }

    /** The settings and FIT strings of a Romanian resource are keyed by the store's code, "ro-RO". */
    @Test
    public void monkeycKeysRomanianStringsByTheStoresCode() {
        // The input is keyed by the three-letter code "ron"; the result has only "ro-RO" as its
        // key.
        assertEquals(Set.of("ro-RO"), Monkeybrains.updateStringMappings(Map.of("ron", Map.of("Speed", "Viteza"))).keySet());
    }

    @Test
    public void monkeycExportsAnAppPackage() throws Exception {
        File app = project("examples/monkeyc/app");
        File iq = new File(app, "out/Sample.iq");
        String[] out = new String[1];
        // "-e" exports a package and no device is given; the assertions expect the product folder
        // 006-B9990-00 inside it.
        assertEquals(0, run(out, () -> Monkeybrains.simpleMain(new String[] { "-f", new File(app, "monkey.jungle").getPath(),
                "-e", "-y", sKey.getPath(), "-o", iq.getPath() }, sOut, sErr)));
        File unpacked = sTemp.newFolder();
        com.garmin.monkeybrains.compiler2.packager.IqPackager.unpackageApp(iq, unpacked);
        String manifest = FileUtils.readFileToString(new File(unpacked, "manifest.xml"), StandardCharsets.UTF_8);
        assertTrue(manifest, manifest.contains("filename=\"006-B9990-00/Sample.prg\""));
        assertTrue(new File(unpacked, "006-B9990-00/Sample.prg").length() > 0);
        // Each product carries its program's signatures, so the package verifies with the key's public half.
        assertTrue(VerifyingUtils.verifyIqFile(iq, sPublicKey));
    }

    /** The packager packages the program monkeyc built, as the README's packager example does. */
    @Test
    public void packagerPackagesAProgramMonkeycBuilt() throws Exception {
        File app = project("examples/monkeyc/app");
        File prg = new File(app, "bin/006-B9990-00.prg");
        File manifest = new File(app, "package.xml");
        FileUtils.copyFile(new File("examples/packager/manifest.xml"), manifest);
        String[] out = new String[1];
        // The program is named after its product, matching the path that is then looked up inside
        // the package.
        assertEquals(0, monkeyc(out, app, prg));
        // "-n app" names both the output app.iq and the program entry inside it.
        com.garmin.monkeybrains.packager.Packager.main(new String[] { "-m", manifest.getPath(), "-o", app.getPath(), "-n", "app", prg.getPath() });
        try (ZipFile iq = new ZipFile(new File(app, "app.iq"))) {
            // The entry's uncompressed size must equal the program built by monkeyc.
            assertEquals(prg.length(), iq.getEntry("006-B9990-00/app.prg").getSize());
        }
    }

    @Test
    public void barrelBuildAndBarrelTest() throws Exception {
        File barrel = project("examples/barrel");
        File barrelFile = new File(barrel, "bin/MathBarrel.barrel");
        String[] out = new String[1];
        // The barrel build takes only the jungle and output path, with no device or key.
        assertEquals(0, run(out, () -> MonkeyBarrelEntry.simpleMain(new String[] { "-f",
                new File(barrel, "barrel.jungle").getPath(), "-o", barrelFile.getPath() }, sOut, sErr)));
        try (ZipFile zip = new ZipFile(barrelFile)) {
            String manifest = new String(zip.getInputStream(zip.getEntry("manifest.xml")).readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(manifest, manifest.contains("module=\"MathBarrel\""));
            assertNotNull(zip.getEntry("content/source/MathBarrel.mc"));
        }

        File prg = new File(barrel, "bin/MathBarrelTest.prg");
        // The test build does need a device and the key, and writes a program rather than a
        // barrel.
        assertEquals(0, run(out, () -> MonkeyBarrelRunNoEvil.simpleMain(new String[] { "-f",
                new File(barrel, "barrel.jungle").getPath(), "-d", "standin", "-y", sKey.getPath(), "-o", prg.getPath() },
                sOut, sErr)));
        assertTrue(prg.length() > 0);
    }

    /** The generic barrel build has no device, so a drawable marked not visible needs no device check. */
    @Test
    public void barrelBuildTakesADrawableMarkedNotVisible() throws Exception {
        File barrel = project("examples/barrel");
        File layouts = new File(barrel, "resources/layouts");
        // The bitmap is copied beside layouts.xml, whose filename attribute names it relatively.
        FileUtils.copyFile(new File("examples/resources/resources/icon.png"), new File(layouts, "icon.png"));
        FileUtils.writeStringToFile(new File(layouts, "layouts.xml"), "<resources><layouts><layout id=\"Face\"><bitmap id=\"Logo\""
                + " x=\"0\" y=\"0\" filename=\"icon.png\" visible=\"false\"/></layout></layouts></resources>", StandardCharsets.UTF_8);
        String[] out = new String[1];
        int code = run(out, () -> MonkeyBarrelEntry.simpleMain(new String[] { "-f",
                new File(barrel, "barrel.jungle").getPath(), "-o", new File(barrel, "bin/MathBarrel.barrel").getPath() }, sOut, sErr));
        assertEquals(out[0], 0, code);
    }

    /** A barrel reaches the barrel it depends on through a using statement without an alias. */
    @Test
    public void barrelBuildResolvesADependencyNamedByAUsingWithoutAlias() throws Exception {
        File barrel = project("examples/barrel");
        File manifest = new File(barrel, "manifest.xml");
        FileUtils.writeStringToFile(manifest, FileUtils.readFileToString(manifest, StandardCharsets.UTF_8).replace("<iq:barrels/>",
                "<iq:barrels><iq:depends name=\"Shapes\" version=\"1.0.0\"/></iq:barrels>"), StandardCharsets.UTF_8);
        FileUtils.writeStringToFile(new File(barrel, "source/Area.mc"), "using Shapes;\n\nmodule MathBarrel {\n"
                + "    function area() {\n        return Shapes.Circle.area(2);\n    }\n}\n", StandardCharsets.UTF_8);
        String[] out = new String[1];
        int code = run(out, () -> MonkeyBarrelEntry.simpleMain(new String[] { "-f", new File(barrel, "barrel.jungle").getPath(),
                "-o", new File(barrel, "bin/MathBarrel.barrel").getPath(), "--Eno-invalid-symbol" }, sOut, sErr));
        assertEquals(out[0], 0, code);
    }

    @Test
    public void defaultJungleGeneratorWritesALinePerDevice() throws Exception {
        File output = sTemp.newFolder();
        // Reads the devices file and writes default.jungle into the output folder.
        DefaultJungleGenerator.main(new String[] { "-d", "examples/jungle/devices.xml", "-o", output.getPath() });
        String jungle = FileUtils.readFileToString(new File(output, "default.jungle"), StandardCharsets.UTF_8);
        // Each device maps to a shape-and-size group, and each group maps to its shape, as the
        // three lines checked show.
        assertTrue(jungle, jungle.contains("\nstandin = $(round-240x240)\n"));
        assertTrue(jungle, jungle.contains("\nsquarer = $(rectangle-200x200)\n"));
        assertTrue(jungle, jungle.contains("\nround-240x240 = $(round)\n"));
    }
}
