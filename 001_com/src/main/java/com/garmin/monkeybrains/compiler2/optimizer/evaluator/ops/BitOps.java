/*
 * Computes the results of the bitwise operators &, |, ^, ~, << and >> when their operands are
 * already known primitive values, and returns UnknownValue.UNKNOWN whenever a result cannot be
 * worked out. Each public method first sorts the operands by kind. Integral numbers go to a
 * private NumberValue overload of the same name, which chooses int or long width. Booleans are
 * combined directly for &, | and ^. Other pairs either report a type error or fall through
 * silently. Errors go to the compiler context through OpsUtils, and every error from one instance
 * points at the same position.
 */
package com.garmin.monkeybrains.compiler2.optimizer.evaluator.ops;

import com.garmin.monkeybrains.compiler2.CompilerContext;
import com.garmin.monkeybrains.compiler2.ir.meta.FileInfo;
import com.garmin.monkeybrains.compiler2.ir.values.BooleanValue;
import com.garmin.monkeybrains.compiler2.ir.values.NumberValue;
import com.garmin.monkeybrains.compiler2.ir.values.PrimitiveDataValue;
import com.garmin.monkeybrains.compiler2.ir.values.PrimitiveValue;
import com.garmin.monkeybrains.compiler2.optimizer.evaluator.values.UnknownValue;

public class BitOps {

	/**
	 * Receives the type errors raised by the operator methods; nothing is read back from it here.
	 */
	private final CompilerContext mCompilerContext;
	/**
	 * Source position attached to every error this instance reports, whatever operator raised it.
	 */
	private final FileInfo mErrorInfo;

	public BitOps( CompilerContext context, FileInfo errorInfo ) {
		mCompilerContext = context;
		mErrorInfo = errorInfo;
	}
	
	/**
	 * Folds & for two integral numbers or two booleans. A number held as anything but Integer or
	 * Long, such as a floating value, is reported as a type error and yields UNKNOWN. When either
	 * side is UnknownValue nothing is reported, since that operand's type is not known yet.
	 */
	public PrimitiveValue bitwiseAnd( PrimitiveValue a, PrimitiveValue b ) {
		if ( a instanceof NumberValue && b instanceof NumberValue ) {
			Number aVal = ((NumberValue)a).getValue();
			Number bVal = ((NumberValue)b).getValue();
			if ( !((aVal instanceof Integer) || (aVal instanceof Long)) 
					|| !((bVal instanceof Integer) || (bVal instanceof Long)) ) {
				OpsUtils.addTypeError( mCompilerContext, "&", mErrorInfo, a, b );
			} else {
				// The casts make Java pick the private NumberValue overload; without them this
				// call would resolve to this same method and recurse without end.
				return bitwiseAnd( (NumberValue)a, (NumberValue)b );
			}
		} else if ( a instanceof BooleanValue && b instanceof BooleanValue ) {
			Boolean aVal = ((BooleanValue)a).getValue();
			Boolean bVal = ((BooleanValue)b).getValue();
			// Both operands are already evaluated, so the non-short-circuit & gives the plain
			// boolean AND.
			return new BooleanValue( aVal & bVal );
		} else if ( !(a instanceof UnknownValue) && !(b instanceof UnknownValue) ) {
			if ( a instanceof PrimitiveDataValue && b instanceof PrimitiveDataValue ) {
				OpsUtils.addTypeError( mCompilerContext, "&", mErrorInfo, a, b );
			}
		}
		return UnknownValue.UNKNOWN;
	}

	/**
	 * Same operand checks and fallbacks as bitwiseAnd, applied to |.
	 */
	public PrimitiveValue bitwiseOr( PrimitiveValue a, PrimitiveValue b ) {
		if ( a instanceof NumberValue && b instanceof NumberValue ) {
			Number aVal = ((NumberValue)a).getValue();
			Number bVal = ((NumberValue)b).getValue();
			if ( !((aVal instanceof Integer) || (aVal instanceof Long)) 
					|| !((bVal instanceof Integer) || (bVal instanceof Long)) ) {
				OpsUtils.addTypeError( mCompilerContext, "|", mErrorInfo, a, b );
			} else {
				return bitwiseOr( (NumberValue)a, (NumberValue)b );
			}
		} else if ( a instanceof BooleanValue && b instanceof BooleanValue ) {
			Boolean aVal = ((BooleanValue)a).getValue();
			Boolean bVal = ((BooleanValue)b).getValue();
			return new BooleanValue( aVal | bVal );
		} else if ( !(a instanceof UnknownValue) && !(b instanceof UnknownValue) ) {
			if ( a instanceof PrimitiveDataValue && b instanceof PrimitiveDataValue ) {
				OpsUtils.addTypeError( mCompilerContext, "|", mErrorInfo, a, b );
			}
		}
		return UnknownValue.UNKNOWN;
	}

	/**
	 * Same dispatch as bitwiseAnd for ^; for two booleans this gives true exactly when the values
	 * differ.
	 */
	public PrimitiveValue bitwiseXor( PrimitiveValue a, PrimitiveValue b ) {
		if ( a instanceof NumberValue && b instanceof NumberValue ) {
			Number aVal = ((NumberValue)a).getValue();
			Number bVal = ((NumberValue)b).getValue();
			if ( !((aVal instanceof Integer) || (aVal instanceof Long)) 
					|| !((bVal instanceof Integer) || (bVal instanceof Long)) ) {
				OpsUtils.addTypeError( mCompilerContext, "^", mErrorInfo, a, b );
			} else {
				return bitwiseXor( (NumberValue)a, (NumberValue)b );
			}
		} else if ( a instanceof BooleanValue && b instanceof BooleanValue ) {
				Boolean aVal = ((BooleanValue)a).getValue();
				Boolean bVal = ((BooleanValue)b).getValue();
				return new BooleanValue( aVal ^ bVal );
		} else if ( !(a instanceof UnknownValue) && !(b instanceof UnknownValue) ) {
			if ( a instanceof PrimitiveDataValue && b instanceof PrimitiveDataValue ) {
				OpsUtils.addTypeError( mCompilerContext, "^", mErrorInfo, a, b );
			}
		}
		return UnknownValue.UNKNOWN;
	}
	
	/**
	 * Folds unary ~ and keeps the operand's width: Integer 5 gives -6 as an int, and Long 5 gives
	 * -6 as a long. A NumberValue holding any other Number type falls through to the type error
	 * below.
	 */
	public PrimitiveValue bitwiseNot( PrimitiveValue a ) {
		if ( a instanceof NumberValue ) {
			Number aValue = ((NumberValue)a).getValue();
			if ( aValue instanceof Integer ) {
				return new NumberValue(~aValue.intValue());
			} else if ( aValue instanceof Long ) {
				return new NumberValue(~aValue.longValue());
			}
			OpsUtils.addTypeError( mCompilerContext, "~", mErrorInfo, a );
		} else if ( !(a instanceof UnknownValue) ) {
			if ( a instanceof PrimitiveDataValue ) {
				OpsUtils.addTypeError( mCompilerContext, "~", mErrorInfo, a );
			}
		}
		return UnknownValue.UNKNOWN;
	}
	
	/**
	 * Folds << for integral numbers only. Unlike &, | and ^ there is no boolean case, so two
	 * booleans take the same branch as any other non-number pair.
	 */
	public PrimitiveValue leftShift( PrimitiveValue a, PrimitiveValue b ) {
		if ( a instanceof NumberValue && b instanceof NumberValue ) {
			Number aVal = ((NumberValue)a).getValue();
			Number bVal = ((NumberValue)b).getValue();
			if ( !((aVal instanceof Integer) || (aVal instanceof Long)) 
					|| !((bVal instanceof Integer) || (bVal instanceof Long)) ) {
				OpsUtils.addTypeError( mCompilerContext, "<<", mErrorInfo, a, b );
			} else {
				return leftShift( (NumberValue)a, (NumberValue)b );
			}
		} else if ( !(a instanceof UnknownValue) && !(b instanceof UnknownValue) ) {
			if ( a instanceof PrimitiveDataValue && b instanceof PrimitiveDataValue ) {
				OpsUtils.addTypeError( mCompilerContext, "<<", mErrorInfo, a, b );
			}
		}
		return UnknownValue.UNKNOWN;
	}
	
	/**
	 * Same checks as leftShift, applied to >>.
	 */
	public PrimitiveValue rightShift( PrimitiveValue a, PrimitiveValue b ) {
		if ( a instanceof NumberValue && b instanceof NumberValue ) {
			Number aVal = ((NumberValue)a).getValue();
			Number bVal = ((NumberValue)b).getValue();
			if ( !((aVal instanceof Integer) || (aVal instanceof Long)) 
					|| !((bVal instanceof Integer) || (bVal instanceof Long)) ) {
				OpsUtils.addTypeError( mCompilerContext, ">>", mErrorInfo, a, b );
			} else {
				return rightShift( (NumberValue)a, (NumberValue)b );
			}
		} else if ( !(a instanceof UnknownValue) && !(b instanceof UnknownValue) ) {
			if ( a instanceof PrimitiveDataValue && b instanceof PrimitiveDataValue ) {
				OpsUtils.addTypeError( mCompilerContext, ">>", mErrorInfo, a, b );
			}
		}
		return UnknownValue.UNKNOWN;
	}

	/**
	 * Works in int only when both sides are Integer. If either side is Long, the int side is
	 * widened with sign extension, so Integer -1 & Long 255 gives long 255.
	 */
	private PrimitiveValue bitwiseAnd( NumberValue a, NumberValue b ) {
		Number aValue = a.getValue();
		Number bValue = b.getValue();
		if ( aValue instanceof Integer ) {
			if ( bValue instanceof Integer ) {
				return new NumberValue(aValue.intValue() & bValue.intValue());
			} else if ( bValue instanceof Long ) {
				return new NumberValue(aValue.longValue() & bValue.longValue());
			}
		} else if ( aValue instanceof Long ) {
			if ( bValue instanceof Long || bValue instanceof Integer ) {
				return new NumberValue(aValue.longValue() & bValue.longValue());
			}
		}
		return UnknownValue.UNKNOWN;
	}

	/**
	 * Same width rule as bitwiseAnd. The Long branch does not test bValue and relies on the public
	 * bitwiseOr having accepted only Integer or Long.
	 */
	private PrimitiveValue bitwiseOr( NumberValue a, NumberValue b ) {
		Number aValue = a.getValue();
		Number bValue = b.getValue();
		if ( aValue instanceof Integer ) {
			if ( bValue instanceof Integer ) {
				return new NumberValue(aValue.intValue() | bValue.intValue());
			} else if ( bValue instanceof Long ) {
				return new NumberValue(aValue.longValue() | bValue.longValue());
			}
		} else if ( aValue instanceof Long ) {
			return new NumberValue(aValue.longValue() | bValue.longValue());
		}
		return UnknownValue.UNKNOWN;
	}

	/**
	 * Same width rule as bitwiseAnd; for example, Integer 6 ^ Long 3 widens to long and gives 5.
	 */
	private PrimitiveValue bitwiseXor( NumberValue a, NumberValue b ) {
		Number aValue = a.getValue();
		Number bValue = b.getValue();
		if ( aValue instanceof Integer ) {
			if ( bValue instanceof Integer ) {
				return new NumberValue(aValue.intValue() ^ bValue.intValue());
			} else if ( bValue instanceof Long ) {
				return new NumberValue(aValue.longValue() ^ bValue.longValue());
			}
		} else if ( aValue instanceof Long ) {
			if ( bValue instanceof Long || bValue instanceof Integer ) {
				return new NumberValue(aValue.longValue() ^ bValue.longValue());
			}
		}
		return UnknownValue.UNKNOWN;
	}

	/**
	 * The shifted value's width decides the result width. The count is cast to int, and by Java's
	 * shift rules only its low 5 bits are used for an int shift and its low 6 bits for a long
	 * shift.
	 */
	private PrimitiveValue leftShift( NumberValue a, NumberValue b ) {
		Number aValue = a.getValue();
		Number bValue = b.getValue();
		if ( aValue instanceof Integer ) {
			if ( bValue instanceof Integer ) {
				// Integer 1 << Integer 33 uses the count 33 & 31 = 1 and gives 2, not 0. Bits
				// shifted past the top are dropped, so 1 << 31 gives the int minimum.
				return new NumberValue(aValue.intValue() << bValue.intValue());
			} else if ( bValue instanceof Long ) {
				// An Integer shifted by a Long count is widened to long first, so Integer 1 <<
				// Long 40 gives 1099511627776 instead of wrapping in 32 bits.
				return new NumberValue(aValue.longValue() << (int)bValue.longValue());
			}
		} else if ( aValue instanceof Long ) {
			if ( bValue instanceof Long || bValue instanceof Integer ) {
				return new NumberValue(aValue.longValue() << (int)bValue.longValue());
			}
		}
		return UnknownValue.UNKNOWN;
	}

	/**
	 * >> is the arithmetic shift, which copies the sign bit, so Integer -8 >> Integer 1 gives -4.
	 * Widths and count masking follow leftShift.
	 */
	private PrimitiveValue rightShift( NumberValue a, NumberValue b ) {
		Number aValue = a.getValue();
		Number bValue = b.getValue();
		if ( aValue instanceof Integer ) {
			if ( bValue instanceof Integer ) {
				return new NumberValue(aValue.intValue() >> bValue.intValue());
			} else if ( bValue instanceof Long ) {
				return new NumberValue(aValue.longValue() >> (int)bValue.longValue());
			}
		} else if ( aValue instanceof Long ) {
			if ( bValue instanceof Long || bValue instanceof Integer ) {
				return new NumberValue(aValue.longValue() >> (int)bValue.longValue());
			}
		}
		return UnknownValue.UNKNOWN;
	}
}
