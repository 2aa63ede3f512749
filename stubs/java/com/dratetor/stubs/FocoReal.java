/*
 * Reemplaza el Activity.getCurrentFocus() de un aparato: la sombra de Robolectric (ShadowActivity)
 * devuelve un campo que solo fija una prueba, no la vista que tiene el foco. Aquí se contesta como
 * Android: la vista con foco de la ventana de la actividad. Lo demás de ShadowActivity sigue igual.
 */
package com.dratetor.stubs;

import android.app.Activity;
import android.view.View;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(Activity.class)
public class FocoReal extends ShadowActivity {

    @Implementation
    @Override
    protected View getCurrentFocus() {
        return realActivity.getWindow() == null ? null : realActivity.getWindow().getCurrentFocus();
    }
}
