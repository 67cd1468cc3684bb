/*
 * Base for symbols the language server resolves at a source position: a name, a fixed kind, and a
 * range. The constructor leaves the range unset, so getRange returns null until a caller such as a
 * position lookup calls setRange.
 */
package com.garmin.monkeybrains.languageserver.project;

import org.eclipse.lsp4j.Range;

public class SymbolContext
{
    public enum SymbolType
    {
        ANNOTATION, 
        NAMESPACE_SYMBOL,
        SYMBOL_CONSTANT, 
    }

    private final String        mName;

    private final SymbolType    mSymbolType;
    
    private Range               mRange;


    public SymbolContext(String name, SymbolType symbolType)
    {
        mName = name;
        mSymbolType = symbolType;
    }

    public String getName()
    {
        return mName;
    }

    public boolean isAnnotation()
    {
        return mSymbolType == SymbolType.ANNOTATION;
    }

    public boolean isSymbolConstant()
    {
        return mSymbolType == SymbolType.SYMBOL_CONSTANT;
    }
    
    public void setRange(Range range)
    {
        mRange = range;
    }

    public Range getRange()
    {
        return mRange;
    }

}
