// Stand-in for the extension runtime's Java API (the host is not here): an error the runtime reports.
package com.adobe.fre;

public class FREASErrorException extends Exception
{
    private static final long serialVersionUID = 1L;

    public FREASErrorException(String message)
    {
        super(message);
    }
}
