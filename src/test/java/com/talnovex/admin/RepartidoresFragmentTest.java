/*
 * Tests the riders tab loaded from GET /api/repartidores: the search over name and phone, the
 * reload on a repartidores:actualizar push, the checks of the create dialog, and the edit,
 * password and activo actions of a row. Dialog fields are found by tag or hint through submit.
 */
package com.talnovex.admin;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class RepartidoresFragmentTest extends AppTest {

    private View openRepartidores() {
        // Luis Moto has a null dni and Eva is online but has activo false, so both a missing field
        // and a disabled rider are covered.
        route("GET /api/repartidores", "[{\"id\":1,\"nombre\":\"Luis Moto\",\"telefono\":\"600111\",\"dni\":null,\"estado\":\"online\"},"
            + "{\"id\":2,\"nombre\":\"Eva\",\"telefono\":\"700222\",\"estado\":\"online\",\"activo\":false}]");
        View v = tab(openMain("admin"), R.id.nav_repartidores).getView();
        waitFor(() -> items(v, R.id.rvRepartidores) == 2);
        return v;
    }

    @Test public void searchMatchesNameOrPhoneAndLiveEventsReload() {
        View v = openRepartidores();
        EditText search = v.findViewById(R.id.etBuscarRep);
        // The list filters as the text changes and ignores case: "LUIS" finds Luis Moto.
        search.setText("LUIS");
        assertEquals(1, items(v, R.id.rvRepartidores));
        assertEquals("Luis Moto", text(row(v, R.id.rvRepartidores, 0), R.id.tvNombre));
        // "7002" is part of Eva's phone number.
        search.setText("7002");
        assertEquals("Eva", text(row(v, R.id.rvRepartidores, 0), R.id.tvNombre));
        // Activo false shows "desactivado" even though her estado is online.
        assertEquals("desactivado", text(row(v, R.id.rvRepartidores, 0), R.id.tvEstado));
        search.setText("");
        assertEquals(2, items(v, R.id.rvRepartidores));

        int loads = count("GET /api/repartidores");
        fire("repartidores:actualizar");
        waitFor(() -> count("GET /api/repartidores") > loads);
    }

    /**
     * Each of the first three dialogs leaves out one required field; password missing gives its
     * message even with nombre and email filled.
     */
    @Test public void createRefusesEachMissingRequiredFieldAndSendsOnlyFilledOnes() {
        route("POST /api/repartidores", 201, "{}");
        View v = openRepartidores();
        View add = v.findViewById(R.id.btnAddRep);
        submit(add, "nombre", "Ana", "email", "ana@x.es");
        assertEquals("Contraseña requerida", ShadowToast.getTextOfLatestToast());
        submit(add, "email", "ana@x.es", "password", "secret1");
        assertEquals("Nombre requerido", ShadowToast.getTextOfLatestToast());
        submit(add, "nombre", "Ana", "password", "secret1");
        assertEquals("Email requerido", ShadowToast.getTextOfLatestToast());
        // None of the incomplete forms reached the server.
        assertEquals(0, count("POST"));

        int loads = count("GET /api/repartidores");
        // Nombre is trimmed and the blank telefono is left out of the body entirely.
        submit(add, "nombre", " Ana ", "email", "ana@x.es", "telefono", "  ", "password", "secret1");
        waitForCall("POST /api/repartidores {\"nombre\":\"Ana\",\"email\":\"ana@x.es\",\"password\":\"secret1\"}");
        waitFor(() -> count("GET /api/repartidores") > loads);
    }

    @Test public void editPasswordAndActivoPatchTheRider() {
        route("PATCH /api/repartidores/1", "{}");
        route("PATCH /api/repartidores/1/password", "{}");
        route("PATCH /api/repartidores/2/activo", "{}");
        View v = openRepartidores();
        // The edit dialog is pre-filled, so the untouched nombre is still sent as Luis Moto beside
        // the new email and telefono.
        submit(row(v, R.id.rvRepartidores, 0).findViewById(R.id.btnEditar), "telefono", "611", "email", "luis@x.es");
        waitForCall("PATCH /api/repartidores/1 {\"nombre\":\"Luis Moto\",\"email\":\"luis@x.es\",\"telefono\":\"611\"}");

        View pass = row(v, R.id.rvRepartidores, 0).findViewById(R.id.btnPass);
        // The field is found by its hint; five characters are refused with a toast and no request.
        submit(pass, "Nueva contraseña (mín. 6 caracteres)", "12345");
        assertEquals("Mínimo 6 caracteres", ShadowToast.getTextOfLatestToast());
        assertEquals(0, count("PATCH /api/repartidores/1/password"));
        submit(pass, "Nueva contraseña (mín. 6 caracteres)", "123456");
        waitForCall("PATCH /api/repartidores/1/password {\"password\":\"123456\"}");

        // The toggle's dialog has no fields; confirming it for Eva, whose activo is false, sends
        // activo true.
        submit(row(v, R.id.rvRepartidores, 1).findViewById(R.id.btnToggle));
        waitForCall("PATCH /api/repartidores/2/activo {\"activo\":true}");
    }
}
