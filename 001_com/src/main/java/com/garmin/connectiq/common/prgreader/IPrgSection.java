package com.garmin.connectiq.common.prgreader;

import com.garmin.connectiq.common.prgreader.code.Code;

import java.io.PrintWriter;
import java.nio.ByteBuffer;

public interface IPrgSection
{
	/**
	 * The buffer holds only this section's bytes, without sentinel or length.
	 */
	void parse(ByteBuffer reader, IPrgVisitor visitor, PrgContext context) throws Code.UnknownOpcodeError;

	void write(PrintWriter writer, PrgContext context);

}
