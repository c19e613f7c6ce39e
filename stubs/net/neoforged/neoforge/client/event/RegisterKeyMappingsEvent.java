/*
 * Stand-in for NeoForge's RegisterKeyMappingsEvent: where a mod registers its key mappings. The
 * host's key handling reaches every KeyMapping made (KeyMapping keeps them), so there is nothing
 * more to record.
 */
package net.neoforged.neoforge.client.event;

import net.minecraft.client.KeyMapping;
import net.neoforged.bus.api.Event;

public class RegisterKeyMappingsEvent extends Event {

    public void register(KeyMapping mapping) {
    }
}
