package com.garmin.monkeybrains.speaknoevil.dita;

import com.garmin.monkeybrains.speaknoevil.Context;
import com.garmin.monkeybrains.speaknoevil.Filter;
import com.garmin.monkeybrains.speaknoevil.html.EntryRenderer;
import com.garmin.monkeybrains.speaknoevil.html.HtmlContext;
import com.garmin.monkeybrains.speaknoevil.html.TemplateLoader;
import com.garmin.monkeybrains.speaknoevil.model.Const;
import com.garmin.monkeybrains.speaknoevil.model.EnumGroup;
import com.garmin.monkeybrains.speaknoevil.model.Function;
import com.garmin.monkeybrains.speaknoevil.model.Module;
import com.garmin.monkeybrains.speaknoevil.model.ModuleEntry;
import com.garmin.monkeybrains.speaknoevil.model.NamedType;
import com.garmin.monkeybrains.speaknoevil.model.Var;

import java.io.PrintStream;
import java.util.Comparator;
import java.util.List;

/**
 * This class is responsible for rendering the DITA map class list, built off the HTML version
 */
public class DitaClassListRenderer extends EntryRenderer {

    //! The opening text of the class list
  private static final String LIST_HEADER = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n" + "<!DOCTYPE map PUBLIC \"-//OASIS//DTD DITA Map//EN\" \"map.dtd\">\r\n" + "\r\n" + "<map xml:lang=\"en-US\">\r\n";

    //! The closing text of the class list
    private static final String LIST_FOOTER = "</map>\r\n";

    //! The text which prefixes each class
    private static final String LIST_ENTRY_HEADER = "<topicref format=\"html\" scope=\"external\" href=\"%s\" keys=\"%s\">\r\n    <topicmeta><navtitle>%s</navtitle></topicmeta>\r\n";

    //! The text which postfixes each class
    private static final String LIST_ENTRY_FOOTER = "</topicref>\r\n";

    //! The current context object
    private final HtmlContext mContext;

    //! Whether links point to the external online documentation
    private boolean mIsExternal = false;

    /**
     * Class constructor
     * @param ctx Current Context object
     * @param ps The stream to contain output text
     * @param resource A loader for resource files (eg HTML templates)
     * @param isExternal Whether links point to the external online documentation
     */
    public DitaClassListRenderer(HtmlContext ctx, PrintStream ps, TemplateLoader resource, boolean isExternal) {
        super(ctx, ps, "./", resource);
        mContext = ctx;
        mIsExternal = isExternal;
    }

    /**
     * Retrieves the entire list then writes the file
     * @return true on success
     */
    @Override
    public boolean process() {
        // get the Root directory
        ModuleEntry root = mContext.getRootModule();
        // The whole tree is rendered into a string before anything is printed. println adds its
        // own line break after each part, and the header and entry strings already end in CRLF.
        String children = renderChild(root, null, 0);
        out().println(LIST_HEADER);
        out().println(children);
        out().println(LIST_FOOTER);
        return true;
    }

    /**
     * Retrieves the list of children in a given module
     * @param module The module to retrieve children from
     * @param depth The current list depth
     * @return entire list of formatted child classes
     */
    private String renderChildren(Module module, int depth) {
        Filter<Module> filter = new Filter<>();
        List<Module> children = filter.filter(module.getEntries(), Module.class);
        StringBuilder result = new StringBuilder();
        // Submodules are sorted by short name. EnumGroup entries are skipped here, and this
        // module's members follow after all submodules.
        children.sort(Comparator.comparing(ModuleEntry::getShortName));
        for (ModuleEntry child : children) {
            if (child instanceof EnumGroup) {
                continue;
            }
            String output = renderChild(child, module, depth);
            result.append(output);
        }

        result.append(renderMembers(module, depth));
        return result.toString();
    }

    /**
     * Formats an individual child
     * @param entry Module entry to receive children from
     * @param parent Parent of the module entry
     * @param depth the current list depth
     * @return the list of formatted child classes
     */
    private String renderChild(ModuleEntry entry, ModuleEntry parent, int depth) {
        StringBuilder result = new StringBuilder();
        String type = entry.getModuleId().toString();
        String path = type;
        String shortName = entry.getShortName();
        String navTitle = shortName;
        String suffix;
        // Members (Const, Var, Function, NamedType) link to an anchor on their parent's page. An
        // EnumGroup keeps its own path with a "-module" anchor. A Module links to its own page
        // with no anchor. Entries of any other kind produce no topicref at all.
        if (parent != null) {
            String parentShortName = parent.getShortName();
            if (entry instanceof Const) {
                suffix = "#" + shortName + "-const";
                path = parent.getModuleId().toString();
                navTitle = parentShortName + "." + entry.getShortName();
            } else if (entry instanceof Var) {
                suffix = "#" + shortName + "-var";
                path = parent.getModuleId().toString();
                navTitle = parentShortName + "." + entry.getShortName();
            } else if (entry instanceof Function) {
                suffix = "#" + shortName + "-instance_function";
                navTitle = parentShortName + "." + entry.getShortName() + "()";
                path = parent.getModuleId().toString();
            } else if (entry instanceof EnumGroup) {
                suffix = "#" + shortName + "-module";
                navTitle = parentShortName + "." + entry.getShortName();
            } else if (entry instanceof NamedType) {
                suffix = "#" + shortName + "-named_type";
                path = parent.getModuleId().toString();
                navTitle = parentShortName + "." + entry.getShortName();
            } else if (entry instanceof Module) {
                suffix = "";
                path = type;
                navTitle = parentShortName + "." + entry.getShortName();
            } else {
                return "";
            }
        } else {
            // Only the root has no parent. It links to index.html and is titled Toybox for an API
            // build, otherwise "$".
            path = "index";
            suffix = "";
            if (mContext.isApiBuild()) {
                navTitle = "Toybox";
            } else {
                navTitle = "$";
            }
        }
        // Dots in the module path become directories. For example, a Var x under Toybox.Lang gives
        // ../../../Toybox/Lang.html#x-var locally.
        String url;
        if (mIsExternal) {
            url = "https://apidocs.example/connect-iq/api-docs/" + path.replace('.', '/') + ".html";
        } else {
            url = "../../../" + path.replace('.', '/') + ".html";
        }
        if (suffix != null) {
            url += suffix;
        }
        // The keys attribute always takes the entry's own module id, even when the href points at
        // the parent's page.
        String listItemHeader = String.format(LIST_ENTRY_HEADER, url, type, navTitle);
        result.append(listItemHeader);

        // Nested entries are written before the closing tag, so the topicref tree mirrors the
        // module tree.
        if (entry instanceof Module) {
            if (((Module) entry).getEntries().size() > 0) {
                String children = renderChildren((Module) entry, depth + 1);
                result.append(children);
            }
        }

        // closing
        result.append(LIST_ENTRY_FOOTER);
        return result.toString();
    }

    private String renderMembers(Module entry, int depth) {
        StringBuilder result = new StringBuilder();
        // Members are not sorted here. They are grouped as functions, then vars, then named types.
        // Const entries are not listed by this method.
        List<Function> functions = getFilteredList(entry.getEntries(), Function.class);
        List<Var> vars = getFilteredList(entry.getEntries(), Var.class);
        List<NamedType> types = getFilteredList(entry.getEntries(), NamedType.class);
        for (Function f : functions) {
            result.append(renderChild(f, entry, depth + 1));
        }
        for (Var v : vars) {
            result.append(renderChild(v, entry, depth + 1));
        }
        for (NamedType t : types) {
            result.append(renderChild(t, entry, depth + 1));
        }

        return result.toString();
    }


    /**
     * Required method inherited by superclass
     * @return Context Current context object
     */
    @Override
    protected Context getContext() {
        return mContext;
    }

}
