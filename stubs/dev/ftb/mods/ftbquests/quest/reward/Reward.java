/* Stand-in for FTB Quests' reward: what a completed quest gives (an item stack, or nothing more
 * than the claim), claimed per player. */
package dev.ftb.mods.ftbquests.quest.reward;

import dev.ftb.mods.ftbquests.quest.Quest;
import dev.ftb.mods.ftbquests.quest.QuestObjectBase;

import net.minecraft.world.item.ItemStack;

public class Reward extends QuestObjectBase {
    private final Quest quest;
    private final ItemStack stack;

    public Reward(long id, String title, Quest quest, ItemStack stack) {
        super(id, title);
        this.quest = quest;
        this.stack = stack;
    }

    public Quest getQuest() {
        return quest;
    }

    /** A fresh copy of what claiming gives (empty for none). */
    public ItemStack createStack() {
        return stack.copy();
    }
}
