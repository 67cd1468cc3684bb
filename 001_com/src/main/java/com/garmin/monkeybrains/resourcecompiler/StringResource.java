/*
 * Holds one language's id-to-text map as a resource whose id is the language code and which has no
 * raw byte data. It prints as a symbol table followed by one labelled STRING entry per id.
 */
package com.garmin.monkeybrains.resourcecompiler;

import java.io.PrintStream;
import java.util.Map;

public class StringResource extends Resource {

	public final static String DEFAULT_LANGUAGE_CODE = "valyrian";

	private Map<String,String> mStrings;

	public StringResource(String aLanguageCode, Map<String,String> aStrings) {
		super(Resource.Type.STRING, aLanguageCode, null);
		mStrings = aStrings;
	}

	@Override
	@Deprecated
	/**
	 * @return This resource type does not have a simple byte representation.
	 */
	public byte[] getData() {
		return null;
	}

	public Map<String, String> getStrings() {
		return mStrings;
	}


	@Override
	public void print(PrintStream aPrintStream) {

		aPrintStream.println(mLabel + ":");
		aPrintStream.println("  SYMBOLTABLE");
		for (String key : mStrings.keySet()) {
			// Symbols are prefixed with the language code, so key AppName in fre maps to
			// @fre_AppName.
			aPrintStream.println("    " + key + " @" + mId + "_" + key);
		}

		aPrintStream.println("  END");

		for (Map.Entry<String, String> entry : mStrings.entrySet()) {
			aPrintStream.println(mId + "_" + entry.getKey() + ":");
			aPrintStream.println("	STRING " + "\"" + entry.getValue() + "\";");
		}
	}

}
