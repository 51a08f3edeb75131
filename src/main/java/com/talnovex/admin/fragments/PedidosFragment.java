/*
 * Shows the admin's order list, switching between two server endpoints with tabs, and lets the
 * admin assign a rider to an order or cancel it. loadData fetches a JSON array, parses it into a
 * new list, and hands that list through ui() to replace items, which PedidoAdapter reads for every
 * row. Socket events registered in onResume and removed in onPause trigger the same reload.
 * Pull-to-refresh, tab taps and a successful assign or cancel request do too. Row buttons call
 * asignarManual and cancelarPedido with the order id captured at bind time.
 */
package com.talnovex.admin.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class PedidosFragment extends Fragment {

    /**
     * Session token read once in onViewCreated and sent with every request.
     */
    private String token;
    private RecyclerView rv;
    private SwipeRefreshLayout swipe;
    private PedidoAdapter adapter;
    /**
     * Picks the endpoint in loadData: true for the active-orders tab, false for the history tab. A
     * tab tap sets it before reloading, so the request matches the highlighted tab.
     */
    private boolean showActivos = true;
    /**
     * Rows shown by the adapter. loadData replaces the whole list on the UI thread instead of
     * changing it in place, then notifies the adapter.
     */
    private List<JSONObject> items = new ArrayList<>();

    /**
     * Kept in a field so onPause passes off() the same listener instance that onResume passed to
     * on(). Any socket event it is bound to just reloads the current tab.
     */
    private final Emitter.Listener onChange = args -> loadData();

    @Nullable @Override public View onCreateView(LayoutInflater i, ViewGroup c, Bundle s){ return i.inflate(R.layout.fragment_pedidos, c, false); }

    @Override public void onViewCreated(@NonNull View v, @Nullable Bundle s) {
        token = new SessionManager(requireContext()).getToken();
        rv = v.findViewById(R.id.rvPedidos);
        swipe = v.findViewById(R.id.swipePedidos);
        rv.setLayoutManager(new LinearLayoutManager(requireContext()));
        adapter = new PedidoAdapter();
        rv.setAdapter(adapter);
        swipe.setColorSchemeColors(0xFFFF6B35);
        swipe.setOnRefreshListener(this::loadData);

        Button tabActivos = v.findViewById(R.id.tabActivos);
        Button tabHoy = v.findViewById(R.id.tabHoy);
        TextView tvFecha = v.findViewById(R.id.tvPedFecha);
        // Shows the date at the moment the view was created, formatted with the device locale; it
        // is not refreshed afterwards.
        tvFecha.setText(new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(new Date()));

        // Each tab sets showActivos, recolors both buttons and reloads; setTab takes the tapped
        // button first.
        tabActivos.setOnClickListener(x -> { showActivos = true; setTab(tabActivos, tabHoy); loadData(); });
        tabHoy.setOnClickListener(x -> { showActivos = false; setTab(tabHoy, tabActivos); loadData(); });

        // The first display loads here and again in onResume, which runs after onViewCreated.
        loadData();
    }

    /**
     * Only recolors text: the selected tab gets the accent color and the other a muted one.
     */
    private void setTab(Button active, Button inactive) {
        active.setTextColor(0xFFFF6B35);
        inactive.setTextColor(0xFF94A3B8);
    }

    @Override public void onResume() {
        super.onResume();
        Socket sock = SocketManager.get();
        // Both events reload the list. Because they are registered here and removed in onPause,
        // updates only arrive while the fragment is resumed, and the reload below catches changes
        // made while it was paused.
        sock.on("pedido:actualizado", onChange);
        sock.on("alerta:sin_repartidor", onChange);
        loadData();
    }
    @Override public void onPause() {
        super.onPause();
        SocketManager.get().off("pedido:actualizado", onChange);
        SocketManager.get().off("alerta:sin_repartidor", onChange);
    }

    private void loadData() {
        // The active tab asks for the admin's current orders, the other tab for the history.
        String url = showActivos ? "/api/pedidos/mis-pedidos" : "/api/pedidos/historial";
        ApiClient.get(url, token, new ApiClient.Cb() {
            public void ok(String b) {
                try {
                    JSONArray arr = new JSONArray(b);
                    List<JSONObject> tmp = new ArrayList<>();
                    // The array is parsed into a fresh list before switching threads, so a parse
                    // error leaves the shown list unchanged and only stops the spinner.
                    for (int i=0;i<arr.length();i++) tmp.add(arr.getJSONObject(i));
                    ui(() -> { items=tmp; adapter.notifyDataSetChanged(); swipe.setRefreshing(false); });
                } catch (Exception e) { ui(() -> swipe.setRefreshing(false)); }
            }
            // A failed request keeps the old rows and only ends the refresh indicator.
            public void err(String e) { ui(() -> swipe.setRefreshing(false)); }
        });
    }

    /** Runs r on the UI thread only while attached, so a reply that comes after leaving is dropped. */
    private void ui(Runnable r) {
        android.app.Activity a = getActivity();
        if (a != null) a.runOnUiThread(() -> { if (isAdded()) r.run(); });
    }

    /**
     * Fetches all riders, keeps only those whose estado is online, and offers them in a picker.
     * Choosing one sends a PATCH that assigns the rider to pedidoId.
     */
    private void asignarManual(int pedidoId) {
        ApiClient.get("/api/repartidores", token, new ApiClient.Cb() {
            public void ok(String b) {
                try {
                    JSONArray arr = new JSONArray(b);
                    // nombres and ids are filled together, so index w in the dialog maps to the
                    // same rider in ids. With riders [A offline, B online, C online], nombres is
                    // [B (online), C (online)], ids holds B's and C's ids, and tapping the second
                    // entry assigns C.
                    List<String> nombres = new ArrayList<>();
                    List<Integer> ids = new ArrayList<>();
                    for (int i=0;i<arr.length();i++) {
                        JSONObject r = arr.getJSONObject(i);
                        String estado = r.optString("estado");
                        if (!"online".equals(estado)) continue;
                        nombres.add(r.optString("nombre") + " (" + estado + ")");
                        ids.add(r.optInt("id"));
                    }
                    ui(() -> {
                        // With no online rider the admin gets a toast and no dialog opens.
                        if (nombres.isEmpty()) {
                            Toast.makeText(requireContext(), "No hay repartidores online", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        new AlertDialog.Builder(requireContext())
                            .setTitle("Asignar repartidor")
                            .setItems(nombres.toArray(new String[0]), (d,w) -> {
                                int repId = ids.get(w);
                                try {
                                    JSONObject body = new JSONObject();
                                    // The body carries only repartidor_id; on success the list
                                    // reloads to show the new rider and state.
                                    body.put("repartidor_id", repId);
                                    ApiClient.patch("/api/pedidos/" + pedidoId + "/asignar", token, body.toString(), new ApiClient.Cb() {
                                        public void ok(String b2) { loadData(); }
                                        public void err(String e)  { ui(() -> Toast.makeText(requireContext(), "Error: "+e, Toast.LENGTH_SHORT).show()); }
                                    });
                                } catch (Exception e) {}
                            })
                            .setNegativeButton("Cancelar", null).show();
                    });
                } catch (Exception e) {}
            }
            public void err(String e) { ui(() -> Toast.makeText(requireContext(), "Error: "+e, Toast.LENGTH_SHORT).show()); }
        });
    }

    private void cancelarPedido(int pedidoId) {
        // Asks for confirmation first. Only the positive button sends the PATCH, with an empty
        // JSON object as body, and a success reloads the list.
        new AlertDialog.Builder(requireContext())
            .setTitle("Cancelar pedido #" + pedidoId)
            .setMessage("¿Seguro que quieres cancelar este pedido?")
            .setPositiveButton("Cancelar pedido", (d,w) -> {
                ApiClient.patch("/api/pedidos/" + pedidoId + "/cancelar", token, "{}", new ApiClient.Cb() {
                    public void ok(String b) { loadData(); }
                    public void err(String e) { ui(() -> Toast.makeText(requireContext(), "Error: "+e, Toast.LENGTH_SHORT).show()); }
                });
            })
            .setNegativeButton("No", null).show();
    }

    /**
     * Binds rows of items to item_pedido views. Each view's text, color and visibility are set on
     * every bind because rows are recycled.
     */
    class PedidoAdapter extends RecyclerView.Adapter<PedidoAdapter.VH> {
        @NonNull @Override public VH onCreateViewHolder(@NonNull ViewGroup parent, int vt) {
            return new VH(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_pedido, parent, false));
        }
        @Override public void onBindViewHolder(@NonNull VH h, int i) {
            try {
                JSONObject p = items.get(i);
                int id = p.optInt("id");
                String estado = p.optString("estado", "?");
                h.tvId.setText("#" + id);
                h.tvEstado.setText(estado);
                h.tvRest.setText(p.optString("restaurante_nombre", "Restaurante"));
                String rep = p.optString("repartidor_nombre", "");
                // A missing or empty repartidor_nombre shows a warning label and a highlight
                // color; the same empty check drives the assign button below.
                h.tvRep.setText(rep.isEmpty() ? "⚠️ Sin repartidor" : "🛵 " + rep);
                h.tvRep.setTextColor(rep.isEmpty() ? 0xFFF59E0B : 0xFF94A3B8);
                String nota = p.optString("nota","");
                h.tvNota.setText(nota.isEmpty() ? "" : "📝 " + nota);
                // Visibility is set both ways, so a recycled row that showed a note hides it when
                // the new order has none.
                h.tvNota.setVisibility(nota.isEmpty() ? View.GONE : View.VISIBLE);
                String creadoEn = p.optString("creado_en","");
                // The length check keeps substring(11,16) in bounds. A value shaped like
                // yyyy-MM-ddTHH:mm:ss yields its HH:mm part, and a shorter value clears the text
                // that a recycled row still shows.
                h.tvHora.setText(creadoEn.length() >= 16 ? creadoEn.substring(11,16) : "");

                // Index 0 is the badge background and index 1 its text color.
                int[] cols = estadoColor(estado);
                h.tvEstado.setBackgroundColor(cols[0]);
                h.tvEstado.setTextColor(cols[1]);

                // entregado and fallido are final, so both buttons hide. Otherwise cancel shows,
                // and assign shows only when no rider is set: a pendiente order with no rider
                // shows both, an asignado one with a rider shows only cancel.
                boolean terminal = estado.equals("entregado") || estado.equals("fallido");
                h.btnAsignar.setVisibility(!terminal && rep.isEmpty() ? View.VISIBLE : View.GONE);
                h.btnCancelar.setVisibility(!terminal ? View.VISIBLE : View.GONE);

                // Listeners are replaced on every bind, so a recycled row acts on the id it now
                // shows, not the one it had before.
                h.btnAsignar.setOnClickListener(v -> asignarManual(id));
                h.btnCancelar.setOnClickListener(v -> cancelarPedido(id));
            } catch (Exception e) {}
        }
        @Override public int getItemCount() { return items.size(); }
        /**
         * Maps an order state to a background and text color pair. Unknown states, including the ?
         * default from onBindViewHolder, get the last pair.
         */
        int[] estadoColor(String s) {
            switch(s) {
                case "entregado": return new int[]{0x3322C55E, 0xFF22C55E};
                case "fallido":   return new int[]{0x33EF4444, 0xFFEF4444};
                case "recogido":  return new int[]{0x338B5CF6, 0xFF8B5CF6};
                case "asignado":  return new int[]{0x333B82F6, 0xFF3B82F6};
                case "pendiente": return new int[]{0x33F59E0B, 0xFFF59E0B};
                default:          return new int[]{0x33ffffff, 0xFFFFFFFF};
            }
        }
        /**
         * Looks up the row's views once when the holder is created, so binding does no
         * findViewById calls.
         */
        class VH extends RecyclerView.ViewHolder {
            TextView tvId,tvEstado,tvHora,tvRest,tvRep,tvNota;
            Button btnAsignar,btnCancelar;
            VH(View v) { super(v);
                tvId=v.findViewById(R.id.tvPedId); tvEstado=v.findViewById(R.id.tvPedEstado);
                tvHora=v.findViewById(R.id.tvPedHora); tvRest=v.findViewById(R.id.tvPedRestaurante);
                tvRep=v.findViewById(R.id.tvPedRepartidor); tvNota=v.findViewById(R.id.tvPedNota);
                btnAsignar=v.findViewById(R.id.btnAsignar); btnCancelar=v.findViewById(R.id.btnCancelar);
            }
        }
    }
}
