/*
 * Tests two helpers of the simulator build. CobraConfigReader evaluates integer expressions and
 * reads config entries from XML. DeviceBinaryDatabase assigns ids to names, writes them to a file,
 * and a later instance reads them back.
 */
package com.garmin.monkeybrains.compiler2.vmcodegen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * apibuild's simulator build reads the cobra config values and numbers the names the device
 * files refer to, keeping the numbers from one build to the next.
 */
public class SimulatorConfigTest {

    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    @Test
    public void cobraConfigValues() throws Exception {
        // A product is evaluated, so 4*1024 gives 4096.
        assertEquals(Integer.valueOf(4096), CobraConfigReader.parseInt("4*1024"));
        assertEquals(Integer.valueOf(1024), CobraConfigReader.parseInt("0x400"));
        // Text that is not a number gives null rather than an exception.
        assertNull(CobraConfigReader.parseInt("many"));

        File xml = mTemp.newFile("tvm.cobra.xml");
        // A is bool and B and C are int; B's default is written in hex.
        FileUtils.writeStringToFile(xml, "<cobra><config name='A' type='bool' default='true'/>"
                + "<config name='B' type='int' default='0x10'/><config name='C' type='int' default='2'/></cobra>",
                StandardCharsets.UTF_8);
        CobraConfigReader reader = new CobraConfigReader();
        // Passing C in the set keeps it out of the int flags checked below.
        reader.parse(xml, Collections.singleton("C"));
        assertEquals("A", reader.getValues().get(0).getName());
        // Only B remains as an int flag: A is not an int and C was excluded. Its hex default 0x10
        // is read as 16.
        assertEquals(Collections.singletonMap("B", 16), reader.getCobraIntFlags());
    }

    @Test
    public void binaryDatabaseKeepsIdsAndAsksForNewNamesAsStrings() throws Exception {
        // The file does not exist yet, and readFile still leaves the database usable.
        File file = new File(mTemp.getRoot(), "device-binary.db");
        DeviceBinaryDatabase first = new DeviceBinaryDatabase();
        first.readFile(file);
        first.add("TVM_cls_Toybox_Lang");
        first.add("TVM_GRAPHICS");
        // A name added in this run needs its string.
        assertTrue(first.getInfo("TVM_GRAPHICS").isStringRequired());
        // The ids are persisted here for the second instance to read.
        first.write();

        DeviceBinaryDatabase second = new DeviceBinaryDatabase();
        second.readFile(file);
        second.add("TVM_NEW");
        // A name read back from the file keeps its id.
        assertEquals(first.getInfo("TVM_GRAPHICS").getId(), second.getInfo("TVM_GRAPHICS").getId());
        // After reloading, a known name no longer needs its string.
        assertFalse(second.getInfo("TVM_GRAPHICS").isStringRequired());
        // The new name, the third one overall, gets id 3.
        assertEquals(3, second.getInfo("TVM_NEW").getId());
        assertTrue(second.getInfo("TVM_NEW").isStringRequired());
    }
}
