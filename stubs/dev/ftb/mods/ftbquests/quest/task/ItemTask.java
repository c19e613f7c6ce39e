/* Stand-in for FTB Quests' item task: bring a count of one item; the items are taken when the task
 * consumes them, otherwise only counted. */
package dev.ftb.mods.ftbquests.quest.task;

import dev.ftb.mods.ftbquests.quest.Quest;

import net.minecraft.world.item.Item;

public final class ItemTask extends Task {
    private final Item item;
    private final boolean consume;

    public ItemTask(long id, String title, Quest quest, Item item, long count, boolean consume) {
        super(id, title, quest, count);
        this.item = item;
        this.consume = consume;
    }

    public Item getItem() {
        return item;
    }

    public boolean consumesResources() {
        return consume;
    }
}
