/*
 * Keeps one manager per activity, made on first request, that receives the application's lifecycle
 * callbacks and acts only on its own activity. A stop puts it in the background state, sends 21 if
 * watched and schedules the timeout; the next start leaves that state, cancels the timeout and
 * sends 22 if watched. Events reach every frame found by walking the window's view tree. On
 * destroy it cancels the timeout, unregisters itself and drops its map entry.
 */
package com.uzmap.pkg.uzcore;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashSet;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Follows an activity's lifecycle and tells the frames in it: 21 when it goes to the background
 * (stops), 22 when it comes back, 28 when it stays in the background for the timeout.
 */
public final class AppStateManager implements Application.ActivityLifecycleCallbacks {

    private static final WeakHashMap<Activity, AppStateManager> MANAGERS = new WeakHashMap<Activity, AppStateManager>();

    private final Activity activity;
    /**
     * Event types to send on stop and start; 28 needs no entry here, only an enabled timeout.
     */
    private final Set<Integer> watched = new HashSet<Integer>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable timeout = new Runnable() {
        @Override
        public void run() {
            dispatch(28);
        }
    };
    private long timeoutMillis;
    /**
     * Set on stop and cleared on start, so a repeated stop or start without the opposite one sends
     * nothing.
     */
    private boolean background;

    private AppStateManager(Activity activity) {
        this.activity = activity;
        activity.getApplication().registerActivityLifecycleCallbacks(this);
    }

    /**
     * Synchronized on the class, the same lock onActivityDestroyed takes while removing the entry.
     */
    public static synchronized AppStateManager of(Activity activity) {
        AppStateManager manager = MANAGERS.get(activity);
        if (manager == null) {
            manager = new AppStateManager(activity);
            MANAGERS.put(activity, manager);
        }
        return manager;
    }

    /** Types 21 and 22 are sent only once watched. */
    public void watchEvent(int type) {
        watched.add(type);
    }

    /** While enabled, 28 follows ms after the activity goes to the background. */
    public void setTimeout(boolean enable, long ms) {
        // Zero turns the timeout off; a new value applies from the next stop, and turning it off
        // also cancels one already pending.
        timeoutMillis = enable ? ms : 0;
        if (!enable) {
            handler.removeCallbacks(timeout);
        }
    }

    @Override
    public void onActivityStopped(Activity a) {
        if (a != activity || background) {
            return;
        }
        background = true;
        if (watched.contains(21)) {
            dispatch(21);
        }
        if (timeoutMillis > 0) {
            // With a timeout of 5000 ms, 28 is sent five seconds after the stop unless a start
            // comes first and cancels it.
            handler.postDelayed(timeout, timeoutMillis);
        }
    }

    @Override
    public void onActivityStarted(Activity a) {
        if (a != activity || !background) {
            return;
        }
        background = false;
        handler.removeCallbacks(timeout);
        if (watched.contains(22)) {
            dispatch(22);
        }
    }

    @Override
    public void onActivityDestroyed(Activity a) {
        if (a == activity) {
            handler.removeCallbacks(timeout);
            a.getApplication().unregisterActivityLifecycleCallbacks(this);
            synchronized (AppStateManager.class) {
                MANAGERS.remove(a);
            }
        }
    }

    private void dispatch(int type) {
        dispatch(activity.getWindow().getDecorView(), type);
    }

    /**
     * Depth-first: a frame that is also a ViewGroup still has its children visited, so nested
     * frames receive the event too.
     */
    private static void dispatch(View view, int type) {
        if (view instanceof WebViewContract) {
            ((WebViewContract) view).dispatchEvent(type, null, "");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                dispatch(group.getChildAt(i), type);
            }
        }
    }

    @Override
    public void onActivityCreated(Activity a, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity a) {
    }

    @Override
    public void onActivityPaused(Activity a) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity a, Bundle outState) {
    }
}
