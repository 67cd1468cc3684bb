/*
 * Keeps the raw bytes of a debug XML document, read fully at construction from a stream or a file
 * path; getBytesAsStream returns a new stream over the same bytes on each call, so it can be
 * parsed repeatedly.
 */
package com.garmin.monkeybrains.compiler;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class DebugXml
{
    private final byte[] mDebugXml;

    public DebugXml(InputStream debugXmlStream) throws IOException
    {
        mDebugXml = IOUtils.toByteArray(debugXmlStream);
    }

    public DebugXml(String debugXmlFilepath) throws IOException
    {
        this(new ByteArrayInputStream(FileUtils.readFileToByteArray(new File(debugXmlFilepath))));
    }

    public byte[] getBytes()
    {
        return mDebugXml;
    }

    public ByteArrayInputStream getBytesAsStream()
    {
        return new ByteArrayInputStream(mDebugXml);
    }
}
