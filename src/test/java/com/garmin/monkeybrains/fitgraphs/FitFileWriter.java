package com.garmin.monkeybrains.fitgraphs;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;

/**
 * Test helper: writes a small FIT file, little-endian, with definition and data messages and
 * developer fields.
 */
public class FitFileWriter {

	private final ByteArrayOutputStream mRecords = new ByteArrayOutputStream();
	private final HashMap<Integer, int[]> mSizes = new HashMap<>();

	/**
	 * Defines a local message type: fields as {number, size, base type}, developer fields as
	 * {number, size, developer data index}.
	 */
	public FitFileWriter define(int local, int globalNum, int[][] fields, int[][] developerFields) {
		mRecords.write(0x40 | (developerFields.length > 0 ? 0x20 : 0) | local);
		write(0, 2); // reserved, little-endian
		write(globalNum, 2);
		int[] sizes = new int[fields.length + developerFields.length];
		int i = 0;
		for (int[][] list : developerFields.length > 0 ? new int[][][] { fields, developerFields } : new int[][][] { fields }) {
			write(list.length, 1);
			for (int[] field : list) {
				write(field[0] | field[1] << 8 | field[2] << 16, 3);
				sizes[i++] = field[1];
			}
		}
		mSizes.put(local, sizes);
		return this;
	}

	/** Writes a data message: one value per field of the local type's definition, in order. */
	public FitFileWriter data(int local, long... values) {
		mRecords.write(local);
		int[] sizes = mSizes.get(local);
		for (int i = 0; i < sizes.length; ++i) {
			write(values[i], sizes[i]);
		}
		return this;
	}

	private void write(long value, int size) {
		for (int i = 0; i < size; ++i) {
			mRecords.write((int) (value >>> (8 * i)));
		}
	}

	/** The file: a 14-byte header, the messages and a CRC left at zero. */
	public byte[] toByteArray() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(14);
		out.write(0x20);
		out.writeBytes(new byte[] { 0x08, 0x08 });
		int size = mRecords.size();
		out.writeBytes(new byte[] { (byte) size, (byte) (size >> 8), (byte) (size >> 16), (byte) (size >> 24) });
		out.writeBytes(".FIT".getBytes());
		out.writeBytes(new byte[2]);
		out.writeBytes(mRecords.toByteArray());
		out.writeBytes(new byte[2]);
		return out.toByteArray();
	}
}
