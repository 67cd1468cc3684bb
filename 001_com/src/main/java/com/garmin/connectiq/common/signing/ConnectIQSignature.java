/*
 * Holds one required and one optional raw signature, each meant to be SIGNATURE_LENGTH bytes, and
 * leaves the serialized layout to subclasses through toByteArray. The length checks are asserts,
 * so they run only when assertions are enabled. The arrays are stored and returned as given, not
 * copied.
 */
package com.garmin.connectiq.common.signing;

public abstract class ConnectIQSignature
{
	/**
	 * Header fields that come before the signature in serialized form: a 4-byte sentinel, then a
	 * 4-byte data size.
	 */
	protected static final int SENTINEL_LENGTH = 4;
	protected static final int DATA_SIZE_LENGTH = 4;
	protected static final int SIGNATURE_LENGTH = 512;

	public static class InvalidSignatureFormatException extends Exception {
		private static final long serialVersionUID = 7753041057358395931L;
	}

	protected final byte[] mSignature;
	protected final byte[] mSignature2;

	public ConnectIQSignature(byte[] signature) {
		this(signature, null);
	}

	public ConnectIQSignature(byte[] signature1, byte[] signature2) {
		assert signature1.length == SIGNATURE_LENGTH;
		if (signature2 != null) assert signature2.length == SIGNATURE_LENGTH;

		mSignature = signature1;
		mSignature2 = signature2;
	}

	public abstract byte[] toByteArray();

	public byte[] getSignatureBytes() {
		return mSignature;
	}

	public byte[] getSignature2Bytes() {
		return mSignature2;
	}

}
