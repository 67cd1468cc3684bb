/*
 * Builds one SDK and the example programs once for the class, then runs the debugger, the debug
 * adapter and the app runner as child JVMs and talks to them through their standard streams.
 * buildApp lays out the SDK, compiles its API in-process, installs the shell script with the test
 * classpath filled in, creates an RSA signing key and compiles three programs. Every child is
 * started through start, which records it so the After hook can kill it. Output is read either
 * with readUntil, up to an expected text, or to end of stream.
 */
package com.garmin.monkeybrains.monkeydodo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.garmin.monkeybrains.ApiBuildEntry;
import com.garmin.monkeybrains.Monkeybrains;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The debuggers and the app runner, run as their users run them against the stand-in shell
 * (stubs/sdk/bin/shell) on an SDK laid out as stubs/sdk/make-sdk.sh does, with the example app
 * examples/debugger compiled by monkeyc.
 */
public class DebuggerJobsTest {

    /**
     * A class-wide folder, so the SDK, key and built programs are shared by every test and deleted
     * after the last.
     */
    @ClassRule
    public static TemporaryFolder sTemp = new TemporaryFolder();

    /**
     * Set once in buildApp and read by start and the tests.
     */
    private static File sSdk;
    private static File sApp;

    @BeforeClass
    public static void buildApp() throws Exception {
        sSdk = sTemp.newFolder("sdk");
        File bin = new File(sSdk, "bin");
        FileUtils.copyDirectory(new File("stubs/sdk/devices"), new File(sSdk, "devices"));
        // Resources are looked up relative to the Monkeybrains class's package and copied into
        // bin.
        FileUtils.copyInputStreamToFile(Monkeybrains.class.getResourceAsStream("compilerInfo.xml"), new File(bin, "compilerInfo.xml"));
        FileUtils.copyInputStreamToFile(Monkeybrains.class.getResourceAsStream("manifest/projectInfo.xml"), new File(bin, "projectInfo.xml"));
        File symbols = new File(sSdk, "symbols.db");
        // The symbols table handed to the API build with -s.
        FileUtils.writeStringToFile(symbols, "globals 8388609 1.0.0 p\n<valyrian> 8388610 1.0.0 p\n<eng> 8388611 1.0.0 p\n"
                + "Strings 8388770 1.0.0 p\nDrawables 8388771 1.0.0 p\nFonts 8388772 1.0.0 p\n", StandardCharsets.UTF_8);
        // Set in this JVM because ApiBuildEntry and Monkeybrains run in-process here; child JVMs
        // get the SDK through start instead.
        System.setProperty(Monkeybrains.SDK_PROPERTY, sSdk.getPath());
        // Console output of the in-process tools goes into an unread memory buffer.
        PrintStream quiet = new PrintStream(new ByteArrayOutputStream());
        assertEquals(0, ApiBuildEntry.simpleMain(new String[] { "-s", symbols.getPath(), "-y", "stubs/sdk/api/version.txt",
                "-o", bin.getPath(), "-k", "-l", "1", "-i", "stubs/sdk/api/Toybox.mc" }, quiet, quiet));
        File shell = new File(bin, "shell");
        // The script's @JAR@ marker is replaced by the test classpath, and the copy is made
        // executable so the runner can launch it.
        FileUtils.writeStringToFile(shell, FileUtils.readFileToString(new File("stubs/sdk/bin/shell"), StandardCharsets.UTF_8)
                .replace("@JAR@", System.getProperty("java.class.path")), StandardCharsets.UTF_8);
        shell.setExecutable(true);

        // A fresh 4096-bit RSA key, saved in its encoded PKCS#8 DER form, signs every build
        // through -y.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(4096);
        File key = sTemp.newFile("key.der");
        Files.write(key.toPath(), generator.generateKeyPair().getPrivate().getEncoded());
        // the example app and a copy whose test fails, each as a .prg and a test .prg
        File examples = sTemp.newFolder("examples");
        // Keeps monkeyc/app beside debugger under examples, the same relative layout as in the
        // working directory.
        FileUtils.copyDirectory(new File("examples/monkeyc/app"), new File(examples, "monkeyc/app"));
        sApp = new File(examples, "debugger");
        File failing = new File(examples, "failing");
        FileUtils.copyDirectory(new File("examples/debugger"), sApp);
        FileUtils.copyDirectory(sApp, failing);
        File source = new File(failing, "source/App.mc");
        // Replacing return true by return false in the copy's App.mc is what makes its test report
        // FAIL.
        FileUtils.writeStringToFile(source, FileUtils.readFileToString(source, StandardCharsets.UTF_8).replace("return true", "return false"),
                StandardCharsets.UTF_8);
        // Each row gives a folder, an output name and then extra flags: debugger/bin/App.prg, plus
        // debugger/bin/Test.prg and failing/bin/Test.prg built with -t, all for device standin.
        for (String[] build : new String[][] { { "debugger", "App.prg" }, { "debugger", "Test.prg", "-t" }, { "failing", "Test.prg", "-t" } }) {
            List<String> args = new ArrayList<>(Arrays.asList("-f", new File(examples, build[0] + "/monkey.jungle").getPath(), "-d",
                    "standin", "-y", key.getPath(), "-o", new File(examples, build[0] + "/bin/" + build[1]).getPath()));
            // subList(2, length) appends the flags after the output name; it is empty for the
            // App.prg row.
            args.addAll(Arrays.asList(build).subList(2, build.length));
            assertEquals(0, Monkeybrains.simpleMain(args.toArray(new String[0]), quiet, quiet));
        }
    }

    /** Starts a program in a JVM of its own, as its user does, with the SDK and the home folder set. */
    private static Process start(String mainClass, String... args) throws Exception {
        // The child uses the test's Java binary and classpath, names the SDK by property, and has
        // the class folder as user.home, which is where debugAdapterSession writes the
        // SDK-location file.
        List<String> command = new ArrayList<>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Dmonkeybrains.sdk=" + sSdk, "-Duser.home=" + sTemp.getRoot(),
                "-cp", System.getProperty("java.class.path"), mainClass));
        command.addAll(Arrays.asList(args));
        // stderr is merged into stdout, so one stream holds all output and no second pipe is left
        // unread.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Recorded so stopProcesses kills it even when an assertion ends the test early.
        sProcesses.add(process);
        return process;
    }

    /**
     * The list is never cleared, so processes from earlier tests stay in it.
     */
    private static final List<Process> sProcesses = new ArrayList<>();

    @After
    public void stopProcesses() {
        sProcesses.forEach(Process::destroyForcibly);
    }

    /** Reads the output until it holds the given text, and returns all read so far; mdd's prompt comes after the text. */
    private static String readUntil(InputStream in, StringBuilder output, String text) throws Exception {
        // Reads one byte at a time and appends each byte as one char.
        while (output.indexOf(text) < 0) {
            // Fails as soon as mdd's prompt shows before the awaited text, because the prompt ends
            // a reply; the check is off when the prompt itself is awaited, and callers clear the
            // buffer before each command so an older prompt cannot trip it.
            assertTrue("no \"" + text + "\" before the prompt in:\n" + output, text.equals("(mdd) ") || output.indexOf("(mdd) ") < 0);
            int c = in.read();
            // read gives -1 once the process has closed its output without printing the text.
            assertTrue("no \"" + text + "\" in:\n" + output, c >= 0);
            output.append((char) c);
        }
        return output.toString();
    }

    @Test(timeout = 120000)
    public void mddStopsAtBreakpointShowsFramesAndLocals() throws Exception {
        File prg = new File(sApp, "bin/App.prg");
        // mdd gets the program, the debug XML that the build wrote beside it, and device standin.
        Process mdd = start("com.garmin.monkeybrains.monkeydodo.MonkeyDoDo", "-e", prg.getPath(), "-x", prg.getPath() + ".debug.xml",
                "-d", "standin");
        OutputStream in = mdd.getOutputStream();
        StringBuilder out = new StringBuilder();
        // Each pair is a command and a text that its reply must contain.
        String[][] session = { { "break App.mc:13", "No line 13 in App.mc." }, { "break App.mc:14", "Breakpoint 1: file App.mc line 14." },
                // the device's prompt after a breakpoint reply comes before the frames that the next command asks for
                { "run", "Hit breakpoint 1, onUpdate () at App.mc:14" }, { "break App.mc:15", "Breakpoint 2: file App.mc line 15." },
                { "bt", "#0    onUpdate (self=<0x1>, dc=null) at App.mc:14" },
                // the step runs line 14, which prints the name
                { "next", "monkey\n\nHit breakpoint 2, onUpdate () at App.mc:15" }, { "delete 2", "Deleted breakpoint 2." },
                { "info locals", "count = 42 (Lang.Number)" }, { "print count", "count = 42 (Lang.Number)" }, { "print name", "\"monkey\"" }, { "continue", "42" },
                // the app stays open after its code has run; any line pauses it. The device's prompt that
                // follows the breakpoint reply comes after the kill has gone out.
                { "", "Pausing execution..." }, { "break App.mc:15", "Breakpoint 3" }, { "quit", "Killing app" } };
        for (String[] step : session) {
            // The empty line is sent without waiting for a prompt, because no prompt is awaited
            // while the app runs after continue.
            if (!step[0].isEmpty()) {
                readUntil(mdd.getInputStream(), out, "(mdd) ");
            }
            // Clearing the buffer drops the prompt just read, so the prompt check in readUntil
            // looks only at this command's reply.
            out.setLength(0);
            in.write((step[0] + "\n").getBytes(StandardCharsets.UTF_8));
            in.flush();
            readUntil(mdd.getInputStream(), out, step[1]);
        }
        // The rest of the output up to end of stream must not mention Failed, and mdd must exit
        // with 0.
        String rest = new String(mdd.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertFalse(rest, rest.contains("Failed"));
        assertEquals(0, mdd.waitFor());
    }

    @Test(timeout = 120000)
    public void mddEndsAtTheEndOfItsInput() throws Exception {
        Process mdd = start("com.garmin.monkeybrains.monkeydodo.MonkeyDoDo");
        // Closing stdin before any command; mdd must then exit by itself within 60 seconds with
        // status 0.
        mdd.getOutputStream().close();
        assertTrue("mdd still runs after its input ended", mdd.waitFor(60, TimeUnit.SECONDS));
        assertEquals(0, mdd.exitValue());
    }

    /**
     * Sequence number of the last request; being static, it keeps counting across tests in one
     * class run.
     */
    private static int dapSeq;

    private static void dap(OutputStream in, String command, String arguments) throws Exception {
        // Content-Length uses message.length(), which counts chars and equals the byte count only
        // while the JSON is ASCII.
        String message = "{\"seq\":" + ++dapSeq + ",\"type\":\"request\",\"command\":\"" + command + "\",\"arguments\":" + arguments + "}";
        // Debug Adapter Protocol framing: a Content-Length header, a blank line, then the JSON
        // body.
        in.write(("Content-Length: " + message.length() + "\r\n\r\n" + message).getBytes(StandardCharsets.UTF_8));
        in.flush();
    }

    @Test(timeout = 120000)
    public void debugAdapterSession() throws Exception {
        // the adapter finds the SDK through the SDK-location file in the home folder
        FileUtils.writeStringToFile(new File(sTemp.getRoot(), ".Garmin/ConnectIQ/current-sdk.cfg"), sSdk.getPath() + "\n",
                StandardCharsets.UTF_8);
        Process adapter = start("com.garmin.monkeybrains.monkeydodo.DebugAdapterProtocol");
        OutputStream in = adapter.getOutputStream();
        InputStream out = adapter.getInputStream();
        StringBuilder read = new StringBuilder();
        String prg = new File(sApp, "bin/App.prg").getPath();
        String source = new File(sApp, "source/App.mc").getPath();
        dap(in, "initialize", "{\"adapterID\":\"monkeyc\"}");
        // The initialize reply must advertise configurationDone support before launch is sent.
        readUntil(out, read, "\"supportsConfigurationDoneRequest\":true");
        dap(in, "launch", "{\"prg\":\"" + prg + "\",\"prgDebugXml\":\"" + prg + ".debug.xml\",\"device\":\"standin\"}");
        // read is never cleared, so a fragment that showed up in any earlier message satisfies a
        // later wait at once.
        readUntil(out, read, "\"command\":\"launch\"");
        dap(in, "setBreakpoints", "{\"source\":{\"name\":\"App.mc\",\"path\":\"" + source + "\"},\"breakpoints\":[{\"line\":14}]}");
        readUntil(out, read, "\"verified\":true");
        dap(in, "configurationDone", "{}");
        // configurationDone starts the program, which must stop at the breakpoint with reason
        // break.
        readUntil(out, read, "\"event\":\"stopped\",\"body\":{\"reason\":\"break\"");
        // an editor sends the whole list again when a breakpoint is added during the stop
        dap(in, "setBreakpoints", "{\"source\":{\"name\":\"App.mc\",\"path\":\"" + source + "\"},\"breakpoints\":[{\"line\":14},{\"line\":11}]}");
        readUntil(out, read, "\"line\":11}]}");
        dap(in, "stackTrace", "{\"threadId\":0}");
        readUntil(out, read, "\"name\":\"onUpdate\",\"source\":{\"name\":\"App.mc\",\"path\":\"" + source + "\"},\"line\":14");
        dap(in, "scopes", "{\"frameId\":0}");
        // The Locals scope must carry variablesReference 2, the value that the variables request
        // reads next.
        readUntil(out, read, "\"name\":\"Locals\",\"variablesReference\":2");
        dap(in, "variables", "{\"variablesReference\":2}");
        // Both locals must appear in any order; the string value keeps its quotes, which are
        // escaped in the JSON.
        readUntil(out, read, "{\"name\":\"count\",\"value\":\"42 (Lang.Number)\"");
        readUntil(out, read, "{\"name\":\"name\",\"value\":\"\\\"monkey\\\" (Lang.String)\"");
        dap(in, "next", "{\"threadId\":0}");
        readUntil(out, read, "\"event\":\"stopped\",\"body\":{\"reason\":\"step\"");
        dap(in, "stackTrace", "{\"threadId\":0}");
        readUntil(out, read, "\"name\":\"onUpdate\",\"source\":{\"name\":\"App.mc\",\"path\":\"" + source + "\"},\"line\":15");
        dap(in, "continue", "{\"threadId\":0}");
        // The program's 42 arrives in an output event whose text ends with a newline.
        readUntil(out, read, "\"output\":\"42\\n\"");
        dap(in, "disconnect", "{}");
        readUntil(out, read, "\"command\":\"disconnect\",\"success\":true");
    }

    @Test(timeout = 120000)
    public void monkeyDoDeuxRunsAppAndTests() throws Exception {
        String shell = new File(sSdk, "bin/shell").getPath();
        Process run = start("com.garmin.monkeybrains.monkeydodeux.MonkeyDoDeux", "-f", new File(sApp, "bin/App.prg").getPath(),
                "-s", shell, "-d", "standin");
        // Output is read to end of stream before waitFor; the app prints monkey and then 42 and
        // exits with 0.
        assertEquals("monkey\n42\n", new String(run.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        assertEquals(0, run.waitFor());
        Process tests = start("com.garmin.monkeybrains.monkeydodeux.MonkeyDoDeux", "-f", new File(sApp, "bin/Test.prg").getPath(),
                "-s", shell, "-d", "standin", "-t");
        // With -t the passing build must report countIsPositive PASS and exit with 0, and the
        // failing copy FAIL and exit with 1.
        assertTrue(new String(tests.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("countIsPositive PASS"));
        assertEquals(0, tests.waitFor());
        Process failing = start("com.garmin.monkeybrains.monkeydodeux.MonkeyDoDeux", "-f",
                new File(sApp.getParentFile(), "failing/bin/Test.prg").getPath(), "-s", shell, "-d", "standin", "-t");
        assertTrue(new String(failing.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("countIsPositive FAIL"));
        assertEquals(1, failing.waitFor());
    }

    @Test(timeout = 120000)
    public void monkeyDoDeuxReportsAFileItCouldNotPush() throws Exception {
        // -a joins a host file and a device path with the platform path separator; pushing a host
        // file named none.json is expected to fail with exit status 2.
        Process run = start("com.garmin.monkeybrains.monkeydodeux.MonkeyDoDeux", "-f", new File(sApp, "bin/App.prg").getPath(),
                "-s", new File(sSdk, "bin/shell").getPath(), "-d", "standin",
                "-a", new File(sApp, "none.json").getPath() + File.pathSeparator + "GARMIN/APPS/SETTINGS/APP-settings.json");
        String output = new String(run.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(output, output.contains("Unable to push none.json to the simulator."));
        assertEquals(2, run.waitFor());
    }
}
