/*
 * Models a Monkey C object whose fields arrive in one or more detail records. The first record is
 * for the object's own class and later ones are for inherited classes. setObjectDetails takes the
 * type name from the first record and turns every symbol into a child Variable. getChildrenString
 * prints those children one entry each, recursing into children that render a non-empty block
 * within the depth limit. Until setObjectDetails is called, the type is Lang.Object and there are
 * no children.
 */
package com.garmin.monkeybrains.monkeydodo.values;

import com.garmin.connectiq.common.communication.channels.app.debug.models.MonkeyCValue;
import com.garmin.connectiq.common.communication.channels.app.debug.models.MonkeyCVariable;
import com.garmin.connectiq.common.debugger.events.debugger.ObjectDetailsReceivedEvent;
import com.garmin.monkeybrains.monkeydodo.commandhelpers.SetCommandHelper;
import com.garmin.monkeybrains.monkeydodo.variables.Variable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Represents a Monkey C Object.
 */
public class ObjectValue extends Value {
    /**
     * Fields of all inheritance levels in one flat list, own class first.
     */
    private final List<Variable> mChildren;
    /**
     * Starts as Lang.Object and is replaced only by a non-empty class name from the first detail
     * record.
     */
    private String mType;

    /**
     * One inheritance level: the class name and the values of its symbols.
     */
    public static class ObjectValueDetails {
        private final HashMap<ObjectDetailsReceivedEvent.SymbolInfo, MonkeyCValue> mSymbolMap;
        private final String mClassName;

        public ObjectValueDetails(String className, HashMap<ObjectDetailsReceivedEvent.SymbolInfo, MonkeyCValue> symbolMap) {
            mClassName = className;
            mSymbolMap = symbolMap;
        }

        public String getClassName() {
            return mClassName;
        }

        public HashMap<ObjectDetailsReceivedEvent.SymbolInfo, MonkeyCValue> getSymbolMap() {
            return mSymbolMap;
        }
    }

    public ObjectValue(MonkeyCValue value) {
        super(value);
        mType = "Lang.Object";
        mChildren = new ArrayList<>();
    }

    /**
     * objectDetails must not be empty, since the first record is read unconditionally; an empty
     * list throws IndexOutOfBoundsException.
     */
    public void setObjectDetails(List<ObjectValueDetails> objectDetails) {
        // Save the type name from the top level class
        String type = objectDetails.get(0).getClassName();
        if (type.length() > 0) {
            mType = type;
        }

        // Parse through all inherited objects and add all the variables to the list.
        boolean firstLevel = true;
        for (ObjectValueDetails details: objectDetails) {
            String className = details.getClassName();
            String classQualifier = "";
            // Fields of the object's own class keep their plain names; inherited ones get the
            // class in parentheses, so field x of class Base becomes "x (Base)", which keeps
            // same-named fields of different levels apart.
            if (!firstLevel && !className.isEmpty()) {
                classQualifier = " (" + className + ")";
            }
            // Within a level, child order follows the HashMap's iteration order, not declaration
            // order.
            for (Map.Entry<ObjectDetailsReceivedEvent.SymbolInfo, MonkeyCValue> symbolEntry : details.getSymbolMap().entrySet()) {
                String varName = symbolEntry.getKey().getName() + classQualifier;
                MonkeyCVariable var = new MonkeyCVariable(varName, symbolEntry.getValue());
                mChildren.add(Variable.buildVariable(var));
            }
            firstLevel = false;
        }
    }

    public List<Variable> getChildren() {
        return mChildren;
    }

    @Override
    public String getTypeString() {
        return mType;
    }

    @Override
    public String getValueString() {
        return "<0x" + Integer.toHexString((int) mValue.getValue()) + ">";
    }

    @Override
    public String getValueWithTypeString() {
        return getValueString() + " (" + getTypeString() + ")";
    }

    @Override
    public String getChildrenString(int depth, SetCommandHelper.PrintSettingsContext printSettings) {
        final StringBuilder children = new StringBuilder();

        int indentSpaces = depth * 4;
        // Names go at depth*4-2 spaces and the value line of an expanded child at depth*4, e.g. 2
        // and 4 at depth 1.
        String detailsIndentFormatString = "%" + (indentSpaces-2)+ "s%s";
        String childIndentFormatString = "%" + indentSpaces + "s%s";

        // Children are expanded only when the next depth is within the max depth or depth is
        // unlimited.
        boolean canIterateChildren = printSettings.printUnlimitedDepth() || (depth + 1 <= printSettings.getPrintMaxDepth());

        int index = 0;
        int elements = mChildren.size();
        while (index < elements) {
            Variable c = mChildren.get(index++);
            String valueNestedString = "";
            // A child is expanded only if it can have children and they do not need updating; an
            // empty nested rendering turns it back into a one-line entry.
            boolean indexIsParent = canIterateChildren && c.canHaveChildren() && !c.childrenNeedUpdating();
            if (indexIsParent) {
                valueNestedString = c.getValue().getChildrenString(depth + 1, printSettings);
                indexIsParent = valueNestedString.length() > 0;
            }
            // Expanded form: the name with " =", then the value and type on their own line, then
            // the nested block.
            if (indexIsParent) {
                children.append(String.format(detailsIndentFormatString, "", c.getMonkeyCVariable().getName()));
                children.append(" =\n");
                children.append(String.format(childIndentFormatString, "", c.getValue().getValueWithTypeString()));
                children.append("\n");
                children.append(valueNestedString);
            } else {
                // One-line form delegates to the Variable's own text.
                children.append(String.format(detailsIndentFormatString, "", c.getVariableString()));
            }
            // Entries are joined by a comma and line break, with no separator after the last
            // entry.
            if (index < elements) {
                children.append(",\n");
            }
        }
        return children.toString();
    }
}
