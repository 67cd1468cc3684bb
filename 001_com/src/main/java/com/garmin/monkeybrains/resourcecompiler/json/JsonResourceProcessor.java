package com.garmin.monkeybrains.resourcecompiler.json;

import com.garmin.monkeybrains.compiler2.Compiler2;
import com.garmin.monkeybrains.compiler2.ir.meta.FileInfo;
import com.garmin.monkeybrains.resourcecompiler.Resource;
import com.garmin.monkeybrains.resourcecompiler.cache.CachedJson;

/**
 * Helper class which processes a JsonResource object.
 */
public class JsonResourceProcessor {

	public JsonResourceProcessor() {

	}

	/**
	 * Wraps the already cached JSON record without parsing it; id, barrel, scope and file info
	 * pass through unchanged.
	 */
	public Resource processJsonResource(final String id, final String barrel, final Compiler2.ApplicationScope scope, final CachedJson cachedJson, final FileInfo info) {
		// Create a JsonResource wrapping the cached JSON
		return new JsonResource(id, barrel, cachedJson, scope, info);
	}
}
