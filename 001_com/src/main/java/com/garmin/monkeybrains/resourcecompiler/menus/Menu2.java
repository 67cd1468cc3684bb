/*
 * Extends Menu with a custom title drawable, an icon resource, a theme and a divider type, and
 * names the WatchUi class to construct.
 */
package com.garmin.monkeybrains.resourcecompiler.menus;

import com.garmin.monkeybrains.resourcecompiler.drawables.Drawable;

public class Menu2 extends Menu{

	public final static String TAG_MENU2 = "menu2";

	protected final Drawable mCustomTitle;
	private final String mIconResource;
	private final String mTheme;
	private final String mDividerType;

	public Menu2(final String id, final String title, final Drawable customTitle, final String iconResource, final String theme, final String dividerType) {
		super(id, title);
		mCustomTitle = customTitle;
		mIconResource = iconResource;
		mTheme = theme;
		mDividerType = dividerType;
	}

	public Drawable getCustomTitle() { return mCustomTitle; }

	public String getIconResource() { return mIconResource; }

	public String getTheme() { return mTheme; }

	public String getDividerType() { return mDividerType; }

	/**
	 * Subclasses override this to choose the generated class; for example, CheckboxMenu returns
	 * CheckboxMenu. All fields here stay unchanged after construction.
	 */
	protected String getApiSymbol()
	{
		return "Menu2";
	}
}
