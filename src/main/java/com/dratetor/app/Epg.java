package com.dratetor.app;

import android.util.Xml;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import org.xmlpull.v1.XmlPullParser;

/**
 * Guía de programación (EPG). Baja un XMLTV desde una URL, se queda solo con
 * los canales pedidos y con los programas dentro de una ventana de tiempo, y
 * los guarda en memoria por canal. Se cachea unas horas para no repetir trabajo.
 */
public class Epg {

    public interface AlListo { void alListo(); }

    public static class Programa {
        public final String titulo;
        public final long inicio;   // ms epoch
        public final long fin;      // ms epoch
        Programa(String titulo, long inicio, long fin) {
            this.titulo = titulo; this.inicio = inicio; this.fin = fin;
        }
    }

    // canal (campo <channel> del XMLTV) -> programas en ventana
    private static final Map<String, List<Programa>> datos = new HashMap<>();
    private static volatile boolean cargando = false;
    private static volatile boolean listo = false;
    private static long ultimaCarga = 0;
    private static long ultimoFallo = 0;
    private static String urlCargada = "";
    private static final List<AlListo> oyentes = new ArrayList<>();

    /** Avisa enseguida si los datos ya están cargados; si no, cuando lleguen. */
    public static void alEstarListo(AlListo oyente) {
        if (oyente == null) return;
        boolean yaListo;
        // The check and the add share the loader's lock, so a listener registered during a load is
        // either called here or called when that load finishes.
        synchronized (oyentes) {
            yaListo = listo;
            if (!yaListo) oyentes.add(oyente);
        }
        // The callback runs outside the lock, so it can register or remove listeners without
        // blocking.
        if (yaListo) oyente.alListo();
    }

    public static void quitarOyente(AlListo oyente) {
        synchronized (oyentes) { oyentes.remove(oyente); }
    }

    /**
     * Inicia la carga (no bloquea). 'canales' = nombres a los que aplicar EPG.
     */
    public static void cargar(String url, Set<String> canales, AlListo oyente) {
        // The listener is kept even when one of the early returns below starts no load. It then
        // waits for the next load that does finish.
        if (oyente != null) alEstarListo(oyente);
        if (url == null || url.isEmpty()) return;
        if (canales == null || canales.isEmpty()) return;
        if (cargando) return;
        // Con la misma URL: una carga buena vale 3 horas y una fallida no se reintenta en 10 minutos.
        if (url.equals(urlCargada)) {
            if (listo && System.currentTimeMillis() - ultimaCarga < 3L * 60L * 60L * 1000L) return;
            if (!listo && System.currentTimeMillis() - ultimoFallo < 10L * 60L * 1000L) return;
        }
        cargando = true;
        // The URL is recorded at the start, so a failed load of this URL also starts the 10-minute
        // wait.
        urlCargada = url;
        new Thread(() -> {
            // The result is built in a separate map, so readers see either the old guide or the
            // complete new one.
            Map<String, List<Programa>> nuevo = new HashMap<>();
            try {
                HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
                con.setConnectTimeout(20000);
                con.setReadTimeout(120000);
                con.setRequestProperty("User-Agent", "DrateTor/1.13");
                con.setRequestProperty("Accept-Encoding", "gzip");
                InputStream in = con.getInputStream();
                if ("gzip".equalsIgnoreCase(con.getContentEncoding()) || url.endsWith(".gz")) {
                    in = new GZIPInputStream(in);
                }
                procesar(in, canales, nuevo);
                in.close();
                con.disconnect();
            } catch (Exception e) {
                // falla silenciosa: simplemente no habrá EPG (tampoco lo leído antes del fallo)
                nuevo.clear();
            }
            // The map is replaced even when the result is empty. A failed load therefore clears
            // the previous guide.
            synchronized (datos) { datos.clear(); datos.putAll(nuevo); }
            if (!nuevo.isEmpty()) {
                // The state is set before the listeners are copied, so each listener already sees
                // the final outcome.
                listo = true;
                ultimaCarga = System.currentTimeMillis();
            } else {
                listo = false;
                ultimoFallo = System.currentTimeMillis();
            }
            cargando = false;
            List<AlListo> copia;
            synchronized (oyentes) {
                copia = new ArrayList<>(oyentes);
                oyentes.clear();
            }
            // Listeners run on the loader thread, not the UI thread. They are called whether the
            // load worked or not. An exception in one listener does not stop the others.
            for (AlListo o : copia) {
                try { o.alListo(); } catch (Exception ignored) {}
            }
        }).start();
    }

    /** Parsea el XMLTV en streaming y se queda solo con canales deseados y ventana ±. */
    private static void procesar(InputStream in, Set<String> canales, Map<String, List<Programa>> out)
            throws Exception {
        long ahora = System.currentTimeMillis();
        // The window keeps a programme when its end is on or after now minus 2 hours and its start
        // is on or before now plus 12 hours.
        long desde = ahora - 2L * 3600L * 1000L;   // descarta lo que terminó hace más de 2h
        long hasta = ahora + 12L * 3600L * 1000L;  // hasta dentro de 12h

        // The time offset is required. A start or stop without it fails to parse, and that
        // programme is skipped.
        SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US);
        XmlPullParser p = Xml.newPullParser();
        p.setInput(in, null);

        int evento = p.next();
        String canalActual = null;
        boolean recoger = false;
        long inicio = 0, fin = 0;
        while (evento != XmlPullParser.END_DOCUMENT) {
            if (evento == XmlPullParser.START_TAG) {
                String etiqueta = p.getName();
                if ("programme".equals(etiqueta)) {
                    canalActual = p.getAttributeValue(null, "channel");
                    // Channel ids must match exactly, including case.
                    recoger = canalActual != null && canales.contains(canalActual);
                    if (recoger) {
                        try {
                            inicio = fmt.parse(p.getAttributeValue(null, "start")).getTime();
                            fin = fmt.parse(p.getAttributeValue(null, "stop")).getTime();
                        } catch (Exception e) {
                            recoger = false;
                        }
                        // Descartar lo que queda fuera de la ventana protege la
                        // memoria en tablas XMLTV enormes.
                        if (fin < desde || inicio > hasta) recoger = false;
                    }
                } else if ("title".equals(etiqueta) && recoger) {
                    // nextText moves the parser to the end of the title element.
                    String titulo = p.nextText();
                    if (titulo != null && !titulo.trim().isEmpty()) {
                        List<Programa> lista = out.get(canalActual);
                        if (lista == null) { lista = new ArrayList<>(); out.put(canalActual, lista); }
                        // Como máximo 40 programas por canal.
                        if (lista.size() < 40) lista.add(new Programa(titulo.trim(), inicio, fin));
                    }
                }
            } else if (evento == XmlPullParser.END_TAG && "programme".equals(p.getName())) {
                // The reset means a title found outside a programme is never collected.
                recoger = false;
                canalActual = null;
            }
            evento = p.next();
        }
        // ordenar cada canal por hora de inicio
        for (List<Programa> lista : out.values()) {
            // ahoraSiguiente stops at the first future programme, so it depends on this ascending
            // order.
            lista.sort((a, b) -> Long.compare(a.inicio, b.inicio));
        }
    }

    /**
     * Devuelve [programa ahora, programa siguiente] para un canal, o null si no hay datos.
     * Cualquiera de los dos puede faltar (null) pero no ambos a la vez.
     */
    public static Programa[] ahoraSiguiente(String canal) {
        if (canal == null || canal.isEmpty()) return null;
        if (!listo) return null;
        List<Programa> lista;
        // A list is never changed after the swap, so it is safe to walk it outside the lock.
        synchronized (datos) { lista = datos.get(canal); }
        if (lista == null) return null;
        long ahora = System.currentTimeMillis();
        Programa act = null, sig = null;
        for (Programa pr : lista) {
            // When programmes overlap, the last one in progress wins.
            if (pr.inicio <= ahora && ahora < pr.fin) act = pr;
            else if (pr.inicio > ahora) { sig = pr; break; }
        }
        if (act == null && sig == null) return null;
        return new Programa[]{act, sig};
    }

    /**
     * Devuelve hasta 'maximo' programas de un canal que todavía no han
     * terminado; una lista vacía si no hay datos.
     */
    public static List<Programa> programacion(String canal, int maximo) {
        List<Programa> salida = new ArrayList<>();
        if (canal == null || canal.isEmpty() || !listo) return salida;
        List<Programa> lista;
        synchronized (datos) { lista = datos.get(canal); }
        if (lista == null) return salida;
        long ahora = System.currentTimeMillis();
        for (Programa pr : lista) {
            // A programme that ends exactly now counts as finished.
            if (pr.fin <= ahora) continue;
            salida.add(pr);
            if (salida.size() >= maximo) break;
        }
        return salida;
    }
}
