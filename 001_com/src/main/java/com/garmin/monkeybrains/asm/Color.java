/*
 * Describes one colour of a watch-face configuration. It adds no bytes to the output: size is 0
 * and write emits nothing. Its RGB value comes from the constructor or from resolveWithNamespace,
 * which looks up a colour id. resolve turns an optional label into a symbol id, and build copies
 * both into a PRG.WatchFaceConfig.Color builder.
 */
package com.garmin.monkeybrains.asm;

import com.garmin.monkeybrains.compiler2.Compiler2Context;
import com.garmin.monkeybrains.compiler2.ir.meta.FileInfo;
import com.garmin.monkeybrains.compiler2.ir.namespace.Namespace;
import com.garmin.monkeybrains.compiler2.ir.namespace.NamespaceId;
import com.garmin.monkeybrains.compiler2.ir.namespace.Variabledef;
import com.garmin.monkeybrains.compiler2.ir.types.Type;

import java.io.DataOutput;
import java.io.IOException;

public class Color implements AssemblerEntry
{
	private final NamespaceId mColorId;
	private final String mLabel;
	private final FileInfo mFileInfo;
	private Integer mColorValue;
	private Integer mLabelSymbol;

	public Color(String label, NamespaceId colorId, Integer colorValue, FileInfo fileInfo)
	{
		mLabel = label;
		mColorId = colorId;
		mColorValue = colorValue;
		mFileInfo = fileInfo;

		mLabelSymbol = null;
	}

	@Override
	public int size()
	{
		return 0;
	}

	@Override
	public void write(DataOutput aDis) throws AssemblerException, IOException
	{

	}

	@Override
	public void resolve(Assembler aAssembler, com.garmin.monkeybrains.asm.SymbolTable aSymbolMap, com.garmin.monkeybrains.asm.SymbolTable aLabelMap, int aOffset) throws AssemblerException
	{
		if (mLabel != null && !mLabel.isEmpty())
		{
			// Only the part after the last '.' is looked up; for example, "a.b.Name" looks up
			// "Name". With no dot, lastIndexOf returns -1, so the whole label is used.
			final String label = mLabel.substring(mLabel.lastIndexOf(".") + 1);
			if (aSymbolMap.hasEntry(label))
			{
				mLabelSymbol = aSymbolMap.getEntry(label);
			}
			else
			{
				// This throws at once rather than reporting the error and going on.
				throw new AssemblerException("Cannot resolve symbol " + mLabel);
			}
		}

	}

	@Override
	public void resolveWithNamespace(Compiler2Context context, Namespace namespace) {
		if (mColorId != null) {
			// The id must name a Variabledef with a numeric constant. Otherwise an error is
			// recorded against mFileInfo. A Variabledef without a constant also overwrites
			// mColorValue with null.
			final Type result = namespace.find(mColorId);
			if (result instanceof Variabledef) {
				mColorValue = ((Variabledef) result).getNumericConstantValue();
				if (mColorValue != null) {
					// The color ID resolved to a numeric constant.
					return;
				}
			}
			final String message = String.format("Invalid value '%s' found in '%s' element.", mColorId, "color");
			context.addError(mFileInfo, message);
		}
	}

	public PRG.WatchFaceConfig.Color.Builder build()
	{
		final PRG.WatchFaceConfig.Color.Builder b = PRG.WatchFaceConfig.Color.newBuilder();
		b.setRgbValue(mColorValue);
		// The label id is set only when resolve found a symbol for the label.
		if (mLabelSymbol != null)
		{
			b.setLabelStrRezId(mLabelSymbol);
		}
		return b;
	}
}
