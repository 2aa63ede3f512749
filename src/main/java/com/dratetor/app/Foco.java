/*
 * Attaches a focus listener that animates the view to 1.07 scale on focus and back to 1.0 on blur
 * over 120 ms, replacing any earlier focus listener.
 */
package com.dratetor.app;

import android.view.View;

/** Agranda levemente la vista mientras tiene el foco. */
public class Foco {
    public static void destacar(View vista) {
        if (vista == null) return;
        vista.setOnFocusChangeListener((v, alTener) ->
                v.animate()
                        .scaleX(alTener ? 1.07f : 1.0f)
                        .scaleY(alTener ? 1.07f : 1.0f)
                        .setDuration(120)
                        .start());
    }
}
