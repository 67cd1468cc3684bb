/*
 * Contract for reading a PRG byte stream and reporting its contents to a visitor.
 */
package com.garmin.connectiq.common.prgreader;

import java.io.DataInputStream;
import java.io.IOException;

public interface IPrgParser
{
	void parse(DataInputStream prgDis, IPrgVisitor prgVisitor) throws IOException, PrgReaderException;
}
