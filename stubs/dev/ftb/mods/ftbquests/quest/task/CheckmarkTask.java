/* Stand-in for FTB Quests' checkmark task: done when the player ticks it. */
package dev.ftb.mods.ftbquests.quest.task;

import dev.ftb.mods.ftbquests.quest.Quest;

public final class CheckmarkTask extends Task {
    public CheckmarkTask(long id, String title, Quest quest) {
        super(id, title, quest, 1);
    }

    @Override
    public boolean hideProgressNumbers() {
        return true;
    }
}
