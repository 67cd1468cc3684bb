package com.garmin.monkeybrains.asm;

/**
 * Opcode name map entry
 * 
 */
public class OpcodeMapEntry 
{
    /** Opcode value */
    public int mOp;
 
    /**
     * Mnemonic, matched exactly and case-sensitively against the opcode token text.
     */
    public String mName;
  

    /**
     * Constructor
     * 
     * @param aOp              Opcode
     * @param aName            Opcode name
     */
    public OpcodeMapEntry(int aOp, String aName)
    {
        mOp = aOp;
        mName = aName;
    }
}
