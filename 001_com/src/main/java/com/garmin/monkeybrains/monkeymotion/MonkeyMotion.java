package com.garmin.monkeybrains.monkeymotion;

import com.garmin.connectiq.common.devices.Device;
import com.garmin.connectiq.common.devices.Device.Resolution;
import com.garmin.connectiq.common.devices.DeviceException;
import com.garmin.connectiq.common.manifest.AppManifestReader;
import com.garmin.connectiq.common.manifest.ManifestException;
import com.garmin.connectiq.common.manifest.ManifestReader;
import com.garmin.connectiq.common.video.EncoderEntry;
import com.garmin.monkeybrains.Monkeybrains;
import com.garmin.monkeybrains.ParameterException;
import com.garmin.monkeybrains.compiler2.errors.Error;
import com.garmin.monkeybrains.compiler2.errors.Warning;
import com.garmin.monkeybrains.devices.DeviceManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.io.FileUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class MonkeyMotion {

    private static final int MINIMUM_SCALE_VALUE = 1;

    /* Option limits and default values */
    private static final int MAXIMUM_COLOR_DEPTH = 6;
    private static final int MAXIMUM_FRAME_RATE = 10;
    private static final int MAXIMUM_IMAGE_QUALITY = 3;
    private static final int MAXIMUM_SCALE_QUALITY = 3;
    private static final int MAXIMUM_COMPRESSION_LEVEL = 7;
    private static final int DEFAULT_COLOR_DEPTH = 5;
    private static final int DEFAULT_FRAME_RATE = MAXIMUM_FRAME_RATE;
    private static final int DEFAULT_IMAGE_QUALITY = MAXIMUM_IMAGE_QUALITY;
    private static final int DEFAULT_SCALE_QUALITY = MAXIMUM_SCALE_QUALITY;
    private static final int DEFAULT_COMPRESSION_LEVEL = 1;

    private static final String ORIENTATION_PORTRAIT = "-portrait";
    private static final String ORIENTATION_LANDSCAPE = "-landscape";

    private static final String APP_NAME = "monkeymotion";

    /* Possible exit codes. */
    private static enum ExitCode {
        SUCCESS(0), GENERAL_ERROR(1), INVALID_ARGUMENTS(2);

        private final int mExitCode;

        ExitCode(int exitCode) {
            mExitCode = exitCode;
        }

        public int getExitCode() {
            return mExitCode;
        }
    }

    class DeviceResolution {
        private final Resolution mResolution;
        private EncoderEntry.DevicePixelFormat mPixelFormat = null;

        public DeviceResolution(Resolution res, Device dev){
            mResolution = res;
            
            if (isRGB332Devcie(dev)){
                mPixelFormat = EncoderEntry.DevicePixelFormat.RGB332;
            }
            else if (dev.getBitsPerPixel() == 8 ) {
                mPixelFormat = EncoderEntry.DevicePixelFormat.RGB222;
            }
            else if (dev.getBitsPerPixel() == 16 ) {
                mPixelFormat = EncoderEntry.DevicePixelFormat.RGB565;
            }
            else if (dev.getBitsPerPixel() == 1) {
                mPixelFormat = EncoderEntry.DevicePixelFormat.Y1;
            }
            else {
                mPixelFormat = null;
            }
        }

        boolean isRGB332Devcie(Device dev) {
            boolean isRGB332 = dev.getPixelFormat(false) == Device.PixelFormat.RGB332;
            if (!isRGB332) {

                HashMap<String, Device.PartNumberContext> partNos = dev.getPartNumbers();
                isRGB332 = partNos.containsKey("006-B3476-00") ||
                           partNos.containsKey("006-B3600-00") ||
                           partNos.containsKey("006-B3837-00") ||
                           partNos.containsKey("006-B3596-00") ||
                           partNos.containsKey("006-B3838-00");
            }

            return isRGB332;
        }

        public Resolution getResolution(){
            return mResolution;
        }

        public int getBpp(){
            if (mPixelFormat == null) {
                throw new ParameterException("Unknown pixel format");
            }

            return (mPixelFormat == EncoderEntry.DevicePixelFormat.RGB565) ? 16 : 8;
        }

        public EncoderEntry.DevicePixelFormat getPixelFormat() {
            return mPixelFormat;
        }

        public String getPixelFormatString() {
            return (mPixelFormat == null ? "" : mPixelFormat.toString());
        }

        public int getPixelFormatInt() {
            return mPixelFormat == null ? -1 : mPixelFormat.mValue;
        }

        @Override
        public boolean equals(Object o){
            if (o != null && o instanceof DeviceResolution){
                return ((DeviceResolution)o).getResolution().equals(mResolution) &&
                        ((DeviceResolution)o).getPixelFormat() == mPixelFormat;
            }

            return false;
        }


        @Override
        public int hashCode(){
            int hash = 3;

            hash = 53*hash + mResolution.hashCode(); 
            if (mPixelFormat != null){
                hash = 53*hash + Integer.hashCode(mPixelFormat.hashCode());
            }

            return hash;
        }
    }
    

    class ResolutionContext {
        private final List<String> mPartNumbers;
        private byte[]           mEncoding;

        public ResolutionContext(List<String> parts) {
            mPartNumbers = parts;
            mEncoding = null;
        }

        public void setEncoding(byte[] encoding) {
            mEncoding = encoding;
        }

        public List<String> getPartNumbers() {
            return mPartNumbers;
        }

        public byte[] getEncoding() {
            return mEncoding;
        }
    }

    private static final Options OPTIONS = new Options();
    private static final char OPTION_ALPHA_CHANNEL_SHORT = 'a';
    private static final char OPTION_COLOR_DEPTH_SHORT = 'c';
    private static final char OPTION_DEVICES_SHORT = 'd';
    private static final char OPTION_EXPORT_RESOURCE_SHORT = 'e';
    private static final char OPTION_FRAME_RATE_SHORT = 'f';
    private static final char OPTION_HELP_SHORT = 'h';
    private static final char OPTION_OUTPUT_PATH_SHORT = 'o';
    private static final char OPTION_COMPRESSION_SHORT = 'p';
    private static final char OPTION_IMAGE_QUALITY_SHORT = 'q';
    private static final char OPTION_RESOLUTION_SHORT = 'r';
    private static final char OPTION_SCALE_QUALITY_SHORT = 's';
    private static final char OPTION_VIDEO_SHORT = 'v';
    private static final char OPTION_WARNINGS_SHORT = 'w';
    private static final char OPTION_MANIFEST_SHORT = 'm';
    
    private static final String OPTION_ALPHA_CHANNEL_LONG = "alphaChannel";
    private static final String OPTION_COLOR_DEPTH_LONG = "colorDepth";
    private static final String OPTION_DEVICES_LONG = "devices";
    private static final String OPTION_EXPORT_RESOURCE_LONG = "exportResource";
    private static final String OPTION_FRAME_RATE_LONG = "frameRate";
    private static final String OPTION_HELP_LONG = "help";
    private static final String OPTION_OUTPUT_PATH_LONG = "output";
    private static final String OPTION_COMPRESSION_LONG = "compression";
    private static final String OPTION_IMAGE_QUALITY_LONG = "quality";
    private static final String OPTION_RESOLUTION_LONG = "resolution";
    private static final String OPTION_SCALE_QUALITY_LONG = "scale";
    private static final String OPTION_VIDEO_LONG = "video";
    private static final String OPTION_WARNINGS_LONG = "warn";
    private static final String OPTION_MANIFEST_LONG = "manifest";
    private static final String RESOLUTION_REGEX = "\\d+[x]\\d+"; 
    

    private final String[] mArgs;

    private final PrintStream mOutStream;
    private final PrintStream mErrorStream;

    private final List<Warning> mWarnings;

    private File mVideoFile;
    private File mAlphaChannelFile;
    private String[] mDevices;
    private String mExportResource;
    private int mFrameRate;
    private boolean mOverrideFrameRate;
    private int mColorDepth;
    private int mImageQuality;
    private int mImageScalingQuality;
    private int mCompressionLevel;
    private int mPassedInCompressionLevel;
    private File mOutputFilePath;
    private String mOutputFileName;
    private String mResolution;
    private boolean mPrintBuildWarnings;
    private boolean mFromManifest;

    private DeviceManager mDeviceManager;

    static {
        OPTIONS.addOption(String.valueOf(OPTION_ALPHA_CHANNEL_SHORT), OPTION_ALPHA_CHANNEL_LONG,
                true, "Target alpha channel mask for a video encoded YUV file");
        OPTIONS.addOption(String.valueOf(OPTION_COLOR_DEPTH_SHORT), OPTION_COLOR_DEPTH_LONG, true,
                "Preferred color depth (bits per color channel) of the video: [1-6]");
        OPTIONS.addOption(String.valueOf(OPTION_DEVICES_SHORT), OPTION_DEVICES_LONG, true,
                "Target devices");
        OPTIONS.addOption(String.valueOf(OPTION_EXPORT_RESOURCE_SHORT), OPTION_EXPORT_RESOURCE_LONG, true,
                "Export an animation resource mapping file");
        OPTIONS.addOption(String.valueOf(OPTION_FRAME_RATE_SHORT), OPTION_FRAME_RATE_LONG, true,
                "Target frame rate of the video: [1-10]");
        OPTIONS.addOption(String.valueOf(OPTION_OUTPUT_PATH_SHORT), OPTION_OUTPUT_PATH_LONG, true,
                "Output file path");
        OPTIONS.addOption(String.valueOf(OPTION_COMPRESSION_SHORT), OPTION_COMPRESSION_LONG, true,
                "Compression level: [1-7]");
        OPTIONS.addOption(String.valueOf(OPTION_IMAGE_QUALITY_SHORT), OPTION_IMAGE_QUALITY_LONG,
                true, "Preferred image quality: [1-3]");
        OPTIONS.addOption(String.valueOf(OPTION_VIDEO_SHORT), OPTION_VIDEO_LONG, true,
                "Target video file");
        OPTIONS.addOption(String.valueOf(OPTION_RESOLUTION_SHORT), OPTION_RESOLUTION_LONG, true,
                "Target resolution of the video (if not the device screen size)");
        OPTIONS.addOption(String.valueOf(OPTION_SCALE_QUALITY_SHORT), OPTION_SCALE_QUALITY_LONG,
                true, "Preferred image scaling quality: [1-3]");
        OPTIONS.addOption(String.valueOf(OPTION_MANIFEST_SHORT), OPTION_MANIFEST_LONG, true,
            "Project manifest file");
        OPTIONS.addOption(String.valueOf(OPTION_HELP_SHORT), OPTION_HELP_LONG, false,
                "Prints help information");
        OPTIONS.addOption(String.valueOf(OPTION_WARNINGS_SHORT), OPTION_WARNINGS_LONG, false,
                "Show Monkey Motion warnings");
    }

    /**
     * Main entry point of the Monkey Motion tool.
     * @param args Command line arguments.
     * @param outStream The stream that the tool should use for standard output.
     * @param errorStream The stream that the tool should use to report errors.
     * @param devicesJsonFolder The path to the folder where device.json and product.json are located. 
     * @return an exit code.
     */
    public static int simpleMain(final String[] args, final PrintStream outStream,
            final PrintStream errorStream, final File devicesJsonFolder) {
        final MonkeyMotion monkeymotion = new MonkeyMotion(args, outStream, errorStream);
        final ExitCode exitCode = monkeymotion.run(devicesJsonFolder);
        return exitCode.getExitCode();
    }

    /**
     * Main entry point for when running monkeymotion from the command line.
     *
     * @param args Command line arguments.
     */
    public static void main(final String[] args) {
        final int exitCode = simpleMain(args, System.out, System.err, null);
        System.exit(exitCode);
    }

    private MonkeyMotion(final String[] args, final PrintStream outStream,
        final PrintStream errorStream) {
        mArgs = args;
        mOutStream = outStream;
        mErrorStream = errorStream;
        mWarnings = new ArrayList<Warning>();
        mOutputFilePath = null;
        mOutputFileName = null;
        mExportResource = null;
        mResolution = null;
        
        mFromManifest = false;
        mFrameRate = DEFAULT_FRAME_RATE;
        mOverrideFrameRate = false;
        mColorDepth = DEFAULT_COLOR_DEPTH;
        mImageQuality = DEFAULT_IMAGE_QUALITY;
        mImageScalingQuality = DEFAULT_SCALE_QUALITY;
        mCompressionLevel = DEFAULT_COMPRESSION_LEVEL;
        mPassedInCompressionLevel = mCompressionLevel;
    }

    /**
     * The implementation of the MonkeyMotion tool.
     * @return The exit code.
     */
    private ExitCode run(final File devicesJsonFolder) {
        try {
            final DefaultParser parser = new DefaultParser();
            final CommandLine cmdLine = parser.parse(OPTIONS, mArgs);

            // Parse the command line options.
            if (cmdLine.hasOption(OPTION_HELP_SHORT)) {
                printHelpMessage();
                return ExitCode.SUCCESS;
            }

            loadDeviceManager(devicesJsonFolder);
            loadVideoContext(cmdLine);
            loadMonkeyMotionConfiguration(cmdLine);
            checkArgumentValues(cmdLine);

            // 1) Build device mappings.
            final Map<DeviceResolution, ResolutionContext> mmMappings = buildMMMappings();

            // 2) Generate the animations. Errors and warnings picked up in AnimationEncoder.encode().
            final AnimationContext aCtx = new AnimationContext(mVideoFile, mAlphaChannelFile, mOutputFilePath,
                   mOutputFileName, mFrameRate, mOverrideFrameRate, mColorDepth, mImageQuality, mImageScalingQuality,
                   mCompressionLevel, mPassedInCompressionLevel);

            final AnimationEncoder aE = new AnimationEncoder(mOutStream, aCtx);

            for (final Map.Entry<DeviceResolution, ResolutionContext> entry : mmMappings.entrySet()) {
                List<Error> buildErrors = new ArrayList<>();

                DeviceResolution dc = entry.getKey();
                if (dc.getPixelFormat() != null) {
                    entry.getValue().setEncoding(aE.encode(dc.getResolution(), dc.getPixelFormat()));
                } else {
                    StringBuilder sb = new StringBuilder("Unsupported pixel format for part number(s): ");

                    List<String> parts = entry.getValue().getPartNumbers();
                    int size = parts.size();
                    for (int i = 0; i < size; i++) {
                        sb.append("'" + parts.get(i) + "'" + (i == size -1 ? "." : ", "));
                    }

                    buildErrors.add(new Error(sb.toString()));
                }

                //if there was an error, print out warnings that AnimatioEncoder 
                //has accumnulated upto this point and return error code.
                buildErrors.addAll(aE.getErrors());
                printErrors(buildErrors);

                if (!buildErrors.isEmpty()) {
                    printWarnings(aE.getWarnings());
                    return error(ExitCode.GENERAL_ERROR, "MonkeyMotion tool failed.", false);
                }
            }

            // 3.1) Export MM files.
            exportMMFiles(mmMappings);

            // 3.2) Export MM Manifest.
            exportMMMFile(mmMappings, cmdLine);

            // 3.3) Export animation resource.
            if (mExportResource != null) {
                exportAnimationResource();
            }

            printWarnings(aE.getWarnings());
            
            return ExitCode.SUCCESS;
        } catch (final ParseException | ParameterException ex) {
            // This happens when the user provides required options and/or invalid option values.
            return error(ExitCode.INVALID_ARGUMENTS,
                "Invalid arguments provided: " + ex.getMessage(), ex, true);
        } catch (final Exception ex) {
            // This happens when an unexpect error occurs.
            return error(ExitCode.GENERAL_ERROR, "An unknown error occurred: " + ex.getMessage(),
                ex, true);
        }
    }

    private void loadVideoContext(final CommandLine cmdLine) {
        // Load required parameters.
        if (cmdLine.hasOption(OPTION_VIDEO_SHORT)) {
            mVideoFile = new File(cmdLine.getOptionValue(OPTION_VIDEO_SHORT));
            if (cmdLine.hasOption(OPTION_ALPHA_CHANNEL_SHORT)) {
                mAlphaChannelFile = new File(cmdLine.getOptionValue(OPTION_ALPHA_CHANNEL_SHORT));
            }
            if (cmdLine.hasOption(OPTION_MANIFEST_SHORT)) {
                if (cmdLine.hasOption(OPTION_DEVICES_SHORT)) {
                    Warning w= new Warning (
                        "Both '-" + OPTION_MANIFEST_SHORT + "' and '-" + OPTION_DEVICES_SHORT
                                + "' parameters are specified, '-" + OPTION_DEVICES_SHORT
                                + "' will be ignored.");
                    warning(w);
                }
                mFromManifest = true;
                File manifestFile = new File(cmdLine.getOptionValue(OPTION_MANIFEST_SHORT));
                if (!manifestFile.getAbsoluteFile().exists()) {
                    throw new ParameterException(
                        String.format("Manifest file '%s' does not exist.",
                            manifestFile.getAbsolutePath()));
                }

                try {
                    readDevices(manifestFile);
                } catch (ManifestException e) {
                    throw new ParameterException("Invalid manifest file: " + e.getMessage());
                }
            } else {
                if (cmdLine.hasOption(OPTION_DEVICES_SHORT)) {
                    final String devicesOptionValue = cmdLine
                    .getOptionValue(OPTION_DEVICES_SHORT);
                    if (devicesOptionValue != null) {
                        mDevices = devicesOptionValue.split(":");
                    }
                } else {
                    throw new ParameterException(
                        "Please use -" + OPTION_DEVICES_SHORT + " or -" + OPTION_MANIFEST_SHORT
                        + " to provide the required device(s).");
                }
            }
        } else {
            throw new ParameterException(
                "Please use -" + OPTION_VIDEO_SHORT + " to provide the required video file.");
        }
    }
    private void readDevices(File manifestFile) throws ManifestException {
        try (InputStream manifestStream = FileUtils.openInputStream(manifestFile);) {
            DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
            // Do not resolve external entities declared in the manifest.
            docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
            Document doc = docBuilder.parse(manifestStream);
            List<String> devices = new ArrayList<String>();
            AppManifestReader reader = new AppManifestReader(manifestStream, null,
                mDeviceManager.getDevices());
            devices = reader.readDevices(doc, ManifestReader.RequireProductsToBeDefined.TRUE);
            mDevices = devices.toArray(new String[devices.size()]);
        } catch (Exception ex) {
            throw new ManifestException(ex);
        }
    }

    /**
     * Loads all device information from the given devices folder.
     */
    private void loadDeviceManager(final File devicesJsonFolder) throws ParameterException {
        try {
            mDeviceManager = Monkeybrains.loadDeviceManager(devicesJsonFolder);
        } catch (IOException | DeviceException ex) {
            throw new ParameterException("Unable to load devices: " + ex.getMessage());
        }
    }

    /**
     * Loading optional video processing parameters from command line arguments. If parameter is
     * not supplied by command line arguments, the default values are loaded.
     * @param cmdLine The command line parser that contains all command line arguments.
     */
    private void loadMonkeyMotionConfiguration(final CommandLine cmdLine) {
        mExportResource = cmdLine.getOptionValue(OPTION_EXPORT_RESOURCE_SHORT);
        if (mExportResource != null && !mExportResource.matches("([a-zA-Z_]){1}(\\w)*")) {
            throw new ParameterException("An invalid resource id '" + mExportResource +
                    "' was provided. Please use a valid Monkey C identifier.");
        }

        if (cmdLine.hasOption(OPTION_FRAME_RATE_SHORT)) {
            mFrameRate = Integer.parseInt(cmdLine.getOptionValue(OPTION_FRAME_RATE_SHORT));
        } else{
            mOverrideFrameRate = true;
        }

        if (cmdLine.hasOption(OPTION_COLOR_DEPTH_SHORT)) {
            mColorDepth = Integer.parseInt(cmdLine.getOptionValue(OPTION_COLOR_DEPTH_SHORT));
        }

        if (cmdLine.hasOption(OPTION_IMAGE_QUALITY_SHORT)) {
            mImageQuality = Integer.parseInt(cmdLine.getOptionValue(OPTION_IMAGE_QUALITY_SHORT));
        }

        if (cmdLine.hasOption(OPTION_SCALE_QUALITY_SHORT)) {
            mImageScalingQuality = Integer
                    .parseInt(cmdLine.getOptionValue(OPTION_SCALE_QUALITY_SHORT));
        }

        if (cmdLine.hasOption(OPTION_COMPRESSION_SHORT)) {
            mCompressionLevel = Integer.parseInt(cmdLine.getOptionValue(OPTION_COMPRESSION_SHORT));
            mPassedInCompressionLevel = mCompressionLevel;
        }

        if (cmdLine.hasOption(OPTION_OUTPUT_PATH_SHORT)) {
            mOutputFilePath = new File(cmdLine.getOptionValue(OPTION_OUTPUT_PATH_SHORT));
        } else {
            mOutputFilePath = mVideoFile.getAbsoluteFile().getParentFile();
        }

        String videoFileName = mVideoFile.getName();
        int extensionIndex = videoFileName.lastIndexOf(".");
        mOutputFileName = extensionIndex < 0 ? videoFileName
                : videoFileName.substring(0, extensionIndex);

        mResolution = cmdLine.getOptionValue(OPTION_RESOLUTION_SHORT);
        mPrintBuildWarnings = cmdLine.hasOption(OPTION_WARNINGS_SHORT);
    }

    private void printHelpMessage() {
        final StringWriter stw = new StringWriter();
        final PrintWriter pw = new PrintWriter(stw);
        final HelpFormatter help = new HelpFormatter();

        help.printUsage(pw, 80, APP_NAME, OPTIONS);

        String usage = stw.toString();
        usage = usage.substring(7);

        String header = null;
        String footer = null;
        int leftPad = 0;
        int descPad = 0;
        boolean autoUsage = false;

        PrintWriter out = new PrintWriter(mOutStream);

        help.printHelp(out, 80, usage, header, OPTIONS, leftPad, descPad, footer, autoUsage);
        out.flush();
    }

    /**
     * Records a warning unless it has already been recorded.
     * @param warning the warning
     */
    private void warning(final Warning warning) {
        /* check if the warning has already been reported */
        if (!mWarnings.contains(warning)) {
            mWarnings.add(warning);
        }
    }

    /**
     * Routine to handle errors. Prints the error, and optionally its cause
     * and the usage, to the error stream.
     * @param message the error message
     */
    private ExitCode error(final ExitCode exitCode, String message, final Throwable cause,
        final boolean printUsage) {
        if (message == null) {
            return exitCode;
        }
        if (!message.startsWith("ERROR: ")) {
            message = "ERROR: " + message;
        }
        mErrorStream.println(message);

        if (cause != null) {
            cause.printStackTrace(mErrorStream);
        }

        if (printUsage) {
            printHelpMessage();
        }
        return exitCode;
    }

    private ExitCode error(final ExitCode exitCode, final String message,
        final boolean printUsage) {
        return error(exitCode, message, null, printUsage);
    }

    private void correctUsageError(final String message) {
        error(ExitCode.GENERAL_ERROR, message, null, false);
    }

    private void printErrors(final List<Error> errors) {
        for (final Error error : errors) {
            correctUsageError(error.getMessage());
        }
    }

    private void printWarnings(final List<Warning> warnings) {
        if (mPrintBuildWarnings) {
            mWarnings.addAll(warnings);

            for (final Warning warning : mWarnings) {
                String message = warning.getMessage();
                if (message == null) {
                    // should never hit this
                    continue;
                }
                if (!message.startsWith("WARNING: ")) {
                    message = "WARNING: " + message;
                }
                mErrorStream.println(message);
            }
        }
    }

    /**
     * Returns whether a Device supports Animations.
     * @param aDevice The Device being considered.
     * @param partNumber The partNumber of the Device.
     * @return whether a device supports Animations
     */
    private boolean hasAnimationSupport(final Device aDevice, final String partNumber) {
            if (aDevice.getBitsPerPixel() == 1) {
                if (aDevice.getPartNumbers().containsKey("006-B4201-00")) {
                    return true;
                }
                return false;
            }
            return aDevice.getConnectIQVersion(partNumber).hasAnimationSupport();
    }

    private Map<DeviceResolution, ResolutionContext> buildMMMappings() {
        // mDevices is constructed by parsing Manifest or passed with -d option.
        // Device ids may or may not include orientations.

        final Map<DeviceResolution, ResolutionContext> mappings = new TreeMap<>(new Comparator<DeviceResolution>() {
            @Override
            public int compare(DeviceResolution lhs, DeviceResolution rhs) {
                String lhsRez = lhs.getResolution().toString();
                String rhsRez = rhs.getResolution().toString();

                int res = lhsRez.compareTo(rhsRez);
                if (res == 0){
                    res = lhs.getPixelFormatInt()-rhs.getPixelFormatInt();
                }
                return res;
            }
        });

        // For each device check whether or not there is animation support
        for (final String d : mDevices) {
            boolean orientationCheck = d.endsWith(ORIENTATION_PORTRAIT) || d.endsWith(ORIENTATION_LANDSCAPE);

            int length = d.length();
            if (orientationCheck){
                length = d.lastIndexOf("-");
            }
            String deviceId = d.substring(0, length);

            final Device device = mDeviceManager.getDevice(deviceId);

            if (device == null) {
                throw new ParameterException("'" + deviceId + "' is not a valid device.");
            }

            String worldWidePartNumber = device.getWorldwidePartNumber();
            if (!hasAnimationSupport(device, worldWidePartNumber)) {
                // Devices from the manifest without support get no Map entry
                if (!mFromManifest) {
                    throw new ParameterException("Device '" + device.getId()
                        + "' does not support Animations.");
                }
            } else {
                // Find valid resolution
                // If resolution is noted on cmd arg, create Resolution with value passed by cmd
                // If resolution is not noted on cmd, find Resolution from device
                Resolution resolution = null;
                if (mResolution == null) {
                    // If not specified, get the screen resolution
                    resolution = device.getScreenResolution();
                    if (orientationCheck){
                        if (device.supportsOrientationChange()){
                            int maxDimension = resolution.getWidth();
                            int minDimension = resolution.getHeight();

                            if (maxDimension < minDimension){
                                int temp = maxDimension;
                                maxDimension = minDimension;
                                minDimension = temp;
                            }

                            if (d.endsWith(ORIENTATION_PORTRAIT)){
                                resolution = new Resolution(minDimension, maxDimension); 
                            } else{
                                resolution = new Resolution(maxDimension, minDimension);
                            }
                        } else {
                            warning(new Warning("Device '" + device.getId() + "' does not support changing orientation."));
                        }
                    }

                    // Don't save the menu bar, replace with a new Resolution
                    resolution = new Resolution(resolution.getWidth(),
                        resolution.getHeight() - device.getMenuBarHeight());
                } else {
                    // Pull resolution info
                    if (!mResolution.matches(RESOLUTION_REGEX)){
                        throw new ParameterException("'" + mResolution
                            + "'. Please use a valid resolution format (ex: 40x40).");
                    }
                    
                    String[] dimensions = mResolution.split("x");
                    resolution = new Resolution(Integer.parseInt(dimensions[0]),
                        Integer.parseInt(dimensions[1]));
                }

                final DeviceResolution dc = new DeviceResolution(resolution, device);

                // Multiple Devices map to one Resolution based on resolution, not device id
                List<String> parts = new ArrayList<String>();

                if (mappings.containsKey(dc)) {
                    // Resolution already exists, add to parts list
                    parts.addAll(mappings.get(dc).getPartNumbers());
                }
                // Add every applicable part number
                for (String partNumber : device.getPartNumbers().keySet()) {
                    if (hasAnimationSupport(device, partNumber)) {
                        parts.add(partNumber);
                    } else {
                        warning(new Warning("Part number '" + partNumber + "' for device '"
                            + device.getId()
                            + "' does not support Animations. An MM file will not be mapped to this part number."));
                    }
                }
                mappings.put(dc, new ResolutionContext(parts));
            }
        }

        return mappings;
    }

    private void exportMMFiles(final Map<DeviceResolution, ResolutionContext> mappings)
        throws IOException {
        for (final Map.Entry<DeviceResolution, ResolutionContext> entry : mappings.entrySet()) {
            byte[] encoding = entry.getValue().getEncoding();
            if (encoding != null) {
                final DeviceResolution dc = entry.getKey();
                final File outputFile = new File(mOutputFilePath.getAbsoluteFile() + File.separator
                    + mOutputFileName + "_" + dc.getResolution().toString()
                    + "_" + Integer.toString(dc.getBpp()) + "_" + dc.getPixelFormatString() + ".mm");
                if (!outputFile.exists()) {
                    if (outputFile.getParentFile() != null) {
                        outputFile.getParentFile().mkdirs();
                    }
                    outputFile.createNewFile();
                }

                // Write the encoded bytes to a file (.mm file)
                final FileOutputStream fos = new FileOutputStream(outputFile);
                fos.write(encoding);
                fos.close();
            }
        }
    }

    private void exportMMMFile(final Map<DeviceResolution, ResolutionContext> mappings,
        final CommandLine cmdLine)
        throws IOException {
        final StringBuilder content = new StringBuilder();

        content.append(
            "# This is a generated file. It is highly recommended that you DO NOT edit this file.\n\n");

        // Header comment section
        content.append("# Monkey Motion Manifest file\n");
        content.append("# Video file: " + mVideoFile.getAbsolutePath() + "\n");
        content.append("# Output File Path: " + mOutputFilePath + "\n");
        if (mExportResource != null) {
            content.append("# Animation resource id: " + mExportResource + "\n");
        }
        if (mAlphaChannelFile != null) {
            content.append("# Alpha File Channel: " + mAlphaChannelFile.getAbsolutePath() + "\n");
        }
        if (cmdLine.hasOption(OPTION_RESOLUTION_SHORT)) {
            content.append("# Resolution: " + mResolution + "\n");
        }
        if (cmdLine.hasOption(OPTION_IMAGE_QUALITY_SHORT)) {
            content.append("# Image Quality: " + mImageQuality + "\n");
        }
        if (cmdLine.hasOption(OPTION_FRAME_RATE_SHORT)) {
            content.append("# Frame Rate: " + Integer.toString(mFrameRate) + "\n");
        }
        if (cmdLine.hasOption(OPTION_COLOR_DEPTH_SHORT)) {
            content.append("# Color Depth: " + Integer.toString(mColorDepth) + "\n");
        }
        if (cmdLine.hasOption(OPTION_SCALE_QUALITY_SHORT)) {
            content.append(
                "# Image Scaling Quality: " + Integer.toString(mImageScalingQuality) + "\n");
        }
        if (cmdLine.hasOption(OPTION_COMPRESSION_SHORT)) {
            content.append(
                "# Compression Level: " + Integer.toString(mPassedInCompressionLevel) + "\n");
        }
        content.append("\n");

        // Resolution Mappings
        for (final Map.Entry<DeviceResolution, ResolutionContext> entry : mappings.entrySet()) {
            final DeviceResolution dc = entry.getKey();
            Resolution resolution = dc.getResolution();
            List<String> parts = entry.getValue().getPartNumbers();
            Collections.sort(parts);
            String resString = resolution.toString();

            content.append("# " + resString + " part number mappings\n");

            for (String p : parts) {
                content.append(p + "=" + mOutputFileName + "_" + resString
                    + "_" + Integer.toString(dc.getBpp()) + "_" + dc.getPixelFormatString()
                    + ".mm\n");
            }
        }

        final File outputFile = new File(
            mOutputFilePath.getAbsoluteFile() + File.separator + mOutputFileName + ".mmm");

        if (!outputFile.exists()) {
            if (outputFile.getParentFile() != null) {
                outputFile.getParentFile().mkdirs();
            }
            outputFile.createNewFile();
        }

        final FileWriter fw = new FileWriter(outputFile);
        fw.write(content.toString());
        fw.close();
    }

    private void exportAnimationResource()
        throws IOException, ParserConfigurationException, TransformerException,
        TransformerFactoryConfigurationError {
        final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        final DocumentBuilder builder = factory.newDocumentBuilder();

        final Document document = builder.newDocument();
        final Element parent = document.createElement("resources");

        // Build node
        final Element node = document.createElement("animation");
        node.setAttribute("id", mExportResource);
        node.setAttribute("filename", mOutputFileName + ".mmm");

        parent.appendChild(node);
        document.appendChild(parent);

        document.normalizeDocument();

        // Create transformer to transform DOM into XML file.
        final Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");

        final File outputFile = new File(
            mOutputFilePath.getAbsoluteFile() + File.separator + mOutputFileName + ".xml");

        if (!outputFile.exists()) {
            if (outputFile.getParentFile() != null) {
                outputFile.getParentFile().mkdirs();
            }
            outputFile.createNewFile();
        }

        // Print xml file.
        final FileWriter fw = new FileWriter(outputFile);
        transformer.transform(new DOMSource(document), new StreamResult(fw));
        fw.close();
    }

    private void checkArgumentValues(final CommandLine cmdLine) throws ParameterException {
        // Validate the option values.
        AnimationEncoder.validateOption("color depth", mColorDepth, MAXIMUM_COLOR_DEPTH);
        AnimationEncoder.validateOption("image quality", mImageQuality, MAXIMUM_IMAGE_QUALITY);
        AnimationEncoder.validateOption("image scaling quality", mImageScalingQuality, MAXIMUM_SCALE_QUALITY);
        AnimationEncoder.validateOption("compression level", mCompressionLevel, MAXIMUM_COMPRESSION_LEVEL);

        // The level handed to the encoder is one above the user-facing value (1-7).
        mCompressionLevel++;
    }
}
