/*
 * Builds a symbol database from parsed API source by walking the parse tree and recording each
 * definition's name with a minimum SDK version and a visibility level. A stack of enclosing
 * scopes, seeded with a root entry named "Toybox", is shared by all visits: each definition
 * creates an entry, runs processAnnotations (inherit parent flags, drop excluded entries, set min
 * SDK, register apiSymbols), then processVisibilityLevels, then adds its names to the shared
 * SymbolsDb. Scope-forming visits push the entry before visiting children and pop afterwards, so
 * qualified and mangled names come from the stack contents. Symbol constants inside subscripts are
 * checked against the symbols recorded so far, and missing ones become errors in the
 * SymbolsDbContext.
 */
package com.garmin.monkeybrains.symbolsdb;

import com.garmin.connectiq.common.antlr.monkeybrains.MonkeyC2020BaseVisitor;
import com.garmin.connectiq.common.antlr.monkeybrains.MonkeyC2020Parser;
import com.garmin.connectiq.common.devices.ConnectIQVersion;
import com.garmin.monkeybrains.compiler2.Compiler2;
import com.garmin.monkeybrains.compiler2.Compiler2Context;
import com.garmin.monkeybrains.compiler2.codegen.Utils;
import com.garmin.monkeybrains.compiler2.ir.PropertiesHandler;
import com.garmin.monkeybrains.compiler2.ir.meta.FileInfo;
import com.garmin.monkeybrains.compiler2.ir.namespace.Valuedef;
import com.garmin.monkeybrains.compiler2.monkeyc.visitors.ProgramVisitor;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.Stack;

import org.antlr.v4.runtime.ParserRuleContext;

/**
 * The SymbolsDbBuilder walks the Toybox API sources and records each symbol with its
 * min sdk version and visibility in a SymbolsDb.
 *
 * Private symbols are stored under mangled names.
 */
public class SymbolsDbBuilder extends MonkeyC2020BaseVisitor<ModuleEntry> {
    private final SymbolsDb mSymbolsDb;
    private final ConnectIQVersion mVersion;
    private final SymbolsDbContext mContext;
    private final PropertiesHandler mPropertiesHandler;
    /**
     * Enclosing scopes with the root at the bottom; iterating a java.util.Stack runs bottom to
     * top, so the name builders below emit the outermost scope first.
     */
    private final Stack<ModuleEntry> mModules;
    private final String mFilename;

    /**
     * Numbers anonymous enum groups "0", "1", ... and is never reset, so each group built by this
     * instance gets a distinct name.
     */
    private int mGroupCount;
    /**
     * True while visiting inside a subscript, which is the only place visitSymbolConstant checks
     * symbols.
     */
    private boolean mInArrayAccess;

    public SymbolsDbBuilder(SymbolsDb aSymbolsDb, ConnectIQVersion aVersion, SymbolsDbContext aContext, String aFilename) {
        mSymbolsDb = aSymbolsDb;
        mVersion = aVersion;
        mContext = aContext;
        mFilename = aFilename;
        mGroupCount = 0;
        mInArrayAccess = false;

        // Used only to query annotation properties (excluded, hidden, private API, min SDK), so it
        // gets an empty list and a context holding just the build type.
        mPropertiesHandler = new PropertiesHandler(new ArrayList<>(), new Compiler2Context(mContext.getBuildType(), null), mContext.getIncludedApis(), mContext.getSdkVersion());

        mModules = new Stack<>();
        final ModuleEntry root = new ModuleEntry("Toybox");
        mModules.push(root);
        // The root is registered before any visit, at the builder's version and public docs
        // visibility.
        mSymbolsDb.addSymbol(getUnqualifiedName(root), mVersion, SymbolsDb.Entry.Visibility.PUBLIC_DOCS_API);
    }

    @Override
    public ModuleEntry visitModuledef(MonkeyC2020Parser.ModuledefContext ctx) {
        final ModuleEntry entry = new ModuleEntry(ctx.id.getText());
        final ModuleEntry parent = mModules.peek();
        if (processAnnotations(getAnnotationsContext(ctx), entry, parent)) {
            processVisibilityLevels(getVisibilityLevelsContext(ctx), entry, parent);
            mSymbolsDb.addSymbol(getUnqualifiedName(entry), entry.getMinSdkVersion(), entry.getVisibility());
            mSymbolsDb.addSymbol(getQualifiedName(entry), entry.getMinSdkVersion(), entry.getVisibility());
            mModules.push(entry);
            visitChildren(ctx);
            mModules.pop();
        }

        return null;
    }

    @Override
    public ModuleEntry visitClassdef(MonkeyC2020Parser.ClassdefContext ctx) {
        final ModuleEntry entry = new ModuleEntry(ctx.id.getText());
        final ModuleEntry parent = mModules.peek();
        if (processAnnotations(getAnnotationsContext(ctx), entry, parent)) {
            processVisibilityLevels(getVisibilityLevelsContext(ctx), entry, parent);
            mSymbolsDb.addSymbol(getUnqualifiedName(entry), entry.getMinSdkVersion(), entry.getVisibility());

            for(MonkeyC2020Parser.ClassDeclarationContext c : ctx.classDeclaration()) {
                if (c.flags != null) {
                    if (c.flags.getText().contains("static")) {
                        mSymbolsDb.addSymbol(getQualifiedStaticsName(entry), entry.getMinSdkVersion(), entry.getVisibility());
                        break;
                    }
                } else if (c.enumdef() != null) {
                    mSymbolsDb.addSymbol(getQualifiedStaticsName(entry), entry.getMinSdkVersion(), entry.getVisibility());
                    break;
                }
            }

            mModules.push(entry);
            visitChildren(ctx);
            mModules.pop();
        }

        return null;
    }

     @Override
    public ModuleEntry visitVariabledef(MonkeyC2020Parser.VariabledefContext ctx) {
        final ModuleEntry parent = mModules.peek();
        for (MonkeyC2020Parser.VariabledefPairContext pair : ctx.variabledefPair()) {
            final ModuleEntry entry = new ModuleEntry(pair.id.getText());
            if (processAnnotations(getAnnotationsContext(ctx), entry, parent)) {
                processVisibilityLevels(getVisibilityLevelsContext(ctx), entry, parent);

                if (entry.isPrivate()) {
                    mSymbolsDb.addSymbol(getMangledName(entry), entry.getMinSdkVersion(), entry.getVisibility());
                } else {
                    mSymbolsDb.addSymbol(getUnqualifiedName(entry), entry.getMinSdkVersion(), entry.getVisibility());
                }
            }
        }

        return null;
    }

    @Override
    public ModuleEntry visitEnumdef(MonkeyC2020Parser.EnumdefContext ctx) {
        final ModuleEntry group = new ModuleEntry(String.format("%d", mGroupCount++));
        final ModuleEntry parent = mModules.peek();
        if (processAnnotations(getAnnotationsContext(ctx), group, parent)) {
            processVisibilityLevels(getVisibilityLevelsContext(ctx), group, parent);

            mModules.push(group);
            visitChildren(ctx);
            mModules.pop();
        }

        return null;
    }

    @Override
    public ModuleEntry visitEnumDeclaration(MonkeyC2020Parser.EnumDeclarationContext ctx) {
        ModuleEntry entry = new ModuleEntry(ctx.id.getText());
        ModuleEntry parent = mModules.peek();

        Properties enumProps = new Properties();
        // Enum declarations read their own annotations, so processAnnotations and
        // processEnumAnnotations parse the same annotations, the second into enumProps for the
        // checks below.
        if (processAnnotations(getAnnotationsContext(ctx), entry, parent) &&
                processEnumAnnotations(ctx.annotations(), entry, enumProps)) {
            String apiSymbol = getUnqualifiedName(entry);
            SymbolsDb.Entry.Visibility apiVisibility = entry.getVisibility();

            final Properties props = parent.getProperties();
            // Either the group's annotations or the value's own can lower the visibility; the null
            // check covers a group whose properties were never set.
            if ((props != null && mPropertiesHandler.isPrivateApi(props)) || mPropertiesHandler.isPrivateApi(enumProps)) {
                apiVisibility = SymbolsDb.Entry.Visibility.min(apiVisibility, SymbolsDb.Entry.Visibility.PRIVATE_API);
            }

            if ( (props != null && mPropertiesHandler.isHidden(props)) || mPropertiesHandler.isHidden(enumProps)) {
                apiVisibility = SymbolsDb.Entry.Visibility.min(apiVisibility, SymbolsDb.Entry.Visibility.PUBLIC_API);
            }
            mSymbolsDb.addSymbol(apiSymbol, entry.getMinSdkVersion(), apiVisibility);
        }
        return null;
    }

    @Override
    public ModuleEntry visitFunctiondef(MonkeyC2020Parser.FunctiondefContext ctx) {
        final ModuleEntry entry = new ModuleEntry(ctx.functionSignature().id.getText());
        final ModuleEntry parent = mModules.peek();
        if (processAnnotations(getAnnotationsContext(ctx), entry, parent)) {
            processVisibilityLevels(getVisibilityLevelsContext(ctx), entry, parent);
            if (entry.isPrivate()) {
                mSymbolsDb.addSymbol(getMangledName(entry), entry.getMinSdkVersion(), entry.getVisibility());
            } else {
                mSymbolsDb.addSymbol(getUnqualifiedName(entry), entry.getMinSdkVersion(), entry.getVisibility());
            }

            mModules.push(entry);
            visitChildren(ctx);
            mModules.pop();
        }

        return null;
    }

    @Override
    public ModuleEntry visitSymbolConstant(MonkeyC2020Parser.SymbolConstantContext ctx) {
        if (mInArrayAccess) {
            final MonkeyC2020Parser.SymbolOrKeywordContext id = ctx.symbolConstantId().symbolOrKeyword();
            if (id != null) {
                final String symbol = id.getText();
                // Checks against symbols recorded so far in the walk, so a symbol defined later in
                // the same pass is reported as missing; the error carries the file name and the
                // constant's starting line.
                if (!mSymbolsDb.hasSymbol(symbol)) {
                    final FileInfo fileInfo = new FileInfo(mFilename, ctx.start.getLine());
                    mContext.addError(new com.garmin.monkeybrains.compiler2.errors.Error(fileInfo, "The :apiSymbols annotation does not contain the symbol '" + symbol + "'."));
                }
            }
        }

        return null;
    }

    @Override
    public ModuleEntry visitArrayAccess(MonkeyC2020Parser.ArrayAccessContext ctx) {
        // Saving and restoring the previous value keeps the flag correct when subscripts nest.
        final boolean wasInArrayAccess = mInArrayAccess;
        mInArrayAccess = true;
        visitChildren(ctx);
        mInArrayAccess = wasInArrayAccess;
        return null;
    }

    @Override
    public ModuleEntry visitLvalueExtension(MonkeyC2020Parser.LvalueExtensionContext ctx) {
        // Only extensions carrying an expression are treated as subscripts; the flag is set for
        // their children and cleared afterwards.
        if (ctx.expression() != null) {
            mInArrayAccess = true;
            visitChildren(ctx);
            mInArrayAccess = false;
        }
        return null;
    }

    @Override
    public ModuleEntry visitTypedef(MonkeyC2020Parser.TypedefContext ctx) {
        if (ctx.name != null && ctx.typedecl() != null) {
            final ModuleEntry entry = new ModuleEntry(ctx.name.getText());
            final ModuleEntry parent = mModules.peek();
            if (processAnnotations(getAnnotationsContext(ctx), entry, parent)) {
                processVisibilityLevels(getVisibilityLevelsContext(ctx), entry, parent);

                mModules.push(entry);
                visitChildren(ctx);
                mModules.pop();
            }
        }

        return null;
    }

    @Override
    public ModuleEntry visitInterfaceType(MonkeyC2020Parser.InterfaceTypeContext ctx) {
        // pick out entry and function names so we can build symbols from them
        List<String> apiSymbols = new ArrayList<>();
        for (MonkeyC2020Parser.InterfaceEntryContext entry : ctx.interfaceEntry()) {
            String symbolName = null;
            if (entry.name != null) {
                symbolName = entry.name.getText();
            } else if (entry.functionSignature() != null) {
                final MonkeyC2020Parser.FunctionSignatureContext funcCtx = entry.functionSignature();
                if (funcCtx.id != null) {
                    symbolName = funcCtx.id.getText();
                }
            }

            if (symbolName != null) {
                apiSymbols.add(symbolName);
            }
        }

        final ModuleEntry parent = mModules.peek();
        final Properties props = parent.getProperties();
        for (String apiSymbol : apiSymbols) {
            SymbolsDb.Entry.Visibility apiSymbolVisibility = parent.getVisibility();

            if ((props != null && mPropertiesHandler.isPrivateApi(props))) {
                apiSymbolVisibility = SymbolsDb.Entry.Visibility.min(apiSymbolVisibility, SymbolsDb.Entry.Visibility.PRIVATE_API);
            }

            if (props != null && mPropertiesHandler.isHidden(props)) {
                apiSymbolVisibility = SymbolsDb.Entry.Visibility.min(apiSymbolVisibility, SymbolsDb.Entry.Visibility.PUBLIC_API);
            }

            mSymbolsDb.addSymbol(apiSymbol, mVersion, apiSymbolVisibility);
        }

        return null;
    }

    /**
     * Only declarations wrapped in a class declaration carry visibility flags; null means none,
     * which processVisibilityLevels tolerates.
     */
    private List<MonkeyC2020Parser.VisibilityLevelsContext> getVisibilityLevelsContext(ParserRuleContext child) {
        final ParserRuleContext parent = child.getParent();

        if (parent instanceof MonkeyC2020Parser.ClassDeclarationContext) {
            return ((MonkeyC2020Parser.ClassDeclarationContext) parent).visibilityLevels();
        }

        return null;
    }

    /**
     * Returns null for any other parent, which processAnnotations treats as no annotations.
     */
    private MonkeyC2020Parser.AnnotationsContext getAnnotationsContext(ParserRuleContext child) {
        final ParserRuleContext parent = child.getParent();
        if (child instanceof MonkeyC2020Parser.EnumDeclarationContext) {
            return ((MonkeyC2020Parser.EnumDeclarationContext) child).annotations();
        } else if (parent instanceof MonkeyC2020Parser.ModuleDeclarationContext) {
            return ((MonkeyC2020Parser.ModuleDeclarationContext) parent).annotations();
        } else if (parent instanceof MonkeyC2020Parser.ClassDeclarationContext) {
            return ((MonkeyC2020Parser.ClassDeclarationContext) parent).annotations();
        }

        return null;
    }

    /**
     * Returns false only when the annotations mark the entry excluded, telling callers to skip it.
     * Parent flags are copied first, so an entry's own annotations can add hidden or private-API
     * flags but never clear them. The min SDK is not inherited: it is the annotated value or else
     * the builder's version.
     */
    private boolean processAnnotations(MonkeyC2020Parser.AnnotationsContext ctx, ModuleEntry entry, ModuleEntry parent) {

        // Inherit hidden properties from parent
        if (parent.isHiddenFromDocumentation()) {
            entry.setHiddenFromDocumentation();
        }

        if (parent.isPrivateApi()) {
            entry.setPrivateApi();
        }

        if ( ctx != null) {
            Properties props = new Properties();
            List<String> apiSymbols = buildProperties(ctx, props);
            if (mPropertiesHandler.isExcluded(props)) {
                return false;
            }

            ConnectIQVersion minSdk = PropertiesHandler.getMinSdkAnnotation(mContext.getBuildType(), props);
            if (minSdk != null) {
                entry.setMinSdkVersion(minSdk);
            } else {
                entry.setMinSdkVersion(mVersion);
            }

            entry.setProperties(props);
            if (mPropertiesHandler.isHidden(props)) {
                entry.setHiddenFromDocumentation();
            }
            if (mPropertiesHandler.isPrivateApi(props)) {
                entry.setPrivateApi();
            }

            // Each listed apiSymbol is registered at the builder's version, not the entry's min
            // SDK, with the entry's visibility lowered by this annotation's own flags.
            for (String apiSymbol : apiSymbols) {
                SymbolsDb.Entry.Visibility apiSymbolVisibility = entry.getVisibility();

                if (mPropertiesHandler.isPrivateApi(props)) {
                    apiSymbolVisibility = SymbolsDb.Entry.Visibility.min(apiSymbolVisibility, SymbolsDb.Entry.Visibility.PRIVATE_API);
                }

                if (mPropertiesHandler.isHidden(props)) {
                    apiSymbolVisibility = SymbolsDb.Entry.Visibility.min(apiSymbolVisibility, SymbolsDb.Entry.Visibility.PUBLIC_API);
                }

                // Recorded immediately, so these names are available to later subscript checks in
                // the walk.
                mSymbolsDb.addSymbol(apiSymbol, mVersion, apiSymbolVisibility);
            }
        } else {
            entry.setMinSdkVersion(mVersion);
        }
        return true;
    }

    /**
     * Fills the caller's props; the apiSymbols list from buildProperties is dropped here since
     * processAnnotations already registered it. The min SDK is overridden only when annotated,
     * otherwise the value set by processAnnotations stays.
     */
    private boolean processEnumAnnotations(MonkeyC2020Parser.AnnotationsContext ctx, ModuleEntry entry, Properties props) {
        if (ctx != null) {
            buildProperties(ctx, props);
            if (mPropertiesHandler.isExcluded(props)) {
                return false;
            }

            ConnectIQVersion minSdk = PropertiesHandler.getMinSdkAnnotation(mContext.getBuildType(), props);
            if (minSdk != null) {
                entry.setMinSdkVersion(minSdk);
            }

            if (mPropertiesHandler.isHidden(props)) {
                entry.setHiddenFromDocumentation();
            }
            if (mPropertiesHandler.isPrivateApi(props)) {
                entry.setPrivateApi();
            }
        }
        return true;
    }

    private List<String> buildProperties(MonkeyC2020Parser.AnnotationsContext ctx, Properties props) {
        List<String> apiSymbols = new LinkedList<>();
        for (MonkeyC2020Parser.AnnotationContext annotation : ctx.annotation()) {
            final MonkeyC2020Parser.SymbolrefIdContext symbolRefCtx = annotation.annotationId().symbolrefId();
            String key = ProgramVisitor.buildSymbolName(symbolRefCtx);
            String value = ProgramVisitor.buildSymbolValue(symbolRefCtx);

            // Check to see if this is an apiSymbol decl.
            if (mContext.getBuildType() == Compiler2.BuildType.PRG || !key.equals("apiSymbols")) {
                props.put(key, value);
            } else {
                // Strip the surrounding [] from the symbol list.
                if (value.startsWith("[") && value.endsWith("]")) {
                    value = value.substring(1, value.length() - 1);
                }

                // Example: the value "[x, y]" loses its brackets to give "x, y", which splits and
                // trims to "x" and "y".
                String[] symbols = value.split(",");
                for (String symbol : symbols) {
                    apiSymbols.add(symbol.trim());
                }
            }
        }
        return apiSymbols;
    }

    /**
     * Private is inherited from the parent; any PRIVATE flag sets it and returns early, and no
     * flag can clear an inherited private.
     */
    private void processVisibilityLevels(List<MonkeyC2020Parser.VisibilityLevelsContext> flags, ModuleEntry entry, ModuleEntry parent) {
        // Inherit private visibility from parent
        if (parent.isPrivate()) {
            entry.setPrivate();
        }

        if (flags != null) {
            for (MonkeyC2020Parser.VisibilityLevelsContext f : flags) {
                Valuedef.Visibility v = Valuedef.Visibility.getVisiblity(f.getText());
                if (v == Valuedef.Visibility.PRIVATE) {
                    entry.setPrivate();
                    return;
                }
            }
        }
    }

    /**
     * The whole stack, outermost first, is joined with "_" as the scope passed to
     * Utils.mangleSymbol with the short name; a private function f in class Bar in module Foo gets
     * scope "Toybox_Foo_Bar".
     */
    private String getMangledName(ModuleEntry aEntry) {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (ModuleEntry module : mModules) {
            if (first)
                first = false;
            else
                sb.append("_");

            sb.append(module.getShortName());
        }
        return Utils.mangleSymbol(aEntry.getShortName(), sb.toString(), true);
    }

    private String getUnqualifiedName(ModuleEntry aEntry) {
        return aEntry.getShortName();
    }

    /**
     * Every stack entry is followed by "_" and then the entry's own name, so this must be called
     * before the entry is pushed or its name would appear twice.
     */
    private String getQualifiedName(ModuleEntry aEntry) {
        final StringBuilder sb = new StringBuilder();
        for (ModuleEntry module : mModules) {
            sb.append(module.getShortName());
            sb.append("_");
        }

        sb.append(aEntry.getShortName());
        return sb.toString();
    }

    private String getQualifiedStaticsName(ModuleEntry aEntry) {
        final String qualifiedStatics = String.format("%s_%s", getQualifiedName(aEntry), "<statics>");
        return qualifiedStatics;
    }
}
