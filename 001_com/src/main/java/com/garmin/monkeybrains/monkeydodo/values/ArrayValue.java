package com.garmin.monkeybrains.monkeydodo.values;

import com.garmin.connectiq.common.communication.channels.app.debug.models.MonkeyCValue;
import com.garmin.connectiq.common.communication.channels.app.debug.models.MonkeyCVariable;
import com.garmin.monkeybrains.monkeydodo.commandhelpers.SetCommandHelper;
import com.garmin.monkeybrains.monkeydodo.variables.Variable;

import java.util.ArrayList;
import java.util.List;

/**
 * Represent an Array
 */
public class ArrayValue extends Value {	
	/**
	 * array's size
	 */
	private int mSize;

	/**
	 * array's child variables
	 */
	private final List<Variable> mChildren;

	/**
	 * Create an ArrayValue
	 *
	 * @param value monkeyCValue with array's memory address
	 */
	public ArrayValue(MonkeyCValue value) {
		super(value);
		mChildren = new ArrayList<Variable>();
	}

	/**
	 * Set array's child variables
	 *
	 * @param children array's child monkeyCValues
	 */
	public void setChildren(List<MonkeyCValue> children) {
		// Each element becomes a child named "[i]" through Variable.buildVariable, and mSize
		// follows the size of the list passed here.
		mSize = children.size();
		for (int i = 0; i < children.size(); i++) {
			mChildren.add(Variable.buildVariable(new MonkeyCVariable(
				'[' + Integer.toString(i) + ']', children.get(i))));
		}
	}

	public List<Variable> getChildren() {
		return mChildren;
	}

	@Override
	public String getTypeString() {
		return "Lang.Array";
	}

	@Override
	public String getValueString() {
		return "<0x" + Integer.toHexString((Integer)mValue.getValue()) + ">";
	}

	/**
	 * Get value and type string of value
	 *
	 * @return string containing value and type
	 */
	@Override
	public String getValueWithTypeString() {
		return getValueString() + " (" + getTypeString() + ")";
	}

	/**
	 * Get string of array's children
	 *
	 * @param depth depth to indent children of array
	 * @param printSettings settings used to determine how to print array
	 *
	 * @return string containing array's children
	 */
	@Override
	public String getChildrenString(int depth, SetCommandHelper.PrintSettingsContext printSettings) {
		StringBuilder children = new StringBuilder();
		// For example, depth 2 indents elements by 8 spaces and the size and bracket lines by 6.
		int childIndent = depth*4;
		int detailsIndent = childIndent-2;
		String detailsFormat = "%" + detailsIndent + "s%s";
		String childFormat = "%" + childIndent + "s%s";
		boolean printIndexes = printSettings.printArrayIndexes();
		// Nested elements expand only while the next depth stays within the maximum. With a
		// maximum of 2, elements at depth 2 are not expanded.
		boolean printChildren = printSettings.printUnlimitedDepth() ||
			((depth+1) <= printSettings.getPrintMaxDepth());
		int printMaxElements = mSize;

		if (!printSettings.printUnlimitedElements()) {
			int max = printSettings.getPrintElements();
			if (max < printMaxElements) {
				printMaxElements = max;
			}
		}

		children.append(String.format(detailsFormat, "",
				"size = " + mSize + "\n"));
		children.append(String.format(detailsFormat, "", "[\n"));

		int i = 0;
		while (i < printMaxElements) {
			Variable index = mChildren.get(i++);
			String childElement = "";
			boolean indexHasChildren = printChildren && index.canHaveChildren()
				&& !index.childrenNeedUpdating();

			if (indexHasChildren) {
				childElement = index.getValue().getChildrenString(depth+1, printSettings);
				// An element whose nested string comes back empty prints on one line like a leaf.
				indexHasChildren = childElement.length() > 0;
			}

			if (printIndexes) { // print element indexes
				if (indexHasChildren) {
					children.append(String.format(childFormat, "",
						index.getMonkeyCVariable().getName()));
					children.append(" =\n");
					children.append(String.format(childFormat, "",
						index.getValue().getValueWithTypeString()));
				} else {
					children.append(String.format(childFormat, "",
						index.getVariableString()));
				}
			} else { // don't print indexes
				children.append(String.format(childFormat, "",
					index.getValue().getValueWithTypeString()));
			}

			if (indexHasChildren) {
				children.append("\n");
				children.append(childElement); // already indented
			}

			// The comma follows every element except the array's last, so a truncated listing ends
			// with a comma before the "..." line.
			if (i < mSize) children.append(",");
			children.append("\n");
		}

		if (i < mSize) {
			children.append(String.format(childFormat, "", "...\n"));
		}

		children.append(String.format(detailsFormat, "", "]"));

		return children.toString();
	}
}
