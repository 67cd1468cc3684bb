/*
 * Folds register assignments to constant values where the operands are known, keeping a map from
 * each register to its last computed value. Nodes are fed to evaluate in stream order. File
 * position nodes replace the error info handed to every arithmetic, bit, logic and comparison
 * helper, and each register assignment computes a value and stores it for its result register.
 * Operands are resolved through getArgument, which turns registers into their tracked values and
 * anything unrecognised into UNKNOWN, and an unknown operand makes the whole result unknown.
 * setRegister and getRegister let callers seed or read the map directly.
 */
package com.garmin.monkeybrains.compiler2.optimizer.evaluator;

import com.garmin.monkeybrains.compiler2.CompilerContext;
import com.garmin.monkeybrains.compiler2.CompilerException;
import com.garmin.monkeybrains.compiler2.ir.BaseNode;
import com.garmin.monkeybrains.compiler2.ir.assignment.RegisterAssignment;
import com.garmin.monkeybrains.compiler2.ir.expressions.InfixOperation;
import com.garmin.monkeybrains.compiler2.ir.expressions.InvocationOperation;
import com.garmin.monkeybrains.compiler2.ir.expressions.SingleArgumentOperation;
import com.garmin.monkeybrains.compiler2.ir.expressions.StackOperation;
import com.garmin.monkeybrains.compiler2.ir.expressions.TypeCast;
import com.garmin.monkeybrains.compiler2.ir.flowcontrol.Phi;
import com.garmin.monkeybrains.compiler2.ir.meta.FileInfo;
import com.garmin.monkeybrains.compiler2.ir.values.NumberValue;
import com.garmin.monkeybrains.compiler2.ir.values.PrimitiveDataValue;
import com.garmin.monkeybrains.compiler2.ir.values.PrimitiveValue;
import com.garmin.monkeybrains.compiler2.ir.values.RegisterValue;
import com.garmin.monkeybrains.compiler2.ir.values.SymbolValue;
import com.garmin.monkeybrains.compiler2.optimizer.evaluator.ops.ArithmeticOps;
import com.garmin.monkeybrains.compiler2.optimizer.evaluator.ops.BitOps;
import com.garmin.monkeybrains.compiler2.optimizer.evaluator.ops.ComparisonOps;
import com.garmin.monkeybrains.compiler2.optimizer.evaluator.ops.LogicOps;
import com.garmin.monkeybrains.compiler2.optimizer.evaluator.values.UnknownValue;

import java.util.HashMap;

public class ExpressionEvaluator {

    private final CompilerContext mContext;
    /**
     * Registers never assigned are absent and read as UNKNOWN. A later assignment to the same
     * register overwrites the earlier value.
     */
    private final HashMap<RegisterValue, PrimitiveValue> mRegisterMap;
    /**
     * Null until the first FileInfo node, and afterwards the most recent one, so helpers built for
     * an expression get the position seen last before it.
     */
    private FileInfo mErrorInfo;

    public ExpressionEvaluator(final CompilerContext context) {
        mContext = context;
        mRegisterMap = new HashMap<RegisterValue, PrimitiveValue>();
    }

    /**
     * Nodes of any other kind are ignored, leaving the map and the error info untouched.
     */
    public void evaluate(final BaseNode node) {
        if (node instanceof RegisterAssignment) {
            evaluateRegisterAssignment((RegisterAssignment) node);
        } else if (node instanceof FileInfo) {
            mErrorInfo = (FileInfo) node;
        }
    }

    /**
     * Absence is tested with containsKey, so only registers that were never set read as UNKNOWN.
     */
    public PrimitiveValue getRegister(final RegisterValue reg) {
        if (mRegisterMap.containsKey(reg) == true) {
            return mRegisterMap.get(reg);
        } else {
            return UnknownValue.UNKNOWN;
        }
    }

    public void setRegister(final RegisterValue reg, final PrimitiveValue value) {
        mRegisterMap.put(reg, value);
    }

    /**
     * Every assignment writes its register, even when the result is UNKNOWN, so a known value
     * never survives a reassignment that cannot be folded. Operation kinds not matched below also
     * store UNKNOWN.
     */
    private void evaluateRegisterAssignment(final RegisterAssignment node) {
        final RegisterValue register = node.getResult();
        PrimitiveValue result = UnknownValue.UNKNOWN;

        final BaseNode op = node.getOperation();
        if (op instanceof PrimitiveValue) {
            // A register source copies that register's tracked value. Any other primitive,
            // including UNKNOWN itself, is stored as is, unlike getArgument, which passes through
            // only data and symbol values.
            result = op instanceof RegisterValue ? getRegister((RegisterValue) op) : (PrimitiveValue) op;
        } else if (op instanceof InfixOperation) {
            result = evaluateInfixOperation((InfixOperation) op);
        } else if (op instanceof SingleArgumentOperation) {
            result = evaluateSingleArgumentOperation((SingleArgumentOperation) op);
        } else if (op instanceof TypeCast) {
            result = evaluateTypeCast((TypeCast) op);
        } else if (op instanceof Phi) {
            result = evaluatePhi((Phi) op);
        } else if (op instanceof InvocationOperation) {
            result = evaluateInvocationOperation((InvocationOperation) op);
        } else if (op instanceof StackOperation) {
            result = evaluateStackOperation((StackOperation) op);
        }
        setRegister(register, result);
    }

    private PrimitiveValue evaluateInfixOperation(final InfixOperation node) {
        PrimitiveValue result = UnknownValue.UNKNOWN;

        final PrimitiveValue left = getArgument(node.getLeft());
        final PrimitiveValue right = getArgument(node.getRight());

        // We can only evaluate on known values. 
        if ( left instanceof UnknownValue || right instanceof UnknownValue){
            return UnknownValue.UNKNOWN;
        }
        
        // A fresh helper is built for each operation from the context and current error info. For
        // example, ADD with a left register tracked as 2 and a literal right operand 3 hands both
        // values to ArithmeticOps.add.
        switch (node.getOp()) {
            case ADD:
                result = new ArithmeticOps(mContext, mErrorInfo).add(left, right);
                break;
            case SUB:
                result = new ArithmeticOps(mContext, mErrorInfo).subtract(left, right);
                break;
            case MUL:
                result = new ArithmeticOps(mContext, mErrorInfo).multiply(left, right);
                break;
            case DIV:
                result = new ArithmeticOps(mContext, mErrorInfo).divide(left, right);
                break;
            case MOD:
                result = new ArithmeticOps(mContext, mErrorInfo).remainder(left, right);
                break;
            case BITAND:
                result = new BitOps(mContext, mErrorInfo).bitwiseAnd(left, right);
                break;
            case BITOR:
                result = new BitOps(mContext, mErrorInfo).bitwiseOr(left, right);
                break;
            case XOR:
                result = new BitOps(mContext, mErrorInfo).bitwiseXor(left, right);
                break;
            case SHL:
                result = new BitOps(mContext, mErrorInfo).leftShift(left, right);
                break;
            case SHR:
                result = new BitOps(mContext, mErrorInfo).rightShift(left, right);
                break;
            case AND:
                result = new LogicOps(mContext, mErrorInfo).logicalAnd(left, right);
                break;
            case OR:
                result = new LogicOps(mContext, mErrorInfo).logicalOr(left, right);
                break;
            case EQ:
                result = new ComparisonOps(mContext, mErrorInfo).equals(left, right);
                break;
            case NE:
                result = new ComparisonOps(mContext, mErrorInfo).notEquals(left, right);
                break;
            case LT:
                result = new ComparisonOps(mContext, mErrorInfo).lessThan(left, right);
                break;
            case LTE:
                result = new ComparisonOps(mContext, mErrorInfo).lessThanEquals(left, right);
                break;
            case GT:
                result = new ComparisonOps(mContext, mErrorInfo).greaterThan(left, right);
                break;
            case GTE:
                result = new ComparisonOps(mContext, mErrorInfo).greaterThanEquals(left, right);
                break;
            // These two operators are never folded and always yield UNKNOWN.
            case CANHAZPLZ:
                result = UnknownValue.UNKNOWN;
                break;
            case ISA:
                result = UnknownValue.UNKNOWN;
                break;
            default:
                // Any other operator aborts compilation instead of producing UNKNOWN.
                throw new CompilerException("Unknown operation '" + node.getOp() + "'.");
        }
        return result;
    }

    private PrimitiveValue evaluateSingleArgumentOperation(final SingleArgumentOperation node) {
        PrimitiveValue result = UnknownValue.UNKNOWN;
        final PrimitiveValue arg = getArgument(node.getArg());
        
        // The argument is unknown so the operation value is unknown
        if ( arg instanceof UnknownValue){
            return arg;
        }
        
        switch (node.getOp()) {
            case COMPL:
                result = new BitOps(mContext, mErrorInfo).bitwiseNot(arg);
                break;
            case NOT:
                // Need to determine if this is a bit op or a logical comp
                boolean logicOp = true;
                // NOT on an Integer or Long number is a bitwise complement, so NOT of integer 5
                // goes to bitwiseNot. Any other argument, such as a floating-point number or a
                // non-number value, falls through to logicalNot.
                if ( arg instanceof NumberValue){
                    final Number n = ((NumberValue)arg).getValue();
                    if (n instanceof Integer || n instanceof Long){
                        logicOp = false;
                        result = new BitOps(mContext, mErrorInfo).bitwiseNot(arg);
                    }
                }
                if (logicOp == true ){
                    result = new LogicOps(mContext, mErrorInfo).logicalNot(arg);
                }
                break;
            default:
                throw new CompilerException("Unknown operation '" + node.getOp() + "'.");
        }

        return result;
    }

    private PrimitiveValue evaluateTypeCast(final TypeCast node) {
        // The cast is transparent: the operand's tracked value is returned unchanged, with no
        // conversion to the target type.
        final PrimitiveValue result = getArgument(node.getValue());
        return result;
    }

    /**
     * Phi merges and invocation results are never folded.
     */
    private PrimitiveValue evaluatePhi(final Phi node) {
        return UnknownValue.UNKNOWN;
    }

    private PrimitiveValue evaluateInvocationOperation(final InvocationOperation op) {
        return UnknownValue.UNKNOWN;
    }

    private PrimitiveValue evaluateStackOperation(final StackOperation node) {
        // DUP and POP yield the tracked value of their argument register, and every other stack
        // operation yields UNKNOWN.
        switch (node.getOperation()) {
            case DUP:
            case POP: {
                return getRegister(node.getArgument());
            }
            default: {
                return UnknownValue.UNKNOWN;
            }
        }
    }

    private PrimitiveValue getArgument(final PrimitiveValue value) {
        // Data and symbol values are literal constants and pass through, and registers are looked
        // up. Anything else, null included, becomes UNKNOWN.
        if (value instanceof PrimitiveDataValue || value instanceof SymbolValue) {
            return value;
        } else if (value instanceof RegisterValue) {
            return getRegister((RegisterValue) value);
        }
        return UnknownValue.UNKNOWN;
    }
}
