package com.garmin.monkeybrains.packager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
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

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.Parser;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Packager for the Connect IQ sdk. This allows a user to generate an application package from a set of compiled binaries.
 * 
 */
public class Packager {

	private static final String PACKAGE_TOOL_COMMAND = "connectiqpkg";

	private static final char OPTION_MANIFEST_FILE = 'm';
	private static final char OPTION_OUTPUT_DIRECTORY = 'o';
	private static final char OPTION_PACKAGE_NAME = 'n';
	private static final String COMPILED_PROGRAM_EXTENSION = ".prg";
	private static final String MANIFEST_FILE_NAME = "manifest.xml";
	private static final String TAG_PRODUCTS = "iq:products";
	private static final String TAG_PRODUCT = "iq:product";
	private static final  String ATTR_PRODUCT_ID = "id";
	private static final String ATTR_PRODUCT_PART_NUMBER = "partNumber";
	private static final String ATTR_PRODUCT_FILENAME = "filename";

	/**
	 * The first 4 bytes of each binary, read as a big-endian int, must equal one of these values.
	 */
	private static final List<Integer> VALID_SENTINELS;
	static
	{
		VALID_SENTINELS = new ArrayList<Integer>();
		VALID_SENTINELS.add(0xD000D000);
		VALID_SENTINELS.add(0xD000D00D);
	}

	/**
	 * Creates a document builder factory that does not resolve external entities or DTDs.
	 * 
	 * @return configured document builder factory
	 * @throws ParserConfigurationException
	 */
	private static DocumentBuilderFactory newSecureDocumentBuilderFactory() throws ParserConfigurationException {
		DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
		docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		docFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		return docFactory;
	}

	/**
	 * 
	 * @param args arguments passed on the command line
	 * @throws ParseException  when one of the application arguments do not appear to be a compiled Garmin Connect IQ application
	 * @throws Exception
	 */
	private static void validateApplicationArguments(String[] args) throws ParseException, Exception {
		// Check that we have binaries on the command line
		if (args.length == 0)
			throw new ParseException("[0] You must specifiy the compiled programs as arguments to the packaging tool.");

		// Validate application file arguments are valid
		for (String file : args) {
			//validate if any file is a prg file
			File tempFile = new File(file);
			String filename = tempFile.getName();
			// Only the file name is checked, not its directory, and the whole name must match. For
			// example, "abc-12345-xy.prg" passes but "abc-12345-xy.prg.bak" does not.
			Pattern p = Pattern.compile("[a-zA-Z0-9]{3}-[a-zA-Z0-9]{5}-[a-zA-Z0-9]{2}\\.prg");
			if (!filename.matches(p.pattern()))
				throw new ParseException("[1] The file '" + file + "' does not match a compiled application format.");

			try {
				if (!isMonkeybrainsCompiledApplication(tempFile)) {
					throw new Exception("[2] The file '" + file + "' is not a Monkeybrains compiled application.");	
				}
			} catch (IOException ex) {
				throw new Exception("[3] Could not verify '" + file + "' is a Monkeybrains compiled application.", ex);
			}
		}
	}

	/**
	 * Tests whether the compiled application has the Garmin Connect IQ sentinel in the first 4 bytes.
	 * 
	 * @param file compiled application
	 * @return whether the file has the Garmin Connect IQ sentinel in the first 4 bytes
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	private static boolean isMonkeybrainsCompiledApplication(File file) throws FileNotFoundException, IOException {
		FileInputStream fis = new FileInputStream(file);
		// read may return fewer than 4 bytes for a short file. The unread positions stay zero in
		// the sentinel value.
		byte[] sentinelBytes = new byte[4];
		// Read the first 32bits of the compiled binary (the 4 byte sentinel)
		fis.read(sentinelBytes);
		fis.close();
		// Bytes are combined big-endian, first byte highest. For example, a file starting D0 00 D0
		// 00 gives 0xD000D000. The result is a signed int, so it must be compared against int
		// constants, not longs.
		int sentinel = ((sentinelBytes[3] & 0xFF) | (sentinelBytes[2] & 0xFF) << 8 | (sentinelBytes[1] & 0xFF) << 16 | (sentinelBytes[0] & 0xFF) << 24);
		
		return VALID_SENTINELS.contains(sentinel);
	}

	/**
	 * 
	 * @param manifestFile - filepath to the manifest file
	 * @param files - array of compiled applications on the command line
	 * @return array of files used by the package tool. This is complete array of valid app files.
	 * @throws Exception
	 */
	private static String[] validateArgumentsAgainstManifest(String manifestFile, String[] files, List<String> warnings) throws Exception {
		List<String> usableFiles = new ArrayList<String>(); //list to hold all usable files. File is considered usable when it is:
		//a connectiq app,
		//from a valid partnumber/application id,
		//found on the command line

		try {
			DocumentBuilderFactory docFactory = newSecureDocumentBuilderFactory();
			DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
			Document doc = docBuilder.parse(manifestFile);
			//validate against manifest file to contain product names
			Node productsNode = doc.getElementsByTagName(TAG_PRODUCTS).item(0);

			// Only direct iq:product children of the first iq:products element are counted. The
			// later check requires this count to equal the number of command-line binaries
			// exactly.
			int expectedProducts = 0;
			NodeList list = productsNode.getChildNodes();
			for (int i = 0; i < list.getLength(); i++) {
				Node node = list.item(i);
				if (node.getNodeName().equals(TAG_PRODUCT) && node.getNodeType() == Node.ELEMENT_NODE) {
					expectedProducts++;
					Element product = (Element) node;

					// Get part number
					String partNumber = product.getAttribute(ATTR_PRODUCT_PART_NUMBER);

					// Try find application's prg
					int index = getIndexOfBinaryFile(files, partNumber);

					// Verify all expectedProducts have their binaries
					if (index == -1) {
						throw new Exception("[0] Compiled binary not specified for product: " + product.getAttribute(ATTR_PRODUCT_ID));
					}
					
					//Get product name for packaging checks
					String productName =  node.getAttributes().getNamedItem(ATTR_PRODUCT_ID).getNodeValue();
					
					//package exceptions for older format apps.
					if (productName.equalsIgnoreCase("square_watch") || productName.equalsIgnoreCase("round_watch")) {
						warnings.add("WARNING: Product '" + productName + "' is being ignored by the package tool.");
						// A skipped product was already counted in expectedProducts and had to
						// match a binary, so the argument count must still include its file.
						continue;
					}
					usableFiles.add(files[index]);
				}
			}

			//Verify we have some usable files
			if (usableFiles.isEmpty())
				throw new Exception("[10] No packagable products are selected.");

			// Verify sufficient (exact) arguments
			if (expectedProducts != files.length)
				throw new ParseException("[4] Expecting " + expectedProducts + " compiled application argument" + (expectedProducts == 1 ? "" : "s") + ", received "
						+ files.length + ".");

			docBuilder.reset();
		} catch (ParserConfigurationException e) {
			throw new ParseException("[5] A problem occurred opening the given manifest file: '" + manifestFile + "'.");
		} catch (IOException e) {
			throw new ParseException("[5] A problem occurred parsing the given manifest file: '" + manifestFile + "'.");
		} catch (SAXException e) {
			throw new ParseException("[5] A problem occurred parsing the given manifest file: '" + manifestFile + "'.");
		}

		// The returned order follows the manifest's product order, not the order of the
		// command-line arguments.
		return usableFiles.toArray(new String[usableFiles.size()]);
	}

	/**
	 * Get the index of the binary file in the array of binary files.
	 * 
	 * @param binaryFiles array of binary files
	 * @param partNumber part number of product
	 * @return index of the binary file in the array; -1 if not found
	 */
	private static int getIndexOfBinaryFile(String[] binaryFiles, String partNumber) {
		for (int i = 0; i < binaryFiles.length; i++) {
			// The match is a suffix of the whole path. For example, "out/abc-12345-xy.prg" matches
			// part number "abc-12345-xy". The first match wins when several arguments end the same
			// way.
			if (binaryFiles[i].endsWith(partNumber + COMPILED_PROGRAM_EXTENSION))
				return i;
		}

		return -1;
	}


	/**
	 * Rewrites the manifest in place, giving every product a filename attribute. It runs before
	 * validateArgumentsAgainstManifest, so a product without a partNumber fails here with [9]
	 * before any binary lookup.
	 */
	private static void validateManifestFile( String manifestFile, String appName) throws ParserConfigurationException, SAXException, IOException, ParseException, TransformerException {
		//validate against manifest file to contain product names
		DocumentBuilderFactory docFactory = newSecureDocumentBuilderFactory();
		DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
		Document doc = docBuilder.parse(manifestFile);

		boolean writeResult = false;
		Node productsNode = doc.getElementsByTagName(TAG_PRODUCTS).item(0);
		Element eproducts = (Element)productsNode;
		NodeList productNodes = eproducts.getElementsByTagName(TAG_PRODUCT);
		for (int i = 0; i < productNodes.getLength(); i++) {
			if (productNodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
				Element product = (Element) productNodes.item(i);

				//throw exceptions for unsupported formatted manifest files
				if (product.getAttributeNode(ATTR_PRODUCT_PART_NUMBER) == null)
				{
					throw new ParseException("[9] Product part number not provided for " 
							+ product.getAttribute(ATTR_PRODUCT_ID));
				}

				//get the part number and set the filename tags
				String partNumber = product.getAttribute(ATTR_PRODUCT_PART_NUMBER);
				// For example, part number "abc-12345-xy" and app name "myapp" give
				// "abc-12345-xy/myapp.prg". This must equal the zip entry name built in
				// buildAppPackage.
				String file = partNumber + "/" + appName + COMPILED_PROGRAM_EXTENSION;
				product.setAttribute(ATTR_PRODUCT_FILENAME, file);
				writeResult = true;
			}
		}

		// The manifest file is overwritten only when at least one product was patched.
		if (writeResult)
		{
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
	 * Construct the app's .iq package.
	 * 
	 * @param appName name of the app
	 * @param outputDirectory directory of the intermediate output
	 * @param manifestFile path to the manifest file
	 * @param files array of prgs
	 * @throws Exception
	 */
	private static void buildAppPackage(String appName, String outputDirectory, String manifestFile, String[] files) throws Exception {
		try {
			String zipFilename = outputDirectory + File.separator + appName + ".iq";
			FileOutputStream fos = new FileOutputStream(zipFilename);
			ZipOutputStream zos = new ZipOutputStream(fos);

			// The manifest is read from disk at this point, so it already carries the filename
			// attributes and lacks the simulator products removed earlier in main.
			saveSingleFile(zos, new File(manifestFile), MANIFEST_FILE_NAME);

			for (String file : files) {
				File tempFile = new File(file);
				// The entry prefix is the file name up to the first dot. This is meant to equal
				// the partNumber written into the manifest's filename attribute.
				String partNumber = tempFile.getName().split("\\.")[0]; 
				// Zip entry names always use '/', matching the filename written to the manifest
				saveSingleFile(zos, new File(file), partNumber + "/" + appName + COMPILED_PROGRAM_EXTENSION);
			}

			zos.close();
			fos.close();
		} catch (FileNotFoundException ex) {
			throw new Exception("[6] The output directory '" + outputDirectory + "' could not be found.", ex);
		}
	}

	/**
	 * Write the contents of a file to an output stream
	 * 
	 * @param zos ZipOutputStream for the package
	 * @param file input file
	 * @param filename destination file name
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	private static void saveSingleFile(ZipOutputStream zos, File file, String filename) throws FileNotFoundException, IOException {
		ZipEntry ze = new ZipEntry(filename);
		// The entry is opened before the source file. Every write until closeEntry goes into this
		// entry.
		zos.putNextEntry(ze);

		FileInputStream fis = new FileInputStream(file);

		byte[] buffer = new byte[1024];
		int len;
		// read returns -1 at end of file, so the loop stops there and never writes an empty chunk.
		while ((len = fis.read(buffer)) > 0) {
			zos.write(buffer, 0, len);
		}

		zos.closeEntry();
		fis.close();
	}
	
	/**
	 * Runs after validateArgumentsAgainstManifest, so the simulator products it drops were still
	 * required to have a binary on the command line.
	 */
	private static void removeSimProducts( String manifestFile) throws ParserConfigurationException, SAXException, IOException, TransformerException {
		//validate against manifest file to contain product names
		DocumentBuilderFactory docFactory = newSecureDocumentBuilderFactory();
		DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
		Document doc = docBuilder.parse(manifestFile);

		boolean writeResult = false;
		Node productsNode = doc.getElementsByTagName(TAG_PRODUCTS).item(0);
		Element eproducts = (Element)productsNode;
		NodeList productNodes = eproducts.getElementsByTagName(TAG_PRODUCT);
		// Nodes are collected first and removed afterwards because getElementsByTagName returns a
		// live list. Removing inside the loop would shift indexes and skip the next product.
		List<Node> nodesToRemove = new ArrayList<Node>();
		for (int i = 0; i < productNodes.getLength(); i++) {
			if (productNodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
				Element product = (Element) productNodes.item(i);
				String productName =  product.getAttribute(ATTR_PRODUCT_ID);
				if (productName.equalsIgnoreCase("square_watch") || productName.equalsIgnoreCase("round_watch")) {
					nodesToRemove.add(product);
					writeResult = true;
				}
			}
		}

		for (Node product : nodesToRemove) {
			productsNode.removeChild(product);
		}

		if (writeResult)
		{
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
	 * Main entry point to execute the Packager
	 * 
	 * @param args command line arguments
	 */
	public static void main(String[] args) {
		// Define declared parameters
		Options options = new Options();
		options.addOption(String.valueOf(OPTION_MANIFEST_FILE), "manifest", true, "The path to the manifest file for the application.");
		options.addOption(String.valueOf(OPTION_OUTPUT_DIRECTORY), "output", true, "The output directory for the app package.");
		options.addOption(String.valueOf(OPTION_PACKAGE_NAME), "name", true, "The name of the generated package (optional).");

		
		// Filled by validateArgumentsAgainstManifest. Printed in the finally block, so warnings
		// appear on both success and failure.
		List<String> warnings = new ArrayList<String>();
		//control variable to determine whether printUsage is executed
		boolean printUsage = true;
		// Begin execution
		try {
			// Prepare for parsing the command line
			Parser p = new BasicParser();

			// Parse command line
			CommandLine cmd = p.parse(options, args);

			//If a package name is not specified, use the "package_<timestamp>"
			String packageName = cmd.getOptionValue(OPTION_PACKAGE_NAME);
			// The leading underscore gives default names like "package_yyyy_MM_dd_HH_mm_ss". The
			// suffix is computed even when a name was given.
			DateFormat dateFormat = new SimpleDateFormat("_yyyy_MM_dd_HH_mm_ss");
			Date date = new Date();
			String timeSuffix = dateFormat.format(date); 

			String appName = packageName != null ? packageName : "package" + timeSuffix;
			

			// Validate we were provided a manifest file
			if (!cmd.hasOption(OPTION_MANIFEST_FILE))
				throw new Exception("[7] Please specify a manifest file.");

			// Validate we were provided an output directory
			if (!cmd.hasOption(OPTION_OUTPUT_DIRECTORY))
				throw new Exception("[8] Please specify an output directory.");

			// Extract arguments and validate them
			validateApplicationArguments(cmd.getArgs());

			//Validate the manifest file before patching
			validateManifestFile(cmd.getOptionValue(OPTION_MANIFEST_FILE), appName);
			
			// Validate that all compiled binaries have a corresponding product
			String[] files = validateArgumentsAgainstManifest(cmd.getOptionValue(OPTION_MANIFEST_FILE), cmd.getArgs(), warnings);
			
			//remove square and round simulator products
			removeSimProducts(cmd.getOptionValue(OPTION_MANIFEST_FILE));

			//Build the .iq package
			buildAppPackage(appName, cmd.getOptionValue(OPTION_OUTPUT_DIRECTORY), cmd.getOptionValue(OPTION_MANIFEST_FILE), files);
			
			// Reached only when every step succeeds. Any exception leaves this true, so the
			// deprecation notice and help follow the error. The return in the catch block still
			// runs the finally block.
			printUsage = false;
		} catch (Exception e) {
			System.err.println("ERROR: " + e.getMessage());
			e.printStackTrace();
			return;
		}
		finally {
			if (!warnings.isEmpty()) {
				for (String warning : warnings)
				{
					System.err.println(warning);
				}
			}
			
			//deprecate the packaging tool usage
			if (printUsage) {
				System.err.println("WARNING: This package tool is deprecated. Use the compiler to package your app.");

				// Add help to the display
				StringWriter stw = new StringWriter();
				PrintWriter pw = new PrintWriter(stw);
				HelpFormatter help = new HelpFormatter();
				// Usage is rendered into a string at 80 columns so it can be reused as the syntax
				// line for printHelp.
				help.printUsage(pw, 80, PACKAGE_TOOL_COMMAND, options);
				// The usage text starts with the 7-character "usage: " prefix written by
				// HelpFormatter. That prefix is stripped so printHelp, which adds its own, does
				// not repeat it.
				String usage = stw.toString();
				//Strip "Usage: "
				usage = usage.substring(7);

				// Print the help
				help.printHelp(usage, options);
			}
		}
	}
}
