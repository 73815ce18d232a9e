/*
 * Native extension function that returns the tracker's stored default visitor id as a JSON string
 * under DEFAULT_VISITOR_ID; any failure is logged and null is returned.
 */
package com.adobe.dmp.viewer.analytics;

import android.util.Log;

import com.adobe.dmp.viewer.extensions.AnalyticsContext;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import org.json.JSONObject;

public class GetAnalyticsProperties  implements FREFunction {
	public static final String FUNCTION_NAME = "GetAnalyticsProperties";
	public static final String TAG = "Analytics";

	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		AnalyticsContext ctxt = (AnalyticsContext)context;
		OmnitureAnalyticsTracker tracker = ctxt.getAnalyticsTracker();
		
		FREObject result = null;
		JSONObject properties = new JSONObject();
		try {
			// put with a null value removes the key, so with no stored id the caller receives
			// "{}".
			properties.put("DEFAULT_VISITOR_ID", tracker.getDefaultVisitorId());
			result = FREObject.newObject(properties.toString());
		}
		catch (Exception e) {
			Log.e(TAG, "ERROR " + e.getMessage());
		}
		
		return result;
	}
}
