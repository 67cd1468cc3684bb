/*
 * Holds in final fields everything one simulator device's VM API build needs: the platform name
 * used as device id, API version, namespace, symbol order, cobra flags and reader, compiler
 * context, assembler and binary database. The only logic is in getCobraIntFlags, which prefers the
 * map given to the constructor and falls back to the reader's map when that one is null.
 */
package com.garmin.monkeybrains.compiler2.vmcodegen;

import com.garmin.connectiq.common.devices.ConnectIQVersion;
import com.garmin.monkeybrains.asm.Assembler;
import com.garmin.monkeybrains.compiler2.Compiler2Context;
import com.garmin.monkeybrains.compiler2.ir.namespace.Namespace;

import java.util.List;
import java.util.Map;

public class VmApiBuildConfig {

   private final String mConfigName;
   private final ConnectIQVersion mVersion;
   private final Namespace mNamespace;
   private final List<String> mSymbolOrder;
   private final Map<String, Boolean> mCobraBoolFlags;
   private final Map<String, Integer> mCobraIntFlags;
   private final CobraConfigReader mCobraConfigReader;
   private final Assembler mAssembler;
   private final Compiler2Context mContext;
   private final DeviceBinaryDatabase mDeviceBinaryDatabase;


   /**
    * No argument is checked or copied; lists and maps are stored as passed, so later changes by
    * the caller show through the getters.
    */
   public VmApiBuildConfig(String simulatorPlatform, ConnectIQVersion deviceCiqVersion, Namespace namespace, List<String> symbolOrder, Map<String, Boolean> cobraBoolFlags, Map<String, Integer> cobraIntFlags, CobraConfigReader cobraConfigReader,
         Compiler2Context context, Assembler assembler, DeviceBinaryDatabase deviceDatabase) {

      mConfigName = simulatorPlatform;
      mVersion = deviceCiqVersion;
      mNamespace = namespace;
      mSymbolOrder = symbolOrder;
      mCobraBoolFlags = cobraBoolFlags;
      mCobraIntFlags = cobraIntFlags;
      mCobraConfigReader = cobraConfigReader;
      mAssembler = assembler;
      mContext = context;
      mDeviceBinaryDatabase = deviceDatabase;
   }


   public Map<String, Boolean> getCobraBoolFlags()
   {
      return mCobraBoolFlags;
   }


   public CobraConfigReader getCobraConfigReader() {
      return mCobraConfigReader;
   }


   /**
    * A non-null constructor map wins even when empty; only otherwise is the reader consulted, and
    * it must then be non-null or this call fails.
    */
   public Map<String, Integer> getCobraIntFlags()
   {
      if (mCobraIntFlags != null) {
         return mCobraIntFlags;
      }
      return mCobraConfigReader.getCobraIntFlags();
   }


   public Namespace getNamespace() {
      return mNamespace;
   }


   /**
    * Returns the simulator platform name from the first constructor argument; writeProtoFile uses
    * it as the output file name.
    */
   public String getDeviceId() {
      return mConfigName;
   }


   public List<String> getSymbolOrder() {
      return mSymbolOrder;
   }


   public ConnectIQVersion getVersion()
   {
      return mVersion;
   }


   public Compiler2Context getContext()
   {
      return mContext;
   }


   public Assembler getAssembler()
   {
      return mAssembler;
   }


   public DeviceBinaryDatabase getBinaryDatabase() {
      return mDeviceBinaryDatabase;
   }
}
