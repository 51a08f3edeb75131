/*
 * Tests the orders tab: the rows built from GET /api/pedidos/mis-pedidos, the Hoy list from
 * historial, assigning a rider and cancelling an order. Each test opens the tab through
 * openPedidos and then acts on a row by its position.
 */
package com.talnovex.admin;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class PedidosFragmentTest extends AppTest {

    /**
     * One pending order without a rider, one assigned and one delivered, so each row shape sits at
     * a fixed position.
     */
    private static final String ACTIVOS = "[{\"id\":5,\"estado\":\"pendiente\",\"restaurante_nombre\":\"Roma\","
        + "\"nota\":\"sin cebolla\",\"creado_en\":\"2026-12-17T12:30:00\"},"
        + "{\"id\":6,\"estado\":\"asignado\",\"repartidor_nombre\":\"Luis\"},"
        + "{\"id\":7,\"estado\":\"entregado\",\"repartidor_nombre\":\"Luis\"}]";

    private View openPedidos() {
        route("GET /api/pedidos/mis-pedidos", ACTIVOS);
        View v = tab(openMain("admin"), R.id.nav_pedidos).getView();
        waitFor(() -> items(v, R.id.rvPedidos) == 3);
        return v;
    }

    /** The row's rider, note, hour, state colour and which of Asignar / Cancelar show. */
    private static String describe(View row) {
        // The state colour is compared as hex ARGB and the visibilities as raw ints, 0 visible and
        // 8 gone.
        TextView estado = row.findViewById(R.id.tvPedEstado);
        return text(row, R.id.tvPedRepartidor) + "|" + text(row, R.id.tvPedNota) + "|" + text(row, R.id.tvPedHora) + "|"
            + Integer.toHexString(estado.getCurrentTextColor()) + "|" + row.findViewById(R.id.btnAsignar).getVisibility()
            + "|" + row.findViewById(R.id.btnCancelar).getVisibility();
    }

    @Test public void activosAndHoyListTheirOrdersAndRefreshLive() {
        route("GET /api/pedidos/historial", "[{\"id\":8,\"estado\":\"fallido\"}]");
        View v = openPedidos();
        // A pending order without a rider shows the warning, the note with its prefix, the hour
        // cut from creado_en and both buttons.
        assertEquals("⚠️ Sin repartidor|📝 sin cebolla|12:30|fff59e0b|0|0", describe(row(v, R.id.rvPedidos, 0)));
        // An assigned order hides Asignar but keeps Cancelar.
        assertEquals("🛵 Luis|||ff3b82f6|8|0", describe(row(v, R.id.rvPedidos, 1)));
        // A delivered order shows neither button.
        assertEquals("🛵 Luis|||ff22c55e|8|8", describe(row(v, R.id.rvPedidos, 2)));

        // Hoy switches the list to historial, which here holds one order.
        v.findViewById(R.id.tabHoy).performClick();
        waitFor(() -> items(v, R.id.rvPedidos) == 1);
        int loads = count("GET /api/pedidos/historial");
        // While Hoy is selected, the push must reload historial.
        fire("pedido:actualizado");
        waitFor(() -> count("GET /api/pedidos/historial") > loads);
    }

    @Test public void assignOffersOnlyOnlineRidersAndPatchesTheChosenOne() {
        // Eva is ocupado and Luis online, so only Luis may be offered.
        route("GET /api/repartidores", "[{\"id\":1,\"nombre\":\"Eva\",\"estado\":\"ocupado\"},"
            + "{\"id\":2,\"nombre\":\"Luis\",\"estado\":\"online\"}]");
        route("PATCH /api/pedidos/5/asignar", "{}");
        View v = openPedidos();
        row(v, R.id.rvPedidos, 0).findViewById(R.id.btnAsignar).performClick();
        ListView list = dialog().getListView();
        assertEquals(1, list.getAdapter().getCount());
        // The single entry is labelled with the rider's name and state.
        assertEquals("Luis (online)", list.getAdapter().getItem(0));
        int loads = count("GET /api/pedidos/mis-pedidos");
        // Picking the entry sends the rider's id, 2, not the row position, and the active list
        // then loads again.
        list.performItemClick(null, 0, 0);
        waitForCall("PATCH /api/pedidos/5/asignar {\"repartidor_id\":2}");
        waitFor(() -> count("GET /api/pedidos/mis-pedidos") > loads);
    }

    @Test public void assignWithNobodyOnlineSaysSo() {
        route("GET /api/repartidores", "[{\"id\":1,\"nombre\":\"Eva\",\"estado\":\"offline\"}]");
        View v = openPedidos();
        row(v, R.id.rvPedidos, 0).findViewById(R.id.btnAsignar).performClick();
        // With nobody online a toast reports it.
        waitFor(() -> "No hay repartidores online".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test public void cancelPatchesOnlyAfterConfirmingAndReloads() {
        route("PATCH /api/pedidos/6/cancelar", "{}");
        View v = openPedidos();
        row(v, R.id.rvPedidos, 1).findViewById(R.id.btnCancelar).performClick();
        AlertDialog d = dialog();
        // Opening the confirmation sends nothing; the PATCH with an empty body goes only after
        // confirm, followed by a reload.
        assertEquals(0, count("PATCH"));
        int loads = count("GET /api/pedidos/mis-pedidos");
        confirm(d);
        waitForCall("PATCH /api/pedidos/6/cancelar {}");
        waitFor(() -> count("GET /api/pedidos/mis-pedidos") > loads);
    }
}
