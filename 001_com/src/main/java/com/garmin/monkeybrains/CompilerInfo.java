package com.garmin.monkeybrains;

import com.garmin.connectiq.common.devices.ConnectIQVersion;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * @brief The CompilerInfo class represents the content of the CompilerInfo.xml file: the compiler
 * version, the supported target SDK versions and the known exit codes.
 *
 *
 */
public class CompilerInfo {

    /**
     * Built from one code element. A value attribute that does not parse as a base-10 int throws
     * NumberFormatException out of the CompilerInfo constructor.
     */
    public static class ExitCode {
        public final int code;                     // contains the exitCode
        public final String meanning;          // contains a description of the exitCode meanning

        public ExitCode(Element e) {
            code = Integer.parseInt(e.getAttribute(VALUE_TAG), 10);
            meanning = e.getAttribute(MEANING_TAG);
        }
    }

    ;

    // XML keywords
    private static String VERSION_TAG = "version";
    private static String EXIT_CODES_TAG = "exitCodes";
    private static String CODE_TAG = "code";
    private static String MEANING_TAG = "meaning";
    private static String VALUE_TAG = "value";
    private static String TARGET_SDK_VERSIONS_TAG = "targetSdkVersions";

    /**
     * Stays null if the constructor throws, so the next getInstance call parses again from the
     * stream it is given.
     */
    private static CompilerInfo sInstance;      // singleton
    private final ConnectIQVersion mVersion;
    private final ConnectIQVersion mMaxApiLevel;
    private final ArrayList<ExitCode> mExitCodes;

    /**
     * @brief Returns the singleton instance. The xml stream is only read on the first call;
     * repeated calls have no effect.
     *
     * @param compilerInfoXml
     * @return CompilerInfo
     * @throws javax.xml.parsers.ParserConfigurationException
     * @throws org.xml.sax.SAXException
     * @throws java.io.IOException
     */
    public static CompilerInfo getInstance(InputStream compilerInfoXml)
            throws ParserConfigurationException, SAXException, IOException {
        // The stream is neither closed nor reset here. On later calls it is not touched at all.
        if (sInstance == null)

            sInstance = new CompilerInfo(compilerInfoXml);

        return sInstance;
    }

    /**
     * @brief Constructs a CompilerInfo object by parsing the compiler info XML.
     *
     * @param xmlFile
     * @throws javax.xml.parsers.ParserConfigurationException
     * @throws org.xml.sax.SAXException
     * @throws java.io.IOException
     */
    private CompilerInfo(InputStream xmlFile)
            throws ParserConfigurationException, SAXException, IOException {

        // The features must be set before newDocumentBuilder, because the builder takes the
        // factory's settings when it is created. A parser that lacks one of these features makes
        // setFeature throw ParserConfigurationException.
        DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
        // Do not resolve external entities or DTDs
        docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        docFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        docFactory.setExpandEntityReferences(false);
        DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
        Document doc = docBuilder.parse(xmlFile);
        // A missing element leaves the version or max API level null and the exit code list empty;
        // none of these cause an error.
        mVersion = readVersion(doc);
        mMaxApiLevel = readMaxApiLevel(doc);
        mExitCodes = readExitCodes(doc);
    }

    /**
     * getElementsByTagName searches the whole document in document order. The result is the first
     * version element found anywhere, including one nested in targetSdkVersions if that comes
     * earlier.
     */
    private ConnectIQVersion readVersion(Document doc) {
        //Get all version
        NodeList nList = doc.getElementsByTagName(VERSION_TAG);
        if (nList.getLength() > 0) {
            Element versionElement = (Element) nList.item(0);
            if (versionElement != null) {
                String versionStr = versionElement.getTextContent();
                if (versionStr != null) {
                    return new ConnectIQVersion(versionStr);
                }
            }
        }
        return null;
    }

    /**
     * Keeps the highest version by greaterThan. For 1.4, 3.1 and 2.0 it returns 3.1. On a tie the
     * first one stays. No versions gives null.
     */
    private ConnectIQVersion readMaxApiLevel(Document doc) {
        ConnectIQVersion maxVersion = null;
        //Get all targetSdkVersions
        NodeList nList = doc.getElementsByTagName(TARGET_SDK_VERSIONS_TAG);
        if (nList.getLength() > 0) {
            Element targetSdkVersionElement = (Element) nList.item(0);
            if (targetSdkVersionElement != null) {
                //Get all version elements within targetSdkVersions
                nList = targetSdkVersionElement.getElementsByTagName(VERSION_TAG);
                for (int i = 0; i < nList.getLength(); i++) {
                    Element versionElement = (Element) nList.item(i);
                    if (versionElement != null) {
                        String versionStr = versionElement.getTextContent();
                        if (versionStr != null) {
                            ConnectIQVersion v = new ConnectIQVersion(versionStr);
                            if (maxVersion == null || v.greaterThan(maxVersion)) {
                                maxVersion = v;
                            }
                        }
                    }
                }
            }
        }

        return maxVersion;
    }

    /**
     * @param doc
     * @return ArrayList<ExitCode>
     * @brief Reads and parses the XML tag containing the list of exit codes and their meanings.
     */
    private ArrayList<ExitCode> readExitCodes(Document doc) {
        // Codes are added in document order and duplicates are kept.
        ArrayList<ExitCode> codes = new ArrayList<ExitCode>();

        //Get all exitCodes
        NodeList nList = doc.getElementsByTagName(EXIT_CODES_TAG);
        if (nList.getLength() > 0) {
            Element exitCodesElement = (Element) nList.item(0);
            if (exitCodesElement != null) {
                //Get all code elements within exitCodes
                nList = exitCodesElement.getElementsByTagName(CODE_TAG);
                for (int i = 0; i < nList.getLength(); i++) {
                    Node node = nList.item(i);
                    if (node.getNodeType() == Node.ELEMENT_NODE) {
                        Element codeElement = (Element) node;
                        codes.add(new ExitCode(codeElement));
                    }
                }
            }
        }

        return codes;
    }

    public ConnectIQVersion getVersion() {
        return mVersion;
    }

    public ConnectIQVersion getMaxApiLevel() {
        return mMaxApiLevel;
    }

    public ArrayList<ExitCode> getExitCodes() {
        return mExitCodes;
    }

    /**
     * Linear scan over the list. A duplicated code still gives true, and an empty list always
     * gives false.
     */
    public boolean isExitCodeValid(int code) {
        for (ExitCode exitCode : mExitCodes) {
            if (exitCode.code == code) {
                return true;
            }
        }
        return false;
    }

}
