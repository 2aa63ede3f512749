package com.dratetor.app;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Subtítulos desde OpenSubtitles (API REST v1).
 *
 * Requiere claves en ajustes: osClave + osUsuario + osContraseña.
 */
public class Subtitulos {

    /**
     * The callback runs on the caller's thread for the not-configured case and for cache hits, and
     * on a background thread otherwise.
     */
    public interface AlListo { void alListo(Map<String, File> subs); }

    private static final String BASE = "https://api.opensubtitles.com/api/v1";

    /**
     * The key is the kind plus the lowercased clean title (and an episode's season and number).
     * Empty results are stored too, so a failed search is not repeated while the process lives.
     */
    private static final Map<String, Map<String, File>> cache = new HashMap<>();

    /**
     * The token is obtained on the first search and reused for the rest of the process. Nothing
     * here clears it.
     */
    private static String token = null;

    private static final Pattern ANO = Pattern.compile("\\((\\d{4})\\)");

    public static boolean configurado() {
        return Datos.osClave != null && !Datos.osClave.isEmpty()
                && Datos.osUsuario != null && !Datos.osUsuario.isEmpty()
                && Datos.osContrasena != null && !Datos.osContrasena.isEmpty();
    }

    /**
     * Busca y descarga subtítulos en español e inglés de un material. El
     * título de búsqueda se obtiene del nombre del material, sin año ni
     * marca de episodio.
     */
    public static void buscar(final Context ctx, final Canal material,
                              final boolean esSerie, final AlListo al) {
        if (!configurado() || material == null) {
            al.alListo(new HashMap<String, File>());
            return;
        }
        final String titulo = limpiarTitulo(material.nombre);
        // Episode marks are removed from the title; an episode's season and number go in the query
        // and the key instead. For example, "Lost S01E05 (2004)" gives
        // "s:lost&season_number=1&episode_number=5".
        if (esSerie) Series.preparar(material);
        final String capitulo = esSerie && material.episodio > 0
                ? "&season_number=" + material.temporada + "&episode_number=" + material.episodio : "";
        final String clave = (esSerie ? "s:" : "p:") + titulo.toLowerCase() + capitulo;
        // Lookup and store are separate locked blocks. Two concurrent searches for the same key
        // can both go to the network, and the later store wins.
        synchronized (cache) {
            Map<String, File> previo = cache.get(clave);
            if (previo != null) { al.alListo(previo); return; }
        }
        final File carpeta = new File(ctx.getCacheDir(), "subs");
        if (!carpeta.exists()) carpeta.mkdirs();
        // The year is read from the raw name because limpiarTitulo removes it.
        final String ano = extraerAno(material.nombre);

        new Thread(new Runnable() {
            @Override public void run() {
                final Map<String, File> resultado = new HashMap<String, File>();
                try {
                    // If login failed this is null, and the requests go out without Authorization.
                    String tkn = tokenSesion();
                    String q = URLEncoder.encode(titulo, "UTF-8");
                    String url = BASE + "/subtitles?query=" + q
                            + "&languages=es,en&order_by=download_count&order_direction=desc"
                            + (esSerie ? "&type=episode" : "&type=movie") + capitulo
                            + (ano != null ? "&year=" + ano : "");
                    JSONObject r = peticion("GET", url, null, tkn);
                    JSONArray data = r != null ? r.optJSONArray("data") : null;
                    if (data != null) {
                        Map<String, Integer> mejor = new HashMap<String, Integer>();
                        for (int i = 0; i < data.length(); i++) {
                            JSONObject sub = data.getJSONObject(i);
                            JSONObject attr = sub.optJSONObject("attributes");
                            if (attr == null) continue;
                            String idioma = attr.optString("language", "");
                            if (!idioma.equals("es") && !idioma.equals("en")) continue;
                            // Only the first hit per language is kept, which is the one with the
                            // most downloads.
                            if (mejor.containsKey(idioma)) continue;
                            JSONArray files = attr.optJSONArray("files");
                            if (files == null || files.length() == 0) continue;
                            // Primer resultado de cada idioma: el de más
                            // descargas (la búsqueda se pide ordenada así).
                            int fileId = files.getJSONObject(0).optInt("file_id", 0);
                            mejor.put(idioma, fileId);
                        }
                        for (Map.Entry<String, Integer> e : mejor.entrySet()) {
                            // A missing file_id reads as 0 and is skipped.
                            if (e.getValue() == 0) continue;
                            File srt = descargar(e.getValue(), e.getKey(), carpeta, tkn);
                            if (srt != null) resultado.put(e.getKey(), srt);
                        }
                    }
                } catch (Exception ignorar) {
                    // Sin subtítulos.
                }
                // The result is stored even when empty or after an exception.
                synchronized (cache) { cache.put(clave, resultado); }
                al.alListo(resultado);
            }
        }).start();
    }

    /** Inicia sesión una vez y guarda el token. */
    private static String tokenSesion() throws Exception {
        if (token != null) return token;
        JSONObject cuerpo = new JSONObject();
        cuerpo.put("username", Datos.osUsuario);
        cuerpo.put("password", Datos.osContrasena);
        JSONObject r = peticion("POST", BASE + "/login", cuerpo, null);
        if (r != null) token = r.optString("token", null);
        return token;
    }

    /** Pide el link de descarga y guarda el .srt local. Null si falla. */
    private static File descargar(int idArchivo, String codigo, File carpeta,
                                  String tkn) {
        try {
            JSONObject cuerpo = new JSONObject();
            cuerpo.put("file_id", idArchivo);
            JSONObject r = peticion("POST", BASE + "/download", cuerpo, tkn);
            if (r == null) return null;
            String link = r.optString("link", "");
            if (link.isEmpty()) return null;
            // The file name contains the file id and the language, so downloading the same file
            // again overwrites it.
            File destino = new File(carpeta, "sub_" + idArchivo + "_" + codigo + ".srt");
            HttpURLConnection con = (HttpURLConnection)
                    new URL(link).openConnection();
            con.setConnectTimeout(15000);
            con.setReadTimeout(30000);
            con.setRequestProperty("User-Agent", "DrateTor v1.13");
            InputStream in = con.getInputStream();
            try (FileOutputStream out = new FileOutputStream(destino)) {
                byte[] buf = new byte[32768];
                int n;
                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            } finally {
                if (in != null) in.close();
            }
            // Un archivo de 100 bytes o menos no se da por subtítulo válido.
            return destino.length() > 100 ? destino : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** Petición JSON a OpenSubtitles con los encabezados obligatorios. */
    private static JSONObject peticion(String metodo, String url,
                                       JSONObject cuerpo, String tkn) {
        try {
            HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
            con.setRequestMethod(metodo);
            con.setConnectTimeout(15000);
            con.setReadTimeout(30000);
            con.setRequestProperty("Api-Key", Datos.osClave);
            con.setRequestProperty("User-Agent", "DrateTor v1.13");
            con.setRequestProperty("Accept", "application/json");
            if (tkn != null) con.setRequestProperty("Authorization", "Bearer " + tkn);
            if (cuerpo != null) {
                con.setDoOutput(true);
                con.setRequestProperty("Content-Type", "application/json");
                byte[] datos = cuerpo.toString().getBytes("UTF-8");
                con.getOutputStream().write(datos);
            }
            int code = con.getResponseCode();
            // Error bodies are parsed too. On a failed login, optString("token") then yields null
            // and no token is kept.
            InputStream in = code >= 200 && code < 300
                    ? con.getInputStream() : con.getErrorStream();
            if (in == null) return null;
            // Bytes first and one decoding at the end, so a character split between reads stays whole.
            java.io.ByteArrayOutputStream txt = new java.io.ByteArrayOutputStream();
            byte[] buf = new byte[32768]; int n;
            while ((n = in.read(buf)) > 0) txt.write(buf, 0, n);
            in.close();
            return new JSONObject(txt.toString("UTF-8"));
        } catch (Exception e) {
            return null;
        }
    }

    private static String extraerAno(String nombre) {
        if (nombre == null) return null;
        Matcher m = ANO.matcher(nombre);
        return m.find() ? m.group(1) : null;
    }

    /** Título para buscar: sin año ni marca de episodio. */
    private static String limpiarTitulo(String nombre) {
        if (nombre == null) return "";
        // For example, "Lost 1x05 (2004) — Pilot" gives "Lost". Both mark styles are removed, the
        // year is removed, and the text is cut at " — ".
        String t = nombre.replaceAll("\\(\\d{4}\\)", " ")
                .replaceAll("(?i)\\bS\\d{1,2}E\\d{1,3}\\b", " ")
                .replaceAll("(?i)\\b\\d{1,2}x\\d{1,3}\\b", " ");
        int esp = t.indexOf(" — ");
        // The check is greater than 0, so a name that starts with " — " is not cut down to
        // nothing.
        if (esp > 0) t = t.substring(0, esp);
        return t.replaceAll("\\s+", " ").trim();
    }
}
