/* Stand-in (skeleton): to be written from the mod's callers. */
package net.minecraft.commands;

public class CommandSourceStack {
}
