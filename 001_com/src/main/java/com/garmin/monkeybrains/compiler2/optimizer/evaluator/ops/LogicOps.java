/*
 * Folds the logical operators &&, || and ! over known boolean values, returning
 * UnknownValue.UNKNOWN when a result cannot be computed. Type errors go to the compiler context
 * through OpsUtils at the position given at construction.
 */
package com.garmin.monkeybrains.compiler2.optimizer.evaluator.ops;

import com.garmin.monkeybrains.compiler2.CompilerContext;
import com.garmin.monkeybrains.compiler2.ir.meta.FileInfo;
import com.garmin.monkeybrains.compiler2.ir.values.BooleanValue;
import com.garmin.monkeybrains.compiler2.ir.values.PrimitiveValue;
import com.garmin.monkeybrains.compiler2.optimizer.evaluator.values.UnknownValue;

public class LogicOps {
	
	private CompilerContext mCompilerContext;
	private FileInfo mErrorInfo;

	public LogicOps( CompilerContext context, FileInfo errorInfo ) {
		mCompilerContext = context;
		mErrorInfo = errorInfo;
	}

	/**
	 * Both operands arrive already evaluated, so the plain & gives the result. If either side is
	 * UnknownValue the result stays UNKNOWN, even when the other side is false. Any other pair
	 * that is not two booleans, such as a number with a boolean, is reported.
	 */
	public PrimitiveValue logicalAnd( PrimitiveValue a, PrimitiveValue b ) {
		if ( a instanceof BooleanValue && b instanceof BooleanValue ) {
			Boolean aValue = ((BooleanValue)a).getValue();
			Boolean bValue = ((BooleanValue)b).getValue();
			return new BooleanValue( aValue & bValue );
		} else if ( !(a instanceof UnknownValue) && !(b instanceof UnknownValue) ) {
			OpsUtils.addTypeError( mCompilerContext, "&&", mErrorInfo, a, b );
		}
		return UnknownValue.UNKNOWN;
	}
	
	public PrimitiveValue logicalOr( PrimitiveValue a, PrimitiveValue b ) {
		if ( a instanceof BooleanValue && b instanceof BooleanValue ) {
			Boolean aValue = ((BooleanValue)a).getValue();
			Boolean bValue = ((BooleanValue)b).getValue();
			return new BooleanValue( aValue | bValue );
		} else if ( !(a instanceof UnknownValue) && !(b instanceof UnknownValue) ) {
				OpsUtils.addTypeError( mCompilerContext, "||", mErrorInfo, a, b );
		}
		return UnknownValue.UNKNOWN;
	}
	
	/**
	 * Reports every operand that is neither a boolean nor UnknownValue; there is no
	 * PrimitiveDataValue check as in BitOps.
	 */
	public PrimitiveValue logicalNot( PrimitiveValue a ) {
		if ( a instanceof BooleanValue ) {
			Boolean aValue = ((BooleanValue)a).getValue();
			return new BooleanValue( !aValue );
		} else if ( a instanceof UnknownValue ) {
			return UnknownValue.UNKNOWN;
		} else {
			OpsUtils.addTypeError( mCompilerContext, "!", mErrorInfo, a );
			return UnknownValue.UNKNOWN;
		}
	}
}
