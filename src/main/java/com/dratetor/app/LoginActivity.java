package com.dratetor.app;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Entrada con usuario y contraseña. El panel (/api/login) responde con el
 * token de la sesión y el nombre de la cuenta; si rechaza la entrada (cuenta
 * vencida, datos mal, sin puestos libres…) se muestra su texto de error.
 */
public class LoginActivity extends ActividadBase {

    private EditText usuario, contrasena;
    private Button entrar;
    private TextView estado;
    private boolean enviando = false;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        Idioma.cargar(this);
        float dp = getResources().getDisplayMetrics().density;

        LinearLayout raiz = new LinearLayout(this);
        raiz.setOrientation(LinearLayout.VERTICAL);
        raiz.setGravity(Gravity.CENTER);
        raiz.setBackgroundColor(0xFF141414);
        raiz.setPadding((int) (48 * dp), (int) (24 * dp), (int) (48 * dp), (int) (24 * dp));

        TextView marca = texto("DrateTor", 34, getColor(R.color.acento));
        marca.setTypeface(Typeface.DEFAULT_BOLD);
        raiz.addView(marca);
        raiz.addView(texto(Idioma.t("login_tagline"), 16, getColor(R.color.texto)));
        TextView sub = texto(Idioma.t("login_sub"), 14, 0xFFB0B0B0);
        sub.setPadding(0, (int) (6 * dp), 0, (int) (14 * dp));
        raiz.addView(sub);

        // Aviso del panel (p. ej. la sesión se cerró desde otro equipo).
        String mensaje = getIntent().getStringExtra("mensaje");
        if (mensaje != null && !mensaje.isEmpty()) {
            TextView aviso = texto(mensaje, 14, 0xFFFF6B1A);
            aviso.setPadding(0, 0, 0, (int) (12 * dp));
            raiz.addView(aviso);
        }

        usuario = campo(Idioma.t("usuario"), InputType.TYPE_CLASS_TEXT, dp);
        contrasena = campo(Idioma.t("contrasena"),
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, dp);
        raiz.addView(usuario);
        raiz.addView(contrasena);

        entrar = new Button(this);
        entrar.setText(Idioma.t("entrar"));
        entrar.setAllCaps(false);
        entrar.setTextColor(getColor(R.color.texto));
        entrar.setBackgroundResource(R.drawable.fondo_boton);
        LinearLayout.LayoutParams lb = new LinearLayout.LayoutParams((int) (320 * dp),
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lb.topMargin = (int) (12 * dp);
        entrar.setLayoutParams(lb);
        Foco.destacar(entrar);
        entrar.setOnClickListener(v -> entrar());
        raiz.addView(entrar);

        estado = texto("", 14, getColor(R.color.texto));
        estado.setPadding(0, (int) (12 * dp), 0, 0);
        raiz.addView(estado);

        setContentView(raiz);
        usuario.requestFocus();
    }

    private TextView texto(String s, int tam, int color) {
        TextView t = new TextView(this);
        t.setText(s);
        t.setTextSize(tam);
        t.setTextColor(color);
        t.setGravity(Gravity.CENTER);
        return t;
    }

    private EditText campo(String pista, int tipo, float dp) {
        EditText e = new EditText(this);
        e.setHint(pista);
        // Antes del tipo: setSingleLine cambia la transformación y dejaría ver la contraseña.
        e.setSingleLine(true);
        e.setInputType(tipo);
        e.setTextColor(getColor(R.color.texto));
        e.setHintTextColor(0xFF8A8A8A);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams((int) (320 * dp),
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = (int) (6 * dp);
        e.setLayoutParams(lp);
        return e;
    }

    private void entrar() {
        if (enviando) return;
        final String u = usuario.getText().toString().trim();
        final String p = contrasena.getText().toString();
        // Nothing is sent without both fields.
        if (u.isEmpty() || p.isEmpty()) {
            estado.setText(Idioma.t("faltan_datos"));
            return;
        }
        enviando = true;
        entrar.setEnabled(false);
        estado.setText(Idioma.t("entrando"));
        final Map<String, String> v = new HashMap<>();
        v.put("usuario", u);
        v.put("contrasena", p);
        v.put("equipo", Sesion.equipoId(this));
        v.put("modelo", Sesion.equipoModelo());
        new Thread(() -> {
            Red.Respuesta r = Red.post("/api/login", v, null);
            runOnUiThread(() -> {
                if (isFinishing()) return;
                enviando = false;
                entrar.setEnabled(true);
                JSONObject j = r.json();
                String token = j.optString("token", "");
                if (r.codigo == 200 && !token.isEmpty()) {
                    new Sesion(this).guardar(token, j.optString("cuenta", u));
                    startActivity(new Intent(this, MainActivity.class));
                    finish();
                    return;
                }
                // Refused or unreachable: the panel's own text when it sent one; the fields keep
                // what was typed.
                estado.setText(j.optString("error",
                        Idioma.t(r.codigo == 0 ? "sin_panel" : "login_fallo")));
            });
        }).start();
    }
}
