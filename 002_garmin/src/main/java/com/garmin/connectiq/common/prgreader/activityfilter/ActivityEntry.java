/*
 * Turns one decoded activity record into printable text. The constructor looks up the numeric
 * sport and the optional sub-sport in two enums and stores "Toybox.Activity." constant names, or
 * the plain number when a value has no constant. write then prints those two stored strings as an
 * indented block. Both strings are fixed at construction, so repeated write calls give the same
 * output.
 */
package com.garmin.connectiq.common.prgreader.activityfilter;

import PRG.ActivityFilter.Activity;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

public class ActivityEntry {
    // INDENT LEVEL 1
    private static final String LABEL_ACTIVITY = "ACTIVITY";

    // INDENT LEVEL 2
    private static final String LABEL_SPORT = "Sport";
    private static final String LABEL_SUBSPORT = "SubSport";

    /**
     * The header format indents by two spaces and the field format by four, so an entry prints as
     * "  ACTIVITY", then "    Sport: ...", then "    SubSport: ...", then "  END".
     */
    private static final String FORMAT_ACTIVITY_HEADER  = "  %s";
    private static final String FORMAT_ACTIVITY_FIELD   = "    %s: %s";


    /**
     * Maps numeric sport ids from the activity record to named constants. Ids 52 to 55 are not
     * declared, so they resolve to null and the entry keeps the bare number.
     */
    private enum Sport {
        SPORT_GENERIC(0),
        SPORT_RUNNING(1),
        SPORT_CYCLING(2),
        SPORT_TRANSITION(3),
        SPORT_FITNESS_EQUIPMENT(4),
        SPORT_SWIMMING(5),
        SPORT_BASKETBALL(6),
        SPORT_SOCCER(7),
        SPORT_TENNIS(8),
        SPORT_AMERICAN_FOOTBALL(9),
        SPORT_TRAINING(10),
        SPORT_WALKING(11),
        SPORT_CROSS_COUNTRY_SKIING(12),
        SPORT_ALPINE_SKIING(13),
        SPORT_SNOWBOARDING(14),
        SPORT_ROWING(15),
        SPORT_MOUNTAINEERING(16),
        SPORT_HIKING(17),
        SPORT_MULTISPORT(18),
        SPORT_PADDLING(19),
        SPORT_FLYING(20),
        SPORT_E_BIKING(21),
        SPORT_MOTORCYCLING(22),
        SPORT_BOATING(23),
        SPORT_DRIVING(24),
        SPORT_GOLF(25),
        SPORT_HANG_GLIDING(26),
        SPORT_HORSEBACK_RIDING(27),
        SPORT_HUNTING(28),
        SPORT_FISHING(29),
        SPORT_INLINE_SKATING(30),
        SPORT_ROCK_CLIMBING(31),
        SPORT_SAILING(32),
        SPORT_ICE_SKATING(33),
        SPORT_SKY_DIVING(34),
        SPORT_SNOWSHOEING(35),
        SPORT_SNOWMOBILING(36),
        SPORT_STAND_UP_PADDLEBOARDING(37),
        SPORT_SURFING(38),
        SPORT_WAKEBOARDING(39),
        SPORT_WATER_SKIING(40),
        SPORT_KAYAKING(41),
        SPORT_RAFTING(42),
        SPORT_WINDSURFING(43),
        SPORT_KITESURFING(44),
        SPORT_TACTICAL(45),
        SPORT_JUMPMASTER(46),
        SPORT_BOXING(47),
        SPORT_FLOOR_CLIMBING(48),
        SPORT_BASEBALL(49),
        SPORT_SOFTBALL_FAST_PITCH(50),
        SPORT_SOFTBALL_SLOW_PITCH(51),
        SPORT_SHOOTING(56),
        SPORT_AUTO_RACING(57),
        SPORT_WINTER_SPORT(58),
        SPORT_GRINDING(59),
        SPORT_HEALTH_MONITORING(60),
        SPORT_MARINE(61),
        SPORT_HIIT(62),
        SPORT_VIDEO_GAMING(63),
        SPORT_RACKET(64),
        SPORT_WHEELCHAIR_PUSH_WALK(65),
        SPORT_WHEELCHAIR_PUSH_RUN(66),
        SPORT_MEDITATION(67),
        SPORT_PARA_SPORT(68),
        SPORT_DISC_GOLF(69),
        SPORT_TEAM_SPORT(70),
        SPORT_CRICKET(71),
        SPORT_RUGBY(72),
        SPORT_HOCKEY(73),
        SPORT_LACROSSE(74),
        SPORT_VOLLEYBALL(75),
        SPORT_WATER_TUBING(76),
        SPORT_WAKESURFING(77),
        /**
         * Declared like the others, so id 255 resolves to this constant and prints as
         * Toybox.Activity.SPORT_INVALID rather than as a number.
         */
        SPORT_INVALID(255);

        /**
         * Reverse index from id to constant, filled once when the enum class initializes. If two
         * constants shared an id, the one declared later would replace the earlier one.
         */
        private static Map<Integer, Sport> map = new HashMap<>();
        static {
            for (Sport sportEnum : Sport.values()) {
                map.put(sportEnum.mTvmSportId, sportEnum);
            }
        }
        private final int mTvmSportId;

        /**
         * Overloads the built-in valueOf(String) with a lookup by id instead of by name. It
         * returns null rather than throwing for any undeclared id, such as 52 or 300.
         */
        public static Sport valueOf(int sport) {
            return map.get(sport);
        }

        Sport(int tvmSportId) {
            mTvmSportId = tvmSportId;
        }

        /**
         * Builds the printed name from the constant name, so SPORT_RUNNING gives
         * "Toybox.Activity.SPORT_RUNNING".
         */
        public String getTvmSportEnum() {
            return "Toybox.Activity." + name();
        }
    }

    /**
     * Uses the same lookup scheme as Sport, here for sub-sport ids. Ids 0 through 97 and 255 are
     * declared, so any other id falls back to its number.
     */
    private enum SubSport {
        SUB_SPORT_GENERIC(0),
        SUB_SPORT_TREADMILL(1),
        SUB_SPORT_STREET(2),
        SUB_SPORT_TRAIL(3),
        SUB_SPORT_TRACK(4),
        SUB_SPORT_SPIN(5),
        SUB_SPORT_INDOOR_CYCLING(6),
        SUB_SPORT_ROAD(7),
        SUB_SPORT_MOUNTAIN(8),
        SUB_SPORT_DOWNHILL(9),
        SUB_SPORT_RECUMBENT(10),
        SUB_SPORT_CYCLOCROSS(11),
        SUB_SPORT_HAND_CYCLING(12),
        SUB_SPORT_TRACK_CYCLING(13),
        SUB_SPORT_INDOOR_ROWING(14),
        SUB_SPORT_ELLIPTICAL(15),
        SUB_SPORT_STAIR_CLIMBING(16),
        SUB_SPORT_LAP_SWIMMING(17),
        SUB_SPORT_OPEN_WATER(18),
        SUB_SPORT_FLEXIBILITY_TRAINING(19),
        SUB_SPORT_STRENGTH_TRAINING(20),
        SUB_SPORT_WARM_UP(21),
        SUB_SPORT_MATCH(22),
        SUB_SPORT_EXERCISE(23),
        SUB_SPORT_CHALLENGE(24),
        SUB_SPORT_INDOOR_SKIING(25),
        SUB_SPORT_CARDIO_TRAINING(26),
        SUB_SPORT_INDOOR_WALKING(27),
        SUB_SPORT_E_BIKE_FITNESS(28),
        SUB_SPORT_BMX(29),
        SUB_SPORT_CASUAL_WALKING(30),
        SUB_SPORT_SPEED_WALKING(31),
        SUB_SPORT_BIKE_TO_RUN_TRANSITION(32),
        SUB_SPORT_RUN_TO_BIKE_TRANSITION(33),
        SUB_SPORT_SWIM_TO_BIKE_TRANSITION(34),
        SUB_SPORT_ATV(35),
        SUB_SPORT_MOTOCROSS(36),
        SUB_SPORT_BACKCOUNTRY(37),
        SUB_SPORT_RESORT(38),
        SUB_SPORT_RC_DRONE(39),
        SUB_SPORT_WINGSUIT(40),
        SUB_SPORT_WHITEWATER(41),
        SUB_SPORT_SKATE_SKIING(42),
        SUB_SPORT_YOGA(43),
        SUB_SPORT_PILATES(44),
        SUB_SPORT_INDOOR_RUNNING(45),
        SUB_SPORT_GRAVEL_CYCLING(46),
        SUB_SPORT_E_BIKE_MOUNTAIN(47),
        SUB_SPORT_COMMUTING(48),
        SUB_SPORT_MIXED_SURFACE(49),
        SUB_SPORT_NAVIGATE(50),
        SUB_SPORT_TRACK_ME(51),
        SUB_SPORT_MAP(52),
        SUB_SPORT_SINGLE_GAS_DIVING(53),
        SUB_SPORT_MULTI_GAS_DIVING(54),
        SUB_SPORT_GAUGE_DIVING(55),
        SUB_SPORT_APNEA_DIVING(56),
        SUB_SPORT_APNEA_HUNTING(57),
        SUB_SPORT_VIRTUAL_ACTIVITY(58),
        SUB_SPORT_OBSTACLE(59),
        SUB_SPORT_ASSISTANCE(60),
        SUB_SPORT_INCIDENT_DETECTED(61),
        SUB_SPORT_BREATHING(62),
        SUB_SPORT_CCR_DIVING(63),
        SUB_SPORT_AREA_CALC(64),
        SUB_SPORT_SAIL_RACE(65),
        SUB_SPORT_EXPEDITION(66),
        SUB_SPORT_ULTRA(67),
        SUB_SPORT_INDOOR_CLIMBING(68),
        SUB_SPORT_BOULDERING(69),
        SUB_SPORT_HIIT(70),
        SUB_SPORT_INDOOR_GRINDING(71),
        SUB_SPORT_HUNTING_WITH_DOGS(72),
        SUB_SPORT_AMRAP(73),
        SUB_SPORT_EMOM(74),
        SUB_SPORT_TABATA(75),
        SUB_SPORT_FALL_DETECTED(76),
        SUB_SPORT_ESPORT(77),
        SUB_SPORT_TRIATHLON(78),
        SUB_SPORT_DUATHLON(79),
        SUB_SPORT_BRICK(80),
        SUB_SPORT_SWIM_RUN(81),
        SUB_SPORT_ADVENTURE_RACE(82),
        SUB_SPORT_TRUCKER_WORKOUT(83),
        SUB_SPORT_PICKLEBALL(84),
        SUB_SPORT_PADEL(85),
        SUB_SPORT_INDOOR_WHEELCHAIR_WALK(86),
        SUB_SPORT_INDOOR_WHEELCHAIR_RUN(87),
        SUB_SPORT_INDOOR_HAND_CYCLING(88),
        SUB_SPORT_ANCHOR(89),
        SUB_SPORT_FIELD(90),
        SUB_SPORT_ICE(91),
        SUB_SPORT_ULTIMATE(92),
        SUB_SPORT_PLATFORM(93),
        SUB_SPORT_SQUASH(94),
        SUB_SPORT_BADMINTON(95),
        SUB_SPORT_RACQUETBALL(96),
        SUB_SPORT_TABLE_TENNIS(97),
        SUB_SPORT_INVALID(255);

        private static Map<Integer, SubSport> map = new HashMap<>();
        static {
            for (SubSport subSportEnum : SubSport.values()) {
                map.put(subSportEnum.mTvmSubSportId, subSportEnum);
            }
        }
        private final int mTvmSubSportId;

        /**
         * Returns null for any undeclared id, such as 98, which the constructor turns into the
         * decimal string "98".
         */
        public static SubSport valueOf(int subSport) {
            return map.get(subSport);
        }

        SubSport(int tvmSubSportId) {
            mTvmSubSportId = tvmSubSportId;
        }

        /**
         * Builds the name the same way as for sports, so SUB_SPORT_TRAIL gives
         * "Toybox.Activity.SUB_SPORT_TRAIL".
         */
        public String getTvmSubSportEnum() {
            return "Toybox.Activity." + name();
        }
    }

    /**
     * Holds either a Toybox constant name or the raw id as decimal text, and is never null once
     * the constructor finishes.
     */
    private final String mSportId;
    /**
     * Null when the record carries no sub-sport; write prints that case as "---".
     */
    private final String mSubSportId;


    /**
     * The activity must be non-null because its fields are read directly. An unknown sport such as
     * 53 is stored as the text "53".
     */
    public ActivityEntry(Activity activity) {
        final int sportConstant = activity.getSport();
        Sport sport = Sport.valueOf(sportConstant);
        if (sport == null) {
            mSportId = String.valueOf(sportConstant);
        } else {
            mSportId = sport.getTvmSportEnum();
        }

        // Only a sub-sport the record actually carries is looked up. Without one, the field stays
        // null instead of taking whatever getSubSport returns by default.
        if (activity.hasSubSport()) {
            final int subSportConstant = activity.getSubSport();
            SubSport subSport = SubSport.valueOf(subSportConstant);
            if (subSport == null) {
                mSubSportId = String.valueOf(subSportConstant);
            } else {
                mSubSportId = subSport.getTvmSubSportEnum();
            }
        } else {
            mSubSportId = null;
        }
    }


    /**
     * Always prints exactly four lines. For running with no sub-sport they are "  ACTIVITY", "
     * Sport: Toybox.Activity.SPORT_RUNNING", "    SubSport: ---" and "  END".
     */
    public void write(PrintWriter pw) {
        pw.println(String.format(FORMAT_ACTIVITY_HEADER, LABEL_ACTIVITY));
        pw.println(String.format(FORMAT_ACTIVITY_FIELD, LABEL_SPORT, mSportId));
        if (mSubSportId != null) {
            pw.println(String.format(FORMAT_ACTIVITY_FIELD, LABEL_SUBSPORT, mSubSportId));
        } else {
            pw.println(String.format(FORMAT_ACTIVITY_FIELD, LABEL_SUBSPORT, "---"));
        }
        // The closing "END" uses the header indent, so it lines up with "  ACTIVITY" inside the
        // section's own block.
        pw.println(String.format(FORMAT_ACTIVITY_HEADER, "END"));
    }
}
