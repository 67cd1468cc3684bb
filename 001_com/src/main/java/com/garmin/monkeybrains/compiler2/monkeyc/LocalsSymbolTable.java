/*
 * Keeps a stack of nested local scopes for code generation, where each scope maps local names to
 * slot numbers and carries its block labels and the type substitutions active inside it. A push
 * opens a scope at the head of a linked list and a pop moves it into a retained list of finished
 * environments, so calls must nest. Name, file-info and label lookups walk from the innermost
 * scope outward, so an inner definition shadows an outer one. The first scope pushed onto an empty
 * stack is seeded with "me" and "self" at slot 0.
 */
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
 * Stack of scoped local symbol tables.
 */
public class LocalsSymbolTable {
    /**
     * One scope: slot numbers, whether each name is an argument or a local, where each was
     * declared, its labels and its substitutions.
     */
    public static class TableEntry {
        public enum LocalType {
            ARG,
            LOCAL
        }

        /**
         * Maps each local name declared in this scope to its slot number.
         */
        private final SymbolTable mTable = new SymbolTable();

        // Map of symbol names to their types.
        private final HashMap<String, LocalType> mLocalTypeTable = new HashMap<>();

        // Map of symbol names to their file info.
        private final HashMap<String, FileInfo> mLocalFileInfoTable = new HashMap<>();

        /**
         * The test and exit labels may be null; getContinueLabel and getBreakLabel skip scopes
         * where they are null.
         */
        private final String mStartLabel;
        private final String mTestLabel;
        private final String mExitLabel;
        private final String mEndLabel;

        // Type substitutions active in this scope.
        private TypeSubstitution mSubstitutions;

        /**
         * The argument order is start, end, test, exit, which differs from the order of the
         * fields.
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

        public SymbolTable getTable() { return mTable; }
        public HashMap<String, LocalType> getLocalTypeTable() { return mLocalTypeTable; }
        public HashMap<String, FileInfo> getLocalFileInfoTable() { return mLocalFileInfoTable; }
        public String getStartLabel() { return mStartLabel; }
        public String getEndLabel() { return mEndLabel; }
        public String getExitLabel() { return mExitLabel; }
        public String getTestLabel() { return mTestLabel; }
        public TypeSubstitution getSubstitutions() { return mSubstitutions; }
        /**
         * Drops every substitution of this scope at once, not only those for one variable.
         */
        public void clearSubstitutions() {
            mSubstitutions = TypeSubstitution.EMPTY;
        }
    }

    /**
     * push and pop work at the head and iteration starts there, so the first element is always the
     * innermost scope.
     */
    private final LinkedList<TableEntry> mLocalsStack = new LinkedList<TableEntry>();

    /**
     * Scopes in the order they were popped, kept after they leave the stack.
     */
    private final List<TableEntry> mEnvironments = new ArrayList<TableEntry>();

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
     * Returns the slot from the innermost scope that defines the name, or -1. With x at slot 1
     * outside and slot 3 inside, the result is 3.
     */
    public int getEntry(String aEntry) {
        for (TableEntry tableEntry : mLocalsStack) {
            SymbolTable sym = tableEntry.getTable();
            if (sym.hasEntry(aEntry)) {
                return sym.getEntry(aEntry);
            }
        }

        return -1;
    }

    /**
     * Checks if the variable has any substitutions
     * @param var Variable to check
     * @return True if has any substitutions, false if there are none
     */
    public boolean hasTypeSubstitution(TypeSubstitution.Variable var) {
        for(TableEntry tableEntry : mLocalsStack) {
            TypeSubstitution substitutions = tableEntry.getSubstitutions();
            if(substitutions.hasSubstitutions(var)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Fetches all substitutions on the stack for a type
     * @param var Variable to get substitutions of
     * @return Concatenated string of all of the substitution types
     */
    public String getTypeSubstitutions(TypeSubstitution.Variable var) {
        // A set merges duplicates across scopes, so the order of the joined parts is unspecified.
        Set<String> typeSubstitutions = new HashSet<>();
        for(TableEntry tableEntry : mLocalsStack) {
            TypeSubstitution substitutions = tableEntry.getSubstitutions();
            if(substitutions.hasSubstitutions(var)) typeSubstitutions.addAll(substitutions.getSubstitutions(var, false));
        }
        if(!typeSubstitutions.isEmpty()) {
            String allSubstitutions = "";
            // For substitutions A and B this builds "(A) && (B) && "; the next line cuts the last
            // four characters, the trailing " && ", giving "(A) && (B)". With none, the result is
            // "".
            for(String substitution : typeSubstitutions) allSubstitutions += "(" + substitution + ") && ";
            return allSubstitutions.substring(0, allSubstitutions.length() - 4);
        }
        return "";
    }

    /**
     * Clears all type substitutions relating to the specified var
     * @param var Variable to clear the type substitutions of
     */
    public void clearSubstitution(TypeSubstitution.Variable var) {
        // Walks from the outermost scope to the innermost. When a scope reports true for this
        // variable, all of that scope's substitutions are replaced with EMPTY.
        for(int i = mLocalsStack.size()-1; i >= 0; i--) {
            TableEntry entry = mLocalsStack.get(i);
            if(entry.getSubstitutions().clearVariableSubstitutions(var)) {
                entry.clearSubstitutions();
            }
        }
    }

    /**
     * Clears all member variable substitutions on the stack
     */
    public void clearMemberSubstitutions() {
        // A scope whose substitutions count as member substitutions loses all of its
        // substitutions.
        for(int i = mLocalsStack.size()-1; i >= 0; i--) {
            TableEntry entry = mLocalsStack.get(i);
            if(entry.getSubstitutions().isMemberSubstitution()) {
                entry.clearSubstitutions();
            }
        }
    }

    /**
     * Fetches any and all member variable substitutions on the stack
     * @return TypeSubstitution Node
     */
    public TypeSubstitution getMemberSubstitutions() {
        TypeSubstitution allMemberSubs = null;
        // Builds from the outermost scope inward: with S1 outside and S2 inside, the result is
        // AND(S1, S2). With no member substitutions it returns null.
        for(int i = mLocalsStack.size()-1; i >= 0; i--) {
            TableEntry entry = mLocalsStack.get(i);
            TypeSubstitution memberSubs = entry.getSubstitutions().getMemberSubstitutions();
            if(memberSubs != null) {
                if(allMemberSubs == null) {
                    allMemberSubs = memberSubs;
                } else {
                    allMemberSubs = new TypeSubstitutionNode(
                            TypeSubstitutionNode.Operation.AND,
                            allMemberSubs,
                            memberSubs);
                }
            }
        }
        return allMemberSubs;
    }

    /**
     * The innermost declaration wins; null if no scope recorded file info for the name.
     */
    public FileInfo getEntryFileInfo(String aEntry) {
        for (TableEntry tableEntry : mLocalsStack) {
            FileInfo foundInfo = tableEntry.getLocalFileInfoTable().get(aEntry);
            if (foundInfo != null) {
                return foundInfo;
            }
        }

        return null;
    }

    public String getScopeInfo() {
        // Uses only the innermost scope; peek gives null on an empty stack, so the next line then
        // throws. Null labels are printed as "null".
        TableEntry current = mLocalsStack.peek();

        return String.format("[ \"%s\" \"%s\" ]", current.getStartLabel(), current.getEndLabel());
    }

    /**
     * Returns the exit label of the nearest enclosing scope that has one, or null if none does.
     */
    public String getBreakLabel() {
        for (TableEntry tableEntry : mLocalsStack) {
            String label = tableEntry.getExitLabel();
            if (label != null) {
                return label;
            }
        }

        return null;
    }

    /**
     * Returns the test label of the nearest enclosing scope that has one, or null.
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
     * Unlike hasEntry, this checks only the innermost scope, so a name from an outer scope does
     * not count as already defined.
     */
    public boolean alreadyDefined(String name) {
        return mLocalsStack.peek().getTable().hasEntry(name);
    }

    public void addEntry(String aEntry, int aValue, FileInfo aInfo) {
        addEntry(aEntry, aValue, aInfo, TableEntry.LocalType.LOCAL);
    }

    /**
     * Writes into the innermost scope, so a scope must be pushed first. Re-adding a name in the
     * same scope overwrites its slot, kind and file info.
     */
    public void addEntry(String aEntry, int aValue, FileInfo aInfo, TableEntry.LocalType aType) {
        TableEntry table = mLocalsStack.peek();
        table.getTable().addEntry(aEntry, aValue);
        table.getLocalTypeTable().put(aEntry, aType);
        table.getLocalFileInfoTable().put(aEntry, aInfo);
    }

    public void push(String startLabel, String endLabel) {
        push(startLabel, endLabel, null, null);
    }

    public void push(String startLabel, String endLabel, String testLabel, String exitLabel) {
        TableEntry entry = new TableEntry(startLabel, endLabel, testLabel, exitLabel);
        // Only the bottom scope gets "me" and "self", both at slot 0; later scopes find them by
        // the outward search.
        if(mLocalsStack.isEmpty()) {
            entry.getTable().addEntry("me", 0);
            entry.getTable().addEntry("self", 0);
        }
        mLocalsStack.push(entry);
    }

    public void push(String startLabel, String endLabel, String testLabel, String exitLabel, TypeSubstitution substitutions) {
        TableEntry entry = new TableEntry(startLabel, endLabel, testLabel, exitLabel, substitutions);
        if(mLocalsStack.isEmpty()) {
            entry.getTable().addEntry("me", 0);
            entry.getTable().addEntry("self", 0);
        }
        mLocalsStack.push(entry);
    }

    public void push() {
        // A scope without labels, so break and continue lookups pass through it.
        this.push(null, null, null, null, TypeSubstitution.EMPTY);
    }

    public void push(TypeSubstitution substitutions) {
        this.push(null, null, null, null, substitutions);
    }

    public void pop() {
        // LinkedList.pop throws NoSuchElementException when no scope is open.
        mEnvironments.add(mLocalsStack.pop());
    }

    public List<TableEntry> getEnvironments() {
        return mEnvironments;
    }
}
