/*
 * Stand-in for the internet radio the music app reaches (the Radio Browser station search and the
 * stations' MP3 streams), served on 127.0.0.1 since these machines have no internet. The search
 * answers stations whose name (name=...) or one of whose tags (tag=...) contains the query, as a
 * JSON array with the fields Radio.search reads; each station's stream URL points back at this
 * server. A stream plays one MP3 file in a loop, paced at the station's bitrate, and when the
 * client asks (Icy-MetaData: 1) carries ICY title blocks: "NAME - FILE #N", N counting the loops.
 *
 * Start: java -cp target/classes host.RadioServer PORT FILE.mp3 "NAME|TAG,TAG|COUNTRY" ...
 * then the game with -Dsyvalio.radioApi=http://127.0.0.1:PORT/json/stations/search
 */
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;

public final class RadioServer {
    /** Bytes of audio between two ICY title blocks. */
    private static final int META_INT = 8192;

    public record Station(String name, String tags, String country, int bitrate) {}

    private RadioServer() {}

    public static void main(String[] args) throws IOException {
        List<Station> stations = new ArrayList<>();
        for (int i = 2; i < args.length; i++) {
            String[] f = (args[i] + "||").split("\\|", -1);
            stations.add(new Station(f[0], f[1], f[2], 128));
        }
        HttpServer s = start(Integer.parseInt(args[0]), Path.of(args[1]), stations);
        System.out.println("[radio] http://127.0.0.1:" + s.getAddress().getPort() + "/json/stations/search, "
                + stations.size() + " stations");
    }

    /** Starts the directory and the stations on 127.0.0.1 (port 0: any free port). */
    public static HttpServer start(int port, Path mp3, List<Station> stations) throws IOException {
        byte[] audio = Files.readAllBytes(mp3);
        String track = mp3.getFileName().toString().replaceFirst("\\.[^.]*$", "");
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        String base = "http://127.0.0.1:" + s.getAddress().getPort();
        s.createContext("/json/stations/search", ex -> search(ex, stations, base));
        s.createContext("/stream/", ex -> {
            int i;
            try {
                i = Integer.parseInt(ex.getRequestURI().getPath().substring("/stream/".length()));
            } catch (NumberFormatException e) {
                i = -1;
            }
            if (i < 0 || i >= stations.size()) {
                ex.sendResponseHeaders(404, -1);
                ex.close();
                return;
            }
            stream(ex, stations.get(i), audio, track);
        });
        s.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "radio server");
            t.setDaemon(true);
            return t;
        }));
        s.start();
        return s;
    }

    private static void search(HttpExchange ex, List<Station> stations, String base) throws IOException {
        String name = null, tag = null;
        String q = ex.getRequestURI().getRawQuery();
        for (String kv : q == null ? new String[0] : q.split("&")) {
            String[] p = kv.split("=", 2);
            String v = p.length > 1 ? URLDecoder.decode(p[1], StandardCharsets.UTF_8).toLowerCase(Locale.ROOT) : "";
            if (p[0].equals("name")) name = v;
            else if (p[0].equals("tag")) tag = v;
        }
        StringBuilder json = new StringBuilder("[");
        for (int i = 0; i < stations.size(); i++) {
            Station st = stations.get(i);
            boolean hit = name != null && st.name().toLowerCase(Locale.ROOT).contains(name);
            if (tag != null)
                for (String t : st.tags().split(","))
                    if (!t.isBlank() && t.trim().toLowerCase(Locale.ROOT).contains(tag)) hit = true;
            if (!hit) continue;
            if (json.length() > 1) json.append(',');
            String url = base + "/stream/" + i;
            json.append("{\"name\":").append(quote(st.name())).append(",\"url\":").append(quote(url))
                    .append(",\"url_resolved\":").append(quote(url)).append(",\"countrycode\":").append(quote(st.country()))
                    .append(",\"tags\":").append(quote(st.tags())).append(",\"codec\":\"MP3\",\"bitrate\":")
                    .append(st.bitrate()).append('}');
        }
        byte[] body = json.append(']').toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /** The file in a loop, at the station's bitrate, with a title block every META_INT bytes when asked. */
    private static void stream(HttpExchange ex, Station st, byte[] audio, String track) throws IOException {
        boolean icy = "1".equals(ex.getRequestHeaders().getFirst("Icy-MetaData"));
        ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
        ex.getResponseHeaders().set("icy-name", st.name());
        if (icy) ex.getResponseHeaders().set("icy-metaint", String.valueOf(META_INT));
        ex.sendResponseHeaders(200, 0);
        long start = System.nanoTime();
        long sent = 0;
        int at = 0, loop = 1, untilMeta = META_INT;
        String title = null;
        try (OutputStream out = ex.getResponseBody()) {
            while (true) {
                int n = Math.min(icy ? untilMeta : 4096, Math.min(4096, audio.length - at));
                out.write(audio, at, n);
                at += n;
                sent += n;
                if (at == audio.length) {
                    at = 0;
                    loop++;
                }
                if (icy && (untilMeta -= n) == 0) {
                    untilMeta = META_INT;
                    String now = st.name() + " - " + track + " #" + loop;
                    byte[] meta = now.equals(title) ? new byte[0]
                            : ("StreamTitle='" + now + "';").getBytes(StandardCharsets.UTF_8);
                    title = now;
                    int blocks = (meta.length + 15) / 16;
                    out.write(blocks);
                    out.write(meta);
                    out.write(new byte[blocks * 16 - meta.length]);
                }
                out.flush();
                // Paced: no more than the bitrate allows since the start (plus one second ahead).
                long aheadMs = sent * 8 / st.bitrate() - (System.nanoTime() - start) / 1_000_000L - 1000;
                if (aheadMs > 0) Thread.sleep(aheadMs);
            }
        } catch (IOException | InterruptedException e) {
            // The listener hung up.
        }
    }
}
