/*
 * Finds internet radio stations in a public station directory and opens a chosen MP3 stream for
 * playback. search first queries by name, and only when that returns fewer than five stations,
 * also queries by tag and merges the two lists by URL. fetch turns each JSON reply into Station
 * records; on any failure it returns an empty list instead of failing the future. open makes a
 * blocking request that asks for in-band metadata and refuses responses that are not 200 or not
 * MP3. When the server gives a metadata interval, open wraps the body in IcyStream, which strips
 * the title blocks out of the audio and pushes each title into the returned source.
 */
package fr.syvalio.client.music;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import fr.syvalio.SyvaLio;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Réception des fréquences : recherche dans l'annuaire Radio Browser et lecture
 * du flux MP3 (ICY).
 */
public final class Radio {

    /**
     * The url field is the identity of a station: search and the favorites both compare url only,
     * so two entries with different names but the same url count as one.
     */
    public record Station(String name, String url, String country, String tags, int bitrate) {}

    /** Sélection d'ambiance par défaut. */
    public static final List<Station> PICKS = List.of(
            new Station("SomaFM · Groove Salad", "https://ice1.somafm.com/groovesalad-128-mp3", "US",
                    "ambient, downtempo", 128),
            new Station("SomaFM · Lush", "https://ice1.somafm.com/lush-128-mp3", "US",
                    "chill, vocals", 128),
            new Station("SomaFM · Indie Pop Rocks!", "https://ice1.somafm.com/indiepop-128-mp3", "US",
                    "indie, pop", 128),
            new Station("SomaFM · Space Station", "https://ice1.somafm.com/spacestation-128-mp3", "US",
                    "electronic, space", 128),
            new Station("SomaFM · Boot Liquor", "https://ice1.somafm.com/bootliquor-128-mp3", "US",
                    "country, americana", 128),
            new Station("SomaFM · Secret Agent", "https://ice1.somafm.com/secretagent-128-mp3", "US",
                    "lounge, jazz", 128));

    private static final String API = "https://all.api.radio-browser.info/json/stations/search";
    static final String AGENT = "PocketLink-Minecraft-mod/0.4";
    /**
     * A single client is shared by every request. Redirect.NORMAL follows redirects except from
     * HTTPS to HTTP. The 8-second limit covers connecting only; fetch adds a per-request timeout,
     * while open sets none.
     */
    static final HttpClient HTTP = HttpClient.newBuilder()
            .followRedirects(HttpClient.Redirect.NORMAL)
            .connectTimeout(Duration.ofSeconds(8)).build();

    private Radio() {}

    /** Recherche par nom puis, si trop peu de résultats, par genre (dédoublonnée). */
    public static CompletableFuture<List<Station>> search(String query) {
        // The query is trimmed before encoding; for example "lo fi" becomes "lo+fi", because
        // URLEncoder encodes spaces as plus signs.
        String q = URLEncoder.encode(query.trim(), StandardCharsets.UTF_8);
        // The system property syvalio.radioApi, when set, points the search at another directory.
        String api = System.getProperty("syvalio.radioApi", API);
        // Both queries keep only MP3 stations not marked broken, sort them by click count in
        // descending order and cap the reply at 40, so the merged list holds at most 80 entries.
        String byName = api + "?name=" + q + "&codec=MP3&hidebroken=true&order=clickcount&reverse=true&limit=40";
        String byTag = api + "?tag=" + q + "&codec=MP3&hidebroken=true&order=clickcount&reverse=true&limit=40";
        // For example, 3 name hits are below the threshold, so the tag query runs and its new URLs
        // are appended after those 3. With 5 or more name hits, the tag request is never sent.
        return fetch(byName).thenCompose(byNames -> byNames.size() >= 5
                ? CompletableFuture.completedFuture(byNames)
                : fetch(byTag).thenApply(byTags -> {
                    List<Station> all = new ArrayList<>(byNames);
                    // Each tag result is checked against the list as it grows, so duplicates
                    // inside the tag reply are dropped as well. Duplicates already inside the name
                    // reply are kept.
                    for (Station s : byTags) if (all.stream().noneMatch(a -> a.url.equals(s.url))) all.add(s);
                    return all;
                }));
    }

    private static CompletableFuture<List<Station>> fetch(String url) {
        HttpRequest req = HttpRequest.newBuilder(URI.create(url))
                .header("User-Agent", AGENT).timeout(Duration.ofSeconds(10)).GET().build();
        // A status other than 200 yields an empty list rather than an error. A body that is not a
        // JSON array, or a bitrate that is not a number, throws inside thenApply; exceptionally
        // then logs it and returns an empty list, so the whole reply is lost.
        return HTTP.sendAsync(req, HttpResponse.BodyHandlers.ofString()).thenApply(res -> {
            List<Station> out = new ArrayList<>();
            if (res.statusCode() != 200) return out;
            JsonArray arr = JsonParser.parseString(res.body()).getAsJsonArray();
            for (JsonElement el : arr) {
                JsonObject o = el.getAsJsonObject();
                String urlResolved = str(o, "url_resolved");
                // url_resolved is preferred and url is the fallback. Any address not starting with
                // "http" is skipped; this test also accepts https.
                if (urlResolved.isEmpty()) urlResolved = str(o, "url");
                if (!urlResolved.startsWith("http")) continue;
                // A missing or null bitrate becomes 0.
                out.add(new Station(str(o, "name").trim(), urlResolved, str(o, "countrycode"),
                        str(o, "tags"), o.has("bitrate") && !o.get("bitrate").isJsonNull()
                                ? o.get("bitrate").getAsInt() : 0));
            }
            return out;
        }).exceptionally(e -> {
            SyvaLio.LOGGER.warn("Annuaire des radios injoignable : {}", e.toString());
            return List.of();
        });
    }

    /**
     * A missing key or a JSON null gives "", so the Station fields built by fetch are never null.
     */
    private static String str(JsonObject o, String k) {
        return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : "";
    }

    /** Ouvre le flux (métadonnées ICY demandées) et renvoie un lecteur décodable. */
    static AudioSource open(Station s) throws IOException {
        // The Icy-MetaData header asks the server to interleave title blocks into the audio.
        // HTTP.send blocks the calling thread until the headers arrive, and no request timeout is
        // set.
        HttpRequest req = HttpRequest.newBuilder(URI.create(s.url))
                .header("User-Agent", AGENT).header("Icy-MetaData", "1").GET().build();
        HttpResponse<InputStream> resp;
        try {
            resp = HTTP.send(req, HttpResponse.BodyHandlers.ofInputStream());
        } catch (InterruptedException e) {
            // The interrupt flag is restored so callers further up can still see it. The
            // interruption is then reported as an IOException, so open throws only one kind of
            // exception.
            Thread.currentThread().interrupt();
            throw new IOException("interrompu");
        }
        if (resp.statusCode() != 200) {
            resp.body().close();
            // The message has the form key|detail, with the status code after the pipe. The body
            // is closed first so the connection is released.
            throw new IOException("syvalio.error.radio_status|" + resp.statusCode());
        }
        String ct = resp.headers().firstValue("content-type").orElse("");
        // Un flux qui n'est pas du MP3 brut est refusé, avec son type.
        if (!ct.isEmpty() && !ct.contains("mpeg") && !ct.contains("mp3") && !ct.contains("octet")) {
            resp.body().close();
            throw new IOException("syvalio.error.radio_format|" + ct);
        }
        // A missing or unparseable icy-metaint gives 0, so the raw body is used and the title is
        // never updated. A value of "16000" wraps the body so that a metadata block is expected
        // after every 16000 audio bytes.
        int metaInt = resp.headers().firstValue("icy-metaint")
                .map(v -> { try { return Integer.parseInt(v.trim()); } catch (NumberFormatException e) { return 0; } })
                .orElse(0);
        // The one-element array lets the title callback reach the Mp3Source, which is created
        // after the stream. A title that arrives before holder[0] is set is dropped, and an empty
        // title puts back the station name.
        final Mp3Source[] holder = new Mp3Source[1];
        InputStream data = metaInt > 0
                ? new IcyStream(resp.body(), metaInt,
                        title -> { if (holder[0] != null) holder[0].title = title.isEmpty() ? s.name : title; })
                : resp.body();
        holder[0] = new Mp3Source(data, s.name);
        return holder[0];
    }

    /** Sépare les métadonnées ICY (titre en cours) du flux audio. */
    static final class IcyStream extends FilterInputStream {
        /**
         * The non-greedy capture stops at the first "';", so a title that contains that sequence
         * is cut short there.
         */
        private static final Pattern TITLE = Pattern.compile("StreamTitle='(.*?)';");
        private final int metaInt;
        private final Consumer<String> onTitle;
        /**
         * Counts the audio bytes left before the next metadata block; it starts at metaInt.
         */
        private int untilMeta;

        IcyStream(InputStream in, int metaInt, Consumer<String> onTitle) {
            super(in);
            this.metaInt = metaInt;
            this.untilMeta = metaInt;
            this.onTitle = onTitle;
        }

        @Override
        public int read() throws IOException {
            byte[] one = new byte[1];
            // The single-byte read goes through the bulk read so that metadata is still skipped.
            // The byte is masked to 0–255, because -1 is reserved for end of stream.
            return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            // Metadata is read lazily, at the start of the first read after the counter reaches
            // zero. Each read is clamped to untilMeta so it never runs into a block. For example,
            // with metaInt 8192 a request for 16384 bytes returns at most 8192, and the next call
            // reads the block first.
            if (untilMeta == 0) {
                readMeta();
                untilMeta = metaInt;
            }
            int n = in.read(b, off, Math.min(len, untilMeta));
            // End of stream (-1) and empty reads leave the counter unchanged.
            if (n > 0) untilMeta -= n;
            return n;
        }

        private void readMeta() throws IOException {
            // The ICY length byte counts 16-byte units. At end of stream in.read() returns -1, so
            // len becomes negative and nothing is read.
            int len = in.read() * 16;
            if (len < 0) return;
            byte[] meta = in.readNBytes(len);
            // A zero-length block, which carries no new title, returns without calling the
            // callback.
            if (meta.length == 0) return;
            // The block is decoded as UTF-8, and the callback gets the title trimmed, possibly
            // empty.
            Matcher m = TITLE.matcher(new String(meta, StandardCharsets.UTF_8));
            if (m.find()) onTitle.accept(m.group(1).trim());
        }
    }
}
