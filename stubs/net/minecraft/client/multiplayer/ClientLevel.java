/* Stand-in for Minecraft's ClientLevel: the client's copy of a level, with the players the client sees and the time of day. */
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    private final List<AbstractClientPlayer> players = new ArrayList<>();
    private long dayTime;

    public ClientLevel(ResourceKey<Level> dimension) {
        super(dimension, true);
    }

    public List<AbstractClientPlayer> players() {
        return players;
    }

    public void addPlayer(AbstractClientPlayer player) {
        if (!players.contains(player)) players.add(player);
    }

    public long getDayTime() {
        return dayTime;
    }

    @Override
    public void tick() {
        super.tick();
        dayTime++;
    }
}
