/*
 * Entry point of the PDF extension. initialize creates one asynchronous facade that every context
 * shares, createContext returns a document or renderer context by type name and null for any other
 * name, and dispose shuts down the facade's thread.
 */
package com.adobe.pdf.renderer;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

public class PDFExtension implements FREExtension
{
	private PDFFacade pdfFacade;

	// Extension interface
	
    public void initialize() 
    {
    	pdfFacade = new ASyncPDFFacade();
    }

    public FREContext createContext(String contextType) 
    {
        return  contextType.equals(PDFDocumentContext.CONTEXT_TYPE) ? new PDFDocumentContext(pdfFacade):
            contextType.equals(PDFRendererContext.CONTEXT_TYPE) ? new PDFRendererContext(pdfFacade) :
            null;
    }

    public void dispose() 
    {
		pdfFacade.shutdown();
    }
}
