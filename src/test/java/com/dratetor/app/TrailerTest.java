package com.dratetor.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.dratetor.stubs.Servidores;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

public class TrailerTest extends PruebaApp {

    private static ShadowWebView web(Activity t) { return shadowOf((WebView) t.findViewById(R.id.webTrailer)); }

    private static TrailerActivity.Puente puente(Activity t) {
        return (TrailerActivity.Puente) web(t).getJavascriptInterface("Android");
    }

    private static void tecla(Activity a, int k) {
        a.getWindow().getCallback().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, k));
        a.getWindow().getCallback().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, k));
    }

    /** Espera a que el WebView cargue un tráiler distinto del de la dirección 'antes', y da su id. */
    private static String otroVideo(Activity t, String antes) {
        esperar("otro tráiler", () -> String.valueOf(url(t)).contains("?v=") && !url(t).equals(antes), 30);
        return url(t).replaceAll(".*\\?v=", "");
    }

    private static String url(Activity t) { return web(t).getLastLoadedUrl(); }

    private static String pagina(String url) throws Exception {
        try (var in = new URL(url).openStream()) { return new String(in.readAllBytes(), StandardCharsets.UTF_8); }
    }

    private static int ver(Activity a, int id) { return a.findViewById(id).getVisibility(); }

    /** La ficha de una película del panel, con la sesión y el catálogo ya cargados. */
    private DetalleActivity ficha(String nombre, String archivo) {
        entrar("demo", "demo1234");
        portadaCargada();
        Intent it = new Intent(app, DetalleActivity.class).putExtra("esSerie", false)
                .putExtra("nombre", nombre).putExtra("url", "http://127.0.0.1:8790/movie/" + archivo);
        return Robolectric.buildActivity(DetalleActivity.class, it).setup().get();
    }

    /** La ficha del Faro del Norte: la ficha cargada abre el tráiler. */
    private TrailerActivity trailerDeFicha() {
        DetalleActivity d = ficha("El Faro del Norte (2021)", "faro-del-norte.wav");
        TextView meta = d.findViewById(R.id.metaTxt);
        esperar("la ficha", () -> meta.getText().toString().contains("The Northern Lighthouse"), 30);
        d.findViewById(R.id.btnTrailer).performClick();
        return siguiente(d, TrailerActivity.class);
    }

    @Test
    public void desdeLaFichaEncadenaLosTrailersQueCoinciden() throws Exception {
        TrailerActivity t = trailerDeFicha();
        // El primero que coincide está bloqueado: su página llama a fallo() y se pasa al siguiente.
        assertEquals("FaroNorte02", otroVideo(t, null));
        assertTrue(pagina(url(t)).contains("if (!v) Android.fallo();"));
        assertEquals(View.VISIBLE, ver(t, R.id.fondoTrailer));
        assertEquals(View.VISIBLE, ver(t, R.id.letrasTrailer));
        String u = url(t);
        puente(t).fallo();
        assertEquals("FaroNorte01", otroVideo(t, u));
        String p = pagina(u = url(t));
        for (String f : new String[]{"Android.viendo()", "Android.termino()", "Android.fallo()",
                "function alternar()", "function adelantar()", "function atrasar()"})
            assertTrue(f, p.contains(f));
        // Agotada la primera búsqueda (el documental del faro no coincide), va la segunda, en inglés.
        puente(t).fallo();
        assertEquals("NorthernLt1", otroVideo(t, u));
        // Fallan todos: el aviso; arriba la película, y abajo se busca de nuevo desde el primero.
        for (int i = 0; i < 10 && ver(t, R.id.estadoTrailer) != View.VISIBLE; i++) puente(t).fallo();
        assertTrue(((TextView) t.findViewById(R.id.estadoTrailer)).getText().toString().startsWith("Este tráiler no se puede ver"));
        tecla(t, KeyEvent.KEYCODE_DPAD_UP);
        tecla(t, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals("FaroNorte02", otroVideo(t, url(t)));
        puente(t).viendo();
        esperar("sin carátula", () -> ver(t, R.id.fondoTrailer) == View.GONE && ver(t, R.id.letrasTrailer) == View.GONE, 5);
        tecla(t, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals("javascript:alternar()", url(t));
        puente(t).termino();
        esperar("cierra", t::isFinishing, 5);
    }

    @Test
    public void sinCoincidenciaOfreceLaBusquedaDeFuera() {
        DetalleActivity d = ficha("Ciudad de Papel", "ciudad-de-papel.wav");
        d.findViewById(R.id.btnTrailer).performClick();
        TrailerActivity t = siguiente(d, TrailerActivity.class);
        TextView estado = t.findViewById(R.id.estadoTrailer);
        esperar("el aviso", () -> estado.getVisibility() == View.VISIBLE, 30);
        assertEquals("No encontré un tráiler que coincida con este título.", estado.getText().toString());
        assertNull(url(t));
        t.findViewById(R.id.btnAbrirYoutube).performClick();
        Intent fuera = shadowOf(t).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, fuera.getAction());
        assertEquals("https://www.youtube.com/results?search_query=Ciudad+de+Papel+tr%C3%A1iler+oficial+espa%C3%B1ol+latino",
                fuera.getDataString());
    }

    @Test
    public void arribaVeLaPeliculaYAbajoVuelveAlTrailer() {
        TrailerActivity t = trailerDeFicha();
        assertEquals("FaroNorte02", otroVideo(t, null));
        TextView estado = t.findViewById(R.id.estadoTrailer);
        // La película no contesta aún: no puede estar lista antes de que pasen los 25 s del vigilante.
        Servidores.retener("/movie/faro-del-norte.wav");
        tecla(t, KeyEvent.KEYCODE_DPAD_UP);
        assertEquals("Cargando la película…", estado.getText().toString());
        assertEquals(View.GONE, ver(t, R.id.webTrailer));
        for (int id : new int[]{R.id.videoPelicula, R.id.fondoTrailer, R.id.letrasTrailer, R.id.estadoTrailer})
            assertEquals(View.VISIBLE, ver(t, id));
        // 25 s sin que la película esté lista: el vigilante vuelve al tráiler.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(25));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("No se pudo cargar la película", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, ver(t, R.id.webTrailer));
        assertEquals(View.GONE, ver(t, R.id.videoPelicula));
        assertTrue(url(t).endsWith("?v=FaroNorte02"));
        Servidores.retener();
        // Otra vez arriba: esta vez carga, y al estar lista se van el aviso, la carátula y la letra.
        tecla(t, KeyEvent.KEYCODE_DPAD_UP);
        esperar("la película lista", () -> ver(t, R.id.estadoTrailer) == View.GONE
                && ver(t, R.id.fondoTrailer) == View.GONE && ver(t, R.id.letrasTrailer) == View.GONE, 30);
        assertEquals(View.VISIBLE, ver(t, R.id.videoPelicula));
        tecla(t, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(View.VISIBLE, ver(t, R.id.webTrailer));
        assertEquals(View.GONE, ver(t, R.id.videoPelicula));
        assertTrue(url(t).endsWith("?v=FaroNorte02"));
    }

    @Test
    public void desdeLaPortadaPasaPorCadaTitulo() {
        entrar("demo", "demo1234");
        MainActivity m = portadaCargada();
        TextView dest = m.findViewById(R.id.tituloDest);
        esperar("la portada", () -> ver(m, R.id.splash) == View.GONE && dest.getText().toString().equals("El Faro del Norte"), 30);
        tecla(m, KeyEvent.KEYCODE_DPAD_DOWN);
        Intent it = shadowOf(m).getNextStartedActivityForResult().intent;
        TrailerActivity t = Robolectric.buildActivity(TrailerActivity.class, it).setup().get();
        TextView titulo = t.findViewById(R.id.tituloTrailerLetra);
        assertEquals("El Faro del Norte", titulo.getText().toString());
        String u;
        assertEquals("FaroNorte02", otroVideo(t, null));
        tecla(t, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals("El Jardín de Cristal", titulo.getText().toString());
        assertEquals("El Jardín de Cristal", ShadowToast.getTextOfLatestToast());
        assertEquals("JardinCris1", otroVideo(t, u = url(t)));
        // Al terminar el tráiler sigue el título siguiente.
        puente(t).viendo();
        puente(t).termino();
        assertEquals("El Faro del Norte", titulo.getText().toString());
        assertEquals("FaroNorte02", otroVideo(t, u = url(t)));
        tecla(t, KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals("El Jardín de Cristal", titulo.getText().toString());
        // Se sale con el segundo título, el que va detrás de la promo en la portada.
        String segundo = it.getStringArrayListExtra("titulos").get(1);
        if (!titulo.getText().toString().equals(segundo)) tecla(t, KeyEvent.KEYCODE_DPAD_LEFT);
        tecla(t, KeyEvent.KEYCODE_BACK);
        assertTrue(t.isFinishing());
        // La portada, puesta en otra destacada, vuelve a la del título que se veía.
        if (dest.getText().toString().equals(segundo)) tecla(m, KeyEvent.KEYCODE_DPAD_RIGHT);
        esperar("otra destacada", () -> !dest.getText().toString().equals(segundo), 5);
        shadowOf(m).receiveResult(it, shadowOf(t).getResultCode(), shadowOf(t).getResultIntent());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));   // el fundido, antes de la rotación
        assertEquals(segundo, dest.getText().toString());
    }
}
