/*
 * Shows the restaurants fetched from the API, filters them by name as the user types, and offers
 * dialogs to create, edit, change a password or switch active state. loadData fetches the list
 * into allItems, then filter rebuilds filtered, which the adapter reads for its rows. A successful
 * create, edit or toggle calls loadData again, while a password change does not. Network replies
 * reach views only through ui, which posts to the UI thread while the fragment is attached. The
 * create and edit dialogs share buildForm and extractForm, which use each EditText's tag as its
 * JSON key.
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

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RestaurantesFragment extends Fragment {

    private RecyclerView rv;
    private SwipeRefreshLayout swipe;
    private EditText etBuscar;
    private RestAdapter adapter;
    /**
     * Last list received from the server; loadData replaces it as a whole instead of changing it
     * in place.
     */
    private List<JSONObject> allItems = new ArrayList<>();
    /**
     * Rows shown by the adapter, which reads this list directly, so it changes only on the UI
     * thread and is followed by a notify.
     */
    private List<JSONObject> filtered = new ArrayList<>();
    /**
     * Read once when the view is created and sent with every request of this fragment.
     */
    private String token;

    @Nullable @Override
    public View onCreateView(@NonNull LayoutInflater i, @Nullable ViewGroup c, @Nullable Bundle s) {
        return i.inflate(R.layout.fragment_restaurantes, c, false);
    }

    @Override public void onViewCreated(@NonNull View v, @Nullable Bundle s) {
        token = new SessionManager(requireContext()).getToken();
        rv    = v.findViewById(R.id.rvRestaurantes);
        swipe = v.findViewById(R.id.swipeRest);

        rv.setLayoutManager(new LinearLayoutManager(requireContext()));
        rv.setAdapter(adapter = new RestAdapter());
        swipe.setColorSchemeColors(0xFFFF6B35);
        // Pull-to-refresh reloads; each outcome of loadData (parsed, unparsable, error) turns the
        // spinner off again.
        swipe.setOnRefreshListener(this::loadData);

        v.findViewById(R.id.btnAddRest).setOnClickListener(vv -> showAddDialog());

        // Búsqueda en tiempo real
        etBuscar = v.findViewById(R.id.etBuscarRest);
        etBuscar.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c2) {}
            public void onTextChanged(CharSequence s, int a, int b, int c2) {
                // Runs on every keystroke over the full allItems, not over the previous result.
                filter(s.toString());
            }
            public void afterTextChanged(Editable s) {}
        });

        // On first display onResume follows this call, so the list is requested twice.
        loadData();
    }

    @Override public void onResume() { super.onResume(); loadData(); }

    /**
     * Case-insensitive substring match on nombre; for example "piz" keeps "La Pizzería", since
     * both sides are lowercased. An empty query keeps every item, and an item without nombre
     * matches only the empty query.
     */
    private void filter(String q) {
        filtered.clear();
        for (JSONObject o : allItems) {
            String nombre = o.optString("nombre", "").toLowerCase();
            if (q.isEmpty() || nombre.contains(q.toLowerCase())) filtered.add(o);
        }
        adapter.notifyDataSetChanged();
    }

    private void loadData() {
        ApiClient.get("/api/restaurantes", token, new ApiClient.Cb() {
            public void ok(String b) {
                try {
                    JSONArray arr = new JSONArray(b);
                    List<JSONObject> list = new ArrayList<>();
                    // getJSONObject throws if an element is not an object, as does the constructor
                    // above if the body is not an array; the catch then leaves the old list in
                    // place and only stops the spinner.
                    for (int i = 0; i < arr.length(); i++) list.add(arr.getJSONObject(i));
                    // allItems is swapped on the UI thread, so filter and the adapter never see a
                    // list that is half replaced.
                    ui(() -> {
                        allItems = list;
                        // The list is filtered again with the text in the search field, so it
                        // keeps matching the query shown.
                        filter(etBuscar.getText().toString());
                        swipe.setRefreshing(false);
                    });
                } catch (Exception e) { ui(() -> swipe.setRefreshing(false)); }
            }
            public void err(String m) {
                ui(() -> {
                    swipe.setRefreshing(false);
                    Toast.makeText(requireContext(), "Error: " + m, Toast.LENGTH_LONG).show();
                });
            }
        });
    }

    /** Runs r on the UI thread only while attached, so a reply that comes after leaving is dropped. */
    private void ui(Runnable r) {
        android.app.Activity a = getActivity();
        if (a != null) a.runOnUiThread(() -> { if (isAdded()) r.run(); });
    }

    private void showAddDialog() {
        LinearLayout form = buildForm(null);
        new AlertDialog.Builder(requireContext())
                .setTitle("Nuevo restaurante")
                .setView(form)
                .setPositiveButton("Crear", (d, w) -> {
                    try {
                        // With isNew true, a missing nombre, email or password throws, and its
                        // message is shown as a toast; the dialog still closes, because the
                        // positive button dismisses it.
                        JSONObject body = extractForm(form, true);
                        ApiClient.post("/api/restaurantes", token, body.toString(), new ApiClient.Cb() {
                            // The whole list is fetched again so the new restaurant appears; the
                            // toast goes through ui, since this callback may run off the UI
                            // thread.
                            public void ok(String b) { loadData(); toast("Restaurante creado"); }
                            public void err(String m) { toast("Error: " + m); }
                        });
                    } catch (Exception e) { toast(e.getMessage()); }
                })
                .setNegativeButton("Cancelar", null).show();
    }

    private void showEditDialog(JSONObject r) {
        LinearLayout form = buildForm(r);
        new AlertDialog.Builder(requireContext())
                .setTitle("Editar " + r.optString("nombre"))
                .setView(form)
                .setPositiveButton("Guardar", (d, w) -> {
                    try {
                        // With isNew false no field is required, and a field the user empties is
                        // left out of the body rather than sent as an empty string.
                        JSONObject body = extractForm(form, false);
                        // optInt gives 0 when the row has no id.
                        ApiClient.patch("/api/restaurantes/" + r.optInt("id"), token,
                                body.toString(), new ApiClient.Cb() {
                            public void ok(String b) { loadData(); toast("Guardado"); }
                            public void err(String m) { toast("Error: " + m); }
                        });
                    } catch (Exception e) { toast(e.getMessage()); }
                })
                .setNegativeButton("Cancelar", null).show();
    }

    private void showPassDialog(int id, String nombre) {
        EditText input = new EditText(requireContext());
        input.setHint("Nueva contraseña");
        input.setPadding(48, 32, 48, 32);
        input.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
        new AlertDialog.Builder(requireContext())
                .setTitle("Contraseña — " + nombre)
                .setView(input)
                .setPositiveButton("Cambiar", (d,w) -> {
                    String pass = input.getText().toString();
                    // The length is checked on the untrimmed text, so six spaces pass; a shorter
                    // entry makes no request, but the dialog closes anyway.
                    if (pass.length() < 6) { toast("Mínimo 6 caracteres"); return; }
                    try {
                        JSONObject body = new JSONObject(); body.put("password", pass);
                        ApiClient.patch("/api/restaurantes/" + id + "/password", token,
                                body.toString(), new ApiClient.Cb() {
                            public void ok(String b) { toast("Contraseña cambiada"); }
                            public void err(String m) { toast("Error: " + m); }
                        });
                    } catch (Exception ignored) {}
                })
                .setNegativeButton("Cancelar", null).show();
    }

    private void toggleActivo(JSONObject r) {
        // A row without activo counts as active, as in onBindViewHolder, so the first toggle sends
        // false.
        boolean activo = r.optBoolean("activo", true);
        try {
            // The row's label changes only after loadData brings back the server's new state.
            JSONObject body = new JSONObject(); body.put("activo", !activo);
            ApiClient.patch("/api/restaurantes/" + r.optInt("id") + "/activo", token,
                    body.toString(), new ApiClient.Cb() {
                public void ok(String b) { loadData(); }
                public void err(String m) { toast("Error: " + m); }
            });
        } catch (Exception ignored) {}
    }

    /**
     * With r null the form is for creating, gets an extra password field and starts empty;
     * otherwise it is filled from r. Each tag is the API key that extractForm later reads.
     */
    private LinearLayout buildForm(@Nullable JSONObject r) {
        LinearLayout form = new LinearLayout(requireContext());
        form.setOrientation(LinearLayout.VERTICAL);
        form.setPadding(48, 16, 48, 16);

        // Pares {clave del API, texto de ayuda}
        String[][] fields = {
                {"nombre",       "Nombre *"},
                {"email",        "Email *"},
                {"telefono",     "Teléfono"},
                {"direccion",    "Dirección"},
                {"ciudad",       "Ciudad"},
                {"descripcion",  "Descripción"}
        };

        for (String[] f : fields) {
            EditText et = new EditText(requireContext());
            et.setHint(f[1]);
            et.setTag(f[0]);
            et.setPadding(0, 8, 0, 8);
            // Keys missing from r, or null in it, are shown as empty fields.
            if (r != null && !r.isNull(f[0])) et.setText(r.optString(f[0], ""));
            form.addView(et);
        }

        // Contraseña solo al crear
        if (r == null) {
            EditText pass = new EditText(requireContext());
            pass.setHint("Contraseña *");
            pass.setTag("password");
            pass.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                    | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
            pass.setPadding(0, 8, 0, 8);
            form.addView(pass);
        }
        return form;
    }

    /**
     * Walks the form's children in order and puts each trimmed, non-empty value under its tag. For
     * example "  Casa Luz " is sent as "Casa Luz", and a blank email is omitted, so creating fails
     * with "Email requerido". nombre is checked before email and email before password, so only
     * the first missing one is reported.
     */
    private JSONObject extractForm(LinearLayout form, boolean isNew) throws Exception {
        JSONObject body = new JSONObject();
        for (int i = 0; i < form.getChildCount(); i++) {
            View child = form.getChildAt(i);
            if (child instanceof EditText) {
                EditText et = (EditText) child;
                // Every EditText that buildForm adds carries a String tag, which this cast relies
                // on.
                String tag = (String) et.getTag();
                String val = et.getText().toString().trim();
                if (!val.isEmpty()) body.put(tag, val);
            }
        }
        if (isNew) {
            if (!body.has("nombre")) throw new Exception("Nombre requerido");
            if (!body.has("email"))  throw new Exception("Email requerido");
            if (!body.has("password")) throw new Exception("Contraseña requerida");
        }
        return body;
    }

    /**
     * Callable from network callbacks, since the toast is posted through ui; it is dropped if the
     * fragment has been detached.
     */
    private void toast(String m) {
        ui(() ->
                Toast.makeText(requireContext(), m, Toast.LENGTH_SHORT).show());
    }

    /**
     * Binds rows from filtered; the notifyDataSetChanged in filter redraws every row after each
     * keystroke or reload.
     */
    class RestAdapter extends RecyclerView.Adapter<RestAdapter.VH> {
        class VH extends RecyclerView.ViewHolder {
            TextView tvNombre, tvDireccion, tvActivo;
            Button btnEditar, btnPass, btnToggle;
            VH(View v) {
                super(v);
                tvNombre   = v.findViewById(R.id.tvNombre);
                tvDireccion = v.findViewById(R.id.tvDireccion);
                tvActivo   = v.findViewById(R.id.tvActivo);
                btnEditar  = v.findViewById(R.id.btnEditar);
                btnPass    = v.findViewById(R.id.btnPass);
                btnToggle  = v.findViewById(R.id.btnToggle);
            }
        }
        @NonNull @Override
        public VH onCreateViewHolder(@NonNull ViewGroup p, int t) {
            return new VH(LayoutInflater.from(p.getContext()).inflate(R.layout.item_restaurante, p, false));
        }
        @Override
        public void onBindViewHolder(@NonNull VH h, int pos) {
            // The listeners below capture this JSONObject, so each button acts on the item bound
            // at this position at bind time.
            JSONObject r = filtered.get(pos);
            h.tvNombre.setText(r.optString("nombre"));
            h.tvDireccion.setText(r.optString("direccion", ""));
            // Uses the same default of true as toggleActivo, so the label shown and the value sent
            // agree.
            boolean activo = r.optBoolean("activo", true);
            h.tvActivo.setText(activo ? "Activo" : "Inactivo");
            h.tvActivo.setBackgroundColor(activo ? 0x3322C55E : 0x33EF4444);
            h.tvActivo.setTextColor(activo ? 0xFF22C55E : 0xFFEF4444);
            h.btnToggle.setText(activo ? "● Activo" : "○ Inactivo");
            h.btnToggle.setTextColor(activo ? 0xFF22C55E : 0xFF94A3B8);
            h.btnEditar.setOnClickListener(v -> showEditDialog(r));
            // The id and name are taken from the row now and passed on, so the password dialog
            // needs no access to the list.
            h.btnPass.setOnClickListener(v -> showPassDialog(r.optInt("id"), r.optString("nombre")));
            h.btnToggle.setOnClickListener(v -> toggleActivo(r));
        }
        @Override public int getItemCount() { return filtered.size(); }
    }
}
