/*
 * Checks the assembler end to end and at the string-encoding level. Two tests load the API
 * database bundled with the compiler tests, assemble a sample source and fail if any errors were
 * collected. A third test encodes a string definition containing escapes and compares the bytes.
 * The API database is read before assemble in both end-to-end tests.
 */
package com.garmin.monkeybrains.test.asm;

import com.garmin.monkeybrains.asm.Assembler;
import com.garmin.monkeybrains.asm.AssemblerException;
import com.garmin.monkeybrains.asm.Stringdef;
import com.garmin.monkeybrains.test.compiler.CompilerTestCases;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import org.junit.Assert;
import org.junit.Test;

public class AssemblerTests {

	@Test
	public void testNewFormat() throws Exception {

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		
		Assembler a = new Assembler();
		InputStream apidb = CompilerTestCases.class.getResourceAsStream("api.db");
		a.readApiDb(apidb, false);
		
		InputStream f = this.getClass().getResourceAsStream("sample.mca");
		a.assemble(f, false);
		
		if (a.getErrors().size() > 0) {		
			for (String err : a.getErrors()) {
				System.err.println(err);
			}
			
			Assert.fail("Compiler Errors > 0");
		}
		a.write(baos);
		
		// Re-read the output & make sure everything was written correctly
		DataInput in = new DataInputStream(new ByteArrayInputStream(baos.toByteArray()));
		int key,length;
		// Walks the output as pairs of key and length integers, skipping each payload, until
		// either the key or the length is zero; truncated output makes readInt throw EOFException
		// and fails the test.
		do {
			key = in.readInt();
			length = in.readInt();
			in.skipBytes(length);
		} while (key != 0 && length != 0);
	
	}
	
	@Test
	public void testBuildApi() throws Exception {
		try {
			Assembler a = new Assembler();
			InputStream apidb = CompilerTestCases.class.getResourceAsStream("api.db");
			a.readApiDb(apidb, true);
			
			InputStream f = this.getClass().getResourceAsStream("api.mca");
			a.assemble(f, true);
			
			if (a.getErrors().size() > 0) {		
				for (String err : a.getErrors()) {
					System.err.println(err);
				}
				
				Assert.fail("Compiler Errors > 0");
			}
			
			// The header goes to standard output only so it can be looked at; nothing asserts its
			// content.
			a.writeApiSymbolsHeader(System.out);
		} catch (Exception e) {
			Assert.fail(e.getMessage());		
		}
	}
	
    @Test
    public void testStringProcessing() {
        try {
            // Create string definition with string characters which will need
            // to be encoded.
            final byte expectedBytes[] =
                    new byte[]{01, 00, 27, 69, 115, 99, 97, 112, 101, 100, 32, 99, 104, 97, 114, 97, 99, 116, 101, 114, 115, 58, 32, 0x0A, 32, 0x0D, 32, 0x5C, 32, 0x22, 00};
            final Stringdef sd = new Stringdef("\"Escaped characters: \\n \\r \\\\ \\\"\"");

            // Process the created string definition.
            final ByteArrayOutputStream os = new ByteArrayOutputStream();
            final DataOutputStream dis = new DataOutputStream(os);
            // Only the first expectedBytes.length bytes are compared, so extra trailing output
            // would still pass.
            sd.write(dis);
            final byte[] processedBytes = os.toByteArray();

            // Validate the actual vs. expected bytes.
            for (int i = 0; i < expectedBytes.length; i++) {
                Assert.assertEquals("index: " + i, expectedBytes[i], processedBytes[i]);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Assert.fail();
        }

        try {
            // An unknown escape must already be rejected by the constructor, with an
            // AssemblerException whose message contains "Unknown string sequence:".
            new Stringdef("\"Invalid escaped char: \\k\"");
            Assert.fail("Invalid escape character not detected.");
        } catch (Exception ex) {
            if (ex instanceof AssemblerException) {
                Assert.assertTrue("Invalid escape character not detected.", ex.getMessage().contains("Unknown string sequence:"));
            } else {
                Assert.fail("Invalid escape character not detected.");
            }
        }

    }
	
}
