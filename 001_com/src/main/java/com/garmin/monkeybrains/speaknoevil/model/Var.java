/*
 * Holds a var or const entry with its declared type and an optional initial value as source text.
 * The constructor always passes VARIABLE, so the anchor id ends in "var".
 */
package com.garmin.monkeybrains.speaknoevil.model;

import com.garmin.monkeybrains.speaknoevil.ModuleId;
import com.garmin.monkeybrains.speaknoevil.model.types.MonkeyType;

import java.io.File;

/**
 * Represents a Monkey-C 'var' or 'const' definition
 */
public class Var extends ModuleEntry {

	private MonkeyType mType;
	/**
	 * Not set by the constructor; null until setInitialValue is called.
	 */
	private String mInitialValue;

	public Var(ModuleId aParent, String aName, MonkeyType aType, File aFile, int aLine, boolean isSeeNoEvil, Integer aDuplicateId) {
		super(aParent, aName, EntryType.VARIABLE, aFile, aLine, isSeeNoEvil, aDuplicateId);
		mType = aType;
	}

	public String getInitialValue() {
		return mInitialValue;
	}

	public void setInitialValue(String aInitialValue) {
		mInitialValue = aInitialValue;
	}

	public MonkeyType getType() {
		return mType;
	}

}
