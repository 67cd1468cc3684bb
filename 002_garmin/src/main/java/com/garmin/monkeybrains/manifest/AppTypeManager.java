/*
 * Loads app type definitions from an XML stream into a map keyed by each entry's id attribute, and
 * looks them up by that id. One shared instance is created lazily. The first call to instance
 * parses its stream in the constructor. Every configuration, parse or I/O failure is rethrown as
 * AppTypeException carrying only the original message.
 */
package com.garmin.monkeybrains.manifest;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class AppTypeManager {
	/**
	 * Set by the first successful instance call; later calls return it unchanged and ignore their
	 * stream argument.
	 */
	private static AppTypeManager mInstance;
	private Document mDocument;
	private HashMap<String, AppType> mAppTypeMap;
	
	public static AppTypeManager instance(InputStream projectInfoXml) throws AppTypeException {
		if (null == mInstance) {
			mInstance = new AppTypeManager(projectInfoXml);
		}
		
		return mInstance;
	}
	
	private AppTypeManager(InputStream projectInfoXml) throws AppTypeException {
		mAppTypeMap = new HashMap<String, AppType>();
		
		try {
			parse(projectInfoXml);
		} catch (ParserConfigurationException ex) {
			throw new AppTypeException(ex.getMessage());
		} catch (IOException ex) {
			throw new AppTypeException(ex.getMessage());
		} catch (SAXException ex) {
			throw new AppTypeException(ex.getMessage());
		}
	}
	
	/**
	 * An unknown id throws rather than returning null.
	 */
	public AppType getAppType(String type) throws AppTypeException { 
		if (mAppTypeMap.containsKey(type)) {
			return mAppTypeMap.get(type);
		} else {
			throw new AppTypeException("Unknown app type: " + type);
		}
	}
	
	private void getAppTypes() {
		// Only the direct children of the first appTypes element in the document are considered.
		NodeList appPermissions = mDocument.getElementsByTagName("appTypes").item(0).getChildNodes();
		
        for (int i = 0; i < appPermissions.getLength(); i++) {
            // skip text nodes and look only at elements
        	if (appPermissions.item(i).getNodeType() == Node.ELEMENT_NODE) {
        		Element permission = (Element)appPermissions.item(i);
        		String id = permission.getAttribute("id");
        		String value = permission.getAttribute("value");
        		String name = permission.getAttribute("name");
        		// Example: an entry with id x, value 3 and name Y is stored under key x as
        		// AppType(3, x, Y); a later entry with the same id replaces it.
        		mAppTypeMap.put(id, new AppType(Integer.valueOf(value), id, name));
        	}
        }
	}
	
	private void parse(InputStream projectInfoXml) throws ParserConfigurationException, SAXException, IOException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Do not resolve external DTDs or entities
		factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
        DocumentBuilder builder = factory.newDocumentBuilder();
        mDocument = builder.parse(projectInfoXml);
        getAppTypes();
	}
}
