/*
 * Part of the host stand-in (what the game and its other mods would hold): the world file, one JSON
 * file given to the start, whose top-level sections hold the state that the optional mods'
 * stand-ins read (stations and trains, vehicles, quests...). Each stand-in reads its own section.
 */
package host;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public final class WorldFile {
    private static JsonObject root = new JsonObject();

    private WorldFile() {}

    /** Reads the file given at start; a missing file leaves every section empty. */
    public static void load(Path file) throws IOException {
        root = file != null && Files.exists(file)
                ? JsonParser.parseString(Files.readString(file)).getAsJsonObject() : new JsonObject();
    }

    /** The named top-level section, or an empty object. */
    public static JsonObject section(String name) {
        return root.has(name) ? root.getAsJsonObject(name) : new JsonObject();
    }

    /** Readers of a section's values, each with what an absent key gives. */
    public static JsonArray array(JsonObject o, String key) {
        return o.has(key) ? o.getAsJsonArray(key) : new JsonArray();
    }

    public static String str(JsonObject o, String key, String fallback) {
        return o.has(key) ? o.get(key).getAsString() : fallback;
    }

    public static int integer(JsonObject o, String key, int fallback) {
        return o.has(key) ? o.get(key).getAsInt() : fallback;
    }

    public static boolean bool(JsonObject o, String key, boolean fallback) {
        return o.has(key) ? o.get(key).getAsBoolean() : fallback;
    }
}
