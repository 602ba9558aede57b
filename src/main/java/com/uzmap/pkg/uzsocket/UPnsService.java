/*
 * A service that, on each start, reads the widget id and version from the start intent. It POSTs
 * them as JSON to the server's push registration URL on a new background thread. start copies the
 * given bundle into that intent's extras.
 */
package com.uzmap.pkg.uzsocket;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.uzmap.pkg.uzcore.external.JsonBuilder;
import com.uzmap.pkg.uzkit.runtime.AppConfig;
import com.uzmap.pkg.uzkit.runtime.RuntimeLog;
import com.uzmap.pkg.uzkit.runtime.ServerRequest;

/**
 * The push service: started with the widget's id ("wid") and version ("cur_wgt_version"), it
 * registers them at the management server's /push/register.
 */
public class UPnsService extends Service {

    /**
     * info must hold the wid and cur_wgt_version strings that onStartCommand reads back.
     */
    public static void start(Context context, Bundle info) {
        context.startService(new Intent(context, UPnsService.class).putExtras(info));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String url = AppConfig.getInstance(this, null).getServerUrl() + "/push/register";
        final String body = new JsonBuilder().put("wid", intent.getStringExtra("wid"))
                .put("version", intent.getStringExtra("cur_wgt_version")).toString();
        // The request runs on its own thread because onStartCommand runs on the main thread; a
        // failure is only logged.
        new Thread("UPns") {
            @Override
            public void run() {
                try {
                    ServerRequest.send(url, body);
                } catch (Exception e) {
                    RuntimeLog.log("push registration failed: " + e);
                }
            }
        }.start();
        // START_NOT_STICKY: the system does not recreate the service after killing it, so
        // registration happens only on explicit starts.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means no client can bind to this service.
        return null;
    }
}
