/*
 * Holds a class definition: its fields, plus optional references to an extended class (by label)
 * and to statics, a parent module and a module (by symbol). setExtras records these names and sets
 * a flag bit for each one present. resolve checks the field limit, resolves each field, turns the
 * names into offsets or ids through the tables, and then sorts the fields. write emits either the
 * v2 layout, which carries only the flagged optional words, or the v1 layout, which always carries
 * all four. size() must match the bytes write emits, and resolve must run before write or the
 * offsets stay 0.
 */
package com.garmin.monkeybrains.asm;

import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Classdef implements AssemblerEntry
{
	/**
	 * Bits of the v2 header flags byte; each one marks one optional 4-byte word that is present in
	 * the output.
	 */
	public enum ClassdefFlags
	{
		EXTENDS_OFFSET(0x01),
		STATICS_OFFSET(0x02),
		PARENT_MODULE_ID(0x04),
		MODULE_ID(0x08);

		private final byte mFlag;

		ClassdefFlags(int flag) {
			mFlag = (byte) flag;
		}

		public final byte getFlag() {
			return mFlag;
		}


		/**
		 * For example, flags 0x05 reports that the extends offset and the parent module id are
		 * present.
		 */
		public static boolean hasExtendsOffset(byte flags) {
			return (flags & EXTENDS_OFFSET.getFlag()) != 0;
		}

		public  static boolean hasStaticsOffset(byte flags) {
			return (flags & STATICS_OFFSET.getFlag()) != 0;
		}

		public static boolean hasParentModuleId(byte flags) {
			return (flags & PARENT_MODULE_ID.getFlag()) != 0;
		}

		public  static boolean hasModuleId(byte flags) {
			return (flags & MODULE_ID.getFlag()) != 0;
		}

	}
	/**
	 * Selects between the two binary layouts and their field-count limits.
	 */
	private final boolean mSupportsV2Opcodes;

	private final ArrayList<Fielddef> mFields;
	private String mExtends;
	private String mStatics;
	private String mParent;
	private String mModule;
	private int mExtendsOffset;
	private int mStaticsOffset;
	private int mParentModuleId;
	private int mModuleId;
	private byte mFlags;
	private short mAppTypes;

	public Classdef(boolean supportsV2Opcodes)
	{
		mSupportsV2Opcodes = supportsV2Opcodes;
		mFields = new ArrayList<>();
		mExtends = null;
		mStatics = null;
		mParent = null;
		mModule = null;
		mExtendsOffset = 0;
		mStaticsOffset = 0;
		mParentModuleId = 0;
		mModuleId = 0;
		mFlags = 0x00;
		mAppTypes = 0x0000;
	}

	public void addField(Fielddef aField)
	{
		mFields.add(aField);
	}

	public boolean replaceField(int i, Fielddef aField)
	{
		// An out-of-range index leaves the list unchanged and returns false.
		if (i >= 0 && i < mFields.size())
		{
			mFields.set(i, aField);
			return true;
		}
		return false;
	}

	public boolean hasField(String name)
	{
		// A linear search that compares each field symbol with equals.
		for (Fielddef field: mFields)
		{
			if (field.getSymbol().equals(name))
			{
				return true;
			}
		}
		return false;
	}

	public void setExtras(String aExtends, String aParent, String aStatics, String aModule, short aAppTypes)
	{
		mExtends = aExtends;
		if (mExtends != null)
		{
			// Bits are only ORed in here, never cleared.
			mFlags |= ClassdefFlags.EXTENDS_OFFSET.getFlag();
		}
		mParent = aParent;
		if (mParent != null)
		{
			mFlags |= ClassdefFlags.PARENT_MODULE_ID.getFlag();
		}
		mStatics = aStatics;
		if (mStatics != null)
		{
			mFlags |= ClassdefFlags.STATICS_OFFSET.getFlag();
		}
		mModule = aModule;
		if (mModule != null)
		{
			mFlags |= ClassdefFlags.MODULE_ID.getFlag();
		}
		mAppTypes = aAppTypes;
	}

	@Override
	public int size()
	{
		if (mSupportsV2Opcodes) {
			// Determine the number of bytes that need to be written.  This scales with each type of field
			//    magic number (4 bytes)
			//    flags (1 byte)
			//    extends offset (optional - 4 bytes)
			//    statics entry (optional - 4 bytes)
			//    parent module id (optional - 4 bytes)
			//    module id (optional - 4 bytes)
			//    application types (2 bytes)
			//    number of fields (2 bytes)
			//    fields (n*9 bytes)
			int size = 5;
			if (ClassdefFlags.hasExtendsOffset(mFlags)) {
				size += 4;
			}
			if (ClassdefFlags.hasStaticsOffset(mFlags)) {
				size += 4;
			}
			if (ClassdefFlags.hasParentModuleId(mFlags)) {
				size += 4;
			}
			if (ClassdefFlags.hasModuleId(mFlags)) {
				size += 4;
			}
			size += 4;
			// For example, with the extends and module flags set and 3 fields, the size is 5 + 4 +
			// 4 + 4 + 27 = 44 bytes.
			size += mFields.size() * (4 + 1 + 4);
			return size;
		}

		// The v1 header is always 23 bytes: 4 for the magic number, 16 for the four words, 2 for
		// the app types and 1 for the count byte. Each field then takes 8 bytes.
		return 23 + mFields.size() * 8;
	}

	@Override
	public void resolve(Assembler aAssembler, com.garmin.monkeybrains.asm.SymbolTable aSymbolMap, com.garmin.monkeybrains.asm.SymbolTable aLabelMap, int aOffset) throws AssemblerException
	{
		// The field count must fit the width it is written in: a short in v2 (65535) or a byte in
		// v1 (255). An overflow is reported through aAssembler.error, and this method then carries
		// on resolving.
		final int fieldLimit = mSupportsV2Opcodes ? 0xFFFF : 0xFF;
		final int fieldCount = mFields.size();
		if (fieldCount > fieldLimit)
		{
			// The message names the module symbol, or "user class" when the class has none.
			String symbol = mModule == null ? "user class" : mModule;
			String messageFormat = "Compiler limit exceeded while assembling %s; %d fields allowed, %d found";
			aAssembler.error(String.format(messageFormat, symbol, fieldLimit, fieldCount));
		}
		for (Fielddef f: mFields)
		{
			f.resolve(aSymbolMap, aLabelMap);
		}

		if (mExtends != null)
		{
			// The extends reference is resolved against the label table. Statics, parent and
			// module are resolved against the symbol table. A name that is not found is reported,
			// and its offset stays 0.
			if (aLabelMap.hasEntry(mExtends))
			{
				mExtendsOffset = aLabelMap.getEntry(mExtends);
			}
			else
			{
				aAssembler.error("Cannot resolve label " + mExtends);
			}
		}
		if (mStatics != null)
		{
			if (aSymbolMap.hasEntry(mStatics))
			{
				mStaticsOffset = aSymbolMap.getEntry(mStatics);
			}
			else
			{
				aAssembler.error("Cannot resolve symbol " + mStatics);
			}
		}
		if (mParent != null)
		{
			if (aSymbolMap.hasEntry(mParent))
			{
				mParentModuleId = aSymbolMap.getEntry(mParent);
			}
			else
			{
				aAssembler.error("Cannot resolve symbol " + mParent);
			}
		}
		if (mModule != null)
		{
			if (aSymbolMap.hasEntry(mModule))
			{
				mModuleId = aSymbolMap.getEntry(mModule);
			}
			else
			{
				aAssembler.error("Cannot resolve symbol " + mModule);
			}
		}

		// Sorting uses Fielddef's natural order after resolving, so write emits the fields sorted
		// rather than in the order they were added. Indexes given to replaceField refer to the
		// current order.
		Collections.sort(mFields);
	}

	@Override
	public void write(DataOutput aDos) throws IOException
	{

		if (mSupportsV2Opcodes) {
			// After the magic number and flags, the optional words must appear in this order and
			// only when flagged, so that they match size().
			aDos.writeInt(0xC2A55DEF);

			aDos.writeByte(mFlags);

			if (ClassdefFlags.hasExtendsOffset(mFlags)) {
				aDos.writeInt(mExtendsOffset);
			}

			if (ClassdefFlags.hasStaticsOffset(mFlags)) {
				aDos.writeInt(mStaticsOffset);
			}

			if (ClassdefFlags.hasParentModuleId(mFlags)) {
				aDos.writeInt(mParentModuleId);
			}

			if (ClassdefFlags.hasModuleId(mFlags)) {
				aDos.writeInt(mModuleId);
			}

			aDos.writeShort(mAppTypes);
			aDos.writeShort(mFields.size());
			for (Fielddef f : mFields) {
				f.write(aDos);
			}
		} else {
			// v1 writes all four words whether or not they are flagged (0 when absent). It writes
			// the field count as a single byte, which is why resolve limits v1 to 255 fields.
			aDos.writeInt(0xC1A55DEF);
			aDos.writeInt(mExtendsOffset);
			aDos.writeInt(mStaticsOffset);
			aDos.writeInt(mParentModuleId);
			aDos.writeInt(mModuleId);
			aDos.writeShort(mAppTypes);
			aDos.writeByte(mFields.size());
			for (Fielddef f : mFields) {
				f.write(aDos);
			}
		}
	}

	/**
	 * Returns the live list, so changes made through it alter what is sized and written.
	 */
	public List<Fielddef> getFields()
	{
		return mFields;
	}
}
