/*
 * start() blocks on a latch until the WebSocket server reports onStart. Each console command is
 * built as JSON by joining strings, then broadcast to every open connection. print() writes each
 * line to stdout and also queues it in received, so a caller can poll what the app sent. /list
 * walks the folder tree and reports the newest modification time among the files.
 */
package devtool;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Stand-in for the development tool (IDE) that the debug ball talks to. Its WebSocket server
 * sends the commands typed on its console to the app and prints what the app sends; its HTTP
 * server serves a folder as the app's files (GET /list gives their list and a timestamp, GET
 * /{path} a file) and prints what the app's ApiTracker posts to /api.
 *
 * <pre>
 * usage: DevTool folder wsPort httpPort [host, loopback by default]
 * console: 1 appid [filter] | 3 appid [appKey] | 6 appid path | 7
 * </pre>
 */
public class DevTool {

    private final File folder;
    private final HttpServer http;
    private final WebSocketServer ws;
    private final CountDownLatch started = new CountDownLatch(1);
    /** Every line printed: what the app sent ("< ...") and posted ("API ..."). */
    public final BlockingQueue<String> received = new LinkedBlockingQueue<String>();

    public DevTool(File folder, String host, int wsPort, int httpPort) throws IOException {
        this.folder = folder;
        http = HttpServer.create(new InetSocketAddress(host, httpPort), 0);
        http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        ws = new WebSocketServer(new InetSocketAddress(host, wsPort)) {
            @Override
            public void onOpen(WebSocket conn, ClientHandshake handshake) {
                print("connected " + conn.getRemoteSocketAddress());
            }

            @Override
            public void onClose(WebSocket conn, int code, String reason, boolean remote) {
                print("closed " + code);
            }

            @Override
            public void onMessage(WebSocket conn, String message) {
                print("< " + message);
            }

            @Override
            public void onError(WebSocket conn, Exception e) {
                print("error " + e);
            }

            @Override
            public void onStart() {
                started.countDown();
            }
        };
    }

    public void start() throws InterruptedException {
        http.start();
        ws.start();
        started.await();
    }

    public void stop() throws InterruptedException {
        http.stop(0);
        ws.stop(1000);
    }

    public int getWsPort() {
        return ws.getPort();
    }

    public int getHttpPort() {
        return http.getAddress().getPort();
    }

    /** Sends the command of a console line to every connected app. */
    public void command(String line) {
        String[] words = line.trim().split("\\s+");
        String json;
        if ("1".equals(words[0]) && words.length > 1) {
            json = "{\"command\":1,\"appid\":\"" + words[1] + "\",\"filterEnabled\":" + (words.length > 2) + "}";
        } else if ("3".equals(words[0]) && words.length > 1) {
            json = "{\"command\":3,\"filterId\":\"" + words[1] + "\",\"appKey\":\"" + (words.length > 2 ? words[2] : "") + "\"}";
        } else if ("6".equals(words[0]) && words.length > 2) {
            json = "{\"command\":6,\"appid\":\"" + words[1] + "\",\"payload\":\"" + words[2] + "\"}";
        } else if ("7".equals(words[0])) {
            json = "{\"command\":7,\"port\":" + getHttpPort() + "}";
        } else {
            System.out.println("? 1 appid [filter] | 3 appid [appKey] | 6 appid path | 7");
            return;
        }
        ws.broadcast(json);
        System.out.println("> " + json);
    }

    private void print(String line) {
        System.out.println(line);
        received.add(line);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body;
        int code = 200;
        if ("POST".equals(exchange.getRequestMethod())) {
            print("API " + new String(readAll(exchange.getRequestBody()), "UTF-8"));
            body = new byte[0];
        } else if ("/list".equals(path)) {
            print("list " + exchange.getRequestURI().getQuery());
            List<File> files = new ArrayList<File>();
            collect(folder, files);
            long timestamp = 0;
            StringBuilder sb = new StringBuilder();
            for (File f : files) {
                String name = folder.toURI().relativize(f.toURI()).getPath();
                sb.append(sb.length() == 0 ? "" : ",").append("{\"path\":\"").append(name)
                        .append("\",\"size\":").append(f.length()).append('}');
                timestamp = Math.max(timestamp, f.lastModified());
            }
            body = ("{\"timestamp\":" + timestamp + ",\"files\":[" + sb + "]}").getBytes("UTF-8");
        } else {
            File file = new File(folder, path);
            if (file.isFile()) {
                body = Files.readAllBytes(file.toPath());
            } else {
                code = 404;
                body = new byte[0];
            }
        }
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static void collect(File dir, List<File> files) {
        File[] list = dir.listFiles();
        if (list != null) {
            for (File f : list) {
                if (f.isDirectory()) {
                    collect(f, files);
                } else {
                    files.add(f);
                }
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.out.println("usage: DevTool folder wsPort httpPort [host]");
            return;
        }
        String host = args.length > 3 ? args[3] : InetAddress.getLoopbackAddress().getHostAddress();
        DevTool tool = new DevTool(new File(args[0]), host, Integer.parseInt(args[1]), Integer.parseInt(args[2]));
        tool.start();
        System.out.println("ws port " + tool.getWsPort() + ", http port " + tool.getHttpPort());
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = console.readLine()) != null) {
            if (!line.trim().isEmpty()) {
                tool.command(line);
            }
        }
        tool.stop();
    }
}
