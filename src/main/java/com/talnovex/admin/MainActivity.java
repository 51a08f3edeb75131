/*
 * Hosts the five admin tabs behind a bottom navigation bar and sets up the app-wide hooks used
 * while an admin is signed in. onCreate calls SocketManager.joinAdmin, creates the alert channel,
 * starts AlertService as a foreground service and registers a session-expired callback that shows
 * one blocking dialog leading to logout. All tab fragments are added once to the same container
 * and switched with hide and show, so each keeps its view and state; after recreation they are
 * found again by tag. logout and onDestroy both clear the callback and disconnect the socket, and
 * logout also stops the service and wipes the stored session.
 */
package com.talnovex.admin;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.talnovex.admin.api.ApiClient;
import com.talnovex.admin.api.SocketManager;
import com.talnovex.admin.fragments.DashboardFragment;
import com.talnovex.admin.fragments.MapaFragment;
import com.talnovex.admin.fragments.MasFragment;
import com.talnovex.admin.fragments.PedidosFragment;
import com.talnovex.admin.fragments.RepartidoresFragment;
import com.talnovex.admin.service.AlertService;

public class MainActivity extends AppCompatActivity {
    private DashboardFragment fDash;
    private PedidosFragment   fPedidos;
    private MapaFragment      fMapa;
    private RepartidoresFragment fReps;
    private MasFragment       fMas;
    private Fragment active;
    /**
     * Keeps several expiry callbacks from stacking dialogs; it is never reset, because the
     * dialog's only way out is logout, which finishes the activity.
     */
    private boolean sessionExpiredShown = false;

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        setContentView(R.layout.activity_main);
        SocketManager.joinAdmin();
        // AlertService and IncidenciasFragment post to this channel.
        NotificationManagerCompat.from(this).createNotificationChannel(
            new NotificationChannelCompat.Builder("will_alerts", NotificationManagerCompat.IMPORTANCE_HIGH)
                .setName("Alertas").build());
        ContextCompat.startForegroundService(this, new Intent(this, AlertService.class));

        // Listener de sesión expirada
        ApiClient.setSessionExpiredListener(() -> runOnUiThread(() -> {
            // runOnUiThread moves the dialog onto the main thread whatever thread ApiClient calls
            // from; isFinishing skips it while the activity is already closing.
            if (!sessionExpiredShown && !isFinishing()) {
                sessionExpiredShown = true;
                new AlertDialog.Builder(MainActivity.this)
                    .setTitle("Sesión expirada")
                    .setMessage("Tu sesión ha caducado. Por favor inicia sesión de nuevo.")
                    .setCancelable(false)
                    .setPositiveButton("Iniciar sesión", (d,w) -> logout())
                    .show();
            }
        }));

        FragmentManager fm = getSupportFragmentManager();
        if (s != null) {
            // Recreated: the fragment manager has restored the five tabs with their hidden state,
            // so they are looked up by tag instead of being added again.
            fDash=(DashboardFragment)fm.findFragmentByTag("dash");   fPedidos=(PedidosFragment)fm.findFragmentByTag("pedidos");
            fMapa=(MapaFragment)fm.findFragmentByTag("mapa");        fReps=(RepartidoresFragment)fm.findFragmentByTag("reps");
            fMas=(MasFragment)fm.findFragmentByTag("mas");
            active = fDash;
            // The active tab is whichever of these four is not hidden, and Dashboard stays active
            // if all four are hidden. For example, after a rotation on the map tab only fMapa is
            // shown, so active becomes fMapa.
            for (Fragment f : new Fragment[]{fPedidos, fMapa, fReps, fMas}) if (!f.isHidden()) active = f;
        } else {
            fDash=new DashboardFragment();   fPedidos=new PedidosFragment();
            fMapa=new MapaFragment();        fReps=new RepartidoresFragment();
            fMas=new MasFragment();

            // Dashboard is added last and left visible while the other four are hidden in the same
            // transaction, so only the dashboard appears and active matches it.
            getSupportFragmentManager().beginTransaction()
                .add(R.id.container, fMas,     "mas").hide(fMas)
                .add(R.id.container, fReps,    "reps").hide(fReps)
                .add(R.id.container, fMapa,    "mapa").hide(fMapa)
                .add(R.id.container, fPedidos, "pedidos").hide(fPedidos)
                .add(R.id.container, fDash,    "dash")
                .commit();
            active = fDash;
        }

        ((BottomNavigationView)findViewById(R.id.bottom_nav))
            .setOnItemSelectedListener(item -> {
                Fragment f;
                int id = item.getItemId();
                if      (id==R.id.nav_pedidos)      f=fPedidos;
                else if (id==R.id.nav_mapa)          f=fMapa;
                else if (id==R.id.nav_repartidores)  f=fReps;
                else if (id==R.id.nav_mas)           f=fMas;
                else                                  f=fDash;
                // Limpiar back stack al cambiar de tab
                getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                // The back stack is cleared before this check, so tapping the current tab again
                // still drops any screens pushed on top of it.
                if (f==active) return true;
                // Hiding instead of replacing keeps every fragment alive, so going back to a tab
                // does not rebuild its view.
                getSupportFragmentManager().beginTransaction()
                    .hide(active).show(f).commit();
                active = f; return true;
            });
    }

    public void logout() {
        // Cleared first so a late expiry callback cannot open the dialog while the activity is
        // leaving.
        ApiClient.setSessionExpiredListener(null);
        // The service listens on the socket that is dropped below.
        stopService(new Intent(this, AlertService.class));
        new SessionManager(this).clear();
        SocketManager.disconnect();
        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        // Clearing the static listener drops the lambda that holds a reference to this activity.
        ApiClient.setSessionExpiredListener(null);
        SocketManager.disconnect();
    }
}
