/*
 * Wraps a parsed Menu in a MenuResource keyed by the menu's id, together with its barrel and
 * source info.
 */
package com.garmin.monkeybrains.resourcecompiler.menus;

import com.garmin.monkeybrains.compiler2.ir.meta.FileInfo;
import com.garmin.monkeybrains.resourcecompiler.Resource;

public class MenuProcessor {
	public Resource processMenu(final Menu menu, final String barrel, final FileInfo info) {
		return new MenuResource(menu.getId(), barrel, menu, info);
	}
}
