/* Stand-in for Simple Voice Chat's per-player connection: install/connect/disable state and the
 * current group; setGroup fires the join and leave events. */
package de.maxhenkel.voicechat.api;

public interface VoicechatConnection {
    Group getGroup();

    /** Moves the player into the group (null: out of any group). A cancelled join changes nothing. */
    void setGroup(Group group);

    boolean isInstalled();

    boolean isConnected();

    boolean isDisabled();

    ServerPlayer getPlayer();
}
