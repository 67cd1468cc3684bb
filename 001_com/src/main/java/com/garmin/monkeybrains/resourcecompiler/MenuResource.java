/*
 * Emits a menu as a Monkey C class that extends Ui.Menu and is named by the resource id. Its
 * initialize sets the title when one is present and adds one item per MenuItem.
 */
package com.garmin.monkeybrains.resourcecompiler;

import com.garmin.monkeybrains.resourcecompiler.menus.Menu;
import com.garmin.monkeybrains.resourcecompiler.menus.MenuItem;

public class MenuResource extends Resource {

	private Menu mMenu;

	public MenuResource(String aId, Menu aMenu) {
		super(Resource.Type.MENU, aId, null);
		mMenu = aMenu;
	}

	public Menu getMenu() {
		return mMenu;
	}

	@Override
	public void toRezEntry(StringBuilder sb) {

		sb.append("	using Toybox.WatchUi as Ui;\n\n");

		sb.append("	class " + mId + " extends Ui.Menu {\n\n");

		sb.append("		function initialize() {\n");

		if (mMenu.getTitle() != null) {
			sb.append("\t\t\tMenu.setTitle(\"" + mMenu.getTitle() + "\");");
		}

		for (MenuItem item : mMenu.getMenuItems()) {
			// Each item passes its label as a string and its id as a symbol.
			sb.append("			addItem(\"" + item.getLabel() + "\", :"+ item.getId() + ");\n");
		}

		sb.append("		}\n\n");
		sb.append("	}\n\n");

	}

}
