/* Stand-in for FTB Quests' base of every quest-file object: its long id and title. */
package dev.ftb.mods.ftbquests.quest;

import net.minecraft.network.chat.Component;

public abstract class QuestObjectBase {
    public final long id;
    private final String title;
    private boolean valid = true;

    protected QuestObjectBase(long id, String title) {
        this.id = id;
        this.title = title;
    }

    public Component getTitle() {
        return Component.literal(title);
    }

    /** False once the object has been removed from its file. */
    public boolean isValid() {
        return valid;
    }

    void invalidate() {
        valid = false;
    }
}
