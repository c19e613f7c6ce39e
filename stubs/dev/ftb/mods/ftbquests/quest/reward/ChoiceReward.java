/* Stand-in for FTB Quests' choice reward: the player picks what he gets in the quest book, so
 * claiming all rewards passes over it. */
package dev.ftb.mods.ftbquests.quest.reward;

import dev.ftb.mods.ftbquests.quest.Quest;

import net.minecraft.world.item.ItemStack;

public final class ChoiceReward extends Reward {
    public ChoiceReward(long id, String title, Quest quest, ItemStack stack) {
        super(id, title, quest, stack);
    }
}
