package com.dorrevik.data.to;

/**
 * Server-open (closed test) state of a user: open time in ms, the activation tip and its links.
 */
public class CloseTestTO {
    private long openTime;
    private String tip;
    private String linkUrl;
    private String iconUrl;
    private String iconLinkUrl;

    public long getOpenTime() {
        return openTime;
    }

    public String getTip() {
        return tip;
    }

    public String getLinkUrl() {
        return linkUrl;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getIconLinkUrl() {
        return iconLinkUrl;
    }
}
