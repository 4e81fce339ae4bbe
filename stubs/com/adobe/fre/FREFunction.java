/* Stand-in for the Adobe AIR runtime's extension API (com.adobe.fre), which is not served: a native function the host calls. */
package com.adobe.fre;

public interface FREFunction {
    FREObject call(FREContext context, FREObject[] args);
}
