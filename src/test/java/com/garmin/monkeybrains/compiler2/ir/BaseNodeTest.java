/*
 * Checks that IR nodes compare by their printed text, so separately built nodes work as map keys.
 * It also checks that a commutative operation prints and compares the same whatever order its
 * operands are given in.
 */
package com.garmin.monkeybrains.compiler2.ir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.garmin.monkeybrains.compiler2.ir.expressions.InfixCommutativeOperation;
import com.garmin.monkeybrains.compiler2.ir.expressions.InfixOperation.OperationType;
import com.garmin.monkeybrains.compiler2.ir.flowcontrol.Label;
import com.garmin.monkeybrains.compiler2.ir.values.RegisterValue;
import com.garmin.monkeybrains.compiler2.ir.values.SymbolValue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class BaseNodeTest {

	@Test
	public void nodesParsedApartAreTheSameMapKeyByTheirText() {
		// HashMap finds entries through equals and hashCode, so lookups with fresh nodes only
		// succeed if both follow the text.
		Map<BaseNode, String> map = new HashMap<>();
		map.put(new RegisterValue("%tmp.1"), "register");
		map.put(new Label("loop_begin"), "label");
		map.put(new SymbolValue("size"), "symbol");

		assertEquals("register", map.get(new RegisterValue("%tmp.1")));
		assertEquals("label", map.get(new Label("loop_begin")));
		assertEquals("symbol", map.get(new SymbolValue("size")));
		// A constant symbol is written "const :size", another text
		assertEquals(null, map.get(new SymbolValue("size", true)));
		// Nodes of the same class with different text are unequal.
		assertNotEquals(new Label("a"), new Label("b"));
	}

	@Test
	public void commutativeOperandsPrintInTextOrder() {
		RegisterValue a = new RegisterValue("%a");
		RegisterValue b = new RegisterValue("%b");
		// The operands go in as b, a and print as a then b.
		assertEquals("add %a %b", new InfixCommutativeOperation(OperationType.ADD, b, a).toString());
		// Because both orders print the same, they are equal.
		assertEquals(new InfixCommutativeOperation(OperationType.ADD, a, b), new InfixCommutativeOperation(OperationType.ADD, b, a));
	}
}
