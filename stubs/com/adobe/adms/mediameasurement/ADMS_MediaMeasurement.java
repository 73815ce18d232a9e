// Stand-in for the media measurement library (an analytics service that is not here): it keeps the
// settings it is given and records each open, play, stop and close call with its arguments, where
// the host and the tests can read them, and logs it; nothing is sent.
package com.adobe.adms.mediameasurement;

import android.util.Log;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class ADMS_MediaMeasurement
{
    private static final String TAG = "ADMS_MediaMeasurement";
    private static ADMS_MediaMeasurement sInstance;

    public String trackMilestones;
    public boolean segmentByMilestones;
    public Hashtable<String, Object> contextDataMapping;
    public String trackVars;

    private final List<String> mCalls = new ArrayList<String>();

    private ADMS_MediaMeasurement()
    {
    }

    public static synchronized ADMS_MediaMeasurement sharedInstance()
    {
        if (sInstance == null) {
            sInstance = new ADMS_MediaMeasurement();
        }
        return sInstance;
    }

    public void open(String name, double length, String playerName)
    {
        record("open(" + name + ", " + length + ", " + playerName + ")");
    }

    public void play(String name, double offset)
    {
        record("play(" + name + ", " + offset + ")");
    }

    public void stop(String name, double offset)
    {
        record("stop(" + name + ", " + offset + ")");
    }

    public void close(String name)
    {
        record("close(" + name + ")");
    }

    /** The calls recorded so far, oldest first, each as name(arguments). */
    public List<String> getCalls()
    {
        return mCalls;
    }

    private void record(String call)
    {
        mCalls.add(call);
        Log.i(TAG, call + "; milestones " + trackMilestones + ", segment by milestones " + segmentByMilestones);
    }
}
