/*
 * Turns the attributes of a complication resource into a Complication object, and separately
 * serializes finished complications into a JSON document. processComplication maps the unit text
 * to a namespace id when it matches UNIT_REGEXS and parses a numeric value with processNumber. It
 * then uses getValueType to pick one numeric type shared by the value and the range, and
 * processRange to convert and order-check the range. Problems are reported through context.error
 * rather than thrown. convertComplicationsToJson is static and works on a list of Complication
 * objects: it emits one entry for each complication that has face-it text, collects every string
 * key those entries use, and appends a string table built from them under "strings".
 */
package com.garmin.monkeybrains.resourcecompiler.complications;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.garmin.monkeybrains.asm.Complication;
import com.garmin.monkeybrains.asm.values.Value.Type;
import com.garmin.monkeybrains.compiler2.Utils;
import com.garmin.monkeybrains.compiler2.errors.Error;
import com.garmin.monkeybrains.compiler2.errors.Warning;
import com.garmin.monkeybrains.compiler2.ir.namespace.NamespaceId;
import com.garmin.monkeybrains.resourcecompiler.ResourceCompilerContext;
import com.garmin.monkeybrains.resourcecompiler.StringReference;
import com.garmin.monkeybrains.resourcecompiler.settings.SettingException;
import com.garmin.monkeybrains.resourcecompiler.strings.StringResource;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ComplicationProcessor {

	public static final String ATTR_ICON = "icon";
	public static final String ATTR_ACCESS = "access";
	public static final String ATTR_SHORT_LABEL = "shortLabel";
	public static final String ATTR_LONG_LABEL = "longLabel";
	public static final String ATTR_GLANCE_PREVIEW = "glancePreview";
	public static final String ATTR_UNITS = "units";
	public static final String ATTR_VALUE = "value";
	public static final String ATTR_DEFAULT_TEXT = "defaultText";

	public static final String TAG_COMPLICATIONS = "complications";
	public static final String TAG_COMPLICATION = "complication";
	public static final String TAG_RANGE = "range";
	public static final String TAG_FACEIT = "faceIt";

	/**
	 * Access levels for a complication, each carrying a numeric code from 1 to 3.
	 */
	public enum Access {
		PRIVATE(1),
		PROTECTED(2),
		PUBLIC(3);
		
		private int value;
		
		Access(int value) {
			this.value = value;
		}
		
		public int getValue() {
			return value;
		}
		
		/**
		 * Matches case-insensitively against the constant names, so "public" gives PUBLIC. An
		 * unknown name, or null input (which throws inside toUpperCase), yields null instead of an
		 * exception.
		 */
		public static Access getAccess(String access) {
			try {
				return Access.valueOf(access.toUpperCase());
			} catch (Exception ex) {
				return null;
			}
		}
	}

	/**
	 * processComplication uses only the first pattern: an optional "$." prefix, then
	 * Toybox.Complications.UNIT_ followed by word characters.
	 */
	public static final String[] UNIT_REGEXS = new String[] {
			"(\\$\\.)?Toybox\\.Complications\\.UNIT_\\w+"
	};

	public static final String[] UNIT_FORMATS = new String[] {
		"Toybox.Complications.UNITS_<unit id>",
		"a string resource reference"
	};

	/**
	 * In order: a signed integer with an optional l, f or d suffix, a decimal with digits on both
	 * sides of the point, and a decimal that starts at the point. These are the shapes
	 * processNumber tells apart by suffix and point.
	 */
	public static final String[] VALUE_REGEXS = new String[] {
            "(\\+|-)?\\d+(l|f|d)?",
            "(\\+|-)?\\d+(\\.)\\d+(f|d)?",
            "(\\+|-)?(\\.)\\d+(f|d)?"
	};

	public static final String[] VALUE_FORMATS = new String[] {
			"a number",
			"a float",
			"a long",
			"a double",
			"a string resource reference"
	};

	public static final int MAX_COMPLICATIONS = 4;
	public static final int THUMBNAIL_SIZE = 24;

	private static final String JSON_COMPLICATIONS = "complications";
	private static final String JSON_CIQ_ID = "ciqId";
	private static final String JSON_ID = "id";
	private static final String JSON_DEVICE_PART_NUMBER = "devicePartNumber";
	private static final String JSON_ICON = "icon";
	private static final String JSON_TITLE = "title";
	private static final String JSON_DEFAULT_LAYOUT_ID = "defaultLayoutId";
	private static final String JSON_LAYOUTS = "layouts";
	private static final String JSON_ICON_CONTENT = "iconContent";
	private static final String JSON_ICON_POSITION = "iconPosition";
	private static final String JSON_TEXT_DEFAULT = "textDefault";
	private static final String JSON_TEXT_POSITION = "textPosition";
	private static final String JSON_STRINGS = "strings";
	private static final String JSON_POSITION_RIGHT = "right";
	private static final String JSON_POSITION_LEFT = "left";

	/**
	 * Picks the type from the text. A trailing d gives a Double, a trailing l gives a Long parsed
	 * in base 10, a point or trailing f gives a Float, and anything else gives an Integer. For
	 * example "1.5d" gives 1.5 as a double, "12l" gives 12L, "1.5" gives 1.5f and "7" gives 7. The
	 * d test runs first, so "1.5d" becomes a double rather than a float.
	 */
	public static Number processNumber(String number) throws Utils.IntegerOverflowException, NumberFormatException {
		if (number.endsWith("d")) {
			return Double.parseDouble(number.substring(0, number.length() - 1));
		} else if (number.endsWith("l")) {
			number = number.substring(0, number.length() - 1);
			return Utils.parseLongValue(number, 10);
		} else if (number.contains(".") || number.endsWith("f")) {
			return Float.parseFloat(number);
		} else {
			return Utils.parseIntegerValue(number, 10);
		}
	}

	/**
	 * Returns null for an empty list; otherwise returns an object holding a complications array
	 * and a string table. Each entry carries the id with the part number, a PNG icon name, the
	 * long label as title, and a single layout 0 with an SVG icon on the left and the default text
	 * on the right.
	 */
	public static ObjectNode convertComplicationsToJson(String partNumber, List<Error> errors,
														List<Warning> warnings, List<Complication> complications,
														Map<String, Map<String, String>> strings) {
		if(complications.isEmpty()) {
			return null;
		}

		ObjectMapper objectMapper = new ObjectMapper();
		ObjectNode json = objectMapper.createObjectNode();
		ArrayNode complicationsJson = objectMapper.createArrayNode();
		List<StringReference> stringIds = new ArrayList<>();
		// Strings used to resolve the face-it text; if the key is absent this is null, and
		// processString receives it as is.
		Map<String, String> defaultStrings = strings.get("valyrian");

		for(Complication complication : complications) {
			String faceItText = complication.getFaceItText();
			// Complications without face-it text produce no entry, so none of their strings enter
			// the table.
			if(faceItText != null) {
				ObjectNode compJson = objectMapper.createObjectNode();
				String iconName = complication.getIconName();

				ObjectNode jsonId = objectMapper.createObjectNode();
				jsonId.put(JSON_ID, complication.getId());
				jsonId.put(JSON_DEVICE_PART_NUMBER, partNumber);
				compJson.set(JSON_CIQ_ID, jsonId);

				compJson.put(JSON_ICON, iconName + ".png");

				// Module prefixes are stripped so the title holds the same plain key that is
				// recorded for the string table.
				String longLabelKey = StringResource.stripModules(complication.getLongLabel());
				stringIds.add(new StringReference(longLabelKey));
				compJson.put(JSON_TITLE, longLabelKey);

				compJson.put(JSON_DEFAULT_LAYOUT_ID, 0);
				ArrayNode jsonLayoutArray = objectMapper.createArrayNode();
				ObjectNode jsonLayout = objectMapper.createObjectNode();
				jsonLayout.put(JSON_ID, 0);
				jsonLayout.put(JSON_ICON_CONTENT, iconName + ".svg");
				jsonLayout.put(JSON_ICON_POSITION, JSON_POSITION_LEFT);

				// If processString fails, the error is recorded and continue drops this
				// complication's entry, even though its long label was already added to stringIds.
				try {
					String faceItKey = com.garmin.monkeybrains.resourcecompiler.Utils.processString(errors, warnings,
							ComplicationProcessor.ATTR_DEFAULT_TEXT, faceItText, defaultStrings, false);
					stringIds.add(new StringReference(faceItKey));
					jsonLayout.put(JSON_TEXT_DEFAULT, faceItKey);
				} catch(SettingException ex) {
					errors.add(new Error(ex.getMessage()));
					continue;
				}
				jsonLayout.put(JSON_TEXT_POSITION, JSON_POSITION_RIGHT);

				jsonLayoutArray.add(jsonLayout);
				compJson.set(JSON_LAYOUTS, jsonLayoutArray);
				complicationsJson.add(compJson);
			}
		}

		json.set(JSON_COMPLICATIONS, complicationsJson);
		// Built last, after every entry has added its keys to stringIds.
		ObjectNode stringTable = com.garmin.monkeybrains.resourcecompiler.Utils.buildStringTable(stringIds, strings, warnings);
		json.set(JSON_STRINGS, stringTable);

		return json;
	}

	/**
	 * Bad numbers never throw from here: parse failures go to context.error, and the value then
	 * counts as absent.
	 */
	public Complication processComplication(ResourceCompilerContext context, int id, Access access, String icon,
			String shortLabel, String longLabel, boolean glancePreview, String units, String value, List<Number> range,
			String faceItText) {
		NamespaceId unitId = null;
		// units must be non-null. Text that does not match, such as a string resource reference,
		// leaves unitId null and is passed on unchanged.
		if(units.matches(UNIT_REGEXS[0])) {
			// Keeps only the text after the last point, so "$.Toybox.Complications.UNIT_X" gives
			// "UNIT_X".
			String unitType = units.substring(units.lastIndexOf(".") + 1);
			unitId = NamespaceId.get(NamespaceId.COMPLICATIONS, unitType);
		}

		Number valueNum = null;
		Type valueType = Type.NULL;

		// A reference starting with "@" keeps its text; no number parsing or range processing
		// happens for it.
		if(value.startsWith("@")) {
			// String resourceId, not a number
			valueType = Type.STRING;
		} else {
			if(!value.isEmpty()) {
				try {
					valueNum = processNumber(value);
				} catch(Utils.IntegerOverflowException ex) {
					String message = String.format("Invalid attribute '%s' in complication with id '%s': %s",
						ATTR_VALUE, id, ex.getMessage());
					context.error(message);
				} catch(NumberFormatException ex) {
					String message = String.format("Invalid value '%s' found for attribute '%s' " +
						"in complication with id '%s'.", value, ATTR_VALUE, id);
					context.error(message);
				}
				// The text is cleared whether or not parsing worked, so only valueNum carries a
				// parsed value.
				value = "";
			}

			// Yields Type.NULL when there is no parsed value and the range is empty.
			valueType = getValueType(range, valueNum);

			if(!range.isEmpty()) {
				// processRange appends the converted value last, so removing the final element
				// gives back the value in the shared type. Example: range [1, 2.5f] with value 3
				// gives FLOAT and the list [1.0f, 2.5f, 3.0f]; the value becomes 3.0f and the
				// range [1.0f, 2.5f].
				range = processRange(context, valueType, range, valueNum, id);
				if(valueNum != null) {
					valueNum = range.remove(range.size() - 1);
				}
			}
		}

		return new Complication(id, access, icon, shortLabel, longLabel, glancePreview, units, unitId, valueType,
				value, valueNum, range, faceItText, context.getFileInfo());
	}

	/**
	 * Widens to a single type. Any Double gives DOUBLE, Long together with Float gives DOUBLE,
	 * Long alone gives LONG, Float alone gives FLOAT, and anything else gives INT; empty input
	 * gives NULL. The copy keeps the value out of the caller's range list.
	 */
	private Type getValueType(List<Number> range, Number value) {
		boolean hasLong = false;
		boolean hasFloat = false;
		boolean hasDouble = false;

		Type type;

		List<Number> rangeValues = new ArrayList<>(range);

		if(value != null) {
			rangeValues.add(value);
		}

		if(rangeValues.isEmpty()) {
			return Type.NULL;
		}

		for(Number num : rangeValues) {
			// Integers set no flag and so fall through to INT.
			if(num instanceof Long) {
				hasLong = true;
			} else if(num instanceof Float) {
				hasFloat = true;
			} else if(num instanceof Double) {
				hasDouble = true;
			}
		}

		type = Type.INT;
		if(hasDouble) {
			type = Type.DOUBLE;
		} else if(hasLong) {
			if(hasFloat) {
				// a mix of long and float values is widened to double
				type = Type.DOUBLE;
			} else {
				type = Type.LONG;
			}
		} else if(hasFloat) {
			type = Type.FLOAT;
		}

		return type;
	}

	/**
	 * Converts each range entry to the given type and reports an error for every pair where an
	 * entry is smaller than the one before; conversion goes on regardless, and equal neighbours
	 * pass. The value, if present, is appended after the check, so it is never compared with the
	 * range.
	 */
	private List<Number> processRange(ResourceCompilerContext context, Type type, List<Number> range, Number value, int id) {
		String errorMsg = "Invalid range values in complication with id '%s'. Range values must be in increasing " +
							"order.";
		if(type == Type.LONG) {
			List<Number> longValues = new ArrayList<>();
			Long previous = null;
			for (Number x : range) {
				Long current = x.longValue();
				if (previous != null && current < previous) {
					context.error(String.format(errorMsg, id));
				}

				longValues.add(current);
				previous = current;
			}

			if(value != null) {
				longValues.add(value.longValue());
			}

			return longValues;
		} else if(type == Type.DOUBLE) {
			List<Number> doubleValues = new ArrayList<>();
			Double previous = null;
			for (Number x : range) {
				Double current = x.doubleValue();
				if (previous != null && current < previous) {
					context.error(String.format(errorMsg, id));
				}

				doubleValues.add(current);
				previous = current;
			}

			if(value != null) {
				doubleValues.add(value.doubleValue());
			}

			return doubleValues;
		} else if(type == Type.FLOAT) {
			List<Number> floatValues = new ArrayList<>();
			Float previous = null;
			for (Number x : range) {
				Float current = x.floatValue();
				if (previous != null && current < previous) {
					context.error(String.format(errorMsg, id));
				}

				floatValues.add(current);
				previous = current;
			}

			if(value != null) {
				floatValues.add(value.floatValue());
			}

			return floatValues;
		}
		else {
			// The INT case reuses the caller's list and casts each entry to Integer, which holds
			// only because getValueType saw no Long, Float or Double. The value is appended to
			// that same list.
			Integer previous = null;
			for (Number x : range) {
				Integer current = (Integer)x;
				if (previous != null && current < previous) {
					context.error(String.format(errorMsg, id));
				}

				previous = current;
			}

			if(value != null) {
				range.add(value);
			}

			return range;
		}
	}

}
