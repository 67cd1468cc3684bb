/*
 * Reads an app's XML resource files and turns their elements into compiled resource objects,
 * reporting every problem through one shared ResourceCompilerContext. Files come in through parse
 * or addJungleResources, which check each one against an XSD schema and keep its DOM along with
 * its path and qualifiers. sortFiles then drops files that don't fit the current device and orders
 * the rest. That order matters because each getter walks the files in sequence, and a later
 * definition with the same type and id replaces an earlier one. getComplications records the
 * complication icons that getBitmaps builds, and getStrings fills the language tables that the
 * string-map accessors read, so those calls must come first. In the getters, compiler exceptions
 * are rethrown, while any other failure is logged as an error and processing goes on.
 */
package com.garmin.monkeybrains.resourcecompiler;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonParser.Feature;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.garmin.connectiq.common.apps.AppTypeManager;
import com.garmin.connectiq.common.apps.AppTypeManager.AppType;
import com.garmin.connectiq.common.compression.ImageCompressor;
import com.garmin.connectiq.common.devices.Device;
import com.garmin.connectiq.common.monkeyc.ResourceType;
import com.garmin.connectiq.common.monkeyc.XmlReader;
import com.garmin.connectiq.common.resources.ResourceReference;
import com.garmin.monkeybrains.BuildOptions;
import com.garmin.monkeybrains.Monkeybrains;
import com.garmin.monkeybrains.asm.Complication;
import com.garmin.monkeybrains.asm.WatchfaceConfig;
import com.garmin.monkeybrains.compiler2.Compiler2;
import com.garmin.monkeybrains.compiler2.CompilerException;
import com.garmin.monkeybrains.compiler2.Utils.IntegerOverflowException;
import com.garmin.monkeybrains.compiler2.ir.meta.FileInfo;
import com.garmin.monkeybrains.devices.DeviceManager;
import com.garmin.monkeybrains.jungle.Qualifier;
import com.garmin.monkeybrains.jungle.StringValue;
import com.garmin.monkeybrains.languageserver.project.Location;
import com.garmin.monkeybrains.resourcecompiler.ResourceCompilerContext.ReferenceType;
import com.garmin.monkeybrains.resourcecompiler.ResourceCompilerContext.ValidationType;
import com.garmin.monkeybrains.resourcecompiler.Utils.QualifierFormat;
import com.garmin.monkeybrains.resourcecompiler.Utils.QualifierValidationInfo;
import com.garmin.monkeybrains.resourcecompiler.animations.AnimationProcessor;
import com.garmin.monkeybrains.resourcecompiler.animations.MMManifest;
import com.garmin.monkeybrains.resourcecompiler.cache.CachedAnimation;
import com.garmin.monkeybrains.resourcecompiler.cache.CachedImage;
import com.garmin.monkeybrains.resourcecompiler.cache.CachedJson;
import com.garmin.monkeybrains.resourcecompiler.cache.CachedResourceContext;
import com.garmin.monkeybrains.resourcecompiler.complications.ComplicationProcessor;
import com.garmin.monkeybrains.resourcecompiler.complications.ComplicationProcessor.Access;
import com.garmin.monkeybrains.resourcecompiler.drawables.BasicDrawable;
import com.garmin.monkeybrains.resourcecompiler.drawables.Drawable;
import com.garmin.monkeybrains.resourcecompiler.drawables.DrawableList;
import com.garmin.monkeybrains.resourcecompiler.drawables.DrawableProcessor;
import com.garmin.monkeybrains.resourcecompiler.drawables.IBasicDrawable;
import com.garmin.monkeybrains.resourcecompiler.drawables.Layout;
import com.garmin.monkeybrains.resourcecompiler.drawables.bitmaps.ConnectIQBufferedImage;
import com.garmin.monkeybrains.resourcecompiler.drawables.bitmaps.bitmapprocessing.BitmapProcessor;
import com.garmin.monkeybrains.resourcecompiler.drawables.bitmaps.bitmapprocessing.BitmapProcessor.C3;
import com.garmin.monkeybrains.resourcecompiler.drawables.bitmaps.bitmapprocessing.BitmapProcessor.Dithering;
import com.garmin.monkeybrains.resourcecompiler.drawables.bitmaps.bitmapprocessing.BitmapProcessor.ImageScale;
import com.garmin.monkeybrains.resourcecompiler.drawables.bitmaps.bitmapprocessing.BitmapProcessor.ProcessingOptions;
import com.garmin.monkeybrains.resourcecompiler.drawables.bitmaps.bitmapprocessing.IConnectIQBufferedImage;
import com.garmin.monkeybrains.resourcecompiler.fit.FitContribution;
import com.garmin.monkeybrains.resourcecompiler.fonts.BMFont;
import com.garmin.monkeybrains.resourcecompiler.fonts.FontProcessor;
import com.garmin.monkeybrains.resourcecompiler.json.JsonResourceData;
import com.garmin.monkeybrains.resourcecompiler.json.JsonResourceProcessor;
import com.garmin.monkeybrains.resourcecompiler.layouts.LayoutProcessor;
import com.garmin.monkeybrains.resourcecompiler.menus.ActionMenu;
import com.garmin.monkeybrains.resourcecompiler.menus.ActionMenuItem;
import com.garmin.monkeybrains.resourcecompiler.menus.CheckboxMenu;
import com.garmin.monkeybrains.resourcecompiler.menus.CheckboxMenu.DefaultSelectionAlreadyDefinedException;
import com.garmin.monkeybrains.resourcecompiler.menus.CheckboxMenuItem;
import com.garmin.monkeybrains.resourcecompiler.menus.IconMenuItem;
import com.garmin.monkeybrains.resourcecompiler.menus.Menu;
import com.garmin.monkeybrains.resourcecompiler.menus.Menu2;
import com.garmin.monkeybrains.resourcecompiler.menus.MenuItem;
import com.garmin.monkeybrains.resourcecompiler.menus.MenuProcessor;
import com.garmin.monkeybrains.resourcecompiler.menus.MenuResource;
import com.garmin.monkeybrains.resourcecompiler.menus.ToggleMenuItem;
import com.garmin.monkeybrains.resourcecompiler.settings.Property;
import com.garmin.monkeybrains.resourcecompiler.settings.Setting;
import com.garmin.monkeybrains.resourcecompiler.settings.SettingException;
import com.garmin.monkeybrains.resourcecompiler.settings.SettingGroup;
import com.garmin.monkeybrains.resourcecompiler.settings.SettingGroupResource;
import com.garmin.monkeybrains.resourcecompiler.settings.SettingResource;
import com.garmin.monkeybrains.resourcecompiler.settings.SettingsProcessor;
import com.garmin.monkeybrains.resourcecompiler.strings.StringProcessor;
import com.garmin.monkeybrains.resourcecompiler.strings.StringResource;
import com.garmin.monkeybrains.resourcecompiler.watchfaceConfig.WatchfaceConfigProcessor;
import com.garmin.monkeybrains.resourcecompiler.watchfaceConfig.WatchfaceConfigProcessor.ColorType;
import com.garmin.monkeybrains.serialization.MonkeyType;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import javax.xml.XMLConstants;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class DocumentParser
{
	/**
	 * Records, for one string id in the default language, whether it is translatable and every
	 * source location where it was defined. getStrings creates a new instance for each definition
	 * and hands over the previous instance's location set, so locations build up across overriding
	 * files while the translatable flag reflects the latest definition.
	 */
	public static class DefaultStringInfo {
		private final boolean mIsTranslatable;
		private final Set<Location> mLocations;

		/**
		 * Starts a new location set that holds only this definition's location.
		 */
		public DefaultStringInfo(boolean isTranslatable, final FileInfo fileInfo) {
			this(isTranslatable, fileInfo, new HashSet<>());
		}
		/**
		 * The given set is kept as is, not copied, and this definition's location is added to it.
		 * Passing a previous instance's getLocations() therefore extends that same set. For
		 * example, a string defined in a base file and again in a qualified file ends with both
		 * locations.
		 */
		public DefaultStringInfo(boolean isTranslatable, final FileInfo fileInfo, final Set<Location> locations) {
			mIsTranslatable = isTranslatable;
			mLocations = locations;
			mLocations.add(fileInfo.getLocation());
		}
		
		public boolean isTranslatable() {
			return mIsTranslatable;
		}

		public Set<Location> getLocations() {
			return mLocations;
		}
	}

	/**
	 * Holds a decoded image together with the processing settings read from its bitmap element.
	 * This lets launcher and complication icons be set aside while files are scanned and processed
	 * only after every file has been read.
	 */
	private class IconImage {
		final String id;
		final IConnectIQBufferedImage img;
		final BitmapProcessor.Dithering dithering;
		final BitmapProcessor.C3[] userPalette;
		final ImageCompressor.Format format;
		final ImageScale scale;
		final boolean disableTransparency;
		final boolean compress;
		final boolean autoPalettize;
		final double paletteMuliplier;
		final File file;
		final FileInfo fileInfo;

		/**
		 * Short form used for the launcher icon: compression and automatic palettization are off
		 * and the palette multiplier is 1.0.
		 */
		public IconImage(final String id, final IConnectIQBufferedImage img, final BitmapProcessor.Dithering dithering, final BitmapProcessor.C3[] userPalette, final ImageCompressor.Format format, final BitmapProcessor.ImageScale scale, final boolean disableTransparency, final File file, final FileInfo fileInfo) {
			this(id, img, dithering, userPalette, format, scale, disableTransparency, false, false, 1.0, file, fileInfo);

		}

		public IconImage(final String id, final IConnectIQBufferedImage img, final BitmapProcessor.Dithering dithering, final BitmapProcessor.C3[] userPalette, final ImageCompressor.Format format, final BitmapProcessor.ImageScale scale, final boolean disableTransparency, final boolean compress, final boolean autoPalettize, final double paletteMuliplier, final File file, final FileInfo fileInfo) {
			this.id = id;
			this.img = img;
			this.dithering = dithering;
			this.userPalette = userPalette;
			this.format = format;
			this.disableTransparency = disableTransparency;
			this.compress = compress;
			this.autoPalettize = autoPalettize;
			this.scale = scale;
			this.paletteMuliplier = paletteMuliplier;
			this.file = file;
			this.fileInfo = fileInfo;
		}
	}

	/**
	 * Result of getMenu2Title: a plain or referenced title string and a custom drawable title. At
	 * most one of them is non-null, because the drawable is built only when no title attribute
	 * exists.
	 */
	private class Menu2Title {
		private final String mTitle;
		private final Drawable mCustomTitle;

		public Menu2Title(String title, Drawable customTitle) {
			mTitle = title;
			mCustomTitle = customTitle;
		}

		public String getTitle() {
			return mTitle;
		}

		public Drawable getCustomTitle() {
			return mCustomTitle;
		}
	}

	/**
	 * Records where a bitmap nested directly in a layout was last seen (resource file and
	 * enclosing layout id) and the cached file name of its processed image. getBitmaps uses it to
	 * warn when two layouts define a same-id bitmap with different content.
	 */
	private class ResourceInfo {
		private final String mResourceFile;
		private final String mLayoutId;
		private final String mResourceHash;

		public ResourceInfo(String resourceFile, String layoutId, String resourceHash) {
			mResourceFile = resourceFile;
			mLayoutId = layoutId;
			mResourceHash = resourceHash;
		}

		public String getLayoutId() {
			return mLayoutId;
		}

		public String getResourceFile() {
			return mResourceFile;
		}

		public String getResourceHash() {
			return mResourceHash;
		}
	}

	/**
	 * Collects schema validation errors for one resource file as compiler errors tied to the
	 * file's absolute path and the SAX line number. An error equal to one already stored is kept
	 * once, and warnings are dropped. It is an inner class because it reads the parser's context
	 * for the device.
	 */
	class ValidatorErrorHandler implements ErrorHandler {
		private final String mResourceFile;
		private final List<com.garmin.monkeybrains.compiler2.errors.Error> mErrors;

		ValidatorErrorHandler(String rezFile) {
			mResourceFile = rezFile;
			mErrors = new ArrayList<>();
		}

		/**
		 * Each error names the device currently set on the shared context, so the same file can
		 * report separately for each device it is validated against.
		 */
		private com.garmin.monkeybrains.compiler2.errors.Error generateError(SAXParseException e) {
			FileInfo info = new FileInfo(mResourceFile, e.getLineNumber());
			String message = "Unable to validate resource file: " + e.getMessage();
			return new com.garmin.monkeybrains.compiler2.errors.Error(mContext.getDevice(), info, message);
		}

		/**
		 * A fatal error is stored like an ordinary error instead of being rethrown, so
		 * validateResourceFile reports it from its finally block together with the others.
		 */
		@Override
		public void fatalError(SAXParseException e) throws SAXException {
			var error = generateError(e);
			if (!mErrors.contains(error)) {
				mErrors.add(error);
			}
		}

		@Override
		public void error(SAXParseException e) throws SAXException {
			var error = generateError(e);
			if (!mErrors.contains(error)) {
				mErrors.add(error);
			}
		}

		/**
		 * Warnings are ignored on purpose, so only errors and fatal errors make validation fail.
		 */
		@Override
		public void warning(SAXParseException e) throws SAXException {
		}

		public List<com.garmin.monkeybrains.compiler2.errors.Error> getErrors() {
			return mErrors;
		}
	}

	/**
	 * Scope sets handed to validateResourceScope. Strings and JSON data accept every scope, and so
	 * do bitmaps. Fonts, layouts and drawable lists are limited to glance and application scope,
	 * so a background scope on them is reported as invalid.
	 */
	private static final EnumSet<Compiler2.ApplicationScope> ALL_RESOURCE_TYPES = EnumSet.allOf(Compiler2.ApplicationScope.class);
	private static final EnumSet<Compiler2.ApplicationScope> BITMAP_RESOURCE_TYPES = EnumSet.allOf(Compiler2.ApplicationScope.class);
	private static final EnumSet<Compiler2.ApplicationScope> UI_RESOURCE_TYPES = EnumSet.of(Compiler2.ApplicationScope.GLANCE, Compiler2.ApplicationScope.APPLICATION);

	/**
	 * Shared message formats for animations, bitmaps, fonts and JSON data. Callers pass the
	 * resource id, not an element name, as the second argument of MISSING_ATTRIBUTE_ERROR.
	 */
	public static final String MISSING_ATTRIBUTE_ERROR = "Attribute '%s' must appear on element '%s'.";
	public static final String EMPTY_FILENAME_ERROR = "Attribute 'filename' on element '%s' is empty.";
	/**
	 * An element whose exclude attribute parses as true is skipped by the getters.
	 * Boolean.parseBoolean ignores case and returns false for null, so a missing attribute or any
	 * other value keeps the element.
	 */
	public static final String ATTR_EXCLUDE = "exclude";

	/**
	 * Shared with every processor. It carries the device, part number, app type and build type,
	 * plus the current file and element position that every error and warning message points at.
	 */
	private final ResourceCompilerContext mContext;
	private final DeviceManager mDeviceManager;
	/**
	 * Parsed files in the order sortFiles leaves them. The getters walk the list front to back, so
	 * definitions in later files override earlier ones.
	 */
	private final List<ResourceFile> mResourceFiles;
	/**
	 * Files that compiled resources were read from: bitmaps, font files, JSON files, animation
	 * manifests and their dependencies, and native libraries. Each file is listed once and only if
	 * it exists on disk.
	 */
	private final List<File> mRawResourceFiles;
	/**
	 * Null when the parser is built with either of the two shorter constructors. It is passed
	 * unchanged to Utils.validateQualifiers.
	 */
	private final List<String> mValidLocaleQualifiers;
	/**
	 * Maps a drawable name used as a complication icon to every complication that references it.
	 * getComplications fills it and getBitmaps consumes it, which is why the calls must run in
	 * that order.
	 */
	private final Map<String, List<Complication>> mComplicationIcons;
	/**
	 * Filled by getStrings: language, then id, then value. The first table holds application-scope
	 * strings, which include those copied up from background and glance scope. The second holds
	 * strings marked with scope "settings". Both stay null until getStrings runs.
	 */
	private Map<String, Map<String, String>> mLanguages;
	private Map<String, Map<String, String>> mSettingsLanguages;
	private List<Resource> mStringResources;
	/**
	 * Sizes of the bitmap and font sections of the last getResources result. That result lists
	 * bitmaps first and fonts right after them, so these counts locate both ranges.
	 */
	private int mBitmapResourceCount;
	private int mFontResourceCount;
	/**
	 * Null means no liveValidation value has been accepted yet. getSettings resets it at the start
	 * of every call.
	 */
	private Boolean mLiveValidationSupport;
	/**
	 * Every scope that validateResourceScope has returned for an element with an explicit scope
	 * attribute. The constructor seeds it with APPLICATION.
	 */
	private final Set<Compiler2.ApplicationScope> mValidatedScopes;

	/**
	 * Keeps one entry per resource type and id. A new resource matching an existing one takes over
	 * that list slot and inherits the existing locations; otherwise it is appended. Example:
	 * bitmap "logo" from a base file and again from a device-qualified file leaves a single entry,
	 * the second one, carrying both locations.
	 */
	private static void mergeResource(Resource newResource, List<Resource> resources) {
		for (int i = 0; i < resources.size(); i++) {
			var oldResource = resources.get(i);
			if (oldResource.getType().equals(newResource.getType()) && oldResource.getId().equals(newResource.getId())) {
				newResource.addLocations(oldResource.getLocations());
				resources.set(i, newResource);
				return;
			}
		}
		resources.add(newResource);
	}

	/**
	 * Same idea keyed only on the numeric id. A complication with the same id replaces the stored
	 * one at its position, and the replaced object's data is not carried over.
	 */
	private static void mergeComplication(Complication newComplication, List<Complication> complications) {
		int newId = newComplication.getId();
		for (int i = 0; i < complications.size(); i++) {
			var oldComplication = complications.get(i);
			if (oldComplication.getId() == newId) {
				complications.set(i, newComplication);
				return;
			}
		}
		complications.add(newComplication);
	}

	/**
	 * Matches setting resources bound to the given property key; resources of any other type never
	 * match. getSettings uses it to strip overridden settings from lists.
	 */
	private static Predicate<Resource> settingResourceForKey(String propertyKey) {
		return r -> {
			if (r.getType().equals(ResourceType.SETTING)) {
				Setting s = ((SettingResource)r).getSetting();
				return s.getPropertyKey().equals(propertyKey);
			}
			return false;
		};
	}

	/**
	 * Matches setting groups whose settings were all removed by later overrides, so getSettings
	 * can drop them at the end.
	 */
	private static Predicate<Resource> settingResourceGroupIsEmpty() {
		return r -> {
			if (r.getType().equals(ResourceType.SETTING_GROUP)) {
				List<SettingResource> settings = ((SettingGroupResource)r).getResources();
				return settings.size() == 0;
			}
			return false;
		};
	}

	/**
	 * Only APPLICATION is seeded into the validated scopes; other scopes are added as resources
	 * request them.
	 */
	public DocumentParser(final ResourceCompilerContext ctx, final DeviceManager deviceManager, List<String> validLocaleQualifiers)
	{
		mContext = ctx;
		mDeviceManager = deviceManager;
		mValidLocaleQualifiers = validLocaleQualifiers;
		mResourceFiles = new ArrayList<ResourceFile>();
		mRawResourceFiles = new ArrayList<File>();
		mComplicationIcons = new HashMap<String, List<Complication>>();
		mBitmapResourceCount = 0;
		mFontResourceCount = 0;

		mValidatedScopes = new HashSet<>();
		mValidatedScopes.add(Compiler2.ApplicationScope.APPLICATION);
	}

	/**
	 * Builds a minimal context from the device and app type with a PRG build type, leaving the
	 * other context arguments null or false. No locale qualifier list is given.
	 */
	public DocumentParser(final DeviceManager deviceManager, final Device device, final AppTypeManager.AppType appType)
	{
		this(new ResourceCompilerContext(null, device, null, appType, null, null, false, Compiler2.BuildType.PRG), deviceManager, null);
	}

	/**
	 * Uses a default context, so setDevice must be called before any method that reads the device.
	 */
	public DocumentParser(final DeviceManager deviceManager)
	{
		this(new ResourceCompilerContext(), deviceManager, null);
	}

	/**
	 * Adds each source file through addUniqueFile, so the duplicate and existence checks apply to
	 * every entry.
	 */
	private void addUniqueFiles(final List<File> dest, final List<File> source)
	{
		for (final File file : source)
		{
			addUniqueFile(dest, file);
		}
	}

	/**
	 * Skips a file already in the list (compared with File.equals, which compares paths) and any
	 * file that doesn't exist on disk.
	 */
	private void addUniqueFile(final List<File> dest, final File file)
	{
		if (!dest.contains(file) && file.exists()) {
			dest.add(file);
		}
	}

	/**
	 * Returns the live list, which keeps growing as the getters run; read it after resource
	 * processing is finished.
	 */
	public List<File> getRawResourceFilesProcessed() {
		return mRawResourceFiles;
	}

	/**
	 * The device and part number set here drive qualifier checks, device feature queries and
	 * message text in every later call, so set them before parse or sortFiles.
	 */
	public void setDevice(final Device device, final String partNumber)
	{
		mContext.setDevice(device);
		mContext.setPartNumber(partNumber);
	}

	/**
	 * Checks the file against the bundled resources.xsd. The schema is loaded next to BuildOptions
	 * when the SDK has native library support, and next to this class otherwise. A false result
	 * means errors were already reported and the caller must skip the file.
	 */
	private boolean validateResourceFile(final File resourceFile)
	{
		URL url = null;
		if (Monkeybrains.hasSdkNativeLibrarySupport()) {
			url = BuildOptions.class.getResource("resources.xsd");
		} else {
			url = DocumentParser.class.getResource("resources.xsd");
		}
		ValidatorErrorHandler errorHandler = null;

		try (InputStream schemaFile = Monkeybrains.loadSupplementaryFile(null, url.openStream())) {
			SchemaFactory schemaFactory = SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema");
			Schema schema = schemaFactory.newSchema(new StreamSource(schemaFile));

			errorHandler = new ValidatorErrorHandler(resourceFile.getAbsolutePath());
			Validator validator = schema.newValidator();
			// Do not resolve external DTDs or schemas referenced by the validated file
			validator.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "");
			validator.setProperty(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
			validator.setErrorHandler(errorHandler);
			validator.validate(new StreamSource(resourceFile));
		} catch (SAXParseException ex) {
			mContext.setPosition(ex.getLineNumber(), null);
			mContext.error("Unable to validate resource file: " + ex.getMessage());
			mContext.clearPosition();
			return false;
		} catch (IOException | SAXException ex) {
			mContext.error("Unable to validate resource file: " + ex.getMessage());
			return false;
		} finally {
			if (errorHandler != null) {
				var validatorErrors = errorHandler.getErrors();
				if (!validatorErrors.isEmpty()) {
					for (var e : validatorErrors) {
						mContext.error(e);
					}
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Sets the device and part number first, so qualifier checks during parsing use them.
	 */
	public void parse(final File file, final Device device, final String partNumber)
	{
		setDevice(device, partNumber);
		parse(file);
	}

	/**
	 * Adds one resource file, taking its qualifiers from its path. A file that fails schema
	 * validation is dropped with errors. A file whose qualifiers don't fit the current device, or
	 * whose qualifier format is unknown, is dropped without any message.
	 */
	public void parse(final File file)
	{
		mContext.setFileInfo(file.getAbsolutePath());

		if (!validateResourceFile(file)) {
			mContext.clearFileInfo();
			return;
		}

		final String directory = file.getAbsoluteFile().getPath();
		final List<String> qualifiers = Utils.getQualifiers(directory);

		QualifierValidationInfo qualifierValidationInfo = Utils.validateQualifiers(qualifiers, mDeviceManager, mContext.getDevice(), mValidLocaleQualifiers);
		if (!qualifierValidationInfo.isValidForDevice() || qualifierValidationInfo.getFormat() == QualifierFormat.QUALIFIER_FORMAT_UNKNOWN) {
			mContext.clearFileInfo();
			return;
		}

		try
		{
			// The element map is passed to the XML reader only for language server builds; every
			// other build passes null.
			Map<String, String> elements = mContext.getBuildType() == Compiler2.BuildType.LANGUAGE_SERVER
					? PERSONALITY_ELEMENTS
					: null;

			final Document doc = XmlReader.readXML(new FileInputStream(file), elements, directory);
			// A stored file keeps its DOM, its absolute path and the qualifiers found above, so
			// sortFiles can re-check it later for another device.
			mResourceFiles.add(new ResourceFile(doc, directory, qualifiers));
		}
		catch (Exception ex)
		{
			// A read failure is reported against the current file and the file is simply not
			// added.
			mContext.error("Unable to parse resource file: " + ex.getMessage());
		}

		mContext.clearFileInfo();
	}

	/**
	 * Switches to the given device with no part number, then filters and orders the files for it.
	 */
	public void sortFiles(final Device device)
	{
		setDevice(device, null);
		sortFiles();
	}

	/**
	 * Re-checks every stored file's qualifiers against the current device and removes the ones
	 * that no longer fit. It then orders the rest with ResourceFileComparator. Because the getters
	 * let later files override earlier ones, this order decides which definition wins. Files added
	 * by addJungleResources carry null qualifiers into this check.
	 */
	public void sortFiles()
	{
		Iterator<ResourceFile> i = mResourceFiles.iterator();
		while (i.hasNext())
		{
			final ResourceFile file = i.next();

			QualifierValidationInfo validationInfo = Utils.validateQualifiers(file.getQualifiers(), mDeviceManager, mContext.getDevice(), mValidLocaleQualifiers);
			if (!validationInfo.isValidForDevice() || validationInfo.getFormat() == QualifierFormat.QUALIFIER_FORMAT_UNKNOWN)
			{
				i.remove();
			}
		}

		final ResourceFileComparator comparator = new ResourceFileComparator(mDeviceManager, mContext.getDevice());
		Collections.sort(mResourceFiles, comparator);
	}

	/**
	 * Adds resource files listed by jungle files. Global files are added first, with no
	 * qualifiers. Each per-language file is then tagged with its single language qualifier and
	 * read only if three things hold: the qualifier fits the device, the manifest lists the
	 * language, and ciqLanguages is null or also lists it.
	 */
	public void addJungleResources(final List<StringValue> resourceFiles,
	                               final HashMap<String, Qualifier.QualifierPropertyList> languageResources,
	                               final List<String> manifestSupportedLanguages,
	                               final List<String> ciqLanguages)
	{
		Map<String, String> elements = mContext.getBuildType() == Compiler2.BuildType.LANGUAGE_SERVER
				? PERSONALITY_ELEMENTS
				: null;

		// Handle all of the global resources
		for (final ListIterator<StringValue> j = resourceFiles.listIterator(); j.hasNext();)
		{
			final File file = new File(j.next().toString());
			// A path that doesn't resolve only produces a warning; the build goes on without that
			// file.
			if (!file.exists())
			{
				mContext.warning("The resource path '" + file.getAbsolutePath() + "' cannot be resolved to a valid path.");
				continue;
			}
			final String path = file.getAbsoluteFile().getPath();

			mContext.setFileInfo(path);

			if (!validateResourceFile(file)) {
				mContext.clearFileInfo();
				continue;
			}

			try
			{
				final Document doc = XmlReader.readXML(new FileInputStream(file), elements, path);
				// Null qualifiers mark a global file that applies to every device and language.
				mResourceFiles.add(new ResourceFile(doc, path, null));
			}
			catch (Exception ex)
			{
				mContext.error("Unable to parse resource file: " + ex.getMessage());
			}

			mContext.clearFileInfo();
		}

		// Handle the language specific resources
		if (manifestSupportedLanguages != null && !manifestSupportedLanguages.isEmpty())
		{
			for (Map.Entry<String, Qualifier.QualifierPropertyList> entry : languageResources.entrySet())
			{
				for (final ListIterator<StringValue> j = entry.getValue().getPropertyList().listIterator(); j.hasNext();)
				{
					final String language = entry.getKey();
					final File file = new File(j.next().toString());
					final String path = file.getAbsoluteFile().getPath();
					mContext.setFileInfo(path);

					if (!validateResourceFile(file)) {
						mContext.clearFileInfo();
						continue;
					}

					// The map key is the only qualifier, so a file listed under "fre" is treated
					// as if it lived in a French-qualified folder.
					final List<String> qualifiers = Collections.<String>singletonList(language);

					QualifierValidationInfo qualifierValidationInfo = Utils.validateQualifiers(qualifiers, mDeviceManager, mContext.getDevice(), mValidLocaleQualifiers);

					final boolean manifestSupportsLanguage = manifestSupportedLanguages.contains(language);
					if (qualifierValidationInfo.isValidForDevice()
					    && manifestSupportsLanguage
					    && (ciqLanguages == null || ciqLanguages.contains(language)))
					{
						try
						{
							final Document doc = XmlReader.readXML(new FileInputStream(file), elements, path);
							mResourceFiles.add(new ResourceFile(doc, path, qualifiers));
						}
						catch (Exception ex)
						{
							mContext.error("Unable to parse resource file: " + ex.getMessage());
						}
					} else {
						// The hint to add the language to the manifest is shown only when the
						// manifest is the reason the file was skipped and no ciqLanguages filter
						// applies. Other rejections are silent.
						if (!manifestSupportsLanguage && ciqLanguages == null) {
							String message = String.format("String resources will be ignored. Add the '%s' language to the manifest file to process these resources.", language);
							mContext.warning(message);
						}
						continue;
					}

					mContext.clearFileInfo();
				}
			}
		}
	}

	public void addBarrelModules(final List<String> resourceModules)
	{
		mContext.addBarrelModules(resourceModules);
	}

	/**
	 * Builds every resource except settings, properties, fit fields, complications, watch face
	 * config and the native library, in a fixed order: bitmaps, fonts, strings, menus, Menu2s,
	 * checkbox menus, action menus, drawables, layouts, JSON data, animations. The getStrings step
	 * also fills the language tables. Call getComplications first if complication icons should be
	 * built.
	 */
	public List<Resource> getResources(ResourceReference launcherIconId) throws CompilerException
	{
		final List<Resource> result = getBitmaps(launcherIconId);
		// Taken before fonts are appended to the same list, so the count covers bitmaps only,
		// including launcher and complication icons.
		mBitmapResourceCount = result.size();

		final List<Resource> fontResources = getFonts();
		mFontResourceCount = fontResources.size();
		result.addAll(fontResources);

		result.addAll(getStrings());
		result.addAll(getMenus());
		result.addAll(getMenu2s());
		result.addAll(getCheckboxMenus());
		result.addAll(getActionMenus());
		result.addAll(getDrawables());
		result.addAll(getLayouts());
		result.addAll(getJsonResources());
		result.addAll(getAnimations());

		// Look for <build> tags within the parsed resource files and warn that the tag is deprecated
		getBuildFile();

		return result;
	}

	/**
	 * Only warns about deprecated <build> elements, once per file that contains any; their
	 * contents are never read.
	 */
	public void getBuildFile() {
		for (ResourceFile file : mResourceFiles) {
			String resourcePath = file.getFile();
			mContext.setFileInfo(resourcePath);

			Document doc = file.getDocument();
			NodeList buildNodes = doc.getElementsByTagName("build");

			if (buildNodes.getLength() == 0) {
				continue;
			}

			String message = String.format("The <build> tag has been deprecated. Please use Jungle files for build exclusions.");
			mContext.warning(message);

			mContext.clearFileInfo();
		}
	}

	public List<ResourceFile> getResourceFiles() {
		return mResourceFiles;
	}

	public Boolean getLiveValidationSupport() {
		return mLiveValidationSupport;
	}

	private static final String SCOPE_SETTINGS = "settings";
	private static final String ELEMENT_NATIVE = "native";
	private static final String ELEMENT_LIBRARY = "library";

	/**
	 * Collects every <property> under any <properties> element in all files, merging by type and
	 * id so later files override earlier ones. An exception other than a compiler exception ends
	 * the whole scan with one error and returns what was gathered so far.
	 */
	public List<Resource> getProperties() {
		final List<Resource> properties = new ArrayList<Resource>();
		final SettingsProcessor sp = new SettingsProcessor();

		try {
			for (final ResourceFile file : mResourceFiles) {
				mContext.setFileInfo(file.getFile());
				// getElementsByTagName searches all descendants, so <properties> elements are
				// found at any depth, and so are the property elements beneath them.
				NodeList propertiesXmlNodes = file.getDocument().getElementsByTagName("properties");
				for (int i = 0; i < propertiesXmlNodes.getLength(); i++) {
					Element propertiesXml = (Element)propertiesXmlNodes.item(i);
					NodeList propertiesNodes = propertiesXml.getElementsByTagName("property");
					for (int j = 0; j < propertiesNodes.getLength(); j++) {
						if (propertiesNodes.item(j).getNodeType() == Node.ELEMENT_NODE) {
							Element propertyXml = (Element) propertiesNodes.item(j);
							mContext.setPosition(propertyXml);
							Property property = new Property(mContext, propertyXml);
							Resource propertyResource = sp.processProperty(property);
							mergeResource(propertyResource, properties);
							mContext.clearPosition();
						}
					}
				}
			}
		} catch (CompilerException ex) {
			// let this one go
			throw ex;
		} catch (Exception ex) {
			final String message = String.format("Unable to process '%s' resources: %s", "property", ex.getMessage());
			mContext.error(message);
		}
		mContext.clearFileInfo();

		return properties;
	}

	/**
	 * Builds setting and setting-group resources from every <settings> element. A later definition
	 * of a property key removes earlier ones, whether they sit at the top level or inside another
	 * group. The properties and strings passed in are used to resolve and validate each setting.
	 */
	public List<Resource> getSettings(List<Resource> properties, Map<String, String> strings) {
		final List<Resource> resources = new ArrayList<Resource>();
		final SettingsProcessor sp = new SettingsProcessor();
		mLiveValidationSupport = null;

		try {
			final Device device = mContext.getDevice();
			final Set<String> groupIds = new HashSet<String>();
			for (final ResourceFile file : mResourceFiles) {
				mContext.setFileInfo(file.getFile());
				NodeList settingsXmlNodesList = file.getDocument().getElementsByTagName("settings");
				for (int i = 0; i < settingsXmlNodesList.getLength(); i++) {
					Element settingXml = (Element)settingsXmlNodesList.item(i);
					mContext.setPosition(settingXml);

					// Enforce live validation support
					if (settingXml.hasAttribute("liveValidation")) {
						// Example: the first liveValidation="true" on a supporting device fixes
						// the value to true, and a later "false" is then reported as a conflict.
						// On a device without support, "true" only warns and leaves the value
						// null, so the next definition is treated as the first again.
						final boolean liveValidationSupport = Boolean.parseBoolean(settingXml.getAttribute("liveValidation"));
						if (mLiveValidationSupport == null) {
							if (liveValidationSupport && !mContext.hasLiveValidationSupport()) {
								String message = String.format("'%s' settings attribute is not supported by device '%s'.", "liveValidation", device.getId());
								mContext.warning(message);
							} else {
								mLiveValidationSupport = liveValidationSupport;
							}
						} else if (mLiveValidationSupport != liveValidationSupport) {
							String message = String.format("'%s' has conflicting definitions", "liveValidation");
							String suffix = ".";
							if (device != null) {
								suffix = String.format(" for device '%s'.", device.getId());
							}
							mContext.error(message + suffix);
						}
					}

					// Only direct children of <settings> are examined: <setting> and <group>. Any
					// other element is ignored.
					NodeList settingsXmlChildNodesList = settingXml.getChildNodes();
					for (int j = 0; j < settingsXmlChildNodesList.getLength(); j++) {
						Node settingsXmlChildNode = settingsXmlChildNodesList.item(j);
						if (settingsXmlChildNode.getNodeType() == Node.ELEMENT_NODE) {

							Element settingsChildElement = (Element)settingsXmlChildNode;
							mContext.setPosition(settingsChildElement);
							String tagName = settingsChildElement.getTagName();
							if (tagName.equals("setting")) {
								Setting setting = new Setting(mContext, null, settingsChildElement, strings);
								Resource settingResource = sp.processSetting(setting, properties, strings);

								// Remove this setting resource from all groups as groups should never overlap settings at the top level
								for (Resource r : resources) {
									if (r.getType().equals(ResourceType.SETTING_GROUP)) {
										List<SettingResource> settingGroupResources = ((SettingGroupResource)r).getResources();
										settingGroupResources.removeIf(settingResourceForKey(setting.getPropertyKey()));
									}
								}

								// Replaces any top-level resource with the same type and id, so
								// the newest definition keeps the earlier one's position in the
								// list.
								mergeResource(settingResource, resources);
							} else if (tagName.equals("group")) {
								final SettingGroup settingGroup = new SettingGroup(mContext, settingsChildElement, strings);
								Resource groupResource = sp.processSettingGroup(settingGroup, properties, strings);

								// Verify that the settings group IDs are unique
								if (!groupIds.add(settingGroup.getGroupId())) {
									String format = "Invalid '%s' value. Each settings group must have a unique %1$s.";
									String message = String.format(format, "id", "group");
									mContext.error(message);
								}

								// Remove all of these setting resources from the original resources list as the group clobbers them
								for (Setting s : settingGroup.getSettings()) {
									final String propertyKey = s.getPropertyKey();
									resources.removeIf(settingResourceForKey(propertyKey));
								}

								// Remove these setting resources from all groups as the new group clobbers them
								for (Resource r : resources) {
									if (r.getType().equals(ResourceType.SETTING_GROUP)) {
										List<SettingResource> settingGroupResources = ((SettingGroupResource)r).getResources();
										for (Setting s : settingGroup.getSettings()) {
											final String propertyKey = s.getPropertyKey();
											settingGroupResources.removeIf(settingResourceForKey(propertyKey));
										}
									}
								}

								// Merging by type and id lets a group with the same id as an
								// earlier group replace it outright.
								mergeResource(groupResource, resources);
							}
							mContext.clearPosition();
						}
					}
					mContext.clearPosition();
				}
			}
		} catch (CompilerException ex) {
			// let this one go
			throw ex;
		} catch (SettingException ex) {
			// A SettingException from a processor ends the whole scan, and its message is reported
			// as the error.
			mContext.error(ex.getMessage());
		} catch (Exception ex) {
			final String message = String.format("Unable to process '%s' resources: %s", "setting", ex.getMessage());
			mContext.error(message);
		}
		mContext.clearFileInfo();

		// Trim out empty groups
		resources.removeIf(settingResourceGroupIsEmpty());

		return resources;
	}

	/**
	 * Reads every <fitField> into a FitContribution. Label references are checked against the
	 * string table stored under the default-language key. Unlike resources, a second field with
	 * the same identity or the same sort order is an error rather than an override, and the first
	 * one is kept.
	 */
	public List<FitContribution> getFitContributions(Map<String, Map<String, String>> strings) {
		final List<FitContribution> contributions = new ArrayList<FitContribution>();

		// Validate string references using the default language
		Map<String, String> defaultLanguageStrings = strings.get("valyrian");

		Map<Integer, Integer> sortOrderMap = new HashMap<Integer, Integer>();
		try {
			for (final ResourceFile file : mResourceFiles)
			{
				mContext.setFileInfo(file.getFile());
				NodeList fitFields = file.getDocument().getElementsByTagName("fitField");
				for (int j = 0; j < fitFields.getLength(); j++) {
					if (fitFields.item(j).getNodeType() == Node.ELEMENT_NODE) {
						try {
							Element xml = (Element)fitFields.item(j);
							mContext.setPosition(xml);

							String attribute = xml.getAttribute("id");
							// Long.decode accepts decimal, hex and octal, so "0x10" gives 16 and
							// "010" gives 8, and the result is then narrowed to int. A missing id
							// yields an empty string, which throws and is reported by the inner
							// catch.
							int fitId = (int)Long.decode(attribute).longValue();

							attribute = xml.getAttribute("sortOrder");
							int sortOrder = (int)Long.decode(attribute).longValue();

							// Data and unit labels
							attribute = xml.getAttribute("dataLabel");
							String dataLabelId = StringResource.checkValidStringReferenceFormat(mContext, attribute, true);

							attribute = xml.getAttribute("unitLabel");
							String unitLabelId = StringResource.checkValidStringReferenceFormat(mContext, attribute, true);

							// display in chart
							final boolean hasDisplayInChart = xml.hasAttribute("displayInChart");
							
							attribute = xml.getAttribute("displayInChart");
							// A missing displayInChart counts as false. Boolean.valueOf is true
							// only for "true" in any case.
							boolean displayInChart = hasDisplayInChart && Boolean.valueOf(attribute);

							// display in activity summary
							attribute = xml.getAttribute("displayInActivitySummary");
							boolean displayInSummary = (attribute != null) && Boolean.valueOf(attribute);

							// display in laps
							attribute = xml.getAttribute("displayInActivityLaps");
							boolean displayInLaps = (attribute != null) && Boolean.valueOf(attribute);

							// Number of digits to show
							attribute = xml.getAttribute("precision");
							// A missing precision stays null. A value that isn't a decimal integer
							// throws, and the field is reported and skipped.
							Integer precision = (attribute == null || attribute.isEmpty()) ? null : Integer.parseInt(attribute, 10);

							final boolean hasChartTitle = xml.hasAttribute("chartTitle");
							// When the chart is shown, chartTitle and fillColor are both required,
							// and a missing one skips the field. When it isn't shown, their
							// presence only warns, and the values are still stored.
							if (displayInChart && !hasChartTitle) {
								String message = String.format("'%s' must be provided if '%s' is 'true'.", "chartTitle", "displayInChart");
								mContext.error(message);
								continue;
							} else if (!displayInChart && hasChartTitle) {
								String message = String.format("'%s' isn't valid if '%s' is 'false' or undefined.", "chartTitle", "displayInChart");
								mContext.warning(message);
							}
							attribute = xml.getAttribute("chartTitle");
							String chartTitleId = hasChartTitle ? StringResource.checkValidStringReferenceFormat(mContext, attribute, true) : null;


							final boolean hasFillColor = xml.hasAttribute("fillColor");
							if (displayInChart && !hasFillColor) {
								String message = String.format("'%s' must be provided if '%s' is 'true'.", "fillColor", "displayInChart");
								mContext.error(message);
								continue;
							} else if (!displayInChart && hasFillColor) {
								String message = String.format("'%s' isn't valid if '%s' is 'false' or undefined.", "fillColor", "displayInChart");
								mContext.warning(message);
							}
							attribute = xml.getAttribute("fillColor");
							String fillColorString = hasFillColor ? attribute : null;

							final FitContribution field = new FitContribution(fitId, sortOrder, displayInChart, displayInSummary, displayInLaps, chartTitleId, dataLabelId, unitLabelId, precision, fillColorString);
							try {
								// Bad string ids are reported, but the field is still checked for
								// duplicates and added.
								field.validateStringIds(defaultLanguageStrings);
							} catch (ResourceException ex) {
								mContext.error(ex);
							}

							// We can't have duplicate fit contributions or sort orders
							if (contributions.contains(field)) {
								String format = "Attempting to override '<%s>' contribution '%d'. These resources must be global to the app and cannot be overridden.";
								String message = String.format(format, "fitField", fitId);
								mContext.error(message);
							} else if (sortOrderMap.containsKey(sortOrder)) {
								int duplicate = sortOrderMap.get(sortOrder);
								String format = "Invalid '<%s>' contributions '%d' and '%d'. The '%s' value '%d' cannot be duplicated.";
								String message = String.format(format, "fitField", duplicate, fitId, "sortOrder", sortOrder);
								mContext.error(message);
							} else {
								contributions.add(field);
								sortOrderMap.put(sortOrder, fitId);
							}

						} catch (CompilerException ex) {
							// just bubble this up
							throw ex;
						} catch (Exception ex) {
							final String message = String.format("Unable to process '%s' resources: %s", "fitField", ex.getMessage());
							mContext.error(message);
						}
						mContext.clearPosition();
					}
				}			
			} 
		}
		catch (CompilerException ex) {
			// just bubble this up
			throw ex;
		}
		catch (Exception ex)
		{
			final String message = String.format("Unable to process '%s' resources: %s", "fitField", ex.getMessage());
			mContext.error(message);
		}
		mContext.clearFileInfo();

		return contributions;
	}

	private List<Element> getAnimationElements(final Document document)
	{
		return getResourceElementsByName(document, "animations", "animation", false);
	}

	/**
	 * Builds ANIMATION resources from <animation> elements inside <animations>. If the device
	 * lacks animation support, each file with animations gets one warning, and the resources are
	 * still created with null data. A failure while processing a manifest likewise leaves the
	 * resource with null data.
	 */
	private List<Resource> getAnimations() {
		final List<Resource> result = new ArrayList<Resource>();
		final AnimationProcessor ap = new AnimationProcessor();
		final String partNumber = mContext.getPartNumber();
		final boolean hasAnimationSupport = mContext.hasAnimationSupport();
		final boolean hasWorldWideAnimationSupport = mContext.hasWorldWideAnimationSupport();

		try {
			for (ResourceFile file : mResourceFiles) {
				final String resourcePath = file.getFile();
				mContext.setFileInfo(resourcePath);

				List<Element> list = getAnimationElements(file.getDocument());
				if (!list.isEmpty() && !hasAnimationSupport) {
					String partNumberStr = ""; 
					if (hasWorldWideAnimationSupport && partNumber != null && !partNumber.isEmpty()) {
						partNumberStr = String.format(" with part number '%s'", partNumber);
					}
					String message = String.format("Animations are not supported by device '%s'%s.", mContext.getDevice().getId(), partNumberStr);
					mContext.warning(message);
				}

				for (Element e : list) {
					mContext.setPosition(e);
					Map<String, String> attributes = mContext.getAttributes(e);

					if (Boolean.parseBoolean(attributes.get(ATTR_EXCLUDE))) {
						continue;
					}

					// Ids must start with a letter or underscore followed by word characters. The
					// same pattern is used for every resource id in this class.
					final String id = mContext.validateResourceAttribute(ValidationType.ERROR, attributes, "id", "([a-zA-Z_]){1}(\\w)*", null, true);

					// Filename doesn't really need any validation
					final String filename = attributes.get("filename");

					// An empty id skips the element without adding a message here.
					if (id.isEmpty()) {
						continue;
					}

					if (filename == null) {
						mContext.error(String.format(MISSING_ATTRIBUTE_ERROR, "filename", id));
						continue;
					}
					if (filename.isEmpty()) {
						mContext.error(String.format(EMPTY_FILENAME_ERROR, id));
						continue;
					}

					CachedAnimation cachedAnimation = null;
					if (hasAnimationSupport) {
						File manifestFile = new File(filename);
						if (!manifestFile.isAbsolute()) {
							// A relative path is resolved against the resource file's directory:
							// "/proj/res/anim.xml" with "walk.mmm" gives "/proj/res/walk.mmm".
							manifestFile = new File(resourcePath.substring(0, resourcePath.lastIndexOf(File.separator)) + File.separator + filename);
						}
						if (!manifestFile.exists()) {
							mContext.error("Could not resolve Monkey Motion Manifest file: " + filename + ".");
							continue;
						}

						final String fileName = manifestFile.getName();
						int index = fileName.lastIndexOf(".");
						// The extension check is case-sensitive and needs a dot, so "walk.MMM" and
						// "walk" are both rejected.
						if (index == -1 || !fileName.substring(index).equals(".mmm")) {
							mContext.error("Invalid Monkey Motion Manifest file provided for animation resource id '" + id + "'.");
							continue;
						}

						final MMManifest mmm = new MMManifest();
						try {
							// Register the manifest file and its dependent files so that they'll
							// be output and symlinked to the build directory
							this.addUniqueFiles(this.mRawResourceFiles, mmm.read(manifestFile));

							// Process animation
							cachedAnimation = ap.processAnimation(partNumber, id, mmm, mContext.getOutputDir());
						} catch (CompilerException ex) {
							// let this one go
							throw ex;
						} catch (ResourceException ex) {
							mContext.error(ex.getMessage());
						} catch (Exception ex) {
							final String message = String.format("Unable to process '%s' resources: %s", "animation", ex.getMessage());
							mContext.error(message);
						}
					}

					final Resource rez = new Resource(ResourceType.ANIMATION, id, mContext.getBarrelName(), cachedAnimation, mContext.getFileInfo());
					DocumentParser.mergeResource(rez, result);
					mContext.clearPosition();
				}
			}
		} catch (CompilerException ex) {
			// let this one go
			throw ex;
		} catch (Exception ex) {
			final String message = String.format("Unable to process '%s' resources: %s", "animation", ex.getMessage());
			mContext.error(message);
		}
		mContext.clearFileInfo();
		return result;
	}

	private List<Element> getComplicationElements(final Document document)
	{
		return getResourceElementsByName(document, "complications", "complication", false);
	}

	/**
	 * Checks every <complication> element and builds Complication objects, merged by id. If any
	 * file defines complications, the device must support them and the publish permission must be
	 * present. It reports when more than four complications exist or more than one enables
	 * glancePreview, and it records icon references for getBitmaps.
	 */
	public List<Complication> getComplications(final boolean hasPublishPermission) {
		final ComplicationProcessor cp = new ComplicationProcessor();
		final List<Complication> result = new ArrayList<Complication>();
		int glanceCount = 0;
		final boolean hasComplicationsSupport = mContext.hasComplicationsSupport();
		final boolean hasWorldWideComplicationsSupport = mContext.hasWorldWideComplicationsSupport();
		final String noValueError = "No '%s' value provided for complication with id '%s'.";

		try {
			for (ResourceFile file : mResourceFiles) {
				mContext.setFileInfo(file.getFile());

				final List<Element> complications = getComplicationElements(file.getDocument());
				if (!complications.isEmpty()) {
					if (!hasComplicationsSupport) {
						final String partNumber = mContext.getPartNumber();
						String partNumberStr = "";
						final String messageFormat = "Complications are not supported by device '%s'%s.";
						// Devices with world-wide support only get a warning, naming the part
						// number when known. Otherwise the problem is an error. In both cases the
						// complications in that file are skipped.
						if (hasWorldWideComplicationsSupport) {
							if (partNumber != null && !partNumber.isEmpty()) {
								partNumberStr = String.format(" with part number '%s'", partNumber);
							}
							mContext.warning(String.format(messageFormat, mContext.getDevice().getId(), partNumberStr));
						} else {
							mContext.error(String.format(messageFormat, mContext.getDevice().getId(), partNumberStr));
						}

						mContext.clearFileInfo();
						continue;
					} else if (!hasPublishPermission) {
						mContext.error(String.format("The '%s' permission is required in the manifest file in order to publish complications.", "ComplicationPublisher"));
						mContext.clearFileInfo();
						// A missing permission returns at once, so complications in later files
						// aren't read.
						return result;
					}
				}

				for (Element e : complications) {
					mContext.setPosition(e);
					Map<String, String> attributes = mContext.getAttributes(e);

					// Complication id
					int id = Integer.parseInt(e.getAttribute("id")); // parse required
					if (id < 0 || id > 255) {
						mContext.error(String.format("Invalid complication id '%s' found. Id must be a number from 0 to 255.", id));
					}

					// Access
					String access = e.getAttribute("access");
					final ComplicationProcessor.Access accessValue = Access.getAccess(access);
					// A null access covers both a missing attribute and an unrecognized value; the
					// two cases give different messages.
					if (accessValue == null) {
						if (access.isEmpty()) {
							mContext.error(String.format(noValueError, "access", id));
						} else {
							mContext.error(String.format("Invalid value '%s' found for attribute '%s' in complication with id '%s'. Attribute '%2$s' can have values 'public', 'protected', or 'private'.",
								access, "access", id));
						}
					}

					// FaceIt text
					NodeList faceIt = e.getElementsByTagName("faceIt");
					String faceItText = null;
					// Only the first <faceIt> found at any depth is read. Private complications
					// must not have one, while public and protected ones must. With an invalid
					// access, neither rule applies.
					if (faceIt.getLength() != 0) {
						if (accessValue == Access.PRIVATE) {
							mContext.error(String.format("The '%s' element is not supported on complication with id '%s'. Change the access to 'public' or 'protected' to use the '%1$s' element.",
								"faceIt", id));
						} else {
							final Node faceItNode = faceIt.item(0);
							if (faceItNode.getNodeType() == Node.ELEMENT_NODE) {
								faceItText = ((Element)faceItNode).getAttribute("defaultText");
							}
						}
					} else if (accessValue == Access.PUBLIC || accessValue == Access.PROTECTED) {
						mContext.error(String.format("Complication with id '%s' is invalid. A '%2$s' element is required for complications with 'public' or 'protected' access.",
							id, "faceIt"));
					}

					// Labels
					String shortLabel = e.getAttribute("shortLabel");
					if (!shortLabel.isEmpty()) {
						mContext.validateResourceReference("shortLabel", shortLabel, "Strings", ReferenceType.ATTRIBUTE, false);
					}

					String longLabel = e.getAttribute("longLabel");
					if (longLabel.isEmpty()) {
						mContext.error(String.format(noValueError, "longLabel", id));
					} else {
						mContext.validateResourceReference("longLabel", longLabel, "Strings", ReferenceType.ATTRIBUTE, false);
					}

					// Glance preview
					boolean glancePreview = Boolean.parseBoolean(e.getAttribute("glancePreview"));
					if (glancePreview) {
						glanceCount++;
						if (shortLabel.isEmpty()) {
							mContext.error(String.format("No '%s' attribute provided for complication with id '%s'. Attribute '%1$s' must be defined when '%s' is enabled.",
								"shortLabel", id, "glancePreview"));
						}
					}

					// Units should either refer to a language string or contain a set value
					String units = e.getAttribute("units");
					if (!units.isEmpty()) {
						// Units starting with "@" are string references; any other value must
						// match one of the unit patterns.
						if (units.startsWith("@")) {
							mContext.validateResourceReference("units", units, "Strings", ReferenceType.ATTRIBUTE, false);
						} else {
							mContext.validateResourceAttribute(ValidationType.ERROR, attributes, "units",
								ComplicationProcessor.UNIT_REGEXS, ComplicationProcessor.UNIT_FORMATS, false, null);
						}
					}

					// Process range; ranges can have 2 to 16 values
					List<Number> rangeValues = processRange(e.getElementsByTagName("range"), id);
					// An empty list means there is no range or the range is invalid. Otherwise 2
					// to 16 values are allowed: 1 value reports "Found 1 range value" and 17
					// values report "17 range values".
					if (!rangeValues.isEmpty() && (rangeValues.size() < 2 || rangeValues.size() > 16)) {
						int size = rangeValues.size();
						mContext.error(String.format("Found %s range value%s for complication with id '%s'. Ranges can only have 2 to 16 values.",
							size, (size == 1) ? "" : "s", id));
					}

					// Value can either refer to a language string or contain a set value
					String value = e.getAttribute("value");
					if (!value.isEmpty()) {
						if (value.startsWith("@")) {
							// A string reference can't be compared with numeric range values, so
							// it is rejected when a range exists.
							if (!rangeValues.isEmpty()) {
								mContext.error(String.format("Invalid value '%s' for attribute '%s' in complication with id '%s'. Value must be numerical to match range values.",
									value, "value", id));
							} else {
								mContext.validateResourceReference("value", value, "Strings", ReferenceType.ATTRIBUTE, false);
							}
						} else {
							mContext.validateResourceAttribute(ValidationType.ERROR, attributes, "value",
								ComplicationProcessor.VALUE_REGEXS, ComplicationProcessor.VALUE_FORMATS, false, null);
						}
					}

					// Process complication
					final String icon = e.getAttribute("icon");
					// The complication is merged before its icon is handled, so a later
					// complication with the same id replaces the earlier one in the result.
					final Complication complication = cp.processComplication(mContext, id, accessValue, icon, shortLabel, longLabel, glancePreview, units, value, rangeValues, faceItText);
					mergeComplication(complication, result);

					// Icon - must be processed last in order to pass all of the associated complications
					if (icon.isEmpty()) {
						mContext.error(String.format(noValueError, "icon", id));
					} else if (mContext.validateResourceReference("icon", icon, "Drawables", ReferenceType.ATTRIBUTE, false)) {
						// For a reference such as "@Drawables.clock", splitting on dots gives
						// "clock", the bitmap id that getBitmaps looks for among the complication
						// icons.
						String iconName = icon.split("\\.")[1]; // we know the reference exists, so it should be split already
						if (mComplicationIcons.containsKey(iconName)) {
							// add this complication to the list of complications used by this icon
							mComplicationIcons.get(iconName).add(complication);
						} else {
							// this is the first complication associated with this icon
							mComplicationIcons.put(iconName, new ArrayList<Complication>(Arrays.asList(complication)));
						}
					}
					
					mContext.clearPosition();
				}
			}
		} catch (CompilerException ex) {
			// let this one go
			throw ex;
		} catch (Exception ex) {
			final String message = String.format("Unable to process '%s' resources: %s", "complication", ex.getMessage());
			mContext.error(message);
		}
		mContext.clearFileInfo();

		if (1 < glanceCount) {
			mContext.error(String.format("Attribute '%s' can be enabled in one complication, but %s complications were found with '%1$s' enabled.",
				"glancePreview", glanceCount));
		}

		// Maximum number of allowed complications is 4
		if (result.size() > 4) {
			mContext.error(String.format("Exceeds maximum of %d complications (%d defined).", 4, result.size()));
		}

		return result;
	}

	/**
	 * Reads numeric values from the single <range> element of a complication. No <range>, or more
	 * than one, gives an empty list. Any invalid value also empties the list, so the caller never
	 * sees a partial range.
	 */
	private List<Number> processRange(NodeList range, int id) {
		List<Number> rangeValues = new ArrayList<Number>();
		if (range.getLength() == 1) {
			final Node rangeNode = range.item(0);
			if (rangeNode.getNodeType() == Node.ELEMENT_NODE) {
				final Element rangeElem = (Element)rangeNode;
				NodeList valueNodes = rangeElem.getElementsByTagName("value");
				boolean hasError = false;
				for (int i = 0; i < valueNodes.getLength(); i++) {
					Node valueNode = valueNodes.item(i);
					if (valueNode.getNodeType() == Node.ELEMENT_NODE) {
						mContext.setPosition((Element)valueNode);
						String valueStr = valueNode.getTextContent();
						Number numValue = null;
						boolean errorAlreadyGenerated = false;
						// The first matching pattern decides how the value is parsed; a value
						// matching none is reported below as not numeric.
						for (String regex : ComplicationProcessor.VALUE_REGEXS) {
							if (valueStr.matches(regex)) {
								// must be a numeric value
								try {
									numValue = ComplicationProcessor.processNumber(valueStr);
								} catch (IntegerOverflowException ex) {
									hasError = true;
									errorAlreadyGenerated = true;
									
									String message = String.format("Invalid range value in complication with id '%s': %s", id, ex.getMessage());
									mContext.error(message);
								} catch (NumberFormatException ex) {
									hasError = true;
									errorAlreadyGenerated = true;

									String message = String.format("Invalid range value '%s' in complication with id '%s'.", valueStr, id);
									mContext.error(message);
								}
								break;
							}
						}

						// A failed parse still adds a null, but hasError then discards the whole
						// list.
						if (numValue == null && !errorAlreadyGenerated) {
							hasError = true;
							mContext.error(String.format("Invalid range value '%s' in complication with id '%s'. Value must be a number, long, float, or double.", valueStr, id));
						} else {
							rangeValues.add(numValue);
						}

						mContext.clearPosition();
					}
				}

				if (hasError) {
					return new ArrayList<Number>();
				}
			}
		}

		return rangeValues;
	}

	private List<Element> getWatchfaceConfigElements(final Document document) {
		// A null group tag matches no element, so only config elements directly under <resources>
		// or at the document root are found.
		return getResourceElementsByName(document, null, "watchface-config", true);
	}

	/**
	 * Scans files from last to first, so the highest-priority file that defines a watch face
	 * config wins. Returns null when no file defines one, when the app isn't a watch face (error),
	 * or when the device lacks support (warning).
	 */
	public WatchfaceConfig getWatchfaceConfig() {
		try {
			for (int i = mResourceFiles.size() - 1; i >= 0; i--) {
				ResourceFile file = mResourceFiles.get(i);
				mContext.setFileInfo(file.getFile());

				final List<Element> watchfaceConfigs = getWatchfaceConfigElements(file.getDocument());
				if (watchfaceConfigs.isEmpty()) {
					continue;
				}

				// There is a watchface config, but check that this app is even allowed to have it
				final AppType appType = mContext.getAppType();
				if (appType != AppType.WATCH_FACE) {
					String message = String.format("Watchface configurations are only supported on app type '%s'.", AppType.WATCH_FACE.getXmlAppType());
					mContext.error(message);

					mContext.clearFileInfo();
					return null;
				} else if (!mContext.hasWatchfaceConfigSupport()) {
					String partNumberStr = "";
					String messageFormat = "Watchface configurations are not supported by device '%s'%s.";
					if (mContext.hasWorldWideWatchfaceConfigSupport()) {
						String partNumber = mContext.getPartNumber();
						if (partNumber != null && !partNumber.isEmpty()) {
							partNumberStr = String.format(" with part number '%s'", partNumber);
						}
					}
					mContext.warning(String.format(messageFormat, mContext.getDevice().getId(), partNumberStr));

					mContext.clearFileInfo();
					return null;
				}

				// Use the last watchface config definition
				WatchfaceConfigProcessor processor = new WatchfaceConfigProcessor(mContext);
				final Element watchfaceConfig = watchfaceConfigs.get(watchfaceConfigs.size() - 1);

				// Styles, data, accent colors and data colors are parsed in that order into one
				// processor, each from descendants of the chosen element.
				final NodeList stylesNode = watchfaceConfig.getElementsByTagName("styles");
				processor.parseStyles(stylesNode);

				final NodeList dataNode = watchfaceConfig.getElementsByTagName("data");
				processor.parseData(dataNode);

				final NodeList accentColorsNode = watchfaceConfig.getElementsByTagName("accentColors");
				processor.parseColors(accentColorsNode, ColorType.COLOR_ACCENT);

				final NodeList dataColorsNode = watchfaceConfig.getElementsByTagName("dataColors");
				processor.parseColors(dataColorsNode, ColorType.COLOR_DATA);

				return processor.getWatchfaceConfig();
			}
		} catch (CompilerException ex) {
			// let this one go
			throw ex;
		} catch (Exception ex) {
			final String message = String.format("Unable to process '%s' resources: %s", "watchface-config", ex.getMessage());
			mContext.error(message);
		}
		mContext.clearFileInfo();
		return null;
	}

	private List<Element> getNativeElements(final Document document) {
		return getResourceElementsByName(document, ELEMENT_NATIVE, ELEMENT_LIBRARY, true);
	}

	/**
	 * Returns the raw bytes of the library file named by the last <library> element (under
	 * <native> or at the root) in the highest-priority file that has one. Returns null when none
	 * exists. It also returns null, with an error, when the device, a unit-test build, the app
	 * type, the background permission or a barrel build rules it out.
	 */
	public byte[] getNativeLibrary(boolean hasBackgroundPermission, final Compiler2.TestType testType) {
		try {
			for (int i = mResourceFiles.size() - 1; i >= 0; i--) {
				ResourceFile file = mResourceFiles.get(i);
				final String resourcePath = file.getFile();
				mContext.setFileInfo(resourcePath);

				final List<Element> nativeElements = getNativeElements(file.getDocument());
				if (nativeElements.isEmpty()) {
					continue;
				}

				if (!mContext.hasNativeLibrarySupport()) {
					String partNumberStr = "";
					String messageFormat = "Native library resources are not supported by device '%s'%s.";
					if (mContext.hasWorldWideWatchfaceConfigSupport()) {
						String partNumber = mContext.getPartNumber();
						if (partNumber != null && !partNumber.isEmpty()) {
							partNumberStr = String.format(" with part number '%s'", partNumber);
						}
					}
					mContext.error(String.format(messageFormat, mContext.getDevice().getId(), partNumberStr));
					return null;
				} else if (testType.buildTests()) {
					final String message = "Native library resources are not supported for unit test compilation.";
					mContext.error(message);
					return null;
				}

				final AppType appType = mContext.getAppType();
				if (appType != null) {
					switch (appType) {
						// Watch faces and data fields can't carry a native library; any other app
						// type, or a null one, passes this check.
						case WATCH_FACE:
						case DATAFIELD: {
							String message = String.format("Native library resources are not supported for app type '%s'.", appType.getXmlAppType());
							mContext.error(message);
							return null;
						}
					}
				}

				if (hasBackgroundPermission) {
					final String message = "Native library resources are not supported for background applications.";
					mContext.error(message);
					return null;
				}
				if (mContext.getBarrelName() != null) {
					final String message = "Native library resources are not supported for Monkey Barrels.";
					mContext.error(message);
					return null;
				}

				// Use the last native library definition
				final Element nativeElement = nativeElements.get(nativeElements.size() - 1);
				final Map<String, String> attributes = mContext.getAttributes(nativeElement);
				final String filename = attributes.get("filename");

				File libraryFile = new File(filename);
				if (!libraryFile.isAbsolute()) {
					// A relative filename is resolved against the resource file's directory, as
					// for the other file-backed resources.
					libraryFile = new File(resourcePath.substring(0, resourcePath.lastIndexOf(File.separator)) + File.separator + filename);
				}
				if (!libraryFile.exists()) {
					mContext.error("Could not resolve " + filename);
					return null;
				}

				// Add library file to keep it from being deleted post-compilation
				addUniqueFile(mRawResourceFiles, libraryFile);

				// Read in file bytes
				final Path path = Paths.get(libraryFile.getAbsolutePath());
				return Files.readAllBytes(path);
			}
		} catch (CompilerException ex) {
			// let this one go
			throw ex;
		} catch (Exception ex) {
			final String message = String.format("Unable to process '%s' resources: %s", ELEMENT_NATIVE, ex.getMessage());
			mContext.error(message);
		} finally {
			// Clears the file info on every path, including each early return.
			mContext.clearFileInfo();
		}
		return null;
	}

	/**
	 * Builds BITMAP resources from every <bitmap> element at any depth, including those inside
	 * layouts. The launcher icon and complication icons are set aside during the scan and
	 * processed at the end with their own routines. Every other bitmap is decoded and processed
	 * through BitmapProcessor into the output directory, then merged by type and id.
	 */
	public List<Resource> getBitmaps(final ResourceReference launcherIconId) {
		final List<Resource> result = new ArrayList<Resource>();
		final BitmapProcessor bp = new BitmapProcessor();
		final Map<String, ResourceInfo> duplicateDetector = new HashMap<String, ResourceInfo>();

		final String launcherIconName = launcherIconId == null ? null : launcherIconId.getResourceId().getName();
		// An id used for both the launcher icon and a complication icon is reported, and the
		// bitmap is then handled only as the launcher icon.
		if (mComplicationIcons.containsKey(launcherIconName)) {
			mContext.error(String.format("The launcher icon and complication icon cannot have the same id '%s'.", launcherIconId));
			// cannot support a resource being both a launcher icon and a complication icon, so only process this as the launcher icon
			mComplicationIcons.remove(launcherIconName);
		}
		final Map<String, IconImage> complicationImages = new HashMap<String, IconImage>();
		// Null placeholders mark which ids are complication icons. Any id still null after the
		// scan had no matching bitmap, which is reported below.
		for (String icon : mComplicationIcons.keySet()) {
			// initialize with null image
			complicationImages.put(icon, null);
		}

		IconImage iconImg = null;
		try
		{
			for (ResourceFile file : mResourceFiles)
			{
				String resourceFile = file.getFile();
				mContext.setFileInfo(resourceFile);

				NodeList list = file.getDocument().getElementsByTagName("bitmap");
				final int length = list.getLength();
				for (int i = 0; i < length; i++)
				{
					final Node n = list.item(i);
					if (n.getNodeType() == Node.ELEMENT_NODE)
					{
						final Element e = (Element)n;
						mContext.setPosition(e);
						Map<String, String> attributes = mContext.getAttributes(e);
						
						if (Boolean.parseBoolean(attributes.get(ATTR_EXCLUDE))) {
							// clause out this bitmap
							continue;
						}
						
						final String id = mContext.validateResourceAttribute(ValidationType.ERROR, attributes, "id", "([a-zA-Z_]){1}(\\w)*", null, true);
						String filename = attributes.get("filename");

						// Devices with 16 or more bits per pixel default to automatic palettization
						boolean autoPalettizeImage = false;
						boolean hasAutoPalettizeAttribute = false;
						Device device = mContext.getDevice();
						// Example: a 16-bit device starts with automatic palettization on, and
						// automaticPalette="false" turns it off. A null device leaves it off.
						if (device != null && (device.getBitsPerPixel() >= 16)) {
							autoPalettizeImage = true;
						}

						// The visible attribute is allowed only on bitmaps whose direct parent is
						// a <layout>; anywhere else the bitmap is skipped.
						if (attributes.containsKey("visible")) {
							Element parent = (Element)e.getParentNode();
							if (parent == null || !parent.getTagName().equals("layout")) {
								mContext.error("Attribute 'visible' is not compatible with bitmaps defined outside of a layout.");
								continue;
							}
						}

						// Default bitmap processing settings.
						boolean compressImage = false;
						double paletteMultiplier = 1.0;
						ImageCompressor.Format imgFormat = ImageCompressor.Format.DEFAULT;
						ImageScale scale = null;

						Dithering dithering = BitmapProcessor.DEFAULT_DITHERING;
						// A bad optional attribute is reported, but the bitmap goes on with the
						// settings parsed before the failure and defaults for the rest.
						try
						{
							if (attributes.containsKey("dithering"))
							{
								dithering = BitmapProcessor.getDithering(attributes.get("dithering"));
							}
							if (attributes.containsKey("paletteIntensity"))
							{
								paletteMultiplier = Double.parseDouble(attributes.get("paletteIntensity"));
							}
							if (attributes.containsKey("compress")) {
								compressImage = Boolean.parseBoolean(attributes.get("compress"));
							}
							if (attributes.containsKey("packingFormat")) {
								final String packingFormat = attributes.get("packingFormat");
								imgFormat = ImageCompressor.Format.parse(packingFormat);
								// An unsupported packing format falls back to the default format
								// with a warning instead of failing.
								if (!mContext.isImageFormatSupported(imgFormat)) {
									mContext.warning("Device doesn't support given format '" + packingFormat + "', reverse to default format.");
									imgFormat = ImageCompressor.Format.DEFAULT;
								}
							}
							// generate pixel coordinates for our image scaling settings
							if (attributes.containsKey("scaleX") || attributes.containsKey("scaleY"))
							{
								// Relative scaling needs the device's screen resolution;
								// scaleRelativeTo defaults to an empty string.
								scale = new ImageScale(attributes.get("scaleX"), attributes.get("scaleY"), attributes.getOrDefault("scaleRelativeTo", ""), device.getScreenResolution());
							}
							// validate the manual override for automatic palettization (e.g., monochrome icons)
							hasAutoPalettizeAttribute = attributes.containsKey("automaticPalette");
							if (hasAutoPalettizeAttribute) {
								autoPalettizeImage = Boolean.parseBoolean(attributes.get("automaticPalette"));
							}
						}
						catch (CompilerException ex) {
							// bubble this up
							throw ex;
						} catch (ResourceException ex) {
							mContext.error(ex.getMessage());
						}
						catch (Exception ex)
						{
							final String message = String.format("Unable to process '%s' resources: %s", "bitmap", ex.getMessage());
							mContext.error(message);
						}

						// Don't compile the bitmap if set to compress, and the device doesn't support that
						boolean deviceSupportsCompression = mContext.hasCompressedBitmapSupport();
						if (compressImage && !deviceSupportsCompression) {
							mContext.error("Bitmap compression is not supported for this device.");
							continue;
						}

						// see if we have a user palette override
						C3[] userPalette = null;
						boolean disableTransparency = false;
						final NodeList paletteNodes = e.getElementsByTagName("palette");
						// More than one palette is an error. A palette together with an explicit
						// automaticPalette="true" is also an error. When automatic palettization
						// comes only from the device default, both the palette and automatic
						// palettization are passed on.
						if (paletteNodes.getLength() > 1) {
							mContext.error("You can only provide a single palette for bitmap '" + id + "'.");
						} else if (paletteNodes.getLength() == 1) {
							if (hasAutoPalettizeAttribute && autoPalettizeImage) {
								mContext.error("A palette was provided, but automatic image palettization is enabled for bitmap '" + id +"'.");
							} else {
								final Element palette = (Element)paletteNodes.item(0);
								mContext.setPosition(palette);
								Map<String, String> paletteAttributes = mContext.getAttributes(palette);

								// process the (one) palette node
								if (!Boolean.parseBoolean(paletteAttributes.get(ATTR_EXCLUDE))) {
									final boolean hasDisableTranparency = paletteAttributes.containsKey("disableTransparency");
									if (palette.getNodeName().equals("palette")) {
										if (hasDisableTranparency) {
											disableTransparency = Boolean.parseBoolean(paletteAttributes.get("disableTransparency"));
										}
										final NodeList colorNodes = palette.getElementsByTagName("color");
										ArrayList<C3> colors = new ArrayList<C3>();
										for (int k = 0; k < colorNodes.getLength(); k++) {
											if (colorNodes.item(k).getNodeType() == Node.ELEMENT_NODE)
											{
												final Node colorNode = colorNodes.item(k);
												mContext.setPosition((Element)colorNode);
												final String colorValue = colorNode.getTextContent();

												// Each color must be exactly six hex digits, such as
												// "FF8000"; anything else is reported and left out
												// of the palette.
												if (colorValue.matches("[0-9a-fA-F]{6}")) {
													colors.add(new BitmapProcessor.C3(colorValue));
												} else {
													mContext.error("Color value \"" + colorValue + "\" is not valid.");
												}

												mContext.clearPosition();
											}
										}
										userPalette = colors.toArray(new C3[colors.size()]);

										// An empty palette falls back to automatic palettization
										if (userPalette.length == 0) {
											mContext.warning(new StringBuilder().append("An empty palette was found for bitmap '")
													.append(id)
													.append("'. Use the '")
													.append("automaticPalette")
													.append("' attribute instead.")
													.toString());
											autoPalettizeImage = true;
											if (hasDisableTranparency) {
												mContext.warning("Automatic palettization enabled; conflicting 'disableTransparency' attribute ignored.");
											}
										}
									}
								}
								mContext.clearPosition();
							}
						}

						// These id and filename checks run after palette processing, so palette
						// errors are still reported for a bitmap that is then skipped.
						if (id.isEmpty()) {
							mContext.error("No id for bitmap resource");
							continue;
						} else if (filename == null) {
							mContext.error(String.format(MISSING_ATTRIBUTE_ERROR, "filename", id));
							continue;
						} else if (filename.isEmpty()) {
							mContext.error(String.format(EMPTY_FILENAME_ERROR, id));
							continue;
						}

						final Compiler2.ApplicationScope scope = validateResourceScope("Bitmap", id, e, BITMAP_RESOURCE_TYPES);

						String path = filename;
						File bitmapFile = new File(path);
						if (!bitmapFile.isAbsolute())
						{
							// A leading "./" or ".\" is stripped before joining with the resource
							// file's directory: "./img/a.png" beside "/p/res/bitmaps.xml" becomes
							// "/p/res/img/a.png".
							if (filename.startsWith("./") || filename.startsWith(".\\")) {
								filename = filename.substring(2);
							}
							path = resourceFile.substring(0, resourceFile.lastIndexOf(File.separator)) + File.separator + filename;
							bitmapFile = new File(path);
						}
						if (!bitmapFile.exists())
						{
							mContext.error("Could not resolve " + filename);
							continue;
						}

						// The file is recorded before decoding, so it stays listed even if
						// decoding fails.
						addUniqueFile(mRawResourceFiles, bitmapFile);
						try
						{
							// When several bitmaps match the launcher id, the last one scanned
							// replaces the earlier ones in iconImg, and its scope is not used.
							if (launcherIconId != null && launcherIconName.equals(id)) {
								final ConnectIQBufferedImage img = new ConnectIQBufferedImage(path, scale);
								if (img.getImage() != null) {
									iconImg = new IconImage(id, img, dithering, userPalette, imgFormat, scale, disableTransparency, bitmapFile, mContext.getFileInfo());
								} else {
									mContext.error("Could not process image for bitmap '" + id + "'.");
								}
							} else if (complicationImages.containsKey(id)) {
								final ConnectIQBufferedImage img = new ConnectIQBufferedImage(path, null); // do not scale complication icon
								if (img.getImage() == null) {
									mContext.error("Could not process image for bitmap '" + id + "'.");
									continue;
								}
								// A later bitmap with the same complication-icon id replaces the
								// earlier one, so the last definition is the one processed.
								final IconImage compIconImg = new IconImage(id, img, dithering, userPalette, imgFormat, scale, disableTransparency, compressImage, autoPalettizeImage, paletteMultiplier, bitmapFile, mContext.getFileInfo());
								// save aside so that we're not modifying this map while in this loop
								complicationImages.put(id, compIconImg);
							} else {
								final ConnectIQBufferedImage img = new ConnectIQBufferedImage(path, scale);
								if (img.getImage() == null) {
									mContext.error("Could not process image for bitmap '" + id + "'.");
									continue;
								}
								EnumSet<ProcessingOptions> processOptions = ProcessingOptions.noOpts();
								if (disableTransparency) {
									processOptions.add(ProcessingOptions.DISABLE_TRANSPARENCY);
								}
								if (compressImage) {
									processOptions.add(ProcessingOptions.COMPRESS);
								}
								if (autoPalettizeImage) {
									processOptions.add(ProcessingOptions.AUTO_PALETTIZE);
								}

								CachedImage cachedImage = bp.processImage(device, img, dithering, userPalette, processOptions, paletteMultiplier, imgFormat, scale, mContext.getOutputDir(), bitmapFile);
								final Resource rez = new Resource(ResourceType.BITMAP, id, mContext.getBarrelName(), cachedImage, scope, mContext.getFileInfo());

								// Detect duplicates
								Element parentElement = (Element)e.getParentNode();
								if (parentElement != null && parentElement.getTagName().equals("layout")) {
									final String layoutId = parentElement.getAttribute("id");
									ResourceInfo newInfo = new ResourceInfo(resourceFile, layoutId, cachedImage.getCachedFileName());

									// If this resource is a duplicate, validate
									ResourceInfo oldInfo = duplicateDetector.put(id, newInfo);
									if (oldInfo != null) {
										final String newRezHash = newInfo.getResourceHash();
										final String oldRezHash = oldInfo.getResourceHash();
										if (!oldRezHash.equals(newRezHash)) {
											final String newLayoutId = newInfo.getLayoutId();
											final String oldLayoutId = oldInfo.getLayoutId();
											if (!oldLayoutId.equals(newLayoutId)) {
												StringBuilder builder = new StringBuilder();
												builder.append(String.format("Bitmap '%s' in layout '%s' overrides bitmap with the same id in layout '%s'.", id, newLayoutId, oldLayoutId));

												final String newResourceFile = newInfo.getResourceFile();
												final String oldResourceFile = oldInfo.getResourceFile();
												builder.append(" ");
												if (!oldResourceFile.equals(newResourceFile)) {
													builder.append(String.format("See '%s' and '%s'.", oldResourceFile, newResourceFile));
												} else {
													builder.append(String.format("See '%s'.", newResourceFile));
												}
												mContext.warning(builder.toString());
											}
										}
									}
								}

								DocumentParser.mergeResource(rez, result);
							}
						} catch (CompilerException ex) {
							// let this go
							throw ex;
						} catch (ResourceException ex) {
							mContext.error(ex.getMessage());
						}
						catch (Exception ex)
						{
							final String message = String.format("Unable to process '%s' resources: %s", "bitmap", ex.getMessage());
							mContext.error(message);
						}

						mContext.clearPosition();
					}
				}
			}
		}
		catch (CompilerException ex) {
			// let this go
			throw ex;
		} catch (Exception ex) {
			final String message = String.format("Unable to process '%s' resources: %s", "bitmap", ex.getMessage());
			mContext.error(message);
		}

		mContext.clearFileInfo();

		// DO WE HAVE a launcher icon to process?
		if (iconImg != null) {
			try {
				// Only DISABLE_TRANSPARENCY is taken from the launcher's settings; compression,
				// automatic palettization and the palette multiplier aren't applied.
				EnumSet<ProcessingOptions> processOptions = ProcessingOptions.noOpts();
				if (iconImg.disableTransparency) {
					processOptions.add(ProcessingOptions.DISABLE_TRANSPARENCY);
				}
				final CachedImage rezData = ConnectIQBufferedImage.processIconImage(mContext, bp, iconImg.img, iconImg.dithering, iconImg.userPalette, processOptions, iconImg.format, iconImg.scale, iconImg.file);
				final Resource rez = new Resource(ResourceType.BITMAP, iconImg.id, mContext.getBarrelName(), rezData, iconImg.fileInfo);
				DocumentParser.mergeResource(rez, result);
			} catch (CompilerException ex) {
				// let this go
				throw ex;
			} catch (ResourceException ex) {
				mContext.error(ex.getMessage());
			} catch (Exception ex) {
				final String message = String.format("Unable to process launcher icon resource: %s", ex.getMessage());
				mContext.error(message);
			}
		}

		// are we processing complication icons here?
		final ImageScale thumbnailScale = new ImageScale(24, 24);
		for (Map.Entry<String, IconImage> iconEntry : complicationImages.entrySet())
		{
			final String iconName = iconEntry.getKey();
			final IconImage icon = iconEntry.getValue();

			if (icon == null) {
				mContext.error(String.format("No bitmap found for the complication icon '%s'.", iconName));
			}
			else
			{
				if (icon.scale != null) {
					mContext.warning(String.format("Scaling attributes cannot be used on complication icons and will be ignored for the bitmap '%s'.", icon.id));
				}

				try {
					EnumSet<ProcessingOptions> processOptions = ProcessingOptions.noOpts();
					if (icon.disableTransparency) {
						processOptions.add(ProcessingOptions.DISABLE_TRANSPARENCY);
					}
					if (icon.compress) {
						processOptions.add(ProcessingOptions.COMPRESS);
					}
					if (icon.autoPalettize) {
						processOptions.add(ProcessingOptions.AUTO_PALETTIZE);
					}

					final CachedImage imageData = ConnectIQBufferedImage.processComplicationIconImage(mContext, bp, icon.img, icon.dithering, icon.userPalette, processOptions, icon.format, icon.paletteMuliplier, icon.scale, icon.file);
					final Resource rez = new Resource(ResourceType.BITMAP, icon.id, mContext.getBarrelName(), imageData, icon.fileInfo);
					DocumentParser.mergeResource(rez, result);

					File svgFile = null;
					ConnectIQBufferedImage scaledImage = null;
					final String path = icon.file.getAbsolutePath();
					final boolean isSvg = FilenameUtils.getExtension(path).equals("svg");

					for (Complication complication : mComplicationIcons.get(iconName))
					{
						// must be faceIt so need to set complication icon
						if (complication.getFaceItText() != null) {
							// Only complications with face-it text need an SVG icon; other
							// complications may use any image.
							if (!isSvg) {
								mContext.error(String.format("The '%s' attribute for complication with id '%s' must refer to a SVG file.", "icon", complication.getId()));
							} else {
								if (scaledImage == null) {
									scaledImage = new ConnectIQBufferedImage(path, thumbnailScale);
									svgFile = icon.file;
								}
								complication.addIcons(scaledImage, svgFile);
							}
						}
					}
				} catch (CompilerException ex) {
					// let this go
					throw ex;
				} catch (ResourceException ex) {
					mContext.error(ex.getMessage());
				} catch (Exception ex) {
					final String message = String.format("Unable to process complication icon resources: %s", ex.getMessage());
					mContext.error(message);
				}
			}

		}

		return result;
	}
	
	/**
	 * Returns the count from the last getResources call, or zero before one.
	 */
	public int getBitmapResourceCount() {
		return mBitmapResourceCount;
	}

	/**
	 * Returns list of child elements of the given parent node matching the given node name.  Note
	 * only return descendant nodes by one level.
	 *
	 * @param parent Parent node to search.
	 * @param name Node name to match.
	 * @return List of child nodes.
	 */
	private List<Element> getChildElementsByName(final Node parent, final String name)
	{
		// Only direct children are examined. A null name matches nothing, because equals(null) is
		// false.
		List<Element> matchingElements = new ArrayList<Element>();
		for (Node childNode = parent.getFirstChild(); childNode != null; childNode = childNode.getNextSibling())
		{
			if (childNode.getNodeType() == Node.ELEMENT_NODE && childNode.getNodeName().equals(name))
			{
				matchingElements.add((Element) childNode);
			}
		}
		return matchingElements;
	}

	/**
	 * Returns list of resource elements matching the given group name and node name.
	 *
	 * @param document Document to process.
	 * @param groupTag Group element name.
	 * @param nodeTag Resource element name.
	 * @param allowTopLevel True to also include matching elements placed directly under the document.
	 * @return Resources matching the given parameters.
	 */
	private List<Element> getResourceElementsByName(final Document document, final String groupTag, final String nodeTag, final boolean allowTopLevel)
	{
		// Iterate over all of the resources
		List<Element> resourceElements = new ArrayList<Element>();
		// Results come in this order: for each <resources> element, its grouped elements first and
		// then its ungrouped ones; then children of a root element that is itself the group; then,
		// if allowed, a root element that is itself the resource. A Document's only element child
		// is its root, so a file whose root is <menus> yields its <menu> children.
		for (Element resourcesElement : getChildElementsByName(document, "resources")) {
			for (Element groupElement : getChildElementsByName(resourcesElement, groupTag)) {
				resourceElements.addAll(getChildElementsByName(groupElement, nodeTag));
			}

			// Resources can be at the outer level process those as well
			resourceElements.addAll(getChildElementsByName(resourcesElement, nodeTag));
		}

		// Groups may also appear directly under the document
		for (Element groupElement : getChildElementsByName(document, groupTag)) {
			resourceElements.addAll(getChildElementsByName(groupElement, nodeTag));
		}

		if (allowTopLevel) {
			resourceElements.addAll(getChildElementsByName(document, nodeTag));
		}

		return resourceElements;
	}

	private List<Element> getFontElements(final Document document)
	{
		return getResourceElementsByName(document, "fonts", "font", false);
	}

	/**
	 * Builds FONT resources from <font> elements. Each names a BMFont descriptor, which is read
	 * and processed at the device's bit depth, and every file reported by the descriptor is
	 * recorded. Fonts may only use glance or application scope.
	 */
	public List<Resource> getFonts()
	{
		final List<Resource> result = new ArrayList<Resource>();
		final FontProcessor fp = new FontProcessor();
		try
		{
			for (ResourceFile file : mResourceFiles)
			{
				final String resourcePath = file.getFile();
				mContext.setFileInfo(resourcePath);

				for (Element e : getFontElements(file.getDocument()))
				{
					mContext.setPosition(e);
					final Map<String, String> attributes = mContext.getAttributes(e);
					if (Boolean.parseBoolean(attributes.get(ATTR_EXCLUDE))) {
						continue;
					}
					final String id = mContext.validateResourceAttribute(ValidationType.ERROR, attributes, "id", "([a-zA-Z_]){1}(\\w)*", null, true);

					final String filename = attributes.get("filename");
					final String filter = attributes.get("filter");
					final String antialias = attributes.get("antialias");
					
					if (id.isEmpty()) {
						continue;
					}
					if (filename == null) {
						mContext.error(String.format(MISSING_ATTRIBUTE_ERROR, "filename", id));
						continue;
					}
					if (filename.isEmpty()) {
						mContext.error(String.format(EMPTY_FILENAME_ERROR, id));
						continue;
					}
					
					Compiler2.ApplicationScope scope = validateResourceScope("Font", id, e, UI_RESOURCE_TYPES);
					
					// We have a filename and id, so process the font
					int bitdepth = 1;
					// Antialiasing gives 2 bits per pixel only when the attribute is exactly
					// "true" and the device supports antialiased fonts; otherwise the depth is 1.
					if (antialias != null && antialias.equals("true") && mContext.getDevice() != null && mContext.getDevice().supportsAntiAliasedFonts())
					{
						bitdepth = 2;
					}
					
					File fontFile = new File(filename);
					if (!fontFile.isAbsolute()) {
						fontFile = new File(resourcePath.substring(0, resourcePath.lastIndexOf(File.separator)) + File.separator + filename);
					}
					if (!fontFile.exists()) {
						mContext.error("Could not resolve " + filename);
						continue;
					}
					
					final BMFont font = new BMFont();
					// Every file returned by font.read is added to the raw resource list.
					this.addUniqueFiles(mRawResourceFiles, font.read(fontFile));
					
					// Only add the resource if it was actually created.
					Resource rez = null;
					try {
						rez = fp.processFont(mContext, font, id, filter, bitdepth, scope, fontFile);
					} catch (CompilerException ex) {
						// let this go
						throw ex;
					} catch (ResourceException ex) {
						mContext.error(ex.getMessage());
					} catch (Exception ex) {
						final String message = String.format("Unable to process '%s' resources: %s", "font", ex.getMessage());
						mContext.error(message);
					}
					// A font processor failure is reported and leaves rez null, so no resource is
					// merged for that element.
					if (rez != null)
					{
						DocumentParser.mergeResource(rez, result);
					}

					mContext.clearPosition();
				}
			}
		} catch (CompilerException ex) {
			// let this one go
			throw ex;
		} catch (Exception ex) {
			final String message = String.format("Unable to process '%s' resources: %s", "font", ex.getMessage());
			mContext.error(message);
		}
		
		mContext.clearFileInfo();

		return result;
	}
	
	public int getFontResourceCount() {
		return mFontResourceCount;
	}

	private List<Element> getStringElements(final Document document)
	{
		return getResourceElementsByName(document, "strings", "string", false);
	}

	/**
	 * Builds string resources per language and scope, filling mLanguages and mSettingsLanguages
	 * along the way. Background strings are also copied into the glance and application tables,
	 * and glance strings into the application table. For the default language it tracks
	 * translatability and locations per scope. The result is kept in mStringResources.
	 */
	private List<Resource> getStrings()
	{
		mLanguages = new HashMap<String, Map<String, String>>();
		mSettingsLanguages = new HashMap<String, Map<String, String>>();
		final StringProcessor sp = new StringProcessor();
		// Matches a double quote not preceded by a backslash. Replacing it with \" escapes it
		// once: say "hi" becomes say \"hi\", while an existing \" is left alone.
		final Pattern regex = Pattern.compile("(?<!\\\\)\\\"");

		final Map<String, Map<String, String>> glanceLanguages = new HashMap<String, Map<String, String>>();
		final Map<String, Map<String, String>> backgroundLanguages = new HashMap<String, Map<String, String>>();
  
		final Map<String, DefaultStringInfo> backgroundTranslatables = new HashMap<String, DefaultStringInfo>();
		final Map<String, DefaultStringInfo> glanceTranslatables = new HashMap<String, DefaultStringInfo>();
		final Map<String, DefaultStringInfo> foregroundTranslatables = new HashMap<String, DefaultStringInfo>();
			
		try
		{
			for (ResourceFile file : mResourceFiles)
			{
				mContext.setFileInfo(file.getFile());
				final String language = Utils.containsLocaleQualifier(mDeviceManager, file.getQualifiers());
				if (language == null)
				{
					// Ignore files without a locale qualifier
					continue;
				}
				
				// putIfAbsent returns null when it inserted the new map, so the map is fetched
				// again. Either way, all files of one language share one table, and later strings
				// overwrite earlier ones with the same id.
				Map<String, String> foregroundStringMap = mLanguages.putIfAbsent(language, new HashMap<String, String>());
				if (foregroundStringMap == null) {
					foregroundStringMap = mLanguages.get(language);
				}
				Map<String, String> glanceStringMap = glanceLanguages.putIfAbsent(language, new HashMap<String, String>());
				if (glanceStringMap == null) {
					glanceStringMap = glanceLanguages.get(language);
				}
				Map<String, String> backgroundStringMap = backgroundLanguages.putIfAbsent(language, new HashMap<String, String>());
				if (backgroundStringMap == null) {
					backgroundStringMap = backgroundLanguages.get(language);
				}
				Map<String, String> settingsStringMap = mSettingsLanguages.putIfAbsent(language, new HashMap<String, String>());
				if (settingsStringMap == null) {
					settingsStringMap = mSettingsLanguages.get(language);
				}

				final boolean isDefaultLanguage = StringResource.isDefaultLanguage(language);
				
				for (Element e : getStringElements(file.getDocument()))
				{
					mContext.setPosition(e);

					Map<String, String> attributes = new HashMap<String, String>();
					attributes.put("id", e.getAttribute("id"));

					final String id = mContext.validateResourceAttribute(ValidationType.ERROR, attributes, "id", "([a-zA-Z_]){1}(\\w)*", null, true); // id
					String value = e.getTextContent();

					// escape unescaped quotation marks
					if (value.contains("\"")) {
						value = regex.matcher(value).replaceAll("\\\\\"");
					}

					String scope = e.getAttribute("scope");
					// Strings with scope "settings", in any case, go only to the settings table
					// and skip scope checks and resources. A later non-settings string reusing
					// such an id in the same language gets a warning; the reverse order gives
					// none.
					if (scope.equalsIgnoreCase(SCOPE_SETTINGS)) {
						settingsStringMap.put(id, value);
						continue;
					} else if (settingsStringMap.containsKey(id)) {
						mContext.warning(String.format("String ID '%s' is defined both with and without the scope '%s'. App settings will use the value with the scope '%s'.", id, SCOPE_SETTINGS, SCOPE_SETTINGS));
					}

                    // parse translatable property (default is true)
                    boolean isTranslatable = !(e.getAttribute("translatable").equalsIgnoreCase(Boolean.FALSE.toString()));
                    
					// Smaller scopes are also added to every larger scope
					Compiler2.ApplicationScope localScope = validateResourceScope("String", id, e, ALL_RESOURCE_TYPES);
					// The translatable attribute counts as false only for "false" in any case. The
					// background case has no break and falls into glance, and glance falls into
					// default, so a background string lands in all three tables.
					switch (localScope)
					{
						case BACKGROUND:
						{
							backgroundStringMap.put(id, value);
							if (isDefaultLanguage)
							{
								DefaultStringInfo info;
								if (backgroundTranslatables.containsKey(id)) {
									DefaultStringInfo prev = backgroundTranslatables.get(id);
									// Passing the earlier set appends this file's location to it,
									// so an id redefined in several default-language files keeps
									// all of their locations.
									info = new DefaultStringInfo(isTranslatable, mContext.getFileInfo(), prev.getLocations());
								} else {
									info = new DefaultStringInfo(isTranslatable, mContext.getFileInfo());
								}
								backgroundTranslatables.put(id, info);
							}
						}
						// fall-through
						case GLANCE:
						{
							glanceStringMap.put(id, value);
							if (isDefaultLanguage)
							{
								DefaultStringInfo info;
								if (glanceTranslatables.containsKey(id)) {
									DefaultStringInfo prev = glanceTranslatables.get(id);
									info = new DefaultStringInfo(isTranslatable, mContext.getFileInfo(), prev.getLocations());
								} else {
									info = new DefaultStringInfo(isTranslatable, mContext.getFileInfo());
								}
								glanceTranslatables.put(id, info);
							}
						}
						default:
						{
							foregroundStringMap.put(id, value);
							if (isDefaultLanguage)
							{
								DefaultStringInfo info;
								if (foregroundTranslatables.containsKey(id)) {
									DefaultStringInfo prev = foregroundTranslatables.get(id);
									info = new DefaultStringInfo(isTranslatable, mContext.getFileInfo(), prev.getLocations());
								} else {
									info = new DefaultStringInfo(isTranslatable, mContext.getFileInfo());
								}
								foregroundTranslatables.put(id, info);
							}
						}
					}
					mContext.clearPosition();
				}
			}
		} 
		catch (CompilerException ex) {
			// let this go
			throw ex;
		} catch (Exception ex) {
			final String message = String.format("Unable to process '%s' resources: %s", "string", ex.getMessage());
			mContext.error(message);
		}

		mContext.clearFileInfo();

		// Cleanup any empty maps
		final List<Map<String, Map<String, String>>> languageScopes = new ArrayList<Map<String, Map<String, String>>>();
		languageScopes.add(mLanguages);
		languageScopes.add(glanceLanguages);
		languageScopes.add(backgroundLanguages);
		for (Map<String, Map<String, String>> languageScope : languageScopes)
		{
			final Iterator<Map.Entry<String, Map<String, String>>> languageIterator = languageScope.entrySet().iterator();
			while (languageIterator.hasNext())
			{
				final Map.Entry<String, Map<String, String>> languageEntry = languageIterator.next();
				if (languageEntry.getValue().isEmpty()) {
					languageIterator.remove();
				}
			}
		}

		// Process strings for each scope, from the smallest scope to the largest.
		mStringResources = new ArrayList<Resource>();
		mStringResources.addAll(sp.processStrings(mContext, backgroundLanguages, backgroundTranslatables, Compiler2.ApplicationScope.BACKGROUND));
		mStringResources.addAll(sp.processStrings(mContext, glanceLanguages, glanceTranslatables, Compiler2.ApplicationScope.GLANCE));
		mStringResources.addAll(sp.processStrings(mContext, mLanguages, foregroundTranslatables, Compiler2.ApplicationScope.APPLICATION));

		return mStringResources;
	}

	/**
	 * Returns the live table, which is null until getStrings has run.
	 */
	public Map<String, Map<String, String>> getStringMap() {
		return mLanguages;
	}

	/**
	 * Returns null for an unknown language, and throws if getStrings hasn't run yet.
	 */
	public Map<String, String> getStringMap(String language)
	{
		return mLanguages.get(language);
	}

	/**
	 * Copies each language table, then merges in settings-scope strings, which win on an id clash.
	 * Example: "fre" with title=A and settings-scope title=B gives B in the copy. The original
	 * tables are left untouched, but getStrings must have run first.
	 */
	public Map<String, Map<String, String>> getCopyOfLanguageMap()
	{
		Map<String, Map<String, String>> copy = new HashMap<String, Map<String, String>>();
		for (Map.Entry<String, Map<String, String>> entry : mLanguages.entrySet()) {
			String languageCode = entry.getKey();
			Map<String, String> languageStringTable = entry.getValue();
			copy.put(languageCode, new HashMap<String, String>(languageStringTable));
		}

		// Add all of the settings strings so that they'll be available to the resource reference validation
		for (Map.Entry<String, Map<String, String>> entry : mSettingsLanguages.entrySet()) {
			String languageCode = entry.getKey();
			Map<String, String> languageStringTable = entry.getValue();
			if (languageStringTable.isEmpty()) {
				continue;
			}

			if (copy.containsKey(languageCode)) {
				copy.get(languageCode).putAll(languageStringTable);
			} else {
				copy.put(languageCode, new HashMap<String, String>(languageStringTable));
			}
		}

		return copy;
	}

	public List<Resource> getStringResources() {
		return mStringResources;
	}

	private List<Element> getCheckboxMenuElements(final Document document)
	{
		return getResourceElementsByName(document, "menus", "checkbox-menu", true);
	}

	/**
	 * Builds menus from <checkbox-menu> elements. On a device without Menu2 support, the first
	 * file containing any such menu ends the whole scan with one error. A menu is compiled only if
	 * none of its checks, including those on its items, added an error.
	 */
	private List<Resource> getCheckboxMenus() {
		final List<Resource> result = new ArrayList<Resource>();
		final boolean hasMenu2Support = mContext.hasMenu2Support();
		final MenuProcessor mp = new MenuProcessor();

		try
		{
			for (ResourceFile file : mResourceFiles)
			{
				mContext.setFileInfo(file.getFile());

				List<Element> list = getCheckboxMenuElements(file.getDocument());
				if (!list.isEmpty() && !hasMenu2Support) {
					mContext.error("Checkbox menus are not supported by device '" + mContext.getDevice().getId() + "'.");
					mContext.clearFileInfo();
					return result;
				}

				for (Element e : list)
				{
					boolean hasError = false;

					mContext.setPosition(e);

					Map<String, String> attributes = mContext.getAttributes(e);
					if (Boolean.parseBoolean(attributes.get(ATTR_EXCLUDE))) {
						continue;
					}

					// Check for errors in each call and only continue processing if no errors found
					int previousErrorCount = mContext.getErrors().size();
					final String id = mContext.validateResourceAttribute(ValidationType.ERROR, attributes, "id", "([a-zA-Z_]){1}(\\w)*", null, true); // id
					hasError |= mContext.getErrors().size() > previousErrorCount;

					// Title
					previousErrorCount = mContext.getErrors().size();
					Menu2Title menuTitle = getMenu2Title(id, attributes, e);
					hasError |= mContext.getErrors().size() > previousErrorCount;

					// Icon
					String icon = null;
					if (attributes.containsKey("icon"))
					{
						icon = attributes.get("icon");
						if (!mContext.validateResourceReference("icon", icon, "Drawables")) {
							hasError = true;
						}
					}

					// Theme
					final String theme = mContext.validateResourceAttribute(ValidationType.ERROR, attributes, "theme", MenuResource.THEME_REGEXS, MenuResource.THEME_FORMATS); /* optional */
					hasError |= mContext.getErrors().size() > previousErrorCount;
					if (theme != null && !mContext.hasMenuThemeSupport()) {
						mContext.error(String.format("Checkbox menu themes are not supported by device '" + mContext.getDevice().getId() + "'."));
						hasError = true;
					}

					// Divider type
					final String dividerType = mContext.validateResourceAttribute(ValidationType.ERROR, attributes, "dividerType", MenuResource.DIVIDER_TYPE_REGEXS, MenuResource.DIVIDER_TYPE_FORMATS); /* optional */
					hasError |= mContext.getErrors().size() > previousErrorCount;
					if (dividerType != null && !mContext.hasMenu2DividerSupport()) {
						mContext.error(String.format("Checkbox menu divider types are not supported by device '" + mContext.getDevice().getId() + "'."));
						hasError = true;
					}

					CheckboxMenu menu = new CheckboxMenu(id, menuTitle.getTitle(), menuTitle.getCustomTitle(), icon, theme, dividerType);

					// Items are collected at any depth below the menu element, not only as direct
					// children.
					final NodeList menuItems = e.getElementsByTagName("checkbox-menu-item");
					for (int k = 0; k < menuItems.getLength(); k++)
					{
						final Node nItem = menuItems.item(k);
						if (nItem.getNodeType() == Node.ELEMENT_NODE) {
							final Element eItem = (Element)nItem;
							mContext.setPosition(eItem);

							final Map<String, String> childAttributes = mContext.getAttributes(eItem);
							if (Boolean.parseBoolean(childAttributes.get(ATTR_EXCLUDE))) {
								// clause out this item
								continue;
							}

							final String itemId = mContext.validateResourceAttribute(ValidationType.ERROR, childAttributes, "id", "([a-zA-Z_]){1}(\\w)*", null, true); // id
							String label = childAttributes.get("label"); // label
							String subLabel = childAttributes.get("subLabel");
							final boolean checked = Boolean.valueOf(childAttributes.get("checked"));
							if (label == null) {
								mContext.error(String.format(MISSING_ATTRIBUTE_ERROR, "label", itemId));
								hasError = true;
							} else if (label.startsWith("@") && !mContext.validateResourceReference("label", label, "Strings")) {
								hasError = true;
							}
							if (subLabel != null && subLabel.startsWith("@") && !mContext.validateResourceReference("subLabel", subLabel, "Strings")) {
								hasError = true;
							}

							icon = null;
							if (childAttributes.containsKey("icon"))
							{
								icon = childAttributes.get("icon");
								if (!mContext.validateResourceReference("icon", icon, "Drawables")) {
									hasError = true;
								}
							}

							previousErrorCount = mContext.getErrors().size();
							// Params named label, subLabel or icon replace the matching attribute
							// value and are removed. Any other param stays on the item. A param
							// with an empty value isn't consumed and also stays in the list.
							final List<ResourceParam> params = readParams(eItem);

							for (Iterator<ResourceParam> iterator = params.iterator(); iterator.hasNext();) {
								final ResourceParam param = iterator.next();
								final String labelParam = validateParam(param, "label", label, itemId, "Strings");
								if (labelParam != null) {
									label = labelParam;
									iterator.remove();
									continue;
								}

								final String subLabelParam = validateParam(param, "subLabel", subLabel, itemId, "Strings");
								if (subLabelParam != null) {
									subLabel = subLabelParam;
									iterator.remove();
									continue;
								}

								final String iconParam = validateParam(param, "icon", icon, itemId, "Drawables");
								if (iconParam != null) {
									icon = iconParam;
									iterator.remove();
								}
							}

							hasError |= mContext.getErrors().size() > previousErrorCount;

							if (icon != null && !mContext.hasSubscreenIconSupport()) {
								mContext.error("Checkbox menu item subscreen icons are not supported by device '" + mContext.getDevice().getId() + "'.");
								hasError = true;
							}

							hasError |= !MenuItem.validateAndSanitizeAlignmentParam(mContext, params);

							try {
								// Only one item may be checked by default; a second such item
								// raises DefaultSelectionAlreadyDefinedException, which is
								// reported here.
								menu.addCheckboxMenuItem(new CheckboxMenuItem(itemId, label, subLabel, icon, checked, params));
							} catch (DefaultSelectionAlreadyDefinedException ex) {
								mContext.error("Checkbox menu item '" + itemId + "' indicates it's selected by default but the checkbox menu '" + id + "' already contains a child that is selected by default.");
								hasError = true;
							}

							mContext.clearPosition();
						}
					}


					if (!hasError) {
						final Resource menuResource = mp.processMenu(menu, mContext.getBarrelName(), mContext.getFileInfo());
						DocumentParser.mergeResource(menuResource, result);
					}

					mContext.clearPosition();
				}
			}
		} catch (CompilerException ex) {
			// let this go
			throw ex;
		} catch (Exception ex) {
			final String message = String.format("Unable to process '%s' resources: %s", "checkbox-menu-item", ex.getMessage());
			mContext.error(message);
		}
		mContext.clearFileInfo();

		return result;
	}

	private List<Element> getActionMenuElements(final Document document)
	{
		return getResourceElementsByName(document, "menus", "action-menu", true);
	}

	/**
	 * Builds menus from <action-menu> elements. A device without action menu support ends the scan
	 * at the first file containing one. The error count is compared across the whole menu, items
	 * included, and the menu is compiled only if it didn't change.
	 */
	private List<Resource> getActionMenus() {
		final List<Resource> result = new ArrayList<Resource>();
		final MenuProcessor mp = new MenuProcessor();
		final boolean hasActionMenuSupport = mContext.hasActionMenuSupport();

		try
		{
			for (ResourceFile file : mResourceFiles)
			{
				mContext.setFileInfo(file.getFile());

				List<Element> list = getActionMenuElements(file.getDocument());
				if (!list.isEmpty() && !hasActionMenuSupport) {
					mContext.error("Action menus are not supported by device '" + mContext.getDevice().getId() + "'.");
					mContext.clearFileInfo();
					return result;
				}

				for (Element e : list)
				{
					mContext.setPosition(e);

					int previousErrorCount = mContext.getErrors().size();
					Map<String, String> attributes = mContext.getAttributes(e);
					if (Boolean.parseBoolean(attributes.get(ATTR_EXCLUDE))) {
						continue;
					}

					final String id = mContext.validateResourceAttribute(ValidationType.ERROR, attributes, "id", "([a-zA-Z_]){1}(\\w)*", null, true); // id
					// A missing theme falls back to the dark action menu theme constant.
					final String theme = mContext.validateResourceAttribute(ValidationType.ERROR, attributes, "theme", ActionMenu.THEME_REGEXS, ActionMenu.THEME_FORMATS, false, "WatchUi.ACTION_MENU_THEME_DARK"); /* optional */
					
					ActionMenu menu = new ActionMenu(id, theme);
					
					final NodeList menuItems = e.getElementsByTagName("action-menu-item");
					
					for (int i = 0; i < menuItems.getLength(); i++) {
						final Node nItem = menuItems.item(i);
						if (nItem.getNodeType() == Node.ELEMENT_NODE) {
							final Element eItem = (Element)nItem;
							mContext.setPosition(eItem);

							readActionMenuItem(eItem, menu);

							mContext.clearPosition();
						}
					}

					if (mContext.getErrors().size() == previousErrorCount) {
						final Resource menuResource = mp.processMenu(menu, mContext.getBarrelName(), mContext.getFileInfo());
						DocumentParser.mergeResource(menuResource, result);
					}

					mContext.clearPosition();
				}
			}
		} catch (CompilerException ex) {
			// let this go
			throw ex;
		} catch (Exception ex) {
			final String message = String.format("Unable to process '%s' resources: %s", "action-menu-item", ex.getMessage());
			mContext.error(message);
		}
		mContext.clearFileInfo();

		return result;
	}

	/**
	 * Takes the label from the attribute or from the first label param, which is then removed.
	 * Defining both is an error, and a non-empty param value wins. An empty final label is
	 * reported, but the item is still added, so the caller's error count decides whether the menu
	 * survives.
	 */
	private void readActionMenuItem(Element eItem, ActionMenu menu) {
		final Map<String, String> attributes = mContext.getAttributes(eItem);
		if (Boolean.parseBoolean(attributes.get(ATTR_EXCLUDE))) {
			// clause out this item
			return;
		}

		final String itemId = mContext.validateResourceAttribute(ValidationType.ERROR, attributes, "id", "([a-zA-Z_]){1}(\\w)*", null, true); // id
		String label = attributes.getOrDefault("label", ""); // label
		if (label.startsWith("@")) {
			mContext.validateResourceReference("label", label, "Strings", ReferenceType.ATTRIBUTE);
		}
		final List<ResourceParam> params = readParams(eItem);
		// Label can either be an attribute or a parameter
		for (Iterator<ResourceParam> iterator = params.iterator(); iterator.hasNext();) {
			final ResourceParam param = iterator.next();
			if (param.getName().equals("label")) {
				mContext.setPosition(param.getElement());
				if (!label.isEmpty()) {
					mContext.error(String.format("Attribute '%s' and '%1$s' param cannot both be defined for action menu item '%s'.", "label", itemId));
				}
				String value = param.getRawValue();
				if (!value.isEmpty()) {
					label = value;
					if (label.startsWith("@")) {
						mContext.validateResourceReference("label", label, "Strings", ReferenceType.PARAM);
					}
				}
				iterator.remove();

				mContext.clearPosition();
				break;
			}
		}

		if (label.isEmpty()) {
			mContext.error(String.format("No '%s' value provided for action menu item '%s'.", "label", itemId));
		}
		
		menu.addMenuItem(new ActionMenuItem(itemId, label, params));
	}

	private List<Element> getMenu2Elements(final Document document)
	{
		return getResourceElementsByName(document, "menus", "menu2", true);
	}

	/**
	 * Builds menus from <menu2> elements. Only direct children are read as items, dispatched by
	 * tag to the three item readers; any other child tag is ignored. A device without Menu2
	 * support ends the scan at the first file containing one.
	 */
	private List<Resource> getMenu2s()
	{
		final List<Resource> result = new ArrayList<Resource>();
		final MenuProcessor mp = new MenuProcessor();
		final boolean hasMenu2Support = mContext.hasMenu2Support();

		try
		{
			for (ResourceFile file : mResourceFiles)
			{
				mContext.setFileInfo(file.getFile());

				List<Element> list = getMenu2Elements(file.getDocument());
				if (!list.isEmpty() && !hasMenu2Support) {
					mContext.error("Menu2 is not supported by device '" + mContext.getDevice().getId() + "'.");
					mContext.clearFileInfo();
					return result;
				}

				for (Element e : list)
				{
					boolean hasError = false;
					mContext.setPosition(e);

					Map<String, String> attributes = mContext.getAttributes(e);
					if (Boolean.parseBoolean(attributes.get(ATTR_EXCLUDE))) {
						continue;
					}

					int previousErrorCount = mContext.getErrors().size();
					final String id = mContext.validateResourceAttribute(ValidationType.ERROR, attributes, "id", "([a-zA-Z_]){1}(\\w)*", null, true); // id
					hasError |= mContext.getErrors().size() > previousErrorCount;

					// Title
					previousErrorCount = mContext.getErrors().size();
					Menu2Title menuTitle = getMenu2Title(id, attributes, e);
					hasError |= mContext.getErrors().size() > previousErrorCount;

					String icon = null;
					if (attributes.containsKey("icon")) {
						icon = attributes.get("icon");
						if (!mContext.validateResourceReference("icon", icon, "Drawables")) {
							hasError = true;
						} else if (!mContext.hasSubscreenIconSupport()) {
							mContext.error("Menu2 subscreen icons are not supported by device '" + mContext.getDevice().getId() + "'.");
							hasError = true;
						}
					}

					// Theme
					final String theme = mContext.validateResourceAttribute(ValidationType.ERROR, attributes, "theme", MenuResource.THEME_REGEXS, MenuResource.THEME_FORMATS); /* optional */
					hasError |= mContext.getErrors().size() > previousErrorCount;
					if (theme != null && !mContext.hasMenuThemeSupport()) {
						mContext.error(String.format("Menu2 themes are not supported by device '" + mContext.getDevice().getId() + "'."));
						hasError = true;
					}

					// Divider type
					final String dividerType = mContext.validateResourceAttribute(ValidationType.ERROR, attributes, "dividerType", MenuResource.DIVIDER_TYPE_REGEXS, MenuResource.DIVIDER_TYPE_FORMATS); /* optional */
					hasError |= mContext.getErrors().size() > previousErrorCount;
					if (dividerType != null && !mContext.hasMenu2DividerSupport()) {
						mContext.error(String.format("Menu2 divider types are not supported by device '" + mContext.getDevice().getId() + "'."));
						hasError = true;
					}

					// Process menu and menu entries
					Menu2 menu = new Menu2(id, menuTitle.getTitle(), menuTitle.getCustomTitle(), icon, theme, dividerType);
					final NodeList menuItems = e.getChildNodes();

					for (int j = 0; j < menuItems.getLength(); j++)
					{
						final Node menuNode = menuItems.item(j);
						if (menuNode.getNodeType() == Node.ELEMENT_NODE) {
							Element eItem = (Element)menuNode;
							mContext.setPosition(eItem);

							final Map<String, String> itemAttributes = mContext.getAttributes(eItem);
							if (Boolean.parseBoolean(itemAttributes.get(ATTR_EXCLUDE))) {
								// clause out this item
								continue;
							}

							if (eItem.getTagName().equals("menu-item")) {
								hasError |= readMenuItem(e, eItem, menu, itemAttributes);
							} else if (eItem.getTagName().equals("toggle-menu-item")) {
								hasError |= readToggleMenuItem(eItem, menu, itemAttributes);
							} else if (eItem.getTagName().equals("icon-menu-item")) {
								hasError |= readIconMenuItem(eItem, menu, itemAttributes);
							}

							mContext.clearPosition();
						}
					}


					if (!hasError) {
						final Resource menuResource = mp.processMenu(menu, mContext.getBarrelName(), mContext.getFileInfo());
						DocumentParser.mergeResource(menuResource, result);
					}

					mContext.clearPosition();
				}
			}
		} catch (CompilerException ex) {
			// let this go
			throw ex;
		} catch (Exception ex) {
			final String message = String.format("Unable to process '%s' resource: %s", "menu2", ex.getMessage());
			mContext.error(message);
		}
		mContext.clearFileInfo();

		return result;
	}

	/**
	 * Searches the menu's descendants for <drawable-title>. A title attribute plus a drawable
	 * title, or more than one drawable title, is an error. An invalid title reference skips the
	 * drawable check entirely. An excluded drawable title gives no custom title.
	 */
	private Menu2Title getMenu2Title(String id, Map<String, String> attributes, Element e) {
		boolean hasError = false;
		int previousErrorCount = mContext.getErrors().size();
		String title = attributes.get("title");
		if (title != null && title.startsWith("@") && !mContext.validateResourceReference("title", title, "Strings")) {
			hasError = true;
		}

		final NodeList customTitleNodes = e.getElementsByTagName("drawable-title");
		Drawable customTitle = null;
		if (!hasError && (customTitleNodes.getLength() > 0)) {
			if ((title != null) || customTitleNodes.getLength() > 1) {
				mContext.error("More than one title was defined for Menu2 definition '" + id + "'.");
				hasError = true;
			} else {
				final Node titleNode = customTitleNodes.item(0);
				if (titleNode.getNodeType() == Node.ELEMENT_NODE)
				{
					final Element t = (Element)titleNode;
					mContext.setPosition(t);

					final Map<String, String> titleAttributes = mContext.getAttributes(t);
					if (!Boolean.parseBoolean(titleAttributes.get(ATTR_EXCLUDE))) {

						previousErrorCount = mContext.getErrors().size();
						customTitle = new Drawable(mContext, titleAttributes, t.getChildNodes());
						hasError |= mContext.getErrors().size() > previousErrorCount;
					}

					mContext.clearPosition();
				}
			}
		}

		return new Menu2Title(title, customTitle);
	}

	private List<Element> getMenuElements(final Document document)
	{
		return getResourceElementsByName(document, "menus", "menu", true);
	}

	/**
	 * Builds menus from <menu> elements with no device support check. Items are read by
	 * readMenuItems, and a menu with any item error is left out.
	 */
	private List<Resource> getMenus()
	{
		final List<Resource> result = new ArrayList<Resource>();
		final MenuProcessor mp = new MenuProcessor();
		try
		{
			for (ResourceFile file : mResourceFiles)
			{
				mContext.setFileInfo(file.getFile());
				for (Element e : getMenuElements(file.getDocument()))
				{
					boolean hasError = false;
					mContext.setPosition(e);

					Map<String, String> attributes = mContext.getAttributes(e);
					if (Boolean.parseBoolean(attributes.get(ATTR_EXCLUDE))) {
						continue;
					}

					final String id = mContext.validateResourceAttribute(ValidationType.ERROR, attributes, "id", "([a-zA-Z_]){1}(\\w)*", null, true); // id
					String title = attributes.get("title");
					if (title != null && title.startsWith("@") && !mContext.validateResourceReference("title", title, "Strings")) {
						hasError = true;
					}

					Menu menu = new Menu(id, title);

					hasError |= readMenuItems(e, menu);

					if (!hasError) {
						final Resource menuResource = mp.processMenu(menu, mContext.getBarrelName(), mContext.getFileInfo());
						DocumentParser.mergeResource(menuResource, result);
					}

					mContext.clearPosition();
				}
			}
		} catch (CompilerException ex) {
			// let this go
			throw ex;
		} catch (Exception ex) {
			final String message = String.format("Unable to process '%s' resource: %s", "menu", ex.getMessage());
			mContext.error(message);
		}
		mContext.clearFileInfo();

		return result;
	}

	/**
	 * Both label and icon are required, and references starting with "@" are checked. Alignment
	 * params are checked and cleaned by MenuItem; other params are kept unchanged.
	 */
	private boolean readIconMenuItem(Element eItem, Menu menu, Map<String, String> attributes) {
		assert(eItem.getTagName().equals("icon-menu-item"));
		boolean hasError = false;

		final String itemId = mContext.validateResourceAttribute(ValidationType.ERROR, attributes, "id", "([a-zA-Z_]){1}(\\w)*", null, true); // id
		final String label = attributes.get("label"); // label
		String subLabel = attributes.get("subLabel");
		String icon = attributes.get("icon");
		if (label == null) {
			mContext.error(String.format(MISSING_ATTRIBUTE_ERROR, "label", itemId));
			hasError = true;
		} else if (label.startsWith("@") && !mContext.validateResourceReference("label", label, "Strings")) {
			hasError = true;
		}
		if (subLabel != null && subLabel.startsWith("@") && !mContext.validateResourceReference("subLabel", subLabel, "Strings")) {
			hasError = true;
		}
		if (icon == null) {
			mContext.error(String.format(MISSING_ATTRIBUTE_ERROR, "icon", itemId));
			hasError = true;
		} else if (!mContext.validateResourceReference("icon", icon, "Drawables")) {
			hasError = true;
		}
		
		final List<ResourceParam> params = readParams(eItem);
		hasError |= !MenuItem.validateAndSanitizeAlignmentParam(mContext, params);

		menu.addMenuItem(new IconMenuItem(itemId, label, subLabel, icon, params));

		return hasError;
	}

	/**
	 * Works like checkbox items with an extra disabledSubLabel. Params named label, subLabel,
	 * disabledSubLabel or icon override the matching attribute and are removed from the list.
	 */
	private boolean readToggleMenuItem(Element eItem, Menu menu, Map<String, String> attributes) {
		assert(eItem.getTagName().equals("toggle-menu-item"));
		boolean hasError = false;

		final String itemId = mContext.validateResourceAttribute(ValidationType.ERROR, attributes, "id", "([a-zA-Z_]){1}(\\w)*", null, true); // id
		String label = attributes.get("label"); // label
		String subLabel = attributes.get("subLabel");
		String disabledSubLabel = attributes.get("disabledSubLabel");
		boolean checked = Boolean.valueOf(attributes.get("checked"));
		if (label == null) {
			mContext.error(String.format(MISSING_ATTRIBUTE_ERROR, "label", itemId));
			hasError = true;
		} else if (label.startsWith("@") && !mContext.validateResourceReference("label", label, "Strings")) {
			hasError = true;
		}
		if (subLabel != null && subLabel.startsWith("@") && !mContext.validateResourceReference("subLabel", subLabel, "Strings")) {
			hasError = true;
		}
		if (disabledSubLabel != null && disabledSubLabel.startsWith("@") && !mContext.validateResourceReference("disabledSubLabel", disabledSubLabel, "Strings")) {
			hasError = true;
		}

		String icon = null;
		if (attributes.containsKey("icon"))
		{
			icon = attributes.get("icon");
			if (!mContext.validateResourceReference("icon", icon, "Drawables")) {
				hasError = true;
			}
		}

		int previousErrorCount = mContext.getErrors().size();
		final List<ResourceParam> params = readParams(eItem);

		for (Iterator<ResourceParam> iterator = params.iterator(); iterator.hasNext();) {
			final ResourceParam param = iterator.next();
			final String labelParam = validateParam(param, "label", label, itemId, "Strings");
			if (labelParam != null) {
				label = labelParam;
				iterator.remove();
				continue;
			}

			final String subLabelParam = validateParam(param, "subLabel", subLabel, itemId, "Strings");
			if (subLabelParam != null) {
				subLabel = subLabelParam;
				iterator.remove();
				continue;
			}

			final String disabledSubLabelParam = validateParam(param, "disabledSubLabel", disabledSubLabel, itemId, "Strings");
			if (disabledSubLabelParam != null) {
				disabledSubLabel = disabledSubLabelParam;
				iterator.remove();
				continue;
			}

			final String iconParam = validateParam(param, "icon", icon, itemId, "Drawables");
			if (iconParam != null) {
				icon = iconParam;
				iterator.remove();
			}
		}

		hasError |= mContext.getErrors().size() > previousErrorCount;

		if (icon != null && !mContext.hasSubscreenIconSupport()) {
			mContext.error("Toggle menu item subscreen icons are not supported by device '" + mContext.getDevice().getId() + "'.");
			hasError = true;
		}

		hasError |= !MenuItem.validateAndSanitizeAlignmentParam(mContext, params);

		menu.addMenuItem(new ToggleMenuItem(itemId, label, subLabel, disabledSubLabel, icon, checked, params));

		return hasError;
	}

	private static final int MAX_MENU_ITEM_ENTRIES = 16;

	/**
	 * Collects <menu-item> elements at any depth. The 16-item limit applies only to <menu> and
	 * counts excluded items too, so 17 items with one excluded still fail.
	 */
	private boolean readMenuItems(Element element, Menu menu) {
		boolean hasError = false;

		final NodeList menuItems = element.getElementsByTagName("menu-item");

		if (element.getTagName().equals("menu")) {
			if (menuItems.getLength() > MAX_MENU_ITEM_ENTRIES) {
				mContext.error("Menu '" + menu.getId() + "' exceeds the " + MAX_MENU_ITEM_ENTRIES + " menu item limit!");
				hasError = true;
			}
		}

		for (int k = 0; k < menuItems.getLength(); k++)
		{
			final Node nItem = menuItems.item(k);
			if (nItem.getNodeType() == Node.ELEMENT_NODE) {
				final Element elementItem = (Element)nItem;
				mContext.setPosition(elementItem);
				final Map<String, String> attributes = mContext.getAttributes(elementItem);
				if (Boolean.parseBoolean(attributes.get(ATTR_EXCLUDE))) {
					// clause out this item
					mContext.clearPosition();
					continue;
				}

				hasError |= readMenuItem(element, elementItem, menu, attributes);
				mContext.clearPosition();
			}
		}
		
		return hasError;
	}

	/**
	 * The label comes from a non-empty label attribute, or else from the element's text content.
	 * That text fallback is a warning in <menu> and an error in <menu2>. A subLabel is allowed
	 * only in <menu2>.
	 */
	private boolean readMenuItem(Element element, Element eItem, Menu menu, Map<String, String> attributes) {
		assert(eItem.getTagName().equals("menu-item"));
		assert(element.getTagName().equals("menu") || element.getTagName().equals("menu2"));
		final boolean isMenu2 = element.getTagName().equals("menu2");
		boolean hasError = false;

		final String itemId = mContext.validateResourceAttribute(ValidationType.ERROR, attributes, "id", "([a-zA-Z_]){1}(\\w)*", null, true); // id
		String label = null;
		String textLabel = eItem.getTextContent();
		String attrLabel = attributes.get("label");

		if (attrLabel != null && !attrLabel.isEmpty()) {
			// label defined as an attribute
			label = attrLabel;
		} else {
			// label defined using the deprecated element text syntax
			String message = "The label for the menu item '" + itemId + "' should be provided using the 'label' attribute instead of placing the label within the tag.";
			if (isMenu2) {
				mContext.error(message);
				hasError = true;
			} else {
				mContext.warning(message);
			}
			label = textLabel;
		}

		if (label != null && label.startsWith("@") && !mContext.validateResourceReference("label", label, "Strings")) {
			hasError = true;
		}

		// only supported if this is a <menu2> definition
		String subLabel = null;
		if (attributes.containsKey("subLabel")) {
			subLabel = attributes.get("subLabel");
			if (!isMenu2) {
				mContext.error("Menu item '" + itemId + "' sub label definition is not supported within <menu> definitions.");
				hasError = true;
			} else if (subLabel != null && subLabel.startsWith("@") && !mContext.validateResourceReference("subLabel", subLabel, "Strings")) {
				hasError = true;
			}
		}

		String icon = null;
		if (attributes.containsKey("icon"))
		{
			icon = attributes.get("icon");
			if (!mContext.validateResourceReference("icon", icon, "Drawables")) {
				hasError = true;
			}
		}

		int previousErrorCount = mContext.getErrors().size();
		List<ResourceParam> params = readParams(eItem);

		// find the label and sublabel params
		for (Iterator<ResourceParam> iterator = params.iterator(); iterator.hasNext();) {
			final ResourceParam param = iterator.next();
			final String labelParam = validateParam(param, "label", label, itemId, "Strings");
			if (labelParam != null) {
				label = labelParam;
				iterator.remove();
				continue;
			}

			final String subLabelParam = validateParam(param, "subLabel", subLabel, itemId, "Strings");
			if (subLabelParam != null) {
				subLabel = subLabelParam;
				iterator.remove();
				continue;
			}

			final String iconParam = validateParam(param, "icon", icon, itemId, "Drawables");
			if (iconParam != null) {
				icon = iconParam;
				iterator.remove();
			}
		}

		hasError |= mContext.getErrors().size() > previousErrorCount;

		// Leftover params need Menu2 support on the device; without it they are dropped with an
		// error.
		if (!params.isEmpty() && !mContext.hasMenu2Support()) {
			mContext.error("The <param> child isn't supported for a <menu-item> of a <menu> definition. You must use <menu2>.");
			params = new ArrayList<ResourceParam>();
			hasError = true;
		}

		if (icon != null && !mContext.hasSubscreenIconSupport()) {
			mContext.error("Menu item subscreen icons are not supported by device '" + mContext.getDevice().getId() + "'.");
			hasError = true;
		}

		menu.addMenuItem(new MenuItem(itemId, label, subLabel, icon, params));
		return hasError;
	}

	/**
	 * Returns the param's raw value when its name equals the given attribute and the value isn't
	 * empty, after checking any "@" reference against rezModule. Otherwise it returns null. It
	 * reports an error if the attribute already had a value; callers detect that through the error
	 * count.
	 */
	private String validateParam(final ResourceParam param, final String attribute, final String attrValue, final String itemId, final String rezModule) {
		String paramValue = null;
		if (param.getName().equals(attribute)) {
			mContext.setPosition(param.getElement());

			if (attrValue != null && !attrValue.isEmpty()) {
				mContext.error(String.format("Attribute '%s' and '%1$s' param cannot both be defined for menu item '%s'.", attribute, itemId));
			}

			final String v = param.getRawValue();
			if (!v.isEmpty()) {
				paramValue = v;
				if (paramValue.startsWith("@")) {
					mContext.validateResourceReference(attribute, paramValue, rezModule, ReferenceType.PARAM);
				}
			}

			mContext.clearPosition();
		}
		return paramValue;
	}

	/**
	 * Collects every <param> below the element at any depth in document order and wraps each as a
	 * ResourceParam bound to the shared context.
	 */
	private List<ResourceParam> readParams(final Element parent) {
		final List<ResourceParam> params = new ArrayList<ResourceParam>();
		final NodeList paramNodes = parent.getElementsByTagName("param");
		for (int i = 0; i < paramNodes.getLength(); i++) {
			if (paramNodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
				final Element paramElement = (Element)paramNodes.item(i);
				params.add(new ResourceParam(mContext, paramElement));
			}
		}
		return params;
	}
	
	private List<Element> getDrawableListElements(final Document document)
	{
		return getResourceElementsByName(document, "drawables", "drawable-list", true);
	}

	/**
	 * Builds drawable resources from <drawable-list> elements. BasicDrawable.fromXml may return
	 * null, in which case the element is skipped. Only DrawableList results get a scope check
	 * (glance or application); anything else stays in application scope.
	 */
	public List<Resource> getDrawables()
	{
		final List<Resource> result = new ArrayList<Resource>();
		final DrawableProcessor dp = new DrawableProcessor();

		try
		{
			for (ResourceFile file : mResourceFiles)
			{
				mContext.setFileInfo(file.getFile());

				for (Element e : getDrawableListElements(file.getDocument()))
				{
					mContext.setPosition(e);

					try
					{
						final IBasicDrawable drawable = BasicDrawable.fromXml(mContext, e);
						if (drawable == null)
						{
							continue;
						}

						Compiler2.ApplicationScope scope = Compiler2.ApplicationScope.APPLICATION;
						if (drawable instanceof DrawableList) {
							scope = validateResourceScope("Drawable list", ((DrawableList)drawable).getId(), e, UI_RESOURCE_TYPES);
						}

						final Resource drawableResource = dp.processDrawable(drawable, mContext, scope, mContext.getFileInfo());
						DocumentParser.mergeResource(drawableResource, result);
					} catch (CompilerException ex) {
						// let this go
						throw ex;
					} catch (Exception ex) {
						final String message = String.format("Unable to process '%s' resource: %s", "drawable-list", ex.getMessage());
						mContext.error(message);
					}
					
					mContext.clearPosition();
				}
			}	
		} catch (CompilerException ex) {
			// let this go
			throw ex;
		} catch (Exception ex) {
			final String message = String.format("Unable to process '%s' resource: %s", "drawable-list", ex.getMessage());
			mContext.error(message);
		}

		mContext.clearFileInfo();
		return result;
	}

	private List<Element> getLayoutElements(final Document document)
	{
		return getResourceElementsByName(document, "layouts", "layout", true);
	}

	/**
	 * Builds LAYOUT resources, one per <layout> element, limited to glance or application scope. A
	 * failure in one layout is reported and the scan moves on to the next.
	 */
	public List<Resource> getLayouts()
	{
		final List<Resource> result = new ArrayList<Resource>();
		final LayoutProcessor lp = new LayoutProcessor();
		try
		{
			for (ResourceFile file : mResourceFiles)
			{
				mContext.setFileInfo(file.getFile());
				for (Element e : getLayoutElements(file.getDocument()))
				{
					mContext.setPosition(e);
					try
					{
						final Map<String, String> attributes = mContext.getAttributes(e);
						if (Boolean.parseBoolean(attributes.get(ATTR_EXCLUDE))) {
							continue;
						}

						final Layout layout = new Layout(mContext, attributes, e.getChildNodes());

						Compiler2.ApplicationScope scope = validateResourceScope("Layout", layout.getId(), e, UI_RESOURCE_TYPES);

						final Resource layoutResource = lp.processLayout(layout, mContext, scope, mContext.getFileInfo());
						DocumentParser.mergeResource(layoutResource, result);
					} catch (CompilerException ex) {
						// let this go
						throw ex;
					} catch (Exception ex) {
						final String message = String.format("Unable to process '%s' resource: %s", "layout", ex.getMessage());
						mContext.error(message);
					}
					
					mContext.clearPosition();
				}
			}
		} catch (CompilerException ex) {
			// let this go
			throw ex;
		} catch (Exception ex) {
			final String message = String.format("Unable to process '%s' resource: %s", "layout", ex.getMessage());
			mContext.error(message);
		}

		mContext.clearFileInfo();
		return result;
	}

	/**
	 * Returns this parser's internal context instance.
	 *
	 * @return Parser's context instance.
	 */
	public ResourceCompilerContext getContext()
	{
		return mContext;
	}

	private List<Element> getJsonDataElements(final Document document)
	{
		return getResourceElementsByName(document, "jsonDataResources", "jsonData", false);
	}

	/**
	 * Builds JSON resources from <jsonData> elements inside <jsonDataResources>. A device without
	 * JSON support gets one error per file, and that file is skipped. Data comes from a file or
	 * from inline text, is parsed with Jackson, cached in the output directory, and merged by type
	 * and id.
	 */
	public List<Resource> getJsonResources()
	{
		final List<Resource> jsonResources = new ArrayList<Resource>();
		final JsonResourceProcessor rp = new JsonResourceProcessor();
		final boolean supportsJsonResources = mContext.hasJsonResourceSupport();
		try
		{	
			for (ResourceFile file : mResourceFiles)
			{
				final String resourcePath = file.getFile();
				mContext.setFileInfo(resourcePath);

				final List<Element> list = getJsonDataElements(file.getDocument());
				if (!supportsJsonResources && !list.isEmpty()) {
					String message = String.format("JSON resources are not supported by device '%s'.", mContext.getDevice().getId());
					mContext.error(message);
					continue;
				}

				for (Element e : list)
				{
					mContext.setPosition(e);
					Map<String, String> attributes = mContext.getAttributes(e);
					if (Boolean.parseBoolean(attributes.get(ATTR_EXCLUDE))) {
						continue;
					}

					final String jsonId = mContext.validateResourceAttribute(ValidationType.ERROR, attributes, "id", "([a-zA-Z_]){1}(\\w)*", null, true); // id
					final String jsonFilename = attributes.get("filename");
					
					if (jsonId.isEmpty()) {
						continue;
					}

					Compiler2.ApplicationScope jsonScope = validateResourceScope("JSON", jsonId, e, ALL_RESOURCE_TYPES);
					String jsonString = e.getTextContent();
					File jsonFile = null;
					// Without a filename the inline text is required. An empty filename falls back
					// to inline text, and fails only if that is empty too. A real filename always
					// wins, and any inline text is ignored with a warning.
					if (jsonFilename == null) {
						if (jsonString.isEmpty()) {
							mContext.error("No JSON data for JSON resource '" + jsonId + "'.");
							continue;
						}
					} else {
						if (jsonFilename.isEmpty()) {
							if (jsonString.isEmpty()) {
								mContext.error(String.format(EMPTY_FILENAME_ERROR, jsonId));
								continue;
							}
						} else {
							jsonFile = new File(jsonFilename);
							if (!jsonFile.isAbsolute()) {
								jsonFile = new File(resourcePath.substring(0, resourcePath.lastIndexOf(File.separator)) + File.separator + jsonFilename);
							}
							if (!jsonFile.exists()) {
								mContext.error("Could not resolve " + jsonFilename);
								continue;
							}
							this.addUniqueFile(mRawResourceFiles, jsonFile);

							if (!jsonString.isEmpty()) {
								mContext.warning("The JSON data within the " + jsonId + " node will be ignored because a filename was provided");
							}

							// Read in the JSON data from the file
							try {
								// The file is read with the platform's default charset.
								jsonString = FileUtils.readFileToString(jsonFile, Charset.defaultCharset());
							} catch (CompilerException ex) {
								// let this go
								throw ex;
							} catch (Exception ex) {
								final String message = String.format("Unable to process '%s' resources: %s", "jsonData", ex.getMessage());
								mContext.error(message);
							}
							if (jsonString.isEmpty()) {
								mContext.error("No JSON data for JSON resource " + jsonId);
								continue;
							}
						}
					}

					// Try to parse the JSON. If it fails, then fail out
					Object obj = null;
					try
					{
						final JsonFactory factory = new JsonFactory();
						final JsonParser parser = factory.createParser(jsonString);
						
						parser.configure(Feature.ALLOW_COMMENTS, true);
						if (!parser.isClosed()) {
							final ObjectMapper objectMapper = new ObjectMapper();
							objectMapper.configure(Feature.ALLOW_COMMENTS, true);

							// The first token picks the target type: "[1,2]" becomes an ArrayList,
							// "{...}" a HashMap, and a scalar such as "42" a plain Object.
							// Comments are allowed in both the parser and the mapper.
							JsonToken jsonToken = parser.nextToken();
							if (jsonToken == JsonToken.START_ARRAY)
							{
								obj = objectMapper.readValue(jsonString, ArrayList.class);
							}
							else if (jsonToken == JsonToken.START_OBJECT)
							{
								obj = objectMapper.readValue(jsonString, HashMap.class);
							}
							else
							{
								obj = objectMapper.readValue(jsonString, Object.class);
							}
						}
						parser.close();
					} catch (CompilerException ex) {
						// let this go
						throw ex;
					} catch (IOException ex) {
						// Jackson names the token in its message when it meets NaN, which lets
						// this case get its own clearer message.
						if (ex.getMessage().contains("Non-standard token 'NaN'")) {
							mContext.error("'NaN' token is not recognized for the JSON resource");
						} else {
							final String message = String.format("Unable to process '%s' resources: %s", "jsonData", ex.getMessage());
							mContext.error(message);
						}
						continue;
					} catch (Exception ex) {
						final String message = String.format("Unable to process '%s' resources: %s", "jsonData", ex.getMessage());
						mContext.error(message);
					}
					
					// Cache the JSON data based on the 'filename'. If 'filename' is absent, as in the case of 
					// inline JSON data, cache it based on the data itself.
					CachedResourceContext cachedContext;
					if (jsonFile != null) {
						cachedContext = new CachedResourceContext(mContext.getOutputDir(), jsonFile);
					} else {
						cachedContext = new CachedResourceContext(mContext.getOutputDir(), jsonString.trim());
					}
					
					final CachedJson cachedJson = new CachedJson(cachedContext);
					try
					{
						// Data is serialized only when nothing is cached yet under this key, so
						// unchanged files and unchanged inline text aren't converted again.
						if (!cachedJson.exists())
						{
							final JsonResourceData jsonData = new JsonResourceData(jsonId, MonkeyType.fromJava(obj), this.mContext);
							cachedJson.cache(jsonData.toByteArray());
						}
					} catch (CompilerException ex) {
						// let this one go
						throw ex;
					} catch (IOException ex) {
						mContext.error("Unable to cache JSON resource: " + ex.getMessage());
					} catch (Exception ex) {
						final String message = String.format("Unable to process '%s' resources: %s", "jsonData", ex.getMessage());
						mContext.error(message);
					}

					final Resource jsonResource = rp.processJsonResource(jsonId, mContext.getBarrelName(), jsonScope, cachedJson, mContext.getFileInfo());
					DocumentParser.mergeResource(jsonResource, jsonResources);
					
					mContext.clearPosition();
				}
			}
		} catch (CompilerException ex) {
			// let this go
			throw ex;
		} catch (Exception ex) {
			final String message = String.format("Unable to process '%s' resources: %s", "jsonData", ex.getMessage());
			mContext.error(message);
		}
		
		mContext.clearFileInfo();
		return jsonResources;
	}

	/**
	 * Validates and logs the resource's scope.
	 * 
	 * @param aRezType The user resource type. Used for error reporting.
	 * @param aRezId The resource identifier.
	 * @param aResourceElement The resource element.
	 * @param allowedScopes Allowed scopes for this resource.
	 * @return The validated scope, for the resource indicated by the given parameters.
	 */
	private Compiler2.ApplicationScope validateResourceScope(final String aRezType, final String aRezId, final Element aResourceElement, final EnumSet<Compiler2.ApplicationScope> allowedScopes)
	{
		// An element without a scope attribute returns APPLICATION at once and isn't recorded in
		// the validated scopes.
		boolean hasResourceScopeAttribute = aResourceElement.hasAttribute("scope");
		if (!hasResourceScopeAttribute) {
			// Application default scope.
			return Compiler2.ApplicationScope.APPLICATION;
		}
		
		Compiler2.ApplicationScope resultResourceScope = null;
		
		boolean hasResourceScopeSupport = mContext.hasResourceScopeSupport();
		// On a device without scope support the result is forced to APPLICATION with a warning,
		// naming the part number only when world-wide support exists and a part number is set. The
		// requested value is still checked below.
		if (!hasResourceScopeSupport) {
			String partNumber = mContext.getPartNumber();
			if (!mContext.hasWorldWideResourceScopeSupport() || partNumber == null || partNumber.isEmpty()) {
				partNumber = null;
			}

			String format = null;
			if (partNumber != null) {
				format = "%s resource '%s' specifies a resource scope, but resource scopes are not supported by device '%s' with part number '%s'.";
			} else {
				format = "%s resource '%s' specifies a resource scope, but resource scopes are not supported by device '%s'.";
			}
			String message = String.format(format, aRezType, aRezId, mContext.getDevice().getId(), partNumber);
			
			mContext.warning(message);
			
			resultResourceScope = Compiler2.ApplicationScope.APPLICATION;
		}

		String resourceScopeAttributeValue = aResourceElement.getAttribute("scope");
		// The value is lower-cased before conversion. A value that maps to no scope, or to one
		// outside allowedScopes, is reported and treated as APPLICATION; for example, a font with
		// a background scope is rejected.
		Compiler2.ApplicationScope requestedResourceScope = Compiler2.ApplicationScope.convertFromString(resourceScopeAttributeValue.toLowerCase());
		if (requestedResourceScope != null && !allowedScopes.contains(requestedResourceScope)) {
			requestedResourceScope = null;
		}
		if (requestedResourceScope == null) {
			String message = String.format("%s resource '%s' specifies an invalid resource scope '%s'.", aRezType, aRezId, resourceScopeAttributeValue);
			mContext.error(message);
			
			resultResourceScope = Compiler2.ApplicationScope.APPLICATION;
			requestedResourceScope = resultResourceScope;
		} else {
			if (resultResourceScope == null) {
				resultResourceScope = requestedResourceScope;
			}
		}
		
		// A glance request without world-wide glance support is downgraded to APPLICATION with a
		// warning, but only when an app type is known. Whatever scope results is then recorded in
		// the validated scopes.
		AppTypeManager.AppType appType = mContext.getAppType();
		
		if (requestedResourceScope.equals(Compiler2.ApplicationScope.GLANCE) && appType != null) {
			boolean hasGlanceSupport = mContext.hasWorldWideGlanceSupport();
			if (!hasGlanceSupport) {
				String message = String.format("%s resource '%s' specifies the 'glance' resource scope, but app type '%s' does not support glances on device '%s'.", aRezType, aRezId, appType.getXmlAppType(), mContext.getDevice().getId(), mContext.getPartNumber());
				mContext.warning(message);

				resultResourceScope = Compiler2.ApplicationScope.APPLICATION;
			}
		}

		// Validated!
		mValidatedScopes.add(resultResourceScope);

		return resultResourceScope;
	}
	
	/**
	 * Returns the live set, which keeps growing as later getters validate more scopes.
	 */
	public Set<Compiler2.ApplicationScope> getValidatedScopes() {
		return this.mValidatedScopes;
	}

	/* Elements passed to the XML reader for language server builds */
	private static final Map<String, String> PERSONALITY_ELEMENTS = new HashMap<>();
	static {
		// Every element listed here maps to the same "personality" value. The map is filled during
		// class initialization, so it is complete before any parse call hands it to
		// XmlReader.readXML for a language server build.
		PERSONALITY_ELEMENTS.put("action-menu",         "personality");
		PERSONALITY_ELEMENTS.put("action-menu-item",    "personality");
		PERSONALITY_ELEMENTS.put("animation",           "personality");
		PERSONALITY_ELEMENTS.put("bitmap",              "personality");
		PERSONALITY_ELEMENTS.put("palette",             "personality");
		PERSONALITY_ELEMENTS.put("button",              "personality");
		PERSONALITY_ELEMENTS.put("checkbox-menu",       "personality");
		PERSONALITY_ELEMENTS.put("checkbox-menu-item",  "personality");
		PERSONALITY_ELEMENTS.put("shape",               "personality");
		PERSONALITY_ELEMENTS.put("drawable",            "personality");
		PERSONALITY_ELEMENTS.put("drawable-list",       "personality");
		PERSONALITY_ELEMENTS.put("font",                "personality");
		PERSONALITY_ELEMENTS.put("icon-menu-item",      "personality");
		PERSONALITY_ELEMENTS.put("jsonData",            "personality");
		PERSONALITY_ELEMENTS.put("menu",                "personality");
		PERSONALITY_ELEMENTS.put("menu2",               "personality");
		PERSONALITY_ELEMENTS.put("menu-item",           "personality");
		PERSONALITY_ELEMENTS.put("selectable",          "personality");
		PERSONALITY_ELEMENTS.put("state",               "personality");
		PERSONALITY_ELEMENTS.put("label",               "personality");
		PERSONALITY_ELEMENTS.put("text-area",           "personality");
		PERSONALITY_ELEMENTS.put("toggle-menu-item",    "personality");
	}
}
