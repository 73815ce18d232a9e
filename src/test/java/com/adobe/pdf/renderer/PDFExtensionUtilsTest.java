/*
 * Checks the error helpers of PDFExtensionUtils. It covers how FRE error codes map to extension
 * codes and messages, how argument and interface errors build their text and Error objects, and
 * how throwables are encoded as type#code strings.
 */
package com.adobe.pdf.renderer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

import com.adobe.fre.FREObject;
import com.adobe.fre.FRETypeMismatchException;
import com.adobe.pdf.renderer.PDFExtensionUtils.ExtensionError;
import com.adobe.pdf.renderer.PDFExtensionUtils.FREError;
import com.adobe.pdf.renderer.PDFExtensionUtils.InterfaceError;

/** The error rules that every extension function reports through. */
public class PDFExtensionUtilsTest {
	@Test
	public void freCodesMapToExtensionCodesAndMessages() {
		// Type mismatch maps to INVALID_ARGUMENT, illegal state to INVALID_STATE, wrong thread to
		// INTERNAL_ERROR and unknown to UNKNOWN_ERROR.
		assertEquals(ExtensionError.INVALID_ARGUMENT, new FREError(FREError.FRE_TYPE_MISMATCH).getCode());
		assertEquals(ExtensionError.INVALID_STATE, new FREError(FREError.FRE_ILLEGAL_STATE).getCode());
		assertEquals(ExtensionError.INTERNAL_ERROR, new FREError(FREError.FRE_WRONG_THREAD).getCode());
		assertEquals(ExtensionError.UNKNOWN_ERROR, new FREError(FREError.FRE_UNKNOWN_ERROR).getCode());
		assertEquals("FRE Error : Illegal state", new FREError(FREError.FRE_ILLEGAL_STATE).getLocalizedMessage());
		assertEquals("FRE Error : Unknown error", new FREError(FREError.FRE_UNKNOWN_ERROR).getLocalizedMessage());
		// An unmapped code such as 2000 keeps the prefix but has no text after it.
		assertEquals("FRE Error : ", new FREError(2000).getLocalizedMessage());
	}

	@Test
	public void argumentErrorsNameTheParameter() throws Exception {
		FREObject[] args = {FREObject.newObject("text")};
		try {
			PDFExtensionUtils.validateIntArg(args, 0);
			fail();
		}
		catch (InterfaceError e) {
			// validateIntArg names the index of the bad argument and reuses the FRE type mismatch
			// text.
			assertEquals("Error in parameter #0: FRE Error : Type mismatch", e.getLocalizedMessage());
			assertEquals(ExtensionError.INVALID_ARGUMENT, e.getCode());
		}
		FREObject error = new InterfaceError(ExtensionError.INVALID_STATE).getErrorObject("rendering page");
		// Without a parameter index, the message keeps the bare "Error in parameter:" prefix
		// before the context text. The code goes into the id property.
		assertEquals("Error in parameter: : rendering page", error.getProperty("message").getAsString());
		assertEquals(ExtensionError.INVALID_STATE, error.getProperty("id").getAsDouble(), 0);
		FREObject unknown = PDFExtensionUtils.throwableToFREObject(new FRETypeMismatchException("x"), "reading");
		assertEquals("FRE Error : Type mismatch: reading", unknown.getProperty("message").getAsString());
	}

	@Test
	public void errorsAreEncodedAsTypeAndCode() {
		// The encoding is the simple class name, #, then a code name. The unknown code 42 becomes
		// UNKNOWN_ERROR, a RuntimeException uses its message as the code, and an Exception without
		// a message gives UNKNOWN_ERROR.
		assertEquals("ExtensionError#INVALID_STATE",
			PDFExtensionUtils.getEncodedTypeAndErrorCode(new ExtensionError(ExtensionError.INVALID_STATE)));
		assertEquals("ExtensionError#UNKNOWN_ERROR", PDFExtensionUtils.getEncodedTypeAndErrorCode(new ExtensionError(42)));
		assertEquals("RuntimeException#INVALID_PATHNAME",
			PDFExtensionUtils.getEncodedTypeAndErrorCode(new RuntimeException("INVALID_PATHNAME")));
		assertEquals("OutOfMemoryError#INSUFFICIENT_MEMORY",
			PDFExtensionUtils.getEncodedTypeAndErrorCode(new OutOfMemoryError()));
		assertEquals("Exception#UNKNOWN_ERROR", PDFExtensionUtils.getEncodedTypeAndErrorCode(new Exception()));
	}
}
