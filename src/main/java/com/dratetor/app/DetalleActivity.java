/*
 * Shows a detail screen for one movie or series, found in Datos by the "nombre" and "url" extras,
 * and fills it in when Descripciones.buscarDetalle hands its result to pintarFicha. The hero area
 * does one of two things. It cross-fades downloaded backdrop bitmaps on the reloj Handler, or,
 * while Reproductor.player exists, it hosts that shared player as a mini view that expands into
 * PlayerActivity. For a series it builds season and episode buttons, loading chapters on a
 * background thread first when needed. The destruida flag is checked by the fade step, by both
 * background results and by pintarFicha, so none of them touch views after onDestroy.
 */
package com.dratetor.app;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class DetalleActivity extends ActividadBase {

    /**
     * Picks series mode (serie plus episode rows) or movie mode (canal only); read once from the
     * intent.
     */
    private boolean esSerie;
    /**
     * The movie shown, or for a series its first entry; supplies the logo, the detail lookup and
     * the group used for suggestions.
     */
    private Canal canal;
    private Series.Serie serie;
    private TextView tituloTxt, notaTxt, metaTxt, directorTxt, actoresTxt, sinopsisTxt;
    private LinearLayout chipsGenero;
    private ImageView fondoA, fondoB;
    private Button btnPlay, btnTemporada;
    private LinearLayout filaSerie, filaEpisodios, filaSugerencias;
    private HorizontalScrollView scrollEpisodios;
    private TextView episodioInfo;
    /**
     * Episode that reproducir plays for a series; set only through seleccionarEpisodio.
     */
    private Canal episodioSel;
    /**
     * Both are filled by pintarFicha; empty means buscarTrailer falls back to the local name and
     * adds no year.
     */
    private String tituloOriginal = "", anioTitulo = "";
    private View marcoHero;
    private PlayerView miniVista;
    /**
     * True while the mini player occupies the hero; the fade step returns early while it is set.
     */
    private boolean miniActiva;
    /**
     * Created once on the first mini display, added on each resume and removed in onPause, so the
     * shared player never holds two copies.
     */
    private Player.Listener oyenteMini;
    /**
     * A season number as stored in serie.temporadas, not an index into it.
     */
    private int temporadaActual = 1;
    /**
     * Parallel to serie.deTemporada(temporadaActual): button i belongs to episode i, which the
     * focus and selection code relies on.
     */
    private final List<Button> botonesEpisodios = new ArrayList<>();
    private Button btnIdioma, btnResolucion;
    /**
     * Empty means no preference; "es" or "en" is passed to the player as audioPref.
     */
    private String audioElegido = "";
    /**
     * Zero means automatic; otherwise the chosen height is passed as resMax.
     */
    private int resElegida = 0;
    private String fondoTrailerUrl = "";
    private final List<Bitmap> fondosBmp = new ArrayList<>();
    private int fondoIdx = 0;
    /**
     * True when fondoA is the visible view and fondoB the one that fades in next.
     */
    private boolean frenteA = true;
    private final Handler reloj = new Handler(Looper.getMainLooper());
    // Cross-fades between the two background views, cycling through the downloaded images
    private final Runnable pasoFondo = new Runnable() {
        @Override public void run() {
            // Returning without reposting ends the loop; bajarFondos and ocultarMiniYDetener are
            // what start it again.
            if (destruida || miniActiva || fondosBmp.size() < 2) return;
            // Wraps around, e.g. with three images index 2 becomes 0.
            fondoIdx = (fondoIdx + 1) % fondosBmp.size();
            ImageView entra = frenteA ? fondoB : fondoA;
            ImageView sale = frenteA ? fondoA : fondoB;
            ajustarVentana(entra, fondosBmp.get(fondoIdx));
            entra.setImageBitmap(fondosBmp.get(fondoIdx));
            entra.animate().alpha(1f).setDuration(700).start();
            sale.animate().alpha(0f).setDuration(700).start();
            frenteA = !frenteA;
            // Reposts itself every 4.5 s, which leaves the 700 ms fade finished well before the
            // next step.
            reloj.postDelayed(this, 4500);
        }
    };
    private boolean destruida;
    /**
     * Keeps reproducir and armarSerie from starting a second loader thread while one is running.
     */
    private boolean cargandoCapitulos = false;
    /**
     * Set when play is pressed before chapters exist; the loader callback consumes it and plays.
     */
    private boolean reproAlCargar = false;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        Idioma.cargar(this);
        esSerie = getIntent().getBooleanExtra("esSerie", false);
        String nombre = getIntent().getStringExtra("nombre");
        String url = getIntent().getStringExtra("url");
        // With no loaded data nothing can be matched, so the screen closes before inflating its
        // layout.
        if (Datos.todos.isEmpty()) { finish(); return; }
        setContentView(R.layout.activity_detalle);

        tituloTxt = findViewById(R.id.tituloTxt);
        notaTxt = findViewById(R.id.notaTxt);
        metaTxt = findViewById(R.id.metaTxt);
        directorTxt = findViewById(R.id.directorTxt);
        actoresTxt = findViewById(R.id.actoresTxt);
        sinopsisTxt = findViewById(R.id.sinopsisTxt);
        chipsGenero = findViewById(R.id.chipsGenero);
        fondoA = findViewById(R.id.fondoA);
        fondoB = findViewById(R.id.fondoB);
        btnPlay = findViewById(R.id.btnPlay);
        btnTemporada = findViewById(R.id.btnTemporada);
        filaSerie = findViewById(R.id.filaSerie);
        filaEpisodios = findViewById(R.id.filaEpisodios);
        scrollEpisodios = findViewById(R.id.scrollEpisodios);
        filaSugerencias = findViewById(R.id.filaSugerencias);
        episodioInfo = findViewById(R.id.episodioInfo);
        TextView lblGen = findViewById(R.id.lblGenero);
        if (lblGen != null) lblGen.setText(Idioma.t("genero_lbl"));
        TextView lblSug = findViewById(R.id.lblSugerencias);
        if (lblSug != null) lblSug.setText(Idioma.t("quiza_te_guste"));
        marcoHero = findViewById(R.id.marcoHero);
        miniVista = findViewById(R.id.miniVista);

        // A series must match by exact name among the grouped series, otherwise the screen closes.
        if (esSerie) {
            for (Series.Serie s : Series.agrupar(Datos.series))
                if (s.nombre.equals(nombre)) { serie = s; break; }
            if (serie == null) { finish(); return; }
            canal = serie.primero();
            tituloTxt.setText(serie.nombre);
        } else {
            // Movies match by name, then by url, then fall back to the first movie; only an empty
            // movie list closes the screen.
            for (Canal c : Datos.peliculas) if (c.nombre.equals(nombre)) { canal = c; break; }
            if (canal == null) for (Canal c : Datos.peliculas) if (c.url.equals(url)) { canal = c; break; }
            if (canal == null && !Datos.peliculas.isEmpty()) canal = Datos.peliculas.get(0);
            if (canal == null) { finish(); return; }
            tituloTxt.setText(Descripciones.limpiarTitulo(canal.nombre));
        }
        // The logo fills fondoA until pintarFicha's backdrops are downloaded and replace it.
        if (canal != null && canal.logo != null && !canal.logo.isEmpty())
            Logos.cargarGrandeAjustada(canal.logo, fondoA);

        btnPlay.setOnClickListener(v -> reproducir());
        Button btnRepro = findViewById(R.id.btnReproducir);
        btnRepro.setText("▶ " + Idioma.t("reproducir"));
        btnRepro.setOnClickListener(v -> reproducir());
        Button btnFav = findViewById(R.id.btnFavorito);
        // Subscription and favourite state are both keyed by the "nombre" extra, not by
        // canal.nombre.
        if (esSerie) {
            Suscripciones.migrarFavoritos(this);
            btnFav.setText(Suscripciones.es(this, nombre) ? "✓ " + Idioma.t("suscrito") : Idioma.t("suscribir"));
            btnFav.setOnClickListener(v -> {
                boolean on = Suscripciones.alternar(this, nombre);
                btnFav.setText(on ? "✓ " + Idioma.t("suscrito") : Idioma.t("suscribir"));
                Toast.makeText(this, on ? Idioma.t("guardado_sus") : Idioma.t("quitado_sus"), Toast.LENGTH_SHORT).show();
            });
        } else {
            btnFav.setText((Favoritos.es(this, nombre) ? "★ " : "☆ ") + Idioma.t("favorito"));
            btnFav.setOnClickListener(v -> {
                boolean on = Favoritos.alternar(this, nombre);
                btnFav.setText((on ? "★ " : "☆ ") + Idioma.t("favorito"));
                Toast.makeText(this, on ? Idioma.t("guardado_fav") : Idioma.t("quitado_fav"), Toast.LENGTH_SHORT).show();
            });
        }
        Button bt = findViewById(R.id.btnTrailer);
        bt.setText(Idioma.t("trailer"));
        bt.setOnClickListener(v -> buscarTrailer());
        btnIdioma = findViewById(R.id.btnIdioma); btnIdioma.setOnClickListener(v -> dialogoIdioma());
        btnResolucion = findViewById(R.id.btnResolucion); btnResolucion.setOnClickListener(v -> dialogoResolucion());
        // With no choice made yet, both buttons show their plain labels.
        pintarBotonesRepro();
        if (esSerie) armarSerie();
        // pintarFicha also handles a null result, so suggestions load even when no detail is
        // found.
        Descripciones.buscarDetalle(canal, esSerie, this::pintarFicha);

        Foco.destacar(btnPlay); btnPlay.requestFocus();
    }

    @Override protected void onDestroy() {
        // Set before anything else so callbacks that are already queued or still in flight return
        // early.
        destruida = true;
        reloj.removeCallbacks(pasoFondo);
        // Detaches the view from the shared player, which outlives this activity.
        if (miniVista != null) miniVista.setPlayer(null);
        super.onDestroy();
    }

    /**
     * Returning from PlayerActivity with the shared player still alive turns the hero into the
     * mini player.
     */
    @Override protected void onResume() { super.onResume(); quizaMostrarMini(); }
    /**
     * The listener is removed here because onResume adds it again; skipping this would stack
     * listeners on the shared player.
     */
    @Override protected void onPause() { if (miniVista != null) miniVista.setPlayer(null); if (oyenteMini != null && Reproductor.player != null) Reproductor.player.removeListener(oyenteMini); super.onPause(); }
    /**
     * Saves the position and stops the shared player so playback does not continue after this
     * screen closes.
     */
    @Override public void onBackPressed() { if (Reproductor.player != null) { guardarProgresoMini(); ocultarMiniYDetener(); } super.onBackPressed(); }

    private void quizaMostrarMini() {
        if (Reproductor.player == null || miniVista == null || marcoHero == null) return;
        // Finished playback is stopped instead of being shown as a frozen frame.
        if (Reproductor.player.getPlaybackState() == Player.STATE_ENDED) { Reproductor.detener(); return; }
        miniVista.setPlayer(Reproductor.player);
        miniVista.setVisibility(View.VISIBLE);
        miniActiva = true;
        // Backdrops and the play button are hidden so the mini view is the only hero content; the
        // frame itself becomes the focus and click target.
        if (fondoA != null) fondoA.setVisibility(View.GONE);
        if (fondoB != null) fondoB.setVisibility(View.GONE);
        if (btnPlay != null) btnPlay.setVisibility(View.GONE);
        marcoHero.setFocusable(true);
        marcoHero.setOnClickListener(v -> expandir());
        // Down from the frame goes to the season button when the series row shows, otherwise to
        // btnReproducir.
        marcoHero.setNextFocusDownId((filaSerie != null && filaSerie.getVisibility() == View.VISIBLE) ? R.id.btnTemporada : R.id.btnReproducir);
        fijarCaminoHeroTemporada();
        marcoHero.setForeground(getDrawable(R.drawable.fondo_borde_mini));
        Button br = findViewById(R.id.btnReproducir);
        if (br != null) br.setNextFocusUpId(R.id.marcoHero);
        if (oyenteMini == null) {
            oyenteMini = new Player.Listener() {
                @Override public void onPlaybackStateChanged(int s) {
                    if (s == Player.STATE_ENDED) ocultarMiniYDetener();
                }
            };
        }
        Reproductor.player.addListener(oyenteMini);
        // One-shot flag consumed here, so the frame takes focus only on the first resume after it
        // was set.
        if (Reproductor.enfocarAlVolver) { Reproductor.enfocarAlVolver = false; marcoHero.requestFocus(); }
    }

    /**
     * Undoes quizaMostrarMini and then stops the shared player.
     */
    private void ocultarMiniYDetener() {
        miniActiva = false;
        if (miniVista != null) { miniVista.setPlayer(null); miniVista.setVisibility(View.GONE); }
        if (fondoA != null) fondoA.setVisibility(View.VISIBLE);
        if (fondoB != null) fondoB.setVisibility(View.VISIBLE);
        if (btnPlay != null) btnPlay.setVisibility(View.VISIBLE);
        if (marcoHero != null) { marcoHero.setOnClickListener(null); marcoHero.setFocusable(false); marcoHero.setForeground(null); }
        fijarCaminoHeroTemporada();
        // Removing before reposting keeps a single fade loop; with one image or none there is
        // nothing to cycle.
        reloj.removeCallbacks(pasoFondo);
        if (fondosBmp.size() > 1) reloj.postDelayed(pasoFondo, 4500);
        Reproductor.detener();
    }

    /**
     * Only acts when the series row is visible, and links whichever hero element is showing, mini
     * frame or play button, with the season button in both directions.
     */
    private void fijarCaminoHeroTemporada() {
        if (btnTemporada == null || filaSerie == null || filaSerie.getVisibility() != View.VISIBLE) return;
        if (miniActiva && marcoHero != null) { marcoHero.setNextFocusDownId(R.id.btnTemporada); btnTemporada.setNextFocusUpId(R.id.marcoHero); }
        else if (btnPlay != null) { btnPlay.setNextFocusDownId(R.id.btnTemporada); btnTemporada.setNextFocusUpId(R.id.btnPlay); }
    }

    private void expandir() {
        if (Reproductor.player == null) return;
        // Copies the player's own queue into Datos.cola so PlayerActivity resumes with the same
        // list and index.
        if (Reproductor.cola != null && !Reproductor.cola.isEmpty()) { Datos.cola.clear(); Datos.cola.addAll(Reproductor.cola); }
        Intent in = new Intent(this, PlayerActivity.class);
        in.putExtra("indice", Reproductor.indice);
        in.putExtra("esVod", true);
        in.putExtra("desdeFicha", true);
        in.putExtra("expandir", true);
        if (esSerie) in.putExtra("autoSiguiente", true);
        startActivity(in);
    }

    // Stores the mini player's position; nearly finished or barely started titles clear it instead
    private void guardarProgresoMini() {
        Player p = Reproductor.player;
        if (p == null || Reproductor.url == null) return;
        long pos = p.getCurrentPosition(), dur = p.getDuration();
        // Titles of 60 s or less never get progress stored or cleared.
        if (dur <= 60_000) return;
        SharedPreferences sp = getSharedPreferences("dratetor_progreso", MODE_PRIVATE);
        String cl = PlayerActivity.claveProgreso(Reproductor.url);
        // Example with dur 600000: a pos above 570000 or below 5000 clears progress, while 300000
        // is stored in both places.
        if (pos > dur * 0.95 || pos < 5000) {
            // Progress lives in two stores, the pos_/dur_ preference keys and Historial's
            // per-title record, and both are kept in step.
            sp.edit().remove("pos_" + cl).remove("dur_" + cl).apply();
            if (Reproductor.canal != null)
                Historial.borrarProgresoTitulo(this, Reproductor.canal);
        } else {
            sp.edit().putLong("pos_" + cl, pos).putLong("dur_" + cl, dur).apply();
            if (Reproductor.canal != null)
                Historial.guardarProgresoTitulo(this, Reproductor.canal, pos, dur);
        }
    }

    /**
     * Rounds dp to pixels, e.g. at density 2.0 dp(56) gives 112.
     */
    private int dp(int d) { return (int) (d * getResources().getDisplayMetrics().density + 0.5f); }

    /**
     * Builds two search queries with the one for the current UI language first; with no original
     * title both queries use the local name.
     */
    private void buscarTrailer() {
        String nombre = (esSerie && serie != null) ? serie.nombre : Descripciones.limpiarTitulo(canal.nombre);
        Intent in = new Intent(this, TrailerActivity.class);
        String tituloEn = !tituloOriginal.isEmpty() ? tituloOriginal : nombre;
        // Example: with year 2020 and a Spanish UI, the first query reads "<name> 2020 tráiler
        // oficial español latino".
        String a = anioTitulo.isEmpty() ? "" : " " + anioTitulo;
        if (Idioma.es()) {
            in.putExtra("consulta", nombre + a + " tráiler oficial español latino");
            in.putExtra("consulta2", tituloEn + a + " official trailer");
        } else {
            in.putExtra("consulta", tituloEn + a + " official trailer");
            in.putExtra("consulta2", nombre + a + " tráiler oficial español latino");
        }
        in.putExtra("esperado", nombre);
        in.putExtra("esperadoOriginal", tituloEn);
        in.putExtra("fondo", fondoTrailerUrl);
        // For a series the first episode's url is sent, otherwise the movie's, or an empty string
        // when neither exists.
        String urlPel = (esSerie && serie != null && serie.primero() != null && serie.primero().url != null)
                ? serie.primero().url : (canal != null && canal.url != null ? canal.url : "");
        in.putExtra("urlPelicula", urlPel);
        in.putExtra("tituloTxt", nombre);
        in.putExtra("datosTxt", (metaTxt != null && metaTxt.getText() != null) ? metaTxt.getText().toString() : "");
        in.putExtra("sinopsisTxt", (sinopsisTxt != null && sinopsisTxt.getText() != null) ? sinopsisTxt.getText().toString() : "");
        // Playback stops before leaving, since the trailer screen starts its own.
        if (Reproductor.player != null) { guardarProgresoMini(); ocultarMiniYDetener(); }
        startActivity(in);
    }

    private void pintarFicha(Descripciones.Info d) {
        // These two fields are set before the destruida check, so later trailer searches can still
        // use them.
        if (d != null && d.original != null) tituloOriginal = d.original;
        // The year is taken only when the first four characters are digits, e.g. "2019-05-01"
        // gives "2019".
        if (d != null && d.fecha != null && d.fecha.length() >= 4 && d.fecha.substring(0, 4).matches("\\d{4}"))
            anioTitulo = d.fecha.substring(0, 4);
        if (destruida) return;
        // A missing result leaves the default texts but still fills the suggestions row.
        if (d == null) { cargarSugerencias(""); return; }
        if (!d.titulo.isEmpty()) tituloTxt.setText(d.titulo);
        // Trailer background preference: main backdrop, then the first backdrop in the list, then
        // the poster.
        if (!d.fondo.isEmpty()) fondoTrailerUrl = d.fondo;
        else if (!d.fondos.isEmpty()) fondoTrailerUrl = d.fondos.get(0);
        else if (!d.poster.isEmpty()) fondoTrailerUrl = d.poster;
        // Locale.US fixes the decimal point, e.g. 7.46 shows as "7.5"; a zero or negative rating
        // leaves the field untouched.
        if (d.nota > 0) notaTxt.setText(String.format(Locale.US, "%.1f", d.nota));
        List<String> meta = new ArrayList<>();
        if (!d.pais.isEmpty()) meta.add(d.pais);
        if (!d.fecha.isEmpty()) meta.add(d.fecha);
        // The original title is added only when it differs from the displayed title, ignoring
        // case.
        if (!d.original.isEmpty() && !d.original.equalsIgnoreCase(tituloTxt.getText().toString())) meta.add(d.original);
        if (!d.duracion.isEmpty()) meta.add(d.duracion);
        metaTxt.setText(String.join(" | ", meta));
        if (d.proximamente) {
            TextView c = new TextView(this);
            c.setText(Idioma.t("proximamente"));
            c.setBackgroundResource(R.drawable.chip_genero);
            c.setTextColor(0xFF1A1A1A);
            c.setTextSize(13); c.setTypeface(null, Typeface.BOLD);
            c.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            chipsGenero.addView(c);
        }
        // Genres arrive joined by " - ", e.g. "Acción - Drama" yields two chips.
        if (!d.genero.isEmpty())
            for (String g : d.genero.split(" - ")) {
                TextView c = new TextView(this);
                c.setText(g.trim()); c.setBackgroundResource(R.drawable.chip_genero);
                c.setTextColor(0xFF1A1A1A); c.setTextSize(13); c.setTypeface(null, Typeface.BOLD);
                LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                cp.setMarginStart(8); c.setLayoutParams(cp); chipsGenero.addView(c);
            }
        if (!d.director.isEmpty()) directorTxt.setText(Idioma.t("director") + ": " + d.director);
        if (!d.actores.isEmpty()) actoresTxt.setText(Idioma.t("actores") + ": " + d.actores);
        if (!d.texto.isEmpty()) sinopsisTxt.setText(Idioma.t("sinopsis") + ": " + d.texto);
        // Downloaded backdrops replace the logo placed in onCreate.
        if (!d.fondos.isEmpty()) bajarFondos(d.fondos);
        cargarSugerencias(d.genero);
    }

    /**
     * Portrait images are fitted whole and landscape ones cropped to fill, e.g. 500x750 gets
     * FIT_CENTER.
     */
    private static void ajustarVentana(ImageView v, Bitmap b) {
        if (b == null) return;
        v.setScaleType(b.getHeight() > b.getWidth() ? ImageView.ScaleType.FIT_CENTER : ImageView.ScaleType.CENTER_CROP);
    }

    /**
     * Downloads one url after another off the main thread, skipping any that fail or do not
     * decode, and applies the set on the UI thread only if the activity is alive and at least one
     * image loaded.
     */
    private void bajarFondos(final List<String> urls) {
        new Thread(() -> {
            final List<Bitmap> bs = new ArrayList<>();
            for (String u : urls) {
                try (InputStream in = new URL(u).openStream()) {
                    Bitmap b = BitmapFactory.decodeStream(in);
                    if (b != null) bs.add(b);
                } catch (Exception ignored) {}
            }
            runOnUiThread(() -> {
                if (destruida || bs.isEmpty()) return;
                // Restarts the cycle at image 0 with fondoA in front and fondoB fully transparent.
                fondosBmp.clear(); fondosBmp.addAll(bs); fondoIdx = 0; frenteA = true;
                fondoA.setAlpha(1f); fondoB.setAlpha(0f);
                ajustarVentana(fondoA, fondosBmp.get(0)); fondoA.setImageBitmap(fondosBmp.get(0));
                reloj.removeCallbacks(pasoFondo);
                if (fondosBmp.size() > 1) reloj.postDelayed(pasoFondo, 4500);
            });
        }).start();
    }

    /**
     * Called twice for unloaded series: first to start the loader, and again from its callback
     * once chapters exist.
     */
    private void armarSerie() {
        filaSerie.setVisibility(View.VISIBLE);
        scrollEpisodios.setVisibility(View.VISIBLE);
        fijarCaminoHeroTemporada();
        if (!serie.cargada) {
            episodioInfo.setText("Cargando capítulos…");
            cargarCapitulosSerie();
            return;
        }
        if (serie.temporadas.isEmpty()) return;
        // Defaults to the first season, and switches to the season of an in-progress episode when
        // one exists and its season is listed.
        temporadaActual = serie.temporadas.get(0);
        Canal mitad = episodioAMitad();
        if (mitad != null) { Series.preparar(mitad); if (serie.temporadas.contains(mitad.temporada)) temporadaActual = mitad.temporada; }
        btnTemporada.setOnClickListener(v -> elegirTemporada());
        pintarEpisodios();
    }

    /**
     * An episode counts as in progress when its stored position is at least 20 s and at most 95%
     * of its length (e.g. 30000 of 2400000); otherwise any per-title progress record counts.
     */
    private boolean aMitad(Canal c) {
        long[] pp = Historial.progreso(this, c.url);
        if (pp != null && pp[0] >= 20_000 && pp[0] <= pp[1] * 0.95) return true;
        return Historial.progresoTitulo(this, c) != null;
    }

    /**
     * Scans seasons in list order and returns the first in-progress episode, or null.
     */
    private Canal episodioAMitad() {
        if (serie == null) return null;
        for (int t : serie.temporadas) for (Canal c : serie.deTemporada(t))
            if (aMitad(c)) return c;
        return null;
    }

    private void cargarCapitulosSerie() {
        if (cargandoCapitulos || serie == null) return;
        cargandoCapitulos = true;
        // Captured so a result arriving after serie changed is ignored.
        final Series.Serie s = serie;
        new Thread(() -> {
            Series.cargarCapitulos(s);
            runOnUiThread(() -> {
                // Cleared before the other checks so a later request can load again.
                cargandoCapitulos = false;
                if (destruida || serie != s) return;
                armarSerie();
                if (reproAlCargar) { reproAlCargar = false; reproducir(); }
            });
        }).start();
    }

    private void elegirTemporada() {
        // With a single season the button does nothing.
        if (serie == null || serie.temporadas.size() < 2) return;
        String[] lab = new String[serie.temporadas.size()];
        int marcado = 0;
        for (int i = 0; i < lab.length; i++) {
            lab[i] = Idioma.t("temporada") + " " + serie.temporadas.get(i);
            // Preselects the row whose season number equals temporadaActual, or row 0 when none
            // matches.
            if (serie.temporadas.get(i) == temporadaActual) marcado = i;
        }
        new AlertDialog.Builder(this).setTitle(serie.nombre)
            .setSingleChoiceItems(lab, marcado, (d, w) -> {
                // The row index w maps back to a season number.
                temporadaActual = serie.temporadas.get(w);
                pintarEpisodios(); d.dismiss();
            })
            .setNegativeButton("Cancelar", null).show();
    }

    private void pintarEpisodios() {
        // The ▾ marker appears only when there are several seasons to choose from.
        btnTemporada.setText(Idioma.t("temporada") + " " + temporadaActual + (serie.temporadas.size() > 1 ? "  ▾" : ""));
        filaEpisodios.removeAllViews();
        botonesEpisodios.clear();
        if (scrollEpisodios != null) scrollEpisodios.scrollTo(0, 0);
        List<Canal> eps = serie.deTemporada(temporadaActual);
        Canal mitad = null;
        for (Canal c : eps) {
            Button b = new Button(this);
            boolean aMitad = aMitad(c);
            // The last in-progress episode of the season wins the default selection, and its
            // button shows ▶ instead of its number.
            if (aMitad) mitad = c;
            b.setText(aMitad ? "▶" : String.valueOf(Series.episodioDe(c)));
            b.setTextSize(14);
            b.setTextColor(0xFFFFFFFF);
            b.setBackgroundResource(R.drawable.chip_episodio);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(56), dp(46));
            lp.setMarginEnd(dp(8));
            b.setLayoutParams(lp);
            b.setOnClickListener(v -> { seleccionarEpisodio(c); reproducir(); });
            b.setOnFocusChangeListener((v, gf) -> b.setTextColor(gf ? 0xFF1A1A1A : 0xFFFFFFFF));
            b.setNextFocusUpId(R.id.btnTemporada);
            // Position this button will have in botonesEpisodios, fixed when the listener is
            // built.
            final int idx = botonesEpisodios.size();
            b.setOnKeyListener((v, key, ev) -> {
                if (ev.getAction() != KeyEvent.ACTION_DOWN) return false;
                // Left and right are consumed even at the ends, so focus never leaves the row
                // sideways.
                if (key == KeyEvent.KEYCODE_DPAD_RIGHT) { if (idx + 1 < botonesEpisodios.size()) botonesEpisodios.get(idx + 1).requestFocus(); return true; }
                if (key == KeyEvent.KEYCODE_DPAD_LEFT) { if (idx - 1 >= 0) botonesEpisodios.get(idx - 1).requestFocus(); return true; }
                return false;
            });
            botonesEpisodios.add(b);
            filaEpisodios.addView(b);
        }
        cerrarFilaPorLosLados(filaEpisodios);
        // Selects the in-progress episode, or the first one, so reproducir always has an episode
        // in a non-empty season.
        if (!eps.isEmpty()) seleccionarEpisodio(mitad != null ? mitad : eps.get(0));
        if (scrollEpisodios != null && episodioSel != null) {
            int idx = -1;
            for (int i = 0; i < eps.size() && i < botonesEpisodios.size(); i++)
                if (eps.get(i) == episodioSel) { idx = i; break; }
            if (idx >= 0) {
                final Button diana = botonesEpisodios.get(idx);
                // Posted so the buttons have been laid out; centers the target, e.g. left 640,
                // width 112, view 960 gives a scroll of 216.
                scrollEpisodios.post(() -> {
                    int x = diana.getLeft() + diana.getWidth() / 2 - scrollEpisodios.getWidth() / 2;
                    scrollEpisodios.scrollTo(Math.max(0, x), 0);
                });
            }
        }
    }

    // Keeps D-pad focus from leaving the row past its first or last item
    private void cerrarFilaPorLosLados(LinearLayout fila) {
        int n = fila.getChildCount();
        if (n == 0) return;
        View first = fila.getChildAt(0), last = fila.getChildAt(n - 1);
        // Focus links work by id, so generated ids are given first; each end then points to
        // itself.
        if (first.getId() == View.NO_ID) first.setId(View.generateViewId());
        if (last.getId() == View.NO_ID) last.setId(View.generateViewId());
        first.setNextFocusLeftId(first.getId());
        last.setNextFocusRightId(last.getId());
    }

    /**
     * Buttons match episodes by object identity through the parallel list; the selected one also
     * becomes the down target of the season button.
     */
    private void seleccionarEpisodio(Canal ep) {
        episodioSel = ep;
        List<Canal> eps = serie.deTemporada(temporadaActual);
        for (int i = 0; i < botonesEpisodios.size() && i < eps.size(); i++) {
            botonesEpisodios.get(i).setBackgroundResource(eps.get(i) == ep ? R.drawable.chip_episodio_sel : R.drawable.chip_episodio);
            if (eps.get(i) == ep) {
                View v = botonesEpisodios.get(i);
                if (v.getId() == View.NO_ID) v.setId(View.generateViewId());
                btnTemporada.setNextFocusDownId(v.getId());
            }
        }
        String t = Series.tituloEpisodio(ep.nombre);
        // Produces text such as "T2: E5 · <title>", dropping the part after the dot when the title
        // is empty.
        episodioInfo.setText("T" + temporadaActual + ": E" + Series.episodioDe(ep) + (t.isEmpty() ? "" : " · " + t));
    }

    private void pintarBotonesRepro() {
        if (btnIdioma != null) btnIdioma.setText(Idioma.t("idioma") + ("es".equals(audioElegido) ? ": Español" : "en".equals(audioElegido) ? ": Inglés" : ""));
        if (btnResolucion != null) btnResolucion.setText(Idioma.t("resolucion") + (resElegida > 0 ? ": " + resElegida + "p" : ""));
    }

    private void dialogoIdioma() {
        // Labels and values are parallel; the empty value means no preference.
        String[] lab = {Idioma.t("auto_ajustes"), "Español", "Inglés"};
        String[] val = {"", "es", "en"};
        int marcado = 0; for (int i = 0; i < val.length; i++) if (val[i].equals(audioElegido)) marcado = i;
        new AlertDialog.Builder(this).setTitle(Idioma.t("idioma"))
            .setSingleChoiceItems(lab, marcado, (d, w) -> { audioElegido = val[w]; pintarBotonesRepro(); d.dismiss(); })
            .setNegativeButton(Idioma.t("cancelar"), null).show();
    }

    private void dialogoResolucion() {
        String[] lab = {Idioma.t("automatica"), "2160p (4K)", "1080p", "720p", "480p", "360p"};
        // Heights are parallel to the labels; 0 is the automatic choice.
        int[] alt = {0, 2160, 1080, 720, 480, 360};
        int marcado = 0; for (int i = 0; i < alt.length; i++) if (alt[i] == resElegida) marcado = i;
        new AlertDialog.Builder(this).setTitle(Idioma.t("resolucion"))
            .setSingleChoiceItems(lab, marcado, (d, w) -> { resElegida = alt[w]; pintarBotonesRepro(); d.dismiss(); })
            .setNegativeButton(Idioma.t("cancelar"), null).show();
    }

    private void reproducir() {
        // Chapters are not ready, so the request is deferred through reproAlCargar and repeated by
        // the loader callback.
        if (esSerie && serie != null && !serie.cargada) {
            reproAlCargar = true;
            episodioInfo.setText("Cargando capítulos…");
            cargarCapitulosSerie();
            return;
        }
        Canal c = esSerie ? (episodioSel != null ? episodioSel : canal) : canal;
        // The queue is every episode of the series or every movie; it is copied into Datos.cola
        // for PlayerActivity.
        List<Canal> cola = esSerie ? serie.episodios : Datos.peliculas;
        if (c == null) return;
        Datos.cola.clear(); Datos.cola.addAll(cola);
        Intent in = new Intent(this, PlayerActivity.class);
        // Falls back to index 0 when the item is not in the queue and indexOf returns -1.
        in.putExtra("indice", Math.max(0, cola.indexOf(c)));
        in.putExtra("url", c.url);
        in.putExtra("nombre", c.nombre);
        in.putExtra("esVod", true);
        in.putExtra("desdeFicha", true);
        if (esSerie) in.putExtra("autoSiguiente", true);
        // The two preferences are sent only when a choice was made, leaving the player's own
        // defaults otherwise.
        if (!audioElegido.isEmpty()) in.putExtra("audioPref", audioElegido);
        if (resElegida > 0) in.putExtra("resMax", resElegida);
        startActivity(in);
    }

    /**
     * The genero argument is not read; titles are split by trimmed, case-insensitive group
     * equality with the current one, and the current title is skipped by name.
     */
    private void cargarSugerencias(String genero) {
        filaSugerencias.removeAllViews();
        String grupoActual = (canal != null && canal.grupo != null) ? canal.grupo.trim() : "";
        final List<Canal> mismas = new ArrayList<>(), otras = new ArrayList<>();
        if (esSerie) {
            for (Series.Serie s : Series.agrupar(Datos.series)) {
                if (serie != null && s.nombre.equals(serie.nombre)) continue;
                Canal p = s.primero(); if (p == null) continue;
                // Each other series is represented by a new Canal carrying the series name and its
                // first entry's group, logo, url and source.
                Canal c = new Canal(s.nombre, p.grupo, p.logo, p.url, p.fuente);
                String g = p.grupo == null ? "" : p.grupo.trim();
                (!grupoActual.isEmpty() && g.equalsIgnoreCase(grupoActual) ? mismas : otras).add(c);
            }
        } else {
            for (Canal c : Datos.peliculas) {
                if (canal != null && c.nombre.equals(canal.nombre)) continue;
                String g = c.grupo == null ? "" : c.grupo.trim();
                (!grupoActual.isEmpty() && g.equalsIgnoreCase(grupoActual) ? mismas : otras).add(c);
            }
        }
        Collections.shuffle(mismas); Collections.shuffle(otras);
        final List<Canal> base = new ArrayList<>();
        // After shuffling, up to 10 are taken, same-group titles first, e.g. 4 same-group titles
        // plus 6 random others.
        for (Canal c : mismas) if (base.size() < 10) base.add(c);
        for (Canal c : otras) if (base.size() < 10) base.add(c);
        // With no candidates the row is left empty.
        if (base.isEmpty()) return;
        mostrarSugerencias(base, new ArrayList<>(), new HashMap<>());
    }

    private void mostrarSugerencias(List<Canal> base, List<Canal> extra, Map<Canal, String> tmdbImg) {
        if (destruida) return;
        // cargarSugerencias passes an empty list and map here, so every poster falls back to the
        // item's logo.
        Collections.shuffle(base); Collections.shuffle(extra);
        List<Canal> fila = new ArrayList<>(base); fila.addAll(extra);
        // The row is capped at 10 boxes.
        if (fila.size() > 10) fila = fila.subList(0, 10);

        for (Canal c : fila) {
            LinearLayout caja = new LinearLayout(this);
            caja.setOrientation(LinearLayout.VERTICAL);
            caja.setFocusable(true); caja.setClickable(true);
            LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(dp(84), LinearLayout.LayoutParams.MATCH_PARENT);
            cp.setMarginEnd(dp(10));
            caja.setLayoutParams(cp);

            ImageView poster = new ImageView(this);
            poster.setLayoutParams(new LinearLayout.LayoutParams(dp(84), dp(118)));
            poster.setScaleType(ImageView.ScaleType.CENTER_CROP);
            poster.setBackgroundColor(0xFF262626);
            String arte = tmdbImg.get(c);
            if (arte == null || arte.isEmpty()) arte = c.logo;
            Logos.cargar(arte, poster);

            TextView txt = new TextView(this);
            txt.setText(esSerie ? c.nombre : Descripciones.limpiarTitulo(c.nombre));
            txt.setTextColor(0xFFFFFFFF); txt.setTextSize(11);
            txt.setMaxLines(2); txt.setEllipsize(TextUtils.TruncateAt.END);
            LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(dp(84), LinearLayout.LayoutParams.WRAP_CONTENT);
            tp.topMargin = dp(4);
            txt.setLayoutParams(tp);

            caja.addView(poster); caja.addView(txt);

            caja.setOnFocusChangeListener((v, gf) -> {
                // A focused box grows to 107% and gets a border.
                v.animate().scaleX(gf ? 1.07f : 1f).scaleY(gf ? 1.07f : 1f).setDuration(120).start();
                caja.setForeground(gf ? getDrawable(R.drawable.borde_tarjeta) : null);
            });
            // Stops the mini player, then opens the chosen title in a new detail screen and
            // finishes this one so the back stack does not grow.
            caja.setOnClickListener(v -> {
                if (Reproductor.player != null) { guardarProgresoMini(); ocultarMiniYDetener(); }
                Intent in = new Intent(this, DetalleActivity.class);
                in.putExtra("esSerie", esSerie);
                in.putExtra("nombre", c.nombre);
                in.putExtra("url", c.url);
                startActivity(in);
                finish();
            });
            // Child index this box will take once added; the key listener moves focus by that
            // index.
            final int idx = filaSugerencias.getChildCount();
            caja.setOnKeyListener((v, key, ev) -> {
                if (ev.getAction() != KeyEvent.ACTION_DOWN) return false;
                int n = filaSugerencias.getChildCount();
                if (key == KeyEvent.KEYCODE_DPAD_RIGHT) { if (idx + 1 < n) filaSugerencias.getChildAt(idx + 1).requestFocus(); return true; }
                if (key == KeyEvent.KEYCODE_DPAD_LEFT) { if (idx - 1 >= 0) filaSugerencias.getChildAt(idx - 1).requestFocus(); return true; }
                return false;
            });

            filaSugerencias.addView(caja);
        }
        // Closes both ends of the suggestions row to sideways focus, as for the episodes row.
        cerrarFilaPorLosLados(filaSugerencias);
    }
}
