/*
 * Part of the host stand-in (what the game and its other mods would hold): the world file, one JSON
 * file given to the start, whose top-level sections hold the state that the optional mods'
 * stand-ins read (stations and trains, vehicles, quests...). Each stand-in reads its own section.
 */
package host;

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
}
