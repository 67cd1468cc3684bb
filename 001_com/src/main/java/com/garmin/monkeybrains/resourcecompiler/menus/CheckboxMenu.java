package com.garmin.monkeybrains.resourcecompiler.menus;

import com.garmin.monkeybrains.resourcecompiler.drawables.Drawable;

public class CheckboxMenu extends Menu2 {

	public final static String TAG_CHECKBOX_MENU = "checkbox-menu";

	/**
	 * This exception is thrown if a second selected item is being added after a selected item has already been added in the list.
	 */
	public static class DefaultSelectionAlreadyDefinedException extends Exception {
		private static final long serialVersionUID = 5277034524303862015L;
	}

	/**
	 * Records whether any item added so far is checked by default. Nothing resets it.
	 */
	private boolean mAlreadyHaveASelectedItem = false;

	public CheckboxMenu(final String id, final String title, final Drawable customTitle, final String iconResource, final String theme, final String dividerType)
	{
		super(id, title, customTitle, iconResource, theme, dividerType);
	}

	/**
	 * INVALID API on CheckboxMenu
	 */
	@Override
	public void addMenuItem(final MenuItem menuItem) {}

	/**
	 * Add a menu item to the CheckboxMenu. Checks to make sure that a second item has not already been selected by default as only one item can be selected by default
	 * @param menuItem
	 * @throws DefaultSelectionAlreadyDefinedException
	 */
	public void addCheckboxMenuItem(final CheckboxMenuItem menuItem) throws DefaultSelectionAlreadyDefinedException {
		// At most one item may be checked by default. A second such item throws before being
		// added, so the menu is left unchanged.
		if (menuItem.isSelectedByDefault())
		{
			if (mAlreadyHaveASelectedItem)
			{
				throw new DefaultSelectionAlreadyDefinedException();
			}

			mAlreadyHaveASelectedItem = true;
		}

		// Calls the base add directly, because this class's own addMenuItem override ignores its
		// argument.
		super.addMenuItem(menuItem);
	}

	@Override
	protected String getApiSymbol()
	{
		return "CheckboxMenu";
	}
}
