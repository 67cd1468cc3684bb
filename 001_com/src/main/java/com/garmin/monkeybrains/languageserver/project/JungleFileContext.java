/*
 * Holds the parse results for a Jungle file. These are annotation and local-name locations keyed
 * by name, and a map from source Location to symbol context that answers cursor lookups. The
 * setters replace each table by reference, so a reparse can swap in new tables without building a
 * new context. A flag records whether the last notification for the file was a change; it starts
 * as true.
 */
package com.garmin.monkeybrains.languageserver.project;

import com.garmin.connectiq.common.antlr.jungle.JungleParser;

import java.io.File;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;

import org.eclipse.lsp4j.Position;

public class JungleFileContext extends FileContext
{
    private Map<String, Set<Location>> mAnnotations;
    private Map<String, Set<Location>> mLocals;
    private NavigableMap<Location, SymbolContext> mLocationMap;
    private boolean mLastNotificationWasChange;

    /**
     * Symbol context of annotation type that also carries the barrel module the annotation belongs
     * to.
     */
    public static class JungleAnnSymbolContext extends SymbolContext
    {
        private final String mBarrelModule;

        public JungleAnnSymbolContext(String name, String barrelModule)
        {
            super(name, SymbolType.ANNOTATION);
            mBarrelModule = barrelModule;
        }

        public String getBarrelModule()
        {
            return mBarrelModule;
        }
    }

    public JungleFileContext(JungleParser parser, Map<String, Set<Location>> annotations, Map<String, Set<Location>> locals, NavigableMap<Location, SymbolContext> locationMap)
    {
        super(parser);
        this.mAnnotations = annotations;
        this.mLocals = locals;
        this.mLocationMap = locationMap;
        this.mLastNotificationWasChange = true;
    }
    
    public void setAnnotations(Map<String, Set<Location>> annotations)
    {
        this.mAnnotations = annotations;
    }

    public Map<String, Set<Location>> getAnnotationLocations()
    {
        return mAnnotations;
    }
    
    public void setLocals(Map<String, Set<Location>> locals)
    {
        this.mLocals = locals;
    }

    public Map<String, Set<Location>> getLocals()
    {
        return mLocals;
    }
    
    public void setLocations(NavigableMap<Location, SymbolContext> locations)
    {
        this.mLocationMap = locations;
    }

    public void setLastNotificationWasChange(boolean change)
    {
        this.mLastNotificationWasChange = change;
    }

    public boolean lastNotificationWasChange()
    {
        return this.mLastNotificationWasChange;
    }

	@Override
	public SymbolContext getSymbolAtPosition(File file, Position position)
	{
        int line = position.getLine();
        int charPos = position.getCharacter();

        Location location = new Location(file, line, charPos);

        Map.Entry<Location, SymbolContext> entry = mLocationMap.floorEntry(location);
        if (entry == null)
        {
            return null;
        }

        Location resultLocation = entry.getKey();
        if (line != resultLocation.getLine() || charPos > resultLocation.getEndPosition())
        {
            return null;
        }

        SymbolContext symbolCtx = entry.getValue();
        // The range is written onto the context object stored in the map, so each lookup
        // overwrites the range that earlier callers see.
        symbolCtx.setRange(resultLocation.getRange());

        return symbolCtx;
	}
}
