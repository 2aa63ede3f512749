package com.dratetor.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Suscripciones a series por nombre, guardadas en orden (las nuevas arriba).
 */
public class Suscripciones {

    private static final String PREFS = "dratetor_suscripciones";
    /**
     * guardar turns line breaks and tabs inside a name into spaces, so such names are not read
     * back exactly.
     */
    private static final String CLAVE = "orden";   // separados por \n

    /** Suscripciones actuales, en el orden guardado (nuevas arriba). */
    public static List<String> lista(Context c) {
        SharedPreferences p = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String raw = p.getString(CLAVE, "");
        List<String> nombres = new ArrayList<>();
        if (raw != null && !raw.isEmpty()) {
            for (String l : raw.split("\n")) {
                l = l.trim();
                // Lines are trimmed and duplicates dropped on read, so later copies of a name
                // vanish.
                if (!l.isEmpty() && !nombres.contains(l)) nombres.add(l);
            }
        }
        return nombres;
    }

    public static boolean es(Context c, String clave) {
        // The stored list is read on every call. The match is exact and case-sensitive.
        return clave != null && lista(c).contains(clave);
    }

    /** Alterna: devuelve true si QUEDÓ en suscripciones, false si se fue. */
    public static boolean alternar(Context c, String clave) {
        if (clave == null || clave.isEmpty()) return false;
        List<String> nombres = lista(c);
        boolean queda;
        if (nombres.contains(clave)) {
            nombres.remove(clave);
            queda = false;
        } else {
            nombres.add(0, clave);   // la recién sumada, arriba de la lista
            queda = true;
        }
        guardar(c, nombres);
        return queda;
    }

    /** Quita una suscripción si está. */
    public static void quitar(Context c, String clave) {
        List<String> nombres = lista(c);
        // The list is written only if something was actually removed.
        if (nombres.remove(clave)) guardar(c, nombres);
    }

    private static void guardar(Context c, List<String> nombres) {
        StringBuilder sb = new StringBuilder();
        for (String l : nombres) {
            if (sb.length() > 0) sb.append("\n");
            sb.append(l.replace("\n", " ").replace("\t", " "));
        }
        c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putString(CLAVE, sb.toString()).apply();
    }

    // Migración única: suscribe a las series que ya estaban en favoritos.
    public static void migrarFavoritos(Context c) {
        SharedPreferences p = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Once the flag is set, the migration never runs again.
        if (p.getBoolean("migrado96", false)) return;
        // Si aún no hay catálogo, no marcamos: la próxima apertura lo
        // intenta de nuevo.
        if (Datos.series.isEmpty()) return;
        Set<String> favs = Favoritos.nombres(c);
        if (!favs.isEmpty()) {
            List<String> nombres = lista(c);
            // Matching uses grouped series names. In light mode these are per-channel names.
            for (Series.Serie s : Series.agrupar(Datos.series)) {
                if (favs.contains(s.nombre) && !nombres.contains(s.nombre)) {
                    // Migrated entries go below the existing subscriptions, not on top.
                    nombres.add(s.nombre);   // al final de la lista
                }
            }
            guardar(c, nombres);
        }
        // The flag is set even when there were no favorites.
        p.edit().putBoolean("migrado96", true).apply();
    }
}
