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

/** Rejilla de portadas (películas / series): póster y nombre. */
public class PortadaAdapter extends RecyclerView.Adapter<PortadaAdapter.Vista> {
    public interface AlTocar { void alTocar(Canal canal); }
    public interface AlEnfocar { void alEnfocar(Canal canal); }

    private final List<Canal> canales = new ArrayList<>();
    private final AlTocar alTocar;
    private final AlEnfocar alEnfocar;
    private final boolean esSerie;

    public PortadaAdapter(AlTocar alTocar, AlEnfocar alEnfocar, boolean esSerie) {
        this.alTocar = alTocar; this.alEnfocar = alEnfocar; this.esSerie = esSerie;
    }

    /** Copia las entradas en la lista propia y redibuja todo. */
    public void mostrar(List<Canal> nuevos) {
        canales.clear();
        canales.addAll(nuevos);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public Vista onCreateViewHolder(@NonNull ViewGroup padre, int tipo) {
        return new Vista(LayoutInflater.from(padre.getContext()).inflate(R.layout.item_historial, padre, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Vista vista, int pos) {
        final Canal c = canales.get(pos);
        vista.canal = c;
        vista.nombre.setText(c.nombre);
        // Póster: el logo de la entrada; sin él, el que encuentre Descripciones, solo si
        // la portada sigue ligada a esta entrada (el reciclaje no mete un póster ajeno).
        Logos.cargar(c.logo, vista.poster);
        if (c.logo.isEmpty()) Descripciones.buscar(c, esSerie, info -> {
            if (vista.canal == c && info != null && !info.poster.isEmpty())
                Logos.cargar(info.poster, vista.poster);
        });
        vista.itemView.setOnClickListener(v -> alTocar.alTocar(c));
        vista.itemView.setOnFocusChangeListener((v, foco) -> {
            v.animate().scaleX(foco ? 1.12f : 1f).scaleY(foco ? 1.12f : 1f).setDuration(120).start();
            if (foco) alEnfocar.alEnfocar(c);
        });
    }

    @Override
    public int getItemCount() { return canales.size(); }

    static class Vista extends RecyclerView.ViewHolder {
        final ImageView poster;
        final TextView nombre;
        Canal canal;   // entrada ligada a esta portada (anti-reciclaje)
        Vista(View v) {
            super(v);
            poster = v.findViewById(R.id.poster);
            nombre = v.findViewById(R.id.nombre);
            // La fila del historial trae una línea de progreso que aquí no se usa.
            v.findViewById(R.id.progreso).setVisibility(View.GONE);
        }
    }
}
