package com.garmin.connectiq.common.manifest;

/**
 * Represents an activity type for an application.
 */
public class Activity implements Comparable<Activity> {

	//!	The sport identifier.
	private final String mSport;
    //!	The sub sport identifier.
	private final String mSubSport;
	
	
	/**
	 * The constructor.
	 * @param sport The sport identifier.
	 * @param subSport The sub sport identifier.
	 */
	public Activity(String sport, String subSport) {
		mSport = sport;
		mSubSport = subSport;
	}

	/**
	 * Reads the sport identifier.
	 * @return The sport identifier.
	 */
	public String getSport() {
		return mSport;
	}

	/**
	 * Reads the sub sport identifier.
	 * @return The sub sport identifier.
	 */
	public String getSubSport() {
		return mSubSport;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
    	if (obj == null) {
    		return false;
    	}
    	// Any Activity, or subclass of it, passes this check, so only the two fields decide
    	// equality.
    	if (!Activity.class.isAssignableFrom(obj.getClass())) {
    		return false;
    	}
    	Activity other = (Activity)obj;
    	if (mSport == null ? other.mSport != null : !mSport.equals(other.mSport)) {
    	  return false;
    	}
    	if (mSubSport == null ? other.mSubSport != null : !mSubSport.equals(other.mSubSport)) {
      	  return false;
      	}        
    	return true;
	}
	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		// Hashes the same two fields that equals() compares, so equal activities hash equally; a
		// null field adds 0.
		int hash = 3;
		hash = 53 * hash + (this.mSport != null ? this.mSport.hashCode() : 0);
		hash = 53 * hash + (this.mSubSport != null ? this.mSubSport.hashCode() : 0);
		return hash;
	}

	@Override
	public int compareTo(Activity other) {
		int cmp = 0;
		if ((mSport != null) && (other.mSport != null)) {
			cmp = mSport.compareTo(other.mSport);
		}
		else {
			// A null sport sorts before any non-null one, and two nulls tie and fall through to
			// the sub sport. For example, (null, "x") sorts before ("a", null).
			cmp = (mSport != null ? +1 : (other.mSport != null ? -1 : 0));
		}
		if (cmp == 0) {
			if ((mSubSport != null) && (other.mSubSport != null)) {
				cmp = mSubSport.compareTo(other.mSubSport);
			}
			else {
				// Sub sports follow the same rule, with null first.
				cmp = (mSubSport != null ? +1 : (other.mSubSport != null ? -1 : 0));
			}
		}		
		return cmp;
	}
}
