/* Stand-in for FTB Quests' chapter group: an ordered list of chapters. */
package dev.ftb.mods.ftbquests.quest;

import java.util.ArrayList;
import java.util.List;

public final class ChapterGroup extends QuestObjectBase {
    final List<Chapter> chapters = new ArrayList<>();

    public ChapterGroup(long id, String title) {
        super(id, title);
    }

    /** The chapters holding at least one quest the team can see. */
    public List<Chapter> getVisibleChapters(TeamData team) {
        return chapters.stream().filter(c -> c.getQuests().stream().anyMatch(q -> q.isVisible(team))).toList();
    }
}
