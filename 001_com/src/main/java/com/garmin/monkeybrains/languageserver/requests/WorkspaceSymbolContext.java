package com.garmin.monkeybrains.languageserver.requests;

import com.garmin.monkeybrains.compiler2.ir.namespace.Aliasdef;
import com.garmin.monkeybrains.compiler2.ir.namespace.NamespaceId;
import com.garmin.monkeybrains.compiler2.ir.namespace.Valuedef;
import com.garmin.monkeybrains.languageserver.project.FileManager;
import com.garmin.monkeybrains.languageserver.project.Location;
import com.garmin.monkeybrains.languageserver.project.MonkeyCFileContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.lsp4j.SymbolKind;
import org.eclipse.lsp4j.WorkspaceSymbol;
import org.eclipse.lsp4j.jsonrpc.messages.Either;

/**
 * This class encapsulates everything to implement a workspace symbol request.
 */
public class WorkspaceSymbolContext {
   /** The workspace symbol list. */
   private final List<WorkspaceSymbol> mWorkspaceSymbols;
  
   /**
    * Creates a new workspace symbol context.
    * @param fileManager The FileManager.
    */
   public WorkspaceSymbolContext(FileManager fileManager) {
      mWorkspaceSymbols = buildWorkspaceSymbols(fileManager);
   }
  
   /**
    * Gets the workspace symbol list.
    * @return The workspace symbol list.
    */
   public List<WorkspaceSymbol> getWorkspaceSymbols() {
      return mWorkspaceSymbols;
   }
  
   /**
    * Builds the workspace symbols.
    * @param fileManager The FileManager.
    * @return The workspace symbol list.
    */
   private List<WorkspaceSymbol> buildWorkspaceSymbols(FileManager fileManager) {
      List<WorkspaceSymbol> symbols = new ArrayList<>();
      // Every Monkey C file adds its defined symbols and then its locals. Nothing is merged across
      // files.
      for (MonkeyCFileContext fileCtx : fileManager.getMonkeyCContexts()) {
         for (Map.Entry<NamespaceId, MonkeyCFileContext.DefinedSymbolContext> entry : fileCtx.getDefinedSymbolMap().entrySet()) {
            MonkeyCFileContext.DefinedSymbolContext ctx = entry.getValue();
            Valuedef value = ctx.getValuedef();
            NamespaceId id = value.getId();
            
            SymbolKind kind = value.getSymbolKind();
            String name;
            if (value instanceof Aliasdef) {
               // the identifier for alias definitions is the alias name, so this is used instead
               name = id.getParent().getLastModule();
            } else {
               name = id.getLastModule();
            }
            // One WorkspaceSymbol is added per location, so a symbol defined in several places is
            // listed several times.
            for (Location location : ctx.getLocations()) {
               symbols.add(new WorkspaceSymbol(name, kind, Either.forLeft(location)));
            }
         }
         for (Map.Entry<NamespaceId, Location> entry : fileCtx.getDefinedLocalMap().entrySet()) {
            NamespaceId id = entry.getKey();
            // The last part must be non-empty, or charAt(0) throws. For example, a local id ending
            // in 12 under a parent ending in count is shown as count.
            String name = id.getLastModule();
            // In longer token scan locals, it is possible for multiple identifiers to exist with
            // the same name. To handle this the location index is used in the suffix of NamespaceId
            // as it guarantees name uniqueness.
            if (Character.isDigit(name.charAt(0))) {
               name = id.getParent().getLastModule();
            }
            // Locals are always reported as variables, whatever their type.
            symbols.add(new WorkspaceSymbol(name, SymbolKind.Variable, Either.forLeft(entry.getValue())));
         }
      }
      return symbols;
   }
}
