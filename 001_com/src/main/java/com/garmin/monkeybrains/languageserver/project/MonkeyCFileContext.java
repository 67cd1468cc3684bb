/*
 * Indexes one parsed source file for editor queries. Tree walkers call the add methods to fill a
 * position-ordered location map, defined and referenced symbols and locals keyed by NamespaceId,
 * value lists, API subclass links, rez style values, call ranges and symbol constants. Queries
 * read the tables back through getters, getSymbolAtPosition and the reference methods. For
 * generated .mcgen files the text read at construction is kept, and clear compares against it to
 * decide whether to drop the collected data.
 */
package com.garmin.monkeybrains.languageserver.project;

import com.garmin.connectiq.common.antlr.monkeybrains.MonkeyC2020Parser;
import com.garmin.monkeybrains.compiler2.ir.namespace.Classdef;
import com.garmin.monkeybrains.compiler2.ir.namespace.Functiondef;
import com.garmin.monkeybrains.compiler2.ir.namespace.NamespaceId;
import com.garmin.monkeybrains.compiler2.ir.namespace.Typedef;
import com.garmin.monkeybrains.compiler2.ir.namespace.Valuedef;
import com.garmin.monkeybrains.compiler2.ir.namespace.Variabledef;
import com.garmin.monkeybrains.languageserver.LSClientLogger;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.Range;

public class MonkeyCFileContext extends FileContext
{
    /**
     * Pairs a definition's Valuedef with every location where it is defined, plus an optional
     * generated-file location. The two-argument addDefinedSymbol passes null for that location.
     */
    public static class DefinedSymbolContext
    {
        private final Valuedef mValuedef;
        private final List<Location> mLocations;
        private final Location mRezMcGenLocation;

        public DefinedSymbolContext(Valuedef valuedef, List<Location> locations, Location mcGenLocation)
        {
            this.mValuedef = valuedef;
            this.mLocations = locations;
            this.mRezMcGenLocation = mcGenLocation;
        }

        public Valuedef getValuedef()
        {
            return this.mValuedef;
        }

        public List<Location> getLocations()
        {
            return this.mLocations;
        }

        public Location getLocation()
        {
            // A null result for an empty list is what lets clear drop definitions that have no
            // location.
            if (this.mLocations.isEmpty())
            {
                return null;
            }

            return this.mLocations.get(0);
        }

        public Location getRezMcGenLocation()
        {
            return this.mRezMcGenLocation;
        }
    }

    private final Map<String, Set<Location>> mAnnotations;
    /**
     * Sorted by Location.compareTo, which is line then start column; getSymbolAtPosition depends
     * on this order for floorEntry.
     */
    private final NavigableMap<Location, MonkeyCSymbolContext> mLocationMap;
    private final Map<NamespaceId, DefinedSymbolContext> mDefinedSymbolMap;
    private final Map<NamespaceId, Set<Location>> mReferencedSymbolSet;
    /**
     * Holds only the first location seen for each local; later sightings go to
     * mReferencedLocalSet.
     */
    private final Map<NamespaceId, Location> mDefinedLocalMap;
    private final Map<NamespaceId, Set<Location>> mReferencedLocalSet;
    private final Map<NamespaceId, List<Valuedef>> mValueMap;
    private final Map<NamespaceId, List<NamespaceId>> mApiSubClasses;
    private final Map<NamespaceId, Valuedef> mRezStylesValues;
    /**
     * Maps the invoked function to each calling function, and each caller to the ranges of its
     * calls.
     */
    private final Map<NamespaceId, Map<NamespaceId, List<Range>>> mFunctionInvokes;
    private final Map<String, Set<Location>> mSymbolConstants;
    /**
     * Holds the file text for .mcgen files. It is null for other files and after a clear that
     * dropped data.
     */
    private String mText;

    public static String getFileContents(File file)
    {
        String contents = null;
        try
        {
            // Reads with the platform default charset; on failure the error is logged and null is
            // returned.
            contents = FileUtils.readFileToString(file, Charset.defaultCharset());
        }
        catch (IOException ex)
        {
            LSClientLogger.getInstance().logInfoMessage(String.format("Unable to read file '%s': '%s'.", file.getAbsolutePath(), ex.getMessage()));
        }

        return contents;
    }

    public MonkeyCFileContext(File file, MonkeyC2020Parser parser, Map<String, Set<Location>> annotations, NavigableMap<Location, MonkeyCSymbolContext> locations)
    {
        super(parser);
        this.mAnnotations = annotations;
        this.mLocationMap = locations;
        this.mDefinedSymbolMap = new HashMap<NamespaceId, DefinedSymbolContext>();
        this.mReferencedSymbolSet = new HashMap<NamespaceId, Set<Location>>();
        this.mDefinedLocalMap = new HashMap<NamespaceId, Location>();
        this.mReferencedLocalSet = new HashMap<NamespaceId, Set<Location>>();
        this.mValueMap = new HashMap<NamespaceId, List<Valuedef>>();
        this.mApiSubClasses = new HashMap<NamespaceId, List<NamespaceId>>();
        this.mRezStylesValues = new HashMap<NamespaceId, Valuedef>();
        this.mFunctionInvokes = new HashMap<NamespaceId, Map<NamespaceId, List<Range>>>();
        this.mSymbolConstants = new HashMap<String, Set<Location>>();

        // Only generated files keep a text snapshot, so clear does nothing for any other file.
        if (file.getName().endsWith(".mcgen"))
        {
            this.mText = getFileContents(file);
        }
        else
        {
            this.mText = null;
        }
    }

    public void addDefinedSymbol(List<Location> locations, MonkeyCSymbolContext ctx)
    {
        this.addDefinedSymbol(locations, ctx, null);
    }

    /**
     * Every location points to the same context in the location map. A later definition with the
     * same id replaces the defined-symbol entry, while location entries from the earlier one stay.
     */
    public void addDefinedSymbol(List<Location> locations, MonkeyCSymbolContext ctx, Location mcGenLocation)
    {
        Valuedef value = ctx.getValuedef();
        for (Location location : locations)
        {
            this.mLocationMap.put(location, ctx);
        }

        NamespaceId valueId = value.getId();
        this.mDefinedSymbolMap.put(valueId, new DefinedSymbolContext(value, locations, mcGenLocation));

        if (value instanceof Classdef || value instanceof Typedef)
        {
            // Classes and typedefs get a fixed one-element value list.
            this.mValueMap.put(valueId, Collections.singletonList(value));

        }
        else
        {
            boolean isVar = value instanceof Variabledef;
            boolean isFunc = value instanceof Functiondef;

            if (isVar || isFunc)
            {
                if ((isVar && ((Variabledef) value).getInterfaceName() != null) || (isFunc && ((Functiondef) value).isInterfaceFunc()))
                {
                    // Members declared by an interface are not recorded as values
                    return;
                }

                // A variable or function gets its own value entry only when its parent id has
                // none. For example, once class A has been added, a member A.x with parent A is
                // skipped. The list is an ArrayList so addInitValue can append to it.
                NamespaceId parentId = valueId.getParent();
                if (!this.mValueMap.containsKey(parentId))
                {
                    this.mValueMap.put(valueId, new ArrayList<Valuedef>(Collections.singletonList(value)));
                }
            }
        }
    }

    public void addReferencedSymbol(Location location, MonkeyCSymbolContext ctx, NamespaceId id)
    {
        // The location is always mapped, but it is indexed by id only when an id is given.
        this.mLocationMap.put(location, ctx);
        if (id != null)
        {
            if (this.mReferencedSymbolSet.containsKey(id))
            {
                this.mReferencedSymbolSet.get(id).add(location);
            }
            else
            {
                Set<Location> locations = new HashSet<Location>();
                locations.add(location);

                this.mReferencedSymbolSet.put(id, locations);
            }
        }
    }

    public void addLocal(Location location, MonkeyCSymbolContext ctx, NamespaceId id)
    {
        // The first call for an id records the definition, and every later call is treated as a
        // reference.
        if (this.mDefinedLocalMap.containsKey(id))
        {
            this.addReferencedLocal(location, ctx, id);
        }
        else
        {
            this.mLocationMap.put(location, ctx);
            this.mDefinedLocalMap.put(id, location);
        }
    }

    public void addReferencedLocal(Location location, MonkeyCSymbolContext ctx, NamespaceId id)
    {
        this.mLocationMap.put(location, ctx);
        // Requires a definition for id to be recorded already; otherwise get returns null and the
        // equals call throws. Because Location.equals tests containment, a location lying inside
        // the definition's range is not counted as a reference.
        if (!this.mDefinedLocalMap.get(id).equals(location))
        {
            if (this.mReferencedLocalSet.containsKey(id))
            {
                this.mReferencedLocalSet.get(id).add(location);
            }
            else
            {
                Set<Location> locations = new HashSet<Location>();
                locations.add(location);

                this.mReferencedLocalSet.put(id, locations);
            }
        }
    }

    public void addSymbol(Location location, MonkeyCSymbolContext ctx)
    {
        this.mLocationMap.put(location, ctx);
    }

    public void addInitValue(Valuedef value)
    {
        NamespaceId id = value.getId();
        // Appends to the id's list, creating the list on first use, so several values can collect
        // under one id.
        if (this.mValueMap.containsKey(id))
        {
            this.mValueMap.get(id).add(value);
        }
        else
        {
            List<Valuedef> values = new ArrayList<Valuedef>();
            values.add(value);
            this.mValueMap.put(id, values);
        }
    }

    public void addRezStylesValue(Valuedef value)
    {
        this.mRezStylesValues.put(value.getId(), value);
    }

    public void addApiSubClass(NamespaceId superClass, NamespaceId subClass)
    {
        // The list is created lazily; the same subclass added twice appears twice.
        if (!this.mApiSubClasses.containsKey(superClass))
        {
            this.mApiSubClasses.put(superClass, new ArrayList<NamespaceId>());
        }

        this.mApiSubClasses.get(superClass).add(subClass);
    }

    public void addSymbolConstant(String symbol, Location location)
    {
        // Each call maps the location to a new symbol-constant context.
        this.mLocationMap.put(location, new MonkeyCSymbolContext(symbol, SymbolContext.SymbolType.SYMBOL_CONSTANT));
        if (this.mSymbolConstants.containsKey(symbol))
        {
            this.mSymbolConstants.get(symbol).add(location);
        }
        else
        {
            Set<Location> locations = new HashSet<Location>();
            locations.add(location);
            this.mSymbolConstants.put(symbol, locations);
        }
    }

    public void removeSymbolConstant(String symbol, Location location)
    {
        if (this.mSymbolConstants.containsKey(symbol))
        {
            Set<Location> locations = this.mSymbolConstants.get(symbol);
            locations.remove(location);
            // An emptied key is removed, so getLocationsForSymbolConstant returns null rather than
            // an empty set. The location map entry added by addSymbolConstant is left in place.
            if (locations.isEmpty())
            {
                this.mSymbolConstants.remove(symbol);
            }
        }
    }

    public void addInvoke(NamespaceId invokeFunc, NamespaceId parentFunc, Range range)
    {
        Map<NamespaceId, List<Range>> values = null;
        // Builds both levels lazily: the inner map for the invoked function, then the range list
        // for the calling function.
        if (this.mFunctionInvokes.containsKey(invokeFunc))
        {
            values = this.mFunctionInvokes.get(invokeFunc);
        }
        else
        {
            values = new HashMap<NamespaceId, List<Range>>();
            this.mFunctionInvokes.put(invokeFunc, values);
        }

        if (values.containsKey(parentFunc))
        {
            values.get(parentFunc).add(range);
        }
        else
        {
            List<Range> ranges = new ArrayList<Range>();
            ranges.add(range);
            values.put(parentFunc, ranges);
        }
    }

    public void addMemberIdToInvokes(NamespaceId initId, NamespaceId memberId)
    {
        // For every invoked function, ranges recorded under initId move to memberId, replacing any
        // list already held under memberId. Only the inner maps change, so iterating the outer key
        // set is unaffected.
        for (NamespaceId invokeId : this.mFunctionInvokes.keySet())
        {
            Map<NamespaceId, List<Range>> invokingFuncs = this.mFunctionInvokes.get(invokeId);
            if (invokingFuncs.containsKey(initId))
            {
                List<Range> ranges = invokingFuncs.get(initId);
                invokingFuncs.remove(initId);
                invokingFuncs.put(memberId, ranges);
            }
        }
    }

    public Map<NamespaceId, List<Range>> getFunctionInvokes(NamespaceId id)
    {
        return this.mFunctionInvokes.get(id);
    }

    public MonkeyCSymbolContext getMonkeyCSymbolContext(Location location)
    {
        return this.mLocationMap.get(location);
    }

    public Map<Location, MonkeyCSymbolContext> getLocationMap()
    {
        return this.mLocationMap;
    }

    public Map<NamespaceId, DefinedSymbolContext> getDefinedSymbolMap()
    {
        return this.mDefinedSymbolMap;
    }

    public Map<NamespaceId, Set<Location>> getReferencedSymbolMap()
    {
        return this.mReferencedSymbolSet;
    }

    public Map<NamespaceId, Location> getDefinedLocalMap()
    {
        return this.mDefinedLocalMap;
    }

    public Map<NamespaceId, Set<Location>> getReferencedLocalMap()
    {
        return this.mReferencedLocalSet;
    }

    public Map<NamespaceId, List<Valuedef>> getValueMap()
    {
        return this.mValueMap;
    }

    public Valuedef getRezStyleValueForId(NamespaceId id)
    {
        return this.mRezStylesValues.get(id);
    }

    public Collection<Valuedef> getRezStylesValues()
    {
        return this.mRezStylesValues.values();
    }

    public Map<String, Set<Location>> getSymbolConstants()
    {
        return this.mSymbolConstants;
    }

    public Set<Location> getLocationsForSymbolConstant(String name)
    {
        return this.mSymbolConstants.get(name);
    }

    @Override
    public MonkeyCSymbolContext getSymbolAtPosition(File file, Position position)
    {
        int line = position.getLine();
        int charPos = position.getCharacter();

        Location location = new Location(file, line, charPos);

        Map.Entry<Location, MonkeyCSymbolContext> entry = this.mLocationMap.floorEntry(location);
        if (entry == null)
        {
            return null;
        }

        Location resultLocation = entry.getKey();
        if (line != resultLocation.getLine() || charPos > resultLocation.getEndPosition())
        {
            return null;
        }

        MonkeyCSymbolContext symbolCtx = entry.getValue();
        // Writes the range onto the stored context, so the object returned by the previous lookup
        // changes as well.
        symbolCtx.setRange(resultLocation.getRange());

        return symbolCtx;
    }

    public List<Location> getReferencesForSymbol(NamespaceId id)
    {
        // References come first and definition locations after them, with no merging of
        // duplicates; an unknown id gives an empty list.
        List<Location> references = new ArrayList<Location>();

        if (this.mReferencedSymbolSet.containsKey(id))
        {
            references.addAll(this.mReferencedSymbolSet.get(id));
        }

        if (this.mDefinedSymbolMap.containsKey(id))
        {
            references.addAll(this.mDefinedSymbolMap.get(id).getLocations());
        }

        return references;
    }

    public List<Location> getLocalReferencesForSymbol(NamespaceId id)
    {
        // Same order for locals: references first, then the single definition location.
        List<Location> references = new ArrayList<Location>();

        if (this.mReferencedLocalSet.containsKey(id))
        {
            references.addAll(this.mReferencedLocalSet.get(id));
        }

        if (this.mDefinedLocalMap.containsKey(id))
        {
            references.add(this.mDefinedLocalMap.get(id));
        }

        return references;
    }

    public List<NamespaceId> getApiSubClasses(NamespaceId id)
    {
        return this.mApiSubClasses.get(id);
    }

    public Set<String> getAnnotations()
    {
        return this.mAnnotations.keySet();
    }

    public Map<String, Set<Location>> getAnnotationLocations()
    {
        return this.mAnnotations;
    }

    public void clear(File file, String curText)
    {
        // Non-generated files, and generated files already cleared, have no snapshot, so the
        // method logs and returns.
        if (this.mText == null)
        {
            LSClientLogger.getInstance().logInfoMessage(String.format("Information was already cleared for generated file '%s'.", file.getAbsolutePath()));
            return;
        }

        // With no text supplied, the current contents are read from disk, which can yield null if
        // reading fails.
        if (curText == null)
        {
            curText = getFileContents(file);
        }

        // Unchanged text keeps every table and the snapshot, so a repeated clear keeps returning
        // here.
        if (this.mText.equals(curText))
        {
            LSClientLogger.getInstance().logInfoMessage(String.format("File contents did not change. Keeping file information for '%s'.", file.getAbsolutePath()));
            return;
        }

        LSClientLogger.getInstance().logInfoMessage(String.format("Clearing information for generated file '%s'.", file.getAbsolutePath()));
        // Dropping the snapshot makes later clears return early until a new context is built.
        this.mText = null;

        // For files named Rez, definitions are pruned only when some reference was recorded. The
        // pruning drops entries whose first location is missing or lies in a .mcgen file, and
        // keeps the rest. For other files all definitions are dropped.
        if (file.getName().startsWith("Rez"))
        {
            // Rez files only
            if (!this.mReferencedSymbolSet.isEmpty())
            {
                // Drop definitions without a location or located in a generated file
                this.mDefinedSymbolMap.values().removeIf(symbolCtx ->
                {
                    Location location = symbolCtx.getLocation();
                    if (location == null || location.getUri().endsWith(".mcgen"))
                    {
                        return true;
                    }

                    return false;
                });
            }
        }
        else
        {
            this.mDefinedSymbolMap.clear();
        }

        // Folding ranges, positions, references, locals, values and subclass links are reset. Rez
        // style values, call ranges, symbol constants and annotations are kept.
        super.clear();
        this.mLocationMap.clear();

        this.mReferencedSymbolSet.clear();
        this.mDefinedLocalMap.clear();
        this.mReferencedLocalSet.clear();

        this.mValueMap.clear();

        this.mApiSubClasses.clear();
    }
}
