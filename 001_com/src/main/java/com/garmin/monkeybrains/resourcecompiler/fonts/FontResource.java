/*
 * Wraps a font's cache entry as a resource of the font type, with its id, optional barrel, scope
 * and source file info; the cache entry is null when no device was set.
 */
package com.garmin.monkeybrains.resourcecompiler.fonts;

import com.garmin.connectiq.common.monkeyc.ResourceType;
import com.garmin.monkeybrains.compiler2.Compiler2;
import com.garmin.monkeybrains.compiler2.ir.meta.FileInfo;
import com.garmin.monkeybrains.resourcecompiler.Resource;
import com.garmin.monkeybrains.resourcecompiler.cache.CachedFont;

public class FontResource extends Resource {
   public static final String TAG_FONTS = "fonts";
   public static final String TAG_FONT = "font";

   public FontResource(String id, String barrel, CachedFont cachedFont, Compiler2.ApplicationScope scope, FileInfo info) {
      super(ResourceType.FONT, id, barrel, cachedFont, scope, info);
   }
}
