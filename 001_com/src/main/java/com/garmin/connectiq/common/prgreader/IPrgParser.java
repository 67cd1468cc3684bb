package com.garmin.connectiq.common.prgreader;

import com.garmin.connectiq.common.prgreader.code.Code;

import java.io.DataInputStream;
import java.io.IOException;

public interface IPrgParser
{
	/**
	 * Implementations pass the visitor to each section they parse.
	 */
	void parse(DataInputStream prgDis, IPrgVisitor prgVisitor) throws IOException, Code.UnknownOpcodeError;
}
