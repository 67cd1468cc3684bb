package com.garmin.monkeybrains.compiler2.ir.flowcontrol;

import com.garmin.monkeybrains.compiler2.ir.BaseNode;

/**
 * IR node representing the return from a JSR function.
 */
public class JsrReturn extends BaseNode {

    /**
     * The node carries no state, so a clone is just a fresh instance.
     */
    @Override
    public Object clone() {
        return new JsrReturn();
    }

    @Override
    public String toString() {
        return "ret";
    }
}
