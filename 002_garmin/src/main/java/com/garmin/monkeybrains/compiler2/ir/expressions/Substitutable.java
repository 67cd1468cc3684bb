/*
 * Lets an IR expression gather, and hand back, the substitution variables of the member variables
 * tied to it.
 */
package com.garmin.monkeybrains.compiler2.ir.expressions;

import com.garmin.monkeybrains.compiler2.typechecker.SubstitutionVariable;

import java.util.Set;

public interface Substitutable {
    public void addMemberVariable(SubstitutionVariable var);
    public Set<SubstitutionVariable> getMemberVariables();
}
