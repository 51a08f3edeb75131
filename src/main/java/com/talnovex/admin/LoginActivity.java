/*
 * Signs an administrator in. If a token is already stored, it goes straight to MainActivity;
 * otherwise it shows the login form. The button handler checks the two fields on the UI thread,
 * then posts the credentials as JSON to /api/auth/admin from a background thread. A response
 * holding a token is saved through SessionManager before goMain runs. Any other response, or an
 * exception, re-enables the button and shows an error. Every view change from the worker is sent
 * back through runOnUiThread.
 */
package com.talnovex.admin;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.talnovex.admin.api.ApiClient;

import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        // This check runs before setContentView, so a returning user never sees the form; the
        // return keeps the rest of onCreate from looking up views that were never inflated.
        if (new SessionManager(this).isLoggedIn()) { goMain(); return; }
        setContentView(R.layout.activity_login);

        EditText etEmail = findViewById(R.id.etEmail);
        EditText etPass  = findViewById(R.id.etPass);
        TextView tvError = findViewById(R.id.tvError);
        Button   btn     = findViewById(R.id.btnLogin);

        btn.setOnClickListener(v -> {
            String email = etEmail.getText().toString().trim();
            // Unlike the email, the password is not trimmed, so leading or trailing spaces count
            // as part of it.
            String pass  = etPass.getText().toString();
            if (email.isEmpty() || pass.isEmpty()) {
                tvError.setText("Completa todos los campos");
                tvError.setVisibility(View.VISIBLE); return;
            }
            // Disabling the button stops a second tap from starting a parallel request while this
            // one is pending; both failure branches turn it back on.
            btn.setEnabled(false);
            btn.setText("Entrando...");

            new Thread(() -> {
                try {
                    JSONObject body = new JSONObject();
                    body.put("email", email); body.put("password", pass);
                    String resp = ApiClient.postSync("/api/auth/admin", body.toString());
                    JSONObject d = new JSONObject(resp);
                    if (d.has("token")) {
                        new SessionManager(this).save(
                            d.getString("token"),
                            d.optString("nombre","Admin"),
                            d.optString("rol","admin"));
                        runOnUiThread(this::goMain);
                    } else {
                        String msg = d.optString("error", "Credenciales incorrectas");
                        runOnUiThread(() -> {
                            tvError.setText(msg);
                            tvError.setVisibility(View.VISIBLE);
                            btn.setEnabled(true); btn.setText("Entrar");
                        });
                    }
                } catch (Exception e) {
                    // A body that is not valid JSON also lands here, since new JSONObject throws,
                    // so it is reported as no connection as well.
                    runOnUiThread(() -> {
                        tvError.setText("Sin conexión al servidor");
                        tvError.setVisibility(View.VISIBLE);
                        btn.setEnabled(true); btn.setText("Entrar");
                    });
                }
            }).start();
        });
    }

    private void goMain() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
