/*
 * Collects array, dictionary and byte array constants by label and writes them out as container
 * definitions in hex. addContainer records each new label in two places: a table kept for the
 * object's whole life and a table for the current scope. A repeated label is accepted only when
 * its value equals the first one stored. writeContainerdefs serializes the current scope's
 * containers in sorted label order and then starts an empty scope. A label first seen in an
 * earlier scope is never added to a later scope's table, so its definition is written only once.
 */
package com.garmin.monkeybrains.compiler2.codegen;

import com.garmin.monkeybrains.compiler2.CompilerException;
import com.garmin.monkeybrains.compiler2.ir.values.ArrayValue;
import com.garmin.monkeybrains.compiler2.ir.values.ByteArrayValue;
import com.garmin.monkeybrains.compiler2.ir.values.ContainerValue;
import com.garmin.monkeybrains.compiler2.ir.values.DictionaryValue;
import com.garmin.monkeybrains.serialization.MonkeyType;
import com.garmin.monkeybrains.serialization.Serializer;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContainerTable
{
    private static final String CONTAINER_BYTEARRAY = "BYTEARRAY";
    private static final String CONTAINER_ARRAY = "ARRAY";
    private static final String CONTAINER_HASH = "HASH";
    /**
     * Width of the longest header, 9 characters. It is used to line up every data column after the
     * header.
     */
    private static final int BYTES_INDENT = CONTAINER_BYTEARRAY.length();

    /**
     * Holds every container added so far and is never cleared. Label conflicts are checked against
     * this table across all scopes.
     */
    private final HashMap<String, ContainerValue> mTable;
    /**
     * Holds only the containers first added since the last writeContainerdefs call, which replaces
     * this table.
     */
    private HashMap<String, ContainerValue> mCurScopeTable;

    /**
     * Construct the ContainerTable object
     */
    public ContainerTable() {
        mTable = new HashMap<String, ContainerValue>();
        mCurScopeTable = new HashMap<String, ContainerValue>();
    }

    /**
     * Add the container associated with the container value to the tables. If a container
     * with the same label was already added, only check that the values are equivalent.
     *
     * @param cv Container value to add
     * @return Label name for container
     */
    public String addContainer(ContainerValue cv) {
        // The label is the key in both tables, so two containers that share a label must hold
        // equal content.
        String label = cv.getLabel();
        if (!mTable.containsKey(label)) {
            // New container value, add to underlying tables.
            mTable.put(label, cv);
            mCurScopeTable.put(label, cv);
        } else {
            // Container already exists.
            // Check the equality of the two values.
            ContainerValue cv2 = mTable.get(label);
            // List.equals and Map.equals compare element by element, so two separately built
            // constants with the same content pass this check.
            if (cv instanceof ArrayValue && cv2 instanceof ArrayValue) {
                List<Object> l1 = ((ArrayValue) cv).getValue();
                List<Object> l2 = ((ArrayValue) cv2).getValue();
                if (!l1.equals(l2)) {
                    String err = String.format(
                        "Could not add array constant '%s' to PRG container table", l1.toString()
                    );
                    throw new CompilerException(err);
                }
            } else if (cv instanceof DictionaryValue && cv2 instanceof DictionaryValue) {
                Map<Object, Object> m1 = ((DictionaryValue) cv).getValue();
                Map<Object, Object> m2 = ((DictionaryValue) cv2).getValue();
                if (!m1.equals(m2)) {
                    String err = String.format(
                        "Could not add dictionary constant '%s' to PRG container table",
                        m1.toString()
                    );
                    throw new CompilerException(err);
                }
            } else if (cv instanceof ByteArrayValue && cv2 instanceof ByteArrayValue) {
                // Byte arrays need Arrays.equals, because an array's own equals only checks
                // identity.
                byte[] b1 = ((ByteArrayValue) cv).getValue();
                byte[] b2 = ((ByteArrayValue) cv2).getValue();
                if (!Arrays.equals(b1, b2)) {
                    String err = String.format(
                        "Could not add byte array constant '%s' to PRG container table",
                        Arrays.toString(b1).toString()
                    );
                    throw new CompilerException(err);
                }
            } else {
                // Values of different container types under the same label.
                String err = "Could not add constant to PRG container table";
                // Reached when the two values are different container kinds, such as an array and
                // a dictionary under one label. It is also reached for any container type not
                // handled above.
                throw new CompilerException(err);
            }
        }

        // The label is returned whether the container was newly added or matched an existing one.
        return label;
    }

    /**
     * Output the container definitions for the current scope
     *
     * @return String to write to PRG representing all defined container labels and their data
     */
    public String writeContainerdefs() {
        StringWriter sw = new StringWriter();
        List<String> labels = new ArrayList<String>(mCurScopeTable.keySet());
        // Sorting keeps the output order the same from run to run, whatever the HashMap's
        // iteration order.
        Collections.sort(labels);

        for (String label : labels) {
            sw.append(String.format("%s:%n", label));
            String containerType = null;
            byte[] containerBin = null;
            ContainerValue cv = mCurScopeTable.get(label);

            // A container that is neither a byte array nor an array falls through to the
            // dictionary branch and its cast.
            if (cv instanceof ByteArrayValue) {
                containerType = CONTAINER_BYTEARRAY;
                byte[] byteArray = ((ByteArrayValue) cv).getValue();
                try {
                    // Any serialization failure is rethrown as a CompilerException that carries
                    // the value and the cause's message.
                    containerBin = Serializer.serialize(MonkeyType.fromJava(byteArray, false));
                } catch (Exception e) {
                    String err = String.format(
                            "Could not write serialized byte array constant '%s' to PRG: %s",
                            Arrays.toString(byteArray).toString(), e.getMessage()
                            );
                    throw new CompilerException(err);
                }
            } else {
                if (cv instanceof ArrayValue) {
                    containerType = CONTAINER_ARRAY;
                    List<Object> array = ((ArrayValue) cv).getValue();
                    try {
                        containerBin = Serializer.serialize(MonkeyType.fromJava(array, false));
                    } catch (Exception e) {
                        String err = String.format(
                            "Could not write serialized array constant '%s' to PRG: %s",
                            array.toString(), e.getMessage()
                        );
                        throw new CompilerException(err);
                    }
                } else {
                    containerType = CONTAINER_HASH;
                    Map<Object, Object> hash = ((DictionaryValue) cv).getValue();
                    try {
                        containerBin = Serializer.serialize(MonkeyType.fromJava(hash, false));
                    } catch (Exception e) {
                        String err = String.format(
                            "Could not write serialized dictionary constant '%s' to PRG: %s",
                            hash.toString(), e.getMessage()
                        );
                        throw new CompilerException(err);
                    }
                }
            }
            // Each definition is the label line followed by the header and the serialized bytes.
            writeContainerBytes(sw, containerType, containerBin);
        }
        // Reset the table for the next scope.
        mCurScopeTable = new HashMap<String, ContainerValue>();
        // The text covers only containers added since the previous call. A second call with no
        // additions in between returns an empty string.
        return sw.toString();
    }

    /**
     * Write a container to the given StringWriter with the specified header
     *
     * @param sw StringWriter to write into
     * @param header ASM header for container
     * @param data Serialized container data
     */
    private void writeContainerBytes(StringWriter sw, String header, byte[] data)
    {
        // The pad width is BYTES_INDENT + 1 minus the header length, so the first byte always
        // starts in column 12. For example, ARRAY gives width 5 and BYTEARRAY gives width 1.
        // Formatter prints a negative byte as its unsigned value, so -1 appears as 0xFF.
        sw.append(
            String.format(
                "  %s%" + (BYTES_INDENT + 1 - header.length()) + "s0x%02X",
                header,
                "",
                data[0]
            )
        );

        for (int i = 1; i < data.length; i++)
        {
            // Each group of 8 bytes starts a new line, indented 2 + 9 spaces; the leading space of
            // " 0x" then keeps it aligned at column 12. For example, 10 bytes give one line for
            // indexes 0 to 7 and a second line for 8 and 9.
            if (i % 8 == 0) {
                sw.append(
                    String.format("%n  %" + BYTES_INDENT + "s", "")
                );
            }
            sw.append(String.format(" 0x%02X", data[i]));
        }

        // Terminates the definition with ';' and a newline.
        sw.append(";\n");
    }
}
