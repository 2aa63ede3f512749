package com.dratetor.app;

import androidx.media3.exoplayer.ExoPlayer;

import java.util.List;

/**
 * Reproductor que pasa de una pantalla a otra sin cortarse (vista previa → pantalla
 * completa → mini del detalle). Quien lo toma lo pone en null y queda como dueño.
 */
public class Reproductor {
    public static ExoPlayer player;
    public static String url;
    public static Canal canal;
    /** Cola de reproducción y la posición de 'canal' en ella. */
    public static List<Canal> cola;
    public static int indice;
    /** Al volver de pantalla completa, el detalle enfoca la mini. */
    public static boolean enfocarAlVolver;

    /** Libera el reproductor entregado y olvida todo lo que lo acompañaba. */
    public static void detener() {
        if (player != null) {
            try { player.release(); } catch (Exception ignorada) { }
        }
        player = null;
        url = null;
        canal = null;
        cola = null;
        indice = 0;
        enfocarAlVolver = false;
    }
}
