package com.garmin.connectiq.common.signing;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Layout: sentinel, data size, SHA1 signature, modulus, exponent, then an optional SHA256
 * signature.
 */
public class DeveloperSignature extends ConnectIQSignature
{
	public static final int MODULUS_LENGTH = SIGNATURE_LENGTH;
	public static final int EXPONENT_LENGTH = 4;

	/**
	 * V1 = 4 + 4 + 512 + 512 + 4 = 1036 bytes, and V2 = 1036 + 512 = 1548.
	 */
	public static final int EXPECTED_LENGTH_V1 = SENTINEL_LENGTH + DATA_SIZE_LENGTH +
			SIGNATURE_LENGTH + MODULUS_LENGTH + EXPONENT_LENGTH;
	public static final int EXPECTED_LENGTH_V2 = EXPECTED_LENGTH_V1 + SIGNATURE_LENGTH;

	// Should be a 4096-bit modulus (RSA-4096)
	private final byte[] mModulus;

	// Should correspond to the public exponent.
	private final int mExponent;

	private static byte[] getSignatureFromBytes(byte[] devSigBytes, SigningUtils.SignatureType sigType) {

		int from = 0;
		int to = 0;
		// The SHA1 signature sits right after the 8-byte header, at bytes 8 to 520.
		if (sigType == SigningUtils.SignatureType.CIQ_SHA1_ALGORITHM) {
			from = SENTINEL_LENGTH + DATA_SIZE_LENGTH;
			to = from + SIGNATURE_LENGTH;

			return Arrays.copyOfRange(devSigBytes, from, to);
		}

		// From this point we know that this will be a SHA256 signature.
		from = EXPECTED_LENGTH_V1;
		// The SHA256 signature follows the V1 block, at bytes 1036 to 1548.
		to = from + SIGNATURE_LENGTH;

		// No second signature can be returned if the bytes hold only the V1 format
		if (from == devSigBytes.length) return null;
		else return Arrays.copyOfRange(devSigBytes, from, to);
	}

	private static byte[] getModulusFromBytes(byte[] devSigBytes) {
		final int from = SENTINEL_LENGTH + DATA_SIZE_LENGTH + SIGNATURE_LENGTH;
		final int to = from + MODULUS_LENGTH;

		return Arrays.copyOfRange(devSigBytes, from, to);
	}

	private static int getExponentFromBytes(byte[] devSigBytes) {
		final int from = SENTINEL_LENGTH + DATA_SIZE_LENGTH +
				SIGNATURE_LENGTH + MODULUS_LENGTH;
		final int to = from + EXPONENT_LENGTH;

		final byte[] expBytes = Arrays.copyOfRange(devSigBytes, from, to);
		// ByteBuffer reads big-endian, matching putInt in toByteArray.
		return ByteBuffer.wrap(expBytes).getInt();
	}

	private static byte[] checkLength(byte[] devSigBytes) throws InvalidSignatureFormatException {
		if (devSigBytes.length != EXPECTED_LENGTH_V1 && devSigBytes.length != EXPECTED_LENGTH_V2) {
			throw new InvalidSignatureFormatException();
		}
		return devSigBytes;
	}

	public DeveloperSignature(byte[] signature1, byte[] modulus, int exponent, byte[] signature2) {

		super(signature1, signature2);

		// Quick and dirty in case we got modulus bytes with leading zeros
		if (modulus.length > MODULUS_LENGTH && modulus[0] == 0) {
			byte[] tempModulus = new byte[modulus.length - 1];
			System.arraycopy(modulus, 1, tempModulus, 0, tempModulus.length);
			mModulus = tempModulus;
		} else mModulus = modulus;

		assert mModulus.length == MODULUS_LENGTH;
		mExponent = exponent;
	}

	public DeveloperSignature(byte[] devSigBytes) throws InvalidSignatureFormatException {

		// Java requires this(...) first, so the length is checked in its first argument and the
		// sentinel is checked after the fields are extracted.
		this(getSignatureFromBytes(checkLength(devSigBytes), SigningUtils.SignatureType.CIQ_SHA1_ALGORITHM),
				getModulusFromBytes(devSigBytes),
				getExponentFromBytes(devSigBytes),
				// Signature2 is null when the bytes hold only the V1 format.
				getSignatureFromBytes(devSigBytes, SigningUtils.SignatureType.CIQ_SHA256_ALGORITHM));

		// If the content's length is of neither length provided by the two formats, or content does
		// not start with the right sentinel, then it's an invalid signature format.
		if ((devSigBytes.length != EXPECTED_LENGTH_V1 && devSigBytes.length != EXPECTED_LENGTH_V2)||
				ByteBuffer.wrap(devSigBytes).getInt() != 0xE1C0DE12) {
			throw new InvalidSignatureFormatException();
		}
	}

	@Override
	public byte[] toByteArray() {

		final boolean isV2 = mSignature2 != null;

		// The data size excludes the 8 header bytes: 1028 for V1, 1540 for V2.
		int dataBlockSize = mSignature.length + mModulus.length + EXPONENT_LENGTH;
		if (isV2) { dataBlockSize += mSignature2.length; }

		int signatureSize = isV2 ? EXPECTED_LENGTH_V2 : EXPECTED_LENGTH_V1;

		ByteBuffer buffer = ByteBuffer.allocate(signatureSize);

		buffer.putInt(0xE1C0DE12);
		buffer.putInt(dataBlockSize);
		buffer.put(mSignature);
		buffer.put(mModulus);
		buffer.putInt(mExponent);
		if (isV2) { buffer.put(mSignature2); }

		return buffer.array();
	}

	public byte[] getModulusBytes() {
		return mModulus;
	}

	public int getExponentAsInt() {
		return mExponent;
	}
}
