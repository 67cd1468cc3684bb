package com.garmin.monkeybrains.speaknoevil.model.types;

import com.garmin.monkeybrains.speaknoevil.ModuleId;

import java.util.List;

/**
 * This class is used to hold a reference to a type defined in another file.
 * It merely stores the name of the thing being referenced and its import list.
 *
 */
public class TypeReference implements MonkeyType
{
    private List<ModuleId> mImportList;
    private String mName;

    /**
     * Constructor for this class, given the name of the thing that is
     * being referenced and the list of imports that that thing has.
     *
     * @param aName The name of the thing that is being referenced
     * @param aImports The imports for that thing.
     */
    public TypeReference(String aName, List<ModuleId> aImports)
    {
        // Only the name and imports are kept, and nothing here resolves the name to its type. The
        // import list is stored as given, not copied.
        mName = aName;
        mImportList = aImports;
    }

    /**
     * Gets the name of the type.
     *
     * @return The name.
     */
    public String getName()
    {
        return mName;
    }

    /**
     * Gets the import list for this type.
     *
     * @return The list of items this type has.
     */
    public List<ModuleId> getImportList()
    {
        return mImportList;
    }
}
