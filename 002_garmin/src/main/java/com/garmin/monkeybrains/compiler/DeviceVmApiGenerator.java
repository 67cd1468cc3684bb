/*
 * Turns the compiled VM API into C source for the device build, written as four outputs through
 * writeHeader, each filled by a callback. One holds the assembler's data, code and line-number
 * bytes plus the native method table. A private header declares those arrays, the cobra macros and
 * native method prototypes. A public header defines the version, class addresses, the symbol enum
 * and the reference table size. The primitives output holds one const struct per primitive object
 * and a module lookup table. All outputs read the same compiler, assembler and context from the
 * build config, and the primitives output refers to TVM_symbol_ and TVM_cls_ names that only the
 * public header defines.
 */
package com.garmin.monkeybrains.compiler;

import com.garmin.monkeybrains.asm.Assembler;
import com.garmin.monkeybrains.asm.Fielddef;
import com.garmin.monkeybrains.asm.values.ClassdefValue;
import com.garmin.monkeybrains.asm.values.FloatValue;
import com.garmin.monkeybrains.asm.values.IntValue;
import com.garmin.monkeybrains.asm.values.MethodValue;
import com.garmin.monkeybrains.asm.values.ModuledefValue;
import com.garmin.monkeybrains.asm.values.NativeMethodValue;
import com.garmin.monkeybrains.asm.values.Value;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

public class DeviceVmApiGenerator extends VmApiGenerator
{
    /**
     * Each writeHeader call passes an output base name, the headers to include and an anonymous
     * IFileWriter whose write method supplies the content; the build config is captured as a final
     * local so the callbacks can use it.
     */
    public void generateApi(final VmApiBuildConfig buildConfig, String outputFolder)
        throws IOException
    {
        writeHeader(outputFolder, "tvm_prv_api_code", new String[] { "GRM_pub.h", "TVM_pub.h", "tvm_prv_api.h" },
            new IFileWriter()
            {
                @Override
                public void write(PrintStream out) throws IOException
                {
                    // The byte arrays come before the native method table in the same output,
                    // matching the order of the extern declarations in tvm_prv_api.
                    writeApiCode(out, buildConfig);
                    writeApiNativeMethods(out, buildConfig);
                }
            });

        writeHeader(outputFolder, "tvm_prv_api", new String[] { "GRM_pub.h" },
            new IFileWriter()
            {
                @Override
                public void write(PrintStream out) throws FileNotFoundException
                {
                    writePrivateApiHeader(out, buildConfig);
                }
            });

        writeHeader(outputFolder, "TVM_pub_api", new String[] { "GRM_pub.h" },
            new IFileWriter()
            {
                @Override
                public void write(PrintStream out) throws FileNotFoundException
                {
                    // writeClassAddresses also emits the version macros and, at its end, the
                    // TVM_symbol_ enum, so this header carries every name the primitive structs
                    // refer to.
                    writeClassAddresses(out, buildConfig);
                    writeApiLinkTableCount(out, buildConfig);
                }
            });

        writeHeader(outputFolder, "tvm_prv_api_primitives", new String[] { "GRM_pub.h" },
            new IFileWriter()
            {
                @Override
                public void write(PrintStream out) throws FileNotFoundException
                {
                    writeApiPrimitives(out, buildConfig);
                }
            });
    }

    /**
     * The same name is used both to define a primitive's struct and to take its address in the
     * module table, so the two stay linked; for example label Foo gives Foo_Primitive_Def.
     */
    private String getCStructName(String label)
    {
        return label + "_Primitive_Def";
    }

    /**
     * Each array is written with a matching _size constant, which is what the extern declarations
     * in the private header expect.
     */
    private void writeApiCode(PrintStream out, VmApiBuildConfig buildConfig) throws IOException
    {
        Assembler assembler = buildConfig.getCompiler().getAssembler();

        // Write the data binary
        writeCCode(out, "tvm_api_data", assembler.getDataBinary());
        
        // Write the code binary
        writeCCode(out, "tvm_api_code", assembler.getCodeBinary());

        // Write the line number table
        writeCCode(out, "tvm_line_num_tbl", assembler.getLineNumberBinary());
    }

    private void writeApiLinkTableCount(PrintStream out, VmApiBuildConfig buildConfig)
    {
        out.println("#define API_REFERENCE_TABLE_SIZE " + buildConfig.getCompiler().getReferenceCount());
    }

    /**
     * The array is declared one entry larger than the number of native methods because a NULL
     * entry closes it; with 3 methods it has size 4 and NULL last. The extern in
     * writePrivateApiHeader uses the same size.
     */
    private void writeApiNativeMethods(PrintStream ps, VmApiBuildConfig buildConfig)
    {
        Context context = buildConfig.getCompiler().getContext();

        // Write tvm native methods
        ps.println( "const TVM_native_method tvm_native_methods[" +
                    (context.getNativeMethods().size() + 1) + "] = {" );
        for(String method : context.getNativeMethods())
        {
            ps.println( "    " + method + "," );
        }

        ps.println( "    NULL" );
        ps.println( "    };" );
        ps.println();
        ps.println( "const uint32 tvm_native_methods_count = cnt_of_array( tvm_native_methods );" );
    }
    
    /**
     * Runs in two passes over the primitive objects: first a struct for every primitive, classes
     * and modules alike, then a table holding only the ModuleProcessor entries, each pointing at
     * its struct.
     */
    private void writeApiPrimitives(PrintStream ps, VmApiBuildConfig buildConfig)
    {
        Context context = buildConfig.getCompiler().getContext();

        Assembler assembler = buildConfig.getCompiler().getAssembler();

        // Write C code for each primitive object
        for(ClassProcessor primitive : context.getPrimitiveObjects())
        {
            writePrimitiveApiCode(ps, buildConfig, primitive);
        }

        // Sort the primitive modules by symbol id
        ArrayList<ClassProcessor> sortedList = new ArrayList<ClassProcessor>();
        for(ClassProcessor primitive : context.getPrimitiveObjects())
        {
            if(primitive instanceof ModuleProcessor)
            {
                sortedList.add(primitive);
            }
        }
        // Symbol ids are compared as Integer objects with compareTo, giving ascending order;
        // modules with ids 12 and 5 come out as 5 then 12.
        Collections.sort(sortedList, new Comparator<ClassProcessor>()
        {
            @Override
            public int compare(ClassProcessor cp1, ClassProcessor cp2)
            {
                Integer v1 = assembler.getSymbols().getEntry(cp1.getLabel());
                Integer v2 = assembler.getSymbols().getEntry(cp2.getLabel());
                return v1.compareTo(v2);
            }
        });

        // Write a table of all the primitive modules, sorted by symbol id
        ps.println("const struct");
        ps.println("    {");
        ps.println("    TVM_static_id symbol;");
        ps.println("    const uint8* def;");
        ps.println("    } tvm_primitive_module_array[" + sortedList.size() + "] =");
        ps.println("        {");
        // Each row pairs the module's symbol id with its struct's address cast to a byte pointer.
        for(ClassProcessor primitive : sortedList)
        {
            ps.println("            { " + assembler.getSymbols().getEntry(primitive.getLabel()) +
                      ", (const uint8 *)&" + getCStructName(primitive.getLabel()) + " },");
        }
        ps.println("        };");
        ps.println();
    }

    /**
     * After the version macros, walks the class tree breadth first from the globals root, so all
     * children of the root are written before any grandchild. Each class with a parent gets a
     * TVM_cls_ define set to its assembled label address. The symbol enum follows.
     */
    private void writeClassAddresses(PrintStream ps, VmApiBuildConfig buildConfig)
    {
        Assembler assembler = buildConfig.getCompiler().getAssembler();

        ps.println("#define TVM_API_VERSION_MAJOR " + buildConfig.getVersion().getMajor());
        ps.println("#define TVM_API_VERSION_MINOR " + buildConfig.getVersion().getMinor());
        ps.println("#define TVM_API_VERSION_MICRO " + buildConfig.getVersion().getMicro());
        
        Queue<ClassProcessor> queue = new LinkedList<ClassProcessor>();
        queue.add(buildConfig.getCompiler().getGlobals());
        while(queue.size() > 0)
        {
            ClassProcessor cp = queue.remove();
            // A processor with no parent, such as the globals root, gets no define but its
            // children are still queued.
            if(cp.getParent() != null)
            {
                String label = Compiler.createLabel(cp.getParent(), cp.getSymbol());
                int value = assembler.getLabelAddress(label);
                ps.print("#define TVM_cls_");
                ps.println(label + " " + value);
            }
            // Children are appended to the queue rather than visited at once, which is what makes
            // the walk breadth first.
            for(Enumeration<ClassProcessor> enumeration = cp.getChildren(); enumeration.hasMoreElements();)
            {
                ClassProcessor c = enumeration.nextElement();
                queue.add(c);
            }
        }
        writeApiSymbolsHeader(ps, buildConfig);
    }
    
    /**
     * Writes every assembler symbol as an enum entry holding its id. TVM_SYMBOL_MAX has no value
     * of its own, so by C rules it is one more than the entry before it; if the last entry is 40
     * it becomes 41.
     */
    private void writeApiSymbolsHeader(PrintStream output, VmApiBuildConfig buildConfig)
    {
        output.println("enum");
        output.println("    {");
        
        for(Map.Entry<String, Integer> e : buildConfig.getCompiler().getAssembler().getSymbols().getEntries())
        {
            String symbol = makeCSafeString(e.getKey());
            output.println("    TVM_symbol_" + symbol + " = " + e.getValue() + ',');
        }
        output.println("    TVM_SYMBOL_MAX");
        output.println("    };");
    }

    /**
     * Writes the bytes as a C array with a matching size constant.
     */
    private void writeCCode(PrintStream ps, String variableName, byte[] data)
    {
        ps.print("const uint8 " + variableName + "[] = {");
        for(byte b : data)
        {
            // Masking turns a signed Java byte into 0..255, so -1 prints as 0xff rather than a
            // negative number; values under 16 print with one digit, 10 as 0xa.
            int i = b & 255;
            ps.print("0x" + Integer.toHexString(i) + ", ");
        }
        // The closing 0 follows the last comma so the initializer is valid even for empty data,
        // but it is not counted: the size constant uses data.length.
        ps.println("0 };");
        ps.println("const uint " + variableName + "_size = " + data.length + ";");
    }

    /**
     * Gathers the primitive's members into a table keyed by symbol id, then writes a C struct type
     * and one instance of it: an object header, descriptive fields and a fields array sorted by
     * symbol id. Every check in the gathering phase reports through context.error and returns
     * before anything is printed, so a rejected primitive writes no struct at all.
     */
    private void writePrimitiveApiCode(PrintStream ps, VmApiBuildConfig buildConfig,
                                      ClassProcessor primitive)
    {
        String OBJECT_LABEL = "Toybox_Lang_Object";

        // Collect the members of the object
        Hashtable<Integer, Fielddef> fields = new Hashtable<Integer, Fielddef>();

        Context context = buildConfig.getCompiler().getContext();

        Assembler assembler = buildConfig.getCompiler().getAssembler();

        ClassProcessor globals = buildConfig.getCompiler().getGlobals();

        String label = primitive.getLabel();

        // Get all the inherited fields
        if(null != primitive.getExtendsLabel())
        {
            ClassProcessor extendedClass = globals.findChild(primitive.getExtendsLabel());
            if(null == extendedClass)
            {
                context.error("Primitive object " + label + " does not extend a class.");
                return;
            }
            if(!extendedClass.getLabel().equals(OBJECT_LABEL))
            {
                context.error("Primitive object " + label + " extends something other than Object.");
                return;
            }
            for(Fielddef field : extendedClass.getClassdef().getFields())
            {
                if(field.getValue().getType() != Value.Type.METHOD)
                {
                    context.error("Extended class for primitive object " + label +
                                  " contains something besides a method.");
                    return;
                }
                // Hashtable keys cannot be null, so every field symbol needs an id in the symbol
                // table. A later put with the same id replaces the earlier one, so the primitive's
                // own member overrides an inherited method with the same symbol.
                fields.put(assembler.getSymbols().getEntry(field.getSymbol()), field);
            }
        }

        // Get the object's own methods, classdefs and flagged fields
        for(Fielddef field : primitive.getClassdef().getFields())
        {
            if(field.getValue() instanceof MethodValue)
            {
                fields.put(assembler.getSymbols().getEntry(field.getSymbol()), field);
            }
            else if(field.getValue() instanceof ClassdefValue)
            {
                fields.put(assembler.getSymbols().getEntry(field.getSymbol()), field);
            }
            else if((field.getFlags() & 1) != 0)
            {
                fields.put(assembler.getSymbols().getEntry(field.getSymbol()), field);
            }
            else
            {
                context.error("Primitive object has a field other than a method or its parent's classdef.");
                return;
            }
        }

        // Write the structure
        ps.println("const struct");
        ps.println("    {");

        // The %-25s pads each type name to 25 characters so the member names line up in the
        // generated source.
        ps.format("    %-25s header;\n", "TVM_mem_hdr_t");
        ps.format("    %-25s parent;\n", "TVM_static_id");
        ps.format("    %-25s statics;\n", "TVM_static_id");
        ps.format("    %-25s module_id;\n", "TVM_static_id");
        ps.format("    %-25s field_count;\n", "uint8");
        ps.format("    %-25s init_state;\n", "TVM_obj_init_flags");
        ps.format("    %-25s classdef;\n", "TVM_addr_t");
        ps.format("    %-25s super_classdef;\n", "TVM_addr_t");
        ps.format("    %-25s permissions;\n", "TVM_object_permissions");
        // The fields array is sized to the number of distinct symbol ids collected above.
        ps.format("    %-25s fields[%d];\n", "TVM_field_t", fields.size());

        // Write the struct instance
        ps.println("    } " + getCStructName(label) + " =");
        ps.println("    {");
        // Five values fill the TVM_mem_hdr_t header, marking an object type with no cleanup.
        ps.println("        {");
        ps.println("        TVM_TYPE_OBJECT,");
        ps.println("        TVM_CLEANUP_NONE,");
        ps.println("        0,");
        ps.println("        0,");
        ps.println("        0");
        ps.println("        },");
        // The parent's label is used as written, not through makeCSafeString, so it has to match
        // an enum entry name as it stands.
        ps.println("        TVM_symbol_" + primitive.getParent().getLabel() + ",");
        ps.println("        0,");
        ps.println("        0,");
        ps.println("        " + fields.size() + ",");
        ps.println("        TVM_OBJ_INITIALIZED,");
        // Refers to the TVM_cls_ address macro written in the TVM_pub_api output.
        ps.println("        TVM_cls_" + label + ",");
        ps.println("        0,");
        ps.println("        0,");
        ps.println("        {");

        // Sort the methods based on their symbol ids
        List<Integer> keys = new ArrayList<Integer>(fields.keySet());
        Collections.sort(keys);

        // Write the members
        for(Integer key : keys)
        {
            Fielddef field = fields.get(key);
            int fieldValue = 0;
            String tvmType = field.getValue().getType().getTvmType();

            // The value's string form minus its first two characters is read as hexadecimal, so a
            // string 0x1f gives 31.
            if(field.getValue() instanceof NativeMethodValue)
            {
                fieldValue =
                    Integer.parseInt(((NativeMethodValue) (NativeMethodValue) field.getValue())
                        .toString().substring(2), 16);
            }
            else if ( field.getValue() instanceof MethodValue ||
                      field.getValue() instanceof ClassdefValue )
            {
                // Methods and class definitions are stored as the address the assembler gave the
                // label named by the value's string.
                fieldValue = assembler.getLabelAddress(field.getValue().toString());
            }
            else if(field.getValue() instanceof ModuledefValue)
            {
                // A module that is itself a primitive module is stored by symbol id with type
                // TVM_TYPE_PRIMITIVE_MODULE; any other module falls back to its label address.
                ModuledefValue moduleValue = (ModuledefValue) field.getValue();

                boolean found = false;
                for(ClassProcessor classProcessor : context.getPrimitiveObjects())
                {
                    if(classProcessor instanceof ModuleProcessor &&
                       moduleValue.getSymbol().equals(classProcessor.getLabel()))
                    {
                        found = true;
                        tvmType = "TVM_TYPE_PRIMITIVE_MODULE";
                        fieldValue =
                            buildConfig.getCompiler().getAssembler().getSymbols()
                                .getEntry(moduleValue.getSymbol());
                    }
                }
                if(!found)
                {
                    fieldValue = assembler.getLabelAddress(field.getValue().toString());
                }
            }
            else if(field.getValue() instanceof IntValue || field.getValue() instanceof FloatValue)
            {
                // Integer and float constants store the value's own getValue result instead of an
                // address.
                fieldValue = field.getValue().getValue();
            }
            else
            {
                context.error("Unable to get address of a primitive object's method.");
                return;
            }
            // Each row holds the symbol, flags, type and value in uppercase hex; a negative value
            // prints in two's complement, so -1 becomes FFFFFFFF.
            ps.println("            { TVM_symbol_" + makeCSafeString(field.getSymbol()) + ", " +
                       field.getFlags() + ", " + tvmType + ", " + "{ 0x" +
                       Integer.toHexString(fieldValue).toUpperCase() + " } },");
        }

        ps.println("        }");
        ps.println("    };");
        ps.println("");
    }

    /**
     * Declares what tvm_prv_api_code defines; the native method array size must stay equal to the
     * one used in writeApiNativeMethods.
     */
    private void writePrivateApiHeader(PrintStream out, VmApiBuildConfig buildConfig)
    {
        Compiler compiler = buildConfig.getCompiler();

        // Declare the generated API data, code, line number table and native method table
        out.println("extern const uint8 tvm_api_code[], tvm_api_data[], tvm_line_num_tbl[];");
        out.println("extern const uint tvm_api_code_size, tvm_api_data_size, tvm_line_num_tbl_size;");
        out.println("extern const uint32 tvm_native_methods_count;");
        out.println("extern const TVM_native_method tvm_native_methods[" + (compiler.getContext().getNativeMethods().size() + 1) +
                    "];");
        out.println();

        // Write the "cobra" macros
        for(String cobraFlag : buildConfig.getCobraFlags().keySet())
        {
            // The macro name drops the first four characters of the flag and uppercases the rest,
            // so every flag key needs at least four characters or substring throws.
            String macroName = "tvm_IF_" + (cobraFlag.substring(4, cobraFlag.length()).toUpperCase());
            // The macro expands to its _code argument only when the flag is defined and nonzero,
            // and to nothing otherwise; _version is not used in either form.
            out.println("#if ( ( defined " + cobraFlag + " ) && " + cobraFlag + " )");
            out.println("    #define " + macroName + "(_version, _code) { _code }");
            out.println("#else");
            out.println("    #define " + macroName + "(_version, _code)");
            out.println("#endif");
            out.println();
        }

        // Write native method declarations
        for(String method : compiler.getContext().getNativeMethods())
        {
            // Every native method gets the same prototype, taking the work area and an argument
            // count.
            out.println("TVM_rcode " + method + "(TVM_wa *wa, int argc);");
        }
    }
}
