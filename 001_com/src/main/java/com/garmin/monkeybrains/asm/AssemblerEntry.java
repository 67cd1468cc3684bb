/*
 * Contract for one unit of assembled output. size() gives the byte count that write() emits,
 * resolve() fills in table values at the entry's offset first, and resolveWithNamespace does
 * nothing by default.
 */
package com.garmin.monkeybrains.asm;

import com.garmin.monkeybrains.compiler2.Compiler2Context;
import com.garmin.monkeybrains.compiler2.ir.namespace.Namespace;

import java.io.DataOutput;
import java.io.IOException;

public interface AssemblerEntry
{
	int size();
	void write(DataOutput aDos) throws AssemblerException, IOException;

	void resolve(Assembler aAssembler, SymbolTable aSymbolMap, SymbolTable aLabelMap, int aOffset) throws AssemblerException;

	default void resolveWithNamespace(Compiler2Context context, Namespace namespace) { }
}
