/*
 * Stand-in for Minecraft's Camera: placed at the local player's eyes once a player is attached.
 * setup, run by Minecraft at the start of each frame, turns it by the angles listeners give to
 * NeoForge's ComputeCameraAngles and, in a third-person view, pulls it back by the distance they
 * give to CalculateDetachedCameraDistanceEvent (4 blocks unless changed). The player always faces
 * yaw 0, pitch 0 here (entities have no rotation in these stand-ins).
 */
package net.minecraft.client;

import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.CalculateDetachedCameraDistanceEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.common.NeoForge;

public class Camera {
    private float yRot;
    private float xRot;
    private double distance;

    public boolean isInitialized() {
        return Minecraft.getInstance().player != null;
    }

    /** Places the camera for a frame, as the game renderer does before drawing the level. */
    public void setup(Minecraft mc) {
        CameraType type = mc.options.getCameraType();
        ViewportEvent.ComputeCameraAngles angles = NeoForge.EVENT_BUS.post(
                new ViewportEvent.ComputeCameraAngles(type == CameraType.THIRD_PERSON_FRONT ? 180f : 0f, 0f));
        yRot = angles.getYaw();
        xRot = angles.getPitch();
        distance = type == CameraType.FIRST_PERSON ? 0
                : NeoForge.EVENT_BUS.post(new CalculateDetachedCameraDistanceEvent(4f)).getDistance();
    }

    public float getYRot() {
        return yRot;
    }

    /** The eyes, or in a third-person view the point the distance behind them along the view. */
    public Vec3 getPosition() {
        var p = Minecraft.getInstance().player;
        if (p == null) return Vec3.ZERO;
        double y = Math.toRadians(yRot), x = Math.toRadians(xRot);
        return new Vec3(p.getX() + Math.sin(y) * Math.cos(x) * distance, p.getEyeY() + Math.sin(x) * distance,
                p.getZ() - Math.cos(y) * Math.cos(x) * distance);
    }
}
