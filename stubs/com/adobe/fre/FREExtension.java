// Stand-in for the extension runtime's Java API (the host is not here): what the runtime loads.
package com.adobe.fre;

public interface FREExtension
{
    void initialize();

    FREContext createContext(String contextType);

    void dispose();
}
