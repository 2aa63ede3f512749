/*
 * Shows a list of Canal items as RecyclerView rows with the name (plus a star when Favoritos marks
 * it), group, initial, logo and an optional EPG line. mostrar replaces the whole list and redraws
 * it, and each bind wires click, long-press and focus listeners that pass that row's channel to
 * the callbacks. The tap callback is fixed at construction, while the focus and long-press
 * callbacks are optional setters read when the event fires, so they also reach rows that are
 * already bound.
 */
package com.dratetor.app;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/** Fila de canal de la lista TV: nombre, grupo y chip de EPG. */
public class CanalAdapter extends RecyclerView.Adapter<CanalAdapter.Vista> {
    public interface AlEnfocar { void alEnfocar(Canal canal); }
    public interface AlTocar { void alTocar(Canal canal); }
    /** Accion de menu contextual (pulsacion larga). Opcional: sin ella no hace nada. */
    public interface AlMantener { void alMantener(Canal canal); }

    /**
     * The adapter keeps its own list, which mostrar empties and refills with the incoming items.
     */
    private final List<Canal> canales = new ArrayList<>();
    private final AlTocar alTocar;
    private AlEnfocar alEnfocar;
    private AlMantener alMantener;

    public CanalAdapter(AlTocar alTocar) {
        this.alTocar = alTocar;
    }

    public void setAlEnfocar(AlEnfocar alEnfocar) {
        this.alEnfocar = alEnfocar;
    }

    public void setAlMantener(AlMantener alMantener) {
        this.alMantener = alMantener;
    }

    public void mostrar(List<Canal> nuevos) {
        canales.clear();
        canales.addAll(nuevos);
        // A full refresh with no diffing, so every visible row is bound again.
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public Vista onCreateViewHolder(@NonNull ViewGroup padre, int tipo) {
        View vista = LayoutInflater.from(padre.getContext()).inflate(R.layout.item_canal, padre, false);
        return new Vista(vista);
    }

    @Override
    public void onBindViewHolder(@NonNull Vista vista, int pos) {
        Canal canal = canales.get(pos);
        boolean favorito = Favoritos.esTv(vista.itemView.getContext(), canal);
        vista.nombre.setText(favorito ? canal.nombre + " \u2605" : canal.nombre);
        vista.grupo.setText(canal.grupo);
        // An empty name shows "?"; otherwise the first UTF-16 character is upper-cased, so "canal
        // uno" gives "C".
        vista.inicial.setText(canal.nombre.isEmpty() ? "?" : canal.nombre.substring(0, 1).toUpperCase());
        Logos.cargar(canal.logo, vista.logo);

        // Chip EPG: programa actual y, si lo hay, el siguiente
        Epg.Programa[] ap = Epg.ahoraSiguiente(canal.tvgId);
        // The chip appears only when there is a current programme; with both entries the text
        // reads like "<ahora>: X · <despues>: Y", with labels translated by Idioma.t.
        if (ap != null && ap[0] != null) {
            String epg = Idioma.t("ahora") + ": " + ap[0].titulo;
            if (ap[1] != null) epg += " \u00b7 " + Idioma.t("despues") + ": " + ap[1].titulo;
            vista.epg.setText(epg);
            vista.epg.setVisibility(View.VISIBLE);
        } else {
            vista.epg.setVisibility(View.GONE);
        }

        // Listeners are set again on every bind because holders are recycled, and each lambda
        // captures the channel for this position.
        vista.itemView.setOnClickListener(v -> alTocar.alTocar(canal));
        // Menu contextual con pulsacion larga
        vista.itemView.setOnLongClickListener(v -> {
            // Returning false leaves the long press unconsumed when no callback is set.
            if (alMantener == null) return false;
            alMantener.alMantener(canal);
            return true;
        });
        vista.itemView.setOnFocusChangeListener((f, foc) -> {
            vista.nombre.setTextColor(foc ? 0xFFFF6B1A : 0xFFFFFFFF);
            // The callback fires only when the row gains focus, not when it loses it.
            if (foc && alEnfocar != null) alEnfocar.alEnfocar(canal);
        });
    }

    @Override
    public int getItemCount() {
        return canales.size();
    }

    /**
     * Looks up the child views once per inflated row so binding avoids repeated findViewById
     * calls.
     */
    static class Vista extends RecyclerView.ViewHolder {
        final TextView nombre;
        final TextView grupo;
        final TextView inicial;
        final TextView epg;
        final ImageView logo;

        Vista(View v) {
            super(v);
            nombre = v.findViewById(R.id.nombre);
            grupo = v.findViewById(R.id.grupo);
            inicial = v.findViewById(R.id.inicial);
            epg = v.findViewById(R.id.epg);
            logo = v.findViewById(R.id.logo);
        }
    }
}
