package com.dratetor.app;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Latido de la sesión: mientras la app corre, cada pocos minutos avisa al
 * panel (/api/pulso) de que este equipo sigue vivo. Un 403 significa que la
 * sesión se cerró desde el panel u otro equipo: se cierra aquí también y se
 * vuelve al login.
 */
public class Pulso {

    /** Minutos entre latidos. */
    private static final long MINUTOS = 3;

    /** Un solo temporizador por proceso, aunque iniciar se llame varias veces. */
    private static ScheduledExecutorService reloj;
    private static Context app;

    public static synchronized void iniciar(Context c, Sesion sesion) {
        app = c.getApplicationContext();
        if (reloj != null) return;
        reloj = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "pulso");
            t.setDaemon(true);
            return t;
        });
        // The first beat waits a full period: MainActivity has just spoken to the panel.
        reloj.scheduleWithFixedDelay(() -> latir(app), MINUTOS, MINUTOS, TimeUnit.MINUTES);
    }

    /** Un latido (en el hilo del temporizador, nunca en el principal). */
    static void latir(Context c) {
        try {
            Sesion ses = new Sesion(c);
            // Without a session there is nobody to keep alive; the timer keeps going for the next
            // login.
            if (!ses.activa()) return;
            Map<String, String> v = new HashMap<>();
            v.put("v", "1");
            Red.Respuesta r = Red.post("/api/pulso", v, ses.token());
            // Only a 403 acts; a network failure (código 0) or any other answer waits for the next
            // beat.
            if (r.codigo != 403) return;
            ses.cerrar();
            new Handler(Looper.getMainLooper()).post(() -> {
                Reproductor.detener();
                Intent i = new Intent(c, LoginActivity.class);
                i.putExtra("mensaje", "Tu sesión se cerró desde otro equipo. Entra de nuevo con tu usuario y contraseña.");
                // CLEAR_TASK drops every open screen, so Back from login can't return to them.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                c.startActivity(i);
            });
        } catch (Exception ignorada) {
            // A failed beat must never kill the timer: an exception would cancel the schedule.
        }
    }
}
