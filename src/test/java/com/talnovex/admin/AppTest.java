package com.talnovex.admin;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.talnovex.admin.api.ApiClient;
import com.talnovex.admin.api.SocketManager;

import io.socket.emitter.Emitter;

import java.net.InetAddress;
import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Runs the app under Robolectric against a local HTTP server at ApiClient.BASE. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected MockWebServer server;
    private final Map<String, MockResponse> routes = new ConcurrentHashMap<>();
    /** "METHOD path body" of each request the app sent, in order. */
    protected final List<String> calls = new CopyOnWriteArrayList<>();

    @Before public void startServer() throws Exception {
        server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override public MockResponse dispatch(RecordedRequest r) {
                String key = r.getMethod() + " " + r.getPath();
                if (!r.getPath().startsWith("/socket.io")) calls.add(key + " " + r.getBody().readUtf8());
                MockResponse m = routes.get(key);
                return m != null ? m.clone() : new MockResponse().setResponseCode(404).setBody("{\"error\":\"no\"}");
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), URI.create(ApiClient.BASE).getPort());
    }

    @After public void stopServer() throws Exception {
        ApiClient.setSessionExpiredListener(null);
        SocketManager.disconnect();
        server.shutdown();
    }

    protected void route(String key, int code, String body) {
        routes.put(key, new MockResponse().setResponseCode(code).setBody(body));
    }

    protected void route(String key, String body) { route(key, 200, body); }

    protected static void login(String rol) {
        new SessionManager(RuntimeEnvironment.getApplication()).save("tok", "Ana", rol);
    }

    /** Runs the main looper until the condition holds, for the replies that arrive on OkHttp's threads. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            assertTrue("condition not met in time", System.currentTimeMillis() < end);
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    protected void waitForCall(String prefix) {
        waitFor(() -> calls.stream().anyMatch(c -> c.startsWith(prefix)));
    }

    /** Delivers a socket push to the listeners the app registered on SocketManager's socket. */
    protected static void fire(String event, Object... args) {
        for (Emitter.Listener l : SocketManager.get().listeners(event)) l.call(args);
    }

    protected static MainActivity openMain(String rol) {
        login(rol);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Taps a bottom tab and returns the fragment that is then shown in the container. */
    protected static Fragment tab(MainActivity a, int navId) {
        ((BottomNavigationView) a.findViewById(R.id.bottom_nav)).setSelectedItemId(navId);
        return shown(a);
    }

    protected static Fragment shown(MainActivity a) {
        a.getSupportFragmentManager().executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment f : a.getSupportFragmentManager().getFragments())
            if (f.isVisible() && f.getView() != null && f.getView().getVisibility() == View.VISIBLE) return f;
        return null;
    }
}
