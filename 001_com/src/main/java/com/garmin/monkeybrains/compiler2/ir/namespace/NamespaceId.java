package com.garmin.monkeybrains.compiler2.ir.namespace;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Full path that unique identifies a value in the Namespace. Also holds keywords for certain symbol names such as
 * LABEL_NAMESPACEID_STATICS and LABEL_NAMESPACEID_GLOBALS.
 */
public class NamespaceId implements Comparable<NamespaceId> {

    /**
     * Keywords
     */
    public static final String LABEL_NAMESPACEID_STATICS = "statics";
    /**
     * Each of these labels is a dotted path whose first module is "$". getLabel treats ids that
     * start with "$" differently from all others.
     */
    public static final String LABEL_NAMESPACEID_GLOBALS = "$";
    public static final String LABEL_NAMESPACEID_TOYBOX = "$.Toybox";
    public static final String LABEL_NAMESPACEID_REZ = "$.Rez";
    public static final String LABEL_NAMESPACEID_BACKGROUND_REZ = "$.BackgroundRez";
    public static final String LABEL_NAMESPACEID_GLANCE_REZ = "$.GlanceRez";
    public static final String LABEL_NAMESPACEID_TEST_TEST = "$.Toybox.Test.Test";
    public static final String LABEL_NAMESPACEID_REZ_STYLES = "$.Rez.Styles";
    public static final String LABEL_NAMESPACEID_BACKGROUND_REZ_STYLES = "$.BackgroundRez.Styles";
    public static final String LABEL_NAMESPACEID_GLANCE_REZ_STYLES = "$.GlanceRez.Styles";
    public static final String LABEL_NAMESPACEID_AUDIO_CONTAINER_WAV = "$.Toybox.Audio.CONTAINER_WAV";
    public static final String LABEL_NAMESPACEID_AUDIO_CONTAINER_OGG = "$.Toybox.Audio.CONTAINER_OGG";
    public static final String LABEL_NAMESPACEID_APPLICATION = "$.Toybox.Application";
    public static final String LABEL_NAMESPACEID_APPLICATION_GETGLANCEVIEW = "$.Toybox.Application.getGlanceView";
    public static final String LABEL_NAMESPACEID_APPLICATION_GETINITIALVIEW = "$.Toybox.Application.getInitialView";
    public static final String LABEL_NAMESPACEID_APPLICATION_GETSENSORDELEGATE = "$.Toybox.Application.getSensorDelegate";
    public static final String LABEL_NAMESPACEID_COMPLICATIONS = "$.Toybox.Complications";
    public static final String LABEL_NAMESPACEID_COMPLICATIONS_EXITTO = "$.Toybox.Complications.exitTo";
    public static final String LABEL_NAMESPACEID_COMPLICATIONS_GETCOMPLICATION = "$.Toybox.Complications.getComplication";
    public static final String LABEL_NAMESPACEID_COMPLICATIONS_GETCOMPLICATIONS = "$.Toybox.Complications.getComplications";
    public static final String LABEL_NAMESPACEID_COMPLICATIONS_REGISTERCOMPLICATION = "$.Toybox.Complications.registerComplicationChangeCallback";
    public static final String LABEL_NAMESPACEID_COMPLICATIONS_SUBSCRIBE = "$.Toybox.Complications.subscribeToUpdates";
    public static final String LABEL_NAMESPACEID_COMPLICATIONS_UNSUBSCRIBE = "$.Toybox.Complications.unsubscribeFromUpdates";
    public static final String LABEL_NAMESPACEID_COMPLICATIONS_UNSUBSCRIBEALL = "$.Toybox.Complications.unsubscribeFromAllUpdates";
    public static final String LABEL_NAMESPACEID_COMPLICATIONS_UPDATECOMPLICATION = "$.Toybox.Complications.updateComplication";
    public static final String LABEL_NAMESPACEID_COMPLICATION_SUBSCRIBER = "$.Toybox.ComplicationSubscriber";
    public static final String LABEL_NAMESPACEID_COMPLICATION_PUBLISHER = "$.Toybox.ComplicationPublisher";
    public static final String LABEL_NAMESPACEID_GRAPHICS = "$.Toybox.Graphics";
    public static final String LABEL_NAMESPACEID_WATCHUI = "$.Toybox.WatchUi";
    public static final String LABEL_NAMESPACEID_WATCHUI_MENU2 = "$.Toybox.WatchUi.Menu2";
    public static final String LABEL_NAMESPACEID_WATCHUI_WATCHFACE = "$.Toybox.WatchUi.WatchFace";
    public static final String LABEL_NAMESPACEID_FUNCTIONDEF = "$.Toybox.Lang.Functiondef";
    public static final String LABEL_NAMESPACEID_MODULEDEF =  "$.Toybox.Lang.Moduledef";
    public static final String LABEL_NAMESPACEID_CLASSDEF =  "$.Toybox.Lang.Classdef";
    public static final String LABEL_NAMESPACEID_LANG = "$.Toybox.Lang";
    public static final String LABEL_NAMESPACEID_BOOLEAN = "$.Toybox.Lang.Boolean";
    public static final String LABEL_NAMESPACEID_NUMBER= "$.Toybox.Lang.Number";
    public static final String LABEL_NAMESPACEID_FLOAT= "$.Toybox.Lang.Float";
    public static final String LABEL_NAMESPACEID_LONG= "$.Toybox.Lang.Long";
    public static final String LABEL_NAMESPACEID_DOUBLE= "$.Toybox.Lang.Double";
    public static final String LABEL_NAMESPACEID_STRING= "$.Toybox.Lang.String";
    public static final String LABEL_NAMESPACEID_CHAR= "$.Toybox.Lang.Char";
    public static final String LABEL_NAMESPACEID_SYMBOL= "$.Toybox.Lang.Symbol";
    public static final String LABEL_NAMESPACEID_ARRAY= "$.Toybox.Lang.Array";
    public static final String LABEL_NAMESPACEID_BYTEARRAY= "$.Toybox.Lang.ByteArray";
    public static final String LABEL_NAMESPACEID_DICTIONARY= "$.Toybox.Lang.Dictionary";
    public static final String LABEL_NAMESPACEID_EXCEPTION= "$.Toybox.Lang.Exception";
    public static final String LABEL_NAMESPACEID_METHOD= "$.Toybox.Lang.Method";
    public static final String LABEL_NAMESPACEID_METHOD_INVOKE= "$.Toybox.Lang.Method.invoke";
    public static final String LABEL_NAMESPACEID_OBJECT= "$.Toybox.Lang.Object";
    public static final String LABEL_NAMESPACEID_RESOURCEID= "$.Toybox.Lang.ResourceId";
    public static final String LABEL_NAMESPACEID_WEAKREFERENCE= "$.Toybox.Lang.WeakReference";
    public static final String LABEL_NAMESPACEID_POSITION = "$.Toybox.Position";
    public static final String LABEL_NAMESPACEID_POSITION_ENABLELOCATIONEVENTS = "$.Toybox.Position.enableLocationEvents";
    public static final String LABEL_NAMESPACEID_POSITION_GETINFO = "$.Toybox.Position.getInfo";
    public static final String LABEL_NAMESPACEID_TEST = "$.Toybox.Test";
    public static final String LABEL_NAMESPACEID_TEST_ASSERT = "$.Toybox.Test.assert";
    public static final String LABEL_NAMESPACEID_TEST_ASSERTEQUAL = "$.Toybox.Test.assertEqual";
    public static final String LABEL_NAMESPACEID_TEST_ASSERTEQUALMESSAGE = "$.Toybox.Test.assertEqualMessage";
    public static final String LABEL_NAMESPACEID_TEST_ASSERTMESSAGE = "$.Toybox.Test.assertMessage";
    public static final String LABEL_NAMESPACEID_TEST_ASSERTNOTEQUAL = "$.Toybox.Test.assertNotEqual";
    public static final String LABEL_NAMESPACEID_TEST_ASSERTNOTEQUALMESSAGE = "$.Toybox.Test.assertNotEqualMessage";

    /**
     * Pre-defined Namespace Ids.
     */
    public static final NamespaceId STATICS = parse(LABEL_NAMESPACEID_STATICS);
    /**
     * These run during class initialization, before SPLIT_REGEX appears in the text. parse works
     * here only because SPLIT_REGEX is a compile-time constant that gets inlined. If it stopped
     * being a constant expression, it would still be null at this point.
     */
    public static final NamespaceId GLOBALS = parse(LABEL_NAMESPACEID_GLOBALS);
    public static final NamespaceId TOYBOX = parse(LABEL_NAMESPACEID_TOYBOX);
    public static final NamespaceId LANG = parse(LABEL_NAMESPACEID_LANG);
    public static final NamespaceId REZ = parse(LABEL_NAMESPACEID_REZ);
    public static final NamespaceId BACKGROUND_REZ = parse(LABEL_NAMESPACEID_BACKGROUND_REZ);
    public static final NamespaceId GLANCE_REZ = parse(LABEL_NAMESPACEID_GLANCE_REZ);
    public static final NamespaceId TEST_TEST = parse(LABEL_NAMESPACEID_TEST_TEST);
    public static final NamespaceId OBJECT = parse(LABEL_NAMESPACEID_OBJECT);
    public static final NamespaceId METHOD = parse(LABEL_NAMESPACEID_METHOD);
    public static final NamespaceId METHOD_INVOKE = parse(LABEL_NAMESPACEID_METHOD_INVOKE);
    public static final NamespaceId ARRAY = parse(LABEL_NAMESPACEID_ARRAY);
    public static final NamespaceId BYTEARRAY = parse(LABEL_NAMESPACEID_BYTEARRAY);
    public static final NamespaceId DICTIONARY = parse(LABEL_NAMESPACEID_DICTIONARY);
    public static final NamespaceId NUMBER = parse(LABEL_NAMESPACEID_NUMBER);
    public static final NamespaceId FLOAT= parse(LABEL_NAMESPACEID_FLOAT);
    public static final NamespaceId LONG= parse(LABEL_NAMESPACEID_LONG);
    public static final NamespaceId DOUBLE= parse(LABEL_NAMESPACEID_DOUBLE);
    public static final NamespaceId BOOLEAN= parse(LABEL_NAMESPACEID_BOOLEAN);
    public static final NamespaceId SYMBOL= parse(LABEL_NAMESPACEID_SYMBOL);
    public static final NamespaceId STRING= parse(LABEL_NAMESPACEID_STRING);
    public static final NamespaceId CHAR= parse(LABEL_NAMESPACEID_CHAR);
    public static final NamespaceId EXCEPTION= parse(LABEL_NAMESPACEID_EXCEPTION);
    public static final NamespaceId RESOURCEID= parse(LABEL_NAMESPACEID_RESOURCEID);
    public static final NamespaceId WEAKREFERENCE= parse(LABEL_NAMESPACEID_WEAKREFERENCE);
    public static final NamespaceId REZ_STYLES = parse(LABEL_NAMESPACEID_REZ_STYLES);
    public static final NamespaceId BACKGROUND_REZ_STYLES = parse(LABEL_NAMESPACEID_BACKGROUND_REZ_STYLES);
    public static final NamespaceId GLANCE_REZ_STYLES = parse(LABEL_NAMESPACEID_GLANCE_REZ_STYLES);
    public static final NamespaceId AUDIO_CONTAINER_WAV = parse(LABEL_NAMESPACEID_AUDIO_CONTAINER_WAV);
    public static final NamespaceId AUDIO_CONTAINER_OGG = parse(LABEL_NAMESPACEID_AUDIO_CONTAINER_OGG);
    public static final NamespaceId APPLICATION = parse(LABEL_NAMESPACEID_APPLICATION);
    public static final NamespaceId APPLICATION_GETGLANCEVIEW= parse(LABEL_NAMESPACEID_APPLICATION_GETGLANCEVIEW);
    public static final NamespaceId APPLICATION_GETINITIALVIEW= parse(LABEL_NAMESPACEID_APPLICATION_GETINITIALVIEW);
    public static final NamespaceId APPLICATION_GETSENSORDELEGATE= parse(LABEL_NAMESPACEID_APPLICATION_GETSENSORDELEGATE);
    public static final NamespaceId COMPLICATIONS = parse(LABEL_NAMESPACEID_COMPLICATIONS);
    public static final NamespaceId COMPLICATIONS_EXITTO = parse(LABEL_NAMESPACEID_COMPLICATIONS_EXITTO);
    public static final NamespaceId COMPLICATIONS_GETCOMPLICATION = parse(LABEL_NAMESPACEID_COMPLICATIONS_GETCOMPLICATION);
    public static final NamespaceId COMPLICATIONS_GETCOMPLICATIONS= parse(LABEL_NAMESPACEID_COMPLICATIONS_GETCOMPLICATIONS);
    public static final NamespaceId COMPLICATIONS_REGISTERCOMPLICATION = parse(LABEL_NAMESPACEID_COMPLICATIONS_REGISTERCOMPLICATION);
    public static final NamespaceId COMPLICATIONS_SUBSCRIBE = parse(LABEL_NAMESPACEID_COMPLICATIONS_SUBSCRIBE);
    public static final NamespaceId COMPLICATIONS_UNSUBSCRIBE= parse(LABEL_NAMESPACEID_COMPLICATIONS_UNSUBSCRIBE);
    public static final NamespaceId COMPLICATIONS_UNSUBSCRIBEALL = parse(LABEL_NAMESPACEID_COMPLICATIONS_UNSUBSCRIBEALL);
    public static final NamespaceId COMPLICATIONS_UPDATECOMPLICATION = parse(LABEL_NAMESPACEID_COMPLICATIONS_UPDATECOMPLICATION);
    public static final NamespaceId COMPLICATION_SUBSCRIBER = parse(LABEL_NAMESPACEID_COMPLICATION_SUBSCRIBER);
    public static final NamespaceId COMPLICATION_PUBLISHER = parse(LABEL_NAMESPACEID_COMPLICATION_PUBLISHER);
    public static final NamespaceId GRAPHICS = parse(LABEL_NAMESPACEID_GRAPHICS);
    public static final NamespaceId POSITION = parse(LABEL_NAMESPACEID_POSITION);
    public static final NamespaceId POSITION_ENABLELOCATIONEVENTS = parse(LABEL_NAMESPACEID_POSITION_ENABLELOCATIONEVENTS);
    public static final NamespaceId POSITION_GETINFO = parse(LABEL_NAMESPACEID_POSITION_GETINFO);
    public static final NamespaceId TEST= parse(LABEL_NAMESPACEID_TEST);
    public static final NamespaceId TEST_ASSERT= parse(LABEL_NAMESPACEID_TEST_ASSERT);
    public static final NamespaceId TEST_ASSERTEQUAL= parse(LABEL_NAMESPACEID_TEST_ASSERTEQUAL);
    public static final NamespaceId TEST_ASSERTEQUALMESSAGE= parse(LABEL_NAMESPACEID_TEST_ASSERTEQUALMESSAGE);
    public static final NamespaceId TEST_ASSERTMESSAGE= parse(LABEL_NAMESPACEID_TEST_ASSERTMESSAGE);
    public static final NamespaceId TEST_ASSERTNOTEQUAL= parse(LABEL_NAMESPACEID_TEST_ASSERTNOTEQUAL);
    public static final NamespaceId TEST_ASSERTNOTEQUALMESSAGE= parse(LABEL_NAMESPACEID_TEST_ASSERTNOTEQUALMESSAGE);
    public static final NamespaceId WATCHUI = parse(LABEL_NAMESPACEID_WATCHUI);
    public static final NamespaceId WATCHUI_MENU2 = parse(LABEL_NAMESPACEID_WATCHUI_MENU2);
    public static final NamespaceId WATCHUI_WATCHFACE = parse(LABEL_NAMESPACEID_WATCHUI_WATCHFACE);

    /**
     * For quickly-accessing generic test assertion calls
     */
    public static final NamespaceId[] TEST_ASSERTS = {
        TEST_ASSERT,
        TEST_ASSERTEQUAL,
        TEST_ASSERTEQUALMESSAGE,
        TEST_ASSERTMESSAGE,
        TEST_ASSERTNOTEQUAL,
        TEST_ASSERTNOTEQUALMESSAGE
    };

    /**
     * Empty NamespaceIds used as wildcard and unknown markers.
     */
    public static final NamespaceId ANY = new NamespaceId();
    /**
     * ANY and UNKNOWN both have no modules, so equals and hashCode cannot tell them apart from
     * each other or from any other empty id. Only a reference comparison can.
     */
    public static final NamespaceId UNKNOWN = new NamespaceId();

    public static final String SEPARATOR_API = "_";
    public static final String SEPARATOR_PRG = "/";
    public static final String SEPARATOR_NAMESPACE = ".";

    /**
     * LABEL_STATICS is the module that addStaticsLabel inserts, and LABEL_GLOBALS replaces "$" in
     * labels.
     */
    public static final String LABEL_STATICS = "<statics>";
    public static final String LABEL_GLOBALS = "globals";
    public static final String LABEL_TOYBOX = "Toybox";
    public static final String LABEL_RESOURCEID = "ResourceId";
    public static final String LABEL_NUMBER = "Number";
    public static final String LABEL_GETINITIALVIEW = "getInitialView";
    public static final String LABEL_BACKGROUND_REZ = "BackgroundRez";
    public static final String LABEL_GLANCE_REZ = "GlanceRez";
    public static final String LABEL_REZ = "Rez";

    // Break namespace into modules (split on '.')
    private static final String SPLIT_REGEX = "[.]";


    /**
     * Creates a new NamespaceId from an array of Strings. Splits the given Strings into modules whenever a "." is
     * detected and adds each new module to the modules list.
     * @param module Module Strings to parse
     * @return Parsed NamespaceId
     */
    public static NamespaceId parse(String ... module) {
        // For example, parse("$.Toybox", "Lang") gives [$, Toybox, Lang], and parse() with no
        // arguments gives an empty id. String.split drops trailing empty strings, so "a.b." gives
        // [a, b], while "a..b" keeps an empty module between them.
        NamespaceId id = new NamespaceId();
        for (int i = 0; i < module.length; ++i) {
            String[] split = module[i].split(SPLIT_REGEX);  // Split on "."
            for (String s : split) {
                id.mModules.add(s);                         // Add modules in current string
            }
        }
        return id;
    }

    /**
     * Creates a new NamespaceId from a Collection of modules.
     * @param modules Collection of modules
     * @return New NamespaceId with the modules in the given Collection
     */
    public static NamespaceId get(Collection<String> modules) {
        NamespaceId id = new NamespaceId();
        // The strings are added as given, without splitting. A string containing a dot becomes one
        // module, but it still prints, and so compares equal, the same as the split form.
        id.mModules.addAll(modules);
        return id;
    }

    /**
     * Appends the child namespace's modules to the parent namespace's modules and returns this id.
     * @param parent The parent prefix, where the new modules will be inserted
     * @param child The child namespace to add to the parent namespace
     * @return Appended NamespaceId
     */
    public static NamespaceId get(NamespaceId parent, String child) {
        NamespaceId ns = new NamespaceId();

        // Insert parent modules into namespace at the start
        if (parent != null) {
            ns.mModules.addAll(parent.mModules);
        }

        // Add child modules to the namespace (ex. Foo.bar into [Foo, bar])
        String[] split = child.split(SPLIT_REGEX);
        for (String s : split) {
            ns.mModules.add(s);
        }
        return ns;
    }

    /**
     * Returns true if the NamespaceId's modules list is empty.
     * @return True if modules is empty
     */
    public boolean isEmpty() {
        return mModules.size() == 0;
    }

    /**
     * Gets the NamespaceId's modules
     * @return NamespaceId modules
     */
    public List<String> getModules() {
        // The internal list is returned. Changing it does not clear the cached label, so getLabel
        // may then return a label built from the earlier modules.
        return mModules;
    }

    /**
     * Returns the last module in the NamespaceId
     * @return Last module if exists
     */
    public String getLastModule() {
        return isEmpty() ? null : mModules.get(mModules.size() - 1);
    }

    /**
     * Gets the parent NamespaceId, which has every module but the last one
     * @return Parent NamespaceId, or UNKNOWN if this NamespaceId is empty
     */
    public NamespaceId getParent() {
        if (!isEmpty()) {

            // Add all modules from this NamespaceId but the last one.
            List<String> newModules = new ArrayList<String>(mModules);
            // The modules are copied first, so this id is left unchanged. For example, [$, Foo,
            // bar] gives [$, Foo]. A one-module id gives a new empty id rather than UNKNOWN,
            // though the two compare equal.
            newModules.remove(newModules.size() - 1);
            return new NamespaceId(newModules);
        }
        // The shared UNKNOWN instance is returned, so callers must not modify its modules.
        return UNKNOWN;
    }

    /**
     * Does this NamespaceId begin with all of the modules from the given NamespaceId's modules list?
     * @param id The NamespaceId to be compared with
     * @return True if the parameter's modules are a prefix of this NamespaceId's modules
     */
    public boolean startsWith(NamespaceId id) {
        // An empty id is a prefix of every id, including another empty one.
        if (!id.isEmpty()) {
            if (id.getModules().size() > mModules.size()) return false;
            for (int index = 0; index < id.getModules().size(); ++index) {

                String mine = mModules.get(index);
                String otherModule = id.getModules().get(index);
                // This comparison is null-safe: two null modules match, and a null against a
                // non-null does not.
                if (otherModule != null ? !otherModule.equals(mine) : mine != null) return false;
            }
        }
        return true;
    }

    /**
     * Adds the statics label to the second last position in the NamespaceId's modules list
     */
    public void addStaticsLabel() {
        if (!mModules.isEmpty()) {
            // The label goes before the last module: [$, Foo, bar] becomes [$, Foo, <statics>,
            // bar], and [x] becomes [<statics>, x]. An empty id is left as it is.
            mModules.add(mModules.size() - 1, LABEL_STATICS);
        }
        // The modules may have changed, so the cached label is dropped and rebuilt by the next
        // getLabel call.
        mLabel = null;
    }

    /**
     * Returns this NamespaceId's label (string representation)
     * @param isApi Whether or not this is an API build
     * @return NamespaceId label
     */
    public String getLabel(boolean isApi) {
        // The label is cached after the first computation and returned by every later call. Only
        // addStaticsLabel clears the cache.
        if (mLabel == null) {
            String separator = SEPARATOR_PRG;
            List<String> modules = new ArrayList<String>();
            if (!mModules.isEmpty()) {
                // Ids rooted at "$" drop that module. API builds and Toybox ids use "_", so
                // $.Toybox.Lang.Number gives "Toybox_Lang_Number". Other ids use "/" and start
                // with "globals", so $.Foo.bar gives "globals/Foo/bar".
                if (this.startsWith(GLOBALS)) {
                    if (isApi || this.startsWith(TOYBOX)) {

                        separator = SEPARATOR_API;
                        if (mModules.size() == 1) {
                            // A bare "$" in this branch is returned as "globals" and is not
                            // cached.
                            return LABEL_GLOBALS;
                        }
                    } else {

                        modules.add(LABEL_GLOBALS);
                    }
                    modules.addAll(mModules.subList(1, mModules.size()));
                } else {

                    // Ids not under "$" keep all their modules joined by "/", so statics.x gives
                    // "statics/x". An empty id gives an empty label.
                    modules.addAll(mModules);
                }
            }
            // The modules are joined with dots and every dot is then replaced, so a dot inside a
            // module name also becomes the separator.
            mLabel = NamespaceId.get(modules).toString().replace(SEPARATOR_NAMESPACE, separator);
        }
        return mLabel;
    }

    @Override
    public boolean equals(Object obj) {
        // Equality compares the joined dotted string, so ids built by different routes that print
        // the same are equal. hashCode follows the same rule to stay consistent with it.
        return obj.toString().equals(toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    @Override
    public String toString() {
        boolean first = true;
        StringBuilder builder = new StringBuilder();
        for (String str : mModules) {
            if (first) {
                first = false;
            } else {
                builder.append(SEPARATOR_NAMESPACE);
            }
            builder.append(str);
        }
        return builder.toString();
    }

    @Override
    public int compareTo(NamespaceId other) {
        // Ordering is lexicographic on the dotted string, and a null argument sorts after this id.
        return other == null ? -1 : toString().compareTo(other.toString());
    }

    /**
     * Creates a new NamespaceId from a List of modules
     * @param modules List of modules to add to new NamespaceId
     */
    private NamespaceId(List<String> modules) {
        this();
        mModules.addAll(modules);
    }

    /**
     * Creates a new NamespaceId
     */
    private NamespaceId() {}

    /**
     * Creates a NamespaceId from a NamespaceId with the barrel's namespace inserted after the first module
     * @param id NamespaceId to place in the barrel
     * @param barrel barrel namespace to insert into the given NamespaceId
     * @return New barrel-specific NamespaceId
     */
    public static NamespaceId getIdInBarrel(NamespaceId id, String barrel) {
        // For example, [$, Foo, bar] with barrel B gives [$, B, Foo, bar]. The barrel string is
        // not split on dots, an empty id stays empty, and the given id is not modified.
        NamespaceId barrelSpecificNamespaceId = new NamespaceId();
        barrelSpecificNamespaceId.mModules.addAll(id.mModules);

        if (!barrelSpecificNamespaceId.mModules.isEmpty()) {
            barrelSpecificNamespaceId.mModules.add(1, barrel);
        }
        return barrelSpecificNamespaceId;
    }

    /**
     * This caches the getLabel result; null means it has not been computed yet.
     */
    private String mLabel;
    private final List<String> mModules = new ArrayList<String>();

}
