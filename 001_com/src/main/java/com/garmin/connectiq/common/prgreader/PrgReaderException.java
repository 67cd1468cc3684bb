package com.garmin.connectiq.common.prgreader;

/**
 * This is the general exception type for parsing Prg program files.
 */
public class PrgReaderException extends Exception {

    /**
     * A fixed serialVersionUID keeps serialized instances compatible while this class is
     * unchanged.
     */
    private static final long serialVersionUID = -2182956315581448302L;
    
    public PrgReaderException(String msg) {
        super(msg);
    }

    public PrgReaderException(Exception ex) {
        super(ex);
    }
}
