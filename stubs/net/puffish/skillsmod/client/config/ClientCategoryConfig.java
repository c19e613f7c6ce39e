/* Stand-in (skeleton): to be written from the mod's callers. */
package net.puffish.skillsmod.client.config;

public class ClientCategoryConfig {
}
