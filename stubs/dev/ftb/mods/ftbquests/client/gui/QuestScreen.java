/* Stand-in for FTB Quests' quest book: a plain screen listing the chapters, or the opened quest's
 * title, tasks and their progress. */
package dev.ftb.mods.ftbquests.client.gui;

import dev.ftb.mods.ftbquests.client.ClientQuestFile;
import dev.ftb.mods.ftbquests.quest.Chapter;
import dev.ftb.mods.ftbquests.quest.ChapterGroup;
import dev.ftb.mods.ftbquests.quest.Quest;
import dev.ftb.mods.ftbquests.quest.TeamData;
import dev.ftb.mods.ftbquests.quest.task.Task;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Draws plain text only, a chapter list with percentages or one quest's tasks, with none of FTB
 * Quests' panels, buttons or clickable quests.
 */
public final class QuestScreen extends Screen {
    private final ClientQuestFile file;
    private final Quest quest;

    public QuestScreen(ClientQuestFile file, Quest quest) {
        super(Component.literal("Quests"));
        this.file = file;
        this.quest = quest;
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);
        int y = 8;
        g.drawString(font, getTitle(), 8, y, 0xFFFFFFFF);
        if (file == null) return;
        TeamData team = file.selfTeamData;
        if (quest != null) {
            g.drawString(font, quest.getTitle(), 8, y += 14, 0xFFFFD700);
            for (Task t : quest.getTasksAsList()) {
                g.drawString(font, t.getTitle().getString() + "  " + team.getProgress(t) + "/" + t.getMaxProgress(),
                        16, y += 11, team.isCompleted(t) ? 0xFF80FF80 : 0xFFE0E0E0);
            }
            return;
        }
        for (ChapterGroup group : file.getChapterGroups()) {
            for (Chapter c : group.getVisibleChapters(team)) {
                g.drawString(font, c.getTitle().getString() + "  " + team.getRelativeProgress(c) + "%", 8, y += 11, 0xFFE0E0E0);
            }
        }
    }
}
