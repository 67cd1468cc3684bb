/*
 * Answers a definition-style request by computing, once at construction, the locations where the
 * symbol under a position is defined. The file's parsed context gives the symbol at the position.
 * A local symbol is resolved through the file's own map of local definitions. Any other symbol is
 * resolved by collecting the ids of its value definitions and asking the request's workspace for
 * their locations.
 */
package com.garmin.monkeybrains.languageserver.requests;

import com.garmin.monkeybrains.compiler2.ir.namespace.NamespaceId;
import com.garmin.monkeybrains.compiler2.ir.namespace.Valuedef;
import com.garmin.monkeybrains.languageserver.LSClientLogger;
import com.garmin.monkeybrains.languageserver.project.FileManager;
import com.garmin.monkeybrains.languageserver.project.Location;
import com.garmin.monkeybrains.languageserver.project.MonkeyCFileContext;
import com.garmin.monkeybrains.languageserver.project.MonkeyCSymbolContext;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.lsp4j.Position;

public class DefinitionContext {
    /**
     * Fixed at construction; the getter hands out this same list.
     */
    private final List<Location> mDefinitions;

    public DefinitionContext(FileManager fileManager, RequestContext requestCtx, Position position) {
        mDefinitions = buildDefinitions(fileManager, requestCtx, position);
    }

    public List<Location> getDefinitions() {
        return mDefinitions;
    }
    
    /**
     * Every failure path logs and returns a new empty list, so those paths never yield null; the
     * last step returns whatever the workspace lookup produces.
     */
    private List<Location> buildDefinitions(FileManager fileManager, RequestContext requestCtx, Position pos) {
        File file = requestCtx.getFile();
        MonkeyCFileContext fileCtx = fileManager.getContextForMonkeyCFile(file);
        if (fileCtx == null) {
            LSClientLogger.getInstance().logError(
                String.format("Unable to build definitions for file '%s'.", file.getAbsolutePath())
            );

            return new ArrayList<Location>();
        }

        MonkeyCSymbolContext symbolCtx = fileCtx.getSymbolAtPosition(file, pos);
        if (symbolCtx == null) {
            LSClientLogger.getInstance().logError(
                String.format("Unable to find symbol in file '%s'.", file.getAbsolutePath())
            );

            return new ArrayList<Location>();
        }

        // Annotations and symbol constants are excluded and yield an empty list.
        if (symbolCtx.isAnnotation() || symbolCtx.isSymbolConstant()) {
            LSClientLogger.getInstance().logError(
                String.format(
                    "Unable to build definitions for symbol '%s' in file '%s'.",
                    symbolCtx.getName(),
                    file.getAbsolutePath()
                )
            );

            return new ArrayList<Location>();
        }

        // A non-null local id settles the lookup: when the local map has no entry for it, the
        // result is empty and the value definitions are not consulted.
        NamespaceId id = symbolCtx.getLocalId();
        if (id != null) {
            Location location = fileCtx.getDefinedLocalMap().get(id);
            if (location != null) {
                // singletonList gives an immutable list, so callers must not add to the result.
                return Collections.singletonList(location);
            }
            
            LSClientLogger.getInstance().logError(
                String.format(
                    "Unable to build definitions for local symbol with id '%s' in file '%s'.",
                    id.toString(),
                    file.getAbsolutePath()
                )
            );

            return new ArrayList<Location>();
        }

        Set<Valuedef> valuedefs = symbolCtx.getValuedefs();
        if (valuedefs.isEmpty()) {
            LSClientLogger.getInstance().logError(
                String.format(
                    "Unable to find definitions for member symbol '%s' in file '%s'.",
                    symbolCtx.getName(),
                    file.getAbsolutePath()
                )
            );

            return new ArrayList<Location>();
        }

        // The set drops duplicate ids when several value definitions share one.
        Set<NamespaceId> ids = new HashSet<NamespaceId>();
        for (Valuedef v : valuedefs) {
            ids.add(v.getId());
        }

        List<Location> locations = requestCtx.getWorkspaceContext().getDefinitionLocation(fileManager, ids);

        return locations;
    }

}
