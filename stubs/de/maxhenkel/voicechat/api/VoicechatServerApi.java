/* Stand-in for Simple Voice Chat's server API: connections per player, groups, entity audio
 * channels and volume categories. Implemented by de.maxhenkel.voicechat.Voicechat. */
package de.maxhenkel.voicechat.api;

import de.maxhenkel.voicechat.api.audiochannel.EntityAudioChannel;

import java.util.UUID;

public interface VoicechatServerApi extends VoicechatApi {
    /** The online player's connection, or null when the player is not online. */
    VoicechatConnection getConnectionOf(UUID player);

    Group getGroup(UUID id);

    Group.Builder groupBuilder();

    /** Removes the group; members still in it are left without a group. */
    boolean removeGroup(UUID id);

    /** Wraps a game entity (a ServerPlayer here). */
    Entity fromEntity(Object entity);

    EntityAudioChannel createEntityAudioChannel(UUID channelId, Entity entity);

    void registerVolumeCategory(VolumeCategory category);
}
