package com.garmin.connectiq.common.debug;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * This class represents the mapping between class names and module names as a
 * table of scope entries.
 *
 */
public class ApiScopesTable extends ArrayList<ApiScopesTableEntry> {

	private static final long serialVersionUID = -4370830867716558678L;
	
	public static final String TAG_API_SCOPES_TABLE = "apiScopes";

	public ApiScopesTable() {
		super();
	}

	/**
	 * Merge another scopes table with this table. This is done by adding to the end of this
	 * array the array of the other scopes table.
	 * 
	 * @param apiScopesTable
	 *            Table to be merged with this table.
	 */
	public void merge(final ApiScopesTable apiScopesTable) {
		// Duplicates are kept, so an entry present in both tables appears twice.
		addAll(apiScopesTable);
	}

	/**
	 * Get a list of unique module names, with underscores replaced by dots.
	 * 
	 * @return A set of unique module names.
	 */
	public Set<String> getModules() {
		// Example: module names "A_B" and "A.B" both yield the single entry "A.B". The set has no
		// defined order.
		Set<String> modules = new HashSet<String>();

		for (ApiScopesTableEntry entry : this) {
			modules.add(entry.getModuleName().replace("_", "."));
		}

		return modules;
	}
}
