/*
 * Base for PDF back ends: subclasses implement the request methods on top of the static native
 * functions declared here and report outcomes through the two callback interfaces. The static
 * initializer loads the native library when the class is first initialized, before any native
 * method can run. A document is identified by the long cookie that openDocumentJNI returns, which
 * the close, render and page-query functions take. Each callback interface has a success method
 * and an error method, and errors carry an encoded type/ID string plus a message.
 */
package com.adobe.pdf.renderer;

import android.graphics.RectF;

public abstract class PDFFacade {

	static {
		System.loadLibrary("tetraphilia");
	}

	// Document error codes
	protected static final int DOCUMENT_STATUS_INUSUFFICIENT_MEMORY = 1;
	protected static final int DOCUMENT_STATUS_INVALID_PATH_NAME = 2;
	protected static final int DOCUMENT_STATUS_INVALID_PDF_DATA = 3;

	// Render Page codes
	protected static final int STATUS_OK = 0;
	protected static final int STATUS_RENDER_PAGE_ALREADY_IN_PROGRESS = 4;
	protected static final int STATUS_RENDER_PAGE_NOT_IN_PROGRESS = 5;
	protected static final int STATUS_INTERNAL_ERROR = 6;

	// Interface for open & render page callbacks
	public interface OpenCallback {
		public void pdfOpenComplete(String path, long documentCookie,
		    PDFExtensionUtils.PageDimensions[] result);
		public void pdfOpenError(String path, String encodedTypeAndID,
		    String errorMsg);
	}

	public interface RenderCallback {
		public void pdfRenderComplete(long documentCookie, int pageNumber,
		    int destinationWidth, int destinationHeight,
		    boolean supportAlpha, byte[] result);
		public void pdfRenderError(long documentCookie, int pageNumber,
		    int destinationWidth, int destinationHeight,
		    boolean supportAlpha, String encodedTypeAndID, String errorMsg);
	}

	public abstract void requestOpen(OpenCallback callback, String path);

	public abstract void requestClose(long documentCookie);

	/**
	 * sourceBounds holds RectF edges, so a caller with an x/y/width/height rectangle must convert
	 * it first, as PDFRendererContext does.
	 */
	public abstract void requestRender(RenderCallback callback,
	    long documentCookie, int pageNumber, int destinationWidth,
	    int destinationHeight, RectF sourceBounds, boolean supportAlpha);

	public abstract void shutdown();

	protected static native long openDocumentJNI(String path)
	    throws RuntimeException;

	protected static native void closeDocumentJNI(long documentCookie)
	    throws RuntimeException;

	/**
	 * The source area arrives as four edges (left, top, right, bottom), not as an origin and a
	 * size.
	 */
	protected static native byte[] renderPageJNI(long documentCookie,
	    int pageNumber, int destinationWidth, int destinationHeight,
	    float sourceLeft, float sourceTop, float sourceRight,
	    float sourceBottom, boolean supportAlpha) throws RuntimeException;

	protected static native float[] getPageDimensionsJNI(long documentCookie,
	    int pageNumber) throws RuntimeException;

	protected static native int getPageCountJNI(long documentCookie)
	    throws RuntimeException;
}
