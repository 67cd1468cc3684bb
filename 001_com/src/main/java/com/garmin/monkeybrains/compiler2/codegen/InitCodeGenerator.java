/*
 * Builds the assembler text for a module's or class's initializer. The output is a label, an
 * optional call to the superclass `<init>`, stores for members with literal initial values, the
 * bytecode of each initializer function, an optional resource-init call for Rez modules, a return
 * and an end label. `process` writes to a fresh `StringWriter` through the `mWriter` field, which
 * `emitCode` and `emitLabel` append to. For a class with statics, it recurses on the statics
 * module with `statics=true` and appends that text. Line-number table entries and debug function
 * entries are recorded as side effects.
 */
package com.garmin.monkeybrains.compiler2.codegen;

import com.garmin.connectiq.common.devices.ConnectIQVersion;
import com.garmin.connectiq.common.devices.Device;
import com.garmin.connectiq.common.monkeyc.AssemblerOpcode;
import com.garmin.monkeybrains.compiler2.CompilerContext;
import com.garmin.monkeybrains.compiler2.ir.PropertiesHandler;
import com.garmin.monkeybrains.compiler2.ir.meta.FileInfo;
import com.garmin.monkeybrains.compiler2.ir.namespace.Classdef;
import com.garmin.monkeybrains.compiler2.ir.namespace.Functiondef;
import com.garmin.monkeybrains.compiler2.ir.namespace.Moduledef;
import com.garmin.monkeybrains.compiler2.ir.namespace.NamespaceId;
import com.garmin.monkeybrains.compiler2.ir.namespace.Valuedef;
import com.garmin.monkeybrains.compiler2.ir.namespace.Variabledef;
import com.garmin.monkeybrains.compiler2.ir.values.CharacterValue;
import com.garmin.monkeybrains.compiler2.ir.values.NumberValue;
import com.garmin.monkeybrains.compiler2.ir.values.PrimitiveValue;
import com.garmin.monkeybrains.compiler2.ir.values.SymbolValue;
import com.garmin.monkeybrains.compiler2.project.RezModuleHandler;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

public class InitCodeGenerator {
	/**
	 * Method symbols looked up on the Application or WatchUi module; the barrel variant is used
	 * when a module's id is in a Rez set but is not that set's top-level id.
	 */
	private static final String INIT_RESOURCES = "initResources";
	private static final String INIT_BARREL_RESOURCES = "initBarrelResources";
	
	private final CodeGeneratorContext mContext;
	private final FunctionCodeGenerator mFunctionGenerator;
	private final Device mDevice;
	private final ConnectIQVersion mDeviceVersion;
	/**
	 * Checked in the order Rez, BackgroundRez, GlanceRez; only the first set containing the module
	 * id decides which resource init is emitted.
	 */
	private final Set<NamespaceId> mRezIds;
	private final Set<NamespaceId> mBackgroundRezIds;
	private final Set<NamespaceId> mGlanceRezIds;
	/**
	 * Reassigned on every `process` call, including the recursive one for statics; both emit
	 * helpers write to whichever writer is current.
	 */
	private PrintWriter mWriter;
	
	public InitCodeGenerator(CodeGeneratorContext context) {
		mContext = context;
		mFunctionGenerator = new FunctionCodeGenerator(mContext);
		CompilerContext ctx = mContext.getCompilerContext();
		mDevice = ctx.getDevice();
		// Null when there is no device; the resource-scope check treats a null device as having
		// support, so this null is then not read.
		mDeviceVersion = mDevice != null ? mDevice.getConnectIQVersion(ctx.getPartNumber()) : null;
		RezModuleHandler rezHandler = context.getRezHandler();
		mRezIds = rezHandler.getRezIds();
		mBackgroundRezIds = rezHandler.getBackgroundRezIds();
		mGlanceRezIds = rezHandler.getGlanceRezIds();
	}
	
	public String process(Moduledef moduledef) {
		return process(moduledef, false);
	}
	
	public String process(Moduledef moduledef, boolean statics) {
		StringWriter output = new StringWriter();
		mWriter = new PrintWriter(output);
		boolean isApiBuild = mContext.isApiBuild();
		boolean supportsV2Opcodes = mContext.supportsV2Opcodes();
		
		List<Functiondef> initFunctiondefs = moduledef.getInitializers();
		// Assumes at least one initializer, otherwise `get(0)` throws; the first one supplies the
		// label and the `@line` used for the line table.
		Functiondef initFunctiondef = initFunctiondefs.get(0); 
		String label  = initFunctiondef.getId().getLabel(isApiBuild);
		boolean hasStatics = false;
		boolean hasExtendsCode = false;
		// Starts with all member names; a class processed for instances is narrowed to non-static
		// names, and its statics are generated in a second pass at the end.
		List<String> members = new ArrayList<String>(moduledef.getMemberNames());
		if (moduledef instanceof Classdef && !statics) {
			Classdef classdef = (Classdef) moduledef;
			hasStatics = classdef.hasStatics();
			members = new ArrayList<String>(classdef.getNonStaticMemberNames());
		}
		
		if (!moduledef.isInitEmpty()) {
			mContext.getCompilerContext().logFunctionSize(label, 0);
			
			mWriter.println(String.format("%s:", label));
			if (moduledef instanceof Classdef) {
				Classdef classdef = (Classdef) moduledef;
				NamespaceId superClass = classdef.getSuperClass();
				String extendsObject = superClass.getLastModule();
				// Only classes whose superclass is not Object get this call, and it is emitted
				// before any member store or initializer body.
				if (!superClass.equals(NamespaceId.OBJECT)) {
					hasExtendsCode  = true;
					// Call the superclass initializer
					if (supportsV2Opcodes) {
						// The V2 form fetches the superclass from self, then its `<init>`, and
						// invokes it in three instructions. The older form loads local 0 (self),
						// looks both symbols up with `GETV`, pushes self again and invokes with a
						// count of 1.
						emitCode(String.format("%s %s", AssemblerOpcode.GETSELFV.getOpcodeId(), extendsObject));
						emitCode(String.format("%s %s", AssemblerOpcode.GETSV.getOpcodeId(), "<init>"));
						emitCode(AssemblerOpcode.INVOKEMZ.getOpcodeId());
					} else {
						emitCode(String.format("%s 0", AssemblerOpcode.LGETV.getOpcodeId()));
						emitCode(String.format("%s %s", AssemblerOpcode.SPUSH.getOpcodeId(), extendsObject));
						emitCode(AssemblerOpcode.GETV.getOpcodeId());
						emitCode(String.format("%s %s", AssemblerOpcode.SPUSH.getOpcodeId(), "<init>"));
						emitCode(AssemblerOpcode.GETV.getOpcodeId());
						emitCode(String.format("%s 0", AssemblerOpcode.LGETV.getOpcodeId()));
						emitCode(String.format("%s 1", AssemblerOpcode.INVOKE.getOpcodeId()));
					}
				}
			}

			List<FileInfo> memberFileInfo = writeMembers(members, moduledef, isApiBuild);
			
			// Stays true only if every initializer produced empty bytecode.
			boolean isEmpty = true;
			for (Functiondef f : initFunctiondefs) {
				String bytecode = mFunctionGenerator.process(f, moduledef, statics);
				mWriter.print(bytecode);
				isEmpty = isEmpty && bytecode.isEmpty();
			}

			// Make sure the line number table has an entry for the initializer when there is extends code or no
			// init code at all
			if (hasExtendsCode || isEmpty) {
				// Falls back to -1 when `@line` is absent; a non-numeric value makes `parseInt`
				// throw.
				String line = initFunctiondef.getProperties().getProperty("@line", "-1");
				mFunctionGenerator.addLineNumberTableEntry(label, Integer.parseInt(line));
			}
			
			// Add the file info for the member initializers
			mFunctionGenerator.addLineNumberTableEntries(memberFileInfo);
			
			// Emit the resource init call if this is the top level Rez or a barrel Rez module
			NamespaceId moduleId = moduledef.getId();
			// For example, an id equal to `NamespaceId.REZ` gives "Rez" with `initResources`. A
			// barrel's Rez id that is in `mRezIds` but not equal gives `initBarrelResources`, plus
			// a push of the parent module's last name.
			if (!isApiBuild) {
				boolean isBarrelRez = false;
				String initMethodSymbol = INIT_RESOURCES;
				String rezModuleSymbol = null;
				// Determine which init needs to be emitted
				if (mRezIds.contains(moduleId)) {
					rezModuleSymbol = "Rez";
					if (!moduleId.equals(NamespaceId.REZ)) {
						isBarrelRez = true;
						initMethodSymbol = INIT_BARREL_RESOURCES;
					}
				} else if (mBackgroundRezIds.contains(moduleId)) {
					rezModuleSymbol = "BackgroundRez";
					if (!moduleId.equals(NamespaceId.BACKGROUND_REZ)) {
						isBarrelRez = true;
						initMethodSymbol = INIT_BARREL_RESOURCES;
					}
				} else if (mGlanceRezIds.contains(moduleId)) {
					rezModuleSymbol = "GlanceRez";
					if (!moduleId.equals(NamespaceId.GLANCE_REZ)) {
						isBarrelRez = true;
						initMethodSymbol = INIT_BARREL_RESOURCES;
					}
				}

				if (rezModuleSymbol != null) {
					// We have a match, emit the init call.
					// With resource scope support the init is called through Application, otherwise through WatchUi.
					boolean hasResourceScopeSupport = mDevice == null || mDeviceVersion.hasResourceScopeSupport();
					String initResourcesLabel = null;
					if (hasResourceScopeSupport) {
						initResourcesLabel = NamespaceId.APPLICATION.getLabel(isApiBuild);
					}
					else {
						initResourcesLabel = NamespaceId.WATCHUI.getLabel(isApiBuild);
					}
					if (supportsV2Opcodes) {
						emitCode(String.format("%s %s %s", AssemblerOpcode.GETMV.getOpcodeId(), initResourcesLabel, initMethodSymbol));
					} else {
						emitCode(String.format("%s %s", AssemblerOpcode.SPUSH.getOpcodeId(), initResourcesLabel));
						emitCode(AssemblerOpcode.GETM.getOpcodeId());
						emitCode(String.format("%s %s", AssemblerOpcode.SPUSH.getOpcodeId(), initMethodSymbol));
						emitCode(AssemblerOpcode.GETV.getOpcodeId());
					}
					// The invoke count covers the value `FRPUSH` pushes, self, the optional barrel
					// name and the optional Rez symbol. With scope support that is 3, or 4 for a
					// barrel; without it, 2 or 3.
					emitCode(AssemblerOpcode.FRPUSH.getOpcodeId());
					if (supportsV2Opcodes) {
						emitCode(AssemblerOpcode.GETSELF.getOpcodeId());
					} else {
						emitCode(String.format("%s 0", AssemblerOpcode.LGETV.getOpcodeId()));
					}
					if (isBarrelRez) {
						NamespaceId parent = moduleId.getParent();
						emitCode(String.format("%s %s", AssemblerOpcode.SPUSH.getOpcodeId(), parent.getLastModule()));
					}
					if (hasResourceScopeSupport) {
						emitCode(String.format("%s %s", AssemblerOpcode.SPUSH.getOpcodeId(), rezModuleSymbol));
						emitCode(String.format("%s %d", AssemblerOpcode.INVOKE.getOpcodeId(), isBarrelRez ? 4 : 3));
					}
					else {
						emitCode(String.format("%s %d", AssemblerOpcode.INVOKE.getOpcodeId(), isBarrelRez ? 3 : 2));
					}
					// The init call's result is discarded.
					emitCode(AssemblerOpcode.POPV.getOpcodeId());
				}
			}
			emitCode(AssemblerOpcode.RETURN.getOpcodeId());
			mWriter.println(String.format("%s%s:", label, "_func_end"));
		} else if (!mContext.isHidden(initFunctiondef.getProperties())  && !moduledef.getId().equals(NamespaceId.GLOBALS)) {
			mContext.getDebugInfo().addFunctionEntry(initFunctiondef);
		}
		
		if (hasStatics) {
			Classdef classdef = (Classdef) moduledef;
			// Java evaluates the `mWriter` target before the recursive call reassigns the field,
			// so the statics text is printed into this call's writer.
			mWriter.print(process(classdef.getStatics(), true));
		}
		
		mWriter.flush();
		return output.toString();
	}
	
	private List<FileInfo> writeMembers(List<String> members, Moduledef moduledef, boolean isApiBuild) {
		boolean supportsV2Opcodes = mContext.supportsV2Opcodes();
		List<FileInfo> memberFileInfo = new ArrayList<FileInfo>();
		String moduledefLabel = moduledef.getId().getLabel(isApiBuild);
		HashSet<SymbolValue> unknownSymbols = mContext.getUnknownSymbols();
		HashSet<NamespaceId> includedConstants = mContext.getIncludedConstants();

		// Sorting fixes the emit order regardless of member map order; the list sorted is the copy
		// built in `process`.
		Collections.sort(members);
		for (String member : members) {
			Valuedef v = moduledef.getMember(member);
			String push = null;
			
			if (v instanceof Variabledef) {
				Variabledef variabledef = (Variabledef) v;
				PrimitiveValue initialValue = variabledef.getInitialValue();
				if (variabledef.getVisibility() == Valuedef.Visibility.PRIVATE) {
					// Private names are mangled with the module label before the unknown-symbol
					// lookup and before the `SPUSH`, so both use the mangled form.
					member = Utils.mangleSymbol(member, moduledefLabel, isApiBuild);
				}
				if (initialValue != null) {
					// Each step is an OR, so the first true reason wins and later lookups are
					// skipped. For example, a non-val variable is always written, whatever symbol
					// tracking holds.
					boolean write = unknownSymbols == null && includedConstants == null; // Without symbol tracking we write all
					write = write || !variabledef.isConstVal(); // We always write if not val
					write = write || unknownSymbols.contains(new SymbolValue(member));
					write = write || includedConstants.contains(variabledef.getId());
					// A false result from `removeLexicalOnlyConstant` means the constant is kept,
					// so it is written.
					write = write || !PropertiesHandler.removeLexicalOnlyConstant(variabledef.getProperties()); // We always write if not removed as a lexical-only constant
					if (write) { 
						if (initialValue instanceof NumberValue) {
							Number numberValue = ((NumberValue) initialValue).getValue();
							// Without V2 opcodes, or outside int range, a `Long` uses `LPUSH`; for
							// example, 3000000000 becomes `LPUSH 3000000000`. An in-range value
							// under V2 leaves `push` null, so this method emits no store for it.
							if (numberValue instanceof Long) {
								Long l = (Long) numberValue;
								if (supportsV2Opcodes && l <= Integer.MAX_VALUE && l >= Integer.MIN_VALUE) {
									push = null;
								} else {
									push = String.format("%s %s", AssemblerOpcode.LPUSH.getOpcodeId(), ((Long) numberValue).toString());
								}
							} else if (numberValue instanceof Double) {
								// Only positive zero matches here, because `Double.equals` tells
								// 0.0 from -0.0; -0.0 still goes through `DPUSH -0.0`.
								if (supportsV2Opcodes && numberValue.equals(new Double(0.0))) {
									push = AssemblerOpcode.DPUSHZ.getOpcodeId();
								} else {
									push = String.format("%s %s", AssemblerOpcode.DPUSH.getOpcodeId(), ((Double) numberValue).toString());
								}
							}
						} else if (initialValue instanceof CharacterValue) {
							if (supportsV2Opcodes) {
								push = null;
							} else {
								// The character is pushed as its integer code in decimal.
								int charValue = ((CharacterValue) initialValue).getValue();
								push = String.format("%s %d", AssemblerOpcode.CPUSH.getOpcodeId(), charValue);
							}
						}
					}
				}
			}

			// The store sequence pushes self (local 0), the member symbol and the value, then
			// `PUTV` assigns the value.
			if (push != null) {
				Properties props = v.getProperties();
				String file = props.getProperty("@file");
				String line = props.getProperty("@line");
				String position = props.getProperty("@position");
				
				// A label is emitted only when all three location properties exist; non-numeric
				// line or position values make `parseInt` throw.
				if (file != null && line != null && position != null) {
					FileInfo fileInfo = new FileInfo(file, Integer.parseInt(line), Integer.parseInt(position));
					memberFileInfo.add(fileInfo);
					emitLabel(fileInfo.getLabel());
				}
				
				emitCode(String.format("%s 0", AssemblerOpcode.LGETV.getOpcodeId()));
				emitCode(String.format("%s %s", AssemblerOpcode.SPUSH.getOpcodeId(), member));
				emitCode(push);
				emitCode(AssemblerOpcode.PUTV.getOpcodeId());
			}
		}
		return memberFileInfo;
	}
	
	/**
	 * Instructions are indented four spaces; labels from `emitLabel` are flush left and end with a
	 * colon.
	 */
	private void emitCode(String code) {
		mWriter.println(String.format("    %s", code));
	}
	
	private void emitLabel(String label) {
		mWriter.println(label + ":");
	}
}
