/*
 * Tests the assembler on a small assembly text. setUp fakes an SDK folder holding api.db and
 * api.debug.xml and points the SDK system property at it. Each test runs Assembler.main on one
 * file and inspects either the .out file written beside it or the error line printed. tearDown
 * puts the property back as it was.
 */
package com.garmin.monkeybrains.asm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.garmin.monkeybrains.Monkeybrains;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AssemblerTest {

    /**
     * A DATA section with a class definition holding a method and a string, then the string
     * itself, then a CODE section for that method. The trailing empty element makes join end the
     * text with a newline, which the replace in reportsAnUnknownMnemonic needs to find "
     * addv\n".
     */
    private static final String MCA = String.join("\n",
            "DATA",
            "globals:",
            "  CLASSDEF",
            "    APPTYPE 15",
            "      hello 1 METHOD @globals/hello;",
            "      greeting 0 STRING @str_Hi_1;",
            "  END",
            "str_Hi_1:",
            "  STRING \"Hi\" ;",
            "END",
            "CODE",
            "globals/hello:",
            "    argc 1",
            "    ipush 3",
            "    ipush 4",
            "    addv",
            "    news @str_Hi_1",
            "    popv",
            "    return",
            "globals/hello_func_end:",
            "END",
            "");

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    /**
     * The property value in force before setUp, or null if there was none.
     */
    private String mSdk;

    @Before
    public void setUp() throws Exception {
        // The assembler reads the API version from the SDK's api.db.
        File bin = mFolder.newFolder("sdk", "bin");
        // The version written here, 3.3.0, is checked as the bytes 3, 3, 0 in the output header.
        Files.write(new File(bin, "api.db").toPath(), "3.3.0\n".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(bin, "api.debug.xml").toPath(), "<debugInfo/>".getBytes(StandardCharsets.UTF_8));
        // bin.getParent() is the sdk folder, one level above bin.
        mSdk = System.setProperty(Monkeybrains.SDK_PROPERTY, bin.getParent());
    }

    @After
    public void tearDown() {
        // System.setProperty rejects a null value, so an unset property is cleared instead of
        // restored.
        if (mSdk == null) {
            System.clearProperty(Monkeybrains.SDK_PROPERTY);
        } else {
            System.setProperty(Monkeybrains.SDK_PROPERTY, mSdk);
        }
    }

    @Test
    public void assemblesAnMcaFileIntoAPrg() throws Exception {
        File mca = write("hello.mca", MCA);

        // The output path is the input path with .out appended.
        Assembler.main(new String[] { mca.getPath() });

        byte[] prg = Files.readAllBytes(new File(mca.getPath() + ".out").toPath());
        // PRG header tag and the API version from api.db
        assertArrayEquals(new byte[] { (byte) 0xD0, 0x00, (byte) 0xD0, 0x0D }, Arrays.copyOf(prg, 4));
        // Bytes 9 to 11 of the output, since copyOfRange excludes index 12.
        assertArrayEquals(new byte[] { 3, 3, 0 }, Arrays.copyOfRange(prg, 9, 12));
        // the string of the DATA section
        assertTrue(new String(prg, StandardCharsets.ISO_8859_1).contains("Hi\0"));
    }

    @Test
    public void reportsAnUnknownMnemonic() throws Exception {
        // Swaps one known mnemonic for one the assembler does not recognise.
        File mca = write("bad.mca", MCA.replace("    addv\n", "    frobnicate 3\n"));

        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            Assembler.main(new String[] { mca.getPath() });
        } finally {
            System.setOut(out);
        }

        // The error is printed to standard output as one line rather than thrown.
        assertEquals("ERROR: assembler: Cannot recognize opcode frobnicate", printed.toString("UTF-8").trim());
        // A failed assembly leaves no output file behind.
        assertFalse(new File(mca.getPath() + ".out").exists());
    }

    private File write(String name, String text) throws Exception {
        File file = new File(mFolder.getRoot(), name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }
}
