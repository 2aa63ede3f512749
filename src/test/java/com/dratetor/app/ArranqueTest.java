package com.dratetor.app;

import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ArranqueTest extends PruebaApp {

    /** Sin sesión, la portada abre el login con los recursos reales. */
    @Test
    public void sinSesionAbreElLogin() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        siguiente(a, LoginActivity.class);
    }

    /** Con sesión, la portada carga el catálogo del panel. */
    @Test
    public void conSesionCargaElCatalogo() {
        entrar("demo", "demo1234");
        portadaCargada();
        assertFalse(Datos.tv.isEmpty());
        assertFalse(Datos.peliculas.isEmpty());
        assertFalse(Datos.series.isEmpty());
    }
}
