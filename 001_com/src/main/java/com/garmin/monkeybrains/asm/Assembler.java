/*
 * Turns assembly text into a binary program image. The parser calls this class both as a parse
 * listener and as its error listener, next to ClassBuilder, OpcodeProcessor, DataBuilder and
 * ExceptionTableEntryProcessor, which call back into it. Parsed entries are appended to
 * per-section lists chosen by mMode, each add advances that section's running offset, and labels
 * capture the current offset. Once parsing ends, resolve() turns each list into bytes against
 * mSymbols and mLabels, and write() emits tagged, length-prefixed sections. The required order is
 * readApiDb and importApiScopes, then assemble or assembleApi, then the setters, then write.
 * Errors are collected in mErrors rather than thrown.
 */
package com.garmin.monkeybrains.asm;

import com.garmin.connectiq.common.antlr.assembler.AsmBaseListener;
import com.garmin.connectiq.common.antlr.assembler.AsmLexer;
import com.garmin.connectiq.common.antlr.assembler.AsmParser;
import com.garmin.connectiq.common.devices.ConnectIQVersion;
import com.garmin.monkeybrains.Monkeybrains;
import com.garmin.monkeybrains.asm.values.BooleanValue;
import com.garmin.monkeybrains.asm.values.ClassdefValue;
import com.garmin.monkeybrains.asm.values.FloatValue;
import com.garmin.monkeybrains.asm.values.IntValue;
import com.garmin.monkeybrains.asm.values.MethodValue;
import com.garmin.monkeybrains.asm.values.ModuledefValue;
import com.garmin.monkeybrains.asm.values.NativeMethodValue;
import com.garmin.monkeybrains.asm.values.NullValue;
import com.garmin.monkeybrains.asm.values.StringValue;
import com.garmin.monkeybrains.asm.values.SymbolValue;
import com.garmin.monkeybrains.asm.values.Value;
import com.garmin.monkeybrains.compiler2.Compiler2;
import com.garmin.monkeybrains.compiler2.Compiler2Context;
import com.garmin.monkeybrains.compiler2.ir.namespace.Namespace;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.antlr.v4.runtime.ANTLRErrorListener;
import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.Parser;
import org.antlr.v4.runtime.RecognitionException;
import org.antlr.v4.runtime.Recognizer;
import org.antlr.v4.runtime.atn.ATNConfigSet;
import org.antlr.v4.runtime.dfa.DFA;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
* A Monkeybrain assembler.
*/

public class Assembler
  extends AsmBaseListener
  implements ANTLRErrorListener
{
	/**
	 * Selects which entry list and which running offset addAssemblerEntry and exitLabeldef use.
	 * The enter* parser callbacks switch it, so everything parsed after a section header lands in
	 * that section.
	 */
	private enum Section
	{
		DATA,
		CODE,
		EXTENDEDCODE,
		DEBUG,
		RESOURCES,		
	}
	//{ Constants
	public static final String LABEL_END_BACKGROUND_DATA = "<endBackgroundData>";
	public static final String LABEL_END_BACKGROUND_CODE = "<endBackgroundCode>";
	public static final String LABEL_END_GLANCE_DATA     = "<endGlanceData>";
	public static final String LABEL_END_GLANCE_CODE     = "<endGlanceCode>";
	
	/**
	 * Bit flags that markSymbol ORs together per symbol id in mSymbolBitmask. SYMBOL_ALL is the OR
	 * of the four kinds, 1|2|4|8 = 0xF.
	 */
	public static final int SYMBOL_NONE = 0;
	public static final int SYMBOL_METHOD = 1;
	public static final int SYMBOL_OBJECT = 2;
	public static final int SYMBOL_MODULE = 4;
	public static final int SYMBOL_FIELDS = 8;
	public static final int SYMBOL_ALL = 0xF;
	
	/**
	 * Written as the header length field in write(). It equals the bytes write() emits after that
	 * field: 1 + 3 version bytes + 4 + 4 + 1 + 4 + 4 + 4 + 4 + 4 = 33. getExtendedCodeSize counts
	 * it too, so both must change together.
	 */
	public static final int PRG_HEADER_LENGTH = 33;
	
	/**
	 * Running offsets for one section split by application scope. The foreground offset grows with
	 * every added entry. The background and glance offsets stay 0 until exitLabeldef snapshots the
	 * foreground offset at the matching end label.
	 */
	private static class AssemblerOffsets {
		public int mBackgroundOffset = 0;
		public int mGlanceOffset = 0; 
		public int mForegroundOffset;
		
		AssemblerOffsets(int foregroundOffset) {
			mForegroundOffset = foregroundOffset;
		}
	}
	/**
	 * Starts at 0 for assemble(); assembleApi moves the foreground base to 0x20000000 before
	 * parsing.
	 */
	private AssemblerOffsets mDataOffsets;
	
	
	/**
	 * Code offsets start at 0x10000000, so code labels land in that range. write() subtracts that
	 * base again when emitting the background and glance code offsets.
	 */
	private AssemblerOffsets mCodeOffsets;
	/**
	 * One value per "<page_break_endN>" label, holding where the code ends within its page.
	 */
	private List<Integer> mExtendedCodePageOffsets;
	/**
	 * Extended code labels are addressed from 0x50000000 upward.
	 */
	private int mExtendedCodeOffset;
	
	
	/**
	 * Entry lists per scope. The background and glance lists stay null until an end label moves
	 * the foreground list into them and starts a fresh foreground list.
	 */
	private static class AssemblerEntries {
		public LinkedList<AssemblerEntry> mBackgroundEntries = null;
		public LinkedList<AssemblerEntry> mGlanceEntries     = null;
		public LinkedList<AssemblerEntry> mForegroundEntries;
		
		AssemblerEntries() {
			mForegroundEntries = new LinkedList<AssemblerEntry>();
		}
	}
	
	/**
	 * Resolved resource bytes per scope. The background and glance arrays stay null when no
	 * entries were added for that scope, and write() then omits their sections.
	 */
	private static class AssemblerBinary {
		public byte[] mBackgroundBinary = null;
		public byte[] mGlanceBinary =     null;
		public byte[] mForegroundBinary = null;
		
		AssemblerBinary() {
		};
	}

	/**
	 * Byte counts returned by resolve for each scope's sublist, read back by getCodeSize and
	 * getDataSize.
	 */
	private static class AssemblerSizes {
		public int mBackgroundSize = 0;
		public int mGlanceSize = 0;
		public int mForegroundSize = 0;
		
		AssemblerSizes() {
		};
	}

	/**
	 * Chooses which set of already loaded values the duplicate check in addSymbol(String, int,
	 * boolean, DbSymbolType) consults.
	 */
	private enum DbSymbolType {
		API,
		NATIVE_LIBRARY
	}
	

	//}
	//{ Fields
	private int mResourceOffset = 0;
	/**
	 * Running offset inside the symbols table block. buildSymbolsTable sets it, and addSymbolLabel
	 * reads it.
	 */
	private int mSymbolOffset = 0;
	private int mDebugOffset = 0;
	/**
	 * Last id handed out to generated symbols. addSymbol increments it before use, so a fresh
	 * instance gives its first new name id 2. Loaded library symbols and assembleApi can raise it
	 * first.
	 */
	private int mSymbolCount = 1;
	private int mSymbolMax = Integer.MIN_VALUE;		// highest explicit API symbol seen
	private final SymbolTable mSymbols;
	private HashSet<String> mReferencedSymbols; 	// symbols referenced while assembling
	private final SymbolTable mLabels;
	private final ArrayList<String> mErrors;
	
	/**
	 * Entries written, in insertion order, into the entry point section. write() prefixes their
	 * count as a short.
	 */
	private final LinkedList<AssemblerEntry> mEntryPoints;
	
	private final AssemblerEntries mDataEntries;
	private final AssemblerEntries mCodeEntries;
	private final LinkedList<AssemblerEntry> mExtendedCodeEntries;
	private final AssemblerEntries mResourceEntries;
	private final LinkedList<AssemblerEntry> mDebugEntries;
	
	/**
	 * The line number entries are sorted before writing (see resolveWithSort). Link, permission
	 * and exception tables go into their own sections in write().
	 */
	private final LinkedList<AssemblerEntry> mLineNumberTable;
	private final LinkedList<AssemblerEntry> mLinkTable;
	private final LinkedList<AssemblerEntry> mPermissionsTable;
	private final LinkedList<ExceptionTableEntry> mExceptionsTable;
	/**
	 * Filled only by resolveExceptions with the entries it routes to the extended stream. write()
	 * uses its size to split the exception counts.
	 */
	private final LinkedList<ExceptionTableEntry> mExtendedExceptionsTable;
	
	private final LinkedList<AssemblerEntry> mComplications;
	/**
	 * At most one config: each addWatchfaceConfigEntry replaces the previous one.
	 */
	private WatchfaceConfig mWatchfaceConfig;
	
	private AsmParser mParser = null;

	/**
	 * Defaults to DATA, so entries parsed before any section header go to the data section.
	 */
	private Section mMode = Section.DATA;

	private byte[] mDataBin;
	private byte[] mCodeBin;
	private byte[] mExtendedCodeBin;
	
	private AssemblerSizes mDataSizes;
	private AssemblerSizes mCodeSizes;
	private AssemblerBinary mResourcesBin;
	private byte[] mDebugBin;
	private byte[] mLineNumBin;
	private byte[] mLinkTableBin;
	private byte[] mPermissionsBin;
	private byte[] mEntryPointsBin;
	private byte[] mExceptionsBin;
	private byte[] mSymbolsBin;
	private byte[] mSettingsBin;
	private byte[] mStringResourceBin;
	private byte[] mComplicationsBin;
	private byte[] mWatchfaceConfigBin;
	private byte[] mExtendedExceptionsBin;
	private byte[] mNativeLibraryBin;


	/**
	 * Maps each symbol id to its ORed SYMBOL_* flags.
	 */
	private final Hashtable<Integer, Byte> mSymbolBitmask;
	
	/**
	 * Holds three bytes, major, minor and micro, set by setApiVersion. It must be set before
	 * write(), which copies exactly three bytes from it into the header.
	 */
	private byte[] mApiVersion;
	/**
	 * Values loaded from the API db and from native libraries, kept apart so the same numeric
	 * value may appear once in each.
	 */
	private final Set<Integer> mLoadedApiSymbols;
	private final Set<Integer> mLoadedLibrarySymbols;

	private boolean mIncludeSymbolTable;
	private boolean mEnableAppTrial;
	private boolean mGlanceViewSupported;
	private boolean mSensorPairingSupported;
	
	private boolean mProfilingEnabled;
	private boolean mResourceIdSupported;
	
	/**
	 * Null means write() emits no string resource section.
	 */
	private HashSet<String> mStringResourceSymbols;

	/**
	 * Zero turns the extended code section off in write(), getNumPages and getExtendedCodeSize.
	 * addExtendedCodeLabel divides by it, so it must be nonzero before any page-break label is
	 * parsed.
	 */
	private int mPageSize;
	/**
	 * Once non-null, addSymbol refuses every name not in this set.
	 */
	private Set<String> mDebugSymbols;
		
	//}
	//{ Constructor
	public Assembler()
	{
		mSymbols  = new SymbolTable();
		mReferencedSymbols = new HashSet<String>();
		mLabels = new SymbolTable();
		mErrors = new ArrayList<String>();
		mEntryPoints = new LinkedList<AssemblerEntry>();
		
		mDataBin = null;
		mDataEntries = new AssemblerEntries();
		mDataOffsets = new AssemblerOffsets(0);		
		mDataSizes = new AssemblerSizes();
		
		mDebugBin = null;
		mDebugEntries = new LinkedList<AssemblerEntry>();
		
		mCodeBin = null;
		mCodeEntries = new AssemblerEntries();
		// Code addresses start at 0x10000000 rather than 0, which keeps code labels apart from
		// data labels in the shared label table.
		mCodeOffsets = new AssemblerOffsets(0x10000000);
		mCodeSizes = new AssemblerSizes();
		
		mExtendedCodeBin = null;
		mExtendedCodeEntries = new LinkedList<AssemblerEntry>();
		mExtendedCodeOffset = 0x50000000;
		mExtendedCodePageOffsets = new ArrayList<Integer>();
		
		mResourcesBin = new AssemblerBinary();
		mResourceEntries = new AssemblerEntries();

		mComplications = new LinkedList<AssemblerEntry>();
		mWatchfaceConfig = null;
		mNativeLibraryBin = null;

		mLineNumberTable = new LinkedList<AssemblerEntry>();
		
		mPermissionsTable = new LinkedList<AssemblerEntry>();
		
		mExceptionsTable = new LinkedList<ExceptionTableEntry>();
		mExtendedExceptionsTable = new LinkedList<ExceptionTableEntry>();
		
		mLinkTable = new LinkedList<AssemblerEntry>();
		
		mSymbolBitmask = new Hashtable<Integer,Byte>();
		
		// Predefined at 0x20000000, the same base assembleApi gives the data section.
		mLabels.addEntry("api_data", 0x20000000);
			
		mLoadedApiSymbols = new HashSet<Integer>();
		mLoadedLibrarySymbols = new HashSet<Integer>();
		mIncludeSymbolTable = false;
		mEnableAppTrial = false;
		mGlanceViewSupported = false;
		mSensorPairingSupported = false;
		mSettingsBin = new byte[0];
		
		mStringResourceSymbols = null;
		
		mProfilingEnabled = false;
		// Selects which header tag variant write() emits.
		mResourceIdSupported = true;
		mPageSize = 0;
		mDebugSymbols = null;
	}
	//}
	//{ Public methods
	public void includeSymbolTable(boolean include) {
		mIncludeSymbolTable = include;
	}

	/**
	 * Passes the compiler context and namespace to each complication and to the watchface config.
	 * Those entries are turned into bytes later, in resolve().
	 */
	public void resolveWithNamespace(Compiler2Context context, Namespace namespace)
	{
		for (AssemblerEntry complication : mComplications) {
			complication.resolveWithNamespace(context, namespace);
		}

		if (mWatchfaceConfig != null) {
			mWatchfaceConfig.resolveWithNamespace(context, namespace);
		}
	}
	
	/**
	 * Marks the name as referenced even when it already exists; assembleApi and writeApiDb filter
	 * on that set. Only new names get an id: with mSymbolCount at 5, a new name gets 6, and a
	 * repeat of it leaves the counter alone.
	 */
	public void addSymbol(String aSymbol)
	{
		if (mDebugSymbols != null && !mDebugSymbols.contains(aSymbol)) {
			error("Trying to add undefined symbol: " + aSymbol);
			return;
		}

		mReferencedSymbols.add(aSymbol);
		if (!mSymbols.hasEntry(aSymbol))
		{
			// keep incrementing counter for symbol id
			mSymbolCount++;
			mSymbols.addEntry(aSymbol, mSymbolCount);
		}
	}
	
	/**
	 * Like addSymbol(String), but also records what kind of value the name refers to.
	 */
	public void addSymbol(String aSymbol, Value value)
	{	
		if (mDebugSymbols != null && !mDebugSymbols.contains(aSymbol)) {
			error("Trying to add undefined symbol: " + aSymbol);
			return;
		}
		
		mReferencedSymbols.add(aSymbol);
		
		if (!mSymbols.hasEntry(aSymbol))
		{
			// keep incrementing counter for symbol id
			mSymbolCount++;
			mSymbols.addEntry(aSymbol, mSymbolCount);
			
			// record the kind of value the symbol refers to
			markSymbol(value, mSymbolCount);
		} else {
			int symbol = mSymbols.getEntry(aSymbol);
			markSymbol(value, symbol);
		}
	}
	
	/**
	 * Add an API symbol to the assembler.
	 * @param aSymbol The symbol name.
	 * @param value The symbol value.
	 * @param allowDuplicate Flag to override duplicate symbol value error.
	 */
	public int addApiSymbol(String aSymbol, int value, boolean allowDuplicate) {
		return this.addSymbol(aSymbol, value, allowDuplicate, DbSymbolType.API);
	}
	
	/**
	 * Add a native library symbol to the assembler.
	 * @param aSymbol The symbol name.
	 * @param value The symbol value.
	 * @param allowDuplicate Flag to override duplicate symbol value error.
	 */
	public int addLibrarySymbol(String aSymbol, int value, boolean allowDuplicate) {
		return this.addSymbol(aSymbol, value, allowDuplicate, DbSymbolType.NATIVE_LIBRARY);
	}

	
	/**
	 * Registers a name with an explicit id from a database. The duplicate-value check runs before
	 * the name lookup. Re-adding an already loaded name with its own value therefore throws unless
	 * allowDuplicate is set. For an existing name the stored id is returned and the given value is
	 * ignored.
	 */
	private int addSymbol(String aSymbol, int value, boolean allowDuplicate, DbSymbolType type)
	{
		boolean isApiSymbol = (type == DbSymbolType.API);

		// check the value in the loaded symbol is a duplicate
		if (isApiSymbol) {
			if (!allowDuplicate && mLoadedApiSymbols.contains(value)) {
				throw new RuntimeException("Duplicate API symbol value: " + value + " (" + aSymbol + ")");
			}
		} else {
			if (!allowDuplicate && mLoadedLibrarySymbols.contains(value)) {
				throw new RuntimeException("Duplicate native library symbol value: " + value + " (" + aSymbol + ")");
			}
		}

		if (!mSymbols.hasEntry(aSymbol))
		{
			mSymbols.addEntry(aSymbol, value);
			if (isApiSymbol) {
				mLoadedApiSymbols.add(value);
				// Tracks the highest API id; assembleApi later makes it the starting point for
				// generated ids.
				if (mSymbolMax < value) {
					mSymbolMax = value;
				}
			} else {
				mLoadedLibrarySymbols.add(value);
				// Library ids raise the generated-id counter directly, so ids handed out later by
				// addSymbol come after every loaded library id.
				if (mSymbolCount < value) {
					mSymbolCount = value;
				}
			}
			
			return value;
		} else {
			return mSymbols.getEntry(aSymbol);
		}
	}
	
	public SymbolTable getSymbols() { return mSymbols; }
	
	/**
	 * Routes by the current section. With mMode CODE, an entry goes to the code list and advances
	 * the code offset.
	 */
	public void addAssemblerEntry(AssemblerEntry aEntry)
	{
		switch(mMode)
		{
			case DATA:
				addDataEntry(aEntry);
				break;
				
			case CODE:
				addCodeEntry(aEntry);
				break;
				
			case EXTENDEDCODE:
				addExtendedCodeEntry(aEntry);
				break;				
			
			case DEBUG:
				addDebugEntry(aEntry);
				break;				
								
			case RESOURCES:
				addResourceEntry(aEntry);
				break;
		}
	}

	public void addEntryPoint(AssemblerEntry aEntry)
	{
		mEntryPoints.add(aEntry);
	}

	public void addPerrmissionEntry(PermissionEntry entry) {
		mPermissionsTable.add(entry);
	}

	public void addExceptionTableEntry(ExceptionTableEntry entry) {
		mExceptionsTable.add(entry);
	}

	public void addDataEntry(AssemblerEntry aEntry)
	{
		mDataEntries.mForegroundEntries.add(aEntry);
		mDataOffsets.mForegroundOffset += aEntry.size();
	}
	
	/**
	 * Any mode other than CODE sends the opcode to the extended code list, DATA and DEBUG
	 * included.
	 */
	public void addOpcodeEntry(Opcode opcode)
	{
		if(mMode == Section.CODE)
			addCodeEntry(opcode);
		else
			addExtendedCodeEntry(opcode);		
	}

	/**
	 * Advancing the offset by aEntry.size() is what gives the next label its address. The resolve
	 * stage later checks that each entry really writes that many bytes.
	 */
	public void addCodeEntry(AssemblerEntry aEntry)
	{
		mCodeEntries.mForegroundEntries.add(aEntry);
		mCodeOffsets.mForegroundOffset += aEntry.size();
	}
	
	public void addExtendedCodeEntry(AssemblerEntry aEntry)
	{
		mExtendedCodeEntries.add(aEntry);
		mExtendedCodeOffset += aEntry.size();
	}

	public void addDebugEntry(AssemblerEntry aEntry)
	{
		mDebugEntries.add(aEntry);
		mDebugOffset += aEntry.size();
	}

	/**
	 * Only APPLICATION entries advance mResourceOffset, so resource labels measure positions
	 * within the foreground resource block alone.
	 */
	public void addResourceEntry(AssemblerEntry aEntry, Compiler2.ApplicationScope aScope)
	{
		switch(aScope)
		{
			case BACKGROUND:
				if (mResourceEntries.mBackgroundEntries == null) {
					mResourceEntries.mBackgroundEntries = new LinkedList<AssemblerEntry>();
				}
				mResourceEntries.mBackgroundEntries.add(aEntry);
				break;

			case GLANCE:
				if (mResourceEntries.mGlanceEntries == null) {
					mResourceEntries.mGlanceEntries = new LinkedList<AssemblerEntry>();
				}
				mResourceEntries.mGlanceEntries.add(aEntry);
				break;

			case APPLICATION:
				mResourceEntries.mForegroundEntries.add(aEntry);
				mResourceOffset += aEntry.size();
				break;
		}
	}

	public void addResourceEntry(AssemblerEntry aEntry)
	{
		addResourceEntry(aEntry, Compiler2.ApplicationScope.APPLICATION);
	}

	/**
	 * Complications are resolved later by resolve(); its first byte is their count.
	 */
	public void addComplicationEntries(List<Complication> complications)
	{
		mComplications.addAll(complications);
	}

	public void addWatchfaceConfigEntry(WatchfaceConfig watchfaceConfig)
	{
		mWatchfaceConfig = watchfaceConfig;
	}

	public void addNativeLibrary(byte[] library)
	{
		mNativeLibraryBin = library;
	}
	
	public void addLineNumberTableEntry(LineNumberTableEntry entry)
	{
		mLineNumberTable.add(entry);
	}
	
	public void addLinkTableEntry(LinkTableEntry entry)
	{
		mLinkTable.add(entry);
	}

	/**
	 * Appends each entry through addCodeEntry, so offsets advance exactly as for single entries.
	 */
	public void addCodeEntries(List<AssemblerEntry> aEntries) {
        for (AssemblerEntry entry : aEntries) {
			this.addCodeEntry(entry);
		}
    }

	/**
	 * The label takes the current foreground code offset, which is the address of the next code
	 * entry. All sections share one label table, so reusing a name from another section is also
	 * reported as a redefinition.
	 */
	public void addCodeLabel(String label)
	{
		if (!mLabels.hasEntry(label))
		{
			int offset = mCodeOffsets.mForegroundOffset;
			mLabels.addEntry(label, offset);
		}
		else
			error("Redefinition of label (code) " + label);
	}
	
	public void addDataLabel(String label)
	{
		if (!mLabels.hasEntry(label))
		{
			int offset = mDataOffsets.mForegroundOffset;
			mLabels.addEntry(label, offset);
		}
		else
			error("Redefinition of label (data) " + label);
	}
	
	public void addDebugLabel(String label)
	{
		if (!mLabels.hasEntry(label))
		{
			int offset = mDebugOffset;
			mLabels.addEntry(label, offset);
		}
		else
			error("Redefinition of label (debug) " + label);
	}
	
	/**
	 * A label records the absolute extended offset. A label that starts with "<page_break_endN>",
	 * where N is the number of pages recorded so far, also appends its position within its page.
	 * With page size 4096 and offset 0x50001100, that is 0x1100 % 4096 = 256.
	 */
	public void addExtendedCodeLabel(String label)
	{
		if (!mLabels.hasEntry(label))
		{
			int offset = mExtendedCodeOffset;
			mLabels.addEntry(label, offset);
			int numPages = mExtendedCodePageOffsets.size();
			if(label.startsWith(String.format("<page_break_end%d>", numPages)))
			{
				mExtendedCodePageOffsets.add((offset - 0x50000000) % mPageSize);				
			}
		}
		else
			error("Redefinition of label (extendedCode) " + label);
	}

	public void addResourceLabel(String label)
	{
		if (!mLabels.hasEntry(label))
		{
			int offset = mResourceOffset;
			mLabels.addEntry(label, offset);
		}
		else
			error("Redefinition of label (resource) " + label);
	}
	
	public void addSymbolLabel(String label)
	{
		if(!mLabels.hasEntry(label)) 
		{
			int offset = mSymbolOffset;
			mLabels.addEntry(label, offset);
		}
		else
			error("Redefinition of label (symbol) " + label);
	}

	/**
	 * Takes an explicit address instead of a running offset; importApiScopes uses it for API scope
	 * labels.
	 */
	public void addDataLabel(String label, int location)
	{
		if (!mLabels.hasEntry(label))
		{
			int offset = location;
			mLabels.addEntry(label, offset);
		}
		else
			error("Redefinition of label (data) " + label);
	}
	
	/**
	 * A missing label records an error and returns -1, so callers learn of the failure only
	 * through getErrors().
	 */
	public int getLabelAddress(String label)
	{
		if (mLabels.hasEntry(label))
			return mLabels.getEntry(label);
		else
			error("No label defined for " + label);
		return -1;
	}


	/**
	 * Section callbacks only switch mMode; labels and entries parsed afterwards pick it up.
	 */
	@Override
    public void enterData(final AsmParser.DataContext ctx)
    {
		mMode = Section.DATA;
    }
    

	@Override
    public void enterCode(final AsmParser.CodeContext ctx)
    {
		mMode = Section.CODE;
    }

	@Override
    public void enterExtendedCode(final AsmParser.ExtendedCodeContext ctx)
    {
		mMode = Section.EXTENDEDCODE;
    }
	
	@Override
    public void enterDebug(final AsmParser.DebugContext ctx)
    {
		mMode = Section.DEBUG;
    }
    
    public void enterResources(final AsmParser.ResourcesContext ctx)
    {
    	mMode = Section.RESOURCES;
    }
    
    /**
     * Converts each integer literal into one byte, replacing any earlier settings. Decimal text is
     * parsed as is, hex drops its first two characters and parses base 16, and octal drops one
     * leading character and parses base 8. A trailing l or L is stripped first. Values beyond int
     * range make Integer.parseInt throw.
     */
    public void exitSettings(final AsmParser.SettingsContext ctx)
    {
    	AsmParser.BytedataContext byteData = ctx.bytedata();
    	mSettingsBin = new byte[byteData.integerLiteral().size()];
    	    	
    	for(int i = 0; i < mSettingsBin.length; i++) {
    		AsmParser.IntegerLiteralContext value = byteData.integerLiteral(i);
    		int intValue = 0;
    		String stringVal = null;

            if(value.IntNumber() != null) {
                stringVal = value.IntNumber().getText();
                if (stringVal.endsWith("l") || stringVal.endsWith("L")) {
                        stringVal = stringVal.substring(0, stringVal.length() - 1);
                }
                intValue = Integer.parseInt(stringVal);
            }
            else if (value.HexNumber() != null) {
                stringVal = value.HexNumber().getText().substring(2);
                if (stringVal.endsWith("l") || stringVal.endsWith("L")) {
                    stringVal = stringVal.substring(0, stringVal.length() - 1);
                    intValue = Integer.parseInt(stringVal, 16);
                }
                else {
                    intValue = Integer.parseInt(stringVal, 16);
                }
            }
            else if (value.OctalNumber() != null) {
                stringVal = value.OctalNumber().getText().substring(1);
                if (stringVal.endsWith("l") || stringVal.endsWith("L")) {
                    stringVal = stringVal.substring(0, stringVal.length() - 1);
                    intValue = Integer.parseInt(stringVal, 8);
                }
                else {
                    intValue = Integer.parseInt(stringVal, 8);
                }
            }
            else {
                error("No value provided for BYTES data's integerLiteral.");
            }
    		
    		// Keeps only the low 8 bits: 0x1FF parses to 511 and is stored as 0xFF.
    		mSettingsBin[i] = (byte) (intValue & 0xFF);
    	}
    }
    
    /**
     * Drops the last character of the label text. The four end labels move the entries parsed so
     * far into the background or glance list and snapshot the foreground offset. That offset is
     * never reset, so snapshots are cumulative: 40 bytes before the background end and 24 more
     * before the glance end give offsets 40 and 64 for data.
     */
    public void exitLabeldef(final AsmParser.LabeldefContext ctx)
    {
    	String label = ctx.getText();
    	label = label.substring(0, label.length() - 1);

    	if (label.equals(LABEL_END_BACKGROUND_DATA)) {
    		if (mDataOffsets.mBackgroundOffset > 0) {
    			error("Redefinition of label (data) " + label);
    		} else {
    			mDataEntries.mBackgroundEntries = mDataEntries.mForegroundEntries;
    			mDataEntries.mForegroundEntries = new LinkedList<AssemblerEntry>();
    			mDataOffsets.mBackgroundOffset = mDataOffsets.mForegroundOffset;
    		}
    	}
    	else if (label.equals(LABEL_END_BACKGROUND_CODE)) {
    		if (mCodeOffsets.mBackgroundOffset > 0) {
    			error("Redefinition of label (code) " + label);
    		} else {
    			mCodeEntries.mBackgroundEntries = mCodeEntries.mForegroundEntries;
    			mCodeEntries.mForegroundEntries = new LinkedList<AssemblerEntry>();
    			mCodeOffsets.mBackgroundOffset = mCodeOffsets.mForegroundOffset;
    		}
    	}
    	else if (label.equals(LABEL_END_GLANCE_DATA)) {
    		if (mDataOffsets.mGlanceOffset > 0) {
    			error("Redefinition of label (data) " + label);
    		} else {
    			mDataEntries.mGlanceEntries = mDataEntries.mForegroundEntries;
    			mDataEntries.mForegroundEntries = new LinkedList<AssemblerEntry>();
    			mDataOffsets.mGlanceOffset = mDataOffsets.mForegroundOffset;
    		}
    	}
    	else if (label.equals(LABEL_END_GLANCE_CODE)) {
    		if (mCodeOffsets.mGlanceOffset > 0) {
    			error("Redefinition of label (code) " + label);
    		} else {
    			mCodeEntries.mGlanceEntries = mCodeEntries.mForegroundEntries;
    			mCodeEntries.mForegroundEntries = new LinkedList<AssemblerEntry>();
    			mCodeOffsets.mGlanceOffset = mCodeOffsets.mForegroundOffset;
    		}
    	}
    	else {
    		// Every other label is stored in the shared table at the current section's running
    		// offset.
    		switch (mMode)
    		{
	    	case DATA:
	    		addDataLabel(label);
	    		break;
	    		
	    	case CODE:
	    		addCodeLabel(label);
	    		break;
	    		
	    	case EXTENDEDCODE:
	    		addExtendedCodeLabel(label);
	    		break;
	    				    		
	    	case DEBUG:
	    		addDebugLabel(label);
	    		break;
	
	    	case RESOURCES:
	    		addResourceLabel(label);
	    		break;
    		}
    	}
    }
    
	/**
	 * A Stringdef that cannot be built is recorded as an error and parsing carries on.
	 */
	public void exitStringdef(final AsmParser.StringdefContext ctx)
    {
		try
		{
			String value = ctx.stringvalue().getText();
			addAssemblerEntry(new Stringdef(value));
		}
		catch(AssemblerException e) {
			error(e.getMessage());
		}
    }
    
	public void exitContainerdef(final AsmParser.ContainerdefContext ctx) {
		addAssemblerEntry(new Containerdef(ctx));
	}
	
	/**
	 * The pc, file and function tokens each drop their first character before being stored.
	 * Entries are resolved and sorted only in resolve().
	 */
	@Override
    public void exitLinenumbertableentry(final AsmParser.LinenumbertableentryContext ctx)
    {
        String codeLabel = ctx.pc.getText();
        codeLabel = codeLabel.substring(1, codeLabel.length());
        String fileLabel = ctx.file.getText();
        fileLabel = fileLabel.substring(1, fileLabel.length());
        String symbol = ctx.function.getText();
        symbol = symbol.substring(1, symbol.length());
        int lineNum = Integer.parseInt(ctx.lineno.getText());
        
        LineNumberTableEntry lnt = new LineNumberTableEntry(codeLabel, fileLabel, symbol, lineNum);
        addLineNumberTableEntry(lnt);
    }
    
	/**
	 * Builds one symbol-to-label table per symboltable block; each label drops its first
	 * character. The optional scope text is lowercased and converted, so background and glance
	 * tables go into their own resource binaries instead of the foreground block.
	 */
	@Override
    public void exitSymboltable(final AsmParser.SymboltableContext ctx)
    {
        ResourceSymbolTable table = new ResourceSymbolTable();
    	int size = ctx.symboltableentry().size();
    	
    	for(int i = 0; i < size; i++) {
    		AsmParser.SymboltableentryContext entry = ctx.symboltableentry(i);
    		
    		String symbol = entry.symbol().getText();
    		String label = entry.labelref().getText();
    		label = label.substring(1, label.length());
    		
    		table.add(symbol, label);
    	}

    	Compiler2.ApplicationScope symbolTableScope = Compiler2.ApplicationScope.APPLICATION;
        if (ctx.symboltablescope() != null) {
        	symbolTableScope = Compiler2.ApplicationScope.convertFromString(ctx.symboltablescope().getText().toLowerCase());
        }
    	
    	addResourceEntry(table, symbolTableScope);
    }

	@Override
	public void exitLinktableentry(final AsmParser.LinktableentryContext ctx)
    {
		LinkTableEntry entry = new LinkTableEntry(ctx.module.getText(), ctx.cls.getText());
		addLinkTableEntry(entry);
    }
    				
	/**
	 * Errors are only collected. assemble() skips resolve when any exist, and main prints them
	 * instead of writing output.
	 */
	public void error(final String msg)
	{
		mErrors.add(String.format("ERROR: assembler: %s", msg));
	}
	
	//}
	
	//{ Public methods
	public void assembleApi(final InputStream is, Monkeybrains.ApiBuildType type) throws IOException, AssemblerException
	{
		assembleApi(is, type, false);
	}

	/**
	 * Data and code bases move to 0x20000000 and 0x30000000 for API builds. Generated ids continue
	 * from the highest API id, so readApiDb should run first. Unlike assemble(), this resolves
	 * even when errors were recorded.
	 */
	public void assembleApi(final InputStream is, Monkeybrains.ApiBuildType type, boolean supportsV2Opcodes) throws IOException, AssemblerException
	{
		// set the starting offsets
		mDataOffsets.mForegroundOffset = 0x20000000;
		mCodeOffsets.mForegroundOffset = 0x30000000;
		mSymbolCount = mSymbolMax; // set the last explicit api symbol seen
		AsmLexer lex         = new AsmLexer(CharStreams.fromStream(is));
		CommonTokenStream tokens = new CommonTokenStream(lex);
		mParser    = new AsmParser(tokens);
		
		mParser.addErrorListener(this);
		mParser.addParseListener(this);
		
		mParser.addParseListener(new ClassBuilder(this, supportsV2Opcodes));
		
		mParser.addParseListener(new OpcodeProcessor(this, supportsV2Opcodes));
		mParser.addParseListener(new DataBuilder(this, null));

		mParser.addParseListener(new ExceptionTableEntryProcessor(this));
		
		// Parsing drives every listener above; entries, labels and symbols are all collected
		// during this call.
		mParser.program();
		
		SymbolTable symbolTable = null;
		// The filtered table only limits the symbols table section. Entries still resolve against
		// the full mSymbols.
		if(type == Monkeybrains.ApiBuildType.ALL_SYMBOLS)
			symbolTable = mSymbols;
		else {
			symbolTable = new SymbolTable();
			for(Map.Entry<String,Integer> e : mSymbols.getEntries()) {
				if(mReferencedSymbols.contains(e.getKey()))
					symbolTable.addEntry(e.getKey(), e.getValue());
			}
		}
		
		resolve(symbolTable);
	}
	
	/**
	 * Accumulates across calls; once any set is given, addSymbol rejects names outside it.
	 */
	public void addDebugSymbols(Set<String> debugSymbols) {
		if (mDebugSymbols == null) {
			mDebugSymbols = new HashSet<String>();
		}
		mDebugSymbols.addAll(debugSymbols);
	}

	/**
	 * cachedResources goes only to DataBuilder. When errors were recorded, resolve is skipped and
	 * the binaries stay null, so callers must check getErrors() before write().
	 */
	public void assemble(final InputStream is, File cachedResources, boolean supportsV2Opcodes) throws IOException, AssemblerException
	{
		AsmLexer lex         = new AsmLexer(CharStreams.fromStream(is));
		CommonTokenStream tokens = new CommonTokenStream(lex);
		mParser    = new AsmParser(tokens);
		
		mParser.addErrorListener(this);
		mParser.addParseListener(this);
		
		mParser.addParseListener(new ClassBuilder(this, supportsV2Opcodes));
		
		mParser.addParseListener(new OpcodeProcessor(this, supportsV2Opcodes));
		mParser.addParseListener(new DataBuilder(this, cachedResources));

		mParser.addParseListener(new ExceptionTableEntryProcessor(this));
		
		mParser.program();
		
		if (mErrors.isEmpty()) {
			resolve(mSymbols);
		}
	}
	

	public void assemble(final InputStream is, boolean supportsV2Opcodes) throws IOException, AssemblerException {
		this.assemble(is, null, supportsV2Opcodes);
	}

	public void assemble(final InputStream is) throws IOException, AssemblerException {
		this.assemble(is, null, false);
	}
	
	public void assemble(final String filename) throws IOException, AssemblerException
	{
		this.assemble(new FileInputStream(filename), null, false);
	}
	
	public byte[] getCodeBinary()
	{
		return mCodeBin; 
	}
	
	/**
	 * Cases fall through, so each scope includes the scopes below it: APPLICATION counts all three
	 * and GLANCE counts glance plus background. One page size is added, to the lowest nonempty
	 * scope, when extended code exists. With foreground 100, glance 50, background 0 and page
	 * 4096, APPLICATION gives 4246, GLANCE 4146 and BACKGROUND 0.
	 */
	public int getCodeSize(final Compiler2.ApplicationScope aAppType)
	{
		int codeSize = 0;
		switch(aAppType)
		{
		case APPLICATION:
			codeSize += mCodeSizes.mForegroundSize;
			if((mCodeSizes.mBackgroundSize == 0) && (mCodeSizes.mGlanceSize == 0) && (mExtendedCodeBin != null) && (mExtendedCodeBin.length > 0))
				codeSize += mPageSize;				
		case GLANCE:
			codeSize += mCodeSizes.mGlanceSize;
			if((mCodeSizes.mBackgroundSize == 0) && (mCodeSizes.mGlanceSize > 0) && (mExtendedCodeBin != null) && (mExtendedCodeBin.length > 0))
				codeSize += mPageSize;				
		case BACKGROUND:
			codeSize += mCodeSizes.mBackgroundSize;
			if((mCodeSizes.mBackgroundSize > 0) && (mExtendedCodeBin != null) && (mExtendedCodeBin.length > 0))
				codeSize += mPageSize;				
			break;
		}
		
		return codeSize;
	}
	
	public byte[] getDataBinary() throws IOException {
		return mDataBin;
	}
	
	/**
	 * Same cumulative fall-through as getCodeSize, without the page term. With sizes 30, 20 and 10
	 * for foreground, glance and background, APPLICATION gives 60 and GLANCE gives 30.
	 */
	public int getDataSize(final Compiler2.ApplicationScope aAppType)
	{
		int dataSize = 0;
		
		switch(aAppType)
		{
		case APPLICATION:
			dataSize += mDataSizes.mForegroundSize;
		case GLANCE:
			dataSize += mDataSizes.mGlanceSize;
		case BACKGROUND:
			dataSize += mDataSizes.mBackgroundSize;
			break;
		}
		
		return dataSize;
	}
	
	public byte[] getPermissionsBinary() {
		return mPermissionsBin;
	}

	/**
	 * Valid only after resolve has run, since mExceptionsBin is filled there.
	 */
	public int getExceptionsSize() throws IOException {
		int size = mExceptionsBin.length;
		if (mExtendedExceptionsBin != null && mExtendedExceptionsBin.length > 0) {
			size += mExtendedExceptionsBin.length;
		}
		return size;
	}
	
	/**
	 * Returns a new list in layout order: background, glance, then foreground.
	 */
	public LinkedList<AssemblerEntry> getDataEntries()
	{
		LinkedList<AssemblerEntry> entries = new LinkedList<AssemblerEntry>();
				
		if(mDataEntries.mBackgroundEntries != null)
			entries.addAll(mDataEntries.mBackgroundEntries);
		if(mDataEntries.mGlanceEntries != null)
			entries.addAll(mDataEntries.mGlanceEntries);
		if(mDataEntries.mForegroundEntries != null)
			entries.addAll(mDataEntries.mForegroundEntries);
		
		return entries;
	}
	
	public LinkedList<AssemblerEntry> getEntryPoints()
	{
		return mEntryPoints;
	}
	
	public byte[] getLineNumberBinary()
	{
		return mLineNumBin;
	}
	
	public void writeSymbolDump(PrintStream output) {
		for (Map.Entry<String, Integer> e : mSymbols.getEntries()) {
			output.println(e.getKey() + " = " + e.getValue());
		}
	}
	
	public void writeApiDb(PrintStream ps, Monkeybrains.ApiBuildType type) {
		writeApiDb(ps, type, null);
	}

	/**
	 * Unless all symbols are requested, only referenced names are kept. A non-null visibleSymbols
	 * also drops names it lacks and throws when a kept name's id differs from the expected one.
	 * The output is sorted by name, one "name id" pair per line.
	 */
	public void writeApiDb(PrintStream ps, Monkeybrains.ApiBuildType type, Map<String, Integer> visibleSymbols) {
		List<Map.Entry<String, Integer>> list = new ArrayList<Map.Entry<String, Integer>>();

		Comparator<Map.Entry<String, Integer>> comparator = new Comparator<Map.Entry<String,Integer>>() {
			@Override
			public int compare(Map.Entry<String, Integer> arg0, Map.Entry<String, Integer> arg1) {
				return arg0.getKey().compareTo(arg1.getKey());
			}
		};

		for(Map.Entry<String,Integer> e : mSymbols.getEntries()) {
			String symbolName = e.getKey();

			if(type != Monkeybrains.ApiBuildType.ALL_SYMBOLS) {
				if(!mReferencedSymbols.contains(symbolName))
					continue;
			}
			
			if (visibleSymbols != null) {
				Integer symbolValue = e.getValue();
				Integer expectedSymbolValue = visibleSymbols.get(symbolName);
				if (expectedSymbolValue == null) continue;
				if (!expectedSymbolValue.equals(symbolValue)) {
					String message = String.format("Symbol '%s' id '%d' doesn't match the expected value '%d'", 
						symbolName, symbolValue, expectedSymbolValue);
					throw new RuntimeException(message);
				}
			}

			list.add(e);
		}

		Collections.sort(list, comparator);

		for (Map.Entry<String, Integer> e : list) {
			ps.println(e.getKey() + " " + e.getValue());
		}
	}
	
	/**
	 * Reads the API database from the provided input stream.
	 * @param is Input stream to read the db from.
	 * @param aBuildApi Flag to specify whether or not we're building an api.
	 * @throws IOException 
	 */ 
	public void readApiDb(InputStream is, boolean aBuildApi) throws IOException {
		// The first token must be a version that validateVersion accepts, else a RuntimeException
		// is thrown. After it, tokens are read in name/value pairs.
		Scanner scanner = new Scanner(is);
		if(scanner.hasNext()) {
			String version = scanner.next();
			if (!validateVersion(version)) {
				scanner.close();
				throw new RuntimeException("API database version is invalid.");
			}
			this.setApiVersion(version);
		}

		while(scanner.hasNext()) {
			String label = scanner.next();
			String valueStr = scanner.next();
			
			// Pairs whose value does not start with a digit are skipped, which includes negative
			// numbers. An odd trailing token makes scanner.next() throw.
			if(Character.isDigit(valueStr.charAt(0))) {
				int value = Integer.parseInt(valueStr);
				this.addApiSymbol(label, value, false);
			}
		}
		
		scanner.close();
	}
	
	/**
	 * Each child of the first apiScopes element that has a label attribute becomes a data label at
	 * 0x40000000 | n. Here n counts labeled children in document order, so the third one gets
	 * 0x40000002. Any exception is printed and swallowed, which can leave labels partly imported.
	 */
	public void importApiScopes(InputStream apiDebugXml)
	{
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setExpandEntityReferences(false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.parse(apiDebugXml);
			
			Element elem = doc.getDocumentElement();
			Node apiScopes = elem.getElementsByTagName("apiScopes").item(0);
			String label = null;
			int count = 0;
			
			if(apiScopes != null)
			{
				NodeList nodes = apiScopes.getChildNodes();
				for(int i = 0; i < nodes.getLength(); i++)
				{
					Node node = nodes.item(i);
					NamedNodeMap attributes = node.getAttributes();
					label = null;
					if(attributes != null)
					if(attributes.getNamedItem("label") != null)
				    {
						label = attributes.getNamedItem("label").getNodeValue();
						int value = 0x40000000 | count++;
						addDataLabel(label, value);
				    }							
				}
			}
		}
	    catch (Exception ex) 
		{
			ex.printStackTrace();
	    }
	}
	
	/**
	 * Each part must fit the single byte setApiVersion stores it in: "3.2.1" passes, and a minor
	 * of 256 fails. A version the constructor rejects with IllegalArgumentException also fails.
	 */
	public boolean validateVersion(String versionString)
	{
		boolean valid = true;
		try
		{
			ConnectIQVersion version = new ConnectIQVersion(versionString);
			valid = version.getMajor() < 256 && version.getMinor() < 256 && version.getMicro() < 256;
		}
		catch(IllegalArgumentException e)
		{
			valid = false;
		}
		return valid;
	}
	
	/**
	 * Assembles the whole image in memory first. The resource block length can only be patched
	 * once the total size is known, so the final bytes are spliced when copied to os. Each section
	 * is a tag, a length and the bytes; table sections add a short count inside the length. os is
	 * closed at the end.
	 */
	public void write(final OutputStream os) throws AssemblerException, IOException
	{
		DataOutputStream outStr = null;
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		outStr = new DataOutputStream(byteStream);
		int paddingMark = 0;
		int resourceBlockLengthMark = 0;
		
		// Write PRG header
		if (mResourceIdSupported)
		{
			outStr.writeInt(0xD000D00D); // header tag
		}
		else
		{
			outStr.writeInt(0xD000D000); // header tag
		}
		outStr.writeInt(PRG_HEADER_LENGTH); // prg header length
		
		if (mResourceIdSupported)
		{
			outStr.writeByte(0x00);
		}
		else
		{
			outStr.writeByte(0x00);
		}
				
		outStr.write(mApiVersion, 0, 3);

		outStr.writeInt(mDataOffsets.mBackgroundOffset);
		// Code offsets are stored relative to the 0x10000000 code base, so 0x10000120 is written
		// as 0x120. An unset offset of 0 stays 0.
		outStr.writeInt((mCodeOffsets.mBackgroundOffset > 0) ? (mCodeOffsets.mBackgroundOffset - 0x10000000) : mCodeOffsets.mBackgroundOffset);
		outStr.writeBoolean(mEnableAppTrial);
		outStr.writeInt(0);
		outStr.writeInt(0);
		
		outStr.writeInt(mDataOffsets.mGlanceOffset);
		outStr.writeInt((mCodeOffsets.mGlanceOffset > 0) ? (mCodeOffsets.mGlanceOffset - 0x10000000) : mCodeOffsets.mGlanceOffset);
		
		int flags = 0;
		
		// Bit 0 marks glance support, bit 1 profiling and bit 2 sensor pairing; all three set
		// gives 7.
		if (mGlanceViewSupported) { flags = flags | 1; }
		if (mProfilingEnabled) { flags = flags | 2; }
		if (mSensorPairingSupported) { flags = flags | 4; }
		
		outStr.writeInt(flags);
		
		outStr.writeInt(0x6060C0DE); // entries
		// The length covers the 2-byte count short written next.
		outStr.writeInt(mEntryPointsBin.length + 2); // 2 extra for number of entries
		outStr.writeShort(mEntryPoints.size());
		outStr.write(mEntryPointsBin);
		
		outStr.writeInt(0xDA7ABABE); // data
		outStr.writeInt(mDataBin.length);
		outStr.write(mDataBin);
		
		outStr.writeInt(0xC0DEBABE); // code
		outStr.writeInt(mCodeBin.length);
		outStr.write(mCodeBin);
		
		// Pads so the extended code starts on a page boundary of this stream. The 20 counts the
		// tag, size, page size, page count and padding fields. With a 5000-byte stream, 2 pages
		// and page size 4096, the code starts at 5028 + 3164 = 8192. The section size then is 12 +
		// 8 + 3164 + 8192 = 11376.
		if((mPageSize != 0) && (mExtendedCodeBin != null) && (mExtendedCodeBin.length > 0))
		{
			int numPages = mExtendedCodePageOffsets.size();
			int beforeExtendedCode = outStr.size() + 20 + 4 * numPages; 
			// When the stream is already aligned this yields a full page of padding, never zero.
			int paddingSize = mPageSize - beforeExtendedCode % mPageSize;
			int sectionSize = 12 + 4 * numPages + paddingSize + mPageSize * numPages;
			// getExtendedCodeSize recomputes the same figure from the section sizes, so the two
			// calculations must stay in step.
			if(sectionSize != getExtendedCodeSize())
			{
				throw new AssemblerException("Unexpected extended code section size");
			}
			outStr.writeInt(0xC0DE10AD); // extended code section tag
			outStr.writeInt(sectionSize); // section size
			outStr.writeInt(mPageSize); // page size
			outStr.writeInt(numPages); // number of pages
			for(int offset : mExtendedCodePageOffsets)
			{
				outStr.writeInt(offset);
			}
			outStr.writeInt(paddingSize); // padding size
			byte[] padding = new byte[paddingSize];
			outStr.write(padding);
			outStr.write(mExtendedCodeBin);
		}
		
		if ((mDebugBin != null) && (mDebugBin.length > 0))
		{
			outStr.writeInt(0xD0000D1E); // debug table
			outStr.writeInt(mDebugBin.length);
			outStr.write(mDebugBin);
		}
		
		outStr.writeInt(0xC0DE7AB1); // line number table
		outStr.writeInt(mLineNumBin.length+2);
		outStr.writeShort(mLineNumberTable.size());
		outStr.write(mLineNumBin);
		
		outStr.writeInt(0xC1A557B1); // link table
		outStr.writeInt(mLinkTableBin.length+2);
		outStr.writeShort(mLinkTable.size());
		outStr.write(mLinkTableBin);
		
		outStr.writeInt(0xF00D600D); // resource block
		// The position of the length field is kept so the value can be replaced after padding is
		// known.
		resourceBlockLengthMark = outStr.size();
		int resourceBlockLength = mResourcesBin.mForegroundBinary.length;
		outStr.writeInt(resourceBlockLength);
		outStr.write(mResourcesBin.mForegroundBinary);
		// Marks the end of the resource data, where the padding bytes are inserted.
		paddingMark = outStr.size();
		
		outStr.writeInt(0x6000DB01); // permissions
		outStr.writeInt(mPermissionsBin.length+2);
		outStr.writeShort(mPermissionsTable.size());
		outStr.write(mPermissionsBin);
		
		outStr.writeInt(0x0ECE7105); // exceptions
		outStr.writeInt(mExceptionsBin.length + 2);
		// resolveExceptions moved the extended entries into their own table, so this count covers
		// only the regular ones.
		outStr.writeShort(mExceptionsTable.size() - mExtendedExceptionsTable.size());
		outStr.write(mExceptionsBin);
		
		// extended exceptions
		if (mExtendedExceptionsBin != null && mExtendedExceptionsBin.length > 0) {
			outStr.writeInt(0xEECE7105); // extended exceptions
			outStr.writeInt(mExtendedExceptionsBin.length + 2);
			outStr.writeShort(mExtendedExceptionsTable.size());
			outStr.write(mExtendedExceptionsBin);
		}

		// The symbols table appears only when requested and resolve produced it.
		if (mIncludeSymbolTable && mSymbolsBin != null && mSymbolsBin.length > 0)
		{
			outStr.writeInt(0x5717B015);
			outStr.writeInt(mSymbolsBin.length);
			outStr.write(mSymbolsBin);
		}
		
		if (mStringResourceBin != null && mStringResourceBin.length > 0)
		{
			outStr.writeInt(0xBAADA555);
			outStr.writeInt(mStringResourceBin.length);
			outStr.write(mStringResourceBin);
		}
		
		if (mResourcesBin.mBackgroundBinary != null) {
			outStr.writeInt(0xDEFECA7E);
			outStr.writeInt(mResourcesBin.mBackgroundBinary.length);
			outStr.write(mResourcesBin.mBackgroundBinary);
		}
	
		if (mResourcesBin.mGlanceBinary != null) {
			outStr.writeInt(0xD00DFACE);
			outStr.writeInt(mResourcesBin.mGlanceBinary.length);
			outStr.write(mResourcesBin.mGlanceBinary);
		}
	
		if (mComplicationsBin != null && mComplicationsBin.length > 0) {
			outStr.writeInt(0xFACEDA7A); // Complications
			outStr.writeInt(mComplicationsBin.length);
			outStr.write(mComplicationsBin);
		}

		if (mWatchfaceConfigBin != null && mWatchfaceConfigBin.length > 0) {
			outStr.writeInt(0xFACE00FF); // Watchfaceconfig
			outStr.writeInt(mWatchfaceConfigBin.length);
			outStr.write(mWatchfaceConfigBin);
		}

		if (mNativeLibraryBin != null && mNativeLibraryBin.length > 0) {
			outStr.writeInt(0xE1FFB10B); // Native library
			outStr.writeInt(mNativeLibraryBin.length);
			outStr.write(mNativeLibraryBin);
		}
		
		// The settings section is always written, even when empty.
		outStr.writeInt(0x5E771465); // settings binary
		outStr.writeInt(mSettingsBin.length);
		outStr.write(mSettingsBin);
		
		// end of PRG INT:0x0, INT:0x0
		outStr.writeInt(0x00000000);
		outStr.writeInt(0x00000000);
		outStr.close();
		
		int deviceEncryptionBlockSize = 16;
		// pad the resource block so the total size is a multiple of 16
		int prgSize = 1584 + byteStream.size();
		int extraBytes = prgSize % 16;
		int paddingSize = 0;
		
		if (extraBytes != 0)
		{
			paddingSize = 16 - extraBytes;
		} 
		
		ByteArrayOutputStream newResourceBlockLengthBaos = new ByteArrayOutputStream();
		DataOutputStream newResourceBlockLength = new DataOutputStream(newResourceBlockLengthBaos);
		newResourceBlockLength.writeInt(resourceBlockLength + paddingSize);
		byte[] prgData = byteStream.toByteArray();
		
		// write out everything upto and including PRG length in resource block
		os.write(prgData, 0, resourceBlockLengthMark);
		// write out new PRG length in resource block
		os.write(newResourceBlockLengthBaos.toByteArray());
		// write out everything between PRG length in resource block and next prg block,
		// i.e. everything between resourceBlockLengthMark + newResourceBlockLengthBaos.size() and paddingMark
		os.write(prgData, resourceBlockLengthMark + newResourceBlockLengthBaos.size(), paddingMark - resourceBlockLengthMark - newResourceBlockLengthBaos.size());
		// write padding
		if (paddingSize != 0) {
			byte[] padding = new byte[paddingSize];
			os.write(padding, 0, padding.length);
		}
		// write next prg block up to end
		os.write(prgData, paddingMark, byteStream.size() - paddingMark);
		
		os.close();
	}
	//}
	
	//{ Private methods
	private void resolve(final SymbolTable symbolTable) throws IOException, AssemblerException
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		// A sublist is resolved only when its end label set a nonzero offset snapshot.
		if (mDataOffsets.mBackgroundOffset > 0) {
			mDataSizes.mBackgroundSize = resolve(mDataEntries.mBackgroundEntries, baos);
		}

		if (mDataOffsets.mGlanceOffset > 0) {
			mDataSizes.mGlanceSize = resolve(mDataEntries.mGlanceEntries, baos);
		}
		
		if (!mDataEntries.mForegroundEntries.isEmpty()) {
			mDataSizes.mForegroundSize = resolve(mDataEntries.mForegroundEntries, baos);
		}
		
		
		mDataBin = baos.toByteArray();
		baos.reset();

		if (mCodeOffsets.mBackgroundOffset > 0) {
			mCodeSizes.mBackgroundSize = resolve(mCodeEntries.mBackgroundEntries, baos);
		}
		
		if (mCodeOffsets.mGlanceOffset > 0) {
			mCodeSizes.mGlanceSize = resolve(mCodeEntries.mGlanceEntries, baos);
		}

		if (!mCodeEntries.mForegroundEntries.isEmpty()) {
			mCodeSizes.mForegroundSize = resolve(mCodeEntries.mForegroundEntries, baos);
		}


		mCodeBin = baos.toByteArray();
		baos.reset();
		
		mExtendedCodeBin = resolve(mExtendedCodeEntries);

		mResourcesBin.mForegroundBinary = resolve(mResourceEntries.mForegroundEntries);
		
		if(mResourceEntries.mGlanceEntries != null) {
			mResourcesBin.mGlanceBinary = resolve(mResourceEntries.mGlanceEntries);
		}
		
		if(mResourceEntries.mBackgroundEntries != null) {
			mResourcesBin.mBackgroundBinary = resolve(mResourceEntries.mBackgroundEntries);
		}
		
		mDebugBin = resolve(mDebugEntries);
		mLinkTableBin = resolve(mLinkTable);
		mPermissionsBin = resolve(mPermissionsTable);
		mEntryPointsBin = resolve(mEntryPoints);
	    // Line numbers are resolved before sorting so the sort sees resolved entries.
	    mLineNumBin = resolveWithSort(mLineNumberTable);
	    resolveExceptions();
        if(mIncludeSymbolTable)
        {
        	// Symbol strings are labelled and placed after their table.
        	List<AssemblerEntry> symbolEntries = buildSymbolsTable(symbolTable);
        	mSymbolsBin = resolve(symbolEntries);
        }
        
        if(mStringResourceSymbols != null)
        {
        	StringResourceSymbolTable table = new StringResourceSymbolTable(mStringResourceSymbols);
        	mStringResourceBin = resolve(Collections.singletonList((AssemblerEntry)table));
        }

        if (mComplications.size() > 0) {
        	baos = new ByteArrayOutputStream();
        	// The first byte is the complication count; ByteArrayOutputStream.write keeps its low
        	// 8 bits.
        	baos.write(mComplications.size());
		    resolve(mComplications, baos);
		    mComplicationsBin = baos.toByteArray();
        }

        if (mWatchfaceConfig != null) {
        	baos = new ByteArrayOutputStream();
		    resolve(mWatchfaceConfig, baos);
		    mWatchfaceConfigBin = baos.toByteArray();
        }
	}

	/**
	 * Lays out a symbol table followed by one string per symbol. The first string's label is
	 * placed at 2 + 8 per symbol, leaving that space for the table inserted at the front, so 3
	 * symbols put the first string at 26. Each later string starts where the previous one's size
	 * ends.
	 */
	private List<AssemblerEntry> buildSymbolsTable(SymbolTable symbolTable) throws AssemblerException {
		List<AssemblerEntry> entries = new ArrayList<AssemblerEntry>();
		ResourceSymbolTable table = new ResourceSymbolTable();
		mSymbolOffset = 2 + symbolTable.getEntries().size() * 8;

		for (Map.Entry<String, Integer> symbolEntry : symbolTable.getEntries()) {
			String symbol = symbolEntry.getKey();
			String label = "symbol_block_" + symbol;
			AssemblerEntry entry = new Stringdef('"' + symbol + '"');

			// Labels are named "symbol_block_" plus the symbol and go into the shared label table,
			// where the table entry finds them.
			addSymbolLabel(label);
			mSymbolOffset += entry.size();
			table.add(symbol, label);

			entries.add(entry);
		}
		
		entries.add(0, table);
		
		return entries;
	}

	/**
	 * Maps the value's class to one SYMBOL_* flag and ORs it into any flags already stored. Value
	 * types outside these checks add 0 but still create an entry for the symbol.
	 */
	private void markSymbol(Value value, int symbol)
	{
		byte maskValue = 0;		
		
		if(value instanceof ClassdefValue)
			maskValue = SYMBOL_OBJECT;
		else if(value instanceof ModuledefValue)
			maskValue = SYMBOL_MODULE;
		else if(value instanceof MethodValue || value instanceof NativeMethodValue)
			maskValue = SYMBOL_METHOD;
		else if (value instanceof IntValue || value instanceof FloatValue || value instanceof BooleanValue || value instanceof SymbolValue || value instanceof StringValue || value instanceof NullValue) 
			maskValue = SYMBOL_FIELDS;
		
		Byte flagsObject = mSymbolBitmask.get(symbol);
		byte flags = 0;
		if(flagsObject != null)
			flags = flagsObject.byteValue();
		flags |= maskValue;
		
		mSymbolBitmask.put(symbol, flags);
	}
	
	/**
	 * Returns 0 for ids never marked.
	 */
	public int getSymbolFlags(int symbol)
	{
		Byte flagsObject = mSymbolBitmask.get(symbol);
		int flags = 0;
		
		if(flagsObject != null)
			flags = flagsObject.byteValue();
		
		return flags;
	}

	public byte[] getApiVersion() {
		return mApiVersion;
	}
	
	/**
	 * Each part is cast to one byte, so 300 would wrap to 44. readApiDb rules that out by
	 * validating the version first.
	 */
	public void setApiVersion(String versionString) {
		ConnectIQVersion version = new ConnectIQVersion(versionString);
		mApiVersion = new byte[3];
		mApiVersion[0] = (byte)version.getMajor();
		mApiVersion[1] = (byte)version.getMinor();
		mApiVersion[2] = (byte)version.getMicro();
	}
	
	/**
	 * Overwrites the stored flags instead of ORing, unlike markSymbol.
	 */
	public void setSymbolFlags(int symbol, int flags)
	{	
		mSymbolBitmask.put(symbol, (byte)flags);
	}
	
	public void setAppTrialEnabled(boolean enabled) {
		mEnableAppTrial = enabled;
	}

	public void setGlanceViewSupported(boolean enabled) {
		mGlanceViewSupported = enabled;
	}

	public void setSensorPairingSupported(boolean enabled) {
		mSensorPairingSupported = enabled;
	}

	/**
	 * Set the string resource symbols to include.
	 * @param strings The string resource symbols.
	 */
	public void includeStringResourceSymbols(HashSet<String> strings)
	{
		mStringResourceSymbols = strings;
	}

	public ArrayList<String> getErrors()
	{
		return mErrors;
	}
	
	public SymbolTable getLabels()
	{
		return mLabels;
	}
	
	public void setProfilingEnabled(boolean enabled) {
		mProfilingEnabled = enabled;
	}

	public boolean isProfilingEnabled() {
		return mProfilingEnabled;
	}

	public void setResourceIdSupported(boolean enabled) {
		mResourceIdSupported = enabled;
	}

	public void setPageSize(int pageSize)
	{
		mPageSize = pageSize;
	}
	
	public int getPageSize()
	{
		return mPageSize;
	}
	
	/**
	 * Counts recorded page breaks only when extended code was produced and a page size is set.
	 */
	public int getNumPages()
	{
		if((mPageSize != 0) && (mExtendedCodeBin != null) && (mExtendedCodeBin.length > 0))
		{
			return mExtendedCodePageOffsets.size();
		}
		return 0;
	}
	
	/**
	 * Mirrors write()'s byte layout up to the end of the code section to predict where the
	 * extended code section starts, so it requires resolve to have run. It must change whenever
	 * the sections written before it change.
	 */
	public int getExtendedCodeSize()
	{
		if((mPageSize != 0) && (mExtendedCodeBin != null) && (mExtendedCodeBin.length > 0))
		{
			int prgSize = 0;
			prgSize += 4; // prg header
			prgSize += 4; // length
			prgSize += PRG_HEADER_LENGTH; // prgHeader
			prgSize += 4; // entry point table
			prgSize += 4; // length
			prgSize += mEntryPointsBin.length + 2;
			prgSize += 4; // data block
			prgSize += 4; // length
			prgSize += mDataBin.length;
			prgSize += 4; // code block
			prgSize += 4; // length
			prgSize += mCodeBin.length;					
			
			int numPages = mExtendedCodePageOffsets.size();
			int beforeExtendedCode = prgSize + 20 + 4 * numPages; 
			int paddingSize = mPageSize - beforeExtendedCode % mPageSize;
			int sectionSize = 12 + 4 * numPages + paddingSize + mPageSize * numPages;
			
			return sectionSize;
		}
		return 0;
	}
	
	/**
	 * Writes args[0] + ".out" only when no errors were collected. As for the compiler, the API
	 * version and symbols come from the SDK's api.db and the API class labels from its
	 * api.debug.xml.
	 */
	public static void main(final String[] args)
	{
		try
		{
			Assembler asm = new Assembler();
			File sdk = Monkeybrains.getSdkPath();
			try (InputStream apiDb = new FileInputStream(new File(sdk, "api.db"));
				 InputStream apiDebugXml = new FileInputStream(new File(sdk, "api.debug.xml"))) {
				asm.readApiDb(apiDb, false);
				asm.importApiScopes(apiDebugXml);
			}
			asm.assemble(args[0]);
		
			final ArrayList<String> errors = asm.getErrors();
			// Errors are printed to standard output and no output file is created.
			if (errors.size() > 0)
			{
				for (final String e : errors)
					System.out.println(e);
			}
			else {
			    try (FileOutputStream out = new FileOutputStream(args[0] + ".out")) {
			        asm.write(out);
			    }
			}				
		}
		catch (AssemblerException e) {
			e.printStackTrace();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Resolves each entry at its byte position in the shared stream, then writes it. For later
	 * sublists that position includes the bytes of earlier scopes. Returns the bytes this list
	 * added. A written size that differs from entry.size() is reported, because label offsets
	 * computed during parsing rely on that size.
	 */
	private int resolve(final List<AssemblerEntry> entries, ByteArrayOutputStream baos) throws AssemblerException, IOException
	{
		final DataOutputStream dos = new DataOutputStream(baos);
		
		int begOff = baos.size();

		for (final AssemblerEntry entry : entries) {
			int pos1 = baos.size();

			entry.resolve(this, mSymbols, mLabels, pos1);
			entry.write(dos);

			int pos2 = baos.size();

			if (pos2 - pos1 != entry.size()) {
				error("Mismatched size in type " + entry.getClass().getName());
			}
		}
		
		int endOff = baos.size();
		return endOff - begOff;
	}

	/**
	 * Single-entry form of the list resolver, used for the watchface config; it reports the same
	 * size mismatch.
	 */
	private void resolve(final AssemblerEntry entry, ByteArrayOutputStream baos) throws AssemblerException, IOException
	{
		final DataOutputStream dos = new DataOutputStream(baos);

		int pos1 = baos.size();

		entry.resolve(this, mSymbols, mLabels, pos1);
		entry.write(dos);

		int pos2 = baos.size();

		if (pos2 - pos1 != entry.size()) {
			error("Mismatched size in type " + entry.getClass().getName());
		}
	}
	
	/**
	 * Resolves into a fresh stream, so positions start at 0 for each of these sections.
	 */
	private byte[] resolve(final List<AssemblerEntry> aEntries) throws AssemblerException, IOException
	{
		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		
		resolve(aEntries, baos);
		return baos.toByteArray();
	}

	/**
	 * Every entry is resolved at position 0 before sorting, so the sort sees resolved values. The
	 * list is sorted only when each element is Comparable. Sort exceptions are swallowed, and the
	 * entries are then written in insertion order.
	 */
	private byte[] resolveWithSort(final List<? extends AssemblerEntry> entries) throws AssemblerException, IOException {
		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		final DataOutputStream dos = new DataOutputStream(baos);

		for (final AssemblerEntry entry : entries) {
			entry.resolve(this, mSymbols, mLabels, 0);
		}

		try {
            boolean canSort = true;

		    for (final Object obj : entries) {
		        if (!(obj instanceof Comparable)) {
		            canSort = false;
		            break;
                }
            }
            
            if (canSort) {
		        Collections.sort((List) entries);
            }
        }
        catch (Exception e) {
		    // sorting failures are ignored
        }

		for (final AssemblerEntry entry : entries) {
			int pos1 = baos.size();

			entry.write(dos);

			int pos2 = baos.size();

			if (pos2 - pos1 != entry.size()) {
				error("Mismatched size in type " + entry.getClass().getName());
			}
		}

		return baos.toByteArray();
	}
	
	/**
	 * Resolves every exception entry, then sorts the whole table. Sorted entries are split by
	 * isExtendedException into two streams, and each stream keeps the sorted order.
	 */
	private void resolveExceptions() throws AssemblerException, IOException {
		final ByteArrayOutputStream exceptionsBoas = new ByteArrayOutputStream();
		final DataOutputStream exceptionsDos = new DataOutputStream(exceptionsBoas);
		final ByteArrayOutputStream extendedExceptionsBoas = new ByteArrayOutputStream();
		final DataOutputStream extendedExceptionsDos = new DataOutputStream(extendedExceptionsBoas);
				
		for (final AssemblerEntry entry : mExceptionsTable) {
			entry.resolve(this, mSymbols, mLabels, 0);
		}

		try {
		    Collections.sort(mExceptionsTable);
        }
        catch (Exception e) {
		    // sorting failures are ignored
        }
		
		for (final ExceptionTableEntry entry : mExceptionsTable) {
			if (entry.isExtendedException()) {
				int pos1 = extendedExceptionsBoas.size();
				
				entry.write(extendedExceptionsDos);
				
				int pos2 = extendedExceptionsBoas.size();
				
				if (pos2 - pos1 != entry.size()) {
					error("Mismatched size in type " + entry.getClass().getName());				
				}
				// write() reads this table's size for the extended count and subtracts it from the
				// regular count.
				mExtendedExceptionsTable.add(entry);
			} else {
				int pos1 = exceptionsBoas.size();

				entry.write(exceptionsDos);

				int pos2 = exceptionsBoas.size();
				
				if (pos2 - pos1 != entry.size()) {
					error("Mismatched size in type " + entry.getClass().getName());				
				}
			}
		}
		
		mExceptionsBin = exceptionsBoas.toByteArray();
		mExtendedExceptionsBin = extendedExceptionsBoas.toByteArray();		
	}

	/**
	 * Ambiguity and context-sensitivity reports become errors, so they also stop assemble() from
	 * resolving. Full-context attempts are ignored.
	 */
	@Override
	public void reportAmbiguity(Parser recognizer, DFA dfa, int startIndex, int stopIndex, boolean exact,
			BitSet ambigAlts, ATNConfigSet configs) {
		this.error("Parse error - Ambiguity");
		
	}

	@Override
	public void reportAttemptingFullContext(Parser recognizer, DFA dfa, int startIndex, int stopIndex,
			BitSet conflictingAlts, ATNConfigSet configs) {
	}

	@Override
	public void reportContextSensitivity(Parser recognizer, DFA dfa, int startIndex, int stopIndex, int prediction,
			ATNConfigSet configs) {
		this.error("Parse error - context sensitivity error");
	}

	/**
	 * Only the parser's message is kept; the line and column are not added to the error.
	 */
	@Override
	public void syntaxError(Recognizer<?, ?> recognizer, Object offendingSymbol, int line, int charPositionInLine,
			String msg, RecognitionException e) {
		this.error(msg);		
	}
}
