package com.talnovex.admin.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.talnovex.admin.api.SocketManager;

import io.socket.client.Socket;

import org.json.JSONObject;

/**
 * Servicio de primer plano que mantiene conexión de Socket
 * para recibir alertas de pedidos sin asignar e incidencias
 * incluso cuando la app está en segundo plano.
 */
public class AlertService extends Service {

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
        Socket sock = SocketManager.get();

        sock.on("pedido:incidencia", args -> {
            try {
                // A missing or non-JSONObject argument is swallowed and no alert is shown.
                JSONObject data = (JSONObject) args[0];
                String tipo = data.optString("tipo", "Incidencia");
                String desc = data.optString("repartidorNombre", "Repartidor");
                showAlert("🚨 " + tipo, desc + " ha reportado un problema");
            } catch (Exception ignored) {}
        });

        // The event arguments are ignored; every event gives the same text.
        sock.on("alerta:sin_repartidor", args ->
                showAlert("⚠️ Sin repartidor", "Pedido sin asignar — acción requerida"));

        SocketManager.joinAdmin();
        // START_STICKY lets the system restart the service after killing it, possibly with a null
        // intent, which this method never reads.
        return START_STICKY;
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
        // The id is the current millis mod 10000, in the range 0..9999; for example, a time ending
        // in ...12345 gives 2345. Alerts with different ids stack, while an equal remainder
        // replaces the earlier alert.
        nm.notify((int)(System.currentTimeMillis() % 10000), n);
    }
}
