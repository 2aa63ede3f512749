package com.dratetor.app;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** Reglas de lo que la app guarda en el equipo: historial, favoritos, suscripciones e idioma. */
public class ReglasGuardadoTest extends PruebaApp {

    private static Canal canal(String nombre, String url) {
        return new Canal(nombre, "", "", url, "Principal");
    }

    /** Historial: como mucho 60 entradas, una por URL (la repetida sube arriba); las series entran, la TV en vivo no. */
    @Test
    public void historialAcotadoYSinRepetidas() {
        for (int i = 0; i < 65; i++) Historial.registrar(app, canal("Canal " + i, "http://h/" + i), Datos.PELICULAS);
        Historial.registrar(app, canal("Otra\tvez", "http://h/5"), Datos.SERIES);
        Historial.registrar(app, canal("Canal 24", "http://h/tv"), Datos.TV);
        List<Historial.Entrada> h = Historial.leer(app);
        assertEquals(60, h.size());
        assertEquals("Otra vez", h.get(0).canal.nombre);
        assertEquals(Datos.SERIES, h.get(0).tipo);
        assertEquals("http://h/64", h.get(1).canal.url);
        assertEquals("http://h/6", h.get(59).canal.url);
        assertEquals(1, h.stream().filter(e -> e.canal.url.equals("http://h/5")).count());
    }

    /** Retomar por título: se ofrece entre 20 s y el 95 %; menos de 5 s o más del 95 % lo borra; un capítulo por su marca. */
    @Test
    public void progresoPorTitulo() {
        Canal ep = canal("Lost S02E05 Regreso", "http://h/1"), mismo = canal("LOST  s02e05", "http://h/2"),
                otro = canal("Lost S02E06", "http://h/3");
        long dur = 3_600_000;
        Historial.guardarProgresoTitulo(app, ep, 10_000, dur);
        assertNull(Historial.progresoTitulo(app, ep));
        Historial.guardarProgresoTitulo(app, ep, 1_800_000, dur);
        assertArrayEquals(new long[]{1_800_000, dur}, Historial.progresoTitulo(app, mismo));
        assertNull(Historial.progresoTitulo(app, otro));
        Historial.guardarProgresoTitulo(app, mismo, 3_500_000, dur);
        assertNull(Historial.progresoTitulo(app, ep));
        Historial.guardarProgresoTitulo(app, ep, 1_800_000, dur);
        Historial.guardarProgresoTitulo(app, ep, 4_000, dur);
        assertNull(Historial.progresoTitulo(app, ep));
    }

    /** Favoritos por nombre y de TV por canal y lista, cada uno aparte; suscripciones nuevas arriba. */
    @Test
    public void favoritosYSuscripcionesAlternan() {
        Canal tv = canal("Canal 24", "http://h/1"), gemelo = new Canal("Canal 24", "", "", "http://h/2", "Cine");
        assertTrue(Favoritos.alternarTv(app, tv));
        assertTrue(Favoritos.esTv(app, tv));
        assertFalse(Favoritos.esTv(app, gemelo));
        assertFalse(Favoritos.es(app, "Canal 24"));
        assertTrue(Favoritos.alternar(app, "Canal 24"));
        assertFalse(Favoritos.alternarTv(app, tv));
        assertFalse(Favoritos.esTv(app, tv));
        assertTrue(Favoritos.es(app, "Canal 24"));

        assertTrue(Suscripciones.alternar(app, "Lost"));
        assertTrue(Suscripciones.alternar(app, "Fargo"));
        assertTrue(Suscripciones.alternar(app, "Dark"));
        assertFalse(Suscripciones.alternar(app, "Fargo"));
        assertFalse(Suscripciones.alternar(app, ""));
        assertEquals(List.of("Dark", "Lost"), Suscripciones.lista(app));
        Suscripciones.quitar(app, "Lost");
        assertFalse(Suscripciones.es(app, "Lost"));
        assertTrue(Suscripciones.es(app, "Dark"));
    }

    /** Migración única: sin series cargadas espera; luego suma al final las series favoritas; no se repite. */
    @Test
    public void migracionDeFavoritosUnaVez() {
        Favoritos.alternar(app, "Lost");
        Favoritos.alternar(app, "Peli suelta");
        Suscripciones.alternar(app, "Dark");
        Suscripciones.migrarFavoritos(app);
        assertEquals(List.of("Dark"), Suscripciones.lista(app));
        Datos.cargar(new ArrayList<>(List.of(canal("Lost S01E01", "http://h/series/1.mp4"),
                canal("Fargo S01E01", "http://h/series/2.mp4"))));
        Suscripciones.migrarFavoritos(app);
        assertEquals(List.of("Dark", "Lost"), Suscripciones.lista(app));
        Favoritos.alternar(app, "Fargo");
        Suscripciones.migrarFavoritos(app);
        assertEquals(List.of("Dark", "Lost"), Suscripciones.lista(app));
    }

    /** Idioma: solo "en" pasa a inglés; se guarda y vuelve al cargar; una clave sin texto se muestra tal cual. */
    @Test
    public void idiomaSeGuardaYTraduce() {
        try {
            Idioma.fijar(app, "en");
            Idioma.actual = "es";
            Idioma.cargar(app);
            assertEquals("Movies", Idioma.t("peliculas"));
            assertEquals("Live Television", Datos.titulo(Datos.TV));
            assertEquals("en-US", Idioma.tmdb());
            Idioma.fijar(app, "fr");
            Idioma.actual = "en";
            Idioma.cargar(app);
            assertEquals("Películas", Idioma.t("peliculas"));
            assertEquals("es-ES", Idioma.tmdb());
            assertEquals("sin_texto", Idioma.t("sin_texto"));
        } finally {
            Idioma.actual = "es";
        }
    }
}
