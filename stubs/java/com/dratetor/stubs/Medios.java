/*
 * Reemplazo de los servidores de medios a los que apuntan las listas y el panel (mismo puerto 8790):
 *  /live, /movie y /series/<id>.wav: audio WAV (PCM 16 bits, 8 kHz) generado al vuelo, un tono propio
 *    por título, con Range; en vivo 4 h, películas 180 s, capítulos 95 s.
 *  /movie/<id>.mkv: película Matroska de 180 s con dos pistas de audio PCM, español e inglés (cada
 *    una con su tono), y su índice (Cues) para saltar; con Range.
 *  /logo/<id>.png e /img/<id>.png: logos y fondos PNG generados (color liso con un recuadro).
 *  /epg.xml y /epg.xml.gz: guía XMLTV calculada alrededor de la hora de la petición para los tvg-id.
 *  /apk/DrateTor-<versión>.apk: el paquete de la versión publicada en el panel.
 * /caido/...: una señal caída por ahora (503, la app reintenta y prueba la fuente gemela); cualquier
 * otra ruta (por ejemplo /fuera/..., un canal que ya no existe) responde 404.
 */
package com.dratetor.stubs;

import static com.dratetor.stubs.Servidores.*;

import com.sun.net.httpserver.*;

import java.io.*;
import java.nio.*;
import java.nio.charset.*;
import java.nio.file.*;
import java.text.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

class Medios {

    static final int HZ = 8000, PELICULA_S = 180;
    /** Cada MKV se arma una vez: el reproductor pide trozos (Range) en cada salto. */
    private static final Map<String, byte[]> MKVS = new java.util.concurrent.ConcurrentHashMap<>();
    private static final Pattern MEDIO = Pattern.compile("/(live|movie|series)/([\\w.-]+)\\.wav");
    private static final Pattern MKV = Pattern.compile("/movie/([\\w.-]+)\\.mkv");
    private static final Pattern IMAGEN = Pattern.compile("/(logo|img)/([\\w.-]+)\\.png");

    static void atender(HttpExchange x) throws IOException {
        String r = x.getRequestURI().getPath();
        Matcher m = MEDIO.matcher(r);
        if (m.matches()) {
            wav(x, m.group(2), m.group(1).equals("live") ? 4 * 3600 : m.group(1).equals("movie") ? PELICULA_S : 95);
            return;
        }
        m = MKV.matcher(r);
        if (m.matches()) {
            byte[] b = MKVS.get(m.group(1));
            if (b == null) MKVS.put(m.group(1), b = mkv(m.group(1), PELICULA_S));
            long[] d = rango(x, b.length, "video/x-matroska");
            if (d != null) try (OutputStream o = x.getResponseBody()) {
                o.write(b, (int) d[0], (int) (d[1] - d[0] + 1));
            } catch (IOException cortada) {
                // el reproductor cerró la conexión
            }
            return;
        }
        m = IMAGEN.matcher(r);
        if (m.matches()) {
            boolean logo = m.group(1).equals("logo");
            responder(x, 200, "image/png", png(logo ? 256 : 1280, logo ? 256 : 720, m.group(2)));
        } else if (r.equals("/epg.xml") || r.equals("/epg.xml.gz")) {
            epg(x, r.endsWith(".gz"));
        } else if (r.equals("/apk/DrateTor-" + Panel.ajustes().getProperty("version") + ".apk")) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            try (ZipOutputStream z = new ZipOutputStream(b)) {
                z.putNextEntry(new ZipEntry("LEEME.txt"));
                z.write(("DrateTor " + Panel.ajustes().getProperty("version") + " (paquete del panel local)\n")
                        .getBytes(StandardCharsets.UTF_8));
            }
            responder(x, 200, "application/vnd.android.package-archive", b.toByteArray());
        } else if (r.startsWith("/caido/")) {
            texto(x, 503, "Señal caída");
        } else {
            texto(x, 404, "No encontrado: " + r);
        }
    }

    /** WAV de 'segundos' con tono según la clave; atiende "Range: bytes=a-b". */
    static void wav(HttpExchange x, String clave, int segundos) throws IOException {
        long datos = (long) HZ * 2 * segundos, total = 44 + datos;
        byte[] cab = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
                .put("RIFF".getBytes()).putInt((int) (36 + datos)).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(HZ).putInt(HZ * 2).putShort((short) 2)
                .putShort((short) 16).put("data".getBytes()).putInt((int) datos).array();
        long[] d = rango(x, total, "audio/wav");
        if (d == null) return;
        long desde = d[0], hasta = d[1];
        double f = tono(clave);
        try (OutputStream o = x.getResponseBody()) {
            byte[] buf = new byte[16384];
            for (long pos = desde; pos <= hasta; ) {
                int n = (int) Math.min(buf.length, hasta - pos + 1);
                for (int i = 0; i < n; i++, pos++) {
                    if (pos < 44) { buf[i] = cab[(int) pos]; continue; }
                    short v = muestra(f, (pos - 44) / 2);
                    buf[i] = (byte) ((pos - 44) % 2 == 0 ? v : v >> 8);
                }
                o.write(buf, 0, n);
            }
        } catch (IOException cortada) {
            // el reproductor cerró la conexión: nada más que enviar
        }
    }

    private static double tono(String clave) { return 220 + Math.floorMod(clave.hashCode(), 12) * 40; }

    /** La muestra k: 0,8 s de tono y 0,2 s de silencio por segundo, así el avance se oye. */
    private static short muestra(double f, long k) {
        return k % HZ < HZ * 8 / 10 ? (short) (6000 * Math.sin(2 * Math.PI * f * k / HZ)) : 0;
    }

    /** Cabeceras de la respuesta a "Range: bytes=a-b" (o entera); {desde, hasta}, o null tras un 416. */
    private static long[] rango(HttpExchange x, long total, String tipo) throws IOException {
        long desde = 0, hasta = total - 1;
        x.getResponseHeaders().set("Content-Type", tipo);
        x.getResponseHeaders().set("Accept-Ranges", "bytes");
        String rango = x.getRequestHeaders().getFirst("Range");
        Matcher m = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(rango == null ? "" : rango);
        if (m.matches()) {
            desde = Long.parseLong(m.group(1));
            if (!m.group(2).isEmpty()) hasta = Math.min(hasta, Long.parseLong(m.group(2)));
            if (desde > hasta) {
                x.getResponseHeaders().set("Content-Range", "bytes */" + total);
                x.sendResponseHeaders(416, -1);
                return null;
            }
            x.getResponseHeaders().set("Content-Range", "bytes " + desde + "-" + hasta + "/" + total);
            x.sendResponseHeaders(206, hasta - desde + 1);
        } else {
            x.sendResponseHeaders(200, total);
        }
        return new long[]{desde, hasta};
    }

    /**
     * Matroska de 'segundos': pista 1 en español y 2 en inglés (PCM 16 bits, 8 kHz, tonos distintos),
     * un Cluster por segundo con bloques de 100 ms, y Cues antes de los Clusters. Los números van en
     * 8 bytes, así los tamaños no dependen de los valores y las posiciones se saben de antemano.
     */
    static byte[] mkv(String clave, int segundos) throws IOException {
        ByteArrayOutputStream pistas = new ByteArrayOutputStream();
        String[] idiomas = {"spa", "eng"};
        for (int t = 1; t <= 2; t++)
            pistas.write(ebml(0xAE, num(0xD7, t), num(0x73C5, t), num(0x83, 2), ebml(0x86, "A_PCM/INT/LIT".getBytes()),
                    ebml(0x22B59C, idiomas[t - 1].getBytes()),
                    ebml(0xE1, ebml(0xB5, ByteBuffer.allocate(8).putDouble(HZ).array()), num(0x9F, 1), num(0x6264, 16))));
        byte[] info = ebml(0x1549A966, num(0x2AD7B1, 1_000_000), ebml(0x4489, ByteBuffer.allocate(8).putDouble(segundos * 1000.0).array()));
        byte[] cabeza = concatenar(info, ebml(0x1654AE6B, pistas.toByteArray()));
        List<byte[]> grupos = new ArrayList<>();
        double[] tonos = {tono(clave), tono(clave) * 1.5};
        for (int s = 0; s < segundos; s++) {
            ByteArrayOutputStream c = new ByteArrayOutputStream();
            c.write(num(0xE7, s * 1000L));
            for (int b = 0; b < 10; b++)
                for (int t = 1; t <= 2; t++) {
                    ByteBuffer blq = ByteBuffer.allocate(4 + HZ / 5).order(ByteOrder.LITTLE_ENDIAN);
                    blq.put((byte) (0x80 | t)).put((byte) (b * 100 >> 8)).put((byte) (b * 100)).put((byte) 0x80);
                    for (int k = 0; k < HZ / 10; k++) blq.putShort(muestra(tonos[t - 1], (long) s * HZ + b * HZ / 10 + k));
                    c.write(ebml(0xA3, blq.array()));
                }
            grupos.add(ebml(0x1F43B675, c.toByteArray()));
        }
        ByteArrayOutputStream cues = new ByteArrayOutputStream();
        int tamCues = ebml(0x1C53BB6B, new byte[0]).length + segundos * ebml(0xBB, num(0xB3, 0), ebml(0xB7, num(0xF7, 1), num(0xF1, 0))).length;
        for (int s = 0; s < segundos; s++)
            cues.write(ebml(0xBB, num(0xB3, s * 1000L), ebml(0xB7, num(0xF7, 1),
                    num(0xF1, cabeza.length + tamCues + (long) s * grupos.get(0).length))));
        ByteArrayOutputStream seg = new ByteArrayOutputStream();
        seg.write(cabeza);
        seg.write(ebml(0x1C53BB6B, cues.toByteArray()));
        for (byte[] g : grupos) seg.write(g);
        byte[] cab = ebml(0x1A45DFA3, num(0x4286, 1), num(0x42F7, 1), num(0x42F2, 4), num(0x42F3, 8),
                ebml(0x4282, "matroska".getBytes()), num(0x4287, 4), num(0x4285, 2));
        return concatenar(cab, ebml(0x18538067, seg.toByteArray()));
    }

    /** Un elemento EBML: su id, el tamaño en 8 bytes y el contenido. */
    private static byte[] ebml(int id, byte[]... partes) {
        byte[] datos = concatenar(partes);
        ByteBuffer b = ByteBuffer.allocate(4 + 8 + datos.length);
        for (int s = 24; s >= 0; s -= 8) if ((id >>> s) != 0) b.put((byte) (id >>> s));
        b.putLong(datos.length | 0x0100_0000_0000_0000L).put(datos);
        return Arrays.copyOf(b.array(), b.position());
    }

    private static byte[] num(int id, long v) { return ebml(id, ByteBuffer.allocate(8).putLong(v).array()); }

    private static byte[] concatenar(byte[]... partes) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (byte[] p : partes) b.writeBytes(p);
        return b.toByteArray();
    }

    /** PNG RGB de color liso (según el nombre) con un recuadro más claro al centro. */
    static byte[] png(int an, int al, String nombre) throws IOException {
        int h = nombre.hashCode();
        int[] c = {50 + (h & 0x7f), 50 + (h >> 8 & 0x7f), 50 + (h >> 16 & 0x7f)};
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(idat, new Deflater(Deflater.BEST_SPEED))) {
            byte[] fila = new byte[1 + an * 3];
            for (int y = 0; y < al; y++) {
                for (int i = 0; i < an * 3; i++) {
                    int px = i / 3;
                    boolean centro = px > an / 4 && px < an * 3 / 4 && y > al / 4 && y < al * 3 / 4;
                    fila[1 + i] = (byte) (c[i % 3] + (centro ? 70 : 0));
                }
                z.write(fila);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        trozo(png, "IHDR", ByteBuffer.allocate(13).putInt(an).putInt(al).put(new byte[]{8, 2, 0, 0, 0}).array());
        trozo(png, "IDAT", idat.toByteArray());
        trozo(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void trozo(ByteArrayOutputStream png, String tipo, byte[] datos) throws IOException {
        CRC32 crc = new CRC32();
        crc.update(tipo.getBytes(StandardCharsets.US_ASCII));
        crc.update(datos);
        png.write(ByteBuffer.allocate(4).putInt(datos.length).array());
        png.write(tipo.getBytes(StandardCharsets.US_ASCII));
        png.write(datos);
        png.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    // XMLTV: de 3 h antes a 13 h después de ahora, programas de 30 o 60 min por canal con tvg-id.
    private static void epg(HttpExchange x, boolean archivoGz) throws IOException {
        List<String> titulos = new ArrayList<>();
        for (String t : Files.readAllLines(new File(DATOS, "programas.txt").toPath(), StandardCharsets.UTF_8))
            if (!t.isBlank()) titulos.add(t.trim());
        Map<String, String> canales = new LinkedHashMap<>();
        for (String[] l : Panel.listas()) {
            Matcher m = Pattern.compile("tvg-id=\"([^\"]+)\"[^\n]*,([^\n]*)").matcher(l[1]);
            while (m.find()) canales.putIfAbsent(m.group(1), m.group(2).trim());
        }
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        long media = 30 * 60_000L, ahora = System.currentTimeMillis();
        StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tv generator-info-name=\"stubs\">\n");
        for (Map.Entry<String, String> c : canales.entrySet())
            b.append("<channel id=\"").append(xml(c.getKey())).append("\"><display-name>")
             .append(xml(c.getValue())).append("</display-name></channel>\n");
        for (String id : canales.keySet()) {
            int n = 0;
            for (long t = ahora / media * media - 6 * media; t < ahora + 26 * media; n++) {
                long fin = t + media * (1 + Math.floorMod((id + n).hashCode(), 2));
                b.append("<programme start=\"").append(f.format(t)).append("\" stop=\"").append(f.format(fin))
                 .append("\" channel=\"").append(xml(id)).append("\"><title lang=\"es\">")
                 .append(xml(titulos.get(Math.floorMod(id.hashCode() + n, titulos.size())))).append("</title></programme>\n");
                t = fin;
            }
        }
        byte[] cuerpo = b.append("</tv>\n").toString().getBytes(StandardCharsets.UTF_8);
        String acepta = x.getRequestHeaders().getFirst("Accept-Encoding");
        boolean gz = archivoGz || (acepta != null && acepta.contains("gzip"));
        if (gz) {
            ByteArrayOutputStream z = new ByteArrayOutputStream();
            try (GZIPOutputStream g = new GZIPOutputStream(z)) { g.write(cuerpo); }
            cuerpo = z.toByteArray();
            if (!archivoGz) x.getResponseHeaders().set("Content-Encoding", "gzip");
        }
        responder(x, 200, archivoGz ? "application/gzip" : "application/xml; charset=utf-8", cuerpo);
    }

    private static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
