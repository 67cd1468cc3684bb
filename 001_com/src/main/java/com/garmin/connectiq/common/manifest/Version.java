package com.garmin.connectiq.common.manifest;

/**
 * Provides methods for performing version comparisons.
 */
public class Version
{
    /**
     * Requires exactly three dot-separated digit runs plus an optional qualifier of letters,
     * digits and underscores. "3.1.4" and "3.1.4.beta_2" match; "3.1" and "3.1.4.x-y" do not.
     */
    public static final String REGEX = "\\d+[.]\\d+[.]\\d+(\\.[0-9a-zA-Z_]+)?";
    
    protected final int mMajor;
    protected final int mMinor;
    protected final int mMicro;
    protected final String mQualifier;

    /**
     * Construct a version instance.
     *
     * @param versionString Version description in the form major.minor.micro.qualifier where
     * each of the field values except for the qualifier is an integer.
     */
    public Version(String versionString)
    {
        // A null or empty string gives 0.0.0 with no qualifier instead of an error.
        if (versionString == null || versionString.isEmpty())
        {
            mMajor = 0;
            mMinor = 0;
            mMicro = 0;
            mQualifier = null;
        }
        else 
        {
            if (!versionString.matches(REGEX))
            {
                throw new IllegalArgumentException("Version string must be in " +
                                                   "the format major.minor.micro.qualifier " +
                                                   "where each field is an integer except " +
                                                   "for the optional qualifier field which " + 
                                                   "is a string."); 
            }
            
            // The regex guarantees three or four fields here, and a qualifier can never contain a
            // dot. parseInt can still throw for a digit run too large for int, such as
            // "99999999999.0.0".
            String [] numberFields = versionString.split("\\.");
            
            mMajor   = Integer.parseInt(numberFields[0]);
            mMinor   = Integer.parseInt(numberFields[1]);
            mMicro   = Integer.parseInt(numberFields[2]);
            
            if (numberFields.length > 3)
            {
                mQualifier = numberFields[3];
            }
            else
            {
                mQualifier = null;
            }
        }
    }
    
    /**
     * Construct a version instance.
     * 
     * @param major Major version number.
     * @param minor Minor version number.
     * @param micro Micro version number.
     * @param qualifier Qualifier value.
     */
    public Version(int major,
                   int minor,
                   int micro,
                   String qualifier)
    {
        mMajor = major;
        mMinor = minor;
        mMicro = micro;
        mQualifier = qualifier;
    }
    
    /**
     * Construct a version instance.
     * 
     * @param major Major version number.
     * @param minor Minor version number.
     * @param micro Micro version number.
     */
    public Version(int major,
                   int minor,
                   int micro)
    {
        this(major, minor, micro, null);
    }
    
    @Override
    public String toString() 
    {
        // Leading zeros are not kept, so a version parsed from "01.2.3" prints as "1.2.3".
        if (mQualifier != null)
        {
            return String.format("%d.%d.%d.%s", mMajor, mMinor, mMicro, mQualifier);
        }
        
        return String.format("%d.%d.%d", mMajor, mMinor, mMicro); 
    }
    
    @Override
    public boolean equals(Object obj) 
    {
        if (obj == null) 
        {
            return false;
        }
        
        // A subclass instance compares equal to a Version that has the same four fields.
        if (!Version.class.isAssignableFrom(obj.getClass())) 
        {
            return false;
        }
        
        final Version other = (Version)obj;
        if (mMajor != other.mMajor) 
        {
            return false;
        }
        
        if (mMinor != other.mMinor) 
        {
            return false;
        }
        
        if (mMicro != other.mMicro) 
        {
            return false;
        }
        
        if (mQualifier == null ? other.mQualifier != null : !mQualifier.equals(other.mQualifier)) 
        {
            return false;
        }
        
        return true;
    }
    
    @Override
    public int hashCode() 
    {
        // Uses the same four fields as equals, so equal versions hash alike. A null qualifier
        // contributes 0.
        int hash = 3;
        hash = 53 * hash + mMajor;
        hash = 53 * hash + mMinor;
        hash = 53 * hash + mMicro;
        hash = 53 * hash + (mQualifier != null ? mQualifier.hashCode() : 0);
        return hash;
    }     
}
