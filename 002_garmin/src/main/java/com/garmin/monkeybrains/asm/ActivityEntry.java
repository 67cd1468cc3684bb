package com.garmin.monkeybrains.asm;

import com.garmin.connectiq.common.manifest.Activity;
import com.garmin.connectiq.common.manifest.ActivityFilterManager;
import com.garmin.monkeybrains.compiler2.CompilerContext;
import com.garmin.monkeybrains.compiler2.Utils;
import com.garmin.monkeybrains.compiler2.ir.meta.FileInfo;
import com.garmin.monkeybrains.compiler2.ir.namespace.NamespaceId;

import java.io.DataOutput;
import java.io.IOException;

/**
 * Represents a PRG ActivityFilter activity message object.
 * Includes parse/validate functionality for Activity filter objects in app manifest.
 */
public class ActivityEntry implements AssemblerEntry, Comparable<ActivityEntry> {
  /**
   * An optional leading plus, then digits only. A minus sign does not match, so negative input
   * reaches the generic format error instead of the range check.
   */
  private static final String NUMERIC_REGEX = "(\\+)?\\d+";
  /**
   * An optional "$." prefix is accepted. The SPORT_ suffix is only checked for word characters
   * here; whether it names a real sport is decided in resolveWithManager.
   */
  private static final String SPORT_ID_REGEX = "(\\$\\.)?Toybox\\.Activity\\.SPORT_\\w+";
  private static final String[] SPORT_FORMATS = { "Toybox.Activity.SPORT_<sport id>", "an integer value >= 0 and < 255" };
  private static final String SUB_SPORT_ID_REGEX = "(\\$\\.)?Toybox\\.Activity\\.SUB_SPORT_\\w+";
  private static final String[] SUB_SPORT_FORMATS = { "Toybox.Activity.SUB_SPORT_<sport id>",
                                                      "an integer value >= 0 and < 255" };
  private static final String INVALID_FORMAT_ERROR_FORMAT =
    "Invalid activity filter value '%s' in '%s' attribute. Use formats:%s.";
  /**
   * Each builder becomes a leading space followed by the comma-separated formats, e.g. "
   * Toybox.Activity.SPORT_<sport id>, an integer value >= 0 and < 255". This fills the last %s
   * after "Use formats:".
   */
  private static final StringBuilder VALID_SPORT_FORMATS_STRINGBUILDER = new StringBuilder();
  private static final StringBuilder VALID_SUB_SPORT_FORMATS_STRINGBUILDER;

  static {
    for (String f : SPORT_FORMATS) {
      VALID_SPORT_FORMATS_STRINGBUILDER.append(
        (VALID_SPORT_FORMATS_STRINGBUILDER.toString().length() > 0 ? ", " : " ") + f
      );
    }

    VALID_SUB_SPORT_FORMATS_STRINGBUILDER = new StringBuilder();
    for (String f : SUB_SPORT_FORMATS) {
      VALID_SUB_SPORT_FORMATS_STRINGBUILDER.append(
        (VALID_SUB_SPORT_FORMATS_STRINGBUILDER.toString().length() > 0 ? ", " : " ") + f
      );
    }
  }

  /**
   * Utility function for parsing/validating activity filter objects defined in an app manifest.
   *
   * @param activity the input manifest activity object parsed from xml file
   * @param fileInfo used to pin error message to correct file/line in manifest xml for compile error annotations
   * @param context context provided to store/output any compile errors encountered
   *
   * @return activity entry object created if manifest data parsed/validated successfully, otherwise return null
   */
  public static ActivityEntry validateActivity(Activity activity,
                                               FileInfo fileInfo, CompilerContext context) {
    // A missing activity yields null without recording an error.
    if (activity == null) {
      return null;
    }

    // parse and validate sport attribute in activity object
    NamespaceId sportId = null;
    Integer sportConstant = null;
    NamespaceId subSportId = null;
    Integer subSportConstant = null;

    String sport = activity.getSport();
    // The sport attribute is treated as required: a null sport would throw here, while the
    // sub-sport below may be null.
    if (sport.matches(NUMERIC_REGEX)) {
      String constant = sport;
      // The sign is stripped so only the digits reach the parser.
      if (sport.charAt(0) == '+') {
        constant = sport.substring(1);
      }
      try {
        sportConstant = Utils.parseIntegerValue(constant, 10);
        int value = sportConstant.intValue();
        // An out-of-range value records an error but keeps sportConstant, so an entry is still
        // returned.
        if (value < 0 || value >= 255) {
          String message = String.format(INVALID_FORMAT_ERROR_FORMAT,
                                         sport, "sport", VALID_SPORT_FORMATS_STRINGBUILDER.toString());
          context.addError(fileInfo, message);
        }
      } catch (Utils.IntegerOverflowException | NumberFormatException ex) {
        String message = String.format(INVALID_FORMAT_ERROR_FORMAT,
                                       sport, "sport", VALID_SPORT_FORMATS_STRINGBUILDER.toString());
        context.addError(fileInfo, message);
      }
    } else if (sport.matches(SPORT_ID_REGEX)) {
      // Keeps only the text after the last dot, e.g. "$.Toybox.Activity.SPORT_FOO" gives
      // "SPORT_FOO".
      String constant = sport.substring(sport.lastIndexOf(".") + 1);
      sportId = NamespaceId.get(NamespaceId.ACTIVITY, constant);
    } else {
      String message = String.format(INVALID_FORMAT_ERROR_FORMAT,
                                     sport, "sport", VALID_SPORT_FORMATS_STRINGBUILDER.toString());
      context.addError(fileInfo, message);
    }

    // if a sport value could not be parsed from attribute, return null (no valid activity detected)
    if (sportConstant == null && sportId == null) {
      return null;
    }

    // optionally parse and validate sub-sport attribute in activity object
    String subSport = activity.getSubSport();
    // An absent sub-sport is not an error; the entry is built with the sport alone.
    if (subSport != null) {
      if (subSport.matches(NUMERIC_REGEX)) {
        String constant = subSport;
        if (subSport.charAt(0) == '+') {
          constant = subSport.substring(1);
        }
        try {
          subSportConstant = Utils.parseIntegerValue(constant, 10);
          int value = subSportConstant.intValue();
          if (value < 0 || value >= 255) {
            String message = String.format(INVALID_FORMAT_ERROR_FORMAT,
                                           subSport, "subsport", VALID_SUB_SPORT_FORMATS_STRINGBUILDER.toString());
            context.addError(fileInfo, message);
          }
        } catch (Utils.IntegerOverflowException | NumberFormatException ex) {
          String message = String.format(INVALID_FORMAT_ERROR_FORMAT,
                                         subSport, "subsport", VALID_SUB_SPORT_FORMATS_STRINGBUILDER.toString());
          context.addError(fileInfo, message);
        }
      } else if (subSport.matches(SUB_SPORT_ID_REGEX)) {
        String constant = subSport.substring(subSport.lastIndexOf(".") + 1);
        subSportId = NamespaceId.get(NamespaceId.ACTIVITY, constant);
      } else {
        String message = String.format(INVALID_FORMAT_ERROR_FORMAT,
                                       subSport, "subsport", VALID_SUB_SPORT_FORMATS_STRINGBUILDER.toString());
        context.addError(fileInfo, message);
      }

      // if subsport was defined, but could not be parsed from attribute, return null (no valid activity detected)
      if (subSportConstant == null && subSportId == null) {
        return null;
      }
    }

    ActivityEntry entry = new ActivityEntry(sportId, sportConstant, subSportId, subSportConstant, fileInfo);
    return entry;
  }

  private final NamespaceId mSportId;
  private final NamespaceId mSubSportId;
  private final FileInfo mFileInfo;
  /**
   * Not final: resolveWithManager fills these from the symbolic ids.
   */
  private Integer mSport;
  private Integer mSubSport;

  /**
   * Constructor for activity entry class.
   *
   * @param sportId sport enumeration as symbolic formatted namespace
   * @param sport   sport enumeration as integer constant
   * @param subSportId subsport enumeration as symbolic formatted namespace
   * @param subSport subsport enumeration as integer constant
   * @param fileInfo file information used for annotating compile errors
   */
  public ActivityEntry(NamespaceId sportId, Integer sport,
                       NamespaceId subSportId, Integer subSport,
                       FileInfo fileInfo) {
    mSportId = sportId;
    mSubSportId = subSportId;
    mSport = sport;
    mSubSport = subSport;
    mFileInfo = fileInfo;
  }

  /**
   * @return raw sport id namespace for unresolved values parsed from xml or dynamically declared by client app
   */
  public NamespaceId getSportId() {
    return mSportId;
  }

  /**
   * @return resolved sport enumeration as an integer constant
   */
  public Integer getSport() {
    return mSport;
  }

  /**
   * @return raw subsport id namespace for unresolved values parsed from xml or dynamically declared by client app
   */
  public NamespaceId getSubSportId() {
    return mSubSportId;
  }

  /**
   * @return resolved subsport enumeration as an integer constant
   */
  public Integer getSubSport() {
    return mSubSport;
  }

  public PRG.ActivityFilter.Activity.Builder build() {
    PRG.ActivityFilter.Activity.Builder b = PRG.ActivityFilter.Activity.newBuilder();
    // mSport is null for a symbolic sport until resolveWithManager resolves it, so that must run
    // before build().
    b.setSport(mSport);

    // only include optional subsport enumeration value if it has been set
    if (mSubSport != null) {
      b.setSubSport(mSubSport);
    }

    return b;
  }

  /**
   * Returning 0 keeps this entry from shifting offsets of other entries in the assembled output.
   */
  @Override
  public int size() {
    // activity entry is only a data object, it does not contribute any size to assembled byte output stream
    return 0;
  }

  @Override
  public void write(DataOutput dataOutput) throws AssemblerException, IOException {
    // activity entry is only a data object, it does not contribute anything to assembled byte output stream
  }

  @Override
  public void resolve(Assembler assembler, SymbolTable symbolMap,
                      SymbolTable labelMap, int codeSegmentBase) throws AssemblerException {
    // resolution is handled separately with external manager rather than assembler symbol table
  }

  /**
   * Resolves the sport and subsport values of this entry using the activity filter manager.
   *
   * @param context  context provided to store/output any compile errors encountered
   * @param manager  activity filter manager object used for querying activity constant values by namespace/enum symbol
   *
   * @return true if resolution succeeded for the sport and subsport values
   */
  public boolean resolveWithManager(CompilerContext context,
                                    ActivityFilterManager manager) {
    // Only a symbolic id that the manager cannot resolve sets this to false. A numeric constant
    // with no known id still succeeds; it only skips the sport/sub-sport combination check.
    boolean success = true;

    // resolve sport value from namespace or enum value as integral data object
    NamespaceId validSportId = null;
    if (mSportId != null) {
      validSportId = mSportId;
      String sport = mSportId.toString();
      // Overwrites any constant set earlier with the manager's value for the symbolic id.
      mSport = manager.getSportConstant(sport);
      if (mSport == null) {
        validSportId = null;
        String message = String.format("Could not resolve value '%s' for attribute '%s' in activity filter.",
                                       sport, "sport");
        context.addError(mFileInfo, message);
        success = false;
      }
    } else if (mSport != null) {
      // look up the sport namespace qualifier in manager for the constant
      String sport = manager.getSportId(mSport);
      if (sport != null) {
        // Trims to the last dot so the id has the same form validateActivity builds from symbolic
        // input.
        String id = sport.substring(sport.lastIndexOf(".") + 1);
        validSportId = NamespaceId.get(NamespaceId.ACTIVITY, id);
      }
    }

    // resolve subsport value from namespace or enum value as integral data object
    NamespaceId validSubSportId = null;
    if (mSubSportId != null) {
      validSubSportId = mSubSportId;
      String subSport = mSubSportId.toString();
      mSubSport = manager.getSubSportConstant(subSport);
      if (mSubSport == null) {
        validSubSportId = null;
        String message = String.format("Could not resolve value '%s' for attribute '%s' in activity filter.",
                                       subSport, "subsport");
        context.addError(mFileInfo, message);
        success = false;
      }
    } else if (mSubSport != null) {
      // look up the subsport namespace qualifier in manager for the constant
      String subSportport = manager.getSubSportId(mSubSport);
      if (subSportport != null) {
        String id = subSportport.substring(subSportport.lastIndexOf(".") + 1);
        validSubSportId = NamespaceId.get(NamespaceId.ACTIVITY, id);
      }
    }

    // check that sub-sport is valid for given sport
    // only warn if both of these parsed as valid namespace qualifiers and sport/subsport combination is invalid
    if (validSportId != null && validSubSportId != null) {
      String sport = validSportId.toString();
      String subSport = validSubSportId.toString();
      if (!manager.isValidSubSport(sport, subSport)) {
        // invalid sub-sport detected for sport constant, warn user instead of erroring
        String format = "Invalid sub-sport value '%s' detected for sport value '%s' in activity filter. " +
                        "Try updating the filter with valid sub-sports using the Manifest Editor.";
        context.addWarning(mFileInfo, String.format(format, subSport, sport));
      }
    }

    return success;
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == null) {
      return false;
    }
    // Subclasses pass this check too. Only the integer values are compared; symbolic ids and file
    // info are ignored.
    if (!ActivityEntry.class.isAssignableFrom(obj.getClass())) {
      return false;
    }
    final ActivityEntry other = (ActivityEntry) obj;

    // Sports must match
    if ((this.mSport == null) ? (other.mSport != null) : !mSport.equals(other.mSport)) {
      return false;
    }

    // Subsports are only compared when both are set
    if (mSubSport != null && other.mSubSport != null) {
      return mSubSport.equals(other.mSubSport);
    }

    // At this point all values match so they are equal
    return true;
  }

  @Override
  public int hashCode() {
    // Only the sport takes part, since equals lets a missing sub-sport match any value.
    return (mSport == null) ? 0 : mSport.hashCode();
  }

  @Override
  public int compareTo(ActivityEntry other) {
    // Orders by sport, then sub-sport, with null before any value, e.g. (1, none) < (1, 5) < (2,
    // none). Unlike equals, a missing sub-sport is not treated as matching any value here.
    int cmp = 0;
    if (mSport != null && other.mSport != null) {
      cmp = mSport.compareTo(other.mSport);
    } else {
      cmp = (mSport == null) ? ((other.mSport == null) ? 0 : -1) : 1;
    }
    if (cmp == 0) {
      if (mSubSport == null && other.mSubSport == null) {
        return 0;
      }
      if (mSubSport == null) {
        return -1;
      }
      if (other.mSubSport == null) {
        return 1;
      }
      cmp = mSubSport.compareTo(other.mSubSport);
    }
    return cmp;
  }
}
