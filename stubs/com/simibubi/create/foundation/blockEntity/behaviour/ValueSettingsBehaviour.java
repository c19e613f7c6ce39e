/*
 * Stand-in for Create's ValueSettingsBehaviour: a behaviour whose value is set through a value box
 * board. The host (standing in for the player's click on the box) asks testHit, shows createBoard,
 * then calls setValueSettings with the chosen row and value.
 */
package com.simibubi.create.foundation.blockEntity.behaviour;

import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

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
}
