package com.talnovex.admin.api;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

/**
 * Holds one shared socket, created lazily on first use. It retries the connection without limit,
 * starting from a 1500 ms delay.
 */
public class SocketManager {

    private static Socket socket;

    public static synchronized Socket get() {
        if (socket == null) {
            try {
                IO.Options opts = new IO.Options();
                opts.reconnection         = true;
                opts.reconnectionAttempts = Integer.MAX_VALUE;
                opts.reconnectionDelay    = 1500;
                socket = IO.socket(ApiClient.BASE, opts);
            } catch (Exception e) { throw new RuntimeException(e); }
        }
        return socket;
    }

    public static void ensureConnected() {
        Socket s = get();
        if (!s.connected()) s.connect();
    }

    /** Emits the join on every connect, so the admin room is joined again after each reconnect. */
    private static final Emitter.Listener JOIN = args -> get().emit("admin:join");

    public static void joinAdmin() {
        Socket s = get();
        if (s.connected()) s.emit("admin:join");
        // off() first keeps a second caller from adding the same listener twice.
        s.off(Socket.EVENT_CONNECT, JOIN);
        s.on(Socket.EVENT_CONNECT, JOIN);
        if (!s.connected()) s.connect();
    }

    public static void disconnect() {
        // Clearing the field makes the next get() build a new socket.
        if (socket != null) { socket.disconnect(); socket = null; }
    }
}
