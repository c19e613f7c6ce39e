/*
 * Block entity for jammer blocks, built on Create's smart block entity. It holds one
 * scroll-adjustable radius setting and reports whether its block is the music-only variant. It
 * keeps the server-side Jammers registry in step with its own lifetime: it adds its position when
 * loaded or initialised and removes it when invalidated.
 */
package fr.syvalio.block;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import com.simibubi.create.foundation.blockEntity.behaviour.ValueBoxTransform;
import com.simibubi.create.foundation.blockEntity.behaviour.ValueSettingsBehaviour;
import com.simibubi.create.foundation.blockEntity.behaviour.ValueSettingsBoard;
import com.simibubi.create.foundation.blockEntity.behaviour.ValueSettingsFormatter;
import com.simibubi.create.foundation.blockEntity.behaviour.scrollValue.ScrollValueBehaviour;

import fr.syvalio.registry.ModBlocks;
import fr.syvalio.server.Jammers;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public class JammerBlockEntity extends SmartBlockEntity {

    public static final int MIN_RADIUS = 1;
    public static final int MAX_RADIUS = 64;
    public static final int DEFAULT_RADIUS = 16;

    /**
     * Stays null until addBehaviours runs, which is why getRadius checks it before reading.
     */
    public ScrollValueBehaviour radius;

    public JammerBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlocks.JAMMER_BE.get(), pos, state);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
        radius = new ScrollValueBehaviour(Component.translatable("syvalio.jammer.radius"),
                this, new SideBox()) {
            @Override
            public ValueSettingsBoard createBoard(Player player, BlockHitResult hit) {
                // Overrides the default board so its single row is labelled with the
                // syvalio.jammer.blocks text, showing the radius as a block count.
                return new ValueSettingsBoard(label, max, 8, List.of(Component.translatable("syvalio.jammer.blocks")),
                        new ValueSettingsFormatter(ValueSettingsBehaviour.ValueSettings::format));
            }
        }.between(MIN_RADIUS, MAX_RADIUS);
        // Starting value 16, set before the behaviour is added to the list.
        radius.value = DEFAULT_RADIUS;
        behaviours.add(radius);
    }

    /** Le brouilleur musical n'étouffe que la musique, le reste passe. */
    public boolean musicOnly() {
        return getBlockState().is(ModBlocks.MUSIC_JAMMER.get());
    }

    /** Rayon borné entre MIN_RADIUS et MAX_RADIUS ; DEFAULT_RADIUS tant que le réglage n'existe pas. */
    public int getRadius() {
        // Clamps even though the behaviour is bounded, so any stored value outside 1 to 64 is
        // pulled back in: 80 gives 64, 0 gives 1.
        return radius == null ? DEFAULT_RADIUS : Math.max(MIN_RADIUS, Math.min(MAX_RADIUS, radius.getValue()));
    }

    @Override
    public void onLoad() {
        super.onLoad();
        // The registry is only kept on the logical server; client copies of the block entity never
        // touch Jammers.
        if (level != null && !level.isClientSide) {
            Jammers.add(level, worldPosition);
        }
    }

    @Override
    public void initialize() {
        super.initialize();
        if (level != null && !level.isClientSide) {
            Jammers.add(level, worldPosition);
        }
    }

    @Override
    public void invalidate() {
        super.invalidate();
        // Removes the position when the block entity is invalidated, so the registry does not keep
        // positions whose jammer is gone.
        if (level != null && !level.isClientSide) {
            Jammers.remove(level, worldPosition);
        }
    }

    /**
     * Puts the value box on horizontal faces only, 8/16 across, 6/16 up and 15.5/16 toward the
     * face, just inside its surface. Sided rotates this south position for the other three sides.
     */
    static final class SideBox extends ValueBoxTransform.Sided {
        @Override
        protected Vec3 getSouthLocation() {
            return new Vec3(8.0 / 16.0, 6.0 / 16.0, 15.5 / 16.0);
        }

        @Override
        protected boolean isSideActive(BlockState state, Direction direction) {
            return direction.getAxis().isHorizontal();
        }
    }
}
