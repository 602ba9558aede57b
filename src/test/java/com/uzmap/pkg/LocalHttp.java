/*
 * Runs a JDK HttpServer on a free loopback port so tests can register fixed responses by path. It
 * also builds PNG bodies and pumps the Robolectric main looper until a condition holds.
 */
package com.uzmap.pkg;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

/** A test HTTP server on 127.0.0.1 (free port). */
public final class LocalHttp {

    public final HttpServer server;

    public LocalHttp() {
        try {
            // Port 0 lets the system choose a free port; url() reads the bound port back.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // A cached pool runs handlers on their own threads, so requests are answered while the
        // test thread is busy idling the main looper.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public void serve(String path, int status, String type, byte[] body) {
        server.createContext(path, ex -> {
            if (type != null) {
                ex.getResponseHeaders().add("Content-Type", type);
            }
            // HttpExchange reads -1 as no body and 0 as a chunked body, so an empty body is sent
            // with no body at all.
            ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
    }

    /** A PNG of that size. */
    public static byte[] png(int width, int height) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    /** Runs the main looper until the condition holds (10 s at most). */
    public static void until(Callable<Boolean> condition) throws Exception {
        // The 10000 ms deadline is checked only between calls, so a slow condition can run past
        // it.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            // Idling runs callbacks posted to the main looper; the 10 ms sleep gives background
            // threads time to post more.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
