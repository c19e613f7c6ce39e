/* Stand-in for Minecraft's ShaderInstance: a GPU shader program; none is ever made here. */
package net.minecraft.client.renderer;

public class ShaderInstance {
}
