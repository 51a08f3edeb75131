/*
 * Tests the admin restaurants screen against stubbed API replies. Each test opens a list of two
 * canned restaurants, then drives search, creation, editing, password change or the active toggle.
 * It checks the visible rows, the latest toast and the requests that were recorded.
 */
package com.talnovex.admin;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class RestaurantesFragmentTest extends AppTest {

    /**
     * Row 0 has phone and address; row 1 has neither and has activo false. Waiting for both rows
     * keeps indexes 0 and 1 stable for the tests.
     */
    private View openRestaurantes() {
        route("GET /api/restaurantes", "[{\"id\":1,\"nombre\":\"Pizzería Roma\",\"telefono\":\"910\",\"direccion\":\"Mayor 1\",\"ciudad\":null},"
            + "{\"id\":2,\"nombre\":\"Sushi Kai\",\"activo\":false}]");
        View v = option(openMain("admin"), "🍽️  Restaurantes").getView();
        waitFor(() -> items(v, R.id.rvRestaurantes) == 2);
        return v;
    }

    @Test public void searchMatchesTheNameOnly() {
        View v = openRestaurantes();
        EditText search = v.findViewById(R.id.etBuscarRest);
        search.setText("kai");
        assertEquals(1, items(v, R.id.rvRestaurantes));
        assertEquals("Inactivo", text(row(v, R.id.rvRestaurantes, 0), R.id.tvActivo));
        // 910 is row 0's phone, so zero rows shows the phone is not searched, while lowercase kai
        // still found Sushi Kai.
        search.setText("910");
        assertEquals(0, items(v, R.id.rvRestaurantes));
    }

    @Test public void createRefusesEachMissingRequiredFieldAndSendsOnlyFilledOnes() {
        route("POST /api/restaurantes", 201, "{}");
        View add = openRestaurantes().findViewById(R.id.btnAddRest);
        // Each of the first three submits leaves out one required field, and the POST count check
        // shows none of them sent anything.
        submit(add, "email", "kai@x.es", "password", "secret1");
        assertEquals("Nombre requerido", ShadowToast.getTextOfLatestToast());
        submit(add, "nombre", "Kai", "password", "secret1");
        assertEquals("Email requerido", ShadowToast.getTextOfLatestToast());
        submit(add, "nombre", "Kai", "email", "kai@x.es");
        assertEquals("Contraseña requerida", ShadowToast.getTextOfLatestToast());
        assertEquals(0, count("POST"));

        submit(add, "nombre", "Kai", "email", "kai@x.es", "ciudad", "Madrid", "password", "secret1");
        // The expected body holds only the fields that were filled, so telefono and direccion are
        // absent.
        waitForCall("POST /api/restaurantes {\"nombre\":\"Kai\",\"email\":\"kai@x.es\",\"ciudad\":\"Madrid\",\"password\":\"secret1\"}");
    }

    @Test public void editPasswordAndActivoPatchTheRestaurant() {
        route("PATCH /api/restaurantes/1", "{}");
        route("PATCH /api/restaurantes/1/password", "{}");
        route("PATCH /api/restaurantes/2/activo", "{}");
        View v = openRestaurantes();
        submit(row(v, R.id.rvRestaurantes, 0).findViewById(R.id.btnEditar), "direccion", "Mayor 2");
        // The edit sends the row's current values with direccion replaced; ciudad, null in the
        // list, is left out.
        waitForCall("PATCH /api/restaurantes/1 {\"nombre\":\"Pizzería Roma\",\"telefono\":\"910\",\"direccion\":\"Mayor 2\"}");

        View pass = row(v, R.id.rvRestaurantes, 0).findViewById(R.id.btnPass);
        submit(pass, "Nueva contraseña", "12345");
        // Five characters is refused and six accepted, so six is the minimum; the count of one
        // shows the refused try sent nothing.
        assertEquals("Mínimo 6 caracteres", ShadowToast.getTextOfLatestToast());
        submit(pass, "Nueva contraseña", "123456");
        waitForCall("PATCH /api/restaurantes/1/password {\"password\":\"123456\"}");
        assertEquals(1, count("PATCH /api/restaurantes/1/password"));

        // Counting loads first lets the test see that toggling triggers a fresh list fetch; row 1
        // is inactive, so it is set to true.
        int loads = count("GET /api/restaurantes");
        row(v, R.id.rvRestaurantes, 1).findViewById(R.id.btnToggle).performClick();
        waitForCall("PATCH /api/restaurantes/2/activo {\"activo\":true}");
        waitFor(() -> count("GET /api/restaurantes") > loads);
    }

    @Test public void anErrorThatArrivesAfterBackIsDropped() {
        View v = openRestaurantes();
        // The toggle's reply is held so that it arrives after the fragment has been popped.
        hold();
        row(v, R.id.rvRestaurantes, 1).findViewById(R.id.btnToggle).performClick();
        ((MainActivity) v.getContext()).getSupportFragmentManager().popBackStackImmediate();
        assertRepliesLandSafely();
    }
}
