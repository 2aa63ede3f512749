package com.dratetor.app;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

/**
 * Ajustes (sexto cuadro del menú): datos de la cuenta y del equipo, y las
 * preferencias que lee el reproductor (subtítulos, color, audio), el idioma
 * de la app, el contenido adulto y salir de la cuenta.
 *
 * Las preferencias van en "dratetor_ui" con las mismas claves que lee
 * PlayerActivity: sub_defecto, sub_color y audio_pref.
 */
public class AjustesActivity extends ActividadBase {

    private static final String PREFS = "dratetor_ui";

    private SharedPreferences prefs;
    private LinearLayout lista;
    private float dp;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        Idioma.cargar(this);
        prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        dp = getResources().getDisplayMetrics().density;
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(0xFF141414);
        lista = new LinearLayout(this);
        lista.setOrientation(LinearLayout.VERTICAL);
        lista.setPadding((int) (48 * dp), (int) (28 * dp), (int) (48 * dp), (int) (28 * dp));
        scroll.addView(lista);
        setContentView(scroll);
        pintar();
    }

    /** Arma la pantalla con los valores actuales. */
    private void pintar() {
        TextView titulo = texto(Idioma.t("ajustes"), 26, getColor(R.color.acento));
        titulo.setTypeface(Typeface.DEFAULT_BOLD);
        titulo.setPadding(0, 0, 0, (int) (14 * dp));
        lista.addView(titulo);

        Sesion sesion = new Sesion(this);
        String version = "";
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception ignorada) { }
        lista.addView(texto(Idioma.t("usuario") + ": " + (sesion.cuenta() == null ? "" : sesion.cuenta()),
                16, getColor(R.color.texto)));
        lista.addView(texto(Idioma.t("version_app") + ": " + version, 16, getColor(R.color.texto)));
        lista.addView(texto(Idioma.t("id_dispositivo") + ": " + Sesion.equipoId(this), 16, getColor(R.color.texto)));

        // Subtítulos por defecto: "off" / "es" / "en".
        Button primero = opcion(Idioma.t("subs_defecto"), "sub_defecto", "off",
                new String[]{"off", "es", "en"}, new String[]{"ninguno", "espanol", "ingles"});
        nota(Idioma.t("subs_nota"));
        opcion(Idioma.t("color_subs"), "sub_color", "blanco",
                new String[]{"blanco", "amarillo"}, new String[]{"blanco", "amarillo"});
        // PlayerActivity acts only on "es" or "en"; any other value leaves the audio as it comes.
        opcion(Idioma.t("audio_pref"), "audio_pref", "es",
                new String[]{"off", "es", "en"}, new String[]{"sin_preferencia", "espanol", "ingles"});

        // Cambiar el idioma abre la app de nuevo desde la portada: la de debajo aún tiene los
        // textos del idioma anterior.
        String[] idiomas = {"es", "en"};
        Button idioma = boton(Idioma.t("idioma_app") + ": " + Idioma.t(Idioma.es() ? "espanol" : "ingles"));
        idioma.setOnClickListener(v -> elegir(Idioma.t("idioma_app"),
                new String[]{Idioma.t("espanol"), Idioma.t("ingles")}, Idioma.es() ? 0 : 1, w -> {
                    Idioma.fijar(this, idiomas[w]);
                    startActivity(new Intent(this, MainActivity.class)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                    finish();
                }));

        Button adulto = boton(textoAdulto());
        adulto.setOnClickListener(v -> Adultos.alternar(this, () -> adulto.setText(textoAdulto())));
        nota(Idioma.t("adulto_nota"));

        boton(Idioma.t("salir_cuenta")).setOnClickListener(v -> new AlertDialog.Builder(this)
                .setTitle(Idioma.t("salir_cuenta"))
                .setMessage(Idioma.t("salir_seguro"))
                .setPositiveButton(Idioma.t("salir"), (d, w) -> salir())
                .setNegativeButton(Idioma.t("cancelar"), null)
                .show());
        primero.requestFocus();
    }

    private String textoAdulto() {
        return Idioma.t("contenido_adulto") + ": " + Idioma.t(Adultos.visible(this) ? "activado" : "desactivado");
    }

    /** Botón de una preferencia con valores fijos; muestra el elegido. */
    private Button opcion(String etiqueta, String clave, String defecto, String[] valores, String[] textos) {
        String[] lab = new String[textos.length];
        for (int i = 0; i < textos.length; i++) lab[i] = Idioma.t(textos[i]);
        Button b = boton("");
        Runnable rotular = () -> b.setText(etiqueta + ": " + lab[indice(valores, prefs.getString(clave, defecto))]);
        rotular.run();
        b.setOnClickListener(v -> elegir(etiqueta, lab, indice(valores, prefs.getString(clave, defecto)), w -> {
            prefs.edit().putString(clave, valores[w]).apply();
            rotular.run();
        }));
        return b;
    }

    /** Posición del valor guardado; uno desconocido muestra la primera opción. */
    private static int indice(String[] valores, String actual) {
        for (int i = 0; i < valores.length; i++) if (valores[i].equals(actual)) return i;
        return 0;
    }

    private interface AlElegir { void elegido(int cual); }

    private void elegir(String titulo, String[] lab, int marcado, AlElegir alElegir) {
        new AlertDialog.Builder(this).setTitle(titulo)
                .setSingleChoiceItems(lab, marcado, (d, w) -> {
                    d.dismiss();
                    alElegir.elegido(w);
                })
                .setNegativeButton(Idioma.t("cancelar"), null).show();
    }

    private Button boton(String texto) {
        Button b = new Button(this);
        b.setText(texto);
        b.setAllCaps(false);
        b.setTextColor(getColor(R.color.texto));
        b.setTextSize(16);
        b.setBackgroundResource(R.drawable.fondo_boton);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = (int) (12 * dp);
        b.setLayoutParams(lp);
        Foco.destacar(b);
        lista.addView(b);
        return b;
    }

    private void nota(String s) {
        TextView t = texto(s, 13, 0xFFB0B0B0);
        t.setPadding(0, (int) (4 * dp), 0, 0);
        lista.addView(t);
    }

    private TextView texto(String s, int tam, int color) {
        TextView t = new TextView(this);
        t.setText(s);
        t.setTextSize(tam);
        t.setTextColor(color);
        return t;
    }

    /** Igual que MainActivity.salir, pero sin volver a ninguna pantalla ya abierta. */
    private void salir() {
        // Se avisa al servidor con el token ANTES de olvidarlo local
        final String token = new Sesion(this).token();
        new Thread(() -> {
            Map<String, String> v = new HashMap<>();
            v.put("v", "1");
            Red.post("/api/salir", v, token);
        }).start();
        new Sesion(this).cerrar();
        Intent i = new Intent(this, LoginActivity.class);
        // CLEAR_TASK also closes the home screen below, so Back from login leaves the app.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
        finish();
    }
}
