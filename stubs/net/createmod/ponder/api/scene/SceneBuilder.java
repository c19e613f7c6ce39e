/*
 * Stand-in for Ponder's SceneBuilder: a plain recorder. Each instruction of a storyboard becomes
 * one line in getSteps(); blocks set in the scene world and block entity NBT written to it are
 * kept so modifyBlock and modifyBlockEntityNBT act on them. The scene's schematic (a structure NBT
 * read by PonderIndex, null when the mod has none) gives its size and the blocks showBasePlate
 * shows: those of the bottom layer inside the configured plate. Nothing is drawn.
 */
package net.createmod.ponder.api.scene;

import net.createmod.catnip.math.Pointing;
import net.createmod.ponder.api.PonderPalette;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.UnaryOperator;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Storyboard calls reach the World, Overlay, Text, Controls and Effects objects, which all append
 * to the one shared steps list in call order; only idle adds to the tick count, and getId called
 * before title gives namespace:null.
 */
public class SceneBuilder {
    private final String namespace;
    private final CompoundTag schematic;
    private int plateX, plateZ, plateSize;
    private final List<String> steps = new ArrayList<>();
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final Map<BlockPos, CompoundTag> blockEntityNbt = new HashMap<>();
    private String id;
    private String title;
    private int ticks;
    private final World world = new World();
    private final Overlay overlay = new Overlay();
    private final Effects effects = new Effects();

    public SceneBuilder(String namespace, CompoundTag schematic) {
        this.namespace = namespace;
        this.schematic = schematic;
    }

    /** The schematic's size (x, y, z), or null without a schematic. */
    public BlockPos getSchematicSize() {
        if (schematic == null) return null;
        ListTag size = schematic.getList("size", Tag.TAG_INT);
        return new BlockPos(size.getInt(0), size.getInt(1), size.getInt(2));
    }

    /** namespace:id once title has been called. */
    public String getId() {
        return namespace + ":" + id;
    }

    public String getTitle() {
        return title;
    }

    public List<String> getSteps() {
        return steps;
    }

    /** Length of the timeline in ticks. */
    public int getTicks() {
        return ticks;
    }

    public void title(String id, String title) {
        this.id = id;
        this.title = title;
    }

    public void configureBasePlate(int xOffset, int zOffset, int size) {
        plateX = xOffset;
        plateZ = zOffset;
        plateSize = size;
        steps.add("base plate " + xOffset + "," + zOffset + " size " + size);
    }

    public void showBasePlate() {
        int shown = 0;
        if (schematic != null) {
            ListTag palette = schematic.getList("palette", Tag.TAG_COMPOUND);
            for (Tag t : schematic.getList("blocks", Tag.TAG_COMPOUND)) {
                CompoundTag b = (CompoundTag) t;
                ListTag pos = b.getList("pos", Tag.TAG_INT);
                int x = pos.getInt(0) - plateX, z = pos.getInt(2) - plateZ;
                if (pos.getInt(1) == 0 && x >= 0 && x < plateSize && z >= 0 && z < plateSize
                        && !palette.getCompound(b.getInt("state")).getString("Name").equals("minecraft:air")) shown++;
            }
        }
        steps.add("show base plate: " + shown + " blocks");
    }

    public void idle(int ticks) {
        this.ticks += ticks;
        steps.add("idle " + ticks);
    }

    public void markAsFinished() {
        steps.add("finished");
    }

    public World world() {
        return world;
    }

    public Overlay overlay() {
        return overlay;
    }

    public Effects effects() {
        return effects;
    }

    public final class World {
        public void setBlock(BlockPos pos, BlockState state, boolean spawnParticles) {
            blocks.put(pos, state);
            steps.add("set block " + pos + " " + state);
        }

        public void showSection(SceneBuildingUtil.Selection selection, Direction fadeInDirection) {
            steps.add("show " + selection.positions() + " from " + fadeInDirection);
        }

        /**
         * Only blocks placed by setBlock are kept, so a block that comes only from the schematic
         * stays unchanged and is recorded as null; Ponder changes the scene world's block,
         * schematic blocks included.
         */
        public void modifyBlock(BlockPos pos, UnaryOperator<BlockState> change, boolean spawnParticles) {
            BlockState state = blocks.get(pos);
            if (state != null) blocks.put(pos, change.apply(state));
            steps.add("modify block " + pos + " " + blocks.get(pos));
        }

        public <T> void modifyBlockEntityNBT(SceneBuildingUtil.Selection selection, Class<T> type,
                Consumer<CompoundTag> change) {
            // The type is only printed: every selected position gets a tag, an empty one made if
            // none was written; Ponder changes only block entities of that type found there.
            for (BlockPos pos : selection.positions()) {
                CompoundTag tag = blockEntityNbt.computeIfAbsent(pos, p -> new CompoundTag());
                change.accept(tag);
                steps.add("modify " + type.getSimpleName() + " at " + pos + " " + tag);
            }
        }

        /** The game's registries. */
        public HolderLookup.Provider getHolderLookupProvider() {
            return RegistryAccess.BUILT_IN;
        }
    }

    public final class Overlay {
        public Text showText(int duration) {
            return new Text(duration);
        }

        public Controls showControls(Vec3 at, Pointing pointing, int duration) {
            steps.add("controls at " + at + " pointing " + pointing + " for " + duration);
            return new Controls();
        }

        public void showOutline(PonderPalette colour, Object slot, SceneBuildingUtil.Selection selection, int duration) {
            steps.add("outline " + colour + " " + slot + " " + selection.positions() + " for " + duration);
        }

        public void chaseBoundingBoxOutline(PonderPalette colour, Object slot, AABB box, int duration) {
            steps.add("box outline " + colour + " " + slot + " " + box + " for " + duration);
        }
    }

    /** A caption being built. */
    public final class Text {
        private final int duration;

        Text(int duration) {
            this.duration = duration;
        }

        public Text text(String text) {
            steps.add("text for " + duration + ": " + text);
            return this;
        }

        public Text pointAt(Vec3 at) {
            steps.add("text points at " + at);
            return this;
        }

        /**
         * This records nothing; in Ponder it places the caption near the point it targets.
         */
        public Text placeNearTarget() {
            return this;
        }

        public Text attachKeyFrame() {
            steps.add("key frame");
            return this;
        }
    }

    /** An input hint being built. */
    public final class Controls {
        public Controls rightClick() {
            steps.add("hint: right click");
            return this;
        }

        public Controls whileSneaking() {
            steps.add("hint: while sneaking");
            return this;
        }

        public Controls withItem(ItemStack stack) {
            steps.add("hint: with " + stack);
            return this;
        }
    }

    public final class Effects {
        public void indicateRedstone(BlockPos pos) {
            steps.add("redstone indicator at " + pos);
        }
    }
}
