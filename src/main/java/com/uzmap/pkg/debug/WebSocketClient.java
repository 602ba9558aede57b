/*
 * Wraps the library client in an anonymous subclass that passes its four callbacks to one
 * SocketListener. The listener can be set or replaced after construction, and callbacks that
 * arrive while none is set are dropped. connect, send and close go straight to the library client.
 */
package com.uzmap.pkg.debug;

import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;

/**
 * The debug socket to the development tool, on Java-WebSocket's client.
 */
public class WebSocketClient {

    private final org.java_websocket.client.WebSocketClient client;
    /**
     * Set it before connect, or an onOpen that arrives first is lost.
     */
    private SocketListener listener;

    public WebSocketClient(URI uri) {
        client = new org.java_websocket.client.WebSocketClient(uri) {

            @Override
            public void onOpen(ServerHandshake handshake) {
                if (listener != null) {
                    listener.onOpen();
                }
            }

            @Override
            public void onMessage(String message) {
                if (listener != null) {
                    listener.onMessage(message);
                }
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                if (listener != null) {
                    listener.onClose(code, reason, remote);
                }
            }

            @Override
            public void onError(Exception e) {
                if (listener != null) {
                    listener.onError(e);
                }
            }
        };
    }

    public void setListener(SocketListener listener) {
        this.listener = listener;
    }

    public void connect() {
        // Returns without waiting; onOpen or onError follows later on the socket's thread.
        client.connect();
    }

    /** Throws when the socket is not open. */
    public void send(String message) {
        client.send(message);
    }

    public void close() {
        // Starts the closing handshake; onClose arrives later through the listener.
        client.close();
    }

    /** Called on the socket's thread. */
    public interface SocketListener {

        void onOpen();

        /**
         * remote is true when the server side closed the connection.
         */
        void onClose(int code, String reason, boolean remote);

        void onError(Exception e);

        void onMessage(String message);
    }
}
