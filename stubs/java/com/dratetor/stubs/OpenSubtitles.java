/*
 * Reemplazo de OpenSubtitles (api.opensubtitles.com/api/v1) sobre stubs/data/subtitulos.tsv:
 *  login con os_usuario / os_contrasena del panel y la Api-Key os_clave (sin ella, 403);
 *  subtitles por query, languages, type, year, season_number y episode_number, ordenados por descargas;
 *  download (con el token del login) da el enlace a un .srt generado para ese archivo.
 */
package com.dratetor.stubs;

import static com.dratetor.stubs.Servidores.*;

import com.sun.net.httpserver.*;

import java.io.*;
import java.nio.charset.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.*;

class OpenSubtitles {

    private static final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private static final Pattern ARCHIVO = Pattern.compile("/api/v1/archivo/(\\d+)\\.srt");

    static void api(HttpExchange x) throws IOException {
        String ruta = x.getRequestURI().getPath();
        Matcher srt = ARCHIVO.matcher(ruta);
        if (srt.matches()) { srt(x, srt.group(1)); return; }
        Properties a = Panel.ajustes();
        if (!a.getProperty("os_clave", "").equals(x.getRequestHeaders().getFirst("Api-Key"))) {
            json(x, 403, "{\"message\":\"You cannot consume this service\",\"status\":403}");
            return;
        }
        Map<String, String> p = parametros(x);
        String auth = String.valueOf(x.getRequestHeaders().getFirst("Authorization"));
        if (ruta.equals("/api/v1/login")) {
            if (a.getProperty("os_usuario", "").equals(p.get("username"))
                    && a.getProperty("os_contrasena", "").equals(p.get("password"))) {
                String token = resumen(p.get("username") + System.nanoTime());
                tokens.add(token);
                json(x, 200, "{\"user\":{\"allowed_downloads\":100,\"level\":\"Sub leecher\"},\"token\":"
                        + js(token) + ",\"status\":200}");
            } else {
                json(x, 401, "{\"message\":\"Error, invalid username/password\",\"status\":401}");
            }
        } else if (ruta.equals("/api/v1/subtitles")) {
            List<String> q = palabras(p.get("query"));
            List<String> idiomas = Arrays.asList(p.getOrDefault("languages", "").split(","));
            List<String[]> filas = new ArrayList<>();
            for (String[] f : tabla("subtitulos.tsv")) {
                if (q.isEmpty() || !palabras(f[3]).containsAll(q)) continue;
                if ((!idiomas.contains("") && !idiomas.contains(f[1])) || (p.containsKey("type") && !p.get("type").equals(f[2]))
                        || (p.containsKey("year") && !p.get("year").equals(f[4]))
                        || (p.containsKey("season_number") && (f.length < 8 || !p.get("season_number").equals(f[6])))
                        || (p.containsKey("episode_number") && (f.length < 8 || !p.get("episode_number").equals(f[7])))) continue;
                filas.add(f);
            }
            if ("download_count".equals(p.get("order_by"))) {
                Comparator<String[]> orden = Comparator.comparingLong(f -> Long.parseLong(f[5]));
                filas.sort("asc".equals(p.get("order_direction")) ? orden : orden.reversed());
            }
            List<String> data = new ArrayList<>();
            for (String[] f : filas)
                data.add("{\"id\":" + js(f[0]) + ",\"type\":\"subtitle\",\"attributes\":{\"language\":"
                        + js(f[1]) + ",\"download_count\":" + f[5] + ",\"release\":" + js(f[3] + " " + f[4])
                        + ",\"feature_details\":{\"title\":" + js(f[3]) + ",\"year\":" + f[4] + ",\"feature_type\":"
                        + js(f[2].equals("episode") ? "Episode" : "Movie") + "},\"files\":[{\"file_id\":" + f[0]
                        + ",\"file_name\":" + js(f[3] + "." + f[1] + ".srt") + "}]}}");
            // This stub puts every match on one page and always reports total_pages 1, whereas the
            // real OpenSubtitles API splits large result sets into pages.
            json(x, 200, "{\"total_count\":" + data.size() + ",\"total_pages\":1,\"page\":1,\"data\":["
                    + String.join(",", data) + "]}");
        } else if (ruta.equals("/api/v1/download")) {
            if (!auth.startsWith("Bearer ") || !tokens.contains(auth.substring(7).trim())) {
                json(x, 401, "{\"message\":\"You must be logged in to download\",\"status\":401}");
                return;
            }
            for (String[] f : tabla("subtitulos.tsv")) {
                if (!f[0].equals(p.get("file_id"))) continue;
                // The requests and remaining counts are fixed here at 1 and 99 on every download,
                // whereas the real API counts each download against the user's daily quota, so
                // remaining goes down.
                json(x, 200, "{\"link\":" + js("https://api.opensubtitles.com/api/v1/archivo/" + f[0] + ".srt")
                        + ",\"file_name\":" + js(f[3] + "." + f[1] + ".srt") + ",\"requests\":1,\"remaining\":99}");
                return;
            }
            json(x, 404, "{\"message\":\"File not found\",\"status\":404}");
        } else {
            json(x, 404, "{\"message\":\"Not found\",\"status\":404}");
        }
    }

    // .srt de 12 líneas, una cada 5 s, en el idioma del archivo.
    private static void srt(HttpExchange x, String id) throws IOException {
        for (String[] f : tabla("subtitulos.tsv")) {
            if (!f[0].equals(id)) continue;
            StringBuilder b = new StringBuilder();
            for (int i = 1; i <= 12; i++)
                b.append(i).append('\n').append(String.format("00:%02d:%02d,000 --> 00:%02d:%02d,500\n", i * 5 / 60, i * 5 % 60,
                        (i * 5 + 3) / 60, (i * 5 + 3) % 60)).append(f[1].equals("es") ? "Diálogo " : "Line ").append(i)
                 .append(f[1].equals("es") ? " de " : " of ").append(f[3]).append("\n\n");
            responder(x, 200, "application/x-subrip; charset=utf-8", b.toString().getBytes(StandardCharsets.UTF_8));
            return;
        }
        texto(x, 404, "Not found");
    }
}
