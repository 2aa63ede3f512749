package com.dratetor.app;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Diseño nuevo de Películas (seccion 2), Series (seccion 1) y Favoritos
 * (extra favoritos): una rejilla de portadas con título y una línea de
 * estado. OK sobre una portada abre su ficha (DetalleActivity).
 *
 * Favoritos junta las películas marcadas con ★ y, debajo, las series de
 * Suscripción. La TV en vivo sigue en CatalogoActivity.
 */
public class CatalogoNuevoActivity extends ActividadBase {

    private static final int COLUMNAS = 6;

    private boolean favoritos;
    private boolean esSeries;
    private TextView estado;
    private PortadaAdapter adaptador;
    // Solo en Favoritos: la segunda rejilla, la de las series suscritas.
    private PortadaAdapter adaptadorSeries;
    private RecyclerView rejilla, rejillaSeries;
    private TextView etiquetaSeries;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        Idioma.cargar(this);
        // Sin catálogo cargado no hay nada que mostrar (como las demás pantallas).
        if (Datos.todos.isEmpty()) { finish(); return; }
        favoritos = getIntent().getBooleanExtra("favoritos", false);
        esSeries = !favoritos && getIntent().getIntExtra("seccion", Datos.PELICULAS) == Datos.SERIES;
        float dp = getResources().getDisplayMetrics().density;

        LinearLayout raiz = new LinearLayout(this);
        raiz.setOrientation(LinearLayout.VERTICAL);
        raiz.setBackgroundColor(0xFF141414);
        raiz.setPadding((int) (32 * dp), (int) (20 * dp), (int) (32 * dp), 0);

        TextView titulo = new TextView(this);
        titulo.setText(favoritos ? Idioma.t("favoritos")
                : Datos.titulo(esSeries ? Datos.SERIES : Datos.PELICULAS));
        titulo.setTextColor(getColor(R.color.texto));
        titulo.setTextSize(26);
        titulo.setTypeface(Typeface.DEFAULT_BOLD);
        raiz.addView(titulo);

        estado = new TextView(this);
        estado.setTextColor(0xFFB0B0B0);
        estado.setTextSize(14);
        estado.setPadding(0, (int) (4 * dp), 0, (int) (12 * dp));
        raiz.addView(estado);

        LinearLayout.LayoutParams resto = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f);
        rejilla = rejilla();
        adaptador = new PortadaAdapter(c -> abrir(c, esSeries), c -> { }, esSeries);
        rejilla.setAdapter(adaptador);
        if (!favoritos) {
            raiz.addView(rejilla, resto);
        } else {
            // Dos rejillas cortas, una debajo de la otra, dentro de un mismo desplazamiento.
            ScrollView scroll = new ScrollView(this);
            LinearLayout columna = new LinearLayout(this);
            columna.setOrientation(LinearLayout.VERTICAL);
            rejilla.setNestedScrollingEnabled(false);
            columna.addView(rejilla);
            etiquetaSeries = new TextView(this);
            etiquetaSeries.setText(Idioma.t("suscripcion"));
            etiquetaSeries.setTextColor(getColor(R.color.acento));
            etiquetaSeries.setTextSize(18);
            etiquetaSeries.setTypeface(Typeface.DEFAULT_BOLD);
            etiquetaSeries.setPadding(0, (int) (16 * dp), 0, (int) (8 * dp));
            columna.addView(etiquetaSeries);
            rejillaSeries = rejilla();
            rejillaSeries.setNestedScrollingEnabled(false);
            adaptadorSeries = new PortadaAdapter(c -> abrir(c, true), c -> { }, true);
            rejillaSeries.setAdapter(adaptadorSeries);
            columna.addView(rejillaSeries);
            scroll.addView(columna);
            raiz.addView(scroll, resto);
        }
        setContentView(raiz);
        // Favoritos se llena en onResume (puede cambiar al volver de una ficha).
        if (!favoritos) mostrar(esSeries ? portadasSeries(null) : Datos.peliculas, null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!favoritos) return;
        Suscripciones.migrarFavoritos(this);
        Set<String> marcadas = Favoritos.nombres(this);
        List<Canal> pelis = new ArrayList<>();
        for (Canal c : Datos.peliculas) if (marcadas.contains(c.nombre)) pelis.add(c);
        mostrar(pelis, portadasSeries(Suscripciones.lista(this)));
    }

    private RecyclerView rejilla() {
        RecyclerView r = new RecyclerView(this);
        r.setLayoutManager(new GridLayoutManager(this, COLUMNAS));
        return r;
    }

    /**
     * Una portada por serie, como las sugerencias de DetalleActivity: los datos del
     * primer episodio bajo el nombre de la serie. Con nombres, solo esas y en su orden.
     */
    private List<Canal> portadasSeries(List<String> nombres) {
        Map<String, Canal> porNombre = new HashMap<>();
        List<Canal> todas = new ArrayList<>();
        for (Series.Serie s : Series.agrupar(Datos.series)) {
            Canal p = s.primero();
            if (p == null) continue;
            Canal c = new Canal(s.nombre, p.grupo, p.logo, p.url, p.fuente);
            todas.add(c);
            porNombre.put(s.nombre, c);
        }
        if (nombres == null) return todas;
        List<Canal> elegidas = new ArrayList<>();
        // A subscription whose series is no longer in the catalog is skipped.
        for (String n : nombres) if (porNombre.containsKey(n)) elegidas.add(porNombre.get(n));
        return elegidas;
    }

    private void mostrar(List<Canal> lista, List<Canal> series) {
        adaptador.mostrar(lista);
        int total = lista.size();
        if (favoritos) {
            adaptadorSeries.mostrar(series);
            total += series.size();
            rejilla.setVisibility(lista.isEmpty() ? View.GONE : View.VISIBLE);
            etiquetaSeries.setVisibility(series.isEmpty() ? View.GONE : View.VISIBLE);
            rejillaSeries.setVisibility(series.isEmpty() ? View.GONE : View.VISIBLE);
        }
        estado.setText(total > 0 ? total + " " + Idioma.t("titulos")
                : Idioma.t(favoritos ? "fav_vacio" : "seccion_vacia"));
        final RecyclerView primera = lista.isEmpty() && favoritos ? rejillaSeries : rejilla;
        // Posted so the covers exist; focus is taken only if nothing holds it yet.
        primera.post(() -> {
            View v = primera.getChildAt(0);
            if (getCurrentFocus() == null && v != null) v.requestFocus();
        });
    }

    /** Abre la ficha con los extras que lee DetalleActivity. */
    private void abrir(Canal c, boolean serie) {
        Intent in = new Intent(this, DetalleActivity.class);
        in.putExtra("esSerie", serie);
        in.putExtra("nombre", c.nombre);
        in.putExtra("url", c.url);
        startActivity(in);
    }
}
