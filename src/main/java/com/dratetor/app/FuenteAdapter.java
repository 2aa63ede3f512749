/*
 * Shows sources or groups in a RecyclerView, each row with a name and an optional count. The owner
 * fills it through mostrar, and each bound row reports clicks to AlTocar and focus gains to
 * AlEnfocar with that row's Fuente.
 */
package com.dratetor.app;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class FuenteAdapter extends RecyclerView.Adapter<FuenteAdapter.Vista> {

    public interface AlEnfocar { void alEnfocar(Fuente fuente); }
    public interface AlTocar { void alTocar(Fuente fuente); }

    public static class Fuente {
        /**
         * A negative canales hides the count line; esGrupo switches the text colour and the count
         * suffix.
         */
        public final String nombre; public final int canales; public final boolean esGrupo;
        Fuente(String nombre, int canales) { this(nombre, canales, false); }
        Fuente(String nombre, int canales, boolean esGrupo) { this.nombre = nombre; this.canales = canales; this.esGrupo = esGrupo; }
    }

    private final List<Fuente> fuentes = new ArrayList<>();
    private final AlEnfocar alEnfocar; private final AlTocar alTocar;

    public FuenteAdapter(AlEnfocar alEnfocar, AlTocar alTocar) { this.alEnfocar = alEnfocar; this.alTocar = alTocar; }
    /**
     * Copies the given elements into the adapter's own list and redraws every row, so later
     * changes to the passed list are not seen.
     */
    public void mostrar(List<Fuente> nuevas) { fuentes.clear(); fuentes.addAll(nuevas); notifyDataSetChanged(); }

    @NonNull @Override public Vista onCreateViewHolder(@NonNull ViewGroup padre, int tipo) {
        return new Vista(LayoutInflater.from(padre.getContext()).inflate(R.layout.item_fuente, padre, false));
    }

    @Override public void onBindViewHolder(@NonNull Vista vista, int posicion) {
        Fuente fuente = fuentes.get(posicion);
        vista.nombre.setText(fuente.nombre);
        vista.nombre.setTextColor(fuente.esGrupo ? 0xFF8FC1F0 : 0xFFFFFFFF);
        // The count reads e.g. "12 canales" for a source or "12 de la clasificación" for a group;
        // visibility is set both ways because a recycled row may have been hidden.
        if (fuente.canales < 0) vista.cuenta.setVisibility(android.view.View.GONE);
        else { vista.cuenta.setVisibility(android.view.View.VISIBLE); vista.cuenta.setText(fuente.canales + (fuente.esGrupo ? " de la clasificación" : " canales")); }
        vista.itemView.setOnClickListener(v -> alTocar.alTocar(fuente));
        // Listeners are set on every bind so a recycled row refers to its current Fuente; focus
        // paints the name orange and losing it restores the group or plain colour.
        vista.itemView.setOnFocusChangeListener((v, alTener) -> {
            vista.nombre.setTextColor(alTener ? 0xFFFF6B1A : (fuente.esGrupo ? 0xFF8FC1F0 : 0xFFFFFFFF));
            if (alTener) alEnfocar.alEnfocar(fuente);
        });
    }

    @Override public int getItemCount() { return fuentes.size(); }

    static class Vista extends RecyclerView.ViewHolder {
        final TextView nombre; final TextView cuenta;
        Vista(@NonNull View vista) { super(vista); nombre = vista.findViewById(R.id.nombre); cuenta = vista.findViewById(R.id.cuenta); }
    }
}
