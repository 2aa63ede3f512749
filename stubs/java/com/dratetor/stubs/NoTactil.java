/*
 * Reemplaza la pantalla de una tele, que no es táctil: en las teles config_defaultInTouchMode es
 * false, y Android arranca fuera del modo táctil; con él contesta View.isInTouchMode() para las
 * vistas aún sin ventana, como las que una actividad enfoca en onCreate. El Android de Robolectric
 * trae el valor de un teléfono (true). Los demás recursos se leen como siempre.
 */
package com.dratetor.stubs;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.res.Resources;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(Resources.class)
public class NoTactil extends ShadowResources {

    private static final int TACTIL = Resources.getSystem().getIdentifier("config_defaultInTouchMode", "bool", "android");

    @RealObject private Resources recursos;

    @Implementation
    protected boolean getBoolean(int id) {
        return id != TACTIL && reflector(Directo.class, recursos).getBoolean(id);
    }

    @ForType(Resources.class)
    interface Directo {
        @Direct boolean getBoolean(int id);
    }
}
