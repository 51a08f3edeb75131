package com.talnovex.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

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
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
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
import org.robolectric.shadows.ShadowDialog;

/** Runs the app under Robolectric against a local HTTP server at ApiClient.BASE. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected MockWebServer server;
    private final Map<String, MockResponse> routes = new ConcurrentHashMap<>();
    /** "METHOD path body" of each request the app sent, in order. */
    protected final List<String> calls = new CopyOnWriteArrayList<>();
    /** What any thread, such as OkHttp's callback threads, threw uncaught. */
    protected final List<Throwable> crashes = new CopyOnWriteArrayList<>();
    /** Replies wait while this is closed (see hold), so a screen can be left while its request is in flight. */
    private volatile CountDownLatch gate = new CountDownLatch(0);
    private Thread.UncaughtExceptionHandler handler;

    @Before public void startServer() throws Exception {
        handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
        server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override public MockResponse dispatch(RecordedRequest r) {
                String key = r.getMethod() + " " + r.getPath();
                if (!r.getPath().startsWith("/socket.io")) calls.add(key + " " + r.getBody().readUtf8());
                MockResponse m = routes.get(key);
                try { gate.await(10, TimeUnit.SECONDS); } catch (InterruptedException e) { throw new RuntimeException(e); }
                return m != null ? m.clone() : new MockResponse().setResponseCode(404).setBody("{\"error\":\"no\"}");
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), URI.create(ApiClient.BASE).getPort());
    }

    @After public void stopServer() throws Exception {
        gate.countDown();
        ApiClient.setSessionExpiredListener(null);
        SocketManager.disconnect();
        server.shutdown();
        Thread.setDefaultUncaughtExceptionHandler(handler);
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

    /** Holds every reply from now until assertRepliesLandSafely. */
    protected void hold() {
        gate = new CountDownLatch(1);
    }

    /** Lets the held replies go and what they post run, then checks that no thread crashed on them. */
    protected void assertRepliesLandSafely() {
        gate.countDown();
        long end = System.currentTimeMillis() + 1000;
        waitFor(() -> System.currentTimeMillis() >= end);
        assertEquals("[]", crashes.toString());
    }

    protected void waitForCall(String prefix) {
        waitFor(() -> count(prefix) > 0);
    }

    protected int count(String prefix) {
        return (int) calls.stream().filter(c -> c.startsWith(prefix)).count();
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static int items(View root, int recyclerId) {
        return ((RecyclerView) root.findViewById(recyclerId)).getAdapter().getItemCount();
    }

    /** Binds row pos through the screen's own adapter and returns its view. */
    protected static View row(View root, int recyclerId, int pos) {
        return row((RecyclerView) root.findViewById(recyclerId), pos);
    }

    @SuppressWarnings("unchecked")
    protected static View row(RecyclerView rv, int pos) {
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = rv.getAdapter();
        RecyclerView.ViewHolder vh = adapter.createViewHolder(rv, adapter.getItemViewType(pos));
        adapter.bindViewHolder(vh, pos);
        return vh.itemView;
    }

    /** The dialog the last tap opened, once it shows. */
    protected static AlertDialog dialog() {
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Taps the view, fills the dialog it opens (fields by tag or hint) and presses its positive button. */
    protected static void submit(View tap, String... fieldValues) {
        tap.performClick();
        AlertDialog d = dialog();
        for (int i = 0; i < fieldValues.length; i += 2)
            field(d.getWindow().getDecorView(), fieldValues[i]).setText(fieldValues[i + 1]);
        confirm(d);
    }

    protected static void confirm(AlertDialog d) {
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static EditText field(View v, String tagOrHint) {
        if (v instanceof EditText && (tagOrHint.equals(v.getTag())
                || tagOrHint.equals(String.valueOf(((EditText) v).getHint())))) return (EditText) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText e = field(((ViewGroup) v).getChildAt(i), tagOrHint);
                if (e != null) return e;
            }
        return null;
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

    /** Taps the Más option whose title is given and returns the screen it opens. */
    protected static Fragment option(MainActivity a, String title) {
        View row = optionRow(tab(a, R.id.nav_mas), title);
        assertNotNull("no option " + title, row);
        row.performClick();
        return shown(a);
    }

    protected static View optionRow(Fragment mas, String title) {
        ViewGroup root = (ViewGroup) mas.getView();
        for (int i = 0; i < root.getChildCount(); i++) {
            View c = root.getChildAt(i);
            if (c instanceof ViewGroup && ((ViewGroup) c).getChildCount() > 0
                    && title.equals(((TextView) ((ViewGroup) c).getChildAt(0)).getText().toString())) return c;
        }
        return null;
    }

    protected static Fragment shown(MainActivity a) {
        a.getSupportFragmentManager().executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment f : a.getSupportFragmentManager().getFragments())
            if (f.isVisible() && f.getView() != null && f.getView().getVisibility() == View.VISIBLE) return f;
        return null;
    }
}
