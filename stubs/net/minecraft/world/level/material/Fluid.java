/* Stand-in for Minecraft's Fluid: a kind of fluid (named only by tags here). */
package net.minecraft.world.level.material;

public class Fluid {
}
