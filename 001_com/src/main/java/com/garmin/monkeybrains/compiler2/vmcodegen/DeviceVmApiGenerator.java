/*
 * Generates the C sources and headers that embed a compiled VM API image in device firmware.
 * generateApi writes four files through the inherited writeHeader, passing each an anonymous
 * writer that fills in the body. Everything written comes from one VmApiBuildConfig: the assembler
 * supplies the binaries, label addresses and symbol ids, the namespace supplies the native methods
 * and primitive objects, and the context collects errors. Primitive object structs refer to
 * TVM_symbol_ and TVM_cls_ names, which the public header's enum and defines give values.
 * Validation problems are recorded on the context instead of thrown.
 */
package com.garmin.monkeybrains.compiler2.vmcodegen;

import com.garmin.monkeybrains.asm.Assembler;
import com.garmin.monkeybrains.asm.SymbolTable;
import com.garmin.monkeybrains.asm.values.Value;
import com.garmin.monkeybrains.compiler2.Compiler2;
import com.garmin.monkeybrains.compiler2.CompilerContext;
import com.garmin.monkeybrains.compiler2.codegen.Utils;
import com.garmin.monkeybrains.compiler2.ir.Function;
import com.garmin.monkeybrains.compiler2.ir.namespace.Classdef;
import com.garmin.monkeybrains.compiler2.ir.namespace.Functiondef;
import com.garmin.monkeybrains.compiler2.ir.namespace.Moduledef;
import com.garmin.monkeybrains.compiler2.ir.namespace.Namespace;
import com.garmin.monkeybrains.compiler2.ir.namespace.NamespaceId;
import com.garmin.monkeybrains.compiler2.ir.namespace.Valuedef;
import com.garmin.monkeybrains.compiler2.ir.namespace.Variabledef;
import com.garmin.monkeybrains.compiler2.ir.types.Type;
import com.garmin.monkeybrains.compiler2.ir.values.NumberValue;
import com.garmin.monkeybrains.compiler2.ir.values.PrimitiveValue;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.TreeMap;

/**
 * Builds on VmApiGenerator, whose writeHeader and makeCSafeString are used here but not defined in
 * this class.
 */
public class DeviceVmApiGenerator extends VmApiGenerator
    {
    /**
     * Generate the API functions and files
     */
    public void generateApi(final VmApiBuildConfig buildConfig, final String outputFolder) throws IOException
        {
        // The code file includes tvm_prv_api.h, whose extern declarations are written by the
        // second writer below. So the array names and sizes emitted here must stay in step with
        // writePrivateApiHeader.
        writeHeader(outputFolder, "tvm_prv_api_code", new String[] { "GRM_pub.h", "TVM_pub.h", "tvm_prv_api.h" }, new IFileWriter()
            {
            public void write(final PrintStream out) throws IOException
                {
                writeApiCode(out, buildConfig);
                writeApiNativeMethods(out, buildConfig);
                }
            });

        writeHeader(outputFolder, "tvm_prv_api", new String[] { "GRM_pub.h" }, new IFileWriter()
            {
            public void write(PrintStream out) throws FileNotFoundException
                {
                writePrivateApiHeader(out, buildConfig);
                }
            });

        // The public header carries the version macros, a TVM_cls_ define for each module under
        // the toybox tree, the TVM_symbol_ enum and the reference table size.
        writeHeader(outputFolder, "TVM_pub_api", new String[] { "GRM_pub.h" }, new IFileWriter()
            {
            public void write(PrintStream out) throws FileNotFoundException
                {
                writeClassAddresses(out, buildConfig);
                writeApiLinkTableCount(out, buildConfig);
                }
            });

        // Primitive structs and the module table go in their own file, written after the other
        // three, though each call only reads the build config.
        writeHeader(outputFolder, "tvm_prv_api_primitives", new String[] { "GRM_pub.h" }, new IFileWriter()
            {
            public void write(PrintStream out) throws FileNotFoundException
                {
                writeApiPrimitives(out, buildConfig);
                }
            });
        }

    /**
     * Get the name of the c structure for this primitive
     */
    private String getCStructName(final String label)
        {
        // The same derived name both defines a primitive's struct and references it from
        // tvm_primitive_module_array, so the two always agree. A label "Foo" becomes
        // "Foo_Primitive_Def".
        return label + "_Primitive_Def";
        }

    /**
     * Write the core VM API code including the line table in C format
     */
    private void writeApiCode(final PrintStream out, final VmApiBuildConfig buildConfig) throws IOException
        {
        // Each of the three blocks becomes a byte array plus a matching _size constant through
        // writeCCode.
        final Assembler assembler = buildConfig.getAssembler();
        
        // data block
        writeCCode(out, "tvm_api_data", assembler.getDataBinary());
            
        // code block
        writeCCode(out, "tvm_api_code", assembler.getCodeBinary());
        
        // line table
        writeCCode(out, "tvm_line_num_tbl", assembler.getLineNumberBinary());
        }

    /**
     * Write the size of the API reference table.
     */
    private void writeApiLinkTableCount(final PrintStream out, final VmApiBuildConfig buildConfig)
        {
        // The reference table size is always written as zero in this generator.
        out.println("#define API_REFERENCE_TABLE_SIZE 0");
        }

    /**
     * Write the VM API native method function table
     */
    private void writeApiNativeMethods(final PrintStream ps, final VmApiBuildConfig buildConfig)
        {
        // find methods
        final List<NamespaceId> nativeMethods = buildConfig.getNamespace().getNativeMethods();
        
        // write function pointers
        ps.println("const TVM_native_method tvm_native_methods[] = {");
        // The position of each entry in the namespace's native method list becomes its index in
        // this pointer table. The table ends with a NULL sentinel after the last method.
        for(final NamespaceId method : nativeMethods)
            {
            ps.println("    " + method.getLabel(true) + ",");
            }
        ps.println("    NULL");
        ps.println("    };");
        ps.println();
        ps.println("const uint32 tvm_native_methods_count = cnt_of_array( tvm_native_methods );");
        
        // write arg counts
        ps.println();
        ps.println("const uint8 tvm_native_method_arg_counts[] = {");
        // Arg counts are written in the same order as the pointer table, so index i in both arrays
        // describes the same method. This array has no sentinel, so it holds exactly
        // nativeMethods.size() entries, matching the extern bound in the private header.
        for(final NamespaceId method : nativeMethods)
            {
            // arg count includes return value plus all args (not just extra ones)
            final Functiondef function = (Functiondef)buildConfig.getNamespace().find(method);
            // The count includes the return slot: a method declared with two arguments is written
            // as 3.
            ps.println("    " + (function.getArguments().size() + 1) + ",");
            }
        ps.println("    };");
        ps.println();
        }

    /**
     * Write the primitive modules
     */
    private void writeApiPrimitives(final PrintStream ps, final VmApiBuildConfig buildConfig)
        {
        final List<Moduledef> primObjects = buildConfig.getNamespace().getPrimitiveObjects();
        final Assembler assembler = buildConfig.getAssembler();
        final SymbolTable symbolsMap = assembler.getSymbols();
        // The TreeMap is keyed by symbol id, so the module table comes out in ascending symbol
        // order whatever order the namespace lists the primitives in. If two modules share a
        // symbol id, the later one replaces the earlier.
        final TreeMap<Integer, String> primModulesMap = new TreeMap<Integer, String>();

        for(final Moduledef primitive : primObjects)
            {
            // A struct is emitted for every primitive, class or not, but only non-class primitives
            // are listed in the module table below.
            writePrimitiveApiCode(ps, buildConfig, primitive);

            if(!(primitive instanceof Classdef))
                {
                final String label = primitive.getId().getLabel(true);
                final Integer value = symbolsMap.getEntry(label);
                primModulesMap.put(value, label);
                }
            }
        
        // write list of primitive modules
        ps.println("const struct");
        ps.println("    {");
        ps.println("    TVM_static_id symbol;");
        ps.println("    const uint8* def;");
        ps.println("    } tvm_primitive_module_array[] =");
        ps.println("        {");
        // The module array has no terminating entry; its length is the number of non-class
        // primitives.
        for(Map.Entry<Integer, String> e : primModulesMap.entrySet())
            {
            final Integer value = e.getKey();
            final String label = e.getValue();
            ps.println("            { " + value + ", (const uint8 *)&" + getCStructName(label) + " },");
            }
        ps.println("        };");
        ps.println();
        }

    /**
     * Write the public API header to file
     */
    private void writeClassAddresses(final PrintStream ps, final VmApiBuildConfig buildConfig)
        {
        final Assembler assembler = buildConfig.getAssembler();
        
        // API version
        ps.println("#define TVM_API_VERSION_MAJOR " + buildConfig.getVersion().getMajor());
        ps.println("#define TVM_API_VERSION_MINOR " + buildConfig.getVersion().getMinor());
        ps.println("#define TVM_API_VERSION_MICRO " + buildConfig.getVersion().getMicro());

        // classes
        final Queue<Moduledef> queue = new LinkedList<Moduledef>();
        // Breadth-first walk of the module tree starting at the toybox module; each module's
        // children are queued after it, so defines appear level by level.
        queue.add((Moduledef)buildConfig.getNamespace().find(NamespaceId.TOYBOX));
        while(queue.size() > 0)
            {
            final Moduledef mod = queue.remove();
            // Modules whose direct parent is the globals namespace get no TVM_cls_ define.
            if(!mod.getId().getParent().equals(NamespaceId.GLOBALS))
                {
                final String label = mod.getId().getLabel(true);
                // The label address is printed as returned; elsewhere in this class, -1 from
                // getLabelAddress marks a missing label.
                final int value = assembler.getLabelAddress(label);
                ps.print("#define TVM_cls_");
                ps.println(label + " " + value);
                }
            
            for(final Moduledef child : mod.getChildren())
                {
                queue.add(child);
                }
            }
        
        writeApiSymbolsHeader(ps, buildConfig);
        }
    
    /**
     * Write the list of symbols as an enum
     */
    private void writeApiSymbolsHeader(final PrintStream output, final VmApiBuildConfig buildConfig)
        {
        output.println("enum");
        output.println("    {");
        // Enum members follow the order of the symbol table's entries, each with its explicit
        // value. TVM_SYMBOL_MAX comes last, so it takes the next value after the last entry.
        for (Map.Entry<String, Integer> e : buildConfig.getAssembler().getSymbols().getEntries())
          {
            final String symbol = makeCSafeString(e.getKey());
            output.println("    TVM_symbol_" + symbol + " = " + e.getValue() + ',');
          }
        output.println("    TVM_SYMBOL_MAX");
        output.println("    };");
        }

    /**
     * Emits the bytes as a C array initializer and records the real length separately.
     */
    private void writeCCode(final PrintStream ps, final String variableName, final byte[] data)
        {
        ps.print("const uint8 " + variableName + "[] = {");
        for(final byte b : data)
            {
            // Masking turns Java's signed byte into 0..255, so a byte of -1 prints as 0xff instead
            // of a negative number.
            final int i = (b & 255);
            ps.print("0x" + Integer.toHexString(i) + ", ");
            }
        // A trailing 0 is always appended, which keeps the initializer non-empty even for empty
        // data. The _size constant still reports only data.length, so the padding byte is not
        // counted.
        ps.println("0 };");
        ps.println("const uint " + variableName + "_size = " + data.length + ";");
        }

    /*
     * Auto generate the primitive VM API binary
     */
    private void writePrimitiveApiCode(final PrintStream ps, final VmApiBuildConfig buildConfig, final Moduledef primitive)
        {
        // Fields are keyed by the symbol id of the last segment of their name. The superclass
        // methods are added first and the primitive's own members after them, so a member with the
        // same symbol replaces the inherited entry.
        final Hashtable<Integer, Valuedef> fields = new Hashtable<Integer, Valuedef>();
        final CompilerContext context = buildConfig.getContext();
        final Assembler assembler = buildConfig.getAssembler();
        final Namespace namespace = buildConfig.getNamespace();
        final String label = primitive.getId().getLabel(true);

        // primitive classes might be small subsets of other classes so we need to
        // pull in all the method calls from the other class
        final List<Valuedef> members;
        if (primitive instanceof Classdef)
            {
           // A primitive class may only extend Object. Every Object field must be a method, and
           // those methods are merged into this primitive's field table.
           final NamespaceId extendedClassId = ((Classdef)primitive).getSuperClass();
            final Type extendedClass = namespace.find(extendedClassId);

            if(!(extendedClass instanceof Classdef))
                {
                context.addError("Primitive object " + label + " does not extend a class.");
                return;
                }
            if(!extendedClassId.equals(NamespaceId.OBJECT))
                {
                context.addError("Primitive object " + label + " extends something other than Object.");
                return;
                }
            
            for(final Valuedef value : ((Classdef)extendedClass).getFields())
                {
                if(value.getValueType() != Value.Type.METHOD)
                    {
                    context.addError("Extended class for primitive object " + label + " contains something besides a method.");
                    return;
                    }

                fields.put(assembler.getSymbols().getEntry(value.getId().getLastModule()), value);
                }
            
            members = ((Classdef)primitive).getFields(namespace);
            }
        else
            {
            members = primitive.getFields();
            }
        
        for (final Valuedef value : members)
            {
            // make sure all fields are methods or are our parent's classdef
            if (value instanceof Variabledef && !((Variabledef)value).isConstVal())
                {
                context.addError("Primitive object has a field other than a method or its parent's classdef.");
                return;
                }

            fields.put(assembler.getSymbols().getEntry(value.getId().getLastModule()), value);
            }

        // struct def
        ps.println("const struct");
        ps.println("    {");
        ps.format("    %-25s header;\n", "TVM_mem_hdr_t");
        ps.format("    %-25s parent;\n", "TVM_static_id");
        ps.format("    %-25s statics;\n", "TVM_static_id");
        ps.format("    %-25s module_id;\n", "TVM_static_id");
        ps.format("    %-25s field_count;\n", "uint16");
        ps.format("    %-25s init_state;\n", "TVM_obj_init_flags");
        ps.format("    %-25s classdef;\n", "TVM_addr_t");
        ps.format("    %-25s super_classdef;\n", "TVM_addr_t");
        ps.format("    %-25s permissions;\n", "TVM_object_permissions");
        ps.format("    %-25s fields[%d];\n", "TVM_field_t", fields.size());
        ps.println("    } " + getCStructName(label) +  " =");
        ps.println("    {");
        // The memory header is filled with the object type tag, no cleanup and three zero values.
        ps.println("        {");
        ps.println("        TVM_TYPE_OBJECT,");
        ps.println("        TVM_CLEANUP_NONE,");
        ps.println("        0,");
        ps.println("        0,");
        ps.println("        0");
        ps.println("        },");
        
        // The parent field names the symbol of the enclosing module, and the classdef field
        // references this primitive's own TVM_cls_ address define.
        ps.println("        TVM_symbol_" + primitive.getId().getParent().getLabel(true) + ",");
        ps.println("        0,");
        ps.println("        0,");
        ps.println("        " + fields.size() + ",");
        ps.println("        TVM_OBJ_INITIALIZED,");
        ps.println("        TVM_cls_" + label + ",");
        ps.println("        0,");
        ps.println("        0,");
        ps.println("        {");
        
        List<Integer> keys = new ArrayList<Integer>(fields.keySet());
        // Fallback targets for functions that have no label of their own. The init fallback is
        // used only when its label was assembled, which -1 would otherwise mark as missing.
        Integer emptyFuncAddress = assembler.getLabelAddress("<returnFunction>");
        Integer emptyInitAddress = assembler.getLabelAddress("<initReturnFunction>");
        boolean hasInitAddress = emptyInitAddress != -1;
        
        // Rows are written in ascending symbol order; keys 40, 7 and 19 produce rows for 7, 19 and
        // 40.
        Collections.sort(keys);
        for(Integer key : keys)
            {
            final Valuedef field = fields.get(key);
            Integer fieldValue = null;
            String tvmType = field.getValueType().getTvmType();
            
            if(field instanceof Functiondef)
                {
                final Function func = ((Functiondef)field).getFunction();
                if(func.isNative())
                    {
                    // A native function takes its address for the API build type rather than an
                    // assembler label.
                    fieldValue = func.getAddress(Compiler2.BuildType.API);
                    }
                else
                    {
                    fieldValue = assembler.getLabelAddress(field.getId().getLabel(true));
                    
                    // A missing label means the function body assembled to nothing. An empty
                    // "<init>" is pointed at the init return stub when one exists, and every other
                    // empty function at the generic return stub.
                    if(fieldValue == -1)
                        {
                        if(hasInitAddress
                                && func.getFunctionName().equals("<init>"))
                            {
                            fieldValue = emptyInitAddress;
                            }
                        else
                            {
                            // this is an empty function, so it has no address.
                            // use the address of a generic function return
                            fieldValue = emptyFuncAddress;
                            }
                        }
                    }
                }
            else if(field instanceof Classdef)
                {
                fieldValue = assembler.getLabelAddress(field.getId().getLabel(true));
                }
            else if(field instanceof Moduledef)
                {
                // primitive modules are referenced by their symbol id
                boolean found = false;
                for (final Moduledef primModule : namespace.getPrimitiveObjects())
                    {
                    if (!(primModule instanceof Classdef) && field.getId().equals(primModule.getId()))
                        {
                        found = true;
                        tvmType = "TVM_TYPE_PRIMITIVE_MODULE";
                        fieldValue = assembler.getSymbols().getEntry(primModule.getId().getLabel(true));
                        }
                    }

                if (!found)
                    {
                    fieldValue = assembler.getLabelAddress(field.getId().getLabel(true));
                    }
                }
            else if(field instanceof Variabledef)
                {
                final PrimitiveValue initialValue = ((Variabledef)field).getInitialValue();
                // Only numeric initial values are encoded. Any other value leaves fieldValue null,
                // which is reported as an error below.
                if(initialValue instanceof NumberValue)
                    {
                    final Object value = ((NumberValue)initialValue).getValue();
                    if(value instanceof Integer)
                        {
                        fieldValue = (Integer)value;
                        }
                    else if(value instanceof Float)
                        {
                        // A float is stored as its raw IEEE bit pattern, so 1.0f is written as
                        // 0x3F800000.
                        fieldValue = Float.floatToIntBits((Float)value);
                        }
                    }
                }
            
            if(fieldValue != null)
                {
                // The value is printed in uppercase hex; a negative int such as -1 comes out as
                // its 32-bit two's complement form, 0xFFFFFFFF.
                ps.println
                    (
                    "            {" +
                    " TVM_symbol_" + makeCSafeString(field.getId().getLastModule()) + ","     +
                    " " + Utils.buildFlags(field) + ","                   +
                    " " + tvmType + ","   +
                    " { 0x" + Integer.toHexString(fieldValue).toUpperCase() + " }"        +
                    " },"
                    );
                }
            else
                {
                // On this error the method returns at once, so the remaining rows and the closing
                // braces of this struct are not written.
                context.addError("Unable to get address of a primitive object's method.");
                return;
                }
            }
        ps.println("        }");
        ps.println("    };");
        ps.println("");
        }

    /**
     * Write the private API header to file
     */
    private void writePrivateApiHeader(final PrintStream out, final VmApiBuildConfig buildConfig)
        {
        final List<NamespaceId> nativeMethods = buildConfig.getNamespace().getNativeMethods();

        // code block
        out.println("extern const uint8 tvm_api_code[], tvm_api_data[], tvm_line_num_tbl[];");
        out.println("extern const uint tvm_api_code_size, tvm_api_data_size, tvm_line_num_tbl_size;");
        out.println("extern const uint32 tvm_native_methods_count;");
        out.println("extern const TVM_native_method tvm_native_methods[];");
        // The explicit bound matches the arg count array, which has one entry per native method
        // and no sentinel.
        out.println("extern const uint8 tvm_native_method_arg_counts[" + nativeMethods.size() + "];");
        out.println();

        // special optional api entry points
        for (final String cobraFlag : buildConfig.getCobraBoolFlags().keySet())
            {
            // The first four characters of the flag name are dropped before it is upper-cased:
            // "CFG_backlight" yields tvm_IF_BACKLIGHT. A flag shorter than four characters would
            // make substring throw.
            final String macroName = "tvm_IF_" + cobraFlag.substring(4, cobraFlag.length()).toUpperCase();
            // The macro expands to its code argument only when the flag is defined and nonzero,
            // and to nothing otherwise. The version argument is unused in both branches.
            out.println("#if ( ( defined " + cobraFlag + " ) && " + cobraFlag + " )");
            out.println("    #define " + macroName + "(_version, _code) { _code }");
            out.println("#else");
            out.println("    #define " + macroName + "(_version, _code)");
            out.println("#endif");
            out.println();
            }
        
        // native method headers
        for(final NamespaceId method : nativeMethods)
            {
            // One prototype per native method, using the same labels that fill the function
            // pointer table, so every table entry has a declaration.
            out.println("TVM_rcode " + method.getLabel(true) + "(TVM_wa *wa, int argc);");
            }
        }
    }
