/*
 * Defines the query contract shared by leaf substitutions and operator nodes, the Variable key
 * they match on, and the EMPTY placeholder. A Variable is identified by its symbol together with
 * whether it is a member, so a local x and self.x never match. EmptyNode stands in for missing
 * operands and answers every query with an empty or neutral result.
 */
package com.garmin.monkeybrains.compiler2.monkeyc.visitors.localtypesubstitution;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public interface TypeSubstitution {
    /**
     * Single shared instance that nodes put in place of null operands and cleared children.
     */
    EmptyNode EMPTY = new EmptyNode();

    public static enum VariableScope {
        LOCAL, MEMBER
    }

    public static class Variable {
        private final String mVarSymbol;
        private VariableScope mVarScope;

        public Variable(String varSymbol, VariableScope varScope) {
            mVarSymbol = varSymbol;
            mVarScope = varScope;
        }

        /**
         * Scope can only move away from LOCAL, and once MEMBER it stays. Because equals and
         * hashCode both depend on scope, a promotion changes how the variable compares and hashes.
         */
        public void setVariableScope(VariableScope varScope) {
            if (mVarScope == VariableScope.LOCAL) {
                mVarScope = varScope;
            }
        }

        public String getVarSymbol() {
            return mVarSymbol;
        }

        public boolean isMember() {
            return (mVarScope == VariableScope.MEMBER);
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof Variable) {
                Variable that = (Variable)obj;
                return (mVarSymbol.equals(that.getVarSymbol()) && (this.isMember() == that.isMember()));
            } else {
                return false;
            }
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
            // Hashing the rendered form ("self.x" or "x") keeps hashCode consistent with equals,
            // which compares the symbol and the member flag.
            return this.toString().hashCode();
        }
    }

    String getSubstitutionString(Variable var);
    boolean hasSubstitutions(Variable var);
    boolean isMemberSubstitution();
    List<String> getSubstitutions(Variable var, boolean negate);
    TypeSubstitution getMemberSubstitutions();
    TypeSubstitution clone();
    boolean clearVariableSubstitutions(Variable var);
    Set<Variable> getVariables();

    class EmptyNode implements TypeSubstitution {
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
         * Reports true so that a parent's clearing pass treats an empty side as already cleared.
         */
        @Override
        public boolean isMemberSubstitution() {
            return true;
        }

        @Override
        public List<String> getSubstitutions(Variable var, boolean negate) {
            return new ArrayList<>();
        }

        @Override
        public EmptyNode clone() {
            // No mutability.
            return this;
        }

        @Override
        public TypeSubstitution getMemberSubstitutions() {
            // Null means there is no member part, and the AND rule in TypeSubstitutionNode skips
            // over it.
            return null;
        }

        @Override
        public boolean clearVariableSubstitutions(TypeSubstitution.Variable var) {
            // Always true for the same reason as isMemberSubstitution: an empty child never stops
            // a parent from reporting that it was fully cleared.
            return true;
        }

        @Override
        public Set<Variable> getVariables() {
            return new HashSet<>();
        }
    }
}
