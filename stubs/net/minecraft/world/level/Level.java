/*
 * Stand-in for Minecraft's Level: one dimension's blocks and block entities, kept by position
 * (absent positions are air); the fluid at a position is the one its block holds. Placing a
 * block whose block makes block entities creates one; replacing or removing it removes the
 * entity. tickBlockEntities runs each entity's ticker as its block hands it out. Game events are recorded in order so a run can print them.
 */
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;

public abstract class Level implements LevelAccessor {
    public static final ResourceKey<Level> OVERWORLD =
            ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("overworld"));

    /** A game event as it was emitted. */
    public record EmittedGameEvent(Holder<GameEvent> event, Vec3 pos, GameEvent.Context context) {
    }

    public final boolean isClientSide;
    private final ResourceKey<Level> dimension;
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new LinkedHashMap<>();
    private final RandomSource random = RandomSource.create();
    private long gameTime;
    /** Game events emitted here, oldest first; the host may print and clear it. */
    public final List<EmittedGameEvent> gameEvents = new ArrayList<>();
    /** Item stacks thrown on the ground here. */
    public final List<ItemStack> droppedItems = new ArrayList<>();

    protected Level(ResourceKey<Level> dimension, boolean isClientSide) {
        this.dimension = dimension;
        this.isClientSide = isClientSide;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public long getGameTime() {
        return gameTime;
    }

    public boolean isLoaded(BlockPos pos) {
        return true;
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        BlockState s = blocks.get(pos);
        return s == null ? Blocks.AIR.defaultBlockState() : s;
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(pos);
    }

    public FluidState getFluidState(BlockPos pos) {
        return getBlockState(pos).getFluidState();
    }

    /** Every block entity of the level, in placing order. */
    /** Every placed block state by position (what a chunk sync carries to the client). */
    public Map<BlockPos, BlockState> blockStates() {
        return new HashMap<>(blocks);
    }

    public List<BlockEntity> blockEntities() {
        return new ArrayList<>(blockEntities.values());
    }

    /**
     * Puts the state at the position. The old block's onRemove runs when the state changes (by
     * default it removes the block entity when the block itself changes); then a block that makes
     * block entities gets a new one if none is there, or the kept one sees the new state.
     */
    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        pos = pos.immutable();
        BlockState old = getBlockState(pos);
        if (old.equals(state)) return false;
        if (state.isAir()) blocks.remove(pos);
        else blocks.put(pos, state);
        old.onRemove(this, pos, state, false);
        BlockEntity be = blockEntities.get(pos);
        if (be != null) {
            be.setBlockState(state);
        } else if (state.getBlock() instanceof EntityBlock eb) {
            BlockEntity made = eb.newBlockEntity(pos, state);
            if (made != null) {
                made.setLevel(this);
                blockEntities.put(pos, made);
                made.onLoad();
            }
        }
        return true;
    }

    public void removeBlockEntity(BlockPos pos) {
        BlockEntity be = blockEntities.remove(pos);
        if (be != null) be.setRemoved();
    }

    public boolean removeBlock(BlockPos pos, boolean isMoving) {
        return setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
    }

    /** Records a game event at a point. */
    public void gameEvent(Holder<GameEvent> event, Vec3 pos, GameEvent.Context context) {
        gameEvents.add(new EmittedGameEvent(event, pos, context));
    }

    /** One game tick of this level: the clock, then each block entity's ticker. */
    public void tick() {
        gameTime++;
        tickBlockEntities();
    }

    public void tickBlockEntities() {
        for (BlockEntity be : blockEntities()) {
            if (be.isRemoved()) continue;
            BlockState state = be.getBlockState();
            if (state.getBlock() instanceof EntityBlock eb) tickOne(eb, state, be);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static <T extends BlockEntity> void tickOne(EntityBlock eb, BlockState state, BlockEntity be) {
        Level level = be.getLevel();
        BlockEntityTicker ticker = eb.getTicker(level, state, be.getType());
        if (ticker != null) ticker.tick(level, be.getBlockPos(), state, be);
    }
}
