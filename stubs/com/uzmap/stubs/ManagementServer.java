/*
 * Stand-in for the management server that the app's lifecycle reports (/report), queued events
 * and messages (/events), push registrations (/push/register) and update checks (/update) go to.
 * A JDK HTTP server on 127.0.0.1 that records and prints each request it receives, and answers
 * update checks with the widget version it is given. Run (after `mvn -q -B compile`):
 *
 *     java -cp target/classes com.uzmap.stubs.ManagementServer [port] [widget version]
 */
package com.uzmap.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class ManagementServer implements HttpHandler {

    /** Each request received, in order: its path and query, a space, its body. */
    public final BlockingQueue<String> records = new LinkedBlockingQueue<String>();
    private final String version;
    private final HttpServer server;

    /** Listens on 127.0.0.1 at port (0: a free one); version is the latest widget version. */
    public ManagementServer(int port, String version) throws IOException {
        this.version = version;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            body.write(buffer, 0, n);
        }
        String record = exchange.getRequestURI() + " " + body.toString("UTF-8");
        System.out.println(record);
        records.add(record);
        String answer = "/update".equals(exchange.getRequestURI().getPath())
                ? "{\"version\":\"" + version + "\"}" : "{}";
        byte[] bytes = answer.getBytes("UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8088;
        String version = args.length > 1 ? args[1] : "1.0.1";
        ManagementServer server = new ManagementServer(port, version);
        System.out.println("Management server on http://127.0.0.1:" + server.getPort()
                + ", latest widget version " + version);
    }
}
