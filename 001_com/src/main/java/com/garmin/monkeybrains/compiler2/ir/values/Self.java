/*
 * The register for the current object, always named "self". It carries two optional namespace ids,
 * both null unless passed to the constructor, and clone copies them.
 */
package com.garmin.monkeybrains.compiler2.ir.values;

import com.garmin.monkeybrains.compiler2.ir.namespace.NamespaceId;

public class Self extends RegisterValue 
{
    public static final String LABEL_SELF = "self";
    public static final String LABEL_ME = "me";
    private final NamespaceId mAltExcludedId;
    private final NamespaceId mModuleId;

    public Self() {
        this(null);
    }

    public Self(NamespaceId altExcludedId) {
        this(altExcludedId, null);
    }

    /**
     * The other constructors chain here and pass null for each id they omit.
     */
    public Self(NamespaceId altExcludedId, NamespaceId moduleId) {
        super(LABEL_SELF);
        mAltExcludedId = altExcludedId;
        mModuleId = moduleId;
    }

    public NamespaceId altExcludedId()  { return mAltExcludedId;    }
    public NamespaceId moduleId()   { return mModuleId; }

    @Override
    public String toString()
    {
        return super.toString();
    }

    @Override
    public Object clone()
    {
        return new Self(mAltExcludedId, mModuleId);
    }
}
