/*
 * Turns one JSON event from the caller into an AnalyticsBaseEvent and sends it to the context's
 * OmnitureAnalyticsTracker. call() casts the context to reach the tracker, extractEvent() copies
 * the keys it knows, and the parsed event chooses between the video and plain tracking calls.
 */
package com.adobe.dmp.viewer.analytics;

import android.util.Log;

import com.adobe.dmp.viewer.extensions.AnalyticsContext;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import org.json.JSONObject;

import java.util.Iterator;

/**
 * Native extension function that parses the JSON event in args[0] and hands it to the tracker. An
 * event that carries totalVideoDuration and elapsedTime is a video event.
 */
public class TrackAnalyticsEvent implements FREFunction {
	public static final String FUNCTION_NAME = "TrackAnalyticsEvent";
	public static final String TAG = "Analytics";

	public static final String isContentString = "isContent";
	public static final String pageNameString = "pageName";
	public static final String productsString = "products";
	public static final String eventsString = "events";
	public static final String eVarsString = "eVars";
	public static final String totalVideoDurationString = "totalVideoDuration";
	public static final String elapsedTimeString = "elapsedTime";

	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		// The context must be an AnalyticsContext; any other context type throws a
		// ClassCastException here, before the try.
		AnalyticsContext ctxt = (AnalyticsContext)context;
		OmnitureAnalyticsTracker tracker = ctxt.getAnalyticsTracker();

		try {
			// A missing argument, text that is not a JSON object, or a badly typed key all throw
			// inside this try. They are logged at 236 and the event is dropped, and null is
			// returned in every case.
			JSONObject event = new JSONObject(args[0].getAsString());
			AnalyticsBaseEvent analyticsEvent = extractEvent(event);
			// Both keys are needed; an event with only elapsedTime goes to trackEvent and loses
			// its timing.
			if (event.has(totalVideoDurationString) && event.has(elapsedTimeString)) {
				tracker.trackVideoEvent(analyticsEvent, event.getDouble(totalVideoDurationString),
						event.getDouble(elapsedTimeString));
			}
			else {
				tracker.trackEvent(analyticsEvent);
			}
		}
		catch (Exception e) {
			Log.e(TAG, "Could not track event : " + e);
		}
		return null;
	}

	/**
	 * An absent key leaves its field unset.
	 */
	private AnalyticsBaseEvent extractEvent(JSONObject event) throws Exception {
		AnalyticsBaseEvent analyticsEvent = new AnalyticsBaseEvent();
		if (event.has(isContentString))
			analyticsEvent.isContent = event.getBoolean(isContentString);
		if (event.has(pageNameString))
			analyticsEvent.pageName = event.getString(pageNameString);
		if (event.has(productsString))
			analyticsEvent.products = event.getString(productsString);
		if (event.has(eventsString))
			analyticsEvent.events = event.getString(eventsString);

		if (event.has(eVarsString)) {
			JSONObject eVars = event.getJSONObject(eVarsString);
			Iterator<String> slots = eVars.keys();
			while (slots.hasNext()) {
				String slot = slots.next();
				// Slot keys must parse as integers: "12" gives slot 12, while a key like "a"
				// throws NumberFormatException and drops the whole event.
				analyticsEvent.eVars.put(Integer.parseInt(slot), eVars.getString(slot));
			}
		}
		return analyticsEvent;
	}
}
