/*
 * Checks the catalog rules in two nested classes run by Enclosed. SinAndroid is plain JUnit: it
 * covers how Datos.tipoDe types each channel, how reclasificar filters adults, Series grouping in
 * full and light mode, M3uParser and OrdenGrupos. Several of those tests change static Datos
 * fields and reset them in finally blocks. ConArchivos extends PruebaApp, so Robolectric and the
 * stub servers back it; it covers the TSV line format, the episode file with its byte-offset
 * index, and the header of the processed catalog file read on a later launch.
 */
package com.dratetor.app;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dratetor.stubs.Servidores;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import org.junit.Test;
import org.junit.experimental.runners.Enclosed;
import org.junit.runner.RunWith;

/** Reglas del catálogo: tipo de cada canal, series, lista M3U, orden de grupos y los archivos guardados. */
@RunWith(Enclosed.class)
public class ReglasCatalogoTest {

    /**
     * Channel with an empty logo and source "Principal".
     */
    static Canal canal(String nombre, String grupo, String url) {
        return new Canal(nombre, grupo, "", url, "Principal");
    }

    /** Clases sin Android: JUnit simple. */
    public static class SinAndroid {

        private static int tipo(String nombre, String grupo, String url, boolean xtream, String tvgId) {
            // Only the path is passed, so each case shows which part of the URL decides the type.
            Canal c = new Canal(nombre, grupo, "", "http://h/" + url, "Principal", tvgId);
            c.deXtream = xtream;
            return Datos.tipoDe(c);
        }

        /** Lista M3U: ruta, extensión sin la consulta, tvg-id, marcas de episodio, saga y grupos de canales. */
        @Test
        public void tipoEnListaM3u() {
            // The "series" path segment wins even though "movie" comes first and the group is
            // "Cine".
            assertEquals(Datos.SERIES, tipo("Peli", "Cine", "movie/series/1.mp4", false, ""));
            // A "peliculas" path wins over both the episode marker and the "Series" group.
            assertEquals(Datos.PELICULAS, tipo("Show S01E01", "Series", "peliculas/1", false, ""));
            // The extension is read with the query dropped, so this is m3u8 and the entry is TV.
            assertEquals(Datos.TV, tipo("Canal", "Películas", "a.m3u8?t=1.mp4", false, ""));
            // With the query dropped this ends in mp4 and has no episode marker, so it is a movie.
            assertEquals(Datos.PELICULAS, tipo("Rambo 2", "Acción", "a.mp4?t=1", false, ""));
            // In an M3U list a tvg-id makes even an mp4 entry TV.
            assertEquals(Datos.TV, tipo("Canal", "Acción", "a.mp4", false, "canal.mx"));
            // A live path is TV despite the marker and group.
            assertEquals(Datos.TV, tipo("Show S01E01", "Series", "live/7", false, ""));
            // The markers 1x04, "Capítulo 12" and a bare E12 each make an entry a series.
            assertEquals(Datos.SERIES, tipo("Show 1x04", "Acción", "a.mkv", false, ""));
            assertEquals(Datos.SERIES, tipo("Show Capítulo 12", "Acción", "a.avi", false, ""));
            assertEquals(Datos.SERIES, tipo("Show E12", "Acción", "a.mp4", false, ""));
            // A saga group keeps a movie despite the S01E02 marker.
            assertEquals(Datos.PELICULAS, tipo("Alien S01E02", "Saga Alien", "a.mp4", false, ""));
            // A group name containing "Series" makes an entry a series without any marker.
            assertEquals(Datos.SERIES, tipo("Amor", "Series Turcas", "a.mov", false, ""));
            // "Deportes" is treated as a channel group, so a video there is TV.
            assertEquals(Datos.TV, tipo("Resumen", "Deportes", "a.mp4", false, ""));
        }

        /** Xtream: sin extensión de vídeo es TV; con ella manda la saga, luego el grupo de series o la marca. */
        @Test
        public void tipoEnListaXtream() {
            // For Xtream, an entry with no video extension is TV.
            assertEquals(Datos.TV, tipo("Show S01E01", "Series", "live/7", true, ""));
            // A video under the space-padded "Televisión" group counts as a series.
            assertEquals(Datos.SERIES, tipo("Amor", " Televisión ", "a.mp4", true, ""));
            assertEquals(Datos.PELICULAS, tipo("Alien S01E02", "Sagas", "a.mp4", true, ""));
            // "T1 E5" also counts as an episode marker.
            assertEquals(Datos.SERIES, tipo("Show T1 E5", "Acción", "a.mkv", true, ""));
            // Ni el tvg-id ni un grupo de canales hacen TV a un vídeo de Xtream.
            assertEquals(Datos.PELICULAS, tipo("Resumen", "Deportes", "a.mp4", true, "canal.mx"));
        }

        /** El filtro de adultos se aplica en cada pasada; el tipo ya calculado se conserva. */
        @Test
        public void reclasificarFiltraAdultosYConservaElTipo() {
            // The adult flag is set by hand; the group name alone is not relied on here.
            Canal adulto = canal("Noche", "Adultos +18", "http://h/live/1"), peli = canal("Peli", "Cine", "http://h/movie/1.mp4");
            adulto.adulto = true;
            try {
                Datos.mostrarAdultos = false;
                Datos.cargar(new ArrayList<>(List.of(adulto, peli)));
                assertTrue(Datos.tv.isEmpty());
                assertEquals(List.of(peli), Datos.peliculas);
                // Recorded so that the check below can show reclasificar bumps it by exactly one.
                int generacion = Datos.generacion;
                // The URL now has a series path, but the movie keeps its stored type, so
                // reclasificar does not retype it.
                peli.url = "http://h/series/1.mp4";
                Datos.mostrarAdultos = true;
                Datos.reclasificar();
                assertEquals(List.of(adulto), Datos.tv);
                assertEquals(List.of(peli), Datos.peliculas);
                assertEquals(generacion + 1, Datos.generacion);
            } finally {
                Datos.mostrarAdultos = false;
                Datos.cargar(new ArrayList<>());
            }
        }

        /** Series: marcas SxxExx, una serie por nombre sin mayúsculas, orden numérico; otra generación reagrupa. */
        @Test
        public void seriesAgrupaYOrdena() {
            // The same show appears with different separators, cases and marker styles.
            Canal a = canal("Lost - S02E01 Regreso", "", ""), b = canal("LOST S1 E10", "", ""),
                    c = canal("Lost S01E02: Otro", "", ""), d = canal("Fargo", "", "");
            List<Canal> lista = new ArrayList<>(List.of(a, b, c, d));
            // Bumping the generation makes agrupar regroup instead of reusing an earlier result.
            Datos.seriesLigeras = false;
            Datos.generacion++;
            List<Series.Serie> g = Series.agrupar(lista);
            assertEquals(2, g.size());
            Series.Serie lost = g.get(0);
            assertEquals("Lost", lost.nombre);
            // "LOST" and "Lost" join one series, ordered numerically: S01E02, then S1 E10 (10
            // after 2), then S02E01.
            assertEquals(List.of(c, b, a), lost.episodios);
            assertEquals(List.of(1, 2), lost.temporadas);
            assertEquals(3, lost.total);
            assertSame(c, lost.primero());
            assertEquals(List.of(a), lost.deTemporada(2));
            // The episode title is the text after the marker and its colon.
            assertEquals("Otro", Series.tituloEpisodio(c.nombre));
            assertEquals("Fargo", g.get(1).nombre);
            // A name with no marker gets season 1 and episode 0.
            assertEquals(1, d.temporada);
            assertEquals(0, d.episodio);
            Canal e = canal("Lost S01E01", "", "");
            lista.add(e);
            Datos.generacion++;
            // After a new generation, the added S01E01 goes first.
            assertEquals(List.of(e, c, b, a), Series.agrupar(lista).get(0).episodios);
        }

        /** Modo ligero: cada canal es su serie; sin capítulos en disco, al abrirla queda el propio canal. */
        @Test
        public void seriesLigerasSinIndice() {
            Canal a = canal("Lost S03E04", "", ""), b = canal("Lost S01E01", "", "");
            // Clears any episode index on disk, so loading the series has nothing to read.
            Capitulos.limpiar();
            Datos.seriesLigeras = true;
            Datos.generacion++;
            try {
                List<Series.Serie> g = Series.agrupar(new ArrayList<>(List.of(a, b)));
                // In light mode each channel is its own unloaded series with a total of 1 and no
                // episodes, and primero returns the channel itself.
                assertEquals(2, g.size());
                Series.Serie s = g.get(0);
                assertFalse(s.cargada);
                assertEquals(1, s.total);
                assertTrue(s.episodios.isEmpty());
                assertSame(a, s.primero());
                Series.cargarCapitulos(s);
                assertTrue(s.cargada);
                assertEquals(List.of(a), s.episodios);
                // With nothing on disk, loading leaves the channel as the only episode and takes
                // season 3 from S03E04.
                assertEquals(List.of(3), s.temporadas);
            } finally {
                Datos.seriesLigeras = false;
            }
        }

        /** M3U: atributos, coma entre comillas, tvg-name o URL de respaldo, BOM, CRLF y líneas sin #EXTINF. */
        @Test
        public void m3uLeeCadaEntrada() throws Exception {
            // A BOM before the header and CRLF line endings throughout; an orphan URL with no
            // #EXTINF, a blank line before a URL, and a trailing #EXTINF with no URL.
            String m3u = "\uFEFF#EXTM3U\r\n"
                    + "#EXTINF:-1 tvg-id=\"c1.mx\" tvg-logo=\"http://l/1.png\" group-title=\"Noticias, 24h\",Canal, Uno\r\n"
                    + "#EXTVLCOPT:http-user-agent=x\r\n"
                    + "http://h/live/1\r\n"
                    + "http://h/huerfana\r\n"
                    + "#EXTINF:-1 tvg-name=\"Sin Coma\" group-title=\"XXX Noche\"\r\n\r\n"
                    + "http://h/live/2\r\n"
                    + "#EXTINF:-1 group-title=\"G\",\r\n"
                    + "http://h/live/3\r\n"
                    + "#EXTINF:-1,Sin URL\r\n";
            List<Canal> l = M3uParser.parse(new ByteArrayInputStream(m3u.getBytes(UTF_8)), "Cine", true);
            // Three entries: the orphan URL and the final entry without a URL are both dropped.
            assertEquals(3, l.size());
            Canal a = l.get(0), b = l.get(1);
            // Commas inside quoted attributes do not split, and the name keeps its own comma.
            assertEquals("Canal, Uno", a.nombre);
            assertEquals("Noticias, 24h", a.grupo);
            assertEquals("c1.mx", a.tvgId);
            assertEquals("http://l/1.png", a.logo);
            assertEquals("http://h/live/1", a.url);
            assertEquals("Cine", a.fuente);
            // The source comes from the second argument and the Xtream flag from the third.
            assertTrue(a.deXtream);
            assertFalse(a.adulto);
            // With no comma the tvg-name is the name, the blank line is skipped, and the "XXX"
            // group marks the entry as adult.
            assertEquals("Sin Coma", b.nombre);
            assertEquals("http://h/live/2", b.url);
            assertTrue(b.adulto);
            // An empty name falls back to the URL.
            assertEquals("http://h/live/3", l.get(2).nombre);
            // The one-argument overload uses source "Principal" and no Xtream flag.
            Canal p = M3uParser.parse(new ByteArrayInputStream(m3u.getBytes(UTF_8))).get(0);
            assertEquals("Principal", p.fuente);
            assertFalse(p.deXtream);
        }

        /** Grupos: primero los del panel (una vez, solo los que hay), luego el resto sin distinguir mayúsculas. */
        @Test
        public void ordenGruposPrimeroLosDelPanel() {
            Datos.ordenGrupos.clear();
            // Panel order: Deportes, Cine, Deportes, Noticias. Cine is not in the set and the
            // repeated Deportes counts once, so Deportes and Noticias come first; the rest sort
            // ignoring case: adultos, Infantil, zeta.
            Datos.ordenGrupos.addAll(List.of("Deportes", "Cine", "Deportes", "Noticias"));
            try {
                assertEquals(List.of("Deportes", "Noticias", "adultos", "Infantil", "zeta"), OrdenGrupos.ordenar(
                        new LinkedHashSet<>(List.of("zeta", "Noticias", "Infantil", "Deportes", "adultos"))));
            } finally {
                // Clears the panel order even on failure.
                Datos.ordenGrupos.clear();
            }
        }
    }

    /** Los archivos que escribe la portada: Robolectric con los servidores suplentes. */
    public static class ConArchivos extends PruebaApp {

        /**
         * One M3U entry in the "Series" group pointing at the stub series path named by id.
         */
        private static String entrada(String nombre, String id) {
            return "#EXTINF:-1 group-title=\"Series\"," + nombre + "\nhttp://127.0.0.1:8790/series/" + id + ".wav\n";
        }

        private static List<String> nombres(List<Canal> l) {
            List<String> n = new ArrayList<>();
            for (Canal c : l) n.add(c.nombre);
            return n;
        }

        /** Escape TSV: tabuladores, saltos y barras vuelven tal cual; una línea corta o un tipo ilegible. */
        @Test
        public void lineaTsvIdaYVuelta() {
            // Name and group mix a real tab, a literal backslash-n, CRLF and trailing backslashes,
            // so the round trip must tell escaped text apart from real control characters.
            Canal c = new Canal("A\tB\\nC\r\nD\\", "G\\t", "", "http://h/series/1.mp4", "Cine", "id");
            c.deXtream = true;
            c.tipo = Datos.SERIES;
            c.baseSerie = "A\tB";
            c.temporada = 2;
            c.episodio = 7;
            String ln = MainActivity.lineaDeCanal(c);
            // Exactly 10 tabs means 11 fields; the tab inside the name is escaped and does not
            // count.
            assertEquals(10, ln.chars().filter(ch -> ch == '\t').count());
            // The only raw newline is the last character, so the newlines inside the name were
            // escaped.
            assertEquals(ln.length() - 1, ln.indexOf('\n'));
            // canalDeLinea is given the line without its final newline.
            Canal v = MainActivity.canalDeLinea(ln.substring(0, ln.length() - 1));
            assertEquals(c.nombre, v.nombre);
            assertEquals(c.grupo, v.grupo);
            assertEquals(c.url, v.url);
            assertEquals("Cine", v.fuente);
            assertEquals("id", v.tvgId);
            assertTrue(v.deXtream);
            assertEquals(Datos.SERIES, v.tipo);
            assertEquals("A\tB", v.baseSerie);
            assertEquals(2, v.temporada);
            assertEquals(7, v.episodio);
            // With "x" in the type column the type is -1, the empty base series is null, and the
            // season stays 0 even though its column holds 3.
            Canal p = MainActivity.canalDeLinea("Peli\tG\t\thttp://h/1.mp4\tCine\t\t0\tx\t\t3\t4");
            assertEquals(-1, p.tipo);
            assertNull(p.baseSerie);
            assertEquals(0, p.temporada);
            // A line with only three fields gives null.
            assertNull(MainActivity.canalDeLinea("Peli\tG\thttp://h/1.mp4"));
        }

        /** La portada con la carga acabada: procesado guardado y leído, y lo que se dejó al hilo principal ya hecho. */
        private void portadaTerminada() throws InterruptedException {
            // Clears the disk index and memory, so the load runs fully and rewrites the files.
            Capitulos.limpiar();
            Datos.cargar(new ArrayList<>());
            portadaCargada();
            esperar("los capítulos guardados", Capitulos::activo, 30);
            // The pause gives the background thread time to post its last tasks, and idle runs
            // them on the main thread.
            Thread.sleep(200);
            shadowOf(Looper.getMainLooper()).idle();
        }

        /** Capítulos en disco: offsets en bytes UTF-8, CRLF, y un índice roto o ausente. */
        @Test
        public void capitulosDelGuardado() throws Exception {
            // Accented names take several UTF-8 bytes each, and the episodes are listed out of
            // order.
            Servidores.cambiarLista("Principal", "#EXTM3U\n" + entrada("Ñandú Señorial S01E02", "n2")
                    + entrada("Ñandú Señorial S01E01", "n1") + entrada("Zeta S02E01", "z21") + entrada("Zeta S01E03", "z13"));
            entrar("demo", "demo1234");
            portadaTerminada();
            File dir = app.getFilesDir(), cap = new File(dir, "catalogo_capitulos.tsv"),
                    idx = new File(dir, "catalogo_series_idx.tsv");
            Capitulos.preparar(dir);
            // Lookup ignores case even with accented capitals and finds both episodes; reading
            // returns them sorted by season and episode.
            assertEquals(2, Capitulos.totalDe("ÑANDÚ SEÑORIAL"));
            assertEquals(List.of("Zeta S01E03", "Zeta S02E01"), nombres(Capitulos.leer("Zeta")));

            // Los mismos archivos con CRLF: cada offset crece en un byte por línea anterior.
            byte[] b = Files.readAllBytes(cap.toPath());
            StringBuilder indice = new StringBuilder();
            for (String l : Files.readAllLines(idx.toPath(), UTF_8)) {
                String[] p = l.split("\t");
                long off = Long.parseLong(p[1]), lineas = 0;
                for (int i = 0; i < off; i++) if (b[i] == '\n') lineas++;
                indice.append(p[0]).append('\t').append(off + lineas).append('\t').append(p[2]).append('\n');
            }
            Files.write(cap.toPath(), new String(b, UTF_8).replace("\n", "\r\n").getBytes(UTF_8));
            Files.write(idx.toPath(), indice.toString().getBytes(UTF_8));
            Capitulos.preparar(dir);
            List<Canal> z = Capitulos.leer("zeta");
            assertEquals("Zeta S02E01", z.get(1).nombre);
            // The episode number still parses correctly from CRLF lines.
            assertEquals(1, z.get(1).episodio);
            assertEquals("Ñandú Señorial S01E01", Capitulos.leer("ñandú señorial").get(0).nombre);

            // Una línea mala del índice cae sola; sin líneas buenas o sin índice no hay lector.
            Files.write(idx.toPath(), "zeta\tx\t2\nñandú señorial\t0\t2\ncorta\t5\n".getBytes(UTF_8));
            Capitulos.preparar(dir);
            assertEquals(-1, Capitulos.totalDe("zeta"));
            assertEquals(2, Capitulos.leer("ñandú señorial").size());
            // An index with no valid line leaves no reader active.
            Files.write(idx.toPath(), "zeta\tx\t2\n".getBytes(UTF_8));
            Capitulos.preparar(dir);
            assertFalse(Capitulos.activo());
            // With no index file, leer returns null.
            idx.delete();
            Capitulos.preparar(dir);
            assertNull(Capitulos.leer("ñandú señorial"));
        }

        /** El arranque siguiente toma los ajustes de la cabecera del procesado; sin índice de capítulos se rehace todo. */
        @Test
        public void arranqueConElProcesado() throws Exception {
            entrar("demo", "demo1234");
            portadaTerminada();
            File proc = new File(app.getFilesDir(), "catalogo_proc.tsv");
            List<String> nueva = new ArrayList<>();
            for (String l : Files.readAllLines(proc.toPath(), UTF_8)) {
                // Existing #orden lines are dropped and the #osu value gets an escaped tab; new
                // order lines, an unknown key and a keyless line go in just before #FIN.
                if (l.startsWith("#orden\t")) continue;
                if (l.startsWith("#osu\t")) l = "#osu\tusuario\\tnuevo";
                if (l.equals("#FIN")) nueva.addAll(List.of("#orden\tCine", "#orden\tNoticias", "#raro\tx", "#solo"));
                nueva.add(l);
            }
            // The processed file starts with its format marker.
            assertEquals("MSPROC2", nueva.get(0));
            Files.write(proc.toPath(), nueva, UTF_8);
            // Slides are cleared so the count below can only come from the file header.
            Datos.slides.clear();
            portadaTerminada();
            // The escaped tab in #osu is decoded on reading.
            assertEquals("usuario\tnuevo", Datos.osUsuario);
            // Only the #orden lines count, and the unknown key and the keyless line are ignored.
            assertEquals(List.of("Cine", "Noticias"), Datos.ordenGrupos);
            assertEquals(3, Datos.slides.size());
            // The three slides, including the promo, are rebuilt from the saved file.
            assertEquals("Estrenos cada viernes", Datos.slides.get(1).titulo);

            // Without the episode index the next launch rebuilds everything, so the server's user
            // and group order return and the index is written again.
            new File(app.getFilesDir(), "catalogo_series_idx.tsv").delete();
            portadaTerminada();
            assertEquals("dratetor", Datos.osUsuario);
            assertEquals(List.of("Noticias", "Deportes", "Infantil"), Datos.ordenGrupos);
            assertTrue(new File(app.getFilesDir(), "catalogo_series_idx.tsv").isFile());
        }
    }
}
