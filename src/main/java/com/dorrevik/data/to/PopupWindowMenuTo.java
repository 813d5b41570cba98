package com.dorrevik.data.to;

/**
 * A fixed action of the web menu: its type, name and icon.
 */
public class PopupWindowMenuTo {
    private int type;
    private String name;
    private int iconResId;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getIconResId() {
        return iconResId;
    }

    public void setIconResId(int iconResId) {
        this.iconResId = iconResId;
    }
}
