/*
 * Validates compiled Connect IQ programs against a manifest and packs them into a signed .iq zip,
 * and can extract such a zip again. packageApp fixes the order: check each program's file name and
 * header, rewrite the manifest in place with per-product file paths, match every manifest product
 * to a program, drop products whose device is not a real exportable one, then zip and sign. Each
 * manifest step parses the file on disk again, so each sees the previous step's rewrite. The
 * signature is computed over the manifest only after the last rewrite, so it covers the exact
 * bytes stored in the package.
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
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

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
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class IqPackager {

    /**
     * Chunk size for the copy loops in saveSingleFile and unpackageApp; it limits only each read,
     * not the file size.
     */
    private static final int BUFFER_SIZE = 1024;
    /**
     * Used both to find a product's program by suffix and to name the program entry inside the
     * package.
     */
    private static final String COMPILED_PROGRAM_EXTENSION = ".prg";
    /**
     * A device whose worldwide part number equals this value is rejected by isRealDevice even if
     * it supports export.
     */
    private static final String PREVIEW_DEVICE_PART_NUMBER = "006-B9999-00";

    /**
     * Paths of the files compiled for one product. The program and debug XML paths are read
     * unconditionally when packing; settings, FIT contributions and complications may be null and
     * are then skipped. The icon set is read only when a complications path is set.
     */
    public static class AppFiles {
        private final String mPrgFile;
        private final String mDebugXmlFile;
        private final String mSettingsJsonFile;
        private final String mFitJsonFile;
        private final String mComplicationsFile;
        private final Set<String> mComplicationIcons;

        public AppFiles(String prgFile, String debugXmlFile, String settingJsonFile, String fitJsonFile,
                        String complicationsFile, Set<String> complicationIcons) {
            this.mPrgFile = prgFile;
            this.mDebugXmlFile = debugXmlFile;
            this.mSettingsJsonFile = settingJsonFile;
            this.mFitJsonFile = fitJsonFile;
            this.mComplicationsFile = complicationsFile;
            this.mComplicationIcons = complicationIcons;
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

    // Manifest Tags and Attributes
    public static final String TAG_APPLICATION = "iq:application";
    public static final String ATTR_COMPILED_API_VERSION = "apiVersion";
    public static final String TAG_PRODUCTS = "iq:products";
    public static final String TAG_PRODUCT = "iq:product";
    public static final String ATTR_PRODUCT_ID = "id";
    public static final String ATTR_PRODUCT_PART_NUMBER = "partNumber";
    public static final String ATTR_MIN_FW_VERSION = "minFirmwareVersion";
    public static final String ATTR_MAX_FW_VERSION = "maxFirmwareVersion";
    /**
     * The filename, settings, fitContributions and complications attributes are written by
     * validateManifestFile as paths inside the package, e.g. part number "abc-12345-xy" and app
     * "myapp" give filename "abc-12345-xy/myapp.prg".
     */
    public static final String ATTR_PRODUCT_FILENAME = "filename";
    public static final String ATTR_PRODUCT_SETTINGS = "settings";
    public static final String ATTR_PRODUCT_FIT_CONTRIBUTION = "fitContributions";
    public static final String ATTR_PRODUCT_CONNECT_IQ_VERSION= "connectIqVersion";
    public static final String ATTR_PRODUCT_COMPLICATIONS = "complications";

    /**
     * A device counts as real only if all checks pass: its id is none of the four generic shape
     * ids (compared case-insensitively), its id contains no '-', it supports export, and its
     * worldwide part number is not the preview one. For example the id "round_watch" or "abc-def"
     * gives false whatever the export flag.
     */
    public static boolean isRealDevice(Device device) {
        String deviceId = device.getId();
        boolean isSquareWatch = deviceId.equalsIgnoreCase("square_watch");
        boolean isRoundWatch = deviceId.equalsIgnoreCase("round_watch");
        boolean isSemiRoundWatch = deviceId.equalsIgnoreCase("semi_round_watch");
        boolean isTallWatch = deviceId.equalsIgnoreCase("tall_watch");
        boolean isFamilyId = deviceId.contains("-");
        boolean supportsExport = device != null && device.supportsExport() &&
                !device.getWorldwidePartNumber().equals(PREVIEW_DEVICE_PART_NUMBER);
        return !isSquareWatch && !isRoundWatch && !isSemiRoundWatch && !isTallWatch &&
                !isFamilyId && supportsExport;
    }

    /**
     * Accepted values for the first four bytes of a program file, compared by Integer equality in
     * isMonkeybrainsCompiledApplication.
     */
    private static final List<Integer> VALID_SENTINELS = new ArrayList<>();
    static {
        VALID_SENTINELS.add(0xD000D000);

        VALID_SENTINELS.add(0xD000D00D);
    }

    /**
     * Verifies that the provided prg files are compiled ConnectIQ applications.
     */
    private static void validateApplicationArguments(AppFiles[] args) throws ParseException, PackageException {
        // An empty array is a usage error (ParseException), unlike a file with a bad header, which
        // gives a PackageException.
        if (args.length == 0) {
            throw new ParseException("[" + PackagerExitCode.ERROR_COMPILED_PROGRAMS_PROVIDED.code() +
                "] You must specifiy the compiled programs as arguments.");
        }

        for (AppFiles file : args) {
            File tempFile = new File(file.getPrgFile());
            String filename = tempFile.getName();
            // The pattern must match the whole base name, so "abc-12345-xy.prg" passes, while
            // "abc-12345-xy.prg.bak" and a four-character first group fail. The directory part of
            // the path is ignored.
            Pattern p = Pattern.compile("[a-zA-Z0-9]{3}-[a-zA-Z0-9]{5}-[a-zA-Z0-9]{2}\\.prg");
            if (!filename.matches(p.pattern())) {
                throw new ParseException("[" + PackagerExitCode.ERROR_NOT_A_CONNECTIQ_PROGRAM.code() +
                    "] The file '" + file.getPrgFile() + "' does not match a compiled application format.");
            } else {
                try {
                    if (!isMonkeybrainsCompiledApplication(tempFile)) {
                        throw new PackageException("[" + PackagerExitCode.ERROR_NOT_A_CONNECTIQ_PROGRAM.code() +
                            "] The file '" + file.getPrgFile() + "' is not a Connect IQ compiled application.");
                    }
                } catch (PackageException ex) {
                    throw ex;
                } catch (Exception ex) {
                    // I/O errors such as a missing or unreadable file end here and carry the
                    // could-not-verify code.
                    throw new PackageException("[" + PackagerExitCode.ERROR_COULDNT_VERIFY_PROGRAM.code() +
                        "] Could not verify '" + file.getPrgFile() + "' is a Connect IQ compiled application.", ex);
                }
            }
        }
    }

    /**
     * Checks the first 4 bytes of the given file to determine if it is a compiled Monkeybrains application.
     */
    private static boolean isMonkeybrainsCompiledApplication(File file) throws FileNotFoundException, IOException {
        // Only one read is made, so a file shorter than four bytes leaves the rest of the array at
        // its initial value before the comparison.
        FileInputStream fis = new FileInputStream(file);
        byte [] sentinelBytes = new byte[4];
        fis.read(sentinelBytes);
        fis.close();

        // The bytes are joined big-endian: bytes 0x12 0x34 0x56 0x78 give 0x12345678. The mask on
        // each byte stops sign extension of negative byte values.
        int sentinel = (sentinelBytes[3] & 0xff) | ((sentinelBytes[2] & 0xff) << 8) |
                ((sentinelBytes[1] & 0xff) << 16) | ((sentinelBytes[0] & 0xff) << 24);
        return VALID_SENTINELS.contains(sentinel);
    }

    /**
     * Validates that the given prg files match devices specified in the manifest.
     */
    private static AppFiles[] validateArgumentsAgainstManifest(String manifestFile, AppFiles[] files,
                                                               DeviceManager deviceManager, List<String> warnings)
            throws PackageException, ParseException {
        // Collects only the programs whose product maps to a real device. The caller packs this
        // filtered array, not the full argument array.
        List<AppFiles> usableFiles = new ArrayList<>();
        try {
            //Get Document Builder
            DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
            docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            DocumentBuilder docBuilder = docFactory.newDocumentBuilder();

            //Build Document
            Document doc = docBuilder.parse(new File(manifestFile));
            // Only direct children of the first iq:products element are examined; text and other
            // nodes are skipped by the name and type check.
            Node productsNode = doc.getElementsByTagName(TAG_PRODUCTS).item(0);
            NodeList list = productsNode.getChildNodes();

            int count = 0;
            for (int i = 0; i < list.getLength(); i++) {
                Node node = list.item(i);
                if (node.getNodeName().equals(TAG_PRODUCT) && (node.getNodeType() == Node.ELEMENT_NODE)) {
                    count++;
                    Element product = (Element) node;
                    String partNumber = product.getAttribute(ATTR_PRODUCT_PART_NUMBER);
                    // Every manifest product must have a program, even one that is about to be
                    // dropped as a simulator device; otherwise packaging stops.
                    int index = getIndexOfBinaryFile(files, partNumber);
                    if (index == -1) {
                        throw new PackageException("[" + PackagerExitCode.ERROR_COMPILED_PROGRAMS_PROVIDED.code() +
                            "] Compiled binary not specified for product: " + partNumber);
                    }

                    // Verify that the manifest is including a real device. If it is not, we won't include it in the
                    // final package.
                    Device device = null;
                    // No break here, so if several devices list the part number, the last one in
                    // the manager's list is used.
                    for (Device d : deviceManager.getDevices()) {
                        if (d.getPartNumbers().containsKey(partNumber)) {
                            device = d;
                        }
                    }

                    // An unknown part number is warned about and dropped here. removeSimProducts
                    // removes it from the manifest as well.
                    if (device != null && isRealDevice(device)) {
                        usableFiles.add(files[index]);
                    } else {
                        warnings.add("WARNING: Device '" + partNumber + "' is being ignored by the package tool. " +
                                "It is not supported for export.");
                    }
                }
            }

            // This runs before the count check, so a manifest with only simulator products fails
            // with the manifest code even when the argument count is also wrong.
            if (usableFiles.isEmpty()) {
                throw new PackageException("[" + PackagerExitCode.ERROR_MANIFEST.code() +
                        "] No packagable products are selected.");
            }

            // Every argument must correspond to a manifest product. With 3 products and 2 programs
            // this fails with "Expecting 3 compiled application arguments, received 2."
            if (count != files.length) {
                throw new ParseException("[" + PackagerExitCode.ERROR_COMPILED_PROGRAMS_PROVIDED.code() +
                    "] Expecting " + count + " compiled application argument" + (count == 1 ? "" : "s") +
                    ", received " + files.length + ".");
            }
            docBuilder.reset();
        } catch (ParserConfigurationException ex) {
            // All three parser failures map to the same manifest error; PackageException and
            // ParseException thrown above pass through unchanged.
            throw new ParseException("[" + PackagerExitCode.ERROR_MANIFEST.code() +
                "] A problem occurred opening the given manifest file: '" + manifestFile + "'.");
        } catch(IOException ex) {
            throw new ParseException("[" + PackagerExitCode.ERROR_MANIFEST.code() +
                "] A problem occurred opening the given manifest file: '" + manifestFile + "'.");
        } catch (SAXException e) {
            throw new ParseException("[" + PackagerExitCode.ERROR_MANIFEST.code() +
                "] A problem occurred opening the given manifest file: '" + manifestFile + "'.");
        }
        return usableFiles.toArray(new AppFiles[usableFiles.size()]);
    }

    /**
     * Returns the first program whose path ends with "<partNumber>.prg", e.g. "abc-12345-xy"
     * matches "/out/abc-12345-xy.prg"; -1 if none matches.
     */
    private static int getIndexOfBinaryFile(AppFiles[] binaryFiles, String partNumber) {
        for (int i = 0; i < binaryFiles.length; i++) {
            if(binaryFiles[i].getPrgFile().endsWith(partNumber + COMPILED_PROGRAM_EXTENSION)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Rewrites the manifest in place. It sets apiVersion on the first iq:application when a
     * non-empty version is given, and gives every iq:product the package paths of its files. The
     * filename attribute "<partNumber>/<appName>.prg" matches the entry name buildAppPackage
     * writes, since there the part number is taken from the program's file name.
     */
    private static void validateManifestFile(String manifestFile, String appName, AppFiles[] prgFiles,
                                             String apiVersion) throws ParserConfigurationException, SAXException,
            IOException, ParseException, TransformerException {
        DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
        docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
        Document doc = docBuilder.parse(new File(manifestFile));
        boolean writeResult = false;
        if (apiVersion != null && !apiVersion.isEmpty()) {
            Element appNode = ((Element) doc.getElementsByTagName(TAG_APPLICATION).item(0));
            appNode.setAttribute(ATTR_COMPILED_API_VERSION, apiVersion);
        }
        Node productsNode = doc.getElementsByTagName(TAG_PRODUCTS).item(0);
        // getElementsByTagName returns every iq:product under the products element at any depth,
        // unlike the direct-child scan in validateArgumentsAgainstManifest.
        NodeList productNodes = ((Element)productsNode).getElementsByTagName(TAG_PRODUCT);
        for (int i = 0; i < productNodes.getLength(); i++) {
            if (productNodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
                Element product = (Element) productNodes.item(i);
                // The attribute must be present, but an empty value is accepted here.
                if (product.getAttributeNode(ATTR_PRODUCT_PART_NUMBER) == null) {
                    throw new ParseException("[" + PackagerExitCode.ERROR_MANIFEST.code() +
                        "] Product part number not provided");
                }
                String partNumber = product.getAttribute(ATTR_PRODUCT_PART_NUMBER);
                String filename = partNumber + "/" + appName + COMPILED_PROGRAM_EXTENSION;
                product.setAttribute(ATTR_PRODUCT_FILENAME, filename);
                String settingsFileName = partNumber + "-settings.json";
                String fitContributionsFileName = partNumber + "-fit_contributions.json";
                String complicationsFileName = partNumber + "-complications.json";
                boolean settingsFound = false;
                boolean fitContributionsFound = false;
                boolean complicationsFound = false;
                // All arguments are searched, not only this product's program, so a settings file
                // named "<partNumber>-settings.json" is linked from whichever entry holds it. The
                // flags keep the first match and end the search once all three are found.
                for (AppFiles file : prgFiles) {
                    if (!settingsFound && file.getSettingsJsonFile() != null &&
                            file.getSettingsJsonFile().endsWith(settingsFileName)) {
                        // This path equals the zip entry only when the file's base name is exactly
                        // "<partNumber>-settings.json", because buildAppPackage stores the file
                        // under its own name.
                        product.setAttribute(ATTR_PRODUCT_SETTINGS, partNumber + "/" + settingsFileName);
                        settingsFound = true;
                    }

                    if (!fitContributionsFound && file.getFitJsonFile() != null &&
                            file.getFitJsonFile().endsWith(fitContributionsFileName)) {
                        product.setAttribute(ATTR_PRODUCT_FIT_CONTRIBUTION, partNumber + "/" + fitContributionsFileName);
                        fitContributionsFound = true;
                    }

                    if (!complicationsFound && file.getComplicationsFile() != null &&
                            file.getComplicationsFile().endsWith(complicationsFileName)) {
                        product.setAttribute(ATTR_PRODUCT_COMPLICATIONS, partNumber + "/" + complicationsFileName);
                        complicationsFound = true;
                    }

                    if (settingsFound && fitContributionsFound && complicationsFound) {
                        break;
                    }
                }
                // Set for any product element, so the manifest is rewritten whenever at least one
                // product exists, even if no apiVersion was given.
                writeResult = true;
            }
        }

        if(writeResult) {
            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            Transformer transformer = transformerFactory.newTransformer();
            // The document is written back with 4-space indentation and no XML declaration; later
            // steps parse and sign this rewritten file.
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
     * Compresses the manifest file, provided prg files and meta files into a single Connect IQ zipped format file (.iq)
     */
    private static void buildAppPackage(String appName, String outputDirectory, String manifestFilePath,
                                        AppFiles[] files, PrivateKey privateKey) throws PackageException,
            IOException, InvalidKeyException, NoSuchAlgorithmException, SignatureException {
        /* Let's zip the file */
        String zipFilename = outputDirectory + File.separator + appName + ".iq";
        try (
                FileOutputStream fos = new FileOutputStream(zipFilename);
                ZipOutputStream zos = new ZipOutputStream(fos)) {
            File fitJsonFile = null;
            File manifestFile = new File(manifestFilePath);
            // manifest.xml holds the manifest already filtered by removeSimProducts.
            saveSingleFile(zos, manifestFile, "manifest.xml");

            // The signature comes from SigningUtils over the manifest file on disk with the given
            // private key, so it matches the bytes just stored.
            byte[] manifestSig = SigningUtils.computeSha256SignatureForManifest(manifestFile, privateKey);
            saveSingleFile(zos, "manifest.sig2", manifestSig);

            try {
                // The key must be an RSA CRT private key; the public key is rebuilt from its
                // modulus and public exponent. Any failure, including a cast failure for another
                // key type, becomes a SignatureException.
                RSAPrivateCrtKey prvKey = (RSAPrivateCrtKey) privateKey;
                PublicKey publicKey = KeyUtils.generatePublicKey(prvKey.getModulus(), prvKey.getPublicExponent());
                saveSingleFile(zos, "dev_key.pub", publicKey.getEncoded());
            } catch (Exception ex) {
                throw new SignatureException("Could not add public key to app package.", ex);
            }

            /* Let's save all files in zip */
            for (AppFiles file : files) {
                // Only the first non-null FIT contributions path is kept; it is copied again to
                // the package root after the loop.
                if (fitJsonFile == null && file.getFitJsonFile() != null) {
                    fitJsonFile = new File(file.getFitJsonFile());
                }
                File tempFile = new File(file.getPrgFile());
                // The part number is the program file name up to its first dot: "abc-12345-xy.prg"
                // gives folder "abc-12345-xy".
                String partNumber = tempFile.getName().split("\\.")[0];
                // Each entry name must be unique in the zip; ZipOutputStream rejects a duplicate
                // name, e.g. two programs with the same part number.
                saveSingleFile(zos, new File(file.getPrgFile()), partNumber + "/" + appName + ".prg");
                // The debug XML is required; unlike the JSON files it is not checked for
                // existence, so a missing one fails the whole package.
                saveSingleFile(zos, new File(file.getDebugXmlFile()), partNumber + "/" + "debug.xml");
                if (file.getSettingsJsonFile() != null) {
                    File jsonFile = new File(file.getSettingsJsonFile());
                    if (jsonFile.exists()) {
                        saveSingleFile(zos, jsonFile, partNumber + "/" + jsonFile.getName());
                    }
                }
                if (file.getFitJsonFile() != null) {
                    File jsonFile = new File(file.getFitJsonFile());
                    if (jsonFile.exists()) {
                        saveSingleFile(zos, jsonFile, partNumber + "/" + jsonFile.getName());
                    }
                }
                if (file.getComplicationsFile() != null) {
                    File jsonFile = new File(file.getComplicationsFile());
                    if (jsonFile.exists()) {
                        saveSingleFile(zos, jsonFile, partNumber + "/" + jsonFile.getName());
                    }
                    // Icons are added only inside the complications branch, and each one keeps
                    // only its base name in the product folder.
                    for (String complicationIcon : file.getComplicationIcons()) {
                        File iconFile = new File(complicationIcon);
                        if (iconFile.exists()) {
                            saveSingleFile(zos, iconFile, partNumber + "/" + iconFile.getName());
                        }
                    }
                }
            }

            if (fitJsonFile != null) {
                saveSingleFile(zos, fitJsonFile, "fit_contributions.json");
            }
            zos.close();
            fos.close();
        } catch (FileNotFoundException ex) {
            // A FileNotFoundException while the output directory exists (e.g. a missing input
            // file) is rethrown as is; only a missing directory maps to the output-directory code.
            if (new File(outputDirectory).isDirectory()) {
                throw ex;
            }
            throw new PackageException("[" + PackagerExitCode.ERROR_OUTPUT_DIR.code() +
                "] The output directory '" + outputDirectory + "' could not be found.", ex);
        }
    }

    /**
     * Loads the whole file into memory in BUFFER_SIZE chunks, then writes it as one entry through
     * the byte-array overload.
     */
    private static void saveSingleFile(ZipOutputStream zos, File file, String filename) throws IOException {
        FileInputStream fis = new FileInputStream(file);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] data = new byte[BUFFER_SIZE];
        int read;
        while ((read = fis.read(data, 0, data.length)) != -1) {
            baos.write(data, 0, read);
        }
        baos.flush();
        byte[] fileBytes = baos.toByteArray();
        fis.close();
        baos.close();
        saveSingleFile(zos, filename, fileBytes);
    }

    /**
     * Each entry is opened, written and closed in turn; ZipOutputStream allows only one open entry
     * at a time.
     */
    private static void saveSingleFile(ZipOutputStream zos, String filename, byte[] fileBytes) throws IOException {
        ZipEntry ze = new ZipEntry(filename);
        zos.putNextEntry(ze);
        zos.write(fileBytes);
        zos.closeEntry();
    }

    /**
     * Removes any products (simulator devices) from the manifest that shouldn't be included in the final package.
     */
    private static void removeSimProducts(String manifestFile, DeviceManager deviceManager)
            throws ParserConfigurationException, SAXException, IOException, TransformerException {
        DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
        docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
        Document doc = docBuilder.parse(new File(manifestFile));
        boolean writeResult = false;
        // Only the first iq:products element is edited; nodes are removed through it, so each
        // removed product must be its direct child.
        Node productsNode = doc.getElementsByTagName(TAG_PRODUCTS).item(0);
        NodeList productNodes = ((Element) productsNode).getElementsByTagName(TAG_PRODUCT);

        // Build a list of nodes that need to be removed. Don't want to modify the DOM while iterating.
        List<Node> nodesToRemove = new ArrayList<>();
        for (int i = 0; i < productNodes.getLength(); i++) {
            if (productNodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
                Element product = (Element) productNodes.item(i);
                String partNumber = product.getAttribute(ATTR_PRODUCT_PART_NUMBER);
                Device device = null;
                // Here the first device that lists the part number wins, unlike the last-match
                // loop in validateArgumentsAgainstManifest.
                for (Device d : deviceManager.getDevices()) {
                    if (d.getPartNumbers().containsKey(partNumber)) {
                        device = d;
                        break;
                    }
                }

                // Unknown part numbers and known devices that are not real are removed.
                if (device == null || !isRealDevice(device)) {
                    nodesToRemove.add(product);
                    // Also get any whitespace nodes attached to this one and remove them too. We don't want
                    // extra empty lines around our products.
                    Node whitespace = product.getNextSibling();
                    // Consecutive whitespace-only text siblings after the product are collected.
                    // For example, a newline plus indentation before the next product goes with
                    // it, and a sibling holding any other text stops the scan.
                    while (whitespace != null && whitespace.getNodeType() ==
                            Node.TEXT_NODE && whitespace.getTextContent().matches("\\s*")) {
                        nodesToRemove.add(whitespace);
                        whitespace = whitespace.getNextSibling();
                    }
                    writeResult = true;
                }
            }
        }

        for (Node node : nodesToRemove) {
            productsNode.removeChild(node);
        }

        // The file is rewritten only when something was removed; otherwise it keeps the exact
        // bytes from validateManifestFile.
        if (writeResult) {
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
     * Packages up the provided application files
     *
     * @return A list of warnings about the package process.
     */
    public static List<String> packageApp(String packageName, String outputDir, String manifestFilePath,
                                          AppFiles[] prgFiles, String apiVersion, PrivateKey privateKey,
                                          DeviceManager deviceManager)
            throws PackageException, ParseException, ParserConfigurationException, SAXException,
                IOException, TransformerException, InvalidKeyException, NoSuchAlgorithmException, SignatureException {
        List<String> warnings = new ArrayList<>();
        // With no package name, the name is "package" plus the current local time in this pattern,
        // so each run writes a new .iq file.
        DateFormat dateFormat = new SimpleDateFormat("_yyyy_MM_dd_HH_mm_ss");
        String timeSuffix = dateFormat.format(new Date());
        String appName = packageName != null ? packageName : "package" + timeSuffix;
        // These checks run before any file is read or the manifest is rewritten, so a missing
        // manifest or output path changes nothing on disk.
        if (manifestFilePath == null) {
            throw new PackageException("[" + PackagerExitCode.ERROR_MANIFEST.code() +
                "] Please specify a manifest file.");
        }

        if (outputDir == null) {
            throw new PackageException("[" + PackagerExitCode.ERROR_OUTPUT_DIR.code() +
                    "] Please specify an output directory.");
        }

        validateApplicationArguments(prgFiles);
        validateManifestFile(manifestFilePath, appName, prgFiles, apiVersion);
        // Warnings for dropped devices are collected here and returned to the caller; the call
        // throws if no product is usable.
        AppFiles[] files = validateArgumentsAgainstManifest(manifestFilePath, prgFiles, deviceManager, warnings);
        removeSimProducts(manifestFilePath, deviceManager);
        buildAppPackage(appName, outputDir, manifestFilePath, files, privateKey);
        return warnings;
    }

    /**
     * Extracts every entry of the .iq zip under outputFolder. Existing files with the same name
     * are overwritten, and an exception leaves the entries already written in place.
     */
    public static void unpackageApp(File appFile, File outputFolder) throws IOException {
        if (!outputFolder.exists()) {
            // mkdir creates only the last folder level, so the parent of outputFolder must already
            // exist.
            outputFolder.mkdir();
        }
        byte[] buffer = new byte[BUFFER_SIZE];
        try (ZipInputStream zipStream = new ZipInputStream(new FileInputStream(appFile.getAbsolutePath()))) {
            ZipEntry zipEntry = zipStream.getNextEntry();
            while (zipEntry != null) {
                String curFileName = zipEntry.getName();
                File curFileOutputPath = new File(outputFolder.getAbsoluteFile(), curFileName);
                // Refuse entries that would land outside the output folder
                if (!curFileOutputPath.getCanonicalPath().startsWith(
                        outputFolder.getCanonicalPath() + File.separator)) {
                    throw new IOException("Entry is outside of the target folder: " + curFileName);
                }
                if (zipEntry.isDirectory()) {
                    curFileOutputPath.mkdirs();
                    zipEntry = zipStream.getNextEntry();
                } else {
                    // Parent folders are created because the zip may hold file entries without
                    // separate directory entries, e.g. "abc-12345-xy/debug.xml".
                    File parentDir = new File(curFileOutputPath.getParent());
                    parentDir.mkdirs();
                    try (FileOutputStream outputStream = new FileOutputStream(curFileOutputPath)) {
                        int length = zipStream.read(buffer);
                        // ZipInputStream.read returns -1 at the end of the current entry, which
                        // ends this copy loop.
                        while (length > 0) {
                            outputStream.write(buffer, 0, length);
                            length = zipStream.read(buffer);
                        }
                    }
                    zipEntry = zipStream.getNextEntry();
                }
            }
            zipStream.closeEntry();
        }
    }
}
