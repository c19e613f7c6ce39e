/* Stand-in (skeleton): to be written from the mod's callers. */
package net.minecraft.client.resources.language;

public class I18n {
}
