package com.garmin.connectiq.common.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.garmin.monkeybrains.CallstackConverter;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * The debuggers find a breakpoint's pc by file and line, a pc's line and function, and the
 * locals alive at a pc, from the tables DebugXmlReader reads.
 */
public class DebugXmlReaderTest {

    private static final String XML = "<debugInfo>"
            + "<pcToLineNum>"
            + "<entry pc='268435470' symbol='onUpdate' parent='globals/MainView' id='3' filename='/p/App.mc' lineNum='30'/>"
            + "<entry pc='268435460' symbol='onUpdate' parent='globals/MainView' id='3' filename='/p/App.mc' lineNum='30'/>"
            + "<entry pc='268435480' symbol='onUpdate' parent='globals/MainView' id='3' filename='/p/App.mc' lineNum='32'/>"
            + "</pcToLineNum>"
            + "<symbolTable><entry id='7' symbol='onUpdate' method='true'/></symbolTable>"
            + "<localVars>"
            + "<entry startPc='268435460' endPc='268435490' stackId='2' name='counter'/>"
            + "<entry startPc='268435450' endPc='268435490' stackId='1' name='dc' arg='true'/>"
            + "<entry startPc='268435482' endPc='268435490' stackId='3' name='later'/>"
            + "</localVars>"
            + "<functions><functionEntry name='onUpdate' parent='MainView' startPc='268435450' endPc='268435499'>"
            + "<param id='dc'/><documentation><![CDATA[]]></documentation></functionEntry></functions>"
            + "</debugInfo>";

    @Test
    public void linesPcsAndLocalsAreLookedUpAsTheDebuggerAsks() throws Exception {
        DebugXml debugXml = new DebugXmlReader().readDebugXml(new ByteArrayInputStream(XML.getBytes(StandardCharsets.UTF_8)));
        PcToLineNumberTable lines = debugXml.getPcToLineNumberTable();

        // A breakpoint goes on the first pc of its line; a line without code has no entry.
        assertEquals(268435460, lines.get(new File("/p/App.mc"), 30).getPcValue());
        assertNull(lines.get(new File("/p/App.mc"), 31));

        // A pc inside a line's code belongs to the closest line start below it.
        assertEquals(32, lines.findLine(268435485).getLineNumber());
        assertNull(lines.findLine(268435459));
        assertEquals(3, lines.findLine(268435475).getFunctionId());

        assertEquals("onUpdate", debugXml.getFunctionTable().get(268435499).getName());
        assertNull(debugXml.getFunctionTable().get(268435500));

        // Locals alive at a pc, in stack slot order.
        assertEquals(2, debugXml.getLocalVariableTable().getValidEntries(268435470).size());
        assertEquals("dc", debugXml.getLocalVariableTable().getValidEntries(268435470).get(0).getName());
        assertEquals(3, debugXml.getLocalVariableTable().getValidEntries(268435485).size());
    }

    /** CallstackConverter gives a line only to a pc that a function of the debug info holds. */
    @Test
    public void callstackPcsOutsideTheAppsFunctionsGetNoLine() {
        List<PcToLineNumberTableEntry> entries = CallstackConverter.convert(
                new ByteArrayInputStream(XML.getBytes(StandardCharsets.UTF_8)), Arrays.asList("0x1000001D", "0x30000010", "0x1000002C"));
        assertEquals(32, entries.get(0).getLineNumber());
        assertNull(entries.get(1).getFilename());
        assertNull(entries.get(2).getFilename());
    }
}
