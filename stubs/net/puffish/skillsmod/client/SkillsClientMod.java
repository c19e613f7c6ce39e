/* Stand-in (skeleton): to be written from the mod's callers. */
package net.puffish.skillsmod.client;

public class SkillsClientMod {
}
