package com.garmin.monkeybrains.resourcecompiler;

import com.garmin.connectiq.common.antlr.monkeybrains.MonkeyC2020Lexer;
import com.garmin.connectiq.common.monkeyc.ResourceType;
import com.garmin.monkeybrains.compiler2.Compiler2;
import com.garmin.monkeybrains.compiler2.ir.meta.FileInfo;
import com.garmin.monkeybrains.compiler2.ir.namespace.NamespaceId;
import com.garmin.monkeybrains.compiler2.project.MonkeyCWriter;
import com.garmin.monkeybrains.languageserver.project.Location;
import com.garmin.monkeybrains.resourcecompiler.cache.CachedResource;

import java.io.PrintStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.antlr.v4.runtime.Vocabulary;

/**
 * Class which represents a resource.
 */
public class Resource {

    /**
     * Both the plain and the aliased forms of WatchUi and Graphics are imported, so resource code
     * may use either name. Keep this list in step with REZ_IMPORT_ALIASES.
     */
    public static final String REZ_IMPORTS =
        "import Toybox.Lang;\n" +
        "using Toybox.WatchUi;\n" +
        "using Toybox.WatchUi as Ui;\n" +
        "using Toybox.Graphics;\n" +
        "using Toybox.Graphics as Gfx;\n";

    public static final Map<String, NamespaceId> REZ_IMPORT_ALIASES = new HashMap<String, NamespaceId>();
    public static final String REZ_MODULE = "Rez";
    public static final String BACKGROUND_REZ_MODULE = "BackgroundRez";
    public static final String GLANCE_REZ_MODULE = "GlanceRez";
    public static final String DRAWABLES_MODULE = "Drawables";
    public static final String FONTS_MODULE = "Fonts";
    public static final String JSON_DATA_MODULE = "JsonData";
    public static final String LAYOUTS_MODULE = "Layouts";
    public static final String MENUS_MODULE = "Menus";
    public static final String PROPERTIES_MODULE = "Properties";
    public static final String STRINGS_MODULE = "Strings";
    public static final String STYLES_MODULE = "Styles";

    public static final String RESOURCE_ID_TAG = "id";
    /**
     * One leading letter or underscore, then any word characters: "_icon2" matches, "2icon" does
     * not.
     */
    public static final String RESOURCE_ID_REGEX = "([a-zA-Z_]){1}(\\w)*";
    public static final String RESOURCE_SCOPE_TAG = "scope";
    public static final String RESOURCE_FILENAME_TAG = "filename";
    public static final String RESOURCE_PERSONALITY_TAG = "personality";

    public static final String REFERENCE_OPERATOR = "@";

    public static final Set<String> RESERVED_KEYWORDS;
    public static final Set<String> REZ_REFERENCE_MODULES;

    // Compute reserved keywords. This is done by accessing Lexer literal names with quotes stripped out.
    static {
        // Each alias name imported in REZ_IMPORTS maps to its namespace, so both "Gfx" and
        // "Graphics" resolve to the same id.
        REZ_IMPORT_ALIASES.put("Gfx", NamespaceId.GRAPHICS);
        REZ_IMPORT_ALIASES.put("Graphics", NamespaceId.GRAPHICS);
        REZ_IMPORT_ALIASES.put("Lang", NamespaceId.LANG);
        REZ_IMPORT_ALIASES.put("Ui", NamespaceId.WATCHUI);
        REZ_IMPORT_ALIASES.put("WatchUi", NamespaceId.WATCHUI);

        RESERVED_KEYWORDS = new HashSet<String>();
        final Vocabulary vocab = MonkeyC2020Lexer.VOCABULARY;
        // Token types run from 0 up to and including the max, so the bound is inclusive.
        for (int i = 0; i <= vocab.getMaxTokenType(); i++) {
            final String name = vocab.getLiteralName(i);
            if (name != null) {
                // Literal names come wrapped in single quotes, e.g. 'class'. Dropping the first
                // and last character leaves the bare text.
                final String keyword = name.substring(1, name.length() - 1);
                // Only identifier-shaped literals count as keywords. Operators and punctuation
                // such as "+=" fail the pattern and are left out.
                if (keyword.matches("([a-zA-Z_]|[\\u0080-\\ufffe])([a-zA-Z0-9_]|[\\u0080-\\ufffe])*")) {
                    RESERVED_KEYWORDS.add(keyword);
                }
            }
        }

        REZ_REFERENCE_MODULES = new HashSet<String>();
        REZ_REFERENCE_MODULES.add(DRAWABLES_MODULE);
        REZ_REFERENCE_MODULES.add(FONTS_MODULE);
        REZ_REFERENCE_MODULES.add(STRINGS_MODULE);
    }

    // protected properties of object
    /**
     * Resource type.
     */
    protected final ResourceType mType;

    /**
     * Resource identifier (id).
     */
    protected final String mId;

    /**
     * Label of the resource data, built from the scope, barrel and id (e.g. resource_cmp_id).
     */
    protected final String mLabel;

    /**
     * Resource application scope. Defaults to APPLICATION when no scope is given.
     */
    protected final Compiler2.ApplicationScope mScope;

    /**
     * If this resource was imported directly from a barrel this field will be populated with
     * the name of the barrel module. If the resource is in the projects res folder then this
     * will be null.
     */
    protected final String mBarrel;

    // private members of object
    /**
     * Cached resource object, which holds any cached data.
     */
    private final CachedResource mCachedResource;

    /**
     * Source locations of this resource
     */
    private final Set<Location> mLocations;

    /**
     * Returns the barrel module prefix of the resource referred to by the reference string
     * provided. If the reference points into the parent module itself, an empty string is returned.
     *
     * Example: for the reference `@MyBarrel.onMigrate` this function returns `MyBarrel.`
     * (including the trailing dot).
     *
     * @param reference string containing the resource reference
     * @param parentModule name of the module which contains this reference
     * @return barrel module prefix, or an empty string for a local reference
     */
    public static String getBarrelModule(String reference, String parentModule) {
        // The reference must start with the operator and contain a dot. With parent "Strings",
        // "@Strings.title" gives "" and "@Lib.Strings.title" gives "Lib.". Without a dot, indexOf
        // yields -1, the end index becomes 0 and substring throws.
        String module = null;
        if (reference.startsWith(REFERENCE_OPERATOR + parentModule + ".")) {
            // local reference
            module = "";
        } else {
            // reference to other barrel
            int index = reference.indexOf(".") + 1;
            module = reference.substring(1, index);
        }
        return module;
    }

    /**
     * Converts a HashMap of profile options as strings into a string containing a MonkeyC hash.
     *
     * @param options Options hash
     * @return MonkeyC Hash as string.
     */
    public static String optionsToMonkeyCHash(HashMap<String, String> options) {
        // A null or empty map yields an empty string, not "{}".
        if (options == null || options.isEmpty()) {
            return "";
        }

        // {a="1", b="2"} gives "{:a=>1, :b=>2}". Entry order follows HashMap iteration. Values are
        // inserted unquoted, so they must already be MonkeyC expressions.
        StringBuilder hash = new StringBuilder("{");
        int i = 0;
        for (HashMap.Entry<String, String> entry : options.entrySet()) {
            if (i == 0) {
                hash.append(String.format(":%s=>%s", entry.getKey(), entry.getValue()));
            } else {
                hash.append(String.format(", :%s=>%s", entry.getKey(), entry.getValue()));
            }
            i++;
        }

        hash.append("}");

        return hash.toString();
    }

    /**
     * Returns a reference to a strings XML tag
     */
    public static String getStringValue(String rawStringValue) {
        // "@Strings.hi" becomes "$.Rez.Strings.hi" and "@Lib.Strings.hi" becomes
        // "$.Lib.Rez.Strings.hi". A leading "\@" is an escape: "\@hi" becomes the quoted literal
        // "@hi". Any other text is quoted, and null becomes the bare word null.
        String stringValue = rawStringValue;
        if (stringValue != null) {
            if (stringValue.startsWith(REFERENCE_OPERATOR)) {
                String module = Resource.getBarrelModule(stringValue, Resource.STRINGS_MODULE);
                stringValue = stringValue.replace(REFERENCE_OPERATOR + module, "$." + module + "Rez" + ".");
            } else if (stringValue.startsWith("\\" + REFERENCE_OPERATOR)) {
                stringValue = '"' + stringValue.substring(1) + '"';
            } else {
                stringValue = '"' + stringValue + '"';
            }
        } else {
            stringValue = "null";
        }
        return stringValue;
    }

    /**
     * Creates a new Resource object with provided resource type, ID, and cached resource.
     *
     * @param aType Resource type.
     * @param aId Resource identifier (id).
     * @param aCachedResource Cached resource object.
     */
    public Resource(final ResourceType aType, final String aId, final CachedResource aCachedResource) {
        this(aType, aId, null, aCachedResource, null, null);
    }

    /**
     * Creates a new Resource object with provided resource type, ID, and barrel module name.
     *
     * @param aType Resource type.
     * @param aId Resource identifier (id).
     * @param aBarrel the name of the barrel module this resource was loaded from or null
     *                if this resource was declared locally
     */
    public Resource(final ResourceType aType, final String aId, final String aBarrel) {
        this(aType, aId, aBarrel, null, null, null);
    }

    /**
     * Creates a new Resource object with provided resource type, ID, cached resource, and barrel module name.
     *
     * @param aType Resource type.
     * @param aId Resource identifier (id).
     * @param aBarrel the name of the barrel module this resource was loaded from or null
     *                if this resource was declared locally
     * @param aCachedResource Cached resource object.
     * @param info source location of this resource
     */
    public Resource(final ResourceType aType, final String aId, final String aBarrel, final CachedResource aCachedResource, FileInfo info) {
        // A null scope is passed on, so this resource ends up in APPLICATION scope.
        this(aType, aId, aBarrel, aCachedResource, null, info);
    }

    /**
     * Creates a new Resource object with provided resource type, ID, cached resource, barrel module name, and scope.
     *
     * @param aType Resource type.
     * @param aId Resource identifier (id).
     * @param aBarrel the name of the barrel module this resource was loaded from or null
     *                if this resource was declared locally
     * @param aCachedResource Cached resource object.
     * @param aScope scope of the resource (used by resource scoping)
     * @param info source location of this resource
     */
    public Resource(final ResourceType aType, final String aId, final String aBarrel, final CachedResource aCachedResource, final Compiler2.ApplicationScope aScope, FileInfo info){
        mType = aType;
        mId = aId;
        mCachedResource = aCachedResource;
        mBarrel = aBarrel;
        mLocations = new HashSet<>();
        if(info != null){
            mLocations.add(info.getLocation());
        }
        // Missing scope falls back to APPLICATION, so mScope is never null.
        if (aScope == null){
            mScope = Compiler2.ApplicationScope.APPLICATION;
        } else {
            mScope = aScope;
        }
        // aScope is non-null on the non-application branch, because a null scope was mapped to
        // APPLICATION above. An application resource with barrel "Lib" and id "icon" is labelled
        // "resource_cmp_barrel_Lib_icon".
        mLabel = "resource_cmp_" + (mScope.equals(Compiler2.ApplicationScope.APPLICATION) ? "" : aScope.toLowerCase() + "_") + (mBarrel != null ? "barrel_" + mBarrel + "_" : "") + mId;
    }
    @Override
    public boolean equals(final Object obj){
        // Equality uses the id alone, so type, barrel and scope are ignored. Two resources with
        // the same id collapse in a set.
        if (obj instanceof Resource){
            final Resource r = (Resource) obj;
            return mId.equals(r.getId());
        }
        return false;
    }
    @Override
    public int hashCode() {
        // Derived from the id only, to stay consistent with equals.
        int hash = 3;
        hash = 7 * hash + this.mId.hashCode();
        return hash;
    }
    public ResourceType getType(){
        return mType;
    }
    public String getId(){
        return mId;
    }
    public String getLabel(){
        return mLabel;
    }
    /**
     * Returns binary representation of resource data.
     *
     * @return byte array of resource data.
     */
    public byte[] getData(){
        // Without a cached resource this returns an empty array, never null. print then writes a
        // BYTES entry with no data.
        if (mCachedResource != null) {
            return mCachedResource.getCachedBytes();
        }
        return new byte[]{};
    }
    /**
     * Retrieves the barrel module name if this resource was loaded from a barrel.  Will
     * return null if this resource was declared locally.
     *
     * @return the barrel module name for this resource
     */
    public String getBarrelModule(){
        return mBarrel;
    }
    /**
     * Get the application scope of the resource
     * @return the resource application scope
     */
    public Compiler2.ApplicationScope getScope() {
        return mScope;
    }
    /**
     * Get the cached resource information
     * @return the cached resource information (can be null)
     */
    public CachedResource getCachedResource(){
        return mCachedResource;
    }
    /**
     * Prints resource entry to output stream.
     *
     * The output stream would look like the following example:
     * <code>
     * resource_cmp_id:
     * BYTES &lt;tvm resource id&gt;
     * 0x48 0x69 0x00
     * ;
     * </code>
     *
     * @param ps Output stream.
     */
    public void print(final PrintStream ps){
        final byte[] bytes;
        int count = 0;

        // Print resource data reference (label).
        ps.println(mLabel + ":");

        bytes = getData();

        // Embeddables do not have byte array data. There is a path to
        // a cached resource/file name that is embedded directly.
        if (bytes == null) {
            // Handles all embeddable types.
            ps.print("EMBED ");
            // bytes can be null only when a cached resource exists and returned null, so
            // mCachedResource is non-null here.
            ps.print(mCachedResource.getCachedFileName());
        }
        else {
            // Handles non-embeddable types which provide their resource data as a byte array.

            // Print resource data type.
            ps.print("BYTES ");
            ps.print(mType.getTvmResourceId());
            ps.println();

            // Print resource data bytes.
            for (final byte b : bytes) {
                // Each byte is written as two uppercase hex digits, with negative bytes shown
                // unsigned: (byte) -1 prints "0xFF ". A newline follows every 16th byte. With 20
                // bytes, 16 fill the first line and the ";" follows the last 4.
                ps.printf("0x%02X ", b);
                count++;
                if ((count % 16) == 0) {
                    ps.println();
                }
            }
        }

        // End resource data.
        ps.println(";");
    }

    /**
     * Handles output for resource entries within the Rez.
     *
     * @param writer MonkeyCWriter object to write to.
     * @param aAppScope application scope being written
     */
    public void toRezEntry(final MonkeyCWriter writer, final Compiler2.ApplicationScope aAppScope) {
        // Writes one typed member per resource: id "icon" gives "(:initialized) var icon as
        // ResourceId;".
        writer.emitLine("(:initialized) var " + mId + " as ResourceId;");
    }

    /**
     * Adds the passed locations to the locations of this resource
     * @param locations Locations to add
     */
    public void addLocations(final Set<Location> locations) {
        mLocations.addAll(locations);
    }

    /**
     * @return Source locations of this resource
     */
    public Set<Location> getLocations() {
        // This is the internal set itself, so changes made by callers change this resource's
        // locations.
        return mLocations;
    }
}
