package com.garmin.monkeybrains.compiler;

import com.garmin.connectiq.common.antlr.monkeybrains.MonkeybrainsBaseVisitor;
import com.garmin.connectiq.common.antlr.monkeybrains.MonkeybrainsParser;
import com.garmin.connectiq.common.manifest.BarrelInfo;
import com.garmin.connectiq.common.monkeyc.Symbol;
import com.garmin.monkeybrains.asm.Classdef;
import com.garmin.monkeybrains.asm.Fielddef;
import com.garmin.monkeybrains.asm.values.BooleanValue;
import com.garmin.monkeybrains.asm.values.ClassdefValue;
import com.garmin.monkeybrains.asm.values.DoubleValue;
import com.garmin.monkeybrains.asm.values.FloatValue;
import com.garmin.monkeybrains.asm.values.IntValue;
import com.garmin.monkeybrains.asm.values.LongValue;
import com.garmin.monkeybrains.asm.values.MethodValue;
import com.garmin.monkeybrains.asm.values.ModuledefValue;
import com.garmin.monkeybrains.asm.values.NativeMethodValue;
import com.garmin.monkeybrains.asm.values.NullValue;
import com.garmin.monkeybrains.asm.values.ResourceValue;
import com.garmin.monkeybrains.asm.values.StringValue;
import com.garmin.monkeybrains.asm.values.SymbolValue;
import com.garmin.monkeybrains.asm.values.Value;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.tree.ParseTree;
import org.apache.commons.io.output.NullOutputStream;

/**
 * The ClassProcessor contains the visitor for parsing and processing a
 * class block in a MonkeyBrains program.
 */
public class ClassProcessor extends MonkeybrainsBaseVisitor<String>
{
    public static final String ANNOTATION_DISABLE_WATCHFACE = "disableWatchFace";
    public static final String ANNOTATION_DISABLE_DATAFIELD = "disableDataField";
    public static final String ANNOTATION_DISABLE_WIDGET = "disableWidget";
    public static final String ANNOTATION_DISABLE_WATCHAPP = "disableWatchApp";
    public static final String ANNOTATION_DISABLE_BACKGROUND = "disableBackground";
    public static final String ANNOTATION_DISABLE_AUDIO = "disableAudioContentProvider";
    public static final String ANNOTATION_DISABLE_GLANCE = "disableGlance";

    public static final String LABEL_TOYBOX = "Toybox";
    public static final String LABEL_GLOBALS = "globals";
    public static final String LABEL_TOYBOX_LANG_OBJECT = "Toybox_Lang_Object";
    public static final String LABEL_OBJECT = "Object";
    public static final String LABEL_INITIALIZE = "initialize";
    public static final String LABEL_INIT = "<init>";
    public static final String LABEL_STATIC = "static";
    public static final String LABEL_CONST = "const";
    public static final String LABEL_PROTECTED = "protected";
    public static final String LABEL_HIDDEN = "hidden";
    public static final String LABEL_PRIVATE = "private";
    public static final String LABEL_NATIVE = "native";

    public static final int MAX_ARG_COUNT = 10; // Max arguments for VM is 11. One for "this", and 10 for arguments.

    // The Classdef object.
    private final Classdef mClassdef;

    // The file name in which this class is defined.
    private String mFilename;

    // The class processor holding the static fields of this class.
    private ClassProcessor mStatics;

    // The context object.
    private final Context mCompilerContext;

    // The PrintStream where code gets written.
    private final PrintStream mOut;

    // The label by which this class is referenced in code.
    private final String mLabel;

    // The symbol of this class
    private final String mSymbol;

    // The label of the class this symbol extends from.
    private final String mExtendsLabel;

    // The symbol of the extends label.
    private final String mExtendsSymbol;

    /**
     * True when a seeNoEvil annotation applies or is inherited from the parent; passed along with
     * every symbol marked visible.
     */
    private boolean mSeeNoEvil;

    // List of enum symbols that should not be visible in the SDK.
    private List<String> mSeeNoEvilEnums;
    
    // List of enum symbols that should not be exposed in the API build
    private List<String> mApiExcludedEnums;

    // The list of symbols within this class/module.
    private HashSet<String> mClassSymbols;

    // Short flags indicating on which platform applications the code is used.
    protected short mAppTypes;

    // Whether a permission is required.
    protected boolean mPermissionRequired;

    // The parent class/module.
    private final ClassProcessor mParent;

    // The DebugInfo object.
    private final DebugInfo mDebug;

    // The incremental value of enum instance being defined.
    private int mEnumValue;

    // Flags for enums.
    private int mEnumFlags;

    // The children of this class/module.
    private final Hashtable<String, ClassProcessor> mChildren;

    // The import table from the context
    private final ImportTable mImportTable;

    // The initialization handler
    private final InitializerBuilder mInitializationBuilder;
    
    /**
     * May be null; then getMangledName leaves names unchanged.
     */
    private PrivateClassSymbols.PrivateClassContext mPrivateSymbols;



    /**
     * Controls only the warnings in tokensToFlags and the private/protected clash error.
     */
    public enum ErrorReporting { ON, OFF }

    /**
     * Tells tokensToFlags which keywords are accepted: modules accept none, classes nested in
     * classes accept only static.
     */
    public enum DeclarationContext {
        WITHIN_MODULE,
        WITHIN_CLASS,
        CLASS_WITHIN_CLASS
    }

    /**
     * Result of buildSymbolScope: whether the name resolved, and the resolved label, or on failure
     * the partial path searched.
     */
    public static class SymbolScope {
        private boolean mFound;
        private String mScope;

        public SymbolScope(boolean found, String scope) {
            mFound = found;
            mScope = scope;
        }
        public boolean found() {
            return mFound;
        }
        public void setfound(boolean found) {
            mFound = found;
        }
        public String getScope() {
            return mScope;
        }
        public void setScope(String scope) {
            mScope = scope;
        }
    }

    /**
     * Records the symbol as a side effect; a second call with the same symbol returns false. Each
     * processor, including a statics processor, has its own set.
     */
    private boolean isSymbolUnique(String symbol) {
        if (mClassSymbols.contains(symbol)) {
            return false;
        } else {
            mClassSymbols.add(symbol);
        }

        return true;
    }

    private void setSeeNoEvil(AnnotationList annotations) {
        if (!mSeeNoEvil) {
            mSeeNoEvil = annotations.findAnnotation("seeNoEvil");
        }
    }

    private void setSeeNoEvilIfParent() {
        mSeeNoEvil = getParent() != null && getParent().isSeeNoEvil();
    }

    private Boolean isSeeNoEvil() {
        return mSeeNoEvil;
    }

    private void setSeeNoEvilEnums(AnnotationList annotations) {
        mSeeNoEvilEnums = annotations.getSeeNoEvilEnums();
    }

    /** Set the enums excluded from the API build
     * @param annotations - The annotation list containing api annotations.
    */
    private void setApiExcludedEnums(AnnotationList annotations) {
       mApiExcludedEnums = annotations.getApiExcludedEnums();
    }
    
    /** Add a set of symbols to the context that will be preserved
     * @param annotations - The annotation list containing api annotations.
    */
    private void addApiSymbols(AnnotationList annotations) {
        List<String> apiSymbols = annotations.getApiSymbols();
        if (!apiSymbols.isEmpty()) {
            for (String sym : apiSymbols) {
                // if no actual symbol is added eg. annotation is for a variable, do not continue
                if (sym != null) {
                    // api symbols are also made visible so they are visible internally
                    addVisibleSymbol(sym);
                    mCompilerContext.addApiSymbol(sym);
                }
            }
        }
    }

    /**
     * Adds symbol to the set of visible variables.
     * @param symbol The symbol to add to the visibility list
     */
    private void addVisibleSymbol(String symbol) {
        if (symbol != null) {
            mCompilerContext.addVisibleSymbol(symbol, mSeeNoEvil);
        }
    }
    /**
     * Generates a flag set on the platform applications of the code provided in the
     * list of annotations.  Note that the annotations:
     *    disable<appType>
     * result in a disabled type if present, otherwise enabled.
     * @param annotations List of annotations to be processed.
     * @return Short
     */
    public static short generateAppTypesFlag(AnnotationList annotations)
    {
        // One bit per app type, set unless the matching disable annotation is present: bit 0 watch
        // face, 1 data field, 2 widget, 3 watch app, 4 background, 5 audio content provider, 6
        // glance. With no annotations the result is 127 (0x7F). With only disableWidget it is 123,
        // because bit 2 (value 4) is cleared.
        short appFlags = 0;

        appFlags |= (annotations.getAnnotations().contains(ANNOTATION_DISABLE_WATCHFACE)
                ? 0 : 1) << 0;

        appFlags |= (annotations.getAnnotations().contains(ANNOTATION_DISABLE_DATAFIELD)
                ? 0 : 1) << 1;

        appFlags |= (annotations.getAnnotations().contains(ANNOTATION_DISABLE_WIDGET)
                ? 0 : 1) << 2;

        appFlags |= (annotations.getAnnotations().contains(ANNOTATION_DISABLE_WATCHAPP)
                ? 0 : 1) << 3;

        appFlags |= (annotations.getAnnotations().contains(ANNOTATION_DISABLE_BACKGROUND)
                ? 0 : 1) << 4;

        appFlags |= (annotations.getAnnotations().contains(ANNOTATION_DISABLE_AUDIO)
                ? 0 : 1) << 5;

        appFlags |= (annotations.getAnnotations().contains(ANNOTATION_DISABLE_GLANCE)
                ? 0 : 1) << 6;

        return appFlags;
    }

    public static SymbolScope buildSymbolScope(ModuleIdList moduleIdList, ClassProcessor cp)
    {
        SymbolScope ss = new SymbolScope(false, "");

        if (cp != null) {
            ClassProcessor baseModule = cp;
            Context ctx = cp.getContext();
            List<String> modules = moduleIdList.getList();
            String scope = moduleIdList.getLabel();
            String possibleScope;

            // modules must hold at least one entry, because get(0) is read before anything else.
            boolean topModuleIsToybox = modules.get(0).startsWith(LABEL_TOYBOX);
            List<String> barrelNamespaces = new ArrayList<String>();
            if (ctx.getBuildType() == Context.BuildType.BARREL) {
                List<BarrelInfo> barrelDependencies = ctx.getBarrelDependencies();
                if (barrelDependencies != null) {
                    for(BarrelInfo barrelInfo : barrelDependencies) {
                        String barrelNamespace = barrelInfo.getName();
                        barrelNamespaces.add(barrelNamespace);
                    }
                }
            }
            // barrelNamespaces is filled only for BARREL builds, so in other builds only a Toybox
            // prefix counts as already complete.
            boolean topModuleIsDependentBarrel = barrelNamespaces.contains(modules.get(0));

            // If the first module is "Toybox.*" or a dependent barrel then use it as-is
            if (topModuleIsToybox || topModuleIsDependentBarrel) {
                ss.setfound(true);
            } else {
                // Walks from cp up to the root and tries the name under each enclosing scope in
                // turn. baseLabel collects the symbols passed on the way, skipping the root, and
                // is returned as the scope on failure so callers can print the attempted path. For
                // example, from class B in module A under the root, a miss gives "A.B.".
                StringBuilder baseLabel = new StringBuilder();
                do {
                    if (null == baseModule) {
                        return new SymbolScope(false, baseLabel.toString());
                    }

                    // This does not depend on baseModule, so a name resolved through the import
                    // table is tested unchanged at every level of the walk.
                    if (!moduleIdList.foundInImportTable()) {
                        // Not found in the import table, so prefix the label of the current scope
                        possibleScope = baseModule.getLabel() + cp.getContext().getLabelSeparator() + scope;
                    } else {
                        // Found in the import table, so the label is already complete
                        possibleScope = scope;
                    }

                    boolean found = ctx.getScopedSymbols().contains(possibleScope);

                    // If a child exists with the first label, generate a scope name
                    if (found) {
                        scope = possibleScope;
                        ss.setfound(true);
                        break;
                    } else {
                        // append missing parent names
                        if (baseModule.getParent() != null) {
                            baseLabel.insert(0, baseModule.getSymbol() + ".");
                        }
                    }
                    // If not found, try the parent
                    baseModule = baseModule.getParent();
                } while (null != baseModule);

                if (!ss.found()) {
                    return new SymbolScope(false, baseLabel.toString());
                }
            }

            ss.setScope(scope);
        }

        return ss;
    }

    public static Compiler.PolyAppType getPolyAppType(Context ctx, String scope) {
        Compiler.PolyAppType type;
        // Background is checked first, so a scope listed in both maps is treated as BACKGROUND.
        if(ctx.getBackgroundScopes().containsKey(scope)) {
            type = Compiler.PolyAppType.BACKGROUND;
        } else if(ctx.getGlanceScopes().containsKey(scope)) {
            type = Compiler.PolyAppType.GLANCE;
        } else {
            type = Compiler.PolyAppType.FOREGROUND;
        }

        return type;
    }

    public ClassProcessor(ClassProcessor parent, Context context, String symbol, String label,
            String extendsLabel, String extendsSymbol, PrintStream out,
            PrivateClassSymbols.PrivateClassContext privateSymbols)
    {
        this(parent, context, symbol, label, extendsLabel, extendsSymbol, out, privateSymbols, false);
    }

    public ClassProcessor(ClassProcessor parent, Context context, String symbol, String label,
            String extendsLabel, String extendsSymbol, PrintStream out,
            PrivateClassSymbols.PrivateClassContext privateSymbols, Boolean seeNoEvil)
    {
        // Set up the default values for annotations
        handleAnnotations(null);

        mParent = parent;
        mFilename = "";
        if (context.getFileInfo() != null) {
            mFilename = context.getFileInfo().getFilename();
        }
        mOut = out;
        mClassdef = new Classdef();
        mChildren = new Hashtable<String, ClassProcessor>();
        mClassSymbols = new HashSet<String>();

        mLabel = label;
        mExtendsLabel = extendsLabel;
        mExtendsSymbol = extendsSymbol;

        // Overrides the value handleAnnotations(null) wrote at the top of the constructor;
        // mAppTypes keeps its default.
        mPermissionRequired = false;

        mCompilerContext = context;
        mSymbol = symbol;

        mDebug = context.getDebugInfo();

        // Set the default values to a blank state.
        mEnumValue = 0;
        mEnumFlags = 0;

        mStatics = null;

        mImportTable = context.getImportTable();

        mSeeNoEvil = seeNoEvil;

        mPrivateSymbols = privateSymbols;

        mInitializationBuilder = new InitializerBuilder(this, false);

        mSeeNoEvilEnums = new ArrayList<String>();
        mApiExcludedEnums = new ArrayList<String>();
        // Add the self symbol.
        if(mCompilerContext.getBuildType() != Context.BuildType.API) {
            // API builds don't register the class's own label as visible.
            addVisibleSymbol(mLabel);
        }
    }

    private boolean isNameAmbiguous(String label) {
        ClassProcessor parent = this;
        boolean ambiguous = false;
        // The walk starts at this processor, so a name equal to the current symbol also counts.
        // API builds never report ambiguity.
        if (mCompilerContext.getBuildType() != Context.BuildType.API){
            while (parent != null) {

                //We have to throw notice in the case of ambiguous classes or modules being declared.
                if (label.equals(parent.mSymbol)) {
                    ambiguous = true;
                }

                parent = parent.getParent();
            }
        }
        return ambiguous;
    }

    private boolean belongsToThisBarrel(String startingSymbol) {
        // With no barrel namespace the answer is false. In a non-barrel build that has a
        // namespace, the answer is true without walking the tree.
        boolean underBarrelNamespace = false;
        if (mCompilerContext.getBarrelNamespace() != null) {
            underBarrelNamespace = true;
            if (mCompilerContext.getBuildType() == Context.BuildType.BARREL) {
                String topParentSymbol = startingSymbol;
                ClassProcessor parent = this;
                // Climbs to the ancestor directly below globals. The symbol of that ancestor is
                // compared with the namespace. When this processor is globals itself, the declared
                // symbol is used instead, so a top-level module named after the namespace passes.
                while (parent != null && !parent.mSymbol.equals(LABEL_GLOBALS)) {
                    topParentSymbol = parent.mSymbol;
                    parent = parent.getParent();
                }
                underBarrelNamespace = mCompilerContext.getBarrelNamespace().equals(topParentSymbol);
            }
        }
        return underBarrelNamespace;
    }

    private String checkIfMeSelf(String symbol, ParserRuleContext ctx) {
        if (symbol.equals("me") || symbol.equals("self") ) {
            // line stays 0 for context types not listed here. The symbol is returned even after
            // the error so compilation can continue and report more problems.
            int line = 0;

            if (ctx instanceof MonkeybrainsParser.ClassdefContext) {
                line = ((MonkeybrainsParser.ClassdefContext)ctx).getStart().getLine();
            } else if (ctx instanceof MonkeybrainsParser.ModuledefContext){
                line = ((MonkeybrainsParser.ModuledefContext)ctx).getStart().getLine();
            } else if (ctx instanceof MonkeybrainsParser.FunctiondefContext){
                line = ((MonkeybrainsParser.FunctiondefContext)ctx).getStart().getLine();
            } else if (ctx instanceof MonkeybrainsParser.UsingdefContext){
                line = ((MonkeybrainsParser.UsingdefContext)ctx).getStart().getLine();
            } else if (ctx instanceof MonkeybrainsParser.VariabledefPairContext){
                line = ((MonkeybrainsParser.VariabledefPairContext)ctx).getStart().getLine();
            } else if (ctx instanceof MonkeybrainsParser.EnumDeclarationContext){
                line = ((MonkeybrainsParser.EnumDeclarationContext)ctx).getStart().getLine();
            }

            mCompilerContext.error("The symbol \"me\" or \"self\" cannot not be defined", line);
        }
        return symbol;
    }

    private void checkDuplicateSymbol(String symbol, int line) {
        // The duplicate check uses the unmangled form, so a private and a public member with the
        // same name collide.
        String prettySymbol = Symbol.unmangleSymbol(symbol);
        if (!isSymbolUnique(prettySymbol)) {
            mCompilerContext.error("Duplicate declaration of symbol '"+
                    prettySymbol + "' in " +
                    ((this instanceof ModuleProcessor) ?  "module '" : "class '") +
                    mSymbol + "'.", line);
        }
    }

    private Boolean writeToCodeStream(Compiler.PolyAppType priorityType) {
        final Compiler.PolyAppType contextType = mCompilerContext.getContextAppType();

        // In a BACKGROUND context every function is written. In a GLANCE or FOREGROUND context
        // only functions whose priority type matches are written. Builds without background or
        // glance scopes write everything.
        if(!mCompilerContext.getBackgroundScopes().isEmpty() ||
                !mCompilerContext.getGlanceScopes().isEmpty()) {
            // If we have background or glance code then we need to do app type processing
            return (contextType == Compiler.PolyAppType.BACKGROUND || contextType == priorityType);
        } else {
            // Else this is a foreground only build
            return true;
        }
    }

    /**
     * Searches for a child class/module from the current class/module.  The immediate
     * children are searched first, then the search continues recursively through the
     * children of children.  Returns null if the child is not found.
     * @param label The label of the class/module to find.
     * @return The child class processor of the queried class/module.
     */
    public ClassProcessor findChild(String label) {
        ClassProcessor foundChild = null;
        ClassProcessor child;

        Enumeration<ClassProcessor> children;

        // Search immediate children for the queried label
        children = getChildren();
        // Immediate children are searched first, then each subtree depth-first. Hashtable
        // enumeration order is unspecified, so when two nested children share a label it is not
        // fixed which one is returned. Labels are compared, not symbols.
        while ((null == foundChild) && (children.hasMoreElements())) {
            child = children.nextElement();

            if (label.equals(child.getLabel())) {
                foundChild = child;
            }
        }

        // If not found, search children of children for the queried label
        if (null == foundChild) {
            children = getChildren();
            while ((null == foundChild) && (children.hasMoreElements())) {
                child = children.nextElement();
                foundChild = child.findChild(label);
            }
        }

        return foundChild;
    }

    /**
     * Returns an enumeration of the children of this ClassProcessor
     * @return the children as an Enumeration
     */
    public Enumeration<ClassProcessor> getChildren() {
        return mChildren.elements();
    }

    /**
     * Returns the label of the ClassProcessor
     * @return a String label
     */
    public String getLabel() {
        return mLabel;
    }

    /**
     * Returns the symbol this ClassProcessor is referred to in code.
     * @return the symbol of this class/module
     */
    public String getSymbol() {
        return mSymbol;
    }

    /**
     * Returns the Classdef object corresponding to this ClassProcessor
     * @return the Classdef of this class/module
     */
    public Classdef getClassdef() {
        return mClassdef;
    }

    /**
     * Returns the ClassProcessor corresponding to statically initialized variables
     * within this ClassProcessor
     * @return static's ClassProcessor (or null if none)
     */
    public ClassProcessor getStatics() {
        return mStatics;
    }

    /**
     * Returns the parent of this ClassProcessor.
     * @return the parent's ClassProcessor
     */
    public ClassProcessor getParent() {
        return mParent;
    }

    /**
     * Returns the filename for this ClassProcessor.
     * @return the file name of the File in which this class/module was declared.
     */
    public String getFilename() {
        return mFilename;
    }

    /**
     * Set the filename.
     * @param filename String filename
     */
    public void setFilename(String filename) {
        mFilename = filename;
    }

    /**
     * Returns the extended class's label.
     * @return the extended class/module's label
     */
    public String getExtendsLabel() {
        return mExtendsLabel;
    }

    /**
     * Returns the extended class's symbol.
     * @return the extended class/module's symbol
     */
    public String getExtendsSymbol() {
        return mExtendsSymbol;
    }

    public PrivateClassSymbols.PrivateClassContext getPrivateSymbols() {
        return mPrivateSymbols;
    }

    public Context getContext() {
        return mCompilerContext;
    }

    public void buildInitializer(ParserRuleContext ctx, boolean statics)
    {
        String label = mInitializationBuilder.addInitializer(ctx, statics);

        // Only add the initializer field once.
        if (!mClassdef.hasField(LABEL_INIT)) {
            // <init> is added once, with flag 0x02, even when buildInitializer runs more than
            // once. The statics processor gets its own initializer on the first call that finds it
            // without one.
            addField(new Fielddef(LABEL_INIT, 0x02, new MethodValue(label)));
        }

        // If we didn't write a static initializer yet, then lets build one now.
        if (null != mStatics && !mStatics.mClassdef.hasField(LABEL_INIT)) {
            mStatics.buildInitializer(ctx, true);
        }
    }

    public void writeInitializer(PrintStream out)
    {
        // Generate the initialization method.
        mInitializationBuilder.writeInitializer(out);

        // Generate the static's initialization if it exists.
        if (null != mStatics) {
            mStatics.writeInitializer(out);
        }
    }
    /**
     * Add a field to this class.
     * @param field The field to add to the class/module.
     */
    public void addField(Fielddef field)
    {
        mClassdef.addField(field);
    }

    public void addField(Fielddef field, int flags)
    {
        // Static fields go to the statics class processor
        if((flags & 4) != 0) {
            // Bit 4 sends the field to the statics processor; the field keeps its own flags. The
            // one-argument addField never redirects.
            addStaticField(field);
        } else {
            addField(field);
        }
    }

    public void addField(Fielddef field, int flags, AnnotationList attribution)
    {
        addField(field, flags);

        // Apply annotations
        if (attribution != null) {
            for (String attribute : attribution.getAnnotations()) {
                // At the root there is no parent, so the entry's parent label is an empty string.
                AnnotationEntry entry = new AnnotationEntry((mParent != null ? mParent.getLabel() : ""),
                        getSymbol(), field.getSymbol(), attribute);
                mDebug.addAnnotation(entry);
            }
        }

    }

    public boolean hasField(String name)
    {
        return mClassdef.hasField(name);
    }

    /**
     * Returns true if the provided classdef object has a public or private constructor
     * @param cd Classdef object
     * @param classLabel String label for class
     * @return true if constructor found, else false
     */
    public boolean hasConstructor (Classdef cd, String classLabel)
    {
        String privateConstructor = PrivateClassSymbols.mangleSymbol(
                        LABEL_INITIALIZE, classLabel, mCompilerContext.getBuildType() == Context.BuildType.API
                );
        // A constructor may exist under its public name or under its mangled private name, so both
        // are checked.
        return (cd.hasField(LABEL_INITIALIZE) || cd.hasField(privateConstructor));
    }

    /**
     * Add a child ClassProcessor to this ClassProcessor.
     * @param symbol The symbol under which the child is accessed.
     * @param child The child ClassProcessor to add as a field of the receiver.
     * @param flags The access flags of the child.
     */
    public void addChild(String symbol, ClassProcessor child, int flags) {
        // Add the symbol -> Classdef entry to the table.
        mChildren.put(symbol, child);

        // Add classdef compatible value to the fields class.
        if (child instanceof ModuleProcessor) {
            // For modules we need to denote the type.
            addField(new Fielddef(child.getSymbol(),
                    1 | flags,
                    new ModuledefValue(child.getLabel(), ModuledefValue.Type.SYMBOL)));
        } else {
            // For classes just the label is sufficient.
            addField(new Fielddef(child.getSymbol(),
                    1 | flags,
                    new ClassdefValue(child.getLabel())));
        }
    }

    /**
     * Adds a static variable definition to the ClassProcessor object.
     * @param field The field definition.
     */
    private void addStaticField(Fielddef field)
    {
        if (mStatics == null) {
            // Created lazily by the first static field. The statics processor shares this
            // processor's parent, uses this class's label as its symbol and
            // "<label><separator>statics" as its label, and is not registered as a child. print
            // writes its symbol as STATICENTRY.
            mStatics = new ClassProcessor(mParent, mCompilerContext, mLabel,
                    mLabel + mCompilerContext.getLabelSeparator() + "statics",
                    null, null, mOut, mPrivateSymbols, mSeeNoEvil);
        }
        mStatics.addField(field);
    }

    /**
     * Transforms a list of tokens into access flags.
     * @param tokens The list of parsed tokens.
     * @param declaration The kind of declaration the tokens belong to.
     * @param line The source line used for errors and warnings.
     * @param error Whether warnings and errors should be reported.
     * @return The encoded access flags.
     */
    public int tokensToFlags(List<ParseTree> tokens, DeclarationContext declaration,
                             int line, ErrorReporting error) {
        // Bit 4 marks static and bit 2 marks protected or hidden. The private keyword sets no bit
        // and is only tracked to detect a duplicate or a clash with protected. In modules all
        // three keywords are dropped. For a class nested in a class the access keywords are
        // dropped. Warnings are suppressed in API builds or when error is OFF, but
        // duplicate-keyword errors are reported regardless of both.
        int flags = 0;
        Boolean privateFlag = false;
        String duplicateError = "The %s keyword was detected more than once.";
        for (ParseTree token : tokens) {
            String text = token.getText();

            if (text.equals(LABEL_STATIC)) {
                if (declaration == DeclarationContext.WITHIN_MODULE) {
                    // Warning on static variables in modules.
                    if (mCompilerContext.getBuildType() != Context.BuildType.API && error == ErrorReporting.ON) {
                        mCompilerContext.warning("The static keyword is not supported for " +
                                "module declarations and will be ignored.", line);
                    }
                } else {
                    if ((flags & 4) != 0) {
                        mCompilerContext.error(String.format(duplicateError, LABEL_STATIC), line);
                    } else {
                        flags |= 4;
                    }
                }
            } else if (text.equals(LABEL_HIDDEN) || text.equals(LABEL_PROTECTED)) {
                if (declaration == DeclarationContext.WITHIN_MODULE) {
                    // Warning on data hiding in modules.
                    if (mCompilerContext.getBuildType() != Context.BuildType.API && error == ErrorReporting.ON) {
                        mCompilerContext.warning("Data hiding is not supported for modules. The " +
                                "protected keyword will be ignored.", line);
                    }
                } else if (declaration == DeclarationContext.CLASS_WITHIN_CLASS){
                    // Warning on data hiding for classes within classes.
                    if (mCompilerContext.getBuildType() != Context.BuildType.API && error == ErrorReporting.ON) {
                        mCompilerContext.warning("Classes are always public. The protected keyword " +
                                "will be ignored.", line);
                    }
                } else {
                    if ((flags & 2) != 0) {
                        mCompilerContext.error(String.format(duplicateError,
                                LABEL_PROTECTED + " / " + LABEL_HIDDEN), line);
                    } else {
                        flags |= 2;
                    }
                }
            } else if (text.equals(LABEL_PRIVATE)) {
                if (declaration == DeclarationContext.WITHIN_MODULE) {
                    // Warning on data hiding in modules.
                    if (mCompilerContext.getBuildType() != Context.BuildType.API && error == ErrorReporting.ON) {
                        mCompilerContext.warning("Data hiding is not supported for modules. The " +
                                "private keyword will be ignored.", line);
                    }
                } else if (declaration == DeclarationContext.CLASS_WITHIN_CLASS) {
                    // Warning on data hiding for classes within classes.
                    if (mCompilerContext.getBuildType() != Context.BuildType.API && error == ErrorReporting.ON) {
                        mCompilerContext.warning("Classes are always public. The private keyword " +
                                "will be ignored.", line);
                    }
                } else {
                    if (privateFlag) {
                        mCompilerContext.error(String.format(duplicateError, LABEL_PRIVATE), line);
                    }
                    privateFlag = true;
                }
            }
            // If we're dealing with a class variable, disallow the case where a field is private
            // and protected at the same time.
            if (declaration != DeclarationContext.WITHIN_MODULE && privateFlag
                    && ((flags & 2) != 0) && error == ErrorReporting.ON) {
                // Checked after every token, so the clash is caught whichever of private and
                // protected appears first.
                mCompilerContext.error("A class member cannot be both private and protected.", line);
            }
        }

        return flags;
    }


    private boolean isNative(List<ParseTree> tokens) {
        for (ParseTree token : tokens) {
            String text = token.getText();

            if (text.equals(LABEL_NATIVE)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Determines if a given class can access another's private variables.
     * @param classLabel
     * @return True if access is allowed.
     */
    public boolean canAccessPrivate(String classLabel) {
        return mLabel.equals(classLabel);
    }

    /**
     * Determines if a given class can access another's protected variables.
     * @param classLabel
     * @return True if access is allowed.
     */
    public boolean canAccessProtected(String classLabel) {
        return mCompilerContext.isExtendedClass(mLabel, classLabel);
    }

    @Override
    public String visitEnumdef(MonkeybrainsParser.EnumdefContext ctx) {
        return visitEnumdef(ctx, 0);
    }

    /**
     * This method processes the enum declaration by traversing the enum children and
     * defining the enum symbols and associated value.
     * @param ctx
     * @param flags
     * @return the created enum
     */
    public String visitEnumdef(MonkeybrainsParser.EnumdefContext ctx, int flags) {
        // The counter and flags are reset for every enum block. The flags reach each entry through
        // mEnumFlags. The import table is pushed so any names added inside stay local to the
        // block.
        mEnumValue = 0;
        mEnumFlags = flags;
        // Visit declarations.
        mImportTable.push();
        visitChildren(ctx);
        mImportTable.pop();

        return defaultResult();
    }

    /**
     * Calculate the class/module attributes from the annotation list.
     * @param ctx The annotations context to parse. Can be null for default settings.
     */
    public void handleAnnotations(MonkeybrainsParser.AnnotationsContext ctx)
    {
        AnnotationList annotations = new AnnotationList(mCompilerContext);
        annotations.parseAnnotations(ctx, AnnotationList.PassType.PROCESSOR);
        mAppTypes = generateAppTypesFlag(annotations);
        mPermissionRequired = annotations.getAnnotations().contains("requiresPermission");
        if (annotations.getAnnotations().contains("primitiveClass")) {
            mCompilerContext.addPrimitiveObject(this);
        }
    }

    @Override
    public String visitProgram(MonkeybrainsParser.ProgramContext ctx) {
        // Translate the rest of the program.
        super.visitProgram(ctx);

        // Generate the initialization method.
        String initMethod = mInitializationBuilder.addInitializer(ctx);

        // Add the initialization method field if not already present.
        if (!mClassdef.hasField(LABEL_INIT)) {
            // Same once-only rule for <init> as in buildInitializer. A program that already got
            // one from buildInitializer keeps it.
            addField(new Fielddef(LABEL_INIT, 0x02, new MethodValue(initMethod)));
        }
        if(mCompilerContext.getBuildType() != Context.BuildType.API) {
            addVisibleSymbol(LABEL_INIT);
        }
        return defaultResult();
    }

    @Override
    public String visitEnumDeclaration(MonkeybrainsParser.EnumDeclarationContext ctx) {
        // Get the enum symbol and value.
        String symbol = getMangledName(checkIfMeSelf(ctx.id.ID().getText(),ctx));
        // Bit 1 is set on every enum entry.
        int flags = mEnumFlags | 1;

        // The duplicate check runs before the minSdk and API exclusions, so a skipped entry still
        // reserves its name. A skipped entry without an initializer returns before the counter
        // moves, so in enum { A, B, C } with B excluded, C gets the value 1.
        checkDuplicateSymbol(symbol, ctx.getStart().getLine());

        // If the current minimum api level is less than what this enum may be available from
        // then skip writing it.
        if (ctx.annotations() != null) {
            AnnotationList annotations = new AnnotationList(mCompilerContext);
            annotations.parseAnnotations(ctx.annotations(), AnnotationList.PassType.PROCESSOR);
            if (annotations.isMinSdkExcluded()) {
                return defaultResult();
            }
        }

        // If build is targeting the API, skip enums excluded from the API
        if (mCompilerContext.getBuildType() == Context.BuildType.API){
            // The exclusion lists hold raw identifiers, so the unmangled ID is compared here and
            // below, not the mangled symbol.
            if (mApiExcludedEnums.contains(ctx.id.ID().getText())) {
                return defaultResult();
            }
        }

        // Add the symbol to the set of visible symbols.
        // If the symbol is in the seeNoEvil enums list then skip
        if (!mSeeNoEvilEnums.contains(ctx.id.ID().getText())) {
            mCompilerContext.addVisibleSymbol(symbol, mSeeNoEvil);
        }
        // If the symbol is protected, check access restrictions.
        if (mCompilerContext.isOverridingProtectedSymbol(mExtendsLabel, symbol)) {
            mCompilerContext.error("Attempting to override protected variable " + symbol +
                    " from a parent class", ctx.getStart().getLine());
        }

        if (ctx.initializer != null) {
            if (ctx.initializer.number() != null) {
                Value value = parseNumber(ctx.initializer.number());
                if(value != null) {
                    if (value instanceof IntValue) {
                        // An explicit integer restarts the implicit count right after it, while
                        // long and floating values leave the counter alone. For example, enum { A,
                        // B = 5, C, D = 2.0, E } gives A=0, B=5, C=6, D=2.0 and E=7.
                        mEnumValue = ((IntValue) value).getValue() + 1;
                    }
                    addField(new Fielddef(symbol, flags, value),flags);
                }
            } else {
                // This is a variable.
                handleVariableInit(ctx.initializer, symbol, flags, null);
            }
        } else {
            addField(new Fielddef(symbol, flags, new IntValue(mEnumValue++)), flags);
        }

        return symbol;
    }

    @Override
    public String visitUsingdef(MonkeybrainsParser.UsingdefContext ctx) {
        // Default the name to last symbol in the ModuleID list, but if the "as" keyword
        // was used in the program, then use the name specified after that.
        String name = ctx.usingModule.symbol().getText();
        if (ctx.name != null) {
            name = checkIfMeSelf(ctx.symbol().getText(), ctx);
        }
        // Only a name given after "as" is checked against me and self.
        handleModuleImport(ctx.usingModule, name);
        return name;
    }

    @Override
    public String visitImportdef(MonkeybrainsParser.ImportdefContext ctx) {
        String name = ctx.importModule.symbol().getText();

        handleModuleImport(ctx.importModule, name);

        return name;
    }

    public void handleModuleImport(MonkeybrainsParser.ModuleIdContext ctx, String name) {
        ModuleIdList moduleIdList = new ModuleIdList(mCompilerContext, ctx,
                ModuleIdList.LabelAction.APPEND_GLOBALS, mImportTable);

        // The import is recorded with its source file and line.
        mImportTable.add(name, moduleIdList.getLabel(), moduleIdList.getList(), mFilename,
                ctx.getStart().getLine());
    }

    @Override
    public String visitClassdef(MonkeybrainsParser.ClassdefContext ctx) {
        return visitClassdef(ctx, 0);
    }

    /** This method processes the class declaration by recursively generating a child processor to
     * help process the class declaration. After the child processors returns a label reference is
     * added into the symbols table.
     */
    public String visitClassdef(MonkeybrainsParser.ClassdefContext ctx, int flags) {
        String symbol = checkIfMeSelf(ctx.id.getText(),ctx);
        String label = Compiler.createLabel(this, symbol);
        String xtends = LABEL_TOYBOX_LANG_OBJECT;
        String xtendsSymbol = LABEL_OBJECT;

        if(mCompilerContext.getBuildType() != Context.BuildType.API &&
           symbol.equals(LABEL_TOYBOX)){
            mCompilerContext.error("Class Toybox shares the same name as parent Toybox module.",
                                   ctx.getStart().getLine());
        }

        if(mCompilerContext.getBuildType() == Context.BuildType.BARREL){
            if(!belongsToThisBarrel(symbol)) {
               mCompilerContext.error(String.format(
                       "Class '%s' does not belong to the Monkey Barrel namespace '%s'",
                       symbol, mCompilerContext.getBarrelNamespace()));
            }
         }

        //We have to throw notice in the case of ambiguous classes or modules being declared.
        if (isNameAmbiguous(symbol) && !symbol.equals(LABEL_GLOBALS)) {
            mCompilerContext.warning("Class '" + symbol +
                    "' shares the same name as a parent module/class", ctx.getStart().getLine());
        }

        // addChild runs only at the end of this method, so a hit here means an earlier class with
        // the same symbol in this scope. The check applies only in a FOREGROUND context.
        if ((mCompilerContext.getContextAppType() == Compiler.PolyAppType.FOREGROUND) &&
                (mChildren.containsKey(symbol))) {
            mCompilerContext.error("Attempting to redefine object " + symbol,
                    ctx.getStart().getLine());
        }

        if (ctx.extendsValue != null) {
            ModuleIdList moduleIdList = new ModuleIdList(mCompilerContext, ctx.extendsValue,
                    ModuleIdList.LabelAction.APPEND_NOTHING, mImportTable);

            SymbolScope ss = buildSymbolScope(moduleIdList, this);
            xtends = ss.getScope();

            if (!ss.found()) {
                // When the lookup fails, xtends holds the partial path built by buildSymbolScope,
                // so the message reads like "for class A.B.C".
                mCompilerContext.error("Unable to find parent class of " +
                        moduleIdList.getPrettyLabel() + " for class " + xtends + symbol,
                        ctx.getStart().getLine(), Context.ErrorType.EXCLUSIVE);
            }
            // The last symbol of the extends clause names the superclass field added below.
            xtendsSymbol = ctx.extendsValue.symbol().getText();
        }

        // If the label of the class we're extending is equal to our class's own label...
        if (label.equals(xtends)) {
            // Toybox.Lang.Object itself is the root class and extends nothing.
            if (label.equals(LABEL_TOYBOX_LANG_OBJECT)) {
                // Toybox.Lang.Object is the root class; it gets no superclass, and EXTENDS is
                // omitted when printed.
                xtends = null;
                xtendsSymbol = null;
            } else {
                mCompilerContext.error("Cycle detected: the class " + symbol +
                                       " cannot extend itself.", ctx.getStart().getLine());
            }
        }

        // Create the classdef processor.
        ClassProcessor cp = new ClassProcessor(this, mCompilerContext, symbol, label, xtends,
                                            xtendsSymbol, mOut, mCompilerContext.getPrivateClassSymbols().getPrivateContext(label), mSeeNoEvil);

        // Add the parent class reference to the classdef.
        if (xtends != null) {
            // When the extends table rejects the entry, the class gets no superclass field.
            if (mCompilerContext.addExtendsTableEntry(label, xtends)) {
                // The superclass is stored as a field named by the last symbol of the extends
                // clause, with flag 0x02.
                cp.addField(new Fielddef(xtendsSymbol, 0x02, new ClassdefValue(xtends)));
            } else {
                mCompilerContext.error("Cycle detected: the class " + symbol + " cannot extend itself.",
                        ctx.getStart().getLine());
            }
        }

        // Apply annotations to class
        if (ctx.getParent() instanceof MonkeybrainsParser.ClassDeclarationContext) {
            MonkeybrainsParser.ClassDeclarationContext context =
                    (MonkeybrainsParser.ClassDeclarationContext) ctx.getParent();
            cp.handleAnnotations(context.annotations());
        } else if (ctx.getParent() instanceof MonkeybrainsParser.ModuleDeclarationContext) {
            MonkeybrainsParser.ModuleDeclarationContext context =
                    (MonkeybrainsParser.ModuleDeclarationContext) ctx.getParent();
            cp.handleAnnotations(context.annotations());
        }

        // Propagate the poly app scoping to this class if the parent declared 'PROCESS_CHILDREN'
        if(mParent != null) {
            HashMap<String, Context.PolyAppScopeType> scopes = mCompilerContext.getBackgroundScopes();
            // Propagation is keyed on the label of this processor's parent, not on this
            // processor's own label.
            if(scopes.get(mParent.mLabel) == Context.PolyAppScopeType.PROCESS_CHILDREN) {
                mCompilerContext.addPolyAppScope(label, Context.PolyAppScopeType.PROCESS_CHILDREN,
                                             Compiler.PolyAppType.BACKGROUND);
            }

            scopes = mCompilerContext.getGlanceScopes();
            if(scopes.get(mParent.mLabel) == Context.PolyAppScopeType.PROCESS_CHILDREN) {
                mCompilerContext.addPolyAppScope(label, Context.PolyAppScopeType.PROCESS_CHILDREN,
                                             Compiler.PolyAppType.GLANCE);
            }
        }

        // Process the class declaration and open a new context.
        mImportTable.push();
        cp.visitChildren(ctx);
        cp.buildInitializer(ctx, false);
        mImportTable.pop();

        // Has the constructor method been defined? If not, then automatically add our empty one.
        if (!hasConstructor(cp.mClassdef, label)) {
            if(null != xtendsSymbol &&
                    !xtendsSymbol.equals(LABEL_OBJECT)) {
                generateUnitializedSuperWarning(symbol, xtendsSymbol, ctx.getStart().getLine());
            }

            cp.generateConstructor();
        }

        // Add the class to this ClassProcessor
        addChild(symbol, cp, flags);
        return label;
    }

    @Override
    public String visitModuledef(MonkeybrainsParser.ModuledefContext ctx) {
        return visitModuledef(ctx, 0);
    }

    /** This method processes the module declaration by recursively generating a child processor to
     * help process the module declaration. After the child processors returns a label reference is
     * added into the symbols table.
     * @param ctx
     * @param flags
     * @return the created label
     */
    public String visitModuledef(MonkeybrainsParser.ModuledefContext ctx, int flags)
    {
        String symbol = checkIfMeSelf(ctx.id.getText(),ctx);
        String label = Compiler.createLabel(this, symbol);

         if(mCompilerContext.getBuildType() != Context.BuildType.API &&
                 symbol.equals(LABEL_TOYBOX)){
             mCompilerContext.error("Module Toybox shares the same name as parent Toybox module.",
                     ctx.getStart().getLine());
         }

         if(mCompilerContext.getBuildType() == Context.BuildType.BARREL){
             try {
                 // A NullPointerException from the namespace check is reported as a bare error
                 // instead of stopping compilation.
                 if(!belongsToThisBarrel(symbol)) {
                     mCompilerContext.error(String.format(
                             "Module '%s' does not belong to the Monkey Barrel namespace '%s'",
                             symbol, mCompilerContext.getBarrelNamespace()));
                 }
             } catch (NullPointerException ex) {
                 mCompilerContext.errorBare(ex.getMessage());
             }
         }

        //We have to throw notice in the case of ambiguous classes or modules being declared.
        if (isNameAmbiguous(symbol) && !symbol.equals(LABEL_GLOBALS)) {
            mCompilerContext.warning("Module '" + symbol +
                    "' shares the same name as a parent module/class", ctx.getStart().getLine());
        }

        ClassProcessor cp;
        // If a module with the same symbol has already been defined in this scope, use its
        // ModuleProcessor
        if(mChildren.containsKey(symbol)) {
            // Re-opening a module reuses its processor, so the bodies of all declarations with
            // that name land in one classdef. handleAnnotations below runs again on each
            // re-opening and overwrites mAppTypes and mPermissionRequired with the latest
            // declaration's values.
            cp = mChildren.get(symbol);
        } else {
            // Create the new module processor.
            cp = new ModuleProcessor(this, mCompilerContext, symbol, label, null, mOut, mSeeNoEvil);
            // Add the module to this ClassProcessor.
            addChild(symbol, cp, flags);
        }

        // Apply annotations to module
        if (ctx.getParent() instanceof MonkeybrainsParser.ClassDeclarationContext) {
            MonkeybrainsParser.ClassDeclarationContext context =
                    (MonkeybrainsParser.ClassDeclarationContext) ctx.getParent();
            cp.handleAnnotations(context.annotations());
        } else if (ctx.getParent() instanceof MonkeybrainsParser.ModuleDeclarationContext) {
            MonkeybrainsParser.ModuleDeclarationContext context =
                    (MonkeybrainsParser.ModuleDeclarationContext) ctx.getParent();
            cp.handleAnnotations(context.annotations());
        }

        // Process the module declaration.
        mImportTable.push();
        cp.visitChildren(ctx);
        mImportTable.pop();
        // Generate the initializer
        cp.buildInitializer(ctx, false);

        return label;
    }

    @Override
    public String visitFunctiondef(MonkeybrainsParser.FunctiondefContext ctx) {
        return visitFunctiondef(ctx, Compiler.PolyAppType.FOREGROUND, null);
    }

    /**
     * This method processes the method declaration using the FunctionProcessor and returns the
     * label of the processed method.
     * @param ctx
     *            The context to be processed.
     * @param appType
     *            Sets the type of application (Foreground, Background or Glance) for
     *            this function.
     * @return the created label
     */
    public String visitFunctiondef(MonkeybrainsParser.FunctiondefContext ctx, Compiler.PolyAppType appType)
    {
        return visitFunctiondef(ctx, appType, null);
    }

    /**
     * This method processes the method declaration using the FunctionProcessor and returns the
     * label of the processed method.
     * @param ctx
     *            The context to be processed.
     * @param appType
     *            Sets the type of application (Foreground, Background or Glance) for
     *            this function.
     * @param module
     *            Specifies the parent module's scope in order to restrict the symbols used
     *            within the function.  Can be null.
     * @return the created label
     */
    public String visitFunctiondef(MonkeybrainsParser.FunctiondefContext ctx, Compiler.PolyAppType appType, String module) {
        // Place the definition in the current classdef.
        String symbol = checkIfMeSelf(ctx.functionSignature().id.getText(),ctx);

        if (mCompilerContext.getBuildType() == Context.BuildType.BARREL) {
            try {
                // Same namespace check as for modules, reported the same way.
                if (!belongsToThisBarrel(symbol)) {
                    mCompilerContext.error(String.format(
                            "Function '%s' does not belong to the Monkey Barrel namespace '%s'",
                            symbol, mCompilerContext.getBarrelNamespace()));
                }
            } catch (NullPointerException ex) {
                mCompilerContext.errorBare(ex.getMessage());
            }
        }

        // Create the label of the method.
        String label = Compiler.createLabel(this, symbol);
        // The end label brackets the function's emitted code together with the start label.
        String endLabel = label + "_end";


        // if we're doing app type processing and the priority type doesn't match the current context
        // then the code can be ignored; we create a PrintStream with a "null" output stream
        PrintStream outputstream = mOut;
        if (!writeToCodeStream(appType)) {
            // FunctionProcessor still runs over the body; only its emitted code is discarded, so
            // errors found in it are still reported.
            outputstream = new PrintStream(new NullOutputStream());
        }

        // Write the starting label.
        outputstream.println(label + ":");

        // Translate the function.
        FunctionProcessor fp = new FunctionProcessor(this, symbol, mCompilerContext, outputstream,
                label, endLabel, appType, mPrivateSymbols, mSeeNoEvil);
        fp.visitFunctiondef(ctx, module);
        // Write the ending label.
        outputstream.println(endLabel + ":");
        return label;
    }

    /**
     * This function returns the module tree leading to a ModuledefContext, starting with the
     * top most (i.e. "ancestor") module.
     * Example "moduleA { moduleB { moduleC {} } }" starts with moduleA.  This helper function
     * is used to walk the module tree for checking annotations at the appropriate level
     * against the manifest.
     * @param moduleDefCtx The context where the module exists within the source code.
     * @return Ordered list of module definitions from top of the tree to the leaf.
     */
    private List<MonkeybrainsParser.ModuledefContext> getHighestAncestor(MonkeybrainsParser.ModuledefContext moduleDefCtx){
        List<MonkeybrainsParser.ModuledefContext> ancestorTree = new ArrayList<MonkeybrainsParser.ModuledefContext>();
        if ((moduleDefCtx.getParent() != null) &&
                (moduleDefCtx.getParent().getParent() instanceof MonkeybrainsParser.ModuledefContext)){
            // The grandparent is checked because a declaration node sits between nested module
            // definitions. For A { B { C {} } } the result is [A, B, C], outermost first.
            ancestorTree.addAll(getHighestAncestor((MonkeybrainsParser.ModuledefContext)moduleDefCtx.getParent().getParent()));
        }
        ancestorTree.add(moduleDefCtx);
        return ancestorTree;
    }

    @Override
    public String visitModuleDeclaration(MonkeybrainsParser.ModuleDeclarationContext ctx)
    {
        String symbol = null;
        int flags = 0;
        AnnotationList annotations = new AnnotationList(mCompilerContext);
        List<String> manifestSupportedAnnotations = mCompilerContext.getSupportedAnnotations();
        Boolean annotatedAsBackground = false;
        Boolean annotatedAsGlance = false;

        if (ctx.annotations() != null) {
            annotations.parseAnnotations(ctx.annotations(), AnnotationList.PassType.PROCESSOR);

            if (annotations.isExcluded()) {
                // Do not process this code as it has not been included for any platform
                return defaultResult();
            }

            // A background annotation only counts when this module's label is a background scope.
            // The glance check below follows the same rule.
            if (mCompilerContext.getBackgroundScopes().containsKey(mLabel)) {
                annotatedAsBackground = annotations.isBackgroundCode();
            }

            if (mCompilerContext.getGlanceScopes().containsKey(mLabel)) {
                annotatedAsGlance = annotations.isGlanceCode();
            }

            addApiSymbols(annotations);

            setSeeNoEvil(annotations);
            setSeeNoEvilEnums(annotations);
            setApiExcludedEnums(annotations);

            // Skip the manifest annotation check for seeNoEvil code
            if (!isSeeNoEvil() && (mCompilerContext.getBuildType() == Context.BuildType.BARREL)
                    && ctx.moduledef() != null) {
                MonkeybrainsParser.ModuledefContext moduleDefCtx = ctx.moduledef();
                List<MonkeybrainsParser.ModuledefContext> parentModuleDefs = getHighestAncestor(moduleDefCtx);
                MonkeybrainsParser.ModuledefContext parentModuleDefCtx = parentModuleDefs.get(0);
                // skip the top most module itself
                if (!moduleDefCtx.equals(parentModuleDefCtx)) {
                    String parentSymbol = parentModuleDefCtx.id.getText();
                    if (parentSymbol.equals(
                            mCompilerContext.getBarrelNamespace()) &&
                                    manifestSupportedAnnotations != null &&
                                        !manifestSupportedAnnotations.isEmpty()) {
                        // Warn when none of the annotations of a module under the barrel
                        // namespace are listed as supported in the manifest.
                        List<String> definedAnnotations = new ArrayList<String>(annotations.getAnnotations());
                        definedAnnotations.removeAll(manifestSupportedAnnotations);
                        // Warns only when none of the module's annotations appear in the manifest
                        // list. For example, with annotations :background and :foo and a manifest
                        // listing :foo, one annotation remains and no warning is given. With a
                        // manifest listing only :bar, both remain and the message lists
                        // "(:background :foo)". The length check is 1 because the builder already
                        // holds "(".
                        if (definedAnnotations.size() == annotations.getAnnotations().size()) {
                            String message;
                            StringBuilder sb = new StringBuilder();
                            sb.append("(");
                            for(String annotation : definedAnnotations) {
                                if(sb.length() > 1){
                                    sb.append(" ");
                                }
                                sb.append(":").append(annotation);
                            }
                            sb.append(")");
                            String annotationList = sb.toString();
                            if (definedAnnotations.size() == 1) {
                                message = "The annotation %s is defined for %s but is not" +
                                    " indicated as a supported annotation in the manifest file.";
                            } else {
                                message = "The annotations %s are defined for %s but none of" +
                                    " them are indicated as supported annotations in the" +
                                    " manifest file.";
                            }

                            sb = new StringBuilder();
                            // Builds the dotted module path from the outermost module, e.g.
                            // "MyBarrel.Sub".
                            for(MonkeybrainsParser.ModuledefContext mdc : parentModuleDefs) {
                                if(sb.length() > 0) {
                                    sb.append(".");
                                }
                                sb.append(mdc.id.getText());
                            }
                            String moduleTree = sb.toString();
                            mCompilerContext.warning(String.format(message, annotationList, moduleTree));
                        }
                    }
                }
            }
        } else if (mCompilerContext.getBuildType() == Context.BuildType.BARREL && ctx.moduledef() != null) {
            MonkeybrainsParser.ModuledefContext moduleDefCtx = ctx.moduledef();
            String moduleSymbol = moduleDefCtx.id.getText();
            //is there a higher ordered module
            if (manifestSupportedAnnotations != null && !manifestSupportedAnnotations.isEmpty() &&
                    moduleDefCtx.getParent().getParent() instanceof MonkeybrainsParser.ModuledefContext) {
                MonkeybrainsParser.ModuledefContext parentDefCtx =
                      (MonkeybrainsParser.ModuledefContext)moduleDefCtx.getParent().
                                                                        getParent();
                // check if top level module and if it is part of the barrel namespace
                String parentSymbol = parentDefCtx.id.getText();
                if (parentSymbol.equals(mCompilerContext.getBarrelNamespace())) {
                    // all modules except Rez special case need annotations
                    if (!moduleSymbol.equals("Rez")){
                       mCompilerContext.warning(String.format("Top level module '%s' is not decorated with an" +
                           " annotation despite supported annotations being specified in the manifest file.",
                           moduleSymbol));
                    }
               }
            }
        }

        if(mCompilerContext.getContextAppType() == Compiler.PolyAppType.BACKGROUND) {
            HashMap<String, Context.PolyAppScopeType> scopes = mCompilerContext.getBackgroundScopes();
            // Skips the declaration when it is a function outside a PROCESS_CHILDREN scope without
            // the background annotation, or a class or module whose label is not a configured
            // background scope.
            if((scopes.get(mLabel) != Context.PolyAppScopeType.PROCESS_CHILDREN &&
                    ctx.functiondef() != null && !annotatedAsBackground) ||
                            (ctx.classdef() != null &&
                            !scopes.containsKey(Compiler.createLabel(this, ctx.classdef().id.getText()))) ||
                            (ctx.moduledef() != null &&
                            !scopes.containsKey(Compiler.createLabel(this, ctx.moduledef().id.getText())))) {
                // If the configured scoping doesn't cover the current scope or it is just a function
                // without the background code annotation then do no processing or code generation
                return defaultResult();
            }
        }

        if(mCompilerContext.getContextAppType() == Compiler.PolyAppType.GLANCE) {
            HashMap<String, Context.PolyAppScopeType> scopes = mCompilerContext.getGlanceScopes();
            if((scopes.get(mLabel) != Context.PolyAppScopeType.PROCESS_CHILDREN &&
                    ctx.functiondef() != null && !annotatedAsGlance) ||
                            (ctx.classdef() != null &&
                            !scopes.containsKey(Compiler.createLabel(this, ctx.classdef().id.getText()))) ||
                            (ctx.moduledef() != null &&
                            !scopes.containsKey(Compiler.createLabel(this, ctx.moduledef().id.getText())))) {
                // If the configured scoping doesn't cover the current scope or it is just a function
                // without the glance code annotation then do no processing or code generation
                return defaultResult();
            }
        }

        // Get the parsed access flags.
        if (ctx.flags != null) {
            // With WITHIN_MODULE no keyword sets a bit, so flags stays 0 here. The call only
            // produces warnings.
            flags = tokensToFlags(ctx.flags.children, DeclarationContext.WITHIN_MODULE,
                    ctx.start.getLine(), ErrorReporting.ON);
        }
        // Visit each type of declaration.
        if (ctx.classdef() != null) { // class definition.
            visitClassdef(ctx.classdef(), flags); // visits the body of the class.
            symbol = ctx.classdef().id.getText(); // add it into the symbols table.
        } else if (ctx.moduledef() != null) { // module definition.
            visitModuledef(ctx.moduledef(), flags); // visits the body of the module.
            symbol = ctx.moduledef().id.getText(); // add it into the symbols table.
        } else if (ctx.functiondef() != null) { // method definition.
            MonkeybrainsParser.FunctionSignatureContext funcsig = ctx.functiondef().functionSignature();

            // check here to see if the function is native or not
            if (isNative(ctx.children)) {
                if (mCompilerContext.getBuildType() == Context.BuildType.API) {
                    symbol = funcsig.id.getText();
                    // vm function has one extra argument for this so get correct arg count
                    int argCount = funcsig.paramDecl().paramDeclPair().size() + 1;
                    // argCount counts "this" plus the parameters, so the limit is MAX_ARG_COUNT +
                    // 1 = 11. Ten parameters give 11 and pass; eleven parameters give 12 and are
                    // rejected.
                    if (argCount > MAX_ARG_COUNT+1) {
                        mCompilerContext.error("Too many arguments passed to native method " + symbol,
                                ctx.getStart().getLine());
                    }
                    // native methods are registered in the order they are visited
                    int methodNum = mCompilerContext.addNativeMethod(this, symbol, ctx.getStart().getLine());
                    addField(new Fielddef(symbol, flags, new NativeMethodValue(methodNum, argCount)),
                            flags, annotations);
                    // hook up the information to let us validate the named function
                    addFunctionInformation(ctx.functiondef(), flags);
                } else {
                    mCompilerContext.error("Native methods are not supported.", ctx.getStart().getLine());
                }
            } else {
                // we only want to visit the functions that have code block
                if (null != ctx.functiondef().codeBlock()) {
                    Compiler.PolyAppType appType;
                    // Background takes priority over glance when both could apply.
                    if(annotatedAsBackground ||
                            mCompilerContext.getBackgroundScopes().get(mLabel) == Context.PolyAppScopeType.PROCESS_CHILDREN) {
                        appType = Compiler.PolyAppType.BACKGROUND;
                    } else if(annotatedAsGlance ||
                                mCompilerContext.getGlanceScopes().get(mLabel) == Context.PolyAppScopeType.PROCESS_CHILDREN) {
                            appType = Compiler.PolyAppType.GLANCE;
                    } else {
                        appType = Compiler.PolyAppType.FOREGROUND;
                    }
                    // Passing mLabel restricts the symbols the function may use to this module's
                    // scope.
                    String label = visitFunctiondef(ctx.functiondef(), appType, mLabel); // visits the body of the method. translates and prints the bytecode, generates the label.
                    symbol = funcsig.id.getText(); // add it into the symbols table.
                    // Module methods always carry bit 1 in their field flags.
                    // addFunctionInformation below still gets the unmodified flags.
                    addField(new Fielddef(symbol, flags | 1, new MethodValue(label)), flags | 1, annotations);

                    addFunctionInformation(ctx.functiondef(), flags);
                } else {
                    symbol = funcsig.id.getText();
                    mCompilerContext.error("Method '" + symbol + "' requires an implementation",
                                            ctx.getStart().getLine());
                }

            }
        } else if (ctx.variabledef() != null) {
            // visits the body of the variable. translates and prints the bytecode.
            visitVariabledef(ctx.variabledef(), flags, annotations);
        } else if (ctx.enumdef() != null) {
            visitEnumdef(ctx.enumdef(), flags);
        } else if (ctx.usingdef() != null) {
            symbol = visitUsingdef(ctx.usingdef());
        } else if (ctx.importdef() != null) {
            symbol = visitImportdef(ctx.importdef());
        }

        // Add the symbol to the set of visible symbols if not already.
        addVisibleSymbol(symbol);
        // Resets mSeeNoEvil to the parent's state after every declaration, so a seeNoEvil
        // annotation covers only the declaration it decorates, unless the parent is itself
        // seeNoEvil. When symbol is still null (variables, enums), the call just above adds
        // nothing.
        setSeeNoEvilIfParent();
        return symbol;
    }

    @Override
    public String visitVariabledef(MonkeybrainsParser.VariabledefContext ctx)
    {
       return visitVariabledef(ctx, 0, null);
    }

    /**
     * The rule "visitVariabledef" allows to process the variables within a class or
     * globally, adding each one as a field.
     * @param ctx
     *            The context to be processed.
     * @param flags The access flags for the variable being defined
     * @param annotations The attached Annotations for the field. May be null if no annotations were
     *  parsed earlier in the process.
     * @return the default result
     */
    public String visitVariabledef(MonkeybrainsParser.VariabledefContext ctx, int flags,
            AnnotationList annotations) {
        // const sets bit 1 for every variable in the declaration.
        if (ctx.type.getText().equals(LABEL_CONST)) {
            flags |= 1;
        }
        // Loop through the pairs, adding each one individually.
        for (MonkeybrainsParser.VariabledefPairContext pair : ctx.variabledefPair())
            visitVariabledefPair(pair, flags, annotations);

        return defaultResult();
    }

    /**
     * @param ctx
     *            The context to be processed.
     * @param flags The access flags for the variable being defined
     * @param annotations The attached Annotations for the field. May be null if no annotations were
     *  parsed earlier in the process.
     * @return The symbol of the variable.
     */
    public String visitVariabledefPair(MonkeybrainsParser.VariabledefPairContext ctx, int flags,
            AnnotationList annotations) {
        // Get the symbol for the variable name.
        String symbol = getMangledName(checkIfMeSelf(ctx.id.ID().getText(),ctx));

        // The duplicate check and visibility come before the field is added, so a duplicate still
        // gets registered and a field added.
        checkDuplicateSymbol(symbol, ctx.getStart().getLine());

        // Add the symbol to the set of visible symbols.
        mCompilerContext.addVisibleSymbol(symbol, mSeeNoEvil);

        // Check access restrictions.
        if (mCompilerContext.isOverridingProtectedSymbol(mExtendsLabel, symbol)) {
            mCompilerContext.error("Attempting to override protected variable " + symbol +
                    " from a parent class", ctx.getStart().getLine());
        }

        if (ctx.initializer != null) {
            // Initialize the symbol.
            handleVariableInit(ctx.initializer, symbol, flags, annotations);
        } else {
            // Without an initializer the value is null.
            addField(new Fielddef(symbol, flags, new NullValue()), flags, annotations);
        }

        return symbol;
    }

    /**
     * Helper method to handle parsing the variable assignment.
     * @param ctx
     * @param symbol
     * @param flags
     * @param annotations
     */
    private void handleVariableInit(MonkeybrainsParser.VariabledefInitializersContext ctx,
            String symbol, int flags, AnnotationList annotations)
    {
        // Handle a numeric value.
        if (ctx.number() != null) {
            Value value = parseNumber(ctx.number());
            // On a parse failure the error is already reported and no field is added.
            if (value != null) {
                addField(new Fielddef(symbol, flags, value), flags, annotations);
            }
        } else if (ctx.bool() != null) { // Handle a boolean.
            // Only the exact text "true" yields true.
            addField(new Fielddef(symbol, flags, new BooleanValue(ctx.bool().getText().equals("true"))), flags, annotations);
        } else if (ctx.symbolref() != null) { // Handle a reference to another variable.
            // Using another symbol's value to initialize this one is equivalent to making
            // a direct reference to that symbol.
            mCompilerContext.addVisibleSymbol(ctx.symbolref().symbolrefId().getText(), mSeeNoEvil);
            addField(new Fielddef(symbol, flags, new SymbolValue(ctx.symbolref().symbolrefId().getText())),
                    flags, annotations);
        } else if (ctx.string() != null) { // String literal assignment to global variable symbol.
            String str = ctx.string().getText();
            // Drops the surrounding quotes, e.g. "Hi" in quotes becomes Hi. No escape processing
            // happens here.
            str = str.substring(1, str.length() - 1);
            String label = mCompilerContext.addString(str, getPolyAppType(mCompilerContext, mLabel));
            addField(new Fielddef(symbol, flags, new StringValue(label)), flags, annotations);
        } else if (ctx.nullReference() != null || ctx.expression() != null) {
            // Null references and expressions both define the field as null here.
            addField(new Fielddef(symbol, flags, new NullValue()), flags, annotations);
        }
    }

    @Override
    public String visitClassDeclaration(MonkeybrainsParser.ClassDeclarationContext ctx)
    {
        String symbol = "";
        int flags = 0;
        AnnotationList annotations = new AnnotationList(mCompilerContext);

        if (ctx.annotations() != null) {
            annotations.parseAnnotations(ctx.annotations(), AnnotationList.PassType.PROCESSOR);

            if (annotations.isExcluded()) {
                // Do not process this code as it has not been included for any platform
                return defaultResult();
            }
            addApiSymbols(annotations);
            setSeeNoEvil(annotations);
            setSeeNoEvilEnums(annotations);
            setApiExcludedEnums(annotations);
        }

        Compiler.PolyAppType appType = mCompilerContext.getContextAppType();
        if ((appType == Compiler.PolyAppType.BACKGROUND && !mCompilerContext.getBackgroundScopes().containsKey(mLabel)) ||
                appType == Compiler.PolyAppType.GLANCE && !mCompilerContext.getGlanceScopes().containsKey(mLabel)) {
            // If the configured scoping doesn't cover the current scope then do no processing
            // or code generation
            return defaultResult();
        }

        // Get the parsed access flags.
        if (ctx.flags != null) {
            // The whole child list is passed in. Only tokens whose text is exactly one of the
            // keywords affect the result.
            flags = tokensToFlags(ctx.children, (ctx.classdef() != null) ? DeclarationContext.CLASS_WITHIN_CLASS
                                : DeclarationContext.WITHIN_CLASS, ctx.start.getLine(),
                                    ErrorReporting.ON);
        }

        // Visit each type of declaration.
        if (ctx.classdef() != null) { // class definition.
            String label = visitClassdef(ctx.classdef(), flags); // visits the body of the class.
            symbol = ctx.classdef().id.getText(); // add it into the symbols table.
            addField(new Fielddef(symbol, flags, new ClassdefValue(label)) , flags, annotations);
        } else if (ctx.functiondef() != null){ // method definition.
            MonkeybrainsParser.FunctionSignatureContext funcsig = ctx.functiondef().functionSignature();
            String unmangledSymbol = funcsig.id.getText();
            symbol = getMangledName(unmangledSymbol); // add it into the symbols table.

            // check here to see if the function is native or not
            if (isNative(ctx.children)) {

                if (mCompilerContext.getBuildType() == Context.BuildType.API) {
                    // vm function has additional arg assumed to be 1st param for this class
                    // so we get correct arg count adding 1 from the param list
                    int argCount = funcsig.paramDecl().paramDeclPair().size() + 1;
                    // Same limit as for module natives: ten declared parameters at most, plus
                    // "this".
                    if (argCount > MAX_ARG_COUNT+1) {
                        mCompilerContext.error("Too many arguments passed to native method " +
                                            unmangledSymbol, ctx.getStart().getLine());
                    }
                    // native methods are registered in the order they are visited
                    int methodNum = mCompilerContext.addNativeMethod(this, symbol, ctx.getStart().getLine());
                    addField(new Fielddef(symbol, flags, new NativeMethodValue(methodNum, argCount)),
                            flags, annotations);
                    // hook up the information to let us validate the named function
                    addFunctionInformation(ctx.functiondef(), flags);
                } else {
                    mCompilerContext.error("Native methods are not supported.", ctx.getStart().getLine());
                }

            } else {
                // we only want to visit the functions that have code block
                if (null != ctx.functiondef().codeBlock()) {
                    if (unmangledSymbol.equals(LABEL_INITIALIZE)) {
                        // Only a class's initialize method is checked for a call to the superclass
                        // initializer. Missing calls produce a warning, not an error.
                        SuperClassInitCheckVisitor initChecker = new SuperClassInitCheckVisitor(mExtendsSymbol);
                        initChecker.visitChildren(ctx.functiondef());

                        if (!initChecker.hasSuperInitializer()) {
                            generateUnitializedSuperWarning(mSymbol, mExtendsSymbol, ctx.getStart().getLine());
                        }
                    }

                    // The app type comes from this class's label, background first, then glance,
                    // otherwise foreground.
                    String label = visitFunctiondef(ctx.functiondef(), getPolyAppType(mCompilerContext, mLabel)); // visits the body of the method. translates and prints the bytecode, generates the label.
                    addField(new Fielddef(symbol, flags, new MethodValue(label)),flags, annotations);

                    addFunctionInformation(ctx.functiondef(), flags);
                } else {
                    mCompilerContext.error("Method '" + unmangledSymbol +
                            "' requires an implementation", ctx.getStart().getLine());
                }

            }
        } else if (ctx.variabledef() != null){ // field definition.
            // visits the body of the field. translates and prints the bytecode.
            visitVariabledef(ctx.variabledef(), flags, annotations);
        } else if (ctx.usingdef() != null) {
            visitUsingdef(ctx.usingdef());
        } else if (ctx.importdef() != null) {
            visitImportdef(ctx.importdef());
        } else if (ctx.enumdef() != null) {
            visitEnumdef(ctx.enumdef(), flags);
        }

        // Add the symbol to the set of visible symbols if not already.
        addVisibleSymbol(symbol);
        // Same reset as in visitModuleDeclaration, so seeNoEvil does not leak into the next member
        // of the class.
        setSeeNoEvilIfParent();

        return symbol;
    }

    /**
     * Parses a number context returning a Value, or null if there is an error.
     * @param ctx The parse tree context.
     * @return A Value or null.
     */
    private Value parseNumber(MonkeybrainsParser.NumberContext ctx) {
        Value v = null;

        try {
            Number result = Context.parseNumber(ctx);
            // Number types other than these four give null without an error.
            if (result instanceof Integer) {
                // If the value is an integer value, then return the value
                v = new IntValue((Integer)result);
            } else if (result instanceof Long) {
                v = new LongValue((Long)result);
            } else if (result instanceof Float) {
                v = new FloatValue((Float)result);
            } else if (result instanceof Double) {
                v = new DoubleValue((Double)result);
            }
        } catch (Context.ParseNumberException e) {
            // Just log the error, but don't throw an exception, so we can report
            // more errors back to the developer.
            mCompilerContext.error(e.getMessage(), ctx.start.getLine());
        }

        return v;
    }

    private void generateUnitializedSuperWarning(String classSymbol, String extendsSymbol, int line) {
        mCompilerContext.warning("Class '" + classSymbol +
                "' does not initialize its super class, '" + extendsSymbol + "'",
                line, Context.ErrorType.EXCLUSIVE);
    }

    /**
     * Generates an empty default constructor for this class.
     */
    private void generateConstructor()
    {
        // Handle the empty constructor.
        String label = Compiler.createLabel(this, LABEL_INITIALIZE);
        addField(new Fielddef(LABEL_INITIALIZE, 1, new MethodValue(label)));
        // The constructor field is always added; its code is only emitted when this class's app
        // type is written.
        if (writeToCodeStream(getPolyAppType(mCompilerContext, mLabel))) {
            mOut.println(label + ":");
            // Only emit the argc directive when no device is set or the device's
            // Connect IQ version supports it
            if ((mCompilerContext.getDevice() == null) ||
                    mCompilerContext.getDevice().getConnectIQVersion(
                            mCompilerContext.getPartNumber()).hasArgcSupport())
            {
                // argc 1 accounts for "this", the only argument of the default constructor.
                mOut.println("\t" + "argc 1");
            }
            mOut.println("\t" + "return");
        }
    }

    /**
     * Records the function's parent, parameters, documentation and access mode in the debug info.
     * @param ctx The function definition context.
     * @param flags The access flags of the function.
     */
    private void addFunctionInformation(MonkeybrainsParser.FunctiondefContext ctx, int flags) {
        // hook up the information to let us validate the named function
        MonkeybrainsParser.FunctionSignatureContext funcsig = ctx.functionSignature();
        String name = getMangledName(funcsig.symbol().getText());
        String parent = null;

        // Methods are checked for duplicates here, in both the module and the class paths, so a
        // method and a field with the same name are reported.
        checkDuplicateSymbol(name, ctx.getStart().getLine());

        if (ctx.getParent() != null) {
            // start at current level of hierarchy, navigate up to see if we find classdef or moduledef
            ParserRuleContext parentCtx = ctx.getParent();
            // Climbs to the nearest enclosing class or module definition. At the top level parent
            // stays null.
            while (!(parentCtx instanceof MonkeybrainsParser.ClassdefContext) &&
                    !(parentCtx instanceof MonkeybrainsParser.ModuledefContext)) {
                parentCtx = parentCtx.getParent();
                if (parentCtx == null) {
                    // reached top level, just get out
                    break;
                }
            }
            if (parentCtx != null) {
                if (parentCtx instanceof MonkeybrainsParser.ClassdefContext) {
                    parent = ((MonkeybrainsParser.ClassdefContext)parentCtx).id.getText();
                } else if (parentCtx instanceof MonkeybrainsParser.ModuledefContext) {
                    parent = ((MonkeybrainsParser.ModuledefContext)parentCtx).id.getText();
                }
            }

            // The documentation is the comment block attached to the start of the declaration that
            // wraps the function.
            String documentation = mCompilerContext.getFileInfo().getCommentBlock(ctx.getParent().start);
            List<String> params = new ArrayList<String>();
            // add in the parameters into the list now
            for (MonkeybrainsParser.ParamDeclPairContext param : funcsig.paramDecl().paramDeclPair()) {
                params.add(param.arg.getText());
            }
            FunctionEntry.AccessMode mode = FunctionEntry.AccessMode.PUBLIC;
            // The protected bit is checked first, so a protected member reports PROTECTED even if
            // its name is mangled.
            if((flags & 2) != 0) {
                mode = FunctionEntry.AccessMode.PROTECTED;
            } else if(Symbol.isMangledSymbol(name)) {
                mode = FunctionEntry.AccessMode.PRIVATE;
            }
            mCompilerContext.getDebugInfo().addFunctionEntry(
                    new FunctionEntry(name, parent, params, documentation, mode), mSeeNoEvil);
        }
    }

    /**
     * Helper method to dump the ClassProcessor etc
     * @param ps
     */
    public void print(PrintStream ps)
    {
        ps.println(mLabel + ":");
        ps.println("  " + "CLASSDEF");

        // Write the class attributes.
        ps.println("    " + "APPTYPE " + mAppTypes);
        if (mPermissionRequired) {
            ps.println("    " + "PERMISSIONREQUIRED");
        }
        if (null != mExtendsLabel) {
            ps.println("    " + "EXTENDS @" + mExtendsLabel);
        }
        if (mStatics != null) {
            ps.println("    " + "STATICENTRY " + mStatics.getSymbol());
        }
        if (this instanceof ModuleProcessor) {
            ps.println("    " + "MODULEID " + mLabel);
        }
        if (mParent != null) {
            ps.println("    " + "PARENT " + mParent.getLabel());
        }

        // Write each field.
        for (Fielddef f : mClassdef.getFields()) {
            Value v = f.getValue();
            ps.print("    " + f.getSymbol() + " " + f.getFlags() + " ");

            if (v instanceof ClassdefValue) {
                ps.println("CLASS @" + v.toString() + ";");
            } else if (v instanceof NativeMethodValue) {
                // Native methods print without the @ that marks a label reference.
                ps.println("METHOD " + v.toString() + ";");
            } else if (v instanceof MethodValue) {
                ps.println("METHOD @" + v.toString() + ";");
            } else if (v instanceof ModuledefValue) {
                ps.println("MODULE " + v.toString() + ";");
            } else if (v instanceof IntValue) {
                ps.println("INT " + v.toString() + ";");
            } else if (v instanceof FloatValue) {
                    ps.println("FLOAT " + v.toString() + ";");
            } else if (v instanceof BooleanValue) {
                // Booleans print as their integer value.
                ps.println("BOOLEAN " + Integer.toString(v.getValue()) + ";");
            } else if (v instanceof SymbolValue) {
                ps.println("SYMBOL " + v.toString() + ";");
            } else if (v instanceof StringValue) {
                ps.println("STRING @" + v.toString() + ";");
            } else if (v instanceof ResourceValue) {
                ps.println("INT @" + v.toString() + ";");
            } else { // Any other value is written as null
                ps.println("NULL;");
            }
        }

        ps.println("  " + "END");
    }

    String getMangledName(String symbolName) {
        // Without a private-symbol context names are returned unchanged, so nothing is mangled.
        if(mPrivateSymbols != null) {
            return mPrivateSymbols.getMangledName(symbolName);
        }

        return symbolName;
    }
}
