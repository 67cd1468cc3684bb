/*
 * Serializes one simulator device's VM API into a SimulatedDevice protobuf message and writes it
 * as the device id plus .bin in the output folder. writeProtoFile reads everything from the
 * VmApiBuildConfig: class label addresses in symbol order, the primitive objects built by
 * writePrimitiveApiStructValues, the assembled code, data and line-number binaries, native
 * methods, and boolean and integer cobra options. Each named entry carries a numeric id from the
 * DeviceBinaryDatabase and gets its string name only when the database marks the string as
 * required. The assembler must already hold its binaries and labels, since they are only read
 * here.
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
import com.garmin.monkeybrains.compiler2.vmcodegen.proto.SimulatedDevice;
import com.google.protobuf.ByteString;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public abstract class SimulatorVmApiGenerator extends VmApiGenerator {

   /**
    * Address written for a class in the symbol order that has no label in the assembler.
    */
   private static final int INVALID_CLASS_ADDRESS = 0;
   
   public abstract void generateApiForDevice(VmApiBuildConfig buildConfig, String rootOutputFolder) throws IOException;

   public abstract void generateCommonFiles(VmApiBuildConfig buildConfig, String rootDevicesFolder, String rootOutputFolder) throws IOException;

   public abstract void writeFinalFiles(VmApiBuildConfig buildConfig, ArrayList<String> deviceIds, String rootDevicesFolder) throws IOException;

   /**
    * The whole Device message is built in memory and written in one call at the end, so a failure
    * in an earlier step leaves no file behind.
    */
   public void writeProtoFile(VmApiBuildConfig buildConfig, String outputFolder)
         throws IOException {
      SimulatedDevice.Device.Builder deviceBuilder = SimulatedDevice.Device.newBuilder();
      SimulatedDevice.ApiVersion apiVersion = SimulatedDevice.ApiVersion.newBuilder()
            .setMajorVersion(buildConfig.getVersion().getMajor())
            .setMinorVersion(buildConfig.getVersion().getMinor())
            .setMicroVersion(buildConfig.getVersion().getMicro())
            .build();
      deviceBuilder.setApiVersion(apiVersion);

      DeviceBinaryDatabase deviceDatabase = buildConfig.getBinaryDatabase();
      Assembler assembler = buildConfig.getAssembler();
      SymbolTable labels = assembler.getLabels();
      // Entries follow getSymbolOrder, so output order matches that list; a class without a label
      // still gets an entry, with address 0.
      for (String className : buildConfig.getSymbolOrder()) {
         int address = INVALID_CLASS_ADDRESS;
         if (labels.hasEntry(className)) {
            // Map the real class name to its address
            address = assembler.getLabelAddress(className);
         }
         // The label lookup above uses the bare class name, but the database key and the optional
         // string name use the TVM_cls_ form, so the reassignment must come after the lookup.
         className = "TVM_cls_" + className;
         DeviceBinaryDatabase.Info info = deviceDatabase.getInfo(className);
         SimulatedDevice.ClassAddress.Builder classAddressBuilder = SimulatedDevice.ClassAddress.newBuilder()
                                                                .setAddress(address)
                                                                .setName2(info.getId());
         if(info.isStringRequired()) {
            classAddressBuilder.setName(className);
         }
         deviceBuilder.addClassAddress(classAddressBuilder.build());
      }
      
      writePrimitiveApiStructValues(deviceBuilder,buildConfig);
      
      deviceBuilder.setApiCode(ByteString.copyFrom(assembler.getCodeBinary()));
      deviceBuilder.setApiData(ByteString.copyFrom(assembler.getDataBinary()));
      deviceBuilder.setPcToLineNumberTable(ByteString.copyFrom(assembler
            .getLineNumberBinary()));

      List<NamespaceId> nativeMethods = buildConfig.getNamespace().getNativeMethods();
      for (NamespaceId nativeMethodId : nativeMethods) {
         String nativeFuncName = nativeMethodId.getLabel(true);
         DeviceBinaryDatabase.Info info = deviceDatabase.getInfo(nativeFuncName);
         if(info.isStringRequired()) {
            deviceBuilder.addNativeFunctions(nativeFuncName);
         }
         // The id is added for every native method, so nativeFunctions2 and the argument-count
         // list stay aligned by index, while nativeFunctions holds only the names whose string is
         // required.
         deviceBuilder.addNativeFunctions2(info.getId());
         // Assumes the namespace entry for a native method id is a Functiondef; anything else
         // fails the cast.
         Functiondef function = (Functiondef)buildConfig.getNamespace().find(nativeMethodId);
         // The count is the declared arguments plus one, e.g. a two-argument method records 3.
         deviceBuilder.addNativeFunctionArgumentCounts(function.getArguments().size()+1);
      }

      Map<String, Boolean> cobraBoolFlags = buildConfig.getCobraBoolFlags();
      // Option order follows the map's keySet, so it depends on the map implementation supplied.
      for (String flag : cobraBoolFlags.keySet()) {
         DeviceBinaryDatabase.Info info = deviceDatabase.getInfo(flag);
         SimulatedDevice.CobraOption.Builder cobraBuilder = SimulatedDevice.CobraOption.newBuilder()
            .setName2(info.getId())
            .setBooleanValue(cobraBoolFlags.get(flag).booleanValue());
         if(info.isStringRequired()) {
            cobraBuilder.setName(flag);
         }
         deviceBuilder.addCobraValues(cobraBuilder.build());
      }

      // Write out the optional integer type Cobra Options
      Map<String, Integer> cobraIntFlags = buildConfig.getCobraIntFlags();
      // Null when neither the config nor its cobra reader supplies integer flags; names mapped to
      // null are skipped.
      if (cobraIntFlags != null) {
         for (String name : cobraIntFlags.keySet()) {
            Integer value = cobraIntFlags.get(name);
            if (value != null) {
               DeviceBinaryDatabase.Info info = deviceDatabase.getInfo(name);
               SimulatedDevice.CobraOption.Builder cobraBuilder = SimulatedDevice.CobraOption.newBuilder().setName2(info.getId())
                      .setIntegerValue(value);
               if(info.isStringRequired()) {
                  cobraBuilder.setName(name);
               }
               deviceBuilder.addCobraValues(cobraBuilder.build());
            }
         }
      }
      
      // Creates the file, or truncates an existing one.
      FileOutputStream outStream = new FileOutputStream(outputFolder + File.separator + buildConfig.getDeviceId()
            + ".bin");
      outStream.write(deviceBuilder.build().toByteArray());
      outStream.close();
   }
   
   /**
    * Adds one Object message per primitive object, its fields sorted by symbol id. Any error is
    * reported to the context and returns at once, so later objects are skipped while those already
    * added stay in the builder.
    */
   private void writePrimitiveApiStructValues(SimulatedDevice.Device.Builder deviceBuilder, VmApiBuildConfig buildConfig) {
      // Type code written for fields that are primitive non-class modules, in place of the value
      // type's TVM value.
      final int PRIMITIVE_MODULE_VALUE = 17;
      
      Namespace namespace = buildConfig.getNamespace();
      CompilerContext context = buildConfig.getContext();
      Assembler assembler = buildConfig.getAssembler();
      
      List<Moduledef> moduledefs = namespace.getPrimitiveObjects();
      
      DeviceBinaryDatabase deviceDatabase = buildConfig.getBinaryDatabase();
      // Addresses of the shared return stubs used for empty methods; a missing init stub gives -1,
      // which clears containsInitReturnFunction.
      Integer returnFuncAddress = assembler.getLabelAddress("<returnFunction>");
      Integer initFuncAddress =  assembler.getLabelAddress("<initReturnFunction>");
      boolean containsInitReturnFunction = initFuncAddress != -1;
      
      for (Moduledef moduledef : moduledefs) {
         
         // Keyed by the symbol id of each member's last name segment, so a later member with the
         // same id replaces an earlier one; a class's own fields are added after Object's methods
         // and thus override them.
         Hashtable<Integer, Valuedef> valuesById = new Hashtable<Integer, Valuedef>();
         String name = moduledef.getId().getLabel(true);
         List<Valuedef> fields;

         // A primitive class must extend exactly Object, and Object may hold only methods, which
         // are merged into the object's fields.
         if (moduledef instanceof Classdef) {
            Classdef classdef = (Classdef) moduledef;
            NamespaceId objectId = classdef.getSuperClass();
            
            Type type = namespace.find(objectId);
            if (!(type instanceof Classdef)) {
               context.addError(("Primitive object " + name + " does not extend a class."));
               return;
            }
            if (!objectId.equals(NamespaceId.OBJECT)) {
               context.addError(("Primitive object " + name + " extends something other than Object."));
               return;
            }
            
            Classdef object = (Classdef) type;
            for (Valuedef valuedef : object.getFields()) {
               if (valuedef.getValueType() != Value.Type.METHOD) {
                  context.addError("Extended class for primitive object " + name + " contains something besides a method.");
                  return;
               }
               valuesById.put(assembler.getSymbols().getEntry(valuedef.getId().getLastModule()), valuedef);
            }
            fields = ((Classdef) moduledef).getFields(namespace);
         } else {
            fields = moduledef.getFields();
         }

         for (Valuedef valuedef : fields) {
            // Accepts any member that is not a variable, plus const variables; a mutable variable
            // ends processing with an error.
            if (!(valuedef instanceof Variabledef)
                    || ((Variabledef) valuedef).isConstVal()) {
               valuesById.put(assembler.getSymbols().getEntry(valuedef.getId().getLastModule()), valuedef);
            } else {
               context.addError("Primitive object has a field other than a method or its parent's classdef.");
               return;
            }
         }

         // Sorting makes field order independent of hashtable order, e.g. ids 12, 5, 9 are written
         // as 5, 9, 12.
         List<Integer> keys = new ArrayList<Integer>(valuesById.keySet());
         Collections.sort(keys);

         SimulatedDevice.Object.Builder objBuilder = SimulatedDevice.Object.newBuilder();
         for (Integer key : keys) {
            boolean isModule = false;
            Valuedef field = valuesById.get(key);
            Integer address = null;
            
            if (field instanceof Functiondef) {
               Function func = ((Functiondef) field).getFunction();
                              
               // Native functions take their address for the simulated-device build type rather
               // than from assembler labels.
               if (func.isNative()) {
                  address = func.getAddress(Compiler2.BuildType.API_SIMULATED_DEVICE);
               } else {
                  address = assembler.getLabelAddress(field.getId().getLabel(true));
                  // If the method is empty, the address will be -1. Replace
                  // with the address of "return" unless it is the init method.
                  if (address == -1) {
                     // Only a function named <init> uses the init stub, and only when that stub
                     // exists; every other empty method gets the return stub.
                     if(containsInitReturnFunction && func.getFunctionName().equals("<init>")) {
                        address = initFuncAddress;                        
                     } else {
                        address = returnFuncAddress;
                     }
                  }
               }
            } else if (field instanceof Classdef) {
               // A value can't be assigned to an object's class, so its address is just the address where its class will be located.
               address = assembler.getLabelAddress(field.getId().getLabel(true));
            } else if (field instanceof Moduledef) {
               
               // On a match with a non-class primitive object, the field is written with its
               // symbol id and the special type code; otherwise its label address is used.
               SymbolTable symbols = assembler.getSymbols();
               // Primitive (non-class) modules are written with their symbol
               // id instead of a label address.
               for (Moduledef primitiveObject : buildConfig.getNamespace()
                     .getPrimitiveObjects()) {
                  if (!(primitiveObject instanceof Classdef)
                        && field.getId().equals(primitiveObject.getId())) {
                     isModule = true;
                     address = symbols.getEntry(field.getId().getLabel(true));
                  }
               }

               if (!isModule) {
                  address = assembler.getLabelAddress(field.getId().getLabel(true));
               }
            } else if (field instanceof Variabledef) {
               // Numeric initial values go straight into the value slot: an Integer as is, a Float
               // as its IEEE 754 bit pattern, e.g. 1.0f becomes 1065353216. Any other initial
               // value leaves address null and triggers the error below.
               PrimitiveValue value = ((Variabledef) field).getInitialValue();
               if (value instanceof NumberValue) {
                  java.lang.Object number = ((NumberValue) value).getValue();
                  if (number instanceof Integer) {
                     address = ((Integer) number).intValue();
                  } else if (number instanceof Float) {
                     address = Float.floatToIntBits(((Float) number)
                           .floatValue());
                  }
               }
            }

            // A null address ends the whole method, so the current object is not added and no
            // later objects are processed.
            if (address == null) {
               context.addError("Unable to get address of a primitive object's method.");
               return;
            }

            // The value is an address, a symbol id or a raw number depending on the member kind
            // chosen above.
            SimulatedDevice.Field.Builder fieldBuilder = SimulatedDevice.Field.newBuilder()
                  .setFlags(Utils.buildFlags(field))
                  .setId(assembler.getSymbols().getEntry(field.getId().getLastModule()))
                  .setType(isModule ? PRIMITIVE_MODULE_VALUE : field.getValueType().getTvmValue())
                  .setValue(address);

            SimulatedDevice.Field f = fieldBuilder.build();
            objBuilder.addFields(f);
         }
         
         // The database is keyed by the object's full label; the numeric id is always set, the
         // string name only when required.
         DeviceBinaryDatabase.Info info = deviceDatabase.getInfo(name);
         if(info.isStringRequired()) {
            objBuilder.setName(name);
         }
         objBuilder.setName2(info.getId());
         objBuilder.setParent(assembler.getSymbols().getEntry(moduledef.getId().getParent().getLabel(true)));
         deviceBuilder.addObjects(objBuilder);
      }
   }

}
