/*
 * Listens to an ANTLR walk of assembler source and builds class definitions from it. enterClassdef
 * starts a fresh Classdef. Each field-value exit callback parses its literal or label into mValue.
 * Because child nodes exit before their parent, exitFielddef then finds that value, pairs it with
 * the field's symbol and flags, registers the symbol, and adds the field to the current class.
 * exitClassdef reads the header options, hands the finished class to the assembler and clears both
 * pieces of state.
 */
package com.garmin.monkeybrains.asm;

import com.garmin.connectiq.common.antlr.assembler.AsmBaseListener;
import com.garmin.connectiq.common.antlr.assembler.AsmParser;
import com.garmin.monkeybrains.asm.values.ArrayValue;
import com.garmin.monkeybrains.asm.values.BooleanValue;
import com.garmin.monkeybrains.asm.values.ByteArrayValue;
import com.garmin.monkeybrains.asm.values.CharValue;
import com.garmin.monkeybrains.asm.values.ClassdefValue;
import com.garmin.monkeybrains.asm.values.DoubleValue;
import com.garmin.monkeybrains.asm.values.FloatValue;
import com.garmin.monkeybrains.asm.values.HashValue;
import com.garmin.monkeybrains.asm.values.IntValue;
import com.garmin.monkeybrains.asm.values.LongValue;
import com.garmin.monkeybrains.asm.values.MethodValue;
import com.garmin.monkeybrains.asm.values.ModuledefValue;
import com.garmin.monkeybrains.asm.values.NullValue;
import com.garmin.monkeybrains.asm.values.ResourceValue;
import com.garmin.monkeybrains.asm.values.StringValue;
import com.garmin.monkeybrains.asm.values.SymbolValue;
import com.garmin.monkeybrains.asm.values.Value;

public class ClassBuilder extends AsmBaseListener
{
	private final Assembler mAsm;
	private final boolean mSupportsV2Opcodes;

	/**
	 * The class being built between enterClassdef and exitClassdef; it is null outside a class.
	 */
	private Classdef mClass;
	/**
	 * The most recently parsed field value, held until exitFielddef uses it and then reset to
	 * null. A field whose value was not recognised is therefore reported as an error instead of
	 * silently taking the previous field's value.
	 */
	private Value mValue;

	public ClassBuilder(Assembler aSm, boolean supportsV2Opcodes)
	{
		mAsm = aSm;
		mSupportsV2Opcodes = supportsV2Opcodes;
	}

	@Override
	public void enterClassdef(AsmParser.ClassdefContext ctx)
	{
		mClass = new Classdef(mSupportsV2Opcodes);
	}

	@Override
	public void exitClassdef(AsmParser.ClassdefContext ctx)
	{
		String xtnd = null;
		String stcs = null;
		String prnt = null;
		String modl = null;

		// The count is parsed as a decimal short, so text above 32767 throws. Setting the top bit
		// 0x8000 makes the short negative, but Classdef writes it with writeShort, so the same 16
		// bits reach the output.
		short appTypes = Short.parseShort(ctx.appTypes().IntNumber().getText());
		if (ctx.PermissionRequired() != null)
		{
			appTypes |= 0x8000;
		}

		if (ctx.extending() != null)
		{
			// The extended class is kept as a label for the label table. Parent, module and
			// statics are kept as symbol names, which Classdef.resolve looks up later.
			xtnd = ctx.extending().labelref().getText();
			xtnd = labelrefToLabel(xtnd);
		}

		if (ctx.parentEntry() != null)
		{
			prnt = ctx.parentEntry().symbol().getText();
		}

		if (ctx.moduleIdentifier() != null)
		{
			modl = ctx.moduleIdentifier().symbol().getText();
		}

		if (ctx.staticEntry() != null)
		{
			stcs = ctx.staticEntry().symbol().getText();
		}
		// setExtras turns on a header flag bit for each of these four that is non-null.
		mClass.setExtras(xtnd, prnt, stcs, modl, appTypes);
		mAsm.addDataEntry(mClass);
		mClass = null;
		mValue = null;
	}

	@Override
	public void exitSymbol(AsmParser.SymbolContext ctx)
	{
		// Every symbol node anywhere in the tree is registered with the assembler, not only field
		// names.
		mAsm.addSymbol(ctx.getText());
	}

	@Override
	public void exitFielddef(AsmParser.FielddefContext ctx)
	{
		try
		{
			final String symbol = ctx.symbol().getText();
			// A malformed flags number, or any other exception here, is caught below and reported
			// through mAsm.error rather than thrown out of the walk.
			final int flags = Integer.parseInt(ctx.flags.getText());
			if (mValue != null)
			{
				mAsm.addSymbol(symbol, mValue);
				mClass.addField(new Fielddef(symbol, flags, mValue, mSupportsV2Opcodes));
			}
			else
			{
				mAsm.error("Problem parsing field entry " + symbol);
			}
			mValue = null;
		}
		catch (Exception ex)
		{
			mAsm.error("Error processing field: " + ex.getMessage());
		}
	}

	/**
	 * Drops the first character of a label reference, leaving the bare label name; for example, a
	 * five-character reference yields its last four characters.
	 */
	private String labelrefToLabel(String aLabel)
	{
		return aLabel.substring(1, aLabel.length());
	}

	@Override
	public void exitClassfield(AsmParser.ClassfieldContext ctx)
	{
		final String label = ctx.labelref().getText();
		mValue = new ClassdefValue(labelrefToLabel(label));
	}

	@Override
	public void exitModulefield(AsmParser.ModulefieldContext ctx)
	{
		if (ctx.labelref() != null)
		{
			final String label = ctx.labelref().getText();
			mValue = new ModuledefValue(labelrefToLabel(label));
		}
		else if (ctx.symbol() != null)
		{
			final String symbol = ctx.symbol().getText();
			// A module given by symbol instead of by label is tagged Type.SYMBOL, so it is
			// resolved as a symbol.
			mValue = new ModuledefValue(symbol, ModuledefValue.Type.SYMBOL);
		}
		else
		{
			// In this case mValue is left unchanged.
			mAsm.error("Cannot resolve module definition");
		}
	}

	@Override
	public void exitMethodfield(AsmParser.MethodfieldContext ctx)
	{
		if (ctx.labelref() != null)
		{
			final String label = ctx.labelref().getText();
			mValue = new MethodValue(labelrefToLabel(label));
		}
		else
		{
			final String num = ctx.numbervalue().getText();
			// Skips a two-character prefix and parses the rest as hexadecimal; for example, "0x1F"
			// gives address 31.
			final int address = Integer.parseInt(num.substring(2, num.length()), 16);
			mValue = new MethodValue(address);
		}
	}

	@Override
	public void exitFloatfield(AsmParser.FloatfieldContext ctx)
	{
		float f = Float.parseFloat(ctx.floatLiteral().getText());
		mValue = new FloatValue(f);
	}

	@Override public void exitNullfield(AsmParser.NullfieldContext ctx)
	{
		mValue = new NullValue();
	}

	@Override
	public void exitIntfield(AsmParser.IntfieldContext ctx)
	{
		if (ctx.numbervalue() != null)
		{
			int i = Integer.parseInt(ctx.numbervalue().getText());
			mValue = new IntValue(i);
		}
		else if (ctx.labelref() != null)
		{
			final String label = ctx.labelref().getText();
			mValue = new ResourceValue(labelrefToLabel(label));
		}
	}

	@Override
	public void exitLongfield(AsmParser.LongfieldContext ctx)
	{
		long l = Long.parseLong(ctx.numbervalue().getText());
		mValue = new LongValue(l);
	}

	@Override
	public void exitDoublefield(AsmParser.DoublefieldContext ctx)
	{
		double d = Double.parseDouble(ctx.numbervalue().getText());
		mValue = new DoubleValue(d);
	}

	@Override
	public void exitBooleanfield(AsmParser.BooleanfieldContext ctx)
	{
		// Only the number 1 gives true; 0, 2 or any other number gives false.
		mValue = new BooleanValue(Integer.parseInt(ctx.numbervalue().getText()) == 1);
	}

	@Override
	public void exitSymbolfield(AsmParser.SymbolfieldContext ctx)
	{
		mValue = new SymbolValue(ctx.symbol().getText());
	}

	@Override
	public void exitStringfield(AsmParser.StringfieldContext ctx)
	{
		final String label = ctx.labelref().getText();
		mValue = new StringValue(labelrefToLabel(label));
	}

	@Override
	public void exitCharfield(AsmParser.CharfieldContext ctx)
	{
		mValue = new CharValue(Integer.parseInt(ctx.numbervalue().getText()));
	}

	@Override
	public void exitContainerfield(AsmParser.ContainerfieldContext ctx)
	{
		// The container kind is chosen by whichever child is present. Each kind refers to its data
		// by label, and none present leaves mValue unchanged.
		if (ctx.bytearrayfield() != null)
		{
			AsmParser.BytearrayfieldContext context = ctx.bytearrayfield();
			final String label = context.labelref().getText();
			mValue = new ByteArrayValue(labelrefToLabel(label));
		}
		else if (ctx.arrayfield() != null)
		{
			AsmParser.ArrayfieldContext context = ctx.arrayfield();
			final String label = context.labelref().getText();
			mValue = new ArrayValue(labelrefToLabel(label));
		}
		else if (ctx.hashfield() != null)
		{
			AsmParser.HashfieldContext context = ctx.hashfield();
			final String label = context.labelref().getText();
			mValue = new HashValue(labelrefToLabel(label));
		}
	}
}
