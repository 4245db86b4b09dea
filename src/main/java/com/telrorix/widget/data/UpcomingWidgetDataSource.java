/*
 * Writes the widget's configuration into the private preferences file named by PREFERENCES, one
 * key per field.
 */
package com.telrorix.widget.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.telrorix.widget.model.WidgetConfiguration;

/**
 * The upcoming-events widget's data source; its configuration is kept in SharedPreferences.
 */
public class UpcomingWidgetDataSource {
    /**
     * Package-visible so that other code in the package can open the same file.
     */
    static final String PREFERENCES = "upcoming_widget";

    private final SharedPreferences preferences;

    /**
     * Package-private, so instances come from WidgetDataSourceHolder.
     */
    UpcomingWidgetDataSource(Context context) {
        this.preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public void storeConfiguration(WidgetConfiguration configuration) {
        // One editor and one apply, so the five keys are committed together. apply returns before
        // the disk write finishes.
        preferences.edit()
                .putString("packageName", configuration.getPackageName())
                .putString("contentScheme", configuration.getContentScheme())
                .putInt("accentColor", configuration.getAccentColor())
                .putInt("backgroundColor", configuration.getBackgroundColor())
                .putInt("defaultDrawableResId", configuration.getDefaultDrawableResId())
                .apply();
    }
}
