package com.dratetor.app;

/**
 * Lector por indice en disco de los capitulos por serie: catalogo_series_idx.tsv da,
 * para cada serie, el offset y la cantidad de lineas dentro de catalogo_capitulos.tsv.
 */
public class Capitulos {
    private static java.io.File archivoCapitulos;
    private static final java.util.Map<String, long[]> INDICE = new java.util.HashMap<>();

    /** Carga catalogo_series_idx.tsv (serie<TAB>inicio<TAB>cantidad). */
    public static synchronized void preparar(java.io.File dir) {
        INDICE.clear();
        archivoCapitulos = new java.io.File(dir, "catalogo_capitulos.tsv");
        java.io.File idx = new java.io.File(dir, "catalogo_series_idx.tsv");
        // Both files are required. A null archivoCapitulos marks the reader as inactive.
        if (!idx.exists() || !archivoCapitulos.exists()) { archivoCapitulos = null; return; }
        try (java.io.BufferedReader br = new java.io.BufferedReader(new java.io.InputStreamReader(new java.io.FileInputStream(idx), java.nio.charset.StandardCharsets.UTF_8))) {
            String linea;
            while ((linea = br.readLine()) != null) {
                if (linea.isEmpty()) continue;
                // The -1 limit keeps trailing empty fields, so the length check counts every
                // column.
                String[] p = linea.split("\t", -1);
                if (p.length < 3) continue;
                // A bad number drops only that series, not the whole index.
                try { INDICE.put(MainActivity.desesc(p[0]), new long[]{Long.parseLong(p[1]), Long.parseLong(p[2])}); }
                catch (Exception ignorado) {}
            }
        } catch (Exception e) {
            INDICE.clear();
            archivoCapitulos = null;
        }
        // An index with no valid entries also deactivates reading.
        if (INDICE.isEmpty()) archivoCapitulos = null;
    }

    /** Suelta las referencias al indice. */
    public static synchronized void limpiar() {
        INDICE.clear();
        archivoCapitulos = null;
    }

    public static synchronized boolean activo() { return archivoCapitulos != null && !INDICE.isEmpty(); }

    /** Total de episodios de una serie segun el indice en disco. -1 si no esta en el indice. */
    public static synchronized int totalDe(String serie) {
        if (serie == null) return -1;
        // Only the lookup name is lower-cased, so only index keys stored in lowercase can match.
        long[] entrada = INDICE.get(serie.toLowerCase());
        return entrada != null ? (int) entrada[1] : -1;
    }

    /**
     * Lee los capitulos de una serie desde el archivo por indice: salta al offset y lee
     * como mucho la cantidad de lineas indicada. Null si la serie no esta en el indice
     * o si falla la lectura.
     */
    public static synchronized java.util.List<Canal> leer(String serie) {
        if (archivoCapitulos == null || serie == null) return null;
        long[] entrada = INDICE.get(serie.toLowerCase());
        if (entrada == null) return null;

        // The capacity is capped so a huge count in the index cannot force a huge preallocation.
        java.util.List<Canal> resultado = new java.util.ArrayList<>((int) Math.min(entrada[1], 100000));
        try (java.io.RandomAccessFile raf = new java.io.RandomAccessFile(archivoCapitulos, "r")) {
            // The start is a byte offset into catalogo_capitulos.tsv.
            raf.seek(entrada[0]);
            for (long i = 0; i < entrada[1]; i++) {
                String linea = leerLineaUtf8(raf);
                // Reaching end of file before the count is reached returns the episodes read so
                // far.
                if (linea == null) break;
                Canal c = MainActivity.canalDeLinea(linea);
                // Lines canalDeLinea rejects are skipped, so the result may be shorter than
                // totalDe.
                if (c != null) resultado.add(c);
            }
        } catch (Exception e) {
            // Any read error discards partial results.
            return null;
        }
        return resultado;
    }

    /** Lee una linea byte a byte y la decodifica como UTF-8. Quita el \r de CRLF. */
    private static String leerLineaUtf8(java.io.RandomAccessFile raf) throws Exception {
        // Bytes are collected by hand because RandomAccessFile.readLine does not decode UTF-8.
        java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream(256);
        boolean leyoAlgo = false;
        int b;
        while ((b = raf.read()) != -1) {
            leyoAlgo = true;
            if (b == '\n') break;
            bos.write(b);
        }
        // Null only at end of file. A blank line returns "".
        if (!leyoAlgo) return null;
        byte[] bytes = bos.toByteArray();
        int fin = bytes.length;
        // Example: bytes "ab\r\n" give "ab".
        if (fin > 0 && bytes[fin - 1] == '\r') fin--;
        return new String(bytes, 0, fin, java.nio.charset.StandardCharsets.UTF_8);
    }
}
