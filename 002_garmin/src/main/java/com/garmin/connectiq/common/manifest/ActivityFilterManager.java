package com.garmin.connectiq.common.manifest;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

/**
 * This class is a central repository of the all the valid sport and sub sport information for activity filtering.
 */
public class ActivityFilterManager {

	    //! The singleton instance of this class.
	static ActivityFilterManager mInstance = null;

    //! The sports id to value mapping from the project info xml.
	private final Map<String, Integer> mSportsToValueMap;
	
    //! The sports values to id mapping from the project info xml.
	private final Map<Integer, String> mValueToSportsMap;
	
    //! The sub sports id to value mapping from the project info xml.
	private final Map<String, Integer> mSubSportsToValueMap;
	
    //! The sub sports value to id mapping from the project info xml.
	private final Map<Integer, String> mValueToSubSportsMap;
	
    //! The sports to sub sports mapping from the project info xml.
	private final Map<String, List<String>> mActivityMap;
	
	
	/**
	 * This method returns the singleton instance of this class, creating it from the specified project info file
	 * if it does not exist yet.
	 * @param projectInfoXml The stream of the 'project-info.xml' file.
	 * @return The singleton instance.
     * @throws ActivityException declared for callers; not thrown here.
     * @throws ProjectInfoException if failed to process project info file.
	 */
    public static ActivityFilterManager instance (InputStream projectInfoXml) throws ActivityException, ProjectInfoException {
        // The stream is read only on the first call. Later calls return the cached instance and
        // ignore the argument until retireInstance() runs.
        if (mInstance == null) {
        	ProjectInfoXmlReader reader = null;
        	try {
        		reader = ProjectInfoXmlReader.instance(projectInfoXml);
        	}
        	catch (PermissionException ex) {
        		// Only the message of the PermissionException survives the conversion.
        		throw new ProjectInfoException(ex.getMessage());
        	}
        	mInstance = new ActivityFilterManager(reader);
        }
        return mInstance;
    }

	/**
	 * This method will retire the singleton instance of this class and of the project info reader. The next call to
     * 'instance()' creates a new instance.
	 */
	public static void retireInstance() {
		// Both singletons are cleared, so the next instance() call rereads the project info
		// instead of reusing a cached reader.
		mInstance = null;
		ProjectInfoXmlReader.retireInstance();
	}

	/**
	 * The private constructor.
	 * @param reader The reader of the 'project-info.xml' file.
	 */
	private ActivityFilterManager(ProjectInfoXmlReader reader) {
		// These are the reader's maps as returned; no copies are made here.
		mSportsToValueMap = reader.getSportsToValueMap();
		mValueToSportsMap = reader.getValueToSportsMap();
		mSubSportsToValueMap = reader.getSubSportsToValueMap();
		mValueToSubSportsMap = reader.getValueToSubSportsMap();
		mActivityMap = reader.getSportsActivityMap();
	}

    /**
     * This method gets the integer value for the sports constant with the specified id from the 'project-info.xml' file.
     * @param sportId The id of the sports constant to retrieve.
     * @return The integer value of the sports constant or null if no such sports constant exists. 
     */
	public Integer getSportConstant(String sportId) {
		// A missing key and a key mapped to null both give null.
		if (mSportsToValueMap.containsKey(sportId)) {
			return mSportsToValueMap.get(sportId);
		}
		return null;
	}
	
    /**
     * This method gets the id for the sports constant with the specified integer value from the 'project-info.xml' file.
     * @param sportConstant The integer value of the sports constant to retrieve.
     * @return The id of the sports constant or null if no such sports constant exists. 
     */
	public String getSportId(Integer sportConstant) {
		if (mValueToSportsMap.containsKey(sportConstant)) {
			return mValueToSportsMap.get(sportConstant);
		}
		return null;
	}
	
    /**
     * This method gets the integer value for the sub sports constant with the specified id from the 'project-info.xml' file.
     * @param subSportId The id of the sub sports constant to retrieve.
     * @return The integer value of the sub sports constant or null if no such sub sports constant exists. 
     */
	public Integer getSubSportConstant(String subSportId) {
		if (mSubSportsToValueMap.containsKey(subSportId)) {
			return mSubSportsToValueMap.get(subSportId);
		}
		return null;
	}
	
    /**
     * This method gets the id for the sub sports constant with the specified integer value from the 'project-info.xml' file.
     * @param subSportConstant The integer value of the sub sports constant to retrieve.
     * @return The id of the sub sports constant or null if no such sub sports constant exists. 
     */
	public String getSubSportId(Integer subSportConstant) {
		if (mValueToSubSportsMap.containsKey(subSportConstant)) {
			return mValueToSubSportsMap.get(subSportConstant);
		}
		return null;
	}
	
    /**
     * This method sees whether the specified sub sport id is valid for the specified sports id. 
     * @param sportId The id of the sport.
     * @param subSportId The id of the sub sport.
     * @return TRUE if the sub sport id is valid for the sport id, FALSE otherwise.
     */
	public boolean isValidSubSport(String sportId, String subSportId) {
		// An unknown sport always gives false. A null sub sport passes only if the sport's list
		// contains null.
		if (mActivityMap.containsKey(sportId)) {
			List<String> subSports = mActivityMap.get(sportId);
			if (subSports.contains(subSportId)) {
				return true;
			}
		}
		return false;
	}
}
