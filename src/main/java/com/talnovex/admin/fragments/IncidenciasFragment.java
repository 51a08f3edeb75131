/*
 * Lists recent delivery incidents from the server and posts a system notification when one is
 * pushed live. loadData fetches the whole list, parses it off the UI thread and swaps it into
 * items in one step, then IncAdapter draws rows from that list. The socket listener is attached
 * only between onResume and onPause. On each push it builds a notification from the event fields
 * and then reloads the full list, so the list always comes from the server, not from the event.
 * Swipe-to-refresh and resuming the screen also call loadData.
 */
package com.talnovex.admin.fragments;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.talnovex.admin.R;
import com.talnovex.admin.SessionManager;
import com.talnovex.admin.api.ApiClient;
import com.talnovex.admin.api.SocketManager;

import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class IncidenciasFragment extends Fragment {

    private String token;
    private RecyclerView rv;
    private SwipeRefreshLayout swipe;
    private TextView tvCount;
    /**
     * Replaced as a whole on the UI thread, never changed in place, so the adapter never sees a
     * half-built list.
     */
    private List<JSONObject> items = new ArrayList<>();
    private IncAdapter adapter;
    /**
     * Incremented on each notification so every alert gets its own id and earlier ones are not
     * replaced. The counter restarts at 1000 for each new fragment instance.
     */
    private int notifId = 1000;

    // Evento de socket al recibir una incidencia en tiempo real
    private final Emitter.Listener onIncidencia = args -> {
        // A payload that is not a JSONObject throws ClassCastException, which is ignored; the
        // reload below still runs.
        if (args.length > 0) {
            try {
                JSONObject data = (JSONObject) args[0];
                // Missing fields fall back to defaults, so an empty event still produces the title
                // "Incidencia" and the text "Repartidor: ".
                String tipo = data.optString("tipo", "Incidencia");
                String repartidor = data.optString("repartidorNombre", "Repartidor");
                String desc = data.optString("descripcion", "");
                showNotification(tipo, repartidor + ": " + desc);
            } catch (Exception ignored) {}
        }
        // Runs even with no payload, so any incidencia event refreshes the list.
        loadData();
    };

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inf, @Nullable ViewGroup c, @Nullable Bundle b) {
        return inf.inflate(R.layout.fragment_incidencias, c, false);
    }

    @Override
    public void onViewCreated(@NonNull View v, @Nullable Bundle b) {
        token = new SessionManager(requireContext()).getToken();
        rv = v.findViewById(R.id.rvIncidencias);
        swipe = v.findViewById(R.id.swipeInc);
        tvCount = v.findViewById(R.id.tvIncCount);
        rv.setLayoutManager(new LinearLayoutManager(requireContext()));
        adapter = new IncAdapter();
        rv.setAdapter(adapter);
        swipe.setColorSchemeColors(0xFFEF4444);
        swipe.setOnRefreshListener(this::loadData);
        loadData();
    }

    @Override public void onResume() {
        super.onResume();
        Socket s = SocketManager.get();
        // Notifications from this screen are only raised while it is resumed; after onPause the
        // event is not handled here.
        s.on("pedido:incidencia", onIncidencia);
        loadData();
    }

    @Override public void onPause() {
        super.onPause();
        Socket s = SocketManager.get();
        s.off("pedido:incidencia", onIncidencia);
    }

    private void loadData() {
        ApiClient.get("/api/pedidos/incidencias/recientes", token, new ApiClient.Cb() {
            @Override public void ok(String json) {
                try {
                    JSONArray arr = new JSONArray(json);
                    List<JSONObject> list=new ArrayList<>();
                    // getJSONObject throws on any element that is not an object, and then the
                    // whole reply is discarded, not just that element.
                    for (int i=0;i<arr.length();i++) list.add(arr.getJSONObject(i));
                    ui(() -> {
                        // notifyDataSetChanged redraws every row, because the new list has no link
                        // to the old one.
                        items=list; adapter.notifyDataSetChanged();
                        // The count comes from the list just shown, so it always matches the rows.
                        tvCount.setText(list.size()+" registros");
                        swipe.setRefreshing(false);
                    });
                } catch (Exception e) { ui(()->swipe.setRefreshing(false)); }
            }
            @Override public void err(String m) { ui(()->swipe.setRefreshing(false)); }
        });
    }

    /** Runs r on the UI thread only while attached, so a reply that comes after leaving is dropped. */
    private void ui(Runnable r) {
        android.app.Activity a = getActivity();
        if (a != null) a.runOnUiThread(() -> { if (isAdded()) r.run(); });
    }

    private void showNotification(String tipo, String info) {
        // Any failure is swallowed, including requireContext() throwing when the fragment is no
        // longer attached.
        try {
            // On Android 8 and later a channel with this id must already exist for the
            // notification to appear; this method does not create it.
            NotificationCompat.Builder nb =
                new NotificationCompat.Builder(requireContext(), "will_alerts")
                    .setSmallIcon(android.R.drawable.ic_dialog_alert)
                    .setContentTitle("🚨 " + tipo)
                    .setContentText(info)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setAutoCancel(true);
            NotificationManager nm =
                (NotificationManager) requireContext().getSystemService(Context.NOTIFICATION_SERVICE);
            // Post-increment: the first alert uses 1000 and the next uses 1001.
            nm.notify(notifId++, nb.build());
        } catch (Exception ignored) {}
    }

    // ── Adaptador ──
    class IncAdapter extends RecyclerView.Adapter<IncAdapter.VH> {
        @NonNull @Override
        public VH onCreateViewHolder(@NonNull ViewGroup p, int vt) {
            return new VH(LayoutInflater.from(p.getContext()).inflate(R.layout.item_incidencia, p, false));
        }
        @Override public void onBindViewHolder(@NonNull VH h, int pos) {
            JSONObject it = items.get(pos);
            h.tvTipo.setText(it.optString("tipo",""));
            String rep = it.optString("repartidor_nombre","");
            // Only non-empty names get the prefix, so a row without a courier shows a blank line
            // instead of a lone icon.
            h.tvRepartidor.setText(rep.isEmpty()?"":"🛵 "+rep);
            String desc = it.optString("descripcion","");
            h.tvDesc.setText(desc);
            // Visibility is set both ways because recycled rows may still hold GONE or VISIBLE
            // from an earlier item.
            h.tvDesc.setVisibility(desc.isEmpty()?View.GONE:View.VISIBLE);
            String hora = it.optString("creado_en","");
            // Takes characters 0–9 as the date and 11–15 as HH:mm, turning "YYYY-MM-DDTHH:MM:SS"
            // into "YYYY-MM-DD HH:MM". Values shorter than 16 characters clear tvHora, which a
            // recycled row may still hold.
            h.tvHora.setText(hora.length()>=16 ? hora.substring(0,10)+" "+hora.substring(11,16) : "");
            // optInt returns 0 when the field is missing, which shows "Pedido #0".
            h.tvPedido.setText("Pedido #"+it.optInt("pedido_id"));
        }
        @Override public int getItemCount() { return items.size(); }
        class VH extends RecyclerView.ViewHolder {
            TextView tvTipo,tvHora,tvRepartidor,tvDesc,tvPedido;
            VH(View v) {
                super(v);
                tvTipo=v.findViewById(R.id.tvIncTipo); tvHora=v.findViewById(R.id.tvIncHora);
                tvRepartidor=v.findViewById(R.id.tvIncRepartidor); tvDesc=v.findViewById(R.id.tvIncDescripcion);
                tvPedido=v.findViewById(R.id.tvIncPedido);
            }
        }
    }
}
