/*
 * Parses a symbols section into a label table followed by symbol entries, each decoded by
 * Stringdef, and prints every entry beneath the label whose id equals the entry's position. parse
 * has to run before write, which reads the table that parse builds. writeBytes writes the kept
 * section bytes back behind a fixed int and their length.
 */
package com.garmin.connectiq.common.prgreader.symbols;

import com.garmin.connectiq.common.prgreader.PrgContext;
import com.garmin.connectiq.common.prgreader.PrgReaderException;
import com.garmin.connectiq.common.prgreader.PrgSection;
import com.garmin.connectiq.common.prgreader.data.Stringdef;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Container class for a symbols section contained in a PRG file.
 */
public class Symbols extends PrgSection {

    public static final String SYMBOL_SECTION_LABEL_PREFIX = "symbolLabel_";
    private static final String SYMBOL_FORMAT = "%s:%n %s;";

    /**
     * Keyed by the entry's absolute buffer position. Unlike in the string resource section, the
     * label table's bytes count toward each key.
     */
    private final LinkedHashMap<Integer, String> mLabelToSymbolMap;
    private SymbolTable mSymbolTable;

    public Symbols()
    {
        mLabelToSymbolMap = new LinkedHashMap<>();
    }

    @Override
    public void parse(ByteBuffer reader, PrgContext prgContext)
    {
        mBytes = reader.array();
        mSymbolTable = new SymbolTable(reader);

        while(reader.hasRemaining()) {
            // The position is taken before the leading byte is skipped, so both the key and the
            // offset handed to Stringdef point at the entry's first byte.
            int symbolOffset = reader.position();
            // Skip the leading byte of the entry.
            reader.get();
            // The loop only advances if Stringdef consumes the rest of the entry from the reader.
            Stringdef sd = new Stringdef(reader, symbolOffset);
            mLabelToSymbolMap.put(symbolOffset, sd.getString());
        }
    }

    @Override
    public void write(PrintWriter pw)
    {
        pw.println("SYMBOLS");
        Map<Integer, String> labelMap = mSymbolTable.getLabelTable();
        Iterator<Map.Entry<Integer, String>> symbolIterator = mLabelToSymbolMap.entrySet().iterator();
        while (symbolIterator.hasNext()) {
            Map.Entry<Integer, String> e = symbolIterator.next();
            Integer labelId = e.getKey();
            // A position with no matching label prints as "null".
            pw.println(String.format(SYMBOL_FORMAT, labelMap.get(labelId), e.getValue()));
        }
        pw.println("END");
    }

    /**
     * Write the symbols to an {@link DataOutputStream}.
     *
     * @param outputStream The {@link DataOutputStream} to write the symbols to.
     *
     * @throws PrgReaderException
     */
    @Override
    public void writeBytes(DataOutputStream outputStream) throws PrgReaderException
    {
        if (mBytes != null) {
            try {
                // Writes a fixed int, then the byte count, then the raw bytes; an empty array
                // writes only the two ints.
                outputStream.writeInt(1461170197);
                outputStream.writeInt(mBytes.length);
                if (mBytes.length > 0) {
                    outputStream.write(mBytes);
                }
            } catch (IOException ex) {
                String message = String.format("Unable to write '%s' bytes: %s.", "SYMBOLS", ex.getMessage());
                throw new PrgReaderException(message);
            }
        }
    }

    //- Getters and setters ----------------------------------------------------------------------------------------------------------------

    public LinkedHashMap<Integer, String> getLabelToSymbolMap()
    {
        return mLabelToSymbolMap;
    }

}
