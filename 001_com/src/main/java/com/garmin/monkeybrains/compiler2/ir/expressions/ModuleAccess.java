/*
 * Loads the module named by a namespace id; it has no register operands, so it adds no
 * dependencies and, unlike the other expressions here, offers no register replacement.
 */
package com.garmin.monkeybrains.compiler2.ir.expressions;

import com.garmin.monkeybrains.compiler2.ir.BaseNode;
import com.garmin.monkeybrains.compiler2.ir.namespace.NamespaceId;

/**
 * expression that loads the module identified by a namespace id
 *
 */
public class ModuleAccess extends BaseNode {
    private final NamespaceId mModule;

    public ModuleAccess(NamespaceId module) {
        mModule = module;
    }

    public NamespaceId getModule() {
        return mModule;
    }

    @Override
    public String toString() {
        return "getm " + mModule.toString();
    }

    @Override
    public Object clone() {
        return new ModuleAccess(mModule);
    }
}
