/*
 * Simulator generator that writes only the per-device protobuf binary: generateApiForDevice
 * delegates to writeProtoFile with the root output folder, and the common-file and final-file
 * steps do nothing.
 */
package com.garmin.monkeybrains.compiler2.vmcodegen;

import java.io.IOException;
import java.util.ArrayList;

public class SimulatorVmApiProtoGenerator extends SimulatorVmApiGenerator {

   @Override
   public void generateApiForDevice(VmApiBuildConfig buildConfig, String rootOutputFolder) throws IOException {
      writeProtoFile(buildConfig, rootOutputFolder);            
   }

   @Override
   public void generateCommonFiles(VmApiBuildConfig buildConfig, String rootDevicesFolder, String rootOutputFolder) throws IOException {}

   @Override
   public void writeFinalFiles(VmApiBuildConfig buildConfig, ArrayList<String> deviceIds, String rootOutputFolder) throws IOException {}
}
