/*
 * Holds a menu's id, its optional title and its items in insertion order. Subclasses add the state
 * their WatchUi menu types need.
 */
package com.garmin.monkeybrains.resourcecompiler.menus;

import java.util.ArrayList;
import java.util.List;

/**
 * Menu resource object for a menu item in a resources.xml file.
 */
public class Menu {
	public final static String TAG_MENUS = "menus";

	public final static String TAG_MENU = "menu";

	protected final String mId;

	protected final String mTitle;

	protected final List<MenuItem> mItems;

	public Menu(final String id, final String title) {
		mId = id;
		mTitle = title;
		mItems = new ArrayList<MenuItem>();
	}

	public String getId() { return mId; }

	public String getTitle() { return mTitle; }

	public void addMenuItem(final MenuItem menuItem) {
		mItems.add(menuItem);
	}

	/**
	 * Returns the live list, so changes made by callers alter this menu.
	 */
	public List<MenuItem> getMenuItems() {
		return mItems;
	}
}
