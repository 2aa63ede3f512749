package com.dratetor.app;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class ArranqueTest {

    /** Sin sesión, la portada abre el login con los recursos reales. */
    @Test
    public void sinSesionAbreElLogin() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent siguiente = Shadows.shadowOf(a).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), siguiente.getComponent().getClassName());
    }
}
