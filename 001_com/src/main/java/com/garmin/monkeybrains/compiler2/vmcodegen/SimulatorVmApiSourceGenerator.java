/*
 * Generates the C and C++ glue through which a simulator build of the VM finds native methods,
 * primitive module objects, class definition addresses and cobra flags. generateApiForDevice is
 * meant to run for each device and adds that device's native methods, primitive modules and flag
 * names to sorted sets that are never cleared, so together they hold every name seen.
 * generateCommonFiles writes the shared headers and the variable definitions from one build
 * configuration. writeFinalFiles must run after the device passes, because its lookup functions
 * are built from those accumulated sets plus a symbol order supplied by the caller.
 */
package com.garmin.monkeybrains.compiler2.vmcodegen;

import com.garmin.monkeybrains.asm.Assembler;
import com.garmin.monkeybrains.asm.SymbolTable;
import com.garmin.monkeybrains.asm.values.Value;
import com.garmin.monkeybrains.compiler2.CompilerContext;
import com.garmin.monkeybrains.compiler2.ir.namespace.Classdef;
import com.garmin.monkeybrains.compiler2.ir.namespace.Moduledef;
import com.garmin.monkeybrains.compiler2.ir.namespace.Namespace;
import com.garmin.monkeybrains.compiler2.ir.namespace.NamespaceId;
import com.garmin.monkeybrains.compiler2.ir.namespace.Valuedef;
import com.garmin.monkeybrains.compiler2.ir.namespace.Variabledef;
import com.garmin.monkeybrains.compiler2.ir.types.Type;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentSkipListSet;

/**
 * The VmApiSourceGenerator class generates the c code mapping for the VM (code) and data
 */
public class SimulatorVmApiSourceGenerator extends SimulatorVmApiGenerator
{
	/**
	 * Limits validation, since a primitive with more distinct field symbols is rejected, and also
	 * sets the fixed length of the fields array in every generated primitive struct, whatever the
	 * real field count.
	 */
	private final int MAX_FIELD_SIZE = 512;

	/**
	 * Labels of native methods from all devices processed so far; the skip-list set keeps them
	 * sorted and deduplicated, so the generated mapping functions test them in alphabetical order.
	 */
	private Set<String> mNativeMethods = new ConcurrentSkipListSet<String>();
	/**
	 * Labels of primitive modules, Classdef primitives included, accumulated across devices in the
	 * same sorted, deduplicated way.
	 */
	private Set<String> mPrimitiveModules = new ConcurrentSkipListSet<String>();
	/**
	 * Names of boolean cobra flags collected from each device's build configuration; the generated
	 * C variables use the lowercased form of these names.
	 */
	private Set<String> mCobraBoolFlags = new ConcurrentSkipListSet<String>();
	/**
	 * Names of integer cobra flags; unlike the boolean ones they keep their original case when
	 * emitted as C variables.
	 */
	private Set<String> mCobraIntFlags = new ConcurrentSkipListSet<String>();

	//! Implements VmApiGenerator for this type of Generator
	public void generateApiForDevice(final VmApiBuildConfig buildConfig, final String outputFolder) throws IOException
	{
		final Namespace namespace = buildConfig.getNamespace();

		// Primitive module and native method labels are collected before writeProtoFile, so
		// writeFinalFiles can later emit one lookup branch per label across all devices.
		for( Moduledef primitive : namespace.getPrimitiveObjects() )
		{
			mPrimitiveModules.add(primitive.getId().getLabel(true));
		}

		for( NamespaceId method : namespace.getNativeMethods() )
		{
			mNativeMethods.add(method.getLabel(true));
		}

		// Only the flag names are kept here; the configured values are read again from the build
		// configuration wherever the generated code needs them.
		Map<String, Boolean> cobraBoolFlags = buildConfig.getCobraBoolFlags();
		for( String cobraFlag : cobraBoolFlags.keySet() )
		{
			mCobraBoolFlags.add(cobraFlag);
		}

		Map<String, Integer> cobraIntFlags = buildConfig.getCobraIntFlags();
		for( String cobraFlag : cobraIntFlags.keySet() )
		{
			mCobraIntFlags.add(cobraFlag);
		}

		writeProtoFile(buildConfig, outputFolder);
	}

	public void generateCommonFiles(final VmApiBuildConfig buildConfig, final String rootDevicesFolder, final String outputFolder) throws IOException
	{
		// Each header is passed its include list and a callback that supplies the body; the
		// callbacks read the build configuration when they are invoked.
		writeHeader(outputFolder, "tvm_prv_api",
				new String[] { "TVM_pub.h", "tvm_prv.h", "TVM_pub_config.h" }, new IFileWriter()
					{
						public void write(final PrintStream output) throws FileNotFoundException
						{
							writePrivateApiHeader(output, buildConfig);
						}
					} );

		writeHeader(outputFolder, "TVM_pub_api",
				new String[] { "GRM_pub_lib.h" }, new IFileWriter()
					{
						public void write(final PrintStream output) throws FileNotFoundException
						{
							writePublicApiHeader(output, buildConfig, rootDevicesFolder, outputFolder);
						}
					} );

		writeHeader(outputFolder, "tvm_prv_api_primitives",
				new String[] { "TVM_pub.h" }, new IFileWriter()
					{
						public void write(final PrintStream output) throws FileNotFoundException
						{
							writeApiPrimitives(output, buildConfig);
						}
					} );

		// The callback writes nothing, so this header gets only what writeHeader adds around an
		// empty body.
		writeHeader( outputFolder, "tvm_prv_api_code",
					new String[] { "GRM_pub.h", "TVM_pub.h", "tvm_prv_api.h" },
					new IFileWriter() {
							public void write(final PrintStream output) throws FileNotFoundException
							{
							}
						} );

		// These prototypes are defined in tvm_sim_api_load.cpp, which writeFinalFiles writes.
		writeHeader(outputFolder, "TVM_sim_api_load_pub", new String[] {"TVM_pub.h", "TVM_pub_api.h" }, new IFileWriter()
            				{
            					public void write(final PrintStream output) throws FileNotFoundException
            					{
            						output.println("boolean TVM_sim_api_def_enable( const char* configName );");
            						output.println("void TVM_sim_api_reset_cobra_values( void );");
            					}
            				} );

		// These prototypes match the functions generated into tvm_sim_api_config.cpp by
		// writeFinalFiles, so signatures changed there must be changed here too. The std::string
		// parameters make this a C++-only header.
		writeHeader( outputFolder, "TVM_sim_api_config_pub",
				new String[] { "TVM_pub.h", "TVM_pub_api.h", "tvm_prv_api.h", "string" },
				new IFileWriter() {
						public void write(final PrintStream output) throws FileNotFoundException
						{
							output.println("TVM_rcode TVM_function_not_found(TVM_wa *wa, int argc);");
							output.println("TVM_native_method TVM_sim_api_mapping_native_function( const std::string& nativeMethod );");
							output.println("TVM_native_method TVM_sim_api_mapping_native_function2( uint32 nativeMethod );");
							output.println("bool TVM_sim_api_mapping_primitive( const std::string& primitiveModule, TVM_object_t** object, TVM_addr_t* classdef );");
							output.println("bool TVM_sim_api_mapping_primitive2( uint32 primitiveModule, TVM_object_t** object, TVM_addr_t* classdef );");
							output.println("void TVM_sim_api_mapping_cobra( const std::string& cobraName, boolean cobraValue );");
							output.println("void TVM_sim_api_mapping_cobra2( uint32 cobraName, boolean cobraValue );");
							output.println("void TVM_sim_api_mapping_cobra_int( uint32 cobraName, uint32 cobraValue );");
							output.println("bool TVM_sim_api_class_address_lookup_mapping( const std::string& class_name, TVM_addr_t classdef );");
							output.println("bool TVM_sim_api_class_address_lookup_mapping2( uint32 class_name, TVM_addr_t classdef );");
						}
					} );

		// The definitions here back the extern declarations written into tvm_prv_api.h and
		// TVM_pub_api.h.
		writeSource(outputFolder, "tvm_sim_api_def_decl.c",
				new String[] { "TVM_pub_api.h", "tvm_prv_api_primitives.h", "tvm_prv_api.h" },
				new IFileWriter()
					{
						public void write(final PrintStream output) throws FileNotFoundException
						{
							writeVariableDeclarationsFile(output, buildConfig);
						}
					} );
	}

	public void writeFinalFiles(final VmApiBuildConfig buildConfig, final ArrayList<String> symbolOrder, final String outputFolder) throws IOException
	{
		// The load source hands device loading to Sim::DeviceLoader and defines the reset routine
		// that puts cobra variables back to their starting values.
		writeSource(outputFolder, "tvm_sim_api_load.cpp",
						new String[] { "TVM_sim_api_load_pub.h", "tvm_prv_api.h", "Sim_DeviceLoader.hpp" },
						new IFileWriter() {
						public void write(final PrintStream output) throws FileNotFoundException, CobraConfigReaderException
							{
								output.println("boolean TVM_sim_api_def_enable( const char* configName )");
								output.println("{");
								output.println("    return Sim::DeviceLoader::loadDevice( configName );");
								output.println("}");
								output.println("");
								output.println("void TVM_sim_api_reset_cobra_values( void )");
								output.println("{");
								// Boolean flags are reset only if the cobra config reader also
								// lists them, and each reset writes FALSE to the lowercased
								// variable name; a flag absent from the reader's values is left
								// unchanged.
								Set<String> cobraBoolFlags = buildConfig.getCobraBoolFlags().keySet();
								CobraConfigReader cobraConfigReader = buildConfig.getCobraConfigReader();
								for( CobraConfigReader.Value<?> value : cobraConfigReader.getValues() )
								{
									String cobraValue = value.getName();
									if( cobraBoolFlags.contains(cobraValue) )
									{
										output.println("    " + cobraValue.toLowerCase() + " = FALSE;");
									}
								}

								// Integer flags are reset to the values in the build
								// configuration, the same values their definitions start with in
								// tvm_sim_api_def_decl.c.
								Map<String, Integer> cobraIntFlags = buildConfig.getCobraIntFlags();
								for( Entry<String, Integer> entry: cobraIntFlags.entrySet() )
								{
									output.println("    " + entry.getKey() + " = " + entry.getValue() + ";");
								}
								output.println("}");
							}

						} );

		// Each lookup is generated twice: a string-keyed function holding only entries whose
		// database info says a string is required, and a uint32-keyed function holding every entry
		// under its database id. Each generated function returns at the first matching branch and
		// otherwise falls through to a default.
		writeSource(outputFolder, "tvm_sim_api_config.cpp",
						new String[] {
							"TVM_sim_api_config_pub.h", "tvm_prv_api.h",
							"tvm_prv_api_primitives.h", "GRM_pub_lib.h",
						    "string", "Sim_DeviceLoader.hpp" },
						new IFileWriter() {
						public void write(final PrintStream output) throws FileNotFoundException
							{
								// The two builders are filled in the same loop so both variants
								// keep the same entry order; they are replaced with new builders
								// before each following pair of functions.
								StringBuilder stringFunction = new StringBuilder();
								StringBuilder intFunction = new StringBuilder();
								DeviceBinaryDatabase database = buildConfig.getBinaryDatabase();

								stringFunction.append(
									"TVM_native_method TVM_sim_api_mapping_native_function( const std::string& nativeMethod )\n");
								stringFunction.append("{\n");
								intFunction.append(
								"TVM_native_method TVM_sim_api_mapping_native_function2( uint32 nativeMethod )\n");
								intFunction.append("{\n");

								for( String nativeMethod : mNativeMethods )
								{
									DeviceBinaryDatabase.Info info = database.getInfo(nativeMethod);
									if( info.isStringRequired() )
									{
										// In the generated C++, comparing a string literal with a
										// std::string uses std::string's operator==, which
										// compares contents, not pointers.
										stringFunction.append("    if( \"" + nativeMethod + "\" == nativeMethod )\n");
											stringFunction.append("    {\n");
												stringFunction.append("        return " + nativeMethod + ";\n");
											stringFunction.append("    }\n");
									}

									// A second getInfo call for the same method; the returned id
									// becomes the uint32 key the simulator passes in.
									intFunction.append("    if( " + database.getInfo(nativeMethod).getId() + " == nativeMethod )\n");
									intFunction.append("    {\n");
										intFunction.append("        return " + nativeMethod + ";\n");
									intFunction.append("    }\n");
								}
								// An unknown method maps to TVM_function_not_found, whose
								// prototype is declared in TVM_sim_api_config_pub.h.
								stringFunction.append("    return TVM_function_not_found;\n");
								stringFunction.append("}\n");

								intFunction.append("    return TVM_function_not_found;\n");
								intFunction.append("}\n");

								output.println( stringFunction.toString() );
								output.println( intFunction.toString() );

								stringFunction = new StringBuilder();
								intFunction = new StringBuilder();

								stringFunction.append(
									"bool TVM_sim_api_mapping_primitive( const std::string& primitiveModule, TVM_object_t** object, TVM_addr_t* classdef )\n");
								stringFunction.append("{\n");
								intFunction.append(
									"bool TVM_sim_api_mapping_primitive2( uint32 primitiveModule, TVM_object_t** object, TVM_addr_t* classdef )\n");
								intFunction.append("{\n");

								// A match gives the caller the address of the module's
								// _Primitive_Def global and its TVM_cls_ class address; that
								// struct suffix must agree with getModuleStructGlobalName.
								for( String primitiveModule : mPrimitiveModules )
								{
									DeviceBinaryDatabase.Info info = database.getInfo(primitiveModule);
									if( info.isStringRequired() )
									{
										stringFunction.append("    if( \"" + primitiveModule + "\" == primitiveModule )\n");

										stringFunction.append("    {\n");
											stringFunction.append("        *object = (TVM_object_t*)&" + primitiveModule + "_Primitive_Def;\n");
											stringFunction.append("        *classdef = TVM_cls_" + primitiveModule + ";\n");
											stringFunction.append("        return true;\n");
									    stringFunction.append("    }\n");
									}
									intFunction.append("    if( " + info.getId() + " == primitiveModule )\n");
									intFunction.append("    {\n");
										intFunction.append("        *object = (TVM_object_t*)&" + primitiveModule + "_Primitive_Def;\n");
										intFunction.append("        *classdef = TVM_cls_" + primitiveModule + ";\n");
										intFunction.append("        return true;\n");
									intFunction.append("    }\n");
								}
								stringFunction.append("    return false;\n");
								stringFunction.append("}\n");
								intFunction.append("    return false;\n");
								intFunction.append("}\n");
								output.println( stringFunction.toString() );
								output.println( intFunction.toString() );

								stringFunction = new StringBuilder();
								intFunction = new StringBuilder();
								stringFunction.append(
									"bool TVM_sim_api_class_address_lookup_mapping( const std::string& class_name, TVM_addr_t classdef )\n");
								stringFunction.append("{\n");
								intFunction.append(
									"bool TVM_sim_api_class_address_lookup_mapping2( uint32 class_name, TVM_addr_t classdef )\n");
								intFunction.append("{\n");
								// This walks the caller's symbolOrder. Assigning to
								// TVM_cls_<label> works because the public header defines that
								// name as a macro for a slot in
								// TVM_sim_pub_api_class_address_lookup, so a match stores classdef
								// in that array and returns true.
								for( String label : symbolOrder )
								{
									String className = "TVM_cls_" + label;
									DeviceBinaryDatabase.Info info = database.getInfo(className);
									if( info.isStringRequired() )
									{
										stringFunction.append("if( \"" + className + "\" == class_name )\n");
										stringFunction.append("    {\n");
											stringFunction.append("        " + className + " = classdef;\n");
											stringFunction.append("        return true;\n");
										stringFunction.append("    }\n");
									}

									intFunction.append("if( " + info.getId() + " == class_name )\n");
									intFunction.append("    {\n");
										intFunction.append("        " + className + " = classdef;\n");
										intFunction.append("        return true;\n");
									intFunction.append("    }\n");
								}

								stringFunction.append("    return false;\n");
								stringFunction.append("}\n");
								intFunction.append("    return false;\n");
								intFunction.append("}\n");
								output.println( stringFunction.toString() );
								output.println( intFunction.toString() );

								stringFunction = new StringBuilder();
								intFunction = new StringBuilder();
								// The cobra setters return nothing, so an unknown flag name or id
								// just falls out of the function and changes no variable.
								stringFunction.append("void TVM_sim_api_mapping_cobra( const std::string& cobra, boolean cobra_value)\n");
								stringFunction.append("{\n");
								intFunction.append("void TVM_sim_api_mapping_cobra2( uint32 cobra, boolean cobra_value )\n");
								intFunction.append("{\n");

								// Each branch assigns cobra_value to the lowercased variable,
								// matching the boolean declarations in the private header and the
								// definitions in the declarations file.
								for( String cobraFlag : mCobraBoolFlags )
								{
									DeviceBinaryDatabase.Info info = database.getInfo(cobraFlag);
									if( info.isStringRequired() )
									{
										stringFunction.append("    if( \"" + cobraFlag + "\" == cobra )\n");
										stringFunction.append("    {\n");
											stringFunction.append("        " + cobraFlag.toLowerCase() + " = cobra_value;\n");
											stringFunction.append("        return;\n");
										stringFunction.append("    }\n");
									}
									intFunction.append("    if( " + info.getId() + " == cobra )\n");
									intFunction.append("    {\n");
										intFunction.append("        " + cobraFlag.toLowerCase() + " = cobra_value;\n");
										intFunction.append("        return;\n");
									intFunction.append("    }\n");
								}

								stringFunction.append("}\n");
								intFunction.append("}\n");
								output.println( stringFunction.toString() );
								output.println( intFunction.toString() );

								// Integer flags get only an id-keyed setter, with no string
								// variant and no isStringRequired check.
								intFunction = new StringBuilder();
								intFunction.append("void TVM_sim_api_mapping_cobra_int( uint32 cobra, uint32 cobra_value )\n");
								intFunction.append("{\n");

								for( String cobraFlag : mCobraIntFlags )
								{
									DeviceBinaryDatabase.Info info = database.getInfo(cobraFlag);
									intFunction.append("    if( " + info.getId() + " == cobra )\n");
									intFunction.append("    {\n");
										intFunction.append("        " + cobraFlag + " = cobra_value;\n");
										intFunction.append("        return;\n");
									intFunction.append("    }\n");
								}

								intFunction.append("}\n");
								output.println( intFunction.toString() );
							}
					} );
	}

	/**
	 * For example, a module labelled Foo gets the struct type Foo_Def.
	 */
	private String getCStructName(String moduleName)
	{
		return moduleName + "_Def";
	}

	/**
	 * For the same Foo the global instance is Foo_Primitive_Def; the config source spells this
	 * suffix out by hand, so the two must stay in step.
	 */
	private String getModuleStructGlobalName(String moduleName)
	{
		return moduleName + "_Primitive_Def";
	}

	/**
	 * Produces the labels of the primitive modules that are not classes, in the given order.
	 * @param primObjects the primitive objects to filter
	 * @return the list of primitive modules
	 */
	private List<String> getPrimitiveModuleList( List<Moduledef> primObjects )
	{
		// Classdef primitives are skipped, so the list size counts only non-class modules;
		// writeVariableDeclarationsFile applies the same filter when it builds the array whose
		// extern size comes from this count.
		ArrayList<String> primitiveModules = new ArrayList<String>();

		for( Moduledef primitive : primObjects )
		{
			if( !( primitive instanceof Classdef ) )
				primitiveModules.add( primitive.getId().getLabel(true) );
		}

		return primitiveModules;
	}

	private void writeApiPrimitives(final PrintStream output, final VmApiBuildConfig buildConfig) {
		final List<Moduledef> primObjects = buildConfig.getNamespace().getPrimitiveObjects();

		// The generated header stops compiling if the C object type does not have the size this
		// generator's layout assumes.
		output.println("compiler_assert( sizeof( TVM_object_t ) == 48 );");
		output.println();

		// writePrimitiveApiStructTypes may report an error and write nothing for a primitive, so
		// the loop can emit fewer typedefs than there are primitives.
		for( final Moduledef primitive : primObjects ) {
			writePrimitiveApiStructTypes(output, buildConfig, primitive);
		}

		output.println("typedef struct");
		output.println("    {");
		output.println("    TVM_static_id symbol;");
		output.println("    const uint8* def;");
		output.println("    } tvm_primitive_module_info_t;");
		output.println();
		// The extern array length is fixed when this header is generated, from the non-class
		// primitive count.
		output.println("extern const tvm_primitive_module_info_t tvm_primitive_module_array[" + getPrimitiveModuleList(primObjects).size() + "];");
	}

	/**
	 * Emits a C enum with one TVM_symbol_ constant per assembler symbol, keeping the symbol's
	 * numeric value. Names pass through makeCSafeString first so they are valid identifiers.
	 */
	private void writeApiSymbolsHeader( final PrintStream output, final VmApiBuildConfig buildConfig ) {
		output.println( "enum" );
		output.println( "    {" );
		for( final Entry<String, Integer> e : buildConfig.getAssembler().getSymbols().getEntries() ) {
			final String symbol = makeCSafeString( e.getKey() );
			output.println( "    TVM_symbol_" + symbol + " = " + e.getValue() + ',' );
		}
		// Because this enumerator has no explicit value, C sets it to one more than the previous
		// one; if the last symbol is 200, TVM_SYMBOL_MAX is 201.
		output.println( "    TVM_SYMBOL_MAX" );
		output.println( "    };" );
	}

	/**
	 * Dumps a primitive module definition to output, including _Def struct typedef and variable.
	 * @param ps the stream to write to
	 * @param buildConfig the build configuration to use
	 * @param primitive the primitive module to dump
	 */
	private void writePrimitiveApiStructTypes(final PrintStream ps, final VmApiBuildConfig buildConfig, final Moduledef primitive) {
		// Keyed by symbol id, so an inherited method and a member with the same last name segment
		// share one key and count once toward the size limit. The map is used only for validation
		// and counting; its contents are never written out.
		final Hashtable<Integer, Valuedef> fields = new Hashtable<Integer, Valuedef>();
		final CompilerContext context = buildConfig.getContext();
		final Assembler assembler = buildConfig.getAssembler();
		final Namespace namespace = buildConfig.getNamespace();
		final String label = primitive.getId().getLabel(true);

		final List<Valuedef> members;

		// A class primitive must extend a resolvable Classdef that is exactly Object, and that
		// parent may contain only methods; the first failed check adds a compiler error and
		// returns before anything is printed.
		if (primitive instanceof Classdef) {
			final NamespaceId extendedClassId = ((Classdef) primitive).getSuperClass();
			final Type extendedClass = namespace.find(extendedClassId);
			if (!(extendedClass instanceof Classdef)) {
				context.addError("Primitive object " + label + " does not extend a class.");
				return;
			}
			if (!extendedClassId.equals(NamespaceId.OBJECT)) {
				context.addError("Primitive object " + label + " extends something other than Object.");
				return;
			}
			for (final Valuedef value : ((Classdef) extendedClass).getFields()) {
				if (value.getValueType() != Value.Type.METHOD) {
					context.addError("Extended class for primitive object " + label + " contains something besides a method.");
					return;
				}
				fields.put(assembler.getSymbols().getEntry(value.getId().getLastModule()), value);
			}

			// Class primitives take their members through the namespace-aware getFields overload,
			// while plain modules use their own field list.
			members = ((Classdef) primitive).getFields(namespace);
		} else {
			members = primitive.getFields();
		}

		for (final Valuedef value : members) {
			// Only methods and constant values are accepted; any non-const Variabledef ends
			// processing of this primitive with an error.
			if (value instanceof Variabledef && !((Variabledef) value).isConstVal()) {
				context.addError("Primitive object has a field other than a method or its parent's classdef.");
				return;
			}
			fields.put(assembler.getSymbols().getEntry(value.getId().getLastModule()), value);
		}

		// Checked after merging, so the count is of distinct symbol ids. For example, 300
		// inherited methods plus 250 members sharing 40 names give 510 entries and pass, while 513
		// would fail.
		if (fields.size() > MAX_FIELD_SIZE) {
			context.addError("Primitive object exceeds maximum field size.");
			return;
		}

		// The header fields are written in a fixed order and padded to a 25-character type column;
		// the fields array always has MAX_FIELD_SIZE slots.
		ps.println("typedef struct");
		ps.println("    {");
		ps.format( "    %-25s header;\n", "TVM_mem_hdr_t" );
		ps.format( "    %-25s parent;\n", "TVM_static_id" );
		ps.format( "    %-25s statics;\n", "TVM_static_id" );
		ps.format( "    %-25s module_id;\n", "TVM_static_id" );
		ps.format( "    %-25s field_count;\n", "uint16" );
		ps.format( "    %-25s init_state;\n", "TVM_obj_init_flags" );
		ps.format( "    %-25s classdef;\n", "TVM_addr_t" );
		ps.format( "    %-25s super_classdef;\n", "TVM_addr_t" );
		ps.format( "    %-25s permissions;\n", "TVM_object_permissions" );
		ps.format( "    %-25s fields[%d];\n", "TVM_field_t", MAX_FIELD_SIZE );
		ps.println("    } " + getCStructName(label) + ";");
		ps.println();
		ps.println("extern " + getCStructName(label) + " "
				+ getModuleStructGlobalName(label) + ";");
		ps.println();
	}

	/**
	 * Produces the contents of the private API header: extern declarations of the VM buffers
	 * and cobra flags, the cobra feature macros and the native method prototypes.
	 */
	private void writePrivateApiHeader( final PrintStream output, final VmApiBuildConfig buildConfig )
	{
		// Each extern here has a matching definition in writeVariableDeclarationsFile, where the
		// buffer pointers start as NULL.
		output.println( "extern uint8* tvm_api_code;" );
		output.println( "extern uint8* tvm_api_data;" );
		output.println( "extern uint8* tvm_line_num_tbl;" );
		output.println( "extern uint tvm_api_code_size;" );
		output.println( "extern uint tvm_api_data_size;" );
		output.println( "extern uint tvm_line_num_tbl_size;" );
		output.println( "extern TVM_native_method* tvm_native_methods;" );
		output.println( "extern uint8* tvm_native_method_arg_counts;" );
		output.println( "extern uint32 tvm_native_methods_count;" );

		Map<String, Boolean> cobraBoolFlags = buildConfig.getCobraBoolFlags();
		for( String cobraFlag : cobraBoolFlags.keySet() )
		{
				// Boolean flag variables take the lowercased flag name, so the uppercase name
				// stays free for the preprocessor test below.
				output.println("extern boolean " + cobraFlag.toLowerCase()+ ";");
		}

		output.println();


		Map<String, Integer> cobraIntFlags = buildConfig.getCobraIntFlags();
		for( String cobraFlag : cobraIntFlags.keySet() )
		{
			// The #undef clears any macro with the flag's name before the identifier is declared
			// as an extern uint32 variable.
			output.println("#undef " + cobraFlag + "");
			output.println("extern uint32 " + cobraFlag + ";");
			output.println();
		}

		output.println();
		for( String cobraFlag : cobraBoolFlags.keySet() )
		{
			// The first four characters of the flag name are dropped and the rest is uppercased,
			// so a flag named ABC_WIDGET gives tvm_IF_WIDGET; a name shorter than four characters
			// makes substring throw.
			String macroName = "tvm_IF_" + cobraFlag.substring(4, cobraFlag.length()).toUpperCase();

			// If the flag is defined and nonzero at C compile time, the macro runs _code only when
			// the runtime boolean is set and _version is no later than the current API version;
			// otherwise the macro expands to nothing and _code is dropped.
			output.println("#if ( ( defined " + cobraFlag + " ) && "+cobraFlag+" )");
			output.println("    #define " + macroName + "(_version, _code) if( " + cobraFlag.toLowerCase() + " && ( _version <= tvm_CIQ_VERSION( TVM_API_VERSION_MAJOR, TVM_API_VERSION_MINOR, TVM_API_VERSION_MICRO ) ) ) { _code }");
			output.println("#else");
			output.println("    #define " + macroName + "(_version, _code)");
			output.println("#endif");
			output.println();
		}

		Namespace namespace = buildConfig.getNamespace();

		// Each native method gets the common native signature of work area and argument count,
		// matching the functions the config mapping returns.
		for( NamespaceId method : namespace.getNativeMethods() )
		{
			output.println( "TVM_rcode " + method.getLabel(true) + "(TVM_wa *wa, int argc);");
		}
	}

	/**
	 * Produces the contents of the public API header: the class address lookup table,
	 * the device folder locations, the symbol enum and the API version declarations.
	 */
	private void writePublicApiHeader( final PrintStream output, final VmApiBuildConfig buildConfig, final String rootDevicesFolder, final String outputFolder )
	{
		output.println( "typedef uint32 TVM_sim_pub_api_class_address_t;" );
		output.println();
		output.println( "extern TVM_sim_pub_api_class_address_t* TVM_sim_pub_api_class_address_lookup;" );
		output.println();

		// Both folders are given a trailing separator so that code using these macros can append a
		// file name directly.
		String deviceBinLocation = outputFolder;
		if (!deviceBinLocation.endsWith(File.separator)) {
			deviceBinLocation += File.separator;
		}
		String deviceRootLocation = rootDevicesFolder;
		if (!deviceRootLocation.endsWith(File.separator)) {
			deviceRootLocation += File.separator;
		}
		// The regex matches one backslash and the replacement writes two, so a Windows path like
		// C:\dev\ becomes the valid C string literal C:\\dev\\.
		output.println( "#define TVM_SIM_DEVICE_FOLDER_ROOT \"" + deviceRootLocation.replaceAll("\\\\", "\\\\\\\\") + "\"" );
		output.println( "#define TVM_SIM_DEVICE_BIN_FOLDER \"" + deviceBinLocation.replaceAll("\\\\", "\\\\\\\\") + "\"" );
		output.println();

		// Each class label is bound to its position in the symbol order, so the third label maps
		// to lookup slot 2; the generated class address mapping fills these slots at run time.
		int count = 0;
		for( String label : buildConfig.getSymbolOrder() )
		{
			output.println( "#define TVM_cls_" + label + " TVM_sim_pub_api_class_address_lookup[" + count + "]" );
			count++;
		}
		output.println();

		writeApiSymbolsHeader( output, buildConfig );

		output.println();
		output.println( "extern uint8 TVM_API_VERSION_MAJOR;" );
		output.println( "extern uint8 TVM_API_VERSION_MINOR;" );
		output.println( "extern uint8 TVM_API_VERSION_MICRO;" );

		output.println();
		output.println( "extern uint32 API_REFERENCE_TABLE_SIZE;" );
	}

	private void writeVariableDeclarationsFile( final PrintStream output, final VmApiBuildConfig buildConfig )
	{
		// The lookup pointer starts as NULL; the TVM_cls_ macros index through it, so the
		// simulator must set it before they are used.
		output.println("TVM_sim_pub_api_class_address_t* TVM_sim_pub_api_class_address_lookup = NULL;" );
		output.println("uint8 TVM_API_VERSION_MAJOR;" );
		output.println("uint8 TVM_API_VERSION_MINOR;" );
		output.println("uint8 TVM_API_VERSION_MICRO;" );
		output.println("uint32 API_REFERENCE_TABLE_SIZE;" );

		final Namespace namespace = buildConfig.getNamespace();
		final SymbolTable symbolsMap = buildConfig.getAssembler().getSymbols();

		// A TreeMap keyed by symbol value, so the generated array is in ascending symbol order; if
		// two labels had the same value, only the last one would remain.
		final TreeMap<Integer, String> primModulesMap = new TreeMap<Integer, String>();
		for (final Moduledef primitive : namespace.getPrimitiveObjects() ) {
			final String label = primitive.getId().getLabel(true);
			// Every primitive, class or not, gets a global struct instance, because the primitive
			// mapping functions take the address of each one.
			output.println(
					getCStructName(label) + " "
					+ getModuleStructGlobalName(label) + ";");

			if (!(primitive instanceof Classdef)) {
				final Integer value = symbolsMap.getEntry( label );
				primModulesMap.put(value, label);
			}
		}

		output.println();

		output.println( "const tvm_primitive_module_info_t tvm_primitive_module_array[] =" );
		output.println( "    {" );
		for( final Entry<Integer, String> e : primModulesMap.entrySet() ) {
			final Integer value = e.getKey();
			final String label = e.getValue();

			// Each entry pairs a symbol value with the address of that module's global struct,
			// cast to a byte pointer to fit the info struct's def field.
			output.println( "        { " + value + ", (const uint8 *)&" + getModuleStructGlobalName(label) + " }," );
		}
		output.println( "    };" );

		output.println( "uint8* tvm_api_code = NULL;" );
		output.println( "uint8* tvm_api_data = NULL;" );
		output.println( "uint8* tvm_line_num_tbl = NULL;" );
		output.println( "uint tvm_api_code_size;" );
		output.println( "uint tvm_api_data_size;" );
		output.println( "uint tvm_line_num_tbl_size;" );
		output.println( "TVM_native_method* tvm_native_methods;");
		output.println( "uint8* tvm_native_method_arg_counts = NULL;");
		output.println( "uint32 tvm_native_methods_count;" );


		Map<String, Boolean> cobraBoolValues = buildConfig.getCobraBoolFlags();
		for( String cobraFlag : cobraBoolValues.keySet() ) {
			// Every boolean flag starts FALSE regardless of its configured value, which is the
			// same state TVM_sim_api_reset_cobra_values restores.
			output.println("boolean " + cobraFlag.toLowerCase()+ " = FALSE;");
		}

		Map<String, Integer> cobraIntValues = buildConfig.getCobraIntFlags();

		// Integer flags start at their configured values, unlike boolean flags, which always start
		// FALSE.
		for( Entry<String,Integer> entry : cobraIntValues.entrySet() ) {
				output.println("uint32 " + entry.getKey() + " = " + entry.getValue() + ";");
		}
	}
}
