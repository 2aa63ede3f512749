/*
 * Holds the interface language as one of two values, stores it in private shared preferences, and
 * maps text keys to Spanish or English strings. cargar copies the stored choice into the static
 * field, and fijar changes the field and writes it back. t and tmdb read the field again on every
 * call, so any text fetched after fijar follows the new language, but nothing here refreshes
 * strings already on screen. Until cargar runs, the field starts as Spanish.
 */
package com.dratetor.app;

import android.content.Context;

/**
 * Traducción de las pantallas (español / inglés).
 *
 * Se usa t("clave") donde haya texto mostrado al usuario. El idioma queda en
 * el campo estático y se guarda en preferencias.
 */
public class Idioma {

    /**
     * cargar and fijar must use the same preferences file and key, or the saved language would
     * never be read back.
     */
    private static final String PREFS = "dratetor_ui";
    private static final String CLAVE = "idioma_app";

    /** "es" o "en". */
    public static volatile String actual = "es";

    /** Lee el idioma guardado. */
    public static void cargar(Context ctx) {
        // A missing key yields "es", so a first launch with nothing stored comes up in Spanish.
        String v = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(CLAVE, "es");
        // Any stored value other than exactly "en" falls back to "es". For example, "EN" or "fr"
        // both give Spanish, so actual only ever holds these two values.
        actual = "en".equals(v) ? "en" : "es";
    }

    /** Fija y guarda el idioma. */
    public static void fijar(Context ctx, String idioma) {
        // The field is updated before the preferences write, so a t call right after fijar already
        // returns the new language. apply() only queues the disk write in the background and does
        // not wait for it.
        actual = "en".equals(idioma) ? "en" : "es";
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putString(CLAVE, actual).apply();
    }

    /**
     * Because actual only ever holds "es" or "en", this is simply "not English". Both t and tmdb
     * build on it.
     */
    public static boolean es() { return !"en".equals(actual); }

    /** Idioma para las peticiones a TMDB. */
    public static String tmdb() { return es() ? "es-ES" : "en-US"; }

    /** Texto traducido por clave. Si falta la clave, se devuelve la clave. */
    public static String t(String k) {
        // The language is read once at the start of each call, so one lookup cannot mix the two
        // languages even if fijar runs on another thread in the middle.
        boolean en = !es();
        // Keys match exactly and are case-sensitive. A switch on a String throws
        // NullPointerException when k is null, so callers must pass a key.
        switch (k) {
            // Menú principal
            case "peliculas": return en ? "Movies" : "Películas";
            // These return the same word in both languages, so they ignore en.
            case "series": return "Series";
            case "canales_tv": return en ? "Live TV" : "Canales TV";
            case "television": return en ? "Live Television" : "Televisión en vivo";
            case "favoritos": return en ? "Favorites" : "Favoritos";
            case "historial": return en ? "History" : "Historial";
            case "ajustes": return en ? "Settings" : "Ajustes";
            case "vence": return en ? "Expires" : "Vence";
            // Secciones del TV
            case "destacada": return en ? "Featured" : "Destacada";
            case "proximamente": return en ? "Coming Soon" : "Próximamente";
            case "todas": return en ? "All" : "Todas";
            case "todos": return en ? "All" : "Todos";
            case "ahora": return en ? "Now" : "Ahora";
            case "despues": return en ? "Next" : "Después";
            // Lower-case, so it can follow a number inside a sentence, for example "12 titles".
            case "titulos": return en ? "titles" : "títulos";
            // Búsqueda y teclado
            case "buscar": return en ? "Search" : "Buscar";
            case "voz": return en ? "Voice" : "Voz";
            case "escuchando": return en ? "Speak now…" : "Habla ahora…";
            case "voz_no": return en ? "Voice input isn't available on this device"
                    : "La entrada de voz no está disponible en este equipo";
            case "espacio": return en ? "Space" : "Espacio";
            case "limpiar": return en ? "Clear" : "Limpiar";
            case "listo": return en ? "Done" : "Listo";
            // Ajustes
            case "usuario": return en ? "User" : "Usuario";
            case "version_app": return en ? "App version" : "Versión de la app";
            case "id_dispositivo": return en ? "Device ID" : "ID del dispositivo";
            case "subs_defecto": return en ? "Default subtitles (movies & series)"
                    : "Subtítulos por defecto (películas y series)";
            case "subs_nota": return en ? "If a title has subtitles in that language, they start on by themselves. None: they never turn on by themselves."
                    : "Si una película trae subtítulos en ese idioma, arrancan puestos solos. Ninguno: nunca se ponen por su cuenta.";
            case "ninguno": return en ? "None" : "Ninguno";
            // Each language name is written in the current language, so Spanish shows "Inglés" and
            // English shows "English". The !en test gives the same result as the en ? form used
            // elsewhere.
            case "ingles": return !en ? "Inglés" : "English";
            case "espanol": return !en ? "Español" : "Spanish";
            case "color_subs": return en ? "Subtitle color" : "Color de los subtítulos";
            case "blanco": return en ? "White" : "Blanco";
            case "amarillo": return en ? "Yellow" : "Amarillo";
            case "audio_pref": return en ? "Preferred audio language" : "Idioma de audio de preferencia";
            case "sin_preferencia": return en ? "No preference" : "Sin preferencia";
            case "idioma_app": return en ? "App language" : "Idioma de la app";
            case "salir_cuenta": return en ? "Sign out" : "Salir de la cuenta";
            // Salida y diálogos
            case "salir": return en ? "Exit" : "Salir";
            case "quedarse": return en ? "Stay" : "Quedarse";
            // The app name stays the same in both texts; only the surrounding words are
            // translated.
            case "salir_app": return en ? "Exit DrateTor?" : "¿Salir de DrateTor?";
            case "deseas_salir": return en ? "Do you want to exit?" : "¿Deseas salir?";
            case "seguir_viendo": return en ? "Keep watching" : "Seguir viendo";
            case "se_detendra": return en ? "Playback will stop." : "Se detendrá la reproducción.";
            case "estas_viendo": return en ? "You are watching" : "Estás viendo";
            case "audio": return "Audio";
            case "subtitulos": return en ? "Subtitles" : "Subtítulos";
            case "desactivar": return en ? "Turn off" : "Desactivar";
            // Favoritos / tarjeta
            case "fav_tv_vacio": return en ? "You have no favorite channels yet. Long-press OK on a channel to add it."
                    : "Aún no tienes canales favoritos. Mantén presionado OK sobre un canal para agregarlo.";
            case "fav_agregado": return en ? "Channel added to Favorites" : "Canal agregado a Favoritos";
            case "fav_quitado": return en ? "Channel removed from Favorites" : "Canal quitado de Favoritos";
            case "favorito": return en ? "Favorite" : "Favorito";
            // Actualización
            case "actualizacion": return en ? "Update available" : "Actualización disponible";
            case "actualizar": return en ? "Update" : "Actualizar";
            case "ahora_no": return en ? "Not now" : "Ahora no";
            // This and quieres_actualizar are the two halves around a version string, e.g. "There
            // is a new version of DrateTor (" + version + "). Do you want to update now?"
            case "hay_version": return en ? "There is a new version of DrateTor (" : "Hay una versión nueva de DrateTor (";
            // The leading ")" closes the parenthesis opened at the end of "hay_version". The two
            // must stay paired in both languages, or the version string loses a bracket.
            case "quieres_actualizar": return en ? "). Do you want to update now?" : "). ¿Quieres actualizar ahora?";
            case "descargando": return en ? "Downloading the update…" : "Descargando la actualización…";
            // Listas
            case "guardado_fav": return en ? "Saved to Favorites" : "Guardado en Favoritos";
            case "quitado_fav": return en ? "Removed from Favorites" : "Quitado de Favoritos";
            case "suscripcion": return en ? "Subscriptions" : "Suscripción";
            case "suscribir": return en ? "Subscribe" : "Suscribir";
            case "suscrito": return en ? "Subscribed" : "Suscrito";
            case "guardado_sus": return en ? "Saved to Subscriptions" : "Guardada en Suscripción";
            case "quitado_sus": return en ? "Removed from Subscriptions" : "Quitada de Suscripción";
            // Detalle
            case "director": return "Director";
            case "actores": return en ? "Cast" : "Actores";
            // Login
            case "login_sub": return en ? "Sign in with your account to see your list" : "Entra con tu cuenta para ver tu lista";
            case "login_tagline": return en ? "Your list of channels, movies and series" : "Tu lista de canales, películas y series";
            case "salir_seguro": return en ? "Are you sure you want to sign out?" : "¿Seguro que quieres salir de la cuenta?";
            case "contrasena": return en ? "Password" : "Contraseña";
            case "idioma": return en ? "Language" : "Idioma";
            case "resolucion": return en ? "Resolution" : "Resolución";
            // Errores / carga
            case "sin_pelicula": return en ? "That title is not in the catalog yet"
                    : "Ese título todavía no está en el catálogo";
            case "no_cargo_pelicula": return en ? "The movie could not be loaded" : "No se pudo cargar la película";
            case "cargando_pelicula": return en ? "Loading the movie…" : "Cargando la película…";
            case "automatica": return en ? "Automatic" : "Automática";
            case "auto_ajustes": return en ? "Automatic (from Settings)" : "Automático (el de Ajustes)";
            // PIN de contenido adulto
            case "contenido_adulto": return en ? "Adult content" : "Contenido adulto";
            case "adulto_nota": return en ? "Hidden by default across the whole app. A PIN is required to turn it on."
                    : "Oculto por defecto en toda la app. Para activarlo hace falta un PIN.";
            case "activado": return en ? "On" : "Activado";
            case "desactivado": return en ? "Off" : "Desactivado";
            case "pin_pedir": return en ? "Type the PIN to turn on adult content" : "Escribe el PIN para activar el contenido adulto";
            // This text and pin_corto both say four digits. If the PIN length changes, both
            // strings must be changed with it.
            case "pin_crear": return en ? "Create a 4-digit PIN for adult content" : "Crea un PIN de 4 dígitos para el contenido adulto";
            case "pin_repetir": return en ? "Repeat the PIN" : "Repite el PIN";
            case "pin_incorrecto": return en ? "Wrong PIN." : "PIN incorrecto.";
            case "pin_no_coinciden": return en ? "The two PINs do not match." : "Los dos PIN no coinciden.";
            case "pin_corto": return en ? "The PIN must be 4 digits." : "El PIN debe tener 4 dígitos.";
            case "aceptar": return en ? "OK" : "Aceptar";
            case "cancelar": return en ? "Cancel" : "Cancelar";
            case "sig_capitulo": return en ? "Next episode" : "Siguiente capítulo";
            case "continuar_pregunta": return en ? "Continue where you left off?" : "¿Continuar donde la dejaste?";
            case "continuar": return en ? "Continue" : "Continuar";
            case "desde_principio": return en ? "Start over" : "Desde el principio";
            // The text of these three keys fits together as a, then a minute number, then de, then
            // a title, then b, then a wait. An example is "You were at minute " + 42 + " of «" +
            // title + "».\n\nIf you don't choose, it keeps playing by itself in ". Edits must keep
            // the spaces and the « » pair at the joins.
            case "retomar_msg_a": return en ? "You were at minute " : "Ibas por el minuto ";
            case "retomar_msg_de": return en ? " of «" : " de «";
            // This one contains an embedded blank line (\n\n), so the text that displays it needs
            // to allow more than one line.
            case "retomar_msg_b": return en ? "».\n\nIf you don't choose, it keeps playing by itself in "
                    : "».\n\nSi no eliges, continúa solo en ";
            case "sinopsis": return en ? "Synopsis" : "Sinopsis";
            case "reproducir": return en ? "Play" : "Reproducir";
            case "trailer": return en ? "Trailer" : "Tráiler";
            case "quiza_te_guste": return en ? "You may also like" : "Quizás te guste";
            case "genero_lbl": return en ? "Genre: " : "Género: ";
            case "temporada": return en ? "Season" : "Temporada";
            case "buscar_hint": return en ? "Search movie or series…" : "Buscar película o serie…";
            // Same result as "espanol", under a separate key, so the two can be changed
            // independently.
            case "espanol_lbl": return !en ? "Español" : "Spanish";
            case "ingles_lbl": return !en ? "Inglés" : "English";
            // The text holds a %d placeholder, so it must be formatted with an integer before
            // display, for example 5 giving "Starts in 5 s". Shown unformatted, the literal %d
            // would appear.
            case "pasa_en": return en ? "Starts in %d s" : "Empieza en %d s";
            case "sig_ayuda": return en ? "Enter: watch now · Back: cancel" : "Enter: ver ahora · Volver: cancelar";
            case "entrar": return en ? "Sign in" : "Entrar";
            case "faltan_datos": return en ? "Type your username and password." : "Escribe tu usuario y tu contraseña.";
            case "entrando": return en ? "Signing in…" : "Entrando…";
            case "login_fallo": return en ? "Could not sign in." : "No se pudo entrar.";
            // Both languages end with the same advice to check the connection. Only the language
            // differs.
            case "sin_panel": return en ? "Could not reach the panel. Check the internet."
                    : "No se pudo hablar con el panel. Revisa el internet.";
            // Catálogo nuevo sin títulos
            case "seccion_vacia": return en ? "There is nothing here yet." : "Todavía no hay nada aquí.";
            // The ☆ sign is the same character in both texts, so it should match the symbol shown
            // on the favourite button.
            case "fav_vacio": return en ? "You have no favorites yet. Save a movie with ☆ Favorite or subscribe to a series from its page."
                    : "Aún no tienes favoritos. Guarda una película con ☆ Favorito o suscríbete a una serie desde su ficha.";
            // An unknown key is returned unchanged, so t("foo") shows "foo" on screen instead of
            // failing. A misspelled key shows up as raw text rather than as an exception.
            default: return k;
        }
    }
}
