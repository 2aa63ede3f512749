package com.dratetor.app;

import static com.dratetor.app.ReproductorEnVivoTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.common.Tracks;
import androidx.media3.ui.CaptionStyleCompat;
import androidx.media3.ui.PlayerView;

import com.dratetor.stubs.Servidores;

import java.io.File;
import java.util.List;


import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowChoreographer;

/** El reproductor con películas (WAV de 180 s; una MKV con audio es y en) y capítulos (95 s) del panel suplente. */
public class ReproductorVodTest extends PruebaApp {

    /** Los cuadros siguen al reloj del looper, como en la tele suplente, y no lo adelantan: si no, la
     *  portada que rota detrás corre su fundido entero en una espera, y la cuenta de 1 s se salta números. */
    @Before
    public void cuadrosAlRitmoDelReloj() { ShadowChoreographer.setPaused(true); }

    private Canal pelicula(String nombre) {
        for (Canal c : Datos.peliculas) if (c.nombre.startsWith(nombre)) return c;
        throw new AssertionError(nombre);
    }

    /** Como el catálogo de películas (sin ficha), y en pausa en cuanto suena. */
    private Canal abrirPausada(String nombre) {
        Canal c = pelicula(nombre);
        abrir(Datos.peliculas, c, new Intent().putExtra("esVod", true));
        esperar("que suene", () -> jugador().isPlaying(), 30);
        tecla(a, KeyEvent.KEYCODE_DPAD_CENTER);
        return c;
    }

    private void cerrar() { ctl.pause().stop().destroy(); }

    private String sub() { return ((android.widget.TextView) a.findViewById(R.id.btnSubs)).getText().toString(); }

    /** ←/→ saltan 10 s; OK pausa con su signo y reanuda con un destello; el avance se guarda cada 10 s y al salir; historial; Atrás pregunta. */
    @Test
    public void pausaSaltosProgresoYSalida() {
        entrar("demo", "demo1234");
        portadaCargada();
        Canal c = abrirPausada("El Faro del Norte");
        View pausa = a.findViewById(R.id.signoPausa), play = a.findViewById(R.id.signoPlay);
        assertTrue(pausa.isShown() && !jugador().getPlayWhenReady());
        tecla(a, KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(jugador().getPlayWhenReady());
        assertTrue(play.isShown() && !pausa.isShown());
        pasar(700);
        assertFalse(play.isShown());
        tecla(a, KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(pausa.isShown() && !jugador().getPlayWhenReady());
        long p = jugador().getCurrentPosition();
        for (int i = 0; i < 4; i++) tecla(a, KeyEvent.KEYCODE_DPAD_RIGHT);
        tecla(a, KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(p + 30_000, jugador().getCurrentPosition());
        pasar(10_000);
        assertArrayEquals(new long[]{p + 30_000, 180_000}, Historial.progresoTitulo(app, c));
        tecla(a, KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals("El Faro del Norte (2021)", Historial.leer(app).get(0).canal.nombre);
        tecla(a, KeyEvent.KEYCODE_BACK);   // cierra los controles
        tecla(a, KeyEvent.KEYCODE_BACK);
        AlertDialog d = dialogo("¿Deseas salir?");
        assertEquals("Estás viendo «El Faro del Norte».", shadowOf(d).getMessage().toString());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        pasar(100);
        assertTrue(a.isFinishing());
        cerrar();
        assertArrayEquals(new long[]{p + 20_000, 180_000}, Historial.progresoTitulo(app, c));
    }

    /** Con avance guardado: «¿Continuar?» con 10 s; Continuar salta, Desde el principio no, y la cuenta sigue sola (parada fuera de la app). */
    @Test
    public void continuarDondeSeQuedo() {
        entrar("demo", "demo1234");
        portadaCargada();
        Canal c = pelicula("El Faro del Norte");
        for (int boton = 0; boton < 3; boton++) {
            Historial.guardarProgresoTitulo(app, c, 95_000, 180_000);
            abrir(Datos.peliculas, c, new Intent().putExtra("esVod", true));
            AlertDialog d = dialogo("¿Continuar donde la dejaste?");
            assertFalse(jugador().getPlayWhenReady());
            assertTrue(shadowOf(d).getMessage().toString().startsWith("Ibas por el minuto 1 de «El Faro del Norte (2021)»"));
            assertTrue(shadowOf(d).getMessage().toString().endsWith(" 10 s…"));
            pasar(1000);
            assertTrue(shadowOf(d).getMessage().toString().endsWith(" 9 s…"));
            if (boton == 2) {   // fuera de la app: la pregunta espera con su cuenta parada, y lo guardado sigue
                ctl.pause().stop();
                pasar(15_000);
                ctl.restart().resume();
                assertTrue(d.isShowing() && shadowOf(d).getMessage().toString().endsWith(" 9 s…"));
                assertNotNull(Historial.progresoTitulo(app, c));
            }
            if (boton == 0) d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            if (boton == 1) d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            if (boton == 2) esperar("la cuenta", () -> !d.isShowing(), 15);
            pasar(100);
            assertFalse(d.isShowing());
            assertTrue(jugador().getPlayWhenReady());
            assertEquals(boton == 1 ? 0 : 95_000, jugador().getCurrentPosition(), 2000);
            cerrar();
        }
    }

    /** Subtítulos de OpenSubtitles (es y en): el botón y su diálogo, la elección recordada, el idioma y el color de los ajustes. */
    @Test
    public void subtitulosEnLinea() {
        entrar("demo", "demo1234");
        portadaCargada();
        app.getSharedPreferences("dratetor_ui", 0).edit().putString("sub_color", "amarillo").apply();
        abrirPausada("El Faro del Norte");
        esperar("los subtítulos", () -> a.findViewById(R.id.btnSubs).getVisibility() == View.VISIBLE, 30);
        assertEquals("Sub: No", sub());
        tecla(a, KeyEvent.KEYCODE_DPAD_DOWN);
        assertSame(a.findViewById(R.id.btnSubs), a.getWindow().getDecorView().findFocus());
        tecla(a, KeyEvent.KEYCODE_DPAD_CENTER);
        AlertDialog d = dialogo("Subtítulos");
        List<CharSequence> items = List.of(shadowOf(d).getItems());
        assertEquals(3, items.size());
        assertEquals("Desactivar", items.get(2).toString());
        shadowOf(d).clickOnItem(items.indexOf("Inglés"));
        assertEquals("Sub: EN", sub());
        MediaItem.SubtitleConfiguration s = jugador().getCurrentMediaItem().localConfiguration.subtitleConfigurations.get(0);
        assertTrue(s.uri.getPath().endsWith("sub_9002_en.srt"));   // el de más descargas
        assertFalse(jugador().getPlayWhenReady());
        cerrar();

        abrirPausada("El Faro del Norte");
        esperar("la elección recordada", () -> sub().equals("Sub: EN"), 30);
        CaptionStyleCompat estilo = org.robolectric.util.ReflectionHelpers.getField(
                ((PlayerView) a.findViewById(R.id.playerView)).getSubtitleView(), "style");
        assertEquals(0xFFFFFF00, estilo.foregroundColor);
        a.findViewById(R.id.btnSubs).performClick();
        shadowOf(dialogo("Subtítulos")).clickOnItem(2);
        assertEquals("Sub: No", sub());
        assertTrue(jugador().getCurrentMediaItem().localConfiguration.subtitleConfigurations.isEmpty());
        cerrar();

        app.getSharedPreferences("dratetor_ui", 0).edit().putString("sub_defecto", "es").apply();
        abrirPausada("Sombras del Pasado");
        esperar("el idioma de los ajustes", () -> sub().equals("Sub: ES"), 30);
        cerrar();
        abrirPausada("El Faro del Norte");   // aquí manda lo elegido: sin subtítulos
        esperar("la búsqueda", () -> a.findViewById(R.id.btnSubs).getVisibility() == View.VISIBLE, 30);
        pasar(500);
        assertEquals("Sub: No", sub());
    }

    /** El idioma de la pista de audio que suena. */
    private static String audio() {
        for (Tracks.Group g : jugador().getCurrentTracks().getGroups())
            for (int i = 0; g.getType() == C.TRACK_TYPE_AUDIO && i < g.length; i++)
                if (g.isTrackSelected(i)) return g.getTrackFormat(i).language;
        return null;
    }

    /** Con dos idiomas de audio: el de los ajustes se aplica una vez, y el botón Audio elige. */
    @Test
    public void audioEnDosIdiomas() {
        entrar("demo", "demo1234");
        portadaCargada();
        app.getSharedPreferences("dratetor_ui", 0).edit().putString("audio_pref", "en").apply();
        abrirPausada("Mañana Será Otro Día");
        esperar("el botón Audio", () -> a.findViewById(R.id.btnAudio).getVisibility() == View.VISIBLE, 30);
        esperar("el inglés de los ajustes", () -> "en".equals(audio()), 10);
        a.findViewById(R.id.btnAudio).performClick();
        AlertDialog d = dialogo("Audio");
        assertEquals(List.of("Español", "Inglés"), List.of(shadowOf(d).getItems()).stream().map(Object::toString).toList());
        assertEquals(1, d.getListView().getCheckedItemPosition());
        shadowOf(d).clickOnItem(0);
        esperar("el español elegido", () -> "es".equals(audio()), 10);
        pasar(1000);
        assertEquals("es", audio());   // el de los ajustes ya no vuelve
    }

    /** Los capítulos de Los Guardianes, cargados como los carga la ficha. */
    private static List<Canal> capitulosDeLosGuardianes() {
        Series.Serie serie = Series.agrupar(Datos.series).stream().filter(s -> s.nombre.equals("Los Guardianes")).findFirst().get();
        Series.cargarCapitulos(serie);
        return serie.episodios;
    }

    /** Un capítulo desde la ficha: al acabar, 10 s hacia el siguiente; OK lo pone ya, Atrás cancela. */
    @Test
    public void siguienteCapitulo() {
        entrar("demo", "demo1234");
        portadaCargada();
        List<Canal> eps = capitulosDeLosGuardianes();
        abrir(eps, eps.get(0), new Intent().putExtra("esVod", true).putExtra("desdeFicha", true).putExtra("autoSiguiente", true));
        View panel = a.findViewById(R.id.panelSiguiente);
        alFinal(panel);
        assertEquals("Los Guardianes · T1 E2", texto(R.id.sigTitulo));
        assertEquals("Empieza en 10 s", texto(R.id.sigCuenta));
        tecla(a, KeyEvent.KEYCODE_BACK);
        assertEquals(View.GONE, panel.getVisibility());
        pasar(11_000);
        assertEquals(eps.get(0).url, url());
        tecla(a, KeyEvent.KEYCODE_DPAD_LEFT);   // diez segundos atrás: vuelve a acabar
        esperar("el final otra vez", () -> panel.getVisibility() == View.VISIBLE, 30);
        tecla(a, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(eps.get(1).url, url());
        alFinal(panel);
        assertEquals("Los Guardianes · T2 E1", texto(R.id.sigTitulo));
        pasar(1000);
        assertEquals("Empieza en 9 s", texto(R.id.sigCuenta));
        esperar("el tercero solo", () -> url().equals(eps.get(2).url), 15);
    }

    /** Cada capítulo con sus subtítulos; los de uno que se dejó atrás, si llegan después, no pasan al siguiente. */
    @Test
    public void subtitulosDeCadaCapitulo() throws InterruptedException {
        entrar("demo", "demo1234");
        portadaCargada();
        List<Canal> eps = capitulosDeLosGuardianes();
        Intent extra = new Intent().putExtra("esVod", true).putExtra("desdeFicha", true).putExtra("autoSiguiente", true);
        abrir(eps, eps.get(1), extra);
        esperar("los del segundo", () -> a.findViewById(R.id.btnSubs).getVisibility() == View.VISIBLE, 30);
        cerrar();
        Servidores.retener("/api/v1/subtitles");   // la búsqueda del primero tarda
        abrir(eps, eps.get(0), extra);
        alFinal(a.findViewById(R.id.panelSiguiente));
        tecla(a, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(eps.get(1).url, url());
        File es = new File(app.getCacheDir(), "subs/sub_9005_es.srt"), en = new File(app.getCacheDir(), "subs/sub_9006_en.srt");
        es.delete();
        en.delete();
        Servidores.retener();
        esperar("la búsqueda del primero", () -> es.exists() && en.exists(), 30);
        Thread.sleep(500);   // su respuesta sale justo después del último archivo
        pasar(100);
        a.findViewById(R.id.btnSubs).performClick();
        AlertDialog d = dialogo("Subtítulos");
        assertEquals(List.of("Español", "Desactivar"), List.of(shadowOf(d).getItems()).stream().map(Object::toString).toList());
        shadowOf(d).clickOnItem(0);
        assertTrue(jugador().getCurrentMediaItem().localConfiguration.subtitleConfigurations.get(0).uri.getPath().endsWith("sub_9009_es.srt"));
    }

    /** Adelanta con → hasta cerca del final y espera a que acabe. Entre teclas no corre el reloj: el
     *  final llega en la espera, con la cuenta entera, por rápido o lento que suene el audio. */
    private void alFinal(View panel) {
        esperar("que suene", () -> jugador().isPlaying(), 30);
        for (int i = 0; i < 9; i++) {
            a.getWindow().getCallback().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
            a.getWindow().getCallback().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT));
        }
        esperar("el final", () -> panel.getVisibility() == View.VISIBLE, 30);
    }
}
