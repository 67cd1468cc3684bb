/*
 * Holds what the language server knows about one Monkey C symbol: its definitions, type, parent
 * namespace and the markdown shown on hover. A non-null local id marks a local variable. For
 * locals, hover text is built from the name and type and rebuilt on each setType. For other
 * symbols, hover text comes from a valuedef's markdown documentation, either when addValuedef is
 * called or lazily in getHoverInfo when exactly one valuedef exists. getType likewise falls back
 * lazily to the type of a single constant Variabledef when no type was given.
 */
package com.garmin.monkeybrains.languageserver.project;

import com.garmin.monkeybrains.compiler2.ir.namespace.NamespaceId;
import com.garmin.monkeybrains.compiler2.ir.namespace.Valuedef;
import com.garmin.monkeybrains.compiler2.ir.namespace.Variabledef;
import com.garmin.monkeybrains.compiler2.ir.types.Any;
import com.garmin.monkeybrains.compiler2.ir.types.Type;
import com.garmin.monkeybrains.compiler2.project.WriterUtils;

import java.util.HashSet;
import java.util.Set;

public class MonkeyCSymbolContext extends SymbolContext
{
    private final NamespaceId   mLocalId;
    private       Set<Valuedef> mValuedefs;
    private       Type          mType;
    private       String        mHoverInfo;
    private       NamespaceId   mParentId;
    private       boolean       mIsClassInstantiation;
    private       boolean       mIsObjMethod;

    public MonkeyCSymbolContext(String name)
    {
        this(name, null, null, SymbolType.NAMESPACE_SYMBOL, null, false);
    }

    public MonkeyCSymbolContext(String name, SymbolType symbolType)
    {
        this(name, null, null, symbolType, null, false);
    }

    public MonkeyCSymbolContext(String name, Type type)
    {
        this(name, type, null, SymbolType.NAMESPACE_SYMBOL, null, false);
    }

    public MonkeyCSymbolContext(String name, Type type, NamespaceId localId, NamespaceId parentId)
    {
        this(name, type, localId, SymbolType.NAMESPACE_SYMBOL, parentId, false);
    }

    public MonkeyCSymbolContext(
        String name, Type type, NamespaceId localId, SymbolType symbolType, NamespaceId parentId, boolean isObjMethod)
    {
        super(name, symbolType);
        mLocalId = localId;
        mIsObjMethod = isObjMethod;
        // A Variabledef passed as the type contributes its declared type, except for a constant
        // typed Any. That case leaves mType null so getType can later take the type from a single
        // constant valuedef.
        if (type instanceof Variabledef) {
            final Variabledef vardef = (Variabledef) type;
            final Type varType = vardef.getType();
            if (!(vardef.isConstVal() && varType instanceof Any)) {
                mType = varType;
            }            
        }
        else {
            mType = type;
        }
        mValuedefs = new HashSet<>();
        mParentId = parentId;
        mIsClassInstantiation = false;
        // Locals get hover text at once from the name and the type resolved above; other symbols
        // wait for a valuedef.
        if (!isLocal()) {
            mHoverInfo = null;
        }
        else {
            addVariableHoverInfo();
        }
    }

    public void addValuedef(Valuedef value)
    {
        // For non-locals each call overwrites the hover text, so the last valuedef added wins;
        // locals keep their generated var text.
        if (!isLocal()) {
            mHoverInfo = value.getMarkdownDocumentation();
        }
        mValuedefs.add(value); 
    }

    public void setType(Type type)
    {
        mType = type;
        if (isLocal()) {
            addVariableHoverInfo();
        }
    }

    public Set<Valuedef> getValuedefs()
    {
        return mValuedefs;
    }

    public Valuedef getValuedef()
    {
        // The set is a HashSet, so with several valuedefs the one returned is not in any fixed
        // order; null when none were added.
        if (!mValuedefs.isEmpty()) {
            return mValuedefs.iterator().next();
        }
        return null;
    }

    /**
     * 
     * @return The locationId of the symbol if a local symbol, otherwise null.
     */
    public NamespaceId getLocalId()
    {
        return mLocalId;
    }

    /**
     * 
     * @return true if symbol is local.
     */
    public boolean isLocal()
    {
        return mLocalId != null;
    }    
    
    /**
     * 
     * @return true if symbol represents a method call on an object.
     */
    public boolean isObjMethodSymbol()
    {
        return mIsObjMethod;
    }

    public Type getType()
    {
        // The lazy fill runs only when no type is set and there is exactly one valuedef, a
        // constant Variabledef; the result is cached in mType. With zero or two valuedefs, null
        // stays null.
        if (mType == null && mValuedefs.size() == 1) { 
            final Valuedef value = mValuedefs.iterator().next();
            if (value instanceof Variabledef) {
                final Variabledef vardef = (Variabledef)value;
                if (vardef.isConstVal()) {
                    mType = vardef.getType();
                    }                
                }
            }  
        return mType;
    }

    public String getHoverInfo()
    {
        // Applies only to non-locals with exactly one valuedef and no hover text yet; the result
        // is cached, so later calls skip the lookup.
        if (!isLocal() && mValuedefs.size() == 1 && mHoverInfo == null) {
            final Valuedef value = mValuedefs.iterator().next();
            mHoverInfo = value.getMarkdownDocumentation();                        
            }
        return mHoverInfo;
    }

    public void addVariableHoverInfo()
    {
        final StringBuilder sb = new StringBuilder();
        sb.append("var " + getName());
        // For a symbol named count with type T this yields "### <code>var count as T</code>" plus
        // a newline. A null or Any type leaves out the " as" part.
        if (mType != null && !(mType instanceof Any)) {
            sb.append(" as " + WriterUtils.getTypeName(mType, WriterUtils.Format.MARKDOWN_NO_LINKS));
        }
        mHoverInfo = String.format("### <code>%s</code>\n", sb.toString());
    }

    public void addParentId(NamespaceId id)
    {
        // Replaces any parent id given to the constructor rather than keeping both.
        mParentId = id;
    }

    public NamespaceId getParentId()
    {
        return mParentId;
    }

    public void setClassInstantiation()
    {
        // The flag starts false and can only be turned on, never cleared.
        mIsClassInstantiation = true;
    }
    
    public boolean isClassInstantiation()
    {
        return mIsClassInstantiation;
    }
    

}
