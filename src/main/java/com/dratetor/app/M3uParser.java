package com.dratetor.app;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Lee una lista M3U: cada línea #EXTINF (atributos tvg-id, tvg-logo, group-title y el
 * nombre tras la coma) seguida de la línea con la URL da un Canal.
 */
public class M3uParser {

    /** Atributos clave="valor" de una línea #EXTINF. */
    private static final Pattern ATRIBUTO = Pattern.compile("([A-Za-z0-9_-]+)=\"([^\"]*)\"");

    /** Lista principal de la cuenta (sin nombre propio, no Xtream). */
    public static List<Canal> parse(InputStream in) throws IOException {
        return parse(in, "Principal", false);
    }

    public static List<Canal> parse(InputStream in, String fuente, boolean xtream) throws IOException {
        List<Canal> salida = new ArrayList<>();
        fuente = Datos.compartir(fuente);
        BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        String linea, info = null;
        while ((linea = r.readLine()) != null) {
            linea = linea.replace("\uFEFF", "").trim();
            if (linea.isEmpty()) continue;
            if (linea.startsWith("#EXTINF")) { info = linea; continue; }
            // Otras directivas (#EXTM3U, #EXTVLCOPT…) y URLs sin #EXTINF delante se saltan.
            if (linea.startsWith("#") || info == null) continue;
            salida.add(canal(info, linea, fuente, xtream));
            info = null;
        }
        return salida;
    }

    private static Canal canal(String info, String url, String fuente, boolean xtream) {
        // El nombre va tras la primera coma fuera de comillas (un group-title puede llevar comas).
        int coma = -1;
        boolean comillas = false;
        for (int i = 0; i < info.length() && coma < 0; i++) {
            char ch = info.charAt(i);
            if (ch == '"') comillas = !comillas;
            else if (ch == ',' && !comillas) coma = i;
        }
        String atributos = coma < 0 ? info : info.substring(0, coma);
        String nombre = coma < 0 ? "" : info.substring(coma + 1).trim();
        String tvgId = "", logo = "", grupo = "", tvgNombre = "";
        Matcher m = ATRIBUTO.matcher(atributos);
        while (m.find()) {
            String valor = m.group(2).trim();
            switch (m.group(1).toLowerCase()) {
                case "tvg-id":      tvgId = valor; break;
                case "tvg-logo":    logo = valor; break;
                case "group-title": grupo = valor; break;
                case "tvg-name":    tvgNombre = valor; break;
            }
        }
        if (nombre.isEmpty()) nombre = tvgNombre.isEmpty() ? url : tvgNombre;
        Canal c = new Canal(nombre, Datos.compartir(grupo), Datos.compartir(logo), url, fuente,
                Datos.compartir(tvgId));
        c.deXtream = xtream;
        c.adulto = Datos.esGrupoAdulto(grupo);
        return c;
    }
}
