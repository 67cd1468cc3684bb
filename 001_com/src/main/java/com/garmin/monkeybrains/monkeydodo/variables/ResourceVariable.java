/*
 * Wraps a resource value that starts as a plain ResourceValue. setResourceDetails swaps it for a
 * bitmap, animation or font subtype holding the reported details. getChildren then reads the
 * children of whichever subtype is present.
 */
package com.garmin.monkeybrains.monkeydodo.variables;

import com.garmin.connectiq.common.communication.channels.app.debug.models.MonkeyCValue;
import com.garmin.connectiq.common.communication.channels.app.debug.models.MonkeyCVariable;
import com.garmin.connectiq.common.communication.channels.app.debug.responses.GetResourceDetailsResponse;
import com.garmin.monkeybrains.monkeydodo.values.AnimationResourceValue;
import com.garmin.monkeybrains.monkeydodo.values.BitmapResourceValue;
import com.garmin.monkeybrains.monkeydodo.values.FontResourceValue;
import com.garmin.monkeybrains.monkeydodo.values.ResourceValue;

import java.util.List;

public class ResourceVariable extends Variable {

    public ResourceVariable(final MonkeyCVariable monkeyCVariable) {
        super(monkeyCVariable);
    }

    /**
     * The same MonkeyCValue is kept across the swap, so the raw reference is unchanged. Details of
     * any other kind leave mValue as it was.
     */
    public void setResourceDetails(GetResourceDetailsResponse.ResourceDetails details) {
        MonkeyCValue monkeyCValue = mValue.getMonkeyValue();
        if (details instanceof GetResourceDetailsResponse.BitmapResourceDetails) {
            mValue = new BitmapResourceValue(monkeyCValue,
                    ((GetResourceDetailsResponse.BitmapResourceDetails) details).getWidth(),
                    ((GetResourceDetailsResponse.BitmapResourceDetails) details).getHeight(),
                    ((GetResourceDetailsResponse.BitmapResourceDetails) details).getBpp());
        } else if (details instanceof GetResourceDetailsResponse.AnimationResourceDetails) {
            mValue = new AnimationResourceValue(monkeyCValue,
                    ((GetResourceDetailsResponse.AnimationResourceDetails) details).getWidth(),
                    ((GetResourceDetailsResponse.AnimationResourceDetails) details).getHeight(),
                    ((GetResourceDetailsResponse.AnimationResourceDetails) details).getBpp(),
                    ((GetResourceDetailsResponse.AnimationResourceDetails) details).getFrameCount(),
                    ((GetResourceDetailsResponse.AnimationResourceDetails) details).getMsPerFrame());
        } else if (details instanceof GetResourceDetailsResponse.FontResourceDetails) {
            mValue = new FontResourceValue(monkeyCValue,
                    ((GetResourceDetailsResponse.FontResourceDetails) details).getHeight(),
                    ((GetResourceDetailsResponse.FontResourceDetails) details).getAscent(),
                    ((GetResourceDetailsResponse.FontResourceDetails) details).getDecent());
        }
    }

    @Override
    protected void setValue(final MonkeyCVariable monkeyCVariable) {
        mValue = new ResourceValue(monkeyCVariable.getValue());
    }

    @Override
    public boolean canHaveChildren() {
        return true;
    }

    @Override
    public List<Variable> getChildren() {
        // Returns null while mValue is still a plain ResourceValue, i.e. before matching details
        // have been set, even though canHaveChildren reports true.
        if (mValue instanceof BitmapResourceValue) {
            return ((BitmapResourceValue) mValue).getChildren();
        } else if (mValue instanceof AnimationResourceValue) {
            return ((AnimationResourceValue) mValue).getChildren();
        } else if (mValue instanceof FontResourceValue) {
            return ((FontResourceValue) mValue).getChildren();
        }
        return null;
    }
}
