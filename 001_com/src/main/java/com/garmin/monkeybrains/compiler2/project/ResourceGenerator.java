/*
 * Turns the parsed resource files of an app and of its barrel dependencies into two outputs. The
 * first is source text declaring BackgroundRez, GlanceRez and Rez modules of resource symbols. The
 * second is assembly-style symbol tables and jump tables that list each loaded resource by scope.
 * generateResources, or generateBarrelResources for a barrel build, must run first: it reads style
 * files, parses each namespace with a DocumentParser, fills the shared resource, string, property
 * and barrel collections, stores generated code per namespace, and checks the manifest's icon and
 * name. writeResources, the JSON converters and the getters then read that accumulated state, and
 * most failures are recorded in the CompilerContext rather than thrown.
 */
package com.garmin.monkeybrains.compiler2.project;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.garmin.connectiq.common.apps.AppTypeManager.AppType;
import com.garmin.connectiq.common.devices.Device;
import com.garmin.connectiq.common.manifest.AppManifestFile;
import com.garmin.connectiq.common.manifest.ManifestException;
import com.garmin.connectiq.common.monkeyc.ResourceType;
import com.garmin.connectiq.common.monkeyc.Symbol;
import com.garmin.connectiq.common.resources.ResourceReference;
import com.garmin.monkeybrains.BarrelBuilder.BarrelProjectContext;
import com.garmin.monkeybrains.Monkeybrains;
import com.garmin.monkeybrains.asm.Complication;
import com.garmin.monkeybrains.asm.Stringdef;
import com.garmin.monkeybrains.asm.Stringdef.StringDiagnostics;
import com.garmin.monkeybrains.asm.WatchfaceConfig;
import com.garmin.monkeybrains.compiler2.Compiler2.ApplicationScope;
import com.garmin.monkeybrains.compiler2.Compiler2.BuildType;
import com.garmin.monkeybrains.compiler2.Compiler2.TestType;
import com.garmin.monkeybrains.compiler2.CompilerContext;
import com.garmin.monkeybrains.compiler2.CompilerException;
import com.garmin.monkeybrains.compiler2.errors.Warning;
import com.garmin.monkeybrains.compiler2.ir.meta.FileInfo;
import com.garmin.monkeybrains.compiler2.ir.namespace.NamespaceId;
import com.garmin.monkeybrains.devices.DeviceManager;
import com.garmin.monkeybrains.jungle.Qualifier;
import com.garmin.monkeybrains.jungle.StringValue;
import com.garmin.monkeybrains.languageserver.project.Location;
import com.garmin.monkeybrains.languageserver.project.MssFileContext;
import com.garmin.monkeybrains.mss.MssManager;
import com.garmin.monkeybrains.resourcecompiler.DocumentParser;
import com.garmin.monkeybrains.resourcecompiler.Resource;
import com.garmin.monkeybrains.resourcecompiler.ResourceCompilerContext;
import com.garmin.monkeybrains.resourcecompiler.ResourceReferences;
import com.garmin.monkeybrains.resourcecompiler.complications.ComplicationProcessor;
import com.garmin.monkeybrains.resourcecompiler.fit.FitContribution;
import com.garmin.monkeybrains.resourcecompiler.fit.FitContributionProcessor;
import com.garmin.monkeybrains.resourcecompiler.settings.PropertyResource;
import com.garmin.monkeybrains.resourcecompiler.settings.SettingsProcessor;
import com.garmin.monkeybrains.resourcecompiler.strings.StringResource;
import com.garmin.monkeybrains.serialization.MonkeyHash;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ResourceGenerator {
    /**
     * Table-type suffixes that getJumpTableName joins into jump table labels; the same suffix
     * names a kind's table in both the symbol tables and the jump tables, so the two always agree.
     */
    private static final String RESOURCETYPE_BITMAPS = "bitmaps";
    private static final String RESOURCETYPE_STRINGS = "strings";
    private static final String RESOURCETYPE_FONTS = "fonts";
    private static final String RESOURCETYPE_JSONDATA = "jsonData";
    private static final String RESOURCETYPE_BARRELS = "barrels";
    /**
     * Upper bounds that checkResourceLimits compares against counts summed over the app parser and
     * every barrel parser. A count equal to the bound passes and one above it is reported: 2047
     * bitmaps are accepted, 2048 give an error.
     */
    private static final int RESOURCE_LIMIT_BITMAPS = 2047;
    private static final int RESOURCE_LIMIT_FONTS = 4095;

    private final ResourceGeneratorContext mContext;
    private final CompilerContext mCompilerContext;
    private final MssManager mMssManager;
    private final String mNamespace;
    /**
     * Scopes whose modules, symbol tables and jump tables are left out of the output; having
     * BACKGROUND in this list also makes mHasBackgroundPermission false.
     */
    private final List<ApplicationScope> mDisabledScopes;
    private final boolean mHasBackgroundPermission;
    /**
     * The caller's own list from the constructor, not a copy. Parsing appends the resources of the
     * app and of all barrels to it, and the code and table writers filter it by barrel module.
     */
    private final List<Resource> mResources;
    /**
     * Strings from the app parser and from every barrel parser, used to export symbols and to
     * check the app name.
     */
    private final List<Resource> mStringResources;
    /**
     * Properties come from the app parser only; barrel parsers add nothing here.
     */
    private final List<Resource> mPropertyResources;
    /**
     * Maps a barrel namespace to that barrel's parsed resources; writeResources also puts the
     * app's own namespace here when one is set.
     */
    private final Map<String, List<Resource>> mBarrelResources;
    private final List<Complication> mComplicationResources;
    /**
     * Generated source per namespace; the app without a namespace is stored under a null key, and
     * text of length zero is never stored.
     */
    private final Map<String, StringBuilder> mRezCode;
    /**
     * One context per parsed namespace, the app's first; their references are merged for
     * validation and their diagnostics are forwarded by reportErrors.
     */
    private final List<ResourceCompilerContext> mResourceContexts;
    /**
     * Maps a fully qualified symbol such as Rez.Strings.<id> to its source locations, filled while
     * code is generated.
     */
    private final Map<NamespaceId, Set<Location>> mResourceLocations;
    private final Set<ApplicationScope> mValidatedRezScopes;

    /**
     * Parser of the app's own namespace, set only in generateResources; validateResources and the
     * JSON converters read it, so they depend on that method having run.
     */
    private DocumentParser mResourceParser;
    private File mCachedResources;
    private WatchfaceConfig mWatchfaceConfig;
    private byte[] mNativeLibrary;
    /**
     * Running totals over the app and all barrels, compared against the limits after everything
     * has been parsed.
     */
    private int mNumBitmapResources;
    private int mNumFontResources;

    /**
     * This provides ResourceGenerator context that is specific to a barrel or app build process.
     */
    public static class ResourceGeneratorContext {
        private final CompilerContext mCompilerContext;
        private final DeviceManager mDeviceManager;
        private final File mOutputDir;
        /**
         * Handed unchanged to every DocumentParser created in generateResources.
         */
        private final List<String> mValidLocaleQualifiers;
        private final TestType mTestType;
        /**
         * When true, generateResourcesCode asks the MSS manager to write style classes into each
         * scope module.
         */
        private final boolean mGenerateStyles;
        /**
         * Passed into every ResourceCompilerContext built here.
         */
        private final boolean mDisableV2Opcodes;

        public ResourceGeneratorContext(CompilerContext context, DeviceManager deviceManager, File outputDir, List<String> validLocaleQualifiers,
                TestType testType, boolean generateStyles, boolean disableV2Opcodes) {
            mCompilerContext = context;
            mDeviceManager = deviceManager;
            mOutputDir = outputDir;
            mValidLocaleQualifiers = validLocaleQualifiers;
            mTestType = testType;
            mGenerateStyles = generateStyles;
            mDisableV2Opcodes = disableV2Opcodes;
        }

        public CompilerContext getCompilerContext() {
            return mCompilerContext;
        }

        public DeviceManager getDeviceManager() {
            return mDeviceManager;
        }

        public File getOutputDirectory() {
            return mOutputDir;
        }

        public List<String> getValidLocaleQualifiers() {
            return mValidLocaleQualifiers;
        }

        public TestType getTestType() {
            return mTestType;
        }

        public boolean generateStyles() {
            return mGenerateStyles;
        }

        public boolean disableV2Opcodes() {
            return mDisableV2Opcodes;
        }
    }

    /**
     * Chooses which resource types ApplicationResources.addResource files. ALL also keeps MENU,
     * DRAWABLE and LAYOUT resources, for code generation. LOADED drops them, so only kinds that
     * get jump tables are kept.
     */
    public enum ApplicationResourceType {
        ALL, // All scoped application resources
        LOADED // Only effective application resources
    }

    /**
     * This is a container for the resources that are scoped application resources.
     *
     */
    private static class ApplicationResources {
        /**
         * One scope split per kind of resource; bitmaps and animations share mDrawableResources.
         */
        public ApplicationScopeResources mDrawableResources;
        public ApplicationScopeResources mFontResources;
        public ApplicationScopeResources mJsonResources;
        public ApplicationScopeResources mLayoutResources;
        public ApplicationScopeResources mMenuResources;
        public ApplicationScopeResources mStringResources;

        public ApplicationResources() {
            mDrawableResources = new ApplicationScopeResources();
            mFontResources = new ApplicationScopeResources();
            mJsonResources = new ApplicationScopeResources();
            mLayoutResources = new ApplicationScopeResources();
            mMenuResources = new ApplicationScopeResources();
            mStringResources = new ApplicationScopeResources();
        }

        /**
         * Files a resource into its kind's split and returns the scopes it became visible in.
         * Types not handled in this switch return an empty set in both modes. In LOADED mode a
         * menu, drawable or layout also returns an empty set, so it never widens the scopes that
         * get written as tables.
         */
        public EnumSet<ApplicationScope> addResource(Resource resource, ApplicationResourceType resourceType) {
            EnumSet<ApplicationScope> resourceScopes = EnumSet.noneOf(ApplicationScope.class);
            switch (resource.getType()) {
                case FONT:
                    resourceScopes.addAll(mFontResources.addResource(resource));
                    break;
                case STRING:
                    resourceScopes.addAll(mStringResources.addResource(resource));
                    break;
                case MENU:
                    if (resourceType == ApplicationResourceType.ALL) {
                        resourceScopes.addAll(mMenuResources.addResource(resource));
                    }
                    break;
                // Animations and bitmaps are filed together, so both appear under Drawables in
                // code and in the bitmaps jump tables.
                case ANIMATION:
                case BITMAP:
                    resourceScopes.addAll(mDrawableResources.addResource(resource));
                    break;
                // Plain drawables join only in ALL mode, so they appear in the generated Drawables
                // module but never in a bitmaps jump table.
                case DRAWABLE:
                    if (resourceType == ApplicationResourceType.ALL) {
                        resourceScopes.addAll(mDrawableResources.addResource(resource));
                    }
                    break;
                case LAYOUT:
                    if (resourceType == ApplicationResourceType.ALL) {
                        resourceScopes.addAll(mLayoutResources.addResource(resource));
                    }
                    break;
                case JSON:
                    resourceScopes.addAll(mJsonResources.addResource(resource));
                    break;
                default:
                    break;
            }

            return resourceScopes;
        }
    }

    /**
     * This is a container for resources within a specific ApplicationScope.
     *
     */
    private static class ApplicationScopeResources {
        public List<Resource> mBackgroundResources;
        public List<Resource> mGlanceResources;
        public List<Resource> mApplicationResources;

        public ApplicationScopeResources() {
            mBackgroundResources = new LinkedList<Resource>();
            mGlanceResources = new LinkedList<Resource>();
            mApplicationResources = new LinkedList<Resource>();
        }

        /**
         * Copies a resource down the scope chain: a background resource is also visible to glance
         * and application code, and a glance resource to application code. Strings stay only in
         * their own scope's list, yet the returned set still names every scope the resource
         * reaches. For example, a BACKGROUND string is added only to mBackgroundResources but
         * returns BACKGROUND, GLANCE and APPLICATION.
         */
        public EnumSet<ApplicationScope> addResource(Resource resource) {
            boolean isStringResource = resource.getType() == ResourceType.STRING;

            switch (resource.getScope()) {
                case BACKGROUND:
                    mBackgroundResources.add(resource);
                    if (!isStringResource) {
                        mGlanceResources.add(resource);
                        mApplicationResources.add(resource);
                    }
                    return EnumSet.of(ApplicationScope.BACKGROUND, ApplicationScope.GLANCE, ApplicationScope.APPLICATION);
                case GLANCE:
                    mGlanceResources.add(resource);
                    if (!isStringResource) {
                        mApplicationResources.add(resource);
                    }
                    return EnumSet.of(ApplicationScope.GLANCE, ApplicationScope.APPLICATION);
                case APPLICATION:
                    mApplicationResources.add(resource);
                    return EnumSet.of(ApplicationScope.APPLICATION);
                default:
                    // We won't get here
                    return EnumSet.noneOf(ApplicationScope.class);
            }
        }
    }

    /**
     * This is a container for barrel application resources.
     *
     */
    private static class BarrelResources {
        private ApplicationResources mApplicationResources;
        /**
         * Union of the scopes returned while filing this barrel's LOADED resources; writeResources
         * uses it to decide, per scope, whether the barrel gets an entry in that scope's barrel
         * table.
         */
        private EnumSet<ApplicationScope> mResourceScopes;

        BarrelResources(ApplicationResources appResources, EnumSet<ApplicationScope> resourceScopes) {
            mApplicationResources = appResources;
            mResourceScopes = resourceScopes;
        }

        public ApplicationResources getAppResources() {
            return mApplicationResources;
        }

        public EnumSet<ApplicationScope> getResourceScopes() {
            return mResourceScopes;
        }
    }

    /**
     * Stores the caller's resource list and disabled scopes without copying them, and parses
     * nothing yet. disabledScopes must not be null because it is queried here. The MSS manager is
     * created for this namespace and is later shared by every parser context.
     */
    public ResourceGenerator(ResourceGeneratorContext context, List<Resource> resources, String namespace, List<ApplicationScope> disabledScopes) {
        mContext = context;
        mCompilerContext = context.getCompilerContext();
        mMssManager = new MssManager(mCompilerContext, namespace);
        mNamespace = namespace;
        mDisabledScopes = disabledScopes;
        mHasBackgroundPermission = !mDisabledScopes.contains(ApplicationScope.BACKGROUND);
        mResources = resources;
        mStringResources = new ArrayList<Resource>();
        mPropertyResources = new ArrayList<Resource>();
        mBarrelResources = new HashMap<String, List<Resource>>();
        mComplicationResources = new ArrayList<Complication>();
        mWatchfaceConfig = null;
        mNativeLibrary = null;
        mRezCode = new HashMap<String, StringBuilder>();
        mResourceLocations = new HashMap<NamespaceId, Set<Location>>();
        mResourceContexts = new ArrayList<ResourceCompilerContext>();
        mValidatedRezScopes = new HashSet<ApplicationScope>();
        mNumBitmapResources = 0;
        mNumFontResources = 0;
    }

    /**
     * Does nothing unless both the manifest and the evaluated target are given. Style files for
     * the app and for each barrel target are read before any parsing, so the parsers see those
     * style classes. The app's resources are then parsed and turned into code, then each barrel
     * with a non-null target in the same way, and finally the manifest references and resource
     * limits are checked. Exceptions that are not CompilerExceptions become errors, so the later
     * steps still run; the finally block forwards every collected parser diagnostic.
     */
    public void generateResources(AppManifestFile manifestFile, Qualifier evaluatedTarget, Map<BarrelProject, Qualifier> barrelProjects)
            throws CompilerException, ManifestException {
        try {
            if (manifestFile != null && evaluatedTarget != null) {
                List<Resource> resources = new ArrayList<Resource>();
                boolean hasSdkNativeLibrarySupport = Monkeybrains.hasSdkNativeLibrarySupport();

                Device device = mCompilerContext.getDevice();
                String partNumber = mCompilerContext.getPartNumber();
                DeviceManager deviceManager = mContext.getDeviceManager();
                List<String> validLocaleQualifiers = mContext.getValidLocaleQualifiers();
                AppType appType = manifestFile.getApplicationType();

                // Every barrel namespace, plus the app's own when it has one, so each parser can
                // resolve references into those modules.
                List<String> barrelModules = new ArrayList<String>();
                for (BarrelProject p : barrelProjects.keySet()) {
                    barrelModules.add(p.getBarrelNamespace());
                }
                if (mNamespace != null) {
                    barrelModules.add(mNamespace);
                }

                // Read the MSS files before parsing the resources.
                processMss(mNamespace, evaluatedTarget.getPersonalityPath());
                for (Map.Entry<BarrelProject, Qualifier> p : barrelProjects.entrySet()) {
                    Qualifier evaluatedBarrelTarget = p.getValue();
                    if (evaluatedBarrelTarget != null) {
                        String barrelNamespace = p.getKey().getBarrelNamespace();
                        processMss(barrelNamespace, evaluatedBarrelTarget.getPersonalityPath());
                    }
                }

                // All parsers share one cache folder under the output directory,
                // gen/resources/cache.
                mCachedResources = new File(mContext.getOutputDirectory(), "gen" + File.separator + "resources" + File.separator + "cache");

                ResourceCompilerContext ctx = new ResourceCompilerContext(mNamespace, device, partNumber, appType, mCachedResources, mMssManager,
                        mContext.disableV2Opcodes(), mCompilerContext.getBuildType());
                mResourceParser = new DocumentParser(ctx, deviceManager, validLocaleQualifiers);
                // The app passes null as the last argument, while barrels pass the manifest's
                // supported languages in that position.
                mResourceParser.addJungleResources(evaluatedTarget.getResourcePath(), evaluatedTarget.getLanguageResourcesProperties(),
                        manifestFile.getSupportedLanguages(), null);
                mResourceParser.addBarrelModules(barrelModules);

                try {
                    // Complications may be published only when the manifest lists the
                    // ComplicationPublisher permission id.
                    boolean hasCompPermission = manifestFile.getPermissionIds().contains("ComplicationPublisher");
                    mComplicationResources.addAll(mResourceParser.getComplications(hasCompPermission));
                    resources = mResourceParser.getResources(manifestFile.getLauncherIcon());
                    mWatchfaceConfig = mResourceParser.getWatchfaceConfig();

                    // Only the app's native library is kept and returned by getNativeLibrary;
                    // barrels call the parser but keep no result.
                    if (hasSdkNativeLibrarySupport) {
                        mNativeLibrary = mResourceParser.getNativeLibrary(mHasBackgroundPermission, mContext.getTestType());
                    }
                    mCompilerContext.logRawResourceFiles(mResourceParser.getRawResourceFilesProcessed());
                    mNumBitmapResources += mResourceParser.getBitmapResourceCount();
                    mNumFontResources += mResourceParser.getFontResourceCount();
                    mValidatedRezScopes.addAll(mResourceParser.getValidatedScopes());
                } catch (CompilerException ex) {
                    throw ex;
                } catch (Exception ex) {
                    String message = String.format("Error occurred while processing resource files: %s", ex.getMessage());
                    mCompilerContext.addError(message);
                }
                // Resources must be in mResources before generateResourcesCode runs, because that
                // method reads the shared list filtered by namespace.
                mResources.addAll(resources);

                try {
                    // Built from mResources filtered to mNamespace; barrel resources appended
                    // later carry their own barrel module, so they never enter the app's code.
                    StringBuilder rezCode = generateResourcesCode(mNamespace);
                    if (rezCode.length() > 0) {
                        mRezCode.put(mNamespace, rezCode);
                    }
                } catch (Exception ex) {
                    String message = String.format("Error occurred while generating resource code: %s", ex.getMessage());
                    mCompilerContext.addError(message);
                }

                // Strings, properties and the parser context are collected even when parsing or
                // code generation failed above.
                mStringResources.addAll(mResourceParser.getStringResources());
                mPropertyResources.addAll(mResourceParser.getProperties());
                mResourceContexts.add(mResourceParser.getContext());

                for (Map.Entry<BarrelProject, Qualifier> p : barrelProjects.entrySet()) {
                    Qualifier evaluatedBarrelTarget = p.getValue();
                    if (evaluatedBarrelTarget != null) {
                        BarrelProject barrel = p.getKey();
                        String barrelNamespace = barrel.getBarrelNamespace();
                        // Each barrel gets its own context and parser but shares the cache folder
                        // and the MSS manager, so style classes from every namespace stay visible.
                        ctx = new ResourceCompilerContext(barrelNamespace, device, partNumber, appType, mCachedResources, mMssManager,
                                mContext.disableV2Opcodes(), mCompilerContext.getBuildType());

                        DocumentParser dp = new DocumentParser(ctx, deviceManager, validLocaleQualifiers);
                        // Barrel languages are given together with the app's supported languages.
                        dp.addJungleResources(evaluatedBarrelTarget.getResourcePath(), evaluatedBarrelTarget.getLanguageResourcesProperties(),
                                barrel.getBarrelSupportedLanguages(), manifestFile.getSupportedLanguages());
                        dp.addBarrelModules(barrelModules);
                        resources = new ArrayList<Resource>();
                        try {
                            // Barrels pass no launcher icon.
                            resources = dp.getResources(null);
                            if (hasSdkNativeLibrarySupport) {
                                dp.getNativeLibrary(mHasBackgroundPermission, mContext.getTestType());
                            }
                            // Raw file lists are logged only for barrels that are not packaged
                            // barrel files.
                            if (!barrel.isBarrelFile()) {
                                mCompilerContext.logBarrelContents(barrelNamespace, dp.getRawResourceFilesProcessed());
                            }
                            // Barrel counts add to the app's totals, so the limits apply to the
                            // combined build.
                            mNumBitmapResources += dp.getBitmapResourceCount();
                            mNumFontResources += dp.getFontResourceCount();
                            mValidatedRezScopes.addAll(dp.getValidatedScopes());
                        } catch (CompilerException ex) {
                            throw ex;
                        } catch (Exception ex) {
                            String message = String.format("Error occurred while reading resource files: %s", ex.getMessage());
                            mCompilerContext.addError(message);
                        }
                        mResources.addAll(resources);

                        try {
                            StringBuilder rezCode = generateResourcesCode(barrelNamespace);
                            if (rezCode.length() > 0) {
                                mRezCode.put(barrelNamespace, rezCode);
                            }
                        } catch (Exception ex) {
                            String message = String.format("Error occurred while generating resource code: %s", ex.getMessage());
                            mCompilerContext.addError(message);
                        }
                        // Stored even when the list is empty or parsing failed; writeResources
                        // later skips barrels whose list is empty.
                        mBarrelResources.put(barrelNamespace, resources);

                        mStringResources.addAll(dp.getStringResources());
                        mResourceContexts.add(dp.getContext());
                    }
                }

                // Runs only after every namespace is parsed, because the icon and the name may
                // point into a barrel.
                validateResources(manifestFile);
            }
        } catch (Exception ex) {
            throw ex;
        } finally {
            // Runs even when an exception escapes, so diagnostics gathered before a failure still
            // reach the compiler context.
            for (ResourceCompilerContext rezCtx : mResourceContexts) {
                reportErrors(rezCtx);
            }
        }
    }

    /**
     * Barrel-build variant that parses with the caller's DocumentParser instead of creating one.
     * The parser context is attached to this generator's MSS manager before styles are read and
     * resources are parsed. Resource references are checked only when no errors have been reported
     * at all. mResourceParser is not set here, so methods that read it need generateResources
     * instead.
     */
    public void generateBarrelResources(BarrelProjectContext context) throws CompilerException {
        DocumentParser docParser = context.getDocumentParser();
        ResourceCompilerContext resourceContext = docParser.getContext();
        resourceContext.setMssManager(mMssManager);
        processMss(mNamespace, context.getEvaluatedDevice().getPersonalityPath());

        try {
            mResources.addAll(docParser.getResources(null));
            if (Monkeybrains.hasSdkNativeLibrarySupport()) {
                docParser.getNativeLibrary(mHasBackgroundPermission, mContext.getTestType());
            }
        } catch (CompilerException ex) {
            throw ex;
        } catch (Exception ex) {
            String message = String.format("Error occurred while processing resource files: %s", ex.getMessage());
            mCompilerContext.addError(message);
        }
        mCompilerContext.logRawResourceFiles(docParser.getRawResourceFilesProcessed());

        try {
            StringBuilder rezCode = generateResourcesCode(mNamespace);
            if (rezCode.length() > 0) {
                mRezCode.put(mNamespace, rezCode);
            }
        } catch (Exception ex) {
            String message = String.format("Error occurred while generating resource code: %s", ex.getMessage());
            mCompilerContext.addError(message);
        }

        // Checking only an error-free build keeps reference errors from piling on top of earlier
        // failures.
        if (mCompilerContext.getErrors().isEmpty()) {
            ResourceReferences.checkResourceReferences(mResources, resourceContext.getReferencedResources(), resourceContext);
        }
    }

    /**
     * Keys are namespaces, with null for the app without one; each value holds all three scope
     * modules for that namespace.
     */
    public Map<String, StringBuilder> getRezCodeMap() {
        return mRezCode;
    }

    /**
     * For a barrel build, retrieves the resource id symbols associated with the barrel.
     *
     * @return Symbol names of the barrel's resources.
     */
    public HashSet<String> getStringResourceSymbols() {
        // Collects the symbol names a barrel exports: the barrel module names and every string id
        // of the default language.
        HashSet<String> resourceSymbols = new HashSet<String>();
        for (Resource r : mStringResources) {
            // Only default-language string resources contribute, so each id comes from the base
            // strings rather than from the translations.
            if (StringResource.isDefaultLanguage(r.getId())) {
                String barrelName = r.getBarrelModule();
                if (barrelName != null) {
                    resourceSymbols.add(barrelName);
                }

                for (Map.Entry<String, String> entry : ((StringResource) r).getStrings().entrySet()) {
                    String id = entry.getKey();
                    // The id is checked as a quoted string literal. An id over the size limit
                    // gives an error and one cut short by a null character gives a warning, but
                    // the id is still added in both cases.
                    StringDiagnostics diagnostics = Stringdef.generateStringDiagnostics("\"" + id + "\"");
                    if (diagnostics.exceedsSizeLimit()) {
                        String message = String.format("Id for resource string '%s' exceeds string size limit.", entry.getValue());
                        mCompilerContext.addError(message);
                    }
                    if (diagnostics.truncatedByNullTerminator()) {
                        String message = String.format("Id for resource string '%s' truncated by null character.", entry.getValue());
                        mCompilerContext.addWarning(message);
                    }
                    resourceSymbols.add(id);
                }
            }
        }
        return resourceSymbols;
    }

    public List<Resource> getProperties() {
        return mPropertyResources;
    }

    /**
     * Maps each PropertyResource's id to its value; other resource kinds in the list are skipped
     * and a repeated id keeps the last value. Returns null rather than an empty hash when there
     * are no properties.
     */
    public MonkeyHash getPropertiesHash() {
        MonkeyHash monkeyHash = null;
        if (!mPropertyResources.isEmpty()) {
            Map<Object, Object> propertiesHash = new HashMap<Object, Object>();
            for (Resource property : mPropertyResources) {
                if (property instanceof PropertyResource) {
                    propertiesHash.put(((PropertyResource) property).getProperty().getId(), ((PropertyResource) property).getProperty().getValue());
                }
            }

            monkeyHash = new MonkeyHash(propertiesHash);
        }

        return monkeyHash;
    }

    /**
     * Returns null when there are no properties. A copy of the parser's language map supplies the
     * "valyrian" entry for the setting lookup and, after updateStringMappings, the strings handed
     * to the converter. Parser diagnostics are forwarded afterwards.
     */
    public ObjectNode convertSettingsToJson() {
        ObjectNode json = null;
        if (!mPropertyResources.isEmpty()) {
            Map<String, Map<String, String>> languageMap = mResourceParser.getCopyOfLanguageMap();
            List<Resource> settingResources = mResourceParser.getSettings(mPropertyResources, languageMap.get("valyrian"));
            json = SettingsProcessor.convertSettingsToJson(
                    mPropertyResources,
                    settingResources,
                    mResourceParser.getLiveValidationSupport(),
                    Monkeybrains.updateStringMappings(languageMap));
            reportErrors(mResourceParser.getContext());
        }
        return json;
    }

    /**
     * Contributions are looked up with the parser's string map. A null or empty result returns
     * null and forwards no diagnostics; converter warnings are added as plain messages.
     */
    public ObjectNode convertFitContributionsToJson() {
        ObjectNode json = null;
        Map<String, Map<String, String>> stringMap = mResourceParser.getStringMap();
        List<FitContribution> fitContributions = mResourceParser.getFitContributions(stringMap);

        if (fitContributions != null && !fitContributions.isEmpty()) {
            List<Warning> warnings = new ArrayList<Warning>();
            json = FitContributionProcessor.convertFitContributionsToJson(fitContributions, stringMap, warnings);
            for (Warning w : warnings) {
                mCompilerContext.addWarning(w.getMessage());
            }
            reportErrors(mResourceParser.getContext());
        }
        return json;
    }

    /**
     * Returns null when generateResources collected no complications. Converter errors and
     * warnings are forwarded as objects, followed by the parser context's own diagnostics.
     */
    public ObjectNode convertComplicationsToJson() {
        ObjectNode json = null;
        Map<String, Map<String, String>> stringMap = mResourceParser.getStringMap();
        if (!mComplicationResources.isEmpty()) {
            List<com.garmin.monkeybrains.compiler2.errors.Error> errors = new ArrayList<com.garmin.monkeybrains.compiler2.errors.Error>();
            List<Warning> warnings = new ArrayList<Warning>();
            json = ComplicationProcessor.convertComplicationsToJson(mCompilerContext.getPartNumber(), errors, warnings, mComplicationResources, stringMap);
            for (com.garmin.monkeybrains.compiler2.errors.Error e : errors) {
                mCompilerContext.addError(e);
            }
            for (Warning w : warnings) {
                mCompilerContext.addWarning(w);
            }
            reportErrors(mResourceParser.getContext());
        }
        return json;
    }

    public List<Complication> getComplications() {
        return mComplicationResources;
    }

    public WatchfaceConfig getWatchfaceConfig() {
        return mWatchfaceConfig;
    }

    public byte[] getNativeLibrary() {
        return mNativeLibrary;
    }

    public List<Resource> getResources() {
        return mResources;
    }

    public File getCachedResourceFolder() {
        return mCachedResources;
    }

    public Set<ApplicationScope> getValidatedRezScopes() {
        return mValidatedRezScopes;
    }

    public Map<File, MssFileContext> getMssFileContexts() {
        return mMssManager.getMssFileContexts();
    }

    public Map<NamespaceId, Set<Location>> getResourceLocations() {
        return mResourceLocations;
    }

    public Map<String, Set<Location>> getResourceStylesLocations() {
        return mMssManager.getRezStyleClasses();
    }

    public Set<Location> getBarrelLocations() {
        return mMssManager.getBarrelLocations();
    }

    /**
     * The icon and name lookups are skipped for barrel test builds and for language server builds,
     * but the app name still goes through the character check. Each lookup uses the referenced
     * barrel module, with null meaning the app itself. A failed manifest check throws, which stops
     * the reference check and the limit check that follow.
     */
    private void validateResources(AppManifestFile manifestFile) throws ManifestException {
        ResourceReference appName = manifestFile.getAppName();

        if (mContext.getTestType() != TestType.BARREL && mContext.getCompilerContext().getBuildType() != BuildType.LANGUAGE_SERVER) {
            ResourceReference launcherIcon = manifestFile.getLauncherIcon();

            String id = launcherIcon.getResourceId().getName();
            String barrelNamespace = null;
            Symbol barrelModule = launcherIcon.getBarrelModule();
            if (barrelModule != null) {
                barrelNamespace = barrelModule.getName();
            }

            // The icon must be an application-scoped bitmap; other drawable kinds do not satisfy
            // this lookup.
            if (!resourceExists(ResourceType.BITMAP, id, barrelNamespace)) {
                String message = "A bitmap resource matching the provided launcher icon can't be found. You must provide a bitmap resource for the launcher icon.";
                throw new ManifestException(message);
            }

            id = appName.getResourceId().getName();
            barrelNamespace = null;
            barrelModule = appName.getBarrelModule();
            if (barrelModule != null) {
                barrelNamespace = barrelModule.getName();
            }
            if (!resourceExists(ResourceType.STRING, id, barrelNamespace)) {
                String message = "A string resource matching the provided app name can't be found. You must provide a valid string resource for the app name.";
                throw new ManifestException(message);
            }
        }

        // Runs for every build type, including the barrel test and language server builds skipped
        // above.
        validateAppNameStringResource(appName);

        // We should validate the references after the manifest's resources are validated
        ResourceReferences.checkResourceReferences(mResources, mergeReferences(), mResourceParser.getContext());

        // Limits only add errors, so the build continues and gathers further diagnostics.
        checkResourceLimits();
    }

    /**
     * Only APPLICATION-scoped resources count, matched on type and on barrel module. For strings,
     * the id is looked up among the keys of a default-language string resource of that barrel. For
     * any other type, the resource id must equal id.
     */
    private boolean resourceExists(ResourceType type, String id, String barrelNamespace) {
        for (Resource resource : mResources) {
            if (resource == null) {
                continue;
            }

            if (resource.getScope() == ApplicationScope.APPLICATION) {
                ResourceType resourceType = resource.getType();
                String bModule = resource.getBarrelModule();
                // Equal when both are null or both hold the same text; null stands for the app's
                // own resources.
                boolean barrelMatches = (bModule == barrelNamespace || (bModule != null && barrelNamespace != null && bModule.equals(barrelNamespace)));
                if (resourceType == type && barrelMatches) {
                    switch (resource.getType()) {
                        case STRING:
                            if (StringResource.isDefaultLanguage(resource.getId())) {
                                return ((StringResource) resource).getStrings().containsKey(id);
                            }
                            break;
                        default:
                            if (resource.getId().equals(id)) {
                                return true;
                            }
                            break;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Scans the string resources of every language, not only the default one, for the entry whose
     * key is the app name's id in the same barrel. It throws on the first double quote, ampersand,
     * apostrophe, less-than or greater-than sign it finds. Example: the value A & B throws and
     * names the ampersand in the message.
     */
    private void validateAppNameStringResource(ResourceReference appName) throws ManifestException {
        Pattern p = Pattern.compile("[\"&'<>]");

        Symbol appBarrelSymbol = appName.getBarrelModule();
        String appBarrelName = (appBarrelSymbol != null) ? appBarrelSymbol.getName() : null;
        for (Resource r : mStringResources) {
            // Every entry of mStringResources is expected to be a StringResource; the cast assumes
            // it.
            for (Map.Entry<String, String> e : ((StringResource) r).getStrings().entrySet()) {
                String resourceBarrel = r.getBarrelModule();
                boolean sameBarrel = (appBarrelName == resourceBarrel || (appBarrelName != null && resourceBarrel != null && appBarrelName.equals(resourceBarrel)));
                if (sameBarrel && appName.getResourceId().getName().equals(e.getKey())) {
                    String str = e.getValue();
                    Matcher m = p.matcher(str);
                    if (m.find()) {
                        String message = String.format(
                                "Invalid application name resource. Please remove the XML entity reference '%s' from the string resource.",
                                str.substring(m.start(), m.end()));
                        throw new ManifestException(message);
                    }
                }
            }
        }
    }

    /**
     * Compares the combined counts with the limits using greater-than, so reaching a limit exactly
     * is not an error.
     */
    private void checkResourceLimits() {
        if (mNumBitmapResources > RESOURCE_LIMIT_BITMAPS) {
            String message = String.format("Number of bitmap resources exceeds system limit of %d.", RESOURCE_LIMIT_BITMAPS);
            mCompilerContext.addError(message);
        }

        if (mNumFontResources > RESOURCE_LIMIT_FONTS) {
            String message = String.format("Number of font resources exceeds system limit of %d.", RESOURCE_LIMIT_FONTS);
            mCompilerContext.addError(message);
        }
    }

    /**
     * Combines the referenced-resource maps of every parser context into a new ResourceReferences.
     * When two contexts reference the same namespace id, the second set is added into the first
     * context's set, which is changed in place and then shared by the result.
     */
    private ResourceReferences mergeReferences() {
        ResourceReferences projectReferences = new ResourceReferences();
        HashMap<NamespaceId, Set<FileInfo>> references = projectReferences.getReferences();

        for (ResourceCompilerContext ctx : mResourceContexts) {
            HashMap<NamespaceId, Set<FileInfo>> refs = ctx.getReferencedResources().getReferences();
            for (Map.Entry<NamespaceId, Set<FileInfo>> e : refs.entrySet()) {
                references.merge(e.getKey(), e.getValue(), (v1, v2) -> {
                    v1.addAll(v2);
                    return v1;
                });
            }
        }

        return projectReferences;
    }

    /**
     * Builds the source text for one namespace, where null means the app itself. The namespace's
     * resources are filed in ALL mode, then BackgroundRez, GlanceRez and Rez modules are written,
     * each wrapped in a module named after the barrel when there is one. Background and glance
     * text is kept only when some resource reaches that scope and the scope is not disabled, while
     * Rez is always kept. Writing each module also records symbol locations in mResourceLocations.
     */
    private StringBuilder generateResourcesCode(String barrelName) {
        ApplicationResources appResources = new ApplicationResources();
        EnumSet<ApplicationScope> resourceScopes = getResourceScopes(mResources, appResources, barrelName, ApplicationResourceType.ALL);

        MonkeyCWriter backgroundRezBuilder = new MonkeyCWriter();
        MonkeyCWriter glanceRezBuilder = new MonkeyCWriter();
        MonkeyCWriter applicationRezBuilder = new MonkeyCWriter();
        // Symbols are registered under globals, or under globals.<barrel> for a barrel, matching
        // the nesting of the emitted modules.
        NamespaceId baseId = NamespaceId.GLOBALS;

        if (barrelName != null) {
            beginModule(backgroundRezBuilder, barrelName);
            beginModule(glanceRezBuilder, barrelName);
            beginModule(applicationRezBuilder, barrelName);

            baseId = NamespaceId.get(baseId, barrelName);
        }

        // Generate Background resources
        NamespaceId curId = NamespaceId.get(baseId, "BackgroundRez");
        // Background code has no Fonts, Layouts or Menus modules; those kinds are not emitted for
        // this scope.
        beginModule(backgroundRezBuilder, "BackgroundRez", ApplicationScope.BACKGROUND);
        generateResourceCode(appResources.mDrawableResources.mBackgroundResources, ApplicationScope.BACKGROUND, "Drawables", backgroundRezBuilder, curId);
        generateResourceCode(appResources.mJsonResources.mBackgroundResources, ApplicationScope.BACKGROUND, "JsonData", backgroundRezBuilder, curId);
        generateStringResourceCode(appResources.mStringResources.mBackgroundResources, "Strings", backgroundRezBuilder, curId);
        if (mContext.generateStyles()) {
            // Background style classes carry a typecheck annotation with disableBackgroundCheck;
            // glance and application style classes are written without it.
            String annotations = String.format("(:%s(%s))", "typecheck", "disableBackgroundCheck");
            mMssManager.writeStyleClasses(barrelName, backgroundRezBuilder, curId, annotations);
        }
        endModule(backgroundRezBuilder, "BackgroundRez");

        // Generate Glance resources
        curId = NamespaceId.get(baseId, "GlanceRez");
        // Glance code adds Fonts and Layouts; Menus appear only in Rez.
        beginModule(glanceRezBuilder, "GlanceRez", ApplicationScope.GLANCE);
        generateResourceCode(appResources.mDrawableResources.mGlanceResources, ApplicationScope.GLANCE, "Drawables", glanceRezBuilder, curId);
        generateResourceCode(appResources.mFontResources.mGlanceResources, ApplicationScope.GLANCE, "Fonts", glanceRezBuilder, curId);
        generateResourceCode(appResources.mJsonResources.mGlanceResources, ApplicationScope.GLANCE, "JsonData", glanceRezBuilder, curId);
        generateResourceCode(appResources.mLayoutResources.mGlanceResources, ApplicationScope.GLANCE, "Layouts", glanceRezBuilder, curId);
        generateStringResourceCode(appResources.mStringResources.mGlanceResources, "Strings", glanceRezBuilder, curId);
        if (mContext.generateStyles()) {
            mMssManager.writeStyleClasses(barrelName, glanceRezBuilder, curId);
        }
        endModule(glanceRezBuilder, "GlanceRez");

        // Generate Application resources
        curId = NamespaceId.get(baseId, "Rez");
        beginModule(applicationRezBuilder, "Rez", ApplicationScope.APPLICATION);
        generateResourceCode(appResources.mDrawableResources.mApplicationResources, ApplicationScope.APPLICATION, "Drawables", applicationRezBuilder,
                curId);
        generateResourceCode(appResources.mFontResources.mApplicationResources, ApplicationScope.APPLICATION, "Fonts", applicationRezBuilder, curId);
        generateResourceCode(appResources.mJsonResources.mApplicationResources, ApplicationScope.APPLICATION, "JsonData", applicationRezBuilder, curId);
        generateResourceCode(appResources.mLayoutResources.mApplicationResources, ApplicationScope.APPLICATION, "Layouts", applicationRezBuilder, curId);
        generateResourceCode(appResources.mMenuResources.mApplicationResources, ApplicationScope.APPLICATION, "Menus", applicationRezBuilder, curId);
        generateStringResourceCode(appResources.mStringResources.mApplicationResources, "Strings", applicationRezBuilder, curId);
        if (mContext.generateStyles()) {
            mMssManager.writeStyleClasses(barrelName, applicationRezBuilder, curId);
        }
        endModule(applicationRezBuilder, "Rez");

        // Barrel wrappers close after the scope modules, in the reverse of the order they were
        // opened.
        if (barrelName != null) {
            endModule(backgroundRezBuilder, barrelName);
            endModule(glanceRezBuilder, barrelName);
            endModule(applicationRezBuilder, barrelName);
        }

        StringBuilder rezBuilder = new StringBuilder();
        // Example: an app whose only background resource is a string still gets BackgroundRez,
        // because addResource reports the BACKGROUND scope for it.
        if (resourceScopes.contains(ApplicationScope.BACKGROUND) && !mDisabledScopes.contains(ApplicationScope.BACKGROUND)) {
            String rezString = backgroundRezBuilder.toString();
            backgroundRezBuilder = null;
            rezBuilder.append(rezString);
            rezBuilder.append("\n");
        }
        if (resourceScopes.contains(ApplicationScope.GLANCE) && !mDisabledScopes.contains(ApplicationScope.GLANCE)) {
            String rezString = glanceRezBuilder.toString();
            glanceRezBuilder = null;
            rezBuilder.append(rezString);
            rezBuilder.append("\n");
        }
        // Rez text is always appended, and without a trailing newline.
        String rezString = applicationRezBuilder.toString();
        applicationRezBuilder = null;
        rezBuilder.append(rezString);

        return rezBuilder;
    }

    /**
     * Files only resources whose barrel module equals barrelNamespace, where null matches only
     * resources without a module, and returns the union of the scopes they reach.
     */
    private EnumSet<ApplicationScope> getResourceScopes(List<Resource> resources, ApplicationResources applicationResources, String barrelNamespace,
            ApplicationResourceType type) {
        EnumSet<ApplicationScope> resourceScopes = EnumSet.noneOf(ApplicationScope.class);
        for (Resource res : resources) {
            if ((res.getBarrelModule() == null && barrelNamespace == null)
                    || (res.getBarrelModule() != null && res.getBarrelModule().equals(barrelNamespace))) {
                resourceScopes.addAll(applicationResources.addResource(res, type));
            }
        }
        return resourceScopes;
    }

    private void beginModule(MonkeyCWriter writer, String moduleName) {
        beginModule(writer, moduleName, ApplicationScope.APPLICATION);
    }

    /**
     * Background and glance modules are preceded by a scope annotation line; the application scope
     * and the two-argument overload emit only the module header.
     */
    private void beginModule(MonkeyCWriter writer, String moduleName, ApplicationScope scope) {
        switch (scope) {
            case BACKGROUND:
                writer.emitLine(String.format("(:%s)", "background"));
                break;
            case GLANCE:
                writer.emitLine(String.format("(:%s)", "glance"));
                break;
            default:
                // Nothing to do
                break;
        }
        writer.emitLine(String.format("module %s {", moduleName));
    }

    private void endModule(MonkeyCWriter writer, String moduleName) {
        writer.emitLine(String.format("} // %s", moduleName));
    }

    /**
     * Writes nothing, not even an empty module, when the list is empty. Each resource writes its
     * own entry, and its locations are recorded under parent.module.id; a later resource with the
     * same id replaces the earlier location entry.
     */
    private void generateResourceCode(List<Resource> resources, ApplicationScope appScope, String moduleName, MonkeyCWriter writer, NamespaceId parentId) {
        parentId = NamespaceId.get(parentId, moduleName);
        if (!resources.isEmpty()) {
            beginModule(writer, moduleName);
            for (Resource res : resources) {
                res.toRezEntry(writer, appScope);
                mResourceLocations.put(NamespaceId.get(parentId, res.getId()), res.getLocations());
            }
            endModule(writer, moduleName);
        }
    }

    private void generateStringResourceCode(List<Resource> resources, String moduleName, MonkeyCWriter writer, NamespaceId parentId) {
        // Since we are potentially merging multiple string resource files into one string file,
        // ensure that we don't have any string resource id (Symbol) collisions
        if (!resources.isEmpty()) {
            parentId = NamespaceId.get(parentId, moduleName);
            // Ids from every language are merged into one set so each symbol is declared once.
            // Example: strings for two languages both defining Title give a single Title
            // declaration.
            HashSet<String> stringSymbolsToAdd = new HashSet<String>();

            beginModule(writer, moduleName);
            for (Resource res : resources) {
                StringResource strRes = (StringResource) res;
                Map<String, String> resourceStrings = strRes.getStrings();

                // Only default-language entries record locations, so navigation points at the base
                // string rather than at a translation.
                boolean isDefaultLang = StringResource.isDefaultLanguage(strRes.getId());

                for (String id : resourceStrings.keySet()) {
                    stringSymbolsToAdd.add(id);
                    if (isDefaultLang) {
                        mResourceLocations.put(NamespaceId.get(parentId, id), strRes.getLocations(id));
                    }
                }
            }

            // Now emit the mapped resource id strings
            for (String symbol : stringSymbolsToAdd) {
                // Declarations follow HashSet iteration order, which is not sorted.
                writer.emitLine("(:initialized) var " + symbol + " as ResourceId;");
            }

            endModule(writer, moduleName);
        }
    }

    /**
     * Produces the resource assembly text and depends on generateResources having run. It writes
     * the application symbol table, with a Barrels entry when any barrel has application-scoped
     * resources. Background and glance tables follow only when their scope is reached and not
     * disabled, each followed by its own barrel table. The per-kind jump tables come next, then
     * the resource bodies of the app and of each barrel. Resources are filed in LOADED mode, so
     * layouts, menus and plain drawables get no tables here.
     */
    public String writeResources() {
        if (mNamespace != null) {
            // Have the application resources sit with barrel resources for processing functions.
            List<Resource> namespaceResources = new ArrayList<Resource>();
            for (Resource r : mResources) {
                if (mNamespace.equals(r.getBarrelModule())) {
                    namespaceResources.add(r);
                }
            }
            // This gives the app's namespaced resources barrel_-prefixed jump tables and bodies in
            // the barrel section below.
            mBarrelResources.put(mNamespace, namespaceResources);
        }

        ByteArrayOutputStream output = new ByteArrayOutputStream();
        PrintStream ps = new PrintStream(output);
        boolean hasBarrelResources = false;

        // Find the application resources
        ApplicationResources appResources = new ApplicationResources();
        // Null picks only resources without a barrel module, but the scope set is then widened
        // with every non-empty barrel's scopes, so a barrel's background resource can switch on
        // the app's background table too.
        EnumSet<ApplicationScope> resourceScopes = getResourceScopes(mResources, appResources, null, ApplicationResourceType.LOADED);

        // Find the barrel resources
        HashMap<String, BarrelResources> barrelAppResources = null;
        if (!mBarrelResources.isEmpty()) {
            barrelAppResources = new HashMap<String, BarrelResources>();
            for (Map.Entry<String, List<Resource>> entry : mBarrelResources.entrySet()) {
                List<Resource> barrelResources = entry.getValue();
                // Empty barrels get no BarrelResources entry and are later skipped.
                if (!barrelResources.isEmpty()) {
                    ApplicationResources bScopedResources = new ApplicationResources();
                    String barrelNamespace = entry.getKey();
                    EnumSet<ApplicationScope> bScopes = getResourceScopes(barrelResources, bScopedResources, barrelNamespace, ApplicationResourceType.LOADED);
                    barrelAppResources.put(barrelNamespace, new BarrelResources(bScopedResources, bScopes));
                    resourceScopes.addAll(bScopes);
                }
            }
        }

        // Write application symbol table
        ps.println(String.format("  %s", "SYMBOLTABLE"));
        writeResourceSymbolTable(ps, ApplicationScope.APPLICATION, null, appResources.mDrawableResources.mApplicationResources,
                appResources.mStringResources.mApplicationResources, appResources.mFontResources.mApplicationResources,
                appResources.mJsonResources.mApplicationResources);

        // Find barrel symbols
        if (barrelAppResources != null) {
            // One Barrels entry is enough, since it points at a single table listing every barrel
            // of this scope; the loop stops at the first match.
            for (Map.Entry<String, BarrelResources> entry : barrelAppResources.entrySet()) {
                if (entry.getValue().getResourceScopes().contains(ApplicationScope.APPLICATION)) {
                    String jumpTableName = getJumpTableName(ApplicationScope.APPLICATION, RESOURCETYPE_BARRELS);
                    ps.println("    Barrels @" + jumpTableName);
                    hasBarrelResources = true;
                    break;
                }
            }
        }
        ps.println(String.format("  %s", "END"));

        // Barrel symbol jump table
        if (hasBarrelResources) {
            // Reset so the next scope writes a barrel table only if it finds a barrel of its own.
            hasBarrelResources = false;
            writeBarrelResourceJumpTable(ps, ApplicationScope.APPLICATION, barrelAppResources);
        }

        // Verify if Background resources should be included.
        boolean hasBackgroundResources = resourceScopes.contains(ApplicationScope.BACKGROUND) && !mDisabledScopes.contains(ApplicationScope.BACKGROUND);

        // Write Background symbol table if required
        if (hasBackgroundResources) {
            // A scope that is reached only through the app's widened set still gets this header,
            // even if the app's own lists for the scope are empty.
            ps.println(String.format("  %s", "SYMBOLTABLE BACKGROUND"));
            writeResourceSymbolTable(ps, ApplicationScope.BACKGROUND, null, appResources.mDrawableResources.mBackgroundResources,
                    appResources.mStringResources.mBackgroundResources, appResources.mFontResources.mBackgroundResources,
                    appResources.mJsonResources.mBackgroundResources);

            // Find barrel symbols
            if (barrelAppResources != null) {
                for (Map.Entry<String, BarrelResources> entry : barrelAppResources.entrySet()) {
                    if (entry.getValue().getResourceScopes().contains(ApplicationScope.BACKGROUND)) {
                        String jumpTableName = getJumpTableName(ApplicationScope.BACKGROUND, RESOURCETYPE_BARRELS);
                        ps.println("    Barrels @" + jumpTableName);
                        hasBarrelResources = true;
                        break;
                    }
                }
            }
            ps.println(String.format("  %s", "END"));
        } else {
            // No Background resources, so clear them
            appResources.mDrawableResources.mBackgroundResources.clear();
            // These clears stop printResourceJumpTables below from writing background tables for
            // the app when the scope is off; resource bodies are skipped separately through
            // hasBackgroundResources.
            appResources.mStringResources.mBackgroundResources.clear();
            appResources.mFontResources.mBackgroundResources.clear();
            appResources.mJsonResources.mBackgroundResources.clear();
        }

        // Barrel symbol jump table
        if (hasBarrelResources) {
            hasBarrelResources = false;
            writeBarrelResourceJumpTable(ps, ApplicationScope.BACKGROUND, barrelAppResources);
        }

        // Verify if Glance resources should be included.
        boolean hasGlanceResources = resourceScopes.contains(ApplicationScope.GLANCE) && !mDisabledScopes.contains(ApplicationScope.GLANCE);

        // Write Glance structures if required
        if (hasGlanceResources) {
            ps.println(String.format("  %s", "SYMBOLTABLE GLANCE"));
            writeResourceSymbolTable(ps, ApplicationScope.GLANCE, null, appResources.mDrawableResources.mGlanceResources,
                    appResources.mStringResources.mGlanceResources, appResources.mFontResources.mGlanceResources,
                    appResources.mJsonResources.mGlanceResources);

            // Find barrel symbols
            if (barrelAppResources != null) {
                for (Map.Entry<String, BarrelResources> entry : barrelAppResources.entrySet()) {
                    if (entry.getValue().getResourceScopes().contains(ApplicationScope.GLANCE)) {
                        String jumpTableName = getJumpTableName(ApplicationScope.GLANCE, RESOURCETYPE_BARRELS);
                        ps.println("    Barrels @" + jumpTableName);
                        hasBarrelResources = true;
                        break;
                    }
                }
            }
            ps.println(String.format("  %s", "END"));
        } else {
            // No Glance resources, so clear them
            appResources.mDrawableResources.mGlanceResources.clear();
            // As with background, the clears keep glance jump tables from being written without a
            // matching symbol table.
            appResources.mStringResources.mGlanceResources.clear();
            appResources.mFontResources.mGlanceResources.clear();
            appResources.mJsonResources.mGlanceResources.clear();
        }

        // Barrel symbol jump table
        if (hasBarrelResources) {
            hasBarrelResources = false;
            writeBarrelResourceJumpTable(ps, ApplicationScope.GLANCE, barrelAppResources);
        }

        // Write the jump tables
        printResourceJumpTables(ps, RESOURCETYPE_BITMAPS, appResources.mDrawableResources);
        // Labels here match those named in the symbol tables above, because both use
        // getJumpTableName with the same suffix.
        printResourceJumpTables(ps, RESOURCETYPE_STRINGS, appResources.mStringResources);
        printResourceJumpTables(ps, RESOURCETYPE_FONTS, appResources.mFontResources);
        printResourceJumpTables(ps, RESOURCETYPE_JSONDATA, appResources.mJsonResources);

        // Write application resources
        printResources(ps, mResources, false, hasBackgroundResources, hasGlanceResources);

        // Write barrel resources
        if (!mBarrelResources.isEmpty()) {
            // Only resources carrying a barrel module are printed in this section, so app
            // resources are not printed twice.
            String barrelPrefix = "barrel_";
            for (Map.Entry<String, List<Resource>> entry : mBarrelResources.entrySet()) {
                String barrelName = entry.getKey();

                // barrelAppResources is non-null here because mBarrelResources is not empty;
                // barrels with an empty list have no entry and are skipped.
                BarrelResources barrelResources = barrelAppResources.get(barrelName);
                if (barrelResources != null) {
                    appResources = barrelResources.getAppResources();
                    // Example: barrel Foo gives suffix barrel_Foo_bitmaps, so its application
                    // table is resource_cmp_barrel_Foo_bitmaps_jump_table, the same label its
                    // symbol table names.
                    String name = barrelPrefix + barrelName;
                    printResourceJumpTables(ps, name + "_" + RESOURCETYPE_BITMAPS, appResources.mDrawableResources);
                    printResourceJumpTables(ps, name + "_" + RESOURCETYPE_STRINGS, appResources.mStringResources);
                    printResourceJumpTables(ps, name + "_" + RESOURCETYPE_FONTS, appResources.mFontResources);
                    printResourceJumpTables(ps, name + "_" + RESOURCETYPE_JSONDATA, appResources.mJsonResources);
                    List<Resource> resources = entry.getValue();
                    printResources(ps, resources, true, hasBackgroundResources, hasGlanceResources);
                }
            }
        }
        return output.toString();
    }

    /**
     * Background and glance labels include the scope's toLowerCase() text; application labels do
     * not. Example: (APPLICATION, "fonts") gives resource_cmp_fonts_jump_table.
     */
    private String getJumpTableName(ApplicationScope resourceScope, String tableType) {
        switch (resourceScope) {
            case BACKGROUND:
            case GLANCE:
                return String.format("resource_cmp_%s_%s_jump_table", resourceScope.toLowerCase(), tableType);
            default:
                return String.format("resource_cmp_%s_jump_table", tableType);
        }
    }

    /**
     * Emits one line per non-empty kind, pointing at that kind's jump table, with the namespace
     * and an underscore put before the kind's suffix when a namespace is given. With a null stream
     * it only returns the text, which writeBarrelResourceJumpTable embeds into per-barrel tables.
     */
    private StringBuilder writeResourceSymbolTable(PrintStream printStream, ApplicationScope resourceScope, String namespace,
            List<Resource> bitmapResourceList, List<Resource> stringResourceList, List<Resource> fontResourceList, List<Resource> jsonResourceList) {
        StringBuilder sb = new StringBuilder();

        namespace = namespace == null ? "" : namespace + "_";

        // Add Drawables
        if (!bitmapResourceList.isEmpty()) {
            sb.append(String.format("    Drawables @%s\n", getJumpTableName(resourceScope, namespace + RESOURCETYPE_BITMAPS)));
        }

        // Add Strings
        if (!stringResourceList.isEmpty()) {
            sb.append(String.format("    Strings @%s\n", getJumpTableName(resourceScope, namespace + RESOURCETYPE_STRINGS)));
        }

        // Add Fonts
        if (!fontResourceList.isEmpty()) {
            sb.append(String.format("    Fonts @%s\n", getJumpTableName(resourceScope, namespace + RESOURCETYPE_FONTS)));
        }

        // Add JsonData
        if (!jsonResourceList.isEmpty()) {
            sb.append(String.format("    JsonData @%s\n", getJumpTableName(resourceScope, namespace + RESOURCETYPE_JSONDATA)));
        }

        if (printStream != null) {
            printStream.print(sb.toString());
        }

        return sb;
    }

    /**
     * Background and glance tables are also skipped when their scope is disabled, whatever they
     * contain.
     */
    private void printResourceJumpTables(PrintStream ps, String tableType, ApplicationScopeResources resources) {
        // Application scoped resources
        if (!resources.mApplicationResources.isEmpty()) {
            printResourceJumpTable(ps, getJumpTableName(ApplicationScope.APPLICATION, tableType), resources.mApplicationResources);
        }

        // Background scoped resources
        if (!resources.mBackgroundResources.isEmpty() && !mDisabledScopes.contains(ApplicationScope.BACKGROUND)) {
            printResourceJumpTable(ps, getJumpTableName(ApplicationScope.BACKGROUND, tableType), resources.mBackgroundResources);
        }

        // Glance scoped resources
        if (!resources.mGlanceResources.isEmpty() && !mDisabledScopes.contains(ApplicationScope.GLANCE)) {
            printResourceJumpTable(ps, getJumpTableName(ApplicationScope.GLANCE, tableType), resources.mGlanceResources);
        }
    }

    /**
     * String resources are listed by language id in angle brackets, with zhs and zht written as
     * chs and cht; other resources are listed by resource id. Every entry points at the resource's
     * label.
     */
    private void printResourceJumpTable(PrintStream ps, String label, List<Resource> resources) {
        ps.println(label + ":");
        ps.println(String.format("  %s", "SYMBOLTABLE"));
        for (Resource r : resources) {
            if (r instanceof StringResource) {
                String id = r.getId();
                if (id.equals("zhs")) {
                    id = "chs";
                } else if (id.equals("zht")) {
                    id = "cht";
                }
                ps.println("    <" + id + "> @" + r.getLabel());
            } else {
                ps.println("    " + r.getId() + " @" + r.getLabel());
            }
        }
        ps.println(String.format("  %s", "END"));
    }

    private void writeBarrelResourceJumpTable(PrintStream ps, ApplicationScope scope, HashMap<String, BarrelResources> barrelAppResources) {
        String barrelPrefix = "barrel_";

        StringBuilder barrelJumpTables = new StringBuilder();
        barrelJumpTables.append(getJumpTableName(scope, RESOURCETYPE_BARRELS) + ":\n");
        barrelJumpTables.append(String.format("  %s\n", "SYMBOLTABLE"));

        StringBuilder barrelSymbolTable = new StringBuilder();
        for (Map.Entry<String, BarrelResources> entry : barrelAppResources.entrySet()) {
            if (entry.getValue().getResourceScopes().contains(scope)) {
                String barrelName = entry.getKey();
                ApplicationResources appResources = entry.getValue().getAppResources();
                String jumpTable = getJumpTableName(scope, barrelPrefix + barrelName);
                barrelJumpTables.append("    " + barrelName + " @" + jumpTable + "\n");
                barrelSymbolTable.append(jumpTable + ":\n");
                barrelSymbolTable.append(String.format("  %s\n", "SYMBOLTABLE"));

                List<Resource> bitmapResources;
                List<Resource> stringResources;
                List<Resource> fontResources;
                List<Resource> jsonResources;

                switch (scope) {
                    case BACKGROUND:
                        bitmapResources = appResources.mDrawableResources.mBackgroundResources;
                        stringResources = appResources.mStringResources.mBackgroundResources;
                        fontResources = appResources.mFontResources.mBackgroundResources;
                        jsonResources = appResources.mJsonResources.mBackgroundResources;
                        break;
                    case GLANCE:
                        bitmapResources = appResources.mDrawableResources.mGlanceResources;
                        stringResources = appResources.mStringResources.mGlanceResources;
                        fontResources = appResources.mFontResources.mGlanceResources;
                        jsonResources = appResources.mJsonResources.mGlanceResources;
                        break;
                    default:
                    // Any other scope is treated as APPLICATION.
                    case APPLICATION:
                        bitmapResources = appResources.mDrawableResources.mApplicationResources;
                        stringResources = appResources.mStringResources.mApplicationResources;
                        fontResources = appResources.mFontResources.mApplicationResources;
                        jsonResources = appResources.mJsonResources.mApplicationResources;
                        break;
                }

                // The null stream makes writeResourceSymbolTable return text only, so it lands
                // inside this barrel's table.
                barrelSymbolTable.append(writeResourceSymbolTable(null, scope, barrelPrefix + barrelName, bitmapResources, stringResources, fontResources,
                        jsonResources));
                barrelSymbolTable.append(String.format("  %s\n", "END"));
            }
        }
        barrelJumpTables.append(String.format("  %s\n", "END"));

        ps.print(barrelJumpTables.toString());
        ps.print(barrelSymbolTable.toString());
    }

    /**
     * printBarrels chooses either resources without a barrel module or those with one. Only
     * animations, bitmaps, fonts, JSON and strings are printed, and background or glance ones are
     * left out when that scope's tables were not written, so no body is printed without a table.
     */
    private void printResources(PrintStream ps, List<Resource> resources, boolean printBarrels, boolean hasBackgroundResources, boolean hasGlanceResources) {
        for (Resource r : resources) {
            String barrelModule = r.getBarrelModule();
            boolean print = (!printBarrels && barrelModule == null) || (printBarrels && barrelModule != null);
            if (!print) {
                continue;
            }
            switch (r.getType()) {
                case ANIMATION:
                case BITMAP:
                case FONT:
                case JSON:
                case STRING: {
                    boolean skip = false;
                    // Application-scoped resources are always printed.
                    switch (r.getScope()) {
                        case BACKGROUND:
                            skip = !hasBackgroundResources;
                            break;
                        case GLANCE:
                            skip = !hasGlanceResources;
                            break;
                        default:
                            // No need to do anything
                            break;
                    }

                    if (!skip) {
                        r.print(ps);
                    }
                    break;
                }
                default:
                    // Do nothing
            }
        }
    }

    /**
     * The devices root is null when there is no device manager. A personality path that does not
     * exist gives a warning and is skipped instead of failing the build.
     */
    private void processMss(String barrelName, List<StringValue> personalityFiles) {
        DeviceManager deviceManager = mContext.getDeviceManager();
        String devicesRoot = null;
        if (deviceManager != null) {
            devicesRoot = deviceManager.getDevicesRootFolder().getAbsolutePath();
        }

        for (StringValue path : personalityFiles) {
            File file = new File(path.toString());
            if (!file.exists()) {
                mCompilerContext.addWarning("The resource path '" + file.getAbsolutePath() + "' cannot be resolved " + "to a valid path.");
                continue;
            }
            mMssManager.readMSS(barrelName, file, devicesRoot);
        }
    }

    /**
     * Copies a parser context's warnings and then its errors into the compiler context, keeping
     * each object as it is.
     */
    private void reportErrors(ResourceCompilerContext ctx) {
        for (Warning w : ctx.getWarnings()) {
            mCompilerContext.addWarning(w);
        }

        for (com.garmin.monkeybrains.compiler2.errors.Error e : ctx.getErrors()) {
            mCompilerContext.addError(e);
        }
    }
}
