/*
 * Immutable leaf of a type-substitution expression, stating that one variable has one type. It
 * answers the TypeSubstitution queries only for a Variable equal to its own, matching by symbol
 * and scope, and gives empty results for any other. Trees of TypeSubstitutionNode combine these
 * leaves.
 */
package com.garmin.monkeybrains.compiler2.monkeyc.visitors.localtypesubstitution;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class LocalTypeSubstitution implements TypeSubstitution {
    private final Variable mVariable;
    private final String mType;

    public LocalTypeSubstitution(Variable variable, String type) {
        mVariable = variable;
        mType = type;
    }

    @Override
    public String getSubstitutionString(Variable variable) {
        // For any other variable the empty string is returned, which node operators read as "no
        // substitution here" and drop.
        if (variable.equals(mVariable)) {
            return mType;
        } else {
            return "";
        }
    }

    @Override
    public boolean hasSubstitutions(Variable variable) {
        return variable.equals(mVariable);
    }

    @Override
    public String toString() {
        return mVariable.toString() + " is " + mType;
    }

    @Override
    public boolean isMemberSubstitution() {
        return mVariable.isMember();
    }

    @Override
    public List<String> getSubstitutions(Variable var, boolean negate) {
        List<String> substitutions = new ArrayList<>();
        if (var.equals(mVariable)) {
            // Negation is rendered by prefixing "!", so a leaf for x with type Number yields
            // ["!Number"] when negate is true.
            if (negate) {
                substitutions.add("!" + getSubstitutionString(var));
            } else {
                substitutions.add(getSubstitutionString(var));
            }
        }
        return substitutions;
    }

    @Override
    public LocalTypeSubstitution clone() {
        // No mutability
        return this;
    }

    @Override
    public TypeSubstitution getMemberSubstitutions() {
        // A member leaf is its own member part; a local leaf returns null so that callers drop it.
        if (mVariable.isMember()) {
            return this;
        } else {
            return null;
        }
    }

    @Override
    public boolean clearVariableSubstitutions(TypeSubstitution.Variable var) {
        // Returns true only for its own variable, which tells the parent node to replace this leaf
        // with EMPTY.
        return var.equals(mVariable);
    }

    @Override
    public Set<Variable> getVariables() {
        Set<Variable> result = new HashSet<>();
        result.add(mVariable);
        return result;
    }
}
