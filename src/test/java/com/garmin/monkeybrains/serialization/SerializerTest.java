/*
 * Serializes Java values through MonkeyType and Serializer. It then reads the bytes back with the
 * PRG reader's Containerdef, and compares the label written there with the label the compiler's
 * ArrayValue or DictionaryValue gives the same values.
 */
package com.garmin.monkeybrains.serialization;

import static org.junit.Assert.assertEquals;

import com.garmin.connectiq.common.prgreader.data.Containerdef;
import com.garmin.monkeybrains.compiler2.ir.values.ArrayValue;
import com.garmin.monkeybrains.compiler2.ir.values.DictionaryValue;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class SerializerTest {

	/**
	 * Reads the bytes back as the PRG reader does, from a data entry of the length, the bytes and
	 * the trailing zero, and gives the container's label.
	 */
	private static String readBack(byte[] bytes) throws Exception {
		// Space for a 4-byte length, the bytes and one trailing zero: bytes.length + 5.
		ByteBuffer buffer = ByteBuffer.allocate(bytes.length + 5);
		buffer.putInt(bytes.length).put(bytes).put((byte) 0).flip();
		Containerdef containerdef = new Containerdef(buffer, 0, null);
		// Nothing may be left, so Containerdef consumed exactly the length, the bytes and the
		// zero.
		assertEquals(0, buffer.remaining());
		StringWriter sw = new StringWriter();
		containerdef.write(new PrintWriter(sw));
		// The label is the written text before its first colon.
		return sw.toString().substring(0, sw.toString().indexOf(':'));
	}

	@Test
	public void constantsReadBackUnderTheLabelTheCompilerGaveThem() throws Exception {
		// Mixes integer, string, float, boolean, null, long, double and char values, and repeats
		// "two".
		List<Object> array = new ArrayList<>(Arrays.asList(1, "two", 3.5f, true, null, 7L, 2.25d, 'c', "two"));
		assertEquals(new ArrayValue(array).getLabel(), readBack(Serializer.serialize(MonkeyType.fromJava(array, false))));

		Map<Object, Object> hash = new LinkedHashMap<>();
		hash.put("a", 1);
		hash.put(2, "b");
		assertEquals(new DictionaryValue(hash).getLabel(), readBack(Serializer.serialize(MonkeyType.fromJava(hash, false))));
	}
}
