/*
 * Wraps a parsed drawable in a DrawableResource keyed by the drawable's id, so it can be emitted
 * with the other resources.
 */
package com.garmin.monkeybrains.resourcecompiler.drawables;

import com.garmin.monkeybrains.compiler2.Compiler2;
import com.garmin.monkeybrains.compiler2.ir.meta.FileInfo;
import com.garmin.monkeybrains.resourcecompiler.Resource;
import com.garmin.monkeybrains.resourcecompiler.ResourceCompilerContext;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class DrawableProcessor {

	public DrawableProcessor() {
	}

	public Resource processDrawable(IBasicDrawable aDrawable, ResourceCompilerContext aContext, Compiler2.ApplicationScope aScope, FileInfo info) throws UnsupportedEncodingException, IOException, Exception 
	{		
		// The cast requires the drawable passed in to extend BasicDrawable; any other
		// implementation throws ClassCastException here.
		BasicDrawable basicDrawable = (BasicDrawable)aDrawable;
        return new DrawableResource(aContext, basicDrawable.getId(), basicDrawable, aScope, info);
	}

}
