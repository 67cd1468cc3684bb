package com.garmin.monkeybrains.compiler;

import com.garmin.connectiq.common.antlr.monkeybrains.MonkeybrainsParser;
import com.garmin.connectiq.common.apps.AppTypeManager;
import com.garmin.connectiq.common.devices.ConnectIQVersion;
import com.garmin.connectiq.common.devices.Device;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * A class that hold the annotations
 *
 */
public class AnnotationList
{
    public static final String ANNOTATION_MINSDK = "minSdk";

    public static final String ANNOTATION_API_SYMBOLS = "apiSymbols";

    public static final String ANNOTATION_DEBUG = "debug";

    public static final String ANNOTATION_RELEASE = "release";

    public static final String ANNOTATION_TEST = "test";

    public static final String ANNOTATION_SEENOEVIL = "seeNoEvil";

    public static final String ANNOTATION_GLANCE = "glance";

    public static final String ANNOTATION_BACKGROUND = "background";

    /**
     * Plain annotation names in parse order. Duplicates are kept.
     */
    private List<String> mAnnotations = new LinkedList<String>();

    private List<String> mApiSymbols = new LinkedList<String>();

    private List<String> mSeeNoEvilEnums;
    private List<String> mApiExcludedEnums;

    final private com.garmin.monkeybrains.compiler.Context mCompilerContext;

    final private Device mDevice;

    /**
     * Set to false in the constructor, so unboxing in isGlanceCode and isBackgroundCode never
     * meets null.
     */
    private Boolean mGlanceCode;

    private Boolean mBackgroundCode;

    private ConnectIQVersion mDeviceVersion;

	/**
     * The compiler can be run in two different passes - the pre-processor,
     * which is run before the symbol resolution, or the processor, that most
     * of the this file deals with.
     */
    public enum PassType { PREPROCESSOR, PROCESSOR };

    /**
     * Constructor
     */
    AnnotationList(com.garmin.monkeybrains.compiler.Context aCompilerContext)
    {
    	mCompilerContext = aCompilerContext;
    	// With a null context the device and version stay null. The parse and exclusion methods
    	// still call mCompilerContext, so they need a non-null context.
    	mDevice = mCompilerContext != null ? mCompilerContext.getDevice() : null;
        // The version is looked up for the context's part number.
        mDeviceVersion = mDevice != null ? mDevice.getConnectIQVersion(mCompilerContext.getPartNumber()) : null;
    	mGlanceCode = false;
    	mBackgroundCode = false;
    	mSeeNoEvilEnums = new ArrayList<String>();
        mApiExcludedEnums = new ArrayList<String>();
    }

    /**
     * Get the list of annotations
     *
     * @return The list of annotations
     */
    public List<String> getAnnotations() {
        return mAnnotations;
    }

    /**
     * Get the list of API Soft symbols. Filled in only when the build type is API
     *
     * @return The list of API symbols
     */
    public List<String> getApiSymbols() {
        return mApiSymbols;
    }

    /**
     * Parse the annotations from the node
     *
     * @param aAnnotations The annotations node
     *
     * @return This annotation list
     */
    public AnnotationList parseAnnotations(MonkeybrainsParser.AnnotationsContext aAnnotations, PassType aPassType){
        // A null node leaves all lists unchanged. The list is returned for chaining either way.
        if (aAnnotations != null) {
            for (MonkeybrainsParser.SymbolrefContext s: aAnnotations.symbolref()) {
                // Because of ||, excludeApiEnumSymbols runs only when addApiSymbols claims
                // nothing. Anything either method claims is never recorded as an annotation.
                if (!(addApiSymbols(s) || excludeApiEnumSymbols(s))) {
                    // Annotations are only added if they are not API symbols
                    if (s.symbolrefId().symbolrefIdArray() != null) {
                        // Only the leading identifier is recorded, not the symbols that follow it.
                        String id =s.symbolrefId().symbolrefIdArray().id.ID().getText();
                        mAnnotations.add(id);
                    }
                    else if (!handlePolyApp(aAnnotations, s, aPassType)) {
                        // Glance and background annotations claimed by handlePolyApp are not
                        // recorded here.
                        mAnnotations.add(s.symbolrefId().getText());
                    }
                }
            }
        }
        return this;
    }

    public boolean addApiSymbols(MonkeybrainsParser.SymbolrefContext s) {
        if (s.symbolrefId().symbolrefIdArray() != null) {
            if ((mCompilerContext.getBuildType() == Context.BuildType.API) &&
                (s.symbolrefId().symbolrefIdArray().id.ID().getText().equals(AnnotationList.ANNOTATION_API_SYMBOLS))) {
                // Starts at index 1, so the first symbol is never added, unlike the exclusion
                // loops, which start at 0.
                for (int i = 1; i < s.symbolrefId().symbolrefIdArray().symbol().size(); i++)
                    mApiSymbols.add(s.symbolrefId().symbolrefIdArray().symbol().get(i).getText());
                return true;
            }
        }
        else if ((mCompilerContext.getBuildType() == Context.BuildType.API) &&
                (s.symbolrefId().id.ID().getText().equals(AnnotationList.ANNOTATION_API_SYMBOLS))) {
            // "apiSymbols(Foo)" splits into "apiSymbols" and "Foo", and "Foo" is kept. Text
            // without a parenthesis throws ArrayIndexOutOfBoundsException.
            mApiSymbols.add(s.symbolrefId().getText().split("[\\(\\)]")[1]);
            return true;
        }
        return false;
    }

    public boolean excludeApiEnumSymbols(MonkeybrainsParser.SymbolrefContext s) {
        if (s.symbolrefId().symbolrefIdArray() != null) {
            String id = s.symbolrefId().symbolrefIdArray().id.ID().getText();
            // seeNoEvil is collected in every build type, while apiSymbols is collected only in
            // API builds.
            if (id.equals(AnnotationList.ANNOTATION_SEENOEVIL)) {
                for (int i = 0; i < s.symbolrefId().symbolrefIdArray().symbol().size(); i++) {
                    mSeeNoEvilEnums.add(s.symbolrefId().symbolrefIdArray().symbol().get(i).getText());
                }
                return true;
            } else if  (mCompilerContext.getApiExcludeList().contains(id)) {
                for (int i = 0; i < s.symbolrefId().symbolrefIdArray().symbol().size(); i++) {
                    mApiExcludedEnums.add(s.symbolrefId().symbolrefIdArray().symbol().get(i).getText());
                }
                return true;
            }
        } else {
            String id = s.symbolrefId().getText();
            // Requires the "seeNoEvil(" prefix, so "seeNoEvil(A)" adds "A".
            if (id.startsWith(AnnotationList.ANNOTATION_SEENOEVIL + "(")) {
                // it's seeNoEvil Annotation
                mSeeNoEvilEnums.add(s.symbolrefId().getText().split("[\\(\\)]")[1]);
                return true;
            } else {
                // The first exclude-list entry whose name plus "(" prefixes the text wins, and
                // only one value is added.
                for (String symbol : mCompilerContext.getApiExcludeList()) {
                    if (id.startsWith(symbol + "(")) {
                        mApiExcludedEnums.add(s.symbolrefId().getText().split("[\\(\\)]")[1]);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public boolean handlePolyApp(MonkeybrainsParser.AnnotationsContext aAnnotations, MonkeybrainsParser.SymbolrefContext aAnnotation, PassType aPassType) {
        // In API builds glance and background are not claimed here, so they are recorded as plain
        // annotations.
        if (mCompilerContext.getBuildType() != com.garmin.monkeybrains.compiler.Context.BuildType.API) {
            if (aAnnotation.symbolrefId().id.ID().getText().equals(AnnotationList.ANNOTATION_BACKGROUND)) {
                String message = null;
                // A null version, for example when there is no device, is treated as supporting
                // background code.
                if (mDeviceVersion == null || mDeviceVersion.hasBackgroundSupport()) {
                    mBackgroundCode = true;
                } else if (mDeviceVersion != null) {
                    message = String.format(
                        "Background applications are not supported on device '%s' with minimum API Level %s. The background annotation will be ignored.",
                        mDevice.getId(), mDeviceVersion.toString());
                }
                // Warnings are issued only in the pre-processor pass, so the processor pass stays
                // silent on the same annotation.
                if ((message != null) && (aPassType == PassType.PREPROCESSOR)) {
                    mCompilerContext.warning(message, aAnnotations.start.getLine());
                }
                // Returns true even when the annotation is ignored, so it is never added to the
                // annotation list.
                return true;

            } else if (aAnnotation.symbolrefId().id.ID().getText().equals(AnnotationList.ANNOTATION_GLANCE)) {
                String message = null;
                if (mDevice == null) {
                    mGlanceCode = true;

                } else if (mDevice.supportsAppType(AppTypeManager.AppType.GLANCE)) {
                    AppTypeManager.AppType appType = mCompilerContext.getAppType();
                    // Glance support is checked against the worldwide part number, while
                    // mDeviceVersion uses the context's part number.
                    ConnectIQVersion versionInfo = mDevice.getConnectIQVersion(mDevice.getWorldwidePartNumber());
                    if ((appType == AppTypeManager.AppType.WIDGET) && versionInfo.hasGlanceSupport()) {
                        mGlanceCode = true;
                    } else if ((appType == AppTypeManager.AppType.WATCH_APP) && versionInfo.hasSuperAppSupport()) {
                        mGlanceCode = true;
                    }
                    // With a null app type no warning is produced, and glance stays false.
                    if (!mGlanceCode && (appType != null)) {
                        message = String.format(
                            "Glance applications are not supported for app type '%s' on device '%s' with minimum API Level %s. The glance annotation will be ignored.",
                            appType.getXmlAppType(), mDevice.getId(), mDeviceVersion.toString());
                    }
                } else {
                    message = String.format(
                        "Glance applications are not supported on device '%s' with minimum API Level %s. The glance annotation will be ignored.",
                        mDevice.getId(), mDeviceVersion.toString());
                }
                if ((message != null) && (aPassType == PassType.PREPROCESSOR)) {
                    mCompilerContext.warning(message, aAnnotations.start.getLine());
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Rule that can determine if the annotation list contains a specific annotation.
     *
     * @param aAnnotation
     *            The specific annotation to look for.
     * @return True, if the annotation list contains the specified annotation.
     */
    public boolean findAnnotation(String aAnnotation)
    {
        for(String str: mAnnotations) {
            if (str.equals(aAnnotation)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Method that returns a list of Enum values that's annotated with @seeNoEvil annotation
     *
     *@return A list of enum values annotated with @seeNoEvil
     */
    public List<String> getSeeNoEvilEnums()
    {
        return mSeeNoEvilEnums;
    }

    /**
     * Method that returns a list of Enum values that's annotated with a value in apiExcludeList
     *
     *@return A list of enum values annotated with a value in apiExcludeList
     */
    public List<String> getApiExcludedEnums()
    {
        return mApiExcludedEnums;
    }

    /**
     * Method that determines if the annotation list indicates the item should be flagged as not
     * included for the current build.
     *
     * @return true if the item should be excluded
     */
    public boolean isExcluded()
    {
    	List<String> excludeList = mCompilerContext.getExcludeList();
    	excludeList.addAll(mCompilerContext.getApiExcludeList());
        // Excluded if any annotation is in either exclude list or fails the minSdk check.
        for(String str: mAnnotations) {
            if(excludeList.contains(str)) {
                return true;
            }
            if(isMinSdkSymbolExcluded(str)) {
            	return true;
            }
        }
        return false;
    }

    public boolean isMinSdkExcluded() {
        for(String str: mAnnotations) {
            if(isMinSdkSymbolExcluded(str)) {
                return true;
            }
        }
        return false;
    }

    public boolean isGlanceCode() {
        return mGlanceCode;
    }

    public boolean isBackgroundCode() {
    	return mBackgroundCode;
    }

    /**
     * Method that determines if the annotation list indicates the item should be flagged as not
     * included for the current build due to minSdk symbols' annotation
     *
     * @return true if the item should be excluded
     */
	private boolean isMinSdkSymbolExcluded(String aAnnotation) {
		// Without a device, minSdk never excludes anything.
		if (this.mDevice == null) {
			return false;
		}
		
        if ((mCompilerContext.getBuildType() == Context.BuildType.API)
                && aAnnotation.contains(AnnotationList.ANNOTATION_MINSDK)) {
            // minSdk("3.2.0") yields "3.2.0" from the text between the first pair of quotes. Text
            // without a quote throws ArrayIndexOutOfBoundsException.
            String version = aAnnotation.split("\"")[1];
            return this.mDeviceVersion.excludeSymbol(new ConnectIQVersion(version));
        }

        return false;
	}
}
