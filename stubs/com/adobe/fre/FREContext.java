// Stand-in for the extension runtime's Java API (the host is not here): a context an extension
// creates. The host hands it an Activity and reads its status events, which arrive from any thread.
package com.adobe.fre;

import android.app.Activity;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public abstract class FREContext
{
    /** One status event: its code and its level, as the extension sent them. */
    public static class StatusEvent
    {
        public final String code;
        public final String level;

        StatusEvent(String code, String level)
        {
            this.code = code;
            this.level = level;
        }
    }

    private final BlockingQueue<StatusEvent> mStatusEvents = new LinkedBlockingQueue<StatusEvent>();
    private Activity mActivity;

    public abstract Map<String, FREFunction> getFunctions();

    public abstract void dispose();

    public Activity getActivity()
    {
        return mActivity;
    }

    /** Called by the host before it calls the context's functions. */
    public void setActivity(Activity activity)
    {
        mActivity = activity;
    }

    /**
     * Queues the event for takeStatusEvent here, unlike the runtime, which delivers it to
     * ActionScript as a StatusEvent.
     */
    public void dispatchStatusEventAsync(String code, String level)
    {
        mStatusEvents.add(new StatusEvent(code, level));
    }

    /** Called by the host: the next status event in the order sent, or null after the timeout. */
    public StatusEvent takeStatusEvent(long timeoutMillis) throws InterruptedException
    {
        return mStatusEvents.poll(timeoutMillis, TimeUnit.MILLISECONDS);
    }
}
