/*
 * Native extension function that parses the JSON string passed as the first argument into
 * AnalyticsSettings and uses it to initialise the context's tracker. All eighteen keys are read
 * before tracker.init runs, so this call configures the tracker either from a complete settings
 * object or not at all. It always returns null, so the caller learns of failures only through the
 * log.
 */
package com.adobe.dmp.viewer.analytics;

import android.util.Log;

import com.adobe.dmp.viewer.extensions.AnalyticsContext;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import org.json.JSONException;
import org.json.JSONObject;

public class InitAnalyticsLibrary implements FREFunction {
	public static final String FUNCTION_NAME = "InitAnalyticsLibrary";
	public static final String TAG = "Analytics";

	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		// These two steps sit outside the try, so an exception from the cast or from
		// getAnalyticsTracker leaves call instead of being logged.
		AnalyticsContext ctxt = (AnalyticsContext)context;
		OmnitureAnalyticsTracker tracker = ctxt.getAnalyticsTracker();
		
		try{
			// A missing argument, bad JSON or a failure inside tracker.init is logged below, and
			// the tracker may be left uninitialised.
			JSONObject settings = new JSONObject(args[0].getAsString());
			tracker.init(extractSettings(settings));
		}
		catch(Exception e){	
			Log.e(TAG, "ERROR " + e.getMessage());
		}
		return null;
	}
	
	/**
	 * Keys are read in order and the first missing or mistyped one stops extraction: it is logged
	 * and thrown on, so init never runs on partial settings.
	 */
	private AnalyticsSettings extractSettings(JSONObject settings) throws JSONException {
		Log.i(TAG, "Extracting Analytics Settings");
		
		AnalyticsSettings analyticsSettings = new AnalyticsSettings();
		
		try{
			// getString coerces non-string JSON values such as numbers to text, while getBoolean
			// accepts a boolean or the strings true and false in any case and throws on anything
			// else.
			analyticsSettings.account = settings.getString(AnalyticsSettings.accountString);
			analyticsSettings.charSet = settings.getString(AnalyticsSettings.charSetString);
			analyticsSettings.currencyCode = settings.getString(AnalyticsSettings.currencyCodeString);
			analyticsSettings.trackingServer = settings.getString(AnalyticsSettings.trackingServerString);
			analyticsSettings.channel = settings.getString(AnalyticsSettings.channelString);
			analyticsSettings.movieID = settings.getString(AnalyticsSettings.movieIDString);
			analyticsSettings.applicationVersion = settings.getString(AnalyticsSettings.applicationVersionString);
			analyticsSettings.segmentID = settings.getString(AnalyticsSettings.segmentIDString);
			analyticsSettings.codeBaseVersion = settings.getString(AnalyticsSettings.codeBaseVersionString);
			analyticsSettings.viewerType = settings.getString(AnalyticsSettings.viewerTypeString);
			analyticsSettings.visitorID = settings.getString(AnalyticsSettings.visitorIDString);
			analyticsSettings.publicationID = settings.getString(AnalyticsSettings.publicationIDString);
			analyticsSettings.isTrackingServiceEnabled = settings.getBoolean(AnalyticsSettings.isTrackingServiceEnabledString);
			analyticsSettings.isOptInDialogEnabled = settings.getBoolean(AnalyticsSettings.isOptInDialogEnabledString);
			analyticsSettings.isSSLEnabled = settings.getBoolean(AnalyticsSettings.isSSLEnabledString);
			analyticsSettings.isDebugTrackingEnabled = settings.getBoolean(AnalyticsSettings.isDebugTrackingEnabledString);
			analyticsSettings.trackClickMap = settings.getBoolean(AnalyticsSettings.trackClickMapString);
			analyticsSettings.trackLocal = settings.getBoolean(AnalyticsSettings.trackLocalString);

			// The full settings, including account and visitor id, are written to the log at info
			// level.
			Log.i(TAG, analyticsSettings.toString());
		}
		catch(JSONException e){
			Log.i(TAG, "JSONException - Could not build AnalyticsSettings : " + e);
			// Rethrowing lets the catch in call log the message again and skip tracker.init.
			throw e;
		}
		
		return analyticsSettings;
	}
}
