/*
 * Tests of the live-TV player, run against the local streams: each test logs in, waits for the
 * home screen, then opens PlayerActivity through abrir, which fills Datos.cola and passes the
 * index and URL as extras, just as the catalogue does. The test then drives the activity with
 * remote keys through tecla and reads its state through jugador, url, texto and foco. It waits for
 * dialogs with dialogo. The static fields a and ctl hold the activity currently under test, and
 * every helper reads a, so abrir or a manual build must come first.
 */
package com.dratetor.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.RecyclerView;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

/** El reproductor con los canales en vivo del panel suplente (WAV de 4 h que ExoPlayer reproduce de veras). */
public class ReproductorEnVivoTest extends PruebaApp {

    /**
     * Static so the static helpers can reach it; each abrir, or a manual build as in the
     * dropped-signal test, replaces it.
     */
    static PlayerActivity a;
    /**
     * Kept so a test can run the lifecycle down, as with pause, stop and destroy before opening
     * another channel.
     */
    static ActivityController<PlayerActivity> ctl;

    /** Abre el reproductor como lo hace el catálogo: la cola en Datos.cola y su índice. */
    static void abrir(java.util.List<Canal> cola, Canal c, Intent extra) {
        // Set before setup, so the activity lays out and gives initial focus as a D-pad device
        // would.
        ShadowInstrumentation.getInstrumentation().setInTouchMode(false);   // la tele no es táctil
        // Clearing before addAll leaves the queue exactly equal to the given list, so the index
        // computed below matches Datos.cola.
        Datos.cola.clear();
        Datos.cola.addAll(cola);
        ctl = Robolectric.buildActivity(PlayerActivity.class, new Intent(a0(), PlayerActivity.class)
                .putExtras(extra).putExtra("indice", cola.indexOf(c)).putExtra("url", c.url)).setup();
        a = ctl.get();
    }

    private int abrirCanal(String nombre, String fuente) {
        // Both name and source must match because the same channel name exists in more than one
        // source; get throws if no channel matches.
        Canal c = Datos.tv.stream().filter(x -> x.nombre.equals(nombre) && x.fuente.equals(fuente)).findFirst().get();
        abrir(Datos.tv, c, new Intent());
        // Zero-based position in the queue; the info bar shows it plus one.
        return Datos.cola.indexOf(c);
    }

    private static android.content.Context a0() { return org.robolectric.RuntimeEnvironment.getApplication(); }

    static Player jugador() { return ((PlayerView) a.findViewById(R.id.playerView)).getPlayer(); }

    static String url() { return jugador().getCurrentMediaItem().localConfiguration.uri.toString(); }

    static String texto(int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

    static View foco() { return a.getWindow().getDecorView().findFocus(); }

    static void pasar(int ms) {
        long fin = SystemClock.uptimeMillis() + ms;
        // The timeout grows with the wait: 300 ms gets 0 + 10 = 10 s, 9000 ms would get 19 s.
        esperar("el tiempo", () -> SystemClock.uptimeMillis() >= fin, ms / 1000 + 10);
    }

    /** Una tecla del mando. Robolectric no sigue el foco en getCurrentFocus: se le dice cuál es. */
    static void tecla(Activity a, int kc) {
        shadowOf(a).setCurrentFocus(a.getWindow().getDecorView().findFocus());
        // Both the down and the up event are sent, so handlers on either action fire; the 300 ms
        // pause lets posted UI work settle before the test asserts.
        a.getWindow().getCallback().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, kc));
        a.getWindow().getCallback().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, kc));
        pasar(300);
    }

    static AlertDialog dialogo(String titulo) {
        // Matches on the title as well as visibility, so a dialog that was already open with
        // another title is not taken; the limit is 60 s.
        esperar(titulo, () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && titulo.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())), 60);
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /** La barra: número · nombre, logo, hora y fecha, el programa de ahora con su avance y el siguiente. */
    @Test
    public void barraDeInformacionConLaGuia() {
        entrar("demo", "demo1234");
        portadaCargada();
        int i = abrirCanal("Noticias Uno", "Principal");
        esperar("la guía", () -> Epg.ahoraSiguiente("noticiasuno.mx") != null, 30);
        ((PlayerView) a.findViewById(R.id.playerView)).showController();
        pasar(300);
        assertEquals(View.VISIBLE, a.findViewById(R.id.barraInfo).getVisibility());
        // Example: a channel at queue index 1 is shown as "2 · Noticias Uno".
        assertEquals((i + 1) + " · Noticias Uno", texto(R.id.infoTitulo));
        Epg.Programa[] pn = Epg.ahoraSiguiente("noticiasuno.mx");
        assertEquals("Ahora: " + pn[0].titulo, texto(R.id.infoAhora));
        // Progress is in thousandths of the programme. Example: 15 min into a 60 min slot gives
        // 900000 * 1000 / 3600000 = 250; the tolerance of 20 covers time passing between the bar
        // update and this line.
        long avance = (System.currentTimeMillis() - pn[0].inicio) * 1000 / (pn[0].fin - pn[0].inicio);
        assertEquals(avance, ((ProgressBar) a.findViewById(R.id.infoProgreso)).getProgress(), 20);
        assertTrue(texto(R.id.infoDespues).matches("Después: " + pn[1].titulo + " · \\d\\d:\\d\\d–\\d\\d:\\d\\d"));
        assertTrue(texto(R.id.infoHora).matches("\\d\\d:\\d\\d") && texto(R.id.infoFecha).matches("\\d{4}-\\d\\d-\\d\\d"));
        esperar("el logo", () -> ((ImageView) a.findViewById(R.id.infoLogo)).getDrawable() != null, 20);
        // Position above zero proves the stream really advanced, not just that the player was
        // prepared.
        esperar("la señal", () -> jugador().isPlaying() && jugador().getCurrentPosition() > 0, 20);
    }

    /** ARRIBA/ABAJO y P+/P- cambian de canal, dando la vuelta por los dos extremos. */
    @Test
    public void cambiaDeCanalDandoLaVuelta() {
        entrar("demo", "demo1234");
        portadaCargada();
        int i = abrirCanal("Noticias Uno", "Principal"), n = Datos.cola.size();
        int[] teclas = {KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_DOWN,
                KeyEvent.KEYCODE_CHANNEL_DOWN, KeyEvent.KEYCODE_CHANNEL_DOWN, KeyEvent.KEYCODE_CHANNEL_UP};
        // Noticias Uno sits at index 1, so the trace is: UP 1→0, UP wraps 0→n-1, DOWN wraps n-1→0,
        // CHANNEL_DOWN 0→1, again 1→2, CHANNEL_UP 2→1.
        int[] indices = {i - 1, n - 1, 0, 1, 2, 1};
        for (int k = 0; k < teclas.length; k++) {
            tecla(a, teclas[k]);
            assertEquals(Datos.cola.get(indices[k]).url, url());
        }
        // After the key sequence the player is back at index 1, the channel it started on.
        assertEquals("Noticias Uno", a.getTitle().toString());
    }

    /** OK abre el panel con el canal actual marcado; el riel, la búsqueda, la miniatura y elegir otro canal. */
    @Test
    public void panelDeCanales() {
        entrar("demo", "demo1234");
        portadaCargada();
        abrirCanal("Noticias Uno", "Principal");
        tecla(a, KeyEvent.KEYCODE_DPAD_CENTER);
        RecyclerView lista = a.findViewById(R.id.listaPanel);
        assertEquals(View.VISIBLE, a.findViewById(R.id.panelCanales).getVisibility());
        // Title is the list name and its channel count.
        assertEquals("Principal · 9", texto(R.id.panelTitulo));
        // The panel opens with focus on the playing channel, position 1.
        assertEquals(1, lista.getChildAdapterPosition(foco()));
        tecla(a, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(2, lista.getChildAdapterPosition(foco()));
        // Row 1, the playing channel, keeps the orange colour even after focus moved to row 2;
        // other rows stay white.
        assertEquals(0xFFFF6B1A, ((TextView) lista.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.nombrePanel)).getCurrentTextColor());
        assertEquals(0xFFFFFFFF, ((TextView) lista.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.nombrePanel)).getCurrentTextColor());
        tecla(a, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertSame(a.findViewById(R.id.marcoMiniatura), foco());
        assertEquals(View.VISIBLE, a.findViewById(R.id.miniaturaAyuda).getVisibility());
        tecla(a, KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(2, lista.getChildAdapterPosition(foco()));
        // A second LEFT, from the list, opens the category rail.
        tecla(a, KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(View.VISIBLE, a.findViewById(R.id.rielPanel).getVisibility());
        tecla(a, KeyEvent.KEYCODE_DPAD_UP);
        // Two UPs from the rail reach the search entry at its top.
        tecla(a, KeyEvent.KEYCODE_DPAD_UP);
        assertEquals("Buscar canal…", ((TextView) foco()).getText().toString());
        tecla(a, KeyEvent.KEYCODE_DPAD_CENTER);
        AlertDialog d = dialogo("Buscar canal");
        ((EditText) shadowOf(d).getView()).setText("gol tv");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        pasar(300);
        // After a search the title adds the match count and the query.
        assertEquals("Principal · 1 · «gol tv»", texto(R.id.panelTitulo));
        assertEquals(0, lista.getChildAdapterPosition(foco()));
        tecla(a, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(View.GONE, a.findViewById(R.id.panelCanales).getVisibility());
        assertEquals("Gol TV Plus", a.getTitle().toString());
        assertTrue(url().endsWith("/live/goltvplus.wav"));
        // Picking from a filtered list makes the queue just that filtered list, here one channel.
        assertEquals(1, Datos.cola.size());
    }

    /** Una señal caída, abierta desde la vista previa de la lista que ya falló, se reintenta y pasa a
     *  su gemela de la otra fuente; un 404 abre el diálogo. */
    @Test
    public void senalCaidaPruebaLaGemelaYUn404AbreElDialogo() {
        entrar("demo", "demo1234");
        portadaCargada();
        // The catalogue is built directly, not through abrir, so touch mode is turned off here
        // too.
        ShadowInstrumentation.getInstrumentation().setInTouchMode(false);
        CatalogoActivity lista = Robolectric.buildActivity(CatalogoActivity.class,
                new Intent(a0(), CatalogoActivity.class).putExtra("seccion", 0)).setup().get();
        Player previo = ((PlayerView) lista.findViewById(R.id.vistaPrevia)).getPlayer();
        esperar("la vista previa caída", () -> previo.getPlayerError() != null
                && lista.getWindow().getDecorView().findFocus() != null, 30);
        assertEquals("Canal 24 Noticias", ((TextView) lista.findViewById(R.id.nombrePrevio)).getText().toString());
        // OK on the preview starts the player; the intent it launched builds the activity below.
        tecla(lista, KeyEvent.KEYCODE_DPAD_CENTER);
        long desde = SystemClock.uptimeMillis();
        ctl = Robolectric.buildActivity(PlayerActivity.class, shadowOf(lista).getNextStartedActivity()).setup();
        a = ctl.get();
        // Same instance: the preview's player is handed over, not a new one.
        assertSame(previo, jugador());
        esperar("la gemela", () -> url().endsWith("/live/canal24.wav"), 60);
        // Measured from the key press, so the time spent on retries is counted before the switch
        // to the twin.
        assertTrue("tres reintentos antes", SystemClock.uptimeMillis() - desde >= 9000);
        assertEquals("La señal falló; probando la otra fuente", ShadowToast.getTextOfLatestToast());
        esperar("la gemela suena", () -> jugador().getPlaybackState() == Player.STATE_READY, 30);
        // Ends the first player before abrirCanal replaces a and ctl and the reference is lost.
        ctl.pause().stop().destroy();

        // This stream fails with a 404, which goes straight to the error dialog.
        abrirCanal("Informativo Sur", "Principal");
        AlertDialog d = dialogo("No se pudo reproducir");
        assertEquals("Reintentar", d.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals("Cerrar", d.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        pasar(100);
        // A different dialog instance shows that Retry really tried again and failed again.
        assertNotSame(d, dialogo("No se pudo reproducir"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        pasar(100);
        assertTrue(a.isFinishing());
    }

    /** Con los equipos de la cuenta en uso, el diálogo de error desconecta otro en el panel y vuelve a probar. */
    @Test
    public void desconectarOtroEquipoDesdeElError() {
        entrar("demo", "demo1234");
        Map<String, String> v = new HashMap<>();
        v.put("usuario", "demo");
        v.put("contrasena", "demo1234");
        v.put("equipo", "sala-1");
        v.put("modelo", "Tele de la sala");
        // The test's own login holds one slot and sala-1 takes the second, so cuarto-2 is refused
        // with 409.
        String otro = Red.post("/api/login", v, null).json().optString("token");
        v.put("equipo", "cuarto-2");
        assertEquals(409, Red.post("/api/login", v, null).codigo);   // los 2 puestos, ocupados
        portadaCargada();
        abrirCanal("Informativo Sur", "Principal");
        // The neutral button of the error dialog leads to the list of devices.
        dialogo("No se pudo reproducir").getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        pasar(100);
        AlertDialog lista = dialogo("¿Qué equipo desconectas?");
        // Devices are listed by model; the only other one is the living-room TV.
        assertEquals("Tele de la sala", shadowOf(lista).getItems()[0].toString());
        shadowOf(lista).clickOnItem(0);
        AlertDialog hecho = dialogo("Equipo desconectado");
        assertTrue(shadowOf(hecho).getMessage().toString().startsWith("Se desconectó «Tele de la sala»"));
        Map<String, String> p = new HashMap<>();
        p.put("v", "1");
        // The disconnected device's token no longer works: 403.
        assertEquals(403, Red.post("/api/equipos", p, otro).codigo);
        assertEquals(200, Red.post("/api/login", v, null).codigo);   // el puesto quedó libre
        hecho.getButton(AlertDialog.BUTTON_POSITIVE).performClick();   // Ver ahora: se vuelve a probar
        pasar(100);
        // Watching again reopens the error, since this channel still fails.
        assertNotSame(hecho, dialogo("No se pudo reproducir"));
    }
}
