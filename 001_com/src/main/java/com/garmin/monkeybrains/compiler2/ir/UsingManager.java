/*
 * Gives SymbolFinder its using and import tables: a map from alias name to module, each flagged
 * excluded or not, plus lists of imported and excluded imported modules. addUsingStatement and
 * addImportStatement check a module path through the namespace builder before adding it, while ids
 * under a barrel dependency are added unchecked. enterScope saves copies of all three tables and
 * exitScope restores them, so statements added inside a scope are dropped when it closes. Each
 * exitScope needs a matching enterScope, since popping an empty Stack throws.
 */
package com.garmin.monkeybrains.compiler2.ir;

import com.garmin.connectiq.common.manifest.BarrelInfo;
import com.garmin.monkeybrains.compiler2.CompilerContext;
import com.garmin.monkeybrains.compiler2.ir.meta.FileInfo;
import com.garmin.monkeybrains.compiler2.ir.namespace.Namespace;
import com.garmin.monkeybrains.compiler2.ir.namespace.NamespaceId;
import com.garmin.monkeybrains.compiler2.ir.types.Type;
import com.garmin.monkeybrains.compiler2.ir.visitors.NamespaceBuilder;
import com.garmin.monkeybrains.compiler2.ir.visitors.NamespaceBuilder.ModuleType;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Stack;

public class UsingManager extends SymbolFinder
{
    /**
     * Saved copies of the current tables, one per open scope. The three stacks are always pushed
     * and popped together.
     */
    private final Stack<Map<String, UsingModule>> mUsingMapStack;
    private final Stack<List<NamespaceId>> mClassImportListStack;
    private final Stack<List<NamespaceId>> mExcludedClassImportListStack;
    private final List<BarrelInfo> mBarrelDependencies;
    private final CompilerContext mContext;
    
    /**
     * Maps alias name to module. A later statement with the same alias replaces the earlier entry.
     */
    private Map<String, UsingModule> mUsingMap;
    private List<NamespaceId> mClassImportList;
    private List<NamespaceId> mExcludedClassImportList;
    
    private static class UsingModule
    {
        private final NamespaceId mId;
        private final boolean mIsExcluded;
        
        public UsingModule(NamespaceId id, boolean isExcluded)
        {
            mId = id;
            mIsExcluded = isExcluded;
        }
        
        public NamespaceId getId() { return mId; }
        public boolean isExcluded() { return mIsExcluded; }
    }
    
    public UsingManager(Namespace namespace, CompilerContext context, NamespaceBuilder builder, List<BarrelInfo> barrelDependencies)
    {
        super(namespace, builder);

        mContext = context;
        mBarrelDependencies = barrelDependencies;
        
        mUsingMap = new HashMap<String, UsingModule>();
        mClassImportList = new LinkedList<NamespaceId>();
        mExcludedClassImportList = new LinkedList<NamespaceId>();
        
        mUsingMapStack = new Stack<Map<String, UsingModule>>();
        mClassImportListStack = new Stack<List<NamespaceId>>();
        mExcludedClassImportListStack = new Stack<List<NamespaceId>>();
    }
    
    public boolean addUsingStatement(NamespaceId id)
    {
        return addUsingStatement(id, null);
    }
    
    /**
     * Returns true when an alias was stored for a usable module. A path that does not resolve
     * stores an excluded entry only if the module is excluded, so lookups through that alias can
     * report it. A path that resolves to something other than a module is rejected with nothing
     * stored.
     */
    public boolean addUsingStatement(NamespaceId id, String as)
    {
        // Convert to a top-level module ID
        if (!id.toString().startsWith("$"))
        {
    	id = NamespaceId.parse("$", id.toString());
        }
        
        NamespaceId result = id;
        
        // Barrel dependency ids skip resolution and are stored exactly as given.
        if (!isBarrelDependency(id))
        {
            result = buildUsingNamespaceId(id);
            
            if (result == NamespaceId.UNKNOWN)
            {
                if (mNamespace.isExcludedModule(id))
                {
                    if (as == null)
                    {                   
                        as = id.getLastModule();
                    }

                    mUsingMap.put(as, new UsingModule(id, true));
                }

                return false;
            }
           
            // If the symbol does not map to a module, ignore
            if (mNamespaceBuilder.getModuleType(result) != ModuleType.MODULE)
            {
                return false;
            }
        }
            
        // Defaults the alias to the last component of the stored id, e.g. "B" for $.A.B.
        if (as == null)
        {                   
            as = result.getLastModule();
        }
        mUsingMap.put(as, new UsingModule(result, false));
        return true;
    } // addUsingStatement()
    
    /**
     * On success the module joins the import list and also gets a using alias named after its last
     * component. On failure an excluded alias entry is stored under the last component. The id
     * also joins the excluded import list when the namespace marks the module excluded.
     */
    public boolean addImportStatement(NamespaceId id)
    {
        // Convert to a top-level module ID
        if (!id.toString().startsWith("$"))
        {
    	id = NamespaceId.parse("$", id.toString());
        }
        
        NamespaceId result = id;
        
        if (!isBarrelDependency(id))
        {
            result = buildUsingNamespaceId(id);

            if (result == NamespaceId.UNKNOWN)
            {
                if (mNamespace.isExcludedModule(id))
                {
                    mExcludedClassImportList.add(id);
                }
    
                mUsingMap.put(id.getLastModule(), new UsingModule(id, true));
                return false;
            }
            
            // If the symbol does not map to a module, ignore
            if (mNamespaceBuilder.getModuleType(result) != ModuleType.MODULE)
            {
                return false;
            }
        }
        
        mClassImportList.add(result);
        
        addUsingStatement(result);
        return true;
    }
    
    /**
     * True when id starts with $ followed by the name of any listed dependency. A null list counts
     * as none.
     */
    @Override
    public boolean isBarrelDependency(NamespaceId id)
    {
        // Check whether the ID belongs to a barrel dependency
        if (mBarrelDependencies != null)
        {
            for (BarrelInfo info : mBarrelDependencies)
            {
                if (id.startsWith(NamespaceId.parse("$", info.getName())))
                {
                    return true;
                }
            }
        }
        
        return false;
    }
    
    public void addSuperClass(NamespaceId classId, NamespaceId superClassId)
    {
        mNamespaceBuilder.addSuperClass(classId, superClassId);
    }
    
    /**
     * Builds the id one component at a time and checks each prefix. An unknown prefix is replaced
     * through the using aliases with exclusion checks off, or else fails the whole build with
     * UNKNOWN. An alias prefix is replaced by its target. For example, with alias X for $.A.B, the
     * source $.X.Y has its prefix $.X become $.A.B, and Y then gives $.A.B.Y.
     */
    private NamespaceId buildUsingNamespaceId(NamespaceId source)
    {
        List<String> modules = source.getModules();
        NamespaceId result = null;
        for (String module : modules)
        {
            if (result == null)
            {
                result = NamespaceId.parse(module);
            }
            else
            {
                result = NamespaceId.get(result, module);
            }
            ModuleType type = mNamespaceBuilder.getModuleType(result);
            switch (type)
            {
                case UNKNOWN:
                {
                    NamespaceId using = searchUsingList(result.toString(), true);
                    if (using != NamespaceId.UNKNOWN)
                    {
                        result = using;
                    }
                    else
                    {
                        return NamespaceId.UNKNOWN;
                    }
                    break;
                }
                case ALIAS:
                {
                    result = mNamespaceBuilder.resolveAlias(result);
                    // fall through
                }
                default: break;
            }
        }
        
        return result;
    }
    
    /**
     * Pushes copies, so changes made inside the scope leave the saved tables untouched.
     */
    public void enterScope()
    {
        mUsingMapStack.push(new HashMap<String, UsingModule>(mUsingMap));
        mClassImportListStack.push(new LinkedList<NamespaceId>(mClassImportList));
        mExcludedClassImportListStack.push(new LinkedList<NamespaceId>(mExcludedClassImportList));

    }
    
    /**
     * Restores the tables saved by the matching enterScope, discarding anything added since then.
     */
    public void exitScope()
    {
        mUsingMap = mUsingMapStack.pop();
        mClassImportList = mClassImportListStack.pop();
        mExcludedClassImportList = mExcludedClassImportListStack.pop();

    }
    
    /**
     * Drops all saved scopes as well as the current tables.
     */
    public void clear()
    {
        mUsingMapStack.clear();
        mClassImportListStack.clear();
        mExcludedClassImportListStack.clear();
        
        mUsingMap.clear();
        mClassImportList.clear();
        mExcludedClassImportList.clear();
    }
    
    @Override
    protected NamespaceId getUsingId(String name)
    {
        // Returns non-excluded entries only. Excluded ones come from getExcludedUsingId, so a name
        // resolves through at most one of the two.
        if (mUsingMap.containsKey(name))
        {
            UsingModule mod = mUsingMap.get(name);
            if (!mod.isExcluded())
            {
                return mod.getId();
            }
        }
        
        return null;
    }
    
    @Override
    protected NamespaceId getExcludedUsingId(String name)
    {
        if (mUsingMap.containsKey(name))
        {
            UsingModule mod = mUsingMap.get(name);
            if (mod.isExcluded())
            {
                return mod.getId();
            }
        }
        
        return null;
    }

    /**
     * Returns the live list rather than a copy.
     */
    @Override
    protected List<NamespaceId> getImportIds()
    {
        return mClassImportList;
    }

    @Override
    protected List<NamespaceId> getExcludedImportIds()
    {
        return mExcludedClassImportList;
    }

    @Override
    protected void addError(FileInfo fileInfo, String string)
    {
        mContext.addError(fileInfo, string);
    }

    /**
     * Left empty, so a null-symbol using search only returns UNKNOWN.
     */
    @Override
    protected void addUsingAliases()
    {
    }

	/**
	 * Null-symbol member and import searches add nothing here.
	 */
	@Override
	protected Type addMemberTypes(NamespaceId moduleId, boolean imports) {
		// not supported
		return null;
	}

}
