/*
 * Stand-in for Create's ValueSettingsBehaviour: a behaviour whose value is set through a value box
 * board. The host (standing in for the player's click on the box) asks testHit, shows createBoard,
 * then calls setValueSettings with the chosen row and value.
 * Host hook: click(player, pos, face, value) does that for the first behaviour of the smart block
 * entity at pos whose box is on that face, and answers what the board showed and what was set.
 */
package com.simibubi.create.foundation.blockEntity.behaviour;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public interface ValueSettingsBehaviour {

    /** A value chosen on a board: its row and its value. */
    record ValueSettings(int row, int value) {
        public Component format() {
            return Component.literal(String.valueOf(value));
        }
    }

    boolean testHit(BlockState state, Direction face);

    ValueSettingsBoard createBoard(Player player, BlockHitResult hit);

    ValueSettings getValueSettings();

    void setValueSettings(Player player, ValueSettings settings, boolean ctrlDown);

    /** Host hook: the player picks value on the board of the box on this face of the block at pos. */
    static String click(Player player, BlockPos pos, Direction face, int value) {
        if (!(player.level().getBlockEntity(pos) instanceof SmartBlockEntity be)) return "no smart block entity at " + pos;
        BlockState state = be.getBlockState();
        for (BlockEntityBehaviour b : be.getAllBehaviours()) {
            if (!(b instanceof ValueSettingsBehaviour v) || !v.testHit(state, face)) continue;
            BlockHitResult hit = new BlockHitResult(new Vec3(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5), face, pos, false);
            ValueSettingsBoard board = v.createBoard(player, hit);
            ValueSettings chosen = new ValueSettings(0, Math.max(0, Math.min(board.maxValue(), value)));
            v.setValueSettings(player, chosen, false);
            return board.title().getString() + " [" + board.rows().get(0).getString() + ", 0.." + board.maxValue()
                    + "] " + board.formatter().format(chosen).getString() + " -> " + v.getValueSettings().value();
        }
        return "no value box on the " + face.getName() + " face of " + pos;
    }
}
