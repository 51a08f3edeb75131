/*
 * Drives LoginActivity through its form: each test types an email and password, taps login, then
 * checks tvError, the recorded request, the saved session or the activity started next. Replies
 * come back on OkHttp's threads, so results are awaited with waitFor rather than asserted right
 * after the tap.
 */
package com.talnovex.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class LoginActivityTest extends AppTest {

    /**
     * Builds a fresh, set-up activity on each call, so every test starts from an empty form, and
     * returns without waiting for any reply.
     */
    private LoginActivity submit(String email, String pass) {
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) a.findViewById(R.id.etEmail)).setText(email);
        ((EditText) a.findViewById(R.id.etPass)).setText(pass);
        a.findViewById(R.id.btnLogin).performClick();
        return a;
    }

    private static String error(LoginActivity a) {
        return ((TextView) a.findViewById(R.id.tvError)).getText().toString();
    }

    @Test public void emptyFieldsAskForBoth() {
        // An empty password alone is enough for the message, and no request may reach the server.
        LoginActivity a = submit("ana@x.es", "");
        assertEquals("Completa todos los campos", error(a));
        assertTrue(calls.isEmpty());
    }

    @Test public void goodLoginSavesSessionAndOpensMain() {
        route("POST /api/auth/admin", "{\"token\":\"abc\",\"nombre\":\"Ana\",\"rol\":\"superadmin\"}");
        LoginActivity a = submit(" ana@x.es ", "secret");
        waitFor(a::isFinishing);
        assertEquals("POST /api/auth/admin {\"email\":\"ana@x.es\",\"password\":\"secret\"}", calls.get(0));
        SessionManager sm = new SessionManager(a);
        assertEquals("abc", sm.getToken());
        assertTrue(sm.isSuperAdmin());
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test public void wrongCredentialsShowTheServersError() {
        // On a 401 the body's error text is shown, the button is enabled again and no session is
        // saved.
        route("POST /api/auth/admin", 401, "{\"error\":\"Credenciales inválidas\"}");
        LoginActivity a = submit("ana@x.es", "bad");
        waitFor(() -> !error(a).isEmpty());
        assertEquals("Credenciales inválidas", error(a));
        assertTrue(a.findViewById(R.id.btnLogin).isEnabled());
        assertFalse(new SessionManager(a).isLoggedIn());
    }

    @Test public void noServerShowsNoConnection() throws Exception {
        // With the server shut down the connection fails, which the screen reports with its own
        // message, since there is no server error to show.
        server.shutdown();
        LoginActivity a = submit("ana@x.es", "secret");
        waitFor(() -> !error(a).isEmpty());
        assertEquals("Sin conexión al servidor", error(a));
    }

    @Test public void storedTokenSkipsTheLoginScreen() {
        // With a saved session the activity finishes during setup and starts MainActivity; the
        // started intent is read from the application's shadow.
        login("admin");
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertTrue(a.isFinishing());
        assertEquals(MainActivity.class.getName(),
            shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }
}
