/* Stand-in for the zbar decoder (net.sourceforge.zbar), whose served build is Android-native code only:
 * one decoded code. */
package net.sourceforge.zbar;

import java.nio.charset.StandardCharsets;

public class Symbol {
    private final String data;

    Symbol(String data) {
        this.data = data;
    }

    public String getData() {
        return data;
    }

    public byte[] getDataBytes() {
        return data.getBytes(StandardCharsets.UTF_8);
    }
}
