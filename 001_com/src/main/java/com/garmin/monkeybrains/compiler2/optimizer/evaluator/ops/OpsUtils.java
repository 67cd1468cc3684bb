/*
 * Builds and records the compiler errors raised when an operator is applied to operand types it
 * does not accept, naming each operand's type through TypeUtils.
 */
package com.garmin.monkeybrains.compiler2.optimizer.evaluator.ops;

import com.garmin.monkeybrains.compiler2.CompilerContext;
import com.garmin.monkeybrains.compiler2.ir.meta.FileInfo;
import com.garmin.monkeybrains.compiler2.ir.namespace.NamespaceId;
import com.garmin.monkeybrains.compiler2.ir.types.TypeUtils;
import com.garmin.monkeybrains.compiler2.ir.values.PrimitiveValue;

public class OpsUtils {

	public static NamespaceId getTypeName( PrimitiveValue val ) {
		return TypeUtils.getTypeFromValue(val);
	}


	/**
	 * Unary form, with one type in the message. The NamespaceId is inserted by %s, so its toString
	 * text is what appears.
	 */
	public static void addTypeError( CompilerContext context, String operator, FileInfo errorInfo, PrimitiveValue a ) {
		String message = String.format( "The operator '%s' is undefined for the argument type '%s'.", operator, getTypeName(a) );
		context.addError( errorInfo, message );
	}
	
	/**
	 * Binary form, which names the left operand's type first and then the right.
	 */
	public static void addTypeError( CompilerContext context, String operator, FileInfo errorInfo, PrimitiveValue a, PrimitiveValue b ) {
		String message = String.format( "The operator '%s' is undefined for the argument types '%s' and '%s'.", operator, getTypeName(a), getTypeName(b) );
		context.addError( errorInfo, message );
	}
}
