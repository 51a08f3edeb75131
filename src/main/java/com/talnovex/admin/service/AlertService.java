package com.talnovex.admin.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.talnovex.admin.api.SocketManager;

import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import org.json.JSONObject;

/**
 * Servicio de primer plano que mantiene conexión de Socket
 * para recibir alertas de pedidos sin asignar e incidencias
 * incluso cuando la app está en segundo plano.
 */
public class AlertService extends Service {

    /** The socket the listeners below were added to, so a later start or onDestroy removes them. */
    private Socket sock;
    /** Ids for alerts: each takes the next one, above the foreground notification's id 1. */
    private int nextAlertId = 2;

    private final Emitter.Listener onIncidencia = args -> {
        try {
            // A missing or non-JSONObject argument is swallowed and no alert is shown.
            JSONObject data = (JSONObject) args[0];
            String tipo = data.optString("tipo", "Incidencia");
            String repartidor = data.optString("repartidorNombre", "Repartidor");
            showAlert("🚨 " + tipo, repartidor + " ha reportado un problema");
        } catch (Exception ignored) {}
    };

    // The event arguments are ignored; every event gives the same text.
    private final Emitter.Listener onSinRepartidor = args ->
            showAlert("⚠️ Sin repartidor", "Pedido sin asignar — acción requerida");

    @Override public IBinder onBind(Intent i) { return null; }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Notificación de primer plano
        Notification notif = new NotificationCompat.Builder(this, "will_alerts")
                .setSmallIcon(android.R.drawable.ic_menu_info_details)
                .setContentTitle("Will Admin")
                .setContentText("Monitoreando operaciones en tiempo real")
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .build();
        // A started foreground service must call startForeground promptly. The fixed id 1 makes
        // repeated starts replace the same notification.
        startForeground(1, notif);

        // Conectar socket y escuchar alertas
        // The listeners of an earlier start are removed first, so each event gives one alert.
        stopListening();
        sock = SocketManager.get();

        sock.on("pedido:incidencia", onIncidencia);
        sock.on("alerta:sin_repartidor", onSinRepartidor);

        SocketManager.joinAdmin();
        // START_STICKY lets the system restart the service after killing it, possibly with a null
        // intent, which this method never reads.
        return START_STICKY;
    }

    @Override public void onDestroy() {
        stopListening();
        super.onDestroy();
    }

    private void stopListening() {
        if (sock == null) return;
        sock.off("pedido:incidencia", onIncidencia);
        sock.off("alerta:sin_repartidor", onSinRepartidor);
    }

    private void showAlert(String title, String body) {
        NotificationManager nm = getSystemService(NotificationManager.class);
        Notification n = new NotificationCompat.Builder(this, "will_alerts")
                .setSmallIcon(android.R.drawable.ic_dialog_alert)
                .setContentTitle(title)
                .setContentText(body)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .build();
        // Every alert has its own id, so alerts stack and none replaces the foreground notification.
        nm.notify(nextAlertId++, n);
    }
}
