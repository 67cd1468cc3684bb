/*
 * Wraps a parsed Menu in a MenuResource, reusing the menu's own id.
 */
package com.garmin.monkeybrains.resourcecompiler;

import com.garmin.monkeybrains.resourcecompiler.menus.Menu;

public class MenuProcessor {

	public Resource processMenu(Menu aMenu) {
		return new MenuResource(aMenu.getId(), aMenu);
	}

}
