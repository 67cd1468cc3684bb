package com.garmin.connectiq.common.prgreader.code;

import com.garmin.connectiq.common.monkeyc.AssemblerOpcode;
import com.garmin.connectiq.common.prgreader.PrgContext;
import com.garmin.connectiq.common.prgreader.PrgReaderException;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Represents the 'EXTENDEDCODE' PRG file section. Refer the 
 * {@link com.garmin.connectiq.common.prgreader.PrgSection} class for more documentation.
 */
public class ExtendedCode extends Code {

    /**
     * The 'EXTENDEDCODE' section label prefix string.
     */
    public static final String EXTENDED_CODE_LABEL_PREFIX = "extendedCodeLabel_";

    /**
     * The 'EXTENDEDCODE' section page break label format string.
     */
    private static final String PAGE_BREAK_FORMAT = "page_break_<%d>:";

    /**
     * The 'EXTENDEDCODE' section page break end label format string.
     */
    private static final String PAGE_BREAK_END_FORMAT = "page_break_end_<%d>:";

    /**
     * The 'EXTENDEDCODE' section code label string format.
     */
    private static final String CODE_LABEL_FORMAT = "%s:";

    /**
     * The size (in bytes) of each page of extended code.
     */
    private final List<Integer> mPageSizes = new ArrayList<Integer>();
    
    /**
     * The offsets to the beginning of each page in the extended code section.
     */
    private final List<Integer> mPageOffsets = new ArrayList<Integer>();
    
    /**
     * The page index (value) of an offset (key) to the end of a page.
     */
    private final Map<Integer, Integer> mPageEndOffsets = new HashMap<Integer, Integer>();
    
    /**
     * The number of bytes in each page of extended code.
     */
    private int mPageSize = 0;
    
    /**
     * The number of pages in the extended code.
     */
    private int mNumPages = 0;
    
    /**
     * The page index pointer used to parse the extended code section.
     */
    private int mPageIndex = 0;
    
    /**
     * The layout is page size, page count, one size int per page, padding length, padding bytes,
     * then opcodes. Each missing piece raises its own exception. A section with no opcode bytes
     * after the padding is accepted.
     */
    @Override
    public void parse(final ByteBuffer data, final PrgContext prgContext) throws PrgReaderException {
        // Parse the section.
        mBytes = data.array();
        
        if (data.hasRemaining()) {
            mPageSize = data.getInt();
            if (data.hasRemaining()) {
                mNumPages = data.getInt();
                
                // Read the page sizes.
                for (; data.hasRemaining() && mPageIndex < mNumPages; mPageIndex++) {
                    final int size = data.getInt();
                    mPageSizes.add(size);
                }
                
                // Fewer size ints than the declared count fails here. A negative count fails too,
                // since the index stays at zero. mPageIndex is reused below as the page currently
                // being parsed.
                if (mPageIndex != mNumPages) {
                    throw new PrgReaderException("Could not read EXTENDEDCODE section page sizes.");
                } else if (data.hasRemaining()) {
                    // Read the padding.
                    final int paddingSize = data.getInt();
                    // Bounds are checked before allocating, so a negative or oversized padding
                    // length raises a reader exception rather than a runtime one.
                    if (paddingSize < 0 || paddingSize > data.remaining()) {
                        throw new PrgReaderException("Could not read EXTENDEDCODE section padding.");
                    }
                    final byte[] padding = new byte[paddingSize];
                    try {
                        data.get(padding);
                    } catch (final Exception ex) {
                        throw new PrgReaderException("Could not read EXTENDEDCODE section padding.");
                    }
                    
                    // Parse the opcodes.
                    mPageIndex = 0;
                    // Copying the rest into a fresh buffer makes opcode offsets count from the
                    // first opcode byte. LGOTO targets are resolved against these same offsets.
                    final ByteBuffer extendedData = ByteBuffer.allocate(data.remaining());
                    extendedData.put(data);
                    extendedData.rewind();
                    while (extendedData.hasRemaining()) {
                        // mSize starts at zero on a fresh instance, so a page start is recorded
                        // only when an opcode begins at a whole multiple of the page size. With
                        // 4096-byte pages, that is at 0, 4096 and 8192.
                        final int codeOffset = extendedData.position();
                        
                        // Save the page offset.
                        if (mSize % mPageSize == 0) {
                            mPageOffsets.add(codeOffset);
                        }
                        
                        // Parse opcode.
                        final int op = extendedData.get();
                        final AssemblerOpcode asmOpcode = AssemblerOpcode.getOpcodeFromOrdinal(op);
                        Opcode opcode = null;
                        if (asmOpcode == null) {
                            throw new PrgReaderException("Unrecognized opcode: " + Integer.toString(op));
                        } else if (AssemblerOpcode.LGOTO == asmOpcode) {
                            // Get the lgoto label argument.
                            final List<Integer> arguments = new ArrayList<Integer>();
                            // LGOTO is decoded here because Code.getOpcode has no case for it and
                            // would read no argument.
                            final int argument = extendedData.getInt();
                            arguments.add(argument);
                            final String label = generateLGotoLabel(argument);
                            opcode = new Opcode(codeOffset, asmOpcode, label, 0, arguments);
                        } else {
                            opcode = getOpcode(extendedData, prgContext, codeOffset, asmOpcode);
                        }
                        
                        mOpcodes.add(opcode);
                        mSize += opcode.getSize();
                        
                        // This check runs only while the current page has a recorded start. Once
                        // that page's bytes reach its stored size, the last opcode's offset marks
                        // the page end and counting moves to the next page.
                        if (mPageOffsets.size() == mPageIndex + 1) {
                            final int pageSize = mSize - mPageOffsets.get(mPageIndex);
                            if (mPageSizes.get(mPageIndex) == pageSize) {
                                mPageEndOffsets.put(codeOffset, mPageIndex++);
                            }
                        }
                    }
                    
                    updateCodeLabels(prgContext);
                } else {
                    throw new PrgReaderException("Could not read EXTENDEDCODE section padding.");
                }
            } else {
                throw new PrgReaderException("Could not read EXTENDEDCODE section number of pages.");
            }
        } else {
            throw new PrgReaderException("Could not read EXTENDEDCODE section page size.");
        }
    }
    
    @Override
    public void write(final PrintWriter pw) {
        pw.println("EXTENDEDCODE");
        write(pw, mOpcodes);
        pw.println("END");
    }
    
    /**
     * Writes the given opcodes to the {@link PrintWriter}.
     * @param pw The print writer.
     * @param opcodes The opcodes to write to the print writer.
     */
    private void write(final PrintWriter pw, final List<Opcode> opcodes) {
        // Write the opcodes.
        mPageIndex = 0;
        // The page counter is reset on each call, so writing more than once gives the same output.
        for (final Opcode opcode : opcodes) {
            final int offset = opcode.getOffset();
            
            // Write the page break if applicable.
            if (mPageIndex < mPageOffsets.size()) {
                final Integer pageOffset = mPageOffsets.get(mPageIndex);
                if (pageOffset == offset) {
                    pw.println(String.format(PAGE_BREAK_FORMAT, mPageIndex++));
                }
            }
            
            // Write the opcode's codeLabel if applicable.
            final String codeLabel = mCodeLabelTable.get(offset);
            if (codeLabel != null) {
                pw.println(String.format(CODE_LABEL_FORMAT, codeLabel));
            }
            
            // Write the opcode.
            opcode.write(pw);
            
            // Write the page end if applicable.
            final Integer pageIndex = mPageEndOffsets.get(offset);
            if (pageIndex != null) {
                pw.println(String.format(PAGE_BREAK_END_FORMAT, pageIndex));
            }
        }       
    }
    
    @Override
    public void writeBytes(final DataOutputStream outputStream) throws PrgReaderException {
        if (mBytes != null) {
            try {
                outputStream.writeInt(-1059188563);
                outputStream.writeInt(mBytes.length);
                if (mBytes.length > 0) {
                    outputStream.write(mBytes);
                }
            } catch (final IOException ex) {
                final String message = String.format("Unable to write '%s' bytes: %s.",
                        "EXTENDEDCODE", ex.getMessage());
                throw new PrgReaderException(message);
            }
        }
    }
    
    @Override
    protected String generateLabel(final int offset) {
        return EXTENDED_CODE_LABEL_PREFIX + "<" + Integer.toString(offset) + ">";
    }
    
    /**
     * Generates a label for an LGOTO jump instruction.
     */
    private String generateLGotoLabel(final int offset) throws PrgReaderException {
        // Only the low 24 bits are used as the target offset. With 4096-byte pages, 8192 lands
        // exactly on page 2 and gets the page break label, while 8200 gets an extended code label.
        // Targets beyond the last page throw.
        final int absoluteOffset = offset & 0xffffff;
        final int pageIndex = absoluteOffset / mPageSize;
        if (pageIndex >= 0 && pageIndex < mNumPages) {
            if (absoluteOffset % mPageSize == 0) {
                return String.format(PAGE_BREAK_FORMAT, pageIndex);
            } else {
                return generateLabel(absoluteOffset);
            }
        } else {
            throw new PrgReaderException(String.format(
                    "Invalid EXTENDEDCODE section page index '%d'.", pageIndex));
        }
    }
    
    @Override
    public void updateCodeLabels(final PrgContext context) {
        // Merges the context's extended-code labels in place of the base class's code labels.
        mCodeLabelTable.putAll(context.getExtendedCodeLabelTable());
    }
}
