/*
 * Parses a selectable element: it must have x, y, width and height, and its state children fill up
 * to four state slots. A first pass over the children stores state elements. A second pass checks
 * param children named after a state against those slots for duplicate definitions. preNewInstance
 * emits the line that creates the local variable, choosing among a custom class, a drawable
 * referenced by id, or the class from getInstanceName. buildAttributesHash turns keyword and
 * percentage positions into dc expressions and adds each defined state as a source expression from
 * formatStateAttr. The constructor fills the state slots that buildAttributesHash later reads.
 */
package com.garmin.monkeybrains.resourcecompiler.drawables.selectables;

import com.garmin.monkeybrains.compiler2.project.MonkeyCWriter;
import com.garmin.monkeybrains.resourcecompiler.Resource;
import com.garmin.monkeybrains.resourcecompiler.ResourceCompilerContext;
import com.garmin.monkeybrains.resourcecompiler.ResourceParam;
import com.garmin.monkeybrains.resourcecompiler.drawables.Drawable;
import com.garmin.monkeybrains.resourcecompiler.drawables.IDrawable;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Selectable object.
 */
public class Selectable extends Drawable implements IDrawable
{
    public static final String TAG = "selectable";
    public static final String CLASS = "WatchUi.Selectable";
    
    /**
     * A state element's id must equal one of these four strings, or it is an error. The same
     * strings serve as keys in the attribute hash.
     */
    public static final String ID_STATE_DEFAULT = "stateDefault";
    public static final String ID_STATE_HIGHLIGHTED = "stateHighlighted";
    public static final String ID_STATE_SELECTED = "stateSelected";
    public static final String ID_STATE_DISABLED = "stateDisabled";

    /**
     * Valid attributes.
     */
    private static final Set<String> VALID_ATTRIBUTES = new HashSet<String>(Arrays.asList
        (
            new String[]
            {
               "x",
               "y",
               "width",
               "height",
            }
        ));

    // Default state.
    protected SelectableState mStateDefault;

    // Highlighted state.
    protected SelectableState mStateHighlighted;

    // Selected state.
    protected SelectableState mStateSelected;

    // Disabled state.
    protected SelectableState mStateDisabled;

    /**
     * Takes the state id. Both the state pass and the param pass use it for duplicate definitions.
     */
    private String mRedefineError = "The '%s' attribute of a Selectable was defined more than once.";

    /**
     * Uses the selectable tag as the element name in error messages.
     */
    public Selectable(ResourceCompilerContext context, Map<String, String> attributes, NodeList childNodes)
    {
        this(context, attributes, childNodes, Selectable.TAG);
    }

    /**
     * elementTag names the element in error messages when it has no id, e.g. "button" for the
     * Button subclass.
     */
    public Selectable(ResourceCompilerContext context, Map<String, String> attributes, NodeList childNodes, String elementTag)
    {
        super(context, attributes, childNodes, Selectable.VALID_ATTRIBUTES);

        // Use element tag if no 'id' exists.
        String id = ((mId == null) || (mId.isEmpty())) ? elementTag : mId;

        // Validate that the required attributes exist.
        if (!attributes.containsKey("x"))
        {
            // Each missing required attribute is reported on its own, so an element lacking all
            // four gets four errors.
            context.error(String.format("Attribute '%s' must appear on element '%s'.", "x", id));
        }
        if (!attributes.containsKey("y"))
        {
            context.error(String.format("Attribute '%s' must appear on element '%s'.", "y", id));
        }
        if (!attributes.containsKey("width"))
        {
            context.error(String.format("Attribute '%s' must appear on element '%s'.", "width", id));
        }
        if (!attributes.containsKey("height"))
        {
            context.error(String.format("Attribute '%s' must appear on element '%s'.", "height", id));
        }
        
        // State pass. It runs before the param pass because that pass checks params against the
        // states set here.
        if (childNodes.getLength() != 0)
        {
            for (int i=0; i < childNodes.getLength(); i++)
            {
                Node childNode = childNodes.item(i);

                if (childNode.getNodeType() == Node.ELEMENT_NODE)
                {
                    // State elements.
                    if (((Element)childNode).getTagName().equals("state"))
                    {
                        Element childElement = (Element)childNode;
                        // The position makes errors point at this state element. It is cleared on
                        // both exits, including the exclude skip.
                        context.setPosition(childElement);

                        // Get the attribute.
                        Map<String, String> stateAttributes = context.getAttributes(childElement);

                        // Skip excluded states.
                        if (Boolean.parseBoolean(stateAttributes.get("exclude")))
                        {
                            context.clearPosition();
                            continue;
                        }

                        SelectableState param = new SelectableState(context, stateAttributes);

                        String paramId = param.getId();
                        // A state without an id is built but then ignored.
                        if (paramId != null)
                        {
                            if (paramId.equals(ID_STATE_DEFAULT))
                            {
                                // The first state with a given id is kept; later ones are reported
                                // and not validated. validate returns the state stored in the
                                // slot.
                                if (mStateDefault != null)
                                {
                                    context.error(String.format(mRedefineError, ID_STATE_DEFAULT));
                                }
                                else
                                {
                                    mStateDefault = param.validate(context, ID_STATE_DEFAULT);
                                }
                            }
                            else if (paramId.equals(ID_STATE_HIGHLIGHTED))
                            {
                                if (mStateHighlighted != null)
                                {
                                    context.error(String.format(mRedefineError, ID_STATE_HIGHLIGHTED));
                                }
                                else
                                {
                                    mStateHighlighted = param.validate(context, ID_STATE_HIGHLIGHTED);
                                }
                            }
                            else if (paramId.equals(ID_STATE_SELECTED))
                            {
                                if (mStateSelected != null)
                                {
                                    context.error(String.format(mRedefineError, ID_STATE_SELECTED));
                                }
                                else
                                {
                                    mStateSelected = param.validate(context, ID_STATE_SELECTED);
                                }
                            }
                            else if (paramId.equals(ID_STATE_DISABLED))
                            {
                                if (mStateDisabled != null)
                                {
                                    context.error(String.format(mRedefineError, ID_STATE_DISABLED));
                                }
                                else
                                {
                                    mStateDisabled = param.validate(context,ID_STATE_DISABLED);
                                }
                            }
                            else
                            {
                                // Any id other than the four known states is an error.
                                context.error("State '" + param.getId() + "' not defined for Selectable.");
                            }
                        }

                        context.clearPosition();
                    }
                }
            }
        }

        // Param pass. A param named after a state is an error only if a state element already
        // filled that slot. Params with other names are skipped, and this pass stores nothing.
        if (childNodes.getLength() != 0)
        {
            for (int i=0; i < childNodes.getLength(); i++)
            {
                Node childNode = childNodes.item(i);

                if (childNode.getNodeType() == Node.ELEMENT_NODE)
                {
                    // Param elements.
                    if (((Element)childNode).getTagName().equals("param"))
                    {
                        ResourceParam param = new ResourceParam(context, (Element) childNode);

                        context.setPosition(param.getElement());

                        if (param.getName().equals(ID_STATE_DEFAULT))
                        {
                            if (mStateDefault != null)
                            {
                                context.error(String.format(mRedefineError, ID_STATE_DEFAULT));
                            }
                        }
                        else if (param.getName().equals(ID_STATE_HIGHLIGHTED))
                        {
                            if (mStateHighlighted != null)
                            {
                                context.error(String.format(mRedefineError, ID_STATE_HIGHLIGHTED));
                            }
                        }
                        else if (param.getName().equals(ID_STATE_SELECTED))
                        {
                            if (mStateSelected != null)
                            {
                                context.error(String.format(mRedefineError, ID_STATE_SELECTED));
                            }
                        }
                        else if (param.getName().equals(ID_STATE_DISABLED))
                        {
                            if (mStateDisabled != null)
                            {
                                context.error(String.format(mRedefineError, ID_STATE_DISABLED));
                            }
                        }

                        context.clearPosition();
                    }
                }

            }
        }

    }

    /**
     * Turns a state into a source expression. A bitmap becomes a WatchUi.Bitmap built with the
     * formatted rez id, a drawable becomes new <id>(), and any other type gives the formatted
     * value itself.
     */
    protected String formatStateAttr(SelectableState state)
    {
        String text = null;
        String drawable = state.getDrawable();

        if (drawable != null)
        {
            drawable = formatRezId(drawable);
        }

        SelectableState.DrawableType drawableType = state.getType();

        if (drawableType == SelectableState.DrawableType.BITMAP)
        {
            text = "new WatchUi.Bitmap({:rezId=>" + drawable + "})";
        }
        else if (drawableType == SelectableState.DrawableType.DRAWABLE)
        {
            text = String.format("new %s()", drawable);
        }
        else
        {
            text = drawable;
        }

        return text;
    }

    /**
     * Names the class built in the last branch of preNewInstance; Button overrides it.
     */
    protected String getInstanceName()
    {
        return Selectable.CLASS;
    }
    
    /**
     * Sets the local variable name from the id, or from 20 random characters when there is no id.
     * It then emits one of three forms: a custom class gets the attribute hash; an id without a
     * class builds the drawable resource of that id; otherwise the getInstanceName class gets the
     * hash.
     */
    @Override
    public void preNewInstance(MonkeyCWriter writer)
    {
        if (mId != null)
        {
            mLocalVarName = "rez_cmp_local_custom_selectable_" + mId;
        }
        else
        {
            mLocalVarName = "rez_cmp_local_custom_selectable_" + mContext.randomString(20);
        }

        // The hash is built first, even though the id branch does not use it.
        HashMap<String, String> attributes = buildAttributesHash();

        if (mClass != null)
        {
            writer.emitLine("var " + mLocalVarName + " = new " + mClass + "(" + Resource.optionsToMonkeyCHash(attributes) + ");");
        }
        else if (mId != null)
        {
            // Records the drawable reference. A barrel prefixes the Rez path, e.g. id foo gives
            // new $.Rez.Drawables.foo() without a barrel and new $.B.Rez.Drawables.foo() with
            // barrel B.
            mContext.getReferencedResources().addReference(mBarrel, "Drawables", mId, mFileInfo);
            writer.emitLine("var " + mLocalVarName + " = new $." + (mBarrel == null ? "" : mBarrel + ".") + "Rez" + "." + "Drawables" + "." + mId + "();");
            // The has checks make the generated code set identifier only when the object has one
            // and it is null. It calls setVisible only when that method exists.
            writer.emitLine("if ((" + mLocalVarName + " has :identifier) and (" + mLocalVarName + ".identifier == null)) {");
            writer.emitLine(mLocalVarName + ".identifier = \"" + mId + "\";");
            writer.emitLine("}");

            if (!mVisible)
            {
                writer.emitLine("if (" + mLocalVarName + " has :setVisible) {");
                writer.emitLine(mLocalVarName + ".setVisible(false);");
                writer.emitLine("}");
            }
        }
        else
        {
            writer.emitLine("var " + mLocalVarName + " = new " + getInstanceName() + "(" + Resource.optionsToMonkeyCHash(attributes) + ");");
        }
    }

    /**
     * Adds dc-relative positions and state expressions on top of the base hash.
     */
    @Override
    protected HashMap<String, String> buildAttributesHash()
    {
        HashMap<String, String> attributes = super.buildAttributesHash();

        if (mX != null)
        {
            // Keywords match case-insensitively. Any other x value that lacks a % leaves locX as
            // the base hash set it, if it set it at all.
            if (mX.equalsIgnoreCase("left"))
            {
                attributes.put("locX", "0");
            }
            else if (mX.equalsIgnoreCase("center"))
            {
                // Centering uses the width already in the hash, e.g. width 40 gives (dc.getWidth()
                // / 2) - (40 / 2).
                attributes.put("locX", "(dc.getWidth() / 2) - (" + attributes.get("width") + " / 2)");
            }
            else if (mX.equalsIgnoreCase("right"))
            {
                // E.g. width 40 gives (dc.getWidth() - 40), placing the right edge at the screen
                // edge.
                attributes.put("locX", "(dc.getWidth() - " + attributes.get("width") + ")");
            }
            else if (mX.endsWith("%"))
            {
                String percentage = extractPercentage(mX);
                // The percentage text from extractPercentage scales the screen width in the
                // generated code.
                attributes.put("locX", "(dc.getWidth() * " + percentage + ")");
            }
        }

        if (mY != null)
        {
            if (mY.equalsIgnoreCase("top"))
            {
                attributes.put("locY", "0");
            }
            else if (mY.equalsIgnoreCase("center"))
            {
                // Same pattern as locX, using height, e.g. height 20 gives (dc.getHeight() / 2) -
                // (20 / 2).
                attributes.put("locY", "(dc.getHeight() / 2) - (" + attributes.get("height") + " / 2)");
            }
            else if (mY.equalsIgnoreCase("bottom"))
            {
                attributes.put("locY", "(dc.getHeight() - " + attributes.get("height") + ")");
            }
            else if (mY.endsWith("%"))
            {
                String percentage = extractPercentage(mY);
                attributes.put("locY", "(dc.getHeight() * " + percentage + ")");
            }
        }

        // Each defined state goes into the hash under its id, e.g. stateDefault maps to the
        // expression from formatStateAttr.
        if (mStateDefault != null)
        {
            String attr = formatStateAttr(mStateDefault);
            attributes.put(ID_STATE_DEFAULT, attr);
        }

        if (mStateHighlighted != null)
        {
            String attr = formatStateAttr(mStateHighlighted);
            attributes.put(ID_STATE_HIGHLIGHTED, attr);
        }

        if (mStateSelected != null)
        {
            String attr = formatStateAttr(mStateSelected);
            attributes.put(ID_STATE_SELECTED, attr);
        }

        if (mStateDisabled != null)
        {
            String attr = formatStateAttr(mStateDisabled);
            attributes.put(ID_STATE_DISABLED, attr);
        }

        return attributes;
    }
}
