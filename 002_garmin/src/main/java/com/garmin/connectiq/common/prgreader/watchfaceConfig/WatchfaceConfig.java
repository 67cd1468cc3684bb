/*
 * Holds a watch-face configuration section of a PRG file, stored as a protobuf Table message.
 * parse decodes the raw bytes into styles, data field entries and two color groups, each with a
 * default index. resolve passes the context to each style and color, write prints the decoded
 * content as an indented text block, and writeBytes emits the raw bytes unchanged behind a header.
 * parse must run first, because it sets mBytes and fills the lists the other methods read.
 */
package com.garmin.connectiq.common.prgreader.watchfaceConfig;

import PRG.WatchFaceConfig.Colors;
import PRG.WatchFaceConfig.Data;
import PRG.WatchFaceConfig.Styles;
import PRG.WatchFaceConfig.Table;

import com.garmin.connectiq.common.prgreader.PrgContext;
import com.garmin.connectiq.common.prgreader.PrgReaderException;
import com.garmin.connectiq.common.prgreader.PrgSection;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Contains representation of a WatchFaceConfig section used by the PRG reader.
 */
public class WatchfaceConfig extends PrgSection
{
	private static final String LABEL_STYLES = "STYLES";
	private static final String LABEL_DATA = "DATA";
	private static final String LABEL_ACCENT_COLORS = "ACCENT COLORS";
	private static final String LABEL_DATA_COLORS = "DATA COLORS";
	private static final String FORMAT_SECTION_HEADER = "  %s";
	private static final String FORMAT_SECTION_FIELD = "    %s: %s";
	public static final String FORMAT_SUB_SECTION_HEADER = "    %s";
	public static final String FORMAT_SUB_SECTION_FIELD = "      %s: %s";
	public static final String LABEL_ALLOW_ANY = "Allow any";
	public static final String LABEL_DEFAULT_INDEX = "Default index";
	public static final String LABEL_ID = "Identifier";
	public static final String LABEL_LABEL = "Label";

	private final List<Style> mStyles = new ArrayList<Style>();
	private final List<ComplicationTypes> mData = new ArrayList<ComplicationTypes>();
	private final List<Color> mAccentColors = new ArrayList<Color>();
	private final List<Color> mDataColors = new ArrayList<Color>();
	/**
	 * Null when the message has no styles block; write then omits the default-index line.
	 */
	private Integer mDefaultStyle = null;
	private Integer mDefaultAccentColor = null;
	private Integer mDefaultDataColor = null;
	/**
	 * True only when the accent color block exists but lists no custom colors.
	 */
	private boolean mAllowAnyAccentColor = false;
	private boolean mAllowAnyDataColor = false;

	/**
	 * Constructs a new WatchfaceConfig.
	 */
	public WatchfaceConfig()
	{
		super();
	}

	// Inherited from PrgSection.
	@Override
	public void parse(ByteBuffer data, PrgContext prgContext)
			throws PrgReaderException
	{
		// Decodes the whole backing array of the buffer, regardless of its position and limit, and
		// keeps that array for writeBytes.
		mBytes = data.array();

		try
		{
			Table watchFaceConfig = Table.parseFrom(mBytes);

			// Each optional block is read only when present, so for an absent block the default
			// stays null and the allow-any flag stays false.
			if (watchFaceConfig.hasStyles()) {
				Styles styles = watchFaceConfig.getStyles();
				mDefaultStyle = styles.getDefaultStyleIdx();

				for (PRG.WatchFaceConfig.Style style : styles.getStylesList()) {
					mStyles.add(new Style(style));
				}
			}

			for (Data dataField : watchFaceConfig.getDataFieldsList()) {
				mData.add(new ComplicationTypes(dataField));
			}

			if (watchFaceConfig.hasAccentColors()) {
				Colors accentColors = watchFaceConfig.getAccentColors();
				mDefaultAccentColor = accentColors.getDefaultColorIdx();

				List<PRG.WatchFaceConfig.Color> colors = accentColors.getCustomColorsList();
				// An empty custom list means any color is allowed, so the allow-any flag and a
				// non-empty color list never occur together.
				if (colors.isEmpty()) {
					mAllowAnyAccentColor = true;
				} else {
					for (PRG.WatchFaceConfig.Color color : colors) {
						mAccentColors.add(new Color(color));
					}
				}
			}

			if (watchFaceConfig.hasDataColors()) {
				Colors dataColors = watchFaceConfig.getDataColors();
				mDefaultDataColor = dataColors.getDefaultColorIdx();

				List<PRG.WatchFaceConfig.Color> colors = dataColors.getCustomColorsList();
				if (colors.isEmpty()) {
					mAllowAnyDataColor = true;
				} else {
					for (PRG.WatchFaceConfig.Color color : colors) {
						mDataColors.add(new Color(color));
					}
				}
			}

		}
		catch (InvalidProtocolBufferException ex)
		{
			// Protobuf decode errors are rethrown as PrgReaderException, carrying only the
			// original message.
			throw new PrgReaderException(
					String.format("Could not read WATCHFACE_CONFIG section: %s",
							ex.getMessage()));
		}
	}

	// Inherited from PrgSection.
	@Override
	public void resolve(PrgContext prgContext) throws PrgReaderException
	{
		// Only styles and colors are resolved; data field entries are not passed the context.
		for (Style style : mStyles)
		{
			style.resolve(prgContext);
		}
		for (Color color : mAccentColors)
		{
			color.resolve(prgContext);
		}
		for (Color color : mDataColors)
		{
			color.resolve(prgContext);
		}
	}

	// Inherited from PrgSection.
	@Override
	public void write(PrintWriter pw)
	{
		// Each block gets a header indented two spaces, fields indented four spaces and an "  END"
		// line, and a final "END" closes the section. The styles and data blocks print even when
		// they are empty.
		pw.println("WATCHFACECONFIG");

		pw.println(String.format(FORMAT_SECTION_HEADER, LABEL_STYLES));
		if (mDefaultStyle != null)
		{
			pw.println(String.format(FORMAT_SECTION_FIELD,
					LABEL_DEFAULT_INDEX, mDefaultStyle.toString()));
		}
		for (Style style : mStyles)
		{
			style.write(pw);
		}
		pw.println(String.format(FORMAT_SECTION_HEADER, "END"));

		pw.println(String.format(FORMAT_SECTION_HEADER, LABEL_DATA));
		for (ComplicationTypes watchFaceConfigData : mData)
		{
			watchFaceConfigData.write(pw);
		}
		pw.println(String.format(FORMAT_SECTION_HEADER, "END"));

		pw.println(String.format(FORMAT_SECTION_HEADER, LABEL_ACCENT_COLORS));
		if (mDefaultAccentColor != null)
		{
			pw.println(String.format(FORMAT_SECTION_FIELD,
					LABEL_DEFAULT_INDEX, mDefaultAccentColor.toString()));
		}
		// Printed for every block, so an absent color block shows "false".
		pw.println(String.format(FORMAT_SECTION_FIELD,
				LABEL_ALLOW_ANY, Boolean.toString(mAllowAnyAccentColor)));
		for (Color color : mAccentColors)
		{
			color.write(pw);
		}
		pw.println(String.format(FORMAT_SECTION_HEADER, "END"));

		pw.println(String.format(FORMAT_SECTION_HEADER, LABEL_DATA_COLORS));
		if (mDefaultDataColor != null)
		{
			pw.println(String.format(FORMAT_SECTION_FIELD,
					LABEL_DEFAULT_INDEX, mDefaultDataColor.toString()));
		}
		pw.println(String.format(FORMAT_SECTION_FIELD,
				LABEL_ALLOW_ANY, Boolean.toString(mAllowAnyDataColor)));
		for (Color color : mDataColors)
		{
			color.write(pw);
		}
		pw.println(String.format(FORMAT_SECTION_HEADER, "END"));

		pw.println("END");
	}

	// Inherited from PrgSection.
	@Override
	public void writeBytes(DataOutputStream outputStream)
			throws PrgReaderException
	{
		// Writes nothing if parse never ran. Otherwise it writes an int section id, an int byte
		// count, and then the bytes themselves.
		if(null != mBytes)
		{
			try
			{
				// watch face config section id
				outputStream.writeInt(-87162625);
				outputStream.writeInt(mBytes.length);

				if(mBytes.length > 0)
				{
					outputStream.write(mBytes);
				}
			}
			catch (IOException ex)
			{
				String message = String.format(
						"Unable to write '%s' bytes: %s.",
						"WATCHFACECONFIG",
						ex.getMessage());

				throw new PrgReaderException(message);
			}
		}
	}
}
