package com.dratetor.app;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView que "tiene foco" siempre, para que el marquee (texto corrido,
 * ellipsize=marquee) haga su animación sin esperar interacción.
 */
public class TextoCorredor extends TextView {
    public TextoCorredor(Context c) { super(c); }
    public TextoCorredor(Context c, AttributeSet a) { super(c, a); }

    @Override
    public boolean isFocused() {
        // Reporting focus all the time keeps the marquee running without real focus. Only this
        // query is overridden.
        return true;
    }
}
