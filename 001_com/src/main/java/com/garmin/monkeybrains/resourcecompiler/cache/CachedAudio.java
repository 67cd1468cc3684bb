package com.garmin.monkeybrains.resourcecompiler.cache;

import com.garmin.connectiq.common.monkeyc.ResourceType;

import java.io.File;
import java.io.IOException;

/**
 * 
 * CachedAudio handles resource files that correspond to
 * mp3 or wav files.
 *
 */
public class CachedAudio extends CachedResource {

	private static final String RESOURCE_TYPE = "s";

	/**
	 * The file name is "s" plus the lowercase hex of the resource hash and ".mbc". For example,
	 * hash 255 gives "sff.mbc", and hash -1 gives "sffffffff.mbc".
	 */
	private static File hashInputs(CachedResourceContext ctx) {

		Integer hash = ctx.getResourceFileHash();

		// A missing hash is treated as 0, so every context without a hash maps to the same file
		// name, "s0.mbc".
		if (hash == null) {
			hash = 0;
		}

		String fileName = RESOURCE_TYPE + Integer.toHexString(hash) + ".mbc";

		return new File(ctx.getOutputDir(), fileName);
	}

	/**
	 * Constructor.
	 * 
	 * @param ctx the resource context that contains all the data
	 * needed to construct a unique file name.
	 */
	public CachedAudio(CachedResourceContext ctx) {
		super(hashInputs(ctx));
	}

	/**
	 * Cache the given audio represented as bytes.
	 * 
	 * @param audio audio as bytes
	 */
	public void cache(byte[] audio) throws IOException {
		super.cache(audio, ResourceType.AUDIO);
	}

}
