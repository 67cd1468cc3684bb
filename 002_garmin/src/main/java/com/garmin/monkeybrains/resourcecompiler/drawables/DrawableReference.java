/*
 * Generates Monkey C that instantiates a drawable already defined under Rez.Drawables, looked up
 * by this element's id. It then stamps that id onto the object's identifier field. preDraw must
 * run before draw, because draw only returns the variable name that preDraw sets.
 */
package com.garmin.monkeybrains.resourcecompiler.drawables;

import java.util.List;

import org.w3c.dom.Element;

public class DrawableReference extends Drawable implements IDrawable {
    private String mLocalVarName;

    public DrawableReference(Element xml, List<String> warnings) throws Drawable.MissingAttributeException
                                                                      , Drawable.InvalidAttributeValueException {
        super(xml, warnings);

    }

    @Override
    public String preDraw() {
        mLocalVarName = "rez_cmp_local_drawable_reference_" + mId;
        StringBuilder sb = new StringBuilder();
        // For id logo this emits var rez_cmp_local_drawable_reference_logo = new
        // Rez.Drawables.logo();.
        sb.append("var " + mLocalVarName + " = new Rez.Drawables." + mId + "();\n");
        // Set the resource id as identifier when the referenced drawable supports one
        sb.append("if (" + mLocalVarName + " has :identifier) {\n");
        sb.append("    " + mLocalVarName + ".identifier = \"" + mId + "\";\n");
        sb.append("}\n");
        return sb.toString();
    }

    @Override
    public String draw() {
        // Stays null until preDraw has run.
        return mLocalVarName;
    }
}
