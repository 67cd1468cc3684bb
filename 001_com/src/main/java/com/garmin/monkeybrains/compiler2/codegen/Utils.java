/*
 * Static helpers for code generation: one wraps a bare symbol in module-qualified angle-bracket
 * form unless it is already mangled, the other folds a definition's kind, statics membership,
 * visibility and const-ness into a small bit mask.
 */
package com.garmin.monkeybrains.compiler2.codegen;

import com.garmin.connectiq.common.monkeyc.Symbol;
import com.garmin.monkeybrains.compiler2.ir.namespace.Functiondef;
import com.garmin.monkeybrains.compiler2.ir.namespace.Moduledef;
import com.garmin.monkeybrains.compiler2.ir.namespace.Valuedef;
import com.garmin.monkeybrains.compiler2.ir.namespace.Variabledef;

public class Utils {

	/**
	 * Example: symbol foo in module M gives <M/<>foo>, or <M_>>foo> when include_internal is true;
	 * an already-mangled symbol is returned unchanged.
	 */
	public static String mangleSymbol(String unmangledSymbol, String moduleName, boolean include_internal) {
		String ret;
		if ( Symbol.isMangledSymbol(unmangledSymbol) ) {
			ret = unmangledSymbol;
		}
		else {
			ret = String.format("<%s%s%s>", moduleName, (include_internal ? "_>>" : "/<>" ), unmangledSymbol);
		}
		return ret;
	}

	/**
	 * Bits are OR-ed, so several tests can set the same bit; a Moduledef under <statics> still
	 * gives 0x05, and a protected const Variabledef gives 0x03.
	 */
	public static int buildFlags(Valuedef valuedef) {
		Valuedef.Visibility visibility = valuedef.getVisibility();

		int flags = 0;
		if( valuedef instanceof Moduledef ) {
			flags |= 0x04 | 0x01;
		}
		if( valuedef instanceof Functiondef ) {
			flags |= 0x01;
		}
		if( valuedef.getId().getModules().contains("<statics>") ) { // 4 = STATIC
			flags |= 0x04;
		}
		if( (visibility == Valuedef.Visibility.PROTECTED) || (valuedef.getId().getLastModule().equals("<init>")) ) { // 2 = PROTECTED
			flags |= 0x02;
		}
		if( valuedef instanceof Variabledef && ((Variabledef)valuedef).isConstVal()) {
			flags |= 0x01;
		}
		return flags;
	}

}
