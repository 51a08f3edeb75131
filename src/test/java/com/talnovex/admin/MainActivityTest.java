/*
 * Tests MainActivity as the app's shell: five bottom tabs kept as hidden fragments, their survival
 * across recreation, logout from Más, the AlertService it starts and the notifications that
 * service posts for socket events, a single session-expired dialog on 401, and the map tab's
 * WebView bridge. Socket pushes are simulated with fire, which calls the listeners registered on
 * SocketManager's socket directly, so no socket server takes part.
 */
package com.talnovex.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import androidx.fragment.app.Fragment;

import com.talnovex.admin.api.ApiClient;
import com.talnovex.admin.api.SocketManager;
import com.talnovex.admin.fragments.DashboardFragment;
import com.talnovex.admin.fragments.MapaFragment;
import com.talnovex.admin.fragments.MasFragment;
import com.talnovex.admin.fragments.PedidosFragment;
import com.talnovex.admin.fragments.RepartidoresFragment;
import com.talnovex.admin.service.AlertService;

import io.socket.client.Socket;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

public class MainActivityTest extends AppTest {

    @Test public void bottomNavShowsTheChosenTabAndHidesThePrevious() {
        MainActivity a = openMain("admin");
        Fragment dash = shown(a);
        assertTrue(dash instanceof DashboardFragment);
        assertTrue(tab(a, R.id.nav_pedidos) instanceof PedidosFragment);
        assertTrue(dash.isHidden());
        assertTrue(tab(a, R.id.nav_mapa) instanceof MapaFragment);
        assertTrue(tab(a, R.id.nav_repartidores) instanceof RepartidoresFragment);
        assertTrue(tab(a, R.id.nav_mas) instanceof MasFragment);
        // Going back to the dashboard must return the same instance, so tabs are shown and hidden,
        // not replaced.
        assertTrue(tab(a, R.id.nav_dashboard) == dash);
        // Every tab visited still has its view, as hiding keeps views that replacing would
        // destroy.
        for (Fragment f : a.getSupportFragmentManager().getFragments()) assertNotNull(f.getView());
    }

    @Test public void rotationKeepsOneCopyOfEachTabAndDropsRepliesForTheOldOnes() {
        login("admin");
        // hold comes before the activity starts, so each tab's first request is still pending when
        // the activity is recreated; assertRepliesLandSafely later releases those replies towards
        // the fragments of the destroyed activity.
        hold();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        tab(c.get(), R.id.nav_repartidores);
        MainActivity a = c.recreate().get();
        // Five, one per bottom tab, shows the restored fragments were reused and not added a
        // second time.
        assertEquals(5, a.getSupportFragmentManager().getFragments().size());
        assertTrue(shown(a) instanceof RepartidoresFragment);
        Fragment pedidos = tab(a, R.id.nav_pedidos);
        // After the switch only the newly chosen tab may be visible.
        for (Fragment f : a.getSupportFragmentManager().getFragments()) assertEquals(f == pedidos, f.isVisible());
        assertRepliesLandSafely();
    }

    @Test public void masCerrarSesionReturnsToLoginWithTheSessionCleared() {
        MainActivity a = openMain("admin");
        // The title must match the Más row exactly, emoji and two spaces included.
        option(a, "🚪  Cerrar sesión");
        assertTrue(a.isFinishing());
        assertFalse(new SessionManager(a).isLoggedIn());
        assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // Logging out also stops AlertService.
        assertEquals(AlertService.class.getName(), shadowOf(a.getApplication()).getNextStoppedService().getComponent().getClassName());
    }

    @Test public void mainStartsAlertServiceWhoseSocketEventsPostNotifications() throws Exception {
        MainActivity a = openMain("admin");
        NotificationManager nm = a.getSystemService(NotificationManager.class);
        // The will_alerts channel must exist with high importance as soon as the activity is set
        // up.
        assertEquals(NotificationManager.IMPORTANCE_HIGH, nm.getNotificationChannel("will_alerts").getImportance());
        Intent started = shadowOf(a.getApplication()).getNextStartedService();
        assertEquals(AlertService.class.getName(), started.getComponent().getClassName());
        // The service is built from the very intent MainActivity started and then given a first
        // start command.
        ServiceController<AlertService> service = Robolectric.buildService(AlertService.class, started).create().startCommand(0, 1);
        int listening = SocketManager.get().listeners("pedido:incidencia").size();
        // A second start command must not register its listeners again, so the pedido:incidencia
        // count stays the same.
        service.startCommand(0, 2);
        assertEquals(listening, SocketManager.get().listeners("pedido:incidencia").size());

        // Each push must post a notification whose title and text are built from the payload, here
        // tipo and repartidorNombre.
        fire("pedido:incidencia", new JSONObject("{\"tipo\":\"Accidente\",\"repartidorNombre\":\"Luis\"}"));
        fire("alerta:sin_repartidor", new JSONObject());
        List<String> shown = new ArrayList<>();
        for (Notification n : shadowOf(nm).getAllNotifications())
            shown.add(n.extras.getString(Notification.EXTRA_TITLE) + " | " + n.extras.getString(Notification.EXTRA_TEXT));
        assertTrue(shown.toString(), shown.contains("🚨 Accidente | Luis ha reportado un problema"));
        assertTrue(shown.toString(), shown.contains("⚠️ Sin repartidor | Pedido sin asignar — acción requerida"));

        // Both MainActivity and the service joined; one listener re-joins on every connect.
        fire(Socket.EVENT_CONNECT);
        fire(Socket.EVENT_CONNECT);
        // Firing connect twice checks that handling it registers no further connect listeners.
        assertEquals(1, SocketManager.get().listeners(Socket.EVENT_CONNECT).size());
        service.destroy();
        // Destroying the service must remove exactly one incidencia listener.
        assertEquals(listening - 1, SocketManager.get().listeners("pedido:incidencia").size());
    }

    @Test public void any401OpensSesionExpiradaOnceAndItsButtonLogsOut() throws Exception {
        // Both the stats and the orders requests answer 401, and at least four are awaited, so
        // several 401 replies reach the session-expired handling.
        route("GET /api/pedidos/stats", 401, "{\"error\":\"token\"}");
        route("GET /api/pedidos/mis-pedidos", 401, "{\"error\":\"token\"}");
        MainActivity a = openMain("admin");
        waitFor(() -> count("GET /api/pedidos/") >= 4);
        // The pause gives any later 401 reply time to post a dialog of its own before dialogs are
        // counted.
        Thread.sleep(200);
        AlertDialog d = dialog();
        // However many 401s came back, only one dialog was ever shown.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertEquals("Sesión expirada", ((TextView) d.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        // Its positive button logs out: the activity finishes and the session is cleared.
        confirm(d);
        assertTrue(a.isFinishing());
        assertFalse(new SessionManager(a).isLoggedIn());
    }

    @Test public void mapLoadsThePageWithTokenAndBaseAndMovesRidersLive() throws Exception {
        MainActivity a = openMain("admin");
        Fragment mapa = tab(a, R.id.nav_mapa);
        ShadowWebView web = shadowOf((WebView) mapa.getView().findViewById(R.id.webViewMapa));
        // The page is a local asset; it reads the token and server base through the object
        // registered as "Android", called here by reflection as the page's script would.
        assertEquals("file:///android_asset/mapa.html", web.getLastLoadedUrl());
        Object bridge = web.getJavascriptInterface("Android");
        assertEquals("tok", call(bridge, "getToken"));
        assertEquals(ApiClient.BASE, call(bridge, "getBase"));

        fire("mapa:ubicacion", new JSONObject("{\"repartidorId\":7,\"lat\":1.5,\"lng\":2.25}"));
        // A position push becomes an updateDriver call with rider id, latitude and longitude in
        // that order.
        waitFor(() -> "updateDriver(7,1.5,2.25);".equals(web.getLastEvaluatedJavascript()));
        mapa.getView().findViewById(R.id.btnRefreshMapa).performClick();
        // The refresh button makes the page run loadAll().
        assertEquals("loadAll();", web.getLastEvaluatedJavascript());

        // A position that arrives on the socket's thread just as Más → Restaurantes replaces the map.
        Fragment mas = tab(a, R.id.nav_mas);
        JSONObject pos = new JSONObject("{\"repartidorId\":8,\"lat\":1,\"lng\":2}");
        // The push comes from another thread and is joined before the map is replaced, so anything
        // it posts to the main thread runs only when shown idles the looper, after the transaction
        // that replaces the map.
        Thread socketThread = new Thread(() -> fire("mapa:ubicacion", pos));
        socketThread.start();
        socketThread.join();
        optionRow(mas, "🍽️  Restaurantes").performClick();
        shown(a);
        // Restaurantes replaces the map, so its view is gone; the late position must be handled
        // without throwing.
        assertNull(mapa.getView());
    }

    /**
     * setAccessible lets the reflective call work even when the bridge class itself is not public.
     */
    private static Object call(Object bridge, String name) throws Exception {
        Method m = bridge.getClass().getMethod(name);
        m.setAccessible(true);
        return m.invoke(bridge);
    }
}
