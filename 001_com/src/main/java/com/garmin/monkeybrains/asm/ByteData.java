/*
 * Wraps a raw byte array as an entry that is written verbatim. Its size is the array length, and
 * resolve does nothing because the bytes hold no references.
 */
package com.garmin.monkeybrains.asm;

import java.io.DataOutput;
import java.io.IOException;

public class ByteData implements AssemblerEntry
{
	private final byte[] mData;

	public ByteData(byte[] data)
	{
		// The array is kept as given rather than copied, so later changes to it change what is
		// written.
		mData = data;
	}

	@Override
	public int size()
	{
		return mData.length;
	}

	@Override
	public void write(DataOutput aDis) throws IOException
	{
		aDis.write(mData);
	}

	@Override
	public void resolve(Assembler aAssembler, com.garmin.monkeybrains.asm.SymbolTable aSymbolMap, com.garmin.monkeybrains.asm.SymbolTable aLabelMap, int aOffset) throws AssemblerException
	{
	}
}
