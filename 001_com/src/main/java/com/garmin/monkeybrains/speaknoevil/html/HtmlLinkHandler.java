package com.garmin.monkeybrains.speaknoevil.html;

import com.garmin.monkeybrains.speaknoevil.Context;
import com.garmin.monkeybrains.speaknoevil.ModuleId;
import com.garmin.monkeybrains.speaknoevil.html.parser.LinkHandler;
import com.garmin.monkeybrains.speaknoevil.model.EnumGroup;
import com.garmin.monkeybrains.speaknoevil.model.Module;
import com.garmin.monkeybrains.speaknoevil.model.ModuleEntry;

import java.util.List;

public class HtmlLinkHandler extends LinkHandler {
    /** Current rendering context. */
    private Context mContext;

    /** The relative path to html file root. */
    private String mRelative;

    /**
     * Create a link handler with the given context and given relative
     * path back to the html root.
     */
    public HtmlLinkHandler(Context context, String relative) {
        mContext = context;
        mRelative = relative;
    }

    /**
     * Build a path for output html, by breaking the entire identifier into 
     * pieces.
     * @param typeId an id to decompose
     * @return a list of strings with the pieces
     */
    public static List<String> getDecomposedPath(ModuleId typeId) {
        String global = ModuleId.Root.GLOBAL.getSymbolName();
        String toybox = ModuleId.Root.TOYBOX.getSymbolName();
        // A trailing global or toybox root maps to the index page, and a leading
        // global root maps to the "Global" directory.

        List<String> components = typeId.decompose();

        // decompose() must return a non-empty, modifiable list. The last component is checked
        // first, so an id that is only the global root becomes ["index"], not ["Global"]. An id
        // such as [global root, "A"] becomes ["Global", "A"].
        String back = components.get(components.size() - 1);

        if (back.equals(global) || back.equals(toybox)) {
            components.set(components.size() - 1, "index");
        }
        back = components.get(0);
        if (back.equals(global)) {
            components.set(0, "Global");
        }
        return components;
    }
    /**
     * Build the path to the entry. This will include the full path from the html root,
     * to the file containing the module. The returned string is correct only for modules.
     * @param entry the module entry to link to.
     * @return a builder holding the path to the module's html file
     */
    private StringBuilder buildLinkToModule(Module entry) {
        StringBuilder stb = new StringBuilder();
        // mRelative has no trailing slash. Example: mRelative ".." and components ["A", "B"] give
        // "../A/B.html".
        stb.append(mRelative);

        List<String> path = getDecomposedPath(entry.getModuleId());

        for (String p : path) { stb.append('/').append(p); }
        stb.append(".html");
        return stb;
    }

    /**
     * Create an html link to the given entry. The link is relative to the
     * mRelative path, the html root. 
     *
     * @param entry the entry to link
     * @return an html string containing the constructed link.
     */
    @Override
    public String linkTo(ModuleEntry entry) {
        // resolving to the actual module
        // note that enum-modules get links to the parent module, but go through the parent module logic below.
        if (entry instanceof Module && !(entry instanceof EnumGroup)) {
            return buildLinkToModule((Module)entry).toString();
        }
        // Not a module, resolve to the containing module.
        ModuleEntry parent = mContext.find(entry.getParent());

        // If the parent is enum group, we need to modify the link to go to the parent of the enum group
        if (parent instanceof EnumGroup) {
            // A member of an enum group links to the page of the group's parent module. Only one
            // enum group level is skipped.
            parent = mContext.find(parent.getParent());
        }
        
        // If the parent is still not a module, report and bail.
        if (!(parent instanceof Module) || parent instanceof EnumGroup) {
            // After reporting, null is returned and the caller gets no link.
            mContext.reportError(com.garmin.monkeybrains.speaknoevil.Error.Code.UNKNOWN_MODULE,
                    parent != null ? parent.toString() : String.valueOf(entry.getParent()));
            return null;
        }

        // Members link into their module's page. Example: module page "../A/B.html" and id "x"
        // give "../A/B.html#x".
        StringBuilder stb = buildLinkToModule((Module)parent);
        stb.append('#');
        stb.append(entry.getId());
        return stb.toString();
    }

    /**
     * Return, as a hyperlink tag, the specified member. In this case
     * we need to resolve the complete path to the module containing
     * the entry. Then, we use a '#' symbol, and the id string to link into
     * the correct HTML page.
     *
     * @param fullMemberName name of member to link
     * @param textToDisplay the text shown for the link
     * @param format document format if known
     * @return HTML string
     */
    @Override
    protected String getLinkToMember(String fullMemberName, String textToDisplay, Context.Format format) {
        try {
            // A parse failure and a failed lookup end the same way: the text is returned unlinked,
            // and an error is reported unless the name is in VALID_NON_LINKS.
            ModuleId tid = ModuleId.parse(fullMemberName);
            ModuleEntry me = mContext.find(tid);
            if (me != null) {
                String link =  linkTo(me);
                if (link == null) {
                    return textToDisplay;
                }
                // The href value is single-quoted, and both the link and the text are inserted as
                // given.
                return String.format("<a href='%s'>%s</a>", link, textToDisplay);
            }
            // don't report non-resolution for things that are okay to paint entirely,
            // and should be okay for us not to link
            if (!VALID_NON_LINKS.contains(fullMemberName)) {
                mContext.reportError(com.garmin.monkeybrains.speaknoevil.Error.Code.UNABLE_TO_CREATE_LINK, fullMemberName);
            }
        } catch (Exception e) {
            // don't report non-resolution for things that are okay to paint entirely,
            // and should be okay for us not to link
            if (!VALID_NON_LINKS.contains(fullMemberName)) {
                mContext.reportError(com.garmin.monkeybrains.speaknoevil.Error.Code.UNABLE_TO_CREATE_LINK, fullMemberName);
            }

        }
        return textToDisplay;
    }

}
