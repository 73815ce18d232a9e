// Stand-in for the measurement library (an analytics service that is not here): it keeps the
// configuration and variables it is given and records each hit where the host and the tests can
// read it, and logs it; nothing is sent.
package com.adobe.adms.measurement;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

public class ADMS_Measurement
{
    private static final String TAG = "ADMS_Measurement";
    private static final String CACHE_PREFS = "APP_MEASUREMENT_CACHE";
    private static final String VISITOR_ID_KEY = "APP_MEASUREMENT_VISITOR_ID";
    private static ADMS_Measurement sInstance;

    private final List<Map<String, String>> mHits = new ArrayList<Map<String, String>>();
    private final Map<Integer, String> mEvars = new TreeMap<Integer, String>();
    private final Map<Integer, String> mProps = new TreeMap<Integer, String>();
    private String mReportSuite;
    private String mTrackingServer;
    private String mCharSet;
    private String mCurrencyCode;
    private boolean mSSL;
    private String mChannel;
    private boolean mDebugLogging;
    private boolean mOfflineTrackingEnabled;
    private String mAppState;
    private String mEvents;
    private String mProducts;
    private boolean mActivityStarted;

    private ADMS_Measurement()
    {
    }

    public static synchronized ADMS_Measurement sharedInstance(Activity activity)
    {
        if (sInstance == null) {
            sInstance = new ADMS_Measurement();
        }
        return sInstance;
    }

    public void configureMeasurement(String reportSuiteIDs, String trackingServer)
    {
        mReportSuite = reportSuiteIDs;
        mTrackingServer = trackingServer;
    }

    public void setCharSet(String charSet) { mCharSet = charSet; }

    public void setCurrencyCode(String currencyCode) { mCurrencyCode = currencyCode; }

    public void setSSL(boolean ssl) { mSSL = ssl; }

    public void setChannel(String channel) { mChannel = channel; }

    public void setDebugLogging(boolean debugLogging) { mDebugLogging = debugLogging; }

    public void setOfflineTrackingEnabled(boolean enabled) { mOfflineTrackingEnabled = enabled; }

    public void setAppState(String appState) { mAppState = appState; }

    public void setEvents(String events) { mEvents = events; }

    public void setProducts(String products) { mProducts = products; }

    public void setEvar(int index, String value) { mEvars.put(index, value); }

    public void setProp(int index, String value) { mProps.put(index, value); }

    /** Stores a new visitor id in the activity's cache when none is stored, and starts a session. */
    public void startActivity(Activity activity)
    {
        SharedPreferences prefs = activity.getApplicationContext().getSharedPreferences(CACHE_PREFS, Context.MODE_PRIVATE);
        if (prefs.getString(VISITOR_ID_KEY, null) == null) {
            prefs.edit().putString(VISITOR_ID_KEY, UUID.randomUUID().toString().replace("-", "").toUpperCase()).commit();
        }
        mActivityStarted = true;
        Log.i(TAG, "Session started; SSL " + mSSL + ", charset " + mCharSet + ", currency " + mCurrencyCode
            + ", debug " + mDebugLogging + ", offline " + mOfflineTrackingEnabled);
    }

    public void stopActivity()
    {
        mActivityStarted = false;
        Log.i(TAG, "Session stopped");
    }

    /** Records a page view. */
    public void track()
    {
        record(null, null);
    }

    /** Records a link hit of the given type ("o" for other) and name. */
    public void trackLink(String linkURL, String linkType, String linkName,
                          Hashtable<String, Object> contextData, Hashtable<String, Object> variables)
    {
        record(linkType, linkName);
    }

    public boolean isActivityStarted()
    {
        return mActivityStarted;
    }

    /** The hits recorded so far, oldest first. */
    public List<Map<String, String>> getHits()
    {
        return mHits;
    }

    private void record(String linkType, String linkName)
    {
        Map<String, String> hit = new LinkedHashMap<String, String>();
        hit.put("reportSuite", mReportSuite);
        hit.put("trackingServer", mTrackingServer);
        hit.put("pageName", mAppState);
        hit.put("channel", mChannel);
        hit.put("events", mEvents);
        hit.put("products", mProducts);
        putNonEmpty(hit, "eVar", mEvars);
        putNonEmpty(hit, "prop", mProps);
        if (linkType != null) {
            hit.put("linkType", linkType);
            hit.put("linkName", linkName);
        }
        mHits.add(hit);
        Log.i(TAG, "Hit " + hit);
    }

    private static void putNonEmpty(Map<String, String> hit, String prefix, Map<Integer, String> variables)
    {
        for (Map.Entry<Integer, String> variable : variables.entrySet()) {
            if (variable.getValue() != null && variable.getValue().length() != 0) {
                hit.put(prefix + variable.getKey(), variable.getValue());
            }
        }
    }
}
