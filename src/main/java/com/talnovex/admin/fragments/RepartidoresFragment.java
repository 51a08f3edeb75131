/*
 * Lists the delivery riders with a live text filter and lets the admin create, edit, change the
 * password of, and activate or deactivate each one. loadData stores the server array in allItems
 * and rebuilds filtered from it using the text in the search box; RepAdapter only reads filtered.
 * Create and edit share a form built by buildForm, whose EditText tags name the JSON keys that
 * extractForm collects. Each write goes through ApiClient, and every one except the password
 * change reloads the list on success. Socket updates trigger the same reload while the fragment is
 * resumed.
 */
package com.talnovex.admin.fragments;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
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

import io.socket.emitter.Emitter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RepartidoresFragment extends Fragment {

    private String  token;
    private boolean isSuperAdmin;
    private RecyclerView rv;
    private SwipeRefreshLayout swipe;
    private EditText etBuscar;
    private RepAdapter adapter;
    /**
     * Last full list from the server, replaced as a whole by loadData and never shown directly.
     */
    private List<JSONObject> allItems  = new ArrayList<>();
    /**
     * Subset of allItems matching the search text. The adapter's count and rows come from here, so
     * it must be rebuilt whenever allItems changes.
     */
    private List<JSONObject> filtered  = new ArrayList<>();

    /**
     * Stored in a field so onPause removes the same listener instance that onResume added.
     */
    private final Emitter.Listener onUpdate = args -> loadData();

    @Nullable @Override
    public View onCreateView(LayoutInflater i, ViewGroup c, Bundle s) {
        return i.inflate(R.layout.fragment_repartidores, c, false);
    }

    @Override
    public void onViewCreated(@NonNull View v, @Nullable Bundle s) {
        SessionManager sm = new SessionManager(requireContext());
        token = sm.getToken();
        isSuperAdmin = sm.isSuperAdmin();

        rv  = v.findViewById(R.id.rvRepartidores);
        swipe = v.findViewById(R.id.swipeRep);
        rv.setLayoutManager(new LinearLayoutManager(requireContext()));
        adapter = new RepAdapter();
        rv.setAdapter(adapter);
        swipe.setColorSchemeColors(0xFFFF6B35);
        swipe.setOnRefreshListener(this::loadData);

        v.findViewById(R.id.btnAddRep).setOnClickListener(x -> showAddDialog());

        etBuscar = v.findViewById(R.id.etBuscarRep);
        // Filters on each keystroke; the other two callbacks are required by TextWatcher and do
        // nothing.
        etBuscar.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s,int a,int b,int c){}
            public void onTextChanged(CharSequence s,int a,int b,int c){ filter(s.toString()); }
            public void afterTextChanged(Editable s){}
        });

        loadData();
    }

    /**
     * Listening only between onResume and onPause, plus reloading on resume, keeps the list
     * current while no updates arrive during a pause. Together with onViewCreated, the first
     * display loads twice.
     */
    @Override public void onResume() { super.onResume(); SocketManager.get().on("repartidores:actualizar", onUpdate); loadData(); }
    @Override public void onPause()  { super.onPause();  SocketManager.get().off("repartidores:actualizar", onUpdate); }

    /**
     * Rebuilds filtered in place from allItems with a case-insensitive substring match on nombre
     * or telefono; an empty query keeps every rider. For example, q "an" keeps a rider named
     * "Ana", and q "600" keeps one whose telefono contains 600.
     */
    private void filter(String q) {
        filtered.clear();
        for (JSONObject o : allItems) {
            String n = o.optString("nombre","").toLowerCase();
            String t = o.optString("telefono","").toLowerCase();
            if (q.isEmpty() || n.contains(q.toLowerCase()) || t.contains(q.toLowerCase())) filtered.add(o);
        }
        adapter.notifyDataSetChanged();
    }

    private void loadData() {
        ApiClient.get("/api/repartidores", token, new ApiClient.Cb() {
            @Override public void ok(String body) {
                try {
                    JSONArray arr = new JSONArray(body);
                    List<JSONObject> tmp = new ArrayList<>();
                    for (int i=0;i<arr.length();i++) tmp.add(arr.getJSONObject(i));
                    ui(() -> {
                        // Reloading re-filters with the query still in the search box, so the
                        // list keeps matching it after a refresh.
                        allItems = tmp; filter(etBuscar.getText().toString()); swipe.setRefreshing(false);
                    });
                } catch (Exception e) { ui(() -> swipe.setRefreshing(false)); }
            }
            @Override public void err(String e) {
                // A failed refresh only shows a toast when nothing has been loaded yet; a list
                // already on screen stays as it was with no message.
                ui(() -> { swipe.setRefreshing(false);
                    if (allItems.isEmpty()) showError(e); });
            }
        });
    }

    /** Runs r on the UI thread only while attached, so a reply that comes after leaving is dropped. */
    private void ui(Runnable r) {
        android.app.Activity a = getActivity();
        if (a != null) a.runOnUiThread(() -> { if (isAdded()) r.run(); });
    }

    private void showAddDialog() {
        // Passing null builds the add variant of the form, which includes the password field.
        LinearLayout form = buildForm(null);
        new AlertDialog.Builder(requireContext())
            .setTitle("Nuevo repartidor")
            .setView(form)
            .setPositiveButton("Crear", (d, w) -> {
                try {
                    // forAdd true makes extractForm reject a form missing password, nombre or
                    // email. The exception message becomes the toast and no request is sent.
                    JSONObject body = extractForm(form, true);
                    ApiClient.post("/api/repartidores", token, body.toString(), new ApiClient.Cb() {
                        @Override public void ok(String b) { loadData(); toast("Repartidor creado"); }
                        @Override public void err(String e) { toast("Error: "+e); }
                    });
                } catch (Exception e) { toast(e.getMessage()); }
            })
            .setNegativeButton("Cancelar", null)
            .show();
    }

    private void showEditDialog(JSONObject rep) {
        // The form is prefilled from rep and has no password field; passwords change through
        // showPassDialog.
        LinearLayout form = buildForm(rep);
        new AlertDialog.Builder(requireContext())
            .setTitle("Editar " + rep.optString("nombre"))
            .setView(form)
            .setPositiveButton("Guardar", (d, w) -> {
                try {
                    // Blank fields are left out of the body, so the PATCH only carries fields that
                    // have text.
                    JSONObject body = extractForm(form, false);
                    ApiClient.patch("/api/repartidores/"+rep.optInt("id"), token, body.toString(),
                        new ApiClient.Cb() {
                            @Override public void ok(String b) { loadData(); toast("Guardado"); }
                            @Override public void err(String e) { toast("Error: "+e); }
                        });
                } catch (Exception e) { toast(e.getMessage()); }
            })
            .setNegativeButton("Cancelar", null)
            .show();
    }

    private void showPassDialog(int id, String nombre) {
        EditText et = new EditText(requireContext());
        et.setHint("Nueva contraseña (mín. 6 caracteres)");
        et.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
        et.setPadding(48, 32, 48, 32);
        new AlertDialog.Builder(requireContext())
            .setTitle("Cambiar contraseña — " + nombre)
            .setView(et)
            .setPositiveButton("Cambiar", (d, w) -> {
                String pass = et.getText().toString();
                // Shorter passwords are rejected here with a toast and no request: "abc12" (5
                // characters) stops, while "abc123" is sent.
                if (pass.length() < 6) { toast("Mínimo 6 caracteres"); return; }
                try {
                    JSONObject body = new JSONObject(); body.put("password", pass);
                    ApiClient.patch("/api/repartidores/"+id+"/password", token, body.toString(),
                        new ApiClient.Cb() {
                            // No reload follows, since the rows show nothing a password change
                            // affects.
                            @Override public void ok(String b) { toast("Contraseña cambiada"); }
                            @Override public void err(String e) { toast("Error: "+e); }
                        });
                } catch (Exception e) {}
            })
            .setNegativeButton("Cancelar", null)
            .show();
    }

    private void toggleActivo(JSONObject rep) {
        // A rider without an activo key counts as active, matching the adapter's default, so the
        // dialog offers deactivation.
        boolean activo = rep.optBoolean("activo", true);
        String msg = activo ? "¿Desactivar a " + rep.optString("nombre") + "?" : "¿Activar a " + rep.optString("nombre") + "?";
        new AlertDialog.Builder(requireContext())
            .setTitle(activo ? "Desactivar repartidor" : "Activar repartidor")
            .setMessage(msg)
            .setPositiveButton("Confirmar", (d, w) -> {
                try {
                    // Sends the opposite of the current flag and reloads on success, so the row
                    // shows the new state.
                    JSONObject body = new JSONObject(); body.put("activo", !activo);
                    ApiClient.patch("/api/repartidores/"+rep.optInt("id")+"/activo", token, body.toString(),
                        new ApiClient.Cb() {
                            @Override public void ok(String b) { loadData(); }
                            @Override public void err(String e) { toast("Error: "+e); }
                        });
                } catch (Exception e) {}
            })
            .setNegativeButton("Cancelar", null)
            .show();
    }

    /**
     * Builds one EditText per entry in fields, in that order, and stores the JSON key in each
     * view's tag for extractForm to read back. A null rep gives the create variant, with an extra
     * password field at the end; a non-null rep gives the edit variant.
     */
    private LinearLayout buildForm(@Nullable JSONObject rep) {
        LinearLayout form = new LinearLayout(requireContext());
        form.setOrientation(LinearLayout.VERTICAL);
        form.setPadding(48, 16, 48, 16);

        // Each entry is a JSON key followed by the hint shown in its field. A trailing * in the
        // hint marks the fields extractForm requires on create.
        String[][] fields = {
            {"nombre","Nombre *"},{"email","Email *"},{"telefono","Teléfono"},
            {"vehiculo_tipo","Vehículo (moto/bici/coche)"},{"vehiculo_matricula","Matrícula"},
            {"dni","DNI"},{"iban","IBAN"},{"notas_internas","Notas internas"}
        };
        for (String[] f : fields) {
            EditText et = new EditText(requireContext());
            et.setHint(f[1]);
            et.setTag(f[0]);
            et.setPadding(0, 8, 0, 8);
            // When editing, each field is prefilled from the rider, and a missing or null key
            // leaves it blank.
            if (rep != null && !rep.isNull(f[0])) et.setText(rep.optString(f[0], ""));
            form.addView(et);
        }
        if (rep == null) {
            EditText pass = new EditText(requireContext());
            pass.setHint("Contraseña *");
            pass.setTag("password");
            pass.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
            pass.setPadding(0, 8, 0, 8);
            form.addView(pass);
        }
        return form;
    }

    /**
     * Walks the form's children and puts each trimmed, non-empty EditText value under the key from
     * its tag, so a field with only spaces counts as empty. On create, a missing password is
     * checked first, then nombre, then email, and the first missing one is thrown as the message.
     */
    private JSONObject extractForm(LinearLayout form, boolean forAdd) throws Exception {
        JSONObject body = new JSONObject();
        for (int i=0;i<form.getChildCount();i++) {
            View c = form.getChildAt(i);
            if (c instanceof EditText) {
                EditText et = (EditText)c;
                String tag  = (String)et.getTag();
                String val  = et.getText().toString().trim();
                if (!val.isEmpty()) body.put(tag, val);
            }
        }
        if (forAdd && !body.has("password")) throw new Exception("Contraseña requerida");
        if (forAdd && !body.has("nombre"))   throw new Exception("Nombre requerido");
        if (forAdd && !body.has("email"))    throw new Exception("Email requerido");
        return body;
    }

    /**
     * Expects to run on the UI thread while attached; loadData only calls it from inside ui().
     */
    private void showError(String err) {
        Toast.makeText(requireContext(), "Error al cargar: " + err, Toast.LENGTH_LONG).show();
    }
    /**
     * Routes through ui(), so network callbacks can call it without switching threads themselves,
     * and a toast for a detached fragment is dropped.
     */
    private void toast(String m) { ui(() -> Toast.makeText(requireContext(), m, Toast.LENGTH_SHORT).show()); }

    // ── Adapter ──────────────────────────────────────────────────────────────
    class RepAdapter extends RecyclerView.Adapter<RepAdapter.VH> {
        @NonNull @Override
        public VH onCreateViewHolder(@NonNull ViewGroup parent, int vt) {
            return new VH(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_repartidor, parent, false));
        }
        /**
         * The row listeners capture r, the JSONObject from filtered, so dialogs opened from a row
         * use the data of the last load, not a fresh fetch.
         */
        @Override
        public void onBindViewHolder(@NonNull VH h, int i) {
            JSONObject r = filtered.get(i);
            h.tvNombre.setText(r.optString("nombre"));
            h.tvTelefono.setText(r.optString("telefono",""));
            String estado = r.optString("estado","offline");
            boolean activo = r.optBoolean("activo",true);
            // An inactive rider shows desactivado instead of the live estado, and that same word
            // selects its color pair, so deactivation hides whatever estado the server reports.
            h.tvEstado.setText(activo ? estado : "desactivado");
            int[] cols = estadoColor(activo ? estado : "desactivado");
            h.tvEstado.setBackgroundColor(cols[0]);
            h.tvEstado.setTextColor(cols[1]);
            h.btnToggle.setText(activo ? "● Activo" : "○ Inactivo");
            h.btnToggle.setTextColor(activo ? 0xFF22C55E : 0xFF94A3B8);

            h.btnEditar.setOnClickListener(v -> showEditDialog(r));
            h.btnPass.setOnClickListener(v  -> showPassDialog(r.optInt("id"), r.optString("nombre")));
            h.btnToggle.setOnClickListener(v-> toggleActivo(r));
        }
        @Override public int getItemCount() { return filtered.size(); }
        /**
         * Returns the background and text color for a state. offline, the default estado from
         * onBindViewHolder, falls to the last pair, as does any other unknown value.
         */
        int[] estadoColor(String s) {
            switch(s) {
                case "online":       return new int[]{0x3322C55E, 0xFF22C55E};
                case "ocupado":      return new int[]{0x33F59E0B, 0xFFF59E0B};
                case "desactivado":  return new int[]{0x33EF4444, 0xFFEF4444};
                default:             return new int[]{0x33ffffff, 0xFF94A3B8};
            }
        }
        /**
         * Looks up the row's views once per holder, so each bind only sets values.
         */
        class VH extends RecyclerView.ViewHolder {
            TextView tvNombre, tvTelefono, tvEstado;
            Button btnEditar, btnPass, btnToggle;
            VH(View v) { super(v);
                tvNombre=v.findViewById(R.id.tvNombre); tvTelefono=v.findViewById(R.id.tvTelefono);
                tvEstado=v.findViewById(R.id.tvEstado); btnEditar=v.findViewById(R.id.btnEditar);
                btnPass=v.findViewById(R.id.btnPass); btnToggle=v.findViewById(R.id.btnToggle);
            }
        }
    }
}
