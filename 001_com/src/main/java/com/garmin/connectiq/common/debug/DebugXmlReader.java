/*
 * Parses a debug XML file into a DebugXml by reading the manifest element and six tables, each
 * from the first direct child of the root that carries its tag, in a fixed order. A missing table
 * element gives no entries because child returns null and children of null is an empty list; only
 * the data entry offset table is created conditionally, so it alone can come back null. Integer
 * attributes go through intAttribute, which supplies a default when the attribute is absent, and
 * an empty pc entry file name or function parent becomes null. The File overload opens the file
 * and delegates to the stream overload.
 */
package com.garmin.connectiq.common.debug;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Reads a debug XML file (a program's .prg.debug.xml or the SDK's api.debug.xml), as the
 * compiler's DebugInfo writes it, into a DebugXml. Tables the file lacks are read as empty, except
 * the data entry offset table, which is then null.
 */
public class DebugXmlReader {
	private static final String TAG_MANIFEST = "manifest";
	private static final String ATTR_FILENAME = "filename";

	public DebugXml readDebugXml(final File debugXmlFile)
			throws ParserConfigurationException, SAXException, IOException, DataEntryOffsetTableEntry.InvalidTypeException {
		// Try-with-resources closes the file stream whether parsing succeeds or throws.
		try (InputStream stream = new FileInputStream(debugXmlFile)) {
			return readDebugXml(stream);
		}
	}

	public DebugXml readDebugXml(final InputStream debugXmlStream)
			throws ParserConfigurationException, SAXException, IOException, DataEntryOffsetTableEntry.InvalidTypeException {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Do not resolve external entities
		dbf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		dbf.setExpandEntityReferences(false);
		Document doc = dbf.newDocumentBuilder().parse(debugXmlStream);
		Element root = doc.getDocumentElement();

		File manifestFile = null;
		// Only a direct child of the root counts; a manifest element nested deeper is ignored, and
		// without one the manifest file stays null.
		Element manifest = child(root, TAG_MANIFEST);
		if (manifest != null) {
			manifestFile = new File(manifest.getAttribute(ATTR_FILENAME));
		}

		PcToLineNumberTable pcToLineNumberTable = new PcToLineNumberTable();
		for (Element e : children(child(root, PcToLineNumberTable.TAG_PC_TO_LINE_NUM), PcToLineNumberTableEntry.TAG_ENTRY)) {
			String filename = e.getAttribute(PcToLineNumberTableEntry.ATTR_FILENAME);
			// An empty or missing filename becomes null, so PcToLineNumberTable.put indexes the
			// entry by pc only; a missing line number, pc or id reads as 0.
			pcToLineNumberTable.put(new PcToLineNumberTableEntry(
					filename.isEmpty() ? null : filename,
					intAttribute(e, PcToLineNumberTableEntry.ATTR_LINE_NUM, 0),
					intAttribute(e, PcToLineNumberTableEntry.ATTR_PC, 0),
					e.getAttribute(PcToLineNumberTableEntry.ATTR_SYMBOL),
					e.getAttribute(PcToLineNumberTableEntry.ATTR_PARENT),
					intAttribute(e, PcToLineNumberTableEntry.ATTR_ID, 0)));
		}

		SymbolTable symbolTable = new SymbolTable();
		for (Element e : children(child(root, SymbolTable.TAG_SYMBOL_TABLE), PcToLineNumberTableEntry.TAG_ENTRY)) {
			SymbolTableEntry entry = new SymbolTableEntry(
					intAttribute(e, SymbolTableEntry.ATTR_ID, 0),
					e.getAttribute(SymbolTableEntry.ATTR_SYMBOL),
					Boolean.parseBoolean(e.getAttribute(SymbolTableEntry.ATTR_FIELD)),
					Boolean.parseBoolean(e.getAttribute(SymbolTableEntry.ATTR_METHOD)),
					Boolean.parseBoolean(e.getAttribute(SymbolTableEntry.ATTR_OBJECT)),
					Boolean.parseBoolean(e.getAttribute(SymbolTableEntry.ATTR_MODULE)));
			// Each entry is indexed twice, by id and by symbol name, so lookups work from either
			// key.
			symbolTable.getIdToSymbolTable().put(entry.getId(), entry);
			symbolTable.getSymbolNameToSymbolTable().put(entry.getSymbol(), entry);
		}

		LocalVariableTable localVariableTable = new LocalVariableTable();
		// A missing endPc defaults to -1, so a variable with a startPc of 0 or more matches no pc:
		// with startPc 10 and endPc -1, pc 10 fails the pc <= -1 test in pcInRange.
		for (Element e : children(child(root, LocalVariableTable.TAG_LOCAL_VARS), LocalVariableTableEntry.TAG_ENTRY)) {
			localVariableTable.add(new LocalVariableTableEntry(
					intAttribute(e, LocalVariableTableEntry.ATTR_START_PC, 0),
					intAttribute(e, LocalVariableTableEntry.ATTR_END_PC, -1),
					intAttribute(e, LocalVariableTableEntry.ATTR_STACK_ID, 0),
					e.getAttribute(LocalVariableTableEntry.ATTR_NAME),
					Boolean.parseBoolean(e.getAttribute(LocalVariableTableEntry.ATTR_ARG))));
		}

		// A function without startPc and endPc has no code range, so no pc falls in it.
		FunctionTable functionTable = new FunctionTable();
		for (Element e : children(child(root, FunctionTable.TAG_FUNCTIONS), FunctionTableEntry.TAG_FUNCTION_ENTRY)) {
			List<String> params = new ArrayList<String>();
			// Parameter names come from the id attribute of each direct param child, in document
			// order.
			for (Element param : children(e, FunctionTableEntry.TAG_PARAM)) {
				params.add(param.getAttribute(FunctionTableEntry.ATTR_ID));
			}
			String parent = e.getAttribute(FunctionTableEntry.ATTR_PARENT);
			functionTable.add(new FunctionTableEntry(
					e.getAttribute(FunctionTableEntry.ATTR_NAME),
					parent.isEmpty() ? null : parent,
					params,
					intAttribute(e, FunctionTableEntry.ATTR_START_PC, 0),
					intAttribute(e, FunctionTableEntry.ATTR_END_PC, -1)));
		}

		ApiScopesTable apiScopesTable = new ApiScopesTable();
		for (Element e : children(child(root, ApiScopesTable.TAG_API_SCOPES_TABLE), ApiScopesTableEntry.TAG_API_SCOPE_ENTRY_TAG)) {
			apiScopesTable.add(new ApiScopesTableEntry(
					e.getAttribute(ApiScopesTableEntry.ATTR_CLASS_ID),
					e.getAttribute(ApiScopesTableEntry.ATTR_LABEL),
					e.getAttribute(ApiScopesTableEntry.ATTR_MODULE_ID)));
		}

		DataEntryOffsetTable dataOffsetTable = null;
		// Unlike the other tables, this one is created only when its element is present, which
		// lets callers tell an absent table (null) from an empty one.
		Element dataEntries = child(root, DataEntryOffsetTable.TAG_DATA_ENTRY_OFFSET_MAPPINGS_TAG);
		if (dataEntries != null) {
			dataOffsetTable = new DataEntryOffsetTable();
			for (Element e : children(dataEntries, DataEntryOffsetTableEntry.TAG_DATA_ENTRY_TAG)) {
				dataOffsetTable.put(new DataEntryOffsetTableEntry(
						e.getAttribute(DataEntryOffsetTableEntry.ATTR_SYMBOL_ID),
						e.getAttribute(DataEntryOffsetTableEntry.ATTR_PARENT_ID),
						e.getAttribute(DataEntryOffsetTableEntry.ATTR_LABEL),
						intAttribute(e, DataEntryOffsetTableEntry.ATTR_OFFSET, 0),
						DataEntryOffsetTableEntry.Type.fromString(e.getAttribute(DataEntryOffsetTableEntry.ATTR_TYPE))));
			}
		}

		return new DebugXml(manifestFile, pcToLineNumberTable, symbolTable, localVariableTable, dataOffsetTable,
				functionTable, apiScopesTable);
	}

	/**
	 * getAttribute returns an empty string for an absent attribute, which is why emptiness picks
	 * the default; other non-integer text, such as "1.5", makes Integer.parseInt throw
	 * NumberFormatException.
	 */
	private static int intAttribute(final Element e, final String name, final int defaultValue) {
		String value = e.getAttribute(name);
		return value.isEmpty() ? defaultValue : Integer.parseInt(value);
	}

	/**
	 * Takes the first matching direct child only, or null, which children then turns into an empty
	 * list for the table loops.
	 */
	private static Element child(final Element parent, final String tag) {
		List<Element> found = children(parent, tag);
		return found.isEmpty() ? null : found.get(0);
	}

	/**
	 * The child elements with the given tag; none when the parent is null.
	 */
	private static List<Element> children(final Element parent, final String tag) {
		List<Element> found = new ArrayList<Element>();
		if (parent != null) {
			NodeList nodes = parent.getChildNodes();
			for (int i = 0; i < nodes.getLength(); i++) {
				Node node = nodes.item(i);
				// Text, comment and other non-element nodes are skipped, and the tag name must
				// match exactly, prefix included.
				if (node.getNodeType() == Node.ELEMENT_NODE && ((Element) node).getTagName().equals(tag)) {
					found.add((Element) node);
				}
			}
		}
		return found;
	}
}
