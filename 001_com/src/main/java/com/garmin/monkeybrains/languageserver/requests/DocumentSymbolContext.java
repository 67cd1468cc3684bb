/*
 * Lists the symbols defined in one file for an outline request, computed once at construction. It
 * makes two passes over the file's parsed context: first the defined-symbol map, whose entries may
 * carry several locations, then the local definition map. Each becomes a DocumentSymbol whose full
 * range and selection range are the same range.
 */
package com.garmin.monkeybrains.languageserver.requests;

import com.garmin.monkeybrains.compiler2.ir.namespace.Aliasdef;
import com.garmin.monkeybrains.compiler2.ir.namespace.NamespaceId;
import com.garmin.monkeybrains.compiler2.ir.namespace.Valuedef;
import com.garmin.monkeybrains.languageserver.LSClientLogger;
import com.garmin.monkeybrains.languageserver.project.FileManager;
import com.garmin.monkeybrains.languageserver.project.Location;
import com.garmin.monkeybrains.languageserver.project.MonkeyCFileContext;
import com.garmin.monkeybrains.languageserver.workspace.WorkspaceManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.lsp4j.DocumentSymbol;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.SymbolInformation;
import org.eclipse.lsp4j.SymbolKind;
import org.eclipse.lsp4j.jsonrpc.messages.Either;

public class DocumentSymbolContext {
    private final List<Either<SymbolInformation, DocumentSymbol>> mDocumentSymbols;

    public DocumentSymbolContext(FileManager fileManager, RequestContext requestCtx) {
        mDocumentSymbols = buildDocumentSymbols(fileManager, requestCtx);
    }

    public List<Either<SymbolInformation, DocumentSymbol>> getDocumentSymbols() {
        return mDocumentSymbols;
    }
    
    private List<Either<SymbolInformation, DocumentSymbol>> buildDocumentSymbols(FileManager fileManager, RequestContext requestCtx) {
        File file = requestCtx.getFile();
        MonkeyCFileContext fileCtx = fileManager.getContextForMonkeyCFile(file);
        if (fileCtx == null) {
            LSClientLogger.getInstance().logError(
                String.format("Unable to build document symbols for file '%s'.", file.getAbsolutePath())
            );

            return new ArrayList<Either<SymbolInformation, DocumentSymbol>>();
        }

        List<Either<SymbolInformation, DocumentSymbol>> symbols = new ArrayList<Either<SymbolInformation, DocumentSymbol>>();
        // An entry can hold locations in other files. Only locations whose URI resolves to the
        // requested file are added, and each such location becomes its own symbol.
        for (Map.Entry<NamespaceId, MonkeyCFileContext.DefinedSymbolContext> entry : fileCtx.getDefinedSymbolMap().entrySet()) {
            MonkeyCFileContext.DefinedSymbolContext ctx = entry.getValue();

            Valuedef value = ctx.getValuedef();
            NamespaceId id = entry.getKey();
            SymbolKind kind = value.getSymbolKind();

            String name;
            // An alias is listed under its parent's last name part rather than its own last part.
            if (value instanceof Aliasdef) {
                name = id.getParent().getLastModule();
            }
            else {
                name = id.getLastModule();
            }
            
            for (Location location : ctx.getLocations()) {
                File locationFile = WorkspaceManager.convertUriToFile(location.getUri());
                if (locationFile != null && locationFile.equals(file)) {
                    Range range = location.getRange();
                    symbols.add(Either.forRight(new DocumentSymbol(name, kind, range, range)));
                }
            }
        }

        for (Map.Entry<NamespaceId, Location> entry : fileCtx.getDefinedLocalMap().entrySet()) {
            NamespaceId id = entry.getKey();
            // Locals are all reported as variables.
            SymbolKind kind  = SymbolKind.Variable;
            String name = id.getLastModule();
            // A local whose last id part begins with a digit takes its parent's last part as its
            // name instead; for example, an id ending in the part 0 is listed under the part
            // before it.
            if (Character.isDigit(name.charAt(0))) {
                name = id.getParent().getLastModule();
            }

            Range range = entry.getValue().getRange();

            symbols.add(Either.forRight(new DocumentSymbol(name, kind, range, range)));
        }

        return symbols;
    }
}
