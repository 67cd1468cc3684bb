package com.garmin.connectiq.common.prgreader;

import java.io.DataOutputStream;
import java.io.PrintWriter;
import java.nio.ByteBuffer;

/**
 * Each section is parsed from a buffer holding only its payload, then resolved in resolve order
 * once all targeted sections are parsed, then written. The shared PrgContext carries labels from
 * one section to the next.
 */
public abstract class PrgSection {
    
    protected final String WRITE_BYTES_ERROR_FORMAT = "Unable to write '%s' bytes: %s.";
    
    /**
     * The bytes which came from the original section that can be then
     * be serialized for a patch file etc.
     */
    protected byte[] mBytes;
    
    public abstract void parse(ByteBuffer buff, PrgContext context) throws PrgReaderException;
    
    /**
     * Resolve any references in code and data.  Resolving should take the low-level offsets
     * to fields and methods will be translated to more human-readable form.  Resolution should
     * occur after all sections are parsed to ensure that labels and other low-level system
     * information is available.
     * @param context The PrgContext to use in resolution.
     */
    public void resolve(PrgContext context) throws PrgReaderException {
        // noop
    }
    
    /**
     * Write the program section instance after it has been parsed/resolved.
     * @param pw The PrintWriter to use in output.
     */
    public abstract void write(PrintWriter pw);

    /**
     * Write the program section instance after it has been parsed/resolved back to output stream.
     * @param outputStream The outputStream to use in output.
     */
    public abstract void writeBytes(DataOutputStream outputStream) throws PrgReaderException;


}
