/*
 * Immutable values passed to UpcomingWidgetDataSource.storeConfiguration, which writes the result
 * of each getter under its own key.
 */
package com.telrorix.widget.model;

/**
 * What the upcoming-events widget needs from the app: whom to open, its deep-link scheme, its
 * colours and its default image.
 */
public class WidgetConfiguration {
    private final String packageName;
    private final String contentScheme;
    /**
     * Colour ints such as Context.getColor returns; the widget stores them unchanged.
     */
    private final int accentColor;
    private final int backgroundColor;
    /**
     * A drawable resource id stored as a plain int, so it only refers to the right image within
     * the same app build.
     */
    private final int defaultDrawableResId;

    public WidgetConfiguration(String packageName, String contentScheme, int accentColor, int backgroundColor, int defaultDrawableResId) {
        this.packageName = packageName;
        this.contentScheme = contentScheme;
        this.accentColor = accentColor;
        this.backgroundColor = backgroundColor;
        this.defaultDrawableResId = defaultDrawableResId;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getContentScheme() {
        return contentScheme;
    }

    public int getAccentColor() {
        return accentColor;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public int getDefaultDrawableResId() {
        return defaultDrawableResId;
    }
}
