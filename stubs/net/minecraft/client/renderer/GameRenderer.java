/* Stand-in for Minecraft's GameRenderer: holds the main camera; shaders do not exist here (no GPU), so the shader getters give null. */
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;

public class GameRenderer {
    private final Camera mainCamera = new Camera();

    public GameRenderer(Minecraft minecraft) {
    }

    public Camera getMainCamera() {
        return mainCamera;
    }

    public static ShaderInstance getPositionTexShader() {
        return null;
    }
}
