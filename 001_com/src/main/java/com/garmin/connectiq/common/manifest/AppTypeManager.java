/*
 * Parses a project-info XML stream once into a map of app types keyed by each element's id
 * attribute, and hands out single lookups or a copy of all entries. The constructor runs parse,
 * which builds a DOM with external entities and XInclude turned off and then walks the first
 * appTypes element. One instance is cached statically until retireInstance clears it, and any
 * parse failure reaches callers as AppTypeException.
 */
package com.garmin.connectiq.common.manifest;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Singleton which parses a project info XML file and provides a readable collection of app type IDs and associated metadata.
 */
public class AppTypeManager
{

	private static AppTypeManager mInstance;
	private HashMap<String, AppType> mAppTypeMap;
	private Document mDoc;

	/**
	 * The stream is read only when no instance is cached; later calls ignore their argument and
	 * return the existing manager, even if they pass a different file.
	 */
	public static AppTypeManager instance(InputStream projectInfoXml) throws AppTypeException
	{
		if (mInstance == null)
			mInstance = new AppTypeManager(projectInfoXml);
		return mInstance;
	}

	public static void retireInstance()
	{
		mInstance = null;
	}

	/**
	 * A non-numeric value attribute makes Integer.valueOf throw NumberFormatException, which is
	 * wrapped like the parser and I/O errors.
	 */
	private AppTypeManager(InputStream projectInfoXml) throws AppTypeException
	{
		mAppTypeMap = new HashMap<String, AppType>();

		try {
			parse(projectInfoXml);
		} catch (ParserConfigurationException ex) {
			throw new AppTypeException(ex.getMessage());
		} catch (IOException ex) {
			throw new AppTypeException(ex.getMessage());
		} catch (SAXException ex) {
			throw new AppTypeException(ex.getMessage());
		} catch (NumberFormatException ex) {
			throw new AppTypeException(ex.getMessage());
		}
	}

	public AppType getAppType(String type) throws AppTypeException
	{
		if (mAppTypeMap.containsKey(type))
			return mAppTypeMap.get(type);
		else
			throw new AppTypeException("Unknown app type: " + type);
	}

	public List<AppType> getAppTypes()
	{
		// The list is a fresh copy, so callers can change it freely; its order follows HashMap
		// iteration and is not defined.
		return new ArrayList<AppType>(mAppTypeMap.values());
	}

	private void parseAppTypes() {
		// Only the children of the first appTypes element are read; text and comment nodes between
		// elements are dropped by the node-type check.
		NodeList appPermissions = mDoc.getElementsByTagName("appTypes").item(0).getChildNodes();
		for (int i = 0; i < appPermissions.getLength(); i++) {

			if (appPermissions.item(i).getNodeType() == Node.ELEMENT_NODE) {
				Element e = (Element) appPermissions.item(i);

				String id = e.getAttribute("id");
				String value = e.getAttribute("value");
				String name = e.getAttribute("name");
				String description = e.getAttribute("description");

				// A duplicate id replaces the earlier entry; a missing value attribute reads as an
				// empty string and fails Integer.valueOf.
				mAppTypeMap.put(id, new AppType(Integer.valueOf(value), id, name, description));
			}
		}
	}

	private void parse(InputStream projectInfoXml) throws ParserConfigurationException, SAXException,
			IOException {
		final DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Do not resolve external entities
		dbf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		dbf.setXIncludeAware(false);
		dbf.setExpandEntityReferences(false);
		final DocumentBuilder db = dbf.newDocumentBuilder();
		// mDoc must be set before parseAppTypes runs, because that method reads it.
		mDoc = db.parse(projectInfoXml);
		parseAppTypes();
	}
}
