package com.garmin.connectiq.common.debug;

/**
 * Defines the entry for a class and a modules relationship.
 * 
 */
public class ApiScopesTableEntry {
	
	public static final String TAG_API_SCOPE_ENTRY_TAG = "apiScopeEntry";
	
	public static final String ATTR_CLASS_ID = "classId";
	public static final String ATTR_LABEL = "label";
	public static final String ATTR_MODULE_ID = "moduleId";

	private final String mClass;
	private final String mLabel;
	private final String mModule;

	/**
	 * This is the association between the scope and qualifier for a given class.
	 * 
	 * @param classId
	 *            The cannonical class name
	 * @param label
	 *            The label of this entry
	 * @param moduleId
	 *            The module the class is accessed through
	 */
	public ApiScopesTableEntry(
			final String classId, 
			final String label, 
			final String moduleId) 
	{
		mClass = classId;
		mLabel = label;
		mModule = moduleId;
	}

	/**
	 * The class name
	 * @return
	 */
	public String getClassName() {
		return mClass;
	}

	/**
	 * The label of this entry
	 * @return
	 */
	public String getLabel() {
		return mLabel;
	}

	/**
	 * The module name through which the class is accessed.
	 * 
	 * @return
	 */
	public String getModuleName() {
		return mModule;
	}
	
	@Override
	public boolean equals(final Object other) {
		// Instances of subclasses are compared too, and all three fields must match. The fields
		// are compared with equals, so this entry's fields are expected to be non-null.
		if ((other != null) && (ApiScopesTableEntry.class.isAssignableFrom(other.getClass()))) {
			ApiScopesTableEntry otherEntry = (ApiScopesTableEntry) other;
			
			if (!mClass.equals(otherEntry.mClass)) return false;
			if (!mLabel.equals(otherEntry.mLabel)) return false;
			if (!mModule.equals(otherEntry.mModule)) return false;
			
			return true;
		} else {
			return false;
		}
	}
	
	@Override
	public int hashCode() {
		// This combines the same three fields as equals, so equal entries hash alike. With all
		// fields null the result is 3 * 53^3 = 446631.
		int hash = 3;
		hash = 53 * hash + ((mClass != null) ? mClass.hashCode() : 0);
		hash = 53 * hash + ((mLabel != null) ? mLabel.hashCode() : 0);
		hash = 53 * hash + ((mModule != null) ? mModule.hashCode() : 0);
		
		return hash;
	}
}
