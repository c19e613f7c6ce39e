/*
 * Test helper: one host per test JVM, loaded and with its server started in a temporary game
 * folder (the registries are static, as in the game), with the world file
 * src/test/resources/world.json. Tests drive it with the README's typed commands and tick it
 * without waiting.
 */
package host;

import java.nio.file.Files;
import java.nio.file.Path;

public final class TestGame {
    private static Start host;

    private TestGame() {
    }

    public static synchronized Start get() throws Exception {
        if (host == null) {
            // The other mods' state for every test class, read by their stand-ins at first use.
            WorldFile.load(Path.of("src/test/resources/world.json"));
            host = new Start(Files.createTempDirectory("syvalio-game"));
            host.load();
            host.startServer();
        }
        return host;
    }

    /** Runs typed commands, one a line, as the start reads them. */
    public static Start run(String... lines) throws Exception {
        Start h = get();
        for (String l : lines) h.command(l);
        return h;
    }
}
