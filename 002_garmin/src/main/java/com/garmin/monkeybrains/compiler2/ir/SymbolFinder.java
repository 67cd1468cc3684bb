/*
 * Resolves a symbol name to a NamespaceId by trying, in a fixed order, using aliases, the chain of
 * enclosing modules, imported modules and finally the name as a full path. Subclasses supply the
 * using and import tables, error reporting and member-type collection through the abstract hooks,
 * while NamespaceBuilder answers what kind of module an id names, resolves aliases and records
 * super classes. Lookups that hit an excluded id store the first such id in mFoundExcluded, which
 * callers read through foundExcluded() after a search. mVisitedModules is shared between
 * findInClass, findOnSelf and searchModuleList to stop revisits and to report which modules were
 * walked.
 */
package com.garmin.monkeybrains.compiler2.ir;

import com.garmin.monkeybrains.compiler2.ir.meta.FileInfo;
import com.garmin.monkeybrains.compiler2.ir.namespace.Namespace;
import com.garmin.monkeybrains.compiler2.ir.namespace.NamespaceId;
import com.garmin.monkeybrains.compiler2.ir.types.Type;
import com.garmin.monkeybrains.compiler2.ir.visitors.NamespaceBuilder;
import com.garmin.monkeybrains.compiler2.ir.visitors.NamespaceBuilder.ModuleType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class SymbolFinder
{
    /**
     * Controls which module kinds a lookup accepts: TYPE rejects functions and variables, TYPE_VAR
     * also accepts variables, and ALL accepts every kind.
     */
    public enum SearchType
    {
        TYPE, TYPE_VAR, ALL;

        public boolean isType(ModuleType t)
        {
            if (t == ModuleType.FUNCTION)
            {
                return this == ALL;
            }
            else if (t == ModuleType.VARIABLE)
            {
                return this != TYPE;
            }

            return true;
        }
    }

    /**
     * Null means searchModuleList walks without a revisit guard; while a set is present, each
     * module is searched at most once and the set ends up holding every module walked.
     */
    private Set<NamespaceId> mVisitedModules;
    protected final Namespace mNamespace;
    protected final NamespaceBuilder mNamespaceBuilder;
    /**
     * Holds the first excluded id met since the last reset; only find and findInImports reset it,
     * so a findInClass call that does not go through find keeps any earlier value.
     */
    protected NamespaceId mFoundExcluded;

    public SymbolFinder(Namespace namespace, NamespaceBuilder namespaceBuilder)
    {
        mNamespace = namespace;
        mNamespaceBuilder = namespaceBuilder;
        mFoundExcluded = NamespaceId.UNKNOWN;
        mVisitedModules = null;
    }

    public NamespaceId find(NamespaceId parentModule, String key, FileInfo fileInfo,
                            SearchType searchType)
    {
        // Reset first so foundExcluded() reports only what this lookup met.
        mFoundExcluded = NamespaceId.UNKNOWN;
        NamespaceId result = NamespaceId.UNKNOWN;

        result = searchUsingList(key, false);
        if (result == NamespaceId.UNKNOWN)
        {
            result = searchModuleList(parentModule, key, searchType);
        }

        if (result == NamespaceId.UNKNOWN)
        {
            result = searchImportList(key, fileInfo);
        }
        // The full-name fallback parses the whole key, so a dotted key such as "A.B.c" is tried as
        // the absolute path A.B.c.
        if (result == NamespaceId.UNKNOWN && key != null)
        {
            NamespaceId id = NamespaceId.parse(key);
            result = searchByFullName(id, searchType);
        }

        return result;
    }

    public NamespaceId findInImports(NamespaceId parentModule, String key, FileInfo fileInfo)
    {
        mFoundExcluded = NamespaceId.UNKNOWN;
        NamespaceId result = NamespaceId.UNKNOWN;

        result = searchUsingList(key, false);
        if (result == NamespaceId.UNKNOWN)
        {
            // A hit in the enclosing modules means the symbol is visible without any import, so
            // this method reports nothing for it.
            result = searchModuleList(parentModule, key, SearchType.TYPE_VAR);
            if (result != NamespaceId.UNKNOWN)
            {
                // found in the enclosing modules, not through an import
                return NamespaceId.UNKNOWN;
            }
        }

        if (result == NamespaceId.UNKNOWN)
        {
            result = searchImportList(key, fileInfo);
        }
        if (result != NamespaceId.UNKNOWN)
        {
            return result;
        }
        // The full-name lookup runs only so that an excluded match is recorded in mFoundExcluded;
        // its result is not returned.
        if (key != null)
        {
            NamespaceId id = NamespaceId.parse(key);
            searchByFullName(id, SearchType.TYPE_VAR);
        }
        return NamespaceId.UNKNOWN;
    }

    public NamespaceId foundExcluded()
    {
        return mFoundExcluded;
    }

    public ModuleType getModuleType(NamespaceId name)
    {
        return mNamespaceBuilder.getModuleType(name);
    }

    public NamespaceId findInClass(NamespaceId moduleId, String symbol, boolean getSuperClass,
                                   SearchType searchType)
    {
        return findInClass(moduleId, symbol, getSuperClass, false, searchType);
    }

    public NamespaceId findInClass(NamespaceId moduleId, String symbol, boolean getSuperClass,
                                   boolean inFuncStatement, SearchType searchType)
    {
        if (getSuperClass)
        {
            NamespaceId superClassId = mNamespaceBuilder.getSuperClass(moduleId);
            // An unknown super class or one under GLOBALS is recorded and returned as is; any
            // other super class name is resolved below like an ordinary symbol relative to this
            // class.
            if (superClassId == NamespaceId.UNKNOWN || superClassId.startsWith(NamespaceId.GLOBALS))
            {
                mNamespaceBuilder.addSuperClass(moduleId, superClassId);
                return superClassId;
            }
            else
            {
                symbol = superClassId.toString();
            }
        }

        NamespaceId result;

        // Any symbol beginning with "self" takes this branch, but only "self" itself and a "self."
        // prefix are rewritten; a null symbol makes searchForMember collect member types instead
        // of matching a name.
        if (inFuncStatement || (symbol != null && symbol.startsWith("self")))
        {
            if (symbol != null)
            {
                if (symbol.equals("self"))
                {
                    symbol = null;
                }
                else if (symbol.startsWith("self."))
                {
                    symbol = symbol.substring("self.".length());
                }
            }
            result = searchForMember(moduleId, symbol, searchType);

            NamespaceId superClassId = NamespaceId.UNKNOWN;
            List<NamespaceId> superClasses = new ArrayList<>();
            // On a miss in the class itself, the super class chain is walked upward, each super
            // class is searched for the member, and the walked classes are kept for the module
            // searches below.
            if (result == NamespaceId.UNKNOWN)
            {
                superClassId = findInClass(moduleId, null, true, searchType);
                // A symbol naming the direct super class by its last module resolves to that super
                // class.
                if (superClassId != NamespaceId.UNKNOWN &&
                    superClassId.getLastModule().equals(symbol))
                {
                    result = superClassId;
                }
                else
                {
                    NamespaceId curSuper = superClassId;
                    while (curSuper != NamespaceId.UNKNOWN)
                    {
                        superClasses.add(curSuper);
                        result = searchForMember(curSuper, symbol, searchType);
                        if (result != NamespaceId.UNKNOWN)
                        {
                            break;
                        }
                        curSuper = findInClass(curSuper, null, true, searchType);
                    }
                }
            }

            // The guard set is shared by the search from this class's parent and by the searches
            // from each super class's parent, so modules common to these chains are searched once.
            mVisitedModules = new HashSet<NamespaceId>();
            if (result == NamespaceId.UNKNOWN)
            {
                result = searchModuleList(moduleId.getParent(), symbol, searchType);
            }

            if (result == NamespaceId.UNKNOWN && superClassId != NamespaceId.UNKNOWN)
            {
                for (NamespaceId curSuper : superClasses)
                {
                    result = searchModuleList(curSuper.getParent(), symbol, searchType);
                    if (result != NamespaceId.UNKNOWN)
                    {
                        break;
                    }
                }
            }
            // Cleared so later searchModuleList calls run without the guard.
            mVisitedModules = null;

            if (result == NamespaceId.UNKNOWN)
            {
                result = searchUsingList(symbol, false);
            }

            if (result == NamespaceId.UNKNOWN)
            {
                // No FileInfo is available here, so an ambiguity error is reported with a null
                // FileInfo.
                result = searchImportList(symbol, null);
            }

            if (result == NamespaceId.UNKNOWN && symbol != null)
            {
                NamespaceId id = NamespaceId.parse(symbol);
                result = searchByFullName(id, searchType);
            }
        }
        else
        {
            result = find(moduleId, symbol, null, searchType);
        }

        // When resolving a super class, the resolved id is stored so later lookups on this class
        // see it directly.
        if (result != NamespaceId.UNKNOWN && getSuperClass)
        {
            mNamespaceBuilder.addSuperClass(moduleId, result);
        }
        return result;
    }

    public List<NamespaceId> findOnSelf(NamespaceId parentModule, String key)
    {
        // The guard set doubles as a record of the path walked: on a hit the result holds the
        // found id first, followed by every module visited, including the one where it was found,
        // in no set order.
        mVisitedModules = new HashSet<NamespaceId>();
        NamespaceId id = searchModuleList(parentModule, key, SearchType.ALL);

        List<NamespaceId> result = new ArrayList<NamespaceId>();
        if (id != NamespaceId.UNKNOWN)
        {
            result.add(id);
            result.addAll(mVisitedModules);
        }

        mVisitedModules = null;
        return result;
    }

    protected NamespaceId searchForMember(NamespaceId id, String key, SearchType searchType)
    {
        // A null key is a request to collect the member types of the module, so it never matches.
        if (key == null)
        {
            addMemberTypes(id, false);
            return NamespaceId.UNKNOWN;
        }

        NamespaceId toSearch = NamespaceId.get(id, key);
        ModuleType result = getModuleType(toSearch);
        if (result != ModuleType.UNKNOWN)
        {
            // Aliases are resolved without checking the search type of their target.
            if (result == ModuleType.ALIAS)
            {
                return mNamespaceBuilder.resolveAlias(toSearch);
            }
            else if (searchType.isType(result))
            {
                return toSearch;
            }
        }
        else if (mNamespace.isExcluded(toSearch))
        {
            if (mFoundExcluded == NamespaceId.UNKNOWN)
            {
                mFoundExcluded = toSearch;
            }
        }

        return NamespaceId.UNKNOWN;
    }

    protected NamespaceId searchModuleList(NamespaceId id, String key, SearchType searchType)
    {
        // Tries key in the given module, then in each parent; for a.b.c and key k it tries
        // a.b.c.k, a.b.k and a.k, since a parent with no module names is not searched. With a
        // guard set, the walk also stops at the first module already visited.
        while (mVisitedModules == null || mVisitedModules.add(id))
        {
            NamespaceId result = searchForMember(id, key, searchType);
            if (result != NamespaceId.UNKNOWN)
            {
                return result;
            }
            id = id.getParent();
            if (id.getModules().size() <= 0)
            {
                break;
            }
        }

        return NamespaceId.UNKNOWN;
    }

    protected NamespaceId searchUsingList(String key, boolean allowExcluded)
    {
        // A null key asks for the using aliases to be added instead of a lookup.
        if (key == null)
        {
            // Add any using aliases to the id list
            addUsingAliases();
            return NamespaceId.UNKNOWN;
        }
        NamespaceId keyId = NamespaceId.parse(key);
        List<String> modules = keyId.getModules();
        if (modules.size() == 0)
        {
            return NamespaceId.UNKNOWN;
        }

        // The first module of the key is the alias name and the rest are members under it; a
        // leading "$" is skipped, so "$.Foo.x" resolves like "Foo.x", while a bare "$" finds
        // nothing.
        String root = modules.remove(0);

        if (root.equals("$"))
        {
            if (modules.isEmpty())
            {
                return NamespaceId.UNKNOWN;
            }
            root = modules.remove(0);
        }

        NamespaceId result = getUsingId(root);
        if (result != null)
        {
            return getIdFromModule(result, modules, allowExcluded);
        }

        // An alias that only maps to an excluded module is looked up so the excluded id gets
        // recorded, but the search still fails.
        result = getExcludedUsingId(root);
        if (result != null)
        {
            getIdFromModule(result, modules, allowExcluded);
        }

        return NamespaceId.UNKNOWN;
    }

    private NamespaceId getIdFromModule(NamespaceId module, List<String> members,
                                        boolean allowExcluded)
    {
        // Consumes the member list: an alias mapped to X.Y and members [Bar, baz] give
        // X.Y.Bar.baz.
        NamespaceId toTest = module;
        while (members.size() > 0)
        {
            toTest = NamespaceId.get(toTest, members.remove(0));
        }

        // With allowExcluded false, an excluded result is recorded in mFoundExcluded and turned
        // into a miss.
        if (!allowExcluded && mNamespace.isExcluded(toTest))
        {
            if (mFoundExcluded == NamespaceId.UNKNOWN)
            {
                mFoundExcluded = toTest;
            }
            return NamespaceId.UNKNOWN;
        }

        return toTest;
    }

    protected NamespaceId searchImportList(String key, FileInfo fileInfo)
    {
        // A set, so two imports whose aliases resolve to the same id count as one match rather
        // than an ambiguity.
        HashSet<NamespaceId> results = new HashSet<NamespaceId>();
        for (NamespaceId imp : getImportIds())
        {
            if (key == null)
            {
                // No key: collect the member types of each import
                addMemberTypes(imp, true);
                continue;
            }

            NamespaceId toTest = NamespaceId.get(imp, key);
            ModuleType result = getModuleType(toTest);
            if (result != ModuleType.UNKNOWN)
            {
                if (result == ModuleType.ALIAS)
                {
                    results.add(mNamespaceBuilder.resolveAlias(toTest));
                }
                else if (SearchType.TYPE.isType(result))
                {
                    results.add(toTest);
                }
            }
            else if (mNamespace.isExcluded(toTest))
            {
                if (mFoundExcluded == NamespaceId.UNKNOWN)
                {
                    mFoundExcluded = toTest;
                }
            }
        }

        // Excluded imports are checked only when nothing was found and no excluded id is recorded
        // yet, so a real match always wins over an excluded one.
        if (mFoundExcluded == NamespaceId.UNKNOWN && results.isEmpty() && key != null)
        {
            for (NamespaceId imp : getExcludedImportIds())
            {
                NamespaceId toTest = NamespaceId.get(imp, key);
                if (mNamespace.isExcluded(toTest))
                {
                    mFoundExcluded = toTest;
                    break;
                }
            }
        }

        switch (results.size())
        {
            case 0:
                return NamespaceId.UNKNOWN;
            case 1:
                return results.toArray(new NamespaceId[1])[0];
            // With several matches an error is added, but lookup still goes on with one of them,
            // picked in the set's iteration order.
            default:
                // Ambiguous
                String message =
                    String.format(
                        "'%s' is ambiguous and exists in multiple imported modules %s.", key,
                        results.toString());
                addError(fileInfo, message);
                return results.toArray(new NamespaceId[1])[0];
        }
    }

    protected abstract Type addMemberTypes(NamespaceId id, boolean fromImport);

    public abstract boolean isBarrelDependency(NamespaceId id);

    protected abstract NamespaceId getUsingId(String name);

    protected abstract NamespaceId getExcludedUsingId(String name);

    protected abstract Collection<NamespaceId> getImportIds();

    protected abstract Collection<NamespaceId> getExcludedImportIds();

    protected abstract void addError(FileInfo fileInfo, String message);

    protected abstract void addUsingAliases();

    /**
     * Looks the id up as a full path.
     */
    protected NamespaceId searchByFullName(NamespaceId id, SearchType searchType)
    {
        // Ids known to the builder are filtered by search type; aliases are not resolved here, and
        // unknown ids are only checked for exclusion.
        ModuleType type = getModuleType(id);
        if (getModuleType(id) != ModuleType.UNKNOWN)
        {
            if (searchType.isType(type))
            {
                return id;
            }
        }
        else if (mNamespace.isExcluded(id))
        {
            if (mFoundExcluded == NamespaceId.UNKNOWN)
            {
                mFoundExcluded = id;
            }
        }

        return NamespaceId.UNKNOWN;
    }
}
