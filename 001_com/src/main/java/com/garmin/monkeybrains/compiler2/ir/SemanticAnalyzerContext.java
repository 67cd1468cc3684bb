/*
 * Bundles the state that one semantic-analysis run shares: the compiler context, the namespace and
 * its NamespaceBuilder, project scopes, entry points, barrel data, app type and debug options.
 * Each shorter constructor fills in defaults and delegates toward the twelve-argument one. That
 * constructor creates a fresh Namespace and NamespaceBuilder unless existing ones are passed in.
 * The getters hand out the stored objects themselves, so changes made through them are seen by
 * every holder of this context.
 */
package com.garmin.monkeybrains.compiler2.ir;

import com.garmin.connectiq.common.apps.AppTypeManager;
import com.garmin.connectiq.common.manifest.BarrelInfo;
import com.garmin.monkeybrains.compiler2.Compiler2;
import com.garmin.monkeybrains.compiler2.CompilerContext;
import com.garmin.monkeybrains.compiler2.debuginfo.DebugInfo;
import com.garmin.monkeybrains.compiler2.ir.namespace.Namespace;
import com.garmin.monkeybrains.compiler2.ir.namespace.NamespaceId;
import com.garmin.monkeybrains.compiler2.ir.visitors.NamespaceBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SemanticAnalyzerContext
{
   private final CompilerContext                                   mCompilerContext;
   private final Namespace                                         mNamespace;
   private final NamespaceBuilder                                  mBuilder;
   private final Set<Compiler2.ApplicationScope>                   mProjectScopes;
   /**
    * Starts empty and is reachable only through getScopeNamespaceIds, which returns this map
    * itself; nothing in this class fills it.
    */
   private final Map<Compiler2.ApplicationScope, Set<NamespaceId>> mProjectScopesMap;
   /**
    * Starts empty; when a NamespaceBuilder is supplied, its unit-test paths are copied in at
    * construction, so later additions to the builder's own list do not appear here.
    */
   private final List<List<String>>                                mUnitTestPaths;
   private final List<NamespaceId>                                 mEntryPoints;
   /**
    * Barrel dependencies, annotations and id stay null unless the twelve-argument constructor is
    * given them.
    */
   private final List<BarrelInfo>                                  mBarrelDependencies;
   private final List<String>                                      mBarrelAnnotations;
   private final NamespaceId                                       mBarrelId;
   private final AppTypeManager.AppType                            mAppType;
   private final DebugInfo                                         mDebugInfo;
   private final boolean                                           mWarnSymbolInvalid;
   private final boolean                                           mSupportsCodePaging;

   /**
    * Defaults to no invalid-symbol warnings and no debug info.
    */
   public SemanticAnalyzerContext( CompilerContext compilerContext ) {
      this( compilerContext, false, null );
   }

   public SemanticAnalyzerContext( CompilerContext compilerContext, boolean warnSymbolInvalid, DebugInfo debugInfo ) {
      // Uses empty disabled scopes and entry points, no app type and no code paging.
      this( compilerContext, new ArrayList<Compiler2.ApplicationScope>(), new ArrayList<NamespaceId>(), null, warnSymbolInvalid, debugInfo, false );
   }

   public SemanticAnalyzerContext(
         CompilerContext compilerContext,
         List<Compiler2.ApplicationScope> disabledScopes,
         List<NamespaceId> entryPoints,
         AppTypeManager.AppType appType,
         boolean warnSymbolInvalid,
         DebugInfo debugInfo,
         boolean allowPagedCode )
   {
      // Passes null barrel data, namespace and builder, so the full constructor creates a new
      // Namespace and NamespaceBuilder.
      this( compilerContext, disabledScopes, entryPoints, null, null, null, appType, warnSymbolInvalid, debugInfo, allowPagedCode, null, null );
   }

   public SemanticAnalyzerContext(
         CompilerContext compilerContext,
         List<Compiler2.ApplicationScope> disabledScopes,
         List<NamespaceId> entryPoints,
         List<BarrelInfo> barrelDependencies,
         List<String> barrelAnnotations,
         NamespaceId barrelId,
         AppTypeManager.AppType appType,
         boolean warnSymbolInvalid,
         DebugInfo debugInfo,
         boolean allowPagedCode,
         Namespace namespace,
         NamespaceBuilder namespaceBuilder )
   {
      mCompilerContext = compilerContext;
      mUnitTestPaths = new ArrayList<List<String>>();
      mProjectScopesMap = new HashMap<Compiler2.ApplicationScope, Set<NamespaceId>>();
      if( namespace != null ) {
         mNamespace = namespace;
      }
      else {
         mNamespace = new Namespace();
      }
      // A supplied builder brings its own project scopes and unit-test paths, and disabledScopes
      // then goes unused. Otherwise a new empty scope set is created, and that same set object is
      // handed to the new NamespaceBuilder along with disabledScopes.
      if( namespaceBuilder != null ) {
         mBuilder = namespaceBuilder;
         mProjectScopes = mBuilder.getProjectScopes();
         mUnitTestPaths.addAll( mBuilder.getUnitTestPaths() );
      }
      else {
         mProjectScopes = new HashSet<Compiler2.ApplicationScope>();
         mBuilder = new NamespaceBuilder( mCompilerContext, mProjectScopes, disabledScopes );
      }
      // Entry points and barrel lists are kept as given rather than copied, so later changes the
      // caller makes show through the getters.
      mEntryPoints = entryPoints;
      mBarrelDependencies = barrelDependencies;
      mBarrelAnnotations = barrelAnnotations;
      mBarrelId = barrelId;
      mAppType = appType;
      mDebugInfo = debugInfo;
      mWarnSymbolInvalid = warnSymbolInvalid;
      mSupportsCodePaging = allowPagedCode;
   }

   public CompilerContext getCompilerContext() {
      return mCompilerContext;
   }

   public Namespace getNamespace() {
      return mNamespace;
   }

   public NamespaceBuilder getNamespaceBuilder() {
      return mBuilder;
   }

   public List<List<String>> getUnitTestPaths() {
      return mUnitTestPaths;
   }

   public Set<Compiler2.ApplicationScope> getProjectScopes() {
      return mProjectScopes;
   }

   public Map<Compiler2.ApplicationScope, Set<NamespaceId>> getScopeNamespaceIds() {
      return mProjectScopesMap;
   }

   public List<NamespaceId> getEntryPoints() {
      return mEntryPoints;
   }

   public List<BarrelInfo> getBarrelDependencies() {
      return mBarrelDependencies;
   }

   public List<String> getBarrelAnnotations() {
      return mBarrelAnnotations;
   }

   public NamespaceId getBarrelId() {
      return mBarrelId;
   }

   public AppTypeManager.AppType getAppType() {
      return mAppType;
   }

   public DebugInfo getDebugInfo() {
      return mDebugInfo;
   }

   public boolean warnSymbolInvalid() {
      return mWarnSymbolInvalid;
   }

   public boolean supportsCodePaging() {
      return mSupportsCodePaging;
   }
}
