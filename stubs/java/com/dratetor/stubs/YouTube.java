/*
 * Reemplazo de YouTube para los tráilers, sobre stubs/data/trailers.tsv:
 *  www.youtube.com/results?search_query=...: página con "videoId" y "title":{"runs":[{"text":...}]} de los
 *    vídeos cuyo título comparte palabras con la búsqueda, los de más coincidencias primero.
 *  videoapp.example/app/trailer?v=ID: la página que carga el WebView. Su script define alternar(),
 *    adelantar() y atrasar() y avisa a la app con Android.viendo(), termino() y fallo(); un vídeo
 *    desconocido o marcado "bloqueado" falla. El tráiler (30 s de audio) sale de /app/medio/ID.wav.
 */
package com.dratetor.stubs;

import static com.dratetor.stubs.Servidores.*;

import com.sun.net.httpserver.*;

import java.io.*;
import java.nio.charset.*;
import java.util.*;
import java.util.regex.*;

/**
 * Imitates YouTube search results and a trailer player page over trailers.tsv. Search drops words
 * shorter than three letters and a set of filler words, then ranks videos by how many of their
 * title words match. Every result claims a 0:30 length. The player is not YouTube's embed: it
 * plays a WAV file through a plain video element and reports to the Android bridge.
 */
class YouTube {

    private static final Set<String> SIN_PESO = Set.of("trailer", "oficial", "official", "espanol", "latino",
            "teaser", "the", "and", "los", "las", "del", "una", "con", "por");
    private static final Pattern MEDIO = Pattern.compile("/app/medio/([\\w-]{11})\\.wav");

    static void buscar(HttpExchange x) throws IOException {
        if (!x.getRequestURI().getPath().equals("/results")) { texto(x, 404, "Not found"); return; }
        String consulta = parametros(x).getOrDefault("search_query", "");
        List<String> q = new ArrayList<>();
        for (String w : palabras(consulta)) if (w.length() >= 3 && !SIN_PESO.contains(w)) q.add(w);
        List<String[]> hallados = new ArrayList<>();
        for (String[] f : tabla("trailers.tsv")) {
            int n = 0;
            for (String w : palabras(f[1])) if (q.contains(w)) n++;
            if (n > 0) hallados.add(new String[]{f[0], f[1], String.valueOf(n)});
        }
        hallados.sort((a, b) -> Integer.parseInt(b[2]) - Integer.parseInt(a[2]));
        List<String> items = new ArrayList<>();
        for (String[] h : hallados)
            items.add("{\"videoRenderer\":{\"videoId\":\"" + h[0] + "\",\"title\":{\"runs\":[{\"text\":"
                    + js(h[1]) + "}]},\"lengthText\":{\"simpleText\":\"0:30\"}}}");
        String html = "<!DOCTYPE html><html><head><title>" + escapar(consulta) + " - YouTube</title></head><body>\n"
                + "<script>var ytInitialData = {\"contents\":[" + String.join(",\n", items) + "]};</script>\n</body></html>\n";
        responder(x, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    static void trailer(HttpExchange x) throws IOException {
        String ruta = x.getRequestURI().getPath();
        Matcher m = MEDIO.matcher(ruta);
        String[] video = null;
        String id = m.matches() ? m.group(1) : parametros(x).getOrDefault("v", "");
        for (String[] f : tabla("trailers.tsv")) if (f[0].equals(id)) video = f;
        if (m.matches() && video != null) { Medios.wav(x, id, 30); return; }
        if (!ruta.equals("/app/trailer")) { texto(x, 404, "Not found"); return; }
        boolean sirve = video != null && !(video.length > 2 && video[2].equals("bloqueado"));
        String html = "<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width\"><title>"
                + (video == null ? "" : escapar(video[1])) + "</title>\n"
                + "<style>html,body{margin:0;height:100%;background:#000}video{width:100%;height:100%}</style></head><body>\n"
                + (sirve ? "<video id=\"v\" autoplay playsinline src=\"/app/medio/" + id + ".wav\"></video>\n" : "")
                + "<script>\nvar v = document.getElementById('v');\n"
                + "function alternar() { if (v) { if (v.paused) v.play(); else v.pause(); } }\n"
                + "function adelantar() { if (v) v.currentTime = Math.min(v.duration || 0, v.currentTime + 10); }\n"
                + "function atrasar() { if (v) v.currentTime = Math.max(0, v.currentTime - 10); }\n"
                + "if (!v) Android.fallo();\n"
                + "else {\n  v.addEventListener('playing', function () { Android.viendo(); });\n"
                + "  v.addEventListener('ended', function () { Android.termino(); });\n"
                + "  v.addEventListener('error', function () { Android.fallo(); });\n}\n</script>\n</body></html>\n";
        responder(x, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    private static String escapar(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
