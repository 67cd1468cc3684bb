/*
 * Holds the compiler's symbol table. It maps namespace ids to module and class definitions and to
 * types, and keeps flagged symbol-name maps, exclusion records, subclass links, API source
 * positions and native-method indices. find and findValue resolve an id in three steps: the module
 * map, then the type map, then a member of the id's parent module. findSymbolOnSelf and the
 * findSymbolByParent overloads resolve a bare symbol name against a type or class. They walk its
 * members, its statics, its enclosing modules and its superclass chain, apply public, protected
 * and private access, and return NamespaceId.UNKNOWN when nothing accessible is found. clone
 * copies the module, type, primitive, exclusion, native-method and all/valid symbol data into a
 * fresh instance.
 */
package com.garmin.monkeybrains.compiler2.ir.namespace;

import com.garmin.monkeybrains.Monkeybrains;
import com.garmin.monkeybrains.compiler2.Compiler2;
import com.garmin.monkeybrains.compiler2.Utils;
import com.garmin.monkeybrains.compiler2.ir.meta.FileInfo;
import com.garmin.monkeybrains.compiler2.ir.types.CollectionType;
import com.garmin.monkeybrains.compiler2.ir.types.DictionaryType;
import com.garmin.monkeybrains.compiler2.ir.types.EnumType;
import com.garmin.monkeybrains.compiler2.ir.types.EnumValueType;
import com.garmin.monkeybrains.compiler2.ir.types.InterfaceType;
import com.garmin.monkeybrains.compiler2.ir.types.ObjectInstance;
import com.garmin.monkeybrains.compiler2.ir.types.PolyType;
import com.garmin.monkeybrains.compiler2.ir.types.TupleType;
import com.garmin.monkeybrains.compiler2.ir.types.Type;
import com.garmin.monkeybrains.compiler2.ir.types.TypeUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.lsp4j.Position;

public class Namespace {
   public static class ModuledefContext {
      private final Moduledef mModuledef;
      private final String mFile;
      private final int mLine;
      ModuledefContext(Moduledef module, String file, int line) {
         mModuledef = module;
         mFile = file;
         mLine = line;
      }
      public Moduledef getModuledef() { return mModuledef; }
      public String getFile() { return mFile; }
      public int getLine() { return mLine; }
      public String getFileLine() { return mFile + ":" + Integer.toString(mLine); }
   }

   /**
    * Pairs a type with its source location and a Valuedef for findValue to return. When no
    * Valuedef is supplied, one is derived: an EnumType gets a new Enumdef wrapping it, a PolyType
    * a new Typedef, and any other type none.
    */
   public static class TypeContext {
      private final Type mType;
      private final Valuedef mValuedef;
      private final String mFile;
      private final int mLine;
      TypeContext(Type type, String file, int line, Valuedef valuedef) {
         mType = type;
         mFile = file;
         mLine = line;
         if (valuedef != null) {
            mValuedef = valuedef;
         } else if (mType instanceof EnumType) {
            mValuedef = new Enumdef((EnumType) mType);
         } else if (mType instanceof PolyType) {
            mValuedef = new Typedef((PolyType) mType);
         } else {
            mValuedef = null;
         }
      }
      public Type getType() { return mType; }
      public Valuedef getValuedef() { return mValuedef; }
      public String getFile() { return mFile; }
      public int getLine() { return mLine; }
      public String getFileLine() { return mFile + ":" + Integer.toString(mLine); }
   }

   /**
    * Declaration order is significant: ExcludedContext.update keeps the lowest ordinal seen, so
    * MODULE outranks FIELD, which outranks TYPE.
    */
   public enum ExcludedType {
      MODULE,
      FIELD,
      TYPE
   }

   /**
    * Records how and where an id was excluded. The file-info set is held by reference and grows
    * through update.
    */
   public static class ExcludedContext {
      private ExcludedType mType;
      private final Set<FileInfo> mFileInfo;
      public ExcludedContext(ExcludedType type, Set<FileInfo> fileInfo) {
         mType = type;
         mFileInfo = fileInfo;
      }
      public ExcludedType getType() { return mType; }
      public Set<FileInfo> getFileInfo() { return mFileInfo; }
      /**
       * Always records the location, but only moves the kind toward a lower ordinal. For example,
       * TYPE (2) updated with FIELD (1) becomes FIELD, and a later TYPE update leaves it FIELD.
       */
      public void update(ExcludedType type, FileInfo fileInfo) {
         mFileInfo.add(fileInfo);
         if (type.ordinal() < mType.ordinal()) {
            mType = type;
         }
      }
   }

   /**
    * Result of a name lookup: the resolved types plus a flag for a lookup path that ended in
    * NamespaceId.UNKNOWN. hasSingleResult is true only with no unknown path and exactly one type.
    */
   public static class SymbolLookupResult {
      private final List<Type> mResultTypes;
      private final boolean mHasUnknownResult;

      public SymbolLookupResult(List<Type> resultTypes, boolean hasUnknownResult) {
         mResultTypes = resultTypes;
         mHasUnknownResult = hasUnknownResult;
      }

      public List<Type> getTypes() {
         return mResultTypes;
      }

      public boolean hasUnknownResult() {
         return mHasUnknownResult;
      }

      public boolean hasSingleResult() {
         return !mHasUnknownResult && mResultTypes.size() == 1;
      }
   }

   /**
    * Modules and classes by id. The first registration for an id wins, because addModuledef uses
    * putIfAbsent.
    */
   private final Map<NamespaceId, ModuledefContext> mNamespaceMap = new HashMap<>();
   /**
    * Types by id, with the same first-wins rule as the module map; find and findValue consult it
    * after the module map.
    */
   private final Map<NamespaceId, TypeContext> mTypeMap = new HashMap<>();
   private final Map<NamespaceId, Type> mTemporaryTypes = new HashMap<>();
   private final HashSet<String> mApiSymbols = new HashSet<>();
   /**
    * Symbol name to the set of modules allowed to use it; names absent here are unrestricted.
    */
   private final Map<String, Set<NamespaceId>> mPrivateOnlySymbols = new HashMap<>();
   /**
    * Symbol name to an integer of flag bits, tested by the isSymbolValid* methods; the all-symbols
    * map below carries the bits they read.
    */
   private final Map<String, Integer> mValidSymbolsMap = new HashMap<>();
   private final Map<String, Integer> mAllSymbolsMap = new HashMap<>();
   /**
    * Temporary symbol maps that also make a name count in isSymbolValid; only the non-global one
    * is emptied by clearTemporarySymbols.
    */
   private final Map<String, Integer> mTemporaryGlobalSymbolsMap =  new HashMap<>();
   private final Map<String, Integer> mTemporarySymbolsMap =  new HashMap<>();
   private final Set<String> mHasCheckOnlySymbols =  new HashSet<>();
   private final List<Moduledef> mPrimitiveObjects = new ArrayList<>();
   /**
    * Native method ids; a method's position in this list is its native index.
    */
   private final List<NamespaceId> mNativeMethods = new ArrayList<>();
   private final Map<NamespaceId, ExcludedContext> mExcludedMap = new HashMap<>();
   private final Set<FileInfo> mExcludedVarInfo = new HashSet<>();
   /**
    * Superclass id to the ids of classes registered as its subclasses, created lazily per
    * superclass.
    */
   private final Map<NamespaceId, List<NamespaceId>> mSubClasses = new HashMap<>();
   private final Map<Position, NamespaceId> mApiPositions = new HashMap<>();

   /**
    * Returns false and leaves the existing entry untouched when the id is already registered.
    */
   public boolean addModuledef(NamespaceId id, Moduledef value, FileInfo fileInfo) {
      return mNamespaceMap.putIfAbsent(id, new ModuledefContext(value, fileInfo.getFile(), fileInfo.getLine())) == null;
   }

   public boolean addType(NamespaceId id, Type type, FileInfo fileInfo) {
      return addType(id, type, fileInfo, null);
   }

   public boolean addType(NamespaceId id, Type type, FileInfo fileInfo, Valuedef valuedef) {
      return mTypeMap.putIfAbsent(id, new TypeContext(type, fileInfo.getFile(), fileInfo.getLine(), valuedef)) == null;
   }

   /**
    * A second add for the same id is ignored until removeTemporaryType clears it.
    */
   public void addTemporaryType(NamespaceId id, Type type) {
      mTemporaryTypes.putIfAbsent(id, type);
   }

   public Type getTemporaryType(NamespaceId id) {
      return mTemporaryTypes.get(id);
   }

   public Type removeTemporaryType(NamespaceId id) {
      return mTemporaryTypes.remove(id);
   }

   /**
    * Each entry goes through Utils.addSymbolToMap with its flag value, the same path used for the
    * other symbol maps.
    */
   public void addValidSymbols(Map<String, Integer> symbols) {
      for (Map.Entry<String, Integer> entry : symbols.entrySet()) {
         Utils.addSymbolToMap(entry.getKey(), entry.getValue(), mValidSymbolsMap);
      }
   }

   public void addPrivateOnlySymbols(Map<String, Set<NamespaceId>> symbols) {
      mPrivateOnlySymbols.putAll(symbols);
   }

   /**
    * True only when the name is restricted and curModule is not among its allowed modules; an
    * unrestricted name is never invalid.
    */
   public boolean isInvalidPrivateSymbol(String name, NamespaceId curModule) {
      if (mPrivateOnlySymbols.containsKey(name)) {
         return !mPrivateOnlySymbols.get(name).contains(curModule);
      }

      return false;
   }

   /**
    * For each symbol, any flags already known in the all-symbols map are added, then the symbol is
    * added with 0 in every case, so it is present even when unknown.
    */
   public void addTemporaryGlobalSymbols(Set<String> symbols) {
      for (String symbol : symbols) {
         Integer symbolCtx = mAllSymbolsMap.get(symbol);
         if (symbolCtx != null) {
            Utils.addSymbolToMap(symbol, symbolCtx, mTemporaryGlobalSymbolsMap);
         }
         Utils.addSymbolToMap(symbol, 0, mTemporaryGlobalSymbolsMap);
      }
   }

   /**
    * Each symbol is also recorded in the has-check set, which clearTemporarySymbols does not
    * empty. Its known flags are copied from the all-symbols map, or 0 is used when it has none.
    */
   public void addTemporarySymbols(Set<String> symbols) {
      for (String symbol : symbols) {
         Integer symbolCtx = mAllSymbolsMap.get(symbol);
         mHasCheckOnlySymbols.add(symbol);
         if (symbolCtx != null) {
            Utils.addSymbolToMap(symbol, symbolCtx, mTemporarySymbolsMap);
         } else {
            Utils.addSymbolToMap(symbol, 0, mTemporarySymbolsMap);
         }
      }
   }

   public void addAllSymbols(Map<String, Integer> symbols) {
      for (Map.Entry<String, Integer> entry : symbols.entrySet()) {
         Utils.addSymbolToMap(entry.getKey(), entry.getValue(), mAllSymbolsMap);
      }
   }

   public void addApiSymbol(String symbol) {
      mApiSymbols.add(symbol);
   }

   public void addApiSymbols(Set<String> symbols) { mApiSymbols.addAll(symbols); }

   public Set<String> getApiSymbols() {
      return mApiSymbols;
   }

   public void addApiPosition(Position pos, NamespaceId id) {
      mApiPositions.put(pos, id);
   }

   public NamespaceId getApiIdAtPosition(Position pos) {
      return mApiPositions.get(pos);
   }

   public ModuledefContext getModuledefContext(NamespaceId name) {
      return mNamespaceMap.get(name);
   }

   public TypeContext getTypeContext(NamespaceId name) {
      return mTypeMap.get(name);
   }

   public Set<NamespaceId> getTypes() {
      return mTypeMap.keySet();
   }

   public Set<NamespaceId> getNamespaces() {
      return mNamespaceMap.keySet();
   }

   /**
    * On a miss this stores and returns a new empty list, so the result is never null and callers
    * share the stored list.
    */
   public List<NamespaceId> getSubClasses(NamespaceId id) {
      if (!mSubClasses.containsKey(id)) {
         mSubClasses.put(id, new ArrayList<>());
      }

      return mSubClasses.get(id);
   }

   /**
    * Duplicates are not filtered; adding the same pair twice lists the subclass twice.
    */
   public void addSubClass(NamespaceId superClass, NamespaceId subClass) {
      if (!mSubClasses.containsKey(superClass)) {
         mSubClasses.put(superClass, new ArrayList<>());
      }

      mSubClasses.get(superClass).add(subClass);
   }

   /**
    * Only key presence in the valid, temporary global or temporary maps counts; the flag bits are
    * ignored.
    */
   public boolean isSymbolValid(String symbol) {
      return mValidSymbolsMap.containsKey(symbol) ||
             mTemporaryGlobalSymbolsMap.containsKey(symbol) ||
            mTemporarySymbolsMap.containsKey(symbol);
   }

   /**
    * Reads the all-symbols map, not the valid map. For example, flags 9 (1 | 8) make a symbol
    * count both as a method and as a field.
    */
   public boolean isSymbolValidMethod(String symbol) {
      Integer symbolCtx = mAllSymbolsMap.get(symbol);
      if (symbolCtx != null) {
          // Bit 0 flags a method symbol
          return (symbolCtx & 1) != 0;
      }

      return false;
   }

   /**
    * For example, flags 2 or 8 pass, while flags 1 or 4 alone fail.
    */
   public boolean isSymbolValidObjectOrField(String symbol) {
      Integer symbolCtx = mAllSymbolsMap.get(symbol);
      if (symbolCtx != null) {
         // Bits 1 and 3 flag object and field symbols
         return (symbolCtx & 2) != 0 || (symbolCtx & 8) != 0;
      }

      return false;
   }

   public Set<String> getAllSymbols() {
      return mAllSymbolsMap.keySet();
   }

   public void clearTemporarySymbols() {
      mTemporarySymbolsMap.clear();
   }

   /**
    * Resolution order matters because an id may be both a module and a member. A registered module
    * wins, then a type entry that has a Valuedef, then the member named by the id's last part,
    * looked up in the module registered under the id's parent.
    */
   public Valuedef findValue(NamespaceId name) {
      // First try finding the module.
      Valuedef result = findInModule(name);
      if (result != null) {
         return result;
      }

      // Next try finding in the type map. If found, there's no reason to do the parent lookup, but
      // we I guess can get the Enumdef, if it's an enum.
      TypeContext typeCtx = mTypeMap.get(name);
      if (typeCtx != null) {
         Valuedef value = typeCtx.getValuedef();
         if (value != null) {
            return value;
         }
      }

      // Finally, try checking in the potential parent.
      return findMember(name);
   }

   /**
    * Same order as findValue but yields the Type. A type-map entry whose type is null falls
    * through to the parent-member lookup.
    */
   public Type find(NamespaceId name) {
      // First try finding the module.
      Valuedef result = findInModule(name);
      if (result != null) {
         return result;
      }

      // Next try finding in the type map. If found, there's no reason to do the parent lookup.
      TypeContext typeCtx = mTypeMap.get(name);
      if (typeCtx != null) {
         Type type = typeCtx.getType();
         if (type != null) {
            return type;
         }
      }

      // Finally, try checking in the potential parent.
      return findMember(name);
   }

   private Moduledef findInModule(NamespaceId name) {
      ModuledefContext moduledefCtx = mNamespaceMap.get(name);
      if (moduledefCtx != null) {
         return moduledefCtx.getModuledef();
      }
      return null;
   }

   /**
    * Returns null when the parent is not a registered module or has no member by that name.
    */
   private Valuedef findMember(NamespaceId name) {
      NamespaceId parent = name.getParent();
      ModuledefContext moduledefCtx = mNamespaceMap.get(parent);
      if (moduledefCtx != null) {
         Moduledef classdef = moduledefCtx.getModuledef();
         if (classdef != null) {
            String symbol = name.getLastModule();
            return classdef.getMember(symbol);
         }
      }
      return null;
   }

   /**
    * Despite the name, true only for a non-static lookup where type is not self and either one's
    * class is an ancestor of the other's, checked in both directions.
    */
   public boolean isSuperClass(Type type, Type self, boolean isStatic) {
      return isSuperClass(type, null, self, isStatic);
   }

   private boolean isSuperClass(Type type, NamespaceId objectId, Type self, boolean isStatic) {
      if (objectId == null) {
         objectId = getObjectId(type);
      }

      boolean isExtends = false;
      boolean isSelf = type.equals(self);
      if (!isSelf && !isStatic) {
         NamespaceId selfId = self.getId();
         isExtends = isInSuperClassHierarchy(objectId, selfId);
         if (!isExtends) {
            isExtends = isInSuperClassHierarchy(selfId, objectId);
         }
      }

      return isExtends;
   }

   /**
    * Walks the superclass chain of subClassId and reports whether superClassId appears on it. The
    * walk stops at an unregistered parent, at a class naming itself as its superclass, or when the
    * chain leads back to subClassId.
    */
   private boolean isInSuperClassHierarchy(NamespaceId superClassId, NamespaceId subClassId) {
      boolean isExtends = false;
      if (mNamespaceMap.containsKey(subClassId)) {
         ModuledefContext moduledefCtx = mNamespaceMap.get(subClassId);
         if (moduledefCtx != null) {
            Moduledef classdef = moduledefCtx.getModuledef();
            if (classdef instanceof Classdef) {
               NamespaceId parent = ((Classdef) classdef).getSuperClass();
               while (parent != null) {
                  if (superClassId.equals(parent)) {
                     isExtends = true;
                     break;
                  }
                  if (!mNamespaceMap.containsKey(parent)) {
                     break;
                  }
                  moduledefCtx = mNamespaceMap.get(parent);
                  if (moduledefCtx != null) {
                     classdef = moduledefCtx.getModuledef();
                     NamespaceId superClass = ((Classdef) classdef).getSuperClass();
                     if (parent.equals(superClass) || subClassId.equals(superClass)) {
                        break;
                     }
                     parent = superClass;
                  }
               }
            }
         }
      }

      return isExtends;
   }

   /**
    * Maps a type to the id of the module whose members apply to it. Enum values map to their
    * enum's id, and an object instance is first replaced by the non-module type that find returns
    * for it. The type after that step then decides: arrays and tuples map to ARRAY, other
    * collections and dictionaries to DICTIONARY, interfaces to their parent id, and enum types to
    * OBJECT.
    */
   private NamespaceId getObjectId(Type type) {
      NamespaceId objectId = type.getId();
      if (type instanceof EnumValueType) {
         objectId = TypeUtils.getEnumType(type).getId();
      }
      if (type instanceof ObjectInstance) {
         Type referredType = find(objectId);
         if (referredType != null && !(referredType instanceof Moduledef)) {
            type = referredType;
            objectId = type.getId();
         }
      }
      if (type instanceof CollectionType) {
         if (((CollectionType) type).isArray()) {
            objectId = NamespaceId.ARRAY;
         } else {
            objectId = NamespaceId.DICTIONARY;
         }
      } else if (type instanceof DictionaryType) {
         objectId = NamespaceId.DICTIONARY;
      } else if (type instanceof TupleType) {
         objectId = NamespaceId.ARRAY;
      } else if (type instanceof InterfaceType) {
         objectId = ((InterfaceType)type).getParentId();
      } else if (type instanceof EnumType) {
         objectId = NamespaceId.OBJECT;
      }

      return objectId;
   }

   /**
    * For a non-static lookup inside a class, the symbol is resolved from the class and from every
    * subclass that Classdef.addAllSubClasses collects, since an override may supply it. A static
    * or module lookup makes a single lookup instead. self is always an ObjectInstance of the
    * module's id.
    */
   public SymbolLookupResult findSymbolOnSelf(String symbol, Moduledef parentModule, boolean isStatic, boolean isObject) {
      Set<NamespaceId> results = new HashSet<>();
      NamespaceId parentId = parentModule.getId();
      ObjectInstance parentObj = new ObjectInstance(parentId);
      if (parentModule instanceof Classdef && !isStatic) {
         // Add the class and all of its subclasses.
         List<NamespaceId> selfIds = new ArrayList<>();
         selfIds.add(parentId);
         ((Classdef) parentModule).addAllSubClasses(this, selfIds);

         // Ids that do not resolve to a Moduledef are skipped, so they add neither a type nor an
         // unknown flag.
         for (NamespaceId selfId : selfIds) {
            Type parent = find(selfId);
            if (parent instanceof Moduledef) {
               NamespaceId symbolId = findSymbolByParent(parent, selfId, symbol, parentObj, isStatic, isObject, true);
               results.add(symbolId);
            }
         }

         List<Type> types = new ArrayList<>();
         boolean hasUnknown = false;

         // The id set merges a member inherited by several subclasses into one type. Any subclass
         // whose lookup ended in UNKNOWN sets the unknown flag instead of adding a type.
         for (NamespaceId result : results) {
            if (result != NamespaceId.UNKNOWN) {
               types.add(find(result));
            } else {
               hasUnknown = true;
            }
         }

         return new SymbolLookupResult(types, hasUnknown);
      } else {
         SymbolLookupResult result = findSymbolByParent(parentModule, symbol, parentObj, isStatic, isObject, true);
         return result;
      }
   }

   /**
    * Single-result wrapper: UNKNOWN becomes an empty list with the unknown flag, and anything else
    * becomes the one type find returns for the id.
    */
   public SymbolLookupResult findSymbolByParent(Type type, String symbol, Type self, boolean isStatic, boolean isObject, boolean searchingSelf) {
      NamespaceId result = findSymbolByParent(type, getObjectId(type), symbol, self, isStatic, isObject, searchingSelf);
      List<Type> results = new ArrayList<>();
      if (result == NamespaceId.UNKNOWN) {
         return new SymbolLookupResult(results, true);
      }
      results.add(find(result));
      return new SymbolLookupResult(results, false);
   }

   /**
    * && binds tighter than ||, so an object lookup happens when type differs from self, or when
    * isObject and isStatic both hold. For example, isSelf true, isObject true and isStatic false
    * gives a non-object lookup.
    */
   public NamespaceId findSymbolByParent(Type type, NamespaceId objectId, String symbol, Type self, boolean isStatic, boolean isObject, boolean searchingSelf) {
      boolean isSelf = type.equals(self);
      boolean isExtends = isSuperClass(type, objectId, self, isStatic);

      // if the parent is an object instance, we want to check members like other objects. This
      // includes functions.
      boolean isObjLookup = !isSelf || isObject && isStatic;

      NamespaceId result = findSymbolByParent(objectId, symbol, self, isSelf, isExtends, isObjLookup, isStatic, searchingSelf);
      // Only applies when a Classdef itself (not an instance) is searched from elsewhere: an
      // instance function or variable found there is rejected unless isObject or an inheritance
      // relation holds.
      if (result != NamespaceId.UNKNOWN && isObjLookup && type instanceof Classdef) {
         // If we're looking up by instance, the method or field needs to belong to this class,
         // otherwise it's an error.
         Type resultType = find(result);
         if (!isObject && !isExtends &&
             ((resultType instanceof Functiondef && !((Functiondef)resultType).isStatic()) ||
              (resultType instanceof Variabledef && !((Variabledef)resultType).isStatic()))) {
            return NamespaceId.UNKNOWN;
         }
      }

      return result;
   }

   /**
    * Search order: instance members, then statics, then enclosing modules (only when
    * searchingSelf), then the superclass chain for non-static lookups other than "initialize". The
    * first result that is not UNKNOWN wins.
    */
   private NamespaceId findSymbolByParent(NamespaceId id, String symbol, Type self, boolean isSelf, boolean xtends, boolean objLookup, boolean isStatic, boolean searchingSelf) {
      NamespaceId result = null;
      Type idType = find(id);
      boolean isInitialize = false;
      boolean isClassObj = idType instanceof Classdef;
      if (isClassObj) {
         isInitialize = symbol.equals("initialize");
      }

      // First, search members.
      if (!isStatic || objLookup && !isInitialize) {
         result = findMember(id, symbol, null, self, isSelf, xtends, false, true, searchingSelf);
         if (result != NamespaceId.UNKNOWN) {
            return result;
         }
      }

      // Next, search statics.
      result = findMember(id, symbol, null, self, isSelf, xtends, true, false, searchingSelf);
      if (result != NamespaceId.UNKNOWN) {
         return result;
      }

      // Search the module or class hierarchy
      if (searchingSelf) {
         result = findSymbolInModuleHierarchy(id, symbol, null, false);
         if (result != NamespaceId.UNKNOWN) {
            return result;
         }
      }

      // Finally, search the superclass for any accessible symbols if this is a non-static
      // method lookup otherwise return UNKNOWN.
      if (!isStatic && !symbol.equals("initialize")) {
         ModuledefContext moduledefCtx = mNamespaceMap.get(id);
         if (moduledefCtx != null) {
            Moduledef moduledef = moduledefCtx.getModuledef();
            if (moduledef instanceof Classdef) {
               NamespaceId superClassId = ((Classdef) moduledef).getSuperClass();
               List<NamespaceId> inheritanceChain = new ArrayList<>();
               inheritanceChain.add(id);
               // The chain starts with id so the class is not revisited. isSelf || xtends is
               // passed as isSelf, and xtends is forced true, so protected members of ancestors
               // stay reachable.
               result = findMember(superClassId, symbol, inheritanceChain, self, isSelf || xtends, true, true, true, searchingSelf);
               if (result != NamespaceId.UNKNOWN) {
                  return result;
               }
               if (searchingSelf) {
                  inheritanceChain = new ArrayList<>();
                  inheritanceChain.add(id);
                  return findSymbolInModuleHierarchy(superClassId, symbol, inheritanceChain, true);
               }
            }
         }
      }

      return NamespaceId.UNKNOWN;
   }

   /**
    * Core member lookup with access checks. It returns the id of the first accessible member,
    * searching upward through superclasses when searchSuperClass is set, and UNKNOWN otherwise.
    * inheritanceChain is null only for the starting class, and the checks for protected access and
    * for the first climb depend on that.
    */
   private NamespaceId findMember(NamespaceId id, String symbol, List<NamespaceId> inheritanceChain, Type self, boolean isSelf,
                                  boolean xtends, boolean checkStatics, boolean searchSuperClass, boolean searchingSelf) {

      if (mNamespaceMap.containsKey(id)) {
         ModuledefContext moduledefCtx = mNamespaceMap.get(id);
         if (moduledefCtx != null) {
            Classdef classdef = null;
            NamespaceId superClassId = null;
            Moduledef moduledef = moduledefCtx.getModuledef();
            boolean isClass = moduledef instanceof Classdef;
            if (isClass) {
               classdef = (Classdef)moduledef;
               superClassId = classdef.getSuperClass();

               // This is probably the super class constructor this.getClass().initialize(),
               // Return the Classdef of the superclass, not the constructor
               if (searchingSelf && !checkStatics && superClassId != null && superClassId.getLastModule().equals(symbol)) {
                  return superClassId;
               }
            }

            Valuedef value = moduledef.getMember(symbol);
            if (isClass) {
               boolean isInitialize = symbol.equals("initialize");

               // ^ binds tighter than ||: a member counts only when its static-ness matches this
               // pass (a static pass wants names outside the non-static set, an instance pass
               // wants names inside it), except that "initialize" is always considered.
               if (value != null && (checkStatics ^ ((Classdef)moduledef).getNonStaticMemberNames().contains(symbol) || isInitialize)) {
                  boolean isClassdefParent = moduledef.equals(self);
                  if (value.getVisibility() == Valuedef.Visibility.PUBLIC) {
                     // If the classdef that we're searching from is not the same as the classdef where
                     // we found this value, ensure that this member is still accessible
                     if (!self.getId().equals(id)) {
                        NamespaceId result = checkSuperClass(self.getId(), (Classdef)moduledef, symbol, true);
                        if (result != null) {
                           return result;
                        }
                     }
                     return NamespaceId.get(id, symbol);
                  } else if (value.getVisibility() == Valuedef.Visibility.PROTECTED &&
                             (isSelf || (xtends && inheritanceChain == null) || isClassdefParent) &&
                             (!isInitialize || !checkStatics)) {
                     if (!self.getId().equals(id)) {
                        NamespaceId result = checkSuperClass(self.getId(), (Classdef)moduledef, symbol, true);
                        if (result != null) {
                           return result;
                        }
                     }
                     return NamespaceId.get(id, symbol);
                  } else if (value.getVisibility() == Valuedef.Visibility.PRIVATE &&
                             ((isSelf && !xtends) || isClassdefParent)) {
                     return NamespaceId.get(id, symbol);
                  } else if (isInitialize){
                     // no initialize calls, except in the case where the currently executing class is subclass checking super.initialize()
                     return NamespaceId.UNKNOWN;
                  }
               }

               // On the first climb, isSelf absorbs xtends, so once inside the hierarchy,
               // protected members of ancestors count as the searcher's own.
               if (inheritanceChain == null) {
                  inheritanceChain = new ArrayList<>();
                  isSelf = isSelf || xtends;
               }
               inheritanceChain.add(id);
               // The chain of visited classes stops the climb from revisiting a class when
               // superclass links form a loop.
               if (superClassId != null && !inheritanceChain.contains(superClassId) && searchSuperClass) {
                  return findMember(superClassId, symbol, inheritanceChain, self, isSelf, true, checkStatics, true, searchingSelf);
               }
            } else if (value != null) {
               return NamespaceId.get(id, symbol);
            }
         }
      }
      return NamespaceId.UNKNOWN;
   }

   /**
    * Walks classdef's ancestors up to, but not including, OBJECT, looking for the class whose id
    * is self. When it is found, its member is returned, either in every case or only when private,
    * depending on onlyAllowPrivate. Otherwise the result is null: when self is not an ancestor,
    * when a parent is unregistered or not a class, or when the chain repeats.
    */
   private NamespaceId checkSuperClass(NamespaceId self, Classdef classdef, String symbol, boolean onlyAllowPrivate) {
      ArrayList<NamespaceId> parents = new ArrayList<>();
      NamespaceId parent = classdef.getSuperClass();
      while (parent != null && !parent.equals(NamespaceId.OBJECT)) {
         // Guard against a circular inheritance chain
         if (parents.contains(parent)) {
            return null;
         }
         parents.add(parent);

         ModuledefContext parentModule = mNamespaceMap.get(parent);
         if (parentModule == null) {
            break;
         }

         Moduledef parentModuledef = parentModule.getModuledef();
         if (!(parentModuledef instanceof Classdef)) {
            break;
         }
         if (parentModuledef.getId().equals(self)) {
            Valuedef value = parentModuledef.getMember(symbol);
            if (value != null) {
               if (!onlyAllowPrivate) {
                  return value.getId();
               } else {
                  if (value.getVisibility() == Valuedef.Visibility.PRIVATE) {
                     return value.getId();
                  }
               }
            }
            break;
         }
         parent = ((Classdef) parentModuledef).getSuperClass();
      }

      return null;
   }

   /**
    * Looks the symbol up as a static of the nearest enclosing non-class module, skipping class
    * parents on the way out. It then searches that module's own enclosing modules, and, when asked
    * and id is a class, repeats the whole search for each superclass. For example, for id A.B.C,
    * where A.B is a class and A a module, A.B is skipped and A is searched.
    */
   private NamespaceId findSymbolInModuleHierarchy(NamespaceId id, String symbol, List<NamespaceId> inheritanceChain, boolean searchSuperClass) {
      NamespaceId result = null;
      if (mNamespaceMap.containsKey(id)) {
         ModuledefContext moduledefCtx = mNamespaceMap.get(id);
         if (moduledefCtx != null) {
            Classdef classdef = null;
            NamespaceId superClassId = null;
            Moduledef moduledef = moduledefCtx.getModuledef();
            searchSuperClass = searchSuperClass && moduledef instanceof Classdef;
            if (searchSuperClass) {
               classdef = (Classdef)moduledef;
               superClassId = classdef.getSuperClass();
            }

            // Search the module or class hierarchy
            NamespaceId parentId = id.getParent();
            while (!parentId.isEmpty() && mNamespaceMap.containsKey(parentId)) {
               ModuledefContext parentCtx = mNamespaceMap.get(parentId);
               if (parentCtx == null) {
                  break;
               }
               moduledef = parentCtx.getModuledef();
               if (moduledef instanceof Moduledef && !(moduledef instanceof Classdef)) {
                  // self is null here; this works only because the module searched is never a
                  // Classdef, so findMember never reaches its class branch that reads self.
                  result = findMember(parentId, symbol, null, null, false, false, true, searchSuperClass, false);
                  if (result != NamespaceId.UNKNOWN) {
                     return result;
                  } else {
                     result = findSymbolInModuleHierarchy(parentId, symbol, null, searchSuperClass);
                     if (result != NamespaceId.UNKNOWN) {
                        return result;
                     }
                     // Only the nearest non-class enclosing module and its own ancestors are
                     // searched; the outer loop does not continue past it.
                     break;
                  }
               }
               parentId = parentId.getParent();
            }

            if (searchSuperClass) {
               if (inheritanceChain == null) {
                  inheritanceChain = new ArrayList<>();
               }
               inheritanceChain.add(id);
               // The visited chain keeps a superclass loop from recursing forever.
               if (superClassId != null && !inheritanceChain.contains(superClassId)) {
                  return findSymbolInModuleHierarchy(superClassId, symbol, inheritanceChain, true);
               }
            }
         }
      }
      return NamespaceId.UNKNOWN;
   }

   @Override
   public String toString() {
      return mNamespaceMap.toString();
   }

   public void addPrimitiveObject(Type value) {
      if (value instanceof Moduledef) {
         mPrimitiveObjects.add((Moduledef)value);
      }
   }

   public List<Moduledef> getPrimitiveObjects() {
      return mPrimitiveObjects;
   }

   /**
    * Duplicates are appended again; the return value is the new size, which is the added entry's
    * index plus one.
    */
   public int addNativeMethod(NamespaceId id) {
      mNativeMethods.add(id);
      return mNativeMethods.size();
   }

   /**
    * API builds always append and return the new entry's index, for example 0 for an empty list.
    * Other builds return the existing index only when the SDK supports native libraries and the id
    * is registered, and -1 otherwise.
    */
   public int getNativeMethod(NamespaceId id, Compiler2.BuildType buildType) {
      if (buildType.isApiBuild()) {
         return addNativeMethod(id) - 1;
      } else if (Monkeybrains.hasSdkNativeLibrarySupport() && mNativeMethods.contains(id)) {
         return mNativeMethods.indexOf(id);
      } else {
         return -1;
      }
   }

   public List<NamespaceId> getNativeMethods() {
      return mNativeMethods;
   }

   public void addExcludedMap(Map<NamespaceId, ExcludedContext> excludedMap) {
      mExcludedMap.putAll(excludedMap);
   }

   /**
    * An existing record is merged through update, keeping the strongest kind; this overload never
    * replaces a record.
    */
   public void addExcluded(NamespaceId excludedId, ExcludedType type, FileInfo info) {
      if (mExcludedMap.containsKey(excludedId)) {
         mExcludedMap.get(excludedId).update(type, info);
      } else {
         HashSet<FileInfo> infos = new HashSet<>();
         infos.add(info);
         mExcludedMap.put(excludedId, new ExcludedContext(type, infos));
      }
   }

   /**
    * Unlike the single-FileInfo overload, this one replaces any existing record and stores the
    * given set by reference.
    */
   public void addExcluded(NamespaceId excludedId, ExcludedType type, Set<FileInfo> info) {
      mExcludedMap.put(excludedId, new ExcludedContext(type, info));
   }

   public boolean isExcludedModule(NamespaceId id) {
      return mExcludedMap.containsKey(id) && mExcludedMap.get(id).getType() == ExcludedType.MODULE;
   }

   /**
    * True for MODULE or FIELD exclusions and false for TYPE or for ids with no record.
    */
   public boolean isExcludedMember(NamespaceId id) {
      return mExcludedMap.containsKey(id) && mExcludedMap.get(id).getType() != ExcludedType.TYPE;
   }

   public boolean isExcluded(NamespaceId id) {
      return mExcludedMap.containsKey(id);
   }

   /**
    * Callers must check isExcluded first, because an id with no record makes the lookup return
    * null before getFileInfo is called.
    */
   public Set<FileInfo> getExcludedFileInfo(NamespaceId id) {
      return mExcludedMap.get(id).getFileInfo();
   }

   public boolean isVarExcluded(FileInfo info) {
      return mExcludedVarInfo.contains(info);
   }

   public void addExcludedVarInfo(Set<FileInfo> excludedVarInfo) {
      mExcludedVarInfo.addAll(excludedVarInfo);
   }

   /**
    * Order follows the hash map's iteration order, not registration order.
    */
   public List<Classdef> getClasses() {
      List<Classdef> classes = new ArrayList<>();
      for (ModuledefContext moduleCtx : mNamespaceMap.values()) {
         Moduledef module = moduleCtx.getModuledef();
         if (module instanceof Classdef) {
            classes.add((Classdef) module);
         }
      }

      return classes;
   }

   public Set<String> getHasCheckSymbols() {
      return mHasCheckOnlySymbols;
   }

   @Override
   public Namespace clone() {
      // Modules and Valuedefs are cloned through their own clone methods, while types and
      // exclusion file-info sets are passed through as they are, so both namespaces hold the same
      // objects. The new instance starts empty, so putIfAbsent accepts every entry.
      Namespace result = new Namespace();
      for (NamespaceId id : getNamespaces()) {
         ModuledefContext context = getModuledefContext(id);
         FileInfo fileInfo = new FileInfo(context.getFile(), context.getLine());
         result.addModuledef(id, (Moduledef)context.getModuledef().clone(), fileInfo);
      }

      for (NamespaceId id : getTypes()) {
         TypeContext context = getTypeContext(id);
         FileInfo fileInfo = new FileInfo(context.getFile(), context.getLine());
         Valuedef valuedef = context.getValuedef();
         result.addType(id, context.getType(), fileInfo, valuedef != null ? valuedef.clone() : null);
      }

      for (Moduledef moduledef : getPrimitiveObjects()) {
         result.addPrimitiveObject(moduledef.clone());
      }

      for (Map.Entry<NamespaceId, ExcludedContext> entry : mExcludedMap.entrySet()) {
         ExcludedContext value = entry.getValue();
         result.addExcluded(entry.getKey(), value.getType(), value.getFileInfo());
      }

      for (NamespaceId id : getNativeMethods()) {
         result.addNativeMethod(id);
      }

      // Only the all-symbols and valid-symbols maps are carried over. Temporary symbols and types,
      // private-only and API symbols, API positions, subclass links, excluded variable info and
      // has-check symbols start empty in the copy.
      result.addAllSymbols(mAllSymbolsMap);
      result.addValidSymbols(mValidSymbolsMap);

      return result;
   }
}
