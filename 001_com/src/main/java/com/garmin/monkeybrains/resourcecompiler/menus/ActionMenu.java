/*
 * Holds the id and theme of an action menu, and passes a null title to the Menu superclass. The
 * theme constants give the default theme, the accepted theme pattern and a readable form of that
 * pattern.
 */
package com.garmin.monkeybrains.resourcecompiler.menus;

public class ActionMenu extends Menu {
    public final static String TAG_ACTION_MENU = "action-menu";

    public static final String API_SYMBOL = "ActionMenu";
    public static final String ATTR_THEME = "theme";
    public static final String THEME_DEFAULT = "WatchUi.ACTION_MENU_THEME_DARK";
    public static final String[] THEME_REGEXS = {"(((\\$\\.)?Toybox\\.)?Watch)?Ui\\.ACTION_MENU_THEME_\\w+"};
    public static final String[] THEME_FORMATS = {"WatchUi.ACTION_MENU_THEME_<theme id>"};

    private final String mTheme;

    public ActionMenu(String id, String theme) {
        super(id, null);
        mTheme = theme;
    }

    public String getTheme() { return mTheme; }
}
