/*
 * Immutable record of one app type: its numeric id, the string used for it in manifests, and its
 * display name.
 */
package com.garmin.monkeybrains.manifest;

public class AppType {
	private final int mAppTypeId;
	private final String mManifestId;
	private final String mName;
	
	public AppType(int appTypeId, String manifestId, String name) {
		mAppTypeId = appTypeId;
		mManifestId = manifestId;
		mName = name;
	}
	
	public int getAppTypeId() { return mAppTypeId; }
	public String getManifestValue() { return mManifestId; }
	public String getName() { return mName; }
}
