package com.garmin.monkeybrains.resourcecompiler;

import org.w3c.dom.Element;

/**
 * Class which represents a resource property.
 */
public class ResourceParam {

    public static final String TAG = "param";

    protected static final String ATTR_NAME = "name";

    private final String mName;

    /**
     * Property value, with string resource references turned into loadResource calls.
     */
    private final String mValue;
    private final String mRawValue;

    private final Element mElement;

    /**
     * Creates a new ResourceParam object from a param XML element.
     * @param context resource compiler context
     * @param xml param element
     */
    public ResourceParam(final ResourceCompilerContext context, final Element xml) {
        // Name comes from the "name" attribute and the raw value from the element's full text
        // content.
        this(context, xml.getAttribute(ATTR_NAME), xml.getTextContent(), xml);
    }

    /**
     * Creates a new ResourceParam object with specified name, rawValue, and element.
     *
     * @param context resource compiler context
     * @param name property name
     * @param rawValue raw property value
     * @param element underlying element
     */
    public ResourceParam(final ResourceCompilerContext context, final String name, final String rawValue, final Element element){
        mName = name;
        mRawValue = rawValue;
        mElement = element;

        String value = mRawValue;

        // Check if parameter value is a reference string
        if ((value != null) && value.startsWith(Resource.REFERENCE_OPERATOR) && context.matchesResourceReference(value, Resource.STRINGS_MODULE)) {
            String module = Resource.getBarrelModule(value, Resource.STRINGS_MODULE);
            value = "WatchUi.loadResource(" + value.replace(Resource.REFERENCE_OPERATOR + module, "$." + module + Resource.REZ_MODULE + ".") + ")";
        }
        // Any other value passes through unchanged, and mRawValue always keeps the original text.
        mValue = value;
    }

    /**
     * Gets property name.
     *
     * @return resource property name.
     */
    public String getName(){
        return mName;
    }

    /**
     * Gets property value.
     *
     * @return resource property value.
     */
    public String getValue(){
        return mValue;
    }

    /**
     * Gets the property's raw value
     * @return raw property value
     */
    public String getRawValue() {
        return mRawValue;
    }

    /**
     * Gets underlying element of ResourceParam.
     *
     * @return element of ResourceParam.
     */
    public Element getElement(){
        return mElement;
    }

    /**
     * Hash uses the name alone, to match equals.
     */
    @Override
    public int hashCode(){
        return mName.hashCode();
    }

    @Override
    public boolean equals(final Object obj){
        // Matches by name only, and a plain String equal to the name also matches, so a param can
        // be looked up by name.
        if (obj == null) {
            return false;
        } else if (obj instanceof String) {
            return mName.equals(obj);
        } else if (obj instanceof ResourceParam) {
            return mName.equals(((ResourceParam)obj).getName());
        }
        return false;
    }
}
