// Stand-in for the SDK's "shell" program and the simulator behind it (a host program and a device this
// machine lacks), started through stubs/sdk/bin/shell. It speaks the line protocol of the project's
// ShellUtils, ShellChannelManager, PlatformChannel, DeviceChannel, AppChannelManager and
// AsyncDebugProtocol. It runs no byte code: an app "runs" through the lines of its debug info in code
// order, stopping at the entry (debugApp) and at the breakpoints set; a local's value is the literal
// last assigned to it in the lines run so far; System.println of a literal or of such a local is the
// app's output; a test passes or fails by the literal it returns. Pushed files are kept under the
// folder named by -Dstandin.home.
package standin;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.garmin.connectiq.common.debug.DebugXml;
import com.garmin.connectiq.common.debug.DebugXmlReader;
import com.garmin.connectiq.common.debug.FunctionTableEntry;
import com.garmin.connectiq.common.debug.LocalVariableTableEntry;
import com.garmin.connectiq.common.debug.PcToLineNumberTableEntry;
import com.garmin.connectiq.common.prgreader.PrgReader;
import com.garmin.connectiq.common.prgreader.PrgSection;
import com.garmin.connectiq.common.prgreader.entrypoints.EntryPoint;
import com.garmin.connectiq.common.prgreader.entrypoints.EntryPoints;

/**
 * Answers each stdin line with fixed protocol replies instead of relaying it to a running
 * simulator. The connect and open-device handshakes succeed at once. An app command loads the most
 * recently modified pushed .prg whose entry point UUID matches, replacing the line list,
 * breakpoints and handles. After that, handle, runTo and debugCommand all move one shared cursor,
 * mPosition, over mLines, so every step, resume, position or stack query reads and changes the
 * same state, which only a debugApp or startApp command sets back to zero.
 */
public class Shell {

    private static final Pattern ASSIGNMENT = Pattern.compile("^\\s*(?:for\\s*\\(\\s*)?(?:var\\s+)?(\\w+)\\s*=\\s*([^;]+);");
    private static final Pattern PRINTLN = Pattern.compile("System\\.println\\((.*)\\);");
    private static final Pattern RETURN = Pattern.compile("^\\s*return\\s+(\\w+)\\s*;");

    private final File mHome;
    private String mAppId;
    private DebugXml mDebugXml;
    private File mDebugXmlFile;
    /** The app's line entries in code order; mPosition indexes the one the app stopped at. */
    private final List<PcToLineNumberTableEntry> mLines = new ArrayList<>();
    private int mPosition;
    private boolean mDebugging;
    private final Set<Integer> mBreakpoints = new HashSet<>();
    /** Values handed out by handle: strings, arrays, dictionaries and objects. */
    private final List<Object> mHandles = new ArrayList<>();
    private final Map<String, List<String>> mSources = new HashMap<>();

    private Shell(File home) {
        mHome = home;
    }

    public static void main(String[] args) throws Exception {
        Shell shell = new Shell(new File(System.getProperty("standin.home", "simulator")));
        // args: --transport=tcp --transport_args=127.0.0.1:<port> [push "<source>" "<destination>"]
        if (args.length == 5 && args[2].equals("push")) {
            shell.push(new File(unquote(args[3])), shell.deviceFile(unquote(args[4])));
            return;
        }
        System.out.println("Shell Version 1.0.0 (stand-in)");
        System.out.flush();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            shell.handle(line);
        }
    }

    private static String unquote(String s) {
        return s.replace("\\\"", "").replace("\"", "");
    }

    /** Copies a file onto the device; a .prg's debug info beside it goes along. */
    private void push(File source, File destination) throws IOException {
        destination.getParentFile().mkdirs();
        Files.copy(source.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
        File debugXml = new File(source.getPath() + ".debug.xml");
        if (debugXml.exists()) {
            Files.copy(debugXml.toPath(), new File(destination.getPath() + ".debug.xml").toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** "0:/GARMIN/APPS/app.prg" is kept as <home>/0/GARMIN/APPS/app.prg. */
    private File deviceFile(String path) {
        return new File(mHome, path.replace(":", ""));
    }

    private void send(String line) {
        try {
            // a device answers after a moment, when the caller waits for it
            Thread.sleep(20);
        } catch (InterruptedException e) {
            // answer at once
        }
        System.out.println(line);
        System.out.flush();
    }

    private void handle(String line) throws Exception {
        if (line.equals("ciq")) {
            send("[0]shellConnected");
        } else if (line.startsWith("[1][0]openDevice ")) {
            send("[1][0]deviceStarted " + line.substring("[1][0]openDevice ".length()));
        } else if (line.startsWith("[2][0]")) {
            String[] words = line.substring(6).split(" ");
            if (!loadApp(words[1])) {
                send("[2][0]appLaunchedFailed " + words[1]);
                return;
            }
            send("[2][0]appStarted " + mAppId);
            mDebugging = words[0].equals("debugApp");
            if (mDebugging) {
                mPosition = 0;
                suspend();
            } else if (words[0].equals("startApp")) {
                mPosition = 0;
                runTo(mLines.size());
            } else if (words[0].equals("runAllTests") || words[0].equals("runTests")) {
                runTests(words);
            } else if (words[0].equals("closeApp")) {
                terminate();
            }
        } else if (mAppId != null && line.startsWith("[3][" + mAppId + "][1]")) {
            debugCommand(line.substring(line.lastIndexOf(']') + 1).split(" "));
        }
    }

    /** Finds the pushed .prg of the app and reads its debug info. */
    private boolean loadApp(String appId) throws Exception {
        File[] prgs = new File(mHome, "0/GARMIN/APPS").listFiles((dir, name) -> name.endsWith(".prg"));
        prgs = prgs == null ? new File[0] : prgs;
        // the last one pushed wins
        Arrays.sort(prgs, Comparator.comparingLong(File::lastModified).reversed());
        for (File prg : prgs) {
            PrgReader reader = new PrgReader(new DataInputStream(new FileInputStream(prg)));
            List<PrgReader.PrgSectionType> sections = new ArrayList<>();
            sections.add(PrgReader.PrgSectionType.ENTRY_POINTS);
            reader.parse(sections);
            PrgSection section = reader.getParsedSection(PrgReader.PrgSectionType.ENTRY_POINTS);
            File debugXml = new File(prg.getPath() + ".debug.xml");
            if (section instanceof EntryPoints && debugXml.exists()) {
                for (EntryPoint entryPoint : ((EntryPoints) section).getEntryPoints()) {
                    if (entryPoint.getUuid().replace("-", "").equalsIgnoreCase(appId)) {
                        mAppId = appId;
                        mDebugXmlFile = debugXml;
                        mDebugXml = new DebugXmlReader().readDebugXml(debugXml);
                        TreeMap<Integer, PcToLineNumberTableEntry> byPc = new TreeMap<>();
                        for (Map<Integer, PcToLineNumberTableEntry> lines : mDebugXml.getPcToLineNumberTable().getFileLineToEntryTable().values()) {
                            for (PcToLineNumberTableEntry entry : lines.values()) {
                                if (entry.getFile().exists()) {
                                    byPc.put(entry.getPcValue(), entry);
                                }
                            }
                        }
                        mLines.clear();
                        mLines.addAll(byPc.values());
                        mBreakpoints.clear();
                        mHandles.clear();
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private void suspend() {
        send("[3][" + mAppId + "][1](" + Integer.toHexString(mLines.get(mPosition).getPcValue()) + ")>");
    }

    private void reply(String response) {
        send("[3][" + mAppId + "][1]\\" + response);
    }

    private void terminate() {
        send("[2][0]appTerminated " + mAppId);
        mAppId = null;
    }

    /** Runs the lines from the current one up to (not into) the line at index end, printing. */
    private void runTo(int end) {
        for (; mPosition < end; mPosition++) {
            Matcher println = PRINTLN.matcher(source(mLines.get(mPosition)));
            if (println.find()) {
                Object value = evaluate(println.group(1).trim(), mPosition);
                if (value != null) {
                    send("[3][" + mAppId + "][0]" + value + "\\n");
                }
            }
        }
        if (mPosition >= mLines.size()) {
            // run alone, an app closes when its code has run; under the debugger it stays open
            // (idle, as a watch app waits for input) until paused or killed
            if (!mDebugging) {
                terminate();
            }
        } else {
            suspend();
        }
    }

    /** Runs on from the current line to the next breakpoint, or to the end. */
    private void resume() {
        int next = mPosition + 1;
        while (next < mLines.size() && !mBreakpoints.contains(mLines.get(next).getPcValue())) {
            next++;
        }
        runTo(next);
    }

    private void debugCommand(String[] command) throws Exception {
        switch (command[0]) {
            case "BR":
                int pc = (int) Long.parseLong(command[1], 16);
                boolean known = mLines.stream().anyMatch(e -> e.getPcValue() == pc);
                if (known) {
                    mBreakpoints.add(pc);
                }
                reply(known ? "1" : "-1");
                break;
            case "DE":
                reply(mBreakpoints.remove((int) Long.parseLong(command[1], 16)) ? "1" : "-1");
                break;
            case "CL":
                mBreakpoints.clear();
                reply("1");
                break;
            case "EB":
                StringBuilder list = new StringBuilder(Integer.toHexString(mBreakpoints.size()));
                for (int breakpoint : mBreakpoints) {
                    list.append(' ').append(Integer.toHexString(breakpoint));
                }
                reply(list.toString());
                break;
            case "GP":
                reply(Integer.toHexString(mLines.get(mPosition).getPcValue()));
                break;
            case "RE":
                reply("1");
                resume();
                break;
            case "SR":
            case "ST":
                reply("1");
                runTo(mPosition + 1);
                break;
            case "SP":
                reply("1");
                mPosition = Math.min(mPosition, mLines.size() - 1);
                suspend();
                break;
            case "KI":
                terminate();
                break;
            case "BT":
                List<Integer> frames = frames();
                StringBuilder trace = new StringBuilder(Integer.toHexString(frames.size()) + " ");
                for (int i = 0; i < frames.size(); i++) {
                    trace.append(i > 0 ? ":" : "").append(Integer.toHexString(mLines.get(frames.get(i)).getPcValue()));
                }
                reply(trace.toString());
                break;
            case "GL":
                reply(local(frames().get(Integer.parseInt(command[1], 16)), Integer.parseInt(command[2], 16)));
                break;
            case "DO":
                reply(details(Integer.parseInt(command[1], 16), Integer.parseInt(command[2], 16)));
                break;
            case "GA":
                Object array = handle(Integer.parseInt(command[2], 16));
                int index = Integer.parseInt(command[4], 16);
                reply(array instanceof List && index < ((List<?>) array).size() ? typeAndValue(((List<?>) array).get(index)) : "-1");
                break;
            default:
                reply("-1");
                break;
        }
        // a stopped app prompts again after each answer, which lets the next command go out
        if (!command[0].matches("RE|SR|ST|SP|KI")) {
            suspend();
        }
    }

    /** The stack: the current line, then for each function the first line elsewhere naming it in a call. */
    private List<Integer> frames() {
        List<Integer> frames = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        int frame = mPosition;
        // The frames are guessed from source text, not taken from a real call stack. A function's
        // caller is the first line of another function whose source contains the name followed by
        // '(', so a function called from several places always reports that same caller, and the
        // walk stops as soon as a function name repeats.
        while (frame >= 0 && seen.add(mLines.get(frame).getSymbol())) {
            frames.add(frame);
            String call = mLines.get(frame).getSymbol() + "(";
            int caller = -1;
            for (int i = 0; i < mLines.size() && caller < 0; i++) {
                if (!mLines.get(i).getSymbol().equals(mLines.get(frame).getSymbol()) && source(mLines.get(i)).contains(call)) {
                    caller = i;
                }
            }
            frame = caller;
        }
        return frames;
    }

    /** The value of a local slot in a frame: slot 0 is self, the others as the debug info names them. */
    private String local(int frame, int slot) {
        int pc = mLines.get(frame).getPcValue();
        if (slot == 0) {
            FunctionTableEntry function = mDebugXml.getFunctionTable().get(pc);
            return function == null ? "0 0" : typeAndValue(new Instance(function.getParent()));
        }
        for (LocalVariableTableEntry entry : mDebugXml.getLocalVariableTable().getValidEntries(pc)) {
            if (entry.getStackIndex() == slot) {
                // An argument is always reported as null (type 0) here, since its value never
                // comes from a call, where the real debugger shows the value passed in.
                return typeAndValue(entry.isArg() ? null : evaluate(entry.getName(), frame));
            }
        }
        return "-1";
    }

    /** A literal, or a local's literal value as last assigned in the function's lines run before the given one. */
    private Object evaluate(String expression, int before) {
        if (expression.matches("\\w+") && !expression.matches("-?\\d.*|true|false|null")) {
            Object value = null;
            for (int i = 0; i < before; i++) {
                if (mLines.get(i).getFunctionId() == mLines.get(before).getFunctionId()) {
                    Matcher assignment = ASSIGNMENT.matcher(source(mLines.get(i)));
                    if (assignment.find() && assignment.group(1).equals(expression)) {
                        value = evaluate(assignment.group(2).trim(), i);
                    }
                }
            }
            return value;
        }
        return literal(expression);
    }

    private Object literal(String text) {
        if (text.matches("-?\\d+")) {
            return Integer.valueOf(text);
        } else if (text.matches("-?\\d+\\.\\d*")) {
            return Float.valueOf(text);
        } else if (text.equals("true") || text.equals("false")) {
            return Boolean.valueOf(text);
        } else if (text.matches("\"[^\"]*\"")) {
            return text.substring(1, text.length() - 1);
        } else if (text.startsWith("[") && text.endsWith("]")) {
            List<Object> elements = new ArrayList<>();
            for (String element : text.substring(1, text.length() - 1).split(",")) {
                if (!element.isBlank()) {
                    elements.add(literal(element.trim()));
                }
            }
            return elements;
        } else if (text.startsWith("{") && text.endsWith("}")) {
            Map<Object, Object> entries = new HashMap<>();
            for (String entry : text.substring(1, text.length() - 1).split(",")) {
                String[] keyValue = entry.split("=>");
                if (keyValue.length == 2) {
                    entries.put(literal(keyValue[0].trim()), literal(keyValue[1].trim()));
                }
            }
            return entries;
        } else if (text.matches("new\\s+[\\w.]+\\s*\\(.*")) {
            return new Instance(text.replaceAll("new\\s+([\\w.]+).*", "$1"));
        }
        return null;
    }

    /** An object of an app class, known by its class name. */
    private static class Instance {
        final String mClassName;

        Instance(String className) {
            mClassName = className.substring(className.lastIndexOf('/') + 1);
        }
    }

    private String typeAndValue(Object value) {
        if (value instanceof Integer) {
            return "1 " + Integer.toHexString((Integer) value);
        } else if (value instanceof Float) {
            return "2 " + Integer.toHexString(Float.floatToIntBits((Float) value));
        } else if (value instanceof Boolean) {
            return "9 " + ((Boolean) value ? "1" : "0");
        } else if (value == null) {
            return "0 0";
        }
        mHandles.add(value);
        int type = value instanceof String ? 3 : value instanceof List ? 5 : value instanceof Map ? 0xb : 4;
        return Integer.toHexString(type) + " " + Integer.toHexString(mHandles.size());
    }

    private Object handle(int handle) {
        return handle >= 1 && handle <= mHandles.size() ? mHandles.get(handle - 1) : null;
    }

    /** The details of a value handed out by handle, as the DO command asks for them by type. */
    private String details(int type, int handle) {
        // object 0 is the globals module
        Object value = handle == 0 ? new Instance("globals") : handle(handle);
        if (type == 3 && value instanceof String) {
            return "\"" + ((String) value).replace("\"", "\\\"") + "\"";
        } else if (type == 5 && value instanceof List) {
            List<String> elements = new ArrayList<>();
            for (Object element : (List<?>) value) {
                elements.add(typeAndValue(element));
            }
            return "[" + Integer.toHexString(elements.size()) + "]" + String.join(";", elements);
        } else if (type == 0xb && value instanceof Map) {
            List<String> entries = new ArrayList<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                entries.add(typeAndValue(entry.getKey()) + ":" + typeAndValue(entry.getValue()));
            }
            return "[" + Integer.toHexString(entries.size()) + "]" + String.join(";", entries);
        } else if (type == 4 && value instanceof Instance) {
            com.garmin.connectiq.common.debug.DataEntryOffsetTableEntry classDef = mDebugXml.getDataOffsetTable().get(((Instance) value).mClassName);
            return classDef == null ? "-1" : Integer.toHexString(classDef.getOffset());
        }
        return "-1";
    }

    private String source(PcToLineNumberTableEntry entry) {
        List<String> lines = mSources.computeIfAbsent(entry.getFilename(), name -> {
            try {
                return Files.readAllLines(new File(name).toPath());
            } catch (IOException e) {
                return new ArrayList<>();
            }
        });
        return entry.getLineNumber() <= lines.size() ? lines.get(entry.getLineNumber() - 1) : "";
    }

    /** Runs the app's (:test) functions (all, or the ones named) and reports each and their results. */
    private void runTests(String[] words) throws Exception {
        NodeList annotations = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(mDebugXmlFile)
                .getElementsByTagName("annotationEntry");
        StringBuilder results = new StringBuilder("==============================================================================\\nRESULTS\\nTest: Status:\\n");
        int passed = 0;
        int failed = 0;
        int errors = 0;
        for (int i = 0; i < annotations.getLength(); i++) {
            Element annotation = (Element) annotations.item(i);
            String name = annotation.getAttribute("symbol");
            String parent = annotation.getAttribute("class");
            String fullName = (parent.equals("globals") ? "" : parent + ".") + name;
            if (!annotation.getAttribute("annotation").equals("test")
                    || (words[0].equals("runTests") && !List.of(words).subList(2, words.length).contains(fullName))) {
                continue;
            }
            String status = "ERROR";
            // A test's status comes from the first line of a function with that name whose source
            // is a literal "return true;" or "return false;", instead of from running the test. A
            // test with no such line reports ERROR, and one whose first such line is "return
            // false;" reports FAIL even if a later branch would return true.
            for (PcToLineNumberTableEntry line : mLines) {
                Matcher returned = RETURN.matcher(source(line));
                if (line.getSymbol().equals(name) && returned.find() && returned.group(1).matches("true|false")) {
                    status = returned.group(1).equals("true") ? "PASS" : "FAIL";
                    break;
                }
            }
            passed += status.equals("PASS") ? 1 : 0;
            failed += status.equals("FAIL") ? 1 : 0;
            errors += status.equals("ERROR") ? 1 : 0;
            send("[3][" + mAppId + "][0]Executing test " + fullName + "...\\n" + status + "\\n");
            results.append(fullName).append(" ").append(status).append("\\n");
        }
        results.append("Ran ").append(passed + failed + errors).append(" tests\\n\\n")
                .append(failed + errors == 0 ? "PASSED" : "FAILED")
                .append(" (passed=").append(passed).append(", failed=").append(failed).append(" , errors=").append(errors).append(")\\n");
        send("[3][" + mAppId + "][0]" + results);
        terminate();
    }
}
