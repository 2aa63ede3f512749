/*
 * Drives the movie and series detail screens from the catalog grids. rejilla clicks a main-screen
 * tile and builds the grid it started, portadas collects the visible cover views, and abrir or
 * siguiente build each next screen from the intent the previous one started. TMDb details,
 * backdrops and episode lists arrive asynchronously, so every check waits with esperar, which lets
 * the main looper run. The portada field must be set from portadaCargada before rejilla is used.
 * The tests cover TMDb details, a title without TMDb data, playback choices and favorites,
 * light-mode series, and the mini player that keeps playing after leaving full screen.
 */
package com.dratetor.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import com.dratetor.stubs.Servidores;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Películas, Series, Favoritos y la ficha de un título (issue 11). */
public class FichaTest extends PruebaApp {

    /**
     * Main screen of the running test; rejilla reads it, so each test sets it before opening a
     * grid.
     */
    private MainActivity portada;

    /** Un menú de la portada (0 Películas, 1 Series, 3 Favoritos) abre su rejilla de portadas. */
    private CatalogoNuevoActivity rejilla(int tile) {
        ((ViewGroup) portada.findViewById(R.id.menu)).getChildAt(tile).performClick();
        // siguiente fails unless the click started a CatalogoNuevoActivity, then builds that
        // screen through resume.
        return siguiente(portada, CatalogoNuevoActivity.class);
    }

    /** Las portadas a la vista, de todas las rejillas de la pantalla. */
    private static List<View> portadas(View v, List<View> salida) {
        // The walk stops at direct children of a RecyclerView, so each cover counts once and its
        // inner views are not walked; hidden subtrees are skipped whole.
        if (v.getParent() instanceof RecyclerView && v.getVisibility() == View.VISIBLE) salida.add(v);
        else if (v instanceof ViewGroup && v.getVisibility() == View.VISIBLE)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) portadas(((ViewGroup) v).getChildAt(i), salida);
        return salida;
    }

    private static List<String> nombres(Activity a) {
        List<String> n = new ArrayList<>();
        // Names come back in the same tree order that portadas uses, so an index found here picks
        // the same cover in portadas(...).get(i).
        for (View p : portadas(a.getWindow().getDecorView(), new ArrayList<>())) n.add(texto(p, R.id.nombre));
        return n;
    }

    private static String texto(Object a, int id) {
        // Works on an activity or on a single view, so one cover's name can be read with the same
        // helper.
        View v = a instanceof Activity ? ((Activity) a).findViewById(id) : ((View) a).findViewById(id);
        return ((TextView) v).getText().toString();
    }

    /** La pantalla que pidió otra, con su ciclo de vida a mano. */
    private static <T extends Activity> ActivityController<T> abrir(Activity desde, Class<T> clase) {
        // Takes the intent the previous screen started and checks its target before building the
        // screen through resume.
        Intent it = shadowOf(desde).getNextStartedActivity();
        assertEquals(clase.getName(), it.getComponent().getClassName());
        return Robolectric.buildActivity(clase, it).setup();
    }

    private ActivityController<DetalleActivity> ficha(String nombre, boolean serie) {
        // Left unbuilt, so the caller runs the lifecycle steps it needs; "esSerie" marks the title
        // as a series.
        return Robolectric.buildActivity(DetalleActivity.class, new Intent(app, DetalleActivity.class)
                .putExtra("nombre", nombre).putExtra("esSerie", serie));
    }

    private static void elegir(int fila) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, fila, fila);
    }

    private static void tecla(Activity a, int kc) {
        // A down then an up event through the window callback gives the activity's key handling a
        // full press.
        a.getWindow().getCallback().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, kc));
        a.getWindow().getCallback().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, kc));
    }

    private static List<String> hijos(Activity a, int id) {
        List<String> n = new ArrayList<>();
        ViewGroup g = a.findViewById(id);
        for (int i = 0; i < g.getChildCount(); i++)
            n.add(g.getChildAt(i) instanceof TextView ? ((TextView) g.getChildAt(i)).getText().toString() : "");
        return n;
    }

    /** El catálogo en modo liviano: la segunda apertura lee el TSV procesado y los capítulos van a disco. */
    private void catalogoLiviano() {
        // The first portadaCargada downloads and saves the processed catalog, and the second
        // opening reads it back, which is what leaves seriesLigeras on.
        entrar("demo", "demo1234");
        portadaCargada();
        portada = portadaCargada();
        assertTrue(Datos.seriesLigeras);
    }

    @Test
    public void peliculaDeLaRejillaMuestraSuFichaDeTmdb() {
        entrar("demo", "demo1234");
        portada = portadaCargada();
        CatalogoNuevoActivity g = rejilla(0);
        // The stub catalog yields seven covers in the movie grid.
        assertEquals(7, nombres(g).size());
        int i = nombres(g).indexOf("El Faro del Norte (2021)");
        // The cover is clicked at the index of its name, so the click hits the right title
        // whatever order the grid uses.
        portadas(g.getWindow().getDecorView(), new ArrayList<>()).get(i).performClick();
        DetalleActivity d = abrir(g, DetalleActivity.class).get();
        // The synopsis comes from TMDb asynchronously, so the other fields are checked only after
        // it appears.
        esperar("la ficha", () -> !texto(d, R.id.sinopsisTxt).isEmpty(), 20);
        assertEquals("El Faro del Norte", texto(d, R.id.tituloTxt));
        assertEquals("7.4", texto(d, R.id.notaTxt));
        // The meta line joins country, release date, original title and runtime with " | ".
        assertEquals("Canada | 2021-03-12 | The Northern Lighthouse | 1h 58min", texto(d, R.id.metaTxt));
        assertEquals(List.of("Drama", "Misterio"), hijos(d, R.id.chipsGenero));
        assertEquals("Director: Laura Benning", texto(d, R.id.directorTxt));
        assertEquals("Actores: Marc Duval, Inés Soto, Paul Kerr", texto(d, R.id.actoresTxt));
        assertTrue(texto(d, R.id.sinopsisTxt).startsWith("Sinopsis: Un farero"));
        // Los fondos de TMDb se turnan en el héroe.
        ImageView b = d.findViewById(R.id.fondoB);
        // The second backdrop must be drawn and fully opaque, which shows the hero swapped images.
        esperar("el segundo fondo", () -> b.getDrawable() != null && b.getAlpha() == 1f, 30);

        d.findViewById(R.id.btnTrailer).performClick();
        Intent t = shadowOf(d).getNextStartedActivity();
        assertEquals(TrailerActivity.class.getName(), t.getComponent().getClassName());
        // The trailer screen receives two searches: the display title with its year in Spanish,
        // and the original title with its year in English.
        assertEquals("El Faro del Norte 2021 tráiler oficial español latino", t.getStringExtra("consulta"));
        assertEquals("The Northern Lighthouse 2021 official trailer", t.getStringExtra("consulta2"));

        // "Quizás te guste" abre la ficha de otra película en lugar de esta.
        ViewGroup sug = d.findViewById(R.id.filaSugerencias);
        // A suggestion card holds its title as its second child.
        String otra = ((TextView) ((ViewGroup) sug.getChildAt(0)).getChildAt(1)).getText().toString();
        sug.getChildAt(0).performClick();
        // The current detail finishes itself, so the suggested title replaces it instead of
        // stacking on top.
        assertTrue(d.isFinishing());
        DetalleActivity d2 = abrir(d, DetalleActivity.class).get();
        // The wait also ends for "Ciudad de Papel", whose meta line stays empty because it has no
        // TMDb data, as the next test checks.
        esperar("la otra ficha", () -> !texto(d2, R.id.metaTxt).isEmpty() || otra.equals("Ciudad de Papel"), 20);
        assertEquals(otra, texto(d2, R.id.tituloTxt));
    }

    @Test
    public void sinDatosDeTmdbQuedaLaEntradaYProximamenteSeMarca() {
        // The Cine list is replaced by one title, which the chip check further down expects to be
        // marked as upcoming.
        Servidores.cambiarLista("Cine", "#EXTM3U\n#EXTINF:-1 group-title=\"Cine Clásico\",El Jardín de Cristal (2031)\n"
                + "http://127.0.0.1:8790/movie/jardin.wav\n");
        entrar("demo", "demo1234");
        portadaCargada();
        DetalleActivity d = ficha("Ciudad de Papel", false).setup().get();
        // Waiting for the suggestions ensures loading finished before the empty meta line is
        // checked.
        esperar("las sugerencias", () -> ((ViewGroup) d.findViewById(R.id.filaSugerencias)).getChildCount() > 0, 20);
        assertEquals("Ciudad de Papel", texto(d, R.id.tituloTxt));
        assertEquals("", texto(d, R.id.metaTxt));

        DetalleActivity j = ficha("El Jardín de Cristal (2031)", false).setup().get();
        esperar("la ficha", () -> !texto(j, R.id.sinopsisTxt).isEmpty(), 20);
        // An upcoming title gets "Próximamente" as its first chip, ahead of its genres, and shows
        // no rating.
        assertEquals(List.of("Próximamente", "Ciencia ficción", "Misterio"), hijos(j, R.id.chipsGenero));
        assertEquals("", texto(j, R.id.notaTxt));
    }

    @Test
    public void peliculaSeReproduceConSusElegidasYVaAFavoritos() {
        entrar("demo", "demo1234");
        portada = portadaCargada();
        DetalleActivity d = ficha("Viaje a Marte (2023)", false).setup().get();
        d.findViewById(R.id.btnIdioma).performClick();
        // Row 2 of the language list is expected to be English and row 3 of the resolution list
        // 720p, as the two button texts confirm.
        elegir(2);
        d.findViewById(R.id.btnResolucion).performClick();
        elegir(3);
        assertEquals("Idioma: Inglés", texto(d, R.id.btnIdioma));
        assertEquals("Resolución: 720p", texto(d, R.id.btnResolucion));
        d.findViewById(R.id.btnReproducir).performClick();
        Intent p = shadowOf(d).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), p.getComponent().getClassName());
        // The player intent carries the audio code, the maximum height and an index into
        // Datos.cola that points back at this movie.
        assertEquals("en", p.getStringExtra("audioPref"));
        assertEquals(720, p.getIntExtra("resMax", 0));
        assertEquals("Viaje a Marte (2023)", Datos.cola.get(p.getIntExtra("indice", -1)).nombre);

        d.findViewById(R.id.btnFavorito).performClick();
        assertEquals("★ Favorito", texto(d, R.id.btnFavorito));
        // Tile 3 is Favorites; after the first toggle it lists just this movie, and after the
        // second it is empty.
        assertEquals(List.of("Viaje a Marte (2023)"), nombres(rejilla(3)));
        d.findViewById(R.id.btnFavorito).performClick();
        assertEquals("☆ Favorito", texto(d, R.id.btnFavorito));
        assertEquals(List.of(), nombres(rejilla(3)));
    }

    @Test
    public void serieLivianaTemporadasCapitulosYSuscripcion() {
        catalogoLiviano();
        CatalogoNuevoActivity g = rejilla(1);
        // Light mode shows one cover per series name, in this order.
        assertEquals(List.of("Los Guardianes", "Casa de Arena", "Médicos de Guardia"), nombres(g));
        portadas(g.getWindow().getDecorView(), new ArrayList<>()).get(0).performClick();
        ActivityController<DetalleActivity> c = Robolectric.buildActivity(DetalleActivity.class,
                shadowOf(g).getNextStartedActivity());
        DetalleActivity d = c.get();
        // The assertion runs while this thread holds the Capitulos class lock, so the loading text
        // is read before the disk read finishes.
        synchronized (Capitulos.class) {   // la lectura del disco espera: se ve el aviso de carga
            c.create();
            assertEquals("Cargando capítulos…", texto(d, R.id.episodioInfo));
        }
        // The rest of the lifecycle runs after the lock is released, so the episode read can
        // finish.
        c.start().postCreate(null).resume().visible();
        // Season 1 of this series has two episodes, hence two children.
        esperar("los capítulos", () -> hijos(d, R.id.filaEpisodios).size() == 2, 20);
        assertEquals("Temporada 1  ▾", texto(d, R.id.btnTemporada));
        d.findViewById(R.id.btnTemporada).performClick();
        // Row 1 of the season dialog is season 2, and the info line moves to its first episode.
        elegir(1);
        assertEquals("T2: E1", texto(d, R.id.episodioInfo));
        ((ViewGroup) d.findViewById(R.id.filaEpisodios)).getChildAt(1).performClick();
        Intent p = shadowOf(d).getNextStartedActivity();
        // The second episode of season 2 plays with autoSiguiente on, and the queue holds all four
        // episodes across both seasons.
        assertEquals("http://127.0.0.1:8790/series/guardianes-s02e02.wav", p.getStringExtra("url"));
        assertTrue(p.getBooleanExtra("autoSiguiente", false));
        assertEquals(4, Datos.cola.size());
        assertEquals(p.getStringExtra("nombre"), Datos.cola.get(p.getIntExtra("indice", -1)).nombre);

        d.findViewById(R.id.btnFavorito).performClick();
        // For a series the favorite button subscribes instead.
        assertEquals("✓ Suscrito", texto(d, R.id.btnFavorito));
        CatalogoNuevoActivity f = rejilla(3);
        assertEquals(List.of("Los Guardianes"), nombres(f));
    }

    @Test
    public void loQueSeEmpezoEnLaFichaSigueEnSuMini() {
        catalogoLiviano();
        ActivityController<DetalleActivity> c = ficha("Casa de Arena", true).setup();
        DetalleActivity d = c.get();
        esperar("los capítulos", () -> hijos(d, R.id.filaEpisodios).size() == 2, 20);
        ((ViewGroup) d.findViewById(R.id.filaEpisodios)).getChildAt(1).performClick();
        // Robolectric does not run screen transitions on its own, so the detail is paused, the
        // player is built, and only then is the detail stopped.
        c.pause();
        ActivityController<PlayerActivity> cp = abrir(d, PlayerActivity.class);
        c.stop();
        Player j = ((PlayerView) cp.get().findViewById(R.id.playerView)).getPlayer();
        esperar("que suene", j::isPlaying, 20);
        j.seekTo(30_000);
        // Back is sent at most three times and stops as soon as the player screen is finishing.
        for (int i = 0; i < 3 && !cp.get().isFinishing(); i++) tecla(cp.get(), KeyEvent.KEYCODE_BACK);
        cp.pause();
        // The detail restarts and resumes before the player screen is stopped and destroyed;
        // assertSame below checks that the same player instance is still the shared one.
        c.restart().resume();
        cp.stop().destroy();
        // El mismo capítulo sigue sonando en el héroe de la ficha; OK lo vuelve a pantalla completa.
        assertSame(j, Reproductor.player);
        assertEquals(View.VISIBLE, d.findViewById(R.id.miniVista).getVisibility());
        assertEquals(View.GONE, d.findViewById(R.id.btnPlay).getVisibility());
        String url = "http://127.0.0.1:8790/series/casa-de-arena-s01e02.wav";
        // Saved position right now; the checks below need playback to move past it.
        long antes = Historial.progreso(d, url)[0];
        // Playback has to advance more than a second past the saved position, which shows it keeps
        // going in the mini view.
        esperar("que siga", () -> j.getCurrentPosition() > antes + 1000, 10);
        d.findViewById(R.id.marcoHero).performClick();
        Intent e = shadowOf(d).getNextStartedActivity();
        // Clicking the hero reopens the player expanded, with an index pointing at the same
        // episode in the queue.
        assertTrue(e.getBooleanExtra("expandir", false));
        assertEquals("Casa de Arena S01E02", Datos.cola.get(e.getIntExtra("indice", -1)).nombre);

        // Atrás en la ficha guarda lo visto en la mini y la detiene.
        tecla(d, KeyEvent.KEYCODE_BACK);
        assertTrue(d.isFinishing());
        // Back on the detail clears Reproductor.player, leaves the player idle and saves a
        // position more than a second past the baseline.
        assertNull(Reproductor.player);
        assertEquals(Player.STATE_IDLE, j.getPlaybackState());
        assertTrue(Historial.progreso(d, url)[0] > antes + 1000);
        // De nuevo en la ficha, el capítulo a medias lleva ▶ y queda elegido.
        DetalleActivity otra = ficha("Casa de Arena", true).setup().get();
        // The half-watched second episode shows ▶ instead of its number, and it is the one
        // selected.
        assertEquals(List.of("1", "▶"), hijos(otra, R.id.filaEpisodios));
        assertEquals("T1: E2", texto(otra, R.id.episodioInfo));
    }
}
