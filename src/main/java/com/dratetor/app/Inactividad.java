package com.dratetor.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;

/**
 * Cierre por inactividad: si pasan varias horas sin tocar una tecla ni la
 * pantalla, se para la reproducción y se cierran las pantallas de la app.
 * Así una tele olvidada deja de consumir la transmisión y libera su puesto
 * de equipo en el panel. ActividadBase avisa de cada tecla o toque.
 */
public class Inactividad {

    /** Tiempo sin tocar nada antes de cerrar: 4 horas. */
    static final long LIMITE_MS = 4L * 60 * 60 * 1000;
    /** Cada cuánto se revisa. */
    private static final long REVISION_MS = 60 * 1000;

    private static volatile long ultima = SystemClock.elapsedRealtime();
    private static final Handler ui = new Handler(Looper.getMainLooper());
    /** Pantallas abiertas de la app (para cerrarlas todas). */
    private static final List<Activity> abiertas = new ArrayList<>();
    /** Application donde ya se registró el seguimiento de pantallas. */
    private static Application registrada;

    private static final Runnable revisar = new Runnable() {
        @Override public void run() {
            if (SystemClock.elapsedRealtime() - ultima >= LIMITE_MS) cerrarTodo();
            ui.postDelayed(this, REVISION_MS);
        }
    };

    /** Arranca la vigilancia: una sola revisión pendiente por proceso. */
    public static void iniciar(Context c, Sesion sesion) {
        actividad();
        // Removing first keeps a single check pending, however often iniciar is called.
        ui.removeCallbacks(revisar);
        ui.postDelayed(revisar, REVISION_MS);
        Application app = (Application) c.getApplicationContext();
        if (registrada == app) return;
        registrada = app;
        abiertas.clear();
        app.registerActivityLifecycleCallbacks(
                new Application.ActivityLifecycleCallbacks() {
                    @Override public void onActivityCreated(Activity a, Bundle b) { abiertas.add(a); }
                    @Override public void onActivityDestroyed(Activity a) { abiertas.remove(a); }
                    @Override public void onActivityStarted(Activity a) { }
                    @Override public void onActivityResumed(Activity a) { }
                    @Override public void onActivityPaused(Activity a) { }
                    @Override public void onActivityStopped(Activity a) { }
                    @Override public void onActivitySaveInstanceState(Activity a, Bundle b) { }
                });
        // The screen calling iniciar is already past onCreate, so the callbacks never saw it.
        if (c instanceof Activity && !abiertas.contains(c)) abiertas.add((Activity) c);
    }

    /** Hubo una tecla o un toque: el plazo empieza de nuevo. */
    public static void actividad() {
        ultima = SystemClock.elapsedRealtime();
    }

    private static void cerrarTodo() {
        Reproductor.detener();
        for (Activity a : new ArrayList<>(abiertas)) a.finish();
        // The next screen opened later starts a fresh period.
        actividad();
    }
}
