package com.dratetor.app;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.FocusFinder;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Pantalla principal / catálogo. Muestra Canales en vivo, Películas o Series
 * (según la sección) y trae opciones de reproducción y favoritos.
 *
 * FILTRO DE BÚSQUEDA (alto consumo): se hace en memoria (no toca la BD). El tecleo no
 * filtra en cada tecla (se *acumula*): se vuelve a filtrar un instante después de la
 * última tecla (debounce), y el filtrado corre en un hilo de fondo, comparando contra una
 * versión YA normalizada de cada título. Así escribir con varias listas cargadas no traba.
 */

public class CatalogoActivity extends ActividadBase {

    private static final int COLUMNAS = 6;

    private int seccion = 0;
    private boolean modoPortada = false;

    private RecyclerView recycler;
    private EditText buscar;
    private TextView estado;
    private LinearLayout chipsFuentes;
    private View scrollFuentes;

    private CanalAdapter adapter;
    private PortadaAdapter portadaAdapter;
    private ImageView portadaGrande;
    private TextView tituloGrande;
    private TextView detalleTxt;
    private TextView descripcionTxt;
    private Canal enfocado;

    private final List<Canal> todos = new ArrayList<>();
    private List<Canal> visibles = new ArrayList<>();

    private String fuenteActiva = "Todas";
    private String grupoActivo = ""; // grupo temático activo en TV ("" = sin filtro de grupo)
    private String nombreTodas = "Todas";
    private String nombreFavoritos = "Favoritos";
    private String busqueda = "";

    // Modo TV: riel de Fuentes, oculto hasta que el usuario lo pida con la flecha
    // izquierda (o Atrás). Los favoritos son una opción APARTE (como "Todas").
    private boolean modoTv = false;
    private RecyclerView listaFuentes, listaFijas;
    private FuenteAdapter fuenteAdapter, fijasAdapter;
    private FuenteAdapter.Fuente fuenteBuscar; // opción que lleva al buscador
    private View rielFuentes;

    // Listas en paralelo a las filas del riel, para marcar en vivo la fuente o grupo activo.
    private final List<String> nombresFijas = new ArrayList<>();
    private final List<String> nombresFuentes = new ArrayList<>();

    // Panel de vista previa estilo Smart TV (solo en TV).
    private PlayerView vistaPrevia;
    private View marcoPrevio;  // el cuadro de la miniatura — es enfocable (navegable con el control)
    private TextView ayudaPrevio; // pista que aparece al enfocar el cuadro
    private boolean enMiniatura = false;
    private TextView nombrePrevio;
    private TextView epgPrevio;      // "Ahora: título"
    private TextView parrillaPrevio; // programación de las próximas horas
    private ExoPlayer previoPlayer;
    private Canal previoCanal;
    private final Handler previoHandler = new Handler(Looper.getMainLooper());
    private Runnable previoPendiente;

    // Teclado de búsqueda en pantalla. El foco entra aquí directo al tocar el buscador.
    private FrameLayout panelTeclado;
    private Epg.AlListo epgOyente;
    private View primeraTecla;
    private boolean tvPrimeraVez = true;

    // Debounce de búsqueda (evita refiltrar a CADA letra). Ver aplicarFiltro().
    private final Handler filtroHandler = new Handler();
    private final Runnable filtroPendiente = this::aplicarFiltro;
    private int filtroGen = 0;
    // Entrar desde el riel: al aparecer la lista filtrada, mandar el foco al primer canal.
    private boolean focoPrimeroAlEntrar = false;
    private int ultimaGenCompletada = 0;

    @Override
    protected void onCreate(Bundle guardado) {
        super.onCreate(guardado);
        // Cargar el idioma cuanto antes.
        Idioma.cargar(this);
        // Idioma.cargar must run first. These display names are also the filter keys compared
        // against fuenteActiva throughout the class.
        nombreTodas = Idioma.t("todas");
        nombreFavoritos = Idioma.t("favoritos");
        fuenteActiva = nombreTodas;
        seccion = getIntent().getIntExtra("seccion", Datos.TV);
        todos.addAll(Datos.de(seccion));
        if (Datos.todos.isEmpty()) {
            // Sin datos cargados todavía: no hay nada que mostrar.
            finish();
            return;
        }
        modoTv = (seccion == Datos.TV);
        if (modoTv) {
            // TV uses a different label for the all-channels option, so fuenteActiva is reset to
            // match it.
            nombreTodas = Idioma.t("todos");
            fuenteActiva = nombreTodas;
        }
        modoPortada = seccion != Datos.TV;
        // TV usa su propio layout; Películas/Series usan el layout de portadas.
        int layout = modoTv ? R.layout.activity_tv
                : modoPortada ? R.layout.activity_portadas : R.layout.activity_catalogo;
        setContentView(layout);
        ((TextView) findViewById(R.id.tituloSeccion)).setText(Datos.titulo(seccion));

        recycler = findViewById(R.id.recycler);
        estado = findViewById(R.id.estado);
        chipsFuentes = findViewById(R.id.chipsFuentes);
        scrollFuentes = findViewById(R.id.scrollFuentes);

        // Layout y adaptador según la forma de la sección:
        // - Películas/Series: rejilla de portadas con panel superior.
        // - Canales en vivo (modo TV): UNA COLUMNA (lista vertical, como una tele de cable)
        //   con panel de previsualización en vivo a la derecha.
        if (modoPortada) {
            portadaGrande = findViewById(R.id.portadaGrande);
            tituloGrande = findViewById(R.id.tituloGrande);
            detalleTxt = findViewById(R.id.detalleTxt);
            descripcionTxt = findViewById(R.id.descripcionTxt);
            recycler.setLayoutManager(new GridLayoutManager(this, COLUMNAS));
            portadaAdapter = new PortadaAdapter(this::abrirReproductor, this::actualizarHero,
                    seccion == Datos.SERIES);
            recycler.setAdapter(portadaAdapter);
        } else if (modoTv) {
            // Televisión TV: lista de canales a la izquierda y el panel de vista previa a la derecha.
            recycler.setLayoutManager(new LinearLayoutManager(this));
            adapter = new CanalAdapter(this::abrirReproductor);
            // Aviso al enfocar una fila en el recycler.
            adapter.setAlEnfocar(this::alEnfocarCanalTv);
            // Mantener OK sobre un canal lo agrega/quita de Favoritos (TV tiene su lista propia).
            adapter.setAlMantener(this::alternarFavoritoTv);
            recycler.setAdapter(adapter);
            // Restaurar la última fuente que se estaba viendo en TV, si sigue existiendo.
            String recordada = getSharedPreferences("dratetor_ui", MODE_PRIVATE).getString("ultimo_fuente", "");
            // The saved source is used only if some channel still has it, so a removed list never
            // leaves the catalogue filtered down to nothing.
            for (Canal c : todos) {
                if (c.fuente.equals(recordada)) {
                    fuenteActiva = recordada;
                    break;
                }
            }
            // Riel de Fuentes (oculto hasta que el usuario lo abre con la flecha izquierda).
            rielFuentes = findViewById(R.id.rielFuentes);
            listaFuentes = findViewById(R.id.listaFuentes);
            listaFuentes.setLayoutManager(new LinearLayoutManager(this));
            fuenteAdapter = new FuenteAdapter(
                    f -> aplicarEleccionRiel(f), // aplica el filtro sin cerrar el riel
                    f -> entrarDesdeRiel(f));
            listaFuentes.setAdapter(fuenteAdapter);
            // Opciones que NO son fuentes: Buscar / Favoritos / Todas. Van en una barra aparte,
            // para que no se confundan con las listas de abajo.
            listaFijas = findViewById(R.id.listaFijas);
            listaFijas.setLayoutManager(new LinearLayoutManager(this));
            // Selecting Buscar leaves the filter alone, so "Buscar" never becomes fuenteActiva;
            // only OK on it acts, through entrarDesdeRiel.
            fijasAdapter = new FuenteAdapter(
                    f -> { if (f != fuenteBuscar) aplicarEleccionRiel(f); },
                    f -> entrarDesdeRiel(f));
            listaFijas.setAdapter(fijasAdapter);
            rielFuentes.setVisibility(View.GONE); // empieza oculto
            vistaPrevia = findViewById(R.id.vistaPrevia);
            marcoPrevio = findViewById(R.id.marcoPrevio);
            ayudaPrevio = findViewById(R.id.ayudaPrevio);
            marcoPrevio.setOnFocusChangeListener((v, hasFocus) -> {
                if (ayudaPrevio != null) ayudaPrevio.setVisibility(hasFocus ? View.VISIBLE : View.GONE);
            });
            nombrePrevio = findViewById(R.id.nombrePrevio);
            epgPrevio = findViewById(R.id.epgPrevio);
            parrillaPrevio = findViewById(R.id.parrillaPrevio);
            // DefaultLoadControl here keeps 30 to 60 s buffered, starts playing with 1 s buffered,
            // and resumes after a stall with 5 s.
            previoPlayer = new ExoPlayer.Builder(this)
                    .setLoadControl(new DefaultLoadControl.Builder()
                            .setBufferDurationsMs(30000, 60000, 1000, 5000).build())
                    .build();
            vistaPrevia.setPlayer(previoPlayer);
            previoPlayer.setPlayWhenReady(true);
            // Cuando llegue el EPG, refrescar el "ahora/siguiente" sin tocar el reproductor.
            epgOyente = () -> runOnUiThread(() -> {
                if (adapter != null) adapter.notifyDataSetChanged();
                if (previoCanal != null) pintarEpgPrevio(previoCanal);
            });
            // The listener hops to the main thread because it touches the adapter and text views,
            // whatever thread Epg calls it from. It is removed again in onDestroy.
            Epg.alEstarListo(epgOyente);
        } else {
            // Resto: lista simple de una columna.
            recycler.setLayoutManager(new LinearLayoutManager(this));
            adapter = new CanalAdapter(this::abrirReproductor);
            recycler.setAdapter(adapter);
        }

        buscar = findViewById(R.id.buscar);
        buscar.setHint(Idioma.t("buscar_hint"));
        buscar.setHint(Idioma.t("buscar"));
        // Con el TECLADO DEL SISTEMA oculto: se escribe con el teclado en pantalla que se abre
        // al entrar al campo.
        buscar.setShowSoftInputOnFocus(false);
        buscar.setOnClickListener(v -> abrirTeclado());
        // Búsqueda EN VIVO (sin tecla de buscar): reutiliza el temporizador anti-trabas.
        buscar.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) {
                // Trimmed before normalising, so leading or trailing spaces never change the
                // result, and a query of only spaces counts as empty.
                busqueda = Descripciones.claveBusqueda(s.toString().trim());
                // Recordar qué se estaba buscando.
                getSharedPreferences("dratetor_ui", MODE_PRIVATE).edit()
                        .putString("busqueda", s.toString()).apply();
                programarFiltro(); // el filtrado ocurre poco después de la última tecla
            }
            public void afterTextChanged(Editable s) {}
        });

        // Empezar con la búsqueda guardada en blanco.
        getSharedPreferences("dratetor_ui", MODE_PRIVATE).edit().remove("busqueda").apply();

        if (!modoTv) construirChipsFuentes();
        // En TV, el riel de fuentes sustituye a los chips.
        if (modoTv) construirFuentesTv();
        aplicarFiltro(); // pinta el catálogo de una vez
        if (modoTv) arrancarPrevioInicial(); // abre el panel con el último canal

        // Foco inicial: en canales en vivo nos paramos en el canal que se estaba viendo;
        // en el resto, empezamos en la primera portada.
        recycler.post(() -> {
            // Posted to wait for the first layout; focus is taken only if nothing has claimed it
            // yet.
            if (getCurrentFocus() == null) {
                if (modoTv && !visibles.isEmpty()) {
                    enfocarPosicion(indiceUltimoCanal());
                } else {
                    View primero = recycler.getChildAt(0);
                    if (primero != null) primero.requestFocus();
                }
            }
        });
    }

    /** Llena el riel de Fuentes en dos barras separadas.
     *  Barra FIJA: Buscar, Favoritos, Todas.
     *  Barra de CATÁLOGO: las fuentes (si hay más de una) y luego los grupos con al
     *  menos 3 canales. */
    private void construirFuentesTv() {
        List<FuenteAdapter.Fuente> catalogo = new ArrayList<>();
        List<FuenteAdapter.Fuente> fijas = new ArrayList<>();
        nombresFuentes.clear();
        nombresFijas.clear();
        int favoritos = 0;
        for (Canal c : todos) {
            if (Favoritos.esTv(this, c)) favoritos++;
        }
        // Rebuilt on every call. The identity checks against fuenteBuscar rely on the adapter
        // handing back the instance from the last mostrar.
        fuenteBuscar = new FuenteAdapter.Fuente("Buscar", -1);
        fijas.add(fuenteBuscar);
        // nombresFijas and nombresFuentes must stay in the same order as the rows given to the
        // adapters, because mostrarFuentes uses their indexes as row positions.
        nombresFijas.add(fuenteBuscar.nombre);
        fijas.add(new FuenteAdapter.Fuente(nombreFavoritos, favoritos));
        nombresFijas.add(nombreFavoritos);
        fijas.add(new FuenteAdapter.Fuente(nombreTodas, todos.size()));
        nombresFijas.add(nombreTodas);
        Set<String> fuentes = new LinkedHashSet<>();
        for (Canal c : todos) fuentes.add(c.fuente);
        // With one source there is no row for it. Switching to "Todas" shows the same channels and
        // lets mostrarFuentes find the active row.
        if (fuentes.size() > 1) {
            for (String f : fuentes) {
                int n = 0;
                for (Canal c : todos) {
                    if (c.fuente.equals(f)) n++;
                }
                nombresFuentes.add(f);
                catalogo.add(new FuenteAdapter.Fuente(f, n));
            }
        } else if (fuentes.size() == 1 && fuenteActiva.equals(fuentes.iterator().next())) {
            // Con una sola fuente no hay opción propia para ella: usar "Todas".
            fuenteActiva = nombreTodas;
        }
        // Contar canales por grupo (recortado); solo se muestran los grupos con 3 o más.
        Map<String, Integer> grupos = new HashMap<>();
        for (Canal c : todos) {
            // Groups are trimmed and blank ones dropped. The group filter trims c.grupo the same
            // way, so "Deportes " and "Deportes" count and filter as one group.
            String g = c.grupo == null ? "" : c.grupo.trim();
            if (!g.isEmpty()) grupos.merge(g, 1, Integer::sum);
        }
        for (String g : OrdenGrupos.ordenar(grupos.keySet())) {
            // Unboxed directly, so every name ordenar returns must be a key of grupos. Groups with
            // 1 or 2 channels get no row.
            int n = grupos.get(g);
            if (n < 3) continue;
            nombresFuentes.add(g);
            catalogo.add(new FuenteAdapter.Fuente(g, n, true));
        }
        fijasAdapter.mostrar(fijas);
        fuenteAdapter.mostrar(catalogo);
    }

    /** Agrega o quita el canal de Favoritos de Televisión (se persiste), avisa con un toast,
     *  refresca el riel y el indicador de la fila y vuelve a poner el foco en ese canal, así
     *  se pueden marcar varios seguidos. */
    private void alternarFavoritoTv(Canal c) {
        boolean ahora = Favoritos.alternarTv(this, c);
        Toast.makeText(this, Idioma.t(ahora ? "fav_agregado" : "fav_quitado"), Toast.LENGTH_SHORT).show();
        // Besides the count, this rebuild can reset fuenteActiva to "Todas" when there is a single
        // source.
        construirFuentesTv(); // actualiza el contador de "Favoritos" en el riel
        if (nombreFavoritos.equals(fuenteActiva)) {
            aplicarFiltro(); // si estás viendo Favoritos, la fila sale o entra de una vez
        } else if (adapter != null) {
            adapter.notifyDataSetChanged(); // refresca el indicador de esa fila en su sitio
        }
        // Quedarse posado en el mismo canal.
        int volver = visibles.indexOf(c);
        if (volver >= 0) enfocarPosicion(volver);
    }

    private void abrirTeclado() {
        // Built once on first use; after that it is only shown or hidden.
        if (panelTeclado == null) construirTeclado();
        panelTeclado.setVisibility(View.VISIBLE);
        // Posted so the focus request runs after the panel has become visible and been laid out.
        if (primeraTecla != null) primeraTecla.post(primeraTecla::requestFocus);
    }

    @Override
    protected void onActivityResult(int req, int res, android.content.Intent data) {
        super.onActivityResult(req, res, data);
        // Respuesta del dictado por voz del sistema: meter el texto en la búsqueda.
        if (req == Voz.CODIGO && res == RESULT_OK) {
            // Only a successful result with request code 771 is read as dictation, and a null text
            // leaves the search untouched. setText goes through the same TextWatcher and debounce
            // as typing.
            String dicho = Voz.textoDe(data);
            if (dicho != null) buscar.setText(dicho);
        }
    }

    private void cerrarTeclado() {
        if (panelTeclado != null) panelTeclado.setVisibility(View.GONE);
        // Volver a la lista con algo enfocado: primer canal, o el buscador si no hay resultados.
        if (!visibles.isEmpty()) enfocarPosicion(0);
        else buscar.requestFocus();
    }

    private boolean tecladoVisible() {
        return panelTeclado != null && panelTeclado.getVisibility() == View.VISIBLE;
    }

    private boolean esDelTeclado(View v) {
        // Walks up the parents until it reaches the panel or a parent that is not a View (the
        // window root).
        for (View c = v; c != null; c = c.getParent() instanceof View ? (View) c.getParent() : null)
            if (c == panelTeclado) return true;
        return false;
    }

    /** Crea el teclado de búsqueda en pantalla: letras con tildes y ñ, números y
     *  acciones, más dictado por voz. Sale abajo al centro sobre la lista. */
    private void construirTeclado() {
        float dp = getResources().getDisplayMetrics().density;
        // Layout distinto según la pantalla: en pantallas anchas (>= 560dp) las letras van en
        // 11 columnas; en las angostas, en 6 columnas con teclas algo mayores.
        int ancho = (int) (getResources().getDisplayMetrics().widthPixels / dp);
        // Width in dp is widthPixels / density. For example, 1920 px at density 2.0 is 960 dp
        // (wide, 11 columns), and 1080 px at 2.75 is about 392 dp (narrow, 6 columns).
        final boolean amplio = ancho >= 560;

        panelTeclado = new FrameLayout(this);
        panelTeclado.setBackgroundResource(R.drawable.fondo_tile);
        panelTeclado.setVisibility(View.GONE);
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        int relleno = (int) (10 * dp);
        col.setPadding(relleno, relleno, relleno, relleno);
        panelTeclado.addView(col, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        GridLayout grid = new GridLayout(this);
        // Pantalla angosta: 6 columnas. Pantalla ancha: 11 columnas.
        grid.setColumnCount(amplio ? 11 : 6);
        LinearLayout.LayoutParams gp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        gp.gravity = Gravity.CENTER_HORIZONTAL;
        grid.setLayoutParams(gp);
        // Letras del español + números (el buscador matchea sin acentos).
        final String[] teclas = {
                "A", "Á", "B", "C", "D", "E", "É", "F", "G", "H", "I", "Í", "J",
                "K", "L", "M", "N", "Ñ", "O", "Ó", "P", "Q", "R", "S", "T", "U", "Ú", "Ü",
                "V", "W", "X", "Y", "Z", "0", "1", "2", "3", "4", "5", "6", "7", "8", "9"};
        // There are 43 keys. Wide: 43 plus ⌫ makes 44, exactly 4 rows of 11. Narrow: 7 full rows
        // of 6 plus one key on an eighth row, with ⌫ moved to the action row.
        for (String t : teclas) {
            Button b = tecla(t, amplio);
            ponerParamsRejilla(b, amplio, dp);
            b.setOnClickListener(v -> escribir(t));
            // The first key created is where focus goes each time the keyboard opens, or when
            // focus must be pulled back into it.
            if (primeraTecla == null) primeraTecla = b;
            grid.addView(b);
        }
        // En pantalla ancha el ⌫ va como un botón más al final de las letras; si no, va aparte abajo.
        if (amplio) {
            Button b = tecla("\u232B", true); // ⌫
            ponerParamsRejilla(b, true, dp);
            b.setOnClickListener(v -> borrarLetra());
            grid.addView(b);
        }
        col.addView(grid);

        // Fila de acciones.
        LinearLayout acciones = new LinearLayout(this);
        acciones.setOrientation(LinearLayout.HORIZONTAL);
        acciones.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams ap = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ap.topMargin = (int) (6 * dp);
        acciones.setLayoutParams(ap);

        if (!amplio) {
            Button borrar = tecla("\u232B", false); // ⌫
            ponerParamsAccion(borrar, 68, dp);
            borrar.setOnClickListener(v -> borrarLetra());
            acciones.addView(borrar);
        }
        Button espacio = tecla(Idioma.t("espacio"), amplio);
        ponerParamsAccion(espacio, amplio ? 150 : 118, dp);
        espacio.setOnClickListener(v -> escribir(" "));
        acciones.addView(espacio);

        // Dictado por voz: al terminar, el texto dicho entra a la búsqueda (onActivityResult).
        Button voz = tecla("\uD83C\uDFA4 " + Idioma.t("voz"), amplio);
        ponerParamsAccion(voz, amplio ? 130 : 118, dp);
        voz.setOnClickListener(v -> Voz.dictar(this));
        acciones.addView(voz);

        Button limpiar = tecla(Idioma.t("limpiar"), amplio);
        ponerParamsAccion(limpiar, 88, dp);
        limpiar.setOnClickListener(v -> buscar.setText(""));
        acciones.addView(limpiar);

        Button listo = tecla(Idioma.t("listo"), amplio);
        ponerParamsAccion(listo, 88, dp);
        listo.setOnClickListener(v -> cerrarTeclado());
        acciones.addView(listo);

        col.addView(acciones);

        // Flota sobre la lista, abajo al centro.
        ViewGroup raiz = findViewById(android.R.id.content);
        // android.R.id.content is a FrameLayout, so this gravity places the panel at the bottom
        // centre. Being added last, it draws over the existing layout.
        FrameLayout.LayoutParams pp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        pp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        int m = (int) (12 * dp);
        pp.setMargins(m, 0, m, m);
        raiz.addView(panelTeclado, pp);
    }

    private Button tecla(String texto, boolean amplio) {
        Button b = new Button(this);
        b.setText(texto);
        b.setAllCaps(false);
        b.setTextColor(getColor(R.color.texto));
        b.setTextSize(amplio ? 15 : 16);
        b.setBackgroundResource(R.drawable.fondo_boton);
        return b;
    }

    private void ponerParamsRejilla(Button b, boolean amplio, float dp) {
        // En pantalla angosta las teclas son algo mayores para que se lean y se toquen cómodo.
        GridLayout.LayoutParams gp = new GridLayout.LayoutParams();
        gp.width = (int) ((amplio ? 44 : 46) * dp);
        gp.height = (int) ((amplio ? 38 : 40) * dp);
        int m = (int) (2 * dp);
        gp.setMargins(m, m, m, m);
        b.setLayoutParams(gp);
    }

    private void ponerParamsAccion(Button b, int anchoDp, float dp) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams((int) (anchoDp * dp), (int) (38 * dp));
        int m = (int) (2 * dp);
        lp.setMargins(m, 0, m, 0);
        b.setLayoutParams(lp);
    }

    private void escribir(String s) {
        // Always appends at the end, whatever the cursor position. setText fires the TextWatcher,
        // so every key press restarts the debounce.
        String t = buscar.getText().toString() + s;
        buscar.setText(t);
        buscar.setSelection(t.length());
    }

    private void borrarLetra() {
        String t = buscar.getText().toString();
        if (t.isEmpty()) return;
        // Drops one char from the end. Every key here types a single char, so one press undoes one
        // key.
        t = t.substring(0, t.length() - 1);
        buscar.setText(t);
        buscar.setSelection(t.length());
    }

    /** Elegir una opción del riel aplica esa fuente o grupo como filtro, sin cerrar el riel. */
    private void aplicarEleccionRiel(FuenteAdapter.Fuente f) {
        if (f.esGrupo) {
            grupoActivo = f.nombre;
        } else {
            grupoActivo = "";
            fuenteActiva = f.nombre;
        }
        aplicarFiltro();
    }

    /** OK en el riel: filtrar, cerrar el riel y pasar el foco al primer canal. La opción
     *  Buscar cierra el riel y lleva el foco al buscador. */
    private void entrarDesdeRiel(FuenteAdapter.Fuente f) {
        if (f == fuenteBuscar) {
            ocultarFuentes();
            buscar.requestFocus();
            return;
        }
        aplicarEleccionRiel(f);
        ocultarFuentes();
        pedirFocoPrimerCanal();
    }

    /** Pide el foco en el primer canal tras cerrar el riel. Si el filtro pedido aún no
     *  terminó, lo hace aplicarFiltro() al llegar la lista nueva. */
    private void pedirFocoPrimerCanal() {
        focoPrimeroAlEntrar = true;
        int generacion = filtroGen;
        recycler.post(() -> {
            // generacion is read after aplicarEleccionRiel has already raised filtroGen, so it
            // names the filter this move waits for. If that result has not landed yet, this
            // returns and the aplicarFiltro callback takes the focus instead. Whichever runs first
            // clears focoPrimeroAlEntrar, so the focus moves only once.
            if (!focoPrimeroAlEntrar || ultimaGenCompletada < generacion) return;
            focoPrimeroAlEntrar = false;
            if (!visibles.isEmpty() && !tecladoVisible()) enfocarPosicion(0);
        });
    }

    private void mostrarFuentes() {
        if (rielFuentes == null) return;
        enMiniatura = false; // al abrir el riel se sale del modo miniatura
        rielFuentes.setVisibility(View.VISIBLE);
        // Arrancar posado en el grupo activo; si no hay, en el grupo del canal que se está
        // previsualizando; y si no, en la fuente activa.
        String objetivo = "";
        // Names are compared trimmed. The fixed bar is searched first, so a catalogue row with the
        // same name as a fixed option is never chosen. With no match, focus lands on "Todas", or
        // on row 0.
        if (!grupoActivo.isEmpty()) objetivo = grupoActivo.trim();
        else if (previoCanal != null && previoCanal.grupo != null
                && !previoCanal.grupo.trim().isEmpty()) objetivo = previoCanal.grupo.trim();
        else if (!fuenteActiva.isEmpty()) objetivo = fuenteActiva.trim();
        int pos = -1;
        for (int i = 0; i < nombresFijas.size(); i++) {
            if (nombresFijas.get(i).trim().equals(objetivo)) {
                pos = i;
                break;
            }
        }
        if (pos >= 0) { enfocarEn(listaFijas, pos); return; }
        for (int i = 0; i < nombresFuentes.size(); i++) {
            if (nombresFuentes.get(i).trim().equals(objetivo)) {
                pos = i;
                break;
            }
        }
        if (pos >= 0) { enfocarEn(listaFuentes, pos); return; }
        // Sin match: cae sobre "Todas".
        int todas = nombresFijas.indexOf(nombreTodas);
        enfocarEn(listaFijas, todas >= 0 ? todas : 0);
    }

    /** Atrás en TV con el riel oculto: abrir el riel en vez de salir. */
    @Override
    public void onBackPressed() {
        // With the rail already visible, Back is not intercepted and the activity handles it as
        // usual.
        if (modoTv && rielFuentes != null && rielFuentes.getVisibility() != View.VISIBLE) {
            mostrarFuentes();
            return;
        }
        super.onBackPressed();
    }

    private void ocultarFuentes() {
        if (rielFuentes != null) rielFuentes.setVisibility(View.GONE);
    }

    /** Posición en el catálogo del canal que se está reproduciendo como vista previa. */
    private int posicionPrevioEnVisibles() {
        if (previoCanal != null) {
            // Falls back to 0 when the preview channel is not in the current filter.
            int p = visibles.indexOf(previoCanal);
            if (p >= 0) return p;
        }
        return 0;
    }

    /** Posición del último canal visto (por URL), para no empezar siempre desde el primero. */
    private int indiceUltimoCanal() {
        String url = getSharedPreferences("dratetor_ui", MODE_PRIVATE).getString("ultimo_url", "");
        // Matched by URL; with no match the first channel is used.
        for (int i = 0; i < visibles.size(); i++) if (visibles.get(i).url.equals(url)) return i;
        return 0;
    }

    /** Al abrir, precarga en el panel el ÚLTIMO canal que se vio. Si no se halla entre los
     *  visibles, arranca el primero. */
    private void arrancarPrevioInicial() {
        // Needs at least one visible channel and a player; otherwise the panel stays as it is.
        if (visibles.isEmpty() || previoPlayer == null) return;
        Canal c = visibles.get(indiceUltimoCanal());
        nombrePrevio.setText(c.nombre);
        pintarEpgPrevio(c);
        reproducirPrevio(c);
    }

    /** Al mover el foco por la lista no se cambia nada: la vista previa sigue con el canal
     *  activo hasta que se aprieta OK. */
    private void alEnfocarCanalTv(Canal c) {
    }

    /** Muestra el programa ACTUAL y los siguientes del canal en el panel de previsualización. */
    private void pintarEpgPrevio(Canal c) {
        // Up to 6 entries: the first fills epgPrevio, and the rest (up to 5) fill the grid, one
        // per line.
        List<Epg.Programa> seis = Epg.programacion(c.tvgId, 6);
        if (seis.isEmpty()) { epgPrevio.setText(""); if (parrillaPrevio != null) parrillaPrevio.setText(""); return; }
        // The first entry is labelled "now" only if it has already started; otherwise it is shown
        // with its start time.
        Epg.Programa ahora = seis.get(0);
        long ms = System.currentTimeMillis();
        // Debajo del nombre: el programa actual, o el próximo con su hora.
        epgPrevio.setText(ahora.inicio <= ms
                ? Idioma.t("ahora") + ": " + ahora.titulo
                : horaDe(ahora.inicio) + " · " + ahora.titulo);
        // Parrilla: los siguientes con su hora resaltada.
        SpannableStringBuilder parr = new SpannableStringBuilder();
        for (int i = 1; i < seis.size(); i++) {
            if (parr.length() > 0) parr.append("\n");
            String h = horaDe(seis.get(i).inicio) + " · ";
            int ini = parr.length();
            parr.append(h).append(seis.get(i).titulo);
            // The colour covers only the "h:mm a · " prefix, from ini to ini + h.length().
            parr.setSpan(new ForegroundColorSpan(0xFF1F5FA8), ini, ini + h.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if (parrillaPrevio != null) parrillaPrevio.setText(parr);
    }

    private static String horaDe(long ms) {
        // A new formatter per call, since SimpleDateFormat instances must not be shared between
        // threads. It uses a 12-hour clock: 21:05 formats as 9:05 PM in an English locale.
        return new SimpleDateFormat("h:mm a", Locale.getDefault()).format(new Date(ms));
    }

    private void reproducirPrevio(Canal c) {
        if (previoPlayer == null || c == null) return;
        // Same object and not idle: it keeps playing with no reload. An idle player with the same
        // channel is prepared again.
        if (c == previoCanal && previoPlayer.getPlaybackState() != Player.STATE_IDLE) return; // ya sonando
        previoCanal = c;
        previoPlayer.setMediaItem(MediaItem.fromUri(c.url));
        previoPlayer.prepare();
        previoPlayer.setPlayWhenReady(true);
        // Recordar cuál se está viendo, para restaurarlo al volver o al siguiente inicio.
        getSharedPreferences("dratetor_ui", MODE_PRIVATE).edit()
                .putString("ultimo_url", c.url).putString("ultimo_nombre", c.nombre)
                .putString("ultimo_fuente", c.fuente).apply();
    }

    /** Al regresar a esta pantalla: primero ADOPTAR el reproductor de la pantalla completa
     *  si sigue vivo (el canal siguió sonando). Si no lo hay, se crea uno nuevo. */
    @Override
    protected void onResume() {
        super.onResume();
        if (modoTv && previoPlayer == null && vistaPrevia != null) {
            if (Reproductor.player != null) {
                previoPlayer = Reproductor.player;
                Reproductor.player = null;
                vistaPrevia.setPlayer(previoPlayer);
                previoPlayer.setPlayWhenReady(true);
                if (Reproductor.canal != null) {
                    previoCanal = Reproductor.canal;
                    if (nombrePrevio != null) nombrePrevio.setText(previoCanal.nombre);
                    pintarEpgPrevio(previoCanal);
                }
            } else {
                previoPlayer = new ExoPlayer.Builder(this)
                        .setLoadControl(new DefaultLoadControl.Builder()
                                .setBufferDurationsMs(30000, 60000, 1000, 5000).build())
                        .build();
                vistaPrevia.setPlayer(previoPlayer);
                previoPlayer.setPlayWhenReady(true);
            }
        }
        if (previoPlayer != null && previoCanal != null) {
            // Si el último canal guardado no es el de la vista previa, pasar a ese.
            String ultimoUrl = getSharedPreferences("dratetor_ui", MODE_PRIVATE).getString("ultimo_url", "");
            Canal ultimo = null;
            if (!ultimoUrl.isEmpty() && !ultimoUrl.equals(previoCanal.url)) {
                for (Canal c : Datos.tv) if (c.url.equals(ultimoUrl)) { ultimo = c; break; }
            }
            if (ultimo != null) {
                nombrePrevio.setText(ultimo.nombre);
                pintarEpgPrevio(ultimo);
                reproducirPrevio(ultimo);
                // Mostrar la fuente de ese canal si la fuente activa no lo contiene.
                if (!nombreTodas.equals(fuenteActiva) && !ultimo.fuente.equals(fuenteActiva)) {
                    // Only runs when "Todas" is not active and the active source lacks the
                    // channel. Otherwise the list is left untouched and just the preview changes.
                    fuenteActiva = ultimo.fuente;
                    aplicarFiltro();
                }
            } else {
                // El canal sigue siendo el actual: reanudar la reproducción. Un reproductor nuevo
                // (la pantalla completa soltó el suyo) llega vacío y se vuelve a cargar.
                reproducirPrevio(previoCanal);
                previoPlayer.setPlayWhenReady(true);
            }
            enfocarEnPrevio();   // foco en la fila del canal de la vista previa
        } else if (previoPlayer != null && modoTv) {
            // Sin canal en el panel: precargar el último canal y enfocarlo.
            arrancarPrevioInicial();
            enfocarEnPrevio();
        }
    }

    /** Pone el foco en la fila del canal de la vista previa. */
    private void enfocarEnPrevio() {
        if (recycler == null || previoCanal == null) return;
        // post: esperar a que el catálogo ya esté pintado antes de buscar la posición.
        recycler.post(() -> enfocarPosicion(posicionPrevioEnVisibles()));
    }

    /** Mover el foco al cuadro de la vista previa (modo miniatura). OK en el cuadro abre la
     *  pantalla completa. */
    private void enfocarMiniaturaTv() {
        enMiniatura = true;
        if (ayudaPrevio != null) ayudaPrevio.setVisibility(View.VISIBLE);
        if (marcoPrevio == null) return;
        // If the frame cannot take focus yet, it retries once after 80 ms.
        if (!marcoPrevio.requestFocus()) marcoPrevio.postDelayed(() -> marcoPrevio.requestFocus(), 80);
    }

    /** Salir del modo miniatura. */
    private void salirDeMiniatura() {
        enMiniatura = false;
        if (ayudaPrevio != null) ayudaPrevio.setVisibility(View.GONE);
    }

    @Override
    protected void onPause() {
        // Paused before super. onResume restarts playback with setPlayWhenReady(true).
        if (previoPlayer != null) previoPlayer.setPlayWhenReady(false);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (previoPendiente != null) previoHandler.removeCallbacks(previoPendiente);
        if (epgOyente != null) Epg.quitarOyente(epgOyente);
        // Released only while this screen still owns it. After a handover previoPlayer is null and
        // the full-screen side keeps the player.
        if (previoPlayer != null) { previoPlayer.release(); previoPlayer = null; }
        super.onDestroy();
    }

    /**
     * In TV, channels are compared by URL. OK on a different channel only swaps the preview; OK on
     * the channel already previewed continues to full screen. Outside TV every OK opens the
     * player.
     */
    private void abrirReproductor(Canal c) {
        // En TV, el primer OK carga el canal en el panel de previsualización (como una smart TV);
        // un SEGUNDO OK sobre el mismo canal ya abre la pantalla completa.
        if (modoTv && (previoCanal == null || !c.url.equals(previoCanal.url))) {
            nombrePrevio.setText(c.nombre);
            pintarEpgPrevio(c);
            reproducirPrevio(c);
            return;
        }
        // La cola de reproducción es la lista filtrada actual.
        Datos.cola.clear();
        // Datos.cola gets a copy of visibles as it is now; later filtering does not change it.
        Datos.cola.addAll(visibles);
        int indice = Math.max(0, visibles.indexOf(c)); // nunca -1: si no se halla, el primero
        Intent i = new Intent(this, PlayerActivity.class);
        i.putExtra("indice", indice);
        i.putExtra("url", c.url);
        i.putExtra("nombre", c.nombre);
        i.putExtra("esVod", seccion != Datos.TV); // películas y series
        // En TV: traspasar el reproductor de la vista previa a la pantalla completa,
        // para que la imagen siga sin volver a cargar.
        if (modoTv && previoPlayer != null && previoCanal != null && c.url.equals(previoCanal.url)) {
            Reproductor.player = previoPlayer;     // se entrega este (no se libera)
            Reproductor.url = c.url; Reproductor.canal = c;
            Reproductor.cola = new ArrayList<>(visibles);
            Reproductor.indice = Math.max(0, visibles.indexOf(c));
            previoPlayer = null;                 // ya no es dueño: no lo soltamos en onDestroy
            // Detached so this view stops rendering a player it no longer owns. onResume adopts it
            // back through Reproductor.player.
            if (vistaPrevia != null) vistaPrevia.setPlayer(null);
            i.putExtra("expandir", true);        // está sonando: abrir directo a pantalla completa
        }
        startActivity(i);
    }

    /** Al enfocar una portada, muestra/descarga su descripción+detalle+póster grande. */
    private void actualizarHero(Canal c) {
        if (!modoPortada || c == null) return;
        // Set before the lookup so the callback can tell whether focus has moved on; only the last
        // focused title's answer is painted.
        enfocado = c;
        tituloGrande.setText(c.nombre);
        // Limpiar el detalle mientras llega la descripción del nuevo título.
        detalleTxt.setText("");
        descripcionTxt.setText("");
        Logos.cargar(c.logo, portadaGrande);
        Descripciones.buscar(c, seccion == Datos.SERIES, info -> {
            if (enfocado != c || info == null) return; // respuesta obsoleta o sin datos
            detalleTxt.setText(info.detalle);
            descripcionTxt.setText(info.texto);
            if (!info.poster.isEmpty()) Logos.cargar(info.poster, portadaGrande); // póster de la descripción
        });
    }

    private void construirChipsFuentes() {
        chipsFuentes.removeAllViews();
        // Recolectar las fuentes. Si solo hay UNA, no tiene sentido mostrar chips de
        // filtro (se ocultan y la lista queda para navegar con el mando).
        Set<String> fuentes = new LinkedHashSet<>();
        for (Canal c : todos) fuentes.add(c.fuente);
        // With one source the bar is hidden but the chips are still built. "Todas" is always the
        // first chip.
        scrollFuentes.setVisibility(fuentes.size() > 1 ? View.VISIBLE : View.GONE);
        agregarChipFuente(nombreTodas);
        for (String f : fuentes) agregarChipFuente(f);
    }

    private void agregarChipFuente(String nombre) {
        Button chip = new Button(this);
        chip.setText(nombre);
        chip.setAllCaps(false);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, 0, 8, 0);
        chip.setLayoutParams(lp);
        if (nombre.equals(fuenteActiva)) {
            chip.setBackgroundColor(getColor(R.color.acento));
            chip.setTextColor(getColor(R.color.texto));
        } else {
            chip.setBackgroundResource(R.drawable.fondo_boton);
            chip.setTextColor(getColor(R.color.texto));
        }
        chip.setOnClickListener(v -> {
            fuenteActiva = nombre;
            // Rebuilt so the highlight moves to the chip just chosen.
            construirChipsFuentes();
            aplicarFiltro();
        });
        chipsFuentes.addView(chip);
    }

    /** Reinicia el temporizador de espera: la búsqueda corre aprox. 250 ms DESPUÉS de la
     *  última tecla. Así, al escribir rápido, filtra una sola vez (al final), no por cada letra. */
    private void programarFiltro() {
        // Remove, then post: each key press pushes the run back to 250 ms after itself. Four
        // letters typed 100 ms apart run aplicarFiltro once, 250 ms after the fourth.
        filtroHandler.removeCallbacks(filtroPendiente);
        filtroHandler.postDelayed(filtroPendiente, 250);
    }

    /** Filtra el catálogo EN MEMORIA (sin tocar la base de datos) y con la búsqueda ya
     *  normalizada por canal, para que teclear sea ligero aun con varias listas cargadas. */
    private void aplicarFiltro() {
        // filtroGen is raised on the main thread before the worker starts. The worker's result is
        // used only if no later call has raised it again, so when two filters overlap only the
        // newest one repaints the list.
        final int gen = ++filtroGen; // cada nuevo filtrado invalida al anterior todavía en curso
        // Congelar el estado en el hilo principal antes de filtrar en el de fondo.
        final boolean favoritos = modoTv && nombreFavoritos.equals(fuenteActiva);
        // En TV, con texto de búsqueda se busca en todo el catálogo, sin filtro de fuente o grupo.
        final boolean buscando = modoTv && !busqueda.isEmpty();
        final String q = busqueda;
        // Modo TV: filtrar por un GRUPO concreto activo en vez de por fuente (grupo del canal recortado).
        final String grupoSel = grupoActivo;
        final String fuenteSel = fuenteActiva; // nombre de fuente exacto (no necesita normalizar)
        final boolean tvModo = modoTv;
        final boolean todasFuentes = nombreTodas.equals(fuenteActiva);
        final List<Canal> snapshot = todos; // referencia congelada
        final boolean vacio = todos.isEmpty();

        new Thread(() -> {
            ArrayList<Canal> nuevos = new ArrayList<>();
            for (Canal c : snapshot) {
                // The order is search text, then group, then Favoritos, then source. For example,
                // in TV with the group "Deportes" active, typing "fox" searches the whole
                // catalogue. Outside TV the chip's source still applies and the text only narrows
                // it.
                boolean fuentePasa;
                // Primero el filtro lógico (fuente/grupo/favoritos) y luego el texto.
                if (buscando) fuentePasa = true;
                else if (tvModo && !grupoSel.isEmpty()) fuentePasa = grupoSel.equals(c.grupo == null ? "" : c.grupo.trim());
                else if (favoritos) fuentePasa = Favoritos.esTv(CatalogoActivity.this, c);
                else fuentePasa = todasFuentes || fuenteSel.equals(c.fuente);
                if (!fuentePasa) continue;
                if (!q.isEmpty()) {
                    // Clave de búsqueda normalizada, calculada una sola vez por canal.
                    String busq = c.busq;
                    // The key is cached on the Canal itself, so each name is normalised once for
                    // the life of that object, not on every keystroke.
                    if (busq == null) {
                        busq = Descripciones.claveBusqueda(c.nombre);
                        c.busq = busq;
                    }
                    // Both sides come from Descripciones.claveBusqueda (the query in
                    // onTextChanged), so the substring test compares keys normalised the same way.
                    if (!busq.contains(q)) continue;
                }
                nuevos.add(c);
            }
            runOnUiThread(() -> {
                // Si en medio se disparó un filtrado más reciente, este ya quedó obsoleto: descartar.
                if (gen != filtroGen || isFinishing()) return;
                ultimaGenCompletada = gen; // el foco-al-primer-canal espera SU generación
                // visibles is replaced by a new list rather than changed in place. Code still
                // holding the previous list keeps a stable one.
                visibles = nuevos;
                if (modoPortada) {
                    portadaAdapter.mostrar(visibles);
                    // Mostrar el primer elemento en el panel grande cuando se carga/filtra.
                    if (!visibles.isEmpty()) actualizarHero(visibles.get(0));
                    else if (tituloGrande != null) {
                        // Sin coincidencias: vaciar el panel para que no describa un título
                        // que ya no está en la lista.
                        enfocado = null;
                        tituloGrande.setText("");
                        detalleTxt.setText("");
                        descripcionTxt.setText("");
                        portadaGrande.setImageBitmap(null);
                    }
                } else {
                    adapter.mostrar(visibles);
                }
                // Pedido desde el riel: con la lista nueva ya pintada, foco al primer canal.
                if (focoPrimeroAlEntrar) {
                    focoPrimeroAlEntrar = false;
                    if (!visibles.isEmpty() && !tecladoVisible()) recycler.post(() -> enfocarPosicion(0));
                }
                // En TV, si la vista previa aún no arrancó y ya hay canales, arrancarla ahora.
                if (tvModo && previoCanal == null && !visibles.isEmpty()) {
                    // The first filter result always lands after onCreate has returned, because it
                    // is posted back to the main thread. With previoCanal still null, this is
                    // where the preview gets its first channel.
                    arrancarPrevioInicial();
                    // Y sin robarte el foco si ya estás escribiendo en el buscador.
                    if (!tecladoVisible()) recycler.post(() -> enfocarPosicion(indiceUltimoCanal()));
                }
                // The "nothing yet" text depends on the section list being empty, not on the
                // filter result. The Favoritos message appears only with no text typed; with text,
                // an empty result shows the count.
                if (vacio) {
                    estado.setText("Todavía no hay nada en esta sección. Agrega una lista de esta clase en tu panel y aparecerá aquí.");
                } else if (favoritos && visibles.isEmpty() && q.isEmpty()) {
                    estado.setText(Idioma.t("fav_tv_vacio"));
                } else {
                    estado.setText(visibles.size() + " " + Idioma.t("titulos"));
                }
            });
        }).start();
    }

    // ===== Control por mando a distancia / teclado para Android TV =====
    //  - El buscador abre con OK/Enter el teclado de la app, no el del sistema.
    //  - Al bajar con el mando desde el buscador se entra al catálogo ya filtrado.
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Teclado en pantalla: con el foco DENTRO del teclado, el mando navega por TODAS las
        // teclas (incluyendo las de acción), el OK presiona, y nunca se sale a la lista de fondo.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            int code = event.getKeyCode();
            // While the on-screen keyboard is visible, arrows are resolved by FocusFinder limited
            // to panelTeclado and are always consumed. Focus cannot escape to the list behind, and
            // at an edge it stays put.
            if (tecladoVisible()) {
                if (code == KeyEvent.KEYCODE_BACK) { cerrarTeclado(); return true; }
                if (code == KeyEvent.KEYCODE_DPAD_UP || code == KeyEvent.KEYCODE_DPAD_DOWN
                        || code == KeyEvent.KEYCODE_DPAD_LEFT || code == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    View dentro = getCurrentFocus();
                    if (dentro != null && esDelTeclado(dentro)) {
                        int dir = code == KeyEvent.KEYCODE_DPAD_UP ? View.FOCUS_UP
                                : code == KeyEvent.KEYCODE_DPAD_DOWN ? View.FOCUS_DOWN
                                : code == KeyEvent.KEYCODE_DPAD_LEFT ? View.FOCUS_LEFT : View.FOCUS_RIGHT;
                        View siguiente = FocusFinder.getInstance().findNextFocus(panelTeclado, dentro, dir);
                        if (siguiente != null && siguiente != dentro) siguiente.requestFocus();
                        // Si no hay a dónde ir (borde), quedarse donde está — nunca irse al fondo.
                    } else if (primeraTecla != null) {
                        primeraTecla.requestFocus(); // el foco estaba fuera: volver al teclado
                    }
                    return true;
                }
                // OK presses the focused key through performClick and is consumed. Other keys,
                // such as letters from a hardware keyboard, take the default path.
                if ((code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER
                        || code == KeyEvent.KEYCODE_NUMPAD_ENTER) && getCurrentFocus() instanceof Button) {
                    getCurrentFocus().performClick(); // OK = presionar la tecla
                    return true;
                }
                return super.dispatchKeyEvent(event);
            }
            // En el buscador, OK/Enter abre el TECLADO DE LA APP (no el del sistema).
            if (getCurrentFocus() == buscar && (code == KeyEvent.KEYCODE_DPAD_CENTER
                    || code == KeyEvent.KEYCODE_ENTER || code == KeyEvent.KEYCODE_NUMPAD_ENTER)) {
                // Repeats of a held OK are still consumed but do not reopen the keyboard.
                if (event.getRepeatCount() == 0) abrirTeclado();
                return true;
            }
        }
        // Modo TV: atajos propios para el panel de previsualización y el riel.
        if (event.getAction() == KeyEvent.ACTION_DOWN && modoTv) {
            // In TV every key press goes through manejarTeclasTv and then straight to the default
            // handling. The cover-grid and chip navigation below therefore never runs in TV.
            if (manejarTeclasTv(event)) return true;
            return super.dispatchKeyEvent(event);
        }
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            View actual = getCurrentFocus();
            int code = event.getKeyCode();

            // 1) Entre elementos de la lista (navegación manual por el mando):
            //    películas/series → rejilla de 6 columnas; lista simple → de uno en uno.
            if (actual != null && actual.getParent() == recycler) {
                // Only direct children of the recycler reach this point; a focused view nested
                // inside a row does not.
                int pos = recycler.getChildAdapterPosition(actual);
                int total = visibles.size();
                if (pos >= 0 && total > 0) {
                    if (code == KeyEvent.KEYCODE_DPAD_DOWN) {
                        // With 6 columns and 16 items, DOWN from 14 goes to min(20, 15) = 15. DOWN
                        // from 15 gives 15 again, which is the same position, so the key is
                        // consumed without moving. In the single list, pos + 1 == total hits the
                        // second test.
                        int sig = modoPortada ? Math.min(pos + COLUMNAS, total - 1) : pos + 1;
                        // En el tope del catálogo se consume la tecla sin moverse.
                        if (sig == pos || sig >= total) return true;
                        enfocarPosicion(sig);
                        return true;
                    }
                    // Only rows below the first are handled here (pos >= 6 with covers, e.g. 14
                    // goes to 8). From the first row the key falls through to step 2.
                    if (code == KeyEvent.KEYCODE_DPAD_UP && pos >= (modoPortada ? COLUMNAS : 1)) {
                        enfocarPosicion(modoPortada ? pos - COLUMNAS : pos - 1);
                        return true;
                    }
                    // Modo portadas: izquierda/derecha solo dentro de la misma fila.
                    if (modoPortada && code == KeyEvent.KEYCODE_DPAD_LEFT) {
                        // LEFT at column 0 (pos 0, 6, 12, ...) is consumed without wrapping to the
                        // previous row.
                        if (pos % COLUMNAS > 0) enfocarPosicion(pos - 1);
                        return true;
                    }
                    if (modoPortada && code == KeyEvent.KEYCODE_DPAD_RIGHT) {
                        // RIGHT stops at column 5 (pos 11: 11 % 6 = 5) and at the last item of a
                        // short final row.
                        if (pos % COLUMNAS < COLUMNAS - 1 && pos + 1 < total) enfocarPosicion(pos + 1);
                        return true;
                    }
                }
            }

            // 2) Desde la primera FILA hacia arriba: a los chips de fuentes si se ven, si no
            //    al buscador. Desde los chips, arriba va al buscador.
            if (actual != null && code == KeyEvent.KEYCODE_DPAD_UP) {
                int cols = modoPortada ? COLUMNAS : 1;
                // ¿El elemento enfocado ya está en la primera fila?
                boolean enPrimeraFila = actual.getParent() == recycler
                        && recycler.getChildAdapterPosition(actual) < cols;
                boolean enChips = actual.getParent() == chipsFuentes;
                if (enPrimeraFila) {
                    if (scrollFuentes.getVisibility() == View.VISIBLE) enfocarPrimero(chipsFuentes, buscar);
                    else buscar.requestFocus();
                    return true;
                }
                if (enChips) {
                    buscar.requestFocus();
                    return true;
                }
            }

            // 3) Desde el BUSCADOR: bajar a los chips de fuentes y desde ellos a la lista.
            //    Si no hay chips, desde el buscador se baja directamente al primer elemento.
            if (actual == buscar && code == KeyEvent.KEYCODE_DPAD_DOWN) {
                if (scrollFuentes.getVisibility() == View.VISIBLE) enfocarPrimero(chipsFuentes, null);
                else {
                    View primero = recycler.getChildAt(0);
                    if (primero != null) primero.requestFocus();
                }
                return true;
            }
            // If no row is on screen, the key is not consumed and the default focus search
            // decides.
            if (actual != null && actual.getParent() == chipsFuentes && code == KeyEvent.KEYCODE_DPAD_DOWN) {
                // Solo soltar el chip hacia el primer elemento si existe en pantalla.
                View primero = recycler.getChildAt(0);
                if (primero != null) { primero.requestFocus(); return true; }
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /** Navegación del control remoto en modo TV. */
    private boolean manejarTeclasTv(KeyEvent event) {
        View actual = getCurrentFocus();
        int code = event.getKeyCode();

        // Modo miniatura: OK va a pantalla completa, izquierda vuelve a la lista y
        // arriba/abajo/derecha no hacen nada.
        if (enMiniatura || (actual != null && actual == marcoPrevio)) {
            // Either the flag or actual focus on marcoPrevio enters this block, since default
            // focus search can land on the frame without going through enfocarMiniaturaTv.
            if (code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER
                    || code == KeyEvent.KEYCODE_NUMPAD_ENTER) {
                salirDeMiniatura();
                if (previoCanal != null) abrirReproductor(previoCanal);
                return true;
            }
            if (code == KeyEvent.KEYCODE_DPAD_LEFT) {   // de vuelta a la lista
                salirDeMiniatura();
                enfocarEnPrevio();
                return true;
            }
            // These keys are swallowed so focus cannot wander off the preview frame.
            if (code == KeyEvent.KEYCODE_DPAD_UP || code == KeyEvent.KEYCODE_DPAD_DOWN
                    || code == KeyEvent.KEYCODE_DPAD_RIGHT) return true; // mudo ahí
        }
        // Izquierda del mando en la LISTA abre el riel de fuentes.
        if (code == KeyEvent.KEYCODE_DPAD_LEFT && actual != null
                && actual.getParent() == recycler) {
            mostrarFuentes();
            return true;
        }
        // Derecha en el riel: cerrarlo y volver al primer canal.
        if (code == KeyEvent.KEYCODE_DPAD_RIGHT && actual != null
                && (actual.getParent() == listaFuentes || actual.getParent() == listaFijas)) {
            // The filter picked in the rail stays applied; focus then goes to the first channel of
            // that result.
            ocultarFuentes();
            pedirFocoPrimerCanal();
            return true;
        }

        // Foco en un canal de la lista: ↓/↑ recorren, → pasa a la miniatura.
        if (actual != null && actual.getParent() == recycler) {
            int pos = recycler.getChildAdapterPosition(actual);
            if (pos >= 0) {
                // DOWN on the last channel is not consumed here and reaches the default handling.
                // In the UP branch, return true follows the whole if/else, so UP on the first
                // channel is always consumed and goes to the search box.
                if (code == KeyEvent.KEYCODE_DPAD_DOWN && pos + 1 < visibles.size()) {
                    enfocarPosicion(pos + 1); return true;
                } else if (code == KeyEvent.KEYCODE_DPAD_UP) {
                    // Arriba en el primer canal vuelve al buscador.
                    if (pos > 0) enfocarPosicion(pos - 1); else buscar.requestFocus(); return true;
                } else if (code == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    enfocarMiniaturaTv();
                    return true;
                }
            }
        }
        // Foco en la barra de catálogo del riel: ↑/↓ recorren.
        if (actual != null && actual.getParent() == listaFuentes) {
            int pos = listaFuentes.getChildAdapterPosition(actual);
            int total = fuenteAdapter.getItemCount();
            if (pos >= 0) {
                // The fixed bar sits above the catalogue bar. UP from the first catalogue row
                // lands on the last fixed row; only with an empty fixed bar does it go to the
                // search box.
                if (code == KeyEvent.KEYCODE_DPAD_DOWN && pos + 1 < total) {
                    enfocarEn(listaFuentes, pos + 1); return true;
                } else if (code == KeyEvent.KEYCODE_DPAD_UP) {
                    // Subir: de un tema al anterior; desde el PRIMERO al final de la barra fija.
                    if (pos > 0) enfocarEn(listaFuentes, pos - 1);
                    else if (fijasAdapter != null && fijasAdapter.getItemCount() > 0) enfocarEn(listaFijas, fijasAdapter.getItemCount() - 1);
                    else buscar.requestFocus();
                    return true;
                }
            }
        }
        // Foco en una opción de la barra fija (Buscar/Favoritos/Todas): ↑/↓ recorren y siguen con el catálogo.
        if (actual != null && actual.getParent() == listaFijas) {
            int pos = listaFijas.getChildAdapterPosition(actual);
            int total = fijasAdapter.getItemCount();
            if (pos >= 0) {
                // DOWN on the last fixed row is consumed even when the catalogue bar is empty, so
                // focus never drops out of the rail downward.
                if (code == KeyEvent.KEYCODE_DPAD_DOWN) {
                    if (pos + 1 < total) enfocarEn(listaFijas, pos + 1);
                    else if (fuenteAdapter != null && fuenteAdapter.getItemCount() > 0) enfocarEn(listaFuentes, 0); // bajar: a los temas del catálogo
                    return true;
                } else if (code == KeyEvent.KEYCODE_DPAD_UP) {
                    if (pos > 0) enfocarEn(listaFijas, pos - 1); else buscar.requestFocus(); // tope: el buscador
                    return true;
                }
            }
        }

        // ↓ en el buscador abre el riel posado en "Favoritos".
        if (actual == buscar && code == KeyEvent.KEYCODE_DPAD_DOWN && rielFuentes != null
                && listaFijas != null && fijasAdapter != null && fijasAdapter.getItemCount() > 0) {
            // This shows the rail directly, without mostrarFuentes and its choice of starting row.
            // It falls back to the first fixed row if Favoritos is not found.
            rielFuentes.setVisibility(View.VISIBLE);
            int i = nombresFijas.indexOf(nombreFavoritos);
            enfocarEn(listaFijas, i >= 0 ? i : 0);
            return true;
        }

        return false; // no consumido
    }

    /** Mueve el foco al primer hijo del contenedor, o al respaldo si está vacío. */
    private void enfocarPrimero(LinearLayout contenedor, View respaldo) {
        if (contenedor.getChildCount() > 0) contenedor.getChildAt(0).requestFocus();
        else if (respaldo != null) respaldo.requestFocus();
    }

    /** Lleva el foco a una posición de la parrilla, esperando a que esté pintada. */
    private void enfocarPosicion(int pos) {
        // Any focus inside the list means the preview frame is no longer the target of OK and
        // arrows.
        enMiniatura = false; // cualquier foco de la lista significa salir del marco de la miniatura
        enfocarEn(recycler, pos);
    }

    /** Lleva el foco a un índice de cualquier lista, esperando a que esté pintado. */
    private void enfocarEn(RecyclerView lista, int pos) {
        // scrollToPosition only requests a scroll; the holder exists after the next layout, hence
        // the post and one retry 60 ms later. If it is still missing, focus stays where it was.
        lista.scrollToPosition(pos);
        lista.post(() -> {
            androidx.recyclerview.widget.RecyclerView.ViewHolder vh =
                    lista.findViewHolderForAdapterPosition(pos);
            if (vh != null) {
                vh.itemView.requestFocus();
            } else {
                // Plan B: dar otro pasito si aún no se ha creado el ViewHolder
                lista.postDelayed(() -> {
                    androidx.recyclerview.widget.RecyclerView.ViewHolder vh2 =
                            lista.findViewHolderForAdapterPosition(pos);
                    if (vh2 != null) vh2.itemView.requestFocus();
                }, 60);
            }
        });
    }
}
