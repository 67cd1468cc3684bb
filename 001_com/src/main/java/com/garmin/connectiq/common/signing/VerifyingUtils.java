package com.garmin.connectiq.common.signing;

import com.garmin.connectiq.common.apps.AppPackageUtils;
import com.garmin.connectiq.common.apps.ExecutableUtils;
import com.garmin.connectiq.common.devices.DeviceException;
import com.garmin.connectiq.common.manifest.ManifestException;
import com.garmin.connectiq.common.manifest.Product;
import com.garmin.connectiq.common.manifest.ProductManifestFile;
import com.garmin.connectiq.common.manifest.ProductManifestReader;
import com.garmin.connectiq.common.prgreader.PrgReader;
import com.garmin.connectiq.common.prgreader.PrgSection;
import com.garmin.connectiq.common.prgreader.appstoresignature.AppStoreSignatureBlock;
import com.garmin.connectiq.common.prgreader.developersignature.DeveloperSignatureBlock;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.io.FileUtils;
import org.xml.sax.SAXException;

public class VerifyingUtils {
	
	/******************Verifying Exceptions**********************/

	/**
	 * Base class for Signature verifying exceptions. This can be used as a general catch-all exception, but one of its sub-classes should be used more specifically if possible.
	 */
	public static class VerificationException extends Exception {
		private static final long serialVersionUID = 1319198115083347473L;
		public VerificationException() { }
		
		public VerificationException( String message ) {
			super(message);
		}
		
		public VerificationException(Exception ex) { 
			super(ex);
		}
		
		public VerificationException(String message, Exception ex) { 
			super(message, ex);
		}
	}

	/**
	 * Exception to be thrown if an app package is missing the developer public key needed to verify its signatures
	 */
	public static class MissingPublicKeyException extends VerificationException {
		private static final long serialVersionUID = 9128130087370651946L;
	}

	/**
	 * Exception to be thrown if a file does not contain a developer signature, or is otherwise an unsigned file for a required signature
	 */
	public static class FileNotSignedByDeveloperException extends VerificationException {
		private static final long serialVersionUID = 4884903753554395820L;
	}

	/**
	 * Exception to be thrown if the signature does not match the data. Can be caused by corruption or tampering.
	 */
	public static class SignatureMismatchException extends VerificationException {
		private static final long serialVersionUID = 9088526217727926014L;		
	}

	/** Exception to be thrown if a file does not contain an app store signature, or is otherwise an unsigned file for a required signature */
	public static class FileNotSignedByStoreException extends VerificationException {
		private static final long serialVersionUID = 6147503984883643408L;
	}

	/******************Key Verifying Methods****************************/

	/**
	 * Verifies the given signed bytes using the given public key
	 * @param signedBytes - the given bytes that were signed
	 * @param signature - the signature bytes
	 * @param sigType - the signature algorithm used to create the signature that will be verified
	 * @param publicKey - the public key corresponding to the private key used to sign the bytes
	 * @return - true if the signature matches the contents of the given bytes, false otherwise
	 * @throws NoSuchAlgorithmException
	 * @throws InvalidKeyException
	 * @throws SignatureException
	 */
	private static boolean verifySignedBytes( byte[] signedBytes, byte[] signature, SigningUtils.SignatureType sigType, PublicKey publicKey )
			throws NoSuchAlgorithmException, InvalidKeyException, SignatureException {
		// Creates a Signature instance for the algorithm of the given signature type
		Signature sig = Signature.getInstance(sigType.getAlgorithm());
		
		// Initializes this object for verification with the specified public key
		sig.initVerify(publicKey);
		
		// Updates the data to be verified
		sig.update(signedBytes);

		// Verifies the passed-in signature
		return sig.verify(signature);
	}
	
	
	/**
	 * Verifies the given signed bytes using the given public key using default SHA-1 signature algorithm
	 * @param signedBytes - the given bytes that were signed
	 * @param signature - the signature bytes
	 * @param publicKey - the public key corresponding to the private key used to sign the bytes
	 * @return - true if the signature matches the contents of the given bytes, false otherwise
	 * @throws NoSuchAlgorithmException
	 * @throws InvalidKeyException
	 * @throws SignatureException
	 */
	public static boolean verifySignedBytes( byte[] signedBytes, byte[] signature, PublicKey publicKey )
			throws NoSuchAlgorithmException, InvalidKeyException, SignatureException {
		return VerifyingUtils.verifySignedBytes(signedBytes, signature, SigningUtils.SignatureType.CIQ_SHA1_ALGORITHM, publicKey);
	}
	
	/**
	 * Verifies the given signed bytes using the given public key using SHA-256 signature algorithm
	 * @param signedBytes - the given bytes that were signed
	 * @param signature - the signature bytes
	 * @param publicKey - the public key corresponding to the private key used to sign the bytes
	 * @return - true if the signature matches the contents of the given bytes, false otherwise
	 * @throws NoSuchAlgorithmException
	 * @throws InvalidKeyException
	 * @throws SignatureException
	 */
	public static boolean verifySignedSha256Bytes( byte[] signedBytes, byte[] signature, PublicKey publicKey )
			throws NoSuchAlgorithmException, InvalidKeyException, SignatureException {
		return VerifyingUtils.verifySignedBytes(signedBytes, signature, SigningUtils.SignatureType.CIQ_SHA256_ALGORITHM, publicKey);
	}

	/**
	 * Verifies the developer signature of the given PRG file
	 * @param prgFile - the prg file to verify
	 * @return true if the developer signature of the PRG file is valid, false otherwise
	 * @throws IOException
	 * @throws InvalidKeyException
	 * @throws NoSuchAlgorithmException
	 * @throws InvalidKeySpecException
	 * @throws SignatureException
	 * @throws InvalidSignatureFormatException
	 * @throws FileNotSignedByDeveloperException
	 */
	public static boolean verifyDeveloperSignatureOfPrgFile( File prgFile )
			throws IOException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, SignatureException,
			ConnectIQSignature.InvalidSignatureFormatException, FileNotSignedByDeveloperException {
		// Read in the bytes of the prg file		
		byte[] prgFileBytes = FileUtils.readFileToByteArray(prgFile);
		return verifyDeveloperSignatureOfPrgFile(prgFileBytes);
	}

	/**
	 * Verifies the developer signature of the binary array representing the contents of a PRG
	 * @param prgFileBytes - the bytes of the PRG file
	 * @return true if the developer signature of the PRG file is valid, false otherwise
	 * @throws IOException
	 * @throws FileNotSignedByDeveloperException
	 * @throws InvalidSignatureFormatException
	 * @throws InvalidKeyException
	 * @throws NoSuchAlgorithmException
	 * @throws InvalidKeySpecException
	 * @throws SignatureException
	 */
	public static boolean verifyDeveloperSignatureOfPrgFile(byte[] prgFileBytes)
			throws IOException, ConnectIQSignature.InvalidSignatureFormatException, NoSuchAlgorithmException, InvalidKeySpecException, InvalidKeyException, SignatureException, FileNotSignedByDeveloperException {
		PrgReader prgReader = ExecutableUtils.readDeveloperSignature(prgFileBytes);
		return verifyDeveloperSignatureOfPrgFile(prgFileBytes, prgReader);
	}
	
	/**
	 * Verifies the developer signature of the binary array representing the contents of a PRG reader
	 * @param prgFileBytes - the bytes of the PRG file
	 * @param prgReader - the reader that has parsed the prg file bytes
	 * @return - true if the developer signature of the PRG file is valid, false otherwise
	 * @throws IOException
	 * @throws FileNotSignedByDeveloperException
	 * @throws InvalidSignatureFormatException
	 * @throws InvalidKeyException
	 * @throws NoSuchAlgorithmException
	 * @throws InvalidKeySpecException
	 * @throws SignatureException
	 */
	public static boolean verifyDeveloperSignatureOfPrgFile( byte[] prgFileBytes, PrgReader prgReader )
			throws IOException, ConnectIQSignature.InvalidSignatureFormatException, NoSuchAlgorithmException, InvalidKeySpecException, InvalidKeyException, SignatureException, FileNotSignedByDeveloperException {
		// Make sure this prg file is a developer-signed file
		PrgSection prgSection = prgReader.getParsedSection(PrgReader.PrgSectionType.DEVELOPER_SIGNATURE);
		DeveloperSignatureBlock developerSignatureBlock = (DeveloperSignatureBlock) prgSection;
		int indexOfDevSignature = prgReader.getSectionOffset(PrgReader.PrgSectionType.DEVELOPER_SIGNATURE);
		DeveloperSignature developerSignature = ExecutableUtils.getDeveloperSignatureFromPrg(developerSignatureBlock);
		if(developerSignature == null || indexOfDevSignature == 0)
			throw new FileNotSignedByDeveloperException();

		// Make the public key
		PublicKey publicKey = KeyUtils.generatePublicKey(developerSignature.getModulusBytes(), developerSignature.getExponentAsInt());

		// Get signed bytes out of prg file
		byte[] strippedPrgBytes = ExecutableUtils.stripSignatureFromPrg(prgFileBytes, indexOfDevSignature);
		byte[] signedBytes = new byte[strippedPrgBytes.length - ExecutableUtils.TERMINATOR.length];
		System.arraycopy(strippedPrgBytes, 0, signedBytes, 0, signedBytes.length);		

		boolean verified = verifySignedBytes(signedBytes, developerSignature.getSignatureBytes(), publicKey);
		if (verified) {			
			byte[] sig2 = developerSignature.getSignature2Bytes();
			if (sig2 != null) {
				verified = verifySignedSha256Bytes(signedBytes, sig2, publicKey);
			}
		}
		return verified;
	}

	/**
	 * Verifies the developer signature of the given PRG file
	 * @param prgFile - the prg file to verify
	 * @return a valid DeveloperSignature if verification suceeds, null otherwise
	 * @throws IOException
	 * @throws InvalidKeyException
	 * @throws NoSuchAlgorithmException
	 * @throws InvalidKeySpecException
	 * @throws SignatureException
	 * @throws InvalidSignatureFormatException
	 * @throws FileNotSignedByDeveloperException
	 */
	public static DeveloperSignature getVerifiedDeveloperSignature( File prgFile )
			throws IOException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, SignatureException,
			ConnectIQSignature.InvalidSignatureFormatException, FileNotSignedByDeveloperException {
		// Read in the bytes of the prg file		
		byte[] prgFileBytes = FileUtils.readFileToByteArray(prgFile);
		return getVerifiedDeveloperSignature(prgFileBytes);
	}
	
	/*
	 * Verifies the developer signature of the binary array representing the contents of a PRG  
	 * @param prgFileBytes - the bytes of the PRG file
	 * @return a valid DeveloperSignature if verification suceeds, null otherwise
	 * @throws IOException
	 * @throws FileNotSignedByDeveloperException
	 * @throws InvalidSignatureFormatException
	 * @throws InvalidKeyException
	 * @throws NoSuchAlgorithmException
	 * @throws InvalidKeySpecException
	 * @throws SignatureException
	 */
	public static DeveloperSignature getVerifiedDeveloperSignature(byte[] prgFileBytes)
			throws IOException, ConnectIQSignature.InvalidSignatureFormatException, NoSuchAlgorithmException, InvalidKeySpecException, InvalidKeyException, SignatureException, FileNotSignedByDeveloperException {
		PrgReader prgReader = ExecutableUtils.readDeveloperSignature(prgFileBytes);
		
		if (verifyDeveloperSignatureOfPrgFile(prgFileBytes)) {
			// Make sure this prg file is a developer-signed file
			PrgSection prgSection = prgReader.getParsedSection(PrgReader.PrgSectionType.DEVELOPER_SIGNATURE);
			DeveloperSignatureBlock developerSignatureBlock = (DeveloperSignatureBlock) prgSection;		
			return ExecutableUtils.getDeveloperSignatureFromPrg(developerSignatureBlock);
		}
		
		return null;
	}

	/**
	 * Verifies the app store signature of the PRG file located at the given absolute path
	 * @param prgFile - the PRG file
	 * @param sigType - the signature algorithm used to verify the signature
	 * @param storePublicKey - the public key of the app store to verify with
	 * @return - true if the store signature is valid, false otherwise
	 * @throws InvalidSignatureFormatException
	 * @throws FileNotSignedByStoreException
	 * @throws InvalidKeyException
	 * @throws NoSuchAlgorithmException
	 * @throws SignatureException
	 * @throws IOException
	 */
	private static boolean verifyStoreSignatureOfPrgFile( File prgFile, SigningUtils.SignatureType sigType, PublicKey storePublicKey )
			throws ConnectIQSignature.InvalidSignatureFormatException, FileNotSignedByStoreException,
					InvalidKeyException, NoSuchAlgorithmException, SignatureException, IOException {
		// Read in the bytes of the prg file		
		byte[] prgFileBytes = FileUtils.readFileToByteArray(prgFile);
		return verifyStoreSignatureOfPrgFile(prgFileBytes, sigType, storePublicKey);
	}
	
	/**
	 * Verifies the app store signature of the PRG file located at the given absolute path
	 * Uses default SHA-1 signature algorithm
	 * @param prgFile - the PRG file
	 * @param storePublicKey - the public key of the app store to verify with
	 * @return - true if the store signature is valid, false otherwise
	 * @throws InvalidSignatureFormatException
	 * @throws FileNotSignedByStoreException
	 * @throws InvalidKeyException
	 * @throws NoSuchAlgorithmException
	 * @throws SignatureException
	 * @throws IOException
	 */
	public static boolean verifyStoreSignatureOfPrgFile( File prgFile, PublicKey storePublicKey )
			throws ConnectIQSignature.InvalidSignatureFormatException, FileNotSignedByStoreException,
					InvalidKeyException, NoSuchAlgorithmException, SignatureException, IOException {
		return verifyStoreSignatureOfPrgFile( prgFile, SigningUtils.SignatureType.CIQ_SHA1_ALGORITHM, storePublicKey );
	}

	/**
	 * Verifies the app store signature of the PRG file located at the given absolute path.
	 * Uses SHA-256 signature algorithm.
	 * @param prgFile - the PRG file
	 * @param storePublicKey - the public key of the app store to verify with
	 * @return - true if the store signature is valid, false otherwise
	 * @throws InvalidSignatureFormatException
	 * @throws FileNotSignedByStoreException
	 * @throws InvalidKeyException
	 * @throws NoSuchAlgorithmException
	 * @throws SignatureException
	 * @throws IOException
	 */
	public static boolean verifyStoreSignatureSha256OfPrgFile( File prgFile, PublicKey storePublicKey )
			throws ConnectIQSignature.InvalidSignatureFormatException, FileNotSignedByStoreException,
					InvalidKeyException, NoSuchAlgorithmException, SignatureException, IOException {
		return verifyStoreSignatureOfPrgFile( prgFile, SigningUtils.SignatureType.CIQ_SHA256_ALGORITHM, storePublicKey );
	}
	
	/**
	 * Verifies the app store signature of the binary array representing the contents of a PRG
	 * @param prgFileBytes - the bytes of the PRG file
	 * @param sigType - the signature algorithm used to verify with
	 * @param storePublicKey - the public key of the app store to verify with
	 * @return - true if the store signature is valid, false otherwise
	 * @throws IOException
	 * @throws InvalidSignatureFormatException
	 * @throws FileNotSignedByStoreException
	 * @throws InvalidKeyException
	 * @throws NoSuchAlgorithmException
	 * @throws SignatureException
	 */
	private static boolean verifyStoreSignatureOfPrgFile( byte[] prgFileBytes, SigningUtils.SignatureType sigType, PublicKey storePublicKey )
			throws IOException, ConnectIQSignature.InvalidSignatureFormatException, FileNotSignedByStoreException,
					InvalidKeyException, NoSuchAlgorithmException, SignatureException {
		// Make sure this prg file is a store-signed file
		PrgReader prgReader = ExecutableUtils.readAppStoreSignature(prgFileBytes);
		PrgSection prgSection = prgReader.getParsedSection(PrgReader.PrgSectionType.APP_STORE_SIGNATURE);
		AppStoreSignatureBlock storeSignatureBlock = (AppStoreSignatureBlock) prgSection;		
		int indexOfStoreSignature = prgReader.getSectionOffset(PrgReader.PrgSectionType.APP_STORE_SIGNATURE);
		
		StoreSignature storeSignature = ExecutableUtils.getStoreSignatureFromPrg(storeSignatureBlock);
		if(storeSignature == null || indexOfStoreSignature == 0)
			throw new FileNotSignedByStoreException();

		// Get signed bytes out of prg file
		byte[] strippedPrgBytes = ExecutableUtils.stripSignatureFromPrg(prgFileBytes, indexOfStoreSignature);
		byte[] signedBytes = new byte[strippedPrgBytes.length - ExecutableUtils.TERMINATOR.length];
		System.arraycopy(strippedPrgBytes, 0, signedBytes, 0, signedBytes.length);
		
		return verifySignedBytes(signedBytes, storeSignature.getSignatureBytes(), sigType, storePublicKey );
	}
	
	/**
	 * Verifies the app store signature of the binary array representing the contents of a PRG
	 * Uses default SHA-1 signature algorithm
	 * @param prgFileBytes - the bytes of the PRG file
	 * @param storePublicKey - the public key of the app store to verify with
	 * @return - true if the store signature is valid, false otherwise
	 * @throws IOException
	 * @throws InvalidSignatureFormatException
	 * @throws FileNotSignedByStoreException
	 * @throws InvalidKeyException
	 * @throws NoSuchAlgorithmException
	 * @throws SignatureException
	 */
	public static boolean verifyStoreSignatureOfPrgFile( byte[] prgFileBytes, PublicKey storePublicKey )
			throws IOException, ConnectIQSignature.InvalidSignatureFormatException, FileNotSignedByStoreException,
				InvalidKeyException, NoSuchAlgorithmException, SignatureException {
		return verifyStoreSignatureOfPrgFile( prgFileBytes, SigningUtils.SignatureType.CIQ_SHA1_ALGORITHM, storePublicKey );
	}

	/**
	 * Verifies the app store signature of the binary array representing the contents of a PRG
	 * Uses SHA-256 signature algorithm
	 * @param prgFileBytes - the bytes of the PRG file
	 * @param storePublicKey - the public key of the app store to verify with
	 * @return - true if the store signature is valid, false otherwise
	 * @throws IOException
	 * @throws InvalidSignatureFormatException
	 * @throws FileNotSignedByStoreException
	 * @throws InvalidKeyException
	 * @throws NoSuchAlgorithmException
	 * @throws SignatureException
	 */
	public static boolean verifyStoreSignatureSha256OfPrgFile( byte[] prgFileBytes, PublicKey storePublicKey )
			throws IOException, ConnectIQSignature.InvalidSignatureFormatException, FileNotSignedByStoreException,
				InvalidKeyException, NoSuchAlgorithmException, SignatureException {
		return verifyStoreSignatureOfPrgFile( prgFileBytes, SigningUtils.SignatureType.CIQ_SHA256_ALGORITHM, storePublicKey );
	}

	/**
	 * Verifies the file located at the given absolute path against the given keys
	 * @param iqFile - the IQ file
	 * @param sigType - the signature algorithm used to verify with
	 * @param storeKey - the store key to verify with
	 * @return - true if the signature of the file is valid, false otherwise
	 * @throws IOException
	 * @throws InvalidKeyException
	 * @throws NoSuchAlgorithmException
	 * @throws InvalidKeySpecException
	 * @throws FileNotSignedByDeveloperException
	 * @throws SignatureException
	 * @throws SignatureMismatchException
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws ManifestException
	 * @throws DeviceException
	 * @throws InvalidSignatureFormatException
	 * @throws MissingPublicKeyException
	 */
	private static boolean verifyIqFile( File iqFile, SigningUtils.SignatureType sigType, PublicKey storeKey )
			throws IOException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException,
				FileNotSignedByDeveloperException, SignatureException, SignatureMismatchException,
				ParserConfigurationException, SAXException, ManifestException, DeviceException,
				ConnectIQSignature.InvalidSignatureFormatException, MissingPublicKeyException {
		// Read file bytes in to buffer
		byte[] iqFileBytes = FileUtils.readFileToByteArray(iqFile);
		return verifyIqFile(iqFileBytes, sigType, storeKey);
	}

	/**
	 * Verifies the file located at the given absolute path against the given keys.
	 * Uses default SHA-1 signature algorithm
	 * @param iqFile - the IQ file
	 * @param storeKey - the store key to verify with
	 * @return - true if the signature of the file is valid, false otherwise
	 * @throws IOException
	 * @throws InvalidKeyException
	 * @throws NoSuchAlgorithmException
	 * @throws InvalidKeySpecException
	 * @throws FileNotSignedByDeveloperException
	 * @throws SignatureException
	 * @throws SignatureMismatchException
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws ManifestException
	 * @throws DeviceException
	 * @throws InvalidSignatureFormatException
	 * @throws MissingPublicKeyException
	 */
	public static boolean verifyIqFile( File iqFile, PublicKey storeKey )
			throws IOException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException,
				FileNotSignedByDeveloperException, SignatureException, SignatureMismatchException,
				ParserConfigurationException, SAXException, ManifestException, DeviceException,
				ConnectIQSignature.InvalidSignatureFormatException, MissingPublicKeyException {
		return verifyIqFile( iqFile, SigningUtils.SignatureType.CIQ_SHA1_ALGORITHM, storeKey );
	}
	
	/*
	 * Helper method. Verifies the given IQ files bytes against the given keys.
	 * @param iqFile - the IQ file bytes
	 * @param sigType - the signature algorithm used to verify with
	 * @param storeKey - the store key to verify with
	 * @return - true if the signature of the file is valid, false otherwise
	 * @throws IOException
	 * @throws InvalidKeyException
	 * @throws NoSuchAlgorithmException
	 * @throws InvalidKeySpecException
	 * @throws FileNotSignedByDeveloperException
	 * @throws SignatureException
	 * @throws SignatureMismatchException
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws ManifestException
	 * @throws DeviceException
	 * @throws InvalidSignatureFormatException
	 * @throws MissingPublicKeyException
	 */
	private static boolean verifyIqFile( byte[] iqFileBytes, SigningUtils.SignatureType sigType, PublicKey storeKey )
			throws IOException, NoSuchAlgorithmException, InvalidKeySpecException, FileNotSignedByDeveloperException,
				InvalidKeyException, SignatureException, ParserConfigurationException, SAXException,
				ManifestException, DeviceException, ConnectIQSignature.InvalidSignatureFormatException, SignatureMismatchException,
				MissingPublicKeyException {
		boolean valid = false;

		// Extract all relevant files to memory
		List<String> appPackageFilesToLoadList = Arrays.asList(new String[]{"dev_key.pub", "manifest.sig", "manifest.sig2", "manifest.xml"});
		Map<String, byte[]> extractedFiles = AppPackageUtils.getFilesFromAppPackage(iqFileBytes, appPackageFilesToLoadList);

		// Verify manifest sig with public key and then store key if necessary
		byte[] publicKeyBytes = extractedFiles.get("dev_key.pub");

		if (publicKeyBytes == null)
			throw new MissingPublicKeyException();

		// Generate the public key from the bytes
		PublicKey publicKey = KeyUtils.getPublicKey(publicKeyBytes);
		boolean verifySha256 = true;
		byte[] manifestSigBytes = extractedFiles.get("manifest.sig2");
		if (manifestSigBytes == null) {
			verifySha256 = false;
			manifestSigBytes = extractedFiles.get("manifest.sig");
			if (manifestSigBytes == null) {
				throw new FileNotSignedByDeveloperException();
			}
		}
		byte[] manifestBytes = extractedFiles.get("manifest.xml");
		if (manifestBytes == null) {
			throw new ManifestException("Missing manifest file");
		}

		if ( verifySha256 ) {
			valid = VerifyingUtils.verifySignedSha256Bytes( manifestBytes, manifestSigBytes, publicKey );
		} else {
			valid = VerifyingUtils.verifySignedBytes( manifestBytes, manifestSigBytes, publicKey );
		}
		if ( !valid ) {
			if ( verifySha256 ) {
				valid = VerifyingUtils.verifySignedSha256Bytes( manifestBytes, manifestSigBytes, storeKey );
			} else {
				valid = VerifyingUtils.verifySignedBytes( manifestBytes, manifestSigBytes, storeKey );
			}
		}
		if ( !valid )
			return valid;

		// Collect the signatures of all products
		ByteArrayInputStream manifestFile = new ByteArrayInputStream( manifestBytes );
		
		ProductManifestReader manifestReader = new ProductManifestReader(manifestFile , null);
		ProductManifestFile manifest = (ProductManifestFile) manifestReader.read();
				
		List<Product> products = manifest.getProducts();
		manifestFile.close();
		
		List<String> extractList = new ArrayList<String>();
		for ( Product product : products ) {
			extractList.add( product.getFilename() );
		}
		Map<String, byte[]> productFiles = AppPackageUtils.getFilesFromAppPackage(iqFileBytes, extractList);
		
		for ( Product product : products ) {
			String filename = product.getFilename();
			byte[] prgBytes = productFiles.get( filename );
			
			// Read in the developer signature
			PrgReader prgReader = ExecutableUtils.readDeveloperSignature( prgBytes );
			valid &= verifyDeveloperSignatureOfPrgFile(prgBytes, prgReader);
			
			PrgSection prgSection = prgReader.getParsedSection(PrgReader.PrgSectionType.DEVELOPER_SIGNATURE);
			DeveloperSignatureBlock developerSignatureBlock = (DeveloperSignatureBlock) prgSection;
			DeveloperSignature developerSignature = ExecutableUtils.getDeveloperSignatureFromPrg(developerSignatureBlock);
			if ( developerSignature == null ) throw new FileNotSignedByDeveloperException();
			
			byte[] productEntrySig = new byte[0];
			byte[] prgSig = new byte[0];
			if ( verifySha256 ) {
				productEntrySig = product.getSignature( SigningUtils.SignatureType.CIQ_SHA256_ALGORITHM );
				prgSig = developerSignature.getSignature2Bytes();
			} else {
				productEntrySig = product.getSignature( SigningUtils.SignatureType.CIQ_SHA1_ALGORITHM );
				prgSig = developerSignature.getSignatureBytes();
			}
			
			if ( !Arrays.equals(productEntrySig, prgSig) )
				throw new SignatureMismatchException();
			
			if ( !valid )
				break;
		}
		
		return valid;
	}

	/**
	 * Verifies the given IQ files bytes against the given keys. Uses default SHA-1 signature algorithm.
	 * @param iqFile - the IQ file bytes
	 * @param storeKey - the store key to verify with
	 * @return - true if the signature of the file is valid, false otherwise
	 * @throws IOException
	 * @throws NoSuchAlgorithmException
	 * @throws InvalidKeySpecException
	 * @throws FileNotSignedByDeveloperException
	 * @throws InvalidKeyException
	 * @throws SignatureException
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws ManifestException
	 * @throws DeviceException
	 * @throws InvalidSignatureFormatException
	 * @throws SignatureMismatchException
	 * @throws MissingPublicKeyException
	 */
	public static boolean verifyIqFile( byte[] iqFileBytes, PublicKey storeKey )
			throws IOException, NoSuchAlgorithmException, InvalidKeySpecException,
				FileNotSignedByDeveloperException, InvalidKeyException, SignatureException,
				ParserConfigurationException, SAXException, ManifestException, DeviceException,
				ConnectIQSignature.InvalidSignatureFormatException, SignatureMismatchException, MissingPublicKeyException {
		return verifyIqFile( iqFileBytes, SigningUtils.SignatureType.CIQ_SHA1_ALGORITHM, storeKey );
	}
	
	/**
	 * Verifies that the developer public key of the given IQ file matches the developer public key of the previous version of it.
	 * @param iqFile - the iqFile to verify
	 * @param previousIqFile - the previous version of the iqFile to verify against
	 * @return true if the two keys match or the previous version has no key, false otherwise
	 * @throws IOException
	 * @throws NoSuchAlgorithmException
	 * @throws InvalidKeySpecException
	 * @throws MissingPublicKeyException
	 */
	public static boolean checkIqFileAgainstPrevious( File iqFile, File previousIqFile ) throws IOException, NoSuchAlgorithmException, InvalidKeySpecException, MissingPublicKeyException {
		// Read file bytes in to buffer
		byte[] iqFileBytes = FileUtils.readFileToByteArray(iqFile);
		byte[] previousIqFileBytes = FileUtils.readFileToByteArray(previousIqFile);
		return checkIqFileAgainstPrevious(iqFileBytes, previousIqFileBytes);
	}
	
	/**
	 * Verifies that the developer public key of the given IQ file bytes matches the developer public key of the previous version of it.
	 * @param iqFileBytes - the iqFile's bytes to verify
	 * @param previousIqFileBytes - the previous version of the iqFile's bytes to verify against
	 * @return true if the two keys match or the previous version has no key, false otherwise
	 * @throws IOException
	 * @throws NoSuchAlgorithmException
	 * @throws InvalidKeySpecException
	 * @throws MissingPublicKeyException
	 */
	public static boolean checkIqFileAgainstPrevious( byte[] iqFileBytes, byte[] previousIqFileBytes ) throws IOException, NoSuchAlgorithmException, InvalidKeySpecException, MissingPublicKeyException {
		byte[] newPubKeyBytes = AppPackageUtils.getFileFromAppPackage(iqFileBytes, "dev_key.pub");
		byte[] previousPubKeyBytes = AppPackageUtils.getFileFromAppPackage(previousIqFileBytes, "dev_key.pub");
		
		// If no public key in new versions file yet, throw error
		if ( newPubKeyBytes == null )
			throw new MissingPublicKeyException();
		
		// If public key in new file, but not in old file, no modification to check so return true
		if ( newPubKeyBytes != null && previousPubKeyBytes == null )
			return true;
		
		PublicKey newPublicKey = KeyUtils.getPublicKey(newPubKeyBytes);
		PublicKey previousPublicKey = KeyUtils.getPublicKey(previousPubKeyBytes);
		return newPublicKey.equals(previousPublicKey);
	}
}
