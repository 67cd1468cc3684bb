package com.garmin.monkeybrains.compiler;

import com.garmin.connectiq.common.antlr.monkeybrains.MonkeybrainsParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * Turns a module path into a list of names and a separator-joined label. An imported first name is
 * expanded into its modules.
 */
public class ModuleIdList {

    private List<String> mModuleIdList;
    private final StringBuilder mModuleIdLabel;
    private Boolean mUsingExists;
    private final Context mCompilerContext;
    
    public enum LabelAction {
        
        /**
         * No prefix is added to the label.
         */
        APPEND_TOYBOX,
        
        /**
         * Prefix "globals" unless the first symbol was found in the import
         * table or is "Toybox".
         */
        APPEND_GLOBALS,
        
        /**
         * No prefix is added to the label.
         */
        APPEND_NOTHING
    }

    /**
     * Process a ModuleIdContext.
     * @param compilerCtx the compiler context
     * @param ctx the module id to process
     * @param append the label action
     * @param importTable the table of imported modules
     */
    ModuleIdList(Context compilerCtx, MonkeybrainsParser.ModuleIdContext ctx, LabelAction append, ImportTable importTable) {
        mCompilerContext = compilerCtx;
        mModuleIdList = new ArrayList<String>();
        mModuleIdLabel = new StringBuilder();
        mUsingExists = false;
        Stack<String> nameStack = new Stack<String>();
        MonkeybrainsParser.ModuleIdContext cur;

        // Names are pushed while walking the nested contexts, so the last symbol reached ends on
        // top of the stack and becomes the first path element.
        for (cur = ctx; cur != null; cur = cur.moduleId()) {
            nameStack.push(cur.symbol().getText());
        }

        moduleListHelper(nameStack, append, importTable);
    }
    
    /**
     * Process a list of symbols.
     * @param compilerCtx the compiler context
     * @param symbols the symbols to process
     * @param append the label action
     * @param importTable the table of imported modules
     */
    ModuleIdList(Context compilerCtx, ArrayList<String> symbols, LabelAction append, ImportTable importTable) {
        mCompilerContext = compilerCtx;
        mModuleIdLabel = new StringBuilder();
        Stack<String> nameStack = new Stack<String>();
        int i;

        // Symbols are pushed in list order, so the last list entry becomes the first path element.
        // For example, ["Lang", "Toybox"] yields Toybox then Lang.
        for(i = 0; i < symbols.size(); i++) {
            nameStack.push(symbols.get(i));
        }
        
        moduleListHelper(nameStack, append, importTable);
    }
    
    /**
     * Builds the module list and label from the name stack.
     * 
     * Order:
     * (1) Does the top symbol have an entry in the import table?
     *     yes: Use the imported modules in its place.
     *     no: Use the symbol itself.
     * (2) Append the remaining symbols of the stack.
     * (3) With APPEND_GLOBALS, if nothing was found in the import table and
     *     the first symbol is not 'Toybox': prepend 'globals'.
     * @param nameStack
     * @param append
     * @param importTable
     */
    private void moduleListHelper(Stack<String> nameStack, LabelAction append,
            ImportTable importTable) {
        List<String> modules;
        mModuleIdList = new ArrayList<String>();
        mUsingExists = false;
        // The stack must hold at least one name; peek on an empty stack throws
        // EmptyStackException.
        modules = importTable.findList(nameStack.peek());

        if(modules != null) {
            mUsingExists = true;
            for(String module : modules) {
                // The separator goes only between modules, never before the first one.
                mModuleIdLabel.append((mModuleIdLabel.toString().equals("") ? "" : mCompilerContext.getLabelSeparator()) + module);
                mModuleIdList.add(module);
            }
            nameStack.pop();
        } else {
            mModuleIdLabel.append(nameStack.peek());
            mModuleIdList.add(nameStack.pop());
        }

        while(!nameStack.empty()) {
            mModuleIdLabel.append((mCompilerContext.getLabelSeparator() + nameStack.peek()));
            mModuleIdList.add(nameStack.pop());
        }

        // For example, Foo.Bar with Foo not imported becomes "globals", separator, Foo, separator,
        // Bar. A path that starts with Toybox, or that came from an import, is left as is.
        if (append == LabelAction.APPEND_GLOBALS
            // Using clause was not found:
            && !mUsingExists
            // First symbol in list was not Toybox:
            && !mModuleIdList.get(0).equals("Toybox")) {

            mModuleIdLabel.insert(0, "globals" + mCompilerContext.getLabelSeparator());
            mModuleIdList.add(0, "globals");
        }
    }

    /**
     * Returns the list of elements required to access a symbol.
     * 
     * If the first symbol is found in the import table, the imported modules
     * are embedded in the list.
     * @return module list
     */
    public List<String> getList() {
        return mModuleIdList;
    }
    
    /**
     * Returns a label for locating code sections, joined with the label
     * separator.
     * @return label
     */
    public String getLabel() {
        // For Toybox paths every "/" in the label is replaced by "_".
        return (mModuleIdList.get(0).equals("Toybox"))
            ? mModuleIdLabel.toString().replaceAll("/", "_")
            : mModuleIdLabel.toString();
    }

    /**
     * Returns a printable label for a class or invoked method, joined with
     * dots, e.g. Toybox.Lang.String.toCharArray
     * @return label
     */
    public String getPrettyLabel() {
        StringBuilder label = new StringBuilder();
        int size = mModuleIdList.size();

        // Find index for printing the label.
        // If using clause is found and we're at 'globals' then skip.
        // else do nothing.
        for(int i = (mModuleIdList.get(0).equals("globals") && mUsingExists) ? 1 : 0;
            i < size;
            i++
        ) {
            label.append(
                mModuleIdList.get(i)
                + ((i == size - 1) ? "" : ".")
            );
        }

        return label.toString();
    }

    public Boolean foundInImportTable() {
        return mUsingExists;
    }
}
