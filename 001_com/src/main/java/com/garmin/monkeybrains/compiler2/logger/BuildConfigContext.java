/*
 * Captures the inputs of one build configuration at construction time. Device, part number,
 * type-check level, optimization settings, build flags and compiler version are copied from the
 * context, and file lists are expanded from the evaluated jungle target. The constructor also
 * records each barrel's included annotations and logs the contents of barrels that are not
 * packaged files. Getters return the stored objects directly. Project scopes are the only value
 * that can change later.
 */
package com.garmin.monkeybrains.compiler2.logger;

import com.garmin.connectiq.common.apps.AppTypeManager.AppType;
import com.garmin.connectiq.common.devices.ConnectIQVersion;
import com.garmin.connectiq.common.devices.Device;
import com.garmin.connectiq.common.jungle.JungleFile;
import com.garmin.connectiq.common.manifest.ManifestFile;
import com.garmin.connectiq.common.manifest.Permission;
import com.garmin.monkeybrains.MonkeybrainsContext;
import com.garmin.monkeybrains.compiler2.Compiler2.ApplicationScope;
import com.garmin.monkeybrains.compiler2.Compiler2.TypeCheckLevel;
import com.garmin.monkeybrains.compiler2.Compiler2Context;
import com.garmin.monkeybrains.compiler2.Optimizer.OptimizationConfiguration;
import com.garmin.monkeybrains.compiler2.project.BarrelProject;
import com.garmin.monkeybrains.jungle.JungleManager;
import com.garmin.monkeybrains.jungle.Qualifier;
import com.garmin.monkeybrains.jungle.Qualifier.QualifierProperty;
import com.garmin.monkeybrains.jungle.Qualifier.QualifierPropertyList;
import com.garmin.monkeybrains.jungle.StringValue;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds the input values of a build configuration
 */
public class BuildConfigContext {
    private final Device mDevice;
    private final String mPartNumber;
    private final AppType mAppType;
    private final List<Permission> mPermissions;
    private final TypeCheckLevel mTypeCheckLevel;
    private final OptimizationConfiguration mOptimizationConfig;
    private final boolean mReleaseBuild;
    private final boolean mTestsBuild;
    private final List<File> mSourceFiles;
    /**
     * Holds resource paths, then personality paths, then every language-specific resource path of
     * the target.
     */
    private final List<File> mResourceFiles;
    private final List<File> mBarrelFiles;
    private final List<String> mExcludedAnnotations;
    /**
     * Keyed by barrel namespace; once a namespace has an entry, later barrels with the same
     * namespace do not replace it.
     */
    private final Map<String, HashSet<StringValue>> mBarrelIncludedAnnotations;
    private final ManifestFile mManifestFile;
    private final JungleManager mJungleManager;
    private final String mProjectDir;
    /**
     * Absolute path of the manifest, or null when the jungle manager reports none.
     */
    private final String mManifestPath;
    private final ConnectIQVersion mCompilerVersion;
    /**
     * Starts as an empty set and is replaced wholesale by `setProjectScopes`.
     */
    private Set<ApplicationScope> mProjectScopes;

    public BuildConfigContext(MonkeybrainsContext context,
                              AppType appType,
                              List<Permission> permissions,
                              Qualifier evaluatedTarget,
                              Map<BarrelProject, Qualifier> barrelProjects,
                              ManifestFile manifestFile,
                              Compiler2Context compilerContext) {
        mDevice = context.getDevice();
        mPartNumber = context.getPartNumber();
        mAppType = appType;
        mPermissions = permissions;
        mTypeCheckLevel = context.getTypeCheckLevel();
        mOptimizationConfig = context.getOptimizationConfig();
        mReleaseBuild = context.releaseBuild();
        mTestsBuild = context.testsBuild();
        mJungleManager = context.getJungleManager();
        // Depends on `mJungleManager` being assigned on the line above; a null manager from the
        // context would throw here.
        mProjectDir = mJungleManager.getProjectPath();
        mManifestFile = manifestFile;
        mCompilerVersion = context.getCompilerVersion();

        File manifest = mJungleManager.getManifestFile();
        if (manifest != null) {
            mManifestPath = manifest.getAbsolutePath();
        } else {
            mManifestPath = null;
        }

        // The collections are always created, so with a null target every getter returns an empty
        // list or map rather than null.
        mProjectScopes = new HashSet<>();
        mSourceFiles = new ArrayList<>();
        mResourceFiles = new ArrayList<>();
        mBarrelFiles = new ArrayList<>();
        mExcludedAnnotations = new ArrayList<>();
        mBarrelIncludedAnnotations = new HashMap<>();
        // A null target skips all file collection and barrel logging, and `barrelProjects` is not
        // read at all in that case.
        if (evaluatedTarget != null) {
            for (StringValue sv : evaluatedTarget.getSourcePath()) {
                // Each path string is wrapped as given, without resolving or checking that the
                // file exists.
                File file = new File(sv.toString());
                mSourceFiles.add(file);
            }
            for (StringValue sv : evaluatedTarget.getResourcePath()) {
                File file = new File(sv.toString());
                mResourceFiles.add(file);
            }
            for (StringValue sv : evaluatedTarget.getPersonalityPath()) {
                File file = new File(sv.toString());
                mResourceFiles.add(file);
            }
            // Resource lists of all languages are flattened together, and the language key is
            // discarded.
            for (Map.Entry<String, QualifierPropertyList> entry : evaluatedTarget.getLanguageResourcesProperties().entrySet()) {
                for (StringValue rf : entry.getValue().getPropertyList()) {
                    File file = new File(rf.toString());
                    mResourceFiles.add(file);
                }
            }
            for (StringValue sv : evaluatedTarget.getBarrelPath()) {
                File file = new File(sv.toString());
                mBarrelFiles.add(file);
            }

            for (StringValue sv : evaluatedTarget.getExcludeAnnotations()) {
                mExcludedAnnotations.add(sv.toString());
            }

            // extract the barrel included annotations and log the contents of source barrels
            for (Map.Entry<BarrelProject, Qualifier> p : barrelProjects.entrySet()) {
                Qualifier target = p.getValue();
                // A barrel whose target is null gets neither annotations nor logging.
                if (target != null) {
                    BarrelProject barrel = p.getKey();
                    String barrelNamespace = barrel.getBarrelNamespace();
                    // Annotations are looked up by barrel namespace in the app's own evaluated
                    // target, not in the barrel's target.
                    QualifierProperty property = evaluatedTarget.getBarrelAnnotationsProperties().get(barrelNamespace);
                    if (property != null) {
                        HashSet<StringValue> barrelAnnotations = property.getPropertySet();
                        // A missing annotations property records nothing for that namespace. When
                        // two barrels share a namespace, the map's iteration order decides which
                        // set is kept.
                        mBarrelIncludedAnnotations.putIfAbsent(barrelNamespace, barrelAnnotations);
                    }

                    // Only barrels that are not packaged files are logged. Their files come from
                    // the barrel's own target, cover source, resource, personality and language
                    // paths, and are logged but never added to `mBarrelFiles`.
                    if (!barrel.isBarrelFile()) {
                        List<File> barrelFiles = new ArrayList<>();
                        for (StringValue sv : target.getSourcePath()) {
                            File file = new File(sv.toString());
                            barrelFiles.add(file);
                        }
                        for (StringValue sv : target.getResourcePath()) {
                            File file = new File(sv.toString());
                            barrelFiles.add(file);
                        }
                        for (StringValue sv : target.getPersonalityPath()) {
                            File file = new File(sv.toString());
                            barrelFiles.add(file);
                        }
                        for (Map.Entry<String, QualifierPropertyList> entry : target.getLanguageResourcesProperties().entrySet()) {
                            for (StringValue rf : entry.getValue().getPropertyList()) {
                                File file = new File(rf.toString());
                                barrelFiles.add(file);
                            }
                        }
                        compilerContext.logBarrelContents(barrelNamespace, barrelFiles);
                    }
                }
            }
        }
    }

    public Device getDevice() {
        return mDevice;
    }

    public String getPartNumber() {
        return mPartNumber;
    }

    public AppType getAppType() {
        return mAppType;
    }

    public List<Permission> getPermissions() {
        return mPermissions;
    }

    public TypeCheckLevel getTypeCheckLevel() {
        return mTypeCheckLevel;
    }

    public OptimizationConfiguration getOptimizationConfiguration() {
        return mOptimizationConfig;
    }

    public boolean releaseBuild() {
        return mReleaseBuild;
    }

    public boolean testsBuild() {
        return mTestsBuild;
    }

    public String getProjectPath() {
        return mProjectDir;
    }

    public ManifestFile getManifestFile() {
        return mManifestFile;
    }

    public String getManifestPath() {
        return mManifestPath;
    }

    public ConnectIQVersion getCompilerVersion() {
        return mCompilerVersion;
    }

    /**
     * Asks the jungle manager to combine the jungle files on every call; nothing is cached here.
     */
    public JungleFile getJungleFile() throws IOException {
        return mJungleManager.combineJungleFiles();
    }

    public List<File> getJungleFiles() throws IOException {
        return mJungleManager.getJungleFiles();
    }

    public List<File> getSourceFiles() {
        return mSourceFiles;
    }

    public List<File> getResourceFiles() {
        return mResourceFiles;
    }

    public List<File> getBarrelFiles() {
        return mBarrelFiles;
    }

    public List<String> getExcludedAnnotations() {
        return mExcludedAnnotations;
    }

    public Map<String, HashSet<StringValue>> getBarrelIncludedAnnotations() {
        return mBarrelIncludedAnnotations;
    }

    public Set<ApplicationScope> getProjectScopes() {
        return mProjectScopes;
    }

    /**
     * Stores the given set itself, so later changes to it are visible through `getProjectScopes`.
     */
    public void setProjectScopes(Set<ApplicationScope> scopes) {
        mProjectScopes = scopes;
    }
 }
