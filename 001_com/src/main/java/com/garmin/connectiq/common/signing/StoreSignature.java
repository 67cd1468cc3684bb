/*
 * Wraps one store signature and writes it out as a 4-byte sentinel, a 4-byte data size and the 512
 * signature bytes, 520 bytes in all.
 */
package com.garmin.connectiq.common.signing;

import java.nio.ByteBuffer;

public class StoreSignature extends ConnectIQSignature
{
	public static final int SENTINEL = 0x00005161;
	public static final int EXPECTED_LENGTH = SENTINEL_LENGTH + DATA_SIZE_LENGTH + SIGNATURE_LENGTH;

	private static byte[] trimSignatureBytes(byte[] sigBytes) {
		if (sigBytes.length == SIGNATURE_LENGTH) return sigBytes;

		// Skip the sentinel and data size header of a serialized signature
		byte[] actualSigBytes = new byte[SIGNATURE_LENGTH];
		// Offset 8 is SENTINEL_LENGTH plus DATA_SIZE_LENGTH. Any input that is not exactly 512
		// bytes is read as that serialized layout.
		System.arraycopy(sigBytes, 8, actualSigBytes, 0, actualSigBytes.length);
		return actualSigBytes;
	}

	public StoreSignature(byte[] signature) {
		super(trimSignatureBytes(signature));
	}

	@Override
	public byte[] toByteArray() {

		int dataBlockSize = mSignature.length;
		int signatureSize = SENTINEL_LENGTH + DATA_SIZE_LENGTH + dataBlockSize;

		ByteBuffer bb = ByteBuffer.allocate(signatureSize);

		bb.putInt(SENTINEL);
		bb.putInt(dataBlockSize);
		bb.put(mSignature);

		return bb.array();
	}
}
