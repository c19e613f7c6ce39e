/* Stand-in for FTB Quests' base of every quest-file object: its long id and title. */
package dev.ftb.mods.ftbquests.quest;

import net.minecraft.network.chat.Component;

public abstract class QuestObjectBase {
    public final long id;
    private final String title;

    protected QuestObjectBase(long id, String title) {
        this.id = id;
        this.title = title;
    }

    public Component getTitle() {
        return Component.literal(title);
    }

    /** Nothing removes objects from the file here, so every object stays valid. */
    public boolean isValid() {
        return true;
    }
}
