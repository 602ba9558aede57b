/*
 * Covers the small helpers in this package: HeaderMap finding User-Agent in any letter case,
 * StringList growth, ClassUtil lookups, MainThreadUtil run-or-post behaviour, and ProcessNameUtil.
 * Under Robolectric the test thread is the main thread and the main looper runs only when idled,
 * which the MainThreadUtil test relies on.
 */
package com.uzmap.pkg.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

    @Test
    public void headerMapFindsUserAgentInAnyCase() {
        HeaderMap headers = new HeaderMap();
        headers.put("Accept", "*/*");
        // The lookup must follow put, putAll and remove, whatever case the key is written in.
        assertNull(headers.getUserAgent());
        Map<String, String> more = new HashMap<String, String>();
        more.put("USER-AGENT", "demo/1.0");
        headers.putAll(more);
        assertEquals("demo/1.0", headers.getUserAgent());
        headers.remove("USER-AGENT");
        assertNull(headers.getUserAgent());
    }

    @Test
    public void stringListGrowsAndCopies() {
        // Capacity zero is allowed; five adds must grow past it, and toArray keeps the insertion
        // order.
        StringList list = new StringList(0);
        assertEquals(0, list.toArray().length);
        for (int i = 0; i < 5; i++) {
            list.add("s" + i);
        }
        assertArrayEquals(new String[] {"s0", "s1", "s2", "s3", "s4"}, list.toArray());
        // A negative capacity must throw IllegalArgumentException.
        try {
            new StringList(-1);
            throw new AssertionError("negative capacity accepted");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void classLookups() {
        assertTrue(ClassUtil.isClassPresent("java.lang.String"));
        assertNull(ClassUtil.loadClassOrNull("no.such.Clazz"));
        assertFalse(ClassUtil.isMultiDexPresent());
    }

    @Test
    public void mainThreadRunsAtOnceAndPostsFromOthers() throws Exception {
        final AtomicInteger runs = new AtomicInteger();
        Runnable r = new Runnable() {
            @Override
            public void run() {
                assertTrue(MainThreadUtil.isMainThread());
                runs.incrementAndGet();
            }
        };
        // Called on the main thread, the runnable runs at once, before the call returns.
        MainThreadUtil.runOnMainThread(r);
        assertEquals(1, runs.get());

        // From another thread it is only posted; it runs once the main looper is idled.
        Thread other = new Thread(() -> MainThreadUtil.runOnMainThread(r));
        other.start();
        other.join();
        assertEquals(1, runs.get());
        ShadowLooper.idleMainLooper();
        assertEquals(2, runs.get());

        // Removing the callbacks cancels the delayed post, even after the clock moves past its
        // 1000 ms delay.
        MainThreadUtil.postDelayed(r, 1000);
        MainThreadUtil.removeCallbacks(r);
        ShadowLooper.idleMainLooper(2000, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals(2, runs.get());
        // Confirms that the test thread owns the main looper, which the first call depends on.
        assertEquals(Looper.getMainLooper(), Looper.myLooper());
    }

    @Test
    public void processNameIsTheApps() {
        assertEquals(RuntimeEnvironment.getApplication().getPackageName(),
                ProcessNameUtil.getProcessName(RuntimeEnvironment.getApplication()));
    }
}
