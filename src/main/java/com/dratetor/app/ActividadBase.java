package com.dratetor.app;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.WindowCallbackWrapper;

/**
 * Base de todas las pantallas: deja a Red la dirección del panel y avisa a Inactividad
 * de cada tecla o toque.
 */
public class ActividadBase extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        Red.base = getString(R.string.servidor);
        // Se envuelve la ventana y no dispatchKeyEvent: las pantallas consumen muchas teclas
        // sin llamar a super, y también esas cuentan como uso.
        getWindow().setCallback(new WindowCallbackWrapper(getWindow().getCallback()) {
            @Override public boolean dispatchKeyEvent(KeyEvent e) {
                Inactividad.actividad();
                return super.dispatchKeyEvent(e);
            }
            @Override public boolean dispatchTouchEvent(MotionEvent e) {
                Inactividad.actividad();
                return super.dispatchTouchEvent(e);
            }
        });
    }
}
