package com.adobe.pdf.renderer;

import android.graphics.RectF;

/**
 * Handles interactions with the renderer JNI layer on the calling thread,
 * so the results of the actions are immediately available upon return
 * from the asynchronous methods.
 * @see PDFFacade
 */
public class SyncPDFFacade extends PDFFacade
{
    /**
     * c'tor
     */
    public SyncPDFFacade()
    {
    }
    
    /**
     * Shuts down any asynchronous threads awaiting work.
     * In case of SyncPDFFacade, currently no threads to shutdown
     * so does nothing.
     */
    @Override
    public void shutdown()
    {
    }
    
    /** 
     * @see PDFFacade#requestOpen
     */
    @Override
    public void requestOpen(OpenCallback callback, String path)
    {
        OpenRequest request = new OpenRequest();
        request.mCallback = callback;
        request.mPath = path;
        
        // Runs on the calling thread, so the callback has already fired when this returns.
        handleOpen(request);
    }
    
    /** 
     * @see PDFFacade#requestClose
     */
    @Override
    public void requestClose(long documentCookie)
    {
        CloseRequest request = new CloseRequest();
        request.mDocumentCookie = documentCookie;
        
        // Errors from closing are only printed; the caller is not told.
        handleClose(request);
    }

    /** 
     * @see PDFFacade#requestRender
     */
    @Override
    public void requestRender(RenderCallback callback, long documentCookie, 
            int pageNumber, int destinationWidth, int destinationHeight, 
            RectF sourceBounds, boolean supportAlpha)
    {
        RenderRequest request = new RenderRequest();
        request.mCallback = callback;
        request.mDocumentCookie = documentCookie;
        request.mPageNumber = pageNumber;
        request.mDestinationWidth = destinationWidth;
        request.mDestinationHeight = destinationHeight;
        request.mSourceBounds = sourceBounds;
        request.mSupportAlpha = supportAlpha;
        
        handleRender(request);
    }

    /**
     * Handles an open request.
     * @param request The described request to fulfill.
     */
    private static void handleOpen(OpenRequest request)
    {
        long documentCookie;
            
        try
        {
            // Any failure in the native open is reported through the callback instead of being
            // thrown.
            documentCookie = openDocumentJNI(request.mPath);
        }
        catch (Throwable t)
        {
            request.mCallback.pdfOpenError(
                    request.mPath, 
                    PDFExtensionUtils.getEncodedTypeAndErrorCode(t), "");
            return;
        }
        
        // Zero marks a failed open; the native close is still called with zero before reporting.
        if (0 == documentCookie)
        {
            closeDocumentJNI(documentCookie);
            request.mCallback.pdfOpenError(
                    request.mPath, "", 
                    "Failed to open the document");
            return;
        }
        
        int pageCount;
        try
        {
            // An exception here closes the opened document before the error is reported.
            pageCount = getPageCountJNI(documentCookie);
        }
        catch (Throwable t)
        {
            closeDocumentJNI(documentCookie);
            request.mCallback.pdfOpenError(
                    request.mPath,
                    PDFExtensionUtils.getEncodedTypeAndErrorCode(t), "");
            return;
        }
        
        // A document without pages is closed before the error is reported.
        if (0 == pageCount)
        {
            closeDocumentJNI(documentCookie);
            request.mCallback.pdfOpenError(
                    request.mPath, "",
                    "Failed to fetch page count");
            return;
        }
        
        // Index i holds page i + 1; native page numbers start at 1.
        PDFExtensionUtils.PageDimensions[] pageDimensions = new PDFExtensionUtils.PageDimensions[pageCount];
        for (int itr = 0; itr < pageCount; ++itr)
        {
            try
            {
                float[] pageDimensionsArray = getPageDimensionsJNI(
                        documentCookie, itr + 1);

                // Only a width and height pair is accepted; any other result leaves that page's
                // entry null and the open still succeeds.
                if (pageDimensionsArray != null && pageDimensionsArray.length == 2)
                {
                    pageDimensions[itr] = new PDFExtensionUtils.PageDimensions(
                        pageDimensionsArray[0], pageDimensionsArray[1]);
                }
                else
                {
                    pageDimensions[itr] = null;
                }
            }
            catch (Throwable t)
            {
                // One failing page aborts the whole open and closes the document.
                closeDocumentJNI(documentCookie);
                request.mCallback.pdfOpenError(
                        request.mPath,
                        PDFExtensionUtils.getEncodedTypeAndErrorCode(t), "");
                return;
            }
        }
        
        request.mCallback.pdfOpenComplete(
                request.mPath, documentCookie, pageDimensions);
    }
    
    /**
     * Handles a close request.
     * @param request The described request to fulfill.
     */
    private static void handleClose(CloseRequest request)
    {
        try
        {
            closeDocumentJNI(request.mDocumentCookie);
        }
        catch (Throwable t)
        {
            t.printStackTrace();
        }
    }
    
    /**
     * Handles a render request.
     * @param request The described request to fulfill.
     */
    private static void handleRender(RenderRequest request)
    {
        byte[] bitmapData;
        try
        {
            // The source rectangle is passed as origin plus size, e.g. left 10, right 110 gives
            // width 100.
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
        catch (Throwable t)
        {
            // The callback gets the request's own values back so it can match the error to its
            // request.
            request.mCallback.pdfRenderError(
                    request.mDocumentCookie,
                    request.mPageNumber, 
                    request.mDestinationWidth, 
                    request.mDestinationHeight, 
                    request.mSupportAlpha, 
                    PDFExtensionUtils.getEncodedTypeAndErrorCode(t),
                    "");
            return;
        }
        
        request.mCallback.pdfRenderComplete(
                request.mDocumentCookie,
                request.mPageNumber,
                request.mDestinationWidth,
                request.mDestinationHeight,
                request.mSupportAlpha,
                bitmapData);
    }
    
    /**
     * Holds the parameters of an open request.
     */
    private static class OpenRequest
    {
        public OpenCallback mCallback;
        public String mPath;
    }
    
    /**
     * Holds data request parameters for closing the document.
     */
    private static class CloseRequest
    {
        public long mDocumentCookie;
    }
    
    /**
     * Holds the data required to build a render request as well as 
     * objects to use to notify completion.
     */
    private static class RenderRequest
    {
        public RenderCallback mCallback;
        public long mDocumentCookie;
        public int mPageNumber;
        public int mDestinationWidth;
        public int mDestinationHeight;
        public RectF mSourceBounds;
        public boolean mSupportAlpha;
    }
}
