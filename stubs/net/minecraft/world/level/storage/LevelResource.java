/* Stand-in for Minecraft's LevelResource: names a place inside the world folder, which
 * MinecraftServer.getWorldPath resolves; ROOT is the world folder itself. (Added by H6 for
 * fr.syvalio.server.PhotoStore.) */
package net.minecraft.world.level.storage;

public final class LevelResource {

    public static final LevelResource ROOT = new LevelResource(".");

    private final String id;

    public LevelResource(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
