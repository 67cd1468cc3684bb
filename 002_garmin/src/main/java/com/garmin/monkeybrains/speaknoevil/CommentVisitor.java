/*
 * Walks a parsed MonkeyC2020 source tree and builds documentation model entries (modules, classes,
 * functions, variables, constants, enum groups and named types) beneath the root module of the
 * HtmlContext. A stack of open containers, seeded with that root, supplies each new entry's
 * parent; module and class visits push before visiting their children and pop afterwards, and a
 * module that is reopened is merged by looking up its name. Declaration visitors first drop hidden
 * or disabled symbols, then attach the attributes decomposed from the "//" comments just before
 * the declaration, then apply annotations. Type references are resolved by a TypeVisitor built
 * from getImports, and the import list is cleared at each program, so a file's import statements
 * only affect the declarations after them in that file.
 */
package com.garmin.monkeybrains.speaknoevil;

import com.garmin.connectiq.common.antlr.monkeybrains.MonkeyC2020BaseVisitor;
import com.garmin.connectiq.common.antlr.monkeybrains.MonkeyC2020Parser;
import com.garmin.connectiq.common.devices.ConnectIQVersion;
import com.garmin.monkeybrains.compiler2.ir.PropertiesHandler;
import com.garmin.monkeybrains.compiler2.monkeyc.visitors.ProgramVisitor;
import com.garmin.monkeybrains.speaknoevil.html.HtmlContext;
import com.garmin.monkeybrains.speaknoevil.model.Const;
import com.garmin.monkeybrains.speaknoevil.model.EnumGroup;
import com.garmin.monkeybrains.speaknoevil.model.Function;
import com.garmin.monkeybrains.speaknoevil.model.Function.Argument;
import com.garmin.monkeybrains.speaknoevil.model.Module;
import com.garmin.monkeybrains.speaknoevil.model.ModuleEntry;
import com.garmin.monkeybrains.speaknoevil.model.ModuleEntry.AppType;
import com.garmin.monkeybrains.speaknoevil.model.MonkeyClass;
import com.garmin.monkeybrains.speaknoevil.model.NamedType;
import com.garmin.monkeybrains.speaknoevil.model.Var;
import com.garmin.monkeybrains.speaknoevil.model.attributes.CommentAttribute;
import com.garmin.monkeybrains.speaknoevil.model.types.AnyType;
import com.garmin.monkeybrains.speaknoevil.model.types.MonkeyType;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Stack;

import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.Token;

public class CommentVisitor extends MonkeyC2020BaseVisitor<ModuleEntry> {

    /**
     * Containers that are open, with the root module at the bottom and the innermost module, class
     * or enum group on top; visitors cast the top to Module or EnumGroup to find the parent of a
     * new entry.
     */
    private final Stack<ModuleEntry> mModules;

    /**
     * Absolute ids of this file's import statements, cleared in visitProgram and appended last by
     * getImports.
     */
    private final List<ModuleId> mImports;

    private final CommonTokenStream mTokenStream;

    private final Properties mProperties;

    private final HtmlContext mContext;

    private final File mFile;

    private final boolean mIsApiBuild;

    /**
     * Device names keyed by a source file's absolute path; read by setDuplicateInfo for non-API
     * builds.
     */
    private final Map<String, List<String>> mDeviceFiles;

    /**
     * Maps an annotation name to the devices it removes from a file's device list.
     */
    private final Map<String, List<String>> mDeviceExcludes;

    /**
     * Full device count; a computed list of exactly this size is not recorded on the entry.
     */
    private final int mNumDevices;

    /**
     * Numbers enum groups declared without a name; it is not reset per file, so numbers keep
     * rising across every file this visitor walks.
     */
    private int mGroupCount;

    /**
     * Both the plain and the "BeforeVersion" form of each disable annotation map to the same app
     * type; visitAnnotations checks the suffix to decide whether a version is read.
     */
    private static final Map<String, AppType> DISABLE_ANNOTATIONS = new HashMap<>();

    static {
        DISABLE_ANNOTATIONS.put("disableAudioContentProvider", AppType.AUDIO_CONTENT_PROVIDER);
        DISABLE_ANNOTATIONS.put("disableAudioContentProviderBeforeVersion", AppType.AUDIO_CONTENT_PROVIDER);
        DISABLE_ANNOTATIONS.put("disableBackground", AppType.BACKGROUND);
        DISABLE_ANNOTATIONS.put("disableBackgroundBeforeVersion", AppType.BACKGROUND);
        DISABLE_ANNOTATIONS.put("disableDataField", AppType.DATA_FIELD);
        DISABLE_ANNOTATIONS.put("disableDataFieldBeforeVersion", AppType.DATA_FIELD);
        DISABLE_ANNOTATIONS.put("disableGlance", AppType.GLANCE);
        DISABLE_ANNOTATIONS.put("disableGlanceBeforeVersion", AppType.GLANCE);
        DISABLE_ANNOTATIONS.put("disableWatchApp", AppType.WATCH_APP);
        DISABLE_ANNOTATIONS.put("disableWatchAppBeforeVersion", AppType.WATCH_APP);
        DISABLE_ANNOTATIONS.put("disableWatchFace", AppType.WATCH_FACE);
        DISABLE_ANNOTATIONS.put("disableWatchFaceBeforeVersion", AppType.WATCH_FACE);
        DISABLE_ANNOTATIONS.put("disableWidget", AppType.WIDGET);
        DISABLE_ANNOTATIONS.put("disableWidgetBeforeVersion", AppType.WIDGET);
    }

    public CommentVisitor(HtmlContext aContext, File aFile, CommonTokenStream aTokenStream, Properties aProps, Map<String, List<String>> deviceFiles, Map<String, List<String>> deviceExcludes, int numDevices) {
        super();

        mTokenStream = aTokenStream;
        mProperties = aProps;
        mContext = aContext;
        mFile = aFile;
        mModules = new Stack<>();
        // The root is pushed here so a top-level declaration always finds a parent when it peeks
        // at the stack.
        mModules.push(mContext.getRootModule());
        mImports = new ArrayList<>();
        mGroupCount = 0;
        mIsApiBuild = aContext.isApiBuild();
        mDeviceFiles = deviceFiles;
        mDeviceExcludes = deviceExcludes;
        mNumDevices = numDevices;
    }

    public Context getContext() {
        return mContext;
    }

    private void reportSyntaxError(ParserRuleContext ruleCtx, String type) {
        // Reports the line where the rule starts and its full source text, tagged with the kind of
        // declaration that could not be matched.
        mContext.getErrorHandler().reportError(mFile, ruleCtx.start.getLine(), Error.Code.UNKNOWN_SYNTAX, type, ruleCtx.getText());
    }

    @Override
    public ModuleEntry visitProgram(MonkeyC2020Parser.ProgramContext ctx) {
        // The first entry in a program is the top-level comment
        processCommentBlock(ctx.start);

        // Reset the imports for each file
        mImports.clear();

        // Children are visited only after the import list is cleared, so imports from the file
        // visited before cannot leak into this one.
        return visitChildren(ctx);
    }

    @Override
    public ModuleEntry visitImportdef(MonkeyC2020Parser.ImportdefContext ctx) {
        // The "$." prefix turns the written module path into an absolute id; null is returned so
        // the declaration visitors add no entry and attach no comment.
        ModuleId module = ModuleId.parse("$." + ctx.importModule.getText());
        mImports.add(module);
        return null;
    }

    /**
     * Without an API build, only the annotation names are copied onto the entry, and children of
     * modules and classes later inherit them through setDuplicateInfo. With an API build,
     * annotations set the minimum SDK filter, the hidden flag, a permission, supported devices and
     * app types.
     */
    public void visitAnnotations(ModuleEntry entry, Properties annotations, String parentModule) {
        if (!mIsApiBuild) {
            if (annotations != null) {
                entry.addAnnotations(annotations.keySet());
            }
            return;
        }

        ConnectIQVersion minVersion = null;
        // A minimum SDK version filters the device lists below: a device whose version is lower
        // than this one is left out.
        if (annotations.containsKey("minSdk")) {
            String value = annotations.getProperty("minSdk");
            minVersion = new ConnectIQVersion(value);
        }

        // Secret symbols are only checked against the included API list when the context hides
        // them; otherwise any privateApi annotation marks the entry hidden.
        if (isHiddenFromDocumentation(annotations, mContext.secretSymbolsHidden())) {
            entry.setIsHiddenFromDocumentation(true);
        }

        // Only visitModuledef passes a parent module name, so a permission is only recorded for
        // modules: the module name itself, or its mapping in mProperties when one exists.
        if (annotations.containsKey("requiresPermission") && (parentModule != null)) {
            if (mProperties.containsKey(parentModule)) {
                parentModule = mProperties.getProperty(parentModule);
            }

            entry.addPermission(parentModule);
        }

        Map<AppType, ConnectIQVersion> disabled = new HashMap<>();
        // Each key is checked both as a disable annotation and as a device-list key; keys that are
        // not strings are skipped.
        for (Object obj : annotations.keySet()) {
            if (!(obj instanceof String)) {
                continue;
            }
            String key = (String) obj;
            
            if (DISABLE_ANNOTATIONS.containsKey(key)) {
                AppType appType = DISABLE_ANNOTATIONS.get(key);
                ConnectIQVersion version = null;
                if (key.endsWith("BeforeVersion")) {
                    // Only the "BeforeVersion" forms carry a version; a plain disable annotation
                    // stores null, which means the app type is disabled for every version.
                    version = PropertiesHandler.getAppTypeVersion(annotations, key);
                }

                disabled.put(appType, version);
            }

            // A key beginning with "has" that also appears in mProperties names a device list:
            // entries are separated by commas, and each holds a device name and a version
            // separated by ";".
            if (mProperties.containsKey(key) && key.startsWith("has")) {
                String[] haz = mProperties.getProperty(key).split(",");
                for (String device : haz) {
                    String[] deviceInfo = device.split(";");

                    // With no minimum SDK the version part is ignored, so an entry with no ";" is
                    // still accepted.
                    if (minVersion == null) {
                        entry.addSupportedDevice(deviceInfo[0].trim());
                    } else {
                        try {
                            ConnectIQVersion deviceVersion = new ConnectIQVersion(deviceInfo[1].trim());
                            // Example: with minSdk v2, a device entry "d1;v3" is added and "d2;v1"
                            // is skipped, because v2 is greater than v1.
                            if (!minVersion.greaterThan(deviceVersion)) {
                                entry.addSupportedDevice(deviceInfo[0].trim());
                            }
                        } catch (ArrayIndexOutOfBoundsException | IllegalArgumentException ex) {
                            // An entry with no version part, or a version that fails to parse, is
                            // reported and skipped, and the remaining devices are still read.
                            mContext.getErrorHandler().reportError(Error.Code.FAILED_READING_DEVICE, deviceInfo[0].trim(), key);
                        }
                    }
                }
            }
        }

        // Once any disable annotation is present, every app type is listed. Types that are not
        // disabled get a null version, types disabled before a version get that version, and types
        // disabled outright are omitted. Example: disableGlance alone lists every type except
        // GLANCE.
        if (!disabled.isEmpty()) {
            for (AppType appType : AppType.values()) {
                if (disabled.containsKey(appType)) {
                    ConnectIQVersion version = disabled.get(appType);
                    if (version != null) {
                        entry.addAppType(appType, version);
                    }
                } else {
                    entry.addAppType(appType, null);
                }
            }
        }
    }

    /**
     * The flag's text is compared without regard to case; a null list is treated as having no
     * flags.
     */
    private boolean containsFlag(List<MonkeyC2020Parser.VisibilityLevelsContext> flags, String flag) {
        if (flags != null) {
            for (MonkeyC2020Parser.VisibilityLevelsContext f : flags) {
                if (f.getText().equalsIgnoreCase(flag)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Used only for non-API builds. The enclosing container's annotations are added to the list
     * from the entry's getAnnotations, and modules themselves are not given devices. The file's
     * device list is copied, so removals do not touch mDeviceFiles.
     */
    private void setDuplicateInfo(ModuleEntry entry) {
        if (!mIsApiBuild) {
            List<String> annotations = entry.getAnnotations();
            annotations.addAll(mModules.peek().getAnnotations());
            if ((mDeviceFiles != null) && !(entry instanceof Module)) {
                List<String> fileDevices = mDeviceFiles.get(mFile.getAbsolutePath());
                List<String> devices = (fileDevices != null) ? new ArrayList<>(fileDevices) : null;
                if ((devices != null) && !devices.isEmpty()) {
                    for (String annotation : annotations) {
                        if (mDeviceExcludes.containsKey(annotation)) {
                            devices.removeAll(mDeviceExcludes.get(annotation));
                        }
                    }
                    // Example: a file with 10 devices, mNumDevices of 10 and an annotation that
                    // excludes 2 leaves 8, which is recorded; if nothing is excluded the list
                    // stays at 10 and is not recorded.
                    if (devices.size() != mNumDevices) {
                        entry.addSupportedDevices(devices);
                    }
                }
            }
        }
    }

    @Override
    public ModuleEntry visitModuleDeclaration(MonkeyC2020Parser.ModuleDeclarationContext ctx) {

        MonkeyC2020Parser.AnnotationsContext annotations = ctx.annotations();
        Properties props = buildProperties(annotations);

        // Module-level declarations carry no visibility flags, so only the secret-symbol
        // annotation check can hide them; a hidden declaration yields no entry and its comment is
        // never read.
        if (isDisabled(null, props)) {
            return defaultResult();
        }

        // Process the comment before the content
        List<CommentAttribute> attributes = processCommentBlock(ctx.start);

        ModuleEntry child = null;

        if (ctx.moduledef() != null) {
            // For modules and classes, annotations are handled inside the def visitor before the
            // children are visited, and the comment is attached once all children are done.
            child = visitModuledef(ctx.moduledef(), props);
            child.addCommentAttributes(attributes, mContext.getErrorHandler());
        } else if (ctx.classdef() != null) {
            child = visitClassdef(ctx.classdef(), props);
            child.addCommentAttributes(attributes, mContext.getErrorHandler());
        } else {
            if (ctx.enumdef() != null) {
                child = visitEnumdef(ctx.enumdef(), props);
            } else if (ctx.functiondef() != null) {
                child = visitFunctiondef(ctx.functiondef());
            } else if (ctx.variabledef() != null) {
                child = visitVariabledef(ctx.variabledef());
            } else if (ctx.typedef() != null) {
                child = visitTypedef(ctx.typedef());
            } else if (ctx.importdef() != null) {
                child = visitImportdef(ctx.importdef());
            } else if (ctx.usingdef() != null) {
                child = visitUsingdef(ctx.usingdef());
            } else if (ctx.aliasdef() != null) {
                child = visitAliasdef(ctx.aliasdef());
            } else {
                reportSyntaxError(ctx, "module declaration");
                // An unrecognised declaration is reported and adds nothing to the tree.
                return null;
            }

            // Imports and aliases give null here, so they receive no comment, annotations or
            // device info.
            if (child != null) {
                child.addCommentAttributes(attributes, mContext.getErrorHandler());
                if (annotations != null) {
                    visitAnnotations(child, props, null);
                }

                setDuplicateInfo(child);
            }
        }
        return child;
    }

    @Override
    public ModuleEntry visitClassDeclaration(MonkeyC2020Parser.ClassDeclarationContext ctx) {
        MonkeyC2020Parser.AnnotationsContext annotations = ctx.annotations();
        Properties props = buildProperties(annotations);

        // Unlike module declarations, class members are checked against their private, protected
        // and hidden flags as well as the secret-symbol annotation.
        if (isDisabled(ctx.visibilityLevels(), props)) {
            return defaultResult();
        }

        // Process the comment before the content
        List<CommentAttribute> attributes = processCommentBlock(ctx.start);

        ModuleEntry child = null;
        if (ctx.classdef() != null) {
            child = visitClassdef(ctx.classdef(), props);
            child.addCommentAttributes(attributes, mContext.getErrorHandler());
        } else {
            if (ctx.enumdef() != null) {
                child = visitEnumdef(ctx.enumdef(), props);
            } else if (ctx.functiondef() != null) {
                child = visitFunctiondef(ctx.functiondef());
            } else if (ctx.variabledef() != null) {
                child = visitVariabledef(ctx.variabledef());
            } else if (ctx.typedef() != null) {
                child = visitTypedef(ctx.typedef());
            } else if (ctx.importdef() != null) {
                child = visitImportdef(ctx.importdef());
            } else if (ctx.usingdef() != null) {
                child = visitUsingdef(ctx.usingdef());
            } else if (ctx.aliasdef() != null) {
                child = visitAliasdef(ctx.aliasdef());
            } else {
                reportSyntaxError(ctx, "class declaration");
                return null;
            }

            if (child != null) {
                child.addCommentAttributes(attributes, mContext.getErrorHandler());
                if (annotations != null) {
                    visitAnnotations(child, props, null);
                }
                setDuplicateInfo(child);
            }
        }
        return child;
    }

    @Override
    public ModuleEntry visitModuledef(MonkeyC2020Parser.ModuledefContext ctx) {
        return visitModuledef(ctx, null);
    }

    /**
     * Looks up an existing entry with the same name in the parent first, so a module declared in
     * several files or blocks becomes one entry. Example: module A declared in two files yields
     * one A holding the members from both.
     */
    public ModuleEntry visitModuledef(MonkeyC2020Parser.ModuledefContext ctx, Properties annotations) {
        String module = ctx.id.getText();

        Module parent = (Module) mModules.peek();
        ModuleEntry cur = parent.find(module);

        if (cur == null) {
            cur = new Module(
                    parent.getModuleId(), // parent
                    module, // name
                    mFile, //file
                    ctx.start.getLine(), // line
                    parent.isHiddenFromDocumentation() // hidden
            );
            parent.addEntry(cur);
        }

        if (annotations != null) {
            // The module's own name is passed, which lets a requiresPermission annotation on a
            // module record a permission.
            visitAnnotations(cur, annotations, module);
        }

        setDuplicateInfo(cur);

        // Pushing before visiting makes every nested declaration use this module as its parent and
        // see its annotations in setDuplicateInfo; the pop restores the enclosing container.
        mModules.push(cur);
        visitChildren(ctx);
        mModules.pop();

        // Annotations are cleared after the children are done, so a later reopening of this module
        // starts without the annotations of this declaration.
        cur.getAnnotations().clear();

        return cur;
    }

    @Override
    public ModuleEntry visitClassdef(MonkeyC2020Parser.ClassdefContext ctx) {
        return visitClassdef(ctx, null);
    }

    /**
     * An existing entry is reused only when it is a MonkeyClass; if the name belongs to another
     * kind of entry, a new class is created and added beside it.
     */
    public ModuleEntry visitClassdef(MonkeyC2020Parser.ClassdefContext ctx, Properties annotations) {
        String module = ctx.id.getText();

        Module parent = (Module) mModules.peek();
        ModuleEntry cur = parent.find(module);

        if ((cur == null) || !(cur instanceof MonkeyClass)) {
            cur = new MonkeyClass(
                    parent.getModuleId(), // parent
                    module, // name
                    mFile, // file
                    ctx.start.getLine(), // line
                    parent.isHiddenFromDocumentation()); // hidden
            parent.addEntry(cur);
        }

        if (annotations != null) {
            visitAnnotations(cur, annotations, null);
        }

        setDuplicateInfo(cur);

        // The superclass name is stored as written, without resolving it, and getImports later
        // follows this link up the inheritance chain.
        if (ctx.extendsValue != null) {
            String extendText = (String) ctx.extendsValue.getText();
            ModuleId extendId = ModuleId.parse(extendText);
            ((MonkeyClass) cur).setExtends(extendId);
        }

        mModules.push(cur);
        visitChildren(ctx);
        mModules.pop();

        cur.getAnnotations().clear();

        return cur;
    }

    @Override
    public ModuleEntry visitVariabledef(MonkeyC2020Parser.VariabledefContext ctx) {
        Module parent = (Module) mModules.peek();
        // Types are resolved against the imports in scope at this depth of the container stack.
        TypeVisitor typeVisitor = new TypeVisitor(getImports());

        Var cur = null;

        // Each name in one definition becomes its own entry; an untyped name gets AnyType.
        for (MonkeyC2020Parser.VariabledefPairContext pair : ctx.variabledefPair()) {
            MonkeyType type = new AnyType();
            if (pair.typedecl() != null) {
                type = typeVisitor.visitTypedecl(pair.typedecl());
            }

            String name = pair.id.getText();

            Var var;
            if (ctx.CONST() != null) {
                var = new Const(
                        parent.getModuleId(), //parent
                        name, // name
                        type, // type
                        mFile, // file
                        ctx.start.getLine(), // line
                        parent.isHiddenFromDocumentation(), //hidden
                        parent.getDuplicateId(name)); // isDup
            } else {
                var = new Var(
                        parent.getModuleId(), //parent
                        name, // name
                        type, // type
                        mFile, // file
                        ctx.start.getLine(), // line
                        parent.isHiddenFromDocumentation(), //hidden
                        parent.getDuplicateId(name)); // isDup
            }

            // The initializer text is recorded only when the definition has no var keyword.
            if (pair.initializer != null && ctx.VAR() == null) {
                var.setInitialValue(pair.initializer.getText());
            }

            parent.addEntry(var);
            cur = var;
        }
        /*
            We treat each variable in the variabledef as its owns entry in the tree.
            The last one is returned, so only that one ends up getting the comment.
         */
        return cur;
    }

    @Override
    public ModuleEntry visitAliasdef(MonkeyC2020Parser.AliasdefContext ctx) {
        // Alias definitions are not documented; swallow them so nothing complains
        return null;
    }

    /**
     * Enum members are numbered in order. An integer initializer resets the counter to its value
     * plus one, while a non-integer initializer leaves the counter where it was. Example: A, B =
     * 5, C gives A = 0, B = "5" and C = 6.
     */
    public ModuleEntry visitEnumdef(MonkeyC2020Parser.EnumdefContext ctx, Properties annotations) {

        int enumValue = 0;

        Module parent = (Module) mModules.peek();

        EnumGroup cur;
        // A group without a name is numbered from mGroupCount instead.
        if (ctx.id != null) {
            String name = ctx.id.getText();
            cur = new EnumGroup(
                    parent.getModuleId(),
                    name,
                    mFile,
                    ctx.start.getLine(),
                    (parent.isHiddenFromDocumentation()));
        } else {
            cur = new EnumGroup(
                    parent.getModuleId(),
                    mGroupCount++,
                    mFile,
                    ctx.start.getLine(),
                    (parent.isHiddenFromDocumentation()));
        }

        // The group is pushed so that visitEnumDeclaration, which casts the top of the stack to
        // EnumGroup, adds each member to this group.
        mModules.push(cur);
        for (MonkeyC2020Parser.EnumDeclarationContext mynum : ctx.enumDeclaration()) {

            MonkeyC2020Parser.AnnotationsContext enumAnnotationCtx = mynum.annotations();
            Properties enumAnnotations = buildProperties(enumAnnotationCtx);

            // A disabled member is skipped before the counter moves, so it uses up no value.
            if (isDisabled(null, enumAnnotations)) {
                continue;
            }

            ModuleEntry entry = visitEnumDeclaration(mynum);

            if (enumAnnotations != null) {
                visitAnnotations(entry, enumAnnotations, null);
            }

            // Comments are read from each member's own first token, so every member gets its own
            // comment.
            List<CommentAttribute> attributes = processCommentBlock(mynum.start);
            entry.addCommentAttributes(attributes, mContext.getErrorHandler());

            if (mynum.initializer != null) {
                String value = mynum.initializer.getText();
                try {
                    enumValue = Integer.parseInt(value) + 1;
                } catch (final NumberFormatException ex) { /*pass*/ }
                // The member already holds its initializer text from visitEnumDeclaration, so only
                // the counter is updated here.
                continue;
            }

            ((Const) entry).setInitialValue(Integer.toString(enumValue));
            enumValue++;
        }
        mModules.pop();

        // The group is added to its parent only after all members are processed.
        parent.addEntry(cur);
        return cur;
    }

    @Override
    public ModuleEntry visitEnumDeclaration(MonkeyC2020Parser.EnumDeclarationContext ctx) {
        // Must be called only while an EnumGroup is on top of the stack; visitEnumdef arranges
        // this.
        String name = ctx.id.getText();

        // Will assume that the visitEnumdef has handled pushing a parent
        EnumGroup parent = (EnumGroup) mModules.peek();

        Const cur = new Const(
                parent.getModuleId(), // parent
                name, //name,
                new AnyType(), // type
                mFile, // file
                ctx.start.getLine(), // line
                (parent.isHiddenFromDocumentation()), // hidden
                parent.getDuplicateId(name)); // isDup

        if (ctx.initializer != null) {
            cur.setInitialValue(ctx.initializer.getText());
        }

        parent.addEntry(cur);
        return cur;
    }

    @Override
    public ModuleEntry visitTypedef(MonkeyC2020Parser.TypedefContext ctx) {
        String name = ctx.name.getText();

        // The import list is built before the parent is read; both use the current container
        // stack.
        TypeVisitor typeVisitor = new TypeVisitor(getImports());
        Module parent = (Module) mModules.peek();

        MonkeyType type = typeVisitor.visitTypedecl(ctx.typedecl());
        NamedType namedType = new NamedType(
                parent.getModuleId(), // parent
                name, // name
                type, // type
                mFile, // file
                ctx.start.getLine(), // line
                (parent.isHiddenFromDocumentation()), // hidden
                parent.getDuplicateId(name)); // isDup

        parent.addEntry(namedType);
        return namedType;
    }

    @Override
    public ModuleEntry visitFunctiondef(MonkeyC2020Parser.FunctiondefContext ctx) {
        Module parent = (Module) mModules.peek();

        List<Argument> paramList = new ArrayList<>();
        TypeVisitor typeVisitor = new TypeVisitor(getImports());
        MonkeyC2020Parser.FunctionSignatureContext funcsig = ctx.functionSignature();
        // Parameters are kept in declaration order, and one with no declared type becomes AnyType.
        for (MonkeyC2020Parser.ParamDeclPairContext param : funcsig.paramDecl().paramDeclPair()) {
            String name = param.arg.getText();
            MonkeyType type = new AnyType();
            if (param.argType != null) {
                type = typeVisitor.visitTypedecl(param.argType);
            }
            paramList.add(new Argument(name, type));
        }

        // The return type defaults to AnyType when no return declaration is written.
        MonkeyType returnType = new AnyType();
        if (funcsig.returndecl() != null) {
            MonkeyC2020Parser.ReturndeclContext returnTypeCtx = funcsig.returndecl();
            returnType = typeVisitor.visitReturndecl(returnTypeCtx);
        }

        String name = funcsig.id.getText();
        Function cur = new Function(
                parent.getModuleId(), // parent
                funcsig.id.getText(), //func
                paramList, // arglist
                returnType, // rettype
                mFile, // file
                ctx.start.getLine(), //line
                (parent.isHiddenFromDocumentation()), // hidden
                parent.getDuplicateId(name)); // isDup

        parent.addEntry(cur);
        return cur;
    }

    /**
     * Collects the hidden-channel tokens between the previous visible token and the given one,
     * keeps those that are line comments starting with "//" along with their line numbers, and
     * hands them to CommentDecomposer. No comment gives an empty line list, and a null result from
     * the token stream is treated the same way.
     */
    private List<CommentAttribute> processCommentBlock(Token _start) {
        List<CommentLine> _commentLines = new ArrayList<>();

        // Obtain the comment lines to the left of the token
        List<Token> tokens = mTokenStream.getHiddenTokensToLeft(_start.getTokenIndex());
        if (tokens != null) {
            for (Token token : tokens) {

                // The lexer will include any WHITE_SPACE before the comment
                // so we filter to only include the comments (token type 96)
                if (token.getType() == 96) {
                    String commentText = token.getText().trim();
                    if (commentText.startsWith("//")) {
                        _commentLines.add(new CommentLine(token.getLine(), commentText));
                    }
                }
            }
        }

        // Build a comment block out of the lines and then decompose it into tags
        CommentDecomposer decomposer = new CommentDecomposer();

        return decomposer.decompose(
            _commentLines,
            mFile,
            mContext.getErrorHandler()
        );
    }

    /**
     * A private flag hides the symbol only when private symbols are hidden; "hidden" and
     * "protected" flags both count as protected. The secret check is asked to test the included
     * API list, so a privateApi annotation naming an included API keeps the symbol.
     */
    private boolean isDisabled(
            List<MonkeyC2020Parser.VisibilityLevelsContext> aFlags,
            Properties annotations) {

        if (aFlags != null) {
            boolean isPrivate = containsFlag(aFlags, "private");
            if (isPrivate && mContext.privateSymbolsHidden()) {
                return true;
            }

            boolean isProtected = containsFlag(aFlags, "hidden") || containsFlag(aFlags, "protected");
            if (isProtected && mContext.protectedSymbolsHidden()) {
                return true;
            }
        }

        if (mContext.secretSymbolsHidden() && isHiddenFromDocumentation(annotations, true)) {
            return true;
        }

        return false;
    }

    /**
     * Decides whether annotations mark a symbol as hidden; null annotations mean not hidden.
     * privateApi takes priority over hideFromDocumentation when both are present.
     */
    private boolean isHiddenFromDocumentation(Properties annotations, boolean checkForIncluded) {
        if (annotations == null) {
            return false;
        }

        if (annotations.containsKey("privateApi")) {
            String annotationValue = (String)annotations.getProperty("privateApi");

            // A privateApi with no value, with the value "true", or checked without the included
            // list hides the symbol at once.
            if ((annotationValue == null)
                   || annotationValue.equals("true")
                   || !checkForIncluded)
            {
                return true;
            }
            
            annotationValue = annotationValue.trim();
            // Example: "[a, b]" loses its brackets and splits into "a" and " b"; each part is
            // trimmed, and if either is an included API the symbol stays visible.
            if (annotationValue.startsWith("[")
                   && annotationValue.endsWith("]"))
            {
                annotationValue = annotationValue.substring(1, annotationValue.length()-1);
            }
            
            final String[] symbols = annotationValue.split(",");
            for(int i=0; i < symbols.length; i++) {
                if (mContext.isIncludedApi(symbols[i].trim())) {
                    return false;
                }
            }
            return true;
            
        } else if (annotations.containsKey("hideFromDocumentation")) {
            
            // hideFromDocumentation always hides the symbol; a value other than "true" is reported
            // but does not change that.
            String value = (String)annotations.getProperty("hideFromDocumentation");
            if (value != null && !value.equals("true")) {
                mContext.getErrorHandler().reportError(
                       mFile,
                       Error.Code.UNEXPECTED_ANNOTATION,
                       ":hideFromDocumentation",
                       "annotation does not accept arguments");
            }
            
            return true;
        }

        return false;
    }

    /**
     * A null context gives null, which callers read as no annotations at all. The key and value
     * come from the annotation's symbol reference, and one pair of surrounding double quotes is
     * removed from the value. If a key is repeated, the later value replaces the earlier one.
     */
    private Properties buildProperties(MonkeyC2020Parser.AnnotationsContext ctx) {
        if (ctx == null) {
            return null;
        }

        Properties props = new Properties();
        for (MonkeyC2020Parser.AnnotationContext annotation : ctx.annotation()) {
            MonkeyC2020Parser.SymbolrefIdContext symbolRefCtx = annotation.annotationId().symbolrefId();

            String key = ProgramVisitor.buildSymbolName(symbolRefCtx);
            String value = ProgramVisitor.buildSymbolValue(symbolRefCtx);

            if (value.startsWith("\"") && value.endsWith("\"")) {
                value = value.substring(1, value.length() - 1);
            }

            props.put(key, value);
        }

        return props;
    }

    /**
     * Builds an ordered scope for type lookup: enclosing containers from innermost to root, then
     * the superclass chain of the innermost class, then the Lang module unless it is already in
     * the list, then this file's imports.
     */
    private List<ModuleId> getImports() {
        List<ModuleId> imports = new ArrayList<>();

        ModuleId lang = ModuleId.parse("$.Toybox.Lang");

        // Start by adding all the modules in the local iterator
        Stack<ModuleEntry> moduleRoots = new Stack<>();
        // Stack.addAll copies from bottom to top, so popping the copy yields the innermost
        // container first. Example: a stack of root, A, B gives B, A, root.
        moduleRoots.addAll(mModules);
        while (!moduleRoots.isEmpty()) {
            imports.add(moduleRoots.peek().getModuleId());
            moduleRoots.pop();
        }

        // If we're within a class, go up our inheritance tree and
        // add all the classes we extend
        if (mModules.peek() instanceof MonkeyClass) {
            MonkeyClass cur = (MonkeyClass) mModules.peek();
            // The chain ends at a class with no superclass, or at a superclass that the context
            // cannot find as a MonkeyClass; an unresolved superclass id is still added before the
            // walk stops.
            while (cur != null) {
                ModuleId superclass = cur.getExtends();
                if (superclass == null) {
                    break;
                }

                imports.add(superclass);

                ModuleEntry entry = mContext.find(cur.getExtends());
                if (entry instanceof MonkeyClass) {
                    cur = (MonkeyClass) entry;
                } else {
                    cur = null;
                }
            }
        }

        if (!imports.contains(lang)) {
            imports.add(lang);
        }

        // Finally add all the imports we have collected
        imports.addAll(mImports);

        return imports;
    }
}
