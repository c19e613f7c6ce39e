/* Stand-in for Simple Voice Chat's player wrapper (what channel filters and connections give). */
package de.maxhenkel.voicechat.api;

public interface ServerPlayer extends Entity {
}
