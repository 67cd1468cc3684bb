/*
 * Builds one page listing every function and variable found under the root module. process walks
 * nested modules depth-first, sorts the gathered entries, renders each through the list-entry
 * template, then wraps the joined rows in the list template and prints them to the stream once.
 * Row links come from getHelper().
 */
package com.garmin.monkeybrains.speaknoevil.html;

import com.garmin.monkeybrains.speaknoevil.Context;
import com.garmin.monkeybrains.speaknoevil.ErrorHandler;
import com.garmin.monkeybrains.speaknoevil.Filter;
import com.garmin.monkeybrains.speaknoevil.model.EnumGroup;
import com.garmin.monkeybrains.speaknoevil.model.Function;
import com.garmin.monkeybrains.speaknoevil.model.Module;
import com.garmin.monkeybrains.speaknoevil.model.ModuleEntry;
import com.garmin.monkeybrains.speaknoevil.model.Var;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;

/**
 * This class renders a sorted list of all functions and variables found
 * in the module tree.
 */
public class MethodListRenderer extends EntryRenderer {
    /**
     * Kept as HtmlContext so the getContext override below returns this narrower context instead
     * of the base one.
     */
    private final HtmlContext mContext;

    /**
     * Construct the renderer with the context.
     * @param context the rendering context
     * @param out the stream receiving the output
     * @param templates the template loader
     */
    public MethodListRenderer(HtmlContext context, PrintStream out, TemplateLoader templates) {
        super(context, out, "./", templates);
        mContext = context;
    }

    /**
     * Render the list of functions and variables, sorted by name and then parent.
     */
    @Override
    public boolean process() {
        Module root = (Module) mContext.getRootModule();
        List<ModuleEntry> children = new ArrayList<>();
        recursiveGatherMethods(root, children);

        // Names are compared lowercased, so "Abd" sorts after "abc". Equal names fall back to the
        // parent's string, so getX in module A comes before getX in module B.
        children.sort(new Comparator<ModuleEntry>() {
            @Override
            public int compare(ModuleEntry lhs, ModuleEntry rhs) {
                String lhsName = lhs.getShortName().toLowerCase();
                String rhsName = rhs.getShortName().toLowerCase();
                int result = lhsName.compareTo(rhsName);
                if (result == 0) {
                    String lhsParentName = lhs.getParent().toString();
                    String rhsParentName = rhs.getParent().toString();
                    result = lhsParentName.compareTo(rhsParentName);
                }
                return result;
            }
        });

        StringBuffer entriesBuffer = new StringBuffer();
        ErrorHandler errorHandler = getContext().getErrorHandler();
        int count = 0;
        for (ModuleEntry child : children) {
            // The counter starts at 0 and rises once per row, so rows alternate even, odd, even in
            // sorted order.
            Properties props = getProperties(child, count++);
            entriesBuffer.append(getTemplate(TemplateLoader.MonkeyCTemplate.METHOD_LIST_ENTRY).render(props, errorHandler));
        }

        Properties methodListProps = new Properties();
        methodListProps.setProperty("Entries", entriesBuffer.toString());

        // Output is written only once, after every row has been rendered into the buffer.
        out().println(getTemplate(TemplateLoader.MonkeyCTemplate.METHOD_LIST).render(
                methodListProps, errorHandler));

        return true;
    }

    private void recursiveGatherMethods(Module module, List<ModuleEntry> children) {
        // Functions, then vars, of this module are added before descending into submodules; the
        // order here does not matter because process sorts afterwards.
        children.addAll(Filter.getFilteredList(module.getEntries(), Function.class));
        children.addAll(Filter.getFilteredList(module.getEntries(), Var.class));
        for (ModuleEntry childEntry : Filter.getFilteredList(module.getEntries(), Module.class)) {
            // Enum groups are not walked, so their members never appear in the list.
            if (childEntry instanceof EnumGroup) {
                continue;
            }
            if (childEntry instanceof Module) {
                recursiveGatherMethods((Module) childEntry, children);
            }
        }
    }

    private Properties getProperties(ModuleEntry entry, int count) {
        Properties props = new Properties();
        props.setProperty("Id", entry.getId());
        // Parity of the row index: count 3 gives "odd" and count 4 gives "even".
        props.setProperty("EvenOdd", (count & 1) == 1 ? "odd" : "even");
        props.setProperty("Link", getHelper().linkTo(entry));
        props.setProperty("ShortName", entry.getShortName());
        props.setProperty("Parent", entry.getParent().toString());
        return props;
    }

    @Override
    protected Context getContext() { return mContext; }
}
