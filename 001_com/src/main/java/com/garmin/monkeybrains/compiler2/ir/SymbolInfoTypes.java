/*
 * Declares a holder that accepts SymbolInfo entries one at a time and hands them back as a deque.
 */
package com.garmin.monkeybrains.compiler2.ir;

import com.garmin.monkeybrains.compiler2.ir.meta.SymbolInfo;

import java.util.Deque;

public interface SymbolInfoTypes
{

    /**
     * Add symbol info
     */
    public abstract void addSymbolInfo(SymbolInfo info);

    public abstract Deque<SymbolInfo> getSymbolInfo();

}
