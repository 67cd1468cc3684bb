package com.garmin.connectiq.common.manifest;

/**
 * A permission read from projectInfo.xml: the label a manifest uses (e.g. "Positioning"), the
 * symbol of the API module it unlocks (e.g. "Toybox_Position") and a display name. Two permissions
 * are equal when their labels are equal.
 */
public class Permission
{
	private final String mLabel;
	private final String mSymbol;
	private final String mName;

	public Permission(String label, String symbol, String name)
	{
		mLabel = label;
		mSymbol = symbol;
		mName = name;
	}

	public String getLabel()
	{
		return mLabel;
	}

	public String getSymbol()
	{
		return mSymbol;
	}

	public String getName()
	{
		return mName;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (!(obj instanceof Permission))
			return false;
		return mLabel.equals(((Permission) obj).getLabel());
	}

	@Override
	public int hashCode()
	{
		return mLabel.hashCode();
	}

	@Override
	public String toString()
	{
		return mLabel;
	}
}
