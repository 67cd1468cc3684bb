/*
 * Command-line tool that writes a reference default.jungle file from a devices XML file. main
 * parses two required options, builds a DeviceManager from the XML and calls generate. generate
 * assembles the whole text in memory: a devicesPath line, base properties, then one block per
 * device family and one per device, each qualifier inheriting from its parent, and writes the text
 * to the output folder, replacing any previous file.
 */
package com.garmin.monkeybrains.jungle;

import com.garmin.connectiq.common.devices.Device;
import com.garmin.connectiq.common.devices.DeviceFamily;
import com.garmin.monkeybrains.devices.DeviceManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;

public class DefaultJungleGenerator {

    public static final String DEVICES_PATH_LOCAL = "devicesPath";

    private static final String PROGRAM_NAME = "DefaultJungleGenerator";
    
    private static final char OPTION_DEVICES_XML_SHORT = 'd';
    private static final String OPTION_DEVICES_XML_LONG = "devicesXml";
    private static final char OPTION_OUTPUT_PATH_SHORT = 'o';
    private static final String OPTION_OUTPUT_PATH_LONG = "output";

    /**
     * Both options are required, so a missing one makes parse throw and ends in the usage path
     * below.
     */
    public static void main(String[] args) {
        final Options options = new Options();
        options.addRequiredOption(String.valueOf(OPTION_DEVICES_XML_SHORT), OPTION_DEVICES_XML_LONG, true, "The devices.xml file");
        options.addRequiredOption(String.valueOf(OPTION_OUTPUT_PATH_SHORT), OPTION_OUTPUT_PATH_LONG, true, "The output path");

        final CommandLineParser parser = new DefaultParser();

        try {
            CommandLine cmd = parser.parse(options, args);

            // The XML constructor leaves the root folder null, so the devicesPath written later is
            // the Monkeybrains default folder.
            final DefaultJungleGenerator generator = new DefaultJungleGenerator(new DeviceManager(new FileInputStream(cmd.getOptionValue(OPTION_DEVICES_XML_SHORT))),
                    cmd.getOptionValue(OPTION_OUTPUT_PATH_SHORT));
            generator.generate();
        } catch (Exception e) {
            System.err.println(e.getMessage());
            HelpFormatter formatter = new HelpFormatter();
            formatter.printHelp(PROGRAM_NAME, options);
            System.exit(1);
        }
    }

    private final DeviceManager mDeviceManager;

    private final File mJungleFile;

    public DefaultJungleGenerator(DeviceManager manager, String outputPath) {
        mDeviceManager = manager;
        mJungleFile = new File(outputPath + File.separator + DefaultJungleFile.DEFAULT_JUNGLE_FILENAME);
    }

    public void generate() throws IOException {
        // Creates missing parent folders and the file; an existing file is kept here and
        // overwritten by the FileWriter below.
        if (!mJungleFile.exists()) {
            if (mJungleFile.getParentFile() != null) {
                mJungleFile.getParentFile().mkdirs();
            }
            mJungleFile.createNewFile();
        }

        StringBuilder content = new StringBuilder();

        content.append("# FOR REFERENCE ONLY\n");
        content.append("# Default Jungle file\n\n");
        String devicesPath = mDeviceManager.getDevicesRootFolder().getAbsolutePath();
        content.append(String.format("%s = \"%s\"", DEVICES_PATH_LOCAL, devicesPath));
        content.append("\n\n");
        content.append("# Set the base properties, base represents the root of the Monkey C Project\n");
        // The Java escape yields a single backslash, so the line written is base.sourcePath =
        // .\**.mc.
        content.append("base.sourcePath = .\\**.mc\n");
        content.append("base.resourcePath = resources\n");
        content.append("base.personality = resources\n\n");

        content.append("# Set the base language-specific string resources\n");
        for(String language : mDeviceManager.getAllSupportedLanguages()) {
            content.append("base.lang.");
            content.append(language);
            content.append(" = resources-");
            content.append(language);
            content.append("\n");
        }

        // Each family inherits from its parent family, or from base when it has none; for example
        // family fam without a parent gives fam = $(base), then fam.resourcePath =
        // $(fam.resourcePath);resources-fam.
        for(DeviceFamily family : mDeviceManager.getDeviceFamilies()) {
            String familyId = family.getFamilyId();
            
            content.append("\n\n");
            content.append("# Set the ");
            content.append(familyId);
            content.append(" family qualifier\n");

            content.append(familyId);
            content.append(" = $(");
            content.append(family.getParent() == null ? "base" : family.getParent().getFamilyId());
            content.append(")\n");
            
            content.append(familyId);
            content.append(".resourcePath = $(");
            content.append(familyId);
            content.append(".resourcePath);resources-");
            content.append(familyId);
            content.append("\n");

            content.append(familyId);
            content.append(".personality = $(");
            content.append(familyId);
            content.append(".personality);resources-");
            content.append(familyId);
            content.append("\n\n");
            
            content.append("# Set the ");
            content.append(familyId);
            content.append(" language-specific string resources\n");

            // Family blocks list every language supported anywhere in the catalogue, while device
            // blocks below list only that device's own languages.
            for(String language : mDeviceManager.getAllSupportedLanguages()) {
                content.append(familyId);
                content.append(".lang.");
                content.append(language);
                content.append(" = $(");
                content.append(familyId);
                content.append(".lang.");
                content.append(language);
                content.append(");resources-");
                content.append(familyId);
                content.append("-");
                content.append(language);
                content.append("\n");
            }
        }

        // Each device inherits from its family; for example device dev in family fam gives dev =
        // $(fam).
        for (Device device : mDeviceManager.getDevices()) {
            String deviceId = device.getId();
            
            content.append("\n\n");
            content.append("# Set the ");
            content.append(deviceId);
            content.append(" family qualifier\n");
            
            content.append(deviceId);
            content.append(" = $(");
            content.append(device.getDeviceFamilyId());
            content.append(")\n");

            content.append(deviceId);
            content.append(".resourcePath = $(");
            content.append(deviceId);
            content.append(".resourcePath);resources-");
            content.append(deviceId);
            content.append("\n");

            // For device dev this writes dev.personality =
            // $(dev.personality);$(devicesPath)\dev;resources-dev, adding the device's folder
            // under the devices root before its own resource folder.
            content.append(deviceId);
            content.append(".personality = $(");
            content.append(deviceId);
            content.append(".personality);$(");
            content.append(DEVICES_PATH_LOCAL);
            content.append(")\\");
            content.append(deviceId);
            content.append(";resources-");
            content.append(deviceId);
            content.append("\n\n");

            content.append("# Set the ");
            content.append(deviceId);
            content.append(" language-specific string resources\n");

            for(String language : device.getSupportedLanguages()) {
                content.append(deviceId);
                content.append(".lang.");
                content.append(language);
                content.append(" = $(");
                content.append(deviceId);
                content.append(".lang.");
                content.append(language);
                content.append(");resources-");
                content.append(deviceId);
                content.append("-");
                content.append(language);
                content.append("\n");
            }
        }

        // FileWriter truncates the file, so the new text fully replaces any earlier content in a
        // single write.
        FileWriter fw = new FileWriter(mJungleFile);

        fw.write(content.toString());

        fw.close();
    }
}
