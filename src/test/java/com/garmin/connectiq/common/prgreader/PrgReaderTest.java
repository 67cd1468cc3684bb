package com.garmin.connectiq.common.prgreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import PRG.WatchFaceConfig.Color;
import PRG.WatchFaceConfig.Data;
import PRG.WatchFaceConfig.Style;
import PRG.WatchFaceConfig.Table;

import com.garmin.connectiq.common.debug.DebugXml;
import com.garmin.connectiq.common.debug.DebugXmlReader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

public class PrgReaderTest {

	/**
	 * A .prg holding a watch-face configuration (two styles, a data field, accent colours, no data
	 * colours) and a section the reader does not know is read, resolved against its debug xml and
	 * printed.
	 */
	@Test
	public void readsAndPrintsTheWatchFaceConfiguration() throws Exception {
		Table.Builder table = Table.newBuilder();
		table.getStylesBuilder().setDefaultStyleIdx(1)
				.addStyles(Style.newBuilder().setId(0).setLabelStrRezId(7))
				.addStyles(Style.newBuilder().setId(1));
		table.addDataFields(Data.newBuilder().setId(2).addTypes(2).addTypes(99).setDefaultTypeIdx(1));
		table.getAccentColorsBuilder().addCustomColors(Color.newBuilder().setRgbValue(0xFF0000));
		byte[] config = table.build().toByteArray();

		ByteArrayOutputStream prg = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(prg);
		out.writeInt(0x12345678);
		out.writeInt(2);
		out.writeShort(0);
		out.writeInt(0xFACE00FF);
		out.writeInt(config.length);
		out.write(config);

		DebugXml debugXml = new DebugXmlReader().readDebugXml(new ByteArrayInputStream(
				"<debugInfo><symbolTable><entry id=\"7\" symbol=\"Day\"/></symbolTable></debugInfo>".getBytes(StandardCharsets.UTF_8)));
		PrgReader reader = new PrgReader(new DataInputStream(new ByteArrayInputStream(prg.toByteArray())), debugXml);
		reader.parse(Arrays.asList(PrgReader.PrgSectionType.values()));
		reader.resolve();
		StringWriter text = new StringWriter();
		reader.write(new PrintWriter(text, true));

		assertEquals(10, reader.getSectionOffset(PrgReader.PrgSectionType.WATCHFACE_CONFIG));
		String printed = text.toString().replace("\r\n", "\n");
		assertTrue(printed, printed.startsWith("WATCHFACECONFIG\n  STYLES\n    Default index: 1\n"
				+ "    STYLE\n      Identifier: 0\n      Label: Day\n    END\n"
				+ "    STYLE\n      Identifier: 1\n      Label: null\n    END\n  END\n"));
		assertTrue(printed, printed.contains("      Types: \n        Toybox.Complications.COMPLICATION_TYPE_STEPS\n        99\n"));
		assertTrue(printed, printed.contains("  ACCENT COLORS\n    Default index: 0\n    Allow any: false\n    COLOR\n      RGB value: 16711680\n"));
		assertTrue(printed, printed.endsWith("  DATA COLORS\n    Default index: null\n    Allow any: false\n  END\nEND\n"));
	}
}
