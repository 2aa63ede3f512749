package com.dratetor.app;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class MainActivity extends ActividadBase {

    private TextView estado;
    // El fondo de portada va por pareja de imágenes apiladas:
    // se intercambian al cambiar de película, así no parpadea por el negro entre fotos
    private android.widget.ImageView fondoA, fondoB;
    /**
     * true means fondoA is the image on top; mostrarDestacada flips it on every change.
     */
    private boolean mostrandoA = true;
    private LinearLayout infoPortada;
    private TextView etiquetaDest, tituloDest, generoDest, datosDest, sinopsisDest, horaTxt, fechaTxt;
    private TextoCorredor avisoTxt;
    private TextView venceTxt;
    private View menuPortada;
    private View[] puntos;
    private View tilePeliculas;   // primer cuadro del menú — recibe el foco

    // Portada rotatoria de destacadas (auto + manuales)
    private static class Destacada {
        /**
         * Filled in the background by aplicarDestacadas. Slides whose image failed never reach the
         * list that gets shown.
         */
        Bitmap fondoBitmap;
        String titulo = "", genero = "", datos = "", sinopsis = "", fondoUrl = "";
        /**
         * When non-zero, this resource replaces fondoUrl as the backdrop.
         */
        int fondoRes = 0;
        boolean esPromo = false;
        boolean proximamente = false; // pinta etiqueta "PRÓXIMAMENTE"
        String urlCanal = "";   // ligado a un canal real: abre la peli al tocar
        // true = datos de TMDb sin canal del panel detrás
        boolean deTmdb = false;
    }
    private final java.util.List<Destacada> destacadas = new java.util.ArrayList<>();
    private int destacadaActual = 0;

    private boolean portadaActiva = false;  // rota y actualiza el reloj solo si estás en portada
    private boolean destruida = false;
    private final android.os.Handler handlerPortada = new android.os.Handler();
    private final Runnable rotarPortada = new Runnable() {
        @Override public void run() {
            // With one slide or none there is nothing to rotate, but the tick re-posts itself so
            // rotation resumes once more slides arrive.
            if (!destruida && destacadas.size() > 1) {
                mostrarDestacada((destacadaActual + 1) % destacadas.size());
            }
            // Keeps a 6000 ms cycle until onPause or onDestroy removes it.
            handlerPortada.postDelayed(this, 6000);
        }
    };
    // Reloj de la portada: refresca hora/fecha cada 15s mientras estés en la portada
    private final Runnable tickReloj = new Runnable() {
        @Override public void run() {
            actualizarReloj();
            // Re-posts itself every 15000 ms until onPause or onDestroy removes it.
            handlerPortada.postDelayed(this, 15000);
        }
    };

    private Sesion sesion;
    private boolean cargando = false;
    private boolean portadaLimpia = false; // la flecha abajo apaga el menú de la portada

    private View splash;
    private boolean splashListo = false;   // ya hay catálogo o sabemos que no habrá
    private boolean splashTiempo = false;  // pasó el tiempo mínimo de marca
    private boolean splashFuera = false;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        Idioma.cargar(this);
        sesion = new Sesion(this);
        // Without a session, login opens and this screen stops before its layout is set, so none
        // of the fields below are ever used.
        if (!sesion.activa()) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }
        setContentView(R.layout.activity_main);
        Pulso.iniciar(this, sesion);
        Inactividad.iniciar(this, sesion);

        estado = findViewById(R.id.estado);
        fondoA = findViewById(R.id.fondoA);
        fondoB = findViewById(R.id.fondoB);
        infoPortada = findViewById(R.id.info);
        etiquetaDest = findViewById(R.id.etiquetaDest);
        tituloDest = findViewById(R.id.tituloDest);
        generoDest = findViewById(R.id.generoDest);
        datosDest = findViewById(R.id.datosDest);
        sinopsisDest = findViewById(R.id.sinopsisDest);
        horaTxt = findViewById(R.id.horaTxt);
        fechaTxt = findViewById(R.id.fechaTxt);
        avisoTxt = findViewById(R.id.avisoPortada);
        android.content.SharedPreferences cPortada = getSharedPreferences("dratetor_cache", MODE_PRIVATE);
        // The notice and expiry saved last time are shown at once and are refreshed later from
        // /api/huella.
        Datos.avisoPortada = cPortada.getString("aviso_portada", "");  // se pinta al instante, sin esperar la red
        pintarAviso();
        venceTxt = findViewById(R.id.vencePortada);
        Datos.vencePortada = cPortada.getLong("vence_portada", 0);
        pintarVence();

        TextView versionTxt = findViewById(R.id.versionTxt);
        try {
            versionTxt.setText("v" + getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        } catch (Exception e) {
            // If the package info can't be read, the version label stays empty.
            versionTxt.setText("");
        }

        // The menu must exist before the catalog load starts, because terminarCarga and
        // publicarParcial focus its first tile.
        construirMenu();
        construirPuntos();
        actualizarReloj();
        iniciarSplash();
        // Visibilidad del contenido adulto
        Datos.mostrarAdultos = Adultos.visible(this);
        cargarLista();
        revisarActualizacion();
    }

    /**
     * Portada con ceremonia: el logo entra con escala+fade, pasa una luz
     * y salen las letras de DrateTor una a una. No se quita hasta que el
     * catálogo terminó de entrar Y pasaron ~2s de marca (tope de 4s).
     */
    private void iniciarSplash() {
        splash = findViewById(R.id.splash);
        final android.widget.ImageView logo  = findViewById(R.id.splashLogo);
        final View brillo = findViewById(R.id.splashBrillo);
        final LinearLayout letras = findViewById(R.id.splashLetras);

        // 1. El logo entra desde ligeramente menor
        logo.setScaleX(0.72f);
        logo.setScaleY(0.72f);
        android.animation.AnimatorSet intro = new android.animation.AnimatorSet();
        intro.playTogether(
                android.animation.ObjectAnimator.ofFloat(logo, "alpha", 0f, 1f).setDuration(550),
                android.animation.ObjectAnimator.ofFloat(logo, "scaleX", 0.72f, 1f).setDuration(700),
                android.animation.ObjectAnimator.ofFloat(logo, "scaleY", 0.72f, 1f).setDuration(700));
        intro.setInterpolator(new android.view.animation.DecelerateInterpolator());
        intro.start();

        // 2. Luz: entra y baja a medio brillo
        android.animation.ObjectAnimator luzEntra = android.animation.ObjectAnimator
                .ofFloat(brillo, "alpha", 0f, 0.9f).setDuration(500);
        luzEntra.setStartDelay(500);
        android.animation.ObjectAnimator luzBaja = android.animation.ObjectAnimator
                .ofFloat(brillo, "alpha", 0.9f, 0.55f).setDuration(500);
        luzBaja.setStartDelay(1000);
        android.animation.AnimatorSet luz = new android.animation.AnimatorSet();
        luz.playTogether(luzEntra, luzBaja);
        luz.start();

        // 3. Letras una a una, de abajo hacia su sitio
        float subida = 46f * getResources().getDisplayMetrics().density;
        // One view per letter. Letter i starts at 800 + 110*i ms and takes 280 ms, so the eighth
        // one ends at 1850 ms, before the 2100 ms minimum.
        for (int i = 0; i < "DrateTor".length(); i++) {
            android.widget.TextView letra = new android.widget.TextView(this);
            letra.setText(String.valueOf("DrateTor".charAt(i)));
            letra.setTextColor(Color.rgb(245, 245, 245));
            letra.setTextSize(34);
            letra.setTypeface(Typeface.DEFAULT_BOLD);
            letra.setAlpha(0f);
            letra.setTranslationY(subida);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            if (i < "DrateTor".length() - 1)
                lp.setMarginEnd((int) (3 * getResources().getDisplayMetrics().density));
            letras.addView(letra, lp);
            letra.animate().alpha(1f).translationY(0f)
                    .setStartDelay(800 + i * 110L).setDuration(280)
                    .setInterpolator(new android.view.animation.DecelerateInterpolator()).start();
        }

        // 4. Mínimo de marca: 2,1 s (para cuando el catálogo llega en cero milisegundos)
        splash.postDelayed(() -> { splashTiempo = true; quizaQuitarSplash(); }, 2100);
        // 5. Tope: jamás más de 4s aunque el catálogo se trabe al entrar
        splash.postDelayed(() -> {
            // Sets both flags, so the splash leaves after 4 s even if the catalog is still
            // loading.
            splashListo = true;
            splashTiempo = true;
            quizaQuitarSplash();
        }, 4000);
    }

    /** Se llama al terminar de entrar el catálogo (o al fallar la carga). */
    private void marcarSplashListo() {
        splashListo = true;
        quizaQuitarSplash();
    }

    private void quizaQuitarSplash() {
        // splashFuera makes the fade run only once, even though both timers and the loaders all
        // call here.
        if (splash == null || splashFuera || !splashListo || !splashTiempo) return;
        splashFuera = true;
        splash.animate().alpha(0f).setDuration(300).withEndAction(
                () -> splash.setVisibility(View.GONE)).start();
    }

    /** Entra a una sección. Sin catálogo aún: bloquea (no deja tocar todo en el vacío). */
    private void abrirSeccion(int seccion) {
        // With no catalog, a tap only starts a reload if none is running, so repeated taps don't
        // start parallel downloads.
        if (Datos.todos.isEmpty()) {
            if (!cargando) cargarLista();   // seguro: que nunca se quede muerta
            return;
        }
        // Carga en curso: si PELÍCULAS/SERIES aún están vacías, se avisa en vez de
        // abrirlas a medias. TV sí entra.
        if (seccion != Datos.TV && cargando
                && (seccion == Datos.PELICULAS ? Datos.peliculas : Datos.series).isEmpty()) {
            Toast.makeText(this, "El catálogo todavía está cargando; dame unos segundos y toca de nuevo.", Toast.LENGTH_LONG).show();
            return;
        }
        // Televisión va al catálogo de siempre; las demás secciones usan el diseño nuevo.
        if (seccion == Datos.TV) {
            abrirTelevision();
            return;
        }
        Intent it = new Intent(this, CatalogoNuevoActivity.class);
        it.putExtra("seccion", seccion);
        startActivity(it);
    }

    private void abrirTelevision() {
        if (Datos.tv.isEmpty()) {
            Toast.makeText(this, "Todavía no hay canales. Agrega una lista en tu panel.", Toast.LENGTH_LONG).show();
            return;
        }
        Intent it = new Intent(this, CatalogoActivity.class);
        it.putExtra("seccion", Datos.TV);
        startActivity(it);
    }

    private void salir() {
        // Se avisa al servidor con el token ANTES de olvidarlo local
        final String token = sesion.token();
        new Thread(() -> {
            Map<String, String> v = new HashMap<>();
            v.put("v", "1");
            Red.post("/api/salir", v, token);
        }).start();
        sesion.cerrar();
        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }

    // ================== Lista: trae del servidor y arma el catálogo ==================

    private String huellaRecibida = "";

    // Lee el JSON de /api/lista2 en streaming: listas por partes (avisa el avance
    // parte por parte) + ajustes. Devuelve null si 'ok' no vino en true.
    private List<Canal> leerLista2(InputStream in) throws Exception {
        List<Canal> resultado = new ArrayList<>();
        // Reset on every read: a response without 'huella' leaves it empty, and then neither
        // catalogo.json nor the TSV is kept for it.
        huellaRecibida = "";
        java.util.List<String> ordenServidor = new java.util.ArrayList<>();
        // try-with-resources: si el JSON trae un campo malformado o la red se corta a
        // media lectura, el lector no deja el stream abierto.
        try (android.util.JsonReader r = new android.util.JsonReader(
                new InputStreamReader(in, StandardCharsets.UTF_8))) {
            r.beginObject();
            boolean okv2 = false;
            String tmdbV = "", epgV = "", osCv = "", osUv = "", osPv = "";
            while (r.hasNext()) {
                switch (r.nextName()) {
                    case "ok":             okv2 = r.nextBoolean(); break;
                    case "huella":         huellaRecibida = r.nextString(); break;
                    // Settings go into Datos as soon as they stream, so a partial cover built from
                    // publicarParcial can already see the TMDb key, but only if 'tmdb_clave'
                    // arrives before 'listas'. On ok they are written again from the locals.
                    case "tmdb_clave":     Datos.tmdbClave = tmdbV = r.nextString(); break;
                    case "epg_url":        Datos.epgUrl = epgV = r.nextString(); break;
                    case "os_clave":       Datos.osClave = osCv = r.nextString(); break;
                    case "os_usuario":     Datos.osUsuario = osUv = r.nextString(); break;
                    case "os_contrasena":  Datos.osContrasena = osPv = r.nextString(); break;
                    case "orden_grupos":
                        r.beginArray();
                        while (r.hasNext()) ordenServidor.add(r.nextString());
                        r.endArray();
                        Datos.ordenGrupos.clear();
                        Datos.ordenGrupos.addAll(ordenServidor);
                        break;
                    case "destacadas":
                        Datos.slides.clear();
                        r.beginArray();
                        while (r.hasNext()) {
                            Datos.SlideCfg sl = new Datos.SlideCfg();
                            r.beginObject();
                            while (r.hasNext()) {
                                switch (r.nextName()) {
                                    case "tipo":   sl.tipo = r.nextString(); break;
                                    case "nombre": sl.nombre = r.nextString(); break;
                                    case "titulo": sl.titulo = r.nextString(); break;
                                    case "texto":  sl.texto = r.nextString(); break;
                                    case "imagen": sl.imagen = r.nextString(); break;
                                    default: r.skipValue();
                                }
                            }
                            r.endObject();
                            Datos.slides.add(sl);
                        }
                        r.endArray();
                        break;
                    case "listas":
                        r.beginArray();
                        while (r.hasNext()) {
                            String nombre = "Principal";
                            String contenido = "";
                            boolean esXtream = false;
                            r.beginObject();
                            while (r.hasNext()) {
                                String campo = r.nextName();
                                if (campo.equals("nombre")) {
                                    nombre = r.nextString();
                                } else if (campo.equals("contenido")) {
                                    contenido = r.nextString();  // lista entera de una vez
                                } else if (campo.equals("contenido_partes")) {
                                    r.beginArray();
                                    while (r.hasNext()) {
                                        String trozo = r.nextString();
                                        if (trozo.trim().isEmpty()) continue;
                                        List<Canal> parte = M3uParser.parse(
                                                new java.io.ByteArrayInputStream(trozo.getBytes("UTF-8")), nombre, esXtream);
                                        for (Canal cc : parte) resultado.add(cc);
                                        avisarAvance(resultado, false);
                                    }
                                    r.endArray();
                                } else if (campo.equals("xtream")) {
                                    esXtream = r.nextBoolean();
                                } else {
                                    r.skipValue();
                                }
                            }
                            r.endObject();
                            if (!contenido.trim().isEmpty()) {
                                List<Canal> parte = M3uParser.parse(
                                        new java.io.ByteArrayInputStream(contenido.getBytes("UTF-8")), nombre, esXtream);
                                for (Canal cc : parte) resultado.add(cc);
                            }
                            avisarAvance(resultado, true);  // una lista entera leída
                        }
                        r.endArray();
                        break;
                    default:
                        r.skipValue();
                }
            }
            r.endObject();
            // 'ok' may arrive anywhere in the object, so the whole stream is read before the
            // verdict. A null here makes the caller discard the disk copy.
            if (!okv2) return null;
            Datos.tmdbClave = tmdbV;
            Datos.epgUrl = epgV;
            Datos.osClave = osCv;
            Datos.osUsuario = osUv;
            Datos.osContrasena = osPv;
            Datos.ordenGrupos.clear();
            Datos.ordenGrupos.addAll(ordenServidor);
        }
        return resultado;
    }

    // ===== Carga por avance =====
    // El hilo de descarga avisa por cada parte; aquí se limita a un aviso cada 3s
    // para no repintar de más. El primero siempre pasa.
    private AvanceCarga avanceCarga;
    private long ultimoAvisoAvance = 0;
    private boolean primerAvisoAvance = true;
    private int procesadosAvance = 0;     // ya preparados (series) dentro de 'canales'
    private boolean parcialEnPantalla = false;
    private List<Canal> ultimaParcial;

    private interface AvanceCarga { void alAvanzar(List<Canal> canales); }

    private void avisarAvance(List<Canal> canales, boolean listaTerminada) {
        // No listener means there is no download in progress, and an empty list has nothing to
        // show.
        if (avanceCarga == null || canales.isEmpty()) return;
        long ahora = System.currentTimeMillis();
        // A mitad de una lista se frena a un aviso cada 3s; al terminar una lista siempre avisa.
        if (!listaTerminada && !primerAvisoAvance && ahora - ultimoAvisoAvance < 3000) return;
        primerAvisoAvance = false;
        ultimoAvisoAvance = ahora;
        avanceCarga.alAvanzar(canales);  // el llamador despacha a la UI si hace falta
    }

    /** Prepara (canónico en series) lo nuevo que llegó desde la última publicación. */
    private void procesarNuevos(List<Canal> canales) {
        // Only the tail added since the last publication is prepared. The min() keeps the start in
        // range if a shorter list arrives.
        for (int i = Math.min(procesadosAvance, canales.size()); i < canales.size(); i++) {
            Canal cc = canales.get(i);
            if (cc.tipo < 0) cc.tipo = Datos.tipoDe(cc);
            if (cc.tipo == Datos.SERIES) Series.preparar(cc);
        }
        // The list is the same one the download thread keeps growing, so the next call starts
        // where this one stopped.
        procesadosAvance = canales.size();
    }

    /** Muestra el catálogo YA (parcial) mientras sigue la descarga. */
    private void publicarParcial(List<Canal> canales) {
        procesarNuevos(canales);
        ultimaParcial = canales;
        final boolean primera = !parcialEnPantalla;
        parcialEnPantalla = true;
        // The count is taken now so the message shows the size at the moment of publication, not
        // when the UI runs.
        final int n = canales.size();
        // The UI gets a copy: the download thread keeps adding to canales meanwhile.
        final List<Canal> copia = new ArrayList<>(canales);
        Datos.seriesLigeras = false;   // en este hilo, antes de que leerProcesado lo encienda
        runOnUiThread(() -> {
            if (isFinishing()) return;
            Datos.cargar(copia);
            marcarSplashListo();
            estado.setText("Completando catálogo… " + NumberFormat.getInstance().format(n) + " títulos ya disponibles");
            // 1ª vez: foco al menú y portada con lo que ya hay
            if (primera) {
                if (tilePeliculas != null && getCurrentFocus() == null) tilePeliculas.requestFocus();
                portadaParcial = true;
                prepararDestacadas();       // ya se puede hojear Películas mientras sigue la carga
            }
        });
    }

    /** POST /api/huella: las dos huellas (contenido+ajustes) + ajustes.
     *  Devuelve la de contenido, o null si no se pudo.
     *  403 = la sesión se cerró desde otro equipo: marca para salir. */
    private volatile boolean sesionRechazada = false;

    private String pedirHuellas() {
        try {
            Map<String, String> v = new HashMap<>();
            v.put("v", "1");
            Red.Respuesta r = Red.post("/api/huella", v, sesion.token());
            // 403 is kept in a flag rather than the return value so the caller can tell a closed
            // session apart from a network failure, which both give null.
            if (r.codigo == 403) { sesionRechazada = true; return null; }
            if (r.codigo != 200) return null;
            // Kept for aplicarAjustes and huellaDestacadas; it stays null if the last request
            // failed.
            respuestaHuella = r.json();
            return respuestaHuella.optString("huella", null);
        } catch (Exception e) {
            return null;
        }
    }

    // respuesta de la última huella (una sola llamada).
    private JSONObject respuestaHuella = null;

    // Aplica los ajustes de /api/huella. Sin 'descargados', solo si cambió la huella de ajustes.
    private void aplicarAjustes(boolean descargados) {
        if (respuestaHuella == null || !respuestaHuella.has("huella_ajustes")) return;
        final String hAj = respuestaHuella.optString("huella_ajustes", "");
        final android.content.SharedPreferences prefsPortada =
                getSharedPreferences("dratetor_cache", MODE_PRIVATE);
        // Vigencia: se aplica SIEMPRE (fuera de la huella de ajustes).
        Datos.vencePortada = respuestaHuella.optLong("vence", Datos.vencePortada);
        prefsPortada.edit().putLong("vence_portada", Datos.vencePortada).apply();
        runOnUiThread(this::pintarVence);
        // Without a fresh download, the rest is applied only when the settings fingerprint differs
        // from the saved one.
        if (!descargados && hAj.equals(prefsPortada.getString("huella_ajustes", ""))) return;
        try {
            final JSONObject obj = respuestaHuella;
            Datos.tmdbClave = obj.optString("tmdb_clave", "");
            Datos.epgUrl      = obj.optString("epg_url", "");
            Datos.osClave      = obj.optString("os_clave", "");
            Datos.osUsuario    = obj.optString("os_usuario", "");
            Datos.osContrasena = obj.optString("os_contrasena", "");
            Datos.ordenGrupos.clear();
            org.json.JSONArray og = obj.optJSONArray("orden_grupos");
            if (og != null) for (int k = 0; k < og.length(); k++) Datos.ordenGrupos.add(og.optString(k, ""));
            Datos.slides.clear();
            org.json.JSONArray sl = obj.optJSONArray("destacadas");
            if (sl != null) for (int k = 0; k < sl.length(); k++) {
                org.json.JSONObject s = sl.optJSONObject(k);
                if (s == null) continue;
                Datos.SlideCfg sc = new Datos.SlideCfg();
                sc.tipo = s.optString("tipo", "");
                sc.nombre = s.optString("nombre", "");
                sc.titulo = s.optString("titulo", "");
                sc.texto = s.optString("texto", "");
                sc.imagen = s.optString("imagen", "");
                Datos.slides.add(sc);
            }
            Datos.avisoPortada = obj.optString("aviso", "");
            // Unlike the line above, a missing 'vence' resets expiry to 0 here, which hides the
            // label.
            Datos.vencePortada = obj.optLong("vence", 0);
            // Huella de la portada = la de las destacadas CON SU CONTENIDO (no solo el
            // nombre): mismo contenido, mismo valor.
            StringBuilder pc = new StringBuilder();
            for (Datos.SlideCfg s : Datos.slides)
                pc.append(s.tipo).append('|').append(s.nombre).append('|').append(s.titulo)
                  .append('|').append(s.texto).append('|').append(s.imagen).append(';');
            final String huellaPortada = String.valueOf(pc.toString().hashCode());
            prefsPortada.edit()
                    .putString("huella_ajustes", hAj)
                    .putString("aviso_portada", Datos.avisoPortada)
                    .putLong("vence_portada", Datos.vencePortada)
                    .putString("huella_portada", huellaPortada)
                    .apply();
            runOnUiThread(this::pintarAviso);
            runOnUiThread(this::pintarVence);
        } catch (Exception ignored) { }
    }

    /** Termina con el procesado guardado si se puede leer; si no, con la lista dada y series completas. */
    private void terminarConLigera(List<Canal> canales) {
        List<Canal> proc = null;
        // Reads the TSV that procesarYGuardar just wrote, so Datos gets the light form with
        // episodes kept outside the list. Without a fingerprint (the /api/lista fallback), or if
        // saving failed, huella_proc doesn't name this list, and the file on disk is an older one.
        try { if (!huellaRecibida.isEmpty() && huellaRecibida.equals(getSharedPreferences("dratetor_cache",
                MODE_PRIVATE).getString("huella_proc", ""))) proc = leerProcesado(new File(getFilesDir(), "catalogo_proc.tsv")); }
        catch (Exception ignored) { }
        if (proc != null) terminarCarga(proc);           // ya estaba convertido: abre liviano
        else { Capitulos.limpiar(); Datos.seriesLigeras = false; terminarCarga(canales); }
    }

    private void terminarCarga(List<Canal> canales) {
        // Set before posting to the UI so nothing sees a download in progress once the final list
        // is being loaded.
        Datos.descargando = false;
        runOnUiThread(() -> {
            cargando = false;
            marcarSplashListo();
            Datos.cargar(canales);
            estado.setText("");
            // Posted so the focus request runs after layout, and only if nothing else has focus
            // yet.
            if (tilePeliculas != null) tilePeliculas.post(() -> {
                if (getCurrentFocus() == null) tilePeliculas.requestFocus();
            });
            // Catálogo completo: portada definitiva (con caché).
            portadaParcial = false;
            prepararDestacadas();
            // Guía del día (XMLTV): opcional, solo si configuraste la URL en tu panel
            java.util.Set<String> epgIds = new java.util.HashSet<>();
            for (Canal c : Datos.tv) if (!c.tvgId.isEmpty()) epgIds.add(c.tvgId);
            // The guide loads only when TV channels have tvg ids and the panel set an EPG URL.
            if (!epgIds.isEmpty() && !Datos.epgUrl.isEmpty()) Epg.cargar(Datos.epgUrl, epgIds, null);
        });
    }

    private void cargarLista() {
        cargando = true;
        estado.setText("Cargando tu lista…");
        // The session check and all file and network work run off the UI thread; only the status
        // text is set here.
        Datos.limpiarCompartidos();
        new Thread(() -> {
            // ¿Qué hay de nuevo? Dos huellas en UNA llamada: 'huella' (contenido) y
            // 'huella_ajustes' (TMDb/EPG/Xtream/destacadas).
            String hAct = pedirHuellas();
            // The 403 flag is checked before any cache, so a session closed elsewhere never opens
            // a cached catalog.
            if (sesionRechazada) {
                // 403: la sesión se cerró desde OTRO equipo
                runOnUiThread(() -> {
                    new Sesion(MainActivity.this).cerrar();
                    Intent va = new Intent(MainActivity.this, LoginActivity.class);
                    va.putExtra("mensaje", "Tu sesión se cerró desde otro equipo. Entra de nuevo con tu usuario y contraseña.");
                    // CLEAR_TASK drops every activity of the task, so Back from login can't return
                    // to this screen.
                    va.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(va);
                    finish();
                });
                return;
            }
            // PROCESADOS (TSV chiquito): arranque sin parsear la lista entera
            File fProc = new File(getFilesDir(), "catalogo_proc.tsv");
            String hProcLocal = getSharedPreferences("dratetor_cache", MODE_PRIVATE)
                    .getString("huella_proc", "");
            // The fast path needs a non-empty current fingerprint equal to the one saved with the
            // TSV. Without network (hAct null) it is skipped and the JSON cache is tried next.
            if (hAct != null && !hAct.isEmpty() && hAct.equals(hProcLocal) && fProc.isFile()) {
                List<Canal> proc = null;
                try { proc = leerProcesado(fProc); } catch (Exception ignored) { }
                if (proc != null) {
                    aplicarAjustes(false);
                    // Archivo viejo: se migra en segundo plano; el usuario ya entró.
                    if (procConvertir) {
                        final List<Canal> migrar = proc;
                        new Thread(() -> procesarYGuardar(migrar)).start();
                    }
                    terminarCarga(proc);
                    return;
                }
            }
            // Caché JSON con la misma huella: se procesa y guarda el TSV liviano.
            File fCache = new File(getFilesDir(), "catalogo.json");
            String hCache = getSharedPreferences("dratetor_cache", MODE_PRIVATE)
                    .getString("huella", "");
            if (!hCache.isEmpty() && fCache.isFile()
                    && hCache.equals(hAct != null ? hAct : pedirHuellas())) {
                List<Canal> cache = null;
                try { cache = leerLista2(new FileInputStream(fCache)); } catch (Exception ignored) { }
                if (cache != null) {
                    aplicarAjustes(true);
                    procesarYGuardar(cache);
                    terminarConLigera(cache);
                    return;
                }
            }

            // Pedir la lista al servidor: streaming directo a archivo + parser incremental.
            aplicarAjustes(true);
            List<Canal> remota = null;
            Map<String, String> v = new HashMap<>();
            v.put("partes", "1");   // pide 'contenido_partes' (stream parcial)
            Red.Flujo r = Red.postFlujo("/api/lista2", v, sesion.token());
            // A 403 on the list means the session is no longer valid: salir logs out locally and
            // returns to login.
            if (r.codigo == 403) { runOnUiThread(MainActivity.this::salir); return; }
            if (r.codigo == 200 && r.entrada != null) {
                File cache = new File(getFilesDir(), "catalogo.tmp");
                try (FileOutputStream fos = new FileOutputStream(cache)) {
                    // Leemos por un espejo que copia todo a disco; si leerLista2 sale null,
                    // el archivo se tira.
                    InputStream espejo = new FlujoCopia(r.entrada, fos);
                    // avances: el catálogo se muestra aunque siga la descarga
                    avanceCarga = this::publicarParcial;
                    primerAvisoAvance = true;
                    procesadosAvance = 0;
                    parcialEnPantalla = false;
                    ultimaParcial = null;
                    Datos.descargando = true;   // hay carga en curso
                    remota = leerLista2(espejo);
                    avanceCarga = null;
                    Datos.descargando = false;
                    if (remota != null) {
                        // Drenamos los bytes que quedan en el stream para que la copia en disco quede entera.
                        try { byte[] sobrante = new byte[8192];
                            while (espejo.read(sobrante) != -1) { } } catch (Exception ignored) { }
                    }
                    // Closed explicitly because the rename below runs inside the try block, before
                    // try-with-resources would close the stream.
                    try { fos.close(); } catch (Exception ignored) { }
                    if (remota != null && !huellaRecibida.isEmpty()) {
                        if (fCache.exists()) fCache.delete();
                        if (cache.renameTo(fCache)) {
                            // The fingerprint is stored only after a successful rename, so
                            // "huella" always describes the catalogo.json that is actually on
                            // disk.
                            getSharedPreferences("dratetor_cache", MODE_PRIVATE)
                                    .edit().putString("huella", huellaRecibida).apply();
                        }
                    } else {
                        cache.delete();
                    }
                } catch (Exception ignored) { avanceCarga = null; Datos.descargando = false; remota = null; }
            }
            // Corte a mitad de descarga con parciales YA en pantalla: no se cae al
            // modo-lista; el catálogo parcial sigue y se avisa.
            if (remota == null && parcialEnPantalla && ultimaParcial != null
                    && !ultimaParcial.isEmpty()) {
                final int n = ultimaParcial.size();
                runOnUiThread(() -> {
                    cargando = false;
                    marcarSplashListo();
                    estado.setText("La conexión se cortó con " + NumberFormat.getInstance().format(n)
                            + " títulos. Reabre la app para completar la carga.");
                });
                return;
            }
            List<Canal> lista;
            if (remota != null) {
                lista = remota;
            } else {
                // Respaldo: /api/lista (M3U entera)
                Red.Respuesta resp = Red.get("/api/lista", sesion.token());
                if (resp.codigo == 403) { runOnUiThread(MainActivity.this::salir); return; }
                if (resp.codigo != 200) {
                    final int cod = resp.codigo;
                    runOnUiThread(() -> {
                        cargando = false;
                        marcarSplashListo();
                        estado.setText("No se pudo cargar la lista (código " + cod + "). Toca un cuadro del menú para intentarlo de nuevo.");
                    });
                    return;
                }
                lista = null;
                try { lista = M3uParser.parse(new java.io.ByteArrayInputStream(resp.cuerpo.getBytes("UTF-8"))); }
                catch (Exception ignored) { }
            }
            if (lista == null) {
                runOnUiThread(() -> {
                    cargando = false;
                    marcarSplashListo();
                    estado.setText("La lista del servidor no se pudo leer.");
                });
                return;
            }
            aplicarAjustes(true);
            // Se procesa y guarda el TSV liviano antes de abrir el catálogo.
            procesarYGuardar(lista);
            terminarConLigera(lista);
        }).start();
    }

    /** Asegura tipo y preparación de series en toda la lista y guarda el TSV liviano. */
    private void procesarYGuardar(List<Canal> canales) {
        try {
            for (Canal cc : canales) {
                if (cc.tipo < 0) cc.tipo = Datos.tipoDe(cc);
                if (cc.tipo == Datos.SERIES) Series.preparar(cc);
            }
            guardarProcesado(canales);
        } catch (Exception ignored) { }
    }

    // ===== Procesados (ligero = capítulos separados) y capitulos.tsv + índice =====
    private static final String PROC_LIVIANO_MAGIC = "MSPROC2";
    private static final String PROC_MAGIC = "MSPROC1";   // formato viejo
    private boolean procConvertir = false;   // abrió archivo VIEJO: migrar en silencio y re-guardar

    /** Línea tabulada (11 campos) de un Canal. */
    static String lineaDeCanal(Canal x) {
        // The field order here must match the indexes read in canalDeLinea: 0 to 5 text, 6 Xtream
        // flag, 7 type, 8 base series, 9 season, 10 episode.
        return esc(x.nombre) + "\t" + esc(x.grupo) + "\t" + esc(x.logo) + "\t" + esc(x.url) + "\t"
                + esc(x.fuente) + "\t" + esc(x.tvgId) + "\t" + (x.deXtream ? "1" : "0") + "\t"
                + x.tipo + "\t" + esc(x.baseSerie) + "\t" + x.temporada + "\t" + x.episodio + "\n";
    }

    /** Canal de una línea tabulada. null si la línea es basura. */
    static Canal canalDeLinea(String ln) {
        if (ln == null || ln.isEmpty()) return null;
        // The -1 limit keeps trailing empty fields, so a line always has 11 parts even when the
        // last values are blank.
        String[] c = ln.split("\t", -1);
        if (c.length < 11) return null;
        Canal x = new Canal(desesc(c[0]), desesc(c[1]), desesc(c[2]), desesc(c[3]),
                desesc(c[4]), desesc(c[5]));
        x.deXtream = "1".equals(c[6]);
        x.adulto = Datos.esGrupoAdulto(x.grupo);   // el TSV no lo guarda: sale del grupo, como en la lista
        // An unreadable type becomes -1, which later code treats as "not yet classified" and
        // recomputes with Datos.tipoDe.
        try { x.tipo = Integer.parseInt(c[7]); } catch (Exception e) { x.tipo = -1; }
        String baseSerie = desesc(c[8]);
        // Season and episode are read only for series lines; if they are not numbers, the Canal
        // defaults stay.
        if (!baseSerie.isEmpty()) {
            x.baseSerie = Datos.compartir(baseSerie);
            try { x.temporada = Integer.parseInt(c[9]); x.episodio = Integer.parseInt(c[10]); }
            catch (Exception ignored) { }
        }
        return x;
    }

    /**
     * Guarda el TSV liviano: agrupa los episodios por serie en catalogo_capitulos.tsv
     * + índice, y deja catalogo_proc.tsv (cabecera + no-series + solo el capítulo
     * inicial de cada serie) listo para la próxima apertura.
     */
    private void guardarProcesado(List<Canal> canales) throws Exception {
        // Without a fingerprint nothing is written, so huella_proc can never point at a TSV that
        // has no fingerprint in its header.
        if (huellaRecibida == null || huellaRecibida.isEmpty()) return;
        File dir = getFilesDir();

        // 1) Agrupar episodios por serie
        java.util.Map<String, java.util.List<Canal>> episPorSerie = new java.util.LinkedHashMap<>();
        for (Canal s : canales) {
            if (s.tipo != Datos.SERIES) continue;
            // Series are grouped case-insensitively by base name, falling back to the channel name
            // when baseSerie is null.
            String key = (s.baseSerie != null ? s.baseSerie : s.nombre).toLowerCase();
            java.util.List<Canal> lista = episPorSerie.get(key);
            if (lista == null) { lista = new java.util.ArrayList<>(); episPorSerie.put(key, lista); }
            lista.add(s);
        }
        java.util.Set<Canal> iniciales = new java.util.HashSet<>();
        for (java.util.List<Canal> eps : episPorSerie.values()) {
            // Sorted by season, then episode, so eps.get(0) is the lowest season and episode and
            // is the only one kept in catalogo_proc.tsv.
            eps.sort((p, q) -> p.temporada != q.temporada ? p.temporada - q.temporada : p.episodio - q.episodio);
            iniciales.add(eps.get(0));  // solo el capítulo inicial queda en el canónico
        }

        // 2) Temporales
        File tmpCap    = new File(dir, "catalogo_capitulos.tmp");
        File fCap      = new File(dir, "catalogo_capitulos.tsv");
        File tmpNomCap = new File(dir, "catalogo_series_idx.tmp");
        File fNomCap   = new File(dir, "catalogo_series_idx.tsv");
        java.util.Map<String, long[]> indice = new java.util.LinkedHashMap<>();

        // 3) Pasada A: capítulos agrupados por serie a capitulos.tsv + índice
        try (FileOutputStream out = new FileOutputStream(tmpCap)) {
            long off = 0;
            for (java.util.Map.Entry<String, java.util.List<Canal>> ent : episPorSerie.entrySet()) {
                // Offsets are UTF-8 byte positions in catalogo_capitulos.tsv. Example: if the
                // first series has 3 lines of 100 bytes each, the next series starts at 300. The
                // episodes must be written with the same encoding as the one used to count.
                indice.put(ent.getKey(), new long[] { off, ent.getValue().size() });
                for (Canal cap : ent.getValue()) {
                    byte[] bytes = lineaDeCanal(cap).getBytes(java.nio.charset.StandardCharsets.UTF_8);
                    out.write(bytes);
                    off += bytes.length;
                }
            }
        }
        try (java.io.BufferedWriter wNom = new java.io.BufferedWriter(
                new java.io.OutputStreamWriter(new java.io.FileOutputStream(tmpNomCap),
                java.nio.charset.StandardCharsets.UTF_8))) {
            for (java.util.Map.Entry<String, long[]> e : indice.entrySet())
                wNom.write(esc(e.getKey()) + "\t" + e.getValue()[0] + "\t" + e.getValue()[1] + "\n");
        }

        // 4) Pasada B: catalogo_proc.tsv (cabecera + películas + series con solo inicial)
        File tmpProc = new File(dir, "catalogo_proc.tmp");
        File fProc   = new File(dir, "catalogo_proc.tsv");
        try (java.io.BufferedWriter w = new java.io.BufferedWriter(
                new java.io.OutputStreamWriter(new java.io.FileOutputStream(tmpProc),
                java.nio.charset.StandardCharsets.UTF_8))) {
            w.write(PROC_LIVIANO_MAGIC + "\n");
            w.write("#huella\t" + esc(huellaRecibida) + "\n");
            w.write("#tmdb\t" + esc(Datos.tmdbClave) + "\n");
            w.write("#epg\t" + esc(Datos.epgUrl) + "\n");
            w.write("#osc\t" + esc(Datos.osClave) + "\n");
            w.write("#osu\t" + esc(Datos.osUsuario) + "\n");
            w.write("#osp\t" + esc(Datos.osContrasena) + "\n");
            for (String g : Datos.ordenGrupos) w.write("#orden\t" + esc(g) + "\n");
            for (Datos.SlideCfg sl : Datos.slides)
                w.write("#slide\t" + esc(sl.tipo) + "\t" + esc(sl.nombre) + "\t" + esc(sl.titulo)
                        + "\t" + esc(sl.texto) + "\t" + esc(sl.imagen) + "\n");
            w.write("#FIN\n");
            for (Canal c : canales) {
                // All other episodes live only in catalogo_capitulos.tsv, reached through the
                // index.
                if (c.tipo == Datos.SERIES && !iniciales.contains(c)) continue;  // episodio suelto: NO va al TSV
                w.write(lineaDeCanal(c));
            }
        }

        // 5) Todo se escribió completo, ahora sí se reemplaza
        if (fCap.exists()) fCap.delete();
        tmpCap.renameTo(fCap);
        if (fNomCap.exists()) fNomCap.delete();
        tmpNomCap.renameTo(fNomCap);
        if (fProc.exists()) fProc.delete();
        // huella_proc is updated only if the new TSV is in place. Otherwise the old fingerprint no
        // longer matches, and the next start re-parses.
        if (tmpProc.renameTo(fProc))
            getSharedPreferences("dratetor_cache", MODE_PRIVATE)
                    .edit().putString("huella_proc", huellaRecibida).apply();
        else tmpProc.delete();
    }

    /** Lee el TSV liviano. Cualquier inconsistencia → null. */
    private java.util.List<Canal> leerProcesado(File f) throws Exception {
        // Reset on every call so an earlier read of an old-format file doesn't trigger a migration
        // again. Note that '#huella' also overwrites huellaRecibida.
        procConvertir = false;
        List<Canal> lista = new ArrayList<>();
        List<String> ordenServidor = new ArrayList<>();
        List<Datos.SlideCfg> slides = new ArrayList<>();
        String tmdbV = "", epgV = "", osCv = "", osUv = "", osPv = "";
        boolean esLiviano = false;

        try (java.io.BufferedReader r = new java.io.BufferedReader(
                new java.io.InputStreamReader(new java.io.FileInputStream(f),
                java.nio.charset.StandardCharsets.UTF_8))) {
            String magic = r.readLine();
            if (magic == null || !(magic.equals(PROC_MAGIC) || magic.equals(PROC_LIVIANO_MAGIC))) return null;
            esLiviano = magic.equals(PROC_LIVIANO_MAGIC);
            String ln;
            boolean enCabecera = true;
            while ((ln = r.readLine()) != null) {
                if (enCabecera) {
                    if (ln.equals("#FIN")) { enCabecera = false; continue; }
                    String[] c = ln.split("\t", -1);
                    // Header lines with fewer than two fields, and unknown tags, are ignored
                    // rather than rejected.
                    if (c.length < 2) continue;
                    String d = desesc(c[1]);
                    switch (c[0]) {
                        case "#huella":  huellaRecibida = d; break;
                        case "#tmdb":    tmdbV = d; break;
                        case "#epg":     epgV = d; break;
                        case "#osc":     osCv = d; break;
                        case "#osu":     osUv = d; break;
                        case "#osp":     osPv = d; break;
                        case "#orden":   ordenServidor.add(d); break;
                        case "#slide":
                            if (c.length >= 6) {
                                Datos.SlideCfg sl = new Datos.SlideCfg();
                                sl.tipo = desesc(c[1]); sl.nombre = desesc(c[2]);
                                sl.titulo = desesc(c[3]); sl.texto = desesc(c[4]); sl.imagen = desesc(c[5]);
                                slides.add(sl);
                            }
                            break;
                    }
                } else {
                    Canal cc = canalDeLinea(ln);
                    if (cc != null) lista.add(cc);
                }
            }
        }
        // An empty catalog, or a light file whose episode store can't be prepared, counts as
        // unreadable. Datos is modified only after these checks pass.
        if (lista.isEmpty()) return null;
        if (esLiviano) {
            Capitulos.preparar(getFilesDir());
            if (!Capitulos.activo()) return null;
        } else {
            Capitulos.limpiar();
            // Older format: episodes are all inline, so the episode store is cleared and the
            // caller re-saves in the new format.
            procConvertir = true;   // archivo VIEJO: el llamador migra en silencio
        }
        Datos.seriesLigeras = esLiviano;
        Datos.tmdbClave = tmdbV;
        Datos.epgUrl = epgV;
        Datos.osClave = osCv; Datos.osUsuario = osUv; Datos.osContrasena = osPv;
        Datos.ordenGrupos.clear();
        Datos.ordenGrupos.addAll(ordenServidor);
        Datos.slides.clear();
        Datos.slides.addAll(slides);
        return lista;
    }

    // ===== Escape de campos para el .tsv (\t \n \r \\) =====
    /** Escape de campos TSV; sin nada que escapar devuelve el texto tal cual. */
    private static String esc(String s) {
        // null is written as an empty field; on reading, it comes back as "", not null.
        if (s == null) return "";
        // Fast path: most fields contain none of the four characters and are returned unchanged.
        if (s.indexOf('\\') < 0 && s.indexOf('\t') < 0
                && s.indexOf('\n') < 0 && s.indexOf('\r') < 0) return s;
        // The backslash is escaped first, so the backslashes added for tab and newline are not
        // escaped again. Example: "a<TAB>b" is written as a\tb.
        return s.replace("\\", "\\\\").replace("\t", "\\t")
                .replace("\n", "\\n").replace("\r", "\\r");
    }

    /** Inversa: \t \n \r \\ vuelven; cualquier otro \X queda como X. */
    static String desesc(String s) {
        if (s == null || s.indexOf('\\') < 0) return s == null ? "" : s;
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            // A backslash at the very end of the field has no pair and is kept as is.
            if (ch == '\\' && i + 1 < s.length()) {
                char n = s.charAt(++i);
                switch (n) {
                    case 't': sb.append('\t'); break;
                    case 'n': sb.append('\n'); break;
                    case 'r': sb.append('\r'); break;
                    default: sb.append(n);
                }
            } else sb.append(ch);
        }
        return sb.toString();
    }

    /** Copia al pasar: todo lo que el parser lee del stream también queda escrito en la copia. */
    private static class FlujoCopia extends java.io.FilterInputStream {
        private final java.io.OutputStream copia;
        FlujoCopia(java.io.InputStream original, java.io.OutputStream copia) {
            super(original);
            this.copia = copia;
        }
        @Override public int read() throws java.io.IOException {
            int b = super.read();
            if (b != -1) copia.write(b);
            return b;
        }
        @Override public int read(byte[] buf, int off, int len) throws java.io.IOException {
            int n = super.read(buf, off, len);
            // read may return -1 at the end of the stream or 0, so only positive counts are
            // copied.
            if (n > 0) copia.write(buf, off, n);
            return n;
        }
    }

    // ================== Actualizacion ==================
    private void revisarActualizacion() { Actualizacion.revisar(this); }

    // ================== Menu de la portada ==================
    private void construirMenu() {
        LinearLayout menu = findViewById(R.id.menu);
        menuPortada = menu;
        String[] nombres = { Idioma.t("peliculas"), Idioma.t("series"), Idioma.t("canales_tv"),
                Idioma.t("favoritos"), Idioma.t("historial"), Idioma.t("ajustes") };
        int[] iconos = {
                R.drawable.icono_peliculas, R.drawable.icono_series,
                R.drawable.icono_tv, R.drawable.icono_favorito,
                R.drawable.icono_reloj, R.drawable.icono_ajustes };
        float dp = getResources().getDisplayMetrics().density;
        for (int i = 0; i < nombres.length; i++) {
            final int posicion = i;
            LinearLayout t = new LinearLayout(this);
            t.setOrientation(LinearLayout.VERTICAL);
            t.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams((int) (126 * dp),
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            if (i > 0) lp.setMarginStart((int) (12 * dp));
            t.setLayoutParams(lp);
            t.setPadding((int) (10 * dp), (int) (12 * dp), (int) (10 * dp), (int) (12 * dp));
            t.setBackgroundResource(R.drawable.fondo_tile);
            t.setFocusable(true);
            t.setClickable(true);

            android.widget.ImageView icono = new android.widget.ImageView(this);
            icono.setLayoutParams(new LinearLayout.LayoutParams((int) (46 * dp), (int) (46 * dp)));
            icono.setImageResource(iconos[i]);
            t.addView(icono);

            TextView tv = new TextView(this);
            tv.setText(nombres[i]);
            tv.setTextColor(Color.WHITE);
            tv.setTextSize(15);
            tv.setTypeface(Typeface.DEFAULT_BOLD);
            LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp2.topMargin = (int) (7 * dp);
            tv.setLayoutParams(lp2);
            t.addView(tv);

            t.setOnClickListener(v -> tocarSeccion(posicion));
            t.setOnFocusChangeListener((v, f) -> {
                v.animate().scaleX(f ? 1.07f : 1f).scaleY(f ? 1.07f : 1f).setDuration(150).start();
                // Tile 2 swaps to a focus image; other tiles are tinted when focused, except tile
                // 1.
                if (posicion == 2) {
                    // Canales: en foco cambia de imagen, sin tinta
                    icono.clearColorFilter();
                    icono.setImageResource(f ? R.drawable.icono_tv_foco : R.drawable.icono_tv);
                } else if (f && posicion != 1) {
                    // Series va sin tinta
                    icono.setColorFilter(0xFF141414, android.graphics.PorterDuff.Mode.SRC_IN);
                } else {
                    icono.clearColorFilter();
                }
            });
            menu.addView(t);
            // The first tile is movies; it receives focus at start and whenever the menu comes
            // back.
            if (i == 0) tilePeliculas = t;
        }
    }

    // Abre el diseño nuevo (CatalogoNuevoActivity) en modo FAVORITOS
    private void abrirFavoritos() {
        Intent it = new Intent(this, CatalogoNuevoActivity.class);
        it.putExtra("favoritos", true);
        startActivity(it);
    }

    /**
     * Maps the menu tile position to the section code used by abrirSeccion. Example: tile 0
     * (movies) opens section 2.
     */
    private void tocarSeccion(int posicion) {
        switch (posicion) {
            case 0: abrirSeccion(Datos.PELICULAS); break;     // Películas
            case 1: abrirSeccion(Datos.SERIES); break;     // Series
            case 2: abrirSeccion(Datos.TV); break;     // Canales de TV
            case 3: abrirFavoritos(); break;    // Favoritos
            case 4: startActivity(new Intent(this, HistorialActivity.class)); break;
            case 5: startActivity(new Intent(this, AjustesActivity.class)); break;
        }
    }

    // ================== Portada rotatoria con destacadas ==================
    private void pintarVence() {
        if (venceTxt == null) return;
        if (Datos.vencePortada <= 0) { venceTxt.setVisibility(android.view.View.GONE); return; }
        String f = new java.text.SimpleDateFormat("dd/MM/yy", java.util.Locale.US)
                .format(new java.util.Date(Datos.vencePortada * 1000L));
        // Expiry is stored in seconds, so it is multiplied by 1000 for Date. Zero or a negative
        // value hides the label.
        venceTxt.setText(Idioma.t("vence") + " " + f);
        venceTxt.setVisibility(android.view.View.VISIBLE);
    }

    private void pintarAviso() {
        if (avisoTxt == null) return;
        String aviso = Datos.avisoPortada == null ? "" : Datos.avisoPortada.trim();
        if (aviso.isEmpty()) { avisoTxt.setVisibility(android.view.View.GONE); return; }
        avisoTxt.setVisibility(android.view.View.VISIBLE);
        // el texto CORRE (marquesina)
        avisoTxt.setText(aviso);
        avisoTxt.setSelected(true);
        avisoTxt.post(() -> {
            // Posted so the width is measured after layout. A box that isn't measured yet keeps
            // the single copy.
            if (avisoTxt.getWidth() <= 0) return;
            float w = avisoTxt.getPaint().measureText(aviso);
            if (w <= 0) return;
            // repite el aviso hasta pasar 2 anchos del recuadro: el corrido no se corta
            StringBuilder sb = new StringBuilder(aviso);
            // Example: 300 px text, 40 px separator, 800 px box: 300, 640, 980, 1320, 1660, so
            // five copies to reach 1600.
            while (w < avisoTxt.getWidth() * 2) {
                sb.append("   •   ").append(aviso);
                w += avisoTxt.getPaint().measureText("   •   " + aviso);
            }
            if (sb.length() > aviso.length()) { avisoTxt.setText(sb.toString()); avisoTxt.setSelected(true); }
        });
    }

    private void construirPuntos() {
        construirPuntos(destacadas.size());
    }
    private void construirPuntos(int cuantos) {
        LinearLayout lay = findViewById(R.id.puntos);
        lay.removeAllViews();
        float dp = getResources().getDisplayMetrics().density;
        // Rebuilt for each new cover, so the array length equals the slide count at that moment.
        puntos = new View[cuantos];
        for (int i = 0; i < cuantos; i++) {
            View p = new View(this);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams((int) (10 * dp), (int) (10 * dp));
            if (i > 0) lp.setMarginStart((int) (9 * dp));
            p.setLayoutParams(lp);
            p.setBackgroundResource(R.drawable.punto);
            lay.addView(p);
            puntos[i] = p;
        }
    }

    // true mientras el catálogo está a medias: la portada no sale del caché
    // y lo que se arme entonces no se guarda.
    private boolean portadaParcial = false;

    private void prepararDestacadas() {
        // The saved cover is used only with the full catalog; a partial one always rebuilds.
        if (!portadaParcial) {
            java.util.List<Destacada> cache = leerPortadaGuardada();
            if (cache != null) { aplicarDestacadas(cache, /*guardar=*/false); return; }  // instantáneo
        }
        // sin caché válido: las slides del panel, o el modo automático si no hay
        if (!Datos.slides.isEmpty()) prepararDestacadasElegidas();
        else prepararDestacadasAuto();
    }

    /** Clave de la portada: depende del CATÁLOGO, del contenido de las DESTACADAS
     *  y del IDIOMA. Cambió cualquiera → se recalcula. */
    private String clavePortada() {
        // Changing the fixed suffix invalidates every saved cover, because no stored key can match
        // any more.
        return (huellaRecibida == null ? "" : huellaRecibida) + "|" + huellaDestacadas()
                + "|" + Idioma.actual + "|v7";
    }

    // Huella del CONTENIDO de las destacadas de la última respuesta de /api/huella.
    // Sin esa respuesta cae al valor que se guardó.
    private String huellaDestacadas() {
        if (respuestaHuella != null) {
            org.json.JSONArray sl = respuestaHuella.optJSONArray("destacadas");
            if (sl != null) {
                StringBuilder pc = new StringBuilder();
                for (int k = 0; k < sl.length(); k++) {
                    org.json.JSONObject s = sl.optJSONObject(k);
                    if (s == null) continue;
                    pc.append(s.optString("tipo", "")).append('|').append(s.optString("nombre", ""))
                      .append('|').append(s.optString("titulo", "")).append('|')
                      .append(s.optString("texto", "")).append('|').append(s.optString("imagen", ""))
                      .append(';');
                }
                return String.valueOf(pc.toString().hashCode());
            }
        }
        // Fallback when there is no fresh response: the value aplicarAjustes stored, or "0" if it
        // never ran.
        return getSharedPreferences("dratetor_cache", MODE_PRIVATE)
                .getString("huella_portada", "0");
    }

    // TSV con las destacadas ya armadas (se relee sin internet).
    // Línea 1 = clave; después, por destacada: titulo, genero, datos, sinopsis, fondoUrl,
    // esPromo(0/1), proximamente(0/1), urlCanal, deTmdb(0/1). (escape \ \t \n \r)
    private void guardarPortada(java.util.List<Destacada> lista) {
        try {
            // Written to a temporary file and renamed, so a half-written cover never carries a
            // valid key.
            File tmp = new File(getFilesDir(), "portada_guardada.tmp");
            File f = new File(getFilesDir(), "portada_guardada.tsv");
            try (java.io.BufferedWriter w = new java.io.BufferedWriter(
                    new java.io.OutputStreamWriter(new java.io.FileOutputStream(tmp),
                    java.nio.charset.StandardCharsets.UTF_8))) {
                w.write("#clave\t" + esc(clavePortada()) + "\n");
                // Bitmaps and fondoRes are not stored; aplicarDestacadas downloads each fondoUrl
                // again when the cache is used.
                for (Destacada d : lista) {
                    w.write(esc(d.titulo) + "\t" + esc(d.genero) + "\t" + esc(d.datos) + "\t"
                            + esc(d.sinopsis) + "\t" + esc(d.fondoUrl) + "\t"
                            + (d.esPromo ? "1" : "0") + "\t" + (d.proximamente ? "1" : "0") + "\t"
                            + esc(d.urlCanal) + "\t" + (d.deTmdb ? "1" : "0") + "\n");
                }
            }
            if (f.exists()) f.delete();
            if (!tmp.renameTo(f)) tmp.delete();
        } catch (Exception ignored) { }
    }

    // Trae las destacadas guardadas SI la clave coincide. null si no hay o no sirven.
    private java.util.List<Destacada> leerPortadaGuardada() {
        File f = new File(getFilesDir(), "portada_guardada.tsv");
        if (!f.exists()) return null;
        java.util.List<Destacada> lista = new java.util.ArrayList<>();
        try (java.io.BufferedReader r = new java.io.BufferedReader(
                new java.io.InputStreamReader(new java.io.FileInputStream(f),
                java.nio.charset.StandardCharsets.UTF_8))) {
            String pr = r.readLine();
            // The saved header is compared with the escaped current key. A different catalog,
            // different slide content or a different language all reject the file.
            if (pr == null || !pr.equals("#clave\t" + esc(clavePortada()))) return null;   // otra portada / otro idioma
            String ln;
            while ((ln = r.readLine()) != null) {
                if (ln.isEmpty()) continue;
                String[] c = ln.split("\t", -1);
                // Lines with fewer than 8 fields are skipped. The ninth field is optional and
                // defaults deTmdb to false.
                if (c.length < 8) continue;   // línea incompleta
                Destacada d = new Destacada();
                d.titulo = desesc(c[0]); d.genero = desesc(c[1]); d.datos = desesc(c[2]);
                d.sinopsis = desesc(c[3]); d.fondoUrl = desesc(c[4]);
                d.esPromo = "1".equals(c[5]); d.proximamente = "1".equals(c[6]); d.urlCanal = desesc(c[7]);
                d.deTmdb = c.length >= 9 && "1".equals(c[8]);
                lista.add(d);
            }
        } catch (Exception e) { return null; }
        return lista.isEmpty() ? null : lista;
    }

    // Busca el canal real de una destacada. TMDb o nombre que ya no existe ⇒ null.
    private Canal canalDeDestacada(Destacada d) {
        // A slide built from TMDb has no panel channel, so no title search is tried.
        if (d.deTmdb) return null;   // TMDb: no hay película del panel detrás
        if (d.urlCanal != null && !d.urlCanal.isEmpty()) {
            for (Canal c : Datos.peliculas) if (d.urlCanal.equals(c.url)) return c;
            for (Canal c : Datos.series)    if (d.urlCanal.equals(c.url)) return c;
        }
        // When the URL is empty or no longer in the catalog, the match falls back to the title.
        return buscarCanalPortada(d.titulo);
    }

    // Llave de comparación de títulos: minúsculas, solo letras y dígitos, con un
    // espacio donde hubo cualquier otro carácter.
    private static String llaveTitulo(String s) {
        String x = Descripciones.limpiarTitulo(s).toLowerCase().trim();
        StringBuilder sb = new StringBuilder(x.length());
        // Example: "Spider-Man: Home" becomes "spider man home". Runs of non-alphanumeric
        // characters collapse into one space, and nothing is added at the start or end.
        boolean sep = false;   // pedir un espacio ANTES del siguiente bloque de letras
        for (int i = 0; i < x.length(); i++) {
            char c = x.charAt(i);
            if (Character.isLetterOrDigit(c)) {
                if (sep && sb.length() > 0) sb.append(' ');
                sb.append(c); sep = false;
            } else sep = true;
        }
        return sb.toString();
    }

    /** 0 = no parecen el mismo título; si no, % de cobertura. Exige contención
     *  en cualquier dirección y que el más corto tenga al menos 4 caracteres. */
    private static int puntosTitulo(String llaveA, String llaveB) {
        // Example: "matrix" against "the matrix" gives 6*100/10 = 60. "batman" against "batman
        // begins" gives 600/13 = 46.
        if (!llaveA.contains(llaveB) && !llaveB.contains(llaveA)) return 0;
        int corto = Math.min(llaveA.length(), llaveB.length());
        // Very short keys are rejected even when contained, so two- or three-letter titles don't
        // match everything.
        if (corto < 4) return 0;
        return corto * 100 / Math.max(llaveA.length(), llaveB.length());
    }

    private Canal buscarCanalPortada(String nombre) {
        return buscarCanalPortada(nombre, Datos.peliculas, Datos.series);
    }

    // Coincidencia exacta primero (películas, luego series); si no hay, la de mayor
    // cobertura, con un mínimo de 50%.
    private Canal buscarCanalPortada(String nombre, java.util.List<Canal> pelis, java.util.List<Canal> series) {
        String llave = llaveTitulo(nombre);
        if (llave.isEmpty()) return null;
        for (Canal c : pelis) if (llaveTitulo(c.nombre).equals(llave)) return c;
        for (Canal c : series) if (llaveTitulo(c.nombre).equals(llave)) return c;
        // Starting at 49 with a strict > means at least 50 is needed. On a tie the first match
        // wins, movies before series.
        Canal mejor = null; int pts = 49;
        for (Canal c : pelis) {
            int p = puntosTitulo(llaveTitulo(c.nombre), llave);
            if (p > pts) { pts = p; mejor = c; }
        }
        for (Canal c : series) {
            int p = puntosTitulo(llaveTitulo(c.nombre), llave);
            if (p > pts) { pts = p; mejor = c; }
        }
        return mejor;
    }

    // Info COMPLETA -> slide (mismos datos que la ficha de peli: año/genero/dur + sinopsis + fondo)
    private Destacada destacadaDe(Canal c, Descripciones.Info info, boolean proximamente) {
        Destacada d = new Destacada();
        d.titulo = (info.titulo != null && !info.titulo.isEmpty()) ? info.titulo : Descripciones.limpiarTitulo(c.nombre);
        d.genero = info.genero;
        d.proximamente = info.proximamente || proximamente;
        StringBuilder s = new StringBuilder();
        if (!info.duracion.isEmpty()) s.append(info.duracion);
        if (!info.detalle.isEmpty()) { if (s.length() > 0) s.append(" · "); s.append(info.detalle); }
        d.datos = s.toString();
        d.sinopsis = info.texto;
        d.fondoUrl = info.fondo;
        return d;
    }

    /** Modo panel: arma la portada con las slides elegidas (max 8).
     *  Las fichas se piden en paralelo; las promos con imagen no pegan red.
     *  Promo sin imagen se omite. Si al final NINGUNA slide salió, cae al modo automático. */
    private void prepararDestacadasElegidas() {
        java.util.List<Datos.SlideCfg> slides = new java.util.ArrayList<>(Datos.slides);
        // Reversed and then cut, so at most the 8 most recently saved slides are shown, newest
        // first.
        java.util.Collections.reverse(slides);  // la última guardada va primero
        if (slides.size() > 8) slides.subList(8, slides.size()).clear();
        // Each result goes into its slide's own position, so the order stays the same whatever
        // order the lookups finish in.
        final Destacada[] fichas = new Destacada[slides.size()];
        final boolean laParcial = portadaParcial;
        final int[] pendientes = {0};       // búsquedas en vuelo
        // While the loop is still dispatching, pendientes can drop to 0 between lookups; this flag
        // keeps the cover from being emitted too early.
        final boolean[] leyendo = {true};   // el bucle aún reparte
        final boolean[] emitido = {false};  // ya salió la portada (una sola vez)

        final Runnable intentar = () -> {
            if (leyendo[0] || emitido[0] || pendientes[0] > 0) return;
            // se armó con el catálogo parcial pero la carga ya terminó: no se aplica
            if (laParcial && !portadaParcial) return;
            emitido[0] = true;
            java.util.List<Destacada> viva = new java.util.ArrayList<>();
            for (Destacada d : fichas) if (d != null) viva.add(d);
            // If no slide produced a card, the automatic mode is used instead.
            if (viva.isEmpty()) prepararDestacadasAuto();   // ninguna salió: modo automático
            else aplicarDestacadas(viva, !portadaParcial);  // parcial sin caché; completa → guarda
        };

        // Snapshots, so the lookup thread doesn't walk the catalog lists while a new load replaces
        // them.
        final java.util.List<Canal> pPelis = new java.util.ArrayList<>(Datos.peliculas);
        final java.util.List<Canal> pSeries = new java.util.ArrayList<>(Datos.series);
        new Thread(() -> {
            for (int i = 0; i < slides.size(); i++) {
            final Datos.SlideCfg sl = slides.get(i);
            if ("promo".equals(sl.tipo)) {
                if (sl.imagen == null || sl.imagen.isEmpty()) continue;   // promo sin imagen: se omite
                Destacada d = new Destacada();
                d.esPromo = true;
                d.titulo = sl.titulo; d.sinopsis = sl.texto; d.fondoUrl = sl.imagen;
                fichas[i] = d;
            } else if (portadaParcial) {
                // PARCIAL: solo ficha por nombre en TMDb (película y, si no, serie)
                if (sl.nombre == null || sl.nombre.trim().isEmpty()
                        || Datos.tmdbClave == null || Datos.tmdbClave.isEmpty()) continue;   // sin nombre o sin clave
                Canal q = new Canal(sl.nombre, "", "", "", "TMDb");
                pendientes[0]++;
                final int idx = i;
                Descripciones.buscarCompleta(q, false, info -> {
                    if (destruida) return;
                    // A missing card, or one without a backdrop, is looked up again as a series
                    // before the slide is dropped.
                    if (info == null || info.fondo.isEmpty()) {
                        // sin ficha de película: se prueba como serie
                        Descripciones.buscarCompleta(q, true, info2 -> {
                            if (destruida) return;
                            if (info2 != null && !info2.fondo.isEmpty()) {
                                Destacada d = destacadaDe(q, info2, false);
                                d.deTmdb = true;
                                fichas[idx] = d;
                            }
                            pendientes[0]--; intentar.run();
                        });
                    } else {
                        Destacada d = destacadaDe(q, info, false);
                        d.deTmdb = true;   // datos de TMDb, sin canal del panel
                        fichas[idx] = d;
                        pendientes[0]--; intentar.run();
                    }
                });
            } else {
                // Catálogo completo: primero el canal del panel; si no existe, la ficha de
                // TMDb por nombre marcada como próximamente.
                Canal c = buscarCanalPortada(sl.nombre, pPelis, pSeries);
                // No panel channel: the TMDb card is still shown, marked as upcoming and with no
                // channel behind it.
                if (c == null) {
                    if (!portadaParcial && sl.nombre != null && !sl.nombre.trim().isEmpty()
                            && Datos.tmdbClave != null && !Datos.tmdbClave.isEmpty()) {
                        Canal q = new Canal(sl.nombre, "", "", "", "TMDb");
                        pendientes[0]++;
                        final int idx = i;
                        Descripciones.buscarCompleta(q, false, info -> {
                            if (destruida) return;
                            if (info != null && !info.fondo.isEmpty()) {
                                Destacada d = destacadaDe(q, info, true);
                                d.deTmdb = true;
                                fichas[idx] = d;
                            }
                            pendientes[0]--; intentar.run();
                        });
                    }
                    continue;
                }
                final boolean eraSerie = pSeries.contains(c);
                pendientes[0]++;
                final int idx = i;
                Descripciones.buscarCompleta(c, eraSerie, info -> {
                    if (destruida) return;
                    // 1) Ficha completa con fondo
                    if (info != null && !info.fondo.isEmpty()) {
                        Destacada d = destacadaDe(c, info, false);
                        d.urlCanal = c.url != null ? c.url : "";
                        fichas[idx] = d;
                    // 2) Sin ficha: el póster del panel
                    } else if (c.logo != null && !c.logo.isEmpty()) {
                        Destacada d = new Destacada();
                        d.titulo = Descripciones.limpiarTitulo(c.nombre);
                        d.fondoUrl = c.logo;
                        d.urlCanal = c.url != null ? c.url : "";
                        fichas[idx] = d;
                    }
                    pendientes[0]--; intentar.run();
                });
            }
            }
            // Runs once more after the loop, in case every lookup already finished or none was
            // started.
            leyendo[0] = false;
            intentar.run();
        }).start();
    }

    private void prepararDestacadasAuto() {
        // Automatic mode needs a TMDb key and at least one movie; otherwise the current cover is
        // left as is.
        if (Datos.tmdbClave == null || Datos.tmdbClave.isEmpty() || Datos.peliculas.isEmpty()) return;
        // Primero las películas cuya fuente menciona "cine"
        java.util.List<Canal> pool = new java.util.ArrayList<>();
        // Every movie whose source mentions "cine" goes in, even more than 10, and the list is cut
        // to 10 afterwards.
        for (Canal c : Datos.peliculas)
            if (c.fuente != null && c.fuente.toLowerCase().contains("cine")) pool.add(c);
        // Rellena con el resto del catálogo hasta 10
        for (Canal c : Datos.peliculas) {
            if (pool.size() >= 10) break;
            if (!pool.contains(c)) pool.add(c);
        }
        if (pool.size() > 10) pool = new java.util.ArrayList<>(pool.subList(0, 10));

        final java.util.List<Destacada> lista = new java.util.ArrayList<>();
        final boolean laParcial = portadaParcial;   // a mitad de carga no se guarda en caché
        // Counts the lookups still due; with emitido it makes the cover come out only once.
        final int[] pendientes = {pool.size()};
        final boolean[] emitido = {false};
        for (final Canal c : pool) {
            Descripciones.buscarCompleta(c, false, info -> {
                if (destruida) return;
                // Callbacks can arrive from several threads, so the list, the counter and the flag
                // are all changed under this lock.
                synchronized (lista) {
                    if (info != null && !info.fondo.isEmpty() && lista.size() < 5) {
                        Destacada d = new Destacada();
                        d.titulo = (info.titulo != null && !info.titulo.isEmpty()) ? info.titulo : Descripciones.limpiarTitulo(c.nombre);
                        d.genero = info.genero; d.proximamente = info.proximamente;
                        StringBuilder datos = new StringBuilder();
                        if (!info.duracion.isEmpty()) datos.append(info.duracion);
                        if (!info.detalle.isEmpty()) {
                            if (datos.length() > 0) datos.append(" · ");
                            datos.append(info.detalle);
                        }
                        d.datos = datos.toString();
                        d.sinopsis = info.texto; d.fondoUrl = info.fondo;
                        d.urlCanal = c.url == null ? "" : c.url;   // toque → la película
                        lista.add(d);
                    }
                    pendientes[0]--;
                    // Se emite al juntar 5 o al no quedar respuestas pendientes.
                    if (!emitido[0] && (lista.size() >= 5 || pendientes[0] <= 0)) {
                        emitido[0] = true;
                        // Solo si seguimos en la misma etapa (o la carga ya terminó);
                        // completo → se guarda en caché.
                        if (!lista.isEmpty() && (!laParcial || portadaParcial))
                            aplicarDestacadas(new java.util.ArrayList<>(lista), !laParcial);
                    }
                }
            });
        }
    }

    // Decodifica el fondo reducido con inSampleSize (potencias de 2) mientras el ancho
    // siga >= 1280 px; inJustDecodeBounds mide sin decodificar.
    private static Bitmap decodificarFondo(java.io.InputStream in) throws Exception {
        java.io.ByteArrayOutputStream buf = new java.io.ByteArrayOutputStream();
        byte[] trozo = new byte[32768];
        // The whole body is buffered because the same bytes are decoded twice: once for bounds,
        // once for pixels.
        for (int n; (n = in.read(trozo)) != -1; ) buf.write(trozo, 0, n);
        byte[] bytes = buf.toByteArray();
        android.graphics.BitmapFactory.Options mide = new android.graphics.BitmapFactory.Options();
        mide.inJustDecodeBounds = true;
        android.graphics.BitmapFactory.decodeByteArray(bytes, 0, bytes.length, mide);
        android.graphics.BitmapFactory.Options real = new android.graphics.BitmapFactory.Options();
        int muestra = 1;
        while (mide.outWidth > 0 && mide.outWidth / (muestra * 2) >= 1280) muestra *= 2;
        real.inSampleSize = muestra;
        return android.graphics.BitmapFactory.decodeByteArray(bytes, 0, bytes.length, real);
    }

    private void aplicarDestacadas(java.util.List<Destacada> lista) { aplicarDestacadas(lista, true); }

    // guardar=false: la portada se muestra pero no se guarda en caché.
    private void aplicarDestacadas(java.util.List<Destacada> lista, boolean guardar) {
        // bajar fondos sin bloquear la UI
        new Thread(() -> {
            for (Destacada d : lista) {
                try {
                    // A resource image takes precedence over the URL.
                    if (d.fondoRes != 0) {
                        d.fondoBitmap = BitmapFactory.decodeResource(getResources(), d.fondoRes);
                    } else if (!d.fondoUrl.isEmpty()) {
                        java.net.HttpURLConnection con = (java.net.HttpURLConnection) new java.net.URL(d.fondoUrl).openConnection();
                        // Each backdrop waits at most 8 s to connect and 8 s per read, so one slow
                        // host delays the cover by a bounded time per slide.
                        con.setConnectTimeout(8000); con.setReadTimeout(8000);
                        try (java.io.InputStream ins = con.getInputStream()) {
                            d.fondoBitmap = decodificarFondo(ins);
                        }
                    }
                } catch (Exception e) { /* queda sin imagen: se filtra abajo */ }
            }
            runOnUiThread(() -> {
                if (destruida) return;
                destacadas.clear();
                // Slides whose image failed are dropped. If none is left, the cover currently on
                // screen stays unchanged.
                for (Destacada d : lista) if (d.fondoBitmap != null) destacadas.add(d);
                if (destacadas.isEmpty()) return;
                // Saved after filtering, so only slides that had an image are cached.
                if (guardar) guardarPortada(new java.util.ArrayList<>(destacadas));
                destacadaActual = 0;
                construirPuntos(destacadas.size());
                fondoA.setImageBitmap(destacadas.get(0).fondoBitmap);
                // Resets the crossfade pair: fondoA shows slide 0, fondoB is hidden, and
                // mostrandoA matches this state.
                fondoA.setAlpha(1f); fondoB.setAlpha(0f); mostrandoA = true;
                pintarDestacada(0);
                reiniciarRotacion();
            });
        }).start();
    }

    private void pintarDestacada(int i) {
        Destacada d = destacadas.get(i);
        if (d.proximamente) {
            etiquetaDest.setText(Idioma.t("proximamente"));
            etiquetaDest.setBackgroundResource(R.drawable.chip_genero);
            etiquetaDest.setTextColor(0xFF141414);  // letras oscuras sobre el chip (como el género)
            etiquetaDest.setTextSize(16);
        } else {
            etiquetaDest.setText(Idioma.t("destacada"));
            etiquetaDest.setBackgroundResource(0);
            etiquetaDest.setTextColor(0xFFFF6B1A);  // naranja: destaca sobre la portada
            etiquetaDest.setTextSize(36);
        }
        tituloDest.setText(d.titulo);
        if (d.genero != null && !d.genero.isEmpty()) { generoDest.setVisibility(View.VISIBLE); generoDest.setText(d.genero); }
        else generoDest.setVisibility(View.GONE);
        datosDest.setText(d.datos);
        if (d.sinopsis != null && !d.sinopsis.isEmpty()) { sinopsisDest.setVisibility(View.VISIBLE); sinopsisDest.setText(d.sinopsis); }
        else sinopsisDest.setVisibility(View.GONE);
        // The dot array can be longer than the slide list, so extra dots are hidden.
        for (int j = 0; j < puntos.length; j++) {
            boolean ver = j < destacadas.size();
            puntos[j].setVisibility(ver ? View.VISIBLE : View.GONE);   // GONE: no deja hueco fantasma
            if (ver) puntos[j].setBackgroundResource(j == i ? R.drawable.punto_activo : R.drawable.punto);
        }
    }

    // Crossfade entre las dos imágenes apiladas: sube la que trae la nueva película
    // y baja la actual.
    private void mostrarDestacada(int i) {
        // Out-of-range indexes, for example one returned by the trailer after the list shrank, are
        // ignored.
        if (i < 0 || i >= destacadas.size()) return;
        destacadaActual = i;
        final android.widget.ImageView entra = mostrandoA ? fondoB : fondoA;   // la que trae la NUEVA foto
        final android.widget.ImageView sale  = mostrandoA ? fondoA : fondoB;   // la que baja
        entra.setImageBitmap(destacadas.get(i).fondoBitmap);
        entra.animate().alpha(1f).setDuration(900).start();
        sale.animate().alpha(0f).setDuration(900).start();
        // mostrandoA true means fondoA is the visible image; the next change fades in the other
        // one.
        mostrandoA = !mostrandoA;   // la de abajo vuelve a tocar la vez que sigue
        // el bloque de texto completo se desvanece, cambia de contenido y vuelve
        infoPortada.animate().alpha(0f).setDuration(250).withEndAction(() -> {
            // The fade-out end action can run after the activity is destroyed.
            if (destruida) return;
            pintarDestacada(i);
            infoPortada.animate().alpha(1f).setDuration(350).start();
        }).start();
    }

    private void reiniciarRotacion() {
        // Always removes the pending tick first, so there is never more than one rotation chain.
        handlerPortada.removeCallbacks(rotarPortada);
        if (portadaActiva) handlerPortada.postDelayed(rotarPortada, 6000);
    }

    private void actualizarReloj() {
        if (horaTxt == null) return;
        java.util.Date ahora = new java.util.Date();
        java.util.Locale es = new java.util.Locale("es");
        horaTxt.setText(new java.text.SimpleDateFormat("h:mm a", es).format(ahora));
        String fecha = new java.text.SimpleDateFormat("EEE d 'de' MMM", es).format(ahora);
        // The formatted date is never empty, so the first letter can be upper-cased directly.
        fechaTxt.setText(fecha.substring(0, 1).toUpperCase(es) + fecha.substring(1));
    }

    // ===== Trailer de la portada: abre la presentación con TODAS las destacadas =====
    private boolean trailerPortadaAbierto = false;

    private void abrirTrailerPortada() {
        final java.util.ArrayList<String> titulos = new java.util.ArrayList<>();
        final java.util.ArrayList<String> fondos = new java.util.ArrayList<>();
        final java.util.ArrayList<String> datos = new java.util.ArrayList<>();
        final java.util.ArrayList<String> generos = new java.util.ArrayList<>();
        final java.util.ArrayList<String> sinopsis = new java.util.ArrayList<>();
        final java.util.ArrayList<String> urls = new java.util.ArrayList<>();
        final java.util.ArrayList<Integer> slideIds = new java.util.ArrayList<>();
        final java.util.ArrayList<Boolean> proxList = new java.util.ArrayList<>();
        int idx = -1;
        // The lists run in parallel: position k of each one describes the same slide. Promos and
        // untitled slides are left out.
        for (int i = 0; i < destacadas.size(); i++) {
            Destacada d = destacadas.get(i);
            if (d.esPromo) continue;
            if (d.titulo == null || d.titulo.trim().isEmpty()) continue;
            // The current slide's position in the filtered list; if it was filtered out, the
            // trailer starts at 0.
            if (i == destacadaActual) idx = titulos.size();
            titulos.add(d.titulo);
            fondos.add(d.fondoUrl == null ? "" : d.fondoUrl);
            datos.add(d.datos == null ? "" : d.datos);
            generos.add(d.genero == null ? "" : d.genero);
            sinopsis.add(d.sinopsis == null ? "" : d.sinopsis);
            Canal c = canalDeDestacada(d);
            urls.add(c == null || c.url == null ? "" : c.url);
            proxList.add(d.proximamente);
            // Original slide indexes, so the trailer can return one that mostrarDestacada
            // understands directly.
            slideIds.add(i);
        }
        if (titulos.isEmpty()) return;
        if (idx < 0) idx = 0;
        int[] slides = new int[slideIds.size()];
        for (int k = 0; k < slides.length; k++) slides[k] = slideIds.get(k);
        boolean[] prox = new boolean[proxList.size()];
        for (int k = 0; k < prox.length; k++) prox[k] = proxList.get(k);
        Intent it = new Intent(this, TrailerActivity.class);
        it.putExtra("proximamente", prox);
        it.putStringArrayListExtra("titulos", titulos);
        it.putStringArrayListExtra("fondos", fondos);
        it.putStringArrayListExtra("datos", datos);
        it.putStringArrayListExtra("generos", generos);
        it.putStringArrayListExtra("sinopsis", sinopsis);
        it.putStringArrayListExtra("urls", urls);
        it.putExtra("slides", slides);
        it.putExtra("indice", idx);
        trailerPortadaAbierto = true;  // al volver, la portada limpia se re-arma
        // 77 is the request code that onActivityResult matches.
        startActivityForResult(it, 77);
    }

    // ===== Abrir la ficha de la destacada que se ve en portada =====
    private void abrirDestacada() {
        if (destacadaActual < 0 || destacadaActual >= destacadas.size()) return;
        Destacada d = destacadas.get(destacadaActual);
        if (d.esPromo) return;   // promo: solo se mira
        if (d.titulo == null || d.titulo.trim().isEmpty()) return;
        if (d.proximamente) { Toast.makeText(this, Idioma.t("sin_pelicula"), Toast.LENGTH_SHORT).show(); return; }
        Canal c = null;
        // A failed lookup is treated like no match and shows the same notice.
        try { c = canalDeDestacada(d); } catch (Exception ignored) { }   // jamás muere en el toque
        if (c == null) { Toast.makeText(this, Idioma.t("sin_pelicula"), Toast.LENGTH_SHORT).show(); return; }
        Intent it = new Intent(this, DetalleActivity.class);
        // Series open by base name, movies by channel name; the URL is passed for both.
        if (Datos.series.contains(c)) { it.putExtra("esSerie", true); it.putExtra("nombre", Series.baseDe(c)); }
        else { it.putExtra("esSerie", false); it.putExtra("nombre", c.nombre); }
        it.putExtra("url", c.url);
        startActivity(it);
    }

    // ===== El control manda sobre la portada (D-pad). ACTION_DOWN: al mantener
    // presionado, cada repetición salta una película más =====
    @Override
    public boolean dispatchKeyEvent(KeyEvent e) {
        // Solo con el splash fuera y destacadas en pantalla
        if (e.getAction() == KeyEvent.ACTION_DOWN && splashFuera && !destacadas.isEmpty()) {
            int kc = e.getKeyCode();
            // ARRIBA = abrir la ficha de la destacada de la portada
            if (!portadaLimpia && kc == KeyEvent.KEYCODE_DPAD_UP) {
                abrirDestacada();
                return true;
            }
            // ABAJO = apaga el menú y abre el trailer de la portada
            if (!portadaLimpia && kc == KeyEvent.KEYCODE_DPAD_DOWN) {
                portadaLimpia = true;
                if (menuPortada != null) menuPortada.setVisibility(View.GONE);
                abrirTrailerPortada();
                return true;
            }
            if (portadaLimpia) {
                if (kc == KeyEvent.KEYCODE_DPAD_DOWN) {
                    abrirTrailerPortada();
                    return true;
                }
                if (kc == KeyEvent.KEYCODE_DPAD_UP) {   // la flecha arriba re-abre el menú
                    portadaLimpia = false;
                    if (menuPortada != null) {
                        menuPortada.setVisibility(View.VISIBLE);
                        if (tilePeliculas != null) tilePeliculas.requestFocus();
                    }
                    return true;
                }
                if (kc == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    mostrarDestacada((destacadaActual + 1) % destacadas.size());
                    // Restarts the 6 s wait so auto rotation doesn't jump right after a manual
                    // step.
                    reiniciarRotacion();   // la espera arranca DESPUÉS del último clic
                    return true;
                }
                if (kc == KeyEvent.KEYCODE_DPAD_LEFT) {
                    // Adding the size keeps the index positive. Example: going left from 0 with 5
                    // slides gives (0-1+5)%5 = 4.
                    mostrarDestacada((destacadaActual - 1 + destacadas.size()) % destacadas.size());
                    reiniciarRotacion();
                    return true;
                }
            }
        }
        return super.dispatchKeyEvent(e);
    }

    // El trailer marca con qué destacada te quedaste → la rotación sigue desde ahí
    @Override
    protected void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without a 'slide' extra, for example after Back without a choice, the cover stays where
        // it was.
        if (requestCode == 77 && data != null && data.hasExtra("slide")) {
            mostrarDestacada(data.getIntExtra("slide", destacadaActual));
            reiniciarRotacion();
        }
    }

    // Al estar en la portada, PREGUNTA antes de salir. El foco arranca en 'Quedarse'.
    private boolean salidaPreguntada = false;
    @Override
    public void onBackPressed() {
        // Blocks a second dialog while one is open. Dismissal clears the flag, whichever button
        // was chosen.
        if (salidaPreguntada) return;
        salidaPreguntada = true;
        android.app.AlertDialog d = new android.app.AlertDialog.Builder(this)
                .setTitle(Idioma.t("salir_app"))
                .setPositiveButton(Idioma.t("salir"), (dl, w) -> finishAffinity())
                .setNegativeButton(Idioma.t("quedarse"), null)
                .setOnDismissListener(dl -> salidaPreguntada = false)
                .create();
        d.show();
        android.widget.Button q = d.getButton(android.app.AlertDialog.BUTTON_NEGATIVE);
        // The button exists only after show(), so focus is requested afterwards.
        if (q != null) q.requestFocus();   // por seguridad manda 'Quedarse'
    }


    @Override
    protected void onResume() {
        super.onResume();
        portadaActiva = true;
        // Volvemos del trailer con la portada LIMPIA: se re-arma el menú.
        if (trailerPortadaAbierto) {
            // Runs once per trailer opening, so a normal resume doesn't bring the menu back or
            // steal focus.
            trailerPortadaAbierto = false;
            portadaLimpia = false;
            if (menuPortada != null) {
                menuPortada.setVisibility(View.VISIBLE);
                if (tilePeliculas != null) tilePeliculas.requestFocus();
            }
        }
        // Removed first so resuming twice doesn't start two clock chains.
        handlerPortada.removeCallbacks(tickReloj);
        // Runs right away, so the time is current as soon as the screen comes back.
        handlerPortada.post(tickReloj);   // la hora se pone al día al volver de ver una peli
        reiniciarRotacion();
    }

    // Al salir de la portada, esta no avanza ni actualiza el reloj a tus espaldas.
    @Override
    protected void onPause() {
        // Without this, the 6 s rotation and 15 s clock would keep running while another screen is
        // on top.
        portadaActiva = false;
        handlerPortada.removeCallbacks(rotarPortada);
        handlerPortada.removeCallbacks(tickReloj);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Set first so callbacks that arrive later (TMDb lookups, backdrops, fades) drop their
        // results.
        destruida = true;
        handlerPortada.removeCallbacks(rotarPortada);
        handlerPortada.removeCallbacks(tickReloj);
        super.onDestroy();
    }
}
