/* Stand-in for FTB Quests' task: a count to reach (its progress is kept in TeamData). A plain Task
 * advances only through the world file; CheckmarkTask and ItemTask are submitted. */
package dev.ftb.mods.ftbquests.quest.task;

import dev.ftb.mods.ftbquests.quest.Quest;
import dev.ftb.mods.ftbquests.quest.QuestObjectBase;
import dev.ftb.mods.ftbquests.quest.TeamData;

public class Task extends QuestObjectBase {
    private final Quest quest;
    private final long maxProgress;

    public Task(long id, String title, Quest quest, long maxProgress) {
        super(id, title);
        this.quest = quest;
        this.maxProgress = maxProgress;
    }

    public Quest getQuest() {
        return quest;
    }

    public long getMaxProgress() {
        return maxProgress;
    }

    public boolean hideProgressNumbers() {
        return false;
    }

    public String formatProgress(TeamData team, long progress) {
        return Long.toString(progress);
    }

    public String formatMaxProgress() {
        return Long.toString(maxProgress);
    }
}
