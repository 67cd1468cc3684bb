/*
 * Parses a permissions section as an unsigned 16-bit count followed by that many PermissionEntry
 * records, each of which reads one int id. Calls are expected in order: parse fills the list,
 * resolve maps each id to a symbol, and write prints them between PERMISSIONS and END, while
 * writeBytes re-emits the stored raw bytes.
 */
package com.garmin.connectiq.common.prgreader.permissions;

import com.garmin.connectiq.common.prgreader.PrgContext;
import com.garmin.connectiq.common.prgreader.PrgReaderException;
import com.garmin.connectiq.common.prgreader.PrgSection;
import com.garmin.connectiq.common.prgreader.Utils;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class Permissions extends PrgSection {
    private final List<PermissionEntry> mPermissions = new ArrayList<>();

    @Override
    public void parse(ByteBuffer data, PrgContext prgContext) {
        mBytes = data.array(); // Store the full byte array.
        // The count is read as unsigned, so 0xFFFF yields 65535 entries rather than a negative
        // value.
        int size = Utils.getUnsignedShort(data);
        for (int i = 0; i < size; i++) {
            mPermissions.add(new PermissionEntry(data));
        }
    }

    @Override
    public void resolve(PrgContext prgContext) throws PrgReaderException {
        for (PermissionEntry p : mPermissions) {
            // Resolution stops at the first entry that cannot be resolved, so any entries after it
            // stay unresolved and write prints them in their fallback sym_<id> form.
            p.resolve(prgContext);
        }
    }

    @Override
    public void write(PrintWriter pw) {
        pw.println("PERMISSIONS");
        for (PermissionEntry p : mPermissions) {
            p.write(pw);
        }
        pw.println("END");
    }

    @Override
    public void writeBytes(DataOutputStream outputStream) throws PrgReaderException {
        // When mBytes is null nothing at all is written, not even the section token.
        if (mBytes != null) {
            try {
                // Section token for the permissions block.
                outputStream.writeInt(0x6000DB01);
                // The length written is that of the whole backing array stored by parse, not the
                // count of bytes consumed by the entries.
                outputStream.writeInt(mBytes.length);
                if (mBytes.length > 0) {
                    outputStream.write(mBytes);
                }
            } catch (IOException ex) {
                String message = String.format("Unable to write '%s' bytes: %s.", "PERMISSIONS", ex.getMessage());
                throw new PrgReaderException(message);
            }
        }
    }

    public List<PermissionEntry> getPermissions() { return mPermissions; }
}
