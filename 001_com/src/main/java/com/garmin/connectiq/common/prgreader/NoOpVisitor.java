/*
 * Visitor that ignores the entry points it is given.
 */
package com.garmin.connectiq.common.prgreader;

import com.garmin.connectiq.common.prgreader.entrypoints.EntryPoints;

public class NoOpVisitor implements IPrgVisitor
{
	@Override
	public void visit(EntryPoints header)
	{
		// No-op
	}
}
