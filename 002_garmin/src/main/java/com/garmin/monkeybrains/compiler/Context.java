/*
 * Holds the shared state of one Monkey C compile session for one device and one app type
 * (foreground, glance or background), and parses number literals into Integer, Long, Float or
 * Double values. Phases record strings, native methods, symbols, poly-app scopes, inheritance
 * links, exception entries and primitive classes here, and later read them back through the
 * getters. Every error and warning goes through one ErrorHandler, which is tagged with the device.
 * EXCLUSIVE reports also carry a suffix that names the glance or background app. setFileInfo must
 * come before file-located reports and createLabel, because those read the current file and the
 * parser's current token.
 */
package com.garmin.monkeybrains.compiler;

import com.garmin.connectiq.common.antlr.monkeybrains.MonkeybrainsParser;
import com.garmin.connectiq.common.apps.AppTypeManager.AppType;
import com.garmin.connectiq.common.devices.Device;
import com.garmin.connectiq.common.manifest.BarrelInfo;
import com.garmin.connectiq.common.monkeyc.Symbol;
import com.garmin.monkeybrains.compiler.Compiler.PolyAppType;
import com.garmin.monkeybrains.compiler.errors.Error;
import com.garmin.monkeybrains.compiler.errors.ErrorHandler;
import com.garmin.monkeybrains.compiler.errors.FileContextError;
import com.garmin.monkeybrains.compiler.errors.FileContextWarning;
import com.garmin.monkeybrains.compiler.errors.Warning;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.antlr.v4.runtime.ANTLRErrorListener;
import org.antlr.v4.runtime.Parser;
import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.RecognitionException;
import org.antlr.v4.runtime.Recognizer;
import org.antlr.v4.runtime.Token;
import org.antlr.v4.runtime.atn.ATNConfigSet;
import org.antlr.v4.runtime.dfa.DFA;

/**
 * Shared state used while parsing and compiling Monkey C code.
 */
public class Context {
    /**
     * getLabelSeparator uses "_" only for API builds and "/" for PRG and BARREL builds.
     */
    public static final String LABEL_SEP_API = "_";
    public static final String LABEL_SEP_PRG = "/";

    /**
     * Compilation phase to be performed
     */
    public static enum BuildType {
        API,
        PRG,
        BARREL;
    }

    public static enum ErrorType {
        EXCLUSIVE,
        NOT_EXCLUSIVE;
    }

    public static enum ErrorLevel {
        NONE,
        WARN,
        ERROR;
    }

    /**
     * Strips the radix prefix, parses the magnitude as a BigInteger and rejects values wider than
     * maxBitLength. For radix 16, "0x1F" becomes "1F", which is 31. Any radix other than 8, 10 or
     * 16 throws ParseNumberException.
     */
    private static BigInteger parseBigIntegerValue(String value, int radix, int maxBitLength){
    	int trim = 0;
    	
    	// Octal literals lose one leading character and hex literals lose two, so only the digits
    	// reach the BigInteger constructor.
    	if( radix == 8 ) {
    		trim += 1;
    	} else if( radix == 16 ) {
    		trim += 2;
    	} else if( radix != 10 ) {
    		throw new ParseNumberException(String.format("Unexpected radix '%d' for integral value '%s'.", radix, value));
    	}

    	BigInteger result = new BigInteger(value.substring(trim),radix);
    	
    	// bitLength ignores the sign, so a value passes if its magnitude fits. For 32 bits,
    	// "0xFFFFFFFF" has bitLength 32 and passes, and intValue() in parseIntegerValue then gives
    	// -1.
    	if (result.bitLength() > maxBitLength) {
        	throw new ParseNumberException(String.format("The value '%s' cannot be represented in %d bits.", value, maxBitLength));
        }
    	
    	return result;
    }
	
	
	/**
	 * The value is narrowed to a long only after the 64-bit width check has passed.
	 */
	private static Long parseLongValue(String s, int radix) {
		return parseBigIntegerValue(s, radix, 64).longValue();
	}
	
	/**
	 * Unsuffixed integer literals come here, so "3000000000" (bitLength 32) passes the check and
	 * narrows to a negative int, while "5000000000" throws.
	 */
	private static Integer parseIntegerValue(String s, int radix) {
		return parseBigIntegerValue(s, radix, 32).intValue();
	}
	
    /**
     * Basic processing to compute a Number object from a lexed value.
     * This will take into account the sign, as well as size, and remove "L" and "D" suffixes.
     * @param ctx the parsed number
     * @return the numeric value
     */
    public static Number parseNumber(MonkeybrainsParser.NumberContext ctx) {
    	// getText includes any sign token, so the sign must be removed before the digits are
    	// parsed.
    	String num = ctx.getText();
    	int sign = 1;
    	// Only a minus sign is stripped and turned into sign = -1. The magnitude is parsed
    	// unsigned and multiplied by sign at the end. For example, "-42L" becomes "42L", then
    	// "42", and returns -42L.
    	if (ctx.signValue != null) {
    		if( ctx.signValue.getText().equals("-")) {
    			sign = -1;
    			num = num.substring(1);
    		}
    	}
    	
    	if (ctx.integerLiteral() != null) {
    		MonkeybrainsParser.IntegerLiteralContext intCtx = ctx.integerLiteral();
    		
    		if (intCtx.INTNUMBER() != null) {
        		// The suffix test is case-insensitive, so "L" and "l" both select a 64-bit Long.
        		// Without a suffix the literal must fit in 32 bits.
        		if(num.toLowerCase().endsWith("l")) {
	   	    		num = num.substring(0,num.length()-1);
	   	    		return parseLongValue(num,10) * sign;
        		} else {
        			return parseIntegerValue(num,10) * sign;
        		}
        	} else if (intCtx.HEXNUMBER() != null) {
        		if(num.toLowerCase().endsWith("l")) {
    	    		num = num.substring(0,num.length()-1);
    	    		return parseLongValue(num,16) * sign;
            	} else {
            		return parseIntegerValue(num,16) * sign;
            	}
        	} else if (intCtx.OCTALNUMBER() != null) {
        		if(num.toLowerCase().endsWith("l")) {
    	    		num = num.substring(0,num.length()-1);
    	    		return parseLongValue(num,8) * sign;
            	} else {
            		return parseIntegerValue(num,8) * sign;
            	}
        	}
    	} else if (ctx.floatLiteral() != null) {
   	    	// In the float branch, a trailing "d" or "D" selects Double. Any other float literal
   	    	// is parsed as a Float, with single precision.
   	    	if(num.toLowerCase().endsWith("d")) {
   	    		Double number = Double.parseDouble(num.substring(0,num.length()-1));
   	    		return (Number) (number * sign);
   	    	} else {
   	    		Float number = Float.parseFloat(num);
   	    		return (Number) (number * sign);
   	    	}
    	}
    	
    	// Reached when the context holds neither literal kind, or when an integer literal matches
    	// none of the decimal, hex or octal tokens.
    	throw new ParseNumberException("Cannot parse unsupported number '" + ctx.getText() + "'.");
	}
    
    /**
     * Unchecked, so parse failures propagate out of parseNumber without a throws clause.
     */
    public static class ParseNumberException extends RuntimeException {
		private static final long serialVersionUID = -7326787431150023772L;
		public ParseNumberException(String message) {
			super(message);
		}

	}
	
    /**
     * Pairs the generated reference name of a string literal with the app type whose string table
     * should contain it.
     */
    public static class StringEntry{
        private final String mGeneratedStr;
        private final PolyAppType mPolyAppType;
        
        public StringEntry(String generatedStr, PolyAppType codeType){
            mGeneratedStr = generatedStr;
            mPolyAppType = codeType;
        }
        
        public String getString(){
            return mGeneratedStr;
        }
        
        public PolyAppType getPolyAppType(){
            return mPolyAppType;
        }
    }
    
    public static enum PolyAppScopeType {
        CONTAINS_POLY_APP,
        PROCESS_CHILDREN;
    }
    
    /**
     * These suffixes become mErrorSuffix and are appended only to reports raised with
     * ErrorType.EXCLUSIVE.
     */
    public static final String GLANCE_SUFFIX=" (glance application)";
    public static final String BACKGROUND_SUFFIX=" (background application)";
    private final BuildType mBuildType;
    private final boolean mReleaseBuild;
    private final Device    mDevice;
    private final ErrorHandler mErrorHandler;
    private final DebugInfo mDebugInfo;
    private final ImportTable mImportTable;
    private final ImportTable mPreProcessorImportTable;
    /**
     * Keyed by the literal string text. Each entry holds the generated name and the app type that
     * addString last assigned.
     */
    private final Map<String, StringEntry> mStringTable;
    private final List<String> mNativeMethods;
    private List<String> mExcludeList;
    private List<String> mApiExcludeList;
    private final HashSet<String> mVisibleSymbols;
    private FileInfo mFileInfo;
    private final List<ExceptionTableEntry> mExceptionTable;
    private final List<ClassProcessor> mPrimitiveObjects;
    private final HashSet<String> mScopedSymbols;
    private final ArrayList<List<String>> mTestPaths;
    private final String mPartNumber;
    private final HashSet<String> mApiSymbols;
    private final PolyAppType mPolyAppType;
    /**
     * Per-scope markers for glance and background code. Once a scope is PROCESS_CHILDREN,
     * addPolyAppScope keeps it that way.
     */
    private HashMap<String, PolyAppScopeType> mGlanceScopes;
    private HashMap<String, PolyAppScopeType> mBackgroundScopes;
    private ProtectedClassSymbols mProtectedClassSymbols;
    private PrivateClassSymbols mPrivateClassSymbols;
    /**
     * Maps a class label to the label it extends. Only addExtendsTableEntry adds to it, and it
     * refuses cycles.
     */
    private HashMap<String, String> mExtendsTable;
    private String mBarrelNamespace;
    private List<BarrelInfo> mBarrelDependencies;
    private List<String> mSupportedAnnotations;
    /**
     * Maps each unmangled symbol to a bitmask that addSymbolContext ORs together.
     */
    private final HashMap<String, Integer> mSymbolContextMap;
    private ErrorLevel mInvalidSymbolErrorLevel;
    /**
     * Starts at 0 by Java default and only grows through incrementFunctionId.
     */
    private int mFunctionId;
    private final String mErrorSuffix;
    private AppType mAppType;
    
    /**
     * An inner class, so each report reads the enclosing Context's device and current file. Only
     * syntaxError produces output; the three prediction callbacks do nothing.
     */
    class ErrorListener implements ANTLRErrorListener{

        @Override
        public void reportAmbiguity(Parser recognizer, DFA dfa,
                int startIndex, int stopIndex, boolean exact,
                BitSet ambigAlts, ATNConfigSet configs) {
        }

        @Override
        public void reportAttemptingFullContext(Parser recognizer, DFA dfa,
                int startIndex, int stopIndex, BitSet conflictingAlts,
                ATNConfigSet configs) {
        }

        @Override
        public void reportContextSensitivity(Parser recognizer, DFA dfa,
                int startIndex, int stopIndex, int prediction,
                ATNConfigSet configs) {
        }

        /**
         * Lexer and parser syntax errors become FileContextErrors, using the column ANTLR supplies
         * and the file name of mFileInfo at the time of the report.
         */
        @Override
        public void syntaxError(Recognizer<?, ?> recognizer,
                Object offendingSymbol, int line, int charPositionInLine,
                String message, RecognitionException e) {
            
            // The location comes from the line and column passed in.
            mErrorHandler.error(new FileContextError(mDevice, message, getFileName(), line, charPositionInLine));
        }
        
    }
    
    public Context(boolean releaseBuild, Device device, String partNumber, PolyAppType type, BuildType buildType) {
       
    	mReleaseBuild = releaseBuild;
        mDevice = device;
        mErrorHandler = new ErrorHandler();
        mVisibleSymbols = new HashSet<String>();
        // DebugInfo receives the same set instance, so symbols added later through
        // addVisibleSymbol are seen by it too.
        mDebugInfo = new DebugInfo(mVisibleSymbols, releaseBuild);
        mImportTable = new ImportTable();
        mPreProcessorImportTable = new ImportTable();
        mStringTable = new HashMap<String, StringEntry>();
        mNativeMethods = new ArrayList<String>();
        mExcludeList = new ArrayList<String>();
        mApiExcludeList = new ArrayList<String>();
        mFileInfo = null;
        mExceptionTable = new ArrayList<ExceptionTableEntry>();
        mPrimitiveObjects = new ArrayList<ClassProcessor>();
        mScopedSymbols = new HashSet<String>();
        mTestPaths = new ArrayList<List<String>>();
        mPartNumber = partNumber;
        mApiSymbols = new HashSet<String>();
        mPolyAppType = type;
        mGlanceScopes = new HashMap<String, PolyAppScopeType>();
        mBackgroundScopes = new HashMap<String, PolyAppScopeType>();
        mProtectedClassSymbols = new ProtectedClassSymbols();
        mPrivateClassSymbols = new PrivateClassSymbols();
        mExtendsTable = new HashMap<String, String>();
        mBuildType = buildType;
        mSymbolContextMap = new HashMap<String,Integer>();
        // Invalid-symbol checks default to ERROR until setInvalidSymbolCheck changes the level.
        mInvalidSymbolErrorLevel = ErrorLevel.ERROR;
        
        // "me" and "self" are seeded with context flag 8 before any source is processed.
        addSymbolContext(8, "me");
        addSymbolContext(8, "self");
        
        // The suffix is fixed per session. Glance and background contexts tag their EXCLUSIVE
        // reports, and every other app type uses an empty suffix.
        switch(mPolyAppType){
            case GLANCE:
                mErrorSuffix = GLANCE_SUFFIX;
                break;
            case BACKGROUND:
                mErrorSuffix = BACKGROUND_SUFFIX;
                break;
            default:
                mErrorSuffix = "";
        }
    };
    
    public boolean isReleaseBuild() {
    	return mReleaseBuild;
    }
    
    public BuildType getBuildType() {
    	return mBuildType;
    }
    
    public PolyAppType getContextAppType() {
        return mPolyAppType;
    }
    
    public AppType getAppType(){
        return mAppType;
    }
    
    public void setAppType(AppType appType){
        mAppType = appType;
    }
    
	public String getLabelSeparator() {
		return mBuildType == BuildType.API ? LABEL_SEP_API : LABEL_SEP_PRG; 
	}
	
	public ErrorLevel getInvalidSymbolErrorLevel() {
		return mInvalidSymbolErrorLevel;
	}
	
	public void setInvalidSymbolCheck(ErrorLevel level) {
		mInvalidSymbolErrorLevel = level;
	}
	
	public void setBarrelNamespace(String namespace) {
		mBarrelNamespace = namespace;
	}
	
	public String getBarrelNamespace() {
		return mBarrelNamespace;
	}
	
	public void setBarrelDependencies(List<BarrelInfo> barrelDependencies) {
		mBarrelDependencies = barrelDependencies;
	}
	
	public List<BarrelInfo> getBarrelDependencies() {
		return mBarrelDependencies;
	}
	
	public void setSupportedAnnotations(List<String> supportedAnnotations) {
		mSupportedAnnotations = supportedAnnotations;
	}
	
	public List<String> getSupportedAnnotations() {
		return mSupportedAnnotations;
	}
	
    /**
     * @return the Device being compiled.
     */
    public Device getDevice() {
        return mDevice;
    }
    
    /**
     * @return the part number being compiled.
     */
    public String getPartNumber(){
        return mPartNumber;
    }

    /**
     * @return The ErrorHandler for this compile session.
     */
    public ErrorHandler getErrorHandler() {
        return mErrorHandler;
    }

    /**
     * @return The DebugInfo currently being generated for this compile session.
     */
    public DebugInfo getDebugInfo() {
        return mDebugInfo;
    }
        
    /**
     * A counter that callers read with getFunctionId and advance with incrementFunctionId. Nothing
     * here resets it.
     */
    public int getFunctionId(){
        return mFunctionId;
    }
    
    public void incrementFunctionId(){
        mFunctionId++;
    }
                    
    public ImportTable getImportTable(){
        return mImportTable;
    }
    
    public ImportTable getPreProcessorImportTable(){
        return mPreProcessorImportTable;
    }

    /**
     * Builds a new map from literal text to generated name, holding only entries whose app type
     * equals appType exactly. A string that addString promoted to BACKGROUND therefore appears
     * only in the BACKGROUND table.
     */
    public Map<String, String> getStringTable(PolyAppType appType){
       Map<String, String> strings = new HashMap<String, String>();
       
       for (String key: mStringTable.keySet()){
    	   if (mStringTable.get(key).getPolyAppType() == appType) {
    		   strings.put(key, mStringTable.get(key).getString());
    	   }
       }
       
       return strings;
    }

    public FileInfo getFileInfo(){
        return mFileInfo;
    }
    
    public List<String> getExcludeList(){
        return mExcludeList;
    }

    public List<String> getApiExcludeList(){
        return mApiExcludeList;
    }

    public HashSet<String>getVisibleSymbols(){
        return mVisibleSymbols;
    }
    
    public HashSet<String> getApiSymbols(){
        return mApiSymbols;
    }
    
    public HashSet<String> getScopedSymbols(){
        return mScopedSymbols;
    }
    
    public HashMap<String, PolyAppScopeType> getGlanceScopes(){
        return mGlanceScopes;
    }
    
    public HashMap<String, PolyAppScopeType> getBackgroundScopes(){
        return mBackgroundScopes;
    }
    
    public HashMap<String, Integer> getSymbolContextMap(){
    	return mSymbolContextMap;
    }
    
    public ProtectedClassSymbols getProtectedClassSymbols() {
        return mProtectedClassSymbols;
    }
    
    public PrivateClassSymbols getPrivateClassSymbols() {
        return mPrivateClassSymbols;
    }
    
    /**
     * Refuses a label that extends itself, or any link that would close a cycle. For example, if A
     * extends B is stored, adding B extends A walks from A, finds parent B equal to the label, and
     * returns false. On success an earlier parent for the label is overwritten.
     */
    public Boolean addExtendsTableEntry(String label, String xtendsLabel) {
        String xtends = xtendsLabel;
        if (label != null && label.equals(xtendsLabel)) {
            return false;
        }
        // Walks up the ancestors of xtendsLabel until one has no entry. This ends because the
        // table never holds a cycle.
        do {
            if(mExtendsTable.containsKey(xtends)){
                if (mExtendsTable.get(xtends).equals(label)) {
                    return false;
                }
            } else {
                break;
            }
            xtends = mExtendsTable.get(xtends);
        } while (true);
        
        //success
        mExtendsTable.put(label, xtendsLabel);
        
        return true;
    }
    
    //checks whether the first label extends the second anywhere up its inheritance chain
    public Boolean isExtendedClass(String label, String xtendsLabel) {
        // Starts from the parent, so the label itself never matches. With A→B→C,
        // isExtendedClass(A, C) steps to B and then C and returns true, while isExtendedClass(A,
        // A) returns false.
        do {
            label = mExtendsTable.get(label);
            
            if (label == null) {
                return false;
            } else if (label.equals( xtendsLabel )) {
                return true;
            }
        } while (true);
    }
    
    public ArrayList<List<String>> getTestPaths(){
        return mTestPaths;
    }
    
    public void addVisibleSymbol(String symbol, Boolean seeNoEvil){
        // Equivalent to !mReleaseBuild || !seeNoEvil, so a symbol is skipped only in a release
        // build when seeNoEvil is true.
        if(!mReleaseBuild|| (mReleaseBuild && !seeNoEvil)){
            mVisibleSymbols.add(symbol);
        }
    }
    
    public void addApiSymbol(String symbol){
        mApiSymbols.add(symbol);
    }
    
    public void addScopedSymbol(String symbol){
        mScopedSymbols.add(symbol);
    }
    
    /**
     * A scope already marked PROCESS_CHILDREN is never overwritten. Any other value, or no value,
     * is replaced. App types other than GLANCE and BACKGROUND are ignored.
     */
    public void addPolyAppScope(String scope, PolyAppScopeType scopeType, PolyAppType appType){
        switch(appType){
            case GLANCE:
                if (mGlanceScopes.get(scope) != PolyAppScopeType.PROCESS_CHILDREN) {
                    mGlanceScopes.put(scope, scopeType);
                } 
                break;
            case BACKGROUND:
                if (mBackgroundScopes.get(scope) != PolyAppScopeType.PROCESS_CHILDREN) {
                    mBackgroundScopes.put(scope, scopeType);
                }
                break;
        }
    }
    
    /**
     * The flags are keyed by the unmangled name, so mangled forms of one symbol share a mask. For
     * example, flag 8 followed by flag 2 for "me" leaves 10.
     */
    public void addSymbolContext(Integer context, String symbol){
    	String unmangled = Symbol.unmangleSymbol(symbol);
    	int newContext = 0;
    	
    	if (mSymbolContextMap.containsKey(unmangled)) {
    		newContext = mSymbolContextMap.get(unmangled);
    	}
    	
    	newContext |= context;
    	mSymbolContextMap.put(unmangled, newContext);
    }
    
    /**
     * Checks the protected symbols of the class, then climbs to its parent through the
     * "!"-separated xtends path. It returns false once a class has no protected context or no
     * parent.
     */
    public Boolean isOverridingProtectedSymbol(String xtendsLabel, String symbol){
    	ProtectedClassSymbols.ProtectedClassContext ctx = mProtectedClassSymbols.getProtectedContext(xtendsLabel);
        
        if(ctx != null){
            if(ctx.hasProtectedSymbol(symbol)){
                return true;
            } else {
                String parentXtends = ctx.getXtends();
                if(parentXtends != null){
                    // A leading '!' is removed so that split does not produce an empty first
                    // segment. For "!A!B!C" the chain is [A, B, C] and the first candidate is C.
                    int splitStart = parentXtends.charAt(0) == '!' ? 1 : 0;
                    String[] parentChain = parentXtends.substring(splitStart).split("!");
                    String possibleXtends = parentChain[parentChain.length - 1];
                    
                    // For paths not rooted at Toybox whose bare name is not a scoped symbol, outer
                    // segments are tried from the innermost outward. With [A, B, C] in a PRG build
                    // it tries "B/C" and then "A/C", stopping at the first scoped match. If none
                    // match, the last candidate tried is kept.
                    if(!parentChain[0].equals("Toybox") && !getScopedSymbols().contains(possibleXtends)){
                        for(int i = parentChain.length - 2; i >= 0; i--){
                            possibleXtends = parentChain[i] + getLabelSeparator() + parentChain[parentChain.length - 1];
                            if(getScopedSymbols().contains(possibleXtends)){
                                break;
                            }
                        }
                    }
                    // Recurses with the resolved parent label, so protection is found at any depth
                    // of the chain.
                    return isOverridingProtectedSymbol(possibleXtends, symbol);
                }
            }
        }
        return false;
    }

    /**
     * Set the current file being processed, and place lexer and parser error
     * listeners to enable pre-parse errors.
     */
    public void setFileInfo(FileInfo fileInfo) {
        mFileInfo = fileInfo;
        
        if ( mFileInfo != null ) {
            mFileInfo.getLexer().addErrorListener( new ErrorListener() );
            mFileInfo.getParser().addErrorListener( new ErrorListener() );
        }
    }

    /**
     * Sets the current exclude list.
     */
    public void setExcludeList(List<String> excludeList) {
        mExcludeList = excludeList;
    }
    
    public void setPrivateClassSymbols(PrivateClassSymbols privateClassSymbols) {
        mPrivateClassSymbols = privateClassSymbols;
    }
    
    public void setProtectedClassSymbols(ProtectedClassSymbols protectedClassSymbols) {
        mProtectedClassSymbols = protectedClassSymbols;
    }

    /**
     * @return An array of the native methods referenced in the source.
     */
    public List<String> getNativeMethods() {
        return mNativeMethods;
    }

    /**
     * Add a new string to the context table. 
     * @param string the string to add.
     * @return The generated string to use in place of a reference.
     */
    public String addString(String string, PolyAppType appType) {
        // An existing string keeps its generated name but may change app type. BACKGROUND replaces
        // any type, and GLANCE replaces only FOREGROUND, so a string is never moved away from
        // BACKGROUND.
        if(mStringTable.containsKey(string)){
        	//add to appropriate processor if neccessary
        	if (appType == PolyAppType.BACKGROUND && mStringTable.get(string).getPolyAppType() != PolyAppType.BACKGROUND) {
        		mStringTable.put(string, new StringEntry(mStringTable.get(string).getString(), PolyAppType.BACKGROUND));
        	} else if (appType == PolyAppType.GLANCE && mStringTable.get(string).getPolyAppType() == PolyAppType.FOREGROUND) {
        		mStringTable.put(string, new StringEntry(mStringTable.get(string).getString(), PolyAppType.GLANCE));
        	}
        	
            return mStringTable.get(string).getString();
        }
        
        // The name is "str", then the text with every non-letter-or-digit replaced by '_', then
        // '_' and the absolute hash code. For example, "hi!" becomes "strhi__" followed by the
        // digits of that hash.
        StringBuffer sb = new StringBuffer("str");
        
        for (char ch : string.toCharArray()) {
        	if( Character.isLetterOrDigit(ch) ) {
        		sb.append( ch );
        	} else {
        		sb.append( '_' );
        	}
        }
        sb.append( '_' );
        sb.append( Math.abs( string.hashCode() ) );
        
        mStringTable.put(string, new StringEntry(sb.toString(), appType));
        
        return sb.toString();
    }

    /**
     * Add a native method to the table.
     * @return the index of the added native method
     */
    public int addNativeMethod(ClassProcessor processor, String symbol, int line) {
        // The returned index is the list size before the add, so methods are numbered 0, 1, 2, and
        // so on in call order.
        int methodNum = mNativeMethods.size();
        
        String methodName = Symbol.unmangleSymbol(symbol);

        // Any index of 65536 or more has upper bits set and reports an error, but the method is
        // still added and its index returned.
        if( (methodNum & 0xFFFF0000) > 0 ) {
        	error("Native function limit exceeded.", line);
        }
        
        // Each enclosing processor's symbol is prepended, innermost first. For symbol "foo" in
        // processor B whose parent is A, this gives "B_foo" and then "A_B_foo".
        while(processor != null){
            methodName = processor.getSymbol() + "_" + methodName;
            processor = processor.getParent();
        }
        
        mNativeMethods.add(methodName);

        return methodNum;
    }

    /**
     * @return The current file being processed.
     */
    private String getFileName() {
    	// Falls back to "unknown" when no file is set, so reports can be made before or between
    	// files.
    	String filename = "unknown";
        if (mFileInfo != null){
        	filename = mFileInfo.getFilename();
        }
        
        return filename;
    }

    /**
     * @return The line number currently being processed.
     */
    private int getLineNumber() {
    	// Uses the parser's current token, so the line reflects how far parsing has got. It is 0
    	// when there is no file or no token.
    	int line = 0;
        if(mFileInfo != null){
        	Token token = mFileInfo.getParser().getCurrentToken();
        	if (token != null) {
        		line = token.getLine();
        	}
        }
        
        return line;
    }

    /**
     * @return The position in the line currently being processed.
     */
    private int getPosition(){
        int position = 0;
        if(mFileInfo != null){
       		Token token = mFileInfo.getParser().getCurrentToken();
       		if (token != null)
       		{
       			position = token.getCharPositionInLine();
       		}
        }
        
        return position;
    }
    /**
     * Error creation
     * 
     * @param error The error to report.
     */
    public void error(Error error){
        error(error, ErrorType.NOT_EXCLUSIVE);
    }
    
    /**
     * The EXCLUSIVE case builds a new Error from the message plus the suffix, which drops any file
     * location. The other case sets the device on the given error object and passes it on.
     */
    public void error(Error error, ErrorType type){
        if(type == ErrorType.EXCLUSIVE){
            mErrorHandler.error(new Error(mDevice, error.getMessage()+mErrorSuffix));
        } else {
            error.setDevice(mDevice);
            mErrorHandler.error(error);
        }
    }
    
    public void error(String message){
        error(message, ErrorType.NOT_EXCLUSIVE);
    }
    
    /**
     * Located at the current file and the parser's current line, with no column.
     */
    public void error(String message, ErrorType type){
        if(type == ErrorType.EXCLUSIVE){
            mErrorHandler.error(new FileContextError(mDevice, message+mErrorSuffix, getFileName(), getLineNumber()));
        } else {
            mErrorHandler.error(new FileContextError(mDevice, message, getFileName(), getLineNumber()));
        }
    }
    
    public void errorBare(String message){
        errorBare(message, ErrorType.NOT_EXCLUSIVE);
    }
    
    /**
     * The bare variants report without any file or line.
     */
    public void errorBare(String message, ErrorType type){
        if(type == ErrorType.EXCLUSIVE){
            mErrorHandler.error(new Error(mDevice, message+mErrorSuffix));
        } else {
            mErrorHandler.error(new Error(mDevice, message));
        }
    }
    
    /**
     * Warning creation
     * 
     * @param message The warning to report.
     * 
     * Adds a basic warning
     */
    public void warning(String message){
        warning(message, ErrorType.NOT_EXCLUSIVE);
    }
    
    public void warning(String message, ErrorType type){
        if(type == ErrorType.EXCLUSIVE){
            mErrorHandler.warning(new FileContextWarning(mDevice, message+mErrorSuffix, getFileName(), getLineNumber()));
        } else {
            mErrorHandler.warning(new FileContextWarning(mDevice, message, getFileName(), getLineNumber()));
        }
    }
    
    public void warningBare(String msg){
        warningBare(msg, ErrorType.NOT_EXCLUSIVE);
    }
    
    public void warningBare(String msg, ErrorType type){
        if(type == ErrorType.EXCLUSIVE){
            mErrorHandler.warning(new Warning(mDevice, msg+mErrorSuffix));
        } else {
            mErrorHandler.warning(new Warning(mDevice, msg));
        }
    }

    /**
     * Builds a label from the sanitized file name and the line and column of the rule's first
     * token, for example name_12_4. It needs setFileInfo to have been called with a file first.
     */
    public String createLabel(ParserRuleContext ctx) {
        String labelBase = getFileInfo().getSanitizedFilename();
        StringBuffer sb = new StringBuffer(labelBase);
        sb.append( '_' );
        sb.append( ctx.start.getLine() );
        sb.append( '_' );
        sb.append( ctx.start.getCharPositionInLine() );
        return sb.toString();
    }
    
    /**
     * Error creation at a given line
     * 
     * @param msg The error to report.
     */
    public void error(String msg, int line){
        error(msg, line, ErrorType.NOT_EXCLUSIVE);
    }
    
    /**
     * Uses the given line instead of the parser's current token, which suits reports made after
     * parsing has moved on.
     */
    public void error(String msg, int line, ErrorType type){
        if(type == ErrorType.EXCLUSIVE){
            mErrorHandler.error(new FileContextError(mDevice, msg+mErrorSuffix, getFileName(), line));
        } else {
            mErrorHandler.error(new FileContextError(mDevice, msg, getFileName(), line));
        }
    }
    
    /**
     * Warning creation at a given line
     * 
     * @param msg The warning to report.
     * 
     * Adds a basic warning
     */
    public void warning(String msg, int line){
        warning(msg, line, ErrorType.NOT_EXCLUSIVE);
    }
    
    public void warning(String msg, int line, ErrorType type){
        if(type == ErrorType.EXCLUSIVE){
            mErrorHandler.warning(new FileContextWarning(mDevice, msg+mErrorSuffix, getFileName(), line));
        } else {
            mErrorHandler.warning(new FileContextWarning(mDevice, msg, getFileName(), line));
        }
    }
    
    /**
     * Adds an entry to the context exception table
     * @param entry
     */
    public void addExceptionTableEntry(ExceptionTableEntry entry){
        // Entries are kept in insertion order and handed out through getExceptionTable as the same
        // list.
        mExceptionTable.add(entry);
    }
    
    /**
     * @return The current context exception table
     */
    public List<ExceptionTableEntry> getExceptionTable(){
        return mExceptionTable;
    }
    
    public void addPrimitiveObject(ClassProcessor primitive){
        mPrimitiveObjects.add(primitive);
    }
    
    public List<ClassProcessor> getPrimitiveObjects(){
        return mPrimitiveObjects;
    }
}
