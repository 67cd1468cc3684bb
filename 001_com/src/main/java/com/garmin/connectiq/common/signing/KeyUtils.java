package com.garmin.connectiq.common.signing;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;

/**
 * Loads and builds the RSA keys used to sign programs and packages. A private key file holds the
 * key in PKCS#8 DER form (e.g. made with
 * <code>openssl genrsa 4096 | openssl pkcs8 -topk8 -nocrypt -outform DER -out developer_key.der</code>);
 * a public key is read in X.509 DER form, as written into an .iq package.
 */
public class KeyUtils
{
	private static final String RSA = "RSA";

	/**
	 * Reads an RSA private key file.
	 */
	public static RSAPrivateCrtKey getPrivateKey(String privateKeyPath)
			throws IOException, NoSuchAlgorithmException, InvalidKeySpecException
	{
		byte[] keyBytes = Files.readAllBytes(new File(privateKeyPath).toPath());
		PrivateKey key = KeyFactory.getInstance(RSA).generatePrivate(new PKCS8EncodedKeySpec(keyBytes));
		if (!(key instanceof RSAPrivateCrtKey))
		{
			throw new InvalidKeySpecException("Not an RSA private key: " + privateKeyPath);
		}
		return (RSAPrivateCrtKey) key;
	}

	/**
	 * Reads a private key of the given algorithm from a stream.
	 */
	public static PrivateKey getPrivateKey(InputStream privateKey, String algorithm)
			throws IOException, NoSuchAlgorithmException, InvalidKeySpecException
	{
		return KeyFactory.getInstance(algorithm).generatePrivate(new PKCS8EncodedKeySpec(privateKey.readAllBytes()));
	}

	/**
	 * Reads an X.509 encoded RSA public key.
	 */
	public static PublicKey getPublicKey(byte[] publicKeyBytes) throws NoSuchAlgorithmException, InvalidKeySpecException
	{
		return KeyFactory.getInstance(RSA).generatePublic(new X509EncodedKeySpec(publicKeyBytes));
	}

	public static PublicKey generatePublicKey(BigInteger modulus, BigInteger exponent)
			throws NoSuchAlgorithmException, InvalidKeySpecException
	{
		return KeyFactory.getInstance(RSA).generatePublic(new RSAPublicKeySpec(modulus, exponent));
	}

	/**
	 * The modulus bytes are read as an unsigned big-endian number.
	 */
	public static PublicKey generatePublicKey(byte[] modulus, int exponent)
			throws NoSuchAlgorithmException, InvalidKeySpecException
	{
		return generatePublicKey(new BigInteger(1, modulus), BigInteger.valueOf(exponent));
	}
}
