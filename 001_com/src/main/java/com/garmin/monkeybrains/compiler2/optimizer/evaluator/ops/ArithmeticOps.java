/*
 * Folds the arithmetic operators +, -, *, / and % over constant operands during compile-time
 * evaluation. Each operator returns either a new constant value or UnknownValue.UNKNOWN when no
 * result can be fixed at compile time. Each public operator first screens the operand kinds and
 * reports type and divide-by-zero errors against the single FileInfo given at construction. It
 * then hands numeric pairs to a private helper that applies Java's promotion rules according to
 * each operand's boxed Number class. Addition also covers string concatenation and character
 * offsetting; character offsetting depends on a per-device flag computed once in the constructor.
 */
package com.garmin.monkeybrains.compiler2.optimizer.evaluator.ops;

import com.garmin.connectiq.common.devices.Device;
import com.garmin.monkeybrains.asm.Stringdef;
import com.garmin.monkeybrains.compiler2.CompilerContext;
import com.garmin.monkeybrains.compiler2.CompilerException;
import com.garmin.monkeybrains.compiler2.ir.meta.FileInfo;
import com.garmin.monkeybrains.compiler2.ir.values.CharacterValue;
import com.garmin.monkeybrains.compiler2.ir.values.NumberValue;
import com.garmin.monkeybrains.compiler2.ir.values.PrimitiveDataValue;
import com.garmin.monkeybrains.compiler2.ir.values.PrimitiveValue;
import com.garmin.monkeybrains.compiler2.ir.values.StringValue;
import com.garmin.monkeybrains.compiler2.optimizer.evaluator.values.UnknownValue;

/**
 * Every diagnostic from an instance is attached to the same mErrorInfo, so the reported location
 * is whatever the constructor received and is not derived from the operands.
 */
public class ArithmeticOps {

    /**
     * Type errors, divide-by-zero errors and truncation warnings are recorded here rather than
     * thrown; only an unsupported Number class raises an exception.
     */
    private final CompilerContext mCompilerContext;
    private final FileInfo mErrorInfo;
    /**
     * True when a Long may be added to a character; an Integer offset is accepted whatever this
     * flag holds.
     */
    private final boolean mHasLongCharAddition;

    /**
     * Reads the device and part number from the context once, so the Long-offset rule for
     * characters stays fixed for the lifetime of the instance.
     */
    public ArithmeticOps(CompilerContext context, FileInfo errorInfo) {
        mCompilerContext = context;
        mErrorInfo = errorInfo;

        Device device = context.getDevice();
        String partNumber = context.getPartNumber();

        // Without a device the flag defaults to true, so Long offsets are accepted; with a device,
        // the answer comes from the device's version looked up by the context's part number.
        if(device != null) {
            mHasLongCharAddition = device.getConnectIQVersion(partNumber).hasLongCharAdditionSupport();
        } else {
            mHasLongCharAddition = true;
        }
    }

    /**
     * Operand classification used only by add; SOMETHING_ELSE is left for any value that is not a
     * number, string, character, unknown or other primitive data value.
     */
    enum IAmA {
        I_AM_A_NUMBER, I_AM_A_STRING, I_AM_A_CHAR, I_AM_SOMETHING_ELSE;
    }


    /**
     * Classifies both operands and then dispatches on the pair. Number plus number adds
     * numerically, any pairing with a string concatenates, char plus char also concatenates into a
     * string, and number plus char in either order offsets the character. For example, 1 + "a"
     * yields "1a", 'a' + 'b' yields "ab", and 'a' + 1 yields 'b'.
     */
    public PrimitiveValue add(PrimitiveValue aValue, PrimitiveValue bValue) {
        IAmA a = IAmA.I_AM_SOMETHING_ELSE;
        IAmA b = IAmA.I_AM_SOMETHING_ELSE;

        // a is classified before b is looked at, so an unknown or ill-typed left operand returns
        // at once, and b is never inspected or reported.
        if(aValue instanceof NumberValue) {
            a = IAmA.I_AM_A_NUMBER;
        } else if(aValue instanceof StringValue) {
            a = IAmA.I_AM_A_STRING;
        } else if(aValue instanceof CharacterValue) {
            a = IAmA.I_AM_A_CHAR;
        } else if(aValue instanceof UnknownValue) {
            return UnknownValue.UNKNOWN;
        } else if(aValue instanceof PrimitiveDataValue) {
            OpsUtils.addTypeError(mCompilerContext, "+", mErrorInfo, aValue);
            return UnknownValue.UNKNOWN;
        }

        // If a was left as SOMETHING_ELSE, b is still classified here and may report its own type
        // error before the combined check below returns UNKNOWN.
        if(bValue instanceof NumberValue) {
            b = IAmA.I_AM_A_NUMBER;
        } else if(bValue instanceof StringValue) {
            b = IAmA.I_AM_A_STRING;
        } else if(bValue instanceof CharacterValue) {
            b = IAmA.I_AM_A_CHAR;
        } else if(bValue instanceof UnknownValue) {
            return UnknownValue.UNKNOWN;
        } else if(bValue instanceof PrimitiveDataValue) {
            OpsUtils.addTypeError(mCompilerContext, "+", mErrorInfo, bValue);
            return UnknownValue.UNKNOWN;
        }

        // At least one operand is neither recognised nor primitive data, so folding gives up
        // without reporting anything.
        if(a == IAmA.I_AM_SOMETHING_ELSE || b == IAmA.I_AM_SOMETHING_ELSE) {
            return UnknownValue.UNKNOWN;
        }

        switch(a) {
            case I_AM_A_NUMBER: {
                switch(b) {
                    case I_AM_A_NUMBER:
                        return addNumber((NumberValue) aValue, (NumberValue) bValue);
                    case I_AM_A_STRING:
                        return addString((PrimitiveDataValue<?>)aValue, (PrimitiveDataValue<?>) bValue);
                    case I_AM_A_CHAR: {
                        // Only integral offsets are accepted: an Integer always, and a Long only
                        // when the device allows it. Float and Double report a type error naming
                        // both operands. The character is passed first, so 1 + 'a' and 'a' + 1
                        // both yield 'b'.
                        Number i = ((NumberValue)aValue).getValue();
                        if (i instanceof Integer || (mHasLongCharAddition && i instanceof Long)) {
                            return addCharacter((CharacterValue)bValue, (NumberValue)aValue);
                        } else {
                            OpsUtils.addTypeError(mCompilerContext, "+", mErrorInfo, aValue, bValue);
                            return UnknownValue.UNKNOWN;
                        }
                    }
                    default:
                        return UnknownValue.UNKNOWN;
                }
            }

            case I_AM_A_STRING: {
                switch(b) {
                    case I_AM_A_NUMBER:
                    case I_AM_A_STRING:
                    case I_AM_A_CHAR:
                        // A string on the left concatenates the text of whatever is on the right,
                        // e.g. "x" + 2 gives "x2".
                        return addString((PrimitiveDataValue<?>)aValue, (PrimitiveDataValue<?>) bValue);
                    default:
                        return UnknownValue.UNKNOWN;
                }
            }

            case I_AM_A_CHAR: {
                switch(b) {
                    case I_AM_A_NUMBER: {
                        Number i = ((NumberValue)bValue).getValue();
                        // Mirrors the number-plus-char branch with the operands swapped; both call
                        // sites hand addCharacter the character first.
                        if (i instanceof Integer || (mHasLongCharAddition && i instanceof Long)) {
                            return addCharacter((CharacterValue)aValue, (NumberValue)bValue);
                        } else {
                            OpsUtils.addTypeError(mCompilerContext, "+", mErrorInfo, aValue, bValue);
                            return UnknownValue.UNKNOWN;
                        }
                    }
                    case I_AM_A_STRING:
                    case I_AM_A_CHAR:
                        // Two characters are concatenated as text rather than summed, so 'a' + 'b'
                        // gives the string "ab"; char plus string works the same way.
                        return addString((PrimitiveDataValue<?>)aValue, (PrimitiveDataValue<?>) bValue);
                    default:
                        return UnknownValue.UNKNOWN;
                }
            }

            default:
                return UnknownValue.UNKNOWN;
        }
    }

    /**
     * An unknown operand on either side wins before type checking, so it never produces a type
     * error. A type error is reported only when both operands are primitive data; any other
     * non-number pairing is dropped silently as UNKNOWN.
     */
    public PrimitiveValue subtract(PrimitiveValue a, PrimitiveValue b) {
        if((a instanceof UnknownValue) || (b instanceof UnknownValue)) {
            return UnknownValue.UNKNOWN;
        }

        if( !(a instanceof NumberValue) ||
                !(b instanceof NumberValue) ) {
            if(a instanceof PrimitiveDataValue &&
                    b instanceof PrimitiveDataValue) {
                OpsUtils.addTypeError(mCompilerContext,
                        "-", mErrorInfo, a, b);
            }

            return UnknownValue.UNKNOWN;
        }

        return subtract((NumberValue) a, (NumberValue) b);
    }

    /**
     * Same screening as subtract, with "*" named in the error.
     */
    public PrimitiveValue multiply(PrimitiveValue a, PrimitiveValue b) {
        if((a instanceof UnknownValue) || (b instanceof UnknownValue)) {
            return UnknownValue.UNKNOWN;
        }

        if( !(a instanceof NumberValue) ||
                !(b instanceof NumberValue) ) {
            if(a instanceof PrimitiveDataValue &&
                    b instanceof PrimitiveDataValue) {
                OpsUtils.addTypeError(mCompilerContext,
                        "*", mErrorInfo, a, b);
            }

            return UnknownValue.UNKNOWN;
        }

        return multiply((NumberValue) a, (NumberValue) b);
    }

    /**
     * Screens like subtract, then rejects a zero divisor before folding. Integral divisors are
     * compared as long and floating ones as double, so 0, 0L, 0.0f and -0.0 are all reported.
     * Other Number classes skip the zero test and reach the helper, which throws.
     */
    public PrimitiveValue divide(PrimitiveValue a, PrimitiveValue b) {
        if((a instanceof UnknownValue) || (b instanceof UnknownValue)) {
            return UnknownValue.UNKNOWN;
        }

        if( !(a instanceof NumberValue) ||
                !(b instanceof NumberValue) ) {
            if(a instanceof PrimitiveDataValue &&
                    b instanceof PrimitiveDataValue) {
                OpsUtils.addTypeError(mCompilerContext,
                        "/", mErrorInfo, a, b);
            }

            return UnknownValue.UNKNOWN;
        }

        // b is known to be a NumberValue here, so its boxed class decides which zero test applies.
        Number n = ((NumberValue)b).getValue();

        if (n instanceof Integer || n instanceof Long) {
            if (n.longValue() == 0) {
                mCompilerContext.addError(mErrorInfo, "Cannot divide by zero.");
                return UnknownValue.UNKNOWN;
            }
        } else if (n instanceof Float || n instanceof Double) {
            if (n.doubleValue() == 0) {
                mCompilerContext.addError(mErrorInfo, "Cannot divide by zero.");
                return UnknownValue.UNKNOWN;
            }
        }

        return divide((NumberValue) a, (NumberValue) b);
    }

    /**
     * Like divide, but limited to Integer and Long on both sides; a Float or Double operand is
     * reported as a type error for "%". Once both operands are integral, the divisor is checked
     * against zero before folding.
     */
    public PrimitiveValue remainder(PrimitiveValue a, PrimitiveValue b) {
        if(a instanceof UnknownValue ||
                b instanceof UnknownValue) {
            return UnknownValue.UNKNOWN;
        }

        if(!(a instanceof NumberValue) ||
                !(b instanceof NumberValue)) {
            if(a instanceof PrimitiveDataValue &&
                    b instanceof PrimitiveDataValue) {
                OpsUtils.addTypeError(mCompilerContext,
                        "%", mErrorInfo, a, b);
            }

            return UnknownValue.UNKNOWN;
        } else {
            Number n1 = ((NumberValue)a).getValue();
            Number n2 = ((NumberValue)b).getValue();

            // Remainder is only defined for integral operands
            if (!((n1 instanceof Integer || n1 instanceof Long)
                    && (n2 instanceof Integer || n2 instanceof Long))) {
                OpsUtils.addTypeError(mCompilerContext,
                        "%", mErrorInfo, a, b);
                return UnknownValue.UNKNOWN;
            }
        }

        Number n = ((NumberValue)b).getValue();

        // Both operands are known to be integral here, so longValue is exact and this one test
        // covers Integer and Long alike.
        if(n.longValue() == 0) {
            mCompilerContext.addError(mErrorInfo,
                    String.format("Cannot divide by zero", OpsUtils.getTypeName(a)));
            return UnknownValue.UNKNOWN;
        }

        return remainder((NumberValue) a, (NumberValue) b);
    }

    /**
     * Applies Java binary numeric promotion according to the boxed class of each operand. Integer
     * with Integer stays Integer, any Long with an integral operand gives Long, Float with Integer
     * gives Float, and anything with Double gives Double. Integer and Long results wrap on
     * overflow, so Integer.MAX_VALUE - (-1) yields Integer.MIN_VALUE rather than a Long.
     */
    private NumberValue subtract(NumberValue a, NumberValue b) {
        Number aR = a.getValue();
        Number bR = b.getValue();
        Number result = null;

        if(aR instanceof Integer) {
            if (bR instanceof Integer) {
                result = aR.intValue() - bR.intValue();
            } else if (bR instanceof Float) {
                result = aR.intValue() - bR.floatValue();
            } else if (bR instanceof Long) {
                result = aR.intValue() - bR.longValue();
            } else if (bR instanceof Double) {
                result = aR.intValue() - bR.doubleValue();
            } else {
                // Any Number class other than the four handled ones aborts compilation with an
                // exception instead of a diagnostic.
                throw new CompilerException("Cannot process number of type " + bR.getClass().toString());
            }
        } else if(aR instanceof Float) {
            if(bR instanceof Integer) {
                result = aR.floatValue() - bR.intValue();
            } else if(bR instanceof Float) {
                result = aR.floatValue() - bR.floatValue();
            } else if(bR instanceof Long) {
                // Float paired with Long is computed in float arithmetic, with the long converted
                // to float, and only then widened. The result is therefore boxed as Double but
                // carries float precision: 2.5f - 1L gives Double 1.5.
                result = (double) (aR.floatValue() - bR.longValue());
            } else if(bR instanceof Double) {
                result = aR.floatValue() - bR.doubleValue();
            } else {
                throw new CompilerException("Cannot process number of type " + bR.getClass().toString());
            }
        } else if(aR instanceof Long) {
            if(bR instanceof Integer) {
                result = aR.longValue() - bR.intValue();
            } else if(bR instanceof Float) {
                // Same Long/Float rule with the operands reversed: the subtraction happens in
                // float, then the value is boxed as Double.
                result = (double) (aR.longValue() - bR.floatValue());
            } else if(bR instanceof Long) {
                result = aR.longValue() - bR.longValue();
            } else if(bR instanceof Double) {
                result = aR.longValue() - bR.doubleValue();
            } else {
                throw new CompilerException("Cannot process number of type " + bR.getClass().toString());
            }
        } else if(aR instanceof Double) {
            if(bR instanceof Integer) {
                result = aR.doubleValue() - bR.intValue();
            } else if(bR instanceof Float) {
                result = aR.doubleValue() - bR.floatValue();
            } else if(bR instanceof Long) {
                result = aR.doubleValue() - bR.longValue();
            } else if(bR instanceof Double) {
                result = aR.doubleValue() - bR.doubleValue();
            } else {
                throw new CompilerException("Cannot process number of type " + bR.getClass().toString());
            }
        } else {
            throw new CompilerException("Cannot process number of type " + aR.getClass().toString());
        }

        return new NumberValue(result);
    }

    /**
     * Uses the same promotion table as subtract. Integral products wrap without notice, so 65536 *
     * 65536 as two Integers gives 0.
     */
    private NumberValue multiply(NumberValue a, NumberValue b) {
        Number aR = a.getValue();
        Number bR = b.getValue();
        Number result = null;

        if(aR instanceof Integer) {
            if (bR instanceof Integer) {
                result = aR.intValue() * bR.intValue();
            } else if (bR instanceof Float) {
                result = aR.intValue() * bR.floatValue();
            } else if (bR instanceof Long) {
                result = aR.intValue() * bR.longValue();
            } else if (bR instanceof Double) {
                result = aR.intValue() * bR.doubleValue();
            } else {
                throw new CompilerException("Cannot process number of type " + bR.getClass().toString());
            }
        } else if(aR instanceof Float) {
            if(bR instanceof Integer) {
                result = aR.floatValue() * bR.intValue();
            } else if(bR instanceof Float) {
                result = aR.floatValue() * bR.floatValue();
            } else if(bR instanceof Long) {
                // Long and Float multiply in float precision before being widened to Double, e.g.
                // 3L * 0.5f gives Double 1.5.
                result = (double) (aR.floatValue() * bR.longValue());
            } else if(bR instanceof Double) {
                result = aR.floatValue() * bR.doubleValue();
            } else {
                throw new CompilerException("Cannot process number of type " + bR.getClass().toString());
            }
        } else if(aR instanceof Long) {
            if(bR instanceof Integer) {
                result = aR.longValue() * bR.intValue();
            } else if(bR instanceof Float) {
                result = (double) (aR.longValue() * bR.floatValue());
            } else if(bR instanceof Long) {
                result = aR.longValue() * bR.longValue();
            } else if(bR instanceof Double) {
                result = aR.longValue() * bR.doubleValue();
            } else {
                throw new CompilerException("Cannot process number of type " + bR.getClass().toString());
            }
        } else if(aR instanceof Double) {
            if(bR instanceof Integer) {
                result = aR.doubleValue() * bR.intValue();
            } else if(bR instanceof Float) {
                result = aR.doubleValue() * bR.floatValue();
            } else if(bR instanceof Long) {
                result = aR.doubleValue() * bR.longValue();
            } else if(bR instanceof Double) {
                result = aR.doubleValue() * bR.doubleValue();
            } else {
                throw new CompilerException("Cannot process number of type " + bR.getClass().toString());
            }
        } else {
            throw new CompilerException("Cannot process number of type " + aR.getClass().toString());
        }

        return new NumberValue(result);
    }

    /**
     * Integral division truncates toward zero, so 7 / 2 gives Integer 3 and -7 / 2 gives -3, while
     * 7 / 2.0 gives Double 3.5. A floating divisor of zero would give infinity or NaN here, but
     * the public divide reports and rejects such divisors before this method is reached.
     */
    private PrimitiveValue divide(NumberValue a, NumberValue b) {
        Number aR = a.getValue();
        Number bR = b.getValue();
        Number result = null;

        // Repeats the integral zero test so that the int and long divisions below cannot throw
        // ArithmeticException; this path returns UNKNOWN without recording an error.
        if ((bR instanceof Integer || bR instanceof Long) && bR.longValue() == 0) {
            return UnknownValue.UNKNOWN;
        } else if (aR instanceof Integer) {
            if (bR instanceof Integer) {
                result = aR.intValue() / bR.intValue();
            } else if (bR instanceof Float) {
                result = aR.intValue() / bR.floatValue();
            } else if (bR instanceof Long) {
                result = aR.intValue() / bR.longValue();
            } else if (bR instanceof Double) {
                result = aR.intValue() / bR.doubleValue();
            } else {
                throw new CompilerException("Cannot process number of type " + bR.getClass().toString());
            }
        } else if (aR instanceof Float) {
            if (bR instanceof Integer) {
                result = aR.floatValue() / bR.intValue();
            } else if (bR instanceof Float) {
                result = aR.floatValue() / bR.floatValue();
            } else if (bR instanceof Long) {
                // Float divided by Long is computed in float and boxed as Double, matching the
                // other operators.
                result = (double) (aR.floatValue() / bR.longValue());
            } else if (bR instanceof Double) {
                result = aR.floatValue() / bR.doubleValue();
            } else {
                throw new CompilerException("Cannot process number of type " + bR.getClass().toString());
            }
        } else if (aR instanceof Long) {
            if (bR instanceof Integer) {
                result = aR.longValue() / bR.intValue();
            } else if (bR instanceof Float) {
                result = (double) (aR.longValue() / bR.floatValue());
            } else if (bR instanceof Long) {
                result = aR.longValue() / bR.longValue();
            } else if (bR instanceof Double) {
                result = aR.longValue() / bR.doubleValue();
            } else {
                throw new CompilerException("Cannot process number of type " + bR.getClass().toString());
            }
        } else if (aR instanceof Double) {
            if (bR instanceof Integer) {
                result = aR.doubleValue() / bR.intValue();
            } else if (bR instanceof Float) {
                result = aR.doubleValue() / bR.floatValue();
            } else if (bR instanceof Long) {
                result = aR.doubleValue() / bR.longValue();
            } else if (bR instanceof Double) {
                result = aR.doubleValue() / bR.doubleValue();
            } else {
                throw new CompilerException("Cannot process number of type " + bR.getClass().toString());
            }
        } else {
            throw new CompilerException("Cannot process number of type " + aR.getClass().toString());
        }
        return new NumberValue(result);
    }

    /**
     * Handles only Integer and Long operands, matching the checks in the public remainder. The
     * sign follows the dividend: -7 % 3 gives -1 and 7 % -3 gives 1. Mixing Integer and Long
     * yields a Long.
     */
    private NumberValue remainder(NumberValue a, NumberValue b) {
        Number aR = a.getValue();
        Number bR = b.getValue();
        Number result = null;

        if (aR instanceof Integer) {
            if (bR instanceof Integer) {
                result = aR.intValue() % bR.intValue();
            } else if (bR instanceof Long) {
                result = aR.intValue() % bR.longValue();
            } else {
                throw new CompilerException("Cannot process number of type " + bR.getClass().toString());
            }
        } else if (aR instanceof Long) {
            if (bR instanceof Integer) {
                result = aR.longValue() % bR.intValue();
            } else if (bR instanceof Long) {
                result = aR.longValue() % bR.longValue();
            } else {
                throw new CompilerException("Cannot process number of type " + bR.getClass().toString());
            }
        } else {
            throw new CompilerException("Cannot process number of type " + aR.getClass().toString());
        }
        return new NumberValue(result);
    }

    /**
     * Numeric branch of add, using the same promotion table as subtract: 1 + 2L gives Long 3, 1 +
     * 0.5f gives Float 1.5, and Integer sums wrap on overflow.
     */
    private NumberValue addNumber(NumberValue a, NumberValue b) {
        Number aR = a.getValue();
        Number bR = b.getValue();
        Number result = null;

        if(aR instanceof Integer) {
            if (bR instanceof Integer) {
                result = aR.intValue() + bR.intValue();
            } else if (bR instanceof Float) {
                result = aR.intValue() + bR.floatValue();
            } else if (bR instanceof Long) {
                result = aR.intValue() + bR.longValue();
            } else if (bR instanceof Double) {
                result = aR.intValue() + bR.doubleValue();
            } else {
                throw new CompilerException("Cannot process number of type " + bR.getClass().toString());
            }
        } else if(aR instanceof Float) {
            if(bR instanceof Integer) {
                result = aR.floatValue() + bR.intValue();
            } else if(bR instanceof Float) {
                result = aR.floatValue() + bR.floatValue();
            } else if(bR instanceof Long) {
                // Float plus Long is summed in float and boxed as Double, e.g. 0.5f + 2L gives
                // Double 2.5.
                result = (double) (aR.floatValue() + bR.longValue());
            } else if(bR instanceof Double) {
                result = aR.floatValue() + bR.doubleValue();
            } else {
                throw new CompilerException("Cannot process number of type " + bR.getClass().toString());
            }
        } else if(aR instanceof Long) {
            if(bR instanceof Integer) {
                result = aR.longValue() + bR.intValue();
            } else if(bR instanceof Float) {
                result = (double) (aR.longValue() + bR.floatValue());
            } else if(bR instanceof Long) {
                result = aR.longValue() + bR.longValue();
            } else if(bR instanceof Double) {
                result = aR.longValue() + bR.doubleValue();
            } else {
                throw new CompilerException("Cannot process number of type " + bR.getClass().toString());
            }
        } else if(aR instanceof Double) {
            if(bR instanceof Integer) {
                result = aR.doubleValue() + bR.intValue();
            } else if(bR instanceof Float) {
                result = aR.doubleValue() + bR.floatValue();
            } else if(bR instanceof Long) {
                result = aR.doubleValue() + bR.longValue();
            } else if(bR instanceof Double) {
                result = aR.doubleValue() + bR.doubleValue();
            } else {
                throw new CompilerException("Cannot process number of type " + bR.getClass().toString());
            }
        } else {
            throw new CompilerException("Cannot process number of type " + aR.getClass().toString());
        }

        return new NumberValue(result);
    }

    /**
     * Concatenates the string form of both values, so each operand's own text decides how numbers
     * and characters appear. The result is measured as a quoted string literal. Past the size
     * limit the fold is abandoned as UNKNOWN with no diagnostic. If the diagnostics flag
     * truncation by a null terminator, a warning is recorded, but the full concatenated string is
     * still returned.
     */
    private PrimitiveValue addString(PrimitiveDataValue<?> a, PrimitiveDataValue<?> b) {
        StringBuilder result = new StringBuilder();
        result.append(a.getValue());
        result.append(b.getValue());

        String s = result.toString();
        Stringdef.StringDiagnostics diag = Stringdef.generateStringDiagnostics("\"" + s + "\"");

        if(diag.exceedsSizeLimit()) {
            return UnknownValue.UNKNOWN;
        } else if(diag.truncatedByNullTerminator()) {
            mCompilerContext.addWarning(mErrorInfo,"String truncated by null character.");
        }

        StringValue val = new StringValue(s);
        return val;
    }

    /**
     * Offsets the character's code by an integral amount and narrows back to char, keeping the low
     * 16 bits. For example, 'a' (97) + 1 gives 'b', and a char of 0 plus -1 wraps to 65535. Both
     * callers check beforehand that the number is an Integer or a Long.
     */
    private static CharacterValue addCharacter(CharacterValue aValue, NumberValue bValue) {
        Character character = aValue.getValue();
        Number number = bValue.getValue();

        if (number instanceof Integer){
            return new CharacterValue((char) (character + number.intValue()));
        } else if (number instanceof Long) {
            return new CharacterValue((char) (character + number.longValue()));
        }

        return null;
    }
}
