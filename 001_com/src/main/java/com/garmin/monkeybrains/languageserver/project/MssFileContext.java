package com.garmin.monkeybrains.languageserver.project;

import com.garmin.connectiq.common.antlr.mss.MssParser;
import com.garmin.monkeybrains.compiler2.ir.namespace.NamespaceId;
import com.garmin.monkeybrains.mss.PropertyListener;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.TreeMap;

import org.eclipse.lsp4j.Position;

public class MssFileContext extends FileContext
{    
    /**
     * Symbol at a location in an .mss file. The id is null for symbol constants.
     */
    public class MssSymbolContext extends SymbolContext
    {        
        private final NamespaceId mId;

        public MssSymbolContext(NamespaceId id)
        {
            // The display name is the last module of the fully qualified id.
            this(id, id.getLastModule(), SymbolType.NAMESPACE_SYMBOL);
        }

        public MssSymbolContext(String name)
        {
            this(null, name, SymbolType.SYMBOL_CONSTANT);
        }

        private MssSymbolContext(NamespaceId id, String name, SymbolType symbolType)
        {
            super(name, symbolType);
            mId = id;
        }

        public NamespaceId getId()
        {
            return mId;
        }
    }

    private final File                              mFile;

    private final Map<String, PropertyListener.PropertyContext>      mProperties;
    private final Map<NamespaceId, Location>        mDefinedSymbols;
    private final Map<NamespaceId, Set<Location>>   mReferencedSymbols;
    private final Map<String, Set<Location>>        mSymbolConstants;
    /**
     * Sorted by Location so getSymbolAtPosition can find the nearest entry at or before a cursor
     * with floorEntry.
     */
    private final NavigableMap<Location, MssSymbolContext>   mLocationMap;

    private boolean mLastNotificationWasChange;
    private boolean mIsDevicePersonality;

    public MssFileContext(File file, MssParser parser, boolean isDevicePersonality)
    {
        super(parser);
        mFile = file;
        mIsDevicePersonality = isDevicePersonality;
        mProperties = new HashMap<>();
        mDefinedSymbols = new HashMap<>();
        mReferencedSymbols = new HashMap<>();
        mSymbolConstants = new HashMap<>();
        mLocationMap = new TreeMap<Location, MssSymbolContext>();
    }

    public File getFile()
    {
        return mFile;
    }

    public void setProperties(Map<String, PropertyListener.PropertyContext> properties)
    {
        // Contents are replaced in place, so callers holding the map returned by getProperties see
        // the new properties.
        mProperties.clear();
        mProperties.putAll(properties);
    }

    public Map<String, PropertyListener.PropertyContext> getProperties()
    {
        return mProperties;
    }

    public void setLastNotificationWasChange(boolean change)
    {
        mLastNotificationWasChange = change;
    }

    public boolean lastNotificationWasChange()
    {
        return mLastNotificationWasChange;
    }

    /**
     * Add a fully qualified symbol that is defined in this file.
     * If it is defined, it is also referenced from this file.
     * 
     * @param id        The NamespaceId of the symbol.
     * @param location  The location within this file of the defined symbol.
     */
    public void addDefinedSymbol(NamespaceId id, Location location)
    {
        // A second definition of the same id replaces the stored location.
        mDefinedSymbols.put(id, location);
        addReferencedSymbol(id, location);
    }

    public Location getDefinedSymbol(NamespaceId id)
    {
        return mDefinedSymbols.get(id);
    }
    
    public Set<Location> getReferencesForSymbol(NamespaceId id)
    {
        // Null if the id was never referenced in this file.
        return mReferencedSymbols.get(id);
    }

    /**
     * Add a fully qualified symbol that is referenced in this file.
     * 
     * @param id        The NamespaceId of the symbol.
     * @param location  The location of the reference in this file.
     */
    public void addReferencedSymbol(NamespaceId id, Location location)
    {
        // The first symbol recorded at a location is kept. Unlike addSymbolConstant, a later
        // reference there does not replace it.
        if (!mLocationMap.containsKey(location)) {
            mLocationMap.put(location, new MssSymbolContext(id));
        }
        if(mReferencedSymbols.containsKey(id)) {
            mReferencedSymbols.get(id).add(location);
        }
        else {
            final Set<Location> locations = new HashSet<>(); 
            // A Set, so recording the same location twice keeps one entry.
            locations.add(location);
            mReferencedSymbols.put(id, locations);
        }
        
    }

    public void addSymbolConstant(String name, Location location)
    {        
        // Replaces any symbol already recorded at this location.
        mLocationMap.put(location, new MssSymbolContext(name));
        if(mSymbolConstants.containsKey(name)) {
            mSymbolConstants.get(name).add(location);
        }
        else {
            final Set<Location> locations = new HashSet<>(); 
            locations.add(location);
            mSymbolConstants.put(name, locations);
        }
    }

    @Override
    public Set<Location> getLocationsForSymbolConstant(String name)
    {        
        return mSymbolConstants.get(name);
    }

    public Map<String, Set<Location>> getSymbolConstants()
    {
        return mSymbolConstants;
    }

    public Map<NamespaceId, Location> getDefinedSymbolMap()
    {
        return mDefinedSymbols;
    }

    public Map<NamespaceId, Set<Location>> getReferencedSymbolMap()
    {
        return mReferencedSymbols;
    }    

    public boolean isDevicePersonality()
    {
        return mIsDevicePersonality;
    }

    /**
     * Gets symbol given the Location of its source in a file.
     * 
     * @param file      The file.
     * @param position  The position of the character in the line.
     * @return  The MssSymbolContext of the symbol or null if not found.
     */
    @Override
    public MssSymbolContext getSymbolAtPosition(File file, Position position)
    {
        final int line = position.getLine();
        final int charPos = position.getCharacter();
        final Location location = new Location(file, line, charPos);
        final Map.Entry<Location, MssSymbolContext> entry = mLocationMap.floorEntry(location);        
        final Location resultLocation;
        // The nearest earlier entry counts only if it is on the same line and the cursor is not
        // past its end. For an entry at line 3, char 5, ending at 9: char 9 matches, char 10
        // returns null.
        if (entry == null || line != (resultLocation = entry.getKey()).getLine() || charPos > resultLocation.getEndPosition()) { 
            return null;    // Return null, not a preceding location.
        }
        final MssSymbolContext symbolCtx = entry.getValue();
        // The stored context object is changed in place, so it keeps the range from the latest
        // lookup.
        symbolCtx.setRange(resultLocation.getRange());
        return symbolCtx;
    }
}
