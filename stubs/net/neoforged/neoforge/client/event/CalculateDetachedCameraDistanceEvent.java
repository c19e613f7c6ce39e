/* Stand-in for NeoForge's CalculateDetachedCameraDistanceEvent: lets listeners change how far a third-person camera sits. */
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public class CalculateDetachedCameraDistanceEvent extends Event {

    private float distance;

    public CalculateDetachedCameraDistanceEvent(float distance) {
        this.distance = distance;
    }

    public float getDistance() {
        return distance;
    }

    public void setDistance(float distance) {
        this.distance = distance;
    }
}
