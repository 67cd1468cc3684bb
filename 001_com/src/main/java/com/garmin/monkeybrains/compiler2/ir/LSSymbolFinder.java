/*
 * Collects language-server completion candidates for one scope into a map from name to item kind
 * and parameter flag. findSymbols resolves the key from the parent module and offers "self" when
 * no key is given. It then adds members of the resolved namespace through addMemberTypes.
 * addMemberTypes filters those members by Toybox deprecation and SDK support, by
 * completion-suggestion properties, by static context, and by a visibility level chosen from where
 * completion happens. The SymbolFinder hooks overridden here take using aliases and imports from
 * the constructor and drop errors and exclusions. Nothing in this class clears the map, so
 * repeated calls on one instance add up, and a later entry replaces an earlier one of the same
 * name.
 */
package com.garmin.monkeybrains.compiler2.ir;

import com.garmin.connectiq.common.devices.ConnectIQVersion;
import com.garmin.monkeybrains.compiler2.ir.meta.FileInfo;
import com.garmin.monkeybrains.compiler2.ir.namespace.Classdef;
import com.garmin.monkeybrains.compiler2.ir.namespace.Enumdef;
import com.garmin.monkeybrains.compiler2.ir.namespace.Functiondef;
import com.garmin.monkeybrains.compiler2.ir.namespace.Moduledef;
import com.garmin.monkeybrains.compiler2.ir.namespace.Namespace;
import com.garmin.monkeybrains.compiler2.ir.namespace.NamespaceId;
import com.garmin.monkeybrains.compiler2.ir.namespace.Typedef;
import com.garmin.monkeybrains.compiler2.ir.namespace.Valuedef;
import com.garmin.monkeybrains.compiler2.ir.namespace.Variabledef;
import com.garmin.monkeybrains.compiler2.ir.types.Type;
import com.garmin.monkeybrains.compiler2.ir.visitors.NamespaceBuilder;
import com.garmin.monkeybrains.languageserver.completion.MonkeyCCompletionItemBuilder.CompletionType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.eclipse.lsp4j.CompletionItemKind;

public class LSSymbolFinder extends SymbolFinder {
    
    /**
     * Pairs an item kind with whether the symbol takes parameters; only functions declaring at
     * least one argument set the flag here.
     */
    public static class CompletionInfo {
        private final CompletionItemKind mKind;
        private final boolean mHasParameters;

        public CompletionInfo(CompletionItemKind kind) {
            this(kind, false);
        }

        public CompletionInfo(CompletionItemKind kind, boolean hasParams) {
            this.mKind = kind;
            this.mHasParameters = hasParams;
        }

        public CompletionItemKind getKind() {
            return mKind;
        }

        public boolean hasParams() {
            return mHasParameters;
        }
    }
    
    /**
     * Shared instances; each reports no parameters.
     */
    public static final CompletionInfo COMPLETION_INFO_CLASS    = new CompletionInfo(CompletionItemKind.Class);
    public static final CompletionInfo COMPLETION_INFO_CONSTANT = new CompletionInfo(CompletionItemKind.Constant);
    public static final CompletionInfo COMPLETION_INFO_ENUM     = new CompletionInfo(CompletionItemKind.Enum);
    public static final CompletionInfo COMPLETION_INFO_ENUM_MEMBER = new CompletionInfo(CompletionItemKind.EnumMember);
    public static final CompletionInfo COMPLETION_INFO_FIELD    = new CompletionInfo(CompletionItemKind.Field);
    public static final CompletionInfo COMPLETION_INFO_MODULE   = new CompletionInfo(CompletionItemKind.Module);
    public static final CompletionInfo COMPLETION_INFO_VARIABLE = new CompletionInfo(CompletionItemKind.Variable);
    
    private final Map<String, NamespaceId> mUsingAliasMap;
    private final Collection<NamespaceId> mImportList;
    private final ConnectIQVersion mDeviceVersion;
    private final Set<String> mSupportedAPIAnnotations;
    private final CompletionType mCompletionType;
    private final boolean mIsStatic;
    /**
     * The scope where completion happens; it is the starting point for lookups and decides which
     * visibility levels are allowed.
     */
    private final NamespaceId mParentModule;
    private Map<String, CompletionInfo> mSymbols;
    
    public LSSymbolFinder(Namespace namespace, NamespaceBuilder builder,
            Map<String, NamespaceId> usingAliasMap, Collection<NamespaceId> importIds,
            ConnectIQVersion deviceVersion, Set<String> supportedAPIAnnotations) {
        // Leaves the completion type null, static false and the parent null, so the branches that
        // apply only to primary or concrete-type completion never run.
        this(namespace, builder, usingAliasMap, importIds, deviceVersion, supportedAPIAnnotations,
                null, false, null);
    }

    public LSSymbolFinder(Namespace namespace, NamespaceBuilder builder,
            Map<String, NamespaceId> usingAliasMap, Collection<NamespaceId> importIds,
            ConnectIQVersion deviceVersion, Set<String> supportedAPIAnnotations,
            CompletionType type, boolean isStatic, NamespaceId parentModule) {
        super(namespace, builder);
        this.mUsingAliasMap = usingAliasMap;
        this.mImportList = importIds;
        this.mDeviceVersion = deviceVersion;
        this.mSupportedAPIAnnotations = supportedAPIAnnotations;
        this.mCompletionType = type;
        this.mIsStatic = isStatic;
        this.mParentModule = parentModule;
        this.mSymbols = new HashMap<>();
    }

    public Map<String, CompletionInfo> findSymbols(String key) {
        NamespaceId id = null;
        boolean funcStatement = mCompletionType == CompletionType.PRIMARY;

        // Type completion and static contexts use a plain lookup and offer "self" only for primary
        // completion with no key; instance completion offers "self" whenever the key is null.
        if (mCompletionType == CompletionType.CONCRETE_TYPE || mIsStatic) {
            id = find(mParentModule, key, null);
            
            if (key == null && funcStatement) {
                mSymbols.put("self", COMPLETION_INFO_FIELD);
            }
        } else {
            id = findInClass(mParentModule, key, false, funcStatement);
            
            if (key == null) {
                mSymbols.put("self", COMPLETION_INFO_FIELD);
            }
        }
        
        // Members are added only when the key resolved to a known namespace.
        if (id != NamespaceId.UNKNOWN) {
            addMemberTypes(id, false);
        }
        
        return mSymbols;
    }
    
    public Map<String, CompletionInfo> getSymbols() {
        return mSymbols;
    }

    /**
     * Gets the namespace id aliased by the using statement
     * @param name The using statement alias
     * @return The namespace ID
     */
    @Override
    protected NamespaceId getUsingId(String name) {
        return mUsingAliasMap.get(name);
    }

    /**
     * Gets the imported namespaces
     * @return The collection of imports
     */
    @Override
    protected Collection<NamespaceId> getImportIds() {
        return mImportList;
    }

    /**
     * Gets the excluded namespaces
     * @return Empty collection
     */
    @Override
    protected Collection<NamespaceId> getExcludedImportIds() {
        return new ArrayList<>();
    }
    
    @Override
    protected void addError(FileInfo info, String message){}
    
    @Override
    protected void addUsingAliases() {
        // Each using alias is offered under its alias name as a module.
        for (String usingAlias : mUsingAliasMap.keySet()) {
            mSymbols.put(usingAlias, COMPLETION_INFO_MODULE);
        }
    }

    /**
     * In an instance context this adds id's members, then climbs to each superclass and adds its
     * members, and stops at Object, a null superclass or a type that is not a class. The loop ends
     * with id null or Object, and Object's members are then added once. In a static context only
     * id's own members are added. Example: C extends B, and B's superclass is Object, so members
     * of C, then B, then Object are added.
     */
    public void addMemberTypesSuper(NamespaceId id) {
        if (!mIsStatic) {
            while (id != null && !id.equals(NamespaceId.OBJECT)) {
                Type idType = addMemberTypes(id, false);
                if (idType instanceof Classdef) {
                    id = ((Classdef) idType).getSuperClass();
                } else {
                    id = null;
                    break;
                }
            }
        }
        
        if (id != null) {
            addMemberTypes(id, false);
        }
    }
    
    /**
     * Helper method to find the completion symbols of modules where there is no variable name
     */
    @Override
    public Type addMemberTypes(NamespaceId id, boolean addModulesOnly) {
        Type type = mNamespace.find(id);
        // Member values count only in primary completion and not in a module-only pass.
        boolean isPrimary = mCompletionType == CompletionType.PRIMARY && !addModulesOnly;
        
        if (type instanceof Moduledef) {
            boolean inToybox = id.startsWith(NamespaceId.TOYBOX);
            Moduledef module = (Moduledef) type;
            boolean isClass = module instanceof Classdef;
            Valuedef.Visibility allowedVisibility = Valuedef.Visibility.PUBLIC;
            
            // Determine visibility for the current scope
            if (isPrimary && mParentModule != null) {
                if (mParentModule.equals(id)) {
                    allowedVisibility = Valuedef.Visibility.PRIVATE;
                } else if (!mIsStatic && isSuperClass(mParentModule, id)) {
                    allowedVisibility = Valuedef.Visibility.PROTECTED;
                }
            }
            
            // Look for members of this node
            for (Moduledef.MemberContext member : module.getMembers()) {
                Valuedef value = member.getMember();
                if (isMemberExcluded(value, inToybox)) {
                    continue;
                }
                
                // Nested classes and modules are listed by the last segment of their id in every
                // completion type. Other members appear only in primary completion, and in a
                // static context only when the module is not a class.
                if (value instanceof Classdef) {
                    mSymbols.put(value.getId().getLastModule(), COMPLETION_INFO_CLASS);
                } else if (value instanceof Moduledef) {
                    mSymbols.put(value.getId().getLastModule(), COMPLETION_INFO_MODULE);
                } else {
                    if (isPrimary && (!isClass || !mIsStatic)) {
                        addValue(value, allowedVisibility);
                    }
                }
            }
            
            // If this is a class, look also at the statics
            if (isPrimary && isClass) {
                Classdef classdef = (Classdef) module;
                Moduledef statics = classdef.getStatics();
                if (statics != null) {
                    for (Moduledef.MemberContext member : statics.getMembers()) {
                        Valuedef value = member.getMember();
                        if (isMemberExcluded(value, inToybox)) {
                            continue;
                        }
                        
                        addValue(value, allowedVisibility);
                    }
                }
            }
            
            // Check for types
            if (mCompletionType == CompletionType.CONCRETE_TYPE) {
                for (Valuedef value : module.getLexicalTypes()) {
                    if (isMemberExcluded(value, inToybox)) {
                        continue;
                    }
                    
                    if (value instanceof Enumdef) {
                        mSymbols.put(value.getId().getLastModule(), COMPLETION_INFO_ENUM);
                    } else if (value instanceof Typedef) {
                        mSymbols.put(value.getId().getLastModule(), COMPLETION_INFO_FIELD);
                    }
                }
            }
        }
    
        // Returns the looked-up type even when it is not a module, which lets addMemberTypesSuper
        // read a class's superclass.
        return type;
    }
    
    /**
     * Walks classA's superclass chain from its direct superclass, so a class is never its own
     * superclass. It returns false after reaching Object, on a repeated ancestor (which ends
     * cycles) or on a non-class. Example: C extends B extends A; isSuperClass(C, A) checks B, then
     * A, and returns true.
     */
    public boolean isSuperClass(NamespaceId classA, NamespaceId classB) {
        // Start with classA
        NamespaceId prev = classA;
        Type type = mNamespace.find(classA);
        if (type instanceof Classdef) {
            NamespaceId cur = ((Classdef)type).getSuperClass();
            ArrayList<NamespaceId> parents = new ArrayList<>();
            while (cur != null) {
                // Once the previous step was Object, nothing above it is examined.
                if (!prev.equals(NamespaceId.OBJECT)) {
                    if (classB.equals(cur)) {
                        return true;
                    } else {
                        if (parents.contains(cur)) {
                            break;
                        }
                        
                        parents.add(cur);
                        type = mNamespace.find(cur);
                        if (!(type instanceof Classdef)) {
                            break;
                        }
                        
                        prev = cur;
                        cur = ((Classdef)type).getSuperClass();
                    }
                } else {
                    break;
                }
            }
        }
        
        return false;
    }
    
    /**
     * Adds symbol information for the specified value definition
     * @param value The value definition
     * @param allowedVisibility The defined visibility for the completion scope
     */
    private void addValue(Valuedef value, Valuedef.Visibility allowedVisibility) {
        Valuedef.Visibility visibility = value.getVisibility();
        // A member is kept only if its visibility's ordinal does not exceed the allowed one, so
        // the order in which Visibility declares its constants decides which levels each scope
        // admits.
        if (visibility.ordinal() > allowedVisibility.ordinal()) {
            return;
        }
        
        if (value instanceof Functiondef) {
            // Each function gets its own CompletionInfo, flagged when it declares any arguments.
            boolean hasArgs = !((Functiondef)value).getArguments().isEmpty();
            CompletionInfo info = new CompletionInfo(CompletionItemKind.Function, hasArgs);
            mSymbols.put(value.getId().getLastModule(), info);
        } else if (value instanceof Variabledef) {
            Variabledef vardef = (Variabledef) value;
            CompletionInfo info = COMPLETION_INFO_VARIABLE;
            // Enum wins over constant when both are set; other variables are plain. Valuedefs that
            // are neither functions nor variables are ignored.
            if (vardef.isEnum()) {
                info = COMPLETION_INFO_ENUM_MEMBER;
            } else if (vardef.isConstVal()) {
                info = COMPLETION_INFO_CONSTANT;
            }
            mSymbols.put(value.getId().getLastModule(), info);
        }
    }
    
    /**
     * Looks up the valuedef properties to determine if we should include it in completion results
     * @param value The valuedef to inspect
     * @param inToybox Whether or not the valuedef resides in the Toybox
     * @return True if we should exclude this member
     */
    private boolean isMemberExcluded(Valuedef value, boolean inToybox) {
        Properties props = value.getProperties();
        // Toybox members are hidden when deprecated or excluded for the device version and
        // supported API annotations; other members show only when their properties ask for
        // completion.
        if (inToybox) {
            if (PropertiesHandler.isDeprecated(props) ||
                PropertiesHandler.isSdkExcluded(props, mDeviceVersion, mSupportedAPIAnnotations)) {
                return true;
            }
        } else {
            if (!PropertiesHandler.suggestCompletion(props)) {
                return true;
            }
        }
        
        return false;
    }

    @Override
    public boolean isBarrelDependency(NamespaceId id) {
        // No barrel dependencies and no excluded using aliases exist for completion.
        return false;
    }

    @Override
    protected NamespaceId getExcludedUsingId(String name) {
        return null;
    }
}
