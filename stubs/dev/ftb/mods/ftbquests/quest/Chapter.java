/* Stand-in for FTB Quests' chapter: a titled list of quests with an icon. */
package dev.ftb.mods.ftbquests.quest;

import dev.ftb.mods.ftblibrary.icon.Icon;

import java.util.ArrayList;
import java.util.List;

public final class Chapter extends QuestObjectBase {
    private final Icon icon;
    final List<Quest> quests = new ArrayList<>();

    public Chapter(long id, String title, Icon icon) {
        super(id, title);
        this.icon = icon;
    }

    public Icon getIcon() {
        return icon;
    }

    public List<Quest> getQuests() {
        return quests;
    }
}
