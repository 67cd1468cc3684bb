package com.garmin.monkeybrains.compiler;

import com.garmin.connectiq.common.antlr.monkeybrains.MonkeybrainsParser.AnnotationsContext;
import com.garmin.connectiq.common.antlr.monkeybrains.MonkeybrainsParser.SymbolContext;
import com.garmin.connectiq.common.antlr.monkeybrains.MonkeybrainsParser.SymbolrefContext;
import com.garmin.connectiq.common.antlr.monkeybrains.MonkeybrainsParser.SymbolrefIdContext;
import com.garmin.connectiq.common.apps.AppTypeManager.AppType;
import com.garmin.connectiq.common.devices.ConnectIQVersion;
import com.garmin.connectiq.common.devices.Device;
import com.garmin.monkeybrains.compiler.Context.BuildType;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * A list of annotations assigned to a symbol.
 */
public class AnnotationList
{   
    public static final String ANNOTATION_MINSDK = "minSdk";
    public static final String ANNOTATION_API_SYMBOLS = "apiSymbols";
    public static final String ANNOTATION_DEBUG = "debug";
    public static final String ANNOTATION_RELEASE = "release";
    public static final String ANNOTATION_TEST = "test";
    public static final String ANNOTATION_SEENOEVIL = "seeNoEvil";
    public static final String ANNOTATION_HIDE_SPOTIFY = "hideSpotifyApi";
    public static final String ANNOTATION_GLANCE = "glance";
    public static final String ANNOTATION_BACKGROUND = "background";


    /**
     * \enum PassType
     * \brief Types of passes over the source code
     * 
     */
    public enum PassType
    {
        /** 
         * \var PREPROCESSOR
         * \brief Looking for symbols which need to be excluded from the compile
         */
        PREPROCESSOR,

        /** 
         * \var PROCESSOR
         * \brief Compile and generate code
         */
        PROCESSOR
    }

    /** The list of annotations found in the source code */
    private List<String> mAnnotations = new LinkedList<String>();

    /** The list of api symbols found in the source code */
    private List<String> mApiSymbols = new LinkedList<String>();

    /** Context of the current compile job */
    private final Context mCompilerContext;
    
    private final Device mDevice;

    /** Contains an object with the version of minimum SDK on the current device */
    private ConnectIQVersion mDeviceVersion;

    /** True if the current module contains glance code */
    private Boolean mGlanceCode;

    /** True if the current module contains background code */
    private Boolean mBackgroundCode;
    
    /** A list of enums that have the SeeNoEvil annotation */
    private List<String> mSeeNoEvilEnums;

    /** A list of enums that have the API excluded annotation */
    private List<String> mApiExcludedEnums;
    
    /** The minSdk annotation */
    private String mMinSdkAnnotation;

    /** 
     * Constructor
     * @param context Context for the current compile job 
     */
    public AnnotationList(Context context)
    {
        mCompilerContext = context;
        // Every lookup is guarded, so a null context leaves both the device and its version null.
        mDevice = mCompilerContext != null ? mCompilerContext.getDevice() : null;
        // The version is taken for the context's part number. handlePolyApp uses it for background
        // support and for warning text.
        mDeviceVersion = mDevice != null ? mDevice.getConnectIQVersion(mCompilerContext.getPartNumber()) : null;
        mGlanceCode = false;
        // The flags start false and are only ever set to true, never cleared.
        mBackgroundCode = false;  // this may be set during the pre-processor pass
        mSeeNoEvilEnums = new ArrayList<String>();
        mApiExcludedEnums = new ArrayList<String>();
        mMinSdkAnnotation = null;
    }
    
    /** 
     * Get the list of annotations found in the source code
     * @return The list of annotations
     */
    public List<String> getAnnotations()
    {
        // Returns the internal list itself, so changes made by callers are seen by isExcluded and
        // findAnnotation.
        return mAnnotations;
    }

    /** 
     * Get the list of api symbols found in the source code
     * @return The list of api symbols
     */
    public List<String> getApiSymbols()
    {
        return mApiSymbols;
    }

    /** 
     * Parses the annotations of a symbol into this list
     * @param ctx The annotations to parse, may be null
     * @param processingPass PREPROCESSOR or PROCESSOR
     * @return This annotation list
     */
    public AnnotationList parseAnnotations(AnnotationsContext ctx, PassType processingPass)
    {
        // Add annotations
        if (ctx != null)
        {
            for (SymbolrefContext sym : ctx.symbolref())
            {
                // Dispatch order matters: apiSymbols is tried first, then seeNoEvil and
                // API-exclude enum lists, then plain annotations. Because of short-circuiting, a
                // symbol claimed by an earlier handler never reaches mAnnotations.
                if (!addApiSymbols(sym) && !excludeApiEnumSymbols(sym))
                {
                    SymbolrefIdContext refId = sym.symbolrefId();
                    
                    // Array-form annotations store only their name. They never reach handlePolyApp
                    // or handleMinSdkVersion, so background, glance and minSdk are recognised only
                    // in the non-array form.
                    if (refId.symbolrefIdArray() != null)
                    {
                        String annotation = refId.symbolrefIdArray().id.ID().getText();
                        mAnnotations.add(annotation);
                    }
                    else if (!handlePolyApp(ctx, refId, processingPass) && !handleMinSdkVersion(refId))
                    {
                        mAnnotations.add(refId.getText());
                    }
                }
            }
        }
        // Returns this so that a new list can be built and parsed in one expression.
        return this;
    }
    
    /** 
     * Add Annotated api symbols to the list
     * @param symbol
     * @return Boolean value that represents whether or not the api symbol added
     */
    public boolean addApiSymbols(SymbolrefContext symbol)
    {
        // adds apiSymbols, symbol-by-symbol to a list in case of annotations containing more than one api symbol,
        if (symbol.symbolrefId().symbolrefIdArray() != null)
        {
            if ((mCompilerContext.getBuildType() == BuildType.API) &&
                 symbol.symbolrefId().symbolrefIdArray().id.ID().getText().equals(ANNOTATION_API_SYMBOLS))
            {
                // Collection starts at index 1, so the entry at index 0 of the symbol array is
                // never added to the list.
                for (int i = 1; i < symbol.symbolrefId().symbolrefIdArray().symbol().size(); i++)
                {
                    mApiSymbols.add(((SymbolContext)symbol.symbolrefId().symbolrefIdArray().symbol().get(i)
                                    ).getText());
                }                    
                return true;
            }
        }
        else
        {
            // The constructor accepts a null context, but this method and the other parsing
            // methods dereference mCompilerContext without a check. A non-null context is
            // therefore required once parsing starts.
            if ((mCompilerContext.getBuildType() == BuildType.API) &&
                    symbol.symbolrefId().id.ID().getText().equals(ANNOTATION_API_SYMBOLS))
            {
                // Expects the form name(value). Splitting on either parenthesis makes
                // "apiSymbols(Foo)" give ["apiSymbols", "Foo"], and index 1 is "Foo".
                mApiSymbols.add(symbol.symbolrefId().getText().split("[\\(\\)]")[1]);
                return true;
            }
        }
        return false;
    }

    /** 
     * Excludes enum symbols that contain whitelisted 'API-Excluded' annotations.
     * @param symbol
     * @return Boolean value that represents whether or not the enum symbol was excluded
     */
    public boolean excludeApiEnumSymbols(SymbolrefContext symbol)
    {
        // adds to list in case of annotations containing more than one enum
        if (symbol.symbolrefId().symbolrefIdArray() != null)
        {
            String annotation = symbol.symbolrefId().symbolrefIdArray().id.ID().getText();

            // Look for SeeNoEvil annotation
            if (annotation.equals(ANNOTATION_SEENOEVIL))
            {
                for (int i = 1; i < symbol.symbolrefId().symbolrefIdArray().symbol().size(); i++)
                {
                    mSeeNoEvilEnums.add(((SymbolContext)symbol.symbolrefId().symbolrefIdArray().symbol().get(i)
                                    ).getText());
                }
                
                return true;
            }
            else if (mCompilerContext.getApiExcludeList().contains(annotation))
            {
                for (int i = 1; i < symbol.symbolrefId().symbolrefIdArray().symbol().size(); i++)
                {
                    mApiExcludedEnums.add(((SymbolContext)symbol.symbolrefId().symbolrefIdArray().symbol().get(i)
                                    ).getText());
                }
                    
                return true;
            }
        }
        else
        {
            String annotation = symbol.symbolrefId().getText();

            // Look for SeeNoEvil annotation
            if (annotation.startsWith(ANNOTATION_SEENOEVIL + "("))
            {
                mSeeNoEvilEnums.add(symbol.symbolrefId().getText().split("[\\(\\)]")[1]);
                return true;
            }

            // Look for API Exclude annotations
            for (String exclude : mCompilerContext.getApiExcludeList())
            {
                // Only the first exclude name whose "name(" prefix matches is used; one annotation
                // adds at most one entry.
                if (annotation.startsWith(exclude + "("))
                {
                    mApiExcludedEnums.add(symbol.symbolrefId().getText().split("[\\(\\)]")[1]);
                    return true;
                }
            }
        }
        return false;
    }

    /** 
     * Handles annotations that can affect processing for poly apps
     * @param ctx The annotations containing the symbol
     * @param symbol The symbol
     * @param processingPass The pass of the compile
     * @return Boolean value that represents whether or not the symbol pertains a poly app
     */
    public boolean handlePolyApp(AnnotationsContext ctx, SymbolrefIdContext symbol, PassType processingPass)
    {
        // Look for background annotation
        if (mCompilerContext.getBuildType() != BuildType.API)
        {
            String annotationText = symbol.id.ID().getText();
            
            if (annotationText.equals(ANNOTATION_BACKGROUND))
            {
                String message = null;

                // With no known device version, background support is assumed. A warning is built
                // only when the version is known and lacks support.
                if (mDeviceVersion == null || mDeviceVersion.hasBackgroundSupport())
                {
                    mBackgroundCode = true;
                }
                else if (mDeviceVersion != null)
                {
                    message = String.format("Background applications are not supported on device '%s' with " +
                            "minimum API Level %s. The background annotation will be ignored.", mDevice.getId(),
                            mDeviceVersion.toString());
                }

                // The warning is emitted only in the PREPROCESSOR pass. A PROCESSOR pass over the
                // same annotations therefore does not report it again.
                if ((message != null) && (processingPass == PassType.PREPROCESSOR))
                {
                    mCompilerContext.warning(message, ctx.start.getLine());
                }
                
                // Returns true even when the annotation is ignored, so background is never added
                // to mAnnotations.
                return true;
            }

            // Look for the glance annotation
            if (annotationText.equals(ANNOTATION_GLANCE))
            {
                String message = null;

                // With no device, glance code is accepted without any version or app type check.
                if (mDevice == null)
                {
                    mGlanceCode = true;
                }
                else if (mDevice.supportsAppType(AppType.GLANCE))
                {
                    AppType appType = mCompilerContext.getAppType();
                    // Support is judged by the version for the worldwide part number. The warnings
                    // below still report mDeviceVersion, which comes from the context's part
                    // number.
                    ConnectIQVersion version = mDevice.getConnectIQVersion(
                            mDevice.getWorldwidePartNumber());

                    if ((appType == AppType.WIDGET) && version.hasGlanceSupport())
                    {
                        // The old way to define a glance is in a widget application
                        mGlanceCode = true;

                    }
                    else if ((appType == AppType.WATCH_APP) && version.hasSuperAppSupport())
                    {
                        // The new way to define a glance is in its own module in a superapp
                        mGlanceCode = true;
                    }

                    // mGlanceCode is never reset. Once an earlier annotation set it, later glance
                    // annotations produce no warning. A null app type also suppresses the warning.
                    if (!mGlanceCode && (appType != null))
                    {
                        message = String.format("Glance applications are not supported for app type '%s' " +
                                "on device '%s' with minimum API Level %s. The glance annotation will " +
                                "be ignored.",
                                appType.getXmlAppType(), mDevice.getId(), mDeviceVersion.toString());
                    }
                }
                else
                {
                    message = String.format("Glance applications are not supported on device '%s' with " +
                            "minimum API Level %s. The glance annotation will be ignored.",
                            mDevice.getId(), mDeviceVersion.toString());
                }

                if ((message != null) && (processingPass == PassType.PREPROCESSOR))
                {
                    mCompilerContext.warning(message, ctx.start.getLine());
                }
                
                // Like background, glance is always consumed here and never stored in
                // mAnnotations.
                return true;
            }
        }
        return false;
    }

    /** 
     * Handles searching for specific annotations in the annotations list.
     * @param key The specific annotation key
     * @return Boolean value that represents whether or not the annotation was found
     */
    public boolean findAnnotation(String key)
    {
        // Exact, case-sensitive match against the names stored by parseAnnotations.
        for (String annotation : mAnnotations)
        {
            if (annotation.equals(key))
            {
                return true;
            }
        }

        return false;
    }
    
    /** 
     * Gets list of enums that have the SeeNoEvil annotation 
     */
    public List<String> getSeeNoEvilEnums()
    {
        // Returns the internal list; entries accumulate across every parseAnnotations call on this
        // instance.
        return mSeeNoEvilEnums;
    }

    /** 
     * Gets list of enums that have an API excluded annotation 
     */
    public List<String> getApiExcludedEnums()
    {
        return mApiExcludedEnums;
    }

    /** 
     * Checks the minSdk annotation and the exclude lists of the compile job against the annotations.
     * @return Boolean value that represents whether or not the symbol should be excluded.
     */
    public boolean isExcluded()
    {
        // minSdk is checked first. After that, any annotation appearing in either the exclude list
        // or the API exclude list excludes the symbol.
        if (isMinSdkSymbolExcluded())
        {
            return true;
        }
        else
        {
            List<String> excludes = mCompilerContext.getExcludeList();
            
            for (String annotation : mAnnotations)
            {            
                if (excludes.contains(annotation))
                {
                    return true;
                }
            }

            excludes = mCompilerContext.getApiExcludeList();

            for (String annotation : mAnnotations)
            {            
                if (excludes.contains(annotation))
                {
                    return true;
                }
            }
        }
        return false;
    }
    
    /** 
     * Compares the device version with the symbol version by scanning for minSdk. 
     * @return Boolean value that represents whether or not the symbol is defined after the device version.
     * This will return true only for the apistubs compiler, will always return false otherwise.
     */
    public boolean isMinSdkExcluded()
    {
        return isMinSdkSymbolExcluded();
    }

    /** 
     * Return true if the current code module contain glance code
     * @return True if current code module contains glance code
     */
    public boolean isGlanceCode()
    {
        return mGlanceCode;
    }

    /** 
     * Return true if the background annotation is used
     * @return True if the background annotation is used
     */
    public boolean isBackgroundCode()
    {
        return mBackgroundCode;
    }

    /** 
     * Compares the device version with the symbol version by scanning for minSdk. 
     * @return Boolean value that represents whether or not the symbol is defined after the device version.
     * This will return false for all compilers other than apistubs.
     */
    private boolean isMinSdkSymbolExcluded()
    {
        // Only API builds can exclude by minSdk. The device version takes precedence over the SDK
        // version. If both are null, the symbol is kept.
        if ((mCompilerContext.getBuildType() == BuildType.API) && (mMinSdkAnnotation != null))
        {
            // The version is parsed from the raw string captured by handleMinSdkVersion.
            ConnectIQVersion minSdkVersion = new ConnectIQVersion(mMinSdkAnnotation);
            
            if (mDeviceVersion != null)
            { 
                return mDeviceVersion.excludeSymbol(minSdkVersion);
            }
            else if (mCompilerContext.getSdkVersion() != null)
            {
                return mCompilerContext.getSdkVersion().lessThan(minSdkVersion);
            }
        }
        return false;
    }

    /** 
     * Parse the minSdk annotation if it exists in the symbol
     * @param symbol Symbol to parse and check for minSdk
     * @return Boolean value that represents whether the minSdk annotation exists in the symbol
     */
    private boolean handleMinSdkVersion(SymbolrefIdContext symbol)
    {
        String annotation = symbol.getText();

        // Matches any annotation text beginning with minSdk, not only the exact name.
        if (annotation.startsWith(ANNOTATION_MINSDK))
        {
            // Takes the text between the first pair of double quotes, so minSdk("3.1.0") gives
            // 3.1.0. A later minSdk annotation overwrites an earlier one.
            mMinSdkAnnotation = annotation.split("\"")[1];
            return true;
        }
        return false;
    }

    /** 
     * Return the minimum SDK annotation found in the source code.
     * @return The minimum SDK annotation value
     */
    public String getMinSdkAnnotation()
    {
        return mMinSdkAnnotation;
    }
}
