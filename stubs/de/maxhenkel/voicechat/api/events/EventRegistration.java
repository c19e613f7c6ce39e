/* Stand-in (skeleton): to be written from the mod's callers. */
package de.maxhenkel.voicechat.api.events;

public interface EventRegistration {
}
