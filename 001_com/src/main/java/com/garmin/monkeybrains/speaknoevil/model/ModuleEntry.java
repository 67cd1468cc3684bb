/*
 * Models one documented entry of a module: its names, source location, visibility and static flag,
 * the comment attributes parsed for it, and the app types, devices, permissions and annotations it
 * applies to. The main constructor stores the parent id, name and location, then builds a unique
 * name from the name and an optional duplicate number. From that unique name and the entry type,
 * setType derives the HTML anchor id and the display title. addCommentAttributes keeps every
 * attribute it receives and reports a second body, a second @since or a second @deprecated through
 * the error handler. The collection getters return the live lists and map, not copies.
 */
package com.garmin.monkeybrains.speaknoevil.model;

import com.garmin.connectiq.common.devices.ConnectIQVersion;
import com.garmin.monkeybrains.speaknoevil.Error;
import com.garmin.monkeybrains.speaknoevil.ErrorHandler;
import com.garmin.monkeybrains.speaknoevil.Filter;
import com.garmin.monkeybrains.speaknoevil.ModuleId;
import com.garmin.monkeybrains.speaknoevil.model.attributes.BodyAttribute;
import com.garmin.monkeybrains.speaknoevil.model.attributes.CommentAttribute;
import com.garmin.monkeybrains.speaknoevil.model.attributes.DeprecatedAttribute;
import com.garmin.monkeybrains.speaknoevil.model.attributes.SinceAttribute;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class acts as a base class for all entries in a module, except the parameters
 * of a function.
 */
public class ModuleEntry {

	/**
	 * Visibility options
	 */
	public enum Visibility {
		SECRET,
		PRIVATE,
		PROTECTED,
		PUBLIC
	}

	/**
	 * Kind of entry. Its display name feeds the title, and a lower-cased, underscored form of it
	 * feeds the anchor id.
	 */
	public enum EntryType {
		CLASS("Class"),
		CONSTANT("Const"),
		FUNCTION("Instance Function"),
		MODULE("Module"),
		NAMED_TYPE("Named Type"),
		VARIABLE("Var");

		private String mName;

		private EntryType(String aName) {
			mName = aName;
		}

		public String getName(){
			return mName;
		}

		/**
		 * Lower-cases the name and turns spaces into underscores, so "Instance Function" gives
		 * "instance_function" and "Named Type" gives "named_type".
		 */
		public String getTypeId() {
			return mName.toLowerCase().replace(' ', '_');
		}
	}

	public enum AppType {
		AUDIO_CONTENT_PROVIDER("Audio Content Provider"),
		BACKGROUND("Background"),
		DATA_FIELD("Data Field"),
		GLANCE("Glance"),
		WATCH_APP("Watch App"),
		WATCH_FACE("Watch Face"),
		WIDGET("Widget");

		private String mName;

		private AppType(String aName) {
			mName = aName;
		}

		public String getName(){
			return mName;
		}
	}


	private final String mName;
	/**
	 * The name plus "-N" when a duplicate number was given. The anchor id uses it; the title uses
	 * the plain name.
	 */
	private final String mUniqueName;
	private final List<CommentAttribute> mAttributes;
	private final Map<AppType, ConnectIQVersion> mAppTypes;
	private final List<String> mSupportedDevices;
	private final List<String> mPermissions;
	private final List<String> mAnnotations;
	private final ModuleId mParent;
	private File mFile;
	private int mLine;
	private String mLink;

	/**
	 * Both stay null until setType runs with a non-null type.
	 */
	private String mId;
	private String mTitle;

	private boolean mStatic;
	private Visibility mVisibility;
	private ConnectIQVersion mApiVersion;
	private boolean mIsSeeNoEvil;

	/** Identifier format for the HTML anchors */
	public static final String ID_FORMAT = "%s-%s";

	public String getShortName(){
		return mName;
	}

	public String getUniqueShortName(){
		return mUniqueName;
	}

	public ModuleId getParent() {
		return mParent;
	}

	/**
	 * Uses the unique name, so two same-named entries that carry different duplicate numbers get
	 * different ids.
	 */
	public ModuleId getModuleId() {
		return ModuleId.get(mParent, mUniqueName);
	}

	/**
	 * Checks one filtered list of same-kind attributes. When there are two or more, it reports one
	 * DUPLICATE_COMMAND at the location of the second attribute, naming aCommand; later extras are
	 * not reported.
	 */
	protected <T extends CommentAttribute> void checkDuplicateAttribute(List<T> aList, ErrorHandler aErrorHandler, String aCommand) {
		if (aList.size() > 1) {
			T attribute = aList.get(1);
			aErrorHandler.reportError(
					attribute.getFile(),
					attribute.getLine(),
					Error.Code.DUPLICATE_COMMAND,
					aCommand);
		}
	};
	/**
	 * Every attribute is kept even when errors are reported. The checks look only at the list
	 * passed in, so a repeat split across two calls goes unreported.
	 */
	public void addCommentAttributes(List<CommentAttribute> aAttributes, ErrorHandler aErrorHandler) {
		mAttributes.addAll(aAttributes);
		List<BodyAttribute> bodyAttributes = Filter.getFilteredList(aAttributes, BodyAttribute.class);
		// Two or more body attributes give one MULTIPLE_BODIES error, placed at the second body.
		if (2 <= bodyAttributes.size()) {
			BodyAttribute attribute = bodyAttributes.get(1);
			aErrorHandler.reportError(
					attribute.getFile(),
					attribute.getLine(), 
					Error.Code.MULTIPLE_BODIES);
		}
		checkDuplicateAttribute(Filter.getFilteredList(aAttributes, SinceAttribute.class), aErrorHandler, "@since");
		checkDuplicateAttribute(Filter.getFilteredList(aAttributes, DeprecatedAttribute.class), aErrorHandler, "@deprecated");
	}

	public void addAppType(AppType aType, ConnectIQVersion aVersion) {
		mAppTypes.put(aType, aVersion);
	}

	public void addSupportedDevice(String aDevice) {
		mSupportedDevices.add(aDevice);
	}

	public void addSupportedDevices(List<String> aDevices) {
		mSupportedDevices.addAll(aDevices);
	}

	public void addPermission(String aPermission) {
		mPermissions.add(aPermission);
	}

	public List<CommentAttribute> getCommentAttributes(){
		return mAttributes;
	}

	public void setApiVersion(ConnectIQVersion v) {
		mApiVersion = v;
	}

	/**
	 * Link-only entry: parent, name, type and file are null and the line is 0. Because the type is
	 * null, setType does nothing and the id and title stay null.
	 */
	public ModuleEntry(String link) {
		this(null, null, null, null, 0, false);
		mLink = link;
	}

	public ModuleEntry(ModuleId aParent, String aName, EntryType aType, File aFile, int aLine, boolean isSeeNoEvil) {
		this(aParent, aName, aType, aFile, aLine, isSeeNoEvil, null);
	}

	/**
	 * Visibility starts as PUBLIC, static starts as false, and the API version starts as null
	 * until setApiVersion is called.
	 */
	public ModuleEntry(ModuleId aParent, String aName, EntryType aType, File aFile, int aLine, boolean isSeeNoEvil, Integer aDuplicateId) {
		this.mParent = aParent;
		this.mName = aName;
		this.mAttributes = new ArrayList<CommentAttribute>();
		this.mStatic = false;
		this.mVisibility = Visibility.PUBLIC;
		this.mApiVersion = null;
		this.mAppTypes = new HashMap<AppType, ConnectIQVersion>();
		this.mSupportedDevices = new ArrayList<String>();
		this.mPermissions = new ArrayList<String>();
		this.mAnnotations = new ArrayList<String>();
		this.mFile = aFile;
		this.mLine = aLine;
		this.mIsSeeNoEvil = isSeeNoEvil;

		// For example, name "foo" with duplicate id 2 gives "foo-2"; a null duplicate id leaves
		// "foo".
		mUniqueName = this.mName + (null == aDuplicateId ? "" : "-" + aDuplicateId);
		mLink = null;

		// Must come after mUniqueName is assigned, because setType reads it through
		// getUniqueShortName.
		setType(aType);
	}


	public boolean isStatic() {
		return mStatic;
	}
	public boolean isPublic() {
		// compareTo returning 0 on enum constants means the same constant, so this is a plain
		// equality test.
		return mVisibility.compareTo(Visibility.PUBLIC) == 0;
	}

	public boolean isProtected() {
		return mVisibility.compareTo(Visibility.PROTECTED) == 0;
	}

	public boolean isPrivate() {
		return mVisibility.compareTo(Visibility.PRIVATE) == 0;
	}

	public void setStatic(boolean isStatic) {
		mStatic = isStatic;
	}

	public Visibility getVisibility() {
		return mVisibility;
	}

	public void setVisibility(Visibility aVisibility) {
		this.mVisibility = aVisibility;
	}

	public boolean isSeeNoEvil() {
		return this.mIsSeeNoEvil;
	}

	public void setSeeNoEvil(boolean aIsSeeNoEvil) {
		this.mIsSeeNoEvil = aIsSeeNoEvil;
	}

	public void addAnnotations(List<String> aAnnotations) {
		this.mAnnotations.addAll(aAnnotations);
	}

	public List<String> getAnnotations() {
		return mAnnotations;
	}

	public ConnectIQVersion getApiVersion() {
		return mApiVersion;
	}

	public Map<AppType, ConnectIQVersion> getAppTypes() {
		return mAppTypes;
	}

	public List<String> getSupportedDevices() {
		return mSupportedDevices;
	}

	public List<String> getPermissions() {
		return mPermissions;
	}

	protected void setTitle(String aTitle) {
		mTitle = aTitle;
	}

	protected void setId(String aId) {
		mId = aId;
	}

	/**
	 * A null type leaves any earlier id and title in place. MonkeyClass relies on this: its super
	 * call passes no type, and it sets CLASS afterwards.
	 */
	protected void setType(EntryType aType){
		if ( aType != null ) {
			// For example, unique name "foo-2" with CLASS gives id "foo-2-class" and title "foo
			// (Class)".
			String id = String.format(ID_FORMAT, getUniqueShortName(), aType.getTypeId());

			this.setId(id);
			this.setTitle(getShortName() + " (" + aType.getName() + ")");
		}
	}

	public String getTitle() {
		return mTitle;
	}

	public String getId() {
		return mId;
	}

	public File getFile() {
		return mFile;
	}

	public int getLine(){
		return mLine;
	}

	public String getLink(){
		return mLink;
	}
}
