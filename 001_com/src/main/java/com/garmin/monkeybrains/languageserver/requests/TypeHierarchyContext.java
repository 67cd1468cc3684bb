package com.garmin.monkeybrains.languageserver.requests;

import com.garmin.monkeybrains.compiler2.ir.namespace.Classdef;
import com.garmin.monkeybrains.compiler2.ir.namespace.Functiondef;
import com.garmin.monkeybrains.compiler2.ir.namespace.Moduledef;
import com.garmin.monkeybrains.compiler2.ir.namespace.NamespaceId;
import com.garmin.monkeybrains.compiler2.ir.namespace.Valuedef;
import com.garmin.monkeybrains.languageserver.LSClientLogger;
import com.garmin.monkeybrains.languageserver.LSContext;
import com.garmin.monkeybrains.languageserver.project.FileManager;
import com.garmin.monkeybrains.languageserver.project.Location;
import com.garmin.monkeybrains.languageserver.project.MonkeyCFileContext;
import com.garmin.monkeybrains.languageserver.project.MonkeyCSymbolContext;
import com.garmin.monkeybrains.languageserver.workspace.WorkspaceContext;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.TypeHierarchyItem;

/**
 * This class encapsulates everything to implement a type hierarchy request.
 */
public class TypeHierarchyContext extends HierarchyContext {

   /** The type hierarchy. */
   private final List<TypeHierarchyItem> mTypeHierarchy;

   /**
    * Type of hierarchy being requested or resolved.
    */
   public enum HierarchyType {
      /** Sub-type */
      SUBTYPE,
      /** Super-type */
      SUPERTYPE
   }

   /**
    * Creates a new type hierarchy context.
    * @param fileManager The FileManager.
    * @param langServerCtx The LangServerContext.
    * @param requestCtx Information about the request.
    * @param position The cursor position.
    */
   public TypeHierarchyContext(FileManager fileManager, LSContext langServerCtx, RequestContext requestCtx, Position position) {
      // Used for the prepare step. It gives a one-item list for the symbol at the cursor, an empty
      // list for an unresolved API symbol, or null when a user symbol has no hierarchy.
      mTypeHierarchy = prepareTypeHierarchy(fileManager, langServerCtx, requestCtx, position);
   }

   /**
    * Creates a new type hierarchy context.
    * @param fileManager The FileManager.
    * @param langServerCtx The LangServerContext.
    * @param workspaceCtx The WorkspaceContext.
    * @param functionName The function name.
    * @param item The associated TypeHierarchyItem.
    * @param type The HierarchyType.
    */
   public TypeHierarchyContext(FileManager fileManager, LSContext langServerCtx, WorkspaceContext workspaceCtx, String functionName, TypeHierarchyItem item, HierarchyType type) {
      // Used to expand an item from a prepare step into its sub-types or super-types. functionName
      // is passed on to every item built, so each one points at that function where it exists.
      mTypeHierarchy = resolveTypeHierarchy(fileManager, langServerCtx, workspaceCtx, functionName, item, type);
   }

   /**
    * Gets the type hierarchy.
    * @return The type hierarchy.
    */
   public List<TypeHierarchyItem> getTypeHierarchy() {
      return mTypeHierarchy;
   }

   /**
    * Prepares a type hierarchy at the selected position.
    * @param fileManager The FileManager.
    * @param langServerCtx The LangServerContext.
    * @param requestCtx The RequestContext.
    * @param pos The selected position.
    * @return The type hierarchy.
    */
   private List<TypeHierarchyItem> prepareTypeHierarchy(FileManager fileManager, LSContext langServerCtx, RequestContext requestCtx, Position pos) {
      File file = requestCtx.getFile();
      MonkeyCFileContext fileCtx = fileManager.getContextForMonkeyCFile(file);

      NamespaceId id;
      // This stays null unless the selection is a function. In that case the hierarchy is built
      // for the parent, with the function name attached.
      String functionName = null;
      if (fileCtx == null) {
         // we are in an API-focused MIR file
         id = getSymbolInApiMir(file, langServerCtx, pos);
         if (id == null) {
            return new ArrayList<>();
         }
         if (langServerCtx.getApiNamespace().getModuledefContext(id) == null) {
            // If the identifier doesn't resolve to a module, it is either a function or a variable.
            // The type hierarchy is generated based on the parent's type, so if the id represents
            // a function or variable, then the function is converted to the parent id and the
            // function name is set.
            functionName = id.getLastModule();
            id = id.getParent();
         }
      } else {
         // we are in a user file
         MonkeyCSymbolContext symbolCtx = getSymbolInMonkeyC(fileCtx, file, pos);
         // For user files, "no hierarchy" is signalled with null, whereas the API branch above
         // returns an empty list.
         if (symbolCtx == null) {
            return null;
         } else if (symbolCtx.isLocal()) {
            // local variables do not have a type hierarchy
            return null;
         }

         Valuedef value = symbolCtx.getValuedef();
         if (value == null) {
            LSClientLogger.getInstance().logError(String.format("Could not find definition for symbol '%s'.", symbolCtx.getName()));
            return null;
         }

         id = value.getId();
         // A function maps to its enclosing class or module. For example, MyApp.MyView.onUpdate
         // becomes id MyApp.MyView with functionName onUpdate.
         if (value instanceof Functiondef) {
            functionName = id.getLastModule();
            id = id.getParent();
         } else if (!(value instanceof Moduledef)) {
            // type hierarchy is only supported for classes, modules, and functions
            return null;
         }
      }

      List<TypeHierarchyItem> typeHierarchies = new ArrayList<>();
      TypeHierarchyItem typeItem = createTypeHierarchyItem(fileManager, langServerCtx, requestCtx.getWorkspaceContext(), id, functionName);
      if (typeItem != null) {
         typeHierarchies.add(typeItem);
      }

      return typeHierarchies;
   }

   /**
    * Resolves a type hierarchy based on the given item and hierarchy type.
    * @param fileManager The FileManager.
    * @param langServerCtx The LangServerContext.
    * @param workspaceCtx The WorkspaceContext.
    * @param functionName The function name.
    * @param item The associated TypeHierarchyItem.
    * @param type The HierarchyType.
    * @return The type hierarchy.
    */
   private List<TypeHierarchyItem> resolveTypeHierarchy(FileManager fileManager, LSContext langServerCtx, WorkspaceContext workspaceCtx,
         String functionName, TypeHierarchyItem item, HierarchyType type) {
      // The detail holds the id string that createTypeHierarchyItem writes with id.toString(), so
      // the two formats must stay in step.
      NamespaceId id = NamespaceId.parse(item.getDetail());
      Valuedef valuedef;
      // Ids starting with NamespaceId.TOYBOX are looked up through the API modules. All other ids
      // are looked up in the workspace definitions.
      if (id.startsWith(NamespaceId.TOYBOX)) {
         valuedef = langServerCtx.getApiModule(id);
         if (valuedef == null) {
            LSClientLogger.getInstance().logError(String.format("Unable to find definition for symbol '%s'.", id));
            return null;
         }
      } else {
         MonkeyCFileContext.DefinedSymbolContext ctx = workspaceCtx.getDefinition(fileManager, id);
         if (ctx == null) {
            LSClientLogger.getInstance().logError(String.format("Unable to find definition for symbol '%s'.", id));
            return null;
         }
         valuedef = ctx.getValuedef();
      }

      // Only modules, which includes classes since both helpers test for Classdef on a Moduledef,
      // have a hierarchy. Any other definition gives null.
      if (valuedef instanceof Moduledef) {
         if (type == HierarchyType.SUPERTYPE) {
            return getSuperTypes(fileManager, langServerCtx, workspaceCtx, (Moduledef) valuedef, functionName);
         } else {
            return getSubTypes(fileManager, langServerCtx, workspaceCtx, (Moduledef) valuedef, functionName);
         }
      } else {
         LSClientLogger.getInstance().logError(String.format("Unable to find class / module definition for symbol '%s'.", id));
         return null;
      }
   }

   /**
    * Gets the super-types of the specified module.
    * @param fileManager The FileManager.
    * @param langServerCtx The LangServerContext.
    * @param workspaceCtx The WorkspaceContext.
    * @param moduledef The specified module.
    * @param functionName The function name.
    * @return The list of super-types, which may be empty.
    */
   private List<TypeHierarchyItem> getSuperTypes(FileManager fileManager, LSContext langServerCtx, WorkspaceContext workspaceCtx,
         Moduledef moduledef, String functionName) {
      List<TypeHierarchyItem> result = new ArrayList<>();
      if (moduledef instanceof Classdef) {
         NamespaceId valueId = moduledef.getId();
         // Object is the root of the class tree, so it has no super-type and the list stays empty.
         if (valueId.equals(NamespaceId.OBJECT)) {
            return result;
         }

         // A class contributes a single super-class id. If no item can be built for that id, the
         // empty list is returned.
         NamespaceId superClassId = ((Classdef) moduledef).getSuperClass();
         TypeHierarchyItem item = createTypeHierarchyItem(fileManager, langServerCtx, workspaceCtx, superClassId, functionName);
         if (item != null) {
            result.add(item);
         }
      } else {
         // the super-type of a module is its parent module
         NamespaceId parentId = moduledef.getId().getParent();
         // The walk stops at the top. An empty parent or the globals namespace is never offered as
         // a super-type, so a top-level module gives an empty list.
         if (parentId.isEmpty() || parentId.equals(NamespaceId.GLOBALS)) {
            return result;
         }
         TypeHierarchyItem item = createTypeHierarchyItem(fileManager, langServerCtx, workspaceCtx, parentId, functionName);
         if (item != null) {
            result.add(item);
         }
      }

      return result;
   }

   /**
    * Gets the sub-types of the specified module.
    * @param fileManager The FileManager.
    * @param langServerCtx The LangServerContext.
    * @param workspaceCtx The WorkspaceContext.
    * @param moduledef The specified module.
    * @param functionName The function name.
    * @return The list of sub-types if they exist; otherwise null.
    */
   private List<TypeHierarchyItem> getSubTypes(FileManager fileManager, LSContext langServerCtx, WorkspaceContext workspaceCtx,
         Moduledef moduledef, String functionName) {
      List<TypeHierarchyItem> result = new ArrayList<>();
      if (moduledef instanceof Classdef) {
         NamespaceId valueId = moduledef.getId();

         List<NamespaceId> subTypes = new ArrayList<>();

         // grab any API classes which are derived
         if (valueId.startsWith(NamespaceId.TOYBOX)) {
            // Sub-classes of an API class are gathered by asking every workspace source file, so
            // each request scans all of them. Each file is expected to have a Monkey C context.
            for (File sourceFile : workspaceCtx.getAllWorkspaceSourceFiles()) {
               MonkeyCFileContext sourceFileCtx = fileManager.getContextForMonkeyCFile(sourceFile);
               List<NamespaceId> subClasses = sourceFileCtx.getApiSubClasses(valueId);
               if (subClasses != null) {
                  subTypes.addAll(subClasses);
               }
            }
         }

         // grab any project-based sub-classes
         subTypes.addAll(((Classdef) moduledef).getSubClasses());

         for (NamespaceId subType : subTypes) {
            TypeHierarchyItem item = createTypeHierarchyItem(fileManager, langServerCtx, workspaceCtx, subType, functionName);
            if (item != null) {
               result.add(item);
            }
         }
      } else {
         // If the moduledef is not a class, then the user selected a module, and the children are
         // all sub-modules
         List<Moduledef> children = moduledef.getChildren();
         for (Moduledef child : children) {
            if (child instanceof Classdef) {
               // Do not add in the children of a module that are classes. They are not sub-traits,
               // so they should not be searched for sub-classes.
               continue;
            }
            TypeHierarchyItem item = createTypeHierarchyItem(fileManager, langServerCtx, workspaceCtx, child.getId(), functionName);
            if (item != null) {
               result.add(item);
            }
         }
      }
      // Unlike getSuperTypes, finding no sub-types returns null rather than an empty list.
      if (result.isEmpty()) {
         return null;
      } else {
         return result;
      }
   }

   /**
    * Creates a TypeHierarchyItem for the associated id.
    * @param manager The FileManager.
    * @param langServerCtx The LangServerContext.
    * @param workspaceCtx The WorkspaceContext.
    * @param id The associated id.
    * @param functionName The function name.
    * @return The TypeHierarchyItem.
    */
   private TypeHierarchyItem createTypeHierarchyItem(FileManager manager, LSContext langServerCtx, WorkspaceContext workspaceCtx, NamespaceId id, String functionName) {
      Valuedef value = null;
      Location location = null;

      // With a function selected, the item is still keyed by the module id, but it takes the
      // function's kind and location when the function is found.
      boolean isFunction = functionName != null;

      if (id.startsWith(NamespaceId.TOYBOX)) {
         Moduledef module = langServerCtx.getApiModule(id);
         if (module == null) {
            LSClientLogger.getInstance().logError(String.format("Unable to find definition for symbol '%s'.", id));
            return null;
         }
         value = module;
         // The value ID refers to a module instead of a function. If the user originally selected
         // a function, then the function's value ID should be set to ensure the correct symbol kind
         // is set.
         if (isFunction) {
            // If the module has no member by that name, or the member is not a function, the
            // module itself is used.
            Valuedef member = module.getMember(functionName);
            if (member instanceof Functiondef) {
               value = member;
            }
         }
         Position pos = value.getApiMirPosition();
         if (pos == null) {
            LSClientLogger.getInstance().logError(String.format("Unable to find location information for API symbol '%s'.", id));
            return null;
         } else {
            // API symbols point into the API MIR file, at the stored line and character.
            location = new Location(langServerCtx.getApiMir(), pos.getLine(), pos.getCharacter());
         }
      } else {
         MonkeyCFileContext.DefinedSymbolContext ctx = null;

         if (isFunction) {
            // For example, id MyApp.MyView with functionName onUpdate gives MyApp.MyView.onUpdate.
            // If that has no definition, the module's own definition is used instead.
            NamespaceId funcId = NamespaceId.get(id, functionName);
            // Determine if the user has selected a function within a module and grab its definition
            ctx = workspaceCtx.getDefinition(manager, funcId);
         }

         if (ctx == null) {
            ctx = workspaceCtx.getDefinition(manager, id);
            if (ctx == null) {
               LSClientLogger.getInstance().logError(String.format("Unable to find definition for symbol '%s'.", id));
               return null;
            }
         }
         // The location from getRezMcGenLocation takes precedence, and the ordinary definition
         // location is only the fallback.
         location = ctx.getRezMcGenLocation();
         if (location == null) {
            location = ctx.getLocation();

            if (location == null) {
               LSClientLogger.getInstance().logError(String.format("Unable to find location for symbol '%s'.", id));
               return null;
            }
         }

         value = ctx.getValuedef();
      }

      // The same range serves as both the full range and the selection range.
      Range range = location.getRange();
      // The detail information for this item contains the module / class id. This is used in
      // resolving this element in resolveTypeHierarchy.
      TypeHierarchyItem item = new TypeHierarchyItem(id.getLastModule(), value.getSymbolKind(), location.getUri(), range, range, id.toString());
      // data has the form "<functionName>;<root path>", or just ";<root path>" when no function is
      // selected. For example, "onUpdate;" is followed by the absolute root folder.
      String data = "";
      if (isFunction) {
         data += functionName;
      }
      // semicolon is used to separate the possible function name from the root path
      // additionally the root folder is specified incase the user uses remote client, where the root path is a remote path instead of a local path
      data += ";" + workspaceCtx.getRootFolder().getAbsolutePath();
      item.setData(data);

      return item;
   }
}
