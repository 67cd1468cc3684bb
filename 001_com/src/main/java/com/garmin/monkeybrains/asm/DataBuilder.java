/*
 * Walks an assembly parse tree as an ANTLR listener and adds a `ByteData` entry to the assembler
 * for each byte-data node it leaves, so entries are added in source order. Plain byte data becomes
 * one byte per integer literal. Resource byte data is a leading literal byte followed by hex
 * bytes. Embedded byte data is read whole from a file in the cached-resources folder. Read
 * failures and a missing folder are reported through `Assembler.error` rather than thrown, and no
 * entry is added for that node.
 */
package com.garmin.monkeybrains.asm;

import com.garmin.connectiq.common.antlr.assembler.AsmBaseListener;
import com.garmin.connectiq.common.antlr.assembler.AsmParser;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.antlr.v4.runtime.tree.TerminalNode;
import org.apache.commons.io.FileUtils;

/**
 * Builder class for bytedata objects.
 *
 */
public class DataBuilder extends AsmBaseListener {

    private final Assembler mAssembler;
    /**
     * May be null, in which case every embedded byte-data node is reported as an error.
     */
    private final File mCachedResources;

    public DataBuilder(Assembler assembler, File cachedResources) {
        this.mAssembler = assembler;
        this.mCachedResources = cachedResources;
    }

    @Override
    public void exitBytedata(AsmParser.BytedataContext ctx) {
        byte[] data = toBytes(ctx.integerLiteral());
        ByteData b = new ByteData(data);
        mAssembler.addAssemblerEntry(b);
    }

    @Override
    public void exitResourcebytedata(AsmParser.ResourcebytedataContext ctx) {
        List<TerminalNode> hexValues = ctx.HexNumber();
        // One extra slot in front holds the leading literal. For example, a literal 5 followed by
        // 0x0A and 0xFF gives the bytes 5, 10, -1.
        byte[] data = new byte[hexValues.size() + 1];
        data[0] = (byte) parseLiteral(ctx.integerLiteral());
        int count = 1;

        for (TerminalNode node : hexValues) {
            data[count++] = (byte) parseHexNumber(node);
        }

        ByteData b = new ByteData(data);
        mAssembler.addAssemblerEntry(b);
    }

    @Override
    public void exitEmbeddedBytedata(AsmParser.EmbeddedBytedataContext ctx) {
        if (mCachedResources != null) {
            // The file name from the token is resolved relative to the cached-resources folder.
            String filename = ctx.CacheFilename().toString();
            File resource = new File(mCachedResources, filename);
            try {
                byte[] data = FileUtils.readFileToByteArray(resource);
                ByteData b = new ByteData(data);
                mAssembler.addAssemblerEntry(b);
            } catch (IOException e) {
                mAssembler.error(String.format("Could not read cached resource at %s.", resource.getPath()));
            }
        } else {
            mAssembler.error("Found embedded byte data, but no cached resources folder was provided.");
        }
    }

    /**
     * Each literal keeps only its low eight bits.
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
     * Gives 0 for a literal that is none of decimal, hex or octal. Octal text is parsed whole in
     * base 8.
     */
    private int parseLiteral(AsmParser.IntegerLiteralContext c) {

        int result = 0;

        if (c.IntNumber() != null) {
            result = Integer.parseInt(c.getText());
        } else if (c.HexNumber() != null) {
            result = parseHexNumber(c.HexNumber());
        } else if (c.OctalNumber() != null) {
            result = Integer.parseInt(c.getText(), 8);
        }

        return result;
    }

    /**
     * Drops the first two characters (the hex prefix) and parses the rest in base 16, so "0xff"
     * gives 255.
     */
    private int parseHexNumber(TerminalNode node) {
        String value = node.getText().substring(2, node.getText().length());
        return Integer.parseInt(value, 16);
    }

}
