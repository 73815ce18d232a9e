package com.adobe.dmp.viewer.extensions;

import com.adobe.dmp.viewer.analytics.GetAnalyticsProperties;
import com.adobe.dmp.viewer.analytics.InitAnalyticsLibrary;
import com.adobe.dmp.viewer.analytics.OmnitureAnalyticsTracker;
import com.adobe.dmp.viewer.analytics.TrackAnalyticsEvent;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;

import java.util.HashMap;
import java.util.Map;

public class AnalyticsContext  extends FREContext 
{  
	/// Static Members
	public static final String TAG = "AnalyticsContext";
	
	/**
	 * Created on first use from getAnalyticsTracker, so it stays null until a function asks for
	 * it.
	 */
	private OmnitureAnalyticsTracker analyticsTracker = null;
	
	public OmnitureAnalyticsTracker getAnalyticsTracker()
	{
		if (analyticsTracker == null){
			// Built lazily because the activity is read from the context only when the tracker is
			// first needed.
			analyticsTracker = new OmnitureAnalyticsTracker(getActivity());
		}
		return analyticsTracker;
	}
    
	// ---------------------------------------------------------------------------------
	// FREContext-specific

	/**
	 * Clean-up context
	 */
	public void dispose() 
	{
		// The tracker may never have been created, so dispose only touches it when a caller asked
		// for it.
		if (null != analyticsTracker) {
			analyticsTracker.dispose();
		}
	}

	/**
	 * Creates the list of functions (FREExtension calls) that are available to the client.
	 * Each entry includes the name to be used on the client side to call the function, 
	 * plus the handler class that processes that function.
	 */
	public Map<String, FREFunction> getFunctions() 
	{
		// A new map and new handler instances are built on every call.
		Map<String, FREFunction> functionMap = new HashMap<String, FREFunction>();

		functionMap.put( InitAnalyticsLibrary.FUNCTION_NAME, new InitAnalyticsLibrary());
		functionMap.put( TrackAnalyticsEvent.FUNCTION_NAME, new TrackAnalyticsEvent());
		functionMap.put( GetAnalyticsProperties.FUNCTION_NAME, new GetAnalyticsProperties()); 
	    
		return functionMap;
	}

	
}
