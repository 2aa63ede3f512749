/*
 * Reemplazo de TMDb sobre el catálogo stubs/data/tmdb.tsv:
 *  api.themoviedb.org/3: search/movie y search/tv (query, year / first_air_date_year, language),
 *    movie/{id} y tv/{id} (append_to_response=images,credits). Una api_key que no es la tmdb_clave del
 *    panel recibe 401, como en TMDb.
 *  image.tmdb.org/t/p/{tamaño}/{archivo}.png: pósters y fondos PNG generados de los títulos del catálogo.
 */
package com.dratetor.stubs;

import static com.dratetor.stubs.Servidores.*;

import com.sun.net.httpserver.*;

import java.io.*;
import java.util.*;
import java.util.regex.*;

/**
 * Serves TMDb-style JSON for search and detail requests, and PNG images generated from rows of
 * tmdb.tsv, after checking api_key against the panel's tmdb_clave. Search always returns a single
 * page holding every matching row, and a row matches only if its title plus original title contain
 * every query word, unlike TMDb's paged, looser search. Any language that does not start with "es"
 * gets the original title and the English synopsis, not a translated title.
 */
class Tmdb {

    // Columnas de tmdb.tsv
    private static final int TIPO = 0, ID = 1, TITULO = 2, ORIGINAL = 3, FECHA = 4, NOTA = 5, GENEROS = 6,
            MINUTOS = 7, PAIS = 8, DIRECCION = 9, REPARTO = 10, SINOPSIS = 11, SINOPSIS_EN = 12;
    private static final Map<String, String> NOMBRE_GENERO = Map.of("18", "Drama|Drama", "9648", "Misterio|Mystery",
            "878", "Ciencia ficción|Science Fiction", "12", "Aventura|Adventure", "53", "Suspense|Thriller",
            "80", "Crimen|Crime", "28", "Acción|Action", "35", "Comedia|Comedy",
            "10759", "Action & Adventure|Action & Adventure");
    private static final Pattern BUSQUEDA = Pattern.compile("/3/search/(movie|tv)");
    private static final Pattern FICHA = Pattern.compile("/3/(movie|tv)/(\\d+)");
    private static final Pattern IMAGEN = Pattern.compile("/t/p/(\\w+)/(movie|tv)(\\d+)-(p|f[1-3])\\.png");

    static void api(HttpExchange x) throws IOException {
        Map<String, String> p = parametros(x);
        if (!Panel.ajustes().getProperty("tmdb_clave", "").equals(p.get("api_key"))) {
            json(x, 401, "{\"status_code\":7,\"status_message\":\"Invalid API key: You must be granted a valid key.\",\"success\":false}");
            return;
        }
        boolean en = !p.getOrDefault("language", "es").toLowerCase().startsWith("es");
        String ruta = x.getRequestURI().getPath();
        Matcher m = BUSQUEDA.matcher(ruta);
        if (m.matches()) {
            // Coinciden los títulos (en cualquier idioma) que tienen todas las palabras buscadas.
            List<String> q = palabras(p.get("query"));
            String ano = p.get(m.group(1).equals("tv") ? "first_air_date_year" : "year");
            List<String> res = new ArrayList<>();
            for (String[] f : tabla("tmdb.tsv")) {
                if (!f[TIPO].equals(m.group(1)) || q.isEmpty()) continue;
                if (ano != null && !ano.isEmpty() && !f[FECHA].startsWith(ano)) continue;
                if (palabras(f[TITULO] + " " + f[ORIGINAL]).containsAll(q))
                    res.add("{" + basico(f, en) + ",\"genre_ids\":[" + f[GENEROS] + "]}");
            }
            json(x, 200, "{\"page\":1,\"results\":[" + String.join(",", res)
                    + "],\"total_pages\":1,\"total_results\":" + res.size() + "}");
            return;
        }
        m = FICHA.matcher(ruta);
        if (m.matches()) for (String[] f : tabla("tmdb.tsv")) {
            if (f[TIPO].equals(m.group(1)) && f[ID].equals(m.group(2))) {
                json(x, 200, detalle(f, en, p.getOrDefault("append_to_response", "")));
                return;
            }
        }
        json(x, 404, "{\"status_code\":34,\"status_message\":\"The resource you requested could not be found.\",\"success\":false}");
    }

    static void imagen(HttpExchange x) throws IOException {
        Matcher m = IMAGEN.matcher(x.getRequestURI().getPath());
        if (m.matches()) for (String[] f : tabla("tmdb.tsv")) {
            if (!f[TIPO].equals(m.group(2)) || !f[ID].equals(m.group(3))) continue;
            boolean poster = m.group(4).equals("p");
            // A size segment that is not "w" plus 2–4 digits, such as "original", gets a fixed
            // width: 500 for posters, 1280 for backdrops. Larger widths are capped at 1920. Height
            // is derived as 3:2 for posters and 9:16 for backdrops.
            int an = m.group(1).matches("w\\d{2,4}") ? Math.min(1920, Integer.parseInt(m.group(1).substring(1))) : poster ? 500 : 1280;
            responder(x, 200, "image/png", Medios.png(an, poster ? an * 3 / 2 : an * 9 / 16, m.group(2) + f[ID] + m.group(4)));
            return;
        }
        texto(x, 404, "Not found");
    }

    // Campos que comparten la búsqueda y la ficha.
    private static String basico(String[] f, boolean en) {
        boolean tv = f[TIPO].equals("tv");
        String img = "/" + f[TIPO] + f[ID];
        return "\"id\":" + f[ID] + ",\"" + (tv ? "name" : "title") + "\":" + js(en ? f[ORIGINAL] : f[TITULO])
                + ",\"" + (tv ? "original_name" : "original_title") + "\":" + js(f[ORIGINAL])
                + ",\"overview\":" + js(en ? f[SINOPSIS_EN] : f[SINOPSIS])
                + ",\"" + (tv ? "first_air_date" : "release_date") + "\":" + js(f[FECHA])
                + ",\"vote_average\":" + f[NOTA] + ",\"poster_path\":" + js(img + "-p.png")
                + ",\"backdrop_path\":" + js(img + "-f1.png");
    }

    private static String detalle(String[] f, boolean en, String anexos) {
        boolean tv = f[TIPO].equals("tv");
        StringBuilder b = new StringBuilder("{").append(basico(f, en)).append(",\"genres\":[");
        for (String g : f[GENEROS].split(","))
            b.append(b.charAt(b.length() - 1) == '[' ? "" : ",").append("{\"id\":").append(g).append(",\"name\":")
             .append(js(NOMBRE_GENERO.getOrDefault(g, "|").split("\\|", -1)[en ? 1 : 0])).append('}');
        b.append("],\"production_countries\":[{\"name\":").append(js(f[PAIS])).append("}]");
        if (tv) b.append(",\"episode_run_time\":[").append(f[MINUTOS]).append("],\"created_by\":").append(nombres(f[DIRECCION]));
        else b.append(",\"runtime\":").append(f[MINUTOS]);
        String img = "/" + f[TIPO] + f[ID];
        if (anexos.contains("images"))
            b.append(",\"images\":{\"backdrops\":[{\"file_path\":\"").append(img).append("-f1.png\"},{\"file_path\":\"")
             .append(img).append("-f2.png\"},{\"file_path\":\"").append(img).append("-f3.png\"}],\"posters\":[{\"file_path\":\"")
             .append(img).append("-p.png\"}]}");
        if (anexos.contains("credits"))
            b.append(",\"credits\":{\"cast\":").append(nombres(f[REPARTO])).append(",\"crew\":")
             .append(tv ? "[]" : "[{\"job\":\"Director\",\"name\":" + js(f[DIRECCION]) + "}]").append('}');
        return b.append('}').toString();
    }

    private static String nombres(String lista) {
        List<String> r = new ArrayList<>();
        for (String n : lista.split(",")) r.add("{\"name\":" + js(n.trim()) + "}");
        return "[" + String.join(",", r) + "]";
    }
}
