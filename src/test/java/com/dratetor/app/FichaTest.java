package com.dratetor.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;

public class FichaTest extends PruebaApp {

    /** El menú de la portada abre la rejilla de la sección (0 Películas, 1 Series, 3 Favoritos). */
    private CatalogoNuevoActivity rejilla(MainActivity m, int tile) {
        ((ViewGroup) m.findViewById(R.id.menu)).getChildAt(tile).performClick();
        return siguiente(m, CatalogoNuevoActivity.class);
    }

    private static String texto(DetalleActivity d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    @Test
    public void peliculaDesdeLaRejillaMuestraLaFichaDeTmdb() {
        entrar("demo", "demo1234");
        CatalogoNuevoActivity g = rejilla(portadaCargada(), 0);
        RecyclerView r = (RecyclerView) ((ViewGroup) ((ViewGroup) g.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(2);
        System.out.println("HIJOS " + r.getChildCount() + " " + Datos.peliculas.size());
        for (int i = 0; i < r.getChildCount(); i++)
            System.out.println(" - " + ((TextView) r.getChildAt(i).findViewById(R.id.nombre)).getText());
        r.getChildAt(0).performClick();
        DetalleActivity d = siguiente(g, DetalleActivity.class);
        esperar("la ficha", () -> !texto(d, R.id.sinopsisTxt).isEmpty(), 20);
        for (int id : new int[]{R.id.tituloTxt, R.id.notaTxt, R.id.metaTxt, R.id.directorTxt, R.id.actoresTxt, R.id.sinopsisTxt})
            System.out.println("TXT " + texto(d, id));
        LinearLayout chips = d.findViewById(R.id.chipsGenero);
        for (int i = 0; i < chips.getChildCount(); i++) System.out.println("CHIP " + ((TextView) chips.getChildAt(i)).getText());
        System.out.println("SUG " + ((ViewGroup) d.findViewById(R.id.filaSugerencias)).getChildCount());
    }

    private static String t(android.app.Activity d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    @Test
    public void explorarSerieYMini() {
        entrar("demo", "demo1234");
        MainActivity m0 = portadaCargada();
        System.out.println("LIGERAS " + Datos.seriesLigeras + " " + Datos.series.size());
        esperar("el TSV", () -> app.getSharedPreferences("dratetor_cache", 0).contains("huella_proc"), 30);
        m0 = org.robolectric.Robolectric.buildActivity(MainActivity.class).setup().get();
        esperar("liviano", () -> Datos.seriesLigeras, 30);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        System.out.println("LIGERAS " + Datos.seriesLigeras + " " + Datos.series.size() + " dlg " + org.robolectric.shadows.ShadowDialog.getLatestDialog());
        CatalogoNuevoActivity g = rejilla(m0, 1);
        RecyclerView r = (RecyclerView) ((ViewGroup) ((ViewGroup) g.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(2);
        for (int i = 0; i < r.getChildCount(); i++)
            System.out.println(" - " + ((TextView) r.getChildAt(i).findViewById(R.id.nombre)).getText());
        r.getChildAt(0).performClick();
        Intent it = shadowOf(g).getNextStartedActivity();
        org.robolectric.android.controller.ActivityController<DetalleActivity> cd = org.robolectric.Robolectric.buildActivity(DetalleActivity.class, it).setup();
        DetalleActivity d = cd.get();
        System.out.println("EPI0 " + t(d, R.id.episodioInfo));
        esperar("capitulos", () -> ((ViewGroup) d.findViewById(R.id.filaEpisodios)).getChildCount() > 0, 20);
        System.out.println("EPI1 " + t(d, R.id.episodioInfo) + " / " + t(d, R.id.btnTemporada));
        d.findViewById(R.id.btnTemporada).performClick();
        android.app.Dialog dlg = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        System.out.println("DLG " + dlg + " " + t(d, R.id.btnTemporada));
        ((androidx.appcompat.app.AlertDialog) dlg).getListView().performItemClick(null, 1, 1);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        System.out.println("EPI2 " + t(d, R.id.episodioInfo) + " / " + t(d, R.id.btnTemporada));
        ViewGroup fila = d.findViewById(R.id.filaEpisodios);
        fila.getChildAt(0).performClick();
        Intent ip = shadowOf(d).getNextStartedActivity();
        System.out.println("PLAY " + ip.getExtras() + " cola " + Datos.cola.size());
        for (Canal c : Datos.cola) System.out.println("  cola " + c.nombre);
        org.robolectric.android.controller.ActivityController<PlayerActivity> cp = org.robolectric.Robolectric.buildActivity(PlayerActivity.class, ip);
        cd.pause();
        cp.setup();
        cd.stop();
        PlayerActivity p = cp.get();
        esperar("suena", () -> Reproductor.player == null && p.isFinishing() == false, 5);
        long fin = System.currentTimeMillis() + 3000;
        esperar("8s", () -> System.currentTimeMillis() > fin, 20);
        android.view.KeyEvent ev = new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK);
        p.getWindow().getCallback().dispatchKeyEvent(ev);
        p.getWindow().getCallback().dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK));
        System.out.println("FIN0 " + p.isFinishing());
        p.getWindow().getCallback().dispatchKeyEvent(ev);
        p.getWindow().getCallback().dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK));
        System.out.println("FIN " + p.isFinishing() + " player " + Reproductor.player + " url " + Reproductor.url);
        System.out.println("ANTES " + Reproductor.player.getPlaybackState() + " pos " + Reproductor.player.getCurrentPosition());
        cp.pause().stop().destroy();
        System.out.println("ANTES2 " + Reproductor.player.getPlaybackState() + " pos " + Reproductor.player.getCurrentPosition());
        cd.restart().resume();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        System.out.println("MINI " + d.findViewById(R.id.miniVista).getVisibility() + " foco " + d.getCurrentFocus() + " estado " + (Reproductor.player == null ? -1 : Reproductor.player.getPlaybackState()) + " pos " + (Reproductor.player == null ? -1 : Reproductor.player.getCurrentPosition()) + " dur " + (Reproductor.player == null ? -1 : Reproductor.player.getDuration()));
        EPI_loop:
        for (int i = 0; i < fila.getChildCount(); i++) System.out.println("  boton " + ((TextView) fila.getChildAt(i)).getText());
        d.findViewById(R.id.marcoHero).performClick();
        Intent ie = shadowOf(d).getNextStartedActivity();
        System.out.println("EXP " + (ie == null ? null : ie.getExtras()));
        d.getWindow().getCallback().dispatchKeyEvent(ev);
        d.getWindow().getCallback().dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK));
        System.out.println("BACK " + d.isFinishing() + " player " + Reproductor.player + " prog " + app.getSharedPreferences("dratetor_progreso", 0).getAll());
    }
}
