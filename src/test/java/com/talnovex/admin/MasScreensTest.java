/*
 * Tests the screens the Más tab opens: the incidents list and its live updates, the admins screen
 * that only a superadmin gets, the settings form, and leaving each screen while its request is
 * still pending. Screens without view ids are reached by child position, so those indexes follow
 * the order of their layouts.
 */
package com.talnovex.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Test;

/** The screens that the Más tab opens: incidents, admins and settings. */
public class MasScreensTest extends AppTest {

    @Test public void incidenciasListsWithCountAndNotifiesLiveIncidents() throws Exception {
        route("GET /api/pedidos/incidencias/recientes", "[{\"pedido_id\":3,\"tipo\":\"Retraso\","
            + "\"repartidor_nombre\":\"Marta\",\"descripcion\":\"\",\"creado_en\":\"2026-12-17T14:32:47\"}]");
        MainActivity a = openMain("admin");
        View v = option(a, "🚨  Incidencias").getView();
        // A single incident gives the count text "1 registros".
        waitFor(() -> text(v, R.id.tvIncCount).equals("1 registros"));
        View row = row(v, R.id.rvIncidencias, 0);
        // The timestamp is cut to minutes with a space in place of the T, and the empty
        // descripcion hides its view, 8 being View.GONE.
        assertEquals("Retraso|🛵 Marta|2026-12-17 14:32|Pedido #3|8", text(row, R.id.tvIncTipo) + "|"
            + text(row, R.id.tvIncRepartidor) + "|" + text(row, R.id.tvIncHora) + "|" + text(row, R.id.tvIncPedido)
            + "|" + row.findViewById(R.id.tvIncDescripcion).getVisibility());

        int loads = count("GET /api/pedidos/incidencias/recientes");
        // A live incident posts a notification whose text joins name and description with a colon,
        // and also makes the list load again.
        fire("pedido:incidencia", new JSONObject("{\"tipo\":\"Accidente\",\"repartidorNombre\":\"Luis\",\"descripcion\":\"caída\"}"));
        Notification n = shadowOf(a.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals("🚨 Accidente", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Luis: caída", n.extras.getString(Notification.EXTRA_TEXT));
        waitFor(() -> count("GET /api/pedidos/incidencias/recientes") > loads);
    }

    @Test public void screensLeftWithTheirRequestInFlightDropTheReply() {
        MainActivity a = openMain("admin");
        hold();
        // Each screen is opened and popped at once, so its held reply arrives after its view is
        // gone; Configuracion has no emoji in its title.
        for (String title : new String[]{"🚨  Incidencias", "🍽️  Restaurantes", "Configuracion"}) {
            option(a, title);
            a.getSupportFragmentManager().popBackStackImmediate();
        }
        assertRepliesLandSafely();
    }

    @Test public void administradoresOnlyForSuperadminListsAndCreates() {
        // An admin's Más screen has no Administradores row at all.
        assertNull(optionRow(tab(openMain("admin"), R.id.nav_mas), "👑  Administradores"));

        route("GET /api/admins", "[{\"nombre\":\"Sara\",\"email\":\"s@x.es\",\"rol\":\"superadmin\"}]");
        route("POST /api/admins", 201, "{}");
        ViewGroup root = (ViewGroup) option(openMain("superadmin"), "👑  Administradores").getView();
        // Child 0 of the screen is its header, with the add button at position 1, and child 1 is
        // the list.
        RecyclerView rv = (RecyclerView) root.getChildAt(1);
        waitFor(() -> rv.getAdapter().getItemCount() == 1);
        // The third text of a row shows the role in upper case.
        assertEquals("SUPERADMIN", ((TextView) ((ViewGroup) row(rv, 0)).getChildAt(2)).getText().toString());

        // Nombre is trimmed in the body while the password keeps its leading space, so only some
        // fields are trimmed.
        submit(((ViewGroup) root.getChildAt(0)).getChildAt(1), "Nombre", " Bea ", "Email", "bea@x.es", "Contraseña", " clave1");
        waitForCall("POST /api/admins {\"nombre\":\"Bea\",\"email\":\"bea@x.es\",\"password\":\" clave1\"}");
    }

    @Test public void configuracionLoadsAndSavesClampedLimitAndChosenMode() {
        route("GET /api/configuracion", "{\"confirmacion_tipo\":\"longpress\",\"max_reasignaciones_dia\":4}");
        route("PATCH /api/configuracion", "{}");
        // The form's children are read by position: 3 the mode group, 6 the limit field, 7 the
        // status text, 8 the save button.
        ViewGroup form = (ViewGroup) ((ViewGroup) option(openMain("admin"), "Configuracion").getView()).getChildAt(0);
        RadioGroup modes = (RadioGroup) form.getChildAt(3);
        EditText limit = (EditText) form.getChildAt(6);
        TextView status = (TextView) form.getChildAt(7);
        Button save = (Button) form.getChildAt(8);
        waitFor(() -> limit.getText().toString().equals("4"));
        // A longpress mode from the server checks the second radio button.
        assertTrue(((RadioButton) modes.getChildAt(1)).isChecked());

        // The third button stands for swipe in the saved body.
        modes.getChildAt(2).performClick();
        // A limit of 0 is saved as "1" and 25 as "10", so the value is held between 1 and 10 and
        // sent as a string.
        limit.setText("0");
        save.performClick();
        waitFor(() -> status.getText().toString().equals("Guardado correctamente"));
        limit.setText("25");
        save.performClick();
        waitForCall("PATCH /api/configuracion {\"confirmacion_tipo\":\"swipe\",\"max_reasignaciones_dia\":\"10\"}");
        // Exactly one PATCH carried the clamped 1, so saving once sends once.
        assertEquals(1, count("PATCH /api/configuracion {\"confirmacion_tipo\":\"swipe\",\"max_reasignaciones_dia\":\"1\"}"));
    }
}
