/*
 * Wraps a debugger dictionary value and renders it as an indented, possibly nested text block.
 * setTableEntries turns each map entry into a key Variable and a value Variable stored side by
 * side. getChildrenString walks those pairs and recurses into any entry whose own Value renders a
 * non-empty children block. Both the recursion depth and the number of pairs printed follow the
 * limits in the print settings.
 */
package com.garmin.monkeybrains.monkeydodo.values;

import com.garmin.connectiq.common.communication.channels.app.debug.models.MonkeyCValue;
import com.garmin.connectiq.common.communication.channels.app.debug.models.MonkeyCVariable;
import com.garmin.monkeybrains.monkeydodo.commandhelpers.SetCommandHelper;
import com.garmin.monkeybrains.monkeydodo.variables.Variable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Represents a Monkey C dictionary, which is an object variable that contains a list of
 * key/value pairs.
 */
public class DictionaryValue extends Value {
    /**
     * Number of key/value pairs from setTableEntries; printing uses it for the size line and,
     * doubled, as the count of list slots.
     */
    private int mSize;
    /**
     * Keys and values interleaved: slot 2i holds the key of pair i and slot 2i+1 its value, which
     * getChildrenString reads two at a time.
     */
    private final List<Variable> mChildren = new ArrayList<>();

    public DictionaryValue(MonkeyCValue value) {
        super(value);
    }

    /**
     * Each child is built through Variable.buildVariable with the fixed names "key" and "value";
     * pair order follows the iteration order of the given map.
     */
    public void setTableEntries(Map<MonkeyCValue, MonkeyCValue> tableEntries) {
        mSize = tableEntries.size();
        for (Map.Entry<MonkeyCValue, MonkeyCValue> tableEntry : tableEntries.entrySet()) {
            mChildren.add(Variable.buildVariable(new MonkeyCVariable("key", tableEntry.getKey())));
            mChildren.add(Variable.buildVariable(new MonkeyCVariable("value", tableEntry.getValue())));
        }
    }

    public List<Variable> getChildren() {
        return mChildren;
    }

    @Override
    public String getTypeString() {
        return "Lang.Dictionary";
    }

    @Override
    public String getValueString() {
        // Shows the raw integer from the debugger as hex in angle brackets, e.g. 255 gives <0xff>.
        return "<0x" + Integer.toHexString((int) mValue.getValue()) + ">";
    }

    @Override
    public String getValueWithTypeString() {
        return getValueString() + " (" + getTypeString() + ")";
    }

    @Override
    public String getChildrenString(int depth, SetCommandHelper.PrintSettingsContext printSettings) {
        final StringBuilder children = new StringBuilder();

        // At depth 1, detail lines (size and braces) get 2 spaces and entries get 4; each extra
        // depth adds 4 to both.
        int indentSpaces = depth * 4;
        String detailsIndentFormatString = "%" + (indentSpaces - 2) + "s%s";
        String childIndentFormatString = "%" + indentSpaces + "s%s";

        // Nested entries are expanded only while the next depth stays within the max depth, unless
        // depth is unlimited.
        boolean canIterateChildren = printSettings.printUnlimitedDepth() || (depth + 1 <= printSettings.getPrintMaxDepth());
        // Counted in list slots, two per pair, so the element limit is doubled too: with 5 pairs
        // and a limit of 3, numElems is 10 and printableElems is 6, so 3 pairs are printed.
        int numElems = mSize * 2;
        int printableElems = numElems;
        if (!printSettings.printUnlimitedElements()) {
            int maxPrintElems = printSettings.getPrintElements() * 2;
            printableElems = maxPrintElems < printableElems ? maxPrintElems : printableElems;
        }

        children.append(String.format(detailsIndentFormatString, "", "size = " + mSize + '\n'));
        children.append(String.format(detailsIndentFormatString, "", "{\n"));

        int index = 0;
        while (index < printableElems) {
            Variable key = mChildren.get(index++);
            Variable value = mChildren.get(index++);

            String valueNestedString = "";
            // A key is expanded only if depth allows, it can have children and those children do
            // not need updating.
            boolean keyIsParent = canIterateChildren && key.canHaveChildren() && !key.childrenNeedUpdating();
            if (keyIsParent) {
                valueNestedString = key.getValue().getChildrenString(depth + 1, printSettings);
                // An empty nested rendering demotes the key back to an inline entry.
                keyIsParent = valueNestedString.length() > 0;
            }
            children.append(String.format(childIndentFormatString, "", key.getValue().getValueWithTypeString()));
            if (keyIsParent) {
                children.append("\n");
                children.append(valueNestedString);
            }

            valueNestedString = "";
            boolean valueIsParent = canIterateChildren && value.canHaveChildren() && !value.childrenNeedUpdating();
            if (valueIsParent) {
                valueNestedString = value.getValue().getChildrenString(depth + 1, printSettings);
                valueIsParent = valueNestedString.length() > 0;
            }
            String valueLine = value.getValue().getValueWithTypeString();
            // If either side expanded, the arrow and the value go on their own lines; otherwise
            // the pair stays on one line as key => value.
            if (keyIsParent || valueIsParent) {
                children.append("\n");
                children.append(String.format(childIndentFormatString, "", "=>\n"));
                children.append(String.format(childIndentFormatString, "", valueLine));
                if (valueIsParent) {
                    children.append("\n");
                    children.append(valueNestedString);
                }
            } else {
                children.append(" => ");
                children.append(valueLine);
            }


            // Compared with the full count, so when output is cut short the last printed pair
            // still gets a comma before the ellipsis line.
            if (index < numElems) {
                children.append(",");
            }
            children.append("\n");
        }
        // In the 5-pair example index stops at 6 of 10, so "..." marks the pairs left out.
        if (index < numElems) {
            children.append(String.format(childIndentFormatString, "", "...\n"));
        }
        children.append(String.format(detailsIndentFormatString, "", "}"));
        return children.toString();
    }
}
