package com.dratetor.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;

/**
 * Sesión del cliente guardada en el equipo: token y nombre de cuenta.
 */
public class Sesion {

    /**
     * Renaming this file makes existing sessions unreadable.
     */
    private static final String PREFS = "dratetor_sesion";
    private final SharedPreferences prefs;

    public Sesion(Context c) {
        prefs = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Token de sesión, o null si no hay sesión activa. */
    public String token()  { return prefs.getString("token", null); }

    /** Nombre de cuenta mostrado. */
    public String cuenta() { return prefs.getString("cuenta", null); }

    public void guardar(String token, String cuenta) {
        prefs.edit().putString("token", token).putString("cuenta", cuenta).apply();
    }

    /** Borra la sesión. */
    public void cerrar() {
        // This clears every key in this file, both the token and the account.
        prefs.edit().clear().apply();
    }

    /**
     * Only the token counts; a stored account without a token is no session.
     */
    public boolean activa() { return token() != null; }

    /** Identificador del equipo (android_id). */
    public static String equipoId(Context c) {
        String id = Settings.Secure.getString(
                c.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Every device without ANDROID_ID shares this same fallback value.
        return id != null ? id : "desconocido";
    }

    /** Modelo legible del equipo. */
    public static String equipoModelo() {
        String m = (Build.MANUFACTURER + " " + Build.MODEL).trim();
        // If both Build fields are empty, the trimmed string is empty and the generic name is
        // used.
        return m.isEmpty() ? "Equipo Android" : m;
    }
}
