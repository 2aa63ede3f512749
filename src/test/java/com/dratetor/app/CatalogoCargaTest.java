/*
 * Checks how the main screen loads the catalog against the stub servers. The first download
 * arrives in parts with a growing count. A later opening reuses the saved TSV when nothing
 * changed, and a changed list is downloaded again. A missing main list falls back to the backup
 * endpoint, and a dead panel shows an error with a retry. Each test logs in with the demo account,
 * then opens MainActivity one or more times through abrir while Servidores.cortar and cambiarLista
 * change what the stubs answer, so the order of calls inside each test decides which path a load
 * takes.
 */
package com.dratetor.app;

import static org.junit.Assert.*;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import com.dratetor.stubs.Servidores;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class CatalogoCargaTest extends PruebaApp {

    /**
     * An M3U body with one movie; it replaces the "Cine" list so that a later opening meets
     * content different from what was saved.
     */
    private static final String CINE_NUEVA = "#EXTM3U\n#EXTINF:-1 group-title=\"Cine Clásico\",Noche de Estreno\n"
            + "http://127.0.0.1:8790/movie/noche-de-estreno.wav\n";

    private static List<String> nombres(List<Canal> l) {
        List<String> r = new ArrayList<>();
        for (Canal c : l) r.add(c.nombre);
        return r;
    }

    /** Abre la portada (catálogo en memoria vacío, como al abrir la app) hasta que el catálogo entra entero. */
    static ActivityController<MainActivity> abrir() {
        // Empties the in-memory catalog first; a catalog left from an earlier opening would
        // otherwise satisfy the wait below at once.
        Datos.cargar(new ArrayList<>());
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        TextView estado = c.get().findViewById(R.id.estado);
        // An empty status line is taken as the end of loading; any progress or error text keeps
        // the wait going for up to 60 seconds.
        esperar("el catálogo", () -> !Datos.todos.isEmpty() && estado.getText().length() == 0, 60);
        return c;
    }

    /** Primera entrada: la lista llega por partes con la cuenta creciendo; cada tipo en su sección, sin adultos. */
    @Test
    public void primeraCargaPorPartes() {
        entrar("demo", "demo1234");
        // Only create() runs here, so the watcher below is attached before start, resume and
        // visible run.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).create();
        TextView estado = c.get().findViewById(R.id.estado);
        List<Integer> cuentas = new ArrayList<>();
        Pattern p = Pattern.compile("Completando catálogo… (\\d+) títulos ya disponibles");
        estado.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int d) { }
            public void onTextChanged(CharSequence s, int a, int b, int d) { }
            public void afterTextChanged(Editable s) {
                // matches() needs the whole text to fit the pattern, so only progress messages add
                // a count and any other status text is ignored.
                Matcher m = p.matcher(s);
                if (m.matches()) cuentas.add(Integer.parseInt(m.group(1)));
            }
        });
        c.start().resume().visible();
        esperar("el catálogo", () -> !Datos.todos.isEmpty() && !Datos.descargando
                && estado.getText().length() == 0, 60);
        // At least two progress messages must be seen, each with a strictly larger count: for
        // example 3 then 9 passes, but 9 then 9 fails on the loop below.
        assertTrue("cuentas " + cuentas, cuentas.size() >= 2);
        for (int i = 1; i < cuentas.size(); i++) assertTrue("cuentas " + cuentas, cuentas.get(i) > cuentas.get(i - 1));
        assertTrue(nombres(Datos.tv).containsAll(List.of("Noticias Uno", "Canal 24 Noticias", "Kids Club")));
        assertTrue(nombres(Datos.peliculas).containsAll(List.of("El Faro del Norte (2021)", "Sombras del Pasado (2018)")));
        assertTrue(nombres(Datos.series).containsAll(List.of("Los Guardianes S01E01", "Médicos de Guardia S01E01")));
        // The adult channel stays out because the base setup leaves mostrarAdultos false.
        assertFalse(nombres(Datos.tv).contains("Noche Roja"));
    }

    /** Misma huella: abre del TSV sin descargar (el panel ya no da la lista); lista cambiada: se baja de nuevo. */
    @Test
    public void segundaEntradaDelGuardadoYListaCambiada() {
        entrar("demo", "demo1234");
        abrir();
        // With both list endpoints cut, the second opening can only succeed from the saved file,
        // so success proves nothing was downloaded.
        Servidores.cortar("/api/lista2", "/api/lista");
        abrir();
        assertTrue(Datos.seriesLigeras);
        assertFalse(nombres(Datos.tv).contains("Noche Roja"));
        // The adult channel is back after reclassifying alone, without another load, so the saved
        // catalog still holds it and only classification filters it.
        Datos.mostrarAdultos = true;   // como al activarlos en Ajustes (Adultos)
        Datos.reclasificar();
        assertTrue(nombres(Datos.tv).contains("Noche Roja"));
        Series.Serie guardianes = null;
        for (Series.Serie s : Series.agrupar(Datos.series)) if (s.nombre.equals("Los Guardianes")) guardianes = s;
        assertNotNull(guardianes);
        // In light mode the series already knows its total of 4 episodes, but it holds none of
        // them until cargarCapitulos reads them from disk.
        assertFalse(guardianes.cargada);
        assertEquals(4, guardianes.total);
        Series.cargarCapitulos(guardianes);
        // Episodes come back ordered by season, then by episode, across both seasons.
        assertEquals(List.of("Los Guardianes S01E01", "Los Guardianes S01E02", "Los Guardianes S02E01",
                "Los Guardianes S02E02"), nombres(guardianes.episodios));
        assertEquals(List.of(1, 2), guardianes.temporadas);

        // With every endpoint restored and the Cine list changed, the next opening downloads again
        // and the old movie is gone.
        Servidores.cortar();
        Servidores.cambiarLista("Cine", CINE_NUEVA);
        abrir();
        assertTrue(nombres(Datos.peliculas).contains("Noche de Estreno"));
        assertFalse(nombres(Datos.peliculas).contains("Sombras del Pasado (2018)"));
    }

    /** Sin /api/lista2 entra la lista de respaldo (no la guardada); sin panel, el aviso con el código y un cuadro reintenta. */
    @Test
    public void respaldoYPanelCaido() {
        entrar("demo", "demo1234");
        abrir();
        Servidores.cambiarLista("Cine", CINE_NUEVA);
        // Only /api/lista2 is cut, so the load must come from /api/lista; "Noche de Estreno"
        // appearing proves the new list was used rather than the saved catalog.
        Servidores.cortar("/api/lista2");
        abrir();
        assertTrue(nombres(Datos.peliculas).containsAll(List.of("El Faro del Norte (2021)", "Noche de Estreno")));
        // These two titles are expected only from /api/lista2, so their absence confirms the
        // backup list was the one read.
        assertFalse(nombres(Datos.peliculas).contains("Río Salvaje (2020)"));
        assertFalse(nombres(Datos.tv).contains("Zona X"));

        Datos.cargar(new ArrayList<>());
        // With an empty catalog and the fingerprint and both list endpoints cut, loading fails and
        // the status must show the message with code 0.
        Servidores.cortar("/api/huella", "/api/lista2", "/api/lista");
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView estado = m.findViewById(R.id.estado);
        esperar("el aviso", () -> estado.getText().toString().startsWith("No se pudo cargar la lista (código 0)"), 60);
        // The servers are restored before the first menu tile is clicked, so the retry it starts
        // can load the full catalog.
        Servidores.cortar();
        m.<android.view.ViewGroup>findViewById(R.id.menu).getChildAt(0).performClick();
        esperar("el catálogo", () -> !Datos.todos.isEmpty() && estado.getText().length() == 0, 60);
        assertTrue(nombres(Datos.peliculas).contains("Viaje a Marte (2023)"));
    }
}
