/* Stand-in for Minecraft's MobEffect: a kind of status effect, known by its registry id (no members are called). */
package net.minecraft.world.effect;

public class MobEffect {
}
