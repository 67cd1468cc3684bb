package com.garmin.connectiq.common.prgreader.code;

import com.garmin.connectiq.common.monkeyc.AssemblerOpcode;
import com.garmin.connectiq.common.prgreader.PrgContext;
import com.garmin.connectiq.common.prgreader.PrgReaderException;
import com.garmin.connectiq.common.prgreader.PrgSection;
import com.garmin.connectiq.common.prgreader.Utils;
import com.garmin.connectiq.common.prgreader.data.Containerdef;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Represents the 'CODE' PRG file section. Refer the {@link PrgSection} class 
 * for more documentation.
 */
public class Code extends PrgSection {
    
    /**
     * The 'CODE' section label prefix string.
     */
    public static final String CODE_LABEL_PREFIX = "codeLabel_";

    /**
     * The 'CODE' section API label prefix string.
     */
    public static final String API_CODE_LABEL_PREFIX = "apiCodeLabel_";

    /**
     * The 'CODE' section native function label prefix string.
     */
    public static final String NATIVE_FUNCTION_LABEL_PREFIX = "nativeLabel_";  
    
    /**
     * The 'CODE' section label string format.
     */
    private static final String CODE_LABEL_FORMAT = "%s:";
    
    /**
     * Enumerates the different code types.
     */
    public enum CodeType {
        TRADITIONAL,
        EXTENDED;
        
        /**
         * Gets the code type for the given code section offset.
         */
        public static CodeType getCodeType(final int offset) {
            // Offsets whose section part matches this one value are extended code. Every other
            // section, including unknown ones, counts as traditional.
            final int section = Utils.getSectionOffset(offset);
            switch (section) {
                case 1342177280:
                    return CodeType.EXTENDED;
                default:
                    return CodeType.TRADITIONAL;
            }
        }
    }
    
    /**
     * The list of opcodes that make up this section.
     */
    protected final List<Opcode> mOpcodes = new ArrayList<Opcode>();
    
    /**
     * The mapping of code label offsets to the label strings.
     */
    protected final Map<Integer, String> mCodeLabelTable = new HashMap<Integer, String>();
    
    /**
     * A list of the opcodes that make up the background section of the program.
     */
    private final List<Opcode> mBackgroundOpcodes = new ArrayList<Opcode>();
    
    /**
     * A list of the opcodes that make up the glance section of the program.
     */   
    private final List<Opcode> mGlanceOpcodes = new ArrayList<Opcode>();
    
    /**
     * A list of the opcodes that make up the foreground section of the program.
     */   
    private final List<Opcode> mForegroundOpcodes = new ArrayList<Opcode>();
    
    /**
     * The size of the code section in bytes.
     */
    protected int mSize = 0;
    
    /**
     * Decodes opcodes until the buffer is empty, then splits them by offset and merges labels from
     * the context. One unknown opcode byte aborts the whole parse.
     */
    @Override
    public void parse(final ByteBuffer data, final PrgContext prgContext) throws PrgReaderException {
        // Parse the section.
        mBytes = data.array();
        while (data.hasRemaining()) {
            final int codeOffset = data.position();
            final int op = data.get();
            final AssemblerOpcode asmOpcode = AssemblerOpcode.getOpcodeFromOrdinal(op);
            Opcode opcode = null;
            if (asmOpcode == null) {
                throw new PrgReaderException("Unrecognized opcode: " + Integer.toString(op));
            } else {
                opcode = getOpcode(data, prgContext, codeOffset, asmOpcode);
            }
            mOpcodes.add(opcode);
            // mSize equals the bytes consumed only while Opcode.getSize agrees with what getOpcode
            // reads for each opcode.
            mSize += opcode.getSize();
        }
        
        // Generate the backgroundCode, glanceCode, and foregroundCode opcode
        // lists.
        final int backgroundOffset =
                prgContext.getOffsets(PrgContext.PolyAppType.BACKGROUND).getCodeOffset();
        final int glanceOffset =
                prgContext.getOffsets(PrgContext.PolyAppType.GLANCE).getCodeOffset();
        // Each opcode goes to exactly one list. Offsets below the background code offset are
        // background, offsets below the glance offset are glance, and the rest are foreground. If
        // the background offset is above the glance offset, the glance list stays empty.
        for (final Opcode opcode : mOpcodes) {
            final int opCodeOffset = opcode.getOffset();
            if (opCodeOffset < backgroundOffset) {
                mBackgroundOpcodes.add(opcode);
            } else if (opCodeOffset < glanceOffset) {
                mGlanceOpcodes.add(opcode);
            } else {
                mForegroundOpcodes.add(opcode);
            }
        }
        // Context labels are merged last, so where an offset also has a generated branch label,
        // the context's string wins.
        updateCodeLabels(prgContext);
    }
    
    /**
     * Returns an opcode for the given opcode type.
     */
    protected Opcode getOpcode(final ByteBuffer data, final PrgContext prgContext,
                               final int codeOffset, final AssemblerOpcode asmOpcode)
            throws PrgReaderException {
        // Each case must consume exactly the bytes Opcode.getSize counts. Otherwise every later
        // opcode is decoded from the wrong position.
        final List<Integer> arguments = new ArrayList<Integer>();
        long longArgument = 0;
        String labelArgument = null;
        switch (asmOpcode) {
            case IPUSH: 
            case FPUSH:
            case SPUSH:
            case CPUSH:
            case GETSELFV:
            case GETSV:
                arguments.add(data.getInt());
                break;
            case IPUSH1:
                arguments.add((int) data.get());
                break;
            case IPUSH2:
                arguments.add((int) data.getShort());
                break;
            case IPUSH3:
                // The first byte is signed and the next two are unsigned, which gives a
                // sign-extended 24-bit value. FF 00 01 becomes -65535.
                final int argument = data.get() << 16 
                        | Utils.getUnsignedByte(data) << 8 
                        | Utils.getUnsignedByte(data);
                arguments.add(argument);
                break;
            case LPUSH:
            case DPUSH:
                longArgument = data.getLong();
                break;
            case NEWS:
                final int stringdefIndex = data.getInt();
                arguments.add(stringdefIndex);
                labelArgument = prgContext.getStringdefLabel(stringdefIndex);
                // An unknown string index gets a placeholder label built from the index instead of
                // failing.
                if (labelArgument == null) {
                    labelArgument = "str_<" + Integer.toString(stringdefIndex) + ">";
                }
                break;
            case BAPUSH:
            case APUSH:
            case HPUSH:
                final int containerdefIndex = data.getInt();
                arguments.add(containerdefIndex);
                final String containerLabel = prgContext.getContainerdefLabel(containerdefIndex);
                // A missing container label falls back to this opcode's type prefix plus the
                // index.
                if (containerLabel == null) {
                    final String labelPrefix =
                            Containerdef.ContainerdefType.getLabelFromOpcode(asmOpcode);
                    labelArgument = labelPrefix + "<" + Integer.toString(containerdefIndex) + ">";
                } else {
                    labelArgument = containerLabel;
                }
                break;
            case INVOKE:
            case LGETV:
            case LPUTV:
            case INCSP:
            case BPUSH:
            case DUP:
            case ARGC:
                arguments.add(Utils.getUnsignedByte(data));
                break;
            case ARGCINCSP:
                arguments.add(Utils.getUnsignedByte(data));
                arguments.add(Utils.getUnsignedByte(data));
                break;
            case GETMV:
                arguments.add(data.getInt());
                arguments.add(data.getInt());
                break;
            case GETLOCALV:
                arguments.add(Utils.getUnsignedByte(data));
                arguments.add(data.getInt());
                break;
            case GOTO:
            case BT:
            case BF:
            case JSR:
                // The 16-bit displacement is signed and relative to the position after it. An
                // opcode at 10 with displacement -5 reads up to 13 and targets 8. Each target is
                // recorded so write can print a label before the opcode at that offset.
                final int value = data.getShort();
                arguments.add(value);
                final int offset = data.position() + value;
                labelArgument = generateLabel(offset);
                mCodeLabelTable.put(offset, labelArgument);
                break;
            default:
                // No argument information required.
                break;
        }
        
        return new Opcode(codeOffset, asmOpcode, labelArgument, longArgument, arguments);
    }

    @Override
    public void resolve(final PrgContext prgContext) throws PrgReaderException {
        for (final Opcode opcode : mOpcodes) {
            opcode.resolve(prgContext);
        }
    }
    
    @Override
    public void write(final PrintWriter pw) {
        pw.println("CODE");
        
        // Code is written in the order: background, glance, foreground.
        if (!mBackgroundOpcodes.isEmpty()) {
            write(pw, mBackgroundOpcodes);
            pw.println(String.format(CODE_LABEL_FORMAT, "<endBackgroundCode>"));
        }
        
        if (!mGlanceOpcodes.isEmpty()) {
            write(pw, mGlanceOpcodes);
            pw.println(String.format(CODE_LABEL_FORMAT, "<endGlanceCode>"));
        }
        
        // The foreground part is written even when empty. The boundary labels above appear only
        // after a non-empty part.
        write(pw, mForegroundOpcodes);
        pw.println("END");
    }
    
    /**
     * Writes the given opcodes to the {@link PrintWriter}.
     * @param pw The print writer.
     * @param opcodes The opcodes to write to the print writer.
     */
    private void write(final PrintWriter pw, final List<Opcode> opcodes) {
        for (final Opcode opcode : opcodes) {
            // Write the opcode's codeLabel if applicable.
            final String codeLabel = mCodeLabelTable.get(opcode.getOffset());
            // Labels are keyed by exact opcode offset, so a target that falls inside an opcode's
            // bytes is never printed.
            if (codeLabel != null) {
                pw.println(String.format(CODE_LABEL_FORMAT, codeLabel));
            }
            
            // Write the opcode.
            opcode.write(pw);
        }
    }
    
    @Override
    public void writeBytes(final DataOutputStream outputStream) throws PrgReaderException {
        // Writes the bytes kept at parse time, not a re-encoding of mOpcodes, so resolved symbols
        // and labels do not affect the output.
        if (mBytes != null) {
            try {
                outputStream.writeInt(-1059145026);
                outputStream.writeInt(mBytes.length);
                if (mBytes.length > 0) {
                    outputStream.write(mBytes);
                }
            } catch (final IOException ex) {
                final String message = String.format("Unable to write '%s' bytes: %s.",
                        "CODE", ex.getMessage());
                throw new PrgReaderException(message);
            }
        }
    }
    
    /**
     * Generates a code label for the given offset.
     * @param offset The offset in the Code section which the label will point to.
     * @return The code label for the given offset.
     */
    protected String generateLabel(final int offset) {
        // ExtendedCode overrides this, so its branch labels use that class's prefix instead.
        return CODE_LABEL_PREFIX + "<" + Integer.toString(offset) + ">";
    }
    
    /**
     * Gets the list of opcodes that make up this section.
     */
    public List<Opcode> getOpcodes() { return mOpcodes; }
    
    /**
     * Gets the size of the code section in bytes.
     */
    public int getSize() { return mSize; }
    
    /**
     * Gets the list of opcodes that make up the background section of the program.
     */
    public List<Opcode> getBackgroundOpcodes() { return mBackgroundOpcodes; }
    
    /**
     * Gets the list of opcodes that make up the glance section of the program.
     */    
    public List<Opcode> getGlanceOpcodes() { return mGlanceOpcodes; }
    
    /**
     * Gets the list of opcodes that make up the foreground section of the program.
     */    
    public List<Opcode> getForegroundOpcodes() { return mForegroundOpcodes; }
    
    /**
     * Returns a list of all known code labels in the code section.
     */
    public List<String> getCodeLabels() {
        // Returns a new list in HashMap order, not sorted by offset.
        final List<String> labels = new ArrayList<String>();
        labels.addAll(mCodeLabelTable.values());
        return labels;
    }
    
    /**
     * Updates the Code section code labels.
     * @param context The prg context.
     */
    public void updateCodeLabels(final PrgContext context) {
        mCodeLabelTable.putAll(context.getCodeLabelTable());
    }
}
