package com.garmin.monkeybrains.prgupdater;

import com.garmin.connectiq.common.debug.ApiDb;
import com.garmin.connectiq.common.debug.ApiScopesTableEntry;
import com.garmin.connectiq.common.debug.DebugXml;
import com.garmin.connectiq.common.debug.DebugXmlReader;
import com.garmin.connectiq.common.debug.SymbolTableEntry;
import com.garmin.connectiq.common.devices.Device;
import com.garmin.connectiq.common.signing.KeyUtils;
import com.garmin.monkeybrains.Monkeybrains;
import com.garmin.monkeybrains.asm.Assembler;
import com.garmin.monkeybrains.asm.SymbolTable;
import com.garmin.monkeybrains.compiler2.Compiler2;
import com.garmin.monkeybrains.devices.DeviceManager;

import java.io.InputStream;
import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.List;

/**
 * Sets up the configuration for the PrgUpdater class.
 */
public class PrgUpdaterConfiguration {

    private static final String STRINGS_SYMBOL_NAME = "Strings";

    private final Device mDevice;
    private final Assembler mAsm;
    private final InputStream mPrgFile;
    /**
     * Only stored, never read here. PrgUpdater consumes this stream, so a configuration can feed
     * one updater only.
     */
    private final PrivateKey mDeveloperKey;
    private final ApiDb mApiDb;

    // Entry id of the Strings symbol.
    private final int mStringsSymbolId;

    /**
     * This is an inner class, so each instance is tied to an enclosing PrgUpdaterConfiguration.
     */
    public class PrgUpdaterException extends Exception {

		private static final long serialVersionUID = -1782244039531477171L;

		public PrgUpdaterException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * Constructor.
     *
     * @param   prgFile             An input stream to the previously assembled PRG file.
     * @param   debugInfoXml        An input stream to the debug.xml file.
     * @param   developerKeyFile    An input stream to the developer key file.
     * @param   deviceId            The device id to be used
     *
     * @throws  Exception           If the configuration could not be set up.
     */
    public PrgUpdaterConfiguration(InputStream prgFile, InputStream debugInfoXml,
                                   InputStream developerKeyFile, String deviceId) throws Exception {

        // Both files come from the classpath next to the Monkeybrains class. If a resource is
        // missing, getResourceAsStream returns null.
        this(prgFile, debugInfoXml,
                Monkeybrains.class.getResourceAsStream("api.db"),
                Monkeybrains.class.getResourceAsStream("devices/devices.xml"),
                developerKeyFile, deviceId);
    }

    /**
     * Constructor.
     *
     * @param   prgFile             An input stream to the previously assembled PRG file.
     * @param   debugInfoXml        An input stream to the debug.xml file.
     * @param   apiDbStream         An input stream to the api.db file.
     * @param   devicesXmlFile      An input stream to the devices.xml file.
     * @param   developerKeyFile    An input stream to the developer key file.
     * @param   deviceId            The device id to be used
     *
     * @throws  PrgUpdaterException If the configuration could not be set up.
     */
    public PrgUpdaterConfiguration(InputStream prgFile, InputStream debugInfoXml,
                                   InputStream apiDbStream, InputStream devicesXmlFile,
                                   InputStream developerKeyFile, String deviceId)
            throws PrgUpdaterException {

        // A failure in any step below reaches the caller as a PrgUpdaterException.
        try {
            mPrgFile = prgFile;
            mAsm = new Assembler();
            // The key is parsed as RSA. PrgUpdater.write later needs it to be an RSAPrivateCrtKey.
            mDeveloperKey = KeyUtils.getPrivateKey(developerKeyFile, "RSA");

            DeviceManager dm = new DeviceManager(devicesXmlFile);
            mDevice = dm.getDevice(deviceId);

            DebugXmlReader reader = new DebugXmlReader();
            DebugXml apiDebugXml = reader.readDebugXml(debugInfoXml);
            if (apiDebugXml != null) {
                for (SymbolTableEntry entry : apiDebugXml.getSymbolTable().getSymbolNameToSymbolTable().values()) {

                    int id = entry.getId();
                    // Symbol flags: 1 method, 2 object, 4 module, 8 field
                    int flags = 0;
                    // The bits combine. For example, an entry that is both a module and an object
                    // gets 4 | 2 = 6.
                    if (entry.isMethod()) {
                        flags |= 1;
                    }
                    if (entry.isModule()) {
                        flags |= 4;
                    }
                    if (entry.isField()) {
                        flags |= 8;
                    }
                    if (entry.isObject()) {
                        flags |= 2;
                    }
                    mAsm.addApiSymbol(entry.getSymbol(), id, true);
                    mAsm.setSymbolFlags(id, flags);
                }
            }

            List<Compiler2.ExternalReference> externalReferences = new ArrayList<Compiler2.ExternalReference>();
            if (apiDebugXml != null) {
            for (ApiScopesTableEntry entry : apiDebugXml.getApiScopesTable()) {

                // This is computed before the pair is added, and each entry adds two references.
                // The labels therefore get 0x40000000, 0x40000002, 0x40000004 and so on.
                int value = 0x40000000 | externalReferences.size();

                externalReferences.add(
                        new Compiler2.ExternalReference(entry.getModuleName(), entry.getClassName()));
                externalReferences.add(
                        new Compiler2.ExternalReference(entry.getModuleName(), entry.getClassName()));
                mAsm.addDataLabel(entry.getLabel(), value);
            }
            }

            // This must run after the symbol loop, because the lookup reads the symbol table the
            // loop filled.
            mStringsSymbolId = getSymbolId(STRINGS_SYMBOL_NAME);

            // getLanguageId depends on this database.
            mApiDb = new ApiDb(apiDbStream);
        } catch(Exception e) {
            throw new PrgUpdaterException(e.getMessage(), e);
        }
    }

    /**
     * Given a symbol name return its id.
     *
     * @param   symbolName  The name of the symbol to look for.
     *
     * @return  The symbol's id.
     */
    public int getSymbolId(String symbolName) {

        SymbolTable symbols = mAsm.getSymbols();
        return symbols.getEntry(symbolName);
    }

    /**
     * Given a string language return its id.
     *
     * @param   lang  The string representation of the language to get the id for
     *
     * @return  The language's id; -1 if the language could not be found.
     */
    public int getLanguageId(String lang) {

        // Returns -1 when the language is not in the API database.
        int id = -1;
        ApiDb.Symbol symbol = mApiDb.getSymbol(lang);
        if (null != symbol) {
            id = symbol.getSymbolId();
        }
        return id;
    }

    /**
     * Get the specificed device.
     *
     * @return  Returns the Device object for this configuration.
     */
    public Device getDevice() {
        return mDevice;
    }

    /**
     * Get the developer key used to sign the application.
     *
     * @return  Returns the developer key for this configuration.
     */
    public PrivateKey getDeveloperKey() {
        return mDeveloperKey;
    }

    /**
     * Get the PRG file to be updated.
     *
     * @return  The PRG file to be updated.
     */
    public InputStream getPrgFile() {
        return mPrgFile;
    }

    /**
     * Get the entry id of the Strings symbol.
     *
     * @return  The strings symbol's id.
     */
    public int getStringsSymbolId() {
        return mStringsSymbolId;
    }
}
