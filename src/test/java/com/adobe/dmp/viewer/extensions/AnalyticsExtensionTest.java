/*
 * Runs the analytics extension's functions through its context with lenient JSON settings and
 * events, then checks what the measurement singleton recorded. setUp builds a fresh context on
 * each test, but the measurement instance is shared across tests, so hits pile up. track()
 * therefore measures the change in hit count rather than absolute positions. The tests cover how
 * settings map to hit fields and slots, video event sequencing, visitor id fallback, session
 * lifetime and swallowed bad input.
 */
package com.adobe.dmp.viewer.extensions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;

import com.adobe.adms.measurement.ADMS_Measurement;
import com.adobe.adms.mediameasurement.ADMS_MediaMeasurement;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;

/** The analytics extension as the runtime drives it, with JSON settings and events. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsExtensionTest {
	/**
	 * Written in the lenient syntax org.json accepts, with single quotes and unquoted keys. The
	 * tests show these values landing in hits: account as reportSuite, movieID as channel, and
	 * applicationVersion, publicationID, segmentID, codeBaseVersion, viewerType and visitorID in
	 * slots 2, 3, 18, 30, 33 and 42.
	 */
	private static final String SETTINGS = "{account:'suite1', charSet:'UTF-8', currencyCode:'USD',"
		+ " trackingServer:'stats.local', channel:'unused', movieID:'movie7', applicationVersion:'2.1',"
		+ " segmentID:'seg', codeBaseVersion:'cb9', viewerType:'phone', visitorID:'VISITOR-1',"
		+ " publicationID:'pub4', isTrackingServiceEnabled:true, isOptInDialogEnabled:false,"
		+ " isSSLEnabled:true, isDebugTrackingEnabled:false, trackClickMap:false, trackLocal:true}";

	private Activity activity;
	private FREContext context;
	private ADMS_Measurement measurement;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		AnalyticsExtension extension = new AnalyticsExtension();
		extension.initialize();
		context = extension.createContext("");
		context.setActivity(activity);
		// The same instance on every test, so its hits and slot values carry over between tests.
		measurement = ADMS_Measurement.sharedInstance(activity);
	}

	@After
	public void tearDown() {
		// Disposing the context also stops the measurement session.
		context.dispose();
	}

	private FREObject call(String function, String json) throws Exception {
		return context.getFunctions().get(function).call(context, new FREObject[] {FREObject.newObject(json)});
	}

	/** Tracks the event and returns the hit it recorded. */
	private Map<String, String> track(String event) throws Exception {
		// getHits returns the live list, so its size read after the call shows the new hit.
		List<Map<String, String>> hits = measurement.getHits();
		int before = hits.size();
		assertNull(call("TrackAnalyticsEvent", event));
		assertEquals(before + 1, hits.size());
		return hits.get(before);
	}

	private static void assertSlot(Map<String, String> hit, int slot, String value) {
		assertEquals(value, hit.get("eVar" + slot));
		assertEquals(value, hit.get("prop" + slot));
	}

	@Test
	public void initStartsTheMeasurementAndAContentEventIsAPageView() throws Exception {
		// Three functions are registered: InitAnalyticsLibrary, TrackAnalyticsEvent and
		// GetAnalyticsProperties.
		assertEquals(3, context.getFunctions().size());
		assertNull(call("InitAnalyticsLibrary", SETTINGS));
		assertTrue(measurement.isActivityStarted());
		Map<String, String> hit = track("{isContent:true, pageName:'Cover', events:'event3', products:';Issue 5',"
			+ " eVars:{'1':'Page View', '12':'cover'}}");
		assertEquals("suite1", hit.get("reportSuite"));
		assertEquals("stats.local", hit.get("trackingServer"));
		assertEquals("movie7", hit.get("channel"));
		assertEquals("Cover", hit.get("pageName"));
		assertEquals("event3", hit.get("events"));
		assertEquals(";Issue 5", hit.get("products"));
		// A content event is a page view, so it carries no link fields.
		assertNull(hit.get("linkType"));
		assertSlot(hit, 1, "Page View");
		assertSlot(hit, 12, "cover");
		// Slots 2, 3, 18, 30, 33 and 42 come from the settings, not from the event.
		assertSlot(hit, 2, "2.1");
		assertSlot(hit, 3, "pub4");
		assertSlot(hit, 18, "seg");
		assertSlot(hit, 30, "cb9");
		assertSlot(hit, 33, "phone");
		assertSlot(hit, 42, "VISITOR-1");
	}

	@Test
	public void otherEventIsALinkAndKeepsPersistedSlots() throws Exception {
		call("InitAnalyticsLibrary", SETTINGS);
		track("{isContent:true, pageName:'Cover', eVars:{'12':'cover'}}");
		// The event also tries slots 2 and 42, but the hit keeps the settings values 2.1 and
		// VISITOR-1. A non-content event becomes an "o" link hit.
		Map<String, String> hit = track("{isContent:false, pageName:'Share', eVars:{'2':'9.9', '42':'other', '5':'mail'}}");
		assertEquals("o", hit.get("linkType"));
		assertEquals("Share", hit.get("linkName"));
		assertEquals("Share", hit.get("pageName"));
		assertSlot(hit, 5, "mail");
		assertSlot(hit, 2, "2.1");
		assertSlot(hit, 42, "VISITOR-1");
		// Slot 12 from the earlier page view does not carry over to this hit, and products comes
		// back as an empty string.
		assertSlot(hit, 12, null);
		assertEquals("", hit.get("products"));
	}

	@Test
	public void videoEventsDriveTheMediaTracker() throws Exception {
		call("InitAnalyticsLibrary", SETTINGS);
		List<String> calls = ADMS_MediaMeasurement.sharedInstance().getCalls();
		int before = calls.size();
		// The slot 1 text chooses the media call, and slot 26 names the media. Started gives open
		// at 120.0 and play at 0; Paused gives stop at 30; Resumed gives play at 30; Stopped gives
		// stop at 45.5 and then close.
		call("TrackAnalyticsEvent", "{eVars:{'1':'Video Started', '26':'intro.mp4'}, totalVideoDuration:120, elapsedTime:0}");
		call("TrackAnalyticsEvent", "{eVars:{'1':'Video Paused', '26':'intro.mp4'}, totalVideoDuration:120, elapsedTime:30}");
		call("TrackAnalyticsEvent", "{eVars:{'1':'Video Resumed', '26':'intro.mp4'}, totalVideoDuration:120, elapsedTime:30}");
		call("TrackAnalyticsEvent", "{eVars:{'1':'Video Stopped', '26':'intro.mp4'}, totalVideoDuration:120, elapsedTime:45.5}");
		assertEquals("[open(intro.mp4, 120.0, Android Native Player), play(intro.mp4, 0.0),"
			+ " stop(intro.mp4, 30.0), play(intro.mp4, 30.0), stop(intro.mp4, 45.5), close(intro.mp4)]",
			calls.subList(before, calls.size()).toString());
	}

	@Test
	public void emptyVisitorIdTakesTheStoredOneAndPropertiesReturnIt() throws Exception {
		// An empty visitorID makes init use the id that startActivity keeps in the activity's
		// shared preferences.
		call("InitAnalyticsLibrary", SETTINGS.replace("'VISITOR-1'", "''"));
		String stored = activity.getSharedPreferences("APP_MEASUREMENT_CACHE", 0).getString("APP_MEASUREMENT_VISITOR_ID", null);
		assertNotNull(stored);
		JSONObject properties = new JSONObject(call("GetAnalyticsProperties", "").getAsString());
		assertEquals(stored, properties.getString("DEFAULT_VISITOR_ID"));
		assertSlot(track("{isContent:true, pageName:'Cover'}"), 42, stored);
	}

	@Test
	public void disposeStopsTheSession() throws Exception {
		call("InitAnalyticsLibrary", SETTINGS);
		assertTrue(measurement.isActivityStarted());
		context.dispose();
		assertFalse(measurement.isActivityStarted());
	}

	@Test
	public void badSettingsAndEventsAreSwallowed() throws Exception {
		// Without a visitorID key, init fails quietly and no session starts.
		assertNull(call("InitAnalyticsLibrary", SETTINGS.replace("visitorID:'VISITOR-1',", "")));
		assertFalse(measurement.isActivityStarted());
		assertNull(call("InitAnalyticsLibrary", "not json"));
		assertFalse(measurement.isActivityStarted());
		int before = measurement.getHits().size();
		// 'maybe' is not a boolean, and [] is not an object; both events are dropped without a hit
		// and without throwing.
		assertNull(call("TrackAnalyticsEvent", "{isContent:'maybe'}"));
		assertNull(call("TrackAnalyticsEvent", "[]"));
		assertEquals(before, measurement.getHits().size());
	}
}
