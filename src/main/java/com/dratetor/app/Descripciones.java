/*
 * Looks up movie and series metadata on the TMDB web API from a channel name and hands the result
 * to a callback. buscar, buscarCompleta and buscarDetalle all follow the same path. Each one
 * cleans the channel name into a search title, checks a shared cache keyed by kind, lowercased
 * title, mode and language code, and otherwise runs the network work on a background executor that
 * posts the result to the Android main thread. A search result is accepted only when its
 * normalized title or original title equals the requested one, with Spanish-language retries when
 * the overview comes back empty. The cheap mode stops after the search, while the full and detail
 * modes make a second request by id for runtime, genres, credits and images.
 */
package com.dratetor.app;

import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.Normalizer;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class Descripciones {

    /**
     * Filled on a worker thread and then shared by every callback for the same cache key. Text
     * fields default to empty strings, not null, so readers can test isEmpty directly. fondos is
     * only filled by the detail path and holds at most four distinct backdrop URLs.
     */
    public static class Info {
        public String titulo = "", detalle = "", texto = "",
                poster = "", fondo = "", genero = "", duracion = "";
        public int id = 0;
        public double nota = 0;
        public String pais = "";
        public String fecha = "";
        public boolean proximamente = false;
        public String original = "";
        public String director = "", actores = "";
        public final java.util.List<String> fondos = new java.util.ArrayList<>();
    }

    /**
     * Receives null when there is no API key, the cleaned title is empty, no search result matches
     * the title, or the lookup throws.
     */
    public interface AlListo { void alListo(Info info); }

    /**
     * Turns the numeric genre_ids of search results into Spanish names for the cheap mode; ids not
     * in this table are silently skipped.
     */
    private static final Map<Integer, String> GENEROS = new HashMap<>();
    static {
        GENEROS.put(28,"Acción"); GENEROS.put(12,"Aventura"); GENEROS.put(16,"Animación");
        GENEROS.put(35,"Comedia"); GENEROS.put(80,"Crimen"); GENEROS.put(99,"Documental");
        GENEROS.put(18,"Drama"); GENEROS.put(10751,"Familia"); GENEROS.put(14,"Fantasía");
        GENEROS.put(36,"Historia"); GENEROS.put(27,"Terror"); GENEROS.put(10402,"Música");
        GENEROS.put(9648,"Misterio"); GENEROS.put(10749,"Romance"); GENEROS.put(878,"Ciencia ficción");
        GENEROS.put(53,"Suspenso"); GENEROS.put(10752,"Bélica"); GENEROS.put(37,"Western");
        GENEROS.put(10759,"Acción y aventura"); GENEROS.put(10762,"Infantil");
        GENEROS.put(10763,"Noticias"); GENEROS.put(10764,"Reality");
        GENEROS.put(10765,"Ciencia ficción y fantasía"); GENEROS.put(10766,"Telenovela");
        GENEROS.put(10767,"Talk show"); GENEROS.put(10768,"Guerra y política");
    }

    // Caché compartida de resultados por tipo, título e idioma
    private static final Map<String, Info> cache = new HashMap<>();
    /**
     * Background results are posted through this main-looper handler, but cache hits call the
     * callback directly on the calling thread, synchronously.
     */
    private static final Handler ui = new Handler(Looper.getMainLooper());

    /**
     * Captures the first four-digit number in parentheses, so "Película (2003)" yields "2003".
     */
    private static final Pattern ANO = Pattern.compile("\\((\\d{4})\\)");

    // Pool con cola LIFO y 3 threads: lo último pedido se procesa primero
    private static final ExecutorService cola =
            new ThreadPoolExecutor(3, 3, 0, TimeUnit.MILLISECONDS,
                    new LinkedBlockingDeque<Runnable>() {
                        // ThreadPoolExecutor only calls offer once all three core threads are
                        // busy; inserting at the head makes the newest request the next to run.
                        // The deque is unbounded, so offer never rejects a task.
                        @Override public boolean offer(Runnable r) { return super.offerFirst(r); }
                    });

    /**
     * Callbacks waiting on a query that is still running, keyed exactly like the cache; only
     * interna reads and writes this map.
     */
    private static final Map<String, java.util.List<AlListo>> enCurso = new HashMap<>();

    /**
     * Cheap mode: one search request, with the genre names taken from the local table.
     */
    public static void buscar(Canal c, boolean esSerie, AlListo alListo) {
        interna(c, esSerie, false, alListo);
    }

    /**
     * Full mode adds a second request by id; it is cached under a separate ":full" key, so cheap
     * and full results never overwrite each other.
     */
    public static void buscarCompleta(Canal c, boolean esSerie, AlListo alListo) {
        interna(c, esSerie, true, alListo);
    }

    // Detalle enriquecido: director, reparto y fondos extra
    private static final ExecutorService colaDetalle = Executors.newSingleThreadExecutor();
    /**
     * Uses its own single-thread executor and the ":detalle" cache key; it does not use enCurso,
     * so concurrent calls with the same key each run their own query.
     */
    public static void buscarDetalle(Canal c, boolean esSerie, AlListo alListo) {
        String apiKey = Datos.tmdbClave;
        if (apiKey == null || apiKey.isEmpty()) { alListo.alListo(null); return; }
        String titulo = limpiarTitulo(c.nombre);
        if (titulo.isEmpty()) { alListo.alListo(null); return; }
        // For a series named "Lost [HD]", and Idioma.tmdb() returning "es-MX", the key is
        // "tv:lost:detalle:es-MX"; a year in the name goes in too, as in "mv:matrix:1999:detalle:es-MX".
        final String ano = extraerAno(c.nombre);
        String clave = (esSerie ? "tv:" : "mv:") + titulo.toLowerCase() + (ano.isEmpty() ? "" : ":" + ano)
                + ":detalle:" + Idioma.tmdb();
        // containsKey is used rather than a null check, so a failed lookup stored as null is also
        // a hit and returns null without retrying. Nothing in this class ever clears the cache.
        synchronized (cache) { if (cache.containsKey(clave)) { alListo.alListo(cache.get(clave)); return; } }
        colaDetalle.execute(() -> {
            Info info = consultarDetalle(apiKey, titulo, ano, esSerie);
            synchronized (cache) { cache.put(clave, info); }
            ui.post(() -> alListo.alListo(info));
        });
    }

    /**
     * Runs a verified search, then makes one request by id with credits and images appended. Any
     * exception anywhere returns null and discards the search data too, unlike consultar, which
     * keeps it when step 2 fails.
     */
    private static Info consultarDetalle(String apiKey, String titulo, String ano, boolean esSerie) {
        try {
            String tipo = esSerie ? "tv" : "movie";
            JSONObject barato = buscarVerificadoIdiomas(apiKey, titulo, ano, esSerie);
            if (barato == null) return null;
            Info info = new Info();
            info.id = barato.optInt("id", 0);
            info.titulo = barato.optString(esSerie ? "name" : "title", "");
            info.texto  = barato.optString("overview", "");
            info.nota = barato.optDouble("vote_average", 0);
            info.fecha = barato.optString(esSerie ? "first_air_date" : "release_date", "");
            info.proximamente = esProximamente(info.fecha);
            info.original = barato.optString(esSerie ? "original_name" : "original_title", "");
            String p = barato.optString("poster_path", "");
            if (!p.isEmpty()) info.poster = "https://image.tmdb.org/t/p/w500" + p;
            String b = barato.optString("backdrop_path", "");
            // The search backdrop is seeded as the first element of fondos so the image loop below
            // can deduplicate against it and count it toward the limit of four.
            if (!b.isEmpty()) { info.fondo = "https://image.tmdb.org/t/p/w1280" + b; info.fondos.add(info.fondo); }
            // Without a positive id no detail URL can be built, so the search-only fields are
            // returned.
            if (info.id <= 0) return info;
            // Una sola llamada con credits + images
            String url = "https://api.themoviedb.org/3/" + tipo + "/" + info.id
                    + "?api_key=" + URLEncoder.encode(apiKey, "UTF-8")
                    + "&language=" + Idioma.tmdb() + "&append_to_response=images,credits";
            JSONObject det = new JSONObject(get(url));
            // The search may have come from a Spanish fallback in buscarVerificadoIdiomas; when
            // Idioma.es() is false, non-empty text from this request in the Idioma.tmdb() language
            // replaces it.
            if (!Idioma.es()) {
                String tl = det.optString(esSerie ? "name" : "title", "");
                if (!tl.isEmpty()) info.titulo = tl;
                String ov = det.optString("overview", "");
                if (!ov.isEmpty()) info.texto = ov;
            }
            // Género completo y duración
            JSONArray gr = det.optJSONArray("genres");
            if (gr != null) {
                StringBuilder sb = new StringBuilder();
                // At most four genre names are joined with " - ", so Drama and Crimen give "Drama
                // - Crimen". The full mode of consultar stops at three.
                for (int i = 0; i < gr.length() && i < 4; i++) {
                    String g = gr.getJSONObject(i).optString("name", "");
                    if (!g.isEmpty()) { if (sb.length() > 0) sb.append(" - "); sb.append(g); }
                }
                info.genero = sb.toString();
            }
            int rt = 0;
            if (esSerie) {
                JSONArray ert = det.optJSONArray("episode_run_time");
                if (ert != null && ert.length() > 0) rt = ert.optInt(0);
            } else rt = det.optInt("runtime", 0);
            // A runtime of 135 gives "2h 15min", 60 gives "1h 0min" and 45 gives "45min"; zero or
            // a missing value leaves duracion empty.
            if (rt > 0) info.duracion = rt >= 60 ? (rt / 60) + "h " + (rt % 60) + "min" : rt + "min";
            // País de producción
            JSONArray pc = det.optJSONArray("production_countries");
            // Only the first production country is kept.
            if (pc != null && pc.length() > 0) info.pais = pc.getJSONObject(0).optString("name", "");
            JSONObject credits = det.optJSONObject("credits");
            if (credits != null) {
                JSONArray cast = credits.optJSONArray("cast");
                if (cast != null) {
                    StringBuilder a = new StringBuilder();
                    // The first three cast entries are joined with ", "; blank names are skipped
                    // but still count toward the three.
                    for (int i = 0; i < cast.length() && i < 3; i++) {
                        String nm = cast.getJSONObject(i).optString("name", "");
                        if (!nm.isEmpty()) { if (a.length() > 0) a.append(", "); a.append(nm); }
                    }
                    info.actores = a.toString();
                }
                JSONArray crew = credits.optJSONArray("crew");
                if (crew != null) {
                    // The first crew entry whose job is exactly "Director" wins, and the loop
                    // stops there.
                    for (int i = 0; i < crew.length(); i++) {
                        JSONObject c = crew.getJSONObject(i);
                        if ("Director".equals(c.optString("job", ""))) {
                            info.director = c.optString("name", ""); break;
                        }
                    }
                }
            }
            // Series usually have no Director crew entry, so up to two creators fill the field
            // instead.
            if (esSerie && info.director.isEmpty()) {
                JSONArray cb = det.optJSONArray("created_by");
                if (cb != null) {
                    StringBuilder a = new StringBuilder();
                    for (int i = 0; i < cb.length() && i < 2; i++) {
                        String nm = cb.getJSONObject(i).optString("name", "");
                        if (!nm.isEmpty()) { if (a.length() > 0) a.append(", "); a.append(nm); }
                    }
                    info.director = a.toString();
                }
            }
            JSONObject images = det.optJSONObject("images");
            if (images != null) {
                JSONArray bds = images.optJSONArray("backdrops");
                // The loop stops when fondos reaches four entries, counting the search backdrop.
                // For example, one search backdrop plus three new file paths fills it, and
                // repeated URLs are skipped.
                if (bds != null) for (int i = 0; i < bds.length() && info.fondos.size() < 4; i++) {
                    String f = bds.getJSONObject(i).optString("file_path", "");
                    if (f.isEmpty()) continue;
                    String u = "https://image.tmdb.org/t/p/w1280" + f;
                    if (!info.fondos.contains(u)) info.fondos.add(u);
                }
            }
            return info;
        } catch (Exception e) { return null; }
    }

    /**
     * Shared by both cheap and full mode. Callers go through the cache check, then registration in
     * enCurso, then submission to the LIFO pool, so that only the first caller for a key starts a
     * query.
     */
    private static void interna(Canal c, boolean esSerie, boolean completa, AlListo alListo) {
        String apiKey = Datos.tmdbClave;
        if (apiKey == null || apiKey.isEmpty()) { alListo.alListo(null); return; }
        String titulo = limpiarTitulo(c.nombre);
        if (titulo.isEmpty()) { alListo.alListo(null); return; }

        // "Matrix (1999) [HD]" in cheap mode is cleaned to "Matrix", so with Idioma.tmdb()
        // returning "es-MX" the key is "mv:matrix:1999:es-MX". The year filters the search, so it
        // is part of the key too.
        final String ano = extraerAno(c.nombre);
        String clave = (esSerie ? "tv:" : "mv:") + titulo.toLowerCase() + (ano.isEmpty() ? "" : ":" + ano)
                + (completa ? ":full" : "") + ":" + Idioma.tmdb();
        synchronized (cache) {
            if (cache.containsKey(clave)) { alListo.alListo(cache.get(clave)); return; }
        }

        synchronized (enCurso) {
            java.util.List<AlListo> lista = enCurso.get(clave);
            // A query for this key is already running, so this callback joins its list and is
            // called when that query finishes.
            if (lista != null) { lista.add(alListo); return; }
            lista = new java.util.ArrayList<>();
            lista.add(alListo);
            enCurso.put(clave, lista);
        }

        // The result is cached before the waiting list is removed, so callers that check the cache
        // after the put get the stored value. Every waiting callback is posted with the same Info
        // instance, which may be null.
        cola.execute(() -> {
            Info info = consultar(apiKey, titulo, ano, esSerie, completa);
            synchronized (cache) { cache.put(clave, info); }
            java.util.List<AlListo> listeners;
            synchronized (enCurso) { listeners = enCurso.remove(clave); }
            if (listeners != null) for (AlListo l : listeners) {
                ui.post(() -> l.alListo(info));
            }
        });
    }

    // ── Verificación de identidad ──
    // Compara el título real del canal contra el título devuelto antes de aceptar el resultado.
    public static String claveBusqueda(String s) {
        // NFD splits accented letters into a base letter plus combining marks, MARCAS_TILDE
        // removes the marks, and ROOT lowercasing avoids locale-specific case rules. For example,
        // "Fantasía" becomes "fantasia".
        if (s == null) return "";
        String n = Normalizer.normalize(s, Normalizer.Form.NFD);
        return MARCAS_TILDE.matcher(n).replaceAll("").toLowerCase(Locale.ROOT);
    }
    private static String llaveNombre(String s) {
        // All characters outside a-z and 0-9 are dropped, so "Spider-Man: Homecoming" becomes
        // "spidermanhomecoming". A title with no Latin letters or digits yields an empty key.
        return claveBusqueda(s == null ? "" : s).replaceAll("[^a-z0-9]", "");
    }

    /**
     * Walks the results in API order and keeps the first title match as a fallback, but prefers
     * the first match with a non-empty overview. An empty requested key or no match returns null.
     */
    private static JSONObject elegirVerificado(JSONArray res, String titulo, boolean esSerie) {
        String pedido = llaveNombre(titulo);
        if (pedido.isEmpty()) return null;
        JSONObject exacto = null, conDatos = null;
        for (int i = 0; i < res.length(); i++) {
            JSONObject r = res.optJSONObject(i);
            if (r == null) continue;
            String nombre = r.optString(esSerie ? "name" : "title", "");
            String original = r.optString(esSerie ? "original_name" : "original_title", "");
            if (!pedido.equals(llaveNombre(nombre)) && !pedido.equals(llaveNombre(original))) continue;
            if (exacto == null) exacto = r;
            if (!r.optString("overview", "").isEmpty()) { conDatos = r; break; }
        }
        return conDatos != null ? conDatos : exacto;
    }

    /**
     * Network and JSON errors propagate to the caller. An empty or missing results array returns
     * null before any title matching is done.
     */
    private static JSONObject buscarVerificado(String apiKey, String titulo, String ano,
                                               boolean esSerie, String idioma) throws Exception {
        String tipo = esSerie ? "tv" : "movie";
        StringBuilder url = new StringBuilder("https://api.themoviedb.org/3/search/").append(tipo)
                .append("?api_key=").append(URLEncoder.encode(apiKey, "UTF-8"))
                .append("&language=").append(idioma)
                .append("&query=").append(URLEncoder.encode(titulo, "UTF-8"));
        // Solo se fuerza el año si el título del canal lo traía.
        if (!ano.isEmpty()) url.append(esSerie ? "&first_air_date_year=" : "&year=").append(ano);
        JSONObject root = new JSONObject(get(url.toString()));
        JSONArray res = root.optJSONArray("results");
        if (res == null || res.length() == 0) return null;
        return elegirVerificado(res, titulo, esSerie);
    }

    private static JSONObject buscarVerificadoIdiomas(String apiKey, String titulo, String ano,
                                                      boolean esSerie) throws Exception {
        // First searches in the Idioma.tmdb() language. If Idioma.es() is true and that code is
        // not es-MX, a missing match or empty overview triggers an es-MX retry, which replaces the
        // first result only if it was null or the retry has an overview.
        JSONObject datos = buscarVerificado(apiKey, titulo, ano, esSerie, Idioma.tmdb());
        if (Idioma.es() && !"es-MX".equals(Idioma.tmdb())
                && (datos == null || datos.optString("overview", "").isEmpty())) {
            JSONObject mx = buscarVerificado(apiKey, titulo, ano, esSerie, "es-MX");
            if (mx != null && (datos == null || !mx.optString("overview", "").isEmpty())) datos = mx;
        }
        // When Idioma.es() is false and the first attempt gave nothing usable, es-ES is tried,
        // then es-MX. Any Spanish match replaces datos even with an empty overview, and the
        // callers' detail requests restore text in the Idioma.tmdb() language where they can.
        if (!Idioma.es() && (datos == null || datos.optString("overview", "").isEmpty())) {
            JSONObject es = buscarVerificado(apiKey, titulo, ano, esSerie, "es-ES");
            if (es == null || es.optString("overview", "").isEmpty()) {
                JSONObject mx = buscarVerificado(apiKey, titulo, ano, esSerie, "es-MX");
                if (mx != null && (es == null || !mx.optString("overview", "").isEmpty())) es = mx;
            }
            if (es != null) datos = es;
        }
        return datos;
    }

    // ── Limpieza de título ──

    private static final java.util.regex.Pattern MARCAS_TILDE =
            java.util.regex.Pattern.compile("\\p{M}+");

    // "El señor de los anillos [HD]" → "El señor de los anillos"
    // "S01E01 - Piloto"              → título de episodio, no buscar
    static String limpiarTitulo(String s) {
        // Quita "(2003)"
        s = s.replaceAll("\\(\\d{4}\\)", " ");
        // Quita marcas de episodio "S01E01", "s1e2" y lo que sigue
        s = s.replaceAll("(?i)\\bs\\d{1,2}\\s?e\\d{1,2}\\b.*", " ");
        // Corta en el separador " — "
        int p = s.indexOf(" — "); if (p > 0) s = s.substring(0, p);
        // Corta desde el primer corchete
        int k = s.indexOf('['); if (k > 0) s = s.substring(0, k);
        // Collapses the gaps left by the replacements. "Matrix (1999) [HD]" becomes "Matrix
        // [HD]", is cut at the bracket and trimmed to "Matrix". "S01E01 - Piloto" becomes empty,
        // so callers report null. The " — " and bracket cuts only apply when the match is not at
        // index 0.
        return s.trim().replaceAll("\\s+", " ");
    }

    // "El señor X (2003) [HD]" → "2003"
    static String extraerAno(String s) {
        // Only the first parenthesized year is used; without one the search runs with no year
        // filter.
        Matcher m = ANO.matcher(s);
        return m.find() ? m.group(1) : "";
    }

    // Fecha "yyyy-MM-dd" posterior a hoy
    static boolean esProximamente(String fecha) {
        // Empty strings and a bare year are shorter than ten characters and return false.
        // Otherwise the first ten characters are parsed strictly and compared with local midnight
        // today, so a release dated today is not upcoming but one dated tomorrow is; unparseable
        // input also returns false.
        if (fecha == null || fecha.length() < 10) return false;
        try {
            java.text.SimpleDateFormat f =
                new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US);
            f.setLenient(false);
            java.util.Date d = f.parse(fecha.substring(0, 10));
            java.util.Calendar hoy = java.util.Calendar.getInstance();
            hoy.set(java.util.Calendar.HOUR_OF_DAY, 0);
            hoy.set(java.util.Calendar.MINUTE, 0);
            hoy.set(java.util.Calendar.SECOND, 0);
            hoy.set(java.util.Calendar.MILLISECOND, 0);
            return d != null && d.after(hoy.getTime());
        } catch (Exception e) {
            return false;
        }
    }

    // ── Helpers HTTP ──

    private static String get(String urlStr) throws Exception {
        // Both timeouts are eight seconds. For HTTP error statuses, getInputStream throws, and
        // callers turn that into a null result. Lines are joined with no separator, which is
        // harmless for JSON.
        HttpURLConnection con = (HttpURLConnection) new URL(urlStr).openConnection();
        con.setConnectTimeout(8000);
        con.setReadTimeout(8000);
        con.setRequestProperty("Accept", "application/json");
        StringBuilder sb = new StringBuilder();
        try (BufferedReader br = new BufferedReader(
                new InputStreamReader(con.getInputStream(), java.nio.charset.StandardCharsets.UTF_8))) {
            String l;
            while ((l = br.readLine()) != null) sb.append(l);
        }
        return sb.toString();
    }

    /**
     * Step 1 fills the fields from the verified search and builds detalle. Step 2 runs only in
     * full mode, and its failures are swallowed so the step 1 data is still returned.
     */
    private static Info consultar(String apiKey, String titulo, String ano,
                                  boolean esSerie, boolean completa) {
        try {
            String tipo = esSerie ? "tv" : "movie";

            // Paso 1: búsqueda verificada; el resultado debe coincidir con el
            // título pedido (normalizado) en su nombre o nombre original.
            JSONObject search = buscarVerificadoIdiomas(apiKey, titulo, ano, esSerie);
            if (search == null) return null;

            Info info = new Info();
            info.id = search.optInt("id", 0);
            info.titulo = search.optString(esSerie ? "name" : "title", "");
            info.texto  = search.optString("overview", "");
            String fecha = search.optString(esSerie ? "first_air_date" : "release_date", "");
            info.fecha = fecha; info.proximamente = esProximamente(fecha);
            // A release date starting "1999" with nota 8.2 gives detalle "1999  ·  ★ 8.2". A zero
            // rating leaves just "1999", and a missing date leaves just "★ 8.2".
            String anoRes = fecha.length() >= 4 ? fecha.substring(0, 4) : "";
            double nota = search.optDouble("vote_average", 0);

            StringBuilder det = new StringBuilder();
            if (!anoRes.isEmpty()) det.append(anoRes);
            if (nota > 0) {
                if (det.length() > 0) det.append("  ·  ");
                det.append("★ ").append(String.format(Locale.US, "%.1f", nota));
            }
            info.detalle = det.toString();

            String poster = search.optString("poster_path", "");
            if (!poster.isEmpty()) info.poster = "https://image.tmdb.org/t/p/w500" + poster;
            String back = search.optString("backdrop_path", "");
            if (!back.isEmpty()) info.fondo = "https://image.tmdb.org/t/p/w1280" + back;

            JSONArray gids = search.optJSONArray("genre_ids");
            if (gids != null) {
                StringBuilder gen = new StringBuilder();
                // Only the first three ids are examined, and unknown ids still use up a slot, so
                // [18, 99999, 80] gives "Drama - Crimen".
                for (int i = 0; i < gids.length() && i < 3; i++) {
                    String g = GENEROS.get(gids.optInt(i));
                    if (g != null) {
                        if (gen.length() > 0) gen.append(" - ");
                        gen.append(g);
                    }
                }
                info.genero = gen.toString();
            }

            // The cheap mode, or a result without a positive id, returns the search-only data
            // here.
            if (!completa || info.id <= 0) return info; // modo barato

            // Paso 2: detalle con duración y género legible
            try {
                String durUrl = "https://api.themoviedb.org/3/" + tipo + "/" + info.id
                    + "?api_key=" + URLEncoder.encode(apiKey, "UTF-8")
                    + "&language=" + Idioma.tmdb();
                JSONObject det2 = new JSONObject(get(durUrl));
                if (!Idioma.es()) {
                    String tl = det2.optString(esSerie ? "name" : "title", "");
                    if (!tl.isEmpty()) info.titulo = tl;
                    String ov = det2.optString("overview", "");
                    if (!ov.isEmpty()) info.texto = ov;
                }
                // Series take the first entry of episode_run_time, and movies use runtime; both
                // default to 0, which leaves duracion empty.
                int rt = esSerie
                    ? (det2.optJSONArray("episode_run_time") != null
                       && det2.optJSONArray("episode_run_time").length() > 0
                       ? det2.optJSONArray("episode_run_time").optInt(0) : 0)
                    : det2.optInt("runtime", 0);
                if (rt > 0) {
                    info.duracion = rt >= 60 ? (rt / 60) + "h " + (rt % 60) + "min"
                                             : rt + "min";
                }
                // Género legible en el idioma pedido
                JSONArray gr = det2.optJSONArray("genres");
                if (gr != null) {
                    StringBuilder gen = new StringBuilder();
                    for (int i = 0; i < gr.length() && i < 3; i++) {
                        String g = gr.getJSONObject(i).optString("name", "");
                        if (!g.isEmpty()) {
                            if (gen.length() > 0) gen.append(" - ");
                            gen.append(g);
                        }
                    }
                    // The detail genres in the Idioma.tmdb() language replace the local-table
                    // names only when at least one non-empty name was found.
                    if (gen.length() > 0) info.genero = gen.toString();
                }
                // Imagen alternativa si no había backdrop en búsqueda
                if (info.fondo.isEmpty()) {
                    // The detail backdrop is used only when the search result had none.
                    String bp = det2.optString("backdrop_path", "");
                    if (!bp.isEmpty())
                        info.fondo = "https://image.tmdb.org/t/p/w1280" + bp;
                }
            } catch (Exception ignored) { }

            return info;
        } catch (Exception e) {
            return null;
        }
    }
}
