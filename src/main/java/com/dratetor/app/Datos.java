package com.dratetor.app;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Estado global simple. Los canales se reparten en 3 listas según su tipo
 * (tv / series / películas) para que las vistas las recorran sin refiltrar.
 */
public class Datos {

    public static final int TV = 0, SERIES = 1, PELICULAS = 2;

    public static final List<Canal> todos = new ArrayList<>();
    public static final List<Canal> tv = new ArrayList<>();
    public static final List<Canal> series = new ArrayList<>();
    public static final List<Canal> peliculas = new ArrayList<>();

    public static String tmdbClave = "";
    public static String avisoPortada = "";
    public static long vencePortada = 0;
    public static String epgUrl = "";
    public static String osClave = "", osUsuario = "", osContrasena = "";
    /** Orden de los grupos. */
    public static final List<String> ordenGrupos = new ArrayList<>();

    /** Recuerda las cadenas ya vistas: las guarda 1 sola vez y todos los canales comparten
     *  esa misma referencia. */
    private static final Map<String, String> COMPARTIDOS = new HashMap<>();

    /**
     * Equal strings return the first instance stored. Null and empty are returned unchanged and
     * never stored. The map only grows until limpiarCompartidos.
     */
    public static String compartir(String s) {
        if (s == null || s.isEmpty()) return s;
        String previo = COMPARTIDOS.get(s);
        if (previo != null) return previo;
        COMPARTIDOS.put(s, s);
        return s;
    }

    public static void limpiarCompartidos() {
        COMPARTIDOS.clear();
    }

    public static boolean esGrupoAdulto(String grupo) {
        if (grupo == null) return false;
        String g = grupo.toLowerCase();
        return g.contains("adult") || g.contains("xxx") || g.contains("18+")
                || g.contains("+18") || g.contains("porno") || g.contains("erotic");
    }

    /** Diapositiva personalizada del carrusel. */
    public static class SlideCfg {
        public String tipo = "";
        public String nombre = "";
        public String titulo = "";
        public String texto = "";
        public String imagen = "";
    }
    public static final List<SlideCfg> slides = new ArrayList<>();

    /** Cola global de canales. */
    public static final List<Canal> cola = new ArrayList<>();
    public static boolean cargado = false;
    public static volatile boolean descargando = false;

    /** Modo ligero de series. */
    public static boolean seriesLigeras = false;
    /** Adultos: ocultos por defecto. */
    public static boolean mostrarAdultos = false;

    /** Sube cada vez que se reclasifica el contenido. */
    public static int generacion = 0;
    private static final java.util.regex.Pattern PATRON_EPISODIO = java.util.regex.Pattern.compile(
            "[Ss]\\d{1,2}[Ee]\\d{1,2}|\\b\\d{1,2}x\\d{2}\\b|(?i)\\b(episode|episodio)\\s*\\d+\\b"
                    + "|(?i)\\bT\\d{1,2}\\s*E\\d{1,2}\\b|(?i)\\bcap(?:\u00edtulo|itulo)?\\s*\\.?\\s*\\d+\\b"
                    + "|(?i)\\bE\\d{1,3}\\b");

    public static void cargar(List<Canal> lista) {
        todos.clear();
        todos.addAll(lista);
        cargado = true;
        reclasificar();
    }

    public static void reclasificar() {
        tv.clear();
        series.clear();
        peliculas.clear();
        for (Canal c : todos) {
            if (!mostrarAdultos && c.adulto) continue;
            // A negative tipo means not yet classified. Once set it is kept, so later calls only
            // re-apply the adult filter and never recompute the type.
            if (c.tipo < 0) c.tipo = tipoDe(c);
            switch (c.tipo) {
                case SERIES: series.add(c); break;
                case PELICULAS: peliculas.add(c); break;
                default: tv.add(c);
            }
        }
        // Bumped on every pass so views can tell that the three lists were rebuilt.
        generacion++;
    }

    public static int tipoDe(Canal c) {
        String u = c.url == null ? "" : c.url.toLowerCase();
        String limpio = u.split("\\?")[0];

        /* Patrones de ruta (más fiables que la extensión):
           /series/...  → serie
           /movie/...   → película */
        boolean rutaSerie = u.contains("/series/") || u.contains("/serie/");
        boolean rutaMovie = u.contains("/movie/") || u.contains("/movies/") || u.contains("/pelicula");
        // A series route wins over a movie route when both appear.
        if (rutaSerie) return SERIES;
        if (rutaMovie) return PELICULAS;

        /* Directo. */
        if (limpio.endsWith(".m3u8")) return TV;

        boolean esVideo = limpio.endsWith(".mp4") || limpio.endsWith(".mkv") || limpio.endsWith(".avi")
                || limpio.endsWith(".m4v") || limpio.endsWith(".mov") || limpio.endsWith(".mpeg4");

        /* Xtream: sin extensión de vídeo es TV; con ella, serie si el grupo o el nombre
           lo indican y película en otro caso. */
        if (c.deXtream) {
            // Only reached when the URL has no route pattern and no .m3u8 ending.
            if (!esVideo) return TV;
            // Trimmed here because of the exact equals checks below. The M3U branch does not trim.
            String g = c.grupo == null ? "" : c.grupo.toLowerCase().trim();
            // "saga" is tested before the series rules, so a saga group whose titles look like
            // episodes still counts as movies.
            if (g.contains("saga")) return PELICULAS;
            if (g.contains("serie") || g.equals("television") || g.equals("televisión")
                    || esEpisodio(c.nombre)) return SERIES;
            return PELICULAS;
        }

        /* Lista M3U normal (no Xtream), leyendo también el nombre.
           Si trae tvg-id, es canal de TV. */
        if (c.tvgId != null && !c.tvgId.trim().isEmpty()) return TV;
        if (!esVideo) return TV;
        String g = c.grupo == null ? "" : c.grupo.toLowerCase();
        if (g.contains("saga")) return PELICULAS;       // las sagas de películas mandan
        if (esEpisodio(c.nombre)) return SERIES;         // "Serie S01E01", "1x04", episode 5 …
        if (g.contains("serie")) return SERIES;
        if (grupoEsDeCanales(g)) return TV;
        return PELICULAS;
    }

    /** ¿El título parece un episodio? ("S07E02", "1x04", "E12", "capítulo 12", "episode 5"…). */
    private static boolean esEpisodio(String nombre) {
        // Uses find, so the pattern may appear anywhere in the title.
        return nombre != null && PATRON_EPISODIO.matcher(nombre).find();
    }

    /** ¿El grupo es claramente de canales de TV (no de películas sueltas)? */
    private static boolean grupoEsDeCanales(String g) {
        // " tv" and "tv " match only where "tv" touches a space, so a group that is just "tv"
        // matches neither.
        String[] b = {"anim", "infantil", "kids", "niños", "noticias", "news", "deporte", "sport",
                "entretenimiento", "entertainment", "documental", "documentary", "music", "música",
                "musica", "general", "canal", "channel", "en vivo", "live", " tv", "tv "};
        for (String p : b) if (g.contains(p)) return true;
        return false;
    }

    public static List<Canal> de(int tipo) {
        switch (tipo) {
            case SERIES: return series;
            case PELICULAS: return peliculas;
            default: return tv;
        }
    }

    public static String titulo(int tipo) {
        switch (tipo) {
            case SERIES: return Idioma.t("series");
            case PELICULAS: return Idioma.t("peliculas");
            default: return Idioma.t("television");
        }
    }
}
