/*
 * Converts between Java values and FRE objects, and turns any thrown Throwable into one error
 * model. The validate*Arg helpers each read one element of an FRE function's argument array and
 * rethrow any failure as an InterfaceError that records the argument index. throwableToFREError
 * and throwableToFREObject classify an exception by rethrowing it into ordered catch clauses.
 * ExtensionError holds a small extension code; FREError adds an FRE code from 1024 up and maps it
 * down to an extension code; InterfaceError prefixes the parameter number. getErrorObject on any
 * of them builds an ActionScript Error that carries the message and the extension code.
 */
package com.adobe.pdf.renderer;

import com.adobe.fre.FREASErrorException;
import com.adobe.fre.FREBitmapData;
import com.adobe.fre.FREInvalidObjectException;
import com.adobe.fre.FRENoSuchNameException;
import com.adobe.fre.FREObject;
import com.adobe.fre.FREReadOnlyException;
import com.adobe.fre.FRETypeMismatchException;
import com.adobe.fre.FREWrongThreadException;

public class PDFExtensionUtils {

	/**
	 * Builds an ActionScript flash.geom.Rectangle by passing x, y, width and height as constructor
	 * arguments in that order. Any failure while creating the four numbers or the rectangle is
	 * rethrown as an FREError through throwableToFREError.
	 */
	public static FREObject createRectangleObject(double x, double y, double width,
			double height) throws FREError{
		try{
			FREObject[] rectInputs = new FREObject[4];
			rectInputs[0] = FREObject.newObject(x);
			rectInputs[1] = FREObject.newObject(y);
			rectInputs[2] = FREObject.newObject(width);
			rectInputs[3] = FREObject.newObject(height);

			return FREObject.newObject("flash.geom.Rectangle", rectInputs);
		}catch(Throwable t){
			throw throwableToFREError(t);
		}
	}

	/**
	 * A count mismatch is reported as INTERNAL_ERROR with argNum -1, so its message reads "Error
	 * in parameter: " with no number.
	 */
	public static void validateArgCount(int argCount, int argsExpected) throws InterfaceError{
		if(argCount != argsExpected)
			throw new InterfaceError(ExtensionError.INTERNAL_ERROR);
	}

	/**
	 * Each validate*Arg helper reads argv[argNum] with the matching FRE getter and sends every
	 * failure through throwableToInterfaceError. For example, a string passed at argNum 2 where an
	 * int is expected raises FRETypeMismatchException, which becomes code INVALID_ARGUMENT with
	 * message "Error in parameter #2: FRE Error : Type mismatch". An index past the end of argv
	 * becomes UNKNOWN_ERROR.
	 */
	public static int validateIntArg(FREObject[] argv, int argNum) throws InterfaceError{
		try{
			return argv[argNum].getAsInt();
		}catch(Throwable t){
			throw throwableToInterfaceError(t, argNum);
		}
	}

	public static boolean validateBooleanArg(FREObject[] argv, int argNum) throws InterfaceError{
		try{
			return argv[argNum].getAsBool();
		}catch(Throwable t){
			throw throwableToInterfaceError(t, argNum);
		}
	}

	public static double validateDoubleArg(FREObject[] argv, int argNum) throws InterfaceError{
		try{
			return argv[argNum].getAsDouble();
		}catch(Throwable t){
			throw throwableToInterfaceError(t, argNum);
		}
	}

	public static String validateStringArg(FREObject[] argv, int argNum) throws InterfaceError{
		try{
			return argv[argNum].getAsString();
		}catch(Throwable t){
			throw throwableToInterfaceError(t, argNum);
		}
	}

	/**
	 * Returns the rectangle as {x, y, width, height}, so callers that need edges must add width
	 * and height themselves. An object without these properties, or with non-numeric values, fails
	 * and is reported against argNum like the scalar helpers.
	 */
	public static double[] validateRectangleArg(FREObject[] argv, int argNum) throws InterfaceError{
		try{
			FREObject freRectX = argv[argNum].getProperty("x");
			FREObject freRectY = argv[argNum].getProperty("y");
			FREObject freRectWidth = argv[argNum].getProperty("width");
			FREObject freRectHeight = argv[argNum].getProperty("height");

			double[] rectArray = new double[4];
			rectArray[0] = freRectX.getAsDouble();
			rectArray[1] = freRectY.getAsDouble();
			rectArray[2] = freRectWidth.getAsDouble();
			rectArray[3] = freRectHeight.getAsDouble();

			return rectArray;
		}catch(Throwable t){
			throw throwableToInterfaceError(t, argNum);
		}
	}

	public static FREBitmapData validateBitmapDataArg(FREObject[] argv, int argNum) throws InterfaceError{
		// A null element also fails instanceof, so it is reported here as INVALID_ARGUMENT for
		// argNum.
		if(! (argv[argNum] instanceof FREBitmapData))
			throw new InterfaceError(ExtensionError.INVALID_ARGUMENT, argNum);

		FREBitmapData bitmapData = (FREBitmapData) argv[argNum];
		if(bitmapData == null)
			throw new InterfaceError(ExtensionError.INVALID_ARGUMENT, argNum);
		return bitmapData;
	}

	/**
	 * Turns any Throwable into an ActionScript Error object that an FRE function can return,
	 * logging the stack trace. Rethrowing tr lets the ordered catch clauses pick the mapping:
	 * InterfaceError must precede ExtensionError because it is a subclass, and an FREError falls
	 * to the ExtensionError branch, keeping its own code and FRE text. Other exceptions, Errors
	 * and Throwables become UNKNOWN_ERROR. The result can be null if the Error object itself
	 * cannot be built.
	 */
	public static FREObject throwableToFREObject(Throwable tr, String message){
		FREObject returnVal = null;

		try {
			throw tr;
		}catch(IllegalStateException e){
			e.printStackTrace();
			returnVal = new FREError(FREError.FRE_ILLEGAL_STATE).getErrorObject(message);
		}catch(IllegalArgumentException e){
			e.printStackTrace();
			returnVal = new FREError(FREError.FRE_INVALID_ARGUMENT).getErrorObject(message);
		}catch(FREASErrorException e){
			e.printStackTrace();
			returnVal = new FREError(FREError.FRE_ACTIONSCRIPT_ERROR).getErrorObject(message);
		}catch(FRENoSuchNameException e){
			e.printStackTrace();
			returnVal = new FREError(FREError.FRE_NO_SUCH_NAME).getErrorObject(message);
		}catch(FREReadOnlyException e){
			e.printStackTrace();
			returnVal = new FREError(FREError.FRE_READ_ONLY).getErrorObject(message);
		}catch(FRETypeMismatchException e){
			e.printStackTrace();
			returnVal = new FREError(FREError.FRE_TYPE_MISMATCH).getErrorObject(message);
		}catch(FREInvalidObjectException e){
			e.printStackTrace();
			returnVal = new FREError(FREError.FRE_INVALID_OBJECT).getErrorObject(message);
		}catch(FREWrongThreadException e){
			e.printStackTrace();
			returnVal = new FREError(FREError.FRE_WRONG_THREAD).getErrorObject(message);
		}catch(InterfaceError e){
			e.printStackTrace();
			returnVal = e.getErrorObject(message);
		}catch(ExtensionError e){
			e.printStackTrace();
			// For a plain ExtensionError(INVALID_STATE) with message "rendering page", the Error
			// text is ": rendering page" and its code is 8.
			returnVal = e.getErrorObject(message);
		}catch(Exception e){
			e.printStackTrace();
			returnVal = new ExtensionError(ExtensionError.UNKNOWN_ERROR).getErrorObject(message);
		}catch(Error e){
			e.printStackTrace();
			returnVal = new ExtensionError(ExtensionError.UNKNOWN_ERROR).getErrorObject(message);
		}catch(Throwable t){
			t.printStackTrace();
			returnVal = new ExtensionError(ExtensionError.UNKNOWN_ERROR).getErrorObject(message);
		}

		return returnVal;
	}

	/** Maps FRE exceptions to the matching FREError. */
	public static FREError throwableToFREError(Throwable tr){
		// Any Throwable other than the listed FRE exceptions and IllegalState/IllegalArgument,
		// including ExtensionError and its subclasses, becomes FRE_UNKNOWN_ERROR, which maps to
		// extension code UNKNOWN_ERROR. Only the category survives; the caught exception itself is
		// not kept.
		FREError freError = null;
		try {
			throw tr;
		}catch(IllegalStateException e){
			e.printStackTrace();
			freError = new FREError(FREError.FRE_ILLEGAL_STATE);
		}catch(IllegalArgumentException e){
			e.printStackTrace();
			freError = new FREError(FREError.FRE_INVALID_ARGUMENT);
		}catch(FREWrongThreadException e){
			e.printStackTrace();
			freError = new FREError(FREError.FRE_WRONG_THREAD);
		}catch(FRETypeMismatchException e){
			e.printStackTrace();
			freError = new FREError(FREError.FRE_TYPE_MISMATCH);
		}catch(FREInvalidObjectException e){
			e.printStackTrace();
			freError = new FREError(FREError.FRE_INVALID_OBJECT);
		}catch(FREASErrorException e){
			e.printStackTrace();
			freError = new FREError(FREError.FRE_ACTIONSCRIPT_ERROR);
		}catch(FRENoSuchNameException e){
			e.printStackTrace();
			freError = new FREError(FREError.FRE_NO_SUCH_NAME);
		}catch(FREReadOnlyException e){
			e.printStackTrace();
			freError = new FREError(FREError.FRE_READ_ONLY);
		}catch(Throwable t){
			t.printStackTrace();
			freError = new FREError(FREError.FRE_UNKNOWN_ERROR);
		}

		return freError;
	}

	/**
	 * The FREError's mapped extension code and FRE message text are carried into the
	 * InterfaceError together with argNum.
	 */
	public static InterfaceError throwableToInterfaceError(Throwable tr, int argNum){
		return new InterfaceError(throwableToFREError(tr), argNum);
	}

	/**
	 * Simple class name, e.g. "FREError" for the nested class rather than the qualified name.
	 */
	public static String getThrowableType(Throwable tr){
		return tr.getClass().getSimpleName();
	}

	/**
	 * OutOfMemoryError gives "INSUFFICIENT_MEMORY" and any ExtensionError gives its code name, so
	 * an FREError built from FRE_TYPE_MISMATCH gives "INVALID_ARGUMENT". Any other
	 * RuntimeException gives its own localized message, which may be null. Everything else gives
	 * "UNKNOWN_ERROR".
	 */
	public static String getThrowableStringErrorCode(Throwable tr){
		String returnVal;
		try{
			throw tr;
		}catch(OutOfMemoryError e){
			returnVal = (new ExtensionError(ExtensionError.INSUFFICIENT_MEMORY)).getStringErrorCode();
		}catch(ExtensionError e){ // extension error
			returnVal = e.getStringErrorCode();
		}catch(RuntimeException e){
			returnVal = e.getLocalizedMessage();
		}catch (Throwable e) {
			returnVal = (new ExtensionError(ExtensionError.UNKNOWN_ERROR)).getStringErrorCode();
		}
		return returnVal;
	}

	/**
	 * Joins the type and the code with "#", e.g. "FREError#INVALID_ARGUMENT".
	 */
	public static String getEncodedTypeAndErrorCode(Throwable tr){
		return getThrowableType(tr) + "#" + getThrowableStringErrorCode(tr);
	}

	/**
	 * Carries an extension error code from OK (0) to UNKNOWN_ERROR (10). The code becomes the
	 * ActionScript Error id and is what getStringErrorCode names.
	 */
	public static class ExtensionError extends Exception{

		private static final long serialVersionUID = 1L;

		public static final int OK = 0;
		public static final int INSUFFICIENT_MEMORY = 1;
		public static final int INSUFFICIENT_CAPACITY = 2;
		public static final int INVALID_PATHNAME = 3;
		public static final int INVALID_PDF_DATA = 4;
		public static final int RENDER_ALREADY_IN_PROGRESS = 5;
		public static final int PASSWORD_PROTECTED_DOCUMENT = 6;
		public static final int INVALID_ARGUMENT = 7;
		public static final int INVALID_STATE = 8;
		public static final int INTERNAL_ERROR = 9;
		public static final int UNKNOWN_ERROR = 10;

		/**
		 * Indexed directly by the code constants above, so the order must match them exactly, and
		 * a new code needs an entry at the same position.
		 */
		private static final String[] statusCodes = {"OK","INSUFFICIENT_MEMORY","INSUFFICIENT_CAPACITY",
			"INVALID_PATHNAME","INVALID_PDF_DATA","RENDER_ALREADY_IN_PROGRESS","PASSWORD_PROTECTED_DOCUMENT",
			"INVALID_ARGUMENT","INVALID_STATE","INTERNAL_ERROR","UNKNOWN_ERROR"};

		/** The error code associated with this error */
		private int errorCode;

		/**
		 * The Error text is getLocalizedMessage plus ": " plus the caller's context. For this base
		 * class the prefix is empty, so only the context and the code identify the failure.
		 */
		public FREObject getErrorObject(String message){
			return createErrorObject(this.getLocalizedMessage() + ": " + message, errorCode);
		}

		/**
		 * Creates an ActionScript Error(message, errorCode). If building either argument or the
		 * Error fails with one of the caught exceptions, the trace is logged and null is returned,
		 * so callers can receive null instead of an error object.
		 */
		protected FREObject createErrorObject(String message, long errorCode) {
			try {

				FREObject[] errorArgs = new FREObject[2];
				errorArgs[0] = FREObject.newObject(message);
				errorArgs[1] = FREObject.newObject(errorCode);

				return FREObject.newObject("Error", errorArgs);
			} catch (FREWrongThreadException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (FRETypeMismatchException e) {
				e.printStackTrace();
			} catch (FREInvalidObjectException e) {
				e.printStackTrace();
			} catch (FREASErrorException e) {
				e.printStackTrace();
			} catch (FRENoSuchNameException e) {
				e.printStackTrace();
			}

			return null;
		}

		public ExtensionError(int code){
			errorCode = code;
		}

		public int getCode() {
			return errorCode;
		}

		/**
		 * Always empty for a plain ExtensionError. Subclasses override it to supply text, and
		 * InterfaceError's int-code constructor reads this empty value.
		 */
		@Override
		public String getLocalizedMessage(){
			return "";
		}

		/**
		 * Any code outside OK..UNKNOWN_ERROR, e.g. 42, yields "UNKNOWN_ERROR" rather than indexing
		 * past the table.
		 */
		public String getStringErrorCode() {
			String statusCode = ExtensionError.statusCodes[ExtensionError.UNKNOWN_ERROR];

			if(errorCode >= ExtensionError.OK &&
					errorCode <= ExtensionError.UNKNOWN_ERROR)
				statusCode = ExtensionError.statusCodes[errorCode];

			return statusCode ;
		}
	}

	/**
	 * Keeps two codes. The base class stores the extension code derived by getExtensionErrorCode,
	 * which is used for the Error id and the string code. freErrorCode keeps the original FRE
	 * value for the message text.
	 */
	public static class FREError extends ExtensionError{

		private static final long serialVersionUID = 1L;

		private int freErrorCode;

		/* FRE error codes start at 1024 so that
		 * they are different from the ExtensionError codes
		 * defined above.
		 */
		public static final int FRE_OK = 1024;
		public static final int FRE_NO_SUCH_NAME = 1025;
		public static final int FRE_INVALID_OBJECT = 1026;
		public static final int FRE_TYPE_MISMATCH = 1027;
		public static final int FRE_ACTIONSCRIPT_ERROR = 1028;
		public static final int FRE_INVALID_ARGUMENT = 1029;
		public static final int FRE_READ_ONLY = 1030;
		public static final int FRE_WRONG_THREAD = 1031;
		public static final int FRE_ILLEGAL_STATE = 1032;
		public static final int FRE_UNKNOWN_ERROR = 1033;

		/**
		 * Indexed by freErrorCode - FRE_OK, so the order must follow the constants from FRE_OK
		 * (1024) through FRE_UNKNOWN_ERROR (1033).
		 */
		private static final String[] freStatusMessages = {"OK", "No such name", "Invalid Object", "Type mismatch",
			"Actionscript Error", "Invalid argument", "Read Only", "Wrong thread", "Illegal state",
			"Unknown error"};

		/**
		 * Invalid argument, invalid object, read only and type mismatch become INVALID_ARGUMENT.
		 * Illegal state becomes INVALID_STATE. ActionScript error, no such name and wrong thread
		 * become INTERNAL_ERROR. FRE_UNKNOWN_ERROR and any value outside the FRE range fall to
		 * UNKNOWN_ERROR.
		 */
		public static int getExtensionErrorCode(int freError){
			int extensionCode = ExtensionError.UNKNOWN_ERROR;

			switch(freError){
			case FREError.FRE_OK:
				extensionCode = ExtensionError.OK;
				break;
			case FREError.FRE_ACTIONSCRIPT_ERROR:
				extensionCode = ExtensionError.INTERNAL_ERROR; /* Unexpected FRE error from native function. This should not happen */
				break;
			case FREError.FRE_ILLEGAL_STATE:
				extensionCode = ExtensionError.INVALID_STATE;
				break;
			case FREError.FRE_NO_SUCH_NAME:
				extensionCode = ExtensionError.INTERNAL_ERROR; /* Unexpected FRE error from native function. This should not happen */
				break;
			case FREError.FRE_INVALID_ARGUMENT:
			case FREError.FRE_INVALID_OBJECT:
			case FREError.FRE_READ_ONLY:
				extensionCode = ExtensionError.INVALID_ARGUMENT;
				break;
			case FREError.FRE_TYPE_MISMATCH:
				extensionCode = ExtensionError.INVALID_ARGUMENT;
				break;
			case FREError.FRE_WRONG_THREAD:
				extensionCode = ExtensionError.INTERNAL_ERROR; /* Unexpected FRE error from native function. This should not happen */
				break;
			default:
				extensionCode = ExtensionError.UNKNOWN_ERROR;
				break;
			}

			return extensionCode;
		}

		/**
		 * Example: new FREError(FRE_READ_ONLY) stores 1030 in freErrorCode and INVALID_ARGUMENT
		 * (7) as the base error code.
		 */
		public FREError(int freError){
			super(FREError.getExtensionErrorCode(freError));
			freErrorCode = freError;
		}

		/**
		 * For FRE_TYPE_MISMATCH, 1027 - 1024 = 3 selects "Type mismatch", giving "FRE Error : Type
		 * mismatch". An out-of-range code keeps the empty base text, giving "FRE Error : ".
		 */
		@Override
		public String getLocalizedMessage(){
			String statusMsg = super.getLocalizedMessage();

			if(freErrorCode >= FREError.FRE_OK &&
					freErrorCode <= FREError.FRE_UNKNOWN_ERROR)
				statusMsg = freStatusMessages[freErrorCode - FREError.FRE_OK];

			return "FRE Error : " + statusMsg;
		}

		public int getFREErrorCode() {
			return freErrorCode;
		}

	}

	/**
	 * Reports a failure in a function's arguments. The whole message is built once in the
	 * constructor and returned unchanged by getLocalizedMessage.
	 */
	public static class InterfaceError extends ExtensionError
	{
		private static final long serialVersionUID = 1L;
		/* no. of argument in which the error occurred; 0 indexed;
		 * -1 indicates no valid argument no.
		 */
		private int argNumber;

		private String statusMessage;

		public InterfaceError(int code, int argNum){
			super(code);
			argNumber = argNum;

			// Any negative argNum, not only -1, takes the form without a number. With an int code
			// the base text is empty, so argument 1 gives "Error in parameter #1: ".
			if(argNumber > -1)
				statusMessage = "Error in parameter #" + argNumber + ": " + super.getLocalizedMessage();
			else
				statusMessage = "Error in parameter: " + super.getLocalizedMessage();
		}

		public InterfaceError(int code){
			this(code, -1);
		}

		public InterfaceError(FREError freError, int argNum){
			super(FREError.getExtensionErrorCode(freError.getFREErrorCode()));
			argNumber = argNum;

			// Here the FRE message is appended instead, e.g. "Error in parameter #3: FRE Error :
			// Invalid Object", while the stored code is the mapped extension code,
			// INVALID_ARGUMENT.
			if(argNumber > -1)
				statusMessage = "Error in parameter #" + argNumber + ": " + freError.getLocalizedMessage();
			else
				statusMessage = "Error in parameter: " + freError.getLocalizedMessage();
		}

		public InterfaceError(FREError freError){
			this(freError, -1);
		}

		@Override
		public String getLocalizedMessage(){
			return statusMessage;
		}

		public int getArgNumber() {
			return argNumber;
		}
	}

	/**
	 * Plain holder for one page's width and height; the no-argument form gives 0 by 0.
	 */
	public static class PageDimensions{
		public float width;
		public float height;

		PageDimensions(float w, float h){
			width = w;
			height = h;
		}

		PageDimensions(){
			width = 0;
			height = 0;
		}
	}
}
