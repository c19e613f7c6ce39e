/* Stand-in for Minecraft's Camera: placed at the local player's eyes once a player is attached. */
package net.minecraft.client;

import net.minecraft.world.phys.Vec3;

public class Camera {
    public boolean isInitialized() {
        return Minecraft.getInstance().player != null;
    }

    public Vec3 getPosition() {
        var p = Minecraft.getInstance().player;
        return p == null ? Vec3.ZERO : new Vec3(p.getX(), p.getEyeY(), p.getZ());
    }
}
