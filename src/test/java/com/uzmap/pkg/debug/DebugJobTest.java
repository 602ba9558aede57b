/*
 * Tests DebugJob and DebugDialog against a DevTool that serves a temporary app folder on loopback.
 * A listener appends each DebugJob callback to events, and next() reads the lines DevTool prints
 * for what the app sent, so tests assert on messages by their command number. setUp clears the
 * singletons first, so each test gets a fresh job and storage. One test covers the dialog's input
 * checks, a failed connect and a connect from a QR scan; the other covers sync, stored timestamps,
 * config filtering, opening pages, logs and API tracking.
 */
package com.uzmap.pkg.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.uzmap.pkg.uzcore.RuntimeContext;
import com.uzmap.pkg.uzcore.storage.PathManager;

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
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import devtool.DevTool;

@RunWith(RobolectricTestRunner.class)
public class DebugJobTest {

    /**
     * The app id used in tool commands and for the synced app directory.
     */
    static final String ID = "A6000000000001";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private DevTool tool;
    private DebugJob job;
    private DebugStorage storage;
    /**
     * A copy-on-write list, because callbacks can be added from other threads while the test
     * thread reads.
     */
    private final List<String> events = new CopyOnWriteArrayList<String>();

    @Before
    public void setUp() throws Exception {
        RuntimeContext.getInstance().setContext(RuntimeEnvironment.getApplication());
        // Clears the static instance field of both classes by reflection so getInstance builds new
        // objects; without it a previous test's connection and stored state would carry over.
        for (Class<?> c : new Class<?>[] {DebugJob.class, DebugStorage.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        File app = folder.newFolder("app");
        new File(app, "js").mkdir();
        // Exactly two files, which is why the sync below reports a total of 2.
        Files.write(new File(app, "index.html").toPath(), "<html>hi</html>".getBytes());
        Files.write(new File(app, "js/app.js").toPath(), "var a = 1;".getBytes());
        tool = new DevTool(app, "127.0.0.1", 0, 0);
        tool.start();
        job = DebugJob.getInstance(RuntimeEnvironment.getApplication());
        storage = DebugStorage.getInstance(RuntimeEnvironment.getApplication());
        job.setListener(new DebugListener() {
            public void onStateChanged(int state) {
                events.add("state " + state);
            }
            public void onStart(String path, int count) {
                events.add("start " + path + " " + count);
            }
            public void onOpen(String url) {
                events.add("open " + url);
            }
            public void onProgress(String appId, int progress, int total) {
                events.add("progress " + appId + " " + progress + "/" + total);
            }
            public void onFinished(String appId) {
                events.add("finished " + appId);
            }
        });
    }

    @After
    public void tearDown() throws Exception {
        job.stop();
        tool.stop();
    }

    /**
     * Polls up to 250 times with 20 ms sleeps, about 5 s in all, optionally idling the main looper
     * so callbacks posted there run; the final assert fails the test on timeout.
     */
    private void await(Callable<Boolean> done, boolean idle) throws Exception {
        for (int i = 0; i < 250 && !done.call(); i++) {
            if (idle) {
                shadowOf(Looper.getMainLooper()).idle();
            }
            Thread.sleep(20);
        }
        assertTrue(done.call());
    }

    /** The next line the tool printed for what the app sent or posted. */
    private String next() throws Exception {
        // Skips other tool output. After 5 s with no line it returns null, and the callers then
        // fail on substring.
        while (true) {
            String line = tool.received.poll(5, TimeUnit.SECONDS);
            // Lines starting with "< " carry a JSON message after two characters, lines starting
            // with "API " one after four.
            if (line == null || line.startsWith("< ") || line.startsWith("API ")) {
                return line;
            }
        }
    }

    private JSONObject next(int command) throws Exception {
        JSONObject json = new JSONObject(next().substring(2));
        assertEquals(command, json.getInt("command"));
        return json;
    }

    @Test
    public void dialogValidatesScansAndConnects() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        storage.saveAddress("ws://10.0.0.7:1234");
        DebugDialog dialog = new DebugDialog(activity);
        dialog.showConfigView();
        dialog.setConnectListener(new DebugDialog.ConnectListener() {
            public void onAddressSelected(String address) {
                events.add(address);
                storage.saveAddress(address);
                job.connect();
            }
        });
        dialog.show();
        ArrayList<View> fields = new ArrayList<View>();
        for (String text : new String[] {"10.0.0.7", "1234"}) {
            dialog.getWindow().getDecorView().findViewsWithText(fields, text, View.FIND_VIEWS_WITH_TEXT);
        }
        assertEquals(2, fields.size());
        assertTrue(fields.get(0) instanceof EditText && fields.get(1) instanceof EditText);

        // An octet of 256 and a port of 65536 are both out of range; each is rejected with a toast
        // and never reaches the listener, so events stays empty.
        dialog.connectTo("10.0.0.256", "80");
        assertEquals("请输入正确的IP地址", ShadowToast.getTextOfLatestToast());
        dialog.connectTo("10.0.0.7", "65536");
        assertEquals("请输入正确的端口号", ShadowToast.getTextOfLatestToast());
        assertTrue(events.isEmpty());

        // Binding and then closing a socket gives a port with nothing listening, so the connect
        // fails and the job reports state 2.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        closed.close();
        dialog.connectTo("127.0.0.1", "" + closed.getLocalPort());
        await(() -> events.contains("state 2"), true);
        assertTrue(!job.isAvailable());

        QrScanner.start(activity, dialog);
        Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
        // The scan result is fed back directly with the tool's WebSocket URL; the job then reaches
        // state 1 and storage holds that URL.
        QrScanner.onResult(QrScanner.REQUEST_CODE, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "ws://127.0.0.1:" + tool.getWsPort()));
        await(() -> events.contains("state 1"), true);
        assertEquals("ws://127.0.0.1:" + tool.getWsPort(), storage.getUrl());
        next(4);
        assertEquals("Android", next(9).getString("os"));
        // Advancing the looper clock 10 s yields another command 4, so that message is scheduled
        // on the main looper.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        next(4);
    }

    @Test
    public void commandsSyncOpenAndLogs() throws Exception {
        storage.saveAddress("ws://127.0.0.1:" + tool.getWsPort());
        job.start();
        next(4);
        next(9);
        // Command "1 <id>" is answered with command 2, holding the app id and timestamp 0 before
        // any sync.
        tool.command("1 " + ID);
        JSONObject answer = next(2);
        assertEquals(ID, answer.getString("appid"));
        assertEquals(0, answer.getLong("timestamp"));

        String base = "http://127.0.0.1:" + tool.getHttpPort();
        // Command 7 makes the job store the tool's HTTP address as its base URL.
        tool.command("7");
        await(() -> base.equals(storage.getBaseUrl()), false);

        // After "3 <id> key", the next "1 <id>" starts a sync that downloads both files and stores
        // a timestamp above 0.
        tool.command("3 " + ID + " key");
        tool.command("1 " + ID);
        await(() -> storage.getTimestamp(ID) > 0, false);
        // The sleep and idle let listener callbacks posted to the main looper arrive before events
        // is read.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        String dir = PathManager.getInstance().getAppDir(ID);
        assertEquals("var a = 1;", new String(Files.readAllBytes(new File(dir, "js/app.js").toPath())));
        assertTrue(new File(dir, "index.html").isFile());
        // subList(1, ...) skips the first event, the connect's state change; sync then reports
        // start with the directory and 2 files, progress 1/2 and 2/2, and finished.
        assertEquals("[start " + dir + " 2, progress " + ID + " 1/2, progress " + ID + " 2/2, finished "
                + ID + "]", events.subList(1, events.size()).toString());
        long synced = storage.getTimestamp(ID);
        // The stored timestamp matches js/app.js's modification time within 1000 ms and is what
        // later "1 <id>" answers carry.
        assertEquals(new File(folder.getRoot(), "app/js/app.js").lastModified(), synced, 1000);
        tool.command("1 " + ID);
        assertEquals(synced, next(2).getLong("timestamp"));

        storage.setTimestamp("app1", 5);
        // A timestamp stored for app1 is still answered as 0.
        tool.command("1 app1");
        assertEquals(0, next(2).getLong("timestamp"));
        // After setConfig, the query for A6000000000002 gets no answer, and the filtered query for
        // the configured id answers with timestamp 0.
        job.setConfig(true, ID, "key");
        tool.command("1 A6000000000002");
        tool.command("1 " + ID + " filter");
        answer = next(2);
        assertEquals(ID, answer.getString("appid"));
        assertEquals(0, answer.getLong("timestamp"));

        // Command 6 with a path makes the job open base URL plus path through onOpen.
        tool.command("6 " + ID + " /index.html");
        await(() -> events.contains("open " + base + "/index.html"), true);

        job.log(Log.WARN, "page", "hello");
        // A Log.WARN entry goes out as command 8 with level "warn".
        JSONObject log = next(8);
        assertEquals("warn", log.getString("level"));
        assertEquals("hello", log.getString("content"));
        job.trackApi("win", "openWin", "{}");
        // The API line carries the action and the appKey set by setConfig.
        JSONObject api = new JSONObject(next().substring(4));
        assertEquals("openWin", api.getString("action"));
        assertEquals("key", api.getString("appKey"));
    }
}
