/*
 * A lazy process-wide singleton that hands out one UpcomingWidgetDataSource, built on the first
 * request from the application context.
 */
package com.telrorix.widget.data;

import android.content.Context;

/**
 * Holds the widgets' data sources, one per process.
 */
public class WidgetDataSourceHolder {
    private static WidgetDataSourceHolder instance;

    private UpcomingWidgetDataSource upcomingWidgetDataSource;

    /**
     * Synchronized so that two first callers cannot make two holders.
     */
    public static synchronized WidgetDataSourceHolder getInstance() {
        if (instance == null) {
            instance = new WidgetDataSourceHolder();
        }
        return instance;
    }

    /**
     * Later calls ignore their context and return the source built on the first call.
     */
    public synchronized UpcomingWidgetDataSource getUpcomingWidgetDataSource(Context context) {
        if (upcomingWidgetDataSource == null) {
            upcomingWidgetDataSource = new UpcomingWidgetDataSource(context.getApplicationContext());
        }
        return upcomingWidgetDataSource;
    }
}
