/*
 * Builds a button element with a behavior and a background, each taken from an XML attribute or a
 * param child. The Selectable base handles position, size and states. This constructor checks that
 * behavior is an identifier and that background is either an @ drawable reference or a color
 * literal, and it reports an error when an attribute and a param set the same property.
 * buildAttributesHash adds both values to the base hash, with the behavior prefixed by a colon.
 */
package com.garmin.monkeybrains.resourcecompiler.drawables.selectables;

import com.garmin.monkeybrains.resourcecompiler.ResourceCompilerContext;
import com.garmin.monkeybrains.resourcecompiler.ResourceParam;
import com.garmin.monkeybrains.resourcecompiler.drawables.IDrawable;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.NodeList;

/**
 * Button object.
 */
public class Button extends Selectable implements IDrawable
{
    /**
     * Passed to the base constructor, where it names the element in error messages when no id is
     * set.
     */
    public static final String TAG = "button";
    public static final String CLASS = "WatchUi.Button";

    public static final String ATTR_BEHAVIOR = "behavior";
    public static final String IQ_PROP_BEHAVIOR = "behavior";

    public static final String ATTR_BACKGROUND = "background";
    public static final String IQ_PROP_BACKGROUND = "background";

    protected final String mBehavior;
    protected final String mBackground;

    public Button(ResourceCompilerContext context, Map<String, String> attributes, NodeList childNodes)
    {
        super(context, attributes, childNodes, Button.TAG); // Calls super with "button"

        // The pattern accepts a letter or underscore followed by word characters, e.g. onPress but
        // not 1press.
        String behavior = context.validateResourceAttribute(ResourceCompilerContext.ValidationType.ERROR,
                                                            attributes, Button.ATTR_BEHAVIOR,
                                                            "([a-zA-Z_]){1}(\\w)*", null);

        String background = attributes.get(Button.ATTR_BACKGROUND);
        if(background != null)
        {
            // A leading @ marks a reference into the Drawables group. That branch keeps the raw @
            // string, while any other value must match one of the inherited color patterns.
            if(background.startsWith("@"))
            {
                context.validateResourceReference(Button.ATTR_BACKGROUND, background, "Drawables");
            }
            else
            {
                background = context.validateResourceAttribute(ResourceCompilerContext.ValidationType.ERROR,
                                                               attributes, Button.ATTR_BACKGROUND,
                                                               COLOR_REGEXS, COLOR_FORMATS);
            }
        }

        // Each param already collected by the base classes is checked with the context positioned
        // on its element, so errors point there. The position is cleared again at the end of each
        // iteration.
        for (ResourceParam param : mParams)
        {
            context.setPosition(param.getElement());

            if (param.getName().equals(IQ_PROP_BEHAVIOR))
            {
                // Giving behavior both as an attribute and as a param is reported as an error.
                if (attributes.containsKey(ATTR_BEHAVIOR))
                {
                    context.error("Attribute '" + ATTR_BEHAVIOR + "' and '" + IQ_PROP_BEHAVIOR + "' param cannot both be defined.");
                }
                behavior = context.validateResourceParam(ResourceCompilerContext.ValidationType.ERROR, IQ_PROP_BEHAVIOR,
                                                         param.getRawValue(), "([a-zA-Z_]){1}(\\w)*", null);
            }
            else if (param.getName().equals(IQ_PROP_BACKGROUND))
            {
                if (attributes.containsKey(ATTR_BACKGROUND))
                {
                    context.error("Attribute '" + ATTR_BACKGROUND + "' and '" + IQ_PROP_BACKGROUND + "' param cannot both be defined.");
                }

                background = param.getRawValue();
                // Unlike the attribute branch, a null raw value goes to color validation here
                // rather than being skipped.
                if(background != null && background.startsWith("@"))
                {
                    context.validateResourceReference(IQ_PROP_BACKGROUND, background, "Drawables", ResourceCompilerContext.ReferenceType.PARAM);
                }
                else
                {
                    background = context.validateResourceParam(ResourceCompilerContext.ValidationType.ERROR, IQ_PROP_BACKGROUND,
                                                               param.getRawValue(), COLOR_REGEXS, COLOR_FORMATS);
                }

            }

            context.clearPosition();
        }

        // The fields are assigned after the loop so that a param value takes the place of the
        // attribute value.
        mBehavior = behavior;
        mBackground = background;
    }

    /**
     * Format behavior.
     *
     * @param text  Behavior to format.
     *
     * @return      Formatted behavior.
     */
    protected String formatBehavior(String text)
    {
        // E.g. onPress becomes :onPress, while :onPress is left unchanged. buildAttributesHash
        // calls this only for a non-null behavior.
        if (!text.startsWith(":"))
        {
            text = ':' + text;
        }

        return text;
    }

    @Override
    protected String getInstanceName()
    {
        return Button.CLASS;
    }

    @Override
    protected HashMap<String, String> buildAttributesHash()
    {
        HashMap<String, String> attributes = super.buildAttributesHash();

        if (mBehavior != null)
        {
            attributes.put(ATTR_BEHAVIOR, formatBehavior(mBehavior));
        }
        if (mBackground != null)
        {
            // The background goes through formatRezId whether it holds a reference or a validated
            // color.
            attributes.put(ATTR_BACKGROUND, formatRezId(mBackground));
        }

        return attributes;
    }
}
