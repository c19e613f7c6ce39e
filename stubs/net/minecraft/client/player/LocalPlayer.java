/* Stand-in for Minecraft's LocalPlayer: the client's own player, with its movement input and view turning. */
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.multiplayer.ClientLevel;

public class LocalPlayer extends AbstractClientPlayer {
    public Input input = new Input();
    private int permissionLevel;
    private float yRot, xRot;

    public LocalPlayer(ClientLevel level, GameProfile profile) {
        super(level, profile);
    }

    /** Sneaking (or crawling) slows walking. */
    public boolean isMovingSlowly() {
        return isShiftKeyDown();
    }

    /** The host copies the server player's permission level here, as the server tells the client. */
    public void setPermissionLevel(int level) {
        this.permissionLevel = level;
    }

    @Override
    public int getPermissionLevel() {
        return permissionLevel;
    }

    /** Turns the view by mouse deltas: 0.15 degrees a unit, pitch kept within +-90. */
    public void turn(double dx, double dy) {
        yRot += (float) dx * 0.15F;
        xRot = Math.max(-90, Math.min(90, xRot + (float) dy * 0.15F));
    }
}
