package com.garmin.monkeybrains.compiler2.optimizer;

import com.garmin.monkeybrains.compiler2.ir.namespace.Moduledef;
import com.garmin.monkeybrains.compiler2.ir.namespace.Namespace;
import com.garmin.monkeybrains.compiler2.ir.namespace.NamespaceId;
import com.garmin.monkeybrains.compiler2.ir.types.ObjectInstance;
import com.garmin.monkeybrains.compiler2.ir.types.Type;
import com.garmin.monkeybrains.compiler2.ir.values.PrimitiveValue;
import com.garmin.monkeybrains.compiler2.ir.values.RegisterValue;
import com.garmin.monkeybrains.compiler2.ir.values.Self;
import com.garmin.monkeybrains.compiler2.ir.values.SymbolValue;

import java.util.Map;
import java.util.Set;

/**
 * Symbol lookup helpers shared by optimizer passes.
 */
public class Utils
{
	/***
	 * Utility routine to lookup symbols
	 * 
	 * @param namespace namespace to use
	 * @param namespaceMap map of registers to known namespace ids
	 * @param valueReferences map of registers to the values they hold
	 * @param objectRegisters registers known to hold self
	 * @param symbolValue symbol to search for
	 * @param objReg object register
	 * @param self id of the enclosing module
	 * @param globalsContext static lookup
	 * @param hasObj has object
	 * @return Symbol lookup results, null if not found
	 */
	public static Namespace.SymbolLookupResult lookupSymbol(Namespace namespace, Map<RegisterValue, NamespaceId> namespaceMap, 
			Map<RegisterValue,PrimitiveValue> valueReferences, Set<RegisterValue> objectRegisters, SymbolValue symbolValue, 
			RegisterValue objReg, NamespaceId self, boolean globalsContext, boolean hasObj)
	{
		String symName = symbolValue.getName();
		Namespace.SymbolLookupResult lookupResult = null;
		NamespaceId namespaceId = null;
		// onSelf is set when objReg is self or known to hold self; namespaceId is set only when
		// neither applies.
		boolean onSelf = false;

		// If a register value holds 'self', then get user defined symbols from `self`
		if (objReg instanceof Self)
		{
			// Found 'self' object, so check self for user defined variables
			hasObj = hasObj && globalsContext ? false : hasObj;
			onSelf = true;
		}
		else if (objectRegisters.contains(objReg))
		{
			// register is known to hold self
			onSelf = true;
		}
		// See if the object is a known namespace id
		else if (namespaceMap.containsKey(objReg))
		{
			// objReg is not in objectRegisters on this branch, so onSelf stays false.
			onSelf = objectRegisters.contains(objReg);
			namespaceId = namespaceMap.get(objReg);
		}

		// In a static context, a register known to refer to self is not treated as an object
		if (hasObj && globalsContext)
		{
			// In a static context, a register whose known value is self is not treated as an
			// object. A register with no known value keeps hasObj.
			PrimitiveValue v = valueReferences.get(objReg);
			hasObj = v != null && v instanceof Self ? false : hasObj;

		}

		if (onSelf)
		{
			// objReg references 'self'
			Type selfType = namespace.find(self);
			// If self does not resolve to a Moduledef, the result stays null.
			if (selfType instanceof Moduledef)
			{
				// Search within self for symbol
				lookupResult = namespace.findSymbolOnSelf(symName, (Moduledef)selfType, globalsContext, hasObj);
			}
		}
		else if (namespaceId != null)
		{
			// objReg references another namespace id (i.e. class)
			Type Rez = namespace.find(namespaceId);
			// Only module-like types are searched; onSelf is always false here.
			if (Rez instanceof Moduledef)
				lookupResult = namespace.findSymbolByParent(Rez, symName, new ObjectInstance(self), globalsContext, hasObj, onSelf);
		}

		// Null when objReg is neither self nor a register with a known namespace id, or the lookup
		// found nothing.
		return lookupResult;
	}
}
