/*
 * Shows a live summary of couriers and today's orders, read from the stats endpoint and written
 * into fixed text views. loadStats is the only data path: the first view, the resume step, the
 * swipe gesture and four socket events all call it, and every reply goes through ui() to reach the
 * views on the main thread. The socket listener is attached in onResume and removed in onPause, so
 * pushed updates only arrive while the screen is in front. The card and button handlers hand off
 * to another fragment or to the host activity.
 */
package com.talnovex.admin.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.talnovex.admin.MainActivity;
import com.talnovex.admin.R;
import com.talnovex.admin.SessionManager;
import com.talnovex.admin.api.ApiClient;
import com.talnovex.admin.api.SocketManager;

import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import org.json.JSONObject;

public class DashboardFragment extends Fragment {

    private String token;
    private TextView tvOnline, tvOcupado, tvOffline, tvPedTotal, tvPedEntregado, tvPedPendiente, tvSinRep, tvIncRec, tvTiempo, tvRolBadge;
    private SwipeRefreshLayout swipe;

    /**
     * Each event triggers a full reload instead of reading its payload. It is a single field so
     * that off() in onPause gets the same reference that on() registered.
     */
    private final Emitter.Listener onUpdate = args -> loadStats();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inf, @Nullable ViewGroup c, @Nullable Bundle b) {
        return inf.inflate(R.layout.fragment_dashboard, c, false);
    }

    @Override
    public void onViewCreated(@NonNull View v, @Nullable Bundle b) {
        // Read once per view; every later loadStats call sends this value.
        token = new SessionManager(requireContext()).getToken();
        tvOnline=v.findViewById(R.id.tvOnline); tvOcupado=v.findViewById(R.id.tvOcupado);
        tvOffline=v.findViewById(R.id.tvOffline); tvPedTotal=v.findViewById(R.id.tvPedTotal);
        tvPedEntregado=v.findViewById(R.id.tvPedEntregado); tvPedPendiente=v.findViewById(R.id.tvPedPendiente);
        tvSinRep=v.findViewById(R.id.tvSinRep); tvIncRec=v.findViewById(R.id.tvIncRec);
        tvTiempo=v.findViewById(R.id.tvTiempo); tvRolBadge=v.findViewById(R.id.tvRolBadge);
        swipe=v.findViewById(R.id.swipe);

        SessionManager sm = new SessionManager(requireContext());
        tvRolBadge.setText(sm.getRol().toUpperCase());

        // The cast requires the host to be MainActivity; any other host throws ClassCastException
        // on tap.
        v.findViewById(R.id.btnSalir).setOnClickListener(x ->
            ((MainActivity)requireActivity()).logout());
        v.findViewById(R.id.cardIncidencias).setOnClickListener(x -> goIncidencias());
        swipe.setOnRefreshListener(this::loadStats);
        // Only sets the spinner colour; the refresh listener above is what makes a swipe reload.
        swipe.setColorSchemeColors(0xFFFF6B35);
        // On first display onResume also calls loadStats, so two requests go out and whichever
        // answers last sets the numbers.
        loadStats();
    }

    @Override public void onResume() {
        super.onResume();
        Socket s = SocketManager.get();
        s.on("repartidores:actualizar",onUpdate);
        s.on("pedido:actualizado",onUpdate);
        s.on("alerta:sin_repartidor",onUpdate);
        s.on("pedido:incidencia",onUpdate);
        loadStats();
    }

    @Override public void onPause() {
        super.onPause();
        Socket s = SocketManager.get();
        s.off("repartidores:actualizar",onUpdate);
        s.off("pedido:actualizado",onUpdate);
        s.off("alerta:sin_repartidor",onUpdate);
        s.off("pedido:incidencia",onUpdate);
    }

    private void loadStats() {
        ApiClient.get("/api/pedidos/stats", token, new ApiClient.Cb() {
            @Override public void ok(String json) {
                try {
                    JSONObject d=new JSONObject(json);
                    // getJSONObject throws if "repartidores" or "pedidos_hoy" is missing; the
                    // catch below then only stops the spinner, so the previous numbers stay on
                    // screen.
                    JSONObject r=d.getJSONObject("repartidores");
                    JSONObject p=d.getJSONObject("pedidos_hoy");
                    int on=r.optInt("online",0),oc=r.optInt("ocupado",0),of=r.optInt("offline",0);
                    int pt=p.optInt("total",0),pe=p.optInt("entregado",0);
                    // "Pending" merges two states: 3 pendiente plus 2 buscando shows 5.
                    int pp=p.optInt("pendiente",0)+p.optInt("buscando",0);
                    int sr=d.optInt("sin_repartidor",0),ir=d.optInt("incidencias_recientes",0),ti=d.optInt("tiempo_promedio_min",0);
                    ui(() -> {
                        tvOnline.setText(String.valueOf(on)); tvOcupado.setText(String.valueOf(oc));
                        tvOffline.setText(String.valueOf(of)); tvPedTotal.setText(String.valueOf(pt));
                        tvPedEntregado.setText(String.valueOf(pe)); tvPedPendiente.setText(String.valueOf(pp));
                        tvSinRep.setText(String.valueOf(sr)); tvIncRec.setText(String.valueOf(ir));
                        // A missing, zero or negative average shows a dash, so 0 never reads as an
                        // instant delivery.
                        tvTiempo.setText(ti>0?ti+" min":"— min");
                        swipe.setRefreshing(false);
                    });
                } catch (Exception e) { ui(()->swipe.setRefreshing(false)); }
            }
            // On a request error nothing is cleared; the last loaded values stay visible.
            @Override public void err(String m) { ui(()->swipe.setRefreshing(false)); }
        });
    }

    /** Runs r on the UI thread only while attached, so a reply that comes after leaving is dropped. */
    private void ui(Runnable r) {
        // getActivity() is null once detached, so a late reply is dropped. The isAdded check
        // covers a detach between posting and running.
        android.app.Activity a = getActivity();
        if (a != null) a.runOnUiThread(() -> { if (isAdded()) r.run(); });
    }

    private void goIncidencias() {
        IncidenciasFragment f = new IncidenciasFragment();
        // Adding to the back stack lets Back return to this dashboard; onResume then reattaches
        // the listeners and reloads.
        requireActivity().getSupportFragmentManager().beginTransaction()
            .replace(R.id.container, f).addToBackStack(null).commit();
    }
}
