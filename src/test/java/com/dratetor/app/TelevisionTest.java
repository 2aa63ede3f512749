/*
 * Tests the live-TV catalogue on a landscape television configuration driven by D-pad keys, with
 * touch mode off and the FocoReal shadow. Each test logs in, waits for the home data, then opens
 * CatalogoActivity on section 0 through abrir, which keeps the controller in cc so tests can
 * pause, stop and restart it around a full-screen PlayerActivity. The key helpers send DOWN and UP
 * through the window callback and then advance the main looper, so focus moves, posted work and
 * long presses happen in simulated time. Assertions read the focused row, the channel list, the
 * source rail and the preview panel, whose player is compared by identity to check that it is
 * reused or replaced.
 */
package com.dratetor.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;

import com.dratetor.stubs.FocoReal;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

/** Televisión en vivo (CatalogoActivity, sección 0) con el mando. */
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi", shadows = FocoReal.class)
public class TelevisionTest extends PruebaApp {

    /**
     * Controller of the catalogue that abrir opened last; tests drive its lifecycle directly, and
     * a second abrir overwrites it once the first has been destroyed.
     */
    private ActivityController<CatalogoActivity> cc;

    @Before
    public void television() {
        // Touch mode is off so that keys and requestFocus give visible focus, as on a TV.
        ShadowInstrumentation.getInstrumentation().setInTouchMode(false);
        entrar("demo", "demo1234");
        portadaCargada();
    }

    private CatalogoActivity abrir() {
        cc = Robolectric.buildActivity(CatalogoActivity.class,
                new Intent(app, CatalogoActivity.class).putExtra("seccion", 0)).setup();
        CatalogoActivity a = cc.get();
        // Focus must rest on a direct child of the channel list, that is a channel row, and not on
        // the search box or the rail.
        esperar("un canal con foco", () -> a.getCurrentFocus() != null
                && a.getCurrentFocus().getParent() == a.findViewById(R.id.recycler), 10);
        return a;
    }

    private static void tecla(Activity a, int k, boolean larga) {
        a.getWindow().getCallback().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, k));
        // 700 ms of looper time between DOWN and UP is how a long press is made; the 100 ms after
        // UP lets posted handlers and focus changes run.
        if (larga) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        a.getWindow().getCallback().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, k));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static void teclas(Activity a, int k, int n) { for (int i = 0; i < n; i++) tecla(a, k, false); }

    private static String texto(View v, int id) { return ((TextView) v.findViewById(id)).getText().toString(); }

    private static String texto(Activity a, int id) { return texto(a.getWindow().getDecorView(), id); }

    /**
     * Reads R.id.nombre from each child attached to the group, so only rows the list currently
     * holds as children are returned.
     */
    private static List<String> filas(Activity a, int lista) {
        List<String> r = new ArrayList<>();
        ViewGroup g = a.findViewById(lista);
        for (int i = 0; i < g.getChildCount(); i++) r.add(texto(g.getChildAt(i), R.id.nombre));
        return r;
    }

    /**
     * Fails if nothing has focus or the focused view has no nombre text.
     */
    private static String foco(Activity a) { return texto(a.getCurrentFocus(), R.id.nombre); }

    private static Player previo(Activity a) { return ((PlayerView) a.findViewById(R.id.vistaPrevia)).getPlayer(); }

    private static String enPrevio(Activity a) {
        return previo(a).getCurrentMediaItem().localConfiguration.uri.toString();
    }

    /** La lista de la última fuente vista (inicial, logo, grupo, guía); el panel con el último canal. */
    @Test
    public void listaDeLaUltimaFuenteConGuiaYVistaPrevia() {
        CatalogoActivity a = abrir();
        esperar("todos los canales", () -> texto(a, R.id.estado).equals("10 " + Idioma.t("titulos")), 10);
        // Down four times from the first row reaches Gol TV Plus; OK plays it and the activity is
        // destroyed, so the second opening must restore both source and channel.
        teclas(a, KeyEvent.KEYCODE_DPAD_DOWN, 4);
        assertEquals("Gol TV Plus", foco(a));
        tecla(a, KeyEvent.KEYCODE_DPAD_CENTER, false);
        cc.pause().stop().destroy();

        CatalogoActivity b = abrir();
        esperar("los de Principal", () -> texto(b, R.id.estado).equals("9 " + Idioma.t("titulos")), 10);
        assertEquals("Gol TV Plus", foco(b));
        assertEquals("Gol TV Plus", texto(b, R.id.nombrePrevio));
        assertTrue(enPrevio(b).endsWith("/live/goltvplus.wav"));
        esperar("la señal", () -> previo(b).getPlaybackState() == Player.STATE_READY && previo(b).isPlaying(), 20);
        View fila = b.getCurrentFocus();
        esperar("la guía", () -> fila.findViewById(R.id.epg).getVisibility() == View.VISIBLE, 30);
        assertEquals("G", texto(fila, R.id.inicial));
        assertEquals("Deportes", texto(fila, R.id.grupo));
        // The guide line must read now, then next, with the localized words and a middle dot
        // between them.
        assertTrue(texto(fila, R.id.epg).matches(Idioma.t("ahora") + ": .+ · " + Idioma.t("despues") + ": .+"));
        esperar("el logo", () -> ((ImageView) fila.findViewById(R.id.logo)).getDrawable() != null, 10);
        assertTrue(texto(b, R.id.epgPrevio).startsWith(Idioma.t("ahora") + ": "));
        // The schedule in the panel has five lines.
        assertEquals(5, texto(b, R.id.parrillaPrevio).split("\n").length);
    }

    /** OK en otro canal lo pone en el panel; OK otra vez abre la pantalla completa con el mismo
     *  reproductor, y Atrás vuelve a la lista con el panel sonando (y sonando también si lo soltó). */
    @Test
    public void okEnElPanelYPantallaCompletaSinRecargar() {
        CatalogoActivity a = abrir();
        tecla(a, KeyEvent.KEYCODE_DPAD_DOWN, false);
        // OK on another row only changes the panel: no activity is started.
        tecla(a, KeyEvent.KEYCODE_DPAD_CENTER, false);
        assertEquals("Noticias Uno", texto(a, R.id.nombrePrevio));
        assertTrue(enPrevio(a).endsWith("/live/noticiasuno.wav"));
        Player p = previo(a);
        esperar("la señal", () -> p.isPlaying(), 20);
        assertNull(shadowOf(a).peekNextStartedActivity());

        // A second OK on the channel already in the panel opens PlayerActivity with expandir, and
        // the shared Reproductor.player is the panel's own instance.
        tecla(a, KeyEvent.KEYCODE_DPAD_CENTER, false);
        Intent it = shadowOf(a).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), it.getComponent().getClassName());
        assertTrue(it.getBooleanExtra("expandir", false));
        assertSame(p, Reproductor.player);
        // The catalogue is paused and stopped, as the system would do when the full screen starts.
        cc.pause().stop();
        ActivityController<PlayerActivity> pc = Robolectric.buildActivity(PlayerActivity.class, it).setup();
        assertSame(p, ((PlayerView) pc.get().findViewById(R.id.playerView)).getPlayer());
        tecla(pc.get(), KeyEvent.KEYCODE_BACK, false);
        assertTrue(pc.get().isFinishing());
        // The catalogue resumes before the player activity is destroyed, so the panel gets back
        // the same player, still set to play.
        cc.restart().resume();
        pc.pause().stop().destroy();
        assertSame(p, previo(a));
        assertTrue(p.getPlayWhenReady());
        assertTrue(enPrevio(a).endsWith("/live/noticiasuno.wav"));
        esperar("la señal de nuevo", () -> p.isPlaying(), 10);
        esperar("el foco en su fila", () -> "Noticias Uno".equals(foco(a)), 5);

        // Si la pantalla completa se cierra sin devolverlo (lo suelta), el panel vuelve a cargar el canal.
        tecla(a, KeyEvent.KEYCODE_DPAD_CENTER, false);
        it = shadowOf(a).getNextStartedActivity();
        cc.pause().stop();
        // This time the full screen runs its whole lifecycle without Back, so the panel must build
        // a new player for the same channel.
        Robolectric.buildActivity(PlayerActivity.class, it).setup().pause().stop().destroy();
        cc.restart().resume();
        assertNotSame(p, previo(a));
        assertTrue(enPrevio(a).endsWith("/live/noticiasuno.wav"));
        esperar("la señal en el nuevo", () -> previo(a).isPlaying(), 20);
    }

    /** Izquierda abre el riel (fijas, una fila por fuente, grupos de 3 o más en el orden del panel);
     *  posarse filtra y OK entra a la lista. */
    @Test
    public void rielDeFuentesYGrupos() {
        CatalogoActivity a = abrir();
        tecla(a, KeyEvent.KEYCODE_DPAD_LEFT, false);
        assertEquals(View.VISIBLE, a.findViewById(R.id.rielFuentes).getVisibility());
        // Waits for all five source rows, since the rail fills after it is shown.
        esperar("las filas del riel", () -> filas(a, R.id.listaFuentes).size() == 5, 5);
        assertEquals(List.of("Buscar", "Favoritos", "Todos"), filas(a, R.id.listaFijas));
        assertEquals(List.of("Principal", "Cine", "Noticias", "Deportes", "Infantil"), filas(a, R.id.listaFuentes));
        // Focus first lands on the group of the channel in the panel, Noticias.
        esperar("posado en el grupo del panel", () -> "Noticias".equals(foco(a)), 5);
        // Moving down to Deportes filters the list to its 3 channels without OK.
        tecla(a, KeyEvent.KEYCODE_DPAD_DOWN, false);
        assertEquals("Deportes", foco(a));
        esperar("el filtro", () -> texto(a, R.id.estado).equals("3 " + Idioma.t("titulos")), 5);
        // OK hides the rail entirely and moves focus to the first channel of the filtered list.
        tecla(a, KeyEvent.KEYCODE_DPAD_CENTER, false);
        assertEquals(View.GONE, a.findViewById(R.id.rielFuentes).getVisibility());
        assertEquals(List.of("Deportes Max", "Gol TV Plus", "Arena Deportiva"), filas(a, R.id.recycler));
        esperar("el primer canal", () -> "Deportes Max".equals(foco(a)), 5);
    }

    /** OK largo marca el favorito de TV (★, aviso, cuenta del riel); Favoritos vacío lo explica. */
    @Test
    public void favoritosDeTelevision() {
        CatalogoActivity a = abrir();
        tecla(a, KeyEvent.KEYCODE_DPAD_LEFT, false);
        esperar("el riel", () -> "Noticias".equals(foco(a)), 5);
        teclas(a, KeyEvent.KEYCODE_DPAD_UP, 4);
        assertEquals("Favoritos", foco(a));
        esperar("sin favoritos", () -> texto(a, R.id.estado).equals(Idioma.t("fav_tv_vacio")), 5);
        tecla(a, KeyEvent.KEYCODE_DPAD_DOWN, false);
        tecla(a, KeyEvent.KEYCODE_DPAD_RIGHT, false);
        esperar("el primer canal", () -> "Canal 24 Noticias".equals(foco(a)), 5);
        tecla(a, KeyEvent.KEYCODE_DPAD_DOWN, false);
        // A long OK on the second channel marks it as a favourite.
        tecla(a, KeyEvent.KEYCODE_DPAD_CENTER, true);
        assertEquals(Idioma.t("fav_agregado"), ShadowToast.getTextOfLatestToast());
        esperar("la estrella", () -> "Noticias Uno \u2605".equals(foco(a)), 5);
        assertEquals("Canal 24 Noticias", texto(a, R.id.nombrePrevio)); // el OK largo no cambia el panel
        tecla(a, KeyEvent.KEYCODE_DPAD_LEFT, false);
        // The count under the second fixed row, Favoritos, is now 1.
        assertEquals("1 canales", texto(((ViewGroup) a.findViewById(R.id.listaFijas)).getChildAt(1), R.id.cuenta));
        esperar("el riel", () -> "Noticias".equals(foco(a)), 5);
        // The same four steps up reach Favoritos again, which now lists only the starred channel.
        teclas(a, KeyEvent.KEYCODE_DPAD_UP, 4);
        esperar("solo el favorito", () -> filas(a, R.id.recycler).equals(List.of("Noticias Uno \u2605")), 5);
    }

    /** OK en el buscador abre el teclado; ñ y tildes buscan sin acentos; Voz dicta o avisa. */
    @Test
    public void buscarConTecladoYVoz() {
        CatalogoActivity a = abrir();
        // Up from the first row reaches the search box; OK there opens the on-screen keyboard with
        // focus on A.
        tecla(a, KeyEvent.KEYCODE_DPAD_UP, false);
        assertSame(a.findViewById(R.id.buscar), a.getCurrentFocus());
        tecla(a, KeyEvent.KEYCODE_DPAD_CENTER, false);
        View f = a.getCurrentFocus();
        assertTrue(f instanceof Button && ((Button) f).getText().toString().equals("A"));
        for (String t : new String[]{"C", "A", "Ñ", "A", "L"}) pulsar(a, t);
        assertEquals("CAÑAL", texto(a, R.id.buscar));
        // The 2 results depend on Ñ matching a plain N in channel names.
        esperar("canal", () -> texto(a, R.id.estado).equals("2 " + Idioma.t("titulos")), 5);
        pulsar(a, Idioma.t("limpiar"));
        for (String t : new String[]{"P", "E", "Q", "U", "É"}) pulsar(a, t);
        // PEQUÉ finds Mundo Peque, so É matches E.
        esperar("peque", () -> filas(a, R.id.recycler).equals(List.of("Mundo Peque")), 5);

        // The voice key's label is a microphone emoji followed by the localized word.
        String voz = "\uD83C\uDFA4 " + Idioma.t("voz");
        pulsar(a, voz);
        // With no speech recognizer installed, pressing it only shows a notice.
        assertEquals(Idioma.t("voz_no"), ShadowToast.getTextOfLatestToast());
        // Como la tele suplente: un reconocedor contesta el dictado.
        ComponentName rec = new ComponentName("com.dratetor.stubs.voz", "Reconocedor");
        IntentFilter filtro = new IntentFilter(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        // DEFAULT category is added because implicit activity intents resolve only to filters that
        // declare it.
        filtro.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(rec);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(rec, filtro);
        pulsar(a, voz);
        // The dictation is started for a result; the test answers it with a result list.
        Intent pedido = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, pedido.getAction());
        shadowOf(a).receiveResult(pedido, Activity.RESULT_OK, new Intent().putStringArrayListExtra(
                RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(List.of("kids club"))));
        // The first result is copied into the search box and filters the list.
        assertEquals("kids club", texto(a, R.id.buscar));
        esperar("kids", () -> filas(a, R.id.recycler).equals(List.of("Kids Club")), 5);
    }

    /** Foco en la tecla del teclado en pantalla y OK. */
    private static void pulsar(Activity a, String tecla) {
        // Searches from the content root, so any visible keyboard key can be found.
        View b = buscarTecla(a.findViewById(android.R.id.content), tecla);
        assertNotNull(tecla, b);
        // Focus first and then OK, as a remote would press it.
        b.requestFocus();
        tecla(a, KeyEvent.KEYCODE_DPAD_CENTER, false);
    }

    private static View buscarTecla(View v, String t) {
        // An exact text match on a visible Button; the depth-first walk returns the first one
        // found, or null.
        if (v instanceof Button && ((Button) v).getText().toString().equals(t) && v.isShown()) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View r = buscarTecla(((ViewGroup) v).getChildAt(i), t);
            if (r != null) return r;
        }
        return null;
    }
}
