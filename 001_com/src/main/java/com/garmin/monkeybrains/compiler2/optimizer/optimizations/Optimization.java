package com.garmin.monkeybrains.compiler2.optimizer.optimizations;

import com.garmin.monkeybrains.compiler2.ir.values.RegisterValue;
import com.garmin.monkeybrains.compiler2.optimizer.OptimizerContext;

/**
 * An optimization pass.
 */
public interface Optimization {

    /**
     * String.format turns %% into one percent sign, so the register name is "%self".
     */
    public static final RegisterValue SELF_REGISTER = new RegisterValue(String.format("%%%s", "self"));

    /**
     * Do an optimization pass.
     * @param context the optimization context
     */
    boolean doOptimization(OptimizerContext context);

}
