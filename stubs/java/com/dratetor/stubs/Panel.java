/*
 * Reemplazo del panel de cuentas (la dirección de Red, http://127.0.0.1:8790/api/...).
 * Cuentas en stubs/data/cuentas.tsv, listas M3U en stubs/data (índice listas.tsv) y ajustes en
 * ajustes.properties. Sesiones por token en memoria, cada una con su equipo y modelo. El token llega
 * en "Authorization: Bearer"; uno desconocido o cerrado recibe 403. Una cuenta
 * vencida no entra ni recibe listas (402).
 */
package com.dratetor.stubs;

import static com.dratetor.stubs.Servidores.*;

import com.sun.net.httpserver.*;

import java.io.*;
import java.nio.charset.*;
import java.nio.file.*;
import java.text.*;
import java.util.*;
import java.util.concurrent.*;

class Panel {

    static class Sesion {
        String usuario, equipo, modelo;
        long desde = System.currentTimeMillis() / 1000, visto = desde;
    }

    private static final Map<String, Sesion> sesiones = new ConcurrentHashMap<>();
    private static final Map<String, String> listasEditadas = new ConcurrentHashMap<>();
    // Ajustes editados en el panel (null = quitado) y rutas que no contestan (panel caído).
    private static final Map<String, String> ajustesEditados = Collections.synchronizedMap(new HashMap<>());
    private static volatile Set<String> cortadas = Set.of();

    static void reiniciar() { sesiones.clear(); listasEditadas.clear(); ajustesEditados.clear(); cortadas = Set.of(); }

    static void cambiarLista(String nombre, String m3u) { listasEditadas.put(nombre, m3u); }

    static void cambiarAjuste(String clave, String valor) { ajustesEditados.put(clave, valor); }

    static void cortar(String... rutas) { cortadas = Set.of(rutas); }

    static void atender(HttpExchange x) throws IOException {
        String ruta = x.getRequestURI().getPath();
        if (cortadas.contains(ruta)) return;   // se cierra sin respuesta, como un panel que no se alcanza
        Map<String, String> p = parametros(x);
        if (ruta.equals("/api/login")) { login(x, p); return; }
        if (ruta.equals("/api/version")) { version(x); return; }
        String token = String.valueOf(x.getRequestHeaders().getFirst("Authorization")).replaceFirst("^Bearer ", "").trim();
        Sesion s = sesiones.get(token);
        if (s == null) { error(x, 403, "Sesión no válida."); return; }
        String[] cuenta = cuenta(s.usuario);
        s.visto = System.currentTimeMillis() / 1000;
        if (ruta.equals("/api/salir")) {
            sesiones.remove(token);
            json(x, 200, "{\"ok\":true}");
        } else if (cuenta == null || vencida(cuenta)) {
            // Sin vigencia no hay lista ni ajustes para ninguna sesión de la cuenta.
            error(x, 402, textoVencida(cuenta));
        } else if (ruta.equals("/api/huella")) {
            json(x, 200, "{\"ok\":true,\"huella\":" + js(huella()) + ",\"huella_ajustes\":"
                    + js(resumen(ajustesJson())) + ",\"vence\":" + cuenta[3]
                    + ",\"cuenta\":" + js(cuenta[2]) + "," + ajustesJson() + "}");
        } else if (ruta.equals("/api/lista2")) {
            lista2(x, "1".equals(p.get("partes")));
        } else if (ruta.equals("/api/lista")) {
            StringBuilder m3u = new StringBuilder("#EXTM3U\n");
            for (String[] l : listas()) m3u.append(l[1].replaceFirst("^#EXTM3U[^\n]*\n", ""));
            responder(x, 200, "audio/x-mpegurl; charset=utf-8", m3u.toString().getBytes(StandardCharsets.UTF_8));
        } else if (ruta.equals("/api/equipos")) {
            List<String> eq = new ArrayList<>();
            for (Sesion o : sesiones.values())
                if (o != s && o.usuario.equals(s.usuario))
                    eq.add("{\"id\":" + js(o.equipo) + ",\"modelo\":" + js(o.modelo)
                            + ",\"desde\":" + o.desde + ",\"visto\":" + o.visto + "}");
            json(x, 200, "{\"ok\":true,\"maximo\":" + cuenta[4] + ",\"equipos\":[" + String.join(",", eq) + "]}");
        } else if (ruta.equals("/api/desconectar")) {
            String equipo = p.getOrDefault("equipo", "");
            String modelo = null;
            for (Map.Entry<String, Sesion> e : sesiones.entrySet()) {
                Sesion o = e.getValue();
                if (o != s && o.usuario.equals(s.usuario) && o.equipo.equals(equipo)) {
                    sesiones.remove(e.getKey());
                    modelo = o.modelo;
                }
            }
            if (modelo == null) error(x, 404, "Ese equipo ya no está conectado a tu cuenta.");
            else json(x, 200, "{\"ok\":true,\"modelo\":" + js(modelo) + "}");
        } else if (ruta.equals("/api/pulso")) {
            json(x, 200, "{\"ok\":true,\"vence\":" + cuenta[3] + "}");
        } else {
            error(x, 404, "No existe " + ruta);
        }
    }

    private static void login(HttpExchange x, Map<String, String> p) throws IOException {
        String usuario = p.getOrDefault("usuario", "").trim(), equipo = p.getOrDefault("equipo", "");
        if (usuario.isEmpty() || p.getOrDefault("contrasena", "").isEmpty() || equipo.isEmpty()) {
            error(x, 400, "Faltan datos para entrar.");
            return;
        }
        String[] c = cuenta(usuario);
        if (c == null || !c[1].equals(p.get("contrasena"))) {
            error(x, 401, "Usuario o contraseña incorrectos.");
            return;
        }
        if (vencida(c)) {
            error(x, 402, textoVencida(c));
            return;
        }
        // El mismo equipo reemplaza su sesión anterior; los demás cuentan para el tope.
        int otros = 0;
        for (Map.Entry<String, Sesion> e : sesiones.entrySet()) {
            if (!e.getValue().usuario.equals(c[0])) continue;
            if (e.getValue().equipo.equals(equipo)) sesiones.remove(e.getKey());
            else otros++;
        }
        if (otros >= Integer.parseInt(c[4])) {
            error(x, 409, "Tu cuenta ya está abierta en " + otros
                    + " equipo(s), el máximo de tu plan. Cierra la sesión en alguno para entrar aquí.");
            return;
        }
        Sesion s = new Sesion();
        s.usuario = c[0];
        s.equipo = equipo;
        s.modelo = p.getOrDefault("modelo", "Equipo");
        String token = UUID.randomUUID().toString();
        sesiones.put(token, s);
        json(x, 200, "{\"ok\":true,\"token\":" + js(token) + ",\"cuenta\":"
                + js(c[2]) + ",\"vence\":" + c[3] + "}");
    }

    // JSON en streaming: ajustes primero y luego cada lista, por partes si se pidieron.
    private static void lista2(HttpExchange x, boolean partes) throws IOException {
        List<String[]> listas = listas();
        x.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        x.sendResponseHeaders(200, 0);
        Writer w = new OutputStreamWriter(x.getResponseBody(), StandardCharsets.UTF_8);
        w.write("{\"ok\":true,\"huella\":" + js(huella()) + "," + ajustesJson() + ",\"listas\":[");
        for (int i = 0; i < listas.size(); i++) {
            String[] l = listas.get(i);
            w.write((i > 0 ? "," : "") + "{\"nombre\":" + js(l[0]) + ",\"xtream\":" + "1".equals(l[2]));
            if (!partes) { w.write(",\"contenido\":" + js(l[1]) + "}"); continue; }
            w.write(",\"contenido_partes\":[");
            String[] lineas = l[1].split("\n");
            StringBuilder parte = new StringBuilder();
            int entradas = 0;
            boolean primera = true;
            for (int k = 0; k <= lineas.length; k++) {
                if (k == lineas.length || (lineas[k].startsWith("#EXTINF") && ++entradas > 5)) {
                    w.write((primera ? "" : ",") + js(parte.toString()));
                    w.flush();
                    primera = false;
                    parte.setLength(0);
                    entradas = 1;
                    try { Thread.sleep(100); } catch (InterruptedException e) { return; }
                }
                if (k < lineas.length) parte.append(lineas[k]).append('\n');
            }
            w.write("]}");
        }
        w.write("]}");
        w.close();
    }

    private static void version(HttpExchange x) throws IOException {
        String v = ajustes().getProperty("version", "");
        json(x, 200, "{\"ok\":true,\"version\":" + js(v) + ",\"url\":"
                + js("http://127.0.0.1:" + PUERTO_PANEL + "/apk/DrateTor-" + v + ".apk") + "}");
    }

    /** [nombre, contenido M3U, xtream] de cada lista, con lo editado en el panel. */
    static List<String[]> listas() throws IOException {
        List<String[]> r = new ArrayList<>();
        for (String[] f : tabla("listas.tsv")) {
            String m3u = listasEditadas.get(f[0]);
            if (m3u == null) m3u = Files.readString(new File(DATOS, f[1]).toPath(), StandardCharsets.UTF_8);
            r.add(new String[]{f[0], m3u, f[2]});
        }
        return r;
    }

    private static String huella() throws IOException {
        StringBuilder b = new StringBuilder();
        for (String[] l : listas()) b.append(l[0]).append('|').append(l[2]).append('|').append(l[1]).append('\u0000');
        return resumen(b.toString());
    }

    static Properties ajustes() throws IOException {
        Properties p = new Properties();
        try (Reader r = Files.newBufferedReader(new File(DATOS, "ajustes.properties").toPath(), StandardCharsets.UTF_8)) {
            p.load(r);
        }
        synchronized (ajustesEditados) {
            ajustesEditados.forEach((k, v) -> { if (v == null) p.remove(k); else p.setProperty(k, v); });
        }
        return p;
    }

    // Los campos de ajustes tal como la app los lee (aplicarAjustes y leerLista2).
    private static String ajustesJson() throws IOException {
        Properties a = ajustes();
        StringBuilder b = new StringBuilder();
        for (String k : new String[]{"aviso", "tmdb_clave", "epg_url", "os_clave", "os_usuario", "os_contrasena"})
            b.append(js(k)).append(':').append(js(a.getProperty(k, ""))).append(',');
        List<String> og = new ArrayList<>();
        for (String g : a.getProperty("orden_grupos", "").split(",")) if (!g.isEmpty()) og.add(js(g));
        b.append("\"orden_grupos\":[").append(String.join(",", og)).append(']');
        List<String> dest = new ArrayList<>();
        String[] campos = {"tipo", "nombre", "titulo", "texto", "imagen"};
        for (int i = 1; a.getProperty("destacada." + i) != null; i++) {
            String[] v = a.getProperty("destacada." + i).split("\\|", -1);
            List<String> o = new ArrayList<>();
            for (int k = 0; k < campos.length; k++)
                o.add(js(campos[k]) + ":" + js(k < v.length ? v[k] : ""));
            dest.add("{" + String.join(",", o) + "}");
        }
        return b.append(",\"destacadas\":[").append(String.join(",", dest)).append(']').toString();
    }

    private static void error(HttpExchange x, int codigo, String texto) throws IOException {
        json(x, codigo, "{\"ok\":false,\"error\":" + js(texto) + "}");
    }

    /** [usuario, contraseña, cuenta, vence, equipos] o null. */
    private static String[] cuenta(String usuario) throws IOException {
        for (String[] c : tabla("cuentas.tsv")) if (c[0].equalsIgnoreCase(usuario)) return c;
        return null;
    }

    private static boolean vencida(String[] c) {
        return Long.parseLong(c[3]) <= System.currentTimeMillis() / 1000;
    }

    private static String textoVencida(String[] c) {
        if (c == null) return "La cuenta ya no existe.";
        return "Tu cuenta venció el " + new SimpleDateFormat("dd/MM/yyyy").format(new Date(Long.parseLong(c[3]) * 1000))
                + ". Renueva tu plan para volver a ver.";
    }
}
