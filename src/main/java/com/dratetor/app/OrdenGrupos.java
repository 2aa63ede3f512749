package com.dratetor.app;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/** Orden de los grupos: primero los que el panel ordenó (Datos.ordenGrupos), luego el resto por nombre. */
public class OrdenGrupos {

    /** Devuelve solo nombres de 'grupos', cada uno una vez. */
    public static List<String> ordenar(Set<String> grupos) {
        List<String> salida = new ArrayList<>();
        for (String g : Datos.ordenGrupos)
            if (grupos.contains(g) && !salida.contains(g)) salida.add(g);
        List<String> resto = new ArrayList<>();
        for (String g : grupos) if (!salida.contains(g)) resto.add(g);
        resto.sort(String.CASE_INSENSITIVE_ORDER);
        salida.addAll(resto);
        return salida;
    }
}
