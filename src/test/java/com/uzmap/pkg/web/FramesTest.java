/*
 * Robolectric tests for a WebFrame inside a FrameContainer, driven through the shadow of its
 * WebView. They cover page loading and the reports sent to the frame listener, page events
 * reaching registered listeners, and the JavaScript bridge calling module methods. setUp opens a
 * window, and open() can run again to replace window, frame and web together. Callbacks are
 * detected through the last evaluated JavaScript, which heard() consumes. Echo.cleaned and
 * Click.clicks are static and never reset, so tests compare them against a snapshot taken first.
 */
package com.uzmap.pkg.web;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebView;

import com.uzmap.pkg.util.HeaderMap;
import com.uzmap.pkg.uzcore.RuntimeContext;
import com.uzmap.pkg.uzcore.WebViewContract;
import com.uzmap.pkg.uzcore.config.WidgetConfig;
import com.uzmap.pkg.uzcore.external.JsonBuilder;
import com.uzmap.pkg.uzcore.frame.FrameContainer;
import com.uzmap.pkg.uzcore.io.AssetCache;
import com.uzmap.pkg.uzcore.uzmodule.ModuleResult;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;
import com.uzmap.pkg.uzcore.uzmodule.context.EventContext;
import com.uzmap.pkg.uzcore.uzmodule.web.LocalStorage;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Robolectric shadows only instrumented classes, so AssetCache's package is listed here for
 * ModuleJson to replace its method.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.uzmap.pkg.uzcore.io",
        shadows = {FramesTest.ModuleJson.class, FramesTest.Click.class})
public class FramesTest {

    /** The module.json a module author would ship, with one module and one missing class. */
    @Implements(AssetCache.class)
    public static class ModuleJson {
        @Implementation
        public static String readModuleJson(Context ctx) {
            // Two entries: "echo" maps to Echo, and "gone" names a class that cannot load.
            // bridgeCallsModules relies on the second to get null from E and "error: gone" from
            // require.
            return "[{\"name\":\"echo\",\"class\":\"" + Echo.class.getName() + "\"},{\"name\":\"gone\",\"class\":\"no.Such\"}]";
        }
    }

    @Implements(AudioManager.class)
    public static class Click extends ShadowAudioManager {
        static int clicks;

        @Implementation
        protected void playSoundEffect(int effect) {
            // Only FX_KEY_CLICK counts, and the count lives for the whole test run.
            clicks += effect == AudioManager.FX_KEY_CLICK ? 1 : 0;
        }
    }

    // The three methods cover a direct return value, a later callback through the context, and a
    // thrown exception.
    public static class Echo extends UZModule {
        static int cleaned;

        public Echo(WebViewContract webView) {
            super(webView);
        }

        public ModuleResult echo(UZModuleContext ctx) {
            // bridgeCallsModules expects "none" from ES, which this branch gives when no context
            // is passed.
            return new ModuleResult(ctx == null ? "none" : ctx.optString("text"));
        }

        public void later(UZModuleContext ctx) {
            // With cbId 5 the page receives "window._uzcb && _uzcb(5,{"ok":true},true);", as
            // asserted in bridgeCallsModules.
            ctx.success(new JsonBuilder().put("ok", true).build(), true);
        }

        public ModuleResult secret(UZModuleContext ctx) {
            // The bridge must swallow this; E returns null for it.
            throw new SecurityException("no");
        }

        @Override
        protected void onClean() {
            // Counted so opensPagesAndReportsThem can check that destroy cleans each module once.
            cleaned++;
        }
    }

    private ActivityController<Activity> controller;
    private FrameContainer window;
    private WebFrame frame;
    private WebView web;
    // Each listener report, formatted as type:code:url:data in arrival order, and never cleared by
    // open().
    private final List<String> events = new ArrayList<String>();

    @Before
    public void setUp() {
        RuntimeContext.getInstance().setContext(org.robolectric.RuntimeEnvironment.getApplication());
        controller = Robolectric.buildActivity(Activity.class).setup();
        // The first window reads its config from assets and blocks no API.
        open(WidgetConfig.fromAssets(controller.get()), false);
    }

    private void open(WidgetConfig config, final boolean block) {
        window = new FrameContainer(controller.get(), config, "main") {
            @Override
            public boolean isApiBlocked(String url, String object, String method) {
                // Only method "secret" is blocked, and only when block is true; every other call
                // passes this check.
                return block && "secret".equals(method);
            }
        };
        controller.get().setContentView(window);
        frame = window.getFrame();
        // The WebView is the frame's first child view.
        web = (WebView) frame.getChildAt(0);
        frame.setFrameListener((url, type, code, name, data) -> events.add(type + ":" + code + ":" + url + ":" + data));
    }

    private JsBridge bridge() {
        // The bridge object is registered with the WebView under the name "api".
        return (JsBridge) shadowOf(web).getJavascriptInterface("api");
    }

    /** Whether the page's callback cbId was called last; then forgets it. */
    private boolean heard(int cbId) {
        String js = shadowOf(web).getLastEvaluatedJavascript();
        // Evaluating "" replaces the remembered script, so a later heard() cannot match an old
        // callback.
        web.evaluateJavascript("", null);
        // The trailing comma keeps cbId 5 from matching "_uzcb(50,".
        return js != null && js.contains("_uzcb(" + cbId + ",");
    }

    private void listen(int type, String args) {
        // The cbId equals the event type, so heard(type) finds that event's callback; listen(6,
        // ",\"threshold\":50") sends {"cbId":6,"threshold":50}.
        frame.addEventListener(new EventContext("{\"cbId\":" + type + args + "}", frame, type));
    }

    @Test
    public void opensPagesAndReportsThem() {
        frame.openUrl("http://127.0.0.1/a.html", null);
        assertEquals("http://127.0.0.1/a.html", shadowOf(web).getLastLoadedUrl());
        assertFalse(web.getSettings().getAllowFileAccess());
        HeaderMap headers = new HeaderMap();
        headers.put("User-Agent", "agent/1");
        headers.put("X-A", "1");
        frame.openUrl("file:///android_asset/widget/index.html", headers);
        // User-Agent moves into the settings, while the other headers go along with the load.
        assertEquals("agent/1", web.getSettings().getUserAgentString());
        assertEquals("1", shadowOf(web).getLastAdditionalHttpHeaders().get("X-A"));
        assertTrue(web.getSettings().getAllowFileAccess());
        // With no base URL, plain loadData is used; with one, loadDataWithBaseURL.
        frame.loadHtml(null, "<p>a</p>");
        assertEquals("text/html; charset=UTF-8", shadowOf(web).getLastLoadData().mimeType);
        frame.loadHtml("file:///base/", "<p>b</p>");
        assertEquals("file:///base/", shadowOf(web).getLastLoadDataWithBaseURL().baseUrl);

        String url = "file:///android_asset/widget/index.html";
        shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        shadowOf(web).getWebViewClient().onReceivedError(web, -2, "failed", url);
        frame.notifyMessage("hi");
        // Expected types 0 to 4 are started, progress (code 100), finished, error (code -1, no
        // data) and message ("hi").
        assertEquals("[0:0:" + url + ":" + url + ", 1:100:" + url + ":null, 2:100:" + url + ":" + url
                + ", 3:-1:" + url + ":null, 4:0:" + url + ":hi]", events.toString());
        // Still true after the error report that followed onPageFinished.
        assertTrue(frame.isLoadFinished());

        shadowOf(web).getWebChromeClient().onConsoleMessage(new ConsoleMessage("m", "s.js", 3, ConsoleMessage.MessageLevel.ERROR));
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("uzmap");
        // Console messages are logged under tag "uzmap" as "message (source:line)".
        assertEquals("m (s.js:3)", logs.get(logs.size() - 1).msg);

        int cleaned = Echo.cleaned;
        listen(4, "");
        // After destroy, the frame is detached, modules are cleaned, events go nowhere despite
        // listener 4, and the bridge answers "".
        frame.destroy();
        assertNull(frame.getParent());
        assertEquals(cleaned + 1, Echo.cleaned);
        assertFalse(frame.dispatchEvent(4, null, ""));
        assertEquals("", bridge().ES("echo", "echo"));
    }

    @Test
    public void pageEventsReachListeners() throws Exception {
        Context app = controller.get().getApplicationContext();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        listen(4, "");
        listen(5, "");
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Broadcasts are delivered on the main looper, so it must idle before checking.
        shadowOf(Looper.getMainLooper()).idle();
        // A connected Wi-Fi network fires event 4 with connectionType "wifi"; no active network
        // fires event 5.
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("\"connectionType\":\"wifi\""));
        assertTrue(heard(4));
        shadowOf(cm).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(heard(5));

        listen(6, ",\"threshold\":50");
        // Advances Robolectric's clock by 300 ms before the overscroll is reported.
        SystemClock.sleep(300);
        Method overScrolled = View.class.getDeclaredMethod("onOverScrolled", int.class, int.class, boolean.class, boolean.class);
        overScrolled.setAccessible(true);
        // onOverScrolled is protected, so reflection calls it; clampedY true with scrollY 10 fires
        // event 6.
        overScrolled.invoke(web, 0, 10, false, true);
        assertTrue(heard(6));

        // Without a listener, dispatchEvent reports false.
        assertFalse(frame.dispatchEvent(7, null, null));
        listen(7, "");
        // Registering a listener for 7 calls its callback at once.
        assertTrue(heard(7));

        int[][] keys = {{KeyEvent.KEYCODE_BACK, 9}, {KeyEvent.KEYCODE_MENU, 10},
                {KeyEvent.KEYCODE_VOLUME_UP, 11}, {KeyEvent.KEYCODE_VOLUME_DOWN, 12}};
        for (int[] key : keys) {
            listen(key[1], "");
            // Back, menu, volume up and volume down map to events 9 to 12, and a listened key is
            // consumed (true).
            assertTrue(window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key[0])));
            assertTrue(heard(key[1]));
        }
        listen(14, "");
        assertTrue(frame.interceptKey(1000));
        assertTrue(heard(14));

        listen(13, "");
        // A one-pixel move from (100,100) gives event 13.
        touch(100, 100, 101, 101);
        assertTrue(heard(13));
        // Moves from (100,100): down 300 → 15, left 300 → 16, right 300 → 17, up 300 → 18.
        int[][] swipes = {{100, 400, 15}, {-200, 100, 16}, {400, 100, 17}, {100, -200, 18}};
        for (int[] swipe : swipes) {
            listen(swipe[2], "");
            touch(100, 100, swipe[0], swipe[1]);
            assertTrue(heard(swipe[2]));
        }

        listen(20, "");
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(heard(20));

        listen(21, "");
        listen(22, "");
        listen(28, ",\"timeout\":2");
        // Pausing and stopping gives event 21 at once. Event 28, with a 2-second timeout, fires
        // only after the 3-second idle.
        controller.pause().stop();
        assertTrue(heard(21));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(heard(28));
        controller.start();
        // Starting again gives event 22.
        assertTrue(heard(22));

        frame.removeEventListener(9);
        // Once listener 9 is removed, back is no longer consumed.
        assertFalse(window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        frame.removeEventListener(13);
        touch(100, 100, 100, 100);
        assertFalse(heard(13));
        frame.removeEventListener(4);
        frame.removeEventListener(5);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        // Listeners 4 and 5 are gone, so the no-network broadcast calls nothing.
        assertFalse(heard(5));
    }

    private void touch(float x, float y, float toX, float toY) {
        long t = SystemClock.uptimeMillis();
        // ACTION_DOWN at (x,y), then ACTION_UP 50 ms later at (toX,toY), both sent to the frame.
        frame.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        frame.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, toX, toY, 0));
    }

    @Test
    public void bridgeCallsModules() throws Exception {
        String url = "file:///android_asset/widget/index.html";
        shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
        JsBridge api = bridge();
        // E returns the method's result as JSON text, so "hi" comes back quoted.
        assertEquals("\"hi\"", api.E("echo", "echo", "{\"text\":\"hi\"}"));
        // A method that answers through the context returns null at once and calls back into the
        // page.
        assertNull(api.E("echo", "later", "{\"cbId\":5}"));
        assertEquals("window._uzcb && _uzcb(5,{\"ok\":true},true);", shadowOf(web).getLastEvaluatedJavascript());
        assertNull(api.E("echo", "secret", "{}"));
        assertNull(api.E("gone", "echo", "{}"));
        assertEquals("none", api.ES("echo", "echo"));
        // require returns JSON mapping the module name to a tag, which G then uses in place of the
        // name.
        int tag = new JSONObject(api.require("echo")).getInt("echo");
        assertEquals("\"g\"", api.G(tag, "{\"text\":\"g\"}"));
        assertEquals("error: gone", api.require("gone"));
        // A(3) is the window name given to open, and A(4) is the URL of the started page.
        assertEquals("A6000000000001 Sample 1.0.0 main " + url,
                api.A(0) + " " + api.A(1) + " " + api.A(2) + " " + api.A(3) + " " + api.A(4));

        File dir = controller.get().getFilesDir();
        FileWriter w = new FileWriter(new File(dir, "config.xml"));
        w.write("<widget id=\"w\" version=\"2\"><access origin=\"http://good\"/></widget>");
        w.close();
        open(WidgetConfig.fromDir(dir + "/"), true);
        shadowOf(web).getWebViewClient().onPageStarted(web, "http://good/a", null);
        assertEquals("\"ok\"", bridge().E("echo", "echo", "{\"text\":\"ok\"}"));
        // The origin is allowed, but the method check still blocks "secret".
        assertNull(bridge().E("echo", "secret", "{}"));
        // Three denied pages: another host, a host that only starts with "good", and "good@evil",
        // whose host is evil. Each denied page gets null from E and "" from A.
        for (String bad : new String[]{"http://bad/a", "http://good.evil/a", "http://good@evil/"}) {
            shadowOf(web).getWebViewClient().onPageStarted(web, bad, null);
            assertNull(bridge().E("echo", "echo", "{}"));
            assertEquals("", bridge().A(0));
        }
    }

    @Test
    public void pageStorage() {
        // Page storage is a second JavaScript interface, registered as "uzStorage".
        LocalStorage store = (LocalStorage) shadowOf(web).getJavascriptInterface("uzStorage");
        store.setItem("k", "v");
        store.setItem("", "x");
        assertEquals("v", store.getItem("k"));
        // Writes reach the io.LocalStorage singleton.
        assertEquals("v", com.uzmap.pkg.uzcore.io.LocalStorage.getInstance().get("k"));
        // A missing key, and the empty key just set, both read as "".
        assertEquals("", store.getItem(""));
        store.removeItem("k");
        assertEquals("", store.getItem("k"));
        store.setItem("a", "1");
        store.clear();
        assertEquals("", store.getItem("a"));
        int clicks = Click.clicks;
        // clickEffect plays one key click, whatever its argument.
        store.clickEffect(null);
        assertEquals(clicks + 1, Click.clicks);
    }
}
