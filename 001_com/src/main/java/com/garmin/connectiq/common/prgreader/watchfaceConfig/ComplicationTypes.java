/*
 * Turns one watch face data field from the protobuf config into printable form: its id, default
 * type index and the complication types it accepts. Each stored type number is mapped by position
 * to the Type enum and printed as a Toybox.Complications name, and a number outside the enum is
 * printed as is. An empty type list means any type is allowed, and write then leaves out the Types
 * list.
 */
package com.garmin.connectiq.common.prgreader.watchfaceConfig;

import PRG.WatchFaceConfig.Data;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

public class ComplicationTypes {

    private static final String LABEL_COMPLICATION_TYPES = "COMPLICATION TYPES";
    private static final String LABEL_TYPES = "Types";

    private static final String FORMAT_TYPE_FIELD = "        %s";

    // Indexed by the complication type values stored in the watch face config data.
    private enum Type {
        /**
         * Lookup uses the ordinal, so these constants must keep this order and new ones can only
         * go at the end. Inserting one here would shift every later value; for example, 1 would
         * stop meaning BATTERY.
         */
        COMPLICATION_TYPE_INVALID,
        COMPLICATION_TYPE_BATTERY,
        COMPLICATION_TYPE_STEPS,
        COMPLICATION_TYPE_CALORIES,
        COMPLICATION_TYPE_FLOORS_CLIMBED,
        COMPLICATION_TYPE_INTENSITY_MINUTES,
        COMPLICATION_TYPE_DATE,
        COMPLICATION_TYPE_WEEKDAY_MONTHDAY,
        COMPLICATION_TYPE_CURRENT_WEATHER,
        COMPLICATION_TYPE_FORECAST_WEATHER_1DAY,
        COMPLICATION_TYPE_FORECAST_WEATHER_2DAY,
        COMPLICATION_TYPE_FORECAST_WEATHER_3DAY,
        COMPLICATION_TYPE_CALENDAR_EVENTS,
        COMPLICATION_TYPE_SUNRISE,
        COMPLICATION_TYPE_SUNSET,
        COMPLICATION_TYPE_ALTITUDE,
        COMPLICATION_TYPE_SEA_LEVEL_PRESSURE,
        COMPLICATION_TYPE_NOTIFICATION_COUNT,
        COMPLICATION_TYPE_HEART_RATE,
        COMPLICATION_TYPE_WEEKLY_RUN_DISTANCE,
        COMPLICATION_TYPE_WEEKLY_BIKE_DISTANCE,
        COMPLICATION_TYPE_RECOVERY_TIME,
        COMPLICATION_TYPE_STRESS,
        COMPLICATION_TYPE_BODY_BATTERY,
        COMPLICATION_TYPE_VO2MAX_RUN,
        COMPLICATION_TYPE_VO2MAX_BIKE,
        COMPLICATION_TYPE_TRAINING_STATUS,
        COMPLICATION_TYPE_RACE_PREDICTOR_5K,
        COMPLICATION_TYPE_RACE_PREDICTOR_10K,
        COMPLICATION_TYPE_RACE_PREDICTOR_HALF_MARATHON,
        COMPLICATION_TYPE_RACE_PREDICTOR_MARATHON,
        COMPLICATION_TYPE_RACE_PACE_PREDICTOR_5K,
        COMPLICATION_TYPE_RACE_PACE_PREDICTOR_10K,
        COMPLICATION_TYPE_RACE_PACE_PREDICTOR_HALF_MARATHON,
        COMPLICATION_TYPE_RACE_PACE_PREDICTOR_MARATHON,
        COMPLICATION_TYPE_PULSE_OX,
        COMPLICATION_TYPE_RESPIRATION_RATE,
        COMPLICATION_TYPE_SOLAR_INPUT,
        COMPLICATION_TYPE_CURRENT_TEMPERATURE,
        COMPLICATION_TYPE_HIGH_LOW_TEMPERATURE,
        COMPLICATION_TYPE_WHEELCHAIR_PUSHES,
        COMPLICATION_TYPE_LAST_GOLF_ROUND_SCORE,

        ;

    /**
     * Gives the fully qualified enum name, e.g. "Toybox.Complications.COMPLICATION_TYPE_STEPS" for
     * value 2.
     */
    public String getTvmComplicationsTypeEnum() {
            return "Toybox.Complications." + name();
        }
    }

    private final Integer mId;
    private final Integer mDefaultIndex;
    private final boolean mAllowAny;
    private final List<String> mTypes;

    public ComplicationTypes(Data data)
    {
        mId = data.getId();
        mDefaultIndex = data.getDefaultTypeIdx();

        List<Integer> typeValues = data.getTypesList();

        // Set from the raw list before mapping, so it depends only on whether the message listed
        // any types.
        mAllowAny = typeValues.isEmpty();

        mTypes = new ArrayList<>();

        for (Integer type : typeValues) {
            try {
                // Values past the last constant and negative values both throw here. For example,
                // [1, 99] becomes "Toybox.Complications.COMPLICATION_TYPE_BATTERY" and "99".
                Type t = Type.values()[type];
                mTypes.add(t.getTvmComplicationsTypeEnum());
            } catch (ArrayIndexOutOfBoundsException ex) {
                mTypes.add(String.valueOf(type));
            }
        }
    }

    public void write(PrintWriter pw)
    {
        pw.println(String.format(WatchfaceConfig.FORMAT_SUB_SECTION_HEADER, LABEL_COMPLICATION_TYPES));
        pw.println(String.format(WatchfaceConfig.FORMAT_SUB_SECTION_FIELD, WatchfaceConfig.LABEL_ID, Integer.toString(mId)));
        // %s formats the Integer and the boolean directly, giving e.g. "Default index: 0" and
        // "Allow any: true".
        pw.println(String.format(WatchfaceConfig.FORMAT_SUB_SECTION_FIELD, WatchfaceConfig.LABEL_DEFAULT_INDEX, mDefaultIndex));
        pw.println(String.format(WatchfaceConfig.FORMAT_SUB_SECTION_FIELD, WatchfaceConfig.LABEL_ALLOW_ANY, mAllowAny));
        // The Types header is printed with an empty value, and each type follows on its own line
        // at a deeper indent.
        if (!mAllowAny) {
            pw.println(String.format(WatchfaceConfig.FORMAT_SUB_SECTION_FIELD, LABEL_TYPES, ""));
            for (String type : mTypes) {
                pw.println(String.format(FORMAT_TYPE_FIELD, type));
            }
        }
        pw.println(String.format(WatchfaceConfig.FORMAT_SUB_SECTION_HEADER, "END"));
    }

}
