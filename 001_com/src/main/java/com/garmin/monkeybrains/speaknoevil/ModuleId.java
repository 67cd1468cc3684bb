/*
 * Represents a qualified name as a list of segments. Input is split on "::", "." or "#", and
 * output is joined with "." only. Equality compares the segment lists, and hashCode uses the
 * printed form, which is equal whenever the lists are. Parent and partial names are built as new
 * instances.
 */
package com.garmin.monkeybrains.speaknoevil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;

public class ModuleId {

	public enum Root {
		TOYBOX("Toybox"),
		GLOBAL("$");

		public final String mSymbolName;

		Root(String aSymbolName) { mSymbolName = aSymbolName; }

		public String getSymbolName() { return mSymbolName; }
	}


	/**
	 * Each argument is split and appended in turn, so parse("Toybox::Lang", "String") gives
	 * Toybox.Lang.String. Pattern.split keeps a leading empty segment and drops trailing ones, so
	 * ".A." yields ["", "A"].
	 */
	public static ModuleId parse(String... args) {
		ModuleId result = new ModuleId();
		for (int i=0; i < args.length; ++i) {
			for (String module : sQualifiedNamePattern.split(args[i])) {
				result.mModuleList.add(module);
			}
		}
		return result;
	}

	public static ModuleId get(Collection<String> modules) {
		ModuleId result = new ModuleId();
		result.mModuleList.addAll(modules);
		return result;
	}

	public static ModuleId get(ModuleId parent, String child) {
		ModuleId result = new ModuleId();
		if (parent != null) {
			result.mModuleList.addAll(parent.mModuleList);
		}
		for (String module : sQualifiedNamePattern.split(child)) {
			result.mModuleList.add(module);
		}
		return result;
	}

	/**
	 * Although declared after the static factories, it is initialized during class initialization,
	 * before any of them can run.
	 */
	private static Pattern sQualifiedNamePattern = Pattern.compile("::|\\.|\\#");

	private final List<String> mModuleList = new ArrayList<String>();

	private ModuleId() {}

	/**
	 * Rejects any name that contains a separator, so this constructor always yields exactly one
	 * segment.
	 */
	public ModuleId(String name) {
		if (sQualifiedNamePattern.matcher(name).find()) {
			throw new IllegalArgumentException(String.format("Cannot parse name '%s'",name));
		}
		mModuleList.add(name);
	}

	public ModuleId(List<String> modules) {
		mModuleList.addAll(modules);
	}

	@Override
	public int hashCode() { return toString().hashCode(); }

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof ModuleId) { return mModuleList.equals(((ModuleId) obj).mModuleList); }
		return false;
	}

	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		boolean first = true;
		for (String name : mModuleList) {
			if (first) first = false;
			else buffer.append('.');
			buffer.append(name);
		}

		return buffer.toString();
	}

	/**
	 * Returns the backing list itself, so changing it changes this id and its hash code.
	 */
	public List<String> decompose() { return mModuleList; }

	/**
	 * Throws IndexOutOfBoundsException on an id with no segments, which get with an empty
	 * collection can build.
	 */
	public String getShortName() { return mModuleList.get(mModuleList.size() - 1); }

	/**
	 * Drops the last segment, so Toybox.Lang.String gives Toybox.Lang. An id of one segment or
	 * none returns null.
	 */
	public ModuleId getParent() {
		if (mModuleList.size() <= 1) return null;

		ModuleId parentId = new ModuleId();
		for (int i = 1; i < mModuleList.size(); i++) {
			String symbolId = mModuleList.get(i - 1);
			parentId.mModuleList.add(symbolId);
		}

		return parentId;
	}


	/**
	 * Returns the module name without the global prefix.
	 *
	 * @return The full module name without the '$' prefix.
	 */
	public String getModuleNameWithoutGlobalPrefix() {
		// Only a leading "$." is removed, so an id that is just "$" comes back unchanged.
		String globalPrefix = String.format("%s.", Root.GLOBAL.getSymbolName());
		String moduleName = toString();
		if (moduleName.startsWith(globalPrefix)) {
			return moduleName.substring(globalPrefix.length());
		}
		return moduleName;
	}


	/**
	 * Returns partially qualified version of the provided module name.
	 *
	 * <module_name> -> <module_name>
	 * <module_name>.<module_name> -> <module_name>.<module_name>
	 * <module_name>.<module_name>.<module_name> -> <module_name>.<module_name>
	 * $.<module_name>.<module_name> -> <module_name>.<module_name>
	 *
	 * @return The partially qualified version of the provided module name.
	 */
	public String getPartiallyQualifiedModuleName() {
		ModuleId partialModuleId = new ModuleId();

		int size = mModuleList.size();
		if (size >= 2) {
			partialModuleId.mModuleList.add(mModuleList.get(size - 2));
			partialModuleId.mModuleList.add(mModuleList.get(size - 1));
		} else {
			partialModuleId.mModuleList.addAll(mModuleList);
		}

		return partialModuleId.toString();
	}
}
