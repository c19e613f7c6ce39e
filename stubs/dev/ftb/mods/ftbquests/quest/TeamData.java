/* Stand-in for FTB Quests' team data: the team's task progress, which player claimed which
 * reward, and the answers derived from them; submitTask and claimReward change it. */
package dev.ftb.mods.ftbquests.quest;

import dev.ftb.mods.ftbquests.quest.reward.Reward;
import dev.ftb.mods.ftbquests.quest.reward.RewardClaimType;
import dev.ftb.mods.ftbquests.quest.task.CheckmarkTask;
import dev.ftb.mods.ftbquests.quest.task.ItemTask;
import dev.ftb.mods.ftbquests.quest.task.Task;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public final class TeamData {
    private final BaseQuestFile file;
    private final String name;
    private final boolean locked;
    final Map<Long, Long> progress = new HashMap<>();
    final Map<Long, Set<UUID>> claimed = new HashMap<>();
    final Set<Long> blocked = new HashSet<>();

    TeamData(BaseQuestFile file, String name, boolean locked) {
        this.file = file;
        this.name = name;
        this.locked = locked;
    }

    public String getName() {
        return name;
    }

    public boolean isLocked() {
        return locked;
    }

    public long getProgress(Task task) {
        return progress.getOrDefault(task.id, 0L);
    }

    public boolean isCompleted(Task task) {
        return getProgress(task) >= task.getMaxProgress();
    }

    public boolean isCompleted(Quest quest) {
        return canStartTasks(quest) && quest.tasks.stream().allMatch(this::isCompleted);
    }

    public boolean canStartTasks(Quest quest) {
        for (long dep : quest.dependencies) {
            Quest q = file.getQuest(dep);
            if (q != null && !isCompleted(q)) return false;
        }
        return true;
    }

    public boolean isStarted(Quest quest) {
        return quest.tasks.stream().anyMatch(t -> getProgress(t) > 0);
    }

    /** 0 to 100. */
    public int getRelativeProgress(Quest quest) {
        if (isCompleted(quest)) return 100;
        if (quest.tasks.isEmpty()) return 0;
        long sum = 0;
        for (Task t : quest.tasks) sum += Math.min(getProgress(t), t.getMaxProgress()) * 100 / Math.max(1, t.getMaxProgress());
        return (int) (sum / quest.tasks.size());
    }

    /** The average over the chapter's quests, 0 to 100. */
    public int getRelativeProgress(Chapter chapter) {
        if (chapter.quests.isEmpty()) return 0;
        int sum = 0;
        for (Quest q : chapter.quests) sum += getRelativeProgress(q);
        return sum / chapter.quests.size();
    }

    public RewardClaimType getClaimType(UUID player, Reward reward) {
        if (claimed.getOrDefault(reward.id, Set.of()).contains(player)) return RewardClaimType.CLAIMED;
        return isCompleted(reward.getQuest()) ? RewardClaimType.CAN_CLAIM : RewardClaimType.CANT_CLAIM;
    }

    public boolean isRewardBlocked(Reward reward) {
        return blocked.contains(reward.id);
    }

    public boolean hasUnclaimedRewards(UUID player, Quest quest) {
        return quest.rewards.stream().anyMatch(r -> !isRewardBlocked(r) && getClaimType(player, r) == RewardClaimType.CAN_CLAIM);
    }

    /**
     * The player hands in a task: a checkmark is ticked; an item task counts the matching items he
     * carries, and takes them when it consumes them. Refused before the quest can start.
     */
    public void submitTask(Player player, Task task) {
        if (isCompleted(task) || !canStartTasks(task.getQuest())) return;
        if (task instanceof CheckmarkTask) {
            progress.put(task.id, 1L);
        } else if (task instanceof ItemTask it) {
            Inventory inv = player.getInventory();
            long have = getProgress(task);
            long need = task.getMaxProgress() - (it.consumesResources() ? have : 0);
            long found = 0;
            for (int i = 0; i < inv.getContainerSize() && found < need; i++) {
                ItemStack s = inv.getItem(i);
                if (s.isEmpty() || !s.is(it.getItem())) continue;
                int n = (int) Math.min(s.getCount(), need - found);
                found += n;
                if (it.consumesResources()) s.shrink(n);
            }
            progress.put(task.id, it.consumesResources() ? have + found : Math.max(have, found));
        }
    }

    /** The player claims a reward he may claim: it is marked claimed and its items given. */
    public boolean claimReward(Player player, Reward reward) {
        if (isRewardBlocked(reward) || getClaimType(player.getUUID(), reward) != RewardClaimType.CAN_CLAIM) return false;
        claimed.computeIfAbsent(reward.id, k -> new HashSet<>()).add(player.getUUID());
        // Claiming here only marks the claim and hands over a copy of one item stack, dropping it
        // at the player's feet when the inventory is full; in FTB Quests each reward type runs its
        // own claim logic (items, XP, commands and so on).
        ItemStack stack = reward.createStack();
        if (!stack.isEmpty() && !player.getInventory().add(stack)) player.drop(stack, false);
        return true;
    }
}
