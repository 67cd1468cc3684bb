package com.garmin.monkeybrains.asm.values;

/**
 * For example, method 5 with 2 arguments gives 0x40020005. methodNum must stay below 65536 or it
 * overlaps the argument count.
 */
public class NativeMethodValue extends MethodValue {
    public NativeMethodValue(int methodNum, int argCount) {
        // native flag, argument count in bits 16 and up, method number in the low bits
        super(0x40000000 | methodNum | argCount << 16);
    }
}
