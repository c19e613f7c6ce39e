/* Stand-in for Minecraft's MusicManager: the game's background music; none plays here, so stopping does nothing. */
package net.minecraft.client.sounds;

public class MusicManager {
    public void stopPlaying() {
    }
}
