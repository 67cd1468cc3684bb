/*
 * Operator node of a boolean tree over type substitutions, combining leaves or other nodes with
 * AND, OR, NOT and grouping. For a chosen variable it renders as text the conditions that hold for
 * it. Negation is pushed down to the children so that branches about other variables are dropped
 * where that keeps the result valid. getMemberSubstitutions builds a new tree of member-only
 * parts, while isMemberSubstitution and clearVariableSubstitutions prune children in place by
 * replacing them with EMPTY.
 */
package com.garmin.monkeybrains.compiler2.monkeyc.visitors.localtypesubstitution;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class TypeSubstitutionNode implements TypeSubstitution {
    public enum Operation {
        AND, OR, NOT, PARENTHESIS
    }

    public static TypeSubstitution createNegatedTypeSubstitution(TypeSubstitution expr) {
        // Nested PARENTHESIS nodes are unwrapped to reach the operator underneath. If that
        // operator is an AND whose subtree mentions more than one variable, EMPTY is returned
        // instead of a NOT node; any other input, leaves included, is wrapped in NOT.
        if (expr instanceof TypeSubstitutionNode) {
            TypeSubstitutionNode exprNode = (TypeSubstitutionNode)expr;

            // Ignore parentheses:
            TypeSubstitution parenExpr = exprNode;
            while ((exprNode.getOperation() == Operation.PARENTHESIS) &&
                    (parenExpr instanceof TypeSubstitutionNode)) {
                exprNode = (TypeSubstitutionNode)parenExpr;
                parenExpr = exprNode.getLeft();
            }

            // For AND expressions over multiple variables, return EMPTY:
            if (exprNode.getOperation() == Operation.AND) {
                Set<Variable> variables = exprNode.getVariables();
                if (variables.size() > 1) {
                    return EMPTY;
                }
            }
        }

        // Any other result case.
        return new TypeSubstitutionNode(Operation.NOT, expr);
    }


    private final Operation mOp;
    /**
     * Not final, because the pruning methods overwrite these fields with EMPTY.
     */
    private TypeSubstitution mLeft;
    private TypeSubstitution mRight;

    /**
     * Single-operand form for NOT and PARENTHESIS, with the right side set to EMPTY.
     */
    public TypeSubstitutionNode(Operation op, TypeSubstitution expr) {
        mOp = op;
        if (expr == null) {
            expr = EMPTY;
        }
        mLeft = expr;
        mRight = EMPTY;
    }

    public TypeSubstitutionNode(Operation op, TypeSubstitution left, TypeSubstitution right) {
        mOp = op;
        if (left == null) {
            left = EMPTY;
        }
        mLeft = left;
        if (right == null) {
            right = EMPTY;
        }
        mRight = right;
    }

    public Operation getOperation() {
        return mOp;
    }

    public TypeSubstitution getLeft() {
        return mLeft;
    }

    public TypeSubstitution getRight() {
        return mRight;
    }

    @Override
    public String getSubstitutionString(Variable var) {
        return getSubstitutionString(var, false);
    }

    public String getSubstitutionString(Variable var, boolean negate) {
        // Negation is passed down to the children (De Morgan) for the dropping rules, and a
        // negated join is bracketed in the text.
        boolean negateSubnodes = (mOp == Operation.NOT ? !negate : negate);

        String left;
        // Node children receive the adjusted negation flag, while leaves and EMPTY take none and
        // answer only for their own variable.
        if (mLeft instanceof TypeSubstitutionNode) {
            TypeSubstitutionNode node = (TypeSubstitutionNode)mLeft;
            left = node.getSubstitutionString(var, negateSubnodes);
        } else {
            left = mLeft.getSubstitutionString(var);
        }

        String right;
        if (mRight instanceof TypeSubstitutionNode) {
            TypeSubstitutionNode node = (TypeSubstitutionNode)mRight;
            right = node.getSubstitutionString(var, negateSubnodes);
        } else {
            right = mRight.getSubstitutionString(var);
        }

        if (mOp == Operation.NOT) {
            if (!left.isEmpty()) {
                boolean isJoin = (mLeft instanceof TypeSubstitutionNode) &&
                        (((TypeSubstitutionNode)mLeft).getOperation() == Operation.AND ||
                        ((TypeSubstitutionNode)mLeft).getOperation() == Operation.OR);
                // Only AND and OR children get brackets; a leaf or grouped child gets a bare "!".
                return (isJoin ? "!(" + left + ")" : "!" + left);
            } else {
                return "";
            }
        } else if (mOp == Operation.PARENTHESIS) {
            if (!left.isEmpty()) {
                return "(" + left + ")";
            } else {
                return "";
            }
        } else {
            // Under negation an OR acts as the join, so one of its sides may be dropped when it is
            // about another variable; without negation only AND allows that. Traced for x: AND(x
            // is Number, y is String) gives "Number", OR of the same gives "", and that OR under a
            // NOT gives "!(Number)".
            Operation joinOp = (negate ? Operation.OR : Operation.AND);

            if (left.isEmpty() && right.isEmpty()) {
                return "";
            } else if (left.isEmpty()) {
                // When the nodes are void of variable substitutions, they should be dropped (thereby dropping the current node).
                return (mOp == joinOp ? right : "");
            } else if (right.isEmpty()) {
                return (mOp == joinOp ? left : "");
            } else {
                String op = (mOp == Operation.AND ? "&&" : "||");
                return String.format("%s %s %s", left, op, right);
            }
        }
    }

    @Override
    public List<String> getSubstitutions(Variable var, boolean negate) {
        List<String> substitutions = new ArrayList<>();
        // NOT flips the flag for its child. A non-negated AND, or a negated OR, lists each side's
        // entries separately, so AND(x is A, x is B) gives ["A", "B"] for x.
        if (mOp == Operation.NOT) {
            substitutions.addAll(mLeft.getSubstitutions(var, !negate));
        } else if (((mOp == Operation.AND) && !negate) || ((mOp == Operation.OR) && negate)) {
            substitutions.addAll(mLeft.getSubstitutions(var, negate));
            substitutions.addAll(mRight.getSubstitutions(var, negate));
        } else if (mOp == Operation.PARENTHESIS) {
            substitutions.addAll(mLeft.getSubstitutions(var, negate));
        } else if ((mOp == Operation.AND) && negate) {
            String substitution = getSubstitutionString(var, true);
            if (!substitution.isEmpty()) {
                substitutions.add("!(" + substitution + ")");
            }
        } else {
            String substitution = getSubstitutionString(var);
            if (!substitution.isEmpty()) {
                substitutions.add(substitution);
            }
        }
        return substitutions;
    }

    @Override
    public TypeSubstitution getMemberSubstitutions() {
        // Only NOT, AND and PARENTHESIS are rebuilt, and an OR yields null. An AND keeps whichever
        // sides have member parts and returns null when neither does.
        if (mOp == Operation.NOT) {
            TypeSubstitution left = mLeft.getMemberSubstitutions();
            if (left != null) {
                return new TypeSubstitutionNode(Operation.NOT, left);
            }
        } else if (mOp == Operation.AND) {
            TypeSubstitution left = mLeft.getMemberSubstitutions();
            TypeSubstitution right = mRight.getMemberSubstitutions();

            if (left == null) {
                return right;
            } else if (right == null) {
                return left;
            } else {
                return new TypeSubstitutionNode(Operation.AND, left, right);
            }
        } else if (mOp == Operation.PARENTHESIS) {
            TypeSubstitution left = mLeft.getMemberSubstitutions();
            if (left != null) {
                return new TypeSubstitutionNode(Operation.PARENTHESIS, left);
            }
        }

        // Default
        return null;
    }

    @Override
    public boolean hasSubstitutions(Variable var) {
        // True when rendering for var still leaves any text after the dropping rules.
        return !getSubstitutionString(var).isEmpty();
    }

    @Override
    public String toString() {
        // Unlike getSubstitutionString, this shows every variable, and EMPTY children print as
        // nothing.
        switch (mOp) {
            case AND:
                return String.format("%s && %s", mLeft.toString(), mRight.toString());
            case OR:
                return String.format("%s || %s", mLeft.toString(), mRight.toString());
            case NOT:
                return String.format("!%s", mLeft.toString());
            case PARENTHESIS:
                return String.format("(%s)", mLeft.toString());
            default:
                return "";
        }
    }


    @Override
    public boolean isMemberSubstitution() {
        // Replaces each member child with EMPTY and returns true only when both sides report
        // member. Since EMPTY reports true, a NOT node over a member leaf clears it and returns
        // true, letting its parent clear the node in turn.
        boolean clearedAll = false;

        if (mLeft.isMemberSubstitution()) {
            mLeft = EMPTY;
            clearedAll = true;
        }
        if (mRight.isMemberSubstitution()) {
            mRight = EMPTY;
        } else {
            clearedAll = false;
        }

        return clearedAll;
    }

    @Override
    public boolean clearVariableSubstitutions(TypeSubstitution.Variable var) {
        boolean clearedAll = false;

        // Same pruning pattern as isMemberSubstitution, keyed on one variable.
        if (mLeft.clearVariableSubstitutions(var)) {
            mLeft = EMPTY;
            clearedAll = true;
        }
        if (mRight.clearVariableSubstitutions(var)) {
            mRight = EMPTY;
        } else {
            clearedAll = false;
        }

        return clearedAll;
    }

    @Override
    public TypeSubstitutionNode clone() {
        // Copies the node structure deeply, but leaves and EMPTY return themselves, so the copy
        // shares them.
        return new TypeSubstitutionNode(mOp, mLeft.clone(), mRight.clone());
    }

    @Override
    public Set<Variable> getVariables() {
        // Collects every variable mentioned in either subtree, with no dropping rules applied.
        Set<Variable> result = new HashSet<Variable>();
        result.addAll(mLeft.getVariables());
        result.addAll(mRight.getVariables());
        return result;
    }
}
