/*
 * Plain mutable holder for one app's package, version, name, timestamp, URL and size.
 */
package com.xiaomi.market.sdk;

public class AppInfo {
    public String packageName;
    public String versionName;
    public int versionCode;
    public String appName;
    public long timestamp;
    public String url;
    public long size;
}
