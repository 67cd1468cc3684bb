/*
 * Contract for one PRG section: it parses its own bytes and later prints them, sharing a context.
 */
package com.garmin.connectiq.common.prgreader;

import java.io.PrintWriter;
import java.nio.ByteBuffer;

public interface IPrgSection
{
	void parse(ByteBuffer reader, IPrgVisitor visitor, PrgContext context) throws PrgReaderException;

	void write(PrintWriter writer, PrgContext context);

}
