package com.uzmap.pkg.uzkit.runtime;

import android.content.Context;

import com.uzmap.pkg.uzcore.config.WidgetConfig;

/**
 * The runtime's settings: the widget's id and version, and the feature switches and the
 * management server's address from the widget config's preferences. A launch param of the
 * same name takes the place of a preference.
 */
public class AppConfig {

    private static AppConfig instance = null;
    private final WidgetConfig widgetConfig;
    private final LaunchParams params;

    private AppConfig(WidgetConfig widgetConfig, LaunchParams params) {
        this.widgetConfig = widgetConfig;
        this.params = params;
    }

    /**
     * Only the first call's context and params take effect.
     */
    public static AppConfig getInstance(Context context, LaunchParams params) {
        if (instance == null) {
            // The widget config is read from the assets once, on the first call.
            instance = new AppConfig(WidgetConfig.fromAssets(context), params);
        }
        return instance;
    }

    public String getWidgetId() {
        return widgetConfig.id;
    }

    public String getWidgetVersion() {
        return widgetConfig.version;
    }

    public boolean isMamEnabled() {
        return isOn("mam");
    }

    public boolean isUpdateCheckEnabled() {
        return isOn("updateCheck");
    }

    public boolean isPushEnabled() {
        return isOn("push");
    }

    public boolean isAppStartReportEnabled() {
        return isOn("appStartReport");
    }

    public boolean isAppStopReportEnabled() {
        return isOn("appStopReport");
    }

    /**
     * The management server's url, without a trailing "/".
     */
    public String getServerUrl() {
        return get("mamServer");
    }

    private boolean isOn(String name) {
        // Only the exact text "true" turns a switch on; "TRUE", "1" or a missing value leave it
        // off.
        return "true".equals(get(name));
    }

    private String get(String name) {
        // params may be null. Any non-null launch param wins over the preference of the same name.
        String value = params == null ? null : params.getString(name);
        return value != null ? value : widgetConfig.getPreference(name);
    }
}
