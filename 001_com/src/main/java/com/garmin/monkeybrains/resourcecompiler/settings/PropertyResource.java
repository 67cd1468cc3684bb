package com.garmin.monkeybrains.resourcecompiler.settings;

import com.garmin.connectiq.common.monkeyc.ResourceType;
import com.garmin.monkeybrains.resourcecompiler.Resource;

/**
 * Resource wrapper whose id is the wrapped property's id.
 */
public class PropertyResource extends Resource {

    private final Property mProperty;

    /**
     * Strip off any module prefixes from a property id.
     * @param propertyRezId The property id potentially with module prefixes.
     * @return The property id sans module prefixes.
     */
    public static String stripModules(String propertyRezId) {

        // The prefixes are 12, 16 and 15 characters long, so "@Rez.Properties.speed" becomes
        // "speed". A bare "Rez.Properties." is returned unchanged because of the length check.
        if (propertyRezId.startsWith("@Properties.")) {
            return propertyRezId.substring(12);
        } else if (propertyRezId.startsWith("@Rez.Properties.")) {
            return propertyRezId.substring(16);
        } else if (propertyRezId.startsWith("Rez.Properties.") && (propertyRezId.length() > 15)){
             return propertyRezId.substring(15);
        } else {
            return propertyRezId;
        }
    }

    /**
     * Constructor.
     * @param property The property represented by this resource.
     */
    public PropertyResource(Property property) {
        this(property, null);
    }

    /**
     * Constructor.
     * @param property The property represented by this resource.
     * @param barrel optional barrel name
     */
    public PropertyResource(Property property, String barrel) {
        super(ResourceType.PROPERTY, property.getId(), barrel);
        mProperty = property;
    }

    /**
     * @return The property instance.
     */
    public Property getProperty() {
        return mProperty;
    }

}
