/*
 * Stand-in for Ponder's PonderIndex: the storyboards the added plugins registered.
 * Entry points: build(entry) reads the storyboard's schematic from the mod's resources
 * (assets/<namespace>/ponder/<schematic>.nbt, through the game's resource manager) and runs the
 * storyboard on a recording SceneBuilder (its id, title, schematic size and steps); getScenes()
 * builds them all (their id namespace:id is given by the scene's title).
 * Each scene a plugin adds is built once and printed as one line "[ponder] id "title" for
 * [components]: schematic namespace:ponder/NAME.nbt XxYxZ (or missing), N steps, T ticks" so a
 * run shows what was registered.
 */
package net.createmod.ponder.foundation;

import net.createmod.ponder.api.registration.PonderPlugin;
import net.createmod.ponder.api.registration.PonderSceneRegistrationHelper;
import net.createmod.ponder.api.scene.SceneBuilder;
import net.createmod.ponder.api.scene.SceneBuildingUtil;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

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
                BlockPos size = scene.getSchematicSize();
                System.out.println("[ponder] " + scene.getId() + " \"" + scene.getTitle() + "\" for " + entry.components()
                        + ": schematic " + location(entry) + (size == null ? " missing"
                                : " " + size.getX() + "x" + size.getY() + "x" + size.getZ())
                        + ", " + scene.getSteps().size() + " steps, " + scene.getTicks() + " ticks");
            } catch (RuntimeException e) {
                System.out.println("[ponder] a scene of " + plugin.getModId() + " failed to build: " + e);
            }
        }
    }

    public static List<SceneBuilder> getScenes() {
        List<SceneBuilder> scenes = new ArrayList<>();
        for (PonderSceneRegistrationHelper.Entry<ResourceLocation> entry : SCENES) scenes.add(build(entry));
        return scenes;
    }

    /** Reads the schematic (null when the mod has none), runs the storyboard and returns the recorded scene. */
    public static SceneBuilder build(PonderSceneRegistrationHelper.Entry<?> entry) {
        CompoundTag schematic = null;
        Optional<Resource> found = Minecraft.getInstance().getResourceManager().getResource(location(entry));
        if (found.isPresent())
            try (InputStream in = found.get().open()) {
                schematic = NbtIo.readCompressed(in, NbtAccounter.unlimitedHeap());
            } catch (IOException e) {
                throw new UncheckedIOException("schematic " + location(entry) + " unreadable", e);
            }
        SceneBuilder scene = new SceneBuilder(entry.namespace(), schematic);
        entry.board().program(scene, new SceneBuildingUtil());
        return scene;
    }

    /** namespace:ponder/schematic.nbt, the schematic's place in the mod's assets. */
    private static ResourceLocation location(PonderSceneRegistrationHelper.Entry<?> entry) {
        return ResourceLocation.fromNamespaceAndPath(entry.namespace(), "ponder/" + entry.schematic() + ".nbt");
    }
}
