/*
 * Drives the PDF extension's document and renderer contexts on a two-page PDF that setUp builds
 * with PDFBox. Helpers turn Java values into FRE arguments, wait for status events and read bitmap
 * pixels. The tests cover page queries, open failures, render output with and without alpha,
 * argument checks, claim check rules, and disposal. One extension is created per test and disposed
 * in tearDown. The last test wires the contexts to a SyncPDFFacade, which delivers events before
 * calls return.
 */
package com.adobe.pdf.renderer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.state.PDExtendedGraphicsState;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.adobe.fre.FREBitmapData;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;

/** The PDF extension as the runtime drives it, on a PDF made here. */
@RunWith(RobolectricTestRunner.class)
public class PDFExtensionTest {
	/**
	 * Gives each test a fresh folder, so generated files never clash between tests.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private PDFExtension extension;
	private FREContext document;
	private FREContext renderer;
	private String pdfPath;

	/**
	 * Page 1 is 200 x 100 points with an opaque red square from (10, 10) to (50, 50) and a half
	 * transparent blue one from (100, 10) to (140, 50), measured from the top-left corner; page 2 is
	 * 300 x 400.
	 */
	@Before
	public void setUp() throws Exception {
		File pdf = folder.newFile("two-pages.pdf");
		try (PDDocument doc = new PDDocument()) {
			PDPage page = new PDPage(new PDRectangle(200, 100));
			doc.addPage(page);
			try (PDPageContentStream content = new PDPageContentStream(doc, page)) {
				content.setNonStrokingColor(1f, 0f, 0f);
				// PDF space starts at the bottom-left: on a 100-point page, y = 50 with height 40
				// covers 50-90 from the bottom, which is 10-50 from the top.
				content.addRect(10, 50, 40, 40);
				content.fill();
				PDExtendedGraphicsState halfAlpha = new PDExtendedGraphicsState();
				// The 0.5 alpha applies only to fills after it, so the red square stays opaque.
				halfAlpha.setNonStrokingAlphaConstant(0.5f);
				content.setGraphicsStateParameters(halfAlpha);
				content.setNonStrokingColor(0f, 0f, 1f);
				content.addRect(100, 50, 40, 40);
				content.fill();
			}
			doc.addPage(new PDPage(new PDRectangle(300, 400)));
			doc.save(pdf);
		}
		pdfPath = pdf.getPath();
		extension = new PDFExtension();
		extension.initialize();
		document = extension.createContext("document");
		// Both contexts share one document: the renderer redeems claim checks from the document
		// context and fails once that context is disposed.
		renderer = extension.createContext("renderer");
	}

	@After
	public void tearDown() {
		extension.dispose();
	}

	/**
	 * Integer, Boolean and FREObject arguments are converted; anything else is cast to String, so
	 * a Double would throw ClassCastException.
	 */
	static FREObject call(FREContext context, String function, Object... args) throws Exception {
		FREObject[] freArgs = new FREObject[args.length];
		for (int i = 0; i < args.length; ++i) {
			Object arg = args[i];
			freArgs[i] = arg instanceof FREObject ? (FREObject) arg
				: arg instanceof Integer ? FREObject.newObject((Integer) arg)
				: arg instanceof Boolean ? FREObject.newObject((Boolean) arg)
				: FREObject.newObject((String) arg);
		}
		return context.getFunctions().get(function).call(context, freArgs);
	}

	static String nextEvent(FREContext context) throws Exception {
		// Fails the test if no event arrives within 20 seconds.
		FREContext.StatusEvent event = context.takeStatusEvent(20000);
		assertNotNull("no status event", event);
		return event.code;
	}

	static void assertError(FREObject result) throws Exception {
		assertNotNull(result);
		// An error result is recognized by a non-empty message property.
		assertTrue(result.getProperty("message").getAsString().length() > 0);
	}

	private void open() throws Exception {
		// openDocument returns null at once; success or failure comes later as a status event.
		assertNull(call(document, "openDocument", pdfPath));
		assertEquals("documentOpen_OK", nextEvent(document));
	}

	/** Renders the source region and returns the bitmap's bits, B, G, R, A a pixel. */
	private byte[] render(int claimCheck, int width, int height, double x, double y, double w, double h,
			boolean alpha) throws Exception {
		FREObject rectangle = PDFExtensionUtils.createRectangleObject(x, y, w, h);
		// The argument order is claim check, page, pixel width, pixel height, source rectangle in
		// points, and whether to keep alpha.
		assertNull(call(renderer, "renderPage", claimCheck, 1, width, height, rectangle, alpha));
		assertEquals("rendererRenderPage_OK", nextEvent(renderer));
		FREBitmapData bitmap = (FREBitmapData) call(renderer, "getRenderResult");
		assertEquals(width, bitmap.getWidth());
		bitmap.acquire();
		ByteBuffer bits = bitmap.getBits();
		// The bytes are copied before release, so callers never touch the bitmap's buffer
		// afterwards.
		byte[] pixels = new byte[bits.remaining()];
		bits.get(pixels);
		bitmap.release();
		return pixels;
	}

	private static int[] pixel(byte[] pixels, int width, int x, int y) {
		// Rows are packed with 4 bytes a pixel; for example, pixel (60, 60) at width 300 starts at
		// (18000 + 60) * 4 = 72240.
		int i = (y * width + x) * 4;
		return new int[] {pixels[i] & 0xff, pixels[i + 1] & 0xff, pixels[i + 2] & 0xff, pixels[i + 3] & 0xff};
	}

	private int claimCheck() throws Exception {
		return call(document, "getClaimCheck").getAsInt();
	}

	@Test
	public void createsContextsByTypeAndDisposeStopsTheWorker() {
		assertTrue(document instanceof PDFDocumentContext);
		assertTrue(renderer instanceof PDFRendererContext);
		// An unknown context type gives null.
		assertNull(extension.createContext("other"));
		extension.dispose();
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			// After dispose, no live thread named "PDF Renderer" may remain.
			assertFalse(thread.getName().equals("PDF Renderer") && thread.isAlive());
		}
		// A new extension replaces the disposed one, so tearDown disposes a live extension.
		extension = new PDFExtension();
		extension.initialize();
	}

	@Test
	public void opensAndReportsPageCountAndSizes() throws Exception {
		// Before any open, page queries return an Error object.
		assertError(call(document, "getPageCount"));
		open();
		assertEquals(2, call(document, "getPageCount").getAsInt());
		assertEquals(200.0, call(document, "getPageWidth", 1).getAsDouble(), 0.01);
		assertEquals(100.0, call(document, "getPageHeight", 1).getAsDouble(), 0.01);
		assertEquals(300.0, call(document, "getPageWidth", 2).getAsDouble(), 0.01);
		assertEquals(400.0, call(document, "getPageHeight", 2).getAsDouble(), 0.01);
		// Pages run from 1 to the count, so 3 and 0 are both out of range.
		assertError(call(document, "getPageWidth", 3));
		assertError(call(document, "getPageHeight", 0));
	}

	@Test
	public void badOpensGiveErrors() throws Exception {
		call(document, "openDocument", new File(folder.getRoot(), "missing.pdf").getPath());
		// File errors arrive as status events encoded as type#code, not as return values.
		assertEquals("RuntimeException#INVALID_PATHNAME", nextEvent(document));
		File broken = folder.newFile("broken.pdf");
		Files.write(broken.toPath(), "not a pdf".getBytes());
		call(document, "openDocument", broken.getPath());
		assertEquals("RuntimeException#INVALID_PDF_DATA", nextEvent(document));
		// An empty path and a non-string argument are rejected at once with an Error object.
		assertError(call(document, "openDocument", ""));
		assertError(call(document, "openDocument", 1));
		// None of the failed opens leaves a document open.
		assertError(call(document, "getPageCount"));
	}

	@Test
	public void rendersTheRegionsPixels() throws Exception {
		open();
		// Points (0, 0) to (150, 60) at twice their size.
		byte[] opaque = render(claimCheck(), 300, 120, 0, 0, 150, 60, false);
		// 300 x 120 pixels at 4 bytes each is 144000 bytes.
		assertEquals(300 * 120 * 4, opaque.length);
		// Pixel (60, 60) is point (30, 30), inside the red square; the bytes are B, G, R, A = 0,
		// 0, 255, 255.
		assertEquals("[0, 0, 255, 255]", java.util.Arrays.toString(pixel(opaque, 300, 60, 60)));
		// Pixel (150, 60) is point (75, 30), between the squares, where an opaque render gives a
		// white background.
		assertEquals("[255, 255, 255, 255]", java.util.Arrays.toString(pixel(opaque, 300, 150, 60)));
		// Pixel (240, 60) is point (120, 30), in the half-transparent blue square blended over
		// white. Blue is full, and red keeps about half of 255.
		int[] blendedBlue = pixel(opaque, 300, 240, 60);
		assertEquals(255, blendedBlue[0]);
		assertTrue(blendedBlue[2] > 100 && blendedBlue[2] < 160);

		byte[] transparent = render(claimCheck(), 300, 120, 0, 0, 150, 60, true);
		assertEquals("[0, 0, 255, 255]", java.util.Arrays.toString(pixel(transparent, 300, 60, 60)));
		// With alpha on, the background is fully transparent.
		assertEquals("[0, 0, 0, 0]", java.util.Arrays.toString(pixel(transparent, 300, 150, 60)));
		int[] halfBlue = pixel(transparent, 300, 240, 60);
		assertTrue(halfBlue[3] > 100 && halfBlue[3] < 160);
		// Colors are premultiplied by alpha; for example, alpha 128 gives blue (255 * 128) >> 8 =
		// 127.
		assertEquals((255 * halfBlue[3]) >> 8, halfBlue[0]);
		assertEquals(0, halfBlue[2]);
	}

	@Test
	public void badRenderArgumentsDoNotBlockTheNextRender() throws Exception {
		open();
		FREObject rectangle = PDFExtensionUtils.createRectangleObject(0, 0, 200, 100);
		// Page 0, width 0, a rectangle that is a string, and missing arguments are each rejected
		// synchronously. Each try uses a fresh claim check.
		assertError(call(renderer, "renderPage", claimCheck(), 0, 20, 10, rectangle, false));
		assertError(call(renderer, "renderPage", claimCheck(), 1, 0, 10, rectangle, false));
		assertError(call(renderer, "renderPage", claimCheck(), 1, 20, 10, "not a rectangle", false));
		assertError(call(renderer, "renderPage", claimCheck(), 1, 20, 10));
		// A page past the end fails in the renderer and comes back as an error event.
		assertNull(call(renderer, "renderPage", claimCheck(), 3, 20, 10, rectangle, false));
		assertEquals("RuntimeException#INVALID_ARGUMENT", nextEvent(renderer));
		// A good render still succeeds afterwards: 20 * 10 * 4 = 800 bytes.
		assertEquals(20 * 10 * 4, render(claimCheck(), 20, 10, 0, 0, 200, 100, false).length);
	}

	@Test
	public void claimCheckIsRedeemedOnceAndResultFetchedOnce() throws Exception {
		open();
		int claimCheck = claimCheck();
		// Each getClaimCheck call gives a new value.
		assertNotEquals(claimCheck, claimCheck());
		assertError(call(renderer, "getRenderResult"));
		render(claimCheck, 20, 10, 0, 0, 200, 100, false);
		// render() already fetched the result, and it can be fetched only once.
		assertError(call(renderer, "getRenderResult"));
		FREObject rectangle = PDFExtensionUtils.createRectangleObject(0, 0, 200, 100);
		// A claim check that was already redeemed is refused, and so is 0, which was never handed
		// out here.
		assertError(call(renderer, "renderPage", claimCheck, 1, 20, 10, rectangle, false));
		assertError(call(renderer, "renderPage", 0, 1, 20, 10, rectangle, false));
	}

	@Test
	public void disposeClosesTheDocument() throws Exception {
		open();
		int claimCheck = claimCheck();
		document.dispose();
		FREObject rectangle = PDFExtensionUtils.createRectangleObject(0, 0, 200, 100);
		// The claim check was taken before dispose, so it passes the synchronous checks; the
		// renderer then reports that the document is closed.
		assertNull(call(renderer, "renderPage", claimCheck, 1, 20, 10, rectangle, false));
		assertEquals("RuntimeException#INVALID_STATE", nextEvent(renderer));
	}

	@Test
	public void syncFacadeDeliversBeforeReturning() throws Exception {
		SyncPDFFacade facade = new SyncPDFFacade();
		FREContext syncDocument = new PDFDocumentContext(facade);
		FREContext syncRenderer = new PDFRendererContext(facade);
		call(syncDocument, "openDocument", pdfPath);
		// With this facade, the event is queued before the call returns, so a zero wait finds it.
		assertEquals("documentOpen_OK", syncDocument.takeStatusEvent(0).code);
		assertEquals(2, call(syncDocument, "getPageCount").getAsInt());
		FREObject rectangle = PDFExtensionUtils.createRectangleObject(0, 0, 200, 100);
		int claimCheck = call(syncDocument, "getClaimCheck").getAsInt();
		call(syncRenderer, "renderPage", claimCheck, 1, 20, 10, rectangle, false);
		assertEquals("rendererRenderPage_OK", syncRenderer.takeStatusEvent(0).code);
		assertTrue(call(syncRenderer, "getRenderResult") instanceof FREBitmapData);
		call(syncDocument, "openDocument", pdfPath + ".missing");
		assertEquals("RuntimeException#INVALID_PATHNAME", syncDocument.takeStatusEvent(0).code);
		syncDocument.dispose();
	}
}
