package com.garmin.connectiq.common.signing;

import com.garmin.connectiq.common.apps.ExecutableUtils;

import java.io.File;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.interfaces.RSAPrivateCrtKey;

import org.apache.commons.io.FileUtils;

/**
 * Overloads without a SignatureType default to SHA1; only the Sha256-named methods use SHA256.
 */
public class SigningUtils
{
	public static final String CIQ_SIGNATURE_FORMAT = "rsa-4096";

	// Defines the types of signature (and hence signing) algorithm
	public enum SignatureType {

		// SHA1withRSA
		CIQ_SHA1_ALGORITHM("SHA1withRSA"),

		// SHA256withRSA
		CIQ_SHA256_ALGORITHM("SHA256withRSA");

		private final String mAlgorithm;

		// Constructor
		SignatureType(String algorithm) {
			mAlgorithm = algorithm;
		}

		// Algorithm getter
		public String getAlgorithm() {
			return mAlgorithm;
		}
	}

	// Generate an RSA Signature for an arbitrary array of bytes, according
	// to the specified Signature Type.
	private static byte[] computeSignatureForBytes(byte[] byteContents, SignatureType sigType, PrivateKey signingKey)
			throws NoSuchAlgorithmException, InvalidKeyException, SignatureException {

		// All signing is done using Signature and the given PrivateKey
		final Signature dsa = Signature.getInstance(sigType.getAlgorithm());

		// Apply the corresponding signature
		dsa.initSign(signingKey);
		// The algorithm name comes from SignatureType, and an unavailable algorithm throws
		// NoSuchAlgorithmException.
		dsa.update(byteContents);
		return dsa.sign();
	}

	// Generate an RSA Signature over an array of bytes
	public static byte[] computeSignatureForBytes(byte[] byteContents, PrivateKey signingKey)
			throws NoSuchAlgorithmException, InvalidKeyException, SignatureException {

		return SigningUtils.computeSignatureForBytes(byteContents, SignatureType.CIQ_SHA1_ALGORITHM, signingKey);
	}

	// Generate a SHA256 RSA Signature over an array of bytes
	public static byte[] computeSha256SignatureForBytes(byte[] byteContents, PrivateKey signingKey)
			throws NoSuchAlgorithmException, InvalidKeyException, SignatureException {

		return SigningUtils.computeSignatureForBytes(byteContents, SignatureType.CIQ_SHA256_ALGORITHM, signingKey);
	}

	// Generates a signature for a Connect IQ Application file (*.prg) according to
	// the specified type.
	private static byte[] computeSignatureForPrg(File prgFile, SignatureType sigType, PrivateKey signingKey)
			throws IOException, InvalidKeyException, NoSuchAlgorithmException, SignatureException {
		// The whole file is read into memory before signing.
		final byte[] data = FileUtils.readFileToByteArray(prgFile);
		return computeSignatureForPrg(data, sigType, signingKey);
	}

	// Generates an RSA signature for a Connect IQ Application file (*.prg).
	public static byte[] computeSignatureForPrg(File prgFile, PrivateKey signingKey)
			throws IOException, InvalidKeyException, NoSuchAlgorithmException, SignatureException {

		return computeSignatureForPrg(prgFile, SignatureType.CIQ_SHA1_ALGORITHM, signingKey);
	}

	// Generates a signature for a Connect IQ Application array of bytes (typically
	// loaded from a *.prg file) according to the specified type.
	private static byte[] computeSignatureForPrg(byte[] prgFileBytes, SignatureType sigType, PrivateKey signingKey)
			throws InvalidKeyException, NoSuchAlgorithmException, SignatureException {

		// Take all bytes minus the bytes for the file terminator
		final byte[] shortenedPrgBytes = new byte[prgFileBytes.length - ExecutableUtils.TERMINATOR.length];
		// The input must end with TERMINATOR, since a shorter array gives a negative size and
		// throws NegativeArraySizeException. The terminator is left out, so the signed bytes match
		// the prefix that signPrgFile keeps.
		System.arraycopy(prgFileBytes, 0, shortenedPrgBytes, 0, shortenedPrgBytes.length);

		// Sign the .prg file contents
		return computeSignatureForBytes(shortenedPrgBytes, sigType, signingKey);
	}

	// Generates an RSA signature for a Connect IQ Application array of bytes (typically
	// loaded from a *.prg file).
	public static byte[] computeSignatureForPrg(byte[] prgFileBytes, PrivateKey signingKey)
			throws InvalidKeyException, NoSuchAlgorithmException, SignatureException {

		return computeSignatureForPrg(prgFileBytes, SignatureType.CIQ_SHA1_ALGORITHM, signingKey);
	}

	// Generates a signature for a manifest file according to a specified type.
	private static byte[] computeSignatureForManifest(File manifestFile, SignatureType sigType, PrivateKey signingKey)
			throws IOException, InvalidKeyException, NoSuchAlgorithmException, SignatureException {
		// Manifests are signed whole, with no terminator stripped.
		byte[] data = FileUtils.readFileToByteArray(manifestFile);
		return computeSignatureForBytes(data, sigType, signingKey);
	}

	// Generates an RSA signature for a manifest file.
	public static byte[] computeSignatureForManifest(File manifestFile, PrivateKey signingKey)
			throws IOException, InvalidKeyException, NoSuchAlgorithmException, SignatureException {

		return computeSignatureForManifest(manifestFile, SignatureType.CIQ_SHA1_ALGORITHM, signingKey);
	}

	// Generates a SHA256 RSA signature for a manifest file.
	public static byte[] computeSha256SignatureForManifest(File manifestFile, PrivateKey signingKey)
			throws IOException, InvalidKeyException, NoSuchAlgorithmException, SignatureException {

		return computeSignatureForManifest(manifestFile, SignatureType.CIQ_SHA256_ALGORITHM, signingKey);
	}

	/**
	 * Appends a developer signature carrying the SHA1 and SHA256 signatures plus the public
	 * modulus and exponent.
	 */
	public static void signPrgAsDeveloper(File prgToSign, RSAPrivateCrtKey signingKey)
			throws IOException, InvalidKeyException, NoSuchAlgorithmException, SignatureException {
		// Both signatures are computed before the file is rewritten, so neither covers the other
		// signature block.
		byte[] sig1Bytes = computeSignatureForPrg(prgToSign, SignatureType.CIQ_SHA1_ALGORITHM, signingKey);
		byte[] sig2Bytes = computeSignatureForPrg(prgToSign, SignatureType.CIQ_SHA256_ALGORITHM, signingKey);

		final DeveloperSignature signature = new DeveloperSignature(
				sig1Bytes, signingKey.getModulus().toByteArray(),
				signingKey.getPublicExponent().intValue(), sig2Bytes);

		// Appends the developer signature, carrying both the SHA1 and the SHA256 signatures.
		signPrgFile(prgToSign, signature);
	}

	// Digitally signs a .prg file.
	private static void signPrgAsStore(File prgToSign, SignatureType sigType, RSAPrivateCrtKey signingKey)
			throws IOException, InvalidKeyException, NoSuchAlgorithmException,
			SignatureException {

		final byte[] data = FileUtils.readFileToByteArray(prgToSign);
		final byte[] signedPrgFileBytes = signPrgAsStore(data, sigType, signingKey);
		// Overwrites the file in place (append is false) with the signed bytes.
		FileUtils.writeByteArrayToFile(prgToSign, signedPrgFileBytes, false);
	}

	// Digitally signs a .prg file.
	public static void signPrgAsStore(File prgToSign, RSAPrivateCrtKey signingKey)
			throws IOException, InvalidKeyException, NoSuchAlgorithmException,
			SignatureException {

		signPrgAsStore(prgToSign, SignatureType.CIQ_SHA1_ALGORITHM, signingKey);
	}

	public static void signSha256AsPrgAsStore(File prgToSign, RSAPrivateCrtKey signingKey)
			throws IOException, InvalidKeyException, NoSuchAlgorithmException,
			SignatureException {

		signPrgAsStore(prgToSign, SignatureType.CIQ_SHA256_ALGORITHM, signingKey);
	}

	private static byte[] signPrgAsStore(byte[] prgFileBytes, SignatureType sigType, RSAPrivateCrtKey signingKey)
			throws InvalidKeyException, NoSuchAlgorithmException,
			SignatureException {

		// Generate the signature for the .prg
		byte[] signatureBytes = computeSignatureForPrg(prgFileBytes, sigType, signingKey);
		StoreSignature signature = new StoreSignature(signatureBytes);

		// All bytes from original .prg plus signature
		return signPrgFile(prgFileBytes, signature);
	}

	public static byte[] signPrgAsStore(byte[] prgFileBytes, RSAPrivateCrtKey signingKey)
			throws InvalidKeyException, NoSuchAlgorithmException,
			SignatureException {

		return signPrgAsStore(prgFileBytes, SignatureType.CIQ_SHA1_ALGORITHM, signingKey);
	}

	public static byte[] signSha256PrgAsStore(byte[] prgFileBytes, RSAPrivateCrtKey signingKey)
			throws InvalidKeyException, NoSuchAlgorithmException,
			SignatureException {

		return signPrgAsStore(prgFileBytes, SignatureType.CIQ_SHA256_ALGORITHM, signingKey);
	}

	/**
	 * Reads, signs and rewrites the file. Signing the same file twice inserts a second block
	 * before the terminator.
	 */
	public static void signPrgFile(File prgToSign, ConnectIQSignature signature) throws IOException {
		final byte[] data = FileUtils.readFileToByteArray(prgToSign);
		final byte[] signedPrgFileBytes = signPrgFile(data, signature);
		FileUtils.writeByteArrayToFile(prgToSign, signedPrgFileBytes, false);
	}

	/**
	 * Output length is input plus signature. For example, a 1000-byte prg with a 520-byte store
	 * signature gives 1520 bytes.
	 */
	public static byte[] signPrgFile(byte[] prgFileBytes, ConnectIQSignature signature) {
		// Build the signed .prg contents, adhering to the layout of
		// [.prg without the file terminator | signature | file terminator]
		final byte[] sigBytes = signature.toByteArray();
		final byte[] signedPrgBytes = new byte[prgFileBytes.length + sigBytes.length];

		int destPos = 0;
		// Everything except the trailing terminator is copied, and the terminator is restored
		// after the signature.
		System.arraycopy(prgFileBytes, 0, signedPrgBytes, destPos, prgFileBytes.length - ExecutableUtils.TERMINATOR.length);
		destPos += prgFileBytes.length - ExecutableUtils.TERMINATOR.length;

		System.arraycopy(sigBytes, 0, signedPrgBytes, destPos, sigBytes.length);
		destPos += sigBytes.length;

		System.arraycopy(ExecutableUtils.TERMINATOR, 0, signedPrgBytes, destPos, ExecutableUtils.TERMINATOR.length);
		return signedPrgBytes;
	}

}
