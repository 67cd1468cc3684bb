/*
 * Generates MonkeyC source for a menu resource. toRezEntry picks a generator by the runtime kind
 * of the held Menu, and each generator writes a class extending the matching WatchUi menu type
 * whose initialize sets up the menu and adds every item. Menu2-style and action menus build an
 * options hash and add items through each item's newInstanceString, while a plain Menu uses
 * setTitle and addItem with a label and a symbol. Text starting with "@" is rewritten into a
 * barrel-qualified Rez reference through getBarrelModule, and "\@" yields a literal string
 * instead. When the resource scope differs from the application scope, only a placeholder comment
 * line is written.
 */
package com.garmin.monkeybrains.resourcecompiler.menus;

import com.garmin.connectiq.common.monkeyc.ResourceType;
import com.garmin.monkeybrains.compiler2.Compiler2;
import com.garmin.monkeybrains.compiler2.ir.meta.FileInfo;
import com.garmin.monkeybrains.compiler2.project.MonkeyCWriter;
import com.garmin.monkeybrains.resourcecompiler.Resource;
import com.garmin.monkeybrains.resourcecompiler.drawables.Drawable;

import java.util.HashMap;
import java.util.List;

public class MenuResource extends Resource {

    public static final String ATTR_LABEL = "label";
    public static final String ATTR_SUBLABEL = "subLabel";
    public static final String ATTR_DISABLED_SUB_LABEL = "disabledSubLabel";
    public static final String ATTR_ICON = "icon";
    public static final String ATTR_CHECKED = "checked";
    public static final String ATTR_THEME = "theme";
    public static final String ATTR_DIVIDER_TYPE = "dividerType";

    public static final String THEME_DISABLED = "disabled";

    /**
     * Accepted forms of the theme attribute: a menu theme constant whose "$.", "Toybox." and
     * "Watch" prefixes are optional, so "Ui.MENU_THEME_X", "WatchUi.MENU_THEME_X" and
     * "$.Toybox.WatchUi.MENU_THEME_X" all match, or the literal "disabled".
     */
    public static final String[] THEME_REGEXS =
    {
        "(((\\$\\.)?Toybox\\.)?Watch)?Ui\\.MENU_THEME_\\w+",
        THEME_DISABLED
    };
    /**
     * Readable forms, listed in the same order as THEME_REGEXS.
     */
    public static final String[] THEME_FORMATS =
    {
        "WatchUi.MENU_THEME_<theme id>",
        THEME_DISABLED
    };

    /**
     * Same optional-prefix scheme as the theme patterns, here for Menu2 divider type constants.
     */
    public static final String[] DIVIDER_TYPE_REGEXS =
    {
        "(((\\$\\.)?Toybox\\.)?Watch)?Ui\\.Menu2\\.DIVIDER_TYPE_\\w+"
    };
    public static final String[] DIVIDER_TYPE_FORMATS =
    {
        "WatchUi.Menu2.DIVIDER_TYPE_<divider type id>"
    };

    /**
     * Parsed menu data, and its concrete subclass decides which generator runs.
     */
    private Menu mMenu;

    /**
     * Constructor
     * @param aId Menu id
     * @param aBarrel optional barrel name
     * @param aMenu Generic menu data
     * @param info File info about the source resource
     */
    public MenuResource(String aId, String aBarrel, Menu aMenu, FileInfo info) {
        super(ResourceType.MENU, aId, aBarrel, null, info);
        mMenu = aMenu;
    }

    /**
     * @return The menu instance.
     */
    public Menu getMenu() {
        return mMenu;
    }

    /**
     * Create a MonkeyC rez entry and add it to the MonkeyC writer
     * @param writer MonkeyC writer
     * @param aAppScope application scope
     */
    @Override
    public void toRezEntry(MonkeyCWriter writer, Compiler2.ApplicationScope aAppScope) {
        // Check that the current application scope matches the scope
        // specified for this resource.  If it does not match, then write
        // out a place holder into the rez file.
        if (mScope == aAppScope) {
            // CheckboxMenu and Menu2 share one generator, which casts the held menu to Menu2 and
            // takes the base class name from getApiSymbol.
            if (mMenu instanceof CheckboxMenu) {
                toMenu2RezEntry(writer);
            } else if (mMenu instanceof Menu2) {
                toMenu2RezEntry(writer);
            } else if (mMenu instanceof ActionMenu) {
                toActionMenuRezEntry(writer);
            } else {
                // Any menu that is not one of the three checked kinds gets the plain WatchUi.Menu
                // form.
                toMenuRezEntry(writer);
            }
        } else {
            // Emit a place holder into the rez file.
            writer.emitLine("// menu " + mId);
        }

    }

    /**
     * The emitted initialize passes one options hash to the super initialize, then emits one
     * addItem call per item, in list order. The two closing braces end initialize and then the
     * class.
     */
    private void toMenu2RezEntry(MonkeyCWriter writer) {
        Menu2 menu2 = (Menu2)mMenu;
        writer.emitLine("class " + mId + " extends WatchUi." + menu2.getApiSymbol() + " {");

        writer.emitLine("function initialize() {");

        HashMap<String, String> options = new HashMap<>();
        String title = null;
        if (menu2.getTitle() != null) {
            title = menu2.getTitle();
            // A resource reference has its "@"+module prefix replaced by "$."+module+"Rez.", and
            // the result is passed as a reference without loadResource, unlike the plain Menu
            // path.
            if (title.startsWith("@")) {
                String module = getBarrelModule(title, "Strings");
                title = title.replace("@" + module, "$." + module + "Rez" + ".");
            } else if (title.startsWith("\\@")) {
                // Escaped at.  Just remove the escape.
                title = '"' + title.substring(1) + '"';
            } else {
                title = '"' + title + '"';
            }
        } else if (menu2.getCustomTitle() != null) {
            // A custom title drawable has its setup code written into the main output first. Its
            // construction expression is then rendered into a separate writer, so that the
            // expression text can become the title option value. preNewInstance must run before
            // newInstance.
            Drawable customTitle = menu2.getCustomTitle();
            customTitle.preNewInstance(writer);
            MonkeyCWriter titleWriter = new MonkeyCWriter();
            customTitle.newInstance(titleWriter);
            title = titleWriter.toString();
        }

        if (title != null) {
            options.put("title", title);
        }

        if (menu2.getIconResource() != null) {
            String icon = menu2.getIconResource();

            // Optionally accept the drawable as just the drawable id, or the drawable's fully
            // qualified rez identifier.
            String[] split = icon.split("\\.");
            // Only the last dot-separated segment names the drawable, so both "Foo" and
            // "Rez.Drawables.Foo" give "$.<module>Rez.Drawables.Foo".
            String iconRezId = String.format(
                                    "$.%sRez.Drawables.%s",
                                    getBarrelModule(icon, "Drawables"),
                                    split[split.length - 1]);
            // The icon option is a centred Bitmap built from the rez id, not the bare id.
            icon = String.format("new $.Toybox.WatchUi.Bitmap({:rezId=>%s, :locX=>$.Toybox.WatchUi.LAYOUT_HALIGN_CENTER, :locY=>$.Toybox.WatchUi.LAYOUT_VALIGN_CENTER})", iconRezId);
            options.put(ATTR_ICON, icon);
        }

        String theme = menu2.getTheme();
        if (theme != null) {
            // Special case for disabled theme
            if (theme.equals(THEME_DISABLED)) {
                // For "disabled", the theme key is kept but given a null value in place of the
                // word.
                options.put(ATTR_THEME, null);
            } else {
                options.put(ATTR_THEME, theme);
            }
        }

        String dividerType = menu2.getDividerType();
        if (dividerType != null) {
            options.put(ATTR_DIVIDER_TYPE, dividerType);
        }

        String optionsHashString = optionsToMonkeyCHash(options);
        // With no title, icon, theme or divider, initialize receives the literal null instead of
        // an empty hash.
        if (optionsHashString.isEmpty()) {
            optionsHashString = "null";
        }
        writer.emitLine(menu2.getApiSymbol() + ".initialize(" + optionsHashString + ");");

        List<MenuItem> items = menu2.getMenuItems();
        for (MenuItem item : items) {
            String newMenuItemSourceCode = item.newInstanceString();
            writer.emitLine("addItem(" + newMenuItemSourceCode + ");");
        }

        // function initialize
        writer.emitLine("}");

        // class
        writer.emitLine("}");
    }

    /**
     * The plain Menu is initialized with no arguments, and its title and items are set by calls
     * afterwards.
     */
    private void toMenuRezEntry(MonkeyCWriter writer) {
        writer.emitLine("class " + mId + " extends WatchUi.Menu {");

        writer.emitLine("function initialize() {");

        writer.emitLine("Menu.initialize();");

        if (mMenu.getTitle() != null) {
            String title = mMenu.getTitle();
            if (title.startsWith("@")) {
                String module = getBarrelModule(title, "Strings");
                // Here a "@" reference is wrapped in loadResource and cast to String, because
                // setTitle is given the loaded text.
                title = "(WatchUi.loadResource(" + title.replace("@" + module, "$." + module + "Rez" + ".") + ") as String)";
            } else if (title.startsWith("\\@")) {
                // Escaped at.  Just remove the escape.
                title = '"' + title.substring(1) + '"';
            } else {
                title = '"' + title + '"';
            }
            writer.emitLine("Menu.setTitle(" + title +");");
        }

        List<MenuItem> menuItems = mMenu.getMenuItems();
        for (MenuItem item : menuItems) {
            String label = item.getLabel();
            // Each label must be non-null here; getLabel returning null would throw
            // NullPointerException.
            if (label.startsWith("@")) {
                String module = getBarrelModule(label, "Strings");
                label = "(WatchUi.loadResource(" + label.replace("@" + module, "$." + module + "Rez" + ".") + ") as String)";
            } else if (label.startsWith("\\@")) {
                // Escaped at.  Just remove the escape.
                label = '"' + label.substring(1) + '"';
            } else {
                label = '"' + label + '"';
            }

            // The item id is emitted as a MonkeyC symbol, so "start" becomes :start.
            writer.emitLine("addItem(" + label + ", :" + item.getId() + ");");
        }

        writer.emitLine("}");
        writer.emitLine("}");
    }

    private void toActionMenuRezEntry(MonkeyCWriter writer) {
        ActionMenu actionMenu = (ActionMenu) mMenu;
        writer.emitLine("class " + mId + " extends WatchUi." + "ActionMenu" + " {");
        writer.emitLine("function initialize() {");

        HashMap<String, String> options = new HashMap<>();
        // The theme key is always put, even when getTheme returns null. Unlike the Menu2 path, an
        // empty hash string is not replaced by null.
        options.put(ATTR_THEME, actionMenu.getTheme());

        String optionsHashString = optionsToMonkeyCHash(options);
        writer.emitLine("ActionMenu" + ".initialize(" + optionsHashString + ");");

        List<MenuItem> actionItems = actionMenu.getMenuItems();
        for (MenuItem item : actionItems) {
            String newMenuItemCode = item.newInstanceString();
            writer.emitLine("addItem(" + newMenuItemCode + ");");
        }

        writer.emitLine("}");
        writer.emitLine("}");
    }
}
