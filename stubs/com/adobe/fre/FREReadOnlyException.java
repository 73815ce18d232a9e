// Stand-in for the extension runtime's Java API (the host is not here): an error the runtime reports.
package com.adobe.fre;

public class FREReadOnlyException extends Exception
{
    private static final long serialVersionUID = 1L;

    public FREReadOnlyException(String message)
    {
        super(message);
    }
}
