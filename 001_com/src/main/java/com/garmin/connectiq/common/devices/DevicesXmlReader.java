package com.garmin.connectiq.common.devices;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Reads a devices.xml file: a devices element holding one device element per device, written
 * with the keys of compiler.json. Attributes are values; a child element is an object of its
 * attributes and children, or its text when it has neither; a child whose name ends in 's' and
 * whose children all share one name is a list. For example:
 *
 * <pre>
 * &lt;devices&gt;
 *   &lt;device deviceId="d1" displayName="D1" deviceFamily="round-240x240" worldWidePartNumber="006-B0001-00" bitsPerPixel="16"&gt;
 *     &lt;resolution width="240" height="240"/&gt;
 *     &lt;partNumbers&gt;&lt;partNumber number="006-B0001-00" connectIQVersion="3.1.0"&gt;
 *       &lt;languages&gt;&lt;language code="eng"/&gt;&lt;/languages&gt;
 *     &lt;/partNumber&gt;&lt;/partNumbers&gt;
 *     &lt;appTypes&gt;&lt;appType type="watchApp" memoryLimit="131072"/&gt;&lt;/appTypes&gt;
 *   &lt;/device&gt;
 * &lt;/devices&gt;
 * </pre>
 */
public class DevicesXmlReader extends DevicesReader
{
    private static final String TAG_DEVICE = "device";

    @Override
    public void read(InputStream devicesXml) throws DeviceException, IOException, ParserConfigurationException, SAXException
    {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // Do not resolve external entities
        dbf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        dbf.setExpandEntityReferences(false);
        Document doc = dbf.newDocumentBuilder().parse(devicesXml);

        // Each device goes through the compiler.json reader, so both files give the same devices.
        ObjectMapper mapper = new ObjectMapper();
        DevicesJsonReader jsonReader = new DevicesJsonReader();
        NodeList devices = doc.getElementsByTagName(TAG_DEVICE);
        for (int i = 0; i < devices.getLength(); i++)
        {
            JsonNode device = toJson(mapper, (Element) devices.item(i));
            jsonReader.readSingleDevice(new ByteArrayInputStream(mapper.writeValueAsBytes(device)));
        }

        mDeviceMap.putAll(jsonReader.getDeviceMap());
        mFamilyIdToDeviceFamilyMap.putAll(jsonReader.getFamilyIdToDeviceFamilyMap());
        mAllSupportedLanguages.addAll(jsonReader.getAllSupportedLanguages());
    }

    private static JsonNode toJson(ObjectMapper mapper, Element element)
    {
        List<Element> children = new ArrayList<>();
        NodeList nodes = element.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++)
        {
            if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE)
            {
                children.add((Element) nodes.item(i));
            }
        }
        NamedNodeMap attributes = element.getAttributes();

        if (children.isEmpty() && attributes.getLength() == 0)
        {
            return mapper.getNodeFactory().textNode(element.getTextContent().trim());
        }

        if (attributes.getLength() == 0 && element.getTagName().endsWith("s") && !children.isEmpty()
                && children.stream().allMatch(c -> c.getTagName().equals(children.get(0).getTagName())))
        {
            ArrayNode array = mapper.createArrayNode();
            for (Element child : children)
            {
                array.add(toJson(mapper, child));
            }
            return array;
        }

        ObjectNode object = mapper.createObjectNode();
        for (int i = 0; i < attributes.getLength(); i++)
        {
            object.put(attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
        }
        for (Element child : children)
        {
            object.set(child.getTagName(), toJson(mapper, child));
        }
        return object;
    }
}
