/*
 * Writes the build outputs next to the PRG file: the assembled binary, an optional developer
 * signature, the debug XML, and the settings, FIT contributions and complications JSON files, and
 * it checks the result against the target device's per-app-type size and memory limits. Failures
 * in the writing methods are added as errors to the compiler context rather than thrown;
 * validatePrgSize instead throws DeviceException when a hard limit is exceeded. Each JSON writer
 * stores the path it wrote only on success, and getAppFiles hands those stored paths to the
 * packager, so it belongs after the write calls. Signing and the PRG size check work on the file
 * at mPrgFile, so they follow writePrg.
 */
package com.garmin.monkeybrains.compiler2.project;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.garmin.connectiq.common.apps.AppTypeManager;
import com.garmin.connectiq.common.devices.ConnectIQVersion;
import com.garmin.connectiq.common.devices.Device;
import com.garmin.connectiq.common.devices.DeviceException;
import com.garmin.connectiq.common.signing.SigningUtils;
import com.garmin.monkeybrains.Monkeybrains;
import com.garmin.monkeybrains.asm.Assembler;
import com.garmin.monkeybrains.asm.AssemblerException;
import com.garmin.monkeybrains.compiler2.Compiler2;
import com.garmin.monkeybrains.compiler2.CompilerContext;
import com.garmin.monkeybrains.compiler2.debuginfo.DebugInfo;
import com.garmin.monkeybrains.compiler2.ir.namespace.Moduledef;
import com.garmin.monkeybrains.compiler2.ir.namespace.Namespace;
import com.garmin.monkeybrains.compiler2.ir.namespace.NamespaceId;
import com.garmin.monkeybrains.compiler2.packager.IqPackager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.interfaces.RSAPrivateCrtKey;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Helper class responsible for writing PRG and related files.
 */
public class ProjectWriter {
    /**
     * Shared sink for errors and warnings, and the source of the target device and part number
     * used by validatePrgSize.
     */
    private final CompilerContext mContext;
    /**
     * Supplies both the serialized program bytes and the per-scope data and code sizes used in the
     * memory checks.
     */
    private final Assembler mAssembler;
    private final DebugInfo mDebugInfo;
    /**
     * Every other output path is derived from this file's absolute path, so all outputs land
     * beside the PRG.
     */
    private final File mPrgFile;

    // File paths for output
    private String mSettingsJsonPath;
    /**
     * Like mSettingsJsonPath, set only after its file is written without error; otherwise it stays
     * null and goes into AppFiles as null.
     */
    private String mFitContributionsJsonPath;
    private String mComplicationsJsonPath;
    /**
     * Returned by Monkeybrains.writeComplicationIcons; stays null until complications are written
     * successfully.
     */
    private Set<String> mComplicationIconPaths;

    /**
     * Only stores the collaborators; nothing is written or validated until the individual methods
     * are called.
     */
    public ProjectWriter(CompilerContext context, Assembler assembler, DebugInfo debugInfo, File prgFile) {
        mContext = context;
        mAssembler = assembler;
        mDebugInfo = debugInfo;
        mPrgFile = prgFile;
    }

    /**
     * Writes the generated PRG to disk.
     */
    public void writePrg() {
        // This creates every missing directory level, and its result is ignored. If the directory
        // is still missing, the stream below fails to open and the failure is recorded as an
        // error.
        mPrgFile.getAbsoluteFile().getParentFile().mkdirs();
        // Opening the stream creates or truncates the PRG, and try-with-resources closes it even
        // when the assembler throws partway through.
        try (FileOutputStream outStream = new FileOutputStream(mPrgFile)) {
            mAssembler.write(outStream);
        } catch (AssemblerException | IOException ex) {
            // The error is recorded rather than thrown, so a partly written file may remain on
            // disk and later steps still run.
            mContext.addError(String.format("Error occurred while writing the PRG: %s", ex.getMessage()));
        }
    }

    /**
     * Signs the generated PRG.
     * 
     * @param privateKey developer RSA private key for signing, null allowed
     */
    public void signPrg(RSAPrivateCrtKey privateKey) {
        // A null key means an unsigned build: the step is skipped with no error or warning.
        if (privateKey != null) {
            try {
                // Takes the file rather than the assembler, so it acts on whatever writePrg left
                // at mPrgFile.
                SigningUtils.signPrgAsDeveloper(mPrgFile, privateKey);
            } catch (InvalidKeyException | IOException | NoSuchAlgorithmException | SignatureException ex) {
                String message = String.format("Error occurred while signing the PRG: %s", ex.getMessage());
                mContext.addError(message);
            }
        }
    }

    /**
     * Validates the generated PRG size and memory usage against the target device.
     * 
     * @param targetAppType application type
     * @param projectScopes project's application scopes
     * @param isBackgroundSupported true if background is supported, otherwise false
     * @param isGlanceImplemented true if Glance is implemented, otherwise false
     * @throws DeviceException if validation fails and targetAppType != null
     */
    public void validatePrgSize(
        AppTypeManager.AppType targetAppType,
        Set<Compiler2.ApplicationScope> projectScopes,
        boolean isBackgroundSupported,
        boolean isGlanceImplemented
    ) throws DeviceException {
        // Either value may be absent; a null device turns off every limit check below.
        Device device = mContext.getDevice();
        String partNumber = mContext.getPartNumber();

        // Without both a device and a target type, the method returns without checking anything.
        if (device != null && targetAppType != null) {
            // The version for this part number decides whether the background and glance limits
            // apply at all.
            ConnectIQVersion connectIqVersion = device.getConnectIQVersion(partNumber);
            List<Device.AppTypeContext> appTypes = device.getSupportedAppTypeContexts();
            // Each app type the device supports is visited once: the target type gets the PRG size
            // and memory checks, while background and glance types get a memory check on the
            // matching binary.
            for (Device.AppTypeContext ap : appTypes) {
                AppTypeManager.AppType appType = ap.getAppType();
                if (appType == targetAppType) {
                    int limit = ap.getPrgLimit();
                    // A limit of -1 means none. File.length() is the size on disk and is 0 for a
                    // missing file, so this check is only meaningful after writePrg.
                    if (limit > -1 && mPrgFile.length() > limit) {
                        // Fail fast if PRG limits is exceeded
                        throw new DeviceException(
                            "PRG generated exceeds the PRG size limit of app type '" +
                            targetAppType.getXmlAppType() +
                            "' for device id '" +
                            device.getId() +
                            "'."
                        );
                    }

                    // Memory use is the APPLICATION scope's data and code plus permissions and
                    // exceptions; e.g. 20000 + 30000 + 100 + 400 = 50500 bytes against a limit of
                    // 49152 throws.
                    limit = ap.getMemoryLimit();
                    if (limit > -1) {
                        int length = 0;
                        try {
                            length =
                                mAssembler.getDataSize(Compiler2.ApplicationScope.APPLICATION) +
                                mAssembler.getCodeSize(Compiler2.ApplicationScope.APPLICATION) +
                                mAssembler.getPermissionsBinary().length +
                                mAssembler.getExceptionsSize();
                        } catch (IOException ex) {
                            // If a size query fails, length stays 0, so the limit check below does
                            // not fire and only this error is recorded.
                            String message = String.format("Error occurred while validating PRG: %s", ex.getMessage());
                            mContext.addError(message);
                        }
                        if (length > limit) {
                            // Fail fast if memory limit is exceeded
                            throw new DeviceException(
                                "PRG generated exceeds the memory limit of app type '" +
                                targetAppType.getXmlAppType() +
                                "' for device id '" +
                                device.getId() +
                                "': " +
                                length +
                                " bytes."
                            );
                        }
                    }
                    // The target type has been fully handled, so it skips the background and
                    // glance checks that follow.
                    continue;
                }

                // Defaults mean no check unless a branch below opts in, and an exceeded limit is
                // fatal unless a branch relaxes it.
                Compiler2.ApplicationScope binaryType = null;
                boolean checkAppMemory = false;
                boolean shouldFailIfLimitExceeded = true;

                // If the project has a BACKGROUND scope, the background binary is measured. If it
                // doesn't but background is supported, the APPLICATION binary is measured. With
                // neither, nothing is checked.
                if (appType == AppTypeManager.AppType.BACKGROUND && connectIqVersion.hasBackgroundSupport()) {
                    if (projectScopes.contains(Compiler2.ApplicationScope.BACKGROUND)) {
                        checkAppMemory = true;
                        binaryType = Compiler2.ApplicationScope.BACKGROUND;
                    } else if (isBackgroundSupported) {
                        checkAppMemory = true;
                        binaryType = Compiler2.ApplicationScope.APPLICATION;
                    }
                } else if (appType == AppTypeManager.AppType.GLANCE && connectIqVersion.hasGlanceSupport()) {
                    // Treated as a super app only for a watch-app target on a device with
                    // super-app support that also implements a glance.
                    boolean isSuperApp =
                        (targetAppType == AppTypeManager.AppType.WATCH_APP) &&
                        connectIqVersion.hasSuperAppSupport() &&
                        isGlanceImplemented;
                    // A separate glance binary is measured; exceeding its limit is fatal only for
                    // a super app and is a warning otherwise.
                    if (projectScopes.contains(Compiler2.ApplicationScope.GLANCE)) {
                        checkAppMemory = true;
                        shouldFailIfLimitExceeded = isSuperApp;
                        binaryType = Compiler2.ApplicationScope.GLANCE;
                    } else if (targetAppType == AppTypeManager.AppType.WIDGET) {
                        checkAppMemory = true;
                        shouldFailIfLimitExceeded = false;
                        binaryType = Compiler2.ApplicationScope.APPLICATION;
                    } else if (isSuperApp) {
                        checkAppMemory = true;
                        shouldFailIfLimitExceeded = true;
                        binaryType = Compiler2.ApplicationScope.APPLICATION;
                    }
                }

                // Every branch that sets checkAppMemory also sets binaryType, so binaryType is
                // non-null here.
                if (checkAppMemory) {
                    int limit = ap.getMemoryLimit();
                    if (limit > -1) {
                        int length = 0;
                        try {
                            length =
                                mAssembler.getDataSize(binaryType) +
                                mAssembler.getCodeSize(binaryType) +
                                mAssembler.getPermissionsBinary().length +
                                mAssembler.getExceptionsSize();
                        } catch (IOException ex) {
                            String message = String.format("Error occurred while validating PRG: %s", ex.getMessage());
                            mContext.addError(message);
                        }
                        if (length > limit) {
                            // Fail fast if memory limit is exceeded
                            String message =
                                "PRG generated exceeds the memory limit of '" +
                                appType.getXmlAppType() +
                                "' applications for device id '" +
                                device.getId() +
                                "': " +
                                length +
                                " bytes.";
                            // A warning does not stop the loop, so the remaining app types are
                            // still checked.
                            if (!shouldFailIfLimitExceeded) {
                                mContext.addWarning(message);
                            } else {
                                throw new DeviceException(message);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Writes debug.xml with debug info symbols extracted from compiled project.
     * 
     * @param namespace the latest namespace tree of compiled project
     * @param manifestFilePath path to manifest.xml
     */
    public void writeDebugXml(Namespace namespace, String manifestFilePath) {
        // A null namespace writes nothing and records no error.
        if (namespace != null) {
            // The debug table is built from the global module tree found under GLOBALS.
            Moduledef globals = (Moduledef) namespace.find(NamespaceId.GLOBALS);
            if (globals != null) {
                try {
                    Document debugInfo = mDebugInfo.generateDebugTable(globals, manifestFilePath);
                    // getAppFiles reports this output as the PRG path plus ".debug.xml", so that
                    // naming has to match where it is written.
                    Monkeybrains.writeDebugXml(debugInfo, mPrgFile.getAbsolutePath());
                } catch (IOException | ParserConfigurationException | TransformerException | SAXException ex) {
                    String message = String.format("Error occurred while writing app's debug XML: %s", ex.getMessage());
                    mContext.addError(message);
                }
            } else {
                // Missing globals are reported as an error with no further detail.
                String message = "Error occurred while writing app's debug XML.";
                mContext.addError(message);
            }
        }
    }

    /**
     * Writes settings.json from compiled project.
     * 
     * @param resourceGenerator contains generated resource data
     */
    public void writeSettingsJson(ResourceGenerator resourceGenerator) {
        // A null generator, or a null JSON meaning there are no settings, writes nothing and
        // leaves mSettingsJsonPath null.
        if (resourceGenerator != null) {
            ObjectNode json = resourceGenerator.convertSettingsToJson();
            if (json != null) {
                // The output path is derived from the PRG path; a null result skips the write
                // without an error.
                String outputSettingsJsonFilePath = Monkeybrains.determineDefaultJsonFilepath(
                    mPrgFile.getAbsolutePath(),
                    Monkeybrains.JsonType.SETTINGS
                );
                if (outputSettingsJsonFilePath != null) {
                    try {
                        writeJsonFile(new File(outputSettingsJsonFilePath), json);
                        // Recorded only after writeJsonFile returns, so a failed write never
                        // appears in getAppFiles.
                        mSettingsJsonPath = outputSettingsJsonFilePath;
                    } catch (IOException ex) {
                        String message = String.format(
                            "Error occurred while writing app's settings JSON: %s",
                            ex.getMessage()
                        );
                        mContext.addError(message);
                    }
                }
            }
        }
    }

    /**
     * Writes fit_contributions.json from compiled project.
     * 
     * @param resourceGenerator contains generated resource data
     */
    public void writeFitContributionsJson(ResourceGenerator resourceGenerator) {
        // Follows the same pattern as writeSettingsJson: nothing is written, and the path stays
        // null, when the generator, the JSON or the derived path is null.
        if (resourceGenerator != null) {
            ObjectNode json = resourceGenerator.convertFitContributionsToJson();
            if (json != null) {
                String outputFitContributionsJsonFilePath = Monkeybrains.determineDefaultJsonFilepath(
                    mPrgFile.getAbsolutePath(),
                    Monkeybrains.JsonType.FIT_CONTRIBUTIONS
                );
                if (outputFitContributionsJsonFilePath != null) {
                    try {
                        writeJsonFile(new File(outputFitContributionsJsonFilePath), json);
                        // Recorded only on success, for the same reason as the settings path.
                        mFitContributionsJsonPath = outputFitContributionsJsonFilePath;
                    } catch (IOException ex) {
                        String message = String.format(
                            "Error occurred while writing app's fit contributions JSON: %s",
                            ex.getMessage()
                        );
                        mContext.addError(message);
                    }
                }
            }
        }
    }

    /**
     * Writes complications.json and reads/writes complication icons from compiled project.
     * 
     * @param resourceGenerator contains generated resource data
     */
    public void writeComplicationsJson(ResourceGenerator resourceGenerator) {
        // Works like the settings writer, but also writes the complication icons beside the PRG.
        if (resourceGenerator != null) {
            ObjectNode json = resourceGenerator.convertComplicationsToJson();
            if (json != null) {
                String outputComplicationsJsonFilePath = Monkeybrains.determineDefaultJsonFilepath(
                    mPrgFile.getAbsolutePath(),
                    Monkeybrains.JsonType.COMPLICATIONS
                );
                if (outputComplicationsJsonFilePath != null) {
                    try {
                        // The JSON file is written before the icons; if icon writing throws, the
                        // JSON file exists but both fields below stay unset.
                        writeJsonFile(new File(outputComplicationsJsonFilePath), json);
                        mComplicationIconPaths =
                            Monkeybrains.writeComplicationIcons(
                                mPrgFile.getAbsolutePath(),
                                resourceGenerator.getComplications()
                            );
                        // Set last, so a non-null path means both the JSON and the icons were
                        // written.
                        mComplicationsJsonPath = outputComplicationsJsonFilePath;
                    } catch (IOException ex) {
                        String message = String.format(
                            "Error occurred while writing app's complications JSON: %s",
                            ex.getMessage()
                        );
                        mContext.addError(message);
                    }
                }
            }
        }
    }

    /**
     * Prepares and extracts the paths for all necessary application files.
     * 
     * @return AppFiles containing all utilized application files
     */
    public IqPackager.AppFiles getAppFiles() {
        // Built from the current field values, so a call made before the write methods reports
        // null for the JSON and icon paths.
        String outputFilePath = mPrgFile.getAbsolutePath();
        // The PRG and debug XML paths are always filled in, whether or not those files were
        // written; the other four may be null.
        return new IqPackager.AppFiles(
            outputFilePath,
            outputFilePath + "." + "debug.xml",
            mSettingsJsonPath,
            mFitContributionsJsonPath,
            mComplicationsJsonPath,
            mComplicationIconPaths
        );
    }

    /**
     * Writes JSON data to a file with pretty print.
     *
     * @param jsonFile JSON file to write to or create
     * @param jsonData JSON to write
     */
    private void writeJsonFile(File jsonFile, ObjectNode jsonData) throws IOException {
        // A new mapper is made on each call; only the pretty printer's formatting is used.
        ObjectMapper objectMapper = new ObjectMapper();
        String json = objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(jsonData);

        // Creates missing parent directories and an empty file first; the boolean results are
        // ignored, and any real failure surfaces when the writer opens.
        if (!jsonFile.exists()) {
            jsonFile.getParentFile().mkdirs();
            jsonFile.createNewFile();
        }

        // PrintWriter records write errors internally instead of throwing them, so they are
        // checked after flushing and thrown as an IOException.
        try (PrintWriter out = new PrintWriter(jsonFile)) {
            out.write(json);
            out.flush();
            if (out.checkError()) {
                // Throwing inside the try block still closes the writer before the IOException
                // reaches the caller.
                throw new IOException("Error occurred while writing " + jsonFile.getPath());
            }
        }
    }
}
