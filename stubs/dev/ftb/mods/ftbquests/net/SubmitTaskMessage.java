/* Stand-in (skeleton): to be written from the mod's callers. */
package dev.ftb.mods.ftbquests.net;

public class SubmitTaskMessage {
}
