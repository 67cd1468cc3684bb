package com.garmin.monkeybrains.compiler;

import com.garmin.monkeybrains.asm.SymbolTable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;

// Tracks nested scopes of local variables along with their scope labels.
public class LocalsSymbolTable {
    private final Boolean mHidden;
    /**
     * The innermost scope is on top. Lookups walk from the top down, so an inner definition
     * shadows an outer one with the same name.
     */
    private final Stack<TableEntry> mLocalsStack = new Stack<TableEntry>();
    /**
     * Popped scopes are kept here in the order they were popped.
     */
    private final List<TableEntry> mEnvironments = new ArrayList<TableEntry>();
    private PrivateClassSymbols.PrivateClassContext mPrivateSymbols;
    
    public Boolean isHidden() {
        return mHidden;
    }
    
    static public class TableEntry {

        private final SymbolTable mTable = new SymbolTable();
        private final HashMap<String, LocalType> mLocalTypeTable = new HashMap<String, LocalType>();
        private final String mStartLabel;
        private final String mEndLabel;
        private final String mExitLabel;
        private final String mTestLabel;
        
        public static enum LocalType {
            ARG,
            LOCAL        
        }   
        
        /**
         * Construct a new TableEntry with start, end, test, and exit labels
         * @param aStart -- this scope start label
         * @param aEnd -- this scope end label
         * @param aTest -- the current label that continue should return to
         * @param aExit -- the current break label
         */
        public TableEntry(String aStart, String aEnd, String aTest, String aExit) {
            mStartLabel = aStart;
            mEndLabel = aEnd;
            mTestLabel = aTest;
            mExitLabel = aExit;
        }

        /**
         * Get the symbol table
         * @return the symbol table of this scope
         */
        public SymbolTable getTable() {
            return mTable;
        }
        
        /**
         * Get the table for local types
         * @return the local type of each symbol in this scope
         */
        public HashMap<String, LocalType> getLocalTypeTable() {
            return mLocalTypeTable;
        }
        
        /**
         * Get the start label
         * @return label to be used for this scope
         */
        public String getStartLabel() {
            return mStartLabel;
        }

        /**
         * Get the end label
         * @return label to be used after the end of the scope
         */
        public String getEndLabel() {
            return mEndLabel;
        }
        
        /**
         * Get the exit label
         * @return the label for a break operation in this scope
         */
        public String getExitLabel() {
            return mExitLabel;
        }
        
        /**
         * Get the test label
         * @return the label to use for a continue
         */
        public String getTestLabel() {
            return mTestLabel;
        }
    };

    public LocalsSymbolTable(Boolean hidden, PrivateClassSymbols.PrivateClassContext privateSymbols) {
        mHidden = hidden;
        mPrivateSymbols = privateSymbols;
    }
    
    /**
     * Check whether a symbol is defined in any enclosing scope.
     * @param aSymbol the symbol to look up
     * @return true if the symbol is found
     */
    public boolean hasEntry(String aSymbol) {
        for (int i = mLocalsStack.size() - 1; i >= 0; i--) {
            SymbolTable sym = mLocalsStack.elementAt(i).getTable();
            if (sym.hasEntry(aSymbol))
                return true;
        }
        return false;
    }

    /**
     * Only names not bound as locals in any open scope are mangled, so a local hides a private
     * member with the same name.
     */
    public String getMangledName(String aSymbol) {
      if (mPrivateSymbols != null && !hasEntry(aSymbol)) {
        return mPrivateSymbols.getMangledName(aSymbol);
      } else {
        return aSymbol;
      }
    }
    
    /**
     * Returns the value from the innermost scope that defines the name, or -1 if no scope does.
     */
    public int getEntry(String aEntry) {
        for (int i = mLocalsStack.size() - 1; i >= 0; i--) {
            SymbolTable sym = mLocalsStack.elementAt(i).getTable();
            if (sym.hasEntry(aEntry))
                return sym.getEntry(aEntry);
        }
        return -1;
    }
    
    /**
     * Returns the nearest enclosing scope's exit label. Scopes pushed without labels, such as
     * plain blocks, are skipped. Returns null outside any labelled scope.
     */
    public String getBreakLabel() {
        for (int i = mLocalsStack.size() - 1; i >= 0; i--) {
            String label = mLocalsStack.elementAt(i).getExitLabel();
            if (label != null)
                return label;
        }
        return null;
    }
    
    /**
     * Same search as getBreakLabel, but over test labels.
     */
    public String getContinueLabel() {
        for (int i = mLocalsStack.size() - 1; i >= 0; i--) {
            String label = mLocalsStack.elementAt(i).getTestLabel();
            if (label != null)
                return label;
        }
        return null;
    }
    
    /**
     * Checks only the innermost scope. Stack.peek throws EmptyStackException if no scope has been
     * pushed.
     */
    public boolean alreadDefined(String label) {
        return (mLocalsStack.peek().getTable().hasEntry(label));
    }
    
    public void addEntry(String aEntry, int aValue) {
        addEntry(aEntry, aValue, TableEntry.LocalType.LOCAL);
    }
    
    /**
     * Requires an open scope. The type map uses HashMap.put, so re-adding a name overwrites its
     * recorded type.
     */
    public void addEntry(String aEntry, int aValue, TableEntry.LocalType aType) {
        TableEntry table = mLocalsStack.peek();
        SymbolTable s = table.getTable();
        s.addEntry(aEntry, aValue);
        HashMap<String, TableEntry.LocalType> t = table.getLocalTypeTable();
        t.put(aEntry, aType);
    }
    
    
    public void push(String startLabel, String endLabel) {
        push(startLabel, endLabel, null, null);
    }
    
    public void push(String startLabel, String endLabel, String testLabel, String exitLabel) {
        TableEntry entry = new TableEntry(startLabel, endLabel, testLabel, exitLabel);
        // Only the outermost scope binds "me" and "self", both to slot 0, so they resolve at any
        // nesting depth.
        if (mLocalsStack.empty()) {
            entry.getTable().addEntry("me", 0);
            entry.getTable().addEntry("self", 0);
        }

        mLocalsStack.push(entry);
    }

    public void push() {
        push(null, null, null, null);
    }


    /**
     * Keeps the popped scope for getEnvironments. Popping an empty table throws
     * EmptyStackException.
     */
    public void pop() {
        TableEntry s = mLocalsStack.pop();
        mEnvironments.add(s);
    }
    
    public List<TableEntry> getEnvironments() {
        return mEnvironments;
    }
}
