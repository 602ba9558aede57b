/*
 * Hosts the app's main window and wires it to the runtime. onCreate loads the widget config from
 * assets, builds the "main" frame container, opens the start url and starts the app lifecycle. In
 * a debug session it also adds a floating debug ball. Key events, activity results and the resume,
 * pause and destroy callbacks are then passed to the container's frame and to the lifecycle. The
 * fields are set only in onCreate, and the later callbacks use window and appLifecycle without
 * null checks.
 */
package com.uzmap.pkg;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.uzmap.pkg.debug.QrScanner;
import com.uzmap.pkg.uzapp.AppState;
import com.uzmap.pkg.uzcore.AppDelegate;
import com.uzmap.pkg.uzcore.RuntimeContext;
import com.uzmap.pkg.uzcore.UZCoreEnv;
import com.uzmap.pkg.uzcore.config.WidgetConfig;
import com.uzmap.pkg.uzcore.frame.FrameContainer;
import com.uzmap.pkg.uzcore.widget.FloatBall;
import com.uzmap.pkg.uzkit.runtime.AppLifecycle;
import com.uzmap.pkg.uzkit.runtime.LaunchParams;

/**
 * The start: opens the bundled widget's start page in the main window.
 */
public class EntranceActivity extends Activity {

    private FrameContainer window;
    private AppLifecycle appLifecycle;
    private FloatBall debugBall;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RuntimeContext.getInstance().setContext(this);
        WidgetConfig config = WidgetConfig.fromAssets(this);
        window = new FrameContainer(this, config, "main");
        setContentView(window);
        AppDelegate.attach(this, window);
        // Readiness and permission both follow config.loaded, so a config that failed to load
        // leaves both false.
        UZCoreEnv.get().setReady(config.loaded);
        AppState.setPermitted(config.loaded);
        window.openUrl(config.getStartUrl(), null);
        appLifecycle = AppLifecycle.getInstance(this, new LaunchParams(getIntent().getExtras()));
        appLifecycle.start();
        // The ball exists only when the delegate asks to save start info; otherwise debugBall
        // stays null, which onResume and onPause check.
        if (AppDelegate.from(this).shouldSaveStartInfo()) {
            debugBall = FloatBall.getInstance(this);
            debugBall.setSession(false, config.id);
            debugBall.addBall();
            window.setDebugBall(debugBall);
        }
    }

    /** Back, menu and volume keys go to the page first; a key it takes goes no further. */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return window.dispatchKeyEvent(event) || super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Key releases take the same route as presses: a release the page takes never reaches the
        // activity.
        return window.dispatchKeyEvent(event) || super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The scanner's request code is consumed here and never reaches the frame.
        if (QrScanner.onResult(requestCode, resultCode, data)) {
            return;
        }
        window.getFrame().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        super.onResume();
        window.getFrame().onResume();
        appLifecycle.onAppResume();
        // The job starts once a resume: the first one activates the ball, later ones resume it.
        if (debugBall != null) {
            if (debugBall.isActive()) {
                debugBall.resumeDebug();
            } else {
                debugBall.setActive(true);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        window.getFrame().onPause();
        appLifecycle.onAppPause();
        if (debugBall != null) {
            debugBall.pauseDebug();
        }
        // onAppFinish runs only when the activity is really ending, not on an ordinary pause such
        // as moving to the background.
        if (isFinishing()) {
            appLifecycle.onAppFinish();
        }
    }

    @Override
    protected void onDestroy() {
        // The frame is destroyed before super.onDestroy runs.
        window.getFrame().destroy();
        super.onDestroy();
    }
}
