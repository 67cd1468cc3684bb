/*
 * Base for the hierarchy request contexts, holding the lookups they share for finding the symbol
 * under a position. A position in the API description file is resolved to a NamespaceId through
 * the server's API namespace. A position in a parsed source file is resolved to a symbol context.
 * Both return null after logging when nothing suitable is found.
 */
package com.garmin.monkeybrains.languageserver.requests;

import com.garmin.monkeybrains.compiler2.ir.namespace.Namespace;
import com.garmin.monkeybrains.compiler2.ir.namespace.NamespaceId;
import com.garmin.monkeybrains.languageserver.LSClientLogger;
import com.garmin.monkeybrains.languageserver.LSContext;
import com.garmin.monkeybrains.languageserver.project.MonkeyCFileContext;
import com.garmin.monkeybrains.languageserver.project.MonkeyCSymbolContext;

import java.io.File;

import org.eclipse.lsp4j.Position;

public class HierarchyContext {
    /**
     * Separates the name or id from the root folder in hierarchy item data, as ContextBuilder
     * splits it.
     */
    public static final String DATA_SEPARATOR = ";";

    protected NamespaceId getSymbolInApiMir(File file, LSContext langServerCtx, Position pos) {
        NamespaceId id = null;

        // Only the API file held by the language-server context is searched; any other file is
        // refused with a general hierarchy log message.
        if (file.equals(langServerCtx.getApiMir())) {
            Namespace apiNamespace = langServerCtx.getApiNamespace();
            id = apiNamespace.getApiIdAtPosition(pos);
            if (id != null) {
                return id;
            }

            LSClientLogger.getInstance().logError(
                String.format("Unable to find API symbol in file '%s'.", file.getAbsolutePath())
            );

            return null;
        }

        LSClientLogger.getInstance().logError(
            String.format("Unable to build hierarchy for file '%s'.", file.getAbsolutePath())
        );

        return null;
    }

    protected MonkeyCSymbolContext getSymbolInMonkeyC(MonkeyCFileContext fileCtx, File file, Position pos) {
        MonkeyCSymbolContext symbolCtx = fileCtx.getSymbolAtPosition(file, pos);
        if (symbolCtx == null) {
            LSClientLogger.getInstance().logError(
                String.format("Unable to find symbol in file '%s'.", file.getAbsolutePath())
            );

            return null;
        }

        // Annotations and symbol constants are refused, the same filter the definition and hover
        // requests apply.
        if (symbolCtx.isAnnotation() || symbolCtx.isSymbolConstant()) {
            LSClientLogger.getInstance().logError(
                String.format(
                    "Unable to build hierarchy for symbol '%s' in file '%s'.",
                    symbolCtx.getName(),
                    file.getAbsolutePath()
                )
            );

            return null;
        }

        return symbolCtx;
    }
}
