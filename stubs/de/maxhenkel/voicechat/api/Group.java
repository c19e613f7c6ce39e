/* Stand-in for Simple Voice Chat's group: id, name and type, built through its Builder. */
package de.maxhenkel.voicechat.api;

import java.util.UUID;

public interface Group {
    UUID getId();

    String getName();

    Type getType();

    /** Who hears whom: NORMAL and OPEN groups still hear nearby players, ISOLATED only members. */
    enum Type {
        NORMAL, OPEN, ISOLATED
    }

    interface Builder {
        Builder setName(String name);

        Builder setPassword(String password);

        Builder setType(Type type);

        Builder setHidden(boolean hidden);

        Builder setPersistent(boolean persistent);

        Group build();
    }
}
