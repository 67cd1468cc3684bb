package com.garmin.connectiq.common.prgreader;

import com.garmin.connectiq.common.debug.DebugXml;
import com.garmin.connectiq.common.prgreader.code.Code;
import com.garmin.connectiq.common.prgreader.header.Header;
import com.garmin.connectiq.common.prgreader.linktable.LinkTableEntry;

import java.util.HashMap;

/**
 * The class which will hold cross-section data such as the offsets from the header which will be used to define
 * where a piece of code lives compared to where the code references it and other information that is only
 * stored once, like debug.xml data.
 */
public class PrgContext {
    
    /**
     * May be null: the single-argument PrgReader constructor passes null here.
     */
    private final DebugXml mDebugXml;
    
    /**
     * This table holds a map of data offsets->labels after STRINGDEF parsing in code to resolve after
     * debug labels are loaded.
     */
    private final HashMap<Integer, String> mStringdefLabelTable;
    
    /**
     * This table holds a map of data offsets->labels for debug string definitions
     * to resolve after debug labels are loaded
     */
    private final HashMap<Integer, String> mDebugStringdefLabelTable;
    
    /**
    * This table holds a map of data offsets->labels for container definitions
    * to resolve after debug labels are loaded
    */
   private final HashMap<Integer, String> mContainerdefLabelTable;
    
    /** This table holds a map of code offsets->labels after code parsing in order to resolve during code resolution step */
    private final HashMap<Integer, String> mCodeLabelTable;
    
    /** This table holds a map of extended code offsets->labels after code parsing in order to resolve during code resolution step */
    private final HashMap<Integer, String> mExtendedCodeLabelTable;
    
    /** This table stores method code offsets and their labels. */
    private final HashMap<Integer, String> mMethodCodeLabelTable;
    
    /** This table stores method extended code offsets and their labels. */
    private final HashMap<Integer, String> mMethodExtendedCodeLabelTable;
    
    /** This table stores resource offsets and their labels. */
    private final HashMap<Integer, String> mResourceLabelTable;
    
    /** This list holds all link table entries in a map indexed by the link table offset */
    private final HashMap<Integer, LinkTableEntry> mLinkTable;
    
    /**
     * Both offsets start as (0, 0) and keep those values until setOffsets is called.
     */
    private Header.Offsets mBackgroundOffsets;
    
    private Header.Offsets mGlanceOffsets;
    
    /**
     * This is a serialized ResourceBlock section from a Prg File before resolution that allows
     * other parts of the app to parse it.
     */
    private byte[] mResourceBlock;
    
    /**
     * Enum to contain information about what kind of data section the parsed binary section is
     */
    public enum PolyAppType {
        BACKGROUND,
        GLANCE,
        FOREGROUND
    }
    
    /**
     * One context is created per PrgReader and shared by every section's parse and resolve, so
     * labels added by one section are visible to the sections handled after it.
     */
    public PrgContext(DebugXml debugXml) {
        mDebugXml = debugXml;
        mStringdefLabelTable = new HashMap<Integer, String>();
        mDebugStringdefLabelTable = new HashMap<Integer, String>();
        mContainerdefLabelTable = new HashMap<Integer, String>();
        mCodeLabelTable = new HashMap<Integer, String>();
        mExtendedCodeLabelTable = new HashMap<Integer, String>();
        mMethodCodeLabelTable = new HashMap<Integer, String>();
        mMethodExtendedCodeLabelTable  = new HashMap<Integer, String>();
        mResourceLabelTable = new HashMap<Integer, String>();
        mLinkTable = new HashMap<Integer, LinkTableEntry>();
        mBackgroundOffsets = new Header.Offsets(0, 0);
        mGlanceOffsets = new Header.Offsets(0, 0);
        // Stays null until addResourceBlock is called.
        mResourceBlock =  null;
    }
    
    /**
     * This returns the debug.xml information associated with a program
     * @return the DebugXml object with data from the debug.xml for this Prg
     */
    public DebugXml getDebugXml() {
        return mDebugXml;
    }
    
    /**
     * Replaces both offsets at once. A null argument is stored as is and later returned by
     * getOffsets.
     */
    public void setOffsets(Header.Offsets backgroundOffsets, Header.Offsets glanceOffsets) {
        mBackgroundOffsets = backgroundOffsets;
        mGlanceOffsets = glanceOffsets;
    }
    
    public Header.Offsets getOffsets(PolyAppType appType) {
        // FOREGROUND has no stored offsets, so it falls through the switch and gets null; callers
        // must handle that.
        Header.Offsets offset = null;
        
        switch (appType) {
        case BACKGROUND:
            offset =  mBackgroundOffsets;
            break;
        case GLANCE:
            offset = mGlanceOffsets;
            break;
        default:
            break;
        }
        
        return offset;
    }
    
    /**
     * Add a stringdef label with the given absolute offset from beginning of the data section
     * @param offset to add a label for
     * @param label the label for this offset
     */
    public void addStringdefLabel(int offset, String label) {
        // A second label for the same offset replaces the first.
        mStringdefLabelTable.put(offset,  label);
    }
    
    /**
     * Return a label for the given absolute offset from beginning of data section
     * @param offset to return label for
     * @return the label for this offset, null if no label exists
     */
    public String getStringdefLabel(int offset) {
        return mStringdefLabelTable.get(offset);
    }
    
    /**
     * Return the entire stringdef label table.
     * @return the stringdef label table
     */
    public HashMap<Integer, String> getStringdefLabelTable() {
        // Returns the live table, not a copy, so entries the caller adds or removes show up in
        // later lookups.
        return mStringdefLabelTable;
    }
    
    /**
     * Add a debug stringdef label with the given absolute offset from beginning of the data section
     * @param offset to add a label for
     * @param label the label for this offset
     */
    public void addDebugStringdefLabel(int offset, String label) {
        mDebugStringdefLabelTable.put(offset,  label);
    }
    
    /**
     * Return a label for the given absolute offset from beginning of data section
     * @param offset to return label for
     * @return the label for this offset, null if no label exists
     */
    public String getDebugStringdefLabel(int offset) {
        // The fallback to the plain stringdef table applies only while the debug table is
        // completely empty. Once any debug label exists, an offset missing from it returns null
        // even if the stringdef table has a label for it.
        if (mDebugStringdefLabelTable.isEmpty()) {
            return getStringdefLabel(offset);
        } else {
            return mDebugStringdefLabelTable.get(offset);
        }
    }
    
    /**
     * Add a containerdef label with the given absolute offset from beginning of the data section
     * @param offset to add a label for
     * @param label the label for this offset
     */
    public void addContainerdefLabel(int offset, String label) {
        mContainerdefLabelTable.put(offset,  label);
    }
    
    /**
     * Return a label for the given absolute offset from beginning of data section
     * @param offset to return label for
     * @return the label for this offset, null if no label exists
     */
    public String getContainerdefLabel(int offset) {
        return mContainerdefLabelTable.get(offset);
    }
    
    /**
     * Return the entire containerdef label table.
     * @return the containerdef label table
     */
    public HashMap<Integer, String> getContainerdefLabelTable() {
        // Live table, as with the stringdef table.
        return mContainerdefLabelTable;
    }
    
    
    /**
     * Add a code loc label with the given offset from beginning of the code section
     * @param offset to add a label for
     * @param label the label for this offset
     */
    public void addCodeLabel(int offset, String label) {
        mCodeLabelTable.put(offset,  label);
    }
    
    /**
     * Add an extended code loc label with the given offset from beginning of the extended code section
     * @param offset to add a label for
     * @param label the label for this offset
     */
    public void addExtendedCodeLabel(int offset, String label) {
        mExtendedCodeLabelTable.put(offset,  label);
    }
    
    /**
     * Add a code loc label to the method code label lookup table as well as the regular code label lookup table
     * This will determine if it is a regular or extended method
     * @param offset to add a label for
     * @param label the label for this offset
     */
    public void addMethodCodeLabel(int offset, String label) {
        // The code type is taken from the full offset before its top byte is cleared below.
        Code.CodeType codeType = Code.CodeType.getCodeType(offset);

        // Tables are keyed by the low 24 bits only. Example: 0x10000040 is stored under 0x000040.
        offset &= 0xFFFFFF;
        switch (codeType) {
        case TRADITIONAL:
            // A method label goes into both the method table and the general code table, so plain
            // code lookups also find it. A repeated offset overwrites the earlier label in both.
            mMethodCodeLabelTable.put(offset, label);
            addCodeLabel(offset, label);
            break;
        case EXTENDED:
            mMethodExtendedCodeLabelTable.put(offset, label);
            addExtendedCodeLabel(offset, label);
            break;
        // Offsets of any other code type are dropped without a label.
        default:
            break;
        }

    }
    
    /**
     * Return a label for the given code offset
     * @param offset to return code label for
     * @return the label for this offset, null if no label exists
     */
    public String getCodeLabel(int offset) {
        return mCodeLabelTable.get(offset);
    }
    
    /**
     * Return an extended code label for the given code offset
     * @param offset to return code label for
     * @return the label for this offset, null if no label exists
     */
    public String getExtendedCodeLabel(int offset) {
        return mExtendedCodeLabelTable.get(offset);
    }
    
    /**
     * Return the method code label table
     * @return the method code label table
     */
    public HashMap<Integer, String> getMethodCodeLabelTable() {
        // Holds only labels added through addMethodCodeLabel; plain addCodeLabel entries are not
        // in it.
        return mMethodCodeLabelTable;
    }
    
    /**
     * Return the entire code label lookup table
     * @return the code label table
     */
    public HashMap<Integer, String> getCodeLabelTable() {
        return mCodeLabelTable;
    }
    
    /**
     * Return the entire extended code label lookup table
     * @return the code label table
     */
    public HashMap<Integer, String> getExtendedCodeLabelTable() {
        return mExtendedCodeLabelTable;
    }
    
    /**
     * Add a resource method label with the given offset
     * @param offset to add a label for
     * @param label the label for this offset
     */
    public void addResourceLabel(int offset,  String label) {
        mResourceLabelTable.put(offset,  label);
    }
    
    /**
     * Return a label for the given resource method offset
     * @param offset to return code label for
     * @return the label for this offset, null if no label exists
     */
    public String getResourceLabel(int offset) {
        return mResourceLabelTable.get(offset);
    }
    
    /**
     * Add a link table entry indexed by the link table offset
     * @param offset the link table offset
     * @param lte the LinkTableEntry to add indexed by offset
     */
    public void addLinkTableEntry(int offset, LinkTableEntry lte) {
        // A second entry at the same link table offset replaces the first.
        mLinkTable.put(offset,  lte);
    }
    
    /**
     * Get a link table entry indexed by the link table offset
     * @param offset the offset to return the LinkTableEntry from
     * @return the LinkTableEntry stored by offset
     */
    public LinkTableEntry getLinkTableEntry(int offset) {
        return mLinkTable.get(offset);
    }

    /**
     * Adds the serialized resource block which can be parsed later as a parsed section.
     */
    public void addResourceBlock(byte[] resourceBlock) {
        // Stored as given and replaces any earlier block.
        mResourceBlock = resourceBlock;
    }
    
    /**
     * Return the serialized resource block so that it can be parsed later as a parsed section.
     * @return the resource block.
     */
    public byte[] getResourceBlock() {
        return mResourceBlock;
    }
    
}
