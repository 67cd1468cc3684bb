package com.garmin.monkeybrains.speaknoevil.model.types;

import com.garmin.monkeybrains.speaknoevil.ModuleId;

/**
 * Callback wrapper.
 */
public class CallbackType extends Functionesque implements MonkeyType
{
    /**
     * Constructor.
     *
     * @param aModuleId name and package of the delegate function.
     */
    public CallbackType(ModuleId aModuleId)
    {
    }
}
