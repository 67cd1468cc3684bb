/*
 * Turns a parsed font into a font resource for the current device, reusing a cached binary when
 * one exists. With a device set, it derives GPU and compression flags and records the font height
 * under the resource's qualified name. Only when no cache entry exists does it read and encode the
 * font, storing the bytes if no new errors were reported. Without a device, the resource carries
 * no cache.
 */
package com.garmin.monkeybrains.resourcecompiler.fonts;

import com.garmin.connectiq.common.devices.Device;
import com.garmin.monkeybrains.compiler2.Compiler2;
import com.garmin.monkeybrains.compiler2.CompilerException;
import com.garmin.monkeybrains.resourcecompiler.Resource;
import com.garmin.monkeybrains.resourcecompiler.ResourceCompilerContext;
import com.garmin.monkeybrains.resourcecompiler.ResourceException;
import com.garmin.monkeybrains.resourcecompiler.cache.CachedFont;
import com.garmin.monkeybrains.resourcecompiler.cache.CachedResourceContext;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;

public class FontProcessor {

   public Resource processFont(ResourceCompilerContext context, BMFont font, String id, String filter, int bitdepth, Compiler2.ApplicationScope scope, File file) throws Exception {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DataOutputStream daos = new DataOutputStream(baos);

      Device device = context.getDevice();
      boolean hasGpu = device != null && device.supportsGPU();
      GarminFontObject garminFont = new GarminFontObject(filter, hasGpu);

      CachedFont cachedFont = null;
      if (device != null) {
         // Compression is used only on devices without a GPU whose version reports support for it.
         boolean useRleCompression = !hasGpu && device.getConnectIQVersion(context.getPartNumber()).hasRleCompressionSupport();
         Device.Orientation orientation = device.getOrientation();

         final CachedResourceContext cachedContext = new CachedResourceContext(context.getOutputDir(), file, filter, orientation,
                     bitdepth == 2, hasGpu, useRleCompression);
         cachedFont = new CachedFont(cachedContext);

         String barrel = context.getBarrelName();
         // Example: barrel "Lib" and id "Small" give "Lib.Rez.Fonts.Small", and no barrel gives
         // "Rez.Fonts.Small"; the height is recorded even when the cache is reused.
         context.addFontResourceHeight((barrel == null ? "" : barrel + ".") + "Rez" + "." + "Fonts" + "." + id,
               garminFont.getFontHeight(font));

         if (!cachedFont.exists()) {
            // Errors reported through the context rather than thrown are caught by comparing this
            // count afterwards, which keeps faulty bytes out of the cache.
            int numErrors = context.getErrors().size();

            try {
               garminFont.readFont(context, font, bitdepth, orientation, useRleCompression);
               garminFont.writeFontResource(daos);
            }
            catch (CompilerException ex) {
               throw ex;
            }
            catch (Exception ex) {
               throw new ResourceException("Unable to read font resource: " + ex.getMessage());
            }

            if (context.getErrors().size() == numErrors) {
               try {
                  cachedFont.cache(baos.toByteArray());
               }
               catch (Exception ex) {
                  throw new ResourceException("Unable to cache font resource: " + ex.getMessage());
               }
            }
         }
      }

      return new FontResource(id, context.getBarrelName(), cachedFont, scope, context.getFileInfo());
   }
}
