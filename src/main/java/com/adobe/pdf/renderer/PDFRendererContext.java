/*
 * Exposes page rendering to ActionScript as a two-step protocol through the FRE functions
 * "renderPage" and "getRenderResult". renderPage validates six arguments, resolves a claim check
 * to a document cookie, converts the source rectangle to edges, sets mIsRenderInProgress and hands
 * the request to the facade with a RenderCallback. The callback stores the bytes in mBitmapData,
 * clears the flag and dispatches a status event. ActionScript then calls getRenderResult, which
 * copies the bytes into a new FREBitmapData, premultiplying if needed, and clears mBitmapData. The
 * two fields are the only state shared between the functions and the callback, so one result is
 * pending at a time.
 */
package com.adobe.pdf.renderer;

import android.graphics.RectF;

import com.adobe.fre.FREBitmapData;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.adobe.pdf.renderer.PDFExtensionUtils.ExtensionError;
import com.adobe.pdf.renderer.PDFExtensionUtils.InterfaceError;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

public class PDFRendererContext extends FREContext
{
	private class GetRenderResultFunction implements FREFunction
	{
		@Override
		public FREObject call(FREContext context, FREObject[] args)
		{
			FREObject returnVal = null;
			FREBitmapData bitmapData = null;
			boolean isBitmapDataAcquired = false;

			try {
				// A result cannot be fetched while a render is still pending; this is reported as
				// RENDER_ALREADY_IN_PROGRESS.
				if (mIsRenderInProgress == true)
					throw new ExtensionError(ExtensionError.RENDER_ALREADY_IN_PROGRESS);

				PDFExtensionUtils.validateArgCount(args.length, 0);

				// A null holder means no render has completed since the last renderPage or
				// getRenderResult, or the last render failed. A zero field means the stored result
				// is incomplete.
				if (mBitmapData == null) {
					throw new ExtensionError(ExtensionError.INVALID_STATE);
				}
				else if (mBitmapData.width == 0 ||
						mBitmapData.height == 0 ||
						mBitmapData.documentCookie == 0 ||
						mBitmapData.pageNumber == 0 ||
						mBitmapData.renderResult == null) {
					throw new ExtensionError(ExtensionError.INTERNAL_ERROR);
				}

				int renderWidth = mBitmapData.width;
				int renderHeight = mBitmapData.height;

				// The initial fill is all 0xFF bytes; the full-capacity copy below then overwrites
				// the buffer.
				Byte[] fillColor = new Byte[4];
				fillColor[0] = (byte)0xFF;
				fillColor[1] = (byte)0xFF;
				fillColor[2] = (byte)0xFF;
				fillColor[3] = (byte)0xFF;

				bitmapData = FREBitmapData.newBitmapData(
					renderWidth,
					renderHeight,
					mBitmapData.supportAlpha,
					fillColor
				);
				// The bitmap must stay acquired while its bits are read and written. The flag
				// tells the catch block whether a release is owed.
				bitmapData.acquire();
				isBitmapDataAcquired = true;

				ByteBuffer bitmapContent = bitmapData.getBits();

				byte[] pixels = mBitmapData.renderResult;
				if (mBitmapData.supportAlpha) {
					// If BitmapData is premultiplied, then premultiply
					// the render result
					if (bitmapData.isPremultiplied()) {
						// The loop assumes four bytes per pixel, with colour in bytes 0 to 2 and
						// alpha in byte 3.
						int pixelCount = pixels.length;
						// four bytes per pixel, alpha last
						for (int i = 0; i < pixelCount; i += 4) {
							byte alphaPixel = pixels[i+3];

							// Two most common cases are:
							// 1. Alpha is 0xff for the current pixel, no change
							// 2. Alpha is 0 for the current pixel, set R=G=B=0
							if (alphaPixel != (byte)0xff) {
								if (alphaPixel == (byte)0) {
									pixels[i+2] = 0;
									pixels[i+1] = 0;
									pixels[i+0] = 0;
								}
								// Alpha is some value between 0 and
								// 0xff, so need to scale color
								// components
								else {
									// Each component is scaled by alpha/256; e.g. a component of
									// 200 with alpha 128 gives 200 * 128 = 25600, and 25600 >> 8 =
									// 100. The render result array is changed in place.
									int alpha = alphaPixel & 0xff;
									pixels[i+0] = (byte)(((pixels[i+0] & 0xff) * alpha) >> 8);
									pixels[i+1] = (byte)(((pixels[i+1] & 0xff) * alpha) >> 8);
									pixels[i+2] = (byte)(((pixels[i+2] & 0xff) * alpha) >> 8);
								}
							}
						}
					}
				}

				// Exactly capacity bytes are copied. If the render result is shorter, put throws,
				// and the catch block reports the error.
				bitmapContent.put(pixels, 0, bitmapContent.capacity());

				// Marks the whole width by height area as changed so the runtime picks up the new
				// pixels.
				bitmapData.invalidateRect(0, 0, renderWidth, renderHeight);

				bitmapData.release();

				returnVal = bitmapData;
			} catch(Throwable t) {
				if (bitmapData != null && isBitmapDataAcquired == true) {
					try {
						bitmapData.release();
					} catch(Throwable t2) {
						// A failed release is only logged; the
						// original error is reported below
						PDFExtensionUtils.throwableToFREObject(t2, "getting render result");
					}
				}
				returnVal = PDFExtensionUtils.throwableToFREObject(t, "getting render result");
			}

			// Cleared on success and on failure, so each result can be fetched once; a second call
			// gets INVALID_STATE.
			mBitmapData = null;

			return returnVal;
		}
	}

	private class RenderPageFunction implements FREFunction
	{
		@Override
		public FREObject call(FREContext context, FREObject[] args)
		{
			FREObject returnVal = null;

			try {
				// Only one render may be outstanding; a second renderPage before the callback gets
				// INVALID_STATE.
				if (mIsRenderInProgress == true)
					throw new ExtensionError(ExtensionError.INVALID_STATE);

				PDFExtensionUtils.validateArgCount(args.length, 6);

				int claimCheck = PDFExtensionUtils.validateIntArg(args, 0);
				// Only zero is rejected for these integer arguments; other values, negatives
				// included, pass on to the next checks.
				if (claimCheck == 0) {
					throw new InterfaceError(ExtensionError.INVALID_ARGUMENT, 0);
				}
				PDFDocumentContext documentContext =
					PDFDocumentContext.redeemClaimCheck(claimCheck);
				if (documentContext == null) {
					throw new ExtensionError(ExtensionError.INVALID_STATE);
				}

				long documentCookie = documentContext.getDocumentID();
				if (documentCookie == 0) {
					throw new ExtensionError(ExtensionError.INVALID_STATE);
				}
				int pageNum = PDFExtensionUtils.validateIntArg(args, 1);
				if (pageNum == 0) {
					throw new InterfaceError(ExtensionError.INVALID_ARGUMENT, 1);
				}
				int destinationWidth = PDFExtensionUtils.validateIntArg(args, 2);
				if (destinationWidth == 0) {
					throw new InterfaceError(ExtensionError.INVALID_ARGUMENT, 2);
				}
				int destinationHeight = PDFExtensionUtils.validateIntArg(args, 3);
				if (destinationHeight == 0) {
					throw new InterfaceError(ExtensionError.INVALID_ARGUMENT, 3);
				}
				double[] sourceRect = PDFExtensionUtils.validateRectangleArg(args, 4);
				boolean hasAlpha = PDFExtensionUtils.validateBooleanArg(args, 5);

				// Example: x 10, y 20, width 100, height 50 give left 10, top 20, right 110,
				// bottom 70.
				RectF sourceBounds = new RectF();
				sourceBounds.left = (float)sourceRect[0];
				sourceBounds.top = (float)sourceRect[1];
				sourceBounds.right = sourceBounds.left + (float)sourceRect[2];
				sourceBounds.bottom = sourceBounds.top + (float)sourceRect[3];

				// Drops any result not yet fetched, so an older page cannot be returned for this
				// request.
				mBitmapData = null;

				// Set only once the request is handed on, since only a render callback clears it;
				// set before the call, as the callback may come before requestRender returns.
				mIsRenderInProgress = true;
				mPDFFacade.requestRender(new RenderCallback(), documentCookie,
				    pageNum, destinationWidth, destinationHeight, sourceBounds,
				    hasAlpha);
			} catch(Throwable t) {
				returnVal = PDFExtensionUtils.throwableToFREObject(t, "rendering page");
			}

			// Null on success; the outcome arrives later as a status event sent from
			// RenderCallback.
			return returnVal;
		}
	}

	private class RenderCallback implements PDFFacade.RenderCallback {
		public void pdfRenderComplete(long documentCookie, int pageNumber,
		    int destinationWidth, int destinationHeight,
		    boolean supportAlpha, byte[] result) {
			try {
				// The result is stored before the flag is cleared, so once getRenderResult sees
				// the flag false the data is already in place.
				mBitmapData = new BitmapData(documentCookie, pageNumber,
				    destinationWidth, destinationHeight, supportAlpha,
				    result);

				mIsRenderInProgress = false;

				PDFRendererContext.this.dispatchStatusEventAsync(
					RENDERER_RENDER_PAGE_OK, "");
			} catch(Exception error) {
				try {
					PDFRendererContext.this.dispatchStatusEventAsync(
						"", error.getMessage());
				} catch(Exception e) {}
			}
		}

		public void pdfRenderError(long documentCookie, int pageNumber,
		    int destinationWidth, int destinationHeight, boolean supportAlpha,
		    String encodedTypeAndID, String errorMsg) {
			// Clears both fields, then passes the encoded type/ID as the event code and the
			// message as its level.
			mBitmapData = null;

			mIsRenderInProgress = false;

			try {
				PDFRendererContext.this.dispatchStatusEventAsync(
					encodedTypeAndID, errorMsg);
			} catch(Exception e) {}
		}
	}

	/**
	 * Holds one completed render until getRenderResult consumes it.
	 */
	private static class BitmapData {
		public BitmapData(long docCookie, int pageNum, int w, int h,
		    boolean alpha, byte[] result) {
			documentCookie = docCookie;
			pageNumber = pageNum;
			width = w;
			height = h;
			supportAlpha = alpha;
			renderResult = result;
		}

		public long documentCookie;

		public int pageNumber;

		public int width;
		public int height;

		public boolean supportAlpha;

		public byte[] renderResult;
	}

	/**
	 * ActionScript reaches the two functions by the names registered here.
	 */
	PDFRendererContext(PDFFacade pdfFacade) {
		mPDFFacade = pdfFacade;

		mIsRenderInProgress = false;

		mFREFunctions = new HashMap<String,FREFunction>();

		mFREFunctions.put("renderPage", new RenderPageFunction());
		mFREFunctions.put("getRenderResult", new GetRenderResultFunction());
	}

	@Override
	public void dispose()
	{
	}

	@Override
	public Map<String,FREFunction> getFunctions()
	{
		return mFREFunctions;
	}

	/**
	 * Status event code dispatched when a page render completes.
	 */
	private static final String RENDERER_RENDER_PAGE_OK = "rendererRenderPage_OK";

	private PDFFacade mPDFFacade = null;
	private Map<String,FREFunction> mFREFunctions;

	private boolean mIsRenderInProgress = false;

	private BitmapData mBitmapData = null;

	public static final String CONTEXT_TYPE = "renderer";
}
