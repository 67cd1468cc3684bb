/*
 * Command-line tool that turns one or more BMFont text files into font resources. It parses
 * options with Apache Commons CLI and reads every input font into a single FontWriter. Only after
 * all inputs load does it call generateFiles once, with the output path, bit depth, compression
 * and GPU flags. Any failure along the way is reported with the error message, a usage summary and
 * a stack trace.
 */
package com.garmin.monkeybrains;

import com.garmin.monkeybrains.fontbuilder.FontWriter;
import com.garmin.monkeybrains.resourcecompiler.ResourceCompilerContext;
import com.garmin.monkeybrains.resourcecompiler.fonts.BMFont;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;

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

        Option optInfile = new Option(OPTION_INPUTFILE, OPTION_INPUTFILE_LONG, true, "Input font file (.fnt)");
        // -i is required and may take many values. For example, -i a.fnt b.fnt yields two fonts
        // written in one generateFiles call. Omitting -i makes parse throw, which lands in the
        // catch below.
        optInfile.setArgs(Option.UNLIMITED_VALUES);
        optInfile.setRequired(true);
        options.addOption(optInfile);

        Option optOutpath = new Option(OPTION_OUTPUTPATH, OPTION_OUTPUTPATH_LONG, true, "Output path");
        options.addOption(optOutpath);

        Option optBitdepth = new Option(OPTION_BITDEPTH, OPTION_BITDEPTH_LONG, true, "Bit depth for generated font resources");
        options.addOption(optBitdepth);

        Option optCompress = new Option(OPTION_COMPRESSION, OPTION_COMPRESSION_LONG, false, "RLE compess font glyphs");
        options.addOption(optCompress);

        Option optGpu = new Option(OPTION_GPU_SUPPORT, OPTION_GPU_SUPPORT_LONG, false, "GPU compatible font formats");
        options.addOption(optGpu);

        CommandLine cmdLine;
        try {
            DefaultParser cmdParser = new DefaultParser();
            cmdLine = cmdParser.parse(options, args);
            String[] inputFilenames = cmdLine.getOptionValues(OPTION_INPUTFILE);
            final String outputPath = cmdLine.getOptionValue(OPTION_OUTPUTPATH, OPTION_OUTPUTPATH_DEFAULT);
            // Bit depth defaults to 1 when -b is absent; a non-numeric value throws
            // NumberFormatException before any file is read.
            final int bitDepth = Integer.parseInt(cmdLine.getOptionValue(OPTION_BITDEPTH, OPTION_BITDEPTH_DEFAULT));
            final boolean rleCompress = cmdLine.hasOption(OPTION_COMPRESSION);
            final boolean useGpu = cmdLine.hasOption(OPTION_GPU_SUPPORT);

            FontWriter writer = new FontWriter();
            // Files are checked in order, and the first missing or unreadable one aborts the run
            // before generateFiles, so no output is produced for any input.
            for (String fileName : inputFilenames) {
                File infile = new File(fileName);
                if (!infile.exists())
                    throw new IllegalArgumentException(fileName + " not found.");

                BMFont font = new BMFont();
                font.read(infile);
                // A line height of 0 after reading is treated as a file that could not be parsed.
                if (font.getLineHeight() == 0)
                    throw new IllegalArgumentException(fileName + " is not readable (ensure plain text format for BMfont).");

                writer.addFont(font);
            }
            ResourceCompilerContext context = new ResourceCompilerContext();
            writer.generateFiles(context, outputPath, bitDepth, rleCompress, useGpu);
        } catch (Exception e) {
            StringWriter stw = new StringWriter();
            PrintWriter pw = new PrintWriter(stw);
            System.err.println("Error:" + e.getMessage());
            HelpFormatter help = new HelpFormatter();
            help.printUsage(pw, 80, "resolution", options);
            String usage = stw.toString();
            //Remove the default usage message and replace with custom.
            usage = usage.substring(7);
            help.printHelp(usage, options);
            e.printStackTrace();
            System.out.println(e.getMessage());
        }

        // This line sits after the try block, so it prints whether or not the build failed.
        System.out.println("Finished Building MonkeyFace(s)");
    }

}
