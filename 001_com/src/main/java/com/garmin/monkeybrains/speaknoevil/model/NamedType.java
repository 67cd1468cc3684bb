/*
 * Holds a typedef result: a name bound to a MonkeyType. The entry type is fixed to NAMED_TYPE, so
 * its anchor id ends in "named_type".
 */
package com.garmin.monkeybrains.speaknoevil.model;

import com.garmin.monkeybrains.speaknoevil.ModuleId;
import com.garmin.monkeybrains.speaknoevil.model.types.MonkeyType;

import java.io.File;

/**
 * Represents a Monkey-C named type, the result of a 'typedef' statement
 */
public class NamedType extends ModuleEntry {
	private MonkeyType mType;

	public NamedType(ModuleId aParent, String aName, MonkeyType aType, File aFile, int aLine, boolean isSeeNoEvil, Integer aDuplicateId) {
		super(aParent, aName, EntryType.NAMED_TYPE, aFile, aLine, isSeeNoEvil, aDuplicateId);
		this.mType = aType;
	}

	public MonkeyType getType() {
		return mType;
	}

}
