package com.garmin.connectiq.common.manifest;

/**
 * Value object describing an app type read from the project info XML. Two app types are equal when their
 * manifest values are equal.
 */
public class AppType
{
	private final int mAppTypeId;
	private final String mManifestId;
	private final String mName;
	private final String mDescription;

	public AppType(int appTypeId, String manifestId, String name, String description)
	{
		mAppTypeId = appTypeId;
		mManifestId = manifestId;
		mName = name;
		mDescription = description;
	}

	@Override
	public boolean equals(Object obj)
	{
		// instanceof is false for null, so null is never equal; it also rejects subclasses of
		// other types before the cast.
		if (!(obj instanceof AppType))
			return false;
		if (obj == this)
			return true;

		AppType otherAppType = (AppType) obj;

		// Compare only using ID
		return mManifestId.equals(otherAppType.getManifestValue());
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		// Hashes only the manifest ID, matching equals, so app types that are equal share a hash
		// code.
		result = prime * result + ((mManifestId == null) ? 0 : mManifestId.hashCode());
		return result;
	}


	public int getAppTypeId()
	{
		return mAppTypeId;
	}

	public String getManifestValue()
	{
		return mManifestId;
	}

	public String getName()
	{
		return mName;
	}

	public String getDescription()
	{
		return mDescription;
	}

}
