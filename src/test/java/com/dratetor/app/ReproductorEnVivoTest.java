package com.dratetor.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** El reproductor con los canales en vivo del panel suplente (WAV de 4 h). */
public class ReproductorEnVivoTest extends PruebaApp {

    private PlayerActivity a;

    /** Abre el canal de la fuente dada con la lista de TV como cola, como el catálogo. */
    private void abrir(String nombre, String fuente) {
        org.robolectric.shadows.ShadowInstrumentation.getInstrumentation().setInTouchMode(false);
        Datos.cola.clear();
        Datos.cola.addAll(Datos.tv);
        int i = 0;
        for (Canal c : Datos.tv) if (!c.nombre.equals(nombre) || !c.fuente.equals(fuente)) i++; else break;
        a = Robolectric.buildActivity(PlayerActivity.class, new Intent(app, PlayerActivity.class)
                .putExtra("indice", i).putExtra("esVod", false)).setup().get();
    }

    private Player jugador() { return ((PlayerView) a.findViewById(R.id.playerView)).getPlayer(); }

    private String url() { return jugador().getCurrentMediaItem().localConfiguration.uri.toString(); }

    private String texto(int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

    static void tecla(Activity a, int kc) {
        shadowOf(a).setCurrentFocus(a.getWindow().getDecorView().findFocus());
        a.getWindow().getCallback().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, kc));
        a.getWindow().getCallback().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, kc));
        esperar("la tecla", () -> true, 1);
    }

    @Test
    public void sonda() {
        entrar("demo", "demo1234");
        portadaCargada();
        for (Canal c : Datos.tv) System.out.println("SONDA tv " + c.nombre + " | " + c.fuente + " | " + c.url + " | " + c.tvgId);
        abrir("Noticias Uno", "Principal");
        esperar("en marcha", () -> jugador().getPlaybackState() == Player.STATE_READY, 20);
        esperar("la guía", () -> Epg.ahoraSiguiente("noticiasuno.mx") != null, 20);
        System.out.println("SONDA foco0 " + a.getCurrentFocus() + " pv " + a.findViewById(R.id.playerView).isFocused() + " df " + a.getWindow().getDecorView().findFocus() + " tm " + a.getWindow().getDecorView().isInTouchMode());
        ((PlayerView) a.findViewById(R.id.playerView)).showController();
        esperar("x", () -> true, 1);
        System.out.println("SONDA barra " + a.findViewById(R.id.barraInfo).getVisibility() + " " + texto(R.id.infoTitulo)
            + " | " + texto(R.id.infoAhora) + " | " + texto(R.id.infoDespues) + " | " + texto(R.id.infoHora) + " | " + texto(R.id.infoFecha)
            + " | prog " + ((android.widget.ProgressBar) a.findViewById(R.id.infoProgreso)).getProgress());
        tecla(a, KeyEvent.KEYCODE_DPAD_CENTER);
        System.out.println("SONDA panel " + a.findViewById(R.id.panelCanales).getVisibility() + " " + texto(R.id.panelTitulo) + " foco " + a.getWindow().getDecorView().findFocus());
        androidx.recyclerview.widget.RecyclerView rv = a.findViewById(R.id.listaPanel);
        View pc = a.findViewById(R.id.panelCanales);
        System.out.println("SONDA pc " + pc.getWidth() + "x" + pc.getHeight() + " shown " + pc.isShown() + " lr " + pc.isLayoutRequested() + " dec " + a.getWindow().getDecorView().getWidth() + "x" + a.getWindow().getDecorView().getHeight() + " adapter " + rv.getAdapter().getItemCount() + " lm " + rv.getLayoutManager());
        Object vri = a.getWindow().getDecorView().getViewRootImpl();
        System.out.println("SONDA vri " + vri);
        for (String campo : new String[]{"mTraversalScheduled", "mStopped", "mIsInTraversal", "mLayoutRequested", "mAppVisible", "mFirst", "mWillDrawSoon", "mIsDrawing"}) {
            try { java.lang.reflect.Field fl = vri.getClass().getDeclaredField(campo); fl.setAccessible(true); System.out.println("SONDA " + campo + "=" + fl.get(vri)); } catch (Throwable t) { System.out.println("SONDA " + campo + " " + t); }
        }
        esperar("x", () -> false || true, 1);
        System.out.println("SONDA lista " + rv.getChildCount() + " " + rv.getHeight() + " " + (rv.getChildCount() > 0 ? rv.getChildAt(0).isFocusable() + " " + rv.getChildAt(0).isShown() + " " + rv.getChildAt(0).requestFocus() : "") + " foco " + a.getWindow().getDecorView().findFocus());
        tecla(a, KeyEvent.KEYCODE_DPAD_LEFT);
        System.out.println("SONDA riel " + a.findViewById(R.id.rielPanel).getVisibility() + " foco " + a.getWindow().getDecorView().findFocus());
        tecla(a, KeyEvent.KEYCODE_DPAD_DOWN);
        System.out.println("SONDA riel2 foco " + a.getCurrentFocus());
        tecla(a, KeyEvent.KEYCODE_DPAD_RIGHT);
        System.out.println("SONDA riel3 " + a.findViewById(R.id.rielPanel).getVisibility() + " foco " + a.getWindow().getDecorView().findFocus());
        tecla(a, KeyEvent.KEYCODE_DPAD_RIGHT);
        System.out.println("SONDA mini foco " + a.getCurrentFocus() + " " + a.findViewById(R.id.miniaturaAyuda).getVisibility());
        tecla(a, KeyEvent.KEYCODE_BACK);
        tecla(a, KeyEvent.KEYCODE_BACK);
        System.out.println("SONDA panel " + a.findViewById(R.id.panelCanales).getVisibility());
        if (true) return;
        a.finish();
        abrir("Canal 24 Noticias", "Principal");
        long t0 = System.currentTimeMillis();
        esperar("gemelo", () -> url().contains("/live/canal24"), 120);
        System.out.println("SONDA gemelo en " + (System.currentTimeMillis() - t0) + " " + ShadowToast.getTextOfLatestToast());
        esperar("en marcha", () -> jugador().getPlaybackState() == Player.STATE_READY, 20);
        a.finish();
        abrir("Informativo Sur", "Principal");
        esperar("dialogo", () -> ShadowAlertDialog.getLatestAlertDialog() != null, 30);
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("SONDA dialogo " + shadowOf(d).getTitle() + " " + d.getButton(AlertDialog.BUTTON_POSITIVE).getText()
            + " " + d.getButton(AlertDialog.BUTTON_NEGATIVE).getText() + " " + d.getButton(AlertDialog.BUTTON_NEUTRAL).getText());
    }
}
