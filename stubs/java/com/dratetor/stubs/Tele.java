/*
 * La tele de reemplazo: su mando y su pantalla (aquí no hay aparato). Robolectric hace de Android:
 * Tele levanta los servidores de reemplazo (Servidores), abre MainActivity como el lanzador de la tele
 * y lee órdenes, del archivo que se le nombra o del teclado, una por línea (# comentario):
 *   key NOMBRE [long]  tecla del mando (KEYCODE_NOMBRE) a la ventana con foco; long: pulsación larga
 *   type TEXTO         texto al campo con foco, como lo escribe un teclado
 *   click ID-o-TEXTO   toque en la vista visible (o botón de diálogo) de ese id o texto
 *   wait SEGUNDOS      pasa el tiempo para la app (su looper, sus temporizadores, sus hilos)
 *   dictate TEXTO      el reconocedor de voz del sistema contesta TEXTO al próximo dictado
 *   screen             actividad de arriba y sus vistas visibles (id, clase, texto, [foco]),
 *                      diálogos y aviso (toast)
 *   shot ARCHIVO.png   foto de la pantalla (1920x1080, gráficos nativos de Robolectric)
 * Como el sistema, lleva la pila de actividades: abre las que la app pide, cierra las que terminan y
 * devuelve los resultados. Entre órdenes la app sigue corriendo.
 */
package com.dratetor.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.SystemClock;
import android.speech.RecognizerIntent;
import android.text.method.TransformationMethod;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.dratetor.app.MainActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = "w960dp-h540dp-land-television-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Tele {

    /** Arranque: java ... com.dratetor.stubs.Tele [ARCHIVO]; sin archivo, órdenes del teclado. */
    public static void main(String[] args) {
        System.setProperty("tele.comandos", args.length > 0 ? args[0] : "");
        Result r = new JUnitCore().run(Tele.class);
        for (Failure f : r.getFailures()) System.err.println(f.getTrace());
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    /** Una actividad de la pila: estado 0 creada o parada, 1 iniciada, 2 arriba (resumida). */
    private static final class Pantalla {
        final ActivityController<? extends Activity> c;
        final Activity quien;   // la que la abrió, si espera resultado
        final int codigo;
        int estado;
        boolean parada, vista;
        Pantalla(ActivityController<? extends Activity> c, Activity quien, int codigo) {
            this.c = c; this.quien = quien; this.codigo = codigo;
        }
        Activity a() { return c.get(); }
    }

    private final List<Pantalla> pila = new ArrayList<>();
    private String dictado;          // lo que contestará el reconocedor de voz
    private Toast aviso;             // último toast y cuándo salió
    private long avisoDesde;
    private long reloj = System.nanoTime();

    @Test
    public void tele() throws Exception {
        Servidores.iniciar();
        Intent lanzador = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        abrir(lanzador, null, -1);
        pasar();
        String archivo = System.getProperty("tele.comandos", "");
        LinkedBlockingQueue<String> cola = new LinkedBlockingQueue<>();
        Thread lector = new Thread(() -> {
            try (BufferedReader r = archivo.isEmpty()
                    ? new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))
                    : Files.newBufferedReader(new File(archivo).toPath(), StandardCharsets.UTF_8)) {
                for (String l; (l = r.readLine()) != null; ) cola.put(l);
            } catch (Exception e) {
                System.out.println("(tele) no se leen las órdenes: " + e);
            }
            cola.add("\u0000");
        });
        lector.setDaemon(true);
        lector.start();
        while (!pila.isEmpty()) {
            String l = cola.poll(20, TimeUnit.MILLISECONDS);
            pasar();
            if (l == null) continue;
            if (l.equals("\u0000")) break;
            l = l.trim();
            if (l.isEmpty() || l.startsWith("#")) continue;
            System.out.println("> " + l);
            orden(l);
            pasar();
        }
        System.out.println(pila.isEmpty() ? "(tele) la app se cerró" : "(tele) fin de las órdenes");
    }

    private void orden(String l) throws Exception {
        String[] p = l.split("\\s+", 2);
        String arg = p.length > 1 ? p[1].trim() : "";
        switch (p[0]) {
            case "key": {
                String[] k = arg.split("\\s+");
                String n = k[0].toUpperCase();
                int codigo = KeyEvent.keyCodeFromString(n.startsWith("KEYCODE_") ? n : "KEYCODE_" + n);
                if (codigo == KeyEvent.KEYCODE_UNKNOWN) System.out.println("(tele) tecla desconocida: " + k[0]);
                else tecla(codigo, k.length > 1 && k[1].equalsIgnoreCase("long"));
                break;
            }
            case "type": escribir(arg); break;
            case "click": tocar(arg); break;
            case "wait": esperar((long) (Double.parseDouble(arg) * 1000)); break;
            case "dictate": dictar(arg); break;
            case "screen": pantalla(); break;
            case "shot": foto(new File(arg)); break;
            default: System.out.println("(tele) orden desconocida: " + p[0]);
        }
    }

    // ---- tiempo y pila de actividades ----

    /** La app corre hasta ahora: el reloj del looper sigue al real y se atiende lo que la app pidió. */
    private void pasar() throws Exception {
        long ahora = System.nanoTime(), ms = (ahora - reloj) / 1_000_000;
        reloj += ms * 1_000_000;
        shadowOf(android.os.Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS);
        seguir();
        Toast t = ShadowToast.getLatestToast();
        if (t != aviso) { aviso = t; avisoDesde = SystemClock.uptimeMillis(); }
    }

    private void esperar(long ms) throws Exception {
        for (long fin = System.nanoTime() + ms * 1_000_000; System.nanoTime() < fin; ) {
            Thread.sleep(10);
            pasar();
        }
    }

    private Pantalla arriba() { return pila.isEmpty() ? null : pila.get(pila.size() - 1); }

    /** Lo que haría el sistema: abrir lo pedido, cerrar lo terminado, dejar arriba la última. */
    private void seguir() throws Exception {
        while (!pila.isEmpty()) {
            shadowOf(android.os.Looper.getMainLooper()).idle();
            Pantalla top = arriba();
            ShadowActivity.IntentForResult ir = shadowOf(top.a()).getNextStartedActivityForResult();
            Pantalla fin = null;
            for (Pantalla p : pila) if (p.a().isFinishing()) { fin = p; break; }
            if (ir != null) lanzar(ir.intent, top, ir.requestCode);
            else if (fin != null) cerrar(fin, true);
            else if (top.estado < 2) subir(top);
            else break;
        }
        for (Pantalla p : pila) if (p != arriba()) bajar(p, 0);
    }

    private void lanzar(Intent i, Pantalla desde, int codigo) throws Exception {
        if (RecognizerIntent.ACTION_RECOGNIZE_SPEECH.equals(i.getAction()) && dictado != null) {
            Intent r = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
                    new ArrayList<>(Collections.singletonList(dictado)));
            quitarReconocedor();
            bajar(desde, 1);
            shadowOf(desde.a()).callOnActivityResult(codigo, Activity.RESULT_OK, r);
        } else if (i.getComponent() == null) {
            System.out.println("(tele) nada abre " + i);
        } else {
            List<Pantalla> antes = (i.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0
                    ? new ArrayList<>(pila) : Collections.emptyList();
            abrir(i, desde, codigo);
            for (Pantalla p : antes) cerrar(p, false);
        }
    }

    private void abrir(Intent i, Pantalla desde, int codigo) throws Exception {
        if (desde != null) bajar(desde, 1);
        Class<? extends Activity> c = Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class);
        Pantalla p = new Pantalla(Robolectric.buildActivity(c, i), codigo >= 0 && desde != null ? desde.a() : null, codigo);
        pila.add(p);
        p.c.create();
        // Si termina en onCreate, Android no la inicia: se destruye en seguir()
        if (!p.a().isFinishing()) subir(p);
    }

    private void subir(Pantalla p) {
        if (p.estado == 0) { if (p.parada) p.c.restart(); else p.c.start().postCreate(null); }
        p.c.resume().postResume();
        if (!p.vista) { p.c.visible(); p.vista = true; }
        p.c.topActivityResumed(true).windowFocusChanged(true);
        p.estado = 2;
    }

    private void bajar(Pantalla p, int hasta) {
        if (p.estado == 2 && hasta < 2) { p.c.topActivityResumed(false).windowFocusChanged(false).pause(); p.estado = 1; }
        if (p.estado == 1 && hasta < 1) { p.c.stop(); p.estado = 0; p.parada = true; }
    }

    private void cerrar(Pantalla p, boolean conResultado) {
        bajar(p, 0);
        pila.remove(p);
        p.c.destroy();
        if (conResultado && p.quien != null) {
            for (Pantalla q : pila) if (q.a() == p.quien) {
                bajar(q, 1);
                ShadowActivity s = shadowOf(p.a());
                shadowOf(q.a()).callOnActivityResult(p.codigo, s.getResultCode(), s.getResultIntent());
            }
        }
    }

    // ---- el mando ----

    /** Ventanas de la actividad de arriba (la suya, sus diálogos y menús), de abajo arriba. */
    private List<View> ventanas() {
        List<View> r = new ArrayList<>();
        if (pila.isEmpty()) return r;
        Activity a = arriba().a();
        for (View v : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (v.getVisibility() != View.VISIBLE || !v.isAttachedToWindow()) continue;
            Context c = v.getContext();
            while (!(c instanceof Activity) && c instanceof ContextWrapper) c = ((ContextWrapper) c).getBaseContext();
            if (v == a.getWindow().getDecorView() || c == a) r.add(v);
        }
        return r;
    }

    /** La ventana que recibe las teclas: la de más arriba que acepta foco. */
    private View ventanaConFoco() {
        List<View> vs = ventanas();
        for (int i = vs.size() - 1; i >= 0; i--) {
            if ((((WindowManager.LayoutParams) vs.get(i).getLayoutParams()).flags
                    & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) == 0) return vs.get(i);
        }
        return null;
    }

    private void tecla(int codigo, boolean larga) throws Exception {
        long t = SystemClock.uptimeMillis();
        int fuente = InputDevice.SOURCE_KEYBOARD | InputDevice.SOURCE_DPAD;
        enviar(new KeyEvent(t, t, KeyEvent.ACTION_DOWN, codigo, 0, 0, -1, 0, KeyEvent.FLAG_FROM_SYSTEM, fuente));
        if (larga) {
            esperar(ViewConfiguration.getLongPressTimeout());
            enviar(new KeyEvent(t, SystemClock.uptimeMillis(), KeyEvent.ACTION_DOWN, codigo, 1, 0, -1, 0,
                    KeyEvent.FLAG_FROM_SYSTEM | KeyEvent.FLAG_LONG_PRESS, fuente));
        }
        enviar(new KeyEvent(t, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, codigo, 0, 0, -1, 0,
                KeyEvent.FLAG_FROM_SYSTEM, fuente));
    }

    /** Como el sistema: por la ViewRootImpl de la ventana con foco (ella mueve el foco con el D-pad). */
    private void enviar(KeyEvent e) throws Exception {
        View v = ventanaConFoco();
        if (v == null) { System.out.println("(tele) ninguna ventana recibe teclas"); return; }
        if (v.getViewRootImpl() == null) v.dispatchKeyEvent(e);
        else {
            if (!v.hasWindowFocus()) v.getViewRootImpl().windowFocusChanged(true);
            v.getViewRootImpl().dispatchInputEvent(e);
        }
        pasar();
    }

    private void escribir(String texto) {
        View w = ventanaConFoco(), v = w == null ? null : w.findFocus();
        if (!(v instanceof TextView) || !v.onCheckIsTextEditor()) {
            System.out.println("(tele) no hay campo de texto con foco");
            return;
        }
        InputConnection ic = v.onCreateInputConnection(new EditorInfo());
        ic.beginBatchEdit();
        ic.commitText(texto, 1);
        ic.endBatchEdit();
    }

    private void tocar(String que) {
        List<View> vs = ventanas();
        for (int i = vs.size() - 1; i >= 0; i--) {
            View v = buscar(vs.get(i), que);
            if (v == null) continue;
            for (View x = v; x != null; x = x.getParent() instanceof View ? (View) x.getParent() : null) {
                if (x.getParent() instanceof AdapterView) {
                    AdapterView<?> av = (AdapterView<?>) x.getParent();
                    int pos = av.getPositionForView(x);
                    av.performItemClick(x, pos, av.getItemIdAtPosition(pos));
                    return;
                }
                if (x.isClickable() && x.isEnabled()) { x.performClick(); return; }
            }
            System.out.println("(tele) «" + que + "» no responde al toque");
            return;
        }
        System.out.println("(tele) no se ve «" + que + "»");
    }

    private View buscar(View v, String que) {
        if (!v.isShown()) return null;
        if (que.equals(idDe(v)) || que.equalsIgnoreCase(textoDe(v).trim())) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View r = buscar(((ViewGroup) v).getChildAt(i), que);
            if (r != null) return r;
        }
        return null;
    }

    private void dictar(String texto) {
        dictado = texto;
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = "com.dratetor.stubs.voz";
        ri.activityInfo.name = "Reconocedor";
        ri.isDefault = true;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), ri);
    }

    private void quitarReconocedor() {
        dictado = null;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removeResolveInfosForIntent(
                new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), "com.dratetor.stubs.voz");
    }

    // ---- la pantalla ----

    private void pantalla() {
        if (pila.isEmpty()) return;
        Activity a = arriba().a();
        System.out.println("== " + a.getClass().getSimpleName());
        for (View w : ventanas()) {
            if (w == a.getWindow().getDecorView()) listar(w.findViewById(android.R.id.content), 1);
            else { System.out.println("== ventana (diálogo)"); listar(w, 1); }
        }
        long dura = aviso == null ? 0 : aviso.getDuration() == Toast.LENGTH_LONG ? 3500 : 2000;
        if (aviso != null && SystemClock.uptimeMillis() - avisoDesde < dura) {
            System.out.println("== aviso: " + ShadowToast.getTextOfLatestToast());
        }
    }

    private void listar(View v, int nivel) {
        if (v == null || !v.isShown()) return;
        String t = textoDe(v).replace('\n', ' ');
        if (t.length() > 80) t = t.substring(0, 77) + "...";
        System.out.println("  ".repeat(nivel) + (idDe(v) == null ? "-" : idDe(v)) + " "
                + v.getClass().getSimpleName() + (t.isEmpty() ? "" : " «" + t + "»")
                + (v.isFocused() ? " [foco]" : ""));
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) listar(((ViewGroup) v).getChildAt(i), nivel + 1);
        }
    }

    private static String idDe(View v) {
        if ((v.getId() & 0xFF000000) == 0) return null;   // sin id o id generado
        try {
            return v.getResources().getResourceEntryName(v.getId());
        } catch (Exception e) {
            return null;
        }
    }

    private static String textoDe(View v) {
        CharSequence t = null;
        if (v instanceof TextView) {
            TextView tv = (TextView) v;
            t = tv.getText();
            TransformationMethod tm = tv.getTransformationMethod();
            if (tm != null && t != null) t = tm.getTransformation(t, tv);   // contraseñas en puntos
            if ((t == null || t.length() == 0) && tv.getHint() != null) t = "(" + tv.getHint() + ")";
        }
        if ((t == null || t.length() == 0)) t = v.getContentDescription();
        return t == null ? "" : t.toString();
    }

    /** Pinta las ventanas de la actividad de arriba como las compone la tele, con el oscurecido de los diálogos. */
    private void foto(File f) throws Exception {
        Bitmap b = Bitmap.createBitmap(1920, 1080, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        c.drawColor(Color.BLACK);
        for (View w : ventanas()) {
            WindowManager.LayoutParams lp = (WindowManager.LayoutParams) w.getLayoutParams();
            if ((lp.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
                c.drawColor(Color.argb((int) (lp.dimAmount * 255), 0, 0, 0));
            }
            // Robolectric deja cada ventana en (0,0): se coloca según su gravedad, como el gestor de ventanas
            Rect r = new Rect();
            Gravity.apply(lp.gravity == 0 ? Gravity.TOP | Gravity.START : lp.gravity, w.getWidth(), w.getHeight(),
                    new Rect(0, 0, b.getWidth(), b.getHeight()), lp.x, lp.y, r);
            c.save();
            c.translate(r.left, r.top);
            w.draw(c);
            c.restore();
        }
        if (f.getAbsoluteFile().getParentFile() != null) f.getAbsoluteFile().getParentFile().mkdirs();
        try (OutputStream o = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        System.out.println("(tele) foto en " + f);
    }
}
