/*
 * Base class for per-file language-server state. It owns a file's folding ranges and its ANTLR
 * parser, and leaves cursor lookup to subclasses. Symbol-constant and annotation queries return
 * null here unless a subclass overrides them.
 */
package com.garmin.monkeybrains.languageserver.project;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.antlr.v4.runtime.Parser;
import org.eclipse.lsp4j.FoldingRange;
import org.eclipse.lsp4j.Position;

public abstract class FileContext
{
    private List<FoldingRange> mFoldingRanges;
    private Parser mParser;

    public FileContext(Parser parser)
    {
        mFoldingRanges = new ArrayList<FoldingRange>();
        mParser = parser;
    }

    /**
     * Copies into the owned list instead of replacing it, so a list returned earlier by
     * getFoldingRanges also sees the new ranges.
     */
    public void setFoldingRanges(List<FoldingRange> foldingRanges)
    {
        this.mFoldingRanges.clear();
        this.mFoldingRanges.addAll(foldingRanges);
    }

    public List<FoldingRange> getFoldingRanges()
    {
        return this.mFoldingRanges;
    }

    /**
     * Clears only the folding ranges; the parser is kept.
     */
    public void clear()
    {
        this.mFoldingRanges.clear();
    }

    public void setParser(Parser parser)
    {
        this.mParser = parser;
    }

    public Parser getParser()
    {
        return mParser;
    }

    public abstract SymbolContext getSymbolAtPosition(File file, Position position);

    public Set<Location> getLocationsForSymbolConstant(String name)
    {
        return null;
    }

    public Map<String, Set<Location>> getAnnotationLocations()
    {
        return null;
    }
}
