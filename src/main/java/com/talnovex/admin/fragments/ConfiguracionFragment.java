/*
 * Shows and changes two backend settings: the confirmation mode for courier actions and the daily
 * limit on releasing an order. onCreateView builds a scrolling form in code, reads the token, and
 * calls cargarConfiguracion, which GETs /api/configuracion and fills the radio buttons and the
 * number field. guardar reads the form back, clamps the limit to 1 to 10, and PATCHes the same
 * path. The save button stays disabled until a reply arrives. Replies arrive off the UI thread and
 * reach the views only through ui, which drops them once the fragment has detached.
 */
package com.talnovex.admin.fragments;

import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.talnovex.admin.SessionManager;
import com.talnovex.admin.api.ApiClient;

import org.json.JSONObject;

public class ConfiguracionFragment extends Fragment {

    private String token;
    /**
     * None of these is checked until a load succeeds. guardar maps them back to "longpress",
     * "swipe" or "dialog".
     */
    private RadioButton rbDialog, rbLongpress, rbSwipe;
    private EditText etMaxReasig;
    private TextView tvStatus;
    private Button btnGuardar;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup c, Bundle b) {
        ScrollView scroll = new ScrollView(requireContext());
        scroll.setBackgroundColor(0xFF0F172A);

        LinearLayout root = new LinearLayout(requireContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(48, 48, 48, 48);

        // Header
        TextView title = new TextView(requireContext());
        title.setText("Configuracion de la app");
        title.setTextColor(0xFFF1F5F9);
        title.setTextSize(20f);
        title.setTypeface(null, android.graphics.Typeface.BOLD);
        title.setPadding(0, 0, 0, 32);
        root.addView(title);

        // Seccion: Tipo de confirmacion
        addSectionTitle(root, "Proteccion contra clics accidentales");
        addSubtitle(root, "Modo de confirmacion para acciones del repartidor");

        // Putting the three buttons in one RadioGroup lets only one be checked at a time.
        RadioGroup rg = new RadioGroup(requireContext());
        rg.setOrientation(LinearLayout.VERTICAL);
        rg.setPadding(0, 16, 0, 24);

        rbDialog    = makeRadio("Dialogo de confirmacion", "Aparece una ventana pidiendo confirmacion");
        rbLongpress = makeRadio("Pulsacion larga (2 seg)", "El repartidor mantiene pulsado 2 segundos");
        rbSwipe     = makeRadio("Deslizar para confirmar", "El repartidor desliza un control para confirmar");
        rg.addView(rbDialog);
        rg.addView(rbLongpress);
        rg.addView(rbSwipe);
        root.addView(rg);

        // Seccion: Max reasignaciones
        addSectionTitle(root, "Limite de reasignaciones por dia");
        addSubtitle(root, "Maximo de veces que un repartidor puede liberar un pedido en el mismo dia (1-10)");

        etMaxReasig = new EditText(requireContext());
        etMaxReasig.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
        etMaxReasig.setTextColor(0xFFF1F5F9);
        etMaxReasig.setHintTextColor(0xFF64748B);
        // The hint shows the same 3 that guardar falls back to and that cargarConfiguracion
        // assumes when the key is missing.
        etMaxReasig.setHint("3");
        etMaxReasig.setBackgroundColor(0xFF1E293B);
        etMaxReasig.setPadding(32, 24, 32, 24);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, 12, 0, 32);
        etMaxReasig.setLayoutParams(lp);
        root.addView(etMaxReasig);

        // Status
        tvStatus = new TextView(requireContext());
        tvStatus.setTextColor(0xFF94A3B8);
        tvStatus.setTextSize(13f);
        tvStatus.setPadding(0, 0, 0, 16);
        root.addView(tvStatus);

        // Boton guardar
        btnGuardar = new Button(requireContext());
        btnGuardar.setText("Guardar cambios");
        btnGuardar.setBackgroundColor(0xFFFF6B35);
        btnGuardar.setTextColor(0xFFFFFFFF);
        btnGuardar.setTypeface(null, android.graphics.Typeface.BOLD);
        btnGuardar.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        btnGuardar.setOnClickListener(v -> guardar());
        root.addView(btnGuardar);

        scroll.addView(root);
        // The token is read before cargarConfiguracion because the GET sends it. The load runs
        // once for each view creation, not on resume.
        token = new SessionManager(requireContext()).getToken();
        cargarConfiguracion();
        return scroll;
    }

    private void addSectionTitle(LinearLayout root, String text) {
        TextView tv = new TextView(requireContext());
        tv.setText(text);
        tv.setTextColor(0xFFF1F5F9);
        tv.setTextSize(16f);
        tv.setTypeface(null, android.graphics.Typeface.BOLD);
        tv.setPadding(0, 8, 0, 4);
        root.addView(tv);
    }

    private void addSubtitle(LinearLayout root, String text) {
        TextView tv = new TextView(requireContext());
        tv.setText(text);
        tv.setTextColor(0xFF94A3B8);
        tv.setTextSize(12f);
        tv.setPadding(0, 0, 0, 8);
        root.addView(tv);
    }

    private RadioButton makeRadio(String title, String desc) {
        RadioButton rb = new RadioButton(requireContext());
        // Title and description share one label, with a newline between them.
        rb.setText(title + "\n" + desc);
        rb.setTextColor(0xFFF1F5F9);
        rb.setPadding(16, 20, 16, 20);
        rb.setButtonTintList(ColorStateList.valueOf(0xFFFF6B35));
        return rb;
    }

    private void cargarConfiguracion() {
        // A successful load clears this text; a failure replaces it with the error.
        tvStatus.setText("Cargando...");
        ApiClient.get("/api/configuracion", token, new ApiClient.Cb() {
            @Override public void ok(String json) {
                try {
                    JSONObject o = new JSONObject(json);
                    String tipo = o.optString("confirmacion_tipo", "dialog");
                    // The limit is read as a string and then parsed, so both "5" and 5 in the
                    // reply work. A non-numeric value throws, and the catch then shows the parse
                    // error without filling any field.
                    int max = Integer.parseInt(o.optString("max_reasignaciones_dia", "3"));
                    ui(() -> {
                        // Any tipo other than "longpress" or "swipe", including the "dialog"
                        // default for a missing key, checks the dialog option.
                        switch (tipo) {
                            case "longpress": rbLongpress.setChecked(true); break;
                            case "swipe":     rbSwipe.setChecked(true); break;
                            default:          rbDialog.setChecked(true); break;
                        }
                        etMaxReasig.setText(String.valueOf(max));
                        tvStatus.setText("");
                    });
                } catch (Exception e) { ui(() -> tvStatus.setText("Error al parsear respuesta")); }
            }
            @Override public void err(String m) {
                ui(() -> tvStatus.setText("Error: " + m));
            }
        });
    }

    /** Runs r on the UI thread only while attached, so a reply that comes after leaving is dropped. */
    private void ui(Runnable r) {
        android.app.Activity a = getActivity();
        // isAdded is checked again inside the runnable because the fragment can detach between
        // posting and running.
        if (a != null) a.runOnUiThread(() -> { if (isAdded()) r.run(); });
    }

    private void guardar() {
        // If no option is checked, as before a load completes, "dialog" is sent.
        String tipo = rbLongpress.isChecked() ? "longpress" : rbSwipe.isChecked() ? "swipe" : "dialog";
        int max = 3;
        // Clamped to the range 1 to 10: "0" becomes 1 and "25" becomes 10. Empty or non-numeric
        // text leaves the value at 3.
        try { max = Math.max(1, Math.min(10, Integer.parseInt(etMaxReasig.getText().toString().trim()))); } catch (Exception ignored) {}

        // Disabled until ok or err turns it back on, so a second tap cannot start another PATCH
        // while one is in flight.
        btnGuardar.setEnabled(false);
        tvStatus.setText("Guardando...");

        try {
            JSONObject body = new JSONObject();
            body.put("confirmacion_tipo", tipo);
            // Sent as a string, in the same form cargarConfiguracion reads it back.
            body.put("max_reasignaciones_dia", String.valueOf(max));
            ApiClient.patch("/api/configuracion", token, body.toString(), new ApiClient.Cb() {
                @Override public void ok(String s) {
                    // Posted through ui; if the fragment has left, the button and status are not
                    // touched.
                    ui(() -> {
                        btnGuardar.setEnabled(true);
                        tvStatus.setText("Guardado correctamente");
                    });
                }
                @Override public void err(String m) {
                    ui(() -> {
                        btnGuardar.setEnabled(true);
                        tvStatus.setText("Error: " + m);
                    });
                }
            });
        } catch (Exception e) {
            // This catch runs on the click's UI thread before any request is sent, so it updates
            // the views directly instead of going through ui.
            btnGuardar.setEnabled(true);
            tvStatus.setText("Error interno");
        }
    }
}
