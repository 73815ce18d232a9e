/*
 * Exposes one PDF document to the client as named extension functions. openDocument hands the path
 * to the shared facade and returns at once; the facade's callback later stores the document cookie
 * and page sizes and signals the client with a status event whose code is documentOpen_OK or the
 * encoded error. The page count, width and height functions read only that stored state and fail
 * with INVALID_STATE until an open has completed. dispose closes the held document, and a numeric
 * claim check lets the context be found again through a broker shared by all instances.
 */
package com.adobe.pdf.renderer;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import java.util.HashMap;
import java.util.Map;

public class PDFDocumentContext extends FREContext 
{
    public static final String CONTEXT_TYPE = "document";

    private static final String DOCUMENT_OPEN_OK = "documentOpen_OK";
    /**
     * Static, so a claim check taken on one context can be redeemed through redeemClaimCheck
     * without a reference to that context.
     */
    private static PawnBroker<PDFDocumentContext> sPawnedDocuments = new PawnBroker<PDFDocumentContext>();

    private Map<String, FREFunction> mFREFunctions;
    private PDFFacade mPDFFacade;
    /**
     * Cookie of the open document; 0 means none is open, and each page query checks for it.
     */
    private long mDocumentID = 0;
    /**
     * Slot 0 holds page 1; any entry may be null when that page's size could not be read.
     */
    private PDFExtensionUtils.PageDimensions mPageDimensions[];
    /**
     * Set by dispose, so an open that completes afterwards closes its document at once.
     */
    private volatile boolean mIsDisposed = false;

    PDFDocumentContext(PDFFacade pdfFacade)
    {
        // Built once here and returned unchanged by getFunctions.
        mPDFFacade = pdfFacade;
        mFREFunctions = new HashMap<String, FREFunction>();
        mFREFunctions.put("openDocument", new OpenDocumentFunction());
        mFREFunctions.put("getPageCount", new GetPageCountFunction());
        mFREFunctions.put("getPageWidth", new GetPageWidthFunction());
        mFREFunctions.put("getPageHeight", new GetPageHeightFunction());
        mFREFunctions.put("getClaimCheck", new GetClaimCheckFunction());
    }

    /**
     * Clean-up context
     */
    @Override
    public void dispose()
    {
        try {
            // The flag is set before the close request, so an open still queued on the facade
            // thread sees it and closes its own cookie instead of storing it.
            mIsDisposed = true;
            if (0 != mDocumentID) {
                mPDFFacade.requestClose(mDocumentID);
            }
        }
        catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates the list of functions (FREExtension calls) that are available to the client.
     * Each entry includes the name to be used on the client side to call the function,
     * plus the handler class that processes that function.
     */
    @Override
    public Map<String, FREFunction> getFunctions()
    {
        return mFREFunctions;
    }

    private class OpenDocumentFunction implements FREFunction
    {
        public FREObject call(FREContext context, FREObject[] ftkArgs)
        {
            FREObject returnVal = null;

            try {
                // Takes exactly one non-empty string, the path; an empty string fails as an
                // invalid first argument.
                PDFExtensionUtils.validateArgCount(ftkArgs.length, 1);
                String docPathname = PDFExtensionUtils.validateStringArg(ftkArgs, 0);
                if (docPathname.length() == 0) {
                    throw new PDFExtensionUtils.InterfaceError(PDFExtensionUtils.ExtensionError.INVALID_ARGUMENT, 0);
                }

                mPDFFacade.requestOpen(new OpenCallback(), docPathname);
            }
            catch (Throwable t) {
                // On success null is returned; only argument or request failures come back here,
                // while open failures arrive later as status events.
                returnVal = PDFExtensionUtils.throwableToFREObject(t, "opening document");
            }

            return returnVal;
        }
    }

    private class OpenCallback implements PDFFacade.OpenCallback
    {
        public void pdfOpenComplete(String docPathname, long documentCookie, PDFExtensionUtils.PageDimensions[] pageDimensions)
        {
            // Runs on the facade thread; dispose has already passed, so the cookie is closed here
            // and not stored.
            if (mIsDisposed) {
                mPDFFacade.requestClose(documentCookie);
                return;
            }
            // A document opened earlier on this context is closed before it is replaced.
            if (0 != mDocumentID) {
                mPDFFacade.requestClose(mDocumentID);
            }
            mDocumentID = documentCookie;
            mPageDimensions = pageDimensions;

            try {
                // Dispatch failures are swallowed, so the document stays stored even if the client
                // is never told.
                dispatchStatusEventAsync(DOCUMENT_OPEN_OK, "");
            }
            catch (Exception e) {
            }
        }

        public void pdfOpenError(String docPathname, String encodedTypeAndErrorID, String message)
        {
            try {
                // The encoded type and error code becomes the event code, and the text message
                // becomes the level.
                dispatchStatusEventAsync(encodedTypeAndErrorID, message);
            }
            catch (Exception e) {
            }
        }
    }

    private class GetPageCountFunction implements FREFunction
    {
        public FREObject call(FREContext context, FREObject[] ftkArgs)
        {
            FREObject returnVal = null;

            try {
                PDFExtensionUtils.validateArgCount(ftkArgs.length, 0);
                if (mDocumentID == 0 || mPageDimensions == null || mPageDimensions.length == 0) {
                    throw new PDFExtensionUtils.ExtensionError(PDFExtensionUtils.ExtensionError.INVALID_STATE);
                }
                // The count is the number of stored slots, which includes pages whose size is
                // null.
                returnVal = FREObject.newObject(mPageDimensions.length);
            }
            catch (Throwable t) {
                returnVal = PDFExtensionUtils.throwableToFREObject(t, "getting page count");
            }

            return returnVal;
        }
    }

    private class GetPageWidthFunction implements FREFunction
    {
        public FREObject call(FREContext context, FREObject[] ftkArgs)
        {
            FREObject returnVal = null;

            try {
                PDFExtensionUtils.validateArgCount(ftkArgs.length, 1);
                int pageNum = ftkArgs[0].getAsInt();
                if (mDocumentID == 0 || mPageDimensions == null) {
                    throw new PDFExtensionUtils.ExtensionError(PDFExtensionUtils.ExtensionError.INVALID_STATE);
                }
                // Pages are numbered from 1: pageNum 3 of a 5-page document reads slot 2, while 0
                // or 6 fail as an invalid first argument.
                if (pageNum < 1 || pageNum > mPageDimensions.length) {
                    throw new PDFExtensionUtils.InterfaceError(PDFExtensionUtils.ExtensionError.INVALID_ARGUMENT, 0);
                }
                // A page whose size could not be read also fails as INVALID_ARGUMENT, but without
                // an argument index.
                if (mPageDimensions[pageNum-1] == null) {
                    throw new PDFExtensionUtils.ExtensionError(PDFExtensionUtils.ExtensionError.INVALID_ARGUMENT);
                }

                returnVal = FREObject.newObject(mPageDimensions[pageNum-1].width);
            }
            catch (Throwable t) {
                returnVal = PDFExtensionUtils.throwableToFREObject(t, "getting page width");
            }

            return returnVal;
        }
    }

    private class GetPageHeightFunction implements FREFunction
    {
        public FREObject call(FREContext context, FREObject[] ftkArgs)
        {
            FREObject returnVal = null;

            try {
                PDFExtensionUtils.validateArgCount(ftkArgs.length, 1);
                int pageNum = ftkArgs[0].getAsInt();
                if (mDocumentID == 0 || mPageDimensions == null) {
                    throw new PDFExtensionUtils.ExtensionError(PDFExtensionUtils.ExtensionError.INVALID_STATE);
                }
                // Same numbering and checks as the width function, returning the height instead.
                if (pageNum < 1 || pageNum > mPageDimensions.length) {
                    throw new PDFExtensionUtils.InterfaceError(PDFExtensionUtils.ExtensionError.INVALID_ARGUMENT, 0);
                }
                if (mPageDimensions[pageNum-1] == null) {
                    throw new PDFExtensionUtils.ExtensionError(PDFExtensionUtils.ExtensionError.INVALID_ARGUMENT);
                }
                returnVal = FREObject.newObject(mPageDimensions[pageNum-1].height);
            }
            catch (Throwable t) {
                returnVal = PDFExtensionUtils.throwableToFREObject(t, "getting page height");
            }

            return returnVal;
        }
    }

    private class GetClaimCheckFunction implements FREFunction
    {
        public FREObject call(FREContext context, FREObject[] ftkArgs)
        {
            FREObject returnVal = null;

            try {
                PDFExtensionUtils.validateArgCount(ftkArgs.length, 0);
                // Files this context in the shared broker and returns the number it is filed
                // under.
                returnVal = FREObject.newObject(getClaimCheck());
            }
            catch (Throwable t) {
                returnVal = PDFExtensionUtils.throwableToFREObject(t, "getting claim check");
            }

            return returnVal;
        }
    }

    private int getClaimCheck() throws Exception
    {
        return sPawnedDocuments.insert(this);
    }

    /**
     * Looks up the context filed under claimCheck through the shared broker's remove call.
     */
    public static PDFDocumentContext redeemClaimCheck(int claimCheck)
    {
        return sPawnedDocuments.remove(claimCheck);
    }

    /**
     * Package-private accessor for the open document's cookie, 0 when none is open.
     */
    final long getDocumentID()
    {
        return mDocumentID;
    }

}
