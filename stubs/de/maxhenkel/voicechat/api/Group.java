/* Stand-in for Simple Voice Chat's group: id and type, built (with a name) through its Builder. */
package de.maxhenkel.voicechat.api;

import java.util.UUID;

public interface Group {
    UUID getId();

    Type getType();

    /**
     * Who hears whom: NORMAL and OPEN groups still hear nearby players, ISOLATED only members.
     * No voices are carried here, so the type only shows in the "[voicechat]" lines.
     */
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
