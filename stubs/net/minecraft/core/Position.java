/* Stand-in for Minecraft's Position: something with double coordinates (Vec3 is one). */
package net.minecraft.core;

public interface Position {
    double x();

    double y();

    double z();
}
