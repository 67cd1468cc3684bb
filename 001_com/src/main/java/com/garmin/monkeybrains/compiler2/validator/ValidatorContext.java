package com.garmin.monkeybrains.compiler2.validator;

import com.garmin.monkeybrains.compiler2.errors.Error;
import com.garmin.monkeybrains.compiler2.ir.namespace.Namespace;
import com.garmin.monkeybrains.compiler2.optimizer.QuietCompilerContext;

import java.util.List;

/**
 * State of one validation run: the namespace to validate and the quiet compiler context the
 * validations report their errors to.
 */
public class ValidatorContext {

    private final QuietCompilerContext mCompilerContext;
    private final Namespace mNamespace;

    public ValidatorContext(QuietCompilerContext compilerContext, Namespace namespace) {
        mCompilerContext = compilerContext;
        mNamespace = namespace;
    }

    public QuietCompilerContext getCompilerContext() {
        return mCompilerContext;
    }

    public Namespace getNamespace() {
        return mNamespace;
    }

    public List<Error> getErrors() {
        return mCompilerContext.getErrors();
    }

    public boolean hasErrors() {
        return !mCompilerContext.getErrors().isEmpty();
    }
}
