/* Stand-in for Simple Voice Chat's "voice server stopped" event. */
package de.maxhenkel.voicechat.api.events;

public class VoicechatServerStoppedEvent extends Event {
}
