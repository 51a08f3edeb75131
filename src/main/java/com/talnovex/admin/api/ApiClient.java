/*
 * Sends JSON requests to the backend through one shared OkHttp client. get, post, patch and delete
 * each build a request with a bearer token through req, enqueue it, and pass the outcome to a Cb
 * through wrap. wrap sorts each reply into ok or err, and tells the session listener about a 401
 * before calling err. postSync is the only blocking path, and it sends no token.
 */
package com.talnovex.admin.api;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class ApiClient {

    /** The backend address: the system property "api.base", or this built-in default. */
    public static final String BASE = System.getProperty("api.base", "https://api.example");

    private static final MediaType JSON =
            MediaType.get("application/json; charset=utf-8");

    /**
     * Every call shares this one client, so its connection pool and timeouts apply to all
     * requests. A connect that stalls past 10 seconds, or a read that stalls past 30, ends in
     * onFailure.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build();

    public interface Cb {
        void ok(String json);
        void err(String msg);
    }

    public interface SessionExpiredListener {
        void onSessionExpired();
    }

    /**
     * Static, so only the listener set last is notified; while it is null, a 401 reaches only the
     * Cb.
     */
    private static SessionExpiredListener sessionListener;

    public static void setSessionExpiredListener(SessionExpiredListener listener) {
        sessionListener = listener;
    }

    /**
     * path is appended to BASE unchanged, so it must begin with a slash, as in "/api/admins".
     */
    private static Request.Builder req(String path, String token) {
        return new Request.Builder()
                .url(BASE + path)
                .header("Authorization", "Bearer " + token);
    }

    /**
     * OkHttp runs both callbacks on a worker thread, not the UI thread, so a Cb that touches views
     * must move to the UI thread itself.
     */
    private static Callback wrap(Cb cb) {
        return new Callback() {
            @Override public void onFailure(Call c, IOException e) {
                cb.err(e.getMessage());
            }
            @Override public void onResponse(Call c, Response r) throws IOException {
                try {
                    // The body is read before the status is checked, so a failed reply can hand
                    // the server's text to err.
                    String b = r.body().string();
                    // A 401 goes to the listener and then to err with a fixed message; any other
                    // non-2xx code gives err the raw body.
                    if (r.code() == 401) {
                        if (sessionListener != null) sessionListener.onSessionExpired();
                        cb.err("Sesión expirada");
                    } else if (r.isSuccessful()) cb.ok(b);
                    else cb.err(b);
                } catch (Exception e) { cb.err(e.getMessage()); }
            }
        };
    }

    public static void get(String path, String token, Cb cb) {
        CLIENT.newCall(req(path, token).get().build()).enqueue(wrap(cb));
    }

    public static void post(String path, String token, String json, Cb cb) {
        CLIENT.newCall(
            req(path, token).post(RequestBody.create(JSON, json)).build()
        ).enqueue(wrap(cb));
    }

    public static void patch(String path, String token, String json, Cb cb) {
        CLIENT.newCall(
            req(path, token).patch(RequestBody.create(JSON, json)).build()
        ).enqueue(wrap(cb));
    }

    public static void delete(String path, String token, Cb cb) {
        CLIENT.newCall(
            req(path, token).delete().build()
        ).enqueue(wrap(cb));
    }

    /** Blocking POST without auth header — call from background thread only */
    public static String postSync(String path, String json) throws Exception {
        try (Response r = CLIENT.newCall(
            new Request.Builder()
                .url(BASE + path)
                .post(RequestBody.create(JSON, json))
                .build()
        ).execute()) {
            return r.body().string();
        }
    }
}
