/* Stand-in (skeleton): to be written from the callers. Added by H1a for BuiltInRegistries.MOB_EFFECT. */
package net.minecraft.world.effect;

public class MobEffect {
}
