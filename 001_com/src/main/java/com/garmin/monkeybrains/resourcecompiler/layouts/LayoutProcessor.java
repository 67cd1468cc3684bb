/*
 * Turns a parsed Layout into a LayoutResource, passing along the compiler context, application
 * scope and source FileInfo; the resource later emits the layout as Monkey C code.
 */
package com.garmin.monkeybrains.resourcecompiler.layouts;

import com.garmin.monkeybrains.compiler2.Compiler2;
import com.garmin.monkeybrains.compiler2.ir.meta.FileInfo;
import com.garmin.monkeybrains.resourcecompiler.Resource;
import com.garmin.monkeybrains.resourcecompiler.ResourceCompilerContext;
import com.garmin.monkeybrains.resourcecompiler.drawables.Layout;

public class LayoutProcessor {

	public Resource processLayout(final Layout aLayout, final ResourceCompilerContext aContext, final Compiler2.ApplicationScope aScope, final FileInfo fileInfo)
	{
		return new LayoutResource(aContext, aLayout, aScope, fileInfo);
	}
}
