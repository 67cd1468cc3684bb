/*
 * Builds link targets for Markdown documentation and turns member references into Markdown or HTML
 * links. The static methods only format targets: getAppTarget points into a project source file at
 * a location, and getApiTarget builds a command link that opens the API documentation page for a
 * value. An instance holds a MarkdownContext, whose getTarget resolves an identifier to a target.
 * The overrides wrap that target into link text, or fall back to the plain text when nothing
 * resolves.
 */
package com.garmin.monkeybrains.speaknoevil.markdown;

import com.garmin.monkeybrains.compiler2.ir.namespace.Functiondef;
import com.garmin.monkeybrains.compiler2.ir.namespace.Moduledef;
import com.garmin.monkeybrains.compiler2.ir.namespace.NamespaceId;
import com.garmin.monkeybrains.compiler2.ir.namespace.Typedef;
import com.garmin.monkeybrains.compiler2.ir.namespace.Valuedef;
import com.garmin.monkeybrains.compiler2.ir.namespace.Variabledef;
import com.garmin.monkeybrains.languageserver.project.Location;
import com.garmin.monkeybrains.speaknoevil.Context;
import com.garmin.monkeybrains.speaknoevil.ModuleId;
import com.garmin.monkeybrains.speaknoevil.html.parser.LinkHandler;
import com.garmin.monkeybrains.speaknoevil.model.ModuleEntry;

public class MarkdownLinkHandler extends LinkHandler {
    private static final String FILE_LINK_FORMAT = "%s#L%d,%d-%2$d,%d";
    /**
     * getApiTarget fills both %s fields: the member tag first, then the namespace page.
     */
    private static final String TOYBOX_LINK_FORMAT = "command:monkeyc.viewApiDocumentation?[\"%s\",\"%s\"]";

    private final MarkdownContext mContext;

    /**
     * Location values are zero-based and are each shifted by one for the link.
     */
    public static String getAppTarget(Location location) {
        return String.format(FILE_LINK_FORMAT,
                location.getUri(),
                location.getLine() + 1,
                location.getStartPosition() + 1,
                location.getEndPosition() + 1);
    }

    public static String getApiTarget(Valuedef value) {
        var signatureId = value.getId();
        var tag = "";

        // A module links to its own page with an empty tag; any other value links to its parent's
        // page with a tag naming the member.
        if (!(value instanceof Moduledef)) {
            // Split the member name off the ID.
            var name = signatureId.getLastModule();
            signatureId = signatureId.getParent();

            // Then determine the actual entry type.
            var entryType = ModuleEntry.EntryType.MODULE;
            if (value instanceof Functiondef) {
                entryType = ModuleEntry.EntryType.FUNCTION;
            } else if (value instanceof Variabledef) {
                // Constant variables get a different tag suffix from variables that are not
                // constant.
                entryType = ((Variabledef)value).isConstVal() ? ModuleEntry.EntryType.CONSTANT : ModuleEntry.EntryType.VARIABLE;
            } else if (value instanceof Typedef) {
                entryType = ModuleEntry.EntryType.NAMED_TYPE;
            }

            // Format the tagged symbol to match the navigation tree.
            tag = String.format("%s-%s", name, entryType.getTypeId());
        }

        // Now that the signature ID is decomposed, check it against toybox.
        // Have to use index in lieu of toybox to match URI format.
        String namespace;
        // The Toybox namespace itself maps to the index page.
        if (signatureId.equals(NamespaceId.TOYBOX)) {
            namespace = "index";
        } else {
            // Strip the leading context for any other namespace.
            namespace = signatureId.toString();
            if (namespace.startsWith("$")) {
                namespace = namespace.substring(2);
            }
        }

        // Finally with all the info, build the navigation link.
        return String.format(TOYBOX_LINK_FORMAT, tag, namespace);
    }

    public MarkdownLinkHandler(MarkdownContext ctx) {
        mContext = ctx;
    }

    @Override
    public String linkTo(ModuleEntry entry) {
        // linkTo relies on the entry already carrying a link; when it has none, an internal error
        // is reported and no link is computed here.
        if (entry == null) {
            return null;
        }

        var link = entry.getLink();
        if (link != null) {
            return link;
        }
        mContext.reportError(com.garmin.monkeybrains.speaknoevil.Error.Code.INTERNAL_ERROR, "Expected link not found in module entry");
        return null;
    }

    @Override
    protected String getLinkToMember(String identifier, String text, Context.Format format) {
        var id = ModuleId.parse(identifier);
        // getTarget may itself report unknown-symbol or unable-to-create-link errors through the
        // context before returning null.
        var target = mContext.getTarget(id);
        if (target != null) {
            if (format.isHtml()) {
                return String.format("<a href='%s'>%s</a>", target, text);
            } else {
                return String.format("[%s](%s)", text, target);
            }
        }
        // An unresolved identifier comes back as its plain text, so the output stays readable
        // without a link.
        return text;
    }

}
