package com.garmin.monkeybrains.speaknoevil.markdown;

import com.garmin.monkeybrains.compiler2.ir.namespace.Namespace;
import com.garmin.monkeybrains.compiler2.ir.namespace.NamespaceId;
import com.garmin.monkeybrains.compiler2.ir.namespace.Typedef;
import com.garmin.monkeybrains.compiler2.ir.namespace.Valuedef;
import com.garmin.monkeybrains.languageserver.project.FileManager;
import com.garmin.monkeybrains.languageserver.project.Location;
import com.garmin.monkeybrains.languageserver.project.MonkeyCFileContext;
import com.garmin.monkeybrains.languageserver.workspace.WorkspaceContext;
import com.garmin.monkeybrains.speaknoevil.Context;
import com.garmin.monkeybrains.speaknoevil.ErrorHandler;
import com.garmin.monkeybrains.speaknoevil.ModuleId;
import com.garmin.monkeybrains.speaknoevil.html.parser.LinkHandler;
import com.garmin.monkeybrains.speaknoevil.model.ModuleEntry;

import java.util.List;

/**
 * Resolves documentation references to markdown link targets. Toybox symbols resolve through the
 * API namespace. Project symbols resolve only when both a workspace context and a file manager
 * were given.
 */
public class MarkdownContext extends Context {
    private final Namespace mApiNamespace;
    private final WorkspaceContext mWorkspaceContext;
    private final FileManager mFileManager;

    /**
     * With no workspace or file manager, ids outside Toybox never resolve and go through
     * checkInvalidSymbol.
     */
    public MarkdownContext(Namespace apiNamespace) {
        this(apiNamespace, null, null);
    }

    public MarkdownContext(Namespace apiNamespace, WorkspaceContext workspaceContext, FileManager fileManager) {
        super(new ErrorHandler());
        mApiNamespace = apiNamespace;
        mWorkspaceContext = workspaceContext;
        mFileManager = fileManager;
    }

    @Override
    public ModuleEntry find(ModuleId id) {
        var target = getTarget(id);
        if (target != null) {
            return new ModuleEntry(target);
        }
        return null;
    }

    /**
     * Returns the link target, or null when none can be made. Errors are reported here, so callers
     * just fall back to plain text.
     */
    public String getTarget(ModuleId id) {
        // TODO: Some level of import support?
        var modules = id.decompose();
        if (modules.isEmpty()) {
            return null;
        }

        var firstModule = modules.get(0);
        if (firstModule == null) {
            return null;
        }

        // If the type doesn't start with the global root, prepend it.
        if (!firstModule.equals("$")) {
            // The decomposed list is changed in place, so ids written with and without the "$"
            // root end up as the same NamespaceId.
            modules.add(0, "$");
        }

        var namespaceId = NamespaceId.get(modules);
        if (namespaceId.startsWith(NamespaceId.TOYBOX)) {
            var value = mApiNamespace.findValue(namespaceId);
            if (value == null) {
                // A failed lookup of TEST_TEST returns null without an error.
                if (!namespaceId.equals(NamespaceId.TEST_TEST)) {
                    getErrorHandler().reportError(com.garmin.monkeybrains.speaknoevil.Error.Code.UNKNOWN_SYMBOL, namespaceId.getLastModule(), namespaceId.getParent().toString());
                }
                return null;
            }

            // If this already has a link set, just use that and move on.
            String link = value.getMarkdownLink();
            // A link already stored on the value wins over building one.
            if (link != null) {
                return link;
            }

            // Otherwise go through the conversion process to get the link.
            return MarkdownLinkHandler.getApiTarget(value);
        }

        // Handle project symbols
        if (mWorkspaceContext != null && mFileManager != null) {
            var symbol = mWorkspaceContext.getDefinition(mFileManager, namespaceId);
            if (symbol == null) {
                // If the symbol is unknown, check to see if the parent name
                // refers to a type. If so, allow the symbol to not resolve
                // without reporting an error.
                symbol = mWorkspaceContext.getDefinition(mFileManager, namespaceId.getParent());
                // An unknown member of a known type stays unlinked without an error. The error is
                // reported only when the parent is missing or is not a Typedef.
                if (symbol == null || !(symbol.getValuedef() instanceof Typedef)) {
                    checkInvalidSymbol(id.toString());
                }
                return null;
            }

            // If this already has a link set, just use that and move on.
            String link = symbol.getValuedef().getMarkdownLink();
            if (link != null) {
                return link;
            }

            // Otherwise convert the location info to target
            var location = symbol.getLocation();
            // A definition with no location gives no link and reports no error.
            if (location == null) {
                return null;
            }
            return MarkdownLinkHandler.getAppTarget(location);
        }

        // Reached for non-Toybox ids when no workspace is available.
        checkInvalidSymbol(id.toString());
        return null;
    }

    /**
     * Texts listed in VALID_NON_LINKS may appear without a link, so they are not reported.
     */
    private void checkInvalidSymbol(String text) {
        if (!LinkHandler.VALID_NON_LINKS.contains(text)) {
            reportError(com.garmin.monkeybrains.speaknoevil.Error.Code.UNABLE_TO_CREATE_LINK, text);
        }
    }

    @Override
    public Format getFormat() {
        return Format.MARKDOWN;
    }

    @Override
    public boolean isApiType(ModuleId id) {
        return false;
    }
}
