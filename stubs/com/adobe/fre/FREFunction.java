// Stand-in for the extension runtime's Java API (the host is not here): a function the runtime calls.
package com.adobe.fre;

public interface FREFunction
{
    FREObject call(FREContext context, FREObject[] args);
}
