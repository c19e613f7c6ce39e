/* Stand-in (skeleton): to be written from the mod's callers. */
package dev.ftb.mods.ftblibrary.icon;

public class Icon {
}
