package com.garmin.connectiq.common.manifest;

/**
 * Represents a barrel version. This may be of greater than or equal type, pessimistic match type, or exact match.
 */
public class BarrelVersion extends Version {

   /**
    * Represents the different types of barrel versions. At present, there are
    * <p>
    * <ol>
    * <li>match exactly --which is really just the parent class behavior.</li>
    * <li>pessimistic match (this implies you'll be compatible with any patches)</li>
    * <li>greater than or equal to.</li>
    * </ol>
    */
   public static enum Type {
      MATCH_EXACTLY, GREATER_THAN_OR_EQUAL, PESSIMISTIC_MATCH,
   }

   private static final String GREATER_THAN_OPERATOR = ">=";
   private static final String PESSIMISTIC_MATCH_OPERATOR = "~>";

   /**
    * Removes at most one operator, and ">=" is tested first. A string without an operator is
    * returned unchanged.
    */
   private static String stripPrefix(String versionString) {
      if (versionString.startsWith(GREATER_THAN_OPERATOR)) {
         return versionString.substring(GREATER_THAN_OPERATOR.length());
      }
      if (versionString.startsWith(PESSIMISTIC_MATCH_OPERATOR)) {
         return versionString.substring(PESSIMISTIC_MATCH_OPERATOR.length());
      }

      return versionString;
   }

   private final Type mType;

   /**
    * Constructor from a version string, optionally prefixed with an operator.
    *
    * @param versionString
    * @throws IllegalArgumentException if the version string is not in the correct format.
    */
   public BarrelVersion(String versionString) {
      super(stripPrefix(versionString));

      // allow for empty string
      if ((versionString == null) || (versionString.isEmpty())) {
         mType = Type.GREATER_THAN_OR_EQUAL;
         return;
      }

      // Accepts "1.2.3", ">=1.2.3" and "~>1.2.3.beta_1". Rejects "1.2" and "> 1.2.3".
      if (!versionString.matches("((" + GREATER_THAN_OPERATOR + ")|(" + PESSIMISTIC_MATCH_OPERATOR + "))?\\d+[.]\\d+[.]\\d+("
            + "\\.[0-9a-zA-Z_]+)?")) {
         throw new IllegalArgumentException("Version string must "
               + "be in the format major.minor.micro.qualifier where each field is an integer except for the "
               + "optional qualifier field which is a string. The version value may begin with a "
               + GREATER_THAN_OPERATOR + " (greater than or equal) or " + PESSIMISTIC_MATCH_OPERATOR
               + " (pessimistic match).");
      }

      if (versionString.startsWith(GREATER_THAN_OPERATOR)) {
         mType = Type.GREATER_THAN_OR_EQUAL;
      } else if (versionString.startsWith(PESSIMISTIC_MATCH_OPERATOR)) {
         mType = Type.PESSIMISTIC_MATCH;
      } else {
         mType = Type.MATCH_EXACTLY;
      }
   }

   /**
    * Constructor for a given {@link Version}.
    *
    * @param type
    * @param major
    * @param minor
    * @param micro
    * @param qualifier
    */
   public BarrelVersion(Type type, int major, int minor, int micro, String qualifier) {
      super(major, minor, micro, qualifier);
      mType = type;
   }

   /**
    * Constructor for a given {@link Version}.
    *
    * @param type
    * @param version
    */
   public BarrelVersion(Type type, Version version) {
      super(version.mMajor, version.mMinor, version.mMicro, version.mQualifier);
      mType = type;
   }

   /**
    * Constructor for a given {@link Version}.
    *
    * @param major
    * @param minor
    * @param micro
    * @param qualifier
    */
   public BarrelVersion(int major, int minor, int micro, String qualifier) {
      this(Type.MATCH_EXACTLY, major, minor, micro, qualifier);
   }

   /**
    * Constructor.
    *
    * @param major
    * @param minor
    * @param micro
    */
   public BarrelVersion(int major, int minor, int micro) {
      this(major, minor, micro, null);
   }

   @Override
   public String toString() {
      // A greater-than-or-equal 0.0.0 prints as "" whatever the qualifier, matching the empty
      // input form. ">=" with 1.2.0 prints ">=1.2.0".
      if (mType == Type.GREATER_THAN_OR_EQUAL && (mMajor == 0) && (mMinor == 0) && (mMicro == 0)) {
         return "";
      }

      String versionString = super.toString();

      switch (mType) {
         case GREATER_THAN_OR_EQUAL:
            return GREATER_THAN_OPERATOR + versionString;
         case PESSIMISTIC_MATCH:
            return PESSIMISTIC_MATCH_OPERATOR + versionString;
         case MATCH_EXACTLY:
         default:
            return versionString;
      }
   }

   @Override
   public boolean equals(Object obj) {
      if (obj == null) {
         return false;
      }

      // Check if wrong type
      if (!(BarrelVersion.class.isAssignableFrom(obj.getClass()))) {
         return false;
      }

      BarrelVersion other = (BarrelVersion) obj;

      // The type is compared first, then the Version fields.
      if ((mType == null ? other.mType != null : !mType.equals(other.mType))) {
         return false;
      }

      return super.equals(obj);
   }

   @Override
   public int hashCode() {
      int hash = super.hashCode();
      hash = 53 * hash + (mType != null ? mType.hashCode() : 0);
      return hash;
   }

   /**
    * Checks the passed in version and see if it satisfies the requirement as per our defined {@link mType}.
    *
    * @param version
    * @return true if it does
    */
   public boolean isSatisfiedBy(Version version) {
      // A null version never satisfies a requirement.
      if (version == null) {
         return false;
      }

      switch (mType) {
         case GREATER_THAN_OR_EQUAL:
            // Compares major, then minor, then micro; the qualifier is ignored. ">=1.2.3" is
            // satisfied by 1.3.0 and 2.0.0 but not by 1.2.2.
            return (version.mMajor > mMajor) || (version.mMajor == mMajor && version.mMinor > mMinor)
                  || (version.mMajor == mMajor && version.mMinor == mMinor && version.mMicro >= mMicro);

         case PESSIMISTIC_MATCH:
            // @formatter:off
            return ((version.mMajor == mMajor)
                 && (version.mMinor == mMinor)
                 && (version.mMicro >= mMicro));
            // @formatter:on

         case MATCH_EXACTLY:
         default:
            // The qualifier is ignored, so 1.2.3.beta satisfies an exact 1.2.3.
            return ((version.mMajor == mMajor) && (version.mMinor == mMinor) && (version.mMicro == mMicro));
      }
   }
}
