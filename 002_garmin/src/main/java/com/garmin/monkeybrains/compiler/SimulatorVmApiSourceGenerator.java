/*
 * Generates the C and C++ sources that let the simulator VM bind API classes, native methods,
 * primitive module objects and Cobra flags by name. generateApiForDevice runs once per device. It
 * merges that device's primitive labels, native method names and Cobra flag names into sorted sets
 * without duplicates, then writes the device's prototype file. generateCommonFiles writes the
 * headers and the declarations source from a single build config. writeFinalFiles writes the load
 * and config sources, whose mapping functions are built from the merged sets, so only devices
 * processed before that call appear in them. Names declared extern in the headers are defined in
 * tvm_sim_api_def_decl.c.
 */
package com.garmin.monkeybrains.compiler;

import com.garmin.monkeybrains.asm.SymbolTable;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.TreeSet;

/**
 * Handles all the generation and file creation of the Simulator specific VM public
 * API file.  This class will generate all of the API data items and code first.  Once
 * all declared code and data items are collected, it's then used to create the
 * macros and static data linkage files. Cobra items are looked up to see if they're
 * valid.
 * <p>
 * The syntax of the file is important and not designed to be used anywhere else. Macros
 * and various data types must be accessed a special way.
 * <p>
 * The files generated: <br>
 *    - tvm_prv_api.h <br>
 *    - TVM_pub_api.h <br>
 *    - tvm_prv_api_primitives.h <br>
 *    - tvm_prv_api_code.h <br>
 *    - TVM_sim_api_load_pub.h <br>
 *    - TVM_sim_api_config_pub.h <br>
 *    - tvm_sim_api_def_decl.c <br>
 *    - tvm_sim_api_load.cpp <br>
 *    - tvm_sim_api_config.cpp <br>
 */

public class SimulatorVmApiSourceGenerator extends SimulatorVmApiGenerator {

	/**
	 * Device ids passed to generateApiForDevice; the TreeSet keeps them sorted and records a
	 * repeated id once.
	 */
	private Set<String> mDevicesBuilt = new TreeSet<>();
	/**
	 * Native method names merged across devices; their sorted order fixes the order of the string
	 * tests in TVM_sim_api_mapping_native_function.
	 */
	private Set<String> mNativeMethods = new TreeSet<>();
	/**
	 * Primitive object labels merged across devices, read in sorted order to build the if/else
	 * chain of TVM_sim_api_mapping_primitive.
	 */
	private Set<String> mPrimitiveModules = new TreeSet<>();
	/**
	 * Cobra flag names kept as each build config gives them, not lowercased, and used by
	 * TVM_sim_api_mapping_cobra.
	 */
	private Set<String> mCobraFlags = new TreeSet<>();
	/**
	 * Parsed only in writeFinalFiles, to produce the default assignments in
	 * TVM_sim_api_set_cobra_defaults.
	 */
	private final File mTvmCobraFile;

	//! Constructor
	/**
	 * @param tvmCobraFile TVM cobra file location.  Check the cobra entries
	 */
	public SimulatorVmApiSourceGenerator( File tvmCobraFile ) {
		mTvmCobraFile = tvmCobraFile;
	}

	//! {@override}
	@Override
	public void generateApiForDevice( VmApiBuildConfig buildConfig, String outputFolder ) throws IOException {

		mDevicesBuilt.add( buildConfig.getDeviceId() );

		// Parse the output to collect required items
		Context context = buildConfig.getCompiler().getContext();

		// Adding to sets rather than replacing them means a label or method shared by two devices
		// is recorded once, and the final mapping tests it once.
		List<ClassProcessor> primitives = context.getPrimitiveObjects();
		for( ClassProcessor primitive: primitives ) {
			mPrimitiveModules.add( primitive.getLabel() );
		}

		for( String method: context.getNativeMethods() ) {
			mNativeMethods.add( method );
		}

		// Only the keys are merged here; the per-flag Boolean values are used when the
		// declarations file initializes each flag.
		Map<String, Boolean> cobraFlags = buildConfig.getCobraFlags();
		for( String cobraFlag: cobraFlags.keySet() ) {
			mCobraFlags.add( cobraFlag );
		}

		// Write the proto type file
		writeProtoFile( buildConfig, outputFolder );
	}

	//! {@override}
	@Override
	public void generateCommonFiles( final VmApiBuildConfig buildConfig, final String rootDevicesFolder,
			final String outputFolder ) throws IOException {

		// Each header gets the listed includes and a body from its IFileWriter callback; the
		// callbacks capture the final parameters, so every file here describes the one build
		// config passed in.
		writeHeader( outputFolder, "tvm_prv_api", new String[] { "TVM_pub.h", "tvm_prv.h" },
				new IFileWriter() {
			@Override
			public void write( PrintStream out ) throws FileNotFoundException  {
				writePrivateApiHeader( out, buildConfig );
			}
		} );

		writeHeader( outputFolder, "TVM_pub_api", new String[] { "GRM_pub_lib.h" },
				new IFileWriter() {
			@Override
			public void write( PrintStream out ) throws FileNotFoundException {
				writePublicApiHeader( out, buildConfig, rootDevicesFolder, outputFolder );
			}
		} );

		writeHeader( outputFolder, "tvm_prv_api_primitives", new String[] { "TVM_pub.h" },
				new IFileWriter() {
			@Override
			public void write( PrintStream out ) throws FileNotFoundException {
				writeApiPrimitives( out, buildConfig );
			}
		});

		// Only the includes are written for tvm_prv_api_code, because its callback writes nothing.
		writeHeader( outputFolder, "tvm_prv_api_code", new String[] { "GRM_pub.h", "TVM_pub.h", "tvm_prv_api.h" },
				 new IFileWriter() {
					@Override
					public void write( PrintStream out ) throws FileNotFoundException {}
				 });

		// These prototypes must match the definitions that writeFinalFiles emits into
		// tvm_sim_api_load.cpp.
		writeHeader( outputFolder, "TVM_sim_api_load_pub", new String[] { "TVM_pub.h", "TVM_pub_api.h"},
				new IFileWriter() {
			@Override
			public void write( PrintStream out ) throws FileNotFoundException {
				out.println( "boolean TVM_sim_api_def_enable( const char* configName );" );
				out.println( "void TVM_sim_api_set_cobra_defaults( void );" );
			}
		});

		// The std::string parameters are why "string" is included; the bodies of these functions
		// are emitted into tvm_sim_api_config.cpp.
		writeHeader( outputFolder, "TVM_sim_api_config_pub", new String[] { "TVM_pub.h", "TVM_pub_api.h", "string" },
				new IFileWriter() {
			@Override
			public void write( PrintStream out ) throws FileNotFoundException {
				out.println( "TVM_rcode TVM_function_not_found(TVM_wa *wa, int argc);" );
				out.println( "TVM_native_method TVM_sim_api_mapping_native_function( const std::string& nativeMethod );" );
				out.println( "bool TVM_sim_api_mapping_primitive( const std::string& primitiveModule, TVM_object_t** object, TVM_addr_t* classdef );" );
				out.println( "void TVM_sim_api_mapping_cobra( const std::string& cobraName, boolean cobraValue );" );
				out.println( "bool TVM_sim_api_class_address_lookup_mapping( const std::string& class_name, TVM_addr_t classdef );" );
			}
		});

		// Defines the globals that the private and public headers declare extern, plus the
		// primitive module array whose extern size tvm_prv_api_primitives.h states.
		writeSource( outputFolder, "tvm_sim_api_def_decl.c", new String[] { "TVM_pub_api.h", "tvm_prv_api_primitives.h" },
				new IFileWriter() {
			@Override
			public void write( PrintStream out ) throws FileNotFoundException {
				writeVariableDeclarationsFile( out, buildConfig );
			}
		});

	}

	//! {@override}
	@Override
	public void writeFinalFiles( final Set<String> cobraFlags, final ArrayList<String> symbolOrder,
			final String outputFolder ) throws IOException {

		// The load source needs the cobraFlags passed by the caller, while the config source also
		// reads the sets merged by generateApiForDevice.
		writeSource( outputFolder, "tvm_sim_api_load.cpp", new String[] {
				"TVM_sim_api_load_pub.h", "tvm_prv_api.h", "Sim_DeviceLoader.hpp" }, new IFileWriter() {
			@Override
			public void write( PrintStream out ) throws FileNotFoundException, CobraConfigReaderException {
				out.println("boolean TVM_sim_api_def_enable( const char* configName )");
				out.println("{");
				out.println("    return Sim::DeviceLoader::loadDevice( configName );");
				out.println("}");
				out.println("");

				CobraConfigReader reader = new CobraConfigReader();

				// A parse failure throws CobraConfigReaderException, which is why this callback
				// declares it.
				reader.parse( mTvmCobraFile );
				out.println("void TVM_sim_api_set_cobra_defaults( void )");
				out.println("{");

				for( CobraConfigReader.Value<?> value: reader.getValues() ) {
					// File entries are lowercased before the lookup, so a default is emitted only
					// when cobraFlags holds the lowercase form; e.g. an entry named FLAG_A becomes
					// "flag_a = <value>;" only if cobraFlags contains "flag_a".
					String cobraValue = value.getName().toLowerCase();
					if( cobraFlags.contains( cobraValue ) ) {
						out.println( "    " + cobraValue + " = " + value.getValueAsCValue() + ";" );
					}
				}
				out.println("}");
			}
		});

		writeSource( outputFolder, "tvm_sim_api_config.cpp", new String[] {
				"TVM_sim_api_config_pub.h", "tvm_prv_api.h", "tvm_prv_api_primitives.h", "GRM_pub_lib.h", "string", "Sim_DeviceLoader.hpp" },
				new IFileWriter() {
			@Override
			public void write( PrintStream out ) throws FileNotFoundException {
				out.println("TVM_native_method TVM_sim_api_mapping_native_function( const std::string& nativeMethod )");
				out.println("{");

				// Each name becomes an independent string test that returns the C function of the
				// same name, declared in tvm_prv_api.h; a name that matches no test falls through
				// to TVM_function_not_found.
				for( String nativeMethod: mNativeMethods ) {
					out.println("    if( \"" + nativeMethod + "\" == nativeMethod )" );
					out.println("    {");
					out.println("        return " + nativeMethod + ";" );
					out.println("    }");
				}
				out.println("    return TVM_function_not_found;");
				out.println("}");
				out.println("");

				out.println("bool TVM_sim_api_mapping_primitive( const std::string& primitiveModule, TVM_object_t** object, TVM_addr_t* classdef )");
				out.println("{");

				// The first module gets a bare "if" and each later one "else if", so at most one
				// branch runs.
				boolean first = true;
				for( String primitiveModule: mPrimitiveModules ) {
					if( !first ) {
						out.print("    else ");
					} else {
						out.print("    ");
						first = false;
					}

					out.println("if( \"" + primitiveModule + "\" == primitiveModule )" );
					out.println("    {");
					// The object pointer and class definition names follow
					// getModuleStructGlobalName and the TVM_cls_ macros from TVM_pub_api.h.
					out.println("        *object = (TVM_object_t*)&" + primitiveModule + "_Primitive_Def;");
					out.println("        *classdef = TVM_cls_" + primitiveModule + ";");
					out.println("    }");
				}

				// Unmatched names reach the trailing else and return false; any match fills object
				// and classdef and falls through to return true.
				out.println("else { return false; }");
				out.println("return true;");
				out.println("}");
				out.println("");

				out.println("bool TVM_sim_api_class_address_lookup_mapping( const std::string& class_name, TVM_addr_t classdef )");
				out.println("{");
				first = true;
				// TVM_cls_<label> is a macro from TVM_pub_api.h that expands to the lookup array
				// slot at the label's position in the build config's symbol order, so each branch
				// stores classdef into that slot whatever the label's position in symbolOrder.
				for( String label: symbolOrder ) {
					out.println("    if( \"TVM_cls_" + label + "\" == class_name )");
					out.println("    {");
					out.println("        TVM_cls_" + label + " = classdef;");
					out.println("        return true;");
					out.println("    }");
				}
				out.println("return false;");
				out.println("}");
				out.println("");


				out.println("void TVM_sim_api_mapping_cobra( const std::string& cobraName, boolean cobraValue )");
				out.println("{");


				first = true;
				// The test compares the flag name as given, but the assignment targets its
				// lowercase global from tvm_sim_api_def_decl.c; e.g. flag ABC_X is compared with
				// "ABC_X" and sets abc_x.
				for( String cobraFlag: mCobraFlags ) {
					if( !first ) {
						out.print("    else ");
					} else {
						out.print("    ");
						first = false;
					}

					out.println("if( \"" + cobraFlag + "\" == cobraName )" );
					out.println("    {");
					out.println("        " + cobraFlag.toLowerCase() + " = cobraValue;" );
					out.println("    }");
				}

				out.println("}");
			}
		});
	}

	/**
	 * For a label "Foo" this gives the struct type name Foo_Def.
	 */
	private String getCStructName( String label ) {
		return label + "_Def";
	}

	/**
	 * For a label "Foo" this gives Foo_Primitive_Def, the global instance of Foo_Def; the same
	 * name appears in the declarations, the module array and TVM_sim_api_mapping_primitive.
	 */
	private String getModuleStructGlobalName( String label ) {
		return label + "_Primitive_Def";
	}

	/**
	 * Keeps only ModuleProcessor entries, in their input order. The extern array length and the
	 * defined array length both come from this filter applied to the same primitive list, so the
	 * two agree.
	 */
	private List<ClassProcessor> getPrimitiveModuleList( List<ClassProcessor> modules ) {
		ArrayList<ClassProcessor> primitiveModules = new ArrayList<ClassProcessor>();
		for( ClassProcessor primitive : modules ) {
			if( primitive instanceof ModuleProcessor ) {
				primitiveModules.add( primitive );
			}
		}
		return primitiveModules;
	}

	/**
	 * Writes a struct type and an extern instance for every primitive object, then the module info
	 * type and an extern array whose length counts only module primitives.
	 */
	private void writeApiPrimitives( PrintStream out, VmApiBuildConfig buildConfig ) {
		Context context = buildConfig.getCompiler().getContext();
		
		// The emitted compile-time check makes the C build fail if TVM_object_t differs from the
		// stated size.
		out.println( "compiler_assert( sizeof( TVM_object_t ) == 48 );" );
		out.println();

		List<ClassProcessor> primitives = context.getPrimitiveObjects();
		for ( ClassProcessor primitive : primitives ) {
			writePrimitiveApiStructTypes( out, primitive );
		}
		
		out.println("typedef struct");
		out.println("    {");
		out.println("    TVM_static_id symbol;");
		out.println("    const uint8* def;");
		out.println("    } tvm_primitive_module_info_t;");
		out.println();
		out.println("extern const tvm_primitive_module_info_t tvm_primitive_module_array["
				+ getPrimitiveModuleList( primitives ).size() + "];");

	}
	
	/**
	 * Emits one enumerator per assembler symbol, carrying its assigned number. By C enum rules
	 * TVM_SYMBOL_MAX is one more than the value of the last entry listed, so it bounds all ids
	 * only when the entries come in ascending order.
	 */
	private void writeApiSymbolsHeader( PrintStream output, VmApiBuildConfig buildConfig ) {
		output.println( "enum" );
		output.println( "    {" );
		for( Map.Entry<String, Integer> e: buildConfig.getCompiler().getAssembler().getSymbols().getEntries() ) {
			String symbol = makeCSafeString( e.getKey() );
			output.println( "    TVM_symbol_" + symbol + " = " + e.getValue() + ',' );
		}
		output.println( "    TVM_SYMBOL_MAX" );
		output.println( "    };" );
	}

	/**
	 * The %-25s format pads each type name so the member names line up. The struct reserves room
	 * for 255 fields after the fixed header members.
	 */
	private void writePrimitiveApiStructTypes( PrintStream ps, ClassProcessor primitive ) {

		String label = primitive.getLabel();

		//------------------------------------------------------------
		// TVM
		//------------------------------------------------------------

		ps.println( "typedef struct" );
		ps.println( "    {" );
		ps.format( "    %-25s header;\n", "TVM_mem_hdr_t" );
		ps.format( "    %-25s parent;\n", "TVM_static_id" );
		ps.format( "    %-25s statics;\n", "TVM_static_id" );
		ps.format( "    %-25s module_id;\n", "TVM_static_id" );
		ps.format( "    %-25s field_count;\n", "uint8" );
		ps.format( "    %-25s init_state;\n", "TVM_obj_init_flags" );
		ps.format( "    %-25s classdef;\n", "TVM_addr_t" );
		ps.format( "    %-25s super_classdef;\n", "TVM_addr_t" );
		ps.format( "    %-25s permissions;\n", "TVM_object_permissions" );
		ps.format( "    %-25s fields[255];\n", "TVM_field_t" );
		ps.println( "    } " + getCStructName( label ) + ";" );

		//------------------------------------------------------------
		// Object
		//------------------------------------------------------------

		ps.println();
		ps.println( "extern " + getCStructName( label ) + " " + getModuleStructGlobalName( label ) + ";" );
		ps.println();
	}
	
	/**
	 * Declares the globals defined in tvm_sim_api_def_decl.c, one lowercase boolean and one guard
	 * macro per Cobra flag, and a prototype for each native method.
	 */
	private void writePrivateApiHeader( PrintStream out, VmApiBuildConfig buildConfig ) {
		
		out.println( "extern uint8* tvm_api_code;" );
		out.println( "extern uint8* tvm_api_data;" );
		out.println( "extern uint8* tvm_line_num_tbl;" );
		out.println( "extern uint tvm_api_code_size;" );
		out.println( "extern uint tvm_api_data_size;" );
		out.println( "extern uint tvm_line_num_tbl_size;" );
		out.println( "extern TVM_native_method* tvm_native_methods;" );
		out.println( "extern uint32 tvm_native_methods_count;" );
		
		for( String cobraFlag: buildConfig.getCobraFlags().keySet() ) {
			out.println( "extern boolean " + cobraFlag.toLowerCase() + ";" );
		}

		out.println( );

		for( String cobraFlag: buildConfig.getCobraFlags().keySet() ) {
			// The macro name drops the first four characters of the flag and uppercases the rest,
			// so a flag shorter than four characters makes substring throw; e.g. XYZ_power gives
			// tvm_IF_POWER.
			String macroName = "tvm_IF_" + cobraFlag.substring( 4, cobraFlag.length() ).toUpperCase();
			// When the flag is a defined, nonzero preprocessor symbol, the macro runs _code only
			// if the runtime boolean is set and _version is at most the current API version;
			// otherwise the macro expands to nothing and _code is dropped.
			out.println( "#if ( ( defined " + cobraFlag + " ) && " + cobraFlag + " )" );
			out.println( "    #define " + macroName + "(_version, _code) if( " + cobraFlag.toLowerCase()
					+ " && ( _version <= tvm_CIQ_VERSION( TVM_API_VERSION_MAJOR, TVM_API_VERSION_MINOR, TVM_API_VERSION_MICRO ) ) ) { _code }" );
			out.println( "#else" );
			out.println( "    #define " + macroName + "(_version, _code)" );
			out.println( "#endif" );
			out.println();
		}

		for( String method: buildConfig.getCompiler().getContext().getNativeMethods() ) {
			out.println( "TVM_rcode " + method + "(TVM_wa *wa, int argc);" );
		}	
	}

	private void writePublicApiHeader( PrintStream out, VmApiBuildConfig buildConfig, String rootDevicesFolder,
			String outputFolder ) {

		out.println( "typedef uint32 TVM_sim_pub_api_class_address_t;" );
		out.println();
		out.println( "extern TVM_sim_pub_api_class_address_t* TVM_sim_pub_api_class_address_lookup;" );
		out.println();

		// Both folders get a trailing separator, and each backslash is then doubled so the path
		// survives as a C string literal; e.g. C:\dev becomes C:\dev\ and is written as
		// "C:\\dev\\".
		String deviceBinLocation = outputFolder;
		if( !deviceBinLocation.endsWith( File.separator ) ) {
			deviceBinLocation += File.separator;
		}

		String deviceRootLocation = rootDevicesFolder;
		if( !deviceRootLocation.endsWith( File.separator ) ) {
			deviceRootLocation += File.separator;
		}

		out.println( "#define TVM_SIM_DEVICE_FOLDER_ROOT \"" + deviceRootLocation.replaceAll("\\\\", "\\\\\\\\") + "\"" );
		out.println( "#define TVM_SIM_DEVICE_BIN_FOLDER \"" + deviceBinLocation.replaceAll("\\\\", "\\\\\\\\") + "\"" );
		out.println();

		Queue<ClassProcessor> queue = new LinkedList<ClassProcessor>();
		queue.add( buildConfig.getCompiler().getGlobals() );

		int count = 0;
		// The label at position n in the symbol order maps to slot n of the lookup array, which
		// the config source fills by class name.
		for( String label: buildConfig.getSymbolOrder() ) {
			out.println( "#define TVM_cls_" + label + " TVM_sim_pub_api_class_address_lookup[" + count + "]" );
			count++;
		}

		out.println();

		writeApiSymbolsHeader( out, buildConfig );

		out.println();

		out.println( "extern uint8 TVM_API_VERSION_MAJOR;" );
		out.println( "extern uint8 TVM_API_VERSION_MINOR;" );
		out.println( "extern uint8 TVM_API_VERSION_MICRO;" );
		out.println();
		out.println( "extern uint32 API_REFERENCE_TABLE_SIZE;" );
	}
	
	/**
	 * Defines every global that the headers declare extern, leaving the pointers NULL and the
	 * sizes and versions uninitialized.
	 */
	private void writeVariableDeclarationsFile( PrintStream out, VmApiBuildConfig buildConfig ) {

		out.println( "TVM_sim_pub_api_class_address_t* TVM_sim_pub_api_class_address_lookup = NULL;" );
		out.println( "uint8 TVM_API_VERSION_MAJOR;" );
		out.println( "uint8 TVM_API_VERSION_MINOR;" );
		out.println( "uint8 TVM_API_VERSION_MICRO;" );
		out.println( "uint32 API_REFERENCE_TABLE_SIZE;" );
		
		Compiler compiler = buildConfig.getCompiler();
		Context context = compiler.getContext();
 		for ( ClassProcessor primitive : context.getPrimitiveObjects() ) {
 			
			String label = primitive.getLabel();
			out.println( getCStructName( label ) + " " + getModuleStructGlobalName( label ) + ";" );
		}

		out.println();

		List<ClassProcessor> sortedList = getPrimitiveModuleList( context.getPrimitiveObjects() );
		final SymbolTable symbols = compiler.getAssembler().getSymbols();
		// Module primitives are sorted by assembler symbol id, and the comparison relies on each
		// label having an entry; e.g. module A with id 12 and module B with id 5 yield rows {5,
		// &B_Primitive_Def} then {12, &A_Primitive_Def}.
		Collections.sort( sortedList, new Comparator<ClassProcessor>() {
			@Override
			public int compare( ClassProcessor cp1, ClassProcessor cp2 ) {
				Integer v1 = symbols.getEntry( cp1.getLabel() );
				Integer v2 = symbols.getEntry( cp2.getLabel() );
				return v1.compareTo( v2 );
			}
		});

		out.println( "const tvm_primitive_module_info_t tvm_primitive_module_array[" + sortedList.size() + "] =" );
		out.println( "    {" );
        for ( ClassProcessor primitive : sortedList ) {
			out.println( "        { " + symbols.getEntry( primitive.getLabel() )
					+ ", (const uint8 *)&" + getModuleStructGlobalName( primitive.getLabel()) + " },");
		}
        out.println( "    };" );

		out.println( "uint8* tvm_api_code = NULL;" );
		out.println( "uint8* tvm_api_data = NULL;" );
		out.println( "uint8* tvm_line_num_tbl = NULL;" );
		out.println( "uint tvm_api_code_size;" );
		out.println( "uint tvm_api_data_size;" );
		out.println( "uint tvm_line_num_tbl_size;" );
		out.println( "TVM_native_method* tvm_native_methods;" );
		out.println( "uint32 tvm_native_methods_count;" );

		// Build the flags for the Cobra header
		Map<String, Boolean> cobraValues = buildConfig.getCobraFlags();
		// Each flag's lowercase global starts from the build config's Boolean, written as TRUE or
		// FALSE; e.g. flag ABC_X set to true gives "boolean abc_x = TRUE;".
		for( String cobraFlag: cobraValues.keySet() ) {
			out.println( "boolean " + cobraFlag.toLowerCase() + " = " 
					+ ( cobraValues.get( cobraFlag ) ? "TRUE" : "FALSE" ) + ";" );
		}

	}
}
