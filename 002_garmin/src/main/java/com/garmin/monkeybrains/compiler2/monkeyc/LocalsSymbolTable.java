package com.garmin.monkeybrains.compiler2.monkeyc;

import com.garmin.monkeybrains.compiler2.ir.meta.FileInfo;
import com.garmin.monkeybrains.compiler2.monkeyc.visitors.localtypesubstitution.TypeSubstitution;
import com.garmin.monkeybrains.compiler2.monkeyc.visitors.localtypesubstitution.TypeSubstitutionNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Local variables sym table utility object.
 */
public class LocalsSymbolTable {
    /**
     * One lexical scope: slot numbers, local kinds and declaration positions keyed by name, plus
     * the labels and type substitutions that hold inside it. Scopes that are not loops carry null
     * test and exit labels.
     */
    public static class TableEntry {
        private final SymbolTable mTable = new SymbolTable();
        private final HashMap<String, LocalType> mLocalTypeTable = new HashMap<>();
        private final HashMap<String, FileInfo> mLocalFileInfoTable = new HashMap<>();
        private final String mStartLabel;
        private final String mTestLabel;
        private final String mExitLabel;
        private final String mEndLabel;
        private TypeSubstitution mSubstitutions;

        /**
         * The types of local variables we will have
         *   local (defined in a scope)
         *   arg (from a function or lambda decl)
         */
        public enum LocalType {
            ARG,
            LOCAL
        }

        /**
         * Argument order is start, end, test, exit. End comes before test, which differs from the
         * field order.
         */
        public TableEntry(String aStart, String aEnd, String aTest, String aExit, TypeSubstitution substitutions) {
            mStartLabel = aStart;
            mEndLabel = aEnd;
            mTestLabel = aTest;
            mExitLabel = aExit;
            mSubstitutions = substitutions;
        }

        public TableEntry(String aStart, String aEnd, String aTest, String aExit) {
            mStartLabel = aStart;
            mEndLabel = aEnd;
            mTestLabel = aTest;
            mExitLabel = aExit;
            mSubstitutions = TypeSubstitution.EMPTY;
        }

        public SymbolTable getTable() {
            return mTable;
        }

        public HashMap<String, LocalType> getLocalTypeTable() { return mLocalTypeTable; }

        public HashMap<String, FileInfo> getLocalFileInfoTable() { return mLocalFileInfoTable; }

        public String getStartLabel() {
            return mStartLabel;
        }

        public String getEndLabel() {
            return mEndLabel;
        }

        public String getExitLabel() {
            return mExitLabel;
        }

        public String getTestLabel() {
            return mTestLabel;
        }

        public TypeSubstitution getSubstitutions() {
            return mSubstitutions;
        }

        public void clearSubstitutions() {
            mSubstitutions = TypeSubstitution.EMPTY;
        }
    }

    /**
     * push and peek work at the head, so iteration runs from the innermost scope outward. Index
     * size()-1 is the outermost scope.
     */
    private final LinkedList<TableEntry> mLocalsStack = new LinkedList<>();
    /**
     * Every popped scope is kept here in the order it was closed. Nothing is ever removed.
     */
    private final List<TableEntry> mEnvironments = new ArrayList<>();

    /**
     * Check if the symbol table contains the name in any scope
     * @param aSymbol name of the symbol to check for
     * @return true if the symbol exists in any table otherwise false
     */
    public boolean hasEntry(String aSymbol) {
        for (TableEntry tableEntry : mLocalsStack) {
            SymbolTable sym = tableEntry.getTable();
            if (sym.hasEntry(aSymbol)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Return the value of an entry from the table
     * @param aEntry symbol name to return
     * @return integer value of the symbol, or -1 if it is not found
     */
    public int getEntry(String aEntry) {
        // The innermost scope wins, so an inner declaration shadows an outer one of the same name.
        // -1 means not found, so no real slot may use it.
        for (TableEntry tableEntry : mLocalsStack) {
            SymbolTable sym = tableEntry.getTable();
            if (sym.hasEntry(aEntry)) {
                return sym.getEntry(aEntry);
            }
        }
        return -1;
    }

    public boolean hasTypeSubstitution(TypeSubstitution.Variable var) {
        for (TableEntry tableEntry : mLocalsStack) {
            TypeSubstitution substitutions = tableEntry.getSubstitutions();
            if (substitutions.hasSubstitutions(var)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Gathers the substitutions for the variable from every scope and joins them as a conjunction.
     * Duplicates across scopes collapse in the set.
     */
    public String getTypeSubstitutions(TypeSubstitution.Variable var) {
        Set<String> typeSubstitutions = new HashSet<>();
        for (TableEntry tableEntry : mLocalsStack) {
            TypeSubstitution substitutions = tableEntry.getSubstitutions();
            if (substitutions.hasSubstitutions(var)) {
                typeSubstitutions.addAll(substitutions.getSubstitutions(var, false));
            }
        }
        if (!typeSubstitutions.isEmpty()) {
            String allSubstitutions = "";
            for (String substitution : typeSubstitutions) {
                allSubstitutions += "(" + substitution + ") && ";
            }
            // Drops the trailing " && " (four characters). {"A", "B"} gives "(A) && (B)", in set
            // iteration order, which is not fixed.
            return allSubstitutions.substring(0, allSubstitutions.length()-4);
        } else {
            return "";
        }
    }

    public void clearSubstitution(TypeSubstitution.Variable var) {
        // Walks from the outermost scope inward. clearVariableSubstitutions may prune the tree in
        // place; true means nothing is left, so the scope is reset to EMPTY.
        for (int i = mLocalsStack.size() - 1; i >= 0; i--) {
            TableEntry entry = mLocalsStack.get(i);
            if (entry.getSubstitutions().clearVariableSubstitutions(var)) {
                entry.clearSubstitutions();
            }
        }
    }

    public void clearMemberSubstitutions() {
        for (int i = mLocalsStack.size() - 1; i >= 0; i--) {
            TableEntry entry = mLocalsStack.get(i);
            // isMemberSubstitution also prunes member parts out of the tree in place. Every scope
            // loses them, even when the result is false.
            if (entry.getSubstitutions().isMemberSubstitution()) {
                entry.clearSubstitutions();
            }
        }
    }

    /**
     * ANDs the member parts of all scopes, outermost first. Returns null when no scope has any.
     */
    public TypeSubstitution getMemberSubstitutions() {
        TypeSubstitution allMemberSubs = null;
        for (int i = mLocalsStack.size() - 1; i >= 0; i--) {
            TableEntry entry = mLocalsStack.get(i);
            TypeSubstitution memberSubs = entry.getSubstitutions().getMemberSubstitutions();
            if (memberSubs != null) {
                if (allMemberSubs == null) {
                    allMemberSubs = memberSubs;
                } else {
                    allMemberSubs = TypeSubstitutionNode.createAndOrTypeSubstitution(TypeSubstitutionNode.Operation.AND, allMemberSubs, memberSubs);
                }
            }
        }
        return allMemberSubs;
    }


    // Search the symbol table for file info about the symbol
    public FileInfo getEntryFileInfo(String aEntry) {
        // The innermost declaration wins, matching getEntry.
        for (TableEntry tableEntry : mLocalsStack) {
            FileInfo foundInfo = tableEntry.getLocalFileInfoTable().get(aEntry);
            if (foundInfo != null) {
               return foundInfo;
            }
        }
        return null;
    }

    /**
     * Return the start and end instruction labels from the environments scope.
     *
     * @return a string in the form of [ "start_label" "end_label" ]
     */

    public String getScopeInfo() {
        // The first entry on the stack is the current local scope.
        TableEntry current = mLocalsStack.peek();
        // Needs at least one open scope; on an empty stack peek returns null and this throws.
        // Labels "a" and "b" give [ "a" "b" ].
        return String.format("[ \"%s\" \"%s\" ]", current .getStartLabel(), current.getEndLabel());
    }

    /**
     * Return the nearest break label for some in progress loop
     *
     * @return the exit location (break) label
     */
    public String getBreakLabel() {
        // Scopes that are not loops have a null exit label and are skipped, so this finds the
        // nearest enclosing loop. Returns null outside any loop.
        for (TableEntry tableEntry : mLocalsStack) {
            String label = tableEntry.getExitLabel();
            if (label != null) {
                return label;
            }
        }
        return null;
    }

    /**
     * Return the nearest continue label for some in progress loop
     *
     * @return the test location (continue) label
     */
    public String getContinueLabel() {
        for (TableEntry tableEntry : mLocalsStack) {
            String label = tableEntry.getTestLabel();
            if (label != null) {
                return label;
            }
        }
        return null;
    }

    /**
     * Check if a symbol name is already defined in the active scope.
     *
     * @param name of the symbol that is being checked
     * @return true if the symbol is already defined in the scope otherwise false.
     */
    public boolean alreadyDefined(String name) {
        // Only the innermost scope is checked, so reusing a name from an outer scope is allowed
        // and shadows it. Needs an open scope.
        return mLocalsStack.peek().getTable().hasEntry(name);
    }

    /**
     * Add a symbol and its value to the locals symbol table.  The symbol will be added
     * to the topmost scope.
     *
     * @param aEntry Symbol name
     * @param aValue Symbol value
     * @param aInfo FileInfo corresponding to position in file where the symbol is created
     */
    public void addEntry(String aEntry, int aValue, FileInfo aInfo) {
        addEntry(aEntry, aValue, aInfo, TableEntry.LocalType.LOCAL);
    }

    /**
     * Writes into the innermost scope only. A repeated name replaces its kind and file info in the
     * maps. Needs an open scope.
     */
    public void addEntry(String aEntry, int aValue, FileInfo aInfo, TableEntry.LocalType aType) {
        TableEntry table = mLocalsStack.peek();
        table.getTable().addEntry(aEntry, aValue);
        table.getLocalTypeTable().put(aEntry,aType);
        table.getLocalFileInfoTable().put(aEntry, aInfo);
    }

    /**
     * Create a new scope entry in the locals table.  The new scope will contain
     * the scope labels as needed.
     *
     * @param startLabel start label of a new scope
     * @param endLabel end label of a new scope
     */
    public void push(String startLabel, String endLabel) {
        push(startLabel, endLabel, null, null);
    }

    /**
     * Create a new scope entry in the locals table.  The new scope will contain
     * the scope labels as needed.
     *
     * @param startLabel start label of a new scope
     * @param endLabel end label of a new scope
     * @param testLabel test label of a new scope
     * @param exitLabel exit label of a new scope
     */
    public void push(String startLabel, String endLabel, String testLabel, String exitLabel) {
        TableEntry entry = new TableEntry(startLabel, endLabel, testLabel, exitLabel);
        // Only the outermost scope gets "me" and "self", both at slot 0. Every nested lookup falls
        // through to them.
        if (mLocalsStack.isEmpty()) {
            entry.getTable().addEntry("me", 0);
            entry.getTable().addEntry("self", 0);
        }
        mLocalsStack.push(entry);
    }

    /**
     * Same seeding as the four-label push; keep both in step.
     */
    public void push(String startLabel, String endLabel, String testLabel, String exitLabel, TypeSubstitution substitutions) {
        TableEntry entry = new TableEntry(startLabel, endLabel, testLabel, exitLabel, substitutions);
        if (mLocalsStack.isEmpty()) {
            entry.getTable().addEntry("me", 0);
            entry.getTable().addEntry("self", 0);
        }
        mLocalsStack.push(entry);
    }

    /**
     * No labels, so break and continue still resolve to the enclosing loop.
     */
    public void push() {
        push(null, null, null, null, TypeSubstitution.EMPTY);
    }

    public void push(TypeSubstitution substitutions) {
        push(null, null, null, null, substitutions);
    }

    /**
     * Pop the topmost scope from the locals table.
     */
    public void pop() {
        // LinkedList.pop throws NoSuchElementException on an empty stack.
        mEnvironments.add(mLocalsStack.pop());
    }

    public List<TableEntry> getEnvironments() {
        return mEnvironments;
    }

}
