package com.talralix.xtreamclient;

/**
 * An app offered on the home screen: its label and the address of its APK.
 */
public class AppListItem {

    private final String appName;
    private final String appUrl;

    /**
     * Either value is stored as given; null is not replaced by an empty string.
     */
    public AppListItem(String appName, String appUrl) {
        this.appName = appName;
        this.appUrl = appUrl;
    }

    public String getAppName() {
        return appName;
    }

    public String getAppUrl() {
        return appUrl;
    }
}
