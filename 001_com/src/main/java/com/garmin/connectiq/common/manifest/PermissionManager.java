package com.garmin.connectiq.common.manifest;

import com.garmin.connectiq.common.apps.AppTypeManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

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
 * Singleton which parses a project info XML file and provides the permissions an app may request.
 * The permissions element lists each permission (id, module symbol, name); each appType element of
 * appTypes lists the permissions that app type may use, an entry naming with dependsOn the
 * permission it needs alongside it.
 */
public class PermissionManager
{
	/**
	 * A permission allowed for an app type, and the permission it depends on (or null).
	 */
	public static class PermissionEntry
	{
		private final Permission mPermission;
		private final Permission mDependsOnPermission;

		public PermissionEntry(Permission permission, Permission dependsOnPermission)
		{
			mPermission = permission;
			mDependsOnPermission = dependsOnPermission;
		}

		public Permission getPermission()
		{
			return mPermission;
		}

		public Permission getDependsOnPermission()
		{
			return mDependsOnPermission;
		}
	}

	private static PermissionManager mInstance;
	private final Map<String, Permission> mPermissionMap;
	private final Map<String, List<PermissionEntry>> mAppTypePermissions;

	/**
	 * Only the first call's stream is parsed; later calls return the cached instance and ignore
	 * their argument until retireInstance clears it.
	 */
	public static PermissionManager instance(InputStream projectInfoXml) throws PermissionException
	{
		if (mInstance == null)
			mInstance = new PermissionManager(projectInfoXml);
		return mInstance;
	}

	/**
	 * The next instance() call will parse its stream afresh.
	 */
	public static void retireInstance()
	{
		mInstance = null;
	}

	private PermissionManager(InputStream projectInfoXml) throws PermissionException
	{
		mPermissionMap = new LinkedHashMap<String, Permission>();
		mAppTypePermissions = new HashMap<String, List<PermissionEntry>>();

		try {
			parse(projectInfoXml);
		} catch (ParserConfigurationException | IOException | SAXException ex) {
			throw new PermissionException(ex.getMessage());
		}
	}

	/**
	 * Returns the permission with the given manifest value, or null when there is none.
	 */
	public Permission isValidPermission(String manifestValue)
	{
		return mPermissionMap.get(manifestValue);
	}

	public Permission getPermissionByManifestValue(String manifestValue)
	{
		return mPermissionMap.get(manifestValue);
	}

	public List<Permission> getAllPermissions()
	{
		return new ArrayList<Permission>(mPermissionMap.values());
	}

	/**
	 * An app type that projectInfo.xml does not list gets an empty list.
	 */
	public List<PermissionEntry> getPermissionEntriesForAppType(AppTypeManager.AppType appType)
	{
		List<PermissionEntry> entries = mAppTypePermissions.get(appType.getXmlAppType());
		return entries != null ? new ArrayList<PermissionEntry>(entries) : new ArrayList<PermissionEntry>();
	}

	private void parse(InputStream projectInfoXml) throws ParserConfigurationException, SAXException, IOException
	{
		final DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Do not resolve external entities
		dbf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		dbf.setXIncludeAware(false);
		dbf.setExpandEntityReferences(false);
		final DocumentBuilder db = dbf.newDocumentBuilder();
		Document doc = db.parse(projectInfoXml);

		Node permissions = doc.getElementsByTagName("permissions").item(0);
		if (permissions != null) {
			for (Element e : childElements(permissions)) {
				String id = e.getAttribute("id");
				mPermissionMap.put(id, new Permission(id, e.getAttribute("module"), e.getAttribute("name")));
			}
		}

		Node appTypes = doc.getElementsByTagName("appTypes").item(0);
		if (appTypes != null) {
			for (Element appType : childElements(appTypes)) {
				List<PermissionEntry> entries = new ArrayList<PermissionEntry>();
				for (Element e : childElements(appType)) {
					Permission permission = mPermissionMap.get(e.getAttribute("id"));
					if (permission == null) {
						throw new SAXException("Unknown permission for app type '" + appType.getAttribute("id") + "': " + e.getAttribute("id"));
					}
					entries.add(new PermissionEntry(permission, mPermissionMap.get(e.getAttribute("dependsOn"))));
				}
				mAppTypePermissions.put(appType.getAttribute("id"), entries);
			}
		}
	}

	private static List<Element> childElements(Node parent)
	{
		List<Element> elements = new ArrayList<Element>();
		NodeList children = parent.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			if (children.item(i).getNodeType() == Node.ELEMENT_NODE) {
				elements.add((Element) children.item(i));
			}
		}
		return elements;
	}
}
