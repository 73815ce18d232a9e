/*
 * Carries one analytics configuration as public mutable fields, each paired with a constant giving
 * the JSON key it is read from. InitAnalyticsLibrary fills an instance from the settings object,
 * OmnitureAnalyticsTracker.init reads it and may write visitorID back, and toString renders every
 * key and value for logging.
 */
package com.adobe.dmp.viewer.analytics;

public class AnalyticsSettings {
	/**
	 * Each constant is both the JSON key that extractSettings looks up and the label that toString
	 * prints next to the field value.
	 */
	public static final String accountString = "account";
	public static final String charSetString = "charSet";
	public static final String currencyCodeString = "currencyCode";
	public static final String trackingServerString = "trackingServer";
	public static final String channelString = "channel";
	public static final String movieIDString = "movieID";
	public static final String applicationVersionString = "applicationVersion";
	public static final String segmentIDString = "segmentID";
	public static final String codeBaseVersionString = "codeBaseVersion";
	public static final String viewerTypeString = "viewerType";
	public static final String visitorIDString = "visitorID";
	public static final String isTrackingServiceEnabledString = "isTrackingServiceEnabled";
	public static final String isOptInDialogEnabledString = "isOptInDialogEnabled";
	public static final String isSSLEnabledString = "isSSLEnabled";
	public static final String isDebugTrackingEnabledString = "isDebugTrackingEnabled";
	public static final String trackClickMapString = "trackClickMap";
	public static final String trackLocalString = "trackLocal";
	public static final String publicationIDString = "publicationID";
	
	public String account;
	public String charSet;
	public String currencyCode;
	public String trackingServer;
	public String channel;
	public String movieID;
	public String applicationVersion;
	public String segmentID;
	public String codeBaseVersion;
	public String viewerType; 
	/**
	 * May arrive empty; init then replaces it with the visitor id kept in the tracker's preference
	 * store.
	 */
	public String visitorID; 
	/**
	 * These are Boolean objects rather than primitives, so a fresh instance holds null here until
	 * extraction sets them.
	 */
	public Boolean isTrackingServiceEnabled;
	public Boolean isOptInDialogEnabled;
	public Boolean isSSLEnabled;
	public Boolean isDebugTrackingEnabled;
	public Boolean trackClickMap;
	public Boolean trackLocal;
	public String publicationID;
	
	@Override
	public String toString(){
		// String concatenation prints unset fields as null, so a missing account gives
		// "(account,null)". The debug-tracking pair is printed before the SSL pair, unlike the
		// declaration order.
		return "{ AnalyticsSettings: " +  "(" + accountString + "," + account + ")" + ", (" + charSetString + "," + charSet + ")" +
				", (" + currencyCodeString + "," + currencyCode + ")" + ", (" + trackingServerString + "," + trackingServer + ")" +
				", (" + channelString + "," + channel + ")" + ", (" + movieIDString + "," + movieID + ")" +
				", (" + applicationVersionString + "," + applicationVersion + ")" + ", (" + segmentIDString + "," + segmentID + ")" +
				", (" + codeBaseVersionString + "," + codeBaseVersion + ")" + ", (" + viewerTypeString + "," + viewerType + ")" +
				", (" + visitorIDString + "," + visitorID + ")" + ", (" + isTrackingServiceEnabledString + "," + isTrackingServiceEnabled + ")" + 
				", (" + isOptInDialogEnabledString + "," + isOptInDialogEnabled + ")" + ", (" + isDebugTrackingEnabledString + "," + isDebugTrackingEnabled + ")" + 
				", (" + isSSLEnabledString + "," + isSSLEnabled + ")" + ", (" + trackClickMapString + "," + trackClickMap + ")" + 
				", (" + trackLocalString + "," + trackLocal + ")" + ", (" + publicationIDString + "," + publicationID + ")" +" } ";

	}
}
