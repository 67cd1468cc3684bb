/*
 * Turns an XML drawable element that names a Monkey C class into generated source that constructs
 * that class. The constructor reads the class attribute and every param element inside the
 * element, and fails if the class attribute is absent. preDraw must run before draw, because
 * preDraw picks the local variable name and emits its declaration, and draw only returns that
 * name. All parameters reach the constructor as one hash literal.
 */
package com.garmin.monkeybrains.resourcecompiler.drawables;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CustomDrawable extends Drawable implements IDrawable  {

    /**
     * Holds the parameters in document order, which is also their order in the generated hash.
     */
    private final ArrayList<CustomDrawableParam> mParams;
    private final String mClass;
    /**
     * Set only by preDraw, so draw returns null if it is called first.
     */
    private String mLocalVarName;
    protected static final String CLASS = "class";

    public CustomDrawable(Element xml, List<String> warnings) throws Drawable.MissingAttributeException
                                                                   , Drawable.InvalidAttributeValueException {
        super(xml, warnings);
        if(xml.hasAttribute(CLASS)) {
            mClass = xml.getAttribute(CLASS);
        } else {
            throw new Drawable.MissingAttributeException(CLASS,xml.getNodeName(), xml.getAttribute("id"));
        }
        mParams = new ArrayList<>();
        if(xml.hasChildNodes()) {
            // getElementsByTagName matches descendants at any depth, not only direct children, so
            // a param element nested deeper is collected too.
            NodeList paramNodes = xml.getElementsByTagName(CustomDrawableParam.TAG);
            for(int i = 0; i < paramNodes.getLength(); i++) {
                Node paramNode = paramNodes.item(i);
                if(paramNode.getNodeType() == Node.ELEMENT_NODE) {
                    if(paramNode.getNodeName().equals(CustomDrawableParam.TAG)) {
                        CustomDrawableParam param = new CustomDrawableParam((Element) paramNode);
                        mParams.add(param);
                    }
                }

            }
        }

    }

    @Override
    public String preDraw() {

        if(mId != null) {
           mLocalVarName = "rez_cmp_local_custom_drawable_" + mId;
        } else {
            // Without an id, the variable gets a random suffix from randomString(20), and no
            // identifier assignment is emitted below.
            mLocalVarName = "rez_cmp_local_custom_drawable_" + randomString(20);
        }
        StringBuilder sb = new StringBuilder();
        // For class MyDrawable, id logo and one param a with value 1, this emits var
        // rez_cmp_local_custom_drawable_logo = new MyDrawable({ :a=>1 });.
        sb.append("var " + mLocalVarName + " = new " + mClass + "(" + paramsToMonkeyCHash() + ");\n");
        // Set the resource id as identifier when the drawable supports one and has none yet
        if(mId != null) {
            sb.append("if ( (" + mLocalVarName + " has :identifier) and (" + mLocalVarName + ".identifier == null) ) {\n");
            sb.append("    " + mLocalVarName + ".identifier = \"" + mId + "\";\n");
            sb.append("}\n");
        }
        return sb.toString();
    }

    @Override
    public String draw() {
       return mLocalVarName;
    }

    /**
     * Params a=1 and b=2 give { :a=>1, :b=>2 }; with no params the literal null is passed to the
     * constructor.
     */
    private String paramsToMonkeyCHash() {
        if(mParams != null && !mParams.isEmpty()) {
            String hash = "{ ";
            hash += mParams.get(0).getMonkeyCHashEntry();
            for(int i = 1; i < mParams.size(); i++) {
                hash += ", " + mParams.get(i).getMonkeyCHashEntry();
            }
            hash += " }";
            return hash;
        }
        return "null";
    }
}
