package com.garmin.monkeybrains.speaknoevil.html;

import com.garmin.monkeybrains.speaknoevil.Context;
import com.garmin.monkeybrains.speaknoevil.ErrorHandler;
import com.garmin.monkeybrains.speaknoevil.ModuleId;
import com.garmin.monkeybrains.speaknoevil.model.Module;
import com.garmin.monkeybrains.speaknoevil.model.ModuleEntry;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Set;

/**
 * Context for HTML documentation generation.
 *
 */
public class HtmlContext extends Context {
    private final Module mRoot;
    private final Set<String> mIncludedApis;

    // If not null, the set of symbols which are API types.
    private final Set<ModuleId> mApiTypes;

    // The minimum visibility of documented symbols.
    private ModuleEntry.Visibility mSymbolVisibility;

    // Whether secret symbols are shown in the output.
    private boolean mSecretSymbolsVisible;

    /**
     * Creates a new HtmlContext without a set of api types.
     * @param aRoot the root of the api syntax tree
     * @param aErrorHandler The ErrorHandler where all Errors
     *                            will be reported with this Context.
     * @param includedApis the list of filtered annotations to use for this build
     */
    public HtmlContext(ModuleId.Root aRoot, ErrorHandler aErrorHandler, Set<String> includedApis) {
        this(aRoot, aErrorHandler, includedApis, null);
    }

    /**
     * Creates a new HtmlContext for the given api.
     *
     * @param aRoot the root of the api syntax tree
     * @param aErrorHandler The ErrorHandler where all Errors
     *                            will be reported with this Context.
     * @param includedApis the list of filtered annotations to use for this build
     * @param aApiTypes if not null, the set of symbols which are api types
     */
    public HtmlContext(ModuleId.Root aRoot, ErrorHandler aErrorHandler, Set<String> includedApis, Set<ModuleId> aApiTypes) {
        super(aErrorHandler);

        // The root is a fresh, parentless Module with line -1, built from the root id's symbol
        // name rather than taken from any parsed source.
        mRoot = new Module(null, aRoot.getSymbolName(), null /* aAnnotations */, -1, false);
        mApiTypes = aApiTypes;
        // A null set is replaced by an empty one, so isIncludedApi returns false for every name
        // instead of failing.
        mIncludedApis = (null == includedApis) ? new HashSet<String>() : includedApis;

        // Apply build type.
        if (aRoot.equals(ModuleId.Root.TOYBOX)) {
            // Document only public symbols and hide secret symbols.
            mSymbolVisibility = ModuleEntry.Visibility.PUBLIC;
            mSecretSymbolsVisible = false;
        } else {
            // Document protected symbols and show secret symbols.
            mSymbolVisibility = ModuleEntry.Visibility.PROTECTED;
            mSecretSymbolsVisible = true;
        }
    }

    @Override
    public ModuleEntry find(ModuleId id) {
        // The root is matched by id before any path walking.
        if (id.equals(mRoot.getModuleId())) {
            return mRoot; // fast-path for root
        }

        ModuleEntry cur = null;

        // Ids whose first component is not the root's short name are resolved relative to the
        // root. Otherwise cur stays null, and the first component names the root for the walk
        // to start.
        if (id.decompose().isEmpty() || !mRoot.getShortName().equals(id.decompose().get(0))) {
            // The path doesn't start with the root name, so
            // start the search from the root module.
            cur = mRoot;
        }

        // Break "foo:bar:baz" into "foo", "bar", and "baz"
        for (String name : id.decompose()) {
            if (cur == null && name.equals(mRoot.getShortName())) {
                cur = mRoot;
            } else if (cur == null) {
                return null;
            } else if (cur instanceof Module) {
                cur = ((Module)cur).find(name);
            } else {
                return null;
            }
        }

        return cur;
    }

    @Override
    public boolean isApiType(ModuleId id) {
        return (null != mApiTypes) && mApiTypes.contains(id);
    }

    public boolean isApiBuild() {
        // This is true exactly when the context was built without a set of api types.
        return null == mApiTypes;
    }

    public ModuleEntry getRootModule() {
        return mRoot;
    }

    public boolean privateSymbolsHidden() {
        // This depends on the declaration order of ModuleEntry.Visibility: any level declared
        // after PRIVATE hides private symbols.
        return mSymbolVisibility.ordinal() > ModuleEntry.Visibility.PRIVATE.ordinal();
    }

    public boolean protectedSymbolsHidden() {
        return mSymbolVisibility.ordinal() > ModuleEntry.Visibility.PROTECTED.ordinal();
    }

    public void setSymbolVisibility(ModuleEntry.Visibility aSymbolVisibility) {
        mSymbolVisibility = aSymbolVisibility;
    }

    public boolean secretSymbolsHidden() {
        return ! mSecretSymbolsVisible;
    }

    public void setSecretSymbolsVisible(boolean aSecretSymbolsVisible) {
        mSecretSymbolsVisible = aSecretSymbolsVisible;
    }

    @Override
    public Format getFormat() {
        return Format.HTML;
    }

    public boolean isIncludedApi(String apiName) {
        return mIncludedApis.contains(apiName);
    }

    /**
     * erase any excluded API symbol or entry, moving specific members if needed
     */
    public void normalize() {
        mRoot.normalize(new ArrayDeque<String>());
    }
}
