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
 * This class stores the compiled binaries that the compiler outputs into an IQ package.
 */
public class Packager {

	/**
	 * Command name shown in the usage text.
	 */
	private static final String PACKAGE_TOOL_COMMAND = "connectiqpkg";

	// This is the '-m' command line parameter for specifying the manifest file
	private static final char OPTION_MANIFEST_FILE = 'm';

	// This is the '-o' command line parameter for specifying the output directory
	private static final char OPTION_OUTPUT_DIRECTORY = 'o';

	// This is the '-n' command line parameter for specifying the package name
	private static final char OPTION_PACKAGE_NAME = 'n';

	// This is the file extension name for applications compiled by Monkeybrains
	private static final String COMPILED_PROGRAM_EXTENSION = ".prg";

	// This is the file name for the manifest file
	private static final String MANIFEST_FILE_NAME = "manifest.xml";

	// Tags for the manifest file
	private static final String TAG_PRODUCTS = "iq:products";
	private static final String TAG_PRODUCT = "iq:product";
	
	// Attributes for the manifest file
	private static final String ATTR_PRODUCT_ID = "id";
	private static final String ATTR_PRODUCT_PART_NUMBER = "partNumber";
	private static final String ATTR_PRODUCT_FILENAME = "filename";

	// The sentinel numbers stored in compiled prg files.
	private static final List<Integer> VALID_SENTINELS = new ArrayList<Integer>();
	static {
		// We just have a single sentinel value right now. Any changes should be
		// made here.
		VALID_SENTINELS.add( 0xD000D000 );
	}

	/**
	 * This verifies if the supplied arguments are valid for this tool.
	 * 
	 * @param args The command line arguments.
	 * @throws ParseException Thrown if the supplied arguments are not valid.
	 * @throws Exception Thrown if the supplied arguments are not valid.
	 */
	private static void validateApplicationArguments( String[] args ) throws ParseException, Exception {

		// Verify that we have arguments.
		if ( args.length == 0 ) {
			// The bracketed numbers tag each error. [5] is shared by three manifest failures.
			throw new ParseException( "[0] You must specifiy the compiled programs as arguments to the packaging tool." );
		}

		// Iterate over all the supplied arguments, verifying they match what we expect (a compiled
		// binary produced by the compiler).
		for ( String file : args ) {
			File tempFile = new File( file );

			// Make sure the file name format matches what the compiler would have output.
			String filename = tempFile.getName();
			// The name must be exactly 3, 5 and 2 letters or digits joined by hyphens, then
			// ".prg", e.g. "ab1-00000-01.prg". The backslash makes the dot literal.
			Pattern p = Pattern.compile( "[a-zA-Z0-9]{3}-[a-zA-Z0-9]{5}-[a-zA-Z0-9]{2}" + "\\" + 
					COMPILED_PROGRAM_EXTENSION );
			// matches() must cover the whole name, so any extra prefix or suffix fails. Only
			// getName() is tested, so the directory part of the path may be anything.
			if ( !filename.matches( p.pattern() ) ) {
				throw new ParseException( "[1] The file '" + file + "' does not match a compiled application format." );
			}

			// Verify the file is a compiled Monkeybrains application.
			try {
				if ( !isMonkeybrainsCompiledApplication( tempFile ) ) {
					throw new Exception( "[2] The file '" + file + "' is not a Monkeybrains compiled application." );
				}
			} catch ( IOException ex ) {
				throw new Exception( "[3] Could not verify '" + file + "' is a Monkeybrains compiled application.", ex );
			}

		}

	}

	/**
	 * This verifies whether a given file is a Monkeybrains compiled application.
	 * 
	 * @param file - The file to check.
	 * @return True if the program is a Monkeybrains compiled application, false otherwise.
	 * @throws FileNotFoundException - Thrown if the file does not exist.
	 * @throws IOException - If a problem reading the file occurs.
	 */
	private static boolean isMonkeybrainsCompiledApplication( File file ) throws FileNotFoundException, IOException {
		FileInputStream fis = new FileInputStream( file );
		byte[] sentinelBytes = new byte[ 4 ];
		fis.read( sentinelBytes );
		fis.close();

		// Compute the int value (Note, this is Big Endian) based off the byte array of the
		// first 4 bytes that were in the file we read
		int sentinel = ( sentinelBytes[ 3 ] & 0xFF ) | ( ( sentinelBytes[ 2 ] & 0xFF ) << 8 ) |
				( ( sentinelBytes[ 1 ] & 0xFF ) << 16 ) | ( ( sentinelBytes[ 0 ] & 0xFF ) << 24 );

		// contains() compares boxed Integers by value, so a negative int such as 0xD000D000 still
		// matches.
		return VALID_SENTINELS.contains( sentinel );
	}

	/**
	 * Verifies that the given list of files match what is requested in the manifest file.
	 * 
	 * @param manifestFile - The manifest file.
	 * @param files - The compiled applications given to the packaging tool.
	 * @param warnings - Receives warnings about products that are left out of the package.
	 * @throws Exception - Thrown if something is wrong with the manifest.
	 * @return The files that should actually be packaged.
	 */
	private static String[] validateArgumentsAgainstManifest( String manifestFile, String[] files, List<String> warnings ) throws Exception {
		List<String> usableFiles = new ArrayList<String>();

		try {
			DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
			docFactory.setFeature( "http://xml.org/sax/features/external-general-entities", false );
			docFactory.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
			docFactory.setFeature( "http://apache.org/xml/features/nonvalidating/load-external-dtd", false );
			DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
			Document doc = docBuilder.parse( new File( manifestFile ) );

			// Get the products section of the manifest file.
			Node productsNode = doc.getElementsByTagName( TAG_PRODUCTS ).item( 0 );
			NodeList list = productsNode.getChildNodes();

			// Iterate all the products in the manifest file and compare the list of products to
			// the files supplied to the packaging tool.
			int count = 0;
			for ( int i = 0; i < list.getLength(); i++ ) {
				Node node = list.item( i );
				// getChildNodes() also returns whitespace text nodes, and only direct children of
				// the products element are counted here.
				if ( node.getNodeName().equals( TAG_PRODUCT ) && node.getNodeType() == Node.ELEMENT_NODE ) {
					count++;

					// Extract and verify we have a compiled program for this product.
					Element product = (Element) node;
					String partNumber = product.getAttribute( ATTR_PRODUCT_PART_NUMBER );
					// Matching is by suffix on the whole path and the first match wins.
					// validateManifestFile runs earlier and rejects a product with no partNumber,
					// so the suffix is never just ".prg".
					int index = getIndexOfBinaryFile( files, partNumber );
					if ( index == -1 ) {
						throw new Exception( "[0] Compiled binary not specified for product: " +
								product.getAttribute( ATTR_PRODUCT_ID ) );
					}
					String productName = node.getAttributes().getNamedItem( ATTR_PRODUCT_ID ).getNodeValue();
					
					// Simulator-only watch products are left out of the package.
					if (productName.equalsIgnoreCase("square_watch") || productName.equalsIgnoreCase("round_watch")) {
						warnings.add("WARNING: Product '" + productName +
								"' is being ignored by the package tool.");
					} else {
						usableFiles.add( files[index] );
					}
					
				}
			}

			// Fail if every product was ignored by the packaging tool.
			if ( usableFiles.isEmpty() ) {
				throw new Exception( "[10] No packagable products are selected." );
			}

			// All compiled applications need to match up against the manifest file.
			if ( count != files.length ) {
				throw new ParseException( "[4] Expecting " + count + " compiled application " +
						"argument" + ( count == 1 ? "" : "s" ) + ", received " + files.length + "." );
			}

			docBuilder.reset();
		} catch ( ParserConfigurationException ex ) {
			// Only the message is kept and the underlying exception is dropped.
			throw new ParseException( "[5] A problem occurred opening the given manifest file: '" +
					manifestFile + "'." );
		} catch ( IOException ex ) {
			throw new ParseException( "[5] A problem occurred parsing the given manifest file: '" +
					manifestFile + "'." );
		} catch ( SAXException e ) {
			throw new ParseException( "[5] A problem occurred parsing the given manifest file: '" +
					manifestFile + "'." );
		}
		return usableFiles.toArray( new String[ usableFiles.size() ] );
	}

	/**
	 * Returns the index of the first file whose path ends with the part number plus ".prg", or -1
	 * if none does.
	 */
	private static int getIndexOfBinaryFile( String[] binaryFiles, String partNumber ) {
		for ( int i = 0; i < binaryFiles.length; i++ ) {
			if ( binaryFiles[ i ].endsWith( partNumber + COMPILED_PROGRAM_EXTENSION ) ) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * Writes the name of the compiled application to the filename attribute of the iq:product tags
	 * in the package manifest file.
	 * 
	 * @param manifestFile
	 * @param appName
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws IOException
	 * @throws ParseException
	 * @throws TransformerException 
	 */
	private static void validateManifestFile( String manifestFile, String appName ) throws ParserConfigurationException, 
			SAXException, IOException, ParseException, TransformerException {
		
		DocumentBuilderFactory docFactory = DocumentBuilderFactory
				.newInstance();
		docFactory.setFeature( "http://xml.org/sax/features/external-general-entities", false );
		docFactory.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
		docFactory.setFeature( "http://apache.org/xml/features/nonvalidating/load-external-dtd", false );
		DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
		Document doc = docBuilder.parse( new File( manifestFile ) );
		
		boolean writeResult = false;

		// Get the products section of the manifest file.
		Node productsNode = doc.getElementsByTagName( TAG_PRODUCTS ).item( 0 );
		// getElementsByTagName finds products at any depth, not only direct children.
		NodeList productNodes = ( (Element) productsNode ).getElementsByTagName( TAG_PRODUCT );

		// Iterate all the products in the manifest file and set the path of the compiled
		// program for each one.
		for ( int i = 0; i < productNodes.getLength(); i++ ) {
			if ( productNodes.item( i ).getNodeType() == Node.ELEMENT_NODE ) {

				Element product = (Element) productNodes.item( i );
				if ( product.getAttributeNode( ATTR_PRODUCT_PART_NUMBER ) == null ) {
					throw new ParseException( "[9] Product part number not provided for " +
							product.getAttribute( ATTR_PRODUCT_ID ) );
				}
				String partNumber = product.getAttribute( ATTR_PRODUCT_PART_NUMBER );
				// The filename attribute always uses "/", e.g. part "ab1-00000-01" and app "myapp"
				// give "ab1-00000-01/myapp.prg".
				String file = partNumber + "/" + appName + COMPILED_PROGRAM_EXTENSION;
				product.setAttribute( ATTR_PRODUCT_FILENAME, file );
				writeResult = true;
			}
		}

		// The manifest is written back only if at least one product was found.
		if ( writeResult ) {
			TransformerFactory transformerFactory = TransformerFactory
					.newInstance();
			Transformer transformer = transformerFactory.newTransformer();
			transformer.setOutputProperty( OutputKeys.OMIT_XML_DECLARATION,
					"yes" );

			// Beautify the manifest file.
			transformer.setOutputProperty( OutputKeys.INDENT, "yes" );
			transformer.setOutputProperty(
					"{http://xml.apache.org/xslt}indent-amount", "4" );

			DOMSource source = new DOMSource( doc );
			// The result overwrites the caller's manifest file in place. Later steps read this
			// rewritten copy.
			StreamResult result = new StreamResult( manifestFile );
			transformer.transform( source, result );

			// Cleanup
			docBuilder.reset();
			transformer.reset();
		}
	}

	/**
	 * Archives the supplied compiled applications and the application manifest file
	 * into a .iq file in the output directory.
	 * 
	 * @param appName - The name of the compiled application.
	 * @param outputDirectory - The directory program is output too.
	 * @param manifestFile - The manifest file for this package.
	 * @param files - The compiled applications to add to the package.
	 */
	private static void buildAppPackage( String appName, String outputDirectory, String manifestFile,
			String[] files )throws Exception {
		try {
			String zipFilename = outputDirectory + File.separator + appName + ".iq";
			FileOutputStream fos = new FileOutputStream( zipFilename );
			ZipOutputStream zos = new ZipOutputStream( fos );

			// Zip up the manifest file
			saveSingleFile( zos, new File( manifestFile ), MANIFEST_FILE_NAME );

			// Iterate through all provided files and add them to the zip stream.
			for ( String file : files ) {
				File tempFile = new File( file );
				// The name pattern allows one dot, so the first segment is the part number, e.g.
				// "ab1-00000-01.prg" gives "ab1-00000-01".
				String partNumber = tempFile.getName().split( "\\." )[ 0 ];
				saveSingleFile( zos, new File( file ), partNumber + "/" + appName +
						COMPILED_PROGRAM_EXTENSION );
			}

			// Housekeeping
			zos.close();
			fos.close();
		} catch ( FileNotFoundException ex ) {
			// Any FileNotFoundException in this block is reported with this message.
			throw new Exception( "[6] The output directory '" + outputDirectory + "' could not " +
					"be found.", ex );
		}
	}
	
	/**
	 * Adds a single file into the zip output stream.
	 * 
	 * @param zos The zip output stream.
	 * @param file The file to add to the zip.
	 * @param filename The name of the file in the archive.
	 * @throws FileNotFoundException If the file could not be found on disk.
	 * @throws IOException If a problem occurred reading the file to add to the archive.
	 */
	private static void saveSingleFile( ZipOutputStream zos, File file, String filename )
			throws FileNotFoundException, IOException {
		
		// The entry must be opened before data is written and closed after, so each file gets its
		// own archive entry.
		ZipEntry ze = new ZipEntry( filename );
		zos.putNextEntry( ze );
		FileInputStream fis = new FileInputStream( file );
		
		byte[] buffer = new byte[ 1024 ];
		int len;
		// read() returns -1 at end of file, which ends the loop.
		while ( ( len = fis.read( buffer ) ) > 0 ) {
			zos.write( buffer, 0, len );
		}
		
		zos.closeEntry();
		fis.close();
	}
	
	private static void removeSimProducts( String manifestFile ) throws ParserConfigurationException, SAXException,
			IOException, TransformerException {

		DocumentBuilderFactory docFactory = DocumentBuilderFactory
				.newInstance();
		docFactory.setFeature( "http://xml.org/sax/features/external-general-entities", false );
		docFactory.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
		docFactory.setFeature( "http://apache.org/xml/features/nonvalidating/load-external-dtd", false );
		DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
		Document doc = docBuilder.parse( new File( manifestFile ) );

		boolean writeResult = false;

		// Get the products section of the manifest file.
		Node productsNode = doc.getElementsByTagName( TAG_PRODUCTS ).item( 0 );
		NodeList productNodes = ( (Element) productsNode ).getElementsByTagName( TAG_PRODUCT );

		// Iterate all the products in the manifest file and remove watch products as these are 
		// only supported in the simulator.
		List<Node> nodesToRemove = new ArrayList<Node>();
		for ( int i = 0; i < productNodes.getLength(); i++ ) {
			if ( productNodes.item( i ).getNodeType() == Node.ELEMENT_NODE ) {

				Element product = (Element) productNodes.item( i );
				String productName = product.getAttribute( ATTR_PRODUCT_ID );
				
				if (productName.equalsIgnoreCase("square_watch") || productName.equalsIgnoreCase("round_watch")) {
					nodesToRemove.add(product);
					writeResult = true;
				}
				
			}
		}

		// Remove all the marked elements from the products element.
		for ( Node node : nodesToRemove ) {
			productsNode.removeChild( node );
		}
		
		if ( writeResult ) {
			TransformerFactory transformerFactory = TransformerFactory
					.newInstance();
			Transformer transformer = transformerFactory.newTransformer();
			transformer.setOutputProperty( OutputKeys.OMIT_XML_DECLARATION,
					"yes" );

			// Beautify the manifest file.
			transformer.setOutputProperty( OutputKeys.INDENT, "yes" );
			transformer.setOutputProperty(
					"{http://xml.apache.org/xslt}indent-amount", "4" );

			DOMSource source = new DOMSource( doc );
			StreamResult result = new StreamResult( manifestFile );
			transformer.transform( source, result );

			// Cleanup
			docBuilder.reset();
			transformer.reset();
		}
	}
	

	/**
	 * Main method for build an IQ application package.
	 * 
	 * @param args The command line arguments supplied to the tool.
	 */
	public static void main( String[] args ) {
		Options options = new Options();
		options.addOption( String.valueOf( OPTION_MANIFEST_FILE ), "manifest", true,
				"The path to the manifest file for the application." );
		options.addOption( String.valueOf( OPTION_OUTPUT_DIRECTORY ), "output", true,
				"The output directory for the app package." );
		options.addOption( String.valueOf( OPTION_PACKAGE_NAME ), "name", true,
				"The name of the generated package (optional)." );
		// Stays true unless every step succeeds, so usage is printed only after a failure.
		boolean printUsage = true;
		
		List<String> warnings = new ArrayList<String>();
		
		try {

			// Parse the command line arguments.
			Parser p = new BasicParser();
			CommandLine cmd = p.parse( options, args );

			// The app name is needed first to write to the manifest product file attribute.
			String packageName = cmd.getOptionValue( OPTION_PACKAGE_NAME );
			// Without -n the name is "package" followed by the current local time as
			// _year_month_day_hour_minute_second on a 24-hour clock.
			DateFormat dateFormat = new SimpleDateFormat( "_yyyy_MM_dd_HH_mm_ss" );
			String timeSuffix = dateFormat.format( new Date() );
			String appName = ( packageName != null ) ? packageName : "package" + timeSuffix;

			if ( !cmd.hasOption( OPTION_MANIFEST_FILE ) ) {
				throw new Exception( "[7] Please specify a manifest file." );
			}

			if ( !cmd.hasOption( OPTION_OUTPUT_DIRECTORY ) ) {
				throw new Exception( "[8] Please specify an output directory." );
			}

			// Verify the arguments are compliant with the expectations of our packager.
			validateApplicationArguments( cmd.getArgs() );

			// Verify the manifest file is formatted correctly.
			validateManifestFile( cmd.getOptionValue( OPTION_MANIFEST_FILE ), appName );

			// Verify the compiled applications matches what is expected in the manifest file.
			String[] files = validateArgumentsAgainstManifest( cmd.getOptionValue( OPTION_MANIFEST_FILE ), 
					cmd.getArgs(), warnings );
			
			// Remove watch products from the package file.
			removeSimProducts( cmd.getOptionValue( OPTION_MANIFEST_FILE ) );

			// Archive the applications into an IQ file.
			buildAppPackage( appName, cmd.getOptionValue( OPTION_OUTPUT_DIRECTORY ),
					cmd.getOptionValue( OPTION_MANIFEST_FILE ), files );
			
			printUsage = false;
		} catch ( Exception e ) {
			System.err.println( "ERROR: " + e.getMessage() );
			e.printStackTrace();
		} finally {
			// Warnings are printed on both success and failure.
			if ( !warnings.isEmpty() ) {
				for ( String warning : warnings ) {
					System.err.println( warning );
				}
			}
			if ( printUsage ) {
				System.err.println( "WARNING: This package tool is deprecated. Use the " +
						"compiler to package your app." );
				StringWriter stw = new StringWriter();
				PrintWriter pw = new PrintWriter( stw );
				HelpFormatter help = new HelpFormatter();
				// Usage is laid out 80 columns wide.
				help.printUsage( pw, 80, PACKAGE_TOOL_COMMAND, options );
				String usage = stw.toString();
				// printUsage starts its text with "usage: " (7 characters). That prefix is cut off
				// because printHelp adds its own.
				usage = usage.substring( 7 );
				help.printHelp( usage, options );
			}
		}

	}

}
