/*
 * Decides whether the symbol under the cursor may be renamed, and if so returns its range and
 * current name as an LSP prepare-rename result; a null result tells the client that renaming is
 * refused at that position. The constructor does all the work once through
 * createPrepareRenameResult. That method finds the file and symbol contexts, accepts some symbol
 * kinds outright, and sends MSS and Monkey C symbols through isIdValidRename. Monkey C functions
 * also go through isFunctionValidRename, which walks the superclass chain in the workspace
 * namespace.
 */
package com.garmin.monkeybrains.languageserver.requests;

import com.garmin.monkeybrains.compiler2.ir.namespace.Classdef;
import com.garmin.monkeybrains.compiler2.ir.namespace.Functiondef;
import com.garmin.monkeybrains.compiler2.ir.namespace.Namespace;
import com.garmin.monkeybrains.compiler2.ir.namespace.NamespaceId;
import com.garmin.monkeybrains.compiler2.ir.namespace.Valuedef;
import com.garmin.monkeybrains.compiler2.ir.types.Type;
import com.garmin.monkeybrains.compiler2.project.BarrelProject;
import com.garmin.monkeybrains.jungle.Qualifier;
import com.garmin.monkeybrains.languageserver.LSClientLogger;
import com.garmin.monkeybrains.languageserver.project.FileContext;
import com.garmin.monkeybrains.languageserver.project.FileManager;
import com.garmin.monkeybrains.languageserver.project.MonkeyCSymbolContext;
import com.garmin.monkeybrains.languageserver.project.MssFileContext;
import com.garmin.monkeybrains.languageserver.project.SymbolContext;
import com.garmin.monkeybrains.languageserver.workspace.WorkspaceContext;

import java.io.File;
import java.util.Collection;
import java.util.Map;

import org.eclipse.lsp4j.PrepareRenameParams;
import org.eclipse.lsp4j.PrepareRenameResult;

public class PrepareRenameContext {

    /**
     * Set once by the constructor and never changed; null when the rename is refused or a context
     * lookup fails.
     */
    private final PrepareRenameResult mResult;

    public PrepareRenameContext(FileManager fileManager, PrepareRenameParams params, RequestContext requestCtx) {
        mResult = createPrepareRenameResult(fileManager, params, requestCtx);
    }

    public PrepareRenameResult getPrepareRenameResult() {
        return mResult;
    }

    private PrepareRenameResult createPrepareRenameResult(FileManager fileManager, PrepareRenameParams params, RequestContext requestCtx) {
        File file = requestCtx.getFile();
        // Requests on a file named exactly UnitTests.mcgen are always refused.
        if (file.getName().equals("UnitTests.mcgen")) {
            return null;
        }

        FileContext fileCtx = fileManager.getContextForFile(file);
        if (fileCtx == null) {
            LSClientLogger.getInstance().logError(String.format("Unable to build references for file '%s'.", file.getAbsolutePath()));
            return null;
        }

        SymbolContext symbolCtx = fileCtx.getSymbolAtPosition(file, params.getPosition());
        if (symbolCtx == null) {
            LSClientLogger.getInstance().logError(String.format("Unable to find symbol in file '%s'.", file.getAbsolutePath()));
            return null;
        }

        String name = symbolCtx.getName();
        // The result is built up front from the symbol's range and name, and each accepting branch
        // below returns this same object.
        PrepareRenameResult result = new PrepareRenameResult(symbolCtx.getRange(), name);
        // Annotations and symbol constants skip all namespace checks.
        if (symbolCtx.isAnnotation() || symbolCtx.isSymbolConstant()) {
            return result;
        }

        WorkspaceContext workspaceCtx = requestCtx.getWorkspaceContext();
        if (symbolCtx instanceof MssFileContext.MssSymbolContext) {
            NamespaceId id = ((MssFileContext.MssSymbolContext)symbolCtx).getId();
            if (isIdValidRename(id, workspaceCtx, fileManager)) {
                return result;
            }
        }
        else if (symbolCtx instanceof MonkeyCSymbolContext) {
            MonkeyCSymbolContext monkeyCtx = (MonkeyCSymbolContext)symbolCtx;
            // Locals are accepted without any namespace check.
            if (monkeyCtx.isLocal()) {
                return result;
            }
            Valuedef value = monkeyCtx.getValuedef();
            // A non-local symbol with no valuedef falls through to the final null.
            if (value != null) {
                if (value instanceof Functiondef && !isFunctionValidRename((Functiondef)value, workspaceCtx.getNamespace())) {
                    return null;
                }

                if (isIdValidRename(value.getId(), workspaceCtx, fileManager)) {
                    return result;
                }
            }
        }
        else {
            // Symbol contexts that are neither MSS nor Monkey C are accepted as they are.
            return result;
        }
        return null;
    }

    /**
     * Returns true for functions that are not class members, or are static or private, since these
     * take no part in overriding. Otherwise it follows the same name up the superclass chain. It
     * returns true as soon as a superclass lacks the member. It returns false when the walk
     * reaches a Toybox function, or a class or superclass that does not resolve to a Classdef.
     */
    private boolean isFunctionValidRename(Functiondef func, Namespace namespace) {
        if (!func.isClassMember() || func.isStatic() || func.getVisibility() == Valuedef.Visibility.PRIVATE) {
            return true;
        }

        // Don't allow renaming initialize().
        Valuedef v = func;
        NamespaceId vId = v.getId();
        String name = vId.getLastModule();
        if (name.equals("initialize")) {
            return false;
        }

        // Walk up the superclasses; an override of a Toybox function can't be renamed.
        do {
            // Each pass starts from the class that declares the current member, so classes that
            // only inherit it are skipped.
            NamespaceId parentId = vId.getParent();
            Type parent = namespace.find(parentId);
            if (!(parent instanceof Classdef)) {
                return false;
            }

            NamespaceId superClassId = ((Classdef)parent).getSuperClass();
            Type superClass = namespace.find(superClassId);
            if (!(superClass instanceof Classdef)) {
                return false;
            }

            v = ((Classdef)superClass).getMember(name, namespace, false);
            if (v == null) {
                return true;
            }

            // The loop repeats while the member found is not a function or lies outside Toybox;
            // finding a Toybox function ends it and refuses the rename.
            vId = v.getId();
        } while (!(v instanceof Functiondef) || !v.getId().startsWith(NamespaceId.TOYBOX));

        return false;
    }

    /**
     * Toybox ids are never renamable. Under Rez, only ids strictly below REZ_STYLES pass, and only
     * if no device personality MSS file defines them. Any other id is refused when it lies in the
     * global namespace of any barrel project the workspace evaluates.
     */
    private boolean isIdValidRename(NamespaceId id, WorkspaceContext workspaceCtx, FileManager fileManager) {
        // Check for Toybox IDs.
        if (id.startsWith(NamespaceId.TOYBOX)) {
            return false;
        }

        // Only styles may be renamed within Rez.
        if (id.startsWith(NamespaceId.REZ)) {
            if (id.equals(NamespaceId.REZ)) {
                return false;
            }

            if (!id.startsWith(NamespaceId.REZ_STYLES)) {
                return false;
            }
            else if (id.equals(NamespaceId.REZ_STYLES)) {
                return false;
            }

            // Check whether a style is defined in a device personality file.
            Collection<File> mssFiles = workspaceCtx.getMssFiles();
            // MSS files whose context cannot be loaded are skipped rather than failing the check.
            for (File mssFile : mssFiles) {
                MssFileContext mssFileContext = fileManager.getContextForMssFile(mssFile);
                if (mssFileContext != null && mssFileContext.isDevicePersonality() && mssFileContext.getDefinedSymbol(id) != null) {
                    return false;
                }
            }
        }
        else {
            // Don't allow symbols defined within a barrel to have their name changed.
            Map<BarrelProject, Qualifier> barrelProjects = workspaceCtx.getBarrelEvaluatedProjects();
            // A null map means there are no barrel projects, so nothing is excluded.
            if (barrelProjects != null) {
                for (BarrelProject barrel : barrelProjects.keySet()) {
                    if (id.startsWith(NamespaceId.get(NamespaceId.GLOBALS, barrel.getBarrelNamespace()))) {
                        return false;
                    }
                }
            }
        }

        return true;
    }
}
