package com.garmin.monkeybrains.monkeydodo;

import com.garmin.connectiq.common.antlr.monkeybrains.MonkeyC2020BaseVisitor;
import com.garmin.connectiq.common.antlr.monkeybrains.MonkeyC2020Parser;
import com.garmin.monkeybrains.compiler2.CompilerException;
import com.garmin.monkeybrains.compiler2.monkeyc.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

/**
 * A visitor that traverses the CST and builds a tree where
 * leaves are SYMBOL/VALUES and the root is an operation.
 */
public class PrintVisitor extends MonkeyC2020BaseVisitor<PrintVisitor.ExpressionNode>
{
    /**
     * Node in the expression tree
     */
    public static class ExpressionNode
    {
        /**
         * Node kinds in the expression tree. INVOCATION and LABEL are never produced by this
         * visitor, only printed.
         */
        public enum Type
        {
            OPERATION,
            SYMBOL,
            INT,
            FLOAT,
            STRING,
            BOOL,
            INVOCATION, // Variable was invocation
            LABEL,      // Variable was a label
            NULL,
            LONG,
            DOUBLE,
            CHAR;

            /**
             * Get the string to display type in the Debug Console.
             * @return string representation of that type.
             */
            @Override
            public String toString() {
                // Display names for the Debug Console. INT shows as "Number" rather than "Int".
                switch (this) {
                    case INT:
                        return "Number";
                    case LONG:
                        return "Long";
                    case FLOAT:
                        return "Float";
                    case DOUBLE:
                        return "Double";
                    case CHAR:
                        return "Char";
                    case STRING:
                        return "String";
                    case BOOL:
                        return "Boolean";
                    case SYMBOL:
                        return "Symbol";
                    case OPERATION:
                        return "Operation";
                    case INVOCATION:
                        return "Invocation";
                    case LABEL:
                        return "Label";
                    case NULL:
                        return "Null";
                    // Reached only if a constant is added to Type without a case here.
                    default:
                        // Should never get here.
                        throw new IllegalArgumentException();
                }
            }
        }

        public Type mType;
        public String mOperation;
        public String mSymbol;

        /**
         * For SYMBOL types, indicates if mSymbol is actually a const symbol reference
         * A symbol reference is of the form :SYMBOL_NAME
         */
        public boolean mIsSymbolRef;

        /**
         * Set only on symbols that come from a symbolReference (primaryFirst and primarySuffix).
         * It is not set by visitSymbol or for '$'.
         */
        public boolean mIsSymbol;
        public int mIntValue;
        public long mLongValue;
        public float mFloatValue;
        public double mDoubleValue;
        public char mCharValue;
        public boolean mBoolValue;

        /**
         * For STRING types, the corresponding string label
         */
        public String mStringLabel;

        /**
         * True if the ExpressionNode contains the return from a symbol-constructor (e.g. <Type>(123))
         */
        public boolean mIsConstructor;

        /**
         * Holds the visitor's own mPostfixTree object, not a copy. Popping in
         * getPrintVisitorContext therefore empties it for every node that holds it.
         */
        public Stack<ExpressionNode> mExpressionStack;

        /**
         * Compact debug form, e.g. "[I 5]" or "[OP .]". NULL falls to default and prints "[]". For
         * INVOCATION, mIntValue is shown as the parameter count.
         */
        @Override
        public String toString()
        {
            StringBuffer result = new StringBuffer();
            result.append('[');
            switch( mType )
            {
                case INT:
                    result.append( "I " );
                    result.append( mIntValue );
                    break;
                case LONG:
                    result.append( "L " );
                    result.append( mLongValue );
                    break;
                case FLOAT:
                    result.append( "F " );
                    result.append( mFloatValue );
                    break;
                case DOUBLE:
                    result.append( "D " );
                    result.append( mDoubleValue );
                    break;
                case CHAR:
                    result.append( "C " );
                    result.append( mCharValue );
                    break;
                case STRING:
                    result.append( "STR " );
                    result.append( mStringLabel );
                    break;
                case BOOL:
                    result.append( "B " );
                    result.append( mBoolValue );
                    break;
                case SYMBOL:
                    result.append( "SYM " );
                    result.append( mSymbol );
                    break;
                case OPERATION:
                    result.append( "OP " );
                    result.append( mOperation );
                    break;
                case INVOCATION:
                    result.append( "INV " );
                    result.append( "numParameters = " ).append(mIntValue);
                    break;
                case LABEL:
                    result.append( "LABEL " ).append(mStringLabel);
                    break;
                default:
                    break;
            }
            result.append( ']' );
            return result.toString();
        }
    }

    /**
     * A context with a stack of operations and a symbols that operate on those operations
     */
    public static class PrintVisitorContext {
        /**
         * Holds the stacks it is given as they are, so later pushes or pops by the caller are seen
         * here.
         */
        private final Stack<String> mVariableStack;
        private Stack<LookupOperation> mOperations;

        public PrintVisitorContext(Stack<String> variableStack, Stack<LookupOperation> operations) {
            mVariableStack = variableStack;
            mOperations = operations;
        }

        /**
         * @return The stack of variables
         */
        public Stack<String> getVariableStack() {
            return mVariableStack;
        }

        /**
         * @return The stack of LookupOperations
         */
        public Stack<LookupOperation> getContainerOperations() {
            return mOperations;
        }
    }

    /**
     * An operation to be performed on the top value of the other stack
     */
    public static class LookupOperation {
        private final ExpressionNode mValue;
        private final Operation mOperation;

        /**
         * Enumeration representing the different operations allowed by the
         * PrintVisitor
         */
        public enum Operation {
            INDEX("["),
            FIELD(".");

            /**
             * Enum constructors cannot touch this static map. The static block runs after every
             * constant is built, so the map gets one entry per constant.
             */
            private final static Map<String, Operation> operationMap = new HashMap<String, Operation>();
            private String mOperationStr;

            static {
                for (Operation op : Operation.values()) {
                    operationMap.put(op.getOperation(), op);
                }
            }

            /**
             * Returns null for any text other than "[" or ".". getPrintVisitorContext treats that
             * as an unprintable expression.
             */
            public static Operation getOperation(String operation) {
                return operationMap.get(operation);
            }

            private Operation(String operation) {
                mOperationStr = operation;
            }

            public String getOperation() {
                return mOperationStr;
            }
        }

        /**
         * Constructor
         * @param value The associated value
         * @param operation The operation to operate on the value
         */
        public LookupOperation(ExpressionNode value, Operation operation) {
            mValue = value;
            mOperation = operation;
        }

        /**
         * @return value assigned to an operation
         */
        public ExpressionNode getValueExpression() {
            return mValue;
        }

        /**
         * @return operation type
         */
        public Operation getOperation() {
            return mOperation;
        }
    }

    /**
     * Helper class to keep track of encountered errors.
     */
    private class ErrorHandler {
        private final List<com.garmin.monkeybrains.compiler2.errors.Error> mErrors;

        /**
         * Constructor for ErrorHandler
         */
        public ErrorHandler() {
            mErrors = new ArrayList<com.garmin.monkeybrains.compiler2.errors.Error>();
        }

        /**
         * Add an error if it hasn't already been added to the error list
         * @param error to be added
         */
        public void error(com.garmin.monkeybrains.compiler2.errors.Error error) {
            // Duplicates, as judged by Error.equals, are dropped, so revisiting a node reports its
            // error once.
            if (!mErrors.contains(error)) {
                mErrors.add(error);
            }
        }

        /**
         * Get the list of errors encountered during the traversal of the CST
         * @return List of errors
         */
        public List<com.garmin.monkeybrains.compiler2.errors.Error> getErrors() {
            return mErrors;
        }
    }

    private final ErrorHandler mErrorHandler = new ErrorHandler();

    /**
     * Nodes in postfix order: each leaf is pushed before the operation that uses it.
     * getPrintVisitorContext pops this stack, so a built context consumes it.
     */
    private Stack<ExpressionNode> mPostfixTree = new Stack<ExpressionNode>();

    /**
     * Only a parenthesised expression or a bare factor yields a node. Every operator form records
     * an error and returns defaultResult(), which is null unless overridden. The QUESTION check
     * comes first, so a conditional reports that error rather than one for its operands.
     */
    @Override
    public ExpressionNode visitExpression(MonkeyC2020Parser.ExpressionContext ctx)
    {
        // Check for an invalid expression. Return STRING Errors in the appropriate order
        if( ctx.QUESTION() != null )
        {
            mErrorHandler.error(new com.garmin.monkeybrains.compiler2.errors.Error(null,"Invalid conditional expression"));
        }
        else if( ctx.orOps() != null )
        {
            mErrorHandler.error(new com.garmin.monkeybrains.compiler2.errors.Error(null,"Invalid conditional or expression"));
        }
        else if( ctx.andOps() != null )
        {
            mErrorHandler.error(new com.garmin.monkeybrains.compiler2.errors.Error(null,"Invalid conditional and expression"));
        }
        else if( ctx.LPAREN() != null && ctx.RPAREN() != null )
        {
            // Strip out parenthesis
            return visitExpression( ctx.expression(0) );
        }
        else if( ctx.expressionOps() != null )
        {
            mErrorHandler.error(new com.garmin.monkeybrains.compiler2.errors.Error(null,"Invalid equality expression"));
        }
        else if( ctx.simpleExpressionOps() != null )
        {
            mErrorHandler.error(new com.garmin.monkeybrains.compiler2.errors.Error(null,"Invalid simple expression"));
        }
        else if( ctx.termOps() != null )
        {
            mErrorHandler.error(new com.garmin.monkeybrains.compiler2.errors.Error(null,"Invalid term expression"));
        }
        else if( ctx.factor() != null )
        {
            return visitFactor( ctx.factor() );
        }
        else
        {
            mErrorHandler.error(new com.garmin.monkeybrains.compiler2.errors.Error(null,"Invalid expression"));
        }

        return defaultResult();
    }

    @Override
    public ExpressionNode visitFactor(MonkeyC2020Parser.FactorContext ctx)
    {
        // A prefix or type declaration records an error but does not stop the primary being
        // visited. The nodes are still pushed and hasErrors() reports true.
        if( ctx.factorPrefix() != null && !ctx.factorPrefix().isEmpty() )
        {
            mErrorHandler.error(new com.garmin.monkeybrains.compiler2.errors.Error(null,"Invalid factor"));
        }
        if( ctx.typedecl() != null && !ctx.typedecl().isEmpty() )
        {
            mErrorHandler.error(new com.garmin.monkeybrains.compiler2.errors.Error(null,"Invalid factor"));
        }
        if( ctx.primary() != null )
        {
            return visitPrimary( ctx.primary() );
        }
        else if( ctx.sign() != null )
        {
            mErrorHandler.error(new com.garmin.monkeybrains.compiler2.errors.Error(null,"Invalid simple expression"));
        }

        return defaultResult();
    }

    /**
     * The index expression is visited before "[" is pushed, so the index leaf sits directly under
     * its operation. getPrintVisitorContext relies on that order.
     */
    @Override
    public ExpressionNode visitArrayAccess(MonkeyC2020Parser.ArrayAccessContext ctx)
    {
        // Compile the expression that represents the value of the array index
        visitExpression( ctx.expression() );

        ExpressionNode op = new ExpressionNode();
        op.mType = ExpressionNode.Type.OPERATION;
        op.mOperation="[";
        mPostfixTree.add( op );

        return op;
    }

    @Override
    public ExpressionNode visitPrimaryFirst(MonkeyC2020Parser.PrimaryFirstContext ctx)
    {
        if( ctx.literal() != null )
        {
            // Literal case
            return visitLiteral( ctx.literal() );
        }
        else if( ctx.symbolReference() != null )
        {
            // Pushes the symbol and then "." so popping yields the operation and then its operand.
            // The error is still recorded, so hasErrors() is true for this form.
            ExpressionNode op = new ExpressionNode();
            op.mType = ExpressionNode.Type.SYMBOL;
            op.mSymbol = ctx.symbolReference().getText();
            op.mIsSymbol = true;
            op.mExpressionStack = mPostfixTree;

            mPostfixTree.add( op );

            // invocation case. push onto postfix tree
            op = new ExpressionNode();
            op.mType = ExpressionNode.Type.OPERATION;
            op.mOperation = ".";
            mPostfixTree.add( op );

            mErrorHandler.error(new com.garmin.monkeybrains.compiler2.errors.Error(null,"Invalid invocation"));

            return op;
        }
        else if( ctx.creation() != null )
        {
            // Creation case
            mErrorHandler.error(new com.garmin.monkeybrains.compiler2.errors.Error(null,"Invalid creation"));
        }
        else if( ctx.expression() != null )
        {
            // Expression within parentheses
            return visitExpression( ctx.expression() );
        }

        return defaultResult();
    }

    @Override
    public ExpressionNode visitPrimarySuffix(MonkeyC2020Parser.PrimarySuffixContext ctx)
    {
        // Symbol case
        ExpressionNode op = new ExpressionNode();
        op.mType = ExpressionNode.Type.SYMBOL;
        op.mSymbol = ctx.symbolReference().getText();
        op.mIsSymbol = true;
        op.mExpressionStack = mPostfixTree;

        mPostfixTree.add( op );

        // "." goes above the field name, matching the operation-then-leaf pop order.
        op = new ExpressionNode();
        op.mType = ExpressionNode.Type.OPERATION;
        op.mOperation = ".";
        mPostfixTree.add( op );

        if( ctx.invocation() != null )
        {
            mErrorHandler.error(new com.garmin.monkeybrains.compiler2.errors.Error(null,"Invalid invocation"));
        }

        // Each index is pushed after the field, so for b[0][1] the stack gains SYM b, OP ., INT 0,
        // OP [, INT 1, OP [.
        if( ctx.arrayAccess() != null )
        {
            for( MonkeyC2020Parser.ArrayAccessContext aCtx : ctx.arrayAccess() )
            {
                visitArrayAccess( aCtx );
            }
        }

        return op;
    }

    @Override
    public ExpressionNode visitInvocation(MonkeyC2020Parser.InvocationContext ctx)
    {
        mErrorHandler.error(new com.garmin.monkeybrains.compiler2.errors.Error(null,"Invalid invocation"));

        return defaultResult();
    }

    @Override
    public ExpressionNode visitLiteral(MonkeyC2020Parser.LiteralContext ctx)
    {
        // '$' becomes a plain SYMBOL leaf so it can serve as the root variable.
        if( ctx.BLING() != null )
        {
            // Handle the case where the variable '$' (bling) is used
            ExpressionNode op = new ExpressionNode();
            op.mType = ExpressionNode.Type.SYMBOL;
            op.mSymbol = "$";
            op.mExpressionStack = mPostfixTree;
            mPostfixTree.push( op );
            return op;
        }
        // Other literals reach the typed visit methods below through the children, and those
        // methods push the node.
        return super.visitLiteral( ctx );
    }

    @Override
    public ExpressionNode visitSymbol(MonkeyC2020Parser.SymbolContext ctx)
    {
        ExpressionNode op = new ExpressionNode();
        op.mType = ExpressionNode.Type.SYMBOL;
        op.mSymbol = ctx.getText();
        op.mExpressionStack = mPostfixTree;
        mPostfixTree.push( op );
        return op;
    }

    @Override
    public ExpressionNode visitSymbolConstant(MonkeyC2020Parser.SymbolConstantContext ctx) {
        // Marked as a symbol reference and given no mExpressionStack, unlike the other symbol
        // leaves.
        ExpressionNode op = new ExpressionNode();
        op.mType = ExpressionNode.Type.SYMBOL;
        op.mIsSymbolRef = true;
        op.mSymbol = ctx.symbolConstantId().getText();
        mPostfixTree.push( op );
        return op;
    }

    @Override
    public ExpressionNode visitNumber(MonkeyC2020Parser.NumberContext ctx)
    {
        ExpressionNode op = new ExpressionNode();

        try
        {
            Number val = Utils.parseNumber(ctx);
            if (val instanceof Integer) {
                op.mType = ExpressionNode.Type.INT;
                op.mIntValue = (Integer) val;
            }
            else if (val instanceof Long) {
                op.mType = ExpressionNode.Type.LONG;
                op.mLongValue = (Long) val;
            }
            else if (val instanceof Float) {
                op.mType = ExpressionNode.Type.FLOAT;
                op.mFloatValue = (Float) val;
            }
            else if (val instanceof Double) {
                op.mType = ExpressionNode.Type.DOUBLE;
                op.mDoubleValue = (Double) val;
            }
        }
        catch( NumberFormatException ex )
        {
            mErrorHandler.error(new com.garmin.monkeybrains.compiler2.errors.Error( ex.getMessage() ));
            op.mType = ExpressionNode.Type.INT;
            op.mIntValue = 0;
        }
        catch( CompilerException ex )
        {
            mErrorHandler.error(new com.garmin.monkeybrains.compiler2.errors.Error(
                    String.format( "Could not parse number expression '%s'.", ctx.getText() )));
            op.mType = ExpressionNode.Type.INT;
            op.mIntValue = 0;
        }

        mPostfixTree.push( op );
        return op;
    }

    @Override
    public ExpressionNode visitString(MonkeyC2020Parser.StringContext ctx)
    {
        ExpressionNode op = new ExpressionNode();
        op.mType = ExpressionNode.Type.STRING;
        String str = ctx.getText();
        // Drops the first and last characters (the quotes): "abc" gives abc and "" gives an empty
        // label. The text must be at least two characters long.
        op.mStringLabel = str.substring( 1, str.length() - 1 );
        mPostfixTree.push( op );
        return op;
    }

    @Override
    public ExpressionNode visitBool(MonkeyC2020Parser.BoolContext ctx)
    {
        ExpressionNode op = new ExpressionNode();
        op.mType = ExpressionNode.Type.BOOL;
        // Only the exact text "true" is true; anything else is false.
        op.mBoolValue = (ctx.getText().equals( "true" ));
        mPostfixTree.push( op );
        return op;
    }

    @Override
    public ExpressionNode visitNullReference(MonkeyC2020Parser.NullReferenceContext ctx)
    {
        ExpressionNode op = new ExpressionNode();
        op.mType = ExpressionNode.Type.NULL;
        mPostfixTree.push( op );
        return op;
    }

    @Override
    public ExpressionNode visitCharacter(final MonkeyC2020Parser.CharacterContext ctx)
    {
        ExpressionNode op = new ExpressionNode();
        String str = ctx.getText();
        op.mType = ExpressionNode.Type.CHAR;
        // Strips the surrounding quote characters before extraction, e.g. 'a' passes a.
        op.mCharValue = com.garmin.monkeybrains.compiler2.ir.Utils.extractCharFromString(str.substring( 1, str.length() - 1 ));
        mPostfixTree.push( op );
        return op;
    }

    /** Walk in a reverse polish manner so the next thing in the stack is the next enqueueable
     *  leaf node.
     */
    public PrintVisitorContext getPrintVisitorContext()
    {
        // Example: a.b[0] leaves the stack, bottom to top, as SYM a, SYM b, OP ., INT 0, OP [.
        // Pops give (0, INDEX), then (b, FIELD), then root a. opStack ends with FIELD b on top and
        // INDEX 0 beneath, so a caller popping it applies .b then [0]. An empty postfix stack
        // returns null.
        Stack<LookupOperation> opStack = new Stack<LookupOperation>();
        PrintVisitorContext printVisitorCtx = null;
        boolean validPrint = true;
        ExpressionNode op;

        /* The pruning algorithm to check if the print visitor is valid:
         *   -If the top of the stack is an operation, valid print visitor
         *   -If the top of the stack is a leaf, next is invalid print visitor
         */
        while (!mPostfixTree.isEmpty() && validPrint) {
            op = mPostfixTree.pop();

            /* If this is an operation the top of the stack is an operation,
             * push it on the root operation stack and continue
             */
            if (op.mType == ExpressionNode.Type.OPERATION) {
                LookupOperation.Operation container = LookupOperation.Operation.getOperation(op.mOperation);
                // An operation must have a leaf under it. An unknown operator or an empty stack
                // ends the walk as invalid.
                if (container == null || mPostfixTree.isEmpty()) {
                    // We are not in a container or if there is no leaf value
                    // bail out
                    validPrint = false;
                    continue;
                }

                /* Pop the next type in the stack and validate it in the case
                 * statement below.
                 */
                op = mPostfixTree.pop();

                // Only value leaves may follow an operation. Another OPERATION, INVOCATION or
                // LABEL here makes the result null.
                switch (op.mType) {
                    case INT:
                    case LONG:
                    case FLOAT:
                    case DOUBLE:
                    case CHAR:
                    case STRING:
                    case BOOL:
                    case SYMBOL:
                    case NULL:
                        break;
                    default:
                        validPrint = false;
                        break;
                }

                LookupOperation containerOp = new LookupOperation(op, container);
                opStack.push(containerOp);
            }
            // We have valid leaf node and we can start doing container operations
            else if (mPostfixTree.isEmpty() && op.mType == ExpressionNode.Type.SYMBOL &&
                     printVisitorCtx == null) {
                // TODO : we should check that there is not an underlying invocation/creation/object adaptor
                // TODO : we should check that WE ARE not an operation as well?

                Stack<String> varStack = new Stack<String>();
                // The root symbol is reached only as the bottom-most node with no context built
                // yet. A leaf anywhere else makes the expression unprintable.
                varStack.push(op.mSymbol);
                printVisitorCtx = new PrintVisitorContext(varStack, opStack);
            }
            else {
                // We aren't at a valid PrintVisitor context and we have an invalid
                // PrintVisitor context state, so we bail
                validPrint = false;
            }
        }

        // Null whenever any step was invalid, even if a context was already built.
        return validPrint ? printVisitorCtx : null;
    }

    /**
     * True once any visit has recorded an error, even if nodes were still pushed.
     */
    public boolean hasErrors()
    {
        return !mErrorHandler.getErrors().isEmpty();
    }
}
