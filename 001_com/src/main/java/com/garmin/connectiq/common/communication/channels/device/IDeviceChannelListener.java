/*
 * Declares the callbacks fired for each app lifecycle event decoded from the shell. It also
 * defines AppInfo, which parses the optional extra token of an app-terminated message. That token
 * is a "|"-separated list of "tag:value" pairs with case-insensitive tags. "bkgdEvts" carries an
 * integer bitmask of registered background events, while "keepConsoleAlive" and "backgroundApp"
 * act as flags whenever they are present.
 */
package com.garmin.connectiq.common.communication.channels.device;

import java.util.UUID;

public interface IDeviceChannelListener {

	public void appStarted(UUID appId);
	public void appSignatureCheckFailed(UUID appId);
	public void appLaunching(UUID appId);
	public void appLaunchFailed(UUID appId);
	public void appTerminated(UUID appId, AppInfo appInfo);
	public void appCrashed(UUID appId);
	public void restartRequested(UUID appId);
	
	public static class AppInfo {
        public enum BackgroundEventType {
            BKGD_TEMPORAL_EVENT(0),
            BKGD_SLEEP_EVENT(1),
            BKGD_WAKE_EVENT(2),
            BKGD_STEP_GOAL_EVENT(3),
            BKGD_FLOORS_GOAL_EVENT(4),
            BKGD_ACTIVITY_GOAL_EVENT(5),
            BKGD_STEPS_PROGRESS_EVENT(6),
            BKGD_OAUTH_RESPONSE_EVENT(7);
            
            private final int mValue;
            
            /**
             * Each constant holds a single bit, 1 << position; for example,
             * BKGD_STEP_GOAL_EVENT(3) is 8, so a mask of 9 means the temporal and step-goal
             * events.
             */
            BackgroundEventType(int bitPos) {
                mValue = 1 << bitPos;
            }
            
            public int getValue() {
                return mValue;
            }
        }
		final String BACKGROUND_EVTS_TAG = "bkgdEvts";
		final String KEEP_CONSOLE_ALIVE_COMMAND_TAG = "keepConsoleAlive";
		final String BACKGROUND_APP_TAG = "backgroundApp";
		
		private int mBackgroundEvents;
		private boolean mKeepConsoleAlive;
		private boolean mIsBackgroundApp;
		
		/**
		 * For example, "bkgdEvts:1|backgroundApp" gives a mask of 1, keepConsoleAlive true
		 * (implied by the temporal bit) and isBackgroundApp true. An empty string, or only unknown
		 * tags, leaves the mask at 0 and both flags false.
		 */
		public AppInfo(String appInfoMsg) {
			
			if (appInfoMsg.length() > 0) {
				String[] infoPairs = appInfoMsg.split("\\|");
				for (String infoPair : infoPairs) {
					String[] infos = infoPair.split(":");
					if (infos.length > 0) {
						if (BACKGROUND_EVTS_TAG.equalsIgnoreCase(infos[0])) {
							// The mask is read only while it is still 0, so the first nonzero
							// value wins: "bkgdEvts:0|bkgdEvts:4" yields 4. A non-numeric value
							// makes Integer.parseInt throw NumberFormatException out of the
							// constructor.
							if ((2 == infos.length) && (0 == mBackgroundEvents)){
								mBackgroundEvents = Integer.parseInt(infos[1]);
								// The OR keeps any earlier keepConsoleAlive tag and also turns the
								// flag on whenever a temporal event is registered.
								mKeepConsoleAlive |= hasTemporalEvent();
							}
						} else if (KEEP_CONSOLE_ALIVE_COMMAND_TAG.equalsIgnoreCase(infos[0])) {
							mKeepConsoleAlive = true;
						} else if (BACKGROUND_APP_TAG.equalsIgnoreCase(infos[0])) {
							mIsBackgroundApp = true;
						}
					}
				}
			}
		}
		
		public boolean hasTemporalEvent() {
		    return hasBackgroundEvent(BackgroundEventType.BKGD_TEMPORAL_EVENT);
		}
		
		/**
		 * True if any bit of the type's mask is set in the parsed bitmask.
		 */
		public boolean hasBackgroundEvent(BackgroundEventType evtType) {
		    return (0!=(mBackgroundEvents&evtType.getValue()));
		}
		
		public boolean keepConsoleAlive() {
		    return mKeepConsoleAlive;
		}
		
		public boolean isBackgroundApp() {
			return mIsBackgroundApp;
		}

		/**
		 * A mask of 9 prints "
		 * [RegisteredBackgroundEvents:BKGD_TEMPORAL_EVENT|BKGD_STEP_GOAL_EVENT]", with a leading
		 * space. A mask of 0 prints an empty string, and bits above the eight defined types are
		 * not named.
		 */
		@Override
		public String toString() {
			String str = "";
			if (0 != mBackgroundEvents) {
				boolean foundFirst = false;
				str = " [RegisteredBackgroundEvents:";
                for(BackgroundEventType evtType : BackgroundEventType.values()) {
                    if(hasBackgroundEvent(evtType)) {
                        str += ((foundFirst ? "|" : "") + evtType.name());
                        foundFirst = true;
                    }
				}
				str += "]";
			}

			return str;
		}
	}
}
