package com.garmin.monkeybrains.compiler2.project;

import com.garmin.connectiq.common.manifest.AppManifestFile;
import com.garmin.connectiq.common.manifest.BarrelInfo;
import com.garmin.connectiq.common.manifest.BarrelManifestFile;
import com.garmin.connectiq.common.manifest.BarrelVersion;
import com.garmin.connectiq.common.manifest.ManifestException;
import com.garmin.connectiq.common.manifest.PermissionManager;
import com.garmin.monkeybrains.Monkeybrains;
import com.garmin.monkeybrains.compiler2.Compiler2;
import com.garmin.monkeybrains.compiler2.CompilerContext;
import com.garmin.monkeybrains.compiler2.errors.Warning;
import com.garmin.monkeybrains.compiler2.packager.PackageException;
import com.garmin.monkeybrains.compiler2.packager.ZipPackager;
import com.garmin.monkeybrains.devices.DeviceManager;
import com.garmin.monkeybrains.jungle.GroupValue;
import com.garmin.monkeybrains.jungle.JungleManager;
import com.garmin.monkeybrains.jungle.StringValue;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;

/**
 * Parses each listed barrel's jungle and manifest, then keeps only the barrels that satisfy a
 * dependency from the app manifest or from another listed barrel's manifest.
 */
public class BarrelExtractor {

    private static final String FILENAME_JUNGLE = "barrel.jungle";
    private static final String FOLDER_CONTENT = "content";

    private final AppManifestFile mAppManifestFile;
    private final CompilerContext mCompilerContext;
    private final DeviceManager mDeviceManager;
    private final PermissionManager mPermissionManager;

    /**
     * Tracks one expected dependency: whether a listed barrel satisfied it, and which barrel
     * introduced it. The dependent is null for entries taken straight from the app manifest.
     */
    private static class BarrelResolutionContext {

        private final String mDependent;
        private boolean mResolved;

        public BarrelResolutionContext() {
            this(null);
        }

        public BarrelResolutionContext(String dependent) {
            mDependent = dependent;
            mResolved = false;
        }

        public void setResolved() {
            mResolved = true;
        }

        public boolean getResolved() {
            return mResolved;
        }

        public String getDependent() {
            return mDependent;
        }
    }

    /**
     * Constructor
     * @param manifestFile - app manifest
     * @param context CompilerContext
     * @param deviceManager - manages all devices
     * @param permissionManager - manages all permissions
     */
    public BarrelExtractor(AppManifestFile manifestFile, CompilerContext context, DeviceManager deviceManager,
            PermissionManager permissionManager) {
        mAppManifestFile = manifestFile;
        mCompilerContext = context;
        mDeviceManager = deviceManager;
        mPermissionManager = permissionManager;
    }

    /**
     * Extract the Monkey Barrels from the provided absolute paths. The application manifest is
     * used to ensure that all Monkey Barrel dependencies have been included in this list.
     *
     * @param barrelPaths List of Monkey Barrel absolute paths (or etched barrels)
     * @return List of extracted barrel projects
     * @throws ManifestException
     */
    public List<BarrelProject> extractBarrels(List<StringValue> barrelPaths)
            throws ManifestException, PackageException {
        return extractBarrels(barrelPaths, null);
    }

    /**
     * Extract the Monkey Barrels from the provided absolute paths. The application manifest is
     * used to ensure that all Monkey Barrel dependencies have been included in this list.
     *
     * @param barrelPaths List of Monkey Barrel absolute paths (or etched barrels)
     * @param defaultJungle A jungle file to use as a default (i.e. PRG jungle file)
     * @return List of extracted barrel projects
     * @throws ManifestException
     */
    public List<BarrelProject> extractBarrels(List<StringValue> barrelPaths, File defaultJungle)
            throws ManifestException, PackageException {
        List<BarrelProject> barrelProjects = new ArrayList<BarrelProject>();
        HashMap<BarrelInfo, BarrelProject> tempBarrelProjects = new HashMap<BarrelInfo, BarrelProject>();

        // Collect all of the barrels dependencies listed in the application's manifest file.
        List<BarrelInfo> dependencies = mAppManifestFile.getBarrelDependencies();
        // Keyed by BarrelInfo, so exact matching depends on BarrelInfo's equals and hashCode.
        HashMap<BarrelInfo, BarrelResolutionContext> appManifestBarrels = new HashMap<BarrelInfo, BarrelResolutionContext>();
        if (dependencies != null) {
            for (BarrelInfo b : dependencies) {
                appManifestBarrels.put(b, new BarrelResolutionContext());
            }
        }

        // Extract jungle files from barrels so that we can parse their manifest files
        HashMap<String, ArrayList<File>> barrelJungles = extractBarrelJungles(barrelPaths);

        // Parse each barrels manifest file so that we can collect their information. This process
        // also detects any invalid entries and reports them.
        JungleManager barrelJungleManager = null;
        // Iterates a HashMap, so barrels are processed, and the result is ordered, in an
        // unspecified order rather than the order they were listed. The jungle manager is rebuilt
        // for each barrel.
        for (Map.Entry<String, ArrayList<File>> jungles : barrelJungles.entrySet()) {
            List<File> barrelContents = new ArrayList<File>();

            // Barrel files can be listed as .barrel or .jungle files
            String barrelPath = jungles.getKey();
            String barrelName = barrelPath;
            // A .barrel key is the archive path, and the archive itself is logged as the barrel's
            // content. For a jungle listing, the manifest and jungle files are logged instead.
            boolean isBarrelFile = barrelName.endsWith(".barrel");
            if (isBarrelFile) {
                // Get the actual file name for .barrel listings
                File barrelFile = new File(barrelName);
                barrelContents.add(barrelFile);
                barrelName = barrelFile.getName();
            }

            String errorMessage = "Error occurred while processing Monkey Barrel jungle file "
                    + "extracted from '%s': '%s'";
            // With a default jungle the barrel is parsed as a PRG build. The stream is closed as
            // soon as the manager is built.
            if (defaultJungle != null) {
                try (FileInputStream defaultJungleStream = FileUtils.openInputStream(defaultJungle)) {
                    barrelJungleManager = new JungleManager(mDeviceManager, jungles.getValue(), defaultJungleStream,
                            Compiler2.BuildType.PRG);
                } catch (IOException ex) {
                    String message = String.format(errorMessage, barrelName, ex.getMessage());
                    mCompilerContext.addError(message);
                    // An unreadable jungle records an error and skips only this barrel. Its own
                    // dependencies are then never collected, and any dependency on it fails later
                    // with a ManifestException.
                    continue;
                }
            } else {
                try {
                    barrelJungleManager = new JungleManager(mDeviceManager, jungles.getValue());
                } catch (IOException ex) {
                    String message = String.format(errorMessage, barrelName, ex.getMessage());
                    mCompilerContext.addError(message);
                    continue;
                }
            }

            // The jungle's warnings and errors are copied before throwing so the cause stays
            // visible. Unlike the IOException case, this aborts the whole extraction.
            if (barrelJungleManager.getManifestFile() == null) {
                for (Warning w : barrelJungleManager.getWarnings()) {
                    mCompilerContext.addWarning(w);
                }
                for (com.garmin.monkeybrains.compiler2.errors.Error e : barrelJungleManager
                        .getErrors()) {
                    mCompilerContext.addError(e);
                }
                String message = String
                        .format("The Monkey Barrel manifest could not be extracted from '%s'. The "
                                + "manifest must be defined using 'project.manifest' within the "
                                + "barrel's jungle file.", barrelName);
                throw new PackageException(message);
            }

            File manifestFile = barrelJungleManager.getManifestFile();
            if (!isBarrelFile) {
                barrelContents.add(manifestFile);
                barrelContents.addAll(jungles.getValue());
            }

            BarrelManifestFile barrelManifestFile = readBarrelManifestFile(manifestFile);
            BarrelProject barrelProject = new BarrelProject(barrelManifestFile, barrelJungleManager,
                    barrelPath, isBarrelFile);

            // Extract barrel information
            String barrelNamespace = barrelManifestFile.getModule().getName();
            // Two barrels with the same namespace and version share one key, so the one processed
            // later replaces the earlier in tempBarrelProjects.
            BarrelInfo barrelInfo = new BarrelInfo(barrelNamespace, new BarrelVersion(
                    barrelManifestFile.getVersion().toString()));

            // Log barrel contents
            mCompilerContext.logBarrelContents(barrelNamespace, barrelContents);

            // Store the barrel in a temporary list until we have checked that the target
            // application's manifest depends on it.
            tempBarrelProjects.put(barrelInfo, barrelProject);

            // Collect any barrel dependencies listed in the barrel's manifest that haven't yet
            // been seen.
            if (barrelManifestFile.getBarrelDependencies() != null) {
                for (BarrelInfo d : barrelManifestFile.getBarrelDependencies()) {
                    // A barrel's dependencies are added only if not already expected. An app
                    // manifest entry keeps its null dependent, and the first barrel to name a
                    // dependency is the one reported. Because these entries join the same map, a
                    // barrel matching one of them counts as resolved and is returned even if the
                    // app manifest never names it.
                    if (!appManifestBarrels.containsKey(d)) {
                        appManifestBarrels.put(
                                d,
                                new BarrelResolutionContext(barrelManifestFile.getModule()
                                        .getName()));
                    }
                }
            }
        }

        // Check the application manifest's barrel dependencies against the provided barrels and
        // resolve as many dependencies as possible. If a barrel's manifest information does not
        // match exactly with an entry in the manifest, then we know that it was either over
        // specified or not a listed dependency at all.
        // 1) Iterate through each provided barrel and check if it matches a manifest entry.
        //    1a) If the barrel matches a manifest dependency then it is valid and we can mark
        //        the dependency as resolved.
        //    1b) If the barrel does not exactly match the manifest entry, then we check if it's
        //        a valid version. If it does not match any range then it is not included in the
        //        final application build. Store the barrel info for future use in a warning.
        //    1c) Lastly, it is possible that there are multiple valid barrels for a single
        //        dependency (e.g. we might have two ranges for the same dependency).
        // 2) Iterate through the list of resolved dependencies and confirm that they all count
        //    as valid. If they are not all within a range, or fail to exist, throw an error.
        // 3) Report barrels that don't match dependencies as warnings.

        // 1) Barrels that do not have a dependency and did not resolve to a dependency. Hash set
        //    to avoid duplicates in output
        HashSet<String> noDependencyBarrels = new HashSet<String>();
        for (Map.Entry<BarrelInfo, BarrelProject> e : tempBarrelProjects.entrySet()) {
            BarrelInfo info = e.getKey();
            if (appManifestBarrels.containsKey(info)) {
                // 1a) This entry is an exact match to an expected dependency
                BarrelResolutionContext ctx = appManifestBarrels.get(info);
                ctx.setResolved();
                barrelProjects.add(e.getValue());
            } else {
                // 1b) Check if the barrel information satisfies any dependencies in the manifest
                boolean isResolved = false;
                // There is no break here. Every manifest entry that this barrel satisfies is
                // marked resolved.
                for (Map.Entry<BarrelInfo, BarrelResolutionContext> appManifestEntry : appManifestBarrels
                        .entrySet()) {
                    BarrelInfo manifestEntryInfo = appManifestEntry.getKey();
                    if (manifestEntryInfo.isSatisfiedBy(info)) {
                        appManifestEntry.getValue().setResolved();
                        if (!isResolved) {
                            barrelProjects.add(e.getValue());
                        }
                        isResolved = true;
                    }
                }

                // Store the information for a warning at the end
                if (!isResolved) {
                    // Warnings are collected by name, so several unmatched versions of one barrel
                    // produce a single warning.
                    noDependencyBarrels.add(info.getName());
                }
            }
        }

        // 2) check if all barrel dependencies could be resolved against the provided barrels.
        for (Map.Entry<BarrelInfo, BarrelResolutionContext> e : appManifestBarrels.entrySet()) {
            BarrelResolutionContext ctx = e.getValue();
            if (!ctx.getResolved()) {
                BarrelInfo info = e.getKey();
                String dependent = ctx.getDependent();
                // A null dependent means a direct app dependency, so the message drops the
                // indirect clause.
                String indirectMessage = dependent == null ? "" : String
                        .format(", which is indirectly depended upon by barrel '%s',", dependent);
                String message = String
                        .format("The Monkey Barrel dependency '%s' (version %s)%s could not be "
                                + "resolved. Please make sure the barrel path was linked to within "
                                + "the main application's jungle file.", info.getName(), info
                                .getVersion().toString(), indirectMessage);
                throw new ManifestException(message);
            }
        }

        // 3) Report un-resolved barrels as warnings
        for (String name : noDependencyBarrels) {
            String message = String
                    .format("'%s' was not defined as a Monkey Barrel dependency within the "
                            + "application's manifest file. It will not be included in the project "
                            + "build.", name);
            mCompilerContext.addWarning(message);

        }

        return barrelProjects;
    }

    /**
     * Takes a list of .barrel/.jungle files and returns a map of the barrel
     * file and their corresponding jungle file (or list of jungle files if an etched barrel)
     * @param barrelPaths - list of the barrels/barrel projects
     * @return map of the barrel name/path and the corresponding jungle file (is an array list
     * because there could be more than one jungle in an etched barrel)
     * @throws PackageException if any barrels are unable to be processed
     */
    private HashMap<String, ArrayList<File>> extractBarrelJungles(List<StringValue> barrelPaths)
            throws PackageException {

        // Keys are the group's string form for etched barrels, the absolute path for archives, and
        // the path as given for .jungle entries. A repeated key replaces the earlier entry.
        HashMap<String, ArrayList<File>> barrelJungles = new HashMap<String, ArrayList<File>>();

        for (StringValue barrelPath : barrelPaths) {
            ArrayList<File> jungles = new ArrayList<File>();
            String barrelStr = barrelPath.toString();
            // An etched barrel is a group whose members are already jungle files, so nothing is
            // unpacked.
            if (barrelPath instanceof GroupValue) {
                for (StringValue sv : ((GroupValue) barrelPath).getGroupValues()) {
                    jungles.add(new File(sv.toString()));
                }
            } else if (!barrelPath.toString().endsWith(".jungle")) {
                Path tempProject = null;
                File barrelContent = null;
                File barrelDir = new File(barrelStr);
                String barrelName = barrelDir.getName();
                try {
                    // The temp directory is not removed here, because the jungle file returned
                    // from this method lives inside it.
                    tempProject = Files.createTempDirectory(barrelName);
                    File tempProjectFile = tempProject.toFile();
                    ZipPackager.unpackageProject(barrelDir, tempProjectFile);
                    Monkeybrains.recursiveDeleteOnExit(tempProjectFile);
                } catch (IOException ex) {
                    String message = String.format(
                            "Failed to extract the Monkey Barrel from '%s': %s", barrelName,
                            ex.getMessage());
                    throw new PackageException(message);
                }

                if (!tempProject.toFile().isDirectory()) {
                    String message = String.format("'%s' is not a valid Monkey Barrel.", barrelName);
                    throw new PackageException(message);
                }
                // Only the top level of the unpacked archive is searched. The loop stops once both
                // barrel.jungle and the content folder are found.
                File[] fileList = tempProject.toFile().listFiles();
                for (File f : fileList) {
                    if (f.getName().equals(FILENAME_JUNGLE)) {
                        jungles.add(f);
                    }
                    if (f.getName().equals(FOLDER_CONTENT)) {
                        barrelContent = f;
                    }

                    if (!jungles.isEmpty() && barrelContent != null) {
                        break;
                    }
                }
                if (jungles.isEmpty()) {
                    String message = String.format(
                            "The Monkey Barrel jungle file could not be extracted from '%s'.",
                            barrelName);
                    throw new PackageException(message);
                }
                // The content folder is only required to exist. It is not returned.
                if (barrelContent == null) {
                    String message = String.format(
                            "The Monkey Barrel content folder could not be extracted from '%s'.",
                            barrelName);
                    throw new PackageException(message);
                }
                // The map key becomes the absolute archive path, which extractBarrels passes on as
                // the barrel path.
                barrelStr = barrelDir.getAbsolutePath();
            } else {
                jungles.add(new File(barrelStr));
            }
            barrelJungles.put(barrelStr, jungles);
        }
        return barrelJungles;
    }

    /**
     * The barrel manifest is read against the app's permissions and supported languages.
     */
    private BarrelManifestFile readBarrelManifestFile(File manifestFile) throws ManifestException {
        ProjectManifestReader manifestReader = new ProjectManifestReader(mCompilerContext,
                mDeviceManager, mPermissionManager);
        return manifestReader.readBarrelManifestFile(manifestFile,
                mAppManifestFile.getPermissions(mPermissionManager),
                mAppManifestFile.getSupportedLanguages());
    }
}
