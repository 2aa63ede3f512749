/*
 * Plays trailers for one title, or for a row of featured titles, inside a WebView, and can switch
 * to playing the full movie natively with ExoPlayer. onCreate reads the intent extras, builds the
 * views and starts a search; buscarConsulta scrapes YouTube result HTML on a background thread,
 * and back on the UI thread the video ids are filtered by title and loaded one by one, each
 * guarded by a 30-second watchdog. The loaded page reports progress through the Puente bridge, and
 * exhausting the list triggers a second query and then a final message. Remote keys move between
 * trailer and movie, change titles and seek. All shared state is changed only on the main thread.
 */
package com.dratetor.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TrailerActivity extends ActividadBase {

    private TextView estadoTxt;
    private Button btnAbrir;
    private WebView web;
    private PlayerView vistaPelicula;
    private ImageView fondoImg;
    /**
     * Backdrop image URL for single-title mode; an empty value hides the image view.
     */
    private String fondoUrl = "";
    // --- Modo portada ---
    private final List<String> fondosPortada = new ArrayList<>();
    /**
     * Title, info line and synopsis shown over the trailer in single-title mode; genre is always
     * empty in that mode.
     */
    private String tituloTxt = "";
    private String datosTxt = "";
    private String sinopsisTxt = "";
    // --- Modo portada --- bloques separados de información
    private final List<String> datosPortada = new ArrayList<>();
    private final List<String> generosPortada = new ArrayList<>();
    private final List<String> sinopsisPortada = new ArrayList<>();
    private TextView etiquetaLetra, tituloLetra, generoLetra, datosLetra, sinopsisLetra;
    private LinearLayout letrasBox;

    /**
     * Primary and fallback search queries; a search result is applied only if its query still
     * equals one of these.
     */
    private String consulta = "";
    private String consulta2 = "";
    /**
     * True once consulta2 has been searched, so a second empty result ends in a message instead of
     * another search.
     */
    private boolean enSegunda = false;
    /**
     * Titles that search results are matched against; when both are empty, no filtering happens.
     */
    private String esperado = "";
    private String esperadoOriginal = "";
    /**
     * Set when at least one result matched by name, which makes intentarSegundaOFinal choose the
     * "blocked" message over the "no match" message.
     */
    private boolean huboCoincidencia = false;

    // IDs de los videos encontrados, en el orden en que se reproducen.
    private final List<String> ids = new ArrayList<>();
    private final List<String> titulosPortada = new ArrayList<>();
    /**
     * Maps each title position to the slide number returned to the caller by salir.
     */
    private int[] slidesPortada;

    /**
     * Position of the playing video in ids; it can equal ids.size() after siguiente runs past the
     * end, which verTrailer checks for.
     */
    private int indice;
    /**
     * Set only when the page calls Puente.viendo; the watchdog and late failures check it.
     */
    private boolean viendo;
    /**
     * Set first thing in onDestroy so that pending callbacks, watchdogs and background results do
     * nothing.
     */
    private boolean destruida;

    // --- Modo portada ---
    private boolean modoPortada = false;
    private int posPortada = 0;
    private boolean[] proximamentePortada;
    private boolean viendoPelicula = false;
    private ExoPlayer peliPlayer;
    /**
     * True once ExoPlayer reports STATE_READY for the current media item; reset on every load.
     */
    private boolean peliLista = false;
    /**
     * Posted 25 seconds after each movie load; if the player never became ready, it shows a toast
     * and falls back to the trailer.
     */
    private final Runnable vigilantePelicula = () -> {
        if (destruida || !viendoPelicula || peliLista) return;
        Toast.makeText(this, Idioma.t("no_cargo_pelicula"), Toast.LENGTH_LONG).show();
        verTrailer();
    };

    private String urlPeliculaDetalle = "";
    private final List<String> urlsPortada = new ArrayList<>();
    /**
     * Bound to the main looper, so both watchdogs run on the same thread as every other state
     * change.
     */
    private final Handler reloj = new Handler(Looper.getMainLooper());
    // Si el tráiler no empieza a verse a tiempo, pasa al siguiente.
    private final Runnable vigilante = () -> {
        // Posted 30 seconds after each trailer load; if playback never started, it moves on to the
        // next id.
        if (!viendo && !destruida) siguiente();
    };

    /**
     * Backdrop for the current title, or "" when the list is short or holds null at that position.
     */
    private String fondoPortadaActual() {
        return (posPortada >= 0 && posPortada < fondosPortada.size())
                ? (fondosPortada.get(posPortada) != null ? fondosPortada.get(posPortada) : "") : "";
    }

    /**
     * Shows the backdrop at full opacity. An empty or null URL hides it. The alpha reset is needed
     * because cancelling a fade midway leaves a partial alpha.
     */
    private void mostrarCaratula(String url) {
        if (fondoImg == null) return;
        fondoImg.animate().cancel();   // un fundido de salida en curso no la esconde después
        if (url == null || url.isEmpty()) { fondoImg.setVisibility(View.GONE); return; }
        fondoImg.setAlpha(1f);
        fondoImg.setVisibility(View.VISIBLE);
        Logos.cargarGrandeAjustada(url, fondoImg);
    }



    /**
     * Safe read from a parallel list at posPortada; out of range or null gives "".
     */
    private String textoPortada(List<String> l) {
        return (posPortada >= 0 && posPortada < l.size())
                ? (l.get(posPortada) != null ? l.get(posPortada) : "") : "";
    }

    /**
     * Fills the text overlay from either the current slide or the single-title fields, hides any
     * empty line, and hides the whole box when there is no title.
     */
    private void mostrarLetras() {
        if (letrasBox == null) return;
        String titulo, genero, datos, sinopsis;
        if (modoPortada) {
            titulo = (posPortada >= 0 && posPortada < titulosPortada.size()) ? titulosPortada.get(posPortada) : "";
            genero = textoPortada(generosPortada);
            datos = textoPortada(datosPortada);
            sinopsis = textoPortada(sinopsisPortada);
        } else {
            titulo = tituloTxt; genero = ""; datos = datosTxt; sinopsis = sinopsisTxt;
        }
        if (titulo == null || titulo.isEmpty()) { letrasBox.setVisibility(View.GONE); return; }

        if (modoPortada) {
            etiquetaLetra.setVisibility(View.VISIBLE);
            // Reads the "coming soon" flag with a bounds check, since the array may be missing or
            // shorter than the title list.
            boolean soon = proximamentePortada != null && posPortada >= 0 && posPortada < proximamentePortada.length && proximamentePortada[posPortada];
            if (soon) {
                etiquetaLetra.setText("Próximamente");
                etiquetaLetra.setBackgroundResource(R.drawable.chip_genero);
                etiquetaLetra.setTextColor(0xFF141414);
                etiquetaLetra.setTextSize(16f);
            } else {
                etiquetaLetra.setText("Destacada");
                etiquetaLetra.setBackgroundResource(0);
                etiquetaLetra.setTextColor(0xFFFF6B1A);
                etiquetaLetra.setTextSize(36f);
            }
        } else etiquetaLetra.setVisibility(View.GONE);

        tituloLetra.setText(titulo);
        generoLetra.setText(genero != null ? genero : "");
        generoLetra.setVisibility(genero != null && !genero.isEmpty() ? View.VISIBLE : View.GONE);
        datosLetra.setText(datos != null ? datos : "");
        datosLetra.setVisibility(datos != null && !datos.isEmpty() ? View.VISIBLE : View.GONE);
        sinopsisLetra.setText(sinopsis != null ? sinopsis : "");
        sinopsisLetra.setVisibility(sinopsis != null && !sinopsis.isEmpty() ? View.VISIBLE : View.GONE);

        // Cancels a running fade so its end action cannot set the box to GONE after it has just
        // been shown.
        letrasBox.animate().cancel();
        letrasBox.setAlpha(1f);
        letrasBox.setVisibility(View.VISIBLE);
    }

    /**
     * Fades the overlay out over 350 ms, then sets it GONE and restores alpha 1 so the next
     * mostrarLetras starts fully opaque.
     */
    private void ocultarLetras() {
        if (letrasBox == null || destruida) return;
        letrasBox.animate().alpha(0f).setDuration(350).withEndAction(() -> {
            letrasBox.setVisibility(View.GONE);
            letrasBox.setAlpha(1f);
        }).start();
    }

    /**
     * Same fade-out as ocultarLetras, applied to the backdrop.
     */
    private void ocultarCaratula() {
        if (fondoImg == null || destruida) return;
        fondoImg.animate().alpha(0f).setDuration(350).withEndAction(() -> {
            fondoImg.setVisibility(View.GONE);
            fondoImg.setAlpha(1f);
        }).start();
    }

    /**
     * Opens a YouTube search for the primary query in another app; any exception, such as there
     * being no app to handle the intent, is swallowed.
     */
    private void abrirEnYoutube() {
        try {
            String q = URLEncoder.encode(consulta, "UTF-8");
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://www.youtube.com/results?search_query=" + q)));
        } catch (Exception ignored) {}
    }
    /**
     * Words that coincideUno does not count as significant, in addition to every word shorter than
     * three letters.
     */
    private static final Set<String> SIN_PESO = new HashSet<>(Arrays.asList(
            "the", "and", "con", "por", "para", "del", "los", "las", "una", "unos", "unas"));

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Every string extra falls back to "" so later isEmpty and equals calls never see null.
        consulta = getIntent().getStringExtra("consulta"); if (consulta == null) consulta = "";
        consulta2 = getIntent().getStringExtra("consulta2"); if (consulta2 == null) consulta2 = "";
        esperado = getIntent().getStringExtra("esperado"); if (esperado == null) esperado = "";
        esperadoOriginal = getIntent().getStringExtra("esperadoOriginal"); if (esperadoOriginal == null) esperadoOriginal = "";
        urlPeliculaDetalle = getIntent().getStringExtra("urlPelicula");
        if (urlPeliculaDetalle == null) urlPeliculaDetalle = "";
        fondoUrl = getIntent().getStringExtra("fondo"); if (fondoUrl == null) fondoUrl = "";
        tituloTxt = getIntent().getStringExtra("tituloTxt"); if (tituloTxt == null) tituloTxt = "";
        datosTxt = getIntent().getStringExtra("datosTxt"); if (datosTxt == null) datosTxt = "";
        sinopsisTxt = getIntent().getStringExtra("sinopsisTxt"); if (sinopsisTxt == null) sinopsisTxt = "";
        ArrayList<String> tit = getIntent().getStringArrayListExtra("titulos");
        // Featured-title mode turns on only for a non-empty titles list; the other lists and
        // arrays are optional and read with bounds checks.
        if (tit != null && !tit.isEmpty()) {
            modoPortada = true;
            titulosPortada.addAll(tit);
            ArrayList<String> fo = getIntent().getStringArrayListExtra("fondos"); if (fo != null) fondosPortada.addAll(fo);
            ArrayList<String> da = getIntent().getStringArrayListExtra("datos"); if (da != null) datosPortada.addAll(da);
            ArrayList<String> ge = getIntent().getStringArrayListExtra("generos"); if (ge != null) generosPortada.addAll(ge);
            ArrayList<String> si = getIntent().getStringArrayListExtra("sinopsis"); if (si != null) sinopsisPortada.addAll(si);
            ArrayList<String> uv = getIntent().getStringArrayListExtra("urls"); if (uv != null) urlsPortada.addAll(uv);
            slidesPortada = getIntent().getIntArrayExtra("slides");
            proximamentePortada = getIntent().getBooleanArrayExtra("proximamente");
            posPortada = getIntent().getIntExtra("indice", 0);
            // An out-of-range starting index falls back to the first title.
            if (posPortada < 0 || posPortada >= titulosPortada.size()) posPortada = 0;
            // Overrides any query and expected-title extras with values derived from the selected
            // title.
            ponerConsultasPortada();
        }
        // Si el layout falla, abrimos la búsqueda en YouTube como respaldo.
        try {
            setContentView(R.layout.activity_trailer);
            estadoTxt = findViewById(R.id.estadoTrailer);
            btnAbrir = findViewById(R.id.btnAbrirYoutube);
            web = findViewById(R.id.webTrailer);
            vistaPelicula = findViewById(R.id.videoPelicula);
            if (vistaPelicula != null) vistaPelicula.setUseController(false);
            fondoImg = findViewById(R.id.fondoTrailer);
            letrasBox = findViewById(R.id.letrasTrailer);
            etiquetaLetra = findViewById(R.id.etiquetaTrailerLetra);
            tituloLetra = findViewById(R.id.tituloTrailerLetra);
            generoLetra = findViewById(R.id.generoTrailerLetra);
            datosLetra = findViewById(R.id.datosTrailerLetra);
            sinopsisLetra = findViewById(R.id.sinopsisTrailerLetra);
        } catch (Exception e) {
            abrirEnYoutube();
            finish();
            return;
        }
        btnAbrir.setOnClickListener(v -> abrirEnYoutube());

        mostrarCaratula(modoPortada ? fondoPortadaActual() : fondoUrl);
        mostrarLetras();
        // JavaScript and autoplay without a tap are enabled, and the bridge is exposed as
        // "Android" so the page can report viendo, fallo and termino.
        WebSettings ws = web.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setMediaPlaybackRequiresUserGesture(false);
        web.setWebChromeClient(new WebChromeClient());
        web.addJavascriptInterface(new Puente(), "Android");
        web.setFocusable(true);
        web.requestFocus();
        buscar();
    }

    /**
     * Builds both queries from the current title, with the user's language first. For example,
     * "Dune" in Spanish gives "Dune tráiler oficial español latino", then "Dune official trailer".
     * esperadoOriginal is cleared so that only this title filters results, and the match flag is
     * reset for the new title.
     */
    private void ponerConsultasPortada() {
        String t = titulosPortada.get(posPortada);
        esperado = t;
        esperadoOriginal = "";
        huboCoincidencia = false;
        if (Idioma.es()) {
            consulta = t + " tráiler oficial español latino";
            consulta2 = t + " official trailer";
        } else {
            consulta = t + " official trailer";
            consulta2 = t + " tráiler oficial español latino";
        }
    }

    /** Consulta a YouTube (en segundo plano, web normal) y arma la cadena. */
    private void buscar() {
        buscarConsulta(consulta);
    }

    /**
     * Fetches the results page off the main thread and collects up to 10 unique video ids, in page
     * order, each paired with a nearby title. Any network or parse error keeps what was collected
     * so far, possibly nothing. The result is then handed to the UI thread.
     */
    private void buscarConsulta(final String q) {
        new Thread(() -> {
            List<String[]> encontrados = new ArrayList<>();
            LinkedHashSet<String> vistos = new LinkedHashSet<>();
            try {
                String enc = URLEncoder.encode(q, "UTF-8");
                HttpURLConnection c = (HttpURLConnection)
                        new URL("https://www.youtube.com/results?search_query=" + enc).openConnection();
                c.setConnectTimeout(10000);
                c.setReadTimeout(10000);
                c.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64)");
                StringBuilder sb = new StringBuilder();
                try (BufferedReader r = new BufferedReader(
                        new InputStreamReader(c.getInputStream(),
                                StandardCharsets.UTF_8))) {
                    String l;
                    while ((l = r.readLine()) != null && sb.length() < 1500000) sb.append(l);
                }
                String html = sb.toString();
                Matcher m = Pattern
                        .compile("\"videoId\":\"([A-Za-z0-9_-]{11})\"")
                        .matcher(html);
                // The LinkedHashSet drops repeated ids, because the same video appears several
                // times in the page data.
                while (m.find() && encontrados.size() < 10) {
                    String idv = m.group(1);
                    if (!vistos.add(idv)) continue;
                    encontrados.add(new String[]{idv, tituloDeVideo(html, m.start())});
                }
            } catch (Exception ignored) {}
            // ids is only touched on the UI thread, and not at all once the activity is destroyed,
            // nor by a search of a title already left behind.
            runOnUiThread(() -> {
                // Drops results that arrive after destruction, or after cambiarTrailer has
                // replaced both queries for another title.
                if (destruida || !(q.equals(consulta) || q.equals(consulta2))) return;
                ids.clear();
                for (String[] e : filtrarPorNombre(encontrados)) ids.add(e[0]);
                // No usable id triggers either the second query or the final message.
                if (ids.isEmpty()) { intentarSegundaOFinal(); return; }
                indice = 0;
                cargarActual();
            });
        }).start();
    }

    /**
     * Searches the 2500 characters after the id match for the first "runs" text title, then for a
     * "simpleText" title, and returns "" if neither is found.
     */
    private static String tituloDeVideo(String html, int pos) {
        String tramo = html.substring(pos, Math.min(html.length(), pos + 2500));
        Matcher t = Pattern
                .compile("\"title\":\\{\"runs\":\\[\\{\"text\":\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(tramo);
        if (t.find()) return desescaparJson(t.group(1));
        Matcher ts = Pattern
                .compile("\"title\":\\{\"simpleText\":\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(tramo);
        if (ts.find()) return desescaparJson(ts.group(1));
        return "";
    }

    private static String desescaparJson(String s) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch == '\\' && i + 1 < s.length()) {
                char n = s.charAt(i + 1);
                if (n == 'u' && i + 5 < s.length()) {
                    try {
                        b.append((char) Integer.parseInt(s.substring(i + 2, i + 6), 16));
                        i += 5;
                        continue;
                    } catch (Exception e) { b.append(n); i++; continue; }
                }
                if (n == 'n') b.append(' ');
                else b.append(n);
                i++;
            } else b.append(ch);
        }
        return b.toString();
    }

    /**
     * Leaves the list unchanged when no result has a title or there is nothing to match against;
     * otherwise it keeps only matching results, in order, and can return an empty list, which
     * leads to the next query.
     */
    private List<String[]> filtrarPorNombre(List<String[]> c) {
        boolean hayTitulos = false;
        for (String[] e : c) {
            if (!e[1].isEmpty()) {
                hayTitulos = true;
                break;
            }
        }
        if (!hayTitulos || (esperado.isEmpty() && esperadoOriginal.isEmpty())) {
            return c;
        }
        List<String[]> res = new ArrayList<>();
        // Solo conservamos los tráilers cuyo título corresponde a la película,
        // ya sea por el título esperado o por el original.
        for (String[] e : c) {
            if (!e[1].isEmpty() && coincideConBuscado(e[1])) res.add(e);
        }
        if (!res.isEmpty()) huboCoincidencia = true;
        return res;
    }

    /**
     * ¿Este título corresponde a la película buscada? Acepta si coincide con el
     * título español (esperado) o con el original (esperadoOriginal).
     */
    private boolean coincideConBuscado(String titulo) {
        return coincideUno(titulo, esperado) || coincideUno(titulo, esperadoOriginal);
    }

    /**
     * Matches when the normalized title contains the normalized search text. Otherwise every
     * significant word (three or more letters and not in SIN_PESO) must appear as a whole word,
     * and there must be at least two such words. For "El Señor de los Anillos", the significant
     * words are "senor" and "anillos", so "Anillos del señor trailer" matches. A title with one
     * significant word, such as "Dune", can match only by substring.
     */
    private boolean coincideUno(String titulo, String buscado) {
        if (buscado == null || buscado.trim().isEmpty()) return false;
        String tt = normalizar(titulo);
        String ee = normalizar(buscado);
        if (ee.isEmpty() || tt.isEmpty()) return false;
        if (tt.contains(ee)) return true;
        Set<String> tpal = new HashSet<>();
        for (String p : tt.split(" "))
            if (!p.isEmpty()) tpal.add(p);
        int sig = 0;
        for (String p : ee.split(" ")) {
            if (p.length() < 3 || SIN_PESO.contains(p)) continue;
            sig++;
            if (!tpal.contains(p)) return false;
        }
        return sig >= 2;
    }

    /**
     * Lowercases, strips accents through NFD decomposition, and turns every run of
     * non-alphanumeric characters into a single space. For example, "¡Señor!" gives "senor".
     */
    private static String normalizar(String s) {
        if (s == null) return "";
        String t = Normalizer
                .normalize(s.toLowerCase(Locale.ROOT), Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "");
        return t.replaceAll("[^a-z0-9]+", " ").trim().replaceAll(" +", " ");
    }

    /**
     * The first empty result with a non-empty fallback query runs that query. After that, the
     * message depends on whether any result ever matched by name.
     */
    private void intentarSegundaOFinal() {
        if (!enSegunda && !consulta2.isEmpty()) {
            enSegunda = true;
            buscarConsulta(consulta2);
        } else if (huboCoincidencia) {
            sinResultados();
        } else {
            sinCoincidencia();
        }
    }

    private void sinCoincidencia() {
        reloj.removeCallbacks(vigilante);
        estadoTxt.setVisibility(View.VISIBLE);
        estadoTxt.setText("No encontré un tráiler que coincida con este título.");
        btnAbrir.setVisibility(View.VISIBLE);
        btnAbrir.requestFocus();
    }

    /**
     * Requires indice < ids.size(); both callers guarantee it. Does nothing while the movie is
     * showing, and rearms the 30-second watchdog for the new load.
     */
    private void cargarActual() {
        if (viendoPelicula) return;
        viendo = false;
        web.loadUrl("https://videoapp.example/app/trailer?v=" + ids.get(indice));
        reloj.removeCallbacks(vigilante);
        reloj.postDelayed(vigilante, 30000);
    }

    /** Pasa al siguiente tráiler de la cadena. */
    private void siguiente() {
        if (viendoPelicula) return;
        reloj.removeCallbacks(vigilante);
        indice++;
        if (indice >= ids.size()) {
            intentarSegundaOFinal();
            return;
        }
        viendo = false;
        web.loadUrl("https://videoapp.example/app/trailer?v=" + ids.get(indice));
        reloj.postDelayed(vigilante, 30000);
    }

    /** Intercambia el título mostrado y su tráiler, sin volver a la portada. */
    private void cambiarTrailer(int delta) {
        if (titulosPortada.size() < 2) return;
        posPortada = (posPortada + delta + titulosPortada.size()) % titulosPortada.size();
        reloj.removeCallbacks(vigilante);
        viendo = false;
        enSegunda = false;
        ids.clear();
        btnAbrir.setVisibility(View.GONE);
        estadoTxt.setVisibility(View.GONE);
        mostrarCaratula(fondoPortadaActual());
        mostrarLetras();
        ponerConsultasPortada();
        // Aviso brevísimo del título sin tapar el trailer.
        Toast.makeText(this, titulosPortada.get(posPortada), Toast.LENGTH_SHORT).show();
        if (viendoPelicula) {
            // Estaba viendo la película: cargamos la del nuevo título.
            if (!cargarPeliculaActual()) verTrailer();
        } else {
            // Estaba viendo el tráiler: vaciamos el WebView y buscamos de nuevo,
            // para que cada título arranque como la primera vez.
            try { web.loadUrl("about:blank"); } catch (Exception ignored) {}
            buscar();
        }
    }

    /** URL de la película del slide actual (sirve fuera de modo portada). */
    private String urlPeliculaActual() {
        if (modoPortada) {
            return (posPortada >= 0 && posPortada < urlsPortada.size())
                    ? (urlsPortada.get(posPortada) != null ? urlsPortada.get(posPortada) : "") : "";
        }
        return urlPeliculaDetalle;
    }

    // ─── PELÍCULA ────────────────────────────────────────────────────────────
    private void verPelicula() {
        if (modoPortada && proximamentePortada != null && posPortada >= 0 && posPortada < proximamentePortada.length
                && proximamentePortada[posPortada]) {
            Toast.makeText(this, Idioma.t("sin_pelicula"), Toast.LENGTH_SHORT).show();
            return;
        }
        if (urlPeliculaActual().isEmpty()) {
            Toast.makeText(this, Idioma.t("sin_pelicula"), Toast.LENGTH_SHORT).show();
            return;
        }
        viendoPelicula = true;
        reloj.removeCallbacks(vigilante);   // apaga el vigilante del tráiler
        estadoTxt.setText(Idioma.t("cargando_pelicula"));
        estadoTxt.setVisibility(View.VISIBLE);
        btnAbrir.setVisibility(View.GONE);
        // Vaciamos y ocultamos el WebView del tráiler.
        try { web.loadUrl("about:blank"); } catch (Exception ignored) {}
        web.setVisibility(View.GONE);
        vistaPelicula.setVisibility(View.VISIBLE);
        // Se muestran la carátula y la letra mientras carga la película.
        mostrarCaratula(modoPortada ? fondoPortadaActual() : fondoUrl);
        mostrarLetras();
        cargarPeliculaActual();
    }

    /** Prepara y reproduce la película del slide actual. */
    private boolean cargarPeliculaActual() {
        String url = urlPeliculaActual();
        if (url.isEmpty() || vistaPelicula == null) return false;
        if (peliPlayer == null) {
            peliPlayer = new ExoPlayer.Builder(this).build();
            vistaPelicula.setPlayer(peliPlayer);
            peliPlayer.addListener(new Player.Listener() {
                @Override public void onPlaybackStateChanged(int state) {
                    if (destruida || !viendoPelicula) return;
                    if (state == Player.STATE_READY) {
                        peliLista = true;
                        reloj.removeCallbacks(vigilantePelicula);
                        estadoTxt.setVisibility(View.GONE);
                        ocultarCaratula();
                        ocultarLetras();
                    } else if (state == Player.STATE_ENDED) {
                        if (modoPortada) cambiarTrailer(1);
                        else salir();
                    }
                }
                @Override public void onPlayerError(PlaybackException e) {
                    if (destruida || !viendoPelicula) return;
                    reloj.removeCallbacks(vigilantePelicula);
                    Toast.makeText(TrailerActivity.this, Idioma.t("no_cargo_pelicula"),
                            Toast.LENGTH_SHORT).show();
                    verTrailer();
                }
            });
        }
        peliPlayer.setMediaItem(MediaItem.fromUri(url));
        peliPlayer.prepare();
        peliPlayer.setPlayWhenReady(true);
        peliLista = false;
        reloj.removeCallbacks(vigilantePelicula);
        reloj.postDelayed(vigilantePelicula, 25000);
        return true;
    }

    /**
     * Stops and empties the player but keeps it for reuse; only onDestroy releases it.
     */
    private void detenerPelicula() {
        reloj.removeCallbacks(vigilantePelicula);
        if (peliPlayer != null) {
            peliPlayer.stop();
            peliPlayer.clearMediaItems();
        }
        if (vistaPelicula != null) vistaPelicula.setVisibility(View.GONE);
    }

    /** Vuelve al tráiler del título que se esté viendo. */
    private void verTrailer() {
        viendoPelicula = false;
        detenerPelicula();
        web.setVisibility(View.VISIBLE);
        estadoTxt.setVisibility(View.GONE);
        btnAbrir.setVisibility(View.GONE);
        mostrarCaratula(modoPortada ? fondoPortadaActual() : fondoUrl);
        mostrarLetras();
        viendo = false;
        enSegunda = false;
        // Si ya buscamos, volvemos al mismo tráiler; si no hay nada (o ya fallaron todos), buscamos.
        if (ids.isEmpty() || indice >= ids.size()) buscar();
        else cargarActual();
    }

    /**
     * Used when results matched by name but none played, so the message blames embedding
     * restrictions and offers the external YouTube button.
     */
    private void sinResultados() {
        reloj.removeCallbacks(vigilante);
        estadoTxt.setVisibility(View.VISIBLE);
        estadoTxt.setText("Este tráiler no se puede ver dentro de la app: "
                + "YouTube lo tiene bloqueado para otras aplicaciones.");
        btnAbrir.setVisibility(View.VISIBLE);
        btnAbrir.requestFocus();
    }

    public class Puente {
        @JavascriptInterface
        public void viendo() {
            runOnUiThread(() -> {
                viendo = true;
                reloj.removeCallbacks(vigilante);
                estadoTxt.setVisibility(View.GONE);
                ocultarCaratula();
                ocultarLetras();
            });
        }

        @JavascriptInterface
        public void fallo() {
            runOnUiThread(() -> {
                // Si ya se estaba viendo, ignoramos fallos tardíos.
                if (viendo || destruida) return;
                siguiente();
            });
        }

        @JavascriptInterface
        public void termino() {
            // En modo portada pasa al siguiente título; si no, se cierra.
            runOnUiThread(() -> {
                if (destruida) return;
                if (modoPortada) cambiarTrailer(1);
                else salir();
            });
        }
    }

    // ── Control por mando. ──
    // Arriba = ver Película, Abajo = volver al Tráiler.
    // Ok = pausar/reanudar, Izquierda/Derecha = atrasar/adelantar.
    private void jsSeguro(String js) {
        try { web.loadUrl("javascript:" + js); } catch (Exception ignored) {}
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent ev) {
        int k = ev.getKeyCode();
        if (ev.getAction() == KeyEvent.ACTION_DOWN) {
            if (k == KeyEvent.KEYCODE_BACK) {
                salir();
                return true;
            }
            if (k == KeyEvent.KEYCODE_DPAD_UP) {
                if (!viendoPelicula) verPelicula();
                return true;
            }
            if (k == KeyEvent.KEYCODE_DPAD_DOWN) {
                if (viendoPelicula) verTrailer();
                return true;
            }
            // Izquierda / Derecha = cambiar título (solo si hay varios).
            if (modoPortada && titulosPortada.size() > 1) {
                if (k == KeyEvent.KEYCODE_DPAD_RIGHT || k == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) { cambiarTrailer(+1); return true; }
                if (k == KeyEvent.KEYCODE_DPAD_LEFT || k == KeyEvent.KEYCODE_MEDIA_REWIND) { cambiarTrailer(-1); return true; }
            }
            // Solo controlamos el video cuando no se ve el botón de YouTube.
            if (btnAbrir.getVisibility() != View.VISIBLE) {
                // Película nativa: Ok pausa/reanuda, laterales adelantan/atrasan 10 s.
                if (viendoPelicula && peliPlayer != null) {
                    if (k == KeyEvent.KEYCODE_DPAD_CENTER || k == KeyEvent.KEYCODE_ENTER
                            || k == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
                        peliPlayer.setPlayWhenReady(!peliPlayer.getPlayWhenReady());
                        return true;
                    }
                    if (k == KeyEvent.KEYCODE_DPAD_RIGHT || k == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) {
                        // Moves 10 seconds forward; rewinding below subtracts 10 seconds and stops
                        // at 0.
                        peliPlayer.seekTo(peliPlayer.getCurrentPosition() + 10000);
                        return true;
                    }
                    if (k == KeyEvent.KEYCODE_DPAD_LEFT || k == KeyEvent.KEYCODE_MEDIA_REWIND) {
                        peliPlayer.seekTo(Math.max(0, peliPlayer.getCurrentPosition() - 10000));
                        return true;
                    }
                }
                // Outside movie mode, these keys control the trailer page through its script
                // functions.
                if (k == KeyEvent.KEYCODE_DPAD_CENTER || k == KeyEvent.KEYCODE_ENTER
                        || k == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
                    jsSeguro("alternar()");
                    return true;
                }
                if (k == KeyEvent.KEYCODE_DPAD_RIGHT || k == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) {
                    jsSeguro("adelantar()");
                    return true;
                }
                if (k == KeyEvent.KEYCODE_DPAD_LEFT || k == KeyEvent.KEYCODE_MEDIA_REWIND) {
                    jsSeguro("atrasar()");
                    return true;
                }
            }
        }
        return super.dispatchKeyEvent(ev);
    }

    @Override
    protected void onPause() {
        if (peliPlayer != null) peliPlayer.pause();   // no sigue con la app en 2º plano
        super.onPause();
    }

    /** Sale devolviendo el índice del slide actual. */
    private void salir() {
        if (modoPortada && slidesPortada != null && posPortada >= 0 && posPortada < slidesPortada.length) {
            Intent out = new Intent();
            out.putExtra("slide", slidesPortada[posPortada]);
            setResult(RESULT_OK, out);
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        destruida = true;
        reloj.removeCallbacks(vigilante);
        if (peliPlayer != null) {
            peliPlayer.release();
            peliPlayer = null;
        }
        if (web != null) {
            web.loadUrl("about:blank");
            web.destroy();
        }
        super.onDestroy();
    }
}
