package com.dratetor.app;

import static com.dratetor.app.SesionTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.RecyclerView;

import com.dratetor.stubs.Servidores;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

/** Historial, ajustes, la actualización e Inactividad (issue 15). */
public class AjustesHistorialTest extends PruebaApp {

    /** El foco de la ventana (getCurrentFocus en Robolectric da solo lo fijado). */
    private static View foco(Activity a) { return a.getWindow().getDecorView().findFocus(); }

    private static void tecla(Activity a, int k) {
        shadowOf(a).setCurrentFocus(foco(a));
        a.getWindow().getCallback().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, k));
        a.getWindow().getCallback().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, k));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    private static Player jugador(Activity a) { return ((PlayerView) a.findViewById(R.id.playerView)).getPlayer(); }

    private static AlertDialog dialogo() { return (AlertDialog) ShadowAlertDialog.getLatestDialog(); }

    /** Elige en el diálogo de una opción. */
    private static void elegir(AjustesActivity a, String opcion, int cual) {
        boton(a, opcion).performClick();
        shadowOf(dialogo()).clickOnItem(cual);
    }

    /** Escribe el PIN en su diálogo y acepta. */
    private static void pin(String pin) {
        vistas(dialogo().getWindow().getDecorView(), EditText.class, new ArrayList<>()).get(0).setText(pin);
        dialogo().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean adultosEnTv() { return Datos.tv.stream().anyMatch(c -> c.grupo.equals("Adultos +18")); }

    /** Lo visto con su minuto; OK retoma; filas de seis; borrar guarda la posición. */
    @Test
    public void historial() {
        ShadowInstrumentation.getInstrumentation().setInTouchMode(false);
        entrar("demo", "demo1234");
        portadaCargada();
        for (Canal c : Datos.peliculas) Historial.registrar(app, c, Datos.PELICULAS);
        Canal vista = Datos.peliculas.get(0);
        Datos.cola.clear();
        Datos.cola.add(vista);
        ActivityController<PlayerActivity> pc = Robolectric.buildActivity(PlayerActivity.class,
                new Intent(app, PlayerActivity.class).putExtra("indice", 0).putExtra("esVod", true)).setup();
        Player jp = jugador(pc.get());
        jp.pause();   // aquí el audio corre sin reloj hasta el final
        esperar("la película", () -> jp.getPlaybackState() == Player.STATE_READY, 20);
        jp.seekTo(75_000);
        esperar("el salto", () -> jp.getCurrentPosition() >= 75_000, 10);
        pc.pause().stop().destroy();

        HistorialActivity h = Robolectric.buildActivity(HistorialActivity.class).setup().get();
        RecyclerView rejilla = h.findViewById(R.id.listaHistorial);
        esperar("las carátulas", () -> rejilla.getChildCount() == Datos.peliculas.size(), 10);
        assertTrue(muestra(h, vista.nombre) && muestra(h, "Película · minuto 1 de 3"));
        esperar("el foco", () -> rejilla.getChildAdapterPosition(foco(h)) == 0, 5);
        tecla(h, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(6, rejilla.getChildAdapterPosition(foco(h)));
        tecla(h, KeyEvent.KEYCODE_DPAD_UP);
        assertEquals(0, rejilla.getChildAdapterPosition(foco(h)));
        tecla(h, KeyEvent.KEYCODE_DPAD_CENTER);
        PlayerActivity p = siguiente(h, PlayerActivity.class);
        esperar("continuar", () -> dialogo() != null && dialogo().isShowing()
                && shadowOf(dialogo()).getTitle().toString().equals(Idioma.t("continuar_pregunta")), 20);
        assertTrue(shadowOf(dialogo()).getMessage().toString().contains(Idioma.t("retomar_msg_a") + 1 + Idioma.t("retomar_msg_de")));
        dialogo().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        esperar("donde iba", () -> jugador(p).getCurrentPosition() >= 75_000, 10);

        tecla(h, KeyEvent.KEYCODE_DPAD_UP);
        tecla(h, KeyEvent.KEYCODE_DPAD_CENTER);
        dialogo().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        esperar("vacío", () -> rejilla.getChildCount() == 0 && muestra(h, "Todavía no has empezado"), 5);
        assertNotNull(Historial.progreso(app, vista.url));
    }

    /** Cada ajuste se guarda con la clave que se lee; adultos con PIN; el idioma en toda la app. */
    @Test
    public void ajustes() {
        entrar("demo", "demo1234");
        portadaCargada();
        AjustesActivity a = Robolectric.buildActivity(AjustesActivity.class).setup().get();
        assertTrue(muestra(a, "Familia Demo") && muestra(a, "1.13") && muestra(a, Sesion.equipoId(app)));
        elegir(a, Idioma.t("subs_defecto"), 1);
        elegir(a, Idioma.t("color_subs"), 1);
        elegir(a, Idioma.t("audio_pref"), 2);
        a = Robolectric.buildActivity(AjustesActivity.class).setup().get();   // guardados al volver a entrar
        for (String[] o : new String[][]{{"subs_defecto", "espanol"}, {"color_subs", "amarillo"}, {"audio_pref", "ingles"}})
            assertTrue(o[0], muestra(a, Idioma.t(o[0]) + ": " + Idioma.t(o[1])));
        android.content.SharedPreferences ui = app.getSharedPreferences("dratetor_ui", 0);   // las claves que lee PlayerActivity
        assertEquals("es amarillo en", ui.getString("sub_defecto", "") + " " + ui.getString("sub_color", "") + " " + ui.getString("audio_pref", ""));

        // Adultos: se crea el PIN, se oculta sin él, un PIN mal no lo muestra, el bueno sí.
        assertFalse(adultosEnTv());
        String adulto = Idioma.t("contenido_adulto");
        boton(a, adulto).performClick();
        pin("1234");
        pin("1234");
        assertTrue(adultosEnTv());
        boton(a, adulto).performClick();
        assertFalse(adultosEnTv());
        boton(a, adulto).performClick();
        pin("9999");
        assertEquals(Idioma.t("pin_incorrecto"), ShadowToast.getTextOfLatestToast());
        assertFalse(adultosEnTv());
        boton(a, adulto).performClick();
        pin("1234");
        assertTrue(adultosEnTv() && Adultos.visible(app));

        // Idioma: la app se abre de nuevo desde la portada, en inglés, y así queda.
        elegir(a, Idioma.t("idioma_app"), 1);
        MainActivity m = siguiente(a, MainActivity.class);
        assertTrue(muestra(m, "Movies") && muestra(m, "Live TV"));
        Idioma.actual = "es";
        a = Robolectric.buildActivity(AjustesActivity.class).setup().get();
        Idioma.actual = "es";   // las demás pruebas empiezan en español
        assertTrue(muestra(a, "App language: English"));
    }

    /** La misma versión: nada. Una nueva: el diálogo; Ahora no lo cierra; Actualizar baja el apk al instalador. */
    @Test
    public void actualizacion() {
        entrar("demo", "demo1234");
        Servidores.cambiarAjuste("version", "1.13");
        portadaCargada();
        long fin = System.currentTimeMillis() + 2000;
        esperar("2 s", () -> System.currentTimeMillis() > fin, 5);
        assertNull(dialogo());

        Servidores.cambiarAjuste("version", "1.14");
        for (int boton : new int[]{AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE}) {
            MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
            esperar("el diálogo", () -> dialogo() != null && dialogo().isShowing(), 10);
            AlertDialog d = dialogo();
            assertTrue(shadowOf(d).getMessage().toString().contains("(1.14)"));
            d.getButton(boton).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(d.isShowing());
            if (boton == AlertDialog.BUTTON_NEGATIVE) continue;
            assertEquals(Idioma.t("descargando"), ShadowToast.getTextOfLatestToast());
            Intent[] it = {null};
            esperar("el instalador", () -> (it[0] = shadowOf(m).getNextStartedActivity()) != null
                    && Intent.ACTION_VIEW.equals(it[0].getAction()), 20);
            assertEquals("application/vnd.android.package-archive", it[0].getType());
            assertEquals("content", it[0].getData().getScheme());
            assertTrue(new File(app.getCacheDir(), "actualizacion.apk").length() > 0);
        }
    }

    /** 4 h sin teclas cierran las pantallas; una tecla empieza el plazo de nuevo. */
    @Test
    public void inactividad() {
        entrar("demo", "demo1234");
        ActivityController<MainActivity> mc = Robolectric.buildActivity(MainActivity.class).setup();
        esperar("el catálogo", () -> !Datos.todos.isEmpty() && !Datos.descargando, 60);
        AjustesActivity a = Robolectric.buildActivity(AjustesActivity.class).setup().get();
        mc.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(3));
        tecla(a, KeyEvent.KEYCODE_DPAD_DOWN);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(235));
        assertFalse(a.isFinishing() || mc.get().isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(7));
        assertTrue(a.isFinishing() && mc.get().isFinishing());
    }
}
