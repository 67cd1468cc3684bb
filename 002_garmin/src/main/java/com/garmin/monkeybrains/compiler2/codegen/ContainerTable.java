/*
 * Collects constant arrays, dictionaries and byte arrays by label and writes them out as assembler
 * data text. addContainer registers each new value in two tables: one kept for the whole compile
 * and one for the current scope. writeContainerdefs emits only the current-scope entries, sorted
 * by label, and then empties that table while the whole-compile table keeps its entries. A label
 * already added, in this or an earlier scope, is accepted only when the new value is of the same
 * kind and equal to the stored one; it is not queued to be written again.
 */
package com.garmin.monkeybrains.compiler2.codegen;

import com.garmin.monkeybrains.asm.AssemblerException;
import com.garmin.monkeybrains.asm.Stringdef;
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
	 * Width of the longest type keyword. It is used to line up the first byte after any type name
	 * and the bytes on continuation lines.
	 */
	private static final int BYTES_INDENT = CONTAINER_BYTEARRAY.length();

	private final HashMap<String, ContainerValue> mTable = new HashMap<String, ContainerValue>();
	/**
	 * Replaced with a new map after each writeContainerdefs call, so each call writes only the
	 * containers added since the previous one.
	 */
	private HashMap<String, ContainerValue> mCurScopeTable;

	public ContainerTable() {
		mCurScopeTable = new HashMap<String, ContainerValue>();
	}

	public String addContainer(ContainerValue containerValue) {
		String label = containerValue.getLabel();
		if (!mTable.containsKey(label)) {
			mTable.put(label, containerValue);
			mCurScopeTable.put(label, containerValue);
		} else {
			// Same label with same values should return the same label in case of PRG build
			ContainerValue cv = mTable.get(label);
			// Equal contents return the existing label without adding anything. A different value,
			// or a different container kind under the same label, throws CompilerException.
			if (containerValue instanceof ArrayValue && cv instanceof ArrayValue) {
				List<Object> a1 = ((ArrayValue)containerValue).getValue();
				List<Object> a2 = ((ArrayValue)cv).getValue();
				if (a1.equals(a2)) {
					return label;
				} else {
					throw new CompilerException(String.format("Could not add array constant '%s' to PRG container table", a1.toString()));
				}
			} else if (containerValue instanceof DictionaryValue && cv instanceof DictionaryValue) {
				Map<Object, Object> d1 = ((DictionaryValue)containerValue).getValue();
				Map<Object, Object> d2 = ((DictionaryValue)cv).getValue();
				if (d1.equals(d2)) {
					return label;
				} else {
					throw new CompilerException(String.format("Could not add dictionary constant '%s' to PRG container table", d1.toString()));
				}
			} else if (containerValue instanceof ByteArrayValue && cv instanceof ByteArrayValue) {
				byte[] ba1 = ((ByteArrayValue)containerValue).getValue();
				byte[] ba2 = ((ByteArrayValue)cv).getValue();
				// Byte arrays are compared by content with Arrays.equals, because equals on a
				// byte[] compares identity only.
				if (Arrays.equals(ba1, ba2)) {
					return label;
				} else {
					throw new CompilerException(String.format("Could not add byte array constant '%s' to PRG container table", Arrays.toString(ba1).toString()));
				}
			} else {
				throw new CompilerException("Could not add constant to PRG container table");
			}
		}
		return label;
	}

	public String writeContainerdefs() {
		StringWriter writer = new StringWriter();
		List<String> labels = new ArrayList<String>(mCurScopeTable.keySet());
		// Sorting the labels makes the output order independent of HashMap iteration order.
		Collections.sort(labels);
		for (String label : labels) {
			writer.append(String.format("%s:%n", label));
			String type = null;
			byte[] containerBin = null;
			ContainerValue value = mCurScopeTable.get(label);
			if (value instanceof ByteArrayValue) {
				type = CONTAINER_BYTEARRAY;
				byte[] byteArray = ((ByteArrayValue)value).getValue();
	        	try {
	        		containerBin = Serializer.serialize(MonkeyType.fromJava(byteArray, false));
	        	} catch (Exception ex) {
	        		throw new CompilerException(String.format("Could not write serialized byte array constant '%s' to PRG: %s", 
	        				Arrays.toString(byteArray), ex.getMessage()));
	        	}
			} else if (value instanceof ArrayValue) {
				type = CONTAINER_ARRAY;
				List<Object> array = ((ArrayValue)value).getValue();
	        	try {
	        		List<Object> processedArray = new ArrayList<Object>();
	        		for (Object a : array) {
	        			// Only top-level String elements are quoted and passed through
	        			// Stringdef.processString; other elements are serialized as given. Strings
	        			// inside nested containers are not processed.
	        			if (a instanceof String) {
	        				a = processString((String) a);
	        			}
	        			processedArray.add(a);
	        		}
	        		containerBin = Serializer.serialize(MonkeyType.fromJava(processedArray, false));
	        	} catch (Exception ex) {
	        		throw new CompilerException(String.format("Could not write serialized array constant '%s' to PRG: %s",
	        				array.toString(), ex.getMessage()));
	        	}
			} else {
				type = CONTAINER_HASH;
				Map<Object, Object> hash = ((DictionaryValue)value).getValue();	        		    
	        	try {
	        		Map<Object, Object> processedHash = new HashMap<Object, Object>();
	        		// Both string keys and string values are processed. Results go into a new
	        		// HashMap, so the stored dictionary is left unchanged.
	        		for (Map.Entry<Object, Object> e : hash.entrySet()) {
	        			Object k = e.getKey();
	        			Object v = e.getValue();
	        			if (k instanceof String) {
	        				k = processString((String) k);
	        			}
	        			if (v instanceof String) {
	        				v = processString((String) v);
	        			}
	        			processedHash.put(k, v);
	        		}
	        		containerBin = Serializer.serialize(MonkeyType.fromJava(processedHash, false));
	        	} catch (Exception ex) {
	        		throw new CompilerException(String.format("Could not write serialized dictionary constant '%s' to PRG: %s", hash.toString(), ex.getMessage()));
	        	}
			}
			writeContainerBytes(writer, type, containerBin);
		}
		mCurScopeTable = new HashMap<String, ContainerValue>();
		return writer.toString();
	}

	private void writeContainerBytes(StringWriter writer, String type, byte[] bytes) {
		// For ARRAY (length 5) the padding width is 9+1-5 = 5, which gives two spaces, ARRAY, five
		// spaces, then the first byte; BYTEARRAY gets a width of 1. Each later line starts at
		// index 8, 16 and so on and is indented by 2+9 spaces plus the leading space of each byte,
		// so its bytes line up under the first byte, 12 columns in. bytes[0] is read before any
		// length check, so an empty serialization throws ArrayIndexOutOfBoundsException.
		writer.append(String.format("  %s%" + (BYTES_INDENT + 1 - type.length()) + "s0x%02X", type, "", bytes[0]));
		for (int i = 1; i < bytes.length; ++i) {
			if (i % 8 == 0) {
				writer.append(String.format("%n  %" + BYTES_INDENT + "s", ""));
			}
			writer.append(String.format(" 0x%02X", bytes[i]));
		}
		writer.append(";\n");
	}

	private String processString(String value) throws AssemblerException {
		// The value is quoted first so that Stringdef.processString receives it in literal form.
		// An AssemblerException thrown there is caught in writeContainerdefs and rethrown as a
		// CompilerException.
		value = String.format("\"%s\"", value);
		return Stringdef.processString(value);
	}
}
