/*
 * Models a debugger weak-reference value and renders it as indented text. setDetails turns the
 * reported liveness and target into child variables: an isAlive shadow child, plus a pointingAt
 * child built through Variable.buildVariable when the reference is alive and a target was given.
 * getChildrenString reads the state setDetails last stored. Before setDetails is called it prints
 * alive = false and no target.
 */
package com.garmin.monkeybrains.monkeydodo.values;

import com.garmin.connectiq.common.communication.channels.app.debug.models.MonkeyCValue;
import com.garmin.connectiq.common.communication.channels.app.debug.models.MonkeyCVariable;
import com.garmin.monkeybrains.monkeydodo.commandhelpers.SetCommandHelper;
import com.garmin.monkeybrains.monkeydodo.variables.ShadowVariable;
import com.garmin.monkeybrains.monkeydodo.variables.Variable;

import java.util.ArrayList;
import java.util.List;

public class WeakPointerValue extends Value {

    private boolean mIsAlive;
    private final List<Variable> mChildren = new ArrayList<>();
    /**
     * Null when the reference is dead or no target was given; getChildrenString then omits the
     * target text.
     */
    private Variable mPointingAt;


    public WeakPointerValue(final MonkeyCValue monkeyCValue) {
        super(monkeyCValue);
    }

    public void setDetails(final boolean isAlive, final MonkeyCValue pointingAt) {
        mIsAlive = isAlive;
        Variable isAliveVariable = new ShadowVariable(new MonkeyCVariable("isAlive",
                new MonkeyCValue(MonkeyCValue.Type.BOOLEAN, mIsAlive)));
        mChildren.add(isAliveVariable);
        if (isAlive && pointingAt != null) {
            mPointingAt = Variable.buildVariable(new MonkeyCVariable("pointingAt", pointingAt));
            mChildren.add(mPointingAt);
        } else {
            mPointingAt = null;
        }
    }

    public List<Variable> getChildren() {
        return mChildren;
    }

    @Override
    public String getTypeString() {
        return "Lang.WeakReference";
    }

    @Override
    public String getValueString() {
        // Shows the raw reference as hex in angle brackets, e.g. 255 becomes <0xff>.
        return "<0x" + Integer.toHexString((int) mValue.getValue()) + ">";
    }

    @Override
    public String getValueWithTypeString() {
        return getValueString() + " (" + getTypeString() + ")";
    }

    @Override
    public String getChildrenString(final int level, final SetCommandHelper.PrintSettingsContext printSettingsContext) {
        StringBuilder childrenString = new StringBuilder();
        // Target lines are indented four spaces per level and the labels two spaces less, e.g. 4
        // and 2 at level 1.
        int spacing = level * 4;
        int previousSpacing = spacing - 2;
        final String previousSpaceString = "%" + previousSpacing + "s%s";
        final String spaceString = "%" + spacing + "s%s";

        // The target's children expand only if depth is unlimited or the next level is within the
        // limit: level 1 with max depth 2 expands, with max depth 1 it does not.
        final boolean allowChildren = printSettingsContext.printUnlimitedDepth()
                || level+1 <= printSettingsContext.getPrintMaxDepth();

        childrenString.append(String.format(previousSpaceString, "", "alive = " +
                (mIsAlive ? "true" : "false") + "\n"));
        childrenString.append(String.format(previousSpaceString, "", "pointing at\n"));
        String references = "";
        // Expansion also needs a target whose children are already loaded; if its rendered
        // children are empty, print is cleared and the one-line form is used.
        boolean print = allowChildren && mPointingAt != null && mPointingAt.canHaveChildren()
                && !mPointingAt.childrenNeedUpdating();
        if (print) {
            references = mPointingAt.getValue().getChildrenString(level+1, printSettingsContext);
            print = references.length() > 0;
        }
        if (print) {
            childrenString.append(String.format(spaceString, "", mPointingAt.getValue().getValueWithTypeString()));
            childrenString.append("\n");
            childrenString.append(references);
        } else if (mPointingAt != null) {
            childrenString.append(" " + mPointingAt.getValue().getValueWithTypeString());
        }

        return childrenString.toString();
    }
}
