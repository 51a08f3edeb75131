package com.talnovex.admin.api;

import io.socket.client.IO;
import io.socket.client.Socket;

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

    public static void joinAdmin() {
        Socket s = get();
        if (s.connected()) {
            s.emit("admin:join");
        } else {
            // once() emits the join only on the next connect. Later automatic reconnects do not
            // repeat it.
            s.once(Socket.EVENT_CONNECT, args -> s.emit("admin:join"));
        }
        if (!s.connected()) s.connect();
    }

    public static void disconnect() {
        // Clearing the field makes the next get() build a new socket.
        if (socket != null) { socket.disconnect(); socket = null; }
    }
}
