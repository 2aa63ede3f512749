package com.dratetor.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.InputType;
import android.widget.EditText;
import android.widget.Toast;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * Contenido adulto: oculto por defecto en toda la app. Para mostrarlo hace
 * falta un PIN de 4 dígitos (se crea la primera vez y se pide después);
 * para ocultarlo no. Del PIN solo se guarda su huella (SHA-256), nunca el PIN.
 */
public class Adultos {

    private static final String PREFS = "dratetor_adultos";
    private static final String CLAVE_VISIBLE = "visible";
    private static final String CLAVE_PIN = "huella_pin";

    /** ¿Se muestra el contenido adulto? Oculto si nunca se activó. */
    public static boolean visible(Context c) {
        return prefs(c).getBoolean(CLAVE_VISIBLE, false);
    }

    /**
     * Cambia el estado desde Ajustes: activar pide (o crea) el PIN, desactivar
     * no. alCambiar corre en el hilo principal solo si el estado cambió.
     */
    public static void alternar(Activity a, Runnable alCambiar) {
        if (visible(a)) { fijar(a, false, alCambiar); return; }
        String guardada = prefs(a).getString(CLAVE_PIN, "");
        if (guardada.isEmpty()) {
            // Primera vez: se crea el PIN y se repite para confirmarlo.
            pedirPin(a, Idioma.t("pin_crear"), pin -> {
                if (!valido(pin)) { aviso(a, "pin_corto"); return; }
                pedirPin(a, Idioma.t("pin_repetir"), otra -> {
                    if (!pin.equals(otra)) { aviso(a, "pin_no_coinciden"); return; }
                    prefs(a).edit().putString(CLAVE_PIN, huella(pin)).apply();
                    fijar(a, true, alCambiar);
                });
            });
        } else {
            pedirPin(a, Idioma.t("pin_pedir"), pin -> {
                // A wrong PIN changes nothing; the dialog can simply be opened again.
                if (!guardada.equals(huella(pin))) { aviso(a, "pin_incorrecto"); return; }
                fijar(a, true, alCambiar);
            });
        }
    }

    /** Guarda el estado, vuelve a repartir el catálogo con o sin adultos y lo avisa. */
    private static void fijar(Activity a, boolean mostrar, Runnable alCambiar) {
        prefs(a).edit().putBoolean(CLAVE_VISIBLE, mostrar).apply();
        Datos.mostrarAdultos = mostrar;
        Datos.reclasificar();
        Toast.makeText(a, Idioma.t("contenido_adulto") + ": " + Idioma.t(mostrar ? "activado" : "desactivado"),
                Toast.LENGTH_SHORT).show();
        if (alCambiar != null) alCambiar.run();
    }

    private interface AlEscribir { void pin(String pin); }

    /** Diálogo con un campo numérico oculto de hasta 4 dígitos. */
    private static void pedirPin(Activity a, String titulo, AlEscribir alEscribir) {
        final EditText campo = new EditText(a);
        // Antes del tipo: setSingleLine cambia la transformación y dejaría ver el PIN.
        campo.setSingleLine(true);
        campo.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        campo.setFilters(new android.text.InputFilter[]{ new android.text.InputFilter.LengthFilter(4) });
        new AlertDialog.Builder(a)
                .setTitle(titulo)
                .setView(campo)
                .setPositiveButton(Idioma.t("aceptar"), (d, w) -> alEscribir.pin(campo.getText().toString().trim()))
                .setNegativeButton(Idioma.t("cancelar"), null)
                .show();
        campo.requestFocus();
    }

    private static boolean valido(String pin) {
        return pin.matches("\\d{4}");
    }

    private static void aviso(Context c, String clave) {
        Toast.makeText(c, Idioma.t(clave), Toast.LENGTH_LONG).show();
    }

    /** Huella SHA-256 en hexadecimal del PIN. */
    private static String huella(String pin) {
        try {
            byte[] h = MessageDigest.getInstance("SHA-256")
                    .digest(("dratetor_pin:" + pin).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte x : h) sb.append(String.format("%02x", x));
            return sb.toString();
        } catch (Exception e) {
            // SHA-256 is always present on Android; an empty digest never matches a stored one.
            return "";
        }
    }

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
