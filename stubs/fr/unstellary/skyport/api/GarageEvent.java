/* Stand-in for the garage mod's event, posted on NeoForge.EVENT_BUS when something happens to a
 * player's vehicle (GarageApi posts ARRIVED and READY itself; the host may post any kind with fire). */
package fr.unstellary.skyport.api;

import java.util.UUID;

import net.neoforged.bus.api.Event;
import net.neoforged.neoforge.common.NeoForge;

public final class GarageEvent extends Event {
    public enum Kind {
        /** A transferred vehicle reached its new spaceport. */
        ARRIVED,
        /** A called vehicle is ready at its place. */
        READY,
        /** A vehicle was taken to the pound. */
        IMPOUNDED
    }

    private final UUID player;
    private final Kind kind;
    private final String vehicle;
    private final String where;

    public GarageEvent(UUID player, Kind kind, String vehicle, String where) {
        this.player = player;
        this.kind = kind;
        this.vehicle = vehicle;
        this.where = where;
    }

    /** Posts a garage event about the player's vehicle. */
    public static void fire(UUID player, Kind kind, String vehicle, String where) {
        NeoForge.EVENT_BUS.post(new GarageEvent(player, kind, vehicle, where));
    }

    public UUID player() {
        return player;
    }

    public Kind kind() {
        return kind;
    }

    public String vehicle() {
        return vehicle;
    }

    public String where() {
        return where;
    }
}
