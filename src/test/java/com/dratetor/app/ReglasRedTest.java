package com.dratetor.app;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;

/** Reglas de lo que se pide fuera: guía EPG, fichas de TMDb y subtítulos, contra los servidores suplentes. */
public class ReglasRedTest extends PruebaApp {

    /** La clave TMDb del panel suplente (stubs/data/ajustes.properties). */
    private static final String CLAVE_TMDB = "tmdb-local-7f3a";

    /** Guía: solo los canales pedidos, hasta 12 h por delante, ahora y después; un fallo la vacía y no se reintenta. */
    @Test
    public void guiaVentanaAhoraYFallo() throws Exception {
        Set<String> pedidos = Set.of("canal24.mx", "kidsclub.mx");
        String buena = "http://127.0.0.1:8790/epg.xml?prueba=" + System.nanoTime(),
                mala = "http://127.0.0.1:8790/sin-guia.xml?prueba=" + System.nanoTime();
        Epg.cargar(buena, pedidos, null);
        // Una guía de otra prueba traería también canales no pedidos.
        esperar("la guía", () -> Epg.ahoraSiguiente("canal24.mx") != null
                && Epg.ahoraSiguiente("deportesmax.mx") == null, 30);
        long ahora = System.currentTimeMillis();
        Epg.Programa[] as = Epg.ahoraSiguiente("canal24.mx");
        assertTrue(as[0].inicio <= ahora && ahora < as[0].fin);
        assertEquals(as[0].fin, as[1].inicio);
        List<Epg.Programa> p = Epg.programacion("canal24.mx", 100);
        assertSame(as[0], p.get(0));
        for (int i = 1; i < p.size(); i++) assertTrue(p.get(i - 1).inicio < p.get(i).inicio);
        Epg.Programa ultimo = p.get(p.size() - 1);
        assertTrue(ultimo.inicio <= ahora + 12 * 3_600_000L && ultimo.fin > ahora + 11 * 3_600_000L);
        assertEquals(3, Epg.programacion("canal24.mx", 3).size());
        assertNotNull(Epg.ahoraSiguiente("kidsclub.mx"));

        Epg.cargar(mala, pedidos, null);
        esperar("el fallo", () -> Epg.ahoraSiguiente("canal24.mx") == null, 30);
        Thread.sleep(300);   // el hilo de carga termina de anotar el fallo
        assertTrue(Epg.programacion("canal24.mx", 5).isEmpty());
        AtomicBoolean avisado = new AtomicBoolean();
        Epg.cargar(mala, pedidos, () -> avisado.set(true));
        Thread.sleep(1500);
        assertFalse(avisado.get());
        Epg.cargar(buena, pedidos, null);
        esperar("el aviso de la carga siguiente", avisado::get, 30);
        assertNotNull(Epg.ahoraSiguiente("canal24.mx"));

        // Una descarga que se corta antes del final es un fallo: no queda media guía.
        byte[] entera;
        try (InputStream in = new URL(buena).openStream()) { entera = in.readAllBytes(); }
        HttpServer corte = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        corte.createContext("/", x -> { x.sendResponseHeaders(200, 0); x.getResponseBody().write(entera, 0, entera.length - 10); x.close(); });
        corte.start();
        try {
            Epg.cargar("http://127.0.0.1:" + corte.getAddress().getPort() + "/epg.xml", pedidos, null);
            esperar("el corte", () -> Epg.ahoraSiguiente("canal24.mx") == null && Epg.ahoraSiguiente("kidsclub.mx") == null, 30);
        } finally {
            corte.stop(0);
        }
    }

    private static Descripciones.Info ficha(String nombre, boolean serie, boolean completa) {
        List<Descripciones.Info> r = new CopyOnWriteArrayList<>();
        Canal c = new Canal(nombre, "", "", "", "");
        if (completa) Descripciones.buscarCompleta(c, serie, r::add);
        else Descripciones.buscar(c, serie, r::add);
        esperar("la ficha de " + nombre, () -> !r.isEmpty(), 30);
        return r.get(0);
    }

    /** Ficha: el nombre se limpia (año, calidad, episodio), el resultado debe tener ese título y año; la caché contesta en el acto. */
    @Test
    public void fichaLimpiaVerificaYCachea() {
        Datos.tmdbClave = CLAVE_TMDB;
        Descripciones.Info f = ficha("El Faro del Norte (2021) [HD]", false, false);
        assertEquals(4101, f.id);
        assertEquals("2021  ·  ★ 7.4", f.detalle);
        assertEquals("Drama - Misterio", f.genero);
        assertEquals("Los Guardianes", ficha("Los Guardianes S01E02 — El regreso", true, false).titulo);
        // El suplente halla "Faro" por palabras, pero el título no es el mismo.
        assertNull(ficha("Faro", false, false));
        // El signo da a estas dos una clave de caché propia; el año del nombre filtra la búsqueda.
        assertNull(ficha("Viaje a Marte! (2020)", false, false));
        assertEquals(4103, ficha("¡Viaje a Marte (2023)", false, false).id);

        List<Descripciones.Info> r = new CopyOnWriteArrayList<>();
        Descripciones.buscar(new Canal("El Faro del Norte (2021) [4K]", "", "", "", ""), false, r::add);
        Descripciones.buscar(new Canal("faro", "", "", "", ""), false, r::add);
        Descripciones.buscar(new Canal("S01E01 - Piloto", "", "", "", ""), true, r::add);
        assertEquals(3, r.size());
        assertSame(f, r.get(0));
        assertNull(r.get(1));
        assertNull(r.get(2));
    }

    /** En inglés, un título en español se halla al reintentar en español; la ficha completa vuelve al inglés. */
    @Test
    public void fichaReintentaEnEspanol() {
        Datos.tmdbClave = CLAVE_TMDB;
        Idioma.actual = "en";
        try {
            Descripciones.Info barata = ficha("La Última Cosecha", false, false);
            assertEquals("La Última Cosecha", barata.titulo);
            assertTrue(barata.texto.startsWith("Una familia"));
            Descripciones.Info completa = ficha("La Última Cosecha", false, true);
            assertEquals("The Last Harvest", completa.titulo);
            assertTrue(completa.texto.startsWith("A farming family"));
            assertEquals("1h 44min", completa.duracion);
        } finally {
            Idioma.actual = "es";
        }
    }

    private Map<String, File> subtitulos(String nombre, boolean serie) {
        List<Map<String, File>> r = new CopyOnWriteArrayList<>();
        Subtitulos.buscar(app, new Canal(nombre, "", "", "", ""), serie, r::add);
        esperar("los subtítulos de " + nombre, () -> !r.isEmpty(), 30);
        return r.get(0);
    }

    /** Subtítulos: sin claves no se buscan; con ellas, el más bajado en es y en (otro idioma no); cada capítulo los suyos. */
    @Test
    public void subtitulosElMejorPorIdioma() throws Exception {
        Datos.osClave = "";
        assertTrue(subtitulos("El Faro del Norte (2021)", false).isEmpty());
        Datos.osClave = "os-local-91c2";
        Datos.osUsuario = "dratetor";
        Datos.osContrasena = "subs-2024";
        Map<String, File> p = subtitulos("El Faro del Norte (2021)", false);
        assertEquals(Set.of("es", "en"), p.keySet());
        assertEquals("sub_9001_es.srt", p.get("es").getName());
        assertEquals("sub_9002_en.srt", p.get("en").getName());
        assertTrue(new String(Files.readAllBytes(p.get("es").toPath()), "UTF-8").contains("Diálogo 1 de El Faro del Norte"));
        Map<String, File> s = subtitulos("Los Guardianes S01E01", true);
        assertEquals("sub_9005_es.srt", s.get("es").getName());
        assertSame(s, subtitulos("Los Guardianes S01E01 (2022)", true));
        assertEquals("sub_9009_es.srt", subtitulos("Los Guardianes S01E02", true).get("es").getName());
    }
}
