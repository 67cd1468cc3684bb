package com.garmin.monkeybrains.languageserver.workspace;

import com.garmin.connectiq.common.apps.AppTypeManager;
import com.garmin.connectiq.common.devices.Device;
import com.garmin.connectiq.common.manifest.ManifestFile;
import com.garmin.connectiq.common.manifest.Permission;
import com.garmin.monkeybrains.asm.EntryPoint;
import com.garmin.monkeybrains.compiler2.Compiler2;
import com.garmin.monkeybrains.compiler2.Compiler2Context;
import com.garmin.monkeybrains.compiler2.Logger;
import com.garmin.monkeybrains.compiler2.SyntaxAnalyzer;
import com.garmin.monkeybrains.compiler2.ir.namespace.Namespace;
import com.garmin.monkeybrains.compiler2.ir.namespace.NamespaceId;
import com.garmin.monkeybrains.compiler2.ir.namespace.Valuedef;
import com.garmin.monkeybrains.compiler2.ir.visitors.NamespaceBuilder;
import com.garmin.monkeybrains.compiler2.project.BarrelProject;
import com.garmin.monkeybrains.compiler2.project.ResourceGenerator;
import com.garmin.monkeybrains.jungle.JungleManager;
import com.garmin.monkeybrains.jungle.Qualifier;
import com.garmin.monkeybrains.jungle.StringValue;
import com.garmin.monkeybrains.languageserver.completion.SignatureHelpBuilder;
import com.garmin.monkeybrains.languageserver.diagnostics.DiagnosticsCache;
import com.garmin.monkeybrains.languageserver.project.FileManager;
import com.garmin.monkeybrains.languageserver.project.Location;
import com.garmin.monkeybrains.languageserver.project.MonkeyCFileContext;
import com.garmin.monkeybrains.languageserver.project.MssFileContext;
import com.garmin.monkeybrains.resourcecompiler.Resource;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.lsp4j.Diagnostic;

/** Data structure representing all information for a workspace */
public class WorkspaceContext {
  /**
   * Created once and kept for the life of the workspace. Nothing here ever replaces it.
   */
  private final DiagnosticsCache mDiagnosticsCache;

  /** Workspace root */
  private final File mRootFolder;

  /** bin folder inside of workspace */
  private final File mOutputFolder;

  /** List of jungles files specified by the user ordered by index */
  private final List<File> mJunglesSetting;

  /** Type check level explicitly specified by the user */
  private String mTypeCheckSetting;

  /** Name of the target device explicitly specified by the user */
  private String mDeviceSetting;

  /** Logging level explicitly specified by the user */
  private String mDebugLogSetting;

  /** Jungle manager holding all jungles in the project */
  private JungleManager mJungleManager;

  /** Target device manifest file specified by the jungles file */
  private ManifestFile mManifestFile;

  /** Target device specified by the jungles file or explicitly by the user */
  private Device mDevice;

  /** Type check level to use for building the workspace */
  private Compiler2.TypeCheckLevel mTypeCheckLevel;

  /** Verbosity log level to use for building the workspace */
  private Logger.VerbosityLevel mDebugLogLevel;

  /** Flag set true after the project has been initialized */
  private boolean mIsWorkspaceOpened;

  /** The qualifiers for the evaluated target device. */
  private Qualifier mEvaluatedDevice;

  /** The qualifiers for each of the barrel projects. */
  private Map<BarrelProject, Qualifier> mEvaluatedBarrelProjects;

  /** Application type for the most recent build */
  private AppTypeManager.AppType mAppType;

  /** Permissions list for the most recent build */
  private List<Permission> mPermissions;

  /** Background support for most recent build */
  private boolean mBackgroundSupported;

  /** Disable application scope data for most recent build */
  private List<Compiler2.ApplicationScope> mDisabledAppScopes;

  /** Entry point for the most recent build */
  private EntryPoint mEntryPoint;

  /** List of resources for the most recent build. */
  private List<Resource> mResources;

  /** Resource generator for the most recent build */
  private ResourceGenerator mResourceGenerator;

  /** Set of all .mc/Rez.mcgen/Globals.mcgen files used in the project */
  private Set<SyntaxAnalyzer.IrFileContext> mWorkspaceIrFiles;

  /** Set of all .mc files used in the project */
  private Set<File> mWorkspaceSourceFiles;

  /** Set of all Rez.mcgen/Globals.mcgen files used in the project */
  private Set<File> mWorkspaceBarrelGenFiles;

  /** Set of files that were in the workspace before, but have been removed */
  private Set<File> mWorkspaceRemovedFiles;

  /** Set of all .mss files used in the project */
  private Set<File> mWorkspaceMssFiles;

  /** Rez.mcgen file in the workspace */
  private File mWorkspaceRezMcgenFile;

  /** Overall namespace structure of the project */
  private Namespace mNamespace;

  /** Class used to populate the namespace */
  private NamespaceBuilder mNamespaceBuilder;

  /** Cache of last .mc file that was built using partial compilation, or null */
  private File mPartialBuildFileCache;

  /**
   * Last signature help shown, or null until setLastSignatureHelp is called.
   */
  private SignatureHelpBuilder.SignatureContext mLastSignatureContext;

  public WorkspaceContext(final File rootFolder, final List<File> junglesSetting, final String deviceSetting, final String typeCheckSetting, final String debugLogSetting) {
    mRootFolder = rootFolder;
    mDeviceSetting = deviceSetting;
    mTypeCheckSetting = typeCheckSetting;
    mDebugLogSetting = debugLogSetting;
    // Holds its own copy of the list, so later edits to the caller's list do not affect the
    // workspace. A null list gives an empty setting.
    mJunglesSetting = new ArrayList<>();
    if (junglesSetting != null) {
      for (File f : junglesSetting) {
        mJunglesSetting.add(f);
      }
    }
    // The output folder is always root/bin. rootFolder must not be null.
    mOutputFolder = new File(rootFolder.getAbsolutePath() + File.separator + "bin");
    mDiagnosticsCache = new DiagnosticsCache();
    mWorkspaceSourceFiles = new HashSet<>();
    mWorkspaceBarrelGenFiles = new HashSet<>();
    mWorkspaceMssFiles = new HashSet<>();
    mWorkspaceIrFiles = new HashSet<>();
    mWorkspaceRezMcgenFile = null;
    mWorkspaceRemovedFiles = new HashSet<>();

    // Not opened yet
    mIsWorkspaceOpened = false;

    // Initialize compiler data to null
    mJungleManager = null;
    mManifestFile = null;
    mDevice = null;
    mTypeCheckLevel = null;
    mDebugLogLevel = null;

    // A null cache means no partial build has run yet.
    mPartialBuildFileCache = null;
    mLastSignatureContext = null;
  }

  public File getRootFolder() {
    return mRootFolder;
  }

  public File getOutputFolder() {
    return mOutputFolder;
  }

  public void setJunglesSetting(final List<File> junglesSetting) {
    // Files that leave the jungles list end up in the removed set. Example: old {a, b}, new {b, c}
    // adds a and removes b and c from the removed set.
    mWorkspaceRemovedFiles.addAll(mJunglesSetting);
    mJunglesSetting.clear();
    if (junglesSetting != null) {
      for (File f : junglesSetting) {
        mJunglesSetting.add(f);
      }
    }
    mWorkspaceRemovedFiles.removeAll(mJunglesSetting);

    // Set jungle data as stale by resetting everything linked together
    mJungleManager = null;
    mManifestFile = null;
    mDevice = null;
    mTypeCheckLevel = null;
    mDebugLogLevel = null;
  }

  public List<File> getJunglesSetting() {
    // Returns the live list. Changes made through it skip the stale marking done in
    // setJunglesSetting.
    return mJunglesSetting;
  }

  public void setDeviceSetting(final String deviceSetting) {
    mDeviceSetting = deviceSetting;
    // Cleared so the device is resolved again from the new setting.
    mDevice = null;
  }

  public String getDeviceSetting() {
    return mDeviceSetting;
  }

  public void setTypeCheckSetting(final String typeCheckSetting) {
    mTypeCheckSetting = typeCheckSetting;
    mTypeCheckLevel = null;
  }

  public String getTypeCheckSetting() {
    return mTypeCheckSetting;
  }

  public void setDebugLogSetting(final String debugLogSetting) {
    mDebugLogSetting = debugLogSetting;
    mDebugLogLevel = null;
  }

  public String getDebugLogSetting() {
    return mDebugLogSetting;
  }

  public void setJungleManager(final JungleManager jungleManager) {
    mJungleManager = jungleManager;
  }

  public JungleManager getJungleManager() {
    return mJungleManager;
  }

  public void setManifestFile(final ManifestFile manifestFile) {
    mManifestFile = manifestFile;
    // The device is resolved against the manifest, so a new manifest forces the device to be
    // resolved again.
    mDevice = null;
  }

  public ManifestFile getManifestFile() {
    return mManifestFile;
  }

  public void setDevice(final Device device) {
    mDevice = device;
  }

  public Device getDevice() {
    return mDevice;
  }

  public void setTypeCheckLevel(final Compiler2.TypeCheckLevel level) {
    mTypeCheckLevel = level;
  }

  public Compiler2.TypeCheckLevel getTypeCheckLevel() {
    return mTypeCheckLevel;
  }

  public void setDebugLogLevel(final Logger.VerbosityLevel level) {
    mDebugLogLevel = level;
  }

  public Logger.VerbosityLevel getDebugLogLevel() {
    return mDebugLogLevel;
  }

  public void setEvaluatedDevice(final Qualifier evaluatedDevice) {
    mEvaluatedDevice = evaluatedDevice;
  }

  public Qualifier getEvaluatedDevice() {
    return mEvaluatedDevice;
  }

  public void setBarrelEvaluatedProjects(final Map<BarrelProject, Qualifier> barrelEvaluatedProjects) {
    mEvaluatedBarrelProjects = barrelEvaluatedProjects;
  }

  public Map<BarrelProject, Qualifier> getBarrelEvaluatedProjects() {
    return mEvaluatedBarrelProjects;
  }

  public void setAppType(final AppTypeManager.AppType appType) {
    mAppType = appType;
  }

  public AppTypeManager.AppType getAppType() {
    return mAppType;
  }

  public void setPermissions(final List<Permission> permissions) {
    mPermissions = permissions;
  }

  public List<Permission> getPermissions() {
    return mPermissions;
  }

  public void setBackgroundSupport(final boolean backgroundSupport) {
    mBackgroundSupported = backgroundSupport;
  }

  public boolean isBackgroundSupported() {
    return mBackgroundSupported;
  }

  public void setDisabledAppScopes(final List<Compiler2.ApplicationScope> disabledAppScopes) {
    mDisabledAppScopes = disabledAppScopes;
  }

  public List<Compiler2.ApplicationScope> getDisabledAppScopes() {
    return mDisabledAppScopes;
  }

  public void setEntryPoint(final EntryPoint entryPoint) {
    mEntryPoint = entryPoint;
  }

  public EntryPoint getEntryPoint() {
    return mEntryPoint;
  }

  public void setResources(final List<Resource> resources) {
    mResources = resources;
  }

  public List<Resource> getResources() {
    return mResources;
  }

  public void setResourceGenerator(final ResourceGenerator resourceGenerator) {
    mResourceGenerator = resourceGenerator;
  }

  public ResourceGenerator getResourceGenerator() {
    return mResourceGenerator;
  }

  /**
   * Rebuilds the source and IR file sets from mEvaluatedDevice, so setEvaluatedDevice must be
   * called first or this throws. With clear false, barrel gen files from earlier builds are kept
   * and only added to.
   */
  public void setWorkspaceIrFiles(final Set<SyntaxAnalyzer.IrFileContext> workspaceIrFiles, final boolean clear) {
    // Mark the previous source files as removed; files still in the current build are unmarked below
    mWorkspaceRemovedFiles.addAll(mWorkspaceSourceFiles);

    mWorkspaceSourceFiles = new HashSet<>();
    mWorkspaceIrFiles = new HashSet<>();

    // If this is a full build, add all barrel gen files to the removed files
    if (clear) {
      mWorkspaceRemovedFiles.addAll(mWorkspaceBarrelGenFiles);
      mWorkspaceBarrelGenFiles.clear();
    }

    // Sort source path given to us by evaluated qualifiers
    final List<StringValue> sourcePaths = mEvaluatedDevice.getSourcePath();
    // Collections.sort orders the list returned by the qualifier in place, so later readers of
    // that same list see it sorted.
    Collections.sort(sourcePaths);

    for (final StringValue sv : sourcePaths) {
      final File file = new File(sv.toString());
      mWorkspaceSourceFiles.add(file);
      mWorkspaceRemovedFiles.remove(file);
    }

    // Any IR file whose source is not on the device source path is treated as a barrel gen file.
    // Its source stays in mWorkspaceIrFiles either way.
    for (final SyntaxAnalyzer.IrFileContext ctx : workspaceIrFiles) {
      final File sourceFile = ctx.getSourceFile();
      if (!mWorkspaceSourceFiles.contains(sourceFile)) {
        mWorkspaceBarrelGenFiles.add(sourceFile);
        // Matched by file name only. If several contexts are named Rez.mcgen the last one seen
        // wins, and the field is never cleared here.
        if (sourceFile.getName().equals("Rez.mcgen")) {
          mWorkspaceRezMcgenFile = sourceFile;
        }
        // A barrel gen file that is still produced must not be reported as removed, even after
        // clear put it into the removed set.
        mWorkspaceRemovedFiles.remove(sourceFile);
      }
      mWorkspaceIrFiles.add(ctx);
    }
  }

  /**
   * Replaces the whole MSS set rather than adding to it. Files dropped since the last call go to
   * the removed set. mssFiles must not be null.
   */
  public void addMssFiles(final Set<File> mssFiles) {
    // Mark the previous mss files as removed; files still in the current build are unmarked below
    mWorkspaceRemovedFiles.addAll(mWorkspaceMssFiles);

    // Save the new mss files
    mWorkspaceMssFiles.clear();
    mWorkspaceMssFiles.addAll(mssFiles);

    mWorkspaceRemovedFiles.removeAll(mWorkspaceMssFiles);
  }

  /**
   * Returns the live set, unlike getWorkspaceMssFiles, which returns a copy.
   */
  public Set<File> getMssFiles() {
    return mWorkspaceMssFiles;
  }

  /**
   * The live set. It grows across builds and is only trimmed when a file reappears.
   */
  public Set<File> getRemovedFiles() {
    return mWorkspaceRemovedFiles;
  }

  /**
   * Source plus barrel gen files, built fresh on each call. Jungles and MSS files are left out.
   */
  public Set<File> getAllWorkspaceSourceFiles() {
    final Set<File> allSourceFiles = new HashSet<>();
    allSourceFiles.addAll(mWorkspaceSourceFiles);
    allSourceFiles.addAll(mWorkspaceBarrelGenFiles);
    return allSourceFiles;
  }

  public Set<File> getWorkspaceMssFiles() {
    final Set<File> files = new HashSet<>();
    files.addAll(mWorkspaceMssFiles);
    return files;
  }

  public Set<File> getWorkspaceSourceFiles() {
    // Only files on the device source path. Barrel gen files are kept separately.
    return mWorkspaceSourceFiles;
  }

  /**
   * Every file the workspace tracks, including jungles and MSS files.
   */
  public Set<File> getAllWorkspaceFiles() {
    final Set<File> allSourceFiles = new HashSet<>();
    allSourceFiles.addAll(mWorkspaceSourceFiles);
    allSourceFiles.addAll(mWorkspaceBarrelGenFiles);
    allSourceFiles.addAll(mJunglesSetting);
    allSourceFiles.addAll(mWorkspaceMssFiles);
    return allSourceFiles;
  }

  public Set<SyntaxAnalyzer.IrFileContext> getWorkspaceIrFiles() {
    return mWorkspaceIrFiles;
  }

  public void setNamespace(final Namespace namespace) {
    mNamespace = namespace;
  }

  public Namespace getNamespace() {
    return mNamespace;
  }

  public void setNamespaceBuilder(final NamespaceBuilder namespaceBuilder) {
    mNamespaceBuilder = namespaceBuilder;
  }

  public NamespaceBuilder getNamespaceBuilder() {
    return mNamespaceBuilder;
  }

  public void setWorkspaceOpened() {
    mIsWorkspaceOpened = true;
  }

  public boolean didOpenWorkspace() {
    return mIsWorkspaceOpened;
  }

  /**
   * True only when every value derived from the settings is present. The setters for jungles,
   * device, manifest, type check and log level each null at least one of them.
   */
  public boolean didInitializeWorkspace() {
    if (mJungleManager == null) {
      return false;
    }
    if (mManifestFile == null) {
      return false;
    }
    if (mDevice == null) {
      return false;
    }
    if (mTypeCheckLevel == null) {
      return false;
    }
    if (mDebugLogLevel == null) {
      return false;
    }
    return true;
  }

  /**
   * Collects every location for every id. MSS style definitions come first, then definitions from
   * all source and barrel gen files. The same location can appear more than once.
   */
  public List<Location> getDefinitionLocation(final FileManager fileManager, final Set<NamespaceId> ids) {
    final List<Location> locations = new ArrayList<>();
    // Check for style definitions
    for (NamespaceId id : ids) {
      // Only style ids are searched in MSS files. MSS files with no context are skipped.
      if (id.startsWith(NamespaceId.REZ_STYLES)) {
        for (final File mssFile : mWorkspaceMssFiles) {
          MssFileContext mssFileContext = fileManager.getContextForMssFile(mssFile);
          if (mssFileContext != null) {
            Location location = mssFileContext.getDefinedSymbol(id);
            if (location != null) {
              locations.add(location);
            }
          }
        }

      }
    }

    // Find any monkey c references that match an id
    for (final File sourceFile : getAllWorkspaceSourceFiles()) {
      MonkeyCFileContext sourceFileCtx = fileManager.getContextForMonkeyCFile(sourceFile);
      for (final NamespaceId id : ids) {
        MonkeyCFileContext.DefinedSymbolContext ctx = sourceFileCtx.getDefinedSymbolMap().get(id);
        if (ctx != null) {
          locations.addAll(ctx.getLocations());
        }
      }
    }

    return locations;
  }

  public MonkeyCFileContext.DefinedSymbolContext getDefinition(final FileManager fileManager, final NamespaceId id) {
    // Checks the parent id, so this matches members of a Rez.Styles child. Matching ids are
    // resolved through the MSS files and Rez.mcgen, never through the other source files.
    if (id.getParent().startsWith(NamespaceId.REZ_STYLES)) {
      // Check for Rez.Style definition
      final List<Location> locations = new ArrayList<>();
      for (final File mssFile : mWorkspaceMssFiles) {
        final MssFileContext mssFileContext = fileManager.getContextForMssFile(mssFile);
        if (mssFileContext != null) {
          final Location location = mssFileContext.getDefinedSymbol(id);
          if (location != null) {
            locations.add(location);
          }
        }
      }

      // A definition is returned only if Rez.mcgen holds a value for the id. MSS locations found
      // above are dropped when it holds none.
      final MonkeyCFileContext sourceFileCtx = fileManager.getContextForMonkeyCFile(mWorkspaceRezMcgenFile);
      if (sourceFileCtx != null) {
        final Valuedef value = sourceFileCtx.getRezStyleValueForId(id);
        if (value != null) {
          final List<Location> mcGenLocations = sourceFileCtx.getReferencesForSymbol(id);
          Location mcGenLocation = null;
          // Only the first reference in Rez.mcgen is reported as its location.
          if (mcGenLocations.size() > 0) {
            mcGenLocation = mcGenLocations.get(0);
          }
          return new MonkeyCFileContext.DefinedSymbolContext(value, locations, mcGenLocation);
        }
      }

      return null;

    } else {
      // The first file that defines the id wins. The order is that of a HashSet, so it is
      // unspecified when several files define it.
      for (final File sourceFile : getAllWorkspaceSourceFiles()) {
        final MonkeyCFileContext sourceFileCtx = fileManager.getContextForMonkeyCFile(sourceFile);
        final MonkeyCFileContext.DefinedSymbolContext ctx = sourceFileCtx.getDefinedSymbolMap().get(id);
        if (ctx != null) {
          return ctx;
        }
      }
    }
    return null;
  }

  public void cacheDiagnostics(final DiagnosticsCache.DiagnosticsType type, final Compiler2Context context) {
    // Replaces the cached diagnostics of this type with the context's errors and warnings. The
    // root folder is passed along with them.
    mDiagnosticsCache.cacheDiagnostics(type, context.getErrors(), context.getWarnings(), mRootFolder);
  }

  public void cachePartialDiagnostics(final DiagnosticsCache.DiagnosticsType type, final Compiler2Context context, final File sourceFile) {
    // Limited to one source file, for partial builds.
    mDiagnosticsCache.cachePartialDiagnostics(type, context.getErrors(), context.getWarnings(), sourceFile, mRootFolder);
  }

  public void cacheDiagnostics(final Map<File, List<Diagnostic>> diagnostics) {
    mDiagnosticsCache.cacheDiagnostics(diagnostics);
  }

  public Map<File, List<Diagnostic>> getDiagnosticsCache(final DiagnosticsCache.DiagnosticsType type) {
    return mDiagnosticsCache.getDiagnosticsCache(type);
  }

  public boolean hasErrors(final File file) {
    return mDiagnosticsCache.hasErrors(file);
  }

  public boolean hasErrors() {
    return mDiagnosticsCache.hasErrors();
  }

  /** Stores the cached file for a partial build */
  public void cachePartialBuildFile(final File file) {
    mPartialBuildFileCache = file;
  }

  public void clearPartialBuildFileCache() {
    mPartialBuildFileCache = null;
  }

  /** Retrieves the last partial build file, or null if none exists. */
  public File getPartialBuildFileCache() {
    return mPartialBuildFileCache;
  }

  public SignatureHelpBuilder.SignatureContext getLastSignatureContext() {
    return mLastSignatureContext;
  }

  public void setLastSignatureHelp(final SignatureHelpBuilder.SignatureContext sigContext) {
    mLastSignatureContext = sigContext;
  }
}
