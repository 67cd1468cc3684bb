/*
 * Walks every module and class in the namespace and gathers its initializers, its static
 * initializer and its function members. For each function it collects the label nodes and reports
 * an error for every branch whose target is not among them. Errors go to the context's shared
 * quiet compiler context, and the result reflects that whole error list.
 */
package com.garmin.monkeybrains.compiler2.validator.validations;

import com.garmin.monkeybrains.compiler2.ir.BaseNode;
import com.garmin.monkeybrains.compiler2.ir.Function;
import com.garmin.monkeybrains.compiler2.ir.flowcontrol.Branch;
import com.garmin.monkeybrains.compiler2.ir.flowcontrol.Label;
import com.garmin.monkeybrains.compiler2.ir.namespace.Classdef;
import com.garmin.monkeybrains.compiler2.ir.namespace.Functiondef;
import com.garmin.monkeybrains.compiler2.ir.namespace.Moduledef;
import com.garmin.monkeybrains.compiler2.ir.namespace.Namespace;
import com.garmin.monkeybrains.compiler2.ir.namespace.NamespaceId;
import com.garmin.monkeybrains.compiler2.ir.namespace.Valuedef;
import com.garmin.monkeybrains.compiler2.ir.types.Type;
import com.garmin.monkeybrains.compiler2.validator.ValidatorContext;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Checks that every branch of a function goes to a label the function defines, so a pass that
 * dropped a label still in use is caught before the code is generated.
 */
public class BasicValidation implements Validation {

    @Override
    public boolean doValidation(ValidatorContext context) {
        Namespace namespace = context.getNamespace();
        // Ids that do not resolve to a module definition have no code to check.
        for (NamespaceId id : namespace.getNamespaces()) {
            Type type = namespace.find(id);
            if (!(type instanceof Moduledef)) {
                continue;
            }
            Moduledef moduledef = (Moduledef) type;
            List<Functiondef> functions = new ArrayList<>(moduledef.getInitializers());
            // getStaticInitializer may still give null. validateBranches skips null entries.
            if (moduledef instanceof Classdef && ((Classdef) moduledef).hasStatics()) {
                functions.add(((Classdef) moduledef).getStaticInitializer());
            }
            for (String name : moduledef.getMemberNames()) {
                Valuedef value = moduledef.getMember(name);
                if (value instanceof Functiondef) {
                    functions.add((Functiondef) value);
                }
            }
            for (Functiondef functiondef : functions) {
                validateBranches(context, functiondef);
            }
        }
        // Checks the context's whole error list, so errors reported before this validation also
        // make it return false.
        return !context.hasErrors();
    }

    private void validateBranches(ValidatorContext context, Functiondef functiondef) {
        // A missing or native function has no operations to check.
        Function function = functiondef == null ? null : functiondef.getFunction();
        if (function == null || function.isNative()) {
            return;
        }
        // Labels are gathered first so that forward branches match too. A match compares IR text
        // through BaseNode.equals, so a separate Label object with the same name counts as
        // defined.
        Set<Label> labels = new HashSet<>();
        for (BaseNode node : function.getOperations()) {
            if (node instanceof Label) {
                labels.add((Label) node);
            }
        }
        for (BaseNode node : function.getOperations()) {
            // Every unmatched branch adds its own error rather than stopping at the first one.
            if (node instanceof Branch && !labels.contains(((Branch) node).getLabel())) {
                context.getCompilerContext().addError(String.format("Branch '%s' in '%s' goes to an undefined label.",
                        node, functiondef.getId()));
            }
        }
    }
}
