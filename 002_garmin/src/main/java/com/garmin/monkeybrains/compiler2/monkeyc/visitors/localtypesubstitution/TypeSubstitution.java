/*
 * Defines the condition tree used for local type substitution, where each node can report, for a
 * given Variable, the condition text that applies to it, split out its member parts and drop a
 * variable's conditions in place. Variable names either a local or a self member. EmptyNode is the
 * leaf with no condition, and it is shared through EMPTY.
 */
package com.garmin.monkeybrains.compiler2.monkeyc.visitors.localtypesubstitution;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public interface TypeSubstitution {
    public static enum VariableScope {
        LOCAL,
        MEMBER
    }

    public static class Variable {
        private final String mVarSymbol;
        private VariableScope mVarScope;

        public Variable(String varSymbol, VariableScope varScope) {
            mVarSymbol = varSymbol;
            mVarScope = varScope;
        }

        /**
         * Only a LOCAL scope can change, so a Variable can be promoted to MEMBER but never turned
         * back.
         */
        public void setVariableScope(VariableScope varScope) {
            // only a local scope may be replaced
            if (mVarScope == VariableScope.LOCAL) {
                mVarScope = varScope;
            }
        }

        public String getVarSymbol() {
            return mVarSymbol;
        }

        public boolean isMember() {
            return mVarScope == VariableScope.MEMBER;
        }

        /**
         * Equality compares the symbol and the member flag, which matches hashCode through
         * toString: a member prints as "self.x" and a local as "x", so the two forms never
         * collide.
         */
        @Override
        public boolean equals(Object obj) {
            if (obj instanceof Variable) {
                Variable that = (Variable) obj;
                return this.mVarSymbol.equals(that.getVarSymbol()) && this.isMember() == that.isMember();
            }
            return false;
        }

        @Override
        public String toString() {
            if (mVarScope == VariableScope.MEMBER) {
                return "self." + mVarSymbol;
            } else {
                return mVarSymbol;
            }
        }

        @Override
        public int hashCode() {
            return this.toString().hashCode();
        }
    }

    public static class EmptyNode implements TypeSubstitution {
        @Override
        public String getSubstitutionString(Variable var) {
            return "";
        }

        @Override
        public boolean hasSubstitutions(Variable var) {
            return false;
        }

        @Override
        public String toString() {
            return "";
        }

        /**
         * Returns true so that a parent's isMemberSubstitution or clearVariableSubstitutions
         * removes an EMPTY operand and counts it as cleared.
         */
        @Override
        public boolean isMemberSubstitution() {
            return true;
        }

        @Override
        public List<String> getSubstitutions(Variable var, boolean negate) {
            return new ArrayList();
        }

        /**
         * Returns the same instance because EmptyNode has no fields, so EMPTY can be shared by
         * every copy.
         */
        @Override
        public EmptyNode clone() {
            return this;
        }

        @Override
        public TypeSubstitution getMemberSubstitutions() {
            return null;
        }

        @Override
        public boolean clearVariableSubstitutions(Variable var) {
            return true;
        }


        @Override
        public Set<Variable> getVariables() {
            Set<Variable> result = new HashSet<>();
            result.add(null);
            return result;
        }
    }

    /**
     * Single shared no-condition value; parents compare it by identity, so any set holds it at
     * most once.
     */
    EmptyNode EMPTY = new EmptyNode();

    String getSubstitutionString(Variable var);
    boolean hasSubstitutions(Variable var);
    boolean isMemberSubstitution();
    List<String> getSubstitutions(Variable var, boolean negate);
    TypeSubstitution getMemberSubstitutions();
    TypeSubstitution clone();
    boolean clearVariableSubstitutions(Variable var);

    Set<Variable> getVariables();
}
