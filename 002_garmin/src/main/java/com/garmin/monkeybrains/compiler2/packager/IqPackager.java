/*
 * Builds a signed 7z package from compiled program files and a manifest, and extracts such
 * packages again. packageApp runs the steps in a fixed order: it checks each program file's name
 * and header, rewrites the manifest's product file attributes, matches manifest products to the
 * given files and filters out devices that cannot be exported, removes those products from the
 * manifest, and then writes the archive. The manifest file on disk is the shared state. It is
 * rewritten in place by two steps, and buildAppPackage signs whatever is on disk, so every rewrite
 * must finish before packaging. unpackageApp extracts an archive's file entries into a folder and
 * skips any entry that would land outside it.
 */
package com.garmin.monkeybrains.compiler2.packager;

import com.garmin.connectiq.common.devices.Device;
import com.garmin.connectiq.common.signing.KeyUtils;
import com.garmin.connectiq.common.signing.SigningUtils;
import com.garmin.monkeybrains.devices.DeviceManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.interfaces.RSAPrivateCrtKey;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.cli.ParseException;
import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;
import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Package up Connect IQ applications.
 *
 */
public class IqPackager
{

    ///////////////////////////////////////////////////////////////////////////
    // constants
    ///////////////////////////////////////////////////////////////////////////
    private static final String COMPILED_PROGRAM_EXTENSION = ".prg";

    // This preview device part number will be ignored.
    private static final String PREVIEW_DEVICE_PART_NUMBER = "006-B9999-00"; 

    /**
     * Names of the manifest XML elements and attributes read or written below. Only the first
     * iq:application and the first iq:products element of a manifest are ever used.
     */
    public static final String TAG_APPLICATION = "iq:application";
    public static final String ATTR_COMPILED_API_VERSION = "apiVersion";
    public static final String TAG_PRODUCTS = "iq:products";
    public static final String TAG_PRODUCT  = "iq:product";
    public static final String ATTR_PRODUCT_ID = "id";
    public static final String ATTR_PRODUCT_PART_NUMBER = "partNumber";
    public static final String ATTR_MIN_FW_VERSION = "minFirmwareVersion";
    public static final String ATTR_MAX_FW_VERSION = "maxFirmwareVersion";
    public static final String ATTR_PRODUCT_FILENAME = "filename";
    public static final String ATTR_PRODUCT_SETTINGS = "settings";
    public static final String ATTR_PRODUCT_FIT_CONTRIBUTION = "fitContributions";
    public static final String ATTR_PRODUCT_CONNECT_IQ_VERSION = "connectIqVersion";
    public static final String ATTR_PRODUCT_COMPLICATIONS = "complications";
    
    ///////////////////////////////////////////////////////////////////////////
    // application data
    ///////////////////////////////////////////////////////////////////////////
    public static class AppFiles {
        /**
         * Paths for one product's compiled program and its companion files. The program's file
         * name carries the part number that manifest products are matched against, and the archive
         * folder is named after it.
         */
        private final String mPrgFile;
        private final String mDebugXmlFile;
        private final String mSettingsJsonFile;
        /**
         * The settings, fit and complications paths may be null; validateManifestFile and
         * buildAppPackage check each one before use.
         */
        private final String mFitJsonFile;
        private final String mComplicationsFile;
        /**
         * Read only when mComplicationsFile is non-null, and then iterated, so in that case it
         * must not be null.
         */
        private final Set<String> mComplicationIcons;
        
        /**
         * Stores the arguments as given, keeping a reference to the caller's icon set rather than
         * a copy.
         */
        public AppFiles(
                String prgFile, String debugXmlFile, String settingJsonFile, 
                String fitJsonFile, String complicationsFile, Set<String> complicationIcons) 
        {
            mPrgFile = prgFile;
            mDebugXmlFile = debugXmlFile;
            mSettingsJsonFile = settingJsonFile;
            mFitJsonFile = fitJsonFile;
            mComplicationsFile = complicationsFile;
            mComplicationIcons = complicationIcons;
        }

        public String getPrgFile() {
            return mPrgFile;
        }

        public String getDebugXmlFile() {
            return mDebugXmlFile;
        } 

        public String getSettingsJsonFile() {
            return mSettingsJsonFile;
        }
        
        public String getFitJsonFile() {
            return mFitJsonFile;
        }
        
        public String getComplicationsFile() {
            return mComplicationsFile;
        }
        
        public Set<String> getComplicationIcons() {
            return mComplicationIcons;
        }
    }
    
    ///////////////////////////////////////////////////////////////////////////
    // private static data
    ///////////////////////////////////////////////////////////////////////////
    private static final List<Integer> VALID_SENTINELS;
    static {
        // The accepted values for a compiled program's first four bytes, read big-endian by
        // isMonkeybrainsCompiledApplication.
        VALID_SENTINELS = new ArrayList<Integer>();
        VALID_SENTINELS.add(0xd000d000);
        VALID_SENTINELS.add(0xd000d00d);
    }
    
    ///////////////////////////////////////////////////////////////////////////
    // public static methods
    ///////////////////////////////////////////////////////////////////////////
    
    
    /**
     * A device is a real device if it is not a generic watch shape or a device
     * family, supports export and is not the preview part number.
     * 
     * @param device       The device.
     * @return true if the device can be packaged for export.
     */
    public static boolean isRealDevice(Device device) {        
        String deviceId = device.getId();
        
        // The generic shape ids are compared case-insensitively, so "Round_Watch" is excluded as
        // well.
        boolean isSquareWatch 		= deviceId.equalsIgnoreCase("square_watch");
        boolean isRoundWatch 		= deviceId.equalsIgnoreCase("round_watch");
        boolean isSemiRoundWatch 	= deviceId.equalsIgnoreCase("semi_round_watch");
        boolean isTallWatch 		= deviceId.equalsIgnoreCase("tall_watch");
        // Any id containing a hyphen counts as a family id, wherever the hyphen appears.
        boolean isFamilyId 			= deviceId.contains("-");
        // Export needs both the device's own export flag and a worldwide part number that differs
        // from the preview one; that comparison is exact and case-sensitive.
        boolean supportsExport		= device != null 
        							  && device.supportsExport()
        							  && !device.getWorldwidePartNumber().equals(PREVIEW_DEVICE_PART_NUMBER);
        
        return !isSquareWatch
        	   && !isRoundWatch
        	   && !isSemiRoundWatch
        	   && !isTallWatch
        	   && !isFamilyId
        	   && supportsExport;
    }

 
    ///////////////////////////////////////////////////////////////////////////
    // private static methods
    ///////////////////////////////////////////////////////////////////////////
    /**
     * Ensure all files pointed to by the command line arguments exist and are
     * valid files.
     *
     * @throws ParseException
     * @throws PackageException 
     */
    private static void validateApplicationArguments(AppFiles[] args) 
        throws ParseException, PackageException 
    {
        // An empty array is rejected before any file is opened. The bracketed prefix in each
        // message carries the exit code.
        if (args.length == 0) {
            throw new ParseException(
                "[" + PackagerExitCode.ERROR_COMPILED_PROGRAMS_PROVIDED.code() 
                + "] You must specifiy the compiled programs as arguments.");
        }
        for (AppFiles file : args) {
        	// Only the file name is checked, not the directory part of the path.
        	File tempFile = new File(file.getPrgFile());
        	String filename = tempFile.getName();
        	
            // Cheap way to check if the file is a Connect IQ compiled 
            // application.
        	Pattern p = Pattern.compile("[a-zA-Z0-9]{3}-[a-zA-Z0-9]{5}-[a-zA-Z0-9]{2}\\.prg");
            // The whole name must be 3, 5 and 2 letters or digits joined by hyphens, then ".prg".
            // For example, "006-B1234-00.prg" passes, while "x006-B1234-00.prg" fails because
            // matches tests the entire string.
            if (filename.matches(p.pattern())) {
            	// Verify it is a Connect IQ compiled application program.
                boolean isCompiledApplication;
                try {
					// A read failure becomes a PackageException that keeps the IOException as its
					// cause.
					isCompiledApplication = isMonkeybrainsCompiledApplication(tempFile);
				} catch (IOException ex) {
					throw new PackageException(
								"[" + PackagerExitCode.ERROR_COULDNT_VERIFY_PROGRAM.code() 
								+ "] Could not verify '" + file.getPrgFile() + "' is a Connect IQ compiled application.", ex);
				}
				// A name that matches but a header that does not gives a PackageException, while a
				// bad name gives a ParseException, so callers can tell the two cases apart by type
				// as well as by code.
				if (!isCompiledApplication) {
					throw new PackageException(
							"[" + PackagerExitCode.ERROR_NOT_A_CONNECTIQ_PROGRAM.code() 
							+ "] The file '" + file.getPrgFile() + "' is not a Connect IQ compiled application.");
				}

            } else {
                throw new ParseException(
                    "[" + PackagerExitCode.ERROR_NOT_A_CONNECTIQ_PROGRAM.code() + "] The file '"
                    + file.getPrgFile() + "' does not match a compiled application format.");
            }
        }
    }

    /**
     * Returns true if the file is a Garmin Connect IQ file (i.e., it starts
     * with a known sentinel value).
     * 
     * @param file      The file to check.
     * 
     * @return  true if it could be; false otherwise.
     * @throws IOException 
     * @throws FileNotFoundException 
     */
    private static boolean isMonkeybrainsCompiledApplication(File file) throws FileNotFoundException, IOException {
    	// Only the first four bytes are read; the rest of the file is never touched.
    	FileInputStream fis = new FileInputStream(file);
    	byte[] sentinelBytes = new byte[4];
    	fis.read(sentinelBytes);
    	fis.close();
    	
    	// The bytes are assembled big-endian, with byte 0 most significant, so 0x12 0x34 0x56 0x78
    	// gives 0x12345678. Masking with 0xFF stops negative bytes from sign-extending into the
    	// higher bits.
    	int sentinel = (sentinelBytes[3] & 0xFF) | 
    				   (sentinelBytes[2] & 0xFF) << 8 |
    				   (sentinelBytes[1] & 0xFF) << 16 |
    				   (sentinelBytes[0] & 0xFF) << 24;	
    	// contains boxes the int and compares with Integer.equals, so the match is on numeric
    	// value.
    	return VALID_SENTINELS.contains(sentinel);
    }
    
    /**
     * Ensure the arguments are the same as those specified via manifest.
     * 
     * @param manifestFile      The manifest file.
     * @param files             an array of paths to the compiled application.
     * @param deviceManager      The device manager.
     * @param warnings          receives warnings about ignored devices.
     * @throws PackageException 
     * @throws ParseException 
     * 
     * @return the list of valid inputs, minus any simulator products.
     */
    private static AppFiles[] validateArgumentsAgainstManifest(String manifestFile, AppFiles[] files, DeviceManager deviceManager, List<String> warnings) 
            throws PackageException, ParseException 
    {
        // Collects binaries in manifest product order, not in argument order.
        List<AppFiles> usableFiles = new ArrayList<AppFiles>();
        
        try {
            // The parser is configured to not resolve external entities, matching the other two
            // manifest readers below.
            DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
            // Do not resolve external entities.
            docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
            
            Document doc = docBuilder.parse(new File(manifestFile));

            // Only direct children of the first iq:products element are examined here. Text and
            // comment nodes between products are skipped by the name and type test.
            Node productsNode =  doc.getElementsByTagName(TAG_PRODUCTS).item(0);
            NodeList list = productsNode.getChildNodes();
            
            // Loop over all devices in the manifest.
            int count = 0;
            for (int i = 0; i < list.getLength(); i++) {
                Node node = list.item(i);
                if (node.getNodeName().equals(TAG_PRODUCT) && node.getNodeType() == Node.ELEMENT_NODE) {
                    // Every product element is counted, including those later ignored, because the
                    // count is compared with the total number of arguments.
                    count++;
                    // Find the corresponding binary.
                    Element product = (Element) node;
                    String partNumber = product.getAttribute(ATTR_PRODUCT_PART_NUMBER);
                    // A product without a matching binary fails at once, even if its device would
                    // have been ignored.
                    int index = getIndexOfBinaryFile(files, partNumber);
                    if (index == -1) {
                        throw new PackageException(
                            "[" + PackagerExitCode.ERROR_COMPILED_PROGRAMS_PROVIDED.code() + "] Compiled binary not specified for product: " + partNumber);
                    }            
                    
                    // Check if the device supports export by looking up the device by its
                    // part number.
                    Device device = null;
                    // There is no break, so when several devices list the part number, the last
                    // one in getDevices order wins.
                    for (Device d : deviceManager.getDevices()) {
                        if (d.getPartNumbers().containsKey(partNumber)) {
                            device = d;
                        }
                    }
                    
                    // Part numbers the device manager does not know are not errors here. Their
                    // binaries are left out with a warning, and removeSimProducts drops their
                    // manifest entries.
                    if (device != null && isRealDevice(device)) {
                    	usableFiles.add(files[index]);
                    } else {
                    	warnings.add("WARNING: Device '" + partNumber + "' is being ignored by the package tool. It is not supported for export.");
                    }
                }
            }            
            // Checked before the count, so a manifest whose products are all ignored fails here
            // even when the argument count is right.
            if (usableFiles.isEmpty()) {
                throw new PackageException(
                    "[" + PackagerExitCode.ERROR_MANIFEST.code() + "] No packagable products are selected."
                );
            }
            
            // Every product has already found a binary, so a mismatch here means extra arguments.
            // For example, 2 products and 3 files gives "Expecting 2 compiled application
            // arguments, received 3."
            if (count != files.length) {
                throw new ParseException(
                    "[" + PackagerExitCode.ERROR_COMPILED_PROGRAMS_PROVIDED.code() + "] Expecting " + count + " compiled application argument"
                    + ((count == 1) ? "" : "s") + ", received " + files.length + ".");
            }
            docBuilder.reset();

        } catch (ParserConfigurationException ex) {
            // All three parse failures map to the same exit code and message, and the underlying
            // exception is not attached.
            throw new ParseException("[" + PackagerExitCode.ERROR_MANIFEST.code() 
                    + "] A problem occurred opening the given manifest file: '" 
                    + manifestFile + "'.");
        } catch (IOException ex) {
            throw new ParseException("[" + PackagerExitCode.ERROR_MANIFEST.code() 
                    + "] A problem occurred opening the given manifest file: '" 
                    + manifestFile + "'.");
        } catch (SAXException e) {
            throw new ParseException("[" + PackagerExitCode.ERROR_MANIFEST.code() 
                    + "] A problem occurred opening the given manifest file: '" 
                    + manifestFile + "'.");
        }
        
        // The returned array holds only the binaries of exportable devices; skipped products
        // appear only as warnings.
        return usableFiles.toArray(new AppFiles[usableFiles.size()]);
    }

    /**
     * Matches on the suffix of the full path, so "out/006-B1234-00.prg" matches part number
     * "006-B1234-00". The first match is returned, and -1 means none.
     */
    private static int getIndexOfBinaryFile(AppFiles[] binaryFiles, String partNumber) {
        for (int i = 0; i < binaryFiles.length; i++) {
            if (binaryFiles[i].getPrgFile().endsWith(partNumber + COMPILED_PROGRAM_EXTENSION)) {            
                return i;
            }
        }
        
        return -1;
    }

    /**
     * Open a given manifest file and update elements/attributes to match 
     * packaging.
     * <p>
     * <li> sets the file attribute to the correct value given files
     * <li> sets the apiVersion of the application (if provided)
     * 
     * @param manifestFile
     * @param appName
     * @param prgFiles 
     * @param apiVersion 
     * @throws ParserConfigurationException 
     * @throws SAXException 
     * @throws IOException 
     * @throws ParseException 
     * @throws TransformerException 
     */
    private static void validateManifestFile(
        String manifestFile, 
        String appName, 
        AppFiles[] prgFiles, 
        String apiVersion) 
        throws ParserConfigurationException, SAXException, IOException, ParseException, TransformerException 
    {
        DocumentBuilderFactory docFactory =  DocumentBuilderFactory.newInstance();
        // Do not resolve external entities.
        docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        DocumentBuilder docBuilder = docFactory.newDocumentBuilder();      
        Document doc = docBuilder.parse(new File(manifestFile));
    
        // Set only when a product element exists. An apiVersion change with no products is
        // therefore never written back to the file.
        boolean writeResult = false;
        
        // Update the apiVersion if provided.
        if (apiVersion != null && !apiVersion.isEmpty()) {
            // Only the first iq:application element gets the attribute.
            Element appNode = (Element) doc.getElementsByTagName(TAG_APPLICATION).item(0);
            appNode.setAttribute(ATTR_COMPILED_API_VERSION, apiVersion);
        }
        
        Node productsNode =  doc.getElementsByTagName(TAG_PRODUCTS).item(0);
        // getElementsByTagName returns every iq:product descendant in document order, not only
        // direct children.
        NodeList productNodes = ((Element) productsNode).getElementsByTagName(TAG_PRODUCT);

        for (int i = 0; i < productNodes.getLength(); i++) {
            if (productNodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
                Element product = (Element) productNodes.item(i);
                
                // A missing partNumber attribute is an error, but an empty one passes and yields
                // names such as "/App.prg".
                if (product.getAttributeNode(ATTR_PRODUCT_PART_NUMBER) == null) {
                    throw new ParseException(
                            "[" + PackagerExitCode.ERROR_MANIFEST.code() 
                            + "] Product part number not provided");                
                }
                
                String partNumber = product.getAttribute(ATTR_PRODUCT_PART_NUMBER);  
                // With part number "006-B1234-00" and app name "MyApp", this gives
                // "006-B1234-00/MyApp.prg", the same path buildAppPackage uses for the program in
                // the archive.
                String filename = partNumber + "/" + appName + COMPILED_PROGRAM_EXTENSION;
                product.setAttribute(ATTR_PRODUCT_FILENAME, filename);
                // Companion files are found by file-name suffix across all AppFiles entries, not
                // just the product's own entry. The found flags make the first matching path win,
                // and the attribute is only set when such a file is supplied.
                String settingsFileName = partNumber + "-settings.json";
                String fitContributionsFileName = partNumber + "-fit_contributions.json";
                String complicationsFileName = partNumber + "-complications.json";
                boolean settingsFound = false;
                boolean fitContributionsFound = false;
                boolean complicationsFound = false;
                
                for(AppFiles file : prgFiles) {
                	if(!settingsFound && (file.getSettingsJsonFile() != null && file.getSettingsJsonFile().endsWith(settingsFileName))) {
                		product.setAttribute(ATTR_PRODUCT_SETTINGS, partNumber + "/" + settingsFileName);
                		settingsFound = true;
                	}
                	if(!fitContributionsFound && (file.getFitJsonFile() != null && file.getFitJsonFile().endsWith(fitContributionsFileName))) {
                		product.setAttribute(ATTR_PRODUCT_FIT_CONTRIBUTION, partNumber +  "/" + fitContributionsFileName);
                		fitContributionsFound = true;
                	}
                	if(!complicationsFound && (file.getComplicationsFile() != null && file.getComplicationsFile().endsWith(complicationsFileName))) {
                		product.setAttribute(ATTR_PRODUCT_COMPLICATIONS, partNumber +  "/" + complicationsFileName);
                		complicationsFound = true;
                	}
                	
                	// Once all three are found, the remaining files cannot change anything, so the
                	// scan stops.
                	if(settingsFound && fitContributionsFound && complicationsFound) {
                		break;
                	}
                }     
                writeResult = true;
            }
        }
        
        // Write out the new manifest if needed.
        if (writeResult) {           
            // Writes back over the same manifest path, with no XML declaration and a 4-space
            // indent. The indent-amount key is a property of the built-in Apache-derived
            // transformer.
            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            Transformer transformer = transformerFactory.newTransformer();
            
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
      
            DOMSource source = new DOMSource(doc);
            StreamResult result = new StreamResult(manifestFile);
     
            transformer.transform(source, result);
            
            docBuilder.reset();
            transformer.reset();
        }
    }
    
    /**
     * Builds a *.iq file.
     *
     * @param appName           name of the application to package
     * @param outputDirectory   path of the output directory
     * @param manifestFilePath  path of the manifest file
     * @param files             the files to be compressed
     * @param privateKey        private key used to sign the package
     *
     * @throws PackageException
     * @throws NoSuchAlgorithmException
     * @throws InvalidKeyException 
     * @throws SignatureException 
     */
    private static void buildAppPackage(
        String appName, 
        String outputDirectory, 
        String manifestFilePath, 
        AppFiles[] files,
        PrivateKey privateKey) throws PackageException, IOException, InvalidKeyException, NoSuchAlgorithmException, SignatureException 
    {
        // For example, output directory "out" and app "MyApp" give "out/MyApp.iq" using the
        // platform separator.
        String zipFilename = outputDirectory + File.separator + appName + ".iq";
        // try-with-resources closes the archive even when a later step throws.
        try (SevenZOutputFile sevenZOutput = new SevenZOutputFile(new File(zipFilename))) {
        	
        	File fitJsonFile = null;
        	   
        	// Add the manifest to the zip.
            File manifestFile = new File(manifestFilePath);
            // The manifest is read from disk here, after validateManifestFile and
            // removeSimProducts have rewritten it.
            saveSingleFile(sevenZOutput, manifestFile, "manifest.xml");

			// Generate a signature for the manifest file and add it to the zip.
    		byte[] manifestSig = SigningUtils.computeSha256SignatureForManifest(manifestFile, privateKey);
            // The signature covers the manifest file as it is on disk at this point, so it must
            // not change after this call.
            saveSingleFile(sevenZOutput, "manifest.sig2", manifestSig);
            
            // Add a public key for the manifest file.
			try {
				// The key must be an RSA CRT private key. Any other key type, or any failure while
				// rebuilding the public key, becomes a SignatureException carrying the cause.
				RSAPrivateCrtKey prvKey = (RSAPrivateCrtKey) privateKey;
				// The public key is rebuilt from the private key's modulus and public exponent and
				// stored in its encoded form.
				PublicKey publicKey = KeyUtils.generatePublicKey(prvKey.getModulus(), prvKey.getPublicExponent());
				saveSingleFile(sevenZOutput,"dev_key.pub", publicKey.getEncoded());
			} catch (Exception ex) {
				throw new SignatureException("Could not add public key to app package.", ex);
			}
			
            // Add all the application related files to the zip (.prg and debug.xml).
            for (AppFiles file : files) {
            	// Remembers the first fit contributions path found across all files. It is copied
            	// again later to the archive root.
            	if(fitJsonFile == null && file.getFitJsonFile() != null) {
            		fitJsonFile = new File(file.getFitJsonFile());
            	}
            	            	
            	// Get the part number of the compiled program.
            	File tempFile = new File(file.getPrgFile());
            	// The part number is the name before its first dot, so "006-B1234-00.prg" gives
            	// "006-B1234-00". validateApplicationArguments already ensured the name has this
            	// form.
            	String partNumber = tempFile.getName().split("\\.")[0];
            	
            	// Create files.
                saveSingleFile(sevenZOutput, new File(file.getPrgFile()), partNumber + "/" + appName + COMPILED_PROGRAM_EXTENSION);              
                // The debug XML path is not optional: every file entry must supply one that can be
                // read.
                saveSingleFile(sevenZOutput, new File(file.getDebugXmlFile()), partNumber + "/" + "debug.xml");
                
                // Optional files are added only when the path is set and the file exists;
                // otherwise they are skipped without a warning. They keep their own file name
                // under the part-number folder.
                if(file.getSettingsJsonFile() != null) {
                	File jsonFile = new File(file.getSettingsJsonFile());
                	if (jsonFile.exists()) {
                		saveSingleFile(sevenZOutput, jsonFile, partNumber + "/" + jsonFile.getName());                
                	}
                }
                if(file.getFitJsonFile() != null) {
                	File jsonFile = new File(file.getFitJsonFile());
                	if (jsonFile.exists()) {
                		saveSingleFile(sevenZOutput, jsonFile, partNumber + "/" + jsonFile.getName());                
                	}
                }
                if(file.getComplicationsFile() != null) {
                	File jsonFile = new File(file.getComplicationsFile());
                	if (jsonFile.exists()) {
                		saveSingleFile(sevenZOutput, jsonFile, partNumber + "/" + jsonFile.getName());                
                	}
                	// Icons are added whenever a complications path is given, even if that file
                	// itself does not exist. Missing icons are skipped.
                	for(String complicationIcon: file.getComplicationIcons()) {
                		File iconFile = new File(complicationIcon);
                    	if (iconFile.exists()) {
                    		saveSingleFile(sevenZOutput, iconFile, partNumber + "/" + iconFile.getName());                
                    	}
					}
                }
                
            }
            // This root-level copy is in addition to the per-product copies added in the loop.
            if(fitJsonFile != null) {
            	saveSingleFile(sevenZOutput, fitJsonFile, "fit_contributions.json");
            }
            
            // finish writes the archive's headers. The archive is then closed explicitly and again
            // by try-with-resources.
            sevenZOutput.finish();
            sevenZOutput.close();
        } catch (FileNotFoundException ex) {
            // If the output directory exists, the missing file was something else, such as an
            // input, so the original exception is rethrown. Only a missing directory gets the
            // output-dir exit code.
            if (new File(outputDirectory).isDirectory()) {
                throw ex;
            }
            throw new PackageException("[" + PackagerExitCode.ERROR_OUTPUT_DIR.code() + "] The output directory '" + outputDirectory + "' could not be found.", ex);
        }
    }
    
    /**
     * Builds an entry from a name alone, with no source file, for generated bytes such as the
     * signature and the public key.
     */
    private static void saveSingleFile(SevenZOutputFile sevenZOutput, String filename, byte[] fileBytes) throws IOException {
    	SevenZArchiveEntry entry = new SevenZArchiveEntry();
    	entry.setName(filename);
    	saveSingleFile(sevenZOutput, entry, fileBytes);
    }

    private static void saveSingleFile(SevenZOutputFile sevenZOutput, File file, String filename) throws IOException {
    	// Reads the whole file into memory 1 KiB at a time before writing the entry, so the file
    	// must fit in the heap.
    	FileInputStream fis = new FileInputStream(file);
    	ByteArrayOutputStream baos = new ByteArrayOutputStream();
    	
    	// Read the file in 1k chunks.
    	byte[] data = new byte[1024];
		int read;
		while ((read = fis.read(data, 0, data.length)) != -1) {
			baos.write(data, 0, read);
		}
    	baos.flush();
    	byte[] fileBytes = baos.toByteArray();    	
    	fis.close();
    	baos.close();
    	
    	saveSingleFile(sevenZOutput, file, filename, fileBytes);
    }
    
    private static void saveSingleFile(SevenZOutputFile sevenZOutput, File file, String filename, byte[] fileBytes) throws IOException {
    	// createArchiveEntry takes metadata such as the modification time from the file, but uses
    	// the given archive name.
    	SevenZArchiveEntry entry = sevenZOutput.createArchiveEntry(file, filename);
    	saveSingleFile(sevenZOutput, entry, fileBytes);
    }
    
    private static void saveSingleFile(SevenZOutputFile sevenZOutput, SevenZArchiveEntry entry, byte[] fileBytes) throws IOException {
    	// SevenZOutputFile needs this put, write, close order for each entry, and an entry must be
    	// closed before the next one is put.
    	sevenZOutput.putArchiveEntry(entry);
    	sevenZOutput.write(fileBytes);
    	sevenZOutput.closeArchiveEntry();	
    }
    
    /**
     * Drops manifest products whose device is unknown or not exportable, and rewrites the file only
     * if something was removed.
     */
    private static void removeSimProducts(String manifestFile, DeviceManager deviceManager) throws ParserConfigurationException, SAXException, IOException, TransformerException {
        DocumentBuilderFactory docFactory =  DocumentBuilderFactory.newInstance();
        // Do not resolve external entities.
        docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        DocumentBuilder docBuilder = docFactory.newDocumentBuilder();      
        Document doc = docBuilder.parse(new File(manifestFile));
    
        boolean writeResult = false;
                
        Node productsNode =  doc.getElementsByTagName(TAG_PRODUCTS).item(0);
        NodeList productNodes = ((Element) productsNode).getElementsByTagName(TAG_PRODUCT);

        // Nodes are collected first and removed after the loop. Removing them from the live
        // NodeList during iteration would shift indices and skip products.
        List<Node> nodesToRemove = new ArrayList<Node>();
        for (int i = 0; i < productNodes.getLength(); i++) {
            if (productNodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
                Element product = (Element) productNodes.item(i);
                String partNumber = product.getAttribute(ATTR_PRODUCT_PART_NUMBER);

                Device device = null;
                // Unlike the lookup in validateArgumentsAgainstManifest, this one stops at the
                // first device that lists the part number.
                for (Device d : deviceManager.getDevices()) {
                    if (d.getPartNumbers().containsKey(partNumber)) {
                        device = d;
                        break;
                    }
                }

                // Products whose device is unknown or not real are removed, matching the
                // binaries left out by validateArgumentsAgainstManifest.
                if (device == null || !isRealDevice(device)) {
                	// Remove this node and the whitespace text nodes following it
                	nodesToRemove.add(product);
                    // Whitespace-only text siblings after a removed product are removed too, so
                    // the rewritten file has no blank gaps. The scan stops at the first element or
                    // non-blank text.
                    Node whitespace = product.getNextSibling();
                    while(whitespace != null && 
                    		whitespace.getNodeType() == Node.TEXT_NODE &&
                    		whitespace.getTextContent().matches("\\s*")) {
                    	nodesToRemove.add(whitespace);
                    	whitespace = whitespace.getNextSibling();
                    }
                    writeResult = true;
                }
            }
        }
        
        // Each node is removed as a child of the first iq:products element.
        for (Node node : nodesToRemove) {
        	productsNode.removeChild(node);
        }
        
        // Write out the new manifest if needed.
        if (writeResult) {           
            // The file is rewritten only when a product was removed, using the same output
            // settings as validateManifestFile.
            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            Transformer transformer = transformerFactory.newTransformer();
            
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
      
            DOMSource source = new DOMSource(doc);
            StreamResult result = new StreamResult(manifestFile);
     
            transformer.transform(source, result);
            
            docBuilder.reset();
            transformer.reset();
        }       
    }
    
    ///////////////////////////////////////////////////////////////////////////
    // public static methods
    ///////////////////////////////////////////////////////////////////////////
    public static List<String> packageApp(
    	String packageName,
        String outputDir, 
        String manifestFilePath, 
        AppFiles[] prgFiles, 
        String apiVersion, 
        PrivateKey privateKey,
        DeviceManager deviceManager
    	) 
        throws PackageException, 
               ParseException,
               ParserConfigurationException,
               SAXException, 
               IOException, 
               TransformerException, 
               InvalidKeyException, 
               NoSuchAlgorithmException, 
               SignatureException 
    {
    	// Receives the ignored-device warnings from validateArgumentsAgainstManifest and is
    	// returned to the caller.
    	List<String> warnings = new ArrayList<String>();

        // Use the current time for naming the package when no name is given.
        DateFormat dateFormat = new SimpleDateFormat("_yyyy_MM_dd_HH_mm_ss");
        // The pattern gives underscores between year, month, day, hour, minute and second,
        // appended to "package" to make a default name.
        String timeSuffix = dateFormat.format(new Date());
        // The timestamp is always computed but used only when packageName is null. An empty name
        // is kept as it is.
        String appName = (packageName != null ? packageName : "package" + timeSuffix);
        
    	// Check command line arguments.
        if (manifestFilePath == null) {
            // The manifest path is checked before the output directory, so if both are null, this
            // error is the one reported.
            throw new PackageException(
                "[" + PackagerExitCode.ERROR_MANIFEST.code() + "] Please specify a manifest file.");
        }
        
        if (outputDir == null) {
            throw new PackageException("[" + PackagerExitCode.ERROR_OUTPUT_DIR.code() + "] Please specify an output directory.");
        }
        
        // Each program file is checked before the manifest is touched. The manifest rewrite then
        // happens before the product matching, so the file on disk is modified even if that
        // matching later fails.
        validateApplicationArguments(prgFiles);
        validateManifestFile(manifestFilePath, appName, prgFiles, apiVersion);
        // Must run before removeSimProducts, because its argument count includes products that
        // removeSimProducts deletes.
        AppFiles[] files = validateArgumentsAgainstManifest(manifestFilePath, prgFiles, deviceManager, warnings);
        
        // Finally, remove any entries for preview device products.
        removeSimProducts(manifestFilePath, deviceManager);
        
        // Only the binaries of exportable devices are packaged, together with the manifest left on
        // disk by the previous steps.
        buildAppPackage(appName, outputDir, manifestFilePath, files, privateKey);
        
        // An empty list means no device was ignored.
        return warnings;
    }
    
    public static void unpackageApp(File appFile, File outputFolder) throws IOException {
        if (!outputFolder.exists()) {
            // mkdir creates only the last folder level, so the parent must already exist.
            outputFolder.mkdir();
        }
        // The trailing separator keeps a sibling such as "out2" from passing a prefix check
        // against "out".
        String outputRoot = outputFolder.getCanonicalPath() + File.separator;
        try (SevenZFile sevenZFile = SevenZFile.builder().setFile(appFile).get()) {
            SevenZArchiveEntry entry = sevenZFile.getNextEntry();
            while (entry != null) {
            	if(!entry.isDirectory()) {
		            // Entry names are resolved against the output folder. Canonicalising resolves
		            // "..", so a name like "../x" fails the check below and is skipped.
		            File outputFile = new File(outputFolder, entry.getName());
		            // Skip entries that would be written outside the output folder.
		            if (outputFile.getCanonicalPath().startsWith(outputRoot)) {
		                // Creates any folders the entry name contains, such as the part-number
		                // folder.
		                outputFile.getParentFile().mkdirs();
		                try (FileOutputStream fos = new FileOutputStream(outputFile)) {
		                    // The buffer is sized from the entry's stated size. The loop keeps
		                    // reading because one read may return fewer bytes than asked, and it
		                    // stops early at end of data.
		                    byte[] content = new byte[(int) entry.getSize()];
		                    int offset = 0;
		                    while (offset < content.length) {
		                        int read = sevenZFile.read(content, offset, content.length - offset);
		                        if (read == -1) {
		                            break;
		                        }
		                        offset += read;
		                    }
		                    // Writes only the bytes actually read, which can be fewer than the
		                    // stated size if the data ended early.
		                    fos.write(content, 0, offset);
		                }
		            }
            	}
                // Directory entries and skipped entries still advance here, so the loop visits
                // every entry once.
                entry = sevenZFile.getNextEntry();
            }
        }
    }	

}
