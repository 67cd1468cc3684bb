package com.garmin.monkeybrains.compiler2.optimizer.evaluator.ops;

import com.garmin.connectiq.common.devices.Device;
import com.garmin.monkeybrains.compiler2.CompilerContext;
import com.garmin.monkeybrains.compiler2.CompilerException;
import com.garmin.monkeybrains.compiler2.ir.meta.FileInfo;
import com.garmin.monkeybrains.compiler2.ir.values.BooleanValue;
import com.garmin.monkeybrains.compiler2.ir.values.CharacterValue;
import com.garmin.monkeybrains.compiler2.ir.values.NullValue;
import com.garmin.monkeybrains.compiler2.ir.values.NumberValue;
import com.garmin.monkeybrains.compiler2.ir.values.PrimitiveValue;
import com.garmin.monkeybrains.compiler2.ir.values.StringValue;
import com.garmin.monkeybrains.compiler2.ir.values.SymbolValue;
import com.garmin.monkeybrains.compiler2.optimizer.evaluator.values.UnknownValue;

/**
 * Methods for comparison operators, can only be called when values
 * and operator are known at compile time.
 */
public class ComparisonOps {

  /**
   * Shared results returned by paths that need no computed value. Other paths build a new
   * BooleanValue.
   */
  private static final BooleanValue TRUE = new BooleanValue(Boolean.TRUE);
  private static final BooleanValue FALSE = new BooleanValue(Boolean.FALSE);

  private final CompilerContext mCompilerContext;
  /** Record used if errors generated. */
  private final FileInfo mErrorInfo;

  /** Set to true or false depending on device supports character == float,
   * character < float etc.
   */
  private final boolean mHasFloatCharEquals;

  /**
   * The context supplies the device and part number that set the float/char flag, and is also
   * where type errors are reported. errorRecord is the location attached to those errors.
   */
  public ComparisonOps(CompilerContext context, FileInfo errorRecord) {
    mCompilerContext = context;
    mErrorInfo = errorRecord;
    Device device = context.getDevice();
    String partNumber = context.getPartNumber();
    // A missing device is treated as supporting float/char equality, so comparisons are folded
    // rather than left for runtime.
    if (device == null || device.getConnectIQVersion(partNumber).hasFloatCharEqualsSupport()){
      mHasFloatCharEquals = true;
    } else {
      mHasFloatCharEquals = false;
    }
  }

  /**
   * Tests for equality.
   *
   * @param left Left operand.
   * @param right Right operand.
   *
   * @return Boolean value if known at compile time, or UnknownValue if not.
   */
  public PrimitiveValue equals(PrimitiveValue left, PrimitiveValue right) {
    // If either operand is unknown abort we can't do anything.
    if((left instanceof UnknownValue) || (right instanceof UnknownValue)) {
      return UnknownValue.UNKNOWN;
    }

    // Booleans are tested before every other kind, so a boolean against anything else, null
    // included, is FALSE without reaching the null rules below.
    if((left instanceof BooleanValue) || (right instanceof BooleanValue)) {
      if((left instanceof BooleanValue) && (right instanceof BooleanValue)) {
        return new BooleanValue(((BooleanValue)left).getValue().equals(((BooleanValue)right).getValue()));
      } else {
        return FALSE;
      }
    }

    // Character can be converted to Number, but the opposite
    // is not true, so test for CharacterValue category first.
    if((left instanceof CharacterValue) || (right instanceof CharacterValue)) {
      Character leftValue = null, rightValue = null;

      if(left instanceof CharacterValue) {
        leftValue = ((CharacterValue)left).getValue();
      } else if(left instanceof NumberValue) {
        Number n = ((NumberValue)left).getValue();
        // Only Integer values convert to a character unconditionally. When the device lacks
        // float/char equality, every other number kind returns UNKNOWN here, Long included, so the
        // comparison is left for runtime.
        if(n instanceof Integer) {
          leftValue = (char)(n.intValue());
        } else if(!mHasFloatCharEquals) {
          return UnknownValue.UNKNOWN; // Floats and doubles fall through, transparent to runtime
        } else if(n instanceof Float) {
          // A Float converts only if it is a whole value. For example, 65.0f becomes 'A' and stays
          // set, but 65.5f truncates to 'A', fails the check below and ends up null, so the result
          // is FALSE.
          float fvalue = n.floatValue();
          leftValue = (char)fvalue;
          if(fvalue != leftValue) {
            leftValue = null;  // If there was a loss of precision, set back to null
          }
        } else if(n instanceof Long) {
          leftValue = (char)(n.longValue());
        } else if(n instanceof Double) {
          double fvalue = n.doubleValue();
          leftValue = (char)fvalue;
          if(fvalue != leftValue) {
            leftValue = null;  // If there was a loss of precision, set back to null
          }
        }
      }

      if(right instanceof CharacterValue) {
        rightValue = ((CharacterValue)right).getValue();
      } else if(right instanceof NumberValue) {
        Number n = ((NumberValue)right).getValue();
        if(n instanceof Integer) {
          // A whole Integer converts by a char cast. For example, 65 becomes 'A' and compares
          // equal to it.
          rightValue = (char)(n.intValue());
        } else if(!mHasFloatCharEquals) {
          // Floats and doubles fall through, transparent to runtime
          return UnknownValue.UNKNOWN;
        } else if(n instanceof Float) {
          float fvalue = n.floatValue();
          rightValue = (char)fvalue;
          if(fvalue != rightValue) {
            rightValue = null;
          }
        } else if(n instanceof Long) {
          rightValue = (char)(n.longValue());
        } else if(n instanceof Double) {
          // A Double converts only if it is a whole value. A fractional value truncates, fails the
          // check below, and leaves rightValue null, which makes the result FALSE.
          double fvalue = n.doubleValue();
          rightValue = (char)fvalue;
          if(fvalue != rightValue) {
            rightValue = null;
          }
        }
      }

      // A null side means that operand was a fractional Float or Double, or not a character or
      // number at all, such as a string or null. Any of these makes the equality FALSE rather than
      // UNKNOWN.
      if((leftValue != null) && (rightValue != null)) {
        return new BooleanValue(leftValue.equals(rightValue));  // Valid comparison
      } else {
        return FALSE;
      }
    }

    // Symbols are equal when their names are equal. A symbol against any non-symbol is FALSE.
    if((left instanceof SymbolValue) || (right instanceof SymbolValue)) {
      if((left instanceof SymbolValue) && (right instanceof SymbolValue)) {
        return new BooleanValue(((SymbolValue)left).getName().equals(((SymbolValue)right).getName()));
      } else {
        return FALSE;  // One of the values is not symbol, so this condition will always be false
      }
    }

    // Two nulls are equal. Null against a string or number is FALSE. Null against any other kind
    // gives UNKNOWN, since booleans, characters and symbols were already handled above.
    if((left instanceof NullValue) || (right instanceof NullValue)) {
      if((left instanceof NullValue) && (right instanceof NullValue)) {
        return TRUE;
      } else if((left instanceof StringValue) || (left instanceof NumberValue)) {
        return FALSE;
      } else if((right instanceof StringValue) || (right instanceof NumberValue)) {
        return FALSE;
      } else {
        return UnknownValue.UNKNOWN;
      }
    }

    // Mixed numeric kinds are resolved by the private overload. That overload throws for Number
    // subclasses other than Integer, Float, Long and Double.
    if((left instanceof NumberValue) && (right instanceof NumberValue)) {
      return equals((NumberValue)left, (NumberValue)right);
    }

    // Pairs not matched by any branch above fold to FALSE.
    return FALSE;
  }

  /**
   * Test for non-equality.
   *
   * @param left Left operand.
   * @param right Right operand.
   *
   * @return Boolean value if known at compile time, or UnknownValue if not.
   */
  public PrimitiveValue notEquals(PrimitiveValue left, PrimitiveValue right) {
    // UNKNOWN passes through unchanged. Only a known BooleanValue is negated, so an unfolded
    // equality never becomes a folded inequality.
    PrimitiveValue result = equals(left, right);
    if(result instanceof BooleanValue) {
      Boolean val = ((BooleanValue)result).getValue();
      return val ? FALSE : TRUE;
    } else {
      return result;
    }
  }

  /**
   * Test for less than.
   *
   * @param left Left operand.
   * @param right Right operand.
   *
   * @return Boolean value if known at compile time, or UnknownValue if not.
   * Argument values that do not support this operator will result in a
   * type error with UnknownValue being returned from this function.
   */
  public PrimitiveValue lessThan(PrimitiveValue left, PrimitiveValue right) {

    // The original operands are kept separately because the type errors below report left and
    // right as written, not the numbers characters are converted to.
    PrimitiveValue arg1 = left;
    PrimitiveValue arg2 = right;

    // If either operand is unknown abort we can't do anything.
    if((arg1 instanceof UnknownValue) || (arg2 instanceof UnknownValue)) {
      return UnknownValue.UNKNOWN;
    }

    // Character can be converted to Number
    if(arg1 instanceof CharacterValue) {
      Character ch = ((CharacterValue)arg1).getValue();
      // The int cast takes the character's code point, so the numeric comparison orders characters
      // by their UTF-16 value.
      arg1 = new NumberValue((int) ch.charValue());
      if(arg2 instanceof NumberValue) {
        NumberValue num = (NumberValue)arg2;
        if(!(num.getValue() instanceof Integer)) {
          OpsUtils.addTypeError(mCompilerContext, "<", mErrorInfo, left, right);
          return UnknownValue.UNKNOWN;  // Character < Float is not allowed
        }
      } else if(!(arg2 instanceof CharacterValue)) {
        OpsUtils.addTypeError(mCompilerContext, "<", mErrorInfo, left, right);
        return UnknownValue.UNKNOWN;  // Character < string is not allowed
      }
    }
    // When both operands were characters, arg1 is already an Integer NumberValue at this point, so
    // the check below passes and no error is raised.
    if(arg2 instanceof CharacterValue) {
      Character ch = ((CharacterValue)arg2).getValue();
      arg2 = new NumberValue((int) ch.charValue());
      if(arg1 instanceof NumberValue) {
        NumberValue num = (NumberValue)arg1;
        if(!(num.getValue() instanceof Integer)) {
          OpsUtils.addTypeError(mCompilerContext, "<", mErrorInfo, left, right);
          return UnknownValue.UNKNOWN;  // Character < Float is not allowed
        }
      } else if(!(arg1 instanceof CharacterValue)) {
        OpsUtils.addTypeError(mCompilerContext, "<", mErrorInfo, left, right);
        return UnknownValue.UNKNOWN;  // Character < string is not allowed
      }
    }

    // Booleans, strings, nulls, symbols and any other kind reach the type error below. Ordering
    // comparisons are folded only for numbers and characters.
    if((arg1 instanceof NumberValue) && (arg2 instanceof NumberValue)) {
      return lessThan((NumberValue)arg1, (NumberValue)arg2);
    }

    // Errors are recorded against the operands as written, so a character shows as a character in
    // the message.
    OpsUtils.addTypeError(mCompilerContext, "<", mErrorInfo, left, right);
    return UnknownValue.UNKNOWN;
  }

  /**
   * Test for less than or equals.
   *
   * @param left Left operand.
   * @param right Right operand.
   *
   * @return Boolean value if known at compile time, or UnknownValue if not.
   */
  public PrimitiveValue lessThanEquals(PrimitiveValue left, PrimitiveValue right) {
    // Same character conversion and type error rules as lessThan, with errors reported under "<=".
    PrimitiveValue arg1 = left;
    PrimitiveValue arg2 = right;

    // If either operand is unknown abort we can't do anything.
    if((arg1 instanceof UnknownValue) || (arg2 instanceof UnknownValue)) {
      return UnknownValue.UNKNOWN;
    }

    // Character can be converted to Number
    if(arg1 instanceof CharacterValue) {
      Character ch = ((CharacterValue)arg1).getValue();
      arg1 = new NumberValue((int) ch.charValue());
      if(arg2 instanceof NumberValue) {
        NumberValue num = (NumberValue)arg2;
        if(!(num.getValue() instanceof Integer)) {
          OpsUtils.addTypeError(mCompilerContext, "<=", mErrorInfo, left, right);
          return UnknownValue.UNKNOWN;  // Character <= Float is not allowed
        }
      } else if(!(arg2 instanceof CharacterValue)) {
        OpsUtils.addTypeError(mCompilerContext, "<=", mErrorInfo, left, right);
        return UnknownValue.UNKNOWN;  // Character <= string is not allowed
      }
    }
    if(arg2 instanceof CharacterValue) {
      Character ch = ((CharacterValue)arg2).getValue();
      arg2 = new NumberValue((int) ch.charValue());
      if(arg1 instanceof NumberValue) {
        NumberValue num = (NumberValue)arg1;
        if(!(num.getValue() instanceof Integer)) {
          OpsUtils.addTypeError(mCompilerContext, "<=", mErrorInfo, left, right);
          return UnknownValue.UNKNOWN;  // Character <= Float is not allowed
        }
      } else if(!(arg1 instanceof CharacterValue)) {
        OpsUtils.addTypeError(mCompilerContext, "<=", mErrorInfo, left, right);
        return UnknownValue.UNKNOWN;  // Character <= string is not allowed
      }
    }

    if((arg1 instanceof NumberValue) && (arg2 instanceof NumberValue)) {
      return lessThanEquals((NumberValue)arg1, (NumberValue)arg2);
    }

    OpsUtils.addTypeError(mCompilerContext, "<=", mErrorInfo, left, right);
    return UnknownValue.UNKNOWN;
  }

  /**
   * Test for greater than.
   *
   * @param left Left operand.
   * @param right Right operand.
   *
   * @return Boolean value if known at compile time, or UnknownValue if not.
   */
  public PrimitiveValue greaterThan(PrimitiveValue left, PrimitiveValue right) {
    // Same character conversion and type error rules as lessThan, with errors reported under ">".
    PrimitiveValue arg1 = left;
    PrimitiveValue arg2 = right;

    // If either operand is unknown abort we can't do anything.
    if((arg1 instanceof UnknownValue) || (arg2 instanceof UnknownValue)) {
      return UnknownValue.UNKNOWN;
    }

    // Character can be converted to Number
    if(arg1 instanceof CharacterValue) {
      Character ch = ((CharacterValue)arg1).getValue();
      arg1 = new NumberValue((int) ch.charValue());
      if(arg2 instanceof NumberValue) {
        NumberValue num = (NumberValue)arg2;
        if(!(num.getValue() instanceof Integer)) {
          OpsUtils.addTypeError(mCompilerContext, ">", mErrorInfo, left, right);
          return UnknownValue.UNKNOWN;  // Character > Float is not allowed
        }
      } else if(!(arg2 instanceof CharacterValue)) {
        OpsUtils.addTypeError(mCompilerContext, ">", mErrorInfo, left, right);
        return UnknownValue.UNKNOWN;  // Character > string is not allowed
      }
    }
    if(arg2 instanceof CharacterValue) {
      Character ch = ((CharacterValue)arg2).getValue();
      arg2 = new NumberValue((int) ch.charValue());
      if(arg1 instanceof NumberValue) {
        NumberValue num = (NumberValue)arg1;
        if(!(num.getValue() instanceof Integer)) {
          OpsUtils.addTypeError(mCompilerContext, ">", mErrorInfo, left, right);
          return UnknownValue.UNKNOWN;  // Character > Float is not allowed
        }
      } else if(!(arg1 instanceof CharacterValue)) {
        OpsUtils.addTypeError(mCompilerContext, ">", mErrorInfo, left, right);
        return UnknownValue.UNKNOWN;  // Character > string is not allowed
      }
    }

    if((arg1 instanceof NumberValue) && (arg2 instanceof NumberValue)) {
      return greaterThan((NumberValue)arg1, (NumberValue)arg2);
    }

    OpsUtils.addTypeError(mCompilerContext, ">", mErrorInfo, left, right);
    return UnknownValue.UNKNOWN;
  }

  /**
   * Test for greater than or equals.
   *
   * @param left Left operand.
   * @param right Right operand.
   * @return Boolean or UnknownValue if argument values do not result in a fixed Boolean.
   */
  public PrimitiveValue greaterThanEquals(PrimitiveValue left, PrimitiveValue right) {
    // Same character conversion and type error rules as lessThan, with errors reported under ">=".
    PrimitiveValue arg1 = left;
    PrimitiveValue arg2 = right;

    // If either operand is unknown abort we can't do anything.
    if((arg1 instanceof UnknownValue) || (arg2 instanceof UnknownValue)) {
      return UnknownValue.UNKNOWN;
    }

    // Character can be converted to Number
    if(arg1 instanceof CharacterValue) {
      Character ch = ((CharacterValue)arg1).getValue();
      arg1 = new NumberValue((int) ch.charValue());
      if(arg2 instanceof NumberValue) {
        NumberValue num = (NumberValue)arg2;
        if(!(num.getValue() instanceof Integer)) {
          OpsUtils.addTypeError(mCompilerContext, ">=", mErrorInfo, left, right);
          return UnknownValue.UNKNOWN;  // Character >= Float is not allowed
        }
      } else if(!(arg2 instanceof CharacterValue)) {
        OpsUtils.addTypeError(mCompilerContext, ">=", mErrorInfo, left, right);
        return UnknownValue.UNKNOWN;  // Character >= string is not allowed
      }
    }
    if(arg2 instanceof CharacterValue) {
      Character ch = ((CharacterValue)arg2).getValue();
      arg2 = new NumberValue((int) ch.charValue());
      if(arg1 instanceof NumberValue) {
        NumberValue num = (NumberValue)arg1;
        if(!(num.getValue() instanceof Integer)) {
          OpsUtils.addTypeError(mCompilerContext, ">=", mErrorInfo, left, right);
          return UnknownValue.UNKNOWN;  // Character >= Float is not allowed
        }
      } else if(!(arg1 instanceof CharacterValue)) {
        OpsUtils.addTypeError(mCompilerContext, ">=", mErrorInfo, left, right);
        return UnknownValue.UNKNOWN;  // Character >= string is not allowed
      }
    }

    if((arg1 instanceof NumberValue) && (arg2 instanceof NumberValue)) {
      return greaterThanEquals((NumberValue)arg1,(NumberValue)arg2);
    }

    OpsUtils.addTypeError(mCompilerContext, ">=", mErrorInfo, left, right);
    return UnknownValue.UNKNOWN;
  }

  /**
   * Equals for non character numbers.
   *
   * @param left Left operand.
   * @param right Right operand.
   *
   * @return BooleanValue.
   */
  private PrimitiveValue equals(NumberValue left, NumberValue right) {
    // Mixed operands follow Java binary numeric promotion. For example, Integer 16777217 compared
    // with Float 16777216.0f is promoted to float and compares equal. NaN never equals anything,
    // including itself.
    Number aValue = left.getValue();
    Number bValue = right.getValue();
    Boolean result = false;

    // result is assigned on every path that does not return or throw, so its initial value is
    // never returned.
    if(aValue instanceof Integer) {
      if(bValue instanceof Integer) {
        result = (aValue.intValue() == bValue.intValue());
      } else if(bValue instanceof Float) {
        result = (aValue.intValue() == bValue.floatValue());
      } else if(bValue instanceof Long) {
        result = (aValue.intValue() == bValue.longValue());
      } else if(bValue instanceof Double) {
        result = (aValue.intValue() == bValue.doubleValue());
      } else {
        // An unsupported Number subclass is a compiler error rather than UNKNOWN, so folding stops
        // instead of silently guessing.
        throw new CompilerException("Cannot process number of type " +
                                     bValue.getClass().toString());
      }
    } else if(aValue instanceof Float) {
      if(bValue instanceof Integer) {
        result = (aValue.floatValue() == bValue.intValue());
      } else if(bValue instanceof Float) {
        result = (aValue.floatValue() == bValue.floatValue());
      } else if(bValue instanceof Long) {
        // Float paired with Long is gated on the device flag in both orders. Float against Integer
        // or Double, and Long against Double, are always folded.
        if(!mHasFloatCharEquals) {
          return UnknownValue.UNKNOWN; // Floats and doubles fall through, transparent to runtime
        }
        result = (aValue.floatValue() == bValue.longValue());
      } else if(bValue instanceof Double) {
        result = (aValue.floatValue() == bValue.doubleValue());
      } else {
        throw new CompilerException("Cannot process number of type " +
                                     bValue.getClass().toString());
      }
    } else if(aValue instanceof Long) {
      if(bValue instanceof Integer) {
        result = (aValue.longValue() == bValue.intValue());
      } else if(bValue instanceof Float) {
        if(!mHasFloatCharEquals) {
          return UnknownValue.UNKNOWN; // Floats and doubles fall through, transparent to runtime
        }
        result = (aValue.longValue() == bValue.floatValue());
      } else if(bValue instanceof Long) {
        result = (aValue.longValue() == bValue.longValue());
      } else if(bValue instanceof Double) {
        result = (aValue.longValue() == bValue.doubleValue());
      } else {
        throw new CompilerException("Cannot process number of type " +
                                     bValue.getClass().toString());
      }
    } else if(aValue instanceof Double) {
      if(bValue instanceof Integer) {
        result = (aValue.doubleValue() == bValue.intValue());
      } else if(bValue instanceof Float) {
        result = (aValue.doubleValue() == bValue.floatValue());
      } else if(bValue instanceof Long) {
        result = (aValue.doubleValue() == bValue.longValue());
      } else if(bValue instanceof Double) {
        result = (aValue.doubleValue() == bValue.doubleValue());
      } else {
        throw new CompilerException("Cannot process number of type " +
                                     bValue.getClass().toString());
      }
    } else {
      // Not sure what to do other than throw up in this case... will
      // get us to the next exception.
      throw new CompilerException("Cannot process number of type " +
                                   aValue.getClass().toString());
    }
    return new BooleanValue(result);
  }

  /**
   * Less than for numbers.
   *
   * @param left Left operand.
   * @param right Right operand.
   *
   * @return BooleanValue.
   */
  private BooleanValue lessThan(NumberValue left, NumberValue right) {
    // Same promotion rules as the numeric equals. Any comparison involving NaN yields false. No
    // device flag applies here, because characters were already converted and Float against Long
    // is always folded.
    Number aValue = left.getValue();
    Number bValue = right.getValue();
    Boolean result = false;

    if(aValue instanceof Integer) {
      if(bValue instanceof Integer) {
        result = (aValue.intValue() < bValue.intValue());
      } else if(bValue instanceof Float) {
        result = (aValue.intValue() < bValue.floatValue());
      } else if(bValue instanceof Long) {
        result = (aValue.intValue() < bValue.longValue());
      } else if(bValue instanceof Double) {
        result = (aValue.intValue() < bValue.doubleValue());
      } else {
        throw new CompilerException("Cannot process number of type " +
                                     bValue.getClass().toString());
      }
    } else if(aValue instanceof Float) {
      if(bValue instanceof Integer) {
        result = (aValue.floatValue() < bValue.intValue());
      } else if(bValue instanceof Float) {
        result = (aValue.floatValue() < bValue.floatValue());
      } else if(bValue instanceof Long) {
        result = (aValue.floatValue() < bValue.longValue());
      } else if(bValue instanceof Double) {
        result = (aValue.floatValue() < bValue.doubleValue());
      } else {
        throw new CompilerException("Cannot process number of type " +
                                     bValue.getClass().toString());
      }
    } else if(aValue instanceof Long) {
      if(bValue instanceof Integer) {
        result = (aValue.longValue() < bValue.intValue());
      } else if(bValue instanceof Float) {
        result = (aValue.longValue() < bValue.floatValue());
      } else if(bValue instanceof Long) {
        result = (aValue.longValue() < bValue.longValue());
      } else if(bValue instanceof Double) {
        result = (aValue.longValue() < bValue.doubleValue());
      } else {
        throw new CompilerException("Cannot process number of type " +
                                     bValue.getClass().toString());
      }
    } else if(aValue instanceof Double) {
      if(bValue instanceof Integer) {
        result = (aValue.doubleValue() < bValue.intValue());
      } else if(bValue instanceof Float) {
        result = (aValue.doubleValue() < bValue.floatValue());
      } else if(bValue instanceof Long) {
        result = (aValue.doubleValue() < bValue.longValue());
      } else if(bValue instanceof Double) {
        result = (aValue.doubleValue() < bValue.doubleValue());
      } else {
        throw new CompilerException("Cannot process number of type " +
                                     bValue.getClass().toString());
      }
    } else {
      // Not sure what to do other than throw up in this case... will
      // get us to the next exception.
      throw new CompilerException("Cannot process number of type " +
                                   aValue.getClass().toString());
    }
    return new BooleanValue(result);
  }

  /**
   * Less than equals for numbers.
   *
   * @param left Left operand.
   * @param right Right operand.
   *
   * @return BooleanValue.
   */
  private BooleanValue lessThanEquals(NumberValue left, NumberValue right) {
    // Same promotion rules as lessThan. NaN on either side yields false, so this is not always the
    // negation of greaterThan.
    Number aValue = left.getValue();
    Number bValue = right.getValue();
    Boolean result = false;

    if(aValue instanceof Integer) {
      if(bValue instanceof Integer) {
        result = (aValue.intValue() <= bValue.intValue());
      } else if(bValue instanceof Float) {
        result = (aValue.intValue() <= bValue.floatValue());
      } else if(bValue instanceof Long) {
        result = (aValue.intValue() <= bValue.longValue());
      } else if(bValue instanceof Double) {
        result = (aValue.intValue() <= bValue.doubleValue());
      } else {
        throw new CompilerException("Cannot process number of type " +
                                     bValue.getClass().toString());
      }
    } else if(aValue instanceof Float) {
      if(bValue instanceof Integer) {
        result = (aValue.floatValue() <= bValue.intValue());
      } else if(bValue instanceof Float) {
        result = (aValue.floatValue() <= bValue.floatValue());
      } else if(bValue instanceof Long) {
        result = (aValue.floatValue() <= bValue.longValue());
      } else if(bValue instanceof Double) {
        result = (aValue.floatValue() <= bValue.doubleValue());
      } else {
        throw new CompilerException("Cannot process number of type " +
                                     bValue.getClass().toString());
      }
    } else if(aValue instanceof Long) {
      if(bValue instanceof Integer) {
        result = (aValue.longValue() <= bValue.intValue());
      } else if(bValue instanceof Float) {
        result = (aValue.longValue() <= bValue.floatValue());
      } else if(bValue instanceof Long) {
        result = (aValue.longValue() <= bValue.longValue());
      } else if(bValue instanceof Double) {
        result = (aValue.longValue() <= bValue.doubleValue());
      } else {
        throw new CompilerException("Cannot process number of type " +
                                     bValue.getClass().toString());
      }
    } else if(aValue instanceof Double) {
      if(bValue instanceof Integer) {
        result = (aValue.doubleValue() <= bValue.intValue());
      } else if(bValue instanceof Float) {
        result = (aValue.doubleValue() <= bValue.floatValue());
      } else if(bValue instanceof Long) {
        result = (aValue.doubleValue() <= bValue.longValue());
      } else if(bValue instanceof Double) {
        result = (aValue.doubleValue() <= bValue.doubleValue());
      } else {
        throw new CompilerException("Cannot process number of type " +
                                     bValue.getClass().toString());
      }
    } else {
      // Not sure what to do other than throw up in this case... will
      // get us to the next exception.
      throw new CompilerException("Cannot process number of type " +
                                   aValue.getClass().toString());
    }
    return new BooleanValue(result);
  }

  /**
   * Greater than for numbers.
   *
   * @param left Left operand.
   * @param right Right operand.
   *
   * @return BooleanValue.
   */
  private BooleanValue greaterThan(NumberValue left, NumberValue right) {
    // Same promotion rules as lessThan. NaN on either side yields false.
    Number aValue = left.getValue();
    Number bValue = right.getValue();
    Boolean result = false;

    if(aValue instanceof Integer) {
      if(bValue instanceof Integer) {
        result = (aValue.intValue() > bValue.intValue());
      } else if(bValue instanceof Float) {
        result = (aValue.intValue() > bValue.floatValue());
      } else if(bValue instanceof Long) {
        result = (aValue.intValue() > bValue.longValue());
      } else if(bValue instanceof Double) {
        result = (aValue.intValue() > bValue.doubleValue());
      } else {
        throw new CompilerException("Cannot process number of type " +
                                     bValue.getClass().toString());
      }
    } else if(aValue instanceof Float) {
      if(bValue instanceof Integer) {
        result = (aValue.floatValue() > bValue.intValue());
      } else if(bValue instanceof Float) {
        result = (aValue.floatValue() > bValue.floatValue());
      } else if(bValue instanceof Long) {
        result = (aValue.floatValue() > bValue.longValue());
      } else if(bValue instanceof Double) {
        result = (aValue.floatValue() > bValue.doubleValue());
      } else {
        throw new CompilerException("Cannot process number of type " +
                                     bValue.getClass().toString());
      }
    } else if(aValue instanceof Long) {
      if(bValue instanceof Integer) {
        result = (aValue.longValue() > bValue.intValue());
      } else if(bValue instanceof Float) {
        result = (aValue.longValue() > bValue.floatValue());
      } else if(bValue instanceof Long) {
        result = (aValue.longValue() > bValue.longValue());
      } else if(bValue instanceof Double) {
        result = (aValue.longValue() > bValue.doubleValue());
      } else {
        throw new CompilerException("Cannot process number of type " +
                                     bValue.getClass().toString());
      }
    } else if(aValue instanceof Double) {
      if(bValue instanceof Integer) {
        result = (aValue.doubleValue() > bValue.intValue());
      } else if(bValue instanceof Float) {
        result = (aValue.doubleValue() > bValue.floatValue());
      } else if(bValue instanceof Long) {
        result = (aValue.doubleValue() > bValue.longValue());
      } else if(bValue instanceof Double) {
        result = (aValue.doubleValue() > bValue.doubleValue());
      } else {
        throw new CompilerException("Cannot process number of type " +
                                     bValue.getClass().toString());
      }
    } else {
      // Not sure what to do other than throw up in this case... will
      // get us to the next exception.
      throw new CompilerException("Cannot process number of type " +
                                   aValue.getClass().toString());
    }
    return new BooleanValue(result);
  }

  /**
   * Greater than equals for numbers.
   *
   * @param left Left operand.
   * @param right Right operand.
   *
   * @return BooleanValue.
   */
  private BooleanValue greaterThanEquals(NumberValue left, NumberValue right) {
    // Same promotion rules as lessThan. NaN on either side yields false, so this is not always the
    // negation of lessThan.
    Number aValue = left.getValue();
    Number bValue = right.getValue();
    Boolean result = false;

    if(aValue instanceof Integer) {
      if(bValue instanceof Integer) {
        result = (aValue.intValue() >= bValue.intValue());
      } else if(bValue instanceof Float) {
        result = (aValue.intValue() >= bValue.floatValue());
      } else if(bValue instanceof Long) {
        result = (aValue.intValue() >= bValue.longValue());
      } else if(bValue instanceof Double) {
        result = (aValue.intValue() >= bValue.doubleValue());
      } else {
        throw new CompilerException("Cannot process number of type " +
                                     bValue.getClass().toString());
      }
    } else if(aValue instanceof Float) {
      if(bValue instanceof Integer) {
        result = (aValue.floatValue() >= bValue.intValue());
      } else if(bValue instanceof Float) {
        result = (aValue.floatValue() >= bValue.floatValue());
      } else if(bValue instanceof Long) {
        result = (aValue.floatValue() >= bValue.longValue());
      } else if(bValue instanceof Double) {
        result = (aValue.floatValue() >= bValue.doubleValue());
      } else {
        throw new CompilerException("Cannot process number of type " +
                                     bValue.getClass().toString());
      }
    } else if(aValue instanceof Long) {
      if(bValue instanceof Integer) {
        result = (aValue.longValue() >= bValue.intValue());
      } else if(bValue instanceof Float) {
        result = (aValue.longValue() >= bValue.floatValue());
      } else if(bValue instanceof Long) {
        result = (aValue.longValue() >= bValue.longValue());
      } else if(bValue instanceof Double) {
        result = (aValue.longValue() >= bValue.doubleValue());
      } else {
        throw new CompilerException("Cannot process number of type " +
                                     bValue.getClass().toString());
      }
    } else if(aValue instanceof Double) {
      if(bValue instanceof Integer) {
        result = (aValue.doubleValue() >= bValue.intValue());
      } else if(bValue instanceof Float) {
        result = (aValue.doubleValue() >= bValue.floatValue());
      } else if(bValue instanceof Long) {
        result = (aValue.doubleValue() >= bValue.longValue());
      } else if(bValue instanceof Double) {
        result = (aValue.doubleValue() >= bValue.doubleValue());
      } else {
        throw new CompilerException("Cannot process number of type " +
                                     bValue.getClass().toString());
      }
    } else {
      // Not sure what to do other than throw up in this case... will
      // get us to the next exception.
      throw new CompilerException("Cannot process number of type " +
                                   aValue.getClass().toString());
    }
    return new BooleanValue(result);
  }
}
