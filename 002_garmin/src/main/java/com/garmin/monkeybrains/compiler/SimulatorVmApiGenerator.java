package com.garmin.monkeybrains.compiler;

import com.garmin.monkeybrains.asm.Assembler;
import com.garmin.monkeybrains.asm.Fielddef;
import com.garmin.monkeybrains.asm.SymbolTable;
import com.garmin.monkeybrains.asm.values.ClassdefValue;
import com.garmin.monkeybrains.asm.values.FloatValue;
import com.garmin.monkeybrains.asm.values.IntValue;
import com.garmin.monkeybrains.asm.values.MethodValue;
import com.garmin.monkeybrains.asm.values.ModuledefValue;
import com.garmin.monkeybrains.asm.values.NativeMethodValue;
import com.garmin.monkeybrains.asm.values.Value;
import com.garmin.monkeybrains.compiler.proto.SimulatedDevice;
import com.google.protobuf.ByteString;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Base for simulator API generators. writeProtoFile and the primitive-object pass are shared, and
 * the per-device or per-architecture file layout is left to subclasses.
 */
public abstract class SimulatorVmApiGenerator extends VmApiGenerator {

  /**
   * Address written for a label in the symbol order that the assembler never defined, so every
   * position in the list still gets an entry.
   */
  private static final int INVALID_CLASS_ADDRESS = 0;

  /*
   * Generates the simulator files needed for the specified device in buildConfig
   */
  public abstract void generateApiForDevice(
      final VmApiBuildConfig buildConfig, final String outputFolder) throws IOException;

  /**
   * Creates the final files required for the api.
   *
   * @param cobraFlags the cobra flags to use in the vm
   * @param symbolOrder the symbol order to use in the vm
   * @param outputFolder the folder to place the generated files
   * @throws IOException
   */
  public abstract void writeFinalFiles(
      final Set<String> cobraFlags, final ArrayList<String> symbolOrder, final String outputFolder)
      throws IOException;

  /**
   * Generates the simulator files shared by all devices within the same architecture when building
   * API.
   *
   * @param buildConfig
   * @param rootDevicesFolder
   * @param outputFolder
   * @throws IOException
   */
  public abstract void generateCommonFiles(
      final VmApiBuildConfig buildConfig,
      final String rootDevicesFolder,
      final String outputFolder)
      throws IOException;

  /*
   * WRITES OUT THE CONTENTS OF THE BINARY FILES NEEDED BY THE PROTOTYPE
   */

  public void writeProtoFile(final VmApiBuildConfig buildConfig, final String outputFolder)
      throws IOException {
    // Builds top level proto object
    SimulatedDevice.Device.Builder device = SimulatedDevice.Device.newBuilder();

    // API Version
    SimulatedDevice.ApiVersion version =
        SimulatedDevice.ApiVersion.newBuilder()
            .setMajorVersion(buildConfig.getVersion().getMajor())
            .setMinorVersion(buildConfig.getVersion().getMinor())
            .setMicroVersion(buildConfig.getVersion().getMicro())
            .build();

    device.setApiVersion(version);

    // Class Labels
    Compiler compiler = buildConfig.getCompiler();
    Assembler assembler = compiler.getAssembler();

    // Get class addresses using ordered label list from buildConfig so that the class
    // address table is ordered by symbol label for easy lookup. Labels without an entry
    // get an invalid address.
    SymbolTable symbols = assembler.getLabels();
    // One entry per label in symbol order, so a table index matches the label's position in that
    // list.
    for (String label : buildConfig.getSymbolOrder()) {

      int value;

      if (symbols.hasEntry(label)) {
        value = assembler.getLabelAddress(label);
      } else {
        value = INVALID_CLASS_ADDRESS;
      }

      // Each entry name is the label with a TVM_cls_ prefix, so label Foo gives TVM_cls_Foo.
      SimulatedDevice.ClassAddress classAddress =
          SimulatedDevice.ClassAddress.newBuilder().setAddress(value).setName("TVM_cls_" + label)
              .build();

      device.addClassAddress(classAddress);
    }

    // Primitive Objects
    writePrimitiveApiStructValues(device, buildConfig);

    // Code
    byte[] codeBinary = assembler.getCodeBinary();
    device.setApiCode(ByteString.copyFrom(codeBinary));

    // Data
    byte[] dataBinary = assembler.getDataBinary();
    device.setApiData(ByteString.copyFrom(dataBinary));

    // Line Number Table
    byte[] lineBinary = assembler.getLineNumberBinary();
    device.setPcToLineNumberTable(ByteString.copyFrom(lineBinary));

    // Native Functions
    Context context = compiler.getContext();
    // Native function names are stored in the order the context returns them.
    for (String method : context.getNativeMethods()) {
      device.addNativeFunctions(method);
    }

    // Cobra Options
    Map<String, Boolean> cobraFlags = buildConfig.getCobraFlags();

    for (String cobraFlag : cobraFlags.keySet()) {
      // A flag mapped to null cannot be unboxed for setBooleanValue and throws.
      SimulatedDevice.CobraOption option =
          SimulatedDevice.CobraOption.newBuilder().setName(cobraFlag)
              .setBooleanValue(cobraFlags.get(cobraFlag)).build();

      device.addCobraValues(option);
    }

    // Writes to output stream as binary
    FileOutputStream out =
        new FileOutputStream(outputFolder + File.separator + buildConfig.getDeviceId() + ".bin");
    // Opening <outputFolder>/<deviceId>.bin truncated any existing file, so this replaces its
    // earlier contents.
    out.write(device.build().toByteArray());
    out.close();
  }

  /*
   * CREATES OBJECTS FOR PRIMITIVE TYPES
   */

  private void writePrimitiveApiStructValues(
      SimulatedDevice.Device.Builder device, final VmApiBuildConfig buildConfig) {

    /*
     * DEFINE CONSTANTS
     */

    final String OBJECT_LABEL = "Toybox_Lang_Object";
    // Written as the field type in place of the value type's ordinal when a module field names a
    // primitive module.
    final int PRIMITIVE_MODULE_VALUE = 17;

    /*
     * INITIALIZATION
     */

    Compiler compiler = buildConfig.getCompiler();
    Context context = compiler.getContext();
    Assembler assembler = compiler.getAssembler();

    // get global processor
    ClassProcessor globals = compiler.getGlobals();

    // get a list of the primitive classdefs
    List<ClassProcessor> primitives = context.getPrimitiveObjects();

    // iterate through each primitive classdef
    for (ClassProcessor primitive : primitives) {

      // create a list of fields for the primitive type
      Hashtable<Integer, Fielddef> fields = new Hashtable<Integer, Fielddef>();

      // get the class label for the primitive
      String label = primitive.getLabel();

      // A primitive object may only extend Object.
      if (null != primitive.getExtendsLabel()) {

        // get the parent class and check for errors
        ClassProcessor extendedClass = globals.findChild(primitive.getExtendsLabel());
        if (null == extendedClass) {
          context.error("Primitive object " + label + " does not extend a class.");
          // Every error in this pass returns at once. Remaining primitives are skipped, and
          // objects already added to the device stay.
          return;
        }

        // Check that the extended class is Object
        if (!extendedClass.getLabel().equals(OBJECT_LABEL)) {
          context.error("Primitive object " + label + " extends something other than Object.");
          return;
        }

        // iterate through the parent fields and add it to the list
        for (Fielddef field : extendedClass.getClassdef().getFields()) {

          // Object may contribute only methods to a primitive.
          if (field.getValue().getType() != Value.Type.METHOD) {
            context.error(
                "Extended class for primitive object " + label + " contains something besides a method.");
            return;
          }

          // Inherited methods are keyed by symbol id and added before the primitive's own fields,
          // so an own field with the same id replaces the inherited one.
          fields.put(assembler.getSymbols().getEntry(field.getSymbol()), field);
        }
      }

      // populate the primitive classdef field information
      for (Fielddef field : primitive.getClassdef().getFields()) {

        // Own fields are accepted only if they are methods, classdefs or have flag bit 0 set. Any
        // other field ends the pass.
        if (field.getValue() instanceof MethodValue) { // if its a method...
          fields.put(assembler.getSymbols().getEntry(field.getSymbol()), field);
          continue;
        } else if (field.getValue() instanceof ClassdefValue) { // if it's a classdef...
          fields.put(assembler.getSymbols().getEntry(field.getSymbol()), field);
          continue;
        } else if ((field.getFlags() & 0x01) != 0) { // if flag bit 0 is set...
          fields.put(assembler.getSymbols().getEntry(field.getSymbol()), field);
          continue;
        } else {
          context.error("Primitive object has a field other than a method or its parent's classdef.");
          return;
        }
      }

      // get the keys in ascending order for creating the object
      List<Integer> keys = new ArrayList<Integer>(fields.keySet());
      // Fields are emitted in ascending symbol id order, whatever their declaration order.
      Collections.sort(keys);

      // create a new object builder
      SimulatedDevice.Object.Builder object = SimulatedDevice.Object.newBuilder();

      // add the fields to the object
      for (Integer key : keys) {

        // keep track of whether the field is a
        // module or not
        boolean primitiveModule = false;

        // get the field
        Fielddef field = fields.get(key);

        // holder for the value data and id data to be inserted
        int fieldValue = 0;

        // add the classdef or method information...
        if (field.getValue() instanceof NativeMethodValue) { // if the method is native...
          // Drops the first two characters of the native method's string form and reads the rest
          // as hexadecimal, so a remainder of 1A gives 26. A non-hex remainder throws
          // NumberFormatException.
          fieldValue = Integer.parseInt(((NativeMethodValue) field.getValue()).toString().substring(2), 16);
        } else if ((field.getValue() instanceof MethodValue)
            || (field.getValue() instanceof ClassdefValue)) { // if it's a method or classdef...
          fieldValue = assembler.getLabelAddress(field.getValue().toString());
        } else if (field.getValue() instanceof ModuledefValue) { // or a module def...
          ModuledefValue moduleValue = (ModuledefValue) field.getValue();

          // check if the module value is a primitive...set accordingly
          SymbolTable symbols = compiler.getAssembler().getSymbols();
          // A module field that names a primitive ModuleProcessor stores the module's symbol id
          // and is typed PRIMITIVE_MODULE_VALUE. Other modules store a label address.
          for (ClassProcessor classProcessor : context.getPrimitiveObjects()) {
            if (classProcessor instanceof ModuleProcessor) {
              if (moduleValue.getSymbol().equals(classProcessor.getLabel())) {
                primitiveModule = true;
                fieldValue = symbols.getEntry(moduleValue.getSymbol());
              }
            }
          }

          // if not a primitive, we have to calculate the class data label address
          if (!primitiveModule) {
            fieldValue = assembler.getLabelAddress(field.getValue().toString());
          }
        } else if (field.getValue() instanceof IntValue || field.getValue() instanceof FloatValue) {
          fieldValue = field.getValue().getValue();
        } else { // otherwise there's been an error
          context.error("Unable to get address of a primitive object's method.");
          return;
        }

        // build the field
        SimulatedDevice.Field protoField =
            SimulatedDevice.Field.newBuilder().setFlags(field.getFlags()).setId(assembler.getSymbols()
                .getEntry(field.getSymbol())).setType(primitiveModule ? PRIMITIVE_MODULE_VALUE
                : field.getValue().getType().ordinal()).setValue(fieldValue).build();

        // add the field to the object
        object.addFields(protoField);
      }

      // set the object name and parent
      object.setName(label);
      // The parent is the symbol id of the enclosing processor, not of the extended class.
      object.setParent(assembler.getSymbols().getEntry(primitive.getParent().getLabel()));

      // add the object to the device
      device.addObjects(object);
    }
  }
}
