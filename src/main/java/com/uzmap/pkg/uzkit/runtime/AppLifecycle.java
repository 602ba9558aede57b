/*
 * Coordinates app-level runtime services through one lazily created instance. The constructor
 * builds the config, lifecycle monitor, update checker and event queue. start() then launches
 * update checking, push registration and, when MAM is on, a background reporting thread. Resume,
 * pause and finish callbacks go straight to the lifecycle monitor, and location updates reach it
 * only when MAM is enabled. Events and messages are queued in the event queue and tasks in the
 * update checker. The reporting thread waits until the update checker is idle, then flushes queued
 * events and sends the start and stop reports.
 */
package com.uzmap.pkg.uzkit.runtime;

import android.content.Context;
import android.os.Bundle;

import com.uzmap.pkg.uzkit.runtime.monitor.LifecycleMonitor;
import com.uzmap.pkg.uzkit.runtime.event.AppEvent;
import com.uzmap.pkg.uzkit.runtime.event.AppMessage;
import com.uzmap.pkg.uzkit.runtime.task.AppTask;
import com.uzmap.pkg.uzkit.runtime.task.UpdateChecker;
import com.uzmap.pkg.uzkit.runtime.event.EventQueue;
import com.uzmap.pkg.uzsocket.UPnsService;

public class AppLifecycle {

    private static AppLifecycle instance = null;
    private Context context;
    private AppConfig appConfig;
    private LifecycleMonitor lifecycleMonitor;
    private UpdateChecker updateChecker;
    private EventQueue eventQueue;

    private AppLifecycle(Context context, LaunchParams params) {
        this.context = context;
        appConfig = AppConfig.getInstance(context, params);
        lifecycleMonitor = LifecycleMonitor.getInstance(context, appConfig);
        updateChecker = new UpdateChecker();
        eventQueue = new EventQueue(appConfig);
    }

    /**
     * Only the context and params from the first call are used; later arguments are ignored.
     */
    public static AppLifecycle getInstance(Context context, LaunchParams params) {
        if (instance == null) {
            instance = new AppLifecycle(context, params);
        }
        return instance;
    }

    /*
     * 开启一个监听线程
     */
    private void startMonitorThread() {
        // The thread name embeds the id of the thread that called start.
        new Thread("##Thread-" + Thread.currentThread().getId() + "##") {
            @Override
            public void run() {
                // Polls every three seconds until the update checker is no longer busy, so
                // flushing and reporting wait for update work to finish.
                while (updateChecker.isBusy()) {
                    try {
                        sleep(3000L);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Queued events are flushed before the start report, and the stop report follows
                // two seconds later; each is sent only when its own report is enabled.
                eventQueue.flush();
                if (appConfig.isAppStartReportEnabled()) {
                    onAppStart();
                }
                try {
                    sleep(2000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (appConfig.isAppStopReportEnabled()) {
                    onAppStop();
                }
            }

        }.start();
    }

    /**
     * Sends the widget id and version to the push service in a Bundle; start calls this only when
     * push is enabled.
     */
    private void pushWidgetInfo() {
        Bundle bundle = new Bundle();
        bundle.putString("wid", appConfig.getWidgetId());
        bundle.putString("cur_wgt_version", appConfig.getWidgetVersion());
        UPnsService.start(context, bundle);
    }

    public final void onAppResume() {
        RuntimeLog.log("MAM DisPatchAppResume");
        lifecycleMonitor.onResume();
    }

    public final void onLocationChanged(double lon, double lat) {
        // Location is forwarded only when MAM is enabled, while resume, pause and finish always
        // reach the monitor.
        if (appConfig.isMamEnabled()) {
            lifecycleMonitor.onLocation(lon, lat);
        }
    }

    public void dispatchEvent(AppEvent e) {
        eventQueue.addEvent(e);
    }

    public void dispatchMessage(AppMessage message) {
        eventQueue.addMessage(message);
    }

    public void dispatchTask(AppTask task) {
        updateChecker.addTask(task);
    }

    public final void onAppPause() {
        RuntimeLog.log("MAM DisPatchAppPause");
        lifecycleMonitor.onPause();
    }

    public final void onAppFinish() {
        RuntimeLog.log("MAM DisPatchAppFinish");
        lifecycleMonitor.onFinish();
    }

    public final void start() {

        // Each service is gated by its own config flag and started independently.
        if (appConfig.isUpdateCheckEnabled()) {
            updateChecker.start(appConfig);
        }

        if (appConfig.isPushEnabled()) {
            pushWidgetInfo();
        }

        if (appConfig.isMamEnabled()) {

            // Queued events are flushed only inside this thread, so when MAM is off or both
            // reports are disabled, start does not flush them.
            if (appConfig.isAppStartReportEnabled() || appConfig.isAppStopReportEnabled()) {
                startMonitorThread();
            }
        }
    }

    /**
     * The MAM check repeats here because this public method can be called directly, not only from
     * the monitor thread.
     */
    public final void onAppStart() {
        if (appConfig.isMamEnabled()) {
            lifecycleMonitor.onStart();
        }
    }

    public final void onAppStop() {
        if (appConfig.isMamEnabled()) {
            lifecycleMonitor.onStop();
        }
    }
}
