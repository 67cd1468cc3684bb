package com.garmin.monkeybrains.symbolsdb;

import com.garmin.connectiq.common.antlr.monkeybrains.MonkeyC2020Lexer;
import com.garmin.connectiq.common.antlr.monkeybrains.MonkeyC2020Parser;
import com.garmin.connectiq.common.devices.ConnectIQVersion;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Scanner;
import java.util.TreeMap;

import org.antlr.v4.runtime.BailErrorStrategy;
import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.atn.PredictionMode;
import org.antlr.v4.runtime.misc.ParseCancellationException;

/**
 * Maps symbol names to numeric values and to the SDK versions at which each becomes visible. It
 * reads and writes the symbol-file and api.db text formats. The TreeMap keeps every output sorted
 * by name.
 */
public class SymbolsDb {

    public static class Entry {

        /**
         * Constant values (0, 1, 2) are used but these also determine which elements can override the visibility of
         * others
         */
        public enum Visibility {
            /**
             * Declaration order is the visibility order, from least to most visible. max, min and
             * all the comparisons use ordinal(), so reordering these constants changes which
             * visibility wins. The flags are the single-letter codes stored in the symbol file.
             */
            PRIVATE_API("secret", "s"),
            PUBLIC_API("public", "h"),
            PUBLIC_DOCS_API("public_docs", "p");

            /**
             * Returns the more visible of the two values
             */
            public static Visibility max(Visibility a, Visibility b) {
                return a.ordinal() > b.ordinal() ? a : b;
            }

            /**
             * Convenience method for only letting the most restrictive visibility take precedent
             */
            public static Visibility min(Visibility a, Visibility b) {
                return a.ordinal() < b.ordinal() ? a : b;
            }

            /**
             * Maps the symbol file's format for visiblity back to the enum

             * @param aFlag The value used in the symbol file for visibility
             * @return A Visibility value
             */
            public static Visibility convertFromFlag(String aFlag) {
                // Returns null for an unknown flag.
                return sFlagToValue.get(aFlag);
            }

            /**
             * Maps the given visibility name back to its Visibility value

             * @param aString The full value to get the corresponding visibility from
             * @return A Visibility value
             */
            public static Visibility convertFromString(String aString) {
                return sNameToValue.get(aString);
            }

            private final String mName;
            private final String mFlag;

            /**
             * Map from the symbol file's format of the value back to the enum
             */
            private static Map<String, Visibility> sFlagToValue = new HashMap<>();

            /**
             * Map from the name of the value back to the enum
             */
            private static Map<String, Visibility> sNameToValue = new HashMap<>();

            static {
                for (Visibility visibilityEnum : Visibility.values()) {
                    sFlagToValue.put(visibilityEnum.mFlag, visibilityEnum);
                }

                for (Visibility visibilityEnum : Visibility.values()) {
                    sNameToValue.put(visibilityEnum.mName, visibilityEnum);
                }
            }

            Visibility(String aName, String aFlag) {
                mName = aName;
                mFlag = aFlag;
            }

            public String getName() {
                return mName;
            }

            public String getFlag() {
                return mFlag;
            }

            public boolean greaterThan(Visibility other) {
                return this.ordinal() > other.ordinal();
            }

            public boolean greaterThanOrEqualTo(Visibility other) {
                return this.ordinal() >= other.ordinal();
            }

            public boolean lessThan(Visibility other) {
                return this.ordinal() < other.ordinal();
            }

            public boolean lessThanOrEqualTo(Visibility other) {
                return this.ordinal() <= other.ordinal();
            }

        }

        public class Version {

            private final ConnectIQVersion mMinSdkVersion;
            private final Visibility mVisibility;

            public Version(ConnectIQVersion aMinSdkVersion, Visibility aVisibility) {
                this.mMinSdkVersion = aMinSdkVersion;
                this.mVisibility = aVisibility;
            }

            public ConnectIQVersion getMinSdkVersion() {
                return mMinSdkVersion;
            }

            public Visibility getVisibility() {
                return mVisibility;
            }

        }

        private final int mSymbolValue;
        private final List<Version> mVersions;

        public Entry(int aSymbolValue) {
            mSymbolValue = aSymbolValue;
            mVersions = new ArrayList<>();
        }

        public void addVersion(ConnectIQVersion aVersion, Visibility aVisibility) {

            // Put this new version into the list then sort them by SDK version and by visibility
            mVersions.add(new Version(aVersion, aVisibility));

            // Sort by SDK version first and then by visibility
            Collections.sort(mVersions, (entry1, entry2) -> {
                int min = entry1.getMinSdkVersion().compareTo(entry2.getMinSdkVersion());
                if (min != 0) {
                    return min;
                } else {
                    return entry1.getVisibility().compareTo(entry2.getVisibility());
                }
            });

            // Remove any versions which are the same as the previous one:
            // If two versions have the same min SDK version, then only choose the most visible.
            ConnectIQVersion lastVersion = null;
            // This pass walks backwards. After the sort, the last version for a given SDK version
            // is the most visible one, and it is the one kept. For example, (1.0, s) and (1.0, p)
            // reduce to (1.0, p).
            ListIterator<Version> it = mVersions.listIterator(mVersions.size());
            while (it.hasPrevious()) {
                Version v = it.previous();
                ConnectIQVersion min = v.getMinSdkVersion();
                if (lastVersion != null && lastVersion.equals(min)) {
                    it.remove();
                } else {
                    lastVersion = min;
                }
            }

            // Remove any versions which are no more visible than an earlier version, since the earlier version
            // already exposes the symbol at least as widely.
            Visibility lastVisibility = null;
            // This pass keeps a version only if it is strictly more visible than every earlier
            // one. For example, (1.0, h), (2.0, s), (3.0, p) become (1.0, h), (3.0, p). The list
            // then rises strictly in both SDK version and visibility.
            it = mVersions.listIterator();
            while (it.hasNext()) {
                Version v = it.next();
                Visibility visibility = v.getVisibility();
                if (lastVisibility != null && lastVisibility.greaterThanOrEqualTo(visibility)) {
                    it.remove();
                } else {
                    lastVisibility = visibility;
                }
            }
        }

        public int getSymbolValue() {
            return mSymbolValue;
        }

        public List<Version> getVersions() {
            return mVersions;
        }
    }

    private final Map<String, Entry> mSymbols = new TreeMap<>();

    private int mSymbolMax = 0;

    public void addSymbol(String aName, ConnectIQVersion aVersion, Entry.Visibility aVisibility) {
        Entry symbol = mSymbols.get(aName);
        if (symbol == null) {
            // New values continue from the highest value seen so far, including values loaded by
            // addSymbolEntry. After loading values up to 57, the next new symbol gets 58.
            int symbolValue = ++mSymbolMax;
            symbol = new Entry(symbolValue);
            mSymbols.put(aName, symbol);
        }
        symbol.addVersion(aVersion, aVisibility);
    }

    public boolean hasSymbol(String name) {
        return mSymbols.containsKey(name);
    }

    public void addSymbolEntry(String aName, int aValue, ConnectIQVersion aVersion, Entry.Visibility aVisibility) {

        // First check if this value was already added in which case make sure the name matches
        for (Map.Entry<String, Entry> entry : mSymbols.entrySet()) {
            String name = entry.getKey();
            Entry symbol = entry.getValue();
            int value = symbol.getSymbolValue();

            if (value == aValue && !name.equals(aName)) {
                throw new RuntimeException("Duplicate API symbol value: " + aValue + " (" + aName + ")");
            }
        }

        // For a name that already exists, aValue is ignored and the entry keeps its original
        // value. Only the version is added.
        Entry symbol = mSymbols.get(aName);
        if (symbol == null) {
            if (mSymbolMax < aValue) {
                mSymbolMax = aValue;
            }

            symbol = new Entry(aValue);
            mSymbols.put(aName, symbol);
        }
        symbol.addVersion(aVersion, aVisibility);
    }

    public Map<String, Entry> getSymbols() {
        return mSymbols;
    }

    private MonkeyC2020Parser createParser(String aFilename) throws IOException {

        // Create the token stream from the source file
        MonkeyC2020Lexer l = new MonkeyC2020Lexer(CharStreams.fromFileName(aFilename));
        CommonTokenStream cts = new CommonTokenStream(l);

        // Create the parser from the token stream
        return new MonkeyC2020Parser(cts);
    }

    /**
     * This method parses a program file and returns a program context, which represents the parse tree for a program
     * file.
     *
     * @param aFilename The source file to compile
     * @return The parse tree for the given program file
     * @throws IOException If there is an error opening or reading the file
     */
    private MonkeyC2020Parser.ProgramContext getProgramContext(String aFilename) throws IOException {

        try {
            MonkeyC2020Parser parser = createParser(aFilename);
            // This tries the fast SLL prediction first. BailErrorStrategy aborts on the first
            // syntax error, and no error listeners report it.
            parser.getInterpreter().setPredictionMode(PredictionMode.SLL);
            parser.setErrorHandler(new BailErrorStrategy());
            parser.removeErrorListeners();
            MonkeyC2020Parser.ProgramContext ctx = parser.program();
            return ctx;

        } catch (ParseCancellationException e) {
            // A new lexer and parser are built because the first token stream was consumed. This
            // second parse uses the default full LL prediction and error reporting.
            MonkeyC2020Parser parser = createParser(aFilename);
            MonkeyC2020Parser.ProgramContext ctx = parser.program();
            return ctx;
        }
    }

    public void processFile(String aFilename, ConnectIQVersion aVersion, SymbolsDbContext aContext) throws IOException {
        // Get the parse tree for the entire program
        MonkeyC2020Parser.ProgramContext programCtx = getProgramContext(aFilename);

        SymbolsDbBuilder visitor = new SymbolsDbBuilder(this, aVersion, aContext, aFilename);
        visitor.visitProgram(programCtx);
    }

    public void readSymbolsDb(InputStream aInputStream) throws IOException {

        String symbol = null;
        int value = 0;

        try ( // Create a Scanner
                Scanner sc = new Scanner(aInputStream)) {
            // Each record is "name value version flag". Later records for the same symbol are "-
            // version flag" and reuse the previous name and value. Closing the Scanner also closes
            // aInputStream.
            while (sc.hasNext()) {
                String name = sc.next();
                if (!name.equals("-")) {
                    symbol = name;
                    value = sc.nextInt();
                }
                ConnectIQVersion minSdkVersion = new ConnectIQVersion(sc.next());
                String flag = sc.next();
                // An unknown flag yields a null visibility.
                Entry.Visibility visibility = Entry.Visibility.convertFromFlag(flag);

                // Add the symbol into the collection
                addSymbolEntry(symbol, value, minSdkVersion, visibility);
            }
        }
    }

    /**
     * This method will use the internal collection of symbols, along with the minimum SDK version and visibility setting
     * of those symbols and write it all out into the given output as a symbol file.
     *
     * @param aOutputStream The output file where the symbols will be written
     * @throws FileNotFoundException
     */
    public void writeSymbolsDb(OutputStream aOutputStream) throws FileNotFoundException {

        try ( // Open the output stream to write to the file
                PrintWriter out = new PrintWriter(aOutputStream)) {

            // Write out the symbol and then information about each of its versions
            for (Map.Entry<String, Entry> symbolEntry : mSymbols.entrySet()) {
                String symbol = symbolEntry.getKey();
                Entry version = symbolEntry.getValue();
                out.write(symbol);
                out.write(" ");
                out.print(version.getSymbolValue());

                // The output must match what readSymbolsDb parses. The first version goes on the
                // line with the name and value. Each further version goes on its own line,
                // prefixed by "-". Closing the PrintWriter also closes aOutputStream.
                boolean firstVersion = true;
                for (Entry.Version info : version.getVersions()) {
                    if (firstVersion) {
                        out.write(" ");
                        firstVersion = false;
                    } else {
                        // Only write out the symbol name and value for the first time
                        out.write(" - ");
                    }
                    out.write(info.getMinSdkVersion().toString());
                    out.write(" ");
                    out.write(info.getVisibility().getFlag());
                    out.println();
                }
            }
        }
    }

    public void readApiDb(InputStream aInputStream) throws IOException {

        // An api.db holds only names and values. Every symbol read from it gets this fixed version
        // and PRIVATE_API.
        ConnectIQVersion minSdkVersion = new ConnectIQVersion(99, 9, 9);
        Entry.Visibility visibility = Entry.Visibility.PRIVATE_API;

        try ( // Create a Scanner
                Scanner sc = new Scanner(aInputStream)) {

            if (sc.hasNext()) {
                // First line of api.db is the version.  We don't use it.  Consume it.
                sc.next();
            }

            while (sc.hasNext()) {
                String symbol = sc.next();
                int value = sc.nextInt();

                // Add the symbol into the collection
                addSymbolEntry(symbol, value, minSdkVersion, visibility);
            }
        }
    }

    public void writeApiDb(OutputStream aOutputStream, ConnectIQVersion aApiDbVersion, ConnectIQVersion aSdkVersion, Entry.Visibility aVisibility)
            throws FileNotFoundException {

        try ( // Open the output stream to write to the file
                PrintWriter out = new PrintWriter(aOutputStream)) {

            // This header line is the token that readApiDb skips.
            out.println(aApiDbVersion.toString());

            // Write out the symbol and value for each symbol that is visible within the given range
            Map<String, Integer> visibleSymbols = getVisibleSymbols(aSdkVersion, aVisibility);
            for (Map.Entry<String, Integer> symbolEntry : visibleSymbols.entrySet()) {
                out.print(symbolEntry.getKey());
                out.print(" ");
                out.println(symbolEntry.getValue());
            }
        }
    }

    /**
     * A null argument disables that filter. A symbol is included if any version has at least
     * aVisibility and a min SDK no later than aSdkVersion. For example, with versions (1.0, h) and
     * (3.0, p), a query for 2.0 with PUBLIC_API includes the symbol, but 2.0 with PUBLIC_DOCS_API
     * does not.
     */
    public Map<String, Integer> getVisibleSymbols(ConnectIQVersion aSdkVersion, Entry.Visibility aVisibility) {

        Map<String, Integer> visibleSymbols = new TreeMap<>();

        for (Map.Entry<String, Entry> symbolEntry : mSymbols.entrySet()) {
            String symbol = symbolEntry.getKey();
            Entry versions = symbolEntry.getValue();

            for (Entry.Version version : versions.getVersions()) {

                // If this symbol is visible, then add it
                boolean visible = (aVisibility == null || version.getVisibility().greaterThanOrEqualTo(aVisibility))
                        && (aSdkVersion == null || version.getMinSdkVersion().lessThanOrEqualTo(aSdkVersion));

                if (visible) {
                    visibleSymbols.put(symbol, versions.getSymbolValue());
                    // One matching version is enough, and the value is the same for every version
                    // of the symbol.
                    break;
                }
            }
        }

        return visibleSymbols;
    }
}
