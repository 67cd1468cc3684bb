/*
 * Wraps a container definition from the assembly parse tree as a JSON resource record. The
 * constructor turns each integer literal into one byte. `write` emits a type byte, a four-byte
 * length, the bytes and a trailing zero, and `size` counts the same layout.
 */
package com.garmin.monkeybrains.asm;

import com.garmin.connectiq.common.antlr.assembler.AsmParser;
import com.garmin.connectiq.common.monkeyc.ResourceType;

import java.io.DataOutput;
import java.io.IOException;
import java.util.List;

public class Containerdef implements AssemblerEntry {

    private final byte[] mData;

    public Containerdef(AsmParser.ContainerdefContext ctx) {
        this.mData = toBytes(ctx.integerLiteral());
    }

    /**
     * Each literal is cut to its low eight bits by the cast, so 300 becomes 44 (300 - 256).
     */
    private byte[] toBytes(List<AsmParser.IntegerLiteralContext> list) {
        byte[] result = new byte[list.size()];

        int count = 0;
        for (AsmParser.IntegerLiteralContext c : list) {
            result[count++] = (byte) parseLiteral(c);
        }
        return result;
    }

    /**
     * Decimal text is parsed as is, and hex drops the first two characters before parsing in base
     * 16, so "0x1F" gives 31. Octal parses the whole text in base 8, so "017" gives 15. A literal
     * matching none of these gives 0.
     */
    private int parseLiteral(AsmParser.IntegerLiteralContext c) {

        int result = 0;

        if (c.IntNumber() != null) {
            result = Integer.parseInt(c.getText());
        } else if (c.HexNumber() != null) {
            String value = c.getText().substring(2, c.getText().length());
            result = Integer.parseInt(value, 16);
        } else if (c.OctalNumber() != null) {
            result = Integer.parseInt(c.getText(), 8);
        }

        return result;
    }

    @Override
    public int size() {
        // 1 type byte + 4 length bytes + data + 1 terminating zero byte, so 10 data bytes make 16.
        return mData != null ? mData.length + 6 : 0;
    }

    @Override
    public void resolve(Assembler assembler, SymbolTable symbolMap,
                        SymbolTable labelMap, int offset) throws AssemblerException {
        if (mData == null) {
            throw new AssemblerException("Cannot resolve container definition");
        }
    }

    @Override
    public void write(DataOutput output) throws IOException {
        output.writeByte(ResourceType.JSON.getTvmResourceId());
        // The length written counts the data bytes only, not the trailing zero.
        output.writeInt(mData.length);
        output.write(mData);
        output.write(0);
    }

}
