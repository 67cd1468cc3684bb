package com.garmin.monkeybrains.compiler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Set;

/**
 * Generator that writes only the per-device proto binary. Its final and per-architecture steps do
 * nothing.
 */
public class SimulatorVmApiProtoGenerator extends SimulatorVmApiGenerator {

  /**
   * Writes <deviceId>.bin into outputFolder.
   */
  @Override
  public void generateApiForDevice(VmApiBuildConfig buildConfig, String outputFolder)
      throws IOException {
    // generate the proto file for the prototype
    writeProtoFile(buildConfig, outputFolder);
  }

  /* Do nothing, no final files required for the proto generator. */
  @Override
  public void writeFinalFiles(
      final Set<String> cobraFlags, final ArrayList<String> symbolOrder, final String outputFolder)
      throws IOException {}

  /* Do nothing, no files need to be generated on a per architecture basis. */
  @Override
  public void generateCommonFiles(
      final VmApiBuildConfig buildConfig,
      final String rootDevicesFolder,
      final String outputFolder)
      throws IOException {}
}
