/*
 * Keeps two favourite lists in private SharedPreferences: titles by plain name in one file, and TV
 * channels by a name-plus-source key in another. Readers get a fresh HashSet built from the stored
 * set, and each toggle edits such a copy, writes the whole set back with apply() and returns
 * whether the key is now marked.
 */
package com.dratetor.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

/** Favoritos persistentes: por nombre y, para TV, por canal y fuente. */
public class Favoritos {
    private static final String PREFS = "dratetor_favoritos";
    private static final String PREFS_TV = "dratetor_favoritos_tv";
    private static final String CLAVE = "nombres";
    private static final String CLAVE_TV = "claves";

    public static Set<String> nombres(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        Set<String> guardados = sp.getStringSet(CLAVE, null);
        // A missing set reads as empty; the copy lets callers change it without altering the
        // instance SharedPreferences handed out.
        return guardados == null ? new HashSet<>() : new HashSet<>(guardados);
    }
    public static boolean es(Context context, String nombre) {
        return nombre != null && nombres(context).contains(nombre);
     }

    /**
     * Joins name and source with a pipe, so one channel name from two sources gives two separate
     * favourites; a null source becomes empty, e.g. "Canal 1" with no source gives "Canal 1|".
     */
    private static String claveTv(Canal canal) {
        return canal.nombre + "|" + (canal.fuente == null ? "" : canal.fuente);
    }

    public static Set<String> clavesTv(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_TV, Context.MODE_PRIVATE);
        Set<String> guardados = sp.getStringSet(CLAVE_TV, null);
        return guardados == null ? new HashSet<>() : new HashSet<>(guardados);
    }

    public static boolean esTv(Context context, Canal canal) {
        return canal != null && clavesTv(context).contains(claveTv(canal));
    }

    /**
     * Returns true when the channel ends up marked, and false when it was unmarked or is null.
     */
    public static boolean alternarTv(Context context, Canal canal) {
        if (canal == null) return false;
        Set<String> claves = clavesTv(context);
        String clave = claveTv(canal);
        boolean marcado;
        if (claves.contains(clave)) {
            claves.remove(clave);
            marcado = false;
        } else {
            claves.add(clave);
            marcado = true;
        }
        context.getSharedPreferences(PREFS_TV, Context.MODE_PRIVATE)
                .edit().putStringSet(CLAVE_TV, claves).apply();
        return marcado;
     }

    /** Cambia el estado y devuelve true cuando el título queda guardado. */
    public static boolean alternar(Context context, String nombre) {
        if (nombre == null) return false;
        Set<String> actuales = nombres(context);
        boolean marcado;
        if (actuales.contains(nombre)) {
            actuales.remove(nombre);
            marcado = false;
        } else {
            actuales.add(nombre);
            marcado = true;
        }
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putStringSet(CLAVE, actuales).apply();
        return marcado;
    }
}
