package com.dratetor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.dratetor.stubs.Servidores;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Base de las pruebas: los servidores suplentes limpios, la app sin estado de otra prueba. */
@RunWith(RobolectricTestRunner.class)
public abstract class PruebaApp {

    protected Context app;

    @Before
    public void prepararApp() {
        Servidores.iniciar();
        Servidores.reiniciar();
        app = RuntimeEnvironment.getApplication();
        Red.base = app.getString(R.string.servidor);
        Reproductor.detener();
        Datos.cargar(new ArrayList<>());
        Datos.ordenGrupos.clear();
        Datos.slides.clear();
        Datos.mostrarAdultos = false;
        ReflectionHelpers.<Map<?, ?>>getStaticField(Subtitulos.class, "cache").clear();   // lo buscado en otra prueba
    }

    /** Entra con la cuenta como lo hace LoginActivity, y guarda la sesión. */
    protected String entrar(String usuario, String contrasena) {
        Map<String, String> v = new HashMap<>();
        v.put("usuario", usuario);
        v.put("contrasena", contrasena);
        v.put("equipo", Sesion.equipoId(app));
        v.put("modelo", Sesion.equipoModelo());
        Red.Respuesta r = Red.post("/api/login", v, null);
        assertEquals(r.cuerpo, 200, r.codigo);
        String token = r.json().optString("token");
        new Sesion(app).guardar(token, r.json().optString("cuenta"));
        return token;
    }

    /** Deja correr el hilo principal (y el tiempo) hasta que se cumpla, o falla. */
    protected static void esperar(String que, BooleanSupplier cumple, int segundos) {
        long fin = System.currentTimeMillis() + segundos * 1000L;
        while (!cumple.getAsBoolean()) {
            if (System.currentTimeMillis() > fin) fail("No llegó: " + que);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try { Thread.sleep(20); } catch (InterruptedException e) { return; }
        }
    }

    /** La pantalla que abrió la actividad, ya creada y visible. */
    protected static <T extends Activity> T siguiente(Activity desde, Class<T> clase) {
        Intent it = shadowOf(desde).getNextStartedActivity();
        assertNotNull("no abrió ninguna pantalla", it);
        assertEquals(clase.getName(), it.getComponent().getClassName());
        return Robolectric.buildActivity(clase, it).setup().get();
    }

    /** La portada con la sesión guardada, esperando a que entre el catálogo entero (no el parcial). */
    protected MainActivity portadaCargada() {
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        esperar("el catálogo", () -> !Datos.todos.isEmpty() && !(boolean) ReflectionHelpers.getField(m, "cargando"), 60);
        return m;
    }
}
