/*
 * Collects the locations where the symbol at a given position is referenced, either across the
 * workspace (ALL) or within the requesting file (SINGLE). The constructor computes the list once;
 * getReferences returns it and getDocumentHighlights wraps its ranges. buildReferences first
 * dispatches on the symbol kind (annotation, symbol constant), then on the file context type,
 * handing Monkey C, jungle and MSS symbols to their own builders. Workspace-wide searches for
 * namespace ids go through buildIdReferences, which merges manifest, resource style, Monkey C and
 * MSS locations into one set and needs the manifest entry id from getManifestEntryId. Depending on
 * the path, a failed lookup gives either an empty list or null.
 */
package com.garmin.monkeybrains.languageserver.requests;

import com.garmin.connectiq.common.apps.AppTypeManager;
import com.garmin.connectiq.common.manifest.AppManifestFile;
import com.garmin.connectiq.common.manifest.BarrelManifestFile;
import com.garmin.connectiq.common.manifest.ManifestFile;
import com.garmin.connectiq.common.monkeyc.XmlReader;
import com.garmin.monkeybrains.compiler2.ir.namespace.Aliasdef;
import com.garmin.monkeybrains.compiler2.ir.namespace.Classdef;
import com.garmin.monkeybrains.compiler2.ir.namespace.Functiondef;
import com.garmin.monkeybrains.compiler2.ir.namespace.Namespace;
import com.garmin.monkeybrains.compiler2.ir.namespace.NamespaceId;
import com.garmin.monkeybrains.compiler2.ir.namespace.Valuedef;
import com.garmin.monkeybrains.compiler2.ir.types.Type;
import com.garmin.monkeybrains.compiler2.project.ResourceGenerator;
import com.garmin.monkeybrains.languageserver.LSClientLogger;
import com.garmin.monkeybrains.languageserver.project.FileContext;
import com.garmin.monkeybrains.languageserver.project.FileManager;
import com.garmin.monkeybrains.languageserver.project.JungleFileContext;
import com.garmin.monkeybrains.languageserver.project.Location;
import com.garmin.monkeybrains.languageserver.project.MonkeyCFileContext;
import com.garmin.monkeybrains.languageserver.project.MonkeyCSymbolContext;
import com.garmin.monkeybrains.languageserver.project.MssFileContext;
import com.garmin.monkeybrains.languageserver.project.SymbolContext;
import com.garmin.monkeybrains.languageserver.workspace.WorkspaceContext;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.lsp4j.DocumentHighlight;
import org.eclipse.lsp4j.Position;

public class ReferenceContext {

    public enum FileReferenceType {
        ALL, // References in application source files and resources.
        SINGLE; // References in the file for the given request context.
    };

    /**
     * Null when the manifest entry id, a workspace Monkey C or MSS file context, or a recognized
     * file context type is missing. An empty list when the requesting file or its symbol cannot be
     * resolved.
     */
    private final List<Location> mReferences;

    public ReferenceContext(FileManager fileManager, RequestContext requestCtx, Position position, FileReferenceType referenceType) {
        mReferences = buildReferences(fileManager, requestCtx, position, referenceType);
    }

    /**
     * Get the reference structs.
     *
     * @return the combined references list. May be null on failure.
     */
    public List<Location> getReferences() {
        return mReferences;
    }

    /**
     * Get the reference structs as document highlights.
     *
     * @return the combined highlights list.
     */
    public List<DocumentHighlight> getDocumentHighlights() {
        // A null reference list yields an empty highlight list. Each highlight carries only the
        // location's range, with no highlight kind set.
        List<DocumentHighlight> highlights = new ArrayList<DocumentHighlight>();
        if (mReferences == null) {
            return highlights;
        }
        for (Location location : mReferences) {
            highlights.add(new DocumentHighlight(location.getRange()));
        }
        return highlights;
    }

    /**
     * Resolves the file and symbol context at pos and picks a builder; if either lookup fails
     * here, it is logged and gives an empty list rather than null.
     */
    private List<Location> buildReferences(FileManager fileManager, RequestContext requestCtx, Position pos, FileReferenceType referenceType) {
        File file = requestCtx.getFile();
        FileContext fileCtx = fileManager.getContextForFile(file);
        if (fileCtx == null) {
            LSClientLogger.getInstance().logError(String.format("Unable to build references for file '%s'.", file.getAbsolutePath()));
            return new ArrayList<Location>();
        }

        SymbolContext symbolCtx = fileCtx.getSymbolAtPosition(file, pos);
        if (symbolCtx == null) {
            LSClientLogger.getInstance().logError(String.format("Unable to find symbol in file '%s'.", file.getAbsolutePath()));
            return new ArrayList<Location>();
        }

        WorkspaceContext workspaceCtx = requestCtx.getWorkspaceContext();

        // Resolve the references.
        String name = symbolCtx.getName();
        if (symbolCtx.isAnnotation()) {
            // Check whether this is an app annotation or a barrel-specific annotation.
            boolean isBarrelAnn = false;
            // Annotations from a jungle file that names a barrel module are keyed as module.name,
            // so module B with annotation foo becomes "B.foo". Such annotations are later searched
            // only in jungle files.
            if (symbolCtx instanceof JungleFileContext.JungleAnnSymbolContext) {
                String barrelModule = ((JungleFileContext.JungleAnnSymbolContext)symbolCtx).getBarrelModule();
                if (barrelModule != null) {
                    isBarrelAnn = true;
                    name = String.format("%s.%s", barrelModule, name);
                }
            }

            if (referenceType == FileReferenceType.ALL) {
                return buildAnnotationReferences(workspaceCtx, fileManager, name, isBarrelAnn);
            } else {
                // SINGLE scope reads the requesting file's own annotation map; a missing entry
                // gives an empty list.
                List<Location> references = new ArrayList<Location>();
                Set<Location> locations = fileCtx.getAnnotationLocations().get(name);
                if (locations != null) {
                    references.addAll(locations);
                }
                return references;
            }
        }
        else if (symbolCtx.isSymbolConstant()) {
            if (referenceType == FileReferenceType.ALL) {
                return buildSymbolConstantReferences(workspaceCtx, fileManager, name);
            }
            else {
                List<Location> references = new ArrayList<Location>();
                Set<Location> locations = fileCtx.getLocationsForSymbolConstant(name);
                if (locations != null) {
                    references.addAll(locations);
                }
                return references;
            }
        }
        else if (fileCtx instanceof MonkeyCFileContext) {
            // A Monkey C file context is taken to yield a MonkeyCSymbolContext, and the cast
            // relies on that pairing.
            return buildMonkeyCReferences(fileManager, workspaceCtx, referenceType, (MonkeyCFileContext)fileCtx, (MonkeyCSymbolContext)symbolCtx, file);
        }
        else if (fileCtx instanceof JungleFileContext) {
            // Jungle symbols are resolved against the file's locals only, whatever the reference
            // type.
            return buildJungleLocalReferences((JungleFileContext)fileCtx, name);
        }
        else if (fileCtx instanceof MssFileContext) {
            // The MSS builder returns a set; null is passed on unchanged, and any other set is
            // copied into a list.
            Set<Location> result = buildMssReferences(fileManager, workspaceCtx, referenceType, (MssFileContext)fileCtx, (MssFileContext.MssSymbolContext)symbolCtx, file);
            if (result == null) {
                return null;
            }
            List<Location> resultList = new ArrayList<Location>();
            resultList.addAll(result);
            return resultList;
        }
        else {
            LSClientLogger.getInstance().logError(String.format("Unrecognized file context type for file '%s'.", file.getAbsolutePath()));
            return null;
        }
    }

    /**
     * Local symbols (those with a local id) are answered from the current file alone, even for
     * ALL. Other symbols collect references for every valuedef the symbol resolves to. Functions
     * also add the overriding and overridden functions found by getClassHierarchyFuncsToRename.
     * Results are appended to one list with no deduplication across ids.
     */
    private List<Location> buildMonkeyCReferences(FileManager fileManager, WorkspaceContext workspaceCtx, FileReferenceType referenceType,
            MonkeyCFileContext fileCtx, MonkeyCSymbolContext symbolCtx, File file) {
        NamespaceId id = symbolCtx.getLocalId();
        if (id != null) {
            return fileCtx.getLocalReferencesForSymbol(id);
        }
        else {
            Set<Valuedef> valuedefs = symbolCtx.getValuedefs();
            if (valuedefs.isEmpty()) {
                LSClientLogger.getInstance().logError(String.format("Unable to find definition for symbol '%s' in file '%s'.",
                                                      symbolCtx.getName(), file.getAbsolutePath()));
                return new ArrayList<Location>();
            }

            List<Location> references = new ArrayList<Location>();
            boolean onlyCurFile = (referenceType != FileReferenceType.ALL);

            // The entry id is required even in SINGLE scope, where it is not otherwise used;
            // without it the whole request gives null.
            NamespaceId entryId = getManifestEntryId(workspaceCtx);
            if (entryId == null) {
                return null;
            }

            // Build a list of references for each valuedef.
            for (Valuedef value : valuedefs) {
                // Add any references for overridden functions.
                if (value instanceof Functiondef) {
                    Set<NamespaceId> ids = getClassHierarchyFuncsToRename((Functiondef)value, workspaceCtx.getNamespace());
                    for (NamespaceId funcId : ids) {
                        if (onlyCurFile) {
                            references.addAll(fileCtx.getReferencesForSymbol(funcId));
                        }
                        else {
                            // A null from buildIdReferences aborts the request with null,
                            // discarding the references gathered so far.
                            Set<Location> locations = buildIdReferences(workspaceCtx, fileManager, funcId, entryId);
                            if (locations == null) {
                                return null;
                            }
                            references.addAll(locations);
                        }
                    }
                }

                id = value.getId();
                // Aliases are always searched in the current file only, even in ALL scope.
                if (!onlyCurFile && !(value instanceof Aliasdef)) {
                    Set<Location> locations = buildIdReferences(workspaceCtx, fileManager, id, entryId);
                    if (locations == null) {
                        return null;
                    }
                    references.addAll(locations);
                }
                else {
                    references.addAll(fileCtx.getReferencesForSymbol(id));
                }
            }
            return references;
        }
    }

    /**
     * Returns no ids for functions that are not class members, or are static or private. Otherwise
     * it gathers non-static, non-private functions with the same symbol name from the superclass
     * chain and from the classes listed as subclasses of the declaring class. The function's own
     * id is not added here.
     */
    private Set<NamespaceId> getClassHierarchyFuncsToRename(Functiondef func, Namespace namespace) {
        Set<NamespaceId> result = new HashSet<NamespaceId>();
        if (!func.isClassMember() || func.isStatic() || func.getVisibility() == Valuedef.Visibility.PRIVATE) {
            return result;
        }

        String name = func.getSymbol();
        NamespaceId parentId = func.getId().getParent();
        Type parent = namespace.find(parentId);
        if (!(parent instanceof Classdef)) {
            return result;
        }

        Classdef funcParent = (Classdef)parent;

        // Get the superclass implementations.
        NamespaceId superClassId = funcParent.getSuperClass();
        // The upward walk stops at a superclass id under Toybox, at an id that does not resolve to
        // a Classdef, or when the superclass has no such member.
        while (!superClassId.startsWith(NamespaceId.TOYBOX)) {
            Type superClass = namespace.find(superClassId);
            if (!(superClass instanceof Classdef)) {
                break;
            }

            Valuedef v = ((Classdef)superClass).getMember(name, namespace, false);
            if (v == null) {
                break;
            }

            NamespaceId vId = v.getId();
            if (v instanceof Functiondef && !v.isStatic() && v.getVisibility() != Valuedef.Visibility.PRIVATE) {
                result.add(vId);
            }

            // The next step continues from the class that declares v, skipping classes that merely
            // inherit it. A member that is not an eligible function is not added, but the walk
            // still continues past it.
            parentId = vId.getParent();
            parent = namespace.find(parentId);
            if (!(parent instanceof Classdef)) {
                break;
            }
            superClassId = ((Classdef)parent).getSuperClass();
        }

        // Get the subclass implementations.
        for (NamespaceId subClassId : funcParent.getSubClasses()) {
            Type subClass = namespace.find(subClassId);
            if (subClass instanceof Classdef) {
                Valuedef v = ((Classdef)subClass).getMember(name);
                if (v instanceof Functiondef && !v.isStatic() && v.getVisibility() != Valuedef.Visibility.PRIVATE) {
                    result.add(v.getId());
                }
            }
        }

        return result;
    }

    private List<Location> buildJungleLocalReferences(JungleFileContext fileCtx, String name) {
        List<Location> references = new ArrayList<Location>();

        references.addAll(fileCtx.getLocals().get(name));
        return references;
    }

    private Set<Location> buildMssReferences(FileManager fileManager, WorkspaceContext workspaceCtx, FileReferenceType referenceType,
            MssFileContext fileCtx, MssFileContext.MssSymbolContext symbolCtx, File file) {
        // ALL scope searches the workspace by the symbol's id. SINGLE reads the current MSS file
        // and turns a null set into an empty one.
        if (referenceType == FileReferenceType.ALL) {
            NamespaceId entryId = getManifestEntryId(workspaceCtx);
            if (entryId == null) {
                return null;
            }
            return buildIdReferences(workspaceCtx, fileManager, symbolCtx.getId(), entryId);
        }
        else {
            Set<Location> result = fileCtx.getReferencesForSymbol(symbolCtx.getId());
            if (result == null) {
                return new HashSet<Location>();
            }
            return result;
        }
    }

    /**
     * Jungle files from the jungles setting are always searched. Source files and a barrel
     * manifest's supported-annotation entry are added only for non-barrel annotations. If any file
     * context is missing, everything gathered is discarded and an empty list is returned.
     */
    private List<Location> buildAnnotationReferences(WorkspaceContext workspaceCtx, FileManager fileManager, String name, boolean isBarrelAnn) {
        List<Location> references = new ArrayList<Location>();

        Collection<File> junglesFiles = workspaceCtx.getJunglesSetting();
        for (File jungleFile : junglesFiles) {
            if (!buildAnnotationForFile(jungleFile, fileManager, name, references)) {
                return new ArrayList<Location>();
            }
        }

        if (!isBarrelAnn) {
            Collection<File> sourceFiles = workspaceCtx.getAllWorkspaceSourceFiles();
            for (File sourceFile : sourceFiles) {
                if (!buildAnnotationForFile(sourceFile, fileManager, name, references)) {
                    return new ArrayList<Location>();
                }
            }

            ManifestFile manifest = workspaceCtx.getManifestFile();
            if (manifest instanceof BarrelManifestFile) {
                final Map<String, XmlReader.XmlValue> annotations = ((BarrelManifestFile)manifest).getSupportedAnnotationValues();
                if (annotations.containsKey(name)) {
                    XmlReader.XmlValue annotationInfo = annotations.get(name);
                    File manifestFile = workspaceCtx.getJungleManager().getManifestFile();
                    Location loc = new Location(manifestFile, annotationInfo.getLine(),
                            annotationInfo.getStartChar(), annotationInfo.getEndChar());
                    references.add(loc);
                }
            }
        }
        return references;
    }

    /**
     * Appends the file's locations for the annotation to references. Returns false only when the
     * file context cannot be loaded, which the caller treats as failure.
     */
    private boolean buildAnnotationForFile(File file, FileManager fileManager, String annotation, List<Location> references) {
        FileContext fileCtx = fileManager.getContextForFile(file);
        if (fileCtx == null) {
            LSClientLogger.getInstance().logError(String.format("Unable to find file context for file '%s'.", file.getAbsolutePath()));
            return false;
        }

        final Map<String, Set<Location>> annotations = fileCtx.getAnnotationLocations();
        if (annotations.containsKey(annotation)) {
            references.addAll(annotations.get(annotation));
        }
        return true;
    }

    /**
     * Merges every location for id into a HashSet, so a location reported by several sources
     * appears once. When id is the manifest entry, it adds the entry or module value in the
     * manifest, plus resource barrel locations for barrel apps. Style ids directly under
     * REZ_STYLES add resource XML style locations keyed by the style name. Every workspace Monkey
     * C and MSS file is then searched, and a missing context gives null.
     */
    private Set<Location> buildIdReferences(WorkspaceContext workspaceCtx, FileManager fileManager, NamespaceId id, NamespaceId manifestEntryId) {
        Set<Location> references = new HashSet<Location>();
        boolean isBarrel = workspaceCtx.getAppType() == AppTypeManager.AppType.BARREL;

        if (id.equals(manifestEntryId)) {
            Location loc = addManifestIdReferences(workspaceCtx);
            if (loc == null) {
                return null;
            }
            references.add(loc);

            if (isBarrel) {
                // Add any barrel locations within resources.
                Set<Location> barrels = workspaceCtx.getResourceGenerator().getBarrelLocations();
                if (barrels != null) {
                    references.addAll(barrels);
                }
            }
        }
        else if (id.getParent().equals(NamespaceId.REZ_STYLES)) {
            addResourceXmlStyles(id.getLastModule(), workspaceCtx, references);
        }
        else {
            if (isBarrel) {
                // Check whether we have a barrel style definition.
                String barrelName = manifestEntryId.getLastModule();
                if (id.getParent().equals(NamespaceId.getIdInBarrel(NamespaceId.REZ_STYLES, barrelName))) {
                    final String styleClass = String.format("%s:%s", barrelName, id.getLastModule());
                    addResourceXmlStyles(styleClass, workspaceCtx, references);
                }
            }
        }

        Collection<File> sourceFiles = workspaceCtx.getAllWorkspaceSourceFiles();
        for (File sourceFile : sourceFiles) {
            MonkeyCFileContext sourceFileCtx = fileManager.getContextForMonkeyCFile(sourceFile);
            if (sourceFileCtx == null) {
                LSClientLogger.getInstance().logError(String.format("Unable to find Monkey C file context for file '%s'.", sourceFile.getAbsolutePath()));
                return null;
            }
            references.addAll(sourceFileCtx.getReferencesForSymbol(id));
        }

        Collection<File> mssFiles = workspaceCtx.getWorkspaceMssFiles();
        for (File mssFile : mssFiles) {
            MssFileContext mssFileCtx = fileManager.getContextForMssFile(mssFile);
            if (mssFileCtx == null) {
                LSClientLogger.getInstance().logError(String.format("Unable to find MSS file context for file '%s'.", mssFile.getAbsolutePath()));
                return null;
            }
            Set<Location> locations = mssFileCtx.getReferencesForSymbol(id);
            if (locations != null) {
                references.addAll(locations);
            }
        }

        return references;
    }

    /**
     * Adds the resource XML locations recorded for the style class. Does nothing when the
     * workspace has no resource generator or no entry for the class.
     */
    private void addResourceXmlStyles(String styleClass, WorkspaceContext workspaceCtx, Set<Location> references) {
        ResourceGenerator rezGen = workspaceCtx.getResourceGenerator();
        if (rezGen != null) {
            final Map<String, Set<Location>> locations = rezGen.getResourceStylesLocations();
            if (locations.containsKey(styleClass)) {
                references.addAll(locations.get(styleClass));
            }
        }
    }

    /**
     * Takes the entry class of an app manifest or the module name of a barrel manifest. Any other
     * manifest, or a null name, logs an error and gives null.
     */
    private NamespaceId getManifestEntryId(WorkspaceContext workspaceCtx) {
        String entry = null;
        ManifestFile manifest = workspaceCtx.getManifestFile();
        if (manifest instanceof AppManifestFile) {
            entry = ((AppManifestFile)manifest).getEntryClass();
        }
        else if (manifest instanceof BarrelManifestFile) {
            entry = ((BarrelManifestFile)manifest).getModule().getName();
        }
        if (entry == null) {
            LSClientLogger.getInstance().logError("Unable to get manifest entry id.");
            return null;
        }
        // Names without a leading "$" are parsed with "$" as a separate first part, so "MyApp"
        // becomes parse("$", "MyApp"). Names already starting with "$" are parsed as they are.
        if (!entry.startsWith("$")) {
            return NamespaceId.parse("$", entry);
        }
        return NamespaceId.parse(entry);
    }

    /**
     * Builds the location of the entry (app) or module (barrel) value inside the manifest file
     * named by the jungle manager; null when the manifest gives no such value.
     */
    private Location addManifestIdReferences(WorkspaceContext workspaceCtx) {
        ManifestFile manifest = workspaceCtx.getManifestFile();
        XmlReader.XmlValue manifestIdInfo = null;
        if (manifest instanceof AppManifestFile) {
            manifestIdInfo = ((AppManifestFile)manifest).getEntryValue();
        }
        else if (manifest instanceof BarrelManifestFile) {
            manifestIdInfo = ((BarrelManifestFile)manifest).getModuleValue();
        }

        File manifestFile = workspaceCtx.getJungleManager().getManifestFile();
        if (manifestIdInfo == null) {
            LSClientLogger.getInstance().logError(String.format("Unable to find entry / module location in manifest file '%s'.", manifestFile.getAbsolutePath()));
            return null;
        }

        Location loc = new Location(manifestFile, manifestIdInfo.getLine(),
                manifestIdInfo.getStartChar(), manifestIdInfo.getEndChar());
        return loc;
    }

    /**
     * Gathers the locations of the symbol constant called name from every workspace Monkey C and
     * MSS file. A missing context logs an error, discards partial results and returns an empty
     * list.
     */
    private List<Location> buildSymbolConstantReferences(WorkspaceContext workspaceCtx, FileManager fileManager, String name) 
    {
        List<Location> references = new ArrayList<Location>();
        
        Collection<File> sourceFiles = workspaceCtx.getAllWorkspaceSourceFiles();
        for (File sourceFile : sourceFiles) {
            MonkeyCFileContext sourceFileCtx = fileManager.getContextForMonkeyCFile(sourceFile);
            if (sourceFileCtx == null) {
                LSClientLogger.getInstance().logError(String.format("Unable to find Monkey C file context for file '%s'.", sourceFile.getAbsolutePath()));
                return new ArrayList<Location>();
            }
            Set<Location> locations = sourceFileCtx.getLocationsForSymbolConstant(name);
            if (locations != null) {
                references.addAll(locations);
            }
        }
        
        Collection<File> sourceMssFiles = workspaceCtx.getWorkspaceMssFiles();
        for (File mssFile : sourceMssFiles) {
            MssFileContext mssFileCtx = fileManager.getContextForMssFile(mssFile);
            if (mssFileCtx == null) {
                LSClientLogger.getInstance().logError(String.format("Unable to find MSS file context for file '%s'.", mssFile.getAbsolutePath()));
                return new ArrayList<Location>();
            }
            Set<Location> locations = mssFileCtx.getLocationsForSymbolConstant(name);
            if (locations != null) {
                references.addAll(locations);
            }
        }
        
        return references;
    }
}
