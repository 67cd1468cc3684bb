/*
 * Reads one param element into a name and a value, and renders them as a Monkey C symbol-keyed
 * hash entry.
 */
package com.garmin.monkeybrains.resourcecompiler.drawables;

import org.w3c.dom.Element;

public class CustomDrawableParam {

    private final String mName;
    private final String mValue;

    protected static final String TAG = "param";
    protected static final String NAME = "name";

    public CustomDrawableParam(Element xml) throws Drawable.MissingAttributeException {
        if(xml.hasAttribute(NAME)) {
            mName = xml.getAttribute(NAME);
        } else {
            // Param elements carry no id, so NA fills the id slot of the error.
            throw new Drawable.MissingAttributeException(NAME, xml.getNodeName(), "NA");
        }
        String value = xml.getTextContent();
        // For example, @Strings.title becomes Toybox.WatchUi.loadResource(Rez.Strings.title); any
        // other text is inserted verbatim as a Monkey C expression.
        if( value.startsWith("@Strings") ) {
            value = "Toybox.WatchUi.loadResource(Rez." + value.substring(1) + ")";
        }
        mValue = value;
    }


    public String getMonkeyCHashEntry() {
        return ':' + mName + "=>" + mValue;
    }


}
