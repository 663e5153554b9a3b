/*
 * Mutable holder for one selectable entry: a key or arbitrary data object, title, subtitle, bitmap
 * or resource icon, sort order, enabled flag and a free tag. Nothing here interprets the values.
 * key has no setter and is fixed by its constructor, while the other fields have plain getters and
 * setters.
 */
package com.welvilin.stopmotionstudio.ui.configuration;

import android.graphics.Bitmap;

public class ConfigurationItem {

    // Key
    private String key;

    private boolean enabled = true;

    private int order = 0;

    private Object data = null;

    // Title
    private String title;
    // subtitle
    private String subtitle;
    // Icon
    private Bitmap icon = null;
    /**
     * 0 means no resource icon. Nothing in this class lets iconRes or icon override the other.
     */
    private int iconRes = 0;

    private Object tag = null;

    /**
     * Each constructor sets only one of key and data and leaves the other null. data can later be
     * replaced through setData, but key cannot.
     */
    public ConfigurationItem(String key) {
        this.key = key;
    }

    public ConfigurationItem(Object data) {
        this.data = data;
    }

    public Bitmap getIcon() {
        return icon;
    }

    public int getIconRes() {
        return iconRes;
    }

    public int getOrder() {
        return order;
    }

    public Object getData() {
        return data;
    }

    public String getKey() {
        return key;
    }

    public String getTitle() {
        return title;
    }

    public Object getTag() {
        return tag;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setIcon(Bitmap icon) {
        this.icon = icon;
    }

    public void setIconRes(int iconRes) {
        this.iconRes = iconRes;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }
}
