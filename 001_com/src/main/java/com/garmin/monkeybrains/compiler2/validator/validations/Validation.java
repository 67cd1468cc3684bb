package com.garmin.monkeybrains.compiler2.validator.validations;

import com.garmin.monkeybrains.compiler2.validator.ValidatorContext;

/**
 * A validation step over the IR.
 */
public interface Validation {

    /**
     * Run the validation, reporting each problem as an error in the context.
     * @param context the validator context
     * @return true if the IR passed this validation
     */
    boolean doValidation(ValidatorContext context);

}
