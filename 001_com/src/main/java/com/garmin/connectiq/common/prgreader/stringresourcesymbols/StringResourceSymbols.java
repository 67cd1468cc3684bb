/*
 * Parses a string resource symbols section into a label table followed by a run of symbol entries,
 * and prints each entry under the label whose id equals the entry's offset. parse must run before
 * write, since the label table is only built there. writeBytes writes the kept bytes back
 * unchanged, with a fixed int and a length in front.
 */
package com.garmin.connectiq.common.prgreader.stringresourcesymbols;

import com.garmin.connectiq.common.prgreader.PrgContext;
import com.garmin.connectiq.common.prgreader.PrgReaderException;
import com.garmin.connectiq.common.prgreader.PrgSection;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Container class for a stringResourceSymbols section contained in a PRG file.
 */
public class StringResourceSymbols extends PrgSection {

    private static final String SYMBOL_FORMAT = "%s:%n %s;";

    /**
     * Keyed by each entry's offset from the first byte after the label table, in read order, so
     * write prints entries in file order.
     */
    private final LinkedHashMap<Integer, StringResourceSymbol> mLabelToSymbolMap;
    private StringResourceSymbolTable mStringResourceSymbolTable;

    public StringResourceSymbols()
    {
        mLabelToSymbolMap = new LinkedHashMap<>();
    }

    @Override
    public void parse(ByteBuffer reader, PrgContext prgContext) throws PrgReaderException
    {
        mBytes = reader.array();
        mStringResourceSymbolTable = new StringResourceSymbolTable(reader);
        // Offsets are measured from here, not from the start of the section. For example, the
        // first entry is at 0, and after an entry made of a 2-byte length, "ab" and a NUL, the
        // next is at 5.
        int symbolTableOffset = reader.position();
        // Each constructor call consumes a whole entry, which is what moves this loop forward.
        while(reader.hasRemaining()) {
            int offset = reader.position() - symbolTableOffset;
            StringResourceSymbol resource = new StringResourceSymbol(reader);
            mLabelToSymbolMap.put(offset, resource);
        }
    }

    @Override
    public void write(PrintWriter pw)
    {
        pw.println("STRING RESOURCE SYMBOLS");
        Map<Integer, String> labelMap = mStringResourceSymbolTable.getLabelTable();
        Iterator<Map.Entry<Integer, StringResourceSymbol>> symbolIterator = mLabelToSymbolMap.entrySet().iterator();
        while (symbolIterator.hasNext()) {
            Map.Entry<Integer, StringResourceSymbol> e = symbolIterator.next();
            Integer labelId = e.getKey();
            // An offset with no label prints as "null", since get returns null and %s formats it
            // that way.
            pw.println(String.format(SYMBOL_FORMAT, labelMap.get(labelId), e.getValue().getSymbol()));
        }
        pw.println("END");
    }

    /**
     * Write the stringResourceSymbols to an {@link DataOutputStream}.
     *
     * @param outputStream The {@link DataOutputStream} to write the stringResourceSymbols to.
     *
     * @throws PrgReaderException
     */
    @Override
    public void writeBytes(DataOutputStream outputStream) throws PrgReaderException
    {
        if (mBytes != null) {
            try {
                // Writes a fixed int, then the byte count, then the bytes; only the length field
                // depends on the content.
                outputStream.writeInt(-1163025067);
                outputStream.writeInt(mBytes.length);
                if (mBytes.length > 0) {
                    outputStream.write(mBytes);
                }
            } catch (IOException ex) {
                String message = String.format("Unable to write '%s' bytes: %s.", "STRING RESOURCE SYMBOLS", ex.getMessage());
                throw new PrgReaderException(message);
            }
        }
    }

    //- Getters and setters ----------------------------------------------------------------------------------------------------------------

    public LinkedHashMap<Integer, StringResourceSymbol> getLabelToSymbolMap()
    {
        return mLabelToSymbolMap;
    }

}
