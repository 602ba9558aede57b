/*
 * Launches EntranceActivity through Robolectric with a launcher intent and checks what the launch
 * builds: the content view's first child is the main FrameContainer, whose WebFrame holds a
 * WebView showing the bundled widget's start page. Every test reads its result from the WebView
 * shadow, either the last loaded URL or the last evaluated JavaScript. The tests cover the back
 * key as the page's JavaScript bridge sees it, loading debug pages or scripts through AppDelegate,
 * and restarting into an app named in a startInfo.txt file.
 */
package com.uzmap.pkg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.uzmap.pkg.uzcore.AppDelegate;
import com.uzmap.pkg.uzcore.UZCoreUtil;
import com.uzmap.pkg.uzcore.frame.FrameContainer;
import com.uzmap.pkg.uzcore.storage.PathManager;
import com.uzmap.pkg.web.JsBridge;
import com.uzmap.pkg.web.WebFrame;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * Launches the start as Android does, with the bundled widget. The first test is the README's
 * example: it prints what the main window holds.
 */
@RunWith(RobolectricTestRunner.class)
public class EntranceActivityTest {

    private ActivityController<EntranceActivity> controller;
    private EntranceActivity activity;
    private FrameContainer window;
    private WebFrame frame;
    private WebView web;

    @Before
    public void setUp() {
        // The extras are the string "false", not booleans, for mam, updateCheck and push.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .putExtra("mam", "false").putExtra("updateCheck", "false").putExtra("push", "false");
        // setup() takes the activity through create, start and resume, so the views below exist
        // before they are looked up.
        controller = Robolectric.buildActivity(EntranceActivity.class, launch).setup();
        activity = controller.get();
        // Both casts expect the FrameContainer as child 0 of the content view; a different layout
        // fails here rather than inside a test.
        window = (FrameContainer) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        frame = window.getFrame();
        // The WebView is expected as the frame's first child; every shadow assertion goes through
        // it.
        web = (WebView) frame.getChildAt(0);
    }

    @Test
    public void appStartsWithTheWidgetsStartPage() {
        // The shadow keeps only the latest loadUrl, so this shows the page loaded during setup.
        String url = shadowOf(web).getLastLoadedUrl();
        System.out.println("page url:  " + url);
        System.out.println("window:    " + window.getWindowName());
        System.out.println("widget:    " + frame.getWidgetInfo().id + " " + frame.getWidgetInfo().version);
        assertEquals("file:///android_asset/widget/index.html", url);
        assertEquals("main", window.getWindowName());
        assertEquals("A6000000000001", frame.getWidgetInfo().id);
    }

    /**
     * A down and up pair makes one full press; idling the main looper then runs work the press
     * posted, such as a finish or a script call, before the caller asserts.
     */
    private void pressBack() {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void backFinishesUnlessThePageListens() {
        // The bridge is the object the frame registered as the "api" JavaScript interface, so
        // calling E here is what a page call would do.
        JsBridge api = (JsBridge) shadowOf(web).getJavascriptInterface("api");
        // Registers type 9 with callback id 3 as a page would; back is then consumed and the page
        // gets a _uzcb(3, ...) call instead of the activity finishing.
        api.E("api", "addEventListener", "{\"type\":9,\"cbId\":3}");
        pressBack();
        assertFalse(activity.isFinishing());
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("_uzcb(3,"));

        // With the type 9 listener removed, the next back press finishes the activity.
        api.E("api", "removeEventListener", "{\"type\":9}");
        pressBack();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void loadDebugOpensPagesAndRunsScripts() {
        AppDelegate delegate = AppDelegate.from(activity);
        // With false the URL is loaded as a page in the main WebView.
        delegate.loadDebug("http://127.0.0.1:8687/A6000000000002/index.html", false);
        assertEquals("http://127.0.0.1:8687/A6000000000002/index.html", shadowOf(web).getLastLoadedUrl());
        // With true the URL is run as a script in the current page: the loaded URL stays
        // index.html and the evaluated JavaScript sets s.src to the script's URL.
        delegate.loadDebug("http://127.0.0.1:8687/A6000000000002/main.js", true);
        assertEquals("http://127.0.0.1:8687/A6000000000002/index.html", shadowOf(web).getLastLoadedUrl());
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("s.src='http://127.0.0.1:8687/A6000000000002/main.js'"));
    }

    @Test
    public void restartOpensTheSyncedAppNamedInStartInfo() {
        AppDelegate delegate = AppDelegate.from(activity);
        assertFalse(delegate.shouldSaveStartInfo());
        delegate.loadDebug("http://127.0.0.1/elsewhere.html", false);
        // After a debug page, restart with an empty argument goes back to the bundled start page.
        delegate.restart("");
        assertEquals("file:///android_asset/widget/index.html", shadowOf(web).getLastLoadedUrl());

        String synced = PathManager.getInstance().getAppDir("A6000000000002");
        // The synced app's config.xml names home.html as its start page; file names are joined
        // straight onto getAppDir's result, so that path is expected to end with a separator.
        UZCoreUtil.writeString(synced + "config.xml", "<widget id=\"A6000000000002\" version=\"2.0\">"
                + "<content src=\"home.html\"/></widget>", false);
        UZCoreUtil.writeString(PathManager.getInstance().getAppDir("A6000000000001") + "startInfo.txt", "A6000000000002", false);
        delegate.restart("");
        assertEquals("file://" + synced + "home.html", shadowOf(web).getLastLoadedUrl());
    }
}
