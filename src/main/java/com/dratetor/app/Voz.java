package com.dratetor.app;

import android.app.Activity;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * Buscar por voz con el dictado nativo de Android: se abre el reconocedor
 * del sistema y la app solo recibe el texto reconocido.
 */
public final class Voz {

    /** Código para onActivityResult. */
    public static final int CODIGO = 771;

    private Voz() {}

    /**
     * Lanza el reconocedor de voz. El resultado llega a onActivityResult
     * con {@link #CODIGO}; se lee con {@link #textoDe(Intent)}.
     */
    public static void dictar(Activity a) {
        Intent i = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        // The recognition language follows Idioma.tmdb().
        i.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Idioma.tmdb());
        i.putExtra(RecognizerIntent.EXTRA_PROMPT, Idioma.t("escuchando"));
        boolean hay;
        try {
            // A null result means no recognizer is installed. Any failure in the query is treated
            // the same way.
            hay = i.resolveActivity(a.getPackageManager()) != null;
        } catch (Exception e) {
            hay = false;
        }
        if (!hay) {
            // Sin servicio de voz: se avisa en vez de fallar en silencio.
            Toast.makeText(a, Idioma.t("voz_no"), Toast.LENGTH_LONG).show();
            return;
        }
        try {
            // Starting can still fail after the check, and that failure shows the same notice.
            a.startActivityForResult(i, CODIGO);
        } catch (Exception e) {
            Toast.makeText(a, Idioma.t("voz_no"), Toast.LENGTH_LONG).show();
        }
    }

    /** Mejor transcripción del resultado, o null si no hubo. */
    public static String textoDe(Intent data) {
        if (data == null) return null;
        ArrayList<String> r = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
        if (r == null || r.isEmpty()) return null;
        // The first entry is the recognizer's best match. A blank result becomes null.
        String t = r.get(0);
        return (t == null || t.trim().isEmpty()) ? null : t.trim();
    }
}
