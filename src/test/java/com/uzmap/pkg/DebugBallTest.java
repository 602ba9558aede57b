/*
 * Robolectric tests that launch EntranceActivity in debug mode against a DevTool serving a
 * temporary app folder. They drive the floating ball, its address dialog, a scan result, pause and
 * resume, and tool commands. The checks cover the lines the tool receives and the URLs or scripts
 * the web view gets. setUp clears the singletons and starts the tool, launch stores the address
 * before building the activity, and await and next poll while idling the main looper so posted
 * work can run.
 */
package com.uzmap.pkg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.WebView;
import android.widget.TextView;

import com.uzmap.pkg.debug.DebugJob;
import com.uzmap.pkg.debug.DebugStorage;
import com.uzmap.pkg.uzcore.RuntimeContext;
import com.uzmap.pkg.uzcore.config.WidgetConfig;
import com.uzmap.pkg.uzcore.frame.FrameContainer;
import com.uzmap.pkg.uzcore.storage.PathManager;
import com.uzmap.pkg.uzcore.widget.FloatBall;
import com.uzmap.pkg.web.JsBridge;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import devtool.DevTool;

/** The start in debug mode: its ball against the development tool's stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.uzmap.pkg.uzcore.config", shadows = DebugBallTest.DebugOn.class)
public class DebugBallTest {

    /**
     * The widget id written into config.xml and named in the tool commands; synced files are
     * looked for under its app directory.
     */
    static final String SYNCED = "A6000000000002";

    /** The widget's debug preference is on. */
    @Implements(WidgetConfig.class)
    public static class DebugOn {
        /**
         * The real WidgetConfig behind the shadow, read by reflection so preferences other than
         * debug keep their parsed values.
         */
        @RealObject
        WidgetConfig real;

        @Implementation
        public String getPreference(String name) {
            // For "debug" the shadow always answers "true"; any other name goes to the real
            // object's private preferences map.
            Map<String, String> preferences = ReflectionHelpers.getField(real, "preferences");
            return "debug".equals(name) ? "true" : preferences.get(name);
        }
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private DevTool tool;
    private ActivityController<EntranceActivity> controller;
    private Activity activity;
    private FloatBall ball;
    private WebView web;

    @Before
    public void setUp() throws Exception {
        // The runtime context must be set before the activity or singletons read it.
        RuntimeContext.getInstance().setContext(RuntimeEnvironment.getApplication());
        // Clearing each static instance field stops a job, stored address or ball from an earlier
        // test leaking into this one.
        for (Class<?> c : new Class<?>[] {DebugJob.class, DebugStorage.class, FloatBall.class}) {
            ReflectionHelpers.setStaticField(c, "instance", null);
        }
        File app = folder.getRoot();
        new File(app, "js").mkdir();
        // The folder holds three files (config.xml, home.html, js/main.js), which matches the
        // progress max of 3 checked after a sync.
        Files.write(new File(app, "config.xml").toPath(), ("<widget id=\"" + SYNCED + "\"><content src=\"home.html\"/></widget>").getBytes());
        Files.write(new File(app, "home.html").toPath(), "<html>home</html>".getBytes());
        Files.write(new File(app, "js/main.js").toPath(), "var a = 1;".getBytes());
        tool = new DevTool(app, "127.0.0.1", 0, 0);
        tool.start();
    }

    @After
    public void tearDown() throws Exception {
        DebugJob.getInstance(activity).stop();
        tool.stop();
    }

    private void launch(String address) {
        // The address is saved before the activity is built so the launch finds it in storage.
        DebugStorage.getInstance(RuntimeEnvironment.getApplication()).saveAddress(address);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .putExtra("mam", "false").putExtra("updateCheck", "false").putExtra("push", "false");
        controller = Robolectric.buildActivity(EntranceActivity.class, launch).setup();
        activity = controller.get();
        ball = FloatBall.getInstance(activity);
        // The web view is the first child of the frame inside the FrameContainer that is the
        // content view's first child; a change to that layout breaks this lookup.
        web = (WebView) ((FrameContainer) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0))
                .getFrame().getChildAt(0);
    }

    private void await(Callable<Boolean> done) throws Exception {
        // Polls up to 750 times, 20 ms apart (about 15 s plus idling), and runs queued main-looper
        // work each round; the final assertTrue fails if the condition never held.
        for (int i = 0; i < 750 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.call());
    }

    /** The next line the tool printed that starts with prefix. */
    private String next(String prefix) throws Exception {
        // Up to 300 polls of 50 ms each; lines that don't match are consumed and lost, and a
        // timeout returns null, so callers that use the result then throw.
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String line = tool.received.poll(50, TimeUnit.MILLISECONDS);
            if (line != null && line.startsWith(prefix)) {
                return line;
            }
        }
        return null;
    }

    private JSONObject next(int command) throws Exception {
        // Example: the line "< {\"command\":9,...}" matches the prefix, and substring(2) drops "<
        // " so the rest parses as JSON.
        return new JSONObject(next("< {\"command\":" + command).substring(2));
    }

    private static TextView field(Dialog dialog, String text) {
        ArrayList<View> views = new ArrayList<View>();
        dialog.getWindow().getDecorView().findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
        for (View v : views) {
            // findViewsWithText also matches partial text, so only a view whose whole text equals
            // the given text is returned; otherwise null.
            if (text.equals(((TextView) v).getText().toString())) {
                return (TextView) v;
            }
        }
        return null;
    }

    private void tap() {
        // Down and up at the same point count as a tap rather than a drag; the idle then runs the
        // resulting click.
        ball.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        ball.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void tapShowsStoredAddressScanConnectsAndPauseStops() throws Exception {
        // Binding and at once closing a socket yields a local port with no listener, so connecting
        // to it is refused.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        closed.close();
        String refused = "" + closed.getLocalPort();
        launch("ws://127.0.0.1:" + refused);
        assertTrue(ball.isShown() && ball.isActive());
        // With the refused address the launch ends in this toast, and the ball stays shown but
        // disabled.
        await(() -> "WiFi调试未连接".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ball.isEnabled());

        tap();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog is prefilled with the host and port of the stored address.
        assertTrue(field(dialog, "127.0.0.1") != null && field(dialog, refused) != null);
        field(dialog, "连接").performClick();
        await(() -> ShadowToast.getTextOfLatestToast().startsWith("连接失败"));

        String good = "" + tool.getWsPort();
        // The scan button starts an activity; answering it with RESULT_OK and a SCAN_RESULT of
        // host:port fills the port field and connects.
        field(dialog, "扫一扫").performClick();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "127.0.0.1:" + good));
        assertTrue(field(dialog, good) != null);
        // On connect the first thing the tool receives is command 9, carrying os "Android".
        assertEquals("Android", next(9).getString("os"));
        await(() -> ball.isEnabled());
        assertEquals("WiFi调试已连接", ShadowToast.getTextOfLatestToast());
        // After a successful connect the address is stored as a ws URL.
        assertEquals("ws://127.0.0.1:" + good, DebugStorage.getInstance(activity).getUrl());

        // Pausing closes the socket (the tool prints "closed") and makes the job unavailable;
        // resuming connects again and command 9 is sent once more.
        controller.pause();
        assertTrue(next("closed") != null);
        await(() -> !DebugJob.getInstance(activity).isAvailable());
        controller.resume();
        next(9);
    }

    /** A tool that has not answered the handshake by the first resume sees one socket, not two. */
    @Test
    public void launchConnectsOnce() throws Exception {
        // The silent server accepts but never answers the handshake; a backlog of 5 means a second
        // connection would be accepted, so the second accept must time out after 2 s.
        ServerSocket silent = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        launch("ws://127.0.0.1:" + silent.getLocalPort());
        silent.setSoTimeout(2000);
        Socket first = silent.accept();
        try {
            silent.accept();
            fail("connected twice");
        } catch (SocketTimeoutException expected) {
        }
        first.close();
        silent.close();
        // A later activity gets a ball of its own window.
        controller.pause().stop().destroy();
        Activity later = Robolectric.buildActivity(Activity.class).setup().get();
        assertSame(later, FloatBall.getInstance(later).getContext());
    }

    @Test
    public void syncOpenAndLogsReachTheTool() throws Exception {
        // Each tool command below is checked only by the effect the test waits for, not by what
        // its number means.
        launch("ws://127.0.0.1:" + tool.getWsPort());
        next(9);
        String base = "http://127.0.0.1:" + tool.getHttpPort();
        // After command 7 the stored base URL becomes the tool's HTTP address.
        tool.command("7");
        await(() -> base.equals(DebugStorage.getInstance(activity).getBaseUrl()));
        // Command 1 with the widget id is answered with a command 2 line.
        tool.command("1 " + SYNCED);
        next(2);

        // Command 3 copies the app into its directory and loads home.html as a file URL. The
        // progress dialog ends at 3 of 3 and is hidden, and startInfo.txt under the other id holds
        // the synced id.
        tool.command("3 " + SYNCED);
        String dir = PathManager.getInstance().getAppDir(SYNCED);
        await(() -> ("file://" + dir + "home.html").equals(shadowOf(web).getLastLoadedUrl()));
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals(3, progress.getMax());
        assertEquals(3, progress.getProgress());
        assertFalse(progress.isShowing());
        assertEquals("var a = 1;", new String(Files.readAllBytes(new File(dir, "js/main.js").toPath())));
        String start = PathManager.getInstance().getAppDir("A6000000000001") + "startInfo.txt";
        assertEquals(SYNCED, new String(Files.readAllBytes(new File(start).toPath())));

        // Command 6 with an HTML path loads it from the tool's base URL, while a JS path injects a
        // script tag instead and leaves the loaded page as it was.
        tool.command("6 " + SYNCED + " /home.html");
        await(() -> (base + "/home.html").equals(shadowOf(web).getLastLoadedUrl()));
        tool.command("6 " + SYNCED + " /js/main.js");
        await(() -> String.valueOf(shadowOf(web).getLastEvaluatedJavascript()).contains("s.src='" + base + "/js/main.js'"));
        assertEquals(base + "/home.html", shadowOf(web).getLastLoadedUrl());

        // The bridge is the object the web view registered under the name "api".
        JsBridge bridge = (JsBridge) shadowOf(web).getJavascriptInterface("api");
        shadowOf(web).getWebChromeClient().onConsoleMessage(new ConsoleMessage("hello", "a.js", 1, ConsoleMessage.MessageLevel.WARNING));
        // A warning console message reaches the tool as command 8 with the level "warn".
        JSONObject log = next(8);
        assertTrue(log.getString("content").contains("hello"));
        assertEquals("warn", log.getString("level"));
        bridge.E("fs", "readDir", "{\"path\":\"a\"}");
        // A bridge call is reported to the tool as an API track line naming the module as
        // component and the method as action.
        JSONObject api = new JSONObject(next("API {\"type\":\"track\"").substring(4));
        assertEquals("fs", api.getString("component"));
        assertEquals("readDir", api.getString("action"));

        // With the ball inactive, neither console output nor bridge calls may reach the tool; the
        // sleep gives any stray line time to arrive before every received line is checked.
        ball.setActive(false);
        shadowOf(web).getWebChromeClient().onConsoleMessage(new ConsoleMessage("quiet", "a.js", 1, ConsoleMessage.MessageLevel.LOG));
        bridge.E("fs", "readDir", "{}");
        Thread.sleep(1000);
        for (String line : tool.received) {
            assertFalse(line, line.startsWith("< {\"command\":8") || line.startsWith("API {\"type\":\"track\""));
        }
    }
}
