/*
 * Resolves a symbol name to a NamespaceId by trying four searches in order and stopping at the
 * first hit: the enclosing module chain, then using aliases, then imported modules, then the name
 * read as a full path. Subclasses supply the using and import tables, and also decide what a
 * search does when the symbol is null. Each search step that meets an excluded id stores the first
 * one in mFoundExcluded. find and findInImports reset that field on entry, and callers read it
 * afterwards through foundExcluded. Class lookups also walk up the superclass chain, and
 * mVisitedModules, when non-null, stops module-chain walks from searching the same module twice.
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
    protected final Namespace mNamespace;
    protected final NamespaceBuilder mNamespaceBuilder;
    /**
     * The first excluded id met since the last reset. Each search step writes it only while it is
     * still UNKNOWN, so a later excluded hit never replaces an earlier one.
     */
    protected NamespaceId mFoundExcluded;
    
    /**
     * Null means module-chain walks are not tracked. A set makes searchModuleList stop at any
     * module already added, and lets findOnSelf report every module the walk passed through.
     */
    private Set<NamespaceId> mVisitedModules;
    
    public SymbolFinder(Namespace namespace, NamespaceBuilder namespaceBuilder)
    {
        mNamespace = namespace;
        mNamespaceBuilder = namespaceBuilder;
        mFoundExcluded = NamespaceId.UNKNOWN;
        mVisitedModules = null;
    }

    /**
     * Returns the first result that is not UNKNOWN, or UNKNOWN. With a null key the full-name step
     * is skipped, and the earlier steps run their null-symbol hooks instead of a lookup.
     */
    public NamespaceId find(NamespaceId parentModule, String key, FileInfo fileInfo)
    {
        mFoundExcluded = NamespaceId.UNKNOWN;
        
        NamespaceId result = NamespaceId.UNKNOWN;

        result = searchModuleList(parentModule, key);
        if (result == NamespaceId.UNKNOWN)
        {
            result = searchUsingList(key, false);
        }
        if (result == NamespaceId.UNKNOWN)
        {
            result = searchImportList(key, fileInfo);
        }
        if ((result == NamespaceId.UNKNOWN) && (key != null))
        {
            NamespaceId id = NamespaceId.parse(key);
            result = searchByFullName(id);
        }

        return result;
    } // find()
    
    /**
     * Succeeds only when the key is reached through a using alias or an import. A hit in the
     * module chain yields UNKNOWN. The full-name search runs only for its effect on
     * mFoundExcluded, so an excluded match is still visible to the caller.
     */
    public NamespaceId findInImports(NamespaceId parentModule, String key, FileInfo fileInfo)
    {
        mFoundExcluded = NamespaceId.UNKNOWN;
        
        NamespaceId result = NamespaceId.UNKNOWN;

        result = searchModuleList(parentModule, key);
        if (result != NamespaceId.UNKNOWN) { return NamespaceId.UNKNOWN; }
        
        result = searchUsingList(key, false);
        if (result == NamespaceId.UNKNOWN)
        {
            result = searchImportList(key, fileInfo);
        }
        if (result != NamespaceId.UNKNOWN) { return result; }
        
        if (key != null)
        {
            NamespaceId id = NamespaceId.parse(key);
            searchByFullName(id);
        }

        return NamespaceId.UNKNOWN;
    }

    public NamespaceId foundExcluded() { return mFoundExcluded; }
    
    
    public ModuleType getModuleType(NamespaceId name)
    {
        return mNamespaceBuilder.getModuleType(name);
    }
    public boolean isFunctionVarId(NamespaceId id)
    {
        return mNamespaceBuilder.isFunctionVarId(id);
    }
    
    public NamespaceId findInClass(NamespaceId moduleId, String symbol, boolean getSuperClass)
    {
        return findInClass(moduleId, symbol, getSuperClass, false);
    }
    
    /**
     * With getSuperClass set, the stored superclass name of moduleId becomes the symbol, and the
     * result is recorded as its superclass. Otherwise, self, self.x, or any symbol while
     * inFuncStatement is set is looked up as a member of the class and then its superclasses,
     * before the enclosing modules, using aliases, imports and full name. All other symbols go
     * through find.
     */
    public NamespaceId findInClass(NamespaceId moduleId, String symbol, boolean getSuperClass, boolean inFuncStatement)
    {
        if (getSuperClass)
        {
            NamespaceId superClassId = mNamespaceBuilder.getSuperClass(moduleId);
            // An UNKNOWN or globals-rooted superclass is returned without any lookup, and it is
            // recorded for moduleId even when UNKNOWN.
            if (superClassId == NamespaceId.UNKNOWN || superClassId.startsWith(NamespaceId.GLOBALS))
            {
                mNamespaceBuilder.addSuperClass(moduleId, superClassId);
                return superClassId;
            }
            // The superclass name is then resolved like any symbol seen from inside moduleId, so
            // it may be relative, an alias or imported.
            symbol = superClassId.toString();
        }
        
        NamespaceId result;
        if (inFuncStatement || (symbol != null && symbol.startsWith("self")))
        {
            if (symbol != null)
            {
                if (symbol.equals("self"))
                {
                    // A bare self becomes null, which makes searchForMember call addMemberTypes
                    // for the class and return UNKNOWN. For example, self.foo is reduced to foo.
                    symbol = null;
                }
                else if (symbol.startsWith("self."))
                {
                    symbol = symbol.substring("self.".length());
                }
            }
            
            result = searchForMember(moduleId, symbol);
            
            NamespaceId superClassId = NamespaceId.UNKNOWN;
            List<NamespaceId> superClasses = new ArrayList<NamespaceId>();
            if (result == NamespaceId.UNKNOWN)
            {
                superClassId = findSuperClassKeepingExcluded(moduleId);
                // A symbol that names the direct superclass by its last component resolves to the
                // superclass itself. For example, Base resolves to a superclass $.M.Base.
                if ((superClassId != NamespaceId.UNKNOWN) && (superClassId.getLastModule().equals(symbol)))
                {
                    result = superClassId;
                }
                
                else
                {
                // walk up the super class chain until the member is found
                    NamespaceId curSuper = superClassId;
                    while (curSuper != NamespaceId.UNKNOWN)
                    {
                        // preserve list of super classes
                        superClasses.add(curSuper);
                        
                        result = searchForMember(curSuper, symbol);
                        if (result != NamespaceId.UNKNOWN) { break; }
                        
                        curSuper = findSuperClassKeepingExcluded(curSuper);
                    }
                }
            }
            
            // reset visited modules
            mVisitedModules = new HashSet<NamespaceId>();
            
            if (result == NamespaceId.UNKNOWN)
            {
                // The enclosing modules of the class are searched first, then those of each
                // superclass in chain order. The shared visited set keeps a module common to
                // several chains from being searched twice.
                result = searchModuleList(moduleId.getParent(), symbol);
            }
            if (result == NamespaceId.UNKNOWN && superClassId != NamespaceId.UNKNOWN)
            {
                for (NamespaceId curSuper : superClasses)
                {
                    result = searchModuleList(curSuper.getParent(), symbol);
                    if (result != NamespaceId.UNKNOWN) { break; }
                }
            }
            
            // clear list of visited modules now that we are done
            mVisitedModules = null;
            
            if (result == NamespaceId.UNKNOWN)
            {
                result = searchUsingList(symbol, false);
            }
            if (result == NamespaceId.UNKNOWN)
            {
                result = searchImportList(symbol, null);
            }
            
            if ((result == NamespaceId.UNKNOWN) && (symbol != null))
            {
                NamespaceId id = NamespaceId.parse(symbol);
                result = searchByFullName(id);
            }
        } // self symbol
        
        else
        {
            // Passes no FileInfo, so an ambiguity error raised by the import search carries none.
            result = find(moduleId, symbol, null);
        }
              
        if (result != NamespaceId.UNKNOWN && getSuperClass)
        {
            mNamespaceBuilder.addSuperClass(moduleId, result);
        }
        
        return result;
    } // findInClass()
    
    /**
     * Resolves the superclass of moduleId while keeping an excluded id recorded before the call.
     */
    private NamespaceId findSuperClassKeepingExcluded(NamespaceId moduleId)
    {
        // The nested findInClass may go through find, which resets mFoundExcluded. Restoring a
        // saved value keeps an earlier excluded hit, while a hit made during the nested call
        // survives when nothing was saved.
        NamespaceId savedExcluded = mFoundExcluded;
        NamespaceId superClassId = findInClass(moduleId, null, true);
        if (savedExcluded != NamespaceId.UNKNOWN) { mFoundExcluded = savedExcluded; }
        return superClassId;
    }
    
    /**
     * Walks the module chain with tracking on and accepts function-variable ids. On a hit it
     * returns that id followed by every module the walk added, in no fixed order; otherwise it
     * returns an empty list.
     */
    public List<NamespaceId> findOnSelf(NamespaceId parentModule, String key)
    {
        mVisitedModules = new HashSet<NamespaceId>();
        NamespaceId id = searchModuleList(parentModule, key, true);
        List<NamespaceId> result = new ArrayList<NamespaceId>();
        if (id != NamespaceId.UNKNOWN)
        {
            result.add(id);
            result.addAll(mVisitedModules);
        }
        
        mVisitedModules = null;
        return result;
    } // findOnSelf()
    
    protected abstract Type addMemberTypes(NamespaceId moduleId, boolean imports);
    
    /**
     * Tests moduleId.symbol against the builder's module types. An alias returns its resolved
     * target, and any other known type returns the joined id. A null symbol instead asks the
     * subclass to add the module's member types, and yields UNKNOWN.
     */
    protected NamespaceId searchForMember(NamespaceId moduleId, String symbol)
    {
        if(symbol == null)
        {
        	addMemberTypes(moduleId, false);
            return NamespaceId.UNKNOWN;
        }
        
        NamespaceId toSearch = NamespaceId.get(moduleId, symbol);

        ModuleType result = getModuleType(toSearch);
        if (result != ModuleType.UNKNOWN)
        {
            if (result == ModuleType.ALIAS)
            {
                return mNamespaceBuilder.resolveAlias(toSearch);
            }
            return toSearch;
        }
        
        // An unknown but excluded id is not a match; it is only kept as the first excluded hit.
        if (mNamespace.isExcluded(toSearch))
        {
            if (mFoundExcluded == NamespaceId.UNKNOWN)
            {
                mFoundExcluded = toSearch;
            }
        }
        return NamespaceId.UNKNOWN;
    } // searchForMember()
    
    protected abstract void addUsingAliases();
    
    protected NamespaceId searchModuleList(NamespaceId moduleId, String symbol)
    {
        return searchModuleList(moduleId, symbol, false);
    }
    
    /**
     * Tries the symbol in moduleId, then in each parent in turn, for example $.A.B then $.A. It
     * stops at a hit, at a parent with no modules, or, when tracking is on, at a module already
     * visited. With searchForFuncVar set, an id the builder marks as a function variable also
     * counts as a hit.
     */
    protected NamespaceId searchModuleList(NamespaceId moduleId, String symbol, boolean searchForFuncVar)
    {
    	// Loop while visited modules are not tracked OR we have not visited this module yet
        while (mVisitedModules == null || mVisitedModules.add(moduleId))
        {
            NamespaceId result = searchForMember(moduleId, symbol);
            if (result != NamespaceId.UNKNOWN) { return result; }
            
            if (searchForFuncVar)
            {
                NamespaceId curId = NamespaceId.get(moduleId, symbol);

                if (isFunctionVarId(curId))
                {
                    return curId;
                }
            }
             
            moduleId = moduleId.getParent();
            // With tracking off, this is the only exit other than a hit.
            if (moduleId.getModules().size() <= 0) { break; }
        }
        return NamespaceId.UNKNOWN;
    }
    
    protected abstract NamespaceId getUsingId(String name);
    
    protected abstract NamespaceId getExcludedUsingId(String name);

    /**
     * Maps the first component through the using table and appends the rest. For example, with
     * alias C for $.A.B, both C.D and $.C.D become $.A.B.D. A null symbol calls addUsingAliases
     * and returns UNKNOWN.
     */
    protected NamespaceId searchUsingList(String symbol, boolean withinUsingModule)
    {
        if (symbol == null)
        {
            addUsingAliases();
            return NamespaceId.UNKNOWN;
        }
        else
        {
        	NamespaceId keyId = NamespaceId.parse(symbol);
        	
            List<String> modules = keyId.getModules();
            if (modules.size() == 0) { return NamespaceId.UNKNOWN; }
            
            String root = modules.remove(0);
            
            // Skip the top-level '$' prefix
            if (root.equals("$"))
            {
            	// nothing follows the prefix
            	if (modules.isEmpty()) { return NamespaceId.UNKNOWN; }
            	
            	root = modules.remove(0);
            }
            
            NamespaceId result = getUsingId(root);
            
            if (result != null)
            {
            	return getIdFromModule(result, modules, withinUsingModule);
            }
            
            // An alias bound to an excluded module never resolves. Its joined id is built only so
            // that an excluded target can be recorded.
            result = getExcludedUsingId(root);
            
            if (result != null)
            {
            	getIdFromModule(result, modules, withinUsingModule);
            }
            
            return NamespaceId.UNKNOWN;
        }
    } // searchUsingList()
    
	/**
	 * Appends each remaining component to module, emptying members. Unless withinUsingModule is
	 * set, an excluded result is recorded and returned as UNKNOWN.
	 */
	private NamespaceId getIdFromModule(NamespaceId module, List<String> members, boolean withinUsingModule)
	{
		while (members.size() > 0)
		{
			module = NamespaceId.get(module, members.remove(0));
		}
		
		if (!withinUsingModule && mNamespace.isExcluded(module))
		{
		    if (mFoundExcluded == NamespaceId.UNKNOWN)
		    {
		        mFoundExcluded = module;
		    }
		    return NamespaceId.UNKNOWN;
		}
		
		return module;
	}

    protected abstract Collection<NamespaceId> getImportIds();
    protected abstract Collection<NamespaceId> getExcludedImportIds();
    protected abstract void addError(FileInfo fileInfo, String string);
    
	/**
	 * Tries the symbol under every imported module and collects the distinct matches, with aliases
	 * resolved. A null symbol instead asks for each import's member types, and the result is
	 * UNKNOWN.
	 */
	protected NamespaceId searchImportList(String symbol, FileInfo fileInfo)
	{
		HashSet<NamespaceId> results = new HashSet<NamespaceId>();
        
        for(NamespaceId imp : getImportIds())
		{
			if(symbol == null)
			{
				addMemberTypes(imp, true);
			}
			else
			{
				NamespaceId toTest = NamespaceId.get(imp, symbol);
				ModuleType result;

				result = getModuleType(toTest);
				if (result != ModuleType.UNKNOWN)
				{
					if (result == ModuleType.ALIAS)
					{
						results.add(mNamespaceBuilder.resolveAlias(toTest));
					}
					else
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
		}
		
		// Excluded imports are scanned only when no match and no excluded id turned up, and the
		// first excluded hit ends the scan.
		if ((mFoundExcluded == NamespaceId.UNKNOWN) && (results.isEmpty()))
		{
			if (symbol != null)
			{
				// Check the excluded imports so an excluded symbol can be reported
				for(NamespaceId imp : getExcludedImportIds())
				{
					NamespaceId toTest = NamespaceId.get(imp, symbol);
	
					if (mNamespace.isExcluded(toTest))
					{
						mFoundExcluded = toTest;
						break;
					}
				}
			}
		}

		switch (results.size())
		{
		    case 0:
		        return NamespaceId.UNKNOWN;
		    case 1:
		        return results.toArray(new NamespaceId[1])[0];
		    // Several matches raise an ambiguity error, but a result is still returned. It is the
		    // first element in the set's iteration order, which need not follow import order.
		    default:
		        String message = String.format("'%s' is ambiguous and exists in multiple imported modules %s.", symbol, results.toString());
		        addError(fileInfo, message);
		        return results.toArray(new NamespaceId[1])[0];
		}
	} // searchImportList()
	
	/**
	 * Takes id as a complete path. Any known module type returns it unchanged, with an alias not
	 * resolved.
	 */
	protected NamespaceId searchByFullName(NamespaceId id)
	{
	    ModuleType result = getModuleType(id);
	    if (result != ModuleType.UNKNOWN)
	    {
	        return id;
	    }
	    
	    if (mNamespace.isExcluded(id))
	    {
	        if (mFoundExcluded == NamespaceId.UNKNOWN)
	        {
	            mFoundExcluded = id;
	        }
	    }
	    return NamespaceId.UNKNOWN;
	}

    public abstract boolean isBarrelDependency(NamespaceId id);

} // SymbolFinder
