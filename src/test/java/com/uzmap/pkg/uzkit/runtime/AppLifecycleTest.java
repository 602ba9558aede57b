/*
 * Runs AppLifecycle against a local ManagementServer stub that logs each request it receives as a
 * string in its records queue. The lifecycle helper clears the singletons by reflection and builds
 * LaunchParams that turn each feature switch on or off and point mamServer at the stub, so every
 * test starts from a fresh lifecycle. The tests check which reports each switch allows, the update
 * check and its toast, push registration through UPnsService, that a dispatched task holds up
 * reports while it runs, and that queued events and messages are sent on the next start.
 */
package com.uzmap.pkg.uzkit.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.uzmap.pkg.uzcore.CoreUtils;
import com.uzmap.pkg.uzcore.RuntimeContext;
import com.uzmap.pkg.uzkit.runtime.event.AppEvent;
import com.uzmap.pkg.uzkit.runtime.event.AppMessage;
import com.uzmap.pkg.uzkit.runtime.monitor.LifecycleMonitor;
import com.uzmap.pkg.uzkit.runtime.task.AppTask;
import com.uzmap.pkg.uzsocket.UPnsService;
import com.uzmap.stubs.ManagementServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AppLifecycleTest {

    /**
     * Every switch is written as "true" or "false" each time, so one left unnamed is off, not
     * missing.
     */
    private static final String[] SWITCHES = {"mam", "appStartReport", "appStopReport", "updateCheck", "push"};
    private Application app;
    private ManagementServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        RuntimeContext.getInstance().setContext(app);
        // Port 0 picks a free port; the stub reports 2.0.0 as the latest version, which the toast
        // later shows.
        server = new ManagementServer(0, "2.0.0");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** A new lifecycle (its singletons dropped) with only the named switches on, pointed at the server. */
    private AppLifecycle lifecycle(String... on) throws Exception {
        // Without clearing these instance fields, getInstance would return the earlier lifecycle
        // with its old settings.
        for (Class<?> c : new Class<?>[] {AppLifecycle.class, AppConfig.class, LifecycleMonitor.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        Bundle extras = new Bundle();
        extras.putString("mamServer", "http://127.0.0.1:" + server.getPort());
        for (String name : SWITCHES) {
            extras.putString(name, String.valueOf(Arrays.asList(on).contains(name)));
        }
        return AppLifecycle.getInstance(app, new LaunchParams(extras));
    }

    /** The server's next record, which holds each of parts. */
    private void assertNext(String... parts) throws InterruptedException {
        // Each record is awaited for up to 10 seconds and is taken in the order the server
        // received it.
        String record = server.records.poll(10, TimeUnit.SECONDS);
        assertNotNull(record);
        for (String part : parts) {
            assertTrue(record, record.contains(part));
        }
    }

    private void assertNothingSent(long ms) throws InterruptedException {
        assertNull(server.records.poll(ms, TimeUnit.MILLISECONDS));
    }

    @Test
    public void reportsFollowTheManagementSwitch() throws Exception {
        AppLifecycle lifecycle = lifecycle("mam", "appStartReport", "appStopReport");
        // start() alone produces a start report followed by a stop report.
        lifecycle.start();
        assertNext("/report ", "\"type\":\"start\"", "\"wid\":\"A6000000000001\"", "\"version\":\"1.0.0\"");
        assertNext("/report ", "\"type\":\"stop\"");
        lifecycle.onAppResume();
        lifecycle.onAppPause();
        lifecycle.onAppFinish();
        lifecycle.onLocationChanged(120.5, 30.25);
        assertNext("\"type\":\"resume\"");
        assertNext("\"type\":\"pause\"");
        assertNext("\"type\":\"finish\"");
        assertNext("\"type\":\"location\"", "\"lon\":120.5", "\"lat\":30.25");

        // Switch off: no start, stop or location report, and no other feature runs.
        lifecycle = lifecycle("appStartReport", "appStopReport");
        lifecycle.start();
        // With mam off, start, stop and location send nothing, yet resume is still reported.
        lifecycle.onAppStart();
        lifecycle.onAppStop();
        lifecycle.onLocationChanged(1, 2);
        lifecycle.onAppResume();
        assertNext("\"type\":\"resume\"");
        assertNothingSent(500);
        // No service was started, so push stayed off too.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void updateCheckShowsNewerVersionAndHoldsReportsWhileBusy() throws Exception {
        AppLifecycle lifecycle = lifecycle("updateCheck", "mam", "appStartReport");
        final CountDownLatch ran = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);
        final Thread[] taskThread = new Thread[1];
        // The task is dispatched before start and blocks until release is counted down.
        lifecycle.dispatchTask(new AppTask() {
            @Override
            public void run() {
                taskThread[0] = Thread.currentThread();
                ran.countDown();
                try {
                    release.await();
                } catch (InterruptedException ignore) {
                }
            }
        });
        lifecycle.start();
        assertTrue(ran.await(10, TimeUnit.SECONDS));
        // The task ran on a thread other than the test thread.
        assertNotSame(Thread.currentThread(), taskThread[0]);
        // While the task is blocked, no request reaches the server.
        assertNothingSent(1000);
        release.countDown();
        // After release, the update check goes first, with wid and version in the query, then the
        // start report.
        assertNext("/update?wid=A6000000000001&version=1.0.0 ");
        assertNext("\"type\":\"start\"");
        // The toast is posted to the main looper, so the looper is idled before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CoreUtils.NEW_VERSION + "2.0.0", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void updateCheckIsQuietWithoutNewerVersion() throws Exception {
        server.stop();
        // A server version that is not newer than 1.0.0 must show no toast.
        server = new ManagementServer(0, "0.10");
        lifecycle("updateCheck", "mam", "appStartReport").start();
        assertNext("/update?");
        assertNext("\"type\":\"start\"");
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pushServiceRegistersWidget() throws Exception {
        lifecycle("push").start();
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(UPnsService.class.getName(), intent.getComponent().getClassName());
        // Robolectric only records the start request, so the service is created and started here
        // by hand; it then sends the register call.
        Robolectric.buildService(UPnsService.class, intent).create().startCommand(0, 1);
        assertNext("/push/register ", "\"wid\":\"A6000000000001\"", "\"version\":\"1.0.0\"");
    }

    @Test
    public void dispatchedEventsAndMessagesWaitForFlush() throws Exception {
        AppLifecycle lifecycle = lifecycle("mam", "appStartReport");
        // The event and the message are queued, and nothing is sent before start.
        lifecycle.dispatchEvent(new AppEvent("pay", new JSONObject().put("sum", 3)));
        lifecycle.dispatchMessage(new AppMessage("hello"));
        assertNothingSent(300);
        lifecycle.start();
        // One /events request carries both the event data and the message, ahead of the start
        // report.
        assertNext("/events ", "\"name\":\"pay\"", "\"sum\":3", "\"messages\":[\"hello\"]");
        assertNext("\"type\":\"start\"");

        // What was sent has left the queue: the next flush sends nothing.
        lifecycle.start();
        // The start report comes next, with no /events request before it.
        assertNext("\"type\":\"start\"");
    }
}
