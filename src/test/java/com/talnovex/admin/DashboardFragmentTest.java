/*
 * Tests the dashboard that MainActivity shows first: the day's figures it fills from GET
 * /api/pedidos/stats, the refetch a pedido:actualizado push triggers, the incidents card that
 * opens IncidenciasFragment and the Salir button that logs out.
 */
package com.talnovex.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.talnovex.admin.fragments.IncidenciasFragment;

import org.junit.Test;

public class DashboardFragmentTest extends AppTest {

    /**
     * The %d fills tiempo_promedio_min so each request can carry a different average; pendiente 3
     * and buscando 2 are chosen so the shown pending figure, 5, proves the two are added.
     */
    private static final String STATS = "{\"repartidores\":{\"online\":3,\"ocupado\":2,\"offline\":1},"
        + "\"pedidos_hoy\":{\"total\":9,\"entregado\":4,\"pendiente\":3,\"buscando\":2},"
        + "\"sin_repartidor\":1,\"incidencias_recientes\":6,\"tiempo_promedio_min\":%d}";

    @Test public void showsTheDayFiguresAndRefetchesOnLiveEvents() {
        route("GET /api/pedidos/stats", String.format(STATS, 0));
        MainActivity a = openMain("superadmin");
        View v = shown(a).getView();
        // The stats reply arrives on OkHttp's threads, so the other figures are read only once
        // tvOnline has been filled.
        waitFor(() -> text(v, R.id.tvOnline).equals("3"));
        int[] ids = {R.id.tvOcupado, R.id.tvOffline, R.id.tvPedTotal, R.id.tvPedEntregado, R.id.tvPedPendiente,
            R.id.tvSinRep, R.id.tvIncRec, R.id.tvTiempo, R.id.tvRolBadge};
        StringBuilder shownFigures = new StringBuilder();
        for (int id : ids) shownFigures.append(text(v, id)).append(' ');
        // An average of 0 is shown as "— min", and the badge is the role given to openMain in
        // upper case.
        assertEquals("2 1 9 4 5 1 6 — min SUPERADMIN ", shownFigures.toString());

        // The route is swapped before the push, so the refetch can be recognised only by the new
        // average, 12.
        route("GET /api/pedidos/stats", String.format(STATS, 12));
        fire("pedido:actualizado");
        waitFor(() -> text(v, R.id.tvTiempo).equals("12 min"));
    }

    @Test public void incidentsCardOpensIncidenciasAndSalirLogsOut() {
        MainActivity a = openMain("admin");
        View v = shown(a).getView();
        v.findViewById(R.id.cardIncidencias).performClick();
        assertTrue(shown(a) instanceof IncidenciasFragment);
        // Popping the incidents screen brings the dashboard back; Salir must then finish the
        // activity and clear the stored session.
        a.getSupportFragmentManager().popBackStackImmediate();
        v.findViewById(R.id.btnSalir).performClick();
        assertTrue(a.isFinishing());
        assertFalse(new SessionManager(a).isLoggedIn());
    }
}
