package com.dratetor.app;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Pantalla de HISTORIAL: lo que viste (películas y series), para continuar
 * cualquier cosa de allí.
 *
 * · Se muestra como rejilla de carátulas.
 * · Pulsar una entrada abre el reproductor con esa peli/serie en modo VOD.
 * · Arriba hay un botón «Borrar historial». Solo borra el REGISTRO de qué
 *   has visto, no la posición guardada de ninguna película.
 */
public class HistorialActivity extends ActividadBase {

    /**
     * Must stay equal to the grid's span count, since the arrow-key math below assumes rows of
     * exactly this many covers.
     */
    private static final int COLUMNAS = 6;

    private RecyclerView lista;
    private TextView estado;
    private Button btnBorrar;
    private HistorialAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_historial);
        lista = findViewById(R.id.listaHistorial);
        estado = findViewById(R.id.estadoHistorial);
        btnBorrar = findViewById(R.id.btnBorrarHistorial);
        Foco.destacar(btnBorrar);
        lista.setLayoutManager(new GridLayoutManager(this, COLUMNAS));
        adapter = new HistorialAdapter(this::abrir);
        lista.setAdapter(adapter);
        btnBorrar.setOnClickListener(v -> new AlertDialog.Builder(this)
                .setTitle("Borrar historial")
                .setMessage("Se borra la lista de lo visto. El punto donde ibas en cada película no se toca.")
                .setPositiveButton("Borrar", (d, w) -> {
                    Historial.borrar(this);
                    recargar();
                })
                .setNegativeButton("Cancelar", null).show());
        // On first launch onResume runs right after this, so the history is read twice.
        recargar();
    }

    @Override
    protected void onResume() {
        super.onResume();
        recargar();   // por si se volvió tras ver una peli y cambió el historial
    }

    private void recargar() {
        List<Historial.Entrada> entradas = Historial.leer(this);
        adapter.mostrar(entradas);
        // "Borrar historial" solo tiene sentido si hay algo que borrar.
        btnBorrar.setVisibility(entradas.isEmpty() ? View.GONE : View.VISIBLE);
        if (entradas.isEmpty()) {
            estado.setText("Todavía no has empezado ninguna película o serie. "
                    + "Cuando empieces una, aparecerá aquí para continuarla.");
        } else {
            estado.setText(entradas.size() + (entradas.size() == 1 ? " título" : " títulos")
                    + " · Toca uno para continuar donde ibas");
            // Posted so focus is requested after the full rebind triggered by mostrar(). Because
            // this runs on every resume, returning to the screen always puts focus back on the
            // first cover.
            lista.post(() -> enfocar(0));
        }
    }

    /** Abre el reproductor con la peli/serie como única entrada de la cola. */
    private void abrir(Historial.Entrada e) {
        // Replaces the shared queue, so whatever queue was there before is lost. The index 0 sent
        // to the player points at this single entry.
        Datos.cola.clear();
        Datos.cola.add(e.canal);
        Intent i = new Intent(this, PlayerActivity.class);
        i.putExtra("indice", 0);
        i.putExtra("url", e.canal.url);
        i.putExtra("nombre", e.canal.nombre);
        i.putExtra("esVod", true);   // VOD/serie
        startActivity(i);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            View focused = getCurrentFocus();
            int key = event.getKeyCode();
            // Only direct children of the grid (the cover views) get this handling. Arrow keys are
            // consumed even when no move is possible, so focus never drifts out sideways or off
            // the bottom edge.
            if (focused != null && focused.getParent() == lista) {
                int pos = lista.getChildAdapterPosition(focused);
                int total = adapter.getItemCount();
                if (pos >= 0 && total > 0) {
                    if (key == KeyEvent.KEYCODE_DPAD_DOWN) {
                        // Down jumps one full row, e.g. position 3 goes to 9. If 9 is past the
                        // last cover, nothing moves.
                        int n = pos + COLUMNAS;
                        if (n < total) enfocar(n);
                        return true;
                    }
                    if (key == KeyEvent.KEYCODE_DPAD_UP) {
                        // From the top row (positions 0 to 5), Up goes to the delete button only
                        // while it is visible. Otherwise the key is swallowed.
                        if (pos >= COLUMNAS) enfocar(pos - COLUMNAS);
                        else if (btnBorrar.getVisibility() == View.VISIBLE) btnBorrar.requestFocus();
                        return true;
                    }
                    if (key == KeyEvent.KEYCODE_DPAD_LEFT) {
                        // The modulo keeps Left from wrapping to the previous row. Position 6
                        // starts the second row, so it does not jump to 5.
                        if (pos % COLUMNAS > 0) enfocar(pos - 1);
                        return true;
                    }
                    if (key == KeyEvent.KEYCODE_DPAD_RIGHT) {
                        // Stops at the last column (position modulo 6 equals 5) and at the last
                        // cover of a shorter final row.
                        if (pos % COLUMNAS < COLUMNAS - 1 && pos + 1 < total) enfocar(pos + 1);
                        return true;
                    }
                }
            }
            // Desde el botón de borrar, bajar lleva a la primera carátula.
            if (focused == btnBorrar && key == KeyEvent.KEYCODE_DPAD_DOWN && adapter.getItemCount() > 0) {
                enfocar(0);
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    interface AlTocarHistorial { void alTocar(Historial.Entrada e); }

    /**
     * Scrolls first so the target holder gets laid out. Focus is requested after that layout pass,
     * with one retry after 60 ms. If the holder still isn't bound, focus stays where it was.
     */
    private void enfocar(int pos) {
        lista.scrollToPosition(pos);
        lista.post(() -> {
            RecyclerView.ViewHolder vh = lista.findViewHolderForAdapterPosition(pos);
            if (vh != null) vh.itemView.requestFocus();
            else lista.postDelayed(() -> {
                RecyclerView.ViewHolder v2 = lista.findViewHolderForAdapterPosition(pos);
                if (v2 != null) v2.itemView.requestFocus();
            }, 60);
        });
    }

    // ── Adapter: carátula + nombre + progreso ────────────────────────────
    class HistorialAdapter extends RecyclerView.Adapter<HistorialAdapter.Vista> {
        private final List<Historial.Entrada> entradas = new ArrayList<>();
        private final AlTocarHistorial alTocar;

        HistorialAdapter(AlTocarHistorial alTocar) { this.alTocar = alTocar; }

        /**
         * Copies into the adapter's own list, so later changes to the caller's list are not shown
         * until the next call.
         */
        void mostrar(List<Historial.Entrada> nuevas) {
            entradas.clear();
            entradas.addAll(nuevas);
            notifyDataSetChanged();
        }

        @Override
        public Vista onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_historial, parent, false);
            return new Vista(v);
        }

        @Override
        public void onBindViewHolder(Vista h, int pos) {
            Historial.Entrada e = entradas.get(pos);
            final Canal c = e.canal;   // canal de esta peli fijado en el holder
            h.canal = c;
            h.nombre.setText(c.nombre);

            // Carátula: el logo original enseguida (sin hueco) y luego se
            // reemplaza por el póster que devuelva Descripciones.
            // Solo se reemplaza si la peli sigue ligada a este ViewHolder
            // (h.canal == c) así el reciclaje no mete un póster ajeno.
            Logos.cargar(c.logo, h.poster);
            // Only type 1 is treated as a series. Every other value is labelled and searched as a
            // movie.
            boolean esSerie = (e.tipo == Datos.SERIES);
            Descripciones.buscar(c, esSerie, info -> {
                if (h.canal == c && info != null && !info.poster.isEmpty()) {
                    Logos.cargar(info.poster, h.poster);
                }
            });

            // Progreso: minutos vistos / duración, si los conocemos.
            String etiquetaTipo = esSerie ? "Serie" : "Película";
            long[] prog = Historial.progreso(HistorialActivity.this, c.url);
            String aviso;
            if (prog != null) {
                // Milliseconds to whole minutes, truncated. For example, 5,430,000 ms gives 90,
                // not 91. A null result means no saved position, so only the type label is shown.
                long vistoMin = prog[0] / 60000;
                long duracMin = prog[1] / 60000;
                aviso = etiquetaTipo + " · minuto " + vistoMin + " de " + duracMin;
            } else {
                aviso = etiquetaTipo;
            }
            h.progreso.setText(aviso);

            h.itemView.setOnClickListener(v -> alTocar.alTocar(e));
            h.itemView.setOnFocusChangeListener((v, hasFocus) ->
                    v.animate().scaleX(hasFocus ? 1.12f : 1f).scaleY(hasFocus ? 1.12f : 1f).setDuration(120).start());
        }

        @Override
        public int getItemCount() { return entradas.size(); }

        class Vista extends RecyclerView.ViewHolder {
            final ImageView poster;
            final TextView nombre;
            final TextView progreso;
            Canal canal;   // película vinculada a este holder (anti-reciclaje)
            Vista(View v) {
                super(v);
                nombre = v.findViewById(R.id.nombre);
                progreso = v.findViewById(R.id.progreso);
                poster = v.findViewById(R.id.poster);
            }
        }
    }
}
