package com.dratetor.app;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.RecyclerView;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Full-screen player for live channels and VOD titles. The lists nombres, urls, logos and tvgIds
 * are parallel and indexed by indice. logos and tvgIds can be shorter than urls, so every read of
 * them checks the size first. The ExoPlayer belongs to this Activity unless it is handed back to
 * Reproductor through aMini.
 */
public class PlayerActivity extends ActividadBase {
    private ExoPlayer player;
    private PlayerView playerView;
    private final Handler ui = new Handler(Looper.getMainLooper());

    // Signo de pausa/reproducción centrado (fijo en pausa, breve al reanudar).
    private View signoCentro;
    private View signoPausa;
    private TextView signoPlay;
    private boolean signoEnPausa = false;
    private final Runnable ocultarSigno = () -> { if (signoCentro != null) signoCentro.setVisibility(View.GONE); };

    // Barra de información (sobre la fila de controles)
    private View barraInfo;
    private View panelCanales;
    private RecyclerView listaPanel;
    private ImageView infoLogo;
    private TextView infoTitulo, infoAhora, infoDespues, infoFecha, infoHora, infoRes;
    private ProgressBar infoProgreso;
    private final Runnable ocultarBarra = () -> { if (barraInfo != null) barraInfo.setVisibility(View.GONE); };

    // Panel de cuenta atrás hacia el siguiente episodio (serie con auto-avance).
    private View panelSiguiente;
    private TextView sigTitulo, sigCuenta;
    private boolean autoSiguiente = false;       // abierto desde una serie con Auto-avance
    private boolean avanceSiguiente = false;     // el próximo cargarCanal lo pidió el contador
    private boolean sinPreguntar = false;        // este episodio llegó por el avance automático:
                                                 // arranca sin esperar y sin el diálogo de retomar
    private int segundosRestantes = 0;
    private final Runnable cuentaTick = new Runnable() {
        @Override public void run() {
            // A tick after the panel was hidden ends the loop.
            if (panelSiguiente == null || panelSiguiente.getVisibility() != View.VISIBLE) return;
            segundosRestantes--;
            if (segundosRestantes <= 0) {
                // The next index is read before cancelling. If the count runs out, the same path
                // as ENTER on the panel loads it.
                int sig = indice + 1;
                cancelarCuenta();
                avanceSiguiente = true;
                cargarCanal(sig);
            } else {
                pintarCuenta();
                ui.postDelayed(this, 1000);
            }
        }
    };

    private void mostrarCuentaSiguiente() {
        if (!autoSiguiente || panelSiguiente == null) return;
        // With no next item in the list, no countdown appears after the last episode.
        if (indice + 1 >= urls.size()) return;
        Canal sig = (colaCanales != null && indice + 1 < colaCanales.size()) ? colaCanales.get(indice + 1) : null;
        // With season and episode known, the label reads like "Series · T2 E5". Otherwise it is
        // the cleaned next name.
        String txt = (sig != null && sig.temporada > 0 && sig.episodio > 0)
                ? ((sig.baseSerie != null && !sig.baseSerie.isEmpty()
                        ? sig.baseSerie : Descripciones.limpiarTitulo(sig.nombre))
                    + " · T" + sig.temporada + " E" + sig.episodio)
                : Descripciones.limpiarTitulo(nombres.get(indice + 1));
        sigTitulo.setText(txt);
        // Ten seconds, with the first tick one second after the panel appears.
        segundosRestantes = 10;
        pintarCuenta();
        panelSiguiente.setVisibility(View.VISIBLE);
        // Removing the callback first keeps a repeated ENDED from running two ticks at once.
        ui.removeCallbacks(cuentaTick);
        ui.postDelayed(cuentaTick, 1000);
    }

    private void pintarCuenta() {
        if (sigCuenta != null)
            sigCuenta.setText(String.format(Idioma.t("pasa_en"), segundosRestantes));
    }

    private void cancelarCuenta() {
        ui.removeCallbacks(cuentaTick);
        if (panelSiguiente != null) panelSiguiente.setVisibility(View.GONE);
    }
    private boolean controlesEnPantalla = false;     // sincrono, desde el listener de visibilidad
    private int indice = 0;
    private boolean esVod = false;
    private boolean desdeFicha = false; // abierto desde la ficha de una serie/peli -> Atrás pasa a la mini
    // Expansión desde la mini: no se crea otro ExoPlayer; se reutiliza el de Reproductor.
    private boolean expandir = false;      // abierto desde la mini para expandir
    private boolean aMini = false;         // al salir, no liberar el player: reentregárselo a la mini
    private String urlActual = "";
    private List<String> nombres = new java.util.ArrayList<>();
    private List<String> urls = new java.util.ArrayList<>();
    private List<String> logos = new java.util.ArrayList<>();
    private List<String> tvgIds = new java.util.ArrayList<>();

    // Audio preferido y resolución tope del título, que llegan por el Intent.
    private String audioPrefTitulo = "";   // "" = usar el ajuste general
    private int resMaxTitulo = 0;          // 0 = sin tope
    private int segundosRetomar = 0;   // cuenta atrás del diálogo de retomar
    private AlertDialog dialogoRetomar;
    private boolean salidaPreguntada = false;

    // Retomar: si una película ya se vio, se ofrece continuar donde se quedó.
    private long retomarEn = -1;      // posición a la que ofrecer volver (ms)
    private boolean retomarPreguntado = false;

    // Miniaturas tipo carátula en las listas del panel lateral (clave = nombre)
    private final java.util.Map<String, String> caratulasTmdb = new java.util.HashMap<>();
    private final java.util.Set<String> buscandoCaratula = new java.util.HashSet<>();
    // Botones del reproductor (audio / subtítulos)
    private TextView btnSubs, btnAudio;
    // Estado local de la selección de subtítulos ("off" o código de idioma).
    private String subEstado = "off";
    // Idiomas de subtítulos incrustados en el vídeo.
    private final java.util.List<String> idiomasTexto = new java.util.ArrayList<>();
    // Opción de audio: grupo de ExoPlayer + índice de pista, con su idioma y etiqueta.
    static class OpcionAudio {
        String idioma;        // código (puede ser null)
        String etiqueta;      // "Español"/"Inglés"/"Audio N"
        Tracks.Group grupo;   // grupo del que sale
        int pista;            // índice de la pista dentro del grupo
    }
    private final java.util.List<OpcionAudio> opcionesAudio = new java.util.ArrayList<>();

    // Guarda la posición cada 10 s (solo en VOD).
    private final Runnable guardarBucle = new Runnable() {
        @Override public void run() {
            guardarProgreso();
            ui.postDelayed(this, 10000);
        }
    };

    // Vigilancia (solo en directo): si la posición deja de avanzar se recarga el stream.
    // A la tercera recarga seguida se prueba antes el canal gemelo.
    private long ultimaPosVigia = -1;
    private long ultimoAvanceVigia = 0;   // última vez que avanzó la posición (o se recargó)
    private int recargasVigia = 0;        // recargas por estancamiento (se resetean al avanzar de nuevo)
    // Reintentos tras errores de reproducción no definitivos en directo.
    private int reintentosError = 0;
    // Gemelo: canal con el mismo nombre y otra URL en Datos.tv, probado una vez por carga.
    private boolean gemeloIntentado = false;
    private final Runnable vigia = new Runnable() {
        @Override public void run() {
            // Rescheduling comes first, so the early returns below skip one check without stopping
            // the loop.
            ui.postDelayed(this, 4000);
            if (player == null || esVod) return;
            // Pausado a propósito: no es un estancamiento.
            if (!player.getPlayWhenReady()) { ultimoAvanceVigia = System.currentTimeMillis(); return; }
            int st = player.getPlaybackState();
            // Terminado o parado: no es un corte.
            if (st == Player.STATE_ENDED || st == Player.STATE_IDLE) { ultimoAvanceVigia = System.currentTimeMillis(); return; }
            long pos = player.getCurrentPosition();
            long ahora = System.currentTimeMillis();
            if (pos != ultimaPosVigia) {
                ultimaPosVigia = pos;
                ultimoAvanceVigia = ahora;
                recargasVigia = 0;
                return;
            }
            // Estancado: las primeras recargas a los 10 s, desde la tercera cada 30 s.
            long limite = recargasVigia >= 3 ? 30_000 : 10_000;
            if (ahora - ultimoAvanceVigia <= limite) return;
            recargasVigia++;
            ultimoAvanceVigia = ahora;
            // This runs in cargarCanal before the call that reads avanceSiguiente, which copies
            // the flag into sinPreguntar and clears it. Setting it afterwards would open the
            // resume dialog and leave the flag pending for the next channel change.
            ultimaPosVigia = -1;
            // The twin is tried only once per load. When no twin exists, probarGemelo returns
            // false and a plain reload happens instead.
            if (recargasVigia == 3 && !gemeloIntentado && probarGemelo()) return;
            recargarEnVivo();
        }
    };

    // Evita abrir dos veces el diálogo "No se pudo reproducir".
    private boolean dialogoErrorAbierto = false;

    // Vigilancia de sesión: cada 30 s se consulta el panel; un 403 significa que la
    // sesión se cerró desde otro equipo y se vuelve al login.
    private final Runnable vigiaSesion = new Runnable() {
        @Override public void run() {
            // The request runs off the main thread. Only a 403 acts, and any other result waits
            // for the next check in 30 s.
            new Thread(() -> {
                Sesion ses = new Sesion(PlayerActivity.this);
                if (!ses.activa()) return;
                java.util.Map<String, String> par = new java.util.HashMap<>();
                par.put("v", "1");
                Red.Respuesta r = Red.post("/api/equipos", par, ses.token());
                if (r.codigo == 403) {
                    ui.post(() -> sesionCerradaRemota());
                }
            }).start();
            ui.postDelayed(this, 30_000);
        }
    };

    // Cuenta atrás del diálogo de retomar: al llegar a cero continúa donde se quedó.
    private final Runnable cuentaRetomar = new Runnable() {
        @Override public void run() {
            // The countdown stops by itself if the dialog was closed or the player released.
            if (dialogoRetomar == null || !dialogoRetomar.isShowing() || player == null) return;
            segundosRetomar--;
            if (segundosRetomar <= 0) {
                cancelarCuentaRetomar();
                player.seekTo(retomarEn);
                player.play();
            } else {
                dialogoRetomar.setMessage(mensajeRetomar());
                ui.postDelayed(this, 1000);
            }
        }
    };

    // Cola de reproducción (copia de Datos.cola); null si se abrió con listas del Intent.
    private List<Canal> colaCanales;

    // Panel de canales: filtrado por fuente, grupo y buscador.
    private String panelFuente = "Todos";
    private String panelGrupo = "";   // si no vacío, filtra además por este grupo
    private String panelBusqueda = ""; // busca en todo el catálogo
    private final List<Canal> panelLista = new java.util.ArrayList<>();
    private PanelAdapter panelAdapter;
    private FuenteAdapter fuentesPanelAdapter;
    private RecyclerView listaFuentesPanel;
    private android.widget.Button btnBuscarPanel;

    interface AlElegirCanal { void alElegir(int pos); }

    /**
     * Adapter for the channel panel. It reads panelLista directly, so a rebuild must be followed
     * by notifyDataSetChanged.
     */
    class PanelAdapter extends RecyclerView.Adapter<PanelAdapter.Vista> {
        private final AlElegirCanal alElegir;
        PanelAdapter(AlElegirCanal al) { alElegir = al; }
        class Vista extends RecyclerView.ViewHolder {
            final TextView numero, nombre; final ImageView logo;
            boolean esActual; String nombreFila;
            Vista(android.view.View v) {
                super(v);
                numero = v.findViewById(R.id.numero);
                nombre = v.findViewById(R.id.nombrePanel);
                logo = v.findViewById(R.id.logoPanel);
            }
        }
        @Override public Vista onCreateViewHolder(android.view.ViewGroup p, int t) {
            return new Vista(android.view.LayoutInflater.from(p.getContext()).inflate(R.layout.item_canal_panel, p, false));
        }
        @Override public void onBindViewHolder(Vista h, int pos) {
            Canal c = panelLista.get(pos);
            // The current channel is matched by URL, so a twin switch keeps the highlight only
            // through the updated urlActual.
            h.esActual = c.url.equals(urlActual);
            h.numero.setText(String.valueOf(pos + 1));
            h.nombre.setText(c.nombre);
            pintarFila(h, false);
            h.nombreFila = c.nombre;
            // Rows are recycled while the poster lookup runs. The supplier checks the holder is
            // still bound to the same name.
            pintarCaratula(c, h.logo, () -> c.nombre.equals(h.nombreFila));
            // pos is captured at bind time. notifyDataSetChanged rebinds all rows after every
            // rebuild, so it stays in step with panelLista.
            h.itemView.setOnClickListener(v -> alElegir.alElegir(pos));
            h.itemView.setOnFocusChangeListener((v, f) -> pintarFila(h, f));
        }
        private void pintarFila(Vista h, boolean f) {
            if (f) {
                h.numero.setTextColor(0xFF141414);   // foco: texto oscuro
                h.nombre.setTextColor(0xFF141414);
            } else {
                h.numero.setTextColor(0xFFFF6B1A);   // número: naranja
                h.nombre.setTextColor(h.esActual ? 0xFFFF6B1A : 0xFFFFFFFF); // actual: naranja; resto: blanco
            }
        }
        @Override public int getItemCount() { return panelLista.size(); }
    }

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        Idioma.cargar(this);
        setContentView(R.layout.activity_player);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        ArrayList<String> n = getIntent().getStringArrayListExtra("nombres");
        ArrayList<String> u = getIntent().getStringArrayListExtra("urls");
        ArrayList<String> g = getIntent().getStringArrayListExtra("logos");
        esVod = getIntent().getBooleanExtra("esVod", false);
        desdeFicha = getIntent().getBooleanExtra("desdeFicha", false);
        // Expansión desde la mini: solo si Reproductor aún tiene un player vivo.
        expandir = getIntent().getBooleanExtra("expandir", false) && Reproductor.player != null;
        if (!expandir) Reproductor.detener();
        audioPrefTitulo = getIntent().getStringExtra("audioPref") != null
                ? getIntent().getStringExtra("audioPref") : "";
        resMaxTitulo = getIntent().getIntExtra("resMax", 0);
        autoSiguiente = getIntent().getBooleanExtra("autoSiguiente", false);

        // Origen de la lista: Datos.cola, las listas del Intent o una sola URL.
        if (!Datos.cola.isEmpty()) {
            colaCanales = new java.util.ArrayList<>(Datos.cola);
            for (Canal c : Datos.cola) {
                nombres.add(c.nombre);
                urls.add(c.url);
                logos.add(c.logo == null ? "" : c.logo);
                tvgIds.add(c.tvgId == null ? "" : c.tvgId);
            }
            indice = getIntent().getIntExtra("indice", 0);
        } else if (n == null || u == null || u.isEmpty() || n.size() != u.size()) {
            String url = getIntent().getStringExtra("url");
            String nom = getIntent().getStringExtra("nombre");
            if (url == null || url.isEmpty()) { finish(); return; }
            nombres.add(nom != null ? nom : "");
            urls.add(url);
            indice = 0;
        } else {
            nombres = n;
            urls = u;
            // Mismatched logos are ignored and the list stays empty. Reads elsewhere fall back to
            // "" when the index is out of range.
            if (g != null && g.size() == u.size()) logos = g;
            indice = getIntent().getIntExtra("indice", 0);
        }
        // An out-of-range indice from the Intent starts at the first item instead.
        if (indice < 0 || indice >= urls.size()) indice = 0;

        playerView = findViewById(R.id.playerView);
        // Barra de información y signo de pausa (vistas propias)
        barraInfo = findViewById(R.id.barraInfo);
        signoCentro = findViewById(R.id.signoCentro);
        signoPausa = findViewById(R.id.signoPausa);
        signoPlay = findViewById(R.id.signoPlay);
        infoLogo = findViewById(R.id.infoLogo);
        infoTitulo = findViewById(R.id.infoTitulo);
        infoAhora = findViewById(R.id.infoAhora);
        infoProgreso = findViewById(R.id.infoProgreso);
        infoDespues = findViewById(R.id.infoDespues);
        infoRes = findViewById(R.id.infoRes);
        infoHora = findViewById(R.id.infoHora);
        infoFecha = findViewById(R.id.infoFecha);
        // Panel del siguiente episodio con sus etiquetas ya traducidas.
        panelSiguiente = findViewById(R.id.panelSiguiente);
        sigTitulo = findViewById(R.id.sigTitulo);
        sigCuenta = findViewById(R.id.sigCuenta);
        TextView sigEnc = findViewById(R.id.sigEncabezado);
        if (sigEnc != null) sigEnc.setText(Idioma.t("sig_capitulo"));
        TextView sigAyuda = findViewById(R.id.sigAyuda);
        if (sigAyuda != null) sigAyuda.setText(Idioma.t("sig_ayuda"));
        playerView.setControllerVisibilityListener(new PlayerView.ControllerVisibilityListener() {
            @Override public void onVisibilityChanged(int visibility) {
                if (visibility == View.VISIBLE) {
                    // Set here rather than from the bar's visibility, because that changes too
                    // late for the calls that follow.
                    controlesEnPantalla = true;   // sincrono (el setVisibility de la barra es tarde)
                    mostrarBarraInfo(false);      // siempre que se abren los controles
                    // Posted so the control row has been measured before its height is used.
                    barraInfo.post(() -> ajustarMargenBarra()); // ajustar con la altura real de la fila
                } else {
                    // Al ocultar los controles la barra se oculta con ellos de inmediato.
                    controlesEnPantalla = false;
                    ui.removeCallbacks(ocultarBarra);
                    if (barraInfo != null) barraInfo.setVisibility(View.GONE);
                }
            }
        });
        // Cuando la EPG está lista, repintar la barra si sigue visible.
        oyenteEpg = () -> runOnUiThread(() -> {
            if (barraInfo != null && barraInfo.getVisibility() == View.VISIBLE) rellenarBarraInfo();
        });
        Epg.alEstarListo(oyenteEpg);

        panelCanales = findViewById(R.id.panelCanales);
        listaPanel = findViewById(R.id.listaPanel);
        panelTituloTxt = findViewById(R.id.panelTitulo);

        marcoMiniatura = findViewById(R.id.marcoMiniatura);
        miniaturaAyuda = findViewById(R.id.miniaturaAyuda);
        // La ayuda bajo el marco de la miniatura solo se ve con el marco enfocado.
        if (marcoMiniatura != null) marcoMiniatura.setOnFocusChangeListener((v, f) -> {
            if (miniaturaAyuda != null) miniaturaAyuda.setVisibility(f ? View.VISIBLE : View.GONE);
        });
        rielPanel = findViewById(R.id.rielPanel);
        listaFuentesPanel = findViewById(R.id.listaFuentesPanel);
        btnBuscarPanel = findViewById(R.id.btnBuscarPanel);
        listaPanel.setLayoutManager(new androidx.recyclerview.widget.LinearLayoutManager(this));
        panelAdapter = new PanelAdapter(pos -> elegirCanalPanel(pos));
        listaPanel.setAdapter(panelAdapter);
        // Riel de fuentes y grupos del panel.
        listaFuentesPanel.setLayoutManager(new androidx.recyclerview.widget.LinearLayoutManager(this));
        // The first callback does nothing. Only the second one, for choosing an entry, filters the
        // panel.
        fuentesPanelAdapter = new FuenteAdapter(f -> {}, f -> aplicarFuentePanel(f));
        listaFuentesPanel.setAdapter(fuentesPanelAdapter);
        // El botón Buscar funciona como conmutador: con búsqueda activa, quita el filtro.
        if (btnBuscarPanel != null) btnBuscarPanel.setOnClickListener(v -> {
            if (!panelBusqueda.isEmpty()) {
                panelBusqueda = "";
                reconstruirPanel();
                enfocarPanel(posicionEnPanel(urlActual));
            } else {
                dialogoBuscarPanel();
            }
        });
        prepararPanel();

        // Times are in ms: 30 s minimum, 60 s maximum, 1 s to start, 2.5 s after a rebuffer.
        // Passing false to setPrioritizeTimeOverSizeThresholds lets the 24 MiB byte target
        // (25,165,824 bytes) stop loading before 30 s is buffered.
        DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
                .setBufferDurationsMs(
                        30_000, // mínimo de buffer a mantener
                        60_000, // máximo
                        1_000,  // necesario para empezar a reproducir
                        2_500   // necesario tras un rebuffer
                )
                .setTargetBufferBytes(24 * 1024 * 1024)
                .setPrioritizeTimeOverSizeThresholds(false)
                .build();

        if (expandir) {
            // Player ya en marcha de la mini: no se crea otro ni se vuelve a bufferar.
            player = Reproductor.player;
            // After this, Reproductor no longer points at the player. onDestroy either releases it
            // or hands it back through irAMini.
            Reproductor.player = null; // la Activity queda como dueña única
        } else {
            player = new ExoPlayer.Builder(this)
                    .setLoadControl(loadControl)
                    .build();
        }
        // Techo de resolución por título
        if (!expandir && resMaxTitulo > 0)
            player.setTrackSelectionParameters(player.getTrackSelectionParameters()
                    .buildUpon().setMaxVideoSize(Integer.MAX_VALUE, resMaxTitulo).build());
        playerView.setPlayer(player);
        // Color de los subtítulos según el ajuste del usuario
        String colorSub = getSharedPreferences("dratetor_ui", MODE_PRIVATE).getString("sub_color", "blanco");
        // Only "amarillo" gives yellow, and every other stored value gives white.
        int subColor = "amarillo".equals(colorSub) ? 0xFFFFFF00 : 0xFFFFFFFF;
        androidx.media3.ui.SubtitleView subView = playerView.getSubtitleView();
        if (subView != null) {
            subView.setStyle(new androidx.media3.ui.CaptionStyleCompat(
                    subColor, 0x00000000, 0x00000000,
                    androidx.media3.ui.CaptionStyleCompat.EDGE_TYPE_OUTLINE, 0xFF000000, null));
            // Embedded styles are ignored so the chosen colour and outline always apply.
            subView.setApplyEmbeddedStyles(false); // el estilo del usuario manda sobre el del vídeo
        }
        // Foco a la vista de vídeo para que las teclas lleguen a dispatchKeyEvent.
        playerView.requestFocus();

        btnSubs = findViewById(R.id.btnSubs);
        btnAudio = findViewById(R.id.btnAudio);
        if (btnSubs != null) btnSubs.setOnClickListener(v -> dialogoSubtitulos());
        if (btnAudio != null) btnAudio.setOnClickListener(v -> dialogoAudio());

        // Signo plano: aparece al PAUSAR y hace un flash al reanudar.
        oyentePlayer = new Player.Listener() {
            @Override public void onPlayWhenReadyChanged(boolean pw, int reason) {
                if (!pw) {
                    mostrarSignoPausa();            // se queda mientras dure la pausa
                } else {
                    if (signoEnPausa) flashSignoPlay(); // destella al reanudar
                }
            }
            @Override public void onPlayerError(androidx.media3.common.PlaybackException error) {
                ocultarSignoYa();
                // VOD o error HTTP definitivo (401/403/404): diálogo con Reintentar/Cerrar.
                // En directo: 3 reintentos a los 3 s, luego el gemelo y hasta 8 reintentos
                // a los 10 s antes del diálogo.
                if (esVod || esErrorHttpDuro(error)) {
                    mostrarErrorReproduccion();
                    return;
                }
                // Retry budget for live errors. Errors 1–3 reload after 3 s. The 4th tries the
                // twin if it has not been tried and one exists. A switch to the twin resets
                // reintentosError to 0. Without a twin, errors 4–8 reload after 10 s and the 9th
                // shows the dialog.
                reintentosError++;
                // Moving the stall timer forward keeps vigia from firing a second reload while the
                // delayed retry is pending.
                ultimoAvanceVigia = System.currentTimeMillis(); // aplaza la vigilancia durante el reintento
                if (reintentosError <= 3)
                    ui.postDelayed(() -> recargarEnVivo(), 3000);
                else if (!gemeloIntentado && probarGemelo()) {
                    // se cambió a la fuente gemela
                } else if (reintentosError <= 8) {
                    ui.postDelayed(() -> recargarEnVivo(), 10_000);
                } else {
                    mostrarErrorReproduccion();
                }
            }
            @Override public void onTracksChanged(Tracks tracks) { actualizarPistas(); }
            @Override public void onVideoSizeChanged(VideoSize vs) { actualizarResolucion(); }
            @Override public void onPlaybackStateChanged(int state) {
                if (state == Player.STATE_READY) {
                    // Reaching READY restores the full retry budget and allows another twin
                    // attempt on the next failure.
                    reintentosError = 0; gemeloIntentado = false;
                    cancelarCuenta();
                    if (sinPreguntar) {
                        // Llegó por el avance automático: sin diálogo, directo a la posición guardada.
                        if (retomarEn > 0 && !retomarPreguntado) {
                            retomarPreguntado = true;
                            player.seekTo(retomarEn);
                        }
                    } else {
                        quizaPreguntarRetomar();
                    }
                    aplicarDefectoSiToca();
                } else if (state == Player.STATE_ENDED) {
                    ocultarSignoYa(); // sin flash al llegar al final
                    // Progress is cleared at the end so a finished title is not offered for
                    // resume.
                    borrarProgreso();   // terminó: no hay nada que retomar
                    mostrarCuentaSiguiente();
                }
            }
        };
        player.addListener(oyentePlayer);
        // A handed player that is playing this item carries on: only the URL, title and bar are
        // synced and nothing reloads. One left idle (its preview failed) is loaded like a fresh open.
        if (expandir && player.getPlaybackState() != Player.STATE_IDLE) {
            // El player ya reproduce esta URL: solo se sincronizan URL, título y barra.
            urlActual = urls.get(indice);
            setTitle(nombres.get(indice));
            mostrarBarraInfo(true);
        } else {
            cargarCanal(indice);
        }
        // vigia's baseline is set before its first run 4 s later, so it has a time to measure a
        // stall from.
        ui.postDelayed(guardarBucle, 10_000);
        ui.postDelayed(vigiaSesion, 30_000);
        ultimoAvanceVigia = System.currentTimeMillis();
        ui.postDelayed(vigia, 4000);
    }

    private Player.Listener oyentePlayer;
    private Epg.AlListo oyenteEpg;

    // ────────── Reproducción en directo ──────────

    static boolean esHls(String url) {
        if (url == null) return false;
        // Query and fragment are dropped before the suffix check. For example, "a.M3U8?t=1#x"
        // becomes "a.m3u8" and counts as HLS.
        String limpia = url.toLowerCase().split("\\?")[0].split("#")[0];
        return limpia.endsWith(".m3u8") || limpia.endsWith("/m3u8");
    }

    // MediaItem de la URL actual (HLS marcado; en directo, velocidad máxima 1.04 para alcanzar el borde).
    private MediaItem itemActual() {
        MediaItem.Builder b = new MediaItem.Builder().setUri(urlActual);
        if (esHls(urlActual)) b.setMimeType(MimeTypes.APPLICATION_M3U8);
        // Live items may play up to 4% faster than real time to close the gap to the live edge.
        // VOD items get no live configuration.
        if (!esVod) b.setLiveConfiguration(new MediaItem.LiveConfiguration.Builder().setMaxPlaybackSpeed(1.04f).build());
        return b.build();
    }

    private void recargarEnVivo() {
        if (player == null || esVod || urlActual == null) return;
        player.setMediaItem(itemActual());
        player.prepare();
        // The reload always resumes playback, even if the stream failed while paused.
        player.setPlayWhenReady(true);
    }

    // Error HTTP 401/403/404 en la cadena de causas: reintentar no sirve.
    private boolean esErrorHttpDuro(PlaybackException error) {
        // Walks the cause chain and stops at the first InvalidResponseCodeException. Only 401, 403
        // and 404 count as final. Any other code, or no HTTP cause at all, is retried.
        Throwable t = error;
        while (t != null) {
            if (t instanceof HttpDataSource.InvalidResponseCodeException) {
                int codigo = ((HttpDataSource.InvalidResponseCodeException) t).responseCode;
                return codigo == 401 || codigo == 403 || codigo == 404;
            }
            t = t.getCause();
        }
        return false;
    }

    // URL de otro canal de Datos.tv con el mismo nombre (sin mayúsculas ni espacios extremos).
    private String buscarGemelo(String nombre, String urlExcluida) {
        if (nombre == null) return null;
        // The match is on the trimmed, lowercased name. The first channel in Datos.tv order wins,
        // and urlExcluida keeps the current URL from being returned.
        String clave = nombre.trim().toLowerCase(Locale.ROOT);
        for (Canal c : Datos.tv) {
            if (c.url != null && !c.url.equals(urlExcluida) && c.nombre != null
                    && c.nombre.trim().toLowerCase(Locale.ROOT).equals(clave)) return c.url;
        }
        return null;
    }

    private boolean probarGemelo() {
        if (esVod || urlActual == null) return false;
        String gemelo = buscarGemelo(indice >= 0 && indice < nombres.size() ? nombres.get(indice) : null, urlActual);
        if (gemelo == null) return false;
        gemeloIntentado = true;
        urlActual = gemelo;
        // The twin URL replaces the entry in urls, so later reloads, the panel highlight and
        // cargarCanal on this index all use it.
        if (indice >= 0 && indice < urls.size()) urls.set(indice, gemelo);
        reintentosError = 0;
        recargasVigia = 0;
        ultimoAvanceVigia = System.currentTimeMillis();
        Toast.makeText(this, "La señal falló; probando la otra fuente", Toast.LENGTH_LONG).show();
        recargarEnVivo();
        return true;
    }

    // ────────── Atrás, errores y sesión ──────────

    @Override
    public void onBackPressed() {
        // Back closes layers one at a time: the rail or panel first, then the controls. After that
        // VOD either goes to the mini or asks before leaving, and an expanded live player returns
        // to the mini.
        if (panelCanales != null && panelCanales.getVisibility() == View.VISIBLE) {
            if (rielAbierto) cerrarRiel(true); else cerrarPanel();
            return;
        }
        if (playerView != null && playerView.isControllerFullyVisible()) {
            playerView.hideController();
            playerView.requestFocus();
            return;
        }
        if (esVod) {
            if (desdeFicha) irAMini(); else preguntarSalida();
            return;
        }
        if (expandir) { irAMini(); return; }
        super.onBackPressed();
    }

    private void preguntarSalida() {
        // Keeps back presses from stacking exit dialogs. The dismiss listener lets the question be
        // asked again.
        if (salidaPreguntada) return;
        salidaPreguntada = true;
        // The title comes from Datos.cola. Outside its range the generic stop message is shown.
        Canal c = (indice >= 0 && indice < Datos.cola.size()) ? Datos.cola.get(indice) : null;
        String titulo = c != null ? Descripciones.limpiarTitulo(c.nombre) : "";
        AlertDialog dlg = new AlertDialog.Builder(this)
                .setTitle(Idioma.t("deseas_salir"))
                .setMessage(titulo.isEmpty() ? Idioma.t("se_detendra") : Idioma.t("estas_viendo") + " «" + titulo + "».")
                .setPositiveButton(Idioma.t("salir"), (d, w) -> finish())
                .setNegativeButton(Idioma.t("seguir_viendo"), null)
                .setOnDismissListener(d -> salidaPreguntada = false)
                .create();
        dlg.show();
        // El foco empieza en "seguir viendo".
        Button seguir = dlg.getButton(AlertDialog.BUTTON_NEGATIVE);
        if (seguir != null) seguir.requestFocus();
    }

    private void mostrarErrorReproduccion() {
        // No error dialog appears while finishing, after handing off to the mini, or while one is
        // already open.
        if (isFinishing() || aMini || dialogoErrorAbierto) return;
        dialogoErrorAbierto = true;
        new AlertDialog.Builder(this)
                .setTitle("No se pudo reproducir")
                .setMessage("El enlace puede estar caído o ya no estar disponible.")
                .setPositiveButton("Reintentar", (d, w) -> {
                    dialogoErrorAbierto = false;
                    // VOD retries through cargarCanal, which also resets subtitles and resume.
                    // Live only reloads the stream with a fresh retry count.
                    if (esVod) {
                        cargarCanal(indice);
                    } else {
                        reintentosError = 0;
                        recargarEnVivo();
                    }
                })
                .setNegativeButton("Cerrar", (d, w) -> {
                    dialogoErrorAbierto = false;
                    finish();
                })
                // Cuando todos los equipos de la cuenta están en uso: liberar uno y ver ahora.
                .setNeutralButton("Desconectar otro equipo", (d, w) -> {
                    dialogoErrorAbierto = false;
                    flujoDesconectar();
                })
                .setOnCancelListener(d -> dialogoErrorAbierto = false)
                .show();
    }

    // Lista los otros equipos de la cuenta y deja elegir cuál desconectar.
    private void flujoDesconectar() {
        Toast.makeText(this, "Buscando tus otros equipos…", Toast.LENGTH_SHORT).show();
        new Thread(() -> {
            Sesion ses = new Sesion(this);
            Map<String, String> par = new HashMap<>();
            par.put("v", "1");
            Red.Respuesta r = Red.post("/api/equipos", par, ses.token());
            ui.post(() -> {
                if (isFinishing()) return;
                if (r.codigo == 403) { sesionCerradaRemota(); return; }
                if (r.codigo != 200) {
                    Toast.makeText(this, "No se pudo hablar con el panel. Revisa el internet.", Toast.LENGTH_LONG).show();
                    return;
                }
                JSONArray eqs = r.json().optJSONArray("equipos");
                List<String> ids = new ArrayList<>();
                List<String> modelos = new ArrayList<>();
                if (eqs != null) {
                    for (int i = 0; i < eqs.length(); i++) {
                        JSONObject eq = eqs.optJSONObject(i);
                        if (eq != null) {
                            ids.add(eq.optString("id"));
                            modelos.add(eq.optString("modelo", "Equipo"));
                        }
                    }
                }
                if (ids.isEmpty()) {
                    new AlertDialog.Builder(this)
                            .setTitle("Desconectar otro equipo")
                            .setMessage("No hay otros equipos conectados con tu cuenta ahora mismo.")
                            .setPositiveButton("Entendido", null)
                            .show();
                    return;
                }
                new AlertDialog.Builder(this)
                        .setTitle("¿Qué equipo desconectas?")
                        .setItems(modelos.toArray(new String[0]), (d, w) -> ejecutarDesconexion(ids.get(w)))
                        .setNegativeButton("Cancelar", null)
                        .show();
            });
        }).start();
    }

    private void ejecutarDesconexion(String idEquipo) {
        new Thread(() -> {
            Sesion ses = new Sesion(this);
            Map<String, String> par = new HashMap<>();
            par.put("equipo", idEquipo);
            Red.Respuesta r = Red.post("/api/desconectar", par, ses.token());
            ui.post(() -> {
                if (isFinishing()) return;
                if (r.codigo == 403) { sesionCerradaRemota(); return; }
                if (r.codigo == 200) {
                    String modelo = r.json().optString("modelo", "Equipo");
                    new AlertDialog.Builder(this)
                            .setTitle("Equipo desconectado")
                            .setMessage("Se desconectó «" + modelo
                                    + "»: tendrá que entrar de nuevo con su usuario y contraseña. El puesto puede tardar unos segundos en liberarse.")
                            .setPositiveButton("Ver ahora", (d, w) -> {
                                if (esVod) {
                                    cargarCanal(indice);
                                } else {
                                    reintentosError = 0;
                                    recargarEnVivo();
                                }
                            })
                            .setNegativeButton("Cerrar", (d, w) -> finish())
                            .show();
                } else {
                    Toast.makeText(this, r.json().optString("error", "No se pudo desconectar ese equipo."),
                            Toast.LENGTH_LONG).show();
                }
            });
        }).start();
    }

    // La sesión se cerró en el servidor: parar todo y volver al login.
    private void sesionCerradaRemota() {
        // The isFinishing guard keeps the periodic check and the device flows from running this
        // twice.
        if (isFinishing()) return;
        ui.removeCallbacks(vigiaSesion);
        try {
            if (player != null) player.stop();
        } catch (Exception ignorada) {}
        Reproductor.detener();
        new Sesion(this).cerrar();
        Intent i = new Intent(this, LoginActivity.class);
        i.putExtra("mensaje", "Tu sesión se cerró desde otro equipo. Entra de nuevo con tu usuario y contraseña.");
        // Clearing the task keeps back from returning to the player after the login screen opens.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
        finish();
    }

    // Entrega el player vivo a la mini y cierra esta Activity sin liberarlo.
    private void irAMini() {
        // Progress is saved before the handoff. If the resume dialog has not been shown yet, the
        // player is still held paused, so it is started here from its current position and the
        // dialog is marked as done.
        guardarProgreso();
        if (retomarEn > 0 && !retomarPreguntado && player != null) {
            retomarPreguntado = true;
            player.setPlayWhenReady(true);
        }
        // This flag makes onDestroy detach its listener and view instead of releasing the player
        // the mini now plays.
        aMini = true;
        Reproductor.player = player;
        Reproductor.url = urlActual;
        Reproductor.canal = (indice >= 0 && indice < Datos.cola.size()) ? Datos.cola.get(indice) : null;
        Reproductor.cola = colaCanales != null ? new ArrayList<>(colaCanales) : null;
        Reproductor.indice = indice;
        Reproductor.enfocarAlVolver = true;
        finish();
    }

    // ────────── Cambio de canal ──────────

    private void cargarCanal(int i) {
        if (urls.isEmpty() || player == null) return;
        // A channel change ends both countdowns, so neither can fire for the previous title.
        cancelarCuenta();   // un cambio de canal cancela la cuenta del siguiente episodio
        cancelarCuentaRetomar();  // si había un diálogo "continuar" abierto, cerrarlo
        // Wraps any index into range in both directions, so channel up on the first item goes to
        // the last one. For example, with 5 urls, -1 becomes ((-1 % 5) + 5) % 5 = 4 and 5 becomes
        // 0.
        indice = ((i % urls.size()) + urls.size()) % urls.size();
        urlActual = urls.get(indice);
        setTitle(nombres.get(indice));

        // Nuevo título: se reinician subtítulos, audio y resolución.
        subsEnLinea.clear();
        subsBuscados = false;
        subExternoLang = null;
        defectoAplicado = false;
        audioPrefAplicada = false;
        idiomasTexto.clear();
        opcionesAudio.clear();
        if (btnSubs != null) btnSubs.setVisibility(View.GONE);
        if (btnAudio != null) btnAudio.setVisibility(View.GONE);
        if (infoRes != null) { infoRes.setText(""); infoRes.setVisibility(View.GONE); }

        subEstado = "off";

        // Without valid per-URL progress, VOD falls back to title progress in Historial, taken
        // from pt[0], when the index is inside Datos.cola.
        retomarEn = esVod ? leerProgreso(urlActual) : -1;
        // Sin progreso por URL, se busca el progreso guardado por título en el Historial.
        if (retomarEn <= 0 && esVod && indice < Datos.cola.size()) {
            long[] pt = Historial.progresoTitulo(this, Datos.cola.get(indice));
            if (pt != null) retomarEn = pt[0];
        }
        retomarPreguntado = false;
        // Llegada por el avance automático: consume el flag y arranca sin diálogo.
        sinPreguntar = avanceSiguiente;
        avanceSiguiente = false;
        ultimaPosVigia = -1; ultimoAvanceVigia = System.currentTimeMillis(); recargasVigia = 0; reintentosError = 0; gemeloIntentado = false;
        player.setMediaItem(itemActual());
        player.prepare();
        // Con progreso guardado se espera al diálogo de retomar antes de reproducir.
        player.setPlayWhenReady(sinPreguntar || retomarEn <= 0);
        mostrarBarraInfo(true);
        if (!esVod) {
            // Only live channels are remembered as the last one watched. VOD goes to Historial
            // instead.
            SharedPreferences.Editor ed = getSharedPreferences("dratetor_ui", MODE_PRIVATE).edit()
                    .putString("ultimo_url", urlActual).putString("ultimo_nombre", nombres.get(indice));
            if (indice < Datos.cola.size()) ed.putString("ultimo_fuente", Datos.cola.get(indice).fuente);
            ed.apply();
        } else {
            // Registro de actividad para "Recientes".
            Canal c = (indice < Datos.cola.size()) ? Datos.cola.get(indice) : null;
            if (c != null) {
                Historial.registrar(this, c, Datos.tipoDe(c));
                // Búsqueda de subtítulos en línea.
                final String urlBuscada = urlActual;
                Subtitulos.buscar(this, c, Datos.tipoDe(c) == Datos.SERIES, encontrados -> runOnUiThread(() -> {
                    // Si se cambió de título mientras volvía, no aplicar.
                    if (!urlActual.equals(urlBuscada)) return;
                    subsEnLinea.clear();
                    subsEnLinea.putAll(encontrados);
                    subsBuscados = true;
                    actualizarBotones();
                    aplicarDefectoSiToca();
                }));
            } else {
                subsBuscados = true;
            }
        }
    }

    private View rielPanel;
    private boolean rielAbierto = false;
    private TextView panelTituloTxt;

    // ────────── Panel de canales ──────────
    // Posición del canal antes de pasar al marco de la miniatura, para volver a él con ←.
    private int posAntesMiniatura = -1;
    // Marco de la miniatura del vídeo; enfocado, ENTER cierra el panel.
    private android.view.View marcoMiniatura;
    // Texto de ayuda visible mientras el marco está enfocado.
    private View miniaturaAyuda;

    private void abrirPanel() {
        if (panelCanales == null || nombres.isEmpty()) return;
        if (rielAbierto) cerrarRiel(false);
        reconstruirPanel();
        panelCanales.setVisibility(View.VISIBLE);
        mostrarMarcoMiniatura();
        enfocarPanel(posicionEnPanel(urlActual));
    }

    private void cerrarPanel() {
        if (panelCanales == null) return;
        if (rielAbierto) cerrarRiel(false);
        panelCanales.setVisibility(View.GONE);
        if (marcoMiniatura != null) marcoMiniatura.setVisibility(View.GONE);
        posAntesMiniatura = -1;
        if (playerView != null) playerView.requestFocus();
    }

    private void mostrarMarcoMiniatura() {
        if (marcoMiniatura == null) return;
        ajustarMarcoMiniatura();
        marcoMiniatura.setVisibility(View.VISIBLE);
    }

    // Pasar el foco al marco de la miniatura.
    private void enfocarMiniatura() {
        if (marcoMiniatura == null) return;
        // requestFocus returns false while the frame is not laid out yet. The retry runs once, 80
        // ms later.
        if (!marcoMiniatura.requestFocus()) {
            // El layout puede no haberse aplicado todavía: reintento diferido.
            marcoMiniatura.postDelayed(() -> marcoMiniatura.requestFocus(), 80);
        }
    }

    // Margen izquierdo del marco de la miniatura: 560 dp con el riel abierto, 344 dp sin él.
    private void ajustarMarcoMiniatura() {
        if (marcoMiniatura == null) return;
        android.widget.FrameLayout.LayoutParams lp =
                (android.widget.FrameLayout.LayoutParams) marcoMiniatura.getLayoutParams();
        // Dp converted to pixels. For example, 344 dp at density 2.0 gives 688 px. LayoutParams
        // are set only on change to avoid extra layout passes.
        int dp = (int) (((rielAbierto ? 560 : 344) * getResources().getDisplayMetrics().density));
        if (lp.getMarginStart() != dp) {
            lp.setMarginStart(dp);
            marcoMiniatura.setLayoutParams(lp);
        }
    }

    // Enfocar un item del panel de canales.
    private void enfocarPanel(int pos) { enfocarEn(listaPanel, pos); }

    // Scroll + foco al item `pos` de cualquier RecyclerView (canales o fuentes).
    private void enfocarEn(RecyclerView rv, int pos) {
        if (rv == null || pos < 0) return;
        // Scrolling first makes RecyclerView bind the row. The lookup is posted until after layout
        // and tried once more after 60 ms. If the row is still unbound, focus stays where it was.
        rv.scrollToPosition(pos);
        rv.post(() -> {
            androidx.recyclerview.widget.RecyclerView.ViewHolder vh = rv.findViewHolderForAdapterPosition(pos);
            if (vh != null) vh.itemView.requestFocus();
            else rv.postDelayed(() -> {
                androidx.recyclerview.widget.RecyclerView.ViewHolder r = rv.findViewHolderForAdapterPosition(pos);
                if (r != null) r.itemView.requestFocus();
            }, 60);
        });
    }

    // Prepara la fuente inicial, el catálogo y las entradas del riel (fuentes y grupos).
    private void prepararPanel() {
        // Without a queue, the panel lists the parallel lists and the source rail stays empty.
        // abrirRiel returns early because catalogoPanel is null.
        if (colaCanales == null || colaCanales.isEmpty()) { reconstruirPanel(); return; }
        if (indice >= 0 && indice < colaCanales.size()) {
            String f = colaCanales.get(indice).fuente;
            if (f != null && !f.isEmpty()) panelFuente = f;
        }
        // The catalog is captured only once, from the queue at open. Later elegirCanalPanel calls
        // narrow Datos.cola, but the panel can still filter the whole original set.
        if (catalogoPanel == null) catalogoPanel = new java.util.ArrayList<>(colaCanales);
        // Fuentes del riel: "Todos" + una entrada por fuente real (si hay varias).
        java.util.List<FuenteAdapter.Fuente> entradas = new java.util.ArrayList<>();
        entradas.add(new FuenteAdapter.Fuente("Todos", catalogoPanel.size()));
        java.util.Set<String> nomsF = new java.util.LinkedHashSet<>();
        for (Canal c : catalogoPanel) if (c.fuente != null && !c.fuente.isEmpty()) nomsF.add(c.fuente);
        // Per-source entries appear only with 2 or more distinct sources. Each entry's count is
        // the number of catalog channels with that source.
        if (nomsF.size() > 1) {
            for (String nf : nomsF) {
                int cuenta = 0; for (Canal c : catalogoPanel) if (nf.equals(c.fuente)) cuenta++;
                entradas.add(new FuenteAdapter.Fuente(nf, cuenta));
            }
        } else if (nomsF.size() == 1 && panelFuente.equals(nomsF.iterator().next())) {
            // Con una sola fuente no hay entradas por fuente: se filtra por "Todos".
            panelFuente = "Todos";
        }
        // Grupos del catálogo con su número de canales.
        java.util.Map<String, Integer> cg = new java.util.HashMap<>();
        for (Canal c : catalogoPanel) {
            String g = c.grupo == null ? "" : c.grupo.trim();
            if (!g.isEmpty()) cg.merge(g, 1, Integer::sum);
        }
        for (String g : OrdenGrupos.ordenar(cg.keySet())) {
            int n = cg.get(g);
            // The threshold of 3 must match the one in abrirRiel. Otherwise the rebuilt list there
            // would not line up with the adapter's positions.
            if (n < 3) continue; // grupos de menos de 3 canales no van al riel
            entradas.add(new FuenteAdapter.Fuente(g, n, true));
        }
        if (fuentesPanelAdapter != null) fuentesPanelAdapter.mostrar(entradas);
        reconstruirPanel();
    }

    // Catálogo del panel (copia de la cola). Si es null, el panel usa las listas paralelas.
    private java.util.List<Canal> catalogoPanel;

    // Reconstruye el contenido del panel según fuente/grupo/búsqueda activos.
    private void reconstruirPanel() {
        panelLista.clear();
        if (catalogoPanel != null) {
            // Filtra el catálogo: por fuente, por grupo y por búsqueda.
            for (Canal c : catalogoPanel) {
                if (!("Todos".equals(panelFuente) || panelFuente.equals(c.fuente))) continue;
                if (!panelGrupo.isEmpty() && !panelGrupo.equals(c.grupo)) continue;
                // panelBusqueda is already normalized by claveBusqueda, so both sides compare in
                // the same form.
                if (!panelBusqueda.isEmpty() && !Descripciones.claveBusqueda(c.nombre).contains(panelBusqueda)) continue;
                panelLista.add(c);
            }
        } else {
            // Sin catálogo: canales construidos con las listas paralelas nombres/urls.
            for (int i = 0; i < urls.size(); i++)
                panelLista.add(new Canal(nombres.get(i), "",
                        i < logos.size() ? logos.get(i) : "", urls.get(i), "Principal",
                        i < tvgIds.size() ? tvgIds.get(i) : ""));
        }
        if (panelAdapter != null) panelAdapter.notifyDataSetChanged();
        if (panelTituloTxt != null) {
            String base = panelGrupo.isEmpty() ? panelFuente : panelGrupo;
            String t = base + " · " + panelLista.size();
            panelTituloTxt.setText(panelBusqueda.isEmpty() ? t : t + " · «" + panelBusqueda + "»");
        }
        // El botón Buscar conmuta: muestra quitar si hay búsqueda activa.
        if (btnBuscarPanel != null) btnBuscarPanel.setText(panelBusqueda.isEmpty() ? "Buscar canal…" : "✕ Quitar búsqueda");
    }

    // Índice de la URL dada dentro de panelLista (0 si no está).
    private int posicionEnPanel(String url) {
        for (int i = 0; i < panelLista.size(); i++)
            if (panelLista.get(i).url.equals(url)) return i;
        // An empty list or a URL not in the list both give 0, so focus lands on the first row.
        return 0;
    }

    // Elegir una fuente/grupo en el riel del panel: filtra el catálogo y reconstruye.
    private void aplicarFuentePanel(FuenteAdapter.Fuente f) {
        // "Todos" y fuentes = filtro de fuente; grupos = filtro de grupo.
        if (f.esGrupo) { panelGrupo = f.nombre; panelFuente = "Todos"; }
        else { panelGrupo = ""; panelFuente = f.nombre; }
        panelBusqueda = "";                 // cambiar de fuente limpia la búsqueda
        reconstruirPanel();
        cerrarRiel(true);                   // devuelve el foco al canal actual
    }

    // Diálogo de búsqueda en el panel (por clave de búsqueda del nombre).
    private void dialogoBuscarPanel() {
        final EditText campo = new EditText(this);
        campo.setHint("Nombre del canal");
        campo.setSingleLine(true);
        new AlertDialog.Builder(this)
                .setTitle("Buscar canal")
                .setView(campo)
                .setPositiveButton("Buscar", (d, w) -> {
                    panelBusqueda = Descripciones.claveBusqueda(campo.getText().toString().trim());
                    reconstruirPanel();
                    if (panelLista.isEmpty())
                        android.widget.Toast.makeText(this, "Sin resultados para «" + panelBusqueda + "»",
                                android.widget.Toast.LENGTH_SHORT).show();
                    // Se cierra el riel y se muestra la lista de resultados.
                    cerrarRiel(false);
                    panelCanales.setVisibility(View.VISIBLE);
                    enfocarPanel(0);
                })
                .setNegativeButton("Cancelar", null)
                .show();
    }

    private void abrirRiel() {
        if (rielPanel == null || catalogoPanel == null) return;
        rielAbierto = true;
        rielPanel.setVisibility(View.VISIBLE);
        ajustarMarcoMiniatura(); // desplazar la miniatura para dejar lugar a las fuentes
        // Mismo orden de entradas que en prepararPanel, para enfocar la seleccionada.
        java.util.List<String> fuentes = new java.util.ArrayList<>();
        fuentes.add("Todos");
        java.util.Set<String> nomsF = new java.util.LinkedHashSet<>();
        for (Canal c : catalogoPanel) if (c.fuente != null && !c.fuente.isEmpty()) nomsF.add(c.fuente);
        if (nomsF.size() > 1) fuentes.addAll(nomsF); // fuente única = "Todos" (ver prepararPanel)
        java.util.Map<String, Integer> cg = new java.util.HashMap<>();
        for (Canal c : catalogoPanel) {
            String g = c.grupo == null ? "" : c.grupo.trim();
            if (!g.isEmpty()) cg.merge(g, 1, Integer::sum);
        }
        for (String g : OrdenGrupos.ordenar(cg.keySet())) if (cg.get(g) >= 3) fuentes.add(g);
        int seleccionada = fuentes.indexOf(panelGrupo.isEmpty() ? panelFuente : panelGrupo);
        enfocarEn(listaFuentesPanel, seleccionada >= 0 ? seleccionada : 0);
    }

    private void cerrarRiel(boolean recargar) {
        rielAbierto = false;
        if (rielPanel != null) rielPanel.setVisibility(View.GONE);
        ajustarMarcoMiniatura(); // recuperar el lugar de las fuentes
        if (recargar && panelCanales != null && panelCanales.getVisibility() == View.VISIBLE)
            enfocarPanel(posicionEnPanel(urlActual)); // vuelve al canal actual
    }

    private void elegirCanalPanel(int posPanel) {
        if (posPanel < 0 || posPanel >= panelLista.size()) return;
        // The parallel lists are rebuilt from the filtered panel list, so positions in the panel
        // equal indices in cargarCanal. Channel up and down then move within this filtered list.
        // When a queue exists, the shared Datos.cola is replaced as well.
        nombres.clear(); urls.clear(); logos.clear(); tvgIds.clear();
        for (Canal c : panelLista) {
            nombres.add(c.nombre);
            urls.add(c.url);
            logos.add(c.logo == null ? "" : c.logo);
            tvgIds.add(c.tvgId == null ? "" : c.tvgId);
        }
        if (colaCanales != null) {
            Datos.cola.clear();
            Datos.cola.addAll(panelLista);
            colaCanales = new java.util.ArrayList<>(panelLista);
        }
        cerrarPanel();
        playerView.hideController();
        cargarCanal(posPanel);
    }

    // ────────── Teclado ──────────

    @Override
    public boolean dispatchKeyEvent(android.view.KeyEvent e) {
        // Cuenta del siguiente episodio en pantalla: ENTER pasa ya, ATRÁS la cancela y
        // PLAY vuelve a ver este episodio desde el principio.
        if (panelSiguiente != null && panelSiguiente.getVisibility() == View.VISIBLE) {
            // While the next-episode panel shows, only key-down events for these keys are taken.
            // Other keys fall through to the normal handling below.
            if (e.getAction() == android.view.KeyEvent.ACTION_DOWN) {
                int kc = e.getKeyCode();
                if (kc == android.view.KeyEvent.KEYCODE_DPAD_CENTER
                        || kc == android.view.KeyEvent.KEYCODE_ENTER
                        || kc == android.view.KeyEvent.KEYCODE_NUMPAD_ENTER) {
                    int sig = indice + 1; cancelarCuenta(); avanceSiguiente = true; cargarCanal(sig); return true;
                }
                if (kc == android.view.KeyEvent.KEYCODE_BACK) {
                    // BACK is consumed here, so it only cancels the countdown and does not leave
                    // the player.
                    cancelarCuenta(); return true;
                }
                if (kc == android.view.KeyEvent.KEYCODE_MEDIA_PLAY
                        || kc == android.view.KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
                    cancelarCuenta(); if (player != null) { player.seekTo(0); player.play(); } return true;
                }
            }
        }

        // Panel de canales abierto: navegación directa por los ítems.
        if (panelCanales != null && panelCanales.getVisibility() == View.VISIBLE) {
            // Key-up events go to the default handling so views still get complete press pairs.
            if (e.getAction() != android.view.KeyEvent.ACTION_DOWN) return super.dispatchKeyEvent(e);
            View f = getCurrentFocus();
            int kc = e.getKeyCode();

            // En el marco de la miniatura: ← vuelve al canal, ENTER cierra el panel,
            // ↑/↓/→ se absorben.
            if (f != null && f == marcoMiniatura) {
                if (kc == android.view.KeyEvent.KEYCODE_DPAD_LEFT) {
                    int pos = posAntesMiniatura >= 0 ? posAntesMiniatura : posicionEnPanel(urlActual);
                    posAntesMiniatura = -1;
                    enfocarPanel(pos);
                    return true;
                }
                if (kc == android.view.KeyEvent.KEYCODE_DPAD_CENTER ||
                    kc == android.view.KeyEvent.KEYCODE_ENTER ||
                    kc == android.view.KeyEvent.KEYCODE_NUMPAD_ENTER) { cerrarPanel(); return true; }
                if (kc == android.view.KeyEvent.KEYCODE_DPAD_UP ||
                    kc == android.view.KeyEvent.KEYCODE_DPAD_DOWN ||
                    kc == android.view.KeyEvent.KEYCODE_DPAD_RIGHT) return true; // se queda en el marco
            }

            // En un canal: ↑/↓ mueven el foco, ← abre el riel, → va a la miniatura.
            if (f != null && f.getParent() == listaPanel) {
                int pos = listaPanel.getChildAdapterPosition(f);
                if (pos >= 0) {
                    if (kc == android.view.KeyEvent.KEYCODE_DPAD_DOWN) {
                        if (pos < panelLista.size() - 1) enfocarPanel(pos + 1);
                        return true; // consumido
                    }
                    if (kc == android.view.KeyEvent.KEYCODE_DPAD_UP) {
                        if (pos > 0) enfocarPanel(pos - 1);
                        return true; // consumido
                    }
                    if (kc == android.view.KeyEvent.KEYCODE_DPAD_LEFT) {
                        // With the rail already open, LEFT falls through to default focus
                        // handling.
                        if (!rielAbierto) { abrirRiel(); return true; }
                    }
                    // Recordar el canal para poder regresar con ← al mismo sitio.
                    if (kc == android.view.KeyEvent.KEYCODE_DPAD_RIGHT && !rielAbierto) {
                        posAntesMiniatura = pos;
                        enfocarMiniatura();
                        return true;
                    }
                }
            }
            // ↑/↓ en una fuente o grupo del riel; → cierra el riel
            if (f != null && f.getParent() == listaFuentesPanel) {
                int pos = listaFuentesPanel.getChildAdapterPosition(f);
                if (pos >= 0) {
                    if (kc == android.view.KeyEvent.KEYCODE_DPAD_DOWN) {
                        if (pos < fuentesPanelAdapter.getItemCount() - 1) enfocarEn(listaFuentesPanel, pos + 1);
                        return true;
                    }
                    if (kc == android.view.KeyEvent.KEYCODE_DPAD_UP) {
                        if (pos > 0) enfocarEn(listaFuentesPanel, pos - 1);
                        else if (btnBuscarPanel != null) btnBuscarPanel.requestFocus();
                        return true;
                    }
                    if (kc == android.view.KeyEvent.KEYCODE_DPAD_RIGHT && rielAbierto) {
                        cerrarRiel(true); return true;
                    }
                }
            }
            // ↓ en "Buscar canal" baja a la primera fuente
            if (f == btnBuscarPanel && kc == android.view.KeyEvent.KEYCODE_DPAD_DOWN
                    && fuentesPanelAdapter != null && fuentesPanelAdapter.getItemCount() > 0) {
                enfocarEn(listaFuentesPanel, 0);
                return true;
            }
            // → fuera del riel y de la miniatura (p. ej. foco perdido): ir al marco de la miniatura.
            if (kc == android.view.KeyEvent.KEYCODE_DPAD_RIGHT && !rielAbierto &&
                f != marcoMiniatura && f != btnBuscarPanel &&
                !(f != null && f.getParent() == listaFuentesPanel)) {
                if (posAntesMiniatura < 0) posAntesMiniatura = posicionEnPanel(urlActual);
                enfocarMiniatura();
                return true;
            }
            // → desde "Buscar canal" con el riel abierto: cerrar el riel.
            if (f == btnBuscarPanel && kc == android.view.KeyEvent.KEYCODE_DPAD_RIGHT && rielAbierto) {
                cerrarRiel(true); return true;
            }
            return super.dispatchKeyEvent(e);
        }
        if (e.getAction() != android.view.KeyEvent.ACTION_DOWN || playerView == null || player == null)
            return super.dispatchKeyEvent(e);
        int kc = e.getKeyCode();
        View f = getCurrentFocus();
        // The audio and subtitle buttons get default handling so the D-pad and ENTER work on them.
        if (f != null && (f == btnSubs || f == btnAudio)) return super.dispatchKeyEvent(e);

        // Sin panel: teclas multimedia, ↑/↓ y P+/P- cambian de canal en directo,
        // ↓ y ←/→ en VOD, ENTER pausa (VOD) o abre el panel (directo).
        if (kc == android.view.KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) { alternarPausa(); return true; }
        if (kc == android.view.KeyEvent.KEYCODE_MEDIA_PAUSE) { player.pause(); return true; }
        if (kc == android.view.KeyEvent.KEYCODE_MEDIA_PLAY) { player.play(); return true; }

        // Repeat count 0 keeps a held key from zapping through many channels. DOWN moves to the
        // next index and UP to the previous, both wrapping in cargarCanal.
        if (!esVod && nombres.size() > 1 && e.getRepeatCount() == 0) {
            if (kc == android.view.KeyEvent.KEYCODE_DPAD_DOWN || kc == android.view.KeyEvent.KEYCODE_CHANNEL_DOWN) { cargarCanal(indice + 1); return true; }
            if (kc == android.view.KeyEvent.KEYCODE_DPAD_UP   || kc == android.view.KeyEvent.KEYCODE_CHANNEL_UP)   { cargarCanal(indice - 1); return true; }
        }
        if (esVod && e.getRepeatCount() == 0) {
            // ↓ → abrir la barra de controles y dejar el foco en "Subtítulos"
            if (kc == android.view.KeyEvent.KEYCODE_DPAD_DOWN) {
                playerView.showController();
                // El foco se pide en el siguiente post; sin botón visible se avisa con un toast.
                if (btnSubs != null && btnSubs.getVisibility() == View.VISIBLE && getCurrentFocus() != btnSubs) {
                    ui.post(() -> { if (btnSubs != null) btnSubs.requestFocus(); });
                } else if (btnSubs == null || btnSubs.getVisibility() != View.VISIBLE) {
                    android.widget.Toast.makeText(this,
                            subsBuscados ? "Esta película no tiene subtítulos disponibles"
                                         : "Buscando subtítulos en línea…",
                            android.widget.Toast.LENGTH_SHORT).show();
                }
                return true;
            }
            // ←/→ saltar 10 s y mostrar los controles
            if (kc == android.view.KeyEvent.KEYCODE_DPAD_LEFT) {
                // Clamped at 0. For example, at 4 s a left press goes to 0.
                player.seekTo(Math.max(0, player.getCurrentPosition() - 10_000));
                playerView.showController();
                return true;
            }
            if (kc == android.view.KeyEvent.KEYCODE_DPAD_RIGHT) {
                long dur = player.getDuration();
                long objetivo = player.getCurrentPosition() + 10_000;
                // Clamped only when the duration is known. An unknown duration is not positive and
                // is left unclamped.
                if (dur > 0) objetivo = Math.min(objetivo, dur);
                player.seekTo(objetivo);
                playerView.showController();
                return true;
            }
        }
        if (kc == android.view.KeyEvent.KEYCODE_DPAD_CENTER || kc == android.view.KeyEvent.KEYCODE_ENTER
                || kc == android.view.KeyEvent.KEYCODE_NUMPAD_ENTER) {
            if (esVod) { alternarPausa(); playerView.showController(); } // película/serie: pausa/play
            else { playerView.showController(); abrirPanel(); }           // canal: controles + panel lateral
            return true;
        }
        return super.dispatchKeyEvent(e);
    }

    private void alternarPausa() {
        if (player == null) return;
        if (player.isPlaying()) player.pause(); else player.play();
    }

    // ────────── Signo de reproducción / pausa ──────────

    // En pausa: signo de pausa fijo.
    private void mostrarSignoPausa() {
        if (signoCentro == null) return;
        ui.removeCallbacks(ocultarSigno);
        signoEnPausa = true;
        signoPausa.setVisibility(View.VISIBLE);
        signoPlay.setVisibility(View.GONE);
        signoCentro.setVisibility(View.VISIBLE);
    }

    // Al reanudar: signo ▶ durante 650 ms.
    private void flashSignoPlay() {
        if (signoCentro == null) return;
        signoEnPausa = false;
        signoPausa.setVisibility(View.GONE);
        signoPlay.setVisibility(View.VISIBLE);
        signoCentro.setVisibility(View.VISIBLE);
        ui.removeCallbacks(ocultarSigno);
        ui.postDelayed(ocultarSigno, 650);
    }

    // Ocultar de inmediato (error o final).
    private void ocultarSignoYa() {
        signoEnPausa = false;
        ui.removeCallbacks(ocultarSigno);
        if (signoCentro != null) signoCentro.setVisibility(View.GONE);
    }

    // ────────── Barra de información (sobre los controles) ──────────

    private void mostrarBarraInfo(boolean autoOcultar) {
        // The bar shows only together with the controls. The hide callback is cleared so the bar
        // disappears with them, not on its own timer.
        if (barraInfo == null || indice < 0 || indice >= nombres.size()) return;
        // La barra solo se muestra con los controles en pantalla.
        if (playerView != null && controlesEnPantalla) {
            rellenarBarraInfo();              // refresca título/hora/EPG al estar visible
            ajustarMargenBarra();                 // pegada justo sobre la fila de botones
            barraInfo.setVisibility(View.VISIBLE);
            ui.removeCallbacks(ocultarBarra);    // se oculta junto a los controles, no sola
        } else {
            barraInfo.setVisibility(View.GONE);
        }
    }

    // Pinta logo, título, hora y programa+progreso (sin tocar visibilidad de la barra).
    private void rellenarBarraInfo() {
        if (barraInfo == null || indice < 0 || indice >= nombres.size()) return;
        String nom = nombres.get(indice);
        // En directo anteponer el número de canal; la película/serie va solo con el título.
        infoTitulo.setText(esVod ? nom : (indice + 1) + " · " + nom);

        // Carátula si la hay, si no el logo del canal.
        if (colaCanales != null && indice < colaCanales.size()) {
            final int idx = indice;
            pintarCaratula(colaCanales.get(indice), infoLogo, () -> indice == idx);
        } else {
            Logos.cargar(indice < logos.size() ? logos.get(indice) : "", infoLogo);
        }

        long ahora = System.currentTimeMillis();
        infoHora.setText(new java.text.SimpleDateFormat("HH:mm", java.util.Locale.getDefault()).format(new java.util.Date(ahora)));
        infoFecha.setText(new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.getDefault()).format(new java.util.Date(ahora)));

        // EPG Ahora/Después (solo en directo).
        Epg.Programa[] pn = (!esVod && indice < tvgIds.size()) ? Epg.ahoraSiguiente(tvgIds.get(indice)) : null;
        if (pn != null && pn[0] != null) {
            infoAhora.setText("Ahora: " + pn[0].titulo);
            infoAhora.setVisibility(View.VISIBLE);
            long dur = pn[0].fin - pn[0].inicio;
            if (dur > 0) {
                // Progreso del programa en escala 0–1000.
                int prog = (int) Math.max(0, Math.min(1000, ((ahora - pn[0].inicio) * 1000L) / dur));
                infoProgreso.setProgress(prog);
                infoProgreso.setVisibility(View.VISIBLE);
            } else {
                infoProgreso.setVisibility(View.GONE);
            }
            if (pn[1] != null) {
                infoDespues.setText("Después: " + pn[1].titulo + " · " + formatoHora(pn[1].inicio) + "–" + formatoHora(pn[1].fin));
                infoDespues.setVisibility(View.VISIBLE);
            } else {
                infoDespues.setVisibility(View.GONE);
            }
        } else {
            infoAhora.setVisibility(View.GONE);
            infoProgreso.setVisibility(View.GONE);
            infoDespues.setVisibility(View.GONE);
        }
    }

    private String formatoHora(long ms) {
        return new java.text.SimpleDateFormat("HH:mm", java.util.Locale.getDefault()).format(new java.util.Date(ms));
    }

    // Pega la barra justo encima de la fila de botones real del controlador.
    private void ajustarMargenBarra() {
        if (barraInfo == null || playerView == null) return;
        android.widget.FrameLayout.LayoutParams lp = (android.widget.FrameLayout.LayoutParams) barraInfo.getLayoutParams();
        int dp = 0;
        if (controlesEnPantalla) {
            // El contenedor de la fila de botones es el padre de exo_play; si no, 64 dp.
            View exoPlay = playerView.findViewById(androidx.media3.ui.R.id.exo_play);
            View fila = (exoPlay != null && exoPlay.getParent() instanceof View) ? (View) exoPlay.getParent() : null;
            dp = (fila != null && fila.getHeight() > 0)
                    ? fila.getHeight()
                    : Math.round(64 * getResources().getDisplayMetrics().density);
        }
        if (lp.bottomMargin != dp) {
            lp.bottomMargin = dp;
            barraInfo.setLayoutParams(lp);
        }
    }

    // Logo del canal o, en VOD (tipo 1 o 2) sin logo, póster buscado con Descripciones
    // y guardado en caché por nombre. `activo` evita pintar un póster tardío en otra fila.
    private void pintarCaratula(Canal canal, ImageView vista, java.util.function.BooleanSupplier activo) {
        // A channel logo always wins. Loading "" clears the previous image on a recycled row
        // before any async poster arrives.
        if (canal.logo != null && !canal.logo.isEmpty()) { Logos.cargar(canal.logo, vista); return; }
        Logos.cargar("", vista);
        if (!esVod) return;
        int tipo = Datos.tipoDe(canal);
        if (tipo != Datos.SERIES && tipo != Datos.PELICULAS) return;
        String cache = caratulasTmdb.get(canal.nombre);
        // A cached "" means the lookup already ran and found no poster, so it is not repeated.
        if (cache != null) { if (!cache.isEmpty()) Logos.cargar(cache, vista); return; }
        // add returns false while a lookup for the same name is in flight, which prevents
        // duplicate requests. Results are keyed by name, so equal names share one poster.
        if (!buscandoCaratula.add(canal.nombre)) return;
        Descripciones.buscar(canal, tipo == Datos.SERIES, info -> {
            buscandoCaratula.remove(canal.nombre);
            String poster = info != null && !info.poster.isEmpty() ? info.poster : "";
            caratulasTmdb.put(canal.nombre, poster);
            // The poster is drawn only if activo still holds, meaning the row or the bar has not
            // moved on to another item.
            if (!poster.isEmpty() && activo.getAsBoolean()) Logos.cargar(poster, vista);
        });
    }

    // ────────── Retomar donde se quedó ──────────

    // Clave de progreso: MD5 de la URL en hexadecimal (hashCode si falla).
    static String claveProgreso(String url) {
        try {
            // The 16-byte MD5 digest becomes 32 lowercase hex characters. The same URL always maps
            // to the same pos_, dur_ and sub_ keys.
            byte[] hash = MessageDigest.getInstance("MD5").digest(url.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : hash) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            return String.valueOf(url.hashCode());
        }
    }

    // Posición guardada si pasa de 20 s y no llega al 95 % de la duración; si no, -1.
    private long leerProgreso(String url) {
        SharedPreferences sp = getSharedPreferences("dratetor_progreso", MODE_PRIVATE);
        long pos = sp.getLong("pos_" + claveProgreso(url), -1);
        long dur = sp.getLong("dur_" + claveProgreso(url), -1);
        // A resume point needs at least 20 s watched and no more than 95% of the duration. For
        // example, with dur 6,000,000 ms, pos 5,800,000 is past 5,700,000 and returns -1.
        // guardarProgreso stores from 5 s, so positions between 5 s and 20 s are kept but never
        // offered.
        if (pos >= 20_000 && dur > 0 && !(pos > dur * 0.95)) return pos;
        return -1;
    }

    // Solo VOD de más de un minuto: guarda entre 5 s y el 95 %, fuera de ese rango lo borra.
    private void guardarProgreso() {
        // While the resume question is open the player is held at the start: nothing is saved over
        // the position it offers.
        if (!esVod || player == null || urlActual.isEmpty() || dialogoRetomar != null) return;
        long pos = player.getCurrentPosition();
        long dur = player.getDuration();
        // Clips of 60 s or less are skipped, and so is an unknown duration, which is not positive.
        if (dur <= 60_000) return;
        SharedPreferences sp = getSharedPreferences("dratetor_progreso", MODE_PRIVATE);
        String clave = claveProgreso(urlActual);
        // The 95% bound is inclusive. Positions outside the range delete both keys, so a finished
        // title is not offered again.
        if (!(pos > dur * 0.95) && pos >= 5000) {
            sp.edit().putLong("pos_" + clave, pos).putLong("dur_" + clave, dur).apply();
        } else {
            sp.edit().remove("pos_" + clave).remove("dur_" + clave).apply();
        }
        // Title-based progress in Historial is updated even when the per-URL keys were just
        // removed.
        if (indice >= 0 && indice < Datos.cola.size())
            Historial.guardarProgresoTitulo(this, Datos.cola.get(indice), pos, dur);
    }

    private void borrarProgreso() {
        if (urlActual.isEmpty()) return;
        String clave = claveProgreso(urlActual);
        getSharedPreferences("dratetor_progreso", MODE_PRIVATE).edit()
                .remove("pos_" + clave).remove("dur_" + clave).apply();
        if (indice >= 0 && indice < Datos.cola.size())
            Historial.borrarProgresoTitulo(this, Datos.cola.get(indice));
    }

    // Subtítulo elegido para esta URL ("off" o idioma).
    private void guardarEleccionSub(String eleccion) {
        if (urlActual == null || urlActual.isEmpty()) return;
        getSharedPreferences("dratetor_progreso", MODE_PRIVATE).edit()
                .putString("sub_" + claveProgreso(urlActual), eleccion).apply();
    }

    private String eleccionSubGuardada() {
        if (urlActual == null || urlActual.isEmpty()) return null;
        return getSharedPreferences("dratetor_progreso", MODE_PRIVATE).getString("sub_" + claveProgreso(urlActual), null);
    }

    private String mensajeRetomar() {
        // Whole minutes by integer division. For example, 754,000 ms shows as 12.
        return Idioma.t("retomar_msg_a") + retomarEn / 60_000 + Idioma.t("retomar_msg_de")
                + nombres.get(indice) + Idioma.t("retomar_msg_b") + segundosRetomar + " s…";
    }

    private void cancelarCuentaRetomar() {
        ui.removeCallbacks(cuentaRetomar);
        if (dialogoRetomar != null) {
            // The field is cleared before dismiss, so a tick already queued finds no dialog and
            // stops. dismiss does not fire the cancel listener.
            AlertDialog d = dialogoRetomar;
            dialogoRetomar = null;
            if (d.isShowing()) d.dismiss();
        }
    }

    // Diálogo "¿continuar?" con cuenta atrás de 10 s (al acabar continúa).
    private void quizaPreguntarRetomar() {
        // STATE_READY fires again after every rebuffer or seek. Setting retomarPreguntado here
        // keeps the dialog from reopening on those repeats. cargarCanal resets the flag for the
        // next title.
        if (!esVod || retomarPreguntado || retomarEn <= 0 || player == null) return;
        retomarPreguntado = true;
        segundosRetomar = 10;
        dialogoRetomar = new AlertDialog.Builder(this)
                .setTitle(Idioma.t("continuar_pregunta"))
                .setMessage(mensajeRetomar())
                .setPositiveButton(Idioma.t("continuar"), (d, w) -> {
                    cancelarCuentaRetomar();
                    player.seekTo(retomarEn);
                    player.play();
                })
                .setNegativeButton(Idioma.t("desde_principio"), (d, w) -> {
                    cancelarCuentaRetomar();
                    player.play();
                })
                .setOnCancelListener(d -> {
                    cancelarCuentaRetomar();
                    player.play();
                })
                .create();
        dialogoRetomar.show();
        ui.postDelayed(cuentaRetomar, 1000);
    }

    // ────────── Cierre ──────────

    @Override
    protected void onPause() {
        // Pending countdowns are cancelled so neither advances nor seeks while the Activity is in
        // the background. An open resume question only stops its count (onResume restarts it) and
        // stays for the return.
        cancelarCuenta(); // no dejar una cuenta colgada con el reproductor en segundo plano
        if (dialogoRetomar != null && !isFinishing()) ui.removeCallbacks(cuentaRetomar);
        else cancelarCuentaRetomar();
        guardarProgreso();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (dialogoRetomar != null) { ui.removeCallbacks(cuentaRetomar); ui.postDelayed(cuentaRetomar, 1000); }
    }

    @Override
    protected void onDestroy() {
        // onDestroy still saves progress after super, while player is still referenced. Every
        // repeating runnable is removed so none runs on a finished Activity.
        super.onDestroy();
        guardarProgreso();
        ui.removeCallbacks(ocultarBarra);
        ui.removeCallbacks(guardarBucle);
        ui.removeCallbacks(vigia);
        ui.removeCallbacks(vigiaSesion);
        if (oyenteEpg != null) Epg.quitarOyente(oyenteEpg);
        if (player != null) {
            // The listener must go, or the mini's player would keep calling into this destroyed
            // Activity.
            if (aMini) {
                // El player sigue en la mini: no liberarlo, solo quitarle el
                // listener y despegarlo de esta vista.
                if (oyentePlayer != null) player.removeListener(oyentePlayer);
                if (playerView != null) playerView.setPlayer(null);
            } else {
                player.release();
            }
            player = null;
        }
    }

    // El audio preferido se aplica una sola vez por título.
    private boolean audioPrefAplicada = false;

    // Subtítulos en línea encontrados (idioma → archivo).
    private final java.util.Map<String, java.io.File> subsEnLinea = new java.util.HashMap<>();
    private boolean subsBuscados = false;        // la búsqueda terminó (con o sin resultados)
    // Idioma de la pista EXTERNA activa, o null si no hay ninguna.
    private String subExternoLang = null;
    private boolean defectoAplicado = false;

    // ────────── Resolución y pistas ──────────

    private void actualizarResolucion() {
        if (infoRes == null) return;
        VideoSize vs = (player != null) ? player.getVideoSize() : null;
        int w = vs != null ? vs.width : 0, h = vs != null ? vs.height : 0;
        if (w > 0 && h > 0) {
            // Either dimension is enough for a label. For example, 1920×800 is "Full HD" because w
            // ≥ 1900, and 1280×720 is "HD".
            String etq = h >= 2000 || w >= 3800 ? "4K" : h >= 1400 || w >= 2500 ? "2K"
                    : h >= 1000 || w >= 1900 ? "Full HD" : h >= 700 || w >= 1280 ? "HD" : "SD";
            infoRes.setText(Idioma.t("resolucion") + ": " + w + "×" + h + " · " + etq);
            infoRes.setVisibility(View.VISIBLE);
        } else {
            infoRes.setText("");
            infoRes.setVisibility(View.GONE);
        }
    }

    private void actualizarPistas() {
        if (player == null) return;
        // Audio: una opción por idioma (se conserva la primera pista de cada uno;
        // las pistas sin idioma van cada una por separado). Texto: lista de idiomas.
        opcionesAudio.clear();
        idiomasTexto.clear();
        for (Tracks.Group grupo : player.getCurrentTracks().getGroups()) {
            int tipo = grupo.getType();
            if (tipo == C.TRACK_TYPE_AUDIO) {
                // One option per language, keeping the first track found. Tracks without a
                // language each get their own option. For example, languages es, es, en, null give
                // "Español", "Inglés" and "Audio 3".
                for (int p = 0; p < grupo.length; p++) {
                    String idioma = grupo.getTrackFormat(p).language;
                    boolean repetida = false;
                    for (OpcionAudio o : opcionesAudio)
                        if (idioma != null && idioma.equals(o.idioma)) { repetida = true; break; }
                    if (repetida) continue;
                    OpcionAudio op = new OpcionAudio();
                    op.idioma = idioma;
                    op.grupo = grupo;
                    op.pista = p;
                    op.etiqueta = nombreIdioma(idioma, opcionesAudio.size());
                    opcionesAudio.add(op);
                }
            } else if (tipo == C.TRACK_TYPE_TEXT) {
                for (int t = 0; t < grupo.length; t++) {
                    String ci = grupo.getTrackFormat(t).language;
                    if (ci != null && !idiomasTexto.contains(ci)) idiomasTexto.add(ci);
                }
            }
        }
        actualizarBotones();
        aplicarDefectoSiToca();
        aplicarAudioPreferidoSiToca();
        actualizarResolucion();
    }

    private void actualizarBotones() {
        // Audio: visible con 2 o más opciones.
        if (btnAudio != null)
            btnAudio.setVisibility(opcionesAudio.size() >= 2 ? View.VISIBLE : View.GONE);
        // Subtítulos: visibles si hay incrustados O en línea.
        if (btnSubs != null) {
            // The button shows when any embedded or online subtitle exists.
            boolean hay = !idiomasTexto.isEmpty() || !subsEnLinea.isEmpty();
            btnSubs.setVisibility(hay ? View.VISIBLE : View.GONE);
            pintarBtnSubs();
        }
    }

    // Texto del botón de subtítulos según el estado seleccionado.
    private void pintarBtnSubs() {
        if (btnSubs == null) return;
        String txt;
        // Any state starting with "es" or "en" shows a short tag. Other codes are shown uppercased
        // in full.
        if (subEstado == null || "off".equals(subEstado)) txt = "Sub: No";
        else if (subEstado.startsWith("es")) txt = "Sub: ES";
        else if (subEstado.startsWith("en")) txt = "Sub: EN";
        else txt = "Sub: " + subEstado.toUpperCase();
        btnSubs.setText(txt);
    }

    /**
     * posicion only numbers unnamed tracks. Codes starting with "es" or "en" get translated labels,
     * and any other code is shown as is.
     */
    private String nombreIdioma(String codigo, int posicion) {
        if (codigo == null || codigo.isEmpty()) return "Audio " + (posicion + 1);
        String l = codigo.toLowerCase();
        if (l.startsWith("es")) return Idioma.t("espanol_lbl");
        if (l.startsWith("en")) return Idioma.t("ingles_lbl");
        return codigo;
    }

    // Índice de la opción de audio activa (grupo+pista seleccionada en ExoPlayer).
    private int indiceAudioActual() {
        if (player == null) return 0;
        for (Tracks.Group grupo : player.getCurrentTracks().getGroups()) {
            if (grupo.getType() != C.TRACK_TYPE_AUDIO) continue;
            for (int p = 0; p < grupo.length; p++) {
                if (grupo.isTrackSelected(p)) {
                    String idioma = grupo.getTrackFormat(p).language;
                    // Coincidencia exacta grupo+pista, o por idioma.
                    for (int i = 0; i < opcionesAudio.size(); i++) {
                        OpcionAudio o = opcionesAudio.get(i);
                        // Returns the first option that matches either the exact group and track
                        // or the selected track's language. With no match, or nothing selected,
                        // the answer is 0.
                        if (o.grupo == grupo && o.pista == p) return i;
                        if (idioma != null && idioma.equals(o.idioma)) return i;
                    }
                }
            }
        }
        return 0;
    }

    private void dialogoAudio() {
        if (opcionesAudio.isEmpty()) return;
        String[] items = new String[opcionesAudio.size()];
        for (int i = 0; i < opcionesAudio.size(); i++) items[i] = opcionesAudio.get(i).etiqueta;
        new AlertDialog.Builder(this)
                .setTitle(Idioma.t("audio"))
                .setSingleChoiceItems(items, indiceAudioActual(), (dialog, which) -> {
                    // A manual choice blocks any later automatic preferred-language switch for
                    // this title.
                    audioPrefAplicada = true;   // elección manual: manda sobre el idioma preferido
                    aplicarAudio(opcionesAudio.get(which), true);
                    dialog.dismiss();
                })
                .show();
    }

    // Aplica una vez el audio preferido: el del título o, si no hay, el de ajustes ('es'/'en').
    private void aplicarAudioPreferidoSiToca() {
        // This needs at least two options. The flag is set before the search, so it runs once per
        // title even when no track matches. cargarCanal clears it.
        if (audioPrefAplicada || player == null || opcionesAudio.size() < 2) return;
        audioPrefAplicada = true;   // una sola vez, pase lo que pase
        String pref = !audioPrefTitulo.isEmpty() ? audioPrefTitulo
                : getSharedPreferences("dratetor_ui", MODE_PRIVATE).getString("audio_pref", "es");
        // Only "es" and "en" are acted on. Any other stored value leaves the default selection
        // alone.
        if (!"es".equals(pref) && !"en".equals(pref)) return;   // otro valor: no se cambia nada
        for (OpcionAudio o : opcionesAudio) {
            if (o.idioma == null) continue;
            String l = o.idioma.toLowerCase();
            // Matches both two-letter and three-letter codes, such as "es-419" or "spa".
            boolean esEs = l.startsWith("es") || l.startsWith("spa");
            boolean esEn = l.startsWith("en") || l.startsWith("eng");
            boolean match = "es".equals(pref) ? esEs : esEn;
            if (match) { aplicarAudio(o, false); return; }
        }
        // No hay pista en ese idioma: se queda la actual (sin avisar)
    }

    private void aplicarAudio(OpcionAudio op, boolean avisar) {
        if (player == null || op == null) return;
        // A known language sets a preference, so the selector may pick any track in that language.
        // Tracks without a language can only be chosen by a group and track override.
        if (op.idioma != null) {
            // Con idioma conocido se prefiere ese idioma y se quitan los overrides previos.
            player.setTrackSelectionParameters(player.getTrackSelectionParameters()
                    .buildUpon()
                    .clearOverridesOfType(C.TRACK_TYPE_AUDIO)
                    .setPreferredAudioLanguage(op.idioma)
                    .build());
        } else {
            // Sin idioma: se fuerza esa pista concreta (grupo+pista)
            player.setTrackSelectionParameters(player.getTrackSelectionParameters()
                    .buildUpon()
                    .setOverrideForType(new TrackSelectionOverride(op.grupo.getMediaTrackGroup(), op.pista))
                    .build());
        }
        if (avisar) android.widget.Toast.makeText(this, "Audio: " + op.etiqueta, android.widget.Toast.LENGTH_SHORT).show();
    }

    private void dialogoSubtitulos() {
        // Idiomas disponibles = los del vídeo (incrustados) MÁS los traídos EN LÍNEA.
        java.util.List<String> idiomas = new java.util.ArrayList<>();
        // Embedded languages come first, then online ones not already listed. "Disable" is always
        // the last item.
        for (String i : idiomasTexto) if (!idiomas.contains(i)) idiomas.add(i);
        for (String i : subsEnLinea.keySet()) if (!idiomas.contains(i)) idiomas.add(i);
        if (idiomas.isEmpty()) return;
        java.util.List<String> items = new java.util.ArrayList<>();
        for (String i : idiomas) items.add(nombreIdioma(i, 0));
        items.add(Idioma.t("desactivar"));
        // Índice activo según el estado seleccionado ("off" = última opción).
        int actual = idiomas.indexOf(subEstado);
        // "off" highlights the Disable item. An unknown state highlights the first language.
        if (actual < 0) actual = "off".equals(subEstado) ? idiomas.size() : 0;
        new AlertDialog.Builder(this)
                .setTitle(Idioma.t("subtitulos"))
                .setSingleChoiceItems(items.toArray(new String[0]), actual, (dialog, which) -> {
                    // Any position at or past the language count is the Disable item.
                    if (which >= idiomas.size()) { desactivarSubtitulos(); guardarEleccionSub("off"); }
                    else {
                        String elegido = idiomas.get(which);
                        // When a language is both embedded and online, the online file is used.
                        if (subsEnLinea.containsKey(elegido)) aplicarSubExterno(elegido);
                        else aplicarSubIncrustado(elegido);
                        guardarEleccionSub(elegido);
                    }
                    dialog.dismiss();
                })
                .show();
    }

    // Quita la pista EXTERNA vigente (si la hay) y recarga el stream SIN ella.
    private void quitarSubExterno() {
        // The stream is rebuilt without the external track. Position and play state are restored,
        // since setMediaItem starts the item over.
        if (subExternoLang == null || player == null) return;
        long pos = player.getCurrentPosition();
        boolean play = player.getPlayWhenReady();
        subExternoLang = null;
        player.setMediaItem(itemActual());
        player.prepare();
        player.seekTo(pos);
        player.setPlayWhenReady(play);
    }

    // Subtítulo INCRUSTADO del vídeo: activa el idioma y quita cualquier externa.
    private void aplicarSubIncrustado(String lang) {
        if (player == null) return;
        quitarSubExterno();
        player.setTrackSelectionParameters(player.getTrackSelectionParameters()
                .buildUpon()
                .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                .clearOverridesOfType(C.TRACK_TYPE_TEXT)
                .setPreferredTextLanguage(lang)
                .build());
        subEstado = lang;
        pintarBtnSubs();
        android.widget.Toast.makeText(this, Idioma.t("subtitulos") + ": " + nombreIdioma(lang, 0), android.widget.Toast.LENGTH_SHORT).show();
    }

    // Subtítulo EN LÍNEA: recarga el stream con la pista externa y selecciona ese idioma.
    private void aplicarSubExterno(String lang) {
        java.io.File f = subsEnLinea.get(lang);
        if (f == null || player == null) return;
        long pos = player.getCurrentPosition();
        boolean play = player.getPlayWhenReady();
        MediaItem.SubtitleConfiguration sub = new MediaItem.SubtitleConfiguration.Builder(
                android.net.Uri.fromFile(f))
                .setMimeType(MimeTypes.APPLICATION_SUBRIP)
                .setLanguage(lang)
                .setSelectionFlags(C.SELECTION_FLAG_DEFAULT)
                .build();
        MediaItem item = new MediaItem.Builder()
                .setUri(urlActual)
                .setMimeType(esHls(urlActual) ? MimeTypes.APPLICATION_M3U8 : null)
                .setSubtitleConfigurations(com.google.common.collect.ImmutableList.of(sub))
                .build();
        // Set before the reload so a later embedded choice or disable knows it must reload without
        // the file.
        subExternoLang = lang;
        player.setMediaItem(item);
        player.prepare();
        player.seekTo(pos);
        player.setPlayWhenReady(play);
        // The text preference is applied after prepare so the new external track is picked. Text
        // is re-enabled in case it was disabled before.
        player.setTrackSelectionParameters(player.getTrackSelectionParameters()
                .buildUpon()
                .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                .clearOverridesOfType(C.TRACK_TYPE_TEXT)
                .setPreferredTextLanguage(lang)
                .build());
        subEstado = lang;
        pintarBtnSubs();
        android.widget.Toast.makeText(this, Idioma.t("subtitulos") + ": " + nombreIdioma(lang, 0), android.widget.Toast.LENGTH_SHORT).show();
    }

    private void desactivarSubtitulos() {
        if (player == null) return;
        quitarSubExterno();
        player.setTrackSelectionParameters(player.getTrackSelectionParameters()
                .buildUpon()
                .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
                .build());
        subEstado = "off";
        pintarBtnSubs();
    }

    // Aplica una vez (en VOD) el subtítulo guardado para la URL o, si no hay, el de ajustes.
    // Si el idioma aún no está incrustado, espera a que termine la búsqueda en línea.
    private void aplicarDefectoSiToca() {
        // This is called on READY, on every track change and when online results arrive. It sets
        // defectoAplicado only once a decision is possible. A saved per-URL choice takes
        // precedence over the global default.
        if (defectoAplicado || !esVod || player == null) return;
        String guardado = eleccionSubGuardada();
        if (guardado != null) {
            if ("off".equals(guardado)) {
                defectoAplicado = true;
            } else if (idiomasTexto.contains(guardado)) {
                aplicarSubIncrustado(guardado);
                defectoAplicado = true;
            } else if (subsBuscados) {
                if (subsEnLinea.containsKey(guardado)) aplicarSubExterno(guardado);
                defectoAplicado = true;
            }
            return;
        }
        String defecto = getSharedPreferences("dratetor_ui", MODE_PRIVATE).getString("sub_defecto", "off");
        if (defecto != null && !"off".equals(defecto)) {
            if (idiomasTexto.contains(defecto)) {
                aplicarSubIncrustado(defecto);
                defectoAplicado = true;
            } else if (subsBuscados) {
                if (subsEnLinea.containsKey(defecto)) aplicarSubExterno(defecto);
                defectoAplicado = true;
            }
            return;
        }
        // With the default "off", nothing is enabled and the title is settled at once.
        defectoAplicado = true;
    }
}
