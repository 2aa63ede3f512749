package com.dratetor.app;

/**
 * Una entrada de una lista: canal en vivo, película o capítulo de serie.
 * Los textos nunca son null (un null se guarda como ""), así se comparan sin más.
 */
public class Canal {
    public String nombre, grupo, logo, url;
    /** Nombre de la lista de la que vino ("Principal", "Historial", "TMDb"…). */
    public String fuente;
    public String tvgId;
    /** Grupo para adultos: se oculta si no están activados. */
    public boolean adulto;
    /** Vino de una lista Xtream (cambia cómo se clasifica en Datos.tipoDe). */
    public boolean deXtream;
    /** TV / SERIES / PELICULAS de Datos; -1 hasta que Datos.tipoDe lo calcula. */
    public int tipo = -1;
    /** Título de la serie, temporada y episodio: null / 0 hasta Series.preparar. */
    public String baseSerie;
    public int temporada, episodio;
    /** Clave de búsqueda normalizada, calculada la primera vez que se busca. */
    public String busq;

    public Canal(String nombre, String grupo, String logo, String url, String fuente) {
        this(nombre, grupo, logo, url, fuente, "");
    }

    public Canal(String nombre, String grupo, String logo, String url, String fuente, String tvgId) {
        this.nombre = nulo(nombre); this.grupo = nulo(grupo); this.logo = nulo(logo);
        this.url = nulo(url); this.fuente = nulo(fuente); this.tvgId = nulo(tvgId);
    }

    private static String nulo(String s) { return s == null ? "" : s; }
}
