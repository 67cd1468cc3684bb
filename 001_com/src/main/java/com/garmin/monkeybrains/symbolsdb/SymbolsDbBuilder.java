/*
 * Walks a MonkeyC parse tree and records in the shared SymbolsDb the modules, classes, variables,
 * functions, enum values, interface members and annotation-listed symbols it finds, each with a
 * minimum SDK version and a visibility. A stack of ModuleEntry objects tracks the enclosing
 * declarations. Each declaration visit builds an entry and calls processAnnotations, which can
 * reject it and so skip the whole subtree. It then calls processVisibilityLevels, letting the
 * entry inherit flags from the top of the stack. Most such visits add names, then push the entry
 * while children are visited and pop it afterwards. Symbol constants inside index expressions are
 * checked against the database, and any miss is appended as an error to the SymbolsDbContext.
 */
package com.garmin.monkeybrains.symbolsdb;

import com.garmin.connectiq.common.antlr.monkeybrains.MonkeyC2020BaseVisitor;
import com.garmin.connectiq.common.antlr.monkeybrains.MonkeyC2020Parser;
import com.garmin.connectiq.common.devices.ConnectIQVersion;
import com.garmin.monkeybrains.compiler2.Compiler2;
import com.garmin.monkeybrains.compiler2.Compiler2Context;
import com.garmin.monkeybrains.compiler2.codegen.Utils;
import com.garmin.monkeybrains.compiler2.errors.Error;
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

public class SymbolsDbBuilder extends MonkeyC2020BaseVisitor<ModuleEntry> {
    private final SymbolsDb mSymbolsDb;
    /**
     * Gives each unnamed enum block a distinct numeric name ("0", "1", ...). It is never reset, so
     * numbering runs across everything this builder visits.
     */
    private int mGroupCount;
    /**
     * The bottom element is the root entry pushed in the constructor and never popped, so peek()
     * always has a parent. Iterating a Stack runs from bottom to top, so built names read
     * outermost first.
     */
    private final Stack<ModuleEntry> mModules;
    private final ConnectIQVersion mVersion;
    private final SymbolsDbContext mContext;
    /**
     * Built with an empty list and a Compiler2Context whose second argument is null; it is only
     * queried about property sets.
     */
    private final PropertiesHandler mPropertiesHandler;
    /**
     * True while children of an index expression are being visited; visitSymbolConstant only
     * checks symbols when it is set.
     */
    private boolean mInArrayAccess;
    private final String mFilename;

    public SymbolsDbBuilder(SymbolsDb aSymbolsDb,
                            ConnectIQVersion aVersion,
                            SymbolsDbContext aContext,
                            String aFilename) {
        mSymbolsDb = aSymbolsDb;
        mVersion = aVersion;
        mContext = aContext;
        mFilename = aFilename;
        mGroupCount = 0;
        mInArrayAccess = false;
        mPropertiesHandler = new PropertiesHandler(new ArrayList<>(),
                                                    new Compiler2Context(mContext.getBuildType(), null),
                                                    mContext.getSdkVersion());
        mModules = new Stack<>();
        // The root must be on the stack before any visit, because every visit method peeks at it
        // as the parent; it is recorded by bare name at the builder's version with PUBLIC_API
        // visibility.
        ModuleEntry root = new ModuleEntry("Toybox");
        mModules.push(root);

        //  Add the root module Toybox.
        mSymbolsDb.addSymbol(getUnqualifiedName(root),
                             mVersion,
                             SymbolsDb.Entry.Visibility.PUBLIC_API);
    }

    @Override
    public ModuleEntry visitModuledef(MonkeyC2020Parser.ModuledefContext ctx) {
        ModuleEntry entry  = new ModuleEntry(ctx.id.getText());
        ModuleEntry parent = mModules.peek();
        // A false result means the annotations exclude this module, so it is neither recorded nor
        // descended into.
        if (processAnnotations(getAnnotationsContext(ctx), entry, parent)) {
            processVisibilityLevels(getVisibilityLevelsContext(ctx), entry, parent);
            // A module is stored twice, bare and qualified; the qualified name is built before the
            // push, so with stack [R, A] module B gives "B" and "R_A_B".
            mSymbolsDb.addSymbol(getUnqualifiedName(entry),
                                 entry.getMinSdkVersion(),
                                 entry.getVisibility());
            mSymbolsDb.addSymbol(getQualifiedName(entry),
                                 entry.getMinSdkVersion(),
                                 entry.getVisibility());
            mModules.push(entry);
            visitChildren(ctx);
            mModules.pop();
        }
        return null;
    }

    @Override
    public ModuleEntry visitClassdef(MonkeyC2020Parser.ClassdefContext ctx) {
        ModuleEntry entry  = new ModuleEntry(ctx.id.getText());
        ModuleEntry parent = mModules.peek();
        if (processAnnotations(getAnnotationsContext(ctx), entry, parent)) {
            processVisibilityLevels(getVisibilityLevelsContext(ctx), entry, parent);
            // A class is stored only by bare name; its qualified name appears only in the statics
            // entry below.
            mSymbolsDb.addSymbol(getUnqualifiedName(entry),
                    entry.getMinSdkVersion(),
                    entry.getVisibility());

            // Add static class as module if there are any static declarations.
            for (MonkeyC2020Parser.ClassDeclarationContext c : ctx.classDeclaration()) {
                if (c.flags != null) {
                    if (c.flags.getText().contains("static")) {
                        mSymbolsDb.addSymbol(getQualifiedStaticsName(entry),
                                entry.getMinSdkVersion(),
                                entry.getVisibility());
                        break;
                    }
                } else if (c.enumdef() != null) {
                    mSymbolsDb.addSymbol(getQualifiedStaticsName(entry),
                            entry.getMinSdkVersion(),
                            entry.getVisibility());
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
        ModuleEntry parent = mModules.peek();
        // One declaration can define several pairs; each gets its own entry, but all share the
        // declaration's annotations and flags, which are re-read for every pair.
        for (MonkeyC2020Parser.VariabledefPairContext pair : ctx.variabledefPair()) {
            ModuleEntry entry  = new ModuleEntry(pair.id.getText());
            if (processAnnotations(getAnnotationsContext(ctx), entry, parent)) {
                processVisibilityLevels(getVisibilityLevelsContext(ctx), entry, parent);

                // Private names, whether declared private or inherited from a private parent, are
                // stored mangled with the enclosing path; others are stored bare. Variables are
                // not pushed since nothing is scoped under them.
                if (entry.isPrivate()) {
                    mSymbolsDb.addSymbol(getMangledName(entry),
                                         entry.getMinSdkVersion(),
                                         entry.getVisibility());
                } else {
                    mSymbolsDb.addSymbol(getUnqualifiedName(entry),
                            entry.getMinSdkVersion(),
                            entry.getVisibility());
                }
            }
        }

        return null;
    }

    @Override
    public ModuleEntry visitEnumdef(MonkeyC2020Parser.EnumdefContext ctx) {
        // An enum block has no name, so it is pushed under a counter name; the group is never
        // stored itself but passes its annotations, properties and flags on to its values.
        ModuleEntry group  = new ModuleEntry(String.format("%d", mGroupCount++));
        ModuleEntry parent = mModules.peek();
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
        // Holds only this value's own annotations, kept apart from the parent's properties for the
        // checks below.
        Properties enumProps = new Properties();
        if (processAnnotations(getAnnotationsContext(ctx), entry, parent)) {
            // getAnnotationsContext returns the value's own annotations, so both passes read the
            // same list: the first handles inheritance, exclusion and apiSymbols, and the second
            // fills enumProps and may override the minimum SDK.
            if (processEnumAnnotations(ctx.annotations(), entry, enumProps)) {
                String apiSymbol = getUnqualifiedName(entry);
                SymbolsDb.Entry.Visibility apiVisibility = entry.getVisibility();

                // The parent has null properties when it had no annotations, hence the null
                // checks.
                Properties props = parent.getProperties();
                // Visibility is only ever lowered, by taking Visibility.min with a cap when either
                // the parent's properties list this name or the value's own annotations mark it.
                if ((props != null && mPropertiesHandler.isHiddenSpotifyEnum(props, getUnqualifiedName(entry))) ||
                        mPropertiesHandler.isHiddenSpotify(enumProps)) {
                    apiVisibility = SymbolsDb.Entry.Visibility.min(apiVisibility,
                            SymbolsDb.Entry.Visibility.SPOTIFY_API);
                }
                if ((props != null && mPropertiesHandler.isEnumHidden(props, apiSymbol)) ||
                     mPropertiesHandler.isHidden(enumProps)) {
                    apiVisibility = SymbolsDb.Entry.Visibility.min(apiVisibility,
                            SymbolsDb.Entry.Visibility.HIDDEN_API);
                }

                mSymbolsDb.addSymbol(apiSymbol, entry.getMinSdkVersion(), apiVisibility);
            }
        }
        return null;
    }

    @Override
    public ModuleEntry visitFunctiondef(MonkeyC2020Parser.FunctiondefContext ctx) {
        // Functions follow the same private/mangled versus bare naming as variables, and are
        // pushed so declarations inside see them as parent.
        ModuleEntry entry = new ModuleEntry(ctx.functionSignature().id.getText());
        ModuleEntry parent = mModules.peek();
        if (processAnnotations(getAnnotationsContext(ctx), entry, parent)) {
            processVisibilityLevels(getVisibilityLevelsContext(ctx), entry, parent);

            if (entry.isPrivate()) {
                mSymbolsDb.addSymbol(getMangledName(entry),
                                     entry.getMinSdkVersion(),
                                     entry.getVisibility());
            } else {
                mSymbolsDb.addSymbol(getUnqualifiedName(entry),
                        entry.getMinSdkVersion(),
                        entry.getVisibility());
            }

            mModules.push(entry);
            visitChildren(ctx);
            mModules.pop();
        }
        return null;
    }

    @Override
    public ModuleEntry visitSymbolConstant(MonkeyC2020Parser.SymbolConstantContext ctx) {
        // Only symbol constants inside index expressions are checked; each must already be in the
        // database when it is reached, otherwise an error with this file name and the token's line
        // is recorded.
        if (mInArrayAccess) {
            MonkeyC2020Parser.SymbolOrKeywordContext id = ctx.symbolConstantId().symbolOrKeyword();
            if (id != null) {
                String symbol = id.getText();
                if (!mSymbolsDb.hasSymbol(symbol)) {
                    FileInfo fileInfo = new FileInfo(mFilename, ctx.start.getLine());
                    mContext.addError(new Error(fileInfo, String.format("The :apiSymbols annotation does not contain the symbol '%s'.",
                            symbol)));
                }
            }
        }
        return null;
    }

    @Override
    public ModuleEntry visitArrayAccess(MonkeyC2020Parser.ArrayAccessContext ctx) {
        // The flag is set while this node's children are visited, then restored.
        boolean wasInArrayAccess = mInArrayAccess;
        mInArrayAccess = true;
        visitChildren(ctx);
        // Restoring rather than clearing keeps the flag set when this access is itself nested
        // inside another index expression.
        mInArrayAccess = wasInArrayAccess;
        return null;
    }

    @Override
    public ModuleEntry visitLvalueExtension(MonkeyC2020Parser.LvalueExtensionContext ctx) {
        // An index expression means this is an array access.
        if (ctx.expression() != null) {
            // Extensions without an index expression are not descended into, so no symbol
            // constants below them are checked. The flag is set to false afterwards whatever it
            // was on entry.
            mInArrayAccess = true;
            visitChildren(ctx);
            mInArrayAccess = false;
        }
        return null;
    }

    @Override
    public ModuleEntry visitTypedef(MonkeyC2020Parser.TypedefContext ctx) {
        // Only named typedefs with a type declaration are handled. The typedef is not stored
        // itself; it is pushed so an interface type inside it uses its properties and visibility.
        if (ctx.name != null && ctx.typedecl() != null) {
            ModuleEntry entry = new ModuleEntry(ctx.name.getText());
            ModuleEntry parent = mModules.peek();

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
        List<String> apiSymbols = new ArrayList<>();
        // A member's name comes from its name token, else from its function signature id; members
        // with neither are skipped.
        for (MonkeyC2020Parser.InterfaceEntryContext entry : ctx.interfaceEntry()) {
            String symbolName = null;
            if (entry.name != null) {
                symbolName = entry.name.getText();
            } else if (entry.functionSignature() != null) {
                MonkeyC2020Parser.FunctionSignatureContext funcCtx = entry.functionSignature();
                if (funcCtx.id != null) {
                    symbolName = funcCtx.id.getText();
                }
            }
            if (symbolName != null) {
                apiSymbols.add(symbolName);
            }
        }

        // Each member is stored bare at the builder's version, not the typedef's minimum SDK.
        // Visibility starts from the enclosing entry's and is capped when its properties list the
        // member.
        ModuleEntry parent = mModules.peek();
        Properties props = parent.getProperties();
        for (String apiSymbol : apiSymbols)    {
            SymbolsDb.Entry.Visibility apiSymbolVisibility = parent.getVisibility();
            if (props != null && mPropertiesHandler.isHiddenSpotifyEnum(props, apiSymbol)) {
                apiSymbolVisibility =
                        SymbolsDb.Entry.Visibility.min(apiSymbolVisibility, SymbolsDb.Entry.Visibility.SPOTIFY_API);
            }
            if (props != null && mPropertiesHandler.isEnumHidden(props, apiSymbol)) {
                apiSymbolVisibility = SymbolsDb.Entry.Visibility.min(apiSymbolVisibility, SymbolsDb.Entry.Visibility.HIDDEN_API);
            }
            mSymbolsDb.addSymbol(apiSymbol, mVersion, apiSymbolVisibility);
        }

        return null;
    }

    private List<MonkeyC2020Parser.VisibilityLevelsContext> getVisibilityLevelsContext(ParserRuleContext child) {
        // Visibility flags sit on the wrapping class-level declaration; elsewhere null is returned
        // and only privacy inherited from the parent applies.
        ParserRuleContext parent = child.getParent();
        if (parent instanceof MonkeyC2020Parser.ClassDeclarationContext) {
            return ((MonkeyC2020Parser.ClassDeclarationContext)parent).visibilityLevels();
        }
        return null;
    }

    private MonkeyC2020Parser.AnnotationsContext getAnnotationsContext(ParserRuleContext child) {
        ParserRuleContext parent = child.getParent();
        // Enum values carry their annotations themselves; other declarations take them from the
        // wrapping module or class declaration, and null means unannotated.
        if (child instanceof MonkeyC2020Parser.EnumDeclarationContext) {
            return ((MonkeyC2020Parser.EnumDeclarationContext)child).annotations();
        } else if (parent instanceof MonkeyC2020Parser.ModuleDeclarationContext) {
            return ((MonkeyC2020Parser.ModuleDeclarationContext)parent).annotations();
        } else if (parent instanceof MonkeyC2020Parser.ClassDeclarationContext) {
            return ((MonkeyC2020Parser.ClassDeclarationContext)parent).annotations();
        }
        return null;
    }

    private boolean processAnnotations(MonkeyC2020Parser.AnnotationsContext ctx,
                                       ModuleEntry entry,
                                       ModuleEntry parent) {
        // Hidden flags pass down before the exclusion check, so everything under a hidden parent
        // stays hidden.
        if (parent.isSeeNoEvil()) {
            entry.setSeeNoEvil();
        }

        if (parent.isHideSpotifyApi()) {
            entry.setHideSpotifyApi();
        }

        // Returns false only when the annotations mark the entry excluded, and every caller then
        // skips recording and descending.
        if (ctx != null) {
            Properties props     = new Properties();
            List<String> apiSymbols = buildProperties(ctx, props);

            if (mPropertiesHandler.isExcluded(props)) {
                return false;
            }

            // The minimum SDK is not inherited: it comes from this entry's annotation, else the
            // builder's version, and unannotated entries also get the builder's version below.
            ConnectIQVersion minSdk = PropertiesHandler.getMinSdkAnnotation(mContext.getBuildType(), props);
            if (minSdk != null) {
                entry.setMinSdkVersion(minSdk);
            } else {
                entry.setMinSdkVersion(mVersion);
            }
            // Stored so children can consult these properties through parent.getProperties().
            entry.setProperties(props);

            if (mPropertiesHandler.isEnumHidden(props, getUnqualifiedName(entry))) {
                entry.setSeeNoEvil();
            }

            if (mPropertiesHandler.isHiddenSpotifyEnum(props, getUnqualifiedName(entry))) {
                entry.setHideSpotifyApi();
            }

            // Register each symbol listed in the :apiSymbols annotation.
            for (String apiSymbol : apiSymbols)    {
                // Listed symbols are stored at the builder's version, starting from the entry's
                // visibility and capped the same way as enum values.
                SymbolsDb.Entry.Visibility apiSymbolVisibility = entry.getVisibility();
                if (mPropertiesHandler.isHiddenSpotifyEnum(props, apiSymbol)) {
                    apiSymbolVisibility =
                            SymbolsDb.Entry.Visibility.min(apiSymbolVisibility, SymbolsDb.Entry.Visibility.SPOTIFY_API);
                }
                if (mPropertiesHandler.isEnumHidden(props, apiSymbol)) {
                    apiSymbolVisibility = SymbolsDb.Entry.Visibility.min(apiSymbolVisibility, SymbolsDb.Entry.Visibility.HIDDEN_API);
                }
                mSymbolsDb.addSymbol(apiSymbol, mVersion, apiSymbolVisibility);
            }
        } else {
            entry.setMinSdkVersion(mVersion);
        }

        return true;
    }

    private boolean processEnumAnnotations(MonkeyC2020Parser.AnnotationsContext ctx,
                                           ModuleEntry entry,
                                           Properties props) {
        // Unlike processAnnotations, it inherits nothing and sets no default minimum SDK. It tests
        // the whole property set with isHidden and isHiddenSpotify rather than looking up a name.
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
                entry.setSeeNoEvil();
            }

            if (mPropertiesHandler.isHiddenSpotify(props)) {
                entry.setHideSpotifyApi();
            }
        }

        return true;
    }

    private List<String> buildProperties(MonkeyC2020Parser.AnnotationsContext ctx, Properties props) {
        List<String> apiSymbols = new LinkedList<>();
        for (MonkeyC2020Parser.AnnotationContext annotation : ctx.annotation()) {
            MonkeyC2020Parser.SymbolrefIdContext symbolRefCtx = annotation.annotationId().symbolrefId();
            String key =  ProgramVisitor.buildSymbolName(symbolRefCtx);
            String value = ProgramVisitor.buildSymbolValue(symbolRefCtx);

            // For non-PRG builds an apiSymbols annotation becomes a list instead of a property:
            // "[foo, bar]" loses its brackets, splits on commas and trims to ["foo", "bar"]. For
            // PRG builds it is stored as an ordinary property and the list stays empty.
            if (mContext.getBuildType() != Compiler2.BuildType.PRG &&
                key.equals("apiSymbols")) {
                if (value.startsWith("[") && value.endsWith("]")) {
                    value = value.substring(1, value.length() - 1);
                }

                String [] symbols = value.split(",");
                for (String symbol : symbols)   {
                    apiSymbols.add(symbol.trim());
                }
            } else {
                // A repeated key overwrites the earlier value.
                props.put(key, value);
            }
        }

        return apiSymbols;
    }

    private void processVisibilityLevels(List<MonkeyC2020Parser.VisibilityLevelsContext> flags,
                                         ModuleEntry entry,
                                         ModuleEntry parent) {
        // Privacy is inherited from the parent. Otherwise only a flag parsing to PRIVATE sets it,
        // and the loop stops at the first one; nothing here makes an entry less private.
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

    private String getMangledName(ModuleEntry aEntry) {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        // Joins the stack's short names with "_" and no trailing separator: stack [R, C] gives the
        // path "R_C", passed with the entry's name to Utils.mangleSymbol.
        for (ModuleEntry module : mModules) {
            if (first) {
                first = false;
            } else {
                sb.append("_");
            }
            sb.append(module.getShortName());
        }

        return Utils.mangleSymbol(aEntry.getShortName(), sb.toString(), true);
    }

    private String getUnqualifiedName(ModuleEntry aEntry) {
        return aEntry.getShortName();
    }

    private String getQualifiedName(ModuleEntry aEntry) {
        StringBuilder sb = new StringBuilder();
        // Every stack element is followed by "_", then the entry's own name: stack [R, A] with
        // entry B gives "R_A_B". Callers invoke this before pushing the entry.
        for (ModuleEntry module : mModules) {
            sb.append(module.getShortName());
            sb.append("_");
        }
        sb.append(aEntry.getShortName());

        return sb.toString();
    }

    //  Used for identifying a class that has static members.
    private String getQualifiedStaticsName(ModuleEntry aEntry) {
        // A top-level class C under root R yields "R_C_<statics>".
        String qualifiedStatics = String.format("%s_%s", getQualifiedName(aEntry), "<statics>");
        return qualifiedStatics;
    }
}
