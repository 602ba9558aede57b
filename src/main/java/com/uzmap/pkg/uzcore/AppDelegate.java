package com.uzmap.pkg.uzcore;

import android.app.Activity;

import com.uzmap.pkg.uzcore.config.WidgetConfig;
import com.uzmap.pkg.uzcore.frame.FrameContainer;
import com.uzmap.pkg.uzcore.storage.PathManager;

import java.io.File;
import java.util.Scanner;
import java.util.WeakHashMap;

/**
 * The start's controller of its main window: debug loads and restarts.
 */
public final class AppDelegate {

    /**
     * Weak keys let a finished activity and its delegate be collected without any detach call.
     */
    private static final WeakHashMap<Activity, AppDelegate> DELEGATES = new WeakHashMap<Activity, AppDelegate>();

    private final FrameContainer window;

    private AppDelegate(FrameContainer window) {
        this.window = window;
    }

    /** Made by the start for its activity and main window. */
    public static AppDelegate attach(Activity activity, FrameContainer window) {
        AppDelegate delegate = new AppDelegate(window);
        // Attaching again for the same activity replaces its earlier delegate.
        DELEGATES.put(activity, delegate);
        return delegate;
    }

    public static AppDelegate from(Activity activity) {
        // Null when attach was never called for this activity.
        return DELEGATES.get(activity);
    }

    /**
     * Opens url in the main window; a script url is run in the current page.
     */
    public void loadDebug(String url, boolean showBox) {
        // url must not be null. A .js url is added as a script tag, with single quotes escaped so
        // the url stays inside the string literal.
        if (url.endsWith(".js")) {
            window.getFrame().execScript("(function(){var s=document.createElement('script');s.src='"
                    + url.replace("'", "\\'") + "';document.body.appendChild(s);})();");
        } else {
            window.openUrl(url, null);
        }
    }

    /** The widget's debug preference: synced apps are remembered in startInfo.txt. */
    public boolean shouldSaveStartInfo() {
        // Only the exact text true turns this on; a missing preference counts as false.
        return "true".equals(window.getWidgetConfig().getPreference("debug"));
    }

    /**
     * Opens url, or with none the start page: that of the synced app named in startInfo.txt when
     * there is one, else the widget's.
     */
    public void restart(String url) {
        // A null or empty url falls back to the start page.
        if (url == null || url.length() == 0) {
            WidgetConfig config = window.getWidgetConfig();
            String synced = readStartInfo(PathManager.getInstance().getAppDir(config.id) + "startInfo.txt");
            // The synced app's start url is read from the config in that app's own directory.
            url = synced != null ? WidgetConfig.fromDir(PathManager.getInstance().getAppDir(synced)).getStartUrl()
                    : config.getStartUrl();
        }
        window.openUrl(url, null);
    }

    private static String readStartInfo(String path) {
        File file = new File(path);
        if (!file.isFile()) {
            return null;
        }
        try {
            Scanner scanner = new Scanner(file, "UTF-8");
            // Only the first line counts, trimmed; an empty file or blank first line means no
            // synced app.
            String appId = scanner.hasNextLine() ? scanner.nextLine().trim() : "";
            scanner.close();
            return appId.length() > 0 ? appId : null;
        } catch (Exception e) {
            return null;
        }
    }
}
