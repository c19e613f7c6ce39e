/* Stand-in (skeleton): to be written from the mod's callers. */
package net.createmod.ponder.api.scene;

public interface SceneBuilder {
}
