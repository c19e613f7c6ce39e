/* Stand-in for Simple Voice Chat's "voice server started" event, carrying the server API. */
package de.maxhenkel.voicechat.api.events;

import de.maxhenkel.voicechat.api.VoicechatServerApi;

public class VoicechatServerStartedEvent extends Event {
    private final VoicechatServerApi api;

    public VoicechatServerStartedEvent(VoicechatServerApi api) {
        this.api = api;
    }

    public VoicechatServerApi getVoicechat() {
        return api;
    }
}
