package com.garmin.monkeybrains.compiler2;

import com.garmin.monkeybrains.compiler2.ir.namespace.Namespace;
import com.garmin.monkeybrains.compiler2.optimizer.QuietCompilerContext;
import com.garmin.monkeybrains.compiler2.validator.ValidatorContext;
import com.garmin.monkeybrains.compiler2.validator.validations.BasicValidation;
import com.garmin.monkeybrains.compiler2.validator.validations.Validation;

import java.util.LinkedList;
import java.util.List;

/**
 * Executes a series of validation steps against a Monkey Brains namespace.
 */
public class Validator {

    /**
     * Validations run in insertion order.
     */
    private final List<Validation> mValidations;
    private final ValidatorContext mContext;

    /**
     * Encapsulates a Monkey Brains namespace for validation operations.
     *
     * @param context
     *            Compiler context.
     * @param namespace
     *            Namespace to apply validations against.
     */
    public Validator(CompilerContext context, Namespace namespace) {
        // Validation errors go to this wrapper context and are read back through getErrors and
        // hasErrors.
        mContext = new ValidatorContext(new QuietCompilerContext(context), namespace);
        mValidations = new LinkedList<>();

        buildValidationList();
    }

    /**
     * Execute the entire validation.
     *
     * @return Returns true if all validations succeeded, false otherwise.
     */
    public boolean runValidator() {
        // With no validations this stays false.
        boolean success = false;

        for (Validation opt : mValidations) {
            success = opt.doValidation(mContext);

            // If any individual validation failed, we can short circuit here.
            if (!success) {
                // After the first failure, later validations do not run.
                break;
            }
        }

        return success;
    }

    /**
     * Returns the list of errors from each validation
     */
    public List<com.garmin.monkeybrains.compiler2.errors.Error> getErrors() {
        return mContext.getErrors();
    }

    /**
     * If errors exist from the set of validations
     */
    public boolean hasErrors() {
        return mContext.hasErrors();
    }

    private void buildValidationList() {
        mValidations.add(new BasicValidation());
    }

}
