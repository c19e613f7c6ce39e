/* Stand-in for Simple Voice Chat's leave-group event: a connection left the given group. */
package de.maxhenkel.voicechat.api.events;

import de.maxhenkel.voicechat.api.Group;
import de.maxhenkel.voicechat.api.VoicechatConnection;

public class LeaveGroupEvent extends Event {
    private final VoicechatConnection connection;
    private final Group group;

    public LeaveGroupEvent(VoicechatConnection connection, Group group) {
        this.connection = connection;
        this.group = group;
    }

    public VoicechatConnection getConnection() {
        return connection;
    }

    public Group getGroup() {
        return group;
    }
}
