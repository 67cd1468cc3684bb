/*
 * Keeps a name-to-number table of API symbols, each tagged with the SDK versions and visibility
 * levels at which it is available, and moves that table in and out of whitespace-separated text.
 * Symbols come from parsing MonkeyC sources (processFile parses with ANTLR and hands the tree,
 * together with this database, to SymbolsDbBuilder), or from reading a symbols file or an API
 * file, whose readers feed addSymbolEntry. mSymbols is sorted by name, and mSymbolMax tracks the
 * highest value so freshly numbered symbols don't clash. getVisibleSymbols filters the table by
 * SDK version and visibility, and writeApiDb writes that filtered view.
 */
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

public class SymbolsDb {
    // classes
    public static class Entry {
        /**
         * Declaration order sets the ranking SPOTIFY_API < HIDDEN_API < PUBLIC_API, which every
         * comparison helper here and the pruning in addVersion rely on, so reordering the
         * constants changes which entries survive.
         */
        public enum Visibility {
            SPOTIFY_API("spotify", "s"),
            HIDDEN_API ("beta",    "h"),
            PUBLIC_API ("public", "p");

            private final String mName;
            private final String mFlag;
            /**
             * Filled once in the static block; an unknown flag or name finds nothing and the
             * lookups return null.
             */
            private static Map<String, Visibility> sFlagToValue = new HashMap<>();
            private static Map<String, Visibility> sNameToValue = new HashMap<>();

            // enum ordinal is based on declaration order!
            public static Visibility max(Visibility l, Visibility r) { return (l.ordinal() > r.ordinal() ? l : r); }
            public static Visibility min(Visibility l, Visibility r) { return (l.ordinal() < r.ordinal() ? l : r); }

            static {
                for(Visibility v : values()) { sFlagToValue.put(v.mFlag, v); }
                for(Visibility v : values()) { sNameToValue.put(v.mName, v); }
                sNameToValue.put(PUBLIC_API.mName, HIDDEN_API);  // the name "public" resolves to HIDDEN_API
            }

            public static Visibility convertFromFlag(String aFlag) { return sFlagToValue.get(aFlag); }
            public static Visibility convertFromString(String aString) { return sNameToValue.get(aString); }

            Visibility(String aName, String aFlag) { mName=aName; mFlag=aFlag; }

            public String getName() { return mName; }
            public String getFlag() { return mFlag; }

            public boolean greaterThan(Visibility aVisibility) { return (ordinal() > aVisibility.ordinal()); }
            public boolean greaterThanOrEqualTo(Visibility aVisibility) { return (ordinal() >= aVisibility.ordinal()); }
            public boolean lessThan(Visibility aVisibility) { return (ordinal() < aVisibility.ordinal()); }
            public boolean lessThanOrEqualTo(Visibility aVisibility) { return (ordinal() <= aVisibility.ordinal()); }
        }

        /**
         * Inner (non-static) class, so an instance can only be created through an Entry;
         * Entry.addVersion is the one place that does so.
         */
        public class Version {
            private final ConnectIQVersion mMinSdkVersion;
            private final Visibility mVisibility;

            public Version(ConnectIQVersion aMinSdkVersion, Visibility aVisibility) { mMinSdkVersion = aMinSdkVersion; mVisibility = aVisibility; }
            public ConnectIQVersion getMinSdkVersion() { return mMinSdkVersion; }
            public Visibility getVisibility() { return mVisibility; }
            public boolean isHideSpotifyApi() { return mVisibility == Visibility.SPOTIFY_API; }
            public boolean isSeeNoEvilApi() { return mVisibility == Visibility.HIDDEN_API; }
            public boolean isPublic() { return mVisibility == Visibility.PUBLIC_API; }
        }

        /**
         * Fixed for the life of the entry; a later addSymbolEntry with a different value for the
         * same name leaves it unchanged.
         */
        private final int mSymbolValue;
        private final List<Version> mVersions;

        public Entry(int aSymbolValue) {
            mSymbolValue = aSymbolValue;
            mVersions = new ArrayList<>();
        }

        /**
         * Keeps the list with both version and visibility strictly rising, so it holds at most
         * three items. Example: adding (1.0.0 h), (2.0.0 s), (2.0.0 p), (3.0.0 h) sorts to that
         * order; the bottom-up pass drops (2.0.0 s), since the later (2.0.0 p) with the same
         * version wins; the top-down pass then drops (3.0.0 h), because p already came before it,
         * leaving [1.0.0 h, 2.0.0 p].
         */
        public void addVersion(ConnectIQVersion aVersion, Visibility aVisibility) {
            mVersions.add(new Version(aVersion, aVisibility));

            // sort ascending by version, then by visibility
            Collections.sort(mVersions,
                    (Version left, Version right) -> {
                        int compareVersion = left.getMinSdkVersion().compareTo(right.getMinSdkVersion());
                        return compareVersion != 0 ? compareVersion : left.getVisibility().compareTo(right.getVisibility());
                    }
            );

            // remove duplicate versions from the bottom of the list upwards
            ConnectIQVersion lastVersion = null;
            // Walking backwards means that, for a repeated version, the item kept is the one
            // sorted last, which has the highest visibility.
            ListIterator<Version> versionIterator = mVersions.listIterator(mVersions.size());
            while(versionIterator.hasPrevious()) {
                ConnectIQVersion currentVersion = versionIterator.previous().getMinSdkVersion();
                if(lastVersion!=null && lastVersion.equals(currentVersion)) {
                    versionIterator.remove();
                } else {
                    lastVersion = currentVersion;
                }
            }

            // from the top down, remove entries whose visibility does not exceed an earlier one -- 'public' is the highest visibility
            Visibility lastVisibility = null;
            versionIterator = mVersions.listIterator();
            while(versionIterator.hasNext()) {
                Visibility currentVisibility = versionIterator.next().getVisibility();
                if(lastVisibility!=null && lastVisibility.greaterThanOrEqualTo(currentVisibility)) {
                    versionIterator.remove();
                } else {
                    lastVisibility = currentVisibility;
                }
            }
        }

        public int getSymbolValue() { return mSymbolValue; }
        public List<Version> getVersions() { return mVersions; }
    }

    // variables
    private final Map<String, Entry> mSymbols = new TreeMap<>();
    /**
     * Highest symbol value handed out or read so far; addSymbol numbers new names from one above
     * it, so the first auto-numbered symbol gets 1.
     */
    private int mSymbolMax = 0;

    // methods
    public void addSymbol(String aName, ConnectIQVersion aVersion, Entry.Visibility aVisibility) {
        Entry entry = mSymbols.get(aName);
        if(entry==null) {
            int symbolValue = ++mSymbolMax;
            entry = new Entry(symbolValue);
            mSymbols.put(aName, entry);
        }
        entry.addVersion(aVersion, aVisibility);
    }

    public boolean hasSymbol(String name) { return mSymbols.containsKey(name); }
    
    /**
     * Used when the value is dictated by a file. The scan over every entry makes this linear in
     * table size. Raising mSymbolMax keeps later addSymbol numbers above any value read in.
     */
    public void addSymbolEntry(String aName, int aValue, ConnectIQVersion aVersion, Entry.Visibility aVisibility) {
        // reject a symbol value that is already used by another name
        for(Map.Entry<String, Entry> entry : mSymbols.entrySet()) {
            String name  = entry.getKey();
            Entry  cmpry = entry.getValue();
            if(cmpry.getSymbolValue() == aValue && !name.equals(aName)) {
                throw new java.lang.RuntimeException("Duplicate API symbol value: " + aValue + " (" + aName + ")");
            }
        }

        Entry entry = mSymbols.get(aName);
        if(entry==null) {
            // For an existing name, aValue is not stored; only the version is merged.
            if(mSymbolMax < aValue) { mSymbolMax = aValue; }
            entry = new Entry(aValue);
            mSymbols.put(aName, entry);
        }
        entry.addVersion(aVersion, aVisibility);
    }

    public Map<String, Entry> getSymbols() { return mSymbols; }

    // read/write methods
    private MonkeyC2020Parser createParser(String aFilename) throws IOException {
        MonkeyC2020Lexer lexer = new MonkeyC2020Lexer(CharStreams.fromFileName(aFilename));
        CommonTokenStream tokens = new CommonTokenStream(lexer);
        return new MonkeyC2020Parser(tokens);
    }

    /**
     * Tries the faster SLL prediction first, with bailing and no listeners, so a failure surfaces
     * as one exception and not as printed errors. The retry builds a fresh lexer and parser,
     * because the first token stream has already been consumed, and parses with the default LL
     * mode and error reporting.
     */
    private MonkeyC2020Parser.ProgramContext getProgramContext(String aFilename) throws IOException {
        try {
            MonkeyC2020Parser parser = createParser(aFilename);
            parser.getInterpreter().setPredictionMode(PredictionMode.SLL);
            parser.setErrorHandler(new BailErrorStrategy());
            parser.removeErrorListeners();
            return parser.program();
        } catch (ParseCancellationException e) {
            // SLL prediction failed, fallback on LL prediction
            MonkeyC2020Parser parser = createParser(aFilename);
            return parser.program();
        }
    }

    /**
     * The builder receives this database, the SDK version and the context, and walks the parse
     * tree from its program root.
     */
    public void processFile(String aFilename, ConnectIQVersion aVersion, SymbolsDbContext aContext) throws IOException {
        MonkeyC2020Parser.ProgramContext context = getProgramContext(aFilename);

        SymbolsDbBuilder antlrVisitor = new SymbolsDbBuilder(this, aVersion, aContext, aFilename);
        antlrVisitor.visitProgram(context);
    }

    /**
     * Reads the format writeSymbolsDb produces: "name value version flag", followed by lines "-
     * version flag" that reuse the previous name and value. Example: "foo 5 1.0.0 h" then "- 2.0.0
     * p" adds both versions to foo with value 5. A leading "-" with no earlier name passes a null
     * name on.
     */
    public void readSymbolsDb(InputStream aStream) throws IOException {
        String name = null;
        int value = 0;
        try(Scanner scanner = new Scanner(aStream)) {
            while(scanner.hasNext()) {
                String newName = scanner.next();
                if(!newName.equals("-")) {
                    name = newName;
                    value = scanner.nextInt();
                }
                ConnectIQVersion version = new ConnectIQVersion(scanner.next());
                // An unrecognized flag gives a null visibility here.
                Entry.Visibility visibility = Entry.Visibility.convertFromFlag(scanner.next());
                addSymbolEntry(name, value, version, visibility);
            }
        }
    }

    /**
     * Closing the PrintWriter also closes aStream. Names come out in sorted order, since mSymbols
     * is a TreeMap.
     */
    public void writeSymbolsDb(OutputStream aStream) throws FileNotFoundException {
        try(PrintWriter pw = new PrintWriter(aStream)) {
            for(Map.Entry<String, Entry> entry : mSymbols.entrySet()) {
                String name  = entry.getKey();
                Entry  cmpry = entry.getValue();

                pw.write(name);
                pw.write(" ");
                pw.print(cmpry.getSymbolValue());

                boolean firstIteration = true;
                // Each entry has at least one version, because both add methods call addVersion on
                // creation, so each name line is ended by println.
                for(Entry.Version version : cmpry.getVersions()) {
                    if(firstIteration) {
                        pw.write(" ");
                        firstIteration = false;
                    } else {
                        pw.write(" - ");
                    }

                    pw.write(version.getMinSdkVersion().toString());
                    pw.write(" ");
                    pw.write(version.getVisibility().getFlag());

                    pw.println();
                }
            }
        }
    }

    /**
     * Reads the format writeApiDb produces: one leading version token, then "name value" pairs.
     * The version written is not kept; each symbol is stored with version 99.9.9 and the lowest
     * visibility.
     */
    public void readApiDb(InputStream aStream) throws IOException {
        ConnectIQVersion version = new ConnectIQVersion(99, 9, 9);
        Entry.Visibility visibility = Entry.Visibility.SPOTIFY_API;
        try(Scanner scanner = new Scanner(aStream)) {
            // skip the sdk version
            if(scanner.hasNext()) {
                scanner.next();
            }

            // now read symbol table
            while(scanner.hasNext()) {
                String name = scanner.next();
                // nextInt throws if a name has no number after it.
                int value = scanner.nextInt();
                addSymbolEntry(name, value, version, visibility);
            }
        }
    }

    /**
     * Writes aApiDbVersion on the first line, then one "name value" line for each symbol that
     * getVisibleSymbols accepts, in name order.
     */
    public void writeApiDb(OutputStream aStream,
                           ConnectIQVersion aApiDbVersion,
                           ConnectIQVersion aSdkVersion, Entry.Visibility aVisibility) throws FileNotFoundException {
        try(PrintWriter pw = new PrintWriter(aStream)) {
            // first write the sdk version
            pw.println(aApiDbVersion.toString());

            // now write the symbols which match the criteria specified in the input arguments
            Map<String,Integer> symbols = getVisibleSymbols(aSdkVersion, aVisibility);
            for(Map.Entry<String, Integer> entry : symbols.entrySet()) {
                pw.print(entry.getKey());
                pw.print(" ");
                pw.println(entry.getValue());
            }
        }
    }

    /**
     * A symbol is included as soon as one of its versions passes both tests. Example: with
     * versions [1.0.0 h, 2.0.0 p], a query for 1.5.0 and p matches neither (h is below p, and
     * 2.0.0 is after 1.5.0), so the symbol is left out; a query for 2.0.0 and p includes it.
     */
    public Map<String,Integer> getVisibleSymbols(ConnectIQVersion aSdkVersion, Entry.Visibility aVisibility) {
        Map<String,Integer> symbols = new TreeMap<>();
        for(Map.Entry<String, Entry> entry : mSymbols.entrySet()) {
            String name  = entry.getKey();
            Entry  cmpry = entry.getValue();

            for(Entry.Version version : cmpry.getVersions()) {
                // when a visibility is given, the versioned visibility must be greater than or equal to it.
                // When not set, any visibility is accepted.
                boolean acceptableVisibility
                        = ((aVisibility       ==null    ) || version.getVisibility().greaterThanOrEqualTo(aVisibility     ));
                // when an sdk-version is given, the versioned minimum sdk-version must be less than or equal to it.
                // When not set, any version is accepted.
                boolean acceptableVersion
                        = ((aSdkVersion==null) || version.getMinSdkVersion()      .lessThanOrEqualTo   (aSdkVersion));
                if(acceptableVisibility && acceptableVersion) {
                    // one matching version is enough to make the symbol visible
                    symbols.put(name, cmpry.getSymbolValue());
                    break;
                }
            }
        }
        // Returns a new map, so callers can change it without touching mSymbols.
        return symbols;
    }
}
