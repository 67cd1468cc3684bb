package com.garmin.connectiq.common.apps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the AppType enum and the exception its lookups throw.
 */
public class AppTypeManager {
    /**
     * Enum specifying the possible appTypes, along with their associated identifiers used by the
     * SDK tools.
     */
    public enum AppType {
        /** App ID corresponding to an audio content provider application. */
        AUDIO_CONTENT_PROVIDER(5, "Audio Content Provider App", "audio-content-provider-app", "audioContentProvider"),
        /** App ID not in use */
        BACKGROUND(-1, "Background Services", "background", "background"),
        /** App ID corresponding to a datafield application. */
        DATAFIELD(2, "Data Field", "datafield", "datafield"),
        /** App ID not in use */
        GLANCE(-1, "Glance Support", "glance", "glance"),
        /** App ID corresponding to a watch application. */
        WATCH_APP(1, "Watch App", "watch-app", "watchApp"),
        /** App ID corresponding to a watchface application. */
        WATCH_FACE(0, "Watch Face", "watchface", "watchFace"),
        /** App ID corresponding to a widget application. */
        WIDGET(3, "Widget", "widget", "widget"),
        /** App ID not in use */
        BARREL(-1, "Monkey Barrel", "barrel", "barrel");

        /**
         * These maps are filled in the static block, not the constructor, because enum constants
         * are created before the enum's static fields are initialized.
         */
        private static final Map<String, AppType> xmlMap = new HashMap<>();
        private static final Map<String, AppType> jsonMap = new HashMap<>();
        private static final Map<Integer, AppType> idMap = new HashMap<>();
        private static final List<AppType> projectAppTypes = new ArrayList<>();

        static {
            for (AppType type : values()) {
                xmlMap.put(type.getXmlAppType(), type);
            }

            for (AppType type : values()) {
                jsonMap.put(type.getJsonAppType(), type);
            }

            // BACKGROUND, GLANCE and BARREL all use id -1, so the later put wins:
            // getAppTypeFromId(-1) returns BARREL, the last of them declared.
            for (AppType type : values()) {
                idMap.put(type.getAppTypeId(), type);
            }

            for(AppType type : values()) {
                // A negative id marks a type that cannot start a project; in declaration order
                // this gives AUDIO_CONTENT_PROVIDER, DATAFIELD, WATCH_APP, WATCH_FACE, WIDGET.
                if(type.getAppTypeId() >= 0) {
                    projectAppTypes.add(type);
                }
            }
        }

        /**
         * Returns the AppType corresponding to a string representation of an app type.
         * @param type A String representation of the app type
         * @return AppType enum corresponding to type
         */
        public static AppType getAppTypeFromXml(String type) throws AppTypeException {
            // Matching is exact and case-sensitive; a null or unknown string throws instead of
            // returning null.
            AppType appType = xmlMap.get(type);
            if (appType == null) {
                throw new AppTypeException("Unknown app type: " + type);
            }
            return appType;
        }

        /**
         * Returns the AppType corresponding to a string representation of an app type. Uses
         * the JSON App Type String
         * @param type A String representation of the app type
         * @return AppType enum corresponding to type
         */
        public static AppType getAppTypeFromJson(String type) throws AppTypeException {
            AppType appType = jsonMap.get(type);
            if (appType == null) {
                throw new AppTypeException("Unknown app type: " + type);
            }
            return appType;
        }

        /**
         * Returns AppType corresponding to an int representation of an app type.
         * @param id An int representation of the app type
         * @return AppType enum corresponding to id
         */
        public static AppType getAppTypeFromId(int id) throws AppTypeException {
            AppType appType = idMap.get(id);
            if (appType == null) {
                throw new AppTypeException("Unknown id: " + Integer.toString(id));
            }
            return appType;
        }

        /**
         * Returns the valid App Types to start a project from
         */
        public static List<AppType> getProjectAppTypes() {
            // This is the shared list itself, so a change made by one caller is seen by every
            // later caller.
            return projectAppTypes;
        }

        private final int mId;
        private final String mName;
        private final String mXmlType;
        private final String mJsonType;

        AppType(int id, String name, String xmlType, String jsonType) {
            this.mId = id;
            this.mName = name;
            this.mXmlType = xmlType;
            this.mJsonType = jsonType;
        }

        public int getAppTypeId() {
            return mId;
        }

        public String getAppTypeName() {
            return mName;
        }

        public String getXmlAppType() {
            return mXmlType;
        }

        public String getJsonAppType() { return mJsonType; }
    }

    /**
     * Exception indicating that an unknown app type was passed.
     */
    public static class AppTypeException extends Exception {
        /**
         * Fixed so serialized instances stay readable when the class changes.
         */
        private static final long serialVersionUID = 3806404630222458843L;

        public AppTypeException(String message, Throwable cause) {
            super(message, cause);
        }

        public AppTypeException(String message) {
            super(message);
        }
    }
}
