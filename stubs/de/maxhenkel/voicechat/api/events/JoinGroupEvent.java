/* Stand-in for Simple Voice Chat's join-group event: fired before a connection enters a group;
 * cancelling it keeps the player where he was. */
package de.maxhenkel.voicechat.api.events;

import de.maxhenkel.voicechat.api.Group;
import de.maxhenkel.voicechat.api.VoicechatConnection;

public class JoinGroupEvent extends Event {
    private final VoicechatConnection connection;
    private final Group group;

    public JoinGroupEvent(VoicechatConnection connection, Group group) {
        this.connection = connection;
        this.group = group;
    }

    @Override
    public boolean isCancellable() {
        return true;
    }

    public VoicechatConnection getConnection() {
        return connection;
    }

    public Group getGroup() {
        return group;
    }
}
