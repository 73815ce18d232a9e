/*
 * Drives the PDF and analytics extensions the way their host runtime would, picking the work from
 * system properties. Each path builds its extension, initializes it, creates contexts tied to the
 * one Activity, and calls functions by name through call(). failed() checks direct results by
 * detecting and printing Error objects. eventOk() handles results that come later by blocking on
 * the context's status event queue. showPdf opens a file, lists page sizes and writes page 1 to a
 * PNG through writePng; trackEvents feeds settings and then events, and prints what the
 * measurement singletons recorded.
 */
package host;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;

import com.adobe.adms.measurement.ADMS_Measurement;
import com.adobe.adms.mediameasurement.ADMS_MediaMeasurement;
import com.adobe.dmp.viewer.extensions.AnalyticsExtension;
import com.adobe.fre.FREBitmapData;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;
import com.adobe.fre.FREObject;
import com.adobe.pdf.renderer.PDFExtension;

/**
 * Does the runtime's part on the user's input, under Robolectric: loads the extensions, hands
 * their contexts an Activity, calls their functions and prints what comes back. Error objects and
 * error status events are printed, not thrown. Run it with mvn test -Dtest=HostExample and
 * -Dpdf=FILE [-Dout=PNG] and/or -Dsettings=FILE -Devents=FILE.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
	/**
	 * Built once in run() before either path starts; context() attaches it to every context, and
	 * trackEvents uses it to reach the measurement singleton.
	 */
	private Activity activity;

	@Test
	public void run() throws Exception {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		String pdf = System.getProperty("pdf");
		String settings = System.getProperty("settings");
		String events = System.getProperty("events");
		// Only prints the usage; it does not return, so each branch below is simply skipped when
		// its properties are missing.
		if (pdf == null && (settings == null || events == null)) {
			System.out.println("Give -Dpdf=FILE [-Dout=PNG], or -Dsettings=FILE -Devents=FILE");
		}
		if (pdf != null) {
			showPdf(pdf, System.getProperty("out", "page1.png"));
		}
		if (settings != null && events != null) {
			// Settings go to the extension as raw text, but the events file must parse as a JSON
			// array; each element is turned back into JSON text below.
			trackEvents(read(settings), new JSONArray(read(events)));
		}
	}

	private void showPdf(String path, String out) throws Exception {
		FREExtension extension = new PDFExtension();
		// initialize() comes before createContext, in the order the tests also use.
		extension.initialize();
		FREContext document = context(extension, "document");
		// Both contexts come from one extension: the document context hands out claim checks that
		// the renderer context redeems.
		FREContext renderer = context(extension, "renderer");
		try {
			// openDocument reports success only through a status event, so a call that returns no
			// error still needs the documentOpen_OK event. The || skips the wait when the call
			// already returned an Error object.
			if (failed(call(document, "openDocument", FREObject.newObject(path))) || !eventOk(document, "documentOpen_OK")) {
				return;
			}
			FREObject count = call(document, "getPageCount");
			if (failed(count)) {
				return;
			}
			System.out.println("Pages: " + count.getAsInt());
			// Pages are numbered from 1.
			for (int page = 1; page <= count.getAsInt(); ++page) {
				System.out.println("Page " + page + ": " + call(document, "getPageWidth", FREObject.newObject(page)).getAsDouble()
					+ " x " + call(document, "getPageHeight", FREObject.newObject(page)).getAsDouble() + " points");
			}
			double width = call(document, "getPageWidth", FREObject.newObject(1)).getAsDouble();
			double height = call(document, "getPageHeight", FREObject.newObject(1)).getAsDouble();
			FREObject claimCheck = call(document, "getClaimCheck");
			// The source region is the whole page in points. The pixel size below is the point
			// size rounded, so one pixel per point; for example, 200.4 x 99.6 points renders at
			// 200 x 100 pixels.
			FREObject wholePage = FREObject.newObject("flash.geom.Rectangle", new FREObject[] {
				FREObject.newObject(0.0), FREObject.newObject(0.0), FREObject.newObject(width), FREObject.newObject(height)});
			int pixelWidth = (int) Math.round(width);
			int pixelHeight = (int) Math.round(height);
			// The arguments are the claim check, page 1, pixel width and height, the source
			// rectangle, and false for an opaque render. The render finishes asynchronously, so it
			// is confirmed by the rendererRenderPage_OK event.
			if (failed(claimCheck) || failed(call(renderer, "renderPage", claimCheck, FREObject.newObject(1),
					FREObject.newObject(pixelWidth), FREObject.newObject(pixelHeight), wholePage, FREObject.newObject(false)))
					|| !eventOk(renderer, "rendererRenderPage_OK")) {
				return;
			}
			FREObject result = call(renderer, "getRenderResult");
			if (!failed(result)) {
				writePng((FREBitmapData) result, new File(out));
				System.out.println("Page 1 written to " + out);
			}
		}
		finally {
			// Contexts are disposed before their extension; disposing the extension stops its
			// renderer thread.
			document.dispose();
			renderer.dispose();
			extension.dispose();
		}
	}

	private void trackEvents(String settings, JSONArray events) throws Exception {
		FREExtension extension = new AnalyticsExtension();
		extension.initialize();
		FREContext analytics = context(extension, "");
		// The return value of failed() is ignored here, so the events are still sent after a
		// failed init; the extension swallows those and records nothing.
		failed(call(analytics, "InitAnalyticsLibrary", FREObject.newObject(settings)));
		for (int i = 0; i < events.length(); ++i) {
			failed(call(analytics, "TrackAnalyticsEvent", FREObject.newObject(events.get(i).toString())));
		}
		// sharedInstance gives the single instance the extension records into, so the hits of
		// every event tracked above are listed here.
		for (Object hit : ADMS_Measurement.sharedInstance(activity).getHits()) {
			System.out.println("Hit: " + hit);
		}
		for (String mediaCall : ADMS_MediaMeasurement.sharedInstance().getCalls()) {
			System.out.println("Media: " + mediaCall);
		}
		FREObject properties = call(analytics, "GetAnalyticsProperties");
		System.out.println("Properties: " + (properties == null ? null : properties.getAsString()));
		// Disposing the context stops the measurement session.
		analytics.dispose();
		extension.dispose();
	}

	private FREContext context(FREExtension extension, String type) {
		FREContext context = extension.createContext(type);
		context.setActivity(activity);
		return context;
	}

	private static FREObject call(FREContext context, String function, FREObject... args) {
		// Functions are looked up by the name they are registered under in the context's map.
		return context.getFunctions().get(function).call(context, args);
	}

	/** Prints an Error object that a call gave back; returns whether it was one. */
	private static boolean failed(FREObject result) {
		try {
			// A result counts as an Error object when it has a message property. A null result or
			// a non-object throws instead and yields false, so a call that returned nothing counts
			// as success.
			System.out.println("Error: " + result.getProperty("message").getAsString());
			return true;
		}
		catch (Exception notAnError) {
			return false;
		}
	}

	/** Waits for the context's next status event; prints it unless it is the expected one. */
	private static boolean eventOk(FREContext context, String expected) throws Exception {
		// Waits up to 120000 ms; a null event means none arrived in that time.
		FREContext.StatusEvent event = context.takeStatusEvent(120000);
		if (event == null || !expected.equals(event.code)) {
			System.out.println("Error event: " + (event == null ? "none" : event.code + " " + event.level));
			return false;
		}
		return true;
	}

	/** The bitmap's bits are B, G, R, A a pixel; opaque, so premultiplying changed nothing. */
	private static void writePng(FREBitmapData bitmap, File out) throws Exception {
		BufferedImage image = new BufferedImage(bitmap.getWidth(), bitmap.getHeight(), BufferedImage.TYPE_INT_ARGB);
		// getBits is only read between acquire and release.
		bitmap.acquire();
		ByteBuffer bits = bitmap.getBits();
		for (int y = 0; y < bitmap.getHeight(); ++y) {
			for (int x = 0; x < bitmap.getWidth(); ++x) {
				// Rows are packed with 4 bytes a pixel and no padding; for example, at width 200,
				// pixel (3, 1) starts at byte (200 + 3) * 4 = 812.
				int i = (y * bitmap.getWidth() + x) * 4;
				// Moves alpha (byte i+3) to bits 24-31, red to 16-23, green to 8-15 and blue to
				// 0-7; the & 0xff stops negative bytes from sign-extending over the higher bits.
				image.setRGB(x, y, (bits.get(i + 3) & 0xff) << 24 | (bits.get(i + 2) & 0xff) << 16
					| (bits.get(i + 1) & 0xff) << 8 | (bits.get(i) & 0xff));
			}
		}
		bitmap.release();
		ImageIO.write(image, "png", out);
	}

	private static String read(String path) throws Exception {
		return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
	}
}
