/*
 * Stand-in for Minecraft's SoundManager: there is no sound engine behind it; play prints one line
 * "[sound] <id>" and keeps the instance in the list of played sounds.
 */
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.resources.sounds.SoundInstance;

public class SoundManager {
    private final List<SoundInstance> played = new ArrayList<>();

    public void play(SoundInstance sound) {
        played.add(sound);
        System.out.println("[sound] " + sound.getLocation());
    }

    public List<SoundInstance> played() {
        return played;
    }
}
