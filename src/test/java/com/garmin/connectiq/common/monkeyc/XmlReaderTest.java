package com.garmin.connectiq.common.monkeyc;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** The language server finds a personality by the position XmlReader records in a resource file. */
public class XmlReaderTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A file larger than the parser's buffer keeps the positions of its last elements. */
    @Test
    public void positionsHoldPastTheParsersBuffer() throws Exception {
        StringBuilder xml = new StringBuilder("<layouts>\n");
        for (int i = 0; i < 400; i++) {
            xml.append("    <label id=\"L" + i + "\" personality=\"style" + i + "\"/>\n");
        }
        File file = tmp.newFile("layouts.xml");
        Files.write(file.toPath(), xml.append("</layouts>\n").toString().getBytes(StandardCharsets.UTF_8));
        Document doc = XmlReader.readXML(new FileInputStream(file), Map.of("label", "personality"), file.getPath());
        Element last = (Element) doc.getElementsByTagName("label").item(399);
        assertEquals("style399, 400:34-42", String.valueOf(XmlReader.getXmlValues(last.getAttributeNode("personality")).get("style399")));
    }
}
