/*
 * Builds one processor per source class or module while walking a Monkey C parse tree, collecting
 * each one's fields into a Classdef, writing function code to the shared PrintStream and recording
 * debug entries. visitClassdef and visitModuledef create a child processor, push an import scope,
 * let the child visit its own body and then build its <init> initializer, so nesting in the source
 * mirrors the mParent/mChildren tree. Declaration visitors apply annotations (seeNoEvil, minimum
 * SDK, exclusion, background and glance scopes) to shared fields and restore the cached values
 * when the declaration is done. Static members go to a companion processor created on first use,
 * and print later emits the whole tree in a text assembly form.
 */
package com.garmin.monkeybrains.compiler;

import com.garmin.connectiq.common.antlr.monkeybrains.MonkeybrainsBaseVisitor;
import com.garmin.connectiq.common.antlr.monkeybrains.MonkeybrainsParser;
import com.garmin.connectiq.common.antlr.monkeybrains.MonkeybrainsParser.AnnotationsContext;
import com.garmin.connectiq.common.antlr.monkeybrains.MonkeybrainsParser.ClassDeclarationContext;
import com.garmin.connectiq.common.antlr.monkeybrains.MonkeybrainsParser.ClassdefContext;
import com.garmin.connectiq.common.antlr.monkeybrains.MonkeybrainsParser.EnumDeclarationContext;
import com.garmin.connectiq.common.antlr.monkeybrains.MonkeybrainsParser.EnumdefContext;
import com.garmin.connectiq.common.antlr.monkeybrains.MonkeybrainsParser.FunctionSignatureContext;
import com.garmin.connectiq.common.antlr.monkeybrains.MonkeybrainsParser.FunctiondefContext;
import com.garmin.connectiq.common.antlr.monkeybrains.MonkeybrainsParser.ImportdefContext;
import com.garmin.connectiq.common.antlr.monkeybrains.MonkeybrainsParser.ModuleDeclarationContext;
import com.garmin.connectiq.common.antlr.monkeybrains.MonkeybrainsParser.ModuleIdContext;
import com.garmin.connectiq.common.antlr.monkeybrains.MonkeybrainsParser.ModuledefContext;
import com.garmin.connectiq.common.antlr.monkeybrains.MonkeybrainsParser.NumberContext;
import com.garmin.connectiq.common.antlr.monkeybrains.MonkeybrainsParser.ParamDeclPairContext;
import com.garmin.connectiq.common.antlr.monkeybrains.MonkeybrainsParser.ProgramContext;
import com.garmin.connectiq.common.antlr.monkeybrains.MonkeybrainsParser.UsingdefContext;
import com.garmin.connectiq.common.antlr.monkeybrains.MonkeybrainsParser.VariabledefContext;
import com.garmin.connectiq.common.antlr.monkeybrains.MonkeybrainsParser.VariabledefInitializersContext;
import com.garmin.connectiq.common.antlr.monkeybrains.MonkeybrainsParser.VariabledefPairContext;
import com.garmin.connectiq.common.devices.ConnectIQVersion;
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
import com.garmin.monkeybrains.compiler.AnnotationList.PassType;
import com.garmin.monkeybrains.compiler.Compiler.PolyAppType;
import com.garmin.monkeybrains.compiler.Context.BuildType;
import com.garmin.monkeybrains.compiler.Context.ErrorType;
import com.garmin.monkeybrains.compiler.Context.ParseNumberException;
import com.garmin.monkeybrains.compiler.Context.PolyAppScopeType;
import com.garmin.monkeybrains.compiler.ModuleIdList.LabelAction;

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
 * A visitor for class definitions.
 */
public class ClassProcessor extends MonkeybrainsBaseVisitor<String>
{
 	// Annotation names
	public static final String ANNOTATION_DISABLE_WATCHFACE           = "disableWatchFace";
	public static final String ANNOTATION_DISABLE_DATAFIELD           = "disableDataField";
	public static final String ANNOTATION_DISABLE_WIDGET              = "disableWidget";
	public static final String ANNOTATION_DISABLE_WATCHAPP            = "disableWatchApp";
	public static final String ANNOTATION_DISABLE_BACKGROUND          = "disableBackground";
	public static final String ANNOTATION_DISABLE_AUDIO               = "disableAudioContentProvider";
	public static final String ANNOTATION_DISABLE_GLANCE              = "disableGlance";
	
    public static final String LABEL_TOYBOX                  = "Toybox";
    public static final String LABEL_GLOBALS                 = "globals";
    public static final String LABEL_TOYBOX_LANG_OBJECT      = "Toybox_Lang_Object";
    public static final String LABEL_OBJECT                  = "Object";

	public static final String LABEL_INITIALIZE = "initialize";
	public static final String LABEL_INIT = "<init>";
	public static final String LABEL_STATIC = "static";
	public static final String LABEL_CONST = "const";
	public static final String LABEL_PROTECTED = "protected";
	public static final String LABEL_HIDDEN = "hidden";
	public static final String LABEL_PRIVATE = "private";
	public static final String LABEL_NATIVE = "native";
	
	/**
	 * Native method declarations may have at most this many declared parameters; the implicit
	 * receiver is counted on top, so the checks compare against MAX_ARG_COUNT + 1.
	 */
	public static final int MAX_ARG_COUNT = 10;

    /**
     * Only tokensToFlags reads this; OFF suppresses its warnings and the private-and-protected
     * error, but duplicate-keyword errors are still reported.
     */
    public enum ErrorReporting
    {
        ON, 
        OFF
    }

    /**
     * Tells tokensToFlags where the modifiers appear: module members get none of the flag bits,
     * and classes nested in classes ignore access modifiers but still accept static.
     */
    public static enum DeclarationContext
    {
    	WITHIN_MODULE,
    	WITHIN_CLASS,
    	CLASS_WITHIN_CLASS
    }
	
	/**
	 * Result of buildSymbolScope: whether the name was resolved, and either the resolved scope
	 * label or, when not found, the dotted path of enclosing symbols used in the error message.
	 */
	public static class SymbolScope
	{
		private boolean mFound = false;
		private String mScope = "";
		
		public SymbolScope(boolean found, String scope)
		{
			mFound = found;
			mScope = scope;
		}

		public boolean found()
		{	
			return mFound;
		}
		public void setfound(boolean f)
		{	
			mFound = f;
		}
		
		public String getScope()
		{	
			return mScope;
		}
		public void setScope(String s)
		{	
			mScope = s;
		}
	}

    /**
     * Taken from the context's file info at construction, or empty when there is none; used in
     * import records and line-number debug entries.
     */
    private String mFilename;
    private final PrintStream mOut;
    private final DebugInfo mDebug;
    private final Classdef mClassdef;
    /**
     * Companion processor holding static fields, created by addStaticField the first time a field
     * with flag bit 4 arrives; null until then.
     */
    private ClassProcessor mStatics;
    private final Context mCompilerContext;
    private final String mLabel;
    private final String mSymbol;
    private final String mExtendsLabel;
    private final String mExtendsSymbol;
    /**
     * When true the symbols this processor makes visible are marked through addVisibleSymbol;
     * declaration visitors cache and restore it so an annotation only affects that declaration.
     */
    private boolean mSeeNoEvil;
    private List<String> mSeeNoEvilEnums;
    private List<String> mApiExcludedEnums;
    private ConnectIQVersion mMinSdkVersion;
    /**
     * Member names seen so far, in unmangled form, used by checkDuplicateSymbol.
     */
    private HashSet<String> mClassSymbols;
    /**
     * Bit mask from generateAppTypesFlag, printed as APPTYPE.
     */
    protected short mAppTypes;
    protected boolean mPermissionRequired;
    private final ClassProcessor mParent;
    /**
     * Next automatic enum value; reset to 0 by each enum block and advanced by each declared or
     * integer-initialized entry.
     */
    private int mEnumValue;
	/**
	 * Flags of the enclosing declaration, ORed into every entry of the enum block being visited.
	 */
	private int mEnumFlags;

    /**
     * Child processors keyed by their source symbol; a second put with the same symbol replaces
     * the earlier entry.
     */
    private final Hashtable<String, ClassProcessor> mChildren;
    private final ImportTable mImportTable;
    private final InitializerBuilder mInitializationBuilder;
    /**
     * Private-symbol context used by getMangledName; when null, names are used unmangled.
     */
    private PrivateClassSymbols.PrivateClassContext mPrivateSymbols;

    /**
     * Checks and records in one step, so only the first caller with a given name gets true and
     * each later call returns false.
     */
    private boolean isSymbolUnique(String symbol)
	{
    	if (mClassSymbols.contains(symbol)) 
		{
    		return false;
    	}
    	
    	mClassSymbols.add(symbol);
		return true;
	}
    
    /**
     * Sticky: once true it stays true within the current declaration; only the caller restoring
     * its cached value turns it off.
     */
    private void setSeeNoEvil(AnnotationList annotations) 
	{
    	if (!mSeeNoEvil)
    	{
    		mSeeNoEvil = annotations.findAnnotation("seeNoEvil");
    	}
	}   
    
    private Boolean isSeeNoEvil() { return mSeeNoEvil; }
    
    private void setSeeNoEvilEnums(AnnotationList annotations) 
	{
    	// Note:  seeNoEvilEnums is not applied on a per class/module basis, but is instead
    	//        applied anywhere inside the annotated entity gets visited by the compiler.
    	mSeeNoEvilEnums = annotations.getSeeNoEvilEnums();
	}

    private void setApiExcludedEnums(AnnotationList annotations) 
	{
    	// Note: same comment as set by seeNoEvilEnums above
    	mApiExcludedEnums = annotations.getApiExcludedEnums();
	}

    /**
     * The annotation's version wins, then the parent processor's current version, and v1_0_0 only
     * when there is neither.
     */
    private void setMinSdkVersion(AnnotationList annotations) 
	{
    	ConnectIQVersion sdkVersion = ConnectIQVersion.v1_0_0;
    	String minSdkAnnotation = annotations.getMinSdkAnnotation();
    	if(minSdkAnnotation != null) {
    		sdkVersion = new ConnectIQVersion(minSdkAnnotation);
    	} else if(mParent != null) {
    		sdkVersion = mParent.mMinSdkVersion;
    	}
    	mMinSdkVersion = sdkVersion;
	}
    
    /**
     * Each non-null symbol named by the annotations is both made visible in this processor and
     * recorded as an API symbol in the shared context.
     */
    private void addApiSymbols(AnnotationList annotations)
	{
		List<String> apiSymbols = annotations.getApiSymbols();
		if(!apiSymbols.isEmpty()) 
		{
			for(String sym : apiSymbols) {
				if(sym != null) 
				{
					addVisibleSymbol(sym);
					mCompilerContext.addApiSymbol(sym);
				}
			}
		}
	}
    
    /**
     * All visible symbols carry this processor's current seeNoEvil state and minimum SDK version
     * at the moment of the call.
     */
    private void addVisibleSymbol(String symbol) {
    	mCompilerContext.addVisibleSymbol(symbol, mSeeNoEvil, mMinSdkVersion);
	}
	
    /**
     * Returns the number the context assigns to the native method, which becomes the
     * NativeMethodValue's method number.
     */
    private int addNativeMethod(String symbol, int line) {
		return mCompilerContext.addNativeMethod(this, symbol, line);
    }

	/**
	 * Sets bits 0 through 6 (watch face, data field, widget, watch app, background, audio content
	 * provider, glance) and clears each one whose disable annotation is present. For example, with
	 * only disableGlance the result is 0x3F, that is 63; with none it is 127.
	 */
	public static short generateAppTypesFlag(AnnotationList annotations)
	{
		short appFlags = 0;
		
		appFlags |= ((annotations.getAnnotations().contains(ANNOTATION_DISABLE_WATCHFACE) ? 0 : 1) << 0);
        appFlags |= ((annotations.getAnnotations().contains(ANNOTATION_DISABLE_DATAFIELD) ? 0 : 1) << 1);
        appFlags |= ((annotations.getAnnotations().contains(ANNOTATION_DISABLE_WIDGET)    ? 0 : 1) << 2);
        appFlags |= ((annotations.getAnnotations().contains(ANNOTATION_DISABLE_WATCHAPP)  ? 0 : 1) << 3);
        appFlags |= ((annotations.getAnnotations().contains(ANNOTATION_DISABLE_BACKGROUND)? 0 : 1) << 4);
		appFlags |= ((annotations.getAnnotations().contains(ANNOTATION_DISABLE_AUDIO     ) ? 0 : 1) << 5);
		appFlags |= ((annotations.getAnnotations().contains(ANNOTATION_DISABLE_GLANCE    ) ? 0 : 1) << 6);

		return appFlags;
	}
	
	/**
	 * Resolves a dotted module id by trying it under each enclosing processor's label, from cp
	 * outward, against the context's scoped symbols. Ids starting with Toybox, or with a dependent
	 * barrel's name in barrel builds, are accepted as found without searching. Example: for cp
	 * labelled X inside Y, id Z is tried as X<sep>Z, then Y<sep>Z. On failure the scope is the
	 * dotted symbol path of every enclosing processor that has a parent, such as "A.B." for class
	 * B in module A under globals.
	 */
	public static SymbolScope buildSymbolScope(ModuleIdList moduleIdList, ClassProcessor cp)
	{
		SymbolScope ss = new SymbolScope(false, "");
		
		if(cp != null)
		{
			Context ctx = cp.getContext();
			List<String> modules = moduleIdList.getList();
			String possibleScope;
			String scope = moduleIdList.getLabel();
			// Only the first module of the id decides whether the search is skipped;
			// modules.get(0) expects a non-empty list.
			boolean topModuleIsToybox = modules.get(0).startsWith(LABEL_TOYBOX);
			List<String> barrelNamespaces = new ArrayList<String>();

			// Dependent barrel names are only collected for barrel builds, so in other builds only
			// Toybox skips the search.
			if (ctx.getBuildType() == Context.BuildType.BARREL)
			{
				List<BarrelInfo> barrelDependencies = ctx.getBarrelDependencies();
				if (barrelDependencies != null)
				{
					for (BarrelInfo barrelInfo : barrelDependencies)
					{
						barrelNamespaces.add(barrelInfo.getName());
					}
				}
			}
			boolean topModuleIsDependentBarrel = barrelNamespaces.contains(modules.get(0));

			// Don't search for Toybox or dependent barrel module/class hierarchies as they are from other barrels
			if (!topModuleIsToybox && !topModuleIsDependentBarrel)
			{
				ClassProcessor baseModule = cp;
				possibleScope = scope;
				StringBuilder baseLabel = new StringBuilder();
				do
				{
					// An id resolved through the import table is already a full label, so it is
					// checked as is at every level instead of being prefixed.
					if (!moduleIdList.foundInImportTable())
					{
						possibleScope = baseModule.getLabel() + cp.getContext().getLabelSeparator() + scope;
					}
					boolean found = ctx.getScopedSymbols().contains(possibleScope);
					if (found)
					{
						scope = possibleScope;
						ss.setfound(true);
						break;
					}
					// Symbols are prepended, so the path reads outermost first; the root processor
					// has no parent and adds nothing.
					if (baseModule.getParent() != null)
					{
						baseLabel.insert(0, baseModule.getSymbol() + ".");
					}
					baseModule = baseModule.getParent();
				} while (null != baseModule);
				// Reaching the end of the parent chain means no level matched; a break leaves
				// baseModule non-null.
				if (null == baseModule)
				{
					return new SymbolScope(false, baseLabel.toString());
				}
			} else {
				ss.setfound(true);
			}
			ss.setScope(scope);
		}
		
		return ss;
	}
	
	/**
	 * Background is checked before glance, so a scope listed in both is treated as background;
	 * listed in neither means foreground.
	 */
	public static PolyAppType getPolyAppType(Context ctx, String scope)
	{
		return ctx.getBackgroundScopes().containsKey(scope) ? PolyAppType.BACKGROUND : (ctx.getGlanceScopes().containsKey(scope) ? PolyAppType.GLANCE : PolyAppType.FOREGROUND);
	}
	
	public ClassProcessor(ClassProcessor parent, Context context, String symbol, String label, String extendsLabel, String extendsSymbol, PrintStream out, PrivateClassSymbols.PrivateClassContext privateSymbols)
	{
		this(parent, context, symbol, label, extendsLabel, extendsSymbol, out, privateSymbols, false, null);
	}

	/**
	 * The trailing flags seed seeNoEvil and minimum SDK version from the creator so nested
	 * processors start with the enclosing state. Outside API builds the processor's own label is
	 * made visible immediately.
	 */
	public ClassProcessor(ClassProcessor parent, Context context, String symbol, String label, String extendsLabel, String extendsSymbol, PrintStream out, PrivateClassSymbols.PrivateClassContext privateSymbols, Boolean mSeeNoEvil, ConnectIQVersion minSdkVersion)
    {
    	// Runs before any field is set; the real annotations, if any, are applied later by the
    	// creating visitor through another handleAnnotations call.
    	handleAnnotations(null);
        mParent = parent;
        mFilename = (context.getFileInfo() != null) ? context.getFileInfo().getFilename() : "";
        mOut = out;
        mClassdef = new Classdef();
        mChildren = new Hashtable<String, ClassProcessor>();
    	mClassSymbols = new HashSet<String>();
        mLabel = label;
        mExtendsLabel = extendsLabel;
        mExtendsSymbol = extendsSymbol;
        mPermissionRequired = false;
        mCompilerContext = context;
        mSymbol = symbol;
        mDebug = context.getDebugInfo();
        mEnumValue = 0;
        mEnumFlags = 0;
        mStatics = null;
        mImportTable = context.getImportTable();
        this.mSeeNoEvil = mSeeNoEvil;
        this.mMinSdkVersion = minSdkVersion;
        this.mPrivateSymbols = privateSymbols;
        mInitializationBuilder = new InitializerBuilder(this, false);
        this.mSeeNoEvilEnums = new ArrayList<String>();
        this.mApiExcludedEnums = new ArrayList<String>();
        if(mCompilerContext.getBuildType() != Context.BuildType.API) {
        	addVisibleSymbol(mLabel);        	
        }
    }
    
	/**
	 * True when the label equals the symbol of this processor or any ancestor; API builds never
	 * report ambiguity.
	 */
	private boolean isNameAmbiguous(String label) 
	{
		ClassProcessor parent = this;
		boolean ambiguous = false;
		if(mCompilerContext.getBuildType() != Context.BuildType.API) {
			while(parent != null) {
				if(label.equals(parent.mSymbol)) {
					ambiguous = true;
				}
				parent = parent.getParent();
			}
		}
		return ambiguous;
	}

	/**
	 * Decides whether a new declaration sits under the barrel namespace. With no namespace the
	 * answer is false; outside barrel builds it is true. In barrel builds it finds the symbol of
	 * the outermost processor below globals, or uses startingSymbol when this processor is globals
	 * itself, and compares it to the namespace. Example: class C in module M directly under
	 * globals gives M.
	 */
	private boolean belongsToThisBarrel(String startingSymbol)
	{
		if (mCompilerContext.getBarrelNamespace() == null)
		{
			return false;
		}

		boolean underBarrelNamespace = true;

		if (mCompilerContext.getBuildType() == Context.BuildType.BARREL)
		{
			String topParentSymbol = startingSymbol;
			ClassProcessor parent = this;
			// Stops at globals so the top-level module's symbol, not the root's, is the one
			// compared.
			while (parent != null && !parent.mSymbol.equals(LABEL_GLOBALS))
			{
				topParentSymbol = parent.mSymbol;
				parent = parent.getParent();
			}
			underBarrelNamespace = mCompilerContext.getBarrelNamespace().equals(topParentSymbol);
		}

		return underBarrelNamespace;
	}

    /**
     * Reports an error for me or self but still returns the symbol, so processing continues; the
     * line is 0 for context types not listed.
     */
    private String checkIfMeSelf(String symbol, ParserRuleContext ctx) {

		if(symbol.equals("me") || symbol.equals("self")) 
		{
			int line = 0;
			if (ctx instanceof MonkeybrainsParser.ClassdefContext) 
			{
				line = ((MonkeybrainsParser.ClassdefContext)ctx).getStart().getLine(); 
			}
			else if (ctx instanceof MonkeybrainsParser.ModuledefContext) 
			{
				line = ((MonkeybrainsParser.ModuledefContext)ctx).getStart().getLine(); 
			}
			else if (ctx instanceof MonkeybrainsParser.FunctiondefContext) 
			{
				line = ((MonkeybrainsParser.FunctiondefContext)ctx).getStart().getLine(); 
			}
			else if (ctx instanceof MonkeybrainsParser.UsingdefContext) 
			{
				line = ((MonkeybrainsParser.UsingdefContext)ctx).getStart().getLine();
			}
			else if (ctx instanceof MonkeybrainsParser.VariabledefPairContext) 
			{
				line = ((MonkeybrainsParser.VariabledefPairContext)ctx).getStart().getLine();
			}
			else if (ctx instanceof MonkeybrainsParser.EnumDeclarationContext) 
			{
				line = ((MonkeybrainsParser.EnumDeclarationContext)ctx).getStart().getLine();
			}
			mCompilerContext.error("The symbol \"me\" or \"self\" cannot not be defined", line);
		}
		
		return symbol;
	}
	
    /**
     * Names are compared unmangled, so a private member and another member with the same source
     * name count as duplicates.
     */
    private void checkDuplicateSymbol(String symbol, int line)
	{
    	String prettySymbol	= Symbol.unmangleSymbol(symbol);
		if (!isSymbolUnique(prettySymbol))
		{
			mCompilerContext.error("Duplicate declaration of symbol '" + prettySymbol + "' in "
						+ ((this instanceof ModuleProcessor) ? "module '" : "class '") + mSymbol + "'.", line);
		}
	}
	
    /**
     * Code is written when the program has no background or glance scopes at all, when compiling
     * the background image, or when the function's app type matches the image being built;
     * otherwise callers send it to a discarding stream.
     */
    private Boolean writeToCodeStream(PolyAppType priorityType)
	{
		PolyAppType contextType = mCompilerContext.getContextAppType();
		return (mCompilerContext.getBackgroundScopes().isEmpty() && mCompilerContext.getGlanceScopes().isEmpty()) || contextType == PolyAppType.BACKGROUND || contextType == priorityType;
	}
    
    /**
     * Checks every direct child first and only then searches each child's subtree; Hashtable
     * enumeration has no fixed order, so when several nested processors share the label, which one
     * is returned is not defined by insertion order.
     */
    public ClassProcessor findChild(String label) {
        ClassProcessor foundChild = null;
        Enumeration<ClassProcessor> children = getChildren();
        while (null == foundChild && children.hasMoreElements()) {
        	ClassProcessor child = children.nextElement();
            if (label.equals(child.getLabel())) {
                foundChild = child;
            }
        }
        if (null == foundChild) {
            children = getChildren();
            while (null == foundChild && children.hasMoreElements()) {
            	ClassProcessor child = children.nextElement();
                foundChild = child.findChild(label);
            }
        }
        return foundChild;
    }
	
	public Enumeration<ClassProcessor> getChildren() {
        return mChildren.elements();
    }
    
    public String getLabel()
    {
        return mLabel;
    }
    
    public String getSymbol()
    {
        return mSymbol;
    }
    
    public Classdef getClassdef() {
        return mClassdef;
    }

    public ClassProcessor getStatics() {
        return mStatics;
    }

    public ClassProcessor getParent() {
        return mParent;
    }

    public String getFilename() {
        return mFilename;
    }

	public void setFilename(String filename) {
		mFilename = filename;
	}

	public String getExtendsLabel() {
		return mExtendsLabel;
	}

	public String getExtendsSymbol() {
		return mExtendsSymbol;
	}

    public PrivateClassSymbols.PrivateClassContext getPrivateSymbols() {
        return mPrivateSymbols;
    }

    public Context getContext() {
        return mCompilerContext;
    }

    /**
     * Adds an initializer for this declaration to the builder. The <init> field is added only
     * once, and the statics companion gets its own initializer the first time, with the statics
     * flag set. A debug function entry and line entry are recorded on every call, using the
     * context's current function id.
     */
    public void buildInitializer(ParserRuleContext ctx, boolean aStatics) {
        String label = mInitializationBuilder.addInitializer(ctx, aStatics);
        if (!mClassdef.hasField(LABEL_INIT)) {
            addField(new Fielddef(LABEL_INIT, 2, new MethodValue(label)));
        }
        // Only reached when a static field has already created mStatics, so static members must be
        // visited before this call.
        if (mStatics != null && !mStatics.mClassdef.hasField(LABEL_INIT)) {
            mStatics.buildInitializer(ctx, true);
        }
        mDebug.addFunctionEntry(new FunctionEntry(LABEL_INIT, mSymbol, new ArrayList<String>(), "", FunctionEntry.AccessMode.PROTECTED, label), mSeeNoEvil);
        mDebug.addLineNumberTableEntry(new LineNumberTableEntry(mCompilerContext, label, mFilename, LABEL_INIT, ctx.start.getLine(), mCompilerContext.getFunctionId(), getLabel()));
    }
    
    /**
     * Own initializer first, then the statics companion's, recursively.
     */
    public void writeInitializer(PrintStream out) {
        mInitializationBuilder.writeInitializer(out);        
        if (mStatics != null) {
            mStatics.writeInitializer(out);
        }
    }
 
    public void addField(Fielddef aField) {
    	mClassdef.addField(aField);
    }

    /**
     * Bit 4, which tokensToFlags sets for static, sends the field to the statics companion instead
     * of this class.
     */
    public void addField(Fielddef aField, int aFlags) {
        if ((aFlags & 4) != 0) {
            addStaticField(aField);
        } else {
            addField(aField);
        }
    }
    
    /**
     * Records one debug annotation entry per annotation, keyed by the parent label (empty at the
     * root), this symbol and the field symbol.
     */
    public void addField(Fielddef aField, int aFlags, AnnotationList aAttribution) {
        addField(aField, aFlags);
        if(aAttribution != null) {
        	for (String attribute : aAttribution.getAnnotations()) {
        		AnnotationEntry entry = new AnnotationEntry((mParent != null) ? mParent.getLabel() : "", getSymbol(), aField.getSymbol(), attribute);
                mDebug.addAnnotation(entry);
            }            
        }
    }
    
    public boolean hasField(String name) {
    	return mClassdef.hasField(name);
    }

    /**
     * A class counts as having a constructor if it defines initialize under its plain name or its
     * mangled private name for this label.
     */
    public boolean hasConstructor(Classdef cd, String label) {
        String privateConstructor = PrivateClassSymbols.mangleSymbol(LABEL_INITIALIZE, label, mCompilerContext.getBuildType() == BuildType.API);
        if (!cd.hasField(LABEL_INITIALIZE) && !cd.hasField(privateConstructor)) {
            return false;
        }
        return true;
    }

    /**
     * Also exposes the child as a field of this processor under its symbol, with bit 1 ORed into
     * the given flags; modules get a module value and classes a class value pointing at the
     * child's label.
     */
    public void addChild(String symbol, ClassProcessor child, int aFlags) {
    	mChildren.put(symbol, child);
        if (child instanceof ModuleProcessor) {
            addField(new Fielddef(child.getSymbol(), 1 | aFlags, new ModuledefValue(child.getLabel(), ModuledefValue.Type.SYMBOL)));
        } else {
            addField(new Fielddef(child.getSymbol(), 1 | aFlags, new ClassdefValue(child.getLabel())));
        }
    }

    /**
     * The companion shares this processor's parent, context, symbol and annotation state, has the
     * label suffixed with "statics" and no superclass.
     */
    private void addStaticField(Fielddef aField) {
        if (mStatics == null) {
            mStatics = new ClassProcessor(mParent, mCompilerContext, mLabel, mLabel + mCompilerContext.getLabelSeparator() + "statics", null, null, mOut, mPrivateSymbols, mSeeNoEvil, mMinSdkVersion);
        }
        mStatics.addField(aField);
    }
    
    /**
     * Converts modifier tokens into field flags: static gives bit 4, hidden or protected give bit
     * 2, and private only sets a local marker used to reject mixing it with protected. Modifiers
     * that do not apply in the given context are warned about (except in API builds or with
     * reporting OFF) and ignored, so module declarations always get 0. A repeated keyword is an
     * error and does not change the result.
     */
    public int tokensToFlags(List<ParseTree> aTokens, DeclarationContext aDeclaration, int aLine, ErrorReporting aError) {
        int flags = 0;
        Boolean privateFlag = false;
        String duplicateError = "The %s keyword was detected more than once.";
        for (ParseTree token : aTokens) {
            String text = token.getText();
            if(text.equals(LABEL_STATIC)) {
                if(aDeclaration == DeclarationContext.WITHIN_MODULE) {
                    if(mCompilerContext.getBuildType() != BuildType.API && aError == ErrorReporting.ON) {
                        mCompilerContext.warning("The static keyword is not supported for module declarations and will be ignored.", aLine);
                    }
                }
                else {
                    if((flags & 4) != 0) {
                        mCompilerContext.error(String.format(duplicateError, LABEL_STATIC), aLine);
                    }
                    else {
                        flags |= 4;
                    }
                }
            }
            else if(text.equals(LABEL_HIDDEN) || text.equals(LABEL_PROTECTED)) {
                if(aDeclaration == DeclarationContext.WITHIN_MODULE) {
                    if(mCompilerContext.getBuildType() != BuildType.API && aError == ErrorReporting.ON) {
                        mCompilerContext.warning("Data hiding is not supported for modules. The protected keyword will be ignored.", aLine);
                    }
                }
                else if (aDeclaration == DeclarationContext.CLASS_WITHIN_CLASS) {
                    if(mCompilerContext.getBuildType() != BuildType.API && aError == ErrorReporting.ON) {
                        mCompilerContext.warning("Classes are always public. The protected keyword will be ignored.", aLine);
                    }
                }
                else {
                    if((flags & 2) != 0) {
                        mCompilerContext.error(String.format(duplicateError, "protected / hidden"), aLine);
                    }
                    else {
                        flags |= 2;
                    }
                }
            }
            else if(text.equals(LABEL_PRIVATE)) {
                if(aDeclaration == DeclarationContext.WITHIN_MODULE) {
                    if(mCompilerContext.getBuildType() != BuildType.API && aError == ErrorReporting.ON) {
                        mCompilerContext.warning("Data hiding is not supported for modules. The private keyword will be ignored.", aLine);
                    }
                }
                else if (aDeclaration == DeclarationContext.CLASS_WITHIN_CLASS) {
                    if(mCompilerContext.getBuildType() != BuildType.API && aError == ErrorReporting.ON) {
                        mCompilerContext.warning("Classes are always public. The private keyword will be ignored.", aLine);
                    }
                }
                
                else if(privateFlag) {
                    mCompilerContext.error(String.format(duplicateError, LABEL_PRIVATE), aLine);
                }
                else {
                    privateFlag = true;
                }
            }
            // Checked after every token, so the order of private and protected in the source does
            // not matter.
            if(aDeclaration != DeclarationContext.WITHIN_MODULE && privateFlag && (flags & 2) != 0 && aError == ErrorReporting.ON) {
                mCompilerContext.error("A class member cannot be both private and protected.", aLine);
            }
        }
        return flags;
    }
    
    /**
     * Scans the declaration's own children for the native keyword rather than the flag tokens.
     */
    private boolean isNative(List<ParseTree> aTokens) {
        for (ParseTree token : aTokens) {
            String text = token.getText();
            if(text.equals(LABEL_NATIVE)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Only the class with exactly this label may use its private members.
     */
    public boolean canAccessPrivate(String classLabel) {
        return mLabel.equals(classLabel);
    }
    
    public boolean canAccessProtected(String classLabel) {
        return mCompilerContext.isExtendedClass(mLabel, classLabel);
    }
    
	@Override
	public String visitEnumdef(EnumdefContext ctx) {
        return visitEnumdef(ctx, 0);
	}
	
    /**
     * Resets the automatic counter and remembers the declaration flags before visiting the
     * entries, and brackets them with an import scope push and pop.
     */
    public String visitEnumdef(EnumdefContext ctx, int aFlags) {
		mEnumValue = 0;
		mEnumFlags = aFlags;
        mImportTable.push();
        visitChildren(ctx);
        mImportTable.pop();
        return defaultResult();
	}
	
	/**
	 * Recomputes app-type bits and the permission marker from the given annotations, replacing the
	 * earlier values, and registers this processor with the context when marked primitiveClass.
	 */
	public void handleAnnotations(AnnotationsContext ctx) 
	{
		AnnotationList annotations = new AnnotationList(mCompilerContext);
		annotations.parseAnnotations(ctx, PassType.PROCESSOR);
		
		mAppTypes = generateAppTypesFlag(annotations);
		mPermissionRequired	= annotations.getAnnotations().contains("requiresPermission");
		if (annotations.getAnnotations().contains("primitiveClass")) {
			this.mCompilerContext.addPrimitiveObject(this);
		}
	}
	
	/**
	 * The root visit: after all top-level declarations, the program's initializer is added and
	 * <init> becomes a field (if not already present) and, outside API builds, a visible symbol.
	 */
	@Override
	public String visitProgram(ProgramContext ctx)
	{
		super.visitProgram(ctx);
		String initMethod = mInitializationBuilder.addInitializer(ctx);
        if (!mClassdef.hasField(LABEL_INIT)) {
            addField(new Fielddef(LABEL_INIT, 2, new MethodValue(initMethod)));
        }
        if(mCompilerContext.getBuildType() != BuildType.API) {
        	addVisibleSymbol(LABEL_INIT);
        }
		return defaultResult();
	}
	
	@Override
	public String visitEnumDeclaration(EnumDeclarationContext ctx)
	{
		// Enum entries use the mangled name, so they follow the same private-symbol rules as
		// variables.
		String symbol = getMangledName(checkIfMeSelf(ctx.id.ID().getText(), ctx));
		int flags = 1 | mEnumFlags;

		// The duplicate check runs before any exclusion, so an excluded entry still reserves its
		// name.
		checkDuplicateSymbol(symbol, ctx.getStart().getLine());

		// Don't add minSdkExcluded or apiExcluded symbols to the symbol table.
		if(ctx.annotations() != null) 
		{
			AnnotationList annotations = new AnnotationList(mCompilerContext);
			annotations.parseAnnotations(ctx.annotations(), AnnotationList.PassType.PROCESSOR);
			if(annotations.isMinSdkExcluded())
			{
				return defaultResult();
			}		
		}
		
		// Entries listed as API-excluded are skipped only in API builds, and entries listed as
		// seeNoEvil are defined but not made visible.
		if(mCompilerContext.getBuildType() == BuildType.API && mApiExcludedEnums.contains(ctx.id.ID().getText()))
		{
			return defaultResult();
		}

		if (!mSeeNoEvilEnums.contains(ctx.id.ID().getText())) {
			addVisibleSymbol(symbol);			
		}
		
		if (mCompilerContext.isOverridingProtectedSymbol(mExtendsLabel, symbol))
		{
			mCompilerContext.error("Attempting to override protected variable " + symbol + " from a parent class", ctx.getStart().getLine());
		}
		// Numbering example: A, B = 5, C gives A = 0, B = 5, C = 6. Only integer literals move the
		// counter, so A, B = 5.0, C gives C = 1; initializers that are not numbers go through
		// handleVariableInit and leave the counter as well.
		if(ctx.initializer != null)
		{
			// Use the value specified in the declaration
			if(ctx.initializer.number() != null)
			{
				Value value = parseNumber(ctx.initializer.number());
				// A number that fails to parse adds no field; parseNumber has already reported the
				// error.
				if(value != null)
				{
					// Set the new base for subsequent automatic initializations
					if(value instanceof IntValue)
						mEnumValue = value.getValue() + 1;
					addField(new Fielddef(symbol, flags, value), flags);
				}
			}
			else
			{
				handleVariableInit(ctx.initializer, symbol, flags, null);
			}
		}
		else
		{
			// Use the automatic value
			addField(new Fielddef(symbol, flags, new IntValue(mEnumValue++)), flags);
		}
		return symbol;
	}
	
    @Override
    public String visitUsingdef(UsingdefContext ctx) {
        String name = ctx.usingModule.symbol().getText();
        
        // With an alias present, the alias becomes the import name instead of the module id's own
        // symbol.
        if (ctx.name != null) {
        	name = checkIfMeSelf(ctx.symbol().getText(), ctx);
        }
        handleModuleImport(ctx.usingModule, name);
        return name;
    }
    
    @Override
    public String visitImportdef(ImportdefContext ctx) {
        String name = ctx.importModule.symbol().getText();
        handleModuleImport(ctx.importModule, name);
        return name;
    }

	/**
	 * Resolves the module id with globals appended to its label and records name, label, module
	 * list, file and line in the shared import table.
	 */
	public void handleModuleImport(ModuleIdContext ctx, String name) {
		ModuleIdList moduleIdList = new ModuleIdList(mCompilerContext, ctx, LabelAction.APPEND_GLOBALS, mImportTable);
		mImportTable.add(name, moduleIdList.getLabel(), moduleIdList.getList(), mFilename, ctx.getStart().getLine());
	}
    
    @Override
    public String visitClassdef(ClassdefContext ctx) {
        return visitClassdef(ctx, 0);
    }
    
    /**
     * Creates the child processor for a class, resolves its superclass and visits the body. The
     * superclass defaults to Toybox_Lang_Object; only a class whose own label equals that default
     * gets no superclass. The resolved superclass is registered in the extends table and stored as
     * a field of the child under the superclass's symbol with flag 2.
     */
    public String visitClassdef(ClassdefContext ctx, int aFlags) {
        String symbol = checkIfMeSelf(ctx.id.getText(), ctx);
        String label = Compiler.createLabel(this, symbol);
        String xtends = LABEL_TOYBOX_LANG_OBJECT;
        String xtendsSymbol = LABEL_OBJECT;
        if(mCompilerContext.getBuildType() != BuildType.API && symbol.equals(LABEL_TOYBOX)) {
        	mCompilerContext.error("Class Toybox shares the same name as parent Toybox module.", ctx.getStart().getLine());
        }

        // Check to see if the class is in the scope of the current barrel
        if (mCompilerContext.getBuildType() == BuildType.BARREL && !belongsToThisBarrel(symbol))
        {
            mCompilerContext.error(String.format("Class '%s' does not belong to the Monkey Barrel namespace '%s'", symbol, mCompilerContext.getBarrelNamespace()));
        }

		if(isNameAmbiguous(symbol) && !symbol.equals(LABEL_GLOBALS)) {
			mCompilerContext.warning("Class '" + symbol + "' shares the same name as a parent module/class", ctx.getStart().getLine());
		}
		// Redefinition is only an error when building the foreground image, since other image
		// passes can visit the same class again.
		if (mCompilerContext.getContextAppType() == PolyAppType.FOREGROUND && mChildren.containsKey(symbol))
		{
			mCompilerContext.error("Attempting to redefine object " + symbol, ctx.getStart().getLine());
		}
        // An unresolved superclass is reported using the dotted path from buildSymbolScope, such
        // as "A.B.Sub" for class Sub.
        if (ctx.extendsValue != null) {
        	ModuleIdList moduleIdList = new ModuleIdList(mCompilerContext, ctx.extendsValue, LabelAction.APPEND_NOTHING, mImportTable);
        	SymbolScope ss = buildSymbolScope(moduleIdList, this);
        	xtends = ss.getScope();
        	if (!ss.found())
        	{
        		mCompilerContext.error("Unable to find parent class of " + moduleIdList.getPrettyLabel()
        							+ " for class " + xtends + symbol, ctx.getStart().getLine(), ErrorType.EXCLUSIVE);
        	}
        	xtendsSymbol = ctx.extendsValue.symbol().getText();
        }
        if (label.equals(xtends)) {
            if (label.equals(LABEL_TOYBOX_LANG_OBJECT)) {
                xtends = null;
                xtendsSymbol = null;
            }
            else {
                mCompilerContext.error("Cycle detected: the class " + symbol + " cannot extend itself.", ctx.getStart().getLine());
            }
        }
        ClassProcessor cp = new ClassProcessor(this, mCompilerContext, symbol, label, xtends, xtendsSymbol, mOut, mCompilerContext.getPrivateClassSymbols().getPrivateContext(label), mSeeNoEvil, mMinSdkVersion);
        // A failed extends-table entry is reported as a cycle and the child gets no superclass
        // field.
        if (null != xtends) {
            if (mCompilerContext.addExtendsTableEntry(label, xtends)) {
            	cp.addField(new Fielddef(xtendsSymbol, 2, new ClassdefValue(xtends)));
            } else {
            	mCompilerContext.error("Cycle detected: the class " + symbol + " cannot extend itself.", ctx.getStart().getLine());
            }
        }
		
		// Annotations sit on the wrapping declaration node, so they are read from the parent
		// context and applied to the child.
		if(ctx.getParent() instanceof ClassDeclarationContext)
		{
			//
			// NOTE: special case where 'class' appears on the context tree
			//
			cp.handleAnnotations(((ClassDeclarationContext)ctx.getParent()).annotations());
		}
		else if(ctx.getParent() instanceof ModuleDeclarationContext)
		{
			//
			// NOTE: special case where 'module' appears on the context tree
			//
			cp.handleAnnotations(((ModuleDeclarationContext)ctx.getParent()).annotations());
		}		
		
		// Background and glance scopes marked PROCESS_CHILDREN on the label of this processor's
		// parent are passed on to the new class's label.
		if(mParent != null)
		{
			HashMap<String, PolyAppScopeType> scopes = mCompilerContext.getBackgroundScopes();
			if(scopes.get(mParent.mLabel) == PolyAppScopeType.PROCESS_CHILDREN)
				mCompilerContext.addPolyAppScope(label, PolyAppScopeType.PROCESS_CHILDREN, PolyAppType.BACKGROUND);
			scopes = mCompilerContext.getGlanceScopes();
			if(scopes.get(mParent.mLabel) == PolyAppScopeType.PROCESS_CHILDREN)
				mCompilerContext.addPolyAppScope(label, PolyAppScopeType.PROCESS_CHILDREN, PolyAppType.GLANCE);
		}
		
        // The initializer is built after the body so it can see every field and static member the
        // body added.
        mImportTable.push();
        cp.visitChildren(ctx);
		cp.buildInitializer(ctx, false);
        mImportTable.pop();

        // With no initialize method, a default one is generated, with a warning first when the
        // superclass is something other than Object.
        if (!hasConstructor(cp.mClassdef, label)) {
            if(null != xtendsSymbol && !xtendsSymbol.equals(LABEL_OBJECT)) {
            	generateUnitializedSuperWarning(symbol, xtendsSymbol, ctx.getStart().getLine());
            }

			cp.generateConstructor(ctx.getStart().getLine());
        }
        addChild(symbol, cp, aFlags);
        return label;
    }

    @Override
    public String visitModuledef(ModuledefContext ctx) {
        return visitModuledef(ctx, 0);
    }
    
    /**
     * Repeated module blocks with the same symbol reuse the existing child, so their members merge
     * into one processor and one field.
     */
    public String visitModuledef(ModuledefContext ctx, int aFlags) {
        String symbol = checkIfMeSelf(ctx.id.getText(), ctx);
        String label = Compiler.createLabel(this, symbol);

        if(mCompilerContext.getBuildType() != BuildType.API && symbol.equals(LABEL_TOYBOX))
        {
        	mCompilerContext.error("Module Toybox shares the same name as parent Toybox module.", ctx.getStart().getLine());
        }

        // Check to see if the module is in the scope of the current barrel
        if (mCompilerContext.getBuildType() == BuildType.BARREL)
        {
        	// A NullPointerException from the namespace check is reported as a bare error instead
        	// of stopping the compile.
        	try
        	{
	        	if (!belongsToThisBarrel(symbol))
	            {
	            	mCompilerContext.error(String.format("Module '%s' does not belong to the Monkey Barrel namespace '%s'", symbol, mCompilerContext.getBarrelNamespace()));
	            }
            }
            catch (NullPointerException ex)
            {
            	mCompilerContext.errorBare(ex.getMessage());
            }
        }
        
		if(isNameAmbiguous(symbol) && !symbol.equals(LABEL_GLOBALS)) {
			mCompilerContext.warning("Module '" + symbol + "' shares the same name as a parent module/class", ctx.getStart().getLine());
		}
        ClassProcessor cp;
        if(mChildren.containsKey(symbol)) {
        	cp = mChildren.get(symbol);
        }
        else {
            cp = new ModuleProcessor(this, mCompilerContext, symbol, label, null, mOut, mSeeNoEvil, mMinSdkVersion);
            addChild(symbol, cp, aFlags);
        }
        
		if(ctx.getParent() instanceof ClassDeclarationContext)
		{
			//
			// NOTE: special case where 'class' appears on the context tree
			//
			cp.handleAnnotations(((ClassDeclarationContext)ctx.getParent()).annotations());
		}
		else if(ctx.getParent() instanceof ModuleDeclarationContext)
		{
			//
			// NOTE: special case where 'module' appears on the context tree
			//
			cp.handleAnnotations(((ModuleDeclarationContext)ctx.getParent()).annotations());
		}		

        mImportTable.push();
        cp.visitChildren(ctx);
        mImportTable.pop();
        // Unlike classes, the initializer is built after the import scope is popped, and once per
        // module block.
        cp.buildInitializer(ctx, false);
        
        return label;
    }

	@Override
	public String visitFunctiondef(FunctiondefContext ctx) {
        return visitFunctiondef(ctx, PolyAppType.FOREGROUND, null);
    }

	public String visitFunctiondef(FunctiondefContext ctx, PolyAppType appType) {
        return visitFunctiondef(ctx, appType, null);
	}

	/**
	 * Writes the function between its label and a matching _end label. When writeToCodeStream
	 * rejects the app type, the function is still processed by a FunctionProcessor but its text
	 * goes to a discarding stream, so the label is still returned and registered.
	 */
	public String visitFunctiondef(FunctiondefContext ctx, PolyAppType appType, String module) {
		String symbol = checkIfMeSelf(ctx.functionSignature().id.getText(), ctx);

        if (mCompilerContext.getBuildType() == BuildType.BARREL)
        {
        	try
        	{
	            if (!belongsToThisBarrel(symbol))
	            {
	               mCompilerContext.error(String.format("Function '%s' does not belong to the Monkey Barrel namespace '%s'", symbol, mCompilerContext.getBarrelNamespace()));
	            }
	        }
            catch (NullPointerException ex)
            {
            	mCompilerContext.errorBare(ex.getMessage());
            }
        }
        
        String label = Compiler.createLabel(this, symbol);
        String endLabel = label + "_end";
        PrintStream out = mOut;
        if(!writeToCodeStream(appType)) {
            out = new PrintStream(new NullOutputStream());
        }
        out.println(label + ":");

        FunctionProcessor fp = new FunctionProcessor(this, symbol, mCompilerContext, out, label, endLabel, appType, mPrivateSymbols, mSeeNoEvil, mMinSdkVersion);
        fp.visitFunctiondef(ctx, module);
        
        out.println(endLabel + ":");
        return label;
    }
	
    /**
     * Climbs through module-in-module nesting, where a nested module definition's grandparent node
     * is the enclosing one. Returns the chain outermost first, ending with the given module; for B
     * inside A the result is [A, B].
     */
    private List<ModuledefContext> getHighestAncestor(ModuledefContext moduleDefCtx) {
    	List<ModuledefContext> ancestorTree = new ArrayList<ModuledefContext>();
    	if (moduleDefCtx.getParent() != null) {
    		if (moduleDefCtx.getParent().getParent() instanceof ModuledefContext) {
    			ancestorTree.addAll(getHighestAncestor((ModuledefContext)moduleDefCtx.getParent().getParent()));
    		}
    	}
    	ancestorTree.add(moduleDefCtx);
    	return ancestorTree;
    }

	/**
	 * Handles one member of a module. The current seeNoEvil and minimum SDK values are cached and
	 * restored before every return that follows the annotation step, so changes apply only to this
	 * member. In background or glance passes, members outside the active scopes are skipped.
	 * Classes, nested modules, functions, variables, enums and imports each go to their own
	 * visitor, and the member's symbol, when one is set, is made visible at the end.
	 */
	@Override
	public String visitModuleDeclaration(ModuleDeclarationContext ctx)
	{
		String symbol = null;
		int flags = 0;

		List<String> manifestSupportedAnnotations = mCompilerContext.getSupportedAnnotations();
		Boolean annotatedAsBackground = false;
		Boolean annotatedAsGlance = false;
		
		// Save the current seeNoEvil value to be restored once this module is fully handled in
		// order to ensure it gets applied only within the annotated module
		Boolean cachedSeeNoEvil = mSeeNoEvil;
		
		// Do the same for minSdkVersion:
		ConnectIQVersion cachedMinSdkVersion = mMinSdkVersion;
		AnnotationList annotations = new AnnotationList(mCompilerContext);
		if(ctx.annotations() != null) 	{
			annotations.parseAnnotations(ctx.annotations(), PassType.PROCESSOR);

			// Excluded members return before any shared state changes, so no restore is needed.
			if(annotations.isExcluded()) {
				return defaultResult();
			}			
			
			// The background and glance annotations only count when this module itself is a
			// background or glance scope.
			if(mCompilerContext.getBackgroundScopes().containsKey(mLabel)) {
				annotatedAsBackground = annotations.isBackgroundCode();				
			}
            if(mCompilerContext.getGlanceScopes().containsKey(mLabel)) {
				annotatedAsGlance = annotations.isGlanceCode();				
			}

			addApiSymbols(annotations);
			
			// Apply annotations which change for compiler context
			setSeeNoEvil(annotations);
			setSeeNoEvilEnums(annotations);
			setApiExcludedEnums(annotations);
			setMinSdkVersion(annotations);
			
			// Check the annotations to see if any of them match what is found in the manifest file
			if(!isSeeNoEvil() && mCompilerContext.getBuildType() == BuildType.BARREL && ctx.moduledef() != null) {
				ModuledefContext moduleDefCtx = ctx.moduledef();

    			// Only nested modules are checked: index 0 is the outermost module, and the
    			// warning applies when that is the barrel namespace.
    			List<ModuledefContext> parentModuleDefs = getHighestAncestor(moduleDefCtx);
    			ModuledefContext parentModuleDefCtx = parentModuleDefs.get(0);
    			if (!moduleDefCtx.equals(parentModuleDefCtx)) {
				String parentSymbol = parentModuleDefCtx.id.getText();
				if(parentSymbol.equals(mCompilerContext.getBarrelNamespace())) {
					if(manifestSupportedAnnotations != null && !manifestSupportedAnnotations.isEmpty()) {
						List<String> definedAnnotations = new ArrayList<String>(annotations.getAnnotations());							
						// Removing every manifest-supported annotation and finding the count
						// unchanged means none of this module's annotations is supported. Example:
						// annotations foo and bar with manifest list baz leave 2 of 2, giving
						// "(:foo :bar)" and a module path such as "Ns.Sub".
						definedAnnotations.removeAll(manifestSupportedAnnotations);
						
						if(definedAnnotations.size() == annotations.getAnnotations().size())	{
							String message; 
							StringBuilder sb = new StringBuilder();
							sb.append("(");
							for (String annotation : definedAnnotations) {									
								if(sb.length() > 1) {
									sb.append(" ");									
								}
								sb.append(":").append(annotation);
							}
							sb.append(")");
	
							String annotationList = sb.toString(); 
							
							if(definedAnnotations.size() == 1) {
								message = "The annotation %s is defined for %s but is not indicated as a supported annotation in the manifest file.";							
							} else {
								message = "The annotations %s are defined for %s but none of them are indicated as supported annotations in the manifest file.";							
							}
							
							sb = new StringBuilder();
							for(ModuledefContext mdc : parentModuleDefs) {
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
			}
		}
		else
		{
			// Without annotations, a module directly inside the barrel namespace module is warned
			// about when the manifest lists supported annotations; Rez is exempt.
			if(mCompilerContext.getBuildType() == BuildType.BARREL && ctx.moduledef() != null)
			{
				ModuledefContext moduleDefCtx = ctx.moduledef();
				String moduleSymbol = moduleDefCtx.id.getText();
				if(manifestSupportedAnnotations != null && !manifestSupportedAnnotations.isEmpty()
						&& moduleDefCtx.getParent().getParent() instanceof ModuledefContext) {
					ModuledefContext parentDefCtx = (ModuledefContext)moduleDefCtx.getParent().getParent();
					String parentSymbol = parentDefCtx.id.getText();
					if(parentSymbol.equals(mCompilerContext.getBarrelNamespace()) && !moduleSymbol.equals("Rez")) {
						mCompilerContext.warning(String.format("Top level module '%s' is not decorated with an annotation despite supported annotations being specified in the manifest file.", moduleSymbol));
					}
				}
			}
		}
		if (mCompilerContext.getContextAppType() == PolyAppType.BACKGROUND)
		{
			HashMap<String, PolyAppScopeType> scopes = mCompilerContext.getBackgroundScopes(); 
			// A member is skipped when it is a function in a module not marked PROCESS_CHILDREN
			// and not annotated for this pass, or a class or module whose label is not a scope of
			// this pass.
			if ((scopes.get(mLabel) != PolyAppScopeType.PROCESS_CHILDREN && ctx.functiondef() != null && !annotatedAsBackground) ||
				(ctx.classdef() != null && !scopes.containsKey(Compiler.createLabel(this, ctx.classdef().id.getText()))) ||
				(ctx.moduledef() != null && !scopes.containsKey(Compiler.createLabel(this, ctx.moduledef().id.getText()))))
			{
				// Declaration is not used in a polyapp - don't generate any code
				mSeeNoEvil = cachedSeeNoEvil;
				mMinSdkVersion = cachedMinSdkVersion;
				return defaultResult();
			}
		}
		if (mCompilerContext.getContextAppType() == PolyAppType.GLANCE)
		{
			HashMap<String, PolyAppScopeType> scopes = mCompilerContext.getGlanceScopes(); 
			if ((scopes.get(mLabel) != PolyAppScopeType.PROCESS_CHILDREN && ctx.functiondef() != null && !annotatedAsGlance) ||
				(ctx.classdef() != null && !scopes.containsKey(Compiler.createLabel(this, ctx.classdef().id.getText()))) ||
				(ctx.moduledef() != null && !scopes.containsKey(Compiler.createLabel(this, ctx.moduledef().id.getText()))))
			{
				// Declaration is not used in a polyapp - don't generate any code
				mSeeNoEvil = cachedSeeNoEvil;
				mMinSdkVersion = cachedMinSdkVersion;
				return defaultResult();
			}
		}
        // Module context never yields flag bits from tokensToFlags, so this mainly reports
        // misplaced modifiers.
        if(ctx.flags != null) {
            flags = tokensToFlags(ctx.flags.children, DeclarationContext.WITHIN_MODULE, ctx.start.getLine(), ErrorReporting.ON);
        }
        if (ctx.classdef() != null) {
            visitClassdef(ctx.classdef(), flags);
            symbol = ctx.classdef().id.getText();
        }
        else if (ctx.moduledef() != null) {
            visitModuledef(ctx.moduledef(), flags);
            symbol = ctx.moduledef().id.getText();
        }
        else if (ctx.functiondef() != null) {
        	FunctionSignatureContext funcsig = ctx.functiondef().functionSignature();
            if(isNative(ctx.children)) {
                if(mCompilerContext.getBuildType() == BuildType.API) {
                    symbol = funcsig.id.getText();
                    // The implicit receiver is counted, so 11 declared parameters give 12, above
                    // the limit of 11, and are rejected; the method is still registered
                    // afterwards.
                    int argCount = funcsig.paramDecl().paramDeclPair().size() + 1; // +1 for "this"
                    if (argCount > MAX_ARG_COUNT + 1)
                    { 	// + 1 for self argument
                        mCompilerContext.error("Too many arguments passed to native method " + symbol, ctx.getStart().getLine());
                    }
                    int methodNum = addNativeMethod(symbol, ctx.getStart().getLine());
                    addField(new Fielddef(symbol, flags, new NativeMethodValue(methodNum, argCount)), flags, annotations);
                    addFunctionInformation(ctx.functiondef(), flags, null);                    
                }
                else {
                    mCompilerContext.error("Native methods are not supported.", ctx.getStart().getLine());
                }
            }
            else 
            {
            	if(ctx.functiondef().codeBlock() != null) 
            	{
            		// Background wins over glance: an annotation or a PROCESS_CHILDREN scope on
            		// this module selects the pass whose code stream the function goes to.
            		PolyAppType appType = (annotatedAsBackground || mCompilerContext.getBackgroundScopes().get(mLabel) == PolyAppScopeType.PROCESS_CHILDREN) ? PolyAppType.BACKGROUND : ((annotatedAsGlance || mCompilerContext.getGlanceScopes().get(mLabel) == PolyAppScopeType.PROCESS_CHILDREN) ? PolyAppType.GLANCE : PolyAppType.FOREGROUND);
					String label = visitFunctiondef(ctx.functiondef(), appType, mLabel);
                    symbol = funcsig.id.getText();
	                // Module functions get bit 1 on their field, the same bit that const sets on
	                // variables.
	                addField(new Fielddef(symbol, flags | 1, new MethodValue(label)), flags | 1, annotations);
                    addFunctionInformation(ctx.functiondef(), flags, label);
                }
            	else
            	{
                    symbol = funcsig.id.getText();                	
                    mCompilerContext.error("Method '" + symbol + "' requires an implementation", ctx.getStart().getLine());
            	}
        	}
        }
        else if (ctx.variabledef() != null) {
            visitVariabledef(ctx.variabledef(), flags, annotations);
        }
        else if (ctx.enumdef() != null) {
            visitEnumdef(ctx.enumdef(), flags);
        }
        else if (ctx.usingdef() != null) {
            symbol = visitUsingdef(ctx.usingdef());
        }
        else if (ctx.importdef() != null) {
            symbol = visitImportdef(ctx.importdef());
        }
        // Variable and enum members leave symbol unset here; their own visitors already made each
        // entry visible.
        addVisibleSymbol(symbol);
        
        // All done handling this module, restore the previous seeNoEvil value from this compiler context
        mSeeNoEvil = cachedSeeNoEvil;

        // All done handling this module, restore the previous minSdkVersion value from this compiler context
        mMinSdkVersion = cachedMinSdkVersion;
        
        return symbol;
	}

	@Override
	public String visitVariabledef(VariabledefContext ctx) {
        return visitVariabledef(ctx, 0, null);
    }

    /**
     * const sets bit 1 on every name declared in the statement.
     */
    public String visitVariabledef(VariabledefContext ctx, int flags, AnnotationList annotations) {
		if(ctx.type.getText().equals(LABEL_CONST)) {
			flags |= 1;
		}
		for (VariabledefPairContext pair : ctx.variabledefPair()) {
            visitVariabledefPair(pair, flags, annotations);
		}
		return defaultResult();
	}
	
    /**
     * Names are mangled, checked for duplicates and made visible before the field is added;
     * without an initializer the field holds a null value.
     */
    public String visitVariabledefPair(VariabledefPairContext ctx, int flags, AnnotationList annotations) {
		String symbol = getMangledName(checkIfMeSelf(ctx.id.ID().getText(), ctx));

        checkDuplicateSymbol(symbol, ctx.getStart().getLine());
        addVisibleSymbol(symbol);
		if (mCompilerContext.isOverridingProtectedSymbol(mExtendsLabel, symbol))
		{
			mCompilerContext.error("Attempting to override protected variable " + symbol + " from a parent class", ctx.getStart().getLine());
		}    	        
		if(ctx.initializer != null)
		{
			handleVariableInit(ctx.initializer, symbol, flags, annotations);
		}
		else
		{
			addField(new Fielddef(symbol, flags, new NullValue()), flags, annotations);
		}
		return symbol;
	}
	
    /**
     * Only literal initializers are stored: numbers, booleans, symbol references and strings; a
     * number that fails to parse adds no field.
     */
    private void handleVariableInit(VariabledefInitializersContext ctx, String symbol,
                                    int flags, AnnotationList annotations) {
        if(ctx.number() != null)
		{
			Value value = parseNumber(ctx.number());
			if(value != null)
			{
				addField(new Fielddef(symbol, flags, value), flags, annotations);
			}
		}
		else if(ctx.bool() != null) 
		{
			addField(new Fielddef(symbol, flags, new BooleanValue(ctx.bool().getText().equals("true"))), flags, annotations);
		}		
		else if(ctx.symbolref() != null) 
		{
	        // The referenced symbol is made visible so it can be resolved when the field is used.
	        addVisibleSymbol(ctx.symbolref().symbolrefId().getText());
			addField(new Fielddef(symbol, flags, new SymbolValue(ctx.symbolref().symbolrefId().getText())), flags, annotations);
		}		
        else if(ctx.string() != null)
		{
			String str = ctx.string().getText();
			// Strips the surrounding quote characters, so the literal "abc" stores abc, then
			// interns it with the app type of this scope and stores the returned label.
			str = str.substring(1, str.length() - 1);
			String label = mCompilerContext.addString(str, getPolyAppType(mCompilerContext, mLabel));
			addField(new Fielddef(symbol, flags, new StringValue(label)), flags, annotations);
		}
		// Null references and expressions are stored as null values
        else if(ctx.nullReference() != null || ctx.expression() != null) 
		{
            addField(new Fielddef(symbol, flags, new NullValue()), flags, annotations);
		}
	}
	
	/**
	 * Handles one member of a class, mirroring visitModuleDeclaration: annotation state is cached
	 * and restored, and in background or glance passes the whole member is skipped unless this
	 * class's label is a scope of that pass. Access modifiers become flag bits here, and function
	 * names are mangled through the class's private symbol context.
	 */
	@Override
	public String visitClassDeclaration(ClassDeclarationContext ctx) {
		String symbol = "";
		int flags = 0;

        // Similar to modules, mask any change to the seeNoEvil and minSdkVersion related symbols
		Boolean cachedSeeNoEvil = mSeeNoEvil;
		ConnectIQVersion cachedMinSdkVersion = mMinSdkVersion;

		// First, check if excluded by annotations
		AnnotationList annotations = new AnnotationList(mCompilerContext);
		if(ctx.annotations() != null)
		{
			annotations.parseAnnotations(ctx.annotations(), AnnotationList.PassType.PROCESSOR);
			boolean excluded = annotations.isExcluded();
			if(excluded)
				excluded = annotations.isExcluded();
			if(excluded)
				return defaultResult();
				
			addApiSymbols(annotations);
			
			// Apply annotations which change for compiler context
			setSeeNoEvil(annotations);
			setSeeNoEvilEnums(annotations);
			setApiExcludedEnums(annotations);
			setMinSdkVersion(annotations);
		}

		final PolyAppType appType = mCompilerContext.getContextAppType(); 
		if ((appType == PolyAppType.BACKGROUND && !mCompilerContext.getBackgroundScopes().containsKey(mLabel)) ||
			(appType == PolyAppType.GLANCE && !mCompilerContext.getGlanceScopes().containsKey(mLabel)))
		{
			mSeeNoEvil = cachedSeeNoEvil;
			mMinSdkVersion = cachedMinSdkVersion;
			return defaultResult();
		}
		
		if(ctx.flags != null) {
            // Modifiers on a nested class are read in CLASS_WITHIN_CLASS context, so only static
            // can affect its flags.
            flags = tokensToFlags(ctx.flags.children, ctx.classdef() != null ? DeclarationContext.CLASS_WITHIN_CLASS : DeclarationContext.WITHIN_CLASS, ctx.start.getLine(), ErrorReporting.ON);
        }
		if (ctx.classdef() != null) {
            String label = visitClassdef(ctx.classdef(), flags);
            symbol = ctx.classdef().id.getText();
            // The nested class is also stored as a field of this class with the declared flags, so
            // static sends it to the statics companion.
            addField(new Fielddef(symbol, flags, new ClassdefValue(label)), flags, annotations);
        }
		else if (ctx.functiondef() != null) {
        	FunctionSignatureContext funcsig = ctx.functiondef().functionSignature();
        	String unmangledSymbol = funcsig.id.getText();
        	symbol = getMangledName(unmangledSymbol);
            if(isNative(ctx.children)) {
                if(mCompilerContext.getBuildType() == BuildType.API) {
                    int argCount = funcsig.paramDecl().paramDeclPair().size() + 1; // +1 for "this"
                    if (argCount > MAX_ARG_COUNT + 1)
                    {
                        mCompilerContext.error("Too many arguments passed to native method " + unmangledSymbol, ctx.getStart().getLine());
                    }
                    int methodNum = addNativeMethod(symbol, ctx.getStart().getLine());
                    addField(new Fielddef(symbol, flags, new NativeMethodValue(methodNum, argCount)), flags, annotations);
                    addFunctionInformation(ctx.functiondef(), flags, null);                    
                }
                else {
                    mCompilerContext.error("Native methods are not supported.", ctx.getStart().getLine());
                }
            }
            else {
            	if(ctx.functiondef().codeBlock() != null) {
					// A user-written initialize that the check visitor finds no superclass
					// initializer call in triggers the same warning as a missing constructor.
					if(unmangledSymbol.equals(LABEL_INITIALIZE)) {
						SuperClassInitCheckVisitor initChecker = new SuperClassInitCheckVisitor(mExtendsSymbol);
						initChecker.visitChildren(ctx.functiondef());
						if(!initChecker.hasSuperInitializer()) {
							generateUnitializedSuperWarning(mSymbol, mExtendsSymbol, ctx.getStart().getLine());
						}
					}
					String label = visitFunctiondef(ctx.functiondef(), getPolyAppType(mCompilerContext, mLabel));
		            addField(new Fielddef(symbol, flags, new MethodValue(label)), flags, annotations);
	                addFunctionInformation(ctx.functiondef(), flags, label);
            	}
            	else
            	{
            		mCompilerContext.error("Method '" + unmangledSymbol + "' requires an implementation", ctx.getStart().getLine());
            	}
            }
        }
        else if(ctx.variabledef() != null) {
        	visitVariabledef(ctx.variabledef(), flags, annotations);
        }
        else if(ctx.usingdef() != null) {
            visitUsingdef(ctx.usingdef());
        }
        else if(ctx.importdef() != null) {
            visitImportdef(ctx.importdef());
        }        
        else if(ctx.enumdef() != null) {
            visitEnumdef(ctx.enumdef(), flags);
        }
		// For variables and enums symbol stays empty; their own visitors made each entry visible.
		addVisibleSymbol(symbol);

		// All done handling this class, restore the previous seeNoEvil value from this compiler context
		mSeeNoEvil = cachedSeeNoEvil;

        // All done handling this class, restore the previous minSdkVersion value from this compiler context
        mMinSdkVersion = cachedMinSdkVersion;

		return symbol;
	}

	/**
	 * Maps the Number type chosen by Context.parseNumber to the matching value; returns null after
	 * reporting an error on a parse failure, or for any other Number type.
	 */
	private Value parseNumber(NumberContext ctx)
	{
		try
		{
			Number result = Context.parseNumber(ctx);
			if(result instanceof Integer)
				return new IntValue(((Integer)result));
			if(result instanceof Long)
				return new LongValue(((Long)result));
			if(result instanceof Float)
				return new FloatValue(((Float)result));
			if(result instanceof Double)
				return new DoubleValue(((Double)result));
		}
		catch(ParseNumberException ex)
		{
	        mCompilerContext.error(ex.getMessage(), ctx.start.getLine());
		}
		return null;
	}
	
    private void generateUnitializedSuperWarning(final String classSymbol, final String extendsSymbol, final int line) {
        mCompilerContext.warning("Class '" + classSymbol + "' does not initialize its super class, '" + extendsSymbol + "'", line, ErrorType.EXCLUSIVE);
    }
	
	/**
	 * Writes a default initialize that only returns, preceded by an argc of 1 when no device is
	 * set or the device's version supports argc. The field, visible symbol and debug entries are
	 * added whether or not the code is written for this pass.
	 */
	private void generateConstructor(int lineNum) {
        String label = Compiler.createLabel(this, LABEL_INITIALIZE);
        String endLabel = label + "_end";
		
        addVisibleSymbol(LABEL_INITIALIZE);
        addField(new Fielddef(LABEL_INITIALIZE, 1, new MethodValue(label)));
        if(writeToCodeStream(getPolyAppType(mCompilerContext, mLabel))) {
            mOut.println(label + ":");
	        if(mCompilerContext.getDevice() == null || mCompilerContext.getDevice().getConnectIQVersion(mCompilerContext.getPartNumber()).hasArgcSupport()) {
	            mOut.println("\targc " + 1);
	        }
	        mOut.println("\treturn");
	        mOut.println(endLabel + ":");
        }
        mDebug.addFunctionEntry(new FunctionEntry(LABEL_INITIALIZE, mSymbol, new ArrayList<String>(), "", FunctionEntry.AccessMode.PUBLIC, label), mSeeNoEvil);
        // The function id is advanced before the line entry, so the entry uses the new id.
        mCompilerContext.incrementFunctionId();
        mDebug.addLineNumberTableEntry(new LineNumberTableEntry(mCompilerContext, label, mFilename, LABEL_INITIALIZE, lineNum, mCompilerContext.getFunctionId(), getLabel() ));
	}

	/**
	 * Records a debug function entry: the parent is the nearest enclosing class or module in the
	 * parse tree, parameters are listed by name, and documentation is the comment block before the
	 * declaration. Bit 2 makes it protected, a mangled name makes it private, and anything else is
	 * public. The duplicate check runs for every function.
	 */
	private void addFunctionInformation(FunctiondefContext ctx, int flags, String label) {
		FunctionSignatureContext funcsig = ctx.functionSignature();
    	String name = getMangledName(funcsig.symbol().getText());
    	String parent = null;
        checkDuplicateSymbol(name, ctx.getStart().getLine());
    	if(ctx.getParent() != null) {
    		ParserRuleContext parentCtx = ctx.getParent();
    		// Stops at the tree root when no class or module encloses the function, leaving parent
    		// null.
    		while(!(parentCtx instanceof ClassdefContext) && !(parentCtx instanceof ModuledefContext)) {
    			parentCtx = parentCtx.getParent();
    			if(parentCtx == null) {
    				break;
    			}
    		}
    		if(parentCtx != null) {
    			if(parentCtx instanceof ClassdefContext) {
    				parent = ((ClassdefContext)parentCtx).id.getText();
    			}
    			else if(parentCtx instanceof ModuledefContext) {
    				parent = ((ModuledefContext)parentCtx).id.getText();
    			}
    		}
        	String documentation = mCompilerContext.getFileInfo().getCommentBlock(ctx.getParent().start);
        	List<String> params = new ArrayList<String>();
        	for (ParamDeclPairContext param : funcsig.paramDecl().paramDeclPair()) {
        		params.add(param.arg.getText());
        	}
        	FunctionEntry.AccessMode mode = FunctionEntry.AccessMode.PUBLIC;
        	if((flags & 2) != 0) {
        		mode = FunctionEntry.AccessMode.PROTECTED;
        	}
        	else if (Symbol.isMangledSymbol(name)) {
        		mode = FunctionEntry.AccessMode.PRIVATE;
        	}
        	mDebug.addFunctionEntry(new FunctionEntry(name, parent, params, documentation, mode, label), mSeeNoEvil);
    	}
	}
	
	/**
	 * Writes this processor as a CLASSDEF block: the header lines come first and only appear when
	 * they apply, then one line per field with its symbol, flags and typed value. The values are
	 * then printed as an @-prefixed label for classes, methods and strings, a plain number for
	 * native methods, modules, integers and floats, and 0 or 1 for booleans. Values matching none
	 * of these kinds, including null values, print as NULL.
	 */
	public void print(PrintStream ps) 
    {
		ps.println(mLabel + ":");

		ps.println("  CLASSDEF");
		ps.println("    APPTYPE " + mAppTypes);
		
		if (mPermissionRequired)
			ps.println("    PERMISSIONREQUIRED");

		if (mExtendsLabel != null)
		{
			ps.println("    EXTENDS @" + mExtendsLabel);
		}
		if (mStatics != null) {
			ps.println("    STATICENTRY " + mStatics.getSymbol());
		}
        if(this instanceof ModuleProcessor) {
            ps.println("    MODULEID " + mLabel);
        }
        if (mParent != null) {
            ps.println("    PARENT " + mParent.getLabel());
        }
        for (Fielddef f : mClassdef.getFields()) 
        {
        	Value v = f.getValue();

	    	ps.print("    " + f.getSymbol() + " " + f.getFlags() + " ");
	    	if (v instanceof ClassdefValue)
				ps.println("CLASS @" + v.toString() + ";");
	    	else if (v instanceof NativeMethodValue)
	    		ps.println("METHOD " + v.toString() + ";");
	    	else if (v instanceof MethodValue)
	    		ps.println("METHOD @" + v.toString() + ";");
	    	else if (v instanceof ModuledefValue)
				ps.println("MODULE " + v.toString() + ";");
        	else if (v instanceof IntValue)
        		ps.println("INT " + v.toString() + ";");
        	else if (v instanceof FloatValue)
        		ps.println("FLOAT " + v.toString() + ";");
        	else if (v instanceof BooleanValue)
        		ps.println("BOOLEAN " + Integer.toString(v.getValue()) + ";");
		    else if (v instanceof SymbolValue)
        		ps.println("SYMBOL " + v.toString() + ";");
            else if (v instanceof StringValue)
        		ps.println("STRING @" + v.toString() + ";");
            else if (v instanceof ResourceValue)
        		ps.println("INT @" + v.toString() + ";");
            else
            	ps.println("NULL;");
        }
        
        ps.println("  END");
    }

    /**
     * Delegates to the private-symbol context when this processor has one; otherwise the name is
     * returned unchanged.
     */
    String getMangledName(String symbolName)
    {
        if (mPrivateSymbols != null)
        {
            return mPrivateSymbols.getMangledName(symbolName);
        }
        
        return symbolName;
    }
    
	public ConnectIQVersion getMinSdkVersion() {
		return mMinSdkVersion;
	}

	public void setMinSdkVersion(ConnectIQVersion aMinSdkVersion) {
		this.mMinSdkVersion = aMinSdkVersion;
	}	
}
