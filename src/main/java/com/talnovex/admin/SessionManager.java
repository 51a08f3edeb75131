/*
 * Stores the admin session in private SharedPreferences under one-letter keys. A non-null token
 * alone means logged in, and name and role fall back to Admin and admin when unset.
 */
package com.talnovex.admin;

import android.content.Context;
import android.content.SharedPreferences;

public class SessionManager {
    private static final String PREFS = "will_admin_s";
    private final SharedPreferences prefs;

    public SessionManager(Context ctx) { this.prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE); }

    /**
     * apply updates the in-memory values at once and writes them to disk later.
     */
    public void   save(String token, String nombre, String rol) { prefs.edit().putString("t",token).putString("n",nombre).putString("r",rol).apply(); }
    public String getToken()   { return prefs.getString("t", null); }
    public String getNombre()  { return prefs.getString("n", "Admin"); }
    public String getRol()     { return prefs.getString("r", "admin"); }
    public boolean isSuperAdmin() { return "superadmin".equals(getRol()); }
    public void   clear()      { prefs.edit().clear().apply(); }
    public boolean isLoggedIn(){ return getToken() != null; }
}
