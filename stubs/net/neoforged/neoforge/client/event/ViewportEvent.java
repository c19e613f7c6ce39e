/* Stand-in for NeoForge's ViewportEvent: ComputeCameraAngles lets listeners change the camera's yaw and pitch. */
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public abstract class ViewportEvent extends Event {

    /**
     * Unlike NeoForge's, this event has no roll, camera or partial tick.
     */
    public static class ComputeCameraAngles extends ViewportEvent {

        private float yaw;
        private float pitch;

        public ComputeCameraAngles(float yaw, float pitch) {
            this.yaw = yaw;
            this.pitch = pitch;
        }

        public float getYaw() {
            return yaw;
        }

        public void setYaw(float yaw) {
            this.yaw = yaw;
        }

        public float getPitch() {
            return pitch;
        }

        public void setPitch(float pitch) {
            this.pitch = pitch;
        }
    }
}
