/*
 * Keeps a watch history and playback positions in private SharedPreferences. The history is one
 * string of newline-separated lines with tab-separated columns (name, url, logo, type, time),
 * newest first, rewritten whole by registrar and parsed back into Entrada objects by leer.
 * Positions live in a separate file under keys built from the MD5 hex of a normalised title or of
 * a URL.
 */
package com.dratetor.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Historial liviano: guarda solo metadatos y un tiempo por reproducción;
 * no hay miniaturas y la cantidad de entradas está acotada.
 */
public class Historial {
    private static final String PREFS = "dratetor_historial";
    private static final String CLAVE_ENTRADAS = "entradas";
    /**
     * Cap on stored lines: registrar keeps the new entry plus at most 59 older ones.
     */
    private static final int MAXIMO = 60;

    public static class Entrada {
        public final Canal canal; public final int tipo; public final long cuando;
        Entrada(Canal canal, int tipo, long cuando) {
            this.canal = canal; this.tipo = tipo; this.cuando = cuando;
        }
    }

    public static void registrar(Context context, Canal canal, int tipo) {
        if (canal == null || canal.url == null || canal.url.isEmpty()) return;
        // La TV en vivo no se registra en el historial: solo películas y series.
        if (tipo == Datos.TV) return;
        List<String> nuevas = new ArrayList<>();
        // Tabs and newlines in name and logo become spaces so they cannot break the line or column
        // layout; the new entry goes first to keep the list newest first.
        nuevas.add(limpiar(canal.nombre) + "\t" + canal.url + "\t" + limpiar(canal.logo)
                + "\t" + tipo + "\t" + System.currentTimeMillis());
        for (String vieja : lineasGuardadas(context)) {
            String[] p = vieja.split("\t", -1);
            // An older line with the same URL is dropped, so replaying a title moves it to the top
            // instead of duplicating it.
            if (p.length >= 2 && p[1].equals(canal.url)) continue;
            nuevas.add(vieja);
            if (nuevas.size() >= MAXIMO) break;
        }
        guardar(context, nuevas);
    }

    public static List<Entrada> leer(Context context) {
        List<Entrada> salida = new ArrayList<>();
        for (String linea : lineasGuardadas(context)) {
            // split(-1) conserva las columnas vacías: nombre, url, logo, tipo, cuando.
            String[] p = linea.split("\t", -1);
            // Lines with fewer than five columns, or with an unparsable type or time, are skipped
            // instead of failing the whole read; TV entries are skipped too.
            if (p.length < 5) continue;
            try {
                int tipo = Integer.parseInt(p[3]);
                if (tipo == Datos.TV) continue;
                salida.add(new Entrada(new Canal(p[0], "", p[2], p[1], "Historial", ""), tipo,
                        Long.parseLong(p[4])));
            } catch (Exception ignorado) {}
        }
        return salida;
    }

    /**
     * Clave estable por título. Para una serie agrupa por nombre base,
     * temporada y episodio.
     */
    public static String claveTitulo(Canal canal) {
        if (canal == null) return "";
        Series.preparar(canal);
        // Example: baseSerie "Casa", temporada 2, episodio 5 gives "casa t2e5"; without both
        // numbers positive and a base name the plain name is used, so "  El   Show " gives "el
        // show".
        String base = canal.temporada > 0 && canal.episodio > 0
                && canal.baseSerie != null && !canal.baseSerie.isEmpty()
                ? canal.baseSerie + " T" + canal.temporada + "E" + canal.episodio
                : (canal.nombre == null ? "" : canal.nombre);
        return base.trim().replaceAll("\\s+", " ").toLowerCase(Locale.ROOT);
    }
    public static long[] progresoTitulo(Context context, Canal canal) {
        String clave = claveTitulo(canal);
        if (clave.isEmpty()) return null;
        SharedPreferences sp = context.getSharedPreferences("dratetor_progreso", Context.MODE_PRIVATE);
        String k = claveProgreso(clave);
        long pos = sp.getLong("post_" + k, -1), dur = sp.getLong("durt_" + k, -1);
        // A saved position counts only from 20 s up to 95% of the duration; e.g. with dur
        // 3,600,000 ms, anything past 3,420,000 ms returns null.
        if (pos < 20000 || dur <= 0 || pos > dur * 0.95) return null;
        return new long[]{pos, dur};
    }
    public static void guardarProgresoTitulo(Context context, Canal canal, long pos, long dur) {
        String clave = claveTitulo(canal);
        if (clave.isEmpty() || dur <= 0) return; SharedPreferences sp=context.getSharedPreferences("dratetor_progreso",Context.MODE_PRIVATE);
        // Positions past 95% or under 5 s erase the stored pair instead of saving it; a position
        // between 5 s and 20 s is saved, but progresoTitulo still reports null for it.
        String k=claveProgreso(clave); if(pos > dur*.95||pos<5000) sp.edit().remove("post_"+k).remove("durt_"+k).apply();
        else sp.edit().putLong("post_"+k,pos).putLong("durt_"+k,dur).apply();
    }
    public static void borrarProgresoTitulo(Context context, Canal canal) {
        String clave=claveTitulo(canal); if(clave.isEmpty())return; String k=claveProgreso(clave);
        context.getSharedPreferences("dratetor_progreso",Context.MODE_PRIVATE).edit().remove("post_"+k).remove("durt_"+k).apply();
     }
    public static void borrar(Context context) {
         context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(CLAVE_ENTRADAS).apply();
     }

    /**
     * Reads pos_/dur_ keys for a URL hash, a key set apart from the post_/durt_ pairs kept per
     * title; any non-negative position with a positive duration is returned.
     */
    public static long[] progreso(Context context, String url) {
        SharedPreferences sp = context.getSharedPreferences("dratetor_progreso", Context.MODE_PRIVATE);
        String k = claveProgreso(url);
        long pos = sp.getLong("pos_" + k, -1), dur = sp.getLong("dur_" + k, -1);
        if (pos < 0 || dur <= 0) return null;
        return new long[]{pos, dur};
    }

    private static List<String> lineasGuardadas(Context context) {
        SharedPreferences sp=context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String contenido=sp.getString(CLAVE_ENTRADAS, "");
        List<String> salida=new ArrayList<>(); if(contenido==null||contenido.isEmpty()) return salida;
        for(String l:contenido.split("\n")) if(!l.trim().isEmpty())salida.add(l); return salida;
    }

    private static void guardar(Context context, List<String> lineas) {
        StringBuilder b=new StringBuilder();
        for(String l:lineas){if(b.length()>0)b.append("\n");b.append(l);}
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(CLAVE_ENTRADAS, b.toString()).apply();
    }
    private static String limpiar(String s) { return s==null?"":s.replace("\t"," ").replace("\n"," "); }
    private static String claveProgreso(String url) {
        // Hex-encodes the MD5 digest as 32 lowercase characters; if hashing or encoding throws,
        // the decimal String.hashCode is used as the key instead.
        try{byte[]d=MessageDigest.getInstance("MD5").digest(url.getBytes("UTF-8"));StringBuilder s=new StringBuilder();for(byte b:d)s.append(String.format("%02x",b));return s.toString();}catch(Exception e){return String.valueOf(url.hashCode());}
    }
}
