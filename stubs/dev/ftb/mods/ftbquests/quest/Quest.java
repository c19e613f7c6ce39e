/* Stand-in for FTB Quests' quest: texts, icon, dependencies, tasks and rewards. A hidden quest is
 * seen only once its dependencies are done. */
package dev.ftb.mods.ftbquests.quest;

import dev.ftb.mods.ftblibrary.icon.Icon;
import dev.ftb.mods.ftbquests.quest.reward.Reward;
import dev.ftb.mods.ftbquests.quest.task.Task;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

public final class Quest extends QuestObjectBase {
    private final String subtitle;
    private final List<String> description;
    private final Icon icon;
    private final boolean hidden;
    private final boolean hideDetailsUntilStartable;
    final List<Long> dependencies = new ArrayList<>();
    final List<Task> tasks = new ArrayList<>();
    final List<Reward> rewards = new ArrayList<>();

    public Quest(long id, String title, String subtitle, List<String> description, Icon icon, boolean hidden,
                 boolean hideDetailsUntilStartable) {
        super(id, title);
        this.subtitle = subtitle;
        this.description = description;
        this.icon = icon;
        this.hidden = hidden;
        this.hideDetailsUntilStartable = hideDetailsUntilStartable;
    }

    public Component getSubtitle() {
        return Component.literal(subtitle);
    }

    public List<Component> getDescription() {
        return description.stream().map(s -> (Component) Component.literal(s)).toList();
    }

    public Icon getIcon() {
        return icon;
    }

    public List<Task> getTasksAsList() {
        return tasks;
    }

    public List<Reward> getRewards() {
        return rewards;
    }

    public boolean hideDetailsUntilStartable() {
        return hideDetailsUntilStartable;
    }

    public boolean isVisible(TeamData team) {
        return !hidden || team.canStartTasks(this);
    }
}
