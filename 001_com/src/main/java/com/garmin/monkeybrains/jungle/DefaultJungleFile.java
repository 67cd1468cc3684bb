/*
 * Holds the contents of a default.jungle file in memory so they can be read any number of times.
 * The constructor drains and closes the given stream, and getInputStream returns a fresh stream
 * over the stored bytes on each call. The no-argument constructor loads the file from the SDK
 * folder.
 */
package com.garmin.monkeybrains.jungle;

import com.garmin.monkeybrains.Monkeybrains;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class DefaultJungleFile extends File {
    private static final long serialVersionUID = 6970745458312740287L;

    public static final String DEFAULT_JUNGLE_FILENAME = "default.jungle";
    
    private final byte[] mBytes;

    private final InputStream mUnderlyingInputStream;

    protected DefaultJungleFile(InputStream defaultJungleInputStream) throws IOException {
        // The File path is only the bare name, relative to the working directory, not the location
        // the bytes were read from.
        super(DEFAULT_JUNGLE_FILENAME);
        mUnderlyingInputStream = defaultJungleInputStream;
        mBytes = IOUtils.toByteArray(mUnderlyingInputStream);
        // The stream is closed here; every later read goes through the byte copy.
        mUnderlyingInputStream.close();
    }
    
    protected DefaultJungleFile() throws IOException {
        this(FileUtils.openInputStream(new File(Monkeybrains.getSdkPath().getAbsolutePath() + File.separator + "default.jungle")));
    }
    
    protected InputStream getInputStream() {
        return new ByteArrayInputStream(mBytes);
    }
}
