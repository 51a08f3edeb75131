/*
 * Lists administrators fetched from /api/admins and lets the user add one through a dialog. The
 * view is built in code: a header with an add button sits above a RecyclerView, whose AdminAdapter
 * reads the items list. loadData parses the JSON array into a new list and swaps it into items on
 * the UI thread, then notifies the adapter. It runs when the view is created, on every resume, and
 * after a successful create. Both requests send the token that onViewCreated reads from
 * SessionManager.
 */
package com.talnovex.admin.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talnovex.admin.SessionManager;
import com.talnovex.admin.api.ApiClient;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdminsFragment extends Fragment {

    private String token;
    private RecyclerView rv;
    private AdminAdapter adapter;
    /**
     * Replaced as a whole, never edited in place, and only on the UI thread, so the adapter never
     * sees a half-filled list.
     */
    private List<JSONObject> items = new ArrayList<>();

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(requireContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(0xFF0F172A);

        // Header bar
        LinearLayout header = new LinearLayout(requireContext());
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(android.view.Gravity.CENTER_VERTICAL);
        header.setBackgroundColor(0xFF1E293B);
        header.setPadding(48, 28, 28, 28);

        TextView title = new TextView(requireContext());
        title.setText("👑  Administradores");
        title.setTextColor(0xFFF1F5F9);
        title.setTextSize(15f);
        title.setTypeface(null, android.graphics.Typeface.BOLD);
        title.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        header.addView(title);

        Button btnAdd = new Button(requireContext());
        btnAdd.setText("+ Añadir");
        btnAdd.setTextColor(0xFFFFFFFF);
        btnAdd.setBackgroundColor(0xFFFF6B35);
        btnAdd.setTextSize(12f);
        btnAdd.setOnClickListener(v -> showAddDialog());
        header.addView(btnAdd);
        root.addView(header);

        rv = new RecyclerView(requireContext());
        rv.setLayoutManager(new LinearLayoutManager(requireContext()));
        adapter = new AdminAdapter();
        rv.setAdapter(adapter);
        rv.setPadding(16, 8, 16, 8);
        root.addView(rv, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Read before the first loadData, because every request here sends it as the bearer token.
        token = new SessionManager(requireContext()).getToken();
        loadData();
    }

    /**
     * On first display this runs right after onViewCreated, so the list loads twice; each reply
     * replaces items, so the second load only refreshes it.
     */
    @Override
    public void onResume() { super.onResume(); loadData(); }

    private void loadData() {
        ApiClient.get("/api/admins", token, new ApiClient.Cb() {
            @Override public void ok(String json) {
                try {
                    // The reply must be a JSON array of objects; any parse error leaves the
                    // current list on screen unchanged.
                    JSONArray arr = new JSONArray(json);
                    List<JSONObject> list = new ArrayList<>();
                    for (int i = 0; i < arr.length(); i++) list.add(arr.getJSONObject(i));
                    // The adapter reads items on the UI thread, so the swap and the notify are
                    // posted there together.
                    requireActivity().runOnUiThread(() -> { items = list; adapter.notifyDataSetChanged(); });
                } catch (Exception ignored) {}
            }
            // A failed load keeps the old list and shows no message.
            @Override public void err(String m) {}
        });
    }

    /**
     * The fields are built fresh for each dialog, so a cancelled entry is not kept.
     */
    private void showAddDialog() {
        EditText etNombre = new EditText(requireContext()); etNombre.setHint("Nombre");
        EditText etEmail  = new EditText(requireContext()); etEmail.setHint("Email");
        EditText etPass   = new EditText(requireContext()); etPass.setHint("Contraseña");
        etPass.setInputType(android.text.InputType.TYPE_CLASS_TEXT |
                            android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
        LinearLayout layout = new LinearLayout(requireContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(48, 16, 48, 16);
        layout.addView(etNombre); layout.addView(etEmail); layout.addView(etPass);

        new AlertDialog.Builder(requireContext())
            .setTitle("Nuevo administrador")
            .setView(layout)
            .setPositiveButton("Crear", (d, w) -> {
                try {
                    JSONObject body = new JSONObject();
                    // Name and email are trimmed, but the password is sent exactly as typed.
                    body.put("nombre",   etNombre.getText().toString().trim());
                    body.put("email",    etEmail.getText().toString().trim());
                    body.put("password", etPass.getText().toString());
                    ApiClient.post("/api/admins", token, body.toString(), new ApiClient.Cb() {
                        // This runs on an OkHttp worker thread. loadData only starts a new request
                        // and toast posts to the UI thread, so neither touches a view from here.
                        @Override public void ok(String json) { loadData(); toast("Admin creado"); }
                        @Override public void err(String m)  { toast("Error: " + m); }
                    });
                } catch (Exception e) { toast(e.getMessage()); }
            })
            .setNegativeButton("Cancelar", null).show();
    }

    /** Runs r on the UI thread only while attached, so a reply that comes after leaving is dropped. */
    private void ui(Runnable r) {
        android.app.Activity a = getActivity();
        // isAdded is checked inside the posted runnable because the fragment can detach between
        // posting and running.
        if (a != null) a.runOnUiThread(() -> { if (isAdded()) r.run(); });
    }

    /**
     * Can be called from worker threads because it goes through ui, so requireContext runs only
     * after the isAdded check has passed.
     */
    private void toast(String m) {
        ui(() ->
            Toast.makeText(requireContext(), m, Toast.LENGTH_SHORT).show());
    }

    class AdminAdapter extends RecyclerView.Adapter<AdminAdapter.VH> {
        @NonNull @Override
        public VH onCreateViewHolder(@NonNull ViewGroup p, int t) {
            LinearLayout item = new LinearLayout(p.getContext());
            item.setOrientation(LinearLayout.VERTICAL);
            item.setPadding(32, 24, 32, 24);
            item.setBackgroundColor(0xFF1E293B);
            item.setLayoutParams(new RecyclerView.LayoutParams(
                RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));

            // VH reads these views back by index, in the order they are added: 0 is the name, 1
            // the email, 2 the role, and the divider comes last.
            TextView tvN = new TextView(p.getContext()); tvN.setTextColor(0xFFF1F5F9); tvN.setTextSize(15f);
            TextView tvE = new TextView(p.getContext()); tvE.setTextColor(0xFF94A3B8); tvE.setTextSize(12f);
            TextView tvR = new TextView(p.getContext()); tvR.setTextColor(0xFFFF6B35); tvR.setTextSize(11f);
            item.addView(tvN); item.addView(tvE); item.addView(tvR);

            View div = new View(p.getContext());
            div.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 1));
            div.setBackgroundColor(0xFF334155);
            item.addView(div);
            return new VH(item);
        }

        @Override public void onBindViewHolder(@NonNull VH h, int position) {
            JSONObject o = items.get(position);
            h.tvNombre.setText(o.optString("nombre"));
            h.tvEmail.setText(o.optString("email", ""));
            // A missing rol shows as "ADMIN"; a missing nombre shows an empty string.
            h.tvRol.setText(o.optString("rol", "admin").toUpperCase());
        }

        @Override public int getItemCount() { return items.size(); }

        class VH extends RecyclerView.ViewHolder {
            TextView tvNombre, tvEmail, tvRol;
            VH(View v) {
                super(v);
                // The text views are found by child index, not by id, so this must match the add
                // order in onCreateViewHolder.
                LinearLayout ll = (LinearLayout) v;
                tvNombre = (TextView) ll.getChildAt(0);
                tvEmail  = (TextView) ll.getChildAt(1);
                tvRol    = (TextView) ll.getChildAt(2);
            }
        }
    }
}
