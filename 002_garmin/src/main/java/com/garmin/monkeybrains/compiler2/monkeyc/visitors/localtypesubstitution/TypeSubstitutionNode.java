/*
 * Builds and queries the inner nodes of a type-substitution tree, each holding an operator (AND,
 * OR, NOT or PARENTHESIS) and an ordered set of operands. Outside code can only create nodes
 * through the static factories, which drop redundant parentheses, flatten nested AND/OR and refuse
 * to negate multi-variable conjunctions. Queries walk the tree recursively and carry a negate flag
 * that NOT flips, so the conditions on one variable can be pulled out following De Morgan's rules.
 * Equality and hashing use the printed form, so operand sets collapse operands that print alike.
 */
package com.garmin.monkeybrains.compiler2.monkeyc.visitors.localtypesubstitution;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class TypeSubstitutionNode implements TypeSubstitution {
    public static enum Operation {
      AND,
      OR,
      NOT,
      PARENTHESIS
    }

    public static TypeSubstitution createNegatedTypeSubstitution(TypeSubstitution expr) {
        if (expr instanceof TypeSubstitutionNode) {
            TypeSubstitutionNode exprNode = (TypeSubstitutionNode) expr;
            // Looks through any chain of PARENTHESIS nodes to find the real operator; if the chain
            // ends at a non-node, the original expression is negated unchanged.
            while (exprNode.getOperation() == Operation.PARENTHESIS) {
                TypeSubstitution parenExpr = exprNode.getSingleType();
                if (parenExpr instanceof TypeSubstitutionNode) {
                    exprNode = (TypeSubstitutionNode) parenExpr;
                } else {
                    return new TypeSubstitutionNode(Operation.NOT, expr);
                }
            }
            if (exprNode.getOperation() == Operation.AND) {
                Set<TypeSubstitution.Variable> variables = exprNode.getVariables();
                // An AND over two or more distinct variables gives EMPTY, meaning no condition at
                // all, rather than a NOT node; an AND over one variable, or any other operator, is
                // negated normally.
                if (variables.size() > 1) {
                    // cannot negate && with multiple variables
                    return TypeSubstitution.EMPTY;
                }
            }
        }
        // Wraps the original expr and not the unwrapped node, so any parentheses still appear in
        // the printed result.
        return new TypeSubstitutionNode(Operation.NOT, expr);
    }

    public static TypeSubstitution createParenthesesTypeSubstitution(TypeSubstitution expr) {
        // Prevents double wrapping: a node that is already PARENTHESIS is returned unchanged.
        if (expr instanceof TypeSubstitutionNode && ((TypeSubstitutionNode) expr).getOperation() == Operation.PARENTHESIS) {
            return expr;
        } else {
            return new TypeSubstitutionNode(Operation.PARENTHESIS, expr);
        }
    }

    /**
     * Flattens operands that already use op or are parentheses not around the other of AND and OR.
     * AND(x, y) with z gives AND(x, y, z); a && (b || c) keeps the parentheses. Operands with the
     * same printed form appear once.
     */
    public static TypeSubstitution createAndOrTypeSubstitution(Operation op, TypeSubstitution a, TypeSubstitution b) {
        // The LinkedHashSet keeps operand order for printing and, because equality is
        // toString-based, stores operands that print alike only once.
        LinkedHashSet<TypeSubstitution> subs = new LinkedHashSet<>();

        if (a instanceof TypeSubstitutionNode) {
            TypeSubstitutionNode aNode = (TypeSubstitutionNode) a;
            Operation aOp = aNode.getOperation();
            if (aOp == op) {
                subs.addAll(aNode.getTypes());
            } else if (aOp == Operation.PARENTHESIS && !needsParentheses(aNode.getSingleType(), op)) {
                // A parenthesis node's operand set holds only its inner expression, so this adds
                // that inner node as one operand without flattening further; AND of (x && y) with
                // z gives the operands [x && y, z].
                subs.addAll(aNode.getTypes());
            } else {
                subs.add(a);
            }
        } else {
            subs.add(a);
        }

        if (b instanceof TypeSubstitutionNode) {
            TypeSubstitutionNode bNode = (TypeSubstitutionNode) b;
            Operation bOp = bNode.getOperation();
            if (bOp == op) {
                subs.addAll(bNode.getTypes());
            } else if (bOp == Operation.PARENTHESIS && !needsParentheses(bNode.getSingleType(), op)) {
                subs.addAll(bNode.getTypes());
            } else {
                subs.add(b);
            }
        } else {
            subs.add(b);
        }

        return new TypeSubstitutionNode(op, subs);
    }

    /**
     * Parentheses matter only when the inner node is AND or OR and differs from op, meaning an OR
     * inside an AND or an AND inside an OR.
     */
    private static boolean needsParentheses(TypeSubstitution inner, Operation op) {
        if (!(inner instanceof TypeSubstitutionNode)) {
            return false;
        }
        Operation innerOp = ((TypeSubstitutionNode) inner).getOperation();
        return (innerOp == Operation.AND || innerOp == Operation.OR) && innerOp != op;
    }

    private final Operation mOp;
    /**
     * Holds exactly one operand for NOT and PARENTHESIS and any number for AND and OR;
     * isMemberSubstitution and clearVariableSubstitutions change it in place.
     */
    private LinkedHashSet<TypeSubstitution> mTypes;

    private TypeSubstitutionNode(Operation op, TypeSubstitution expr) {
        mOp = op;
        mTypes = new LinkedHashSet<>();
        mTypes.add(expr);
    }

    private TypeSubstitutionNode(Operation op, LinkedHashSet<TypeSubstitution> types) {
        mOp = op;
        mTypes = types;
    }

    public Operation getOperation() {
        return mOp;
    }

    public TypeSubstitution getSingleType() {
        // Gives null unless there is exactly one operand, which the NOT and PARENTHESIS branches
        // elsewhere rely on.
        if (mTypes.size() != 1) {
            return null;
        }
        List<TypeSubstitution> typeList = new ArrayList<>(mTypes);
        return typeList.get(0);
    }

    public Set<TypeSubstitution> getTypes() {
        return mTypes;
    }

    @Override
    public String getSubstitutionString(Variable var) {
        return getSubstitutionString(var, false);
    }

    public String getSubstitutionString(Variable var, boolean negate) {
        // NOT flips the flag for its operands, so deeper AND/OR nodes know whether they sit under
        // an odd number of negations.
        boolean negateSubnodes = mOp == Operation.NOT ? !negate : negate;

        List<String> strings = new ArrayList();
        for (TypeSubstitution t : mTypes) {
            String s = "";
            if (t instanceof TypeSubstitutionNode) {
                TypeSubstitutionNode node = (TypeSubstitutionNode) t;
                s = node.getSubstitutionString(var, negateSubnodes);
            } else {
                s = t.getSubstitutionString(var);
            }
            // An empty string means the operand has nothing to say about var, so it is dropped.
            if (!s.isEmpty()) {
                strings.add(s);
            }
        }

        if (mOp == Operation.NOT) {
            if (!strings.isEmpty()) {
                return "!" + strings.get(0);
            }
        } else if (mOp == Operation.PARENTHESIS) {
            if (!strings.isEmpty()) {
                return "(" + strings.get(0) + ")";
            }
        } else {
            // Without negation an AND may keep only the operands that mention var, but an OR needs
            // every operand to give text; under negation the roles swap. With only a mentioning
            // var, AND(a, b) gives "a" while OR(a, b) gives "".
            Operation joinOp = negate ? Operation.OR : Operation.AND;

            if (!strings.isEmpty() && (mOp == joinOp || strings.size() == mTypes.size())) {
                String op = mOp == Operation.AND ? " && " : " || ";
                StringBuilder result = new StringBuilder();
                for (String s : strings) {
                    result.append(s);
                    result.append(op);
                }
                int length = result.length();
                // Removes the separator left after the last operand.
                result.delete(length - op.length(), length);
                return result.toString();
            }
        }

        // Reached when no operand gives text, or when an AND/OR cannot keep just part of its
        // operands.
        return "";
    }

    @Override
    public List<String> getSubstitutions(Variable var, boolean negate) {
        List<String> substitutions = new ArrayList();
        if (mOp == Operation.NOT) {
            TypeSubstitution type = getSingleType();
            if (type != null) {
                substitutions.addAll(type.getSubstitutions(var, !negate));
            }
        } else if ((mOp == Operation.AND && !negate) ||
                (mOp == Operation.OR && negate)) {
            for (TypeSubstitution type : mTypes) {
                substitutions.addAll(type.getSubstitutions(var, negate));
            }
        } else if (mOp == Operation.PARENTHESIS) {
            TypeSubstitution type = getSingleType();
            if (type != null) {
                substitutions.addAll(type.getSubstitutions(var, negate));
            }
        } else if (mOp == Operation.AND && negate) {
            // A negated conjunction cannot be split into parts, so the plain string is built and
            // then wrapped whole.
            String substitution = getSubstitutionString(var);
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
        if (mOp == Operation.NOT) {
            TypeSubstitution type = getSingleType();
            if (type != null) {
                TypeSubstitution members = type.getMemberSubstitutions();
                if (members != null) {
                    return new TypeSubstitutionNode(Operation.NOT, members);
                }
            }
        } else if (mOp == Operation.AND) {
            LinkedHashSet<TypeSubstitution> memberTypes = new LinkedHashSet();
            for (TypeSubstitution type : mTypes) {
                TypeSubstitution memberType = type.getMemberSubstitutions();
                if (memberType != null) {
                    memberTypes.add(memberType);
                }
            }
            if (memberTypes.isEmpty()) {
                return null;
            } else if (memberTypes.size() == 1) {
                List<TypeSubstitution> types = new ArrayList<>(memberTypes);
                return types.get(0);
            } else {
                return new TypeSubstitutionNode(Operation.AND, memberTypes);
            }
        } else if (mOp == Operation.PARENTHESIS) {
            TypeSubstitution type = getSingleType();
            if (type != null) {
                TypeSubstitution members = type.getMemberSubstitutions();
                if (members != null) {
                    return new TypeSubstitutionNode(Operation.PARENTHESIS, members);
                }
            }
        }

        return null;
    }

    @Override
    public boolean hasSubstitutions(Variable var) {
        return !getSubstitutionString(var).isEmpty();
    }

    @Override
    public String toString() {
        String op = null;
        // AND sets its separator and falls through into the OR case, which keeps that separator
        // because op is no longer null.
        switch(mOp) {
            case AND:
                op = " && ";
            case OR:
                if (op == null) {
                    op = " || ";
                }
                StringBuilder result = new StringBuilder();
                for (TypeSubstitution type : mTypes) {
                    String typeStr = type.toString();
                    // Operands that print empty, such as EMPTY, add neither text nor a separator.
                    if (!typeStr.isEmpty()) {
                        result.append(typeStr);
                        result.append(op);
                    }
                }
                int length = result.length();
                if (length != 0) {
                    result.delete(length - op.length(), length);
                }
                return result.toString();
            case NOT:
                TypeSubstitution type = getSingleType();
                if (type != null) {
                    return String.format("!%s", type.toString());
                }
                return "";

            case PARENTHESIS:
                type = getSingleType();
                if (type != null) {
                    return String.format("(%s)", type.toString());
                }
                return "";
        }
        return "";
    }

    @Override
    public boolean isMemberSubstitution() {
        // Rewrites the node while answering: each operand that reports true is removed (nested
        // nodes clear themselves as they answer), and one EMPTY takes their place; the result is
        // true only if all operands reported true, and since EMPTY reports true, a repeated call
        // removes and re-adds it.
        boolean clearedAll = true;
        boolean addEmpty = false;
        for (Iterator<TypeSubstitution> iter = mTypes.iterator(); iter.hasNext(); ) {
            TypeSubstitution type = iter.next();
            if (type.isMemberSubstitution()) {
                iter.remove();
                addEmpty = true;
            } else {
                clearedAll = false;
            }
        }
        if (addEmpty) {
            mTypes.add(TypeSubstitution.EMPTY);
        }

        return clearedAll;
    }

    @Override
    public boolean clearVariableSubstitutions(Variable var) {
        // Uses the same removal pattern as isMemberSubstitution, driven by each operand's
        // clearVariableSubstitutions; LocalsSymbolTable.clearSubstitution resets the whole scope
        // entry when this returns true.
        boolean clearedAll = true;
        boolean addEmpty = false;
        for (Iterator<TypeSubstitution> iter = mTypes.iterator(); iter.hasNext(); ) {
            TypeSubstitution type = iter.next();
            if (type.clearVariableSubstitutions(var)) {
                iter.remove();
                addEmpty = true;
            } else {
                clearedAll = false;
            }
        }
        if (addEmpty) {
            mTypes.add(TypeSubstitution.EMPTY);
        }

        return clearedAll;
    }

    @Override
    public TypeSubstitutionNode clone() {
        // Copies operands recursively so that later in-place clearing on the copy leaves this node
        // untouched; EMPTY operands stay the shared instance.
        LinkedHashSet<TypeSubstitution> result = new LinkedHashSet();
        for (TypeSubstitution type : mTypes) {
            result.add(type.clone());
        }
        return new TypeSubstitutionNode(mOp, result);
    }

    @Override
    public Set<Variable> getVariables() {
        Set<Variable> result = new HashSet<>();
        for (TypeSubstitution type : mTypes) {
            // Gives the union of every operand's variables, which createNegatedTypeSubstitution
            // counts to decide whether an AND may be negated.
            result.addAll(type.getVariables());
        }
        return result;
    }

    @Override
    public int hashCode() {
        // Nodes built differently but printing the same text count as equal, and this is what lets
        // operand sets drop duplicates.
        return this.toString().hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof TypeSubstitutionNode) {
            return obj.toString().equals(this.toString());
        }
        return false;
    }
}
