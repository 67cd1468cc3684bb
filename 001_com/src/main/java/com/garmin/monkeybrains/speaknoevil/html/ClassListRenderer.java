package com.garmin.monkeybrains.speaknoevil.html;

import com.garmin.monkeybrains.speaknoevil.Context;
import com.garmin.monkeybrains.speaknoevil.ErrorHandler;
import com.garmin.monkeybrains.speaknoevil.Filter;
import com.garmin.monkeybrains.speaknoevil.model.EnumGroup;
import com.garmin.monkeybrains.speaknoevil.model.Module;
import com.garmin.monkeybrains.speaknoevil.model.ModuleEntry;

import java.io.PrintStream;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;

/**
 * This class is responsible for rendering the HTML class list
 */
public class ClassListRenderer extends EntryRenderer {

    //! The overall context section of the classlist
    private final HtmlContext mContext;

    /**
     * Class constructor
     * @param ctx The current Context object
     * @param ps The stream to contain output text
     * @param resource A loader for resource files (eg HTML templates)
     */
    public ClassListRenderer(HtmlContext ctx, PrintStream ps, TemplateLoader resource) {
        super(ctx, ps, "./", resource);
        mContext = ctx;
    }

    /**
     * Retrieves the overall entries in the class list
     * @return true on success
     */
    @Override
    public boolean process() {
        ModuleEntry root = mContext.getRootModule();
        Properties props = getProperties(root, null, 0, 0);
        Properties resultProps = new Properties();
        ErrorHandler errorHandler = mContext.getErrorHandler();
        // The root becomes one CLASS_LIST_ENTRY, with every descendant nested inside it through
        // SUBMODULES. That text fills ENTRIES of the outer CLASS_LIST template.
        resultProps.setProperty(Constants.ENTRIES, getTemplate(TemplateLoader.MonkeyCTemplate.CLASS_LIST_ENTRY).render(props, errorHandler));
        out().println(getTemplate(TemplateLoader.MonkeyCTemplate.CLASS_LIST).render(resultProps, errorHandler));
        return true;
    }

    private String renderChildren(Module module, int depth) {
        Filter<Module> filter = new Filter<>();
        List<Module> children = filter.filter(module.getEntries(), Module.class);
        ErrorHandler errorHandler = mContext.getErrorHandler();
        StringBuilder result = new StringBuilder();
        // count advances only for rendered children, so skipped EnumGroup entries do not break the
        // even/odd alternation.
        int count = 0;
        children.sort(Comparator.comparing(ModuleEntry::getShortName));
        for (ModuleEntry child : children) {
            if (child instanceof EnumGroup) {
                continue;
            }
            Properties props = getProperties(child, module, depth, count ++);
            result.append(getTemplate(TemplateLoader.MonkeyCTemplate.CLASS_LIST_ENTRY).render(props, errorHandler));
        }
        return result.toString();
    }

    /**
     * Retrieves the list of properties from within an entry
     * @param entry Entry containing properties
     * @param parent Parent of entry
     * @param depth How deep the recursion has descended
     * @param count Position of the entry among its siblings
     * @return Properties retrieved from entry
     */
    private Properties getProperties(ModuleEntry entry, ModuleEntry parent, int depth, int count) {
        Properties props = new Properties();
        props.setProperty(Constants.ID, entry.getId());
        props.setProperty(Constants.TITLE, entry.getTitle());
        props.setProperty(Constants.TYPE, entry.getModuleId().toString());
        // Rows alternate by position among rendered siblings: counts 0, 1, 2 give even, odd, even.
        props.setProperty(Constants.EVEN_ODD, ((count & 1) == 1 ? "odd" : "even"));
        props.setProperty(Constants.LINK, getHelper().linkTo(entry));
        // Indent grows by 15 per level: the root at depth 0 gets 15, its children 30, their
        // children 45.
        props.setProperty(Constants.PADDING, Integer.toString((depth + 1) * 15));
        props.setProperty(Constants.SHORT_NAME, entry.getShortName());
        if (parent != null) {
            props.setProperty(Constants.PARENT, parent.getShortName());
        }
        // Recursion goes through renderChildren, one depth level further per step. SUBMODULES
        // stays unset rather than empty when no child renders, for example in a module holding
        // only EnumGroup or non-module entries.
        if (entry instanceof Module) {
            if (((Module) entry).getEntries().size() > 0) {
                String result = renderChildren((Module) entry, depth + 1);
                if (!result.isEmpty()) {
                    props.setProperty(Constants.SUBMODULES, result);
                }
            }
        }
        return props;
    }

    /**
     * Required method inherited by superclass
     * @return Current context object
     */
    @Override
    protected Context getContext() {
        return mContext;
    }

}
