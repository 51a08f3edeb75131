/*
 * Shows courier positions on a map page that runs inside a WebView loaded from the app's assets.
 * The page gets the session token and API base through a JavaScript bridge named "Android."
 * Position pushes from the socket are turned into updateDriver calls on the page. The listener is
 * attached only while resumed, and onDestroyView destroys the WebView and nulls the field, so
 * later events find nothing to update.
 */
package com.talnovex.admin.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.talnovex.admin.R;
import com.talnovex.admin.SessionManager;
import com.talnovex.admin.api.ApiClient;
import com.talnovex.admin.api.SocketManager;

import io.socket.emitter.Emitter;

import org.json.JSONObject;

public class MapaFragment extends Fragment {

    private WebView webView;
    private String token;

    /**
     * Forwards each live position to the page's updateDriver function. Events after the view is
     * destroyed find webView null and are dropped, and so is a posted update whose view was
     * destroyed before it ran.
     */
    private final Emitter.Listener onUbicacion = args -> {
        if (args.length == 0 || webView == null) return;
        try {
            JSONObject d = (JSONObject) args[0];
            int id = d.getInt("repartidorId");
            double lat = d.getDouble("lat"), lng = d.getDouble("lng");
            // The script text is built only from an int and two doubles, so the values need no
            // quoting. For example, id 7 at 40.4, -3.7 gives "updateDriver(7,40.4,-3.7);".
            String js = "updateDriver(" + id + "," + lat + "," + lng + ");";
            requireActivity().runOnUiThread(() -> { if (webView != null) webView.evaluateJavascript(js, null); });
        } catch (Exception ignored) {}
    };

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inf, @Nullable ViewGroup c, @Nullable Bundle b) {
        return inf.inflate(R.layout.fragment_mapa, c, false);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onViewCreated(@NonNull View v, @Nullable Bundle b) {
        token = new SessionManager(requireContext()).getToken();
        webView = v.findViewById(R.id.webViewMapa);
        WebSettings ws = webView.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setDomStorageEnabled(true);
        ws.setAllowFileAccess(false);

        // Inyectar token en JS
        webView.addJavascriptInterface(new Object() {
            @JavascriptInterface public String getToken() { return token; }
            @JavascriptInterface public String getBase()  { return ApiClient.BASE; }
        }, "Android");

        webView.loadUrl("file:///android_asset/mapa.html");
        // Lets the page reload all of its data through its own loadAll function, not through the
        // Java side.
        v.findViewById(R.id.btnRefreshMapa).setOnClickListener(x ->
            webView.evaluateJavascript("loadAll();", null));
    }

    @Override public void onResume() {
        super.onResume();
        SocketManager.get().on("mapa:ubicacion", onUbicacion);
    }

    @Override public void onPause() {
        super.onPause();
        SocketManager.get().off("mapa:ubicacion", onUbicacion);
    }

    @Override public void onDestroyView() {
        // The field is nulled before super so that listener calls and posted runnables that come
        // later see null and do nothing.
        if (webView != null) { webView.destroy(); webView = null; }
        super.onDestroyView();
    }
}
