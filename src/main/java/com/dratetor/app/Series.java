package com.dratetor.app;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Agrupación de capítulos por serie.
 *
 * Dos maneras de agrupar:
 *  · NORMAL: se agrupan los capítulos por el nombre base de la serie.
 *  · LIGERA: cada canal es ya una serie; sus episodios se cargan al abrirla.
 */
public class Series {

    /**
     * In normal mode agrupar fills every field. In light mode only nombre, representante and total
     * are set, and episodios stays empty until cargarCapitulos runs.
     */
    public static class Serie {
        public String nombre = "";
        /** Todos los episodios, ordenados por temporada y capítulo. */
        public final List<Canal> episodios = new ArrayList<>();
        /** Temporadas presentes (ordenadas). */
        public final List<Integer> temporadas = new ArrayList<>();
        /** Representante: el primer episodio (o el propio canal en modo ligero). */
        public Canal representante;
        /** Total de episodios. */
        public int total = 0;
        /** false = modo ligero: los episodios se cargan bajo demanda. */
        public boolean cargada = true;

        /** Episodios de una temporada, en el orden de la lista de episodios. */
        public List<Canal> deTemporada(int t) {
            List<Canal> salida = new ArrayList<>();
            for (Canal c : episodios) {
                // Episodes can come from Capitulos.leer without having been prepared. preparar
                // makes sure temporada is filled before it is compared.
                preparar(c);
                if (c.temporada == t) salida.add(c);
            }
            return salida;
        }

        public Canal primero() {
            // In light mode, before loading, episodios is empty, so the channel that stands for
            // the series is returned instead.
            return episodios.isEmpty() ? representante : episodios.get(0);
        }
    }

    /** S01E05 / S1E5 / s02e13 (un espacio opcional entre la temporada y la E). */
    private static final Pattern MARCA = Pattern.compile(
            "(?i)\\bS(\\d{1,2})\\s?E(\\d{1,3})\\b");

    /**
     * Rellena en el canal su baseSerie / temporada / episodio extraídos del
     * nombre (la marca SxxExx). Si no la hay, todo es la temporada 1 y su
     * base el nombre entero. Idempotente: no recalcula si ya lo hizo.
     */
    public static void preparar(Canal c) {
        // A non-null baseSerie marks the channel as already parsed. A later change to nombre is
        // not picked up.
        if (c.baseSerie != null) return;
        Matcher m = MARCA.matcher(c.nombre);
        String base;
        if (m.find()) {
            // For example, "Lost - S01E05 Pilot" gives the base "Lost - " (trimmed to "Lost"),
            // temporada 1 and episodio 5.
            base = c.nombre.substring(0, m.start());
            try { c.temporada = Integer.parseInt(m.group(1)); } catch (Exception e) { c.temporada = 1; }
            try { c.episodio = Integer.parseInt(m.group(2)); } catch (Exception e) { c.episodio = 0; }
        } else {
            // A name without the mark becomes its own series, with temporada 1 and episodio 0.
            base = c.nombre;
            c.temporada = 1;
            c.episodio = 0;
        }
        // quitamos separadores de cola del título de la serie
        base = base.replaceAll("[\\s\\-—·:]+$", "").trim();
        // se comparte vía pool para que las copias repetidas se fundan.
        c.baseSerie = Datos.compartir(base.isEmpty() ? c.nombre.trim() : base);
    }

    /** La base (título de la serie) de un nombre de canal. */
    public static String baseDe(String nombre) {
        Matcher m = MARCA.matcher(nombre);
        String base = m.find() ? nombre.substring(0, m.start()) : nombre;
        // This repeats the rule in preparar without the pool. If the two drift apart, titles and
        // grouping keys stop matching.
        base = base.replaceAll("[\\s\\-—·:]+$", "").trim();
        return base.isEmpty() ? nombre.trim() : base;
    }

    public static String baseDe(Canal c) { preparar(c); return c.baseSerie; }

    public static int temporadaDe(String nombre) {
        Matcher m = MARCA.matcher(nombre);
        // Up to two digits always fit an int, so no guard is needed here.
        return m.find() ? Integer.parseInt(m.group(1)) : 1;
    }

    public static int temporadaDe(Canal c) { preparar(c); return c.temporada; }

    public static int episodioDe(String nombre) {
        Matcher m = MARCA.matcher(nombre);
        return m.find() ? Integer.parseInt(m.group(2)) : 0;
    }

    public static int episodioDe(Canal c) { preparar(c); return c.episodio; }

    /** Nombre bonito del episodio: lo que va después de la marca SxxExx. */
    public static String tituloEpisodio(String nombre) {
        Matcher m = MARCA.matcher(nombre);
        if (!m.find()) return "";
        // For example, "Lost S01E05 - Pilot" gives "Pilot". The leading separators are stripped.
        return nombre.substring(m.end())
                .replaceAll("^[\\s\\-—·:]+", "").trim();
    }

    // Agrupamiento cacheado: se reutiliza mientras la lista y la generación
    // de datos no cambien.
    private static List<Canal> cacheCapitulos;
    private static int cacheGeneracion = -1;
    private static List<Serie> cacheResultado;

    /** Agrupa los capítulos en series. Orden de aparición en la lista. */
    public static List<Serie> agrupar(List<Canal> capitulos) {
        // The cache hit compares the list by identity, not by content. Changing the same list
        // without bumping Datos.generacion returns the old grouping. Every caller receives the
        // same result list.
        if (cacheResultado != null
                && cacheCapitulos == capitulos
                && cacheGeneracion == Datos.generacion) {
            return cacheResultado;
        }
        // MODO LIGERO: cada canal ya ES una serie; sin agrupar ni ordenar.
        if (Datos.seriesLigeras) {
            // Channels that share a baseSerie are not merged here. Each one becomes its own Serie.
            List<Serie> salidaLigera = new ArrayList<>();
            for (Canal c : capitulos) {
                preparar(c);
                Serie s = new Serie();
                s.nombre = c.baseSerie;
                s.representante = c;
                // Total conocido, o 1 si aún no se sabe.
                int totalCache = Capitulos.totalDe(c.baseSerie);
                s.total = totalCache > 0 ? totalCache : 1;
                s.cargada = false;     // sus episodios se cargan al abrirla
                salidaLigera.add(s);
            }
            cacheCapitulos = capitulos;
            cacheGeneracion = Datos.generacion;
            cacheResultado = salidaLigera;
            return salidaLigera;
        }
        Map<String, Serie> mapa = new LinkedHashMap<>();
        for (Canal c : capitulos) {
            preparar(c);
            // The key ignores case, so "Lost" and "LOST" merge. The displayed name comes from the
            // first channel seen.
            String clave = c.baseSerie.toLowerCase();
            Serie s = mapa.get(clave);
            if (s == null) {
                s = new Serie();
                s.nombre = c.baseSerie;     // ya viene compartida por preparar()
                mapa.put(clave, s);
            }
            s.episodios.add(c);
        }

        for (Serie s : mapa.values()) {
            // Subtraction cannot overflow, because temporada is at most 99 and episodio at most
            // 999. List.sort is stable, so equal marks keep list order. Unmarked episodes
            // (episodio 0) sort first within season 1.
            s.episodios.sort((a, b) -> {
                int dt = a.temporada - b.temporada;
                return dt != 0 ? dt : (a.episodio - b.episodio);
            });
            for (Canal c : s.episodios) {
                if (!s.temporadas.contains(c.temporada)) s.temporadas.add(c.temporada);
            }
            s.temporadas.sort(Integer::compareTo);
            // Every Serie in the map was created together with an episode, so the null branch is
            // not reached here.
            s.representante = s.episodios.isEmpty() ? null : s.episodios.get(0);
            s.total = s.episodios.size();
        }
        cacheCapitulos = capitulos;
        cacheGeneracion = Datos.generacion;
        cacheResultado = new ArrayList<>(mapa.values());
        return cacheResultado;
    }

    /**
     * Modo ligero: carga los episodios de UNA serie bajo demanda. Si ya
     * está cargada no hace nada.
     */
    public static void cargarCapitulos(Serie s) {
        // Series from normal mode already have cargada true, so this is a no-op for them.
        if (s.cargada) return;
        List<Canal> eps = Capitulos.leer(s.nombre);
        if (eps != null && !eps.isEmpty()) {
            s.episodios.addAll(eps);
        } else if (s.representante != null) {
            // Sin datos, al menos un botón jugable.
            s.episodios.add(s.representante);
        }
        // This runs once per Serie because of the cargada flag, so temporadas starts empty.
        for (Canal c : s.episodios) {
            preparar(c);
            if (!s.temporadas.contains(c.temporada)) s.temporadas.add(c.temporada);
        }
        s.temporadas.sort(Integer::compareTo);
        s.total = s.episodios.size();
        s.cargada = true;
    }
}
