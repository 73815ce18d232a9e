/*
 * Sends app and video analytics through the ADMS measurement and media measurement singletons. The
 * constructor stores the activity and a private preference store. init must then run before any
 * track call, because it creates both trackers, applies the settings and writes six persisted
 * values into fixed eVar/prop slots. Each track call blanks every non-persisted value, copies the
 * event's values in, then sends. All fields are static, so every instance shares the last stored
 * activity and preferences.
 */
package com.adobe.dmp.viewer.analytics;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.adobe.adms.measurement.ADMS_Measurement;
import com.adobe.adms.mediameasurement.ADMS_MediaMeasurement;

import java.util.Hashtable;

public class OmnitureAnalyticsTracker {

	public final static String TAG = "Analytics";
	public final static String DEFAULT_PLAYER_NAME = "Android Native Player";
	public final static String DEFAULT_VIDEO_PAGE_NAME = "Video Segment";
	/**
	 * Upper bound for the slot loops in clearForNextEvent, setBaseEvent and getAllVarsList, which
	 * all run from 1 to 75 inclusive.
	 */
	public static final int MAX_EVAR_NUMBER = 75;

	/**
	 * Slots of an event's eVars map read by trackVideoEvent: slot 1 holds the event name it
	 * dispatches on, and slot 26 holds the video name, matching the eVar26 mapping of
	 * a.media.name.
	 */
	public static final int EVENT_NAME_INDEX = 1;
	public static final int VIDEO_NAME_INDEX = 26;

	/**
	 * Persisted slots: init puts each value into the eVar and prop of the same number, and
	 * isPersistedData keeps these slots out of per-event clearing and overwriting.
	 */
	private static final int APP_VERSION_INDEX = 2;
	private static final int PUBLICATION_ID_INDEX = 3;
	private static final int SEGMENT_ID_INDEX = 18;
	private static final int CODEBASE_VERSION_INDEX = 30;
	private static final int VIEWER_TYPE_INDEX = 33;
	private static final int VISITOR_ID_INDEX = 42;

	private static final String APP_MEASUREMENT_PREFS = "APP_MEASUREMENT_CACHE";
	private static final String ADMS_Visitor_ID = "APP_MEASUREMENT_VISITOR_ID";
	private static SharedPreferences prefs = null;

	private static Activity mActivity;
	private static ADMS_Measurement mTracker;
	private static ADMS_MediaMeasurement mMediaTracker;

	public OmnitureAnalyticsTracker(Activity activity) {
		mActivity = activity;
		prefs = mActivity.getApplicationContext().getSharedPreferences(APP_MEASUREMENT_PREFS, Context.MODE_PRIVATE);
	}

	public void init(AnalyticsSettings settings) {
		mTracker = ADMS_Measurement.sharedInstance(mActivity);
		initMediaTracker();

		mTracker.configureMeasurement(settings.account, settings.trackingServer);

		mTracker.setCharSet(settings.charSet);
		mTracker.setCurrencyCode(settings.currencyCode);
		mTracker.setSSL(settings.isSSLEnabled);
		mTracker.setChannel(settings.movieID);
		mTracker.setDebugLogging(settings.isDebugTrackingEnabled);
		mTracker.setOfflineTrackingEnabled(true);

		// Static list of values for App, these req to be associated with every data packet
		// this is the way that we initialize Appmeasurement
		mTracker.setEvar(APP_VERSION_INDEX, settings.applicationVersion);
		mTracker.setProp(APP_VERSION_INDEX, settings.applicationVersion);

		mTracker.setEvar(SEGMENT_ID_INDEX, settings.segmentID);
		mTracker.setProp(SEGMENT_ID_INDEX, settings.segmentID);

		mTracker.setEvar(CODEBASE_VERSION_INDEX, settings.codeBaseVersion);
		mTracker.setProp(CODEBASE_VERSION_INDEX, settings.codeBaseVersion);

		mTracker.setEvar(VIEWER_TYPE_INDEX, settings.viewerType);
		mTracker.setProp(VIEWER_TYPE_INDEX, settings.viewerType);
		
		mTracker.setEvar(PUBLICATION_ID_INDEX, settings.publicationID);
		mTracker.setProp(PUBLICATION_ID_INDEX, settings.publicationID);
		
		// A supplied visitor id is set before startActivity. An empty one is filled in only
		// afterwards, from the preference store, and written back into settings; if nothing is
		// stored, null becomes the slot value.
		if (settings.visitorID.length() != 0) {
			mTracker.setEvar(VISITOR_ID_INDEX, settings.visitorID);
			mTracker.setProp(VISITOR_ID_INDEX, settings.visitorID);
		}
		
		mTracker.startActivity(mActivity);
		
		if (settings.visitorID.length() == 0) {
			settings.visitorID = getDefaultVisitorId();
			mTracker.setEvar(VISITOR_ID_INDEX, settings.visitorID);
			mTracker.setProp(VISITOR_ID_INDEX, settings.visitorID);
		}
	}

	private void initMediaTracker() {
		mMediaTracker = ADMS_MediaMeasurement.sharedInstance();

		Hashtable<String, Object> contextDataMapping = new Hashtable<String, Object>();
		contextDataMapping.put("a.media.name", "eVar26,prop26");
		contextDataMapping.put("a.media.segment", "eVar28");
		contextDataMapping.put("a.contentType", "eVar9");
		contextDataMapping.put("a.media.timePlayed", "event37");
		contextDataMapping.put("a.media.view", "event38");
		contextDataMapping.put("a.media.segmentView", "event36");
		contextDataMapping.put("a.media.complete", "event39");
		// Milestones fall at 25, 50 and 75 percent of the video, with segments split at those
		// points.
		mMediaTracker.trackMilestones = "25,50,75";
		mMediaTracker.segmentByMilestones = true;
		mMediaTracker.contextDataMapping = contextDataMapping;
		mMediaTracker.trackVars = getAllVarsList();
	}
	
	public String getDefaultVisitorId() {
		return prefs.getString(ADMS_Visitor_ID, null);
	}
	
	private String getAllVarsList() {
		String vars = "events";
		// Builds "events" followed by eVarN and propN for N from 1 to 75, giving
		// "events,eVar1,prop1,...,eVar75,prop75", 151 names in all.
		for (int i = 1; i <= MAX_EVAR_NUMBER; ++ i) {
			vars += ",eVar" + i + ",prop" + i;
		}
		return vars;
	}

	public void trackEvent(AnalyticsBaseEvent analyticsEvent) {
		clearForNextEvent();
		setBaseEvent(analyticsEvent);

		// Content events go out as a page view with the app state taken from pageName; all other
		// events go out as a link call of type "o" named by pageName.
		if (analyticsEvent.isContent) {
			mTracker.track();
		} else {
			mTracker.trackLink(null, "o", analyticsEvent.pageName, null, null);
		}
	}

	/**
	 * Dispatches on the event name in slot 1: Video Started opens the item at its total duration
	 * and plays it, Video Stopped stops and closes it, and Resumed and Paused play or stop it. Any
	 * other name only sets the app state, which always ends as Video Segment.
	 */
	public void trackVideoEvent(AnalyticsBaseEvent videoEvent, double totalVideoDuration, double elapsedTime) {
		clearForNextEvent();
		setBaseEvent(videoEvent);

		// If the activity is Video Start we call "open"
		if (videoEvent.eVars.get(EVENT_NAME_INDEX).equals("Video Started")) {
			mMediaTracker.open(videoEvent.eVars.get(VIDEO_NAME_INDEX), totalVideoDuration, DEFAULT_PLAYER_NAME);
			mMediaTracker.play(videoEvent.eVars.get(VIDEO_NAME_INDEX), elapsedTime);
		}
		// Since ADMS does not consider Resume and Pause as events with corresponding tracker
		// calls, for doing those explicitly we set the appState to Video Segment and call
		// play and stop respectively
		else if (videoEvent.eVars.get(EVENT_NAME_INDEX).equals("Video Stopped")) {
			mMediaTracker.stop(videoEvent.eVars.get(VIDEO_NAME_INDEX), elapsedTime);
			mMediaTracker.close(videoEvent.eVars.get(VIDEO_NAME_INDEX));
		} else if (videoEvent.eVars.get(EVENT_NAME_INDEX).equals("Video Resumed")) {
			mTracker.setAppState(DEFAULT_VIDEO_PAGE_NAME);
			mMediaTracker.play(videoEvent.eVars.get(VIDEO_NAME_INDEX), elapsedTime);
		} else if (videoEvent.eVars.get(EVENT_NAME_INDEX).equals("Video Paused")) {
			mTracker.setAppState(DEFAULT_VIDEO_PAGE_NAME);
			mMediaTracker.stop(videoEvent.eVars.get(VIDEO_NAME_INDEX), elapsedTime);
		}
		mTracker.setAppState(DEFAULT_VIDEO_PAGE_NAME);
	}

	// Clear all values to be sent out except the ones which are initialized
	// except the ones that remain static
	private void clearForNextEvent() {
		// Empty strings blank the values so nothing from the previous event is sent again; the six
		// persisted slots are skipped and stay on every hit.
		mTracker.setProducts("");
		mTracker.setAppState("");
		mTracker.setEvents("");

		for (int i = 1; i <= MAX_EVAR_NUMBER; i++) {
			if (!isPersistedData(i)) {
				mTracker.setEvar(i, "");
				mTracker.setProp(i, "");
			}
		}
	}

	// Sets all the base level variables into the measurement stack
	private void setBaseEvent(AnalyticsBaseEvent baseEvent) {

		if (baseEvent.products != null)
			mTracker.setProducts(baseEvent.products);
		if (baseEvent.pageName != null)
			mTracker.setAppState(baseEvent.pageName);

		mTracker.setEvents(baseEvent.events);

		for (int m = 1; m <= MAX_EVAR_NUMBER; m++) {
			// Persisted slots are skipped even when the event supplies them, so an event cannot
			// override the values set in init; slots absent from the map stay blank.
			if (!isPersistedData(m))
				if (baseEvent.eVars.containsKey(m)) {
					mTracker.setEvar(m, baseEvent.eVars.get(m));
					mTracker.setProp(m, baseEvent.eVars.get(m));
				} // if
		} // for
	}
	
	// PersistedData - Application -2,PublicationInfo - 3,SegmentID - 18, Codebase - 30, ViewerType - 33,VisitorID - 42
	private boolean isPersistedData(int index) {
		return ((index == APP_VERSION_INDEX) || (index == SEGMENT_ID_INDEX) || (index == CODEBASE_VERSION_INDEX) || (index == VIEWER_TYPE_INDEX)
				|| (index == VISITOR_ID_INDEX) || (index == PUBLICATION_ID_INDEX));
	}

	public void dispose() {
		// Pairs with startActivity in init; nothing to stop if init never ran.
		if (mTracker != null)
			mTracker.stopActivity();
	}
}
