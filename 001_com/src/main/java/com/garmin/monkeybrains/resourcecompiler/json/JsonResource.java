package com.garmin.monkeybrains.resourcecompiler.json;

import com.garmin.connectiq.common.monkeyc.ResourceType;
import com.garmin.monkeybrains.compiler2.Compiler2;
import com.garmin.monkeybrains.compiler2.ir.meta.FileInfo;
import com.garmin.monkeybrains.resourcecompiler.Resource;
import com.garmin.monkeybrains.resourcecompiler.cache.CachedJson;

/**
 * A resource derived from a jsonData record in the resource.xml file.
 */
public class JsonResource extends Resource {

	/**
	 * Tag names of the jsonData container element and of each child record in the resource XML.
	 */
	public static final String TAG_JSON_DATA_RESOURCES = "jsonDataResources";

	public static final String TAG_JSON_DATA = "jsonData";

	/**
	 * Construct a JsonResource instance
	 * @param id the resource id string
	 * @param barrel the barrel this resource belongs to
	 * @param serialized the cached JSON record
	 * @param scope the application scope for this resource
	 * @param info information about where the original xml came from
	 */
	public JsonResource(final String id, final String barrel, final CachedJson serialized, final Compiler2.ApplicationScope scope, final FileInfo info) {
		// No extra state is kept; the cached JSON record is passed to the base Resource as its
		// serialized form.
		super(ResourceType.JSON, id, barrel, serialized, scope, info);
	}
}
