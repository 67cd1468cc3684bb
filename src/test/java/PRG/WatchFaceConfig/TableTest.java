package PRG.WatchFaceConfig;

import static org.junit.Assert.assertEquals;

import com.google.protobuf.DynamicMessage;
import com.google.protobuf.TextFormat;

import org.junit.Test;

public class TableTest {

	/**
	 * The checked-in Styles and Table read and write through the descriptor that protoc builds from
	 * MBWatchFaceConfig.proto: field names, numbers and types must agree with theirs.
	 */
	@Test
	public void checkedInClassesAgreeWithTheDescriptor() throws Exception {
		Table.Builder b = Table.newBuilder();
		b.getStylesBuilder().setDefaultStyleIdx(1)
				.addStyles(Style.newBuilder().setId(3).setLabelStrRezId(7))
				.addStyles(Style.newBuilder().setId(4));
		b.addDataFields(Data.newBuilder().setId(1).addTypes(2).addTypes(5).setDefaultTypeIdx(1));
		b.getAccentColorsBuilder().addCustomColors(Color.newBuilder().setRgbValue(0xFF0000));
		b.getDataColorsBuilder();
		Table table = b.build();
		byte[] bytes = table.toByteArray();

		assertEquals(table, Table.parseFrom(bytes));
		assertEquals(table, TextFormat.parse(table.toString(), Table.class));
		assertEquals(table.toByteString(), DynamicMessage.parseFrom(Table.getDescriptor(), bytes).toByteString());
	}
}
