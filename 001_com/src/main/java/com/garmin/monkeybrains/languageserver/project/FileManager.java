/*
 * Keeps parsed-file contexts in three maps keyed by File, one map per file kind. Callers register
 * a context with an add method, look it up by kind or through getContextForFile, and drop it with
 * removeContextForFile. A second add for the same file replaces the earlier context in that map.
 */
package com.garmin.monkeybrains.languageserver.project;

import com.garmin.connectiq.common.antlr.monkeybrains.MonkeyC2020Parser;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;

public class FileManager
{
    private final Map<File, MonkeyCFileContext> mMonkeyCContextMap;
    private final Map<File, JungleFileContext> mJungleContextMap;
    private final Map<File, MssFileContext> mMssContextMap;

    public FileManager()
    {
        mMonkeyCContextMap = new HashMap<File, MonkeyCFileContext>();
        mJungleContextMap = new HashMap<File, JungleFileContext>();
        mMssContextMap = new HashMap<File, MssFileContext>();
    }

    /**
     * Builds the context from the parse results and registers it, then returns it so the caller
     * can go on filling its symbol tables.
     */
    public MonkeyCFileContext addMonkeyCFile(File file, MonkeyC2020Parser parser, Map<String, Set<Location>> annotations, NavigableMap<Location, MonkeyCSymbolContext> locations)
    {
        MonkeyCFileContext ctx = new MonkeyCFileContext(file, parser, annotations, locations);
        mMonkeyCContextMap.put(file, ctx);
        return ctx;
    }

    public void addJungleFile(File file, JungleFileContext ctx)
    {
        mJungleContextMap.put(file, ctx);
    }

    public void addMssFile(File file, MssFileContext ctx)
    {
        mMssContextMap.put(file, ctx);
    }

    public MonkeyCFileContext getContextForMonkeyCFile(File file)
    {
        return mMonkeyCContextMap.get(file);
    }

    public JungleFileContext getContextForJungleFile(File file)
    {
        return mJungleContextMap.get(file);
    }

    public MssFileContext getContextForMssFile(File file)
    {
        return mMssContextMap.get(file);
    }

    /**
     * Checks the maps in a fixed order: MonkeyC, then Jungle, then Mss. A file held in more than
     * one map resolves to the first one found, and an unknown file gives null.
     */
    public FileContext getContextForFile(File file)
    {
        if (mMonkeyCContextMap.containsKey(file))
        {
            return mMonkeyCContextMap.get(file);
        }
        if (mJungleContextMap.containsKey(file))
        {
            return mJungleContextMap.get(file);
        }

        return mMssContextMap.get(file);
    }

    public Collection<MonkeyCFileContext> getMonkeyCContexts()
    {
        // This is the map's live values view, so later adds and removes show through it.
        return mMonkeyCContextMap.values();
    }

    public boolean removeContextForFile(File file)
    {
        // The && chain stops at the first map whose remove finds the file, in the same order as
        // the lookup. It returns false only when no map held the file.
        if (mMonkeyCContextMap.remove(file) == null && mJungleContextMap.remove(file) == null && mMssContextMap.remove(file) == null)
        {
            return false;
        }

        return true;
    }

    public Set<File> getFiles()
    {
        // Builds a fresh union on each call, so changing the returned set does not touch the
        // registry.
        Set<File> files = new HashSet<File>();
        files.addAll(mMonkeyCContextMap.keySet());
        files.addAll(mJungleContextMap.keySet());
        files.addAll(mMssContextMap.keySet());

        return files;
    }

}
