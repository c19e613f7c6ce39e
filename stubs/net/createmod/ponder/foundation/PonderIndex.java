/*
 * Stand-in for Ponder's PonderIndex: the storyboards the added plugins registered.
 * Entry points: build(entry) runs one storyboard on a recording SceneBuilder (its id, title and
 * steps); getSceneIds() builds them all and answers their ids (namespace:id given by the scene's title).
 * Each scene a plugin adds is built once and printed as one line "[ponder] id "title" for
 * [components]: N steps, T ticks" so a run shows what was registered.
 */
package net.createmod.ponder.foundation;

import net.createmod.ponder.api.registration.PonderPlugin;
import net.createmod.ponder.api.registration.PonderSceneRegistrationHelper;
import net.createmod.ponder.api.scene.SceneBuilder;
import net.createmod.ponder.api.scene.SceneBuildingUtil;
import net.minecraft.resources.ResourceLocation;

import java.util.ArrayList;
import java.util.List;

public final class PonderIndex {
    private static final List<PonderSceneRegistrationHelper.Entry<ResourceLocation>> SCENES = new ArrayList<>();

    private PonderIndex() {}

    /** Records the scenes the plugin registers. */
    public static void addPlugin(PonderPlugin plugin) {
        int from = SCENES.size();
        plugin.registerScenes(new PonderSceneRegistrationHelper<>(plugin.getModId(), SCENES));
        for (PonderSceneRegistrationHelper.Entry<ResourceLocation> entry : SCENES.subList(from, SCENES.size())) {
            try {
                SceneBuilder scene = build(entry);
                System.out.println("[ponder] " + scene.getId() + " \"" + scene.getTitle() + "\" for " + entry.components()
                        + ": " + scene.getSteps().size() + " steps, " + scene.getTicks() + " ticks");
            } catch (RuntimeException e) {
                System.out.println("[ponder] a scene of " + plugin.getModId() + " failed to build: " + e);
            }
        }
    }

    public static List<String> getSceneIds() {
        List<String> ids = new ArrayList<>();
        for (PonderSceneRegistrationHelper.Entry<ResourceLocation> entry : SCENES) ids.add(build(entry).getId());
        return ids;
    }

    /** Runs the storyboard and returns the recorded scene. */
    public static SceneBuilder build(PonderSceneRegistrationHelper.Entry<?> entry) {
        SceneBuilder scene = new SceneBuilder(entry.namespace());
        entry.board().program(scene, new SceneBuildingUtil());
        return scene;
    }
}
