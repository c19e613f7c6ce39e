/* Stand-in for Simple Voice Chat's "voice server stopped" event. */
package de.maxhenkel.voicechat.api.events;

import de.maxhenkel.voicechat.api.VoicechatServerApi;

public class VoicechatServerStoppedEvent extends Event {
    private final VoicechatServerApi api;

    public VoicechatServerStoppedEvent(VoicechatServerApi api) {
        this.api = api;
    }

    public VoicechatServerApi getVoicechat() {
        return api;
    }
}
