/*
 * Converts one or more plain-text BMFont files into font resources from the command line. main
 * declares the options, then parses and validates them. It reads each input into a BMFont and
 * collects them all in one FontWriter. Only then does it ask the writer to generate output for the
 * chosen path, bit depth, compression and GPU flags. Any exception is caught and reported with
 * usage help, and the run still ends with the finish message.
 */
package com.garmin.monkeybrains;

import com.garmin.monkeybrains.fontbuilder.FontWriter;
import com.garmin.monkeybrains.resourcecompiler.ResourceCompilerContext;
import com.garmin.monkeybrains.resourcecompiler.fonts.BMFont;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;


public class FontBuilder {
	
	private static final String OPTION_INPUTFILE = "i";
	private static final String OPTION_INPUTFILE_LONG = "infile";
	
	private static final String OPTION_OUTPUTPATH = "o";
	private static final String OPTION_OUTPUTPATH_LONG = "outpath";
	/**
	 * The default output path is the current directory with the platform separator appended, for
	 * example ./ on Unix-like systems.
	 */
	private static final String OPTION_OUTPUTPATH_DEFAULT = "." + File.separator;

	private static final String OPTION_BITDEPTH = "b";
	private static final String OPTION_BITDEPTH_LONG = "bitdepth";
	private static final String OPTION_BITDEPTH_DEFAULT = "1";

	private static final String OPTION_COMPRESSION = "c";
	private static final String OPTION_COMPRESSION_LONG = "compress";
	
	private static final String OPTION_GPU_SUPPORT = "g";
	private static final String OPTION_GPU_SUPPORT_LONG = "gpu";
	
	public static void main(String[] args) {
		
		Options options = new Options();

		// Input Spec
		Option fileOption = new Option(OPTION_INPUTFILE, OPTION_INPUTFILE_LONG, true, "Input font file (.fnt)");
		// Lets one -i flag take several file names, such as -i a.fnt b.fnt, and each of them is
		// processed in the loop below.
		fileOption.setArgs(Option.UNLIMITED_VALUES);
		fileOption.setRequired(true);
		options.addOption(fileOption);
		
		// Output Path Spec
		options.addOption(OPTION_OUTPUTPATH, OPTION_OUTPUTPATH_LONG, true, "Output path");
		
		// Bit Depth Spec
		options.addOption(OPTION_BITDEPTH, OPTION_BITDEPTH_LONG, true, "Bit depth for generated font resources");
		
		// Compression Spec
		options.addOption(OPTION_COMPRESSION, OPTION_COMPRESSION_LONG, false, "RLE compess font glyphs");
		
		// GPU Support Spec
		options.addOption(OPTION_GPU_SUPPORT, OPTION_GPU_SUPPORT_LONG, false, "GPU compatible font formats");
		
		try {
			// Parse		
			DefaultParser cmdParser = new DefaultParser();
			CommandLine cmdLine = cmdParser.parse(options, args);
			
			// No searching for duplicates in the command line input for this tool
			Set<String> duplicateOptions = new HashSet<String>();
			// Both spellings of the input option go into the set handed to the shared validator.
			duplicateOptions.add(String.valueOf(OPTION_INPUTFILE));
			duplicateOptions.add(OPTION_INPUTFILE_LONG);
			Monkeybrains.validateCommandLineOptions(options, cmdLine, duplicateOptions, null);
			
			// Get important values
			String[] inputFileNames = cmdLine.getOptionValues(OPTION_INPUTFILE);
			String outputPath = cmdLine.getOptionValue(OPTION_OUTPUTPATH,  OPTION_OUTPUTPATH_DEFAULT);
			// A non-numeric bit depth makes parseInt throw NumberFormatException, which lands in
			// the catch block like any other input error.
			int bitDepth = Integer.parseInt(cmdLine.getOptionValue(OPTION_BITDEPTH, OPTION_BITDEPTH_DEFAULT));
			boolean rleCompress = cmdLine.hasOption(OPTION_COMPRESSION);
			boolean useGpu = cmdLine.hasOption(OPTION_GPU_SUPPORT);

			// Read the file
			FontWriter writer = new FontWriter();
			// Every file is checked and read before generateFiles runs, so one missing or
			// unreadable file ends the run before any output is generated.
			for (String fileName : inputFileNames) {
				File infile = new File(fileName);
				if (!infile.exists()) {
					throw new IllegalArgumentException(fileName + " not found.");
				}

				BMFont font = new BMFont();
				font.read(infile);
				// A line height of zero is treated as a failed read, and the error text names the
				// plain-text BMFont format as the expected input.
				if (font.getLineHeight() == 0) {
					throw new IllegalArgumentException(fileName + " is not readable (ensure plain text format for BMfont).");
				}
				
				writer.addFont(font);
			}
			ResourceCompilerContext context = new ResourceCompilerContext();
			writer.generateFiles(context, outputPath, bitDepth, rleCompress, useGpu);
		}
		catch (Exception e) {
			
			StringWriter stw = new StringWriter();
			PrintWriter pw = new PrintWriter(stw);

			System.err.println("Error:" + e.getMessage());

			HelpFormatter help = new HelpFormatter();
			// Renders the usage line into the string buffer at 80 columns, with "resolution" as
			// the program name, so it can be reused as the syntax text for printHelp.
			help.printUsage(pw, 80, "resolution", options);
			String usage = stw.toString();
			
			// remove extraneous prefix from auto-generated usage string.
			usage = usage.substring(7);
			// substring(7) drops the seven-character "usage: " prefix that HelpFormatter adds by
			// default, so printHelp does not print the prefix twice.
			help.printHelp(usage, options);
			
			e.printStackTrace();
			System.out.println(e.getMessage());
		}
		// Sits outside the try, so this line prints after a failure as well as after a successful
		// build.
		System.out.println("Finished Building MonkeyFace(s)");
	}
	
}
