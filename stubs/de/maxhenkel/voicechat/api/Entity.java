/* Stand-in for Simple Voice Chat's entity wrapper: the game entity and its id. */
package de.maxhenkel.voicechat.api;

import java.util.UUID;

public interface Entity {
    UUID getUuid();

    /** The wrapped game entity. */
    Object getEntity();
}
