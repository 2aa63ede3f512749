/*
 * Tests the main screen once the catalog is in: the six menu tiles, clock, date, ticker, expiry,
 * exit dialog and the featured carousel. The carousel rotates on main-looper time, so portada and
 * esperarTitulo wait with esperar, which advances the looper until the expected slide shows. There
 * is one dot in puntos per slide, and the dot drawn with punto_activo marks the current one. Key
 * presses go through tecla, and the trailer screen is run by hand, with its result delivered back
 * before the main screen resumes.
 */
package com.dratetor.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dratetor.stubs.Servidores;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class PortadaTest extends PruebaApp {

    private static void tecla(Activity a, int k) {
        // A down then an up event through the window callback gives the key handling a full press.
        a.getWindow().getCallback().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, k));
        a.getWindow().getCallback().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, k));
    }

    private static String texto(Activity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

    /** La portada armada con n destacadas, ya sin la marca. */
    private static ViewGroup portada(MainActivity m, int n) {
        ViewGroup puntos = m.findViewById(R.id.puntos);
        // Ready means one dot per slide, a featured title shown and the splash hidden; n is the
        // expected slide count.
        esperar("la portada", () -> puntos.getChildCount() == n && !texto(m, R.id.tituloDest).isEmpty()
                && m.findViewById(R.id.splash).getVisibility() == View.GONE, 60);
        return puntos;
    }

    private static int puntoActivo(ViewGroup puntos) {
        for (int i = 0; i < puntos.getChildCount(); i++)
            if (shadowOf(puntos.getChildAt(i).getBackground()).getCreatedFromResId() == R.drawable.punto_activo) return i;
        return -1;
    }

    private static void esperarTitulo(MainActivity m, String t) {
        // Fails if the carousel has not reached title t within 20 seconds.
        esperar(t, () -> texto(m, R.id.tituloDest).equals(t), 20);
    }

    /** Inicio: los seis cuadros abren su pantalla; reloj, fecha, aviso corrido y vencimiento; Atrás pregunta. */
    @Test
    public void inicio() {
        entrar("demo", "demo1234");
        MainActivity m = CatalogoCargaTest.abrir().get();
        ViewGroup menu = m.findViewById(R.id.menu);
        assertEquals(6, menu.getChildCount());
        // Expected target screen and "seccion" extra per tile, where -1 means the extra is absent:
        // tile 0 opens CatalogoNuevoActivity with section 2, and tile 2 opens CatalogoActivity
        // with section 0.
        Class<?>[] pantallas = {CatalogoNuevoActivity.class, CatalogoNuevoActivity.class, CatalogoActivity.class,
                CatalogoNuevoActivity.class, HistorialActivity.class, AjustesActivity.class};
        int[] secciones = {2, 1, 0, -1, -1, -1};
        for (int i = 0; i < 6; i++) {
            menu.getChildAt(i).performClick();
            Intent it = shadowOf(m).getNextStartedActivity();
            assertEquals(pantallas[i].getName(), it.getComponent().getClassName());
            assertEquals(secciones[i], it.getIntExtra("seccion", -1));
            // Only tile 3, Favorites, carries favoritos set to true.
            assertEquals(i == 3, it.getBooleanExtra("favoritos", false));
        }
        // Hours and minutes followed by a suffix, such as "9:05 pm".
        assertTrue(texto(m, R.id.horaTxt).matches("\\d{1,2}:\\d{2} .+"));
        assertTrue(Character.isUpperCase(texto(m, R.id.fechaTxt).charAt(0)));
        TextoCorredor aviso = m.findViewById(R.id.avisoPortada);
        assertEquals(View.VISIBLE, aviso.getVisibility());
        assertTrue(aviso.getText().toString().startsWith("Bienvenido a DrateTor: estrenos nuevos"));
        // The ticker must be selected and focused, as a TextView marquee only scrolls in that
        // state.
        assertTrue(aviso.isSelected() && aviso.isFocused());
        assertEquals("Vence 01/01/00", texto(m, R.id.vencePortada));

        // Back does not leave directly: it shows a confirmation dialog whose negative button keeps
        // the user in.
        tecla(m, KeyEvent.KEYCODE_BACK);
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("¿Salir de DrateTor?", shadowOf(d).getTitle().toString());
        assertTrue(d.isShowing());
        assertEquals("Quedarse", d.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
    }

    /** Las destacadas del panel: próximamente, promo y película; rotan, ARRIBA abre la ficha, ABAJO el tráiler. */
    @Test
    public void destacadasDelPanel() {
        entrar("demo", "demo1234");
        ActivityController<MainActivity> c = CatalogoCargaTest.abrir();
        MainActivity m = c.get();
        ViewGroup puntos = portada(m, 3);
        // La última guardada en el panel va primero: un nombre que no está en la lista sale de TMDb.
        esperarTitulo(m, "El Jardín de Cristal");
        assertEquals("Próximamente", texto(m, R.id.etiquetaDest));
        assertEquals(0, puntoActivo(puntos));
        // UP on an upcoming slide has no movie to open: it shows a toast and starts nothing.
        tecla(m, KeyEvent.KEYCODE_DPAD_UP);
        assertEquals(Idioma.t("sin_pelicula"), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(m).getNextStartedActivity());
        // Rotation moves to the promo slide, and the second dot becomes active.
        esperarTitulo(m, "Estrenos cada viernes");
        assertEquals(1, puntoActivo(puntos));
        esperarTitulo(m, "El Faro del Norte");
        assertEquals("Destacada", texto(m, R.id.etiquetaDest));
        // UP on a movie slide opens its detail, named as in the catalog with its year.
        tecla(m, KeyEvent.KEYCODE_DPAD_UP);
        Intent ficha = shadowOf(m).getNextStartedActivity();
        assertEquals(DetalleActivity.class.getName(), ficha.getComponent().getClassName());
        assertEquals("El Faro del Norte (2021)", ficha.getStringExtra("nombre"));

        // DOWN hides the menu and opens the trailer screen for a result.
        tecla(m, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(View.GONE, m.findViewById(R.id.menu).getVisibility());
        Intent tr = shadowOf(m).getNextStartedActivityForResult().intent;
        shadowOf(m).getNextStartedActivity();
        // Only movie slides are passed as titles, so the promo is left out and index 1 is the
        // current slide.
        assertEquals(List.of("El Jardín de Cristal", "El Faro del Norte"), tr.getStringArrayListExtra("titulos"));
        assertEquals(1, tr.getIntExtra("indice", -1));
        // Con el menú oculto, las flechas pasan de una destacada a otra.
        tecla(m, KeyEvent.KEYCODE_DPAD_RIGHT);
        esperarTitulo(m, "El Jardín de Cristal");
        tecla(m, KeyEvent.KEYCODE_DPAD_LEFT);
        esperarTitulo(m, "El Faro del Norte");
        // En el tráiler se pasa al otro título y se vuelve: la portada queda en esa destacada, con el menú.
        c.pause();
        TrailerActivity t = Robolectric.buildActivity(TrailerActivity.class, tr).setup().get();
        tecla(t, KeyEvent.KEYCODE_DPAD_RIGHT);
        tecla(t, KeyEvent.KEYCODE_BACK);
        shadowOf(m).receiveResult(tr, shadowOf(t).getResultCode(), shadowOf(t).getResultIntent());
        c.resume();
        assertEquals(View.VISIBLE, m.findViewById(R.id.menu).getVisibility());
        // After returning, the main screen shows the slide chosen inside the trailer, which is the
        // first dot.
        esperarTitulo(m, "El Jardín de Cristal");
        assertEquals(0, puntoActivo(puntos));
    }

    /** Sin destacadas en el panel, la portada automática sale de TMDb con películas de la lista. */
    @Test
    public void portadaAutomatica() {
        // Removing the panel's first featured setting leaves no panel slides, so the main screen
        // builds five from TMDb.
        Servidores.cambiarAjuste("destacada.1", null);
        entrar("demo", "demo1234");
        MainActivity m = CatalogoCargaTest.abrir().get();
        portada(m, 5);
        List<String> tmdb = List.of("Sombras del Pasado", "Río Salvaje", "Mañana Será Otro Día", "El Faro del Norte",
                "La Última Cosecha", "Viaje a Marte");
        // The current title is also the failure message, so a failure shows which title was on
        // screen.
        assertTrue(texto(m, R.id.tituloDest), tmdb.contains(texto(m, R.id.tituloDest)));
        assertFalse(texto(m, R.id.datosDest).isEmpty());
        tecla(m, KeyEvent.KEYCODE_DPAD_UP);
        assertEquals(DetalleActivity.class.getName(), shadowOf(m).getNextStartedActivity().getComponent().getClassName());
    }
}
