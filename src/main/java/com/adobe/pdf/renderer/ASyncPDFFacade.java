/*
 * Runs PDF open, close and render requests on one background thread and reports results through
 * callbacks. Each public request method packs its arguments into a small request object and posts
 * it to a Handler bound to that thread's Looper. HandlerCallback picks a static handler by message
 * code, and that handler calls the native methods and then the callback. Requests run one at a
 * time in the order they were posted, and callbacks run on the background thread, not the
 * caller's.
 */
package com.adobe.pdf.renderer;

import android.graphics.RectF;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

public class ASyncPDFFacade extends PDFFacade
{
    private static String RENDER_THREAD_NAME = "PDF Renderer";
    /**
     * Message codes carried in msg.what; HandlerCallback switches on them, so each must stay
     * distinct.
     */
    private static final int REQUEST_OPEN = 1;
    static final int REQUEST_CLOSE = 2;
    private static final int REQUEST_RENDER = 3;

    /**
     * Request objects travel as msg.obj and are read only on the background thread after posting.
     */
    private static class OpenRequest
    {
        public PDFFacade.OpenCallback mCallback;
        public String mPath;
    }

    private static class CloseRequest
    {
        public long mDocumentCookie;
    }

    private static class RenderRequest
    {
        public PDFFacade.RenderCallback mCallback;
        public long mDocumentCookie;
        public int mPageNumber;
        public int mDestinationWidth;
        public int mDestinationHeight;
        public RectF mSourceBounds;
        public boolean mSupportAlpha;
    }

    private HandlerThread mProcessingThread;
    private Handler mPDFHandler;

    public ASyncPDFFacade()
    {
        // The thread is started before getLooper is called, because HandlerThread.getLooper
        // returns null for a thread that has not started and otherwise waits until its Looper
        // exists.
        mProcessingThread = new HandlerThread(RENDER_THREAD_NAME);
        mProcessingThread.start();
        mPDFHandler = new Handler(mProcessingThread.getLooper(), new HandlerCallback());
    }

    public void shutdown()
    {
        // Looper.quit ends the loop without running messages still queued, so pending opens,
        // renders and closes are dropped and their callbacks never fire; join then waits for the
        // thread to end.
        mProcessingThread.getLooper().quit();
        try {
            mProcessingThread.join();
        }
        catch (Throwable t) {
            t.printStackTrace();
        }
    }

    public void requestOpen(PDFFacade.OpenCallback callback, String path)
    {
        OpenRequest request = new OpenRequest();
        request.mCallback = callback;
        request.mPath = path;
        // Returns at once; the outcome reaches the callback later, on the background thread,
        // through pdfOpenComplete or pdfOpenError.
        mPDFHandler.sendMessage(mPDFHandler.obtainMessage(REQUEST_OPEN, request));
    }

    public void requestClose(long documentCookie)
    {
        CloseRequest request = new CloseRequest();
        request.mDocumentCookie = documentCookie;
        mPDFHandler.sendMessage(mPDFHandler.obtainMessage(REQUEST_CLOSE, request));
    }

    public void requestRender(PDFFacade.RenderCallback callback, long documentCookie,
                              int pageNumber, int destinationWidth, int destinationHeight,
                              RectF sourceBounds, boolean supportAlpha)
    {
        RenderRequest request = new RenderRequest();
        request.mCallback = callback;
        request.mDocumentCookie = documentCookie;
        request.mPageNumber = pageNumber;
        request.mDestinationWidth = destinationWidth;
        request.mDestinationHeight = destinationHeight;
        // The RectF is stored by reference, so changing it before the request runs changes what is
        // rendered.
        request.mSourceBounds = sourceBounds;
        request.mSupportAlpha = supportAlpha;
        mPDFHandler.sendMessage(mPDFHandler.obtainMessage(REQUEST_RENDER, request));
    }

    /**
     * Reads the cookie, then the page count, then each page's size, and stops at the first failure
     * with pdfOpenError. A thrown error is passed as its encoded type and code with an empty
     * message, while a zero cookie or a zero page count is passed as an empty code with a text
     * message. Once a cookie is held, each failure path closes it before returning.
     */
    private static void handleOpen(OpenRequest request)
    {
        long documentCookie;
        try {
            documentCookie = openDocumentJNI(request.mPath);
        }
        catch (Throwable t) {
            request.mCallback.pdfOpenError(request.mPath, PDFExtensionUtils.getEncodedTypeAndErrorCode(t), "");
            return;
        }

        if (documentCookie == 0) {
            request.mCallback.pdfOpenError(request.mPath, "", "Failed to open the document");
            closeDocumentJNI(documentCookie);
            return;
        }

        int pageCount;
        try {
            pageCount = getPageCountJNI(documentCookie);
        }
        catch (Throwable t) {
            request.mCallback.pdfOpenError(request.mPath, PDFExtensionUtils.getEncodedTypeAndErrorCode(t), "");
            closeDocumentJNI(documentCookie);
            return;
        }

        if (pageCount == 0) {
            request.mCallback.pdfOpenError(request.mPath, "", "Failed to fetch page count");
            closeDocumentJNI(documentCookie);
            return;
        }

        PDFExtensionUtils.PageDimensions[] pageDimensions = new PDFExtensionUtils.PageDimensions[pageCount];
        for (int itr = 0; itr < pageCount; ++itr) {
            try {
                // Native page numbers start at 1, so slot itr holds page itr+1: for a 3-page
                // document, slots 0, 1 and 2 hold pages 1, 2 and 3.
                float[] pageDimensionsArray = getPageDimensionsJNI(documentCookie, itr+1);
                // A result that is null or not exactly two values leaves that slot null; the open
                // still succeeds, so readers of the array must expect null entries.
                if (pageDimensionsArray != null && pageDimensionsArray.length == 2) {
                    pageDimensions[itr] = new PDFExtensionUtils.PageDimensions(pageDimensionsArray[0], pageDimensionsArray[1]);
                }
                else {
                    pageDimensions[itr] = null;
                }
            }
            catch (Throwable t) {
                // One failing page aborts the whole open, with no pdfOpenComplete, and closes the
                // document.
                request.mCallback.pdfOpenError(request.mPath, PDFExtensionUtils.getEncodedTypeAndErrorCode(t), "");
                closeDocumentJNI(documentCookie);
                return;
            }
        }

        request.mCallback.pdfOpenComplete(request.mPath, documentCookie, pageDimensions);
    }

    private static void handleClose(CloseRequest request)
    {
        try {
            closeDocumentJNI(request.mDocumentCookie);
        }
        catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Passes the source rectangle as left, top, width and height together with the destination
     * size. Errors repeat the page, size and alpha values so the callback can match them to the
     * request.
     */
    private static void handleRender(RenderRequest request)
    {
        byte[] bitmapData;
        try {
            bitmapData = renderPageJNI(request.mDocumentCookie,
                    request.mPageNumber,
                    request.mDestinationWidth,
                    request.mDestinationHeight,
                    request.mSourceBounds.left,
                    request.mSourceBounds.top,
                    request.mSourceBounds.width(),
                    request.mSourceBounds.height(),
                    request.mSupportAlpha);
        }
        catch (Throwable t) {
            request.mCallback.pdfRenderError(request.mDocumentCookie,
                    request.mPageNumber,
                    request.mDestinationWidth,
                    request.mDestinationHeight,
                    request.mSupportAlpha,
                    PDFExtensionUtils.getEncodedTypeAndErrorCode(t),
                    "");
            return;
        }

        request.mCallback.pdfRenderComplete(request.mDocumentCookie,
                request.mPageNumber,
                request.mDestinationWidth,
                request.mDestinationHeight,
                request.mSupportAlpha,
                bitmapData);
    }

    private static class HandlerCallback implements Handler.Callback
    {
        public boolean handleMessage(Message msg)
        {
            // Unknown codes are ignored; returning true marks the message as handled, so the
            // Handler's own handleMessage is not called.
            switch (msg.what) {
                case REQUEST_OPEN: {
                    handleOpen((OpenRequest)msg.obj);
                    break;
                }
                case REQUEST_CLOSE: {
                    handleClose((CloseRequest)msg.obj);
                    break;
                }
                case REQUEST_RENDER: {
                    handleRender((RenderRequest)msg.obj);
                    break;
                }
                default: {
                    break;
                }
            }
            return true;
        }
    }
}
