package com.dorrevik.data.to;

/**
 * A menu entry of the floating menu, read from the database.
 */
public class FloatMenuItemTO {
    private String name;
    private String iconUrl;
    private String url;

    public FloatMenuItemTO(String name, String iconUrl, String url) {
        this.name = name;
        this.iconUrl = iconUrl;
        this.url = url;
    }

    public String getName() {
        return name;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getUrl() {
        return url;
    }
}
