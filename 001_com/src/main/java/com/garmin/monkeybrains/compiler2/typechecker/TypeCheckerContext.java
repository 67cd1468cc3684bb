/*
 * Holds the state one type-checking run reads: the namespace, compiler context, check level,
 * application scopes, entry points, app type, the locked-API table and optional helpers for
 * resources, files, markdown and progress. Every field is final and set in the constructor, so
 * callers only query it. The short constructor passes an empty entry-point list and nulls for the
 * rest, which makes every permission lookup return null while getRezHandler still yields a
 * handler. The device version is looked up again from the compiler context on each call.
 */
package com.garmin.monkeybrains.compiler2.typechecker;

import com.garmin.connectiq.common.apps.AppTypeManager;
import com.garmin.connectiq.common.devices.ConnectIQVersion;
import com.garmin.connectiq.common.devices.Device;
import com.garmin.monkeybrains.compiler2.Compiler2;
import com.garmin.monkeybrains.compiler2.CompilerContext;
import com.garmin.monkeybrains.compiler2.ir.namespace.Namespace;
import com.garmin.monkeybrains.compiler2.ir.namespace.NamespaceId;
import com.garmin.monkeybrains.compiler2.project.RezModuleHandler;
import com.garmin.monkeybrains.languageserver.LSClientLogger;
import com.garmin.monkeybrains.languageserver.project.FileManager;
import com.garmin.monkeybrains.speaknoevil.markdown.MarkdownRenderer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TypeCheckerContext {
  private final Namespace mNamespace;
  private final CompilerContext mCompilerContext;
  private final Compiler2.TypeCheckLevel mTypeCheckLevel;
  private final Set<Compiler2.ApplicationScope> mProjectScopes;
  private final Set<Compiler2.ApplicationScope> mFullProjectScopes;
  private final List<NamespaceId> mEntryPoints;
  private final AppTypeManager.AppType mAppType;
  /**
   * Maps an API id to the permission names it needs; null means no table, and key presence alone
   * also decides whether some APIs are available.
   */
  private final Map<NamespaceId, String[]> mLockedAPIs;
  private final RezModuleHandler mRezModuleHandler;
  private final FileManager mFileManager;
  private final MarkdownRenderer mMarkdownRenderer;
  private final LSClientLogger.ProgressTracker mProgressTracker;


  public TypeCheckerContext(CompilerContext ctx, Namespace namespace,
                            Compiler2.TypeCheckLevel typeCheckLevel,
                            Set<Compiler2.ApplicationScope> projectScopes,
                            Set<Compiler2.ApplicationScope> fullProjectScopes) {
    // Entry points get a fresh empty list rather than null, so callers can iterate them without a
    // check.
    this(ctx, namespace, typeCheckLevel, projectScopes, fullProjectScopes,
         new ArrayList<>(), null, null, null, null, null, null);
  }

  public TypeCheckerContext(CompilerContext ctx, Namespace namespace,
                            Compiler2.TypeCheckLevel typeCheckLevel,
                            Set<Compiler2.ApplicationScope> projectScopes,
                            Set<Compiler2.ApplicationScope> fullProjectScopes,
                            List<NamespaceId> entryPoints, AppTypeManager.AppType appType,
                            Map<NamespaceId, String[]> lockedAPIs,
                            RezModuleHandler rezModuleHandler, FileManager fileManager,
                            MarkdownRenderer markdownRenderer, LSClientLogger.ProgressTracker progressTracker) {
    mCompilerContext = ctx;
    mNamespace = namespace;
    mAppType = appType;
    mTypeCheckLevel = typeCheckLevel;
    mProjectScopes = projectScopes;
    mFullProjectScopes = fullProjectScopes;
    mEntryPoints = entryPoints;
    mLockedAPIs = lockedAPIs;

    // A missing handler is replaced here, so getRezHandler never returns null, unlike the file
    // manager, renderer and tracker, which may stay null.
    if (rezModuleHandler == null) {
      mRezModuleHandler = new RezModuleHandler();
    } else {
      mRezModuleHandler = rezModuleHandler;
    }

    mFileManager = fileManager;
    mMarkdownRenderer = markdownRenderer;
    mProgressTracker = progressTracker;
  }

  public Namespace getNamespace() {
    return mNamespace;
  }

  public CompilerContext getCompilerContext() {
    return mCompilerContext;
  }

  /**
    * @return true if we are processing the core CIQ library files / API.
    */
  public boolean processingApi() {
    // Asks the compiler context's build type on each call instead of caching it.
    return mCompilerContext.getBuildType().isApiBuild();
  }

  public List<NamespaceId> getEntryPoints() {
    return mEntryPoints;
  }

  public AppTypeManager.AppType getAppType() {
    return mAppType;
  }

  public Compiler2.TypeCheckLevel getTypeCheckLevel() {
    return mTypeCheckLevel;
  }

  public boolean isAppFullyScoped(Compiler2.ApplicationScope scope) {
    return mFullProjectScopes.contains(scope);
  }

  public boolean isBackgroundAvailable() {
    // A scope counts as available if it is in either set, partial or full project scopes.
    return mProjectScopes.contains(Compiler2.ApplicationScope.BACKGROUND) ||
           mFullProjectScopes.contains(Compiler2.ApplicationScope.BACKGROUND);
  }

  public boolean isGlanceAvailable() {
    return mProjectScopes.contains(Compiler2.ApplicationScope.GLANCE) ||
           mFullProjectScopes.contains(Compiler2.ApplicationScope.GLANCE);
  }

  public String[] getPermissionRequired(NamespaceId id) {
    // With no table, nothing needs a permission and null comes back.
    if (mLockedAPIs != null) {
      if (mLockedAPIs.containsKey(id)) {
        return mLockedAPIs.get(id);
      }

      // Roll up and check the parent namespaces
      for (NamespaceId api:mLockedAPIs.keySet()) {
        // An exact key wins above; otherwise the first key in the map's iteration order for which
        // id.startsWith is true is used, so with two matching ancestors the result follows that
        // order.
        if (id.startsWith(api)) {
          return mLockedAPIs.get(api);
        }
      }
    }

    return null;
  }

  public boolean isAPIAvailableToAppType(NamespaceId id) {
    if (id.equals(NamespaceId.POSITION_ENABLELOCATIONEVENTS)) {
      // Enabling location events is allowed only when the table holds the position-info entry;
      // with a null table it is always refused.
      return mLockedAPIs != null && mLockedAPIs.containsKey(NamespaceId.POSITION_GETINFO);
    }

    return true;
  }

  public boolean isAPIAvailableToScopeType(NamespaceId id, Compiler2.ApplicationScope toTest) {
    if (id.equals(NamespaceId.COMPLICATIONS_EXITTO) ||
        id.equals(NamespaceId.COMPLICATIONS_GETCOMPLICATION) ||
        id.equals(NamespaceId.COMPLICATIONS_GETCOMPLICATIONS) ||
        id.equals(NamespaceId.COMPLICATIONS_REGISTERCOMPLICATION) ||
        id.equals(NamespaceId.COMPLICATIONS_SUBSCRIBE) ||
        id.equals(NamespaceId.COMPLICATIONS_UNSUBSCRIBE) ||
        id.equals(NamespaceId.COMPLICATIONS_UNSUBSCRIBEALL)) {
      // The seven complication calls are blocked only when the complications entry is absent from
      // the table.
      if  (mLockedAPIs == null || !mLockedAPIs.containsKey(NamespaceId.COMPLICATIONS)) {
        // Relies on the enum's declaration order: GLANCE and every scope declared after it give
        // false, while earlier scopes pass.
        if (toTest.ordinal() >= Compiler2.ApplicationScope.GLANCE.ordinal()) {
          return false;
        }
      }
    }

    return true;
  }

  public RezModuleHandler getRezHandler() {
    return mRezModuleHandler;
  }

  public FileManager getFileManager() {
    return mFileManager;
  }

  public MarkdownRenderer getMarkdownRenderer() {
    return mMarkdownRenderer;
  }

  public void recordProgress() {
    // Progress reporting is optional; without a tracker this does nothing.
    if (mProgressTracker != null) {
      mProgressTracker.recordProgress();
    }
  }

  public ConnectIQVersion getDeviceVersion() {
    Device device = mCompilerContext.getDevice();
    String partNumber = mCompilerContext.getPartNumber();
    if (device != null) {
      // The version depends on the part number as well as the device; a context with no device
      // yields null.
      ConnectIQVersion version = device.getConnectIQVersion(partNumber);
      return version;
    }

    return null;
  }
}
