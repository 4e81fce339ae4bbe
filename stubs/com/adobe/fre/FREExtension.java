/* Stand-in for the Adobe AIR runtime's extension API (com.adobe.fre), which is not served: the extension's entry point. */
package com.adobe.fre;

public interface FREExtension {
    void initialize();

    FREContext createContext(String contextType);

    void dispose();
}
