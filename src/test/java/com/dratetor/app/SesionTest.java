/*
 * Tests logging in, logging out and a session closed from another device, by driving Robolectric
 * activities against the panel API that Red reaches. The static helpers walk the window's view
 * tree to find visible text views and buttons. login polls the application's queue of started
 * activities until a LoginActivity intent shows up. alLogin adds checks that the task is cleared,
 * the local session is gone and the login screen shows the remote-closure notice. The
 * remote-closure test repeats one sequence for each entry point: log in, close this device's
 * session with a second token, then expect the login.
 */
package com.dratetor.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Entrar, salir y la sesión que cierra el panel (issue 8). */
public class SesionTest extends PruebaApp {

    /** Las vistas visibles de la clase, en orden. */
    static <T extends View> List<T> vistas(View v, Class<T> c, List<T> r) {
        // Pre-order depth-first walk, so a parent is added before its children and the list
        // follows layout order; isShown is false for a view under a hidden ancestor, so hidden
        // subtrees add nothing even though the recursion still enters them.
        if (c.isInstance(v) && v.isShown()) r.add(c.cast(v));
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) vistas(((ViewGroup) v).getChildAt(i), c, r);
        return r;
    }

    static boolean muestra(Activity a, String t) {
        // A substring match, so only part of a longer message is needed.
        for (TextView v : vistas(a.getWindow().getDecorView(), TextView.class, new ArrayList<>())) if (v.getText().toString().contains(t)) return true;
        return false;
    }

    /** El botón cuyo texto empieza así. */
    static Button boton(Activity a, String t) {
        // The first match in tree order wins; it returns null when nothing matches, so a missing
        // button fails at the caller's performClick.
        for (Button b : vistas(a.getWindow().getDecorView(), Button.class, new ArrayList<>()))
            if (b.getText().toString().startsWith(t)) return b;
        return null;
    }

    /** Espera a que una pantalla o la app abra el login. */
    static Intent login(int segundos) {
        // A one-element array, because the lambda can only capture effectively final locals; it
        // keeps the found intent across polls.
        Intent[] it = {null};
        esperar("el login", () -> {
            // getNextStartedActivity removes the intent from the queue, so other activities
            // started while waiting are discarded; once it[0] is set, later empty polls leave it
            // as is.
            Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            // Matched by class-name suffix; the component check guards intents that name no
            // component.
            if (i != null && i.getComponent() != null && i.getComponent().getClassName().endsWith(".LoginActivity")) it[0] = i;
            return it[0] != null;
        }, segundos);
        return it[0];
    }

    /** Otro equipo de la cuenta entra y desconecta a este en el panel. */
    private void desconectarDesdeOtroEquipo() {
        Map<String, String> v = new HashMap<>();
        v.put("usuario", "demo"); v.put("contrasena", "demo1234"); v.put("equipo", "sala");
        // A second login to the same account under the device name "sala" yields another token.
        String otro = Red.post("/api/login", v, null).json().optString("token");
        // The same map is reused, so only the device field changes: it now names this device's id,
        // and the request is sent with the other device's token.
        v.put("equipo", Sesion.equipoId(app));
        assertEquals(200, Red.post("/api/desconectar", v, otro).codigo);
    }

    private void alLogin(int segundos) {
        Intent it = login(segundos);
        // CLEAR_TASK means the login replaces the whole back stack, so Back cannot return to the
        // screen that was closed.
        assertTrue((it.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertFalse(new Sesion(app).activa());
        // The login is built from the captured intent, as the system would start it.
        LoginActivity l = Robolectric.buildActivity(LoginActivity.class, it).setup().get();
        assertTrue(muestra(l, "Tu sesión se cerró desde otro equipo"));
    }

    /** Sin sesión, el login: sin datos, contraseña mal o cuenta vencida no entra; la buena abre la portada. */
    @Test
    public void entrar() {
        // With no stored session, starting MainActivity must lead straight to LoginActivity.
        LoginActivity l = siguiente(Robolectric.buildActivity(MainActivity.class).setup().get(), LoginActivity.class);
        List<EditText> campos = vistas(l.getWindow().getDecorView(), EditText.class, new ArrayList<>());
        Button entrar = boton(l, Idioma.t("entrar"));
        // The second field is the password and must be masked.
        assertTrue(campos.get(1).getTransformationMethod() instanceof android.text.method.PasswordTransformationMethod);
        campos.get(0).setText("demo");
        // Only the user name is filled, which must give the missing-data message.
        entrar.performClick();
        assertTrue(muestra(l, Idioma.t("faltan_datos")));
        // Each row holds user, password and expected message; in both cases the user name stays
        // typed, no session is stored and the screen stays open.
        for (String[] r : new String[][]{{"demo", "mal", "Usuario o contraseña incorrectos."},
                {"vencido", "vencido1", "Tu cuenta venció el 01/01/2024. Renueva tu plan"}}) {
            campos.get(0).setText(r[0]);
            campos.get(1).setText(r[1]);
            entrar.performClick();
            // The server's answer arrives asynchronously, so the message is polled for.
            esperar(r[2], () -> muestra(l, r[2]), 10);
            assertEquals(r[0], campos.get(0).getText().toString());
            assertFalse(new Sesion(app).activa() || l.isFinishing());
        }
        campos.get(0).setText("demo");
        campos.get(1).setText("demo1234");
        entrar.performClick();
        esperar("la portada", l::isFinishing, 10);
        assertEquals("Familia Demo", new Sesion(app).cuenta());
        siguiente(l, MainActivity.class);
        esperar("el catálogo", () -> !Datos.todos.isEmpty(), 30);
    }

    /** Ajustes, salir_cuenta, confirmar: al login, y el panel ya no acepta el token. */
    @Test
    public void salirDesdeAjustes() {
        // The returned token is kept to probe the panel after logging out.
        String token = entrar("demo", "demo1234");
        AjustesActivity a = Robolectric.buildActivity(AjustesActivity.class).setup().get();
        boton(a, Idioma.t("salir_cuenta")).performClick();
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(Idioma.t("salir_seguro"), shadowOf(d).getMessage().toString());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue((login(1).getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertFalse(new Sesion(app).activa());
        // Polls with the old token until the panel answers 403, since the panel may revoke it
        // after the local logout.
        esperar("el panel cierra la sesión", () -> Red.post("/api/huella", null, token).codigo == 403, 10);
    }

    /** Otro equipo cierra esta sesión: el reproductor, el arranque y Pulso vuelven al login con el aviso. */
    @Test
    public void sesionCerradaDesdeOtroEquipo() {
        entrar("demo", "demo1234");
        portadaCargada();
        // The queue holds one live channel, so index 0 with esVod false opens it as live TV.
        Datos.cola.clear();
        Datos.cola.add(Datos.tv.get(0));
        PlayerActivity p = Robolectric.buildActivity(PlayerActivity.class, new Intent(app, PlayerActivity.class)
                .putExtra("indice", 0).putExtra("esVod", false)).setup().get();
        desconectarDesdeOtroEquipo();
        // The player gets up to 40 s to notice the closure, the portada 20 s and the heartbeat 5
        // s.
        alLogin(40);
        assertTrue(p.isFinishing());

        entrar("demo", "demo1234");
        desconectarDesdeOtroEquipo();
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        alLogin(20);
        assertTrue(m.isFinishing());

        entrar("demo", "demo1234");
        desconectarDesdeOtroEquipo();
        // One heartbeat call is made directly here instead of opening a screen.
        Pulso.latir(app);
        alLogin(5);
    }
}
