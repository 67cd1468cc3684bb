/*
 * Enumerates resource kinds, each with an integer id, and maps ids back to kinds through a static
 * table built once in declaration order.
 */
package com.garmin.connectiq.common.monkeyc;

import java.util.HashMap;
import java.util.Map;

public enum ResourceType {

    BITMAP(0x0),
    STRING(0x1),
    FONT(0x2),
    MENU(-1),
    DRAWABLE(-1),
    LAYOUT(-1),
    PROPERTY(-1),
    SETTING(-1),
    SETTING_GROUP(-1),
    JSON(0x3),
    ANIMATION(0x4),
    AUDIO(0x5);

    private static Map<Integer, ResourceType> map = new HashMap<>();
    static {
        for (ResourceType typeEnum : ResourceType.values()) {
            // Because put replaces earlier entries, the six kinds that share -1 leave only
            // SETTING_GROUP under that key, so valueOf(-1) returns SETTING_GROUP.
            map.put(typeEnum.mTvmResourceId, typeEnum);
        }
    }

    /**
     * This overloads the built-in valueOf(String); an id missing from the map, such as 6, gives
     * null.
     */
    public static ResourceType valueOf(int type) {
        return map.get(type);
    }

    private int mTvmResourceId;

    private ResourceType(int tvmResourceId) {
        mTvmResourceId = tvmResourceId;
    }

    public int getTvmResourceId() {
        return mTvmResourceId;
    }

}
