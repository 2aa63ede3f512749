/*
 * La tele de reemplazo: su mando y su pantalla (Robolectric hace de Android). Levanta los servidores
 * de reemplazo, abre MainActivity como el lanzador y hace las órdenes del archivo nombrado, o tecleadas,
 * una por línea (# comentario): key NOMBRE [long], type TEXTO, click ID-o-TEXTO, wait SEGUNDOS,
 * dictate TEXTO (lo que oirá el reconocedor de voz del sistema), screen, shot ARCHIVO.png (1920x1080).
 * Como el sistema, lleva la pila de actividades: las abre, las cierra y devuelve sus resultados.
 */
package com.dratetor.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.*;
import android.graphics.*;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.RecognizerIntent;
import android.view.*;
import android.view.WindowManager.LayoutParams;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;
import android.widget.Toast;

import com.dratetor.app.MainActivity;

import org.junit.Test;
import org.junit.runner.*;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

import java.io.*;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.*;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = "w960dp-h540dp-land-television-xhdpi", shadows = {FocoReal.class, SonidoReal.class, NoTactil.class})   // 1920x1080
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Tele {

    public static void main(String[] args) {
        System.setProperty("tele.comandos", args.length > 0 ? args[0] : "");
        Result r = new JUnitCore().run(Tele.class);
        r.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    /** Actividad de la pila; codigo: el de su resultado (o -1); estado: 0 creada, 1 parada, 2 arriba. */
    private static final class Pantalla {
        ActivityController<? extends Activity> c;
        int codigo, estado;
    }

    private static final long CUADRO = 16;   // ms entre cuadros
    private static final ComponentName VOZ = new ComponentName("com.dratetor.stubs.voz", "Reconocedor");
    private final List<Pantalla> pila = new ArrayList<>();
    private String dictado;
    private Toast aviso;
    private long avisoDesde, reloj = System.nanoTime();

    @Test
    public void tele() throws Exception {
        Servidores.iniciar();
        // cuadros cada 16 ms del reloj del looper (si no, un texto corredor anima sin fin en cada idle)
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(CUADRO));
        ShadowInstrumentation.getInstrumentation().setInTouchMode(false);   // la tele no es táctil
        abrir(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), MainActivity.class), null, -1);
        String archivo = System.getProperty("tele.comandos", "");
        BlockingQueue<String> cola = new LinkedBlockingQueue<>();
        Thread lector = new Thread(() -> {   // la app corre mientras se teclea
            try (BufferedReader r = new BufferedReader(new InputStreamReader(
                    archivo.isEmpty() ? System.in : new FileInputStream(archivo), "UTF-8"))) {
                for (String l; (l = r.readLine()) != null; ) cola.add(l);
            } catch (IOException e) {
                System.out.println("(tele) " + e);
            }
            cola.add("\u0000");
        });
        lector.setDaemon(true);
        lector.start();
        for (String l = ""; !pila.isEmpty() && !"\u0000".equals(l); l = cola.poll(20, TimeUnit.MILLISECONDS)) {
            pasar();
            if (l == null || (l = l.trim()).isEmpty() || l.startsWith("#")) continue;
            System.out.println("> " + l);
            String o = l.split("\\s+")[0], arg = l.substring(o.length()).trim();
            View foco = ventanaConFoco() == null ? null : ventanaConFoco().findFocus();
            if (o.equals("key")) tecla(arg.toUpperCase().split("\\s+"));
            else if (o.equals("type") && foco instanceof TextView && foco.onCheckIsTextEditor()) {
                foco.onCreateInputConnection(new EditorInfo()).commitText(arg, 1);
            } else if (o.equals("click")) tocar(arg);
            else if (o.equals("wait")) esperar((long) (Double.parseDouble(arg) * 1000));
            else if (o.equals("dictate")) {   // un reconocedor de voz contestará el próximo dictado
                dictado = arg;
                IntentFilter f = new IntentFilter(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                f.addCategory(Intent.CATEGORY_DEFAULT);
                pm().addActivityIfNotPresent(VOZ);
                pm().addIntentFilterForActivity(VOZ, f);
            } else if (o.equals("screen")) pantalla();
            else if (o.equals("shot")) foto(new File(arg));
            else System.out.println("(tele) no se puede: " + l);
            pasar();
        }
        System.out.println(pila.isEmpty() ? "(tele) la app se cerró" : "(tele) fin de las órdenes");
    }

    private static ShadowPackageManager pm() { return shadowOf(RuntimeEnvironment.getApplication().getPackageManager()); }

    /** La app corre hasta ahora (el reloj del looper sigue al real). */
    private void pasar() throws Exception {
        long ms = (System.nanoTime() - reloj) / 1_000_000;
        reloj += ms * 1_000_000;
        shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS);
        seguir();
        if (ShadowToast.getLatestToast() != aviso) avisoDesde = SystemClock.uptimeMillis();
        aviso = ShadowToast.getLatestToast();
    }

    private void esperar(long ms) throws Exception {
        for (long fin = System.nanoTime() + ms * 1_000_000; System.nanoTime() < fin; pasar()) Thread.sleep(10);
    }

    private Activity arriba() { return pila.get(pila.size() - 1).c.get(); }

    /** Lo que haría el sistema: abrir lo pedido, cerrar lo terminado, volver a la de arriba. */
    private void seguir() throws Exception {
        while (!pila.isEmpty()) {
            shadowOf(Looper.getMainLooper()).idle();
            Pantalla top = pila.get(pila.size() - 1);
            Optional<Pantalla> fin = pila.stream().filter(p -> p.c.get().isFinishing()).findFirst();
            ShadowActivity.IntentForResult ir = shadowOf(arriba()).getNextStartedActivityForResult();
            if (ir != null) lanzar(ir.intent, top, ir.requestCode);
            else if (fin.isPresent()) cerrar(fin.get());
            else if (top.estado != 1) break;
            else {
                top.c.restart().resume().windowFocusChanged(true);
                top.estado = 2;
            }
        }
    }

    private void lanzar(Intent i, Pantalla desde, int codigo) throws Exception {
        if (RecognizerIntent.ACTION_RECOGNIZE_SPEECH.equals(i.getAction()) && dictado != null) {
            Intent r = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(List.of(dictado)));
            dictado = null;
            pm().removeActivity(VOZ);
            desde.c.pause();   // el reconocedor tapa la pantalla mientras escucha
            shadowOf(desde.c.get()).callOnActivityResult(codigo, Activity.RESULT_OK, r);
            desde.c.resume();
        } else if (i.getComponent() == null) {
            System.out.println("(tele) nada abre " + i);
        } else {
            List<Pantalla> antes = new ArrayList<>(pila);
            abrir(i, desde, codigo);
            if ((i.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) for (Pantalla p : antes) { p.codigo = -1; cerrar(p); }
        }
    }

    private void abrir(Intent i, Pantalla desde, int codigo) throws Exception {
        Pantalla p = new Pantalla();
        p.c = Robolectric.buildActivity(Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class), i);
        p.codigo = codigo;
        boolean tapa = desde != null && desde.estado == 2;
        if (tapa) desde.c.windowFocusChanged(false).pause();
        pila.add(p);
        p.c.create();
        if (!p.c.get().isFinishing()) {   // si terminó en onCreate no se inicia: seguir() la destruye
            p.c.start().postCreate(null).resume().visible();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(CUADRO));   // su ventana entra en un cuadro
            p.c.windowFocusChanged(true);
            p.estado = 2;
        }
        if (tapa) { desde.c.stop(); desde.estado = 1; }
    }

    private void cerrar(Pantalla p) {
        if (p.estado == 2) p.c.pause().stop();
        pila.remove(p);
        p.c.destroy();
        ShadowActivity s = shadowOf(p.c.get());   // su resultado, a la que la abrió (la de debajo)
        if (p.codigo >= 0 && !pila.isEmpty()) shadowOf(arriba()).callOnActivityResult(p.codigo, s.getResultCode(), s.getResultIntent());
    }

    /** Ventanas de la actividad de arriba (la suya, sus diálogos), de abajo arriba. */
    private List<View> ventanas() {
        List<View> r = new ArrayList<>();
        for (View v : WindowManagerGlobal.getInstance().getWindowViews()) {
            Context c = v.getContext();
            while (!(c instanceof Activity) && c instanceof ContextWrapper) c = ((ContextWrapper) c).getBaseContext();
            if (!pila.isEmpty() && (v == arriba().getWindow().getDecorView() || c == arriba()) && v.isShown()) r.add(v);
        }
        return r;
    }

    /** La que recibe las teclas: la de más arriba que acepta foco. */
    private View ventanaConFoco() {
        View f = null;
        for (View v : ventanas()) if ((((LayoutParams) v.getLayoutParams()).flags & LayoutParams.FLAG_NOT_FOCUSABLE) == 0) f = v;
        return f;
    }

    private void tecla(String[] k) throws Exception {
        int codigo = KeyEvent.keyCodeFromString("KEYCODE_" + k[0]);
        long t = SystemClock.uptimeMillis();
        if (codigo == KeyEvent.KEYCODE_UNKNOWN) { System.out.println("(tele) tecla desconocida"); return; }
        View v = ventanaConFoco();   // como Android, la tecla entera va a la ventana que tuvo la bajada
        enviar(v, t, KeyEvent.ACTION_DOWN, codigo, 0, 0);
        if (k.length > 1 && k[1].equals("LONG")) {
            esperar(ViewConfiguration.getLongPressTimeout());
            enviar(v, t, KeyEvent.ACTION_DOWN, codigo, 1, KeyEvent.FLAG_LONG_PRESS);
        }
        enviar(v, t, KeyEvent.ACTION_UP, codigo, 0, 0);
    }

    /** Por la ViewRootImpl de la ventana con foco, que mueve el foco con el D-pad. */
    private void enviar(View v, long t, int accion, int codigo, int repite, int flags) throws Exception {
        if (v == null || v.getViewRootImpl() == null) return;
        if (!v.hasWindowFocus()) v.getViewRootImpl().windowFocusChanged(true);
        v.getViewRootImpl().dispatchInputEvent(new KeyEvent(t, SystemClock.uptimeMillis(), accion, codigo, repite,
                0, -1, 0, flags | KeyEvent.FLAG_FROM_SYSTEM, InputDevice.SOURCE_KEYBOARD | InputDevice.SOURCE_DPAD));
        pasar();
    }

    /** Un toque: lo atiende la vista o su primer padre que atiende toques. */
    private void tocar(String que) {
        List<View> ws = ventanas();
        Collections.reverse(ws);   // primero la de arriba
        for (View w : ws) for (View v : vistas(w, new ArrayList<>())) {
            if (!que.equals(idDe(v)) && !que.equalsIgnoreCase(textoDe(v).trim())) continue;
            for (View x = v; x != null; x = x.getParent() instanceof View ? (View) x.getParent() : null) {
                if (x.isClickable() && x.isEnabled()) { x.performClick(); return; }
            }
        }
        System.out.println("(tele) no se ve nada que tocar con «" + que + "»");
    }

    /** Las vistas visibles bajo v, en profundidad. */
    private static List<View> vistas(View v, List<View> r) {
        if (v == null || !v.isShown()) return r;
        r.add(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) vistas(((ViewGroup) v).getChildAt(i), r);
        return r;
    }

    private void pantalla() throws Exception {
        esperar(CUADRO);   // lo que pinta el próximo cuadro
        if (pila.isEmpty()) return;
        System.out.println("== " + arriba().getClass().getSimpleName());
        for (View w : ventanas()) {
            View raiz = w == arriba().getWindow().getDecorView() ? w.findViewById(android.R.id.content) : w;
            if (raiz == w) System.out.println("== ventana (diálogo)");
            for (View v : vistas(raiz, new ArrayList<>())) {
                String sangria = "  ", t = textoDe(v).replace('\n', ' ');
                for (ViewParent x = v.getParent(); x != raiz.getParent(); x = x.getParent()) sangria += "  ";
                System.out.println(sangria + (idDe(v) == null ? "-" : idDe(v)) + " " + v.getClass().getSimpleName()
                        + (t.isEmpty() ? "" : " «" + (t.length() > 80 ? t.substring(0, 77) + "..." : t) + "»")
                        + (v.findFocus() == v ? " [foco]" : ""));   // el foco de verdad, no isFocused()
            }
        }
        if (aviso != null && SystemClock.uptimeMillis() - avisoDesde < (aviso.getDuration() == Toast.LENGTH_LONG ? 3500 : 2000)) {
            System.out.println("== aviso: " + ShadowToast.getTextOfLatestToast());
        }
    }

    private static String idDe(View v) {   // sin id, o generado: ninguno
        int id = v.getId();
        return id == View.NO_ID || (id & 0xFF000000) == 0 ? null : v.getResources().getResourceEntryName(id);
    }

    /** Su texto (las contraseñas en puntos), su pista o su descripción. */
    private static String textoDe(View v) {
        CharSequence t = v.getContentDescription();
        if (v instanceof TextView) {
            TextView tv = (TextView) v;
            CharSequence s = tv.getTransformationMethod() == null ? tv.getText() : tv.getTransformationMethod().getTransformation(tv.getText(), tv);
            t = s.length() > 0 ? s : tv.getHint() != null ? "(" + tv.getHint() + ")" : t;
        }
        return t == null ? "" : t.toString();
    }

    /** Compone las ventanas de la actividad de arriba. */
    private void foto(File f) throws Exception {
        esperar(CUADRO);
        Bitmap b = Bitmap.createBitmap(1920, 1080, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        c.drawColor(Color.BLACK);
        for (View w : ventanas()) {
            LayoutParams lp = (LayoutParams) w.getLayoutParams();
            Rect r = new Rect();   // Robolectric deja cada ventana en (0,0): va donde la pone su gravedad
            Gravity.apply(lp.gravity == 0 ? Gravity.TOP | Gravity.START : lp.gravity, w.getWidth(), w.getHeight(),
                    new Rect(0, 0, 1920, 1080), lp.x, lp.y, r);
            c.save();
            c.translate(r.left, r.top);
            w.draw(c);
            c.restore();
        }
        try (OutputStream o = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        System.out.println("(tele) foto en " + f);
    }
}
