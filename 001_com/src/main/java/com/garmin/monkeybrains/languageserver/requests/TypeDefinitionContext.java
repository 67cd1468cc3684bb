package com.garmin.monkeybrains.languageserver.requests;

import com.garmin.monkeybrains.compiler2.ir.namespace.NamespaceId;
import com.garmin.monkeybrains.compiler2.ir.namespace.Valuedef;
import com.garmin.monkeybrains.compiler2.ir.types.EnumType;
import com.garmin.monkeybrains.compiler2.ir.types.ObjectInstance;
import com.garmin.monkeybrains.compiler2.ir.types.PolyType;
import com.garmin.monkeybrains.compiler2.ir.types.Type;
import com.garmin.monkeybrains.compiler2.ir.types.TypeUtils;
import com.garmin.monkeybrains.languageserver.LSClientLogger;
import com.garmin.monkeybrains.languageserver.project.FileManager;
import com.garmin.monkeybrains.languageserver.project.Location;
import com.garmin.monkeybrains.languageserver.project.MonkeyCFileContext;
import com.garmin.monkeybrains.languageserver.project.MonkeyCSymbolContext;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.lsp4j.Position;

/**
 * This class encapsulates everything to implement a type definition request.
 */
public class TypeDefinitionContext {
   /** The type definition locations. */
   private final List<Location> mTypeDefinitions;
  
   /**
    * Creates a new type definition context.
    * @param fileManager The FileManager.
    * @param requestCtx Information about the request.
    * @param pos The cursor position.
    */
   public TypeDefinitionContext(FileManager fileManager, RequestContext requestCtx, Position pos) {
      // Every early failure below returns an empty list rather than null.
      mTypeDefinitions = buildTypeDefinitions(fileManager, requestCtx, pos);
   }
  
   /**
    * Gets the type definition locations.
    * @return The type definition locations.
    */
   public List<Location> getTypeDefinitions() {
      return mTypeDefinitions;
   }
  
   /**
    * Builds the type definition locations.
    * @param fileManager The FileManager.
    * @param requestCtx Information about the request.
    * @param pos The cursor position.
    * @return The type definition locations.
    */
   private List<Location> buildTypeDefinitions(FileManager fileManager, RequestContext requestCtx, Position pos) {
      File file = requestCtx.getFile();
      // A file with no Monkey C context has no symbol to resolve, so it gets the empty result.
      MonkeyCFileContext fileCtx = fileManager.getContextForMonkeyCFile(file);
      if (fileCtx == null) {
         LSClientLogger.getInstance().logError(String.format("Unable to build type definitions for file '%s'.", file.getAbsolutePath()));
         return new ArrayList<>();
      }
      
      MonkeyCSymbolContext symbolCtx = fileCtx.getSymbolAtPosition(file, pos);
      if (symbolCtx == null) {
         LSClientLogger.getInstance().logError(String.format("Unable to find symbol in file '%s'.", file.getAbsolutePath()));
         return new ArrayList<>();  
      }
      
      // Annotations and symbol constants are rejected before any type lookup, even when they have
      // a type.
      if (symbolCtx.isAnnotation() || symbolCtx.isSymbolConstant()) {
         LSClientLogger.getInstance().logError(String.format("Unable to build type definitions for symbol '%s' in file '%s'.", 
               symbolCtx.getName(), file.getAbsolutePath()));
         return new ArrayList<>();
      }
      
      Type type = symbolCtx.getType();
      if (type == null) {
         LSClientLogger.getInstance().logError(String.format("Unable to find type for symbol '%s' in file '%s'.", 
               symbolCtx.getName(), file.getAbsolutePath()));
         return new ArrayList<>();
      }
      
      // The symbol's type is expanded into a list that includes typedefs, so each listed type can
      // contribute its own definition.
      List<Type> types = TypeUtils.getTypeListWithTypedefs(type);
      // A set drops repeats, so a type that appears twice in the list gives one id and one lookup.
      Set<NamespaceId> ids = new HashSet<>();
      
      for (Type t : types) {
         // Only these four kinds contribute an id. Any other type is skipped, which can leave the
         // set empty.
         if (t instanceof Valuedef || t instanceof EnumType || t instanceof PolyType || t instanceof ObjectInstance) {
            ids.add(t.getId());
         }
      }
      
      List<Location> locations = requestCtx.getWorkspaceContext().getDefinitionLocation(fileManager, ids);
      return locations;
   }
}
