/*
 * Holds the four display strings of a picture: background and foreground colours, a placeholder
 * name and a URL. It is a plain bean with no storage or parcel support, so whatever the setters or
 * the four-argument constructor store, the getters return unchanged.
 */
package com.landador.app.beans;

/**
 * picture data-bean
 */
public class Picture {
    public String backgroundColor;
    public String foregroundColor;
    public String placeholderName;
    public String url;

    public Picture() {
    }

    public String getBackgroundColor() {
        return backgroundColor;
    }

    public String getForegroundColor() {
        return foregroundColor;
    }

    public String getPlaceholderName() {
        return placeholderName;
    }

    public String getUrl() {
        return url;
    }

    public void setBackgroundColor(String backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public void setForegroundColor(String foregroundColor) {
        this.foregroundColor = foregroundColor;
    }

    public void setPlaceholderName(String placeholderName) {
        this.placeholderName = placeholderName;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * All four arguments are Strings, so passing them out of order still compiles; the order is
     * background, foreground, placeholder name, URL.
     */
    public Picture(String backgroundColor, String foregroundColor, String placeholderName, String url) {
        this.backgroundColor = backgroundColor;
        this.foregroundColor = foregroundColor;
        this.placeholderName = placeholderName;
        this.url = url;
    }
}
